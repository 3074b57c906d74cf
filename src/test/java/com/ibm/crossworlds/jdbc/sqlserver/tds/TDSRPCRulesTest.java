/*
 * Checks the RPC request layer through an anonymous Socket that plays back prepared reply packets
 * and records what the driver sends. params builds one set of three parameters: a VARCHAR input, a
 * VARBINARY input and a scale-3 DECIMAL output. The tests check how a request turns such sets into
 * parameter definitions and which stored procedure it calls on each execution. They also check
 * what a batch keeps after a call is removed from it.
 */
package com.ibm.crossworlds.jdbc.sqlserver.tds;

import static org.junit.jupiter.api.Assertions.*;

import com.ibm.crossworlds.jdbc.base.*;

import java.io.*;
import java.math.BigDecimal;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.sql.*;
import java.util.*;

import org.junit.jupiter.api.Test;

/** Decisions of the RPC layer, on requests taken from the writer and replies fed to the reader. */
class TDSRPCRulesTest {
  static Vector<BaseParameters> params(String text, byte[] bytes) {
    BaseParameters p = new BaseParameters(3);
    p.setInput(1, new BaseParameter(Types.VARCHAR, 10, text));
    p.setInput(2, new BaseParameter(Types.VARBINARY, 2, bytes));
    p.setOutput(3, new BaseParameter(Types.DECIMAL, 8, null));
    p.getOutput(3).scale = 3;
    // Wraps the single parameter set in the Vector form that setParamInfo takes.
    return new Vector<>(List.of(p));
  }

  static TDSConnection connection(ByteArrayOutputStream replies, ByteArrayOutputStream sent) throws SQLException {
    TDSConnection conn = new TDSConnection(new Socket() {
      public InputStream getInputStream() { return new ByteArrayInputStream(replies.toByteArray()); }
      public OutputStream getOutputStream() { return sent; }
    }, "localhost", new BaseExceptions("SQLServer"), "");
    conn.setTDSVersion(0x71000001);
    return conn;
  }

  @Test
  void aCallRemovedFromTheBatchTakesItsParametersAlong() throws SQLException {
    TDSConnection conn = connection(new ByteArrayOutputStream(), new ByteArrayOutputStream());
    TDSRPCRequest batch = new TDSRPCRequest(conn, conn.createReader(), conn.getWriter());
    TDSRPCParameter output = new TDSRPCParameter(2, 38, conn.exceptions);
    output.initializeUserParam(3, params("a", null).get(0), true);
    batch.addRPCToBatch("one", 0);
    batch.addRPCParameter(output);
    // Removing "one" must also drop the output parameter added to it, so "two" has none at index
    // 1.
    batch.removeLastRPCFromBatch();
    batch.addRPCToBatch("two", 0);
    assertNull(batch.getOutputParam(1));
  }

  @Test
  void decimalScaleStaysWithinTheConnectionPrecision() throws SQLException {
    BaseParameters p = new BaseParameters(1);
    p.setInput(1, new BaseParameter(Types.DECIMAL, 8, new BigDecimal("1E-30")));
    // 1E-30 has scale 30, above the 28 passed to the constructor, so initializeUserParam must
    // refuse it with 7013.
    SQLException e = assertThrows(SQLException.class, () -> new TDSRPCParameter(1, 28, new BaseExceptions("SQLServer")).initializeUserParam(1, p, true));
    assertEquals(7013, e.getErrorCode());
  }

  @Test
  void typesFollowTheLengthAndAChangedTypeIsPreparedAgain() throws SQLException {
    byte[] done = {(byte) 0xFE, 0, 0, 0, 0, 0, 0, 0, 0}, prepexec = {(byte) 0xAC, 1, 0, 0, 1, 0, 0, 0, 0, 0x26, 4, 4, 7, 0, 0, 0,
      (byte) 0xFE, 0, 0, 0, 0, 0, 0, 0, 0};
    ByteArrayOutputStream sent = new ByteArrayOutputStream(), replies = new ByteArrayOutputStream();
    // One reply per request the test expects: prepare-and-execute, execute, unprepare, then
    // prepare-and-execute again. Each reply is a single packet with status 1.
    for (byte[] r : new byte[][] {prepexec, done, done, prepexec}) {
      replies.writeBytes(new byte[] {4, 1, 0, (byte) (r.length + 8), 0, 0, 1, 0});
      replies.writeBytes(r);
    }
    TDSConnection conn = connection(replies, sent);
    TDSRPCExecuteRequest request = new TDSRPCExecuteRequest(conn, conn.createReader(), conn.getWriter(), true);
    request.setSQL("INSERT INTO t VALUES (@P1, @P2, @P3)");
    String x4000 = "x".repeat(4000), small = "@P1 nvarchar(4000),@P2 varbinary(8000),@P3 decimal(38,3) OUTPUT";
    Object[][] sets = {{x4000, new byte[8000], small}, {"y", new byte[1], small},
      {x4000 + "x", new byte[8001], "@P1 ntext,@P2 image,@P3 decimal(38,3) OUTPUT"}};
    // Up to 4000 characters and 8000 bytes keep the sized types, so the second set has the same
    // definitions and reuses the prepared statement. One more character and one more byte switch
    // to ntext and image, which forces an unprepare and a new prepare.
    for (Object[] set : sets) {
      request.setParamInfo(params((String) set[0], (byte[]) set[1]), 38, true);
      assertEquals(set[2], request.userParamDefinitionsParam.value);
      request.execute(null);
      request.processReply(2, null);
    }
    // With false as the last argument the string goes out as varchar: 8000 characters still fit,
    // and 8001 turn it into text.
    request.setParamInfo(params(x4000 + x4000, null), 38, false);
    assertTrue(((String) request.userParamDefinitionsParam.value).startsWith("@P1 varchar(8000),"));
    request.setParamInfo(params(x4000 + x4000 + "x", null), 38, false);
    assertTrue(((String) request.userParamDefinitionsParam.value).startsWith("@P1 text,"));
    List<String> names = new ArrayList<>();
    byte[] b = sent.toByteArray();
    // first holds the status bit of the previous packet, so a name is read only where a request
    // begins. Its length in characters is at byte 8 and its UTF-16 text starts at byte 10.
    for (int off = 0, first = 1; off < b.length; first = b[off + 1] & 1, off += (b[off + 2] & 0xFF) << 8 | b[off + 3] & 0xFF)
      if (first == 1) names.add(new String(b, off + 10, 2 * b[off + 8], StandardCharsets.UTF_16LE));
    assertEquals(List.of("sp_prepexec", "sp_execute", "sp_unprepare", "sp_prepexec"), names);
  }
}
