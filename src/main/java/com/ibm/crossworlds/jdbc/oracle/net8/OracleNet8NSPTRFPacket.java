/*
 * Parses a reply packet from the shared reader into three public fields: receiveReply reads two
 * one-byte reason codes, then a length-prefixed error text, and any UtilException becomes an
 * SQLException through comm.exceptions.
 */
package com.ibm.crossworlds.jdbc.oracle.net8;

import com.ibm.crossworlds.util.UtilException;

import java.sql.SQLException;

public class OracleNet8NSPTRFPacket
{
	private static String footprint = "$Revision:   3.0.3.2  $";

	private OracleNet8Communication comm;
	private OracleDataProvider reader;
	private	OracleDataConsumer writer;

	public int userReason;
	public int systemReason;
	public String errorString;

/**
 * Constructor for OracleNet8NSPTRFPacket.
 */
public OracleNet8NSPTRFPacket(OracleNet8Communication comm)
{
	this.comm = comm; 
	this.reader = this.comm.getReader();
	this.writer = this.comm.getWriter();
}

public void submitRequest() throws SQLException
{
}
public void receiveReply() throws SQLException
{
	try{
		// Field order follows the wire layout: userReason, then systemReason, then the text.
		this.userReason = this.reader.readInt8BIG();
		this.systemReason = this.reader.readInt8BIG();
		short i;
		// This 16-bit count sets how many bytes readString takes for errorString.
		i = this.reader.readInt16BIG();
		this.errorString = this.reader.readString(i);
	} catch(UtilException e)
	{		
		throw comm.exceptions.getException(e);
	}
	
	
}

}
