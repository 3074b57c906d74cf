package com.ibm.crossworlds.jdbc.base;

/**
 * Message codes of the framework (6xxx). Each driver's subclass adds its own 7xxx codes; the
 * texts (and default SQLStates) live in the messages resources that BaseExceptions loads per driver.
 */
public class BaseLocalMessages
{
	private static String footprint = "$Revision:   1.0.0.0  $";

	/** {0} passed through: server text, socket error */
	public final static int GENERAL_ERROR = 6001;
	public final static int CONNECTION_CLOSED = 6002;
	public final static int STATEMENT_CLOSED = 6003;
	public final static int RESULTSET_CLOSED = 6004;
	/** {0} the index */
	public final static int INVALID_COLUMN_INDEX = 6005;
	/** {0} the index */
	public final static int INVALID_PARAMETER_INDEX = 6006;
	/** {0} the name */
	public final static int INVALID_COLUMN_NAME = 6007;
	public final static int NO_CURRENT_ROW = 6008;
	/** the operation needs a scrollable result set */
	public final static int RESULTSET_FORWARD_ONLY = 6009;
	/** {0} from type, {1} to type */
	public final static int UNSUPPORTED_CONVERSION = 6010;
	/** {0} the value, {1} the target type */
	public final static int INVALID_VALUE_FORMAT = 6011;
	/** {0} the index */
	public final static int PARAMETER_NOT_SET = 6012;
	/** {0} the clause */
	public final static int INVALID_ESCAPE = 6013;
	/** warning: the requested result set type was replaced by one the driver supports */
	public final static int TYPE_CHANGED = 6015;
	/** {0} the index */
	public final static int NOT_OUTPUT_PARAMETER = 6016;
	public final static int NO_RESULT_SET = 6017;
	public final static int RESULTSET_RETURNED = 6018;
	/** {0} the method */
	public final static int METHOD_NOT_ALLOWED = 6020;
	public final static int UNSUPPORTED_SQL_TYPE = 6022;
	/** {0} the position or length */
	public final static int INVALID_POSITION = 6023;
	public final static int NUMERIC_OVERFLOW = 6024;
	/** {0} the cause; the application's stream failed */
	public final static int STREAM_FAILED = 6025;
	public final static int STREAM_ENDED_EARLY = 6026;
	public final static int SERVER_READ_FAILED = 6027;
	/** {0} the cause */
	public final static int SERVER_WRITE_FAILED = 6028;
	/** {0} the class name */
	public final static int CONNECTION_CLASS_NOT_FOUND = 6031;
	/** warning: the requested concurrency was replaced by one the driver supports */
	public final static int CONCURRENCY_CHANGED = 6032;
	public final static int BATCH_WITH_QUERY = 6053;
}
