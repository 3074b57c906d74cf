/*
 * Reads typed values from a SQL Server reply that arrives on a socket as packets, each starting
 * with an 8-byte header. In that header, byte 1 is the status (bit 0x01 ends the message) and
 * bytes 2–3 hold the big-endian packet size. Every read takes bytes from the primary packet buffer
 * first, then from wireContentionBuffer, and only then fetches the next packet while the status
 * says the message continues. bufferAllData drains the rest of the reply into that queue through a
 * secondary packet buffer. Once the queue runs dry, the two buffers swap so that leftover
 * secondary bytes are read next, in order.
 */
package com.ibm.crossworlds.jdbc.sqlserver;

import com.ibm.crossworlds.util.UtilBufferedDataQueue;
import com.ibm.crossworlds.util.UtilByteOrderedDataReader;
import com.ibm.crossworlds.util.UtilDataProvider;
import com.ibm.crossworlds.util.UtilException;
import com.ibm.crossworlds.util.UtilTransliterator;

import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.util.Arrays;

public class SQLServerByteOrderedDataReader extends UtilByteOrderedDataReader implements UtilDataProvider
{
	private static String footprint = "$Revision:   3.0.1.5  $";
	
	/**
	 * Decodes bytes into Strings in readString and supplies the reusable byte cache used there.
	 */
	public UtilTransliterator		transliterator;
	
	/**
	 * Shared 256-byte scratch area for single queued bytes, readInt64 and readAndDiscardBytes, so
	 * these calls must not overlap.
	 */
	private byte					staticByteArray[];
	private Socket					socket;
	private InputStream				socketInputStream;
	/**
	 * Created lazily by bufferAllData with capacity replyBufferSize; it holds later reply bytes
	 * and is always read before any new packet is fetched.
	 */
	private	UtilBufferedDataQueue	wireContentionBuffer;
	private int						replyBufferSize;
	private int						statusField;			// bit 0x01 = end of message
	/**
	 * Total packet length including the 8-byte header, built from byte 2 (high) and byte 3 (low);
	 * for example 0x10 0x00 gives 4096.
	 */
	private int						packetSize;
	
	/**
	 * Holds the current packet, header included; after each load the read index starts at 8, so
	 * the header bytes are skipped.
	 */
	private	byte					primaryPacketData[];
	private int						numBytesInPrimaryPacketBuffer;
	private	int						numBytesReadFromPrimaryPacketBuffer;
	
	/**
	 * Allocated in bufferAllData; holds a packet whose payload did not all fit into the queue,
	 * with its own read index.
	 */
	private	byte					secondaryPacketData[];
	private int						numBytesInSecondaryPacketBuffer;
	private	int						numBytesReadFromSecondaryPacketBuffer;
	
	public SQLServerByteOrderedDataReader( Socket socket, int replyBufferSize, UtilTransliterator transliterator )
	{
		this.socket						= socket;
		this.replyBufferSize			= replyBufferSize;
		this.transliterator				= transliterator;
		
		try
		{ socketInputStream				= socket.getInputStream(); }
		catch( Exception exception )
		{}
		
		staticByteArray					= new byte[ 256 ];

		//	Open primary buffer.
		primaryPacketData				= new byte[ 4096 ];

		// Starting with the end-of-message bit set means readToken returns 0 and getByte throws
		// until receive loads the first packet.
		statusField						= 1;
	}
	
	/**
	 * Follows the same source order as getByte, but at the end of the message it returns 0 instead
	 * of throwing, so a caller can detect the end of the reply.
	 */
	public final byte readToken() throws UtilException
	{
		if ( numBytesReadFromPrimaryPacketBuffer < numBytesInPrimaryPacketBuffer )
			return( primaryPacketData[ numBytesReadFromPrimaryPacketBuffer++ ] );
		if ( wireContentionBuffer != null && wireContentionBuffer.numBufferedBytes() > 0 )
		{
			wireContentionBuffer.read( staticByteArray, 0, 1 );
			// Swapping once the queue drains makes the leftover secondary bytes the next ones
			// read, keeping the byte order of the reply.
			if ( wireContentionBuffer.numBufferedBytes() == 0 && numBytesInSecondaryPacketBuffer > 0 )
				swapPrimaryAndSecondaryPacketBuffers();
			return( staticByteArray[ 0 ] );
		}
		if( ( statusField & 0x01 ) == 0 )
		{
			// A packet may carry no data, so the read starts over on the packet just read.
			readPacketIntoPrimaryBuffer();
			return( readToken() );
		}
		else
			return( 0 );
	}
	
	public final byte readInt8() throws UtilException
	{
		if ( numBytesReadFromPrimaryPacketBuffer < numBytesInPrimaryPacketBuffer )
			return( primaryPacketData[ numBytesReadFromPrimaryPacketBuffer++ ] );
		else return( getByte() );
	}
	
	public final short readUnsignedInt8() throws UtilException
	{
		if ( numBytesReadFromPrimaryPacketBuffer < numBytesInPrimaryPacketBuffer )
			return( (short)( primaryPacketData[ numBytesReadFromPrimaryPacketBuffer++ ] & 0xFF ) );
		else return( (short)( getByte() & 0xFF ) );
	}
	
	public final short readInt16() throws UtilException
	{
		if ( bigEndian ) return( readBigEndianInt16() );
		// The +1 check makes sure both bytes are in the primary buffer; otherwise each byte goes
		// through getByte, which can cross into queued or next-packet data. Java evaluates left to
		// right, so the first byte read is the low byte: 0x34 0x12 gives 0x1234.
		if ((numBytesReadFromPrimaryPacketBuffer + 1) < numBytesInPrimaryPacketBuffer)
			return( (short)( (primaryPacketData[ numBytesReadFromPrimaryPacketBuffer++ ] & 0xFF) |
							(primaryPacketData[ numBytesReadFromPrimaryPacketBuffer++ ] << 8) ) );
		else return( (short)( (getByte() & 0xFF) |
							(getByte() << 8) ) );
	}
	
	/**
	 * The high byte is left unmasked so its sign survives the cast: 0xFF 0xFE gives -2, and 0x12
	 * 0x34 gives 0x1234.
	 */
	public final short readBigEndianInt16() throws UtilException
	{
		if ((numBytesReadFromPrimaryPacketBuffer + 1) < numBytesInPrimaryPacketBuffer)
			return( (short)( (primaryPacketData[ numBytesReadFromPrimaryPacketBuffer++ ] << 8) |
						(primaryPacketData[ numBytesReadFromPrimaryPacketBuffer++ ] & 0xFF) ) );
		else return( (short)( (getByte() << 8) |
						(getByte() & 0xFF) ) );
	}
	
	/**
	 * Both bytes are masked, so 0xFF 0xFF yields 65535 rather than -1.
	 */
	public final int readUnsignedInt16() throws UtilException
	{
		if ((numBytesReadFromPrimaryPacketBuffer + 1) < numBytesInPrimaryPacketBuffer)
			return( (primaryPacketData[ numBytesReadFromPrimaryPacketBuffer++ ] & 0xFF) |
					((primaryPacketData[ numBytesReadFromPrimaryPacketBuffer++ ] & 0xFF) << 8) );
		else return( (getByte() & 0xFF) |
					((getByte() & 0xFF) << 8) );
	}
	
	/**
	 * Little-endian; only the top byte is unmasked, so it carries the sign. For example, 0x78 0x56
	 * 0x34 0x12 gives 0x12345678.
	 */
	public final int readInt32() throws UtilException
	{
		if ( bigEndian ) return( readBigEndianInt32() );
		if ((numBytesReadFromPrimaryPacketBuffer + 3) < numBytesInPrimaryPacketBuffer)
			return( (primaryPacketData[ numBytesReadFromPrimaryPacketBuffer++ ] & 0xFF) |
					((primaryPacketData[ numBytesReadFromPrimaryPacketBuffer++ ] & 0xFF) << 8) |
					((primaryPacketData[ numBytesReadFromPrimaryPacketBuffer++ ] & 0xFF) << 16) |
					(primaryPacketData[ numBytesReadFromPrimaryPacketBuffer++ ] << 24) );
		else return( (getByte() & 0xFF) |
					((getByte() & 0xFF) << 8) |
					((getByte() & 0xFF) << 16) |
					(getByte() << 24) );
	}
	
	public final int readBigEndianInt32() throws UtilException
	{
		if ((numBytesReadFromPrimaryPacketBuffer + 3) < numBytesInPrimaryPacketBuffer)
			return( (primaryPacketData[ numBytesReadFromPrimaryPacketBuffer++ ] << 24) |
					((primaryPacketData[ numBytesReadFromPrimaryPacketBuffer++ ] & 0xFF) << 16) |
					((primaryPacketData[ numBytesReadFromPrimaryPacketBuffer++ ] & 0xFF) << 8) |
					(primaryPacketData[ numBytesReadFromPrimaryPacketBuffer++ ] & 0xFF) );
		else return( (getByte() << 24) |
					((getByte() & 0xFF) << 16) |
					((getByte() & 0xFF) << 8) |
					(getByte() & 0xFF) );
	}
	
	/**
	 * Masking with 0xFFL widens to long before shifting, so FF FF FF FF gives 4294967295.
	 */
	public final long readUnsignedInt32() throws UtilException
	{
		if ((numBytesReadFromPrimaryPacketBuffer + 3) < numBytesInPrimaryPacketBuffer)
			return( (primaryPacketData[ numBytesReadFromPrimaryPacketBuffer++ ] & 0xFFL) |
					((primaryPacketData[ numBytesReadFromPrimaryPacketBuffer++ ] & 0xFFL) << 8) |
					((primaryPacketData[ numBytesReadFromPrimaryPacketBuffer++ ] & 0xFFL) << 16) |
					((primaryPacketData[ numBytesReadFromPrimaryPacketBuffer++ ] & 0xFFL) << 24) );
		else return( (getByte() & 0xFFL) |
					((getByte() & 0xFFL) << 8) |
					((getByte() & 0xFFL) << 16) |
					((getByte() & 0xFFL) << 24) );
	}
	
	public final float readIEEE32BitFloat() throws UtilException
	{
		return Float.intBitsToFloat( readInt32() );
	}
	
	/**
	 * Always copies through getArrayOfBytes into the scratch array, then assembles the value
	 * little-endian; byte 7 is cast to long unmasked so it keeps the sign.
	 */
	public final long readInt64() throws UtilException
	{
		getArrayOfBytes( staticByteArray, 0, 8 );
		return( (staticByteArray[0] & 0xFFL) |
				((staticByteArray[1] & 0xFFL) << 8) |
				((staticByteArray[2] & 0xFFL) << 16) |
				((staticByteArray[3] & 0xFFL) << 24) |
				((staticByteArray[4] & 0xFFL) << 32) |
				((staticByteArray[5] & 0xFFL) << 40) |
				((staticByteArray[6] & 0xFFL) << 48) |
				(((long)staticByteArray[7]) << 56) );
	}
	
	public final double readIEEE64BitDouble() throws UtilException
	{
		return Double.longBitsToDouble( readInt64() );
	}
	
	/**
	 * Uses the transliterator's cache when it is large enough and allocates only for longer
	 * strings; it decodes just the count actually read, which can be short if the message ends
	 * first.
	 */
	public final String readString( int numberOfBytesToRead ) throws UtilException
	{
		byte		bytesCache[] = transliterator.getBytesCache();
		byte		byteArray[] = null;
		
		// Setup the callers byte array ...
		if ( numberOfBytesToRead > bytesCache.length )
			byteArray = new byte[ numberOfBytesToRead ];
		else byteArray = bytesCache;
		
		// Fill it up with bytes from the wire ...
		int numBytesRead = getArrayOfBytes( byteArray, 0, numberOfBytesToRead );
		
		// Turn all those bytes into a String, returned by our transliterator.
		return( transliterator.decode( byteArray, 0, numBytesRead ) );
	}
	
	public final int readBytes( byte byteArray[], int offset, int numberOfBytesToRead ) throws UtilException
	{
		return( getArrayOfBytes( byteArray, offset, numberOfBytesToRead ) );
	}
	
	/**
	 * Discards in chunks of at most 256 bytes: for example, 600 is read as 256, 256 and then 88.
	 */
	public final void readAndDiscardBytes( int numberOfBytesToRead ) throws UtilException
	{
		while ( numberOfBytesToRead > 0 )
		{
			int numberOfBytesRead = Math.min( numberOfBytesToRead, staticByteArray.length );
			getArrayOfBytes( staticByteArray, 0, numberOfBytesRead );
			numberOfBytesToRead -= numberOfBytesRead;
		}
	}
	
	/**
	 * Source order is primary buffer, then queue, then a newly read packet; at the end of the
	 * message it throws 1001.
	 */
	public final byte getByte() throws UtilException
	{
		if ( numBytesReadFromPrimaryPacketBuffer < numBytesInPrimaryPacketBuffer )
			return( primaryPacketData[ numBytesReadFromPrimaryPacketBuffer++ ] );
		if ( wireContentionBuffer != null && wireContentionBuffer.numBufferedBytes() > 0 )
		{
			wireContentionBuffer.read( staticByteArray, 0, 1 );
			if ( wireContentionBuffer.numBufferedBytes() == 0 && numBytesInSecondaryPacketBuffer > 0 )
				swapPrimaryAndSecondaryPacketBuffers();
			return( staticByteArray[ 0 ] );
		}
		if( ( statusField & 0x01 ) == 0 )
		{
			readPacketIntoPrimaryBuffer();
			return( getByte() );
		}
		else throw new UtilException( 1001 );
	}
	
	/**
	 * Returns the number of bytes copied, which is fewer than requested only when the message ends
	 * after some bytes were already copied; if none were copied, it throws. For example, if 10 are
	 * asked with 4 left and the message continues, it copies 4, loads the next packet, recurses
	 * for 6, and returns 10.
	 */
	public final int getArrayOfBytes( byte byteArray[], int offset, int numberOfBytesToRead ) throws UtilException
	{
		int numberOfBytesCopied = 0;
		int numberOfBytesRemaining;

		if( numberOfBytesToRead > 0 )
		{
			if ( ( numberOfBytesRemaining = numBytesInPrimaryPacketBuffer - numBytesReadFromPrimaryPacketBuffer ) > 0 )
			{
				if ( numberOfBytesToRead <= numberOfBytesRemaining )
				{
			        // Small copies are done by hand, and larger ones by System.arraycopy.
			        if ( numberOfBytesToRead < 15 )
			        {
			        	for( int sourceIndex = numberOfBytesToRead - 1; sourceIndex >= 0; sourceIndex-- )
			        		byteArray[ offset + sourceIndex ] = primaryPacketData[ numBytesReadFromPrimaryPacketBuffer + sourceIndex ];
			        }
			        else System.arraycopy( primaryPacketData, numBytesReadFromPrimaryPacketBuffer, byteArray, offset, numberOfBytesToRead );
					numBytesReadFromPrimaryPacketBuffer += numberOfBytesToRead;
					return( numberOfBytesToRead );
				}
				else
				{
			        if ( numberOfBytesRemaining < 15 )
			        {
			        	for( int sourceIndex = numberOfBytesRemaining - 1; sourceIndex >= 0; sourceIndex-- )
			        		byteArray[ offset + sourceIndex ] = primaryPacketData[ numBytesReadFromPrimaryPacketBuffer + sourceIndex ];
			        }
			        else System.arraycopy( primaryPacketData, numBytesReadFromPrimaryPacketBuffer, byteArray, offset, numberOfBytesRemaining );
					numBytesReadFromPrimaryPacketBuffer += numberOfBytesRemaining;
					numberOfBytesCopied += numberOfBytesRemaining;
					offset += numberOfBytesRemaining;
					numberOfBytesToRead -= numberOfBytesRemaining;
				}
			}
		}

		// Reached only if the primary buffer could not fill the request; the queue supplies as
		// many bytes as it holds.
		if ( numberOfBytesToRead > 0 && wireContentionBuffer != null && wireContentionBuffer.numBufferedBytes() > 0 )
		{
			int numBytesPopped = wireContentionBuffer.read( byteArray, offset, numberOfBytesToRead );
			numberOfBytesToRead -= numBytesPopped;
			numberOfBytesCopied += numBytesPopped;
			offset += numBytesPopped;
			// Once the queue is drained, the swapped-in secondary packet becomes the primary, and
			// the recursion reads the rest from it.
			if (wireContentionBuffer.numBufferedBytes() == 0 && numBytesInSecondaryPacketBuffer > 0 )
			{
				swapPrimaryAndSecondaryPacketBuffers();
				if ( numberOfBytesToRead > 0 )
				{
					numBytesPopped = getArrayOfBytes( byteArray, offset, numberOfBytesToRead );
					return ( numberOfBytesCopied + numBytesPopped );
				}
			}
		}

		if( numberOfBytesToRead > 0 )
		{
			// If the message continues, another packet is loaded and the remainder comes from it
			// through recursion.
			if( ( statusField & 0x01 ) == 0 )
			{
				readPacketIntoPrimaryBuffer();
				int numBytesPopped = getArrayOfBytes( byteArray, offset, numberOfBytesToRead );
				return ( numberOfBytesCopied + numBytesPopped );
			}
			else
				if( numberOfBytesCopied == 0 )
					throw new UtilException( 1001 );
		}
		return( numberOfBytesCopied );
	}
	
	/**
	 * Loads the first packet of a reply; reads depend on this having been called.
	 */
	public final void receive() throws UtilException
	{
		readPacketIntoPrimaryBuffer();
	}
	
	/**
	 * Skips every remaining packet of the message without storing its payload, then clears the
	 * queue and all counters so the next receive starts fresh.
	 */
	public final void empty() throws UtilException
	{
		try
		{
			while( ( statusField & 0x01 ) == 0 )
			{
				readFromSocket( primaryPacketData, 0, 8 );
				statusField		= primaryPacketData[ 1 ];
				packetSize		= primaryPacketData[ 3 ] & 0x000000FF;
				packetSize		|= ( ( primaryPacketData[ 2 ] & 0x000000FF ) << 8 );
				int readCount	= packetSize - 8;
				while( readCount > 0 ) 
				{
					// skip may make no progress without the stream having ended, so a single
					// read() tells end of stream apart from a stalled skip.
					long numberOfBytesSkipped = socketInputStream.skip( readCount );
					if ( numberOfBytesSkipped <= 0 )
					{
						if ( socketInputStream.read() < 0 )
							throw new UtilException( 1001 );
						numberOfBytesSkipped = 1;
					}
					readCount -= numberOfBytesSkipped;
				}
			}
		}
		catch( IOException exception )
		{ throw new UtilException( 1001 ); }
		
		if ( wireContentionBuffer != null )
			wireContentionBuffer.empty();
		
		numBytesReadFromPrimaryPacketBuffer		= 0;
		numBytesInPrimaryPacketBuffer			= 0;
		
		numBytesReadFromSecondaryPacketBuffer	= 0;
		numBytesInSecondaryPacketBuffer			= 0;
	}

	/**
	 * Always false.
	 */
	public boolean moreUnbufferedDataToReturn() { return( false ); }

	/**
	 * Returns true once the whole remaining message sits in the queue. It returns false when the
	 * queue fills up; in that case the uncopied bytes stay in the secondary buffer at its read
	 * index, and the next call writes them first.
	 */
	public final boolean bufferAllData() throws UtilException
	{
		if ( ( statusField & 0x01 ) != 0 )
			return( true );
		else
		{
			if ( wireContentionBuffer == null )
				wireContentionBuffer		= new UtilBufferedDataQueue( replyBufferSize );
			if ( secondaryPacketData == null )
				secondaryPacketData			= new byte[ 4096 ];
		
			//	Deal with any bytes left over in secondary packet buffer first before waitng on stateful results.
			int		numberOfBytesRemaining	= numBytesInSecondaryPacketBuffer - numBytesReadFromSecondaryPacketBuffer;
	
			// Leftovers from a previous call that stopped on a full queue go in before any new
			// packet is read.
			if ( numberOfBytesRemaining > 0 )
			{
				int numBytesCopied = wireContentionBuffer.write( secondaryPacketData, numBytesReadFromSecondaryPacketBuffer, numberOfBytesRemaining );
				numBytesReadFromSecondaryPacketBuffer += numBytesCopied;
				
				if ( numBytesCopied != numberOfBytesRemaining )
					return( false );
			}
	
			boolean gotEOF = false;
			while ( gotEOF == false )
			{
				readPacketIntoSecondaryBuffer();
				numberOfBytesRemaining	= numBytesInSecondaryPacketBuffer - numBytesReadFromSecondaryPacketBuffer;
				int numBytesCopied = wireContentionBuffer.write( secondaryPacketData, numBytesReadFromSecondaryPacketBuffer, numberOfBytesRemaining );
				numBytesReadFromSecondaryPacketBuffer += numBytesCopied;
				// The end-of-message bit stops the loop even if this packet's bytes did not all
				// fit; a short write on any other packet returns false.
				if ( ( statusField & 0x01 ) != 0 )
					gotEOF = true;
				else if ( numBytesCopied != numberOfBytesRemaining )
					return( false );
			}
	
			return( true );
		}
	}
	
	//	Push-back mechanism.
	public final void pushByte( byte theByte ) throws UtilException
	{
		// Push-back can only reuse already-read positions in the primary buffer, so it fails with
		// 1001 at index 0.
		if ( numBytesReadFromPrimaryPacketBuffer == 0 )
			throw new UtilException( 1001 );
		// The pushed value replaces the byte stored at that position.
		primaryPacketData[ --numBytesReadFromPrimaryPacketBuffer ] = theByte;
	}
	
	//	Push-back mechanism.
	public final void pushUnsignedInt16( int theUnsignedInt16 ) throws UtilException
	{
		// The high byte is pushed first, so the bytes end up in little-endian order. For 0x1234,
		// 0x12 goes to i-1 and 0x34 to i-2, and readUnsignedInt16 then returns 0x1234.
		pushByte( (byte)(theUnsignedInt16 >> 8) );
		pushByte( (byte)theUnsignedInt16 );
	}
	
	/**
	 * The old primary array becomes the secondary for reuse, and its counters reset to zero.
	 */
	public final void swapPrimaryAndSecondaryPacketBuffers()
	{
		byte		swapBuffer[];
		
		swapBuffer						= primaryPacketData;
		primaryPacketData				= secondaryPacketData;
		
		numBytesInPrimaryPacketBuffer	= numBytesInSecondaryPacketBuffer;
		numBytesReadFromPrimaryPacketBuffer = numBytesReadFromSecondaryPacketBuffer;
		
		secondaryPacketData				= swapBuffer;
		numBytesInSecondaryPacketBuffer		= 0;
		numBytesReadFromSecondaryPacketBuffer	= 0;
	}
	
	private final void readPacketIntoSecondaryBuffer() throws UtilException
	{
		try
		{
			readFromSocket( secondaryPacketData, 0, 8 );
			statusField		= secondaryPacketData[ 1 ];
			packetSize		= secondaryPacketData[ 3 ] & 0x000000FF;
			packetSize		|= ( ( secondaryPacketData[ 2 ] & 0x000000FF ) << 8 );
			// A size below 8 cannot even cover the header.
			if ( packetSize < 8 )
				throw new UtilException( 1001 );
			// Grows the array to hold packets larger than its current capacity.
			if ( packetSize > secondaryPacketData.length )
				secondaryPacketData = Arrays.copyOf( secondaryPacketData, packetSize );
			readFromSocket( secondaryPacketData, 8, packetSize - 8 );
			
			numBytesReadFromSecondaryPacketBuffer	= 8;
			numBytesInSecondaryPacketBuffer			= packetSize;
		}
		catch( IOException exception )
		{ throw new UtilException( 1001 ); }
	}
	
	/**
	 * Replaces the primary contents without looking at unread bytes, so callers use it only after
	 * the primary is exhausted or at the start of a reply.
	 */
	private final void readPacketIntoPrimaryBuffer() throws UtilException
	{
		try
		{
			readFromSocket( primaryPacketData, 0, 8 );
			statusField		= primaryPacketData[ 1 ];
			packetSize		= primaryPacketData[ 3 ] & 0x000000FF;
			packetSize		|= ( ( primaryPacketData[ 2 ] & 0x000000FF ) << 8 );
			if ( packetSize < 8 )
				throw new UtilException( 1001 );
			if ( packetSize > primaryPacketData.length )
				primaryPacketData = Arrays.copyOf( primaryPacketData, packetSize );
			readFromSocket( primaryPacketData, 8, packetSize - 8 );
			numBytesReadFromPrimaryPacketBuffer	= 8;
			numBytesInPrimaryPacketBuffer		= packetSize;
		}
		catch( IOException exception )
		{ throw new UtilException( 1001 ); }
	}
	
	/**
	 * Loops because read may return fewer bytes than requested; -1 means the stream ended, which
	 * is reported as 1001.
	 */
	private final void readFromSocket( byte buffer[], int offset, int length ) throws IOException, UtilException
	{
		while( length > 0 )
		{
			int numberOfBytesRead = socketInputStream.read( buffer, offset, length );
			if ( numberOfBytesRead < 0 )
				throw new UtilException( 1001 );
			offset += numberOfBytesRead;
			length -= numberOfBytesRead;
		}
	}
}
