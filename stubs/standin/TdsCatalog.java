/*
 * Part of the STAND-IN SERVER (TdsStandIn), not a SQL Server: the catalog procedures the SQL Server driver
 * calls for DatabaseMetaData, computed from H2's INFORMATION_SCHEMA (sp_datatype_info from H2's own type
 * list). TdsStandIn's RPC dispatch hands each call of these names here; it answers one result (COLMETADATA,
 * ROWs, DONEINPROC) and return status 0. Parameters are positional, in the procedure's order; a NULL or
 * missing one keeps its default ('%' for a pattern, any value for a name). The qualifier is H2's catalog,
 * the owner H2's schema (so a database made by USE shows as an owner); names compare case-insensitively,
 * as the server's collation does, and patterns take \ as escape. Character columns go as varchar(128),
 * DATA_TYPE is the java.sql.Types code H2 gives its type, TYPE_NAME H2's type name.
 *
 * sp_tables @table_name, @table_owner, @table_qualifier, @table_type ('TABLE','VIEW',...):
 *   TABLE_QUALIFIER, TABLE_OWNER, TABLE_NAME, TABLE_TYPE (INFORMATION_SCHEMA's are SYSTEM TABLE), REMARKS
 * sp_columns @table_name, @table_owner, @table_qualifier, @column_name, @ODBCVer (3 only):
 *   TABLE_QUALIFIER, TABLE_OWNER, TABLE_NAME, COLUMN_NAME, DATA_TYPE, TYPE_NAME, PRECISION, LENGTH, SCALE, RADIX,
 *   NULLABLE, REMARKS, COLUMN_DEF, SQL_DATA_TYPE, SQL_DATETIME_SUB, CHAR_OCTET_LENGTH, ORDINAL_POSITION, IS_NULLABLE
 *   (the 18 columns JDBC's getColumns starts with; no SS_DATA_TYPE)
 * sp_stored_procedures @sp_name, @sp_owner, @sp_qualifier (a procedure is an H2 alias):
 *   PROCEDURE_QUALIFIER, PROCEDURE_OWNER, PROCEDURE_NAME, NUM_INPUT_PARAMS, NUM_OUTPUT_PARAMS, NUM_RESULT_SETS,
 *   REMARKS, PROCEDURE_TYPE (2 for a function, 1 for a method without result)
 * sp_sproc_columns @procedure_name, @procedure_owner, @procedure_qualifier, @column_name, @ODBCVer:
 *   PROCEDURE_QUALIFIER, PROCEDURE_OWNER, PROCEDURE_NAME, COLUMN_NAME (@name; @RETURN_VALUE with COLUMN_TYPE 5
 *   and ORDINAL_POSITION 0 for a function), COLUMN_TYPE, DATA_TYPE ... RADIX as sp_columns, NULLABLE, REMARKS,
 *   COLUMN_DEF, SQL_DATA_TYPE, SQL_DATETIME_SUB, CHAR_OCTET_LENGTH, ORDINAL_POSITION, IS_NULLABLE, SPECIFIC_NAME
 * sp_special_columns @table_name, @table_owner, @table_qualifier, @col_type, @scope, @nullable, @ODBCVer:
 *   SCOPE (2), COLUMN_NAME, DATA_TYPE, TYPE_NAME, PRECISION, LENGTH, SCALE, PSEUDO_COLUMN (1); col_type R (default)
 *   gives the primary key columns, V the columns with an ON UPDATE expression; scope and nullable change nothing
 * sp_pkeys @table_name, @table_owner, @table_qualifier:
 *   TABLE_QUALIFIER, TABLE_OWNER, TABLE_NAME, COLUMN_NAME, KEY_SEQ, PK_NAME
 * sp_fkeys @pktable_name, @pktable_owner, @pktable_qualifier, @fktable_name, @fktable_owner, @fktable_qualifier:
 *   PKTABLE_QUALIFIER, PKTABLE_OWNER, PKTABLE_NAME, PKCOLUMN_NAME, FKTABLE_QUALIFIER, FKTABLE_OWNER, FKTABLE_NAME,
 *   FKCOLUMN_NAME, KEY_SEQ, UPDATE_RULE, DELETE_RULE (0 cascade, 1 restrict, 2 set null, 3 no action, 4 set default),
 *   FK_NAME, PK_NAME, DEFERRABILITY (7)
 * sp_table_privileges @table_name, @table_owner, @table_qualifier, and sp_column_privileges @table_name,
 *   @table_owner, @table_qualifier, @column_name: TABLE_QUALIFIER, TABLE_OWNER, TABLE_NAME, [COLUMN_NAME,]
 *   GRANTOR, GRANTEE, PRIVILEGE, IS_GRANTABLE
 * sp_statistics @table_name, @table_owner, @table_qualifier, @index_name, @is_unique (Y: unique only), @accuracy:
 *   TABLE_QUALIFIER, TABLE_OWNER, TABLE_NAME, NON_UNIQUE, INDEX_QUALIFIER (the table), INDEX_NAME, TYPE (3),
 *   SEQ_IN_INDEX, COLUMN_NAME, COLLATION (A/D), CARDINALITY, PAGES, FILTER_CONDITION (no statistics row)
 * sp_databases: DATABASE_NAME, DATABASE_SIZE, REMARKS
 * sp_datatype_info @data_type (0 only: all types), @ODBCVer: H2's getTypeInfo, the 18 JDBC columns (TYPE_NAME,
 *   DATA_TYPE, PRECISION, ..., NUM_PREC_RADIX)
 */
package standin;

import java.io.IOException;
import java.lang.reflect.Proxy;
import java.sql.*;
import java.util.List;

final class TdsCatalog {
  private static String footprint = "$Revision:   1.0.0.0  $";

  /** The type columns of INFORMATION_SCHEMA.COLUMNS, PARAMETERS and ROUTINES. */
  static final String ARGS = "DATA_TYPE, CHARACTER_MAXIMUM_LENGTH, CHARACTER_OCTET_LENGTH, NUMERIC_PRECISION, NUMERIC_PRECISION_RADIX,"
    + " NUMERIC_SCALE, DATETIME_PRECISION";
  /** The primary key columns U (K their constraint). */
  static final String PK = "INFORMATION_SCHEMA.TABLE_CONSTRAINTS K JOIN INFORMATION_SCHEMA.KEY_COLUMN_USAGE U ON U.CONSTRAINT_SCHEMA"
    + " = K.CONSTRAINT_SCHEMA AND U.CONSTRAINT_NAME = K.CONSTRAINT_NAME WHERE K.CONSTRAINT_TYPE = 'PRIMARY KEY'";
  /** sp_tables' type of an INFORMATION_SCHEMA.TABLES row. */
  static final String TABLE_TYPE = "CASE WHEN TABLE_SCHEMA = 'INFORMATION_SCHEMA' THEN 'SYSTEM TABLE' WHEN TABLE_TYPE = 'VIEW'"
    + " THEN 'VIEW' ELSE 'TABLE' END";

  /** Column matching the pattern of parameter n. */
  static String like(String column, int n) {
    return column + " ILIKE COALESCE(?" + n + ", '%') ESCAPE '\\' AND ";
  }

  /** Name column equal to parameter n. */
  static String is(String column, int n) {
    return "UPPER(" + column + ") = UPPER(COALESCE(?" + n + ", " + column + ")) AND ";
  }

  /** Table name, owner and qualifier columns compared with parameters 1 to 3 (name and owner as patterns or not). */
  static String table(String prefix, boolean pattern) {
    return pattern ? like(prefix + "TABLE_NAME", 1) + like(prefix + "TABLE_SCHEMA", 2) + is(prefix + "TABLE_CATALOG", 3)
      : is(prefix + "TABLE_NAME", 1) + is(prefix + "TABLE_SCHEMA", 2) + is(prefix + "TABLE_CATALOG", 3);
  }

  /** The JDBC code of a referential action, as UPDATE_RULE or DELETE_RULE. */
  static String rule(String kind) {
    return "CASE R." + kind + "_RULE WHEN 'CASCADE' THEN 0 WHEN 'SET NULL' THEN 2 WHEN 'NO ACTION' THEN 3 WHEN 'SET DEFAULT' THEN 4"
      + " ELSE 1 END " + kind + "_RULE";
  }

  /**
   * The query of a catalog procedure ("" for sp_datatype_info, null for other names); type maps the
   * DATA_TYPE column to its java.sql.Types code.
   */
  static String sql(String name, String type) {
    String types = type + " DATA_TYPE, DATA_TYPE TYPE_NAME, COALESCE(CHARACTER_MAXIMUM_LENGTH, NUMERIC_PRECISION, CASE WHEN DATA_TYPE ="
      + " 'DATE' THEN 10 WHEN DATA_TYPE LIKE 'TIMESTAMP%' THEN 19 ELSE 8 END + CASE WHEN DATETIME_PRECISION > 0 THEN DATETIME_PRECISION"
      + " + 1 ELSE 0 END) PRECISION, CHARACTER_OCTET_LENGTH LENGTH, NUMERIC_SCALE SCALE";
    switch (name) {
      case "sp_tables":
        return "SELECT TABLE_CATALOG TABLE_QUALIFIER, TABLE_SCHEMA TABLE_OWNER, TABLE_NAME, " + TABLE_TYPE + " TABLE_TYPE, REMARKS"
          + " FROM INFORMATION_SCHEMA.TABLES WHERE " + table("", true) + "(?4 IS NULL OR ?4 ILIKE '%''' || " + TABLE_TYPE
          + " || '''%') ORDER BY 4, 1, 2, 3";
      case "sp_columns":
        return "SELECT TABLE_CATALOG TABLE_QUALIFIER, TABLE_SCHEMA TABLE_OWNER, TABLE_NAME, COLUMN_NAME, " + types
          + ", NUMERIC_PRECISION_RADIX RADIX, CASE IS_NULLABLE WHEN 'YES' THEN 1 ELSE 0 END NULLABLE, REMARKS, COLUMN_DEFAULT COLUMN_DEF,"
          + " NULL SQL_DATA_TYPE, NULL SQL_DATETIME_SUB, CHARACTER_OCTET_LENGTH CHAR_OCTET_LENGTH, ORDINAL_POSITION, IS_NULLABLE"
          + " FROM INFORMATION_SCHEMA.COLUMNS WHERE " + table("", true) + like("COLUMN_NAME", 4) + "TRUE ORDER BY 1, 2, 3, 17";
      case "sp_stored_procedures":
        return "SELECT DISTINCT ROUTINE_CATALOG PROCEDURE_QUALIFIER, ROUTINE_SCHEMA PROCEDURE_OWNER, ROUTINE_NAME PROCEDURE_NAME,"
          + " NULL NUM_INPUT_PARAMS, NULL NUM_OUTPUT_PARAMS, NULL NUM_RESULT_SETS, REMARKS, CASE ROUTINE_TYPE WHEN 'FUNCTION' THEN 2"
          + " ELSE 1 END PROCEDURE_TYPE FROM INFORMATION_SCHEMA.ROUTINES WHERE " + like("ROUTINE_NAME", 1) + like("ROUTINE_SCHEMA", 2)
          + is("ROUTINE_CATALOG", 3) + "TRUE ORDER BY 1, 2, 3";
      case "sp_sproc_columns":
        return "SELECT ROUTINE_CATALOG PROCEDURE_QUALIFIER, ROUTINE_SCHEMA PROCEDURE_OWNER, ROUTINE_NAME PROCEDURE_NAME, COLUMN_NAME,"
          + " COLUMN_TYPE, " + types + ", NUMERIC_PRECISION_RADIX RADIX, 1 NULLABLE, NULL REMARKS, NULL COLUMN_DEF, NULL SQL_DATA_TYPE,"
          + " NULL SQL_DATETIME_SUB, CHARACTER_OCTET_LENGTH CHAR_OCTET_LENGTH, ORDINAL_POSITION, 'YES' IS_NULLABLE, SPECIFIC_NAME FROM"
          + " (SELECT ROUTINE_CATALOG, ROUTINE_SCHEMA, ROUTINE_NAME, R.SPECIFIC_NAME, '@' || PARAMETER_NAME COLUMN_NAME, CASE"
          + " PARAMETER_MODE WHEN 'IN' THEN 1 WHEN 'OUT' THEN 4 ELSE 2 END COLUMN_TYPE, ORDINAL_POSITION, P." + ARGS.replace(", ", ", P.")
          + " FROM INFORMATION_SCHEMA.ROUTINES R JOIN INFORMATION_SCHEMA.PARAMETERS P ON P.SPECIFIC_SCHEMA = R.SPECIFIC_SCHEMA"
          + " AND P.SPECIFIC_NAME = R.SPECIFIC_NAME UNION ALL SELECT ROUTINE_CATALOG, ROUTINE_SCHEMA, ROUTINE_NAME, SPECIFIC_NAME,"
          + " '@RETURN_VALUE', 5, 0, " + ARGS + " FROM INFORMATION_SCHEMA.ROUTINES WHERE ROUTINE_TYPE = 'FUNCTION') A WHERE "
          + like("ROUTINE_NAME", 1) + like("ROUTINE_SCHEMA", 2) + is("ROUTINE_CATALOG", 3) + like("COLUMN_NAME", 4)
          + "TRUE ORDER BY 1, 2, 3, 18";
      case "sp_special_columns":
        return "SELECT 2 SCOPE, COLUMN_NAME, " + types + ", 1 PSEUDO_COLUMN FROM INFORMATION_SCHEMA.COLUMNS C WHERE " + table("", false)
          + "CASE WHEN UPPER(?4) = 'V' THEN COLUMN_ON_UPDATE IS NOT NULL ELSE EXISTS (SELECT 1 FROM " + PK + " AND U.TABLE_SCHEMA ="
          + " C.TABLE_SCHEMA AND U.TABLE_NAME = C.TABLE_NAME AND U.COLUMN_NAME = C.COLUMN_NAME) END ORDER BY ORDINAL_POSITION";
      case "sp_pkeys":
        return "SELECT U.TABLE_CATALOG TABLE_QUALIFIER, U.TABLE_SCHEMA TABLE_OWNER, U.TABLE_NAME, U.COLUMN_NAME, U.ORDINAL_POSITION"
          + " KEY_SEQ, U.CONSTRAINT_NAME PK_NAME FROM " + PK + " AND " + table("U.", false) + "TRUE ORDER BY 1, 2, 3, 5";
      case "sp_fkeys":
        return "SELECT P.TABLE_CATALOG PKTABLE_QUALIFIER, P.TABLE_SCHEMA PKTABLE_OWNER, P.TABLE_NAME PKTABLE_NAME, P.COLUMN_NAME"
          + " PKCOLUMN_NAME, F.TABLE_CATALOG FKTABLE_QUALIFIER, F.TABLE_SCHEMA FKTABLE_OWNER, F.TABLE_NAME FKTABLE_NAME, F.COLUMN_NAME"
          + " FKCOLUMN_NAME, F.ORDINAL_POSITION KEY_SEQ, " + rule("UPDATE") + ", " + rule("DELETE") + ", R.CONSTRAINT_NAME FK_NAME,"
          + " R.UNIQUE_CONSTRAINT_NAME PK_NAME, 7 DEFERRABILITY FROM INFORMATION_SCHEMA.REFERENTIAL_CONSTRAINTS R JOIN"
          + " INFORMATION_SCHEMA.KEY_COLUMN_USAGE F ON F.CONSTRAINT_SCHEMA = R.CONSTRAINT_SCHEMA AND F.CONSTRAINT_NAME = R.CONSTRAINT_NAME"
          + " JOIN INFORMATION_SCHEMA.KEY_COLUMN_USAGE P ON P.CONSTRAINT_SCHEMA = R.UNIQUE_CONSTRAINT_SCHEMA AND P.CONSTRAINT_NAME ="
          + " R.UNIQUE_CONSTRAINT_NAME AND P.ORDINAL_POSITION = F.POSITION_IN_UNIQUE_CONSTRAINT WHERE " + table("P.", false)
          + is("F.TABLE_NAME", 4) + is("F.TABLE_SCHEMA", 5) + is("F.TABLE_CATALOG", 6) + "TRUE ORDER BY 5, 6, 7, 1, 2, 3, 9";
      case "sp_table_privileges":
        return "SELECT TABLE_CATALOG TABLE_QUALIFIER, TABLE_SCHEMA TABLE_OWNER, TABLE_NAME, GRANTOR, GRANTEE, PRIVILEGE_TYPE PRIVILEGE,"
          + " IS_GRANTABLE FROM INFORMATION_SCHEMA.TABLE_PRIVILEGES WHERE " + table("", true) + "TRUE ORDER BY 1, 2, 3, 6";
      case "sp_column_privileges":
        return "SELECT TABLE_CATALOG TABLE_QUALIFIER, TABLE_SCHEMA TABLE_OWNER, TABLE_NAME, COLUMN_NAME, GRANTOR, GRANTEE, PRIVILEGE_TYPE"
          + " PRIVILEGE, IS_GRANTABLE FROM INFORMATION_SCHEMA.COLUMN_PRIVILEGES WHERE " + table("", false) + like("COLUMN_NAME", 4)
          + "TRUE ORDER BY 4, 7";
      case "sp_statistics":
        return "SELECT TABLE_CATALOG TABLE_QUALIFIER, TABLE_SCHEMA TABLE_OWNER, TABLE_NAME, CASE WHEN IS_UNIQUE THEN 0 ELSE 1 END"
          + " NON_UNIQUE, TABLE_NAME INDEX_QUALIFIER, INDEX_NAME, 3 TYPE, ORDINAL_POSITION SEQ_IN_INDEX, COLUMN_NAME,"
          + " LEFT(ORDERING_SPECIFICATION, 1) COLLATION, NULL CARDINALITY, NULL PAGES, NULL FILTER_CONDITION FROM"
          + " INFORMATION_SCHEMA.INDEX_COLUMNS WHERE " + table("", false) + like("INDEX_NAME", 4) + "(IS_UNIQUE OR UPPER(COALESCE(?5,"
          + " 'N')) <> 'Y') ORDER BY 4, 7, 6, 8";
      case "sp_databases":
        return "SELECT CATALOG_NAME DATABASE_NAME, NULL DATABASE_SIZE, NULL REMARKS FROM INFORMATION_SCHEMA.INFORMATION_SCHEMA_CATALOG_NAME";
      case "sp_datatype_info":
        return "";
      default:
        return null;
    }
  }

  /** Whether name is a catalog procedure served here. */
  static boolean serves(String name) {
    return sql(name.toLowerCase(), "") != null;
  }

  /** Runs a catalog procedure, its result going to r; answers the return status. */
  static int call(TdsStandIn.Session s, String name, List<TdsStandIn.Param> ps, TdsStandIn.Session.Reply r)
      throws SQLException, IOException {
    StringBuilder type = new StringBuilder("CASE DATA_TYPE");
    try (ResultSet t = s.h2.getMetaData().getTypeInfo()) {
      while (t.next()) type.append(" WHEN '").append(t.getString(1)).append("' THEN ").append(t.getInt(2));
    }
    String sql = sql(name.toLowerCase(), type.append(" ELSE 1111 END").toString());
    try (PreparedStatement st = sql.isEmpty() ? null : s.h2.prepareStatement(sql)) {
      for (int i = 1; st != null && i <= st.getParameterMetaData().getParameterCount(); i++)
        st.setObject(i, i <= ps.size() ? ps.get(i - 1).value : null);
      try (ResultSet rs = st == null ? s.h2.getMetaData().getTypeInfo() : st.executeQuery()) {
        ResultSetMetaData md = rs.getMetaData(), m = (ResultSetMetaData) Proxy.newProxyInstance(TdsCatalog.class.getClassLoader(),
          new Class<?>[] {ResultSetMetaData.class}, (p, f, a) -> f.getName().equals("getPrecision")
            ? Math.min(md.getPrecision((Integer) a[0]), 128) : f.invoke(md, a));
        r.done(TdsStandIn.DONEINPROC, TdsStandIn.COUNT, s.rows(m, rs, r));
      }
    }
    return 0;
  }
}
