package com.ibm.crossworlds.jdbc.base;

import java.sql.SQLException;

/**
 * The driver's rows of a DatabaseMetaData result, read by position under the framework's
 * columns: columns past the driver's own are NULL. Closing it closes the statement that ran it.
 */
class BaseDatabaseMetaDataResultSet extends BaseImplResultSet
{
	private static String footprint = "$Revision:   1.0.0.0  $";

	private BaseImplResultSet rows;
	/** number of columns of the driver's result */
	private int count;
	private BaseStatement statement;

	BaseDatabaseMetaDataResultSet(BaseImplResultSet rows, int count, BaseStatement statement)
	{
		this.rows = rows;
		this.count = count;
		this.statement = statement;
	}

	public int getColumnAccess()
	{
		return rows.getColumnAccess();
	}

	public boolean fetchAtPosition(int position) throws SQLException
	{
		return rows.fetchAtPosition(position);
	}

	public BaseData getData(int column, int targetType) throws SQLException
	{
		return (column > count) ? new BaseData(null) : rows.getData(column, targetType);
	}

	public void close() throws SQLException
	{
		rows.close();
		statement.close();
	}
}
