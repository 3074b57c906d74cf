package com.ibm.crossworlds.jdbc.oracle.net8;

import com.ibm.crossworlds.jdbc.oracle.OracleByteOrderedDataReader;
import com.ibm.crossworlds.util.UtilByteOrderedDataReader;
import com.ibm.crossworlds.util.UtilByteOrderedDataWriter;
import com.ibm.crossworlds.util.UtilException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A TTC sub-packet and the primitive encodings of its fields:
 * B1 one byte, B2 two bytes and B4 four bytes big-endian, CLR a length-prefixed value
 * (00 empty, 01..FC that many bytes, FE then chunks [n][n bytes] ended by 00).
 * Packets override either the Oracle stream pair or the Util pair; the Oracle pair hands over to
 * the Util pair through write-through wrappers, so both kinds go through OracleNet8NSPTDAPacket.
 */
public class TTIDataPacket
{
	private static String footprint = "$Revision:   1.0.0.0  $";

	/** Longest value sent in the short CLR form. */
	private static final int CLR_SHORT_MAX = 0xFC;
	private static final int CLR_LONG = 0xFE;

	public int TTCCode;

	public void streamOut(OracleDataConsumer consumer) throws UtilException
	{
		streamOut(new UtilByteOrderedDataWriter(consumer, consumer.getTransliterator()));
	}

	public void streamIn(OracleDataProvider provider) throws UtilException
	{
		streamIn(new OracleByteOrderedDataReader(provider, provider.getTransliterator()));
	}

	public void streamOut(UtilByteOrderedDataWriter writer) throws UtilException
	{
	}

	public void streamIn(UtilByteOrderedDataReader reader) throws UtilException
	{
	}

	public static int readB1(UtilByteOrderedDataReader r) throws UtilException
	{
		return r.readUnsignedInt8();
	}

	public static int readB2(UtilByteOrderedDataReader r) throws UtilException
	{
		return (r.readUnsignedInt8() << 8) | r.readUnsignedInt8();
	}

	public static int readB4(UtilByteOrderedDataReader r) throws UtilException
	{
		return (readB2(r) << 16) | readB2(r);
	}

	/** The whole value, never cut to maxLen (a size hint only); an empty value is an empty array. */
	public static byte[] readCLR(UtilByteOrderedDataReader r, int maxLen) throws UtilException
	{
		int n = r.readUnsignedInt8();
		if (n != CLR_LONG)
			return readBytes(r, n);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		while ((n = r.readUnsignedInt8()) != 0)
			out.write(readBytes(r, n), 0, n);
		return out.toByteArray();
	}

	/** As readCLR; the per-column chunk buffers are not needed with this encoding. */
	public static byte[] readCLR(byte[][] chunkBuffers, UtilByteOrderedDataReader r, int maxLen) throws UtilException
	{
		return readCLR(r, maxLen);
	}

	private static byte[] readBytes(UtilByteOrderedDataReader r, int n) throws UtilException
	{
		byte[] b = new byte[n];
		if (n > 0)
			r.readBytes(b, 0, n);
		return b;
	}

	public static void writeB1(UtilByteOrderedDataWriter w, int v) throws UtilException
	{
		w.writeInt8(v);
	}

	public static void writeB2(UtilByteOrderedDataWriter w, int v) throws UtilException
	{
		w.writeInt8(v >> 8);
		w.writeInt8(v);
	}

	public static void writeB4(UtilByteOrderedDataWriter w, int v) throws UtilException
	{
		writeB2(w, v >> 16);
		writeB2(w, v);
	}

	public static void writeCLR(UtilByteOrderedDataWriter w, byte[] b) throws UtilException
	{
		writeCLR(w, b, 0, b.length);
	}

	public static void writeCLR(UtilByteOrderedDataWriter w, byte[] b, int off, int len) throws UtilException
	{
		if (len <= CLR_SHORT_MAX) {
			w.writeInt8(len);
			w.writeBytes(b, off, len);
			return;
		}
		w.writeInt8(CLR_LONG);
		for (int n; len > 0; off += n, len -= n) {
			n = Math.min(len, 255);
			w.writeInt8(n);
			w.writeBytes(b, off, n);
		}
		w.writeInt8(0);
	}

	/** Sends the whole stream in the long form. */
	public static void writeCLR(UtilByteOrderedDataWriter w, InputStream in) throws UtilException
	{
		OutputStream out = getCLROutputStream(w, 0);
		byte[] b = new byte[4096];
		try {
			for (int n; (n = in.read(b)) > 0; )
				out.write(b, 0, n);
			out.flush();
		} catch (IOException e) {
			throw new UtilException(1000, e.toString());
		}
	}

	/**
	 * A stream whose bytes go out as one long-form CLR; the first flush ends the value. len (in
	 * characters) is not needed, as the long form carries no total length.
	 */
	public static OutputStream getCLROutputStream(final UtilByteOrderedDataWriter w, int len) throws UtilException
	{
		w.writeInt8(CLR_LONG);
		return new OutputStream() {
			private byte[] chunk = new byte[255];
			private int n;
			private boolean ended;

			public void write(int b) throws IOException
			{
				if (n == chunk.length)
					put(false);
				chunk[n++] = (byte)b;
			}

			public void flush() throws IOException
			{
				if (!ended)
					put(ended = true);
			}

			private void put(boolean end) throws IOException
			{
				try {
					if (n > 0) {
						w.writeInt8(n);
						w.writeBytes(chunk, 0, n);
					}
					if (end)
						w.writeInt8(0);
				} catch (UtilException e) {
					throw new IOException(e.getMessage());
				}
				n = 0;
			}
		};
	}
}
