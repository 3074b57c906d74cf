/*
 * Starts a TdsStandIn server and connects through DriverManager. Over that connection it creates
 * two tables linked by a foreign key with a cascading delete, plus a Java alias, then checks the
 * result sets DatabaseMetaData returns for them. The helper rows flattens each result set into one
 * string, header first and then rows, so each check is a single comparison. The catalog name read
 * from getCatalogs is reused as the catalog argument of later calls.
 */
package com.ibm.crossworlds.jdbc.sqlserver;

import static org.junit.jupiter.api.Assertions.*;

import java.sql.*;
import java.util.ArrayList;
import java.util.List;
import java.util.StringJoiner;

import org.junit.jupiter.api.Test;

import standin.TdsStandIn;

/** DatabaseMetaData catalog results of the SQL Server driver: catalog procedures served by the TDS stand-in. */
public class SQLServerMetaDataTest {
  /** "LABEL:type ..." of the columns, then their values in each row. */
  static String rows(ResultSet r, String columns) throws SQLException {
    // The first pass builds the header and must not call next, which the || skips while head is
    // true. Each later pass advances the cursor and stops when next returns false. An empty result
    // gives only the header, for example "[TABLE_CAT:12]". The numbers are java.sql.Types codes,
    // so 12 is VARCHAR and 4 is INTEGER.
    List<String> rows = new ArrayList<>();
    for (boolean head = true; head || r.next(); head = false) {
      StringJoiner row = new StringJoiner(head ? " " : "|");
      for (String c : columns.split(" "))
        row.add(head ? c + ":" + r.getMetaData().getColumnType(r.findColumn(c)) : r.getString(c));
      rows.add(row.toString());
    }
    return rows.toString();
  }

  /**
   * Target of the CREATE ALIAS below, which names it through this test class's own name;
   * getProcedures must list it as TWICE with PROCEDURE_TYPE 2.
   */
  public static int twice(int x) {
    return 2 * x;
  }

  @Test
  void catalogResults() throws Exception {
    // Loads the driver class before DriverManager looks for a driver for the jdbc:sqlserver URL.
    Class.forName(SQLServerDriver.class.getName());
    TdsStandIn server = new TdsStandIn(0, "sa", "secret");
    try (Connection c = DriverManager.getConnection("jdbc:sqlserver://localhost:" + server.getPort() + ";user=sa;password=secret")) {
      Statement s = c.createStatement();
      s.execute("CREATE TABLE dept (id INT PRIMARY KEY, name VARCHAR(20))");
      s.execute("CREATE TABLE emp (id INT, dept INT, hired DATETIME, CONSTRAINT emp_pk PRIMARY KEY (id, dept),"
        + " CONSTRAINT emp_dept FOREIGN KEY (dept) REFERENCES dept(id) ON DELETE CASCADE)");
      s.execute("CREATE ALIAS twice FOR \"" + getClass().getName() + ".twice\"");
      DatabaseMetaData md = c.getMetaData();
      String cat = rows(md.getCatalogs(), "TABLE_CAT");
      assertTrue(cat.matches("\\[TABLE_CAT:12, TDS\\w+]"), cat);
      // Strips "[TABLE_CAT:12, " (15 characters) and the closing bracket, leaving the single
      // catalog name the regex allowed.
      cat = cat.substring(15, cat.length() - 1);
      assertEquals("[TABLE_CAT:12 TABLE_SCHEM:12 TABLE_NAME:12 TABLE_TYPE:12, " + cat + "|PUBLIC|DEPT|TABLE, " + cat + "|PUBLIC|EMP|TABLE]",
        rows(md.getTables(cat, "PUB%", "%", new String[] {"TABLE", "VIEW"}), "TABLE_CAT TABLE_SCHEM TABLE_NAME TABLE_TYPE"));
      // The lower-case "emp" must still find EMP. NULLABLE 0 marks the two primary-key columns as
      // not nullable, and 1 lets HIRED be null.
      assertEquals("[COLUMN_NAME:12 DATA_TYPE:4 TYPE_NAME:12 COLUMN_SIZE:4 NULLABLE:4, ID|4|INTEGER|32|0, DEPT|4|INTEGER|32|0,"
        + " HIRED|93|TIMESTAMP|26|1]", rows(md.getColumns(null, null, "emp", "%"), "COLUMN_NAME DATA_TYPE TYPE_NAME COLUMN_SIZE NULLABLE"));
      assertEquals("[COLUMN_NAME:12 KEY_SEQ:5 PK_NAME:12, ID|1|EMP_PK, DEPT|2|EMP_PK]",
        rows(md.getPrimaryKeys(null, "PUBLIC", "EMP"), "COLUMN_NAME KEY_SEQ PK_NAME"));
      assertEquals("[PKTABLE_NAME:12 PKCOLUMN_NAME:12 FKTABLE_NAME:12 FKCOLUMN_NAME:12 KEY_SEQ:5 DELETE_RULE:5 FK_NAME:12,"
        + " DEPT|ID|EMP|DEPT|1|0|EMP_DEPT]", rows(md.getImportedKeys(null, null, "EMP"),
        "PKTABLE_NAME PKCOLUMN_NAME FKTABLE_NAME FKCOLUMN_NAME KEY_SEQ DELETE_RULE FK_NAME"));
      assertEquals("[PROCEDURE_NAME:12 PROCEDURE_TYPE:5, TWICE|2]", rows(md.getProcedures(null, null, "TW%"), "PROCEDURE_NAME PROCEDURE_TYPE"));
      String types = rows(md.getTypeInfo(), "TYPE_NAME DATA_TYPE PRECISION");
      assertTrue(types.startsWith("[TYPE_NAME:12 DATA_TYPE:4 PRECISION:4, ") && types.contains(", INTEGER|4|32,"), types);
      ResultSet[] results = {md.getExportedKeys(null, null, "DEPT"), md.getCrossReference(null, null, "DEPT", null, null, "EMP"),
        md.getProcedureColumns(null, null, "TWICE", "%"), md.getSchemas(cat, "PUB%"), md.getIndexInfo(null, null, "EMP", true, false),
        md.getBestRowIdentifier(null, null, "EMP", 1, false), md.getTableTypes(), md.getVersionColumns(null, null, "EMP"),
        md.getTablePrivileges(null, null, "EMP"), md.getColumnPrivileges(null, null, "EMP", "%")};
      // The first seven calls must give at least one row each; the last three (version columns and
      // both privilege lists) must give none.
      for (int i = 0; i < results.length; i++)
        assertEquals(i < 7, results[i].next(), "result " + i);
    } finally {
      server.close();
    }
  }
}
