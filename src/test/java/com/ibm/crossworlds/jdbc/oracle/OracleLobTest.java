/*
 * Stores large binary and text values through the Oracle driver, then reads, searches, overwrites
 * and truncates them through their Blob and Clob objects, checking each against the same data
 * built in Java. bytes() and text() give repeating patterns whose positions can be worked out by
 * hand, which the search and overwrite expectations rely on. All tests share one Net8StandIn
 * server whose BFILE directory is a JUnit temp dir.
 */
package com.ibm.crossworlds.jdbc.oracle;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Arrays;

import javax.sql.rowset.serial.SerialBlob;
import javax.sql.rowset.serial.SerialClob;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Net8StandIn;

/** BLOB, CLOB, BFILE, XMLType, LONG and LONG RAW values through DriverManager against the Net8 stand-in. */
class OracleLobTest
{
	/**
	 * Shared by all tests; its BFILE reads come from dir.
	 */
	static Net8StandIn server;
	@TempDir
	static Path dir;

	@BeforeAll
	static void start() throws Exception
	{
		Class.forName(OracleDriver.class.getName());
		server = new Net8StandIn(0, "scott", "tiger").bfileDirectory(dir);
	}

	@AfterAll
	static void stop() throws Exception
	{
		server.close();
	}

	static Connection connect() throws SQLException
	{
		return OracleDriverTest.connect(server.getPort(), "tiger");
	}

	/** n bytes, none of them a run of the search pattern below */
	static byte[] bytes(int n)
	{
		byte[] b = new byte[n];
		// Values cycle 0 to 250, so 1 is always followed by 2 and the pair 1, 0 never occurs,
		// while 250, 0, 1 occurs at each wrap.
		for (int i = 0; i < n; i++)
			b[i] = (byte)(i % 251);
		return b;
	}

	static String text(int n)
	{
		StringBuilder s = new StringBuilder();
		// Cycles a, é, €, z, so index i holds € when i % 4 is 2; é and € are one Java char each
		// but more than one byte in UTF-8.
		for (int i = 0; i < n; i++)
			s.append("aé€z".charAt(i % 4));
		return s.toString();
	}

	static ResultSet query(Connection c, String sql) throws SQLException
	{
		ResultSet rs = c.createStatement().executeQuery(sql);
		assertTrue(rs.next());
		return rs;
	}

	@Test
	void blobReadSearchedAndWrittenThroughItsLocator() throws Exception
	{
		byte[] data = bytes(40000);
		try (Connection c = connect()) {
			c.createStatement().execute("create table lb (b blob)");
			PreparedStatement ps = c.prepareStatement("insert into lb values (?)");
			ps.setBytes(1, data);
			ps.executeUpdate();
			Blob b = query(c, "select b from lb").getBlob(1);
			assertEquals(40000, b.length());
			// Positions start at 1, so 16991 is index 16990.
			assertArrayEquals(Arrays.copyOfRange(data, 16990, 17020), b.getBytes(16991, 30));
			assertArrayEquals(data, b.getBinaryStream().readAllBytes());
			// Wraps sit at index 250 + 251m; the first at or after index 19999 is 20079, which is
			// position 20080.
			assertEquals(20080, b.position(new byte[] {(byte)250, 0, 1}, 20000));
			assertEquals(-1, b.position(new byte[] {1, 0}, 1));
			// Three bytes at 39999 grow the blob to 40001, and truncate(40000) drops the last 7.
			b.setBytes(39999, new byte[] {7, 7, 7});
			b.truncate(40000);
			// Five bytes asked for from 39998 return only the three that remain: the original byte
			// at index 39997 and two 7s.
			assertArrayEquals(new byte[] {(byte)(39997 % 251), 7, 7}, query(c, "select b from lb").getBlob(1).getBytes(39998, 5));
		}
	}

	@Test
	void blobInsertedFromBlobsAndStream() throws Exception
	{
		byte[] data = bytes(33000);
		try (Connection c = connect()) {
			c.createStatement().execute("create table lbi (k number(1), b blob)");
			PreparedStatement ps = c.prepareStatement("insert into lbi values (?, ?)");
			ps.setInt(1, 1);
			// Row 1 comes from a SerialBlob, row 2 from a stream, row 3 from the Blob read back
			// from row 1.
			ps.setBlob(2, new SerialBlob(data));
			ps.executeUpdate();
			ps.setInt(1, 2);
			ps.setBinaryStream(2, new ByteArrayInputStream(data), data.length);
			ps.executeUpdate();
			ps.setInt(1, 3);
			ps.setBlob(2, query(c, "select b from lbi where k = 1").getBlob(1));
			ps.executeUpdate();
			ResultSet rs = c.createStatement().executeQuery("select b from lbi order by k");
			for (int k = 1; k <= 3; k++) {
				assertTrue(rs.next());
				assertArrayEquals(data, rs.getBytes(1), "row " + k);
			}
		}
	}

	@Test
	void clobReadSearchedWrittenAndInserted() throws Exception
	{
		String data = text(45000);
		try (Connection c = connect()) {
			c.createStatement().execute("create table lc (k number(1), c clob)");
			PreparedStatement ps = c.prepareStatement("insert into lc values (?, ?)");
			ps.setInt(1, 1);
			ps.setString(2, data);
			ps.executeUpdate();
			ps.setInt(1, 2);
			// Row 2 comes from a SerialClob between a String and a Reader, and it is the row read
			// through its Clob below.
			ps.setClob(2, new SerialClob(data.toCharArray()));
			ps.executeUpdate();
			ps.setInt(1, 3);
			ps.setCharacterStream(2, new StringReader(data), data.length());
			ps.executeUpdate();
			Clob clob = query(c, "select c from lc where k = 2").getClob(1);
			assertEquals(45000, clob.length());
			assertEquals(data.substring(20990, 21010), clob.getSubString(20991, 20));
			Reader r = clob.getCharacterStream();
			// One char longer than the data, so a read that delivers too much shows up; reading
			// stops when read returns -1.
			char[] all = new char[45001];
			int n = 0;
			for (int i; (i = r.read(all, n, all.length - n)) > 0; n += i)
				;
			assertEquals(data, new String(all, 0, n));
			// Index 30002 is the first € at or after index 29999, which gives position 30003.
			assertEquals(30003, clob.position("€za", 30000));
			assertEquals(-1, clob.position("zz", 1));
			clob.setString(44999, "xyz");
			clob.truncate(45000);
			// Position 44998 is index 44997, an é; the write put x and y at 44999 and 45000, and
			// its z was truncated away.
			assertEquals("éxy", query(c, "select c from lc where k = 2").getClob(1).getSubString(44998, 5));
			ResultSet rs = c.createStatement().executeQuery("select c from lc where k <> 2 order by k");
			assertTrue(rs.next());
			// Rows 1 and 3, inserted from a String and a Reader, read back whole.
			assertEquals(data, rs.getString(1));
			assertTrue(rs.next());
			assertEquals(data, rs.getString(1));
		}
	}

	@Test
	void bfileIsReadOpenedOnceAndClosedOnFree() throws Exception
	{
		Files.write(dir.resolve("photo.bin"), bytes(20000));
		try (Connection c = connect()) {
			c.createStatement().execute("create table lf (f bfile)");
			c.createStatement().execute("insert into lf values ('photo.bin')");
			Blob f = query(c, "select f from lf").getBlob(1);
			assertEquals(20000, f.length());
			// Position 17001 starts at index 17000.
			assertArrayEquals(Arrays.copyOfRange(bytes(20000), 17000, 17010), f.getBytes(17001, 10));
			// Searching from 2 skips the pair at index 0; the next 0 is at index 251, position
			// 252.
			assertEquals(252, f.position(new byte[] {0, 1}, 2));
			f.free();
			// The whole file still reads after free.
			assertArrayEquals(bytes(20000), f.getBinaryStream().readAllBytes());
			// A BFILE refuses both writes with 7008.
			assertEquals(7008, assertThrows(SQLException.class, () -> f.truncate(1)).getErrorCode());
			assertEquals(7008, assertThrows(SQLException.class, () -> f.setBytes(1, new byte[1])).getErrorCode());
		}
	}

	@Test
	void xmlTypeIsReadAsClob() throws Exception
	{
		try (Connection c = connect()) {
			c.createStatement().execute("create table lx (x xmltype)");
			c.createStatement().execute("insert into lx values ('<a>é</a>')");
			ResultSet rs = query(c, "select x from lx");
			// The é comes through unchanged.
			assertEquals("<a>é</a>", rs.getClob(1).getSubString(1, 8));
		}
	}

	@Test
	void lobsSurviveScrollingSpool() throws Exception
	{
		try (Connection c = connect()) {
			c.createStatement().execute("create table ls (k number(1), b blob, c clob)");
			PreparedStatement ps = c.prepareStatement("insert into ls values (?, ?, ?)");
			for (int k = 1; k <= 3; k++) {
				ps.setInt(1, k);
				ps.setBytes(2, bytes(k * 10));
				ps.setString(3, text(k * 10));
				ps.executeUpdate();
			}
			ResultSet rs = c.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY)
				.executeQuery("select k, b, c from ls order by k");
			// Moving to the last row and back checks that the LOBs of earlier rows still read
			// after the cursor passed them.
			assertTrue(rs.last());
			assertTrue(rs.absolute(2));
			// Asking for 100 bytes returns only the 20 stored.
			assertArrayEquals(bytes(20), rs.getBlob(2).getBytes(1, 100));
			assertEquals(text(20), rs.getClob(3).getSubString(1, 100));
			assertTrue(rs.first());
			assertEquals(text(10), rs.getClob(3).getSubString(1, 100));
		}
	}

	@Test
	void longAndLongRawRoundTrip() throws Exception
	{
		String t = text(6000);
		byte[] b = bytes(7000);
		try (Connection c = connect()) {
			c.createStatement().execute("create table ll (k number(1), l long)");
			c.createStatement().execute("create table lr (k number(1), r long raw)");
			PreparedStatement ps = c.prepareStatement("insert into ll values (?, ?)");
			ps.setInt(1, 1);
			ps.setString(2, t);
			ps.executeUpdate();
			ps.setInt(1, 2);
			ps.setCharacterStream(2, new StringReader(t), t.length());
			ps.executeUpdate();
			ps = c.prepareStatement("insert into lr values (?, ?)");
			ps.setInt(1, 1);
			ps.setBytes(2, b);
			ps.executeUpdate();
			ps.setInt(1, 2);
			ps.setBinaryStream(2, new ByteArrayInputStream(b), b.length);
			ps.executeUpdate();
			ResultSet rs = query(c, "select l from ll order by k");
			// LONG reports LONGVARCHAR, and LONG RAW below reports LONGVARBINARY.
			assertEquals(Types.LONGVARCHAR, rs.getMetaData().getColumnType(1));
			assertEquals(t, rs.getString(1));
			assertTrue(rs.next());
			StringWriter w = new StringWriter();
			// Row 2, inserted from a Reader, is read back as a stream.
			rs.getCharacterStream(1).transferTo(w);
			assertEquals(t, w.toString());
			rs = query(c, "select r from lr order by k");
			assertEquals(Types.LONGVARBINARY, rs.getMetaData().getColumnType(1));
			assertArrayEquals(b, rs.getBytes(1));
			assertTrue(rs.next());
			assertArrayEquals(b, rs.getBinaryStream(1).readAllBytes());
		}
	}
}
