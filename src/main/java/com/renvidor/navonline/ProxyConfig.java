/*
 * Holds the proxy settings that NavRestHandler.post reads for each NAV request. The use flag
 * decides whether a proxy applies at all; the user flag, consulted only when the use flag is on,
 * decides whether user and password are sent. Every field can be changed through a setter, the two
 * flags also have TRUE/FALSE text forms, and logProxyConfig writes every setting except the
 * password.
 */
package com.renvidor.navonline;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * HTTP proxy settings of the outgoing NAV requests, built from the command line by
 * initGetSimpleParametersProxy and overridden from the properties file by getProxyProperties.
 */
public class ProxyConfig {
	private static final Logger LOGGER = LoggerFactory.getLogger(ProxyConfig.class);

	/**
	 * When false, post ignores every other field and connects directly.
	 */
	private boolean httpuseproxy;
	private boolean httpuseproxyuser;
	/**
	 * Scheme given to HttpHost along with host and port.
	 */
	private String httpproxyprotocol;
	private String httpproxyhost;
	/**
	 * Kept as text; post parses it with Integer.parseInt, so a non-numeric value fails only when a
	 * request is sent.
	 */
	private String httpproxyport;
	private String httpproxyuser;
	private String httpproxypassword;

	public ProxyConfig(boolean httpuseproxy, boolean httpuseproxyuser, String httpproxyprotocol, String httpproxyhost,
			String httpproxyport, String httpproxyuser, String httpproxypassword) {
		this.httpuseproxy = httpuseproxy;
		this.httpuseproxyuser = httpuseproxyuser;
		this.httpproxyprotocol = httpproxyprotocol;
		this.httpproxyhost = httpproxyhost;
		this.httpproxyport = httpproxyport;
		this.httpproxyuser = httpproxyuser;
		this.httpproxypassword = httpproxypassword;
	}

	public boolean isHttpuseproxy() {
		return httpuseproxy;
	}

	/** @return "TRUE" or "FALSE" */
	public String getHttpuseproxyString() {
		// Upper-case text form of the flag, the same spelling for true and false as
		// getHttpuseproxyuserString.
		return httpuseproxy ? "TRUE" : "FALSE";
	}

	public void setHttpuseproxy(boolean httpuseproxy) {
		this.httpuseproxy = httpuseproxy;
	}

	public boolean isHttpuseproxyuser() {
		return httpuseproxyuser;
	}

	/** @return "TRUE" or "FALSE" */
	public String getHttpuseproxyuserString() {
		return httpuseproxyuser ? "TRUE" : "FALSE";
	}

	public void setHttpuseproxyuser(boolean httpuseproxyuser) {
		this.httpuseproxyuser = httpuseproxyuser;
	}

	public String getHttpproxyprotocol() {
		return httpproxyprotocol;
	}

	public void setHttpproxyprotocol(String httpproxyprotocol) {
		this.httpproxyprotocol = httpproxyprotocol;
	}

	public String getHttpproxyhost() {
		return httpproxyhost;
	}

	public void setHttpproxyhost(String httpproxyhost) {
		this.httpproxyhost = httpproxyhost;
	}

	public String getHttpproxyport() {
		return httpproxyport;
	}

	public void setHttpproxyport(String httpproxyport) {
		this.httpproxyport = httpproxyport;
	}

	public String getHttpproxyuser() {
		return httpproxyuser;
	}

	public void setHttpproxyuser(String httpproxyuser) {
		this.httpproxyuser = httpproxyuser;
	}

	public String getHttpproxypassword() {
		return httpproxypassword;
	}

	public void setHttpproxypassword(String httpproxypassword) {
		this.httpproxypassword = httpproxypassword;
	}

	/** Logs the settings; the password is never written. */
	public void logProxyConfig() {
		LOGGER.info("Proxy: use={}, protocol={}, host={}, port={}, useuser={}, user={}, password=<suppressed>",
				httpuseproxy, httpproxyprotocol, httpproxyhost, httpproxyport, httpuseproxyuser, httpproxyuser);
	}
}
