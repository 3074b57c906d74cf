/*
 * Runs the Oracle driver end to end through DriverManager: login and refusal, redirects, reading
 * and binding each column type, metadata, update counts, transactions, calls with OUT values and
 * cursors, batches and cancel. All tests share one Net8StandIn server, started before the first
 * test and closed after the last, so each test creates tables under names of its own. Procedures
 * are static methods of this class that a test binds with create alias; each returns a ResultSet
 * that the server turns into the call's results.
 */
package com.ibm.crossworlds.jdbc.oracle;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.StringReader;
import java.math.BigDecimal;
import java.sql.BatchUpdateException;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.Date;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import standin.Net8StandIn;

/** The jobs of the Oracle driver through DriverManager against the Net8 stand-in. */
public class OracleDriverTest
{
	/**
	 * Shared by every test; it is built with 0 as its first argument, and the tests read the real
	 * port back from getPort.
	 */
	static Net8StandIn server;

	@BeforeAll
	static void start() throws Exception
	{
		// Initializes OracleDriver before any DriverManager lookup.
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
		// System.out is swapped so main's output can be captured, and restored in finally so a
		// failing main does not leave it redirected.
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed));
		try {
			OracleDriver.main(new String[0]);
		} finally {
			System.setOut(out);
		}
		assertTrue(printed.toString().startsWith("Oracle JDBC driver"), printed.toString());
		// The printed help lists SID with its default ORCL.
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
		// A rejected login reports the server's 1017 with SQLState 28000.
		assertEquals(1017, e.getErrorCode());
		assertEquals("28000", e.getSQLState());
	}

	@Test
	void refuseFailsWithItsText() throws Exception
	{
		// The refusal text must reach the exception message; try-with-resources closes this extra
		// server.
		try (Net8StandIn refusing = new Net8StandIn(0, "scott", "tiger").refuseWith("SID ORCL unknown here")) {
			SQLException e = assertThrows(SQLException.class, () -> connect(refusing.getPort(), "tiger"));
			assertTrue(e.getMessage().contains("SID ORCL unknown here"), e.getMessage());
		}
	}

	@Test
	void redirectIsFollowed() throws Exception
	{
		// front redirects to server, so a table created through front must be visible through the
		// direct connection.
		try (Net8StandIn front = new Net8StandIn(0, "scott", "tiger").redirectTo("localhost", server.getPort());
			Connection c = connect(front.getPort(), "tiger"); Connection direct = connect()) {
			c.createStatement().executeUpdate("create table redirected (k number(3))");
			// The query succeeds and finds no row, which shows that the table exists on server and
			// not only on front.
			assertFalse(direct.createStatement().executeQuery("select k from redirected").next());
		}
	}

	@Test
	void metaDataGivesServerVersion() throws Exception
	{
		try (Connection c = connect()) {
			// The major and minor versions come from the first two parts of 9.2.0.1.0.
			assertEquals("9.2.0.1.0", c.getMetaData().getDatabaseProductVersion());
			assertEquals(9, c.getMetaData().getDatabaseMajorVersion());
			assertEquals(2, c.getMetaData().getDatabaseMinorVersion());
		}
	}

	@Test
	void queryReadsEachType() throws Exception
	{
		// A 300-character value checks that long strings come back whole.
		String l = "x".repeat(300);
		try (Connection c = connect(); Statement s = c.createStatement()) {
			s.executeUpdate("create table types (v varchar2(400), c char(5), i number(12), n number(12,3), d date, t timestamp(6), r raw(4))");
			s.executeUpdate("insert into types values ('" + l + "', 'xy', 9876543210, 123.456, to_date('2024-05-06 13:05:09', 'YYYY-MM-DD HH24:MI:SS'),"
				+ " timestamp '2024-05-06 13:05:09.5', hextoraw('0A0B'))");
			s.executeUpdate("insert into types values (null, null, -7, null, null, null, null)");
			// Descending order puts 9876543210 first and the row of nulls with -7 second.
			ResultSet rs = s.executeQuery("select v, c, i, n, d, t, r from types order by i desc");
			assertTrue(rs.next());
			assertEquals(l, rs.getString(1));
			// CHAR(5) pads 'xy' with three blanks.
			assertEquals("xy   ", rs.getString(2));
			assertEquals(9876543210L, rs.getLong(3));
			// 9876543210 is beyond int range, which gives 6024 as in BaseDataTest.
			assertEquals(6024, assertThrows(SQLException.class, () -> rs.getInt(3)).getErrorCode());
			assertEquals(123.456, rs.getDouble(4), 1e-9);
			assertEquals(new BigDecimal("123.456"), rs.getBigDecimal(4));
			assertEquals("123.456", rs.getString(4));
			// A DATE keeps its time of day, and getDate drops it.
			assertEquals(Timestamp.valueOf("2024-05-06 13:05:09"), rs.getTimestamp(5));
			assertEquals(Date.valueOf("2024-05-06"), rs.getDate(5));
			assertEquals(Timestamp.valueOf("2024-05-06 13:05:09.5"), rs.getTimestamp(6));
			// hextoraw('0A0B') is the two bytes 10 and 11.
			assertArrayEquals(new byte[] {10, 11}, rs.getBytes(7));
			assertTrue(rs.next());
			assertEquals(-7, rs.getInt(3));
			assertNull(rs.getString(1));
			assertNull(rs.getBigDecimal(4));
			assertNull(rs.getTimestamp(6));
			assertNull(rs.getBytes(7));
			// wasNull reflects the last getter, the null in column 7.
			assertTrue(rs.wasNull());
			assertFalse(rs.next());
		}
	}

	/** An unconstrained NUMBER, text read as numbers, a fraction read as long, the digits of a TIMESTAMP WITH TIME ZONE. */
	@Test
	void valuesConvertToEachTarget() throws Exception
	{
		try (Connection c = connect(); Statement s = c.createStatement()) {
			s.executeUpdate("create table converted (n number, c char(5), v varchar2(10), z timestamp(6) with time zone)");
			// 12345678901234567890 is beyond the range of long, and '12' in CHAR(5) is stored
			// padded as '12   '.
			s.executeUpdate("insert into converted values (12345678901234567890, '12', '  123 ', timestamp '2024-05-06 13:05:09.123456 +00:00')");
			s.executeUpdate("insert into converted values (1.5, 'abc', null, null)");
			ResultSet rs = s.executeQuery("select n, c, v, z from converted order by n desc");
			assertTrue(rs.next());
			// A NUMBER beyond long range comes back whole, both as text and as a BigDecimal from
			// getObject.
			assertEquals("12345678901234567890", rs.getString(1));
			assertEquals(new BigDecimal("12345678901234567890"), rs.getObject(1));
			// The blanks around '12' and '  123 ' are ignored when the text is read as a number.
			assertEquals(12, rs.getInt(2));
			assertEquals(new BigDecimal("123"), rs.getBigDecimal(3));
			// Microseconds survive: .123456 seconds is 123456000 nanoseconds.
			assertEquals(123456000, rs.getTimestamp(4).getNanos());
			assertTrue(rs.next());
			// 1.5 read as a long loses its fraction and gives 1.
			assertEquals(1, rs.getLong(1));
			assertEquals("22018", assertThrows(SQLException.class, () -> rs.getInt(2)).getSQLState());
			ResultSet column = c.getMetaData().getColumns(null, null, "CONVERTED", "N");
			assertTrue(column.next());
			// The unconstrained NUMBER reports the same type through result set metadata and
			// through getColumns, which is asked with upper-case table and column names.
			assertEquals(rs.getMetaData().getColumnType(1), column.getInt("DATA_TYPE"));
		}
	}

	@Test
	void rowsBeyondOneFetchAreRead() throws Exception
	{
		try (Connection c = connect(); Statement s = c.createStatement()) {
			s.executeUpdate("create table many (k number(3), pad varchar2(200))");
			// 25 rows, each with a 200-character pad.
			for (int i = 1; i <= 25; i++)
				s.executeUpdate("insert into many values (" + i + ", rpad('p', 200, 'p'))");
			ResultSet rs = s.executeQuery("select k, pad from many order by k");
			for (int i = 1; i <= 25; i++) {
				assertTrue(rs.next());
				assertEquals(i, rs.getInt(1));
				// Each row comes back in order with its full pad, so no row is lost or cut between
				// fetches.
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
			// VARCHAR2(20) reports precision 20, and NOT NULL maps to columnNoNulls.
			assertEquals(20, md.getPrecision(1));
			assertEquals(ResultSetMetaData.columnNoNulls, md.isNullable(1));
			assertEquals(Types.DECIMAL, md.getColumnType(2));
			assertEquals(2, md.getScale(2));
			// The type name comes back in lower case.
			assertEquals("date", md.getColumnTypeName(3));
		}
	}

	@Test
	void updatesGiveCounts() throws Exception
	{
		try (Connection c = connect(); Statement s = c.createStatement()) {
			// A create table counts 0 rows.
			assertEquals(0, s.executeUpdate("create table counted (k number(3))"));
			for (int i = 1; i <= 3; i++)
				assertEquals(1, s.executeUpdate("insert into counted values (" + i + ")"));
			// Only keys 2 and 3 are above 1.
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
			// The server's code is 42102, and its message names the table in upper case.
			assertEquals(42102, e.getErrorCode());
			// The statement stays usable after the failure.
			assertFalse(s.executeQuery("select k from present").next());
		}
	}

	@Test
	void commitAndRollback() throws Exception
	{
		try (Connection c = connect(); Connection other = connect(); Statement s = c.createStatement()) {
			s.executeUpdate("create table tx (k number(3))");
			// With auto-commit off, each insert waits for a commit or rollback.
			c.setAutoCommit(false);
			s.executeUpdate("insert into tx values (1)");
			// The rollback drops row 1, so it never shows up.
			c.rollback();
			s.executeUpdate("insert into tx values (2)");
			ResultSet rs = other.createStatement().executeQuery("select k from tx");
			// other sees nothing before the commit.
			assertFalse(rs.next());
			c.commit();
			rs = other.createStatement().executeQuery("select k from tx");
			assertTrue(rs.next());
			// Only row 2 is there after the commit.
			assertEquals(2, rs.getInt(1));
			assertFalse(rs.next());
		}
	}

	@Test
	void preparedStatementBindsEachType() throws Exception
	{
		try (Connection c = connect(); Statement s = c.createStatement()) {
			s.executeUpdate("create table binds (k number(3), b number(1), t number(3), sm number(5), i number(10), l number(19), d binary_double,"
				+ " f binary_double, v varchar2(20), n number(8,2), r raw(8), lr raw(600), lc varchar2(600), dt date, tm date, ts timestamp(9))");
			PreparedStatement p = c.prepareStatement("insert into binds values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");
			// 555 bytes with one nonzero byte at index 300, so a byte lost or moved shows up in
			// the comparison.
			byte[] big = new byte[555];
			big[300] = 3;
			// Two rows with different values; columns 12 and 13 swap between a stream and a null,
			// so each column gets both.
			for (int k = 1; k <= 2; k++) {
				p.setInt(1, k);
				p.setBoolean(2, k == 1);
				// 60 and 120 both fit a signed byte.
				p.setByte(3, (byte)(k * 60));
				p.setShort(4, (short)-k);
				p.setInt(5, Integer.MAX_VALUE - k);
				p.setLong(6, 9876543210L * k);
				p.setDouble(7, 1.5 * k);
				// 0.25 and 1.5 times k are exact binary fractions, so the doubles read back
				// compare equal without a tolerance.
				p.setFloat(8, 0.25f * k);
				p.setString(9, "v" + k);
				p.setObject(10, new BigDecimal("12.5").multiply(BigDecimal.valueOf(k)), Types.NUMERIC);
				p.setBytes(11, new byte[] {1, 2, (byte)k});
				if (k == 1) {
					p.setBinaryStream(12, new ByteArrayInputStream(big), big.length);
					p.setNull(13, Types.VARCHAR);
				} else {
					p.setNull(12, Types.VARBINARY);
					p.setCharacterStream(13, new StringReader("y".repeat(500)), 500);
				}
				p.setDate(14, Date.valueOf("2024-05-0" + k));
				p.setTime(15, Time.valueOf("13:05:0" + k));
				// Nine fractional digits, 123456781 or 123456782 nanoseconds, check that
				// TIMESTAMP(9) keeps all of them.
				p.setTimestamp(16, Timestamp.valueOf("2024-05-06 13:05:09.12345678" + k));
				assertEquals(1, p.executeUpdate());
			}
			ResultSet rs = s.executeQuery("select * from binds order by k");
			for (int k = 1; k <= 2; k++) {
				assertTrue(rs.next());
				assertEquals(k == 1, rs.getBoolean(2));
				assertEquals(k * 60, rs.getInt(3));
				assertEquals(-k, rs.getInt(4));
				assertEquals(Integer.MAX_VALUE - k, rs.getInt(5));
				assertEquals(9876543210L * k, rs.getLong(6));
				assertEquals(1.5 * k, rs.getDouble(7));
				assertEquals(0.25 * k, rs.getDouble(8));
				assertEquals("v" + k, rs.getString(9));
				assertEquals(12.5 * k, rs.getDouble(10));
				assertArrayEquals(new byte[] {1, 2, (byte)k}, rs.getBytes(11));
				assertArrayEquals(k == 1 ? big : null, rs.getBytes(12));
				assertEquals(k == 1 ? null : "y".repeat(500), rs.getString(13));
				assertEquals(Date.valueOf("2024-05-0" + k), rs.getDate(14));
				// Only the time of day is compared, as text.
				assertEquals(Time.valueOf("13:05:0" + k).toString(), rs.getTime(15).toString());
				assertEquals(Timestamp.valueOf("2024-05-06 13:05:09.12345678" + k), rs.getTimestamp(16));
			}
		}
	}

	/** A procedure for the stand-in (CREATE ALIAS): its row holds the OUT values of the markers after the first. */
	public static ResultSet parts(Connection c, Timestamp t, Object year, Object month, Object day, Object next, Object dd) throws SQLException
	{
		// For 2024-05-06 13:05:09 the row is 2024, MAY, the date at midnight, 13:05:10.5 and
		// hextoraw('06'), the single byte 6.
		PreparedStatement p = c.prepareStatement("select extract(year from t), to_char(t, 'MON'), trunc(t), t + interval '1.5' second,"
			+ " hextoraw(to_char(t, 'DD')) from (select cast(? as timestamp) t)");
		p.setTimestamp(1, t);
		return p.executeQuery();
	}

	/** A procedure for the stand-in whose only OUT value is a REF CURSOR: the rows of ranged above k. */
	public static ResultSet above(Connection c, BigDecimal k, Object cursor) throws SQLException
	{
		// These rows come back as the cursor of the marker after k.
		PreparedStatement p = c.prepareStatement("select k from ranged where k > ? order by k");
		p.setBigDecimal(1, k);
		return p.executeQuery();
	}

	@Test
	void callsGiveOutValues() throws Exception
	{
		try (Connection c = connect(); Statement s = c.createStatement()) {
			// The return value is marker 1 and the argument marker 2; the length of "four" is 4.
			CallableStatement f = c.prepareCall("{? = call length(?)}");
			f.registerOutParameter(1, Types.NUMERIC);
			f.setString(2, "four");
			f.execute();
			assertEquals(4, f.getInt(1));
			// The alias names the static parts method of this class.
			s.execute("create alias parts for \"" + getClass().getName() + ".parts\"");
			CallableStatement p = c.prepareCall("{call parts(?, ?, ?, ?, ?, ?)}");
			p.setTimestamp(1, Timestamp.valueOf("2024-05-06 13:05:09"));
			p.registerOutParameter(2, Types.NUMERIC);
			p.registerOutParameter(3, Types.VARCHAR);
			p.registerOutParameter(4, Types.DATE);
			p.registerOutParameter(5, Types.TIMESTAMP);
			p.registerOutParameter(6, Types.VARBINARY);
			p.execute();
			// The first marker is the IN timestamp, so the OUT values start at marker 2.
			assertEquals(2024, p.getInt(2));
			assertEquals("MAY", p.getString(3));
			assertEquals(Date.valueOf("2024-05-06"), p.getDate(4));
			assertEquals(Timestamp.valueOf("2024-05-06 13:05:10.5"), p.getTimestamp(5));
			assertArrayEquals(new byte[] {6}, p.getBytes(6));
		}
	}

	/** A call that finds no row raises the server's 1403. */
	@Test
	void callWithNoRowRaisesNoDataFound() throws Exception
	{
		try (Connection c = connect(); Statement s = c.createStatement()) {
			// Binds lookup the same way parts is bound above.
			s.execute("create alias lookup for \"" + getClass().getName() + ".lookup\"");
			CallableStatement p = c.prepareCall("{call lookup(?, ?)}");
			p.setInt(1, 16);
			p.registerOutParameter(2, Types.VARCHAR);
			p.execute();
			assertEquals("item16", p.getString(2));
			p.setInt(1, 99);
			// Key 99 is outside 1 to 20, so the query finds no row and the call fails with 1403;
			// the success with 16 shows that the statement itself works.
			assertEquals(1403, assertThrows(SQLException.class, p::execute).getErrorCode());
		}
	}

	/** A procedure for the stand-in: its OUT value is "item" and the key, for keys 1 to 20. */
	public static ResultSet lookup(Connection c, int k, Object item) throws SQLException
	{
		// system_range(1, 20) yields the keys 1 to 20.
		PreparedStatement p = c.prepareStatement("select 'item' || x from system_range(1, 20) where x = ?");
		p.setInt(1, k);
		return p.executeQuery();
	}

	@Test
	void refCursorComesBackAsResultSet() throws Exception
	{
		try (Connection c = connect(); Statement s = c.createStatement()) {
			// ranged holds k from 1 to 15.
			s.executeUpdate("create table ranged as select x k from system_range(1, 15)");
			s.execute("create alias above for \"" + getClass().getName() + ".above\"");
			CallableStatement p = c.prepareCall("{call above(?, ?)}");
			p.setInt(1, 3);
			p.registerOutParameter(2, -999);
			// executeQuery on the call returns the cursor's rows, k from 4 to 15.
			ResultSet rs = p.executeQuery();
			for (int k = 4; k <= 15; k++) {
				assertTrue(rs.next());
				assertEquals(k, rs.getInt(1));
			}
			assertFalse(rs.next());
		}
	}

	@Test
	void failingBatchElementStopsTheBatch() throws Exception
	{
		try (Connection c = connect(); Statement s = c.createStatement()) {
			// The primary key makes the second 1 a duplicate.
			s.executeUpdate("create table batched (k number(3) primary key)");
			PreparedStatement p = c.prepareStatement("insert into batched values (?)");
			for (int k : new int[] {1, 2, 1, 3}) {
				p.setInt(1, k);
				p.addBatch();
			}
			BatchUpdateException e = assertThrows(BatchUpdateException.class, p::executeBatch);
			// Keys 1 and 2 each count 1; the duplicate fails and 3 is never run, so the counts
			// stop after two.
			assertArrayEquals(new int[] {1, 1}, e.getUpdateCounts());
			p.setInt(1, 3);
			p.addBatch();
			// The failed batch was cleared and 3 was not inserted earlier, so this batch holds
			// only 3 and succeeds.
			assertArrayEquals(new int[] {1}, p.executeBatch());
		}
	}

	@Test
	@Timeout(value = 30, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
	void cancelStopsALongStatement() throws Exception
	{
		// watch runs on its own connection so it can poll while s is busy.
		try (Connection c = connect(); Statement s = c.createStatement(); Connection watch = connect()) {
			// The session_id filter leaves out watch's own session, and the LIKE pattern matches
			// only the cross join below.
			PreparedStatement running = watch.prepareStatement("select count(*) from information_schema.sessions where session_id <> session_id() and executing_statement like ?");
			running.setString(1, "%system_range(1, 100000) b%");
			new Thread(() -> {
				try {
					// Polls every 10 ms until another session runs the cross join, then cancels s
					// from this thread.
					for (ResultSet rs; (rs = running.executeQuery()).next() && rs.getInt(1) == 0;)
						Thread.sleep(10);
					s.cancel();
				} catch (Exception e) {
				}
			}).start();
			// The cross join of two 100000-row ranges runs long enough to be cancelled; the
			// timeout ends the test if cancel never arrives.
			SQLException e = assertThrows(SQLException.class,
				() -> s.executeQuery("select count(*) from system_range(1, 100000) a, system_range(1, 100000) b"));
			// A cancelled statement reports 7004.
			assertEquals(7004, e.getErrorCode());
			// s still works after the cancel.
			ResultSet rs = s.executeQuery("select count(*) from system_range(1, 3)");
			assertTrue(rs.next());
			assertEquals(3, rs.getInt(1));
		}
	}
}
