// Stand-in for vCenter Server (a server that commands other machines, not rebuilt): the three vim25 calls the
// cimjs plug-in makes, for a session and a host inventory from the settings; the CIM tickets it issues are the
// ones the CIM server stand-in accepts.
package com.velvera.standin;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Resource;
import javax.jws.WebService;
import javax.xml.ws.WebServiceContext;
import javax.xml.ws.handler.MessageContext;

import com.vmware.vim25.DynamicProperty;
import com.vmware.vim25.HostServiceTicket;
import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.ObjectContent;
import com.vmware.vim25.ObjectSpec;
import com.vmware.vim25.PropertyFilterSpec;
import com.vmware.vim25.PropertySpec;
import com.vmware.vim25.RuntimeFault;
import com.vmware.vim25.RuntimeFaultFaultMsg;
import com.vmware.vim25.ServiceContent;
import com.vmware.vim25.VimPortType;

/**
 * Answers three vim25 calls: service content, CIM tickets for known hosts of a
 * cookie-authenticated session, and the name property of those hosts.
 */
@WebService(endpointInterface = "com.vmware.vim25.VimPortType", targetNamespace = "urn:vim25", serviceName = "VimService", portName = "VimPort")
public class VCenter implements VimPortType {
	private static final String HOST_TYPE = "HostSystem";
	private static final String SESSION_COOKIE = "vmware_soap_session=";
	@Resource
	private WebServiceContext context;
	private final String session;
	private final Map<String, String> hostNames;
	private final Set<String> tickets;

	/** @param hostNames the name of each host, by the value of its managed object reference */
	public VCenter(String session, Map<String, String> hostNames, Set<String> tickets) {
		this.session = session;
		this.hostNames = hostNames;
		this.tickets = tickets;
	}

	public ServiceContent retrieveServiceContent(ManagedObjectReference _this) {
		ManagedObjectReference propertyCollector = new ManagedObjectReference();
		propertyCollector.setType("PropertyCollector");
		propertyCollector.setValue("propertyCollector");
		// Only the property collector is set; a real vCenter also fills rootFolder,
		// sessionManager, about and the other service references, left null here.
		ServiceContent serviceContent = new ServiceContent();
		serviceContent.setPropertyCollector(propertyCollector);
		return serviceContent;
	}

	public HostServiceTicket acquireCimServicesTicket(ManagedObjectReference host) throws RuntimeFaultFaultMsg {
		if (!session.equals(requestSession())) {
			throw new RuntimeFaultFaultMsg("The session is not authenticated.", new RuntimeFault());
		}
		if (!HOST_TYPE.equals(host.getType()) || !hostNames.containsKey(host.getValue())) {
			throw new RuntimeFaultFaultMsg("No host " + host.getValue(), new RuntimeFault());
		}
		// Only sessionId is set, while a real ticket also carries the host, port, service and SSL
		// thumbprint.
		HostServiceTicket ticket = new HostServiceTicket();
		ticket.setSessionId(UUID.randomUUID().toString());
		tickets.add(ticket.getSessionId());
		return ticket;
	}

	/**
	 * Select sets are not traversed and only the name of each listed host comes back, one
	 * ObjectContent per matching PropertySpec; a real vCenter follows traversal specs and returns
	 * all requested properties per object.
	 */
	public List<ObjectContent> retrieveProperties(ManagedObjectReference _this, List<PropertyFilterSpec> specSet) {
		List<ObjectContent> objectContents = new ArrayList<ObjectContent>();
		for (PropertyFilterSpec filter : specSet) {
			for (ObjectSpec objectSpec : filter.getObjectSet()) {
				String name = hostNames.get(objectSpec.getObj().getValue());
				if (!HOST_TYPE.equals(objectSpec.getObj().getType()) || name == null) {
					continue;
				}
				for (PropertySpec propertySpec : filter.getPropSet()) {
					if (HOST_TYPE.equals(propertySpec.getType()) && propertySpec.getPathSet().contains("name")) {
						DynamicProperty property = new DynamicProperty();
						property.setName("name");
						property.setVal(name);
						ObjectContent objectContent = new ObjectContent();
						objectContent.setObj(objectSpec.getObj());
						objectContent.getPropSet().add(property);
						objectContents.add(objectContent);
					}
				}
			}
		}
		return objectContents;
	}

	/** The vmware_soap_session cookie of the request being answered. */
	@SuppressWarnings("unchecked")
	private String requestSession() {
		Map<String, List<String>> headers = (Map<String, List<String>>) context.getMessageContext()
				.get(MessageContext.HTTP_REQUEST_HEADERS);
		for (Map.Entry<String, List<String>> header : headers.entrySet()) {
			if ("Cookie".equalsIgnoreCase(header.getKey())) {
				for (String value : header.getValue()) {
					for (String cookie : value.split(";")) {
						cookie = cookie.trim();
						if (cookie.startsWith(SESSION_COOKIE)) {
							return cookie.substring(SESSION_COOKIE.length());
						}
					}
				}
			}
		}
		return null;
	}
}
