package com.ibm.crossworlds.jdbc.sqlserver.tds;

import com.ibm.crossworlds.jdbc.base.BaseWarnings;
import com.ibm.crossworlds.util.UtilByteArray;
import com.ibm.crossworlds.util.UtilByteOrderedDataReader;
import com.ibm.crossworlds.util.UtilByteOrderedDataWriter;
import com.ibm.crossworlds.util.UtilException;

import java.sql.SQLException;

/**
 * Builds one login packet: a fixed part of TDS_LOGIN_REQUEST_BASE_LEN bytes holding flags and
 * offset/length pairs, then the variable field data. After sending, it reads the server's reply
 * tokens.
 */
public class TDSLoginRequest extends TDSRequest
{
    private static String footprint = "$Revision:   3.3.1.1  $";
 
    //Login information
    private String username;
    private String password;
    private String databaseName;
    private String programName;
    private String hostProcess;
    private String netAddress;
    private String WSID;
        
    // Length of the fixed part of a login packet; the variable length
    // field data follows it in the order the offsets are written.
    private static int TDS_LOGIN_REQUEST_BASE_LEN = 86;
    
    // Byte order constants
    private static int ORDER_X86 = 0;
    private static int ORDER_68000 = 1;
    
    // Character type constants
    private static int CHARSET_ASCII = 0;
    private static int CHARSET_EBCDIC = 1;
    
    // Float type constants
    private static int FLOAT_IEEE_754 = 0;
    private static int FLOAT_VAX = 1;
    private static int FLOAT_ND5000 = 2;
    
    // DumpLoad constants
    private static int DUMPLOAD_OFF = 0;
    private static int DUMPLOAD_ON = 1;
    
    // User Database constants
    private static int USE_DB_OFF = 0;
    private static int USE_DB_ON = 1;
    
    // Database load Error constants (db lib)
    private static int INIT_DB_WARN = 0;
    private static int INIT_DB_FATAL = 1;
    
    // Set Language constants
    private static int SET_LANG_OFF = 0;
    private static int SET_LANG_ON = 1;
    
    // Language load Error constants (db lib)
    private static int INIT_LANG_WARN = 0;
    private static int INIT_LANG_FATAL = 1;
    
    // ODBC constants
    private static int ODBC_OFF = 0;
    private static int ODBC_ON = 1;
    
    // Transaction boundary constants
    private static int TRAN_BOUNDARY_OFF = 0;
    private static int TRAN_BOUNDARY_ON = 1;
    
    // Cache Connect constants
    private static int CACHE_CONNECTION_OFF = 0;
    private static int CACHE_CONNECTION_ON = 1;
    
    private static int USER_NORMAL = 0;
    private static int USER_SERVER = 1;
    private static int USER_REMUSER = 2;
    private static int USER_SQLREPL = 3;
    
    private static int INTEGRATED_SECURITY_OFF = 0;
    private static int INTEGRATED_SECURITY_ON = 1;
    
    private static int SQL_DFLT = 0;
    private static int SQL_TSQL = 1;
    private static int SQL_ANSI_V1 = 2;
    private static int SQL_ANSI89_L1 = 3;
    private static int SQL_ANSI89_L2 = 4;
    private static int SQL_ANSI89_IEF = 5;
    private static int SQL_ANSI92_ENTRY = 6;
    private static int SQL_ANSI92_TRANS = 7;
    private static int SQL_ANSI92_INTER = 8;
    private static int SQL_ANSI92_FULL = 9;
    
    private static int MAXNICSIZE = 6;
    
    public TDSLoginRequest(TDSConnection conn, UtilByteOrderedDataReader reader, UtilByteOrderedDataWriter writer, 
                           String username, String password, String databaseName,
                           String programName, String hostProcess, String netAddress,
                           String WSID) 
    {
        super(conn, reader, writer, 16);
        this.username = username;
        this.password = password;
        this.databaseName = databaseName;
        this.programName = programName;
        this.hostProcess = hostProcess;
        this.netAddress = netAddress;
        this.WSID = WSID;
    }    

    // Swaps the nibbles of each byte of the UTF-16 password and XORs it with 0xA5.
    private static byte[] encryptPassword(String password) 
    {
        int j;
        int k;
        byte b1;
        byte b2;
        byte[] encWrd;
        int len;
        char chr;
        
        // A null password yields null here, and submitRequest then counts its byte length as zero.
        if (password == null) return(null);
        len = password.length();
        // Each char gives two output bytes, low byte first. Example: 'A' (0x0041) has low byte
        // 0x41, which swaps to 0x14 and XORs to 0xB1. Its high byte 0x00 XORs to 0xA5, so "A" is
        // sent as B1 A5.
        encWrd = new byte[len * 2];
        for (j = 0; j < len; j++) {
            chr = password.charAt(j);
            b1 = (byte) (chr >> 0);
            b2 = (byte) (chr >> 8);
            k = (b1 & 0xFF) >> 4;
            b1 = (byte) (b1 << 4);
            b1 = (byte) (b1 | k);
            b1 = (byte) (b1 ^ 0xA5);
            encWrd[j * 2] = b1;
            
            k = (b2 & 0xFF) >> 4;
            b2 = (byte) (b2 << 4);
            b2 = (byte) (b2 | k);
            b2 = (byte) (b2 ^ 0xA5);
            encWrd[j * 2 + 1] = b2;
        }
        return encWrd;
    }


    /**
     * Submits the login request and receives the server's reply.
     *
     * @exception SQLException Thrown if an error occurs.
     */
    public void submitRequest() throws SQLException
    {
        byte[] unicodeHostname;
        byte[] unicodeUsername;
        byte[] unicodePassword;
        byte[] unicodeProgramName;
        byte[] unicodeServerName;
        byte[] unicodeDatabaseName;
        int TDSMsgLen;
        String localHostname;
        String serverHostname;

        try
        {
            // Convert the login values into their packet form. The host name
            // defaults to the local host name when no WSID was given.
            if (WSID.length() == 0) 
            {
                localHostname = conn.getLocalHostname();
            } 
            else 
            {
                localHostname = WSID;
            }
            unicodeHostname = conn.unicodeTransliterator.encode(localHostname);
            unicodeUsername = conn.unicodeTransliterator.encode(username);
        
            unicodePassword = encryptPassword(password);
        
            // A null password adds no bytes to the packet length or to the offsets that follow it.
            int passwordLen = unicodePassword == null ? 0 : unicodePassword.length;
        
            unicodeProgramName = conn.unicodeTransliterator.encode(programName);
        
            serverHostname = conn.getServerHostname();
            unicodeServerName = conn.unicodeTransliterator.encode(serverHostname);

            unicodeDatabaseName = conn.unicodeTransliterator.encode(databaseName);

            // The length of the login request packet contains the following: Our base length (TDS_LOGIN_REQUEST_BASE_LEN)
            // plus the length of the variable length fields in a login packet.
            TDSMsgLen = TDS_LOGIN_REQUEST_BASE_LEN;
            // Each field adds its encoded byte length, not its character count. Example: fields of
            // 6, 4, 8, 8, 10 and 12 bytes give 86 + 48 = 134.
            TDSMsgLen += unicodeHostname.length;
            TDSMsgLen += unicodeUsername.length;
            TDSMsgLen += passwordLen;
            TDSMsgLen += unicodeProgramName.length;
            TDSMsgLen += unicodeServerName.length;
            TDSMsgLen += unicodeDatabaseName.length;

            clearReplyChannel();

            // Write the entire login request packet onto the socket atomically.
            synchronized (conn) 
            {
                // Build the login request packet with the collected information.
                conn.setMessageType(messageType);

                // Write the header
                writer.writeInt32(TDSMsgLen);

                // TDS Version
                writer.writeInt32(1895825408);
                writer.writeInt32(0);
                writer.writeInt32(0);

                try
                {
                    // Integer.decode accepts decimal, "0x"/"#" hex and leading-zero octal, so
                    // "0x10" and "16" both send 16 and "010" sends 8. Text that does not parse
                    // sends 0.
                    writer.writeInt32(Integer.decode(hostProcess).intValue()); // nHostProcess; Host process ID
                } 
                catch (NumberFormatException numberfe)
                {
                    writer.writeInt32(0); // nHostProcess; Host process ID
                }

                writer.writeInt32(0);
            
                // Option flags
                writer.writeInt8(0xE0);
            
                // Advanced Server Options
                writer.writeInt8(3);

                // SQL type
                writer.writeInt8(SQL_DFLT << 4);

                // Network Library Options
                writer.writeInt8(0);
            
                // Date and time
                writer.writeInt32(0);
                writer.writeInt32(0);

                // Write offsets into the data field section of the
                // remaining variable length fields, followed by their
                // lengths in characters. The data itself is written later.

                int nextOffset = TDS_LOGIN_REQUEST_BASE_LEN;
            
                // Write the offset of the Host Name Field
                writer.writeInt16(nextOffset);
                nextOffset += unicodeHostname.length;

                // Write the length of the Host Name Field
                writer.writeInt16(localHostname.length());

                // Write the offset of the User Name Field
                writer.writeInt16(nextOffset);
                nextOffset += unicodeUsername.length;
                            
                // Write the length of the User Name Field
                writer.writeInt16(username.length());

                // Write the offset of the Password Field
                writer.writeInt16(nextOffset);
                nextOffset += passwordLen;

                // Write the length of the Password Field
                writer.writeInt16(password == null ? 0 : password.length());

                // Write the offset of Application Name
                writer.writeInt16(nextOffset);
                nextOffset += unicodeProgramName.length;
            
                // Write the length of Application Name
                writer.writeInt16(programName.length());

                // Write the offset of the Server Name Field
                writer.writeInt16(nextOffset);
                nextOffset += unicodeServerName.length;
            
                // Write the length of the Server Name Field
                writer.writeInt16(serverHostname.length());
            
                // Write offset of Unused Field (not used)
                writer.writeInt16(0);

                // Write Length of Unused Field (not used)
                writer.writeInt16(0);

                // Write offset of CLIENT LIBRARY NAME
                writer.writeInt16(0);

                // Write Length of CLIENT LIBRARY NAME
                writer.writeInt16(0);

                // Write offset of Language Name
                writer.writeInt16(0);
        
                // Write Length of Language Name
                writer.writeInt16(0);

                // Write offset of database Name
                writer.writeInt16(nextOffset);
                nextOffset += unicodeDatabaseName.length;
                    
                // Write length of database Name
                writer.writeInt16(databaseName.length());
            
                // Write the network address field. This is a 6 byte number.
                writer.writeBytes(encodeNetAddress());

                // Write the offset of NT Auth Field
                writer.writeInt16(0);

                // Write the length of NT Auth Field
                writer.writeInt16(0);
                
                // Write the offset of SSPI Field
                writer.writeInt16(0);

                // Write the length of SSPI Field
                writer.writeInt16(0);
            
                // Write the field data to the end of the login request
                writer.writeBytes(unicodeHostname);
                writer.writeBytes(unicodeUsername);
                writer.writeBytes(unicodePassword);
                writer.writeBytes(unicodeProgramName);
                writer.writeBytes(unicodeServerName);
                writer.writeBytes(unicodeDatabaseName);
            
                writer.send();
            }
            
            // We are now responsible for reading the login response from the server
            reader.receive();
        } 
        catch (UtilException utilE) 
        {
            throw conn.exceptions.getException(utilE);
        }
    }

    /**
     * Processes a reply token received from the server for the login request.
     *
     * @param token The message token received from the server.
     * @exception SQLException Thrown if the message processing fails.
     */
    public boolean processReplyToken(byte token, BaseWarnings warning) throws SQLException
    {
        try {
            switch (token) {
                case (byte) 0xAD:                        // login acknowledgement
                    reader.readUnsignedInt16(); // ignore token size
                    reader.readInt8();

                    // The TDS version is sent in big endian order.
                    reader.setToBigEndian();
                    conn.setTDSVersion(reader.readInt32());
                    reader.setToLittleEndian();
                    // The length byte counts characters, and each character is read as two bytes.
                    reader.readString(reader.readInt8() * 2);
                    conn.setDatabaseMajorVersion(reader.readInt8());
                    conn.setDatabaseMinorVersion(reader.readInt8());

                    // Skip the remaining big endian field.
                    reader.setToBigEndian();
                    reader.readInt16();
                    reader.setToLittleEndian();
                    break;

                case (byte) 0xFD:            // done
                    int status = reader.readUnsignedInt16();
                    reader.readUnsignedInt16(); //curCmd
                    reader.readInt32(); //doneRowCount
                    // Bit 0x2 of the done status marks a failed login. The failure is chained onto
                    // any exception already collected, with code 7002 and SQLState 08001.
                    boolean err = ((status & 2) != 0);

                    if (err)
                    {
                        exception = conn.exceptions.getException(exception, 
                                        1,
                                        7002, "08001");
                    }
                    break;
            
                default:
                    super.processReplyToken(token, warning);
                    break;
            }
            // Returns true for every token that is processed without an exception.
            return true;
        }
        catch (UtilException utilE)
        {
            throw conn.exceptions.getException(utilE);
        }
    }

    /**
     * Parses netAddress as exactly 12 hex digits into 6 bytes, for example "00A0C91E2B3F" becomes
     * 00 A0 C9 1E 2B 3F. Any other length, or a non-hex pair, sends six zero bytes. netAddress
     * must not be null.
     */
    private byte[] encodeNetAddress()
    {
        byte[] address = new byte[MAXNICSIZE];
        boolean encoded = false;

        if (netAddress.length() == MAXNICSIZE * 2)
        {
            try
            {
                int b;
                
                for (int i = 0; i < MAXNICSIZE; i++)
                {
                    b = Integer.parseInt(netAddress.substring(i * 2, (i * 2) + 2),
                                         16);

                    if (b >= 0) 
                    {
                        address[i] = (byte) b;
                    } 
                    else
                    {
                        break;
                    }
                }

                encoded = true;
            } 
            catch (Exception e) 
            {
                // if exception occured net address was not encoded properly - set flag to default
                encoded = false;
            }
        }
        
        if (!encoded) 
        {
            // Parsing can fill some bytes before failing, so the whole array is cleared rather
            // than relying on its initial zeros.
            UtilByteArray.fill(address, (byte)0);
        }
        
        return address;
    }
}
