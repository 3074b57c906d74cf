/*
 * Hands out XA connections for this data source. Each getXAConnection call may first create the
 * spy logger. It then builds a BaseConnection through a private helper, which sets up exception
 * handling, reads the connection properties, sets the debug field, calls prepareForXA and then
 * opens the connection. The result is wrapped in a BaseXAConnection, and when logging is on it is
 * wrapped again in a spy connection. The spyLogger, exceptions and debug fields are shared with
 * the inherited data source code.
 */
package com.ibm.crossworlds.jdbcx.base;

import com.ibm.crossworlds.jdbc.base.BaseConnection;
import com.ibm.crossworlds.jdbc.base.BaseConnectionProperties;
import com.ibm.crossworlds.jdbc.base.BaseDriver;

import java.sql.SQLException;

import javax.sql.XAConnection;
import javax.sql.XADataSource;

public class BaseXADataSource extends BaseDataSource implements XADataSource
{
	private static String footprint = "$Revision:   3.2.1.0  $";

	public XAConnection getXAConnection() throws SQLException
	{
		// The spy logger is created on the first call that finds spyAttributes set, and later
		// calls reuse it.
		if (spyLogger == null && spyAttributes != null)
		{
			spyLogger = BaseLog.GetSpyLoggerForDataSource (this, spyAttributes);
		}

		if (spyLogger != null)
			BaseLog.Println( spyLogger, "\nDataSource.getXAConnection()");

		BaseXAConnection returnValue;
		try
		{
			BaseConnection baseConnection = getBaseConnectionPreparedForXA();
			returnValue = new BaseXAConnection(this, baseConnection, exceptions);
		}
		catch (SQLException exception)
		{
			// When logging, BaseLog.GetSqlException supplies the exception thrown in place of the
			// original; otherwise the original propagates unchanged.
			if (spyLogger != null)
				throw BaseLog.GetSqlException (spyLogger, exception);
			else
				throw exception;
		}
		// If we are not logging, just return the "real" object.

		if (spyLogger == null)
			return returnValue;
			
		// Otherwise, add a spy object to the mix.

		XAConnection spyConnection = BaseXALog.GetSpyXAConnection (returnValue, spyLogger);
		// The caller gets the spy wrapper rather than returnValue, so its later calls pass through
		// the spy logger.
		BaseLog.Println( spyLogger, "OK (" + spyConnection + ")");
		return spyConnection;
	}

	public XAConnection getXAConnection(String user, String password) throws SQLException
	{
		if (spyLogger == null && spyAttributes != null)
		{
			spyLogger = BaseLog.GetSpyLoggerForDataSource (this, spyAttributes);
		}

		if (spyLogger != null)
		{
			BaseLog.Println( spyLogger, "\nDataSource.getXAConnection(String user, String password)");
			BaseLog.Println( spyLogger, "user = " + user);
			// The password is masked in the log and never written out.
			BaseLog.Println( spyLogger, "password = ********");
		}

		BaseXAConnection returnValue;
		try
		{
			BaseConnection baseConnection = getBaseConnectionPreparedForXA (user, password);
			returnValue = new BaseXAConnection(this, baseConnection, exceptions);
		}
		catch (SQLException exception)
		{
			if (spyLogger != null)
				throw BaseLog.GetSqlException (spyLogger, exception);
			else
				throw exception;
		}
		// If we are not logging, just return the "real" object.

		if (spyLogger == null)
			return returnValue;

		// Otherwise, add a spy object to the mix.

		XAConnection spyConnection = BaseXALog.GetSpyXAConnection (returnValue, spyLogger);
		BaseLog.Println( spyLogger, "OK (" + spyConnection + ")"); 
		return spyConnection;	
	}

	/**
	 * Returns null here; a subclass may override this protected method to supply a resource.
	 */
	protected BaseImplXAResource createImplXAResource (BaseConnection baseConnection)
	{
		return null;
	}

	private BaseConnection getBaseConnectionPreparedForXA() throws SQLException
	{
		// Runs first because the exceptions it sets up are passed to both open and the
		// BaseXAConnection built from this connection.
		setupExceptionHandling();
		BaseConnection baseConnection = BaseClassUtilityX.getConnection(this);
		BaseConnectionProperties baseConnectionProperties = getConnectionProperties(baseConnection);
		// Overwrites the data source's debug field on every call, using this connection's
		// properties.
		debug = BaseDriver.setupDebugging(baseConnectionProperties);
		baseConnection.prepareForXA();
		baseConnection.open(baseConnectionProperties, exceptions, debug);
		return baseConnection;
	}

	private BaseConnection getBaseConnectionPreparedForXA(String user, String password) throws SQLException
	{
		setupExceptionHandling();
		BaseConnection baseConnection = BaseClassUtilityX.getConnection(this);
		BaseConnectionProperties baseConnectionProperties = getConnectionProperties(baseConnection);
		// The explicit credentials are put in before setupDebugging and open, so both see them in
		// place of any stored user or password.
		baseConnectionProperties.put("user", user);
		baseConnectionProperties.put("password", password);
		debug = BaseDriver.setupDebugging(baseConnectionProperties);
		baseConnection.prepareForXA();
		baseConnection.open(baseConnectionProperties, exceptions, debug);
		return baseConnection;
	}
}
