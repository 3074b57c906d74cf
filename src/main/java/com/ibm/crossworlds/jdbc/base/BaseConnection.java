/*
 * Implements java.sql.Connection on top of a driver's BaseImplConnection. open wires the impl to
 * this connection, its exceptions and the shared BaseWarnings, then logs on. Statement factories
 * check the closed flag and build BaseStatement, BasePreparedStatement or BaseCallableStatement
 * objects over this connection. Transaction calls go through to the impl, while the settings JDBC
 * callers read back are mirrored in fields. Metadata and the escape translator come from the
 * subclass's factory hooks on first use and are cached once created. Open statements are kept in a
 * vector so close can close them before the impl.
 */
package com.ibm.crossworlds.jdbc.base;

import com.ibm.crossworlds.util.UtilDebug;

import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.NClob;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLClientInfoException;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Savepoint;
import java.sql.Statement;
import java.sql.Struct;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;
import java.util.concurrent.Executor;

import static com.ibm.crossworlds.jdbc.base.BaseExceptions.getFeatureNotSupported;

/**
 * java.sql.Connection of every driver. The driver's subclass (<Root>Connection) supplies the
 * hooks: its properties, its BaseImplConnection, BaseImplDatabaseMetaData and
 * BaseEscapeTranslator. The BaseImplConnection starts in auto-commit mode; setAutoCommit,
 * commit, rollback and setTransactionIsolation are passed on to it.
 */
public abstract class BaseConnection implements Connection
{
	private static String footprint = "$Revision:   1.0.0.0  $";

	/**
	 * Set by open and null until then, so close, commit, rollback and the other pass-through calls
	 * need open to have run first.
	 */
	BaseImplConnection implConnection;
	/**
	 * Set by open and handed to the impl, so the connection and the impl report errors through the
	 * same object.
	 */
	BaseExceptions exceptions;
	/**
	 * One warning chain shared with the impl, which open passes on; getWarnings and clearWarnings
	 * work on this same object.
	 */
	BaseWarnings warnings = new BaseWarnings();
	/** the open statements, closed with the connection */
	Vector statements = new Vector();
	private BaseConnectionProperties properties;
	private BaseEscapeTranslator escapeTranslator;
	private BaseDatabaseMetaData metaData;
	private boolean closed;
	/**
	 * Starts true to match the impl, which begins in auto-commit mode; setAutoCommit compares
	 * against it to skip calls that change nothing.
	 */
	private boolean autoCommit = true;
	private boolean readOnly;
	/**
	 * Reported by getTransactionIsolation until setTransactionIsolation succeeds; it is never read
	 * back from the impl.
	 */
	private int isolation = TRANSACTION_READ_COMMITTED;
	/**
	 * The holdability given to every statement made through the shorter createStatement,
	 * prepareStatement and prepareCall forms.
	 */
	private int holdability = ResultSet.HOLD_CURSORS_OVER_COMMIT;

	/** Opens the connection: creates the BaseImplConnection and logs on. */
	public void open(BaseConnectionProperties properties, BaseExceptions exceptions, UtilDebug debug) throws SQLException
	{
		// Stored before the impl is created, so getConnectProperties already returns them while
		// the subclass's createImplConnection runs.
		this.properties = properties;
		this.exceptions = exceptions;
		implConnection = createImplConnection(properties);
		// The back reference, exceptions and warnings are set before implConnection.open, so the
		// logon already has them.
		implConnection.connection = this;
		implConnection.exceptions = exceptions;
		implConnection.warnings = warnings;
		implConnection.open(properties);
	}

	/** Called before open on the physical connection of an XAConnection; nothing to prepare here. */
	public void prepareForXA()
	{
	}

	/** The properties the connection was opened with. */
	public BaseConnectionProperties getConnectProperties()
	{
		return properties;
	}

	/** The driver's properties with their defaults (getImplPropertyInfo). */
	public BaseDriverPropertyInfos getDriverPropertyInfos()
	{
		// A fresh list on each call, filled by the subclass, so callers may change it without
		// touching later results.
		BaseDriverPropertyInfos infos = new BaseDriverPropertyInfos();
		getImplPropertyInfo(infos);
		return infos;
	}

	/** A new BaseConnectionProperties holding the driver's defaults. */
	public BaseConnectionProperties getDefaultProperties()
	{
		// Copies each name and default value; put lower-cases the names and drops a null value, so
		// a driver property without a default is absent from the result.
		BaseConnectionProperties defaults = new BaseConnectionProperties();
		BaseDriverPropertyInfos infos = getDriverPropertyInfos();
		for (int i = 0; i < infos.size(); i++)
			defaults.put(infos.get(i).name, infos.get(i).value);
		return defaults;
	}

	protected abstract void getImplPropertyInfo(BaseDriverPropertyInfos driverPropertyInfo);
	/**
	 * Called once per open; open wires up the returned impl, so the subclass only has to create
	 * it.
	 */
	protected abstract BaseImplConnection createImplConnection(BaseConnectionProperties properties) throws SQLException;
	/**
	 * Called by getMetaData the first time metadata is asked for on this connection.
	 */
	public abstract BaseImplDatabaseMetaData createImplDatabaseMetaData(BaseConnectionProperties properties) throws SQLException;
	/**
	 * Called through getEscapeTranslator, on first use only.
	 */
	public abstract BaseEscapeTranslator createEscapeTranslator() throws SQLException;

	/**
	 * true: a failing batch element is counted as Statement.EXECUTE_FAILED and the batch goes on;
	 * false: a failing batch element stops the batch (the counts then end there).
	 */
	public boolean getBatchIsJDBCCompliant()
	{
		// Subclasses override this to return false when a failing batch element must stop the
		// batch.
		return true;
	}

	BaseEscapeTranslator getEscapeTranslator() throws SQLException
	{
		// Created on first use and cached; if createEscapeTranslator throws, the field stays null
		// and the next call tries again.
		if (escapeTranslator == null)
			escapeTranslator = createEscapeTranslator();
		return escapeTranslator;
	}

	/**
	 * Guards the statement factories, transaction calls and getMetaData; warnings, nativeSQL and
	 * setters such as setReadOnly or setHoldability do not call it.
	 */
	void checkOpen() throws SQLException
	{
		if (closed)
			throw exceptions.getException(BaseLocalMessages.CONNECTION_CLOSED);
	}

	public void close() throws SQLException
	{
		// A second close returns at once; the flag is set before any statement is closed, so a
		// failing statement close still leaves the connection marked closed.
		if (closed)
			return;
		closed = true;
		try
		{
			// Closes from the end of the list; each BaseStatement.close must take itself out of
			// statements, or this loop never ends.
			while (!statements.isEmpty())
				((BaseStatement)statements.lastElement()).close();
		}
		finally
		{
			// In finally, so the impl is closed even when a statement close throws; that exception
			// still reaches the caller.
			implConnection.close();
		}
	}

	public boolean isClosed()
	{
		return closed;
	}

	/**
	 * Reports only the local flag: the timeout is not used and nothing is sent to the server.
	 */
	public boolean isValid(int timeout)
	{
		return !closed;
	}

	public Statement createStatement() throws SQLException
	{
		// Forward-only and read-only, with the connection's current holdability.
		return createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY, holdability);
	}

	public Statement createStatement(int type, int concurrency) throws SQLException
	{
		return createStatement(type, concurrency, holdability);
	}

	public Statement createStatement(int type, int concurrency, int holdability) throws SQLException
	{
		checkOpen();
		return new BaseStatement(this, type, concurrency, holdability);
	}

	public PreparedStatement prepareStatement(String sql) throws SQLException
	{
		return prepareStatement(sql, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY, holdability);
	}

	public PreparedStatement prepareStatement(String sql, int type, int concurrency) throws SQLException
	{
		return prepareStatement(sql, type, concurrency, holdability);
	}

	public PreparedStatement prepareStatement(String sql, int type, int concurrency, int holdability) throws SQLException
	{
		checkOpen();
		return new BasePreparedStatement(this, sql, type, concurrency, holdability);
	}

	public PreparedStatement prepareStatement(String sql, int autoGeneratedKeys) throws SQLException
	{
		throw getFeatureNotSupported();
	}

	public PreparedStatement prepareStatement(String sql, int[] columnIndexes) throws SQLException
	{
		throw getFeatureNotSupported();
	}

	public PreparedStatement prepareStatement(String sql, String[] columnNames) throws SQLException
	{
		throw getFeatureNotSupported();
	}

	public CallableStatement prepareCall(String sql) throws SQLException
	{
		return prepareCall(sql, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY, holdability);
	}

	public CallableStatement prepareCall(String sql, int type, int concurrency) throws SQLException
	{
		return prepareCall(sql, type, concurrency, holdability);
	}

	public CallableStatement prepareCall(String sql, int type, int concurrency, int holdability) throws SQLException
	{
		checkOpen();
		return new BaseCallableStatement(this, sql, type, concurrency, holdability);
	}

	public String nativeSQL(String sql) throws SQLException
	{
		// Builds a BaseSQL over the lazily created escape translator and returns its formatted
		// text; no statement is created here.
		return new BaseSQL(sql, getEscapeTranslator(), true, exceptions).getFormatted();
	}

	public void setAutoCommit(boolean autoCommit) throws SQLException
	{
		checkOpen();
		// The impl is told only of a real change; the field is updated after that call, so a
		// failing impl call leaves getAutoCommit at the old value.
		if (autoCommit != this.autoCommit)
			implConnection.setAutoCommit(autoCommit);
		this.autoCommit = autoCommit;
	}

	public boolean getAutoCommit()
	{
		return autoCommit;
	}

	public void commit() throws SQLException
	{
		checkOpen();
		// Passed straight to the impl, whatever the auto-commit mode.
		implConnection.commit();
	}

	public void rollback() throws SQLException
	{
		checkOpen();
		implConnection.rollback();
	}

	/** Any level is passed on, including driver values such as 2112. */
	public void setTransactionIsolation(int level) throws SQLException
	{
		checkOpen();
		// The level is recorded only after the impl accepts it, so an exception leaves
		// getTransactionIsolation unchanged.
		implConnection.setTransactionIsolation(level);
		isolation = level;
	}

	public int getTransactionIsolation()
	{
		return isolation;
	}

	public DatabaseMetaData getMetaData() throws SQLException
	{
		checkOpen();
		// Built once: the impl metadata gets its back reference before the wrapper is made, and
		// later calls return the same object.
		if (metaData == null)
		{
			BaseImplDatabaseMetaData implMetaData = createImplDatabaseMetaData(properties);
			implMetaData.connection = this;
			metaData = new BaseDatabaseMetaData(this, implMetaData);
		}
		return metaData;
	}

	public SQLWarning getWarnings()
	{
		return warnings.get();
	}

	public void clearWarnings()
	{
		warnings.clear();
	}

	public void setReadOnly(boolean readOnly)
	{
		// Only stored and reported back; the impl is not told.
		this.readOnly = readOnly;
	}

	public boolean isReadOnly()
	{
		return readOnly;
	}

	/**
	 * Accepted and ignored; getCatalog always returns null.
	 */
	public void setCatalog(String catalog) throws SQLException
	{
	}

	public String getCatalog() throws SQLException
	{
		return null;
	}

	public void setHoldability(int holdability)
	{
		// Not checked; later statements made through the short factory forms use whatever value is
		// stored here.
		this.holdability = holdability;
	}

	public int getHoldability()
	{
		return holdability;
	}

	public Map<String, Class<?>> getTypeMap() throws SQLException
	{
		throw getFeatureNotSupported();
	}

	public void setTypeMap(Map<String, Class<?>> map) throws SQLException
	{
		throw getFeatureNotSupported();
	}

	public Savepoint setSavepoint() throws SQLException
	{
		throw getFeatureNotSupported();
	}

	public Savepoint setSavepoint(String name) throws SQLException
	{
		throw getFeatureNotSupported();
	}

	public void rollback(Savepoint savepoint) throws SQLException
	{
		throw getFeatureNotSupported();
	}

	public void releaseSavepoint(Savepoint savepoint) throws SQLException
	{
		throw getFeatureNotSupported();
	}

	public Clob createClob() throws SQLException
	{
		throw getFeatureNotSupported();
	}

	public Blob createBlob() throws SQLException
	{
		throw getFeatureNotSupported();
	}

	public NClob createNClob() throws SQLException
	{
		throw getFeatureNotSupported();
	}

	public SQLXML createSQLXML() throws SQLException
	{
		throw getFeatureNotSupported();
	}

	public Array createArrayOf(String typeName, Object[] elements) throws SQLException
	{
		throw getFeatureNotSupported();
	}

	public Struct createStruct(String typeName, Object[] attributes) throws SQLException
	{
		throw getFeatureNotSupported();
	}

	public void setClientInfo(String name, String value) throws SQLClientInfoException
	{
		// The unsupported-feature exception is wrapped because this signature allows only
		// SQLClientInfoException.
		throw new SQLClientInfoException(null, getFeatureNotSupported());
	}

	public void setClientInfo(Properties properties) throws SQLClientInfoException
	{
		// Goes through the single-property form, so it throws in the same way whatever properties
		// holds.
		setClientInfo(null, null);
	}

	public String getClientInfo(String name) throws SQLException
	{
		throw getFeatureNotSupported();
	}

	public Properties getClientInfo() throws SQLException
	{
		throw getFeatureNotSupported();
	}

	public void setSchema(String schema) throws SQLException
	{
		throw getFeatureNotSupported();
	}

	public String getSchema() throws SQLException
	{
		throw getFeatureNotSupported();
	}

	public void abort(Executor executor) throws SQLException
	{
		throw getFeatureNotSupported();
	}

	public void setNetworkTimeout(Executor executor, int milliseconds) throws SQLException
	{
		throw getFeatureNotSupported();
	}

	public int getNetworkTimeout() throws SQLException
	{
		throw getFeatureNotSupported();
	}

	public <T> T unwrap(Class<T> type) throws SQLException
	{
		// Only this object itself can be unwrapped; any other type is reported as unsupported.
		if (type.isInstance(this))
			return type.cast(this);
		throw getFeatureNotSupported();
	}

	public boolean isWrapperFor(Class<?> type)
	{
		return type.isInstance(this);
	}
}
