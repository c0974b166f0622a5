/*
 * Adds status, error page and extra header setters; ServeConnection sends them before the first
 * body bytes.
 */
package com.solvinex.servlet.http;

import com.solvinex.servlet.ServletResponse;

import java.io.IOException;

public interface HttpServletResponse extends ServletResponse
{
    public abstract void setStatus(int status);

    public abstract void sendError(int status)
        throws IOException;

    public abstract void setHeader(String name, String value);
}
