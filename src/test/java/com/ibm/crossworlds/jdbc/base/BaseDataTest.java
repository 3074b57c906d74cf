/*
 * Checks how BaseData converts one stored value, set with a type number and a Java object, to each
 * getter's target, and which SQLException code and SQLState each failed conversion raises. Every
 * case builds a fresh BaseData through data(), so no state carries from one assertion to the next.
 * The clob case puts a BaseClob over an in-memory BaseImplClob and counts its reads to show that
 * long requests are split into chunks.
 */
package com.ibm.crossworlds.jdbc.base;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.sql.Date;
import java.sql.SQLException;
import java.sql.Timestamp;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

class BaseDataTest
{
	private static final BaseExceptions EX = new BaseExceptions("SQLServer");

	private static BaseData data(int type, Object value)
	{
		BaseData d = new BaseData(null);
		d.setData(type, value);
		return d;
	}

	/**
	 * Asserts both the driver's error code and the SQLState, since several failures share one of
	 * them.
	 */
	private static void fails(int code, String state, Executable call)
	{
		SQLException e = assertThrows(SQLException.class, call);
		assertEquals(code, e.getErrorCode());
		assertEquals(state, e.getSQLState());
	}

	@Test
	void numbers() throws SQLException
	{
		// Blanks around the text are ignored, and 3.7 read as an int loses its fraction and gives
		// 3.
		assertEquals(42, data(10, " 42 ").getInteger(EX));
		assertEquals(3, data(8, new BigDecimal("3.7")).getInteger(EX));
		assertEquals(1, data(9, Boolean.TRUE).getByte(EX));
		assertTrue(data(10, "TRUE").getBoolean(EX));
		// The expected 0.1 is the float's short decimal form, not its exact binary expansion.
		assertEquals(new BigDecimal("0.1"), data(6, 0.1f).getBigDecimal(EX));
		// A BigDecimal with an exponent comes back as plain digits, not as 1E+3.
		assertEquals("1000", data(8, new BigDecimal("1E+3")).getString(-1, EX));
		// 1e10 and Long.MAX_VALUE exceed the target range and give 22003; text that is no number
		// gives 22018; a Timestamp asked for as an int gives 07006.
		fails(6024, "22003", () -> data(7, 1e10).getInteger(EX));
		fails(6024, "22003", () -> data(5, Long.MAX_VALUE).getShort(EX));
		fails(6024, "22003", () -> data(10, "1e400").getDouble(EX));
		fails(6011, "22018", () -> data(10, "abc").getLong(EX));
		fails(6010, "07006", () -> data(13, new Timestamp(0)).getInteger(EX));
	}

	@Test
	void datesAndTruncation() throws SQLException
	{
		Timestamp ts = Timestamp.valueOf("2024-01-02 03:04:05.123456");
		// The length 23 cuts the 26-character text of ts right after its milliseconds.
		assertEquals("2024-01-02 03:04:05.123", data(13, ts).getString(23, EX));
		assertEquals(ts, data(10, "2024-01-02 03:04:05.123456").getTimestamp(EX));
		assertEquals(Date.valueOf("2024-01-02"), data(13, ts).getDate(EX));
		// A date without a time reads as midnight.
		assertEquals(Timestamp.valueOf("2024-01-02 00:00:00"), data(10, "2024-01-02").getTimestamp(EX));
		assertEquals("03:04:05", data(13, ts).getTime(EX).toString());
		fails(6011, "22018", () -> data(10, "2024-13-45 x").getTimestamp(EX));
		fails(6010, "07006", () -> data(4, 1).getTimestamp(EX));
	}

	@Test
	void bytesAndStreams() throws Exception
	{
		// Each byte becomes two upper-case hex digits.
		assertEquals("01AB", data(2, new byte[] {1, (byte)0xAB}).getString(-1, EX));
		// The hex text decodes to {1, 0xAB}, and the limit 1 keeps only the first byte.
		assertArrayEquals(new byte[] {1}, data(10, "01ab").getBytes(1, EX));
		fails(6011, "22018", () -> data(10, "xyz").getBytes(-1, EX));
		assertEquals("hello", data(15, new BaseInputStreamWrapper(new java.io.ByteArrayInputStream("hello".getBytes()), 5)).getString(-1, EX));
	}

	/** A UCS-2 clob on the "server" with a chunk size of 3 characters. */
	static class ImplClob extends BaseImplClob
	{
		StringBuilder text = new StringBuilder("abcdefgh");
		int reads;

		ImplClob()
		{
			super(null);
		}

		public long getMaxChunkSize()
		{
			return 3;
		}

		public long getLength()
		{
			return text.length();
		}

		public int getCharacterEncoding()
		{
			return 2;
		}

		/**
		 * pos counts characters from 1, while the result counts bytes, two for each UTF-16BE
		 * character, so a read of 3 characters returns 6.
		 */
		public int readData(byte[] buf, int off, long pos, int chars)
		{
			assertTrue(chars <= 3);
			reads++;
			int from = (int)Math.min(pos - 1, text.length()), to = Math.min(from + chars, text.length());
			byte[] b = text.substring(from, to).getBytes(StandardCharsets.UTF_16BE);
			System.arraycopy(b, 0, buf, off, b.length);
			return b.length;
		}

		public void truncate(long len)
		{
			text.setLength((int)len);
		}

		/**
		 * Decodes chars*2 bytes and overwrites that many characters from pos; the text grows when
		 * the range runs past its end.
		 */
		public int writeData(long pos, byte[] buf, int off, int chars)
		{
			assertTrue(chars <= 3);
			String s = new String(buf, off, chars * 2, StandardCharsets.UTF_16BE);
			text.replace((int)pos - 1, (int)pos - 1 + chars, s);
			return chars;
		}
	}

	@Test
	void clobOverImplInChunks() throws Exception
	{
		ImplClob impl = new ImplClob();
		BaseClob clob = (BaseClob)data(20, impl).getClob(null, EX);
		// Seven characters with at most three per read need three reads: 3, 3 and 1.
		assertEquals("bcdefgh", clob.getSubString(2, 7));
		assertEquals(3, impl.reads);
		// Searching from 3, "fg" starts at index 5, which is position 6 when counted from 1.
		assertEquals(6, clob.position("fg", 3));
		// Five characters written from position 2 replace b to f, so the é lands where b was.
		clob.setString(2, "\u00e9XYZW");
		assertEquals("a\u00e9XYZWgh", impl.text.toString());
		assertEquals("a\u00e9XYZWgh", data(20, impl).getString(-1, EX));
		// Position 0 is refused because positions start at 1.
		fails(6023, "HY090", () -> clob.getSubString(0, 1));
	}
}
