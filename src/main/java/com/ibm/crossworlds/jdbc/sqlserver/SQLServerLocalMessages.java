/*
 * Extends the base local message set with SQL Server message codes numbered 7001 through 7016,
 * covering disconnect and logon errors, unexpected tokens, data types, locale and sort IDs,
 * invalid year, decimal or instance values, and ignored connect options.
 */
package com.ibm.crossworlds.jdbc.sqlserver;

import com.ibm.crossworlds.jdbc.base.BaseLocalMessages;

public class SQLServerLocalMessages extends BaseLocalMessages {

    private static String footprint =
        "$Revision:   3.8.3.1  $";

    public final static int ERROR_ON_DISCONNECT = 7001;
    public final static int ERROR_DURING_LOGON_ATTEMPT = 7002;
    public final static int UNHANDLED_TOKEN_TYPE = 7003;
    public final static int UNEXPECTED_TOKEN_TYPE = 7004;
    public final static int UNHANDLED_DATA_TYPE = 7005;
    public final static int UDT_NOT_SUPPORTED = 7006;
    public final static int UNSPECIFIED_DBMS_ERROR = 7007;
    public final static int FRACTIONAL_SECOND_TRUNCATION = 7008;

    /**
     * The numbering continues without a gap from the first group, so a new code would take 7017.
     */
    public final static int JTA_NOT_SUPPORTED_IN_DIRECT = 7009;
    public final static int UNEXPECTED_LCID = 7010;
    public final static int ERROR_FETCH_DB_METADATA = 7011;
    public final static int INVALID_YEAR = 7012;
    public final static int INVALID_DECIMAL = 7013;
    public final static int INVALID_OR_INACTIVE_INSTANCE = 7014;
    public final static int UNEXPECTED_SORTID = 7015;
    public final static int CONNECT_OPTION_IGNORED = 7016;

}
