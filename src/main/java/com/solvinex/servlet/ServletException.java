/*
 * Checked exception thrown by servlet methods, optionally carrying a message.
 */
package com.solvinex.servlet;

public class ServletException extends Exception
{
    public ServletException()
    {
    }

    public ServletException(String msg)
    {
        super(msg);
    }
}
