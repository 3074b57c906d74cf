package com.ibm.crossworlds.jdbc.sqlserver.tds;

import com.ibm.crossworlds.jdbc.sqlserver.SQLServerByteOrderedDataReader;
import com.ibm.crossworlds.jdbc.sqlserver.SQLServerByteOrderedDataWriter;
import com.ibm.crossworlds.util.UtilException;

import java.sql.SQLException;

/**
 * Transaction manager request that enlists the connection in a distributed transaction: request
 * type 1 with the cookie of the transaction, or with no cookie to leave it.
 */
public class TDSDTCRequest extends TDSRequest
{
    private static String footprint = "$Revision:   1.0.0.0  $";

    private byte[] cookie;

    public TDSDTCRequest(TDSConnection conn, SQLServerByteOrderedDataReader reader, SQLServerByteOrderedDataWriter writer)
    {
        super(conn, reader, writer, 14);
    }

    public void enlistConnection(byte[] cookie) throws SQLException
    {
        this.cookie = cookie;
        submitRequest();
        processReply(2, null);
    }

    public void unenlistConnection() throws SQLException
    {
        enlistConnection(null);
    }

    protected void writeRequest() throws UtilException
    {
        writer.writeInt16(1);
        writer.writeInt16((cookie == null) ? 0 : cookie.length);
        writer.writeBytes(cookie);
    }
}
