/*
 * Builds an outgoing sub-packet whose payload never varies: the constructor sets TTCCode,
 * OracleNet8NSPTDAPacket.appendTTISubPacket writes that code and then calls streamOut, which emits
 * a fixed run of 8-, 16- and 32-bit values and the three byte arrays. Nothing in the output
 * depends on state, so each instance produces the same bytes.
 */
package com.ibm.crossworlds.jdbc.oracle.net8;

import com.ibm.crossworlds.util.UtilException;

public class TTIANODataPacket extends TTIDataPacket
{
	private static String footprint = "$Revision:   3.0.3.2  $";
	
	/**
	 * Written unchanged through writeBytes at three points in streamOut; no code alters them after
	 * initialisation.
	 */
	private byte[] adbeef = {(byte) 0xAD, (byte) 0xBE, (byte) 0xEF},
				   anoData = {0x09, 0x09, 0x09, 0x09, 0x09, 0x09, 0x09, 0x09},
				   ai = {0x00, 0x04, 0x00, 0x01, 0x00, 0x02, 0x00, 0x03};

	public TTIANODataPacket()
	{
		// appendTTISubPacket writes this code byte ahead of whatever streamOut produces.
		TTCCode = OracleNet8Define.TTIANO;
	}

	/**
	 * Each call's width matters as much as its value: swapping a writeInt16 for a writeInt8, or
	 * reordering calls, shifts every later byte the server reads.
	 */
	public void streamOut(OracleDataConsumer consumer)
		throws UtilException
	{
		consumer.writeBytes(adbeef);
		consumer.writeInt16(0x8A);
		consumer.writeInt32(0x08105000);
		consumer.writeInt16(0x4);
		consumer.writeInt8(0);
		consumer.writeInt16(0x4);
		consumer.writeInt16(0x3);
		consumer.writeInt32(0);
		consumer.writeInt16(0x4);
		consumer.writeInt16(0x5);
		consumer.writeInt32(0x08010500);
		consumer.writeInt16(0x8);
		consumer.writeInt16(0x1);
		consumer.writeBytes(anoData);
		consumer.writeInt16(0x12);
		consumer.writeInt16(0x01);
		consumer.writeInt32(0xdeadbeef);
		consumer.writeInt16(0x3);
		consumer.writeInt32(0x4);
		consumer.writeBytes(ai);
		consumer.writeInt16(0x1);
		consumer.writeInt16(0x3);
		consumer.writeInt16(0x0);
		consumer.writeInt32(0x4);
		consumer.writeInt16(0x5);
		// This run of four single bytes is repeated twice further down, each time right after a
		// 16-bit value of 5.
		consumer.writeInt8(0x08);
		consumer.writeInt8(0x10);
		consumer.writeInt8(0x50);
		consumer.writeInt8(0x00);
		consumer.writeInt16(0x02);
		consumer.writeInt16(0x03);
		consumer.writeInt8(0xe0);
		consumer.writeInt8(0xe1);
		consumer.writeInt16(0x02);
		consumer.writeInt16(0x6);
		consumer.writeInt8(0xfc);
		consumer.writeInt8(0xff);
		consumer.writeInt16(0x02);
		consumer.writeInt16(0x02);
		consumer.writeInt32(0x0);
		consumer.writeInt16(0x4);
		consumer.writeInt16(0x05);
		consumer.writeInt8(0x08);
		consumer.writeInt8(0x10);
		consumer.writeInt8(0x50);
		consumer.writeInt8(0x00);
		consumer.writeInt16(0x05);
		consumer.writeInt16(0x01);
		consumer.writeInt16(0x01);
		consumer.writeInt8(0x02);
		consumer.writeInt8(0x03);
		consumer.writeInt8(0x08);
		consumer.writeInt16(0x03);
		consumer.writeInt16(0x02);
		consumer.writeInt32(0x0);
		consumer.writeInt16(0x04);
		consumer.writeInt16(0x05);
		consumer.writeInt8(0x08);
		consumer.writeInt8(0x10);
		consumer.writeInt8(0x50);
		consumer.writeInt8(0x00);
		consumer.writeInt16(0x02);
		consumer.writeInt16(0x01);
		consumer.writeInt16(0x01);
	}

	public void streamIn(OracleDataProvider reader)
		throws UtilException
	{
	}
}
