/*
 * Turns a protocol name, matched ignoring case, into a new protocol object.
 */
package com.solvinex.lb;

import com.solvinex.common.LBProperties;

public class CdProtocolFactory implements LBProperties
{
	public static String[] getProtocolList()
	{
		return m_protocols;
	}
	
	public static CdProtocol getProtocol(String name)
	{
		if(name.equalsIgnoreCase("HTTP"))
		{
			return new CdHttpProtocol();
		}
		else if(name.equalsIgnoreCase("FTP"))
		{
			return new CdFtpProtocol();
		}
		else
		{
			// Any unmatched name yields a plain protocol named None; a null name throws.
			return new CdProtocol("None");
		}
	}
	
	private static String[] m_protocols = 
		{"HTTP", "FTP", "None"};
	
}
