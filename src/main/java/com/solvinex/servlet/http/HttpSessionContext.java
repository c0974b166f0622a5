/*
 * Looks up HTTP sessions by identifier and enumerates the known session identifiers.
 */
package com.solvinex.servlet.http;

import java.util.Enumeration;

public interface HttpSessionContext
{
    public abstract HttpSession getSession(String id);

    public abstract Enumeration getIds();
}
