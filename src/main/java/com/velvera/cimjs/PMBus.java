/*
 * For each requested host, getProperties calls getHostProperties, which returns a smc:pmbusData
 * value for a HostSystem. getHostProperties points the shared vim25 port at the host's server
 * using the user's session cookie and gets a CIM services ticket. It then reads the host's name
 * and enumerates SMC_PMBus instances over CIM-XML at that name on port 5989. listInstances turns
 * every property whose name contains SMC_ into a pmbus XML element and stores the flattened XML in
 * smcData, which becomes the property value. The port and smcData are shared per instance, so
 * getHostProperties is synchronized and starts each call with a new smcData. A failure for one
 * host drops that host from the result instead of failing the request.
 */
package com.velvera.cimjs;

import com.vmware.vim25.DynamicProperty;
import com.vmware.vim25.HostServiceTicket;
import com.vmware.vim25.InvalidPropertyFaultMsg;
import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.ObjectContent;
import com.vmware.vim25.ObjectSpec;
import com.vmware.vim25.PropertyFilterSpec;
import com.vmware.vim25.PropertySpec;
import com.vmware.vim25.RuntimeFaultFaultMsg;
import com.vmware.vim25.ServiceContent;
import com.vmware.vim25.VimPortType;
import com.vmware.vim25.VimService;
import com.vmware.vise.data.query.DataServiceExtensionRegistry;
import com.vmware.vise.data.query.PropertyProviderAdapter;
import com.vmware.vise.data.query.PropertyRequestSpec;
import com.vmware.vise.data.query.PropertyValue;
import com.vmware.vise.data.query.ResultItem;
import com.vmware.vise.data.query.ResultSet;
import com.vmware.vise.data.query.TypeInfo;
import com.vmware.vise.security.ClientSessionEndListener;
import com.vmware.vise.usersession.ServerInfo;
import com.vmware.vise.usersession.UserSession;
import com.vmware.vise.usersession.UserSessionService;
import com.vmware.vise.vim.data.VimObjectReferenceService;

import java.io.StringWriter;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSessionContext;
import javax.net.ssl.TrustManager;
import javax.security.auth.Subject;
import javax.wbem.CloseableIterator;
import javax.wbem.WBEMException;
import javax.wbem.client.UserPrincipal;
import javax.wbem.client.WBEMClient;
import javax.wbem.client.WBEMClientFactory;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.ws.handler.MessageContext;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class PMBus implements PropertyProviderAdapter, ClientSessionEndListener {
	private static final Log _logger = LogFactory.getLog(PMBus.class);
	private static final String HOST_TYPE = "HostSystem";
	/**
	 * Both the registered type info and each returned PropertyValue use this constant, so the name
	 * a caller asks for and the name answered always match.
	 */
	private static final String HOSTDATA_PROPERTY = "smc:pmbusData";
	private final UserSessionService _userSessionService;
	private final VimObjectReferenceService _vimObjectReferenceService;
	private static final String SERVICE_INSTANCE = "ServiceInstance";
	/**
	 * Created once per instance and reused for every host; getServiceContent rewrites its endpoint
	 * and cookie before each use, so calls through it must not interleave.
	 */
	private VimPortType _vimPort = initializeVimPort();

	/**
	 * Replaced at the start of every getHostProperties call; listInstances fills its PMBus field,
	 * and the whole object becomes the returned property value.
	 */
	private SmcData smcData = new SmcData();
	private static final String NAMESPACE = "velvera/cimv2";
	private static final String PMBUS_CLASS = "SMC_PMBus";
	static {
		HostnameVerifier hostNameVerifier = new HostnameVerifier() {
			public boolean verify(String urlHostName, SSLSession session) {
				// accept all hostnames instead of only the one in the certificate
				return true;
			}
		};
		HttpsURLConnection.setDefaultHostnameVerifier(hostNameVerifier);

		TrustManager[] trustAllCerts = new TrustManager[] { new TrustAllTrustManager() };
		SSLContext sc = null;
		try {
			sc = SSLContext.getInstance("SSL");
		} catch (NoSuchAlgorithmException e) {
			_logger.info(e);
		}

		// no time limit for cached server sessions
		SSLSessionContext sslsc = sc.getServerSessionContext();
		sslsc.setSessionTimeout(0);

		try {
			sc.init(null, trustAllCerts, null);
		} catch (KeyManagementException e) {
			_logger.info(e);
		}
		HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
	}
	
	private static VimPortType initializeVimPort() {
		return new VimService().getVimPort();
	}

	public PMBus(UserSessionService userSessionService,
			VimObjectReferenceService vimObjectReferenceService,
			DataServiceExtensionRegistry dataServiceExtensionRegistry) {
	

		_userSessionService = userSessionService;
		_vimObjectReferenceService = vimObjectReferenceService;
        // Registering here routes data service requests for smc:pmbusData on HostSystem objects to
        // getProperties.
        dataServiceExtensionRegistry.registerDataAdapter(this, getProvidedTypeInfos());
	}

	private TypeInfo[] getProvidedTypeInfos() {
		_logger.info("testjs: Start to execute getProvidedTypeInfos");
		TypeInfo hostTypeInfo = new TypeInfo();
		hostTypeInfo.type = HOST_TYPE;
		hostTypeInfo.properties = new String[] { HOSTDATA_PROPERTY };
		return new TypeInfo[] { hostTypeInfo };
	}

	public void sessionEnded(String clientId) {
		
	}
	
	// WBEM stuff
	public WBEMClient client(Subject subject, CIMObjectPath path) throws WBEMException {
		// Binds a CIM-XML client to path with the subject and an English locale, and sets a 10000
		// ms HTTP timeout through the sblim property. An initialization failure is logged and
		// rethrown to the caller.
		WBEMClient client = WBEMClientFactory.getClient("CIM-XML");
		try {
			client.initialize(path, subject,
					new Locale[] { new Locale("en") });
			client.setProperty("sblim.wbem.httpTimeout", String
					.valueOf(10000));
		} catch (WBEMException e) {
			_logger.info("dbglog: connect WBEMException failed");
			throw e;
		}
		return client;
	}

	public CIMObjectPath baseObjectPath(String base, String namespace) {
		return new CIMObjectPath(base + namespace);
	}

	public CIMObjectPath objectPath(String base, String namespace,
			String cimclassname) {
		return new CIMObjectPath(base + namespace + ":"
				+ cimclassname);
	}
	
	/**
	 * getHostProperties passes the CIM ticket's session id as both the principal name and the
	 * credential text.
	 */
	public Subject subject(String keyPrincipal, String longCredentialText) {
		Subject subject = new Subject();
		subject.getPrincipals().add(new UserPrincipal(keyPrincipal));
		subject.getPrivateCredentials().add(
				new PasswordCredential(longCredentialText));
		return subject;
	}

	/**
	 * The WBEM client reads the password through getUserPassword, which here returns the full text
	 * given to the constructor, not the string passed to the superclass.
	 */
	public static class PasswordCredential extends
			javax.wbem.client.PasswordCredential {
		private final String longPassword;

		public PasswordCredential(String longPassword) {
			super("fake password");
			this.longPassword = longPassword;
		}

		public char[] getUserPassword() {
			return this.longPassword.toCharArray();
		}
	}
	
	/**
	 * Matches the server GUID case-insensitively against the servers in the current user session
	 * and returns the first match, or null when none matches.
	 */
	private ServerInfo getServerInfoObject(final String serverGuid) {
        final UserSession userSession = this._userSessionService.getUserSession();
        for (final ServerInfo sinfo : userSession.serversInfo) {
            if (sinfo.serviceGuid.equalsIgnoreCase(serverGuid)) {
                return sinfo;
            }
        }
        return null;
    }
	
	private ServiceContent getServiceContent(final String serverGuid) {
		_logger.info("testjs: Start to execute getServerInfoObject");
		ServerInfo serverInfoObject = getServerInfoObject(serverGuid);
		// If no server matched, serverInfoObject is null and this read throws; getHostProperties
		// catches that and skips the host.
		String sessionCookie = serverInfoObject.sessionCookie;
		String serviceUrl = serverInfoObject.serviceUrl;

		if (_logger.isDebugEnabled()) {
			_logger.debug("getServiceContent: serviceUrl= " + serviceUrl);
		}

		List<String> values = new ArrayList<String>();
		// Sends the existing session cookie so that vim25 calls run in the user's already
		// authenticated session.
		values.add("vmware_soap_session=" + sessionCookie);

		Map<String, List<String>> reqHeaders = new HashMap<String, List<String>>();
		reqHeaders.put("Cookie", values);

		// These settings go on the shared port's request context, so they apply to every later
		// call on _vimPort until the next host overwrites them.
		Map<String, Object> reqContext = ((javax.xml.ws.BindingProvider) _vimPort)
				.getRequestContext();
		reqContext.put(
				javax.xml.ws.BindingProvider.ENDPOINT_ADDRESS_PROPERTY,
				serviceUrl);
		reqContext.put(
				javax.xml.ws.BindingProvider.SESSION_MAINTAIN_PROPERTY, true);
		reqContext.put(
				MessageContext.HTTP_REQUEST_HEADERS,
				reqHeaders);

		// ServiceInstance is the fixed root object whose content gives the property collector used
		// later.
		ManagedObjectReference svcInstanceRef = new ManagedObjectReference();
		svcInstanceRef.setType(SERVICE_INSTANCE);
		svcInstanceRef.setValue(SERVICE_INSTANCE);
		ServiceContent serviceContent = null;
		try {
			serviceContent = _vimPort.retrieveServiceContent(svcInstanceRef);
		} catch (RuntimeFaultFaultMsg e) {
			// A runtime fault is only logged; the null result makes getHostProperties return null
			// for this host.
			_logger.error("getServiceContent error: " + e);
		}
		return serviceContent;
	}

	private static class TrustAllTrustManager implements
			javax.net.ssl.TrustManager, javax.net.ssl.X509TrustManager {

		public java.security.cert.X509Certificate[] getAcceptedIssuers() {
			return null;
		}

		public void checkServerTrusted(
				java.security.cert.X509Certificate[] certs, String authType)
				throws java.security.cert.CertificateException {
			return;
		}

		public void checkClientTrusted(
				java.security.cert.X509Certificate[] certs, String authType)
				throws java.security.cert.CertificateException {
			return;
		}
	}
	
	private String xmlToString(Document doc) throws Exception {
		TransformerFactory transformerFactory = TransformerFactory.newInstance();
		Transformer transformer = transformerFactory.newTransformer();
		transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
		StringWriter writer = new StringWriter();
		transformer.transform(new DOMSource(doc), new StreamResult(writer));
		// Removing every CR and LF puts the whole XML on one line, so it can be logged and stored
		// as a single string.
		return writer.getBuffer().toString().replaceAll("\n|\r", "");
	}
	
	public Map<String, Object> listProperties(CIMInstance ci) throws WBEMException {
		// A LinkedHashMap keeps the instance's property order; if a name repeats, the later value
		// replaces the earlier one.
		Map<String, Object> rv = new LinkedHashMap<String, Object>();
		for (CIMProperty<?> cp : ci.getProperties()) {
			rv.put(cp.getName(), cp.getValue());
		}
		return rv;
	}
	
	public Collection<CIMInstance> listInstances(WBEMClient client, CIMObjectPath cop, String classname) throws Exception {
		List<CIMInstance> rv = new LinkedList<CIMInstance>();
		try {
			// Enumerates deep, with all properties, since the property list is null. Every
			// instance is collected before the XML is built.
			CloseableIterator<CIMInstance> enumeration = client
					.enumerateInstances(cop, true, true, true, null);
	 		while (enumeration.hasNext()) {
				rv.add(enumeration.next());
			}
	 		DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance(); 	 		
	 		DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder(); 	 		
	 		Document document = documentBuilder.newDocument(); 	 		
	 		// The root element is <Group name="PMBus">, with one child per matching property
	 		// across all instances.
	 		Element rootElement = document.createElement("Group"); 	 		
	 		rootElement.setAttribute("name","PMBus");
	 		document.appendChild(rootElement);
	 		// i is the instance's position in enumeration order, so the first instance yields id
	 		// "PS 1", the second "PS 2", and so on.
	 		for(int i = 0; i < rv.size(); i++) {
	 			CIMInstance c = rv.get(i);
	 			for (CIMProperty<?> cp : c.getProperties()) {	 				
	 				// A case-sensitive substring test, so only names containing "SMC_" are
	 				// emitted, while the branches below compare names case-insensitively.
	 				if(cp.getName().contains("SMC_")){	 					
	 					Element ele = document.createElement("pmbus");
	 					// Each known property gets a fixed display label and index from 0 to 15.
	 					// Any other SMC_ name keeps index "0" and an empty label.
	 					String index = "0";
	 					ele.setAttribute("id", "PS "+(i+1));
	 					String strCP = cp.getName().trim(); 
	 					String property = "";
	 					if(strCP.equalsIgnoreCase("SMC_PMBus_Fan1")){
	 						property = "Fan1";
	 						index = "7";
	 					}else if(strCP.equalsIgnoreCase("SMC_PMBus_Fan2")){
	 						property = "Fan2";
	 						index = "8";
	 					}else if(strCP.equalsIgnoreCase("SMC_PMBus_InputCurrent")){
	 						property = "Input Current";
	 						index = "2";
	 					}else if(strCP.equalsIgnoreCase("SMC_PMBus_InputPower")){
	 						property = "Input Power";
	 						index = "10";
	 					}else if(strCP.equalsIgnoreCase("SMC_PMBus_InputVoltage")){
	 						property = "Input Voltage";
	 						index = "1";
	 					}else if(strCP.equalsIgnoreCase("SMC_PMBus_MainOutputCurrent")){
	 						property = "Main Output Current";
	 						index = "4";
	 					}else if(strCP.equalsIgnoreCase("SMC_PMBus_MainOutputPower")){
	 						property = "Main Output Power";
	 						index = "9";
	 					}else if(strCP.equalsIgnoreCase("SMC_PMBus_MainOutputVoltage")){
	 						property = "Main Output Voltage";
	 						index = "3";
	 					}else if(strCP.equalsIgnoreCase("SMC_PMBus_PMBusRevision")){
	 						property = "PMBus Revision";
	 						index = "11";
	 					}else if(strCP.equalsIgnoreCase("SMC_PMBus_PWS_ModuleNumber")){
	 						property = "PWS ModuleNumber";
	 						index = "13";
	 					}else if(strCP.equalsIgnoreCase("SMC_PMBus_PWS_Revision")){
	 						property = "PWS Revision";
	 						index = "14";
	 					}else if(strCP.equalsIgnoreCase("SMC_PMBus_PWS_SerialNumber")){
	 						property = "PWS Serial Number";
	 						index = "12";
	 					}else if(strCP.equalsIgnoreCase("SMC_PMBus_StatusStr")){
	 						property = "Status";
	 						index = "0";
	 					}else if(strCP.equalsIgnoreCase("SMC_PMBus_Temperature1")){
	 						property = "Temperature 1";
	 						index = "5";
	 					}else if(strCP.equalsIgnoreCase("SMC_PMBus_Temperature2")){
	 						property = "Temperature 2";
	 						index = "6";
	 					}else if(strCP.equalsIgnoreCase("SMC_PMBus_ModuleID")){
	 						property = "Slave Address";
	 						index = "15";
	 					}
	 					ele.setAttribute("index", index);
	 					// The attribute name is spelled properity here, so any consumer of this
	 					// XML must read that spelling.
	 					ele.setAttribute("properity",property);
	 					
	 				
	 					if(strCP.equalsIgnoreCase("SMC_PMBus_ModuleID")){
	 						// the slave address is the two characters at offset 17 of the module id
	 						String moduleId = cp.getValue().toString();
	 						// Takes the characters at positions 17 and 18 and prefixes "0x". A
	 						// module id shorter than 19 characters throws here, and the catch
	 						// below logs and rethrows that exception.
	 						String slaveAddress = "0x"+moduleId.substring(17, 19);
	 						ele.setAttribute("value",slaveAddress);
	 					}else
	 						ele.setAttribute("value",cp.getValue().toString());
	 					
	 					rootElement.appendChild(ele);
	 				}
	 			}
	 			
	 		}
	 		_logger.info("Return XML : "+xmlToString(document));
	 		// This is the value returned to callers; the line above builds the same XML a second
	 		// time only for the log.
	 		smcData.PMBus  = xmlToString(document);
	 		
		} catch (Exception ex) {
			_logger.info("Error Message(listInstances) : "+ex.toString());
			throw ex;
		} finally {
			// The client is closed here even on success, so each client from client() serves
			// exactly one enumeration.
			client.close();
		}
		return rv;
	}

    private synchronized ResultItem getHostProperties(final Object hostRef) throws InvalidPropertyFaultMsg, RuntimeFaultFaultMsg {   	
    	// A fresh object per call keeps an earlier host's XML out of this result, since each
    	// returned item keeps its own smcData.
    	smcData = new SmcData();
    	try{
    		String host_ip = "";
    		final ManagedObjectReference morHost = new ManagedObjectReference();
    		// Rebuilds the vim25 reference for the host from the data service reference, by type
    		// and value.
    		morHost.setType(this._vimObjectReferenceService.getResourceObjectType(hostRef));
    		morHost.setValue(this._vimObjectReferenceService.getValue(hostRef));
    	        
    		String serverGuid = this._vimObjectReferenceService.getServerGuid(hostRef);
    		final ServiceContent service = getServiceContent(serverGuid);
    		// Without service content there is no property collector to query, so the host is
    		// skipped.
    		if (service == null) {
    			return null;
    		} 	            
    		// The ticket's session id authenticates the CIM connection to the host instead of user
    		// credentials.
    		HostServiceTicket ticket = _vimPort.acquireCimServicesTicket(morHost); 	            
    		Subject subject = subject(ticket.getSessionId(),ticket.getSessionId());        
    		// Asks only for the host's name property, which is then used as the CIM address.
    		PropertySpec propertySpec = new PropertySpec();
    		propertySpec.setAll(Boolean.FALSE);
    		propertySpec.setType(HOST_TYPE);
    		propertySpec.getPathSet().add("name");

    		ObjectSpec objectSpec = new ObjectSpec();
    		objectSpec.setObj(morHost);
    		objectSpec.setSkip(Boolean.FALSE);

    		PropertyFilterSpec propertyFilterSpec = new PropertyFilterSpec();
    		propertyFilterSpec.getPropSet().add(propertySpec);
    		propertyFilterSpec.getObjectSet().add(objectSpec);
    		List<PropertyFilterSpec> propertyFilterSpecs = new ArrayList<PropertyFilterSpec>();
    		propertyFilterSpecs.add(propertyFilterSpec);	            
    		List<ObjectContent> objectContent  = _vimPort.retrieveProperties(
        			service.getPropertyCollector(), propertyFilterSpecs); 
        			
    		if (objectContent != null) {
    			for (ObjectContent obj: objectContent) {
    				if (HOST_TYPE.equalsIgnoreCase(obj.getObj().getType())) {
    					List<DynamicProperty> dps = obj.getPropSet();
    					if (dps != null) {
    						for (DynamicProperty dp : dps) {        
    			    			host_ip = (String) dp.getVal();
    			    			 _logger.info("User selected IP : "+host_ip);
    			    			break;
    						}
    					}
    				}
    			}
    		}

    		// Port 5989 is the usual CIM-XML over HTTPS port. The root path authenticates the
    		// client, while op names the class to enumerate.
    		final CIMObjectPath root = baseObjectPath("https://"+host_ip+":5989/", NAMESPACE);
        	//reset smcdata
        	smcData.PMBus  = "";
        	final CIMObjectPath op = objectPath("https://"+host_ip+":5989/",NAMESPACE, PMBUS_CLASS);
        	// The returned instance list is discarded; the useful output is the XML that
        	// listInstances writes into smcData.PMBus.
        	listInstances(client(subject, root), op, PMBUS_CLASS);
    	}catch(Exception ex){
    		// Any failure, including the ticket, connection or XML building, turns into a null
    		// item, which getProperties leaves out.
    		_logger.info("Exception ex:55 "+ex.getMessage());
    		return null;
    	}
    	
        
        // The item and its single property value both refer to the same host reference, with
        // smcData as the value.
        final ResultItem ri = new ResultItem();
        ri.resourceObject = hostRef;
        final PropertyValue pv = new PropertyValue();
        pv.resourceObject = hostRef;
        pv.propertyName = HOSTDATA_PROPERTY;
        pv.value = smcData;
        ri.properties = new PropertyValue[] { pv };
        return ri;
    }

    public ResultSet getProperties(final PropertyRequestSpec propertyRequest) {
    	_logger.info("Start to PMBus main entry : getProperties");
        final ResultSet result = new ResultSet();
        try {
            final List<ResultItem> resultItems = new ArrayList<ResultItem>();
            // Hosts are handled one at a time, because getHostProperties is synchronized on this
            // adapter.
            for (final Object hostRef : propertyRequest.objects) {
                final ResultItem ri = getHostProperties(hostRef);
                // A null item means that host failed, so it is omitted rather than reported with
                // an empty value.
                if (ri != null) {
                    resultItems.add(ri);
                }
            }
            result.items = resultItems.toArray(new ResultItem[0]);
        }
        catch (Exception e) {
            _logger.error("Error Message: " + e);
            result.error = e;
        }
    	_logger.info("end to PMBus main entry : getProperties");
        return result;
    }
}
