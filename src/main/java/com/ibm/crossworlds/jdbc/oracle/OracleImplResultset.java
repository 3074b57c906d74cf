package com.ibm.crossworlds.jdbc.oracle;

import com.ibm.crossworlds.jdbc.base.BaseData;
import com.ibm.crossworlds.jdbc.base.BaseImplBlob;
import com.ibm.crossworlds.jdbc.base.BaseImplClob;
import com.ibm.crossworlds.jdbc.base.BaseImplResultSet;
import com.ibm.crossworlds.jdbc.base.BaseImplStatement;
import com.ibm.crossworlds.jdbc.base.BaseLocalMessages;
import com.ibm.crossworlds.util.UtilException;
import com.ibm.crossworlds.util.UtilTransliterator;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.sql.Date;
import java.sql.SQLException;
import java.sql.Timestamp;

/* This is the Oracle specific implementation of the ResultSet class */

public class OracleImplResultset extends BaseImplResultSet {

	private static String footprint =
		"$Revision:   3.18.1.2  $";
	/**
	 * Indexed by the doubled base-100 exponent in convertVNUToint. For example, exponent 4 (a
	 * value such as 123) picks 100, the place value of its first digit pair. Entries 0 and 1 are
	 * 0, so a value with exponent 0 adds no digits and yields 0.
	 */
	private static int[] powersOfTen = {
		0, 0, 1, 10, 100, 1000, 10000, 100000, 1000000, 10000000, 100000000, 100000000, 1000000000};
	private short ResultSetsOraCid = 0;
	private int RSIndex; /* index into the statement's result set descriptions */
	/**
	 * One BaseData is reused by every getData call, so callers must read a returned value before
	 * the next getData call overwrites it.
	 */
	private BaseData reusablebasedata = new BaseData(null);

	private UtilTransliterator ut;

	public int getColumnAccess() {
		return 2;
	}

	public OracleImplResultset(short resultSetsOraCid, int rsIndex) {
		initialize(resultSetsOraCid, rsIndex);
	}

	public void reset() {
		super.reset();
	}

	/*
	  Initializes the Resultset with its Oracle cursor id and its index
	  into the statement's result set descriptions.
	*/
	public void initialize(short resultSetsOraCid, int rsIndex) {
		RSIndex = rsIndex;
		ResultSetsOraCid = resultSetsOraCid;
	} //initialize

	protected boolean setupForNextResultSetInMultipleResult() throws SQLException {
		return true;
	}

	/********************** BLOBS **********************/
	/**************************************************
	  <p>
	  Write a Blob locator and its BFILE flag to the specified
	  RandomAccessFile.
	  @param  dest        the file to write the Blob to
	  @param  blob        the Blob to write
	**************************************************/
	public void writeBlob(RandomAccessFile dest, BaseImplBlob blob)
		throws SQLException, IOException {
		// The locator is written before the BFILE flag; readBlob reads them back in the same
		// order.
		dest.write(((OracleImplBlob) blob).bloblocator);
		dest.writeBoolean(((OracleImplBlob) blob).CheckIsBFILE());
	}

	/**************************************************
	  <p>
	  Read a Blob from the specified RandomAccessFile. This allows
	  another 'end' of the framework to reconstruct a Blob object which
	  has been written by writeBlob.

	  @param  src         the file to read the Blob from
	  @return             the Blob read
	**************************************************/
	public BaseImplBlob readBlob(RandomAccessFile src)
		throws SQLException, IOException {
		// The 86-byte length must match the locator length that writeBlob wrote, or the flag read
		// next comes from the wrong position.
		byte[] bloblocator = new byte[86];

		src.read(bloblocator);
		return new OracleImplBlob(
			bloblocator,
			(OracleImplStatement) super.implStatement,
			src.readBoolean());
	}

	/********************** CLOBS **********************/
	/**************************************************
	  <p>
	  Write a Clob locator to the specified RandomAccessFile.
	  @param  dest        the file to write the Clob to
	  @param  clob        the Clob to write
	**************************************************/
	public void writeClob(RandomAccessFile dest, BaseImplClob clob)
		throws SQLException, IOException {
		dest.write(((OracleImplClob) clob).cloblocator);
	}

	/**************************************************
	  <p>
	  Read a Clob from the specified RandomAccessFile. This allows
	  another 'end' of the framework to reconstruct a Clob object which
	  has been written by writeClob.

	  @param  src         the file to read the Clob from
	  @return             the Clob read
	**************************************************/
	public BaseImplClob readClob(RandomAccessFile src)
		throws SQLException, IOException {
		// Same fixed 86-byte locator length as readBlob. A Clob carries no trailing flag.
		byte[] cloblocator = new byte[86];

		src.read(cloblocator);
		return new OracleImplClob(cloblocator, (OracleImplStatement) super.implStatement);
	}

	/* Returns the value of the given column of the current row, converted
	  to the desired type. The returned BaseData object is reused between calls. */
	public BaseData getData(int col, int desiredType) throws SQLException {
		OracleImplStatement oracleImplStatement =
			(OracleImplStatement) super.implStatement;
		OracleColumn fNode;

		fNode = (OracleColumn) oracleImplStatement.CurrentRSDescriptions[RSIndex].get(col);
		/* case for null data here */
		if (fNode.indicator != 0) {
			// For the database metadata result sets listed below, a null in column 1 (and in
			// column 5 for three of them) is returned as an empty string instead of null.
			if (((BaseImplStatement) oracleImplStatement).databaseMetaDataResultSet != 0) {
				if (col == 1
					&& (((BaseImplStatement) oracleImplStatement).databaseMetaDataResultSet == 1
						|| ((BaseImplStatement) oracleImplStatement).databaseMetaDataResultSet == 2
						|| ((BaseImplStatement) oracleImplStatement).databaseMetaDataResultSet == 5
						|| ((BaseImplStatement) oracleImplStatement).databaseMetaDataResultSet == 6
						|| ((BaseImplStatement) oracleImplStatement).databaseMetaDataResultSet == 16
						|| ((BaseImplStatement) oracleImplStatement).databaseMetaDataResultSet == 9
						|| ((BaseImplStatement) oracleImplStatement).databaseMetaDataResultSet == 14
						|| ((BaseImplStatement) oracleImplStatement).databaseMetaDataResultSet == 12
						|| ((BaseImplStatement) oracleImplStatement).databaseMetaDataResultSet == 11
						|| ((BaseImplStatement) oracleImplStatement).databaseMetaDataResultSet == 10
						|| ((BaseImplStatement) oracleImplStatement).databaseMetaDataResultSet == 8
						|| ((BaseImplStatement) oracleImplStatement).databaseMetaDataResultSet == 13)) {
					/* these metadata rs's constraint this column to not null */
					reusablebasedata.setData(10, "");
					return reusablebasedata;
				} else if (
					col == 5
						&& (((BaseImplStatement) oracleImplStatement).databaseMetaDataResultSet == 12
							|| ((BaseImplStatement) oracleImplStatement).databaseMetaDataResultSet == 11
							|| ((BaseImplStatement) oracleImplStatement).databaseMetaDataResultSet == 10)) {
					/* these metadata rs's constraint this column to not null */
					reusablebasedata.setData(10, "");
					return reusablebasedata;
				}
			}
			// Any other null keeps the caller's desired type with a null value.
			reusablebasedata.setData(desiredType, null);
			return reusablebasedata;
		} else {
			switch (fNode.OCINativeType) {
				/* STRINGS CASE ................................*/
				case 1 :
				case 11 :
				case 96 :
				case 104 :
					try {
						try {
							// Numeric targets parse the Cp1252 text; text that does not parse goes
							// to the framework as below. Text targets go through the
							// transliterator set up by fetchAtPosition.
							switch (desiredType) {
								case 4 :
									reusablebasedata.setData(
										4,
										new Integer(new String(fNode.data, "Cp1252")));
									break;
								case 7 :
									reusablebasedata.setData(
										7,
										new Double(new String(fNode.data, "Cp1252")));
									break;
								case 6 :
									reusablebasedata.setData(
										6,
										new Float(new String(fNode.data, "Cp1252")));
									break;
								case 8 :
									reusablebasedata.setData(
										8,
										new BigDecimal(new String(fNode.data, "Cp1252")));
									break;
								default :
									reusablebasedata.setData(
										10,
										ut.decode(fNode.data, 0, fNode.data.length));
									break;
							}
						} catch (UnsupportedEncodingException e) {
							/* Cp1252 not available: use the platform default encoding */
							switch (desiredType) {
								case 4 :
									reusablebasedata.setData(
										4,
										new Integer(new String(fNode.data)));
									break;
								case 7 :
									reusablebasedata.setData(
										7,
										new Double(new String(fNode.data)));
									break;
								case 6 :
									reusablebasedata.setData(
										6,
										new Float(new String(fNode.data)));
									break;
								case 8 :
									reusablebasedata.setData(
										8,
										new BigDecimal(new String(fNode.data)));
									break;
								default :
									reusablebasedata.setData(
										10,
										ut.decode(fNode.data, 0, fNode.data.length));
									break;
							}
						} catch (NumberFormatException e) {
							// The framework trims the text and converts it, or raises 6011.
							reusablebasedata.setData(10, ut.decode(fNode.data, 0, fNode.data.length));
						}
					} catch (UtilException e) {
						throw ((OracleImplStatement) super.implStatement).comm.exceptions.getException(
							e);
					}
					break;

				/* NUMBERS CASE ................................*/
				case 2 :
				case 6 :
					switch (desiredType) {
						// A fraction is truncated, as for Integer; a value out of range gives 6024.
						case 5 :
							try {
								reusablebasedata.setData(
									5,
									new Long(new BigDecimal(
										convertVNUToString(
											fNode.data,
											0,
											fNode.data.length)).toBigInteger().longValueExact()));
							} catch (java.lang.NumberFormatException | ArithmeticException e) {
								throw super.exceptions.getException(BaseLocalMessages.NUMERIC_OVERFLOW);
							}

							break;
						case 1 :
						case 3 :
						case 4 :
						case 9 :
							// All four desired types are delivered as an Integer. convertVNUToint
							// throws 6024 on overflow and truncates fractions.
							reusablebasedata.setData(
								4,
								new Integer(
									convertVNUToint(fNode.data, 0, fNode.data.length)));
							break;
						case 7 :
							reusablebasedata.setData(
								7,
								new Double(
									convertVNUToString(fNode.data, 0, fNode.data.length)));
							break;
						case 6 :
							reusablebasedata.setData(
								6,
								new Float(
									convertVNUToString(fNode.data, 0, fNode.data.length)));
							break;
						case 8 :
							reusablebasedata.setData(
								8,
								new BigDecimal(
									convertVNUToString(fNode.data, 0, fNode.data.length)));
							break;
						default :
							// Column types 8 and 6 are formatted through Double, so a stored 123
							// is returned as "123.0".
							if (fNode.type == 8
								|| fNode.type == 6) {
								reusablebasedata.setData(
									10,
									new Double(convertVNUToString(fNode.data, 0, fNode.data.length))
										.toString());
							} else {
								reusablebasedata.setData(
									10,
									convertVNUToString(fNode.data, 0, fNode.data.length));
							}
							break;
					}
					break;

				case 8 : // character data returned as a Reader
					try {
						String fallBackData =
							ut.decode(fNode.data, 0, fNode.data.length);
						StringReader sr = new StringReader(fallBackData);
						reusablebasedata.setData(18, sr);
					} catch (UtilException e) {
						throw ((OracleImplStatement) super.implStatement).comm.exceptions.getException(
							e);
					}
					break;
				case 23 : // binary data returned as a copy of the bytes
					// The caller gets its own array, not the column's buffer.
					byte[] copyOfData = new byte[fNode.data.length];
					{
						System.arraycopy(fNode.data, 0, copyOfData, 0, fNode.data.length);
						reusablebasedata.setData(2, copyOfData);
					}
					break;

				case 24 : // binary data returned as a stream
					{
						// The stream wraps the column buffer directly, without a copy.
						ByteArrayInputStream bais = new ByteArrayInputStream(fNode.data);
						reusablebasedata.setData(14, bais);
					}
					break;
				case 112 : // CLOB
					{
						OracleImplClob oic =
							new OracleImplClob(fNode.data, oracleImplStatement);
						// The Clob keeps the column's character set form.
						oic.charSetForm = fNode.charSetForm;
						reusablebasedata.setData(20, oic);
					}
					break;
				case 113 : // BLOB
					reusablebasedata.setData(
						19,
						new OracleImplBlob(fNode.data, oracleImplStatement));
					break;
				case 114 : // BFILE
					reusablebasedata.setData(
						19,
						new OracleImplBlob(fNode.data, oracleImplStatement, true));
					break;
				case 12 : // DATE

					switch (desiredType) {
						case 11 :
							reusablebasedata.setData(
								11,
								ORADate2RealJDBCDate(fNode.data));
							break;
						default :

							reusablebasedata.setData(
								13,
								ORADate2JDBCDate(fNode.data));
							break;

					}
					break;

				case 180 : // TIMESTAMP
				case 231 :

					reusablebasedata.setData(
						13,
						ORATimestamp2JDBCDate(fNode.data));
					break;
				case 181 : // TIMESTAMP shifted by the session time zone offset
					Timestamp local = ORATimestamp2JDBCDate(fNode.data);
					long incomingOffset = ((OracleImplConnection) super.implStatement.implConnection).SessionTimeZoneOffsetMillis;
					// Adds the connection's session offset to the milliseconds, then restores the
					// full fractional seconds.
					Timestamp recd = new Timestamp ((local.getTime () + incomingOffset) );
					recd.setNanos(local.getNanos());
					reusablebasedata.setData(
						13,
						recd);
					break;

				case 2007 :
					{
						OracleImplClob oic =
							new OracleImplClob(fNode.data, oracleImplStatement, true);

						reusablebasedata.setData(20, oic);
						break;
					}
				// An unrecognised native type leaves the previous value in the reused object.
				default :
					break;

			}

		}
		return reusablebasedata;
	}

	/**
	 * Decodes an Oracle NUMBER: one exponent byte, then base-100 digit bytes. For example, bytes
	 * C2 02 18 give exponent 4 and digit pairs 01 and 23, which become "0123" and then "123".
	 */
	public static String convertVNUToString(byte[] buffer, int start, int len) {
		int idx = start;
		int exponent = buffer[idx++];
		char[] resBuf = new char[150];
		byte thisByte;
		int bufPos = 0;

		// A lone exponent byte encodes zero.
		if (len == 1)
			return "0";
		// The high bit of the exponent byte is set for positive numbers. Negative numbers store
		// the exponent complemented.
		boolean isPositive = (exponent & 0x80) == 0x80;

		if (isPositive)
			exponent = ((exponent & 0x7F) - 64) * 2;
		else
			exponent = (63 - (exponent & 0x7F)) * 2;

		len--;
		/* remove last byte for Negative values and last byte has 0x66 */
		if (!isPositive
			&& (len < 21 && (buffer[idx + len - 1] & 0xFF) == 0x66))
			len--;

		/* add '-' and zeroes on the left if needed */
		if (!isPositive)
			resBuf[bufPos++] = '-';

		boolean firstNonzero = false;
		//Handle negative exponent values
		if (exponent < 0) {
			// A value below one: for example, exponent -2 with digit byte 13 emits ".", then two
			// zeros, then "12", giving ".0012".
			resBuf[bufPos++] = '.';
			firstNonzero = true;

			while (0 != exponent++)
				resBuf[bufPos++] = '0'; //Append zeros
			exponent = 0;
		}

		//Append the rest of value
		while (len-- != 0) {
			if ((!firstNonzero) && (exponent == 0)) {
				resBuf[bufPos++] = '.';
				firstNonzero = true;
			}

			// Positive digits are stored plus one; negative digits are stored as 101 minus the
			// digit.
			thisByte = (isPositive ? (byte) (buffer[idx] - 1) : (byte) (101 - buffer[idx]));

			resBuf[bufPos++] = (char) (thisByte / 10 + 0x30);
			// 0x30 = '0'
			resBuf[bufPos++] = (char) (thisByte % 10 + 0x30);
			// 0x30 = '0'

			if (!firstNonzero)
				exponent -= 2;
			idx++;
		}

		//Append zeros to the left of the decimal point if needed
		while (exponent-- != 0) {
			resBuf[bufPos++] = '0';
		}

		/*
		 * 1 drop a leading '0'
		 * 2 drop a '0' following the '-' sign
		 * 3 drop a trailing '0' if it is a fraction */
		int offset = 0;
		// A first digit pair below 10 leaves a leading '0', which is skipped by starting at offset
		// 1.
		if (resBuf.length > 1 && resBuf[0] == '0') {
			offset++;
			bufPos--;
		}
		if (resBuf.length > 2 && resBuf[0] == '-' && resBuf[1] == '0') {
			//move the '-' over the dropped '0'
			resBuf[1] = '-';
			offset++;
			bufPos--;
		}
		if (firstNonzero && (resBuf[offset + bufPos - 1] == '0')) {
			bufPos--;

		}
		return new String(resBuf, offset, bufPos);
	}

	//Find value in int and return
	public int convertVNUToint(byte[] buffer, int start, int len)
		throws SQLException {
		int idx = start;
		int exponent = buffer[idx++];
		long ret = 0; int power = 0;
		int pow[] = powersOfTen;

		if (len == 1)
			return 0;
		boolean isPositive = (exponent & 0x80) == 0x80;

		if (isPositive)
			exponent = ((exponent & 0x7F) - 64) * 2;
		else
			exponent = (63 - (exponent & 0x7F)) * 2;

		len--;
		/* remove last byte for Negative values and last byte has 0x66 */
		if (!isPositive
			&& (len < 21 && (buffer[idx + len - 1] & 0xFF) == 0x66))
			len--;

		//A pure fraction truncates to 0
		if (exponent < 0)
			return 0;
		//handle large int values
		if (exponent > 10)
			throw super.exceptions.getException(BaseLocalMessages.NUMERIC_OVERFLOW);

		power = pow[exponent];

		//Append the rest of value
		while (len-- != 0 && power > 0) /* prevent overrunning the buffer */
			{
			if (isPositive) {
				ret +=
					(byte) (buffer[idx] - 1) * (long) power; /* order of operan perserves the sign */
				// Digits are added with their sign; past the int range is an overflow.
				if (ret > Integer.MAX_VALUE)
					throw super.exceptions.getException(BaseLocalMessages.NUMERIC_OVERFLOW);
			} else {
				ret -=
					(byte) (101 - buffer[idx]) * (long) power; /* order of operan perserves the sign */
				if (ret < Integer.MIN_VALUE)
					throw super.exceptions.getException(BaseLocalMessages.NUMERIC_OVERFLOW);
			}
			// Stops once power reaches 0, dropping any fractional digit pairs.
			power = power / 100;
			idx++;
		}

		return (int) ret;
	}

	// compute oracle number as a double
	public double convertVNUTodouble(byte[] buffer, int start, int len)
		throws SQLException {
		int idx = start;
		int exponent = buffer[idx++];
		double ret = 0.0d;
		double power = 0;
		boolean isPositive;

		if (len == 1)
			return 0.0d;
		isPositive = (exponent & 0x80) == 0x80;

		if (isPositive)
			exponent = ((exponent & 0x7F) - 64) * 2;
		else
			exponent = (63 - (exponent & 0x7F)) * 2;

		len--;
		/* remove last byte for Negative values and last byte has 0x66 */
		if (!isPositive
			&& (len < 21 && (buffer[idx + len - 1] & 0xFF) == 0x66))
			len--;

		// The first digit pair is worth 10^(exponent-2), for example 100 for 123.
		power = Math.pow(10.0, exponent - 2);

		//Add up the base 100 digits
		while (len-- != 0) {
			if (isPositive)
				ret += (byte) (buffer[idx] - 1) * power;
			else
				ret -= (byte) (101 - buffer[idx]) * power;
			power /= 100.0;
			idx++;
		}

		return ret;
	}
	///////////////////////////////////////////////////////////////////////
	///////////////////////////////////////////////////////////////////////
	public static Timestamp ORADate2JDBCDate(byte[] data) {
		// Bytes are read unsigned. Century and year are stored plus 100, so 120 and 105 give
		// 20*100+5, passed as 105 years after 1900.
		int temp0 = data[0] >= 0 ? data[0] : data[0] + 256;
		int temp1 = data[1] >= 0 ? data[1] : data[1] + 256;
		// Month is stored one-based; hour, minute and second are stored plus one.
		return new Timestamp(
			(temp0 - 100) * 100 + (temp1 - 100) - 1900,
			data[2] - 1,
			data[3],
			data[4] - 1,
			data[5] - 1,
			data[6] - 1,
			0);
	}

	public static Date ORADate2RealJDBCDate(byte[] data) {
		int temp0 = data[0] >= 0 ? data[0] : data[0] + 256;
		int temp1 = data[1] >= 0 ? data[1] : data[1] + 256;
		return new Date(
			(temp0 - 100) * 100 + (temp1 - 100) - 1900,
			data[2] - 1,
			data[3]);
	}
	public static Timestamp ORATimestamp2JDBCDate(byte[] data) {
		int temp0 = data[0] >= 0 ? data[0] : data[0] + 256;
		int temp1 = data[1] >= 0 ? data[1] : data[1] + 256;
		int nanos = 0;
		// Longer timestamp values carry nanoseconds as a big-endian 4-byte int in bytes 7 to 10.
		// Seven-byte values get 0.
		if (data.length > 7) {
			int temp7 = data[7] >= 0 ? data[7] : data[7] + 256;
			int temp8 = data[8] >= 0 ? data[8] : data[8] + 256;
			int temp9 = data[9] >= 0 ? data[9] : data[9] + 256;
			int temp10 = data[10] >= 0 ? data[10] : data[10] + 256;
			nanos = (temp7 << 24) + (temp8 << 16) + (temp9 << 8) + temp10;
		}
		return new Timestamp(
			(temp0 - 100) * 100 + (temp1 - 100) - 1900,
			data[2] - 1,
			data[3],
			data[4] - 1,
			data[5] - 1,
			data[6] - 1,
			nanos);
	}

	/*
    Fetches the next row of this result set; the transliterator is
    obtained on the first fetch.
	*/
	public boolean fetchAtPosition(int rows) throws SQLException {
		OracleImplStatement oracleImplStatement =
			(OracleImplStatement) super.implStatement;
		// The transliterator is needed by getData for text columns, so a row must be fetched
		// before any data is read.
		if (ut == null)
			ut = oracleImplStatement.comm.getReader().getTransliterator();
		// The rows argument is not used; this always advances by one row.
		return (oracleImplStatement.fetchNext(RSIndex));
	}

	/*
	  Closes the Oracle cursor of this result set, if still open.
	*/
	public void close() throws SQLException {
		OracleImplStatement oracleImplStatement =
			(OracleImplStatement) super.implStatement;
		if (this.ResultSetsOraCid != 0) {
			oracleImplStatement.closeResultset(this.ResultSetsOraCid, this.RSIndex);
			// Clearing the id makes a second close skip the cursor close.
			this.ResultSetsOraCid = 0;
		}
		super.close();
	}

}
