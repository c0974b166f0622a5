/*
 * The request side servlets read: body length, body stream and named parameters.
 */
package com.solvinex.servlet;

import java.io.IOException;

public interface ServletRequest
{
    public abstract int getContentLength();

    public abstract ServletInputStream getInputStream()
        throws IOException;

    public abstract String getParameter(String name);
}
