/*
 * Starts the program as a child process on a config that maps one port. It then edits that port,
 * adds an FTP port and changes the admin login through the console's POST actions. Once the child
 * is killed, CdMain starts in this JVM on the same file, and the test checks that every edited
 * setting came back and that the first port still relays.
 */
package com.solvinex;

import static com.solvinex.Lb.*;
import static org.junit.Assert.assertEquals;

import com.solvinex.lb.CdPort;

import java.util.ArrayList;
import java.util.TreeSet;

import org.junit.Test;

/**
 * The config file that the console of a first run rewrites starts a second run with the same settings.
 */
public class PersistenceTest
{
	@Test
	public void configWrittenByTheConsoleStartsTheSameSettings() throws Exception
	{
		Real a = new Real( "A", 0 ), b = new Real( "B", 0 );
		int p = freePort(), q = freePort();
		// The first run knows only port p with server a at weight 1, so every other asserted value
		// must come from the console edits below.
		writeConfig( port( p, real( a, 1 ) ) );
		Process first = child( config.getPath() );
		try {
			connect( admin ).close();
			// the console answers before CdMain.main has set the instance that the servlets use
			for( int i = 0; i < 50 && !login().contains( "List of ports" ); i++ )
				Thread.sleep( 100 );
			// The indexed fields ip0/port0/weight0 and ip1/port1/weight1 describe the two servers
			// that the second run must list in this order, with weights 3 and 2.
			post( "/DisplayPort?act=csave", "port=" + p + "&stickinessTime=1500&pingTime=7000&numRealServers=1&ip0=127.0.0.1&port0="
				+ a.port + "&weight0=3&ip1=127.0.0.1&port1=" + b.port + "&weight1=2" );
			post( "/DisplayPort?act=save", "port=" + q + "&protocol=FTP" );
			post( "/AdminServlet?act=save", "user=root&opswd=admin&pswd=s3cret&pswd2=s3cret&allowedIPs=127.0.0.3" );
		} finally {
			first.destroy();
			// Waiting for the child to exit keeps the second run from starting while the first
			// still holds the file and the ports.
			first.waitFor();
		}
		CdMain.main( new String[] { config.getPath() } );
		CdMain m = CdMain.getInstance();
		assertEquals( new TreeSet( java.util.List.of( "" + p, "" + q ) ), new TreeSet( m.getPortMap().keySet() ) );
		CdPort cp = cdPort( p );
		assertEquals( 1500, cp.getStickiness() );
		assertEquals( 7000, cp.getPingTime() );
		ArrayList rs = cp.getRealServers();
		assertEquals( 2, rs.size() );
		assertEquals( a.port + ":3", ( (CdPort.CdRealServer) rs.get( 0 ) ).getPort() + ":" + ( (CdPort.CdRealServer) rs.get( 0 ) ).getWeight() );
		assertEquals( b.port + ":2", ( (CdPort.CdRealServer) rs.get( 1 ) ).getPort() + ":" + ( (CdPort.CdRealServer) rs.get( 1 ) ).getWeight() );
		assertEquals( "FTP", cdPort( q ).getProtocolStr() );
		// The new password is expected here, not the old one sent as opswd.
		assertEquals( "root:s3cret:127.0.0.3", m.getUserName() + ":" + m.getPassword() + ":" + m.getAllowedIPs() );
		// Server a answering on p shows that the reloaded mapping relays and does not merely hold
		// settings.
		assertEquals( "A", talk( p ) );
	}
}
