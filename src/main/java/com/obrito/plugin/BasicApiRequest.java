/*
 * Subclass of SypiRequest that passes the method name on with both boolean constructor flags set
 * to false.
 */
package com.obrito.plugin;

public class BasicApiRequest extends SypiRequest
{
	public BasicApiRequest(String method){
		super(method, false, false);
	}
}
