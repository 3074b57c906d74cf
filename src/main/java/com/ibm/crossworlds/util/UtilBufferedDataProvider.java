package com.ibm.crossworlds.util;

import java.io.IOException;
import java.io.InputStream;

/**
 * Provider over a stream that reads ahead into a cache whatever the stream has ready. The
 * stream has no reply boundaries, so receive and empty leave it as it is.
 */
public class UtilBufferedDataProvider implements UtilDataProvider
{
	private static String footprint = "$Revision:   1.0.0.0  $";

	private InputStream in;
	private byte[] cache = new byte[4096];
	private int start;
	private int end;

	public UtilBufferedDataProvider(InputStream in)
	{
		this.in = in;
	}

	/** True when no read-ahead bytes are waiting in the cache. */
	public boolean isCacheEmpty()
	{
		return start == end;
	}

	public void receive() throws UtilException
	{
	}

	public void empty() throws UtilException
	{
	}

	public byte getByte() throws UtilException
	{
		if (start == end)
			fill();
		return cache[start++];
	}

	public int getArrayOfBytes(byte[] bytes, int offset, int length) throws UtilException
	{
		for (int done = 0; done < length; )
		{
			if (start == end)
				fill();
			int n = Math.min(length - done, end - start);
			System.arraycopy(cache, start, bytes, offset + done, n);
			start += n;
			done += n;
		}
		return length;
	}

	private void fill() throws UtilException
	{
		try
		{
			int n = in.read(cache, 0, cache.length);
			if (n < 0)
				throw new UtilException(1001);
			start = 0;
			end = n;
		}
		catch (IOException e)
		{
			throw new UtilException(1001);
		}
	}
}
