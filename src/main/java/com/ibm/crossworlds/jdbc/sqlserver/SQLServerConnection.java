package com.ibm.crossworlds.jdbc.sqlserver;

import com.ibm.crossworlds.jdbc.base.BaseConnection;
import com.ibm.crossworlds.jdbc.base.BaseConnectionProperties;
import com.ibm.crossworlds.jdbc.base.BaseDriverPropertyInfos;
import com.ibm.crossworlds.jdbc.base.BaseEscapeTranslator;
import com.ibm.crossworlds.jdbc.base.BaseImplConnection;
import com.ibm.crossworlds.jdbc.base.BaseImplDatabaseMetaData;
import com.ibm.crossworlds.jdbc.sqlserver.tds.TDSDTCRequest;

import java.sql.SQLException;

/**
 * SQL Server connection. Creates the implementation connection and the metadata object, and keeps
 * two LIFO caches of result set implementation objects for reuse.
 */
public class SQLServerConnection extends BaseConnection {
  /** Footprint */
  private static String footprint = "$Revision:   3.7.2.3  $";

  /**
   * implementation object for this connection
   */
	SQLServerImplConnection implConnection = null;

  /**
   * Database meta data for this connection (there must only be one of these for each connection)
   */
	SQLServerImplDatabaseMetaData databaseMetaData = null;

  /** Impl result sets are cached */
  private int implResultSetCacheIndex = -1;
  /** Impl result sets server side cursors are cached */
  private int implResultSetServerSideCursorCacheIndex = -1;
  /** size of impl cache */
  private final int IMPL_RESULT_SET_CACHE_SIZE = 32;
  /** cached impl result sets */
  private SQLServerImplResultSet[] implResultSetCache = new SQLServerImplResultSet[IMPL_RESULT_SET_CACHE_SIZE];
  /** cached server side cursors */
  private SQLServerImplResultSetServerSideCursor[] implResultSetServerSideCursorCache = new SQLServerImplResultSetServerSideCursor[IMPL_RESULT_SET_CACHE_SIZE];

	/**
	 * Add the SQL Server specific connection properties and their defaults.
   * @param driverPropertyInfo driver supplied options that can be updated
	 */
  protected void getImplPropertyInfo(BaseDriverPropertyInfos driverPropertyInfo) {

    driverPropertyInfo.put("user", "Login ID", "", null, true);
    driverPropertyInfo.put("password", "Login Password", "", null, true);
    driverPropertyInfo.put("databaseName", "Database name", "", null, false);
    driverPropertyInfo.put("serverName", "Server name", "", null, true);
    // 1433 is the standard SQL Server port.
    driverPropertyInfo.put("portNumber", "Port number", "1433", null, false);
    driverPropertyInfo.put("selectMethod", "Select Method", "direct", new String[]{"cursor", "direct"}, false);
    driverPropertyInfo.put("sendStringParametersAsUnicode", "Send UCS2 String Parameters As Unicode", "true", new String[]{"false", "true"}, false);
    driverPropertyInfo.put("programName", "Name of the application program", "", null, false);
    driverPropertyInfo.put("hostProcess", "Workstation process ID number", "0", null, false);
    driverPropertyInfo.put("netAddress", "Workstation's network interface card address", "000000000000", null, false);
    driverPropertyInfo.put("WSID", "Workstation's ID", "", null, false);
    driverPropertyInfo.put("codePageOverride", "Code page override", "", null, false);

  }

  /**
	 * Create the implementation connection. Performs actual construction of associated object for this connection
	 * @param basePropertyInfo backend properties for this connection
	 */
  protected BaseImplConnection createImplConnection(BaseConnectionProperties basePropertyInfo) {
		implConnection = new SQLServerImplConnection(this);
		return implConnection;
	}


	/**
	 * Create the database meta data object for the connection
	 * @param itsProperties properties associated with this connection
	 */
	public BaseImplDatabaseMetaData createImplDatabaseMetaData(BaseConnectionProperties itsProperties) throws SQLException {
    // Only one metadata object per connection. Later calls return it and ignore itsProperties.
    if (databaseMetaData == null) databaseMetaData = new SQLServerImplDatabaseMetaData(itsProperties);
    return databaseMetaData;
  }

	/**
	 * Create escape translator for the database
	 */
  public BaseEscapeTranslator createEscapeTranslator() throws SQLException {
    return new SQLServerEscapeTranslator();
  }


  /**
   * Create TDSDTC request object, a factory method creating a DTC request
   * on this connection's socket, reader and writer
   */
  public TDSDTCRequest createTDSDTCRequest() {
    // Relies on createImplConnection having run, since implConnection is null until then.
    return new TDSDTCRequest(implConnection.conn, implConnection.reader, implConnection.writer);
  }

  /**
   * Get cached impl result set object
   * @return SQLServerImplResultSet impl resultset
   */
  public SQLServerImplResultSet getImplResultSet() {
    SQLServerImplResultSet ret = null;
    // The cache is used as a stack: an index of -1 means empty, and null is returned so the caller
    // must build a new object.
    if (implResultSetCacheIndex >= 0) {
      ret = implResultSetCache[implResultSetCacheIndex--];
    }
    return ret;
  }

  /**
   * Put back cached impl result set object
   * @param _implResultSet impl result set to cache
   */
  public void putImplResultSet(SQLServerImplResultSet _implResultSet) {
    // Once 32 objects are cached, further ones are not kept.
    if (implResultSetCacheIndex < (IMPL_RESULT_SET_CACHE_SIZE - 1)) {
      implResultSetCache[++implResultSetCacheIndex] = _implResultSet;
    }
  }

  /**
   * Get cached impl server side cursor result set object
   * @return SQLServerImplResultSetServerSideCursor impl resultset
   */
  public SQLServerImplResultSetServerSideCursor getImplResultSetServerSideCursor() {
    SQLServerImplResultSetServerSideCursor ret = null;
    // Same stack rules as getImplResultSet: null when empty.
    if (implResultSetServerSideCursorCacheIndex >= 0) {
      ret = implResultSetServerSideCursorCache[implResultSetServerSideCursorCacheIndex--];
    }
    return ret;
  }

  /**
   * Put back cached impl server side cursor result set object
   * @param _implResultSet server side cursor to cache
   */
  public void putImplResultSetServerSideCursor(SQLServerImplResultSetServerSideCursor _implResultSet) {
    // Objects beyond 32 are not cached.
    if (implResultSetServerSideCursorCacheIndex < (IMPL_RESULT_SET_CACHE_SIZE - 1)) {
      implResultSetServerSideCursorCache[++implResultSetServerSideCursorCacheIndex] = _implResultSet;
    }
  }
}
