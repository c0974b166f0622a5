package com.solvinex.lb;

import com.solvinex.CdMain;
import com.solvinex.common.LBProperties;
import com.solvinex.common.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;

/**
 * This handles the incoming connection from a client on a port. 
 * A connection with the real server is first established.
 * The CdErrorHandler is here to prevent any exceptions from killing
 * this thread
 */
public final class CdConnectionHandlerT implements Runnable, CdErrorHandler, LBProperties
{
	public CdConnectionHandlerT(CdPort port, Socket in)
    {
    	m_port = port;
        m_in = in;
    }
    
    public void run()
    {
        try  // to take care of any unwanted Exceptions
        {
        	// lets create a connection with the real server
        	InetAddress clientIp = m_in.getInetAddress();
            // The client address is passed so a sticky mapping can send it back to the same real
            // server.
            m_out = m_port.getNextServer(clientIp).getSocket();
            
            // A failed connect marks that server down, so the second call moves on to another
            // server; only one retry is made.
            if(m_out == null)
            {
            	m_out = m_port.getNextServer(clientIp).getSocket();
            }
            
            if(m_out == null)  // no real server available
            {
            	m_in.close();
            	return;
            }
            
            // now apply any socket options if any
            m_port.getInSocketOpts().apply(m_in);
            m_port.getOutSocketOpts().apply(m_out);
            
            // The streams are taken before either task is queued: a task that starts only after the
            // other direction has closed both sockets then fails inside drain, which still counts it.
            final InputStream clientIn = m_in.getInputStream(), serverIn = m_out.getInputStream();
            final OutputStream clientOut = m_in.getOutputStream(), serverOut = m_out.getOutputStream();
            
            // now start draining data
            m_port.incrementLiveCnt();
            // One count per drain task; it must be set before either task is queued so neither can
            // reach zero early.
            m_counter = 2;
            
            
            m_port.getPool().execute(new CdQuietRunnable(this)
			{
				public void execute() throws Exception
				{
					// data from the client is sent to the real server
					drain(clientIn, serverOut);
				}
			});            
            
            m_port.getPool().execute(new CdQuietRunnable(this)
			{
				public void execute() throws Exception
				{
					// output of the real server is sent to the client
					drain(serverIn, clientOut);
				}
			});      
        }
        catch(Throwable e)
        {
            CdMain.getLogger().log(e); 
        }
    }
    
    /**
     * Exceptions from the drain tasks are discarded.
     */
    public void handle(Throwable t)
    {
    }
    
    /**
     * Called once by each drain task, possibly at the same time, hence synchronized. Closing both
     * sockets when either direction ends makes the other direction's blocked read return, so it
     * finishes too. The live count drops only after both have finished.
     */
    public synchronized void doneDraining() throws IOException
    {
    	m_counter--;
    	
    	try
    	{
    		m_in.close();
    	}
    	catch(Exception e)
    	{
    	}
    	
    	try
    	{
    		m_out.close();
    	}
    	catch(Exception e)
    	{
    	}    	
    	
    	if(m_counter <= 0)
    	{
    		m_port.decrementLiveCnt();
    	}
    }
    
    private void drain(InputStream inp, OutputStream out) throws IOException
    {
    	Logger logger = CdMain.getLogger();
    	if(logger.isEnabled())
    	{
    		logger.debug("Begin draining");
    	}
        // Each direction uses its own buffer.
        byte[] chunk = new byte[DEFAULT_BUF_SIZE];
        int len = 0;
        
        try
        {
	        while (true) 
	        {
	            len = inp.read(chunk);
	            
	            if (len == -1) 
	            {
	                break;
	            }
	            else if (len == 0) 
	            {
	                // After a zero-length read, a blocking single-byte read either yields data or
	                // detects end of stream.
	                int b = inp.read();
	                if (b == -1)
	                {
	                    break;
	                }
	                else 
	                {
	                    chunk[0] = (byte)b;
	                    len = 1;
	                }
	            }
	            
	            out.write(chunk, 0, len);
	            // Flushed after every chunk so the peer sees data without buffering delay.
	            out.flush();
	        }
        }
        finally 
        {
        	doneDraining();
        	if(logger.isEnabled())
            {
            	logger.debug("End draining");
            }
        }            
    }
    
    private Socket m_in;   // connection accepted from the client
    private Socket m_out;    // outbound connection with real server
    private CdPort m_port;
    private int m_counter;	// number of drain tasks still running
}
