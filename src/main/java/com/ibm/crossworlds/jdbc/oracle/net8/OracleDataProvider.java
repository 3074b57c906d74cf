/*
 * Reads packets from the connection's socket. Each packet's 8-byte header gives the type in byte 4
 * and the big-endian total length in bytes 0-1, and the body is read into primaryPacketData, which
 * the read methods consume through a read index. providerstatus records the current source of
 * data: EMPTY, PRIMARY for the packet just taken from the socket, or WIRECONTENTIONBUFFER once
 * bufferAllData has moved the rest of a response into a queue. getByte and getArrayOfBytes move on
 * to the next packet by themselves and skip the two flag bytes of data packets, while the
 * fixed-width readers work only inside the current body. The largest packet size seen is kept on
 * the shared communication object and decides whether more packets of a response are still
 * expected.
 */
package com.ibm.crossworlds.jdbc.oracle.net8;

import com.ibm.crossworlds.util.UtilBufferedDataQueue;
import com.ibm.crossworlds.util.UtilDataProvider;
import com.ibm.crossworlds.util.UtilException;
import com.ibm.crossworlds.util.UtilTransliterator;

import java.net.Socket;

/**
 * 
 * @see UtilDataProvider
 */
public class OracleDataProvider implements UtilDataProvider {
    private static String footprint= "$Revision:   1.0.1.2  $";
    
    /**
     * Stays -1 until a header is read; afterwards it holds header byte 4.
     */
    int currentNSPTPacketType = -1;

    private Socket socket;
    private OracleNet8Communication comm;
    private java.io.InputStream socketInputStream;
    public UtilTransliterator transliterator;
    
    private byte[] packetHeader;
    
    private byte[] primaryPacketData;

    // used for buffered read from socket
    private UtilBufferedDataQueue wireContentionBuffer;

    /**
     * Total size from the last header, the 8 header bytes included.
     */
    private int currentPacketSize;
    private int numBytesInPrimaryPacketBuffer;
    private int numBytesReadFromPrimaryPacketBuffer;
   
    private byte[] secondaryPacketData;
    private int numBytesInSecondaryPacketBuffer;
    private int numBytesReadFromSecondaryPacketBuffer;

    private int providerstatus;
    static final int EMPTY                                            = 0;
    static final int PRIMARY                                          = 1;
    static final int WIRECONTENTIONBUFFER                             = 2;
    
    /**
     * One-byte scratch array for single-byte reads from the queue.
     */
    private byte[] onebytebuf = new byte[1];

    public OracleDataProvider(OracleNet8Communication comm) {
        this.comm = comm;
        this.socket = this.comm.socket;
        this.transliterator = this.comm.transliterator;
        
        try {
            this.socketInputStream = this.socket.getInputStream();
        } catch(Exception ex) {
        }

        // data buffers
        currentNSPTPacketType = -1;
        packetHeader = new byte[8];
        // Replaced by a larger array in populatePrimaryBuffer when a packet body exceeds it.
        primaryPacketData = new byte[2048];
        numBytesInPrimaryPacketBuffer = 0;
        numBytesReadFromPrimaryPacketBuffer = 0;
        
        numBytesInSecondaryPacketBuffer = 0;
        numBytesReadFromSecondaryPacketBuffer = 0;

        // initialize status to empty
        providerstatus = EMPTY;
    }
    
    /**
     * Big-endian, with no bounds check: 0x01, 0x2C gives 300.
     */
    public final short readInt16BIG() throws UtilException {
        return (short) (((primaryPacketData[numBytesReadFromPrimaryPacketBuffer++] & 0xff) << 8) + 
                                (primaryPacketData[numBytesReadFromPrimaryPacketBuffer++] & 0xff));
    }
    public final int readInt32() throws UtilException {
        // Little-endian: 0x2C, 0x01, 0x00, 0x00 gives 300. With fewer than 4 unread bytes it
        // throws instead of reading the next packet.
        if (numBytesInPrimaryPacketBuffer - numBytesReadFromPrimaryPacketBuffer >= 4) {
            return (primaryPacketData[numBytesReadFromPrimaryPacketBuffer++] & 0xff) +
                            ((primaryPacketData[numBytesReadFromPrimaryPacketBuffer++] & 0xff) << 8) +
                            ((primaryPacketData[numBytesReadFromPrimaryPacketBuffer++] & 0xff) << 16) +
                            ((primaryPacketData[numBytesReadFromPrimaryPacketBuffer++] & 0xff) << 24);
        }
        else { 
            if(providerstatus == PRIMARY)
              throw new UnsupportedOperationException("Method readInt32() on with split packets not yet implemented.");
            else
              throw new UnsupportedOperationException("Method readInt32() on wirecontentionBuffer not yet implemented.");
        }
    }
    public final short readInt16() throws UtilException {
        // Little-endian: 0x2C, 0x01 gives 300; this too stays within the current body.
        if (numBytesInPrimaryPacketBuffer - numBytesReadFromPrimaryPacketBuffer >= 2) {
            return (short) ((primaryPacketData[numBytesReadFromPrimaryPacketBuffer++] & 0xff) + 
                                            ((primaryPacketData[numBytesReadFromPrimaryPacketBuffer++] & 0xff) << 8));
        }
        else { 
            if(providerstatus == PRIMARY)
              throw new UnsupportedOperationException("Method readInt16() on with 2 bytes split not yet implemented.");
            else
              throw new UnsupportedOperationException("Method getByte() on wirecontentionBuffer not yet implemented.");
        }
    }
    /**
     * Called only after a continuation packet has been received; other packet types have no flag
     * bytes to skip.
     */
    private final void processNSPTDAHeader() {
      // skip the two data flag bytes of a data packet
      if(currentNSPTPacketType == OracleNet8Define.NSPTDA)
        numBytesReadFromPrimaryPacketBuffer+=2;
    }
    public final byte readInt8BIG() throws UtilException {
        return getByte();
    }
    public final byte readInt8() throws UtilException {
        return getByte();
    }
    public final int readBytes(byte[] dst,
                                int offset, 
                                int len) throws UtilException {
        return getArrayOfBytes(dst,offset,len);
    }
    public final String readString(int len) throws UtilException {
        String str;
        // Decodes with the platform default charset and only within the current body.
        if (numBytesReadFromPrimaryPacketBuffer + len <= numBytesInPrimaryPacketBuffer) {
            str = new String(primaryPacketData, numBytesReadFromPrimaryPacketBuffer, len);
            numBytesReadFromPrimaryPacketBuffer += len;
            return str;
        }
        else {
            throw new UnsupportedOperationException("Method readString() on spanning 2 packets or on wirecontentionBuffer not yet implemented.");
        }
    }
    public short readUnsignedInt8() throws UtilException {
      // Widens without the sign: byte 0xFF gives 255.
      return (short) (getByte() & 0xff);
    }
    public final byte getByte() throws UtilException {
        // Serves from the current body; once it is used up, a PRIMARY provider blocks on the next
        // packet, and any other state reads from the queue.
        if (numBytesReadFromPrimaryPacketBuffer < numBytesInPrimaryPacketBuffer) {
            return primaryPacketData[numBytesReadFromPrimaryPacketBuffer++];
        } else {
            // read next packet and process it
            if(providerstatus == PRIMARY) {
               receive();
               processNSPTDAHeader();
               // Recursion also covers a new body with nothing past its flag bytes, which leads to
               // reading yet another packet.
               return getByte();
            }
            wireContentionBuffer.read(onebytebuf,0,1);
            return onebytebuf[0];
        }
    }
    public final int getArrayOfBytes(byte[] dst, int offset, int len) throws UtilException {
        int bytesCopied;
        bytesCopied = len;
        // Example: with 5 unread bytes and len 12, the 5 are copied, the next packet is received
        // and its flags are skipped, and the recursive call copies the other 7 at offset+5; this
        // path always reports len.
        if (numBytesReadFromPrimaryPacketBuffer + len <= numBytesInPrimaryPacketBuffer) {
            System.arraycopy(primaryPacketData, numBytesReadFromPrimaryPacketBuffer, dst, offset, len);
            numBytesReadFromPrimaryPacketBuffer += len;
        } else {
            if(providerstatus == PRIMARY) {

                // copy remaining buffered data to returning struct
                System.arraycopy(primaryPacketData, numBytesReadFromPrimaryPacketBuffer, dst, offset, 
                                                    numBytesInPrimaryPacketBuffer -numBytesReadFromPrimaryPacketBuffer);
                int numBytesAlreadyCopied = numBytesInPrimaryPacketBuffer - numBytesReadFromPrimaryPacketBuffer;
    
                // read next packet and process it
                receive();
                processNSPTDAHeader();
              
                // block read on next packet
                this.getArrayOfBytes(dst, offset + numBytesAlreadyCopied,
                     len - numBytesAlreadyCopied);
    
              // return full array read : already been read before (if in primarybuffer), or now (if received packet)
              return len;
            }

            // From the queue the count comes from the queue's own read.
            return wireContentionBuffer.read(dst, offset, len);
        }
        return bytesCopied;
    }

    public void setTransliterator(UtilTransliterator trans) {
        transliterator = trans;
    }
    public UtilTransliterator getTransliterator() {
        return transliterator;
    }

    /**
     * Moves the unread rest of the current body, and every later packet of the response, into the
     * queue, then switches all reads to it.
     */
    public void bufferAllData() throws UtilException {
      if(providerstatus == EMPTY)
         return;
        if(providerstatus == PRIMARY) {

          if(wireContentionBuffer == null)
             wireContentionBuffer = new UtilBufferedDataQueue(0);

          // buffer all remaining data in wireContentionBuffer
          if(numBytesReadFromPrimaryPacketBuffer < numBytesInPrimaryPacketBuffer)
            wireContentionBuffer.write(primaryPacketData, 
                                       numBytesReadFromPrimaryPacketBuffer, 
                                       numBytesInPrimaryPacketBuffer - numBytesReadFromPrimaryPacketBuffer);

          // A packet as large as the largest one seen is taken to mean more follow; e.g. with a
          // maximum of 2048, a 2048-byte packet leads to another read and a 700-byte one ends the
          // loop. A timeout sets the size to 0 to stop.
          while (currentPacketSize >= comm.maxReceivedPacketSize) {
            if(receiveWithTimeout() == true) {
              processNSPTDAHeader();
              
              wireContentionBuffer.write(primaryPacketData, 
                     numBytesReadFromPrimaryPacketBuffer, 
                     numBytesInPrimaryPacketBuffer - numBytesReadFromPrimaryPacketBuffer);
            }
            else
              currentPacketSize = 0;
          }

          // Clearing the indexes makes getByte fall through to the queue.
          numBytesInPrimaryPacketBuffer = 0;
          numBytesReadFromPrimaryPacketBuffer = 0;
          providerstatus = WIRECONTENTIONBUFFER;
        }
    }
 
    public void notifyLastPacket() {
      // Only a fully consumed PRIMARY packet resets the state; otherwise nothing changes.
      if( (providerstatus == PRIMARY) &&
          (numBytesInPrimaryPacketBuffer == numBytesReadFromPrimaryPacketBuffer) ) {

        numBytesInPrimaryPacketBuffer = 0;
        numBytesReadFromPrimaryPacketBuffer = 0;
        providerstatus = EMPTY;
      }
    }

    /**
     * In PRIMARY it reads and drops the remaining packets by the same size rule; in
     * WIRECONTENTIONBUFFER it discards the queued data.
     */
    public void empty() throws UtilException {
      if(providerstatus == EMPTY)
         return;

      if(providerstatus == PRIMARY) {
        // drain remaining packets from the socket
        while (currentPacketSize >= comm.maxReceivedPacketSize) {
          if(receiveWithTimeout() == false)
            currentPacketSize = 0;
        }
        
        numBytesInPrimaryPacketBuffer = 0;
        numBytesReadFromPrimaryPacketBuffer = 0;
        
        providerstatus = EMPTY;
       return;
      }

      // empty buffer
      if(wireContentionBuffer != null)
        wireContentionBuffer.empty();

      providerstatus = EMPTY;
    }
             
    /**
     * Returns true once a header is read, false if nothing arrived in time.
     */
    private boolean ProcessPacketStartFromSocketWithTimeouts() throws UtilException {
      try {
        // wait with doubling intervals (in milliseconds) until data arrives
        // or the total wait reaches 10000 milliseconds

        int totalTimeOut = 0;
        int numTimeOutsIntervals = 1;

        try {
        java.lang.Thread.sleep(1);
        } catch(Exception t){}

        // With a whole header already waiting, it is read at once.
        if (socketInputStream.available() >= 8) {
            ProcessPacketStartFromSocket();
            return true;
        } else {

          try {
          java.lang.Thread.sleep(1);
          } catch(Exception t){}

          // The total is checked before each sleep, so waits go 2, 4, … 8192 ms and the worst
          // case, the two 1 ms sleeps included, is about 16384 ms.
          while( totalTimeOut < 10000 && socketInputStream.available() == 0) {

            numTimeOutsIntervals *= 2;
            totalTimeOut += numTimeOutsIntervals;

            try {
            java.lang.Thread.sleep(numTimeOutsIntervals);
            } catch(Exception t){}
          }

          // Any single available byte is enough; ProcessPacketStartFromSocket then blocks for the
          // rest of the header.
          if( socketInputStream.available() > 0) {
            ProcessPacketStartFromSocket();
            return true;
          }

          return false;
        }
      } catch(java.io.IOException ioe) {
        throw new UtilException(1001);
      }
    }
             
    private void ProcessPacketStartFromSocket() throws UtilException {
        int length;
        try {
            // Reads until all 8 bytes are there; end of stream before that gives error 1001.
            length = 0;
            // read may return fewer bytes than asked, so it loops; a return of 0 or -1 stops early
            // and the length check turns that into error 1001.
            for (int n; length < 8 && (n = socketInputStream.read(packetHeader, length, 8 - length)) > 0; length += n);
        } catch(java.io.IOException ioe) {
            throw new UtilException(1001);
        }
        if (length != 8) {
            throw new UtilException(1001);
        }
        // A Java byte is signed, so header values above 127 come out negative here.
        currentNSPTPacketType = (int)packetHeader[4]; // signed byte. 
        // Big-endian: 0x07, 0xD0 gives 2000.
        currentPacketSize = ((packetHeader[0] & 0xff) << 8) + (packetHeader[1] & 0xff);

        if(currentPacketSize > comm.maxReceivedPacketSize) {
          // Only ever raised, and shared through comm with every provider built on the same
          // connection.
          comm.maxReceivedPacketSize = currentPacketSize;
        }
    }
    private final void populatePrimaryBuffer() throws UtilException {
      try {
        // The body is the packet size less the header; the array grows to fit a larger body and
        // never shrinks.
        int remaining = currentPacketSize - 8;
        int totallength = 0;
        if (remaining > primaryPacketData.length) {
            primaryPacketData = new byte[remaining];
        }
        while (remaining > 0) {
            // Reads in a loop because one read may deliver part of the body; end of stream becomes
            // error 1001.
            int l = socketInputStream.read(primaryPacketData, totallength, remaining);
            if (l < 0) {
                throw new UtilException(1001);
            }
            totallength += l;
            remaining -= l;
        }
    
        numBytesInPrimaryPacketBuffer = totallength;
        numBytesReadFromPrimaryPacketBuffer = 0;
      } catch(java.io.IOException ioe) {
        throw new UtilException(1001);
      }
    }
    public final boolean receiveWithTimeout() throws UtilException {

        providerstatus = PRIMARY;

        if(ProcessPacketStartFromSocketWithTimeouts() == true) {
          populatePrimaryBuffer();
          providerstatus = PRIMARY;
          return true;
       }
       // On timeout the indexes are cleared but the status stays PRIMARY.
       numBytesInPrimaryPacketBuffer = 0;
       numBytesReadFromPrimaryPacketBuffer = 0;
       return false;
    }

    public final void receive() throws UtilException {

        providerstatus = PRIMARY;

        ProcessPacketStartFromSocket();
        populatePrimaryBuffer();

        providerstatus = PRIMARY;
    }

    public boolean moreUnbufferedDataToReturn() {
        // Always false.
        return false;
    }
}
