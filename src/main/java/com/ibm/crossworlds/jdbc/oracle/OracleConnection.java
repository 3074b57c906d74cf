package com.ibm.crossworlds.jdbc.oracle;

import com.ibm.crossworlds.jdbc.base.BaseConnection;
import com.ibm.crossworlds.jdbc.base.BaseConnectionProperties;
import com.ibm.crossworlds.jdbc.base.BaseDriverPropertyInfos;
import com.ibm.crossworlds.jdbc.base.BaseEscapeTranslator;
import com.ibm.crossworlds.jdbc.base.BaseImplConnection;
import com.ibm.crossworlds.jdbc.base.BaseImplDatabaseMetaData;

import java.sql.SQLException;

/**
 * This class provides required connection metadata to the BaseConnection
 */

public class OracleConnection extends BaseConnection  {

	private static String footprint = "$Revision:   3.2.2.0  $";


	public OracleConnection() {
		super();
	}

	public OracleImplDatabaseMetaData oidm = null;
	public OracleImplConnection oic = null;

	/**
	 * Provides the driver-specific properties.
	 * @param propertyInfo the property infos to add driver-specific properties to
	 */
	protected void getImplPropertyInfo(BaseDriverPropertyInfos propertyInfo) {

		// Port 1521 and SID ORCL are the defaults used when those properties are not supplied.
		propertyInfo.put("user",              "Oracle user",                        "", null, true);
		propertyInfo.put("password",          "Oracle Password",                    "", null, true);
		propertyInfo.put("serverName",        "Database Server Host Name",          "", null, true);
		propertyInfo.put("portNumber",        "Database Server Port Number",        "1521", null, false);
		propertyInfo.put("SID",               "Oracle SID",                         "ORCL", null, false);
		propertyInfo.put("refCursorSupport",  "REFCURSOR variables returned as multiple result sets",      "true", null, false);
	}

	/**
	 * Returns whether BATCH is JDBC compliant
	 * @return boolean true is BATCH is JDBC compliant, false otherwise
	 */
	public boolean getBatchIsJDBCCompliant() {
		return false;
	}

	/**
	 * Create a new DatabaseMetaData
	 */
	public BaseImplDatabaseMetaData createImplDatabaseMetaData(BaseConnectionProperties connectionProperties) throws SQLException {
		// A new metadata object is built on every call. Version fields are filled only if
		// createImplConnection has already stored oic.
		oidm = new OracleImplDatabaseMetaData();

		if (oic != null) {
			oidm.databaseProductVersion = oic.OraVersionString;
			try {
				// Major and minor are the first two dot-separated numbers: "10.2.0" gives 10 and 2.
				String[] version = oic.OraVersionString.split("\\.");
				oidm.databaseMajorVersion = new Integer( Integer.parseInt(version[0]) );
				oidm.databaseMinorVersion = new Integer( Integer.parseInt(version[1]) );
			}
			catch (Exception ex) {
				// Any failure, including a short or null version string, yields 8.1.
				oidm.databaseMajorVersion = new Integer(8);
				oidm.databaseMinorVersion = new Integer(1);
			}
		}
		return oidm;
	}

	/**
	 * Open and initialize the implementation-dependent connection with the JDBC driver
	 */
	protected BaseImplConnection createImplConnection(BaseConnectionProperties connectionProperties) throws SQLException {
		// Kept in oic so createImplDatabaseMetaData can read the server version string.
		oic = new OracleImplConnection(this);
		return oic;
	}

	/**
	 * Get the EscapeTranslator for the Oracle driver
	 * @return an OracleEscapeTranslator for the Oracle driver
	 */
	public BaseEscapeTranslator createEscapeTranslator() throws SQLException {
		return new OracleEscapeTranslator();
	}


}
