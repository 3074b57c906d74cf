/*
 * Drives the TDS layer without a server: an anonymous Socket hands the driver a reply assembled in
 * memory and collects every byte the driver writes. Helper methods write little-endian reply
 * tokens into reply, and submit cuts them into packets with eight-byte headers and runs a batch
 * request on them. Tests then call processReply and inspect the request, or decode the packets
 * left in sent. JUnit builds a new instance per test method, so each test starts with empty
 * streams.
 */
package com.ibm.crossworlds.jdbc.sqlserver;

import static org.junit.jupiter.api.Assertions.*;

import com.ibm.crossworlds.jdbc.base.BaseExceptions;
import com.ibm.crossworlds.jdbc.base.BaseWarnings;
import com.ibm.crossworlds.jdbc.sqlserver.tds.TDSConnection;
import com.ibm.crossworlds.jdbc.sqlserver.tds.TDSExecuteRequest;
import com.ibm.crossworlds.util.UtilException;

import java.io.*;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;

import org.junit.jupiter.api.Test;

/** Rules of the TDS layer, on bytes fed to the reader and taken from the writer. */
class TDSRulesTest {
  /**
   * Receives everything the driver writes while out still points here; payload drains and resets
   * it.
   */
  final ByteArrayOutputStream sent = new ByteArrayOutputStream();
  final ByteArrayOutputStream reply = new ByteArrayOutputStream();
  /** the server's packets when a test cuts them itself, else null and submit cuts the reply */
  byte[] cut;
  /**
   * The Socket's output; failedSocketWritesAreReported swaps in streams that throw.
   */
  OutputStream out = sent;

  void u8(int v) { reply.write(v); }
  /**
   * Low byte first, so u16(0x1234) writes 0x34 then 0x12; i32 writes its low half first in the
   * same way.
   */
  void u16(int v) { u8(v); u8(v >> 8); }
  void i32(int v) { u16(v); u16(v >> 16); }
  void ucs2(String s) { reply.writeBytes(s.getBytes(StandardCharsets.UTF_16LE)); }
  void done(int status, int count) { u8(0xFD); u16(status); u16(0); i32(count); }
  void message(int token, int number, String text) {
    // The length 12 + 2n counts what follows it: the 4-byte number, the two bytes of 0x0E01, the
    // 2-byte character count, 2n bytes of text and the two closing u16 fields. For "first" that is
    // 12 + 10 = 22.
    u8(token); u16(12 + 2 * text.length()); i32(number); u16(0x0E01); u16(text.length()); ucs2(text); u16(0); u16(1);
  }

  /** A batch request submitted on a connection whose server answers with reply cut into packets of packetSize. */
  TDSExecuteRequest submit(int packetSize, String sql) throws SQLException {
    byte[] r = reply.toByteArray();
    ByteArrayOutputStream packets = new ByteArrayOutputStream();
    // Each packet carries at most packetSize - 8 reply bytes, so at 512 a 1100-byte reply becomes
    // 504, 504 and 92. The header length is written high byte first, unlike the payload, and only
    // the packet holding the last byte gets status 1. An empty reply yields no packets at all.
    for (int off = 0; off < r.length; off += packetSize - 8) {
      int n = Math.min(packetSize - 8, r.length - off);
      packets.writeBytes(new byte[] {4, (byte) (off + n == r.length ? 1 : 0), (byte) (n + 8 >> 8), (byte) (n + 8), 0, 0, 1, 0});
      packets.write(r, off, n);
    }
    Socket socket = new Socket() {
      // cut is read each time the driver asks for the stream, so a test that sets it before
      // calling submit replaces the packets built above.
      public InputStream getInputStream() { return new ByteArrayInputStream(cut != null ? cut : packets.toByteArray()); }
      public OutputStream getOutputStream() { return out; }
    };
    TDSConnection conn = new TDSConnection(socket, "localhost", new BaseExceptions("SQLServer"), "");
    conn.setTDSVersion(0x71000001);
    conn.getWriter().setPacketSize(packetSize);
    TDSExecuteRequest request = new TDSExecuteRequest(conn, conn.createReader(), conn.getWriter());
    request.setSQL(sql);
    request.submitRequest();
    return request;
  }

  @Test
  void requestsAreSplitIntoPacketsOfThePacketSize() throws SQLException {
    done(0, 0);
    String sql = "SELECT '" + "y".repeat(5000) + "'";
    submit(512, sql).processReply(2, null);
    byte[] b = sent.toByteArray();
    ByteArrayOutputStream payload = new ByteArrayOutputStream();
    int id = 1;
    for (int off = 0, len; off < b.length; off += len) {
      // The length sits big-endian in bytes 2 and 3 and includes the 8-byte header, so adding it
      // steps from one packet to the next.
      len = (b[off + 2] & 0xFF) << 8 | b[off + 3] & 0xFF;
      assertTrue(len <= 512);
      assertEquals(1, b[off]);
      // Every packet but the last must carry status 4 and the last must carry 1, while byte 6
      // numbers the packets from 1.
      assertEquals(off + len == b.length ? 1 : 4, b[off + 1]);
      assertEquals(id++, b[off + 6]);
      payload.write(b, off + 8, len - 8);
    }
    // The 5009 characters make 10018 bytes of UTF-16, so more than three packets must have gone
    // out, and their joined payloads must be exactly the SQL text.
    assertTrue(id > 3);
    assertEquals(sql, payload.toString(StandardCharsets.UTF_16LE));
  }

  /** The payload of the packets sent, each checked against the packet size. */
  byte[] payload(int packetSize) {
    byte[] b = sent.toByteArray();
    ByteArrayOutputStream payload = new ByteArrayOutputStream();
    for (int off = 0, len; off < b.length; off += len) {
      len = (b[off + 2] & 0xFF) << 8 | b[off + 3] & 0xFF;
      assertTrue(len <= packetSize);
      payload.write(b, off + 8, len - 8);
    }
    // Reset so the next call sees only the packets sent after this one.
    sent.reset();
    return payload.toByteArray();
  }

  @Test
  void writerMakesRoomForHeadersAtAnyPacketSize() throws UtilException {
    Socket socket = new Socket() { public OutputStream getOutputStream() { return sent; } };
    new SQLServerByteOrderedDataWriter(socket, null).setPacketSize(4096);
    SQLServerByteOrderedDataWriter writer = new SQLServerByteOrderedDataWriter(socket, null);
    writer.setPacketSize(512);
    // 32 packets fill the 16384 bytes the writer started with; the last byte needs a 33rd header.
    writer.writeBytes(new byte[32 * 504 + 1]);
    writer.send();
    assertEquals(32 * 504 + 1, payload(512).length);
    // 256 characters are 512 bytes of UCS-2, more than the 504 a single packet holds, so they need
    // two packets.
    String chars = "x".repeat(256);
    writer.writeStringAsUCS2(chars);
    writer.send();
    assertEquals(chars, new String(payload(512), StandardCharsets.UTF_16LE));
    writer.setPacketSize(32000);
    writer = new SQLServerByteOrderedDataWriter(socket, null);
    writer.setPacketSize(32000);
    // 40000 bytes need two packets of up to 32000 each, a length that still fits the header's two
    // bytes.
    writer.writeBytes(new byte[40000]);
    writer.send();
    assertEquals(40000, payload(32000).length);
  }

  @Test
  void emptyPacketsCarryNoData() throws SQLException {
    done(0x10, 5);
    byte[] r = reply.toByteArray();
    ByteArrayOutputStream packets = new ByteArrayOutputStream();
    // Splits the 9-byte done token into bytes 0 to 3, an empty part, and bytes 3 to 9. The middle
    // packet is a bare 8-byte header, and the row count 5 must still be read across it.
    for (int[] part : new int[][] {{0, 3}, {3, 3}, {3, r.length}}) {
      packets.writeBytes(new byte[] {4, (byte) (part[1] == r.length ? 1 : 0), 0, (byte) (part[1] - part[0] + 8), 0, 0, 1, 0});
      packets.write(r, part[0], part[1] - part[0]);
    }
    cut = packets.toByteArray();
    TDSExecuteRequest request = submit(4096, "x");
    request.processReply(0, null);
    assertEquals(5, request.getNumRowsAffected());
  }

  @Test
  void failedSocketWritesAreReported() {
    done(0, 0);
    out = new OutputStream() { public void write(int b) throws IOException { throw new IOException("reset"); } };
    // Code 6028 must come out of submit itself, because the write fails while the request is being
    // sent.
    assertEquals(6028, assertThrows(SQLException.class, () -> submit(4096, "x")).getErrorCode());
    // Only the first write fails: the packets held back while the request was built.
    out = new OutputStream() {
      boolean failed;
      public void write(int b) throws IOException { if (!failed) { failed = true; throw new IOException("reset"); } }
    };
    assertEquals(6028, assertThrows(SQLException.class, () -> submit(512, "y".repeat(12000))).getErrorCode());
  }

  @Test
  void longValuesSpanPacketsAndNullsEndRows() throws SQLException {
    String text = "long text ".repeat(700);
    u8(0x81); u16(2);
    // Column a gets a four-byte maximum length, five bytes copied as they stand, the table name
    // "t" counted in characters by a u16, and the column name counted by a u8. Column b gets a
    // one-byte length of 4 and the name "b".
    u16(0); u16(1); u8(0x23); i32(Integer.MAX_VALUE); reply.writeBytes(new byte[] {9, 4, (byte) 0xD0, 0, 0x34}); u16(1); ucs2("t"); u8(1); ucs2("a");
    u16(0); u16(1); u8(0x26); u8(4); u8(1); ucs2("b");
    // Row one gives a a prefix length of 16 and 24 zero bytes, then a 4-byte length and 7000
    // one-byte characters that span more than a dozen 504-byte packets. It then gives b as length
    // 4 and value 7.
    u8(0xD1); u8(16); reply.writeBytes(new byte[24]); i32(text.length()); reply.writeBytes(text.getBytes(StandardCharsets.ISO_8859_1)); u8(4); i32(7);
    // Row two gives a zero prefix length for a and a zero length for b, so both read back as null.
    u8(0xD1); u8(0); u8(0);
    done(0x10, 2);
    TDSExecuteRequest request = submit(512, "SELECT a, b FROM t");
    request.processReply(0, null);
    assertEquals(2, request.getResultType());
    assertEquals("text", request.getColumnDescriptions().get(1).typeName);
    SQLServerImplResultSet rs = new SQLServerImplResultSet();
    rs.initialize(request);
    assertTrue(rs.fetchAtPosition(1));
    assertEquals(text, rs.getData(1, 10).data);
    assertEquals(7, rs.getData(2, 4).data);
    assertTrue(rs.fetchAtPosition(2));
    assertNull(rs.getData(1, 10).data);
    assertNull(rs.getData(2, 4).data);
    assertFalse(rs.fetchAtPosition(3));
    // A second processReply moves past the rows to the done token, where the result type must be
    // 1.
    request.processReply(0, null);
    assertEquals(1, request.getResultType());
  }

  @Test
  void replyTokensGiveErrorsAndWarnings() throws SQLException {
    message(0xAB, 5701, "changed");
    message(0xAA, 208, "first");
    message(0xAA, 4104, "second");
    done(0x02, 0);
    BaseWarnings warnings = new BaseWarnings();
    // Errors are chained in reply order: the first becomes the thrown exception and the second its
    // next exception. The message ahead of them ends up in warnings instead.
    SQLException e = assertThrows(SQLException.class, () -> submit(4096, "x").processReply(0, warnings));
    assertEquals("first", e.getMessage());
    assertEquals(208, e.getErrorCode());
    assertEquals("second", e.getNextException().getMessage());
    assertEquals("changed", warnings.get().getMessage());

    reply.reset();
    done(0x02, 0);
    // A done token with status 0x02 but no error token before it still fails, with code 7007.
    assertEquals(7007, assertThrows(SQLException.class, () -> submit(4096, "x").processReply(0, null)).getErrorCode());

    reply.reset();
    u8(0x01);
    // A reply holding only the byte 0x01 is refused with code 7003.
    assertEquals(7003, assertThrows(SQLException.class, () -> submit(4096, "x").processReply(0, null)).getErrorCode());
  }
}
