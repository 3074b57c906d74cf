package com.ibm.crossworlds.util;

public class UtilStringFunctions
{
	private static String footprint = "$Revision:   1.0.0.0  $";

	/** Index of the first case-insensitive occurrence of pattern in s, or -1. */
	public static int searchStringCi(String s, String pattern)
	{
		for (int i = 0; i <= s.length() - pattern.length(); i++)
			if (s.regionMatches(true, i, pattern, 0, pattern.length()))
				return i;
		return -1;
	}
}
