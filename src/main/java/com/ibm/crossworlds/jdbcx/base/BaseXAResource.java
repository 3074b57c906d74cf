/*
 * Implements XAResource by checking each Xid and passing the call to a BaseImplXAResource. It also
 * keeps the owning connection's global transaction flag in step with start and end. Every call
 * locks the connection's realConnection, so XA calls on one connection run one at a time. Recovery
 * scans are tracked locally: only the scan's start reaches the implementation.
 */
package com.ibm.crossworlds.jdbcx.base;

import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

public class BaseXAResource implements XAResource
{
	private static String footprint = "$Revision:   3.0.2.1  $";

	private BaseImplXAResource implXAResource;
	private BaseXAConnection xaConnection;
	/**
	 * True once a scan has ended with TMENDRSCAN; further TMNOFLAGS or TMENDRSCAN calls are then
	 * rejected until a new TMSTARTRSCAN.
	 */
	private boolean endScan;

	BaseXAResource(BaseXAConnection xaConnection, BaseImplXAResource implXAResource)
	{
		this.xaConnection = xaConnection;
		this.implXAResource = implXAResource;
		endScan = false;
	}

	public void start(Xid xid, int flags) throws XAException
	{
		synchronized (xaConnection.realConnection)
		{
			checkXid(xid);
			implXAResource.start(xid, flags);
			// Set only after the implementation's start returns, so a failed start leaves the flag
			// unchanged.
			xaConnection.setGlobalTransaction(true);
		}
	}

	public void end(Xid xid, int flags) throws XAException
	{
		synchronized (xaConnection.realConnection)
		{
			checkXid(xid);
			implXAResource.end(xid, flags);
			// Cleared whatever the end flags are, suspend and fail included.
			xaConnection.setGlobalTransaction(false);
		}
	}

	public int prepare(Xid xid) throws XAException
	{
		synchronized (xaConnection.realConnection)
		{
			checkXid(xid);
			return implXAResource.prepare(xid);
		}
	}

	public void commit(Xid xid, boolean onePhase) throws XAException
	{
		synchronized (xaConnection.realConnection)
		{
			checkXid(xid);
			implXAResource.commit(xid, onePhase);
		}
	}

	public void rollback(Xid xid) throws XAException
	{
		synchronized (xaConnection.realConnection)
		{
			checkXid(xid);
			implXAResource.rollback(xid);
		}
	}

	public void forget(Xid xid) throws XAException
	{
		synchronized (xaConnection.realConnection)
		{
			checkXid(xid);
			implXAResource.forget(xid);
		}
	}

	public Xid[] recover(int flags) throws XAException
	{
		synchronized (xaConnection.realConnection)
		{
			// Example: TMSTARTRSCAN|TMENDRSCAN returns the full list and sets endScan, so a
			// following TMNOFLAGS call throws XAER_INVAL.
			if ((flags == TMSTARTRSCAN)
			||  (flags == (TMSTARTRSCAN | TMENDRSCAN)))
			{
				endScan = false;
				Xid[] xidArray = implXAResource.recover(flags);
				if ((flags & TMENDRSCAN) != 0)
					endScan = true;
				return xidArray;
			}

			// Later calls get an empty array, since the start returned the full list; TMENDRSCAN
			// ends the scan, and once it has ended they fail until a new start.
			if ((flags == TMENDRSCAN)
			||  (flags == TMNOFLAGS))
			{
				if (endScan)
					throw new XAException(XAException.XAER_INVAL);
				Xid[] xidArray = {};
				if (flags == TMENDRSCAN)
					endScan = true;
				return xidArray;
			}
		}

		// Reached by any other flag value, such as TMSTARTRSCAN combined with a flag other than
		// TMENDRSCAN.
		throw new XAException(XAException.XAER_INVAL);
	}

	public boolean setTransactionTimeout(int seconds) throws XAException
	{
		synchronized (xaConnection.realConnection)
		{
			// Timeout calls carry no Xid, so they skip checkXid and go straight to the
			// implementation.
			return implXAResource.setTransactionTimeout(seconds);
		}
	}

	public int getTransactionTimeout() throws XAException
	{
		synchronized (xaConnection.realConnection)
		{
			return implXAResource.getTransactionTimeout();
		}
	}

	public boolean isSameRM(XAResource xaResource) throws XAException
	{
		synchronized (xaConnection.realConnection)
		{
			try
			{
				BaseXAResource xaBaseResource = (BaseXAResource)xaResource;
				return implXAResource.isSameRM(xaBaseResource.implXAResource);
			}
			catch (ClassCastException exception)
			{
				// A resource of another class cannot share this resource manager, so the failed
				// cast yields false.
				return false;
			}
		}
	}

	private void checkXid(Xid xid) throws XAException
	{
		// Example: a global transaction id of zero bytes or more than MAXGTRIDSIZE bytes throws
		// XAER_INVAL before the implementation is called.
		if (xid == null)
			throw new XAException(XAException.XAER_INVAL);

		byte[] globalTransactionId = xid.getGlobalTransactionId();
		if ((globalTransactionId == null)
		||  (globalTransactionId.length == 0)
		||  (globalTransactionId.length > Xid.MAXGTRIDSIZE))
			throw new XAException(XAException.XAER_INVAL);

		byte[] branchQualifier = xid.getBranchQualifier();
		if ((branchQualifier == null)
		||  (branchQualifier.length == 0)
		||  (branchQualifier.length > Xid.MAXBQUALSIZE))
			throw new XAException(XAException.XAER_INVAL);
	}
}
