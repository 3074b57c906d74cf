/*
 * Parses a reply body from the connection's shared reader: seven big-endian 16-bit fields, two
 * flag bytes, then dataLen payload bytes. The reply must already have been received into the
 * reader. submitRequest sends nothing.
 */
package com.ibm.crossworlds.jdbc.oracle.net8;

import com.ibm.crossworlds.util.UtilException;

import java.sql.SQLException;

public class OracleNet8NSPTACPacket {
	private static String footprint = "$Revision:   3.0.3.2  $";
	private OracleNet8Communication comm;
	private OracleDataProvider reader;
	private OracleDataConsumer writer;

	public short version;
	public short options;
	public int   SDUSize;
	public int   TDUSize;
	public int   byteOrder;
	public int   dataLen;
	public int   dataOffset;
	public byte  flags1;
	public byte  flags2;
    public byte  [] data;

	public OracleNet8NSPTACPacket(OracleNet8Communication comm) {
		this.comm = comm;
        this.reader = this.comm.getReader();
        this.writer = this.comm.getWriter();
	}
	public void  submitRequest() throws SQLException {
    }
	public void  receiveReply() throws SQLException {
        try {
            // readInt16BIG has no bounds check and does not cross packets, so these fixed fields
            // must lie within the current body.
            version     = this.reader.readInt16BIG();
            options     = this.reader.readInt16BIG();
            // The shorts are widened with their sign, so 0x8000 gives -32768 here.
            SDUSize     = this.reader.readInt16BIG();
            TDUSize     = this.reader.readInt16BIG();
            byteOrder   = this.reader.readInt16BIG();
            dataLen     = this.reader.readInt16BIG();
            dataOffset  = this.reader.readInt16BIG();
            flags1      = this.reader.readInt8BIG();
            flags2      = this.reader.readInt8BIG();
            if(dataLen > 0) {
              // The array is reused when large enough, so it may be longer than dataLen and still
              // hold bytes from an earlier reply.
              if(data == null || data.length < dataLen)
                data = new byte[dataLen];
              this.reader.readBytes(data,0,dataLen);
            }
         } catch (UtilException e) {
            // UtilException is turned into an SQLException through the connection's exception
            // factory.
            throw this.comm.exceptions.getException(e);
        }
    }
}
