// Replacement for the JSR 48 WBEM client API (SBLIM's client is not served here), written for cimjs: only the members it uses.
package javax.cim;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** An untyped object path: scheme://host:port/namespace[:ClassName]. */
public class CIMObjectPath {
	private static final Pattern PATH = Pattern.compile("(\\w+)://([^:/]+):(\\d+)/([^:]*)(?::(.+))?");
	private final String scheme;
	private final String host;
	private final String port;
	private final String namespace;
	private final String objectName;

	public CIMObjectPath(String path) {
		Matcher matcher = PATH.matcher(path);
		if (!matcher.matches()) {
			throw new IllegalArgumentException("Not an object path: " + path);
		}
		scheme = matcher.group(1);
		host = matcher.group(2);
		port = matcher.group(3);
		namespace = matcher.group(4);
		objectName = matcher.group(5);
	}

	public String getScheme() {
		return scheme;
	}

	public String getHost() {
		return host;
	}

	public String getPort() {
		return port;
	}

	public String getNamespace() {
		return namespace;
	}

	public String getObjectName() {
		return objectName;
	}
}
