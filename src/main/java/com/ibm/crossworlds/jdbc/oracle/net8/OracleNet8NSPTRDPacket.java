/*
 * Parses a reply packet already received by the shared reader: the constructor takes the reader
 * and writer from the communication object, and receiveReply fills conString from a
 * length-prefixed string.
 */
package com.ibm.crossworlds.jdbc.oracle.net8;

import com.ibm.crossworlds.util.UtilException;

import java.sql.SQLException;

public class OracleNet8NSPTRDPacket
{
	private static String footprint = "$Revision:   3.0.3.2  $";

	private OracleNet8Communication comm;
	private OracleDataProvider reader;
	private	OracleDataConsumer writer;

	public String conString;

/**
 * Constructor for OracleNet8NSPTRDPacket.
 */
public OracleNet8NSPTRDPacket(OracleNet8Communication comm)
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
		short i;
		// The 16-bit count read first tells readString how many bytes make up conString.
		i = this.reader.readInt16BIG(); // get this length
		this.conString = this.reader.readString(i);
	} catch(UtilException e)
	{	
		throw comm.exceptions.getException(e);
	}
}

}
