// Stand-in for the vim25 client binding (not served here): a hand-written JAX-WS binding with only what the cimjs plug-in calls.
@XmlSchema(namespace = "urn:vim25", elementFormDefault = XmlNsForm.QUALIFIED)
package com.vmware.vim25;

import javax.xml.bind.annotation.XmlNsForm;
import javax.xml.bind.annotation.XmlSchema;
