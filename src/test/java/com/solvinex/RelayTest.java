/*
 * One CdMain instance, started once before any test, serves every test. Each test uses a mapped
 * port of its own, so the turn, stickiness and pool state of one port cannot disturb another,
 * while the servers a to d are shared. Tests reach the program either as socket clients on those
 * ports or directly through the CdPort object that cdPort returns. They cover plain relaying,
 * weighted turns, the monitor skipping and restoring servers, stickiness expiry, idle socket
 * timeouts and thread pool growth.
 */
package com.solvinex;

import static com.solvinex.Lb.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.solvinex.lb.CdPort;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.Socket;
import java.util.ArrayList;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Clients on the mapped ports of the program as CdMain starts it, each test on a port of its own.
 */
public class RelayTest
{
	static Real a, b, c, d;
	/**
	 * Each port is mapped in startProgram with the settings that its test depends on.
	 */
	static int p2, p3, p4, p5, p6i, p6e, pW, pS, pR, pQ;

	@BeforeClass
	public static void startProgram() throws Exception
	{
		a = new Real( "A", 0 );
		b = new Real( "B", 0 );
		c = new Real( "C", 0 );
		d = new Real( "D", 0 );
		p2 = freePort();
		p3 = freePort();
		p4 = freePort();
		p5 = freePort();
		p6i = freePort();
		p6e = freePort();
		pW = freePort();
		pS = freePort();
		pR = freePort();
		pQ = freePort();
		// On p4, pingTime 200 lets the monitor recheck servers quickly. On p5, stickiness expires
		// after 400. The p6 ports set a 300 timeout on one side each. pR and pQ size the thread
		// pools.
		start( port( p2, real( a, 1 ) ) + port( p3, real( a, 2 ) + real( b, 1 ) )
			+ port( p4, "<pingTime>200</pingTime>" + real( c, 1 ) + real( b, 1 ) )
			+ port( p5, "<stickinessTime>400</stickinessTime>" + real( a, 1 ) + real( b, 1 ) )
			+ port( p6i, real( a, 1 ) + "<socketOpt type=\"internal\" timeout=\"300\"/>" )
			+ port( p6e, real( a, 1 ) + "<socketOpt type=\"external\" timeout=\"300\"/>" )
			+ port( pW, real( a, 1 ) + real( b, 1 ) + real( c, 1 ) )
			+ port( pS, "<stickinessTime>60000</stickinessTime>" + real( d, 1 ) + real( b, 1 ) )
			+ port( pR, real( a, 1 ) + "<pool min=\"3\"/>" ) + port( pQ, real( a, 1 ) + "<pool min=\"2\" max=\"10\" qsize=\"1\"/>" ) );
	}

	@Test
	public void relayCarriesBytesBothWaysUntilASideCloses() throws Exception
	{
		Socket s = connect( p2 );
		BufferedReader in = new BufferedReader( new InputStreamReader( s.getInputStream() ) );
		assertEquals( "A", in.readLine() );
		s.getOutputStream().write( "hello\n".getBytes() );
		assertEquals( "hello", in.readLine() );
		// Counted while the client is still connected; after close the count drops asynchronously,
		// so until polls for zero.
		assertEquals( 1, cdPort( p2 ).getLiveCnt() );
		s.close();
		until( () -> cdPort( p2 ).getLiveCnt() == 0 );
	}

	@Test
	public void directionStartedAfterTheOtherClosedBothSocketsStillCountsDown() throws Exception
	{
		// three threads: the first client holds two, so the second's directions run one after the other
		Socket first = connect( pR );
		assertEquals( "A", line( first ) );
		Socket second = connect( pR );
		second.getOutputStream().write( "x".getBytes() );
		second.shutdownOutput();
		// Reading -1 shows that the relay closed the client even though its second direction ran
		// only after the first had finished.
		assertEquals( -1, second.getInputStream().read() );
		first.close();
		until( () -> cdPort( pR ).getLiveCnt() == 0 );
	}

	@Test
	public void poolGrowsPastMinOnceQsizeTasksWait() throws Exception
	{
		// min 2, qsize 1: the first client holds both threads and the second's handler fills the queue
		try( Socket first = connect( pQ ) ) {
			assertEquals( "A", line( first ) );
			try( Socket waiting = connect( pQ ) ) {
				// Both threads are busy and the queue is full, so this third client is served only
				// if the pool grows past min.
				assertEquals( "A", talk( pQ ) );
			}
		}
	}

	@Test
	public void serverOfWeightNIsTakenNTimesInARow() throws Exception
	{
		String picks = "";
		for( int i = 0; i < 6; i++ )
			picks += talk( p3 );
		// Weights 2 for a and 1 for b give the cycle A, A, B, repeated twice in six picks.
		assertEquals( "AABAAB", picks );
	}

	@Test
	public void refusingServerIsSkippedUntilTheMonitorFindsItUp() throws Exception
	{
		assertEquals( "CB", talk( p4 ) + talk( p4 ) );
		c.close();
		// With c closed, its connection is refused and every pick falls to b.
		assertEquals( "BBB", talk( p4 ) + talk( p4 ) + talk( p4 ) );
		c = new Real( "C", c.port );
		// 600 ms gives the 200 ms monitor several rounds to find the new c up before the turn
		// includes it again.
		Thread.sleep( 600 );
		assertEquals( "CB", talk( p4 ) + talk( p4 ) );
	}

	@Test
	public void stickyClientKeepsItsServerUntilTheEntryIsDropped() throws Exception
	{
		assertEquals( "AAA", talk( p5 ) + talk( p5 ) + talk( p5 ) );
		// 1200 ms exceeds the 400 ms stickiness, so the entry is dropped and the client gets the
		// next server in turn, B.
		Thread.sleep( 1200 );
		assertEquals( "B", talk( p5 ) );
	}

	@Test
	public void socketTimeoutsEndRelaysIdleOnTheirSide() throws Exception
	{
		for( int p : new int[] { p6i, p6e } ) {
			try( Socket s = connect( p ) ) {
				assertEquals( 'A', s.getInputStream().read() );
				assertEquals( '\n', s.getInputStream().read() );
				// The client sends nothing, so the 300 ms idle timeout on the configured side ends
				// the relay after A's greeting.
				assertEquals( -1, s.getInputStream().read() );
			}
		}
	}

	@Test
	public void turnWrapsPastDownServers() throws Exception
	{
		CdPort cp = cdPort( pW );
		ArrayList rs = cp.getRealServers();
		InetAddress client = InetAddress.getLoopbackAddress();
		assertSame( rs.get( 0 ), cp.getNextServer( client ) );
		( (CdPort.CdRealServer) rs.get( 1 ) ).setStatus( false );
		( (CdPort.CdRealServer) rs.get( 2 ) ).setStatus( false );
		// With servers 1 and 2 down, the turn wraps back to server 0 on each call.
		assertSame( rs.get( 0 ), cp.getNextServer( client ) );
		assertSame( rs.get( 0 ), cp.getNextServer( client ) );
		( (CdPort.CdRealServer) rs.get( 1 ) ).setStatus( true );
		// Once server 1 is up again, it is next after 0.
		assertSame( rs.get( 1 ), cp.getNextServer( client ) );
	}

	@Test
	public void stickyClientWhoseServerWentDownMovesToTheNext() throws Exception
	{
		assertEquals( "DD", talk( pS ) + talk( pS ) );
		d.close();
		// Stickiness of 60000 would keep the client on D; with D down it moves to b and stays
		// there.
		assertEquals( "BB", talk( pS ) + talk( pS ) );
	}
}
