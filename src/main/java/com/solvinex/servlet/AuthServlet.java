package com.solvinex.servlet;

import com.solvinex.CdMain;
import com.solvinex.ServeUtils;
import com.solvinex.common.LBProperties;
import com.solvinex.servlet.http.HttpServlet;
import com.solvinex.servlet.http.HttpServletRequest;
import com.solvinex.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.OutputStream;
import java.security.SecureRandom;
import java.util.HashMap;

/**
 * This servlets processes the password requests that arrive on the servlet engine.
 * If the password matches the password set in CdMain, then the session context is
 * set and a new authentication cookie is alloted.
 *
 */
public class AuthServlet extends HttpServlet implements LBProperties
{
    private static final SecureRandom s_random = new SecureRandom();

    public AuthServlet()
    {
    }

    /**
     * Service method called by the servlet container
     * @param req request made.
     * @param res associated response
     */
    public void service(HttpServletRequest req, HttpServletResponse res) throws ServletException , IOException
    {
        if ( !req.getMethod().equalsIgnoreCase( "post" ) &&
             !req.getMethod().equalsIgnoreCase( "get" ) )
        {
            res.sendError( 501 );
            return;
        }

        //Now receeive the name/password info and process it.
        //now process the body of the request, read whole.
        HashMap params = ServeUtils.getPostParameters( req );
        String user = (String) params.get( "user" );
        String pswd = (String) params.get( "pswd" );
        if ( user == null || pswd == null )
        {
            sendAuthFailed( res );
            return;
        }

        // Check the admin password
        if ( user.equalsIgnoreCase( CdMain.getInstance().getUserName() ) && pswd.equals( CdMain.getInstance().getPassword() ) )
        {
            // Add the session context and send the cookie.
            String sessionId = newSessionId();
            Long sessionVal = new Long( System.currentTimeMillis() );
            CdMain m = CdMain.getInstance();
            m.getWebServer().putSessionContext( sessionId , sessionVal );
            ServeUtils.setCookie( res, "session", sessionId );
            // All authentication info is set, lets go forward.
            DisplayPorts.listAllPorts( res );
            return;
        }
        else
        {
            sendAuthFailed( res );
            return;
        }
    }

    private static String newSessionId()
    {
        byte[] bytes = new byte[ 32 ];
        s_random.nextBytes( bytes );
        StringBuffer sb = new StringBuffer( bytes.length * 2 );
        for ( int i = 0; i < bytes.length; i++ )
        {
            int b = bytes[ i ] & 0xff;
            if ( b < 0x10 )
                sb.append( '0' );
            sb.append( Integer.toHexString( b ) );
        }
        return sb.toString();
    }

    private void sendAuthFailed( HttpServletResponse res ) throws IOException
    {
        // Assuming that this is a command line operation, so just
        // send plain text.
        String msg = "Authentication failed. Please try again: " ;
        res.setContentType( "text/plain" );
        res.setContentLength( msg.length() );
        OutputStream out = res.getOutputStream();
        out.write( msg.getBytes() );
        out.flush();
        out.close();
        return;
    }


}
