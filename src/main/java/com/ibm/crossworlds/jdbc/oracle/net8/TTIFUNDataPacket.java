package com.ibm.crossworlds.jdbc.oracle.net8;

import com.ibm.crossworlds.util.UtilByteOrderedDataReader;
import com.ibm.crossworlds.util.UtilByteOrderedDataWriter;
import com.ibm.crossworlds.util.UtilException;

/**
 * A function call (TTC 3). OracleNet8NSPTDAPacket writes the function code; the body here is the
 * generic one (B1 count, then one CLR a argument), and streamIn reads the function's RPA record
 * (B1 count, then one CLR a result) once processReply has read its code 8. OALL7 has its own body.
 */
public class TTIFUNDataPacket extends TTIDataPacket
{
	private static String footprint = "$Revision:   1.0.0.0  $";

	public int FUNCode;
	public byte[][] args;
	/** the values of the reply's RPA record, null when none came */
	public byte[][] results;

	public TTIFUNDataPacket(int funCode, byte[][] args)
	{
		TTCCode = OracleNet8Define.TTIFUN;
		FUNCode = funCode;
		this.args = args;
	}

	public void streamOut(UtilByteOrderedDataWriter w) throws UtilException
	{
		writeB1(w, args.length);
		for (int i = 0; i < args.length; i++)
			writeCLR(w, args[i]);
	}

	public void streamIn(UtilByteOrderedDataReader r) throws UtilException
	{
		results = new byte[readB1(r)][];
		for (int i = 0; i < results.length; i++)
			results[i] = readCLR(r, 0);
	}
}
