/*
 * Encodes statement parameters into a row-data packet and decodes row data back into columns or
 * output parameters. The packet works in one of two modes, picked by the constructor: with
 * columns, streamIn fills each column from reusable byte buffers; with parameters, streamOut
 * writes one length-prefixed field per parameter according to its SQL type, and streamIn turns the
 * returned fields back into typed values. streamOut and streamIn keep the stream they were given,
 * so appendRXDData and readRXDData only work after one of them has run. setBaseExceptions must be
 * called before streamOut, because the conversion getters it calls take that holder.
 */
package com.ibm.crossworlds.jdbc.oracle.net8;

import com.ibm.crossworlds.jdbc.base.BaseBlob;
import com.ibm.crossworlds.jdbc.base.BaseCharacterStreamWrapper;
import com.ibm.crossworlds.jdbc.base.BaseClob;
import com.ibm.crossworlds.jdbc.base.BaseColumns;
import com.ibm.crossworlds.jdbc.base.BaseData;
import com.ibm.crossworlds.jdbc.base.BaseExceptions;
import com.ibm.crossworlds.jdbc.base.BaseParameter;
import com.ibm.crossworlds.jdbc.base.BaseParameters;
import com.ibm.crossworlds.jdbc.oracle.OracleColumn;
import com.ibm.crossworlds.jdbc.oracle.OracleImplBlob;
import com.ibm.crossworlds.jdbc.oracle.OracleImplClob;
import com.ibm.crossworlds.jdbc.oracle.OracleImplResultset;
import com.ibm.crossworlds.jdbc.oracle.OracleImplStatement;
import com.ibm.crossworlds.util.UtilByteOrderedDataReader;
import com.ibm.crossworlds.util.UtilByteOrderedDataWriter;
import com.ibm.crossworlds.util.UtilException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.sql.Date;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;

/**
 * Implements the Net8 RXD (Row data) TTC packet.
 * In the receiving case, it is only used to fill buffers from data read in the
 * streamIn() method.  It does not store data in the object.
 */
public class TTIRXDDataPacket extends TTIDataPacket {

	/** RCS footprint */
	@SuppressWarnings("unused")
	private static String footprint =
		"$Revision:   3.14.1.4  $";

	// columns to read into, or parameters to send and receive
	private BaseColumns             cols    = null;
	/**
	 * Set only by the parameter constructor. streamIn checks cols first, so parameters are decoded
	 * only when no columns were given.
	 */
	private BaseParameters          params  = null;
	
	// reference back to the parent statement
	private OracleImplStatement     myImplStatement  = null;

	/**
	 * One group of 21 reusable buffers per column, allocated by the column constructor. streamIn
	 * passes the group at index i to readCLR for column i+1.
	 */
	private byte[][][]				bytebufferarray = null;	//used for streamIn()
	
	// writer stream
	private UtilByteOrderedDataWriter writerInUse = null;
	/**
	 * Null until streamIn runs; readRXDData reads from it.
	 */
	private UtilByteOrderedDataReader readerInUse = null;

	/**
	 * Created on first use and shared by every DATE, TIME and TIMESTAMP parameter; each value
	 * calls setTime before its fields are read, so no state carries over between parameters.
	 */
	private Calendar reusablecal = null;
	/**
	 * Created only once, on the first TIME parameter, and never refreshed. Every later TIME value
	 * on this packet takes its year, month and day from that first moment.
	 */
	private Calendar todaycal = null;

	/**
	 * RXDDataPacket constructor (NONE args).
	 */
	public TTIRXDDataPacket() {
		// With neither columns nor parameters, streamOut and streamIn only record the stream they
		// are given.
		cols = null;
		params = null;
		this.TTCCode = OracleNet8Define.TTIRXD;
	}

	/**
	 * RXDDataPacket constructor that takes a BaseColumns argument
	 * Primarily used when reading data from the stack.
	 * Creates an array of bytebuffers to read data into.
	 */
	public TTIRXDDataPacket(BaseColumns cols) { 
		this.cols = cols;
		this.params = null;
		this.TTCCode = OracleNet8Define.TTIRXD;
		//create the array of bytebuffers (one for each column)
		bytebufferarray = new byte[this.cols.count(0)][21][];
	}

	/**
	 * RXDDataPacket constructor that takes a BaseParameters argument
	 * Primarily used when writing data to the stack.
	 */
	public TTIRXDDataPacket(BaseParameters params,
			OracleImplStatement	implstatement)   { 
		// The statement is needed later for its connection when opening streams, for the timestamp
		// capability flag, and for building LOB objects on input.
		this.myImplStatement = implstatement;
		this.params = params; 
		this.cols = null;
		this.TTCCode = OracleNet8Define.TTIRXD;
	}

	/**
	 * writes a CLR-encoded part of a byte array into the writer stream.
	 * @param data      array of bytes to append
	 * @param offset    offset into the array
	 * @param length    how many bytes
	 * @param ex holder of exception generating function
	 */
	public void appendRXDData(byte[] data, int offset, int length, BaseExceptions ex)
	throws SQLException {
		try {
			// writerInUse is null until streamOut has run.
			writeCLR(writerInUse, data, offset, length);
		} catch(UtilException ne) {
			// Library failures are turned into SQLException through the caller's exception holder.
			throw ex.getException(ne);
		}
	}

	/**
	 * writes a CLR-encoded byte array into the writer stream.
	 * @param data      array of bytes to append
	 * @param ex holder of exception generating function
	 */
	public void appendRXDData(byte[] data, BaseExceptions ex)
			throws SQLException {
		try {
			writeCLR(writerInUse, data);
		} catch(UtilException ne) {
			throw ex.getException(ne);
		}
	}

	/**
	 * reads from the stream reader.
	 * @param length    the length of the data to return
	 * @param ex holder of exception generating function
	 * @return      Java byte array containing the read data, or null for a NULL value.
	 */
	public byte[] readRXDData(int length, BaseExceptions ex) throws SQLException {
		byte[] data = null;
		try {
			// The field is read first and the two-byte null indicator after it; both must be
			// consumed so the reader stays on the next field even when the value is NULL.
			data = readCLR(this.readerInUse, length);

			//check for a null value.  if NULL, set data to null
			int indicator  = readB2(this.readerInUse);
			if(indicator != 0) {
				data = null;
			} 

		} catch(UtilException ne) {
			throw ex.getException(ne);
		}
		return data;
	}

	public void setBaseExceptions(BaseExceptions baseexcepts) {
		// Kept for the getString, getInteger and similar calls in streamOut; it stays null if this
		// is never called.
		this.baseexcepts = baseexcepts;
	}

	/**
	 * writes data into the data stream.
	 * @param writer   initialized stream writer that writes directly to message buffer
	 */
	public void streamOut(UtilByteOrderedDataWriter writer) throws UtilException {

		// copy the writer to a global
		this.writerInUse = writer;

		// A packet built with columns writes nothing here.
		if (params != null) {
			int count = params.count();
			InputStream binaryStream = null;
			Reader characterReader = null;
			for (int i = 0; i < count; i++)  {

				// Positions are 1-based. A missing parameter is skipped and writes no field at
				// all.
				BaseParameter p  = (BaseParameter)params.get(i + 1, 1);
				if (p == null) continue;

				switch (p.sqlType)  {
					// -999 has no standard JDBC meaning here; it sends a single zero byte as its
					// whole field.
					case -999:
						byte[] zero_bytes = new byte[1];
						zero_bytes[0] = 0;
						writeCLR(writer, zero_bytes);
						break;
					// BIT is sent as the text "1" or "0". A null value or a failed conversion
					// sends an empty field instead.
					case -7:
						String bool_string;
						byte[] bool_bytes;
						if (((BaseData)p).data == null)
							bool_bytes = new byte[0];
						else {
							try  {
								bool_string =  (((BaseData)p).getBoolean(baseexcepts))?"1":"0";
								try  {
									bool_bytes = bool_string.getBytes("Cp1252");
								}  catch (UnsupportedEncodingException ex) { bool_bytes = bool_string.getBytes(); }
							}  catch (SQLException ex)  {
								bool_bytes = new byte[0];
							}
						}
						writeCLR(writer, bool_bytes);
						break;
					case -6:
					case -5:
					case 4:
					case 5:
						String string;
						byte[] bytes;
						if (((BaseData)p).data == null)
							bytes = new byte[0];
						else {
							try  {
								// For internal types 6, 7 and 9 the value is formatted as a
								// number: as a long when the SQL type is BIGINT (-5), otherwise as
								// an int. Any other type goes through getString. The result is
								// encoded with the writer's transliterator.
								switch (((BaseData)p).type)  {
									case 6:
									case 7:
									case 9:
										if (p.sqlType == -5) 
											string =  Long.toString(((BaseData)p).getLong(baseexcepts));
										else 
											string =  Integer.toString(((BaseData)p).getInteger(baseexcepts));
										break;
									default:
										string =  ((BaseData)p).getString(-1, baseexcepts);
										break;
								}
							}  catch (SQLException ex)  {
								// A failed conversion sends an empty field rather than stopping
								// the whole packet.
								string = "";
							}
							if (string == null)
								bytes = new byte[0];
							else
								bytes = writer.getTransliterator().encode(string);
						}
						writeCLR(writer, bytes);
						break;
					case -4:
						try  {
							// LONGVARBINARY is not written in place. The stream is kept and sent
							// after all other fields, and a later stream parameter replaces an
							// earlier one.
							binaryStream = ((BaseData)p).getBinaryStream(-1, myImplStatement.implConn.connection, baseexcepts);
						}  catch (SQLException ex)  {
							binaryStream = new ByteArrayInputStream(new byte[0]);
						}
						break;
					case -3:
					case -2:
						byte[] bin_bytes;
						try  {
							// Internal type 10 holds a string, which is turned into bytes with the
							// platform default charset. Every other type is asked for its bytes
							// directly.
							if (((BaseData)p).type == 10)
								bin_bytes = ((BaseData)p).getString(-1, baseexcepts).getBytes();
							else
								bin_bytes = ((BaseData)p).getBytes(-1, baseexcepts);
						}  catch (SQLException ex)  {
							bin_bytes = new byte[0];
						}
						if (bin_bytes == null)
							bin_bytes = new byte[0];
						writeCLR(writer, bin_bytes);
						break;
					case -1:
						try  {
							characterReader = ((BaseData)p).getCharacterStreamReader(-1, myImplStatement.implConn.connection, baseexcepts);
						}  catch (SQLException ex)  {
							characterReader = new BaseCharacterStreamWrapper(new StringReader(""), 0);
						}
						break;
					case 2004:
						byte[] loc_bytes2 = null;
						// When the value is a BLOB object, its locator from the native
						// implementation is sent; without one, an empty field is sent. Other
						// values are sent as raw bytes.
						if (((BaseData)p).type == 19)  {
							if (((BaseData)p).data instanceof BaseBlob) {
								BaseBlob blob = ((BaseBlob)((BaseData)p).data);
								OracleImplBlob blobIF = (OracleImplBlob) blob.getNativeImplBlob();
								if(blobIF != null) {
									loc_bytes2 = blobIF.bloblocator;
								} else {
									loc_bytes2 = new byte[0];
								}
							} else {
								loc_bytes2 = new byte[0];
							}
						}  else {
							if (((BaseData)p).data == null)
								loc_bytes2 = new byte[0];
							else
								loc_bytes2 = (byte[])((BaseData)p).data;
						}
						writeCLR(writer, loc_bytes2);
						break;
					case 2005:
						byte[] loc_bytes3 = null;
						if (((BaseData)p).type == 20)  {
							if (((BaseData)p).data instanceof BaseClob) {
								BaseClob clob = ((BaseClob)((BaseData)p).data);
								OracleImplClob clobIF = (OracleImplClob) clob.getNativeImplClob();
								if(clobIF != null) {
									loc_bytes3 = clobIF.cloblocator;
								} else {
									loc_bytes3 = new byte[0];
								}
							} else {
								loc_bytes3 = new byte[0];
							}
						}  else {
							if (((BaseData)p).data == null)
								loc_bytes3 = new byte[0];
							else
								loc_bytes3 = (byte[])((BaseData)p).data;
						}
						writeCLR(writer, loc_bytes3);
						break;
					case 91:
					case 92:
					case 93:
						byte[] datebytes;
						if (((BaseData)p).data == null)
							datebytes = new byte[0];
						else {
							try  {
								// The DATE branch is chosen when either the SQL type or the stored
								// type is 91. It uses a 7-byte form: century+100,
								// year-in-century+100, month, day, then 1,1,1 for a midnight time.
								// For example, year 2150 gives 121 and 150.
								if ((p.sqlType == 91) || (((BaseData)p).type == 91)) {
									Date odate;
									datebytes = new byte[7];
									if (((BaseData)p).type == 91)
										odate = (Date)((BaseData)p).data;
									else
										odate = p.getDate(baseexcepts);
									if (reusablecal == null) reusablecal = Calendar.getInstance();
									reusablecal.setTime(odate);
									int year = reusablecal.get(Calendar.YEAR);
									datebytes[0] = (byte)(year/100 + 100);
									datebytes[1] = (byte)(year%100 + 100);
									datebytes[2] = (byte)(reusablecal.get(Calendar.MONTH)+1);
									datebytes[3] = (byte)(reusablecal.get(Calendar.DAY_OF_MONTH));
									datebytes[4] = (byte)(1);
									datebytes[5] = (byte)(1);
									datebytes[6] = (byte)(1);
								} else if ((p.sqlType == 92) || (((BaseData)p).type == 92)) {
									// TIME values use todaycal for the date part and reusablecal
									// for the clock part.
									if (todaycal == null) {
										todaycal = Calendar.getInstance();
										todaycal.setTime(new Time(System.currentTimeMillis()));
									}
									Time otime;
									if (reusablecal == null) reusablecal = Calendar.getInstance();
									datebytes = new byte[7];
									if (((BaseData)p).type == 92)
										otime = (Time)((BaseData)p).data;
									else
										otime = p.getTime(baseexcepts);
									reusablecal.setTime(otime);
									int year = todaycal.get(Calendar.YEAR);
									datebytes[0] = (byte)(year/100 + 100);
									datebytes[1] = (byte)(year%100 + 100);
									datebytes[2] = (byte)(todaycal.get(Calendar.MONTH)+1);
									datebytes[3] = (byte)(todaycal.get(Calendar.DAY_OF_MONTH));
									// Hour, minute and second are each stored plus one. For
									// example, 13:05:00 gives 14, 6, 1.
									datebytes[4] = (byte)(reusablecal.get(Calendar.HOUR_OF_DAY)+1);
									datebytes[5] = (byte)(reusablecal.get(Calendar.MINUTE)+1);
									datebytes[6] = (byte)(reusablecal.get(Calendar.SECOND)+1);
								} else {
									// TIMESTAMP, and any other type that reaches here, uses the
									// same 7-byte layout. It grows to 11 bytes only when the SQL
									// type is 93, the nanoseconds are non-zero and the connection
									// supports timestamps; otherwise the fraction is dropped.
									Timestamp otime = p.getTimestamp(baseexcepts);
									if (reusablecal == null) reusablecal = Calendar.getInstance();
									// fractional seconds need the 11-byte form
									if (p.sqlType == 93 && otime.getNanos() > 0 && myImplStatement.implConn.supportsTimestamp) 
										datebytes = new byte[11];
									else
										datebytes = new byte[7];
									reusablecal.setTime(otime);
									int year = reusablecal.get(Calendar.YEAR);
									datebytes[0] = (byte)(year/100 + 100);
									datebytes[1] = (byte)(year%100 + 100);
									datebytes[2] = (byte)(reusablecal.get(Calendar.MONTH)+1);
									datebytes[3] = (byte)(reusablecal.get(Calendar.DAY_OF_MONTH));
									datebytes[4] = (byte)(reusablecal.get(Calendar.HOUR_OF_DAY)+1);
									datebytes[5] = (byte)(reusablecal.get(Calendar.MINUTE)+1);
									datebytes[6] = (byte)(reusablecal.get(Calendar.SECOND)+1);
									// Nanoseconds are written as four big-endian bytes. For
									// example, 500000000 is 0x1DCD6500, which gives 0x1D, 0xCD,
									// 0x65, 0x00.
									if (p.sqlType == 93 && otime.getNanos() > 0 && myImplStatement.implConn.supportsTimestamp) {
										int nanos = otime.getNanos();
										datebytes[7] = (byte)(nanos >> 24);
										datebytes[8] = (byte)((nanos >> 16) & 0xff);
										datebytes[9] = (byte)((nanos >> 8) & 0xff);
										datebytes[10] = (byte)(nanos & 0xff);
									}
								}
							}  catch (SQLException ex)  {
								datebytes = new byte[0];
							}
						}
						writeCLR(writer, datebytes);
						break;
					case 6:
					case 7:
						byte[] double_bytes;
						if (((BaseData)p).data == null)
							double_bytes = new byte[0];
						else {
							try  {
								String doublestring = Double.toString(((BaseData)p).getDouble(baseexcepts));
								// Long double texts fall back to the stored string form. For
								// example, 0.30000000000000004 is 19 characters, so getString is
								// used instead.
								if (doublestring.length() > 15) doublestring = (((BaseData)p).getString(-1, baseexcepts));
								double_bytes = writer.getTransliterator().encode(doublestring);
							}  catch (SQLException ex)  {
								double_bytes = new byte[0];
							}
						}
						writeCLR(writer, double_bytes);
						break;
					default:
						String s;
						try  {
							// For internal type 9 the value is sent as an int string, and a null
							// value gives an empty field. Other types send getString, where a null
							// result also gives an empty field.
							if (((BaseData)p).type == 9)  {
								if (((BaseData)p).data == null)
									s = null;
								else
									s =  Integer.toString(((BaseData)p).getInteger(baseexcepts));
							}  else
							s =  ((BaseData)p).getString(-1, baseexcepts);
						}  catch (SQLException ex)  {
							s = "";
						}
						byte[] b;
						if (s == null) 
							b = new byte[0];
						else
							b = writer.getTransliterator().encode(s);
						writeCLR(writer, b);
						break;
				}
			}

			// The deferred stream goes last, after all positional fields. If both a binary stream
			// and a character stream were set, only the binary one is written.
			if (binaryStream != null) {
				writeCLR(writer, binaryStream);
			} else if (characterReader != null) {
				// The length comes from the wrapper, so the reader must be a
				// BaseCharacterStreamWrapper; the fallback built in the catch is one. The CLR
				// output stream is opened with this length before any characters are encoded.
				int len = (int) ((BaseCharacterStreamWrapper) characterReader).length();
				OutputStream os = getCLROutputStream(writer, len);
				writer.getTransliterator().encode(characterReader, len, os);
				try  {
					// Flushing pushes out any encoded bytes still held by the CLR stream. An
					// IOException here is ignored.
					os.flush();
				}  catch (IOException ex)  {
				}
			}
		}
	}  

	/**
	 * reads columns from data stream into buffers given in data.
	 * @param reader   initialized stream reader that reads directly from message buffer
	 */
	public void streamIn(UtilByteOrderedDataReader reader) throws UtilException {

		// copy the reader to a global
		this.readerInUse = reader;

		if (cols != null) {
			int count = cols.count(0);
			for (int i = 0; i < count; i++)  {

				OracleColumn c = (OracleColumn)cols.get(i + 1);

				// if column dataLen is greater than the jdbc read buffer size,
				// then adjust the amount to read to the buffer size
				int dataLen = Math.min(c.precision, 4000);

				// The read size is capped at 4000. For example, a column with precision 10000
				// reads at most 4000 bytes into its own buffer group.
				c.data = readCLR(this.bytebufferarray[i], this.readerInUse, dataLen);

				//read the null indicator and set it in the column.
				c.indicator  = readB2(this.readerInUse);

			}
		} else if (params != null) {
			int count = params.count();
			for (int i = 0; i < count; i++)  {

				// Parameters are 1-based.
				BaseParameter p  = (BaseParameter)params.get(i + 1, 2);
				if (p == null) continue;

				byte[] b_bytes;

				switch (p.sqlType)  {
					case -999:
						// The first byte gives how many value bytes follow. With 1, that byte is
						// read as unsigned, so -1 becomes 255. With 2, the bytes are combined
						// big-endian, so 1 and 44 give 256+44=300. The cast to short makes results
						// above 32767 negative. Any other count gives null.
						b_bytes = readCLR(this.readerInUse, 0);
						if (b_bytes != null)  {
							switch (b_bytes[0])  
							{
								case 1:
									// the bytes are unsigned; combine them into a short
									short firstbyte;
									if (b_bytes[1] >= 0)
										firstbyte = (short)b_bytes[1];
									else
										firstbyte = (short)(b_bytes[1] + 256);
									((BaseData)p).setData(3, new Short(firstbyte));
									break;

								case 2:


									short firstbyte1;
									short secondbyte1;
									if (b_bytes[1] >= 0)
										firstbyte1 = (short)b_bytes[1];
									else
										firstbyte1 = (short)(b_bytes[1] + 256);
									if (b_bytes[2] >= 0)
										secondbyte1 = (short)b_bytes[2];
									else
										secondbyte1 = (short)(b_bytes[2] + 256);
									((BaseData)p).setData(3, new Short((short)(firstbyte1 * 256 + secondbyte1)));
									break;
								default:
									((BaseData)p).setData(null);
							}
						} else ((BaseData)p).setData(null);
						// The indicator is consumed to keep the reader aligned, but it does not
						// change the result here.
						int indicator = readB2(this.readerInUse);		// the null indicator is read even for NULL values
						break;
					case 91:
						// DATE reads up to 7 bytes. The value is set only when the indicator is
						// zero; otherwise it is null.
						b_bytes = readCLR(this.readerInUse, 7);
						indicator = readB2(this.readerInUse);
						if (indicator == 0) {
							((BaseData)p).setData(11,
									new Date(OracleImplResultset.ORADate2JDBCDate(b_bytes).getTime()));
						} else ((BaseData)p).setData(11, null);
						break;
					case 92:
						Timestamp origdate;
						b_bytes = readCLR(this.readerInUse, 7);
						indicator = readB2(this.readerInUse);
						if (indicator == 0) {
							origdate = OracleImplResultset.ORADate2JDBCDate(b_bytes);
							// The decoded value is moved to 1 January 1970, so the resulting Time
							// carries only the time of day.
							origdate.setYear(70);
							origdate.setMonth(0);
							origdate.setDate(1);
							((BaseData)p).setData(12, new Time(origdate.getTime()));
						} else ((BaseData)p).setData(12, null);
						break;
					case 93:
						// TIMESTAMP reads at most 7 bytes, so fractional seconds sent in a longer
						// form are not requested here.
						b_bytes = readCLR(this.readerInUse, 7);
						indicator = readB2(this.readerInUse);
						if (indicator == 0) {
							((BaseData)p).setData(13, OracleImplResultset.ORATimestamp2JDBCDate(b_bytes));
						} else ((BaseData)p).setData(13, null);
						break;
					case -4:
					case -3:
					case -2:
						// The bytes are stored first and cleared again if the indicator marks
						// NULL.
						b_bytes = readCLR(this.readerInUse, 4000);
						((BaseData)p).setData(2, b_bytes);
						indicator = readB2(this.readerInUse);
						if (indicator!=0) ((BaseData)p).setData(2, null);
						break;
					case 2004:
						// A LOB locator of up to 86 bytes is wrapped with the statement, so later
						// reads can use its connection.
						b_bytes = readCLR(this.readerInUse, 86);
						((BaseData)p).setData(19, new OracleImplBlob(b_bytes, myImplStatement));
						indicator = readB2(this.readerInUse);
						if (indicator!= 0) ((BaseData)p).setData(19, null);
						// For example, scale 1012 restores SQL type 12 and resets the scale to 0,
						// so later handling sees the restored type.
						if (p.scale > 0 ) {
							// the scale field carries the real SQL type, offset by 1000
							p.sqlType = p.scale - 1000;
							p.scale = 0;
						}
						break;
					case 2005:
						b_bytes = readCLR(this.readerInUse, 86);
						((BaseData)p).setData(20, new OracleImplClob(b_bytes, myImplStatement));
						indicator = readB2(this.readerInUse);
						if (indicator!= 0) ((BaseData)p).setData(20, null);
						if (p.scale > 0 ) {
							// the scale field carries the real SQL type, offset by 1000
							p.sqlType = p.scale - 1000;
							p.scale = 0;
						}
						break;
					case 2:
					case 3:
						b_bytes = readCLR(this.readerInUse, 200);
						// An empty field gives null. Otherwise the decoded text is parsed as a
						// BigDecimal; when the scale is positive it is rounded half-up, so
						// "12.345" with scale 2 becomes 12.35.
						if(b_bytes.length == 0) {
							((BaseData)p).setData(8, null);
						} else {
							((BaseData)p).setData(8, new BigDecimal(( reader.getTransliterator().decode(b_bytes, 0, b_bytes.length)) ));
							if (p.scale > 0)  {
								((BaseData)p).setData(((BigDecimal)((BaseData)p).data).setScale(p.scale, BigDecimal.ROUND_HALF_UP));
							}
						}
						indicator = readB2(this.readerInUse);
						if (indicator!=0) ((BaseData)p).setData(8, null);
						break;
					default:
						// Any other type is read as up to 4000 bytes of text, decoded with the
						// reader's transliterator, and cleared when the indicator is non-zero.
						b_bytes = readCLR(this.readerInUse, 4000);
						((BaseData)p).setData(10, reader.getTransliterator().decode(b_bytes, 0, b_bytes.length));
						indicator = readB2(this.readerInUse);
						if (indicator!=0) ((BaseData)p).setData(10, null);
						break;
				}
			}			
		}
	}
   /**
    * Set only through setBaseExceptions; streamOut passes it to every conversion getter.
    */
   private BaseExceptions baseexcepts;
}
