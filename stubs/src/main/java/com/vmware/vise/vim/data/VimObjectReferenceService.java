// Stand-in for the vSphere Web Client API (not served anywhere): only what the cimjs plug-in uses.
package com.vmware.vise.vim.data;

public interface VimObjectReferenceService {
	String getResourceObjectType(Object reference);

	String getValue(Object reference);

	String getServerGuid(Object reference);
}
