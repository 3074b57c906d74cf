/*
 * Holds one value with a type code and converts it on demand to each JDBC getter type. setData
 * derives the code from the value's class, or a caller sets the code explicitly. The getters then
 * branch on code or class: numbers go through a BigDecimal, dates and times through a Timestamp,
 * and binary data through byte arrays or hex text. SQL NULL (data null) gives null for object
 * getters and 0 or false for primitive ones. Failed conversions raise errors from the caller's
 * BaseExceptions, or from the framework's own when none is given.
 */
package com.ibm.crossworlds.jdbc.base;

import com.ibm.crossworlds.util.UtilException;
import com.ibm.crossworlds.util.UtilTransliterator;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.HexFormat;

/**
 * A typed value: a column value read from a driver or a bound parameter. data null is SQL NULL.
 * Type codes: 1 Byte, 2 byte[], 3 Short, 4 Integer, 5 Long, 6 Float, 7 Double, 8 BigDecimal,
 * 9 Boolean, 10 String, 11 java.sql.Date, 12 java.sql.Time, 13 java.sql.Timestamp,
 * 14 binary InputStream, 15 ASCII InputStream, 18 Reader, 19 Blob (BaseBlob, BaseImplBlob or
 * any java.sql.Blob), 20 Clob (BaseClob, BaseImplClob or any java.sql.Clob).
 * The getters convert between the codes; binary values convert to and from hex strings.
 */
public class BaseData
{
	private static String footprint = "$Revision:   1.0.0.0  $";

	/**
	 * Entry i is the class for type code i + 1; the null entries (codes 15 to 17) are never chosen
	 * by setData, so an ASCII stream gets code 15 only through setData(int, Object).
	 */
	private static final Class<?>[] CLASSES = {Byte.class, byte[].class, Short.class, Integer.class,
		Long.class, Float.class, Double.class, BigDecimal.class, Boolean.class, String.class, Date.class,
		Time.class, Timestamp.class, InputStream.class, null, null, null, Reader.class, Blob.class,
		Clob.class};
	/**
	 * Names for codes 1 to 20 in the same order, used only to name the source type in conversion
	 * errors.
	 */
	private static final String[] NAMES = {"Byte", "byte[]", "Short", "Integer", "Long", "Float",
		"Double", "BigDecimal", "Boolean", "String", "Date", "Time", "Timestamp", "BinaryStream",
		"AsciiStream", "Stream16", "Stream17", "Reader", "Blob", "Clob"};

	/**
	 * The value, or null for SQL NULL; it is public, so a caller may replace it without updating
	 * type.
	 */
	public Object data;
	/**
	 * One of the codes in the class comment; 0 until a non-null value or an explicit code has been
	 * set.
	 */
	public int type;

	public BaseData(Object data)
	{
		setData(data);
	}

	public void setData(int type, Object data)
	{
		this.type = type;
		this.data = data;
	}

	/** Sets data with the type code of its class; null keeps the type. */
	public void setData(Object data)
	{
		// A null value keeps the previous code, so a value typed earlier stays typed when it turns
		// NULL.
		this.data = data;
		// Driver-side lobs are checked first and get 19 and 20. Otherwise every entry is tested
		// and the last match wins; a java.sql.Timestamp matches only Timestamp.class and gets 13,
		// and a value of no listed class keeps the old code.
		if (data instanceof BaseImplBlob)
			type = 19;
		else if (data instanceof BaseImplClob)
			type = 20;
		else if (data != null)
			for (int i = 0; i < CLASSES.length; i++)
				if (CLASSES[i] != null && CLASSES[i].isInstance(data))
					type = i + 1;
	}

	private static BaseExceptions ex(BaseExceptions exceptions)
	{
		// Lets every path throw an SQLException even when the caller passes no BaseExceptions.
		return (exceptions != null) ? exceptions : BaseExceptions.FRAMEWORK;
	}

	private SQLException unsupported(BaseExceptions exceptions, String to)
	{
		// Names the source by its code, or by the value's class when the code is outside 1 to 20.
		return ex(exceptions).getException(BaseLocalMessages.UNSUPPORTED_CONVERSION, new String[] {(type >= 1 && type <= 20) ? NAMES[type - 1] : data.getClass().getName(), to});
	}

	private SQLException badFormat(BaseExceptions exceptions, String to)
	{
		return ex(exceptions).getException(BaseLocalMessages.INVALID_VALUE_FORMAT, new String[] {data.toString(), to});
	}

	/** The value as a BigDecimal, for the numeric getters. */
	private BigDecimal number(BaseExceptions exceptions, String to) throws SQLException
	{
		try
		{
			// Float and Double go through toString so the printed decimal is kept: 0.1f becomes
			// 0.1, not its binary expansion. NaN and infinities fail to parse and are reported as
			// a bad format.
			if (data instanceof BigDecimal)
				return (BigDecimal)data;
			if (data instanceof Float || data instanceof Double)
				return new BigDecimal(data.toString());
			// The remaining Number types, such as Integer and Long, are taken through longValue.
			if (data instanceof Number)
				return BigDecimal.valueOf(((Number)data).longValue());
			if (data instanceof Boolean)
				return ((Boolean)data).booleanValue() ? BigDecimal.ONE : BigDecimal.ZERO;
			// Strings are trimmed first, so " 12.50 " gives 12.50; text that is not a decimal
			// number is a bad format, not an unsupported conversion.
			if (data instanceof String)
				return new BigDecimal(((String)data).trim());
		}
		catch (NumberFormatException e)
		{
			throw badFormat(exceptions, to);
		}
		// Any other class, such as dates, byte arrays, streams or lobs, cannot become a number.
		throw unsupported(exceptions, to);
	}

	/** The value as a long within min..max (fractions truncated), else 6024. */
	private long integral(BaseExceptions exceptions, String to, long min, long max) throws SQLException
	{
		long value;
		// Integer types skip the BigDecimal step; everything else is truncated toward zero, so
		// 12.9 gives 12 and -12.9 gives -12.
		if (data instanceof Long || data instanceof Integer || data instanceof Short || data instanceof Byte)
			value = ((Number)data).longValue();
		else
			try
			{
				// longValueExact throws when the truncated value does not fit a long, for example
				// 1E30, and that is reported as numeric overflow.
				value = number(exceptions, to).setScale(0, RoundingMode.DOWN).longValueExact();
			}
			catch (ArithmeticException e)
			{
				throw ex(exceptions).getException(BaseLocalMessages.NUMERIC_OVERFLOW);
			}
		// Range check for the target type: 300 read as a Byte fails here because it exceeds 127.
		if (value < min || value > max)
			throw ex(exceptions).getException(BaseLocalMessages.NUMERIC_OVERFLOW);
		return value;
	}

	public String getString(int maxLength, BaseExceptions exceptions) throws SQLException
	{
		String s;
		// NULL returns null before the limit applies. BigDecimal uses toPlainString, so 1E+3 gives
		// 1000. Binary codes (byte[], binary stream, Blob) become upper-case hex, bytes 10 and 255
		// giving 0AFF. An ASCII stream maps each byte to the character with the same code. Codes
		// up to 13 that reach the end use toString.
		if (data == null)
			return null;
		else if (data instanceof BigDecimal)
			s = ((BigDecimal)data).toPlainString();
		else if (type == 2 || type == 14 || type == 19)
			s = HexFormat.of().withUpperCase().formatHex(getBytes(-1, exceptions));
		else if (type == 15)
			s = new String(getBytes(-1, exceptions), StandardCharsets.ISO_8859_1);
		else if (data instanceof Reader)
			s = read((Reader)data, exceptions);
		else if (type == 20)
		{
			Clob clob = getClob(null, exceptions);
			// Reads the whole Clob as one string, starting at position 1.
			s = clob.getSubString(1, (int)clob.length());
		}
		else if (type <= 13)
			s = data.toString();
		else
			throw unsupported(exceptions, "String");
		// Truncates only for a positive maxLength, so 0 or -1 means no limit; "abcdef" with 4
		// gives "abcd".
		return (maxLength > 0 && s.length() > maxLength) ? s.substring(0, maxLength) : s;
	}

	public byte[] getBytes(int maxLength, BaseExceptions exceptions) throws SQLException
	{
		byte[] b;
		// A string is decoded as hex, the reverse of getString: "0aff" gives bytes 10 and 255. An
		// InputStream is read to its end.
		if (data == null)
			return null;
		else if (data instanceof byte[])
			b = (byte[])data;
		else if (data instanceof InputStream)
			b = read((InputStream)data, exceptions);
		else if (type == 19)
		{
			Blob blob = getBlob(null, exceptions);
			b = blob.getBytes(1, (int)blob.length());
		}
		else if (data instanceof String)
			b = unhex((String)data, exceptions);
		else
			throw unsupported(exceptions, "byte[]");
		// Same limit rule as getString; copyOf returns a new, shorter array, otherwise the stored
		// array itself is returned.
		return (maxLength > 0 && b.length > maxLength) ? Arrays.copyOf(b, maxLength) : b;
	}

	public boolean getBoolean(BaseExceptions exceptions) throws SQLException
	{
		// SQL NULL reads as false.
		if (data == null)
			return false;
		if (data instanceof String)
		{
			String s = ((String)data).trim();
			// Only the words true and false are read as text, in any case; other strings must
			// parse as numbers, and any non-zero number is true, so "0.0" is false and "2" is
			// true.
			if (s.equalsIgnoreCase("true") || s.equalsIgnoreCase("false"))
				return s.equalsIgnoreCase("true");
		}
		return number(exceptions, "Boolean").signum() != 0;
	}

	public byte getByte(BaseExceptions exceptions) throws SQLException
	{
		return (data == null) ? 0 : (byte)integral(exceptions, "Byte", Byte.MIN_VALUE, Byte.MAX_VALUE);
	}

	public short getShort(BaseExceptions exceptions) throws SQLException
	{
		return (data == null) ? 0 : (short)integral(exceptions, "Short", Short.MIN_VALUE, Short.MAX_VALUE);
	}

	public int getInteger(BaseExceptions exceptions) throws SQLException
	{
		return (data == null) ? 0 : (int)integral(exceptions, "Integer", Integer.MIN_VALUE, Integer.MAX_VALUE);
	}

	public long getLong(BaseExceptions exceptions) throws SQLException
	{
		return (data == null) ? 0 : integral(exceptions, "Long", Long.MIN_VALUE, Long.MAX_VALUE);
	}

	public float getFloat(BaseExceptions exceptions) throws SQLException
	{
		double d = getDouble(exceptions);
		// A finite double beyond the float range is an overflow, while an infinity passes through
		// as a float infinity; 1E39 fails and 1E38 fits.
		if (Math.abs(d) > Float.MAX_VALUE && !Double.isInfinite(d))
			throw ex(exceptions).getException(BaseLocalMessages.NUMERIC_OVERFLOW);
		return (float)d;
	}

	public double getDouble(BaseExceptions exceptions) throws SQLException
	{
		if (data == null)
			return 0;
		// Float and Double are returned as they are, so stored NaN and infinities come through;
		// only values converted through BigDecimal are checked for overflow.
		if (data instanceof Float || data instanceof Double)
			return ((Number)data).doubleValue();
		double d = number(exceptions, "Double").doubleValue();
		if (Double.isInfinite(d))
			throw ex(exceptions).getException(BaseLocalMessages.NUMERIC_OVERFLOW);
		return d;
	}

	public BigDecimal getBigDecimal(BaseExceptions exceptions) throws SQLException
	{
		return (data == null) ? null : number(exceptions, "BigDecimal");
	}

	/** The value of a date, time or timestamp type or of a string in one of their JDBC forms. */
	private Timestamp timestamp(BaseExceptions exceptions, String to) throws SQLException
	{
		if (data instanceof Timestamp)
			return (Timestamp)data;
		// A Date becomes midnight at the start of its local date.
		if (data instanceof Date)
			return Timestamp.valueOf(((Date)data).toLocalDate().atStartOfDay());
		// A Time keeps its milliseconds, so the date part is whatever day that instant falls on.
		if (data instanceof Time)
			return new Timestamp(((Time)data).getTime());
		if (!(data instanceof String))
			throw unsupported(exceptions, to);
		String s = ((String)data).trim();
		try
		{
			// Strings are told apart by shape: no dash means a time in hh:mm:ss form, ten
			// characters or fewer a date in yyyy-mm-dd form read as midnight, and anything longer
			// a full timestamp in yyyy-mm-dd hh:mm:ss[.fraction] form.
			if (s.indexOf('-') < 0)
				return new Timestamp(Time.valueOf(s).getTime());
			return (s.length() <= 10) ? Timestamp.valueOf(Date.valueOf(s).toLocalDate().atStartOfDay()) : Timestamp.valueOf(s);
		}
		catch (IllegalArgumentException e)
		{
			// A parse failure of any of the three forms is a bad format for the requested type.
			throw badFormat(exceptions, to);
		}
	}

	public Date getDate(BaseExceptions exceptions) throws SQLException
	{
		// Keeps only the local date of the timestamp and drops the time of day.
		return (data == null) ? null : Date.valueOf(timestamp(exceptions, "Date").toLocalDateTime().toLocalDate());
	}

	public Time getTime(BaseExceptions exceptions) throws SQLException
	{
		// Keeps hours, minutes and seconds; Time.valueOf drops any fraction of a second.
		return (data == null) ? null : Time.valueOf(timestamp(exceptions, "Time").toLocalDateTime().toLocalTime());
	}

	public Timestamp getTimestamp(BaseExceptions exceptions) throws SQLException
	{
		return (data == null) ? null : timestamp(exceptions, "Timestamp");
	}

	/** A BaseInputStreamWrapper of the binary value. */
	public InputStream getBinaryStream(int maxLength, BaseConnection connection, BaseExceptions exceptions) throws SQLException
	{
		// The stored wrapper is handed out unread only when no limit applies; otherwise the bytes
		// are read and put into a new wrapper of exactly their length.
		if (data instanceof BaseInputStreamWrapper && type == 14 && maxLength <= 0)
			return (InputStream)data;
		// Without a limit, a Blob is streamed through BaseBlob instead of being read into memory
		// here.
		if (type == 19 && maxLength <= 0 && data != null)
			return getBlob(connection, exceptions).getBinaryStream();
		byte[] b = getBytes(maxLength, exceptions);
		return (b == null) ? null : new BaseInputStreamWrapper(new ByteArrayInputStream(b), b.length);
	}

	/** A BaseInputStreamWrapper of the value's characters, one byte (ISO-8859-1) each. */
	public InputStream getAsciiStream(int maxLength, BaseConnection connection, BaseExceptions exceptions) throws SQLException
	{
		if (data instanceof BaseInputStreamWrapper && type == 15 && maxLength <= 0)
			return (InputStream)data;
		String s = getString(maxLength, exceptions);
		// The length passed is the character count, which equals the byte count because ISO-8859-1
		// uses one byte per character; characters it cannot encode become a replacement byte.
		return (s == null) ? null : new BaseInputStreamWrapper(new ByteArrayInputStream(s.getBytes(StandardCharsets.ISO_8859_1)), s.length());
	}

	/** A BaseCharacterStreamWrapper of the value's characters. */
	public Reader getCharacterStreamReader(int maxLength, BaseConnection connection, BaseExceptions exceptions) throws SQLException
	{
		// Unlike the binary case, a stored character-stream wrapper is returned whatever the type
		// code is.
		if (data instanceof BaseCharacterStreamWrapper && maxLength <= 0)
			return (Reader)data;
		if (type == 20 && maxLength <= 0 && data != null)
			return getClob(connection, exceptions).getCharacterStream();
		String s = getString(maxLength, exceptions);
		return (s == null) ? null : new BaseCharacterStreamWrapper(new StringReader(s), s.length());
	}

	public Blob getBlob(BaseConnection connection, BaseExceptions exceptions) throws SQLException
	{
		// A BaseBlob passes through unchanged, and NULL stays null.
		if (data == null || data instanceof BaseBlob)
			return (Blob)data;
		if (data instanceof BaseImplBlob)
			return new BaseBlob((BaseImplBlob)data, connection, exceptions);
		// A Blob of another class is copied whole into a new in-memory BaseBlob.
		if (data instanceof Blob)
			return new BaseBlob(((Blob)data).getBytes(1, (int)((Blob)data).length()), exceptions);
		// Other values become bytes first, so a hex string turns into a Blob of the decoded bytes.
		return new BaseBlob(getBytes(-1, exceptions), exceptions);
	}

	public Clob getClob(BaseConnection connection, BaseExceptions exceptions) throws SQLException
	{
		if (data == null || data instanceof BaseClob)
			return (Clob)data;
		if (data instanceof BaseImplClob)
			return new BaseClob((BaseImplClob)data, connection, exceptions);
		if (data instanceof Clob)
			return new BaseClob(((Clob)data).getSubString(1, (int)((Clob)data).length()), exceptions);
		// Other values become text first, so a number becomes a Clob of its string form.
		return new BaseClob(getString(-1, exceptions), exceptions);
	}

	/** The value as its natural Java object; Blob and Clob values as BaseBlob and BaseClob. */
	public Object getObject(BaseConnection connection, BaseExceptions exceptions) throws SQLException
	{
		// Lob codes are wrapped for the caller; every other code returns the stored object itself.
		if (type == 19)
			return getBlob(connection, exceptions);
		return (type == 20) ? getClob(connection, exceptions) : data;
	}

	public static byte[] stringToBytes(String value, UtilTransliterator transliterator, BaseExceptions exceptions) throws SQLException
	{
		try
		{
			// Without a transliterator, the platform's default charset encodes the text.
			return (transliterator == null) ? value.getBytes() : transliterator.encode(value);
		}
		catch (UtilException e)
		{
			// A transliterator failure surfaces as an SQLException.
			throw ex(exceptions).getException(e);
		}
	}

	private byte[] unhex(String s, BaseExceptions exceptions) throws SQLException
	{
		try
		{
			// Trimmed first; an odd length or a non-hex character is a bad format.
			return HexFormat.of().parseHex(s.trim());
		}
		catch (IllegalArgumentException e)
		{
			throw badFormat(exceptions, "byte[]");
		}
	}

	private static byte[] read(InputStream in, BaseExceptions exceptions) throws SQLException
	{
		try
		{
			// Reads to the end, so the stream is used up afterwards.
			return in.readAllBytes();
		}
		catch (IOException e)
		{
			throw ex(exceptions).getException(e);
		}
	}

	private static String read(Reader in, BaseExceptions exceptions) throws SQLException
	{
		StringWriter s = new StringWriter();
		try
		{
			// Copies the Reader to its end, so the Reader is used up afterwards.
			in.transferTo(s);
		}
		catch (IOException e)
		{
			throw ex(exceptions).getException(e);
		}
		return s.toString();
	}
}
