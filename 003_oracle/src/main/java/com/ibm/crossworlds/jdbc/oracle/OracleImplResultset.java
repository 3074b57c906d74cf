package com.ibm.crossworlds.jdbc.oracle;

import com.ibm.crossworlds.jdbc.base.BaseData;
import com.ibm.crossworlds.jdbc.base.BaseImplBlob;
import com.ibm.crossworlds.jdbc.base.BaseImplClob;
import com.ibm.crossworlds.jdbc.base.BaseImplResultSet;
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

/**
 * Result set over an OracleImplStatement. Every getData call fills the same BaseData object, so a
 * caller must read the value before the next call overwrites it.
 */
public class OracleImplResultset extends BaseImplResultSet {

  private static String footprint = "$Revision:   3.7.1.0  $";

  private short ResultSetsOraCid = 0; // needed for closing the Resultset
  private int RSIndex;
  private BaseData reusablebasedata; // an object to avoid new BaseData everytime
  /**
   * Set on the first fetchAtPosition call. Character conversions in getData dereference it, so a
   * row must be fetched before reading character columns.
   */
  private UtilTransliterator ut;

  public int getColumnAccess() {
    return 2;
  }

  protected boolean setupForNextResultSetInMultipleResult() throws SQLException {
    return true;
  }

  //////////// Constructor ////////////
  /**
   * Constructor for OracleImplResultset.
   */
  public OracleImplResultset(short myCid, int idx) {
    super();
    RSIndex = idx;
    reusablebasedata = new BaseData(null);
    ResultSetsOraCid = myCid;
  }

  ///////////////////////////////////////
  public void writeBlob(RandomAccessFile raf, BaseImplBlob iBlob) throws SQLException, IOException {
    // super.implStatement -> the statement from which this was returned
    OracleImplBlob oraIBlob = (OracleImplBlob) iBlob;
    raf.write(oraIBlob.bloblocator);    
    raf.writeBoolean(oraIBlob.CheckIsBFILE());
  }

  public BaseImplBlob readBlob(RandomAccessFile raf) throws SQLException, IOException {
    // super.implStatement -> the statement on which the readBlob was performed
    byte[] blobLocator = new byte[86];
    raf.read(blobLocator);
    return new OracleImplBlob(blobLocator, (OracleImplStatement) super.implStatement, raf.readBoolean());
  }

  public void writeClob(RandomAccessFile raf, BaseImplClob iClob) throws SQLException, IOException {
    // super.implStatement -> the statement from which this was returned
    OracleImplClob oraIClob = (OracleImplClob) iClob;
    raf.write(oraIClob.cloblocator);
  }

  public BaseImplClob readClob(RandomAccessFile raf) throws SQLException, IOException {
    // super.implStatement -> the statement on which the readClob was performed
    byte[] clobLocator = new byte[86];
    raf.read(clobLocator);
    return new OracleImplClob(clobLocator, (OracleImplStatement) super.implStatement);
  }

  ///////////// Data Conversion Functions ///////////////////
  // which Column[] of Statement will be used CurrentRSDescription[RSIndex]

  public BaseData getData(int columnIndex, int targetType)
    throws SQLException {
    OracleImplStatement iStmt = (OracleImplStatement) super.implStatement;

    OracleColumn column = (OracleColumn) iStmt.CurrentRSDescriptions[RSIndex].get(columnIndex);

    // A nonzero indicator marks a NULL column value.
    if (column.indicator != 0) {
      // Special DatabaseMetaData case
      if (iStmt.databaseMetaDataResultSet != 0) {

        // for these metadata result sets a NULL in column 1 is returned as an empty string
        if ((columnIndex == 1) &&
          ((iStmt.databaseMetaDataResultSet == 1) ||
            (iStmt.databaseMetaDataResultSet == 2) ||
            (iStmt.databaseMetaDataResultSet == 5) ||
            (iStmt.databaseMetaDataResultSet == 6) ||
            (iStmt.databaseMetaDataResultSet == 16) ||
            (iStmt.databaseMetaDataResultSet == 9) ||
            (iStmt.databaseMetaDataResultSet == 14) ||
            (iStmt.databaseMetaDataResultSet == 12) ||
            (iStmt.databaseMetaDataResultSet == 11) ||
            (iStmt.databaseMetaDataResultSet == 10) ||
            (iStmt.databaseMetaDataResultSet == 8) ||
            (iStmt.databaseMetaDataResultSet == 13)))
        {
          // Column 1 of these metadata result sets is returned as an empty string instead of NULL.
          reusablebasedata.setData(10, "");
          return reusablebasedata;
        }
        // for these metadata result sets a NULL in column 5 is returned as an empty string
        if ((columnIndex == 5) &&
          ((iStmt.databaseMetaDataResultSet == 12) ||
            (iStmt.databaseMetaDataResultSet == 11) ||
            (iStmt.databaseMetaDataResultSet == 10)))
        {
          reusablebasedata.setData(10, "");
          return reusablebasedata;
        }
      } // end of special DatabaseMetaData case

      // the column value is NULL
      reusablebasedata.setData(targetType, null);
      return reusablebasedata;
    }

    // convert the column's native Oracle type to the requested target type
    switch (column.OCINativeType) {
      case 1:
      case 2:
      case 6:
      case 11:
      case 96:
      case 104:
        try {
          try {
            switch (targetType) {
              case 4:
                // Numeric targets parse the column's text. Text that is not a valid number throws
                // NumberFormatException, which the UtilException handler does not catch.
                reusablebasedata.setData(4, new Integer(new String(column.data, "Cp1252")));
                break;
              case 6:
                reusablebasedata.setData(6, new Float(new String(column.data, "Cp1252")));
                break;
              case 7:
                reusablebasedata.setData(7, new Double(new String(column.data, "Cp1252")));
                break;
              case 8:
                reusablebasedata.setData(8, new BigDecimal(new String(column.data, "Cp1252")));
                break;
              default:
                // Non-numeric targets decode through the transliterator rather than Cp1252.
                reusablebasedata.setData(10, ut.decode(column.data, 0, column.data.length));
                break;
            }
          } catch (UnsupportedEncodingException e) {
            // fall back to the platform default encoding
            switch (targetType) {
              case 4:
                reusablebasedata.setData(4, new Integer(new String(column.data)));
                break;
              case 6:
                reusablebasedata.setData(6, new Float(new String(column.data)));
                break;
              case 7:
                reusablebasedata.setData(7, new Double(new String(column.data)));
                break;
              case 8:
                reusablebasedata.setData(8, new BigDecimal(new String(column.data)));
                break;
              default:
                reusablebasedata.setData(10, ut.decode(column.data, 0, column.data.length));
                break;
            }
          }
        } catch (UtilException e) {
          throw iStmt.comm.exceptions.getException(e);
        }
        break;
      case 8:
        // LONG is returned as a character reader
        try {
          StringReader stringReader = new StringReader(ut.decode(column.data, 0, column.data.length));
          reusablebasedata.setData(18, stringReader);
        } catch (UtilException e) {
          throw iStmt.comm.exceptions.getException(e);
        }
        break;

      case 12:
        switch (targetType) {
          case 11:
            // version for jdbc users
            reusablebasedata.setData(11, ORADate2RealJDBCDate(column.data));
            break;
          default:
            // version for data xfer
            reusablebasedata.setData(13, ORADate2JDBCDate(column.data));
            break;
        }
        break;

      case 23: {
        // RAW
        byte[] lbd = new byte[column.data.length];
        // The caller receives its own copy, so changes to it do not reach column.data.
        System.arraycopy(column.data, 0, lbd, 0, column.data.length);
        reusablebasedata.setData(2, lbd);
        break;
      }
      case 24: {
        // LONG RAW
        ByteArrayInputStream bais = new ByteArrayInputStream(column.data);
        reusablebasedata.setData(14, bais);
        break;
      }

      case 112:
        reusablebasedata.setData(20,
          new OracleImplClob(column.data, iStmt));
        break;
      case 113:
        reusablebasedata.setData(19,
          new OracleImplBlob(column.data, iStmt));
        break;
      case 114:
        // BFILE
        reusablebasedata.setData(19,
          new OracleImplBlob(column.data, iStmt, true));
        break;

      case 180:
      case 231:
        // version for data xfer
        reusablebasedata.setData(13, ORATimestamp2JDBCDate(column.data));
        break;

      case 181: {
        // shifted by the session time zone offset
        ORATimestamp2JDBCDate(column.data);
        // The session offset is added to the decoded instant. For example, an offset of 3600000
        // moves the value one hour later.
        long lSessTZOffset = ((OracleImplConnection) super.implStatement.implConnection).SessionTimeZoneOffsetMillis;
        Timestamp ts = new Timestamp(
          ORATimestamp2JDBCDate(column.data).getTime()
          + lSessTZOffset
        );
        reusablebasedata.setData(13, ts);
        break;
      }

      // Other native types leave the shared BaseData unchanged, so it still holds the previous
      // call's value.
      default:
        break;
    }

    return reusablebasedata;
  } /* end of getData */

  // Converts from Oracle's DATE Format to TimeStamp
  public static Timestamp ORADate2JDBCDate(byte[] datavalue) {
    // Java bytes are signed, so values 128..255 arrive negative; adding 256 restores them. Bytes
    // 2..6 stay below 128 and are used as they are.
    int b0 = (datavalue[0] >= 0) ? ((int) datavalue[0]) : (256 + datavalue[0]);
    int b1 = (datavalue[1] >= 0) ? ((int) datavalue[1]) : (256 + datavalue[1]);

    // Century and year-of-century are each stored plus 100. For example, 120,124 gives 20*100 + 24
    // = 2024. The constructor wants year - 1900 and a 0-based month. Hour, minute and second are
    // stored plus 1, so a stored 1 means 0.
    return new Timestamp(((b0 - 100) * 100) + (b1 - 100) - 1900,
      datavalue[2] - 1,
      datavalue[3],
      datavalue[4] - 1,
      datavalue[5] - 1,
      datavalue[6] - 1,
      0);
  }

  // Converts from Oracle's DATE Format to Date (loosing the HH:MM:SS)
  public static Date ORADate2RealJDBCDate(byte[] datavalue) {
    int b0 = (datavalue[0] >= 0) ? ((int) datavalue[0]) : (256 + datavalue[0]);
    int b1 = (datavalue[1] >= 0) ? ((int) datavalue[1]) : (256 + datavalue[1]);

    return new Date(((b0 - 100) * 100) + (b1 - 100) - 1900,
      datavalue[2] - 1,
      datavalue[3]);
  }

  // Converts from Oracle's TIMESTAMP Format to TimeStamp
  public static Timestamp ORATimestamp2JDBCDate(byte[] datavalue) {
    int b0 = (datavalue[0] >= 0) ? ((int) datavalue[0]) : (256 + datavalue[0]);
    int b1 = (datavalue[1] >= 0) ? ((int) datavalue[1]) : (256 + datavalue[1]);

    // Same year encoding as DATE: 120,124 gives 2024.
    int year = ((b0 - 100) * 100) + (b1 - 100);
    int nanoso = 0;
    // A 7-byte value has no fraction and gives 0 nanoseconds. A longer value must have at least 11
    // bytes.
    if (datavalue.length > 7) {
      int b7 = (datavalue[7] >= 0) ? ((int) datavalue[7]) : (256 + datavalue[7]);
      int b8 = (datavalue[8] >= 0) ? ((int) datavalue[8]) : (256 + datavalue[8]);
      int b9 = (datavalue[9] >= 0) ? ((int) datavalue[9]) : (256 + datavalue[9]);
      int b10 = (datavalue[10] >= 0) ? ((int) datavalue[10]) : (256 + datavalue[10]);
      // Bytes 7..10 are a big-endian nanosecond count. For example, 0,0,3,232 gives 1000 ns.
      nanoso = (b7 << 24) + (b8 << 16) + (b9 << 8) + b10;
    }

    return new Timestamp(year - 1900,
      datavalue[2] - 1,
      datavalue[3],
      datavalue[4] - 1,
      datavalue[5] - 1,
      datavalue[6] - 1,
      nanoso);
  }


  ///////////////////////////////////////////////////
  public boolean fetchAtPosition(int position) throws SQLException {
    boolean res;
    OracleImplStatement iStmt = (OracleImplStatement) super.implStatement;

    // lazily obtain the transliterator used to decode character data
    if (null == ut) {
      ut = iStmt.comm.getReader().getTransliterator();
    }

    res = iStmt.fetchNext(RSIndex);
    return res;
  }

  public void close() throws SQLException {
    OracleImplStatement iStmt = (OracleImplStatement) super.implStatement;
    // Resetting the id to 0 makes a second close do nothing. A result set built with id 0 never
    // calls closeResultset.
    if (ResultSetsOraCid != 0) {
      iStmt.closeResultset(ResultSetsOraCid, RSIndex);
      ResultSetsOraCid = 0;
    }
  }
}
