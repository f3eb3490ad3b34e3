/*
 * Polls an invoice digest service in time windows and stores newly seen invoices in the database;
 * the scheduler calls execute, which reads the shared InvoiceReceiver from the job data map, works
 * out the window from the last recorded run, pages through the digest and passes each page to
 * parseInvoiceList. After all pages succeed, one query record is written with the window end, so a
 * run that fails part way leaves no record. SQL and InvoiceReceiver errors become
 * JobExecutionException, while XML and IO errors are only logged.
 */
package com.renvidor.navonline;

import java.io.IOException;
import java.sql.SQLException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.Date;
import java.util.TimeZone;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactoryConfigurationError;
import javax.xml.xpath.XPathExpressionException;

import org.json.JSONArray;
import org.json.JSONObject;
import org.quartz.Job;
import org.quartz.JobDataMap;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.SAXException;

public class InvoiceReceiverJob implements Job {

    private static final Logger LOGGER = LoggerFactory.getLogger(InvoiceReceiverJob.class);

    /**
     * Counts every invoice in the list, new or already known, so the sum reflects what the service
     * listed rather than what was inserted. An invoice is treated as known when the lookup by
     * invoice number and supplier tax number returns an id above zero.
     */
    private Integer parseInvoiceList(InvoiceReceiver app, JSONArray invoiceList) throws SQLException, InvoiceReceiverException {
        Integer parsedInvoices = 0;

        for ( int i=0; i<invoiceList.length();++i) {
            JSONObject invoice = invoiceList.getJSONObject(i);

            String invoiceNumber =  invoice.getString("invoiceNumber");
            String supplierTaxNumber = invoice.getString("supplierTaxNumber");

            LOGGER.info("Found invoicenumber / taxno: {} / {}", invoiceNumber, supplierTaxNumber);

            long id = app.getDbHandler().getInvoiceTaxNoBase(invoiceNumber, supplierTaxNumber);
            if (id>0) {
                LOGGER.debug( "Invoicenumber already found: {} / {}", invoiceNumber, supplierTaxNumber);
            } else {
                // The insert must come first because the two following updates need the id it
                // returns.
                id=app.getDbHandler().insertNewInvoice(invoice, app.getJdenumbermultiplicator(), app);
                app.getDbHandler().updateF55IR001SetNulls(id);
                LOGGER.info( "Invoicenumber registered: {} / {}", invoiceNumber, supplierTaxNumber);
                // UPMJ feature
                if ( app.getFeatureUPMJ() ) {
                    // JDE UPMJ = xyyy*1000 + ddd
                    // xyyy: x eltolás 1900-hoz képest
                    // ddd:  az aktuális nap sorszáma az évben
                    LocalDate now = LocalDate.now();
                    // Worked example: a year offset of 124 and day 61 give 124*1000+61, stored as
                    // the string "124061".
                    int upmjYear = now.getYear()-1900;
                    int upmjDate = now.getDayOfYear();
                    String upmj = String.valueOf(upmjYear*1000 + upmjDate);
                    app.getDbHandler().updateF55IR001UPMJ(id, upmj);
                }
            }

            parsedInvoices+=1;
        }

        return parsedInvoices;
    }

    @Override
    public void execute(JobExecutionContext context) throws JobExecutionException {
        JobDataMap data = context.getJobDetail().getJobDataMap();
        // Requires the scheduler setup to have put the InvoiceReceiver under the key "app"; the
        // cast fails otherwise.
        InvoiceReceiver app = (InvoiceReceiver) data.get("app");

        String taxNo = app.props.getProperty("taxnumber");
        LOGGER.debug( "InvoiceReceiverJob started for taxno: {}", taxNo);
        try {
            // determine timestamp interval
            Object[] lastrun = app.getDbHandler().getLastOperation(taxNo, app.getDirection());
            LOGGER.debug( "LastExecutionTimeStamp: {}", lastrun);
            // Element 0 of the last operation holds the previous window end in epoch seconds; zero
            // means no earlier run, so the configured query epoch is used instead.
            Long lastendtime = (Long)(lastrun[0]);

            if (lastendtime == 0) {
                lastendtime = app.getQueryEpoch();
            }
            Integer queryStep = app.getQueryStep();

            // ... and the time needs to be set query offset seconds before now
            Long unixTime = System.currentTimeMillis() / 1000L - app.getQueryOffset();

            LOGGER.debug("SystemTime := {}", System.currentTimeMillis() / 1000L);
            // The window is at most queryStep seconds long and is capped at now minus the query
            // offset; for example, last end 1000, step 3600 and capped now 2000 give an end of
            // 2000, not 4600.
            Long endtimeTs = lastendtime + queryStep;
            LOGGER.debug("endtime, unixtime := {}, {}", endtimeTs, unixTime);
            if (endtimeTs > unixTime) {
                endtimeTs = unixTime;
            }


            // from: last endtime; to: endtime
            TimeZone tz = TimeZone.getTimeZone("UTC");
            DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"); // Quoted "Z" to indicate UTC, no timezone offset
            df.setTimeZone(tz);
            // Times are in seconds and Date takes milliseconds; the extra 1 ms starts the window
            // just after lastendtime.
            String paramDateTimeFrom = df.format(new Date(lastendtime*1000 + 1));
            String paramDateTimeTo = df.format(new Date(endtimeTs*1000));

            Integer page = 0;
            Integer availablePage = 0;
            Integer parsedInvoices = 0;
            String requestId = "";

            // Pages are 1-based and at least one request is always sent; the loop stops once the
            // page number reaches the availablePage reported by the latest response.
            do {
                page +=1;

                LOGGER.info("QueryInvoiceDigest From:={}, To:={}", paramDateTimeFrom, paramDateTimeTo);
                // The null arguments leave the date-only, invoice number and supplier tax number
                // filters unset, so only the insDate time range limits this query.
                JSONObject digestResult = app.queryInvoiceDigest( "insDate",
                        page, app.getDirection(), null, null, paramDateTimeFrom, paramDateTimeTo, null, null);

                JSONObject navResp = digestResult.getJSONObject("navResp");

                if (!navResp.has("availablePage")){
                    throw new InvoiceReceiverException("Unable to find availablePage at NAV Response!");
                }

                // availablePage & requestId renewed every run
                availablePage = Integer.parseInt(navResp.getString("availablePage"));
                requestId = navResp.getString("requestId");

                JSONArray invoiceList = digestResult.getJSONArray("invoiceList");

                // insert invoice list into table
                parsedInvoices+=parseInvoiceList(app, invoiceList);
                // repeat as long as page < availablePage
            } while (page < availablePage);

            // record this query run
            app.getDbHandler().insertNewInvoiceQuery( lastendtime, queryStep, parsedInvoices,
                    requestId, app.getQueryOffset(), taxNo, app.getDirection(), endtimeTs);


        } catch ( SQLException|InvoiceReceiverException e ) {
            throw new JobExecutionException( "Unable to query invoice: " + e.getMessage());

        } catch ( XPathExpressionException|  ParserConfigurationException|
                    TransformerFactoryConfigurationError| TransformerException|
                    IOException|  SAXException e) {
            LOGGER.error("InvoiceReciverError: {}", e.getMessage());
        }

    }

}
