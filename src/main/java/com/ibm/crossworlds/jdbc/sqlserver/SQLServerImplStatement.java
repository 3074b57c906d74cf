/*
 * Runs SQL against SQL Server over TDS through a single request object held in `request`.
 * Depending on the SQL text, whether prepare was called and the scroll settings, that request is a
 * plain language request, a server-cursor RPC, a prepared RPC-execute request or a direct
 * stored-procedure RPC. execute and executeBatch build and submit the request. getNextResultType,
 * getNextResultSet, getNextRowsAffectedCount and getBatchRowsAffectedCount then read its reply.
 * setSQL unprepares the old request and resets per-SQL state, and prepare must come before the
 * first execute because that call decides once which request type to build.
 */
package com.ibm.crossworlds.jdbc.sqlserver;

import com.ibm.crossworlds.jdbc.base.BaseBatchUpdateException;
import com.ibm.crossworlds.jdbc.base.BaseColumns;
import com.ibm.crossworlds.jdbc.base.BaseData;
import com.ibm.crossworlds.jdbc.base.BaseExceptions;
import com.ibm.crossworlds.jdbc.base.BaseImplResultSet;
import com.ibm.crossworlds.jdbc.base.BaseImplStatement;
import com.ibm.crossworlds.jdbc.base.BaseLocalMessages;
import com.ibm.crossworlds.jdbc.base.BaseParameters;
import com.ibm.crossworlds.jdbc.base.BaseSQL;
import com.ibm.crossworlds.jdbc.base.BaseSQLScanner;
import com.ibm.crossworlds.jdbc.base.BaseSQLToken;
import com.ibm.crossworlds.jdbc.sqlserver.tds.TDSCancelRequest;
import com.ibm.crossworlds.jdbc.sqlserver.tds.TDSConnection;
import com.ibm.crossworlds.jdbc.sqlserver.tds.TDSExecuteRequest;
import com.ibm.crossworlds.jdbc.sqlserver.tds.TDSRPCCursorExecuteRequest;
import com.ibm.crossworlds.jdbc.sqlserver.tds.TDSRPCExecuteRequest;
import com.ibm.crossworlds.jdbc.sqlserver.tds.TDSRPCNonCursorExecuteRequest;
import com.ibm.crossworlds.jdbc.sqlserver.tds.TDSRPCParameter;
import com.ibm.crossworlds.jdbc.sqlserver.tds.TDSRPCRequest;
import com.ibm.crossworlds.jdbc.sqlserver.tds.TDSRequest;
import com.ibm.crossworlds.util.UtilDebug;
import com.ibm.crossworlds.util.UtilStringFunctions;

import java.sql.BatchUpdateException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class SQLServerImplStatement extends BaseImplStatement {

    private static String footprint =
        "$Revision:   3.19.1.7  $";

    /**
     * The request that all reply-reading methods work on; null until the first execute, and
     * dropped by initFields. Its concrete class decides which of the casts in execute,
     * executeBatch and getNextResultType are valid.
     */
    TDSRequest request;
    TDSConnection conn;
    /**
     * The writer comes from the connection's getWriter and the reader from createReader; every
     * request built here uses these two, including cancel, SET TEXTSIZE and the FMTONLY
     * description query.
     */
    public SQLServerByteOrderedDataWriter writer;
    public SQLServerByteOrderedDataReader reader;
    SQLServerImplResultSet resultSet;
    int resultSetScrollType;
    int resultSetConcurrency;
    public BaseExceptions exceptions;
    /**
     * Holds batch failures: executeBatch sets it when building or running the batch fails, and
     * getBatchRowsAffectedCount chains further errors onto it and throws it.
     */
    BaseBatchUpdateException bbup=null;

    boolean procedureHasReturnParam;
    boolean isPreparedStatement;
    /**
     * Stays true until the first execute or executeBatch, which uses it to create a prepared
     * request only once per SQL.
     */
    boolean firstExecute;
    /**
     * Set by checkForProcedureParameters when the SQL matches the EXEC[UTE] [? =] name [, ...]
     * form, and then used together with procedureName.
     */
    private boolean executeAsRPC;
    String procedureName;

    boolean isBatchRequest; // true when the current request was produced by executeBatch

    /**
     * Of these three, only EXECUTESQL_OPERATION is used, as the answer of
     * getRequiredSQLProcessing.
     */
    private static final int PREPARE_OPERATION = 1;
    private static final int EXECUTE_OPERATION = 2;
    private static final int EXECUTESQL_OPERATION = 3;

    public SQLServerImplStatement(TDSConnection conn,
                                  int resultSetScrollType,
                                  int resultSetConcurrency,
                                  BaseExceptions exceptions) {
        this.conn = conn;
        this.exceptions = exceptions;
        this.resultSetScrollType = resultSetScrollType;
        this.resultSetConcurrency = resultSetConcurrency;
        writer = this.conn.getWriter();
        reader = this.conn.createReader();
        initFields();
    }

    /**
     * Resets the per-SQL state only; isBatchRequest and bbup are left as they are.
     */
    private void initFields() {
        request = null;
        resultSet = null;

        isPreparedStatement = false;
        firstExecute = true;

        executeAsRPC = false;
        procedureName = null;
        procedureHasReturnParam = false;
    }

    protected void setSQL(BaseSQL sql) {
        // if there is a request, try to close it via unprepare
        if (request != null) {
            // Any error from unprepare is swallowed so that setting new SQL never fails because of
            // the old request.
            try {
                request.unprepare(super.warnings);
                request.discardReplyBytes();
            }
            catch (Exception e) {
                // Either the request had already been closed, or
                // an ignorable error occurred, so just ignore the error.
            }
        }
        // Dropping the old request here lets createPreparedRequest's single-creation assertion
        // hold for the new SQL.
        initFields();
        super.setSQL(sql);
    }

    // if request is there, unprepare it via call to unprepare method
    public void close() throws SQLException {
        if (request != null) {
            request.unprepare(super.warnings);
            // The reply to the unprepare is discarded, not processed.
            request.discardReplyBytes();
        }
    }

    public void reset() throws SQLException {
        // Only the unread reply is drained; the request is kept, so a prepared statement can run
        // again after reset.
        if (request != null) {
            request.discardReplyBytes();
        }
        super.reset();
    }

    // Scan the SQL for a procedure call of the form
    // EXEC[UTE] [? =] name [, ...] and, if found, set things up
    // to execute it as an RPC.
    public void checkForProcedureParameters() throws SQLException {
        BaseSQLScanner scanner = new BaseSQLScanner();
        BaseSQLToken token;
        // A state machine is used here - these are the valid states.
        int state = 0;
        final int START = 0;
        final int EXEC_OR_CALL = 1;
        final int QUESTION_MARK = 2;
        final int EQUAL_SIGN = 3;
        final int PROCEDURE_NAME = 4;

        scanner.setup(super.sql.getFormatted(), '\'', '"');

        // token type 8 ends the scan, type 7 tokens are skipped
        while ((token = scanner.getNextToken()).type != BaseSQLToken.END) {
            if (token.type == BaseSQLToken.SKIP)
                continue;

            if (state == START) {
                // If the first real token is not exec or execute, the method returns without
                // touching executeAsRPC or procedureName.
                if (token.value.equalsIgnoreCase("execute") || token.value.equalsIgnoreCase("exec"))
                    state = EXEC_OR_CALL;
                else
                    return;
            }
            else if (token.value.charAt(0) == '?') {
                // A ? marks a return parameter only directly after EXEC; in any other state it is
                // passed over. Once set, procedureHasReturnParam is not cleared by a later failed
                // match.
                if (state == EXEC_OR_CALL) {
                    state = QUESTION_MARK;
                    procedureHasReturnParam = true;
                }
            }
            else if (token.value.charAt(0) == '=' && state == QUESTION_MARK) {
                state = EQUAL_SIGN;
            }
            else if (token.type == BaseSQLToken.WORD
            && (state == EXEC_OR_CALL || state == EQUAL_SIGN)) {
                procedureName = token.value;
                executeAsRPC = true;
                state = PROCEDURE_NAME;
            }
            else if (token.value.charAt(0) != ',' || state != PROCEDURE_NAME) {
                executeAsRPC = false;
                return;
            }
        }
    }

    public void cancel() throws SQLException {
        // submit a cancel request for the current request
        TDSCancelRequest cancelRequest = new TDSCancelRequest(conn, reader, writer);
        cancelRequest.submitRequest();
    }

    private void unprepare() throws SQLException {
        if (request != null)
            request.unprepare(super.warnings);
    }

    public int getRequiredSQLProcessing(String driverName) {
        // The same operation is returned whatever driverName is.
        return EXECUTESQL_OPERATION;
    }

    public void prepare() throws SQLException {
        // Only the flag is set; the server-side preparation happens in the first execute, through
        // createPreparedRequest.
        isPreparedStatement = true;
    }

    /**
     * Copies output values back into the first parameter set. A parameter counts as output when
     * get(j, 2) is non-null. Example: on a procedure RPC with a return marker, where parameter 2
     * is input-only and parameter 3 is output, j=1 gets getReturnStatus(), j=2 is skipped, and j=3
     * gets getOutputParam(1).
     */
    public void returnOutputParams() throws SQLException {
        int i;
        int j;
        BaseData value;
        TDSRPCParameter tdsValue;
        Object execRetStatus = null;
        BaseParameters params;

        int paramCount = super.sql.getParameterCount();

        // With no parameter sets there is nothing to fill, and the method returns.
        if (super.parameterSets == null)
            return;
        params = (BaseParameters) super.parameterSets.elementAt(0);

        i = 0; // index for getting output params
        // j is the parameter in which to place the output value
        for (j = 1; j <= paramCount; j++) {
            value = params.get(j, 2);
            if (value != null) {
                if (j == 1 && procedureHasReturnParam && executeAsRPC) {
                    value.setData(new Integer(((TDSRPCRequest)request).getReturnStatus()));
                }
                else {
                    tdsValue = ((TDSRPCRequest)request).getOutputParam(++i);
                    value.setData(tdsValue.baseDataType, tdsValue.value);
                }
            }
        }
    }

    /**
     * Each parameter becomes a TDSRPCParameter built with the connection's TDS version and
     * maxPrecision. Strings are sent as Unicode as the connection's setting says. Nothing is added
     * when either argument is null.
     */
    private void addUserParamsToRPC(TDSRPCRequest rpcRequest, BaseParameters params) throws SQLException {
        TDSRPCParameter rpcParam;

        if (params == null || rpcRequest == null)
            return;

        for (int i = 1; i <= params.count(); ++i) {
            // skip the return status parameter if processing a procedure
            if (i == 1 && procedureHasReturnParam && executeAsRPC)
                continue;
            rpcParam = new TDSRPCParameter(conn.getTDSVersion(), getImplConnection().maxPrecision, exceptions);
            rpcParam.initializeUserParam(i, params, getImplConnection().sendStringParametersAsUnicode);
            rpcRequest.addRPCParameter(rpcParam);
        }
    }

    public void execute() throws SQLException {
        // initialize the SQL connection's max field size if necessary:
        if (super.maxFieldSize == 0) {
            super.maxFieldSize = SQLServerImplConnection.defaultMaxFieldSize;
        }
        // The connection remembers the last TEXTSIZE sent, so the extra round trip happens only
        // when this statement's limit differs. Example: with 4096 here and 8192 on the connection,
        // "SET TEXTSIZE 4096" is sent and the connection then records 4096.
        if (super.maxFieldSize != ((SQLServerImplConnection)super.implConnection).maxFieldSize) {
            TDSExecuteRequest temp = new TDSExecuteRequest(conn, reader, writer);
            temp.setSQL(new StringBuffer().append("SET TEXTSIZE ").append(super.maxFieldSize).toString());
            temp.submitRequest();
            temp.processReply(2, super.warnings);
            ((SQLServerImplConnection)super.implConnection).maxFieldSize = super.maxFieldSize;
        }

        // Only on the first execute of a prepared statement is the choice made between a procedure
        // RPC and a prepared execute request; later executions reuse that request.
        if (firstExecute && isPreparedStatement) {
            checkForProcedureParameters();
            if (executeAsRPC) {
                request = new TDSRPCRequest(conn, reader, writer);
            }
            else
                createPreparedRequest();
        }

        firstExecute = false;

        if (isPreparedStatement) {
            // The procedure RPC is rebuilt on every execute: reset clears it, one call to
            // procedureName is added, and the parameters come from the first set only.
            if (executeAsRPC) {
                ((TDSRPCRequest) request).reset();
                ((TDSRPCRequest) request).addRPCToBatch(procedureName, 0);
                addUserParamsToRPC((TDSRPCRequest) request, super.parameterSets == null ? null : (BaseParameters) super.parameterSets.get(0));
                ((TDSRPCRequest) request).submitRequest(super.warnings);
            }
            else {
                // Parameter descriptions are sent only when the SQL has markers.
                if (super.sql.getParameterCount() > 0)
                    ((TDSRPCExecuteRequest) request).setParamInfo(super.parameterSets,
                        getImplConnection().maxPrecision,
                        getImplConnection().sendStringParametersAsUnicode);
                // Cursor requests get the max-rows limit and fetch size before each execution.
                if (request instanceof TDSRPCCursorExecuteRequest) {
                    ((TDSRPCCursorExecuteRequest) request).setFetchSize(getMaxRows(), fetchSize);
                }
                ((TDSRPCExecuteRequest) request).execute(super.warnings);
            }
        }
        else {
            // Unprepared statements build a fresh request on every execute, so nothing carries
            // over between executions.
            createUnpreparedRequest();

            if (request instanceof TDSRPCCursorExecuteRequest) {
                ((TDSRPCCursorExecuteRequest) request).setFetchSize(getMaxRows(), fetchSize);
            }

            // When a server cursor is needed, the SQL goes out as a cursor RPC; otherwise it goes
            // out as a plain language request.
            if (requireServerSideCursor()) {
                ((TDSRPCExecuteRequest) request).setSQL(super.sql.getFormatted());
                ((TDSRPCExecuteRequest) request).execute(super.warnings);
            }
            else {
                ((TDSExecuteRequest) request).setSQL(super.sql.getFormatted());
                ((TDSExecuteRequest) request).submitRequest();
            }
        }
        // Results of a single execute are read one by one through getNextResultType, not as batch
        // counts.
        isBatchRequest = false;
    }

    public void executeBatch() throws SQLException, BatchUpdateException {
        // A batch of queries is refused before anything is sent.
        if (isSimpleSelect())
            throw exceptions.getException(BaseLocalMessages.BATCH_WITH_QUERY);

        checkForProcedureParameters();
        int k;

        // One RPC per parameter set is queued and sent in one submit. If building set k fails,
        // that partial RPC is removed, the later sets are dropped, and the error waits in bbup.
        // The sets before k are still sent.
        if (executeAsRPC) {
            request = new TDSRPCRequest(conn, reader, writer);
            bbup = null;

            for (k = 0; k < super.parameterSets.size(); ++ k) {
                 ((TDSRPCRequest) request).addRPCToBatch(procedureName, 0);
                 try {
                     addUserParamsToRPC((TDSRPCRequest) request, (BaseParameters) super.parameterSets.get(k));
                }
                catch (SQLException e) {
                    ((TDSRPCRequest) request).removeLastRPCFromBatch();
                    bbup = new BaseBatchUpdateException(e, null);
                    break;
                }
            }
            ((TDSRPCRequest) request).submitRequest(super.warnings);
        }
        else {
            // The prepared request is created on the first batch call and reused; firstExecute is
            // cleared whether or not the if body runs.
            if (firstExecute) createPreparedRequest(); firstExecute = false;
            // set the parameter information for the record
            ((TDSRPCExecuteRequest) request).setParamInfo(super.parameterSets,
                                                          getImplConnection().maxPrecision,
                                                          getImplConnection().sendStringParametersAsUnicode);

            bbup = null;
            // An execution failure is held in bbup instead of being thrown, so
            // getBatchRowsAffectedCount can still collect the counts that did arrive.
            try {
                ((TDSRPCExecuteRequest) request).execute(super.warnings);
            }
            catch (SQLException e) {
                bbup = new BaseBatchUpdateException(e, null);
            }
        }
        // indicate that getNextResultType will work differently
        isBatchRequest = true;
    }

    // called after executeBatch, moves sequentially
    // through the results by calling getResultOfSingleExecuteInBatch
    // returns an array of int describing counts
    public int[] getBatchRowsAffectedCount() throws SQLException {
        // One slot per parameter set, filled in the order the server reports results.
        int[] arrayOfCounts = new int[super.parameterSets.size()];
        int i = 0;
        int[] rowsAffected = new int[1];

        boolean endOfBatch = false;

        while (!endOfBatch) {
            try {
                // Each call that returns false yields one count; true means the batch's results
                // are used up.
                endOfBatch = request.getResultOfSingleExecuteInBatch(rowsAffected, super.warnings);
                if (!endOfBatch)
                    arrayOfCounts[i++] = rowsAffected[0];
            }
            catch (SQLException e) {
                // Here the result from this request in the batch produced an error.
                if (bbup == null)
                    bbup = new BaseBatchUpdateException(e, null);
                else
                    bbup.setNextException(e);
                // The DBMS didn't send back a count, so mark this entry as failed
                arrayOfCounts[i++] = Statement.EXECUTE_FAILED;
            }
        }
        // With no error, the full count array is returned normally.
        if (bbup == null)
            return arrayOfCounts;
        else {
            // Example: with 3 sets where set 2 fails on the server, the counts are n,
            // EXECUTE_FAILED and m, i is 3, and the full array is thrown. If building the RPC for
            // set 2 failed, only set 1 was sent, i is 1, and a one-entry array is thrown.
            if (i == arrayOfCounts.length) {
                // the array has all its entries filled in:
                bbup.setUpdateCounts(arrayOfCounts);
                throw bbup;
            }
            else {
                // counts only received up to a point,
                // so trim the array to those counts:
                int[] realCounts = new int[i];
                for (int j = 0; j < i; ++j)
                    realCounts[j] = arrayOfCounts[j];
                bbup.setUpdateCounts(realCounts);
                throw bbup;
            }
        }

    }

    // Copies the display sizes of the columns described by the server
    // into the given result set description.
    public BaseColumns describeColumns(BaseColumns resultSetDescription) throws SQLException {
        BaseColumns descriptionToReturn;

        // For the databaseMetaDataResultSet values 3 and 4, the given description is returned
        // without a server round trip.
        if (super.databaseMetaDataResultSet == 3
         || super.databaseMetaDataResultSet == 4)
            return resultSetDescription;

        // Before execution there is no reply to describe, so a format-only query is run instead.
        // That description may be null, and then the given one is returned as it is.
        if (request == null)
            descriptionToReturn = getColumnInfoBeforeExecute();
        else
            descriptionToReturn = request.getColumnDescriptions();

        if (resultSetDescription == null)
            return descriptionToReturn;
        else if (descriptionToReturn == null)
            return resultSetDescription;
        else if (super.databaseMetaDataResultSet == 8) {
            // For value 8, only the first column's display size is copied.
            resultSetDescription.get(1).displaySize = descriptionToReturn.get(1).displaySize;
        }
        else {
            // Otherwise display sizes are copied for the columns present in both descriptions, and
            // extra columns keep their own.
            for (int i = 1; i <= resultSetDescription.count(1); ++i) {
                if (i <= descriptionToReturn.count(0)) {
                    resultSetDescription.get(i).displaySize = descriptionToReturn.get(i).displaySize;
                }
            }
        }
        return resultSetDescription;
    }

    public int getNextResultType() throws SQLException {
        // The results of a batch have already been evaluated
        // by getBatchRowsAffectedCount.
        if (isBatchRequest) {
            return 3;
        }

        // For a cursor request that is not running the SQL directly, the type is returned without
        // consuming the reply or copying output parameters.
        int result = request.getResultType();

        if (request instanceof TDSRPCCursorExecuteRequest
          && !((TDSRPCCursorExecuteRequest) request).getExecutingSQLDirectly()) {
            return result;
        }

        // A result set that was never fetched is read and closed
        // before moving on to the next result.
        if (result == 2 && resultSet == null) {
            resultSet = new SQLServerImplResultSet();
            resultSet.setImplStatement(this);
            resultSet.initialize(request);
            resultSet.close();
        }

        // Types 0 and 3, and type 2 once its result set is drained, have their reply processed to
        // advance to the next result.
        switch(result) {
            case 0:
                request.processReply(0, super.warnings);
                break;
            case 2:
            case 3:
                resultSet = null;
                request.processReply(0, super.warnings);
                break;
        }

        // When the reply has reached type 1, the output parameters are copied into the first
        // parameter set.
        if (request.getResultType() == 1) {
            returnOutputParams();
        }

        // The type is read again after processing, so the caller sees the next result's type.
        return request.getResultType();
    }

    /**
     * Uses a result set object supplied by the connection when there is one, otherwise a new one,
     * and binds it to the current request. It is stored in resultSet so that getNextResultType
     * knows this result was fetched.
     */
    public BaseImplResultSet getNextResultSet() {
        // modified for server-side cursors
        if (request instanceof TDSRPCCursorExecuteRequest) {
            resultSet = getConnection().getImplResultSetServerSideCursor();
            if (resultSet == null)
                resultSet = new SQLServerImplResultSetServerSideCursor();
            ((SQLServerImplResultSetServerSideCursor) resultSet).initialize((TDSRPCCursorExecuteRequest) request);
        }
        else {
            resultSet = getConnection().getImplResultSet();
            if (resultSet == null)
                resultSet = new SQLServerImplResultSet();
            resultSet.initialize(request);
        }
        return resultSet;
    }

    public int getNextRowsAffectedCount() throws SQLException {
        int rowsAffected = 0;

        if (request != null) {
            // With no request yet, the count is 0.
            rowsAffected = request.getNumRowsAffected();
        }
        return rowsAffected;
    }

    private boolean isSimpleSelect() {
        // SQL of type 1 counts as a query: batches refuse it, and only it can use a server cursor
        // or get an FMTONLY description.
        return super.sql.getType() == 1;
    }

    // true if need to always use server side cursors.
    private boolean useServerSideCursor() {
        return getImplConnection().useServerSideCursor;
    }

    public boolean supportsScrolling(int scrollType) {
        // only scrollable, read-only result sets are supported
        if (scrollType != ResultSet.TYPE_SCROLL_INSENSITIVE &&
              scrollType != ResultSet.TYPE_SCROLL_SENSITIVE)
            return false;

        if (resultSetConcurrency != ResultSet.CONCUR_READ_ONLY)
            return false;

        // only the rows of a server cursor scroll here, the framework caches the others; a statement
        // with no request yet is asked about the server cursor it will open
        return request == null || request instanceof TDSRPCCursorExecuteRequest
            && !((TDSRPCCursorExecuteRequest) request).getExecutingSQLDirectly();
    }

    public boolean supportsBatchParameters() {
        // Always true: executeBatch takes every parameter set at once.
        return true;
    }

    private SQLServerImplConnection getImplConnection() {
        return (SQLServerImplConnection) super.implConnection;
    }

    private SQLServerConnection getConnection() {
        return getImplConnection().connection;
    }

    /**
     * Wraps a query in SET FMTONLY ON/OFF, so the server returns column metadata without rows.
     * Example: "select a from t where b = ?" becomes "SET FMTONLY ON select a from t  SET FMTONLY
     * OFF", which drops the markers. Non-queries and any failure give null.
     */
    private BaseColumns getColumnInfoBeforeExecute() {
        BaseColumns meta = null;
        TDSExecuteRequest temp;
        String sqlString;
        String tempSqlString;

        if (isSimpleSelect()) {
            tempSqlString = super.sql.getFormatted();
            sqlString = "SET FMTONLY ON ";
            if (super.sql.getParameterCount() > 0) {
                int placeOfWhere =
                    UtilStringFunctions.searchStringCi(tempSqlString, "where");
                // When there are markers but no "where", the whole text is sent as it is.
                if (placeOfWhere != -1)
                    sqlString += tempSqlString.substring(0, placeOfWhere);
                else
                    sqlString += tempSqlString;
            }
            else
                sqlString += tempSqlString;

            sqlString += " SET FMTONLY OFF";

            try {
                temp = new TDSExecuteRequest(conn, reader, writer);
                temp.setSQL(sqlString);
                temp.submitRequest();
                temp.processReply(2, super.warnings);
                meta = temp.getColumnDescriptions();
            }
            catch (Exception e) {
                // the description is simply not available
            }
        }
        return meta;
    }

    // true if need to always use server side cursors.
    // this allows users to scroll through result sets obtained
    // using prepared statement calls, or direct SQL calls

    private boolean requireServerSideCursor() {
        // use cursors if user has set preference for cursors and
        // the type of statement running is a query
        return (isSimpleSelect() &&
                (useServerSideCursor() || supportsScrolling(resultSetScrollType))
               );
    }

    private void createUnpreparedRequest() {
        // The same rule as for prepared requests: a cursor request when one is required, otherwise
        // a plain language request.
        if (requireServerSideCursor())
            request = createCursorRequest();
        else
            request = new TDSExecuteRequest(conn, reader, writer);
    }

    private void createPreparedRequest() throws SQLException {
        // Can only create the SQL piece of the prepared request once:
        UtilDebug.assert_("Prepared requests should only be created once.",
                          request == null);

        // A prepared query that needs a cursor becomes a cursor RPC; anything else becomes a
        // non-cursor RPC execute.
        if (requireServerSideCursor())
            request = createCursorRequest();
        else
            request =
                new TDSRPCNonCursorExecuteRequest(conn, reader, writer, isPreparedStatement);

        // The markers must be renamed before setSQL, so that the text sent names them @P1, @P2 and
        // so on.
        changeParameterMarkers();

        ((TDSRPCExecuteRequest) request).setSQL(super.sql.getFormatted());
    }

    private TDSRPCCursorExecuteRequest createCursorRequest() {
        // The cursor request carries the prepared flag, the scroll type, the concurrency and the
        // connection's concurrency for updatable result sets.
        return new TDSRPCCursorExecuteRequest(conn, reader, writer,
                                              isPreparedStatement,
                                              resultSetScrollType,
                                              resultSetConcurrency,
                                              ((SQLServerImplConnection) super.implConnection).
                                              concurrencyToUseForUpdatableResultSets);
    }

    private void changeParameterMarkers() throws SQLException {
        for (int i = 1; i <= super.sql.getParameterCount(); i++) {
            // Output registration is read from the first parameter set, so parameterSets must be
            // non-null whenever the SQL has markers.
            BaseParameters params =
                (BaseParameters) super.parameterSets.elementAt(0);

            String str = new String("@P" + i);
            procedureHasReturnParam = false;

            // a marker directly after EXEC or EXECUTE is the
            // procedure's return parameter
            String stmtPortion = super.sql.getStringPreceedingParameter(i - 1);

            // Example: with two markers, where the second has an output value in the first set and
            // no EXEC before it, the SQL ends up with @P1 and @P2 OUTPUT.
            if (stmtPortion != null) {
                stmtPortion = stmtPortion.trim().toUpperCase();
                if (stmtPortion.endsWith("EXEC") ||
                    stmtPortion.endsWith("EXECUTE")) {
                    procedureHasReturnParam = true;
                }
            }
            // other parameters with an output value are marked as OUTPUT
            if (!procedureHasReturnParam &&
                params.get(i, 2) != null) {
                str += " OUTPUT";
            }
            super.sql.setParameter(i - 1, str);
        }
    }

}
