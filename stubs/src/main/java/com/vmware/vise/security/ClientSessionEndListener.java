// Stand-in for the vSphere Web Client API (not served anywhere): only what the cimjs plug-in uses.
package com.vmware.vise.security;

public interface ClientSessionEndListener {
	void sessionEnded(String clientId);
}
