package com.renvidor.navonline;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.StringWriter;
import java.nio.file.Path;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.core.config.Configurator;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;

/** -t, -T, -I and the digest query against the API stand-in, which pages by three. */
class NavQueryTest {
	/**
	 * One server for the whole class, started before the first test and stopped after the last.
	 */
	static HttpServer stub;

	@TempDir
	Path dir;

	@BeforeAll
	static void startStub() throws Exception {
		stub = StubSupport.startStub(3);
	}

	@AfterAll
	static void stopStub() {
		stub.stop(0);
	}

	/**
	 * Builds an instance through init with the same settings file main would get, each override
	 * given as key=value text.
	 */
	private InvoiceReceiver app(String... overrides) throws Exception {
		InvoiceReceiver app = new InvoiceReceiver();
		app.init(StubSupport.args(dir, StubSupport.settings(dir, stub, overrides)));
		return app;
	}

	@Test
	void tokenTestLogsTheDecodedToken() throws Exception {
		StringWriter log = StubSupport.captureLog();
		// an empty serviceurl setting leaves the -u value in force
		InvoiceReceiver.main(StubSupport.args(dir, StubSupport.settings(dir, stub, "serviceurl="),
				"-u", "http://localhost:" + stub.getAddress().getPort() + "/", "-t"));
		// After the message text there must be 36 characters of lower-case hex digits and hyphens,
		// the shape of a UUID string; (?s) lets .* span line ends.
		assertTrue(log.toString().matches("(?s).*succesfully acquired: [0-9a-f-]{36}\\n.*"), log.toString());
		// a bad setting stops the start instead of leaving the settings after it unread
		assertThrows(StringIndexOutOfBoundsException.class, () -> app("interfaceid="));
	}

	@Test
	void taxpayerModePrintsTheStoredTaxpayer() throws Exception {
		PrintStream stdout = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// stdout is redirected to catch the JSON that -T prints, and restored in finally even when
		// main throws.
		System.setOut(new PrintStream(printed, true, "UTF-8"));
		try {
			InvoiceReceiver.main(StubSupport.args(dir, StubSupport.settings(dir, stub), "-T", "13579246"));
		} finally {
			System.setOut(stdout);
		}
		JSONObject data = new JSONObject(printed.toString("UTF-8").trim())
				.getJSONObject("QueryTaxpayerResponse").getJSONObject("taxpayerData");
		assertEquals("Gamma Szerviz Kft.", data.getString("taxpayerName"));
		assertEquals("14", data.getJSONObject("taxNumberDetail").getString("countyCode"));

		InvoiceReceiver app = app();
		// A tax number the server does not know still answers OK, with taxpayerValidity false.
		assertEquals("false", app.queryTaxNumber("99999999", 5000, 5000)
				.getJSONObject("QueryTaxpayerResponse").getString("taxpayerValidity"));
		InvoiceReceiverException e = assertThrows(InvoiceReceiverException.class, () -> app.queryTaxNumber("123", 5000, 5000));
		// The server refuses a three-digit tax number; the exception message is JSON text carrying
		// its errorCode.
		assertEquals("INVALID_REQUEST", new JSONObject(e.getMessage()).getString(InvoiceReceiver.C_ERR_CODE));
	}

	@Test
	void wrongPasswordGivesTheApiErrorEverywhere() throws Exception {
		StringWriter log = StubSupport.captureLog();
		InvoiceReceiver.main(StubSupport.args(dir, StubSupport.settings(dir, stub, "password=wrong"), "-t"));
		assertTrue(log.toString().contains("INVALID_SECURITY_USER"), log.toString());

		InvoiceReceiver app = app("password=wrong");
		InvoiceReceiverException e = assertThrows(InvoiceReceiverException.class,
				() -> app.queryInvoiceDigest("insDate", 1, "INBOUND", null, null, "2026-11-01T00:00:00.000Z",
						"2026-11-30T00:00:00.000Z", null, null));
		// The digest query goes through checked, so a wrong password surfaces as
		// InvoiceReceiverException with funcCode ERROR.
		assertEquals("ERROR", new JSONObject(e.getMessage()).getString(InvoiceReceiver.C_ERR_FUNCCODE));
		// The single-invoice query reports the same fault as IOException instead.
		assertThrows(IOException.class, () -> app.querySingleInvoice("B-2026/0101", "INBOUND", 0, "11223344", 5000, 5000));
	}

	@Test
	void digestPagesAndFiltersByEachMode() throws Exception {
		InvoiceReceiver app = app();
		JSONObject first = app.queryInvoiceDigest("insDate", 1, "INBOUND", null, null, "2026-11-01T00:00:00.000Z",
				"2026-11-30T00:00:00.000Z", null, null);
		// With three per page, the first page holds three digests and announces two pages; amounts
		// stay text, as toJson keeps every value.
		assertEquals("2", first.getJSONObject("navResp").getString("availablePage"));
		JSONArray list = first.getJSONArray("invoiceList");
		assertEquals(3, list.length());
		assertEquals("INBOUND", list.getJSONObject(0).getString("direction"));
		assertEquals("77100", list.getJSONObject(1).getString("invoiceNetAmountHUF"));
		JSONObject second = app.queryInvoiceDigest("insDate", 2, "INBOUND", null, null, "2026-11-01T00:00:00.000Z",
				"2026-11-30T00:00:00.000Z", null, null);
		// The second page starts with the fourth invoice.
		assertEquals("B-2026/0103", second.getJSONArray("invoiceList").getJSONObject(0).getString("invoiceNumber"));

		JSONArray bySupplier = app.queryInvoiceDigest("invoiceIssueDate", 1, "INBOUND", "2026-11-01", "2026-11-30",
				null, null, null, "13579246").getJSONArray("invoiceList");
		// The supplier tax number goes into additionalQueryParams and narrows the issue-date
		// result to two digests.
		assertEquals(2, bySupplier.length());
		JSONArray modifications = app.queryInvoiceDigest("originalInvoiceNumber", 1, "INBOUND", null, null, null, null,
				"B-2026/0101", null).getJSONArray("invoiceList");
		assertEquals("B-2026/0103", modifications.getJSONObject(0).getString("invoiceNumber"));
		JSONArray outbound = app.queryInvoiceDigest("invoiceIssueDate", 1, "OUTBOUND", "2026-11-01", "2026-11-30",
				null, null, null, null).getJSONArray("invoiceList");
		assertEquals("ALFA-2026/077", outbound.getJSONObject(0).getString("invoiceNumber"));

		// An unknown mode throws before any request reaches the server.
		assertThrows(InvoiceReceiverException.class,
				() -> app.queryInvoiceDigest("issueDate", 1, "INBOUND", "2026-11-01", "2026-11-30", null, null, null, null));
	}

	@Test
	void specificInvoiceModeLogsTheDecodedInvoice() throws Exception {
		StringWriter log = StubSupport.captureLog();
		// DEBUG is needed because InvoiceReceiver logs the decoded invoice at that level.
		Configurator.setLevel(InvoiceReceiver.class.getName(), Level.DEBUG);
		InvoiceReceiver.main(StubSupport.args(dir, StubSupport.settings(dir, stub), "-I", "-IN", "GSZ-2026/0042", "-IT", "13579246"));
		assertTrue(log.toString().contains("\"lineDescription\":\"Kazán javítás\""), log.toString());
		// without -IN the empty invoice number goes to the API, which refuses it
		IOException e = assertThrows(IOException.class, () -> InvoiceReceiver.main(
				StubSupport.args(dir, StubSupport.settings(dir, stub), "-I", "-IT", "13579246")));
		assertTrue(e.getMessage().contains("INVALID_REQUEST"), e.getMessage());

		InvoiceReceiver app = app();
		JSONObject invoice = app.querySingleInvoice("GSZ-2026/0042", "INBOUND", 0, "13579246", 5000, 5000)
				.getJSONObject("QueryInvoiceDataResponse").getJSONObject("InvoiceData");
		// A single line element gives an object, not an array, because toJson builds arrays only
		// for repeated names.
		assertTrue(invoice.getJSONObject("invoiceMain").getJSONObject("invoice").getJSONObject("invoiceLines")
				.get("line") instanceof JSONObject);
		// the supplier's tax number goes only with INBOUND queries
		assertTrue(app.querySingleInvoice("ALFA-2026/077", "OUTBOUND", 0, "24587692", 5000, 5000)
				.getJSONObject("QueryInvoiceDataResponse").has("InvoiceData"));
		// An invoice the server does not know comes back without invoiceData, so the result has no
		// InvoiceData key.
		assertFalse(app.querySingleInvoice("NO-SUCH-1", "INBOUND", 0, null, 5000, 5000)
				.getJSONObject("QueryInvoiceDataResponse").has("InvoiceData"));
	}
}
