package com.ibm.crossworlds.util;

/**
 * Sink for the bytes of a request.
 */
public interface UtilDataConsumer
{
	public void putByte(byte b) throws UtilException;

	public void putArrayOfBytes(byte[] bytes, int offset, int length) throws UtilException;

	/** Ends the request and puts it on the wire. */
	public void send() throws UtilException;
}
