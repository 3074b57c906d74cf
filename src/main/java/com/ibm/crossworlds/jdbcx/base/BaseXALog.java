/*
 * Wraps an XAConnection in a SpyXAConnection that logs to the given logger, which must be a
 * SpyLoggerForDataSource or the cast fails.
 */
package com.ibm.crossworlds.jdbcx.base;

import com.ibm.crossworlds.jdbcspy.SpyLoggerForDataSource;
import com.ibm.crossworlds.jdbcspy.SpyXAConnection;

import javax.sql.XAConnection;

class BaseXALog extends BaseLog
{
	private static final String footprint = "$Revision:   3.1.2.0  $";

	static XAConnection GetSpyXAConnection (XAConnection realConnection, Object spyLogger)
	{
		return new SpyXAConnection(realConnection, (SpyLoggerForDataSource)spyLogger);
	}
}
