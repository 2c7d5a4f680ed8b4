// Replacement for the JSR 48 WBEM client API (SBLIM's client is not served here), written for cimjs: only the members it uses.
package javax.wbem;

public class WBEMException extends Exception {
	public static final int CIM_ERR_FAILED = 1;
	public static final int CIM_ERR_ACCESS_DENIED = 2;

	public WBEMException(int id, String message) {
		super("CIM error " + id + ": " + message);
	}
}
