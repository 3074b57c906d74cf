package com.ibm.crossworlds.jdbc.oracle;

import com.ibm.crossworlds.jdbc.base.BaseBlob;
import com.ibm.crossworlds.jdbc.base.BaseClob;
import com.ibm.crossworlds.jdbc.base.BaseColumns;
import com.ibm.crossworlds.jdbc.base.BaseExceptions;
import com.ibm.crossworlds.jdbc.base.BaseImplResultSet;
import com.ibm.crossworlds.jdbc.base.BaseImplStatement;
import com.ibm.crossworlds.jdbc.base.BaseParameter;
import com.ibm.crossworlds.jdbc.base.BaseParameters;
import com.ibm.crossworlds.jdbc.base.BaseSQL;
import com.ibm.crossworlds.jdbc.oracle.net8.OracleDataConsumer;
import com.ibm.crossworlds.jdbc.oracle.net8.OracleNet8Communication;
import com.ibm.crossworlds.jdbc.oracle.net8.OracleNet8Define;
import com.ibm.crossworlds.jdbc.oracle.net8.OracleNet8NSPTDAPacket;
import com.ibm.crossworlds.jdbc.oracle.net8.TTIDataPacket;
import com.ibm.crossworlds.jdbc.oracle.net8.TTIFUN_OALL7;
import com.ibm.crossworlds.jdbc.oracle.net8.TTIOERDataPacket;
import com.ibm.crossworlds.jdbc.oracle.net8.TTIRXDDataPacket;
import com.ibm.crossworlds.jdbc.oracle.net8.TTIRXHDataPacket;
import com.ibm.crossworlds.util.UtilByteOrderedDataReader;
import com.ibm.crossworlds.util.UtilException;

import java.sql.SQLException;
import java.util.Arrays;
import java.util.Vector;

/**
 * One statement on its own server cursor, run through OALL7 on a packet with its own reader, so
 * rows are read as the result set asks for them and a call made on the connection meanwhile only
 * buffers them. Result set i is described by
 * CurrentRSDescriptions[i] and read from cursors[i]: 0 is the statement's query, more come from
 * REF CURSOR out values.
 */
public class OracleImplStatement extends BaseImplStatement
{
	private static String footprint = "$Revision:   1.0.0.0  $";

	/** rows a fetch asks for when no fetch size is set */
	private static final int FETCH_ROWS = 10;

	public OracleNet8Communication comm;
	public OracleImplConnection implConn;
	public BaseColumns[] CurrentRSDescriptions = new BaseColumns[1];
	private short[] cursors = new short[1];
	private boolean[] endOfFetch = new boolean[1];
	private TTIRXDDataPacket[] rowPackets = new TTIRXDDataPacket[1];
	private BaseExceptions exceptions;
	private OracleNet8NSPTDAPacket packet;
	private UtilByteOrderedDataReader reader;
	/** the statement's own cursor, 0 until the server opens one */
	private short cursorId;
	/** the result set whose rows are next on the packet's reply, -1 when none */
	private int pendingRS = -1;
	/** results still to hand out, each {2, result set index} or {3, update count} */
	private Vector results = new Vector();
	private int[] current;
	private int currentRS;
	private String text;
	private boolean executed;

	public OracleImplStatement(OracleImplConnection conn)
	{
		implConnection = implConn = conn;
		comm = conn.comm;
		exceptions = conn.exceptions;
		packet = new OracleNet8NSPTDAPacket(comm, true);
		reader = new OracleByteOrderedDataReader(packet.reader, packet.reader.getTransliterator());
	}

	/** Parameter markers become :1, :2 ... */
	protected void setSQL(BaseSQL sql)
	{
		super.setSQL(sql);
		for (int i = 0; i < sql.getParameterCount(); i++)
			sql.setParameter(i, ":" + (i + 1));
		text = sql.getFormatted();
		executed = false;
		CurrentRSDescriptions[0] = null;
	}

	public int getRequiredSQLProcessing(String driverName)
	{
		return 0;
	}

	public void execute() throws SQLException
	{
		executed = true;
		CurrentRSDescriptions[0] = null;
		BaseParameters params = parameterSets == null ? null : (BaseParameters)parameterSets.elementAt(0);
		TTIFUN_OALL7 oall = new TTIFUN_OALL7(cursorId);
		oall.SetSqlStmt(text, implConn.wireCSmatchesOracleCS);
		oall.SetFetchRows(fetchSize > 0 ? fetchSize : FETCH_ROWS);
		int options = TTIFUN_OALL7.PARSE | TTIFUN_OALL7.DESCRIBE | TTIFUN_OALL7.EXECUTE | TTIFUN_OALL7.FETCH;
		TTIRXDDataPacket rxd = null;
		if (params != null && params.count() > 0) {
			options |= TTIFUN_OALL7.BIND;
			temporaryLobs(params);
			bind(oall, params);
			rxd = new TTIRXDDataPacket(params, this);
			rxd.setBaseExceptions(exceptions);
		}
		oall.SetOptions(options);
		packet.appendTTISubPacket(oall);
		if (rxd != null)
			packet.appendTTISubPacket(rxd);
		TTIOERDataPacket oer = send(0, params);
		results.addElement(CurrentRSDescriptions[0] != null ? new int[] {2, 0} : new int[] {3, oer.rowCount});
		for (int i = 1; params != null && i <= params.count(); i++) {
			BaseParameter p = (BaseParameter)params.get(i, 2);
			if (p != null && p.sqlType == -999 && p.data != null && implConn.refCursorSupport)
				results.addElement(new int[] {2, addResultSet(((Short)p.data).shortValue())});
		}
	}

	/** A Blob or Clob value that is not one of this driver's locators is copied into a temporary lob, bound instead. */
	private void temporaryLobs(BaseParameters params) throws SQLException
	{
		for (int i = 1; i <= params.count(); i++) {
			BaseParameter p = params.getInput(i);
			if (p == null || p.data == null)
				continue;
			if (p.sqlType == 2004 && !(p.data instanceof BaseBlob && ((BaseBlob)p.data).getNativeImplBlob() != null))
				params.setInput(i, new BaseParameter(2004, 2, new OracleImplBlob(this, p).bloblocator));
			else if (p.sqlType == 2005 && !(p.data instanceof BaseClob && ((BaseClob)p.data).getNativeImplClob() != null))
				params.setInput(i, new BaseParameter(2005, 2, new OracleImplClob(this, p).cloblocator));
		}
	}

	/** Bind definitions: the type on the wire, in 1 / out 2 / in out 3, the most bytes. */
	private void bind(TTIFUN_OALL7 oall, BaseParameters params) throws SQLException
	{
		int longs = 0;
		oall.SetBindArraySize(params.count());
		for (int i = 1; i <= params.count(); i++) {
			BaseParameter in = (BaseParameter)params.get(i, 1), out = (BaseParameter)params.get(i, 2);
			int type = getOraType((in != null ? in : out).sqlType);
			if (type == OracleNet8Define.ORA_LONG || type == OracleNet8Define.ORA_LONG_RAW)
				longs++;
			oall.bindParam(i, type, (in != null ? 1 : 0) | (out != null ? 2 : 0), 0, type == OracleNet8Define.ORA_CLOB || type == OracleNet8Define.ORA_BLOB ? 86 : 4000);
		}
		if (longs > 1)
			throw exceptions.getException(OracleLocalMessages.ERR_MAX_ONE_LONGTYPE_PARAM);
	}

	private static int getOraType(int sqlType)
	{
		switch (sqlType) {
			case -1: return OracleNet8Define.ORA_LONG;
			case -4: return OracleNet8Define.ORA_LONG_RAW;
			case -3:
			case -2: return OracleNet8Define.ORA_RAW;
			case 91:
			case 92: return OracleNet8Define.ORA_DATE;
			case 93: return OracleNet8Define.ORA_TIMESTAMP;
			case 2004: return OracleNet8Define.ORA_BLOB;
			case 2005: return OracleNet8Define.ORA_CLOB;
			case -999: return OracleNet8Define.ORA_RESULT_SET;
			default: return OracleNet8Define.ORA_VARCHAR;
		}
	}

	private int addResultSet(short cursor)
	{
		int n = cursors.length;
		CurrentRSDescriptions = Arrays.copyOf(CurrentRSDescriptions, n + 1);
		rowPackets = Arrays.copyOf(rowPackets, n + 1);
		cursors = Arrays.copyOf(cursors, n + 1);
		endOfFetch = Arrays.copyOf(endOfFetch, n + 1);
		cursors[n] = cursor;
		return n;
	}

	/**
	 * Sends the request and reads the reply up to the rows of result set rs, which stay on the
	 * packet for fetchNext, or up to its end; returns the reply's OER (empty when rows wait).
	 */
	private TTIOERDataPacket send(int rs, BaseParameters params) throws SQLException
	{
		packet.sendRequest();
		packet.receiveReply();
		TTIOERDataPacket oer = new TTIOERDataPacket();
		for (;;) {
			int code = packet.getNextTTCCode();
			if (code == OracleNet8Define.TTIUDS)
				describe(rs);
			else if (code == OracleNet8Define.TTIRXD)
				packet.getNextTTISubpacket(new TTIRXDDataPacket(params, this));
			else if (code == OracleNet8Define.TTIRXH) {
				packet.getNextTTISubpacket(new TTIRXHDataPacket());
				pendingRS = rs;
				return oer;
			} else if (code == OracleNet8Define.TTIOER) {
				packet.getNextTTISubpacket(oer);
				if (rs == 0 && oer.cursorId != 0)
					cursorId = (short)oer.cursorId;
				checkEnd(rs, oer);
				return oer;
			} else
				throw exceptions.getException(OracleLocalMessages.NET8_PROTOCOL_ERROR);
		}
	}

	/** Reads a describe record: cursor id, then per column the fields OracleColumn takes. */
	private void describe(int rs) throws SQLException
	{
		try {
			cursors[rs] = (short)TTIDataPacket.readB2(reader);
			if (rs == 0)
				cursorId = cursors[0];
			BaseColumns columns = new BaseColumns();
			for (int n = TTIDataPacket.readB2(reader); n > 0; n--) {
				int type = TTIDataPacket.readB2(reader);
				byte[] name = TTIDataPacket.readCLR(reader, 0);
				columns.add(new OracleColumn(type, reader.getTransliterator().decode(name, 0, name.length),
					TTIDataPacket.readB4(reader), TTIDataPacket.readB2(reader), reader.readInt8(),
					TTIDataPacket.readB1(reader), TTIDataPacket.readB2(reader), TTIDataPacket.readB1(reader)));
			}
			CurrentRSDescriptions[rs] = columns;
			rowPackets[rs] = new TTIRXDDataPacket(columns);
		} catch (UtilException e) {
			throw exceptions.getException(e);
		}
	}

	/** 1403 ends the rows of result set rs; 1013 answers a cancel; other codes are errors. */
	private void checkEnd(int rs, TTIOERDataPacket oer) throws SQLException
	{
		pendingRS = -1;
		if (oer.retCode == TTIOERDataPacket.NO_DATA_FOUND && CurrentRSDescriptions[rs] != null)
			endOfFetch[rs] = true;
		else if (oer.retCode == TTIOERDataPacket.CANCELLED)
			throw exceptions.getException(OracleLocalMessages.OPERATION_CANCELLED);
		else if (oer.retCode != 0)
			throw implConn.getException(oer);
	}

	/** Reads the next row of result set rs into its OracleColumns; fetches more when needed. */
	public boolean fetchNext(int rs) throws SQLException
	{
		for (;;) {
			if (pendingRS == rs) {
				int code = packet.getNextTTCCode();
				if (code == OracleNet8Define.TTIRXD) {
					packet.getNextTTISubpacket(rowPackets[rs]);
					return true;
				}
				if (code != OracleNet8Define.TTIOER)
					throw exceptions.getException(OracleLocalMessages.NET8_PROTOCOL_ERROR);
				TTIOERDataPacket oer = new TTIOERDataPacket();
				packet.getNextTTISubpacket(oer);
				checkEnd(rs, oer);
			}
			if (endOfFetch[rs])
				return false;
			TTIFUN_OALL7 oall = new TTIFUN_OALL7(cursors[rs]);
			oall.SetOptions(TTIFUN_OALL7.FETCH);
			oall.SetFetchRows(fetchSize > 0 ? fetchSize : FETCH_ROWS);
			packet.appendTTISubPacket(oall);
			send(rs, null);
		}
	}

	/** Closes the server cursor of a result set; the rest of its rows is dropped. */
	public void closeResultset(short cursor, int rs) throws SQLException
	{
		if (pendingRS == rs)
			pendingRS = -1;
		implConn.closeCursor(cursor);
		if (cursor == cursorId)
			cursorId = 0;
		CurrentRSDescriptions[rs] = null;
	}

	public BaseColumns describeColumns(BaseColumns resultSetDescription) throws SQLException
	{
		if (resultSetDescription != null)
			return resultSetDescription;
		if (!executed && CurrentRSDescriptions[0] == null) {
			TTIFUN_OALL7 oall = new TTIFUN_OALL7(cursorId);
			oall.SetOptions(TTIFUN_OALL7.PARSE | TTIFUN_OALL7.DESCRIBE);
			oall.SetSqlStmt(text, implConn.wireCSmatchesOracleCS);
			packet.appendTTISubPacket(oall);
			send(0, null);
		}
		if (currentRS > 0 && CurrentRSDescriptions[currentRS] == null) {
			TTIFUN_OALL7 oall = new TTIFUN_OALL7(cursors[currentRS]);
			oall.SetOptions(TTIFUN_OALL7.DESCRIBE);
			packet.appendTTISubPacket(oall);
			send(currentRS, null);
		}
		return CurrentRSDescriptions[currentRS];
	}

	public int getNextResultType() throws SQLException
	{
		if (results.isEmpty())
			return 1;
		current = (int[])results.remove(0);
		return current[0];
	}

	public BaseImplResultSet getNextResultSet() throws SQLException
	{
		currentRS = current[1];
		return new OracleImplResultset(cursors[currentRS], currentRS);
	}

	public int getNextRowsAffectedCount() throws SQLException
	{
		return current[1];
	}

	public void reset() throws SQLException
	{
		results.removeAllElements();
		pendingRS = -1;
		currentRS = 0;
		CurrentRSDescriptions = new BaseColumns[] {CurrentRSDescriptions[0]};
		cursors = new short[] {cursorId};
		endOfFetch = new boolean[1];
		rowPackets = new TTIRXDDataPacket[] {rowPackets[0]};
	}

	public void cancel() throws SQLException
	{
		// its own buffer: the query thread may be writing its reset into the connection's writer
		OracleNet8NSPTDAPacket marker = new OracleNet8NSPTDAPacket(comm);
		marker.writer = new OracleDataConsumer(comm);
		try {
			marker.SendBreakMarkerPacket();
		} catch (UtilException e) {
			throw exceptions.getException(e);
		}
	}

	public void close() throws SQLException
	{
		reset();
		if (cursorId != 0)
			implConn.closeCursor(cursorId);
		cursorId = 0;
	}
}
