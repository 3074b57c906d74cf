/*
 * Builds one or more remote procedure calls, sends them as one batch, and maps the returned values
 * back onto output parameters. Each call's name, option word and parameter Vector sit at the same
 * index of three parallel arrays, which grow in steps of ARRAY_GROWTH_INCREMENT. submitRequest
 * serializes every call in the batch while holding the connection lock, then receives the reply.
 * Each return-value token is decoded by processReturnValue and stored in the next output parameter
 * of the first call. The counter behind this is reset on every submit, so output ordinals restart
 * at 1 for each reply.
 */
package com.ibm.crossworlds.jdbc.sqlserver.tds;

import com.ibm.crossworlds.jdbc.base.BaseWarnings;
import com.ibm.crossworlds.jdbc.sqlserver.SQLServerByteOrderedDataReader;
import com.ibm.crossworlds.jdbc.sqlserver.SQLServerByteOrderedDataWriter;
import com.ibm.crossworlds.util.UtilByteOrderedDataReader;
import com.ibm.crossworlds.util.UtilByteOrderedDataWriter;
import com.ibm.crossworlds.util.UtilException;
import com.ibm.crossworlds.util.UtilTransliterator;

import java.sql.SQLException;
import java.util.Vector;

public class TDSRPCRequest extends TDSRequest
{
    private static String footprint = "$Revision:   3.14.2.2  $";

    /**
     * Capacity is added in this step: with 100 slots, adding the 101st call grows every array to
     * 200.
     */
    final int ARRAY_GROWTH_INCREMENT = 100;

    /**
     * Only slots below this count form the current batch; slots above it may still hold emptied
     * Vectors from earlier batches, and those are reused.
     */
    protected int numRPCsInBatch;

    protected Vector        parameterSets[]  = null;
    protected String        procedureNames[] = null;
    protected int           RPCOptions[]     = null;

    /**
     * One-element array so getReturnedValue can hand back the base data type as an out value
     * alongside its return value.
     */
    private int             returnValueType[] = new int[1];
    /**
     * Counts the return-value tokens seen since the last submit, and serves as the 1-based ordinal
     * used to find the matching output parameter.
     */
    private int             numReturnedParameters;

    private boolean         batchWasSent;

    public TDSRPCRequest(TDSConnection tdsConnection, 
                         SQLServerByteOrderedDataReader inBody, SQLServerByteOrderedDataWriter outBody)
    {
      super(tdsConnection, inBody, outBody, 3);
      numRPCsInBatch = 0;
    }

    /**
     * Single-call form used by the execute requests. userParameters holds the definitions
     * parameter at 0 and the user parameters after it; it stays empty without user parameters.
     */
    protected String          sql;
    protected boolean         prepared;
    protected TDSRPCParameter stmtParam;
    protected TDSRPCParameter prepareHandleParam;
    protected TDSRPCParameter userParamDefinitionsParam;
    protected Vector          userParameters = new Vector();

    /**
     * The three helper parameters are built from conn, which the super call must set first.
     */
    public TDSRPCRequest(TDSConnection tdsConnection, UtilByteOrderedDataReader inBody,
                         UtilByteOrderedDataWriter outBody, boolean prepared)
    {
      super(tdsConnection, inBody, outBody, 3);
      this.prepared = prepared;
      stmtParam = new TDSRPCParameter(conn.getTDSVersion(), 0, conn.exceptions);
      prepareHandleParam = new TDSRPCParameter(conn.getTDSVersion(), 0, conn.exceptions);
      userParamDefinitionsParam = new TDSRPCParameter(conn.getTDSVersion(), 0, conn.exceptions);
    }

    /** Starts a new batch holding one call. */
    void reset(String procedureName, int rpcOptions)
    {
        // Clearing first means the call lands in slot 0, and later addParameter calls attach to
        // it.
        reset();
        addRPCToBatch(procedureName, rpcOptions);
    }

    void addParameter(TDSRPCParameter arg)
    {
        addRPCParameter(arg);
    }

    /** Sends the call, after adding the user parameters when withUserParameters is true. */
    void submitRequestInternal(boolean withUserParameters) throws SQLException
    {
        // Parameters are appended to the last call in the batch, so reset(name, options) must run
        // first.
        for (int i = 1; withUserParameters && i < userParameters.size(); i++)
            addParameter((TDSRPCParameter) userParameters.elementAt(i));
        submitRequest(warnings);
    }

    public void reset()
    {
        // Vectors are emptied rather than dropped, and the arrays keep their length, so the next
        // batch reuses both without allocating.
        for ( int i = 0; i < numRPCsInBatch; i++ )
        {
            parameterSets[i].removeAllElements();
            procedureNames[i] = null;
            RPCOptions[i]     = 0;
        }

        resultType         = 0;
        numRPCsInBatch = 0;
    }

    private void growRPCArray()
    {
        // Existing entries are copied into arrays 100 longer. The new Vector slots stay null until
        // addRPCToBatch fills them.
        int     oldSize = ( procedureNames == null ? 0 : procedureNames.length );
        int     newSize = oldSize + ARRAY_GROWTH_INCREMENT;
        int     i;

        String  newProcedureNames[] = new String[ newSize ];
        for ( i = 0; i < oldSize; i++ )
        {
            newProcedureNames[ i ] = procedureNames[ i ];
        }
            

        int     newRPCOptions[] = new int[ newSize ];
        for ( i = 0; i < oldSize; i++ )
        {
            newRPCOptions[ i ] = RPCOptions[ i ];
        }
 
        
        Vector  newParameterSets[]   = new Vector[ newSize ];
        for ( i = 0; i < oldSize; i++ )
        {
            newParameterSets[ i ] = parameterSets[ i ];
        }

        procedureNames = newProcedureNames;
        RPCOptions     = newRPCOptions;
        parameterSets  = newParameterSets;
    }

    public void addRPCToBatch(String procedureName, int rpcOptions)
    {
        // The count is raised before the capacity check. With 100 slots, the 101st call makes the
        // count 101, which is greater than 100, so the arrays grow before slot 100 is written.
        numRPCsInBatch++;

        if ( procedureNames == null  ||  numRPCsInBatch > procedureNames.length )
            growRPCArray();

        procedureNames[numRPCsInBatch-1] = procedureName;
        RPCOptions[numRPCsInBatch-1]     = rpcOptions;

        // A slot reused from an earlier batch keeps its emptied Vector; only a fresh slot gets a
        // new one.
        if ( parameterSets[numRPCsInBatch-1] == null )
        	parameterSets[numRPCsInBatch-1] = new Vector();
    }

    public void removeLastRPCFromBatch()
    {
        // Only the parameters are cleared; the name and options stay until the next addRPCToBatch
        // overwrites them. An empty batch is left as is.
        if ( numRPCsInBatch > 0 )
            parameterSets[--numRPCsInBatch].removeAllElements();
    }

    public void addRPCParameter(TDSRPCParameter arg)
    {
        // Needs at least one call in the batch; with none, the index is -1 and the array access
        // throws.
        parameterSets[numRPCsInBatch-1].addElement(arg);
    }

    public TDSRPCParameter localGetOutputParam(int ord)
    {
        // Output ordinals are resolved only against a single-call batch; with several calls every
        // lookup returns null.
        if ( numRPCsInBatch > 1 )
            return null;


        TDSRPCParameter param;
        Vector  params = parameterSets[0];
        int     count = 0;

        // ord counts output parameters only, starting at 1. For parameters [in, out, in, out], ord
        // 2 returns the fourth element, and ord 0 or 3 returns null.
        for ( int i = 0; i < params.size(); i++ )
        {
            param = (TDSRPCParameter)params.elementAt(i);
            if ( param.isOutput )
                if ( ++count == ord )
                    return param;
        }

        return null;
    }
    
    public TDSRPCParameter getOutputParam(int ord)
    {
        return localGetOutputParam( ord );
    }

    //
    //  PROCESS A RETURN_VALUE TDS TOKEN
    //
    void processReturnValue()
        throws SQLException
    {
      try
      {
        int	       precision       = 0;
        short	       scale           = 0;
        Object         returnedValue   = null;
        TDSRPCParameter  returnedParameter = null;

        // The length counts the bytes after itself, so once the mode byte is read, dataLength-1
        // bytes remain to skip.
        short  dataLength = reader.readInt16(); // length of the token data

        //collation is not returned for return values
        byte	    mode = reader.readInt8();
        if(mode != 0x00)
        {
          reader.readAndDiscardBytes(dataLength-1); // ignore rest of token
          return;
        }

        int    userType = reader.readInt8();
        int    flags    = reader.readInt16();
        int    baseType = reader.readInt16();
        byte   dataType = reader.readInt8();

        // Each case consumes that type's metadata so that the reader sits at the value itself. An
        // unlisted type raises error 7005 naming the type.
        switch (dataType)
        {

        // binary and character types with a two byte maximum length
        case -91:
        case -89:
        case -83:
        case -81:
        case -25:
        case -17:
          // For these types the two-byte maximum length is carried in precision into
          // getReturnedValue.
          precision = reader.readUnsignedInt16();
          break;

        // types with a one byte length that is not needed here
        case 36:
        case 38:
        case 104:
        case 109:
        case 111:
          reader.readUnsignedInt8();
          break;

        // fixed length types
        case 48:
        case 50:
        case 52:
        case 56:
        case 61:
        case 62:
        case 127:
          break;

        // decimaln, numericn: length, precision and scale
        case 106:
        case 108:
          reader.readUnsignedInt8();
          precision = reader.readUnsignedInt8();
          scale = reader.readUnsignedInt8();
          break;

        // moneyn
        case 110:
          // The scale is fixed at 4 because no scale is read from the token for this type.
          scale = 4;
          reader.readUnsignedInt8();
          break;
        default:
          {
            String[] args = { getNameOfUnhandledDataType(dataType) };
            throw conn.exceptions.getException(7005, args);
          }
        }

        UtilTransliterator charTransliterator = null;

        // With TDS version 2, char and varchar carry five collation bytes, and these pick the
        // transliterator's code page. For nchar and nvarchar those bytes are read and dropped.
        // Otherwise char and varchar use the connection's non-Unicode transliterator, and every
        // other type leaves it null.
        if (conn.getTDSVersion() == 2)
        {
          byte[] additionalInfo= new byte[5];
          switch(dataType)
          {
            // char and varchar
            case -89:
            case -81:

              reader.readBytes(additionalInfo,0,5);
              charTransliterator =conn.getTransliteratorForCodePage(conn.mapCollationToCodePage(additionalInfo));
              break;

            // nchar and nvarchar
            case -25:
            case -17:

              reader.readBytes(additionalInfo,0,5);
              break;

            default:
              break;
          }
        }
        else 
        {
          if (dataType == -81 || dataType == -89 )
            charTransliterator = conn.nonUnicodeTransliterator;
        }

        returnedValue = getReturnedValue(returnValueType, dataType, charTransliterator, precision, scale); // scale stays 0 for types without one
        // Pre-increment makes the first token ordinal 1, so the second return value fills the
        // second output parameter.
        returnedParameter = localGetOutputParam(++numReturnedParameters);

        // The lookup is null when the ordinal exceeds the output parameters or the batch holds
        // several calls; the decoded value is then dropped.
        if (returnedParameter != null)
        {
          returnedParameter.value = returnedValue;
          returnedParameter.baseDataType = returnValueType[0];
        }
      }
      catch (UtilException ex)
      {
        throw conn.exceptions.getException(ex);
      }
    }

    public void submitRequest(BaseWarnings warnings)
      throws SQLException
    {
        try
        {
          //
          // Flush any outstanding data from the input channel before sending out
          // the request.
          //
          // Leftover data from an earlier reply would otherwise be read as part of this request's
          // reply.
          clearReplyChannel();

          // 
          // Synchronize so that we don't have multiple threads prepping or
          // sending to the same wire
          //
          synchronized(conn) 
          {
              // The message type is set inside the lock so that it and the body written next go
              // out in the same send.
              conn.setMessageType(messageType);
              for (int i=0; i < numRPCsInBatch; i++) 
              { 
                  // The separator byte goes between calls only, never before the first.
                  if (i > 0) 
                  { 
                      writer.writeInt8(-128); 
                  } 
                  // The name's character count is written, then two bytes per character. For
                  // example, "sp_x" writes 4, then 8 bytes.
                  writer.writeInt16(procedureNames[i].length());
                  writer.writeStringAsUCS2(procedureNames[i]); 
                  writer.writeInt16(RPCOptions[i]);

                  Vector params = parameterSets[i];

                  // Parameters are written in the order they were added, each serializing itself.
                  for (int jj=0; jj<params.size(); jj++) 
                  { 
                      ((TDSRPCParameter)params.elementAt(jj)).write(conn,writer); 
                  }
              } 
              writer.send();
          } 
          reader.receive();
          //
          // Output parameters are filled in later, while the reply tokens are processed.
          //
          numReturnedParameters = 0;


          // Cleared before any reply token is processed, so getReturnStatus cannot report a value
          // left by an earlier request.
          returnStatus = 0;
        } catch (UtilException e) {
          throw conn.exceptions.getException (e);
        }
    }


    //
    //  Process a reply token.  Return values are handled here; any other
    //  token is left to the parent class.
    //
    public boolean processReplyToken (byte tokenType, BaseWarnings warnings) throws SQLException 
    {

        switch (tokenType)
        {
          case -84:

            processReturnValue();
            return true; 

          default:
            return super.processReplyToken (tokenType, warnings);
        }
    }
    
    public int getReturnStatus()
    {
        return returnStatus;
    }
}
