/*
 * STAND-IN for an Oracle database server, which cannot run here. It speaks Net8/TNS and TTC exactly
 * as the jdbc.oracle driver writes and reads them (NS layer: the net8 packet classes; TTC layer:
 * TTIDataPacket, TTIFUN_OALL7, TTIOERDataPacket and OracleImplConnection/Statement), on a loopback port, and hands the SQL it receives to an in-memory H2
 * database in MODE=Oracle (one per server instance, one H2 connection per client session),
 * encoding H2's real results back on the wire. Nothing is canned.
 * <p>
 * Start: {@code mvn -q test-compile exec:java -Dexec.classpathScope=test
 * -Dexec.mainClass=standin.Net8StandIn -Dexec.args="1521 scott tiger"} (port, user, password).
 * In a test: {@code new Net8StandIn(0, "scott", "tiger")} (0 = ephemeral port), {@link #getPort()},
 * {@link #close()}. Options, effective for later connects:
 * {@link #refuseWith(String)} answers every connect with REFUSE carrying that text;
 * {@link #redirectTo(String, int)} answers every connect with REDIRECT to that host and port;
 * {@link #bfileDirectory(Path)} sets the directory of the BFILE files (default: the working directory;
 * on the command line a fourth argument).
 * <p>
 * LOBs: a BLOB or CLOB column of a result is described as 113 / 112 and its value is an 86-byte locator
 * (a number of this session's LOB table in its first 4 bytes). A column of the domain XMLTYPE (a CLOB,
 * created with the database: {@code create table t (x xmltype)}) is described as 2007 and read like a
 * CLOB; a column of the domain BFILE (a VARCHAR holding a file name in the BFILE directory) as 114, its
 * locator naming that file. When a query's LOB columns all come from one table, the stand-in runs it with
 * that table's {@code _ROWID_} put first, so their locators name the column of the row: the dbms_lob calls
 * read it and write it back in H2 (a later SELECT sees the change). Else a locator names a temporary copy
 * of the value, as does each dbms_lob.createtemporary. The dbms_lob blocks the driver sends
 * (those of OracleImplBlob and OracleImplClob) act on the named value; a read at or past the end gives 0 characters or bytes; a
 * BFILE must be opened (once) before read or instr. A locator bound to a statement stands for its value.
 * <p>
 * LONG and LONG RAW: in a CREATE or ALTER TABLE these type words (outside quotes) name the domains "LONG"
 * (a VARCHAR of up to 1,000,000 characters) and "LONG RAW" (a VARBINARY), created with the database; such a
 * column is described as 8 / 24 and its value sent whole, as any other.
 * <p>
 * PL/SQL calls: a block {@code begin [:r :=] name(args); end;} runs as H2's {@code CALL name(args)},
 * with IN and IN OUT markers bound to their values and OUT markers (but :r) to NULL. So a function or
 * procedure is an H2 function: a built-in one or a Java static method registered with
 * {@code CREATE ALIAS name FOR "class.method"}. The first row of the call's result supplies the OUT and
 * IN OUT markers in order, column by column: a scalar function gives :r, a procedure with OUT values
 * returns a ResultSet (e.g. a query it runs on the Connection H2 passes as first argument) whose row
 * holds them. A REF CURSOR marker, which must be the only OUT marker, takes the whole result as the rows
 * of a new cursor. Java aliases are called with NULL arguments when H2 asks for their columns.
 * <p>
 * Cancel: a client break cancels the running H2 statement; a statement that runs long enough to be
 * cancelled is e.g. {@code select count(*) from system_range(1, 100000) a, system_range(1, 100000) b}.
 * <p>
 * XA (the server's package sys.dbms_xa): a block {@code begin :r := sys.dbms_xa.xa_<verb>(args); end;}
 * with an xid argument {@code sys.dbms_xa_xid(:f, :g, :b)} (format id, gtrid RAW, bqual RAW) takes its
 * input values in that order and answers :r, an XA code: 0 XA_OK, 3 XA_RDONLY, 100 XA_RBROLLBACK,
 * 106 XA_RBTIMEOUT, -4 XAER_NOTA, -6 XAER_PROTO, -8 XAER_DUPID. A branch holds its own H2 connection:
 * {@code xa_start(xid, flags)} (TMNOFLAGS: a new branch; TMJOIN / TMRESUME: an existing one) makes it
 * the session's, so the session's work goes to it; {@code xa_end(xid, flags)} gives the session back its
 * own connection (TMFAIL marks the branch rollback-only); {@code xa_prepare(xid)} runs H2's
 * PREPARE COMMIT on it, the branch then waits in doubt for any session's {@code xa_commit(xid, 0)} or
 * {@code xa_rollback(xid)} (H2 lists an in-memory prepared transaction in IN_DOUBT, but only its own
 * connection ends it cleanly, so the stand-in keeps that connection), or answers XA_RDONLY and ends it
 * when it changed nothing; {@code xa_commit(xid, 1)} commits an unprepared branch in one phase;
 * {@code xa_forget} answers XAER_NOTA or XAER_PROTO, as no branch ends heuristically here.
 * {@code xa_settimeout(seconds)} sets the session's timeout for the branches it starts later (a branch
 * older than that is rolled back at its next verb, XA_RBTIMEOUT), {@code xa_gettimeout} answers it.
 * A session that ends while it holds a branch rolls it back. Recover: a query's
 * {@code table(sys.dbms_xa.xa_recover)} (with no markers of its own) is the table (FORMATID, GTRID, BQUAL)
 * of the prepared branches of every session.
 * <p>
 * Dictionary (what the driver's DatabaseMetaData queries read): views in schema SYS, created with the
 * database over H2's INFORMATION_SCHEMA and found unqualified as Oracle's public synonyms are (the
 * sessions' schema search path is PUBLIC, SYS); an H2 schema is an Oracle user, TYPE gives each column
 * the Oracle type describe puts on the wire. ALL_USERS (USERNAME); ALL_TABLES (OWNER, TABLE_NAME);
 * ALL_OBJECTS (OWNER, OBJECT_NAME, OBJECT_TYPE: TABLE, VIEW, SYNONYM); ALL_TAB_COLUMNS (OWNER, TABLE_NAME,
 * COLUMN_NAME, COLUMN_ID, NULLABLE, DATA_DEFAULT, DATA_TYPE, DATA_LENGTH, DATA_PRECISION, DATA_SCALE);
 * ALL_CONSTRAINTS (OWNER, CONSTRAINT_NAME, TABLE_NAME, CONSTRAINT_TYPE P/U/R/C, R_OWNER,
 * R_CONSTRAINT_NAME, DELETE_RULE, DEFERRABLE, DEFERRED); ALL_CONS_COLUMNS (OWNER, CONSTRAINT_NAME,
 * TABLE_NAME, COLUMN_NAME, POSITION); ALL_PROCEDURES (OWNER, OBJECT_NAME, PROCEDURE_NAME: null, no
 * packages here, OBJECT_TYPE: FUNCTION or PROCEDURE); ALL_ARGUMENTS (OWNER, OBJECT_NAME, PACKAGE_NAME,
 * ARGUMENT_NAME, POSITION: 0 for a function's result, IN_OUT, DEFAULT_VALUE, RADIX and the type columns);
 * ALL_INDEXES (OWNER, INDEX_NAME, TABLE_OWNER, TABLE_NAME, UNIQUENESS); ALL_IND_COLUMNS (INDEX_OWNER,
 * INDEX_NAME, TABLE_OWNER, TABLE_NAME, COLUMN_NAME, COLUMN_POSITION, DESCEND); ALL_TAB_PRIVS and
 * ALL_COL_PRIVS (GRANTOR, GRANTEE, TABLE_SCHEMA, TABLE_NAME, [COLUMN_NAME,] PRIVILEGE, GRANTABLE).
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.MathContext;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class Net8StandIn implements AutoCloseable {
	private static String footprint = "$Revision:   1.0.0.0  $";
	/** unique numbers: H2 database names, H2 transaction names */
	private static final AtomicInteger IDS = new AtomicInteger();
	/** Size of every non-final reply packet; the last one of a reply is shorter. */
	static final int S = 2000;
	/** Server character sets: AL32UTF8 and AL16UTF16. */
	static final int CS = 873, NCS = 2000;
	static final String VERSION = "9.2.0.1.0";
	/** A PL/SQL call: return marker, name and arguments. */
	static final Pattern BLOCK = Pattern.compile("(?is)\\s*begin\\s+(?:(:\\w+)\\s*:=\\s*)?([\\w.$#\"]+)\\s*(\\(.*\\))?\\s*;\\s*end\\s*;\\s*");
	/** The prepared branches in a query, and the H2 table a query reads instead: their xids bound as arrays. */
	static final Pattern RECOVER = Pattern.compile("(?i)table\\s*\\(\\s*(sys\\.)?dbms_xa\\.xa_recover\\s*(\\(\\s*\\))?\\s*\\)");
	static final String PREPARED = "TABLE(FORMATID INT = ?, GTRID VARBINARY = ?, BQUAL VARBINARY = ?)";
	/** A CREATE or ALTER TABLE; in it a quoted part or the type word LONG [RAW]. */
	static final Pattern TABLE = Pattern.compile("(?is)\\s*(create|alter)\\s+table\\s.*");
	static final Pattern LONG = Pattern.compile("(?i)('[^']*'|\"[^\"]*\")|\\blong(\\s+raw)?\\b");
	/** Oracle's DATA_TYPE, DATA_LENGTH, DATA_PRECISION, DATA_SCALE of H2's type columns, as describe puts them on the wire. */
	static final String TYPE = "case when domain_name in ('XMLTYPE', 'BFILE', 'LONG', 'LONG RAW') then domain_name when data_type = 'CHARACTER' then 'CHAR'"
			+ " when data_type in ('TINYINT', 'SMALLINT', 'INTEGER', 'BIGINT', 'NUMERIC', 'REAL', 'DOUBLE PRECISION', 'DECFLOAT') then 'NUMBER'"
			+ " when data_type = 'DATE' or data_type = 'TIMESTAMP' and datetime_precision = 0 then 'DATE'"
			+ " when data_type like 'TIMESTAMP%' then replace(data_type, 'TIMESTAMP', 'TIMESTAMP(' || datetime_precision || ')')"
			+ " when data_type like 'BINARY%' then decode(data_type, 'BINARY LARGE OBJECT', 'BLOB', 'RAW')"
			+ " when data_type = 'CHARACTER LARGE OBJECT' then 'CLOB' else 'VARCHAR2' end data_type,"
			+ " nvl(least(character_maximum_length, 4000), decode(data_type, 'TIMESTAMP', decode(datetime_precision, 0, 7, 11),"
			+ " 'TIMESTAMP WITH TIME ZONE', 13, 'DATE', 7, 22)) data_length,"
			+ " decode(data_type, 'TINYINT', 3, 'SMALLINT', 5, 'INTEGER', 10, 'BIGINT', 19, 'NUMERIC', numeric_precision) data_precision,"
			+ " case when data_type like '%INT%' or data_type = 'NUMERIC' then numeric_scale when data_type like 'TIMESTAMP%'"
			+ " and datetime_precision > 0 then datetime_precision end data_scale";
	/** The dictionary views the driver's DatabaseMetaData reads (see the top). */
	static final String VIEWS = "CREATE SCHEMA SYS; CREATE VIEW SYS.ALL_USERS AS SELECT SCHEMA_NAME USERNAME FROM INFORMATION_SCHEMA.SCHEMATA;"
			+ " CREATE VIEW SYS.ALL_TABLES AS SELECT TABLE_SCHEMA OWNER, TABLE_NAME FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_TYPE <> 'VIEW';"
			+ " CREATE VIEW SYS.ALL_OBJECTS AS SELECT TABLE_SCHEMA OWNER, TABLE_NAME OBJECT_NAME, DECODE(TABLE_TYPE, 'VIEW', 'VIEW', 'TABLE')"
			+ " OBJECT_TYPE FROM INFORMATION_SCHEMA.TABLES UNION ALL SELECT SYNONYM_SCHEMA, SYNONYM_NAME, 'SYNONYM' FROM INFORMATION_SCHEMA.SYNONYMS;"
			+ " CREATE VIEW SYS.ALL_TAB_COLUMNS AS SELECT TABLE_SCHEMA OWNER, TABLE_NAME, COLUMN_NAME, ORDINAL_POSITION COLUMN_ID,"
			+ " DECODE(IS_NULLABLE, 'NO', 'N', 'Y') NULLABLE, COLUMN_DEFAULT DATA_DEFAULT, " + TYPE + " FROM INFORMATION_SCHEMA.COLUMNS;"
			+ " CREATE VIEW SYS.ALL_CONSTRAINTS AS SELECT T.CONSTRAINT_SCHEMA OWNER, T.CONSTRAINT_NAME, T.TABLE_NAME, DECODE(T.CONSTRAINT_TYPE,"
			+ " 'PRIMARY KEY', 'P', 'UNIQUE', 'U', 'FOREIGN KEY', 'R', 'C') CONSTRAINT_TYPE, R.UNIQUE_CONSTRAINT_SCHEMA R_OWNER,"
			+ " R.UNIQUE_CONSTRAINT_NAME R_CONSTRAINT_NAME, R.DELETE_RULE, DECODE(T.IS_DEFERRABLE, 'YES', 'DEFERRABLE', 'NOT DEFERRABLE')"
			+ " DEFERRABLE, DECODE(T.INITIALLY_DEFERRED, 'YES', 'DEFERRED', 'IMMEDIATE') DEFERRED FROM INFORMATION_SCHEMA.TABLE_CONSTRAINTS T"
			+ " LEFT JOIN INFORMATION_SCHEMA.REFERENTIAL_CONSTRAINTS R ON R.CONSTRAINT_SCHEMA = T.CONSTRAINT_SCHEMA"
			+ " AND R.CONSTRAINT_NAME = T.CONSTRAINT_NAME;"
			+ " CREATE VIEW SYS.ALL_CONS_COLUMNS AS SELECT CONSTRAINT_SCHEMA OWNER, CONSTRAINT_NAME, TABLE_NAME, COLUMN_NAME,"
			+ " ORDINAL_POSITION POSITION FROM INFORMATION_SCHEMA.KEY_COLUMN_USAGE;"
			+ " CREATE VIEW SYS.ALL_PROCEDURES AS SELECT DISTINCT ROUTINE_SCHEMA OWNER, ROUTINE_NAME OBJECT_NAME,"
			+ " CAST(NULL AS VARCHAR(128)) PROCEDURE_NAME, ROUTINE_TYPE OBJECT_TYPE FROM INFORMATION_SCHEMA.ROUTINES;"
			+ " CREATE VIEW SYS.ALL_ARGUMENTS AS SELECT OWNER, OBJECT_NAME, CAST(NULL AS VARCHAR(128)) PACKAGE_NAME, ARGUMENT_NAME, POSITION,"
			+ " IN_OUT, DEFAULT_VALUE, 10 RADIX, " + TYPE + " FROM (SELECT R.ROUTINE_SCHEMA OWNER, R.ROUTINE_NAME OBJECT_NAME,"
			+ " P.PARAMETER_NAME ARGUMENT_NAME, P.ORDINAL_POSITION POSITION, DECODE(P.PARAMETER_MODE, 'INOUT', 'IN/OUT', P.PARAMETER_MODE) IN_OUT,"
			+ " P.PARAMETER_DEFAULT DEFAULT_VALUE, P.DATA_TYPE, P.CHARACTER_MAXIMUM_LENGTH, P.NUMERIC_PRECISION, P.NUMERIC_SCALE,"
			+ " P.DATETIME_PRECISION, NULL DOMAIN_NAME FROM INFORMATION_SCHEMA.ROUTINES R JOIN INFORMATION_SCHEMA.PARAMETERS P"
			+ " ON P.SPECIFIC_SCHEMA = R.SPECIFIC_SCHEMA AND P.SPECIFIC_NAME = R.SPECIFIC_NAME UNION ALL SELECT ROUTINE_SCHEMA, ROUTINE_NAME,"
			+ " NULL, 0, 'OUT', NULL, DATA_TYPE, CHARACTER_MAXIMUM_LENGTH, NUMERIC_PRECISION, NUMERIC_SCALE, DATETIME_PRECISION, NULL"
			+ " FROM INFORMATION_SCHEMA.ROUTINES WHERE ROUTINE_TYPE = 'FUNCTION');"
			+ " CREATE VIEW SYS.ALL_INDEXES AS SELECT INDEX_SCHEMA OWNER, INDEX_NAME, TABLE_SCHEMA TABLE_OWNER, TABLE_NAME,"
			+ " DECODE(INDEX_TYPE_NAME, 'INDEX', 'NONUNIQUE', 'UNIQUE') UNIQUENESS FROM INFORMATION_SCHEMA.INDEXES;"
			+ " CREATE VIEW SYS.ALL_IND_COLUMNS AS SELECT INDEX_SCHEMA INDEX_OWNER, INDEX_NAME, TABLE_SCHEMA TABLE_OWNER, TABLE_NAME, COLUMN_NAME,"
			+ " ORDINAL_POSITION COLUMN_POSITION, ORDERING_SPECIFICATION DESCEND FROM INFORMATION_SCHEMA.INDEX_COLUMNS;"
			+ " CREATE VIEW SYS.ALL_TAB_PRIVS AS SELECT GRANTOR, GRANTEE, TABLE_SCHEMA, TABLE_NAME, PRIVILEGE_TYPE PRIVILEGE,"
			+ " IS_GRANTABLE GRANTABLE FROM INFORMATION_SCHEMA.TABLE_PRIVILEGES;"
			+ " CREATE VIEW SYS.ALL_COL_PRIVS AS SELECT GRANTOR, GRANTEE, TABLE_SCHEMA, TABLE_NAME, COLUMN_NAME, PRIVILEGE_TYPE PRIVILEGE,"
			+ " IS_GRANTABLE GRANTABLE FROM INFORMATION_SCHEMA.COLUMN_PRIVILEGES";

	private final ServerSocket server;
	final String user, password, url;
	volatile String refuse, redirectHost;
	volatile int redirectPort;
	volatile Path bfiles = Paths.get("");
	/** the global transaction branches by xid */
	final Map<String, Branch> branches = new HashMap<>();

	/** Binds 127.0.0.1:port (0 = ephemeral); each session runs in daemon threads (worker, packet reader). */
	public Net8StandIn(int port, String user, String password) throws IOException {
		this.user = user;
		this.password = password;
		url = "jdbc:h2:mem:net8standin" + IDS.incrementAndGet() + ";MODE=Oracle;DB_CLOSE_DELAY=-1;SCHEMA_SEARCH_PATH=PUBLIC,SYS";
		try (Connection c = DriverManager.getConnection(url, "sa", "")) {
			c.createStatement().execute("CREATE DOMAIN XMLTYPE AS CLOB; CREATE DOMAIN BFILE AS VARCHAR(4000);"
					+ " CREATE DOMAIN \"LONG\" AS VARCHAR; CREATE DOMAIN \"LONG RAW\" AS VARBINARY; " + VIEWS);
		} catch (SQLException e) {
			throw new IOException(e);
		}
		server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		daemon(() -> {
			try {
				for (;;)
					new Session(this, server.accept()).start();
			} catch (IOException e) {
			}
		});
	}

	/** Answers every later connect with REFUSE carrying text (null: accept again). */
	public Net8StandIn refuseWith(String text) {
		refuse = text;
		return this;
	}

	/** Answers every later connect with REDIRECT to host:port (null host: accept again). */
	public Net8StandIn redirectTo(String host, int port) {
		redirectHost = host;
		redirectPort = port;
		return this;
	}

	/** The directory whose files the BFILE columns name. */
	public Net8StandIn bfileDirectory(Path dir) {
		bfiles = dir;
		return this;
	}

	public int getPort() {
		return server.getLocalPort();
	}

	/** Stops listening and drops the H2 database. */
	public void close() throws IOException {
		server.close();
		try (Connection c = DriverManager.getConnection(url, "sa", "")) {
			c.createStatement().execute("SHUTDOWN");
		} catch (SQLException e) {
		}
	}

	public static void main(String[] args) throws Exception {
		Net8StandIn n = new Net8StandIn(Integer.parseInt(args[0]), args[1], args[2]);
		if (args.length > 3)
			n.bfileDirectory(Paths.get(args[3]));
		System.out.println("Net8 stand-in listening on 127.0.0.1:" + n.getPort());
		Thread.currentThread().join();
	}

	static void daemon(Runnable r) {
		Thread t = new Thread(r, "net8-standin");
		t.setDaemon(true);
		t.start();
	}

	// ------------------------------------------------------------------ value encodings

	/** NUMBER: exponent byte, base-100 digit pairs, 0x66 after a negative of fewer than 20 pairs. */
	static byte[] number(BigDecimal v) {
		if (v.signum() == 0)
			return new byte[] {(byte) 0x80};
		boolean neg = v.signum() < 0;
		BigDecimal a = v.abs().round(new MathContext(38)).stripTrailingZeros();
		String d = a.unscaledValue().toString();
		int p = d.length() - a.scale();
		if ((p & 1) != 0) {
			d = "0" + d;
			p++;
		}
		if ((d.length() & 1) != 0)
			d += "0";
		int n = d.length() / 2, e = p / 2 - 1;
		byte[] b = new byte[1 + n + (neg && n < 20 ? 1 : 0)];
		b[0] = (byte) (neg ? 0x3E - e : 0xC1 + e);
		for (int i = 0; i < n; i++) {
			int pair = Integer.parseInt(d.substring(2 * i, 2 * i + 2));
			b[1 + i] = (byte) (neg ? 101 - pair : pair + 1);
		}
		if (neg && n < 20)
			b[n + 1] = 0x66;
		return b;
	}

	/** DATE (7 bytes), or TIMESTAMP (11 bytes: DATE and nanoseconds big-endian). */
	static byte[] date(LocalDateTime t, boolean ts) {
		byte[] b = new byte[ts ? 11 : 7];
		b[0] = (byte) (t.getYear() / 100 + 100);
		b[1] = (byte) (t.getYear() % 100 + 100);
		b[2] = (byte) t.getMonthValue();
		b[3] = (byte) t.getDayOfMonth();
		b[4] = (byte) (t.getHour() + 1);
		b[5] = (byte) (t.getMinute() + 1);
		b[6] = (byte) (t.getSecond() + 1);
		if (ts)
			for (int i = 0, n = t.getNano(); i < 4; i++)
				b[7 + i] = (byte) (n >> (24 - 8 * i));
		return b;
	}

	/** Decodes a 7-byte DATE or 11-byte TIMESTAMP. */
	static LocalDateTime date(byte[] b) {
		int nanos = b.length < 11 ? 0 : (b[7] & 0xff) << 24 | (b[8] & 0xff) << 16 | (b[9] & 0xff) << 8 | b[10] & 0xff;
		return LocalDateTime.of(((b[0] & 0xff) - 100) * 100 + (b[1] & 0xff) - 100, b[2], b[3], b[4] - 1, b[5] - 1, b[6] - 1,
				nanos);
	}

	/** Describe of an H2 column of the given domain: {oraType, length, precision, scale}. */
	static int[] describe(ResultSetMetaData m, int i, String domain) throws SQLException {
		int p = m.getPrecision(i), s = m.getScale(i);
		switch (m.getColumnType(i)) {
		case Types.CHAR:
		case Types.NCHAR:
			return new int[] {96, Math.min(p, 2000), 0, 0};
		case Types.NUMERIC:
		case Types.DECIMAL:
			return "DECFLOAT".equals(m.getColumnTypeName(i)) ? new int[] {2, 22, 0, -127} : new int[] {2, 22, p, s};
		case Types.TINYINT:
			return new int[] {2, 22, 3, 0};
		case Types.SMALLINT:
			return new int[] {2, 22, 5, 0};
		case Types.INTEGER:
			return new int[] {2, 22, 10, 0};
		case Types.BIGINT:
			return new int[] {2, 22, 19, 0};
		case Types.REAL:
		case Types.FLOAT:
		case Types.DOUBLE:
			return new int[] {2, 22, 0, -127};
		case Types.DATE:
			return new int[] {12, 7, 0, 0};
		case Types.TIMESTAMP:
			return s == 0 ? new int[] {12, 7, 0, 0} : new int[] {180, 11, 0, s};
		case Types.TIMESTAMP_WITH_TIMEZONE:
			return new int[] {181, 11, 0, s};
		case Types.BINARY:
		case Types.VARBINARY:
		case Types.LONGVARBINARY:
			return new int[] {"LONG RAW".equals(domain) ? 24 : 23, Math.min(p, 4000), 0, 0};
		case Types.BLOB:
			return new int[] {113, 86, 0, 0};
		case Types.CLOB:
			return new int[] {"XMLTYPE".equals(domain) ? 2007 : 112, 86, 0, 0};
		default:
			return "BFILE".equals(domain) ? new int[] {114, 86, 0, 0} : new int[] {"LONG".equals(domain) ? 8 : 1, Math.min(p, 4000), 0, 0};
		}
	}

	/** TTC reply builder: B1, B2, B4 big-endian and CLR. */
	static final class W extends ByteArrayOutputStream {
		W b1(int v) {
			write(v);
			return this;
		}

		W b2(int v) {
			return b1(v >> 8).b1(v);
		}

		W b4(int v) {
			return b2(v >> 16).b2(v);
		}

		W raw(byte[] v) {
			write(v, 0, v.length);
			return this;
		}

		/** CLR: 00 empty, 01..FC that many bytes, else FE then chunks of up to 255 bytes ended by 00. */
		W clr(byte[] v) {
			if (v.length < 253)
				return b1(v.length).raw(v);
			write(0xFE);
			for (int o = 0, n; o < v.length; o += n) {
				write(n = Math.min(255, v.length - o));
				write(v, o, n);
			}
			return b1(0);
		}
	}

	/** TTC request reader. */
	static final class R {
		final byte[] a;
		int p;

		R(byte[] a) {
			this.a = a;
		}

		int b1() {
			return a[p++] & 0xff;
		}

		int b2() {
			return b1() << 8 | b1();
		}

		int b4() {
			return b2() << 16 | b2();
		}

		byte[] clr() {
			int n = b1();
			if (n != 0xFE) {
				p += n;
				return Arrays.copyOfRange(a, p - n, p);
			}
			ByteArrayOutputStream o = new ByteArrayOutputStream();
			while ((n = b1()) != 0) {
				o.write(a, p, n);
				p += n;
			}
			return o.toByteArray();
		}
	}

	/** One server cursor: the prepared H2 statement and its open result. */
	static final class Cursor {
		PreparedStatement ps;
		ResultSet rs;
		int[][] cols;
		int fetched;
		boolean pending, call, recover;
		/** 1 when the first marker is a call's return marker, not one of H2's parameters */
		int off;
		/** 1 when the query runs with a _ROWID_ first column that the client does not see */
		int extra;
		/** the dbms_lob function of a lob block or the sys.dbms_xa one of an XA call, else null */
		String lob;

		void closeResult() throws SQLException {
			if (rs != null)
				rs.close();
			rs = null;
			cols = null;
			fetched = 0;
			pending = false;
		}

		void close() throws SQLException {
			closeResult();
			if (ps != null)
				ps.close();
		}
	}

	/** The value a locator names: a table's column of a row, a temporary value or a BFILE file. */
	static final class Lob {
		final boolean clob;
		String table, column, value;
		long rowid;
		Path file;
		boolean open;

		Lob(boolean clob) {
			this.clob = clob;
		}
	}

	/** A global transaction branch on its own H2 connection; active counts the sessions it is the work of. */
	static final class Branch {
		final int formatId;
		final byte[] gtrid, bqual;
		final Connection con;
		final long deadline;
		int active;
		boolean prepared, failed;

		/** A new branch of session s, in its time zone and with its timeout. */
		Branch(List<byte[]> xid, Session s) throws SQLException {
			formatId = Session.parse(xid.get(0));
			gtrid = xid.get(1);
			bqual = xid.get(2);
			con = DriverManager.getConnection(s.srv.url, "sa", "");
			con.setAutoCommit(false);
			try (PreparedStatement tz = con.prepareStatement("SET TIME ZONE ?")) {
				tz.setString(1, s.zone);
				tz.execute();
			}
			deadline = s.timeout > 0 ? System.currentTimeMillis() + s.timeout * 1000L : Long.MAX_VALUE;
		}
	}

	/** Binds the xids of the prepared branches as the arrays of the table a recover query reads. */
	void prepared(PreparedStatement ps) throws SQLException {
		List<Branch> l = new ArrayList<>();
		synchronized (branches) {
			for (Branch b : branches.values())
				if (b.prepared)
					l.add(b);
		}
		ps.setObject(1, l.stream().map(b -> b.formatId).toArray(Integer[]::new));
		ps.setObject(2, l.stream().map(b -> b.gtrid).toArray(byte[][]::new));
		ps.setObject(3, l.stream().map(b -> b.bqual).toArray(byte[][]::new));
	}

	// ------------------------------------------------------------------ one client session

	static final class Session {
		static final byte[] END = {-1};
		final Net8StandIn srv;
		final Socket sock;
		final BlockingQueue<byte[]> q = new LinkedBlockingQueue<>();
		final Map<Integer, Cursor> cursors = new HashMap<>();
		final List<Lob> lobs = new ArrayList<>();
		OutputStream out;
		Charset cs = StandardCharsets.UTF_8;
		/** the connection the session's work goes to: its own or its branch's */
		Connection h2, own;
		Branch xa;
		int timeout;
		/** the client's time zone, +hh:mm */
		String zone;
		byte[] key;
		int nextCursor = 1;
		boolean bye;
		volatile boolean busy, cancelled;
		volatile Statement running;

		Session(Net8StandIn srv, Socket sock) {
			this.srv = srv;
			this.sock = sock;
		}

		void start() throws IOException {
			sock.setTcpNoDelay(true);
			out = sock.getOutputStream();
			InputStream in = sock.getInputStream();
			daemon(() -> read(in));
			daemon(this::run);
		}

		/** Reader thread: queues each NS packet as [type, body...]; a client break cancels the running request. */
		void read(InputStream in) {
			try {
				for (byte[] h; (h = in.readNBytes(8)).length == 8;) {
					int n = ((h[0] & 0xff) << 8 | h[1] & 0xff) - 8;
					byte[] p = new byte[n + 1];
					p[0] = h[4];
					if (in.readNBytes(p, 1, n) < n)
						break;
					if (p[0] != 12 || n < 3 || p[3] != 1) {
						if (p[0] == 6 && n >= 2 && (p[2] & 0x20) == 0)
							busy = true; // a request's last packet: it runs from here
						q.add(p);
					} else if (busy) {
						cancelled = true;
						Statement st = running;
						if (st != null)
							st.cancel();
					}
				}
			} catch (IOException | SQLException e) {
			}
			q.add(END);
		}

		void run() {
			try {
				byte[] p = q.take();
				if (p[0] == 1 && connect(p))
					for (byte[] r; !bye && (r = request()) != null;) {
						byte[] a = serve(r);
						busy = false;
						running = null;
						if (cancelled) {
							// break, the client's reset, our reset, then the cancel error
							send(12, new byte[] {1, 0, 1});
							while ((p = q.take()) != END && !(p[0] == 12 && p.length > 3 && p[3] == 2))
								;
							send(12, new byte[] {1, 0, 2});
							a = oer(new W(), 1013, 0, 0, "user requested cancel of current operation").toByteArray();
						}
						cancelled = false;
						reply(a);
					}
			} catch (IOException | InterruptedException e) {
			} finally {
				try {
					if (xa != null) {
						synchronized (srv.branches) {
							srv.branches.values().remove(xa);
						}
						own.close();
					}
					if (h2 != null) {
						h2.rollback();
						h2.close();
					}
					sock.close();
				} catch (IOException | SQLException e) {
				}
			}
		}

		/** Answers the CN packet p; true when accepted. */
		boolean connect(byte[] p) throws IOException {
			if (srv.refuse != null) {
				byte[] t = srv.refuse.getBytes(StandardCharsets.US_ASCII);
				send(4, new W().b1(0).b1(0).b2(t.length).raw(t));
				return false;
			}
			if (srv.redirectHost != null) {
				int off = ((p[19] & 0xff) << 8 | p[20] & 0xff) - 7, len = (p[17] & 0xff) << 8 | p[18] & 0xff;
				String cd = new String(p, off, Math.min(len, p.length - off), StandardCharsets.US_ASCII);
				byte[] t = cd.replaceFirst("(?i)\\(HOST=[^)]*\\)", "(HOST=" + srv.redirectHost + ")")
						.replaceFirst("(?i)\\(PORT=[^)]*\\)", "(PORT=" + srv.redirectPort + ")").getBytes(StandardCharsets.US_ASCII);
				send(5, new W().b2(t.length).raw(t));
				return false;
			}
			send(2, new W().b2(0x134).b2(0).b2(S).b2(0x7FFF).b2(1).b2(0).b2(24).b2(0));
			return true;
		}

		/** One whole request: the DA payloads (flag bytes removed) up to a packet without the 0x20 flag. */
		byte[] request() throws InterruptedException {
			ByteArrayOutputStream r = new ByteArrayOutputStream();
			for (byte[] p; (p = q.take()) != END;) {
				if (p[0] == 12)
					continue; // a stray reset
				if (p[0] != 6)
					return null;
				r.write(p, 3, p.length - 3);
				if ((p[2] & 0x20) == 0)
					return r.toByteArray();
			}
			return null;
		}

		/** Writes one NS packet, header and body in one write. */
		void send(int type, byte[] body) throws IOException {
			byte[] p = new byte[8 + body.length];
			p[0] = (byte) (p.length >> 8);
			p[1] = (byte) p.length;
			p[4] = (byte) type;
			System.arraycopy(body, 0, p, 8, body.length);
			out.write(p);
			out.flush();
		}

		void send(int type, W body) throws IOException {
			send(type, body.toByteArray());
		}

		/** A TTC reply as DA packets: all but the last exactly S bytes, the last shorter (empty if need be). */
		void reply(byte[] ttc) throws IOException {
			int off = 0, n;
			do {
				n = Math.min(S - 10, ttc.length - off);
				byte[] b = new byte[n + 2];
				System.arraycopy(ttc, off, b, 2, n);
				send(6, b);
				off += n;
			} while (n == S - 10);
		}

		String text(byte[] b) {
			return new String(b, cs);
		}

		/** OER record: return code, cursor id, row count, message. */
		W oer(W w, int ret, int cursor, int rows, String msg) {
			return w.b1(4).b4(ret).b2(cursor).b4(rows).clr(msg.getBytes(cs));
		}

		/** Answers one request (a TTC sub-packet sequence); the reply payload. */
		byte[] serve(byte[] req) {
			R r = new R(req);
			W w = new W();
			int code = r.b1();
			try {
				switch (code) {
				case 222: // ANO: no services
					w.b1(222);
					break;
				case 1: // PRO
					w.b1(1).b1(6).clr("Net8StandIn on H2".getBytes(StandardCharsets.US_ASCII)).b2(CS).b2(NCS);
					break;
				case 2: // DTY
					cs = charset(r.b2());
					r.b2();
					List<Integer> t = new ArrayList<>();
					for (int n = r.b2(), i = 0; i < n; i++) {
						int x = r.b2();
						if (Arrays.asList(1, 2, 8, 12, 23, 24, 96, 112, 113, 114, 180, 181, 2007).contains(x))
							t.add(x);
					}
					w.b1(2).b2(t.size());
					t.forEach(w::b2);
					break;
				case 3:
					code = r.b1();
					r.b1(); // sequence
					fun(code, r, w);
					break;
				default:
					oer(w, 600, 0, 0, "unknown TTC code " + code);
				}
			} catch (SQLException e) {
				w.reset();
				oer(w, e.getErrorCode(), 0, 0, e.getMessage());
			} catch (RuntimeException e) {
				w.reset();
				oer(w, 600, 0, 0, String.valueOf(e));
			}
			return w.toByteArray();
		}

		static Charset charset(int id) {
			switch (id) {
			case 1:
				return StandardCharsets.US_ASCII;
			case 31:
				return StandardCharsets.ISO_8859_1;
			case 178:
				return Charset.forName("windows-1252");
			default:
				return StandardCharsets.UTF_8;
			}
		}

		/** FUN sub-packet: OALL7, or a generic body of CLR arguments answered by RPA and OER. */
		void fun(int code, R r, W w) throws SQLException {
			if (code == 71) {
				oall7(r, w);
				return;
			}
			byte[][] a = new byte[r.b1()][];
			for (int i = 0; i < a.length; i++)
				a[i] = r.clr();
			int cursor = 0;
			switch (code) {
			case 82: // O3LOGA: a fresh session key
				new SecureRandom().nextBytes(key = new byte[16]);
				w.b1(8).b1(1).clr(key);
				break;
			case 81: // O3LOGON: HmacSHA256(session key, password)
				if (key == null || !srv.user.equalsIgnoreCase(text(a[0])) || !MessageDigest.isEqual(hmac(key, srv.password), a[1])) {
					oer(w, 1017, 0, 0, "invalid username/password; logon denied");
					return;
				}
				own = h2 = DriverManager.getConnection(srv.url, "sa", "");
				PreparedStatement tz = h2.prepareStatement("SET TIME ZONE ?");
				tz.setString(1, zone = text(a[2]));
				tz.execute();
				w.b1(8).b1(1).clr(a[2]);
				break;
			case 59: // OVERSION
				w.b1(8).b1(1).clr(VERSION.getBytes(StandardCharsets.US_ASCII));
				break;
			case 2: // OOPEN
				cursors.put(cursor = nextCursor++, new Cursor());
				break;
			case 8: // OCLOSE
				Cursor c = cursors.remove(Integer.parseInt(text(a[0]).trim()));
				if (c != null)
					c.close();
				break;
			case 14:
				h2.commit();
				break;
			case 15:
				h2.rollback();
				break;
			case 12:
			case 13:
				h2.setAutoCommit(code == 12);
				break;
			case 9: // OLOGOFF
				h2.rollback();
				bye = true;
				break;
			default:
				oer(w, 600, 0, 0, "unsupported function " + code);
				return;
			}
			oer(w, 0, cursor, 0, "");
		}

		static byte[] hmac(byte[] key, String password) {
			try {
				Mac m = Mac.getInstance("HmacSHA256");
				m.init(new SecretKeySpec(key, "HmacSHA256"));
				return m.doFinal(password.getBytes(StandardCharsets.UTF_8));
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		}

		/** OALL7: parse, bind, describe, execute, fetch on one cursor (see TTIFUN_OALL7). */
		void oall7(R r, W w) throws SQLException {
			int opt = r.b4(), id = r.b2();
			r.b1();
			String sql = text(r.clr());
			int[][] binds = new int[r.b2()][];
			for (int i = 0; i < binds.length; i++)
				binds[i] = new int[] {r.b2(), r.b1(), r.b1(), r.b4()};
			int rows = r.b4();
			List<byte[]> vals = new ArrayList<>();
			if ((opt & 8) != 0 && r.p < r.a.length && r.b1() == 7)
				while (r.p < r.a.length)
					vals.add(r.clr());
			Cursor c = cursors.get(id);
			try {
				if ((opt & 1) != 0) {
					Matcher m = BLOCK.matcher(sql);
					boolean call = m.matches();
					String fn = call ? m.group(2).toLowerCase().replaceFirst("^sys\\.", "") : "", q = markers(longs(sql));
					String lob = fn.startsWith("dbms_lob.") ? fn.substring(9) : fn.startsWith("dbms_xa.") ? fn.substring(8) : null;
					Matcher x = RECOVER.matcher(q);
					boolean recover = !call && x.find();
					PreparedStatement ps = lob != null ? null
							: h2.prepareStatement(call ? "CALL " + markers(m.group(2) + (m.group(3) == null ? "()" : m.group(3))) : recover ? x.replaceFirst(PREPARED) : q);
					if (c == null)
						cursors.put(id = nextCursor++, c = new Cursor());
					c.close();
					c.ps = ps;
					c.call = call;
					c.lob = lob;
					c.recover = recover;
					c.extra = 0;
					c.off = call && m.group(1) != null ? 1 : 0;
					if (!call)
						locate(c, sql);
				}
				if (c == null)
					throw new SQLException("invalid cursor", "HY000", 1001);
				int count = 0, ret = 0;
				if ((opt & 8) != 0 && c.lob == null)
					bind(c, binds, vals);
				if ((opt & 0x20) != 0) {
					c.closeResult();
					running = c.ps;
					if (cancelled)
						throw new SQLException("cancelled", "HY008", 1013);
					if (c.recover)
						srv.prepared(c.ps);
					if (c.lob != null && c.lob.startsWith("xa_"))
						xa(c.lob, vals, w);
					else if (c.lob != null)
						dbmsLob(c.lob, binds, vals, w);
					else if (c.call)
						call(c, binds, w);
					else if (c.ps.execute())
						c.rs = c.ps.getResultSet();
					else
						count = Math.max(0, c.ps.getUpdateCount());
				}
				ResultSetMetaData md = c.call ? null : c.rs != null ? c.rs.getMetaData() : c.ps.getMetaData();
				if (md != null && c.cols == null) {
					c.cols = new int[md.getColumnCount() - c.extra][];
					for (int i = 0; i < c.cols.length; i++)
						c.cols[i] = describe(md, i + 1 + c.extra, domain(md, i + 1 + c.extra));
				}
				if ((opt & 0x11) != 0 && md != null) {
					w.b1(12).b2(id).b2(c.cols.length);
					for (int i = 0, k = 1 + c.extra; i < c.cols.length; i++, k++) {
						int[] d = c.cols[i];
						boolean txt = d[0] == 1 || d[0] == 8 || d[0] == 96 || d[0] == 112 || d[0] == 2007;
						w.b2(d[0]).clr(md.getColumnLabel(k).getBytes(cs)).b4(d[1]).b2(d[2]).b1(d[3])
								.b1(md.isNullable(k) == ResultSetMetaData.columnNoNulls ? 0 : 1).b2(txt ? CS : 0).b1(txt ? 1 : 0);
					}
				}
				if ((opt & 0x40) != 0 && md != null) {
					ret = fetch(c, rows, w);
					count = c.fetched;
				}
				oer(w, ret, id, count, "");
			} catch (SQLException e) {
				w.reset();
				oer(w, e.getErrorCode(), c == null ? 0 : id, 0, e.getMessage());
			}
		}

		/** Up to rows rows as RXH and RXD records; 1403 when the cursor has no more. */
		int fetch(Cursor c, int rows, W w) throws SQLException {
			W rx = new W();
			int n = 0;
			boolean more = c.rs != null;
			while (more && n < rows && (more = c.pending || c.rs.next())) {
				c.pending = false;
				rx.b1(7);
				for (int i = 0; i < c.cols.length; i++) {
					byte[] v = value(c.rs, i + 1 + c.extra, c.cols[i][0], c.extra == 1);
					rx.clr(v == null ? new byte[0] : v).b2(v == null ? 1 : 0);
				}
				n++;
			}
			if (more && !c.pending)
				more = c.pending = c.rs.next();
			if (n > 0) {
				w.b1(6).b1(0).b2(c.cols.length).b2(n).b2(n).b2(0);
				w.raw(rx.toByteArray());
			}
			c.fetched += n;
			return more ? 0 : 1403;
		}

		/** One column value on the wire (null for SQL NULL); located: column 1 is the row's _ROWID_. */
		byte[] value(ResultSet rs, int i, int type, boolean located) throws SQLException {
			Object o = rs.getObject(i);
			if (o == null)
				return null;
			switch (type) {
			case 2:
				return number(new BigDecimal(o.toString()));
			case 12:
			case 180:
				return date(rs.getObject(i, LocalDateTime.class), type == 180);
			case 181:
				return date(rs.getObject(i, OffsetDateTime.class).withOffsetSameInstant(ZoneOffset.UTC).toLocalDateTime(), true);
			case 23:
			case 24:
				return rs.getBytes(i);
			case 112:
			case 113:
			case 2007:
				Lob l = new Lob(type != 113);
				if (located) {
					ResultSetMetaData m = rs.getMetaData();
					l.table = quote(m.getSchemaName(i)) + "." + quote(m.getTableName(i));
					l.column = quote(m.getColumnName(i));
					l.rowid = rs.getLong(1);
				} else
					l.value = l.clob ? rs.getString(i) : new String(rs.getBytes(i), StandardCharsets.ISO_8859_1);
				return locator(l);
			case 114:
				Lob f = new Lob(false);
				f.file = srv.bfiles.resolve(rs.getString(i));
				return locator(f);
			default:
				return rs.getString(i).getBytes(cs);
			}
		}

		/** Runs a call: out values ({@code 07} then per OUT / IN OUT bind CLR and indicator) from its result. */
		void call(Cursor c, int[][] binds, W w) throws SQLException {
			ResultSet rs = c.ps.executeQuery();
			w.b1(7);
			for (int i = 0, col = 0; i < binds.length; i++) {
				if ((binds[i][1] & 2) == 0)
					continue;
				byte[] v;
				if (binds[i][0] == 102) {
					Cursor r = new Cursor();
					r.rs = rs;
					int n = nextCursor++;
					cursors.put(n, r);
					v = n < 256 ? new byte[] {1, (byte) n} : new byte[] {2, (byte) (n >> 8), (byte) n};
				} else if (col == 0 && !rs.next())
					throw new SQLException("no data found", "02000", 1403);
				else
					v = value(rs, ++col, binds[i][0], false);
				w.clr(v == null ? new byte[0] : v).b2(v == null ? 1 : 0);
			}
		}

		/**
		 * Sets the input values: one per bind of direction 0, 1 or 3 (a LONG or LONG RAW one last, not sent
		 * when NULL), the last ones sent; OUT binds of a call are NULL.
		 */
		void bind(Cursor c, int[][] binds, List<byte[]> vals) throws SQLException {
			List<Integer> in = new ArrayList<>();
			int last = -1;
			for (int i = 0; i < binds.length; i++)
				if (binds[i][1] == 2) {
					if (i >= c.off)
						c.ps.setObject(i + 1 - c.off, null);
				} else if (binds[i][0] == 8 || binds[i][0] == 24)
					last = i;
				else
					in.add(i);
			if (last >= 0)
				in.add(last);
			int skip = Math.max(0, vals.size() - in.size());
			for (int k = 0; k < in.size(); k++) {
				int i = in.get(k), t = binds[i][0], x = i + 1 - c.off;
				byte[] v = skip + k < vals.size() ? vals.get(skip + k) : new byte[0];
				if (v.length == 0)
					c.ps.setObject(x, null);
				else if (t == 12 || t == 180 || t == 181 || t == 231)
					c.ps.setTimestamp(x, Timestamp.valueOf(date(v)));
				else if (t == 23 || t == 24)
					c.ps.setBytes(x, v);
				else if (t == 112 || t == 113) {
					Lob l = lob(v);
					c.ps.setObject(x, l.clob ? read(l) : read(l).getBytes(StandardCharsets.ISO_8859_1));
				} else
					c.ps.setString(x, text(v));
			}
		}

		/** A query whose LOB columns all come from one table runs with that table's _ROWID_ first. */
		void locate(Cursor c, String sql) throws SQLException {
			ResultSetMetaData m = c.ps.getMetaData();
			Set<String> tables = new HashSet<>();
			for (int i = 1; m != null && i <= m.getColumnCount(); i++)
				if (m.getColumnType(i) == Types.BLOB || m.getColumnType(i) == Types.CLOB)
					tables.add(m.getSchemaName(i) + "." + m.getTableName(i));
			if (tables.size() != 1)
				return;
			try {
				PreparedStatement ps = h2.prepareStatement(markers(sql.replaceFirst("(?is)^(\\s*select\\s)", "$1_ROWID_, ")));
				m = ps.getMetaData();
				if (m != null && "_ROWID_".equals(m.getColumnLabel(1)) && tables.contains(m.getSchemaName(1) + "." + m.getTableName(1))) {
					c.ps.close();
					c.ps = ps;
					c.extra = 1;
				} else
					ps.close();
			} catch (SQLException e) {
			}
		}

		/** The domain (XMLTYPE, BFILE, LONG, LONG RAW) of a CLOB, VARCHAR or VARBINARY result column taken from a table, else null. */
		String domain(ResultSetMetaData m, int i) throws SQLException {
			if (m.getColumnType(i) != Types.CLOB && m.getColumnType(i) != Types.VARCHAR && m.getColumnType(i) != Types.VARBINARY)
				return null;
			try (PreparedStatement p = h2.prepareStatement(
					"select domain_name from information_schema.columns where table_schema = ? and table_name = ? and column_name = ?")) {
				p.setString(1, m.getSchemaName(i));
				p.setString(2, m.getTableName(i));
				p.setString(3, m.getColumnName(i));
				ResultSet r = p.executeQuery();
				return r.next() ? r.getString(1) : null;
			}
		}

		/** A new locator naming l: its number in this session's LOB table, padded to 86 bytes. */
		byte[] locator(Lob l) {
			lobs.add(l);
			return ByteBuffer.allocate(86).putInt(lobs.size()).array();
		}

		Lob lob(byte[] locator) throws SQLException {
			int n = locator.length == 86 ? ByteBuffer.wrap(locator).getInt() : 0;
			if (n < 1 || n > lobs.size())
				throw new SQLException("invalid LOB locator specified", "HY000", 22275);
			return lobs.get(n - 1);
		}

		/** The whole value; a BLOB's bytes one character each (ISO-8859-1). */
		String read(Lob l) throws SQLException {
			if (l.file != null)
				try {
					return new String(Files.readAllBytes(l.file), StandardCharsets.ISO_8859_1);
				} catch (IOException e) {
					throw new SQLException("file or LOB operation FILEREAD failed: " + e, "HY000", 22288);
				}
			if (l.table == null)
				return l.value;
			try (PreparedStatement p = h2.prepareStatement("select " + l.column + " from " + l.table + " where _ROWID_ = ?")) {
				p.setLong(1, l.rowid);
				ResultSet r = p.executeQuery();
				if (!r.next())
					throw new SQLException("LOB value does not exist", "HY000", 22922);
				return l.clob ? r.getString(1) : new String(r.getBytes(1), StandardCharsets.ISO_8859_1);
			}
		}

		void write(Lob l, String v) throws SQLException {
			if (l.file != null)
				throw new SQLException("a BFILE is read-only", "HY000", 22286);
			if (l.table == null) {
				l.value = v;
				return;
			}
			try (PreparedStatement p = h2.prepareStatement("update " + l.table + " set " + l.column + " = ? where _ROWID_ = ?")) {
				p.setObject(1, l.clob ? v : v.getBytes(StandardCharsets.ISO_8859_1));
				p.setLong(2, l.rowid);
				p.executeUpdate();
			}
		}

		/** Text of a CLOB (wire charset) or bytes of a BLOB, as held by read. */
		String text(Lob l, byte[] b) {
			return new String(b, l.clob ? cs : StandardCharsets.ISO_8859_1);
		}

		static byte[] ascii(int n) {
			return Integer.toString(n).getBytes(StandardCharsets.US_ASCII);
		}

		static int parse(byte[] b) {
			return Integer.parseInt(new String(b, StandardCharsets.US_ASCII).trim());
		}

		/** A [sys.]dbms_xa call (see the top): {@code 07} and its result. */
		void xa(String op, List<byte[]> v, W w) throws SQLException {
			int rc = 0;
			if (op.equals("xa_settimeout"))
				timeout = parse(v.get(0));
			else if (op.equals("xa_gettimeout"))
				rc = timeout;
			else
				synchronized (srv.branches) {
					rc = branch(op, v);
				}
			w.b1(7).clr(ascii(rc)).b2(0);
		}

		/** A verb on the branch of the xid v[0..2]; v[3] is the flags (xa_commit: 1 for one phase). */
		int branch(String op, List<byte[]> v) throws SQLException {
			String key = parse(v.get(0)) + Arrays.toString(v.get(1)) + Arrays.toString(v.get(2));
			int flags = v.size() > 3 ? parse(v.get(3)) : 0;
			Branch b = srv.branches.get(key);
			if (op.equals("xa_start") && xa != null)
				return -6;
			if (op.equals("xa_start") && (flags & 0x8200000) == 0) { // TMNOFLAGS: a new branch
				if (b != null)
					return -8;
				srv.branches.put(key, b = new Branch(v, this));
			}
			if (b == null)
				return -4;
			if (!b.prepared && b.active == 0 && System.currentTimeMillis() > b.deadline)
				return finish(key, b, false, 106);
			switch (op) {
			case "xa_start":
				if (b.prepared)
					return -6;
				b.active++;
				h2 = (xa = b).con;
				return 0;
			case "xa_end":
				if (xa != b)
					return -6;
				b.active--;
				b.failed |= (flags & 0x20000000) != 0; // TMFAIL
				h2 = own;
				xa = null;
				return 0;
			case "xa_prepare":
				if (b.active > 0 || b.prepared)
					return -6;
				if (b.failed)
					return finish(key, b, false, 100);
				try (ResultSet r = b.con.createStatement()
						.executeQuery("select contains_uncommitted from information_schema.sessions where session_id = session_id()")) {
					if (r.next() && !r.getBoolean(1))
						return finish(key, b, true, 3);
				}
				b.con.createStatement().execute("PREPARE COMMIT XA" + IDS.incrementAndGet());
				b.prepared = true;
				return 0;
			case "xa_commit":
				if (b.active > 0 || b.prepared == (flags == 1))
					return -6;
				return finish(key, b, !b.failed, b.failed ? 100 : 0);
			case "xa_rollback":
				return b.active > 0 ? -6 : finish(key, b, false, 0);
			case "xa_forget": // nothing ends heuristically here
				return -6;
			default:
				throw new SQLException("unsupported call sys.dbms_xa." + op, "HY000", 600);
			}
		}

		/** Ends branch b: commits or rolls back its connection and closes it; answers rc. */
		int finish(String key, Branch b, boolean commit, int rc) throws SQLException {
			srv.branches.remove(key);
			try (Connection c = b.con) {
				if (commit)
					c.commit();
				else
					c.rollback();
			}
			return rc;
		}

		/**
		 * A dbms_lob block on the value its locator names, from the last input values
		 * sent: {@code 07} and the out values.
		 */
		void dbmsLob(String op, int[][] binds, List<byte[]> vals, W w) throws SQLException {
			int n = op.equals("read") ? 3 : op.equals("instr") || op.equals("write") ? 4 : op.equals("fileopen") || op.equals("trim") ? 2 : 1;
			List<byte[]> a = vals.subList(vals.size() - n, vals.size());
			byte[] out = a.get(0);
			Lob l = op.equals("createtemporary") ? new Lob(binds[0][0] == 112) : lob(out);
			if (l.file != null && !l.open && (op.equals("read") || op.equals("instr")))
				throw new SQLException("cannot perform operation on an unopened file or LOB", "HY000", 22289);
			w.b1(7);
			switch (op) {
			case "createtemporary":
				l.value = "";
				out = locator(l);
				break;
			case "getlength":
				out = ascii(read(l).length());
				break;
			case "fileopen":
				if (l.open)
					throw new SQLException("LOB already opened", "HY000", 22293);
				l.open = true;
				break;
			case "fileclose":
				l.open = false;
				break;
			case "instr": {
				String v = read(l), p = text(l, a.get(1));
				int at = parse(a.get(2)) - 2;
				for (int k = parse(a.get(3)); k > 0 && (at = v.indexOf(p, at + 1)) >= 0; k--)
					;
				out = ascii(at + 1);
				break;
			}
			case "read": {
				String v = read(l);
				int from = Math.min(parse(a.get(2)) - 1, v.length());
				String r = v.substring(from, Math.min(v.length(), from + parse(a.get(1))));
				w.clr(ascii(r.length())).b2(0);
				out = r.getBytes(l.clob ? cs : StandardCharsets.ISO_8859_1);
				break;
			}
			case "trim": {
				String v = read(l);
				int len = parse(a.get(1));
				if (len > v.length())
					throw new SQLException("specified trim length is greater than current LOB value's length", "HY000", 22926);
				write(l, v.substring(0, len));
				break;
			}
			case "write": {
				StringBuilder b = new StringBuilder(read(l));
				int at = parse(a.get(2)) - 1, amount = parse(a.get(1));
				while (b.length() < at)
					b.append(l.clob ? ' ' : '\0');
				write(l, b.replace(at, at + amount, text(l, a.get(3)).substring(0, amount)).toString());
				break;
			}
			default:
				throw new SQLException("unsupported call dbms_lob." + op, "HY000", 600);
			}
			w.clr(out).b2(0);
		}
	}

	/** A quoted H2 identifier. */
	static String quote(String name) {
		return '"' + name.replace("\"", "\"\"") + '"';
	}

	/** In a CREATE or ALTER TABLE, the type words LONG and LONG RAW (outside quotes) as the domains of those names. */
	static String longs(String sql) {
		return !TABLE.matcher(sql).matches() ? sql : LONG.matcher(sql).replaceAll(t -> t.group(1) != null ? Matcher.quoteReplacement(t.group())
				: t.group(2) != null ? "\"LONG RAW\"" : "\"LONG\"");
	}

	/** Turns the driver's :name markers into H2's ? (outside quotes). */
	static String markers(String sql) {
		StringBuilder b = new StringBuilder();
		char q = 0;
		for (int i = 0; i < sql.length(); i++) {
			char ch = sql.charAt(i);
			if (q != 0) {
				if (ch == q)
					q = 0;
			} else if (ch == '\'' || ch == '"')
				q = ch;
			else if (ch == ':' && i + 1 < sql.length() && Character.isJavaIdentifierPart(sql.charAt(i + 1))) {
				while (i + 1 < sql.length() && Character.isJavaIdentifierPart(sql.charAt(i + 1)))
					i++;
				ch = '?';
			}
			b.append(ch);
		}
		return b.toString();
	}
}
