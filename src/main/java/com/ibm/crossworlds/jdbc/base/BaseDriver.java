package com.ibm.crossworlds.jdbc.base;

import com.ibm.crossworlds.util.UtilDebug;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.Properties;
import java.util.logging.Logger;

import static com.ibm.crossworlds.jdbc.base.BaseExceptions.getFeatureNotSupported;

/**
 * java.sql.Driver of every driver. URLs have the form jdbc:<root>://host:port;name=value;...
 * where <root> is the driver class name without "Driver", lower-cased. host and port give
 * serverName and portNumber. Property names are case-insensitive. A connection gets the
 * driver's defaults, overridden by the Properties given to connect, overridden by the URL
 * (what the URL says wins).
 */
public abstract class BaseDriver implements Driver
{
	private static String footprint = "$Revision:   1.0.0.0  $";

	public static void registerDriver(BaseDriver driver)
	{
		try
		{
			DriverManager.registerDriver(driver);
		}
		catch (SQLException exception)
		{
			throw new IllegalStateException(exception);
		}
	}

	/** Prints the driver's name, version and properties with their defaults. */
	public static void dumpDriverInfo(BaseDriver driver) throws Exception
	{
		System.out.println(driver.getRootName() + " JDBC driver " + BaseClassUtility.getVersion(driver.getClass().getName()));
		BaseDriverPropertyInfos infos = BaseClassUtility.getConnection(driver, "Driver").getDriverPropertyInfos();
		for (int i = 0; i < infos.size(); i++)
			System.out.println("  " + infos.get(i).name + " (default \"" + infos.get(i).value + "\"): " + infos.get(i).description);
	}

	public static UtilDebug setupDebugging(BaseConnectionProperties properties)
	{
		return new UtilDebug();
	}

	/** SQLServerDriver gives "SQLServer". */
	String getRootName()
	{
		return BaseClassUtility.getRootName(getClass().getName(), "Driver");
	}

	public boolean acceptsURL(String url)
	{
		String prefix = "jdbc:" + getRootName().toLowerCase() + "://";
		return url != null && url.regionMatches(true, 0, prefix, 0, prefix.length());
	}

	/** The driver's defaults, then info, then what the URL names. */
	private BaseConnectionProperties getProperties(BaseConnection connection, String url, Properties info)
	{
		BaseConnectionProperties properties = connection.getDefaultProperties();
		if (info != null)
			for (Enumeration names = info.propertyNames(); names.hasMoreElements(); )
			{
				String name = (String)names.nextElement();
				properties.put(name, info.getProperty(name));
			}
		String[] parts = url.substring(url.indexOf("://") + 3).split(";");
		int colon = parts[0].indexOf(':');
		if (colon >= 0)
			properties.put("portNumber", parts[0].substring(colon + 1));
		String host = (colon >= 0) ? parts[0].substring(0, colon) : parts[0];
		if (host.length() > 0)
			properties.put("serverName", host);
		for (int i = 1; i < parts.length; i++)
		{
			int equals = parts[i].indexOf('=');
			if (equals > 0)
				properties.put(parts[i].substring(0, equals).trim(), parts[i].substring(equals + 1));
		}
		return properties;
	}

	/** null for a URL of another driver. */
	public Connection connect(String url, Properties info) throws SQLException
	{
		if (!acceptsURL(url))
			return null;
		BaseConnection connection = BaseClassUtility.getConnection(this, "Driver");
		BaseConnectionProperties properties = getProperties(connection, url, info);
		connection.open(properties, new BaseExceptions(getRootName()), setupDebugging(properties));
		return connection;
	}

	/** The driver's properties, with the values url and info give them. */
	public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) throws SQLException
	{
		BaseConnection connection = BaseClassUtility.getConnection(this, "Driver");
		BaseConnectionProperties properties = getProperties(connection, acceptsURL(url) ? url : "://", info);
		BaseDriverPropertyInfos infos = connection.getDriverPropertyInfos();
		DriverPropertyInfo[] result = new DriverPropertyInfo[infos.size()];
		for (int i = 0; i < result.length; i++)
		{
			result[i] = infos.get(i);
			result[i].value = properties.get(result[i].name);
		}
		return result;
	}

	public int getMajorVersion()
	{
		return Integer.parseInt(BaseClassUtility.getVersion(getClass().getName()).split("\\.")[0]);
	}

	public int getMinorVersion()
	{
		return Integer.parseInt(BaseClassUtility.getVersion(getClass().getName()).split("\\.")[1]);
	}

	public boolean jdbcCompliant()
	{
		return false;
	}

	public Logger getParentLogger() throws java.sql.SQLFeatureNotSupportedException
	{
		throw getFeatureNotSupported();
	}
}
