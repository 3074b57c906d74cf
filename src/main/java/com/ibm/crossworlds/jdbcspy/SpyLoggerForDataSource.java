package com.ibm.crossworlds.jdbcspy;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.sql.SQLException;
import java.util.StringTokenizer;

import javax.transaction.xa.XAException;

/**
 * The spy log of a data source, chosen by its spy attributes "name=value;name=value":
 * log=System.out writes to standard output, log=(file)<path> appends to that file.
 */
public class SpyLoggerForDataSource
{
	private static String footprint = "$Revision:   1.0.0.0  $";

	private PrintWriter writer;

	private SpyLoggerForDataSource(PrintWriter writer)
	{
		this.writer = writer;
	}

	/** The logger the attributes ask for, or null when they name no log. */
	public static SpyLoggerForDataSource getLogger(String attributes) throws SQLException
	{
		for (StringTokenizer pairs = new StringTokenizer(attributes, ";"); pairs.hasMoreTokens(); )
		{
			String pair = pairs.nextToken().trim();
			if (!pair.regionMatches(true, 0, "log=", 0, 4))
				continue;
			String log = pair.substring(4).trim();
			if (log.equalsIgnoreCase("System.out"))
				return new SpyLoggerForDataSource(new PrintWriter(System.out));
			if (log.regionMatches(true, 0, "(file)", 0, 6))
			{
				try
				{
					return new SpyLoggerForDataSource(new PrintWriter(new FileWriter(log.substring(6), true)));
				}
				catch (IOException exception)
				{
					throw new SQLException("Cannot open the spy log " + log.substring(6) + ": " + exception.getMessage(), "08001", exception);
				}
			}
		}
		return null;
	}

	/** Writes one line and flushes it. */
	public synchronized void println(String line)
	{
		writer.println(line);
		writer.flush();
	}

	/** Writes an exception with its SQL state and error code, or its XA error code. */
	public void println(Throwable exception)
	{
		String line = "*** " + exception;
		if (exception instanceof SQLException)
			line += " (SQLState " + ((SQLException)exception).getSQLState() + ", error code " + ((SQLException)exception).getErrorCode() + ")";
		else if (exception instanceof XAException)
			line += " (error code " + ((XAException)exception).errorCode + ")";
		println(line);
	}
}
