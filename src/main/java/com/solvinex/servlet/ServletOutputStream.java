/*
 * Response output stream whose subclasses must supply text printing of strings, ints and longs,
 * with and without a line terminator. The byte-level write methods still come from OutputStream.
 */
package com.solvinex.servlet;

import java.io.IOException;
import java.io.OutputStream;

public abstract class ServletOutputStream extends OutputStream
{
    public ServletOutputStream()
    {
    }

    public abstract void print(String value)
        throws IOException;

    public abstract void print(int value)
        throws IOException;

    public abstract void print(long value)
        throws IOException;

    public abstract void println(String value)
        throws IOException;

    public abstract void println(int value)
        throws IOException;

    public abstract void println(long value)
        throws IOException;

    public abstract void println()
        throws IOException;
}
