// Stand-in for the vim25 client binding (not served here): a hand-written JAX-WS binding with only what the cimjs plug-in calls.
package com.vmware.vim25;

import javax.xml.ws.WebFault;

@WebFault(name = "InvalidPropertyFault", targetNamespace = "urn:vim25")
public class InvalidPropertyFaultMsg extends Exception {
	private final InvalidProperty faultInfo;

	public InvalidPropertyFaultMsg(String message, InvalidProperty faultInfo) {
		super(message);
		this.faultInfo = faultInfo;
	}

	public InvalidPropertyFaultMsg(String message, InvalidProperty faultInfo, Throwable cause) {
		super(message, cause);
		this.faultInfo = faultInfo;
	}

	public InvalidProperty getFaultInfo() {
		return faultInfo;
	}
}
