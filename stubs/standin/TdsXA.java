/*
 * Part of the TDS STAND-IN (see TdsStandIn), not a SQL Server: the XA procedures master..xp_jdbc_* and the
 * transaction-manager request (message type 14), served over H2 transactions. Nothing is canned.
 *
 * An xid travels as the varbinary SQLServerImplXAResource writes: INT32 LE format id, BYTE gtrid length,
 * BYTE bqual length, gtrid, bqual. A branch is known by these bytes and owns its own H2 connection
 * (auto-commit off). Each procedure answers an XA code as its RETURNSTATUS: 0 XA_OK, 3 XA_RDONLY,
 * 100 XA_RBROLLBACK, -4 XAER_NOTA, -6 XAER_PROTO, -8 XAER_DUPID.
 *   xp_jdbc_open, xp_jdbc_close: no parameters; 0.
 *   xp_jdbc_start(xid, flags, cookie OUTPUT): TMNOFLAGS makes a new branch (-8 when known), TMJOIN or
 *     TMRESUME takes a known one (-4 when not, -6 when prepared); the cookie is the xid bytes.
 *   xp_jdbc_end(xid, flags): one start fewer is active on the branch (-6 when none); TMFAIL marks it
 *     rollback-only.
 *   xp_jdbc_prepare(xid, 0): -6 while a start is active or when prepared; a rollback-only branch rolls back
 *     (100), one that changed nothing commits (3), else H2's PREPARE COMMIT puts it in doubt (0). H2 lists it
 *     in IN_DOUBT, but only its own connection ends it cleanly, so the branch keeps that connection.
 *   xp_jdbc_commit(xid, flags): TMONEPHASE commits a branch not prepared, 0 a prepared one (else -6).
 *   xp_jdbc_rollback(xid, 0): rolls back a branch without an active start (else -6).
 *   xp_jdbc_forget(xid, 0): -6, as no branch ends heuristically here.
 *   xp_jdbc_recover(flags, xids OUTPUT): the count of prepared branches (of every session) and their xid
 *     bytes one after another.
 * Transaction manager request: USHORT 1, USHORT length, cookie. The cookie of a branch points the session's
 * work at the branch's connection (in the session's current schema); length 0 points it back at its own.
 * The answer is a DONE. A session that ends enlisted leaves the branch to the XA calls.
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.sql.*;
import java.util.*;

final class TdsXA {
  private static String footprint = "$Revision:   1.0.0.0  $";

  static final int JOIN_RESUME = 0x08200000, FAIL = 0x20000000, ONEPHASE = 0x40000000;

  /** A global transaction branch on its own H2 connection; active counts its starts not yet ended. */
  static final class Branch {
    final byte[] xid;
    final Connection con;
    int active;
    boolean prepared, failed;

    Branch(byte[] xid, Connection con) throws SQLException {
      this.xid = xid;
      this.con = con;
      con.setAutoCommit(false);
    }
  }

  final TdsStandIn srv;
  final Map<String, Branch> branches = new HashMap<>();
  /** the own H2 connection of each enlisted session */
  final Map<TdsStandIn.Session, Connection> own = new HashMap<>();

  TdsXA(TdsStandIn srv) { this.srv = srv; }

  /** xp_jdbc_<op> (op lower-cased) with its parameters; answers the XA code. */
  synchronized int call(String op, List<TdsStandIn.Param> ps) throws SQLException {
    if (op.equals("open") || op.equals("close")) return 0;
    if (op.equals("recover")) {
      ByteArrayOutputStream xids = new ByteArrayOutputStream();
      int n = 0;
      for (Branch b : branches.values()) if (b.prepared) { xids.write(b.xid, 0, b.xid.length); n++; }
      ps.get(1).value = xids.toByteArray();
      return n;
    }
    byte[] xid = (byte[]) ps.get(0).value;
    int flags = (Integer) ps.get(1).value;
    String key = HexFormat.of().formatHex(xid);
    Branch b = branches.get(key);
    if (op.equals("start") && (flags & JOIN_RESUME) == 0) {
      if (b != null) return -8;
      branches.put(key, b = new Branch(xid, DriverManager.getConnection(srv.url)));
    }
    if (b == null) return -4;
    switch (op) {
      case "start":
        if (b.prepared) return -6;
        b.active++;
        ps.get(2).value = xid;
        return 0;
      case "end":
        if (b.active == 0) return -6;
        b.active--;
        b.failed |= (flags & FAIL) != 0;
        return 0;
      case "prepare":
        if (b.active > 0 || b.prepared) return -6;
        if (b.failed) return finish(key, b, false, 100);
        try (Statement st = b.con.createStatement()) {
          try (ResultSet r = st.executeQuery("SELECT CONTAINS_UNCOMMITTED FROM INFORMATION_SCHEMA.SESSIONS WHERE SESSION_ID = SESSION_ID()")) {
            if (r.next() && !r.getBoolean(1)) return finish(key, b, true, 3);
          }
          st.execute("PREPARE COMMIT XA" + key);
        }
        b.prepared = true;
        return 0;
      case "commit":
        if (b.active > 0 || b.prepared == (flags == ONEPHASE)) return -6;
        return finish(key, b, !b.failed, b.failed ? 100 : 0);
      case "rollback":
        return b.active > 0 ? -6 : finish(key, b, false, 0);
      case "forget":
        return -6;
      default:
        throw new SQLException("Could not find stored procedure 'master..xp_jdbc_" + op + "'.", "42000", 2812);
    }
  }

  /** Ends branch b: commits or rolls back its connection and closes it; answers rc. */
  int finish(String key, Branch b, boolean commit, int rc) throws SQLException {
    branches.remove(key);
    try (Connection c = b.con) {
      if (commit) c.commit();
      else c.rollback();
    }
    return rc;
  }

  /** A transaction manager request of session s (see the top). */
  synchronized void enlist(TdsStandIn.Session s, ByteBuffer m) throws SQLException {
    m.getShort();
    byte[] cookie = new byte[m.getShort() & 0xFFFF];
    m.get(cookie);
    unenlist(s);
    if (cookie.length == 0) return;
    Branch b = branches.get(HexFormat.of().formatHex(cookie));
    if (b == null || b.prepared) throw new SQLException("The transaction of the cookie is not active.", "25000", 8525);
    b.con.setSchema(s.h2.getSchema());
    own.put(s, s.h2);
    s.h2 = b.con;
  }

  /** Points an enlisted session back at its own connection. */
  synchronized void unenlist(TdsStandIn.Session s) {
    Connection c = own.remove(s);
    if (c != null) s.h2 = c;
  }
}
