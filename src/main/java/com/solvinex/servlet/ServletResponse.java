/*
 * Lets a servlet declare the content length and type of its response, obtain either a byte stream
 * or a character writer, and read the character encoding.
 */
package com.solvinex.servlet;

import java.io.IOException;
import java.io.PrintWriter;

public interface ServletResponse
{
    public abstract void setContentLength(int length);

    public abstract void setContentType(String type);

    public abstract ServletOutputStream getOutputStream()
        throws IOException;

    public abstract PrintWriter getWriter()
        throws IOException;

    public abstract String getCharacterEncoding();
}
