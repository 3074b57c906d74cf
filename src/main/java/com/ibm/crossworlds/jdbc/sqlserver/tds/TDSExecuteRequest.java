package com.ibm.crossworlds.jdbc.sqlserver.tds;

import com.ibm.crossworlds.jdbc.sqlserver.SQLServerByteOrderedDataReader;
import com.ibm.crossworlds.jdbc.sqlserver.SQLServerByteOrderedDataWriter;
import com.ibm.crossworlds.util.UtilException;

/**
 * A SQL batch: the SQL text as UCS-2 and nothing else.
 */
public class TDSExecuteRequest extends TDSRequest
{
    private static String footprint = "$Revision:   1.0.0.0  $";

    private String sql;

    public TDSExecuteRequest(TDSConnection conn, SQLServerByteOrderedDataReader reader, SQLServerByteOrderedDataWriter writer)
    {
        super(conn, reader, writer, 1);
    }

    public void setSQL(String sql)
    {
        this.sql = sql;
    }

    /** Written as encoded bytes, which the writer splits over packets of its packet size. */
    protected void writeRequest() throws UtilException
    {
        writer.writeBytes(conn.unicodeTransliterator.encode(sql));
    }
}
