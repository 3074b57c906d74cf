/*
 * Stores bytes in a list of equal-sized pages; the write position is always size, split into a
 * page index and an offset. Each input stream keeps its own position and reads from page zero
 * onward, so bytes written are readable at once. truncate only resets size, so later writes
 * overwrite the pages already allocated.
 */
package com.ibm.crossworlds.util;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

/**
 * Temporary buffer in memory pages, allocated as it grows and kept across truncate.
 */
public class UtilPagedTempBuffer extends UtilTempBuffer
{
	private static String footprint = "$Revision:   1.0.0.0  $";

	private int pageSize;
	private ArrayList<byte[]> pages = new ArrayList<byte[]>();
	private long size;

	public UtilPagedTempBuffer()
	{
		this(4096);
	}

	/** sizeHint: the expected size, which chooses the page size (256 to 65536). */
	public UtilPagedTempBuffer(int sizeHint)
	{
		// Clamped, e.g. a hint of 100 gives 256-byte pages and 100000 gives 65536.
		pageSize = Math.max(256, Math.min(sizeHint, 65536));
	}

	public OutputStream getOutputStream()
	{
		return new OutputStream()
		{
			public void write(int b)
			{
				write(new byte[] { (byte)b }, 0, 1);
			}

			public void write(byte[] b, int off, int len)
			{
				while (len > 0)
				{
					// With 256-byte pages and size 300, writing continues in page 1 at offset 44.
					int page = (int)(size / pageSize);
					int pos = (int)(size % pageSize);
					// A page is added only when writing passes the allocated pages; after truncate
					// the old ones are reused.
					if (page == pages.size())
						pages.add(new byte[pageSize]);
					int n = Math.min(len, pageSize - pos);
					System.arraycopy(b, off, pages.get(page), pos, n);
					size += n;
					off += n;
					len -= n;
				}
			}
		};
	}

	public InputStream getInputStream()
	{
		return new InputStream()
		{
			private long position;

			public int read()
			{
				byte[] b = new byte[1];
				return read(b, 0, 1) < 0 ? -1 : b[0] & 0xFF;
			}

			public int read(byte[] b, int off, int len)
			{
				if (len == 0)
					return 0;
				if (position >= size)
					return -1;
				int pos = (int)(position % pageSize);
				// Never crosses a page boundary, so a read can return fewer than len bytes.
				int n = (int)Math.min(Math.min(len, pageSize - pos), size - position);
				System.arraycopy(pages.get((int)(position / pageSize)), pos, b, off, n);
				position += n;
				return n;
			}
		};
	}

	public long getSize()
	{
		return size;
	}

	public void truncate()
	{
		size = 0;
	}
}
