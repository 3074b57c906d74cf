package com.ibm.crossworlds.jdbc.oracle.net8;

import com.ibm.crossworlds.util.UtilByteOrderedDataReader;
import com.ibm.crossworlds.util.UtilByteOrderedDataWriter;
import com.ibm.crossworlds.util.UtilException;

/**
 * Data-type exchange (TTC 2): the client names the wire character sets and the data types it
 * reads; the server answers with the types it will send.
 */
public class TTIDTYDataPacket extends TTIDataPacket
{
	private static String footprint = "$Revision:   1.0.0.0  $";

	public int charSet;
	public int[] types;

	public TTIDTYDataPacket(int charSet, int[] types)
	{
		TTCCode = OracleNet8Define.TTIDTY;
		this.charSet = charSet;
		this.types = types;
	}

	public void streamOut(UtilByteOrderedDataWriter w) throws UtilException
	{
		writeB2(w, charSet);
		writeB2(w, 2000);
		writeB2(w, types.length);
		for (int i = 0; i < types.length; i++)
			writeB2(w, types[i]);
	}

	public void streamIn(UtilByteOrderedDataReader r) throws UtilException
	{
		for (int n = readB2(r); n > 0; n--)
			readB2(r); // a type the server will send
	}
}
