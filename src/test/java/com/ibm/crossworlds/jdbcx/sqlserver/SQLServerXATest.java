/*
 * Shares one TdsStandIn server and one SQLServerDataSource across the class, with the table booked
 * created once in start. Tests check that the data source survives a round trip through its JNDI
 * Reference, and run XA branches with work and count. They also check the error codes XAResource
 * gives for bad xids, flags and call order, and read a spy log written while a branch runs. Each
 * test uses its own k values, so row counts stay exact in any test order.
 */
package com.ibm.crossworlds.jdbcx.sqlserver;

import static org.junit.jupiter.api.Assertions.*;

import com.ibm.crossworlds.jdbcx.base.BaseXAConnection;
import com.ibm.crossworlds.jdbcx.base.BaseXid;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.List;

import javax.sql.XAConnection;
import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.TdsStandIn;

/** The SQL Server data source, its JNDI reference, XA transactions and spy logging against the TDS stand-in. */
public class SQLServerXATest {
  static TdsStandIn server;
  static SQLServerDataSource ds = new SQLServerDataSource();

  @BeforeAll
  static void start() throws Exception {
    server = new TdsStandIn(0, "sa", "secret");
    ds.setServerName("localhost");
    ds.setPortNumber(server.getPort());
    ds.setDatabaseName("pubs");
    ds.setUser("sa");
    ds.setPassword("secret");
    ds.setSendStringParametersAsUnicode(false);
    ds.setProgramName("xatest");
    ds.setHostProcess(42);
    ds.setNetAddress("0000000000AB");
    ds.setWSID("ws1");
    try (Connection c = ds.getConnection()) {
      c.createStatement().execute("create table booked (k int)");
    }
  }

  @AfterAll
  static void stop() {
    server.close();
  }

  static int count(int k) throws Exception {
    // Uses its own connection, so rows of a branch not yet committed count as 0.
    try (Connection c = ds.getConnection(); ResultSet rs = c.createStatement().executeQuery("select count(*) from booked where k = " + k)) {
      rs.next();
      return rs.getInt(1);
    }
  }

  /** start (flags), an insert of k on the XA connection's logical connection, end; the resource. */
  static XAResource work(XAConnection xc, Xid xid, int flags, int k) throws Exception {
    XAResource xa = xc.getXAResource();
    // flags lets joinAndOnePhaseCommit pass TMJOIN to add a second piece of work to a branch
    // already started and ended.
    xa.start(xid, flags);
    try (Connection c = xc.getConnection()) {
      c.createStatement().executeUpdate("insert into booked values (" + k + ")");
    }
    xa.end(xid, XAResource.TMSUCCESS);
    return xa;
  }

  /**
   * Includes selectMethod and codePageOverride, which start never sets, so default values must
   * also survive the reference round trip.
   */
  static List<Object> properties(SQLServerDataSource d) {
    return Arrays.asList(d.getServerName(), d.getPortNumber(), d.getDatabaseName(), d.getUser(), d.getPassword(), d.getSelectMethod(),
      d.getSendStringParametersAsUnicode(), d.getProgramName(), d.getHostProcess(), d.getNetAddress(), d.getWSID(), d.getCodePageOverride());
  }

  @Test
  void referenceGivesBackAConnectingDataSource() throws Exception {
    SQLServerDataSource back = (SQLServerDataSource) new SQLServerDataSourceFactory().getObjectInstance(ds.getReference(), null, null, null);
    assertEquals(properties(ds), properties(back));
    try (Connection c = back.getConnection(); ResultSet rs = c.createStatement().executeQuery("select count(*) from booked")) {
      assertTrue(rs.next());
    }
  }

  @Test
  void twoPhaseCommitAndRollback() throws Exception {
    for (int k = 1; k <= 2; k++) {
      Xid xid = new BaseXid(0x1234, new byte[] {1, (byte) k}, new byte[] {9});
      // Passes explicit credentials here; the wrong password at the end must fail in
      // getXAConnection itself.
      XAConnection xc = ds.getXAConnection("sa", "secret");
      XAResource xa = work(xc, xid, XAResource.TMNOFLAGS, k);
      assertEquals(XAResource.XA_OK, xa.prepare(xid));
      assertEquals(0, count(k));
      assertTrue(Arrays.asList(xa.recover(XAResource.TMSTARTRSCAN | XAResource.TMENDRSCAN)).contains(xid));
      if (k == 1) xa.commit(xid, false);
      else xa.rollback(xid);
      assertEquals(k == 1 ? 1 : 0, count(k));
      assertFalse(Arrays.asList(xa.recover(XAResource.TMSTARTRSCAN)).contains(xid));
      xc.close();
    }
    assertThrows(SQLException.class, () -> ds.getXAConnection("sa", "wrong"));
  }

  @Test
  void joinAndOnePhaseCommit() throws Exception {
    Xid xid = new BaseXid(7, new byte[] {3}, new byte[] {3});
    XAConnection xc = ds.getXAConnection();
    work(xc, xid, XAResource.TMNOFLAGS, 3);
    // The same XAConnection and xid: TMJOIN adds the insert of 4 to the branch holding 3. Neither
    // row shows before the commit, and the one-phase commit publishes both.
    XAResource xa = work(xc, xid, XAResource.TMJOIN, 4);
    assertEquals(0, count(3) + count(4));
    xa.commit(xid, true);
    xc.close();
    assertEquals(Arrays.asList(1, 1), Arrays.asList(count(3), count(4)));
  }

  /** The framework's xid and scan rules, the driver's second start, the server's codes. */
  @Test
  void xaErrorCodes() throws Exception {
    XAConnection xc = ds.getXAConnection();
    XAResource xa = xc.getXAResource();
    Xid xid = new BaseXid(7, new byte[] {5}, new byte[] {5});
    // A null xid and a global id of 65 bytes, one over the 64 that XA allows, are both invalid
    // arguments.
    assertEquals(XAException.XAER_INVAL, assertThrows(XAException.class, () -> xa.start(null, XAResource.TMNOFLAGS)).errorCode);
    assertEquals(XAException.XAER_INVAL,
      assertThrows(XAException.class, () -> xa.start(new BaseXid(7, new byte[65], new byte[] {1}), XAResource.TMNOFLAGS)).errorCode);
    // A complete scan in one call. After it, an end flag alone, or a flag recover does not accept,
    // is invalid.
    xa.recover(XAResource.TMSTARTRSCAN | XAResource.TMENDRSCAN);
    assertEquals(XAException.XAER_INVAL, assertThrows(XAException.class, () -> xa.recover(XAResource.TMENDRSCAN)).errorCode);
    assertEquals(XAException.XAER_INVAL, assertThrows(XAException.class, () -> xa.recover(XAResource.TMJOIN)).errorCode);
    // Start, continue with TMNOFLAGS, then end is a valid three-step scan; a further TMNOFLAGS has
    // no open scan to continue.
    xa.recover(XAResource.TMSTARTRSCAN);
    xa.recover(XAResource.TMNOFLAGS);
    xa.recover(XAResource.TMENDRSCAN);
    assertEquals(XAException.XAER_INVAL, assertThrows(XAException.class, () -> xa.recover(XAResource.TMNOFLAGS)).errorCode);
    assertEquals(XAException.XAER_NOTA, assertThrows(XAException.class, () -> xa.commit(xid, false)).errorCode);
    xa.start(xid, XAResource.TMNOFLAGS);
    // A second start of an active xid is a protocol error, and so is a two-phase commit of a
    // branch never prepared. The rollback then clears the branch before close.
    assertEquals(XAException.XAER_PROTO, assertThrows(XAException.class, () -> xa.start(xid, XAResource.TMNOFLAGS)).errorCode);
    xa.end(xid, XAResource.TMSUCCESS);
    assertEquals(XAException.XAER_PROTO, assertThrows(XAException.class, () -> xa.commit(xid, false)).errorCode);
    xa.rollback(xid);
    xc.close();
  }

  @Test
  void spyLogsTheXACalls(@TempDir Path dir) throws Exception {
    // Builds a fresh copy from the reference, so the spy setting stays off the shared ds.
    SQLServerDataSource spied = (SQLServerDataSource) new SQLServerDataSourceFactory().getObjectInstance(ds.getReference(), null, null, null);
    Path log = dir.resolve("spy.log");
    spied.setSpyAttributes("log=(file)" + log);
    XAConnection xc = spied.getXAConnection();
    // With spy attributes set, getXAConnection hands back a wrapper rather than the driver's own
    // BaseXAConnection.
    assertFalse(xc instanceof BaseXAConnection);
    Xid xid = new BaseXid(7, new byte[] {6}, new byte[] {6});
    assertEquals(XAResource.XA_OK, work(xc, xid, XAResource.TMNOFLAGS, 6).prepare(xid));
    xc.getXAResource().rollback(xid);
    xc.close();
    String text = Files.readString(log);
    // The log must name each call and its result: OK (1) is the insert's update count, and OK (0)
    // is the XA_OK that prepare returns.
    for (String s : new String[] {"DataSource.getXAConnection()", "XAResource.start(Xid, int)", "Statement.executeUpdate(String)", "OK (1)",
                                  "XAResource.prepare(Xid)", "OK (0)", "XAResource.rollback(Xid)", "XAConnection.close()"})
      assertTrue(text.contains(s), s);
  }
}
