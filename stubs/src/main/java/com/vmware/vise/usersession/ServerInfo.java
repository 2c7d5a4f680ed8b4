// Stand-in for the vSphere Web Client API (not served anywhere): only what the cimjs plug-in uses.
package com.vmware.vise.usersession;

public class ServerInfo {
	public String serviceGuid;
	public String serviceUrl;
	public String sessionCookie;
}
