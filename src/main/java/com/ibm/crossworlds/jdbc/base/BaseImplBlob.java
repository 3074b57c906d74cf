package com.ibm.crossworlds.jdbc.base;

import java.sql.SQLException;

/**
 * Driver side of a Blob that lives on the server. BaseBlob reads and writes it in chunks of at
 * most getMaxChunkSize bytes.
 */
public abstract class BaseImplBlob
{
	private static String footprint = "$Revision:   1.0.0.0  $";

	protected BaseExceptions exceptions;

	public BaseImplBlob(BaseExceptions exceptions)
	{
		this.exceptions = exceptions;
	}

	public abstract long getMaxChunkSize();

	/** true when find is implemented by the driver. */
	public boolean supportsSearch()
	{
		return false;
	}

	/** 1-based position of pattern at or after start (1-based), or -1. */
	public long find(byte[] pattern, long start) throws SQLException
	{
		return -1;
	}

	public abstract long getLength() throws SQLException;

	public void close() throws SQLException
	{
	}

	/** Reads up to len bytes from position pos (1-based) into buf; the number read, 0 or less at the end. */
	public abstract int readData(byte[] buf, int bufOffset, long pos, int len) throws SQLException;

	public abstract void truncate(long len) throws SQLException;

	/** Writes len bytes of buf at position pos (1-based); returns len. */
	public abstract int writeData(long pos, byte[] buf, int bufOffset, int len) throws SQLException;
}
