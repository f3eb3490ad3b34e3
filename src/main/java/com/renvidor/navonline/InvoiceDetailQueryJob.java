/*
 * Runs as a scheduled Quartz job that picks the invoices still needing detail data and locks each
 * one. It fetches each invoice's full JSON detail through the InvoiceReceiver, then writes header
 * details, VAT summary lines and item lines through the receiver's database handler. execute
 * drives the whole flow, reading single fields with JsonPath through _readContextPathAsString,
 * which tries a path's "content" child before the path itself, and walking nested objects with
 * org.json for the list parts. registerVatLine turns one VAT summary entry into a row, using
 * checkVatExc to label entries with no percentage, and registerInvoiceLine does the same for one
 * item line. Amounts and VAT percentages are multiplied by the receiver's JDE number multiplicator
 * before storing, while the exchange rate is divided by it.
 */
package com.renvidor.navonline;

import com.jayway.jsonpath.Configuration;
import com.jayway.jsonpath.DocumentContext;
import com.jayway.jsonpath.JsonPath;
import com.jayway.jsonpath.Option;
import com.jayway.jsonpath.PathNotFoundException;

import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.quartz.Job;
import org.quartz.JobDataMap;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds no state of its own between runs; every execution takes the InvoiceReceiver from the job
 * data map and passes it explicitly to the helper methods.
 */
public class InvoiceDetailQueryJob implements Job {
    private static final Logger LOGGER = LoggerFactory.getLogger(InvoiceDetailQueryJob.class);

    // ----------------------------------------------------------------------------------------------------------
    public String checkVatExc(JSONObject vatInfo, String pExceptionType) {
        // Looks up one key under the entry's vatRate object and returns a label for it, or null
        // when that key is absent, so callers can try several keys in turn until one returns
        // non-null.
        String vattype = null;

        // With DEFAULT_PATH_LEAF_TO_NULL a missing last key reads as null instead of throwing,
        // which is what makes the null check below mean "key not present"; a missing vatRate
        // object itself still throws.
        Configuration conf = Configuration.defaultConfiguration().addOptions(Option.DEFAULT_PATH_LEAF_TO_NULL);
        DocumentContext vatExcContext = JsonPath.using(conf).parse(vatInfo.toString());

        String infoPath = "$.vatRate." + pExceptionType;
        // v3 gives vatExemption and vatOutOfScope as {case, reason} objects: their case is the
        // value read.
        Object value = vatExcContext.read(infoPath);
        if (value instanceof Map)
            value = ((Map<?, ?>) value).get("case");
        vattype = (value == null) ? null : value.toString();

        LOGGER.debug("VatExcemptionInfo: {} := {}", infoPath, vattype);

        // For every key except vatExemption the stored label is the key name itself cut to 10
        // characters, e.g. "vatOutOfScope" becomes "vatOutOfSc" and "marginSchemeIndicator"
        // becomes "marginSche"; for vatExemption the value read from the document is kept as the
        // label.
        if (vattype != null) {
            if (!pExceptionType.equals("vatExemption")) {
                if (pExceptionType.length() <= 10) {
                    vattype = pExceptionType;
                } else {
                    vattype = pExceptionType.substring(0, 10);
                }
            }
        }

        return vattype;
    }

    // ----------------------------------------------------------------------------------------------------------
    public void registerVatLine(InvoiceReceiver app, Long invoiceId, Integer vatLineId, JSONObject vatInfo,
            float jdeNumberMultiplicator) throws SQLException {
        // Builds one VAT summary row from an entry shaped like summaryByVatRate (vatRate,
        // vatRateNetData, vatRateVatData and optionally vatRateGrossData) and inserts it under the
        // given invoice id and line index.
        LOGGER.debug("---------------: {}", vatInfo);

        DocumentContext vatContext = JsonPath.parse(vatInfo.toString());

        // ----------------------------------------------------------------------------------------------------------
        // get the VAT data
        float vatpct = 0F;
        String vattype = "";

        // The cast relies on JsonPath's default provider returning JSON objects as LinkedHashMap;
        // if the entry has no vatRate at all the read throws and the whole invoice fails in
        // execute.
        @SuppressWarnings("unchecked")
        LinkedHashMap<String, Object> vatRateObj = vatContext.read("$.vatRate");
        if (vatRateObj.containsKey("vatPercentage")) {
            vatpct = vatContext.read("$.vatRate.vatPercentage", Float.class);
            // Math.round yields an int, so the division by 100 is integer division and keeps whole
            // percents only: 0.27 gives 2700, then 27, labelled "27.0%", while 0.185 gives 1850,
            // then 18.
            vatpct = Math.round(vatpct * 10000.0F) / 100;
            vattype = String.valueOf(vatpct) + "%";

            // The stored percentage is scaled by the multiplicator and a further factor of 10,
            // e.g. 27 with a multiplicator of 100 becomes 27000; only the label above keeps the
            // plain percent.
            vatpct = vatpct * jdeNumberMultiplicator * 10;
        } else {
            vatpct = 0F;
            // Without a percentage the rate is stored as 0 and the label comes from the first of
            // these keys present in vatRate, checked in this fixed order.
            vattype = checkVatExc(vatInfo, "vatExemption");
            if (vattype == null)
                vattype = checkVatExc(vatInfo, "vatOutOfScope");
            if (vattype == null)
                vattype = checkVatExc(vatInfo, "vatDomesticReverseCharge");
            if (vattype == null)
                vattype = checkVatExc(vatInfo, "marginSchemeIndicator");

            // An entry that matches none of the known keys is still stored, labelled "UNKNOWN",
            // rather than rejected.
            if (vattype == null)
                vattype = "UNKNOWN";
        }
        // ----------------------------------------------------------------------------------------------------------
        // get the VAT totals
        double vatRateNetAmount = vatContext.read("$.vatRateNetData.vatRateNetAmount", Float.class)
                * jdeNumberMultiplicator;
        // The VAT amount, like the net amount read just above, is read without a catch, so an
        // entry missing either one throws out of this method and fails the invoice.
        double vatRateVatAmount = vatContext.read("$.vatRateVatData.vatRateVatAmount", Float.class)
                * jdeNumberMultiplicator;

        // Gross is optional in the entry; both the read value and the fallback end up scaled by
        // the multiplicator.
        double vatRateGrossAmount = 0;
        try {
            vatRateGrossAmount = vatContext.read("$.vatRateGrossData.vatRateGrossAmount", Float.class)
                    * jdeNumberMultiplicator;
        } catch (Exception e) {
            // Any read failure falls back to the sum of the already scaled net and VAT amounts,
            // e.g. scaled net 800 and VAT 200 store a gross of 1000.
            vatRateGrossAmount = vatRateNetAmount + vatRateVatAmount;
        }
        // ----------------------------------------------------------------------------------------------------------
        // fill up the VAT detail line
        app.getDbHandler().insertInvoiceVatLine(invoiceId, vatLineId, vattype, vatpct, vatRateNetAmount, vatRateVatAmount,
                vatRateGrossAmount);
    }

    /**
     * Reads the "content" child of a path, the form a value takes when it carries attributes
     * alongside its text, and returns "" when that child is absent.
     */
    private String readContextPathAsStringWithContent(DocumentContext context, String path) {
        String ret = "";
        try {
            // Only a missing path is turned into ""; other JsonPath errors, such as an invalid
            // path, still propagate to the caller.
            ret = convertJsonPathValueToString(context.read(path + ".content"));
        } catch (PathNotFoundException e) {
            ret = "";
        }
        return ret;
    }

    /**
     * Normalizes a value returned by JsonPath to a String, preferring its
     * "content" (then "value") field when it is an object.
     */
    private String convertJsonPathValueToString(Object value) {
        if (value == null)
            return "";

        if (value instanceof String)
            return (String) value;

        if (value instanceof JSONObject) {
            JSONObject jsonValue = (JSONObject) value;
            if (jsonValue.has("content") && !jsonValue.isNull("content"))
                return jsonValue.get("content").toString();

            return jsonValue.toString();
        }

        // This branch is the one JsonPath results usually hit, since its default provider returns
        // JSON objects as Maps rather than org.json objects; "content" wins over "value" when both
        // are set.
        if (value instanceof Map) {
            @SuppressWarnings("unchecked")
            Map<String, Object> mapValue = (Map<String, Object>) value;
            if (mapValue.containsKey("content") && mapValue.get("content") != null)
                return mapValue.get("content").toString();
            if (mapValue.containsKey("value") && mapValue.get("value") != null)
                return mapValue.get("value").toString();

            return mapValue.toString();
        }

        return value.toString();
    }

    /**
     * Returns the "content" child when it is non-empty, otherwise the value at the path itself,
     * otherwise "", so callers can test for emptiness instead of catching exceptions.
     */
    private String _readContextPathAsString(DocumentContext context, String path) {
        String ret = "";

        // Prefer reading the "content" field first
        ret = readContextPathAsStringWithContent(context, path);
        // An empty "content" is treated as absent, so the plain path is tried next; for a Map
        // whose "content" is "" that second read converts to "" again.
        if (ret.length() > 0)
            return ret;

        try {
            ret = convertJsonPathValueToString(context.read(path));
        } catch (PathNotFoundException e) {
            ret = "";
        }

        return ret;
    }

    /**
     * Processes every invoice returned for the configured tax number and direction, one at a time:
     * lock, load row, query detail, update header fields, then replace VAT lines and item lines.
     */
    @Override
    public void execute(JobExecutionContext context) throws JobExecutionException {
        JobDataMap data = context.getJobDetail().getJobDataMap();
        // These reads sit before the try block, so a missing "app" entry or missing direction
        // makes execute throw directly instead of being logged by the outer handler.
        InvoiceReceiver app = (InvoiceReceiver) data.get("app");

        String queryVatNumber = app.props.getProperty("taxnumber");
        // Any direction other than "inbound", compared case-insensitively, is treated as outbound
        // for the id query.
        boolean inDirection = app.getDirection().equalsIgnoreCase("inbound");

        LOGGER.debug("InvoiceDetailQueryJob started with params: {}", queryVatNumber);

        try {
            List<Long> invoiceIds = app.getDbHandler().getInvoiceIdsForDetailQuery(inDirection, queryVatNumber);

            for (int i = 0; i < invoiceIds.size(); i++) {
                Long id = invoiceIds.get(i);

                // A fresh UUID per attempt identifies this run's lock; when the lock call returns
                // false the invoice is skipped and the loop moves to the next id.
                String genUUID = UUID.randomUUID().toString();
                if (app.getDbHandler().lockInvoiceForDetailQuery(id, genUUID)) {
                    Map<String, Object> invoiceData = app.getDbHandler().getInvoiceById(id);
                    // A null column here makes toString throw, which lands in the catch below and
                    // ends processing as any other failure does.
                    String invoiceNo = invoiceData.get("INVOICENUMBER").toString().trim();
                    String supplierTaxNo = invoiceData.get("SUPPLIERTAXNUMBER").toString().trim();
                    String direction = invoiceData.get("DIRECTION").toString().trim();
                    String insDate = invoiceData.get("INSDATE").toString().trim();
                    // The detail query is always made with index 0.
                    int index = 0;

                    LOGGER.info("Querying invoice data InsDate/No/TaxNo: {} / {} / {}", insDate, invoiceNo, supplierTaxNo);

                    try {
                        JSONObject invoiceDetail = app.querySingleInvoice(invoiceNo, direction, index, supplierTaxNo,
                                app.getTimeoutConnection(), app.getTimeoutSocket());

                        LOGGER.debug("InvoiceDetail: {}", invoiceDetail);

                        DocumentContext invoiceContext = JsonPath.parse(invoiceDetail.toString());

                        // Starts at 100 so that an invoice without an exchangeRate still gets a
                        // value; only a missing path is ignored, other read errors propagate.
                        float exchangeRate = 100;
                        try {
                            exchangeRate = invoiceContext.read(
                                    "$.QueryInvoiceDataResponse.InvoiceData.invoiceMain.invoice.invoiceHead.invoiceDetail.exchangeRate",
                                    Float.class);
                        } catch (PathNotFoundException e) {
                        }

                        // The rate is divided by the multiplicator, e.g. a missing rate with a
                        // multiplicator of 100 is stored as 1; updateInvoiceDetails also receives
                        // the multiplicator.
                        exchangeRate = exchangeRate / app.getJdenumbermultiplicator();

                        // Each flag is true only when its text equals "true" ignoring case; a
                        // missing element reads as "" and so gives false.
                        boolean cashAccountingIndicator = _readContextPathAsString(invoiceContext,
                                "$.QueryInvoiceDataResponse.InvoiceData.invoiceMain.invoice.invoiceHead.invoiceDetail.cashAccountingIndicator")
                                .equalsIgnoreCase("true");
                        boolean individualExemption = _readContextPathAsString(invoiceContext,
                                "$.QueryInvoiceDataResponse.InvoiceData.invoiceMain.invoice.invoiceHead.supplierInfo.individualExemption")
                                .equalsIgnoreCase("true");
                        boolean smallBusinessIndicator = _readContextPathAsString(invoiceContext,
                                "$.QueryInvoiceDataResponse.InvoiceData.invoiceMain.invoice.invoiceHead.invoiceDetail.smallBusinessIndicator")
                                .equalsIgnoreCase("true");

                        LOGGER.info("individualExemption:={}, cashAccountingIndicator:={}, smallBusinessIndicator={}",
                                individualExemption, cashAccountingIndicator, smallBusinessIndicator);

                        String supplierTaxId = "";
                        String supplierVatCode = "";
                        String supplierCountyCode = "";

                        String supplierTaxNumberFull = "";

                        String customerTaxId = "";
                        String customerVatCode = "";
                        String customerCountyCode = "";

                        String customerTaxNumberFull = "";

                        String customerGroupTaxId = "";
                        String customerGroupVatCode = "";
                        String customerGroupCountyCode = "";

                        String customerGroupTaxNumberFull = "";

                        // Four layouts are tried in order: ns2-prefixed under supplierTaxNumber,
                        // unprefixed there, then both forms under supplierVatData; a later layout
                        // is tried only while taxpayerId is still empty.
                        supplierTaxId = _readContextPathAsString(invoiceContext,
                                "$.QueryInvoiceDataResponse.InvoiceData.invoiceMain.invoice.invoiceHead.supplierInfo.supplierTaxNumber.ns2:taxpayerId");
                        supplierVatCode = _readContextPathAsString(invoiceContext,
                                "$.QueryInvoiceDataResponse.InvoiceData.invoiceMain.invoice.invoiceHead.supplierInfo.supplierTaxNumber.ns2:vatCode");
                        supplierCountyCode = _readContextPathAsString(invoiceContext,
                                "$.QueryInvoiceDataResponse.InvoiceData.invoiceMain.invoice.invoiceHead.supplierInfo.supplierTaxNumber.ns2:countyCode");
                        if (supplierTaxId.isEmpty()) {
                            // vatCode and countyCode are reassigned together with taxpayerId in
                            // each attempt, so all three parts of the number come from the same
                            // layout.
                            supplierTaxId = _readContextPathAsString(invoiceContext,
                                    "$.QueryInvoiceDataResponse.InvoiceData.invoiceMain.invoice.invoiceHead.supplierInfo.supplierTaxNumber.taxpayerId");
                            supplierVatCode = _readContextPathAsString(invoiceContext,
                                    "$.QueryInvoiceDataResponse.InvoiceData.invoiceMain.invoice.invoiceHead.supplierInfo.supplierTaxNumber.vatCode");
                            supplierCountyCode = _readContextPathAsString(invoiceContext,
                                    "$.QueryInvoiceDataResponse.InvoiceData.invoiceMain.invoice.invoiceHead.supplierInfo.supplierTaxNumber.countyCode");
                        }
                        if (supplierTaxId.isEmpty()) {
                            supplierTaxId = _readContextPathAsString(invoiceContext,
                                    "$.QueryInvoiceDataResponse.InvoiceData.invoiceMain.invoice.invoiceHead.supplierInfo.supplierVatData.supplierTaxNumber.ns2:taxpayerId");
                            supplierVatCode = _readContextPathAsString(invoiceContext,
                                    "$.QueryInvoiceDataResponse.InvoiceData.invoiceMain.invoice.invoiceHead.supplierInfo.supplierVatData.supplierTaxNumber.ns2:vatCode");
                            supplierCountyCode = _readContextPathAsString(invoiceContext,
                                    "$.QueryInvoiceDataResponse.InvoiceData.invoiceMain.invoice.invoiceHead.supplierInfo.supplierVatData.supplierTaxNumber.ns2:countyCode");
                        }
                        if (supplierTaxId.isEmpty()) {
                            supplierTaxId = _readContextPathAsString(invoiceContext,
                                    "$.QueryInvoiceDataResponse.InvoiceData.invoiceMain.invoice.invoiceHead.supplierInfo.supplierVatData.supplierTaxNumber.taxpayerId");
                            supplierVatCode = _readContextPathAsString(invoiceContext,
                                    "$.QueryInvoiceDataResponse.InvoiceData.invoiceMain.invoice.invoiceHead.supplierInfo.supplierVatData.supplierTaxNumber.vatCode");
                            supplierCountyCode = _readContextPathAsString(invoiceContext,
                                    "$.QueryInvoiceDataResponse.InvoiceData.invoiceMain.invoice.invoiceHead.supplierInfo.supplierVatData.supplierTaxNumber.countyCode");
                        }

                        // The customer number uses the same four-step search, with customerVatData
                        // as the nested location.
                        customerTaxId = _readContextPathAsString(invoiceContext,
                                "$.QueryInvoiceDataResponse.InvoiceData.invoiceMain.invoice.invoiceHead.customerInfo.customerTaxNumber.ns2:taxpayerId");
                        customerVatCode = _readContextPathAsString(invoiceContext,
                                "$.QueryInvoiceDataResponse.InvoiceData.invoiceMain.invoice.invoiceHead.customerInfo.customerTaxNumber.ns2:vatCode");
                        customerCountyCode = _readContextPathAsString(invoiceContext,
                                "$.QueryInvoiceDataResponse.InvoiceData.invoiceMain.invoice.invoiceHead.customerInfo.customerTaxNumber.ns2:countyCode");
                        if (customerTaxId.isEmpty()) {
                            customerTaxId = _readContextPathAsString(invoiceContext,
                                    "$.QueryInvoiceDataResponse.InvoiceData.invoiceMain.invoice.invoiceHead.customerInfo.customerTaxNumber.taxpayerId");
                            customerVatCode = _readContextPathAsString(invoiceContext,
                                    "$.QueryInvoiceDataResponse.InvoiceData.invoiceMain.invoice.invoiceHead.customerInfo.customerTaxNumber.vatCode");
                            customerCountyCode = _readContextPathAsString(invoiceContext,
                                    "$.QueryInvoiceDataResponse.InvoiceData.invoiceMain.invoice.invoiceHead.customerInfo.customerTaxNumber.countyCode");
                        }
                        if (customerTaxId.isEmpty()) {
                            customerTaxId = _readContextPathAsString(invoiceContext,
                                    "$.QueryInvoiceDataResponse.InvoiceData.invoiceMain.invoice.invoiceHead.customerInfo.customerVatData.customerTaxNumber.ns2:taxpayerId");
                            customerVatCode = _readContextPathAsString(invoiceContext,
                                    "$.QueryInvoiceDataResponse.InvoiceData.invoiceMain.invoice.invoiceHead.customerInfo.customerVatData.customerTaxNumber.ns2:vatCode");
                            customerCountyCode = _readContextPathAsString(invoiceContext,
                                    "$.QueryInvoiceDataResponse.InvoiceData.invoiceMain.invoice.invoiceHead.customerInfo.customerVatData.customerTaxNumber.ns2:countyCode");
                        }
                        if (customerTaxId.isEmpty()) {
                            customerTaxId = _readContextPathAsString(invoiceContext,
                                    "$.QueryInvoiceDataResponse.InvoiceData.invoiceMain.invoice.invoiceHead.customerInfo.customerVatData.customerTaxNumber.taxpayerId");
                            customerVatCode = _readContextPathAsString(invoiceContext,
                                    "$.QueryInvoiceDataResponse.InvoiceData.invoiceMain.invoice.invoiceHead.customerInfo.customerVatData.customerTaxNumber.vatCode");
                            customerCountyCode = _readContextPathAsString(invoiceContext,
                                    "$.QueryInvoiceDataResponse.InvoiceData.invoiceMain.invoice.invoiceHead.customerInfo.customerVatData.customerTaxNumber.countyCode");
                        }

                        // The group number follows the same four layouts under
                        // customerGroupTaxNumber and customerGroupVatData, plus a fifth fallback
                        // below.
                        customerGroupTaxId = _readContextPathAsString(invoiceContext,
                                "$.QueryInvoiceDataResponse.InvoiceData.invoiceMain.invoice.invoiceHead.customerInfo.customerGroupTaxNumber.ns2:taxpayerId");
                        customerGroupVatCode = _readContextPathAsString(invoiceContext,
                                "$.QueryInvoiceDataResponse.InvoiceData.invoiceMain.invoice.invoiceHead.customerInfo.customerGroupTaxNumber.ns2:vatCode");
                        customerGroupCountyCode = _readContextPathAsString(invoiceContext,
                                "$.QueryInvoiceDataResponse.InvoiceData.invoiceMain.invoice.invoiceHead.customerInfo.customerGroupTaxNumber.ns2:countyCode");
                        if (customerGroupTaxId.isEmpty()) {
                            customerGroupTaxId = _readContextPathAsString(invoiceContext,
                                    "$.QueryInvoiceDataResponse.InvoiceData.invoiceMain.invoice.invoiceHead.customerInfo.customerGroupTaxNumber.taxpayerId");
                            customerGroupVatCode = _readContextPathAsString(invoiceContext,
                                    "$.QueryInvoiceDataResponse.InvoiceData.invoiceMain.invoice.invoiceHead.customerInfo.customerGroupTaxNumber.vatCode");
                            customerGroupCountyCode = _readContextPathAsString(invoiceContext,
                                    "$.QueryInvoiceDataResponse.InvoiceData.invoiceMain.invoice.invoiceHead.customerInfo.customerGroupTaxNumber.countyCode");
                        }

                        if (customerGroupTaxId.isEmpty()) {
                            customerGroupTaxId = _readContextPathAsString(invoiceContext,
                                    "$.QueryInvoiceDataResponse.InvoiceData.invoiceMain.invoice.invoiceHead.customerInfo.customerGroupVatData.customerGroupTaxNumber.ns2:taxpayerId");
                            customerGroupVatCode = _readContextPathAsString(invoiceContext,
                                    "$.QueryInvoiceDataResponse.InvoiceData.invoiceMain.invoice.invoiceHead.customerInfo.customerGroupVatData.customerGroupTaxNumber.ns2:vatCode");
                            customerGroupCountyCode = _readContextPathAsString(invoiceContext,
                                    "$.QueryInvoiceDataResponse.InvoiceData.invoiceMain.invoice.invoiceHead.customerInfo.customerGroupVatData.customerGroupTaxNumber.ns2:countyCode");
                        }
                        if (customerGroupTaxId.isEmpty()) {
                            customerGroupTaxId = _readContextPathAsString(invoiceContext,
                                    "$.QueryInvoiceDataResponse.InvoiceData.invoiceMain.invoice.invoiceHead.customerInfo.customerGroupVatData.customerGroupTaxNumber.taxpayerId");
                            customerGroupVatCode = _readContextPathAsString(invoiceContext,
                                    "$.QueryInvoiceDataResponse.InvoiceData.invoiceMain.invoice.invoiceHead.customerInfo.customerGroupVatData.customerGroupTaxNumber.vatCode");
                            customerGroupCountyCode = _readContextPathAsString(invoiceContext,
                                    "$.QueryInvoiceDataResponse.InvoiceData.invoiceMain.invoice.invoiceHead.customerInfo.customerGroupVatData.customerGroupTaxNumber.countyCode");
                        }

                        // The last fallback reads only a group member taxpayerId nested in the
                        // customer number; vatCode and countyCode keep whatever the previous
                        // attempt left.
                        if (customerGroupTaxId.isEmpty()) {
                            customerGroupTaxId = _readContextPathAsString(invoiceContext,
                                    "$.QueryInvoiceDataResponse.InvoiceData.invoiceMain.invoice.invoiceHead.customerInfo.customerVatData.customerTaxNumber.groupMemberTaxNumber.ns2:taxpayerId");
                        }

                        // Parts are joined as id-vat-county, e.g. "12345678", "2", "42" give
                        // "12345678-2-42" (13 characters, kept whole); when nothing was found the
                        // result is "--", not an empty string.
                        supplierTaxNumberFull = String.format("%s-%s-%s", supplierTaxId.trim(), supplierVatCode.trim(),
                                supplierCountyCode.trim());
                        // Truncate the generated tax number to 15 characters
                        if (supplierTaxNumberFull.length() > 15) {
                            // A longer result is cut, e.g. an 11-digit id gives "12345678901-2-42"
                            // (16 characters) and is stored as "12345678901-2-4".
                            supplierTaxNumberFull = supplierTaxNumberFull.substring(0, 15);
                        }

                        customerTaxNumberFull = String.format("%s-%s-%s", customerTaxId.trim(), customerVatCode.trim(),
                                customerCountyCode.trim());
                        if (customerTaxNumberFull.length() > 15) {
                            customerTaxNumberFull = customerTaxNumberFull.substring(0, 15);
                        }

                        customerGroupTaxNumberFull = String.format("%s-%s-%s", customerGroupTaxId.trim(),
                                customerGroupVatCode.trim(), customerGroupCountyCode.trim());
                        if (customerGroupTaxNumberFull.length() > 15) {
                            customerGroupTaxNumberFull = customerGroupTaxNumberFull.substring(0, 15);
                        }

                        LOGGER.info(
                                "invoiceNo={}, supplierTaxNumberFull:={}, customerTaxNumberFull:={}, groupMemberTaxNumber:={}",
                                invoiceNo, supplierTaxNumberFull, customerTaxNumberFull, customerGroupTaxNumberFull);

                        // Header details are written before the VAT and item lines, so they are
                        // stored even when a later step fails for this invoice.
                        app.getDbHandler().updateInvoiceDetails(id, individualExemption, cashAccountingIndicator,
                                smallBusinessIndicator, exchangeRate, app.getJdenumbermultiplicator(),
                                supplierTaxNumberFull, customerTaxNumberFull, customerGroupTaxNumberFull);

                        // VAT summaries come from summaryNormal.summaryByVatRate when present; any
                        // failure on that path, including a missing summaryNormal, switches to
                        // summarySimplified in the catch block.
                        JSONArray vatListArr = null;
                        try {
                            Object vatListObject = invoiceDetail.getJSONObject("QueryInvoiceDataResponse")
                                    .getJSONObject("InvoiceData")
                                    .getJSONObject("invoiceMain")
                                    .getJSONObject("invoice")
                                    .getJSONObject("invoiceSummary")
                                    .getJSONObject("summaryNormal")
                                    .get("summaryByVatRate");

                            // A single VAT rate may arrive as one object and several as an array;
                            // wrapping the object lets the loop below treat both the same way.
                            if (vatListObject instanceof JSONObject) {
                                vatListArr = new JSONArray();
                                vatListArr.put(vatListObject); // Store the object in a JSONArray
                            } else {
                                vatListArr = ((JSONArray) vatListObject);
                            }
                        } catch (Exception e) {
                            // The simplified summary is turned into one entry shaped like
                            // summaryByVatRate, so registerVatLine needs no separate branch for
                            // it.
                            JSONObject vatSimplifiedObject = invoiceDetail.getJSONObject("QueryInvoiceDataResponse")
                                    .getJSONObject("InvoiceData")
                                    .getJSONObject("invoiceMain")
                                    .getJSONObject("invoice")
                                    .getJSONObject("invoiceSummary")
                                    .getJSONObject("summarySimplified");

                            JSONObject vatListObject = new JSONObject();
                            JSONObject vatPercentage = new JSONObject();
                            double vatContent = 0;
                            double vatPercentagePct = 0;
                            try {
                                // vatContent, under the summary's vatRate, is the VAT share of the
                                // gross amount; the rate is vatContent / (1 - vatContent) rounded
                                // to whole percents, as vatContent has only 4 decimals, e.g.
                                // 0.2126 gives 0.27 and 0.1525 gives 0.18 (0.17994 unrounded).
                                // When vatContent is missing both stay 0.
                                vatContent = vatSimplifiedObject.getJSONObject("vatRate").getDouble("vatContent");
                                vatPercentagePct = Math.round(100 * vatContent / (1 - vatContent)) / 100.0;
                            } catch (Exception e1) {
                            }
                            // Writing the rate under vatPercentage means registerVatLine always
                            // takes its percentage branch for simplified invoices, e.g. 0.27 is
                            // labelled "27.0%".
                            vatPercentage.put("vatPercentage", vatPercentagePct);

                            vatListObject.put("vatRate", vatPercentage);

                            // Unlike vatContent, the gross amounts have no catch here, so a
                            // simplified summary without them fails the whole invoice.
                            double vatContentGrossAmount = vatSimplifiedObject.getDouble("vatContentGrossAmount");
                            double vatContentGrossAmountHUF = vatSimplifiedObject.getDouble("vatContentGrossAmountHUF");

                            JSONObject vatRateNetData = new JSONObject();
                            // Net and VAT are split from gross by the VAT content, e.g. gross
                            // 1270 at 0.2126 gives net 1000 and VAT 270.
                            vatRateNetData.put("vatRateNetAmount", vatContentGrossAmount * (1 - vatContent));
                            vatRateNetData.put("vatRateNetAmountHUF", vatContentGrossAmountHUF * (1 - vatContent));
                            vatListObject.put("vatRateNetData", vatRateNetData);

                            JSONObject vatRateVatData = new JSONObject();
                            vatRateVatData.put("vatRateVatAmount", vatContentGrossAmount * vatContent);
                            vatRateVatData.put("vatRateVatAmountHUF", vatContentGrossAmountHUF * vatContent);
                            vatListObject.put("vatRateVatData", vatRateVatData);

                            JSONObject vatRateGrossData = new JSONObject();
                            vatRateGrossData.put("vatRateGrossAmount", vatContentGrossAmount);
                            vatRateGrossData.put("vatRateGrossAmountHUF", vatContentGrossAmountHUF);
                            vatListObject.put("vatRateGrossData", vatRateGrossData);

                            vatListArr = new JSONArray();
                            vatListArr.put(vatListObject);
                        }

                        // The invoice's existing VAT lines are cleared first and the list is then
                        // inserted with line indexes counting from 0.
                        app.getDbHandler().deleteInvoiceVatLines(id);
                        for (int j = 0; j < vatListArr.length(); j++) {
                            LOGGER.debug(" VI: {} {}", j, vatListArr.get(j));
                            registerVatLine(app, id, j, vatListArr.getJSONObject(j), app.getJdenumbermultiplicator());
                        }

                        // Item-line errors are only logged, so an invoice keeps its header and VAT
                        // lines even when its item lines cannot be stored.
                        try {
                            app.getDbHandler().deleteInvoiceLines(id);

                            JSONArray invoiceLinesJSON;
                            try {
                                // getJSONArray throws JSONException when "line" holds a single
                                // object, and the catch then wraps that object in an array.
                                invoiceLinesJSON = invoiceDetail.getJSONObject("QueryInvoiceDataResponse")
                                        .getJSONObject("InvoiceData")
                                        .getJSONObject("invoiceMain")
                                        .getJSONObject("invoice")
                                        .getJSONObject("invoiceLines")
                                        .getJSONArray("line");
                            } catch (JSONException e) {
                                JSONObject invoiceLineJSON = invoiceDetail.getJSONObject("QueryInvoiceDataResponse")
                                        .getJSONObject("InvoiceData")
                                        .getJSONObject("invoiceMain")
                                        .getJSONObject("invoice")
                                        .getJSONObject("invoiceLines")
                                        .getJSONObject("line");

                                invoiceLinesJSON = new JSONArray();
                                invoiceLinesJSON.put(invoiceLineJSON);
                            }

                            for (int j = 0; j < invoiceLinesJSON.length(); j++) {
                                LOGGER.trace("------ InvoiceLine: {}.: {}", j, invoiceLinesJSON);
                                // Each line is stored under its position in the array as the line
                                // id.
                                registerInvoiceLine(app, id, j, invoiceLinesJSON.getJSONObject(j),
                                        app.getJdenumbermultiplicator());
                            }
                        } catch (Exception e) {
                            LOGGER.error("Error Insert invoiceLine: {}\n{}", e.getMessage(), e.getCause());
                        }

                    } catch (Exception e) {
                        LOGGER.error("Error Processing invoiceDetail: {}\n{}", e.getMessage(), e.getCause());
                        // This exception is also caught by the outer handler below, so the first
                        // failing invoice ends the loop and the remaining ids wait for a later
                        // run.
                        throw new JobExecutionException(
                                "Unable to query invoice details: " + e.getMessage() + " ");
                    }
                } else {
                    // A lock failure skips only this invoice; the loop continues with the next id.
                    LOGGER.error("Unable to lock ID for detail invoice query: {}", id);
                }
            }

        } catch (Exception e) {
            // Errors are logged and swallowed here, so execute returns normally and Quartz sees
            // the run as completed.
            LOGGER.error("InvoiceReceiverException: {}", e.getMessage());
        }
    }

    /**
     * Reads one invoice line field by field and inserts it with its numeric values scaled by the
     * multiplicator.
     */
    private void registerInvoiceLine(InvoiceReceiver app, Long invoiceId, int invoiceLineId, JSONObject invoiceLineJSON,
            float jdenumbermultiplicator) throws SQLException {
        String lineDescription = "";
        double quantity = 0;
        String unitOfMeasure = "";
        double unitPrice = 0;
        double lineNetAmount = 0;
        double lineNetAmountHUF = 0;
        double lineVatAmount = 0;
        double lineVatAmountHUF = 0;
        double lineGrossAmount = 0;
        double lineGrossAmountHUF = 0;
        boolean advanceIndicator = false;
        String vatPercentage = "";

        // Each field has its own try block, so a missing or mistyped field keeps its default ("",
        // 0 or false) without affecting the others.
        try {
            lineDescription = invoiceLineJSON.getString("lineDescription");
        } catch (Exception e) {
        }

        try {
            quantity = invoiceLineJSON.getDouble("quantity");
        } catch (Exception e) {
        }

        try {
            unitOfMeasure = invoiceLineJSON.getString("unitOfMeasure");
        } catch (Exception e) {
        }

        try {
            unitPrice = invoiceLineJSON.getDouble("unitPrice");
        } catch (Exception e) {
        }

        try {
            lineNetAmount = invoiceLineJSON.getJSONObject("lineAmountsNormal").getJSONObject("lineNetAmountData")
                    .getDouble("lineNetAmount");
        } catch (Exception e) {
        }

        try {
            lineNetAmountHUF = invoiceLineJSON.getJSONObject("lineAmountsNormal").getJSONObject("lineNetAmountData")
                    .getDouble("lineNetAmountHUF");
        } catch (Exception e) {
        }

        try {
            lineVatAmount = invoiceLineJSON.getJSONObject("lineAmountsNormal").getJSONObject("lineVatData")
                    .getDouble("lineVatAmount");
        } catch (Exception e) {
        }

        try {
            lineVatAmountHUF = invoiceLineJSON.getJSONObject("lineAmountsNormal").getJSONObject("lineVatData")
                    .getDouble("lineVatAmountHUF");
        } catch (Exception e) {
        }

        try {
            // Gross amounts are read from the lineGrossAmountNormal keys inside
            // lineGrossAmountData.
            lineGrossAmount = invoiceLineJSON.getJSONObject("lineAmountsNormal").getJSONObject("lineGrossAmountData")
                    .getDouble("lineGrossAmountNormal");
        } catch (Exception e) {
        }

        try {
            lineGrossAmountHUF = invoiceLineJSON.getJSONObject("lineAmountsNormal").getJSONObject("lineGrossAmountData")
                    .getDouble("lineGrossAmountNormalHUF");
        } catch (Exception e) {
        }

        try {
            advanceIndicator = invoiceLineJSON.getJSONObject("advanceData").getBoolean("advanceIndicator");
        } catch (Exception e) {
        }

        try {
            // The fraction is multiplied by 100 and rounded to hundredths, e.g. 0.27 gives "27.0%" and
            // 0.07 "7.0%" (not 7.000000000000001); a line without lineVatRate stores an empty string.
            vatPercentage = String.valueOf(Math.round(invoiceLineJSON.getJSONObject("lineAmountsNormal").getJSONObject("lineVatRate")
                    .getDouble("vatPercentage") * 10000) / 100.0) + "%";
        } catch (Exception e) {
        }

        // Quantity and unit price are scaled along with the amounts, while the description, unit,
        // flag and percentage text are stored as read.
        app.getDbHandler().insertInvoiceLine(invoiceId, invoiceLineId, lineDescription, quantity * jdenumbermultiplicator,
                unitOfMeasure, unitPrice * jdenumbermultiplicator, lineNetAmount * jdenumbermultiplicator,
                lineNetAmountHUF * jdenumbermultiplicator, lineVatAmount * jdenumbermultiplicator,
                lineVatAmountHUF * jdenumbermultiplicator, lineGrossAmount * jdenumbermultiplicator,
                lineGrossAmountHUF * jdenumbermultiplicator, advanceIndicator, vatPercentage);

    }
}
