package com.renvidor.navonline;

import java.util.Properties;

/**
 * The NAV technical user, read from the properties file: login, password, the taxpayer's tax
 * number (the taxnumber key the jobs read too), the request signature key and the exchange key.
 */
public class UserKeyData {
	private final String login;
	private final String password;
	private final String taxNumber;
	private final String signKey;
	private final String exchangeKey;

	public UserKeyData(Properties props) {
		login = props.getProperty("login", "");
		password = props.getProperty("password", "");
		taxNumber = props.getProperty("taxnumber", "");
		signKey = props.getProperty("signkey", "");
		exchangeKey = props.getProperty("exchangekey", "");
	}

	public String getLogin() {
		return login;
	}

	public String getPassword() {
		return password;
	}

	public String getTaxNumber() {
		return taxNumber;
	}

	public String getSignKey() {
		return signKey;
	}

	public String getExchangeKey() {
		return exchangeKey;
	}
}
