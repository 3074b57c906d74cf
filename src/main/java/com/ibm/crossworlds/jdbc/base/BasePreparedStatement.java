/*
 * Binds parameter values for a prepared statement and hands them to the driver statement. Each
 * setter checks the 1-based index and stores a fresh BaseParameter in the shared parameters set.
 * Every execute or addBatch first checks that each marker has an input or output binding, then
 * passes on a copy of the set. A single execution goes through run with a one-element vector, or
 * with null when the SQL has no markers, while addBatch queues copies in batch. Setters for types
 * the framework does not carry throw the feature-not-supported exception.
 */
package com.ibm.crossworlds.jdbc.base;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.NClob;
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLXML;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Calendar;
import java.util.Vector;

import static com.ibm.crossworlds.jdbc.base.BaseExceptions.getFeatureNotSupported;

/**
 * java.sql.PreparedStatement: setSQL once, prepare() when the driver asks for it, then each
 * setter binds a BaseParameter (sqlType, BaseData type code, value) to the marker.
 */
public class BasePreparedStatement extends BaseStatement implements PreparedStatement
{
	private static String footprint = "$Revision:   1.0.0.0  $";

	/** java.sql.Types of each BaseData type code that setObject(int, Object) takes */
	private static final int[] SQL_TYPES = {0, Types.TINYINT, Types.VARBINARY, Types.SMALLINT, Types.INTEGER, Types.BIGINT,
		Types.REAL, Types.DOUBLE, Types.NUMERIC, Types.BIT, Types.VARCHAR, Types.DATE, Types.TIME, Types.TIMESTAMP,
		0, 0, 0, 0, 0, Types.BLOB, Types.CLOB};

	/**
	 * The bindings the setters write to. They are shared across executions, so values stay bound
	 * until replaced or cleared; execute and addBatch pass on copies of it.
	 */
	BaseParameters parameters;

	BasePreparedStatement(BaseConnection connection, String sql, int type, int concurrency, int holdability) throws SQLException
	{
		super(connection, type, concurrency, holdability);
		// The marker count of the parsed SQL fixes the size of the set, so checkIndex accepts 1 up
		// to that count.
		BaseSQL parsed = parse(sql, true);
		parameters = new BaseParameters(parsed.getParameterCount());
		// setSQL must come before prepare, which works on the SQL last given to setSQL.
		implStatement.setSQL(parsed);
		// Bit 1 of the answer, for the driver name derived from the connection's class name, asks
		// for prepare().
		if ((implStatement.getRequiredSQLProcessing(BaseClassUtility.getRootName(connection.getClass().getName(), "Connection")) & 1) != 0)
			implStatement.prepare();
	}

	void checkIndex(int index) throws SQLException
	{
		// The index is 1-based: with 3 markers, 0 and 4 both fail with INVALID_PARAMETER_INDEX
		// naming the index.
		if (index < 1 || index > parameters.count())
			throw exceptions.getException(BaseLocalMessages.INVALID_PARAMETER_INDEX, new String[] {String.valueOf(index)});
	}

	/** A copy of the parameters; each marker needs an input or output binding. */
	private BaseParameters bound() throws SQLException
	{
		checkOpen();
		// A marker counts as set when it has an input binding or only an output registration, so
		// call parameters registered for output need no input value.
		for (int i = 1; i <= parameters.count(); i++)
			if (parameters.getInput(i) == null && parameters.getOutput(i) == null)
				throw exceptions.getException(BaseLocalMessages.PARAMETER_NOT_SET, new String[] {String.valueOf(i)});
		// The copy is what the driver or batch keeps. Later setters put new BaseParameter objects
		// into the live set, and clearParameters empties only its slots, so a queued set does not
		// change.
		return parameters.copy();
	}

	private Vector parameterSets() throws SQLException
	{
		BaseParameters set = bound();
		// No markers means null parameter sets for the driver; otherwise a vector whose element 0
		// is the set.
		return (set.count() == 0) ? null : single(set);
	}

	private void set(int index, int sqlType, int type, Object value) throws SQLException
	{
		checkIndex(index);
		// A new BaseParameter each time, never a change to the old one, which keeps copies taken
		// by addBatch intact.
		parameters.setInput(index, new BaseParameter(sqlType, type, value));
	}

	public boolean execute() throws SQLException
	{
		run(null, parameterSets());
		// true when run left a result set to read.
		return resultSet != null;
	}

	public ResultSet executeQuery() throws SQLException
	{
		run(null, parameterSets());
		return query();
	}

	public int executeUpdate() throws SQLException
	{
		run(null, parameterSets());
		return update();
	}

	public void addBatch() throws SQLException
	{
		// Each call queues its own copy, so the same statement can be rebound and added again.
		batch.addElement(bound());
	}

	public void clearParameters()
	{
		// Output registrations survive, and no open check is made.
		parameters.clearInputs();
	}

	/** The description of the coming result set, or null when the driver has none. */
	public ResultSetMetaData getMetaData() throws SQLException
	{
		// With null, the driver describes the result set the statement will produce, even before
		// execution.
		BaseColumns columns = implStatement.describeColumns(null);
		return (columns == null) ? null : new BaseResultSetMetaData(columns, exceptions);
	}

	/**
	 * The BaseData type code follows from sqlType through BaseResultSet.code: DECIMAL gives 8, and
	 * a type that method does not list gives 10.
	 */
	public void setNull(int index, int sqlType) throws SQLException
	{
		set(index, sqlType, BaseResultSet.code(sqlType), null);
	}

	public void setNull(int index, int sqlType, String typeName) throws SQLException
	{
		// typeName is ignored.
		setNull(index, sqlType);
	}

	public void setBoolean(int index, boolean value) throws SQLException
	{
		set(index, Types.BIT, 9, Boolean.valueOf(value));
	}

	public void setByte(int index, byte value) throws SQLException
	{
		set(index, Types.TINYINT, 1, Byte.valueOf(value));
	}

	public void setShort(int index, short value) throws SQLException
	{
		set(index, Types.SMALLINT, 3, Short.valueOf(value));
	}

	public void setInt(int index, int value) throws SQLException
	{
		set(index, Types.INTEGER, 4, Integer.valueOf(value));
	}

	public void setLong(int index, long value) throws SQLException
	{
		set(index, Types.BIGINT, 5, Long.valueOf(value));
	}

	public void setFloat(int index, float value) throws SQLException
	{
		set(index, Types.REAL, 6, Float.valueOf(value));
	}

	public void setDouble(int index, double value) throws SQLException
	{
		set(index, Types.DOUBLE, 7, Double.valueOf(value));
	}

	public void setBigDecimal(int index, BigDecimal value) throws SQLException
	{
		set(index, Types.NUMERIC, 8, value);
	}

	public void setString(int index, String value) throws SQLException
	{
		set(index, Types.VARCHAR, 10, value);
	}

	public void setBytes(int index, byte[] value) throws SQLException
	{
		set(index, Types.VARBINARY, 2, value);
	}

	public void setDate(int index, Date value) throws SQLException
	{
		set(index, Types.DATE, 11, value);
	}

	public void setTime(int index, Time value) throws SQLException
	{
		set(index, Types.TIME, 12, value);
	}

	public void setTimestamp(int index, Timestamp value) throws SQLException
	{
		set(index, Types.TIMESTAMP, 13, value);
	}

	public void setDate(int index, Date value, Calendar calendar) throws SQLException
	{
		// With a calendar the value is moved by the difference between the calendar's zone offset
		// and the default zone's, with sign 1; BaseResultSet's calendar getters undo it with sign
		// -1.
		setDate(index, (value == null || calendar == null) ? value : new Date(BaseResultSet.shift(value.getTime(), calendar, 1)));
	}

	public void setTime(int index, Time value, Calendar calendar) throws SQLException
	{
		setTime(index, (value == null || calendar == null) ? value : new Time(BaseResultSet.shift(value.getTime(), calendar, 1)));
	}

	public void setTimestamp(int index, Timestamp value, Calendar calendar) throws SQLException
	{
		if (value != null && calendar != null)
		{
			// new Timestamp(millis) keeps only millisecond precision, so the nanos are saved and
			// put back after shifting.
			int nanos = value.getNanos();
			value = new Timestamp(BaseResultSet.shift(value.getTime(), calendar, 1));
			value.setNanos(nanos);
		}
		setTimestamp(index, value);
	}

	/**
	 * The wrapper carries length so the driver can learn the byte count. Code 15 marks ASCII data,
	 * 14 binary data and 18 characters.
	 */
	public void setAsciiStream(int index, InputStream value, long length) throws SQLException
	{
		set(index, Types.LONGVARCHAR, 15, (value == null) ? null : new BaseInputStreamWrapper(value, length));
	}

	public void setAsciiStream(int index, InputStream value, int length) throws SQLException
	{
		// The int overloads only widen length to long.
		setAsciiStream(index, value, (long)length);
	}

	public void setBinaryStream(int index, InputStream value, long length) throws SQLException
	{
		set(index, Types.LONGVARBINARY, 14, (value == null) ? null : new BaseInputStreamWrapper(value, length));
	}

	public void setBinaryStream(int index, InputStream value, int length) throws SQLException
	{
		setBinaryStream(index, value, (long)length);
	}

	public void setCharacterStream(int index, Reader value, long length) throws SQLException
	{
		set(index, Types.LONGVARCHAR, 18, (value == null) ? null : new BaseCharacterStreamWrapper(value, length));
	}

	public void setCharacterStream(int index, Reader value, int length) throws SQLException
	{
		setCharacterStream(index, value, (long)length);
	}

	public void setBlob(int index, Blob value) throws SQLException
	{
		set(index, Types.BLOB, 19, value);
	}

	public void setClob(int index, Clob value) throws SQLException
	{
		set(index, Types.CLOB, 20, value);
	}

	/** The java.sql.Types follows from the class of value; null binds a VARCHAR NULL. */
	public void setObject(int index, Object value) throws SQLException
	{
		if (value == null)
		{
			setNull(index, Types.VARCHAR);
			return;
		}
		// The type code comes from BaseData for the value's class.
		BaseData data = new BaseData(value);
		// Codes outside 1 to 20, or without an entry in SQL_TYPES, are refused with
		// UNSUPPORTED_SQL_TYPE before anything is bound.
		if (data.type < 1 || data.type >= SQL_TYPES.length || SQL_TYPES[data.type] == 0)
			throw exceptions.getException(BaseLocalMessages.UNSUPPORTED_SQL_TYPE);
		set(index, SQL_TYPES[data.type], data.type, value);
	}

	/** value converted to the Java type of sqlType. */
	public void setObject(int index, Object value, int sqlType) throws SQLException
	{
		// The value is converted now, at bind time, to the Java type of sqlType. TINYINT and
		// SMALLINT map to code 4, so the bound object is an Integer. A conversion failure surfaces
		// from this call.
		int type = BaseResultSet.code(sqlType);
		set(index, sqlType, type, (value == null) ? null : BaseResultSet.convert(new BaseData(value), type, connection, exceptions));
	}

	public void setObject(int index, Object value, int sqlType, int scale) throws SQLException
	{
		setObject(index, value, sqlType);
		// The parameter read back is the one setObject just bound. A BigDecimal is rescaled
		// HALF_UP, so 2.345 with scale 2 becomes 2.35, while a null value only records the scale.
		BaseParameter parameter = parameters.getInput(index);
		parameter.scale = scale;
		if (parameter.data instanceof BigDecimal)
			parameter.data = ((BigDecimal)parameter.data).setScale(scale, RoundingMode.HALF_UP);
	}

	public void setUnicodeStream(int index, InputStream stream, int length) throws SQLException
	{
		// These setters and getParameterMetaData throw without checking the index or whether the
		// statement is open.
		throw getFeatureNotSupported();
	}

	public void setRef(int index, Ref value) throws SQLException
	{
		throw getFeatureNotSupported();
	}

	public void setArray(int index, Array value) throws SQLException
	{
		throw getFeatureNotSupported();
	}

	public void setURL(int index, URL value) throws SQLException
	{
		throw getFeatureNotSupported();
	}

	public ParameterMetaData getParameterMetaData() throws SQLException
	{
		throw getFeatureNotSupported();
	}

	public void setRowId(int index, RowId value) throws SQLException
	{
		throw getFeatureNotSupported();
	}

	public void setNString(int index, String value) throws SQLException
	{
		throw getFeatureNotSupported();
	}

	public void setNCharacterStream(int index, Reader reader, long length) throws SQLException
	{
		throw getFeatureNotSupported();
	}

	public void setNClob(int index, NClob value) throws SQLException
	{
		throw getFeatureNotSupported();
	}

	public void setClob(int index, Reader reader, long length) throws SQLException
	{
		throw getFeatureNotSupported();
	}

	public void setBlob(int index, InputStream stream, long length) throws SQLException
	{
		throw getFeatureNotSupported();
	}

	public void setNClob(int index, Reader reader, long length) throws SQLException
	{
		throw getFeatureNotSupported();
	}

	public void setSQLXML(int index, SQLXML value) throws SQLException
	{
		throw getFeatureNotSupported();
	}

	public void setAsciiStream(int index, InputStream stream) throws SQLException
	{
		throw getFeatureNotSupported();
	}

	public void setBinaryStream(int index, InputStream stream) throws SQLException
	{
		throw getFeatureNotSupported();
	}

	public void setCharacterStream(int index, Reader reader) throws SQLException
	{
		throw getFeatureNotSupported();
	}

	public void setNCharacterStream(int index, Reader reader) throws SQLException
	{
		throw getFeatureNotSupported();
	}

	public void setClob(int index, Reader reader) throws SQLException
	{
		throw getFeatureNotSupported();
	}

	public void setBlob(int index, InputStream stream) throws SQLException
	{
		throw getFeatureNotSupported();
	}

	public void setNClob(int index, Reader reader) throws SQLException
	{
		throw getFeatureNotSupported();
	}
}
