package com.solvinex;

import java.net.URLDecoder;
import java.util.HashMap;
import java.util.StringTokenizer;

/**
 * Helpers for the requests of the admin console
 */
public class Utils
{
	/**
	 * Splits a query string or a form body on '&' into its URL-decoded name=value pairs
	 * @return HashMap of the values by name, empty for a null or empty string
	 */
	public static HashMap getParameters( String str )
	{
		HashMap params = new HashMap();
		if( str == null )
			return params;
		StringTokenizer strTok = new StringTokenizer( str, "&" );
		while( strTok.hasMoreTokens() ){
			String pair = strTok.nextToken();
			int ndx = pair.indexOf( '=' );
			if( ndx == -1 )
				params.put( URLDecoder.decode( pair ), "" );
			else
				params.put( URLDecoder.decode( pair.substring( 0, ndx ) ), URLDecoder.decode( pair.substring( ndx + 1 ) ) );
		}
		return params;
	}
}
