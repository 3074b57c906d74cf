/*
 * Adds output parameters for stored procedure calls to the prepared statement.
 * registerOutParameter records a BaseParameter in the shared parameters and drops the cached row.
 * The first output getter after that moves through the remaining results, then wraps every
 * parameter slot as one row of a BaseResultSet whose column i is parameter i. Each index getter
 * hands the same index to that row, so conversion, null tracking and errors follow BaseResultSet.
 * Name-based access, and output types such as Ref, Array, RowId and SQLXML, throw the
 * feature-not-supported exception.
 */
package com.ibm.crossworlds.jdbc.base;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Date;
import java.sql.NClob;
import java.sql.Ref;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLXML;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Map;

import static com.ibm.crossworlds.jdbc.base.BaseExceptions.getFeatureNotSupported;

/**
 * java.sql.CallableStatement. registerOutParameter binds an output BaseParameter; the getters
 * first read the remaining results (the driver sets the output values once getNextResultType
 * answers 1), then convert the output value like a column of a one-row result set.
 * Parameters are addressed by index only.
 */
public class BaseCallableStatement extends BasePreparedStatement implements CallableStatement
{
	/**
	 * BaseClassUtility.getVersion extracts the version from this text by reflection.
	 */
	private static String footprint = "$Revision:   1.0.0.0  $";

	/** the output parameters as one row, built on first use after a registration */
	private BaseResultSet outputs;

	/**
	 * Package-private, so statements of this kind are created only from inside the package.
	 */
	BaseCallableStatement(BaseConnection connection, String sql, int type, int concurrency, int holdability) throws SQLException
	{
		super(connection, sql, type, concurrency, holdability);
	}

	/** The output parameters, once every result is read; index must be registered. */
	private BaseResultSet outputs(int index) throws SQLException
	{
		// The index and its registration are checked before checkOpen, so those errors are
		// reported first.
		checkIndex(index);
		if (parameters.getOutput(index) == null)
			throw exceptions.getException(BaseLocalMessages.NOT_OUTPUT_PARAMETER, new String[] {String.valueOf(index)});
		checkOpen();
		// Moves past every remaining result before any output value is read, so results the caller
		// wants must be read before the first output getter; once done is set, later calls skip
		// this loop.
		while (!done)
			getMoreResults();
		if (outputs == null)
		{
			BaseColumns columns = new BaseColumns();
			// The row has one slot more than the parameter count, so row[i] is parameter i and
			// slot 0 stays null; with 3 parameters the row has 4 slots and 3 columns.
			BaseData[] row = new BaseData[parameters.count() + 1];
			for (int i = 1; i < row.length; i++)
			{
				BaseColumn column = new BaseColumn();
				row[i] = parameters.getOutput(i);
				// Parameters that are not registered keep a null value and the VARCHAR default of
				// a new BaseColumn, so the column numbering still matches the parameter indexes.
				if (row[i] != null)
					column.type = parameters.getOutput(i).sqlType;
				columns.add(column);
			}
			// The row is kept until the next registration clears it.
			outputs = new BaseResultSet(this, columns, row);
		}
		return outputs;
	}

	public void registerOutParameter(int index, int sqlType, int scale) throws SQLException
	{
		checkIndex(index);
		// The BaseParameter is built from the JDBC type and BaseResultSet.code of that type, and
		// the scale is then set on the same object.
		BaseParameter parameter = new BaseParameter(sqlType, BaseResultSet.code(sqlType), null);
		parameter.scale = scale;
		parameters.setOutput(index, parameter);
		// Dropping the cached row makes the next getter rebuild it with the new column type.
		outputs = null;
	}

	public void registerOutParameter(int index, int sqlType) throws SQLException
	{
		registerOutParameter(index, sqlType, 0);
	}

	public void registerOutParameter(int index, int sqlType, String typeName) throws SQLException
	{
		// The type name is not used; the parameter is registered with scale 0.
		registerOutParameter(index, sqlType, 0);
	}

	public boolean wasNull() throws SQLException
	{
		// Answers false until an output getter has built the row, and after that reports on the
		// last value read through that row.
		return outputs != null && outputs.wasNull();
	}

	public String getString(int index) throws SQLException
	{
		// Every index getter calls outputs(index) first and then reads column index of the one-row
		// result, since the columns are numbered like the parameters.
		return outputs(index).getString(index);
	}

	public boolean getBoolean(int index) throws SQLException
	{
		// A getter for an index without a registration fails inside outputs with the
		// not-output-parameter message.
		return outputs(index).getBoolean(index);
	}

	public byte getByte(int index) throws SQLException
	{
		return outputs(index).getByte(index);
	}

	public short getShort(int index) throws SQLException
	{
		return outputs(index).getShort(index);
	}

	public int getInt(int index) throws SQLException
	{
		return outputs(index).getInt(index);
	}

	public long getLong(int index) throws SQLException
	{
		return outputs(index).getLong(index);
	}

	public float getFloat(int index) throws SQLException
	{
		return outputs(index).getFloat(index);
	}

	public double getDouble(int index) throws SQLException
	{
		return outputs(index).getDouble(index);
	}

	public BigDecimal getBigDecimal(int index) throws SQLException
	{
		return outputs(index).getBigDecimal(index);
	}

	/**
	 * The scale given here is passed to the row's getBigDecimal.
	 */
	public BigDecimal getBigDecimal(int index, int scale) throws SQLException
	{
		return outputs(index).getBigDecimal(index, scale);
	}

	public byte[] getBytes(int index) throws SQLException
	{
		return outputs(index).getBytes(index);
	}

	public Date getDate(int index) throws SQLException
	{
		return outputs(index).getDate(index);
	}

	public Time getTime(int index) throws SQLException
	{
		return outputs(index).getTime(index);
	}

	public Timestamp getTimestamp(int index) throws SQLException
	{
		return outputs(index).getTimestamp(index);
	}

	/**
	 * The calendar is passed unchanged to the row's conversion.
	 */
	public Date getDate(int index, Calendar calendar) throws SQLException
	{
		return outputs(index).getDate(index, calendar);
	}

	public Time getTime(int index, Calendar calendar) throws SQLException
	{
		return outputs(index).getTime(index, calendar);
	}

	public Timestamp getTimestamp(int index, Calendar calendar) throws SQLException
	{
		return outputs(index).getTimestamp(index, calendar);
	}

	public Object getObject(int index) throws SQLException
	{
		return outputs(index).getObject(index);
	}

	/**
	 * Large values come from the output BaseData through the row, like values of a result column.
	 */
	public Blob getBlob(int index) throws SQLException
	{
		return outputs(index).getBlob(index);
	}

	public Clob getClob(int index) throws SQLException
	{
		return outputs(index).getClob(index);
	}

	public Reader getCharacterStream(int index) throws SQLException
	{
		return outputs(index).getCharacterStream(index);
	}

	/**
	 * Type maps are not supported for output values; the index-based getObject without a map reads
	 * the value instead.
	 */
	public Object getObject(int index, Map<String, Class<?>> map) throws SQLException
	{
		throw getFeatureNotSupported();
	}

	/**
	 * Ref and Array outputs are not supported.
	 */
	public Ref getRef(int index) throws SQLException
	{
		throw getFeatureNotSupported();
	}

	public Array getArray(int index) throws SQLException
	{
		throw getFeatureNotSupported();
	}

	/**
	 * Parameter names are never resolved: every name-based registration, setter and getter below
	 * throws the feature-not-supported exception without using its arguments.
	 */
	public void registerOutParameter(String name, int sqlType) throws SQLException
	{
		throw getFeatureNotSupported();
	}

	public void registerOutParameter(String name, int sqlType, int scale) throws SQLException
	{
		throw getFeatureNotSupported();
	}

	public void registerOutParameter(String name, int sqlType, String typeName) throws SQLException
	{
		throw getFeatureNotSupported();
	}

	/**
	 * URL outputs are not supported, even by index.
	 */
	public URL getURL(int index) throws SQLException
	{
		throw getFeatureNotSupported();
	}

	public void setURL(String name, URL value) throws SQLException
	{
		throw getFeatureNotSupported();
	}

	/**
	 * Callers set input values through the inherited index-based setters instead.
	 */
	public void setNull(String name, int sqlType) throws SQLException
	{
		throw getFeatureNotSupported();
	}

	public void setBoolean(String name, boolean value) throws SQLException
	{
		throw getFeatureNotSupported();
	}

	public void setByte(String name, byte value) throws SQLException
	{
		throw getFeatureNotSupported();
	}

	public void setShort(String name, short value) throws SQLException
	{
		throw getFeatureNotSupported();
	}

	public void setInt(String name, int value) throws SQLException
	{
		throw getFeatureNotSupported();
	}

	public void setLong(String name, long value) throws SQLException
	{
		throw getFeatureNotSupported();
	}

	public void setFloat(String name, float value) throws SQLException
	{
		throw getFeatureNotSupported();
	}

	public void setDouble(String name, double value) throws SQLException
	{
		throw getFeatureNotSupported();
	}

	public void setBigDecimal(String name, BigDecimal value) throws SQLException
	{
		throw getFeatureNotSupported();
	}

	public void setString(String name, String value) throws SQLException
	{
		throw getFeatureNotSupported();
	}

	public void setBytes(String name, byte[] value) throws SQLException
	{
		throw getFeatureNotSupported();
	}

	public void setDate(String name, Date value) throws SQLException
	{
		throw getFeatureNotSupported();
	}

	public void setTime(String name, Time value) throws SQLException
	{
		throw getFeatureNotSupported();
	}

	public void setTimestamp(String name, Timestamp value) throws SQLException
	{
		throw getFeatureNotSupported();
	}

	public void setAsciiStream(String name, InputStream stream, int length) throws SQLException
	{
		throw getFeatureNotSupported();
	}

	public void setBinaryStream(String name, InputStream stream, int length) throws SQLException
	{
		throw getFeatureNotSupported();
	}

	public void setObject(String name, Object value, int sqlType, int scale) throws SQLException
	{
		throw getFeatureNotSupported();
	}

	public void setObject(String name, Object value, int sqlType) throws SQLException
	{
		throw getFeatureNotSupported();
	}

	public void setObject(String name, Object value) throws SQLException
	{
		throw getFeatureNotSupported();
	}

	public void setCharacterStream(String name, Reader reader, int length) throws SQLException
	{
		throw getFeatureNotSupported();
	}

	public void setDate(String name, Date value, Calendar calendar) throws SQLException
	{
		throw getFeatureNotSupported();
	}

	public void setTime(String name, Time value, Calendar calendar) throws SQLException
	{
		throw getFeatureNotSupported();
	}

	public void setTimestamp(String name, Timestamp value, Calendar calendar) throws SQLException
	{
		throw getFeatureNotSupported();
	}

	/**
	 * setNull by name with a type name throws as well, so type names cannot be bound by name.
	 */
	public void setNull(String name, int sqlType, String typeName) throws SQLException
	{
		throw getFeatureNotSupported();
	}

	/**
	 * Name-based getters throw too; the index-based getters above are the ones that read the
	 * outputs.
	 */
	public String getString(String name) throws SQLException
	{
		throw getFeatureNotSupported();
	}

	public boolean getBoolean(String name) throws SQLException
	{
		throw getFeatureNotSupported();
	}

	public byte getByte(String name) throws SQLException
	{
		throw getFeatureNotSupported();
	}

	public short getShort(String name) throws SQLException
	{
		throw getFeatureNotSupported();
	}

	public int getInt(String name) throws SQLException
	{
		throw getFeatureNotSupported();
	}

	public long getLong(String name) throws SQLException
	{
		throw getFeatureNotSupported();
	}

	public float getFloat(String name) throws SQLException
	{
		throw getFeatureNotSupported();
	}

	public double getDouble(String name) throws SQLException
	{
		throw getFeatureNotSupported();
	}

	public byte[] getBytes(String name) throws SQLException
	{
		throw getFeatureNotSupported();
	}

	public Date getDate(String name) throws SQLException
	{
		throw getFeatureNotSupported();
	}

	public Time getTime(String name) throws SQLException
	{
		throw getFeatureNotSupported();
	}

	public Timestamp getTimestamp(String name) throws SQLException
	{
		throw getFeatureNotSupported();
	}

	public Object getObject(String name) throws SQLException
	{
		throw getFeatureNotSupported();
	}

	public BigDecimal getBigDecimal(String name) throws SQLException
	{
		throw getFeatureNotSupported();
	}

	public Object getObject(String name, Map<String, Class<?>> map) throws SQLException
	{
		throw getFeatureNotSupported();
	}

	public Ref getRef(String name) throws SQLException
	{
		throw getFeatureNotSupported();
	}

	public Blob getBlob(String name) throws SQLException
	{
		throw getFeatureNotSupported();
	}

	public Clob getClob(String name) throws SQLException
	{
		throw getFeatureNotSupported();
	}

	public Array getArray(String name) throws SQLException
	{
		throw getFeatureNotSupported();
	}

	public Date getDate(String name, Calendar calendar) throws SQLException
	{
		throw getFeatureNotSupported();
	}

	public Time getTime(String name, Calendar calendar) throws SQLException
	{
		throw getFeatureNotSupported();
	}

	public Timestamp getTimestamp(String name, Calendar calendar) throws SQLException
	{
		throw getFeatureNotSupported();
	}

	/**
	 * getURL by name throws, like getURL by index.
	 */
	public URL getURL(String name) throws SQLException
	{
		throw getFeatureNotSupported();
	}

	/**
	 * RowId values are not supported by index or by name.
	 */
	public RowId getRowId(int index) throws SQLException
	{
		throw getFeatureNotSupported();
	}

	public RowId getRowId(String name) throws SQLException
	{
		throw getFeatureNotSupported();
	}

	public void setRowId(String name, RowId value) throws SQLException
	{
		throw getFeatureNotSupported();
	}

	/**
	 * The national-character and large-object setters by name follow the same rule.
	 */
	public void setNString(String name, String value) throws SQLException
	{
		throw getFeatureNotSupported();
	}

	public void setNCharacterStream(String name, Reader reader, long length) throws SQLException
	{
		throw getFeatureNotSupported();
	}

	public void setNClob(String name, NClob value) throws SQLException
	{
		throw getFeatureNotSupported();
	}

	public void setClob(String name, Reader reader, long length) throws SQLException
	{
		throw getFeatureNotSupported();
	}

	public void setBlob(String name, InputStream stream, long length) throws SQLException
	{
		throw getFeatureNotSupported();
	}

	public void setNClob(String name, Reader reader, long length) throws SQLException
	{
		throw getFeatureNotSupported();
	}

	/**
	 * NClob, SQLXML, NString and national character stream outputs throw even by index, while
	 * getString, getClob and getCharacterStream by index read the output.
	 */
	public NClob getNClob(int index) throws SQLException
	{
		throw getFeatureNotSupported();
	}

	public NClob getNClob(String name) throws SQLException
	{
		throw getFeatureNotSupported();
	}

	public void setSQLXML(String name, SQLXML value) throws SQLException
	{
		throw getFeatureNotSupported();
	}

	public SQLXML getSQLXML(int index) throws SQLException
	{
		throw getFeatureNotSupported();
	}

	public SQLXML getSQLXML(String name) throws SQLException
	{
		throw getFeatureNotSupported();
	}

	public String getNString(int index) throws SQLException
	{
		throw getFeatureNotSupported();
	}

	public String getNString(String name) throws SQLException
	{
		throw getFeatureNotSupported();
	}

	public Reader getNCharacterStream(int index) throws SQLException
	{
		throw getFeatureNotSupported();
	}

	public Reader getNCharacterStream(String name) throws SQLException
	{
		throw getFeatureNotSupported();
	}

	/**
	 * getCharacterStream by name throws, while the index form above reads the output as a stream.
	 */
	public Reader getCharacterStream(String name) throws SQLException
	{
		throw getFeatureNotSupported();
	}

	/**
	 * Blob and Clob objects cannot be bound by name either.
	 */
	public void setBlob(String name, Blob value) throws SQLException
	{
		throw getFeatureNotSupported();
	}

	public void setClob(String name, Clob value) throws SQLException
	{
		throw getFeatureNotSupported();
	}

	/**
	 * Stream setters by name throw as well, whether they take a long length or no length.
	 */
	public void setAsciiStream(String name, InputStream stream, long length) throws SQLException
	{
		throw getFeatureNotSupported();
	}

	public void setBinaryStream(String name, InputStream stream, long length) throws SQLException
	{
		throw getFeatureNotSupported();
	}

	public void setCharacterStream(String name, Reader reader, long length) throws SQLException
	{
		throw getFeatureNotSupported();
	}

	public void setAsciiStream(String name, InputStream stream) throws SQLException
	{
		throw getFeatureNotSupported();
	}

	public void setBinaryStream(String name, InputStream stream) throws SQLException
	{
		throw getFeatureNotSupported();
	}

	public void setCharacterStream(String name, Reader reader) throws SQLException
	{
		throw getFeatureNotSupported();
	}

	public void setNCharacterStream(String name, Reader reader) throws SQLException
	{
		throw getFeatureNotSupported();
	}

	/**
	 * The reader and stream forms of setClob, setBlob and setNClob by name also throw.
	 */
	public void setClob(String name, Reader reader) throws SQLException
	{
		throw getFeatureNotSupported();
	}

	public void setBlob(String name, InputStream stream) throws SQLException
	{
		throw getFeatureNotSupported();
	}

	public void setNClob(String name, Reader reader) throws SQLException
	{
		throw getFeatureNotSupported();
	}

	/**
	 * Typed getObject throws for an index and for a name alike; getObject(int) is the index form
	 * that reads the value.
	 */
	public <T> T getObject(int index, Class<T> type) throws SQLException
	{
		throw getFeatureNotSupported();
	}

	public <T> T getObject(String name, Class<T> type) throws SQLException
	{
		throw getFeatureNotSupported();
	}
}
