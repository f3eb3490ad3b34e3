/*
 * NavStub: a small working stand-in for the tax authority's NAV Online Invoice API v3, whose
 * server cannot be reached here. It is not the real service. JDK only, so it starts with
 *
 *   java stubs/NavStub.java <properties> <port> [pageSize]
 *
 * from the project folder; the tests compile it and call start(...) in-process.
 *
 * It serves POST /invoiceService/v3/ tokenExchange, queryTaxpayer, queryInvoiceDigest and
 * queryInvoiceData in the real server's style (common as the default namespace, api as ns2:),
 * knows one technical user (login, password, signkey, exchangekey, taxnumber of the same
 * properties file the program reads) and checks every request's login, password hash and request
 * signature. Its invoices are the v3 InvoiceData files in stubs/data/; auditdata.properties names
 * each file with the digest fields a document lacks (insDate, transactionId, index, operation,
 * source). Every answer is computed from the request and those files.
 */
package stubs;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.Properties;
import java.util.TreeSet;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class NavStub {
	static final String API = "http://schemas.nav.gov.hu/OSA/3.0/api";
	static final String COMMON = "http://schemas.nav.gov.hu/NTCA/1.0/common";
	static final String BASE = "http://schemas.nav.gov.hu/OSA/3.0/base";
	static final String PATH = "/invoiceService/v3/";
	static final DateTimeFormatter UTC = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC);

	/** An error answer: HTTP status, errorCode and message; a schema error also names the violation. */
	static class NavError extends Exception {
		private static final long serialVersionUID = 1L;
		final int status;
		final String code;
		final boolean schema;

		NavError(int status, String code, String message, boolean schema) {
			super(message);
			this.status = status;
			this.code = code;
			this.schema = schema;
		}
	}

	static NavError schema(String message) {
		return new NavError(400, "INVALID_REQUEST", message, true);
	}

	/** A stored invoice document with the audit data it lacks. */
	static class Invoice {
		final byte[] xml;
		final Element doc;
		final String insDate, transactionId, index, operation, source;

		Invoice(byte[] xml, String[] audit) throws Exception {
			this.xml = xml;
			this.doc = parse(xml).getDocumentElement();
			insDate = audit[0].trim();
			transactionId = audit[1].trim();
			index = audit[2].trim();
			operation = audit[3].trim();
			source = audit[4].trim();
		}

		/** Text at a path of local names below InvoiceData, null when missing. */
		String text(String... path) {
			Element e = element(doc, path);
			return e == null ? null : e.getTextContent().trim();
		}

		/** Text at a path below InvoiceData/invoiceMain/invoice. */
		String invoice(String... path) {
			String[] full = new String[path.length + 2];
			full[0] = "invoiceMain";
			full[1] = "invoice";
			System.arraycopy(path, 0, full, 2, path.length);
			return text(full);
		}

		/** supplierInfo or customerInfo. */
		Element info(String side) {
			return element(doc, "invoiceMain", "invoice", "invoiceHead", side + "Info");
		}

		Element taxNumber(String side) {
			return "supplier".equals(side) ? element(info(side), "supplierTaxNumber")
					: element(info(side), "customerVatData", "customerTaxNumber");
		}

		String taxpayerId(String side) {
			Element id = element(taxNumber(side), "taxpayerId");
			return id == null ? null : id.getTextContent().trim();
		}
	}

	private final Properties user;
	private final int pageSize;
	private final List<Invoice> invoices = new ArrayList<>();

	NavStub(Properties user, int pageSize, Path dataDir) throws Exception {
		this.user = user;
		this.pageSize = pageSize;
		Properties audit = load(dataDir.resolve("auditdata.properties"));
		for (String file : new TreeSet<>(audit.stringPropertyNames())) {
			invoices.add(new Invoice(Files.readAllBytes(dataDir.resolve(file)), audit.getProperty(file).split(",")));
		}
	}

	public static void main(String[] args) throws Exception {
		HttpServer server = start(args[0], Integer.parseInt(args[1]), args.length > 2 ? Integer.parseInt(args[2]) : 100);
		System.out.println("NAV stand-in listening on http://localhost:" + server.getAddress().getPort() + "/");
	}

	/** Starts the stand-in on this machine's loopback address; port 0 takes a free one. */
	public static HttpServer start(String propertiesPath, int port, int pageSize) throws Exception {
		NavStub stub = new NavStub(load(Paths.get(propertiesPath)), pageSize, Paths.get("stubs", "data"));
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext(PATH, stub::handle);
		server.start();
		return server;
	}

	void handle(HttpExchange exchange) throws IOException {
		String operation = exchange.getRequestURI().getPath().substring(PATH.length());
		Element request = null;
		Document answer;
		int status = 200;
		try {
			try {
				request = parse(exchange.getRequestBody().readAllBytes()).getDocumentElement();
			} catch (SAXException e) {
				throw new NavError(400, "INVALID_REQUEST", "Unparseable XML: " + e.getMessage(), false);
			}
			answer = answer(operation, request);
		} catch (NavError e) {
			status = e.status;
			answer = request == null ? exceptionAnswer(e) : newAnswer("GeneralErrorResponse", request, e);
		} catch (Exception e) {
			throw new IOException(e);
		}
		byte[] body = serialize(answer);
		exchange.getResponseHeaders().set("Content-Type", "application/xml;charset=UTF-8");
		exchange.sendResponseHeaders(status, body.length);
		exchange.getResponseBody().write(body);
		exchange.close();
	}

	Document answer(String operation, Element request) throws Exception {
		String name = operation.isEmpty() ? "" : Character.toUpperCase(operation.charAt(0)) + operation.substring(1);
		if (!API.equals(request.getNamespaceURI()) || !request.getLocalName().equals(name + "Request")) {
			throw schema("Root element " + name + "Request of namespace " + API + " expected");
		}
		checkUser(request);
		Document answer = newAnswer(name + "Response", request, null);
		Element root = answer.getDocumentElement();
		switch (operation) {
		case "tokenExchange":
			tokenExchange(root);
			break;
		case "queryTaxpayer":
			queryTaxpayer(request, root);
			break;
		case "queryInvoiceDigest":
			queryInvoiceDigest(request, root);
			break;
		case "queryInvoiceData":
			queryInvoiceData(request, root);
			break;
		default:
			throw schema("Unknown operation: " + operation);
		}
		return answer;
	}

	/** Header, login, password hash and request signature. */
	void checkUser(Element request) throws Exception {
		String requestId = text(request, COMMON, "requestId");
		String timestamp = text(request, COMMON, "timestamp");
		if (requestId == null || !requestId.matches("[+a-zA-Z0-9_]{1,30}")) {
			throw schema("Invalid requestId: " + requestId);
		}
		if (timestamp == null || !timestamp.matches("\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\d(\\.\\d{1,3})?Z")) {
			throw schema("Invalid timestamp: " + timestamp);
		}
		if (!Objects.equals(user.getProperty("login"), text(request, COMMON, "login"))
				|| !hash("SHA-512", user.getProperty("password", "")).equals(text(request, COMMON, "passwordHash"))) {
			throw new NavError(401, "INVALID_SECURITY_USER", "Invalid login or password", false);
		}
		String ts14 = timestamp.substring(0, 19).replaceAll("[-T:]", "");
		if (!hash("SHA3-512", requestId + ts14 + user.getProperty("signkey", "")).equals(text(request, COMMON, "requestSignature"))) {
			throw new NavError(400, "INVALID_REQUEST_SIGNATURE", "Invalid request signature", false);
		}
	}

	/** A fresh random token, AES-128 ECB encrypted with the user's exchange key. */
	void tokenExchange(Element root) throws Exception {
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE,
				new SecretKeySpec(user.getProperty("exchangekey", "").getBytes(StandardCharsets.US_ASCII), "AES"));
		String token = UUID.randomUUID().toString();
		Instant now = Instant.now();
		add(root, API, "encodedExchangeToken",
				Base64.getEncoder().encodeToString(cipher.doFinal(token.getBytes(StandardCharsets.UTF_8))));
		add(root, API, "tokenValidityFrom", UTC.format(now));
		add(root, API, "tokenValidityTo", UTC.format(now.plus(5, ChronoUnit.MINUTES)));
	}

	/** The taxpayer as the stored invoices name it; validity false for an unknown number. */
	void queryTaxpayer(Element request, Element root) throws NavError {
		String taxNumber = text(request, API, "taxNumber");
		if (taxNumber == null || !taxNumber.matches("[0-9]{8}")) {
			throw schema("taxNumber must be 8 digits: " + taxNumber);
		}
		add(root, API, "infoDate", UTC.format(Instant.now()));
		for (Invoice invoice : invoices) {
			for (String side : new String[] { "supplier", "customer" }) {
				if (taxNumber.equals(invoice.taxpayerId(side))) {
					add(root, API, "taxpayerValidity", "true");
					Element data = add(root, API, "taxpayerData", null);
					add(data, API, "taxpayerName", element(invoice.info(side), side + "Name").getTextContent().trim());
					copyBase(invoice.taxNumber(side), add(data, API, "taxNumberDetail", null));
					// In this stub, incorporation is always ORGANIZATION and the address type
					// always HQ, unlike the real service, which reports them from its taxpayer
					// register. Name, tax number and address are copied from the first stored
					// invoice that names the number.
					add(data, API, "incorporation", "ORGANIZATION");
					Element address = element(invoice.info(side), side + "Address", "detailedAddress");
					if (address != null) {
						Element item = add(add(data, API, "taxpayerAddressList", null), API, "taxpayerAddressItem", null);
						add(item, API, "taxpayerAddressType", "HQ");
						copyBase(address, add(item, API, "taxpayerAddress", null));
					}
					return;
				}
			}
		}
		add(root, API, "taxpayerValidity", "false");
	}

	/** The user's invoices of the direction, filtered by the mandatory and additional parameters, in pages. */
	void queryInvoiceDigest(Element request, Element root) throws NavError {
		int page = Integer.parseInt(required(request, "page", "[1-9][0-9]*"));
		String direction = required(request, "invoiceDirection", "INBOUND|OUTBOUND");
		Element mandatory = element(request, "invoiceQueryParams", "mandatoryQueryParams");
		Element insDate = mandatory == null ? null : element(mandatory, "insDate");
		Element issueDate = mandatory == null ? null : element(mandatory, "invoiceIssueDate");
		String original = mandatory == null ? null : text(mandatory, API, "originalInvoiceNumber");
		Predicate<Invoice> filter;
		if (insDate != null) {
			Instant from = Instant.parse(required(insDate, "dateTimeFrom", ".+"));
			Instant to = Instant.parse(required(insDate, "dateTimeTo", ".+"));
			checkRange(from.isAfter(to), Duration.between(from, to).compareTo(Duration.ofDays(35)) > 0);
			filter = invoice -> !Instant.parse(invoice.insDate).isBefore(from) && !Instant.parse(invoice.insDate).isAfter(to);
		} else if (issueDate != null) {
			LocalDate from = LocalDate.parse(required(issueDate, "dateFrom", ".+"));
			LocalDate to = LocalDate.parse(required(issueDate, "dateTo", ".+"));
			checkRange(from.isAfter(to), ChronoUnit.DAYS.between(from, to) > 35);
			filter = invoice -> !LocalDate.parse(invoice.text("invoiceIssueDate")).isBefore(from)
					&& !LocalDate.parse(invoice.text("invoiceIssueDate")).isAfter(to);
		} else if (original != null) {
			filter = invoice -> original.equals(invoice.invoice("invoiceReference", "originalInvoiceNumber"));
		} else {
			throw schema("mandatoryQueryParams needs insDate, invoiceIssueDate or originalInvoiceNumber");
		}
		boolean inbound = "INBOUND".equals(direction);
		// Of the optional parameters, only the partner's taxNumber is applied here, taken from the
		// first taxNumber element anywhere in the request. The real service also filters by its
		// other additional, relational and transaction query parameters.
		String partner = text(request, API, "taxNumber");
		List<Invoice> hits = invoices.stream()
				.filter(invoice -> user.getProperty("taxnumber", "").equals(invoice.taxpayerId(inbound ? "customer" : "supplier")))
				.filter(filter)
				.filter(invoice -> partner == null || partner.equals(invoice.taxpayerId(inbound ? "supplier" : "customer")))
				.sorted(Comparator.comparing(invoice -> invoice.insDate))
				.collect(Collectors.toList());

		Element result = add(root, API, "invoiceDigestResult", null);
		add(result, API, "currentPage", String.valueOf(page));
		add(result, API, "availablePage", String.valueOf((hits.size() + pageSize - 1) / pageSize));
		for (Invoice invoice : hits.subList(Math.min((page - 1) * pageSize, hits.size()), Math.min(page * pageSize, hits.size()))) {
			digest(add(result, API, "invoiceDigest", null), invoice);
		}
	}

	static void checkRange(boolean overlap, boolean exceeded) throws NavError {
		if (overlap) {
			throw new NavError(400, "BAD_QUERY_PARAM_OVERLAP", "The interval's start is after its end", false);
		}
		if (exceeded) {
			throw new NavError(400, "BAD_QUERY_PARAM_RANGE_EXCEEDED", "The interval is longer than 35 days", false);
		}
	}

	static void digest(Element digest, Invoice invoice) {
		put(digest, "invoiceNumber", invoice.text("invoiceNumber"));
		put(digest, "invoiceOperation", invoice.operation);
		put(digest, "invoiceCategory", invoice.invoice("invoiceHead", "invoiceDetail", "invoiceCategory"));
		put(digest, "invoiceIssueDate", invoice.text("invoiceIssueDate"));
		put(digest, "supplierTaxNumber", invoice.taxpayerId("supplier"));
		put(digest, "supplierName", invoice.invoice("invoiceHead", "supplierInfo", "supplierName"));
		put(digest, "customerTaxNumber", invoice.taxpayerId("customer"));
		put(digest, "customerName", invoice.invoice("invoiceHead", "customerInfo", "customerName"));
		put(digest, "paymentMethod", invoice.invoice("invoiceHead", "invoiceDetail", "paymentMethod"));
		put(digest, "paymentDate", invoice.invoice("invoiceHead", "invoiceDetail", "paymentDate"));
		put(digest, "invoiceAppearance", invoice.invoice("invoiceHead", "invoiceDetail", "invoiceAppearance"));
		put(digest, "source", invoice.source);
		put(digest, "invoiceDeliveryDate", invoice.invoice("invoiceHead", "invoiceDetail", "invoiceDeliveryDate"));
		put(digest, "currency", invoice.invoice("invoiceHead", "invoiceDetail", "currencyCode"));
		for (String amount : new String[] { "invoiceNetAmount", "invoiceNetAmountHUF", "invoiceVatAmount", "invoiceVatAmountHUF" }) {
			put(digest, amount, invoice.invoice("invoiceSummary", "summaryNormal", amount));
		}
		put(digest, "transactionId", invoice.transactionId);
		put(digest, "index", invoice.index);
		put(digest, "originalInvoiceNumber", invoice.invoice("invoiceReference", "originalInvoiceNumber"));
		put(digest, "modificationIndex", invoice.invoice("invoiceReference", "modificationIndex"));
		put(digest, "insDate", invoice.insDate);
		put(digest, "completenessIndicator", invoice.text("completenessIndicator"));
	}

	/** The stored document, base64, by number, direction and (INBOUND) supplier tax number. */
	void queryInvoiceData(Element request, Element root) throws NavError {
		Element query = element(request, "invoiceNumberQuery");
		if (query == null) {
			throw schema("invoiceNumberQuery expected");
		}
		String number = required(query, "invoiceNumber", ".+");
		boolean inbound = "INBOUND".equals(required(query, "invoiceDirection", "INBOUND|OUTBOUND"));
		String supplier = text(query, API, "supplierTaxNumber");
		if (supplier != null && !inbound) {
			throw new NavError(400, "BAD_QUERY_PARAM_SUPPLIER_NOT_EXPECTED", "supplierTaxNumber is for INBOUND only", false);
		}
		List<Invoice> hits = invoices.stream()
				.filter(invoice -> number.equals(invoice.text("invoiceNumber")))
				.filter(invoice -> user.getProperty("taxnumber", "").equals(invoice.taxpayerId(inbound ? "customer" : "supplier")))
				.filter(invoice -> supplier == null || supplier.equals(invoice.taxpayerId("supplier")))
				.collect(Collectors.toList());
		if (hits.size() > 1) {
			throw new NavError(400, "MULTIPLE_QUERY_RESULT_FOUND", "More invoices match: give the supplier's tax number", false);
		}
		for (Invoice invoice : hits) {
			Element result = add(root, API, "invoiceDataResult", null);
			add(result, API, "invoiceData", Base64.getEncoder().encodeToString(invoice.xml));
			Element audit = add(result, API, "auditData", null);
			add(audit, API, "insdate", invoice.insDate);
			add(audit, API, "insCusUser", "U" + invoice.taxpayerId("supplier"));
			add(audit, API, "source", invoice.source);
			add(audit, API, "transactionId", invoice.transactionId);
			add(audit, API, "index", invoice.index);
			// This stub always sends originalRequestVersion 3.0 and compressedContentIndicator
			// false. The real service reports the version and compression the invoice was actually
			// submitted with.
			add(audit, API, "originalRequestVersion", "3.0");
			add(result, API, "compressedContentIndicator", "false");
		}
	}

	/** Answer root with the echoed header, the result and the echoed software block. */
	static Document newAnswer(String name, Element request, NavError error) {
		Document doc = builder().newDocument();
		Element root = doc.createElementNS(API, "ns2:" + name);
		root.setAttributeNS(XMLConstants.XMLNS_ATTRIBUTE_NS_URI, "xmlns", COMMON);
		root.setAttributeNS(XMLConstants.XMLNS_ATTRIBUTE_NS_URI, "xmlns:ns2", API);
		root.setAttributeNS(XMLConstants.XMLNS_ATTRIBUTE_NS_URI, "xmlns:ns3", BASE);
		doc.appendChild(root);
		Element header = add(root, COMMON, "header", null);
		for (String field : new String[] { "requestId", "timestamp", "requestVersion", "headerVersion" }) {
			put(header, COMMON, field, text(request, COMMON, field));
		}
		Element result = add(root, COMMON, "result", null);
		add(result, COMMON, "funcCode", error == null ? "OK" : "ERROR");
		if (error != null) {
			add(result, COMMON, "errorCode", error.code);
			add(result, COMMON, "message", error.getMessage());
		}
		Element software = add(root, API, "software", null);
		Element requestSoftware = element(request, "software");
		for (Node n = requestSoftware == null ? null : requestSoftware.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element) {
				add(software, API, n.getLocalName(), n.getTextContent());
			}
		}
		if (error != null && error.schema) {
			Element validation = add(root, API, "technicalValidationMessages", null);
			add(validation, COMMON, "validationResultCode", "ERROR");
			add(validation, COMMON, "validationErrorCode", "SCHEMA_VIOLATION");
			add(validation, COMMON, "message", error.getMessage());
		}
		return doc;
	}

	static Document exceptionAnswer(NavError error) {
		Document doc = builder().newDocument();
		Element root = doc.createElementNS(COMMON, "GeneralExceptionResponse");
		doc.appendChild(root);
		add(root, COMMON, "funcCode", "ERROR");
		add(root, COMMON, "errorCode", error.code);
		add(root, COMMON, "message", error.getMessage());
		return doc;
	}

	/** Text of a required api-namespace element, checked against its pattern. */
	static String required(Element parent, String name, String pattern) throws NavError {
		String value = text(parent, API, name);
		if (value == null || !value.matches(pattern)) {
			throw schema("Invalid " + name + ": " + value);
		}
		return value;
	}

	static void copyBase(Element from, Element to) {
		for (Node n = from.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element && BASE.equals(n.getNamespaceURI())) {
				add(to, BASE, n.getLocalName(), n.getTextContent().trim());
			}
		}
	}

	/** Child path by local names, null when a step is missing. */
	static Element element(Element from, String... path) {
		Element current = from;
		for (String step : path) {
			Node n = current == null ? null : current.getFirstChild();
			while (n != null && !(n instanceof Element && step.equals(n.getLocalName()))) {
				n = n.getNextSibling();
			}
			current = (Element) n;
		}
		return current;
	}

	static String text(Element parent, String ns, String name) {
		Node n = parent.getElementsByTagNameNS(ns, name).item(0);
		return n == null ? null : n.getTextContent().trim();
	}

	static void put(Element parent, String name, String value) {
		put(parent, API, name, value);
	}

	static void put(Element parent, String ns, String name, String value) {
		if (value != null) {
			add(parent, ns, name, value);
		}
	}

	static Element add(Element parent, String ns, String name, String text) {
		String prefix = API.equals(ns) ? "ns2:" : BASE.equals(ns) ? "ns3:" : "";
		Element child = parent.getOwnerDocument().createElementNS(ns, prefix + name);
		if (text != null) {
			child.setTextContent(text);
		}
		parent.appendChild(child);
		return child;
	}

	static String hash(String algorithm, String text) throws Exception {
		StringBuilder hex = new StringBuilder();
		for (byte b : MessageDigest.getInstance(algorithm).digest(text.getBytes(StandardCharsets.UTF_8))) {
			hex.append(String.format("%02X", b));
		}
		return hex.toString();
	}

	static DocumentBuilderFactory factory() {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		return factory;
	}

	static javax.xml.parsers.DocumentBuilder builder() {
		try {
			return factory().newDocumentBuilder();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	static Document parse(byte[] xml) throws SAXException, IOException {
		return builder().parse(new ByteArrayInputStream(xml));
	}

	static byte[] serialize(Document doc) throws IOException {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			Transformer transformer = TransformerFactory.newInstance().newTransformer();
			transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
			transformer.transform(new DOMSource(doc), new StreamResult(out));
			return out.toByteArray();
		} catch (Exception e) {
			throw new IOException(e);
		}
	}

	static Properties load(Path path) throws IOException {
		Properties props = new Properties();
		try (InputStream in = Files.newInputStream(path)) {
			props.load(in);
		}
		return props;
	}
}
