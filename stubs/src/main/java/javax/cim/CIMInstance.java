// Replacement for the JSR 48 WBEM client API (SBLIM's client is not served here), written for cimjs: only the members it uses.
package javax.cim;

public class CIMInstance {
	private final CIMProperty<?>[] properties;

	public CIMInstance(CIMProperty<?>[] properties) {
		this.properties = properties;
	}

	public CIMProperty<?>[] getProperties() {
		return properties.clone();
	}

	public Object getPropertyValue(String name) {
		for (CIMProperty<?> property : properties) {
			if (property.getName().equalsIgnoreCase(name)) {
				return property.getValue();
			}
		}
		return null;
	}
}
