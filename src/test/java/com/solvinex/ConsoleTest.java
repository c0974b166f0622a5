package com.solvinex;

import static com.solvinex.Lb.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The start and the admin console, through the program as CdMain starts it and over HTTP on 127.0.0.1.
 */
public class ConsoleTest
{
	static Real a, b;
	static int p1;

	@BeforeClass
	public static void startProgram() throws Exception
	{
		a = new Real( "A", 0 );
		b = new Real( "B", 0 );
		p1 = freePort();
		start( port( p1, real( a, 1 ) + real( b, 1 ) ) );
		login();
	}

	@Test
	public void startServesTheConsoleAndEveryPort() throws Exception
	{
		assertEquals( "A", talk( p1 ) );
		String page = http( "127.0.0.1", "GET", "/DisplayPorts", "" );
		assertTrue( head.startsWith( "HTTP/1.0 200" ) );
		assertTrue( page.contains( "act=view&port=" + p1 ) );
		assertTrue( new String( child().getInputStream().readAllBytes() ).startsWith( "Usage: " ) );
		String out = new String( child( dir + "/absent.xml" ).getInputStream().readAllBytes() );
		assertTrue( out.contains( "Cannot continue without a config file. Exiting!!!" ) );
	}

	@Test
	public void loginGivesASessionAndOnlyAllowedAddressesGetIn() throws Exception
	{
		cookie = "";
		assertEquals( "Authentication failed. Please try again: ", post( "/AuthServlet", "user=admin&pswd=nimda" ) );
		assertTrue( get( "/LogServlet" ).contains( "<form name=\"login\" action=\"./AuthServlet\"" ) );
		assertTrue( login().contains( "List of ports mapped" ) );
		assertTrue( head.contains( "Set-Cookie: session=" + cookie + "; Path=/" ) );
		assertTrue( get( "/LogServlet" ).contains( "Logging properties" ) );
		http( "127.0.0.2", "GET", "/DisplayPorts", "" );
		assertTrue( head.startsWith( "HTTP/1.0 403" ) );
		assertTrue( http( "127.0.0.3", "GET", "/DisplayPorts", "" ).contains( "List of ports mapped" ) );
	}
}
