// Starts the stand-ins of vCenter and of the ESXi host's CIM server together, since they share the CIM tickets
// (README command 2). Settings: the file named by -Dstandin.settings, else stubs/standin.properties.
package com.velvera.standin;

import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.ws.Endpoint;

public class Servers {
	private static final String HOST_PREFIX = "host.";
	private final Endpoint vCenter;
	private final CimServer cimServer;

	public Servers(Properties settings) throws Exception {
		Set<String> tickets = ConcurrentHashMap.newKeySet();
		Map<String, String> hostNames = new HashMap<String, String>();
		for (String key : settings.stringPropertyNames()) {
			if (key.startsWith(HOST_PREFIX)) {
				hostNames.put(key.substring(HOST_PREFIX.length()), settings.getProperty(key));
			}
		}
		vCenter = Endpoint.publish(settings.getProperty("vcenter.url"),
				new VCenter(settings.getProperty("vcenter.session"), hostNames, tickets));
		cimServer = new CimServer(settings.getProperty("cim.address"), Paths.get(settings.getProperty("cim.dataFile")), tickets);
	}

	public void stop() {
		vCenter.stop();
		cimServer.stop();
	}

	public static Properties settings() throws IOException {
		Properties settings = new Properties();
		try (Reader reader = Files.newBufferedReader(Paths.get(System.getProperty("standin.settings", "stubs/standin.properties")))) {
			settings.load(reader);
		}
		return settings;
	}

	public static void main(String[] args) throws Exception {
		Properties settings = settings();
		new Servers(settings);
		System.out.println("vCenter stand-in: " + settings.getProperty("vcenter.url"));
		System.out.println("CIM server stand-in: https://" + settings.getProperty("cim.address") + ":" + CimServer.PORT + "/"
				+ CimServer.NAMESPACE + ", data " + settings.getProperty("cim.dataFile"));
	}
}
