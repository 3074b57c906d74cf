package com.ibm.crossworlds.jdbc.sqlserver.tds;

import com.ibm.crossworlds.jdbc.base.BaseParameters;
import com.ibm.crossworlds.jdbc.base.BaseWarnings;
import com.ibm.crossworlds.util.UtilByteOrderedDataReader;
import com.ibm.crossworlds.util.UtilByteOrderedDataWriter;

import java.sql.SQLException;
import java.util.Vector;

/**
 * @see TDSRPCRequest
 */

public class TDSRPCExecuteRequest extends TDSRPCRequest
{
    private static String footprint = "$Revision:   3.2.1.1  $";
            
    public TDSRPCExecuteRequest(TDSConnection conn, UtilByteOrderedDataReader reader,
                                UtilByteOrderedDataWriter writer, boolean prepared)
    {
        super(conn, reader, writer, prepared);
    }

    // Parameter sets of the next execute, how they are described, and whether a type changed
    // since the statement was prepared.
    private Vector paramSets;
    private int maxPrecision;
    private boolean unicode;
    private boolean typesChanged;

    public void setSQL(String sql)
    {
        this.sql = sql;
    }

    /** Describes the parameters of the first set as user parameters @P1 ... */
    public void setParamInfo(Vector parameterSets, int maxPrecision, boolean unicode) throws SQLException
    {
        paramSets = parameterSets;
        this.maxPrecision = maxPrecision;
        this.unicode = unicode;
        BaseParameters params = (BaseParameters) parameterSets.elementAt(0);
        if (userParameters.size() == 0)
            userParameters.addElement(userParamDefinitionsParam);
        StringBuffer definitions = new StringBuffer();
        for (int i = 1; i <= params.count(); i++)
        {
            if (i == userParameters.size())
                userParameters.addElement(new TDSRPCParameter(conn.getTDSVersion(), maxPrecision, conn.exceptions));
            TDSRPCParameter param = (TDSRPCParameter) userParameters.elementAt(i);
            param.initializeUserParam(i, params, unicode);
            typesChanged |= param.hasStateChanged();
            param.recordState();
            definitions.append(i > 1 ? "," : "").append(param.paramName).append(' ').append(param.nativeTypeName);
        }
        String text = definitions.toString();
        userParamDefinitionsParam.initializeInternalParam((byte) 99, true, false, text.length(), text.length(), 0, text);
    }

    /**
     * Runs the statement: unprepared through sp_executesql; prepared through sp_execute once a
     * handle exists for the current parameter types, else through a new prepare. Several
     * parameter sets go as one sp_execute call each in one message.
     */
    public void execute(BaseWarnings warnings) throws SQLException
    {
        boolean newHandle = prepareHandleParam.value == null || typesChanged;
        if (newHandle)
            unprepare(warnings);
        typesChanged = false;
        if (!prepared)
            submitUnpreparedExecute(warnings);
        else if (paramSets == null || paramSets.size() == 1)
        {
            if (newHandle)
                submitPrepExec(warnings);
            else
                submitExecute(warnings);
        }
        else
        {
            if (newHandle)
            {
                reset("sp_prepare", 0);
                addCommonPrepareParameters();
                submitRequestInternal(false);
                processReply(2, warnings);
            }
            reset();
            prepareHandleParam.isOutput = false;
            prepareHandleParam.isInput = true;
            prepareHandleParam.actualLength = 4;
            for (int k = 0; k < paramSets.size(); k++)
            {
                addRPCToBatch("sp_execute", 0);
                addParameter(prepareHandleParam);
                BaseParameters params = (BaseParameters) paramSets.elementAt(k);
                for (int i = 1; i <= params.count(); i++)
                {
                    TDSRPCParameter param = new TDSRPCParameter(conn.getTDSVersion(), maxPrecision, conn.exceptions);
                    param.initializeUserParam(i, params, unicode);
                    addParameter(param);
                }
            }
            submitRequest(warnings);
        }
    }

    /** The handle of sp_prepexec is the first output value; user output parameters follow it. */
    public TDSRPCParameter getOutputParam(int ord)
    {
        return localGetOutputParam(prepareHandleParam.isOutput ? ord + 1 : ord);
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
