/*
 * Parses SQL text with BaseSQL and a Translator that tags each JDBC escape it rewrites, then
 * checks the parameter-marker count, the statement type number, the text between markers and the
 * formatted output. The scanner test feeds BaseSQLScanner directly to show how it splits words,
 * blanks and punctuation into typed tokens.
 */
package com.ibm.crossworlds.jdbc.base;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.sql.SQLException;

import org.junit.jupiter.api.Test;

class BaseSQLTest
{
	/** Marks each clause kind so the test sees which method translated it. */
	static class Translator extends BaseEscapeTranslator
	{
		public String translateCall(boolean ret, String procedure, String arguments)
		{
			return (ret ? "? = " : "") + "EXEC " + procedure + ((arguments == null) ? "" : " " + arguments);
		}

		public String translateFunction(String name, String arguments)
		{
			return "FN_" + name + "(" + arguments + ")";
		}

		public String translateDate(String literal)
		{
			return "D" + literal;
		}

		public String translateTime(String literal)
		{
			return "T" + literal;
		}

		public String translateTimestamp(String literal)
		{
			return "TS" + literal;
		}

		public String translateOuterJoin(String join)
		{
			return "OJ " + join;
		}
	}

	private static BaseSQL sql(String text) throws SQLException
	{
		// The true flag together with a translator has escapes rewritten; the raw case below
		// passes false and null, and there the escapes stay as written.
		return new BaseSQL(text, new Translator(), true, new BaseExceptions(null));
	}

	@Test
	void markersOutsideQuotesAndCommentsAndType() throws SQLException
	{
		BaseSQL s = sql("SELECT '?''?', \"a?\" , ? FROM t -- ?\n WHERE x = ? /* ? */");
		assertEquals(2, s.getParameterCount());
		assertEquals(1, s.getType());
		// A WITH clause does not hide the statement behind it: before a SELECT it gives the
		// query's type, before a DELETE the same type as an UPDATE.
		assertEquals(1, sql("with c as (select 1 a) select a from c").getType());
		assertEquals(0, sql("WITH c AS (SELECT 1 a) DELETE FROM t").getType());
		assertEquals(0, sql("UPDATE t SET a = ?").getType());
		assertEquals(2, sql("exec p ?").getType());
		assertEquals(2, sql("{call p}").getType());
	}

	@Test
	void scannerWords()
	{
		BaseSQLScanner scanner = new BaseSQLScanner();
		// The two chars are the literal and the identifier quote marks.
		scanner.setup("EXEC master..xp_jdbc_open ?,@x", '\'', '"');
		StringBuilder types = new StringBuilder();
		for (BaseSQLToken t; (t = scanner.getNextToken()).type != BaseSQLToken.END; )
			types.append(t.type).append(':').append(t.value).append(' ');
		// The dots keep master..xp_jdbc_open as one word, and @x is a word of its own after the
		// comma.
		assertEquals("2:EXEC 7:  2:master..xp_jdbc_open 7:  1:? 6:, 2:@x ", types.toString());
	}

	@Test
	void escapes() throws SQLException
	{
		// The keyword matches in any case, the parentheses go, and the arguments follow the
		// procedure name.
		assertEquals("EXEC dbo.p ?, ?", sql("{CALL dbo.p(?, ?)}").getFormatted());
		assertEquals("? = EXEC p ?", sql("{? = call p(?)}").getFormatted());
		assertEquals("EXEC p", sql("{call p}").getFormatted());
		// Escapes nest, {Fn matches like {fn, and the '}' inside quotes does not close the escape.
		assertEquals("SELECT FN_ucase(FN_concat('}', ?)) FROM t", sql("SELECT {fn ucase({Fn concat('}', ?)})} FROM t").getFormatted());
		assertEquals("D'2024-01-02' T'10:00:00' TS'2024-01-02 10:00:00'", sql("{d '2024-01-02'} {t '10:00:00'} {ts '2024-01-02 10:00:00'}").getFormatted());
		// The escape clause only loses its braces.
		assertEquals("SELECT * FROM OJ a LEFT OUTER JOIN b ON a.x = b.x WHERE s LIKE 'a\\_%' ESCAPE '\\'",
			sql("SELECT * FROM {oj a LEFT OUTER JOIN b ON a.x = b.x} WHERE s LIKE 'a\\_%' {escape '\\'}").getFormatted());
		// Markers inside a nested function escape count too.
		assertEquals(3, sql("{call p(?, {fn f(?)}, ?)}").getParameterCount());
	}

	@Test
	void invalidEscapes() throws SQLException
	{
		// Each text breaks a rule: an open brace never closed, a close brace never opened, an
		// unknown keyword, an empty escape, a function without parentheses, and a marker with no
		// equals sign.
		for (String text : new String[] {"{call p(?)", "SELECT 1 }", "{foo bar}", "{}", "{fn f}", "{? call p}"})
			assertEquals(6013, assertThrows(SQLException.class, () -> sql(text), text).getErrorCode());
		BaseSQL raw = new BaseSQL("{foo ?}", null, false, new BaseExceptions(null));
		assertEquals("{foo ?}", raw.getFormatted());
		assertEquals(1, raw.getParameterCount());
	}

	@Test
	void precedingTextAndReplacement() throws SQLException
	{
		BaseSQL s = sql("EXEC ? = p ?, ?");
		// Index i gives the text between marker i-1 and marker i, and an index past the last
		// marker gives null.
		assertEquals("EXEC ", s.getStringPreceedingParameter(0));
		assertEquals(" = p ", s.getStringPreceedingParameter(1));
		assertEquals(", ", s.getStringPreceedingParameter(2));
		assertNull(s.getStringPreceedingParameter(3));
		s.setParameter(0, "@P1");
		s.setParameter(2, "@P3 OUTPUT");
		// Marker 1 was not set and stays a question mark, and setting markers leaves the text
		// between them as it was.
		assertEquals("EXEC @P1 = p ?, @P3 OUTPUT", s.getFormatted());
		assertEquals(" = p ", s.getStringPreceedingParameter(1));
	}
}
