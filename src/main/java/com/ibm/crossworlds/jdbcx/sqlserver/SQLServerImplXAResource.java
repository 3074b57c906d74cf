package com.ibm.crossworlds.jdbcx.sqlserver;

import com.ibm.crossworlds.jdbc.base.BaseClassUtility;
import com.ibm.crossworlds.jdbc.base.BaseConnection;
import com.ibm.crossworlds.jdbc.base.BaseConnectionProperties;
import com.ibm.crossworlds.jdbc.base.BaseExceptions;
import com.ibm.crossworlds.jdbc.sqlserver.SQLServerConnection;
import com.ibm.crossworlds.jdbc.sqlserver.tds.TDSDTCRequest;
import com.ibm.crossworlds.jdbcx.base.BaseImplXAResource;
import com.ibm.crossworlds.jdbcx.base.BaseXid;
import com.ibm.crossworlds.util.UtilDebug;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Types;

import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

/**
 * XA resource that runs the master..xp_jdbc_* extended stored procedures on its own connection and
 * enlists the application connection using the cookie that xp_jdbc_start returns.
 */
public class SQLServerImplXAResource extends BaseImplXAResource{
	private static String footprint = "$Revision:   3.3.2.0  $";
	//
	// XA xp name
	//
	static final short XA_OPEN = 0;
	static final short XA_CLOSE = 1;
	static final short XA_START = 2;
	static final short XA_END = 3;
	static final short XA_PREPARE = 4;
	static final short XA_COMMIT = 5;
	static final short XA_ROLLBACK = 6;
	static final short XA_FORGET = 7;
	static final short XA_RECOVER = 8;
	
	/**
	 * Parameter 1 is always the integer return code; the remaining parameters depend on the
	 * operation, as bound in executeXaRpc.
	 */
	static final String[] XP_XA = 
	{
		"{? = call master..xp_jdbc_open}",
		"{? = call master..xp_jdbc_close}",
		"{? = call master..xp_jdbc_start (?, ?, ?)}",
		"{? = call master..xp_jdbc_end (?, ?)}",
		"{? = call master..xp_jdbc_prepare (?, ?)}",
		"{? = call master..xp_jdbc_commit (?, ?)}",
		"{? = call master..xp_jdbc_rollback (?, ?)}",
		"{? = call master..xp_jdbc_forget (?, ?)}",
		"{? = call master..xp_jdbc_recover (?, ?)}"
	};

	// the transaction timeout interval in seconds.
	int timeout; 
	// connection parameters
	BaseConnectionProperties connectProps; 
	SQLServerDataSource ds;
	
	// connection used to call the XA extended stored procedures
	SQLServerConnection txnConn;
	
	// set after a successful xp_jdbc_recover returns
	int nXids; 
	byte[] xidBytes;
	// set after a successful xp_jdbc_start, and only the cookie
	// returns. This cookie is used to enlist with DTC.
	byte[] cookie;
	boolean enlisted = false;
	/**
	 * Decides when unenlist runs: after end on other versions, after commit, rollback or forget on
	 * 7.0.
	 */
	boolean isServer7 = true;
	
	// this is used to enlist with DTC
	TDSDTCRequest request = null;
	SQLException sqlEx = null;

	boolean startedWithJoin = false;

	public SQLServerImplXAResource(SQLServerDataSource ds, BaseConnection connection){
		super();
		super.connection = connection;
		connectProps = connection.getConnectProperties();
		this.ds=ds;
	}

	// methods that an implXAResource must implement:
	protected void open() throws SQLException
	{
		txnConn = new SQLServerConnection();
		txnConn.open(connectProps,
			       new BaseExceptions (BaseClassUtility.getRootName (this.toString(), "ImplXAResource")),
			       new UtilDebug());
		
		txnConn.setTransactionIsolation(2112);
	
	    String serverVersion = 
        txnConn.getMetaData().getDatabaseProductVersion();

		// SQL Server 7.0 reports a version string that starts with
		// "Microsoft SQL Server  7.00"
		isServer7 = false;
		// The match is exact, including the two spaces before the version number.
		if (serverVersion.startsWith("Microsoft SQL Server  7.00")) 
		{
			isServer7 = true;
		}

	    
	    //create the TDS DTC request object
	    request = ((SQLServerConnection)super.connection).createTDSDTCRequest();
	    
	    try 
	    {
			executeXaRpc(XA_OPEN);
	    } 
	    catch (XAException xae) 
	    {
	    	// The SQLException kept by executeXaRpc is preferred, so the caller sees the server's
	    	// error instead of the XA wrapper.
	    	if(sqlEx != null)
	      		throw sqlEx;
	      	else
	      		throw new SQLException(xae.getMessage());
	    }
	    
	}
	protected void close() throws SQLException
	{
		try 
		{
			executeXaRpc(XA_CLOSE);
		} 
		catch (XAException xae) 
		{
			throw new SQLException("xa_close failed, returns " + xae.errorCode);
    
		} 
		finally 
		{
		    // The transaction connection is closed even when xa_close fails.
		    request = null;
		    txnConn.close();
		    txnConn = null;
		}
	}
	
	protected void start (Xid xid, int flags)
			throws XAException
	{
	    // synchronization is handled at the caller.
	
	    // A new transaction cannot be started unless all previous transaction branches
	    // in the connection have committed or rolled back.
	    // Joining an existing enlisted transaction is ok.
	    if (enlisted && 
	        flags == XAResource.TMNOFLAGS) 
	    {
	    	XAException lse = 
	    	new XAException("Transaction has to commit/rollback " +
	                                     	"before another transaction starts.");
	    	lse.errorCode = XAException.XAER_PROTO;
	    	throw lse;
	    }	    
	    
	    // Remembered so end can tolerate a resource error for a branch that joined.
	    startedWithJoin = ((flags & XAResource.TMJOIN) != 0);
	    
	    executeXaRpc(XA_START, xid, flags);
	    
	    // Must follow the XA_START call, which stores the cookie enlist sends.
	    enlist();
	}

	protected void end(Xid xid, int flags)
	throws XAException 
	{
		// synchronization, disassociation are handled at the caller.
		try 
		{
			executeXaRpc(XA_END, xid, flags);
	        if (isServer7 == false) 
	        {
	        	unenlist();
	        }
		} 
		catch(XAException xaEx) 
		{ 
		    // a resource error is ignored for a branch that was started with TMJOIN
		    if(!startedWithJoin || 
		       xaEx.errorCode != XAException.XAER_RMERR)
				throw xaEx;
		} 
	}
	
    /**
     * The procedure's non-negative result is returned as the vote; negative results have already
     * become an XAException.
     */
    protected int prepare (Xid xid)
    throws XAException 
    {
        return executeXaRpc(XA_PREPARE, xid, 0);
    }
    
    protected void commit (Xid xid, boolean onePhase)
    throws XAException {
      // synchronization, disassociation are handled at the caller.
      //
      if (onePhase) 
          executeXaRpc(XA_COMMIT, xid, XAResource.TMONEPHASE);
      else 
          executeXaRpc(XA_COMMIT, xid, XAResource.TMNOFLAGS);
      
      if (isServer7 == true) 
          unenlist();
    }
    
    protected void rollback(Xid xid) 
    throws XAException 
    {
        executeXaRpc(XA_ROLLBACK, xid, XAResource.TMNOFLAGS);
        if (isServer7 == true) 
          unenlist();
    }
    
    protected void forget(Xid xid)
    throws XAException 
    {
      executeXaRpc(XA_FORGET, xid, XAResource.TMNOFLAGS);
      if (isServer7 == true) 
          unenlist();
    }
    
    protected Xid[] recover(int flags)
	throws XAException 
	{
	    // synchronization, disassociation are handled at the caller.
	    //
	    
	    // call xp_jdbc_recover and get back a byte array in output parameter
	    // and the nXids as value 
	    // 
	    executeXaRpc(XA_RECOVER, null, flags);
	    
	    int offset = 0;
	    
	    // The buffer holds nXids records, each a 4-byte little-endian format id, one length byte
	    // each for gtrid and bqual, then both ids; e.g. gtrid 8 and bqual 4 bytes take 4+1+1+8+4 =
	    // 18 bytes.
	    BaseXid[] xids = new BaseXid[nXids];
	    // fill the Xids
	    for (int i=0; i<nXids; i++) 
	    {
		    // copy formatId from the first 4 byte 
		    int formatId = ((xidBytes[offset+0]&0xFF)<<0)+((xidBytes[offset+1]&0xFF)<<8)+((xidBytes[offset+2]&0xFF)<<16)
		    	+((xidBytes[offset+3]&0xFF)<<24);
	
		    offset += 4;
	    
		    byte gtridLength = xidBytes[offset];
		    offset++; 
		    byte bqualLength = xidBytes[offset]; 
		    offset++;
	
		    byte[] rawXid = new byte[gtridLength];
		    byte[] branchQualifier = new byte[bqualLength];
	
		    System.arraycopy(xidBytes, offset, rawXid, 0, gtridLength);
		    offset += gtridLength;
	
		    System.arraycopy(xidBytes, offset, branchQualifier, 0, bqualLength);
		    offset += bqualLength;
		    
		    xids[i] = new BaseXid(formatId, rawXid, branchQualifier) ;
		}
	    return xids ;
	}
	
	  protected boolean setTransactionTimeout (int seconds) 
	  throws XAException 
	  {
		    if (seconds < 0) 
		    	throw new XAException(XAException.XAER_INVAL);
		    timeout = seconds;
		    // The value is only stored, and false is returned to the caller.
		    return false;
	  }
		
	  protected int getTransactionTimeout()
	  throws XAException 
	  {
		  return timeout;
	  }
		
	  protected String getRmIdentification()
	  throws XAException 
	  {
		    // the resource manager is identified by server, port and database
		    String server = connectProps.get("serverName");
		    String port = connectProps.get("portNumber");
		    String db =  connectProps.get("databaseName");
	        // Yields server_port_database, e.g. "host_1433_pubs".
	        return new StringBuffer()
	              .append (server)
	              .append ("_")
	              .append (port)
	              .append ("_")
	              .append (db)
	              .toString();
	  }
	  
	  // call the extended stored procedure of an XA operation
	    private final int executeXaRpc(short op) throws XAException 
	    {
	        return executeXaRpc(op, null, 0);
	    }
	    
	  /**
	   * Each call uses a fresh statement on txnConn that is always closed. An SQLException is kept
	   * in sqlEx and rethrown as XAER_RMERR; a negative procedure result becomes an XAException
	   * whose error code is that result.
	   */
	  private final int executeXaRpc(short op, Xid xid, int flags) throws XAException 
	    {
		    //this will be set when a SQLException is thrown
		    sqlEx=null;
		    // sqlEx is cleared just above so a caller sees only this call's failure.
		    CallableStatement cstmt = null;	
		    int ret = 0;
		    try 
		    {
		      cstmt = txnConn.prepareCall(XP_XA[op]);
		      // shared by all operations
		      cstmt.registerOutParameter(1, Types.INTEGER);
		      switch (op) 
		      {
		        case XA_OPEN:
		          break;
		        case XA_CLOSE:
		          break;
		        case XA_START:
		          // XA_START adds the cookie output at position 4, then shares the xid and flags
		          // binding with the following cases.
		          cstmt.registerOutParameter(4, Types.BINARY);
		          //intentional fall through
		          
		        case XA_END:
		        case XA_PREPARE:
		        case XA_COMMIT:
		        case XA_ROLLBACK:
		        case XA_FORGET:
		          cstmt.setBytes(2, getXidBytes(xid));
		          cstmt.setInt(3, flags);
		          break;
		        case XA_RECOVER:
		          cstmt.setInt(2, flags);
		          cstmt.registerOutParameter(3, Types.BINARY);
		          break;
		      }
		      cstmt.executeUpdate();
		  	  ret = cstmt.getInt(1);
		  	  switch(op) 
		  	  {
		        case XA_START:
		          cookie = cstmt.getBytes(4);
		          break;          
		        case XA_RECOVER:
		          // set the number of Xids that was returned here
		          nXids = ret;
		          xidBytes = cstmt.getBytes(3);
		          break;
		      }
		    }
		    catch (SQLException ex) 
		    {
		      sqlEx = ex;
		    } 
		    finally 
		    {
		  	    // set sql exception into one XA exception and throw
		  	    try 
		  	    {
		  		   if (cstmt !=null) 
		  		   {
		  		       cstmt.close();
		  		   }
		  	    } 
		  	    catch (SQLException ignore) {} 
		  	    finally 
		  	    {
		  		   // Thrown after the close attempt, so a failure while closing never hides the
		  		   // original error.
		  		   if (sqlEx != null) 
		  		   {
		  			  XAException xae = new XAException(sqlEx.getMessage());
		  			  xae.errorCode = XAException.XAER_RMERR;
		  			  throw xae;
		  		   }
		  	    }
		    }
		  verifyReturnCode("", ret);
	      return ret;
	   }
	  // if the return code from xp_jdbc_<operation> is < 0, 
	  // xa exception is thrown with the error code and error message
	  private final void verifyReturnCode(String errMsg, int errCode)throws XAException 
	  {
		    if (errCode >= 0) 
		    {
		      return;
	        }
	        XAException xae = new XAException(errMsg);
	        xae.errorCode = errCode;
	        throw xae;
	   }
	  // byte array structure of an XID parameter passed to the server
	 // ----------------------------------------------------------------
	 // | Format Id |Gtx. length|BqxLength| gtx ... | bqx .... |
	 // | 0         |         4 |5       |
	 // ----------------------------------------------------------------
	 //  = 6 bytes
	 // 
	 private byte[] getXidBytes(Xid xid)
	    {
	        // The format id is written low byte first, e.g. 0x01020304 becomes 04 03 02 01, and
	        // each length takes one byte; a 64-byte gtrid with a 16-byte bqual gives 6+64+16 = 86
	        // bytes.
	        int formatId = xid.getFormatId();
	        byte[] rawXid = xid.getGlobalTransactionId();
	        byte[] branchQualifier = xid.getBranchQualifier();	
	        byte[] bytes = new byte[6 + rawXid.length + branchQualifier.length];
	        
		   // copy format id in a LSB byte order	
		   bytes[0] = (byte) ((formatId >>> 0) & 0xFF);
		   bytes[1] = (byte) ((formatId >>> 8) & 0xFF);
		   bytes[2] = (byte) ((formatId >>> 16) & 0xFF);
		   bytes[3] = (byte) ((formatId >>> 24) & 0xFF);
		   
		   // gtx length
		   bytes[4] = (byte)rawXid.length;
		   
		   // bqx length
		   bytes[5] = (byte)branchQualifier.length;
		   
		   // copy gtx
		   System.arraycopy(rawXid, 0, bytes, 6, rawXid.length);
		   
		   // copy branchQualifier
		   System.arraycopy(branchQualifier, 0, 
		   	bytes, 6 + rawXid.length, branchQualifier.length);
		   	
		   return bytes;
	   }
		
	void enlist() throws XAException 
	{
	    // A start with TMJOIN reaches here already enlisted, so the cookie is sent only once per
	    // enlistment.
	    if (enlisted) 
	    {
	    	return;
	    }
	    try 
	    {
			int oldIsolationLevel = 
			super.connection.getTransactionIsolation();
			// enlisting may change the isolation level, so it is set again
			// afterwards unless it was serializable
		
			request.enlistConnection(cookie);
		
			if(oldIsolationLevel !=
				Connection.TRANSACTION_SERIALIZABLE)

				super.connection.setTransactionIsolation(oldIsolationLevel);
		
		    enlisted = true;
	    } 
	    catch (SQLException sqlEx) 
	    {
	    	XAException xae = new XAException(sqlEx.getMessage());
			xae.errorCode = XAException.XAER_RMERR;
			throw xae;
	    }
	}
		
	void unenlist() throws XAException 
	{
	    try 
	    {
	    	request.unenlistConnection();
	    	// The flag is cleared only on success, so after a failed unenlist start still refuses
	    	// TMNOFLAGS.
	    	enlisted = false;
	    } 
	    catch (SQLException sqlEx) 
	    {
	        XAException xae = new XAException(sqlEx.getMessage());
	        xae.errorCode = XAException.XAER_RMERR;
	        throw xae;
	  }   
	}
				
}
