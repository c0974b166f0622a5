package com.solvinex.lb;

import com.solvinex.common.LBProperties;

/**
 * Extension for the FTP protocol as needed by the user.
 */
public class CdFtpProtocol extends CdProtocol implements LBProperties
{
	/**
	 * Created by CdProtocolFactory for the name "FTP", in any case.
	 */
	public CdFtpProtocol()
	{
		super("FTP");
	}
}
