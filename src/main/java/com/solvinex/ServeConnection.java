package com.solvinex;

import com.solvinex.servlet.Servlet;
import com.solvinex.servlet.ServletInputStream;
import com.solvinex.servlet.ServletOutputStream;
import com.solvinex.servlet.http.HttpServletRequest;
import com.solvinex.servlet.http.HttpServletResponse;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * One HTTP request of the admin console and its response, on one socket that closes
 * after it. The request goes to the servlet of its path, else to the file of that path
 * under the doc root.
 */
class ServeConnection implements Runnable, HttpServletRequest, HttpServletResponse
{
	public ServeConnection( Socket socket, WebServer server )
	{
		m_socket = socket;
		m_server = server;
	}

	public void run()
	{
		try{
			m_in = new ServeInputStream( m_socket.getInputStream() );
			m_rawOut = new BufferedOutputStream( m_socket.getOutputStream() );
			m_out = new ServeOutputStream( m_rawOut, this );
			StringTokenizer strTok = new StringTokenizer( readLine() );
			m_method = strTok.nextToken();
			String uri = strTok.nextToken();
			int ndx = uri.indexOf( '?' );
			m_path = ndx == -1 ? uri : uri.substring( 0, ndx );
			m_query = ndx == -1 ? null : uri.substring( ndx + 1 );
			for( String line = readLine(); line.length() > 0; line = readLine() ){
				ndx = line.indexOf( ':' );
				if( ndx != -1 )
					m_headers.put( line.substring( 0, ndx ).trim().toLowerCase(), line.substring( ndx + 1 ).trim() );
			}
			Servlet servlet = m_server.getServlet( m_path );
			if( !m_server.isAllowed( m_socket.getInetAddress() ) )
				sendError( 403 );
			else if( servlet != null )
				servlet.service( this, this );
			else
				serveFile();
		} catch( Throwable e ) {
			CdMain.getLogger().log( e );
			try{ if( !m_headersWritten ) sendError( 500 ); } catch( Exception ignore ){}
		}
		finally
		{
			try{ m_out.flush(); } catch( Exception ignore ){}
			try{ m_socket.close(); } catch( Exception ignore ){}
		}
	}

	/**
	 * Sends the file of the path under the doc root, 404 when there is none
	 */
	private void serveFile() throws IOException
	{
		File f = new File( m_server.getDocRoot(), m_path );
		if( !f.isFile() ){
			sendError( 404 );
			return;
		}
		String name = f.getName();
		if( name.endsWith( ".html" ) )
			setContentType( "text/html" );
		else if( name.endsWith( ".gif" ) )
			setContentType( "image/gif" );
		else if( name.endsWith( ".jpg" ) )
			setContentType( "image/jpeg" );
		byte[] bytes = Files.readAllBytes( f.toPath() );
		setContentLength( bytes.length );
		m_out.write( bytes );
	}

	/**
	 * Reads one line of the request head, without its line end
	 * @return the line, empty at the end of the stream
	 */
	private String readLine() throws IOException
	{
		byte[] buf = new byte[ 8192 ];
		int len = m_in.readLine( buf, 0, buf.length );
		return len <= 0 ? "" : new String( buf, 0, len ).trim();
	}

	/**
	 * Writes the status line and the headers, the first time only;
	 * called by ServeOutputStream before every write
	 */
	void writeHeaders() throws IOException
	{
		if( m_headersWritten )
			return;
		m_headersWritten = true;
		StringBuffer h = new StringBuffer( "HTTP/1.0 " + m_status + " " + ( m_status < 400 ? "OK" : "Error" ) + "\r\n" );
		if( m_contentType != null )
			h.append( "Content-Type: " + m_contentType + "\r\n" );
		if( m_contentLength >= 0 )
			h.append( "Content-Length: " + m_contentLength + "\r\n" );
		for( int i=0; i<m_resHeaders.size(); i++ )
			h.append( m_resHeaders.get( i ) + "\r\n" );
		h.append( "Connection: close\r\n\r\n" );
		m_rawOut.write( h.toString().getBytes() );
	}

	// HttpServletRequest
	public String getMethod() { return m_method; }
	public String getQueryString() { return m_query; }
	public String getHeader( String name ) { return (String) m_headers.get( name.toLowerCase() ); }
	public int getContentLength() { return Util.parseInt( getHeader( "Content-Length" ), -1 ); }
	public ServletInputStream getInputStream() { return m_in; }
	public String getParameter( String name ) { return (String) Utils.getParameters( m_query ).get( name ); }

	// HttpServletResponse
	public void setStatus( int status ) { m_status = status; }
	public void setHeader( String name, String value ) { m_resHeaders.add( name + ": " + value ); }
	public void setContentLength( int length ) { m_contentLength = length; }
	public void setContentType( String type ) { m_contentType = type; }
	public ServletOutputStream getOutputStream() { return m_out; }
	public PrintWriter getWriter() { return new PrintWriter( m_out, true ); }
	public String getCharacterEncoding() { return null; }

	public void sendError( int status ) throws IOException
	{
		byte[] msg = ( "<html><body><h1>Error " + status + "</h1></body></html>" ).getBytes();
		setStatus( status );
		setContentType( "text/html" );
		setContentLength( msg.length );
		m_out.write( msg );
	}

	/**
	 * The socket's input: the request head is read line by line, the body is what follows
	 */
	class ServeInputStream extends ServletInputStream
	{
		ServeInputStream( InputStream in ) { m_stream = new BufferedInputStream( in ); }

		public int read() throws IOException { return m_stream.read(); }

		public int read( byte[] b, int off, int len ) throws IOException { return m_stream.read( b, off, len ); }

		public int readLine( byte[] b, int off, int len ) throws IOException
		{
			int n = 0;
			for( int c; n < len && ( c = m_stream.read() ) != -1; ){
				b[ off + n++ ] = (byte) c;
				if( c == '\n' )
					break;
			}
			return n == 0 ? -1 : n;
		}

		private InputStream m_stream;
	}

	private Socket m_socket;
	private WebServer m_server;
	private ServeInputStream m_in;
	private OutputStream m_rawOut;
	private ServeOutputStream m_out;
	private String m_method;
	private String m_path;
	private String m_query;
	private Hashtable m_headers = new Hashtable(); // request headers by lower case name
	private int m_status = 200;
	private String m_contentType;
	private int m_contentLength = -1;
	private Vector m_resHeaders = new Vector(); // response header lines
	private boolean m_headersWritten;
}
