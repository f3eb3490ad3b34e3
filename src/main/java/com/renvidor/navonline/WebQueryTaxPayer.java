/*
 * Answers GET /queryTaxPayer/{taxNumber} by asking the shared InvoiceReceiver for taxpayer data
 * and returning it as JSON with an errormessage field added. The path must hold exactly one
 * segment, otherwise the request ends in a 400 error page. When the lookup raises
 * InvoiceReceiverException, a bundled dummy response is sent with status 200 and the error text;
 * XML failures give 404 and other exceptions give 500.
 */
package com.renvidor.navonline;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactoryConfigurationError;
import javax.xml.xpath.XPathExpressionException;

import org.json.JSONObject;
import org.json.JSONTokener;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.SAXException;

public class WebQueryTaxPayer extends HttpServlet {

    private static final long serialVersionUID = -6396829728229028315L;
	private static final Logger LOGGER=LoggerFactory.getLogger(WebQueryTaxPayer.class);

    private InvoiceReceiver app = null;
	
	public WebQueryTaxPayer(InvoiceReceiver app) {
		this.app = app;
	}
	
   
	@Override
	public void doGet( javax.servlet.http.HttpServletRequest request, HttpServletResponse response) 
          throws IOException, ServletException {
		response.addHeader("Access-Control-Allow-Origin", "*");

		LOGGER.info( "REST: queryTaxPayer: {}", request.getPathInfo());

		JSONObject respJson = new JSONObject();
		
		response.setContentType( "application/json; charset=utf-8");
		response.setStatus( HttpServletResponse.SC_OK);
      PrintWriter out = response.getWriter();
		// no path info when called as /queryTaxPayer
		String pathInfo = request.getPathInfo();
		// Examples: "/12345678" splits into ["", "12345678"] (length 2, accepted); "/a/b" gives
		// length 3; null and "/" give length 0, and both are rejected.
		String[] urlArr = pathInfo == null ? new String[0] : pathInfo.split("/");
		if (urlArr.length != 2) {
		   response.sendError( HttpServletResponse.SC_BAD_REQUEST, "Invalid number of arguments! Exactly one expected!");
		   return;
		}
		try {
			respJson = app.queryTaxNumber( urlArr[1], app.getTimeoutConnection(), app.getTimeoutSocket() );

			// The software element is removed under both the namespaced and the plain key, because
			// the response may use either form.
			if ( respJson.has("ns2:QueryTaxpayerResponse") ) {
				respJson.getJSONObject("ns2:QueryTaxpayerResponse").remove("ns2:software");
			}
			if ( respJson.has( "QueryTaxpayerResponse") ) {
				respJson.getJSONObject("QueryTaxpayerResponse").remove("software");
			}

			respJson.put("errormessage","");

		} catch ( InvoiceReceiverException e) {

				// If the dummy file can't be read, respJson is still the empty object from the
				// start, since it is only reassigned after a successful query, so the reply
				// carries just errormessage.
				try (InputStream is = getClass().getResourceAsStream("/dummyresponse.json")) {
					JSONTokener tokener = new JSONTokener(is);
					respJson = new JSONObject(tokener);
				} catch ( Exception ee) {
					LOGGER.error( "Unable read dummyresponse!");
				}
				respJson.put("errormessage", e.getMessage() );

		} catch ( XPathExpressionException|  ParserConfigurationException|
			  TransformerFactoryConfigurationError| TransformerException|
			  SAXException ex) {
			response.setStatus( HttpServletResponse.SC_NOT_FOUND);
			if (respJson == null) {
				respJson = new JSONObject();
			}
			respJson.put("errormessage", ex.getMessage() );
			LOGGER.error( "queryTaxNumber exception: {}", ex.getMessage());

		} catch ( Exception E) {
			response.setStatus( HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			if (respJson == null) {
				respJson = new JSONObject();
			}
			respJson.put("errormessage", E.getMessage() );
			LOGGER.error( "queryTaxNumber internal exception: {}", E.getMessage());
		}
	   // Every path through the try reaches this line, so a JSON body is always written, including
	   // on error.
	   out.println(respJson);
	}
   
}
