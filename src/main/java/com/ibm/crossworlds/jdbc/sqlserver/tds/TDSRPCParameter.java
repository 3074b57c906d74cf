/*
 * Turns one bound JDBC parameter, or a description the driver builds itself, into a TDS RPC
 * parameter and writes it to the server stream. initializeUserParam reads the bound input and
 * output entries and picks a TDS type code, a declared maximum length, the actual length and a SQL
 * Server type name. Along the way it often converts the caller's BaseData value in place, for
 * example into a String, byte array, BigDecimal or boxed number. initializeInternalParam sets the
 * same fields directly. write later serializes status, type information and value from those
 * fields, using writeLength for every length prefix, so one of the initialize methods must run
 * before write. hasStateChanged and recordState together track whether the chosen type name
 * differs from the one last recorded.
 */
package com.ibm.crossworlds.jdbc.sqlserver.tds;

import com.ibm.crossworlds.jdbc.base.BaseCharacterStreamWrapper;
import com.ibm.crossworlds.jdbc.base.BaseData;
import com.ibm.crossworlds.jdbc.base.BaseExceptions;
import com.ibm.crossworlds.jdbc.base.BaseInputStreamWrapper;
import com.ibm.crossworlds.jdbc.base.BaseParameter;
import com.ibm.crossworlds.jdbc.base.BaseParameters;
import com.ibm.crossworlds.jdbc.sqlserver.SQLServerByteOrderedDataWriter;
import com.ibm.crossworlds.util.UtilByteArray;
import com.ibm.crossworlds.util.UtilDebug;
import com.ibm.crossworlds.util.UtilException;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;

/**
 * An object representation of a TDS RPC Parameter.
 */
public class TDSRPCParameter
{
  private static String footprint = "$Revision:   3.15.1.9  $";

  // Upper limits for image, text and ntext values.
  private int MAX_IMAGE_BYTES = Integer.MAX_VALUE;
  private int MAX_TEXT_BYTES = Integer.MAX_VALUE;
  private int MAX_NTEXT_BYTES = Integer.MAX_VALUE;
  /**
   * Derived as Integer.MAX_VALUE / 2 = 1073741823. It is compared against clob lengths, which
   * count characters, while ntext capacity is counted in two-byte units.
   */
  private int MAX_NTEXT_CHARS = MAX_NTEXT_BYTES / 2;

  /**
   * Source of SQLExceptions built from numeric codes. It is also handed to the BaseData conversion
   * getters so that their failures are reported the same way.
   */
  private BaseExceptions exceptions;
  /**
   * Only the BIGINT branch reads this value. write asks the connection for its TDS version instead
   * of using it.
   */
  private int tdsVersion;

  // Parameter name in the form @P#; null for internal parameters.
  protected String paramName;

  // TDS type code and the SQL Server type name used to describe the parameter.
  protected byte tdsType;
  protected String nativeTypeName;

  // Direction flags; isOutput sets the status flag on serialization.
  protected boolean isInput;
  protected boolean isOutput;
  /**
   * Declared capacity that write sends right after the type byte. It is 8000 for the varchar,
   * nvarchar and varbinary slots, the type width for fixed numeric types, and 17 for decimals.
   */
  protected int maxLength;

  // Length of the value actually sent.
  protected int actualLength;

  // Decimal precision and scale.
  protected int precision;
  protected int scale;

  /**
   * What write serializes. Its Java class must match tdsType and actualLength, or the casts in
   * write fail; for example an Integer is needed for INTN with length 4, and a BigDecimal for type
   * 106.
   */
  public Object value;

  public int baseDataType;

  // Index into nativeTypeNames of the type used to describe the parameter.
  private int nativeTypeNameIndex;

  // Index recorded when the parameter was last described to the server.
  private int describedNativeTypeNameIndex;

  // Indexes into nativeTypeNames.
  static final int BIT = 0;
  static final int TINYINT = 1;
  static final int SMALLINT = 2;
  static final int INT = 3;
  static final int BIGINT = 4;
  static final int DATETIME = 5;
  static final int VARCHAR = 6;
  static final int NVARCHAR = 7;
  static final int TEXT = 8;
  static final int NTEXT = 9;
  static final int VARBINARY = 10;
  static final int IMAGE = 11;
  static final int REAL = 12;
  static final int FLOAT = 13;
  /**
   * Decimal entries are found by adding the scale to this base. For example, scale 2 gives 14 + 2
   * = 16, which is "decimal(28,2)".
   */
  static final int DECIMAL_28 = 14;
  // 14 is scale = 0, 42 is scale = 28
  static final int DECIMAL_38 = 43;

  /**
   * The order must match the index constants above. The two decimal runs must stay contiguous and
   * in scale order, because the index is computed as base plus scale.
   */
  static final String[] nativeTypeNames =
  {
    "bit",				// BIT
    "tinyint",			// TINYINT
    "smallint",			// SMALLINT
    "int",				// INT
    "bigint",			// BIGINT
    "datetime",			// DATETIME
    "varchar(8000)",	// VARCHAR
    "nvarchar(4000)",	// NVARCHAR
    "text",				// TEXT
    "ntext",			// NTEXT
    "varbinary(8000)",	// VARBINARY
    "image",			// IMAGE
    "real",				// REAL
    "float",			// FLOAT
    "decimal(28,0)",	// DECIMAL_28
    "decimal(28,1)",
    "decimal(28,2)",
    "decimal(28,3)",
    "decimal(28,4)",
    "decimal(28,5)",
    "decimal(28,6)",
    "decimal(28,7)",
    "decimal(28,8)",
    "decimal(28,9)",
    "decimal(28,10)",
    "decimal(28,11)",
    "decimal(28,12)",
    "decimal(28,13)",
    "decimal(28,14)",
    "decimal(28,15)",
    "decimal(28,16)",
    "decimal(28,17)",
    "decimal(28,18)",
    "decimal(28,19)",
    "decimal(28,20)",
    "decimal(28,21)",
    "decimal(28,22)",
    "decimal(28,23)",
    "decimal(28,24)",
    "decimal(28,25)",
    "decimal(28,26)",
    "decimal(28,27)",
    "decimal(28,28)",
    "decimal(38,0)",	// DECIMAL_38
    "decimal(38,1)",
    "decimal(38,2)",
    "decimal(38,3)",
    "decimal(38,4)",
    "decimal(38,5)",
    "decimal(38,6)",
    "decimal(38,7)",
    "decimal(38,8)",
    "decimal(38,9)",
    "decimal(38,10)",
    "decimal(38,11)",
    "decimal(38,12)",
    "decimal(38,13)",
    "decimal(38,14)",
    "decimal(38,15)",
    "decimal(38,16)",
    "decimal(38,17)",
    "decimal(38,18)",
    "decimal(38,19)",
    "decimal(38,20)",
    "decimal(38,21)",
    "decimal(38,22)",
    "decimal(38,23)",
    "decimal(38,24)",
    "decimal(38,25)",
    "decimal(38,26)",
    "decimal(38,27)",
    "decimal(38,28)",
    "decimal(38,29)",
    "decimal(38,30)",
    "decimal(38,31)",
    "decimal(38,32)",
    "decimal(38,33)",
    "decimal(38,34)",
    "decimal(38,35)",
    "decimal(38,36)",
    "decimal(38,37)",
    "decimal(38,38)"
  };

  // Cache a few common parameter name strings for memory efficiency.
  static final String[] commonParamNames =
  {
    "@P1",
    "@P2",
    "@P3",
    "@P4",
    "@P5",
    "@P6",
    "@P7",
    "@P8",
    "@P9",
    "@P10",
    "@P11",
    "@P12",
    "@P13",
    "@P14",
    "@P15",
    "@P16",
    "@P17",
    "@P18",
    "@P19",
    "@P20"
  };

  /**
   * Only the version, the precision and the exception source are fixed here. Every other field is
   * filled by one of the initialize methods. The precision selects between the 28-digit and
   * 38-digit decimal names, and write sends it as the decimal precision byte.
   */
  public TDSRPCParameter(
      int tdsVersion,
      int precision,
      BaseExceptions exceptions)
  {
    this.tdsVersion = tdsVersion;
    this.precision = precision;

    this.exceptions = exceptions;

    this.value = null;
  }

  /**
   * Initializes a parameter built by the driver itself from the given description.
   */
  public final void initializeInternalParam(
      byte tdsType,
      boolean isInput,
      boolean isOutput,
      int maxLength,
      int actualLength,
      int scale,
      Object value)
  {
    this.tdsType = tdsType;
    this.isInput = isInput;
    this.isOutput = isOutput;
    this.maxLength = maxLength;
    this.actualLength = actualLength;
    this.scale = scale;
    this.value = value;

    // Internal parameters carry no name and no type name. nativeTypeNameIndex is left untouched,
    // so the state tracking still sees whatever index was set last.
    nativeTypeName = null;
    paramName = null;
  }

  /**
   * Initializes this parameter from the user's bound parameters.
   *
   * @param netIndex   1-based index of the parameter
   * @param netParams  the bound input and output parameters
   * @param unicode    whether character data is sent as national types
   */
  public final void initializeUserParam(
    int netIndex,
    BaseParameters netParams,
    boolean unicode)
    throws
      SQLException
  {
    // Either entry may be null, for output-only or input-only parameters. At least one of them
    // must be bound, otherwise the sqlType selection below dereferences a null input.
    BaseParameter inBaseParam = netParams.getInput(netIndex);
    BaseParameter outBaseParam = netParams.getOutput(netIndex);

    isInput = (inBaseParam != null);
    isOutput = (outBaseParam != null);

    // Pick out the best sqltype available.
    int sqlType;
    // When the parameter is bound both ways, the registered output type decides the wire type, not
    // the input value's type.
    if (isOutput)
    {
      sqlType = outBaseParam.sqlType;
    }
    else
    {
      sqlType = inBaseParam.sqlType;
    }

    // First cache a nice name for the parameter.
    // The format is @P#, where the # is the position
    // in the params collection.
    if (netIndex > commonParamNames.length)
    {
      // Indexes beyond the cached range are built on demand; for example, netIndex 25 yields
      // "@P25".
      StringBuffer temp = new StringBuffer("@P");
      temp.append(netIndex);
      paramName = temp.toString();
    }
    else
    {
      // netIndex is 1-based: index 7 reuses commonParamNames[6], "@P7". An index of 0 or below
      // would fall outside the array.
      paramName = commonParamNames[netIndex - 1];
    }

    // Next determine the appropriate tds and nativetype to use.
    switch (sqlType)
    {
      case Types.CHAR:
      case Types.VARCHAR:
      case Types.LONGVARCHAR:
      case Types.CLOB:
        // A null input value, or an output-only parameter, skips the value inspection and goes to
        // the else branch. That branch sends a 8000-sized varchar or nvarchar with actualLength
        // -1.
        if (isInput && (((BaseData)inBaseParam).data != null))
        {
          switch (((BaseData)inBaseParam).type)
          {
            case 14:
            case 16:
            case 17:
              UtilDebug.assert_("Unexpected input stream.", false);
              break;

            case 15:  // ascii stream
              // The ascii stream length is taken from the wrapper. Values over 8000 go out as text
              // with a 32-bit length, and all others as varchar(8000).
              actualLength = (int)((BaseInputStreamWrapper)((BaseData)inBaseParam).data).length();
              if (actualLength > 8000)
              {
                nativeTypeNameIndex = TEXT;
                maxLength = MAX_TEXT_BYTES;
                tdsType = 35;
              }
              else
              {
                nativeTypeNameIndex = VARCHAR;
                maxLength = 8000;
                tdsType = -89;
              }
              break;

            case 18:  // character stream
              // The character stream threshold is 4000 because the nvarchar slot holds 4000
              // two-byte characters in its 8000-byte maxLength. For example, 4500 characters
              // become ntext.
              actualLength = (int)((BaseCharacterStreamWrapper)((BaseData)inBaseParam).data).length();
              if (actualLength > 4000)
              {
                nativeTypeNameIndex = NTEXT;
                maxLength = MAX_NTEXT_BYTES;
                tdsType = 99;
              }
              else
              {
                nativeTypeNameIndex = NVARCHAR;
                maxLength = 8000;
                tdsType = -25;
              }
              break;

            case 20:  // clob
              // The clob is always sent as ntext, whatever its length. Its data is replaced by its
              // character stream and the type code becomes 18, so write takes the Reader path with
              // a 32-bit length.
              Clob clob = ((BaseData)inBaseParam).getClob(null, null);
              long clobLength = clob.length();
              if (clobLength > MAX_NTEXT_CHARS)
              {
                // Oversized values are not rejected here.
              }
              actualLength = (int)clobLength;

              maxLength = MAX_NTEXT_BYTES;
              ((BaseData)inBaseParam).data = clob.getCharacterStream();
              ((BaseData)inBaseParam).type = 18;

              nativeTypeNameIndex = NTEXT;
              tdsType = 99;
              break;

            // Any other representation is converted to a String, type code 10. Its length in
            // characters then chooses the type: with unicode, 5000 characters give ntext; without
            // unicode, the same 5000 characters stay varchar because the limit there is 8000.
            default:
              ((BaseData)inBaseParam).data = ((BaseData)inBaseParam).getString(-1, exceptions);
              ((BaseData)inBaseParam).type = 10;
              actualLength = ((String)((BaseData)inBaseParam).data).length();

              if (unicode)
              {
                if (actualLength > 4000)
                {
                  nativeTypeNameIndex = NTEXT;
                  maxLength = MAX_NTEXT_BYTES;
                  tdsType = 99;
                }
                else
                {
                  nativeTypeNameIndex = NVARCHAR;
                  maxLength = 8000;
                  tdsType = -25;
                }
              }
              else
              {
                if (actualLength > 8000)
                {
                  nativeTypeNameIndex = TEXT;
                  maxLength = MAX_TEXT_BYTES;
                  tdsType = 35;
                }
                else
                {
                  nativeTypeNameIndex = VARCHAR;
                  maxLength = 8000;
                  tdsType = -89;
                }
              }
              break;
          }
        }
        else
        {
          // This -1 reaches writeLength as a 16-bit length when the value is null.
          actualLength = -1;

          if (unicode)
          {
            nativeTypeNameIndex = NVARCHAR;
            maxLength = 8000;
            tdsType = -25;
          }
          else
          {
            nativeTypeNameIndex = VARCHAR;
            maxLength = 8000;
            tdsType = -89;
          }
        }
        break;

      case Types.BINARY:
      case Types.VARBINARY:
      case Types.LONGVARBINARY:
      case Types.BLOB:
        if (isInput && (((BaseData)inBaseParam).data != null))
        {
          switch (((BaseData)inBaseParam).type)
          {
            case 16:
            case 17:
              UtilDebug.assert_("Unexpected input stream.", false);
              break;

            // Binary stream codes 14 and 15 are sized from the wrapper's length. Over 8000 bytes
            // gives image with a 32-bit length; otherwise varbinary(8000).
            case 14:
            case 15:
              actualLength = (int)((BaseInputStreamWrapper)((BaseData)inBaseParam).data).length();
              if (actualLength > 8000)
              {
                nativeTypeNameIndex = IMAGE;
                tdsType = 34;
                maxLength = MAX_IMAGE_BYTES;
              }
              else
              {
                nativeTypeNameIndex = VARBINARY;
                tdsType = -91;
                maxLength = 8000;
              }
              break;

            case 18:
              UtilDebug.assert_("Unexpected input stream.", false);
              break;

            case 19:  // blob
              // The blob is always sent as image. Its data becomes its binary stream with type
              // code 14, which write streams using the wrapper's length.
              Blob blob = ((BaseData)inBaseParam).getBlob(null, null);
              long blobLength = blob.length();
              if (blobLength > MAX_IMAGE_BYTES)
              {
                // Oversized values are not rejected here.
              }
              actualLength = (int)blobLength;

              maxLength = MAX_IMAGE_BYTES;
              ((BaseData)inBaseParam).data = blob.getBinaryStream();
              ((BaseData)inBaseParam).type = 14;

              nativeTypeNameIndex = IMAGE;
              tdsType = 34;
              break;

            // Any other value is converted to a byte array, type code 2. For example, 9000 bytes
            // become image, while 100 bytes become varbinary.
            default:
              ((BaseData)inBaseParam).data = ((BaseData)inBaseParam).getBytes(-1, exceptions);
              ((BaseData)inBaseParam).type = 2;

              actualLength = ((byte[])((BaseData)inBaseParam).data).length;
              if (actualLength > 8000)
              {
                nativeTypeNameIndex = IMAGE;
                tdsType = 34;
                maxLength = MAX_IMAGE_BYTES;
              }
              else
              {
                nativeTypeNameIndex = VARBINARY;
                tdsType = -91;
                maxLength = 8000;
              }
              break;
          }
        }
        else
        {
          // A null or output-only binary value declares varbinary(8000) and carries length -1.
          actualLength = -1;
          nativeTypeNameIndex = VARBINARY;
          maxLength = 8000;  // Default for sending a blank varbinary.
          tdsType = -91;
        }
        break;

      case Types.DATE:
      case Types.TIME:
      case Types.TIMESTAMP:
        // The datetime description is set first so that the string fallback below can overwrite it
        // when the value will not convert.
        nativeTypeNameIndex = DATETIME;
        maxLength = 8;
        tdsType = 111;

        if (isInput && (((BaseData)inBaseParam).data != null))
        {
          try
          {
            // Try to use the direct client value.
            ((BaseData)inBaseParam).data = inBaseParam.getTimestamp(exceptions);
            ((BaseData)inBaseParam).type = 13;
            // Eight bytes, matching the two 32-bit integers that write emits for type 111.
            actualLength = 8;
          }
          catch (SQLException sqle)
          {
            // Fall back to a clumsy but workable string format.
            ((BaseData)inBaseParam).data = ((BaseData)inBaseParam).getString(23, exceptions);
            ((BaseData)inBaseParam).type = 10;
            actualLength = ((String)((BaseData)inBaseParam).data).length();

            if (unicode)
            {
              actualLength = -1;
              nativeTypeNameIndex = NVARCHAR;
              maxLength = 8000;
              tdsType = -25;
            }
            else
            {
              actualLength = -1;
              nativeTypeNameIndex = VARCHAR;
              maxLength = 8000;
              tdsType = -89;
            }
          }

          // Range validation runs only when the Timestamp conversion succeeded, since only then
          // does data hold a Timestamp.
          if (tdsType == 111)
          {
            // Range-check the value.  Invalid dates will throw here.
            TDSDateTime.validateTimestamp(
              exceptions,
              (Timestamp)((BaseData)inBaseParam).data);
          }
        }
        else
        {
          // A null date is written as a one-byte length of 0.
          actualLength = 0;
        }
        break;

      case Types.DECIMAL:
      case Types.NUMERIC:
        // Scale in and out can be specified for a decimal.
        int outScale = isOutput ? outBaseParam.scale : 0;
        int inScale;

        if (isInput && (((BaseData)inBaseParam).data != null))
        {
          // 17 is one sign byte plus the 16 magnitude bytes that write emits for type 106.
          this.actualLength = 17;
          ((BaseData)inBaseParam).data = ((BaseData)inBaseParam).getBigDecimal(exceptions);
          ((BaseData)inBaseParam).type = 8;

          inScale = ((BigDecimal)((BaseData)inBaseParam).data).scale();
          // The scale is only ever raised. Input 1.5 (scale 1) with output scale 3 becomes 1.500
          // with scale 3. Input 1.2345 with output scale 2 keeps scale 4, so setScale never has to
          // round.
          if (outScale > inScale)
          {
            // Extend the value to the output scale.
            this.scale = outScale;
            ((BaseData)inBaseParam).data = ((BigDecimal)((BaseData)inBaseParam).data).setScale(this.scale);
          }
          else
          {
            // Keep the input scale; never scale down.
            this.scale = inScale;
          }
        }
        else
        {
          this.actualLength = 0;
          // With no input value, only the output scale counts, and it is kept at 0 or above.
          this.scale = Math.max(outScale, 0);
        }

        // Scales above the connection's precision have no type name to index.
        if (this.scale > ((precision == 28) ? 28 : 38))
        {
          // An output parameter may have no input value to name.
          String[] args = {String.valueOf(isInput ? ((BaseData)inBaseParam).data : null)};
          // With precision 28, scale 30 throws here; any precision other than 28 allows up to 38.
          // For an output-only parameter the message argument becomes the string "null".
          throw exceptions.getException(7013, args);
        }

        // Pick the type name for the connection's precision and this scale.
        nativeTypeNameIndex = (precision == 28) ? DECIMAL_28 : DECIMAL_38;
        // For example, precision 38 and scale 5 give 43 + 5 = 48, which is "decimal(38,5)".
        nativeTypeNameIndex += this.scale;
        maxLength = 17;
        tdsType = 106;
        break;

      case Types.INTEGER:
        if (isInput && ((BaseData)inBaseParam).data != null)
        {
          // The value is converted only when it is not already type code 4. This ensures write can
          // cast it to Integer for the four-byte INTN path.
          if (((BaseData)inBaseParam).type != 4)
          {
            ((BaseData)inBaseParam).data =
              new Integer(((BaseData)inBaseParam).getInteger(exceptions));
            ((BaseData)inBaseParam).type = 4;
          }
          actualLength = 4;
        }
        else
        {
          actualLength = 0;
        }
        nativeTypeNameIndex = INT;
        maxLength = 4;
        tdsType = 38;
        break;

      case Types.DOUBLE:
      case Types.FLOAT:
        if (isInput && ((BaseData)inBaseParam).data != null)
        {
          // The value is boxed as a Double so that the FLOATN path in write reads 8 bytes.
          if (((BaseData)inBaseParam).type != 7)
          {
            ((BaseData)inBaseParam).data =
              new Double(((BaseData)inBaseParam).getDouble(exceptions));
            ((BaseData)inBaseParam).type = 7;
          }
          actualLength = 8;
        }
        else
        {
          actualLength = 0;
        }
        nativeTypeNameIndex = FLOAT;
        maxLength = 8;
        tdsType = 109;
        break;

      case Types.REAL:
        if (isInput && ((BaseData)inBaseParam).data != null)
        {
          // The value is boxed as a Float so that the FLOATN path in write reads 4 bytes.
          if (((BaseData)inBaseParam).type != 6)
          {
            ((BaseData)inBaseParam).data =
              new Float(((BaseData)inBaseParam).getFloat(exceptions));
            ((BaseData)inBaseParam).type = 6;
          }
          actualLength = 4;
        }
        else
        {
          actualLength = 0;
        }
        nativeTypeNameIndex = REAL;
        maxLength = 4;
        tdsType = 109;
        break;

      case Types.BIGINT:
        // Only when tdsVersion is above 1 is bigint sent as an eight-byte INTN. Otherwise the
        // value travels as a varchar string.
        if (tdsVersion > 1)
        {
          if (isInput && ((BaseData)inBaseParam).data != null)
          {
            if (((BaseData)inBaseParam).type != 5)
            {
              ((BaseData)inBaseParam).data =
                new Long(((BaseData)inBaseParam).getLong(exceptions));
              ((BaseData)inBaseParam).type = 5;
            }
            actualLength = 8;
          }
          else
          {
            actualLength = 0;
          }
          nativeTypeNameIndex = BIGINT;
          tdsType = 38;
          maxLength = 8;
          break;
        }
        else
        {
          // Older TDS versions get the value as a string.
          if (isInput && ((BaseData)inBaseParam).data != null)
          {
            if (((BaseData)inBaseParam).type != 5)
            {
              ((BaseData)inBaseParam).data =
              new Long(((BaseData)inBaseParam).getLong(exceptions));
              ((BaseData)inBaseParam).type = 5;
            }
            ((BaseData)inBaseParam).data = ((BaseData)inBaseParam).getString(-1, exceptions);
            ((BaseData)inBaseParam).type = 10;
            actualLength = ((String)((BaseData)inBaseParam).data).length();
          }
          else
          {
            actualLength = -1;
          }

          nativeTypeNameIndex = VARCHAR;
          maxLength = 8000;
          tdsType = -89;
          break;
        }

      case Types.SMALLINT:
        if (isInput && ((BaseData)inBaseParam).data != null)
        {
          // The value is boxed as a Short to match the two-byte INTN branch in write.
          if (((BaseData)inBaseParam).type != 3)
          {
            ((BaseData)inBaseParam).data =
              new Short(((BaseData)inBaseParam).getShort(exceptions));
            ((BaseData)inBaseParam).type = 3;
          }
          actualLength = 2;
        }
        else
        {
          actualLength = 0;
        }
        nativeTypeNameIndex = SMALLINT;
        maxLength = 2;
        tdsType = 38;
        break;

      case Types.TINYINT:
        if (isInput && ((BaseData)inBaseParam).data != null)
        {
          // The value is boxed as a Byte to match the one-byte INTN branch in write.
          if (((BaseData)inBaseParam).type != 1)
          {
            ((BaseData)inBaseParam).data =
              new Byte(((BaseData)inBaseParam).getByte(exceptions));
            ((BaseData)inBaseParam).type = 1;
          }
          actualLength = 1;
        }
        else
        {
          actualLength = 0;
        }
        nativeTypeNameIndex = TINYINT;
        maxLength = 1;
        tdsType = 38;
        break;

      case Types.BIT:
        if (isInput && ((BaseData)inBaseParam).data != null)
        {
          if (((BaseData)inBaseParam).type != 9)
          {
            ((BaseData)inBaseParam).data =
              new Boolean(((BaseData)inBaseParam).getBoolean(exceptions));
            ((BaseData)inBaseParam).type = 9;
          }
          actualLength = 1;
        }
        else
        {
          actualLength = 0;
        }
        nativeTypeNameIndex = BIT;
        maxLength = 1;
        // BIT uses type 104, for which write always sends a length of 1 and then 0 or 1.
        tdsType = 104;
        break;

      default:
        // Unsupported SQL type.
        throw exceptions.getException(6022);
    }

    // value shares the reference to the input's possibly converted data. Output-only parameters
    // send null, which write turns into a bare length prefix.
    if (isInput)
      value = ((BaseData)inBaseParam).data;
    else
      value = null;

    // Set some string for display in exceptions.
    nativeTypeName = nativeTypeNames[nativeTypeNameIndex];
    // The type name is display text, for example "int OUTPUT" or "decimal(28,2) OUTPUT".
    if (isOutput)
      nativeTypeName = nativeTypeName + " OUTPUT";
  }

  /**
   * Writes, in order: a zero byte, the status flags, the type byte, the max length, decimal
   * precision and scale when applicable, the collation when applicable, and then the value or a
   * null length.
   */
  final void write(
      TDSConnection connection,
      SQLServerByteOrderedDataWriter writer)
      throws UtilException, SQLException
  {
    // A zero byte precedes the status flags.
    writer.writeInt8(0);

    // Status flags: 1 = OUTPUT
    int nbcValue = 0;
    if (isOutput)
      nbcValue |= 1;
    // For example, an output parameter writes 1 and an input-only parameter writes 0.
    writer.writeInt8(nbcValue);

    // Type
    writer.writeInt8(tdsType);
    // The width of the declared length depends on the type. INTN with maxLength 4 writes the
    // single byte 4, while image writes four bytes.
    writeLength(connection, writer, maxLength);

    if (tdsType == 106 || tdsType == 108)
    {
      // This is the connection precision given to the constructor, not the number of digits in the
      // value.
      writer.writeInt8(precision);
      writer.writeInt8(scale);
    }

    // Collation bytes are written only when the connection reports TDS version 2 and the type is
    // one of the listed character types.
    if (connection.getTDSVersion() == 2)
    {
      if (tdsType == -81 ||
          tdsType == -89 ||
          tdsType == 35 ||
          tdsType == -17 ||
          tdsType == -25 ||
          tdsType == 99)
      {
        // Character types carry the server collation.
        writer.writeBytes(connection.getSQLCollation());
      }
    }

    // Actual value
    if (value != null)
    {
      switch (tdsType)
      {
        case 34:  // IMAGETYPE
          if (value instanceof InputStream)
          {
            // Streams are sized from the wrapper's length; byte arrays use actualLength, set from
            // the array length during initialization.
            writer.writeStreamWithLength32((InputStream)value, (int)((BaseInputStreamWrapper)value).length());
          }
          else
          {
            writer.writeInt32(actualLength);
            writer.writeBytes((byte[])value);
          }
          break;

        case -91:  // VARBINARYTYPE
        case -83:  // BINARYTYPE
          if (value instanceof InputStream)
          {
            writer.writeStreamWithLength16((InputStream)value, (int)((BaseInputStreamWrapper)value).length());
          }
          else
          {
            writer.writeInt16(actualLength);
            writer.writeBytes((byte[])value);
          }
          break;

        case -89:  // VARCHARTYPE
          // Non-Unicode types switch the writer to the connection's non-Unicode transliterator.
          // The Unicode one is put back once the value is written.
          writer.transliterator = connection.nonUnicodeTransliterator;
          if (value instanceof String)
          {
            writer.writeStringWithLength16((String) value);
          }
          else
          {
            writer.writeAsciiStreamWithLength16((InputStream)value, (int)((BaseInputStreamWrapper)value).length());
          }
          writer.transliterator = connection.unicodeTransliterator;
          break;

        case 35:  // TEXTTYPE
          writer.transliterator = connection.nonUnicodeTransliterator;

          if (value instanceof String)
          {
            writer.writeStringWithLength32((String) value);
          }
          else
          {
            writer.writeAsciiStreamWithLength32((InputStream)value, (int)((BaseInputStreamWrapper)value).length());
          }

          writer.transliterator = connection.unicodeTransliterator;
          break;

        case 38:  // INT N type.
          // A length byte is written, and then the value in that many bytes. For example, length 2
          // expects a Short.
          writer.writeInt8(actualLength);
          if (actualLength == 1)
          {
            writer.writeInt8(((Byte)value).byteValue());
            break;
          }
          else if (actualLength == 2)
          {
            writer.writeInt16(((Short)value).shortValue());
            break;
          }
          else if (actualLength == 4)
          {
            writer.writeInt32(((Integer)value).intValue());
            break;
          }
          else if (actualLength == 8)
          {
            writer.writeInt64(((Long)value).longValue());
            break;
          }

          // Any length other than 1, 2, 4 or 8 reaches this assert, which is expected to hold only
          // for 0.
          UtilDebug.assert_("Unexpected TDS_INTN actualLength defined", actualLength == 0);
          break;

        // Fixed-width types 48, 52, 56, 62 and 127 are never chosen by initializeUserParam. They
        // can only come from initializeInternalParam, and writeLength writes no prefix for them.
        case 48:  // INT1 type
          writer.writeInt8(((Byte)value).byteValue());
          break;

        case 52: // INT2 type
          writer.writeInt16(((Short)value).shortValue());
          break;

        case 56:  // INT4 type
          writer.writeInt32(((Integer)value).intValue());
          break;

        case 127:  // INT8 type
          writer.writeInt64(((Long)value).longValue());
          break;

        case -25:  // NVARCHARTYPE
          if (value instanceof String)
          {
            writer.writeStringAsUCS2WithLength16((String) value);
          }
          else
          {
            // Non-String values are streamed from a Reader, sized by the character stream
            // wrapper's length.
            writer.writeReaderWithLength16((Reader)value, (int)((BaseCharacterStreamWrapper)value).length());
          }
          break;

        case 99:  // NTEXTTYPE
          if (value instanceof String)
          {
            writer.writeStringAsUCS2WithLength32((String)value);
          }
          else
          {
            writer.writeReaderWithLength32((Reader)value, (int)((BaseCharacterStreamWrapper)value).length());
          }
          break;

        case 108: // DECNTYPE
        case 106: // NUMERIC
          {
            writer.writeInt8(actualLength);
            int signum = ((BigDecimal)value).signum();
            // The sign byte is 0 for negative values and 1 for zero or positive ones.
            writer.writeInt8(signum == -1 ? 0 : 1);

            // Unscaled magnitude as up to 16 little-endian bytes.
            BigDecimal bd = ((BigDecimal)value).abs();
            // For example, -12.34 has abs 12.34 and scale 2, which becomes 1234 = 0x04D2. The
            // big-endian bytes {04, D2} are reversed to {D2, 04}.
            bd = bd.movePointRight(bd.scale());
            byte[] fourByteIntegers = bd.toBigInteger().toByteArray();
            UtilByteArray.reverse(fourByteIntegers);

            // A magnitude whose two's-complement form needs more than 16 bytes cannot fit the
            // fixed field, so exception 7013 is raised.
            if(fourByteIntegers.length>16)
            {
              String[] args = {((BigDecimal)value).toString()};
              throw exceptions.getException(7013, args);
            }
            // The little-endian magnitude is zero-extended to exactly 16 bytes, so every decimal
            // value occupies the 17 bytes declared by actualLength.
            byte[] padded = UtilByteArray.allocate(16, (byte) 0);
            System.arraycopy(fourByteIntegers, 0, padded, 0, fourByteIntegers.length);

            writer.writeBytes(padded);
            break;
          }

        case 109:  // FLOATN type.
          writer.writeInt8(actualLength);

          // REAL parameters carry length 4 and a Float; FLOAT and DOUBLE parameters carry length 8
          // and a Double.
          if (actualLength == 4)
          {
            writer.writeIEEE32BitFloat(((Float)value).floatValue());
            break;
          }
          else if (actualLength == 8)
          {
            writer.writeIEEE64BitDouble(((Double)value).doubleValue());
            break;
          }

          UtilDebug.assert_("Unexpected TDS_FLTN actualLength defined",false);
          break;

        case 62:  // FLT8 type
          writer.writeIEEE64BitDouble(((Double)value).doubleValue());
          break;

        case 111:  // DATETIMN
          {
            // TDSDateTime splits the Timestamp into two ints. These follow the length byte 8 as
            // two 32-bit values.
            int[] dateParts = TDSDateTime.toDaysFraction((Timestamp)value);

            writer.writeInt8(actualLength);
            writer.writeInt32(dateParts[0]);
            writer.writeInt32(dateParts[1]);
          }
          break;

        case 104:  // BITN type
          // The length is fixed at 1, followed by 1 for true and 0 for false.
          writer.writeInt8(1);
          writer.writeInt8(((Boolean)value).booleanValue() ? 1 : 0);
          break;

        default:
          UtilDebug.assert_("Unexpected tdsType", false);
      }
    }
    else
    {
      // A null value is sent as actualLength in the type's own length width. For example, varchar
      // writes -1 as 16 bits, and INTN or DATETIMN writes 0 as one byte.
      writeLength(connection, writer, actualLength);
    }
  }

  /**
   * Writes a length in the width that the current tdsType uses. It serves both the declared max
   * length and the null-value length, so both always share one encoding.
   */
  private void writeLength(
      TDSConnection connection,
      SQLServerByteOrderedDataWriter writer,
      int length)
    throws UtilException
  {
    // Note:  Only the types we generate are handled.
    switch (tdsType)
    {
      case -91:  // VARBINARYTYPE
      case -89:  // VARCHARTYPE
      case -83:  // BINARYTYPE
        // Two-byte lengths cover every value up to the 8000 limit used for these types.
        writer.writeInt16(length);
        break;

      case -25:  // NVARCHARTYPE
        writer.writeInt16(length);
        break;

      case 34:  // IMAGETYPE
      case 35:  // TEXTTYPE
        // Image and text use 32-bit lengths, matching their Integer.MAX_VALUE limits.
        writer.writeInt32(length);
        break;

      case 38:  // INT N type.
      case 104:  // BITN type
      case 106:  // NUMERIC
      case 108:  // DECNTYPE
      case 109:  // FLOATN type.
      case 111:  // DATETIMN
        // Nullable fixed-size types need only a one-byte length, since at most 17 is used.
        writer.writeInt8(length);
        break;

      // These fixed-size types have no length prefix at all.
      case 48:  // INT1
      case 50:  // BIT
      case 52:  // INT2
      case 56:  // INT4
      case 61:  // DATETIME
      case 62:  // FLT8
      case 127:  // INT8
        // No need for any length  - Fixed size
        break;

      case 99:  // NTEXTTYPE
        writer.writeInt32(length);
        break;

      default:
        UtilDebug.assert_("Unexpected tdsType", false);
    }
  }

  /**
   * Both indexes start at zero, the BIT slot, until they are first set. The result is true only
   * when the type chosen by the latest initialization differs from the one stored by recordState.
   */
  final boolean hasStateChanged()
  {
    // Changed if the native type differs from the one last recorded.
    if (describedNativeTypeNameIndex != nativeTypeNameIndex)
    {
      return true;
    }
    return false;
  }

  /**
   * Saves the current index so that later hasStateChanged calls compare against it. Intended to
   * run once the current type has been used to describe the parameter.
   */
  final void recordState()
  {
    // Remember the native type last described to the server.
    describedNativeTypeNameIndex = nativeTypeNameIndex;
  }
}
