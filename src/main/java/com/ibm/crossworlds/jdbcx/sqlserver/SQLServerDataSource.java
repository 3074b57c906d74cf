package com.ibm.crossworlds.jdbcx.sqlserver;

import com.ibm.crossworlds.jdbc.base.BaseConnection;
import com.ibm.crossworlds.jdbcx.base.BaseImplXAResource;
import com.ibm.crossworlds.jdbcx.base.BaseXADataSource;

import java.sql.SQLException;

import javax.naming.Reference;
import javax.naming.StringRefAddr;

/**
 * Data source whose SQL Server properties are kept as strings, so they can be written to a JNDI
 * Reference and read back unchanged.
 */
public class SQLServerDataSource extends BaseXADataSource
{
  private static String footprint = "$Revision:   3.6.2.1  $";

  //
  // Product-specific properties
  //
  String selectMethod = "direct";
  /**
   * Stored as text and parsed by the getter with Boolean, so any value other than "true" in any
   * case reads as false.
   */
  String sendStringParametersAsUnicode = "true";
  String programName = "";
  String hostProcess = "0";
  String netAddress = "000000000000";
  String WSID = "";
  String codePageOverride = "";

  public SQLServerDataSource()
  {
    super();
    // 1433 is the default SQL Server port.
    setPortNumber(1433); 
  }
  /**
   * Returns true if all string parameters should be sent as Unicode,
   * otherwise parameters are sent in the default code page of the server.
   * @return true if string parameters are sent as Unicode
   */
  public boolean getSendStringParametersAsUnicode()
  {
    return new Boolean(sendStringParametersAsUnicode).booleanValue();
  }
  /**
  *  Sets the sendStringParametersAsUnicode property that determines
  *  whether string parameters are sent as Unicode or non-Unicode.
  * @param value
  */
  public void setSendStringParametersAsUnicode(boolean value)
  {
    sendStringParametersAsUnicode = new Boolean(value).toString();
  }
  /**
   * Returns the method used to retrieve result sets, for example "direct" or "cursor".
   * @return the selectMethod
   */
  public String getSelectMethod()
  {
     return selectMethod;
  }
  /** Sets the method used to retrieve result sets; null resets it to "direct".
   * @param selectMethod the selectMethod to set
   */
  public void setSelectMethod(String selectMethod)
  {
     // A null value is replaced by the default rather than stored, so the Reference and the
     // property string never receive null from this setter.
     if(selectMethod==null)
     {
        this.selectMethod = "direct";
     }
     else
     {
        this.selectMethod = selectMethod;
     }
  }

  /**
   * Returns the name of the program that is running in the connection
   * (to make it easier to provide information when investigating a server connection in the SQL Server monitor).
   * @return the program name
   */
  public String getProgramName()
  {
     return programName;
  }

  /**
   * Sets the name of the program that is running in the connection.
   * @param programName the programName to set
   */
  public void setProgramName(String programName)
  {
     if(programName==null)
     {
        this.programName = "";
     }
     else
     {
        this.programName = programName;
     }
  }

  /**
   * Returns the operating system process identifier of the application server serving the client.
   * @return the hostProcess
    */
  public int getHostProcess()
  {
     // hostProcess is kept as text; a non-numeric value, such as one loaded from a Reference,
     // makes this throw NumberFormatException.
     return new Integer(hostProcess).intValue();
  }

  /**
   * Sets the operating system process identifier of the application server serving the client.
   * @param hostProcess the hostProcess to set
   */
  public void setHostProcess(int hostProcess)
  {
     this.hostProcess = new Integer(hostProcess).toString();
  }

  /**
   * Returns the network address sent for the client.
   * @return the netAddress
   */
  public String getNetAddress()
  {
     return netAddress;
  }

  /**
   * Sets the network address sent for the client.
   * @param netAddress the netAddress to set
   */
  public void setNetAddress(String netAddress)
  {
     if(netAddress==null)
     {
        this.netAddress = "";
     }
     else
     {
        this.netAddress = netAddress;
     }
  }

  /**
   * Returns the identification of the client computer.
   * @return the WSID
   */
  public String getWSID()
  {
     return WSID;
  }

  /**
   * Sets the identification of the client computer.
   * @param wSID the wSID to set
   */
  public void setWSID(String wSID)
  {
     if(wSID==null)
     {
        this.WSID = "";
     }
     else
     {
        WSID = wSID;
     }
  }

  /**
   * Returns the code page override. The value of the code page override determines which type of 
   * locale will be used when translating data. 
   * @return the codePageOverride
   */
  public String getCodePageOverride()
  {
     return codePageOverride;
  }

  /**
   * Sets the code page override.  The value of the code page override determines which type of 
   * locale will be used when translating data.
   * @param codePageOverride the codePageOverride to set
   */
  public void setCodePageOverride(String codePageOverride)
  {
     if(codePageOverride==null)
     {
        this.codePageOverride = "";
     }
     else
     {
        this.codePageOverride = codePageOverride;
     }
  }


  /*
  *  METHODS TO SUPPORT INHERITED ABSTRACT METHODS
  */
  //
  // Adds the product-specific properties to the JNDI Reference.
  //
  protected void implAddProperties (Reference ref) 
  {
    ref.add (new StringRefAddr ("selectMethod", selectMethod));
    ref.add (new StringRefAddr ("sendStringParametersAsUnicode", sendStringParametersAsUnicode));
    ref.add (new StringRefAddr ("programName", programName));
    ref.add (new StringRefAddr ("hostProcess", hostProcess));
    ref.add (new StringRefAddr ("netAddress", netAddress));
    ref.add (new StringRefAddr ("WSID", WSID));
    ref.add (new StringRefAddr ("codePageOverride", codePageOverride));
  }

  //
  // Returns the product-specific properties as name-value pairs.
  //
  protected String implGetPropertyNameValuePairs ()  throws SQLException
  {
    // Produces "selectMethod=...;sendStringParametersAsUnicode=...;...;codePageOverride=..." with
    // ';' between pairs and none at the end.
    String props = new StringBuffer()
      .append ("selectMethod=").append (selectMethod)
      .toString();
    props = new StringBuffer()
      .append (props)
      .append (";sendStringParametersAsUnicode=").append (sendStringParametersAsUnicode)
      .toString();
    props = new StringBuffer()
    .append (props)
    .append (";programName=").append (programName)
    .toString();
    props = new StringBuffer()
    .append (props)
    .append (";hostProcess=").append (hostProcess)
    .toString();
    props = new StringBuffer()
      .append (props)
      .append (";netAddress=").append (netAddress)
      .toString();
    props = new StringBuffer()
    .append (props)
    .append (";WSID=").append (WSID)
    .toString();
    props = new StringBuffer()
    .append (props)
    .append (";codePageOverride=").append (codePageOverride)
    .toString();
    return props;
  }

  //
  // Creates a new instance of ImplXAResource.
  // Note: this method forces the select method to "cursor", whatever was set
  //       through setSelectMethod.
  //
  protected BaseImplXAResource createImplXAResource (BaseConnection conn) {
    // This overwrites the data source's own property, so later getSelectMethod calls, Reference
    // contents and property strings all report "cursor".
    selectMethod = "cursor";
    return new SQLServerImplXAResource (this, conn);
  }
}
