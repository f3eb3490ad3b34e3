package com.renvidor.navonline;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;

/** -W: the REST endpoints, and both jobs on the query schedule. */
class WebServerTest {
	private final HttpClient http = HttpClient.newHttpClient();
	private String base;

	@TempDir
	Path dir;

	private HttpResponse<String> get(String path) throws Exception {
		return http.send(HttpRequest.newBuilder(URI.create(base + path)).build(), HttpResponse.BodyHandlers.ofString());
	}

	private JSONObject post(String path, JSONObject body) throws Exception {
		return new JSONObject(http.send(HttpRequest.newBuilder(URI.create(base + path))
				.POST(HttpRequest.BodyPublishers.ofString(body.toString())).build(), HttpResponse.BodyHandlers.ofString()).body());
	}

	@Test
	void webServerModeAnswersAndRunsTheScheduledJobs() throws Exception {
		HttpServer stub = StubSupport.startStub(100);
		int port;
		// Binding port 0 and then closing the socket yields a port that is free at this moment,
		// for the program to listen on.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		base = "http://localhost:" + port;
		Files.writeString(dir.resolve("report.txt"), "hello");
		String[] args = StubSupport.args(dir, StubSupport.settings(dir, stub, "queryschedule=*/2 * * * * ?"),
				"-W", "-P", String.valueOf(port));
		Thread main = new Thread(() -> {
			try {
				InvoiceReceiver.main(args);
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		});
		// A daemon thread does not keep the JVM alive once the tests finish, since the program's
		// server is never told to stop.
		main.setDaemon(true);
		main.start();

		HttpResponse<String> status = null;
		// Up to 100 tries 200 ms apart, about 20 seconds in all. Until the server listens, a
		// refused connection arrives as an IOException. If no try succeeds, status stays null and
		// the next line fails.
		for (int i = 0; i < 100 && status == null; i++) {
			try {
				status = get("/status/info");
			} catch (java.io.IOException e) {
				Thread.sleep(200);
			}
		}
		assertEquals("*/2 * * * * ?", new JSONObject(status.body()).getString("querySchedule"));
		assertTrue(new JSONArray(get("/").body()).toList().contains("report.txt"));
		assertEquals("hello", get("/files/report.txt").body());
		assertEquals(404, get("/files/missing.txt").statusCode());

		JSONObject taxpayer = new JSONObject(get("/queryTaxPayer/11223344").body());
		assertEquals("Béta Irodaszer Bt.", taxpayer.getJSONObject("QueryTaxpayerResponse")
				.getJSONObject("taxpayerData").getString("taxpayerName"));
		assertTrue(!taxpayer.getJSONObject("QueryTaxpayerResponse").has("software"));
		JSONObject dummy = new JSONObject(get("/queryTaxPayer/1122").body());
		assertTrue(dummy.has("QueryTaxpayerResponse"));
		assertTrue(dummy.getString("errormessage").contains("INVALID_REQUEST"));

		// the fields that this mode does not use may be left out
		JSONObject digest = post("/queryInvoiceDigest", new JSONObject().put("mode", "invoiceIssueDate").put("page", 1)
				.put("direction", "OUTBOUND").put("dateFrom", "2026-11-01").put("dateTo", "2026-11-30"));
		assertEquals("ALFA-2026/077", digest.getJSONArray("invoiceList").getJSONObject(0).getString("invoiceNumber"));
		JSONObject invoice = post("/querySingleInvoice", new JSONObject().put("invoiceId", "B-2026/0101")
				.put("direction", "INBOUND").put("supplierTaxNo", "11223344"));
		assertEquals("B-2026/0101", invoice.getJSONObject("QueryInvoiceDataResponse").getJSONObject("InvoiceData")
				.getString("invoiceNumber"));

		int detailed = 0;
		// Up to 60 polls 500 ms apart, about 30 seconds in all, for the scheduled jobs to detail
		// all five invoices.
		for (int i = 0; i < 60 && detailed < 5; i++) {
			Thread.sleep(500);
			detailed = StubSupport.query(dir, "SELECT id FROM invoices WHERE queryStatus='DETAIL'").size();
		}
		assertEquals(5, detailed);
		stub.stop(0);
	}
}
