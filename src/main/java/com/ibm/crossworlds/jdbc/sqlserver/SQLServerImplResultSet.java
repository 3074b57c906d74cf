package com.ibm.crossworlds.jdbc.sqlserver;

import com.ibm.crossworlds.jdbc.base.BaseData;
import com.ibm.crossworlds.jdbc.base.BaseImplResultSet;
import com.ibm.crossworlds.jdbc.base.BaseInputStreamWrapper;
import com.ibm.crossworlds.jdbc.sqlserver.tds.TDSRequest;
import com.ibm.crossworlds.util.UtilException;
import com.ibm.crossworlds.util.UtilPagedTempBuffer;

import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;

/**
 * Rows of a result set read from the reply as they are fetched, each row whole into reused
 * column holders, so columns may be read in any order. Objects are cached by the connection.
 */
public class SQLServerImplResultSet extends BaseImplResultSet {
  private static String footprint = "$Revision:   1.0.0.0  $";

  /** the request whose reply holds the rows; null once closed */
  TDSRequest request;
  /** the values of the current row */
  SQLServerColumn[] columns = new SQLServerColumn[0];
  /** true once the rows have ended */
  private boolean done;

  /** Starts on the rows of the request's current result set; resets a reused object. */
  public void initialize(TDSRequest request) {
    this.request = request;
    done = false;
    int count = request.getColumnCount();
    if (columns.length < count) {
      SQLServerColumn[] grown = new SQLServerColumn[count];
      System.arraycopy(columns, 0, grown, 0, columns.length);
      for (int i = columns.length; i < count; i++) grown[i] = new SQLServerColumn();
      columns = grown;
    }
  }

  public int getColumnAccess() {
    return 2;
  }

  /** Always the next row. */
  public boolean fetchAtPosition(int position) throws SQLException {
    if (!done && request.fetchRow(columns)) return true;
    done = true;
    return false;
  }

  /** Text and image values come from the column's paged buffer: image as a stream, text decoded. */
  public BaseData getData(int column, int targetType) throws SQLException {
    SQLServerColumn c = columns[column - 1];
    BaseData data = c.getColumnBaseDataObject();
    if (!c.isLongColumn() || c.getData() == null) {
      data.setData(c.baseDataType, c.getData());
      return data;
    }
    UtilPagedTempBuffer buffer = (UtilPagedTempBuffer) c.getData();
    InputStream in = buffer.getInputStream();
    if (c.getTDSType() == 34) {
      data.setData(14, new BaseInputStreamWrapper(in, buffer.getSize()));
      return data;
    }
    try {
      byte[] bytes = in.readAllBytes();
      data.setData(10, c.nonUnicodeCharTransliterator.decode(bytes, 0, bytes.length));
    } catch (IOException e) {
      throw exceptions.getException(e);
    } catch (UtilException e) {
      throw exceptions.getException(e);
    }
    return data;
  }

  /** Reads past the remaining rows and gives the object back to the connection's cache. */
  public void close() throws SQLException {
    if (request == null) return;
    finish();
    request = null;
    recycle();
  }

  void finish() throws SQLException {
    while (fetchAtPosition(0));
  }

  void recycle() {
    ((SQLServerImplConnection) implStatement.implConnection).connection.putImplResultSet(this);
  }
}
