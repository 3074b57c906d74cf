/*
 * Runs one Net8StandIn server for the whole class and a shared OracleDataSource pointed at it,
 * with the table booked created once. Tests round-trip the data source through its JNDI Reference
 * and OracleDataSourceFactory, and drive XA branches through XAResource. work does start, insert
 * and end; a test then prepares, commits or rolls back and counts rows on a separate connection.
 * Each test inserts different k values, so the shared table gives exact counts in any test order.
 */
package com.ibm.crossworlds.jdbcx.oracle;

import static org.junit.jupiter.api.Assertions.*;

import com.ibm.crossworlds.jdbcx.base.BaseXid;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Arrays;

import javax.sql.XAConnection;
import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.Net8StandIn;

/** The Oracle data source, its JNDI reference and XA transactions against the Net8 stand-in. */
public class OracleXATest
{
	static Net8StandIn server;
	/**
	 * Configured in start before any test runs; the tests only take connections and references
	 * from it and never change it.
	 */
	static OracleDataSource ds = new OracleDataSource();

	@BeforeAll
	static void start() throws Exception
	{
		server = new Net8StandIn(0, "scott", "tiger");
		ds.setServerName("localhost");
		ds.setPortNumber(server.getPort());
		ds.setSID("ORCL");
		ds.setUser("scott");
		ds.setPassword("tiger");
		ds.setrefCursorSupport("false");
		ds.setFetchTSWTZasTimestamp("true");
		try (Connection c = ds.getConnection()) {
			c.createStatement().execute("create table booked (k int)");
		}
	}

	@AfterAll
	static void stop() throws Exception
	{
		server.close();
	}

	static int count(int k) throws Exception
	{
		try (Connection c = ds.getConnection(); Statement s = c.createStatement()) {
			// Uses its own connection, so it sees only committed work; rows of a prepared but
			// uncommitted branch count as 0.
			ResultSet rs = s.executeQuery("select count(*) from booked where k = " + k);
			rs.next();
			return rs.getInt(1);
		}
	}

	/** Runs start, an insert of k on the XA connection's logical connection, end; the resource. */
	static XAResource work(XAConnection xc, Xid xid, int k) throws Exception
	{
		XAResource xa = xc.getXAResource();
		xa.start(xid, XAResource.TMNOFLAGS);
		try (Connection c = xc.getConnection()) {
			// A k of 0 inserts nothing, leaving the branch without updates.
			if (k != 0)
				c.createStatement().executeUpdate("insert into booked values (" + k + ")");
		}
		// end comes after the logical connection is closed, so the branch ends with all its work
		// done.
		xa.end(xid, XAResource.TMSUCCESS);
		return xa;
	}

	@Test
	void referenceGivesBackAConnectingDataSource() throws Exception
	{
		OracleDataSource back = (OracleDataSource)new OracleDataSourceFactory().getObjectInstance(ds.getReference(), null, null, null);
		// All seven properties, the port and both string flags included, must come back from the
		// reference exactly as set.
		assertEquals(Arrays.asList("localhost", server.getPort(), "ORCL", "scott", "tiger", "false", "true"),
			Arrays.asList(back.getServerName(), back.getPortNumber(), back.getSID(), back.getUser(), back.getPassword(),
				back.getrefCursorSupport(), back.getFetchTSWTZasTimestamp()));
		try (Connection c = back.getConnection(); ResultSet rs = c.createStatement().executeQuery("select 7 from dual")) {
			assertTrue(rs.next());
			assertEquals(7, rs.getInt(1));
		}
	}

	/** Each property set is carried and restored on its own, whatever else is missing. */
	@Test
	void referenceRestoresEachPropertyAlone() throws Exception
	{
		// Each holds properties the other lacks: noCursor has the SID and the timestamp flag but
		// no ref cursor setting, and noSid has only the ref cursor setting.
		OracleDataSource noCursor = new OracleDataSource(), noSid = new OracleDataSource();
		noCursor.setSID("ORCL");
		noCursor.setFetchTSWTZasTimestamp("true");
		noSid.setrefCursorSupport("false");
		OracleDataSourceFactory factory = new OracleDataSourceFactory();
		assertEquals("true", ((OracleDataSource)factory.getObjectInstance(noCursor.getReference(), null, null, null)).getFetchTSWTZasTimestamp());
		assertEquals("false", ((OracleDataSource)factory.getObjectInstance(noSid.getReference(), null, null, null)).getrefCursorSupport());
	}

	@Test
	void twoPhaseCommitAndRollback() throws Exception
	{
		for (int k = 1; k <= 2; k++) {
			// The global id {1, k} differs per pass, so the two branches never share a xid.
			Xid xid = new BaseXid(0x1234, new byte[] {1, (byte)k}, new byte[] {9});
			XAConnection xc = ds.getXAConnection();
			XAResource xa = work(xc, xid, k);
			assertEquals(XAResource.XA_OK, xa.prepare(xid));
			assertEquals(0, count(k));
			// A prepared branch must show up in a full recovery scan and be gone once committed or
			// rolled back.
			assertTrue(Arrays.asList(xa.recover(XAResource.TMSTARTRSCAN | XAResource.TMENDRSCAN)).contains(xid));
			if (k == 1)
				xa.commit(xid, false);
			else
				xa.rollback(xid);
			assertEquals(k == 1 ? 1 : 0, count(k));
			assertFalse(Arrays.asList(xa.recover(XAResource.TMSTARTRSCAN)).contains(xid));
			xc.close();
		}
	}

	@Test
	void onePhaseCommit() throws Exception
	{
		Xid xid = new BaseXid(7, new byte[] {3}, new byte[] {3});
		XAConnection xc = ds.getXAConnection();
		// Commits in one phase straight after end, with no prepare.
		work(xc, xid, 3).commit(xid, true);
		xc.close();
		assertEquals(1, count(3));
	}

	/** The server's XA codes: read-only vote, unknown xid. */
	@Test
	void xaCodesComeBack() throws Exception
	{
		Xid xid = new BaseXid(7, new byte[] {4}, new byte[] {4});
		XAConnection xc = ds.getXAConnection();
		XAResource xa = work(xc, xid, 0);
		// A branch without updates votes XA_RDONLY at prepare, which finishes it, so the later
		// commit finds no such xid.
		assertEquals(XAResource.XA_RDONLY, xa.prepare(xid));
		assertEquals(XAException.XAER_NOTA, assertThrows(XAException.class, () -> xa.commit(xid, false)).errorCode);
		xc.close();
	}
}
