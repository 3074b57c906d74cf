/*
 * Encodes integers low byte first as a series of putByte calls on the consumer and passes byte
 * arrays straight through; send() ends the request. The transliterator is only held for callers
 * that fetch it.
 */
package com.ibm.crossworlds.util;

/**
 * Writes numbers and bytes straight through to a data consumer. Multi-byte numbers are
 * little-endian.
 */
public class UtilByteOrderedDataWriter
{
	private static String footprint = "$Revision:   1.0.0.0  $";

	protected UtilDataConsumer dataConsumer;
	protected UtilTransliterator transliterator;

	protected UtilByteOrderedDataWriter()
	{
	}

	public UtilByteOrderedDataWriter(UtilDataConsumer dataConsumer, UtilTransliterator transliterator)
	{
		this.dataConsumer = dataConsumer;
		this.transliterator = transliterator;
	}

	public UtilTransliterator getTransliterator()
	{
		return transliterator;
	}

	public void writeInt8(int i) throws UtilException
	{
		dataConsumer.putByte((byte)i);
	}

	public void writeInt16(int i) throws UtilException
	{
		writeInt8(i);
		// writeInt8 keeps only the low byte, so writeInt16(0x1234) writes 0x34 then 0x12.
		writeInt8(i >> 8);
	}

	public void writeInt32(int i) throws UtilException
	{
		writeInt16(i);
		// writeInt32(0x01020304) writes 04 03 02 01.
		writeInt16(i >> 16);
	}

	/** Writes all of b; null writes nothing. */
	public void writeBytes(byte[] b) throws UtilException
	{
		if (b != null)
			writeBytes(b, 0, b.length);
	}

	public void writeBytes(byte[] b, int offset, int length) throws UtilException
	{
		// A zero or negative length writes nothing.
		if (b != null && length > 0)
			dataConsumer.putArrayOfBytes(b, offset, length);
	}

	public void send() throws UtilException
	{
		dataConsumer.send();
	}
}
