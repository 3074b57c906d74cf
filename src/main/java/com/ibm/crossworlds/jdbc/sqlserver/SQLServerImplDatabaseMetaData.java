package com.ibm.crossworlds.jdbc.sqlserver;

import com.ibm.crossworlds.jdbc.base.BaseConnectionProperties;
import com.ibm.crossworlds.jdbc.base.BaseImplDatabaseMetaData;
import com.ibm.crossworlds.jdbc.sqlserver.tds.TDSConnection;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Vector;

/**
 * What the server and the driver offer. The product version comes from the login acknowledgement,
 * in the form the server's @@VERSION starts with, e.g. "Microsoft SQL Server  8.00".
 * The catalog results are the server's catalog procedures, called with every value as a parameter;
 * the schemas and table types are queries.
 */
public class SQLServerImplDatabaseMetaData extends BaseImplDatabaseMetaData {
  private static String footprint = "$Revision:   1.0.0.0  $";

  /** catalog procedure by DatabaseMetaData code */
  private static final String[] PROCEDURES = ("- sp_stored_procedures sp_sproc_columns sp_special_columns sp_special_columns sp_tables"
    + " sp_columns - sp_databases sp_column_privileges sp_fkeys sp_fkeys sp_fkeys sp_table_privileges sp_pkeys -"
    + " sp_statistics sp_datatype_info").split(" ");

  public SQLServerImplDatabaseMetaData(BaseConnectionProperties properties) {
  }

  private TDSConnection tds() {
    return ((SQLServerConnection) connection).implConnection.conn;
  }

  public String getDatabaseProductName() {
    return "Microsoft SQL Server";
  }

  public String getDatabaseProductVersion() {
    int minor = tds().getDatabaseMinorVersion();
    return "Microsoft SQL Server  " + tds().getDatabaseMajorVersion() + "." + (minor < 10 ? "0" : "") + minor;
  }

  public int getDatabaseMajorVersion() {
    return tds().getDatabaseMajorVersion();
  }

  public int getDatabaseMinorVersion() {
    return tds().getDatabaseMinorVersion();
  }

  public String getSQLKeywords() {
    return "BACKUP,BREAK,BROWSE,BULK,CHECKPOINT,CLUSTERED,COMPUTE,CONTAINS,CONTAINSTABLE,DATABASE,DBCC,DENY,DISK,"
      + "DISTRIBUTED,DUMMY,DUMP,ERRLVL,EXIT,FILE,FILLFACTOR,FREETEXT,FREETEXTTABLE,FUNCTION,HOLDLOCK,IDENTITY_INSERT,"
      + "IDENTITYCOL,IF,KILL,LINENO,LOAD,NOCHECK,NONCLUSTERED,OFF,OFFSETS,OPENDATASOURCE,OPENQUERY,OPENROWSET,OPENXML,"
      + "OVER,PERCENT,PLAN,PRINT,PROC,RAISERROR,READTEXT,RECONFIGURE,REPLICATION,RESTORE,RETURN,ROWCOUNT,ROWGUIDCOL,"
      + "RULE,SAVE,SETUSER,SHUTDOWN,STATISTICS,TEXTSIZE,TOP,TRAN,TRIGGER,TRUNCATE,TSEQUAL,UPDATETEXT,USE,WAITFOR,"
      + "WHILE,WRITETEXT";
  }

  public String getNumericFunctions() {
    return SQLServerEscapeTranslator.NUMERIC_FUNCTIONS;
  }

  public String getStringFunctions() {
    return SQLServerEscapeTranslator.STRING_FUNCTIONS;
  }

  public String getSystemFunctions() {
    return SQLServerEscapeTranslator.SYSTEM_FUNCTIONS;
  }

  public String getTimeDateFunctions() {
    return SQLServerEscapeTranslator.TIME_DATE_FUNCTIONS;
  }

  public String getSchemaTerm() {
    return "owner";
  }

  public String getProcedureTerm() {
    return "stored procedure";
  }

  public String getCatalogTerm() {
    return "database";
  }

  public boolean supportsCatalogs() {
    return true;
  }

  public boolean supportsTransactionIsolationLevel(int level) {
    return level == Connection.TRANSACTION_READ_UNCOMMITTED || level == Connection.TRANSACTION_READ_COMMITTED
      || level == Connection.TRANSACTION_REPEATABLE_READ || level == Connection.TRANSACTION_SERIALIZABLE;
  }

  /**
   * {call sp_x(?, ...)}, the arguments rewritten to the procedure's parameters: most start with the
   * name, owner and qualifier (the method's third, second and first argument); ODBC version 3; null
   * leaves a parameter at its default.
   */
  public String getMetaDataSQL(int code, Vector arguments) {
    Object[] a = arguments.toArray(new Object[7]);
    List<Object> v = new ArrayList<>(Arrays.asList(a[2], a[1], a[0]));
    switch (code) {
      case 2: case 6: v.addAll(Arrays.asList(a[3], 3)); break;
      case 3: v.addAll(Arrays.asList("R", (Integer) a[3] == 0 ? "C" : "T", (Boolean) a[4] ? "U" : "O", 3)); break;
      case 4: v.addAll(Arrays.asList("V", null, null, 3)); break;
      case 5: v.add(a[3] == null ? null : "'" + String.join("','", (String[]) a[3]) + "'"); break;
      case 7: v = Arrays.asList(a[0], a[1]); break;
      case 8: case 15: v.clear(); break;
      case 9: v.add(a[3]); break;
      case 10: v.addAll(0, Arrays.asList(null, null, null)); break;
      case 12: v.addAll(Arrays.asList(a[5], a[4], a[3])); break;
      case 16: v.addAll(Arrays.asList("%", (Boolean) a[3] ? "Y" : "N", (Boolean) a[4] ? "Q" : "E")); break;
      case 17: v = Arrays.asList(0, 3);
    }
    arguments.clear();
    arguments.addAll(v);
    return code == 7 ? "select SCHEMA_NAME TABLE_SCHEM, CATALOG_NAME TABLE_CATALOG from INFORMATION_SCHEMA.SCHEMATA"
        + " where CATALOG_NAME = coalesce(?, CATALOG_NAME) and SCHEMA_NAME like coalesce(?, '%') escape '\\' order by 2, 1"
      : code == 15 ? "select 'SYSTEM TABLE' TABLE_TYPE union select 'TABLE' union select 'VIEW' order by 1"
      : "{call " + PROCEDURES[code] + "(" + String.join(", ", Collections.nCopies(v.size(), "?")) + ")}";
  }
}
