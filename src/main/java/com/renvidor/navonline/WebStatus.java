/*
 * Answers every GET with one JSON object built from app's version, start time and query schedule
 * at request time, with a header letting pages from any origin read it.
 */
package com.renvidor.navonline;

import java.io.IOException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

/**
 * /status/info: version, start time and query schedule of the running instance.
 */
public class WebStatus extends HttpServlet {

	private static final long serialVersionUID = -2383719467113826415L;

	private InvoiceReceiver app = null;

	public WebStatus(InvoiceReceiver app) {
		this.app = app;
	}

	@Override
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
		response.addHeader("Access-Control-Allow-Origin", "*");
		response.setContentType("application/json; charset=utf-8");
		response.setStatus(HttpServletResponse.SC_OK);
		response.getWriter().println(new JSONObject()
				.put("version", app.getVersion())
				.put("startTime", app.getStartTime())
				.put("querySchedule", app.getQuerySchedule()));
	}
}
