// Replacement for the JSR 48 WBEM client API (SBLIM's client is not served here), written for cimjs: only the members it uses.
package javax.cim;

public class CIMProperty<E> {
	private final String name;
	private final E value;

	public CIMProperty(String name, E value) {
		this.name = name;
		this.value = value;
	}

	public String getName() {
		return name;
	}

	public E getValue() {
		return value;
	}
}
