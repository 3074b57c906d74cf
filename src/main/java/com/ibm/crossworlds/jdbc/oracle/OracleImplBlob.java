/*
 * Implements a blob on a server-side large object by running short PL/SQL blocks that call
 * dbms_lob routines. Each server call builds an OALL7 call on the connection's auxiliary cursor,
 * appends its bind values in an RXD subpacket, sends and receives on the connection's shared
 * packet, checks the error subpacket and then reads out values from the next RXD subpacket. The
 * locator bytes in bloblocator are the state all methods share; write, trim, file open and file
 * close replace them with the locator the server returns. A bfile is read-only here and is opened
 * lazily by checkBFILEOpen before find or readData, staying open until close. The third
 * constructor creates a temporary lob and streams a parameter's data into it through writeData in
 * chunks of getMaxChunkSize bytes.
 */
package com.ibm.crossworlds.jdbc.oracle;

import com.ibm.crossworlds.jdbc.base.BaseData;
import com.ibm.crossworlds.jdbc.base.BaseImplBlob;
import com.ibm.crossworlds.jdbc.base.BaseParameter;
import com.ibm.crossworlds.jdbc.oracle.net8.OracleNet8NSPTDAPacket;
import com.ibm.crossworlds.jdbc.oracle.net8.TTIFUN_OALL7;
import com.ibm.crossworlds.jdbc.oracle.net8.TTIOERDataPacket;
import com.ibm.crossworlds.jdbc.oracle.net8.TTIRXDDataPacket;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;

public class OracleImplBlob extends BaseImplBlob {
  private static String footprint = "$Revision:   3.6.2.1  $";
  /**
   * Source of the connection, its shared packet and the exception factory used by every server
   * call.
   */
  private OracleImplStatement implstmt;
  /**
   * Sent as the locator bind in every call, and overwritten by the locator the server returns
   * after write, trim, fileopen and fileclose.
   */
  public byte[] bloblocator;
  /**
   * Chooses bind type 114 instead of 113 for the locator, and makes truncate and writeData throw
   * before any packet is built.
   */
  private boolean IsBFILE = false;
  /**
   * Set only by checkBFILEOpen after a successful open and cleared by close.
   */
  private boolean IsBFILEOpen = false;
  /* Wraps an existing blob locator.
   */
  public OracleImplBlob(byte[] locator, OracleImplStatement stmt)
  {
	super (stmt.comm.exceptions);
    IsBFILE = false;
    IsBFILEOpen = false;
    this.implstmt = stmt;
    // The array is kept as a reference, not copied, so the caller's bytes are what is sent until a
    // server reply replaces them.
    this.bloblocator = locator;
  }

  /* Wraps an existing locator, which may point to a bfile.
   */
  public OracleImplBlob(byte[] locator, OracleImplStatement stmt, boolean bfile)
  {
	super (stmt.comm.exceptions);
    // Only this constructor can mark the locator as a bfile; the flag never changes afterwards.
    IsBFILE = bfile;
    IsBFILEOpen = false;
    this.implstmt = stmt;
    this.bloblocator = locator;
  }

  /* Creates a temporary lob on the server and fills it with the parameter's data */
  public OracleImplBlob(OracleImplStatement stmt, BaseParameter param) throws SQLException
  {
    super (stmt.comm.exceptions);
    this.implstmt = stmt;
    // An empty locator is sent as the in value of :lctr; the server answers with the new temporary
    // locator, which is read back below.
    bloblocator = new byte[0];
    OracleNet8NSPTDAPacket net8DAPacket = (OracleNet8NSPTDAPacket)(this.implstmt.implConn.NSPTDAPacket);
    // Helper blocks run on the cursor id from the connection's getAuxiliaryCursorid, not on the
    // statement's own cursor.
    short OALL7cursorid = implstmt.implConn.getAuxiliaryCursorid();
    TTIFUN_OALL7 OALL7 = new TTIFUN_OALL7 (OALL7cursorid);
    OALL7.SetOptions (41);
    OALL7.SetSqlStmt ("begin dbms_lob.createtemporary(:lctr,TRUE); end;", implstmt.implConn.wireCSmatchesOracleCS);
    OALL7.SetBindArraySize (1);
    // Non-bfile locators are bound everywhere in this class with type 113 and size 86, and read
    // back with the same size.
    OALL7.bindParam (1, 113, (short)0, 0, 86);
    net8DAPacket.appendTTISubPacket (OALL7);

    TTIRXDDataPacket rxdpacket = new TTIRXDDataPacket();
    net8DAPacket.appendTTISubPacket (rxdpacket);
    rxdpacket.appendRXDData (bloblocator, super.exceptions);

    // The request is sent and its reply fully received before anything else uses the packet, so no
    // two calls overlap on it.
    net8DAPacket.sendRequest ();
    net8DAPacket.receiveReply();

    rxdpacket = new TTIRXDDataPacket();
    TTIOERDataPacket oerpacket = new TTIOERDataPacket();
    // processReply fills oerpacket; a nonzero retCode means the server rejected the block.
    implstmt.implConn.processReply(null,oerpacket);
    if (oerpacket.retCode != 0) {
        // error reply from server, set the return code and throw
        // an exception with oer.errMsg as text    
        String[] arg = {oerpacket.errMsg};
		throw this.implstmt.comm.exceptions.getException (6001,arg , oerpacket.getSQLState (), oerpacket.retCode);
    }

    // After a good reply the next RXD subpacket holds the out value of :lctr, the temporary
    // locator that every later call sends.
    net8DAPacket.getNextTTISubpacket(rxdpacket);
    bloblocator = rxdpacket.readRXDData(86, super.exceptions);

    InputStream instrm = null;

    // Type 10 parameters hold a String, converted to bytes through the parameter's transliterator;
    // any other type is read as a binary stream with length -1.
    if (param.type == 10)
		instrm = new ByteArrayInputStream(BaseData.stringToBytes ((String) param.data,param.transliterator,this.implstmt.comm.exceptions));
    else
		instrm = param.getBinaryStream(-1, implstmt.implConn.connection,this.implstmt.comm.exceptions);

    // The copy buffer is one chunk, 16000 bytes, so each writeData call sends at most that much.
    byte[] bytes = new byte[(int)getMaxChunkSize()];
    // dbms_lob positions start at 1; each write goes right after the bytes already written. If
    // each read fills the buffer, a 40000-byte stream is written as 16000 at 1, 16000 at 16001 and
    // 8000 at 32001.
    int offset = 1;
    int i = 0;

    try {
		// The loop stops when read returns -1 at end of stream, and also on a read of 0.
		while ((i = instrm.read(bytes)) > 0) {
		    writeData(offset,bytes,0,i);
		    offset = offset + i;
		}
    }
    catch(IOException ioe) {
    	// An IOException from the stream is wrapped as an SQLException by the exception factory.
    	throw implstmt.comm.exceptions.getException (ioe);
    }
  }

     /**
      * Also the buffer size of the third constructor's copy loop.
      */
     public long getMaxChunkSize ()
     {
        return 16000;
      
     }

     public boolean CheckIsBFILE()
     {
	return IsBFILE;
     }


     /**
      * find is implemented through a server call, so search is always reported as supported.
      */
     public boolean supportsSearch ()
     {
        return true;
     }


     /* pattern - byte array that is to be searched for
     * Searches by calling oracle procedure dbms_lob.instr
     * from here.
     * If no ocurrences of pattern is seen, it returns a -1.
     * If pattern is seen, it returns the offset of the pattern.
     */
     public long find (byte[] pattern, long offset) throws SQLException
     {
	// The offset is sent as decimal text, so it is narrowed to int first.
	int off = (int)offset;
        // A bfile must be open before dbms_lob.instr can read it; the return value of
        // checkBFILEOpen is not used.
        if (IsBFILE)
            checkBFILEOpen();
        OracleNet8NSPTDAPacket net8DAPacket = (OracleNet8NSPTDAPacket)(this.implstmt.implConn.NSPTDAPacket);
        short OALL7cursorid = implstmt.implConn.getAuxiliaryCursorid();
        TTIFUN_OALL7 OALL7 = new TTIFUN_OALL7(OALL7cursorid);
        OALL7.SetOptions(41);
        OALL7.SetSqlStmt("begin :rslt := dbms_lob.instr(:lctr,:ptrn,:offset,:occ); end;",implstmt.implConn.wireCSmatchesOracleCS);
        // one bind returns the position; the other four take the locator,
        // the pattern bytes, the offset and the occurrence
        OALL7.SetBindArraySize(5);
        OALL7.bindParam(1, 1, (short)0, 0, 16);
        // Bfile locators bind with type 114, others with 113; getLength and readData make the same
        // choice.
        if (IsBFILE)
            OALL7.bindParam(2, 114, (short)0, 0, 86);
        else 
            OALL7.bindParam(2, 113, (short)0, 0, 86);
        OALL7.bindParam(3, 23, (short)0, 0, (pattern.length));
        OALL7.bindParam(4, 1, (short)0, 0, 16);
        OALL7.bindParam(5, 1, (short)0, 0, 16);
        net8DAPacket.appendTTISubPacket(OALL7);

        TTIRXDDataPacket rxdpacket = new TTIRXDDataPacket();
        net8DAPacket.appendTTISubPacket(rxdpacket);
        // Four values are appended, matching binds 2 to 5 in order; none is sent for the result
        // bind 1.
        rxdpacket.appendRXDData(bloblocator, super.exceptions);
        rxdpacket.appendRXDData(pattern, super.exceptions);
      
        try {
            // Numbers travel as decimal text in Cp1252, or in the platform default charset if
            // Cp1252 is unsupported; the occurrence is fixed at 1, so only the first match at or
            // after the offset is found.
            rxdpacket.appendRXDData((Integer.toString(off)).getBytes("Cp1252"), super.exceptions);
            rxdpacket.appendRXDData(("1").getBytes("Cp1252"), super.exceptions);
        }
        catch (java.io.UnsupportedEncodingException e) {
            rxdpacket.appendRXDData((Integer.toString(off)).getBytes(), super.exceptions);
            rxdpacket.appendRXDData(("1").getBytes(), super.exceptions);
        }
    
        net8DAPacket.sendRequest();
        net8DAPacket.receiveReply();

        rxdpacket = new TTIRXDDataPacket();
        TTIOERDataPacket oerpacket = new TTIOERDataPacket();
        implstmt.implConn.processReply(null,oerpacket);
        if (oerpacket.retCode != 0) {
        // error reply from server, set the return code and throw
        // an exception with oer.errMsg as text           
            String[] arg = {oerpacket.errMsg};
			throw implstmt.comm.exceptions.getException (6001,arg , oerpacket.getSQLState (), oerpacket.retCode);
        }
        
        // The out value of :rslt comes back as decimal text of at most 16 bytes and is parsed as
        // an int.
        net8DAPacket.getNextTTISubpacket(rxdpacket);
        int value = 0;
        
        try {
            value = Integer.parseInt((new String(rxdpacket.readRXDData(16, super.exceptions),"Cp1252")));
        }   
        catch (java.io.UnsupportedEncodingException e) {
            value = Integer.parseInt(new String(rxdpacket.readRXDData(16, super.exceptions)));    
        }
        // A result of 0 is mapped to -1 for not found; any other value is the 1-based match
        // position, so a match starting at the fifth byte returns 5.
        if (value == 0) return (-1);
        else return (value);
      }
  
      /*
      * return total length of this lob including nulls in the case of a blob
      * and the size of the netfile stored in the case of a bfile
      */
      public long getLength() throws SQLException
      {
           OracleNet8NSPTDAPacket net8DAPacket = (OracleNet8NSPTDAPacket)(this.implstmt.implConn.NSPTDAPacket);
           short OALL7cursorid = implstmt.implConn.getAuxiliaryCursorid();
           TTIFUN_OALL7 OALL7 = new TTIFUN_OALL7(OALL7cursorid);
           OALL7.SetOptions(41);
           OALL7.SetSqlStmt("begin :len := dbms_lob.getlength(:lctr); end;",implstmt.implConn.wireCSmatchesOracleCS);
           OALL7.SetBindArraySize(2);
           OALL7.bindParam(1, 1, (short)0, 0, 16);
           if (IsBFILE)
             OALL7.bindParam(2, 114, (short)0, 0, 86);
           else    
             OALL7.bindParam(2, 113, (short)0, 0, 86);
           net8DAPacket.appendTTISubPacket(OALL7);

           TTIRXDDataPacket rxdpacket = new TTIRXDDataPacket();
           net8DAPacket.appendTTISubPacket(rxdpacket);
           // Only the locator is appended; the :len result bind gets no value.
           rxdpacket.appendRXDData(bloblocator, super.exceptions);
     
           net8DAPacket.sendRequest();
           net8DAPacket.receiveReply();

           rxdpacket = new TTIRXDDataPacket();
           TTIOERDataPacket oerpacket = new TTIOERDataPacket();
           implstmt.implConn.processReply(null,oerpacket);
           if (oerpacket.retCode != 0) {
             // error reply from server, set the return code and throw
             // an exception with oer.errMsg as text
               String[] arg = {oerpacket.errMsg};
	       throw this.implstmt.comm.exceptions.getException (6001,arg , oerpacket.getSQLState (), oerpacket.retCode);
           }
           // The length arrives as decimal text, is parsed as an int and widened to long on
           // return.
           net8DAPacket.getNextTTISubpacket(rxdpacket);
           int value;
           try {
               value = Integer.parseInt((new String(rxdpacket.readRXDData(16, super.exceptions),"Cp1252")));
           }
           catch (java.io.UnsupportedEncodingException e) {
               value = Integer.parseInt((new String(rxdpacket.readRXDData(16, super.exceptions))));   
           }
           return value;
      }

      /*
      * close the blobfile opened
      */
      public void close() throws SQLException
      {
          // Only an open bfile needs a server call; for a blob or an unopened bfile, close just
          // clears the flag.
          if (IsBFILE)
          {
              if (IsBFILEOpen) {
			      OracleNet8NSPTDAPacket net8DAPacket = (OracleNet8NSPTDAPacket)(this.implstmt.implConn.NSPTDAPacket);
			      short OALL7cursorid = implstmt.implConn.getAuxiliaryCursorid();
			      TTIFUN_OALL7 OALL7 = new TTIFUN_OALL7(OALL7cursorid);
			      OALL7.SetOptions(41);
			      OALL7.SetSqlStmt("begin dbms_lob.fileclose(:lctr); end;"
                              ,implstmt.implConn.wireCSmatchesOracleCS);
			      OALL7.SetBindArraySize(1);
			      OALL7.bindParam(1, 114, (short)0, 0, 86);
			      net8DAPacket.appendTTISubPacket(OALL7);

			      TTIRXDDataPacket rxdpacket = new TTIRXDDataPacket();
			      net8DAPacket.appendTTISubPacket(rxdpacket);
			      rxdpacket.appendRXDData(bloblocator, super.exceptions);

			      net8DAPacket.sendRequest();
			      net8DAPacket.receiveReply();  
		
			      rxdpacket = new TTIRXDDataPacket();
			      TTIOERDataPacket oerpacket = new TTIOERDataPacket();
			      implstmt.implConn.processReply(null,oerpacket);
			      if (oerpacket.retCode != 0) { 
				 // error reply from server, set the return code and throw
				 // an exception with oer.errMsg as text         
				String[] arg = {oerpacket.errMsg};
				throw this.implstmt.comm.exceptions.getException (6001,arg , oerpacket.getSQLState (), oerpacket.retCode);
			      }

			      net8DAPacket.getNextTTISubpacket(rxdpacket);
			      // The locator returned by fileclose replaces the stored one.
			      bloblocator = rxdpacket.readRXDData(86, super.exceptions);
              }
         }
         // If the fileclose call throws, this line is not reached and the flag stays true, so a
         // later close sends fileclose again.
         IsBFILEOpen = false;
      }


      public int readData(byte[] bytes, int offset, long startpos, int length) throws SQLException
      {
	   // Reads up to length bytes from the 1-based position startpos into bytes starting at index
	   // offset, returning the count the server reports; the position goes as decimal text, hence
	   // the narrowing.
	   int spos = (int)startpos;
           if (IsBFILE)
               checkBFILEOpen();
           OracleNet8NSPTDAPacket net8DAPacket = (OracleNet8NSPTDAPacket)(this.implstmt.implConn.NSPTDAPacket);
           short OALL7cursorid = implstmt.implConn.getAuxiliaryCursorid();
           TTIFUN_OALL7 OALL7 = new TTIFUN_OALL7(OALL7cursorid);
           OALL7.SetOptions(41);
           OALL7.SetSqlStmt("begin dbms_lob.read(:v1,:v2,:v3,:v4);end;"
            ,implstmt.implConn.wireCSmatchesOracleCS);
           OALL7.SetBindArraySize(4);
           if (IsBFILE)
               OALL7.bindParam(1, 114, (short)0, 0, 86);
           else    
               OALL7.bindParam(1, 113, (short)0, 0, 86);
           OALL7.bindParam(2, 1, (short)0, 0, 16);
           OALL7.bindParam(3, 1, (short)0, 0, 16);
           // The buffer bind is sized to the requested length.
           OALL7.bindParam(4, 23, (short)0, 0,length);
           net8DAPacket.appendTTISubPacket(OALL7);

           TTIRXDDataPacket rxdpacket = new TTIRXDDataPacket();
           net8DAPacket.appendTTISubPacket(rxdpacket);
           rxdpacket.appendRXDData(bloblocator, super.exceptions);

           // Amount is appended before position, matching the :v2 then :v3 order of the block.
           try {
               rxdpacket.appendRXDData((Integer.toString(length)).getBytes("Cp1252"), super.exceptions);
               rxdpacket.appendRXDData((Integer.toString(spos)).getBytes("Cp1252"), super.exceptions);
          }
          catch (java.io.UnsupportedEncodingException e) {
              rxdpacket.appendRXDData((Integer.toString(length)).getBytes(), super.exceptions);
              rxdpacket.appendRXDData((Integer.toString(spos)).getBytes(), super.exceptions);
          }

          net8DAPacket.sendRequest();
          net8DAPacket.receiveReply();

          rxdpacket = new TTIRXDDataPacket();
          TTIOERDataPacket oerpacket = new TTIOERDataPacket();
          implstmt.implConn.processReply(null,oerpacket);
          if (oerpacket.retCode != 0) {
            // error reply from server, set the return code and throw
            // an exception with oer.errMsg as text            
               String[] arg = {oerpacket.errMsg};
               throw this.implstmt.comm.exceptions.getException (6001,arg , oerpacket.getSQLState (), oerpacket.retCode);
          }

         net8DAPacket.getNextTTISubpacket(rxdpacket);
         int readbytes = 0;
         try {
             // The first out value is the amount actually read; that many data bytes follow in the
             // same subpacket.
             readbytes = Integer.parseInt((new String(rxdpacket.readRXDData(16, super.exceptions),"Cp1252")));
         }
         catch (java.io.UnsupportedEncodingException e) {
             readbytes = Integer.parseInt((new String(rxdpacket.readRXDData(16, super.exceptions)))); 
         }
    

         // A count of 0 copies nothing and returns 0; a count of 30 copies into bytes[offset]
         // through bytes[offset+29], so the array needs room for length bytes from offset.
         if (readbytes > 0)
         {
           byte bytearray[] = rxdpacket.readRXDData(readbytes, super.exceptions);
            System.arraycopy(bytearray,0,bytes,offset,readbytes);
         }
         return readbytes;
     }

     /*
     * truncate
     * truncates the lob to the mentioned length 
     */
     public void truncate(long newlen) throws SQLException
     {
         int value = (int) newlen;
         // Bfiles are refused with ERR_BFILE_IS_READONLY and state S1000 before any packet is
         // built.
         if (IsBFILE)
             throw implstmt.comm.exceptions.getException (OracleLocalMessages.ERR_BFILE_IS_READONLY,"S1000" );

         OracleNet8NSPTDAPacket net8DAPacket = (OracleNet8NSPTDAPacket)(this.implstmt.implConn.NSPTDAPacket);
         short OALL7cursorid = implstmt.implConn.getAuxiliaryCursorid();
         TTIFUN_OALL7 OALL7 = new TTIFUN_OALL7(OALL7cursorid);
         OALL7.SetOptions(41);
         OALL7.SetSqlStmt("begin dbms_lob.trim(:lctr,:size); end;",implstmt.implConn.wireCSmatchesOracleCS);
         OALL7.SetBindArraySize(2);
         OALL7.bindParam(1, 113, (short)0, 0, 86);
         OALL7.bindParam(2, 1, (short)0, 0, 16);
         net8DAPacket.appendTTISubPacket(OALL7);

         TTIRXDDataPacket rxdpacket = new TTIRXDDataPacket();
         net8DAPacket.appendTTISubPacket(rxdpacket);
         rxdpacket.appendRXDData(bloblocator, super.exceptions);

         try {
            // The new length is sent as decimal text after the locator, matching the :size bind.
            rxdpacket.appendRXDData((Integer.toString(value)).getBytes("Cp1252"), super.exceptions);
         }
         catch (java.io.UnsupportedEncodingException e) {
             rxdpacket.appendRXDData((Integer.toString(value)).getBytes(),super.exceptions);
         }

         net8DAPacket.sendRequest();
         net8DAPacket.receiveReply();

         rxdpacket = new TTIRXDDataPacket();
         TTIOERDataPacket oerpacket = new TTIOERDataPacket();
         implstmt.implConn.processReply(null,oerpacket);
         if (oerpacket.retCode != 0) {
           // error reply from server, set the return code and throw
           // an exception with oer.errMsg as text         
             String[] arg = {oerpacket.errMsg};
             throw this.implstmt.comm.exceptions.getException (6001,arg , oerpacket.getSQLState (), oerpacket.retCode);
         }

         net8DAPacket.getNextTTISubpacket(rxdpacket);
         // The locator returned by trim replaces the stored one.
         bloblocator = rxdpacket.readRXDData(86,super.exceptions);
     }


     /*
     * writes into this blob
     * writes to the selected blob
     */
     public int writeData(long offset, byte[] bytes, int offs, int length) throws SQLException
     {
         int pos = (int) offset;
         // Same read-only check as truncate, made before any packet is built.
         if (IsBFILE)
             throw implstmt.comm.exceptions.getException (OracleLocalMessages.ERR_BFILE_IS_READONLY,"S1000" );
            OracleNet8NSPTDAPacket net8DAPacket = (OracleNet8NSPTDAPacket)(this.implstmt.implConn.NSPTDAPacket);
            short OALL7cursorid = implstmt.implConn.getAuxiliaryCursorid();
            TTIFUN_OALL7 OALL7 = new TTIFUN_OALL7(OALL7cursorid);
            OALL7.SetOptions(41);
            OALL7.SetSqlStmt("begin dbms_lob.write(:lctr,:amnt,:offset,:buf); end;"
              ,implstmt.implConn.wireCSmatchesOracleCS);
            OALL7.SetBindArraySize(4);
            OALL7.bindParam(1, 113, (short)0, 0, 86);
            OALL7.bindParam(2, 1, (short)0, 0, 16);
            OALL7.bindParam(3, 1, (short)0, 0, 16);
            // The buffer bind is sized to length, the number of bytes taken from bytes starting at
            // index offs.
            OALL7.bindParam(4, 23, (short)0, 0, length);
            net8DAPacket.appendTTISubPacket(OALL7);
            TTIRXDDataPacket rxdpacket = new TTIRXDDataPacket();
            net8DAPacket.appendTTISubPacket(rxdpacket);
            rxdpacket.appendRXDData(bloblocator, super.exceptions);

            try {
                // After the locator come the amount and the 1-based position as text, then the
                // data, in the bind order :amnt, :offset, :buf.
                rxdpacket.appendRXDData((Integer.toString(length)).getBytes("Cp1252"), super.exceptions);
                rxdpacket.appendRXDData((Integer.toString(pos)).getBytes("Cp1252"), super.exceptions);
            }
            catch (java.io.UnsupportedEncodingException e) {
                rxdpacket.appendRXDData((Integer.toString(length)).getBytes(), super.exceptions);
                rxdpacket.appendRXDData((Integer.toString(pos)).getBytes(), super.exceptions);
            }
            // Only bytes[offs] through bytes[offs+length-1] are sent.
            rxdpacket.appendRXDData(bytes, offs, length, super.exceptions);

            net8DAPacket.sendRequest();
            net8DAPacket.receiveReply();

            rxdpacket = new TTIRXDDataPacket();
            TTIOERDataPacket oerpacket = new TTIOERDataPacket();
            implstmt.implConn.processReply(null,oerpacket);
            if (oerpacket.retCode != 0) {
               // error reply from server, set the return code and throw
               // an exception with oer.errMsg as text        
                  String[] arg = {oerpacket.errMsg};
		  throw this.implstmt.comm.exceptions.getException (6001,arg , oerpacket.getSQLState (), oerpacket.retCode);
            }
            net8DAPacket.getNextTTISubpacket(rxdpacket);
            // The locator returned by write replaces the stored one.
            bloblocator = rxdpacket.readRXDData(86, super.exceptions);
            // Returns the requested length, not a count from the server; a rejected write throws
            // instead.
            return length;
       }
 
      /*
      * checks if bfile is opened, else opens the bfile.
      * also checks to see if this is a bfile or not.
      * if it not a bfile, returns false.
      */
     private boolean checkBFILEOpen() throws SQLException
     {
         // A non-bfile returns false, and an already open bfile returns true with no server call.
         if (!IsBFILE)
             return false;
         if (IsBFILEOpen)
             return true;
    
         OracleNet8NSPTDAPacket net8DAPacket = (OracleNet8NSPTDAPacket)(this.implstmt.implConn.NSPTDAPacket);
         short OALL7cursorid = implstmt.implConn.getAuxiliaryCursorid();
         TTIFUN_OALL7 OALL7 = new TTIFUN_OALL7(OALL7cursorid);
         OALL7.SetOptions(41);
         OALL7.SetSqlStmt("begin dbms_lob.fileopen(:lctr,:rwmode); end;",implstmt.implConn.wireCSmatchesOracleCS);
         OALL7.SetBindArraySize(2);
         OALL7.bindParam(1, 114, (short)0, 0, 86);
         // Bind 2 carries the open mode, sent below as the text 0.
         OALL7.bindParam(2, 1, (short)0, 0, 16);
         net8DAPacket.appendTTISubPacket(OALL7);

         TTIRXDDataPacket rxdpacket = new TTIRXDDataPacket();
         net8DAPacket.appendTTISubPacket(rxdpacket);
         rxdpacket.appendRXDData(bloblocator, super.exceptions);

         try {
             rxdpacket.appendRXDData(("0").getBytes("Cp1252"), super.exceptions);
         }
         catch (java.io.UnsupportedEncodingException e) {
             rxdpacket.appendRXDData(("0").getBytes(), super.exceptions);
         }

         net8DAPacket.sendRequest();
         net8DAPacket.receiveReply();

         rxdpacket = new TTIRXDDataPacket();
         TTIOERDataPacket oerpacket = new TTIOERDataPacket();
         implstmt.implConn.processReply(null,oerpacket);
         if (oerpacket.retCode != 0) {
           // error reply from server, set the return code and throw
           // an exception with oer.errMsg as text          
             String[] arg = {oerpacket.errMsg};
             throw this.implstmt.comm.exceptions.getException (6001,arg , oerpacket.getSQLState (), oerpacket.retCode);
         }

         net8DAPacket.getNextTTISubpacket(rxdpacket);
         // The locator returned by fileopen replaces the stored one, so later reads and close send
         // the opened locator.
         bloblocator = rxdpacket.readRXDData(86, super.exceptions);
         // The flag is set only after a good reply, so a failed open is attempted again on the
         // next find or readData.
         IsBFILEOpen = true; 
         return true;
     }
}
