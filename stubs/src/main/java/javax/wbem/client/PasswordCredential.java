// Replacement for the JSR 48 WBEM client API (SBLIM's client is not served here), written for cimjs: only the members it uses.
package javax.wbem.client;

public class PasswordCredential {
	private final char[] userPassword;

	public PasswordCredential(String userPassword) {
		this.userPassword = userPassword.toCharArray();
	}

	public char[] getUserPassword() {
		return userPassword.clone();
	}
}
