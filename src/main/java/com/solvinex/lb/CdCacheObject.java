/*
 * Pairs a cached value with a millisecond timestamp that construction sets and setModifiedTime
 * refreshes to the current time.
 */
package com.solvinex.lb;

public class CdCacheObject 
{
	public CdCacheObject(Object obj)
	{
		m_obj = obj;
		m_modTime = System.currentTimeMillis();
	}
	
	public void setModifiedTime()
	{
		m_modTime = System.currentTimeMillis();
	}
	
	public long getModifiedTime()
	{
		return m_modTime;
	}
	
	public Object getObject()
	{
		return m_obj;
	}
	
	private long m_modTime;
	private Object m_obj;
}
