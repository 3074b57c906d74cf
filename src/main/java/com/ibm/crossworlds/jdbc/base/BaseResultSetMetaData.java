/*
 * Answers JDBC metadata queries about a result's columns from a BaseColumns description. Every
 * per-column method first passes its 1-based index through column(), which rejects out-of-range
 * indexes, and then returns or derives one field of the BaseColumn found. The column count and the
 * index check both use columns.count(1), so they agree on which indexes are valid.
 */
package com.ibm.crossworlds.jdbc.base;

import java.sql.ResultSetMetaData;
import java.sql.SQLException;

import static com.ibm.crossworlds.jdbc.base.BaseExceptions.getFeatureNotSupported;

/**
 * java.sql.ResultSetMetaData from the BaseColumns the driver describes; hidden columns are
 * left out.
 */
public class BaseResultSetMetaData implements ResultSetMetaData
{
	private static String footprint = "$Revision:   1.0.0.0  $";

	/** Java class of each BaseData type code */
	private static final String[] CLASS_NAMES = {null, null, "[B", null, "java.lang.Integer", "java.lang.Long",
		"java.lang.Float", "java.lang.Double", "java.math.BigDecimal", "java.lang.Boolean", "java.lang.String",
		"java.sql.Date", "java.sql.Time", "java.sql.Timestamp", null, null, null, null, null, "java.sql.Blob", "java.sql.Clob"};

	/**
	 * Shared by every accessor; the constructor stores it and nothing here changes it afterwards.
	 */
	private BaseColumns columns;
	private BaseExceptions exceptions;

	BaseResultSetMetaData(BaseColumns columns, BaseExceptions exceptions)
	{
		this.columns = columns;
		this.exceptions = exceptions;
	}

	/**
	 * Valid indexes run from 1 to columns.count(1): with three columns, 0 and 4 throw
	 * INVALID_COLUMN_INDEX carrying the index as text, while 1 to 3 go on to columns.get.
	 */
	private BaseColumn column(int index) throws SQLException
	{
		if (index < 1 || index > columns.count(1))
			throw exceptions.getException(BaseLocalMessages.INVALID_COLUMN_INDEX, new String[] {String.valueOf(index)});
		return columns.get(index);
	}

	public int getColumnCount()
	{
		return columns.count(1);
	}

	public boolean isAutoIncrement(int index) throws SQLException
	{
		return column(index).isAutoIncrement;
	}

	public boolean isCaseSensitive(int index) throws SQLException
	{
		return column(index).isCaseSensitive;
	}

	public boolean isSearchable(int index) throws SQLException
	{
		// The stored value is an int, so any nonzero value counts as searchable.
		return column(index).isSearchable != 0;
	}

	public boolean isCurrency(int index) throws SQLException
	{
		return column(index).isCurrency;
	}

	public int isNullable(int index) throws SQLException
	{
		return column(index).isNullable;
	}

	public boolean isSigned(int index) throws SQLException
	{
		return column(index).isSigned;
	}

	public int getColumnDisplaySize(int index) throws SQLException
	{
		return column(index).displaySize;
	}

	/** The label, or the name when the driver gives no label. */
	public String getColumnLabel(int index) throws SQLException
	{
		BaseColumn column = column(index);
		// An empty label falls back to the name, just as a null one does: label "" with name "ID"
		// gives "ID".
		return (column.label == null || column.label.length() == 0) ? column.name : column.label;
	}

	public String getColumnName(int index) throws SQLException
	{
		return column(index).name;
	}

	public String getSchemaName(int index) throws SQLException
	{
		return column(index).schemaName;
	}

	public int getPrecision(int index) throws SQLException
	{
		return column(index).precision;
	}

	public int getScale(int index) throws SQLException
	{
		return column(index).scale;
	}

	public String getTableName(int index) throws SQLException
	{
		return column(index).tableName;
	}

	public String getCatalogName(int index) throws SQLException
	{
		return column(index).catalogName;
	}

	public int getColumnType(int index) throws SQLException
	{
		return column(index).type;
	}

	public String getColumnTypeName(int index) throws SQLException
	{
		return column(index).typeName;
	}

	public boolean isReadOnly(int index) throws SQLException
	{
		// Derived as the negation of isWritable, so these two methods always return opposite
		// answers for a valid index.
		return !column(index).isWritable;
	}

	public boolean isWritable(int index) throws SQLException
	{
		return column(index).isWritable;
	}

	public boolean isDefinitelyWritable(int index) throws SQLException
	{
		// Called only for its index check, so a bad index still throws; a valid one always gives
		// false.
		column(index);
		return false;
	}

	/** The class getObject returns for the column. */
	public String getColumnClassName(int index) throws SQLException
	{
		// The column's type is mapped by BaseResultSet.code to a position in CLASS_NAMES;
		// positions holding null return null.
		return CLASS_NAMES[BaseResultSet.code(column(index).type)];
	}

	public <T> T unwrap(Class<T> type) throws SQLException
	{
		// Only types this object already is can be unwrapped; any other type throws the
		// feature-not-supported exception.
		if (type.isInstance(this))
			return type.cast(this);
		throw getFeatureNotSupported();
	}

	public boolean isWrapperFor(Class<?> type)
	{
		return type.isInstance(this);
	}
}
