// Stand-in for the vim25 client binding (not served here): a hand-written JAX-WS binding with only what the cimjs plug-in calls.
package com.vmware.vim25;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

@XmlAccessorType(XmlAccessType.FIELD)
public class PropertyFilterSpec {
	protected List<PropertySpec> propSet = new ArrayList<PropertySpec>();
	protected List<ObjectSpec> objectSet = new ArrayList<ObjectSpec>();

	public List<PropertySpec> getPropSet() {
		return propSet;
	}

	public List<ObjectSpec> getObjectSet() {
		return objectSet;
	}
}
