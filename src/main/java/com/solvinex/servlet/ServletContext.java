/*
 * Describes the server environment a servlet runs in: looking up other servlets by name, logging
 * messages and exceptions, mapping paths and MIME types, server information and named attributes.
 */
package com.solvinex.servlet;

import java.util.Enumeration;

public interface ServletContext
{
    public abstract Servlet getServlet(String name)
        throws ServletException;

    public abstract Enumeration getServlets();

    public abstract Enumeration getServletNames();

    public abstract void log(String msg);

    public abstract void log(Exception exception, String msg);

    public abstract String getRealPath(String path);

    public abstract String getMimeType(String file);

    public abstract String getServerInfo();

    public abstract Object getAttribute(String name);
}
