package com.ibm.crossworlds.jdbcx.base;

import com.ibm.crossworlds.jdbc.base.BaseConnection;
import com.ibm.crossworlds.jdbc.base.BaseLocalMessages;

import java.sql.SQLException;

/**
 * Finds the connection class of a data source by its name.
 */
public class BaseClassUtilityX
{
	private static String footprint = "$Revision:   1.0.0.0  $";

	/** com.ibm.crossworlds.jdbcx.<pkg>.<Root>DataSource gives a new com.ibm.crossworlds.jdbc.<pkg>.<Root>Connection. */
	public static BaseConnection getConnection(BaseDataSource dataSource) throws SQLException
	{
		String name = dataSource.getClass().getName();
		name = name.substring(0, name.lastIndexOf("DataSource")).replace(".jdbcx.", ".jdbc.") + "Connection";
		try
		{
			return (BaseConnection)Class.forName(name).getDeclaredConstructor().newInstance();
		}
		catch (ReflectiveOperationException exception)
		{
			throw dataSource.exceptions.getException(BaseLocalMessages.CONNECTION_CLASS_NOT_FOUND, new String[] {name});
		}
	}
}
