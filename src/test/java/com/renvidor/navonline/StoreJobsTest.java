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
		// stop(0) closes the server at once, without waiting for open exchanges to finish.
		stub.stop(0);
	}

	@Test
	void singleQueryStoresEachNewInvoiceOnceAndFillsItsDetails() throws Exception {
		String[] args = StubSupport.args(dir, StubSupport.settings(dir, stub), "-S");
		InvoiceReceiver.main(args);
		// The second identical run must store nothing new. The five rows asserted below and the
		// zero newinvoices of the second run show that an invoice already held is not stored
		// twice.
		InvoiceReceiver.main(args);

		List<Map<String, Object>> invoices = StubSupport.query(dir,
				"SELECT invoiceNumber, queryStatus, supplierTaxNumber, customerTaxNumber, exchangeRate, individualExemption,"
						+ " cashAccountingIndicator, paymentDate, supplierName FROM invoices ORDER BY id");
		assertEquals(5, invoices.size());
		Map<String, Object> exempt = invoices.get(1);
		assertEquals("GSZ-2026/0042", exempt.get("INVOICENUMBER").toString().trim());
		assertEquals("DETAIL", exempt.get("QUERYSTATUS"));
		assertEquals("13579246-1-14", exempt.get("SUPPLIERTAXNUMBER"));
		assertEquals("24587692-2-02", exempt.get("CUSTOMERTAXNUMBER"));
		// compareTo is used rather than equals because BigDecimal.equals also compares scale, so
		// 385.5 would not equal a stored 385.50.
		assertEquals(0, new BigDecimal("385.5").compareTo((BigDecimal) exempt.get("EXCHANGERATE")));
		assertEquals("1", exempt.get("INDIVIDUALEXEMPTION"));
		assertEquals(null, exempt.get("PAYMENTDATE"));
		assertEquals("1", invoices.get(2).get("CASHACCOUNTINGINDICATOR"));
		// a 108-character name keeps its first 100
		assertTrue(invoices.get(4).get("SUPPLIERNAME").toString().startsWith("Delta Vendéglátó, "));
		assertEquals(100, invoices.get(4).get("SUPPLIERNAME").toString().length());

		// first invoice: 27% and 5%; exempt one: AAM; simplified ones: 38100 gross at vatContent 0.2126 (x100)
		// and 18% at vatContent 0.1525
		List<Map<String, Object>> vat = StubSupport.query(dir,
				"SELECT invoiceid, vattype, vatpct, vatRateNetAmount, vatRateVatAmount FROM invoicevat ORDER BY invoiceid, vatlineid");
		assertEquals("27.0%", vat.get(0).get("VATTYPE"));
		assertEquals(0, new BigDecimal("27000").compareTo((BigDecimal) vat.get(0).get("VATPCT")));
		assertEquals("5.0%", vat.get(1).get("VATTYPE"));
		assertEquals("AAM", vat.get(2).get("VATTYPE"));
		assertEquals("18.0%", vat.get(5).get("VATTYPE"));
		assertEquals(0, new BigDecimal("18000").compareTo((BigDecimal) vat.get(5).get("VATPCT")));
		Map<String, Object> simplified = vat.get(3);
		assertEquals("27.0%", simplified.get("VATTYPE"));
		// Worked out: 38100 x 100 = 3810000 gross, VAT 3810000 x 0.2126 = 810006 and net 3810000 -
		// 810006 = 2999994. Rounding the double removes the decimal scale of the stored values.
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
		assertEquals(5, runs.get(0).get("NEWINVOICES"));
		assertEquals(0, runs.get(1).get("NEWINVOICES"));
		// The second run's window begins exactly where the first one ended, so consecutive runs
		// leave no gap between them.
		assertEquals(runs.get(0).get("ENDTIME_TS"), runs.get(1).get("STARTTIME_TS"));

		// OUTBOUND on the same database keeps a history of its own, so it starts from queryepoch
		InvoiceReceiver.main(StubSupport.args(dir, StubSupport.settings(dir, stub, "direction=OUTBOUND"), "-S"));
		runs = StubSupport.query(dir, "SELECT starttime_ts, newinvoices, taxno FROM invoicequeries ORDER BY id");
		assertEquals("O_24587692", runs.get(2).get("TAXNO"));
		// Equal start times show that the outbound run did not continue from the inbound history's
		// last end time.
		assertEquals(runs.get(0).get("STARTTIME_TS"), runs.get(2).get("STARTTIME_TS"));
		assertEquals(1, runs.get(2).get("NEWINVOICES"));
		// Id 6 is the one outbound invoice, stored after the five inbound ones in the same
		// invoices table.
		assertEquals("ALFA-2026/077", StubSupport.query(dir, "SELECT invoiceNumber FROM invoices WHERE id=6").get(0)
				.get("INVOICENUMBER").toString().trim());
		assertEquals("marginSche", StubSupport.query(dir, "SELECT vattype FROM invoicevat WHERE invoiceid=6 AND vatlineid=2")
				.get(0).get("VATTYPE"));
	}

	@Test
	void replayStoresTheUnseenInvoicesChunkByChunk() throws Exception {
		// 864000 seconds is ten days. That value is recorded as the querystep of the chunk
		// records.
		InvoiceReceiver.main(StubSupport.args(dir, StubSupport.settings(dir, stub),
				"-RB", "40", "-RP", "864000", "-RE", "2026-12-01T00:00:00Z"));

		// Replay leaves the invoices at HEAD, whereas the -S runs in the first test reach DETAIL.
		assertEquals(5, StubSupport.query(dir, "SELECT id FROM invoices WHERE queryStatus='HEAD'").size());
		List<Map<String, Object>> chunks = StubSupport.query(dir,
				"SELECT starttime_ts, querystep, newinvoices, requestId FROM invoicequeries ORDER BY id");
		// One invoicequeries record is kept per chunk, and the second chunk on its own holds two
		// of the five invoices.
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
		// A fresh lock file that already exists makes the run stop with IllegalStateException.
		assertThrows(IllegalStateException.class, () -> InvoiceReceiver.main(args));

		// Back-dating the lock by 120 seconds makes it older than the 60 seconds given with -kt.
		// The next run therefore takes it over and deletes it when done.
		lock.toFile().setLastModified(System.currentTimeMillis() - 120_000);
		String[] stale = StubSupport.args(dir, StubSupport.settings(dir, stub), "-kt", "60", "-t");
		InvoiceReceiver.main(stale);
		assertFalse(Files.exists(lock));

		// a run that ends with an API error removes its lock too
		assertThrows(InvoiceReceiverException.class, () -> InvoiceReceiver.main(StubSupport.args(dir,
				StubSupport.settings(dir, stub), "-T", "123")));
		assertFalse(Files.exists(lock));
	}
}
