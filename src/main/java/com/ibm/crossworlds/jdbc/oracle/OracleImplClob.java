/*
 * Implements CLOB operations over an Oracle Net8 connection by sending anonymous PL/SQL blocks
 * that call dbms_lob routines, with the locator bytes as a bind value. Every server call follows
 * one sequence: take an auxiliary cursor id, build a TTIFUN_OALL7 with the SQL text and bind
 * descriptors, append an RXD subpacket carrying input values in placeholder order, send, receive,
 * process the reply into a TTIOERDataPacket, throw on a nonzero return code, then read outputs
 * from the next RXD subpacket. The cloblocator field is shared state: creating a temporary LOB,
 * trimming and writing replace it with the locator the server returns, so later calls use the
 * updated value. Numbers travel as decimal text in Cp1252, falling back to the platform default
 * charset. The encoding reported to callers depends on the connection's currentOraCharset.
 */
package com.ibm.crossworlds.jdbc.oracle;

import com.ibm.crossworlds.jdbc.base.BaseData;
import com.ibm.crossworlds.jdbc.base.BaseImplClob;
import com.ibm.crossworlds.jdbc.base.BaseParameter;
import com.ibm.crossworlds.jdbc.oracle.net8.OracleNet8NSPTDAPacket;
import com.ibm.crossworlds.jdbc.oracle.net8.TTIFUN_OALL7;
import com.ibm.crossworlds.jdbc.oracle.net8.TTIOERDataPacket;
import com.ibm.crossworlds.jdbc.oracle.net8.TTIRXDDataPacket;
import com.ibm.crossworlds.util.UtilException;
import com.ibm.crossworlds.util.UtilTransliteratorForUCS2;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.sql.SQLException;

public class OracleImplClob extends BaseImplClob
{
  private static String footprint = "$Revision:   3.9.1.1  $";
  /**
   * Locator bytes sent as the first bind of every call; replaced by the server's returned locator
   * after createtemporary, trim and write.
   */
  public byte[] cloblocator;
  /**
   * Used only in readData to re-encode decoded text when getCharacterEncoding returns 2.
   */
  private UtilTransliteratorForUCS2 UCS2transliterator;
  /**
   * Supplies the connection (packet, cursor ids, charset flags) and the exception factory used by
   * every method.
   */
  private OracleImplStatement implstmt;
  /**
   * Set only by the three-argument constructor.
   */
  private boolean IsXMLType =false;
  /**
   * Charset form of the column the locator came from: 1 default, 2 national.
   */
  public int charSetForm = 1;
  /**
   * Wraps a locator the server already returned; no round trip happens here.
   */
  public OracleImplClob (byte[] lctr, OracleImplStatement stmt)
  {
    super(stmt.comm.exceptions);
    implstmt = stmt;
    UCS2transliterator = new UtilTransliteratorForUCS2();
    cloblocator = lctr;
  }
  public OracleImplClob(byte[] cloblocator, OracleImplStatement implstmt, boolean isXMLType) {
    this(cloblocator, implstmt);
    IsXMLType=isXMLType;
  }
  /**
   * Creates a temporary LOB on the server, then copies the parameter's value into it chunk by
   * chunk through mywriteData.
   */
  public OracleImplClob (OracleImplStatement stmt, BaseParameter v)
  throws SQLException
  {
    super(stmt.comm.exceptions);
    implstmt = stmt;
    // Starts as an empty array, so the locator bind sent with createtemporary carries no bytes;
    // the real locator comes back in the reply.
    cloblocator = new byte[0];
    UCS2transliterator = new UtilTransliteratorForUCS2();
    OracleNet8NSPTDAPacket NSPTDAPacket = implstmt.implConn.NSPTDAPacket;
    short cursorid = implstmt.implConn.getAuxiliaryCursorid();
    TTIFUN_OALL7 oall = new TTIFUN_OALL7(cursorid);
    oall.SetOptions(0x29);
    oall.SetSqlStmt("begin dbms_lob.createtemporary(:lctr,TRUE); end;",
                    implstmt.implConn.wireCSmatchesOracleCS);
    oall.SetBindArraySize(1);
    // The locator bind uses the same descriptor (type 112, length 86) in every method, matching
    // the 86-byte read of the returned locator.
    oall.bindParam(1, 112, 0, 0, 86);
    NSPTDAPacket.appendTTISubPacket(oall);
    TTIRXDDataPacket rxd = new TTIRXDDataPacket();
    NSPTDAPacket.appendTTISubPacket(rxd);
    rxd.appendRXDData(cloblocator, super.exceptions);
    NSPTDAPacket.sendRequest();
    NSPTDAPacket.receiveReply();
    // A fresh RXD packet receives the reply; the one appended for sending is not reused for
    // reading.
    rxd = new TTIRXDDataPacket();
    TTIOERDataPacket oer = new TTIOERDataPacket();
    implstmt.implConn.processReply(null, oer);
    // A nonzero return code becomes SQLException 6001 carrying the server message, SQL state and
    // code; no outputs are read in that case.
    if (oer.retCode != 0)
    {
      String argument[] = { oer.errMsg };
      SQLException error = implstmt.comm.exceptions.getException(6001, argument,
                                                                 oer.getSQLState(),
                                                                 oer.retCode);
      throw error;
    }
    // The new locator is read only after the error check, so a failed call leaves cloblocator
    // empty.
    NSPTDAPacket.getNextTTISubpacket(rxd);
    cloblocator = rxd.readRXDData(86, super.exceptions);
    Reader characterstream;
    // character and stream parameter types are read as a stream, everything else through its string form
    if (( ((BaseData) v).type == 18 ) || 
        ( ((BaseData) v).type == 10 ) || 
        ( ((BaseData) v).type == 15 ) || 
        ( ((BaseData) v).type == 2 ) || 
        ( ((BaseData) v).type == 14 ) || 
        ( ((BaseData) v).type == 17 ) || 
        ( ((BaseData) v).type == 20 ) ) {
        characterstream = ((BaseData) v).getCharacterStreamReader(-1, implstmt.implConn.connection, implstmt.comm.exceptions);
    } else {
        characterstream = new StringReader(((BaseData) v).data.toString());
    }
    // Writes use 1-based character offsets; for 45000 characters with 20000-character chunks the
    // writes go to offsets 1, 20001 and 40001 with lengths 20000, 20000 and 5000.
    int length = 0;
    String encoding = getCharacterEncodingString();
    char[] cbuf = new char[(int)getMaxChunkSize()];
    int offset = 1;
    try
    {
      // The loop ends when read returns 0 or -1, so an empty value performs no write and leaves an
      // empty temporary LOB.
      while ( (length = characterstream.read(cbuf)) > 0 )
      {
        mywriteData(offset, new String(cbuf, 0, length), length);
        offset += length;
      }
    }
    catch (IOException e)
    {
      SQLException error = implstmt.comm.exceptions.getException(e);
      throw error;
    }
  }
  /**
   * Chunk size in characters; also sizes the copy buffer in the parameter constructor.
   */
  public long getMaxChunkSize()
  {
    return 20000;
  }
  public boolean supportsSearch()
  {
    return true;
  }
  /**
   * Returns the 1-based position of the first occurrence of pattern at or after position, or -1
   * when absent.
   */
  public long find(String pattern, long position)
  throws SQLException
  {
    // Position is cast to int before being sent, so values above Integer.MAX_VALUE wrap.
    int offset = (int )position;
    byte data[];
    try
    {
      // The pattern is encoded with the connection's transliterator, the same one mywriteData
      // uses, so it matches stored text.
      data = implstmt.comm.getReader().getTransliterator().encode(pattern);
    }
    catch (UtilException e)
    {
      SQLException error = implstmt.comm.exceptions.getException(e);
      throw error;
    }
    OracleNet8NSPTDAPacket NSPTDAPacket = implstmt.implConn.NSPTDAPacket;
    short cursorid = implstmt.implConn.getAuxiliaryCursorid();
    TTIFUN_OALL7 oall = new TTIFUN_OALL7(cursorid);
    oall.SetOptions(0x29);
    oall.SetSqlStmt("begin :rslt := dbms_lob.instr(:lctr,:ptrn,:offset,:occ); end;",
                    implstmt.implConn.wireCSmatchesOracleCS);
    oall.SetBindArraySize(5);
    oall.bindParam(1, 1, 0, 0, 16);
    oall.bindParam(2, 112, 0, 0, 86);
    // The pattern bind is sized at twice its encoded byte length.
    oall.bindParam(3, 1, 0, 0, 2*data.length);
    oall.bindParam(4, 1, 0, 0, 16);
    oall.bindParam(5, 1, 0, 0, 16);
    NSPTDAPacket.appendTTISubPacket(oall);
    TTIRXDDataPacket rxd = new TTIRXDDataPacket();
    NSPTDAPacket.appendTTISubPacket(rxd);
    // Values are appended for binds 2 to 5 only, in placeholder order; :rslt is an output and is
    // read back from the reply.
    rxd.appendRXDData(cloblocator, super.exceptions);
    rxd.appendRXDData(data, super.exceptions);
    try
    {
      rxd.appendRXDData(Integer.toString(offset).getBytes("Cp1252"), super.exceptions);
      // The occurrence argument is fixed at 1, so only the first match is searched for.
      rxd.appendRXDData("1".getBytes("Cp1252"), super.exceptions);
    }
    catch (UnsupportedEncodingException e)
    {
      rxd.appendRXDData(Integer.toString(offset).getBytes(), super.exceptions);
      rxd.appendRXDData("1".getBytes(), super.exceptions);
    }
    NSPTDAPacket.sendRequest();
    NSPTDAPacket.receiveReply();
    rxd = new TTIRXDDataPacket();
    TTIOERDataPacket oer = new TTIOERDataPacket();
    implstmt.implConn.processReply(null, oer);
    if (oer.retCode != 0)
    {
      String argument[] = { oer.errMsg };
      SQLException error = implstmt.comm.exceptions.getException(6001, argument,
                                                                 oer.getSQLState(),
                                                                 oer.retCode);
      throw error;
    }
    NSPTDAPacket.getNextTTISubpacket(rxd);
    String returnStr;
    try
    {
      returnStr = new String(rxd.readRXDData(16, super.exceptions), "Cp1252");
    }
    catch (UnsupportedEncodingException e)
    {
      returnStr = new String(rxd.readRXDData(16, super.exceptions));
    }
    int result = Integer.parseInt(returnStr);
    // dbms_lob.instr returns 0 when nothing matches; that is mapped to -1, so a match at offset 5
    // returns 5 and no match returns -1.
    return (result == 0 )? ( -1 ) : result ;
  }
  /**
   * Asks the server for the LOB length; only the locator is sent, and the 16-byte decimal reply is
   * parsed as an int.
   */
  public long getLength()
  throws SQLException
  {
    OracleNet8NSPTDAPacket NSPTDAPacket = implstmt.implConn.NSPTDAPacket;
    short cursorid = implstmt.implConn.getAuxiliaryCursorid();
    TTIFUN_OALL7 oall = new TTIFUN_OALL7(cursorid);
    oall.SetOptions(0x29);
    oall.SetSqlStmt("begin :len := dbms_lob.getlength(:lctr); end;",
                    implstmt.implConn.wireCSmatchesOracleCS);
    oall.SetBindArraySize(2);
    oall.bindParam(1, 1, 0, 0, 16);
    oall.bindParam(2, 112, 0, 0, 86);
    NSPTDAPacket.appendTTISubPacket(oall);
    TTIRXDDataPacket rxd = new TTIRXDDataPacket();
    NSPTDAPacket.appendTTISubPacket(rxd);
    rxd.appendRXDData(cloblocator, super.exceptions);
    NSPTDAPacket.sendRequest();
    NSPTDAPacket.receiveReply();
    rxd = new TTIRXDDataPacket();
    TTIOERDataPacket oer = new TTIOERDataPacket();
    implstmt.implConn.processReply(null, oer);
    if (oer.retCode != 0)
    {
      String argument[] = { oer.errMsg };
      SQLException error = implstmt.comm.exceptions.getException(6001, argument,
                                                                 oer.getSQLState(),
                                                                 oer.retCode);
      throw error;
    }
    NSPTDAPacket.getNextTTISubpacket(rxd);
    String returnStr;
    try
    {
      returnStr = new String(rxd.readRXDData(16, super.exceptions), "Cp1252");
    }
    catch (UnsupportedEncodingException e)
    {
      returnStr = new String(rxd.readRXDData(16, super.exceptions));
    }
    return Integer.parseInt(returnStr);
  }
  /**
   * Makes no server call; the locator is left as it is.
   */
  public void close()
  throws SQLException
  {
  }
  public int getCharacterEncoding()
  {
    // This returns 1 for charset ids 31 and 1 and 2 otherwise. getCharacterEncodingString
    // must use the same ids.
    return (( implstmt.implConn.currentOraCharset == 31 ) || ( implstmt.implConn.currentOraCharset == 1 ))? ( 1 ) : ( 2 ) ;
  }
  public String getCharacterEncodingString()
  {
    // Must use the same charset ids as getCharacterEncoding so the reported encoding and its name
    // agree.
    return ( implstmt.implConn.currentOraCharset == 31 ) || ( implstmt.implConn.currentOraCharset == 1 )? "ISO-8859-1" : "UnicodeBigUnmarked" ;
  }
  /**
   * Reads up to amount characters starting at 1-based pos and copies the returned bytes into b at
   * offset; returns the number of bytes copied.
   */
  public int readData(byte b[], int offset, long pos, int amount)
  throws SQLException
  {
    int position = (int)pos;
    int result;
    OracleNet8NSPTDAPacket NSPTDAPacket = implstmt.implConn.NSPTDAPacket;
    short cursorid = implstmt.implConn.getAuxiliaryCursorid();
    TTIFUN_OALL7 oall = new TTIFUN_OALL7(cursorid);
    oall.SetOptions(0x29);
    oall.SetSqlStmt("begin dbms_lob.read(:v1,:v2,:v3,:v4);end;",
                    implstmt.implConn.wireCSmatchesOracleCS);
    oall.SetBindArraySize(4);
    oall.bindParam(1, 112, 0, 0, 86);
    oall.bindParam(2, 1, 0, 0, 16);
    oall.bindParam(3, 1, 0, 0, 16);
    // The output buffer is three times the requested amount, capped at 32000 once amount exceeds
    // 10000; amount 500 gives 1500, amount 20000 gives 32000.
    oall.bindParam(4, 1, 0, 0, (amount > 10000)? (32000 ) : (3*amount) );
    NSPTDAPacket.appendTTISubPacket(oall);
    TTIRXDDataPacket rxd = new TTIRXDDataPacket();
    NSPTDAPacket.appendTTISubPacket(rxd);
    rxd.appendRXDData(cloblocator, super.exceptions);
    try
    {
      // dbms_lob.read takes amount before offset, so amount is appended first to match :v2 and
      // :v3.
      rxd.appendRXDData(Integer.toString(amount).getBytes("Cp1252"), super.exceptions);
      rxd.appendRXDData(Integer.toString(position).getBytes("Cp1252"), super.exceptions);
    }
    catch (UnsupportedEncodingException e)
    {
      rxd.appendRXDData(Integer.toString(amount).getBytes(), super.exceptions);
      rxd.appendRXDData(Integer.toString(position).getBytes(), super.exceptions);
    }
    NSPTDAPacket.sendRequest();
    NSPTDAPacket.receiveReply();
    rxd = new TTIRXDDataPacket();
    TTIOERDataPacket oer = new TTIOERDataPacket();
    implstmt.implConn.processReply(null, oer);
    if (oer.retCode != 0)
    {
      String argument[] = { oer.errMsg };
      SQLException error = implstmt.comm.exceptions.getException(6001, argument,
                                                                 oer.getSQLState(),
                                                                 oer.retCode);
      throw error;
    }
    NSPTDAPacket.getNextTTISubpacket(rxd);
    String returnStr;
    try
    {
      returnStr = new String(rxd.readRXDData(16, super.exceptions), "Cp1252");
    }
    catch (UnsupportedEncodingException e)
    {
      returnStr = new String(rxd.readRXDData(16, super.exceptions));
    }
    // The reply first carries the amount actually read as decimal text, followed by that many data
    // bytes; zero means nothing is copied and 0 is returned.
    result = Integer.parseInt(returnStr);
    if (result > 0)
    {
      byte[] raw = rxd.readRXDData(result , super.exceptions);
      // data from a server charset other than ISO-8859-1 or ASCII is re-encoded into the clob's own encoding
      if ( ( implstmt.implConn.currentOraCharset != 31 ) && ( implstmt.implConn.currentOraCharset != 1 ) ) {
            try
            {
                // Bytes are decoded with the connection transliterator, then re-encoded as UCS-2
                // or in the encoding named for getCharacterEncoding, and result becomes the new
                // byte length, so b must have room for the re-encoded size.
                String uni = implstmt.comm.getReader().getTransliterator().decode(raw, 0, raw.length);
                if (getCharacterEncoding() == 2 )
                {
                  raw = UCS2transliterator.encode(uni);
                }
                else
                {
                  raw = uni.getBytes(BaseImplClob.getEncodingName(getCharacterEncoding()));
                }
                result = raw.length;
            }
            catch (UtilException e)
            {
                SQLException error = implstmt.comm.exceptions.getException(e);
                throw error;
            }
            catch (UnsupportedEncodingException e)
            {
            }            
      }
      System.arraycopy(raw, 0, b, offset, result);
    }
    return result;
  }
  /**
   * Trims the LOB to lgth through dbms_lob.trim and stores the locator returned in the reply.
   */
  public void truncate(long lgth)
  throws SQLException
  {
    // Length is cast to int, so values above Integer.MAX_VALUE wrap before being sent.
    int length = (int)lgth;
    String statement = "begin dbms_lob.trim(:lctr,:size); end;";
    OracleNet8NSPTDAPacket NSPTDAPacket = implstmt.implConn.NSPTDAPacket;
    short cursorid = implstmt.implConn.getAuxiliaryCursorid();
    TTIFUN_OALL7 oall = new TTIFUN_OALL7(cursorid);
    oall.SetOptions(0x29);
    oall.SetSqlStmt(statement, implstmt.implConn.wireCSmatchesOracleCS);
    oall.SetBindArraySize(2);
    oall.bindParam(1, 112, 0, 0, 86);
    oall.bindParam(2, 1, 0, 0, 16);
    NSPTDAPacket.appendTTISubPacket(oall);
    TTIRXDDataPacket rxd = new TTIRXDDataPacket();
    NSPTDAPacket.appendTTISubPacket(rxd);
    rxd.appendRXDData(cloblocator, super.exceptions);
    try
    {
      rxd.appendRXDData(Integer.toString(length).getBytes("Cp1252"), super.exceptions);
    }
    catch (UnsupportedEncodingException e)
    {
      rxd.appendRXDData(Integer.toString(length).getBytes(), super.exceptions);
    }
    NSPTDAPacket.sendRequest();
    NSPTDAPacket.receiveReply();
    rxd = new TTIRXDDataPacket();
    TTIOERDataPacket oer = new TTIOERDataPacket();
    implstmt.implConn.processReply(null, oer);
    if (oer.retCode != 0)
    {
      String argument[] = { oer.errMsg };
      SQLException error = implstmt.comm.exceptions.getException(6001, argument,
                                                                 oer.getSQLState(),
                                                                 oer.retCode);
      throw error;
    }
    NSPTDAPacket.getNextTTISubpacket(rxd);
    cloblocator = rxd.readRXDData(86, super.exceptions);
  }
  /**
   * Writes string b at 1-based character position pos and returns amount unchanged.
   */
  public int mywriteData(long pos, String b, int amount)
  throws SQLException
  {
    int position = (int)pos;
    byte data[];
    try
    {
      // Text is encoded with the connection transliterator; the buffer bind is sized to this byte
      // length, while :amnt carries the caller's character count.
      data = implstmt.comm.getReader().getTransliterator().encode(b);
    }
    catch (UtilException e)
    {
      SQLException error = implstmt.comm.exceptions.getException(e);
      throw error;
    }
    OracleNet8NSPTDAPacket NSPTDAPacket = implstmt.implConn.NSPTDAPacket;
    short cursorid = implstmt.implConn.getAuxiliaryCursorid();
    TTIFUN_OALL7 oall = new TTIFUN_OALL7(cursorid);
    oall.SetOptions(0x29);
    oall.SetSqlStmt("begin dbms_lob.write(:lctr,:amnt,:offset,:buf); end;",
                    implstmt.implConn.wireCSmatchesOracleCS);
    oall.SetBindArraySize(4);
    oall.bindParam(1, 112, 0, 0, 86);
    oall.bindParam(2, 1, 0, 0, 16);
    oall.bindParam(3, 1, 0, 0, 16);
    oall.bindParam(4, 1, 0, 0, data.length);
    NSPTDAPacket.appendTTISubPacket(oall);
    TTIRXDDataPacket rxd = new TTIRXDDataPacket();
    NSPTDAPacket.appendTTISubPacket(rxd);
    rxd.appendRXDData(cloblocator, super.exceptions);
    try
    {
      rxd.appendRXDData(Integer.toString(amount).getBytes("Cp1252"), super.exceptions);
      rxd.appendRXDData(Integer.toString(position).getBytes("Cp1252"), super.exceptions);
    }
    catch (UnsupportedEncodingException e)
    {
      rxd.appendRXDData(Integer.toString(amount).getBytes(), super.exceptions);
      rxd.appendRXDData(Integer.toString(position).getBytes(), super.exceptions);
    }
    // Data follows amount and position so the values line up with :lctr, :amnt, :offset, :buf.
    rxd.appendRXDData(data, super.exceptions);
    NSPTDAPacket.sendRequest();
    NSPTDAPacket.receiveReply();
    rxd = new TTIRXDDataPacket();
    TTIOERDataPacket oer = new TTIOERDataPacket();
    implstmt.implConn.processReply(null, oer);
    if (oer.retCode != 0)
    {
      String argument[] = { oer.errMsg };
      SQLException error = implstmt.comm.exceptions.getException(6001, argument,
                                                                 oer.getSQLState(),
                                                                 oer.retCode);
      throw error;
    }
    NSPTDAPacket.getNextTTISubpacket(rxd);
    // Each write replaces the locator, so the constructor's chunk loop passes the latest locator
    // to the next chunk.
    cloblocator = rxd.readRXDData(86, super.exceptions);
    return amount;
  }
  /**
   * Turns amount characters' worth of bytes from data into a string, then writes it through
   * mywriteData.
   */
  public int writeData(long pos, byte data[], int offset, int amount)
  throws SQLException
  {
    String s = "";
    try
    {
      // The byte count is amount times getBytesPerChar(this), decoded with the encoding name for
      // getCharacterEncoding.
      s = new String(data, offset, amount * BaseImplClob.getBytesPerChar(this), 
                     BaseImplClob.getEncodingName(getCharacterEncoding()));
    }
    catch (UnsupportedEncodingException e)
    {
    }
    return mywriteData(pos, s, amount);
  }
}
