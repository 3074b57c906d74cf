package com.ibm.crossworlds.jdbc.sqlserver.tds;

import com.ibm.crossworlds.jdbc.base.BaseColumn;
import com.ibm.crossworlds.jdbc.base.BaseColumns;
import com.ibm.crossworlds.jdbc.base.BaseLocalMessages;
import com.ibm.crossworlds.jdbc.base.BaseWarnings;
import com.ibm.crossworlds.jdbc.sqlserver.SQLServerByteOrderedDataReader;
import com.ibm.crossworlds.jdbc.sqlserver.SQLServerByteOrderedDataWriter;
import com.ibm.crossworlds.jdbc.sqlserver.SQLServerColumn;
import com.ibm.crossworlds.jdbc.sqlserver.SQLServerLocalMessages;
import com.ibm.crossworlds.util.UtilByteArray;
import com.ibm.crossworlds.util.UtilByteOrderedDataReader;
import com.ibm.crossworlds.util.UtilByteOrderedDataWriter;
import com.ibm.crossworlds.util.UtilException;
import com.ibm.crossworlds.util.UtilPagedTempBuffer;
import com.ibm.crossworlds.util.UtilTransliterator;

import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Hashtable;

/**
 * One request message and the tokens of its reply. Results are handed out one at a time:
 * resultType 2 after column metadata (the rows follow), 3 after a DONE with a count, 1 at the
 * end of the reply. Server errors are chained into one SQLException thrown when the reply or
 * the rows end; INFO messages become warnings.
 */
public class TDSRequest
{
    private static String footprint = "$Revision:   1.0.0.0  $";

    protected TDSConnection conn;
    protected SQLServerByteOrderedDataReader reader;
    protected SQLServerByteOrderedDataWriter writer;
    protected int messageType;
    /** 0 undetermined, 1 no more results, 2 a result set, 3 an update count */
    protected int resultType;
    protected int returnStatus;
    protected int numRowsAffected;
    /** server errors of the reply, thrown when it has been read */
    protected SQLException exception;
    /** the warnings last given to processReply; fetchRow adds to them */
    protected BaseWarnings warnings;
    /** true from column metadata until the DONE that ends its rows */
    protected boolean inRows;

    private BaseColumns columns;
    private ColumnType[] columnTypes;
    /** column types of COMPUTE rows by their id */
    private Hashtable altColumnTypes = new Hashtable();
    private int[] baseType = new int[1];
    private byte[] copyBuffer;

    /** How the values of one column travel. */
    static final class ColumnType
    {
        byte type;
        int precision;
        short scale;
        UtilTransliterator transliterator;
    }

    /** Fixed-length types: TDS type, java.sql.Types value, precision, display size, scale. */
    private static final int[][] FIXED =
    {
        {0x30, Types.TINYINT, 3, 3, 0}, {0x32, Types.BIT, 1, 1, 0}, {0x34, Types.SMALLINT, 5, 6, 0},
        {0x38, Types.INTEGER, 10, 11, 0}, {0x3A, Types.TIMESTAMP, 16, 16, 0}, {0x3B, Types.REAL, 7, 13, 0},
        {0x3C, Types.DECIMAL, 19, 21, 4}, {0x3D, Types.TIMESTAMP, 23, 23, 3}, {0x3E, Types.DOUBLE, 15, 22, 0},
        {0x7A, Types.DECIMAL, 10, 12, 4}, {0x7F, Types.BIGINT, 19, 20, 0}
    };
    private static final String[] FIXED_NAMES =
    {
        "tinyint", "bit", "smallint", "int", "smalldatetime", "real", "money", "datetime", "float",
        "smallmoney", "bigint"
    };

    public TDSRequest(TDSConnection conn, UtilByteOrderedDataReader reader,
                      UtilByteOrderedDataWriter writer, int messageType)
    {
        this.conn = conn;
        this.reader = (SQLServerByteOrderedDataReader) reader;
        this.writer = (SQLServerByteOrderedDataWriter) writer;
        this.messageType = messageType;
    }

    /**
     * Makes the wire free for this request: after an attention the replies are read up to its
     * acknowledgement; a reply another reader has not finished is buffered in that reader, what
     * is left of this reader's last reply is dropped.
     */
    protected void clearReplyChannel() throws SQLException, UtilException
    {
        synchronized (conn)
        {
            TDSRequest owner = (conn.replyOwner == null) ? this : conn.replyOwner;
            if (conn.attentionPending)
                owner.discardReplyBytes();
            while (conn.attentionPending)
            {
                owner.reader.receive();
                new TDSRequest(conn, owner.reader, writer, 0).discardReplyBytes();
            }
            if (owner.reader != reader)
                owner.reader.bufferAllData();
            reader.empty();
            conn.replyOwner = this;
        }
        resultType = 0;
        numRowsAffected = 0;
        exception = null;
        inRows = false;
    }

    /** Sends the message that writeRequest writes and waits for the first packet of the reply. */
    public void submitRequest() throws SQLException
    {
        try
        {
            clearReplyChannel();
            synchronized (conn)
            {
                conn.setMessageType(messageType);
                writeRequest();
                writer.send();
            }
            reader.receive();
        }
        catch (UtilException e)
        {
            throw conn.exceptions.getException(e);
        }
    }

    /** Writes the body of the message. */
    protected void writeRequest() throws UtilException
    {
    }

    public void unprepare(BaseWarnings warnings) throws SQLException
    {
    }

    /**
     * Reads what is left of the reply, so that output values such as a prepared handle are kept;
     * server errors of results nobody asked for are dropped.
     */
    public void discardReplyBytes() throws SQLException
    {
        try
        {
            processReply(2, null);
        }
        catch (SQLException e)
        {
            if (e.getCause() instanceof UtilException)
                throw e;
        }
    }

    /**
     * Reads reply tokens. Mode 0 stops at the next result (resultType 2 or 3) or the end of the
     * reply (1); mode 2 reads the whole reply, skipping rows and keeping the last column
     * descriptions.
     */
    public void processReply(int mode, BaseWarnings warnings) throws SQLException
    {
        this.warnings = warnings;
        try
        {
            byte token;
            while ((token = reader.readToken()) != 0 && (processReplyToken(token, warnings) || mode != 0))
                ;
            if (token == 0)
                resultType = 1;
        }
        catch (UtilException e)
        {
            throw conn.exceptions.getException(e);
        }
        throwException();
    }

    /** Throws the server errors collected so far. */
    protected void throwException() throws SQLException
    {
        SQLException e = exception;
        exception = null;
        if (e != null)
            throw e;
    }

    /** Handles one token; false when it starts a result (column metadata or a row count). */
    public boolean processReplyToken(byte token, BaseWarnings warnings) throws SQLException
    {
        try
        {
            switch (token)
            {
                case (byte) 0x81:   // COLMETADATA
                    return !readColumnMetadata();
                case (byte) 0xD1:   // ROW not fetched
                    readRow(columnTypes, null);
                    return true;
                case (byte) 0xFD:   // DONE
                case (byte) 0xFE:   // DONEPROC
                case (byte) 0xFF:   // DONEINPROC
                    return processDone();
                case (byte) 0xAA:   // ERROR
                case (byte) 0xAB:   // INFO
                    processMessage(token, warnings);
                    return true;
                case (byte) 0xE3:   // ENVCHANGE
                    processEnvChange();
                    return true;
                case 0x79:          // RETURNSTATUS
                    returnStatus = reader.readInt32();
                    return true;
                case (byte) 0x88:   // ALTMETADATA
                    readAltMetadata();
                    return true;
                case (byte) 0xD3:   // ALTROW
                    readRow((ColumnType[]) altColumnTypes.get(Integer.valueOf(reader.readUnsignedInt16())), null);
                    return true;
                case (byte) 0xA9:   // ORDER
                case (byte) 0xA4:   // TABNAME
                case (byte) 0xA5:   // COLINFO
                case (byte) 0xAD:   // LOGINACK
                    reader.readAndDiscardBytes(reader.readUnsignedInt16());
                    return true;
                case (byte) 0xAC:   // RETURNVALUE outside an RPC
                    throw conn.exceptions.getException(SQLServerLocalMessages.UNEXPECTED_TOKEN_TYPE, new String[] {Integer.toHexString(token & 0xFF)});
                default:
                    throw conn.exceptions.getException(SQLServerLocalMessages.UNHANDLED_TOKEN_TYPE, new String[] {Integer.toHexString(token & 0xFF)});
            }
        }
        catch (UtilException e)
        {
            throw conn.exceptions.getException(e);
        }
    }

    private boolean processDone() throws UtilException, SQLException
    {
        int status = reader.readUnsignedInt16();
        reader.readUnsignedInt16();
        int count = reader.readInt32();
        if ((status & 0x02) != 0 && exception == null)
            exception = conn.exceptions.getException(SQLServerLocalMessages.UNSPECIFIED_DBMS_ERROR);
        if ((status & 0x20) != 0)       // the request was cancelled
        {
            conn.attentionPending = false;
            if (exception == null)
                exception = conn.exceptions.getException(7017);
        }
        // The DONE that ends rows, or acknowledges an attention, is no result of its own.
        if (inRows || (status & 0x20) != 0 || (status & 0x10) == 0)
        {
            inRows = false;
            return true;
        }
        numRowsAffected = count;
        resultType = 3;
        return false;
    }

    private void processMessage(byte token, BaseWarnings warnings) throws UtilException, SQLException
    {
        int length = reader.readUnsignedInt16();
        int number = reader.readInt32();
        reader.readUnsignedInt16();     // state, class
        int chars = reader.readUnsignedInt16();
        String message = reader.readString(chars * 2);
        reader.readAndDiscardBytes(length - 8 - chars * 2);     // server, procedure, line
        if (token == (byte) 0xAB)
        {
            if (warnings != null)
                warnings.add(message, "01000", number);
            return;
        }
        SQLException e = conn.exceptions.getException(BaseLocalMessages.GENERAL_ERROR, new String[] {message}, null, number);
        if (exception == null)
            exception = e;
        else
            exception.setNextException(e);
    }

    private void processEnvChange() throws UtilException, SQLException
    {
        int length = reader.readUnsignedInt16() - 2;
        int type = reader.readUnsignedInt8();
        int newLength = reader.readUnsignedInt8();
        if (type == 7)          // SQL collation, bytes
        {
            byte[] collation = new byte[newLength];
            reader.readBytes(collation, 0, newLength);
            conn.setSQLCollation(collation);
            length -= newLength;
        }
        else if (type == 3 || type == 4)    // character set or packet size, text
        {
            String value = reader.readString(newLength * 2);
            if (type == 4)
                writer.setPacketSize(Integer.parseInt(value));
            else
                conn.setCharset(value);
            length -= newLength * 2;
        }
        reader.readAndDiscardBytes(length);
    }

    /** Reads COLMETADATA into the column descriptions; false when it describes no columns. */
    private boolean readColumnMetadata() throws UtilException, SQLException
    {
        int count = reader.readUnsignedInt16();
        if (count == 0xFFFF)
            return false;
        columns = new BaseColumns();
        columnTypes = new ColumnType[count];
        for (int i = 0; i < count; i++)
        {
            BaseColumn column = new BaseColumn();
            reader.readUnsignedInt16();     // user type
            int flags = reader.readUnsignedInt16();
            columnTypes[i] = readTypeInfo(column);
            column.name = column.label = reader.readString(reader.readUnsignedInt8() * 2);
            column.isNullable = ((flags & 0x01) != 0) ? ResultSetMetaData.columnNullable : ResultSetMetaData.columnNoNulls;
            column.isCaseSensitive = (flags & 0x02) != 0;
            column.isWritable = (flags & 0x0C) != 0;
            column.isAutoIncrement = (flags & 0x10) != 0;
            column.isHidden = (flags & 0x2000) != 0;   // e.g. the ROWSTAT column of a cursor fetch
            columns.add(column);
        }
        inRows = true;
        resultType = 2;
        return true;
    }

    private void readAltMetadata() throws UtilException, SQLException
    {
        int count = reader.readUnsignedInt16();
        Integer id = Integer.valueOf(reader.readUnsignedInt16());
        reader.readAndDiscardBytes(reader.readUnsignedInt8() * 2);     // by-columns
        ColumnType[] types = new ColumnType[count];
        for (int i = 0; i < count; i++)
        {
            reader.readAndDiscardBytes(7);      // operator, operand, user type, flags
            types[i] = readTypeInfo(new BaseColumn());
            reader.readAndDiscardBytes(reader.readUnsignedInt8() * 2);
        }
        altColumnTypes.put(id, types);
    }

    /** Reads TYPE_INFO (and the table name of text and image columns) into column. */
    private ColumnType readTypeInfo(BaseColumn column) throws UtilException, SQLException
    {
        ColumnType ct = new ColumnType();
        int type = ct.type = reader.readInt8();
        int length;
        switch (type & 0xFF)
        {
            case 0x26: case 0x68: case 0x6D: case 0x6E: case 0x6F:  // intn, bitn, floatn, moneyn, datetimen
                length = reader.readUnsignedInt8();
                type = (type == 0x68) ? 0x32 : (type == 0x26) ? (length == 1 ? 0x30 : length == 2 ? 0x34 : length == 4 ? 0x38 : 0x7F)
                    : (type == 0x6D) ? (length == 4 ? 0x3B : 0x3E) : (type == 0x6E) ? (length == 4 ? 0x7A : 0x3C) : (length == 4 ? 0x3A : 0x3D);
                break;
            case 0x30: case 0x32: case 0x34: case 0x38: case 0x3A: case 0x3B: case 0x3C: case 0x3D: case 0x3E: case 0x7A: case 0x7F:
                break;
            case 0x6A: case 0x6C:   // decimal, numeric
                reader.readUnsignedInt8();
                column.precision = ct.precision = reader.readUnsignedInt8();
                column.scale = ct.scale = reader.readUnsignedInt8();
                column.setType(type == 0x6A ? Types.DECIMAL : Types.NUMERIC);
                column.typeName = (type == 0x6A) ? "decimal" : "numeric";
                column.displaySize = ct.precision + 2;
                return ct;
            case 0x24:              // uniqueidentifier
                length = reader.readUnsignedInt8();
                return describe(ct, column, Types.BINARY, "uniqueidentifier", length, 2 * length);
            case 0xA5: case 0xAD:   // varbinary, binary
                length = reader.readUnsignedInt16();
                return describe(ct, column, (type == (byte) 0xA5) ? Types.VARBINARY : Types.BINARY, (type == (byte) 0xA5) ? "varbinary" : "binary", length, 2 * length);
            case 0xA7: case 0xAF: case 0xE7: case 0xEF:     // varchar, char, nvarchar, nchar
                length = reader.readUnsignedInt16();
                ct.transliterator = readCollation();
                if (type == (byte) 0xE7 || type == (byte) 0xEF)
                    length /= 2;
                return describe(ct, column, (type == (byte) 0xA7 || type == (byte) 0xE7) ? Types.VARCHAR : Types.CHAR,
                                (type == (byte) 0xA7) ? "varchar" : (type == (byte) 0xAF) ? "char" : (type == (byte) 0xE7) ? "nvarchar" : "nchar",
                                length, length);
            case 0x22: case 0x23: case 0x63:    // image, text, ntext
                length = reader.readInt32();
                if (type != 0x22)
                    ct.transliterator = readCollation();
                if (type == 0x63)
                    ct.transliterator = conn.unicodeTransliterator;
                column.tableName = reader.readString(reader.readUnsignedInt16() * 2);
                return describe(ct, column, (type == 0x22) ? Types.LONGVARBINARY : Types.LONGVARCHAR,
                                (type == 0x22) ? "image" : (type == 0x23) ? "text" : "ntext", length, length);
            default:
                throw conn.exceptions.getException(type == (byte) 0xF0 ? SQLServerLocalMessages.UDT_NOT_SUPPORTED : SQLServerLocalMessages.UNHANDLED_DATA_TYPE, new String[] {getNameOfUnhandledDataType((byte) type)});
        }
        for (int i = 0; ; i++)
            if (FIXED[i][0] == type)
            {
                column.setType(FIXED[i][1]);
                column.typeName = FIXED_NAMES[i];
                column.precision = FIXED[i][2];
                column.displaySize = FIXED[i][3];
                column.scale = FIXED[i][4];
                column.isCurrency = (type == 0x3C || type == 0x7A);
                return ct;
            }
    }

    private ColumnType describe(ColumnType ct, BaseColumn column, int type, String name, int precision, int displaySize)
    {
        column.setType(type);
        column.typeName = name;
        column.precision = precision;
        column.displaySize = displaySize;
        return ct;
    }

    /** The transliterator of the 5-byte collation that follows character types under TDS 7.1. */
    private UtilTransliterator readCollation() throws UtilException, SQLException
    {
        if (conn.getTDSVersion() != 2)
            return conn.nonUnicodeTransliterator;
        byte[] collation = new byte[5];
        reader.readBytes(collation, 0, 5);
        return conn.getTransliteratorForCodePage(conn.mapCollationToCodePage(collation));
    }

    public BaseColumns getColumnDescriptions() throws SQLException
    {
        return columns;
    }

    public int getColumnCount()
    {
        return (columnTypes == null) ? 0 : columnTypes.length;
    }

    /**
     * Reads the next row of the current result set into values; false (after throwing the
     * errors the rows ended with) when the rows are done.
     */
    public boolean fetchRow(SQLServerColumn[] values) throws SQLException
    {
        try
        {
            byte token;
            while (inRows && (token = reader.readToken()) != 0)
            {
                if (token == (byte) 0xD1)
                {
                    readRow(columnTypes, values);
                    return true;
                }
                if (token == (byte) 0x81)
                {
                    reader.pushByte(token);
                    break;
                }
                processReplyToken(token, warnings);
            }
        }
        catch (UtilException e)
        {
            throw conn.exceptions.getException(e);
        }
        inRows = false;
        throwException();
        return false;
    }

    /** Reads one row; values null skips it. */
    private void readRow(ColumnType[] types, SQLServerColumn[] values) throws UtilException, SQLException
    {
        for (int i = 0; i < types.length; i++)
        {
            SQLServerColumn column = (values == null) ? null : values[i];
            ColumnType ct = types[i];
            Object value;
            if (ct.type == 0x22 || ct.type == 0x23 || ct.type == 0x63)
            {
                // text pointer, timestamp, then the value; spooled to the column's paged buffer
                int pointerLength = reader.readUnsignedInt8();
                value = null;
                baseType[0] = 0;
                if (pointerLength > 0)
                {
                    reader.readAndDiscardBytes(pointerLength + 8);
                    int length = reader.readInt32();
                    if (column == null)
                        reader.readAndDiscardBytes(length);
                    else
                        value = readLongData(column, length);
                }
            }
            else
                value = getReturnedValue(baseType, ct.type, ct.transliterator, ct.precision, ct.scale);
            if (column != null)
            {
                column.setTDSType(ct.type);
                column.baseDataType = baseType[0];
                column.setData(value);
                column.nonUnicodeCharTransliterator = ct.transliterator;
            }
        }
    }

    private Object readLongData(SQLServerColumn column, int length) throws UtilException, SQLException
    {
        UtilPagedTempBuffer buffer = column.getLongDataContainer(length);
        buffer.truncate();
        OutputStream out = buffer.getOutputStream();
        if (copyBuffer == null)
            copyBuffer = new byte[4096];
        try
        {
            while (length > 0)
            {
                int n = reader.readBytes(copyBuffer, 0, Math.min(length, copyBuffer.length));
                out.write(copyBuffer, 0, n);
                length -= n;
            }
        }
        catch (java.io.IOException e)
        {
            throw conn.exceptions.getException(e);
        }
        return buffer;
    }

    /**
     * Reads a TYPE_VARBYTE value of tdsType (its type information already read); baseType[0]
     * gets its BaseData type code (0 for NULL).
     */
    Object getReturnedValue(int[] baseType, byte tdsType, UtilTransliterator transliterator, int precision, short scale)
        throws UtilException, SQLException
    {
        int length;
        baseType[0] = 0;
        switch (tdsType & 0xFF)
        {
            case 0x30: case 0x32: length = 1; break;
            case 0x34: length = 2; break;
            case 0x38: case 0x3A: case 0x3B: case 0x7A: length = 4; break;
            case 0x3C: case 0x3D: case 0x3E: case 0x7F: length = 8; break;
            case 0xA5: case 0xA7: case 0xAD: case 0xAF: case 0xE7: case 0xEF:
                length = reader.readUnsignedInt16();
                if (length == 0xFFFF)
                    return null;
                break;
            case 0x24: case 0x26: case 0x68: case 0x6A: case 0x6C: case 0x6D: case 0x6E: case 0x6F:
                length = reader.readUnsignedInt8();
                if (length == 0)
                    return null;
                break;
            default:
                throw conn.exceptions.getException(tdsType == (byte) 0xF0 ? SQLServerLocalMessages.UDT_NOT_SUPPORTED : SQLServerLocalMessages.UNHANDLED_DATA_TYPE, new String[] {getNameOfUnhandledDataType(tdsType)});
        }
        switch (tdsType & 0xFF)
        {
            case 0x30: case 0x34: case 0x38: case 0x7F: case 0x26:      // integers; tinyint is unsigned
                baseType[0] = (length == 8) ? 5 : (length == 4) ? 4 : 3;
                return (length == 8) ? (Object) Long.valueOf(reader.readInt64()) : (length == 4) ? (Object) Integer.valueOf(reader.readInt32())
                    : Short.valueOf(length == 2 ? reader.readInt16() : reader.readUnsignedInt8());
            case 0x32: case 0x68:
                baseType[0] = 9;
                return Boolean.valueOf(reader.readInt8() != 0);
            case 0x3B: case 0x3E: case 0x6D:
                baseType[0] = (length == 4) ? 6 : 7;
                return (length == 4) ? (Object) Float.valueOf(reader.readIEEE32BitFloat()) : Double.valueOf(reader.readIEEE64BitDouble());
            case 0x3C: case 0x7A: case 0x6E:    // money: high then low 32 bits, 4 decimals
                baseType[0] = 8;
                return BigDecimal.valueOf((length == 4) ? reader.readInt32() : ((long) reader.readInt32() << 32) | reader.readUnsignedInt32(), 4);
            case 0x3A: case 0x3D: case 0x6F:    // small: days and minutes; else days and 1/300 seconds
                baseType[0] = 13;
                return (length == 4) ? TDSDateTime.toTimestamp(reader.readUnsignedInt16(), reader.readUnsignedInt16() * 18000)
                    : TDSDateTime.toTimestamp(reader.readInt32(), reader.readInt32());
            case 0x6A: case 0x6C:   // sign byte, then the magnitude little-endian
            {
                baseType[0] = 8;
                boolean positive = reader.readInt8() != 0;
                byte[] magnitude = new byte[length - 1];
                reader.readBytes(magnitude, 0, magnitude.length);
                UtilByteArray.reverse(magnitude);
                BigInteger unscaled = new BigInteger(1, magnitude);
                return new BigDecimal(positive ? unscaled : unscaled.negate(), scale);
            }
            case 0xE7: case 0xEF:
                baseType[0] = 10;
                return reader.readString(length);
            case 0xA7: case 0xAF:
            {
                baseType[0] = 10;
                byte[] bytes = new byte[length];
                return transliterator.decode(bytes, 0, reader.readBytes(bytes, 0, length));
            }
            default:                // binary, varbinary, uniqueidentifier
            {
                baseType[0] = 2;
                byte[] bytes = new byte[length];
                reader.readBytes(bytes, 0, length);
                return bytes;
            }
        }
    }

    String getNameOfUnhandledDataType(byte type)
    {
        return "0x" + Integer.toHexString(type & 0xFF);
    }

    public int getResultType()
    {
        return resultType;
    }

    public int getNumRowsAffected()
    {
        return numRowsAffected;
    }

    /**
     * Reads the reply of the next batch element (one RPC, ended by DONEPROC); true when there
     * is none. Its errors are thrown once the element has been read.
     */
    public boolean getResultOfSingleExecuteInBatch(int[] rowsAffected, BaseWarnings warnings) throws SQLException
    {
        this.warnings = warnings;
        numRowsAffected = -2;
        try
        {
            byte token;
            while ((token = reader.readToken()) != 0)
            {
                processReplyToken(token, warnings);
                if (token == (byte) 0xFE)
                {
                    throwException();
                    rowsAffected[0] = numRowsAffected;
                    return false;
                }
            }
        }
        catch (UtilException e)
        {
            throw conn.exceptions.getException(e);
        }
        throwException();
        return true;
    }
}
