// Stand-in for the vim25 client binding (not served here): a hand-written JAX-WS binding with only what the cimjs plug-in calls.
package com.vmware.vim25;

import javax.xml.ws.WebFault;

@WebFault(name = "RuntimeFaultFault", targetNamespace = "urn:vim25")
public class RuntimeFaultFaultMsg extends Exception {
	private final RuntimeFault faultInfo;

	public RuntimeFaultFaultMsg(String message, RuntimeFault faultInfo) {
		super(message);
		this.faultInfo = faultInfo;
	}

	public RuntimeFaultFaultMsg(String message, RuntimeFault faultInfo, Throwable cause) {
		super(message, cause);
		this.faultInfo = faultInfo;
	}

	public RuntimeFault getFaultInfo() {
		return faultInfo;
	}
}
