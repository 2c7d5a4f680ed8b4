/*
 * Serves one property, smcData, for HostSystem objects to the vSphere client data service. For
 * each requested host it finds the user's vCenter session, reads the host's name and uses that
 * name as the address of a CIM-XML server on port 5989. Nine CIM classes are then enumerated one
 * after another. Each class gets a fresh WBEMClient, which the list method closes, and each result
 * is flattened into a one-line XML string stored on the shared smcData object. getProperties
 * drives the work through the synchronized getHostProperties, which resets smcData first and
 * returns it as the property value. A static block sets process-wide HTTPS defaults before any
 * connection is made.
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
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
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
import javax.net.ssl.X509TrustManager;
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
import javax.xml.ws.BindingProvider;
import javax.xml.ws.handler.MessageContext;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Registers itself with the data service registry in its constructor as the provider for one type
 * and one property; the session-end callback does nothing.
 */
public class RetrieveAllData implements PropertyProviderAdapter, ClientSessionEndListener {
	private static final Log _logger = LogFactory.getLog(RetrieveAllData.class);
	/**
	 * Type and property pair advertised by getProvidedTypeInfos; getHostProperties labels its
	 * PropertyValue with HOSTDATA_PROPERTY and requests only objects of HOST_TYPE from the
	 * property collector.
	 */
	private final static String HOST_TYPE = "HostSystem";
	private final static String HOSTDATA_PROPERTY = "smc:retrieveAllData"; 

	/**
	 * Supplies the current UserSession, whose server list maps a server GUID to the session cookie
	 * and SOAP URL used in getServiceContent.
	 */
	private final UserSessionService _userSessionService;
	/**
	 * Turns the opaque hostRef objects from a request into a managed object type, value and server
	 * GUID.
	 */
	private final VimObjectReferenceService _vimObjectReferenceService;
	
    private static final String SERVICE_INSTANCE = "ServiceInstance";
	/**
	 * One port shared by every call. getServiceContent rewrites its endpoint and cookie header per
	 * request, so its settings are only consistent because getHostProperties is synchronized.
	 */
	private VimPortType _vimPort = initializeVimPort();
	
	/**
	 * Holds the XML strings built for the host being processed. It is replaced by a fresh instance
	 * at the start of every getHostProperties call and handed out as the result value, so an
	 * object already returned is not changed by later requests.
	 */
	private SmcData smcData = new SmcData(); 	
	
	/**
	 * Namespace appended to the https base address; object paths take the form base + namespace +
	 * ":" + class name.
	 */
	private static final String NAMESPACE = "velvera/cimv2";			

	//Data class
	private static final String NM_CLASS = "SMC_NM";
	/**
	 * CIM class names enumerated by getHostProperties, each handled by its own list method.
	 */
	private static final String LAN_CLASS = "SMC_LAN";
	private static final String FRU_CLASS = "SMC_FRU";
	private static final String PMBus_CLASS = "SMC_PMBus";	
	private static final String SENSORS_CLASS = "SMC_Sensors";
	private static final String SELInfo_CLASS = "SMC_SELInfo";
	private static final String SELList_CLASS = "SMC_SELList";	
	private static final String TPInfo_CLASS = "SMC_TPInfo";
	private static final String TPList_CLASS = "SMC_TPList";	
	
	
	static {
	    // Create a trust manager that does not validate certificate chains
		
		HostnameVerifier  hostNameVerifier = new HostnameVerifier() {
			@Override
	        public boolean verify(String urlHostName, SSLSession session) {
				//accept any host name
	            return true;  
			}
		};

        // Set as the JVM-wide default, so every HttpsURLConnection created afterwards accepts any
        // host name, not only connections made by this class.
        HttpsURLConnection.setDefaultHostnameVerifier(hostNameVerifier);  
        
	    // Array passed to SSLContext.init below; TrustAllTrustManager throws no exception for any
	    // certificate chain.
	    TrustManager[] trustAllCerts = new TrustManager[] { new TrustAllTrustManager() };
	    
	    SSLContext sc = null;
		try {
			sc = SSLContext.getInstance("SSL");
		} catch (NoSuchAlgorithmException e) {
			_logger.info(e);
		}
	    SSLSessionContext sslsc = sc.getServerSessionContext();
	    // SSLSessionContext takes this timeout in seconds, and it applies to the server-side
	    // session cache of this context.
	    sslsc.setSessionTimeout(10000);
	    try {
			sc.init(null, trustAllCerts, null);
		} catch (KeyManagementException e) {
			_logger.info(e);
		}
        // Default socket factory for all later HttpsURLConnection instances in the JVM, built from
        // the context initialised above.
        HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
	}	
	
	/**
	 * Called from the field initializer, so each RetrieveAllData gets its own port before the
	 * constructor body runs.
	 */
	private static VimPortType initializeVimPort() {
		return new VimService().getVimPort();
	} 	
	
	
	public RetrieveAllData(final UserSessionService userSessionService,
			final VimObjectReferenceService vimObjectReferenceService, final DataServiceExtensionRegistry registry) {
		_userSessionService = userSessionService;
		_vimObjectReferenceService = vimObjectReferenceService;
		// Registration uses getProvidedTypeInfos, so the data service routes requests for
		// HostSystem / smcData to getProperties on this instance.
		registry.registerDataAdapter(this, getProvidedTypeInfos());
	}

	/**
	 * Builds the single TypeInfo for registration: type HOST_TYPE with the one property
	 * HOSTDATA_PROPERTY.
	 */
	private TypeInfo[] getProvidedTypeInfos() {
	         
		_logger.info("testjs: Start to execute getProvidedTypeInfos");	
		
		TypeInfo hostTypeInfo = new TypeInfo();
		hostTypeInfo.type = HOST_TYPE;
		hostTypeInfo.properties = new String[]{HOSTDATA_PROPERTY};
		return new TypeInfo[] { hostTypeInfo };
	}

	public void sessionEnded(String clientId) {
		// nothing special about ending the session.		
	}
	
	/**
	 * Creates a CIM-XML client bound to the base path (scheme, host, port and namespace), with the
	 * given credentials and an English locale, and sets its http timeout to 10000 ms. An
	 * initialisation failure is logged and rethrown, so the caller's catch abandons the host. Each
	 * call builds a new client, and the list methods close it when they finish.
	 */
	public WBEMClient client (Subject subject, CIMObjectPath path) throws WBEMException {
		WBEMClient client = WBEMClientFactory.getClient("CIM-XML");

		try {
			client.initialize(path, subject, new Locale[] {
					new Locale("en") });
			//set timeout value to 10 sec.
			client.setProperty("sblim.wbem.httpTimeout", String.valueOf(10000));
		} catch (WBEMException e) {
			_logger.info("raylog: connect WBEMException failed");		
			throw e;
		}
		
		return client;
	}
	
	public CIMObjectPath baseObjectPath (String base, String namespace) {
		return new CIMObjectPath(base + namespace);
	}
	
	public CIMObjectPath objectPath (String base, String namespace, String cimclassname) {
		return new CIMObjectPath(base + namespace + ":" + cimclassname);
	}
	
	/**
	 * Packs a user principal and the nested PasswordCredential into a new Subject for client().
	 * getHostProperties passes the CIM service ticket's session id as both the user name and the
	 * password.
	 */
	public Subject subject (String principal, String passwordCredential) {
		Subject subject = new Subject();
		subject.getPrincipals().add(new UserPrincipal(principal));
		subject.getPrivateCredentials().add(new PasswordCredential(passwordCredential));
		return subject;
	}

	/**
	 * Keeps the real password in its own field and returns it from getUserPassword, while the
	 * superclass constructor receives a fixed string. Code that reads the password must go through
	 * getUserPassword to see the stored value.
	 */
	public static class PasswordCredential extends javax.wbem.client.PasswordCredential {
		private final String longPassword ;
		
		public PasswordCredential(String userPassword) {
			super("fake password");
			this.longPassword = userPassword;
		}
		 
		/**
		 * Builds a new char array from the stored string on each call.
		 */
		public char[] getUserPassword() {
		     return longPassword.toCharArray();
		}
	}	
	/**
	 * Get ServerInfo from ServerInfo list
	 * 
	 * @param serverGuid
	 * @return ServerInfo
	 */
	private ServerInfo getServerInfoObject(String serverGuid) {
		// Scans the servers of the caller's current session. The first entry whose serviceGuid
		// matches, ignoring case, is returned; null is returned when none matches.
		UserSession userSession = _userSessionService.getUserSession();
		for (ServerInfo sinfo : userSession.serversInfo) {
			if (sinfo.serviceGuid.equalsIgnoreCase(serverGuid)) {
				return sinfo;
			}
		}
		return null;
	}

	/**
	 * Get Service Content from serverGuid <br>
	 * 
	 * @param serverGuid
	 * @return ServiceContent
	 */
	private ServiceContent getServiceContent(String serverGuid) {

		_logger.info("testjs: Start to execute getServerInfoObject");	
		
		// get server info from serverGuid
		ServerInfo serverInfoObject = getServerInfoObject(serverGuid);
		// When no server matches the GUID, serverInfoObject is null and this read throws. The
		// exception reaches the catch in getHostProperties, which returns null for that host.
		String sessionCookie = serverInfoObject.sessionCookie;
		String serviceUrl = serverInfoObject.serviceUrl;
		
		if (_logger.isDebugEnabled()) {
			_logger.debug("getServiceContent: serviceUrl= " + serviceUrl);
		}
		List<String> values = new ArrayList<String>();
		// Sends the vCenter session cookie as a Cookie header, so calls on the shared port run in
		// the user's existing session and no separate login is made.
		values.add("vmware_soap_session=" + sessionCookie);
		Map<String, List<String>> reqHeaders = new HashMap<String, List<String>>();
		reqHeaders.put("Cookie", values);
		// Endpoint, session flag and headers are set on the shared port's request context. They
		// stay in effect for the later acquireCimServicesTicket and retrieveProperties calls in
		// getHostProperties.
		Map<String, Object> reqContext = ((BindingProvider) _vimPort).getRequestContext();
		reqContext.put(BindingProvider.ENDPOINT_ADDRESS_PROPERTY, serviceUrl);
		reqContext.put(BindingProvider.SESSION_MAINTAIN_PROPERTY, true);
		reqContext.put(MessageContext.HTTP_REQUEST_HEADERS, reqHeaders);
		ManagedObjectReference svcInstanceRef = new ManagedObjectReference();
		// The ServiceInstance reference uses the same string for its type and its value.
		svcInstanceRef.setType(SERVICE_INSTANCE);
		svcInstanceRef.setValue(SERVICE_INSTANCE);
		ServiceContent serviceContent = null;
		try {
			serviceContent = _vimPort.retrieveServiceContent(svcInstanceRef);
		} catch (RuntimeFaultFaultMsg e) {
			// A runtime fault is logged and yields null, which getHostProperties treats as a
			// reason to skip the host.
			_logger.error("getServiceContent error: " + e);
		}
		return serviceContent;
	}		
    
	/**
	 * Raises no exception for any server or client chain, and getAcceptedIssuers returns null; the
	 * static block installs it in the default SSL context.
	 */
	private static class TrustAllTrustManager implements
    TrustManager, X509TrustManager{

		@Override
		public X509Certificate[] getAcceptedIssuers() {
			return null;
		}

		@Override
		//accept any server certificate
		public void checkServerTrusted(X509Certificate[] certs, String authType)
				throws CertificateException {  
		}
		
		@Override
		//accept any client certificate
		public void checkClientTrusted(X509Certificate[] certs, String authType)  
                throws CertificateException {  
		}
	}	  
	
	
	//convert an XML document to a string.	
	private String xmlToString(Document doc) throws Exception
	{
	    // Serialises the whole DOM with the default transformer and omits the XML declaration. It
	    // then removes every "\n" and "\r", so the stored string is a single line.
	    TransformerFactory transformerFactory = TransformerFactory.newInstance();
	    Transformer transformer = transformerFactory.newTransformer();
	    transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
	    StringWriter writer = new StringWriter();
	    transformer.transform(new DOMSource(doc), new StreamResult(writer));
	    return writer.getBuffer().toString().replaceAll("\n|\r", "");
	}		
	

	/**
	 * Enumerates SMC_PMBus instances and writes one "pmbus" element for each SMC_ property of each
	 * instance into smcData.PMBus. Each element carries id "PS n" (n is the instance's 1-based
	 * position), a display name in "properity", a fixed "index" ordering key and the value. PMBus
	 * stays empty when no instances come back. Any failure is logged and rethrown, and the client
	 * is closed in every case.
	 */
	public void listPMBusInstances(WBEMClient client, CIMObjectPath objectPath) throws Exception {
	    CloseableIterator<CIMInstance> enumeration;
	    List<CIMInstance> results = new LinkedList<CIMInstance>();
		try {
			// Cleared first so that an empty enumeration, or one that fails part way, leaves "" in
			// the field.
			smcData.PMBus = "";		
			// The null property list asks the server for every property of each instance of the
			// class.
			enumeration = client.enumerateInstances(objectPath, true, true, true, null);
		    while (enumeration.hasNext()) {
	  	    	// Drains the iterator into a list so the instances can be indexed by position
	  	    	// below.
	  	    	results.add(enumeration.next());
		    }
		    if (results.size() != 0) {
		        //Create XML Document
		        DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
		        DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
		        Document document = documentBuilder.newDocument();
		         
		        //Create tag's name        
		        Element rootElement = document.createElement("Group");
		        rootElement.setAttribute("name", "PMBus");
		        document.appendChild(rootElement);	        
		        
		        //Get all instances of ESXi.
		        for(int i=0; i<results.size(); i++){
		        	CIMInstance instance = results.get(i);
		        	
		        	for (CIMProperty<?> property : instance.getProperties()) {	        		
		        		// Only properties whose names contain "SMC_" are emitted; all others are
		        		// dropped.
		        		if (property.getName().contains("SMC_")) {
		        			Element childElement = document.createElement("pmbus");
		        			// Default for properties not matched below: such an SMC_ property
		        			// keeps index "0" and an empty display name but still emits its value.
		        			String index = "0";
		        			// The label depends only on position, so every property of the third
		        			// instance is labelled "PS 3".
		        			childElement.setAttribute("id", "PS " + (i + 1));
		        			String cimProperity = property.getName().trim();
		        			String xmlProperity = "";	
		        			
		            		// Each known property gets a display name and a string index. The
		            		// indexes run from "0" for Status to "15" for Slave Address, with no
		            		// two properties sharing one.
		            		if (cimProperity.equalsIgnoreCase("SMC_PMBus_Fan1")) {
		            			xmlProperity = "Fan1";
		            			index = "7";
		            		}
		            		else if (cimProperity.equalsIgnoreCase("SMC_PMBus_Fan2")) {
		            			xmlProperity = "Fan2";
		            			index = "8";
		            		}		            		
		            		else if (cimProperity.equalsIgnoreCase("SMC_PMBus_InputCurrent")) {
		            			xmlProperity = "Input Current";
		            			index = "2";
		            		}
		            		else if (cimProperity.equalsIgnoreCase("SMC_PMBus_InputPower")) {
		            			xmlProperity = "Input Power";
		            			index = "10";
		            		}		
		            		else if (cimProperity.equalsIgnoreCase("SMC_PMBus_InputVoltage")) {
		            			xmlProperity = "Input Voltage";
		            			index = "1";
		            		}		
		            		else if (cimProperity.equalsIgnoreCase("SMC_PMBus_MainOutputCurrent")) {
		            			xmlProperity = "Main Output Current";		            			
		            			index = "4";
		            		}		
		            		else if (cimProperity.equalsIgnoreCase("SMC_PMBus_MainOutputPower")) {
		            			xmlProperity = "Main Output Power";
		            			index = "9";		            
		            		}		           
		            		else if (cimProperity.equalsIgnoreCase("SMC_PMBus_MainOutputVoltage")) {
		            			xmlProperity = "Main Output Voltage";
		            			index = "3";	
		            		}
		            		else if (cimProperity.equalsIgnoreCase("SMC_PMBus_PMBusRevision")) {
		            			xmlProperity = "PMBus Revision";
		            			index = "11";	
		            		}
		            		else if (cimProperity.equalsIgnoreCase("SMC_PMBus_PWS_ModuleNumber")) {
		            			xmlProperity = "PWS ModuleNumber";
		            			index = "13";	
		            		}
		            		else if (cimProperity.equalsIgnoreCase("SMC_PMBus_PWS_Revision")) {
		            			xmlProperity = "PWS Revision";
		            			index = "14";	
		            		}
		            		else if (cimProperity.equalsIgnoreCase("SMC_PMBus_PWS_SerialNumber")) {
		            			xmlProperity = "PWS Serial Number";	
		            			index = "12";
		            		}
		            		else if (cimProperity.equalsIgnoreCase("SMC_PMBus_StatusStr")) {
		            			xmlProperity = "Status";
		            			index = "0";
		            		}
		            		else if (cimProperity.equalsIgnoreCase("SMC_PMBus_Temperature1")) {
		            			xmlProperity = "Temperature 1";
		            			index = "5";
		            		}
		            		else if (cimProperity.equalsIgnoreCase("SMC_PMBus_Temperature2")) {
		            			xmlProperity = "Temperature 2";
		            			index = "6";
		            		}	
		            		else if(cimProperity.equalsIgnoreCase("SMC_PMBus_ModuleID")) {
		            			xmlProperity = "Slave Address";	
		            			index = "15";
		            		}
		            		
		        			childElement.setAttribute("index", index);
		        			childElement.setAttribute("properity", xmlProperity);
		        			// Reduces ModuleID to "0x" plus the characters at positions 17 and 18
		        			// of its string form; if those are "B0", the value becomes "0xB0". A
		        			// string shorter than 19 characters throws
		        			// StringIndexOutOfBoundsException, which fails the whole method.
		        			if(cimProperity.equalsIgnoreCase("SMC_PMBus_ModuleID")){
				    			String moduleId = property.getValue().toString();
				    			String slaveAddress = "0x" + moduleId.substring(17, 19);		    			
				    			childElement.setAttribute("value", slaveAddress);
		            		}

		        			else{
		        				childElement.setAttribute("value", property.getValue().toString());
		        			}

                			rootElement.appendChild(childElement);
		        		}				
		        	}        	
		        }      
				// The document is serialised twice, once for the log line and once for storage.
				_logger.info("Return XML : " + xmlToString(document));   
				smcData.PMBus = xmlToString(document);
		    }       
		}catch (Exception ex) {	
			_logger.info("Error Message(listPMBusInstances) : " + ex.toString());
			throw ex;
		} finally{
            // Closing here means each client serves exactly one enumeration, which is why
            // getHostProperties builds a new one for every class.
            client.close();
		}		    
	}	
	
	/**
	 * Enumerates SMC_Sensors instances and groups them by SMC_SensorTypeName. Type names are first
	 * collected in first-seen order; then, for each type, every matching instance becomes a
	 * "sensorInfo" element whose attributes are that instance's SMC_ properties. For example,
	 * instances typed Temp, Fan, Temp produce elements in the order Temp#1, Temp#3, Fan#2.
	 */
	public void listSensorsInstances(WBEMClient client, CIMObjectPath objectPath) throws Exception {
	    CloseableIterator<CIMInstance> enumeration;
	    List<CIMInstance> results = new LinkedList<CIMInstance>();	    
        List<String> sensorsType = new ArrayList<String>();
        
		try {
			smcData.Sensors = "";
			enumeration = client.enumerateInstances(objectPath, true, true, true, null);
		    while (enumeration.hasNext()) {
		    	results.add(enumeration.next());
		    }
		    
		    if (results.size() != 0) {
		    	for(int i=0; i<results.size(); i++){
		        	CIMInstance instance = results.get(i);
		        	// The linear duplicate check keeps sensorsType free of repeats. The empty-list
		        	// branch and the no-match branch both simply append the name.
		        	if(sensorsType.size() != 0){
		        		boolean blAddSensorType = true;
			        	for(int j=0; j<sensorsType.size(); j++){	        			
			        		if(sensorsType.get(j).equals(instance.getPropertyValue("SMC_SensorTypeName").toString())){
			        			blAddSensorType = false;
			        			break;
			        		}
			        	}
			        	if(blAddSensorType)
			        		sensorsType.add(instance.getPropertyValue("SMC_SensorTypeName").toString());
		        	}else{
		        		sensorsType.add(instance.getPropertyValue("SMC_SensorTypeName").toString());
		        	}
		    	}

		        //Create XML Document
		        DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
		        DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
		        Document document = documentBuilder.newDocument();
		         
		        //Create tag's name        
		        Element rootElement = document.createElement("Group");
		        rootElement.setAttribute("name", "Sensors");
		        document.appendChild(rootElement);	      
         
		        for(int i=0; i<sensorsType.size(); i++){
			        for(int j=0; j<results.size(); j++){
			        	CIMInstance instance = results.get(j);
			        	
			        	// Each type rescans all instances, so the total work is types × instances.
			        	// Matching calls equals on the raw property value with the stored name as
			        	// its argument.
			        	if(instance.getPropertyValue("SMC_SensorTypeName").equals(sensorsType.get(i))){
				        	Element childElement = document.createElement("sensorInfo");
				        	for (CIMProperty<?> property : instance.getProperties()) {	        		
				        		if (property.getName().contains("SMC_")) {
				    		        // Attribute names are the CIM property names as they come, so
				    		        // a new SMC_ property on the server appears as a new attribute
				    		        // without code changes.
				    		        childElement.setAttribute(property.getName().trim(), property.getValue().toString());	
				        		}				
				        	}       		
				            rootElement.appendChild(childElement);		
			        	}
			        }
		        }
				_logger.info("Return XML : " + xmlToString(document));   
				smcData.Sensors = xmlToString(document);		    	
		    	
		    }       
		}catch (Exception ex) {	
			_logger.info("Error Message(listSensorsInstances) : " + ex.toString());
			throw ex;
		}  finally{
            client.close();
		}		
	}		
	
	/**
	 * Enumerates SMC_NM and writes only the first instance, as one "nmInfo" element, into
	 * smcData.NM. It returns the full list of enumerated instances, which getHostProperties does
	 * not use.
	 */
	public Collection<CIMInstance> listNMInstances(WBEMClient client, CIMObjectPath objectPath) throws Exception {
	    CloseableIterator<CIMInstance> enumeration;
	    List<CIMInstance> results = new LinkedList<CIMInstance>();
		try {
			smcData.NM = "";		
			enumeration = client.enumerateInstances(objectPath, true, true, true, null);
		    while (enumeration.hasNext()) {
		    	results.add(enumeration.next());
		    }
		    if (results.size() != 0) {
		        //Create XML Document
		        DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
		        DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
		        Document document = documentBuilder.newDocument();
		         
		        //Create tag's name        
		        Element rootElement = document.createElement("Group");
		        rootElement.setAttribute("name", "NM");
		        document.appendChild(rootElement);	        
		        
		        //Get all instances of ESXi.
		        //Not consider multi-instance
		        
		        for(int i=0; i<1; i++){
		        	// With the loop bound fixed at 1, any further instances are read but not
		        	// written. The enclosing size check keeps results.get(0) from failing on an
		        	// empty list.
		        	CIMInstance instance = results.get(i);
		        	
		        	Element childElement = document.createElement("nmInfo");
		        	for (CIMProperty<?> property : instance.getProperties()) {	        		
		        		if (property.getName().contains("SMC_")) {	        			
		    		        childElement.setAttribute(property.getName().trim(), property.getValue().toString());	
		        		}				
		        	}        	
		        	rootElement.appendChild(childElement);
		        }      
				_logger.info("Return XML : " + xmlToString(document)); 
				smcData.NM = xmlToString(document);		        
		    }       
		}		    
		catch (Exception ex) {	
			_logger.info("Error Message(listNMInstances) : " + ex.toString());
			throw ex;
		} finally{
            client.close();
		}		
		// The returned list is empty when the server has no instances; on failure the exception
		// propagates instead.
		return results;
	}	

	
	/**
	 * Uses the same single-instance pattern as listNMInstances, for SMC_FRU into one "fruList"
	 * element, except that blank values are shown as "NA".
	 */
	public Collection<CIMInstance> listFRUInstances(WBEMClient client, CIMObjectPath objectPath) throws Exception {
	    CloseableIterator<CIMInstance> enumeration;
	    List<CIMInstance> results = new LinkedList<CIMInstance>();
		try {
			smcData.FRU = "";		
			enumeration = client.enumerateInstances(objectPath, true, true, true, null);
		    while (enumeration.hasNext()) {
		    	results.add(enumeration.next());
		    }
		    if (results.size() != 0) {
		        //Create XML Document
		        DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
		        DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
		        Document document = documentBuilder.newDocument();
		         
		        //Create tag's name        
		        Element rootElement = document.createElement("Group");
		        rootElement.setAttribute("name", "FRU");
		        document.appendChild(rootElement);	        
		        
		        //Get all instances of ESXi.
		        //Not consider multi-instance		        
		        
		        for(int i=0; i<1; i++){
		        	CIMInstance instance = results.get(i);
		        	
		        	Element childElement = document.createElement("fruList");
		        	for (CIMProperty<?> property : instance.getProperties()) {	        		
		        		if (property.getName().contains("SMC_")) {
		    		        // A value whose trimmed text is empty becomes "NA", and other values
		    		        // are stored untrimmed: "  " becomes "NA", but " X " stays " X ".
		    		        childElement.setAttribute(property.getName().trim(), property.getValue().toString().trim().equals("") ? "NA" : property.getValue().toString());	
		        		}				
		        	}        	
		        	rootElement.appendChild(childElement);
		        }      
				_logger.info("Return XML : " + xmlToString(document)); 
				smcData.FRU = xmlToString(document);		        
		    }       
		}		    
		catch (Exception ex) {	
			_logger.info("Error Message(listFRUInstances) : " + ex.toString());
			throw ex;
		} finally{
            client.close();
		}		
		return results;
	}		
	
	/**
	 * Uses the single-instance pattern for SMC_LAN, writing one "lanInfo" element into
	 * smcData.LAN.
	 */
	public Collection<CIMInstance> listLANInstances(WBEMClient client, CIMObjectPath objectPath) throws Exception {
	    CloseableIterator<CIMInstance> enumeration;
	    List<CIMInstance> results = new LinkedList<CIMInstance>();
		try {
			smcData.LAN = "";		
			enumeration = client.enumerateInstances(objectPath, true, true, true, null);
		    while (enumeration.hasNext()) {
		    	results.add(enumeration.next());
		    }
		    if (results.size() != 0) {
		        //Create XML Document
		        DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
		        DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
		        Document document = documentBuilder.newDocument();
		         
		        //Create tag's name        
		        Element rootElement = document.createElement("Group");
		        rootElement.setAttribute("name", "LAN");
		        document.appendChild(rootElement);	        
		        
		        //Get all instances of ESXi.
		        //Not consider multi-instance		        
		        
                for(int i=0; i<1; i++){					       
		        	CIMInstance instance = results.get(i);
		        	
		        	Element childElement = document.createElement("lanInfo");
		        	for (CIMProperty<?> property : instance.getProperties()) {	        		
		        		if (property.getName().contains("SMC_")) {
		    		        childElement.setAttribute(property.getName().trim(), property.getValue().toString());	
		        		}				
		        	}        	
		        	rootElement.appendChild(childElement);
		        }      
				_logger.info("Return XML : " + xmlToString(document)); 
				smcData.LAN = xmlToString(document);		        
		    }       
		}		    
		catch (Exception ex) {	
			_logger.info("Error Message(listLanInstances) : " + ex.toString());
			throw ex;
		} finally{
            client.close();
		}		
		return results;
	}		

	/**
	 * Writes every SMC_SELList instance as its own "selList" element, in enumeration order, into
	 * smcData.SELList, and returns nothing.
	 */
	public void listSELListInstances(WBEMClient client, CIMObjectPath objectPath) throws Exception {
	    CloseableIterator<CIMInstance> enumeration;
	    List<CIMInstance> results = new LinkedList<CIMInstance>();
		try {
			smcData.SELList = "";		
			enumeration = client.enumerateInstances(objectPath, true, true, true, null);
		    while (enumeration.hasNext()) {
	  	    	results.add(enumeration.next());
		    }
		    if (results.size() != 0) {
		        //Create XML Document
		        DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
		        DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
		        Document document = documentBuilder.newDocument();
		         
		        //Create tag's name        
		        Element rootElement = document.createElement("Group");
		        rootElement.setAttribute("name", "SELList");
		        document.appendChild(rootElement);	        
		        
		        //Get all instances of ESXi.		        
		        for(int i=0; i<results.size(); i++){
		        	Element childElement = document.createElement("selList");
		        	CIMInstance instance = results.get(i);
		        	
		        	for (CIMProperty<?> property : instance.getProperties()) {	        		
		        		if (property.getName().contains("SMC_")) {
		    		        childElement.setAttribute(property.getName().trim(), property.getValue().toString());	
		        		}				
		        	}        	
		        	rootElement.appendChild(childElement);
		        }      
				_logger.info("Return XML : " + xmlToString(document));   
				smcData.SELList = xmlToString(document);
		    }
		}
		catch (Exception ex) {
			_logger.info("Error Message(listSELListInstances) : " + ex.toString());
			throw ex;
		} finally{
            client.close();
		}		
	}	
	

	
	/**
	 * Uses the single-instance pattern for SMC_SELInfo, writing one "selInfo" element into
	 * smcData.SELInfo.
	 */
	public Collection<CIMInstance> listSELInfoInstances(WBEMClient client, CIMObjectPath objectPath) throws Exception {
	    CloseableIterator<CIMInstance> enumeration;
	    List<CIMInstance> results = new LinkedList<CIMInstance>();
		try {
			smcData.SELInfo = "";		
			enumeration = client.enumerateInstances(objectPath, true, true, true, null);
		    while (enumeration.hasNext()) {
	  	    	results.add(enumeration.next());
		    }
		    if (results.size() != 0) {
		        //Create XML Document
		        DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
		        DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
		        Document document = documentBuilder.newDocument();
		         
		        //Create tag's name        
		        Element rootElement = document.createElement("Group");
		        rootElement.setAttribute("name", "SELInfo");
		        document.appendChild(rootElement);	        
		        
		        //Get all instances of ESXi.
		        //Not consider multi-instance
		        
		        for(int i=0; i<1; i++){
		        	CIMInstance instance = results.get(i);
		        	
		        	Element childElement = document.createElement("selInfo");
		        	for (CIMProperty<?> property : instance.getProperties()) {	        		
		        		if (property.getName().contains("SMC_")) {	        			
		    		        childElement.setAttribute(property.getName().trim(), property.getValue().toString());	
		        		}				
		        	}        	
		        	rootElement.appendChild(childElement);
		        }      
				_logger.info("Return XML : " + xmlToString(document));   
				smcData.SELInfo = xmlToString(document);
		    }       
		}		    
		catch (Exception ex) {	
			_logger.info("Error Message(listSELInfoInstances) : " + ex.toString());
			throw ex;
		} finally{
            client.close();
		}		
		return results;
	}		
	
	/**
	 * Uses the same all-instances pattern as listSELListInstances, for SMC_TPList, writing
	 * "tpList" elements into smcData.TPList.
	 */
	public void listTPListInstances(WBEMClient client, CIMObjectPath objectPath) throws Exception {
	    CloseableIterator<CIMInstance> enumeration;
	    List<CIMInstance> results = new LinkedList<CIMInstance>();
		try {
			smcData.TPList= "";		
			enumeration = client.enumerateInstances(objectPath, true, true, true, null);
		    while (enumeration.hasNext()) {
		    	results.add(enumeration.next());
		    }
		    if (results.size() != 0) {
		        //Create XML Document
		        DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
		        DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
		        Document document = documentBuilder.newDocument();
		         
		        //Create tag's name        
		        Element rootElement = document.createElement("Group");
		        rootElement.setAttribute("name", "TPList");
		        document.appendChild(rootElement);	        
		        
		        for(int i=0; i<results.size(); i++){
		        	Element childElement = document.createElement("tpList");
		        	CIMInstance instance = results.get(i);
		        	
		        	for (CIMProperty<?> property : instance.getProperties()) {	        		
		        		if (property.getName().contains("SMC_")) {
		    		        childElement.setAttribute(property.getName().trim(), property.getValue().toString());	
		        		}				
		        	}        	
		        	rootElement.appendChild(childElement);
		        }      
				_logger.info("Return XML : " + xmlToString(document));   
				smcData.TPList = xmlToString(document);
		    }
		}
		catch (Exception ex) {
			_logger.info("Error Message(listTPListInstances) : " + ex.toString());
			throw ex;
		} finally{
            client.close();
		}		
	}		
	
	/**
	 * Uses the single-instance pattern for SMC_TPInfo, writing one "tpInfo" element into
	 * smcData.TPInfo.
	 */
	public Collection<CIMInstance> listTPInfoInstances(WBEMClient client, CIMObjectPath objectPath) throws Exception {
	    CloseableIterator<CIMInstance> enumeration;
	    List<CIMInstance> results = new LinkedList<CIMInstance>();
		try {
			smcData.TPInfo = "";		
			enumeration = client.enumerateInstances(objectPath, true, true, true, null);
		    while (enumeration.hasNext()) {
	  	    	results.add(enumeration.next());
		    }
		    if (results.size() != 0) {
		        //Create XML Document
		        DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
		        DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
		        Document document = documentBuilder.newDocument();
		         
		        //Create tag's name        
		        Element rootElement = document.createElement("Group");
		        rootElement.setAttribute("name", "TPInfo");
		        document.appendChild(rootElement);	        
		        
		        //Get all instances of ESXi.
		        //Not consider multi-instance
		        
		        for(int i=0; i<1; i++){
		        	CIMInstance instance = results.get(i);
		        	
		        	Element childElement = document.createElement("tpInfo");
		        	for (CIMProperty<?> property : instance.getProperties()) {	        		
		        		if (property.getName().contains("SMC_")) {	        			
		    		        childElement.setAttribute(property.getName().trim(), property.getValue().toString());	
		        		}				
		        	}        	
		        	rootElement.appendChild(childElement);
		        }      
				_logger.info("Return XML : " + xmlToString(document));   
				smcData.TPInfo = xmlToString(document);
		    }       
		}		    
		catch (Exception ex) {	
			_logger.info("Error Message(listTPInfoInstances) : " + ex.toString());
			throw ex;
		} finally{
            client.close();
		}		
		return results;
	}	
	
	    
	/**
	 * Get Host Information associated to the both inventory tree and detail pane.
	 * 
	 * @param hostRef
	 * @return ResultItem
	 */
	private synchronized ResultItem getHostProperties(Object hostRef) throws InvalidPropertyFaultMsg, RuntimeFaultFaultMsg {

		// Synchronized because it replaces the shared smcData and reconfigures the shared
		// _vimPort, so concurrent requests run one at a time per adapter. The flow resolves
		// hostRef to a managed object reference, fetches ServiceContent through the user's
		// session, gets a CIM services ticket, reads the host's name and enumerates the nine
		// classes in a fixed order. Any exception returns null and drops the host, even when
		// earlier groups were filled.
		List<ObjectContent> objectContents;
		// A new object per call, so the instance placed in an earlier ResultItem is not
		// overwritten with this host's data.
		smcData = new SmcData();
		try {
			String hostIP = "";
			ManagedObjectReference morHost = new ManagedObjectReference();
			morHost.setType(_vimObjectReferenceService.getResourceObjectType(hostRef));
			morHost.setValue(_vimObjectReferenceService.getValue(hostRef));
			String serverGuid = _vimObjectReferenceService.getServerGuid(hostRef);
			ServiceContent service = getServiceContent(serverGuid);
			// Returns null without a log entry when the service content could not be fetched.
			if (service == null) {
				return null;
			}

			// The ticket's session id serves as both the user and the password for the CIM login
			// built below.
			HostServiceTicket ticket = _vimPort.acquireCimServicesTicket(morHost);
			Subject subject = subject(ticket.getSessionId(), 
									  ticket.getSessionId());

			PropertySpec propertySpec = new PropertySpec();
			// Requests only the "name" property of this one HostSystem, with skip false so the
			// object itself is included in the result.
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
			
			// Uses the property collector from the same ServiceContent, over the endpoint and
			// cookie set by getServiceContent.
			objectContents = _vimPort.retrieveProperties(service.getPropertyCollector(), propertyFilterSpecs);

			// read properties results
			if (objectContents != null) {
				for (ObjectContent oc : objectContents) {
					ManagedObjectReference mor = oc.getObj();
					if (HOST_TYPE.equalsIgnoreCase(mor.getType())) {
						List<DynamicProperty> dps = oc.getPropSet();
						if (dps != null) {
							for (DynamicProperty dp : dps) {

								hostIP = (String)dp.getVal();
								
								_logger.info("User selected IP : " + hostIP);								
								break;
							}
						}
					}
				} 
			}			
		    CIMObjectPath basePath;
		    CIMObjectPath objectPath;			

		    // the host's name property is used as the CIM server address
		    basePath = baseObjectPath("https://" + hostIP + ":5989/", 
						  NAMESPACE);
		    
		    // Sensors is enumerated first and NM last, and each call gets a fresh client because
		    // the list method closes the one it receives. Since any failure discards the whole
		    // result, the order only decides which remote calls are made before one throws.
		    objectPath = objectPath("https://" + hostIP + ":5989/", 
					  NAMESPACE,
					  SENSORS_CLASS);
		    listSensorsInstances(client(subject, basePath), objectPath);				
		    // A 100 ms pause separates consecutive CIM connections; the nine pauses add about 900
		    // ms per host.
		    Thread.sleep(100);		    
		    
		    objectPath = objectPath("https://" + hostIP + ":5989/", 
					  NAMESPACE,
					  PMBus_CLASS);
		    listPMBusInstances(client(subject, basePath), objectPath);			
		    Thread.sleep(100);
		    
		    objectPath = objectPath("https://" + hostIP + ":5989/", 
					  NAMESPACE,
					  FRU_CLASS);
		    listFRUInstances(client(subject, basePath), objectPath);		    		    
		    Thread.sleep(100);
		    
		    objectPath = objectPath("https://" + hostIP + ":5989/", 
					  NAMESPACE,
					  LAN_CLASS);
		    listLANInstances(client(subject, basePath), objectPath);		    
		    Thread.sleep(100);
		    
		    objectPath = objectPath("https://" + hostIP + ":5989/", 
					  NAMESPACE,
					  SELInfo_CLASS);
		    listSELInfoInstances(client(subject, basePath), objectPath);
		    Thread.sleep(100);
		    
		    objectPath = objectPath("https://" + hostIP + ":5989/", 
					  NAMESPACE,
					  SELList_CLASS);
		    listSELListInstances(client(subject, basePath), objectPath);
		    Thread.sleep(100);
		    
		    objectPath = objectPath("https://" + hostIP + ":5989/", 
					  NAMESPACE,
					  TPInfo_CLASS);
		    listTPInfoInstances(client(subject, basePath), objectPath);
		    Thread.sleep(100);		    
		    
		    objectPath = objectPath("https://" + hostIP + ":5989/", 
					  NAMESPACE,
					  TPList_CLASS);
		    listTPListInstances(client(subject, basePath), objectPath);		    
		    Thread.sleep(100);
		    
		    objectPath = objectPath("https://" + hostIP + ":5989/", 
					  NAMESPACE,
					  NM_CLASS);
		    listNMInstances(client(subject, basePath), objectPath);
		    
		    Thread.sleep(100);		    
		    

		} catch (Exception ex) {
			// Logs only the message and returns null. getProperties then leaves this host out of
			// the result set, so the caller gets no item for it rather than an error.
			_logger.info("Exception ex: " + ex.getMessage());
			return null;
		}


		// send back result
		ResultItem ri = new ResultItem();
		ri.resourceObject = hostRef;
		PropertyValue pv = new PropertyValue();
		pv.resourceObject = hostRef;
		pv.propertyName = HOSTDATA_PROPERTY; 
		// The value is the SmcData object itself, with one XML string field per group; a group
		// with no instances holds "".
		pv.value = smcData;
		ri.properties = new PropertyValue[] { pv };
		return ri;
	}	
	
	/**
	 * Entry point the data service calls for each property request. It processes request.objects
	 * one by one, in order, and collects a ResultItem for each host that succeeded. Anything
	 * thrown outside getHostProperties's own handling, such as a failure while iterating
	 * request.objects, is stored in result.error, and items is then left unset.
	 */
	public ResultSet getProperties(final PropertyRequestSpec request) {

		_logger.info("Start to RetrieveAllData main entry : getProperties");        
        
		final ResultSet result = new ResultSet();
		try {
			// create result set
			final List<ResultItem> resultItems = new ArrayList<ResultItem>();
			
			// get parameter
			for (Object hostRef : request.objects) {
				ResultItem resultItem = getHostProperties(hostRef);
				// Null results are dropped, so items can be shorter than request.objects, or
				// empty.
				if (resultItem != null) {
					resultItems.add(resultItem);
				}
			}
			
			// send back result
			result.items = resultItems.toArray(new ResultItem[0]);
			
		} catch (Exception e) {
			_logger.error("Error Message: " + e);
			result.error = e;
		}
		
		_logger.info("end to RetrieveAllData main entry : getProperties");        
		
		return result;
	}
}
