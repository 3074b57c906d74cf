package com.ibm.crossworlds.jdbc.oracle.net8;

import com.ibm.crossworlds.util.UtilException;

public class TTIRXHDataPacket extends TTIDataPacket {

    public int Flags;
    public int NumColumns;
    public int Iterations;
    public int CurrIterations;
    public int BufferLen;

    private static String footprint = "$Revision:   3.0.3.2  $";

 
    public TTIRXHDataPacket() {
        TTCCode = 6;
    }

    public void streamOut(OracleDataConsumer buf) throws UtilException {
    }

    public void streamIn(OracleDataProvider buf) throws UtilException {
        // Reads must stay in stream order.
        Flags = readB1(buf);     
        NumColumns = readB2(buf);     
        Iterations = readB2(buf);      
        CurrIterations = readB2(buf);      
        // A negative value gets 256 added, so -1 becomes 255.
        CurrIterations = (CurrIterations >=0) ? CurrIterations : CurrIterations + 256;
        BufferLen = readB2(buf);     
    }
}
