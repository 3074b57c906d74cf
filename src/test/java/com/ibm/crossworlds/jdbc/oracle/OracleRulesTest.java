/*
 * Tests the decoding and mapping rules that the Oracle result sets rely on, mostly without a
 * database. Hand-built byte arrays go through the static number and date converters of
 * OracleImplResultset. OracleColumn constructors are checked for the JDBC type, sizes and flags
 * they derive, and a version string is split into major and minor numbers. The last two tests open
 * a local ServerSocket so OracleNet8Communication has a peer. One writes a packet in two parts to
 * check that the reader waits for the rest; the other checks the encoding that a CLOB picks for a
 * set character set id.
 */
package com.ibm.crossworlds.jdbc.oracle;

import static org.junit.jupiter.api.Assertions.*;

import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.Charset;
import java.sql.Date;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;

import org.junit.jupiter.api.Test;

import com.ibm.crossworlds.jdbc.base.BaseExceptions;
import com.ibm.crossworlds.jdbc.base.BaseImplClob;
import com.ibm.crossworlds.jdbc.base.BaseImplDatabaseMetaData;
import com.ibm.crossworlds.jdbc.oracle.net8.OracleDataProvider;
import com.ibm.crossworlds.jdbc.oracle.net8.OracleNet8Communication;

/** The decoding rules the Oracle result sets rest on. */
class OracleRulesTest
{
	/**
	 * Each int is narrowed to a byte, so table entries 0x80 to 0xFF become negative bytes and can
	 * be written as unsigned hex.
	 */
	static byte[] b(int... values)
	{
		byte[] bytes = new byte[values.length];
		for (int i = 0; i < values.length; i++)
			bytes[i] = (byte)values[i];
		return bytes;
	}

	/**
	 * Decodes the whole array from offset 0.
	 */
	static String text(int... number)
	{
		return OracleImplResultset.convertVNUToString(b(number), 0, number.length);
	}

	@Test
	void numbersDecodeToText()
	{
		// Each result is plain decimal text without trailing zeros, and fractions below one have
		// no leading zero, as ".5" and "-.5" show.
		assertEquals("0", text(0x80));
		assertEquals("1", text(0xC1, 2));
		assertEquals("100", text(0xC2, 2));
		assertEquals("123.456", text(0xC2, 2, 0x18, 0x2E, 0x3D));
		assertEquals("1.5", text(0xC1, 2, 0x33));
		assertEquals("12.5", text(0xC1, 0x0D, 0x33));
		assertEquals(".5", text(0xC0, 0x33));
		assertEquals(".0012", text(0xBF, 0x0D));
		assertEquals("-1", text(0x3E, 0x64, 0x66));
		assertEquals("-123", text(0x3D, 0x64, 0x4E, 0x66));
		assertEquals("-1.5", text(0x3E, 0x64, 0x33, 0x66));
		assertEquals("-.5", text(0x3F, 0x33, 0x66));
	}

	@Test
	void numbersDecodeToIntOrOverflow() throws Exception
	{
		// The anonymous subclass's initializer sets exceptions before any conversion runs. The
		// overflow cases below expect a SQLException carrying error code 6024.
		OracleImplResultset rs = new OracleImplResultset((short)0, 0) {{ exceptions = new BaseExceptions("Oracle"); }};
		int[][] ints = {{0xC5, 0x16, 0x30, 0x31, 0x25, 0x30}, {0x3A, 0x50, 0x36, 0x35, 0x41, 0x35, 0x66},
			{0xC1, 2, 0x33}, {0x3E, 0x64, 0x33, 0x66}, {0xC0, 0x33}, {0x80}};
		// expected pairs with ints by index. The third to fifth arrays are the 1.5, -1.5 and .5 of
		// numbersDecodeToText, so the fraction is dropped toward zero, giving 1, -1 and 0.
		int[] expected = {Integer.MAX_VALUE, Integer.MIN_VALUE, 1, -1, 0, 0};
		for (int i = 0; i < ints.length; i++)
			assertEquals(expected[i], rs.convertVNUToint(b(ints[i]), 0, ints[i].length));
		// Each of these must fail with error code 6024 instead of returning a wrapped int.
		int[][] overflows = {{0xC5, 0x16, 0x30, 0x31, 0x25, 0x31}, {0xC5, 0x33}, {0xC6, 2}, {0x3A, 0x50, 0x36, 0x35, 0x41, 0x34, 0x66}};
		for (int[] n : overflows)
			assertEquals(6024, assertThrows(SQLException.class, () -> rs.convertVNUToint(b(n), 0, n.length)).getErrorCode());
	}

	@Test
	void datesDecodeFromSevenOrElevenBytes()
	{
		// Read as a Timestamp, these seven bytes keep the time of day. ORADate2RealJDBCDate keeps
		// only the date.
		byte[] date = b(0x78, 0x7C, 5, 6, 0x0E, 6, 0x0A);
		assertEquals(Timestamp.valueOf("2024-05-06 13:05:09"), OracleImplResultset.ORADate2JDBCDate(date));
		assertEquals(Date.valueOf("2024-05-06"), OracleImplResultset.ORADate2RealJDBCDate(date));
		assertEquals(Timestamp.valueOf("1999-12-31 00:00:00"), OracleImplResultset.ORADate2JDBCDate(b(119, 199, 12, 31, 1, 1, 1)));
		assertEquals(Timestamp.valueOf("2024-05-06 13:05:09"), OracleImplResultset.ORATimestamp2JDBCDate(date));
		// The eleven-byte form adds fractional seconds, here .5. Given only seven bytes,
		// ORATimestamp2JDBCDate returns the same value as the date converter.
		assertEquals(Timestamp.valueOf("2024-05-06 13:05:09.5"),
			OracleImplResultset.ORATimestamp2JDBCDate(b(0x78, 0x7C, 5, 6, 0x0E, 6, 0x0A, 0x1D, 0xCD, 0x65, 0)));
	}

	@Test
	void columnsMapNativeTypes()
	{
		// Each case builds a column from a native type code plus size arguments and checks only
		// the fields derived from them. Type code 999 gets the typeName "unknown".
		OracleColumn c = new OracleColumn(2, "F", 22, 126, -127, 1);
		assertEquals(Types.FLOAT, c.type);
		assertEquals(25, c.displaySize);
		c = new OracleColumn(2, "N", 22, 10, 2, 0);
		assertEquals(Types.DECIMAL, c.type);
		assertEquals(12, c.displaySize);
		assertEquals(0, c.isNullable);
		assertEquals(9, new OracleColumn(2, "N", 22, 5, -3, 1).displaySize);
		assertEquals(20, new OracleColumn(1, "V", 41, 0, 0, 1, 2000, 2).precision);
		assertEquals(1, new OracleColumn(96, "C", 0, 0, 0, 1).precision);
		assertEquals(Types.TIMESTAMP, new OracleColumn(12, "D", 7, 0, 0, 1).type);
		assertEquals(26, new OracleColumn(180, "T", 11, 0, 6, 1).precision);
		assertEquals(32, new OracleColumn(23, "R", 16, 0, 0, 1).displaySize);
		// ROWID reports isNullable 0 and isWritable false, even though it is passed the same last
		// argument 1 as the nullable columns.
		c = new OracleColumn(104, "ROWID", 18, 0, 0, 1);
		assertEquals(0, c.isNullable);
		assertFalse(c.isWritable);
		assertEquals("unknown", new OracleColumn(999, "X", 0, 0, 0, 1).typeName);
	}

	@Test
	void versionOfTwoDigitsGivesMajorAndMinor() throws Exception
	{
		// Only oic and its version string are set, which is enough for createImplDatabaseMetaData
		// to split "11.2.0.4.0" into major 11 and minor 2.
		OracleConnection c = new OracleConnection();
		c.oic = new OracleImplConnection(c);
		c.oic.OraVersionString = "11.2.0.4.0";
		BaseImplDatabaseMetaData md = c.createImplDatabaseMetaData(null);
		assertEquals(11, md.databaseMajorVersion);
		assertEquals(2, md.databaseMinorVersion);
	}

	static OracleNet8Communication connect(ServerSocket listener) throws SQLException
	{
		// The port is passed as text, built by concatenating it to an empty string.
		return new OracleNet8Communication("localhost", "" + listener.getLocalPort(), new BaseExceptions("Oracle"), null);
	}

	@Test
	void packetHeaderInTwoPiecesIsRead() throws Exception
	{
		// connect runs before accept, so the client connection waits in the listener's backlog
		// until accept returns it.
		try (ServerSocket listener = new ServerSocket(0)) {
			OracleDataProvider reader = connect(listener).getReader();
			try (Socket peer = listener.accept()) {
				OutputStream out = peer.getOutputStream();
				// Only four bytes go out now; the rest follow 200 ms later from another thread.
				// receive must therefore wait for the remainder, and getByte returns 7 only if
				// both writes were joined.
				out.write(b(0, 11, 0, 0));
				new Thread(() -> {
					try {
						Thread.sleep(200);
						out.write(b(6, 0, 0, 0, 7, 8, 9));
					} catch (Exception e) {
					}
				}).start();
				reader.receive();
				assertEquals(7, reader.getByte());
			}
		}
	}

	@Test
	void clobUnderWindows1252KeepsItsCharacters() throws Exception
	{
		try (ServerSocket listener = new ServerSocket(0)) {
			OracleImplConnection ic = new OracleImplConnection(new OracleConnection());
			ic.comm = connect(listener);
			// With this charset id, getCharacterEncoding must name a Java charset able to encode
			// the euro sign, curly quotes and en dash.
			ic.currentOraCharset = 178;
			OracleImplClob clob = new OracleImplClob(new byte[0], new OracleImplStatement(ic));
			assertTrue(Charset.forName(BaseImplClob.getEncodingName(clob.getCharacterEncoding())).newEncoder().canEncode("\u20ac\u201c\u201d\u2013"));
		}
	}
}
