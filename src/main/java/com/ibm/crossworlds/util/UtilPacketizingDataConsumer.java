package com.ibm.crossworlds.util;

/**
 * Splits a request into packets of packetSize bytes over a buffered consumer. A subclass writes
 * each header in signalStartOfPacket() straight to dataConsumerObject and counts it in
 * numBytesInCurrentPacket; signalEndOfPacket() closes each packet, with true for the last.
 */
public class UtilPacketizingDataConsumer implements UtilDataConsumer
{
	private static String footprint = "$Revision:   1.0.0.0  $";

	protected UtilDataConsumer dataConsumerObject;
	/** Packet size, header included. */
	protected int packetSize;
	protected int numPacketsCreatedSinceSend;
	protected int numBytesInCurrentPacket;

	private boolean packetOpen;

	public UtilPacketizingDataConsumer(UtilBufferedDataConsumer dataConsumer, int packetSize)
	{
		dataConsumerObject = dataConsumer;
		this.packetSize = packetSize;
	}

	public void setPacketSize(int packetSize)
	{
		this.packetSize = packetSize;
	}

	protected void signalStartOfPacket() throws UtilException
	{
	}

	public void signalEndOfPacket(boolean isLastPacket) throws UtilException
	{
	}

	public void putByte(byte b) throws UtilException
	{
		openPacket();
		dataConsumerObject.putByte(b);
		counted(1);
	}

	public void putArrayOfBytes(byte[] bytes, int offset, int length) throws UtilException
	{
		while (length > 0)
		{
			openPacket();
			int n = Math.min(length, packetSize - numBytesInCurrentPacket);
			dataConsumerObject.putArrayOfBytes(bytes, offset, n);
			counted(n);
			offset += n;
			length -= n;
		}
	}

	/** Closes the open packet as the last one and sends the request. */
	public void send() throws UtilException
	{
		if (packetOpen)
			signalEndOfPacket(true);
		dataConsumerObject.send();
		packetOpen = false;
		numPacketsCreatedSinceSend = 0;
		numBytesInCurrentPacket = 0;
	}

	private void openPacket() throws UtilException
	{
		if (!packetOpen)
		{
			packetOpen = true;
			numBytesInCurrentPacket = 0;
			signalStartOfPacket();
		}
	}

	private void counted(int n) throws UtilException
	{
		if ((numBytesInCurrentPacket += n) >= packetSize)
		{
			signalEndOfPacket(false);
			numPacketsCreatedSinceSend++;
			packetOpen = false;
		}
	}
}
