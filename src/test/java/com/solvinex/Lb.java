package com.solvinex;

import static org.junit.Assert.assertTrue;

import com.solvinex.lb.CdPort;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

/**
 * Test helper: starts the program as CdMain.main does, on a config written to a temporary folder, with real
 * servers on 127.0.0.1 that answer with their own name and then echo; talks to it as its clients and a browser do.
 */
public class Lb
{
	public static File dir;
	public static File config;
	public static int admin;
	public static String cookie = "";
	public static String head; // status line and headers of the last HTTP response

	/** Writes the config (allowedIPs 127.0.0.3, the repo's docroot) with these mappings and starts CdMain */
	public static void start( String mappings ) throws Exception
	{
		writeConfig( mappings );
		CdMain.main( new String[] { config.getPath() } );
	}

	public static void writeConfig( String mappings ) throws IOException
	{
		dir = Files.createTempDirectory( "lb" ).toFile();
		config = new File( dir, "config.xml" );
		admin = freePort();
		Files.writeString( config.toPath(), "<root><logger><enabled>true</enabled><logFile>" + dir + "/lb.log</logFile>"
			+ "<stdout>false</stdout></logger><admin><docRoot>" + new File( "docroot" ).getAbsolutePath() + "</docRoot><port>"
			+ admin + "</port><tune></tune><allowedIPs>127.0.0.3</allowedIPs></admin><mappings>" + mappings + "</mappings></root>" );
	}

	/** A mapping of port n with the given inner elements */
	public static String port( int n, String inner )
	{
		return "<port number=\"" + n + "\"><protocol>HTTP</protocol>" + inner + "</port>";
	}

	public static String real( Real r, int weight )
	{
		return "<realServer ip=\"127.0.0.1\" port=\"" + r.port + "\"><weight>" + weight + "</weight></realServer>";
	}

	public static CdPort cdPort( int n )
	{
		return (CdPort) CdMain.getInstance().getPortMap().get( String.valueOf( n ) );
	}

	public static int freePort() throws IOException
	{
		try( ServerSocket s = new ServerSocket( 0 ) ) { return s.getLocalPort(); }
	}

	/** Connects to a port of this machine, waiting up to 5 s for it to listen */
	public static Socket connect( int port ) throws Exception
	{
		for( int i = 0; ; i++ ) {
			try {
				Socket s = new Socket( "127.0.0.1", port );
				s.setSoTimeout( 5000 );
				return s;
			} catch( IOException e ) {
				if( i == 50 ) throw e;
				Thread.sleep( 100 );
			}
		}
	}

	/** The name of the real server that a new connection to the port reaches */
	public static String talk( int port ) throws Exception
	{
		try( Socket s = connect( port ) ) { return line( s ); }
	}

	public static String line( Socket s ) throws IOException
	{
		return new BufferedReader( new InputStreamReader( s.getInputStream() ) ).readLine();
	}

	public static boolean refused( int port )
	{
		try( Socket s = new Socket( "127.0.0.1", port ) ) { return false; } catch( IOException e ) { return true; }
	}

	public static void until( BooleanSupplier c ) throws InterruptedException
	{
		for( int i = 0; i < 100 && !c.getAsBoolean(); i++ )
			Thread.sleep( 50 );
		assertTrue( c.getAsBoolean() );
	}

	/** One HTTP request to the admin port from the given local address, with the session cookie; returns the body */
	public static String http( String from, String method, String path, String body ) throws IOException
	{
		try( Socket s = new Socket( InetAddress.getByName( "127.0.0.1" ), admin, InetAddress.getByName( from ), 0 ) ) {
			OutputStream out = s.getOutputStream();
			out.write( ( method + " " + path + " HTTP/1.0\r\nCookie: session=" + cookie + "\r\nContent-Type: "
				+ "application/x-www-form-urlencoded\r\nContent-Length: " + body.length() + "\r\n\r\n" + body ).getBytes() );
			String res = new String( s.getInputStream().readAllBytes() );
			head = res.substring( 0, res.indexOf( "\r\n\r\n" ) );
			return res.substring( head.length() + 4 );
		}
	}

	public static String get( String path ) throws IOException
	{
		return http( "127.0.0.1", "GET", path, "" );
	}

	public static String post( String path, String body ) throws IOException
	{
		return http( "127.0.0.1", "POST", path, body );
	}

	/** Logs in as admin / admin and keeps the session cookie */
	public static String login() throws IOException
	{
		String page = post( "/AuthServlet", "user=admin&pswd=admin&login=Login" );
		cookie = head.replaceAll( "(?s).*Set-Cookie: session=(\\w+).*", "$1" );
		return page;
	}

	public static String saved() throws IOException
	{
		return Files.readString( config.toPath() );
	}

	/** A child JVM running CdMain with these arguments */
	public static Process child( String... args ) throws IOException
	{
		String[] cmd = new String[ args.length + 4 ];
		cmd[ 0 ] = System.getProperty( "java.home" ) + "/bin/java";
		cmd[ 1 ] = "-cp";
		cmd[ 2 ] = System.getProperty( "java.class.path" );
		cmd[ 3 ] = "com.solvinex.CdMain";
		System.arraycopy( args, 0, cmd, 4, args.length );
		return new ProcessBuilder( cmd ).redirectErrorStream( true ).start();
	}

	/** A real server on 127.0.0.1: each connection gets the server's name on a line, then its own bytes back */
	public static class Real extends Thread
	{
		public final String name;
		public final int port;
		private final ServerSocket m_socket;

		public Real( String name, int port ) throws IOException
		{
			this.name = name;
			m_socket = new ServerSocket();
			m_socket.setReuseAddress( true );
			m_socket.bind( new java.net.InetSocketAddress( "127.0.0.1", port ) );
			this.port = m_socket.getLocalPort();
			setDaemon( true );
			start();
		}

		public void run()
		{
			try {
				while( true ) {
					Socket s = m_socket.accept();
					new Thread( () -> {
						try( s ) {
							s.getOutputStream().write( ( name + "\n" ).getBytes() );
							s.getInputStream().transferTo( s.getOutputStream() );
						} catch( IOException ignore ) {}
					} ).start();
				}
			} catch( IOException closed ) {}
		}

		/** Closes the listening socket: it is closed for good once the accepting thread has ended */
		public void close() throws Exception
		{
			m_socket.close();
			join();
		}
	}
}
