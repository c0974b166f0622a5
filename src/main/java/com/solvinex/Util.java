package com.solvinex;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.Enumeration;
import java.util.Properties;
import java.util.StringTokenizer;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class Util {
  public Util() {
  }

  /**
   * Reads name=value lines from the URL into a Properties object
   */
  public static Properties loadProps(URL url)
    throws Exception
  {
    URLConnection con = null; 
    BufferedReader in = null;
    Properties propsFromURL = new Properties();
    try
    {
      con = url.openConnection();
      con.setDoInput(true);
      con.setDoOutput(false);
      con.setUseCaches(false);

      in = new BufferedReader(new InputStreamReader(con.getInputStream()) );

      String propName, propValue;
			for (String line = null; (line=in.readLine()) != null;) 
      {
        int ndx = line.indexOf("=");
        if(ndx != -1)
        {
          propName = line.substring(0,ndx);
          propValue = "";
          if(ndx < line.length()-1)
            propValue = line.substring(ndx+1);
          propsFromURL.put(propName, propValue);
        } //if
      } //for
    } 
    finally{ if (in != null) try { in.close(); } catch (IOException e) {} }

    return propsFromURL;
  } //loadProps()


	static void addToProperties(Properties addToProps, Properties addFromProps)
	{
		Enumeration afpe = addFromProps.keys();
		while(afpe.hasMoreElements())
		{
			Object afk = afpe.nextElement();
			Object afv = addFromProps.get(afk);
			addToProps.put(afk, afv);
		} //while
	} //addToProperties();

	/**
	 * Zero-pads each dotted part of an IP address to three digits
	 */
	public static String normalizeIP( String ip )
	{
		StringBuffer result = new StringBuffer(16);
		StringTokenizer st = new StringTokenizer(ip, ".");

		while (st.hasMoreTokens()) 
		{
			String token = st.nextToken();
			if (token.length() == 1) {
				result.append("00");
				result.append(token);
			} else if (token.length() == 2) {
				result.append("0");
				result.append(token);
			} else {
				result.append(token);
			}

			if (st.hasMoreTokens()) {
				result.append(".");
			}
		}
		return result.toString();
	}

  
  /**
   * helper function to read a boolean value from a string in a case insensitive manner.
   */
  public static boolean parseBoolean( String val, String defVal )
	{
    boolean retVal;
    if ( defVal.equalsIgnoreCase("true") || defVal.equalsIgnoreCase("yes"))
      retVal = true;
    else
      retVal = false;

    if( val != null && val.length() != 0 )
    {
      if ( val.equalsIgnoreCase("true") || val.equalsIgnoreCase("yes"))
         retVal = true;
      else
        retVal = false;
    }
    return retVal;
	} //parseBoolean
  /**
   * helper function to parse a int value from a string, use a default if parsing fails.
   */
  public static int parseInt( String val, String defVal )
  {
    int ret = 0;
    try { ret = Integer.parseInt(defVal); }catch(NumberFormatException ignore) {}
    return parseInt(val, ret);
  } //parseInt

  /**
   * helper function to parse a int value from a string, use a default if parsing fails.
   */
  public static int parseInt( String val, int defVal )
  {
    int retVal = defVal;
    try { retVal = Integer.parseInt(val); } catch(NumberFormatException e){}
    return retVal;
  } //parseInt

  /**
   * helper function to parse a long value from a string, use a default if parsing fails.
   */
  public static long parseLong( String val, long defVal )
  {
    long ret = defVal;
    try { ret = Long.parseLong(val); }catch(NumberFormatException e) {}
    return ret;
  } //parseLong

  /**
   * Utility function to get the value of the child element.
   */
  public static String getChildNodeValue(Node parent, String tagName)
  {
    Node n = getNode(parent, tagName);
    if( n == null ) {CdMain.getLogger().error("getChildNodeValue: Node not found : " + tagName); return null; }

    return getNodeValue(n);
  }


  /**
   * Utility function to get the first node with the matching named tag
   * Returns null, if node is not found
   */
  public static Node getNode(Node parent, String tagName)
  {
    if( parent.getNodeType() !=  Node.ELEMENT_NODE ) {CdMain.getLogger().error("getNode: Not a element node: " + parent.getNodeName()); return null; }
    NodeList nl = ((Element)parent).getElementsByTagName(tagName);
    if(nl.getLength() == 0) return null; else return nl.item(0);
  }


  /**
   * Function to return the node value of the first child of the node passed
   */
  public static String getNodeValue( Node n )
  {
    String retVal = null;

    NodeList nl = n.getChildNodes();
    if( nl.getLength() > 0 ) {retVal = nl.item(0).getNodeValue();retVal = retVal.trim();}
    return retVal;
  }
  
	public static String encrypt( String t )
	{
		int len = t.length(); StringBuffer ret = new StringBuffer();
		for( int i=0; i<len; i++ )
			ret.append( (char) (t.charAt(i) + 3) );
		return ret.toString();
	}
	public static String decrypt( String t )
	{
		int len = t.length(); StringBuffer ret = new StringBuffer();
		for( int i=0; i<len; i++ )
			ret.append( (char) (t.charAt(i) - 3) );
		return ret.toString();
	}
	/**
	 * Splits a path on the file separator into the directory and file name parts
	 *returns a String array of two elements with Path and FileName at 0 and 1 elements respecively
	*/ 
	public static String[] getDirAndFileName( String path ){
		String[] ret = new String[2];
		StringTokenizer strTok = new StringTokenizer( path, String.valueOf( File.separatorChar ) );
		String dir= path.startsWith( File.separator ) ? File.separator : ""; // keeps an absolute path absolute
		String file="";
		String temp = "";
		while(strTok.hasMoreTokens()) {
			temp =strTok.nextToken();
			if (strTok.hasMoreTokens() )//its a directory
				dir += temp + File.separatorChar;
			else //its the file name
				file = temp;
		}//while
		ret[0] = dir;
		ret[1] = file;
		return ret;
	}
} //class
