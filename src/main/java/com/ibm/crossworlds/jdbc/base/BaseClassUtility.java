package com.ibm.crossworlds.jdbc.base;

import java.lang.reflect.Field;
import java.sql.SQLException;

/**
 * Finds the classes of a driver by its root name (SQLServer, Oracle).
 */
public class BaseClassUtility
{
	private static String footprint = "$Revision:   1.0.0.0  $";

	/** "a.b.SQLServerImplXAResource@1a2b" with suffix "ImplXAResource" gives "SQLServer". */
	public static String getRootName(String objectName, String suffix)
	{
		int at = objectName.indexOf('@');
		String name = (at < 0) ? objectName : objectName.substring(0, at);
		name = name.substring(Math.max(name.lastIndexOf('.'), name.lastIndexOf('$')) + 1);
		return name.endsWith(suffix) ? name.substring(0, name.length() - suffix.length()) : name;
	}

	/**
	 * A new, unopened <Root>Connection of the class named like object's class (<Root><suffix>), in
	 * its package (a jdbcx package gives the jdbc one).
	 */
	public static BaseConnection getConnection(Object object, String suffix) throws SQLException
	{
		String name = object.getClass().getName().replace(".jdbcx.", ".jdbc.");
		name = name.substring(0, name.length() - suffix.length()) + "Connection";
		try
		{
			return (BaseConnection)Class.forName(name).getDeclaredConstructor().newInstance();
		}
		catch (ReflectiveOperationException exception)
		{
			throw new BaseExceptions(getRootName(name, "Connection")).getException(BaseLocalMessages.CONNECTION_CLASS_NOT_FOUND, new String[] {name});
		}
	}

	/** Version of a class from its footprint ("$Revision:   3.0.4.0  $" gives "3.0.4.0"). */
	public static String getVersion(String className)
	{
		try
		{
			Field field = Class.forName(className).getDeclaredField("footprint");
			field.setAccessible(true);
			String footprint = (String)field.get(null);
			return footprint.substring(footprint.indexOf(':') + 1, footprint.lastIndexOf('$')).trim();
		}
		catch (ReflectiveOperationException exception)
		{
			return "1.0.0.0";
		}
	}
}
