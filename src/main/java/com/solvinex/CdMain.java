package com.solvinex;

import com.solvinex.common.LBProperties;
import com.solvinex.common.Logger;
import com.solvinex.common.RxXML;
import com.solvinex.lb.CdPort;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**<pre>
 * CrawlDaddy:Main Class which reads the config file and starts all ports mentioned 
 * in the config file contains the below
 * 	<I>Global</I>logging params for all ports
 * 	<I>Admin</I> params for starting the admin servlet
 * 	<I>Port configurations</I> for starting all the ports
 * Initilizes Data from the Config file into memory(Parse and load the DOM file)
 * has methods to write the current confuration to the file
 * Includes methods to modify contents of the config file
 * starts the WebServer for admin console
 * admin console is started with information in the 'admin' tag of the config file
</pre>*/
public class CdMain implements LBProperties{

	public static void main( String[] args ){
		if( args.length != 1 ){
			System.out.println("Usage: java com.test.CdMain <config.properties>");
			System.exit(0);
		}
		m_instance = new CdMain(args);		
	}
	
	/**
	 * Private constructor called from main
	 * responsible for parsing and loading the config file into a DOM object
	 * also reads the root element for the logging parameters,
	 *  reads admin paramteres for admin console
	 *  and read and starts each port along with logging and rules(nested elements)
	**/
	private CdMain(String[] args) {
		m_configFileName = args[0];
		loadConfigXML(m_configFileName);

		Node rootN = m_configDOM.getElementsByTagName("root").item( 0 );
		m_logger.fromXML( (Element)rootN );
		m_logger.start();
		Node adminN = Util.getNode( rootN, "admin" );
		m_docRoot = Util.getChildNodeValue(adminN, "docRoot" );
		if( m_docRoot == null || m_docRoot.length() == 0 )
			m_docRoot = DEFAULT_DOC_ROOT;
		String temp = Util.getChildNodeValue(adminN, "port" );
		if( temp == null || temp.length() == 0 )
			temp = DEFAULT_ADMIN_PORT;
		m_adminPort = Util.parseInt( temp, DEFAULT_ADMIN_PORT );
		temp = Util.getChildNodeValue(adminN, "tune");
		if( temp == null || temp.length() == 0 )
			{m_userName = "admin"; m_password = "admin";}
		else {
			try{
				StringTokenizer strTok = new StringTokenizer( temp, ":" );
				m_userName = Util.decrypt( strTok.nextToken() );
				m_password = Util.decrypt( strTok.nextToken() );
			} catch( Exception e ){ m_logger.log(e); }
		}
		m_allowIPs = new Vector();
		m_allowIPs.add("127.0.0.1");
		m_allowIPsStr = Util.getChildNodeValue(adminN, "allowedIPs");
		if( m_allowIPsStr == null || m_allowIPsStr.length() == 0 )
			;// take no actions
		else{
			StringTokenizer strTok = new StringTokenizer(m_allowIPsStr, "," );
			while( strTok.hasMoreTokens() )
				m_allowIPs.add(strTok.nextToken());
		}
		m_admin = WebServer.startAdmin(m_docRoot, m_adminPort, m_allowIPs );
		m_portMap = new HashMap();
		Node mapN = Util.getNode(rootN, "mappings" );
		NodeList nl = ( (Element)mapN ).getElementsByTagName( "port" );
		for( int i=0; i<nl.getLength(); i++ ){
			CdPort p = new CdPort( (Element)nl.item(i) );
			m_portMap.put ( p.getPort(), p );
			p.start();
		}
	}
	/**
	 * Returns the singleton objects reference
	 * @return CdMain the Instance that represents the main class
	 * 	holds all the port information and DOM file settings;
	*/
	public static CdMain getInstance() {
		return m_instance;
	}

	/**
	 * Returns the HashMap holding all the CdPort reference indexed by the Port
	 * @return HashMap with CdPort objects 
	*/
	public HashMap getPortMap(){ return m_portMap; }
	
	/** 
	* Returns the running web server reference
	* @return WebServer server object
	*/ 
	public WebServer getWebServer() { return m_admin; }

	/**
	 * provides a handle to the global Logger instance to used for logging purposes
	 *  @return Logger Instance that holds the total configuration for logging
	 */
	public static Logger getLogger(){ return m_logger; }
	
	/**
	 * Writes the current configuration in an XML structure to the RxXML buffer passed
	*/
	public void toXML(RxXML buf) {
		buf.addElement( "root" );
		m_logger.toXML( buf );
		buf.addElement( "admin" );
		buf.addElement( "docRoot", m_docRoot );
		buf.addElement( "port", m_adminPort );
		buf.addElement( "tune", Util.encrypt(m_userName) + ":" + Util.encrypt(m_password) );
		buf.addElement( "allowedIPs", m_allowIPsStr );
		buf.endElement( "admin" );
		buf.addElement( "mappings" );
		Iterator iter = m_portMap.values().iterator();
		while (iter.hasNext() ) {
			CdPort p = (CdPort) iter.next();
			p.toXML(buf);
		}
		buf.endElement( "mappings" );
		buf.endElement( "root" );
	}
	
	/**
	 * Reads and parses the XML config file into memory with JAXP default parser  
	**/
	private void loadConfigXML(String fileName)
	{
		FileInputStream fis = null;
		try{
		    fis = new FileInputStream(fileName);
		    InputSource is = new InputSource(fis);
		    DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
		    // external entities are not resolved
		    dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		    dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		    DocumentBuilder parser = dbFactory.newDocumentBuilder();			
		    m_configDOM = parser.parse(is);
			m_configDOM.getDocumentElement().normalize();	
		}catch (Exception e) {
			e.printStackTrace();
			System.out.println("Cannot continue without a config file. Exiting!!!");
			System.exit(0);
		}
		finally
		{
			try{fis.close(); fis=null;}catch (Exception ignore){}
		}
	}
	
	/**
	* Writes the config data to the config file
	* generally used when new settings are changed via admin console
	*/
	public boolean saveConfig()
	{
		RxXML buf = new RxXML( 4098 );
		toXML( buf );
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream( m_configFileName );
			fos.write( buf.getBytes() );
		}catch (Exception e) {
			m_logger.log(e);
			return false;
		}
		finally
		{
			try{fos.close(); fos=null;}catch (Exception ignore){}
		}
		return true;
	}

	/**
	 * exits the application with the given status code
	 */
	public void shutdown(int statusCode) {
		System.exit(statusCode);
	}

	public String getUserName() { return m_userName; }
	public String getPassword() { return m_password; }
	public String getAllowedIPs() { return m_allowIPsStr; }
	public void setUserName( String user ) { m_userName = user; }
	public void setPassword( String pswd ) { m_password = pswd; }
	public void setAllowedIPs( String str ) { m_allowIPsStr = str; }
	
	
	private HashMap	m_portMap;
	private WebServer m_admin;
	private String m_configFileName;
	private Document m_configDOM; //holds the root DOM object that represents the config file in memory 
	private String m_docRoot;
	private int m_adminPort;
	private Vector m_allowIPs;
	private String m_allowIPsStr;
	private String m_userName;
	private String m_password;

	private static Logger m_logger = new Logger();
	private static CdMain m_instance; //the singleton instance for the main class
}
