package com.ibm.crossworlds.jdbc.sqlserver.tds;

import com.ibm.crossworlds.jdbc.sqlserver.SQLServerByteOrderedDataReader;
import com.ibm.crossworlds.jdbc.sqlserver.SQLServerByteOrderedDataWriter;
import com.ibm.crossworlds.util.UtilException;

import java.sql.SQLException;

/**
 * An attention: an empty message that stops the request running on the connection. Its reply
 * ends with a DONE carrying the attention bit, read by the request that was stopped.
 */
public class TDSCancelRequest extends TDSRequest
{
    private static String footprint = "$Revision:   1.0.0.0  $";

    public TDSCancelRequest(TDSConnection conn, SQLServerByteOrderedDataReader reader, SQLServerByteOrderedDataWriter writer)
    {
        super(conn, reader, writer, 6);
    }

    /**
     * Sends the attention without touching the reply, which another thread may be reading; only
     * while the reply on the wire is that of a request read by this statement's reader.
     */
    public void submitRequest() throws SQLException
    {
        try
        {
            synchronized (conn)
            {
                if (conn.replyOwner == null || conn.replyOwner.reader != reader)
                    return;
                conn.setMessageType(messageType);
                conn.attentionPending = true;
                writer.send();
            }
        }
        catch (UtilException e)
        {
            throw conn.exceptions.getException(e);
        }
    }
}
