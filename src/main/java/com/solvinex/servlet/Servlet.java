/*
 * Contract for a handler the WebServer calls with a request and response.
 */
package com.solvinex.servlet;

import java.io.IOException;

public interface Servlet
{
    public abstract void service(ServletRequest request, ServletResponse response)
        throws ServletException, IOException;
}
