/*
 * Gives JDBC callers a Blob whose bytes sit either in a driver BaseImplBlob or in a byte array,
 * depending on the constructor. Each method tests implBlob and takes the in-memory path when it is
 * null. Driver transfers are split into pieces of at most getMaxChunkSize bytes. The stream views
 * are built on getBytes and setBytes and use the same 1-based positions.
 */
package com.ibm.crossworlds.jdbc.base;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Blob;
import java.sql.SQLException;
import java.util.Arrays;

/**
 * java.sql.Blob over a driver's BaseImplBlob, read and written in chunks of at most its
 * getMaxChunkSize bytes, or over bytes held in memory.
 */
public class BaseBlob implements Blob
{
	/**
	 * BaseClassUtility.getVersion reads this field by reflection and keeps the text between the
	 * first colon and the last dollar sign, so the string must keep that shape.
	 */
	private static String footprint = "$Revision:   1.0.0.0  $";

	private BaseImplBlob implBlob;
	private byte[] value;
	private BaseExceptions exceptions;

	public BaseBlob(BaseImplBlob implBlob, BaseConnection connection, BaseExceptions exceptions)
	{
		this.implBlob = implBlob;
		this.exceptions = (exceptions != null) ? exceptions : BaseExceptions.FRAMEWORK;
	}

	public BaseBlob(byte[] value, BaseExceptions exceptions)
	{
		this.value = value;
		this.exceptions = (exceptions != null) ? exceptions : BaseExceptions.FRAMEWORK;
	}

	/** The driver's blob, or null when the value is held in memory. */
	public BaseImplBlob getNativeImplBlob()
	{
		return implBlob;
	}

	public long length() throws SQLException
	{
		return (implBlob != null) ? implBlob.getLength() : value.length;
	}

	public byte[] getBytes(long pos, int length) throws SQLException
	{
		if (pos < 1 || length < 0)
			throw exceptions.getException(BaseLocalMessages.INVALID_POSITION, new String[] {(pos < 1) ? "" + pos : "" + length});
		// Both ends are clamped to the array: with 5 bytes, pos 4 and length 10 copy indexes 3 to
		// 5, which is 2 bytes, and a pos past the end gives an empty array.
		if (implBlob == null)
			return Arrays.copyOfRange(value, (int)Math.min(pos - 1, value.length), (int)Math.min(pos - 1 + length, value.length));
		byte[] buf = new byte[length];
		int n = 0;
		// Stops when length bytes have arrived or the driver returns 0 or less; length 10 with
		// chunk size 4 asks for 4, 4 and 2 bytes at pos, pos+4 and pos+8.
		for (int r; n < length; n += r)
			if ((r = implBlob.readData(buf, n, pos + n, (int)Math.min(length - n, implBlob.getMaxChunkSize()))) <= 0)
				break;
		return (n == length) ? buf : Arrays.copyOf(buf, n);
	}

	/** A BaseInputStreamWrapper of length() bytes, read in chunks. */
	public InputStream getBinaryStream() throws SQLException
	{
		// The in-memory chunk is at least 1, so reading an empty in-memory blob still asks for a
		// byte and then sees the end.
		final int chunk = (implBlob != null) ? (int)implBlob.getMaxChunkSize() : Math.max(value.length, 1);
		return new BaseInputStreamWrapper(new InputStream()
		{
			long pos = 1;

			public int read() throws IOException
			{
				byte[] b = new byte[1];
				// Masking with 255 keeps a 0xFF byte from looking like the -1 end marker.
				return (read(b, 0, 1) <= 0) ? -1 : (b[0] & 255);
			}

			public int read(byte[] b, int off, int len) throws IOException
			{
				try
				{
					byte[] data = getBytes(pos, Math.min(len, chunk));
					if (data.length == 0)
						return (len == 0) ? 0 : -1;
					System.arraycopy(data, 0, b, off, data.length);
					pos += data.length;
					return data.length;
				}
				catch (SQLException e)
				{
					throw new IOException(e);
				}
			}
		}, length());
	}

	public InputStream getBinaryStream(long pos, long length) throws SQLException
	{
		throw BaseExceptions.getFeatureNotSupported();
	}

	/** 1-based position of pattern at or after start, or -1; a scan when the driver cannot search. */
	public long position(byte[] pattern, long start) throws SQLException
	{
		if (implBlob != null && implBlob.supportsSearch())
			return implBlob.find(pattern, start);
		// The scan reads the whole blob into memory, and a start of 0 or 1 both begin at the first
		// byte: with bytes 1 2 3 2 3, pattern 2 3 and start 3, index 2 fails and index 3 matches,
		// giving 4.
		byte[] all = getBytes(1, (int)length());
		for (int i = (int)Math.max(start - 1, 0); i + pattern.length <= all.length; i++)
			if (Arrays.equals(all, i, i + pattern.length, pattern, 0, pattern.length))
				return i + 1;
		return -1;
	}

	public long position(Blob pattern, long start) throws SQLException
	{
		return position(pattern.getBytes(1, (int)pattern.length()), start);
	}

	public int setBytes(long pos, byte[] bytes) throws SQLException
	{
		return setBytes(pos, bytes, 0, bytes.length);
	}

	public int setBytes(long pos, byte[] bytes, int offset, int len) throws SQLException
	{
		if (pos < 1)
			throw exceptions.getException(BaseLocalMessages.INVALID_POSITION, new String[] {"" + pos});
		if (implBlob == null)
		{
			// Growing leaves a zero gap: 3 bytes, pos 5 and 2 new bytes give a 6-byte array whose
			// index 3 is zero.
			if (pos - 1 + len > value.length)
				value = Arrays.copyOf(value, (int)(pos - 1 + len));
			System.arraycopy(bytes, offset, value, (int)pos - 1, len);
			return len;
		}
		for (int n = 0, chunk; n < len; n += chunk)
		{
			chunk = (int)Math.min(len - n, implBlob.getMaxChunkSize());
			implBlob.writeData(pos + n, bytes, offset + n, chunk);
		}
		return len;
	}

	/** A stream writing through setBytes from pos on. */
	public OutputStream setBinaryStream(final long pos) throws SQLException
	{
		return new OutputStream()
		{
			long next = pos;

			public void write(int b) throws IOException
			{
				write(new byte[] {(byte)b}, 0, 1);
			}

			public void write(byte[] b, int off, int len) throws IOException
			{
				try
				{
					// Advancing by the returned count makes successive writes follow one another.
					next += setBytes(next, b, off, len);
				}
				catch (SQLException e)
				{
					throw new IOException(e);
				}
			}
		};
	}

	public void truncate(long len) throws SQLException
	{
		// A len beyond the current length keeps every byte, because the copy length is clamped.
		if (implBlob != null)
			implBlob.truncate(len);
		else
			value = Arrays.copyOf(value, (int)Math.min(len, value.length));
	}

	/** Releases what the driver's blob holds open (a file). */
	public void free() throws SQLException
	{
		if (implBlob != null)
			implBlob.close();
	}
}
