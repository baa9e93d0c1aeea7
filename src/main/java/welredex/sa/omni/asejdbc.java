/*
 * Connects to an ASE server through the jConnect driver and adapts genericjdbc's metadata,
 * isolation, option, error-text and DDL methods to that server. Connect must run first: it opens
 * ConObj and DbmdObj, caches the autocommit and isolation settings, and reads the current database
 * and a server configuration value into current_database and aseversion. Each metadata method
 * resolves its catalog, calls switch_db, commits, and passes the driver's result set to
 * GenerateResultSetID with its own negative tag. Failures are recorded through SetSQLException or
 * SetException instead of being thrown, so callers check return codes and the exception state.
 */
package welredex.sa.omni;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

// ASE-specific specialization of genericjdbc. Only the methods that need
// ASE-specific syntax or behavior are overridden here.

public class asejdbc extends genericjdbc
{
    // The database this connection is in, as last read from the server.
    private String current_database = null;
    /**
     * Holds the value read from master.dbo.sysconfigures for config 122 at logon; it stays 0 when
     * Connect fails or finds no row, so the version checks in SetIsolationLevel and
     * GetCapabilities then take their lower branch.
     */
    private int aseversion = 0;

    // Constructor. Loads the jConnect driver.

    public  asejdbc()
    {
	// Driver loading failures are recorded rather than thrown, so construction always completes; a
	// later Connect reports its own error.
	ClearExceptions();
	try
	{
	    Class.forName("com.sybase.jdbc3.jdbc.SybDriver");
	} 
	catch (Exception e)
	{
	    SetException(e);
	}
    }

    // Logon to the database. Arguments:
    //  * username, password, servername (connection string),
    //  * options (not used here),
    //  * A flag indicating whether or not to turn on debug messages.
    // Returns 1 on success, 0 on failure.

    public int Connect(String username,
                       String password,
                       String connectstring,
                       String options,
                       int debugflag  )
    {
        // The caller's string is appended to the jConnect URL prefix, e.g. "host:5000" becomes
        // "jdbc:sybase:Tds:host:5000".
        String connection_string = "jdbc:sybase:Tds:" + connectstring;
        debugging = (debugflag != 0);

        Properties props = new Properties();
        props.put("user", username);
        props.put("password", password);
        props.put("JCONNECT_VERSION", "4");

	ClearExceptions();
	try
	{
	    ConObj = DriverManager.getConnection( connection_string, props);
	    DbmdObj = ConObj.getMetaData();
	    // These cached client settings are what GetImportedKeys, GetExportedKeys and GetIndexes
	    // restore after their lookups, and what SetIsolationLevel compares requests against.
	    autocommit_state = ConObj.getAutoCommit();
	    isolevel_state = ConObj.getTransactionIsolation();

	    // Remember the current database.

	    Statement stmt = ConObj.createStatement();
	    // execute returns true only when the first result is a result set; if no row comes back
	    // current_database stays null, and switch_db can then never skip a switch by name.
	    if (stmt.execute("select db_name()" ))
	    {
		ResultSet rs = stmt.getResultSet();
		if( rs.next() )
		{
		    current_database = rs.getString(1);
		}
	    }
	    stmt.close();
	    if( debugging )
	    {
		System.out.println("Driver           "+DbmdObj.getDriverName() );
		System.out.println("Version          "+DbmdObj.getDriverVersion() );
		System.out.println("Product Name     "+DbmdObj.getDatabaseProductName() );
		System.out.println("Product Version  "+DbmdObj.getDatabaseProductVersion() );
		System.out.println("Current Database "+current_database);
	    }

	    Statement vstmt = ConObj.createStatement();
	    // The row's value is read as an int into aseversion; with no row it keeps its previous
	    // value.
	    if (vstmt.execute("select value from master.dbo.sysconfigures where config = 122" ))
	    {
		ResultSet rs = vstmt.getResultSet();
		if( rs.next() )
		{
		    aseversion = rs.getInt(1);
		}
	    }

	    if( debugging )
	    {
		System.out.println("ASE Version      "+aseversion);
	    }

	    vstmt.close();

	    // Success is reported only after both logon queries have run; any exception along the way
	    // returns 0 with the error recorded.
	    return 1;
	}
	catch (SQLException e)
	{
	    // For SQL state JZ00L report the chained exception when there is one
	    if( "JZ00L".equals(e.getSQLState()) )
	    {
		SQLException next = e.getNextException();
		if( next != null)
		{
		    SetSQLException(next);
		}
		else
		{
		    SetSQLException(e);
		}
	    }
	    else
	    {
		SetSQLException(e);
	    }
	    return 0;
	} 
	catch (Exception e) 
	{ 
	    SetException(e);
	    return 0;
	}
    }

    // --
    // Method to switch database.
    // --
    void switch_db( String dbname)
    {
	// A null or "%" name means keep the current database, so no server call is made.
	if( dbname == null || dbname.equals("%"))
	{
	    return;
	}

	if( current_database != null )
	{
	    // Skips the switch when the cached name already matches, saving a round trip.
	    if (dbname.equals(current_database))
	    {
		return;
	    }
	}

	try
	{
	    // A failed setCatalog is recorded but does not stop the refresh below, so current_database
	    // follows whatever database the server actually reports rather than the requested name.
	    ConObj.setCatalog(dbname);
	}
	catch (SQLException e)
	{
	    SetSQLException(e);
	}
	catch (Exception e)
	{
	    SetException(e);
	}

	try
	{
	    Statement ustmt = ConObj.createStatement();
	    // Re-reading db_name() keeps current_database in step with the server after each switch.
	    if(ustmt.execute("select db_name()" ))
	    {
		ResultSet urs = ustmt.getResultSet();
		if( urs.next() )
		{
		    current_database = urs.getString(1);
		}
	    }
	
	    ustmt.close();
	}
	catch (SQLException e)
	{
	    SetSQLException(e);
	}
	catch (Exception e)
	{
	    SetException(e);
	}
	
	if( debugging )
	{
	    System.out.println("Current database is now '"+current_database+"'");
	}
    }   

	
    //
    // Prepares the current transaction.
    //
    public boolean PrepareTransaction()
    {
	ClearExceptions();

	// The statement's outcome is not inspected here; the caller learns of a failure only through
	// the exception state cleared above.
	ExecuteDDL("prepare transaction");
	return true;
    }


    //
    // Methods for creating metadata.  
    //
    public int GetTables(  String catalog,
                           String schema,
                           String table )
    {
	int rc = -1;
	ClearExceptions();

	// A null or "%" catalog is replaced by the database read at logon or last switch, so the
	// driver receives a concrete name; each Get method below does the same.
	if( (catalog == null) || (catalog.equals("%")))
	{
	    catalog = current_database;
	}

	try 
	{
	    switch_db( catalog );	    
	    // Commits any open transaction on the connection after the switch and before the metadata
	    // query runs.
	    ConObj.commit();

	    // Each metadata kind passes its own tag to GenerateResultSetID: -1 tables, -2 columns, -3
	    // primary keys, -4 imported keys, -5 exported keys, -6 indexes; rc stays -1 if anything
	    // before it throws.
	    rc = GenerateResultSetID( -1, DbmdObj.getTables(catalog, schema, table, null) );
	}
	catch (SQLException e)
	{
	    SetSQLException(e);
	}
	catch (Exception e)
	{
	    SetException(e);
	}

	return rc;
    }

    public int GetColumns( String catalog,
                           String schema,
                           String table )
    {
	int rc = -1;
	ClearExceptions();

	if( (catalog == null) || (catalog.equals("%")))
	{
	    catalog = current_database;
	}

	try 
	{
	    switch_db( catalog );
	    ConObj.commit();

	    rc = GenerateResultSetID( -2, DbmdObj.getColumns( catalog, schema, table, null) );
	}
	catch (SQLException e)
	{
	    SetSQLException(e);
	}
	catch (Exception e)
	{
	    SetException(e);
	}

	return rc;
    }

    public int GetPrimaryKeys( String catalog,
                               String schema,
                               String table )
    {
	int rc = -1;
	ClearExceptions();

	if( (catalog == null) || (catalog.equals("%")))
	{
	    catalog = current_database;
	}

	try 
	{
	    switch_db (catalog);
	    ConObj.commit();

	    rc = GenerateResultSetID( -3, DbmdObj.getPrimaryKeys(catalog, schema, table) );
	}
	catch (SQLException e)
	{
	    SetSQLException(e);
	}
	catch (Exception e)
	{
	    SetException(e);
	}

	return rc;
    }

    public int GetImportedKeys( String catalog,
                                String schema,
                                String table )
    {
	int rc = -1;

	ClearExceptions();

	if( (catalog == null) || (catalog.equals("%")))
	{
	    catalog = current_database;
	}

	// Chained mode is turned off for the key lookup. Afterwards, even when the lookup fails, it is
	// turned back on only when the client's autocommit value read at logon is off.
	ExecuteDDL("set chained off");

	try 
	{
	    switch_db (catalog);
	    ConObj.commit();

	    // Runs while chained mode is off; the restore below happens whether or not this call
	    // succeeded, because exceptions are caught above it.
	    rc = GenerateResultSetID( -4, DbmdObj.getImportedKeys(catalog, schema, table) );
	}
	catch (SQLException e)
	{
	    SetSQLException(e);
	}
	catch (Exception e)
	{
	    SetException(e);
	}

	if( !autocommit_state )
	{
	    ExecuteDDL("set chained on");
	}

	return rc;
    }

    public int GetExportedKeys( String catalog,
                                String schema,
                                String table )
    {
	int rc = -1;
	ClearExceptions();

	if( (catalog == null) || (catalog.equals("%")))
	{
	    catalog = current_database;
	}

	// Same chained-mode handling as GetImportedKeys: off for the lookup, back on afterwards only
	// when the logon autocommit value was false.
	ExecuteDDL("set chained off");

	try 
	{
	    switch_db (catalog);
	    ConObj.commit();

	    rc = GenerateResultSetID( -5, DbmdObj.getExportedKeys(catalog, schema, table) );
	}
	catch (SQLException e)
	{
	    SetSQLException(e);
	}
	catch (Exception e)
	{
	    SetException(e);
	}

	if( !autocommit_state )
	{
	    ExecuteDDL("set chained on");
	}

	return rc;
    }

    public int GetIndexes( String catalog,
                           String schema,
                           String table )
    {
	int rc = -1;
	ClearExceptions();

	if( (catalog == null) || (catalog.equals("%")))
	{
	    catalog = current_database;
	}

	try 
	{
	    switch_db (catalog);
	    ConObj.commit();

	    // getIndexInfo is run with autocommit on.
	    ConObj.setAutoCommit( true );
	    // unique=false and approximate=false ask the driver for every index of the table with
	    // exact statistics.
	    rc = GenerateResultSetID( -6, DbmdObj.getIndexInfo(catalog, schema, table, false, false) );
	}
	catch (SQLException e)
	{
	    SetSQLException(e);
	}
	catch (Exception e)
	{
	    SetException(e);
	}


	// Set back to client value
	try
	{
	    // Runs even when the lookup failed, so the connection always goes back to the autocommit
	    // value read at logon.
	    ConObj.setAutoCommit( autocommit_state );
	}
	catch (SQLException e)
	{
	    SetSQLException(e);
	}
	catch (Exception e)
	{
	    SetException(e);
	}
	return rc;
    }


    // Maps the requested isolation level onto one ASE supports.
    public boolean SetIsolationLevel(int level)
    {
	ClearExceptions();

	// Returns without touching the connection when the level matches the cached one.
	// isolevel_state is only set when the driver call succeeds.
	if( isolevel_state == level )
	{
	    // A request equal to the cached level returns true without contacting the server.
	    return true;
	}

	try
	{
	    // Read uncommitted maps to read committed, so such a request raises the isolation. Other
	    // levels leave isolevel_state unchanged.
	    switch(level)
	    {
	      case Connection.TRANSACTION_READ_UNCOMMITTED:
	      case Connection.TRANSACTION_READ_COMMITTED:
		ConObj.setTransactionIsolation(Connection.TRANSACTION_READ_COMMITTED);
		break;

	      case Connection.TRANSACTION_REPEATABLE_READ:
		// Older servers get serializable instead of repeatable read
		if( aseversion >= 1192 )
		{
		    ConObj.setTransactionIsolation(Connection.TRANSACTION_REPEATABLE_READ);
		    break;
		}
		else
		{
		    ConObj.setTransactionIsolation(Connection.TRANSACTION_SERIALIZABLE);
		}
		break;

	      case Connection.TRANSACTION_SERIALIZABLE:
		ConObj.setTransactionIsolation(Connection.TRANSACTION_SERIALIZABLE);
		break;

	      default:
		// An unknown level is only printed; no exception is recorded and isolevel_state is left as
		// it was.
		System.out.println("Unknown isolation level: "+level);
		return false;
	    }
	}
	catch (SQLException e)
	{
	    SetSQLException(e);
	    return false;
	}
	catch (Exception e)
	{
	    SetException(e);
	    return false;
	}

	// The requested level is cached, not the one applied, so after a read-uncommitted request a
	// second read-uncommitted request returns early while a read-committed request still calls the
	// driver.
	isolevel_state = level;
	return true;
    }


    //
    // SetOption().  Handles quoted identifiers (2) and ansinull (3);
    // other options are ignored.
    //
    public boolean SetOption( int option, String val )
    {
	if( option == 2) 
	{
	    // Only the prefix matters after uppercasing: "on" or "On" turn the setting on, while "OFF"
	    // or "yes" turn it off.
	    if( val.toUpperCase().startsWith("ON") )
	    {
		ExecuteDDL("set quoted_identifier on");
	    }
	    else
	    {
		ExecuteDDL("set quoted_identifier off");
	    }
	    return true;
	}

	if( option == 3) 
	{
	    if( val.toUpperCase().startsWith("ON") )
	    {
		ExecuteDDL("set ansinull on");
	    }
	    else
	    {
		ExecuteDDL("set ansinull off");
	    }
	}

	// Returns true for every option, including unrecognised ones and options whose statement
	// failed.
	return true;
    }


    //
    // SQLExceptionString.  Returns the message of the last SQL exception,
    // or null if none occurred.
    //
    public String SQLExceptionString()
    {
	String errmsg;
      
	// The flag and exception are base-class state set by SetSQLException.
	if( ! _sqlexception_occurred )
	{
	    return null;
	}

	errmsg = _sqlexception.toString();
      
	if (debugging) 
	{
	    System.out.println(errmsg);
	}

	// Messages not starting with a driver or JDK class name are returned as they are.
	if (!errmsg.startsWith("com.sybase.") && 
	    !errmsg.startsWith("java.")) 
	{
	    return errmsg;
	}
	    
	// Strip the leading class name prefix
	int loc = errmsg.indexOf( ":", 0);
	// Example: "java.sql.SQLException: Login failed" has its first colon after the class name, and
	// skipping the colon and the following space leaves "Login failed".
	return errmsg.substring(loc+2);
    }


    // Methods for creating DDL statements.

    // Drop Index.
    // When a database is given, switch to it for the drop and back afterwards.

    public String GenDropIndex( String idxname, String database, String owner, String table )
    {
	StringBuffer sb = new StringBuffer("");

	// An empty database gives a single statement such as "DROP INDEX t.ix".
	if (database.length() == 0)
	{
	    sb.append( "DROP INDEX ");
	    sb.append( table );
	    sb.append( ".");
	    sb.append( idxname );
	}
	else
	{
	    // Builds one batch that saves the current database, switches, drops and switches back;
	    // e.g. database "sales", table "t", index "ix" gives "Declare @db varchar(64) Select @db =
	    // db_name() Use sales DROP INDEX t.ix Use @db ".
	    sb.append( "Declare @db varchar(64) " );
	    sb.append( "Select @db = db_name() " );
	    sb.append( "Use ");
	    sb.append( database);
	    sb.append( " " );
            sb.append( "DROP INDEX ");
	    sb.append( table );
	    sb.append( ".");
	    sb.append( idxname );
	    sb.append( " ");
	    sb.append( "Use @db ");
	}

	return sb.toString();
    }




    // Capability bits supported by ASE.
    public byte[] GetCapabilities()
    {
	// 64 bytes give room for 512 bits; the highest index set below is 240.
	byte[] caps = new byte[64];
	for(int i = 0; i < 64; i++ )
	{
	    caps[i] = 0;
	}

	setBit( caps, 1 );
	setBit( caps, 2 );
	setBit( caps, 3 );
	setBit( caps, 10 );
	setBit( caps, 11 );
	setBit( caps, 12 );
	setBit( caps, 13 );
	setBit( caps, 14 );
	setBit( caps, 15 );
	setBit( caps, 16 );
	setBit( caps, 17 );
	setBit( caps, 20 );
	setBit( caps, 21 );
	setBit( caps, 22 );
	setBit( caps, 23 );
	setBit( caps, 25 );
	setBit( caps, 26 );
	setBit( caps, 32 );
	setBit( caps, 28 );
	setBit( caps, 29 );
	setBit( caps, 30 );
	setBit( caps, 40 );
	setBit( caps, 41 );
	setBit( caps, 45 );
	setBit( caps, 46 );
	setBit( caps, 50 );
	setBit( caps, 51 );
	setBit( caps, 52 );
	setBit( caps, 53 );
	setBit( caps, 54 );
	setBit( caps, 55 );
	if( aseversion >= 1150 )
	{
	    // The only bit that depends on the server: it stays clear when aseversion is below 1150,
	    // including when it was never read.
	    setBit( caps, 56 );
	}
	setBit( caps, 58 );
	setBit( caps, 59 );
	setBit( caps, 60 );
	setBit( caps, 61 );
	setBit( caps, 62 );
	setBit( caps, 63 );
	setBit( caps, 64 );
	setBit( caps, 65 );
	setBit( caps, 66 );
	setBit( caps, 67 );
	setBit( caps, 68 );
	setBit( caps, 70 );
	setBit( caps, 72 );
	setBit( caps, 74 );
	setBit( caps, 76 );
	setBit( caps, 77 );
	setBit( caps, 78 );
	setBit( caps, 79 );
	setBit( caps, 81 );
	setBit( caps, 5 );
	setBit( caps, 7 );
	setBit( caps, 8 );
	setBit( caps, 85 );
	setBit( caps, 6 );
	setBit( caps, 93 );
	setBit( caps, 186 );
	setBit( caps, 187 );
	setBit( caps, 188 );
	setBit( caps, 189 );
	setBit( caps, 190 );
	setBit( caps, 191 );
	setBit( caps, 192 );
	setBit( caps, 193 );
	setBit( caps, 194 );
	setBit( caps, 195 );
	setBit( caps, 196 );
	setBit( caps, 197 );
	setBit( caps, 198 );
	setBit( caps, 199 );
	setBit( caps, 200 );
	setBit( caps, 201 );
	setBit( caps, 202 );
	setBit( caps, 203 );
	setBit( caps, 204 );
	setBit( caps, 205 );
	setBit( caps, 217 );
	setBit( caps, 218 );
	setBit( caps, 219 );
	setBit( caps, 220 );
	setBit( caps, 221 );
	setBit( caps, 222 );
	setBit( caps, 223 );
	setBit( caps, 224 );
	setBit( caps, 225 );
	setBit( caps, 226 );
	setBit( caps, 227 );
	setBit( caps, 228 );
	setBit( caps, 230 );
	setBit( caps, 232 );
	setBit( caps, 233 );
	setBit( caps, 234 );
	setBit( caps, 235 );
	setBit( caps, 236 );
	setBit( caps, 237 );
	setBit( caps, 239 );
	setBit( caps, 240 );
	setBit( caps, 130 );
	setBit( caps, 154 );
	setBit( caps, 155 );
	setBit( caps, 176 );
	setBit( caps, 182 );
	setBit( caps, 183 );
	setBit( caps, 184 );
	setBit( caps, 185 );

	// The array is built fresh on each call, so callers never share or alter one another's copy.
	return caps;
    }
}
