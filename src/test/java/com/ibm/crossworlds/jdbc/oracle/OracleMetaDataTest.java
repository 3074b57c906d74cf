/*
 * Checks the catalog result sets that the Oracle driver's DatabaseMetaData returns when it talks
 * to a Net8StandIn server. The test first creates two tables, linked by a composite primary key
 * and a cascading foreign key, plus an alias bound to twice. It then renders each catalog call
 * through rows into one string and compares the whole string. rows closes each result set it
 * reads, so every catalog call is made afresh for its assertion.
 */
package com.ibm.crossworlds.jdbc.oracle;

import static org.junit.jupiter.api.Assertions.*;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.StringJoiner;

import org.junit.jupiter.api.Test;

import standin.Net8StandIn;

/** DatabaseMetaData catalog results of the Oracle driver against the Net8 stand-in. */
public class OracleMetaDataTest
{
	/** "LABEL:type ..." of the columns, then their values in each row. */
	static String rows(ResultSet r, String columns) throws Exception
	{
		List<String> rows = new ArrayList<>();
		// The first pass has head true, so r.next() is short-circuited and the header is built
		// before the cursor moves. Each later pass advances one row and the loop stops when next
		// returns false. An empty result therefore gives only the header line.
		for (boolean head = true; head || r.next(); head = false) {
			StringJoiner row = new StringJoiner(head ? " " : "|");
			for (String c : columns.split(" "))
				row.add(head ? c + ":" + r.getMetaData().getColumnType(r.findColumn(c)) : r.getString(c));
			rows.add(row.toString());
		}
		r.close();
		// List.toString gives the "[header, row, row]" form that every expected string uses.
		return rows.toString();
	}

	/**
	 * Public and static so the alias created in catalogResults can bind to it by class name.
	 * getProcedures then reports it as TWICE, and getProcedureColumns reports one input P1 and an
	 * unnamed return column.
	 */
	public static int twice(int x)
	{
		return 2 * x;
	}

	@Test
	void catalogResults() throws Exception
	{
		Class.forName(OracleDriver.class.getName());
		// Port 0 lets the server choose a free port, which getPort reports. Resources close in
		// reverse order, so the connection closes before the server.
		try (Net8StandIn server = new Net8StandIn(0, "scott", "tiger");
			Connection c = DriverManager.getConnection("jdbc:oracle://localhost:" + server.getPort() + ";user=scott;password=tiger")) {
			var s = c.createStatement();
			s.execute("create table dept (id number(4) primary key, name varchar2(20))");
			s.execute("create table emp (id number(6), dept number(4), hired date, constraint emp_pk primary key (id, dept),"
				+ " constraint emp_dept foreign key (dept) references dept(id) on delete cascade)");
			s.execute("create alias twice for \"" + getClass().getName() + ".twice\"");
			var md = c.getMetaData();
			assertEquals("[TABLE_CAT:12 TABLE_SCHEM:12 TABLE_NAME:12 TABLE_TYPE:12, |PUBLIC|DEPT|TABLE, |PUBLIC|EMP|TABLE]",
				rows(md.getTables(null, "PUBLIC", "%", new String[] {"TABLE", "SYNONYM"}), "TABLE_CAT TABLE_SCHEM TABLE_NAME TABLE_TYPE"));
			// NUMBER columns report DATA_TYPE 3 (DECIMAL) with their declared precision as
			// COLUMN_SIZE. DATE reports 93 (TIMESTAMP) with size 19.
			assertEquals("[COLUMN_NAME:12 DATA_TYPE:4 TYPE_NAME:12 COLUMN_SIZE:4, ID|3|NUMBER|6, DEPT|3|NUMBER|4, HIRED|93|DATE|19]",
				rows(md.getColumns(null, null, "EMP", "%"), "COLUMN_NAME DATA_TYPE TYPE_NAME COLUMN_SIZE"));
			// Rows come ordered by column name, so DEPT precedes ID even though KEY_SEQ places ID
			// first in EMP_PK.
			assertEquals("[COLUMN_NAME:12 KEY_SEQ:5 PK_NAME:12, DEPT|2|EMP_PK, ID|1|EMP_PK]",
				rows(md.getPrimaryKeys(null, "PUBLIC", "EMP"), "COLUMN_NAME KEY_SEQ PK_NAME"));
			// imported is kept because exported and cross-reference keys must render identically.
			// DELETE_RULE 0 is importedKeyCascade, from the on delete cascade clause.
			String keys = "PKTABLE_NAME PKCOLUMN_NAME FKTABLE_NAME FKCOLUMN_NAME DELETE_RULE", imported;
			assertEquals("[PKTABLE_NAME:12 PKCOLUMN_NAME:12 FKTABLE_NAME:12 FKCOLUMN_NAME:12 DELETE_RULE:5, DEPT|ID|EMP|DEPT|0]",
				imported = rows(md.getImportedKeys(null, null, "EMP"), keys));
			assertEquals("[PROCEDURE_NAME:12 PROCEDURE_TYPE:5, TWICE|2]", rows(md.getProcedures(null, null, "TW%"), "PROCEDURE_NAME PROCEDURE_TYPE"));
			String types = rows(md.getTypeInfo(), "TYPE_NAME DATA_TYPE PRECISION");
			// The type list is long, so only the header and the NUMBER row with precision 38 are
			// checked.
			assertTrue(types.startsWith("[TYPE_NAME:12 DATA_TYPE:4 PRECISION:4, ") && types.contains(", NUMBER|3|38,"), types);
			assertTrue(rows(md.getSchemas(), "TABLE_SCHEM TABLE_CATALOG").contains(", PUBLIC|null,"));
			// Joining the exported keys of DEPT with the DEPT-to-EMP cross reference must equal
			// imported twice, header included, so one assertion checks both calls.
			assertEquals(imported + imported, rows(md.getExportedKeys(null, null, "DEPT"), keys)
				+ rows(md.getCrossReference(null, null, "DEPT", null, null, "EMP"), keys));
			assertEquals("[COLUMN_NAME:12 COLUMN_TYPE:5 DATA_TYPE:4, null|5|3, P1|1|3]",
				rows(md.getProcedureColumns(null, null, "TWICE", "%"), "COLUMN_NAME COLUMN_TYPE DATA_TYPE"));
			// With unique true only the EMP_PK columns appear, each with NON_UNIQUE false, typed
			// -7 (BIT).
			assertEquals("[NON_UNIQUE:-7 COLUMN_NAME:12, 0|ID, 0|DEPT]", rows(md.getIndexInfo(null, null, "EMP", true, false), "NON_UNIQUE COLUMN_NAME"));
			assertEquals("[COLUMN_NAME:12, ROWID]", rows(md.getBestRowIdentifier(null, null, "EMP", 1, false), "COLUMN_NAME"));
			assertEquals("[TABLE_TYPE:12, SYNONYM, TABLE, VIEW]", rows(md.getTableTypes(), "TABLE_TYPE"));
			// Each of these calls must return a result set with no rows.
			for (ResultSet r : new ResultSet[] {md.getTablePrivileges(null, null, "EMP"), md.getColumnPrivileges(null, null, "EMP", "%"),
				md.getVersionColumns(null, null, "EMP"), md.getCatalogs()})
				assertFalse(r.next());
		}
	}
}
