package com.ibm.crossworlds.jdbc.base;

import com.ibm.crossworlds.util.UtilException;

import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.SQLWarning;
import java.text.MessageFormat;
import java.util.Properties;

/**
 * Builds the SQLExceptions and SQLWarnings of one driver, with the message texts of that
 * driver (the 7xxx codes differ per driver) and of the framework (6xxx). The texts come from
 * Messages.properties and &lt;rootName&gt;Messages.properties beside this class, each entry
 * "code=SQLState text". The vendor code is the message code unless one is given.
 */
public class BaseExceptions
{
	private static String footprint = "$Revision:   1.0.0.0  $";

	/** framework texts only; used where a caller passes no BaseExceptions */
	static final BaseExceptions FRAMEWORK = new BaseExceptions(null);

	private Properties texts = new Properties();

	public BaseExceptions(String rootName)
	{
		load("Messages.properties");
		if (rootName != null)
			load(rootName + "Messages.properties");
	}

	private void load(String name)
	{
		try (InputStream in = BaseExceptions.class.getResourceAsStream(name))
		{
			if (in != null)
				texts.load(in);
		}
		catch (IOException e)
		{
			// the texts stay those loaded so far
		}
	}

	/** {SQLState, formatted text} of code */
	private String[] message(int code, String[] args)
	{
		String text = texts.getProperty(Integer.toString(code), "HY000 Error " + code);
		Object[] values = new Object[Math.max(3, (args == null) ? 0 : args.length)];
		for (int i = 0; i < values.length; i++)
			values[i] = (args == null || i >= args.length || args[i] == null) ? "" : args[i];
		return new String[] {text.substring(0, 5), MessageFormat.format(text.substring(6), values)};
	}

	public SQLException getException(int code)
	{
		return getException(code, null, null, code);
	}

	public SQLException getException(int code, String[] args)
	{
		return getException(code, args, null, code);
	}

	public SQLException getException(int code, String sqlState)
	{
		return getException(code, null, sqlState, code);
	}

	public SQLException getException(int code, String[] args, String sqlState)
	{
		return getException(code, args, sqlState, code);
	}

	/** sqlState null takes the code's own. */
	public SQLException getException(int code, String[] args, String sqlState, int vendorCode)
	{
		String[] m = message(code, args);
		return new SQLException(m[1], (sqlState != null) ? sqlState : m[0], vendorCode);
	}

	/** Maps the util codes: 1000 stream failed, 1001 read failed, 1002 stream ended early, 1018 write failed. */
	public SQLException getException(UtilException exception)
	{
		String[] args = {exception.getMessage()};
		int code;
		switch (exception.getCode())
		{
			case 1000: code = BaseLocalMessages.STREAM_FAILED; break;
			case 1001: code = BaseLocalMessages.SERVER_READ_FAILED; break;
			case 1002: code = BaseLocalMessages.STREAM_ENDED_EARLY; break;
			case 1018: code = BaseLocalMessages.SERVER_WRITE_FAILED; break;
			default:
				code = BaseLocalMessages.GENERAL_ERROR;
				if (args[0] == null)
					args[0] = "Error " + exception.getCode();
		}
		SQLException e = getException(code, args);
		e.initCause(exception);
		return e;
	}

	public SQLException getException(IOException exception)
	{
		SQLException e = getException(BaseLocalMessages.STREAM_FAILED, new String[] {exception.toString()});
		e.initCause(exception);
		return e;
	}

	/**
	 * A new exception for code chained with previous (which may be null). position 1 puts the
	 * new exception first and returns it; otherwise it goes after previous's chain and previous
	 * is returned.
	 */
	public SQLException getException(SQLException previous, int position, int code, String sqlState)
	{
		SQLException e = getException(code, sqlState);
		if (previous == null)
			return e;
		if (position == 1)
		{
			e.setNextException(previous);
			return e;
		}
		previous.setNextException(e);
		return previous;
	}

	public SQLWarning getWarning(int code, String[] args)
	{
		String[] m = message(code, args);
		return new SQLWarning(m[1], m[0], code);
	}

	/** The one shared answer of JDBC methods that no job of the drivers reaches. */
	public static SQLFeatureNotSupportedException getFeatureNotSupported()
	{
		return new SQLFeatureNotSupportedException();
	}
}
