/*
 * Drives BaseDriver through a subclass with no members and a connection subclass that only
 * declares four properties, so the tests see URL parsing and property merging alone. values()
 * lists each property's resolved value in the order the connection declared them, which is the
 * form every expectation is written in.
 */
package com.ibm.crossworlds.jdbc.base;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.DriverPropertyInfo;
import java.util.Properties;

import org.junit.jupiter.api.Test;

/** URL and property rules of BaseDriver: jdbc:url://host:port;name=value, URL over Properties over defaults. */
class BaseDriverUrlTest
{
	static class UrlDriver extends BaseDriver
	{
	}

	static class UrlConnection extends BaseConnection
	{
		protected void getImplPropertyInfo(BaseDriverPropertyInfos infos)
		{
			// portNumber is the only property declared with a non-empty default, 1433.
			infos.put("user", "User", "", null, true);
			infos.put("serverName", "Host", "", null, true);
			infos.put("portNumber", "Port", "1433", null, false);
			infos.put("databaseName", "Database", "", null, false);
		}

		protected BaseImplConnection createImplConnection(BaseConnectionProperties properties)
		{
			return null;
		}

		public BaseImplDatabaseMetaData createImplDatabaseMetaData(BaseConnectionProperties properties)
		{
			return null;
		}

		public BaseEscapeTranslator createEscapeTranslator()
		{
			return null;
		}
	}

	private final UrlDriver driver = new UrlDriver();

	/** user,serverName,portNumber,databaseName as a connection would get them */
	private String values(String url, Properties info) throws Exception
	{
		StringBuilder values = new StringBuilder();
		for (DriverPropertyInfo property : driver.getPropertyInfo(url, info))
			values.append(property.value).append(',');
		return values.toString();
	}

	@Test
	void acceptsOnlyItsOwnUrls() throws Exception
	{
		assertTrue(driver.acceptsURL("jdbc:url://db1:1"));
		assertFalse(driver.acceptsURL("jdbc:other://db1:1"));
		// The host must follow two slashes; a single colon is not accepted.
		assertFalse(driver.acceptsURL("jdbc:url:db1"));
		// A URL of another driver makes connect return null instead of throwing, so DriverManager
		// can try other drivers.
		assertNull(driver.connect("jdbc:other://db1:1", new Properties()));
	}

	@Test
	void hostPortAndPairsSetProperties() throws Exception
	{
		// Names in the URL match regardless of case, and host and port come from the part after
		// the two slashes.
		assertEquals("sa,db1,4711,sales,", values("jdbc:url://db1:4711;DATABASENAME=sales;User=sa", null));
		// Without a port the default 1433 fills in, and the unset properties stay empty.
		assertEquals(",db1,1433,,", values("jdbc:url://db1", null));
	}

	@Test
	void urlWinsOverPropertiesWhichWinOverDefaults() throws Exception
	{
		Properties info = new Properties();
		info.put("USER", "fromInfo");
		info.put("databasename", "fromInfo");
		info.put("PortNumber", "1");
		// user comes from the URL, databaseName from info since the URL lacks it, and the URL's
		// port 2 beats the info port 1; names in info also match regardless of case.
		assertEquals("fromUrl,db1,2,fromInfo,", values("jdbc:url://db1:2;user=fromUrl", info));
	}
}
