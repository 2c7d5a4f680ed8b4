// Replacement for the JSR 48 WBEM client API (SBLIM's client is not served here), written for cimjs: only the members it uses.
package javax.wbem.client;

import java.security.Principal;

public class UserPrincipal implements Principal {
	private final String userName;

	public UserPrincipal(String userName) {
		this.userName = userName;
	}

	public String getName() {
		return userName;
	}
}
