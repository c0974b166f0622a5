package com.solvinex.lb;

import com.solvinex.CdMain;
import com.solvinex.Util;

import java.net.BindException;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Implementation of the server thread, that binds to a port and
 * accepts incoming connections for further processing.
 * 
 */
public class CdPortServerT extends Thread
{
	/**
	 * Constructor 
	 */
	public CdPortServerT(CdPort port)
	{
		super("CdPortServerT-" + port.getPort());
		m_port = port;
		// A port number that cannot be parsed becomes 0, and ServerSocket then binds to any free
		// port.
		m_portNum = Util.parseInt(m_port.getPort(), 0);
		m_totalCnt = 0;
	}
	
	/**
	 * Run
	 */
	public void run()
	{
		CdMain.getLogger().debug("Starting teh server thread.");
		while(!m_stop)
		{
			try
			{
				// Both catch blocks set m_stop, so a failed bind or any later failure ends the
				// thread; the outer loop runs only once.
				m_socket = new ServerSocket(m_portNum);  // create a new socket
				while(!m_stop)
				{
					// Leaves this loop by exception, as shutdown closes the socket to make accept
					// throw, or at the check when shutdown came before the socket was made.
					Socket s = m_socket.accept();
					m_port.handleIncoming(s);
					m_totalCnt++;
				}
			}
			catch(BindException be)
			{
				CdMain.getLogger().debug("Could not bind to port: " + m_portNum);				
				CdMain.getLogger().log(be);
				m_stop = true;  // do not attempt another bind
			}
			catch(Throwable e)
			{
				CdMain.getLogger().log(e);
				m_stop = true;
			}
			finally
			{
				try
				{
					// m_socket is null if the ServerSocket could not be created; the resulting
					// exception is swallowed.
					m_socket.close();
				}
				catch(Exception e)
				{
				}
			}
		}
		
		CdMain.getLogger().debug("Thread exiting for port: " + m_portNum);
	}
	
	/**
	 * Shutdown
	 */
	public void shutdown() throws InterruptedException
	{
		m_stop = true;
		try //to unblock from socket.accept
		{
			// Closing the socket makes the blocked accept throw, ending run; join then waits for
			// that exit.
			m_socket.close();
		}
		catch(Exception e)
		{
		}
		m_socket = null;
		CdMain.getLogger().debug("Server socket is closed on port: " + m_portNum);
		interrupt();
		join();
	}

	public boolean isShutdown()
	{
		return m_stop;
	}
	
	
	/**
	 * getTotalCnt
	 */
	public long getTotalCnt()
	{
		return m_totalCnt;
	}
	
	
	
	private CdPort m_port;         // the port for this server
	private volatile boolean m_stop = false;  // stop server when this becomes true
	private int m_portNum;         // the port number
	private volatile ServerSocket m_socket;    // server socket
	private long m_totalCnt;   // for stats 
}
