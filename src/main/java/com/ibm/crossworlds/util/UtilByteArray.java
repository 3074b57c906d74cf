package com.ibm.crossworlds.util;

import java.util.Arrays;

public class UtilByteArray
{
	private static String footprint = "$Revision:   1.0.0.0  $";

	public static void fill(byte[] array, byte value)
	{
		Arrays.fill(array, value);
	}

	/** Reverses the array in place. */
	public static void reverse(byte[] array)
	{
		for (int i = 0, j = array.length - 1; i < j; i++, j--)
		{
			byte b = array[i];
			array[i] = array[j];
			array[j] = b;
		}
	}

	/** New array of n bytes, each set to value. */
	public static byte[] allocate(int n, byte value)
	{
		byte[] array = new byte[n];
		Arrays.fill(array, value);
		return array;
	}
}
