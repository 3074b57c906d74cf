package com.ibm.crossworlds.jdbc.oracle;

import com.ibm.crossworlds.jdbc.base.BaseData;
import com.ibm.crossworlds.jdbc.base.BaseImplClob;
import com.ibm.crossworlds.jdbc.base.BaseParameter;
import com.ibm.crossworlds.jdbc.oracle.net8.OracleNet8NSPTDAPacket;
import com.ibm.crossworlds.jdbc.oracle.net8.TTIFUN_OALL7;
import com.ibm.crossworlds.jdbc.oracle.net8.TTIFUN_OLOBOPS;
import com.ibm.crossworlds.jdbc.oracle.net8.TTIOERDataPacket;
import com.ibm.crossworlds.jdbc.oracle.net8.TTIRXDDataPacket;
import com.ibm.crossworlds.util.UtilException;
import com.ibm.crossworlds.util.UtilTransliterator;
import com.ibm.crossworlds.util.UtilTransliteratorForUCS2;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.sql.SQLException;

/**
 * Oracle CLOB implementation working on a LOB locator.
 */

public class OracleImplClob extends BaseImplClob {

  private OracleImplStatement implstmt;
  private static String footprint = "$Revision:   3.15.1.1  $";
  private boolean IsXMLType =false;
  
public byte [] cloblocator;
  private UtilTransliteratorForUCS2 UCS2transliterator;

  /**
   * 1 is the default form; 2 selects UTF-16BE on both the read and write paths.
   */
  public int charSetForm = 1;
  private int cachedCurrentLength = 0;
  private boolean cachedCurrentLengthIsCorrect = false;
  
  public OracleImplClob(byte[] cloblocator, OracleImplStatement implstmt) {
	  
    super(implstmt.comm.exceptions);
    this.implstmt = implstmt ;
    IsXMLType=false;
    cachedCurrentLengthIsCorrect = false;
    UCS2transliterator = new UtilTransliteratorForUCS2();
 
    this.cloblocator = cloblocator ;

  }

  
  public OracleImplClob(byte[] cloblocator, OracleImplStatement implstmt, boolean isXMLType) {
	  
	    super(implstmt.comm.exceptions);
	    this.implstmt = implstmt ;
	    IsXMLType=isXMLType;
	    cachedCurrentLengthIsCorrect = false;
	    UCS2transliterator = new UtilTransliteratorForUCS2();
	 
	    this.cloblocator = cloblocator ;

  }

  
  /**
   * Creates a temporary LOB on the server and copies the parameter's character content into it.
   */
  public OracleImplClob(OracleImplStatement implstmt, BaseParameter parameter) throws SQLException {
		
	    super(implstmt.comm.exceptions);
	    this.implstmt = implstmt ;
	    OracleNet8NSPTDAPacket packet = this.implstmt.implConn.NSPTDAPacket;
	    Reader reader;

	    TTIFUN_OLOBOPS Olobops;

	    // Create a temporary Lob
	    
	    cloblocator = new byte[86];
	    cloblocator[1] = 84;
    
	    Olobops = new TTIFUN_OLOBOPS(272);
	    Olobops.SourceLobLocator = cloblocator ;
	    
	    Olobops.DestinationLength = 2 ;
	    Olobops.SourceOffset = 1 ;
	    Olobops.DestinationOffset = 2 ;
	    Olobops.brequestLobamt = true ;
	    Olobops.LobAmt = 10 ;
	    Olobops.brequestIfnull = true ;
	    Olobops.CharSet = implstmt.implConn.currentOraCharset ;

	    packet.appendTTISubPacket(Olobops);
	    packet.sendRequest();
	    packet.receiveReply();
		TTIOERDataPacket tti_oer = new TTIOERDataPacket();
		implstmt.implConn.processReply(Olobops, tti_oer);
		// A non-zero server return code becomes SQLException 6001 carrying the server message and
		// SQL state.
		if ( tti_oer.retCode !=  0)
		{		   
			String[] msgArgs = {tti_oer.errMsg} ;
			throw implstmt.comm.exceptions.getException(6001,
				    msgArgs ,tti_oer.getSQLState() , tti_oer.retCode) ;
		}	    
		// The server fills in the locator for the new temporary LOB; later writes must use this
		// one, not the local array.
		cloblocator = Olobops.SourceLobLocator ;
		if ((((BaseData) parameter).type == 18) ||
		    (((BaseData) parameter).type == 10) ||
			(((BaseData) parameter).type == 15) ||
			(((BaseData) parameter).type == 2) ||
			(((BaseData) parameter).type == 14) ||
			(((BaseData) parameter).type == 17) ||
			(((BaseData) parameter).type == 20))
		reader = ((BaseData) parameter).
			getCharacterStreamReader(-1, implstmt.implConn.connection,
			implstmt.comm.exceptions);
		else
			reader = new StringReader(((BaseData) parameter).data.toString());
       getCharacterEncodingString();
       int writedatalocation =1;
       int nrOfChars;
       // The buffer size caps every write request at getMaxChunkSize chars.
       final char []chars = new char[(int) getMaxChunkSize()];
    	    	    	   
	   try {
	    	     	   	
		// Each read returns at most 8000 chars, and each chunk is written at the current 1-based
		// position until the reader reports no more.
		while ((nrOfChars = reader.read(chars)) > 0)  {
		  mywriteData(writedatalocation, new String(chars, 0, nrOfChars), nrOfChars);
		  writedatalocation = writedatalocation + nrOfChars;
		}
	   
	   }
	    catch (IOException e) {
	      throw implstmt.comm.exceptions.getException(e);
	    }
	    
	    // Offsets are 1-based, so after writing 8000 then 3000 chars writedatalocation is 11001
	    // and the cached length becomes 11000. This must come after the loop because every
	    // mywriteData call clears the flag.
	    cachedCurrentLengthIsCorrect = true; 
	    cachedCurrentLength = writedatalocation-1;// There was a +1 already after the increment !
	    
	  }
  public long getMaxChunkSize() { // used to read clobs in chunks of 8000...
	    return (long) 8000;
	  }
  
  public boolean supportsSearch() {
	    return true;
	  }

	  public long find(String aPattern, long offset) throws SQLException {
	    long startPos = offset;
	    byte[] pattern = null;
	    try {
	      pattern = implstmt.comm.getReader().getTransliterator().encode(aPattern);
	    } catch (UtilException e) {
	      throw implstmt.comm.exceptions.getException(e);
	    }
	    
	    OracleNet8NSPTDAPacket packet = implstmt.implConn.NSPTDAPacket;
	    
	    // build + send request
	    short cursorid = implstmt.implConn.getAuxiliaryCursorid();
	    TTIFUN_OALL7 oall = new TTIFUN_OALL7(cursorid);
	    oall.SetOptions(41);
	    oall.SetSqlStmt("begin :rslt := dbms_lob.instr(:lctr,:ptrn,:offset,:occ); end;", implstmt.implConn.wireCSmatchesOracleCS);
	    oall.SetBindArraySize(5);
	    oall.bindParam(1, 1, (byte) 0, (byte) 0, 16);
	    oall.bindParam(2, 112, (byte) 0, (byte) 0, 86);
	    oall.bindParam(3, 1, (byte) 0, (byte) 0, (2 * pattern.length));
	    oall.bindParam(4, 1, (byte) 0, (byte) 0, 16);   // offset
	    oall.bindParam(5, 1, (byte) 0, (byte) 0, 16);    // occurrence
	    packet.appendTTISubPacket(oall);
	    TTIRXDDataPacket rxd = new TTIRXDDataPacket();
	    packet.appendTTISubPacket(rxd);
	    byte[] header = new byte[1];
	    // The one-byte header holds 86, the same size as the locator allocated in the constructor
	    // and bound for :lctr.
	    header[0] = 86;
	    rxd.appendRXDData(header, exceptions);
	    rxd.appendRXDData(cloblocator, exceptions);  // lob locator
	    rxd.appendRXDData(pattern, exceptions);  // pattern
	    try {
	      // Offset and occurrence are sent as decimal text, and startPos is narrowed to int first.
	      rxd.appendRXDData(
	          Integer.toString((int)startPos).getBytes("Cp1252"),
	          exceptions);                         // offset
	      // The occurrence is fixed at 1, so only the first match at or after startPos is
	      // reported.
	      rxd.appendRXDData("1".getBytes("Cp1252"), exceptions);   // occurrence
	    } catch (UnsupportedEncodingException e) {
	      // If Cp1252 is unavailable, the platform default encoding is used instead.
	      rxd.appendRXDData(Integer.toString((int)startPos).getBytes(), exceptions);  // offset
	      rxd.appendRXDData("1".getBytes(), exceptions);   // occurrence
	    }
	    packet.sendRequest();
	    
	    packet.receiveReply();
	    TTIRXDDataPacket rxd_packet = new TTIRXDDataPacket();
	    TTIOERDataPacket tti_oer = new TTIOERDataPacket();
	    implstmt.implConn.processReply(null, tti_oer);    
	    long retval = 0;
	    if (tti_oer.retCode != 0)
	    {
	      String[] msgArgs = { tti_oer.errMsg };
	      throw implstmt.comm.exceptions.getException(6001, msgArgs,
						  tti_oer.getSQLState(), tti_oer.retCode);
	    }
	      // Return search result.
	      packet.getNextNextTTISubpacket(rxd_packet);
	      
	      String strValue;
	      try {
	        strValue = new String(rxd_packet.readRXDData(16, 
	                                               exceptions), "Cp1252");
	      } catch (UnsupportedEncodingException e) {
	        // assume default encoding
	        strValue = new String(rxd_packet.readRXDData(16, 
	                                               exceptions));
	      }
	      
	      // dbms_lob.instr returns 0 when there is no match; that becomes -1 here, and a found
	      // position stays 1-based.
	      int pos = Integer.parseInt(strValue);
	      if (pos == 0) {
	        retval = -1L;
	      } else {
	        retval = (long) pos;
	      }
	    return retval;
	  }	
	  
  public long getLength() throws SQLException {

	   // The cache is valid after the constructor's copy or a previous server query, and is
	   // cleared by truncate and mywriteData.
	   if (cachedCurrentLengthIsCorrect)
	      return (long) cachedCurrentLength;


	    OracleNet8NSPTDAPacket packet = implstmt.implConn.NSPTDAPacket;

	    TTIFUN_OLOBOPS Olobops = new  TTIFUN_OLOBOPS(1,cloblocator);

	    packet.appendTTISubPacket(Olobops);
	    packet.sendRequest();
	    packet.receiveReply();
	   
	    TTIOERDataPacket tti_oer = new TTIOERDataPacket();
	    implstmt.implConn.processReply(Olobops, tti_oer);
	    if ( tti_oer.retCode !=  0)
		{
			String[] msgArgs = {tti_oer.errMsg} ;
			throw implstmt.comm.exceptions.getException(6001,
				    msgArgs ,tti_oer.getSQLState() , tti_oer.retCode) ;
		}	    
	    // The reply's LobAmt holds the current length, which is cached until the next write or
	    // truncate.
	    cachedCurrentLength = Olobops.LobAmt;
	    cachedCurrentLengthIsCorrect = true;


	    return (long) Olobops.LobAmt ;
  	
  }
 public void close() throws SQLException {
	   
 }

	 /**
	  * The value picks the byte encoding used by readData and writeData.
	  */
	 public int getCharacterEncoding() {
		
		// Single-byte Western database charsets (31, 1, 178) use encoding 1, all others UTF-16 (2)
		if ((implstmt.implConn.currentOraCharset  == 31) ||
				(implstmt.implConn.currentOraCharset  == 1)||
				(implstmt.implConn.currentOraCharset  == 178)) {
			return 1;
					
		} else {

			return 2;
		}

	 }

	  public String getCharacterEncodingString() {
		    final String encodingName;
		    if ((implstmt.implConn.currentOraCharset  == 31) ||
				(implstmt.implConn.currentOraCharset  == 1)||
				(implstmt.implConn.currentOraCharset  == 178)) {
		        encodingName = "ISO-8859-1";
		    } else {
		        // This is big-endian UTF-16 without a byte-order mark.
		        encodingName = "UnicodeBigUnmarked"; 
		    }
		    return encodingName;
		  }

	  
	  public int readData(final byte[] buf, final int off, final long lpos, int len) throws SQLException {
		  		  
		  byte[] data = null;
		  int lobAmt = 0;
		  int retVal = 0;
		  OracleNet8NSPTDAPacket packet =  this.implstmt.implConn.NSPTDAPacket;
		  TTIFUN_OLOBOPS Olobops = new TTIFUN_OLOBOPS(2,cloblocator);
		  Olobops.SourceLobLocator = cloblocator;
		  Olobops.brequestLobamt = true;
		  Olobops.LobAmt = len;
		  Olobops.SourceOffset = (int)lpos;
		  packet.appendTTISubPacket(Olobops);
		  packet.sendRequest();
		  packet.receiveReply();
		  // Load all data in the buffer
		 
		try {
			packet.reader.bufferAllData() ;
		} catch (UtilException e) {
			
			throw  implstmt.comm.exceptions.getException(e);
			
		}
		  TTIOERDataPacket tti_oer = new TTIOERDataPacket();
		  int ttccode= packet.getNextTTCCode();

		  if ( tti_oer.retCode !=  0)
		  {		   
			  
			  String[] msgArgs = {tti_oer.errMsg} ;
			  throw implstmt.comm.exceptions.getException(6001,
						    msgArgs ,tti_oer.getSQLState() , tti_oer.retCode) ;
		  }	    
		  // Data is read only when a code 14 packet follows; otherwise lobAmt stays 0 and the
		  // method returns 0 without touching buf.
		  if (ttccode == 14)
			{
			
			TTIRXDDataPacket tti_rxd = new TTIRXDDataPacket();
			packet.getNextNextTTISubpacket(tti_rxd);
			tti_rxd.setBaseExceptions(exceptions);
			
  	        data = tti_rxd.readRXDDataWithoutIndicator(len, exceptions);
	        lobAmt = data.length;
			
			}
		  // The status part of the reply is processed only after the data packet has been
		  // consumed.
		  implstmt.implConn.processReply(Olobops,tti_oer);
		  if ( tti_oer.retCode !=  0)
		    { 		    
		      
			  String[] msgArgs = {tti_oer.errMsg} ;
			  throw implstmt.comm.exceptions.getException(6001,
						    msgArgs ,tti_oer.getSQLState() , tti_oer.retCode) ;
		    }	    
		  if (lobAmt>0) {
			  // Re-encode the data unless the database charset is single-byte and the column is not national
			  if (!((implstmt.implConn.currentOraCharset  == 31) ||
		            (implstmt.implConn.currentOraCharset  == 1)||
					(implstmt.implConn.currentOraCharset  == 178))
						 || charSetForm == 2) {

					  String strData = null;
					  int []outParam = new int[1];
					  try {
						  final UtilTransliterator ts = implstmt.comm.getReader().getTransliterator();
						  // National data (charSetForm 2) arrives as UTF-16BE; anything else is
						  // decoded with the connection transliterator.
						  if (charSetForm == 2)
					        strData = new String(data, "UnicodeBigUnmarked");
					      else
					      strData = ts.decode(data, 0, data.length);
					        
				        // Re-encoding puts the bytes in the form getCharacterEncoding reports, and
				        // lobAmt becomes the new byte count, not a char count.
				        if (getCharacterEncoding() == 2) {
							data = UCS2transliterator.encode(strData);
						} else {
							data = strData.getBytes(BaseImplClob.getEncodingName(getCharacterEncoding()));
						}
						lobAmt = data.length;
					  } catch (UtilException e) {
						throw implstmt.comm.exceptions.getException(e);		  
					  } catch (UnsupportedEncodingException e) {
						  // This should never be thrown
					  }
					 			  
					}		  		  
		    
		    // buf must have room for lobAmt bytes from off; 8000 chars re-encoded as UTF-16 need
		    // 16000 bytes.
		    System.arraycopy(data, 0, buf, off, lobAmt);
		    retVal = lobAmt;
		  }
		  return retVal ;
	  }

	  public void truncate(long len) throws SQLException {
		
			OracleNet8NSPTDAPacket packet = implstmt.implConn.NSPTDAPacket;
					TTIFUN_OLOBOPS Olobops = new TTIFUN_OLOBOPS(32,cloblocator);
			Olobops.brequestLobamt = true;
	    // The new length is narrowed to int before it is sent.
	    Olobops.LobAmt = (int) len;
	    packet.appendTTISubPacket(Olobops);
	    packet.sendRequest();
	    packet.receiveReply();
	    TTIOERDataPacket tti_oer = new TTIOERDataPacket();
	    implstmt.implConn.processReply(Olobops, tti_oer);
	    
	    if ( tti_oer.retCode != 0)
		{
			String[] msgArgs = {tti_oer.errMsg} ;
			  throw implstmt.comm.exceptions.getException(6001,
					    msgArgs ,tti_oer.getSQLState() , tti_oer.retCode) ;
		}	    
	   // The server now holds a different length, so the cached one is dropped.
	   cachedCurrentLengthIsCorrect = false;	
	  }

	  public int mywriteData(final long lpos, String aStr, int length) throws SQLException {
		    int pos = (int) lpos;
		  
		    byte[] buf = null;
		    try {
		      // Form 1 uses the connection transliterator; any other form is sent as UTF-16BE.
		      if (charSetForm == 1) {
		      final UtilTransliterator ts = implstmt.comm.getReader().getTransliterator();
		      buf = ts.encode(aStr);
		      }
		    else
		    {
		    	try {
		    	
		    		 buf = aStr.getBytes("UnicodeBigUnmarked");
		    	} catch (Exception e) {
		    	}
		    }
		    } catch (UtilException e) {
		      throw implstmt.comm.exceptions.getException(e);
		    }
		    
		    OracleNet8NSPTDAPacket packet = implstmt.implConn.NSPTDAPacket;
		    // build + send request
		    TTIFUN_OLOBOPS Olobops = new TTIFUN_OLOBOPS(64,cloblocator);
		    Olobops.SourceLobLocator =cloblocator ;
		    Olobops.SourceOffset =  (int) lpos;
		    Olobops.brequestLobamt = true;
		    // LobAmt is a character count even though buf holds encoded bytes whose length may
		    // differ.
		    Olobops.LobAmt = length ;
		    packet.appendTTISubPacket(Olobops);
		    TTIRXDDataPacket rxd = new TTIRXDDataPacket(14);
		    packet.appendTTISubPacket(rxd);
		    rxd.appendRXDData(buf, 0, buf.length, exceptions); // The offset is 0 because the length is equal to the actual lenght of buf
		    packet.sendRequest();
		    packet.receiveReply();
		    TTIOERDataPacket tti_oer = new TTIOERDataPacket();
		    implstmt.implConn.processReply(Olobops, tti_oer);
		    
		    if ( tti_oer.retCode !=  0)
			{
				String[] msgArgs = {tti_oer.errMsg} ;
				  throw implstmt.comm.exceptions.getException(6001,
						    msgArgs ,tti_oer.getSQLState() , tti_oer.retCode) ;
			}	    
		    // The locator returned in the reply replaces the stored one and is used by every later
		    // call.
		    cloblocator=Olobops.SourceLobLocator ;
		    // Any write may change the length, so the next getLength asks the server again.
		    cachedCurrentLengthIsCorrect = false;
		    return Olobops.LobAmt ;
	    
	  }
	  
	  public int writeData(final long lpos, final byte [] abuff, int off, int len) throws SQLException {
		    int pos = (int) lpos;
		  
		    // Convert the byte array to a String.
		    
		    String sStr ="";
		    
		    try {
		    	
		    	// len counts characters, so len * getBytesPerChar(this) bytes are decoded from
		    	// abuff starting at off.
		    	sStr = new String (abuff, off, len*getBytesPerChar(this), getEncodingName(getCharacterEncoding()));
		      
		    } catch (UnsupportedEncodingException e) {
		      
		    }
	    
		    return mywriteData(lpos,sStr, len);
		  }

}
