package com.renvidor.navonline;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;

/** -S, -RB and the lock file, on an H2 file database, against the API stand-in. */
class StoreJobsTest {
	static HttpServer stub;

	@TempDir
	Path dir;

	@BeforeAll
	static void startStub() throws Exception {
		stub = StubSupport.startStub(100);
	}

	@AfterAll
	static void stopStub() {
		stub.stop(0);
	}

	@Test
	void singleQueryStoresEachNewInvoiceOnceAndFillsItsDetails() throws Exception {
		String[] args = StubSupport.args(dir, StubSupport.settings(dir, stub), "-S");
		InvoiceReceiver.main(args);
		InvoiceReceiver.main(args);

		List<Map<String, Object>> invoices = StubSupport.query(dir,
				"SELECT invoiceNumber, queryStatus, supplierTaxNumber, customerTaxNumber, exchangeRate, individualExemption,"
						+ " cashAccountingIndicator, paymentDate FROM invoices ORDER BY id");
		assertEquals(4, invoices.size());
		Map<String, Object> exempt = invoices.get(1);
		assertEquals("GSZ-2026/0042", exempt.get("INVOICENUMBER").toString().trim());
		assertEquals("DETAIL", exempt.get("QUERYSTATUS"));
		assertEquals("13579246-1-14", exempt.get("SUPPLIERTAXNUMBER"));
		assertEquals("24587692-2-02", exempt.get("CUSTOMERTAXNUMBER"));
		assertEquals(0, new BigDecimal("385.5").compareTo((BigDecimal) exempt.get("EXCHANGERATE")));
		assertEquals("1", exempt.get("INDIVIDUALEXEMPTION"));
		assertEquals(null, exempt.get("PAYMENTDATE"));
		assertEquals("1", invoices.get(2).get("CASHACCOUNTINGINDICATOR"));

		// first invoice: 27% and 5%; simplified one: 38100 gross at vatContent 0.2126 (x100)
		List<Map<String, Object>> vat = StubSupport.query(dir,
				"SELECT invoiceid, vattype, vatpct, vatRateNetAmount, vatRateVatAmount FROM invoicevat ORDER BY invoiceid, vatlineid");
		assertEquals("27.0%", vat.get(0).get("VATTYPE"));
		assertEquals(0, new BigDecimal("27000").compareTo((BigDecimal) vat.get(0).get("VATPCT")));
		assertEquals("5.0%", vat.get(1).get("VATTYPE"));
		Map<String, Object> simplified = vat.get(3);
		assertEquals("27.0%", simplified.get("VATTYPE"));
		assertEquals(810006, Math.round(((BigDecimal) simplified.get("VATRATEVATAMOUNT")).doubleValue()));
		assertEquals(2999994, Math.round(((BigDecimal) simplified.get("VATRATENETAMOUNT")).doubleValue()));

		List<Map<String, Object>> lines = StubSupport.query(dir,
				"SELECT lineNumber, lineDescription, advanceIndicator, vatPercentage FROM invoicelines WHERE pid=1 ORDER BY lineNumber");
		assertEquals(4, lines.size());
		assertEquals(Boolean.TRUE, lines.get(3).get("ADVANCEINDICATOR"));
		assertEquals(Boolean.FALSE, lines.get(0).get("ADVANCEINDICATOR"));

		List<Map<String, Object>> runs = StubSupport.query(dir,
				"SELECT starttime_ts, endtime_ts, newinvoices FROM invoicequeries ORDER BY id");
		assertEquals(2, runs.size());
		assertEquals(4, runs.get(0).get("NEWINVOICES"));
		assertEquals(0, runs.get(1).get("NEWINVOICES"));
		assertEquals(runs.get(0).get("ENDTIME_TS"), runs.get(1).get("STARTTIME_TS"));
	}

	@Test
	void replayStoresTheUnseenInvoicesChunkByChunk() throws Exception {
		InvoiceReceiver.main(StubSupport.args(dir, StubSupport.settings(dir, stub),
				"-RB", "40", "-RP", "864000", "-RE", "2026-12-01T00:00:00Z"));

		assertEquals(4, StubSupport.query(dir, "SELECT id FROM invoices WHERE queryStatus='HEAD'").size());
		List<Map<String, Object>> chunks = StubSupport.query(dir,
				"SELECT starttime_ts, querystep, newinvoices, requestId FROM invoicequeries ORDER BY id");
		assertEquals(4, chunks.size());
		assertEquals(864000L, chunks.get(0).get("QUERYSTEP"));
		assertEquals(2, chunks.get(1).get("NEWINVOICES"));
		assertTrue(chunks.get(3).get("REQUESTID").toString().startsWith("REPLAY-"));
	}

	@Test
	void lockFileRefusesASecondStartUntilItIsStale() throws Exception {
		String[] args = StubSupport.args(dir, StubSupport.settings(dir, stub), "-t");
		Path lock = dir.resolve("test.lock");
		Files.createFile(lock);
		assertThrows(IllegalStateException.class, () -> InvoiceReceiver.main(args));

		lock.toFile().setLastModified(System.currentTimeMillis() - 120_000);
		String[] stale = StubSupport.args(dir, StubSupport.settings(dir, stub), "-kt", "60", "-t");
		InvoiceReceiver.main(stale);
		assertFalse(Files.exists(lock));
	}
}
