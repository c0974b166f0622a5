package com.solvinex;

import com.solvinex.servlet.AdminServlet;
import com.solvinex.servlet.AuthServlet;
import com.solvinex.servlet.DisplayPort;
import com.solvinex.servlet.DisplayPorts;
import com.solvinex.servlet.LogServlet;
import com.solvinex.servlet.Servlet;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The small web server of the admin console. It maps the paths that the console pages
 * link to onto their servlets, serves any other path as a file under the doc root,
 * refuses clients outside the allowed IPs and holds the table of logged-in sessions.
 */
public class WebServer extends Thread
{
	/**
	 * Binds the admin port and starts serving it on a thread of its own
	 * @param docRoot folder of the static files
	 * @param port the admin port
	 * @param allowIPs the client addresses that may use the console
	 * @return WebServer the running server
	 */
	public static WebServer startAdmin( String docRoot, int port, Vector allowIPs )
	{
		WebServer ws = new WebServer( docRoot, port, allowIPs );
		try{
			ws.m_socket = new ServerSocket( port );
			ws.start();
		} catch( IOException e ) {
			CdMain.getLogger().log( e );
		}
		return ws;
	}

	private WebServer( String docRoot, int port, Vector allowIPs )
	{
		super( "WebServer-" + port );
		m_docRoot = docRoot;
		m_allowIPs = new Vector();
		for( int i=0; i<allowIPs.size(); i++ )
			m_allowIPs.add( Util.normalizeIP( ((String)allowIPs.get( i )).trim() ) );
		m_servlets.put( "/AuthServlet", new AuthServlet() );
		m_servlets.put( "/DisplayPorts", new DisplayPorts() );
		m_servlets.put( "/DisplayPort", new DisplayPort() );
		m_servlets.put( "/AdminServlet", new AdminServlet() );
		m_servlets.put( "/LogServlet", new LogServlet() );
		m_servlets.put( "/PropsLoaderServlet", new PropsLoaderServlet() );
	}

	/**
	 * Accepts the connections, each handled on its own thread by a ServeConnection
	 */
	public void run()
	{
		try{
			while( true )
				new Thread( new ServeConnection( m_socket.accept(), this ), "ServeConnection" ).start();
		} catch( IOException e ) {
			CdMain.getLogger().log( e );
		}
	}

	public boolean isAllowed( InetAddress addr ) { return m_allowIPs.contains( Util.normalizeIP( addr.getHostAddress() ) ); }
	public Servlet getServlet( String path ) { return (Servlet) m_servlets.get( path ); }
	public String getDocRoot() { return m_docRoot; }
	public void putSessionContext( String sessionId, Long loginTime ) { m_sessions.put( sessionId, loginTime ); }
	public Long getSessionContext( String sessionId ) { return (Long) m_sessions.get( sessionId ); }

	private ServerSocket m_socket;
	private String m_docRoot;
	private Vector m_allowIPs; // normalized addresses of the allowed clients
	private Hashtable m_servlets = new Hashtable(); // servlets by path
	private Hashtable m_sessions = new Hashtable(); // login time by session id
}
