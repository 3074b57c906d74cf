/*
 * Oracle-specific XA data source. It holds a SID and two string options, adds each non-null one to
 * a JNDI Reference under the same names the factory reads back, joins them into a
 * semicolon-separated name=value string, and wraps each connection in an Oracle XA resource.
 */
package com.ibm.crossworlds.jdbcx.oracle;

import com.ibm.crossworlds.jdbc.base.BaseConnection;
import com.ibm.crossworlds.jdbcx.base.BaseImplXAResource;
import com.ibm.crossworlds.jdbcx.base.BaseXADataSource;

import java.sql.SQLException;

import javax.naming.Reference;
import javax.naming.StringRefAddr;

public class OracleDataSource extends BaseXADataSource 
{
	private static String footprint =
		"$Revision:   3.2.1.0  $";

	/**
	 * Package-private so OracleDataSourceFactory, in the same package, can assign these fields
	 * directly when rebuilding from a Reference.
	 */
	String SID;
	String refCursorSupportString;
	String FetchTSWTZasTimestampString;

	public OracleDataSource()
	{
		super.setPortNumber (1521);
	}

	public String getSID ()
	{
		return SID;
	}

	public String getFetchTSWTZasTimestamp() {
	    return FetchTSWTZasTimestampString;
	}

	public String getrefCursorSupport() {
	    return refCursorSupportString;
	}

	public void setFetchTSWTZasTimestamp(String state) {
	    FetchTSWTZasTimestampString = state;
	}

	public void setrefCursorSupport(String state) {
	    refCursorSupportString = state;
	}

	public void setSID (String SID)
	{
		this.SID = SID;
	}

	/**
	 * A null property adds no address, so the factory's lookup for that name finds nothing and
	 * leaves the field unset.
	 */
	protected void implAddProperties(Reference aReference)
	{
		if (SID != null) 
		{
		    aReference.add(new StringRefAddr("SID", SID));
		}
		    if (refCursorSupportString != null) {
			aReference.add(new StringRefAddr("refCursorSupport", 
							 refCursorSupportString));
		    }
		    if(FetchTSWTZasTimestampString != null) {
			aReference.add(new StringRefAddr("FetchTSWTZasTimestamp",
							FetchTSWTZasTimestampString));
		    }
	}

	protected String implGetPropertyNameValuePairs() 
	throws SQLException
	 {
	 String  result = null;

	 if (SID != null) 
	 {
		 result = "SID=" + SID;
	 }
	 if (refCursorSupportString != null) {
	     // The "" branch avoids a leading separator; SID "orcl" plus option "true" gives
	     // "SID=orcl;refCursorSupport=true".
	     result = (result == null ? "" : result + ";") + "refCursorSupport=" + refCursorSupportString;
	 }
	 if(FetchTSWTZasTimestampString != null) {
	     result = (result == null ? "" : result + ";") + "FetchTSWTZasTimestamp=" + 
		 FetchTSWTZasTimestampString;
	 }
	 // Null when none of the three properties is set.
	 return result;
	 }

	protected BaseImplXAResource createImplXAResource (BaseConnection aConnection)
	{
		return new OracleImplXAResource (aConnection);
	}
}
