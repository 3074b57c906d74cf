package com.ibm.crossworlds.jdbc.oracle;

import com.ibm.crossworlds.util.UtilBufferedDataProvider;
import com.ibm.crossworlds.util.UtilDataProvider;
import com.ibm.crossworlds.util.UtilDepacketizingDataProvider;
import com.ibm.crossworlds.util.UtilException;

import java.io.IOException;
import java.net.Socket;

/**
 * This class allows the server to limit the maximum packet size. 
 *
 */
public class OracleDepacketizingDataProvider extends UtilDepacketizingDataProvider {

	private static String footprint = "$Revision:   3.2.2.1  $";

	private byte[] header;
	private int    NSPacketType;
	public  int    FullPacketSize;
	int    FullReplySize;

	private int maxPacketSize;
	private Socket ourSocket;

	// Allows for piggy backed packets
	private boolean PiggybackedPacketComing;

	private boolean cleaningup;

	/**
	 * Constructs a OracleDepacketizingDataProvider object
	 * @param dataProvider DataProvider for reading one packet at a time
	 */
	public OracleDepacketizingDataProvider(UtilDataProvider dataProvider) {

		super(dataProvider);

		FullReplySize = 0;
		header         = new byte[8]; // OCI NS header is 8 bytes
		// Default maximum until setMaxPacketSize is called; at this value the upward adjustment in
		// signalEndOfPacket cannot trigger.
		maxPacketSize  = 2047;  // assume the max packet size until replaced
		PiggybackedPacketComing = false;
		cleaningup = false;
	}

	/**
	 * Change the maximum packet size
	 * @param newSize maximum packet size
	 */
	public void setMaxPacketSize(int newSize) {
		maxPacketSize = newSize;
	}

	/**
	 * Set the socket
	 * @param passedInOurSocket socket that is being used to read data
	 */
	public void setSocket(Socket passedInOurSocket) {
		ourSocket = passedInOurSocket;
	}

	/**
	 * Receive the packet header
	 * @throws UtilException if there is an error reading from the underlying socket
	 */
	public void receive() throws UtilException {
		super.receive();

		PiggybackedPacketComing = false;

		// 8 bytes
		// 2 byte size
		// 2 byte zero
		// 1 byte type
		// 1 byte flag
		// 2 byte zero

		super.dataProvider.getArrayOfBytes(header, 0, 8);

		// Byte 4 is the packet type; as a signed byte, values above 127 read as negative.
		NSPacketType = header[4];

		// Big-endian size that includes the 8-byte header, e.g. bytes 0x01 0x0A give 266 total and
		// 258 payload.
		FullPacketSize = ((header[0] & 0xff) << 8) + (header[1] & 0xff);

		// A header-only packet is started and ended at once, leaving a payload size of 0.
		if (FullPacketSize == 8) {
			// Empty packet -- handle empty NsPacket
			signalStartOfPacket();
			signalEndOfPacket();
			super.packetSize = FullPacketSize - 8;
		}
		else {
			setPacketSize(FullPacketSize - 8);
		}
	}

	/**
	 * Set the packet type
	 * @param passedInNSPTPacketType packet type
	 */
	public void setNSPTPacketType(int passedInNSPTPacketType)
	{
		NSPacketType = passedInNSPTPacketType;
	}

	/**
	 * Get the packet type
	 * @return packet type
	 */
	public int getNSPTPacketType()
	{
		return NSPacketType;
	}

	/**
	 * Signals that we are starting a new packet in the server reply
	 * @throws UtilException if there is an error reading from the underlying socket
	 */
	public void signalStartOfPacket() throws UtilException {
		
		// Once a packet has ended, the next header sits inline in the stream and is read here.
		// This is skipped while empty() is discarding, because that loop reads headers itself.
		if (PiggybackedPacketComing && ! cleaningup) {
			// PIGGYBACKED! (Appended more packets from the server!)

			// Get the header
  
			// 2 byte size
			// 2 byte zero
			// 1 byte type
			// 1 byte flag
			// 2 byte zero

			super.dataProvider.getArrayOfBytes(header, 0, 8);

			NSPacketType = header[4];

			// If the packet is a queue packet
			if (NSPacketType == 6) {

				// 2 Bytes Queue header, skipped
				//  UB2 CommonQueueFlags
				super.dataProvider.getByte();

				super.dataProvider.getByte();
				// UB1 CommonQueueOption
			}

			// Adjust the new packet size
			FullPacketSize = ((header[0] & 0xff) << 8) + (header[1] & 0xff);
			// The payload size is the full size minus 10, e.g. 2047 gives 2037.
			setPacketSize(FullPacketSize - 10);  // size of OCI packet header
		}
		else {
			// A start that is not piggybacked begins a new reply, so the running reply size
			// restarts at 0.
			FullReplySize = 0;
		}
		PiggybackedPacketComing = false;
	}

	/**
	 * Signal end of a packet in the server reply.  Detects when we are at the end 
	 * of a multi packet server reply
	 * @throws UtilException if there is an error reading from the underlying socket
	 */
	protected void signalEndOfPacket() throws UtilException {
		super.numBytesReadFromCurrentPacket = 0;

		// Makes the next signalStartOfPacket read an inline header.
		PiggybackedPacketComing = true;

		// If the packet size read was less than the maximum packet size then we must be done
		if (FullPacketSize < maxPacketSize) {

			// A packet shorter than the maximum ends the reply. Only a packet of maximum size or
			// more can be followed by another.
			super.noMoreDataToRead = true;

		} else {

			if (FullPacketSize > maxPacketSize) { // Server could potentially raise the max packet size on us. Catch this situation.
				// The limit is raised only to sizes of 2047 or less.
				if (FullPacketSize < 2048) { // Don't dynamically raise to 4k
					maxPacketSize = FullPacketSize; // Since the packet size is larger than before assume the server has raised the max packet size and adjust up
				}
			}

			try {
				// If the cache of bytes read ahead from the socket is not empty there is more data to read
				if (!((UtilBufferedDataProvider) super.dataProvider).isCacheEmpty()) { 

					super.noMoreDataToRead = false;

				} else { // Wait a little on the off chance a piggy backed packet may come
					try { Thread.sleep(1); } catch (Exception ex) {}

					// setSocket must have been called before a full-size packet ends, or this
					// throws NullPointerException.
					if (ourSocket.getInputStream().available() > 0) { // Data is available, continue reading a message piggy backed onto the last message

						super.noMoreDataToRead = false;

					} else { // Wait some extra time on the off chance that a piggy backed packet may come
						// After 1 ms twice, the sleeps double as 2, 4, ... 8192 ms until their sum
						// reaches 10000. The sum stops at 16382, so the caller can block about
						// 16.4 s before the reply is taken as finished.
						int timeFromLastDataAvail = 0;
						int currentWaitTime = 1;
						try { Thread.sleep(currentWaitTime); } catch (Exception ex) {}

						while ((timeFromLastDataAvail < 10000)
								&& (ourSocket.getInputStream().available() == 0)) { // Sleep longer and longer until about 10 seconds are counted or
							// a byte is available to read for a piggy backed packet
							currentWaitTime = currentWaitTime * 2;
							timeFromLastDataAvail = timeFromLastDataAvail + currentWaitTime;
							try { Thread.sleep(currentWaitTime); } catch (Exception ex) {}
						}

						if (ourSocket.getInputStream().available() > 0) { // A packet is available, read it to determine if it is a piggy backed packet
							super.noMoreDataToRead = false;

						} else { // No piggy backed reply packet appeared, we must be done.
							super.noMoreDataToRead = true;
						}
					}
				}
			} catch (IOException ex) { // An error occurred while looking for more data to read, assume we must be done.
				// Any IOException while polling ends the reply.
				super.noMoreDataToRead = true;
			}
		}
		
		// Accumulates full sizes, headers included.
		FullReplySize += FullPacketSize;
	}

	/**
	 * Finish reading the rest of the current packet
	 * @throws UtilException if there is an error reading from the underlying socket
	 */
	public void empty() throws UtilException {
		// If there is no more data to read in the current message then we are done
		if (super.noMoreDataToRead) {
			return;
		}
		// If the current packet was not the largest possible packet then we must be done there are no more packets for the current message
		if ((PiggybackedPacketComing) && (FullPacketSize != maxPacketSize)) {
			return;
		}

		// Get the remaining bytes from the current packet
		int bytesToRead = super.packetSize - super.numBytesReadFromCurrentPacket;
		// A negative value means the packet was already consumed. Zero allocates an empty array
		// and reads nothing.
		if (bytesToRead < 0) { // If we have already gotten to the end of the current packet, we are done
			return;
		}

		byte[] bytesToTrash = new byte[bytesToRead];
		getArrayOfBytes(bytesToTrash, 0, bytesToRead);

		// If the current packet was the largest allowable packet size then we need to read the rest of the packets for this message and discard them
		if (FullPacketSize == maxPacketSize) {

			int nextPacketSize  = FullPacketSize;
			// Stops signalStartOfPacket from consuming headers that this loop reads itself.
			cleaningup = true;
			// While there should be another packet
			while ((nextPacketSize == maxPacketSize) && (super.noMoreDataToRead == false)) {

				// Discard the bytes for the current packet
				super.dataProvider.getArrayOfBytes(header, 0, 8);
				nextPacketSize = ((header[0] & 0xff) << 8) + (header[1] & 0xff);
				// Packet sizes include the 8-byte header, so only the remainder is discarded.
				// Discarding continues while each packet is exactly the maximum size.
				bytesToRead = nextPacketSize - 8;
				bytesToTrash = new byte[bytesToRead];
				getArrayOfBytes(bytesToTrash, 0, bytesToRead); 
			}
			cleaningup = false;
		}
	}
}
