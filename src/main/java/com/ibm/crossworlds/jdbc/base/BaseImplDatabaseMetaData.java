package com.ibm.crossworlds.jdbc.base;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Vector;

/**
 * Driver side of DatabaseMetaData: what BaseDatabaseMetaData cannot answer by itself.
 * BaseConnection.getMetaData creates it through createImplDatabaseMetaData and then sets
 * connection.
 */
public abstract class BaseImplDatabaseMetaData
{
	private static String footprint = "$Revision:   1.0.0.0  $";

	/** the connection the metadata describes */
	public BaseConnection connection;
	/** server version text; used when not null */
	public String databaseProductVersion;
	/** server major and minor version; used when not null */
	public Integer databaseMajorVersion;
	public Integer databaseMinorVersion;

	public abstract String getDatabaseProductName() throws SQLException;

	public String getDatabaseProductVersion() throws SQLException
	{
		return databaseProductVersion;
	}

	public int getDatabaseMajorVersion() throws SQLException
	{
		return (databaseMajorVersion == null) ? 0 : databaseMajorVersion.intValue();
	}

	public int getDatabaseMinorVersion() throws SQLException
	{
		return (databaseMinorVersion == null) ? 0 : databaseMinorVersion.intValue();
	}

	/** Comma-separated keywords beyond SQL92. */
	public String getSQLKeywords()
	{
		return "";
	}

	public String getNumericFunctions()
	{
		return "";
	}

	public String getStringFunctions()
	{
		return "";
	}

	public String getSystemFunctions()
	{
		return "";
	}

	public String getTimeDateFunctions()
	{
		return "";
	}

	public String getSchemaTerm()
	{
		return "schema";
	}

	public String getProcedureTerm()
	{
		return "procedure";
	}

	public String getCatalogTerm()
	{
		return "catalog";
	}

	public boolean supportsCatalogs()
	{
		return false;
	}

	public boolean supportsTransactionIsolationLevel(int level)
	{
		return level == Connection.TRANSACTION_READ_COMMITTED;
	}

	/**
	 * The SQL (? markers, escapes allowed) whose result is that of DatabaseMetaData method code
	 * (codes in BaseDatabaseMetaData), its columns in JDBC order; null when the driver has none,
	 * and the result is empty. arguments holds the method's arguments in declaration order
	 * (String, Integer, Boolean, String[]; null where the caller passed null); the driver may
	 * rewrite it so that element i is bound to marker i + 1.
	 */
	public String getMetaDataSQL(int code, Vector arguments) throws SQLException
	{
		return null;
	}
}
