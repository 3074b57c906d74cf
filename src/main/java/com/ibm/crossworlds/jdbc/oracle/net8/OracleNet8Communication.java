/*
 * Owns the socket to the server plus one reader and one writer built on it, and the shared
 * settings they use: transliterator, packet size limits and the exception factory. The constructor
 * opens the socket through UtilSocketCreator and only then builds the writer and reader, which
 * take the socket's streams in their constructors. getNewReader builds another provider on the
 * same socket that shares maxReceivedPacketSize with the first.
 */
package com.ibm.crossworlds.jdbc.oracle.net8;

import com.ibm.crossworlds.jdbc.base.BaseExceptions;
import com.ibm.crossworlds.jdbc.base.BaseWarnings;
import com.ibm.crossworlds.util.UtilSocketCreator;
import com.ibm.crossworlds.util.UtilTransliterator;

import java.net.Socket;
import java.sql.SQLException;

public class OracleNet8Communication {
    private static String footprint = "$Revision:   3.4.2.2  $";
	public Socket socket;
    private OracleDataProvider reader;
    private OracleDataConsumer writer;
    public OracleDataProvider RegisteredReader = null;
    public BaseExceptions exceptions;
    /**
     * Read once by the reader and writer constructors; changing this field later does not change
     * theirs.
     */
    public UtilTransliterator transliterator;
    public boolean isJapaneseCharSet = false;
    public int maxPacketSize = 2047;
    /**
     * Starting value of the threshold the reader uses to expect more packets; raised whenever a
     * larger packet arrives.
     */
    public int maxReceivedPacketSize = 2000;
    BaseWarnings warnings;
	/**
	 *  OracleNet8Communication constructor
	 *
	 */
	public OracleNet8Communication(String host,
                                   String port,
                                   BaseExceptions exceptions, BaseWarnings warnings) throws SQLException {
        this.exceptions = exceptions;
        this.warnings = warnings;
		try {
            // A port that does not parse is caught here too and reported as error 6001 with
            // SQLState 08001.
            socket = UtilSocketCreator.getSocket(host,Integer.parseInt(port));
		} catch (Exception e) {
            String [] values = new String[1];
            values[0] = e.getMessage();
            throw this.exceptions.getException(6001,
                                                values,
                                                "08001");
		}
        writer = new OracleDataConsumer(this);
        reader = new OracleDataProvider(this);
	}
	/**
	 *  
	 * @return  reader structure
	 */
	public OracleDataProvider getReader() {
		return reader;
	}
  public OracleDataProvider getNewReader() {
    return new OracleDataProvider(this);
  }

	/**
	 *  
	 * @return  writer structure
	 */
	public OracleDataConsumer getWriter() {
		return writer;
	}
	
	/**
	 *  Sets the packet type used by the writer
	 */
	public void setNSPTPacketType(int nsptype) {
		writer.setNSPTPacketType(nsptype);
	}
	
	/**
	 * 	Close the underlying socket 
	 */
	public void close() throws SQLException {
		try {
			socket.close();
		} catch (Exception e) {
            // Any failure to close becomes error 7001 with SQLState 08001.
            throw exceptions.getException(7001,
                                          "08001");
		}
	}
}
