package com.ibm.crossworlds.util;

/**
 * Failure in the util layer, carried by a code: 1000 the application stream failed, 1001 a read
 * failed, hit end of stream, met a bad packet or went past the end of the message, 1002 the
 * application stream ended early, 1018 a socket write failed.
 */
public class UtilException extends Exception
{
	private static String footprint = "$Revision:   1.0.0.0  $";

	private int code;

	public UtilException(int code)
	{
		this(code, null);
	}

	public UtilException(int code, String message)
	{
		super(message);
		this.code = code;
	}

	public int getCode()
	{
		return code;
	}
}
