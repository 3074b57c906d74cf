/*
 * Buffers outgoing bytes into one 2048-byte packet and writes each finished packet to the
 * connection's socket output stream. Every packet begins with an 8-byte header, or 10 bytes for a
 * non-first packet of the data type. The first two header bytes hold the packet's total length,
 * big-endian, and are filled in by signalEndOfPacket just before the write. A write that does not
 * fit ends the current packet with the continuation flag, sends it, starts a non-first packet and
 * carries on. send() closes the request with a final packet and resets the buffer for the next
 * request; the type set by setNSPTPacketType goes into every header until it is changed.
 */
package com.ibm.crossworlds.jdbc.oracle.net8;

import com.ibm.crossworlds.util.UtilDataConsumer;
import com.ibm.crossworlds.util.UtilException;
import com.ibm.crossworlds.util.UtilTransliterator;

/**
 * 
 * @see UtilDataConsumer
 */
public class OracleDataConsumer implements UtilDataConsumer {
	
    private java.net.Socket socket;  
    private OracleNet8Communication comm;
    private java.io.OutputStream socketOutputStream;
    public UtilTransliterator transliterator;
    
    /**
     * Holds the packet being built, header included; numBytesInPrimaryPacketBuffer is both the
     * byte count and the next write index.
     */
    private byte[] primaryPacketData;
    
    private static final int MAXSENDPACKETSIZE                         = 2048;

    private static final boolean ISFIRSTPACKET                         = true;
    private static final boolean ISNOTFIRSTPACKET                      = false;
    private static final boolean LASTPACKETOFREQUEST                   = true;
    private static final boolean MOREPACKETSTOCOME                     = false;
    
    private int  numBytesInPrimaryPacketBuffer;
    /**
     * Stays 0 until setNSPTPacketType is called, so the header the constructor builds carries type
     * 0 in byte 4.
     */
    private int  NSPacketType;

    public OracleDataConsumer(OracleNet8Communication comm) {
        this.comm = comm;
        this.socket = this.comm.socket;
        this.transliterator = this.comm.transliterator;
        
        try {
            socketOutputStream = this.socket.getOutputStream();
        } catch (java.io.IOException ioe) {
        }
        
        primaryPacketData = new byte[MAXSENDPACKETSIZE];
        numBytesInPrimaryPacketBuffer = 0;
        
        // Lays down the header now so payload writes can start straight away at index 8.
        signalStartOfPacket(ISFIRSTPACKET);
    }
    
    protected void signalStartOfPacket(boolean isFirstPacket) {
        // zero-filled packet header; length bytes 0-1 are set at end of packet
        numBytesInPrimaryPacketBuffer=0;
        // Bytes 0 and 1 are skipped, not cleared, because signalEndOfPacket overwrites them with
        // the length.
        numBytesInPrimaryPacketBuffer++;                                //  0 
        numBytesInPrimaryPacketBuffer++;                                //  1
        primaryPacketData[numBytesInPrimaryPacketBuffer++] = 0;         //  2
        primaryPacketData[numBytesInPrimaryPacketBuffer++] = 0;         //  3
        primaryPacketData[numBytesInPrimaryPacketBuffer++] = (byte) NSPacketType; //  4
        primaryPacketData[numBytesInPrimaryPacketBuffer++] = 0;         //  5
        primaryPacketData[numBytesInPrimaryPacketBuffer++] = 0;         //  6
        primaryPacketData[numBytesInPrimaryPacketBuffer++] = 0;         //  7
        // Non-first data packets reserve bytes 8 and 9 for the data flags, so their payload starts
        // at index 10; every other packet's payload starts at index 8.
        if(NSPacketType == OracleNet8Define.NSPTDA && 
                                                   isFirstPacket==false) {
            primaryPacketData[numBytesInPrimaryPacketBuffer++] = 0;     //  8
            primaryPacketData[numBytesInPrimaryPacketBuffer++] = 0;     //  9
        }
    }
    public final void signalEndOfPacket(boolean islastPacket) {
        // The length covers header plus payload; a full 2048-byte packet gives 0x08 then 0x00.
        primaryPacketData[0] = (byte) ((numBytesInPrimaryPacketBuffer >> 8) & 0xff); // len
        primaryPacketData[1] = (byte) ((numBytesInPrimaryPacketBuffer >> 0) & 0xff); // len
        // MOREPACKETSTOCOME is false, so this branch runs when a packet is cut short by a full
        // buffer; it overwrites bytes 8 and 9 with 0x00 and 0x20.
        if(islastPacket==MOREPACKETSTOCOME) {
            primaryPacketData[8] = (byte) 0;
            primaryPacketData[9] = (byte) 0x20;    //'more packets to come' flag bit
        }
        //if additional flagbits values are implemented, 
        //flags need to be merged not just shoved in there
    }
    public void setNSPTPacketType(int nsptype) {
        NSPacketType = nsptype;
        // Also patches byte 4 of the packet already being built, so the new type applies to it
        // without restarting the header.
        primaryPacketData[4] = (byte) NSPacketType;
    }
        
    /**
     * Only writeInt8 goes through putByte; the other fixed-width writers index the array directly
     * and do not split across packets, so the caller must leave enough room in the current packet.
     */
    protected final void writeInt8(int  d_int32) throws UtilException {
        putByte((byte)d_int32);
    }
    /**
     * Most significant byte first: 0x1234 is written as 0x12, 0x34.
     */
    protected final void writeBigEndianInt16(int  d_int32) throws UtilException {
        primaryPacketData[numBytesInPrimaryPacketBuffer++] = (byte) ((d_int32 >> 8) & 0xff);
        primaryPacketData[numBytesInPrimaryPacketBuffer++] = (byte) ((d_int32 >> 0) & 0xff);
    }
    /**
     * Least significant byte first: 0x1234 is written as 0x34, 0x12.
     */
    protected final void writeInt16(int  d_int32) throws UtilException {
        primaryPacketData[numBytesInPrimaryPacketBuffer++] = (byte) ((d_int32 >> 0) & 0xff);
        primaryPacketData[numBytesInPrimaryPacketBuffer++] = (byte) ((d_int32 >> 8) & 0xff);
    }
    protected final void writeBigEndianInt32(int  d_int32) throws UtilException {
        primaryPacketData[numBytesInPrimaryPacketBuffer++] = (byte) ((d_int32 >> 24) & 0xff);
        primaryPacketData[numBytesInPrimaryPacketBuffer++] = (byte) ((d_int32 >> 16) & 0xff);
        primaryPacketData[numBytesInPrimaryPacketBuffer++] = (byte) ((d_int32 >> 8) & 0xff);
        primaryPacketData[numBytesInPrimaryPacketBuffer++] = (byte) ((d_int32 >> 0) & 0xff);
    }
    /**
     * Least significant byte first: 0x01020304 is written as 0x04, 0x03, 0x02, 0x01.
     */
    protected final void writeInt32(int  d_int32) throws UtilException {
        primaryPacketData[numBytesInPrimaryPacketBuffer++] = (byte) ((d_int32 >> 0) & 0xff);
        primaryPacketData[numBytesInPrimaryPacketBuffer++] = (byte) ((d_int32 >> 8) & 0xff);
        primaryPacketData[numBytesInPrimaryPacketBuffer++] = (byte) ((d_int32 >> 16) & 0xff);
        primaryPacketData[numBytesInPrimaryPacketBuffer++] = (byte) ((d_int32 >> 24) & 0xff);
    }
    public final void writeBytes(byte[] bytearray,
                                 int offset,
                                 int len) throws UtilException {
        putArrayOfBytes(bytearray, offset, len);
    }
    public final void writeString(String str) throws UtilException {
        byte[] bytearray;
        // getBytes() uses the platform default charset, not the transliterator.
        bytearray = str.getBytes();
        putArrayOfBytes(bytearray,0,bytearray.length);
    }
    public final void writeBytes(byte[] bytearray) throws UtilException {
        putArrayOfBytes(bytearray,0,bytearray.length);
    }
    public final void putByte(byte d_int8) throws UtilException {
        // When the packet is full, it is sent as a continuation and the byte is retried; the retry
        // fits because the new packet has at most 10 bytes of header.
        if (numBytesInPrimaryPacketBuffer < MAXSENDPACKETSIZE) {
            primaryPacketData[numBytesInPrimaryPacketBuffer++] = d_int8;
        } else {
            signalEndOfPacket(MOREPACKETSTOCOME);
            mysend();
            signalStartOfPacket(ISNOTFIRSTPACKET);
            putByte(d_int8);  // restart putting byte
        }
    }
    public final void putArrayOfBytes(byte[] src,
                                      int offset,
                                      int len) throws UtilException {
        // Room left in this packet; e.g. with 2040 bytes buffered and len 20, 8 bytes are copied,
        // the packet is sent, and the recursive call places the remaining 12 after the new header.
        int numBytesToPutBeforeEndOfPacket = (MAXSENDPACKETSIZE - numBytesInPrimaryPacketBuffer);
        if (len <= numBytesToPutBeforeEndOfPacket) {
            System.arraycopy(src, offset, primaryPacketData, numBytesInPrimaryPacketBuffer, len);
            numBytesInPrimaryPacketBuffer += len;
        } else {
            System.arraycopy(src, offset, primaryPacketData, numBytesInPrimaryPacketBuffer, numBytesToPutBeforeEndOfPacket);
            numBytesInPrimaryPacketBuffer += numBytesToPutBeforeEndOfPacket;
            signalEndOfPacket(MOREPACKETSTOCOME);
            mysend();
            signalStartOfPacket(ISNOTFIRSTPACKET);
            putArrayOfBytes(src,
                            (offset + numBytesToPutBeforeEndOfPacket),
                            (len - numBytesToPutBeforeEndOfPacket));
        }
    }
    private final void mysend() throws UtilException {
        try {
            // Writes only the filled part of the buffer and flushes it; an IOException becomes
            // UtilException 1018.
            socketOutputStream.write(primaryPacketData, 0, numBytesInPrimaryPacketBuffer);
            socketOutputStream.flush();
        } catch (java.io.IOException ioe) {
            throw new UtilException(1018, ioe.getMessage());
        }
        // Every caller follows this with signalStartOfPacket, which rewrites the header from index
        // 0.
        numBytesInPrimaryPacketBuffer = 0;
    }
    public final void send() throws UtilException {
        // LASTPACKETOFREQUEST leaves bytes 8 and 9 as they are, so only the length is set on the
        // final packet.
        signalEndOfPacket(LASTPACKETOFREQUEST);
        mysend();
        // The next request starts as a first packet, without the two reserved flag bytes.
        signalStartOfPacket(ISFIRSTPACKET);

    }
    public void setTransliterator(UtilTransliterator trans) {
        transliterator = trans;
    }
    public UtilTransliterator getTransliterator() {
        return transliterator;
    }
 
    public int getPosition() throws UtilException {
        // Positioning is not supported; both accessors throw UnsupportedOperationException.
        throw new UnsupportedOperationException("Method getPosition() not implemented.");
    }
    public void setPosition(int position) throws UtilException {
        throw new UnsupportedOperationException("Method setPosition() not implemented.");
    }
}
