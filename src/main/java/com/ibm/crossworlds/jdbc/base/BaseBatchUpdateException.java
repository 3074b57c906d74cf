package com.ibm.crossworlds.jdbc.base;

import java.sql.BatchUpdateException;
import java.sql.SQLException;

/**
 * BatchUpdateException made from the first failure of a batch; the counts are set once the
 * whole batch has been read.
 */
public class BaseBatchUpdateException extends BatchUpdateException
{
	private static String footprint = "$Revision:   1.0.0.0  $";

	private int[] updateCounts;

	public BaseBatchUpdateException(SQLException cause, int[] updateCounts)
	{
		super(cause.getMessage(), cause.getSQLState(), cause.getErrorCode(), updateCounts, cause);
		this.updateCounts = updateCounts;
		setNextException(cause.getNextException());
	}

	public void setUpdateCounts(int[] updateCounts)
	{
		this.updateCounts = updateCounts;
	}

	public int[] getUpdateCounts()
	{
		return updateCounts;
	}

	public long[] getLargeUpdateCounts()
	{
		if (updateCounts == null)
			return null;
		long[] counts = new long[updateCounts.length];
		for (int i = 0; i < counts.length; i++)
			counts[i] = updateCounts[i];
		return counts;
	}
}
