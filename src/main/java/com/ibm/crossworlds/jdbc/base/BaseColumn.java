package com.ibm.crossworlds.jdbc.base;

import java.sql.ResultSetMetaData;
import java.sql.Types;

/**
 * Description of one result column, as ResultSetMetaData reports it.
 */
public class BaseColumn
{
	private static String footprint = "$Revision:   1.0.0.0  $";

	/** java.sql.Types value */
	public int type;
	public String typeName;
	public String name;
	public String label;
	public String tableName;
	public String schemaName;
	public String catalogName;
	public int precision;
	public int scale;
	public int displaySize;
	/** ResultSetMetaData.columnNoNulls, columnNullable or columnNullableUnknown */
	public int isNullable;
	/** 1 when the column may be used in a WHERE clause */
	public int isSearchable;
	public boolean isCaseSensitive;
	public boolean isSigned;
	public boolean isWritable;
	public boolean isAutoIncrement;
	public boolean isCurrency;
	/** a column the driver reads but does not show (count(1) leaves it out) */
	public boolean isHidden;

	public BaseColumn()
	{
		initializeFields();
	}

	public void initializeFields()
	{
		type = Types.VARCHAR;
		typeName = "";
		name = "";
		label = "";
		tableName = "";
		schemaName = "";
		catalogName = "";
		precision = 0;
		scale = 0;
		displaySize = 0;
		isNullable = ResultSetMetaData.columnNullableUnknown;
		isSearchable = 1;
		isCaseSensitive = false;
		isSigned = false;
		isWritable = false;
		isAutoIncrement = false;
		isCurrency = false;
		isHidden = false;
	}

	/** Sets the java.sql.Types value and whether values of the type carry a sign. */
	public void setType(int type)
	{
		this.type = type;
		switch (type)
		{
			case Types.TINYINT:
			case Types.SMALLINT:
			case Types.INTEGER:
			case Types.BIGINT:
			case Types.REAL:
			case Types.FLOAT:
			case Types.DOUBLE:
			case Types.DECIMAL:
			case Types.NUMERIC:
				isSigned = true;
				break;
			default:
				isSigned = false;
				break;
		}
	}
}
