/*
 * Decodes integers and strings from a UtilDataProvider, taking bytes one at a time through
 * getByte, so nothing beyond what is asked for is consumed. The bigEndian flag chooses the byte
 * order of every multi-byte read, and readString needs the transliterator from the two-argument
 * constructor.
 */
package com.ibm.crossworlds.util;

/**
 * Reads numbers and strings straight from a data provider, without reading ahead. Multi-byte
 * numbers are little-endian until setToBigEndian().
 */
public class UtilByteOrderedDataReader
{
	private static String footprint = "$Revision:   1.0.0.0  $";

	protected UtilDataProvider dataProvider;
	protected UtilTransliterator transliterator;
	/** Set by setToBigEndian(), cleared by setToLittleEndian(). */
	protected boolean bigEndian;

	protected UtilByteOrderedDataReader()
	{
	}

	public UtilByteOrderedDataReader(UtilDataProvider dataProvider)
	{
		this.dataProvider = dataProvider;
	}

	public UtilByteOrderedDataReader(UtilDataProvider dataProvider, UtilTransliterator transliterator)
	{
		this.dataProvider = dataProvider;
		this.transliterator = transliterator;
	}

	public void setToBigEndian()
	{
		bigEndian = true;
	}

	public void setToLittleEndian()
	{
		bigEndian = false;
	}

	public UtilTransliterator getTransliterator()
	{
		return transliterator;
	}

	public void receive() throws UtilException
	{
		// Starts the next reply on the provider; call it before reading that reply.
		dataProvider.receive();
	}

	public byte readInt8() throws UtilException
	{
		return dataProvider.getByte();
	}

	public short readUnsignedInt8() throws UtilException
	{
		return (short)(dataProvider.getByte() & 0xFF);
	}

	public short readInt16() throws UtilException
	{
		// The cast makes values above 0x7FFF negative, e.g. 0xFFFF becomes -1.
		return (short)readUnsignedInt16();
	}

	public int readUnsignedInt16() throws UtilException
	{
		int first = dataProvider.getByte() & 0xFF;
		int second = dataProvider.getByte() & 0xFF;
		// Bytes 0x12 0x34 give 0x3412 little-endian and 0x1234 big-endian.
		return bigEndian ? first << 8 | second : second << 8 | first;
	}

	public int readInt32() throws UtilException
	{
		int first = readUnsignedInt16();
		int second = readUnsignedInt16();
		// Built from two 16-bit reads that each apply the order too, so bytes 01 02 03 04 give
		// 0x04030201 little-endian and 0x01020304 big-endian.
		return bigEndian ? first << 16 | second : second << 16 | first;
	}

	public int readBytes(byte[] bytes, int offset, int length) throws UtilException
	{
		return dataProvider.getArrayOfBytes(bytes, offset, length);
	}

	/** Decodes the next numberOfBytes bytes with the transliterator. */
	public String readString(int numberOfBytes) throws UtilException
	{
		byte[] bytes = new byte[numberOfBytes];
		// Decodes only as many bytes as readBytes reports having copied.
		return transliterator.decode(bytes, 0, readBytes(bytes, 0, numberOfBytes));
	}
}
