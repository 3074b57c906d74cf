package com.ibm.crossworlds.jdbc.oracle.net8;

import com.ibm.crossworlds.util.UtilByteOrderedDataReader;
import com.ibm.crossworlds.util.UtilException;

/**
 * The status record (TTC 4) that ends every reply: B4 return code, B2 cursor id, B4 row count,
 * CLR message. Return code 0 is success, 1403 the end of a fetch, anything else the server's error.
 */
public class TTIOERDataPacket extends TTIDataPacket
{
	private static String footprint = "$Revision:   1.0.0.0  $";

	public static final int NO_DATA_FOUND = 1403, CANCELLED = 1013;

	public int retCode;
	public int cursorId;
	public int rowCount;
	public String errMsg = "";

	public TTIOERDataPacket()
	{
		TTCCode = OracleNet8Define.TTIOER;
	}

	public void streamIn(UtilByteOrderedDataReader r) throws UtilException
	{
		retCode = readB4(r);
		cursorId = readB2(r);
		rowCount = readB4(r);
		byte[] msg = readCLR(r, 0);
		errMsg = r.getTransliterator().decode(msg, 0, msg.length);
	}

	public String getSQLState()
	{
		switch (retCode) {
			case NO_DATA_FOUND: return "02000";
			case 1017: return "28000";
			case CANCELLED: return "HY008";
			case 1: return "23000";
			case 942: return "42S02";
			default: return "HY000";
		}
	}
}
