package com.solvinex.lb;

import com.solvinex.CdMain;

import java.util.Hashtable;
import java.util.Iterator;

/**
 * Thread to remove a cache object from the client cache
 * if it is not touched since the last "sleep" time. 
 *
 */
public class CdCacheMgrT extends Thread
{
	
	/**
	 * Constructor 
	 */
	public CdCacheMgrT(String name, Hashtable cache, long sleep)
	{
		// Runs at lowest priority so the periodic sweep yields to connection handling.
		super(name);
		m_cache = cache;
		m_sleepTime = sleep;
		setPriority(Thread.MIN_PRIORITY);
	}

	/**
	 * Shutdown the thread 
	 */
	public void shutdown() throws InterruptedException
	{
        m_stop = true;
		// Wakes the thread from its sleep so it sees m_stop without waiting out the full interval.
		interrupt();
		join();		
	}
	
	public void setSleepTime(long time)
	{
		m_sleepTime = time;
		// Interrupting cuts short the current sleep, so the new interval takes effect at once; a
		// value of zero or less ends the loop.
		interrupt();
	}
	
	/**
	 * Run - go through the client cache removing objects that have not been
	 *  modified within the last sleep time.
	 */
	public void run()
	{
	    CdMain.getLogger().debug("Starting thread");
	    // A thread started without stickiness exits here, and a later positive setSleepTime does
	    // not restart it.
	    if(m_sleepTime <= 0)
	    {
	    	// nothing to clean up without stickiness
	    	return;
	    }
        
        while(!m_stop && m_sleepTime > 0)
        {
        	try  // just in case something is thrown
        	{
	            try  // for interrupt from sleep
	            { 
	            	sleep(m_sleepTime); 
	            }
	            catch(InterruptedException e)
	            {
	            }
	
	            CdMain.getLogger().debug("The size of cache is: " + m_cache.size());
	            // in regular intervals, goes through the cache and removes
	            // those client entries which have not got any connection
	            // since last check
	            long now = System.currentTimeMillis();      
	            // now remove entries that are older than the sleep time
	            // The table's own lock keeps the handlers' puts out while it is walked.
	            synchronized(m_cache)
	            {
	                Iterator iter = m_cache.values().iterator();
	                while (iter.hasNext()) 
	                {
	                    CdCacheObject obj = (CdCacheObject)iter.next();
	                    // An entry untouched for longer than one interval is dropped, e.g. with 60000
	                    // ms, one last touched 61000 ms ago goes. Since checks only run after each
	                    // sleep, an entry can live up to about two intervals.
	                    if (now - obj.getModifiedTime() > m_sleepTime)
	                    {
	                        iter.remove();
	                    }
	                }
	            }
        	}
        	catch(Throwable e)
    		{
    			CdMain.getLogger().log(e);
    			CdMain.getLogger().debug("Continuing after exception");
    		}
        }
        CdMain.getLogger().debug("Thread Exiting.");
	}
		
	private boolean m_stop = false;  // stop thread when this becomes true
	private long m_sleepTime;           // how long to sleep
	private Hashtable m_cache;			// hashtable to wipe for client access
}
