package com.ibm.crossworlds.jdbc.sqlserver.tds;

import com.ibm.crossworlds.jdbc.base.BaseExceptions;
import com.ibm.crossworlds.jdbc.sqlserver.SQLServerByteOrderedDataReader;
import com.ibm.crossworlds.jdbc.sqlserver.SQLServerByteOrderedDataWriter;
import com.ibm.crossworlds.jdbc.sqlserver.SQLServerLocalMessages;
import com.ibm.crossworlds.util.UtilTransliterator;
import com.ibm.crossworlds.util.UtilTransliteratorForUCS2;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.sql.SQLException;
import java.util.Hashtable;

/**
 * Protocol state of one socket: the writer all requests share, the reader whose reply is on
 * the wire, the TDS version and server version from the login, and the transliterators of the
 * server's collation. Requests synchronize on it while they write.
 */
public class TDSConnection
{
    private static String footprint = "$Revision:   1.0.0.0  $";

    public BaseExceptions exceptions;
    /** UCS-2 little-endian */
    public UtilTransliterator unicodeTransliterator = new UtilTransliteratorForUCS2(true);
    /** the code page of the server's collation (or of the codePageOverride property) */
    public UtilTransliterator nonUnicodeTransliterator;

    /** the request whose reply is on the wire; set by TDSRequest.clearReplyChannel */
    TDSRequest replyOwner;
    /** true from an attention until its acknowledgement is read */
    boolean attentionPending;

    private Socket socket;
    private String serverHostname;
    private SQLServerByteOrderedDataWriter writer;
    private int tdsVersion;
    private int majorVersion;
    private int minorVersion;
    private byte[] collation;
    private UtilTransliterator override;
    /** transliterators by code page */
    private Hashtable transliterators = new Hashtable();

    /** Sort ids of the SQL collations as ranges {first, last, code page}. */
    private static final int[] SORT_IDS =
    {
        30, 35, 437, 40, 49, 850, 50, 54, 1252, 55, 61, 850, 71, 75, 1252, 80, 96, 1250, 104, 108, 1251,
        112, 124, 1253, 128, 130, 1254, 136, 138, 1255, 144, 146, 1256, 152, 160, 1257, 183, 186, 1252,
        192, 193, 932, 194, 195, 949, 196, 197, 950, 198, 199, 936, 200, 200, 932, 201, 201, 949,
        202, 202, 950, 203, 203, 936, 204, 206, 874, 210, 217, 1252
    };

    /** Primary language ids with their code page in pairs; the others of Western Europe use 1252. */
    private static final int[] LANGUAGES =
    {
        0x01, 1256, 0x02, 1251, 0x05, 1250, 0x08, 1253, 0x0D, 1255, 0x0E, 1250, 0x11, 932, 0x12, 949,
        0x15, 1250, 0x18, 1250, 0x19, 1251, 0x1A, 1250, 0x1B, 1250, 0x1C, 1250, 0x1E, 874, 0x1F, 1254,
        0x20, 1256, 0x22, 1251, 0x23, 1251, 0x24, 1250, 0x25, 1257, 0x26, 1257, 0x27, 1257, 0x29, 1256,
        0x2A, 1258, 0x2F, 1251, 0x03, 1252, 0x06, 1252, 0x07, 1252, 0x09, 1252, 0x0A, 1252, 0x0B, 1252,
        0x0C, 1252, 0x0F, 1252, 0x10, 1252, 0x13, 1252, 0x14, 1252, 0x16, 1252, 0x1D, 1252, 0x21, 1252,
        0x2D, 1252, 0x36, 1252, 0x38, 1252
    };

    /**
     * @param codePageOverride a code page number or Java charset name for non-Unicode data,
     *                         or "" to follow the server's collation
     */
    public TDSConnection(Socket socket, String serverHostname, BaseExceptions exceptions, String codePageOverride)
        throws SQLException
    {
        this.socket = socket;
        this.serverHostname = serverHostname;
        this.exceptions = exceptions;
        if (codePageOverride.length() > 0)
            override = Character.isDigit(codePageOverride.charAt(0))
                ? getTransliteratorForCodePage(Integer.parseInt(codePageOverride)) : new UtilTransliterator(codePageOverride);
        nonUnicodeTransliterator = (override != null) ? override : getTransliteratorForCodePage(1252);
        writer = new SQLServerByteOrderedDataWriter(socket, unicodeTransliterator);
    }

    public SQLServerByteOrderedDataWriter getWriter()
    {
        return writer;
    }

    /** A reader of its own for a statement; the contention buffer it may need has no limit. */
    public SQLServerByteOrderedDataReader createReader()
    {
        return new SQLServerByteOrderedDataReader(socket, 0, unicodeTransliterator);
    }

    public void setMessageType(int messageType)
    {
        writer.messageType = messageType;
    }

    /** 1 for TDS 7.0 (SQL Server 7), 2 for TDS 7.1 and later. */
    public int getTDSVersion()
    {
        return tdsVersion;
    }

    /** Takes the version word of LOGINACK. */
    public void setTDSVersion(int version)
    {
        tdsVersion = (version == 0x07000000) ? 1 : 2;
    }

    public void setDatabaseMajorVersion(int version)
    {
        majorVersion = version;
    }

    public void setDatabaseMinorVersion(int version)
    {
        minorVersion = version;
    }

    public int getDatabaseMajorVersion()
    {
        return majorVersion;
    }

    public int getDatabaseMinorVersion()
    {
        return minorVersion;
    }

    public String getLocalHostname()
    {
        try
        {
            return InetAddress.getLocalHost().getHostName();
        }
        catch (IOException e)
        {
            return "";
        }
    }

    public String getServerHostname()
    {
        return serverHostname;
    }

    /** The 5-byte collation of the server, echoed in character parameters. */
    public byte[] getSQLCollation()
    {
        return collation;
    }

    /** The server's collation (ENVCHANGE 7) chooses the non-Unicode code page. */
    void setSQLCollation(byte[] collation) throws SQLException
    {
        this.collation = collation;
        if (override == null)
            nonUnicodeTransliterator = getTransliteratorForCodePage(mapCollationToCodePage(collation));
    }

    /** The character set a TDS 7.0 server names (ENVCHANGE 3), e.g. "cp850" or "iso_1". */
    void setCharset(String name) throws SQLException
    {
        if (override == null && collation == null)
            nonUnicodeTransliterator = getTransliteratorForCodePage(name.startsWith("cp") ? Integer.parseInt(name.substring(2)) : 1252);
    }

    /** The code page of a collation: by its sort id when it has one, else by its locale id. */
    public int mapCollationToCodePage(byte[] collation) throws SQLException
    {
        int sortId = collation[4] & 0xFF;
        if (sortId != 0)
        {
            for (int i = 0; i < SORT_IDS.length; i += 3)
                if (sortId >= SORT_IDS[i] && sortId <= SORT_IDS[i + 1])
                    return SORT_IDS[i + 2];
            throw exceptions.getException(SQLServerLocalMessages.UNEXPECTED_SORTID, new String[] {String.valueOf(sortId)});
        }
        int lcid = (collation[0] & 0xFF) | ((collation[1] & 0xFF) << 8) | ((collation[2] & 0x0F) << 16);
        if ((lcid & 0x3FF) == 0x04)     // Chinese: traditional for Taiwan, Hong Kong and Macao
            return (lcid == 0x0404 || lcid == 0x0C04 || lcid == 0x1404) ? 950 : 936;
        for (int i = 0; i < LANGUAGES.length; i += 2)
            if ((lcid & 0x3FF) == LANGUAGES[i])
                return LANGUAGES[i + 1];
        throw exceptions.getException(SQLServerLocalMessages.UNEXPECTED_LCID, new String[] {Integer.toHexString(lcid)});
    }

    public UtilTransliterator getTransliteratorForCodePage(int codePage) throws SQLException
    {
        if (override != null)
            return override;
        UtilTransliterator transliterator = (UtilTransliterator) transliterators.get(Integer.valueOf(codePage));
        if (transliterator == null)
        {
            try
            {
                transliterator = new UtilTransliterator((codePage == 874 || codePage >= 932 && codePage <= 950 ? "MS" : "Cp") + codePage);
            }
            catch (IllegalArgumentException e)
            {
                throw exceptions.getException(SQLServerLocalMessages.UNEXPECTED_LCID, new String[] {String.valueOf(codePage)});
            }
            transliterators.put(Integer.valueOf(codePage), transliterator);
        }
        return transliterator;
    }

    public void close() throws IOException
    {
        socket.close();
    }
}
