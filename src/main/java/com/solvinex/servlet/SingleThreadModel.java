/*
 * Marker interface with no methods; implementing it only tags a servlet class.
 */
package com.solvinex.servlet;

public interface SingleThreadModel
{
}
