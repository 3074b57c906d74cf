/*
 * Exercises low-level utilities through their public calls. It covers byte-order switching in the
 * data reader, UCS-2 and code-page transliteration, the bounded byte queue and the paged temporary
 * buffer. It also checks the UtilException codes they give when input runs short.
 */
package com.ibm.crossworlds.util;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.StringReader;

import org.junit.jupiter.api.Test;

class UtilRulesTest
{
	@Test
	void readerIsLittleEndianUntilSetToBigEndian() throws Exception
	{
		// The reads use all twelve bytes: 2 for the int16, 4 read big-endian, 4 read little-endian
		// as 0xFFFFFFFE (that is, -2), and 2 read unsigned as 65535. The next read finds nothing
		// left and fails with code 1001.
		byte[] wire = { 0x34, 0x12, 1, 2, 3, 4, (byte)0xFE, (byte)0xFF, (byte)0xFF, (byte)0xFF, (byte)0xFF, (byte)0xFF };
		UtilByteOrderedDataReader reader = new UtilByteOrderedDataReader(new UtilBufferedDataProvider(new ByteArrayInputStream(wire)));
		assertEquals(0x1234, reader.readInt16());
		reader.setToBigEndian();
		assertEquals(0x01020304, reader.readInt32());
		reader.setToLittleEndian();
		assertEquals(-2, reader.readInt32());
		assertEquals(0xFFFF, reader.readUnsignedInt16());
		assertEquals(1001, assertThrows(UtilException.class, reader::readInt8).getCode());
	}

	@Test
	void transliteratorsKeepByteOrderAndCodePage() throws Exception
	{
		// The no-argument UCS-2 transliterator writes the high byte first; passing true gives the
		// low byte first.
		assertArrayEquals(new byte[] { 0, 0x41, 0, (byte)0xE9 }, new UtilTransliteratorForUCS2().encode("A\u00e9"));
		UtilTransliterator le = new UtilTransliteratorForUCS2(true);
		assertArrayEquals(new byte[] { 0x41, 0, (byte)0xE9, 0 }, le.encode("A\u00e9"));
		UtilTransliterator cp = new UtilTransliterator("Cp1252");
		byte[] b = cp.encode("\u20ac\u00e9");
		assertArrayEquals(new byte[] { (byte)0x80, (byte)0xE9 }, b);
		assertEquals("\u20ac\u00e9", cp.decode(b, 0, 2));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Exactly 2 characters are taken from "abc", while asking for 2 from "a" fails with 1002.
		le.encode(new StringReader("abc"), 2, out);
		assertArrayEquals(new byte[] { 'a', 0, 'b', 0 }, out.toByteArray());
		assertEquals(1002, assertThrows(UtilException.class, () -> le.encode(new StringReader("a"), 2, out)).getCode());
	}

	@Test
	void queueTakesOnlyWhatFitsInOrder()
	{
		UtilBufferedDataQueue queue = new UtilBufferedDataQueue(4);
		byte[] b = { 1, 2, 3, 4, 5, 6 };
		// A capacity of 4 takes bytes 1 to 4 and refuses the rest. After 1, 2 and 3 are read, one
		// byte is held, so 5 and 6 fit plus only the 1 from the next write, leaving 4, 5, 6, 1 in
		// order.
		assertEquals(4, queue.write(b, 0, 6));
		byte[] r = new byte[7];
		assertEquals(3, queue.read(r, 0, 3));
		assertEquals(3, queue.write(b, 4, 2) + queue.write(b, 0, 6));
		assertEquals(4, queue.numBufferedBytes());
		assertEquals(4, queue.read(r, 3, 6));
		assertArrayEquals(new byte[] { 1, 2, 3, 4, 5, 6, 1 }, r);
		// A queue built with 0 takes all 10000 bytes in one write.
		assertEquals(10000, new UtilBufferedDataQueue(0).write(new byte[10000], 0, 10000));
	}

	@Test
	void pagedTempBufferReadsBackAcrossPagesAndTruncates() throws Exception
	{
		UtilTempBuffer buffer = new UtilPagedTempBuffer(256);
		byte[] data = new byte[600];
		for (int i = 0; i < data.length; i++)
			data[i] = (byte)(i * 7);
		OutputStream out = buffer.getOutputStream();
		// With 256-byte pages the writes cross both page edges: 256 falls inside the first write
		// and 512 inside the last. The values i * 7 make the pages differ, so a misplaced page
		// shows.
		out.write(data, 0, 300);
		out.write(data[300]);
		out.write(data, 301, 299);
		assertEquals(600, buffer.getSize());
		assertArrayEquals(data, buffer.getInputStream().readAllBytes());
		// After truncate the buffer is empty and takes new data from the start.
		buffer.truncate();
		assertEquals(0, buffer.getSize());
		buffer.getOutputStream().write(new byte[] { 9, 8 });
		assertArrayEquals(new byte[] { 9, 8 }, buffer.getInputStream().readAllBytes());
	}
}
