package com.ibm.crossworlds.jdbc.base;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.sql.SQLException;

/**
 * Driver side of one result set. The framework positions it with fetchAtPosition and reads
 * column values with getData, converting the returned BaseData to what the caller asked for.
 */
public abstract class BaseImplResultSet
{
	private static String footprint = "$Revision:   1.0.0.0  $";

	/** the statement that produced the rows */
	protected BaseImplStatement implStatement;
	/** builds SQLExceptions; set with the statement */
	protected BaseExceptions exceptions;

	public void setImplStatement(BaseImplStatement implStatement)
	{
		this.implStatement = implStatement;
		if (implStatement != null && implStatement.implConnection != null)
			exceptions = implStatement.implConnection.exceptions;
	}

	/** Clears the state of the last use, so the object can be reused. */
	public void reset()
	{
	}

	public void close() throws SQLException
	{
	}

	/**
	 * 1: each column of a row may be read once, in order; 2: columns may be read in any
	 * order and again.
	 */
	public int getColumnAccess()
	{
		return 1;
	}

	/** Whether this object may be used for the next result of a multiple-result execute. */
	protected boolean setupForNextResultSetInMultipleResult() throws SQLException
	{
		return false;
	}

	/**
	 * Makes row position (1-based) the current row; false when there is no such row. For a
	 * result set the driver does not scroll, position is always the row after the current one.
	 */
	public abstract boolean fetchAtPosition(int position) throws SQLException;

	/**
	 * Number of rows, for a result set the driver scrolls itself (last, afterLast and negative
	 * absolute positions); -1 when unknown.
	 */
	public int getRowCount() throws SQLException
	{
		return -1;
	}

	/**
	 * Value of column (1-based) of the current row. targetType is the BaseData type code the
	 * caller wants; the result may hold another type, which the framework converts. The
	 * returned object may be reused by the next call.
	 */
	public abstract BaseData getData(int column, int targetType) throws SQLException;

	/** Spools a LOB handle of a row the framework caches. */
	public void writeBlob(RandomAccessFile dest, BaseImplBlob blob) throws SQLException, IOException
	{
		throw new IOException("Blob spooling not supported");
	}

	public BaseImplBlob readBlob(RandomAccessFile src) throws SQLException, IOException
	{
		throw new IOException("Blob spooling not supported");
	}

	public void writeClob(RandomAccessFile dest, BaseImplClob clob) throws SQLException, IOException
	{
		throw new IOException("Clob spooling not supported");
	}

	public BaseImplClob readClob(RandomAccessFile src) throws SQLException, IOException
	{
		throw new IOException("Clob spooling not supported");
	}
}
