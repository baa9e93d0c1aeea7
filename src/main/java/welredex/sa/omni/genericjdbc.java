package welredex.sa.omni;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;

// Base class of the JDBC back ends. Holds the connection, the last failure of a call and the
// result sets that the catalog calls hand back by id.

public abstract class genericjdbc
{
    protected Connection ConObj = null;
    protected DatabaseMetaData DbmdObj = null;
    protected boolean debugging = false;
    protected boolean autocommit_state = true;
    protected int isolevel_state = 0;
    protected boolean _sqlexception_occurred = false;
    protected SQLException _sqlexception = null;

    private HashMap<Integer, ResultSet> resultsets = new HashMap<Integer, ResultSet>();
    private int last_resultset_id = 0;

    // Forgets the last failure.

    protected void ClearExceptions()
    {
	_sqlexception_occurred = false;
	_sqlexception = null;
    }

    protected void SetSQLException( SQLException e )
    {
	// The flag and the exception are always set together, and a later failure replaces the earlier
	// one.
	_sqlexception_occurred = true;
	_sqlexception = e;
    }

    // A failure that is not an SQLException is kept as one, with its own class and message as
    // the message, so that SQLExceptionString reports it too.

    protected void SetException( Exception e )
    {
	SetSQLException( new SQLException( e.toString(), e ) );
    }

    // Runs one statement on the connection. Returns false and keeps the failure when it fails.

    public boolean ExecuteDDL( String sql )
    {
	try
	{
	    // With no connection, ConObj is null and this throws NullPointerException. The second
	    // catch keeps that failure through SetException.
	    Statement stmt = ConObj.createStatement();
	    stmt.execute( sql );
	    stmt.close();
	    return true;
	}
	catch (SQLException e)
	{
	    SetSQLException(e);
	}
	catch (Exception e)
	{
	    SetException(e);
	}
	return false;
    }

    // Keeps rs and returns the id it is held by. Ids count up from 1, so they never meet the -1
    // that the callers return on failure; kind tells which catalog call made rs (-1 to -6).

    protected int GenerateResultSetID( int kind, ResultSet rs )
    {
	// The id is raised before the put, so the first result set is held under 1.
	last_resultset_id++;
	resultsets.put( last_resultset_id, rs );
	return last_resultset_id;
    }

    // The result set kept under id, or null when there is none.

    public ResultSet GetResultSet( int id )
    {
	return resultsets.get( id );
    }

    // Sets bit number n: bit n is bit (n % 8) of byte n / 8, counting from the least
    // significant bit of each byte.

    protected void setBit( byte[] bits, int n )
    {
	// For example, n = 10 sets bit 2 of byte 1, that is bits[1] |= 0x04.
	bits[n / 8] |= (byte)(1 << (n % 8));
    }
}
