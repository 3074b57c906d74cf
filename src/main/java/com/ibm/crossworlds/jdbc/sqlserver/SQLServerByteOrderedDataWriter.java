package com.ibm.crossworlds.jdbc.sqlserver;

import com.ibm.crossworlds.util.UtilByteOrderedDataWriter;
import com.ibm.crossworlds.util.UtilException;
import com.ibm.crossworlds.util.UtilPagedTempBuffer;
import com.ibm.crossworlds.util.UtilTempBuffer;
import com.ibm.crossworlds.util.UtilTransliterator;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.net.Socket;

/**
 * Builds requests as a sequence of packets in requestBuffer. Each packet starts with an 8-byte
 * header and is at most packetSize bytes including that header. Multi-byte values are
 * little-endian.
 */
public class SQLServerByteOrderedDataWriter extends UtilByteOrderedDataWriter {

  /** footprint */
  private static String footprint = "$Revision:   3.0.1.5  $";

  /** socket */
  private Socket socket;
  /** socket output stream */
  private OutputStream socketOutputStream;
  
  /** message type */
  public int messageType;
  /** packet size */
  private int packetSize;
  /** default packet size */
  private static final int DEFAULT_PACKET_SIZE = 4096;
  /** number of packets to buffer */
  private int numPacketsToBuffer;
  /** maximum number of bytes to buffer prior to doing an actual socket write */
  private static final int MAX_BYTES_TO_BUFFER_BEFORE_SEND = 20000;
  /** number of packets buffered */
  private int numPacketsBuffered;
  /** request buffer */
  private byte []requestBuffer;
  /** number of bytes to increase request buffer by if necessary to insert more bytes */
  private static int bufferSizeIncrement = DEFAULT_PACKET_SIZE;
  /** number of bytes placed in the request buffer */
  private int numBytesPlacedInBuffer;
  /** 
   * Position of the status field of the current packet header; the length field
   * follows it and is filled in when the packet ends.
   */
  private int savedStatusFieldPos;
  /** number of bytes filled in this request buffer that are marked in the packet size field */
  private int numBytesInCurrentPacket;
  /** current number of packets in the current request buffer */
  private int numPacketsInRequest;

  /** transliterator for non-UCS2 character encoding */
  public UtilTransliterator transliterator;
  /** static byte array used for short term purposes where caller is required to copy it quickly */
  protected byte[] staticByteArray;
  /** length for encode etc */
  private int[] returnedLength;
  /** temp buffer for large data transmissions */
  private UtilTempBuffer tempBuffer;

  /**
   * Public constructor 
   */
  public SQLServerByteOrderedDataWriter (Socket s, UtilTransliterator t) {
    socket = s;
    transliterator = t;
    staticByteArray = new byte[256];
    returnedLength = new int[1];
    try {
      socketOutputStream = socket.getOutputStream();
    } catch (Exception e) {
    }
    // bufferSizeIncrement is static, so a new writer starts with whatever size earlier writers
    // have grown or set it to.
    requestBuffer = new byte[bufferSizeIncrement];
    // numPacketsToBuffer stays 0 until setPacketSize is called, so until then every full packet is
    // written to the socket as soon as it closes.
    packetSize = DEFAULT_PACKET_SIZE;
  }

	/**
	 * Write an 8-bit byte to the stream
	 * @param i the byte to be written
	 */
	public final void writeInt8(int i) throws UtilException {
    // Grows the buffer before the byte is stored, with room for a packet header before it.
    if ((numBytesPlacedInBuffer + 8) >= requestBuffer.length) assureBufferSpace(9);
    // A count of 0 or a full packet triggers checkForStartOfPacket, which writes a header or
    // closes the full packet and opens a new one.
    if ((numBytesInCurrentPacket % packetSize) == 0) checkForStartOfPacket();
    requestBuffer[numBytesPlacedInBuffer++] = (byte)i;
    numBytesInCurrentPacket++;
	}

	/**
 * Write an 16-bit short to the stream
	 * @param i the short to be written
	 */
	public final void writeInt16(int i) throws UtilException {
    //Little Endian integer format
    putByte((byte)i);
    // Low byte first, e.g. 0x1234 goes out as 0x34 then 0x12.
    putByte((byte)(i >> 8));
	}

	/**
 * Write a 32-bit integer to the stream
	 * @param i the integer to be written
	 */
	public final void writeInt32(int i) throws UtilException {
    //Little Endian integer format
    putByte((byte)i);
    putByte((byte)(i >> 8));
    putByte((byte)(i >> 16));
    putByte((byte)(i >> 24));
	}

	/**
	 * write an IEEE 32 bit float
	 */
	public final void writeIEEE32BitFloat(float f) throws UtilException {
		// The IEEE bit pattern goes out little-endian, e.g. 1.0f is 0x3F800000 and is sent as 00
		// 00 80 3F.
		writeInt32(Float.floatToIntBits(f));
	}

	/**
	 * write INT64 (long)
	 * @param l long integer to be written
	 */
	public final void writeInt64(long l) throws UtilException {
    // staticByteArray is only scratch space; putArrayOfBytes copies it into requestBuffer before
    // this method returns.
    staticByteArray[0] = (byte)l;
    staticByteArray[1] = (byte)(l >> 8);
    staticByteArray[2] = (byte)(l >> 16);
    staticByteArray[3] = (byte)(l >> 24);
    staticByteArray[4] = (byte)(l >> 32);
    staticByteArray[5] = (byte)(l >> 40);
    staticByteArray[6] = (byte)(l >> 48);
    staticByteArray[7] = (byte)(l >> 56);
    putArrayOfBytes(staticByteArray, 0, 8);
   	}

	/**
	 * write IEEE Double 
	 */
	public final void writeIEEE64BitDouble(double d) throws UtilException {
		writeInt64(Double.doubleToLongBits(d));
	}

	/**
 * Write a string which does not have length prefix
 * @param s String to write
 */
  public final void writeString(String s) throws UtilException {
    // A null string writes nothing. An empty string also writes nothing here, but the
    // length-prefixed variants still send a zero prefix.
    if (s == null) return;
		// Only the first returnedLength[0] bytes of the encoded array are sent.
		putArrayOfBytes(transliterator.encode(s, returnedLength), 0, returnedLength[0]);
  }

	/**
 * Write a string which has a 16 bit length prefix
 * @param s String to write
 */
  public final void writeStringWithLength16(String s) throws UtilException {
    if (s == null) return;
		byte[] b = transliterator.encode(s, returnedLength);
    int n = returnedLength[0];
    // The prefix is the encoded byte count, not the character count. writeInt16 keeps only its low
    // 16 bits.
    writeInt16(n);
		putArrayOfBytes(b, 0, n);
  }

	/**
 * Write a string which has a 32 bit length prefix
 * @param s String to write
 */
  public final void writeStringWithLength32(String s) throws UtilException {
    if (s == null) return;
		byte[] b = transliterator.encode(s, returnedLength);
    int n = returnedLength[0];
    writeInt32(n);
		putArrayOfBytes(b, 0, n);
  }

	/**
 * Write a string which does not have length prefix
 * @param s String to write
 */
  public final void writeStringAsUCS2(String s) throws UtilException {
    if (s == null) return;
    putUCS2String(s);
  }

	/**
 * Write a string which has a 16 bit length prefix
 * @param s String to write
 */
  public final void writeStringAsUCS2WithLength16(String s) throws UtilException {
    if (s == null) return;
    // The prefix counts bytes at 2 per char, e.g. "abc" gives 6. A surrogate pair counts as two
    // chars.
    writeInt16(s.length()*2);
    putUCS2String(s);
  }

	/**
 * Write a string which has a 32 bit length prefix
 * @param s String to write
 */
  public final void writeStringAsUCS2WithLength32(String s) throws UtilException {
    if (s == null) return;
    writeInt32(s.length()*2);
    putUCS2String(s);
  }

  
	/**
	 * Write an array of bytes (write all the bytes supplied)
	 * @param b bytes to write
   */
  public final void writeBytes(byte[] b) throws UtilException {
    if (b == null) return;
		putArrayOfBytes(b, 0, b.length);
	}

	/**
	 * Write an array of bytes
	 * @param b bytes to write
   * @param offset starting offset
   * @param length length to write
   */
  public final void writeBytes(byte[] b, int offset, int length) throws UtilException {
    // A zero or negative length writes nothing.
    if (b == null || length <= 0) return;
		putArrayOfBytes(b, offset, length);
	}

  /** length limit handed to the stream created by getOutputStream */
  int _lenBytes;

	/**
	 * Create an output stream which writes directly into the request packet buffer putting information into the packets 
	 * and buffering and sending as necessary. The output stream is restricted to writing the specified length of data
	 * @param length total length to be writable on the returned stream
   * @return OutputStream requested output stream
	 */
	public final OutputStream getOutputStream(int length) throws UtilException {
    // The length is passed through a field and copied into totalLen when the stream is created, so
    // later calls do not change limits of streams already returned.
    _lenBytes = length;
    return new OutputStream () {
      private int totalLen = _lenBytes;
      private int writtenSoFar;
      public void write(int _b) throws IOException {
        // Writing past the limit fails with an IOException, and nothing is written.
        if (writtenSoFar >= totalLen) throw new IOException();
        try {
          writeInt8(_b);
          writtenSoFar++;
        } catch (UtilException u) {
          // The UtilException is replaced by a plain IOException without a cause.
          throw new IOException();
        }
      }
      public void write(byte[] _b, int _off, int _len) throws IOException {
        int remainingAllowed = totalLen - writtenSoFar;
        try {
          // An oversized write stores the bytes that still fit, then throws. A write of exactly
          // the remaining length succeeds.
          if (_len > remainingAllowed) {
            writeBytes(_b, _off, remainingAllowed);
            writtenSoFar = totalLen;
            throw new IOException();
          } else {
            writeBytes(_b, _off, _len);
            writtenSoFar += _len;
          }
   		  } catch (UtilException u) {
		    throw new IOException();
	    }
      }
    };
	}

	/**
 * Write a stream which has a 16 bit length prefix
 * @param stream InputStream to write
 * @param streamLen number of bytes to write from the stream
 */
  public final void writeStreamWithLength16(InputStream stream, int streamLen) throws UtilException {
    // The prefix is the declared streamLen. If the stream ends early, UtilException 1002 is raised
    // after the prefix and some data are already buffered.
    writeInt16(streamLen);
    int remainingLen = streamLen;
    try {
      while (remainingLen > 0) {
        // Reads in chunks of at most staticByteArray.length (256) bytes.
        int bytesRequested = Math.min(remainingLen, staticByteArray.length);
        int bytesRetrievedFromStream = stream.read(staticByteArray, 0, bytesRequested);
        if (bytesRetrievedFromStream != -1) putArrayOfBytes(staticByteArray, 0, bytesRetrievedFromStream);
        else {
          throw new UtilException(1002);
        }
        remainingLen -= bytesRetrievedFromStream;
      }
    } catch (java.io.IOException i) {
      // IOExceptions from the stream become UtilException 1000 carrying the message.
      throw new UtilException(1000, i.toString());
    }
  }

	/**
 * Write a stream which has a 32 bit length prefix
 * @param stream InputStream to write
 * @param streamLen number of bytes to write from the stream
 */
  public final void writeStreamWithLength32(InputStream stream, int streamLen) throws UtilException {
    writeInt32(streamLen);
    int remainingLen = streamLen;
    try {
      while (remainingLen > 0) {
        int bytesRequested = Math.min(remainingLen, staticByteArray.length);
        int bytesRetrievedFromStream = stream.read(staticByteArray, 0, bytesRequested);
        if (bytesRetrievedFromStream != -1) putArrayOfBytes(staticByteArray, 0, bytesRetrievedFromStream);
        else {
          throw new UtilException(1002);
        }
        remainingLen -= bytesRetrievedFromStream;
      }
    } catch (java.io.IOException i) {
      throw new UtilException(1000, i.toString());
    }
  }

  /**
   * Write an ASCII stream into the data stream.  The ascii stream is transliterated into
   * bytes and put into the data stream using the current transliterator.  The passed length
   * is the number of characters in the stream.  The byte size is written into the
   * stream before the character data. 
   * A 16 bit integer size field is provided.
   * @param stream stream of ASCII data
   * @param length amount to read in from stream
   */
  public final void writeAsciiStreamWithLength16(InputStream stream, int length) throws UtilException {
    // For variable-width encodings the byte count is unknown until encoding ends, so the data is
    // encoded into tempBuffer first. For fixed width the prefix is chars times bytes per char,
    // e.g. 10 chars at 2 bytes gives 20.
    if (!transliterator.isFixedBytesPerChar()) {
      /* for variable length character sets the encoded data is buffered first to learn its size */
      if (tempBuffer == null) tempBuffer = new UtilPagedTempBuffer();
      transliterator.encode(stream, length, tempBuffer.getOutputStream());
      writeStreamWithLength16(tempBuffer.getInputStream(), (int)tempBuffer.getSize());
      // Emptied so the shared tempBuffer can be reused by the next call.
      tempBuffer.truncate();
    } else {
      int actualBytesWritten = length * transliterator.getMaxBytesPerChar();
      writeInt16(actualBytesWritten);
      // The stream refuses bytes beyond actualBytesWritten, so an encoder producing more raises an
      // IOException.
      transliterator.encode(stream, length, getOutputStream(actualBytesWritten));
    }
  }

  /**
   * Write an ASCII stream into the data stream.  The ascii stream is transliterated into
   * bytes and put into the data stream using the current transliterator.  The passed length
   * is the number of characters in the stream.  The byte size is written into the
   * stream before the character data. 
   * A 32 bit integer size field is provided.
   * @param stream stream of ASCII data
   * @param length amount to read in from stream
   */
  public final void writeAsciiStreamWithLength32(InputStream stream, int length) throws UtilException {
    if (!transliterator.isFixedBytesPerChar()) {
      /* for variable length character sets the encoded data is buffered first to learn its size */
      if (tempBuffer == null) tempBuffer = new UtilPagedTempBuffer();
      transliterator.encode(stream, length, tempBuffer.getOutputStream());
      writeStreamWithLength32(tempBuffer.getInputStream(), (int)tempBuffer.getSize());
      tempBuffer.truncate();
    } else {
      int actualBytesWritten = length * transliterator.getMaxBytesPerChar();
      writeInt32(actualBytesWritten);
      transliterator.encode(stream, length, getOutputStream(actualBytesWritten));
    }
  }

  /**
   * Write a character stream into the data stream.  The characters are transliterated into
   * bytes and put into the data stream using the current transliterator.  The passed length
   * is the number of characters in the stream.  The byte size is written into the
   * stream before the character data. 
   * A 16 bit integer size field is provided.
   * @param stream reader supplying the character data
   * @param length amount to read in from stream
   */
  public final void writeReaderWithLength16(Reader stream, int length) throws UtilException {
    if (!transliterator.isFixedBytesPerChar()) {
      /* for variable length character sets the encoded data is buffered first to learn its size */
      if (tempBuffer == null) tempBuffer = new UtilPagedTempBuffer();
      transliterator.encode(stream, length, tempBuffer.getOutputStream());
      writeStreamWithLength16(tempBuffer.getInputStream(), (int)tempBuffer.getSize());
      tempBuffer.truncate();
    } else {
      int actualBytesWritten = length * transliterator.getMaxBytesPerChar();
      writeInt16(actualBytesWritten);
      transliterator.encode(stream, length, getOutputStream(actualBytesWritten));
    }
  }

  /**
   * Write a character stream into the data stream.  The characters are transliterated into
   * bytes and put into the data stream using the current transliterator.  The passed length
   * is the number of characters in the stream.  The byte size is written into the
   * stream before the character data. 
   * A 32 bit integer size field is provided.
   * @param stream reader supplying the character data
   * @param length amount to read in from stream
   */
  public final void writeReaderWithLength32(Reader stream, int length) throws UtilException {
    if (!transliterator.isFixedBytesPerChar()) {
      /* for variable length character sets the encoded data is buffered first to learn its size */
      if (tempBuffer == null) tempBuffer = new UtilPagedTempBuffer();
      transliterator.encode(stream, length, tempBuffer.getOutputStream());
      writeStreamWithLength32(tempBuffer.getInputStream(), (int)tempBuffer.getSize());
      tempBuffer.truncate();
    } else {
      int actualBytesWritten = length * transliterator.getMaxBytesPerChar();
      writeInt32(actualBytesWritten);
      transliterator.encode(stream, length, getOutputStream(actualBytesWritten));
    }
  }

	/**
	 * Assure buffer space
	 * @param numBytesToFit additional amount of space to assure
	 */
  private final void assureBufferSpace(int numBytesToFit) {
    int oldSize = requestBuffer.length;
    // Grows by numBytesToFit rounded up to a multiple of the increment. Example: old size 4096,
    // increment 4096, 5000 bytes to fit gives 4096 + 4096 + 4096 = 12288, and the increment then
    // doubles to 8192.
    if ((numBytesPlacedInBuffer + numBytesToFit) <= oldSize) return;
    byte[] newBuffer;
    newBuffer = new byte[oldSize + ((numBytesToFit / bufferSizeIncrement) * 
        bufferSizeIncrement) + (numBytesToFit % bufferSizeIncrement == 0 ? 0 : bufferSizeIncrement)];
    // bump buffersize increment
    bufferSizeIncrement *= 2;
    // Only the filled part of the old buffer is copied.
    if (requestBuffer != null && numBytesPlacedInBuffer != 0) System.arraycopy(requestBuffer, 0, newBuffer, 0, numBytesPlacedInBuffer);
    requestBuffer = newBuffer;
	}

	/**
	 * Check to see if we must signal the start of a packet.
	 */
  private final void checkForStartOfPacket() throws UtilException {
    // The first byte of a request needs only a header. A full packet is first closed with its
    // length, then kept or flushed.
    if (numBytesInCurrentPacket == 0) {
      signalStartOfPacket();
    // if current packet is filled up, write out 
    } else if (numBytesInCurrentPacket == packetSize) {
      signalEndOfPacket(false);
      // Up to numPacketsToBuffer full packets accumulate before one socket write, e.g. packetSize
      // 4096 gives 20000/4096 = 4 packets per write.
      if (numPacketsBuffered < (numPacketsToBuffer - 1)) {
        numPacketsBuffered++;
      } else {
        try {
    	    socketOutputStream.write(requestBuffer, 0, numBytesPlacedInBuffer);
        } catch (Exception e) {
          throw new UtilException(1018, e.getMessage());
        }
        numPacketsBuffered = 0;
        // The buffer restarts at offset 0 for the next header. numPacketsInRequest is not reset,
        // so packet numbers continue across flushes.
        numBytesPlacedInBuffer = 0;
      }
      numPacketsInRequest++;
      numBytesInCurrentPacket = 0;
      signalStartOfPacket();
    }
  }

  /**
   * Set the packet size to be used and the number of bytes to buffer
   * @param _packetSize packet size to use
   */
  public final void setPacketSize(int _packetSize) {
    // A non-positive size keeps the current packetSize but still recomputes buffering. Example:
    // 512 gives 39 packets and a growth increment of 19968 bytes; a packet above 20000 bytes is
    // buffered alone.
    if (_packetSize > 0) packetSize = _packetSize;
    numPacketsToBuffer = Math.max(1, MAX_BYTES_TO_BUFFER_BEFORE_SEND / packetSize);
    bufferSizeIncrement = packetSize * numPacketsToBuffer;
  }

	/**
	 * Signal the start of a packet by putting the fixed eight byte header
	 * into the request buffer.
	 */
	private final void signalStartOfPacket() throws UtilException {
    //  Prepend fixed size fields in request message
    requestBuffer[numBytesPlacedInBuffer++] = (byte)messageType;
    savedStatusFieldPos = numBytesPlacedInBuffer;
    //  status
    requestBuffer[numBytesPlacedInBuffer++] = 4;
    //  packet length placeholder, filled in by signalEndOfPacket
    requestBuffer[numBytesPlacedInBuffer++] = 0;
    requestBuffer[numBytesPlacedInBuffer++] = 16;
    //  SPID 
    requestBuffer[numBytesPlacedInBuffer++] = 0;
    requestBuffer[numBytesPlacedInBuffer++] = 0;
    //  8-bit packet number beginning with 1
    requestBuffer[numBytesPlacedInBuffer++] = (byte)(numPacketsInRequest + 1); 
    //  window
    requestBuffer[numBytesPlacedInBuffer++] = 0;
    // record packet size increment for this signal.
    numBytesInCurrentPacket += 8;
  }

	/**
	 * Signal the end of a packet
	 */
  private final void signalEndOfPacket(boolean isLastPacket) throws UtilException {
    // The last packet gets status 1; the others keep the 4 written at start. The length is written
    // high byte first and includes the 8 header bytes, e.g. a full 4096-byte packet gets 0x10
    // 0x00.
    if (isLastPacket) requestBuffer[savedStatusFieldPos] = 1;
    requestBuffer[savedStatusFieldPos+1] = (byte)(numBytesInCurrentPacket >> 8);
    requestBuffer[savedStatusFieldPos+2] = (byte)numBytesInCurrentPacket;
  }

  /**
	* Put the specified byte into the current request buffer, growing the buffer
	* and starting a new packet if necessary.
	* @param b byte to place int request
	*/
  public final void putByte(byte b) throws UtilException {
    if ((numBytesPlacedInBuffer + 8) >= requestBuffer.length) assureBufferSpace(9);
    // Same packet boundary handling as writeInt8.
    if ((numBytesInCurrentPacket % packetSize) == 0) checkForStartOfPacket();
    requestBuffer[numBytesPlacedInBuffer++] = b;
    numBytesInCurrentPacket++;
  }

  /**
   * Write a unicode string to the TDS data stream which will be send 16 bit UCS2 encoded
   * @param s String to write
   */
  public final void putUCS2String(String s) throws UtilException {
    int len = s.length();
    // if string fits than place it all in as bytes rather than char; a packet not yet started
    // needs room for its header too
    if ((len * 2) <= (packetSize - Math.max(numBytesInCurrentPacket, 8))) {
      assureBufferSpace(len * 2 + 8);
      checkForStartOfPacket();
      for (int i = 0; i < len; i++) {
        char c = s.charAt(i);
        // Low byte first, i.e. UTF-16 little-endian.
        requestBuffer[numBytesPlacedInBuffer++] = (byte)c;
        requestBuffer[numBytesPlacedInBuffer++] = (byte)(c >>> 8);
      }
      numBytesInCurrentPacket += (len * 2);
    } else {
      // Otherwise each byte goes through putByte, so a packet boundary may fall between the two
      // bytes of one char.
      for (int i = 0; i < len; i++) {
        char c = s.charAt(i);
        putByte((byte)c);
        putByte((byte)(c >>> 8));
      }      
    }
  }

	/**
	 * Put an array of bytes into the request buffer, growing the buffer and
	 * splitting the data over packets as necessary.
	 * @param array byte array to place in request buffer
	 * @param offset offset into the byte array
	 * @param len integer length of buffer to place into request array
	 */
  public final void putArrayOfBytes(byte[] array, int offset, int len) throws UtilException {
		if(len <= 0) return;
    // Room for the bytes and for the header of each packet they start.
    int numBytesToFit = len + 8 * (len / (packetSize - 8) + 1);
    if (numBytesPlacedInBuffer + numBytesToFit > requestBuffer.length) assureBufferSpace(numBytesToFit);
		int numBytesLeftToCopy = len;
		while(numBytesLeftToCopy != 0) {
		  // Each pass may close a full packet and open a new one, then copies at most the room
		  // left in it. Example: packetSize 4096 with 4000 used and 500 to copy puts 96 here, and
		  // the rest goes after the next header.
		  checkForStartOfPacket();
			int numBytesAvailableInCurRequestPacket = packetSize - numBytesInCurrentPacket;
      int numBytesToCopy;
			if(numBytesLeftToCopy <= numBytesAvailableInCurRequestPacket) {
				numBytesToCopy = numBytesLeftToCopy;
      } else {
				numBytesToCopy = numBytesAvailableInCurRequestPacket;
      }
      // curOffset skips the bytes already copied in earlier passes.
      int curOffset = offset + (len - numBytesLeftToCopy);
      // Short runs are copied with a loop and longer ones with System.arraycopy. Both produce the
      // same bytes.
      if (numBytesToCopy < 15) {
        for (int i = numBytesToCopy - 1; i >= 0; i--) requestBuffer[numBytesPlacedInBuffer + i] = array[curOffset + i];
      } else {
			  System.arraycopy(array, curOffset, requestBuffer, numBytesPlacedInBuffer, numBytesToCopy);
      }
			numBytesLeftToCopy -= numBytesToCopy;
			numBytesInCurrentPacket += numBytesToCopy;
		  numBytesPlacedInBuffer += numBytesToCopy;
		}
  }    

  /**
   * Send the current request on the socket
   */
  public final void send() throws UtilException {
    // For message types 13 and 6 a header is always added here, so even with no data written an
    // 8-byte packet goes out.
    if (messageType == 13 ||
        messageType == 6) {
      /* start packet */
      signalStartOfPacket();
    }
    /* signal end of packet for last packet if it's actually a packet */
    if (numBytesInCurrentPacket > 0) signalEndOfPacket(true);
    try {
	    // Writes everything still buffered, including packets held back by checkForStartOfPacket.
	    socketOutputStream.write(requestBuffer, 0, numBytesPlacedInBuffer);
	    socketOutputStream.flush();
    } catch (Exception e) {
      throw new UtilException(1018, e.getMessage());
    }
    // Resets all counters so the next request starts at offset 0 with packet number 1.
    numBytesPlacedInBuffer = 0;
    numPacketsInRequest = 0;
    numBytesInCurrentPacket = 0;
    numPacketsBuffered = 0;
  }
}
