// Replacement for SBLIM's CIM-XML client (not served here): EnumerateInstances as a CIM-XML call over HTTP(S).
package javax.wbem.client;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.security.auth.Subject;
import javax.wbem.CloseableIterator;
import javax.wbem.WBEMException;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Sends EnumerateInstances as one CIM-XML request and reads the whole answer into a list before
 * iterating it, implementing no other client operation, unlike SBLIM's client.
 */
class CIMXMLClient implements WBEMClient {
	private CIMObjectPath server;
	private String user;
	private char[] password;
	private int timeout;

	public void initialize(CIMObjectPath path, Subject subject, Locale[] locales) throws WBEMException {
		server = path;
		for (UserPrincipal principal : subject.getPrincipals(UserPrincipal.class)) {
			user = principal.getName();
		}
		for (PasswordCredential credential : subject.getPrivateCredentials(PasswordCredential.class)) {
			password = credential.getUserPassword();
		}
	}

	public void setProperty(String key, String value) {
		// Only the HTTP timeout setting is honoured; every other key is ignored, whereas SBLIM's
		// client acts on many such properties.
		if ("sblim.wbem.httpTimeout".equals(key)) {
			timeout = Integer.parseInt(value);
		}
	}

	public CloseableIterator<CIMInstance> enumerateInstances(CIMObjectPath path, boolean deep, boolean propagated,
			boolean includeClassOrigin, String[] propertyList) throws WBEMException {
		try {
			URL url = new URL(server.getScheme(), server.getHost(), Integer.parseInt(server.getPort()), "/cimom");
			HttpURLConnection connection = (HttpURLConnection) url.openConnection();
			connection.setConnectTimeout(timeout);
			connection.setReadTimeout(timeout);
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/xml; charset=utf-8");
			connection.setRequestProperty("CIMOperation", "MethodCall");
			connection.setRequestProperty("CIMMethod", "EnumerateInstances");
			connection.setRequestProperty("CIMObject", URLEncoder.encode(path.getNamespace(), "UTF-8"));
			String credentials = user + ":" + new String(password);
			connection.setRequestProperty("Authorization",
					"Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8)));
			try (OutputStream out = connection.getOutputStream()) {
				writeRequest(out, path, deep, propagated, includeClassOrigin);
			}
			int status = connection.getResponseCode();
			if (status != HttpURLConnection.HTTP_OK) {
				throw new WBEMException(status == HttpURLConnection.HTTP_UNAUTHORIZED ? WBEMException.CIM_ERR_ACCESS_DENIED
						: WBEMException.CIM_ERR_FAILED, "HTTP " + status + " " + connection.getResponseMessage());
			}
			Document answer;
			try (InputStream in = connection.getInputStream()) {
				answer = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
			}
			return instances(answer);
		} catch (IOException | ParserConfigurationException | SAXException | XMLStreamException e) {
			throw new WBEMException(WBEMException.CIM_ERR_FAILED, e.toString());
		}
	}

	/**
	 * The propertyList is not sent, so the server returns all properties, unlike SBLIM's client,
	 * which passes it as the PropertyList parameter.
	 */
	private static void writeRequest(OutputStream out, CIMObjectPath path, boolean deep, boolean propagated,
			boolean includeClassOrigin) throws XMLStreamException {
		XMLStreamWriter xml = XMLOutputFactory.newInstance().createXMLStreamWriter(out, "utf-8");
		xml.writeStartDocument("utf-8", "1.0");
		xml.writeStartElement("CIM");
		xml.writeAttribute("CIMVERSION", "2.0");
		xml.writeAttribute("DTDVERSION", "2.0");
		xml.writeStartElement("MESSAGE");
		xml.writeAttribute("ID", "1");
		xml.writeAttribute("PROTOCOLVERSION", "1.0");
		xml.writeStartElement("SIMPLEREQ");
		xml.writeStartElement("IMETHODCALL");
		xml.writeAttribute("NAME", "EnumerateInstances");
		xml.writeStartElement("LOCALNAMESPACEPATH");
		for (String name : path.getNamespace().split("/")) {
			xml.writeEmptyElement("NAMESPACE");
			xml.writeAttribute("NAME", name);
		}
		xml.writeEndElement();
		xml.writeStartElement("IPARAMVALUE");
		xml.writeAttribute("NAME", "ClassName");
		xml.writeEmptyElement("CLASSNAME");
		xml.writeAttribute("NAME", path.getObjectName());
		xml.writeEndElement();
		writeParameter(xml, "DeepInheritance", deep);
		writeParameter(xml, "LocalOnly", !propagated);
		writeParameter(xml, "IncludeClassOrigin", includeClassOrigin);
		xml.writeEndDocument();
		xml.close();
	}

	private static void writeParameter(XMLStreamWriter xml, String name, boolean value) throws XMLStreamException {
		xml.writeStartElement("IPARAMVALUE");
		xml.writeAttribute("NAME", name);
		xml.writeStartElement("VALUE");
		xml.writeCharacters(value ? "TRUE" : "FALSE");
		xml.writeEndElement();
		xml.writeEndElement();
	}

	private static CloseableIterator<CIMInstance> instances(Document answer) throws WBEMException {
		NodeList errors = answer.getElementsByTagName("ERROR");
		if (errors.getLength() > 0) {
			Element error = (Element) errors.item(0);
			throw new WBEMException(Integer.parseInt(error.getAttribute("CODE")), error.getAttribute("DESCRIPTION"));
		}
		List<CIMInstance> instances = new ArrayList<CIMInstance>();
		NodeList instanceNodes = answer.getElementsByTagName("INSTANCE");
		for (int i = 0; i < instanceNodes.getLength(); i++) {
			NodeList propertyNodes = ((Element) instanceNodes.item(i)).getElementsByTagName("PROPERTY");
			CIMProperty<?>[] properties = new CIMProperty<?>[propertyNodes.getLength()];
			for (int j = 0; j < properties.length; j++) {
				Element property = (Element) propertyNodes.item(j);
				NodeList values = property.getElementsByTagName("VALUE");
				String value = values.getLength() == 0 ? null : values.item(0).getTextContent();
				// Each property is made a string property whatever its TYPE attribute, whereas
				// SBLIM's client converts values to their declared CIM types.
				properties[j] = new CIMProperty<String>(property.getAttribute("NAME"), value);
			}
			instances.add(new CIMInstance(properties));
		}
		final Iterator<CIMInstance> iterator = instances.iterator();
		return new CloseableIterator<CIMInstance>() {
			public boolean hasNext() {
				return iterator.hasNext();
			}

			public CIMInstance next() {
				return iterator.next();
			}
		};
	}

	public void close() {
		user = null;
		password = null;
	}
}
