package com.ibm.crossworlds.jdbc.sqlserver;

import com.ibm.crossworlds.jdbc.sqlserver.tds.TDSRPCCursorExecuteRequest;

import java.sql.SQLException;

/**
 * Rows of a server cursor, fetched by position, so the result set scrolls. When the server ran
 * the statement directly instead of opening a cursor, the rows are read as they come.
 */
public class SQLServerImplResultSetServerSideCursor extends SQLServerImplResultSet {
  private static String footprint = "$Revision:   1.0.0.0  $";

  private TDSRPCCursorExecuteRequest cursorRequest;

  public void initialize(TDSRPCCursorExecuteRequest request) {
    super.initialize(request);
    cursorRequest = request;
    request.resultSetHandedOut();
  }

  public boolean fetchAtPosition(int position) throws SQLException {
    if (cursorRequest.getExecutingSQLDirectly()) return super.fetchAtPosition(position);
    return cursorRequest.fetch(position, columns);
  }

  public int getRowCount() throws SQLException {
    return cursorRequest.getExecutingSQLDirectly() ? -1 : cursorRequest.getRowCount();
  }

  void finish() throws SQLException {
    if (cursorRequest.getExecutingSQLDirectly()) super.finish();
    else cursorRequest.closeCursor(null);
  }

  void recycle() {
    ((SQLServerImplConnection) implStatement.implConnection).connection.putImplResultSetServerSideCursor(this);
  }
}
