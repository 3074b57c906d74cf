package com.ibm.crossworlds.jdbc.base;

import java.sql.BatchUpdateException;
import java.sql.SQLException;
import java.util.Vector;

/**
 * Driver side of one statement. The framework drives it as follows:
 * <ul>
 * <li>setSQL with the parsed SQL (escapes already translated), then prepare() for a
 * PreparedStatement or CallableStatement when getRequiredSQLProcessing has bit 1 set.</li>
 * <li>parameterSets is set before each execute: null when the SQL has no markers, element 0
 * the bound parameters; for executeBatch one element per added set.</li>
 * <li>execute(), then getNextResultType() until it answers 1: 2 means a result set
 * (getNextResultSet, then setImplStatement on it), 3 an update count
 * (getNextRowsAffectedCount). Once 1 is answered, output parameters are in
 * parameterSets[0].get(i, 2).</li>
 * <li>executeBatch() then getBatchRowsAffectedCount() when supportsBatchParameters() is
 * true; otherwise the framework executes each set by itself.</li>
 * <li>reset() before executing again; close() when the statement is closed.</li>
 * </ul>
 */
public abstract class BaseImplStatement
{
	private static String footprint = "$Revision:   1.0.0.0  $";

	/** the connection the statement runs on */
	public BaseImplConnection implConnection;
	/**
	 * Non-zero while the statement runs a DatabaseMetaData query: the code of the
	 * DatabaseMetaData method (see BaseDatabaseMetaData).
	 */
	public int databaseMetaDataResultSet;
	/** warnings of the statement; Statement.getWarnings reads them */
	protected BaseWarnings warnings = new BaseWarnings();
	/** the SQL last given to setSQL */
	protected BaseSQL sql;
	/** BaseParameters sets, or null when the SQL has no parameter markers */
	protected Vector parameterSets;
	/** Statement.setMaxFieldSize; 0 until set */
	protected int maxFieldSize;
	/** Statement.setFetchSize; 0 lets the driver choose */
	protected int fetchSize;
	/** Statement.setMaxRows; 0 means no limit */
	protected int maxRows;

	protected void setSQL(BaseSQL sql)
	{
		this.sql = sql;
	}

	public int getMaxRows()
	{
		return maxRows;
	}

	/** Drops whatever is left of the previous execution. */
	public void reset() throws SQLException
	{
	}

	public void close() throws SQLException
	{
	}

	public abstract void cancel() throws SQLException;

	/** Bit 1: prepare() is called for prepared statements. */
	public abstract int getRequiredSQLProcessing(String driverName);

	public void prepare() throws SQLException
	{
	}

	public abstract void execute() throws SQLException;

	public void executeBatch() throws SQLException, BatchUpdateException
	{
	}

	public int[] getBatchRowsAffectedCount() throws SQLException
	{
		return new int[0];
	}

	/**
	 * With null, the description of the current (or, before execute, the coming) result set.
	 * Otherwise the framework's description of a DatabaseMetaData result, with what the driver
	 * knows copied in.
	 */
	public abstract BaseColumns describeColumns(BaseColumns resultSetDescription) throws SQLException;

	/** 1 no more results, 2 a result set, 3 an update count. */
	public abstract int getNextResultType() throws SQLException;

	public abstract BaseImplResultSet getNextResultSet() throws SQLException;

	public abstract int getNextRowsAffectedCount() throws SQLException;

	/** true when the driver scrolls result sets of this type itself. */
	public boolean supportsScrolling(int resultSetType)
	{
		return false;
	}

	/** true when executeBatch runs every parameter set itself. */
	public boolean supportsBatchParameters()
	{
		return false;
	}
}
