/*
 * Request input stream whose subclasses must add a method that reads a line into a caller-supplied
 * byte buffer.
 */
package com.solvinex.servlet;

import java.io.IOException;
import java.io.InputStream;

public abstract class ServletInputStream extends InputStream
{
    public ServletInputStream()
    {
    }

    public abstract int readLine(byte buffer[], int offset, int length)
        throws IOException;
}
