package com.ibm.crossworlds.jdbc.base;

import java.sql.SQLException;

/**
 * Driver side of one physical connection. BaseConnection.open creates it through
 * createImplConnection, fills in connection, exceptions and warnings, then calls open.
 */
public abstract class BaseImplConnection
{
	private static String footprint = "$Revision:   1.0.0.0  $";

	/** the framework connection this implementation belongs to */
	public BaseConnection connection;
	/** builds the driver's SQLExceptions */
	public BaseExceptions exceptions;
	/** warnings raised on the connection (login messages and such) */
	public BaseWarnings warnings;

	/**
	 * Logs on to the server with the connection properties (user, password, serverName,
	 * portNumber, databaseName and the driver's own properties).
	 */
	public abstract void open(BaseConnectionProperties properties) throws SQLException;

	/** Logs off and closes the socket. */
	public abstract void close() throws SQLException;

	/** Creates the statement implementation for a Statement, PreparedStatement or CallableStatement. */
	public abstract BaseImplStatement createImplStatement(int resultSetType, int resultSetConcurrency) throws SQLException;

	public abstract void setAutoCommit(boolean autoCommit) throws SQLException;

	public abstract void commit() throws SQLException;

	public abstract void rollback() throws SQLException;

	/** level is a java.sql.Connection constant, or a driver value such as 2112. */
	public abstract void setTransactionIsolation(int level) throws SQLException;
}
