package com.ibm.crossworlds.jdbc.base;

import java.sql.SQLException;
import java.util.Arrays;

/**
 * SQL text of a statement: JDBC escapes translated through the driver's BaseEscapeTranslator
 * (nested clauses first), parameter markers outside quotes and comments counted and replaceable.
 */
public class BaseSQL
{
	private static String footprint = "$Revision:   1.0.0.0  $";

	private BaseEscapeTranslator translator;
	private BaseExceptions exceptions;
	/** the translated text, markers as ? */
	private String formatted;
	/** offsets of the markers in formatted */
	private int[] markers;
	/** texts set by setParameter, null where none */
	private String[] replacements;
	private int type;
	/** true when a {call} escape was translated */
	private boolean call;

	/** Parses sql; escapes are translated when escapeProcessing is true. */
	public BaseSQL(String sql, BaseEscapeTranslator translator, boolean escapeProcessing, BaseExceptions exceptions) throws SQLException
	{
		this.translator = translator;
		this.exceptions = (exceptions != null) ? exceptions : BaseExceptions.FRAMEWORK;
		BaseSQLScanner scanner = new BaseSQLScanner();
		scanner.setup(sql, '\'', '"');
		formatted = escapeProcessing ? translate(scanner, false) : sql;
		scanner.setup(formatted, '\'', '"');
		markers = new int[formatted.length()];
		int count = 0, depth = 0;
		String first = null;
		for (BaseSQLToken t; (t = scanner.getNextToken()).type != BaseSQLToken.END; )
		{
			if (t.type == BaseSQLToken.MARKER)
				markers[count++] = t.offset;
			else if (t.value.equals("(") || t.value.equals(")"))
				depth += t.value.equals("(") ? 1 : -1;
			else if (t.type == BaseSQLToken.WORD)
			{
				String word = t.value.toUpperCase();
				// the statement of WITH ... is the first top-level verb after the common table expressions
				if (first == null || (first.equals("WITH") && depth == 0 && word.matches("SELECT|INSERT|UPDATE|DELETE|MERGE")))
					first = word;
			}
		}
		markers = Arrays.copyOf(markers, count);
		type = (call || "EXEC".equals(first) || "EXECUTE".equals(first) || "CALL".equals(first)) ? 2 : "SELECT".equals(first) ? 1 : 0;
	}

	private SQLException invalid(String clause)
	{
		return exceptions.getException(BaseLocalMessages.INVALID_ESCAPE, new String[] {clause});
	}

	/**
	 * The text up to the end (nested false) or, after an opening brace, up to its closing brace,
	 * returning then the translation of the clause.
	 */
	private String translate(BaseSQLScanner scanner, boolean nested) throws SQLException
	{
		StringBuilder s = new StringBuilder();
		for (BaseSQLToken t = scanner.getNextToken(); ; t = scanner.getNextToken())
		{
			if (t.type == BaseSQLToken.END)
			{
				if (nested)
					throw invalid("{" + s);
				return s.toString();
			}
			if (t.type == BaseSQLToken.CLOSE_ESCAPE)
			{
				if (!nested)
					throw invalid(s + "}");
				return clause(s.toString());
			}
			s.append((t.type == BaseSQLToken.OPEN_ESCAPE) ? translate(scanner, true) : t.value);
		}
	}

	private static BaseSQLToken next(BaseSQLScanner scanner)
	{
		BaseSQLToken t;
		while ((t = scanner.getNextToken()).type == BaseSQLToken.SKIP)
			;
		return t;
	}

	/** The translation of one clause; body is the text between its braces. */
	private String clause(String body) throws SQLException
	{
		BaseSQLScanner scanner = new BaseSQLScanner();
		scanner.setup(body, '\'', '"');
		BaseSQLToken t = next(scanner);
		boolean marker = (t.type == BaseSQLToken.MARKER);
		if (marker && next(scanner).value.equals("="))
			t = next(scanner);
		String keyword = t.value.toLowerCase();
		if (keyword.equals("call"))
		{
			t = next(scanner);
			String arguments = body.substring(t.offset + t.value.length()).trim();
			if (t.type == BaseSQLToken.WORD || t.type == BaseSQLToken.QUOTED)
			{
				call = true;
				if (arguments.length() == 0)
					return translator.translateCall(marker, t.value, null);
				if (arguments.startsWith("(") && arguments.endsWith(")"))
					return translator.translateCall(marker, t.value, arguments.substring(1, arguments.length() - 1).trim());
			}
		}
		String rest = body.substring(t.offset + t.value.length()).trim();
		if (!marker && rest.length() > 0)
			switch (keyword)
			{
				case "fn":
					int open = rest.indexOf('(');
					if (open > 0 && rest.endsWith(")"))
						return translator.translateFunction(rest.substring(0, open).trim(), rest.substring(open + 1, rest.length() - 1).trim());
					break;
				case "d":
					return translator.translateDate(rest);
				case "t":
					return translator.translateTime(rest);
				case "ts":
					return translator.translateTimestamp(rest);
				case "oj":
					return translator.translateOuterJoin(rest);
				case "escape":
					return translator.translateLikeEscape(rest);
			}
		throw invalid("{" + body + "}");
	}

	/** The translated text, with markers replaced where setParameter was called. */
	public String getFormatted()
	{
		if (replacements == null)
			return formatted;
		StringBuilder s = new StringBuilder();
		int from = 0;
		for (int i = 0; i < markers.length; i++)
		{
			s.append(formatted, from, markers[i]).append((replacements[i] != null) ? replacements[i] : "?");
			from = markers[i] + 1;
		}
		return s.append(formatted.substring(from)).toString();
	}

	public int getParameterCount()
	{
		return markers.length;
	}

	/** 1 a query (SELECT), 2 a procedure call, 0 anything else. */
	public int getType()
	{
		return type;
	}

	/** Text between the previous marker (or the start) and marker index (0-based); null when there is no such marker. */
	public String getStringPreceedingParameter(int index)
	{
		if (index < 0 || index >= markers.length)
			return null;
		return formatted.substring((index == 0) ? 0 : markers[index - 1] + 1, markers[index]);
	}

	/** Replaces marker index (0-based) with text in getFormatted. */
	public void setParameter(int index, String text)
	{
		if (replacements == null)
			replacements = new String[markers.length];
		replacements[index] = text;
	}
}
