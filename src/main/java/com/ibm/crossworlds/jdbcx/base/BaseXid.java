package com.ibm.crossworlds.jdbcx.base;

import java.util.Arrays;

import javax.transaction.xa.Xid;

/**
 * An xid as a resource manager returns it from recover.
 */
public class BaseXid implements Xid
{
	private static String footprint = "$Revision:   1.0.0.0  $";

	private int formatId;
	private byte[] globalTransactionId;
	private byte[] branchQualifier;

	public BaseXid(int formatId, byte[] globalTransactionId, byte[] branchQualifier)
	{
		this.formatId = formatId;
		this.globalTransactionId = globalTransactionId;
		this.branchQualifier = branchQualifier;
	}

	public int getFormatId()
	{
		return formatId;
	}

	public byte[] getGlobalTransactionId()
	{
		return globalTransactionId;
	}

	public byte[] getBranchQualifier()
	{
		return branchQualifier;
	}

	/** Equal to any Xid with the same format id, global transaction id and branch qualifier. */
	public boolean equals(Object other)
	{
		if (!(other instanceof Xid))
			return false;
		Xid xid = (Xid)other;
		return formatId == xid.getFormatId()
			&& Arrays.equals(globalTransactionId, xid.getGlobalTransactionId())
			&& Arrays.equals(branchQualifier, xid.getBranchQualifier());
	}

	public int hashCode()
	{
		return formatId + 31 * Arrays.hashCode(globalTransactionId) + Arrays.hashCode(branchQualifier);
	}
}
