package com.ibm.crossworlds.jdbc.sqlserver;

import com.ibm.crossworlds.jdbc.base.BaseConnectionProperties;
import com.ibm.crossworlds.jdbc.base.BaseImplDatabaseMetaData;
import com.ibm.crossworlds.jdbc.sqlserver.tds.TDSConnection;

import java.sql.Connection;

/**
 * What the server and the driver offer. The product version comes from the login acknowledgement,
 * in the form the server's @@VERSION starts with, e.g. "Microsoft SQL Server  8.00".
 */
public class SQLServerImplDatabaseMetaData extends BaseImplDatabaseMetaData {
  private static String footprint = "$Revision:   1.0.0.0  $";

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
}
