// Stand-in for the ESXi host's CIM server with the vendor's SMC_* provider: CIM-XML EnumerateInstances over HTTPS,
// for callers holding a ticket the vCenter stand-in issued, with the instances of a data file ([ClassName] lines,
// then Property=value lines), read anew for each request.
package com.velvera.standin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamWriter;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

/**
 * Answers only CIM-XML EnumerateInstances over HTTPS, for callers whose Basic password is an
 * issued ticket, with every instance of the requested class read from the data file on each
 * request.
 */
public class CimServer {
	public static final int PORT = 5989;
	public static final String NAMESPACE = "velvera/cimv2";
	private final HttpsServer server;
	private final Path dataFile;
	private final Set<String> tickets;

	public CimServer(String address, Path dataFile, Set<String> tickets) throws Exception {
		this.dataFile = dataFile;
		this.tickets = tickets;
		server = HttpsServer.create(new InetSocketAddress(address, PORT), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(selfSignedContext(address)));
		server.createContext("/", this::handle);
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	/** A key made now with the JDK's keytool; its file is removed once loaded. */
	private static SSLContext selfSignedContext(String address) throws Exception {
		char[] password = UUID.randomUUID().toString().toCharArray();
		Path dir = Files.createTempDirectory("cimserver");
		Path store = dir.resolve("key.p12");
		Process keytool = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(),
				"-genkeypair", "-alias", "cimserver", "-keyalg", "RSA", "-keysize", "2048", "-validity", "365",
				"-dname", "CN=" + address, "-storetype", "PKCS12", "-keystore", store.toString(),
				"-storepass", new String(password), "-keypass", new String(password)).redirectErrorStream(true).start();
		String output = new String(keytool.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		if (keytool.waitFor() != 0) {
			throw new IOException("keytool failed: " + output);
		}
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		try (InputStream in = Files.newInputStream(store)) {
			keyStore.load(in, password);
		}
		Files.delete(store);
		Files.delete(dir);
		KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keyManagers.init(keyStore, password);
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(keyManagers.getKeyManagers(), null, null);
		return context;
	}

	private void handle(HttpExchange exchange) throws IOException {
		try {
			if (!authorized(exchange.getRequestHeaders().getFirst("Authorization"))) {
				exchange.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"cimom\"");
				exchange.sendResponseHeaders(401, -1);
				return;
			}
			byte[] answer;
			try {
				answer = answer(DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(exchange.getRequestBody()));
			} catch (Exception e) {
				exchange.sendResponseHeaders(400, -1);
				return;
			}
			exchange.getResponseHeaders().set("Content-Type", "application/xml; charset=utf-8");
			exchange.getResponseHeaders().set("CIMOperation", "MethodResponse");
			exchange.sendResponseHeaders(200, answer.length);
			exchange.getResponseBody().write(answer);
		} finally {
			exchange.close();
		}
	}

	private boolean authorized(String authorization) {
		if (authorization == null || !authorization.startsWith("Basic ")) {
			return false;
		}
		String credentials = new String(Base64.getDecoder().decode(authorization.substring(6).trim()), StandardCharsets.UTF_8);
		return tickets.contains(credentials.substring(credentials.indexOf(':') + 1));
	}

	private byte[] answer(Document request) throws Exception {
		Element call = (Element) request.getElementsByTagName("IMETHODCALL").item(0);
		String method = call.getAttribute("NAME");
		List<String> namespace = new ArrayList<String>();
		NodeList names = call.getElementsByTagName("NAMESPACE");
		for (int i = 0; i < names.getLength(); i++) {
			namespace.add(((Element) names.item(i)).getAttribute("NAME"));
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		XMLStreamWriter xml = XMLOutputFactory.newInstance().createXMLStreamWriter(out, "utf-8");
		xml.writeStartDocument("utf-8", "1.0");
		xml.writeStartElement("CIM");
		xml.writeAttribute("CIMVERSION", "2.0");
		xml.writeAttribute("DTDVERSION", "2.0");
		xml.writeStartElement("MESSAGE");
		xml.writeAttribute("ID", ((Element) request.getElementsByTagName("MESSAGE").item(0)).getAttribute("ID"));
		xml.writeAttribute("PROTOCOLVERSION", "1.0");
		xml.writeStartElement("SIMPLERSP");
		xml.writeStartElement("IMETHODRESPONSE");
		xml.writeAttribute("NAME", method);
		// Any other method gets CIM_ERR_NOT_SUPPORTED, whereas a real CIM server also serves
		// GetInstance, EnumerateInstanceNames and the other intrinsic methods.
		if (!"EnumerateInstances".equals(method)) {
			writeError(xml, 7, "CIM_ERR_NOT_SUPPORTED");
		} else if (!NAMESPACE.equals(String.join("/", namespace))) {
			writeError(xml, 3, "CIM_ERR_INVALID_NAMESPACE");
		} else {
			// DeepInheritance, LocalOnly, IncludeClassOrigin and any PropertyList in the request
			// are ignored here, and no subclass instances are returned; a real server applies
			// these parameters.
			String className = ((Element) call.getElementsByTagName("CLASSNAME").item(0)).getAttribute("NAME");
			xml.writeStartElement("IRETURNVALUE");
			for (Map<String, String> instance : instances(className)) {
				xml.writeStartElement("VALUE.NAMEDINSTANCE");
				// The instance name carries no KEYBINDING elements, unlike a real server's
				// instance names, which hold the key properties.
				xml.writeEmptyElement("INSTANCENAME");
				xml.writeAttribute("CLASSNAME", className);
				xml.writeStartElement("INSTANCE");
				xml.writeAttribute("CLASSNAME", className);
				for (Map.Entry<String, String> property : instance.entrySet()) {
					xml.writeStartElement("PROPERTY");
					xml.writeAttribute("NAME", property.getKey());
					// Every property is sent as a string whatever its value, whereas a real
					// provider sends each property with its declared CIM type.
					xml.writeAttribute("TYPE", "string");
					xml.writeStartElement("VALUE");
					xml.writeCharacters(property.getValue());
					xml.writeEndElement();
					xml.writeEndElement();
				}
				xml.writeEndElement();
				xml.writeEndElement();
			}
		}
		xml.writeEndDocument();
		xml.close();
		return out.toByteArray();
	}

	private static void writeError(XMLStreamWriter xml, int code, String description) throws Exception {
		xml.writeEmptyElement("ERROR");
		xml.writeAttribute("CODE", String.valueOf(code));
		xml.writeAttribute("DESCRIPTION", description);
	}

	/** The instances of a class in the data file, in file order. */
	private List<Map<String, String>> instances(String className) throws IOException {
		List<Map<String, String>> instances = new ArrayList<Map<String, String>>();
		Map<String, String> instance = null;
		for (String line : Files.readAllLines(dataFile, StandardCharsets.UTF_8)) {
			line = line.trim();
			if (line.isEmpty() || line.startsWith("#")) {
				continue;
			}
			if (line.startsWith("[") && line.endsWith("]")) {
				instance = null;
				if (line.substring(1, line.length() - 1).equalsIgnoreCase(className)) {
					instance = new LinkedHashMap<String, String>();
					instances.add(instance);
				}
			} else if (instance != null && line.indexOf('=') >= 0) {
				int equals = line.indexOf('=');
				instance.put(line.substring(0, equals).trim(), line.substring(equals + 1).trim());
			}
		}
		return instances;
	}
}
