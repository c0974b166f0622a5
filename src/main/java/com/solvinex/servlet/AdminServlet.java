/*
 * Serves the admin settings page. A GET gets a form showing the current user name, three empty
 * password fields and the allowed-IP list. A POST with act=save reads that form back and checks
 * the old password against the one held by CdMain and the two new entries against each other. It
 * then stores the user name, password and allowed IPs on the CdMain instance and persists them
 * with saveConfig. Both paths build the page with RxHTML and send it through
 * ServeUtils.writeResponse.
 */
package com.solvinex.servlet;

import com.solvinex.CdMain;
import com.solvinex.ServeUtils;
import com.solvinex.Utils;
import com.solvinex.common.LBProperties;
import com.solvinex.common.RxHTML;
import com.solvinex.servlet.http.HttpServlet;
import com.solvinex.servlet.http.HttpServletRequest;
import com.solvinex.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.HashMap;

/**
 *  Center director servlet
 *  This servlet handles information related to the admin
 *  and displays GUI related to it.
 *
 */
public class AdminServlet extends HttpServlet implements LBProperties
{
    /**
     * Service method called by the servlet container
     * @param req request made.
     * @param res associated response
     */
    public void service( HttpServletRequest req, HttpServletResponse res ) throws ServletException , IOException
    {
        // When the check fails, service returns at once and writes nothing of its own; the
        // response object is handed to isAuthenticatedUser.
        if ( ! ServeUtils.isAuthenticatedUser( req, res, true ) )
            return;

        HashMap params = null;
        if ( req.getMethod().equalsIgnoreCase( "post" ) )
        {
            // The action comes from the query string of the form's target URL
            // (./AdminServlet?act=save), not from the posted body, which saveAdmin reads
            // separately.
            String qStr = req.getQueryString();
            params = Utils.getParameters( qStr );
            String action = (String) params.get( "act" );
            // A POST whose act is anything other than "save" falls through, and this method writes
            // no response for it.
            if ( action.equals( "save" ))
                saveAdmin( req, res );
        }
        else if ( req.getMethod().equalsIgnoreCase( "get" ) )
        {
            viewAdmin( res );
        }
        else
        {
            // Every method other than GET and POST, such as HEAD or PUT, gets 501 Not Implemented.
            res.sendError( 501 );
        }
    }

    /**
     * Saves the admin user name, password and allowed IPs taken
     * from the posted form.
     * @param req request made.
     * @param res associated response
     */
    public static void saveAdmin( HttpServletRequest req, HttpServletResponse res ) throws ServletException , IOException
    {
        String userName, oldPswd, newPswd, newPswd2, ips;

        // These field names must match the ones viewAdmin writes into the form: user, opswd, pswd,
        // pswd2 and allowedIPs.
        HashMap params = ServeUtils.getPostParameters( req );
        userName = (String) params.get( "user" );
        oldPswd = (String) params.get( "opswd" );
        newPswd = (String) params.get( "pswd" );
        newPswd2 = (String) params.get( "pswd2" );
        ips = (String) params.get( "allowedIPs" );

        RxHTML sb = new RxHTML( 2048 );
        sb.append( "<html><title>Edit/View Admin info</title>" );
        sb.append( "<body align=center>" );
        sb.addTopLogo();

        // Only the three password fields gate the update. A missing user or allowedIPs value does
        // not stop this branch and is passed on to the setters as is.
        if ( oldPswd != null && newPswd != null && newPswd2 != null )
        {
            // For example, with a stored password "a", posting opswd=a, pswd=b and pswd2=b reaches
            // the else branch, and the password becomes "b".
            if ( !oldPswd.equals( CdMain.getInstance().getPassword() ))
            {
                sb.append( "Old password is not correct. Please try again" );
            }
            else if ( !newPswd.equals( newPswd2 ) )
            {
                sb.append( "The new chosen password and the retyped password do not match. Please try again." );
            }
            else
            {
                // The three values are set on CdMain before saveConfig runs, so on the failure
                // branch they stay set in memory even though the failure message is shown.
                CdMain.getInstance().setUserName( userName );
                CdMain.getInstance().setPassword( newPswd );
                CdMain.getInstance().setAllowedIPs( ips );
                if ( CdMain.getInstance().saveConfig() )
                    sb.append( "<b>The username/password change has been successful." );
                else
                    sb.append( "<b>The username/password change has failed. Please check the logs" );
            }
        }
        else
        {
            sb.append( "One or all of the password field values is null." );
        }
        sb.append( "<p><p>" );
        sb.addCopyright();
        sb.append( "</body></html>" );
        ServeUtils.writeResponse( res, sb.toString() );
    }

    /**
     * Writes the html form for viewing and editing the admin info.
     */
    public static void viewAdmin( HttpServletResponse res ) throws ServletException , IOException
    {
        RxHTML sb = new RxHTML( 2048 );

        sb.append( "<html><title>Edit/View Admin info</title>" );
        sb.append( "<body>" );
        sb.addTopLogo();
        sb.append( "<h1>Solvinex Central Director Admin</h1><p>" );
        // The form's target carries act=save, which service routes to saveAdmin.
        sb.addForm( "admin", "./AdminServlet?act=save" );
        sb.append( "<table border=\"0\" cellpadding=\"0\" cellspacing=\"0\" align=center width=100%>" );
        sb.append( "<tr bgcolor=\"#0086b2\" width=100%><td width=100%>&nbsp</td></tr>" );
        sb.append( "<tr><td align=center width=100%><p>" );
        sb.append( "<table width=50%>" );
        sb.append( "<tr><td width=50%>User Name</td><td width=50%>" );
        // The user name is prefilled, so a save that leaves it unchanged keeps the same name.
        sb.addTextField( "user", CdMain.getInstance().getUserName() );
        sb.append( "</td></tr>" );
        sb.append( "<tr><td width=50%>Old Password</td><td width=50%>" );
        // The password inputs start empty and use type "password", so no current password is
        // written into the page.
        sb.addTextField( "opswd", "", 20, "password" );
        sb.append( "</td></tr>" );
        sb.append( "<tr><td width=50%>New Password</td><td width=50%>" );
        sb.addTextField( "pswd", "", 20, "password" );
        sb.append( "</td></tr>" );
        sb.append( "<tr><td width=50%>Retype New Password</td><td width=50%>" );
        sb.addTextField( "pswd2", "", 20, "password" );
        sb.append( "</td></tr>" );
        sb.append( "</table>" );
        sb.append( "<p></td></tr>" );
        sb.append("<tr bgcolor=\"#0086b2\" width=100%><td width=100%><font color=\"#EEEEEE\"><b>List of IPs that can access this admin UI</td></tr>");
        sb.append( "<tr><td align=center><I>" );
        sb.append( "Comma seperated list of IPs, that are allowed to access the admin interface. It is recommonded to restrict it to the local IP and IP with in trusted LAN");
        sb.append( "</td></tr>" );
        sb.append( "<tr><td align=center>" );
        // The allowed-IP field is prefilled with the current list, 40 characters wide, and
        // saveAdmin stores whatever text is posted back.
        sb.addTextField("allowedIPs", CdMain.getInstance().getAllowedIPs(), 40);
        sb.append( "<p></td></tr>" );
        sb.append( "<tr><td align=center>" );
        sb.addButton( "save", "Save" );
        sb.append( "<p></td></tr>" );
        sb.append( "</table><p><p>" );
        sb.endForm();
        sb.addCopyright();
        sb.append( "</body></html>" );
        ServeUtils.writeResponse( res, sb.toString() );
    }
}
