package com.ibm.crossworlds.jdbc.sqlserver.tds;

import com.ibm.crossworlds.jdbc.base.BaseWarnings;
import com.ibm.crossworlds.util.UtilByteOrderedDataReader;
import com.ibm.crossworlds.util.UtilByteOrderedDataWriter;

import java.sql.SQLException;

/**
 * @see TDSRPCRequest
 */

public class TDSRPCExecuteRequest extends TDSRPCRequest
{
    private static String footprint = "$Revision:   3.2.1.1  $";
            
    public TDSRPCExecuteRequest(TDSConnection conn, UtilByteOrderedDataReader reader,
                                UtilByteOrderedDataWriter writer, boolean cursorable)
    {
        super(conn, reader, writer, cursorable);
    }

    /**
     * Runs the statement once through sp_executesql without creating a prepared handle. The
     * statement text is sent before the parameter definitions, the reverse of the prepare order.
     */
    protected void submitUnpreparedExecute(BaseWarnings warnings) throws SQLException
    {
        resultType = 0;
        
        reset("sp_executesql", 0);

        // The statement text is sent as a parameter.
        stmtParam.initializeInternalParam((byte) 99, true, false,
                                          sql.length(), sql.length(), 0, sql);
        addParameter(stmtParam);
        
        // Parameter definitions are only sent when there are user parameters.
        if (userParameters.size() != 0)
        {
            addParameter((TDSRPCParameter)userParameters.elementAt(0));
        }

        submitRequestInternal(true);
    }
    
    protected void submitPrepExec(BaseWarnings warnings) throws SQLException
    {
        // Version 1 takes the two-step sp_prepare then sp_execute path. Every other version
        // prepares and executes in one sp_prepexec call.
        if (conn.getTDSVersion() == 1)
        {
            submitSS7PrepExec(warnings);
        }
        else
        {
            submitSS2000PrepExec(warnings);
        }
    }

    private void submitSS7PrepExec(BaseWarnings warnings) throws SQLException
    {
        // Procedure name
        reset("sp_prepare", 0);

        addCommonPrepareParameters();
        
        submitRequestInternal(false);

        // The prepare reply must be fully read before the execute is sent, because submitExecute
        // sends prepareHandleParam back as input.
        processReply(2, warnings);

        // Follow up with a separate execute.
        submitExecute(warnings);
    }

    private void submitSS2000PrepExec(BaseWarnings warnings) throws SQLException
    {
        // Procedure name
        reset("sp_prepexec", 0);
        
        addCommonPrepareParameters();
        
        resultType = 0;

        submitRequestInternal(true);        
    }
    
    protected void submitExecute(BaseWarnings warnings) throws SQLException
    {
        resultType = 0;
        reset("sp_execute", 0);

        // The prepare handle returned by the server is sent back as an input
        // parameter so the server does not have to recompile the statement.
        prepareHandleParam.isOutput = false;
        prepareHandleParam.isInput = true;
        // Matches the 4-byte handle declared in addCommonPrepareParameters.
        prepareHandleParam.actualLength = 4;
        addParameter(prepareHandleParam);
        
        submitRequestInternal(true);
    }

    public void unprepare(BaseWarnings warnings) throws SQLException
    {
        // Only unprepare if the statement has actually been prepared,
        // i.e. the prepare handle value is not null.
        
        if (prepareHandleParam.value != null)
        {
            reset("sp_unprepare", 0);

            // The prepare handle returned by the server identifies the
            // statement to release.
            prepareHandleParam.isInput = true;
            prepareHandleParam.isOutput = false;
            prepareHandleParam.actualLength = 4;
            addParameter(prepareHandleParam);

            submitRequestInternal(false);
            processReply(2, warnings);
            // Clearing the value makes a second unprepare call send nothing.
            prepareHandleParam.value = null;
        }
    }

    /**
     * Adds parameters in the order handle, definitions, statement text. Both prepare paths rely on
     * this order.
     */
    private void addCommonPrepareParameters() throws SQLException
    {
        // The prepare handle is an output parameter filled in by the server.
        prepareHandleParam.initializeInternalParam((byte) 38, false, true, 
                                                   4, 
                                                   0, 0, null);
        
        addParameter(prepareHandleParam);
        
        // An empty parameter definition list is sent when there are no user parameters.
        if (userParameters.size() == 0)
        {
            userParamDefinitionsParam.initializeInternalParam((byte) 99, true, false,
                                                              0, -1, 0, null);
            addParameter(userParamDefinitionsParam);
        }
        else
        {
            addParameter((TDSRPCParameter)userParameters.elementAt(0));
        }

        // The statement text is sent as a parameter.
        stmtParam.initializeInternalParam((byte) 99, true, false,
                                          sql.length(), sql.length(), 0, sql);
        addParameter(stmtParam);
    }
}
