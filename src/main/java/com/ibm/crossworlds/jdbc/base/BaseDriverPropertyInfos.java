package com.ibm.crossworlds.jdbc.base;

import java.sql.DriverPropertyInfo;
import java.util.Vector;

/**
 * The properties a driver accepts, with descriptions, defaults and choices, in the order the
 * driver declares them.
 */
public class BaseDriverPropertyInfos
{
	private static String footprint = "$Revision:   1.0.0.0  $";

	private Vector infos = new Vector();

	public void put(String name, String description, String defaultValue, String[] choices, boolean required)
	{
		DriverPropertyInfo info = new DriverPropertyInfo(name, defaultValue);
		info.description = description;
		info.choices = choices;
		info.required = required;
		infos.addElement(info);
	}

	public int size()
	{
		return infos.size();
	}

	/** Entry index, 0-based. */
	public DriverPropertyInfo get(int index)
	{
		return (DriverPropertyInfo)infos.elementAt(index);
	}
}
