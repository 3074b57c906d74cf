package com.ibm.crossworlds.jdbcx.base;

import com.ibm.crossworlds.jdbc.base.BaseConnection;

import java.sql.SQLException;

import javax.transaction.xa.XAException;
import javax.transaction.xa.Xid;

/**
 * Driver side of an XAResource. BaseXAResource checks the xid and serializes the calls on the
 * physical connection; BaseXAConnection opens the resource when it is created and closes it
 * with the connection.
 */
public abstract class BaseImplXAResource
{
	private static String footprint = "$Revision:   1.0.0.0  $";

	/** the physical connection whose work the resource coordinates */
	protected BaseConnection connection;

	protected abstract void open() throws SQLException;

	protected abstract void close() throws SQLException;

	protected abstract void start(Xid xid, int flags) throws XAException;

	protected abstract void end(Xid xid, int flags) throws XAException;

	protected abstract int prepare(Xid xid) throws XAException;

	protected abstract void commit(Xid xid, boolean onePhase) throws XAException;

	protected abstract void rollback(Xid xid) throws XAException;

	protected abstract void forget(Xid xid) throws XAException;

	protected abstract Xid[] recover(int flags) throws XAException;

	protected abstract boolean setTransactionTimeout(int seconds) throws XAException;

	protected abstract int getTransactionTimeout() throws XAException;

	/** Names the resource manager: equal names mean the same resource manager. */
	protected abstract String getRmIdentification() throws XAException;

	boolean isSameRM(BaseImplXAResource other) throws XAException
	{
		return other != null && getRmIdentification().equals(other.getRmIdentification());
	}
}
