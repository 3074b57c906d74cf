package com.ibm.crossworlds.util;

/**
 * Serves the payload of the packets that dataProvider delivers. A subclass reads the headers:
 * receive() reads the first one and calls setPacketSize; signalStartOfPacket() and
 * signalEndOfPacket() run around each packet's payload and decide through noMoreDataToRead
 * whether another packet follows.
 */
public class UtilDepacketizingDataProvider implements UtilDataProvider
{
	private static String footprint = "$Revision:   1.0.0.0  $";

	protected UtilDataProvider dataProvider;
	/** Payload bytes of the current packet, header excluded. */
	protected int packetSize;
	protected int numBytesReadFromCurrentPacket;
	protected boolean noMoreDataToRead;

	private byte[] oneByte = new byte[1];

	public UtilDepacketizingDataProvider(UtilDataProvider dataProvider)
	{
		this.dataProvider = dataProvider;
	}

	/** Starts a new reply; the packet header is left to the subclass. */
	public void receive() throws UtilException
	{
		packetSize = 0;
		numBytesReadFromCurrentPacket = 0;
		noMoreDataToRead = false;
		dataProvider.receive();
	}

	/** Sets the payload size of the packet now starting. */
	protected void setPacketSize(int size) throws UtilException
	{
		packetSize = size;
		numBytesReadFromCurrentPacket = 0;
	}

	public void signalStartOfPacket() throws UtilException
	{
	}

	/** Without a subclass a reply is one packet. */
	protected void signalEndOfPacket() throws UtilException
	{
		numBytesReadFromCurrentPacket = 0;
		noMoreDataToRead = true;
	}

	public void empty() throws UtilException
	{
		byte[] bytes = new byte[256];
		while (!noMoreDataToRead)
			getArrayOfBytes(bytes, 0, Math.max(1, Math.min(bytes.length, packetSize - numBytesReadFromCurrentPacket)));
	}

	public byte getByte() throws UtilException
	{
		getArrayOfBytes(oneByte, 0, 1);
		return oneByte[0];
	}

	/** Reads across packets; 1001 when the reply has no more packets. */
	public int getArrayOfBytes(byte[] bytes, int offset, int length) throws UtilException
	{
		int done = 0;
		while (done < length)
		{
			if (numBytesReadFromCurrentPacket == 0)
			{
				if (noMoreDataToRead)
					throw new UtilException(1001);
				signalStartOfPacket();
			}
			int n = Math.min(length - done, packetSize - numBytesReadFromCurrentPacket);
			if (n > 0)
			{
				if ((n = dataProvider.getArrayOfBytes(bytes, offset + done, n)) <= 0)
					throw new UtilException(1001);
				numBytesReadFromCurrentPacket += n;
				done += n;
			}
			if (numBytesReadFromCurrentPacket >= packetSize)
				signalEndOfPacket();
		}
		return done;
	}
}
