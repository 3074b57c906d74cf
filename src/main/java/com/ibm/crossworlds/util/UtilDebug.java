package com.ibm.crossworlds.util;

/**
 * Debugging hook of a connection; assertions are not checked.
 */
public class UtilDebug
{
	private static String footprint = "$Revision:   1.0.0.0  $";

	public static void assert_(String message, boolean condition)
	{
	}
}
