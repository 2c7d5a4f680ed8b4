// Stand-in for the vim25 client binding (not served here): a hand-written JAX-WS binding with only what the cimjs plug-in calls.
package com.vmware.vim25;

import java.util.List;

import javax.jws.WebMethod;
import javax.jws.WebParam;
import javax.jws.WebResult;
import javax.jws.WebService;
import javax.xml.ws.RequestWrapper;
import javax.xml.ws.ResponseWrapper;

/**
 * Declares just three operations, unlike the vim25 binding, whose VimPortType declares every
 * vSphere API operation.
 */
@WebService(name = "VimPortType", targetNamespace = "urn:vim25")
public interface VimPortType {
	@WebMethod(operationName = "RetrieveServiceContent")
	@WebResult(name = "returnval", targetNamespace = "urn:vim25")
	@RequestWrapper(localName = "RetrieveServiceContent", targetNamespace = "urn:vim25", className = "com.vmware.vim25.RetrieveServiceContentRequestType")
	@ResponseWrapper(localName = "RetrieveServiceContentResponse", targetNamespace = "urn:vim25", className = "com.vmware.vim25.RetrieveServiceContentResponse")
	ServiceContent retrieveServiceContent(
			@WebParam(name = "_this", targetNamespace = "urn:vim25") ManagedObjectReference _this)
			throws RuntimeFaultFaultMsg;

	@WebMethod(operationName = "AcquireCimServicesTicket")
	@WebResult(name = "returnval", targetNamespace = "urn:vim25")
	@RequestWrapper(localName = "AcquireCimServicesTicket", targetNamespace = "urn:vim25", className = "com.vmware.vim25.AcquireCimServicesTicketRequestType")
	@ResponseWrapper(localName = "AcquireCimServicesTicketResponse", targetNamespace = "urn:vim25", className = "com.vmware.vim25.AcquireCimServicesTicketResponse")
	HostServiceTicket acquireCimServicesTicket(
			@WebParam(name = "_this", targetNamespace = "urn:vim25") ManagedObjectReference _this)
			throws RuntimeFaultFaultMsg;

	@WebMethod(operationName = "RetrieveProperties")
	@WebResult(name = "returnval", targetNamespace = "urn:vim25")
	@RequestWrapper(localName = "RetrieveProperties", targetNamespace = "urn:vim25", className = "com.vmware.vim25.RetrievePropertiesRequestType")
	@ResponseWrapper(localName = "RetrievePropertiesResponse", targetNamespace = "urn:vim25", className = "com.vmware.vim25.RetrievePropertiesResponse")
	List<ObjectContent> retrieveProperties(
			@WebParam(name = "_this", targetNamespace = "urn:vim25") ManagedObjectReference _this,
			@WebParam(name = "specSet", targetNamespace = "urn:vim25") List<PropertyFilterSpec> specSet)
			throws InvalidPropertyFaultMsg, RuntimeFaultFaultMsg;
}
