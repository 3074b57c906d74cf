package com.ibm.crossworlds.jdbc.sqlserver.tds;

import com.ibm.crossworlds.jdbc.base.BaseWarnings;
import com.ibm.crossworlds.jdbc.sqlserver.SQLServerByteOrderedDataReader;
import com.ibm.crossworlds.jdbc.sqlserver.SQLServerByteOrderedDataWriter;
import com.ibm.crossworlds.jdbc.sqlserver.SQLServerColumn;
import com.ibm.crossworlds.util.UtilException;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Runs a query as a server cursor: sp_cursoropen, or prepared through sp_cursorprepexec
 * (sp_cursorprepare then sp_cursorexecute on TDS 7.0) and sp_cursorexecute. The reply of the
 * open gives the cursor's columns and handle; rows are then fetched by position, in blocks of
 * the fetch size, with sp_cursorfetch. A server that runs the statement directly instead sends
 * its results at once, which are then read as those of any other request.
 */
public class TDSRPCCursorExecuteRequest extends TDSRPCExecuteRequest
{
    private static String footprint = "$Revision:   1.0.0.0  $";

    private int scrollOption;
    private int concurrencyOption;
    private TDSRPCParameter cursorParam;
    private TDSRPCParameter scrollParam;
    private TDSRPCParameter concurrencyParam;
    private TDSRPCParameter rowCountParam;
    /** output values of the current call that come before the user's output parameters */
    private int internalOutputs;
    private int cursorHandle;
    private boolean executingSQLDirectly;
    private int maxRows;
    private int fetchSize;
    /** the row the next ROW token of the block on the wire holds, and the block's last row */
    private int blockNext;
    private int blockEnd;

    public TDSRPCCursorExecuteRequest(TDSConnection conn, SQLServerByteOrderedDataReader reader,
                                      SQLServerByteOrderedDataWriter writer, boolean isPreparedStatement,
                                      int resultSetScrollType, int resultSetConcurrency,
                                      int concurrencyToUseForUpdatableResultSets)
    {
        super(conn, reader, writer, isPreparedStatement);
        // keyset for sensitive, static for insensitive, else forward only
        scrollOption = (resultSetScrollType == ResultSet.TYPE_SCROLL_SENSITIVE) ? 0x01
            : (resultSetScrollType == ResultSet.TYPE_SCROLL_INSENSITIVE) ? 0x08 : 0x04;
        concurrencyOption = (resultSetConcurrency == ResultSet.CONCUR_READ_ONLY) ? 0x01 : concurrencyToUseForUpdatableResultSets;
        cursorParam = new TDSRPCParameter(conn.getTDSVersion(), 0, conn.exceptions);
        scrollParam = new TDSRPCParameter(conn.getTDSVersion(), 0, conn.exceptions);
        concurrencyParam = new TDSRPCParameter(conn.getTDSVersion(), 0, conn.exceptions);
        rowCountParam = new TDSRPCParameter(conn.getTDSVersion(), 0, conn.exceptions);
    }

    /** Rows are fetched in blocks of fetchSize (0: 128), none past maxRows (0: no limit). */
    public void setFetchSize(int maxRows, int fetchSize)
    {
        this.maxRows = maxRows;
        this.fetchSize = fetchSize;
    }

    public boolean getExecutingSQLDirectly()
    {
        return executingSQLDirectly;
    }

    /** The cursor is the result set: once handed out, no results are left. */
    public void resultSetHandedOut()
    {
        if (!executingSQLDirectly)
            resultType = 1;
    }

    public int getRowCount()
    {
        return (rowCountParam.value == null) ? -1 : ((Integer) rowCountParam.value).intValue();
    }

    public TDSRPCParameter getOutputParam(int ord)
    {
        return localGetOutputParam(ord + internalOutputs);
    }

    private void addInt(TDSRPCParameter param, boolean isInput, boolean isOutput, int value)
    {
        param.initializeInternalParam((byte) 38, isInput, isOutput, 4, isInput ? 4 : 0, 0, isInput ? Integer.valueOf(value) : null);
        addParameter(param);
    }

    private void addInput(int value)
    {
        addInt(new TDSRPCParameter(conn.getTDSVersion(), 0, conn.exceptions), true, false, value);
    }

    private void addStatement()
    {
        if (userParameters.size() == 0)
            userParamDefinitionsParam.initializeInternalParam((byte) 99, true, false, 0, -1, 0, null);
        addParameter(userParamDefinitionsParam);
        stmtParam.initializeInternalParam((byte) 99, true, false, sql.length(), sql.length(), 0, sql);
        addParameter(stmtParam);
    }

    private void addCursorOptions(boolean withRowCount)
    {
        addInt(scrollParam, true, true, scrollOption | (userParameters.size() != 0 ? 0x1000 : 0));
        addInt(concurrencyParam, true, true, concurrencyOption);
        if (withRowCount)
            addInt(rowCountParam, false, true, 0);
    }

    protected void submitUnpreparedExecute(BaseWarnings warnings) throws SQLException
    {
        reset("sp_cursoropen", 0);
        addInt(cursorParam, false, true, 0);
        stmtParam.initializeInternalParam((byte) 99, true, false, sql.length(), sql.length(), 0, sql);
        addParameter(stmtParam);
        addCursorOptions(true);
        if (userParameters.size() != 0)
            addParameter((TDSRPCParameter) userParameters.elementAt(0));
        internalOutputs = 4;
        submitRequestInternal(true);
        readOpenReply(warnings);
    }

    protected void submitPrepExec(BaseWarnings warnings) throws SQLException
    {
        if (conn.getTDSVersion() == 1)
        {
            reset("sp_cursorprepare", 0);
            addInt(prepareHandleParam, false, true, 0);
            addStatement();
            addInput(1);
            addCursorOptions(false);
            submitRequestInternal(false);
            processReply(2, warnings);
            submitExecute(warnings);
            return;
        }
        reset("sp_cursorprepexec", 0);
        addInt(prepareHandleParam, false, true, 0);
        addInt(cursorParam, false, true, 0);
        addStatement();
        addCursorOptions(true);
        internalOutputs = 5;
        submitRequestInternal(true);
        readOpenReply(warnings);
    }

    protected void submitExecute(BaseWarnings warnings) throws SQLException
    {
        reset("sp_cursorexecute", 0);
        addInt(prepareHandleParam, true, false, ((Integer) prepareHandleParam.value).intValue());
        addInt(cursorParam, false, true, 0);
        addCursorOptions(true);
        internalOutputs = 4;
        submitRequestInternal(true);
        readOpenReply(warnings);
    }

    /**
     * Reads the reply of an open: column metadata without rows followed by the output values
     * is a cursor; rows or counts mean the server ran the statement directly.
     */
    private void readOpenReply(BaseWarnings warnings) throws SQLException
    {
        processReply(0, warnings);
        try
        {
            byte token = reader.readToken();
            if (token != 0)
                reader.pushByte(token);
            executingSQLDirectly = resultType != 2 || token == (byte) 0xD1;
        }
        catch (UtilException e)
        {
            throw conn.exceptions.getException(e);
        }
        if (executingSQLDirectly)
            return;
        processReply(2, warnings);
        cursorHandle = (cursorParam.value == null) ? 0 : ((Integer) cursorParam.value).intValue();
        executingSQLDirectly = cursorHandle == 0;
        resultType = 2;
        blockNext = blockEnd = 0;
    }

    /**
     * Makes row (1-based) of the cursor current in values; false when there is no such row. The
     * next row of the block on the wire is read from it; any other row fetches the block that
     * starts there: NEXT when it follows the last block (all a forward-only cursor takes), else
     * ABSOLUTE.
     */
    public boolean fetch(int row, SQLServerColumn[] values) throws SQLException
    {
        if (row != blockNext || row > blockEnd)
        {
            int rows = (fetchSize > 0) ? fetchSize : 128;
            if (maxRows > 0)
                rows = Math.min(rows, maxRows - row + 1);
            reset("sp_cursorfetch", 0);
            addInput(cursorHandle);
            addInput((row == blockEnd + 1) ? 0x02 : 0x10);     // next, absolute
            addInput(row);
            addInput(rows);
            submitRequestInternal(false);
            processReply(0, warnings);
            blockNext = row;
            blockEnd = row + rows - 1;
        }
        if (resultType == 2 && fetchRow(values))
        {
            blockNext++;
            return true;
        }
        blockEnd = -1;
        processReply(2, warnings);
        return false;
    }

    public void closeCursor(BaseWarnings warnings) throws SQLException
    {
        if (cursorHandle == 0)
            return;
        reset("sp_cursorclose", 0);
        addInput(cursorHandle);
        cursorHandle = 0;
        submitRequestInternal(false);
        processReply(2, warnings);
    }

    public void unprepare(BaseWarnings warnings) throws SQLException
    {
        closeCursor(warnings);
        if (prepareHandleParam.value == null)
            return;
        reset("sp_cursorunprepare", 0);
        addInt(prepareHandleParam, true, false, ((Integer) prepareHandleParam.value).intValue());
        submitRequestInternal(false);
        prepareHandleParam.value = null;
        processReply(2, warnings);
    }
}
