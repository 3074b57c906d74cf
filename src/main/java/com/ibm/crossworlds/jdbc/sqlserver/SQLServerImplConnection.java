package com.ibm.crossworlds.jdbc.sqlserver;

import com.ibm.crossworlds.jdbc.base.BaseConnectionProperties;
import com.ibm.crossworlds.jdbc.base.BaseImplConnection;
import com.ibm.crossworlds.jdbc.base.BaseImplStatement;
import com.ibm.crossworlds.jdbc.base.BaseLocalMessages;
import com.ibm.crossworlds.jdbc.sqlserver.tds.TDSConnection;
import com.ibm.crossworlds.jdbc.sqlserver.tds.TDSExecuteRequest;
import com.ibm.crossworlds.jdbc.sqlserver.tds.TDSLoginRequest;
import com.ibm.crossworlds.jdbc.sqlserver.tds.TDSLogoutRequest;
import com.ibm.crossworlds.util.UtilSocketCreator;

import java.io.IOException;
import java.net.Socket;
import java.sql.Connection;
import java.sql.SQLException;

/**
 * One login on a socket to the server. Transactions and isolation levels are set with SQL
 * batches on the connection's own reader.
 */
public class SQLServerImplConnection extends BaseImplConnection {
  private static String footprint = "$Revision:   1.0.0.0  $";

  /** TEXTSIZE a statement without a maximum field size runs with */
  static int defaultMaxFieldSize = Integer.MAX_VALUE;

  SQLServerConnection connection;
  TDSConnection conn;
  SQLServerByteOrderedDataReader reader;
  SQLServerByteOrderedDataWriter writer;
  /** TEXTSIZE last set on the connection; 0 until a statement sets one */
  int maxFieldSize;
  /** precision of decimal parameters: 28 for SQL Server 7, else 38 */
  int maxPrecision;
  boolean sendStringParametersAsUnicode;
  /** selectMethod=cursor: queries run as server cursors */
  boolean useServerSideCursor;
  /** cursor concurrency of updatable result sets: optimistic (row versions) */
  int concurrencyToUseForUpdatableResultSets = 4;

  public SQLServerImplConnection(SQLServerConnection connection) {
    this.connection = connection;
  }

  /** Opens the socket and logs in with the connection properties. */
  public void open(BaseConnectionProperties p) throws SQLException {
    Socket socket;
    try {
      socket = UtilSocketCreator.getSocket(p.get("serverName"), Integer.parseInt(p.get("portNumber")));
    } catch (IOException e) {
      throw exceptions.getException(BaseLocalMessages.GENERAL_ERROR, new String[] {e.getMessage()}, "08001");
    }
    try {
      conn = new TDSConnection(socket, p.get("serverName"), exceptions, p.get("codePageOverride"));
    } catch (SQLException | RuntimeException e) {
      try { socket.close(); } catch (IOException x) { }
      throw e;
    }
    writer = conn.getWriter();
    reader = conn.createReader();
    sendStringParametersAsUnicode = !"false".equalsIgnoreCase(p.get("sendStringParametersAsUnicode"));
    useServerSideCursor = "cursor".equalsIgnoreCase(p.get("selectMethod"));
    TDSLoginRequest login = new TDSLoginRequest(conn, reader, writer, p.get("user"), p.get("password"), p.get("databaseName"),
                                                p.get("programName"), p.get("hostProcess"), p.get("netAddress"), p.get("WSID"));
    try {
      login.submitRequest();
      login.processReply(2, warnings);
    } catch (SQLException e) {
      closeSocket();
      throw e;
    }
    maxPrecision = (conn.getTDSVersion() == 1) ? 28 : 38;
  }

  /** Logs out and closes the socket; 7001 when the logout fails. */
  public void close() throws SQLException {
    try {
      new TDSLogoutRequest(conn, reader, writer).submitRequest();
    } catch (SQLException e) {
      throw exceptions.getException(e, 1, SQLServerLocalMessages.ERROR_ON_DISCONNECT, null);
    } finally {
      closeSocket();
    }
  }

  private void closeSocket() {
    try {
      conn.close();
    } catch (IOException e) {
      // the socket is gone either way
    }
  }

  public BaseImplStatement createImplStatement(int resultSetType, int resultSetConcurrency) throws SQLException {
    return new SQLServerImplStatement(conn, resultSetType, resultSetConcurrency, exceptions);
  }

  public void setAutoCommit(boolean autoCommit) throws SQLException {
    execute(autoCommit ? "IF @@TRANCOUNT > 0 COMMIT TRAN SET IMPLICIT_TRANSACTIONS OFF" : "SET IMPLICIT_TRANSACTIONS ON");
  }

  public void commit() throws SQLException {
    execute("IF @@TRANCOUNT > 0 COMMIT TRAN");
  }

  public void rollback() throws SQLException {
    execute("IF @@TRANCOUNT > 0 ROLLBACK TRAN");
  }

  /** The XA transaction connection's level 2112 is run as READ COMMITTED. */
  public void setTransactionIsolation(int level) throws SQLException {
    execute("SET TRANSACTION ISOLATION LEVEL " + (level == Connection.TRANSACTION_READ_UNCOMMITTED ? "READ UNCOMMITTED"
        : level == Connection.TRANSACTION_REPEATABLE_READ ? "REPEATABLE READ"
        : level == Connection.TRANSACTION_SERIALIZABLE ? "SERIALIZABLE" : "READ COMMITTED"));
  }

  private void execute(String sql) throws SQLException {
    TDSExecuteRequest request = new TDSExecuteRequest(conn, reader, writer);
    request.setSQL(sql);
    request.submitRequest();
    request.processReply(2, warnings);
  }
}
