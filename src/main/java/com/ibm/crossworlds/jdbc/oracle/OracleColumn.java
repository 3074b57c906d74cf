package com.ibm.crossworlds.jdbc.oracle;

import com.ibm.crossworlds.jdbc.base.BaseColumn;

/**
 * This class contains the metadata individual columns within result sets from the Oracle driver
 *
 */
public class OracleColumn extends BaseColumn {

	public int OCINativeType;

	private static String footprint = "$Revision:   3.5.1.0  $";

	public int indicator;
	public byte[] data;

	// Oracle specific fields
	public int charSetForm;
	public int charSetId;

	/**
	 * Constructs a new OracleColumn object
	 * 
	 * @param passedInOCINativeType the native type of the column
	 * @param passedInName name of the column
	 * @param oracleLength length of the column from OCI
	 * @param passedInPrecision precision of the column
	 * @param passedInScale scale of the column
	 * @param passedInNullable greater than 0 if column is nullable
	 */
	public OracleColumn(int passedInOCINativeType, String passedInName, int oracleLength, int passedInPrecision, int passedInScale, int passedInNullable) {
		// Charset id and form default to 0, so the VARCHAR2 and CHAR length halving never applies
		// to columns built through this constructor.
		this(passedInOCINativeType, passedInName, oracleLength, passedInPrecision, passedInScale, passedInNullable, 0, 0);   
	}

	/**
	 * Constructs a new OracleColumn object
	 * 
	 * @param passedInOCINativeType the native type of the column
	 * @param passedInName name of the column
	 * @param oracleLength length of the column from OCI
	 * @param passedInPrecision precision of the column
	 * @param passedInScale scale of the column
	 * @param passedInNullable greater than 0 if column is nullable
	 * @param passedInCharSetId character set id of the column
	 * @param passedInCharSetForm character set form of the column
	 */
	public OracleColumn(int passedInOCINativeType, String passedInName, int oracleLength, int passedInPrecision, int passedInScale, int passedInNullable, int passedInCharSetId, int passedInCharSetForm) {
		// Defaults are set first so each case below only overrides what it needs. The default
		// branch leaves everything except name, label, nullability and typeName at these defaults.
		super.initializeFields();
		OCINativeType   = passedInOCINativeType;
		// Any positive value becomes 1; zero or negative becomes 0.
		super.isNullable = passedInNullable > 0 ? 1 : 0;
		super.name        = passedInName;
		super.label       = passedInName;

		this.charSetId = passedInCharSetId;
		this.charSetForm = passedInCharSetForm;

		switch (OCINativeType) {
		case 1: // VARCHAR2
			super.setType(java.sql.Types.VARCHAR);
			super.typeName = "varchar2";

			// With charset id 2000 and form 2 the reported length is halved before use, e.g. 40
			// becomes 20 and 41 also becomes 20.
			if (this.charSetId == 2000) {
				if (this.charSetForm == 2) {
					oracleLength /= 2;
				}
			}

			// Precision is never below 1, so a zero length still gives precision and display size
			// 1.
			super.precision       = (oracleLength < 1 ? 1 : oracleLength);
			super.displaySize     = super.precision;
			super.scale           = 0;
			super.isCaseSensitive = true;    // all strings are case sensitive
			super.isSigned        = false;
			break;

		case 2: // NUMBER, DECIMAL, and INTEGER
			// Scale -127 with a precision, a FLOAT(b), is mapped to FLOAT, and precision and scale
			// keep their initialized defaults. An unconstrained NUMBER has precision 0.
			if (passedInScale == -127 && passedInPrecision != 0) {
				super.setType(java.sql.Types.FLOAT);
				super.typeName    = "number";
				super.displaySize = 25;
			}
			else {
				super.setType(java.sql.Types.DECIMAL);
				super.typeName    = "number";

				super.precision = passedInPrecision;

				// Display size is precision plus one, or 22 when precision is 0. The lines below
				// add one more for a positive scale and the magnitude of a negative one, e.g.
				// precision 10 scale 2 gives 12, and precision 5 scale -3 gives 9.
				if (passedInPrecision == 0)
					super.displaySize = 22;
				else
					super.displaySize = passedInPrecision + 1;

				super.scale     =     passedInScale;

				if (super.scale  > 0) super.displaySize++;
				if (super.scale  < 0) super.displaySize -= super.scale;

			}
			break;

		case 8: // LONG
			super.setType(java.sql.Types.LONGVARCHAR);
			super.typeName        = "long";
			super.precision       = Integer.MAX_VALUE;
			super.displaySize     = Integer.MAX_VALUE;
			super.scale           = 0;
			super.isCaseSensitive = true;  // all strings are case sensitive
			super.isSigned        = false;
			super.isSearchable    = 1;
			break;

		case 12: // DATE
			super.setType(java.sql.Types.TIMESTAMP);
			super.typeName        = "date";
			// 19 is the length of "YYYY-MM-DD HH:MM:SS".
			super.precision       = 19;  // allowed range is 00:00:00 to 23:59:59	(** YYYY format is 4 digits long)
			super.scale           = 0;
			super.displaySize     = 19;
			super.isSigned        = false;
			break;

		// Both ROWID codes are reported non-nullable and read-only, whatever passedInNullable
		// says.
		case 11:
		case 104: // UD type ROWID and UROWID
			super.setType(java.sql.Types.VARCHAR);
			super.typeName        = "rowid";
			super.isNullable      = 0;
			super.precision       = 18;
			super.displaySize     = 18;
			super.scale           = 0;
			super.isSigned        = false;
			super.isWritable      = false;
			super.isCaseSensitive = true;
			break;

		case 23: // RAW
			super.setType(java.sql.Types.VARBINARY);
			super.typeName        = "raw";
			super.precision       = oracleLength;
			// Two display characters per byte, e.g. RAW(16) gives display size 32.
			super.displaySize     = oracleLength * 2;
			super.scale           = 0;
			super.isSigned        = false;
			break;

		case 24: // LONG RAW
			super.setType(java.sql.Types.LONGVARBINARY);
			super.typeName        = "long raw";
			super.precision       = Integer.MAX_VALUE;
			super.displaySize     = Integer.MAX_VALUE;
			super.scale           = 0;
			super.isSigned        = false;
			super.isSearchable    = 1;
			break;

		case 96: // CHAR
			super.setType(java.sql.Types.CHAR);
			super.typeName        = "char";

			//check charset id and form of type
			if (this.charSetId == 2000) {
				if (this.charSetForm  == 2)
					oracleLength /= 2;
			}

			super.precision       = (oracleLength < 1 ? 1 : oracleLength);
			super.displaySize     = super.precision;
			super.scale           = 0;
			super.isCaseSensitive = true;  // all strings are case sensitive
			super.isSigned        = false;
			break;

		case 112: // CLOB
			super.setType(java.sql.Types.CLOB);
			super.typeName        = "clob";
			super.precision       = Integer.MAX_VALUE;
			super.displaySize     = Integer.MAX_VALUE;
			super.scale           = 0;
			super.isCaseSensitive = true;  // all strings are case sensitive
			super.isSigned        = false;
			super.isSearchable    = 1;
			break;

		case 113: // BLOB
			super.setType(java.sql.Types.BLOB);
			super.typeName        = "blob";
			super.precision       = Integer.MAX_VALUE;
			super.displaySize     = Integer.MAX_VALUE;
			super.scale           = 0;
			super.isSigned        = false;
			super.isSearchable    = 1;
			break;
		// BFILE is reported as BLOB, but read-only.
		case 114: // BFILE
			super.setType(java.sql.Types.BLOB);
			super.typeName        = "bfile";
			super.precision       = Integer.MAX_VALUE;
			super.displaySize     = Integer.MAX_VALUE;
			super.scale           = 0;
			super.isSigned        = false;
			super.isSearchable    = 1;
			super.isWritable      = false;
			break;

		case 180: // TIMESTAMP
			super.setType(java.sql.Types.TIMESTAMP);
			super.typeName        = "timestamp";
			// Nineteen for the date and time, plus a point and the fractional digits when scale is
			// positive, e.g. scale 6 gives 26 and scale 0 gives 19.
			super.precision       = 19 + (passedInScale > 0 ? 1 : 0) + passedInScale;
			super.scale           = passedInScale;
			super.displaySize     = super.precision;
			super.isSigned        = false;
			break;

		case 181: // TIMESTAMP WITH TIME ZONE
			super.setType(java.sql.Types.TIMESTAMP);
			super.typeName        = "timestamp with time zone";
			super.precision       = 19 + (passedInScale > 0 ? 1 : 0) + passedInScale;
			super.scale           = passedInScale;
			super.displaySize     = super.precision;
			super.isSigned        = false;
			break;

		case 231: // TIMESTAMP WITH LOCAL TIME ZONE
			super.setType(java.sql.Types.TIMESTAMP);
			super.typeName        = "timestamp with local time zone";
			super.precision       = 19 + (passedInScale > 0 ? 1 : 0) + passedInScale;
			super.scale           = passedInScale;
			super.displaySize     = super.precision;
			super.isSigned        = false;
			break;

		// setType is not called here, so an unrecognized native type keeps the type set by
		// initializeFields.
		default:
			super.typeName        = "unknown";
		}
	}

}
