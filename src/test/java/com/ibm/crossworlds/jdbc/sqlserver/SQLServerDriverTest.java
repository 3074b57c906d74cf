package com.ibm.crossworlds.jdbc.sqlserver;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.math.BigDecimal;
import java.sql.*;
import java.util.Arrays;

import org.junit.jupiter.api.*;

import standin.TdsStandIn;

/** The jobs of the SQL Server driver, through DriverManager against the TDS stand-in. */
class SQLServerDriverTest {
  static TdsStandIn server;
  static String url;

  @BeforeAll
  static void start() throws Exception {
    Class.forName("com.ibm.crossworlds.jdbc.sqlserver.SQLServerDriver");
    server = new TdsStandIn(0, "sa", "secret");
    url = "jdbc:sqlserver://localhost:" + server.getPort() + ";user=sa;password=secret";
  }

  @AfterAll
  static void stop() {
    server.close();
  }

  @Test
  void mainPrintsDriverInformation() {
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
    SQLException e = assertThrows(SQLException.class, () -> DriverManager.getConnection(url.replace("secret", "wrong")));
    assertEquals("08001", e.getSQLState());
    assertTrue(e.getNextException().getMessage().contains("Login failed"));
  }

  @Test
  void propertyInfoListsTheDriversProperties() throws SQLException {
    DriverPropertyInfo[] infos = DriverManager.getDriver(url).getPropertyInfo(url, null);
    String names = Arrays.toString(Arrays.stream(infos).map(i -> i.name).toArray());
    assertTrue(names.contains("databaseName") && names.contains("selectMethod") && names.contains("WSID"), names);
    assertEquals("sa", Arrays.stream(infos).filter(i -> i.name.equals("user")).findFirst().get().value);
  }

  @Test
  void ddlAndUpdateCounts() throws SQLException {
    try (Connection c = DriverManager.getConnection(url); Statement s = c.createStatement()) {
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
      char[] longText = new char[9000];
      Arrays.fill(longText, 'x');
      s.executeUpdate("INSERT INTO kinds VALUES (-7, 300, 100, 9000000000, 1, -12.34, 1.5, 2.25, 'ab', 'vc', '"
        + new String(longText) + "', X'0102', X'0A0B0C', X'" + "FF".repeat(5000) + "', '2001-02-03 04:05:06.007')");
      s.executeUpdate("INSERT INTO kinds (i) VALUES (NULL)");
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
      SQLException e = assertThrows(SQLException.class, () -> s.executeQuery("SELECT * FROM no_such_table"));
      assertTrue(e.getMessage().toUpperCase().contains("NO_SUCH_TABLE"), e.getMessage());
      s.execute("USE other");
      assertTrue(s.getWarnings().getMessage().contains("Changed database context"));
    }
  }

  @Test
  void transactions() throws SQLException {
    try (Connection c = DriverManager.getConnection(url); Statement s = c.createStatement();
         Connection other = DriverManager.getConnection(url); Statement o = other.createStatement()) {
      s.executeUpdate("CREATE TABLE tx (a INT)");
      c.setTransactionIsolation(Connection.TRANSACTION_SERIALIZABLE);
      c.setAutoCommit(false);
      s.executeUpdate("INSERT INTO tx VALUES (1)");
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
      assertEquals(11, md.getColumnDisplaySize(1));
      assertEquals(Types.VARCHAR, md.getColumnType(2));
      assertEquals(12, md.getColumnDisplaySize(2));
      DatabaseMetaData dmd = c.getMetaData();
      assertEquals("Microsoft SQL Server", dmd.getDatabaseProductName());
      assertTrue(dmd.getDatabaseProductVersion().startsWith("Microsoft SQL Server  8.00"), dmd.getDatabaseProductVersion());
    }
  }
}
