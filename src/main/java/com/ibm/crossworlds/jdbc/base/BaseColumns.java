package com.ibm.crossworlds.jdbc.base;

import java.util.Vector;

/**
 * The ordered column descriptions of a result set.
 */
public class BaseColumns
{
	private static String footprint = "$Revision:   1.0.0.0  $";

	private Vector columns = new Vector();

	public void add(BaseColumn column)
	{
		columns.addElement(column);
	}

	/** Column index, 1-based. */
	public BaseColumn get(int index)
	{
		return (BaseColumn)columns.elementAt(index - 1);
	}

	/** kind 0: every column; kind 1: the columns that are not hidden. */
	public int count(int kind)
	{
		if (kind == 0)
			return columns.size();
		int visible = 0;
		for (int i = 0; i < columns.size(); i++)
			if (!((BaseColumn)columns.elementAt(i)).isHidden)
				visible++;
		return visible;
	}
}
