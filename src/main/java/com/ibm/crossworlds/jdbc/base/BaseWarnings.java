package com.ibm.crossworlds.jdbc.base;

import java.sql.SQLWarning;

/**
 * Collects the SQLWarnings of a connection, statement or result set as one chain.
 */
public class BaseWarnings
{
	private static String footprint = "$Revision:   1.0.0.0  $";

	private SQLWarning first;

	public synchronized void add(SQLWarning warning)
	{
		if (first == null)
			first = warning;
		else
			first.setNextWarning(warning);
	}

	public void add(String message, String sqlState, int vendorCode)
	{
		add(new SQLWarning(message, sqlState, vendorCode));
	}

	/** The first warning of the chain, or null. */
	public SQLWarning get()
	{
		return first;
	}

	public synchronized void clear()
	{
		first = null;
	}
}
