/*
 * Presents driver rows as a read-only JDBC result set, keeping the position in row and afterLast.
 * Each getter goes through data, which reads from the row cache, straight from the driver, or from
 * a per-row array of values read in column order. Moves go through move and fetch, which honour
 * maxRows, and through count, which for a cached set first reads every remaining row. The spool
 * file for LOB handles is made at the first LOB and closed and deleted by close. Getters convert
 * with convert, turn SQL NULL into null, false or 0, and set wasNull.
 */
package com.ibm.crossworlds.jdbc.base;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.io.Reader;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.NClob;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Calendar;
import java.util.Map;
import java.util.Objects;
import java.util.TimeZone;
import java.util.Vector;

import static com.ibm.crossworlds.jdbc.base.BaseExceptions.getFeatureNotSupported;

/**
 * java.sql.ResultSet over a BaseImplResultSet, read-only. Rows are made current with
 * fetchAtPosition: always the next row for TYPE_FORWARD_ONLY; any position when the driver
 * scrolls the type itself (supportsScrolling), with getRowCount for last and negative
 * positions. Otherwise a scrollable result set keeps every row read (LOB handles spooled to a
 * temporary file through writeBlob/writeClob, read back with readBlob/readClob) and scrolls over
 * them. Values come from getData with the BaseData type code of the getter and are converted
 * with the BaseData getters.
 */
public class BaseResultSet implements ResultSet
{
	private static String footprint = "$Revision:   1.0.0.0  $";

	private BaseStatement statement;
	private BaseImplResultSet implResultSet;
	private BaseExceptions exceptions;
	private BaseColumns columns;
	private int columnCount;
	private int type = TYPE_FORWARD_ONLY;
	/**
	 * Copied from the driver statement at construction, so later changes there do not affect this
	 * result set; 0 means no cap.
	 */
	private int maxRows;
	/** current row, 0 before the first */
	private int row;
	/**
	 * true once a move went past the end. row then holds count()+1 for scrollable types and the
	 * requested position for forward-only ones.
	 */
	private boolean afterLast;
	private boolean closed;
	private boolean wasNull;
	/** the rows read so far (BaseData[], 1-based) when the framework scrolls, else null */
	private Vector cache;
	/**
	 * Set when the driver reported no further row, or for a one-row result built from values, so
	 * fetch stops asking the driver.
	 */
	private boolean exhausted;
	/**
	 * Both stay null until the first LOB handle is spooled.
	 */
	private File spoolFile;
	private RandomAccessFile spool;
	/** the values read so far of the current row, for a driver that gives each column once */
	private BaseData[] values;
	/**
	 * How many leading columns of the current row are held in values; move sets it back to 0 for
	 * each new row.
	 */
	private int valuesRead;

	BaseResultSet(BaseStatement statement, BaseImplResultSet implResultSet) throws SQLException
	{
		// describeColumns is given the framework's description for a DatabaseMetaData result, and
		// null otherwise.
		this(statement, statement.implStatement.describeColumns(statement.description));
		// For a DatabaseMetaData result the driver rows are wrapped in
		// BaseDatabaseMetaDataResultSet. It is given the column count of the driver's own
		// description, or of the framework's when the driver has none.
		this.implResultSet = (statement.description == null) ? implResultSet
			: new BaseDatabaseMetaDataResultSet(implResultSet, Objects.requireNonNullElse(statement.implStatement.describeColumns(null),
				statement.description).count(1), statement);
		maxRows = statement.implStatement.maxRows;
		type = statement.type;
		// The framework caches rows only for a scrollable type that the driver does not scroll
		// itself.
		if (type != TYPE_FORWARD_ONLY && !statement.implStatement.supportsScrolling(type))
			cache = new Vector();
	}

	/** One row of values, positioned on it (the output parameters of a call). */
	BaseResultSet(BaseStatement statement, BaseColumns columns, BaseData[] values)
	{
		// implResultSet stays null. Because exhausted is already set, fetch only looks at this one
		// cached row and never reaches the driver.
		this(statement, columns);
		cache = BaseStatement.single(values);
		exhausted = true;
		row = 1;
	}

	/** No rows (a DatabaseMetaData result the driver does not give). */
	BaseResultSet(BaseStatement statement, BaseColumns columns)
	{
		// implResultSet stays null here, so fetch answers false and close skips the driver; the
		// type stays forward-only.
		this.statement = statement;
		exceptions = statement.exceptions;
		this.columns = (columns == null) ? new BaseColumns() : columns;
		columnCount = this.columns.count(1);
	}

	/** BaseData type code of a java.sql.Types value. */
	static int code(int sqlType)
	{
		// TINYINT, SMALLINT and INTEGER all give 4 (Integer), and FLOAT and DOUBLE give 7. Any
		// type not listed, CHAR included, gives 10 and is read as a String.
		switch (sqlType)
		{
			case Types.BIT:
			case Types.BOOLEAN:
				return 9;
			case Types.TINYINT:
			case Types.SMALLINT:
			case Types.INTEGER:
				return 4;
			case Types.BIGINT:
				return 5;
			case Types.REAL:
				return 6;
			case Types.FLOAT:
			case Types.DOUBLE:
				return 7;
			case Types.NUMERIC:
			case Types.DECIMAL:
				return 8;
			case Types.BINARY:
			case Types.VARBINARY:
			case Types.LONGVARBINARY:
				return 2;
			case Types.DATE:
				return 11;
			case Types.TIME:
				return 12;
			case Types.TIMESTAMP:
				return 13;
			case Types.BLOB:
				return 19;
			case Types.CLOB:
				return 20;
			default:
				return 10;
		}
	}

	/** data converted to the Java object of type code; null for SQL NULL. */
	static Object convert(BaseData data, int code, BaseConnection connection, BaseExceptions exceptions) throws SQLException
	{
		// A null BaseData or SQL NULL gives null before the code is looked at; number turns that
		// into 0 and getBoolean into false.
		if (data == null || data.data == null)
			return null;
		// Codes without a case, 10 among them, fall to the default and become a String.
		switch (code)
		{
			case 1:
				return Byte.valueOf(data.getByte(exceptions));
			case 2:
				return data.getBytes(-1, exceptions);
			case 3:
				return Short.valueOf(data.getShort(exceptions));
			case 4:
				return Integer.valueOf(data.getInteger(exceptions));
			case 5:
				return Long.valueOf(data.getLong(exceptions));
			case 6:
				return Float.valueOf(data.getFloat(exceptions));
			case 7:
				return Double.valueOf(data.getDouble(exceptions));
			case 8:
				return data.getBigDecimal(exceptions);
			case 9:
				return Boolean.valueOf(data.getBoolean(exceptions));
			case 11:
				return data.getDate(exceptions);
			case 12:
				return data.getTime(exceptions);
			case 13:
				return data.getTimestamp(exceptions);
			case 14:
				return data.getBinaryStream(-1, connection, exceptions);
			case 15:
				return data.getAsciiStream(-1, connection, exceptions);
			case 18:
				return data.getCharacterStreamReader(-1, connection, exceptions);
			case 19:
				return data.getBlob(connection, exceptions);
			case 20:
				return data.getClob(connection, exceptions);
			default:
				return data.getString(-1, exceptions);
		}
	}

	/** Moves a date value between the default time zone (sign -1) and the calendar's (sign 1). */
	static long shift(long millis, Calendar calendar, int sign)
	{
		// Both offsets are taken at millis itself, so daylight saving at that instant applies.
		// Example: calendar zone +2h (7200000 ms), default zone 0, sign -1 gives millis - 7200000;
		// sign 1 adds it back.
		return millis + sign * (calendar.getTimeZone().getOffset(millis) - TimeZone.getDefault().getOffset(millis));
	}

	private void checkOpen() throws SQLException
	{
		if (closed)
			throw exceptions.getException(BaseLocalMessages.RESULTSET_CLOSED);
	}

	private void checkScroll() throws SQLException
	{
		checkOpen();
		// Forward-only result sets refuse every positioning method but next, before anything
		// moves.
		if (type == TYPE_FORWARD_ONLY)
			throw exceptions.getException(BaseLocalMessages.RESULTSET_FORWARD_ONLY);
	}

	private BaseColumn column(int index) throws SQLException
	{
		// Valid indexes are 1 to columnCount, so 0 is rejected.
		if (index < 1 || index > columnCount)
			throw exceptions.getException(BaseLocalMessages.INVALID_COLUMN_INDEX, new String[] {String.valueOf(index)});
		return columns.get(index);
	}

	/** Makes row n (1-based) current in the driver or the cache; false when there is none. */
	private boolean fetch(int n) throws SQLException
	{
		// maxRows caps positions before the driver is asked: with maxRows 10, row 11 is reported
		// missing.
		if (maxRows > 0 && n > maxRows)
			return false;
		// Without a cache the driver positions itself. For forward-only sets n is always the row
		// after the current one, as fetchAtPosition requires.
		if (cache == null)
			return implResultSet != null && implResultSet.fetchAtPosition(n);
		// Rows are read in order from the end of the cache up to n and copied, since getData may
		// reuse its result object. Example: with 3 rows cached, fetch(6) reads rows 4, 5 and 6; if
		// the driver has no row 5, exhausted is set and false comes back.
		while (cache.size() < n && !exhausted)
			if (implResultSet.fetchAtPosition(cache.size() + 1))
				cache.addElement(copyRow());
			else
				exhausted = true;
		return n <= cache.size();
	}

	private int count() throws SQLException
	{
		// Integer.MAX_VALUE only means read until the driver runs out; the cache then holds every
		// row up to maxRows.
		if (cache != null)
			fetch((maxRows > 0) ? maxRows : Integer.MAX_VALUE);
		// Without a cache the driver's getRowCount is used, which is -1 when unknown.
		int count = (cache == null) ? implResultSet.getRowCount() : cache.size();
		// Example: 50 rows with maxRows 20 give 20.
		return (maxRows > 0 && count > maxRows) ? maxRows : count;
	}

	/** The values of the current driver row; streams read into memory, LOB handles spooled. */
	private BaseData[] copyRow() throws SQLException
	{
		// Slot 0 stays unused so columns keep their 1-based index.
		BaseData[] copy = new BaseData[columnCount + 1];
		for (int i = 1; i <= columnCount; i++)
		{
			// Columns are read once each, in order 1 to columnCount, which suits drivers with
			// column access 1. The target is the code of the column's SQL type.
			BaseData data = implResultSet.getData(i, code(columns.get(i).type));
			Object value = data.data;
			int type = data.type;
			if (value instanceof BaseImplBlob || value instanceof BaseImplClob)
			{
				value = spool(value);
				// A negative type marks a spooled LOB whose data is the Long file offset, for
				// example -19 for a Blob; data reads it back.
				type = -type;
			}
			else if (value != null && type == 14)
			{
				// Streams are read into memory now: bytes for code 14, a String for 15 and 18.
				// That way the cached row can be read again after the driver has moved on.
				value = data.getBytes(-1, exceptions);
				type = 2;
			}
			else if (value != null && (type == 15 || type == 18))
			{
				value = data.getString(-1, exceptions);
				type = 10;
			}
			// A fresh BaseData per column keeps the cache independent of the driver's reusable
			// objects.
			copy[i] = new BaseData(null);
			copy[i].setData(type, value);
		}
		return copy;
	}

	/** Writes a LOB handle to the spool file; its offset there. */
	private Long spool(Object lob) throws SQLException
	{
		try
		{
			if (spool == null)
			{
				// The temporary file is made at the first LOB. deleteOnExit covers a result set
				// that is never closed, and close deletes it otherwise.
				spoolFile = File.createTempFile("rows", null);
				spoolFile.deleteOnExit();
				spool = new RandomAccessFile(spoolFile, "rw");
			}
			// Each handle is appended at the end: the first goes at offset 0, and if it takes 120
			// bytes the next goes at 120.
			long offset = spool.length();
			spool.seek(offset);
			if (lob instanceof BaseImplBlob)
				implResultSet.writeBlob(spool, (BaseImplBlob)lob);
			else
				implResultSet.writeClob(spool, (BaseImplClob)lob);
			return Long.valueOf(offset);
		}
		catch (IOException exception)
		{
			// The IOException is turned into a SQLException through exceptions.
			throw exceptions.getException(exception);
		}
	}

	private BaseData data(int index, int code) throws SQLException
	{
		checkOpen();
		// Called only for its index check.
		column(index);
		// Before the first row or after the last there is nothing to read.
		if (row == 0 || afterLast)
			throw exceptions.getException(BaseLocalMessages.NO_CURRENT_ROW);
		// Three sources: the cache, the driver directly when its getColumnAccess is 2 (any order,
		// again), or the values array.
		BaseData data;
		if (cache != null)
		{
			// row is 1-based while cache elements are 0-based.
			BaseData cached = ((BaseData[])cache.elementAt(row - 1))[index];
			data = cached;
			if (cached != null && cached.type < 0)
				try
				{
					// Seeks to the stored offset and lets the driver read back a new LOB handle on
					// each call; -19 means Blob, and any other negative type Clob.
					spool.seek(((Long)cached.data).longValue());
					data = new BaseData(null);
					data.setData(-cached.type, (cached.type == -19) ? implResultSet.readBlob(spool) : implResultSet.readClob(spool));
				}
				catch (IOException exception)
				{
					throw exceptions.getException(exception);
				}
		}
		else if (implResultSet.getColumnAccess() == 2)
			data = implResultSet.getData(index, code);
		else
		{
			// For a driver whose columns can be read once and in order, every column up to index
			// is read and kept. Only the requested column uses the caller's code; earlier ones use
			// their column type's code. Example: reading column 3 first also reads 1 and 2, and a
			// later read of column 2 gets the stored copy.
			if (values == null)
				values = new BaseData[columnCount + 1];
			while (valuesRead < index)
			{
				valuesRead++;
				BaseData read = implResultSet.getData(valuesRead, (valuesRead == index) ? code : code(columns.get(valuesRead).type));
				values[valuesRead] = new BaseData(null);
				// Copied because the driver may reuse the object it returned.
				values[valuesRead].setData(read.type, read.data);
			}
			data = values[index];
		}
		// Set on every read; a null BaseData also counts as SQL NULL.
		wasNull = (data == null || data.data == null);
		return data;
	}

	private Object get(int index, int code) throws SQLException
	{
		// Conversion uses the requested code even when the stored value has another type, as with
		// an earlier column kept under its column type.
		return convert(data(index, code), code, statement.connection, exceptions);
	}

	private Number number(int index, int code) throws SQLException
	{
		Number value = (Number)get(index, code);
		// SQL NULL reads as 0 for the primitive getters; wasNull tells the two apart.
		return (value == null) ? Integer.valueOf(0) : value;
	}

	/** Makes position n current: below 1 before the first row, past the end after the last. */
	private boolean move(int n) throws SQLException
	{
		checkOpen();
		// Any move starts a new row for the read-once path.
		valuesRead = 0;
		// Positions below 1 put the set before the first row and answer false.
		if (n < 1)
		{
			row = 0;
			afterLast = false;
			return false;
		}
		afterLast = !fetch(n);
		// For scrollable types the position past the end is count()+1, so previous() then lands on
		// the last row; forward-only sets keep n. Example: with 3 rows, absolute(7) gives row 4.
		row = (afterLast && type != TYPE_FORWARD_ONLY) ? count() + 1 : n;
		return !afterLast;
	}

	public boolean next() throws SQLException
	{
		// Once past the end, next answers false without asking the driver again.
		return !afterLast && move(row + 1);
	}

	public boolean previous() throws SQLException
	{
		checkScroll();
		// From row 1 this moves to 0, before the first row, and answers false.
		return move(row - 1);
	}

	public boolean first() throws SQLException
	{
		checkScroll();
		return move(1);
	}

	public boolean last() throws SQLException
	{
		checkScroll();
		// With no rows count() is 0, so move(0) leaves the set before the first row and answers
		// false.
		return move(count());
	}

	public void beforeFirst() throws SQLException
	{
		checkScroll();
		move(0);
	}

	public void afterLast() throws SQLException
	{
		checkScroll();
		// count() first reads every remaining row into the cache.
		row = count() + 1;
		afterLast = true;
	}

	public boolean absolute(int n) throws SQLException
	{
		checkScroll();
		// Negative n counts from the end: with 5 rows, -1 gives 5 and -6 gives 0, before the first
		// row.
		return move((n < 0) ? count() + 1 + n : n);
	}

	public boolean relative(int n) throws SQLException
	{
		checkScroll();
		// From after the last row, relative(-1) lands on the last row, since row is count()+1
		// there.
		return move(row + n);
	}

	public int getRow() throws SQLException
	{
		checkOpen();
		// 0 after the last row, and 0 before the first.
		return afterLast ? 0 : row;
	}

	public boolean isBeforeFirst() throws SQLException
	{
		checkScroll();
		// An empty set is never before its first row. count() may read all rows into the cache.
		return row == 0 && count() > 0;
	}

	public boolean isAfterLast() throws SQLException
	{
		checkOpen();
		// row above 1 means at least one row was passed. On an empty set next leaves row at 1 (n,
		// or count()+1), so that set is never after its last row.
		return afterLast && row > 1;
	}

	public boolean isFirst() throws SQLException
	{
		checkOpen();
		return row == 1 && !afterLast;
	}

	public boolean isLast() throws SQLException
	{
		checkScroll();
		// count() may read all remaining rows before the comparison.
		return !afterLast && row > 0 && row == count();
	}

	public void close() throws SQLException
	{
		// Closing twice does nothing. closed is set before the driver's close, so a failing close
		// still leaves the set closed.
		if (closed)
			return;
		closed = true;
		try
		{
			if (implResultSet != null)
				implResultSet.close();
		}
		finally
		{
			// The finally block closes and deletes the spool file even when the driver's close
			// throws.
			if (spool != null)
				try
				{
					spool.close();
					spoolFile.delete();
				}
				catch (IOException exception)
				{
					throw exceptions.getException(exception);
				}
		}
	}

	public boolean isClosed()
	{
		return closed;
	}

	public boolean wasNull()
	{
		return wasNull;
	}

	public int findColumn(String label) throws SQLException
	{
		// Case-insensitive; for each column the label is tried before the name, and the first
		// match in column order wins.
		for (int i = 1; i <= columnCount; i++)
			if (label.equalsIgnoreCase(columns.get(i).label) || label.equalsIgnoreCase(columns.get(i).name))
				return i;
		throw exceptions.getException(BaseLocalMessages.INVALID_COLUMN_NAME, new String[] {label});
	}

	public ResultSetMetaData getMetaData()
	{
		// No open check, so the column description stays readable after close.
		return new BaseResultSetMetaData(columns, exceptions);
	}

	public Statement getStatement()
	{
		return statement;
	}

	public SQLWarning getWarnings()
	{
		// Always null, and clearWarnings has nothing to clear.
		return null;
	}

	public void clearWarnings()
	{
	}

	public int getType()
	{
		return type;
	}

	public int getConcurrency()
	{
		return CONCUR_READ_ONLY;
	}

	public int getHoldability()
	{
		return statement.getResultSetHoldability();
	}

	public int getFetchDirection()
	{
		return FETCH_FORWARD;
	}

	public void setFetchDirection(int direction)
	{
	}

	public int getFetchSize()
	{
		// The statement's fetch size; setFetchSize here is ignored.
		return statement.getFetchSize();
	}

	public void setFetchSize(int rows)
	{
	}

	public String getString(int index) throws SQLException
	{
		return (String)get(index, 10);
	}

	public boolean getBoolean(int index) throws SQLException
	{
		// SQL NULL gives false.
		return Boolean.TRUE.equals(get(index, 9));
	}

	public byte getByte(int index) throws SQLException
	{
		return number(index, 1).byteValue();
	}

	public short getShort(int index) throws SQLException
	{
		return number(index, 3).shortValue();
	}

	public int getInt(int index) throws SQLException
	{
		return number(index, 4).intValue();
	}

	public long getLong(int index) throws SQLException
	{
		return number(index, 5).longValue();
	}

	public float getFloat(int index) throws SQLException
	{
		return number(index, 6).floatValue();
	}

	public double getDouble(int index) throws SQLException
	{
		return number(index, 7).doubleValue();
	}

	public BigDecimal getBigDecimal(int index) throws SQLException
	{
		return (BigDecimal)get(index, 8);
	}

	public BigDecimal getBigDecimal(int index, int scale) throws SQLException
	{
		// Rounded HALF_UP: 1.005 with scale 2 gives 1.01.
		BigDecimal value = getBigDecimal(index);
		return (value == null) ? null : value.setScale(scale, RoundingMode.HALF_UP);
	}

	public byte[] getBytes(int index) throws SQLException
	{
		return (byte[])get(index, 2);
	}

	public Date getDate(int index) throws SQLException
	{
		return (Date)get(index, 11);
	}

	public Time getTime(int index) throws SQLException
	{
		return (Time)get(index, 12);
	}

	public Timestamp getTimestamp(int index) throws SQLException
	{
		return (Timestamp)get(index, 13);
	}

	public Date getDate(int index, Calendar calendar) throws SQLException
	{
		Date value = getDate(index);
		// Undoes the setter's shift with sign -1, moving the value from the calendar's zone to the
		// default zone.
		return (value == null || calendar == null) ? value : new Date(shift(value.getTime(), calendar, -1));
	}

	public Time getTime(int index, Calendar calendar) throws SQLException
	{
		Time value = getTime(index);
		return (value == null || calendar == null) ? value : new Time(shift(value.getTime(), calendar, -1));
	}

	public Timestamp getTimestamp(int index, Calendar calendar) throws SQLException
	{
		Timestamp value = getTimestamp(index);
		if (value == null || calendar == null)
			return value;
		Timestamp shifted = new Timestamp(shift(value.getTime(), calendar, -1));
		// Nanos are kept, as in the setter.
		shifted.setNanos(value.getNanos());
		return shifted;
	}

	public InputStream getAsciiStream(int index) throws SQLException
	{
		return (InputStream)get(index, 15);
	}

	public InputStream getBinaryStream(int index) throws SQLException
	{
		return (InputStream)get(index, 14);
	}

	public Reader getCharacterStream(int index) throws SQLException
	{
		return (Reader)get(index, 18);
	}

	public Blob getBlob(int index) throws SQLException
	{
		return (Blob)get(index, 19);
	}

	public Clob getClob(int index) throws SQLException
	{
		return (Clob)get(index, 20);
	}

	/** The Java object of the column's java.sql.Types (TINYINT and SMALLINT as Integer). */
	public Object getObject(int index) throws SQLException
	{
		// The column's SQL type decides the code, so a SMALLINT column yields an Integer and an
		// unlisted type a String; column also checks the index before data does.
		return get(index, code(column(index).type));
	}
	public InputStream getUnicodeStream(int index) throws SQLException
	{
		throw getFeatureNotSupported();
	}

	public String getString(String label) throws SQLException
	{
		// Label getters resolve the index with findColumn and delegate, so an unknown label fails
		// before any row check.
		return getString(findColumn(label));
	}

	public boolean getBoolean(String label) throws SQLException
	{
		return getBoolean(findColumn(label));
	}

	public byte getByte(String label) throws SQLException
	{
		return getByte(findColumn(label));
	}

	public short getShort(String label) throws SQLException
	{
		return getShort(findColumn(label));
	}

	public int getInt(String label) throws SQLException
	{
		return getInt(findColumn(label));
	}

	public long getLong(String label) throws SQLException
	{
		return getLong(findColumn(label));
	}

	public float getFloat(String label) throws SQLException
	{
		return getFloat(findColumn(label));
	}

	public double getDouble(String label) throws SQLException
	{
		return getDouble(findColumn(label));
	}

	public BigDecimal getBigDecimal(String label, int scale) throws SQLException
	{
		return getBigDecimal(findColumn(label), scale);
	}

	public byte[] getBytes(String label) throws SQLException
	{
		return getBytes(findColumn(label));
	}

	public Date getDate(String label) throws SQLException
	{
		return getDate(findColumn(label));
	}

	public Time getTime(String label) throws SQLException
	{
		return getTime(findColumn(label));
	}

	public Timestamp getTimestamp(String label) throws SQLException
	{
		return getTimestamp(findColumn(label));
	}

	public InputStream getAsciiStream(String label) throws SQLException
	{
		return getAsciiStream(findColumn(label));
	}

	public InputStream getUnicodeStream(String label) throws SQLException
	{
		throw getFeatureNotSupported();
	}

	public InputStream getBinaryStream(String label) throws SQLException
	{
		return getBinaryStream(findColumn(label));
	}

	public String getCursorName() throws SQLException
	{
		throw getFeatureNotSupported();
	}

	public Object getObject(String label) throws SQLException
	{
		return getObject(findColumn(label));
	}

	public Reader getCharacterStream(String label) throws SQLException
	{
		return getCharacterStream(findColumn(label));
	}

	public BigDecimal getBigDecimal(String label) throws SQLException
	{
		return getBigDecimal(findColumn(label));
	}

	/**
	 * Row-state queries and every update method throw the feature-not-supported exception.
	 */
	public boolean rowUpdated() throws SQLException
	{
		throw getFeatureNotSupported();
	}

	public boolean rowInserted() throws SQLException
	{
		throw getFeatureNotSupported();
	}

	public boolean rowDeleted() throws SQLException
	{
		throw getFeatureNotSupported();
	}

	public void updateNull(int index) throws SQLException
	{
		throw getFeatureNotSupported();
	}

	public void updateBoolean(int index, boolean value) throws SQLException
	{
		throw getFeatureNotSupported();
	}

	public void updateByte(int index, byte value) throws SQLException
	{
		throw getFeatureNotSupported();
	}

	public void updateShort(int index, short value) throws SQLException
	{
		throw getFeatureNotSupported();
	}

	public void updateInt(int index, int value) throws SQLException
	{
		throw getFeatureNotSupported();
	}

	public void updateLong(int index, long value) throws SQLException
	{
		throw getFeatureNotSupported();
	}

	public void updateFloat(int index, float value) throws SQLException
	{
		throw getFeatureNotSupported();
	}

	public void updateDouble(int index, double value) throws SQLException
	{
		throw getFeatureNotSupported();
	}

	public void updateBigDecimal(int index, BigDecimal value) throws SQLException
	{
		throw getFeatureNotSupported();
	}

	public void updateString(int index, String value) throws SQLException
	{
		throw getFeatureNotSupported();
	}

	public void updateBytes(int index, byte[] value) throws SQLException
	{
		throw getFeatureNotSupported();
	}

	public void updateDate(int index, Date value) throws SQLException
	{
		throw getFeatureNotSupported();
	}

	public void updateTime(int index, Time value) throws SQLException
	{
		throw getFeatureNotSupported();
	}

	public void updateTimestamp(int index, Timestamp value) throws SQLException
	{
		throw getFeatureNotSupported();
	}

	public void updateAsciiStream(int index, InputStream stream, int length) throws SQLException
	{
		throw getFeatureNotSupported();
	}

	public void updateBinaryStream(int index, InputStream stream, int length) throws SQLException
	{
		throw getFeatureNotSupported();
	}

	public void updateCharacterStream(int index, Reader reader, int length) throws SQLException
	{
		throw getFeatureNotSupported();
	}

	public void updateObject(int index, Object value, int sqlType) throws SQLException
	{
		throw getFeatureNotSupported();
	}

	public void updateObject(int index, Object value) throws SQLException
	{
		throw getFeatureNotSupported();
	}

	public void updateNull(String label) throws SQLException
	{
		throw getFeatureNotSupported();
	}

	public void updateBoolean(String label, boolean value) throws SQLException
	{
		throw getFeatureNotSupported();
	}

	public void updateByte(String label, byte value) throws SQLException
	{
		throw getFeatureNotSupported();
	}

	public void updateShort(String label, short value) throws SQLException
	{
		throw getFeatureNotSupported();
	}

	public void updateInt(String label, int value) throws SQLException
	{
		throw getFeatureNotSupported();
	}

	public void updateLong(String label, long value) throws SQLException
	{
		throw getFeatureNotSupported();
	}

	public void updateFloat(String label, float value) throws SQLException
	{
		throw getFeatureNotSupported();
	}

	public void updateDouble(String label, double value) throws SQLException
	{
		throw getFeatureNotSupported();
	}

	public void updateBigDecimal(String label, BigDecimal value) throws SQLException
	{
		throw getFeatureNotSupported();
	}

	public void updateString(String label, String value) throws SQLException
	{
		throw getFeatureNotSupported();
	}

	public void updateBytes(String label, byte[] value) throws SQLException
	{
		throw getFeatureNotSupported();
	}

	public void updateDate(String label, Date value) throws SQLException
	{
		throw getFeatureNotSupported();
	}

	public void updateTime(String label, Time value) throws SQLException
	{
		throw getFeatureNotSupported();
	}

	public void updateTimestamp(String label, Timestamp value) throws SQLException
	{
		throw getFeatureNotSupported();
	}

	public void updateAsciiStream(String label, InputStream stream, int length) throws SQLException
	{
		throw getFeatureNotSupported();
	}

	public void updateBinaryStream(String label, InputStream stream, int length) throws SQLException
	{
		throw getFeatureNotSupported();
	}

	public void updateCharacterStream(String label, Reader reader, int length) throws SQLException
	{
		throw getFeatureNotSupported();
	}

	public void updateObject(String label, Object value, int sqlType) throws SQLException
	{
		throw getFeatureNotSupported();
	}

	public void updateObject(String label, Object value) throws SQLException
	{
		throw getFeatureNotSupported();
	}

	public void insertRow() throws SQLException
	{
		throw getFeatureNotSupported();
	}

	public void updateRow() throws SQLException
	{
		throw getFeatureNotSupported();
	}

	public void deleteRow() throws SQLException
	{
		throw getFeatureNotSupported();
	}

	public void refreshRow() throws SQLException
	{
		throw getFeatureNotSupported();
	}

	public void cancelRowUpdates() throws SQLException
	{
		throw getFeatureNotSupported();
	}

	public void moveToInsertRow() throws SQLException
	{
		throw getFeatureNotSupported();
	}

	public void moveToCurrentRow() throws SQLException
	{
		throw getFeatureNotSupported();
	}

	/**
	 * Type maps, Ref, Array, URL, RowId, the N-types and SQLXML are not supported.
	 */
	public Object getObject(int index, Map<String, Class<?>> map) throws SQLException
	{
		throw getFeatureNotSupported();
	}

	public Ref getRef(int index) throws SQLException
	{
		throw getFeatureNotSupported();
	}

	public Array getArray(int index) throws SQLException
	{
		throw getFeatureNotSupported();
	}

	public Object getObject(String label, Map<String, Class<?>> map) throws SQLException
	{
		throw getFeatureNotSupported();
	}

	public Ref getRef(String label) throws SQLException
	{
		throw getFeatureNotSupported();
	}

	public Blob getBlob(String label) throws SQLException
	{
		// Unlike the update methods around them, the Blob and Clob label getters delegate to the
		// index getters.
		return getBlob(findColumn(label));
	}

	public Clob getClob(String label) throws SQLException
	{
		return getClob(findColumn(label));
	}

	public Array getArray(String label) throws SQLException
	{
		throw getFeatureNotSupported();
	}

	public Date getDate(String label, Calendar calendar) throws SQLException
	{
		return getDate(findColumn(label), calendar);
	}

	public Time getTime(String label, Calendar calendar) throws SQLException
	{
		return getTime(findColumn(label), calendar);
	}

	public Timestamp getTimestamp(String label, Calendar calendar) throws SQLException
	{
		return getTimestamp(findColumn(label), calendar);
	}

	public URL getURL(int index) throws SQLException
	{
		throw getFeatureNotSupported();
	}

	public URL getURL(String label) throws SQLException
	{
		throw getFeatureNotSupported();
	}

	public void updateRef(int index, Ref value) throws SQLException
	{
		throw getFeatureNotSupported();
	}

	public void updateRef(String label, Ref value) throws SQLException
	{
		throw getFeatureNotSupported();
	}

	public void updateBlob(int index, Blob value) throws SQLException
	{
		throw getFeatureNotSupported();
	}

	public void updateBlob(String label, Blob value) throws SQLException
	{
		throw getFeatureNotSupported();
	}

	public void updateClob(int index, Clob value) throws SQLException
	{
		throw getFeatureNotSupported();
	}

	public void updateClob(String label, Clob value) throws SQLException
	{
		throw getFeatureNotSupported();
	}

	public void updateArray(int index, Array value) throws SQLException
	{
		throw getFeatureNotSupported();
	}

	public void updateArray(String label, Array value) throws SQLException
	{
		throw getFeatureNotSupported();
	}

	public RowId getRowId(int index) throws SQLException
	{
		throw getFeatureNotSupported();
	}

	public RowId getRowId(String label) throws SQLException
	{
		throw getFeatureNotSupported();
	}

	public void updateRowId(int index, RowId value) throws SQLException
	{
		throw getFeatureNotSupported();
	}

	public void updateRowId(String label, RowId value) throws SQLException
	{
		throw getFeatureNotSupported();
	}

	public void updateNString(int index, String value) throws SQLException
	{
		throw getFeatureNotSupported();
	}

	public void updateNString(String label, String value) throws SQLException
	{
		throw getFeatureNotSupported();
	}

	public void updateNClob(int index, NClob value) throws SQLException
	{
		throw getFeatureNotSupported();
	}

	public void updateNClob(String label, NClob value) throws SQLException
	{
		throw getFeatureNotSupported();
	}

	public NClob getNClob(int index) throws SQLException
	{
		throw getFeatureNotSupported();
	}

	public NClob getNClob(String label) throws SQLException
	{
		throw getFeatureNotSupported();
	}

	public SQLXML getSQLXML(int index) throws SQLException
	{
		throw getFeatureNotSupported();
	}

	public SQLXML getSQLXML(String label) throws SQLException
	{
		throw getFeatureNotSupported();
	}

	public void updateSQLXML(int index, SQLXML value) throws SQLException
	{
		throw getFeatureNotSupported();
	}

	public void updateSQLXML(String label, SQLXML value) throws SQLException
	{
		throw getFeatureNotSupported();
	}

	public String getNString(int index) throws SQLException
	{
		throw getFeatureNotSupported();
	}

	public String getNString(String label) throws SQLException
	{
		throw getFeatureNotSupported();
	}

	public Reader getNCharacterStream(int index) throws SQLException
	{
		throw getFeatureNotSupported();
	}

	public Reader getNCharacterStream(String label) throws SQLException
	{
		throw getFeatureNotSupported();
	}

	public void updateNCharacterStream(int index, Reader reader, long length) throws SQLException
	{
		throw getFeatureNotSupported();
	}

	public void updateNCharacterStream(String label, Reader reader, long length) throws SQLException
	{
		throw getFeatureNotSupported();
	}

	public void updateAsciiStream(int index, InputStream stream, long length) throws SQLException
	{
		throw getFeatureNotSupported();
	}

	public void updateBinaryStream(int index, InputStream stream, long length) throws SQLException
	{
		throw getFeatureNotSupported();
	}

	public void updateCharacterStream(int index, Reader reader, long length) throws SQLException
	{
		throw getFeatureNotSupported();
	}

	public void updateAsciiStream(String label, InputStream stream, long length) throws SQLException
	{
		throw getFeatureNotSupported();
	}

	public void updateBinaryStream(String label, InputStream stream, long length) throws SQLException
	{
		throw getFeatureNotSupported();
	}

	public void updateCharacterStream(String label, Reader reader, long length) throws SQLException
	{
		throw getFeatureNotSupported();
	}

	public void updateBlob(int index, InputStream stream, long length) throws SQLException
	{
		throw getFeatureNotSupported();
	}

	public void updateBlob(String label, InputStream stream, long length) throws SQLException
	{
		throw getFeatureNotSupported();
	}

	public void updateClob(int index, Reader reader, long length) throws SQLException
	{
		throw getFeatureNotSupported();
	}

	public void updateClob(String label, Reader reader, long length) throws SQLException
	{
		throw getFeatureNotSupported();
	}

	public void updateNClob(int index, Reader reader, long length) throws SQLException
	{
		throw getFeatureNotSupported();
	}

	public void updateNClob(String label, Reader reader, long length) throws SQLException
	{
		throw getFeatureNotSupported();
	}

	public void updateNCharacterStream(int index, Reader reader) throws SQLException
	{
		throw getFeatureNotSupported();
	}

	public void updateNCharacterStream(String label, Reader reader) throws SQLException
	{
		throw getFeatureNotSupported();
	}

	public void updateAsciiStream(int index, InputStream stream) throws SQLException
	{
		throw getFeatureNotSupported();
	}

	public void updateBinaryStream(int index, InputStream stream) throws SQLException
	{
		throw getFeatureNotSupported();
	}

	public void updateCharacterStream(int index, Reader reader) throws SQLException
	{
		throw getFeatureNotSupported();
	}

	public void updateAsciiStream(String label, InputStream stream) throws SQLException
	{
		throw getFeatureNotSupported();
	}

	public void updateBinaryStream(String label, InputStream stream) throws SQLException
	{
		throw getFeatureNotSupported();
	}

	public void updateCharacterStream(String label, Reader reader) throws SQLException
	{
		throw getFeatureNotSupported();
	}

	public void updateBlob(int index, InputStream stream) throws SQLException
	{
		throw getFeatureNotSupported();
	}

	public void updateBlob(String label, InputStream stream) throws SQLException
	{
		throw getFeatureNotSupported();
	}

	public void updateClob(int index, Reader reader) throws SQLException
	{
		throw getFeatureNotSupported();
	}

	public void updateClob(String label, Reader reader) throws SQLException
	{
		throw getFeatureNotSupported();
	}

	public void updateNClob(int index, Reader reader) throws SQLException
	{
		throw getFeatureNotSupported();
	}

	public void updateNClob(String label, Reader reader) throws SQLException
	{
		throw getFeatureNotSupported();
	}

	public <T> T getObject(int index, Class<T> type) throws SQLException
	{
		// getObject with a target class is not supported.
		throw getFeatureNotSupported();
	}

	public <T> T getObject(String label, Class<T> type) throws SQLException
	{
		throw getFeatureNotSupported();
	}

	public <T> T unwrap(Class<T> type) throws SQLException
	{
		// Unwraps only to a type this object already is; anything else throws the
		// feature-not-supported exception.
		if (type.isInstance(this))
			return type.cast(this);
		throw getFeatureNotSupported();
	}

	public boolean isWrapperFor(Class<?> type)
	{
		// true exactly when unwrap would succeed.
		return type.isInstance(this);
	}
}
