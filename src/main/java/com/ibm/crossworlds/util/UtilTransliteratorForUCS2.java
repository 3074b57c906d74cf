package com.ibm.crossworlds.util;

/**
 * UCS-2: two bytes a character, big-endian unless built little-endian (as TDS needs).
 */
public class UtilTransliteratorForUCS2 extends UtilTransliterator
{
	private static String footprint = "$Revision:   1.0.0.0  $";

	public UtilTransliteratorForUCS2()
	{
		this(false);
	}

	public UtilTransliteratorForUCS2(boolean littleEndian)
	{
		super(littleEndian ? "UTF-16LE" : "UTF-16BE");
	}

	public boolean isFixedBytesPerChar()
	{
		return true;
	}
}
