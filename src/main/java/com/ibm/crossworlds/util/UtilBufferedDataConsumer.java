package com.ibm.crossworlds.util;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;

/**
 * Holds a whole request in memory until send(). Bytes put before the end overwrite, so a length
 * field can be patched after setPosition.
 */
public class UtilBufferedDataConsumer implements UtilDataConsumer
{
	private static String footprint = "$Revision:   1.0.0.0  $";

	private OutputStream out;
	private byte[] buffer = new byte[2048];
	private int position;
	private int size;

	public UtilBufferedDataConsumer(OutputStream out)
	{
		this.out = out;
	}

	public void putByte(byte b) throws UtilException
	{
		int at = reserve(1);
		buffer[at] = b;
	}

	public void putArrayOfBytes(byte[] bytes, int offset, int length) throws UtilException
	{
		int at = reserve(length);
		System.arraycopy(bytes, offset, buffer, at, length);
	}

	public int getPosition()
	{
		return position;
	}

	/** Moves the write position; past the end (e.g. Integer.MAX_VALUE) means back to appending. */
	public void setPosition(int position)
	{
		this.position = Math.min(position, size);
	}

	/** Writes the request to the stream (1018 on failure) and starts an empty one. */
	public void send() throws UtilException
	{
		try
		{
			out.write(buffer, 0, size);
			out.flush();
		}
		catch (IOException e)
		{
			throw new UtilException(1018, e.getMessage());
		}
		position = size = 0;
	}

	private int reserve(int length)
	{
		if (position + length > buffer.length)
			buffer = Arrays.copyOf(buffer, Math.max(position + length, buffer.length * 2));
		int at = position;
		position += length;
		size = Math.max(size, position);
		return at;
	}
}
