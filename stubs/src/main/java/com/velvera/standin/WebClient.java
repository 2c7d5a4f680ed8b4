// Stand-in for the vSphere Web Client (the host program, not rebuilt): it hands the plug-in its three services,
// has Spring make the adapters from the plug-in's bundle-context.xml, and its Data Service asks the adapter that
// registered a property of HostSystem for that property of the hosts on the command line (README command 3).
package com.velvera.standin;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.springframework.beans.factory.xml.XmlBeanDefinitionReader;
import org.springframework.context.support.GenericApplicationContext;

import com.vmware.vise.data.query.DataServiceExtensionRegistry;
import com.vmware.vise.data.query.PropertyProviderAdapter;
import com.vmware.vise.data.query.PropertyRequestSpec;
import com.vmware.vise.data.query.PropertyValue;
import com.vmware.vise.data.query.ResultItem;
import com.vmware.vise.data.query.ResultSet;
import com.vmware.vise.data.query.TypeInfo;
import com.vmware.vise.usersession.ServerInfo;
import com.vmware.vise.usersession.UserSession;
import com.vmware.vise.usersession.UserSessionService;
import com.vmware.vise.vim.data.VimObjectReferenceService;

/**
 * Acts as the plug-in's session, reference and registry services, builds its Spring beans, and
 * routes one host property query to the registering adapter.
 */
public class WebClient implements UserSessionService, VimObjectReferenceService, DataServiceExtensionRegistry {
	private static final String HOST_TYPE = "HostSystem";
	private final UserSession userSession = new UserSession();
	private final Map<String, PropertyProviderAdapter> adapters = new HashMap<String, PropertyProviderAdapter>();
	private final GenericApplicationContext context = new GenericApplicationContext();

	public WebClient(Properties settings) {
		ServerInfo serverInfo = new ServerInfo();
		serverInfo.serviceUrl = settings.getProperty("vcenter.url");
		serverInfo.serviceGuid = settings.getProperty("webclient.serverGuid");
		serverInfo.sessionCookie = settings.getProperty("webclient.sessionCookie");
		// The session always holds exactly one server, built from the settings, whereas a real Web
		// Client session lists every vCenter it is connected to.
		userSession.serversInfo = new ServerInfo[] { serverInfo };
		context.getBeanFactory().registerSingleton("userSessionService", this);
		context.getBeanFactory().registerSingleton("vimObjectReferenceService", this);
		context.getBeanFactory().registerSingleton("dataServiceExtensionRegistry", this);
		new XmlBeanDefinitionReader(context).loadBeanDefinitions("classpath:META-INF/spring/bundle-context.xml");
		context.refresh();
	}

	public UserSession getUserSession() {
		return userSession;
	}

	/** References are urn:vmomi:type:value:serverGuid. */
	public String getResourceObjectType(Object reference) {
		return reference.toString().split(":")[2];
	}

	public String getValue(Object reference) {
		return reference.toString().split(":")[3];
	}

	public String getServerGuid(Object reference) {
		return reference.toString().split(":")[4];
	}

	public void registerDataAdapter(PropertyProviderAdapter adapter, TypeInfo[] typeInfos) {
		for (TypeInfo typeInfo : typeInfos) {
			for (String property : typeInfo.properties) {
				adapters.put(typeInfo.type + "/" + property, adapter);
			}
		}
	}

	/** The Data Service's query of one property of hosts. */
	public ResultSet getProperties(String property, Object... hostReferences) {
		PropertyProviderAdapter adapter = adapters.get(HOST_TYPE + "/" + property);
		if (adapter == null) {
			throw new IllegalArgumentException("No adapter provides " + property + " of " + HOST_TYPE);
		}
		// Only the objects are filled in, so the adapter gets no property names, unlike the real
		// Data Service, which also passes the requested properties.
		PropertyRequestSpec request = new PropertyRequestSpec();
		request.objects = hostReferences;
		return adapter.getProperties(request);
	}

	public void close() {
		context.close();
	}

	public static void main(String[] args) throws Exception {
		WebClient webClient = new WebClient(Servers.settings());
		ResultSet result = webClient.getProperties(args[0], (Object[]) Arrays.copyOfRange(args, 1, args.length));
		if (result.error != null) {
			System.out.println("error: " + result.error);
		} else if (result.items.length == 0) {
			System.out.println("no item came back");
		} else {
			for (ResultItem item : result.items) {
				for (PropertyValue value : item.properties) {
					System.out.println(value.resourceObject + " " + value.propertyName + ":");
					for (Field field : value.value.getClass().getFields()) {
						Object fieldValue = field.get(value.value);
						if (fieldValue != null) {
							System.out.println("  " + field.getName() + " = " + fieldValue);
						}
					}
				}
			}
		}
		webClient.close();
	}
}
