/*
 * Wraps one physical connection as an XAConnection: the constructor opens the driver's XA resource
 * on it, and getConnection hands out Connection proxies whose Logical handler forwards calls to
 * the physical connection. Only the newest logical connection is live, because each getConnection
 * marks the previous handler closed. setGlobalTransaction turns auto-commit off for the length of
 * a global transaction, and during it the handler refuses commit, rollback and turning auto-commit
 * back on. Closing a logical connection only notifies listeners; close() shuts the XA resource and
 * then the physical connection.
 */
package com.ibm.crossworlds.jdbcx.base;

import com.ibm.crossworlds.jdbc.base.BaseConnection;
import com.ibm.crossworlds.jdbc.base.BaseExceptions;
import com.ibm.crossworlds.jdbc.base.BaseLocalMessages;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Vector;

import javax.sql.ConnectionEvent;
import javax.sql.ConnectionEventListener;
import javax.sql.StatementEventListener;
import javax.sql.XAConnection;
import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;

/**
 * XAConnection over one physical BaseConnection, with the driver's BaseImplXAResource opened
 * beside it. getConnection hands out logical connections: closing one tells the listeners
 * (connectionClosed) and leaves the physical connection open.
 */
public class BaseXAConnection implements XAConnection
{
	private static String footprint = "$Revision:   1.0.0.0  $";

	/** the physical connection; BaseXAResource serializes the XA calls on it */
	BaseConnection realConnection;
	private BaseImplXAResource implXAResource;
	private BaseXAResource xaResource;
	private BaseExceptions exceptions;
	private Logical logical;
	private boolean globalTransaction;
	private boolean autoCommit;
	private boolean closed;
	private Vector connectionListeners = new Vector();
	private Vector statementListeners = new Vector();

	public BaseXAConnection(BaseXADataSource dataSource, BaseConnection realConnection, BaseExceptions exceptions) throws SQLException
	{
		this.realConnection = realConnection;
		this.exceptions = exceptions;
		implXAResource = dataSource.createImplXAResource(realConnection);
		try
		{
			// If opening the XA resource fails, the physical connection is closed before
			// rethrowing, so a failed construction leaves nothing open.
			implXAResource.open();
		}
		catch (SQLException exception)
		{
			realConnection.close();
			throw exception;
		}
	}

	public XAResource getXAResource() throws SQLException
	{
		checkOpen();
		// Created lazily on first request; later calls return the same BaseXAResource.
		if (xaResource == null)
			xaResource = new BaseXAResource(this, implXAResource);
		return xaResource;
	}

	/** A new logical connection; the one handed out before is closed. */
	public synchronized Connection getConnection() throws SQLException
	{
		checkOpen();
		// The old handler only gets its flag set, so its later calls throw CONNECTION_CLOSED and
		// no connectionClosed event is sent for it.
		if (logical != null)
			logical.closed = true;
		logical = new Logical();
		return (Connection)Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] {Connection.class}, logical);
	}

	public synchronized void close() throws SQLException
	{
		// A second close returns at once, so the XA resource and physical connection are closed at
		// most once.
		if (closed)
			return;
		closed = true;
		if (logical != null)
			logical.closed = true;
		try
		{
			implXAResource.close();
		}
		finally
		{
			// In finally so the physical connection is closed even when closing the XA resource
			// throws.
			realConnection.close();
		}
	}

	/** Inside a global transaction auto-commit is off; ending it restores the earlier mode. */
	void setGlobalTransaction(boolean active) throws XAException
	{
		try
		{
			// The mode is saved only on the inactive-to-active transition, so a repeated start
			// does not overwrite it; e.g. auto-commit true is saved, switched off, and set back to
			// true when the transaction ends.
			if (active && !globalTransaction)
			{
				autoCommit = realConnection.getAutoCommit();
				realConnection.setAutoCommit(false);
			}
			else if (!active && globalTransaction)
				realConnection.setAutoCommit(autoCommit);
			// Set only after the connection calls succeed; on an SQLException the flag keeps its
			// old value.
			globalTransaction = active;
		}
		catch (SQLException exception)
		{
			XAException xaException = new XAException(exception.getMessage());
			xaException.errorCode = XAException.XAER_RMERR;
			throw xaException;
		}
	}

	public void addConnectionEventListener(ConnectionEventListener listener)
	{
		connectionListeners.addElement(listener);
	}

	public void removeConnectionEventListener(ConnectionEventListener listener)
	{
		connectionListeners.removeElement(listener);
	}

	public void addStatementEventListener(StatementEventListener listener)
	{
		statementListeners.addElement(listener);
	}

	public void removeStatementEventListener(StatementEventListener listener)
	{
		statementListeners.removeElement(listener);
	}

	private void checkOpen() throws SQLException
	{
		if (closed)
			throw exceptions.getException(BaseLocalMessages.CONNECTION_CLOSED);
	}

	/** One logical connection: calls go to the physical connection until it is closed. */
	private class Logical implements InvocationHandler
	{
		boolean closed;

		public Object invoke(Object proxy, Method method, Object[] args) throws Throwable
		{
			String name = method.getName();
			if (method.getDeclaringClass() == Object.class)
				return name.equals("equals") ? Boolean.valueOf(proxy == args[0]) : method.invoke(this, args);
			if (name.equals("isClosed"))
				return Boolean.valueOf(closed);
			if (name.equals("close"))
			{
				// Only the first close of this logical connection fires the event.
				if (!closed)
				{
					closed = true;
					ConnectionEvent event = new ConnectionEvent(BaseXAConnection.this);
					// Iterating over a copy lets a listener remove itself while being notified.
					for (Object listener : connectionListeners.toArray())
						((ConnectionEventListener)listener).connectionClosed(event);
				}
				return null;
			}
			// After close, every call except isClosed and close throws CONNECTION_CLOSED.
			if (closed)
				throw exceptions.getException(BaseLocalMessages.CONNECTION_CLOSED);
			// XA: the transaction manager alone ends a global transaction.
			if (globalTransaction && (name.equals("commit") || name.equals("rollback") || name.equals("setAutoCommit") && ((Boolean)args[0]).booleanValue()))
				throw exceptions.getException(BaseLocalMessages.GENERAL_ERROR, new String[] {name + " is not allowed in a global transaction"}, "2D000");
			try
			{
				return method.invoke(realConnection, args);
			}
			catch (InvocationTargetException exception)
			{
				// Unwraps the reflective wrapper so callers see the physical connection's own
				// exception.
				throw exception.getTargetException();
			}
		}
	}
}
