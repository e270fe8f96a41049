/*
 * Holds one board's connection settings. Host, credentials and privilege are fixed, while the IPMI
 * UDP port (623 by default) and the Redfish base URL can be changed after construction.
 */
package com.supermicro.ipmi;

public class IPMIInterfaceConfig {

	private final String host;
	private final String user;
	private final String password;
	private final int privilege;
	private int port = 623;
	private String redfishURL;

	public IPMIInterfaceConfig(String host, String user, String password, int privilege) {
		this.host = host;
		this.user = user;
		this.password = password;
		this.privilege = privilege;
		// Carries no port, so Redfish uses HTTPS's default port unless setRedfishURL replaces the
		// URL.
		this.redfishURL = "https://" + host;
	}

	public String getHost() {
		return host;
	}

	public String getUser() {
		return user;
	}

	public String getPassword() {
		return password;
	}

	// 4 is administrator.
	public int getPrivilege() {
		return privilege;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public String getRedfishURL() {
		return redfishURL;
	}

	public void setRedfishURL(String redfishURL) {
		this.redfishURL = redfishURL;
	}
}
