/*
 * Answers each request by loading the properties resource bundle whose base name comes in the
 * propKey parameter, copying its entries into a new Hashtable, caching that table in propKey2Props
 * under the key, and printing each entry as key=value in the response. A load failure ends the
 * response with a stack trace instead.
 */
package com.solvinex;

import com.solvinex.servlet.ServletException;
import com.solvinex.servlet.ServletOutputStream;
import com.solvinex.servlet.http.HttpServlet;
import com.solvinex.servlet.http.HttpServletRequest;
import com.solvinex.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;

public class PropsLoaderServlet extends HttpServlet
{

  /**
   * Shared by all requests to this servlet; loading the same propKey again replaces the earlier
   * table.
   */
  protected Hashtable propKey2Props = new Hashtable();



  public String getServletInfo()
  {
    return "PropsLoaderServlet";
  }


  /**
   * Loads the resource bundle named by the propKey parameter and prints its entries
   */
  public void service(
    HttpServletRequest req,
    HttpServletResponse res)
    throws ServletException, IOException
  {
    res.setStatus( 200 );
    res.setContentType("text/html");

    ServletOutputStream out = res.getOutputStream();

    String propKey = req.getParameter("propKey");

    if (propKey == null)
    {
      out.println("propKey is null...");
    } //if
    else
    {
      Hashtable propsHash = new Hashtable();
      try
      {
        // The cast fails if the bundle found is class-based rather than a properties file, and
        // that failure lands in the catch below just like a missing bundle.
        PropertyResourceBundle bundle = 
            (PropertyResourceBundle) ResourceBundle.getBundle(propKey);
        Enumeration ke = bundle.getKeys();
        while(ke.hasMoreElements())
        {
          String key = (String) ke.nextElement();
          String value = bundle.getString(key);
          propsHash.put(key, value);
        } //while
        propKey2Props.put(propKey, propsHash);
      }catch (Throwable tr)
      {
        // The trace goes into the response body under the 200 status already set.
        tr.printStackTrace(new PrintWriter(out, true));
        out.flush();
        out.close();
        return;
      }

      // Output follows Hashtable enumeration order, not the order of entries in the file.
      Enumeration ke = propsHash.keys();
      while(ke.hasMoreElements())
      {
        String key = (String) ke.nextElement();
        String value = (String) propsHash.get(key);
			  out.println(key + "=" + value);
			} //while
    } //else
    out.flush();
    out.close();
  } //service


  
} //class
