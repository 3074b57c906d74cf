package com.ibm.crossworlds.jdbcx.oracle;

import com.ibm.crossworlds.jdbcx.base.BaseDataSource;
import com.ibm.crossworlds.jdbcx.base.BaseDataSourceFactory;

import javax.naming.Reference;

public class OracleDataSourceFactory extends BaseDataSourceFactory 
{
	private static String footprint =
		"$Revision:   3.2.1.0  $";

	protected void implLoadProperties (Reference aReference, BaseDataSource aBaseDataSource)
	{
		OracleDataSource odsObject = (OracleDataSource)aBaseDataSource;
		
		try
		{
			// Reference.get returns null for a missing key, so getContent throws and the catch
			// leaves this property unassigned; each property has its own try.
			odsObject.SID = (String)aReference.get ("SID").getContent ();
		}
		catch (NullPointerException exc)
		{
			// Ignore
		}
		try
		{
			odsObject.refCursorSupportString =
				(String)aReference.get("refCursorSupport")
				.getContent ();
		}
		catch (NullPointerException exc)
		{
			// Ignore
		}
		try
		{
			odsObject.FetchTSWTZasTimestampString = 
				(String)aReference.get("FetchTSWTZasTimestamp")
				.getContent();
		}
		catch (NullPointerException exc)
		{
			// Ignore
		}

	}

}
