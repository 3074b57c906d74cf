/*
 * Drives the SQL Server driver through DriverManager, and once through SQLServerDataSource,
 * against a TdsStandIn server that start opens once for the whole class and stop closes. Most
 * tests open their own connections from the shared url and check what JDBC reports: update counts,
 * values and nulls, multiple results, errors and warnings, transactions, metadata, prepared,
 * callable and batched statements, server cursors, scrolling and cancel. Because all tests share
 * one server, every table a test creates has a name no other test uses. calc is the body of a
 * procedure the server calls through an alias; row, ids and at format rows, and cancelOnceWaiting
 * cancels from a second thread.
 */
package com.ibm.crossworlds.jdbc.sqlserver;

import static org.junit.jupiter.api.Assertions.*;

import com.ibm.crossworlds.jdbcx.sqlserver.SQLServerDataSource;

import java.io.*;
import java.math.BigDecimal;
import java.sql.*;
import java.util.Arrays;
import java.util.StringJoiner;
import javax.sql.rowset.serial.SerialBlob;
import javax.sql.rowset.serial.SerialClob;

import org.h2.tools.SimpleResultSet;
import org.junit.jupiter.api.*;

import standin.TdsStandIn;

/** The jobs of the SQL Server driver, through DriverManager against the TDS stand-in. */
public class SQLServerDriverTest {
  /**
   * Set by start before any test runs; url carries the credentials the server was created with.
   */
  static TdsStandIn server;
  static String url;

  @BeforeAll
  static void start() throws Exception {
    Class.forName("com.ibm.crossworlds.jdbc.sqlserver.SQLServerDriver");
    // Port 0 lets the server pick a free port, which url then reads through getPort.
    server = new TdsStandIn(0, "sa", "secret");
    url = "jdbc:sqlserver://localhost:" + server.getPort() + ";user=sa;password=secret";
  }

  @AfterAll
  static void stop() {
    server.close();
  }

  @Test
  void mainPrintsDriverInformation() {
    // System.out is swapped to capture what main prints, and restored in finally so later output
    // reaches the console even if main throws.
    PrintStream out = System.out;
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    System.setOut(new PrintStream(bytes));
    try {
      SQLServerDriver.main(new String[0]);
    } finally {
      System.setOut(out);
    }
    assertTrue(bytes.toString().contains("SQLServer"), bytes.toString());
    assertTrue(bytes.toString().contains("selectMethod"), bytes.toString());
  }

  @Test
  void connectCloseAndWrongPassword() throws SQLException {
    Connection c = DriverManager.getConnection(url);
    assertFalse(c.isClosed());
    c.close();
    assertTrue(c.isClosed());
    // Replacing "secret" changes only the password. The SQLState is 08001, and the server's "Login
    // failed" text sits in the chained next exception, not in the top-level message.
    SQLException e = assertThrows(SQLException.class, () -> DriverManager.getConnection(url.replace("secret", "wrong")));
    assertEquals("08001", e.getSQLState());
    assertTrue(e.getNextException().getMessage().contains("Login failed"));
  }

  @Test
  void propertyInfoListsTheDriversProperties() throws SQLException {
    // No Properties are passed, so the values come from the URL alone; that is why user reads
    // "sa".
    DriverPropertyInfo[] infos = DriverManager.getDriver(url).getPropertyInfo(url, null);
    String names = Arrays.toString(Arrays.stream(infos).map(i -> i.name).toArray());
    assertTrue(names.contains("databaseName") && names.contains("selectMethod") && names.contains("WSID"), names);
    assertEquals("sa", Arrays.stream(infos).filter(i -> i.name.equals("user")).findFirst().get().value);
  }

  @Test
  void ddlAndUpdateCounts() throws SQLException {
    try (Connection c = DriverManager.getConnection(url); Statement s = c.createStatement()) {
      // DDL counts 0. UPDATE and DELETE each count both rows.
      assertEquals(0, s.executeUpdate("CREATE TABLE counts (id INT, name VARCHAR(10))"));
      assertEquals(1, s.executeUpdate("INSERT INTO counts VALUES (1, 'a')"));
      assertEquals(1, s.executeUpdate("INSERT INTO counts VALUES (2, 'b')"));
      assertEquals(2, s.executeUpdate("UPDATE counts SET name = 'c'"));
      assertEquals(2, s.executeUpdate("DELETE FROM counts"));
    }
  }

  @Test
  void selectEveryKindOfColumnAndNulls() throws SQLException {
    try (Connection c = DriverManager.getConnection(url); Statement s = c.createStatement()) {
      s.executeUpdate("CREATE TABLE kinds (i INT, si SMALLINT, ti TINYINT, bi BIGINT, b BIT, d DECIMAL(10,2), f FLOAT, r REAL,"
        + " ch CHAR(3), vc VARCHAR(10), tx TEXT, bn BINARY(2), vb VARBINARY(4), im IMAGE, dt DATETIME)");
      // A 9000-character TEXT and a 5000-byte IMAGE check that long values come back whole.
      char[] longText = new char[9000];
      Arrays.fill(longText, 'x');
      s.executeUpdate("INSERT INTO kinds VALUES (-7, 300, 100, 9000000000, 1, -12.34, 1.5, 2.25, 'ab', 'vc', '"
        + new String(longText) + "', X'0102', X'0A0B0C', X'" + "FF".repeat(5000) + "', '2001-02-03 04:05:06.007')");
      // Only i is set, so every column of the second row is null.
      s.executeUpdate("INSERT INTO kinds (i) VALUES (NULL)");
      // Descending on i puts the -7 row first and the all-null row second.
      ResultSet rs = s.executeQuery("SELECT * FROM kinds ORDER BY i DESC");
      assertTrue(rs.next());
      assertEquals(-7, rs.getInt(1));
      assertEquals(300, rs.getShort(2));
      assertEquals(100, rs.getInt(3));
      assertEquals(9000000000L, rs.getLong(4));
      assertTrue(rs.getBoolean(5));
      assertEquals(new BigDecimal("-12.34"), rs.getBigDecimal(6));
      assertEquals(1.5, rs.getDouble(7));
      assertEquals(2.25f, rs.getFloat(8));
      // CHAR(3) pads 'ab' with a trailing space.
      assertEquals("ab ", rs.getString(9));
      assertEquals("vc", rs.getString(10));
      assertEquals(new String(longText), rs.getString(11));
      assertArrayEquals(new byte[] {1, 2}, rs.getBytes(12));
      assertArrayEquals(new byte[] {10, 11, 12}, rs.getBytes(13));
      assertEquals(5000, rs.getBytes(14).length);
      assertEquals(Timestamp.valueOf("2001-02-03 04:05:06.007"), rs.getTimestamp(15));
      assertTrue(rs.next());
      for (int i = 1; i <= 15; i++) {
        assertNull(rs.getObject(i));
      }
      assertFalse(rs.next());
    }
  }

  @Test
  void severalResultsFromOneExecute() throws SQLException {
    try (Connection c = DriverManager.getConnection(url); Statement s = c.createStatement()) {
      s.executeUpdate("CREATE TABLE multi (a INT)");
      // execute returns true because the first result is a result set. getMoreResults then gives
      // false with update count 1 for the INSERT, true for the last SELECT, and finally false with
      // count -1, which means no results remain.
      assertTrue(s.execute("SELECT 1; INSERT INTO multi VALUES (5); SELECT a FROM multi"));
      assertTrue(s.getResultSet().next());
      assertFalse(s.getMoreResults());
      assertEquals(1, s.getUpdateCount());
      assertTrue(s.getMoreResults());
      ResultSet rs = s.getResultSet();
      assertTrue(rs.next());
      assertEquals(5, rs.getInt(1));
      assertFalse(s.getMoreResults());
      assertEquals(-1, s.getUpdateCount());
    }
  }

  @Test
  void serverErrorsAndWarnings() throws SQLException {
    try (Connection c = DriverManager.getConnection(url); Statement s = c.createStatement()) {
      // The message is upper-cased so the check holds whatever case the server uses for the table
      // name.
      SQLException e = assertThrows(SQLException.class, () -> s.executeQuery("SELECT * FROM no_such_table"));
      assertTrue(e.getMessage().toUpperCase().contains("NO_SUCH_TABLE"), e.getMessage());
      // USE succeeds and leaves its notice as a warning on the statement instead of throwing.
      s.execute("USE other");
      assertTrue(s.getWarnings().getMessage().contains("Changed database context"));
    }
  }

  @Test
  void transactions() throws SQLException {
    // other is a second connection, so it sees only what c has committed.
    try (Connection c = DriverManager.getConnection(url); Statement s = c.createStatement();
         Connection other = DriverManager.getConnection(url); Statement o = other.createStatement()) {
      s.executeUpdate("CREATE TABLE tx (a INT)");
      c.setTransactionIsolation(Connection.TRANSACTION_SERIALIZABLE);
      c.setAutoCommit(false);
      s.executeUpdate("INSERT INTO tx VALUES (1)");
      // The rollback discards row 1. Only row 2 is committed, so other reads exactly one row, 2.
      // Auto-commit is switched back on before the connection closes.
      c.rollback();
      s.executeUpdate("INSERT INTO tx VALUES (2)");
      c.commit();
      ResultSet rs = o.executeQuery("SELECT a FROM tx");
      assertTrue(rs.next());
      assertEquals(2, rs.getInt(1));
      assertFalse(rs.next());
      c.setAutoCommit(true);
    }
  }

  @Test
  void resultSetAndDatabaseMetaData() throws SQLException {
    try (Connection c = DriverManager.getConnection(url); Statement s = c.createStatement()) {
      ResultSetMetaData md = s.executeQuery("SELECT CAST(1 AS INT) AS n, CAST('x' AS VARCHAR(12)) AS v").getMetaData();
      assertEquals("N", md.getColumnName(1).toUpperCase());
      assertEquals(Types.INTEGER, md.getColumnType(1));
      // An INT displays in 11 characters: a sign plus ten digits.
      assertEquals(11, md.getColumnDisplaySize(1));
      assertEquals(Types.VARCHAR, md.getColumnType(2));
      assertEquals(12, md.getColumnDisplaySize(2));
      DatabaseMetaData dmd = c.getMetaData();
      assertEquals("Microsoft SQL Server", dmd.getDatabaseProductName());
      // The expected prefix has two spaces before the version number.
      assertTrue(dmd.getDatabaseProductVersion().startsWith("Microsoft SQL Server  8.00"), dmd.getDatabaseProductVersion());
    }
  }

  /** Procedure of the callable test: status a * 2, outputs d + d and "a" + a. */
  public static ResultSet calc(int a, BigDecimal d, String t) {
    // One row of status, decimal and text. For a = 21 and d = 1.25 it holds 42, 2.50 and "a21"; a
    // null d gives a null D.
    SimpleResultSet r = new SimpleResultSet();
    r.addColumn("S", Types.INTEGER, 10, 0);
    r.addColumn("D", Types.DECIMAL, 10, 2);
    r.addColumn("T", Types.VARCHAR, 10, 0);
    r.addRow(a * 2, d == null ? null : d.add(d), "a" + a);
    return r;
  }

  /** The next row as text. */
  static String row(ResultSet rs) throws SQLException {
    assertTrue(rs.next());
    StringJoiner j = new StringJoiner("|");
    // byte[] values print through Arrays.toString and everything else through getString. Nulls
    // become the text null.
    for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) j.add(rs.getObject(i) instanceof byte[] b ? Arrays.toString(b) : rs.getString(i));
    return j.toString();
  }

  @Test
  void preparedParametersOfEveryTypeExecutedTwice() throws SQLException {
    // types and each row of rows are parallel: entry i gives the value and target type of
    // parameter i + 1, in table column order a to u.
    int[] types = {Types.CHAR, Types.VARCHAR, Types.LONGVARCHAR, Types.CLOB, Types.BINARY, Types.VARBINARY, Types.LONGVARBINARY,
      Types.BLOB, Types.DATE, Types.TIME, Types.TIMESTAMP, Types.DECIMAL, Types.NUMERIC, Types.INTEGER, Types.DOUBLE, Types.FLOAT,
      Types.REAL, Types.BIGINT, Types.SMALLINT, Types.TINYINT, Types.BIT};
    Object[][] rows = {
      {"ab", "v\u00e9", "long", "clob", new byte[] {1, 2}, new byte[] {3}, new byte[] {4, 5}, new byte[] {6}, Date.valueOf("2001-02-03"),
        Time.valueOf("04:05:06"), Timestamp.valueOf("2001-02-03 04:05:06.007"), new BigDecimal("12.34"), new BigDecimal("-5.60"), 7, 1.5,
        -2.5, 3.25f, 9000000000L, 300, 100, true},
      {"cd", "w", "longer", "clob2", new byte[] {9, 8}, new byte[] {7, 6}, new byte[] {5}, new byte[] {4, 3}, Date.valueOf("1999-12-31"),
        Time.valueOf("23:59:58"), Timestamp.valueOf("1753-01-01 00:00:00"), new BigDecimal("-0.01"), new BigDecimal("99999999.99"), -7,
        -1e100, 0.0, -1.5f, -9000000000L, -300, 27, false}};
    // The test runs twice, with string parameters sent as Unicode and without. The table name
    // carries the flag, so each pass has its own table.
    for (String unicode : new String[] {"true", "false"}) {
      try (Connection c = DriverManager.getConnection(url + ";sendStringParametersAsUnicode=" + unicode); Statement s = c.createStatement()) {
        s.executeUpdate("CREATE TABLE every_" + unicode + " (a CHAR(3), b VARCHAR(9), c TEXT, d NTEXT, e BINARY(2), f VARBINARY(4), g IMAGE,"
          + " h IMAGE, i DATETIME, j DATETIME, k DATETIME, l DECIMAL(10,2), m NUMERIC(10,2), n INT, o FLOAT, p FLOAT, q REAL, r BIGINT,"
          + " s SMALLINT, t TINYINT, u BIT)");
        // Twenty "?, " plus a final "?" give the 21 markers the table's columns need.
        PreparedStatement p = c.prepareStatement("INSERT INTO every_" + unicode + " VALUES (" + "?, ".repeat(20) + "?)");
        // k runs one past rows.length. The extra pass sets every parameter to null with its type,
        // so each pass inserts three rows.
        for (int k = 0; k <= rows.length; k++) {
          for (int i = 0; i < types.length; i++) {
            if (k < rows.length) p.setObject(i + 1, rows[k][i], types[i]);
            else p.setNull(i + 1, types[i]);
          }
          assertEquals(1, p.executeUpdate());
        }
        // The array type is accepted by setNull, but executeUpdate refuses it with error code
        // 6022.
        p.setNull(1, Types.ARRAY);
        assertEquals(6022, assertThrows(SQLException.class, p::executeUpdate).getErrorCode());
        // Ordering on n returns the null row first, then -7, then 7.
        ResultSet rs = s.executeQuery("SELECT * FROM every_" + unicode + " ORDER BY n");
        assertEquals("null|".repeat(20) + "null", row(rs));
        // A DATE stored in DATETIME comes back at midnight. A TIME comes back on 1970-01-01.
        // CHAR(3) pads "cd".
        assertEquals("cd |w|longer|clob2|[9, 8]|[7, 6]|[5]|[4, 3]|1999-12-31 00:00:00.0|1970-01-01 23:59:58.0|1753-01-01 00:00:00.0|-0.01"
          + "|99999999.99|-7|-1.0E100|0.0|-1.5|-9000000000|-300|27|false", row(rs));
        assertEquals("ab |v\u00e9|long|clob|[1, 2]|[3]|[4, 5]|[6]|2001-02-03 00:00:00.0|1970-01-01 04:05:06.0|2001-02-03 04:05:06.007|12.34"
          + "|-5.60|7|1.5|-2.5|3.25|9000000000|300|100|true", row(rs));
      }
    }
  }

  @Test
  void longParametersFromStreamsBlobsAndClobs() throws Exception {
    // ascii is 9000 characters and chars is 5000, both enough to need the long-value paths.
    String ascii = "ascii ".repeat(1500), chars = "\u00e9\u00fc".repeat(2500);
    byte[] bytes = new byte[9000];
    Arrays.fill(bytes, (byte) -3);
    try (Connection c = DriverManager.getConnection(url); Statement s = c.createStatement()) {
      s.executeUpdate("CREATE TABLE longs (t TEXT, i IMAGE, n NTEXT, b IMAGE, c NTEXT)");
      PreparedStatement p = c.prepareStatement("INSERT INTO longs VALUES (?, ?, ?, ?, ?)");
      // ascii holds only ASCII text, so its byte count equals the length passed.
      p.setAsciiStream(1, new ByteArrayInputStream(ascii.getBytes()), ascii.length());
      p.setBinaryStream(2, new ByteArrayInputStream(bytes), bytes.length);
      p.setCharacterStream(3, new StringReader(chars), chars.length());
      p.setBlob(4, new SerialBlob(bytes));
      p.setClob(5, new SerialClob(chars.toCharArray()));
      assertEquals(1, p.executeUpdate());
      ResultSet rs = s.executeQuery("SELECT * FROM longs");
      assertTrue(rs.next());
      // Concatenating the three text columns checks them all in one comparison.
      assertEquals(ascii + chars + chars, rs.getString(1) + rs.getString(3) + rs.getString(5));
      assertArrayEquals(bytes, rs.getBytes(2));
      assertArrayEquals(bytes, rs.getBytes(4));
    }
  }

  @Test
  void callableStatementsGiveReturnStatusAndOutputs() throws SQLException {
    // The JDBC escape form runs with Unicode strings on and the native EXEC form with them off.
    // Both passes must give the same status and outputs.
    for (String sql : new String[] {"{? = call calc(?, ?, ?)}", "EXEC ? = calc ?, ?, ?"}) {
      try (Connection c = DriverManager.getConnection(url + ";sendStringParametersAsUnicode=" + sql.startsWith("{"))) {
        // IF NOT EXISTS is needed because the second pass runs against the same server, where the
        // alias already exists.
        c.createStatement().execute("CREATE ALIAS IF NOT EXISTS calc FOR \"" + getClass().getName() + ".calc\"");
        CallableStatement cs = c.prepareCall(sql);
        // Parameter 1 receives the return status. Parameter 3 is both an input and an output with
        // scale 2.
        cs.registerOutParameter(1, Types.INTEGER);
        cs.setInt(2, 21);
        cs.setBigDecimal(3, new BigDecimal("1.25"));
        cs.registerOutParameter(3, Types.DECIMAL, 2);
        cs.registerOutParameter(4, Types.VARCHAR);
        cs.execute();
        // The values are 21 * 2 = 42, 1.25 + 1.25 = 2.50, and "a" + 21.
        assertEquals(42, cs.getInt(1));
        assertEquals(new BigDecimal("2.50"), cs.getBigDecimal(3));
        assertEquals("a21", cs.getString(4));
      }
    }
  }

  @Test
  void batchesGiveOneCountPerSet() throws SQLException {
    try (Connection c = DriverManager.getConnection(url); Statement s = c.createStatement()) {
      s.executeUpdate("CREATE TABLE batch (id INT PRIMARY KEY)");
      PreparedStatement p = c.prepareStatement("INSERT INTO batch VALUES (?)");
      // 0 is a marker that runs the batch built so far (1, 2, 3) instead of adding a row. The
      // second batch (4, 1, 5) repeats primary key 1.
      for (int id : new int[] {1, 2, 3, 0, 4, 1, 5}) {
        if (id == 0) {
          assertArrayEquals(new int[] {1, 1, 1}, p.executeBatch());
          continue;
        }
        p.setInt(1, id);
        p.addBatch();
      }
      BatchUpdateException e = assertThrows(BatchUpdateException.class, p::executeBatch);
      // The duplicate reports EXECUTE_FAILED, but 5 is still inserted and counted.
      assertArrayEquals(new int[] {1, Statement.EXECUTE_FAILED, 1}, e.getUpdateCounts());
      PreparedStatement q = c.prepareStatement("SELECT id FROM batch");
      // A batched SELECT fails with error code 6053.
      q.addBatch();
      assertEquals(6053, assertThrows(SQLException.class, q::executeBatch).getErrorCode());
    }
  }

  @Test
  void metaDataOfAPreparedSelectBeforeExecute() throws SQLException {
    try (Connection c = DriverManager.getConnection(url); Statement s = c.createStatement()) {
      s.executeUpdate("CREATE TABLE described (id INT, name VARCHAR(12))");
      // Metadata is asked for before the parameter is set or the statement is executed.
      ResultSetMetaData md = c.prepareStatement("SELECT id, name FROM described WHERE id = ?").getMetaData();
      assertEquals(Types.INTEGER, md.getColumnType(1));
      assertEquals(12, md.getColumnDisplaySize(2));
    }
  }

  /** The ids of the rows left in rs, read while another statement of the connection runs a query after each row. */
  static String ids(ResultSet rs, Statement other) throws SQLException {
    StringJoiner j = new StringJoiner(" ");
    while (rs.next()) {
      j.add(rs.getString(1));
      // A query on other between rows checks that rs keeps reading correctly while the same
      // connection serves another statement.
      assertTrue(other.executeQuery("SELECT 1").next());
    }
    return j.toString();
  }

  @Test
  void selectMethodCursorReadsServerCursorsInFetchSizeBlocks() throws SQLException {
    try (Connection c = DriverManager.getConnection(url + ";selectMethod=cursor"); Statement s = c.createStatement();
         Statement other = c.createStatement()) {
      s.executeUpdate("CREATE TABLE cursored (id INT)");
      for (int i = 1; i <= 7; i++) s.executeUpdate("INSERT INTO cursored VALUES (" + i + ")");
      // With fetch size 3, the seven rows are read in blocks of 3, 3 and 1.
      s.setFetchSize(3);
      ResultSet rs = s.executeQuery("SELECT id FROM cursored ORDER BY id");
      assertEquals(1, rs.getMetaData().getColumnCount());
      assertEquals("1 2 3 4 5 6 7", ids(rs, other));
      // maxRows 4 cuts the result to four rows even though the cursor reads in blocks of 3.
      s.setMaxRows(4);
      assertEquals("1 2 3 4", ids(s.executeQuery("SELECT id FROM cursored ORDER BY id"), other));
      PreparedStatement p = c.prepareStatement("SELECT id FROM cursored WHERE id > ? ORDER BY id");
      p.setFetchSize(2);
      p.setInt(1, 2);
      assertEquals("3 4 5 6 7", ids(p.executeQuery(), other));
      // Re-executing with a new parameter value must open a fresh result starting after 5.
      p.setInt(1, 5);
      assertEquals("6 7", ids(p.executeQuery(), other));
    }
  }

  /** "row=value" of the row a move went to, "-" when it went to none. */
  static String at(boolean moved, ResultSet rs) throws SQLException {
    // When a move fails, getRow is 0 because no row is current, so the text is "-0".
    return moved ? rs.getRow() + "=" + rs.getInt(1) : "-" + rs.getRow();
  }

  @Test
  void scrollInsensitiveResultSetsMoveAnywhere() throws SQLException {
    try (Connection c = DriverManager.getConnection(url);
         Statement s = c.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY)) {
      s.executeUpdate("CREATE TABLE scrolled (v INT)");
      for (int i = 1; i <= 7; i++) s.executeUpdate("INSERT INTO scrolled VALUES (" + i * 10 + ")");
      s.setFetchSize(2);
      ResultSet rs = s.executeQuery("SELECT v FROM scrolled ORDER BY v");
      // Traced over rows 10 to 70 read two at a time: last gives 7, previous 6, first 1,
      // absolute(5) 5, relative(-2) 3, then next twice gives 4 and 5. absolute(-2) is the second
      // row from the end, 6, and absolute(9) goes past the end, giving -0.
      assertEquals("7=70 6=60 1=10 5=50 3=30 4=40 5=50 6=60 -0", String.join(" ", at(rs.last(), rs), at(rs.previous(), rs),
        at(rs.first(), rs), at(rs.absolute(5), rs), at(rs.relative(-2), rs), at(rs.next(), rs), at(rs.next(), rs),
        at(rs.absolute(-2), rs), at(rs.absolute(9), rs)));
      // From after the last row, previous lands on the last row; from before the first, next lands
      // on the first.
      rs.afterLast();
      assertEquals("7=70", at(rs.previous(), rs));
      rs.beforeFirst();
      assertEquals("1=10", at(rs.next(), rs));
    }
  }

  /** Cancels s from another thread once this thread waits for a reply. */
  static void cancelOnceWaiting(Statement s) {
    // The caller's thread is polled every 10 ms until its stack shows a frame named receive, so
    // cancel is sent only while a reply is awaited. Exceptions in the helper thread are dropped.
    Thread main = Thread.currentThread();
    new Thread(() -> {
      try {
        while (Arrays.stream(main.getStackTrace()).noneMatch(f -> f.getMethodName().equals("receive"))) Thread.sleep(10);
        s.cancel();
      } catch (Exception e) {
      }
    }).start();
  }

  @Test
  void cancelFromAnotherThreadStopsAStatement() throws Exception {
    try (Connection c = DriverManager.getConnection(url); Statement s = c.createStatement()) {
      s.execute("SELECT 1"); // TEXTSIZE set, so the WAITFOR is the only request that waits for a reply
      // The 5-second preemptive limit is shorter than the 10-second WAITFOR, so the test fails
      // unless the cancel ends the wait. The cancelled execute must report SQLState HY008.
      assertTimeoutPreemptively(java.time.Duration.ofSeconds(5), () -> {
        cancelOnceWaiting(s);
        assertEquals("HY008", assertThrows(SQLException.class, () -> s.execute("WAITFOR DELAY '00:00:10'")).getSQLState());
      });
      // After the cancel, the same statement must still run queries normally.
      ResultSet rs = s.executeQuery("SELECT 42");
      assertTrue(rs.next());
      assertEquals(42, rs.getInt(1));
    }
  }

  @Test
  void cancelOfAnIdleStatementLeavesAnotherRunning() throws Exception {
    try (Connection c = DriverManager.getConnection(url); Statement idle = c.createStatement(); Statement s = c.createStatement()) {
      s.execute("SELECT 1");
      // The cancel fires while s waits in receive but targets idle, so s must finish its
      // one-second WAITFOR and return false, meaning no result set.
      cancelOnceWaiting(idle);
      assertFalse(s.execute("WAITFOR DELAY '00:00:01'"));
    }
  }

  @Test
  void passwordAboveAsciiOrNoneLogsIn() throws SQLException {
    // Two extra servers, one with a password containing a non-ASCII character and one with an
    // empty password. finally closes both even if a login fails.
    TdsStandIn cafe = new TdsStandIn(0, "sa", "caf\u00e9"), none = new TdsStandIn(0, "sa", "");
    SQLServerDataSource ds = new SQLServerDataSource();
    ds.setServerName("localhost");
    ds.setPortNumber(none.getPort());
    try (Connection c = DriverManager.getConnection("jdbc:sqlserver://localhost:" + cafe.getPort(), "sa", "caf\u00e9");
         Connection d = ds.getConnection("sa", null)) {
      assertFalse(c.isClosed() || d.isClosed());
    } finally {
      cafe.close();
      none.close();
    }
  }

  @Test
  void scrollingRowsOfNoServerCursor() throws SQLException {
    for (String mode : new String[] {"direct", "cursor"}) {
      try (Connection c = DriverManager.getConnection(url + ";selectMethod=" + mode);
           Statement s = c.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY)) {
        ResultSet rs = s.executeQuery("VALUES (10), (20), (30)");
        // absolute(4) goes past the three rows and gives -0. The same moves must give the same
        // rows in both select methods.
        assertEquals("3=30 3=30 1=10 -0", String.join(" ", at(rs.absolute(3), rs), at(rs.last(), rs), at(rs.first(), rs),
          at(rs.absolute(4), rs)), mode);
      }
    }
  }
}
