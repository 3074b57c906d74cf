package com.ibm.crossworlds.jdbc.sqlserver;

import com.ibm.crossworlds.jdbc.base.BaseDriver;

public class SQLServerDriver extends BaseDriver {

  /** footprint */
  private static String footprint = "$Revision:   3.0.4.0  $";

  /**
   * Register this driver with the driver manager
   */
  static {
    // Runs once when the class is loaded, so loading the class is enough to register the driver.
    registerDriver(new SQLServerDriver());
  }

  /**
   * Print the driver information
   */
  public static void main(String[] args) {
    try {
      dumpDriverInfo(new SQLServerDriver());
    } catch (Exception e) {
       System.err.println(e.getMessage());
    }
  }
}
