package com.ibm.crossworlds.jdbc.base;

import java.io.IOException;
import java.io.InputStream;

/**
 * A byte stream of known length: parameter streams (binary and ASCII) and the streams of
 * Blobs and Clobs.
 */
public class BaseInputStreamWrapper extends InputStream
{
	private static String footprint = "$Revision:   1.0.0.0  $";

	private InputStream in;
	private long length;

	public BaseInputStreamWrapper(InputStream in, long length)
	{
		this.in = in;
		this.length = length;
	}

	/** Number of bytes the stream delivers. */
	public long length()
	{
		return length;
	}

	public int read() throws IOException
	{
		return in.read();
	}

	public int read(byte[] b, int off, int len) throws IOException
	{
		return in.read(b, off, len);
	}

	public int available() throws IOException
	{
		return in.available();
	}

	public void close() throws IOException
	{
		in.close();
	}
}
