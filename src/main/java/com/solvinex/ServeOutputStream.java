/*
 * Wraps the connection's raw stream in a PrintStream and sends every write, print, flush and close
 * through ServeConnection.writeHeaders first, whichever method a servlet happens to call first.
 */
package com.solvinex;

import com.solvinex.servlet.ServletOutputStream;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;

// Writes the connection's headers before any output is passed on
class ServeOutputStream extends ServletOutputStream
{
	
  public ServeOutputStream(OutputStream out, ServeConnection conn)
  {
    // PrintStream does not throw IOException but only sets an error flag, so write failures do not
    // surface from these methods.
    this.out = new PrintStream(out);
	  this.conn = conn;
  }
	public void write(int b) throws IOException
	{
		conn.writeHeaders(); out.write(b);
	}
	/**
	 * Overridden so bulk writes reach the PrintStream as one call after the headers call.
	 */
	public void write(byte[] b, int off, int len) throws IOException
	{
		conn.writeHeaders(); out.write(b, off, len);
	}
	public void flush() throws IOException
	{
		conn.writeHeaders(); out.flush();
	}
	/**
	 * Calling writeHeaders here still sends headers for a response that closes without writing a
	 * body.
	 */
	public void close() throws IOException
	{
		conn.writeHeaders(); out.close();
	}
	public void print(String s) throws IOException
	{
		conn.writeHeaders(); out.print(s);
	}
	public void print(int i) throws IOException
	{
		conn.writeHeaders(); out.print(i);
	}
	public void print(long l) throws IOException
	{
		conn.writeHeaders(); out.print(l);
	}
	public void println(String s) throws IOException
	{
		conn.writeHeaders(); out.println(s);
	}
	public void println(int i) throws IOException
	{
		conn.writeHeaders(); out.println(i);
	}
	public void println(long l) throws IOException
	{
		conn.writeHeaders(); out.println(l);
	}
	public void println() throws IOException
	{
		conn.writeHeaders(); out.println();
	}
	private PrintStream out;
	private ServeConnection conn;
}
