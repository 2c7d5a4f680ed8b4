// Stand-in for the vim25 client binding (not served here): a hand-written JAX-WS binding with only what the cimjs plug-in calls.
package com.vmware.vim25;

import javax.xml.namespace.QName;
import javax.xml.ws.Service;

public class VimService extends Service {
	public VimService() {
		super(VimService.class.getResource("vimService.wsdl"), new QName("urn:vim25Service", "VimService"));
	}

	public VimPortType getVimPort() {
		return getPort(new QName("urn:vim25Service", "VimPort"), VimPortType.class);
	}
}
