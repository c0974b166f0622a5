/*
 * Admin pages for one load-balanced port, each found by its port string in CdMain's port map. On
 * GET, act picks the page: add and edit show the port form, del removes and stops the port, start
 * and stop change its state, and anything else lists its settings and real servers. On POST, act
 * comes from the query string: save handles the add/edit form by creating or renaming a port, and
 * csave handles the listing form by rewriting stickiness, ping time and the whole real server
 * list. Saving, deleting and csave call CdMain.saveConfig. Each path ends by rendering this port's
 * listing or DisplayPorts' page of all ports.
 */
package com.solvinex.servlet;

import com.solvinex.CdMain;
import com.solvinex.ServeUtils;
import com.solvinex.Util;
import com.solvinex.Utils;
import com.solvinex.common.LBProperties;
import com.solvinex.common.RxHTML;
import com.solvinex.lb.CdPort;
import com.solvinex.lb.CdProtocolFactory;
import com.solvinex.servlet.http.HttpServlet;
import com.solvinex.servlet.http.HttpServletRequest;
import com.solvinex.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Center director servlet
 * This servlet handles information related to the port
 * and displays GUI related to it.
 *
 */
public class DisplayPort extends HttpServlet implements LBProperties
{

  public DisplayPort()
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
    if ( !ServeUtils.isAuthenticatedUser( req, res, true ) )
      return;

    HashMap params = null;
    String action = null;
    // The query string is parsed for both methods. On a POST only act is taken from it, and the
    // field values come from the body.
    String qStr = req.getQueryString();
    params = Utils.getParameters( qStr );
    if ( req.getMethod().equalsIgnoreCase( "post" ) )
    {
      action = (String) params.get( "act" );
      // A POST whose act is neither save nor csave writes no response here.
      if ( action.equals( "save" ) )
        savePort( req, res );
      else if ( action.equals( "csave" ) )
        saveCompletePort( req, res );
    }
    else if ( req.getMethod().equalsIgnoreCase( "get" ) )
    {
      action = (String) params.get( "act" );
      String port = (String) params.get( "port" );
      // Add and edit share one form. The "Add Port" link carries no port parameter, so
      // editPortView gets null and switches to add mode. Links with act=view, or with no act, fall
      // to listPort.
      if ( "add".equals( action )|| "edit".equals( action ))
        editPortView( res, port );
      else if ( "del".equals( action ))
        delPortView( res, port );
      else if ( "start".equals( action ))
        startPort( res, port );
      else if ( "stop".equals( action ))
        stopPort( res, port );
      else
        listPort( res, port );
    }
    else
      res.sendError( 501 );
  }

  /**
   * Saves a new port or renames an existing one, using the posted
   * form values.
   * @param req request made.
   * @param res associated response
   */
  public static void savePort( HttpServletRequest req, HttpServletResponse res ) throws ServletException , IOException
  {
    String port;
    HashMap params = ServeUtils.getPostParameters( req );
    String origPort = (String) params.get( "origPort" );
    port = (String) params.get( "port" );

    String protocol = (String) params.get( "protocol" );

    CdPort cp = null;
    // origPort is posted only by the edit form, so its presence separates a rename from a new
    // port.
    if ( origPort != null ) // Existing port
    {
      // Removing the entry under the old key and putting it back under the new key (below) renames
      // the port while keeping the same CdPort object. For example, editing 8080 to 8081 removes
      // "8080", calls setPort("8081") and stores the object under "8081". The edit form has no
      // protocol field, so protocol is unused on this path.
      cp = (CdPort) CdMain.getInstance().getPortMap().remove( URLDecoder.decode( origPort ) ); // RxHTML URL-encodes hidden fields
      cp.setPort( port );
    }
    else
    {
      // stop is called on the old entry only when getServerT returns non-null; the new port is
      // then created and started before it replaces that entry.
      CdPort old = (CdPort) CdMain.getInstance().getPortMap().get( port );
      if ( old != null && old.getServerT() != null )
        old.stop(); // the number is mapped anew: the running port it replaces stops first
      cp = new CdPort( port, protocol );
      cp.start();
    }
    // The key is the posted port string, which is the same value listPort is given to look the
    // entry up again.
    CdMain.getInstance().getPortMap().put( port, cp );
    CdMain.getInstance().saveConfig();
    listPort( res, port );
  }

  /**
   * Removes the port from the mapping and displays the list of ports.
   */
  public static void delPortView( HttpServletResponse res, String port ) throws ServletException , IOException
  {
    // First remove the port from the list.
    CdMain cm = CdMain.getInstance();
    // The entry is removed before it is stopped, and the listing drawn afterwards no longer shows
    // it.
    CdPort cp = (CdPort) cm.getPortMap().remove( port );
    cp.stop();
    cm.saveConfig();
    DisplayPorts.listAllPorts( res );
  }

  /**
   * Starts the port, and displays the ports page with 
   * updated status
   */
  public static void startPort( HttpServletResponse res, String port ) throws ServletException , IOException
  {
    CdMain cm = CdMain.getInstance();
    CdPort cp = (CdPort) cm.getPortMap().get( port );
    // start runs only when getStatus reports false, so a running port is left alone. stopPort, by
    // contrast, calls stop without checking.
    if ( !cp.getStatus() )
    {
      cp.start();
    }
    DisplayPorts.listAllPorts( res );
  }
  
  /**
   * Stops the port, and displays the ports page with 
   * updated status
   */
  public static void stopPort( HttpServletResponse res, String port ) throws ServletException , IOException
  {
    CdMain cm = CdMain.getInstance();
    CdPort cp = (CdPort) cm.getPortMap().get( port );
    cp.stop();
    DisplayPorts.listAllPorts( res );
  }
  
  
  /**
   * Writes the html form for adding a port or editing an existing one.
   */
  public static void editPortView( HttpServletResponse res, String port ) throws ServletException , IOException
  {
    // A null or empty port puts the form in add mode, with an empty port field and a protocol
    // drop-down.
    boolean isAdd = false;
    if ( port == null || port.length() == 0 )
      isAdd = true;

    CdPort cp = null;
    if ( !isAdd )
      cp = (CdPort) CdMain.getInstance().getPortMap().get( port );

    RxHTML h = new RxHTML( 2048 );
    h.append( "<html>" );
    h.append( "<title>Add/Edit teh mapping of port</title>" );
    h.append( "<body align=center>" );
    h.addTopLogo();
    if ( isAdd )
      h.append( "<h1>Add a Port</h1>" );
    else
      h.append( "<h1>Edit Port: <b>" + port + "</b></h1>" );
    h.addForm( "portedit", "./DisplayPort?act=save" );
    if ( !isAdd )
    {
      // The hidden origPort field is what makes savePort treat the post as an edit of this entry.
      h.addHiddenField( "origPort", port );
    }
    h.append( "<table>" );
    h.append( "<tr ><td width=50% ><b>Port number</b></td><td width=50%>" );
    h.addTextField( "port", port );
    h.append( "</td></tr>" );
    h.append( "<tr><td width=50% ><b>Protocol</b></td><td width=50%>" );
    // The protocol can only be chosen when adding. An existing port shows it as plain text, so
    // this form cannot change it.
    if ( isAdd )
      h.addDropDown( "protocol", CdProtocolFactory.getProtocolList(), "" );
    else
      h.append( "<b>" + cp.getProtocolStr() + "</b>" );
    h.append( "</td></tr>" );
    h.append( "<tr><td width=50% align=right>" );
    h.addButton( "Save", "Save" );
    h.append( "</td><td width=50%></td></tr>" );
    h.append( "</table>" );
    h.addCopyright();
    h.append( "</body>" );
    h.append( "</html>" );
    ServeUtils.writeResponse( res, h.toString() );
  }

  /**
   * Saves all the changed info from the portStatus page to the memory.
   */
  public static void saveCompletePort( HttpServletRequest req, HttpServletResponse res ) throws ServletException, IOException
  {
    HashMap params = ServeUtils.getPostParameters( req );
    // This value comes from the hidden "port" field written by listPort.
    String port = URLDecoder.decode( (String) params.get( "port" ) ); // RxHTML URL-encodes hidden fields
    CdPort cp = (CdPort) CdMain.getInstance().getPortMap().get( port );
    if ( cp == null )
      throw new ServletException( "CdPort instance not found for port: " + port );

    // Set the sticky, pingtime and keep alives.
    String sticky = (String) params.get( "stickinessTime" );
    String ping = (String) params.get( "pingTime" );
    String keepAlive = (String) params.get( "keepAlive" );
    // Each posted value is parsed with its LBProperties default passed as the fallback argument.
    cp.setStickiness( Util.parseLong( sticky, DEFAULT_STICKINESS ) );
    cp.setPingTime( Util.parseLong( ping, DEFAULT_PING_TIME ) );
    // Save the real servers Info

    // The list's lock, which getNextServer takes, is held until the list is whole again.
    synchronized ( cp.getRealServers() )
    {
      // The list is rebuilt from the form rather than edited in place, so a row whose IP was
      // cleared drops that server.
      cp.clear(); // Remove all the mappings of real Servers

      String numRealServers = (String) params.get( "numRealServers" );
      int num = Util.parseInt( numRealServers, 0 );
      // The bound is inclusive because listPort writes rows 0 to len-1 for the existing servers
      // plus a blank row at index len, and posts numRealServers as len. For example, with 2
      // servers it posts numRealServers=2, and rows ip0, ip1 and ip2 are read; ip2 is skipped if
      // it was left blank.
      for ( int i = 0; i <= num; i++ )
      {
        String ip = (String) params.get( "ip" + i );
        String portStr = (String) params.get( "port" + i );
        String wtStr = (String) params.get( "weight" + i );
        if ( ip == null || ip.length() == 0 )
          continue;
        // The port parser is given the listed port's own string as its fallback, and the weight
        // parser is given DEFAULT_WEIGHT.
        cp.addRealServer( ip, Util.parseInt( portStr, port ), Util.parseInt( wtStr, DEFAULT_WEIGHT ) );
      }
    }
    CdMain.getInstance().saveConfig();
    listPort( res, port );
  }

  /**
   * Writes the html for the display of real server info.
   */
  public static void listPort( HttpServletResponse res, String port ) throws ServletException , IOException
  {
    // An unknown port, such as one from a link to a deleted entry, ends in a ServletException
    // rather than a page.
    CdPort cp = (CdPort) CdMain.getInstance().getPortMap().get( port );
    if ( cp == null )
      throw new ServletException( "CdPort instance not found for port: " + port );

    RxHTML sb = new RxHTML( 2048 );
    sb.append( "<html><title>Status of port: " + port + "</title>" );
    sb.append( "<body>" );

    sb.addTopLogo();
    sb.append( "<h1>Status and Real server mappings for port: <b>" + port + "</b></h1><p>" );
    sb.addForm( "fullPortEdit", "./DisplayPort?act=csave" );
    // The hidden port field ties the csave post back to this entry in the map.
    sb.addHiddenField( "port", port );
    sb.append( "<table width=100% border=\"0\" cellpadding=\"0\" cellspacing=\"0\">" );
    sb.append( "<tr bgcolor=\"#0086b2\"><td width=100%><font color=\"#EEEEEE\"><b>Port specific options</b> </td></tr><tr><td>" );
    sb.append( "<table width=100%>" );
    sb.append( "<tr><td width=50%> Protocol </td><td width=50%><b>" + cp.getProtocolStr() + "</b></td></tr>" );
    sb.append( "<tr><td width=50%> Stickiness </td><td width=50%>" );
    sb.addTextField( "stickinessTime", String.valueOf( cp.getStickiness() ) );
    sb.append( "</td></tr>" );
    sb.append( "<tr><td width=50%> Duration between pings to real servers</td><td width=50%>" );
    sb.addTextField( "pingTime", String.valueOf( cp.getPingTime() ) );
    sb.append( "</td></tr>" );
    sb.append( "<tr><td width=50%> Keep alive </td><td width=50%>" );
    // The keep-alive drop-down preselects "yes" every time; no value is read from the port.
    sb.addDropDown( "keepAlive", new String[] { "yes", "no" }, "yes" );
    sb.append( "</td></tr>" );
    sb.append( "</table><p>" );
    sb.append( "<tr bgcolor=\"#0086b2\"><td width=100%><font color=\"#EEEEEE\"><b>Real servers mapped</b> </td></tr><tr><td>" );
    sb.append( "<table width=100%>" );
    sb.append( "<tr><td width=30%><b>Real Server IP</b></td><td width=30%><b>Port</b></td><td width=20%><b>Weight</b></td><td width=20%><b>Status</b></td></tr>" );

    ArrayList realServers = cp.getRealServers();
    int len = realServers.size();
    // numRealServers counts only the existing servers. The blank add row below uses index len, one
    // past them.
    sb.addHiddenField( "numRealServers", String.valueOf( realServers.size() ) );

      // The ip/port/weight names with index i are the ones saveCompletePort reads back in its
      // loop.
      for ( int i = 0; i < len; i++ ) {
        CdPort.CdRealServer cr = (CdPort.CdRealServer) realServers.get( i );
        sb.append( "<tr><td width=30%>" );
        sb.addTextField( "ip" + i, cr.getIp() );
        sb.append( "</td>" );
        sb.append( "<td width=30%>" );
        sb.addTextField( "port" + i, cr.getPortStr() );
        sb.append( "</td>" );
        sb.append( "<td width=20%>" );
        sb.addTextField( "weight" + i, cr.getWeightStr() );
        sb.append( "</td>" );
        sb.append( "<td width=20%>" );
        if ( cr.getStatus() )
          sb.append( "<img border=0 size=25 width=25 src=\"./html/run.gif\">" );
        else
          sb.append( "<img border=0 size=25 width=25 src=\"./html/stop_n.gif\">" );
        sb.append( "</td></tr>" );
      }// for each real server

      // Empty row for adding a new real server
      sb.append( "<tr><td width=40%>" );
      // The blank row at index len lets a new server be added in the same save.
      sb.addTextField( "ip" + len, null );
      sb.append( "</td>" );
      sb.append( "<td width=40%>" );
      sb.addTextField( "port" + len, null );
      sb.append( "</td>" );
      sb.append( "<td width=20%>" );
      sb.addTextField( "weight" + len, null );
      sb.append( "</td></tr>" );
      sb.append( "<tr><td width=40%></td><td width=40%></td><td width=20%>" );
      sb.addButton( "save", "Save" );

      sb.append( "</td></tr>" );
      sb.append( "</table><p>" );
      // The form closes here, so the connection counts below are shown but not posted.
      sb.endForm();

      // Total and live connection counts
      sb.append( "<tr bgcolor=\"#0086b2\"><td width=100%><font color=\"#EEEEEE\"><b>Connection status</b> </td></tr><tr><td width=100%>" );
      sb.append( "<table width=100%>" );
      sb.append( "<tr><td width=80%>Total number of connection served so far: </td>" );
      // The total reads as 0 when getServerT returns null.
      long cnt = cp.getServerT() != null ? cp.getServerT().getTotalCnt() : 0;
      sb.append( "<td width=20%><b>" + cnt + "</b></td></tr>" );
      sb.append( "<tr><td width=80%>Number of currently live connections: </td>" );
      sb.append( "<td width=20%><b>" + cp.getLiveCnt() + "</b></td></tr>" );
      sb.append( "</table>" );
      sb.append( "</td></tr></table>" );
      sb.addCopyright();
      sb.append( "</body></html>" );
      ServeUtils.writeResponse( res, sb.toString() );
    }
}
