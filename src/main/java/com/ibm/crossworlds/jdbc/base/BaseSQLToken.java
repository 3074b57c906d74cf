package com.ibm.crossworlds.jdbc.base;

/**
 * One token of SQL text, as BaseSQLScanner returns it.
 */
public class BaseSQLToken
{
	private static String footprint = "$Revision:   1.0.0.0  $";

	/** a parameter marker ? */
	public static final int MARKER = 1;
	/** a word: keyword, name or number, with any dots of a qualified name */
	public static final int WORD = 2;
	/** a quoted string or quoted identifier, quotes included */
	public static final int QUOTED = 3;
	/** an opening brace of an escape clause */
	public static final int OPEN_ESCAPE = 4;
	/** a closing brace */
	public static final int CLOSE_ESCAPE = 5;
	/** any other single character */
	public static final int PUNCTUATION = 6;
	/** white space or a comment */
	public static final int SKIP = 7;
	/** end of the text */
	public static final int END = 8;

	public int type;
	public String value;
	/** offset of the token in the scanned text */
	public int offset;

	public BaseSQLToken(int type, String value, int offset)
	{
		this.type = type;
		this.value = value;
		this.offset = offset;
	}
}
