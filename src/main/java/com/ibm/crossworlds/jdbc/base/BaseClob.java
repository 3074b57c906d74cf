/*
 * Gives JDBC callers a Clob whose characters sit either in a driver BaseImplClob or in a String,
 * depending on the constructor. Each method tests implClob and takes the in-memory path when it is
 * null. Driver reads and writes move at most getMaxChunkSize characters at a time, converted with
 * the charset the driver reports. The reader and writer views are built on getSubString and
 * setString.
 */
package com.ibm.crossworlds.jdbc.base;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.sql.Clob;
import java.sql.SQLException;

/**
 * java.sql.Clob over a driver's BaseImplClob, read and written in chunks of at most its
 * getMaxChunkSize characters (as bytes in its character encoding), or over a String in memory.
 */
public class BaseClob implements Clob
{
	/**
	 * Its version text is read by BaseClassUtility.getVersion through reflection.
	 */
	private static String footprint = "$Revision:   1.0.0.0  $";

	private BaseImplClob implClob;
	private String value;
	private BaseExceptions exceptions;

	public BaseClob(BaseImplClob implClob, BaseConnection connection, BaseExceptions exceptions)
	{
		this.implClob = implClob;
		this.exceptions = (exceptions != null) ? exceptions : BaseExceptions.FRAMEWORK;
	}

	public BaseClob(String value, BaseExceptions exceptions)
	{
		this.value = value;
		this.exceptions = (exceptions != null) ? exceptions : BaseExceptions.FRAMEWORK;
	}

	/** The driver's clob, or null when the value is held in memory. */
	public BaseImplClob getNativeImplClob()
	{
		return implClob;
	}

	/**
	 * Valid only on the driver path, since it asks implClob for its encoding code.
	 */
	private Charset charset()
	{
		return Charset.forName(BaseImplClob.getEncodingName(implClob.getCharacterEncoding()));
	}

	public long length() throws SQLException
	{
		return (implClob != null) ? implClob.getLength() : value.length();
	}

	public String getSubString(long pos, int length) throws SQLException
	{
		if (pos < 1 || length < 0)
			throw exceptions.getException(BaseLocalMessages.INVALID_POSITION, new String[] {(pos < 1) ? "" + pos : "" + length});
		// Both ends are clamped the same way as in BaseBlob: "hello" with pos 4 and length 10
		// gives "lo".
		if (implClob == null)
			return value.substring((int)Math.min(pos - 1, value.length()), (int)Math.min(pos - 1 + length, value.length()));
		StringBuilder s = new StringBuilder();
		int perChar = BaseImplClob.getBytesPerChar(implClob);
		while (s.length() < length)
		{
			int chunk = (int)Math.min(length - s.length(), implClob.getMaxChunkSize());
			// The buffer is sized for perChar bytes per character, so a chunk of chunk characters
			// fits; only the r bytes actually read are decoded.
			byte[] buf = new byte[chunk * perChar];
			// Positions count decoded characters, so the next read starts right after the text
			// already appended.
			int r = implClob.readData(buf, 0, pos + s.length(), chunk);
			if (r <= 0)
				break;
			s.append(new String(buf, 0, r, charset()));
		}
		return s.toString();
	}

	/** A BaseCharacterStreamWrapper of length() characters, read in chunks. */
	public Reader getCharacterStream() throws SQLException
	{
		// The in-memory chunk is at least 1, so an empty value still reports the end on read.
		final int chunk = (implClob != null) ? (int)implClob.getMaxChunkSize() : Math.max(value.length(), 1);
		return new BaseCharacterStreamWrapper(new Reader()
		{
			long pos = 1;

			public int read(char[] b, int off, int len) throws IOException
			{
				try
				{
					String s = getSubString(pos, Math.min(len, chunk));
					if (s.length() == 0)
						return (len == 0) ? 0 : -1;
					s.getChars(0, s.length(), b, off);
					pos += s.length();
					return s.length();
				}
				catch (SQLException e)
				{
					throw new IOException(e);
				}
			}

			// Closing the reader leaves the clob alone.
			public void close()
			{
			}
		}, length());
	}

	public Reader getCharacterStream(long pos, long length) throws SQLException
	{
		throw BaseExceptions.getFeatureNotSupported();
	}

	/** A BaseInputStreamWrapper of the characters, one byte (ISO-8859-1) each. */
	public InputStream getAsciiStream() throws SQLException
	{
		// Reads the whole clob into memory; characters above 255 cannot be encoded in ISO-8859-1
		// and become the encoder's replacement byte.
		byte[] b = getSubString(1, (int)length()).getBytes(StandardCharsets.ISO_8859_1);
		return new BaseInputStreamWrapper(new ByteArrayInputStream(b), b.length);
	}

	/** 1-based position of pattern at or after start, or -1; a scan when the driver cannot search. */
	public long position(String pattern, long start) throws SQLException
	{
		if (implClob != null && implClob.supportsSearch())
			return implClob.find(pattern, start);
		// Scans the whole text, and adding 1 to the 0-based indexOf result gives the position:
		// "abcabc" with pattern "bc" and start 3 searches from index 2, finds 4 and returns 5.
		return getSubString(1, (int)length()).indexOf(pattern, (int)Math.max(start - 1, 0)) + 1;
	}

	public long position(Clob pattern, long start) throws SQLException
	{
		return position(pattern.getSubString(1, (int)pattern.length()), start);
	}

	public int setString(long pos, String str) throws SQLException
	{
		return setString(pos, str, 0, str.length());
	}

	public int setString(long pos, String str, int offset, int len) throws SQLException
	{
		if (pos < 1)
			throw exceptions.getException(BaseLocalMessages.INVALID_POSITION, new String[] {"" + pos});
		if (implClob == null)
		{
			int at = (int)pos - 1, end = Math.max(at + len, value.length());
			StringBuilder s = new StringBuilder(value);
			// setLength pads with NUL characters: "abc" with pos 6 and "xy" gives end 7, and the
			// replace then yields abc, two NUL characters, then xy.
			s.setLength(end);
			s.replace(at, at + len, str.substring(offset, offset + len));
			value = s.toString();
			return len;
		}
		for (int n = 0, chunk; n < len; n += chunk)
		{
			chunk = (int)Math.min(len - n, implClob.getMaxChunkSize());
			// Each chunk is encoded separately with the driver's charset and written at character
			// position pos + n.
			byte[] b = str.substring(offset + n, offset + n + chunk).getBytes(charset());
			implClob.writeData(pos + n, b, 0, chunk);
		}
		return len;
	}

	/** A stream of one byte (ISO-8859-1) a character, writing through setString from pos on. */
	public OutputStream setAsciiStream(final long pos) throws SQLException
	{
		final Writer w = setCharacterStream(pos);
		return new OutputStream()
		{
			public void write(int b) throws IOException
			{
				// Each byte becomes the character with the same value, 0 to 255, and reaches
				// setString one character at a time.
				w.write(b & 255);
			}
		};
	}

	/** A Writer writing through setString from pos on. */
	public Writer setCharacterStream(final long pos) throws SQLException
	{
		return new Writer()
		{
			long next = pos;

			public void write(char[] c, int off, int len) throws IOException
			{
				try
				{
					next += setString(next, new String(c, off, len));
				}
				catch (SQLException e)
				{
					throw new IOException(e);
				}
			}

			// There is nothing to flush, because each write has already gone through setString.
			public void flush()
			{
			}

			public void close()
			{
			}
		};
	}

	public void truncate(long len) throws SQLException
	{
		if (implClob != null)
			implClob.truncate(len);
		else
			value = value.substring(0, (int)Math.min(len, value.length()));
	}

	public void free() throws SQLException
	{
		// Throws for every clob, unlike BaseBlob.free.
		throw BaseExceptions.getFeatureNotSupported();
	}
}
