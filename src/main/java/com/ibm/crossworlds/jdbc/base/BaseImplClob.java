package com.ibm.crossworlds.jdbc.base;

import java.sql.SQLException;

/**
 * Driver side of a Clob that lives on the server. Data moves as bytes in the encoding that
 * getCharacterEncoding names: 1 ISO-8859-1 (one byte a character), 2 UCS-2 big-endian (two
 * bytes a character).
 */
public abstract class BaseImplClob
{
	private static String footprint = "$Revision:   1.0.0.0  $";

	protected BaseExceptions exceptions;

	public BaseImplClob(BaseExceptions exceptions)
	{
		this.exceptions = exceptions;
	}

	/** Java encoding name of an encoding code. */
	public static String getEncodingName(int encoding)
	{
		return (encoding == 2) ? "UnicodeBigUnmarked" : "ISO-8859-1";
	}

	public static int getBytesPerChar(BaseImplClob clob)
	{
		return (clob.getCharacterEncoding() == 2) ? 2 : 1;
	}

	/** in characters */
	public abstract long getMaxChunkSize();

	public boolean supportsSearch()
	{
		return false;
	}

	/** 1-based position of pattern at or after start (1-based), or -1. */
	public long find(String pattern, long start) throws SQLException
	{
		return -1;
	}

	/** in characters */
	public abstract long getLength() throws SQLException;

	public void close() throws SQLException
	{
	}

	public abstract int getCharacterEncoding();

	public String getCharacterEncodingString()
	{
		return getEncodingName(getCharacterEncoding());
	}

	/**
	 * Reads up to chars characters from position pos (1-based) into buf, encoded as
	 * getCharacterEncoding says; returns the number of bytes stored, 0 or less at the end.
	 */
	public abstract int readData(byte[] buf, int bufOffset, long pos, int chars) throws SQLException;

	public abstract void truncate(long len) throws SQLException;

	/** Writes chars characters, encoded in buf, at position pos (1-based); returns chars. */
	public abstract int writeData(long pos, byte[] buf, int bufOffset, int chars) throws SQLException;
}
