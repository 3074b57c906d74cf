package com.ibm.crossworlds.jdbc.oracle.net8;

import com.ibm.crossworlds.util.UtilByteOrderedDataReader;
import com.ibm.crossworlds.util.UtilByteOrderedDataWriter;
import com.ibm.crossworlds.util.UtilException;

import java.nio.charset.StandardCharsets;

/**
 * Protocol exchange (TTC 1): the client offers its TTC versions and banner; the server answers
 * with the version chosen, its banner and its character sets.
 */
public class TTIPRODataPacket extends TTIDataPacket
{
	private static String footprint = "$Revision:   1.0.0.0  $";

	private static final byte[] VERSIONS = {6, 5, 4, 3, 2, 1};

	public int charSet;

	public TTIPRODataPacket()
	{
		TTCCode = OracleNet8Define.TTIPRO;
	}

	public void streamOut(UtilByteOrderedDataWriter w) throws UtilException
	{
		writeB1(w, VERSIONS.length);
		w.writeBytes(VERSIONS);
		writeCLR(w, "jdbc.oracle".getBytes(StandardCharsets.US_ASCII));
	}

	public void streamIn(UtilByteOrderedDataReader r) throws UtilException
	{
		readB1(r); // version chosen
		readCLR(r, 0); // server banner
		charSet = readB2(r);
		readB2(r); // national charset
	}
}
