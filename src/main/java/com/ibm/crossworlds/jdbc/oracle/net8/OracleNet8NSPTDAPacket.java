package com.ibm.crossworlds.jdbc.oracle.net8;

import com.ibm.crossworlds.util.UtilException;

import java.sql.SQLException;

/**
 * This class reads, writes, and understands the data transfer packet (DA).
 */
public class OracleNet8NSPTDAPacket
{
	private static String footprint = "$Revision:   3.0.3.2  $";

	protected OracleNet8Communication comm;
	public OracleDataProvider reader; //non-static, one per packet
	public OracleDataConsumer writer;
	/**
	 * Becomes true once the type and two header bytes of the current request are written.
	 * sendRequest clears it, so the next request gets its own header.
	 */
	private boolean headerStreamed = false;

	//first two bytes of contents of a data transfer (DA) packet
	protected int NSPTDAflag1, NSPTDAflag2;

/**
 * Constructor
 */
public OracleNet8NSPTDAPacket(OracleNet8Communication comm)
{
	this(comm, false);
}
/**
 * If getSecondReader is true, this packet gets a fresh reader from comm instead of sharing the
 * default one.
 */
public OracleNet8NSPTDAPacket(OracleNet8Communication comm, boolean getSecondReader)
{
	this.comm = comm;
	this.headerStreamed = false;
	//only creates new reader if caller explicitly asks for it
	if(getSecondReader)
		this.reader = this.comm.getNewReader();
	else
		this.reader = this.comm.getReader();
	this.writer = this.comm.getWriter();
}
/**
 * Appends a TTI sub-packet to the output queue of packets that will be sent to the database.
 * If this is the first call to appendTTISubPacket since this object was constructed, or
 * since sendRequest was called, the header is also streamed onto the packet.
 */
public void appendTTISubPacket(TTIDataPacket packet)
	throws SQLException
{
	try{
		if(!headerStreamed){
			comm.setNSPTPacketType(OracleNet8Define.NSPTDA);
			writer.writeInt8(0x00);
			writer.writeInt8(0x00);
			headerStreamed = true;
		}
		writer.writeInt8(packet.TTCCode);
		// Code 0x03 is cast to TTIFUNDataPacket, so any packet with this code must be one or the
		// cast throws. Its function code and a zero byte follow the code byte.
		if(packet.TTCCode == OracleNet8Define.TTIFUN){
			writer.writeInt8(((TTIFUNDataPacket)packet).FUNCode);
			writer.writeInt8(0x0);
		}
		packet.streamOut(writer);
	} catch(UtilException e){
		throw comm.exceptions.getException(e);
	}
}
/**
 * Sends the queued request packets to the database.
 * A reader still registered from a previous request first buffers all of its remaining data.
 */
public void sendRequest() throws SQLException
{
	try{
		// The order matters. A reader still registered from an earlier request buffers its unread
		// data before this request is sent. Only then does this reader take over as the registered
		// one.
		reader.empty();
		if(comm.RegisteredReader != null)
			comm.RegisteredReader.bufferAllData();
		comm.RegisteredReader = reader;
		writer.send();

		// Cleared once the request is sent, so the next append starts a new packet with its own
		// type and header.
		headerStreamed = false;
		reader.receive(); //receive is not the same as readInt8
	} catch(UtilException e)
	{
		throw comm.exceptions.getException(e);
	}
}
/**
 * Receives a data-transfer packet
 */
public void receiveReply() throws SQLException
{
	try{
		// A marker packet (type 12) can arrive in place of data. It has to be consumed first, or
		// the two flag bytes would be read from the marker.
		CheckAndProcessMarkerPacket(); // process the marker packets if any
		NSPTDAflag1 = this.reader.readInt8(); //2 flag bytes
		NSPTDAflag2 = this.reader.readInt8();
	} catch(UtilException e)
	{
		throw comm.exceptions.getException(e);
	}
}

public void CheckAndProcessMarkerPacket() throws SQLException
{
	try{
		// A break (0) is answered with a reset, then packets are read until a reset arrives. A
		// reset alone is answered with a reset. Any other kind gets no answer. In every case the
		// next packet is then received.
		if (this.reader.currentNSPTPacketType == OracleNet8Define.NSPTMK) { 
			int type = receiveMarkerPacket();      
			if (type == 0) {                       
				SendResetMarkerPacket();            
				while (type != 1) {  
					reader.receive(); // keep receiving until a reset marker arrives
					type = this.receiveMarkerPacket();
				}
			} else if (type == 1) {                
				SendResetMarkerPacket();            
			}
			reader.receive(); // receive the packet following the markers
		}
	}catch (UtilException e){
		throw comm.exceptions.getException(e);
	}
}

/**
 * Marker body is 1, 0, 2. SendBreakMarkerPacket differs only in its last byte, which is 1.
 */
private void SendResetMarkerPacket() throws UtilException
{
		writer.setNSPTPacketType(OracleNet8Define.NSPTMK);
		writer.writeInt8(1);
		writer.writeInt8(0);
		writer.writeInt8(2);
		writer.send();
}

public void SendBreakMarkerPacket() throws UtilException
{
		writer.setNSPTPacketType(OracleNet8Define.NSPTMK);
		writer.writeInt8(1);
		writer.writeInt8(0);
		writer.writeInt8(1);
		writer.send();
}

/**
 * Returns 1 for a reset marker, 0 for another marker of kind 1, otherwise the first byte read.
 */
private int receiveMarkerPacket() throws UtilException
{
		int p1, type;
		p1 = reader.readInt8();
		reader.readInt8();
		type = p1;
		if (p1 == 1){
			type = reader.readInt8(); // this is the OOB byte
			if(type == 2) // This is the reset byte
			type = 1;
			else
			type = 0;
		}
		return type;
}

/**
 * Gets the next TTC code, such as DESCRIBE_INFORMATION, that the database is returning to the driver.
 */
public int getNextTTCCode() throws SQLException
{
	try
	{
		// Each call consumes one byte of the reply, so a second call returns the following byte,
		// not the same code.
		return reader.readInt8();
	} catch(UtilException e)
	{
		throw comm.exceptions.getException(e);
	}
}

/**
 * Reads a packet from the server's reply and fills in the contents of packet with the contents of the read one.
 */
public void getNextTTISubpacket(TTIDataPacket packet)
	throws SQLException
{
	try{
		packet.streamIn(reader);
	} catch(UtilException e){
		throw comm.exceptions.getException(e);
	}
}

}
