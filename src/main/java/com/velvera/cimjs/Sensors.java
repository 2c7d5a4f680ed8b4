/*
 * Supplies one host property, holding sensor and power-supply readings that are read from the host
 * over CIM-XML, to the registered data service. For each requested host, getProperties calls
 * getHostProperties. That method finds the user's session on the host's server and points the
 * shared SOAP port at that server. It then gets a CIM service ticket, reads the host's name, and
 * queries the SMC_Sensors and SMC_PMBus classes on port 5989. Each list method turns its instances
 * into a single-line XML string and stores it in the shared smcData object, which becomes the
 * property value. getHostProperties is synchronized because it replaces that object and
 * reconfigures the one shared port.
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

public class Sensors implements PropertyProviderAdapter, ClientSessionEndListener {
private static final Log _logger = LogFactory.getLog(Sensors.class);
private static final String HOST_TYPE = "HostSystem";
/**
 * The only property this adapter declares for HostSystem objects; its value is always the SmcData
 * object built for that host.
 */
private static final String HOSTDATA_PROPERTY = "smc:sensorsData";
private final UserSessionService _userSessionService;
private final VimObjectReferenceService _vimObjectReferenceService;
private static final String SERVICE_INSTANCE = "ServiceInstance";
/**
 * One SOAP port shared by every request; getServiceContent rewrites its endpoint and cookie header
 * on each call, so later calls through it go to the server chosen last.
 */
private VimPortType _vimPort = initializeVimPort();
/**
 * Replaced at the start of each getHostProperties call and filled by the two list methods; the
 * filled object is handed out as the property value.
 */
private SmcData smcData = new SmcData();
private static final String NAMESPACE = "velvera/cimv2";
private static final String SENSORS_CLASS = "SMC_Sensors";
static {
    HostnameVerifier hostNameVerifier = new HostnameVerifier() {
        @Override
        public boolean verify(String urlHostName, SSLSession session) {
            return true;
        }
    };

    // Create a trust manager that does not validate certificate chains
    // Install the all-trusting trust manager
    HttpsURLConnection
            .setDefaultHostnameVerifier(hostNameVerifier);

    TrustManager[] trustAllCerts = new TrustManager[] {new TrustAllTrustManager()};
    SSLContext sc = null;
    try {
        sc = SSLContext.getInstance("SSL");
    } catch (NoSuchAlgorithmException e1) {
        _logger.info(e1);
    }
    SSLSessionContext sslsc = sc.getServerSessionContext();
    // A timeout of zero places no time limit on cached server sessions.
    sslsc.setSessionTimeout(0);
    try {
        sc.init(null, trustAllCerts, null);
    } catch (KeyManagementException e) {
        _logger.info(e);
    }
    HttpsURLConnection.setDefaultSSLSocketFactory(sc
            .getSocketFactory());
}
/**
 * Called from a field initializer, so each Sensors instance builds its own port before the
 * constructor body runs.
 */
private static VimPortType initializeVimPort() {
    return new VimService().getVimPort();
}
/**
 * Registering here means the data service sends requests for the declared HostSystem property to
 * getProperties as soon as the object exists.
 */
public Sensors(UserSessionService userSessionService, VimObjectReferenceService vimObjectReferenceService, DataServiceExtensionRegistry registry) {
    _userSessionService = userSessionService;
    _vimObjectReferenceService = vimObjectReferenceService;
    registry.registerDataAdapter(this, getProvidedTypeInfos());
}
/**
 * Declares a single type, HostSystem, with a single property, so getProperties only ever fills
 * smc:sensorsData.
 */
private TypeInfo[] getProvidedTypeInfos() {
    _logger.info("testjs: Start to execute getProvidedTypeInfos");               
    TypeInfo hostTypeInfo = new TypeInfo();
    hostTypeInfo.type=HOST_TYPE;
    hostTypeInfo.properties=new String[] {HOSTDATA_PROPERTY};
    return new TypeInfo[] {hostTypeInfo};
}
@Override
public void sessionEnded(String clientId) {
}
private static class TrustAllTrustManager implements TrustManager,
X509TrustManager {
    public X509Certificate[] getAcceptedIssuers() {
        return null;
    }

    public void checkServerTrusted(X509Certificate[] certs, String authType)
            throws CertificateException {
    }

    public void checkClientTrusted(X509Certificate[] certs, String authType)
            throws CertificateException {
    }
}
/**
 * Builds a CIM-XML client for the given path and credentials, using an English locale and an HTTP
 * timeout of 10000 ms, which is 10 seconds. A failure is logged and rethrown to the caller. The
 * caller owns the returned client; both list methods close it in their finally blocks.
 */
public WBEMClient client(Subject subject, CIMObjectPath path) throws WBEMException {
    // Initialize the client
    WBEMClient client = WBEMClientFactory.getClient("CIM-XML");
    try {
        client.initialize(path, subject, new Locale[] {new Locale("en")});
        // Set additional properties
        client.setProperty("sblim.wbem.httpTimeout", String.valueOf(10000));
            }
        catch (WBEMException e) {
        _logger.info("raylog: connect WBEMException failed");
        throw e;
        }
    return  client;
}
public CIMObjectPath baseObjectPath(String base, String namespace){
        return  new CIMObjectPath(base + namespace);
}
public CIMObjectPath objectPath(String base, String namespace, String cimclassname){
    return  new CIMObjectPath(base + namespace + ":" + cimclassname);
}
/**
 * getHostProperties passes the ticket's session id as both the user name and the password.
 */
public Subject subject(String principal, String passwordCredential){
    Subject subject = new Subject();
    subject.getPrincipals().add(new UserPrincipal(principal));
    subject.getPrivateCredentials().add(new PasswordCredential(passwordCredential));
    return subject;
}
/**
 * getUserPassword returns the password given to this constructor, not the string passed to the
 * parent constructor, so the client sends the real password.
 */
public static class PasswordCredential extends javax.wbem.client.PasswordCredential {
    private final String longPassword;
    public PasswordCredential(String userPassword) {
        super("fake password");
        longPassword = userPassword;
    }
    public char []getUserPassword(){
        return longPassword.toCharArray();
    }
}
/**
 * Compares GUIDs without regard to case and returns the first match, or null when no server in the
 * current user session matches.
 */
private ServerInfo getServerInfoObject(String serverGuid){
    UserSession userSession = _userSessionService.getUserSession();

    for (ServerInfo sinfo : userSession.serversInfo) {
        if( sinfo.serviceGuid.equalsIgnoreCase(serverGuid))
            return sinfo;
    }
    return null;
}
/**
 * Points the shared port at the server's service URL and sends the session cookie as
 * "vmware_soap_session=<cookie>", so calls run inside the user's existing session. A RuntimeFault
 * is logged and returns null, which getHostProperties treats as no result for this host.
 */
private ServiceContent getServiceContent(String serverGuid){  
    _logger.info("testjs: Start to execute getServerInfoObject");
    ServerInfo serverInfoObject = getServerInfoObject(serverGuid);
    String sessionCookie = serverInfoObject.sessionCookie;
    String serviceUrl = serverInfoObject.serviceUrl;
    if (_logger.isDebugEnabled()) {
        _logger.debug("getServiceContent: serviceUrl= " + serviceUrl);
    }
    List<String> values = new ArrayList<>();
    values.add("vmware_soap_session="+sessionCookie);
    Map<String, List<String>> reqHeaders= new HashMap<String, List<String>>();
    reqHeaders.put("Cookie", values);
    Map<String, Object> reqContext = ((BindingProvider) _vimPort).getRequestContext();
    reqContext.put(BindingProvider.ENDPOINT_ADDRESS_PROPERTY, serviceUrl);
    // Keeps the session across calls, so acquireCimServicesTicket and retrieveProperties use the
    // same session as retrieveServiceContent.
    reqContext.put(BindingProvider.SESSION_MAINTAIN_PROPERTY, true);
    reqContext.put(MessageContext.HTTP_REQUEST_HEADERS, reqHeaders);
    //Create SOAP call to VMODL server
    ManagedObjectReference svcInstanceRef = new ManagedObjectReference();
    // The service instance is reached through a reference whose type and value are both
    // "ServiceInstance".
    svcInstanceRef.setType(SERVICE_INSTANCE);
    svcInstanceRef.setValue(SERVICE_INSTANCE);
    ServiceContent serviceContent = null;
    try{
        serviceContent = _vimPort.retrieveServiceContent(svcInstanceRef);
    }catch(RuntimeFaultFaultMsg e){
        _logger.error("getServiceContent error: " + e);
    }

    return serviceContent;
}
/**
 * Writes the document without an XML declaration and removes every CR and LF, so the stored value
 * is one line.
 */
private String xmlToString(Document doc) throws Exception {
    TransformerFactory transformerFactory = TransformerFactory.newInstance();
    Transformer transformer = transformerFactory.newTransformer();
    transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
    StringWriter writer = new StringWriter();
    transformer.transform(new DOMSource(doc), new StreamResult(writer));
    return writer.getBuffer().toString().replaceAll("\n|\r", "");
}
/**
 * Reads every instance of the class at objectPath; the null property list asks for all properties.
 * Each property whose name contains "SMC_" becomes one pmbus element carrying a display label and
 * a fixed position index. The XML is stored in smcData.PMBus, and the client is closed whether the
 * call succeeds or fails.
 */
public void listPMBusInstances(WBEMClient client, CIMObjectPath objectPath) throws Exception{
    List<CIMInstance> results = new LinkedList<CIMInstance>();
    try{
        CloseableIterator<CIMInstance> enumeration = client.enumerateInstances(objectPath, true , true, true, null);
        while (enumeration.hasNext())
            results.add(enumeration.next());

        //build xmldom
        DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
        DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
        Document document = documentBuilder.newDocument();

        Element rootElement = document.createElement("Group");
        rootElement.setAttribute("name", "PMBus");
        document.appendChild(rootElement);

        // i counts instances, so the first power supply gets id "PS 1", the second "PS 2", and so
        // on.
        for(int i = 0; i < results.size(); i++){
            CIMInstance instance = results.get(i);
            for (CIMProperty<?> property : instance.getProperties()){
                // contains, not startsWith, so "SMC_" may appear anywhere in the name.
                if(property.getName().contains("SMC_")){
                    Element childElement = document.createElement("pmbus");
                    // When a name matches none of the branches below, index stays 0 and the label
                    // stays empty, which is the same index that Status uses.
                    int index = 0;
                    childElement.setAttribute("id", "PS "+(i+1));
                    String cimProperty = property.getName().trim();
                    String xmlProperty = "";
                    // Names are matched without regard to case and mapped to a label and a display
                    // position: Status 0, Input Voltage 1, Input Current 2, Main Output Voltage 3,
                    // through to Slave Address 15.
                    if(cimProperty.equalsIgnoreCase("SMC_PMBus_Fan1")){
                        xmlProperty = "Fan1";
                        index = 7;
                    }else if(cimProperty.equalsIgnoreCase("SMC_PMBus_Fan2")){
                        xmlProperty = "Fan2";
                        index = 8;
                    }else if(cimProperty.equalsIgnoreCase("SMC_PMBus_InputCurrent")){
                        xmlProperty = "Input Current";
                        index = 2;
                    }else if(cimProperty.equalsIgnoreCase("SMC_PMBus_InputPower")){
                        xmlProperty = "Input Power";
                        index = 10;
                    }else if(cimProperty.equalsIgnoreCase("SMC_PMBus_InputVoltage")){
                        xmlProperty = "Input Voltage";
                        index = 1;
                    }else if(cimProperty.equalsIgnoreCase("SMC_PMBus_MainOutputCurrent")){
                        xmlProperty = "Main Output Current";
                        index = 4;
                    }else if(cimProperty.equalsIgnoreCase("SMC_PMBus_MainOutputPower")){
                        xmlProperty = "Main Output Power";
                        index = 9;
                    }else if(cimProperty.equalsIgnoreCase("SMC_PMBus_MainOutputVoltage")){
                        xmlProperty = "Main Output Voltage";
                        index = 3;
                    }else if(cimProperty.equalsIgnoreCase("SMC_PMBus_PMBusRevision")){
                        xmlProperty = "PMBus Revision";
                        index = 11;
                    }else if(cimProperty.equalsIgnoreCase("SMC_PMBus_PWS_ModuleNumber")){
                        xmlProperty = "PWS ModuleNumber";
                        index = 13;
                    }else if(cimProperty.equalsIgnoreCase("SMC_PMBus_PWS_Revision")){
                        xmlProperty = "PWS Revision";
                        index = 14;
                    }else if(cimProperty.equalsIgnoreCase("SMC_PMBus_PWS_SerialNumber")){
                        xmlProperty = "PWS Serial Number";
                        index = 12;
                    }else if(cimProperty.equalsIgnoreCase("SMC_PMBus_StatusStr")){
                        xmlProperty = "Status";
                        index = 0;
                    }else if(cimProperty.equalsIgnoreCase("SMC_PMBus_Temperature1")){
                        xmlProperty = "Temperature 1";
                        index = 5;
                    }else if(cimProperty.equalsIgnoreCase("SMC_PMBus_Temperature2")){
                        xmlProperty = "Temperature 2";
                        index = 6;
                    }else if(cimProperty.equalsIgnoreCase("SMC_PMBus_ModuleID")){
                        xmlProperty = "Slave Address";
                        index = 15;
                    }
                    childElement.setAttribute("index", String.valueOf(index));
                    childElement.setAttribute("properity", xmlProperty);	
                    if(cimProperty.equalsIgnoreCase("SMC_PMBus_ModuleID")){
                        // The slave address is taken from characters 17-18 of the module ID
                        String address = "0x" + property.getValue().toString().substring(17, 19);
                        childElement.setAttribute("value", address);
                    }else{
                        // A property whose value is null throws NullPointerException here, which
                        // aborts the whole list.
                        childElement.setAttribute("value", property.getValue().toString());
                    }
                    rootElement.appendChild(childElement);
                }
            }
        }
        _logger.info("Return XML : " + xmlToString(document));			
        // Only reached when every instance converts, so after a failure smcData.PMBus keeps the
        // value the caller set before the call.
        smcData.PMBus = xmlToString(document);

    }catch(Exception ex){
        _logger.info("Error Message(listInstances) : " + ex.toString());
        // Rethrown after logging, so getHostProperties drops this host from the results.
        throw ex;
    }finally{
        // Runs on success and on failure, which is why each list call needs a new client.
        client.close();
    }
}
/**
 * Works like listPMBusInstances, but each SMC_ property becomes a sensor element that keeps its
 * raw CIM name and value. There is no per-instance id or index, so the properties of all instances
 * appear in one flat list under the group.
 */
public void listSensorsInstances(WBEMClient client, CIMObjectPath objectPath) throws Exception{
    List<CIMInstance> results = new LinkedList<CIMInstance>();
    try{
        CloseableIterator<CIMInstance> enumeration = client.enumerateInstances(objectPath, true , true, true, null);
        while (enumeration.hasNext())
            results.add(enumeration.next());
        //build xmldom
        DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
        DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
        Document document = documentBuilder.newDocument();

        Element rootElement = document.createElement("Group");
        rootElement.setAttribute("name", "Sensors");
        document.appendChild(rootElement);

        for(int i = 0; i < results.size(); i++){
            CIMInstance instance = results.get(i);
            for (CIMProperty<?> property : instance.getProperties()){
                if(property.getName().contains("SMC_")){
                    Element childElement = document.createElement("sensor");
                    String cimProperty = property.getName().trim();
                    childElement.setAttribute("properity", cimProperty);	
                    childElement.setAttribute("value", property.getValue().toString());
                    rootElement.appendChild(childElement);
                }
            }
        }
        _logger.info("Return XML : " + xmlToString(document));			
        // Reached only if every property converts; a null value throws before this line, and the
        // exception is rethrown.
        smcData.Sensors = xmlToString(document);

    }catch(Exception ex){
        _logger.info("Error Message(listInstances) : " + ex.toString());
        throw ex;
    }finally{
        client.close();
    }
}
/**
 * Returns null on any failure, including a missing service content, a failed ticket request, a
 * failed property read or a failed CIM query, so the host is left out rather than returned with
 * partial data.
 */
private synchronized ResultItem getHostProperties(Object hostRef)
throws InvalidPropertyFaultMsg, RuntimeFaultFaultMsg {
    // A fresh object for each call keeps readings from the previous host out of this host's
    // result.
    smcData = new SmcData();
    try {
        String hostIP="";
        ManagedObjectReference morHost = new ManagedObjectReference();
        morHost.setType(_vimObjectReferenceService.getResourceObjectType(hostRef));
        morHost.setValue(_vimObjectReferenceService.getValue(hostRef));
        String serverGuid = _vimObjectReferenceService.getServerGuid(hostRef);
        // Get the service content of the server this host belongs to
        ServiceContent service = getServiceContent(serverGuid);
        if (service == null) {
            return null;
        }
        // The ticket comes from the server; its session id authenticates the CIM connection below
        // as both user and password.
        HostServiceTicket ticket = _vimPort.acquireCimServicesTicket(morHost);
        Subject subject = subject(ticket.getSessionId(), ticket.getSessionId());
        // Create PropertySpecs (what properties to retrieve)
        PropertySpec propertySpec = new PropertySpec();
        // Asks only for the host's "name" property, which is then used as the address in the CIM
        // URLs.
        propertySpec.setAll(Boolean.FALSE);
        propertySpec.setType(HOST_TYPE);
        propertySpec.getPathSet().add("name");
        // Now create the object spec (object to start with)
        ObjectSpec objectSpec = new ObjectSpec();
        objectSpec.setObj(morHost);
        objectSpec.setSkip(Boolean.FALSE);
        // Create PropertyFilterSpecs
        PropertyFilterSpec propertyFilterSpec = new PropertyFilterSpec();
        propertyFilterSpec.getPropSet().add(propertySpec);
        propertyFilterSpec.getObjectSet().add(objectSpec);
        List<PropertyFilterSpec> propertyFilterSpecs = new ArrayList<>();
        propertyFilterSpecs.add(propertyFilterSpec);
        List<ObjectContent> objectContents = _vimPort.retrieveProperties(service.getPropertyCollector(), propertyFilterSpecs);
        // The break leaves the inner loop after the first property, so hostIP is the name of the
        // last HostSystem object returned; with one object spec, that is this host.
        if (objectContents != null)
            for (ObjectContent content : objectContents) {

                if (HOST_TYPE.equalsIgnoreCase(content.getObj().getType())) {
                    List<DynamicProperty> dps = content.getPropSet();
                    if (dps != null) {
                        for (DynamicProperty dp : dps) {
                            hostIP = (String) dp.getVal();
                            _logger.info("User selected IP : "+hostIP);
                            break;
                        }
                    }
                }
            }
        Thread.sleep(500);          
        // basePath, which has no class, initializes the client, while objectPath names the class
        // to enumerate.
        CIMObjectPath basePath = baseObjectPath("https://"+hostIP+":5989/", NAMESPACE);          
        CIMObjectPath objectPath = objectPath("https://"+hostIP+":5989/", NAMESPACE, SENSORS_CLASS);
        smcData.Sensors = "";
        // Each list call gets a new client, because the list methods close the one they receive.
        listSensorsInstances(client(subject, basePath), objectPath);
          
        Thread.sleep(500);
        objectPath = objectPath("https://"+hostIP+":5989/", NAMESPACE, "SMC_PMBus");
        smcData.PMBus = "";
        listPMBusInstances(client(subject, basePath), objectPath);

    } catch (Exception ex) {
		_logger.info("Exception ex: " + ex.getMessage());
		return null;
    }        
    // Get the results of the properties and add to the return group
        ResultItem ri = new ResultItem();        
        // The item and its single property both refer to the requested host, so the caller can
        // match the value to that object.
        ri.resourceObject = hostRef;
        PropertyValue pv = new PropertyValue();            
        pv.resourceObject = hostRef;
        pv.propertyName = HOSTDATA_PROPERTY;
        pv.value = smcData;
        ri.properties = new PropertyValue[] {pv};                                    
    return ri;
}
@Override
public ResultSet getProperties(PropertyRequestSpec propertyRequest) {
    _logger.info("Start to Sensors main entry : getProperties");        
    ResultSet result = new ResultSet();
    try {
        List<ResultItem> resultItems = new ArrayList<>();
        for (Object hostRef : propertyRequest.objects) {                
            ResultItem resultItem = getHostProperties(hostRef);
            if (resultItem != null) {
                resultItems.add(resultItem);
            }
        }
        // When no host succeeds, items is an empty array rather than null.
        result.items = resultItems.toArray(new ResultItem[0]);
    } catch (Exception e) {
        _logger.error("Error Message: " + e);
        result.error = e;
    }

    _logger.info("end to Sensors main entry : getProperties");
    return result;
}
}
