/*
 * Base class for HTTP servlets. The generic service entry casts both arguments to their HTTP types
 * and passes them to the subclass's HTTP service.
 */
package com.solvinex.servlet.http;

import com.solvinex.servlet.GenericServlet;
import com.solvinex.servlet.ServletException;
import com.solvinex.servlet.ServletRequest;
import com.solvinex.servlet.ServletResponse;

import java.io.IOException;

public abstract class HttpServlet extends GenericServlet
{
    public HttpServlet()
    {
    }

    public void service( ServletRequest request, ServletResponse response ) throws ServletException, IOException
    {
        // A request or response that is not the HTTP type throws ClassCastException here;
        // ServeConnection passes itself as both.
        service( (HttpServletRequest) request, (HttpServletResponse) response );
    }

    public abstract void service( HttpServletRequest request, HttpServletResponse response ) throws ServletException, IOException;
}
