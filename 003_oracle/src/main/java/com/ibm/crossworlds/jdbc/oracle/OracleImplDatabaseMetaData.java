package com.ibm.crossworlds.jdbc.oracle;

import com.ibm.crossworlds.jdbc.base.BaseImplDatabaseMetaData;

import java.sql.SQLException;

/**
 * What DatabaseMetaData asks of the Oracle driver; OracleConnection fills in the server version.
 */
public class OracleImplDatabaseMetaData extends BaseImplDatabaseMetaData
{
	private static String footprint = "$Revision:   1.0.0.0  $";

	public String getDatabaseProductName() throws SQLException
	{
		return "Oracle";
	}
}
