package com.ibm.crossworlds.jdbc.base;

import java.io.IOException;
import java.io.Reader;

/**
 * A character stream of known length: parameter readers and the streams of Clobs.
 */
public class BaseCharacterStreamWrapper extends Reader
{
	private static String footprint = "$Revision:   1.0.0.0  $";

	private Reader in;
	private long length;

	public BaseCharacterStreamWrapper(Reader in, long length)
	{
		this.in = in;
		this.length = length;
	}

	/** Number of characters the stream delivers. */
	public long length()
	{
		return length;
	}

	public int read(char[] b, int off, int len) throws IOException
	{
		return in.read(b, off, len);
	}

	public void close() throws IOException
	{
		in.close();
	}
}
