// Stand-in for the remote server's JDBC driver, for the tests and the example only. It takes
// jdbc:sybase:Tds:host:port[/database] URLs and hands each connection on to the MariaDB server
// at that address (stubs/start-server), translating the statements that asejdbc sends.

package com.sybase.jdbc3.jdbc;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.util.Properties;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SybDriver implements Driver
{
    private static final String PREFIX = "jdbc:sybase:Tds:";
    private static final Pattern SET_OPTION = Pattern.compile("(?i)\\s*set\\s+(\\w+)\\s+(on|off)\\s*");

    static
    {
	try
	{
	    DriverManager.registerDriver(new SybDriver());
	}
	catch (SQLException e)
	{
	    throw new ExceptionInInitializerError(e);
	}
    }

    public Connection connect(String url, Properties info) throws SQLException
    {
	if (!acceptsURL(url))
	{
	    return null;
	}
	Connection con;
	try
	{
	    con = new org.mariadb.jdbc.Driver().connect("jdbc:mariadb://" + url.substring(PREFIX.length()), info);
	}
	catch (SQLException e)
	{
	    // A refused login (SQL state class 28) comes as JZ00L, with the server's own exception next
	    if (e.getSQLState() == null || !e.getSQLState().startsWith("28"))
	    {
		throw e;
	    }
	    SQLException login = new SQLException("Login failed", "JZ00L");
	    login.setNextException(e);
	    throw login;
	}
	return (Connection) Proxy.newProxyInstance(SybDriver.class.getClassLoader(), new Class<?>[] { Connection.class },
	    (proxy, method, args) ->
	    {
		Object result = invoke(con, method, args);
		return method.getName().equals("createStatement") ? wrap((Statement) result) : result;
	    });
    }

    // Statements made on a connection run execute(String) through translate; all else is MariaDB's own.
    private static Statement wrap(Statement stmt)
    {
	return (Statement) Proxy.newProxyInstance(SybDriver.class.getClassLoader(), new Class<?>[] { Statement.class },
	    (proxy, method, args) ->
	    {
		if (method.getName().equals("execute") && args.length == 1)
		{
		    return translate(stmt, (String) args[0]);
		}
		return invoke(stmt, method, args);
	    });
    }

    private static Object invoke(Object target, java.lang.reflect.Method method, Object[] args) throws Throwable
    {
	try
	{
	    return method.invoke(target, args);
	}
	catch (InvocationTargetException e)
	{
	    throw e.getCause();
	}
    }

    // Runs sql in MariaDB's terms: set chained on|off turns autocommit off|on, any other
    // set NAME on|off is kept in the session variable @NAME, prepare transaction changes nothing,
    // db_name() is database() and the owner part .dbo. of a name is dropped.
    private static boolean translate(Statement stmt, String sql) throws SQLException
    {
	Matcher m = SET_OPTION.matcher(sql);
	if (m.matches())
	{
	    String value = m.group(2).toLowerCase();
	    if (m.group(1).equalsIgnoreCase("chained"))
	    {
		stmt.getConnection().setAutoCommit(value.equals("off"));
		return false;
	    }
	    PreparedStatement ps = stmt.getConnection().prepareStatement("set @" + m.group(1) + " = ?");
	    ps.setString(1, value);
	    ps.execute();
	    ps.close();
	    return false;
	}
	if (sql.trim().equalsIgnoreCase("prepare transaction"))
	{
	    sql = "do 0";
	}
	return stmt.execute(sql.replaceAll("(?i)\\bdb_name\\(\\)", "database()").replaceAll("(?i)\\.dbo\\.", "."));
    }

    public boolean acceptsURL(String url)
    {
	return url != null && url.startsWith(PREFIX);
    }

    public DriverPropertyInfo[] getPropertyInfo(String url, Properties info)
    {
	return new DriverPropertyInfo[0];
    }

    public int getMajorVersion()
    {
	return 0;
    }

    public int getMinorVersion()
    {
	return 0;
    }

    public boolean jdbcCompliant()
    {
	return false;
    }

    public Logger getParentLogger() throws SQLFeatureNotSupportedException
    {
	throw new SQLFeatureNotSupportedException();
    }
}
