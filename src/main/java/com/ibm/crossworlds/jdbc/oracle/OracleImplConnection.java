package com.ibm.crossworlds.jdbc.oracle;

import com.ibm.crossworlds.jdbc.base.BaseConnectionProperties;
import com.ibm.crossworlds.jdbc.base.BaseImplConnection;
import com.ibm.crossworlds.jdbc.base.BaseImplStatement;
import com.ibm.crossworlds.jdbc.base.BaseLocalMessages;
import com.ibm.crossworlds.jdbc.oracle.net8.OracleNet8Communication;
import com.ibm.crossworlds.jdbc.oracle.net8.OracleNet8Define;
import com.ibm.crossworlds.jdbc.oracle.net8.OracleNet8NSPTACPacket;
import com.ibm.crossworlds.jdbc.oracle.net8.OracleNet8NSPTCNPacket;
import com.ibm.crossworlds.jdbc.oracle.net8.OracleNet8NSPTDAPacket;
import com.ibm.crossworlds.jdbc.oracle.net8.OracleNet8NSPTRDPacket;
import com.ibm.crossworlds.jdbc.oracle.net8.OracleNet8NSPTRFPacket;
import com.ibm.crossworlds.jdbc.oracle.net8.TTIANODataPacket;
import com.ibm.crossworlds.jdbc.oracle.net8.TTIDTYDataPacket;
import com.ibm.crossworlds.jdbc.oracle.net8.TTIDataPacket;
import com.ibm.crossworlds.jdbc.oracle.net8.TTIFUNDataPacket;
import com.ibm.crossworlds.jdbc.oracle.net8.TTIOERDataPacket;
import com.ibm.crossworlds.jdbc.oracle.net8.TTIPRODataPacket;
import com.ibm.crossworlds.util.UtilException;
import com.ibm.crossworlds.util.UtilTransliterator;

import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.TimeZone;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * One Net8 session: connect with REFUSE and REDIRECT, ANO, protocol and
 * data-type exchange, two-step logon, version, auxiliary cursor; then the calls made on the
 * connection's shared packet (commit, rollback, autocommit, cursor close, logoff).
 */
public class OracleImplConnection extends BaseImplConnection
{
	private static String footprint = "$Revision:   1.0.0.0  $";

	/** the data types the driver reads */
	private static final int[] TYPES = {1, 2, 8, 11, 12, 23, 24, 96, 102, 104, 112, 113, 114, 180, 181, 231, 2007};
	/** AL32UTF8, the wire charset when the server's own one is not known here */
	private static final int AL32UTF8 = 873;

	public OracleNet8Communication comm;
	/** the connection's packet on the default reader; the lob calls use it too */
	public OracleNet8NSPTDAPacket NSPTDAPacket;
	public String OraVersionString;
	public int currentOraCharset;
	public boolean wireCSmatchesOracleCS;
	public boolean supportsTimestamp;
	public long SessionTimeZoneOffsetMillis;
	public boolean refCursorSupport;
	private short auxiliaryCursorId;

	public OracleImplConnection(OracleConnection connection)
	{
		this.connection = connection;
	}

	public void open(BaseConnectionProperties props) throws SQLException
	{
		String host = props.get("serverName");
		String port = props.get("portNumber");
		String data = "(DESCRIPTION=(ADDRESS=(PROTOCOL=tcp)(HOST=" + host + ")(PORT=" + port
			+ "))(CONNECT_DATA=(SID=" + props.get("SID") + ")))";
		for (;;) {
			comm = new OracleNet8Communication(host, port, exceptions, warnings);
			OracleNet8NSPTCNPacket cn = new OracleNet8NSPTCNPacket(comm, data);
			cn.submitRequest();
			int type = cn.getReplyNSPTPacketType();
			if (type == OracleNet8Define.NSPTAC) {
				new OracleNet8NSPTACPacket(comm).receiveReply();
				break;
			}
			// the reply is already read in, so the socket can go first
			comm.close();
			if (type == OracleNet8Define.NSPTRF) {
				OracleNet8NSPTRFPacket rf = new OracleNet8NSPTRFPacket(comm);
				rf.receiveReply();
				throw exceptions.getException(BaseLocalMessages.GENERAL_ERROR, new String[] {rf.errorString}, "08001");
			}
			if (type != OracleNet8Define.NSPTRD)
				throw exceptions.getException(OracleLocalMessages.NET8_PROTOCOL_ERROR);
			OracleNet8NSPTRDPacket rd = new OracleNet8NSPTRDPacket(comm);
			rd.receiveReply();
			data = rd.conString;
			host = field(data, "HOST");
			port = field(data, "PORT");
		}
		try {
			logon(props);
		} catch (SQLException e) {
			comm.close();
			throw e;
		}
	}

	/** ANO, protocol and data-type exchange, logon, version and the auxiliary cursor. */
	private void logon(BaseConnectionProperties props) throws SQLException
	{
		NSPTDAPacket = new OracleNet8NSPTDAPacket(comm);
		setTransliterator("UTF-8");
		exchange(new TTIANODataPacket());
		TTIPRODataPacket pro = new TTIPRODataPacket();
		exchange(pro);
		currentOraCharset = pro.charSet;
		String encoding = getEncoding(currentOraCharset);
		wireCSmatchesOracleCS = encoding != null;
		exchange(new TTIDTYDataPacket(wireCSmatchesOracleCS ? currentOraCharset : AL32UTF8, TYPES));
		setTransliterator(wireCSmatchesOracleCS ? encoding : "UTF-8");
		byte[] user = encode(props.get("user"));
		byte[] key = call(OracleNet8Define.FUN_O3LOGA, user)[0];
		int offset = TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 60000;
		String zone = String.format("%c%02d:%02d", offset < 0 ? '-' : '+', Math.abs(offset) / 60, Math.abs(offset) % 60);
		zone = decode(call(OracleNet8Define.FUN_O3LOGON, user, encodePassword(key, props.get("password")), encode(zone))[0]);
		SessionTimeZoneOffsetMillis = (zone.charAt(0) == '-' ? -60000L : 60000L)
			* (Integer.parseInt(zone.substring(1, 3)) * 60 + Integer.parseInt(zone.substring(4, 6)));
		OraVersionString = decode(call(OracleNet8Define.FUN_OVERSION)[0]);
		supportsTimestamp = Integer.parseInt(OraVersionString.substring(0, OraVersionString.indexOf('.'))) >= 9;
		auxiliaryCursorId = (short)call(new TTIFUNDataPacket(OracleNet8Define.FUN_OOPEN, new byte[0][])).cursorId;
		refCursorSupport = !"false".equalsIgnoreCase(props.get("refCursorSupport"));
	}

	/** The value of (NAME=value) in a connect data string. */
	private static String field(String data, String name)
	{
		int i = data.toUpperCase().indexOf("(" + name + "=") + name.length() + 2;
		return data.substring(i, data.indexOf(')', i)).trim();
	}

	/** Java name of the server charsets the driver can use on the wire, else null. */
	private static String getEncoding(int charSet)
	{
		switch (charSet) {
			case 1: return "US-ASCII";
			case 31: return "ISO-8859-1";
			case 178: return "windows-1252";
			case 871:
			case AL32UTF8: return "UTF-8";
			default: return null;
		}
	}

	private void setTransliterator(String encoding)
	{
		comm.transliterator = new UtilTransliterator(encoding);
		comm.getReader().setTransliterator(comm.transliterator);
		comm.getWriter().setTransliterator(comm.transliterator);
	}

	private byte[] encode(String s) throws SQLException
	{
		try {
			return comm.transliterator.encode(s);
		} catch (UtilException e) {
			throw exceptions.getException(e);
		}
	}

	private String decode(byte[] b) throws SQLException
	{
		try {
			return comm.transliterator.decode(b, 0, b.length);
		} catch (UtilException e) {
			throw exceptions.getException(e);
		}
	}

	/** The logon's password form: HmacSHA256 of its UTF-8 bytes, keyed with the session key. */
	private byte[] encodePassword(byte[] key, String password) throws SQLException
	{
		try {
			Mac mac = Mac.getInstance("HmacSHA256");
			mac.init(new SecretKeySpec(key, "HmacSHA256"));
			return mac.doFinal(password.getBytes(StandardCharsets.UTF_8));
		} catch (Exception e) {
			throw exceptions.getException(OracleLocalMessages.NET8_PWDENCRYPTION_ERROR);
		}
	}

	/** Sends a set-up sub-packet and reads the server's answer of the same TTC code into it. */
	private void exchange(TTIDataPacket packet) throws SQLException
	{
		NSPTDAPacket.appendTTISubPacket(packet);
		NSPTDAPacket.sendRequest();
		NSPTDAPacket.receiveReply();
		if ((NSPTDAPacket.getNextTTCCode() & 0xff) != packet.TTCCode)
			throw exceptions.getException(OracleLocalMessages.NET8_PROTOCOL_ERROR);
		NSPTDAPacket.getNextTTISubpacket(packet);
	}

	private byte[][] call(int funCode, byte[]... args) throws SQLException
	{
		TTIFUNDataPacket fun = new TTIFUNDataPacket(funCode, args);
		call(fun);
		return fun.results;
	}

	/** Runs a function on the connection's packet; a server error becomes an SQLException. */
	private TTIOERDataPacket call(TTIFUNDataPacket fun) throws SQLException
	{
		NSPTDAPacket.appendTTISubPacket(fun);
		NSPTDAPacket.sendRequest();
		NSPTDAPacket.receiveReply();
		TTIOERDataPacket oer = new TTIOERDataPacket();
		processReply(fun, oer);
		if (oer.retCode != 0)
			throw getException(oer);
		return oer;
	}

	public SQLException getException(TTIOERDataPacket oer)
	{
		return exceptions.getException(BaseLocalMessages.GENERAL_ERROR, new String[] {oer.errMsg}, oer.getSQLState(), oer.retCode);
	}

	/**
	 * Reads the reply records on the connection's packet: an RPA goes to fun, the OER ends the
	 * reply. Without fun, an RXD code ends it too: the caller reads the out values next.
	 */
	public void processReply(TTIFUNDataPacket fun, TTIOERDataPacket oer) throws SQLException
	{
		for (;;) {
			int code = NSPTDAPacket.getNextTTCCode();
			if (code == OracleNet8Define.TTIOER) {
				NSPTDAPacket.getNextTTISubpacket(oer);
				return;
			}
			if (code == OracleNet8Define.TTIRXD && fun == null)
				return;
			if (code != OracleNet8Define.TTIRPA || fun == null)
				throw exceptions.getException(OracleLocalMessages.NET8_PROTOCOL_ERROR);
			NSPTDAPacket.getNextTTISubpacket(fun);
		}
	}

	public short getAuxiliaryCursorid()
	{
		return auxiliaryCursorId;
	}

	public void closeCursor(short cursorId) throws SQLException
	{
		call(OracleNet8Define.FUN_OCLOSE, encode(Integer.toString(cursorId)));
	}

	public BaseImplStatement createImplStatement(int resultSetType, int resultSetConcurrency) throws SQLException
	{
		return new OracleImplStatement(this);
	}

	public void setAutoCommit(boolean autoCommit) throws SQLException
	{
		call(autoCommit ? OracleNet8Define.FUN_OCOMON : OracleNet8Define.FUN_OCOMOFF);
	}

	public void commit() throws SQLException
	{
		call(OracleNet8Define.FUN_OCOMMIT);
	}

	public void rollback() throws SQLException
	{
		call(OracleNet8Define.FUN_OROLLBACK);
	}

	public void setTransactionIsolation(int level) throws SQLException
	{
		if (level != Connection.TRANSACTION_READ_COMMITTED)
			throw exceptions.getException(OracleLocalMessages.ERR_TIL_NOT_SUPPORTED);
	}

	public void close() throws SQLException
	{
		try {
			call(OracleNet8Define.FUN_OLOGOFF);
		} finally {
			comm.close();
		}
	}
}
