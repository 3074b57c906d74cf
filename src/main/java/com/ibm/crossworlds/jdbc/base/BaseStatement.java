/*
 * Each execute method runs run(), which records the first result in the shared fields resultSet,
 * updateCount and done; query(), update(), getMoreResults() and executeBatch() then read or
 * advance those same fields. A new execution or close() first closes the current result set, so at
 * most one is open per statement. Options and warnings are kept on implStatement, and close()
 * takes the statement off the connection's statements list.
 */
package com.ibm.crossworlds.jdbc.base;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Statement;
import java.util.Arrays;
import java.util.Vector;

import static com.ibm.crossworlds.jdbc.base.BaseExceptions.getFeatureNotSupported;

/**
 * java.sql.Statement over a BaseImplStatement. Each execution: the current result is closed,
 * implStatement.reset(), setSQL (plain statements), parameterSets, execute(); then results are
 * read one at a time through getNextResultType. A batch runs through executeBatch() and
 * getBatchRowsAffectedCount() when the driver takes parameter sets in one go; otherwise each
 * element is executed in turn, and a failing one either stops the batch
 * (getBatchIsJDBCCompliant false: the counts end before it) or counts as EXECUTE_FAILED while
 * the batch goes on (true); either way a BatchUpdateException follows.
 */
public class BaseStatement implements Statement
{
	private static String footprint = "$Revision:   1.0.0.0  $";

	/**
	 * The constructor adds this statement to connection.statements and its warnings go to the
	 * connection's chain, not the statement's.
	 */
	BaseConnection connection;
	/**
	 * Executions, reset, max rows, fetch size, max field size and warnings all pass through this
	 * driver object.
	 */
	BaseImplStatement implStatement;
	BaseExceptions exceptions;
	/** the current result set, or null */
	BaseResultSet resultSet;
	/** the current update count, or -1 */
	int updateCount = -1;
	/** true once getNextResultType has answered 1 */
	boolean done = true;
	/** ResultSet type of the result sets */
	int type;
	private int holdability;
	/**
	 * Read at each run with SQL text, so it also applies to string elements of a batch.
	 */
	private boolean escapeProcessing = true;
	private int queryTimeout;
	private boolean closed;
	/** SQL strings (Statement) or BaseParameters (PreparedStatement) */
	Vector batch = new Vector();
	/** the framework's description of the DatabaseMetaData result the statement gives, else null */
	BaseColumns description;

	/**
	 * The driver statement is always created read-only, and a scroll-sensitive type falls back to
	 * scroll-insensitive when the driver cannot scroll that way.
	 */
	BaseStatement(BaseConnection connection, int type, int concurrency, int holdability) throws SQLException
	{
		this.connection = connection;
		this.holdability = holdability;
		exceptions = connection.exceptions;
		// Any concurrency other than read-only is accepted but reported as a connection warning.
		if (concurrency != ResultSet.CONCUR_READ_ONLY)
			connection.warnings.add(exceptions.getWarning(BaseLocalMessages.CONCURRENCY_CHANGED, null));
		implStatement = connection.implConnection.createImplStatement(type, ResultSet.CONCUR_READ_ONLY);
		implStatement.implConnection = connection.implConnection;
		if (type == ResultSet.TYPE_SCROLL_SENSITIVE && !implStatement.supportsScrolling(type))
		{
			connection.warnings.add(exceptions.getWarning(BaseLocalMessages.TYPE_CHANGED, null));
			type = ResultSet.TYPE_SCROLL_INSENSITIVE;
		}
		this.type = type;
		connection.statements.addElement(this);
	}

	/**
	 * Wraps one parameter set so that a batch element can run as a single execution.
	 */
	static Vector single(Object element)
	{
		Vector vector = new Vector();
		vector.addElement(element);
		return vector;
	}

	void checkOpen() throws SQLException
	{
		if (closed)
			throw exceptions.getException(BaseLocalMessages.STATEMENT_CLOSED);
	}

	/**
	 * When escapes is false, escape clauses are left as written rather than translated by the
	 * connection's translator.
	 */
	BaseSQL parse(String sql, boolean escapes) throws SQLException
	{
		return new BaseSQL(sql, connection.getEscapeTranslator(), escapes, exceptions);
	}

	/** Executes sql (null: the prepared SQL) with parameterSets and reads the first result. */
	void run(String sql, Vector parameterSets) throws SQLException
	{
		checkOpen();
		implStatement.warnings.clear();
		closeResult();
		// done is set before reset and execute, so if either throws, done stays true and
		// getMoreResults answers false.
		done = true;
		implStatement.reset();
		// With null SQL, the SQL already set on implStatement, the prepared one, is kept.
		if (sql != null)
			implStatement.setSQL(parse(sql, escapeProcessing));
		implStatement.parameterSets = parameterSets;
		implStatement.execute();
		done = false;
		nextResult();
	}

	/** sql, when this is not a PreparedStatement (which takes its SQL when prepared). */
	private String plain(String sql, String method) throws SQLException
	{
		if (this instanceof PreparedStatement)
			throw exceptions.getException(BaseLocalMessages.METHOD_NOT_ALLOWED, new String[] {method});
		return sql;
	}

	/** Reads the next result; true when it is a result set. */
	boolean nextResult() throws SQLException
	{
		int next;
		// Answers of 0 are skipped until another answer arrives.
		do
			next = implStatement.getNextResultType();
		while (next == 0);
		if (next == 2)
		{
			BaseImplResultSet implResultSet = implStatement.getNextResultSet();
			implResultSet.setImplStatement(implStatement);
			resultSet = new BaseResultSet(this, implResultSet);
			return true;
		}
		// An answer of 1 ends the results and sets updateCount to -1; any answer other than 0, 1
		// or 2 reads a rows-affected count.
		done = (next == 1);
		updateCount = done ? -1 : implStatement.getNextRowsAffectedCount();
		return false;
	}

	void closeResult() throws SQLException
	{
		updateCount = -1;
		if (resultSet != null)
		{
			// The field is cleared before close(), so a failing close still leaves no current
			// result set.
			BaseResultSet current = resultSet;
			resultSet = null;
			current.close();
		}
	}

	/** The first result set; fails when the execution gives none. */
	ResultSet query() throws SQLException
	{
		// Update counts ahead of the first result set are passed over. For example, an update
		// followed by a select gives a count first, then the loop reaches the result set.
		while (resultSet == null && !done)
			nextResult();
		if (resultSet == null)
			throw exceptions.getException(BaseLocalMessages.NO_RESULT_SET);
		return resultSet;
	}

	/** The update count of the first result; 0 when there is none. */
	int update() throws SQLException
	{
		if (resultSet != null)
			throw exceptions.getException(BaseLocalMessages.RESULTSET_RETURNED);
		// When there is no count (-1), this returns 0.
		return Math.max(updateCount, 0);
	}

	public boolean execute(String sql) throws SQLException
	{
		run(plain(sql, "execute(String)"), null);
		return resultSet != null;
	}

	public ResultSet executeQuery(String sql) throws SQLException
	{
		run(plain(sql, "executeQuery(String)"), null);
		return query();
	}

	public int executeUpdate(String sql) throws SQLException
	{
		run(plain(sql, "executeUpdate(String)"), null);
		return update();
	}

	public ResultSet getResultSet()
	{
		return resultSet;
	}

	public int getUpdateCount()
	{
		return updateCount;
	}

	public boolean getMoreResults() throws SQLException
	{
		checkOpen();
		closeResult();
		// Once done is true, the driver is not asked for more results.
		return !done && nextResult();
	}

	public boolean getMoreResults(int current) throws SQLException
	{
		// CLOSE_CURRENT_RESULT and CLOSE_ALL_RESULTS both act like getMoreResults(), which closes
		// the current result set.
		if (current == KEEP_CURRENT_RESULT)
			throw getFeatureNotSupported();
		return getMoreResults();
	}

	public void addBatch(String sql) throws SQLException
	{
		checkOpen();
		batch.addElement(plain(sql, "addBatch(String)"));
	}

	public void clearBatch()
	{
		batch.removeAllElements();
	}

	public int[] executeBatch() throws SQLException
	{
		checkOpen();
		implStatement.warnings.clear();
		Vector elements = batch;
		// The batch is swapped out before anything runs, so it is empty afterwards even when an
		// element fails.
		batch = new Vector();
		int[] counts = new int[elements.size()];
		// This path is chosen only when the first element is a parameter set and the driver takes
		// them all at once; the driver then supplies the counts array.
		if (counts.length > 0 && elements.elementAt(0) instanceof BaseParameters && implStatement.supportsBatchParameters())
		{
			closeResult();
			done = true;
			implStatement.reset();
			implStatement.parameterSets = elements;
			implStatement.executeBatch();
			return implStatement.getBatchRowsAffectedCount();
		}
		BaseBatchUpdateException failure = null;
		for (int i = 0; i < counts.length; i++)
		{
			try
			{
				Object element = elements.elementAt(i);
				if (element instanceof String)
					run((String)element, null);
				else
					run(null, (((BaseParameters)element).count() == 0) ? null : single(element));
				// A result set from a batch element is thrown here and caught below, so it counts
				// as a failed element.
				if (resultSet != null)
					throw exceptions.getException(BaseLocalMessages.BATCH_WITH_QUERY);
				// A result with no count (-1) is recorded as SUCCESS_NO_INFO.
				counts[i] = (updateCount < 0) ? SUCCESS_NO_INFO : updateCount;
			}
			catch (SQLException exception)
			{
				if (!connection.getBatchIsJDBCCompliant())
					throw new BaseBatchUpdateException(exception, Arrays.copyOf(counts, i));
				counts[i] = EXECUTE_FAILED;
				// The first failure carries the counts array and later failures are chained onto
				// it. For example, if element 1 of 3 fails, counts become {c0, EXECUTE_FAILED,
				// c2}.
				if (failure == null)
					failure = new BaseBatchUpdateException(exception, counts);
				else
					failure.setNextException(exception);
			}
		}
		if (failure != null)
			throw failure;
		return counts;
	}

	/** Callable from another thread while an execution runs. */
	public void cancel() throws SQLException
	{
		implStatement.cancel();
	}

	public void close() throws SQLException
	{
		if (closed)
			return;
		// The flag is set before cleanup, so a second close() returns at once.
		closed = true;
		connection.statements.removeElement(this);
		closeResult();
		implStatement.close();
	}

	public boolean isClosed()
	{
		return closed;
	}

	public Connection getConnection()
	{
		return connection;
	}

	public SQLWarning getWarnings()
	{
		// These are the driver statement's warnings, which run and executeBatch clear at their
		// start.
		return implStatement.warnings.get();
	}

	public void clearWarnings()
	{
		implStatement.warnings.clear();
	}

	public void setEscapeProcessing(boolean enable)
	{
		escapeProcessing = enable;
	}

	public int getMaxFieldSize()
	{
		return implStatement.maxFieldSize;
	}

	public void setMaxFieldSize(int max)
	{
		implStatement.maxFieldSize = max;
	}

	public int getMaxRows()
	{
		return implStatement.maxRows;
	}

	public void setMaxRows(int max)
	{
		implStatement.maxRows = max;
	}

	public int getQueryTimeout()
	{
		return queryTimeout;
	}

	public void setQueryTimeout(int seconds)
	{
		queryTimeout = seconds;
	}

	public int getFetchSize()
	{
		return implStatement.fetchSize;
	}

	public void setFetchSize(int rows)
	{
		implStatement.fetchSize = rows;
	}

	public int getFetchDirection()
	{
		// Always forward; setFetchDirection does not change it.
		return ResultSet.FETCH_FORWARD;
	}

	public void setFetchDirection(int direction)
	{
	}

	public int getResultSetType()
	{
		return type;
	}

	public int getResultSetConcurrency()
	{
		return ResultSet.CONCUR_READ_ONLY;
	}

	public int getResultSetHoldability()
	{
		return holdability;
	}

	public void setCursorName(String name) throws SQLException
	{
		throw getFeatureNotSupported();
	}

	public ResultSet getGeneratedKeys() throws SQLException
	{
		throw getFeatureNotSupported();
	}

	public int executeUpdate(String sql, int autoGeneratedKeys) throws SQLException
	{
		throw getFeatureNotSupported();
	}

	public int executeUpdate(String sql, int[] columnIndexes) throws SQLException
	{
		throw getFeatureNotSupported();
	}

	public int executeUpdate(String sql, String[] columnNames) throws SQLException
	{
		throw getFeatureNotSupported();
	}

	public boolean execute(String sql, int autoGeneratedKeys) throws SQLException
	{
		throw getFeatureNotSupported();
	}

	public boolean execute(String sql, int[] columnIndexes) throws SQLException
	{
		throw getFeatureNotSupported();
	}

	public boolean execute(String sql, String[] columnNames) throws SQLException
	{
		throw getFeatureNotSupported();
	}

	public void setPoolable(boolean poolable) throws SQLException
	{
		throw getFeatureNotSupported();
	}

	public boolean isPoolable() throws SQLException
	{
		throw getFeatureNotSupported();
	}

	public void closeOnCompletion() throws SQLException
	{
		throw getFeatureNotSupported();
	}

	public boolean isCloseOnCompletion() throws SQLException
	{
		throw getFeatureNotSupported();
	}

	public <T> T unwrap(Class<T> type) throws SQLException
	{
		// This returns the statement itself when it is an instance of type and throws otherwise.
		if (type.isInstance(this))
			return type.cast(this);
		throw getFeatureNotSupported();
	}

	public boolean isWrapperFor(Class<?> type)
	{
		return type.isInstance(this);
	}
}
