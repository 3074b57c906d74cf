package com.ibm.crossworlds.jdbc.sqlserver.tds;

import com.ibm.crossworlds.jdbc.base.BaseWarnings;
import com.ibm.crossworlds.util.UtilByteOrderedDataReader;
import com.ibm.crossworlds.util.UtilByteOrderedDataWriter;
import com.ibm.crossworlds.util.UtilException;

import java.sql.SQLException;

/**
 * A logout request has no body: only the message type is set before sending.
 */
public class TDSLogoutRequest extends TDSRequest
{
    private static String footprint = "$Revision:   3.1.1.0  $";
    
    public TDSLogoutRequest(TDSConnection conn, UtilByteOrderedDataReader reader, UtilByteOrderedDataWriter writer)
    {
        super(conn, reader, writer, 13);
    }

    /**
     * Sends a disconnection request to the server.
     *
     * @exception SQLException Thrown if the disconnect fails.
     */
    public void submitRequest() throws SQLException
    {
        try
        {
            clearReplyChannel();
            
            // Write the entire logout request packet onto the socket atomically.
            synchronized(conn)
            {
                // Build the logout request packet for the disconnect.
                conn.setMessageType(messageType);
                writer.send();
            }

            // We are now responsible for reading the logout response from the server
            reader.receive();
        }
        catch (UtilException utilE)
        {
            throw conn.exceptions.getException(utilE);
        }
    }

    /**
     * The reply is received in submitRequest, but its tokens are left unread here.
     */
    public void processReply(BaseWarnings warnings) throws SQLException
    {
        // The reply to a logout request is not processed.
    }
}
