/*
 * Tests the program end to end over the admin console. One CdMain is started for the whole class
 * with five mapped ports, and it is logged in once as admin. Each test then sends HTTP requests
 * through Lb and checks the pages, the response head, the saved config and whether the mapped
 * ports answer. All tests share that program, its config file and the session cookie. So a test
 * that changes the account or the log settings puts them back at its end. Each port whose mapping
 * gets renamed, stopped or deleted belongs to a single test.
 */
package com.solvinex;

import static com.solvinex.Lb.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.URLEncoder;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The start and the admin console, through the program as CdMain starts it and over HTTP on 127.0.0.1.
 * Each test that changes a mapping has a port of its own.
 */
public class ConsoleTest
{
	/**
	 * Real servers on free ports that answer "A" and "B".
	 */
	static Real a, b;
	/**
	 * p1 has a stickiness of 700 and both servers; p9 has both servers; p11, p12 and pE have A
	 * only. p9, p11, p12 and pE each belong to the one test that changes them.
	 */
	static int p1, p9, p11, p12, pE;

	/**
	 * Runs once before any test. It starts the real servers, writes the config with all five
	 * mappings, starts CdMain and logs in, so later requests carry the session cookie.
	 */
	@BeforeClass
	public static void startProgram() throws Exception
	{
		a = new Real( "A", 0 );
		b = new Real( "B", 0 );
		p1 = freePort();
		p9 = freePort();
		p11 = freePort();
		p12 = freePort();
		pE = freePort();
		start( port( p1, "<stickinessTime>700</stickinessTime>" + real( a, 1 ) + real( b, 1 ) ) + port( p9, real( a, 1 ) + real( b, 1 ) )
			+ port( p11, real( a, 1 ) ) + port( p12, real( a, 1 ) ) + port( pE, real( a, 1 ) ) );
		login();
	}

	/**
	 * The greedy leading .* makes this pick the last field of that name. When none matches, the
	 * whole page comes back unchanged.
	 */
	static String hidden( String page, String name )
	{
		return page.replaceAll( "(?s).*name=\"" + name + "\" value=\"([^\"]*)\".*", "$1" );
	}

	@Test
	public void startServesTheConsoleAndEveryPort() throws Exception
	{
		// The program answers both as a load balancer and as a console. A child JVM started with
		// no argument prints its usage; given a config path that does not exist, it refuses to go
		// on.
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
		// With the cookie cleared, requests are anonymous: a wrong password is refused and the log
		// page answers with the login form.
		cookie = "";
		assertEquals( "Authentication failed. Please try again: ", post( "/AuthServlet", "user=admin&pswd=nimda" ) );
		assertTrue( get( "/LogServlet" ).contains( "<form name=\"login\" action=\"./AuthServlet\"" ) );
		assertTrue( login().contains( "List of ports mapped" ) );
		// The session id the login set comes back with Path=/, as ServeUtils.setCookie writes it.
		assertTrue( head.contains( "Set-Cookie: session=" + cookie + "; Path=/" ) );
		assertTrue( get( "/LogServlet" ).contains( "Logging properties" ) );
		http( "127.0.0.2", "GET", "/DisplayPorts", "" );
		assertTrue( head.startsWith( "HTTP/1.0 403" ) );
		assertTrue( http( "127.0.0.3", "GET", "/DisplayPorts", "" ).contains( "List of ports mapped" ) );
	}

	@Test
	public void portsListShowsEachPortWithItsStateAndLinks() throws Exception
	{
		// Removing newlines lets one check span the whole row: the port link, HTTP, stickiness
		// 700, the run icon linking to stop, then Edit and Delete.
		String p = String.valueOf( p1 );
		assertTrue( get( "/DisplayPorts" ).replace( "\n", "" ).contains( "<A HREF=./DisplayPort?act=view&port=" + p + ">" + p
			+ "</A></td><td width=20%>HTTP</td><td width=20%>700</td><td width=10%><A HREF=\"./DisplayPort?act=stop&port=" + p
			+ "\"><img border=0 size=30 width=30 src=\"./html/run.gif\"></A></td><td width=15%><A HREF=./DisplayPort?act=edit&port="
			+ p + ">Edit</A></td><td width=15%><A HREF=./DisplayPort?act=del&port=" + p + ">Delete</A>" ) );
	}

	@Test
	public void portStatusShowsAndSavesSettingsAndRealServers() throws Exception
	{
		// One connection is made and closed first. Once the live count falls back to 0, the page
		// must show 1 so far and 0 live.
		assertEquals( "A", talk( p9 ) );
		until( () -> cdPort( p9 ).getLiveCnt() == 0 );
		String page = get( "/DisplayPort?act=view&port=" + p9 ).replace( "\n", "" );
		// A mapping whose config sets neither value shows stickiness 0 and ping time 20000.
		assertTrue( page.contains( "name=\"stickinessTime\" value=\"0\"" ) && page.contains( "name=\"pingTime\" value=\"20000\"" ) );
		assertTrue( page.contains( "name=\"port1\" value=\"" + b.port + "\"" ) && page.contains( "src=\"./html/run.gif\">" ) );
		assertTrue( page.contains( "so far: </td><td width=20%><b>1</b>" ) && page.contains( "live connections: </td><td width=20%><b>0</b>" ) );
		// The part both saves share: stickiness 4000, ping 3000, two servers, server 0 at A.
		String form = "port=" + p9 + "&stickinessTime=4000&pingTime=3000&keepAlive=yes&numRealServers=2&ip0=127.0.0.1&port0=" + a.port;
		// Server 1 has an empty ip, so the page that comes back no longer lists B's port and p9
		// still reaches A.
		page = post( "/DisplayPort?act=csave", form + "&weight0=2&ip1=&port1=" + b.port + "&weight1=1&ip2=&port2=&weight2=&save=Save" );
		assertTrue( page.contains( "value=\"4000\"" ) && page.contains( "value=\"3000\"" ) && !page.contains( "value=\"" + b.port + "\"" ) );
		assertEquals( "A", talk( p9 ) );
		// The second save gives B its address with weight 5. The new times are then checked on the
		// running port, and the config must hold both servers in order.
		post( "/DisplayPort?act=csave", form + "&weight0=2&ip1=127.0.0.1&port1=" + b.port + "&weight1=5" );
		assertEquals( 4000, cdPort( p9 ).getStickiness() );
		assertEquals( 3000, cdPort( p9 ).getPingTime() );
		assertTrue( saved().matches( "(?s).*<stickinessTime>4000</stickinessTime>\\s*<pingTime>3000</pingTime>\\s*<realServer ip=\"127.0.0.1\" port=\""
			+ a.port + "\">\\s*<weight>2</weight>\\s*</realServer>\\s*<realServer ip=\"127.0.0.1\" port=\"" + b.port + "\">\\s*<weight>5</weight>.*" ) );
	}

	@Test
	public void addedPortListensAtOnceAndEditRenamesIt() throws Exception
	{
		// Saving a new port p must make it listen within connect's 5 s of retries and write it to
		// the config.
		assertTrue( get( "/DisplayPort?act=add" ).contains( "<option value=\"FTP\"" ) );
		int p = freePort(), q = freePort();
		String page = post( "/DisplayPort?act=save", "port=" + p + "&protocol=FTP&Save=Save" );
		assertTrue( page.contains( "mappings for port: <b>" + p ) && page.contains( "<b>FTP</b>" ) );
		connect( p ).close();
		assertTrue( saved().contains( "<port number=\"" + p + "\">" ) );
		// The edit form carries the old number in the hidden origPort. Saving with origPort p and
		// port q renames the mapping in both the list and the config.
		assertEquals( String.valueOf( p ), hidden( get( "/DisplayPort?act=edit&port=" + p ), "origPort" ) );
		post( "/DisplayPort?act=save", "origPort=" + p + "&port=" + q + "&Save=Save" );
		page = get( "/DisplayPorts" );
		assertTrue( page.contains( "act=view&port=" + q ) && !page.contains( "act=view&port=" + p ) );
		assertTrue( saved().contains( "<port number=\"" + q + "\">" ) && !saved().contains( "<port number=\"" + p + "\">" ) );
	}

	@Test
	public void hiddenPortFieldsComeBackUrlEncodedFromTheBrowser() throws Exception
	{
		// Renames pE to "lb port", sent as lb+port and decoded by Utils.getParameters. The view
		// page holds the name decoded, so it is encoded again before posting, as a browser does.
		// The edit page's origPort goes back the same way to restore pE, which must keep the
		// stickiness of 9 saved under the other name.
		post( "/DisplayPort?act=save", "origPort=" + pE + "&port=lb+port" );
		String page = post( "/DisplayPort?act=csave", "port=" + URLEncoder.encode( hidden( get( "/DisplayPort?act=view&port=lb+port" ), "port" ) )
			+ "&stickinessTime=9&pingTime=20000&numRealServers=1&ip0=127.0.0.1&port0=" + a.port + "&weight0=1" );
		assertTrue( page.contains( "mappings for port: <b>lb port</b>" ) );
		String orig = hidden( get( "/DisplayPort?act=edit&port=lb+port" ), "origPort" );
		post( "/DisplayPort?act=save", "origPort=" + URLEncoder.encode( orig ) + "&port=" + pE );
		assertEquals( 9, cdPort( pE ).getStickiness() );
	}

	@Test
	public void deletedPortLeavesTheListAndConfigAndStopsServing() throws Exception
	{
		// p11 must answer before the delete. Afterwards it is gone from the list and the config,
		// and a single connect attempt is refused.
		assertEquals( "A", talk( p11 ) );
		String page = get( "/DisplayPort?act=del&port=" + p11 );
		assertTrue( page.contains( "List of ports mapped" ) && !page.contains( "port=" + p11 ) );
		assertFalse( saved().contains( "number=\"" + p11 + "\"" ) );
		assertTrue( refused( p11 ) );
	}

	@Test
	public void stoppedPortRefusesUntilStartedAgain() throws Exception
	{
		// Stop swaps the icon to stop_n.gif linking to start and the port refuses connections.
		// Start brings back the stop link, and A answers again.
		assertEquals( "A", talk( p12 ) );
		String page = get( "/DisplayPort?act=stop&port=" + p12 );
		assertTrue( page.contains( "act=start&port=" + p12 + "\">\n<img border=0 size=30 width=30 src=\"./html/stop_n.gif\">" ) );
		assertTrue( refused( p12 ) );
		assertTrue( get( "/DisplayPort?act=start&port=" + p12 ).contains( "act=stop&port=" + p12 + "\">\n<img" ) );
		assertEquals( "A", talk( p12 ) );
	}

	@Test
	public void adminSavesTheAccountAndRefusesBadPasswords() throws Exception
	{
		assertTrue( get( "/AdminServlet" ).contains( "name=\"allowedIPs\" value=\"127.0.0.3\"" ) );
		// Each bad save gets its own message: a wrong old password, a retype that differs, and no
		// new password.
		assertTrue( post( "/AdminServlet?act=save", "user=admin&opswd=bad&pswd=x&pswd2=x" ).contains( "Old password is not correct" ) );
		assertTrue( post( "/AdminServlet?act=save", "user=admin&opswd=admin&pswd=x&pswd2=y" ).contains( "retyped password do not match" ) );
		assertTrue( post( "/AdminServlet?act=save", "user=admin&opswd=admin" ).contains( "password field values is null" ) );
		// %2C decodes to a comma, so two addresses are saved. The account is stored as the
		// Util.encrypt forms of name and password joined by ':', and the new pair must log in.
		String page = post( "/AdminServlet?act=save", "user=root&opswd=admin&pswd=s3cret&pswd2=s3cret&allowedIPs=127.0.0.3%2C127.0.0.4" );
		assertTrue( page.contains( "change has been successful" ) );
		assertTrue( saved().contains( "<tune>" + Util.encrypt( "root" ) + ":" + Util.encrypt( "s3cret" ) + "</tune>" ) );
		assertTrue( saved().contains( "<allowedIPs>127.0.0.3,127.0.0.4</allowedIPs>" ) );
		assertTrue( post( "/AuthServlet", "user=root&pswd=s3cret" ).contains( "List of ports mapped" ) );
		post( "/AdminServlet?act=save", "user=admin&opswd=s3cret&pswd=admin&pswd2=admin&allowedIPs=127.0.0.3" );
	}

	@Test
	public void logPageShowsAndSavesTheLogSettings() throws Exception
	{
		// The page shows the logFile from the config with enabled "Yes" selected. Saving writes
		// enabled false, the new file and stdout true, and the page then shows "Yes" unselected.
		String page = get( "/LogServlet" );
		assertTrue( page.contains( "name=\"logFile\" value=\"" + dir + "/lb.log\"" ) && page.contains( "<option value=\"Yes\" selected" ) );
		assertTrue( post( "/LogServlet?act=save", "logFile=" + dir + "/other.log&enabled=No&stdout=Yes" ).contains( "successfully saved" ) );
		assertTrue( saved().matches( "(?s).*<enabled>false</enabled>\\s*<logFile>" + dir + "/other.log</logFile>\\s*<stdout>true</stdout>.*" ) );
		assertTrue( get( "/LogServlet" ).contains( "<select name=\"enabled\">\n<option value=\"Yes\" >" ) );
		// Restores the first log settings for the other tests.
		post( "/LogServlet?act=save", "logFile=" + dir + "/lb.log&enabled=Yes&stdout=No" );
	}

	@Test
	public void propertiesViewerListsABundleOrTellsWhatIsWrong() throws Exception
	{
		// The page lists the key=value pairs of the lbtest bundle. Without propKey it starts with
		// a notice, and an unknown bundle shows the MissingResourceException.
		String page = get( "/PropsLoaderServlet?propKey=lbtest" );
		assertTrue( page.contains( "greeting=hello world" ) && page.contains( "answer=42" ) );
		assertTrue( get( "/PropsLoaderServlet" ).startsWith( "propKey is null..." ) );
		assertTrue( get( "/PropsLoaderServlet?propKey=absent" ).contains( "java.util.MissingResourceException" ) );
	}

	@Test
	public void otherPathsAreFilesUnderTheDocRoot() throws Exception
	{
		// Paths with no servlet go to ServeConnection.serveFile under docroot. The type comes from
		// the .html, .gif or .jpg extension, Content-Length is the file size, and a missing file
		// gets 404.
		assertTrue( get( "/html/help.html" ).contains( "Admin console help" ) && head.contains( "Content-Type: text/html" ) );
		get( "/html/run.gif" );
		assertTrue( head.contains( "Content-Type: image/gif" ) && head.contains( "Content-Length: " + new File( "docroot/html/run.gif" ).length() ) );
		get( "/html/solvinex.jpg" );
		assertTrue( head.contains( "Content-Type: image/jpeg" ) );
		get( "/html/absent.html" );
		assertTrue( head.startsWith( "HTTP/1.0 404" ) );
	}
}
