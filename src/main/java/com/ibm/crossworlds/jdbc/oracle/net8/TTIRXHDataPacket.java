package com.ibm.crossworlds.jdbc.oracle.net8;

import com.ibm.crossworlds.util.UtilByteOrderedDataReader;
import com.ibm.crossworlds.util.UtilByteOrderedDataWriter;
import com.ibm.crossworlds.util.UtilException;

/**
 * Implements the Net8 RXH (Row header) TTC packet.
 */
public class TTIRXHDataPacket extends TTIDataPacket {

	/** RCS footprint */
	@SuppressWarnings("unused")
	private static String footprint =
		"$Revision:   3.0.2.0  $";

	public int Flags;
	public int NumColumns;
	public int Iterations;
	public int CurrIterations;
	public int BufferLen;

	/**
	 * TTIRXHDataPacket constructor (NONE args).
	 */
	public TTIRXHDataPacket() {
		// This header packet is only read; streamOut writes nothing.
		this.TTCCode = OracleNet8Define.TTIRXH;
	}

	/**
	 * writes RXHDataPacket data into the data stream.
	 */
	public void streamOut(UtilByteOrderedDataWriter s) throws UtilException {

		// nothing to stream out
	}

	/**
	 * reads RXHDataPacket data from the stream reader.
	 * @param s reachable message buffer
	 */
	public void streamIn(UtilByteOrderedDataReader s) throws UtilException {

		Flags = readB1(s);
		NumColumns = readB2(s);
		Iterations = readB2(s);
		CurrIterations = readB2(s);
		// A negative value is moved into the unsigned two-byte range. For example, -1 becomes 65535.
		if (CurrIterations < 0) CurrIterations += 65536;
		BufferLen = readB2(s);
	}
}
