package com.ibm.crossworlds.jdbcx.base;

import com.ibm.crossworlds.jdbcspy.SpyLoggerForDataSource;
import com.ibm.crossworlds.jdbcspy.SpyXAConnection;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * Spy logging of the data sources. The logger travels as an Object; it is a
 * SpyLoggerForDataSource.
 */
public class BaseLog
{
	private static String footprint = "$Revision:   1.0.0.0  $";

	/** The logger the spy attributes ask for, or null when they ask for no log. */
	public static Object GetSpyLoggerForDataSource(BaseDataSource dataSource, String attributes) throws SQLException
	{
		return SpyLoggerForDataSource.getLogger(attributes);
	}

	public static void Println(Object spyLogger, String line)
	{
		((SpyLoggerForDataSource)spyLogger).println(line);
	}

	/** Logs the exception and returns it for the caller to throw. */
	public static SQLException GetSqlException(Object spyLogger, SQLException exception)
	{
		((SpyLoggerForDataSource)spyLogger).println(exception);
		return exception;
	}

	/** The connection wrapped so that each call on it and its objects is logged. */
	static Connection GetSpyConnection(Connection realConnection, Object spyLogger)
	{
		return (Connection)SpyXAConnection.spy(realConnection, Connection.class, (SpyLoggerForDataSource)spyLogger);
	}
}
