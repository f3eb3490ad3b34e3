/*
 * Serves a POST endpoint that takes a JSON body, forwards its fields to the shared
 * InvoiceReceiver's digest query and writes the result back as JSON. An empty body object is
 * answered with 404 and an XML processing failure with 500. In both cases the reply is a JSON
 * object holding only errormessage.
 */
package com.renvidor.navonline;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactoryConfigurationError;
import javax.xml.xpath.XPathExpressionException;

import org.apache.commons.io.IOUtils;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.SAXException;

public class WebQueryInvoiceDigest extends HttpServlet {

	private static final long serialVersionUID = 8505381446341089822L;
	private static final Logger LOGGER=LoggerFactory.getLogger(WebQueryInvoiceDigest.class);

    private InvoiceReceiver app = null;
	
	public WebQueryInvoiceDigest(InvoiceReceiver app) {
		this.app = app;
	}
	
   
	@Override
	public void doPost( javax.servlet.http.HttpServletRequest request, HttpServletResponse response)
		throws IOException, ServletException {
		response.addHeader("Access-Control-Allow-Origin", "*");

		LOGGER.info( "REST: queryInvoiceDigest: {}", request.getPathInfo());

		String errormessage="";

		JSONObject respJson = new JSONObject();
		
		response.setContentType( "application/json; charset=utf-8");
		// 200 is set up front and is only replaced in the catch blocks, which runs before any
		// success output is written.
		response.setStatus( HttpServletResponse.SC_OK);
        try {
			PrintWriter out = response.getWriter();

			// string JSON data into JSONObject
			String body = IOUtils.toString(request.getReader());

			JSONObject jsonObject = new JSONObject(body);
			// Here mode, page and direction are required, since getString and getInt throw when
			// the key is missing, unlike the optString fields.
			if (jsonObject.isEmpty()) {
				throw new InvoiceReceiverException( "JSON: Unable to read request body!");
			}

			// The dates, the original invoice number and the supplier tax number are optional: a
			// missing one is sent as an empty string.
			respJson = app.queryInvoiceDigest(
					jsonObject.getString("mode"),
					jsonObject.getInt("page"),
					jsonObject.getString("direction"),
					jsonObject.optString("dateFrom"),
					jsonObject.optString("dateTo"),
					jsonObject.optString("dateTimeFrom"),
					jsonObject.optString("dateTimeTo"),
					jsonObject.optString("originalInvoiceNumber"),
					jsonObject.optString("supplierTaxNumber"));

			out.println(respJson);
        } catch ( InvoiceReceiverException e) {
				response.setStatus( HttpServletResponse.SC_NOT_FOUND);
				// JSONObject.quote escapes the message into a JSON string literal, so the
				// hand-built error body stays valid JSON.
				errormessage = JSONObject.quote( e.getMessage() );
				response.getWriter().println("{ \"errormessage\": " + errormessage + "}");
                LOGGER.error("queryTaxNumber InvoiceReceviverException:", e);
        } catch ( XPathExpressionException|  ParserConfigurationException|
				  TransformerFactoryConfigurationError| TransformerException|
			  	  SAXException e) {
            response.setStatus( HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            errormessage = JSONObject.quote( e.getMessage() );
            response.getWriter().println("{ \"errormessage\": " + errormessage + "}");
            LOGGER.error("queryTaxNumber exception:", e);
        }
	}
}
