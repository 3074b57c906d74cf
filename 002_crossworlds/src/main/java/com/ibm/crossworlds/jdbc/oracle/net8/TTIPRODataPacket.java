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

	public int version;
	public String banner;
	public int charSet;
	public int ncharSet;

	public TTIPRODataPacket()
	{
		TTCCode = OracleNet8Define.TTIPRO;
	}

	public void streamOut(UtilByteOrderedDataWriter w) throws UtilException
	{
		writeB1(w, VERSIONS.length);
		w.writeBytes(VERSIONS);
		writeCLR(w, "Java_TTC-8.2.0".getBytes(StandardCharsets.US_ASCII));
	}

	public void streamIn(UtilByteOrderedDataReader r) throws UtilException
	{
		version = readB1(r);
		banner = new String(readCLR(r, 0), StandardCharsets.ISO_8859_1);
		charSet = readB2(r);
		ncharSet = readB2(r);
	}
}
