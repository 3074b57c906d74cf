package com.ibm.crossworlds.jdbc.oracle.net8;

import com.ibm.crossworlds.util.UtilException;

import java.sql.SQLException;

/**
 * Builds the connect (CN) packet from the connect string and sends it. The reply is received right
 * away, and its packet type is then read through getReplyNSPTPacketType.
 */
public class OracleNet8NSPTCNPacket
{
	private static String footprint = "$Revision:   3.0.3.3  $";
	// Some Hard coded Values for now
	
	OracleNet8Communication comm;
	String OraConnString;
	OracleDataProvider reader;
	OracleDataConsumer writer;
	int SDUSize;
	int TDUSize;
	int ANOFlag;
	
/**
 * Constructor for OracleNet8NSPTCNPacket.
 */
public OracleNet8NSPTCNPacket(OracleNet8Communication comm, String OraConnString)
{
	this.comm = comm;
	this.OraConnString = OraConnString;
	this.SDUSize = 2048;
	this.TDUSize = 32767;
	this.ANOFlag = 0x04;
	this.reader = this.comm.getReader();
	this.writer = this.comm.getWriter();
}

public void submitRequest() throws SQLException
{
	try{
	
		// Set before any byte is written, so the whole body below goes out as packet type 1.
		comm.setNSPTPacketType(OracleNet8Define.NSPTCN);
		
		//Constant 
		writer.writeInt8(1);
		
		//Version = 52
		writer.writeInt8(52);
		
		//Version Compatible
		writer.writeInt8(1);
		
		//Global Service Options = 44
		writer.writeInt8(44);
	
		//SDU Size Msb = 0
		writer.writeInt8(0);
	
		//SDU Size Lsb = 0
		writer.writeInt8(0);
	
		//Attempted MAx Send SDU = 2048
		writer.writeBigEndianInt16(SDUSize); 
	
		//Attempted MAx Rec SDU = 32767
		writer.writeBigEndianInt16(TDUSize);
	
		//Protocol Characteristcis = 4F 98
		writer.writeInt8(79);
		writer.writeInt8(152);
		
		//Line turnaround = 0
		writer.writeBigEndianInt16(0); 
		
		//Byte Order = 0
		writer.writeInt8(0);
	
		writer.writeInt8(1);
	
		//Data Length = strlen ()
		writer.writeBigEndianInt16(OraConnString.length()); 
	
		//data offset = 34
		writer.writeInt8(0);
		// The fields written before the connect data total 26 bytes, and 34 is 8 more than that.
		// Resizing any field above means this offset must change too.
		writer.writeInt8(34);
	
		//Max Rec Connect data = 0 (4 byte)
		writer.writeBigEndianInt32(0);
	
		//Connect flags ANO
		writer.writeInt8(ANOFlag);
		writer.writeInt8(ANOFlag);

		// Connect Data
		writer.writeString(this.OraConnString);

		writer.send();
		// The reply is pulled in here, straight after sending, so its type is available as soon as
		// submitRequest returns.
		reader.receive();
	}
	catch(UtilException e)
	{
		throw comm.exceptions.getException(e);
	}
}
public void receiveReply() throws SQLException
{

}
public int getReplyNSPTPacketType()throws SQLException
{
	return this.reader.currentNSPTPacketType;
}

}
