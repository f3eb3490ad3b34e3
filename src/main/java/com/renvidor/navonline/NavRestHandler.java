/*
 * Talks to the NAV Online Invoice REST API v3. Each query builds its request document (header with
 * a fresh requestId, user with password hash and request signature, software block, then the
 * operation's own elements), POSTs it to serviceUrl + invoiceService/v3/<operation> and reads the
 * answer by namespace, whatever prefixes the server uses. Answers are handed on as org.json objects
 * keyed by the elements' local names, every value kept as text.
 */
package com.renvidor.navonline;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.zip.GZIPInputStream;

import javax.xml.XMLConstants;
import javax.xml.bind.DatatypeConverter;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.io.IOUtils;
import org.apache.http.HttpHost;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Static helpers only; every query takes its whole context (service URL, interface id, user,
 * software, proxy, timeouts) as arguments, so calls share no state apart from the logger.
 */
public class NavRestHandler {
	/**
	 * Request bodies and answers are logged here at debug level with the operation name and HTTP
	 * status; error answers found by resultError are logged at error level.
	 */
	private static final Logger LOGGER = LoggerFactory.getLogger(NavRestHandler.class);

	/**
	 * Namespace of the request root, the software block and each operation's own elements; answers
	 * are searched by this URI, so the server's choice of prefix does not matter.
	 */
	static final String NS_API = "http://schemas.nav.gov.hu/OSA/3.0/api";
	/**
	 * Namespace of the header and user blocks, and of funcCode, errorCode and message in answers,
	 * which resultError looks up under this URI.
	 */
	static final String NS_COMMON = "http://schemas.nav.gov.hu/NTCA/1.0/common";

	/**
	 * Private, so the class is never instantiated.
	 */
	private NavRestHandler() {
	}

	/**
	 * queryTaxpayer.
	 * @return taxPayerData: the whole answer as JSON, under its root element's name
	 */
	public static Map<String, Object> queryTaxpayer(String serviceUrl, String interfaceid, UserKeyData userKeyData,
			SoftwareData softwareData, ProxyConfig proxyConfig, String taxNumber, int timeOutConnection, int timeOutSocket)
			throws ParserConfigurationException, TransformerException, IOException, SAXException, InvoiceReceiverException {
		Document request = newRequest("QueryTaxpayerRequest", interfaceid, userKeyData, softwareData);
		// Appended after the header, user and software blocks that newRequest already placed, so
		// the operation's own element comes last.
		add(request.getDocumentElement(), NS_API, "taxNumber", taxNumber);
		Element response = checked(post(serviceUrl, "queryTaxpayer", request, proxyConfig, timeOutConnection, timeOutSocket));

		Map<String, Object> retMap = new HashMap<>();
		// The answer root is converted whole and wrapped under its own local name, so a caller
		// reaches the fields through taxPayerData, then QueryTaxpayerResponse, then taxpayerData.
		retMap.put("taxPayerData", new JSONObject().put(response.getLocalName(), toJson(response)));
		return retMap;
	}

	/**
	 * queryInvoiceDigest. mode names the mandatory parameter: insDate, invoiceIssueDate or
	 * originalInvoiceNumber.
	 * @return navResp: availablePage, currentPage, requestId; invoiceList: one object per digest
	 */
	public static Map<String, Object> queryInvoiceDigest(String serviceUrl, String interfaceid, UserKeyData userKeyData,
			SoftwareData softwareData, ProxyConfig proxyConfig, String mode, int page, String direction,
			String dateFrom, String dateTo, String dateTimeFrom, String dateTimeTo, String originalInvoiceNumber,
			String supplierTaxNumber, int timeOutConnection, int timeOutSocket)
			throws ParserConfigurationException, TransformerException, IOException, SAXException, InvoiceReceiverException {
		Document request = newRequest("QueryInvoiceDigestRequest", interfaceid, userKeyData, softwareData);
		Element root = request.getDocumentElement();
		// Children appear in call order, so page, invoiceDirection and invoiceQueryParams are
		// serialized in that order.
		add(root, NS_API, "page", String.valueOf(page));
		add(root, NS_API, "invoiceDirection", direction);
		Element params = add(root, NS_API, "invoiceQueryParams", null);
		Element mandatory = add(params, NS_API, "mandatoryQueryParams", null);
		// Exactly one mandatory group is built, and arguments of the other modes are ignored; in
		// insDate mode, for example, dateFrom and dateTo have no effect.
		if ("insDate".equals(mode)) {
			Element insDate = add(mandatory, NS_API, "insDate", null);
			add(insDate, NS_API, "dateTimeFrom", dateTimeFrom);
			add(insDate, NS_API, "dateTimeTo", dateTimeTo);
		} else if ("invoiceIssueDate".equals(mode)) {
			Element issueDate = add(mandatory, NS_API, "invoiceIssueDate", null);
			add(issueDate, NS_API, "dateFrom", dateFrom);
			add(issueDate, NS_API, "dateTo", dateTo);
		} else if ("originalInvoiceNumber".equals(mode)) {
			add(mandatory, NS_API, "originalInvoiceNumber", originalInvoiceNumber);
		} else {
			// Thrown after the request is built but before post, so nothing is sent; a null mode
			// ends here too, since the literal's equals accepts null.
			throw new InvoiceReceiverException("Unknown invoice digest query mode: " + mode);
		}
		// Null and empty tax numbers both leave additionalQueryParams out; otherwise it is created
		// with the taxNumber nested inside in one step.
		if (supplierTaxNumber != null && !supplierTaxNumber.isEmpty()) {
			add(add(params, NS_API, "additionalQueryParams", null), NS_API, "taxNumber", supplierTaxNumber);
		}
		Element response = checked(post(serviceUrl, "queryInvoiceDigest", request, proxyConfig, timeOutConnection, timeOutSocket));

		Map<String, Object> navResp = new HashMap<>();
		navResp.put("availablePage", text(response, NS_API, "availablePage"));
		navResp.put("currentPage", text(response, NS_API, "currentPage"));
		// Read back from the request just sent, not from the answer: it is the id newRequest
		// generated.
		navResp.put("requestId", text(request.getDocumentElement(), NS_COMMON, "requestId"));
		JSONArray invoiceList = new JSONArray();
		// Searches every descendant of the answer, so digests are collected in document order
		// however deep they sit.
		NodeList digests = response.getElementsByTagNameNS(NS_API, "invoiceDigest");
		for (int i = 0; i < digests.getLength(); i++) {
			// The caller's direction is put on each digest object under direction, replacing a
			// direction key from the answer if there is one.
			invoiceList.put(((JSONObject) toJson((Element) digests.item(i))).put("direction", direction));
		}
		Map<String, Object> retMap = new HashMap<>();
		retMap.put("navResp", navResp);
		retMap.put("invoiceList", invoiceList);
		return retMap;
	}

	/**
	 * queryInvoiceData. batchIndex 0 means none; the supplier tax number is sent for INBOUND only.
	 * An error answer is thrown as IOException with the API's funcCode, errorCode and message.
	 * @return QueryInvoiceDataResponse: the answer as JSON, the decoded invoice under InvoiceData
	 */
	public static Map<String, Object> querySingleInvoice(String serviceUrl, String interfaceid, UserKeyData userKeyData,
			SoftwareData softwareData, ProxyConfig proxyConfig, String invoiceNumber, String direction, Integer batchIndex,
			String supplierTaxNumber, int timeOutConnection, int timeOutSocket)
			throws ParserConfigurationException, TransformerException, IOException, SAXException {
		Document request = newRequest("QueryInvoiceDataRequest", interfaceid, userKeyData, softwareData);
		Element query = add(request.getDocumentElement(), NS_API, "invoiceNumberQuery", null);
		add(query, NS_API, "invoiceNumber", invoiceNumber);
		add(query, NS_API, "invoiceDirection", direction);
		// Null, zero and negative indexes all leave batchIndex out, so 0 asks for no batch index.
		if (batchIndex != null && batchIndex > 0) {
			add(query, NS_API, "batchIndex", batchIndex.toString());
		}
		// For OUTBOUND, or a null or empty tax number, supplierTaxNumber is not sent.
		if ("INBOUND".equals(direction) && supplierTaxNumber != null && !supplierTaxNumber.isEmpty()) {
			add(query, NS_API, "supplierTaxNumber", supplierTaxNumber);
		}
		// Unlike the other queries this does not go through checked, so an error answer surfaces
		// as IOException carrying the JSON error text.
		Element response = post(serviceUrl, "queryInvoiceData", request, proxyConfig, timeOutConnection, timeOutSocket);
		String error = resultError(response);
		if (error != null) {
			throw new IOException(error);
		}

		JSONObject json = (JSONObject) toJson(response);
		String invoiceData = text(response, NS_API, "invoiceData");
		if (invoiceData != null) {
			// The MIME decoder skips line breaks and other characters outside the base64 alphabet,
			// which the basic decoder would reject.
			byte[] data = Base64.getMimeDecoder().decode(invoiceData);
			// Only the exact text true, after trimming, triggers gunzip; any other value or a
			// missing indicator takes the bytes as plain XML.
			if ("true".equals(text(response, NS_API, "compressedContentIndicator"))) {
				data = IOUtils.toByteArray(new GZIPInputStream(new ByteArrayInputStream(data)));
			}
			// The base64 copy is dropped from invoiceDataResult and the parsed invoice is put at
			// the top level as InvoiceData; without invoiceData in the answer no InvoiceData key
			// appears.
			json.getJSONObject("invoiceDataResult").remove("invoiceData");
			json.put("InvoiceData", toJson(parse(data).getDocumentElement()));
		}
		Map<String, Object> retMap = new HashMap<>();
		retMap.put("QueryInvoiceDataResponse", json);
		return retMap;
	}

	/** Builds the request root with its header, user and software blocks. */
	static Document newRequest(String rootName, String interfaceid, UserKeyData userKeyData, SoftwareData softwareData)
			throws ParserConfigurationException {
		// Namespace-aware like the parser, so the built elements carry the URIs and local names
		// that text and toJson rely on.
		Document doc = documentBuilderFactory().newDocumentBuilder().newDocument();
		Element root = doc.createElementNS(NS_API, rootName);
		// Binds the common prefix on the root, so the header and user elements, created with
		// common: qualified names, find it already in scope when serialized.
		root.setAttributeNS(XMLConstants.XMLNS_ATTRIBUTE_NS_URI, "xmlns:common", NS_COMMON);
		doc.appendChild(root);

		// The UUID's 32 hex digits, hyphens removed, are cut to 28 and upper-cased, then prefixed
		// with interfaceid; a two-character interface id gives a 30-character requestId, new for
		// every request.
		String requestId = interfaceid + UUID.randomUUID().toString().replace("-", "").substring(0, 28).toUpperCase();
		// One Date feeds both the header timestamp and the signature, so both name the same second
		// even when a second boundary passes while the request is built.
		Date now = new Date();
		// UTC with milliseconds and a literal Z; utcFormat fixes the zone so the machine's local
		// zone does not shift it.
		String timestamp = utcFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").format(now);
		Element header = add(root, NS_COMMON, "common:header", null);
		add(header, NS_COMMON, "common:requestId", requestId);
		add(header, NS_COMMON, "common:timestamp", timestamp);
		add(header, NS_COMMON, "common:requestVersion", "3.0");
		add(header, NS_COMMON, "common:headerVersion", "1.0");

		Element user = add(root, NS_COMMON, "common:user", null);
		add(user, NS_COMMON, "common:login", userKeyData.getLogin());
		// Only the upper-case hex SHA-512 of the password's UTF-8 bytes is sent, 128 characters,
		// with cryptoType naming the algorithm.
		add(user, NS_COMMON, "common:passwordHash", hash("SHA-512", userKeyData.getPassword()))
				.setAttribute("cryptoType", "SHA-512");
		add(user, NS_COMMON, "common:taxNumber", userKeyData.getTaxNumber());
		// Hashes requestId, then the same instant in yyyyMMddHHmmss form (UTC, no milliseconds),
		// then the sign key, with SHA3-512; a runtime lacking that algorithm makes hash throw
		// IllegalStateException.
		String signature = hash("SHA3-512", requestId + utcFormat("yyyyMMddHHmmss").format(now) + userKeyData.getSignKey());
		add(user, NS_COMMON, "common:requestSignature", signature).setAttribute("cryptoType", "SHA3-512");

		Element software = add(root, NS_API, "software", null);
		add(software, NS_API, "softwareId", softwareData.getSoftwareId());
		add(software, NS_API, "softwareName", softwareData.getSoftwareName());
		add(software, NS_API, "softwareOperation", softwareData.getSoftwareOperation());
		add(software, NS_API, "softwareMainVersion", softwareData.getSoftwareMainVersion());
		add(software, NS_API, "softwareDevName", softwareData.getSoftwareDevName());
		add(software, NS_API, "softwareDevContact", softwareData.getSoftwareDevContact());
		// SoftwareData defaults both to empty strings, so they are never null here, and empty ones
		// stay out of the block.
		if (!softwareData.getSoftwareDevCountryCode().isEmpty()) {
			add(software, NS_API, "softwareDevCountryCode", softwareData.getSoftwareDevCountryCode());
		}
		if (!softwareData.getSoftwareDevTaxNumber().isEmpty()) {
			add(software, NS_API, "softwareDevTaxNumber", softwareData.getSoftwareDevTaxNumber());
		}
		return doc;
	}

	/**
	 * POSTs the request to the operation, through the proxy (and its user) when configured, and
	 * returns the root of the answer, whatever its HTTP status.
	 */
	static Element post(String serviceUrl, String operation, Document request, ProxyConfig proxyConfig,
			int timeOutConnection, int timeOutSocket)
			throws TransformerException, IOException, SAXException, ParserConfigurationException {
		StringWriter body = new StringWriter();
		// The DOM is serialized once into a string; that same string is sent and logged.
		TransformerFactory.newInstance().newTransformer().transform(new DOMSource(request), new StreamResult(body));

		// Both timeouts are in milliseconds, as RequestConfig takes them.
		RequestConfig.Builder config = RequestConfig.custom()
				.setConnectTimeout(timeOutConnection).setSocketTimeout(timeOutSocket);
		HttpClientBuilder builder = HttpClients.custom().useSystemProperties();
		// A null proxyConfig or a false use flag sends the request directly; the port is text, so
		// a non-numeric one throws NumberFormatException before any connection is made.
		if (proxyConfig != null && proxyConfig.isHttpuseproxy()) {
			HttpHost proxy = new HttpHost(proxyConfig.getHttpproxyhost(), Integer.parseInt(proxyConfig.getHttpproxyport()),
					proxyConfig.getHttpproxyprotocol());
			config.setProxy(proxy);
			if (proxyConfig.isHttpuseproxyuser()) {
				CredentialsProvider credentials = new BasicCredentialsProvider();
				// Credentials are scoped to the proxy host and port alone, and set only when the
				// proxy user flag is on.
				credentials.setCredentials(new AuthScope(proxy),
						new UsernamePasswordCredentials(proxyConfig.getHttpproxyuser(), proxyConfig.getHttpproxypassword()));
				builder.setDefaultCredentialsProvider(credentials);
			}
		}
		// Plain concatenation, so serviceUrl must end with a slash: a URL ending in /api/ with
		// operation queryTaxpayer posts to /api/invoiceService/v3/queryTaxpayer.
		HttpPost post = new HttpPost(serviceUrl + "invoiceService/v3/" + operation);
		post.setHeader("Accept", "application/xml");
		post.setEntity(new StringEntity(body.toString(), ContentType.create("application/xml", StandardCharsets.UTF_8)));
		LOGGER.debug("NAV {} request: {}", operation, body);

		// A new client is built per call and closed with its response by try-with-resources, so no
		// connection outlives the call.
		try (CloseableHttpClient client = builder.setDefaultRequestConfig(config.build()).build();
				CloseableHttpResponse response = client.execute(post)) {
			// The status is only logged: an error status is parsed like success, errors are found
			// through funcCode in the body, and a body that is not XML fails with SAXException.
			byte[] answer = EntityUtils.toByteArray(response.getEntity());
			LOGGER.debug("NAV {} answer (HTTP {}): {}", operation, response.getStatusLine().getStatusCode(),
					new String(answer, StandardCharsets.UTF_8));
			return parse(answer).getDocumentElement();
		}
	}

	/** Returns the answer, or throws its error. */
	static Element checked(Element response) throws InvoiceReceiverException {
		// Used by the taxpayer and digest queries and by the exchange token request;
		// querySingleInvoice calls resultError itself.
		String error = resultError(response);
		if (error != null) {
			throw new InvoiceReceiverException(error);
		}
		return response;
	}

	/**
	 * The funcCode, errorCode and message of an answer whose funcCode is not OK, as JSON text and
	 * logged; null for an OK answer.
	 */
	static String resultError(Element response) {
		String funcCode = text(response, NS_COMMON, InvoiceReceiver.C_ERR_FUNCCODE);
		// Only an exact match with the OK code succeeds; a missing funcCode is null, so such an
		// answer also counts as an error.
		if (InvoiceReceiver.C_RETCODE_OK.equals(funcCode)) {
			return null;
		}
		// The error is JSON text, so callers read it back with new JSONObject(message) and its
		// C_ERR_ keys.
		String error = new JSONObject()
				.put(InvoiceReceiver.C_ERR_FUNCCODE, funcCode)
				.put(InvoiceReceiver.C_ERR_CODE, text(response, NS_COMMON, InvoiceReceiver.C_ERR_CODE))
				.put(InvoiceReceiver.C_ERR_MESSAGE, text(response, NS_COMMON, InvoiceReceiver.C_ERR_MESSAGE))
				.toString();
		LOGGER.error("NAV error answer {}: {}", response.getLocalName(), error);
		return error;
	}

	/** Text of the first descendant of that namespace and name, null when there is none. */
	static String text(Element parent, String ns, String name) {
		// Searches all descendants in document order, never the parent itself, and returns the
		// first match's trimmed text.
		Node node = parent.getElementsByTagNameNS(ns, name).item(0);
		return node == null ? null : node.getTextContent().trim();
	}

	/**
	 * Converts an element to JSON by local names: a leaf without attributes gives its text, repeated
	 * children an array, attributes keys of their own and the text of such an element "content".
	 */
	static Object toJson(Element element) {
		JSONObject json = new JSONObject();
		NamedNodeMap attributes = element.getAttributes();
		for (int i = 0; i < attributes.getLength(); i++) {
			Attr attr = (Attr) attributes.item(i);
			// xmlns declarations are skipped, so the server's prefixes never become keys.
			if (!XMLConstants.XMLNS_ATTRIBUTE_NS_URI.equals(attr.getNamespaceURI())) {
				json.put(attr.getLocalName(), attr.getValue());
			}
		}
		boolean leaf = true;
		for (Node child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
			if (child instanceof Element) {
				leaf = false;
				// accumulate keeps the first child of a name as a plain value and turns it into an
				// array on the second, so one line element gives an object and two give an array
				// of two.
				json.accumulate(child.getLocalName(), toJson((Element) child));
			}
		}
		// Only an element without child elements keeps its text; text mixed with child elements is
		// dropped.
		if (leaf) {
			String text = element.getTextContent().trim();
			if (json.isEmpty()) {
				// A leaf without attributes becomes a plain string, an empty one the empty string;
				// only elements with children or attributes become objects.
				return text;
			}
			// A leaf with attributes keeps its text under content: passwordHash with cryptoType
			// SHA-512 and text AB gives {"cryptoType":"SHA-512","content":"AB"}.
			json.put("content", text);
		}
		return json;
	}

	static Document parse(byte[] xml) throws ParserConfigurationException, SAXException, IOException {
		return documentBuilderFactory().newDocumentBuilder().parse(new ByteArrayInputStream(xml));
	}

	private static DocumentBuilderFactory documentBuilderFactory() {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// Without this, elements get no namespace URI or local name, and the
		// getElementsByTagNameNS and getLocalName lookups would find nothing.
		factory.setNamespaceAware(true);
		return factory;
	}

	private static Element add(Element parent, String ns, String name, String text) {
		Element child = parent.getOwnerDocument().createElementNS(ns, name);
		// A null text leaves the element empty, which is how container elements are built.
		if (text != null) {
			child.setTextContent(text);
		}
		parent.appendChild(child);
		// Returned so callers can nest further elements in it or set attributes on it.
		return child;
	}

	private static SimpleDateFormat utcFormat(String pattern) {
		// A new formatter per call, since SimpleDateFormat is not thread-safe and must not be
		// shared.
		SimpleDateFormat format = new SimpleDateFormat(pattern);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format;
	}

	/** Upper-case hex digest of the text's UTF-8 bytes. */
	private static String hash(String algorithm, String text) {
		try {
			// printHexBinary gives upper-case hex, two characters per digest byte.
			return DatatypeConverter.printHexBinary(
					MessageDigest.getInstance(algorithm).digest(text.getBytes(StandardCharsets.UTF_8)));
		} catch (NoSuchAlgorithmException e) {
			// A missing digest algorithm is a runtime fault, not an answer of the service, so it
			// becomes unchecked.
			throw new IllegalStateException(e);
		}
	}
}
