/*
 * Answers JDBC database metadata for one BaseConnection. Server facts such as product name,
 * keywords, function lists, catalog and isolation support come from the driver's
 * BaseImplDatabaseMetaData; most capability flags are fixed here. Each catalog query maps to a
 * code: query asks the driver for SQL and an argument list for that code. It then runs the SQL as
 * a prepared statement marked with the code and described by the framework's columns, or returns
 * an empty result when there is no SQL. describe parses the COLUMNS lists on each call. Driver
 * name and version come from the connection's class name.
 */
package com.ibm.crossworlds.jdbc.base;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.RowIdLifetime;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Arrays;
import java.util.Vector;

import static com.ibm.crossworlds.jdbc.base.BaseExceptions.getFeatureNotSupported;

/**
 * java.sql.DatabaseMetaData: what the server is and can do comes from the driver's
 * BaseImplDatabaseMetaData, the rest is answered here. Each catalog method runs the SQL of the
 * driver's getMetaDataSQL on a PreparedStatement whose BaseImplStatement.databaseMetaDataResultSet
 * is set to its code, and reads the driver's columns by position under the JDBC columns of the
 * method (describeColumns copies in what the driver knows). The codes: 1 getProcedures,
 * 2 getProcedureColumns, 3 getBestRowIdentifier, 4 getVersionColumns, 5 getTables,
 * 6 getColumns, 7 getSchemas, 8 getCatalogs, 9 getColumnPrivileges, 10 getImportedKeys,
 * 11 getExportedKeys, 12 getCrossReference, 13 getTablePrivileges, 14 getPrimaryKeys,
 * 15 getTableTypes, 16 getIndexInfo, 17 getTypeInfo.
 */
public class BaseDatabaseMetaData implements DatabaseMetaData
{
	private static String footprint = "$Revision:   1.0.0.0  $";

	/**
	 * Set once in the constructor; BaseConnection.getMetaData builds one instance per connection
	 * and links implMetaData back to that connection first.
	 */
	private BaseConnection connection;
	private BaseImplDatabaseMetaData implMetaData;
	/** jdbc:<root>://serverName:portNumber */
	private String url;
	/** JDBC columns of each result by code: NAME is VARCHAR, NAME:I INTEGER, :H SMALLINT, :B BIT, :L BIGINT */
	private static final String ROW_ID = "SCOPE:H COLUMN_NAME DATA_TYPE:I TYPE_NAME COLUMN_SIZE:I BUFFER_LENGTH:I DECIMAL_DIGITS:H PSEUDO_COLUMN:H";
	/**
	 * Shared by getImportedKeys, getExportedKeys and getCrossReference (codes 10 to 12), which
	 * therefore return the same fourteen columns.
	 */
	private static final String KEYS = "PKTABLE_CAT PKTABLE_SCHEM PKTABLE_NAME PKCOLUMN_NAME FKTABLE_CAT FKTABLE_SCHEM FKTABLE_NAME"
		+ " FKCOLUMN_NAME KEY_SEQ:H UPDATE_RULE:H DELETE_RULE:H FK_NAME PK_NAME DEFERRABILITY:H";
	/**
	 * Indexed by result code, so entry 0 is empty and codes 3 and 4 share ROW_ID. Names are
	 * separated by single spaces because describe splits on one space. Code 0 and codes above 17
	 * have no list.
	 */
	private static final String[] COLUMNS = {null,
		"PROCEDURE_CAT PROCEDURE_SCHEM PROCEDURE_NAME RESERVED1:I RESERVED2:I RESERVED3:I REMARKS PROCEDURE_TYPE:H SPECIFIC_NAME",
		"PROCEDURE_CAT PROCEDURE_SCHEM PROCEDURE_NAME COLUMN_NAME COLUMN_TYPE:H DATA_TYPE:I TYPE_NAME PRECISION:I LENGTH:I SCALE:H"
			+ " RADIX:H NULLABLE:H REMARKS COLUMN_DEF SQL_DATA_TYPE:I SQL_DATETIME_SUB:I CHAR_OCTET_LENGTH:I ORDINAL_POSITION:I"
			+ " IS_NULLABLE SPECIFIC_NAME",
		ROW_ID, ROW_ID,
		"TABLE_CAT TABLE_SCHEM TABLE_NAME TABLE_TYPE REMARKS TYPE_CAT TYPE_SCHEM TYPE_NAME SELF_REFERENCING_COL_NAME REF_GENERATION",
		"TABLE_CAT TABLE_SCHEM TABLE_NAME COLUMN_NAME DATA_TYPE:I TYPE_NAME COLUMN_SIZE:I BUFFER_LENGTH:I DECIMAL_DIGITS:I"
			+ " NUM_PREC_RADIX:I NULLABLE:I REMARKS COLUMN_DEF SQL_DATA_TYPE:I SQL_DATETIME_SUB:I CHAR_OCTET_LENGTH:I"
			+ " ORDINAL_POSITION:I IS_NULLABLE SCOPE_CATALOG SCOPE_SCHEMA SCOPE_TABLE SOURCE_DATA_TYPE:H IS_AUTOINCREMENT"
			+ " IS_GENERATEDCOLUMN",
		"TABLE_SCHEM TABLE_CATALOG",
		"TABLE_CAT",
		"TABLE_CAT TABLE_SCHEM TABLE_NAME COLUMN_NAME GRANTOR GRANTEE PRIVILEGE IS_GRANTABLE",
		KEYS, KEYS, KEYS,
		"TABLE_CAT TABLE_SCHEM TABLE_NAME GRANTOR GRANTEE PRIVILEGE IS_GRANTABLE",
		"TABLE_CAT TABLE_SCHEM TABLE_NAME COLUMN_NAME KEY_SEQ:H PK_NAME",
		"TABLE_TYPE",
		"TABLE_CAT TABLE_SCHEM TABLE_NAME NON_UNIQUE:B INDEX_QUALIFIER INDEX_NAME TYPE:H ORDINAL_POSITION:H COLUMN_NAME"
			+ " ASC_OR_DESC CARDINALITY:L PAGES:L FILTER_CONDITION",
		"TYPE_NAME DATA_TYPE:I PRECISION:I LITERAL_PREFIX LITERAL_SUFFIX CREATE_PARAMS NULLABLE:H CASE_SENSITIVE:B SEARCHABLE:H"
			+ " UNSIGNED_ATTRIBUTE:B FIXED_PREC_SCALE:B AUTO_INCREMENT:B LOCAL_TYPE_NAME MINIMUM_SCALE:H MAXIMUM_SCALE:H"
			+ " SQL_DATA_TYPE:I SQL_DATETIME_SUB:I NUM_PREC_RADIX:I"};
	private static final int[] TYPES = {Types.INTEGER, Types.SMALLINT, Types.BIT, Types.BIGINT};

	BaseDatabaseMetaData(BaseConnection connection, BaseImplDatabaseMetaData implMetaData)
	{
		this.connection = connection;
		this.implMetaData = implMetaData;
		BaseConnectionProperties properties = connection.getConnectProperties();
		// Built from the lower-cased root of the connection class name and the serverName and
		// portNumber properties; an unset property appears as the text null.
		url = "jdbc:" + BaseClassUtility.getRootName(connection.getClass().getName(), "Connection").toLowerCase() + "://"
			+ properties.get("serverName") + ":" + properties.get("portNumber");
	}

	/** The framework's description of the result of code. */
	private static BaseColumns describe(int code)
	{
		BaseColumns columns = new BaseColumns();
		// Parsed again on each call, so each result set gets its own BaseColumns.
		for (String name : COLUMNS[code].split(" "))
		{
			// "KEY_SEQ:H" splits into KEY_SEQ and H; H is at index 1 of "IHBL", giving TYPES[1],
			// SMALLINT. A name without a suffix is VARCHAR, and a letter outside IHBL gives index
			// -1 and fails.
			String[] parts = name.split(":");
			BaseColumn column = new BaseColumn();
			column.name = parts[0];
			column.setType((parts.length == 1) ? Types.VARCHAR : TYPES["IHBL".indexOf(parts[1])]);
			columns.add(column);
		}
		return columns;
	}

	/** The result of code: the driver's SQL run with arguments bound, or no rows when it gives none. */
	private ResultSet query(int code, Object... arguments) throws SQLException
	{
		// A modifiable copy of the arguments goes to the driver, which may change it; whatever it
		// holds afterwards is bound in order, nulls and boxed values included.
		Vector values = new Vector(Arrays.asList(arguments));
		String sql = implMetaData.getMetaDataSQL(code, values);
		// Null SQL means the driver has nothing for this code.
		if (sql == null)
		{
			// The statement exists only to own the empty result and is closed at once;
			// createStatement still fails on a closed connection.
			BaseStatement statement = (BaseStatement)connection.createStatement();
			statement.close();
			// The empty result still carries the full JDBC column list of the code, so callers can
			// read its metadata.
			return new BaseResultSet(statement, describe(code));
		}
		BasePreparedStatement statement = (BasePreparedStatement)connection.prepareStatement(sql);
		// Both are set before executeQuery, so the driver's rows are read under the framework's
		// columns for this code.
		statement.implStatement.databaseMetaDataResultSet = code;
		statement.description = describe(code);
		// Parameters are 1-based while the vector is 0-based; int and boolean arguments arrive
		// boxed as Integer and Boolean.
		for (int i = 0; i < values.size(); i++)
			statement.setObject(i + 1, values.elementAt(i));
		return statement.executeQuery();
	}

	/** The version of the driver class (<Root>Driver) beside the connection class. */
	private String version()
	{
		String name = connection.getClass().getName();
		// Cuts the trailing "Connection" and appends "Driver": a.b.XConnection gives a.b.XDriver,
		// so the class name must end in Connection.
		return BaseClassUtility.getVersion(name.substring(0, name.length() - "Connection".length()) + "Driver");
	}

	public boolean allProceduresAreCallable()
	{
		return false;
	}

	public boolean allTablesAreSelectable()
	{
		return false;
	}

	public String getURL()
	{
		return url;
	}

	public String getUserName()
	{
		// Read from the connection properties on each call, so it is null when no user property
		// was given.
		return connection.getConnectProperties().get("user");
	}

	public boolean isReadOnly()
	{
		// Follows the connection's stored read-only flag.
		return connection.isReadOnly();
	}

	public boolean nullsAreSortedHigh()
	{
		return false;
	}

	public boolean nullsAreSortedLow()
	{
		return false;
	}

	public boolean nullsAreSortedAtStart()
	{
		return false;
	}

	public boolean nullsAreSortedAtEnd()
	{
		return false;
	}

	public String getDatabaseProductName() throws SQLException
	{
		// Product name and version are the driver's answers.
		return implMetaData.getDatabaseProductName();
	}

	public String getDatabaseProductVersion() throws SQLException
	{
		return implMetaData.getDatabaseProductVersion();
	}

	public String getDriverName()
	{
		// The root of the connection class name followed by " JDBC driver".
		return BaseClassUtility.getRootName(connection.getClass().getName(), "Connection") + " JDBC driver";
	}

	public String getDriverVersion()
	{
		return version();
	}

	public int getDriverMajorVersion()
	{
		// The first dot-separated part of the driver version; the minor version below is the
		// second part, so both need a version with at least two numeric parts.
		return Integer.parseInt(version().split("\\.")[0]);
	}

	public int getDriverMinorVersion()
	{
		return Integer.parseInt(version().split("\\.")[1]);
	}

	public boolean usesLocalFiles()
	{
		return false;
	}

	public boolean usesLocalFilePerTable()
	{
		return false;
	}

	public boolean supportsMixedCaseIdentifiers()
	{
		return false;
	}

	public boolean storesUpperCaseIdentifiers()
	{
		return false;
	}

	public boolean storesLowerCaseIdentifiers()
	{
		return false;
	}

	/**
	 * Unquoted identifiers are reported as stored in mixed case, with no case folding.
	 */
	public boolean storesMixedCaseIdentifiers()
	{
		return true;
	}

	public boolean supportsMixedCaseQuotedIdentifiers()
	{
		return true;
	}

	public boolean storesUpperCaseQuotedIdentifiers()
	{
		return false;
	}

	public boolean storesLowerCaseQuotedIdentifiers()
	{
		return false;
	}

	public boolean storesMixedCaseQuotedIdentifiers()
	{
		return true;
	}

	public String getIdentifierQuoteString()
	{
		// A double quote delimits identifiers.
		return "\"";
	}

	public String getSQLKeywords()
	{
		// Keyword and function lists are passed through from the driver unchanged.
		return implMetaData.getSQLKeywords();
	}

	public String getNumericFunctions()
	{
		return implMetaData.getNumericFunctions();
	}

	public String getStringFunctions()
	{
		return implMetaData.getStringFunctions();
	}

	public String getSystemFunctions()
	{
		return implMetaData.getSystemFunctions();
	}

	public String getTimeDateFunctions()
	{
		return implMetaData.getTimeDateFunctions();
	}

	public String getSearchStringEscape()
	{
		// A single backslash escapes _ and % in the pattern arguments of the catalog methods.
		return "\\";
	}

	public String getExtraNameCharacters()
	{
		return "";
	}

	public boolean supportsAlterTableWithAddColumn()
	{
		return true;
	}

	public boolean supportsAlterTableWithDropColumn()
	{
		return true;
	}

	public boolean supportsColumnAliasing()
	{
		return true;
	}

	public boolean nullPlusNonNullIsNull()
	{
		return true;
	}

	public boolean supportsConvert()
	{
		return false;
	}

	public boolean supportsConvert(int fromType, int toType)
	{
		return false;
	}

	public boolean supportsTableCorrelationNames()
	{
		return true;
	}

	public boolean supportsDifferentTableCorrelationNames()
	{
		return false;
	}

	public boolean supportsExpressionsInOrderBy()
	{
		return true;
	}

	public boolean supportsOrderByUnrelated()
	{
		return true;
	}

	public boolean supportsGroupBy()
	{
		return true;
	}

	public boolean supportsGroupByUnrelated()
	{
		return true;
	}

	public boolean supportsGroupByBeyondSelect()
	{
		return true;
	}

	public boolean supportsLikeEscapeClause()
	{
		return true;
	}

	public boolean supportsMultipleResultSets()
	{
		return true;
	}

	public boolean supportsMultipleTransactions()
	{
		return true;
	}

	public boolean supportsNonNullableColumns()
	{
		return true;
	}

	public boolean supportsMinimumSQLGrammar()
	{
		return true;
	}

	public boolean supportsCoreSQLGrammar()
	{
		return true;
	}

	public boolean supportsExtendedSQLGrammar()
	{
		return false;
	}

	public boolean supportsANSI92EntryLevelSQL()
	{
		return true;
	}

	public boolean supportsANSI92IntermediateSQL()
	{
		return false;
	}

	public boolean supportsANSI92FullSQL()
	{
		return false;
	}

	public boolean supportsIntegrityEnhancementFacility()
	{
		return false;
	}

	public boolean supportsOuterJoins()
	{
		return true;
	}

	public boolean supportsFullOuterJoins()
	{
		return false;
	}

	public boolean supportsLimitedOuterJoins()
	{
		return true;
	}

	public String getSchemaTerm()
	{
		// The terms for schema, procedure and catalog are the driver's.
		return implMetaData.getSchemaTerm();
	}

	public String getProcedureTerm()
	{
		return implMetaData.getProcedureTerm();
	}

	public String getCatalogTerm()
	{
		return implMetaData.getCatalogTerm();
	}

	public boolean isCatalogAtStart()
	{
		return true;
	}

	public String getCatalogSeparator()
	{
		return ".";
	}

	public boolean supportsSchemasInDataManipulation()
	{
		return true;
	}

	public boolean supportsSchemasInProcedureCalls()
	{
		return true;
	}

	public boolean supportsSchemasInTableDefinitions()
	{
		return true;
	}

	public boolean supportsSchemasInIndexDefinitions()
	{
		return true;
	}

	public boolean supportsSchemasInPrivilegeDefinitions()
	{
		return true;
	}

	public boolean supportsCatalogsInDataManipulation()
	{
		// All five catalog placements follow the driver's single supportsCatalogs answer.
		return implMetaData.supportsCatalogs();
	}

	public boolean supportsCatalogsInProcedureCalls()
	{
		return implMetaData.supportsCatalogs();
	}

	public boolean supportsCatalogsInTableDefinitions()
	{
		return implMetaData.supportsCatalogs();
	}

	public boolean supportsCatalogsInIndexDefinitions()
	{
		return implMetaData.supportsCatalogs();
	}

	public boolean supportsCatalogsInPrivilegeDefinitions()
	{
		return implMetaData.supportsCatalogs();
	}

	public boolean supportsPositionedDelete()
	{
		return false;
	}

	public boolean supportsPositionedUpdate()
	{
		return false;
	}

	public boolean supportsSelectForUpdate()
	{
		return false;
	}

	public boolean supportsStoredProcedures()
	{
		return true;
	}

	public boolean supportsSubqueriesInComparisons()
	{
		return true;
	}

	public boolean supportsSubqueriesInExists()
	{
		return true;
	}

	public boolean supportsSubqueriesInIns()
	{
		return true;
	}

	public boolean supportsSubqueriesInQuantifieds()
	{
		return true;
	}

	public boolean supportsCorrelatedSubqueries()
	{
		return true;
	}

	public boolean supportsUnion()
	{
		return true;
	}

	public boolean supportsUnionAll()
	{
		return true;
	}

	public boolean supportsOpenCursorsAcrossCommit()
	{
		return true;
	}

	public boolean supportsOpenCursorsAcrossRollback()
	{
		return false;
	}

	public boolean supportsOpenStatementsAcrossCommit()
	{
		return true;
	}

	public boolean supportsOpenStatementsAcrossRollback()
	{
		return true;
	}

	public int getMaxBinaryLiteralLength()
	{
		// For these limits JDBC reads 0 as no limit or an unknown limit.
		return 0;
	}

	public int getMaxCharLiteralLength()
	{
		return 0;
	}

	public int getMaxColumnNameLength()
	{
		return 0;
	}

	public int getMaxColumnsInGroupBy()
	{
		return 0;
	}

	public int getMaxColumnsInIndex()
	{
		return 0;
	}

	public int getMaxColumnsInOrderBy()
	{
		return 0;
	}

	public int getMaxColumnsInSelect()
	{
		return 0;
	}

	public int getMaxColumnsInTable()
	{
		return 0;
	}

	public int getMaxConnections()
	{
		return 0;
	}

	public int getMaxCursorNameLength()
	{
		return 0;
	}

	public int getMaxIndexLength()
	{
		return 0;
	}

	public int getMaxSchemaNameLength()
	{
		return 0;
	}

	public int getMaxProcedureNameLength()
	{
		return 0;
	}

	public int getMaxCatalogNameLength()
	{
		return 0;
	}

	public int getMaxRowSize()
	{
		return 0;
	}

	public boolean doesMaxRowSizeIncludeBlobs()
	{
		return false;
	}

	public int getMaxStatementLength()
	{
		return 0;
	}

	public int getMaxStatements()
	{
		return 0;
	}

	public int getMaxTableNameLength()
	{
		return 0;
	}

	public int getMaxTablesInSelect()
	{
		return 0;
	}

	public int getMaxUserNameLength()
	{
		return 0;
	}

	public int getDefaultTransactionIsolation()
	{
		// Matches the isolation a BaseConnection reports before setTransactionIsolation is called.
		return Connection.TRANSACTION_READ_COMMITTED;
	}

	public boolean supportsTransactions()
	{
		return true;
	}

	public boolean supportsTransactionIsolationLevel(int level)
	{
		// The driver's answer; BaseConnection.setTransactionIsolation passes any level on whatever
		// this returns.
		return implMetaData.supportsTransactionIsolationLevel(level);
	}

	public boolean supportsDataDefinitionAndDataManipulationTransactions()
	{
		return true;
	}

	public boolean supportsDataManipulationTransactionsOnly()
	{
		return false;
	}

	public boolean dataDefinitionCausesTransactionCommit()
	{
		return false;
	}

	public boolean dataDefinitionIgnoredInTransactions()
	{
		return false;
	}

	public ResultSet getProcedures(String catalog, String schemaPattern, String procedureNamePattern) throws SQLException
	{
		// Arguments go to the driver in JDBC order; its getMetaDataSQL decides how they map to
		// parameters.
		return query(1, catalog, schemaPattern, procedureNamePattern);
	}

	public ResultSet getProcedureColumns(String catalog, String schemaPattern, String procedureNamePattern, String columnNamePattern) throws SQLException
	{
		return query(2, catalog, schemaPattern, procedureNamePattern, columnNamePattern);
	}

	public ResultSet getTables(String catalog, String schemaPattern, String tableNamePattern, String[] types) throws SQLException
	{
		// The types array is one element of the argument list, so the driver sees it as a single
		// value it can expand or remove.
		return query(5, catalog, schemaPattern, tableNamePattern, types);
	}

	public ResultSet getSchemas() throws SQLException
	{
		// Same as getSchemas with no catalog and no pattern, code 7.
		return getSchemas(null, null);
	}

	public ResultSet getCatalogs() throws SQLException
	{
		// No arguments are passed here; the driver may still add some to the list.
		return query(8);
	}

	public ResultSet getTableTypes() throws SQLException
	{
		return query(15);
	}

	public ResultSet getColumns(String catalog, String schemaPattern, String tableNamePattern, String columnNamePattern) throws SQLException
	{
		return query(6, catalog, schemaPattern, tableNamePattern, columnNamePattern);
	}

	public ResultSet getColumnPrivileges(String catalog, String schema, String table, String columnNamePattern) throws SQLException
	{
		return query(9, catalog, schema, table, columnNamePattern);
	}

	public ResultSet getTablePrivileges(String catalog, String schemaPattern, String tableNamePattern) throws SQLException
	{
		return query(13, catalog, schemaPattern, tableNamePattern);
	}

	public ResultSet getBestRowIdentifier(String catalog, String schema, String table, int scope, boolean nullable) throws SQLException
	{
		// scope and nullable are boxed into the argument list and bound as parameters unless the
		// driver removes them.
		return query(3, catalog, schema, table, scope, nullable);
	}

	public ResultSet getVersionColumns(String catalog, String schema, String table) throws SQLException
	{
		return query(4, catalog, schema, table);
	}

	public ResultSet getPrimaryKeys(String catalog, String schema, String table) throws SQLException
	{
		return query(14, catalog, schema, table);
	}

	public ResultSet getImportedKeys(String catalog, String schema, String table) throws SQLException
	{
		return query(10, catalog, schema, table);
	}

	public ResultSet getExportedKeys(String catalog, String schema, String table) throws SQLException
	{
		return query(11, catalog, schema, table);
	}

	public ResultSet getCrossReference(String parentCatalog, String parentSchema, String parentTable, String foreignCatalog, String foreignSchema, String foreignTable) throws SQLException
	{
		// Parent table arguments come before the foreign table arguments, six in all.
		return query(12, parentCatalog, parentSchema, parentTable, foreignCatalog, foreignSchema, foreignTable);
	}

	public ResultSet getTypeInfo() throws SQLException
	{
		return query(17);
	}

	public ResultSet getIndexInfo(String catalog, String schema, String table, boolean unique, boolean approximate) throws SQLException
	{
		// unique and approximate are boxed and bound in the same way as the flags of
		// getBestRowIdentifier.
		return query(16, catalog, schema, table, unique, approximate);
	}

	public boolean supportsResultSetType(int type)
	{
		// Forward-only and scroll-insensitive pass, as does any value other than
		// TYPE_SCROLL_SENSITIVE.
		return type != ResultSet.TYPE_SCROLL_SENSITIVE;
	}

	public boolean supportsResultSetConcurrency(int type, int concurrency)
	{
		// Only read-only concurrency, and only for a type that supportsResultSetType accepts.
		return concurrency == ResultSet.CONCUR_READ_ONLY && supportsResultSetType(type);
	}

	public boolean ownUpdatesAreVisible(int type)
	{
		return false;
	}

	public boolean ownDeletesAreVisible(int type)
	{
		return false;
	}

	public boolean ownInsertsAreVisible(int type)
	{
		return false;
	}

	public boolean othersUpdatesAreVisible(int type)
	{
		return false;
	}

	public boolean othersDeletesAreVisible(int type)
	{
		return false;
	}

	public boolean othersInsertsAreVisible(int type)
	{
		return false;
	}

	public boolean updatesAreDetected(int type)
	{
		return false;
	}

	public boolean deletesAreDetected(int type)
	{
		return false;
	}

	public boolean insertsAreDetected(int type)
	{
		return false;
	}

	public boolean supportsBatchUpdates()
	{
		return true;
	}

	public ResultSet getUDTs(String catalog, String schemaPattern, String typeNamePattern, int[] types) throws SQLException
	{
		throw getFeatureNotSupported();
	}

	public Connection getConnection()
	{
		return connection;
	}

	public boolean supportsSavepoints()
	{
		return false;
	}

	public boolean supportsNamedParameters()
	{
		return false;
	}

	public boolean supportsMultipleOpenResults()
	{
		return false;
	}

	public boolean supportsGetGeneratedKeys()
	{
		return false;
	}

	public ResultSet getSuperTypes(String catalog, String schemaPattern, String typeNamePattern) throws SQLException
	{
		throw getFeatureNotSupported();
	}

	public ResultSet getSuperTables(String catalog, String schemaPattern, String tableNamePattern) throws SQLException
	{
		throw getFeatureNotSupported();
	}

	public ResultSet getAttributes(String catalog, String schemaPattern, String typeNamePattern, String attributeNamePattern) throws SQLException
	{
		throw getFeatureNotSupported();
	}

	public boolean supportsResultSetHoldability(int holdability)
	{
		// Only HOLD_CURSORS_OVER_COMMIT, the default holdability of BaseConnection.
		return holdability == ResultSet.HOLD_CURSORS_OVER_COMMIT;
	}

	public int getResultSetHoldability()
	{
		return ResultSet.HOLD_CURSORS_OVER_COMMIT;
	}

	public int getDatabaseMajorVersion() throws SQLException
	{
		return implMetaData.getDatabaseMajorVersion();
	}

	public int getDatabaseMinorVersion() throws SQLException
	{
		return implMetaData.getDatabaseMinorVersion();
	}

	public int getJDBCMajorVersion()
	{
		// JDBC 4.0 is reported.
		return 4;
	}

	public int getJDBCMinorVersion()
	{
		return 0;
	}

	public int getSQLStateType()
	{
		// SQLSTATE values are reported as X/Open codes.
		return sqlStateXOpen;
	}

	public boolean locatorsUpdateCopy()
	{
		return false;
	}

	public boolean supportsStatementPooling()
	{
		return false;
	}

	public RowIdLifetime getRowIdLifetime()
	{
		return RowIdLifetime.ROWID_UNSUPPORTED;
	}

	public ResultSet getSchemas(String catalog, String schemaPattern) throws SQLException
	{
		// Code 7, with the catalog and schema pattern as arguments.
		return query(7, catalog, schemaPattern);
	}

	public boolean supportsStoredFunctionsUsingCallSyntax()
	{
		return true;
	}

	public boolean autoCommitFailureClosesAllResultSets()
	{
		return false;
	}

	public ResultSet getClientInfoProperties() throws SQLException
	{
		throw getFeatureNotSupported();
	}

	public ResultSet getFunctions(String catalog, String schemaPattern, String functionNamePattern) throws SQLException
	{
		throw getFeatureNotSupported();
	}

	public ResultSet getFunctionColumns(String catalog, String schemaPattern, String functionNamePattern, String columnNamePattern) throws SQLException
	{
		throw getFeatureNotSupported();
	}

	public ResultSet getPseudoColumns(String catalog, String schemaPattern, String tableNamePattern, String columnNamePattern) throws SQLException
	{
		throw getFeatureNotSupported();
	}

	public boolean generatedKeyAlwaysReturned()
	{
		return false;
	}

	public <T> T unwrap(Class<T> type) throws SQLException
	{
		// Only this object itself can be unwrapped; any other type is reported as unsupported.
		if (type.isInstance(this))
			return type.cast(this);
		throw getFeatureNotSupported();
	}

	public boolean isWrapperFor(Class<?> type)
	{
		return type.isInstance(this);
	}
}
