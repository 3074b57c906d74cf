package com.ibm.crossworlds.jdbc.oracle;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.Date;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.Net8StandIn;

/** The jobs of the Oracle driver through DriverManager against the Net8 stand-in. */
class OracleDriverTest
{
	static Net8StandIn server;

	@BeforeAll
	static void start() throws Exception
	{
		Class.forName(OracleDriver.class.getName());
		server = new Net8StandIn(0, "scott", "tiger");
	}

	@AfterAll
	static void stop() throws Exception
	{
		server.close();
	}

	static Connection connect(int port, String password) throws SQLException
	{
		return DriverManager.getConnection("jdbc:oracle://localhost:" + port + ";user=scott;password=" + password + ";SID=ORCL");
	}

	static Connection connect() throws SQLException
	{
		return connect(server.getPort(), "tiger");
	}

	@Test
	void mainPrintsDriverInformation()
	{
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed));
		try {
			OracleDriver.main(new String[0]);
		} finally {
			System.setOut(out);
		}
		assertTrue(printed.toString().startsWith("Oracle JDBC driver"), printed.toString());
		assertTrue(printed.toString().contains("SID (default \"ORCL\")"), printed.toString());
	}

	@Test
	void connectAndClose() throws Exception
	{
		Connection c = connect();
		assertFalse(c.isClosed());
		c.close();
		assertTrue(c.isClosed());
	}

	@Test
	void wrongPasswordFails()
	{
		SQLException e = assertThrows(SQLException.class, () -> connect(server.getPort(), "lion"));
		assertEquals(1017, e.getErrorCode());
		assertEquals("28000", e.getSQLState());
	}

	@Test
	void refuseFailsWithItsText() throws Exception
	{
		try (Net8StandIn refusing = new Net8StandIn(0, "scott", "tiger").refuseWith("SID ORCL unknown here")) {
			SQLException e = assertThrows(SQLException.class, () -> connect(refusing.getPort(), "tiger"));
			assertTrue(e.getMessage().contains("SID ORCL unknown here"), e.getMessage());
		}
	}

	@Test
	void redirectIsFollowed() throws Exception
	{
		try (Net8StandIn front = new Net8StandIn(0, "scott", "tiger").redirectTo("localhost", server.getPort());
			Connection c = connect(front.getPort(), "tiger"); Connection direct = connect()) {
			c.createStatement().executeUpdate("create table redirected (k number(3))");
			assertFalse(direct.createStatement().executeQuery("select k from redirected").next());
		}
	}

	@Test
	void metaDataGivesServerVersion() throws Exception
	{
		try (Connection c = connect()) {
			assertEquals("9.2.0.1.0", c.getMetaData().getDatabaseProductVersion());
			assertEquals(9, c.getMetaData().getDatabaseMajorVersion());
			assertEquals(2, c.getMetaData().getDatabaseMinorVersion());
		}
	}

	@Test
	void queryReadsEachType() throws Exception
	{
		String l = "x".repeat(300);
		try (Connection c = connect(); Statement s = c.createStatement()) {
			s.executeUpdate("create table types (v varchar2(400), c char(5), i number(12), n number(12,3), d date, t timestamp(6), r raw(4))");
			s.executeUpdate("insert into types values ('" + l + "', 'xy', 9876543210, 123.456, to_date('2024-05-06 13:05:09', 'YYYY-MM-DD HH24:MI:SS'),"
				+ " timestamp '2024-05-06 13:05:09.5', hextoraw('0A0B'))");
			s.executeUpdate("insert into types values (null, null, -7, null, null, null, null)");
			ResultSet rs = s.executeQuery("select v, c, i, n, d, t, r from types order by i desc");
			assertTrue(rs.next());
			assertEquals(l, rs.getString(1));
			assertEquals("xy   ", rs.getString(2));
			assertEquals(9876543210L, rs.getLong(3));
			assertEquals(6024, assertThrows(SQLException.class, () -> rs.getInt(3)).getErrorCode());
			assertEquals(123.456, rs.getDouble(4), 1e-9);
			assertEquals(new BigDecimal("123.456"), rs.getBigDecimal(4));
			assertEquals("123.456", rs.getString(4));
			assertEquals(Timestamp.valueOf("2024-05-06 13:05:09"), rs.getTimestamp(5));
			assertEquals(Date.valueOf("2024-05-06"), rs.getDate(5));
			assertEquals(Timestamp.valueOf("2024-05-06 13:05:09.5"), rs.getTimestamp(6));
			assertArrayEquals(new byte[] {10, 11}, rs.getBytes(7));
			assertTrue(rs.next());
			assertEquals(-7, rs.getInt(3));
			assertNull(rs.getString(1));
			assertNull(rs.getBigDecimal(4));
			assertNull(rs.getTimestamp(6));
			assertNull(rs.getBytes(7));
			assertTrue(rs.wasNull());
			assertFalse(rs.next());
		}
	}

	@Test
	void rowsBeyondOneFetchAreRead() throws Exception
	{
		try (Connection c = connect(); Statement s = c.createStatement()) {
			s.executeUpdate("create table many (k number(3), pad varchar2(200))");
			for (int i = 1; i <= 25; i++)
				s.executeUpdate("insert into many values (" + i + ", rpad('p', 200, 'p'))");
			ResultSet rs = s.executeQuery("select k, pad from many order by k");
			for (int i = 1; i <= 25; i++) {
				assertTrue(rs.next());
				assertEquals(i, rs.getInt(1));
				assertEquals(200, rs.getString(2).length());
			}
			assertFalse(rs.next());
		}
	}

	@Test
	void resultSetMetaDataDescribesColumns() throws Exception
	{
		try (Connection c = connect(); Statement s = c.createStatement()) {
			s.executeUpdate("create table described (v varchar2(20) not null, n number(10,2), d date)");
			ResultSetMetaData md = s.executeQuery("select v, n, d from described").getMetaData();
			assertEquals(3, md.getColumnCount());
			assertEquals("V", md.getColumnName(1));
			assertEquals(Types.VARCHAR, md.getColumnType(1));
			assertEquals(20, md.getPrecision(1));
			assertEquals(ResultSetMetaData.columnNoNulls, md.isNullable(1));
			assertEquals(Types.DECIMAL, md.getColumnType(2));
			assertEquals(2, md.getScale(2));
			assertEquals("date", md.getColumnTypeName(3));
		}
	}

	@Test
	void updatesGiveCounts() throws Exception
	{
		try (Connection c = connect(); Statement s = c.createStatement()) {
			assertEquals(0, s.executeUpdate("create table counted (k number(3))"));
			for (int i = 1; i <= 3; i++)
				assertEquals(1, s.executeUpdate("insert into counted values (" + i + ")"));
			assertEquals(2, s.executeUpdate("update counted set k = k + 10 where k > 1"));
			assertEquals(3, s.executeUpdate("delete from counted"));
		}
	}

	@Test
	void serverErrorGivesMessageAndCode() throws Exception
	{
		try (Connection c = connect(); Statement s = c.createStatement()) {
			s.executeUpdate("create table present (k number(3))");
			SQLException e = assertThrows(SQLException.class, () -> s.executeQuery("select k from absent"));
			assertTrue(e.getMessage().contains("ABSENT"), e.getMessage());
			assertEquals(42102, e.getErrorCode());
			assertFalse(s.executeQuery("select k from present").next());
		}
	}

	@Test
	void commitAndRollback() throws Exception
	{
		try (Connection c = connect(); Connection other = connect(); Statement s = c.createStatement()) {
			s.executeUpdate("create table tx (k number(3))");
			c.setAutoCommit(false);
			s.executeUpdate("insert into tx values (1)");
			c.rollback();
			s.executeUpdate("insert into tx values (2)");
			ResultSet rs = other.createStatement().executeQuery("select k from tx");
			assertFalse(rs.next());
			c.commit();
			rs = other.createStatement().executeQuery("select k from tx");
			assertTrue(rs.next());
			assertEquals(2, rs.getInt(1));
			assertFalse(rs.next());
		}
	}
}
