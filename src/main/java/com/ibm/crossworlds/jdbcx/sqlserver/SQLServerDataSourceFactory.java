/*
 * Restores the SQL Server specific properties of a data source from a JNDI Reference, one field at
 * a time. A name absent from the reference makes ref.get return null, the resulting
 * NullPointerException is caught, and that field keeps its default.
 */
package com.ibm.crossworlds.jdbcx.sqlserver;

import com.ibm.crossworlds.jdbcx.base.BaseDataSource;
import com.ibm.crossworlds.jdbcx.base.BaseDataSourceFactory;

import javax.naming.Reference;

public class SQLServerDataSourceFactory extends BaseDataSourceFactory
{
  private static String footprint = "$Revision:   3.5.2.1  $";
  
  protected void implLoadProperties (Reference ref, 
	                            BaseDataSource bds) {
    // The cast requires bds to be a SQLServerDataSource; any other type throws ClassCastException.
    SQLServerDataSource ds = (SQLServerDataSource) bds;

    // Each property has its own try, so one missing name does not skip the ones after it.
    try { ds.selectMethod = (String) ref.get ("selectMethod").getContent(); } catch (NullPointerException ignore) {}
    try { ds.sendStringParametersAsUnicode = (String) ref.get ("sendStringParametersAsUnicode").getContent(); } catch (NullPointerException ignore) {}
    try { ds.programName = (String) ref.get ("programName").getContent(); } catch (NullPointerException ignore) {}
    try { ds.hostProcess = (String) ref.get ("hostProcess").getContent(); } catch (NullPointerException ignore) {}
    try { ds.netAddress = (String) ref.get ("netAddress").getContent(); } catch (NullPointerException ignore) {}
    try { ds.WSID = (String) ref.get ("WSID").getContent(); } catch (NullPointerException ignore) {}
    try { ds.codePageOverride = (String) ref.get ("codePageOverride").getContent(); } catch (NullPointerException ignore) {}
  }
}
