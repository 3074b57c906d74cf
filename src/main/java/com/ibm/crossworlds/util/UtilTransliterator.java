package com.ibm.crossworlds.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * Converts between Strings and the bytes of one Java charset, e.g. "Cp1252" for a code page.
 */
public class UtilTransliterator
{
	private static String footprint = "$Revision:   1.0.0.0  $";

	private Charset charset;
	private int maxBytesPerChar;
	private byte[] bytesCache = new byte[4096];

	public UtilTransliterator(String encoding)
	{
		charset = Charset.forName(encoding);
		maxBytesPerChar = (int)Math.ceil(charset.newEncoder().maxBytesPerChar());
	}

	/** Bytes of value, exactly as many as it encodes to. */
	public byte[] encode(String value) throws UtilException
	{
		return value.getBytes(charset);
	}

	/** Bytes of value; only the first length[0] of them are meant. */
	public byte[] encode(String value, int[] length) throws UtilException
	{
		byte[] bytes = encode(value);
		length[0] = bytes.length;
		return bytes;
	}

	/** Encodes nChars bytes of an ASCII stream, one character a byte, onto out. */
	public void encode(InputStream in, int nChars, OutputStream out) throws UtilException
	{
		encode(new InputStreamReader(in, StandardCharsets.ISO_8859_1), nChars, out);
	}

	/**
	 * Encodes nChars characters of in onto out, which is flushed, not closed. 1002 if in ends
	 * early, 1000 if in or out fails.
	 */
	public void encode(Reader in, int nChars, OutputStream out) throws UtilException
	{
		try
		{
			OutputStreamWriter writer = new OutputStreamWriter(out, charset);
			char[] chars = new char[Math.min(Math.max(nChars, 1), 4096)];
			while (nChars > 0)
			{
				int n = in.read(chars, 0, Math.min(nChars, chars.length));
				if (n < 0)
					throw new UtilException(1002);
				writer.write(chars, 0, n);
				nChars -= n;
			}
			writer.flush();
		}
		catch (IOException e)
		{
			throw new UtilException(1000, e.toString());
		}
	}

	public String decode(byte[] bytes, int offset, int length) throws UtilException
	{
		return new String(bytes, offset, length, charset);
	}

	/** Reusable scratch array that readers may fill before calling decode. */
	public byte[] getBytesCache()
	{
		return bytesCache;
	}

	/** True when every character encodes to exactly getMaxBytesPerChar() bytes. */
	public boolean isFixedBytesPerChar()
	{
		return maxBytesPerChar == 1;
	}

	public int getMaxBytesPerChar()
	{
		return maxBytesPerChar;
	}
}
