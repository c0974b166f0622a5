package com.solvinex.lb;

/**
 * The interface to facilitate error handling for the Runnable thrown
 * to the thread pool. So that if an exception is thrown, this
 * gets called and handled appropriately.
 */
public interface CdErrorHandler
{
	/**
	 * Receives any Exception a CdQuietRunnable task throws; anything thrown here reaches the pool
	 * thread.
	 */
	public void handle(Throwable t);
}
