// Stand-in for the vim25 client binding (not served here): a hand-written JAX-WS binding with only what the cimjs plug-in calls.
package com.vmware.vim25;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

@XmlAccessorType(XmlAccessType.FIELD)
public class ObjectContent {
	protected ManagedObjectReference obj;
	protected List<DynamicProperty> propSet = new ArrayList<DynamicProperty>();

	public ManagedObjectReference getObj() {
		return obj;
	}

	public void setObj(ManagedObjectReference obj) {
		this.obj = obj;
	}

	public List<DynamicProperty> getPropSet() {
		return propSet;
	}
}
