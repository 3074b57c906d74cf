/*
 * Turns the parts of JDBC escape clauses into Oracle SQL text, one method per kind of escape. Each
 * method builds its output by string concatenation and inserts literals and arguments as given.
 */
package com.ibm.crossworlds.jdbc.oracle;

import com.ibm.crossworlds.jdbc.base.BaseEscapeTranslator;

import java.sql.SQLException;

/**
 * JDBC escapes in Oracle SQL: calls become anonymous PL/SQL blocks, date and time literals the
 * typed literals, and the scalar functions whose Oracle names differ are renamed.
 */
public class OracleEscapeTranslator extends BaseEscapeTranslator
{
	private static String footprint = "$Revision:   1.0.0.0  $";

	private static final String[][] FUNCTIONS = {{"UCASE", "UPPER"}, {"LCASE", "LOWER"}, {"IFNULL", "NVL"},
		{"SUBSTRING", "SUBSTR"}, {"CEILING", "CEIL"}, {"TRUNCATE", "TRUNC"}, {"LOG", "LN"}};

	/**
	 * For example, a return marker with procedure p and arguments "?, ?" gives "begin ? := p(?,
	 * ?); end;"; null arguments leave out the parentheses.
	 */
	public String translateCall(boolean hasReturnMarker, String procedure, String arguments) throws SQLException
	{
		return "begin " + (hasReturnMarker ? "? := " : "") + procedure
			+ (arguments == null ? "" : "(" + arguments + ")") + "; end;";
	}

	public String translateFunction(String name, String arguments) throws SQLException
	{
		// These three become SYSDATE, and their arguments are dropped.
		if (name.equalsIgnoreCase("NOW") || name.equalsIgnoreCase("CURDATE") || name.equalsIgnoreCase("CURTIME"))
			return "SYSDATE";
		// Names are matched without regard to case, and none of the target names is also a source
		// name, so at most one rename applies. For example, "ucase" with "x" gives "UPPER(x)".
		// Names not in the table are kept as written.
		for (int i = 0; i < FUNCTIONS.length; i++)
			if (FUNCTIONS[i][0].equalsIgnoreCase(name))
				name = FUNCTIONS[i][1];
		return name + "(" + arguments + ")";
	}

	public String translateDate(String literal) throws SQLException
	{
		return "DATE " + literal;
	}

	public String translateTime(String literal) throws SQLException
	{
		// The literal is wrapped unchanged, so for '12:30:00' the result is TO_DATE('12:30:00',
		// 'HH24:MI:SS').
		return "TO_DATE(" + literal + ", 'HH24:MI:SS')";
	}

	public String translateTimestamp(String literal) throws SQLException
	{
		return "TIMESTAMP " + literal;
	}
}
