package com.renvidor.navonline;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * NAV tokenExchange: asks for an exchange token, which for a reader of invoices is a check that
 * the technical user's login, keys and software data are accepted.
 */
public class NavExchangeToken {

	/**
	 * Get exchange token.
	 * @param decode True: the token decrypted with the user's exchange key (AES-128 ECB); false: as
	 *               the API sends it, base64 encoded
	 * @return token
	 */
	public String getExchangeToken(String serviceUrl, String interfaceid, UserKeyData userKeyData, SoftwareData softwareData,
			boolean decode, ProxyConfig proxyConfig, int timeOutConnection, int timeOutSocket)
			throws ParserConfigurationException, TransformerException, IOException, SAXException, InvoiceReceiverException,
			GeneralSecurityException {
		Element response = NavRestHandler.checked(NavRestHandler.post(serviceUrl, "tokenExchange",
				NavRestHandler.newRequest("TokenExchangeRequest", interfaceid, userKeyData, softwareData),
				proxyConfig, timeOutConnection, timeOutSocket));
		String token = NavRestHandler.text(response, NavRestHandler.NS_API, "encodedExchangeToken");
		if (!decode) {
			return token;
		}
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		cipher.init(Cipher.DECRYPT_MODE,
				new SecretKeySpec(userKeyData.getExchangeKey().getBytes(StandardCharsets.US_ASCII), "AES"));
		return new String(cipher.doFinal(Base64.getDecoder().decode(token)), StandardCharsets.UTF_8);
	}
}
