package com.ibm.crossworlds.jdbc.base;

import com.ibm.crossworlds.util.UtilTransliterator;

/**
 * One bound parameter: the value (BaseData), the SQL type it was bound or registered with and,
 * for output parameters, the scale.
 */
public class BaseParameter extends BaseData
{
	private static String footprint = "$Revision:   1.0.0.0  $";

	/** java.sql.Types value given by the setter or registerOutParameter */
	public int sqlType;
	/** scale given to setObject or registerOutParameter */
	public int scale;
	/** the driver's transliterator for character data, when it has set one */
	public UtilTransliterator transliterator;

	public BaseParameter(int sqlType, int type, Object data)
	{
		super(null);
		this.sqlType = sqlType;
		setData(type, data);
	}
}
