package com.ibm.crossworlds.jdbc.base;

/**
 * Splits SQL text into BaseSQLTokens. Words are runs of letters, digits, _, @, #, $ and dots
 * (so master..xp_proc is one word); -- and /* comments and white space are SKIP tokens; a
 * quoted string or identifier runs to its closing quote, a doubled quote staying inside.
 */
public class BaseSQLScanner
{
	private static String footprint = "$Revision:   1.0.0.0  $";

	private String sql;
	private char quote1;
	private char quote2;
	private int pos;

	public BaseSQLScanner()
	{
	}

	/** quote1 and quote2 are the characters that open quoted strings and identifiers. */
	public void setup(String sql, char quote1, char quote2)
	{
		this.sql = sql;
		this.quote1 = quote1;
		this.quote2 = quote2;
		pos = 0;
	}

	private static boolean isWord(char c)
	{
		return Character.isLetterOrDigit(c) || c == '_' || c == '@' || c == '#' || c == '$' || c == '.';
	}

	/** The next token; type END (8) at the end, never null. */
	public BaseSQLToken getNextToken()
	{
		int start = pos, length = sql.length();
		if (pos >= length)
			return new BaseSQLToken(BaseSQLToken.END, "", pos);
		char c = sql.charAt(pos++);
		int type = BaseSQLToken.PUNCTUATION;
		if (Character.isWhitespace(c))
		{
			type = BaseSQLToken.SKIP;
			while (pos < length && Character.isWhitespace(sql.charAt(pos)))
				pos++;
		}
		else if (c == '-' && sql.startsWith("-", pos))
		{
			type = BaseSQLToken.SKIP;
			pos = sql.indexOf('\n', pos);
			pos = (pos < 0) ? length : pos + 1;
		}
		else if (c == '/' && sql.startsWith("*", pos))
		{
			type = BaseSQLToken.SKIP;
			pos = sql.indexOf("*/", pos + 1);
			pos = (pos < 0) ? length : pos + 2;
		}
		else if (c == quote1 || c == quote2)
		{
			type = BaseSQLToken.QUOTED;
			while (pos < length)
				if (sql.charAt(pos++) == c)
				{
					if (pos < length && sql.charAt(pos) == c)
						pos++;
					else
						break;
				}
		}
		else if (isWord(c))
		{
			type = BaseSQLToken.WORD;
			while (pos < length && isWord(sql.charAt(pos)))
				pos++;
		}
		else if (c == '?')
			type = BaseSQLToken.MARKER;
		else if (c == '{')
			type = BaseSQLToken.OPEN_ESCAPE;
		else if (c == '}')
			type = BaseSQLToken.CLOSE_ESCAPE;
		return new BaseSQLToken(type, sql.substring(start, pos), start);
	}
}
