package com.ibm.crossworlds.jdbc.oracle.net8;

import com.ibm.crossworlds.util.UtilByteOrderedDataWriter;
import com.ibm.crossworlds.util.UtilException;

/**
 * OALL7 (function 71): parse, bind, describe, execute and fetch on one cursor in one call. Body:
 * B4 options, B2 cursor, B1 charset flag, CLR sql, B2 bind count, per bind B2 type, B1 direction,
 * B1 charset form, B4 max length, then B4 rows to fetch. Bind values follow in an RXD sub-packet.
 */
public class TTIFUN_OALL7 extends TTIFUNDataPacket
{
	private static String footprint = "$Revision:   1.0.0.0  $";

	/** option bits */
	public static final int PARSE = 0x01, BIND = 0x08, DESCRIBE = 0x10, EXECUTE = 0x20, FETCH = 0x40;

	private int options;
	private int cursorId;
	private String sql = "";
	private boolean csMatches;
	private int[][] binds = new int[0][];
	private int fetchRows;

	public TTIFUN_OALL7(short cursorId)
	{
		super(OracleNet8Define.FUN_OALL7, null);
		this.cursorId = cursorId;
	}

	public void SetOptions(int options)
	{
		this.options = options;
	}

	/** wireCSmatchesOracleCS tells the server whether the text is already in its own charset. */
	public void SetSqlStmt(String sql, boolean wireCSmatchesOracleCS)
	{
		this.sql = sql;
		csMatches = wireCSmatchesOracleCS;
	}

	public void SetBindArraySize(int count)
	{
		binds = new int[count][];
	}

	/** direction: 0 as the block implies, 1 in, 2 out, 3 in out; form: charset form, 0 default. */
	public void bindParam(int position, int oraType, int direction, int form, int maxLen)
	{
		binds[position - 1] = new int[] {oraType, direction, form, maxLen};
	}

	public void SetFetchRows(int rows)
	{
		fetchRows = rows;
	}

	public void streamOut(UtilByteOrderedDataWriter w) throws UtilException
	{
		writeB4(w, options);
		writeB2(w, cursorId);
		writeB1(w, csMatches ? 1 : 0);
		writeCLR(w, w.getTransliterator().encode(sql));
		writeB2(w, binds.length);
		for (int i = 0; i < binds.length; i++) {
			writeB2(w, binds[i][0]);
			writeB1(w, binds[i][1]);
			writeB1(w, binds[i][2]);
			writeB4(w, binds[i][3]);
		}
		writeB4(w, fetchRows);
	}
}
