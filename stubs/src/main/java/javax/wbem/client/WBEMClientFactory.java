// Replacement for the JSR 48 WBEM client API (SBLIM's client is not served here), written for cimjs: only the members it uses.
package javax.wbem.client;

public class WBEMClientFactory {
	public static WBEMClient getClient(String protocol) {
		// This throws IllegalArgumentException, whereas the JSR 48 factory throws WBEMException
		// for an unsupported protocol.
		if (!"CIM-XML".equalsIgnoreCase(protocol)) {
			throw new IllegalArgumentException("Protocol not supported: " + protocol);
		}
		return new CIMXMLClient();
	}
}
