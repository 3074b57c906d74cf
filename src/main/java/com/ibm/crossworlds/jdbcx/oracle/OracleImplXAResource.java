package com.ibm.crossworlds.jdbcx.oracle;

import com.ibm.crossworlds.jdbc.base.BaseConnection;
import com.ibm.crossworlds.jdbc.base.BaseConnectionProperties;
import com.ibm.crossworlds.jdbcx.base.BaseImplXAResource;
import com.ibm.crossworlds.jdbcx.base.BaseXid;

import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Vector;

import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

/**
 * XA resource that runs each verb as a function of the server's XA package (sys.dbms_xa) on the
 * connection itself: xa_start ties the session's transaction to the xid, so the work done on the
 * connection until xa_end belongs to that branch. The xid goes as sys.dbms_xa_xid(format id,
 * global transaction id, branch qualifier). A function answers an XA code: XA_OK, XA_RDONLY from
 * xa_prepare, any other code becomes an XAException with that code; an SQL error becomes
 * XAER_RMERR. recover reads the rows (formatid, gtrid, bqual) of table(sys.dbms_xa.xa_recover)
 * with a plain query, so it does not depend on refCursorSupport.
 */
public class OracleImplXAResource extends BaseImplXAResource
{
	private static String footprint = "$Revision:   1.0.0.0  $";

	private static final String XID = "sys.dbms_xa_xid(?, ?, ?)";
	private static final String RECOVER = "select formatid, gtrid, bqual from table(sys.dbms_xa.xa_recover)";

	private BaseConnectionProperties connectProps;

	public OracleImplXAResource(BaseConnection connection)
	{
		super.connection = connection;
		connectProps = connection.getConnectProperties();
	}

	/** Nothing to open or close: the session itself is the resource manager's connection. */
	protected void open() throws SQLException
	{
	}

	protected void close() throws SQLException
	{
	}

	protected void start(Xid xid, int flags) throws XAException
	{
		check(call("xa_start(" + XID + ", ?)", xid, Integer.valueOf(flags)));
	}

	protected void end(Xid xid, int flags) throws XAException
	{
		check(call("xa_end(" + XID + ", ?)", xid, Integer.valueOf(flags)));
	}

	protected int prepare(Xid xid) throws XAException
	{
		return check(call("xa_prepare(" + XID + ")", xid));
	}

	protected void commit(Xid xid, boolean onePhase) throws XAException
	{
		check(call("xa_commit(" + XID + ", ?)", xid, Boolean.valueOf(onePhase)));
	}

	protected void rollback(Xid xid) throws XAException
	{
		check(call("xa_rollback(" + XID + ")", xid));
	}

	protected void forget(Xid xid) throws XAException
	{
		check(call("xa_forget(" + XID + ")", xid));
	}

	/** The prepared branches; the scan flags are kept by BaseXAResource. */
	protected Xid[] recover(int flags) throws XAException
	{
		try (PreparedStatement statement = connection.prepareStatement(RECOVER); ResultSet rows = statement.executeQuery())
		{
			Vector xids = new Vector();
			while (rows.next())
				xids.addElement(new BaseXid(rows.getInt(1), rows.getBytes(2), rows.getBytes(3)));
			return (Xid[])xids.toArray(new Xid[xids.size()]);
		}
		catch (SQLException exception)
		{
			throw error(exception);
		}
	}

	protected boolean setTransactionTimeout(int seconds) throws XAException
	{
		return check(call("xa_settimeout(?)", null, Integer.valueOf(seconds))) == XAResource.XA_OK;
	}

	protected int getTransactionTimeout() throws XAException
	{
		return call("xa_gettimeout", null);
	}

	/** server_port_SID, e.g. "host_1521_ORCL". */
	protected String getRmIdentification() throws XAException
	{
		return connectProps.get("serverName") + "_" + connectProps.get("portNumber") + "_" + connectProps.get("SID");
	}

	/** Runs {? = call sys.dbms_xa.function} with the xid (unless null), then the values bound in order; its result. */
	private int call(String function, Xid xid, Object... values) throws XAException
	{
		try (CallableStatement statement = connection.prepareCall("{? = call sys.dbms_xa." + function + "}"))
		{
			statement.registerOutParameter(1, Types.INTEGER);
			int i = 2;
			if (xid != null)
			{
				statement.setInt(i++, xid.getFormatId());
				statement.setBytes(i++, xid.getGlobalTransactionId());
				statement.setBytes(i++, xid.getBranchQualifier());
			}
			for (Object value : values)
				statement.setObject(i++, value);
			statement.execute();
			return statement.getInt(1);
		}
		catch (SQLException exception)
		{
			throw error(exception);
		}
	}

	/** XA_OK and XA_RDONLY are returned; any other code is thrown. */
	private static int check(int code) throws XAException
	{
		if (code != XAResource.XA_OK && code != XAResource.XA_RDONLY)
			throw new XAException(code);
		return code;
	}

	private static XAException error(SQLException exception)
	{
		XAException xaException = new XAException(exception.getMessage());
		xaException.errorCode = XAException.XAER_RMERR;
		xaException.initCause(exception);
		return xaException;
	}
}
