/*
 * Serves, over HTTP GET, the folder named by app.getResponsefolder(), fetched anew on each
 * request. The root path answers with a JSON array of the folder's entry names, the files path
 * streams one file's bytes, and every other path gets 404.
 */
package com.renvidor.navonline;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * "/" lists the names in the response folder as JSON; /files/NAME sends the file NAME from it.
 */
public class WebRoot extends HttpServlet {

	private static final long serialVersionUID = 4718263925093764210L;
	private static final Logger LOGGER = LoggerFactory.getLogger(WebRoot.class);

	private InvoiceReceiver app = null;

	public WebRoot(InvoiceReceiver app) {
		this.app = app;
	}

	@Override
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
		// Lets browser pages from any origin read the answers.
		response.addHeader("Access-Control-Allow-Origin", "*");
		File folder = new File(app.getResponsefolder());
		String pathInfo = request.getPathInfo();
		LOGGER.info("REST: {}{}", request.getServletPath(), pathInfo == null ? "" : pathInfo);

		if ("/files".equals(request.getServletPath())) {
			// only a plain name inside the folder
			File file = new File(folder, new File(pathInfo == null ? "" : pathInfo).getName());
			if (!file.isFile()) {
				response.sendError(HttpServletResponse.SC_NOT_FOUND, "File not found!");
				return;
			}
			response.setContentType("application/octet-stream");
			Files.copy(file.toPath(), response.getOutputStream());
		} else if (pathInfo == null && "/".equals(request.getServletPath())) {
			// list returns null when the folder is missing or is not a directory; that case
			// answers with an empty array.
			String[] names = folder.list();
			response.setContentType("application/json; charset=utf-8");
			response.getWriter().println(new JSONArray(names == null ? new String[0] : names));
		} else {
			response.sendError(HttpServletResponse.SC_NOT_FOUND);
		}
	}
}
