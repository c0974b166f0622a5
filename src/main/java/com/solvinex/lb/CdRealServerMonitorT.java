package com.solvinex.lb;

import com.solvinex.CdMain;
import com.solvinex.common.LBProperties;

import java.util.ArrayList;

/**
 * This class monitors the real servers of a port.
 * It pings the real servers at regular intervals.
 */
public class CdRealServerMonitorT extends Thread implements LBProperties
{
    private CdPort m_port;
    private long m_pingTime;

    public CdRealServerMonitorT(CdPort port )
    {
        super( "CdRealServerMonitorT-"+port.getPort() );
        m_port = port;
        m_pingTime = port.getPingTime();
        if ( m_pingTime <= 0 )
            m_pingTime = DEFAULT_PING_TIME;
        setDaemon( true );
    }

    /**
     * Sleeps for the ping time, then pings every real server of the port,
     * until the thread is shut down.
     */
    public void run()
    {
        CdMain.getLogger().debug( "Starting the Monitor thread." );
        while ( !m_stop )
        {
            try
            {
                try { sleep( m_pingTime ); } catch( InterruptedException ie ){}

                if ( !m_stop )
                {
                    ArrayList realServers = m_port.getRealServers();
                    int size = realServers.size();
                    for (int i=0; i < size; i++)
                    {
                        CdPort.CdRealServer server = (CdPort.CdRealServer) realServers.get( i );
                        server.ping();
                    }
                }
            }
            catch ( Throwable t )
            {
                CdMain.getLogger().log( t );
            }
        }// End of the while !stop loop
        CdMain.getLogger().debug( "Thread exiting for port: "+m_port.getPort() );
    }

    /**
     * Stops the monitor thread and waits for it to finish.
     */
    public void shutdown() throws InterruptedException
    {
        m_stop = true;
        interrupt();
        try
        {
            join();
        }
        catch( InterruptedException ie ) {}
    }

    public boolean isShutdown()
    {
        return m_stop;
    }

    /**
     * Set the time between pings to the real servers and wake up the thread.
     */
    public void setPingTime( long time )
    {
        // If time is <= 0, then set it to the default
        if ( time <= 0 )
            m_pingTime = DEFAULT_PING_TIME;
        else
            m_pingTime = time;
        interrupt();
    }

    private boolean m_stop = false;
}
