package com.ibm.crossworlds.util;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * Temporary store of bytes: written through getOutputStream, read back from the start.
 */
public abstract class UtilTempBuffer
{
	private static String footprint = "$Revision:   1.0.0.0  $";

	/** Appends to the buffer; written bytes are readable at once, without closing. */
	public abstract OutputStream getOutputStream();

	/** Reads the buffer from its first byte. */
	public abstract InputStream getInputStream();

	public abstract long getSize();

	/** Empties the buffer for reuse. */
	public abstract void truncate();
}
