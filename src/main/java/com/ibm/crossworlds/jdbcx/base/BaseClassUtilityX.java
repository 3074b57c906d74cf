package com.ibm.crossworlds.jdbcx.base;

import com.ibm.crossworlds.jdbc.base.BaseClassUtility;
import com.ibm.crossworlds.jdbc.base.BaseConnection;

import java.sql.SQLException;

/**
 * Finds the connection class of a data source by its name.
 */
public class BaseClassUtilityX
{
	private static String footprint = "$Revision:   1.0.0.0  $";

	/** com.ibm.crossworlds.jdbcx.<pkg>.<Root>DataSource gives a new com.ibm.crossworlds.jdbc.<pkg>.<Root>Connection. */
	public static BaseConnection getConnection(BaseDataSource dataSource) throws SQLException
	{
		return BaseClassUtility.getConnection(dataSource, "DataSource");
	}
}
