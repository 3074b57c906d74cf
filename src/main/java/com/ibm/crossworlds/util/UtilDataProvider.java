package com.ibm.crossworlds.util;

/**
 * Source of the bytes of a server reply.
 */
public interface UtilDataProvider
{
	/** Waits for the first packet of the next reply. */
	public void receive() throws UtilException;

	/** Discards the rest of the current reply. */
	public void empty() throws UtilException;

	public byte getByte() throws UtilException;

	/** Copies length bytes, waiting for them; returns fewer only at the end of the data. */
	public int getArrayOfBytes(byte[] bytes, int offset, int length) throws UtilException;
}
