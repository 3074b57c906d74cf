package com.ibm.crossworlds.jdbc.sqlserver.tds;

import com.ibm.crossworlds.jdbc.sqlserver.SQLServerByteOrderedDataReader;
import com.ibm.crossworlds.jdbc.sqlserver.SQLServerByteOrderedDataWriter;

/**
 * Runs a statement through sp_executesql, or prepared through sp_prepexec (sp_prepare and
 * sp_execute on TDS 7.0) and then sp_execute, with results read as they come.
 */
public class TDSRPCNonCursorExecuteRequest extends TDSRPCExecuteRequest
{
    private static String footprint = "$Revision:   1.0.0.0  $";

    public TDSRPCNonCursorExecuteRequest(TDSConnection conn, SQLServerByteOrderedDataReader reader,
                                         SQLServerByteOrderedDataWriter writer, boolean isPreparedStatement)
    {
        super(conn, reader, writer, isPreparedStatement);
    }
}
