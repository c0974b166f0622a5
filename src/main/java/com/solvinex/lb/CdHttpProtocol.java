package com.solvinex.lb;

import com.solvinex.common.LBProperties;

/**
 * Extension for the HTTP protocol as needed by the user.
 */
public class CdHttpProtocol extends CdProtocol implements LBProperties
{
	/**
	 * Created by CdProtocolFactory for the name "HTTP", in any case.
	 */
	public CdHttpProtocol()
	{
		super("HTTP");
	}
}
