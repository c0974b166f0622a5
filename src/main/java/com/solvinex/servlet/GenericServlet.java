/*
 * Base class that stores the ServletConfig passed to init(ServletConfig) and forwards config
 * lookups, init parameters, the context and logging to it, leaving service abstract. These methods
 * read the stored config, so init(ServletConfig) must run first. It then calls the no-argument
 * init, which subclasses override for their own setup.
 */
package com.solvinex.servlet;

import java.io.IOException;
import java.util.Enumeration;

public abstract class GenericServlet implements Servlet
{
    private ServletConfig config;

    public GenericServlet()
    {
    }

    public String getServletInfo()
    {
        return null;
    }

    public void init() throws ServletException
    {
    }

    public abstract void service( ServletRequest servletrequest, ServletResponse servletresponse ) throws ServletException, IOException;

    public void destroy()
    {
    }

    public void init( ServletConfig config ) throws ServletException
    {
        this.config = config;
        init();
    }

    public ServletConfig getServletConfig()
    {
        return config;
    }

    public void log( String message )
    {
        getServletContext().log( message );
    }

    public ServletContext getServletContext()
    {
        return config.getServletContext();
    }

    public String getInitParameter( String name )
    {
        return config.getInitParameter( name );
    }

    public Enumeration getInitParameterNames()
    {
        return config.getInitParameterNames();
    }
}
