/*
 * Builds the page listing every port in CdMain's port map, with links into DisplayPort to view,
 * start or stop, edit and delete each port, plus a link to add a new one. service checks
 * authentication, answers 501 to methods other than GET and POST, and otherwise renders the list.
 * listAllPorts is public and static, so AuthServlet and DisplayPort reuse it to show this page
 * after a login or a change.
 */
package com.solvinex.servlet;

import com.solvinex.CdMain;
import com.solvinex.ServeUtils;
import com.solvinex.common.LBProperties;
import com.solvinex.common.RxHTML;
import com.solvinex.lb.CdPort;
import com.solvinex.servlet.http.HttpServlet;
import com.solvinex.servlet.http.HttpServletRequest;
import com.solvinex.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;

/**
 *  Center director servlet
 *  This servlet lists all the mapped ports
 *  and displays GUI related to it.
 *
 */
public class DisplayPorts extends HttpServlet implements LBProperties
{
	public DisplayPorts()
	{
	}

	/**
	 * Service method called by the servlet container
	 * @param req request made.
	 * @param res associated response
	 */
    public void service(HttpServletRequest req, HttpServletResponse res) throws ServletException , IOException
	{
        // When authentication fails, service returns without writing anything itself.
        if ( ! ServeUtils.isAuthenticatedUser( req, res, true ) )
			return;

		if ( !req.getMethod().equalsIgnoreCase( "post" ) &&
			 !req.getMethod().equalsIgnoreCase( "get" ) )
		{
			res.sendError( 501 );
			return;
		}
		listAllPorts( res );
    }

	
	/**
	 * Lists the info for all the ports.
	 */
	public static void listAllPorts( HttpServletResponse res ) throws ServletException, IOException
	{
		RxHTML sb = new RxHTML( 2048 );
        sb.append( "<html><title>List of ports mapped</title>" );
		sb.append( "<body>" );

		sb.addTopLogo();

		sb.append( "<h1>List of ports mapped for Central Director</h1><p>" );
 		sb.append( "<table border=\"0\" cellpadding=\"0\" cellspacing=\"0\" align=center width=100%>" );
		sb.append( "<tr bgcolor=\"#0086b2\" width=100%>" );
		sb.append( "" );
		sb.append( "<td width=20%><font color=\"#FFFFFF\"><B>Port</B></td>" );
		sb.append( "<td width=20%><font color=\"#FFFFFF\"><B>Protocol</B></td>" );
		sb.append( "<td width=20%><font color=\"#FFFFFF\"><B>Stickiness</B></td>" );
		sb.append( "<td width=10%><font color=\"#FFFFFF\"><B>Status</B></td>" );
		sb.append( "<td width=15%><font color=\"#FFFFFF\"><B>Edit</B></td>" );
		sb.append( "<td width=15%><font color=\"#FFFFFF\"><B>Delete</B></td></tr>" );

		// Fill the information now.
		CdMain m = CdMain.getInstance();
		HashMap map = m.getPortMap();
		// Rows follow the HashMap's key order, not the order the ports were added. Each key is
		// also placed directly into the link query strings.
		Iterator iter = map.keySet().iterator();
		while( iter.hasNext() )
		{
			String p = (String) iter.next();
			CdPort port = (CdPort) map.get( p );

			sb.append( "<tr><td width=20%>" );
			// act=view is not one of DisplayPort's named GET actions, so it falls through to
			// listPort for this port.
			sb.addLink( "./DisplayPort?act=view&port="+p, p );
			sb.append( "</td>" );
			sb.append( "<td width=20%>"+ port.getProtocolStr() +"</td>" );
			sb.append( "<td width=20%>"+ String.valueOf( port.getStickiness() ) +"</td>" );
			sb.append( "<td width=10%>" );
			
			// The status icon is also a link that flips the state: a running port links to
			// act=stop, and a stopped one links to act=start.
			if ( port.getStatus() )
			{
			  sb.append("<A HREF=\"./DisplayPort?act=stop&port="+p+"\">");
			  sb.append( "<img border=0 size=30 width=30 src=\"./html/run.gif\">" );
			  sb.append("</A>");
			}
			else
			{
			  sb.append("<A HREF=\"./DisplayPort?act=start&port="+p+"\">");
			  sb.append( "<img border=0 size=30 width=30 src=\"./html/stop_n.gif\">" );
			  sb.append("</A>");
			}
			
			sb.append( "</td>" );
			sb.append( "<td width=15%>" );
			sb.addLink( "./DisplayPort?act=edit&port="+p, "Edit" );
			sb.append( "</td>" );
			sb.append( "<td width=15%>" );
			sb.addLink( "./DisplayPort?act=del&port="+p, "Delete" );
			sb.append( "</td></tr>" );
		}
		sb.append( "</table>" );
		sb.append( "<p align=center>" );
		// The add link carries no port, which makes editPortView render the empty add form.
		sb.addLink( "./DisplayPort?act=add", "Add Port" );
		sb.append( "</p><p>" );
		sb.addCopyright();
		sb.append( "</body></html>" );
		ServeUtils.writeResponse( res, sb.toString() );
	}
}
