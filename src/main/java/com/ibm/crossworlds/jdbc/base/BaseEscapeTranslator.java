package com.ibm.crossworlds.jdbc.base;

import java.sql.SQLException;

/**
 * Turns the JDBC escape clauses that BaseSQL finds into the driver's SQL. Each method gets the
 * text of one clause, with any nested clauses already translated, and returns what replaces
 * the whole clause including its braces. Parameter markers must be kept, in order.
 */
public abstract class BaseEscapeTranslator
{
	private static String footprint = "$Revision:   1.0.0.0  $";

	/**
	 * {call procedure(arguments)} or {? = call procedure(arguments)}.
	 * @param hasReturnMarker true for the {? = call ...} form
	 * @param procedure the procedure name as written
	 * @param arguments the text between the parentheses, or null when there are none
	 */
	public abstract String translateCall(boolean hasReturnMarker, String procedure, String arguments) throws SQLException;

	/** {fn name(arguments)}; arguments may be empty. */
	public String translateFunction(String name, String arguments) throws SQLException
	{
		return name + "(" + arguments + ")";
	}

	/** {d 'yyyy-mm-dd'}; literal is the quoted text including its quotes. */
	public String translateDate(String literal) throws SQLException
	{
		return literal;
	}

	/** {t 'hh:mm:ss'} */
	public String translateTime(String literal) throws SQLException
	{
		return literal;
	}

	/** {ts 'yyyy-mm-dd hh:mm:ss[.f...]'} */
	public String translateTimestamp(String literal) throws SQLException
	{
		return literal;
	}

	/** {oj outer-join}; joinText follows the oj keyword. */
	public String translateOuterJoin(String joinText) throws SQLException
	{
		return joinText;
	}

	/** {escape 'c'} */
	public String translateLikeEscape(String literal) throws SQLException
	{
		return "ESCAPE " + literal;
	}
}
