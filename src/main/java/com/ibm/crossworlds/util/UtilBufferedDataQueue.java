package com.ibm.crossworlds.util;

/**
 * First-in first-out byte queue holding at most capacity bytes (0: no limit).
 */
public class UtilBufferedDataQueue
{
	private static String footprint = "$Revision:   1.0.0.0  $";

	private int capacity;
	private byte[] data = new byte[0];
	private int start;
	private int end;

	public UtilBufferedDataQueue(int capacity)
	{
		this.capacity = capacity;
	}

	/** Appends what fits of the bytes; returns how many were taken. */
	public int write(byte[] bytes, int offset, int length)
	{
		int n = end - start;
		if (capacity > 0)
			length = Math.min(length, capacity - n);
		if (end + length > data.length)
		{
			byte[] d = data;
			if (n + length > data.length)
			{
				int size = Math.max(n + length, data.length * 2);
				d = new byte[capacity > 0 ? Math.min(size, capacity) : size];
			}
			System.arraycopy(data, start, d, 0, n);
			data = d;
			start = 0;
			end = n;
		}
		System.arraycopy(bytes, offset, data, end, length);
		end += length;
		return length;
	}

	/** Takes up to length bytes off the front; returns how many were taken. */
	public int read(byte[] bytes, int offset, int length)
	{
		length = Math.min(length, end - start);
		System.arraycopy(data, start, bytes, offset, length);
		start += length;
		if (start == end)
			start = end = 0;
		return length;
	}

	public int numBufferedBytes()
	{
		return end - start;
	}

	public void empty()
	{
		start = end = 0;
	}
}
