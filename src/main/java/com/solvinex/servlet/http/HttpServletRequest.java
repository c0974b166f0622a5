/*
 * Adds the HTTP method, raw query string and header lookup to requests.
 */
package com.solvinex.servlet.http;

import com.solvinex.servlet.ServletRequest;

public interface HttpServletRequest extends ServletRequest
{
    public abstract String getMethod();

    public abstract String getQueryString();

    public abstract String getHeader(String name);
}
