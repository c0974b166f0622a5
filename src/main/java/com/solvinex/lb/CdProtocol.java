/*
 * Holds a protocol name and a mutable Properties set; getProperties returns that same object, so
 * changes through it affect later getProperty calls.
 */
package com.solvinex.lb;

import java.util.Properties;

public class CdProtocol
{
	public CdProtocol(String name)
	{
		m_name = name;
	}
	
	public String getProperty(String name)
	{
		return m_props.getProperty(name);
	}
	
	public void setProperty(String name, String val)
	{
		m_props.setProperty(name, val);
	}
	
	public Properties getProperties()
	{
		return m_props;
	}
	
	private Properties m_props = new Properties();
	private String m_name;
}
