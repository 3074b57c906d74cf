package com.ibm.crossworlds.jdbc.base;

import java.util.Enumeration;
import java.util.Properties;

/**
 * The properties a connection is opened with. Names are case-insensitive.
 */
public class BaseConnectionProperties
{
	private static String footprint = "$Revision:   1.0.0.0  $";

	private Properties properties = new Properties();

	public void put(String name, String value)
	{
		if (value == null)
			properties.remove(name.toLowerCase());
		else
			properties.put(name.toLowerCase(), value);
	}

	/** The value, or null when the property is not set. */
	public String get(String name)
	{
		return properties.getProperty(name.toLowerCase());
	}

	/** Names of the properties set, lower-cased. */
	public Enumeration names()
	{
		return properties.propertyNames();
	}
}
