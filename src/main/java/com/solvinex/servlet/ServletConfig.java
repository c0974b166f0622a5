/*
 * Gives a servlet its context and its named initialization parameters, read by name or enumerated.
 */
package com.solvinex.servlet;

import java.util.Enumeration;

public interface ServletConfig
{
    public abstract ServletContext getServletContext();

    public abstract String getInitParameter(String name);

    public abstract Enumeration getInitParameterNames();
}
