package com.solvinex.lb;

/**
 * Implementation of the Runnable that will run in a thread
 * in the thread pool. This will basically catch any exceptions thrown
 * and notify a handler of the same. This essentially is to make sure
 * that an execption does not kill this thread off.
 */
public  abstract class CdQuietRunnable implements Runnable
{
	/**
	 * The handler must not be null, because run calls it on every Exception.
	 */
	public CdQuietRunnable(CdErrorHandler eh)
	{
		this.eh = eh;
	}
	public final void run()
	{
		try
		{
			execute();
		}
		catch(Exception ex)
		{
			eh.handle(ex);
		}
	}
	
	public abstract void execute() throws Exception;
	
	private final CdErrorHandler eh;
}
