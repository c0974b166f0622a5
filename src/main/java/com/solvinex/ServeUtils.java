package com.solvinex;

import com.solvinex.common.LBProperties;
import com.solvinex.common.RxHTML;
import com.solvinex.servlet.ServletOutputStream;
import com.solvinex.servlet.http.HttpServletRequest;
import com.solvinex.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.StringTokenizer;

/**
 * Session, form and response helpers shared by the servlets of the admin console
 */
public class ServeUtils implements LBProperties
{
	/**
	 * Checks the session cookie of the request against the sessions the WebServer holds.
	 * @param sendLogin when true, a request without a valid session gets the login form
	 * @return true when the session is known and younger than DEFAULT_AUTH_TIMEOUT
	 */
	public static boolean isAuthenticatedUser( HttpServletRequest req, HttpServletResponse res, boolean sendLogin ) throws IOException
	{
		Long loginTime = null;
		String cookies = req.getHeader( "Cookie" );
		StringTokenizer strTok = new StringTokenizer( cookies == null ? "" : cookies, ";" );
		while( loginTime == null && strTok.hasMoreTokens() ){
			String cookie = strTok.nextToken().trim();
			if( cookie.startsWith( RX_SESSION + "=" ) )
				loginTime = CdMain.getInstance().getWebServer().getSessionContext( cookie.substring( RX_SESSION.length() + 1 ) );
		}
		if( loginTime != null && System.currentTimeMillis() - loginTime.longValue() < DEFAULT_AUTH_TIMEOUT )
			return true;
		if( sendLogin ){
			RxHTML h = new RxHTML( 1024 );
			h.append( "<html><title>Login</title><body>" );
			h.addTopLogo();
			h.addForm( "login", "./AuthServlet" );
			h.append( "<table><tr><td>User Name</td><td>" );
			h.addTextField( RX_TAG_USER_NAME, "" );
			h.append( "</td></tr><tr><td>Password</td><td>" );
			h.addTextField( RX_TAG_PASSWORD, "", 20, "password" );
			h.append( "</td></tr><tr><td></td><td>" );
			h.addButton( "login", "Login" );
			h.append( "</td></tr></table>" );
			h.endForm();
			h.addCopyright();
			h.append( "</body></html>" );
			writeResponse( res, h.toString() );
		}
		return false;
	}

	/**
	 * Reads the form body of a POST request
	 * @return HashMap of the decoded form values by name
	 */
	public static HashMap getPostParameters( HttpServletRequest req ) throws IOException
	{
		int len = Math.max( req.getContentLength(), 0 );
		byte[] buf = new byte[ len ];
		InputStream in = req.getInputStream();
		int read = 0;
		for( int n = 0; read < len && ( n = in.read( buf, read, len - read ) ) != -1; )
			read += n;
		return Utils.getParameters( new String( buf, 0, read ) );
	}

	/**
	 * Sends the page as a complete text/html response
	 */
	public static void writeResponse( HttpServletResponse res, String html ) throws IOException
	{
		byte[] bytes = html.getBytes( "UTF-8" );
		res.setStatus( 200 );
		res.setContentType( "text/html; charset=UTF-8" );
		res.setContentLength( bytes.length );
		ServletOutputStream out = res.getOutputStream();
		out.write( bytes );
		out.close();
	}

	/**
	 * Sets a cookie valid for every path of the admin console
	 */
	public static void setCookie( HttpServletResponse res, String name, String value )
	{
		res.setHeader( "Set-Cookie", name + "=" + value + "; Path=/" );
	}
}
