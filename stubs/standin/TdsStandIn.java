/*
 * STAND-IN SERVER, not a SQL Server: a SQL Server cannot run here, so this small TDS 7.1 server
 * serves the requests the SQL Server driver of this project sends, on a loopback port. It checks
 * logins against the user and password it was started with, hands every SQL batch to an in-memory
 * H2 database (MODE=MSSQLServer, one per server, one H2 connection per client session) and encodes
 * H2's real results, counts, errors and warnings back as TDS tokens. Nothing is canned.
 *
 * RPC requests (type 3, calls separated by 0x80) serve sp_executesql, sp_prepexec, sp_prepare,
 * sp_execute and sp_unprepare (handles kept per session; @names declared in the definitions are
 * bound as H2 parameters) and user procedures. Each call answers its statement's results (ended by
 * DONEINPROC), RETURNSTATUS, a RETURNVALUE per OUTPUT parameter (in the type it was sent as; text
 * types as varchar, nvarchar, varbinary) and DONEPROC without a count.
 * Server cursors: sp_cursoropen, sp_cursorprepare, sp_cursorprepexec and sp_cursorexecute read a
 * query's rows into the cursor and answer only its COLMETADATA (with a hidden trailing ROWSTAT int
 * column), the handle and the row count (-1 unless static or keyset); any other statement runs
 * directly with cursor 0. sp_cursorfetch answers the block its fetch type (NEXT or ABSOLUTE), rownum
 * and nrows pick as COLMETADATA and ROWs; sp_cursorclose, sp_cursorunprepare.
 * User procedures: an RPC to a name (the part after its last '.') runs "CALL name(?, ...)" in H2
 * with every parameter of the call in order (output-only ones NULL), so a procedure is an H2
 * function, e.g. a CREATE ALIAS of a Java method. Column 1 of the first row of its result is the
 * return status (NULL = 0), columns 2... the values of the OUTPUT parameters in order (a parameter
 * without a column returns what it was sent). A function returning a ResultSet gives several
 * columns (H2 calls it once more while preparing the CALL, with 0 and NULL arguments), e.g.
 *   public static ResultSet addsub(int a, int b, Integer sum, Integer diff) {
 *     SimpleResultSet s = new SimpleResultSet(); ... s.addRow(a > b ? 1 : 0, a + b, a - b); return s; }
 *   CREATE ALIAS addsub FOR "pkg.Cls.addsub"   then   {? = call addsub(?, ?, ?, ?)}
 * XA: master..xp_jdbc_* calls and transaction manager requests (type 14) are TdsXA's (conventions there).
 *
 * Start:  mvn -q test-compile exec:java -Dexec.classpathScope=test -Dexec.mainClass=standin.TdsStandIn
 *         -Dexec.args="<port> <user> <password>"      (e.g. "1433 sa secret"; port 0 = any free port)
 * Tests:  TdsStandIn s = new TdsStandIn(0, "sa", "secret"); ... s.getPort() ... s.close();
 */
package standin;

import java.io.*;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.net.*;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.sql.*;
import java.time.*;
import java.time.temporal.ChronoUnit;
import java.util.*;
import java.util.concurrent.*;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TdsStandIn {
  private static String footprint = "$Revision:   1.0.0.0  $";

  // Message types (packet header byte 0).
  static final int BATCH = 1, RPC = 3, ATTENTION = 6, LOGOUT = 13, LOGIN = 16, REPLY = 4;
  // Tokens.
  static final int COLMETADATA = 0x81, ERROR = 0xAA, INFO = 0xAB, LOGINACK = 0xAD, ROW = 0xD1, ENVCHANGE = 0xE3, DONE = 0xFD,
    RETURNSTATUS = 0x79, RETURNVALUE = 0xAC, DONEPROC = 0xFE, DONEINPROC = 0xFF;
  // Done status bits.
  static final int MORE = 0x01, FAILED = 0x02, COUNT = 0x10, ATTN = 0x20;
  // TDS data types.
  static final int INTN = 0x26, BITN = 0x68, DECIMALN = 0x6A, NUMERICN = 0x6C, FLTN = 0x6D, DATETIMN = 0x6F, TEXT = 0x23, NTEXT = 0x63, IMAGE = 0x22,
    BIGCHAR = 0xAF, BIGVARCHAR = 0xA7, NCHAR = 0xEF, NVARCHAR = 0xE7, BIGBINARY = 0xAD, BIGVARBINARY = 0xA5;
  // LCID 0x0409, flags ignore case/kana/width, sort id 52 (code page 1252).
  static final byte[] COLLATION = {0x09, 0x04, (byte) 0xD0, 0x00, 0x34};
  static final Charset CP1252 = Charset.forName("windows-1252"), UCS2 = StandardCharsets.UTF_16LE;
  static final LocalDate DAY0 = LocalDate.of(1900, 1, 1);
  static final AtomicInteger SEQ = new AtomicInteger();
  // The T-SQL the driver sends that H2 does not know; each match is a statement of its own.
  static final Pattern SPECIAL = Pattern.compile("(?i)(?:SET\\s+TEXTSIZE\\s+(-?\\d+)|SET\\s+FMTONLY\\s+(ON|OFF)"
    + "|SET\\s+IMPLICIT_TRANSACTIONS\\s+(ON|OFF)"
    + "|SET\\s+TRANSACTION\\s+ISOLATION\\s+LEVEL\\s+(READ\\s+UNCOMMITTED|READ\\s+COMMITTED|REPEATABLE\\s+READ|SERIALIZABLE)"
    + "|(IF\\s+@@TRANCOUNT\\s*>\\s*0\\s+)?(BEGIN|COMMIT|ROLLBACK)\\s+TRAN(?:SACTION)?"
    + "|USE\\s+\\[?(\\w+)\\]?|WAITFOR\\s+DELAY\\s+'(\\d+):(\\d+):(\\d+(?:\\.\\d+)?)')(?![\\w@#$])");
  static final Pattern DML = Pattern.compile("(?i)\\s*(INSERT|UPDATE|DELETE|MERGE)\\b");
  // Quoted text and bracketed names (skipped) or @names in RPC statement text.
  static final Pattern MARKER = Pattern.compile("'(?:[^']|'')*'|\"[^\"]*\"|\\[[^\\]]*]|@@?\\w+"), NAME = Pattern.compile("@\\w+");

  final ServerSocket server;
  final String user, password, url;
  final Set<Session> sessions = ConcurrentHashMap.newKeySet();
  final TdsXA xa = new TdsXA(this);

  /** Binds the loopback address:port (0 = ephemeral) and serves each client session in daemon threads. */
  public TdsStandIn(int port, String user, String password) {
    this.user = user;
    this.password = password;
    url = "jdbc:h2:mem:tds" + SEQ.incrementAndGet() + "_" + System.nanoTime() + ";MODE=MSSQLServer;DB_CLOSE_DELAY=-1";
    try {
      server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
    daemon(() -> {
      try {
        while (true) new Session(server.accept());
      } catch (IOException e) {
        // server socket closed
      }
    }, "tds-standin-" + getPort());
  }

  public int getPort() { return server.getLocalPort(); }

  /** Stops accepting, ends every session and drops the H2 database. */
  public void close() {
    try { server.close(); } catch (IOException e) { }
    for (Session s : sessions) s.end();
    try (Connection c = DriverManager.getConnection(url); Statement s = c.createStatement()) {
      s.execute("SHUTDOWN");
    } catch (SQLException e) { }
  }

  public static void main(String[] args) throws InterruptedException {
    TdsStandIn s = new TdsStandIn(Integer.parseInt(args[0]), args[1], args[2]);
    System.out.println("TDS stand-in listening on " + s.server.getInetAddress().getHostAddress() + ":" + s.getPort());
    Thread.currentThread().join();
  }

  static void daemon(Runnable r, String name) {
    Thread t = new Thread(r, name);
    t.setDaemon(true);
    t.start();
  }

  /** Splits a batch at top-level ';' and around the SPECIAL statements; quotes, brackets and comments are skipped. */
  static List<String> split(String s) {
    List<String> out = new ArrayList<>();
    Matcher m = SPECIAL.matcher(s);
    int start = 0, n = s.length();
    for (int i = 0; i < n; i++) {
      char c = s.charAt(i);
      if (c == '\'' || c == '"' || c == '[') {
        if ((i = s.indexOf(c == '[' ? ']' : c, i + 1)) < 0) break;
      } else if (s.startsWith("--", i)) {
        if ((i = s.indexOf('\n', i)) < 0) break;
      } else if (s.startsWith("/*", i)) {
        if ((i = s.indexOf("*/", i + 2) + 1) < 1) break;
      } else if (c == ';') {
        add(out, s.substring(start, i));
        start = i + 1;
      } else if (Character.isLetter(c) && (i == 0 || !Character.isLetterOrDigit(s.charAt(i - 1)) && "_@#$".indexOf(s.charAt(i - 1)) < 0)
                 && m.region(i, n).lookingAt()) {
        add(out, s.substring(start, i));
        add(out, m.group());
        start = m.end();
        i = start - 1;
      }
    }
    add(out, s.substring(start));
    return out;
  }

  static void add(List<String> l, String s) {
    if (!(s = s.trim()).isEmpty()) l.add(s);
  }

  /** How a column or value goes on the wire: TDS type, length field, precision, scale and JDBC type. */
  record Col(int type, int len, int prec, int scale, int jdbc) {
    Col(int type, int len, int jdbc) { this(type, len, 0, 0, jdbc); }

    boolean isLong() { return type == TEXT || type == NTEXT || type == IMAGE; }

    boolean isUnicode() { return type == NCHAR || type == NVARCHAR || type == NTEXT; }

    boolean isShort() { return type == BIGCHAR || type == BIGVARCHAR || type == NCHAR || type == NVARCHAR || type == BIGBINARY || type == BIGVARBINARY; }

    boolean hasCollation() { return type == BIGCHAR || type == BIGVARCHAR || type == NCHAR || type == NVARCHAR || type == TEXT || type == NTEXT; }
  }

  /** The TDS type a SQL Server 2000 would use for an H2 column of JDBC type t, precision p and scale s. */
  static Col col(int t, long p, int s) {
    switch (t) {
      case Types.TINYINT: return new Col(INTN, 1, t);
      case Types.SMALLINT: return new Col(INTN, 2, t);
      case Types.INTEGER: return new Col(INTN, 4, t);
      case Types.BIGINT: return new Col(INTN, 8, t);
      case Types.BIT: case Types.BOOLEAN: return new Col(BITN, 1, t);
      case Types.REAL: return new Col(FLTN, 4, t);
      case Types.FLOAT: case Types.DOUBLE: return new Col(FLTN, 8, t);
      case Types.DECIMAL: case Types.NUMERIC:
        int q = p < 1 || p > 38 ? 38 : (int) p;
        return new Col(DECIMALN, q < 10 ? 5 : q < 20 ? 9 : q < 29 ? 13 : 17, q, Math.min(Math.max(s, 0), q), t);
      case Types.DATE: case Types.TIME: case Types.TIMESTAMP: case Types.TIMESTAMP_WITH_TIMEZONE:
        return new Col(DATETIMN, 8, t);
      case Types.CHAR: return p <= 8000 ? new Col(BIGCHAR, (int) Math.max(p, 1), t) : new Col(TEXT, Integer.MAX_VALUE, t);
      case Types.NCHAR: return p <= 4000 ? new Col(NCHAR, 2 * (int) Math.max(p, 1), t) : new Col(NTEXT, Integer.MAX_VALUE - 1, t);
      case Types.NVARCHAR: case Types.LONGNVARCHAR: case Types.NCLOB:
        return p <= 4000 && t == Types.NVARCHAR ? new Col(NVARCHAR, 2 * (int) Math.max(p, 1), t) : new Col(NTEXT, Integer.MAX_VALUE - 1, t);
      case Types.BINARY: return p <= 8000 ? new Col(BIGBINARY, (int) Math.max(p, 1), t) : new Col(IMAGE, Integer.MAX_VALUE, t);
      case Types.VARBINARY: case Types.LONGVARBINARY: case Types.BLOB:
        return p <= 8000 && t == Types.VARBINARY ? new Col(BIGVARBINARY, (int) Math.max(p, 1), t) : new Col(IMAGE, Integer.MAX_VALUE, t);
      case Types.CLOB: case Types.LONGVARCHAR: return new Col(TEXT, Integer.MAX_VALUE, t);
      default: // VARCHAR and every other H2 type as its text
        return p <= 8000 && (p > 0 || t == Types.VARCHAR) ? new Col(BIGVARCHAR, (int) Math.max(p, 1), t) : new Col(TEXT, Integer.MAX_VALUE, t);
    }
  }

  /** One parameter of an RPC call: status (1 = output), the type its RETURNVALUE takes, the value. */
  static final class Param {
    int status;
    Col col;
    Object value;
  }

  /** A statement prepared in H2 from RPC text; order gives, per ?, the index of the declared @name bound to it. */
  record Prep(PreparedStatement st, String sql, List<Integer> order) { }

  static final Col ROWSTAT = new Col(INTN, 4, Types.INTEGER);

  /** A server cursor: COLMETADATA body, column types, rows, scroll option, first row and size of the last block. */
  static final class Cursor {
    byte[] meta;
    Col[] cs;
    final List<Object[]> rows = new ArrayList<>();
    int scroll, start, n = 1;
  }

  static int u8(ByteBuffer b) { return b.get() & 0xFF; }

  /** Reads an RPC parameter as TDSRPCParameter writes it: name, status, TYPE_INFO, value (no text pointer). */
  static Param param(ByteBuffer b) {
    Param p = new Param();
    b.position(2 * u8(b) + b.position()); // name
    p.status = u8(b);
    int t = u8(b);
    Col w = new Col(t, 0, 0);
    int len = w.isLong() ? b.getInt() : w.isShort() ? b.getShort() & 0xFFFF : u8(b), prec = 0, scale = 0;
    if (t == DECIMALN || t == NUMERICN) { prec = u8(b); scale = u8(b); }
    if (w.hasCollation()) b.position(b.position() + 5);
    int n = w.isLong() ? b.getInt() : w.isShort() ? b.getShort() : u8(b);
    byte[] d = new byte[Math.max(n, 0)];
    b.get(d);
    ByteBuffer v = ByteBuffer.wrap(d).order(ByteOrder.LITTLE_ENDIAN);
    if (n > 0 || n == 0 && (w.isLong() || w.isShort())) p.value = switch (t) {
      case INTN -> n == 1 ? (Object) (d[0] & 0xFF) : n == 2 ? (Object) v.getShort() : n == 4 ? (Object) v.getInt() : v.getLong();
      case BITN -> d[0] != 0;
      case FLTN -> n == 4 ? (Object) v.getFloat() : v.getDouble();
      case DECIMALN, NUMERICN -> {
        byte[] m = new byte[n - 1];
        for (int k = 1; k < n; k++) m[n - 1 - k] = d[k];
        yield new BigDecimal(d[0] == 0 ? new BigInteger(1, m).negate() : new BigInteger(1, m), scale);
      }
      case DATETIMN -> DAY0.plusDays(v.getInt()).atStartOfDay().plusNanos(Math.round(v.getInt() / 0.3) * 1000000L);
      case IMAGE, BIGBINARY, BIGVARBINARY -> d;
      default -> new String(d, w.isUnicode() ? UCS2 : CP1252);
    };
    p.col = t == TEXT || t == BIGCHAR || t == BIGVARCHAR ? new Col(BIGVARCHAR, 8000, Types.VARCHAR)
      : t == NTEXT || t == NCHAR || t == NVARCHAR ? new Col(NVARCHAR, 8000, Types.NVARCHAR)
      : t == IMAGE || t == BIGBINARY || t == BIGVARBINARY ? new Col(BIGVARBINARY, 8000, Types.VARBINARY)
      : new Col(t == NUMERICN ? DECIMALN : t, len, prec, scale, Types.TIMESTAMP); // a datetime is no TIME for fetch()
    return p;
  }

  /** One client connection: a reader thread that watches for attention, and a worker thread that serves requests in order. */
  final class Session {
    final Socket sock;
    final DataInputStream in;
    final OutputStream out;
    final BlockingQueue<byte[]> queue = new LinkedBlockingQueue<>(); // message type byte + payload; empty = end
    final Object lock = new Object();
    boolean busy;
    volatile boolean attn;
    volatile Statement running;
    Connection h2;
    String db = "master";
    int packetSize = 4096, textSize = Integer.MAX_VALUE;
    boolean fmtOnly, implicit;
    final Map<Integer, Prep> handles = new HashMap<>();
    final Map<Integer, Cursor> cursors = new HashMap<>();
    int lastHandle, lastCursor;

    Session(Socket sock) throws IOException {
      this.sock = sock;
      in = new DataInputStream(new BufferedInputStream(sock.getInputStream()));
      out = new BufferedOutputStream(sock.getOutputStream(), 16384);
      sessions.add(this);
      daemon(this::read, "tds-session-read");
      daemon(this::work, "tds-session");
    }

    /** Reads whole messages (packets up to the one with status bit 0x01); attention acts at once, the rest is queued. */
    void read() {
      try {
        while (true) {
          ByteArrayOutputStream msg = new ByteArrayOutputStream();
          byte[] h = new byte[8];
          do {
            in.readFully(h);
            byte[] b = new byte[((h[2] & 0xFF) << 8 | h[3] & 0xFF) - 8];
            in.readFully(b);
            if (msg.size() == 0) msg.write(h[0]);
            msg.write(b);
          } while ((h[1] & 1) == 0);
          if (h[0] == ATTENTION) attention();
          else {
            synchronized (lock) { busy = true; }
            queue.put(msg.toByteArray());
          }
        }
      } catch (Exception e) {
        queue.add(new byte[0]);
      }
    }

    /** Attention: stops the running request, whose reply then ends in DONE 0x20; when idle, a DONE 0x20 reply of its own. */
    void attention() {
      synchronized (lock) {
        if (!busy) {
          queue.add(new byte[] {ATTENTION});
          return;
        }
        attn = true;
        lock.notifyAll();
      }
      Statement st = running;
      if (st != null) try { st.cancel(); } catch (SQLException e) { }
    }

    void work() {
      try {
        for (byte[] m; (m = queue.take()).length > 0; ) {
          Reply r = new Reply();
          boolean open = true;
          try {
            open = serve(m[0], ByteBuffer.wrap(m, 1, m.length - 1).slice().order(ByteOrder.LITTLE_ENDIAN), r);
          } catch (IOException e) {
            throw e;
          } catch (Exception e) {
            r.msg(ERROR, 50000, 1, 16, String.valueOf(e));
            r.done(DONE, FAILED, 0);
          }
          boolean ack;
          synchronized (lock) {
            ack = attn || m[0] == ATTENTION;
            attn = busy = false;
          }
          r.end(ack);
          if (!open) break;
        }
      } catch (Exception e) {
        // socket gone
      }
      end();
    }

    void end() {
      sessions.remove(this);
      xa.unenlist(this);
      try { sock.close(); } catch (IOException e) { }
      try { if (h2 != null) h2.close(); } catch (SQLException e) { }
    }

    /** Answers one request message; false ends the session. RPC (3) and transaction-manager (14) requests join this switch. */
    boolean serve(int type, ByteBuffer b, Reply r) throws Exception {
      if (h2 == null && type != LOGIN) {
        r.msg(ERROR, 50000, 1, 16, "Login required");
        r.done(DONE, FAILED, 0);
        return false;
      }
      switch (type) {
        case LOGIN: return login(b, r);
        case BATCH: batch(UCS2.decode(b).toString(), r); return true;
        case RPC: rpc(b, r); return true;
        case LOGOUT: r.done(DONE, 0, 0); return false;
        case 14: xa.enlist(this, b); return true; // transaction manager
        case ATTENTION: return true;
        default:
          r.msg(ERROR, 50000, 1, 16, "Unsupported TDS message type " + type);
          r.done(DONE, FAILED, 0);
          return true;
      }
    }

    /** Login record per TDS 7.1: (offset, length in chars) pairs at 36..71 for host, user, password, app, server, -, -, language, database. */
    boolean login(ByteBuffer b, Reply r) throws SQLException {
      String u = field(b, 40, false), p = field(b, 44, true), dbName = field(b, 68, false);
      if (!u.equals(user) || !p.equals(password)) {
        r.msg(ERROR, 18456, 1, 14, "Login failed for user '" + u + "'.");
        r.done(DONE, FAILED, 0);
        return false;
      }
      h2 = DriverManager.getConnection(url);
      int size = b.getInt(8);
      if (!dbName.isEmpty()) use(dbName, r, false);
      r.collation();
      r.env(4, String.valueOf(packetSize = size >= 512 ? Math.min(size, 32767) : 4096), "4096");
      String prog = "SQL Server";
      r.tok(LOGINACK);
      r.u16(10 + 2 * prog.length());
      r.u8(1);
      r.raw(new byte[] {0x71, 0, 0, 1}); // TDS 7.1, read big-endian by the client
      r.bvar(prog);
      r.raw(new byte[] {8, 0, 0x07, (byte) 0xF7}); // version 8.0, build 2039
      r.done(DONE, 0, 0);
      return true;
    }

    /** A login string; the password is decoded by XOR 0xA5 then swapping the nibbles of each byte. */
    String field(ByteBuffer b, int at, boolean password) {
      int off = b.getShort(at) & 0xFFFF;
      byte[] s = new byte[2 * (b.getShort(at + 2) & 0xFFFF)];
      for (int i = 0; i < s.length; i++) {
        int x = b.get(off + i) & 0xFF ^ (password ? 0xA5 : 0);
        s[i] = (byte) (password ? x << 4 | x >> 4 : x);
      }
      return new String(s, UCS2);
    }

    /** USE db: an H2 schema of that name (made on first use) becomes the current one. */
    void use(String name, Reply r, boolean info) throws SQLException {
      try (Statement s = h2.createStatement()) {
        s.execute("CREATE SCHEMA IF NOT EXISTS \"" + name.toUpperCase().replace("\"", "\"\"") + "\"");
      }
      h2.setSchema(name.toUpperCase());
      r.env(1, name, db);
      db = name;
      if (info) r.msg(INFO, 5701, 1, 0, "Changed database context to '" + name + "'.");
    }

    /** Runs each statement of a batch; an error ends only its statement, as for statement-level errors. */
    void batch(String text, Reply r) throws Exception {
      for (String s : split(text)) {
        if (attn) return;
        Matcher m = SPECIAL.matcher(s);
        try {
          if (m.matches()) special(m, r);
          else exec(s, r);
        } catch (SQLException e) {
          if (attn) return;
          r.msg(ERROR, e.getErrorCode(), 1, 16, e.getMessage());
          r.done(DONE, FAILED, 0);
        }
      }
    }

    void special(Matcher m, Reply r) throws Exception {
      if (m.group(1) != null) {
        int n = Integer.parseInt(m.group(1));
        textSize = n == 0 ? 4096 : n < 0 ? Integer.MAX_VALUE : n;
      } else if (m.group(2) != null) {
        fmtOnly = m.group(2).equalsIgnoreCase("ON");
      } else if (m.group(3) != null) {
        h2.setAutoCommit(!(implicit = m.group(3).equalsIgnoreCase("ON")));
      } else if (m.group(4) != null) {
        String level = m.group(4).toUpperCase().replaceAll("\\s+", " ");
        try (Statement s = h2.createStatement(); ResultSet now = s.executeQuery("SELECT ISOLATION_LEVEL FROM INFORMATION_SCHEMA.SESSIONS WHERE SESSION_ID = SESSION_ID()")) {
          if (!now.next() || !level.equals(now.getString(1))) s.execute("SET SESSION CHARACTERISTICS AS TRANSACTION ISOLATION LEVEL " + level); // which commits an open transaction
        }
      } else if (m.group(6) != null) {
        String k = m.group(6).toUpperCase();
        if (k.equals("BEGIN")) {
          h2.setAutoCommit(false);
        } else {
          if (!h2.getAutoCommit()) {
            if (k.equals("COMMIT")) h2.commit();
            else h2.rollback();
          }
          h2.setAutoCommit(!implicit);
        }
      } else if (m.group(7) != null) {
        use(m.group(7), r, true);
      } else {
        long end = System.currentTimeMillis() + (long) (1000 * (Integer.parseInt(m.group(8)) * 3600
          + Integer.parseInt(m.group(9)) * 60 + Double.parseDouble(m.group(10))));
        synchronized (lock) {
          for (long w; !attn && (w = end - System.currentTimeMillis()) > 0; ) lock.wait(w);
        }
        if (attn) return;
      }
      r.done(DONE, 0, 0);
    }

    /** One statement through H2; under FMTONLY a query is only prepared and described. */
    void exec(String sql, Reply r) throws SQLException, IOException {
      if (fmtOnly) {
        try (PreparedStatement p = h2.prepareStatement(sql)) {
          ResultSetMetaData md = p.getMetaData();
          if (md != null) rows(md, null, r);
        }
        r.done(DONE, 0, 0);
        return;
      }
      try (Statement st = h2.createStatement()) {
        running = st;
        result(st, st.execute(sql), sql, r, DONE);
      } finally {
        running = null;
      }
    }

    /** Warnings, then the rows or the count of a statement just run, its DONE token given. */
    void result(Statement st, boolean isResult, String sql, Reply r, int token) throws SQLException, IOException {
      for (SQLWarning w = st.getWarnings(); w != null; w = w.getNextWarning()) r.msg(INFO, w.getErrorCode(), 1, 0, w.getMessage());
      if (isResult) {
        try (ResultSet rs = st.getResultSet()) {
          r.done(token, COUNT, rows(rs.getMetaData(), rs, r));
        }
      } else if (DML.matcher(sql).lookingAt()) {
        r.done(token, COUNT, st.getUpdateCount());
      } else {
        r.done(token, 0, 0);
      }
    }

    /** The calls of an RPC message; an error ends only its call (DONEPROC with the error bit). */
    void rpc(ByteBuffer b, Reply r) throws Exception {
      while (b.hasRemaining() && !attn) {
        byte[] name = new byte[2 * (b.getShort() & 0xFFFF)];
        b.get(name);
        b.getShort(); // options
        List<Param> ps = new ArrayList<>();
        while (b.hasRemaining() && (b.get(b.position()) & 0xFF) != 0x80) ps.add(param(b));
        if (b.hasRemaining()) b.get();
        int status = 0;
        boolean failed = false;
        try {
          status = call(new String(name, UCS2), ps, r);
        } catch (SQLException e) {
          if (attn) return;
          r.msg(ERROR, e.getErrorCode(), 1, 16, e.getMessage());
          failed = true;
        }
        if (!failed) {
          r.tok(RETURNSTATUS);
          r.i32(status);
        }
        for (int i = 0; i < ps.size(); i++) if ((ps.get(i).status & 1) != 0) r.returnValue(i + 1, ps.get(i));
        r.done(DONEPROC, failed ? FAILED : 0, 0);
      }
    }

    /** Runs one call of an RPC message; answers its return status. */
    int call(String name, List<Param> ps, Reply r) throws SQLException, IOException {
      if (TdsCatalog.serves(name)) return TdsCatalog.call(this, name, ps, r);
      if (name.regionMatches(true, 0, "master..xp_jdbc_", 0, 16)) return xa.call(name.substring(16).toLowerCase(), ps);
      switch (name.toLowerCase()) {
        case "sp_executesql":
          Prep p = prepare(ps.size() > 1 ? (String) ps.get(1).value : null, (String) ps.get(0).value);
          try (PreparedStatement st = p.st) {
            run(p, ps.subList(Math.min(2, ps.size()), ps.size()), r);
          }
          return 0;
        case "sp_prepexec": case "sp_prepare":
          handles.put(++lastHandle, p = prepare((String) ps.get(1).value, (String) ps.get(2).value));
          ps.get(0).value = lastHandle;
          if (name.equalsIgnoreCase("sp_prepexec")) run(p, ps.subList(3, ps.size()), r);
          return 0;
        case "sp_execute":
          run(handle(ps), ps.subList(1, ps.size()), r);
          return 0;
        case "sp_unprepare": case "sp_cursorunprepare":
          handle(ps).st.close();
          handles.remove(ps.get(0).value);
          return 0;
        case "sp_cursoropen": case "sp_cursorprepare": case "sp_cursorprepexec":
        case "sp_cursorexecute": case "sp_cursorfetch": case "sp_cursorclose":
          return cursor(name.toLowerCase(), ps, r);
        default:
          return procedure(name.substring(name.lastIndexOf('.') + 1), ps);
      }
    }

    Prep handle(List<Param> ps) throws SQLException {
      Prep p = handles.get(ps.get(0).value);
      if (p == null) throw new SQLException("Could not find prepared statement with handle " + ps.get(0).value + ".", "S1000", 8179);
      return p;
    }

    /** Prepares sql in H2 with each @name that defs declares (outside quotes) as a ?. */
    Prep prepare(String defs, String sql) throws SQLException {
      List<String> declared = new ArrayList<>();
      for (Matcher m = NAME.matcher(defs == null ? "" : defs); m.find(); ) declared.add(m.group().toUpperCase());
      List<Integer> order = new ArrayList<>();
      StringBuilder q = new StringBuilder();
      Matcher m = MARKER.matcher(sql);
      int last = 0;
      while (m.find()) {
        int k = declared.indexOf(m.group().toUpperCase());
        if (k < 0) continue;
        q.append(sql, last, m.start()).append('?');
        order.add(k);
        last = m.end();
      }
      return new Prep(h2.prepareStatement(q.append(sql.substring(last)).toString()), sql, order);
    }

    /** Executes p with the values of the declared parameters; the statement ends with DONEINPROC. */
    void run(Prep p, List<Param> values, Reply r) throws SQLException, IOException {
      bind(p, values);
      running = p.st;
      try {
        result(p.st, p.st.execute(), p.sql, r, DONEINPROC);
      } finally {
        running = null;
      }
    }

    void bind(Prep p, List<Param> values) throws SQLException {
      for (int i = 0; i < p.order.size(); i++) {
        int k = p.order.get(i);
        p.st.setObject(i + 1, k < values.size() ? values.get(k).value : null);
      }
    }

    /** The sp_cursor* calls: see the file comment. */
    int cursor(String name, List<Param> ps, Reply r) throws SQLException, IOException {
      Prep p;
      switch (name) {
        case "sp_cursoropen": // cursor OUT, stmt, scrollopt, ccopt, rowcount OUT [, params, values...]
          try (PreparedStatement st = (p = prepare(ps.size() > 5 ? (String) ps.get(5).value : null, (String) ps.get(1).value)).st) {
            open(p, ps.subList(Math.min(6, ps.size()), ps.size()), ps.get(0), ps.get(2), ps.get(4), r);
          }
          return 0;
        case "sp_cursorprepare": case "sp_cursorprepexec": // handle OUT, [cursor OUT,] params, stmt, ...
          int d = name.endsWith("exec") ? 2 : 1;
          handles.put(++lastHandle, p = prepare((String) ps.get(d).value, (String) ps.get(d + 1).value));
          ps.get(0).value = lastHandle;
          if (d == 2) open(p, ps.subList(7, ps.size()), ps.get(1), ps.get(4), ps.get(6), r);
          return 0;
        case "sp_cursorexecute": // handle, cursor OUT, scrollopt, ccopt, rowcount OUT, values...
          open(handle(ps), ps.subList(5, ps.size()), ps.get(1), ps.get(2), ps.get(4), r);
          return 0;
        case "sp_cursorclose":
          cursors.remove(ps.get(0).value);
          return 0;
      }
      Cursor c = cursors.get(ps.get(0).value); // sp_cursorfetch cursor, fetchtype, rownum, nrows
      if (c == null) throw new SQLException("The cursor identifier value provided (" + ps.get(0).value + ") is not valid.", "42000", 16950);
      int type = (Integer) ps.get(1).value, num = (Integer) ps.get(2).value, n = (Integer) ps.get(3).value, total = c.rows.size();
      int start = type == 2 ? c.start + c.n : num < 0 ? total + num + 1 : num; // NEXT, else ABSOLUTE
      c.start = Math.max(start, 0);
      c.n = n;
      r.tok(COLMETADATA);
      r.raw(c.meta);
      int k = Math.max(start, 1);
      for (; k < start + n && k <= total && !attn; k++) {
        r.tok(ROW);
        for (int i = 0; i < c.cs.length; i++) r.value(c.rows.get(k - 1)[i], c.cs[i]);
        r.value(1, ROWSTAT); // fetch succeeded
        r.spill(false);
      }
      r.done(DONEINPROC, COUNT, k - Math.max(start, 1));
      return 0;
    }

    /** Runs p as a cursor: a query's rows are kept and its COLMETADATA answered; anything else runs directly with cursor 0. */
    void open(Prep p, List<Param> values, Param cursor, Param scroll, Param count, Reply r) throws SQLException, IOException {
      ResultSetMetaData md = p.st.getMetaData();
      if (md == null) {
        run(p, values, r);
        cursor.value = 0;
        return;
      }
      Cursor c = new Cursor();
      c.scroll = (Integer) scroll.value & 0xFFF;
      c.cs = new Col[md.getColumnCount()];
      for (int i = 1; i <= c.cs.length; i++) c.cs[i - 1] = col(md.getColumnType(i), md.getPrecision(i), md.getScale(i));
      bind(p, values);
      running = p.st;
      try (ResultSet rs = p.st.executeQuery()) {
        while (rs.next() && !attn) {
          Object[] row = new Object[c.cs.length];
          for (int i = 1; i <= row.length; i++) row[i - 1] = fetch(rs, i, c.cs[i - 1]);
          c.rows.add(row);
        }
      } finally {
        running = null;
      }
      Reply m = new Reply();
      rows(md, null, m);
      m.u16(0);
      m.u16(0x2000); // hidden
      m.typeInfo(ROWSTAT);
      m.bvar("ROWSTAT");
      c.meta = Arrays.copyOfRange(m.buf.toByteArray(), 1, m.buf.size());
      c.meta[0] = (byte) (c.cs.length + 1);
      c.meta[1] = (byte) (c.cs.length + 1 >> 8);
      cursors.put(++lastCursor, c);
      cursor.value = lastCursor;
      count.value = (c.scroll & 0x09) != 0 ? c.rows.size() : -1;
      r.tok(COLMETADATA);
      r.raw(c.meta);
      r.done(DONEINPROC, 0, 0);
    }

    /** A user procedure: see the file comment. */
    int procedure(String name, List<Param> ps) throws SQLException {
      StringBuilder q = new StringBuilder("CALL ").append(name).append('(');
      for (int i = 0; i < ps.size(); i++) q.append(i > 0 ? ", ?" : "?");
      try (PreparedStatement st = h2.prepareStatement(q.append(')').toString())) {
        for (int i = 0; i < ps.size(); i++) st.setObject(i + 1, ps.get(i).value);
        running = st;
        ResultSet rs = st.executeQuery();
        if (!rs.next()) return 0;
        int k = 2, n = rs.getMetaData().getColumnCount();
        for (Param p : ps) if ((p.status & 1) != 0 && k <= n) p.value = fetch(rs, k++, p.col);
        return rs.getInt(1);
      } finally {
        running = null;
      }
    }

    /** COLMETADATA, then a ROW token per row of rs (none when rs is null); answers the row count. */
    long rows(ResultSetMetaData md, ResultSet rs, Reply r) throws SQLException, IOException {
      Col[] cs = new Col[md.getColumnCount()];
      r.tok(COLMETADATA);
      r.u16(cs.length);
      for (int i = 1; i <= cs.length; i++) {
        Col c = cs[i - 1] = col(md.getColumnType(i), md.getPrecision(i), md.getScale(i));
        r.u16(0);
        r.u16((md.isNullable(i) != ResultSetMetaData.columnNoNulls ? 1 : 0) | (md.isAutoIncrement(i) ? 0x10 : 0));
        r.typeInfo(c);
        if (c.isLong()) r.usvar(md.getTableName(i));
        r.bvar(md.getColumnLabel(i));
      }
      long n = 0;
      for (; rs != null && !attn && rs.next(); n++) {
        r.tok(ROW);
        for (int i = 1; i <= cs.length; i++) r.value(fetch(rs, i, cs[i - 1]), cs[i - 1]);
        r.spill(false);
      }
      return n;
    }

    /** Reads column i as the Java value that value() encodes for its TDS type. */
    Object fetch(ResultSet rs, int i, Col c) throws SQLException {
      Object v;
      switch (c.type) {
        case INTN: v = rs.getLong(i); break;
        case FLTN: v = rs.getDouble(i); break;
        case BITN: v = rs.getBoolean(i); break;
        case DECIMALN: v = rs.getBigDecimal(i); break;
        case DATETIMN:
          if (c.jdbc == Types.TIME) {
            LocalTime t = rs.getObject(i, LocalTime.class);
            v = t == null ? null : DAY0.atTime(t);
          } else {
            Timestamp t = rs.getTimestamp(i);
            v = t == null ? null : t.toLocalDateTime();
          }
          break;
        case IMAGE: case BIGBINARY: case BIGVARBINARY: v = rs.getBytes(i); break;
        default: v = rs.getString(i);
      }
      return rs.wasNull() ? null : v;
    }

    /** One reply message: tokens are buffered and sent in packets of the negotiated size, status 0x01 on the last only. */
    final class Reply {
      final ByteArrayOutputStream buf = new ByteArrayOutputStream();
      int packetId;
      int[] pending; // the last DONE {token, status, count}: its MORE bit is known only when something follows it

      void u8(int v) { buf.write(v); }

      void u16(int v) { u8(v); u8(v >> 8); }

      void i32(int v) { u16(v); u16(v >> 16); }

      void raw(byte[] b) { buf.write(b, 0, b.length); }

      void bvar(String s) { u8(s.length()); raw(s.getBytes(UCS2)); }

      void usvar(String s) { u16(s.length()); raw(s.getBytes(UCS2)); }

      void tok(int t) {
        flushDone(true);
        u8(t);
      }

      void done(int token, int status, long count) {
        flushDone(true);
        pending = new int[] {token, status, (int) count};
      }

      void flushDone(boolean more) {
        if (pending == null) return;
        u8(pending[0]);
        u16(pending[1] | (more ? MORE : 0));
        u16(0);
        i32(pending[2]);
        pending = null;
      }

      void msg(int token, int number, int state, int cls, String text) {
        if (text.length() > 4000) text = text.substring(0, 4000);
        tok(token);
        u16(12 + 2 * text.length());
        i32(number);
        u8(state);
        u8(cls);
        usvar(text);
        bvar(""); // server name
        bvar(""); // procedure name
        u16(1);   // line number
      }

      void env(int type, String now, String old) {
        tok(ENVCHANGE);
        u16(3 + 2 * (now.length() + old.length()));
        u8(type);
        bvar(now);
        bvar(old);
      }

      void collation() {
        tok(ENVCHANGE);
        u16(8);
        u8(7);
        u8(5);
        raw(COLLATION);
        u8(0);
      }

      /** TYPE_INFO of a column or parameter (the table name of text/ntext/image columns is the caller's). */
      void typeInfo(Col c) {
        u8(c.type);
        if (c.isLong()) i32(c.len);
        else if (c.isShort()) u16(c.len);
        else u8(c.len);
        if (c.type == DECIMALN) { u8(c.prec); u8(c.scale); }
        if (c.hasCollation()) raw(COLLATION);
      }

      /** A value as TYPE_VARBYTE of its column type; text/image values carry a text pointer and are cut to TEXTSIZE. */
      void value(Object v, Col c) {
        boolean shortLen = c.isShort();
        if (v == null) {
          if (shortLen) u16(0xFFFF);
          else u8(0);
          return;
        }
        switch (c.type) {
          case INTN:
            long l = ((Number) v).longValue();
            u8(c.len);
            for (int k = 0; k < c.len; k++) u8((int) (l >> 8 * k));
            break;
          case BITN:
            u8(1);
            u8(v instanceof Boolean z ? (z ? 1 : 0) : ((Number) v).intValue() != 0 ? 1 : 0);
            break;
          case FLTN:
            double d = ((Number) v).doubleValue();
            u8(c.len);
            if (c.len == 4) i32(Float.floatToIntBits((float) d));
            else { long x = Double.doubleToLongBits(d); i32((int) x); i32((int) (x >> 32)); }
            break;
          case DECIMALN:
            BigDecimal bd = (BigDecimal) v;
            byte[] mag = bd.setScale(c.scale, RoundingMode.HALF_UP).unscaledValue().abs().toByteArray();
            u8(c.len);
            u8(bd.signum() < 0 ? 0 : 1);
            for (int k = 0; k < c.len - 1; k++) u8(k < mag.length ? mag[mag.length - 1 - k] : 0);
            break;
          case DATETIMN:
            LocalDateTime t = (LocalDateTime) v;
            long days = ChronoUnit.DAYS.between(DAY0, t.toLocalDate()), ticks = Math.round(t.toLocalTime().toNanoOfDay() * 3 / 1e7);
            if (ticks == 25920000) { days++; ticks = 0; }
            u8(8);
            i32((int) days);
            i32((int) ticks);
            break;
          default:
            byte[] b = v instanceof byte[] x ? x : ((String) v).getBytes(c.isUnicode() ? UCS2 : CP1252);
            if (shortLen) {
              u16(b.length);
            } else {
              if (b.length > textSize) b = Arrays.copyOf(b, textSize & (c.isUnicode() ? ~1 : ~0));
              u8(16);
              raw(new byte[24]); // text pointer, timestamp
              i32(b.length);
            }
            raw(b);
        }
      }

      /** An output parameter's value: ordinal, no name, status 1, user type, flags, TYPE_INFO, value. */
      void returnValue(int ordinal, Param p) {
        tok(RETURNVALUE);
        u16(ordinal);
        u8(0);
        u8(1);
        i32(0);
        typeInfo(p.col);
        value(p.value, p.col);
      }

      /** Sends the full packets buffered so far, or everything with the end-of-message status when last. */
      void spill(boolean last) throws IOException {
        int max = packetSize - 8;
        if (!last && buf.size() <= max) return;
        byte[] a = buf.toByteArray();
        int off = 0;
        for (; a.length - off > max; off += max) packet(a, off, max, 0);
        buf.reset();
        if (last) packet(a, off, a.length - off, 1);
        else buf.write(a, off, a.length - off);
      }

      void packet(byte[] a, int off, int len, int status) throws IOException {
        out.write(new byte[] {REPLY, (byte) status, (byte) (len + 8 >> 8), (byte) (len + 8), 0, 0, (byte) ++packetId, 0});
        out.write(a, off, len);
      }

      /** Ends the reply with its last DONE (or DONE 0x20 acknowledging an attention) and sends it. */
      void end(boolean ack) throws IOException {
        if (ack) done(DONE, ATTN, 0);
        else if (pending == null && buf.size() == 0) done(DONE, 0, 0);
        flushDone(false);
        spill(true);
        out.flush();
      }
    }
  }
}
