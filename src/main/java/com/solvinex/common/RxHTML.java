package com.solvinex.common;

import java.net.URLEncoder;

/**
 * Utility class to build HTML content
 */
public class RxHTML {

    /**
     * The constructor size is only an initial capacity; the buffer grows as needed.
     */
    private StringBuffer  m_buf; // buffer to store the HTML content

    /**
     * Constructor
     */
    public RxHTML(int size) {
        m_buf = new StringBuffer(size);
    }

    /**
     * Append the given text and "\n" to the tail of the buffer
     *
     * @param str text to append.
     */
    public void append(String str) {
        // Only this overload adds a newline. The char, long and int overloads append bare values.
        m_buf.append(str + '\n');
    }

    /**
     * Append the given char to the tail of the buffer
     *
     * @param c char to append
     */
    public void append(char c) {
        m_buf.append(c);
    }

    /**
     * Append the given long to the tail of the buffer
     *
     * @param l long to append
     */
    public void append(long l) {
        m_buf.append(l);
    }

    /**
     * Append the given int to the tail of the buffer
     *
     * @param i int to append
     */
    public void append(int i) {
        m_buf.append(i);
    }

    /**
     * HTML link.
     *
     * @param href URL.
     * @param linkName name to display.
     */
    public void addLink(String href, String linkName) {
        // href is written without quotes, so it must not contain spaces or '>'.
        m_buf.append("<A HREF=" + href + ">" + linkName + "</A>\n");
    }

    /**
     * Start HTML form.
     *
     * @param formName form identifier.
     * @param submitUrl form submit URL.
     */    
    public void addForm(String formName, String submitUrl) {
        // Both values go inside double quotes verbatim, so neither may contain a double quote.
        m_buf.append("<form name=\""+ formName +"\" action=\""+
                      submitUrl +"\" method=\"POST\" >\n");
    }

    /**
     * Close HTML form.
     */
    public void endForm() {
        m_buf.append("</form>\n");
    }

    /**
     * HTML text field.
     *
     * @param name field name.
     * @param val initial value for the field.
     */
    public void addTextField(String name, String val) {
        // Defaults to a 20-character plain text field.
        addTextField(name, val, 20, "text");
    }
    
    /**
     * HTML text field.
     *
     * @param name field name.
     * @param val initial value for the field.
     * @param len length of the text field.
     */
    public void addTextField(String name, String val, int len) {
        addTextField(name, val, len, "text");
    }    
       
    /**
     * HTML text field.
     *
     * @param name field name.
     * @param val initial value for the field.
     * @param len length of the text field.
     * @param passw if defined as "password" then the field acts as
     *        a password field.
     */
    public void addTextField(String name, String val, int len, String passw) {
        // null becomes an empty value, so escape() never returns null here.
        if (val == null) {
            val = "";
        }

        // passw becomes the type attribute, so any input type can be passed, not only "password".
        m_buf.append("<input type=\""+ passw +"\" size=\""+ len +"\" name=\""+name+"\" ");
        m_buf.append("value=\"" + escape(val) + "\" >\n");
    }

    /**
     * HTML hidden field. The value is URL encoded.
     *
     * @param name field name.
     * @param val initial value for the field.
     */
    public void addHiddenField(String name, String val) {
        if (val == null) {
            val = "";
        }
        
        // URL-encoding turns "a b&c" into "a+b%26c", and the reader must decode it. The result has
        // no quotes or angle brackets, so it needs no HTML escaping. Uses the platform default
        // encoding.
        String encode = URLEncoder.encode(val);
        m_buf.append("<input type=hidden name=\""+name+"\" value=\""+encode +"\" >\n");        
    }

    /**
     * HTML drop down field.
     *
     * @param name field name.
     * @param vals array of values for the drop down.
     * @param selVal selected value for the field.
     */    
    public void addDropDown(String name, String[] vals, String selVal) {
        m_buf.append("<select name=\""+ name +"\">\n");

        // vals and each of its elements must be non-null. A null selVal selects nothing. Matching
        // ignores case, so every case-insensitive match is marked selected.
        for (int i=0; i<vals.length; i++) {
            m_buf.append("<option value=\"" + escape(vals[i]) + "\" ");
            if( vals[i].equalsIgnoreCase(selVal) ) {
                m_buf.append("selected ");
            }
            m_buf.append(">" + escape(vals[i]) + "</option>\n");
        }                                        
        m_buf.append("</select>\n");
    }

    /**
     * HTML submit button.
     *
     * @param name name of the button.
     * @param val button label.
     */        
    public void addButton(String name, String val) {
        m_buf.append("<input type=\"submit\" name=\""+ name +"\" value=\""+ escape(val) +"\" >\n");
    }

    /**
     * Encode the HTML special characters of the given text.
     *
     * @param str text to encode. Can be null.
     * @return encoded text, or null if str is null.
     */
    private static String escape(String str) {
        if (str == null) {
            return null;
        }
        // 16 chars of slack absorb a few entity expansions before the buffer must grow.
        StringBuffer sb = new StringBuffer(str.length() + 16);
        for (int i = 0; i < str.length(); i++) {
            char c = str.charAt(i);
            // Example: a<"b'" becomes a&lt;&quot;b&#39;&quot;. The ampersand is escaped too, so
            // already-escaped text gets escaped a second time.
            switch (c) {
                case '&':  sb.append("&amp;");  break;
                case '<':  sb.append("&lt;");   break;
                case '>':  sb.append("&gt;");   break;
                case '"':  sb.append("&quot;"); break;
                case '\'': sb.append("&#39;");  break;
                default:   sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Return HTML content as string.
     *
     * @return HTML content.
     */    
    public String toString() {
        return m_buf.toString();
    }

    /**
     * Output html header.
     */
    public void addTopLogo() {

        m_buf.append("<table width=100%>");
        m_buf.append("<tr>");
        m_buf.append("<td width=180><a href=\"http://www.lbvendor.example\"><img src=\"./html/solvinex.jpg\" border=0 height=70 width=180></a></td>");
        m_buf.append("<td valign=bottom><hr noshade size=1 width=100%></td>");
        m_buf.append("<td width=180> </td>");
        m_buf.append("</tr>");
        m_buf.append("</table><p>");
        m_buf.append("<table cellspacing=\"0\" cellpadding=\"0\" width=100%><tr bgcolor=\"#4b66bb\">");

            // Navigation links are relative, so they resolve against the current page's directory.
            m_buf.append("<td width=7%><b>");
            addLink("./DisplayPorts", "Ports");
            m_buf.append("</td>");

            m_buf.append("<td width=7%><b>");
            addLink("./AdminServlet", "Admin");
            m_buf.append("</td>");
            
            m_buf.append("<td width=7%><b>");
            addLink("./LogServlet", "Log");
            m_buf.append("</td>");            

            m_buf.append("<td width=7%><b>");
            addLink("./html/help.html", "Help");
            m_buf.append("</td>");

        m_buf.append("<td width=72%><b>");
        m_buf.append("</td>");

        // Leaves a paragraph open for the page body that follows.
        m_buf.append("</tr></table></p><p>");
    }

    /**
     * Output copyright footer info.
     */
    public void addCopyright() {
        m_buf.append("<hr noshade size=1 width=640><p align=center><font size=\"1\">");
        m_buf.append("Copyright \u00a9 2002 Example Balancer Corp. All rights reserved.</font>");
    }
    
}
