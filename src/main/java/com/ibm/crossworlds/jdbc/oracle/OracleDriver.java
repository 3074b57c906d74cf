package com.ibm.crossworlds.jdbc.oracle;

import com.ibm.crossworlds.jdbc.base.BaseDriver;

/**
 * This class allows a Java client to access an Oracle Database 
 * via the OCI protocol. It provides version information about the driver.
 *
 */

public class OracleDriver extends BaseDriver {

   private static String footprint = "$Revision:   3.0.2.0  $";

   // Static initializer registers the driver
   static {
      // Loading the class, for example through Class.forName, registers one instance with
      // BaseDriver.
      BaseDriver.registerDriver(new OracleDriver());
   }


   /**
    * A cheap way to get information about the driver.
    * @param args command line arguments (unused)
    *
    */
   public static void main(String[] args) {
      try {
         BaseDriver.dumpDriverInfo(new OracleDriver());
      } catch (Exception ex) {
         // Only the exception message is printed; the stack trace is not.
         System.err.println(ex.getMessage());
      }
   }

}
