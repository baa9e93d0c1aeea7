// Does the part of the database server that loads these classes, and no more: logs on through
// asejdbc and prints what each of its jobs answers for one table of the current database.
// Arguments: login password connectstring table

import java.sql.ResultSet;
import java.sql.SQLException;
import welredex.sa.omni.asejdbc;

public class loadingserver
{
    public static void main( String[] args ) throws SQLException
    {
	asejdbc ase = new asejdbc();
	// Connect returns 0 when the logon fails, and SQLExceptionString then holds the reason. With 1
	// as the last argument Connect also prints the current database and server version.
	if( ase.Connect( args[0], args[1], args[2], null, 1 ) == 0 )
	{
	    System.out.println( ase.SQLExceptionString() );
	    System.exit( 1 );
	}
	String table = args[3];
	// The TABLE_CAT of the first table row is taken as the current database for the second
	// GenDropIndex below.
	String database = Print( ase, "GetTables", ase.GetTables( null, null, "%" ), "TABLE_CAT" );
	Print( ase, "GetColumns", ase.GetColumns( null, null, table ), null );
	Print( ase, "GetPrimaryKeys", ase.GetPrimaryKeys( null, null, table ), null );
	Print( ase, "GetImportedKeys", ase.GetImportedKeys( null, null, table ), null );
	Print( ase, "GetExportedKeys", ase.GetExportedKeys( null, null, table ), null );
	// The first index name is used by GenDropIndex. It is null when the table has no index or the
	// call failed.
	String index = Print( ase, "GetIndexes", ase.GetIndexes( null, null, table ), "INDEX_NAME" );

	// Bit n is bit (n % 8) of byte n / 8, as genericjdbc.setBit sets it
	StringBuilder bits = new StringBuilder( "GetCapabilities:" );
	byte[] caps = ase.GetCapabilities();
	for( int n = 0; n < caps.length * 8; n++ )
	{
	    if( (caps[n / 8] & (1 << (n % 8))) != 0 )
	    {
		bits.append( " " ).append( n );
	    }
	}
	System.out.println( bits );

	// The call runs while the argument is built, so Report sees the failure it left.
	Report( ase, "SetIsolationLevel(4): " + ase.SetIsolationLevel( 4 ) );
	Report( ase, "SetOption(2, on): " + ase.SetOption( 2, "on" ) );
	Report( ase, "PrepareTransaction: " + ase.PrepareTransaction() );
	System.out.println( "GenDropIndex: " + ase.GenDropIndex( index, "", "dbo", table ) );
	// An empty database gives a bare DROP INDEX. A named one switches to that database and back.
	System.out.println( "GenDropIndex: " + ase.GenDropIndex( index, database, "dbo", table ) );
    }

    // Prints the rows kept under id and returns column of the first row (null when not asked for)
    static String Print( asejdbc ase, String call, int id, String column ) throws SQLException
    {
	Report( ase, call + ":" );
	if( id == -1 )
	{
	    return null;
	}
	String first = null;
	ResultSet rs = ase.GetResultSet( id );
	int columns = rs.getMetaData().getColumnCount();
	while( rs.next() )
	{
	    StringBuilder row = new StringBuilder( " " );
	    for( int i = 1; i <= columns; i++ )
	    {
		row.append( " " ).append( rs.getString( i ) );
	    }
	    System.out.println( row );
	    if( first == null && column != null )
	    {
		first = rs.getString( column );
	    }
	}
	return first;
    }

    // Prints line, then the failure of the call when there was one
    static void Report( asejdbc ase, String line )
    {
	String failure = ase.SQLExceptionString();
	System.out.println( line );
	if( failure != null )
	{
	    System.out.println( "  failed: " + failure );
	}
    }
}
