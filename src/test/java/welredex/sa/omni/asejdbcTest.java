/*
 * Tests asejdbc with JUnit against a live server at localhost:3306, covering logon, catalog
 * lookups, keys and indexes, isolation, session options, generated DDL and capability bits. Each
 * test logs on through Connect, which asserts success. Catalog calls hand back an id: Column reads
 * one named column from the rows kept under it, and Select reads the first value of a plain query
 * run on the raw connection. ConnectAtVersion writes a version and then logs on again, and
 * RestoreVersion writes 1503 back after every test so that a lowered version does not carry into
 * the next test.
 */
package welredex.sa.omni;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

// Runs asejdbc against the stand-in server that stubs/start-server starts.

class asejdbcTest
{
    static final String PASSWORD = "omnipass";

    static asejdbc Connect( String connectstring ) throws SQLException
    {
	asejdbc ase = new asejdbc();
	// Connect answers 1 on success and 0 on failure; the kept failure text is the assertion
	// message, so a refused logon shows its cause.
	assertEquals( 1, ase.Connect( "sa", PASSWORD, connectstring, null, 0 ), ase.SQLExceptionString() );
	return ase;
    }

    // Sets the version number that Connect reads, then logs on again
    static asejdbc ConnectAtVersion( int version ) throws SQLException
    {
	// prepareStatement is not wrapped by the driver's proxy, so this update reaches the server
	// untranslated; only the second logon below is returned, and it sees the new value.
	PreparedStatement ps = Connect( "localhost:3306/pubs2" ).ConObj.prepareStatement(
	    "update master.sysconfigures set value = ? where config = 122" );
	ps.setInt( 1, version );
	ps.executeUpdate();
	return Connect( "localhost:3306/pubs2" );
    }

    @AfterEach
    void RestoreVersion() throws SQLException
    {
	// 1503 is the version that Logon expects to see printed.
	ConnectAtVersion( 1503 );
    }

    static List<String> Column( asejdbc ase, int id, String name ) throws SQLException
    {
	// -1 is the id a catalog call returns on failure; real ids count up from 1.
	assertNotEquals( -1, id, ase.SQLExceptionString() );
	List<String> values = new ArrayList<String>();
	ResultSet rs = ase.GetResultSet( id );
	while( rs.next() )
	{
	    values.add( rs.getString( name ) );
	}
	return values;
    }

    static String Select( asejdbc ase, String sql ) throws SQLException
    {
	// Only execute(String) is rewritten by the driver, so executeQuery runs this SQL exactly as
	// written.
	ResultSet rs = ase.ConObj.createStatement().executeQuery( sql );
	rs.next();
	return rs.getString( 1 );
    }

    @Test
    void Logon() throws SQLException
    {
	PrintStream out = System.out;
	ByteArrayOutputStream printed = new ByteArrayOutputStream();
	// A last Connect argument of 1 prints logon details, so output is captured here; finally puts
	// System.out back even if Connect throws.
	System.setOut( new PrintStream( printed ) );
	try
	{
	    assertEquals( 1, new asejdbc().Connect( "sa", PASSWORD, "localhost:3306/pubs2", null, 1 ) );
	}
	finally
	{
	    System.setOut( out );
	}
	assertTrue( printed.toString().contains( "Current Database pubs2" ), printed.toString() );
	assertTrue( printed.toString().contains( "ASE Version      1503" ), printed.toString() );

	asejdbc refused = new asejdbc();
	assertEquals( 0, refused.Connect( "sa", "wrong", "localhost:3306/pubs2", null, 0 ) );
	// The failure text must carry the server's own refusal message.
	assertTrue( refused.SQLExceptionString().contains( "Access denied for user 'sa'" ), refused.SQLExceptionString() );

	asejdbc noserver = new asejdbc();
	// Nothing listens on port 1, so the logon fails before any login is checked.
	assertEquals( 0, noserver.Connect( "sa", PASSWORD, "localhost:1/pubs2", null, 0 ) );
	assertNotNull( noserver.SQLExceptionString() );
    }

    @Test
    void Catalog() throws SQLException
    {
	asejdbc ase = Connect( "localhost:3306/pubs2" );
	assertEquals( List.of( "authors", "titleauthor", "titles" ), Column( ase, ase.GetTables( null, null, "%" ), "TABLE_NAME" ) );
	assertEquals( List.of( "au_id", "title_id" ), Column( ase, ase.GetColumns( "%", null, "titleauthor" ), "COLUMN_NAME" ) );

	// Another database named by catalog
	assertEquals( List.of( "sysconfigures" ), Column( ase, ase.GetTables( "master", null, "%" ), "TABLE_NAME" ) );
	// Naming master as catalog leaves master as this connection's current database.
	assertEquals( "master", Select( ase, "select database()" ) );
	assertEquals( List.of( "config", "value" ), Column( ase, ase.GetColumns( "master", null, "sysconfigures" ), "COLUMN_NAME" ) );

	// Each connection keeps its own current database
	Connect( "localhost:3306/pubs2" );
	// A second logon does not reset ase's current database, so ase still lists master's tables.
	assertEquals( List.of( "sysconfigures" ), Column( ase, ase.GetTables( null, null, "%" ), "TABLE_NAME" ) );

	ase.GetTables( "nosuchdb", null, "%" );
	assertTrue( ase.SQLExceptionString().contains( "Unknown database 'nosuchdb'" ), ase.SQLExceptionString() );
	// An SQLException is kept as it is; only SetException builds text from toString, which starts
	// with the class name.
	assertFalse( ase.SQLExceptionString().startsWith( "java." ) );

	// A failure that is no SQLException is reported too
	asejdbc unconnected = new asejdbc();
	assertEquals( -1, unconnected.GetTables( null, null, "%" ) );
	// With no connection, the NullPointerException is kept through SetException, so the text
	// starts with its class name.
	assertTrue( unconnected.SQLExceptionString().startsWith( "java.lang.NullPointerException" ), unconnected.SQLExceptionString() );
    }

    @Test
    void KeysAndIndexes() throws SQLException
    {
	asejdbc ase = Connect( "localhost:3306/pubs2" );
	assertEquals( List.of( "au_id", "title_id" ), Column( ase, ase.GetPrimaryKeys( null, null, "titleauthor" ), "COLUMN_NAME" ) );
	assertEquals( List.of( "authors", "titles" ), Column( ase, ase.GetImportedKeys( null, null, "titleauthor" ), "PKTABLE_NAME" ) );
	// The session was not chained before the lookup, so it is not chained after it
	assertTrue( ase.ConObj.getAutoCommit() );
	assertEquals( List.of( "titleauthor" ), Column( ase, ase.GetExportedKeys( null, null, "titles" ), "FKTABLE_NAME" ) );
	assertTrue( Column( ase, ase.GetIndexes( null, null, "titleauthor" ), "INDEX_NAME" ).contains( "titleidind" ) );
	assertTrue( ase.ConObj.getAutoCommit() );
    }

    @Test
    void Isolation() throws SQLException
    {
	asejdbc ase = Connect( "localhost:3306/pubs2" );
	assertTrue( ase.SetIsolationLevel( 2 ) );
	assertEquals( Connection.TRANSACTION_READ_COMMITTED, ase.ConObj.getTransactionIsolation() );
	assertTrue( ase.SetIsolationLevel( 4 ) );
	assertEquals( Connection.TRANSACTION_REPEATABLE_READ, ase.ConObj.getTransactionIsolation() );
	// Level 3 is refused and answers false.
	assertFalse( ase.SetIsolationLevel( 3 ) );

	// A level the driver refused is not taken as set, so asking again reaches the driver again
	ase.ConObj.close();
	// Once the connection is closed, the driver refuses the level, and a failure is kept.
	assertFalse( ase.SetIsolationLevel( 8 ) );
	assertNotNull( ase.SQLExceptionString() );
	assertFalse( ase.SetIsolationLevel( 8 ) );

	asejdbc older = ConnectAtVersion( 1191 );
	assertTrue( older.SetIsolationLevel( 2 ) );
	assertTrue( older.SetIsolationLevel( 4 ) );
	// At version 1191, level 4 gives serializable rather than repeatable read.
	assertEquals( Connection.TRANSACTION_SERIALIZABLE, older.ConObj.getTransactionIsolation() );
    }

    @Test
    void Options() throws SQLException
    {
	asejdbc ase = Connect( "localhost:3306/pubs2" );
	ase.SetOption( 2, "on" );
	// Option 2 sets quoted_identifier and option 3 sets ansinull, and values are matched
	// case-insensitively.
	ase.SetOption( 3, "ON" );
	assertEquals( "on", Select( ase, "select @quoted_identifier" ) );
	assertEquals( "on", Select( ase, "select @ansinull" ) );
	ase.SetOption( 2, "off" );
	// The value "no" turns the option off, just as "off" does.
	ase.SetOption( 3, "no" );
	assertEquals( "off", Select( ase, "select @quoted_identifier" ) );
	assertEquals( "off", Select( ase, "select @ansinull" ) );

	assertTrue( ase.PrepareTransaction() );
	// A successful call leaves no failure behind.
	assertNull( ase.SQLExceptionString() );
    }

    @Test
    void DDLAndCapabilities() throws SQLException
    {
	asejdbc ase = Connect( "localhost:3306/pubs2" );
	// With an empty database, the owner dbo is left out and only table.index is dropped.
	assertEquals( "DROP INDEX titleauthor.titleidind", ase.GenDropIndex( "titleidind", "", "dbo", "titleauthor" ) );
	// When a database is named, the drop runs under Use and the previous database is restored
	// afterwards.
	assertEquals( "Declare @db varchar(64) Select @db = db_name() Use pubs2 DROP INDEX titleauthor.titleidind Use @db ",
	    ase.GenDropIndex( "titleidind", "pubs2", "dbo", "titleauthor" ) );

	// Bit 56 is bit 0 of byte 7
	assertEquals( 1, ase.GetCapabilities()[7] & 1 );
	assertEquals( 0, ConnectAtVersion( 1149 ).GetCapabilities()[7] & 1 );
	// Capability bit 56 is set from version 1150 on and clear at 1149.
	assertEquals( 1, ConnectAtVersion( 1150 ).GetCapabilities()[7] & 1 );
    }
}
