package com.ibm.crossworlds.jdbcx.base;

import com.ibm.crossworlds.jdbc.base.BaseClassUtility;
import com.ibm.crossworlds.jdbc.base.BaseConnection;
import com.ibm.crossworlds.jdbc.base.BaseConnectionProperties;
import com.ibm.crossworlds.jdbc.base.BaseDriver;
import com.ibm.crossworlds.jdbc.base.BaseExceptions;
import com.ibm.crossworlds.util.UtilDebug;

import java.io.PrintWriter;
import java.io.Serializable;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.logging.Logger;

import javax.naming.Reference;
import javax.naming.Referenceable;
import javax.naming.StringRefAddr;
import javax.sql.DataSource;

/**
 * Data source of every driver: the common properties, plain connections and the JNDI Reference
 * that the driver's <Root>DataSourceFactory reads back. The driver's subclass adds its own
 * properties through implAddProperties and implGetPropertyNameValuePairs.
 */
public class BaseDataSource implements DataSource, Referenceable, Serializable
{
	private static String footprint = "$Revision:   1.0.0.0  $";

	/** The common properties; the first five are connection properties too. */
	static final String[] NAMES = {"serverName", "portNumber", "databaseName", "user", "password",
		"loginTimeout", "spyAttributes"};

	private Properties properties = new Properties();
	String spyAttributes;
	transient Object spyLogger;
	transient BaseExceptions exceptions;
	transient UtilDebug debug;
	private transient PrintWriter logWriter;

	public String getServerName()
	{
		return get("serverName");
	}

	public void setServerName(String serverName)
	{
		set("serverName", serverName);
	}

	public int getPortNumber()
	{
		return getInt("portNumber");
	}

	public void setPortNumber(int portNumber)
	{
		set("portNumber", String.valueOf(portNumber));
	}

	public String getDatabaseName()
	{
		return get("databaseName");
	}

	public void setDatabaseName(String databaseName)
	{
		set("databaseName", databaseName);
	}

	public String getUser()
	{
		return get("user");
	}

	public void setUser(String user)
	{
		set("user", user);
	}

	public String getPassword()
	{
		return get("password");
	}

	public void setPassword(String password)
	{
		set("password", password);
	}

	public int getLoginTimeout()
	{
		return getInt("loginTimeout");
	}

	public void setLoginTimeout(int seconds)
	{
		set("loginTimeout", String.valueOf(seconds));
	}

	public String getSpyAttributes()
	{
		return spyAttributes;
	}

	public void setSpyAttributes(String spyAttributes)
	{
		set("spyAttributes", spyAttributes);
	}

	public PrintWriter getLogWriter()
	{
		return logWriter;
	}

	public void setLogWriter(PrintWriter logWriter)
	{
		this.logWriter = logWriter;
	}

	/** A common property as text, null when not set. */
	String get(String name)
	{
		return name.equals("spyAttributes") ? spyAttributes : properties.getProperty(name);
	}

	/** Sets a common property from text; null clears it. A new spyAttributes takes a new logger. */
	void set(String name, String value)
	{
		if (name.equals("spyAttributes"))
		{
			spyAttributes = value;
			spyLogger = null;
		}
		else if (value == null)
			properties.remove(name);
		else
			properties.setProperty(name, value);
	}

	private int getInt(String name)
	{
		return get(name) == null ? 0 : Integer.parseInt(get(name));
	}

	public Connection getConnection() throws SQLException
	{
		return connect(false, null, null);
	}

	public Connection getConnection(String user, String password) throws SQLException
	{
		return connect(true, user, password);
	}

	/** Opens a plain connection, given credentials replacing the data source's. */
	private Connection connect(boolean credentials, String user, String password) throws SQLException
	{
		if (spyLogger == null && spyAttributes != null)
			spyLogger = BaseLog.GetSpyLoggerForDataSource(this, spyAttributes);
		if (spyLogger != null)
		{
			BaseLog.Println(spyLogger, "\nDataSource.getConnection(" + (credentials ? "String user, String password)" : ")"));
			if (credentials)
			{
				BaseLog.Println(spyLogger, "user = " + user);
				BaseLog.Println(spyLogger, "password = ********");
			}
		}
		BaseConnection connection;
		try
		{
			setupExceptionHandling();
			connection = BaseClassUtilityX.getConnection(this);
			BaseConnectionProperties connectionProperties = getConnectionProperties(connection);
			if (credentials)
			{
				connectionProperties.put("user", user);
				connectionProperties.put("password", password);
			}
			debug = BaseDriver.setupDebugging(connectionProperties);
			connection.open(connectionProperties, exceptions, debug);
		}
		catch (SQLException exception)
		{
			if (spyLogger != null)
				throw BaseLog.GetSqlException(spyLogger, exception);
			throw exception;
		}
		if (spyLogger == null)
			return connection;
		Connection spyConnection = BaseLog.GetSpyConnection(connection, spyLogger);
		BaseLog.Println(spyLogger, "OK (" + spyConnection + ")");
		return spyConnection;
	}

	/** Message texts of the driver named by the class (SQLServerDataSource: "SQLServer"). */
	protected void setupExceptionHandling()
	{
		exceptions = new BaseExceptions(BaseClassUtility.getRootName(getClass().getName(), "DataSource"));
	}

	/**
	 * The driver's defaults, then the common connection properties that are set, then the
	 * driver's own pairs ("k=v;k=v"; a pair without a value is skipped).
	 */
	protected BaseConnectionProperties getConnectionProperties(BaseConnection connection) throws SQLException
	{
		BaseConnectionProperties connectionProperties = connection.getDefaultProperties();
		for (int i = 0; i < 5; i++)
			if (get(NAMES[i]) != null)
				connectionProperties.put(NAMES[i], get(NAMES[i]));
		String pairs = implGetPropertyNameValuePairs();
		for (StringTokenizer tokens = new StringTokenizer(pairs == null ? "" : pairs, ";"); tokens.hasMoreTokens(); )
		{
			String pair = tokens.nextToken();
			int equals = pair.indexOf('=');
			if (equals > 0 && equals < pair.length() - 1)
				connectionProperties.put(pair.substring(0, equals), pair.substring(equals + 1));
		}
		return connectionProperties;
	}

	/** Reference read back by the factory named <data source class>Factory. */
	public Reference getReference()
	{
		String className = getClass().getName();
		Reference reference = new Reference(className, className + "Factory", null);
		for (int i = 0; i < NAMES.length; i++)
			if (get(NAMES[i]) != null)
				reference.add(new StringRefAddr(NAMES[i], get(NAMES[i])));
		implAddProperties(reference);
		return reference;
	}

	/** Adds the driver's own properties to the Reference. */
	protected void implAddProperties(Reference reference)
	{
	}

	/** The driver's own connection properties as "k=v;k=v", or null. */
	protected String implGetPropertyNameValuePairs() throws SQLException
	{
		return null;
	}

	public Logger getParentLogger() throws SQLFeatureNotSupportedException
	{
		throw BaseExceptions.getFeatureNotSupported();
	}

	public <T> T unwrap(Class<T> type) throws SQLException
	{
		if (type.isInstance(this))
			return type.cast(this);
		throw new SQLException("Not a wrapper for " + type.getName());
	}

	public boolean isWrapperFor(Class<?> type)
	{
		return type.isInstance(this);
	}
}
