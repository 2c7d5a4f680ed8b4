// Stand-in for the vSphere Web Client API (not served anywhere): only what the cimjs plug-in uses.
package com.vmware.vise.data.query;

public interface PropertyProviderAdapter {
	ResultSet getProperties(PropertyRequestSpec propertyRequest);
}
