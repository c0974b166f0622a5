/*
 * An empty type that declares nothing for servlets to call.
 */
package com.solvinex.servlet.http;

public interface HttpSession
{
}
