/*
 * Starts an embedded Jetty server on the given port, with a session-less root context in which
 * each REST servlet is built around the same InvoiceReceiver. startServer blocks the calling
 * thread until the server stops, so the caller must run it last or on its own thread.
 */
package com.renvidor.navonline;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WebServer {
	private static final Logger LOGGER=LoggerFactory.getLogger(WebServer.class);

	private InvoiceReceiver app;

	/**
	 * Returns null until startServer has been called.
	 */
	public InvoiceReceiver getApp()
	{
		return app;
	}

	public void startServer( int port, InvoiceReceiver app) throws Exception {
		this.app = app;
		Server server = new Server(port);
		
		ServletContextHandler context = new ServletContextHandler(ServletContextHandler.NO_SESSIONS);
		context.setContextPath("/");
		server.setHandler(context);

	        WebRoot wRoot = new WebRoot(app);
		ServletHolder	wRootHolder = new ServletHolder(wRoot);
		context.addServlet(wRootHolder,"/");
		// One holder is mapped to several paths here and below, so one servlet instance handles
		// all of them.
		context.addServlet(wRootHolder,"/files/*");

        WebStatus wStatus = new WebStatus(app);
		ServletHolder wStatusHolder = new ServletHolder(wStatus);
		context.addServlet(wStatusHolder,"/status/info");
        
		WebQueryTaxPayer wQueryTaxPayer = new WebQueryTaxPayer(app);
		ServletHolder	wQueryTaxPayerHolder = new ServletHolder(wQueryTaxPayer);
		context.addServlet(wQueryTaxPayerHolder,"/queryTaxPayer/*");
		context.addServlet(wQueryTaxPayerHolder,"/queryTaxPayer");

		WebQueryInvoiceDigest wQueryInvoiceDigest = new WebQueryInvoiceDigest(app);
		ServletHolder	wQueryInvoiceDigestHolder = new ServletHolder(wQueryInvoiceDigest);
		context.addServlet(wQueryInvoiceDigestHolder,"/queryInvoiceDigest");

		WebQuerySingleInvoice wQuerySingleInvoice = new WebQuerySingleInvoice(app);
		ServletHolder wQuerySingleInvoiceHolder = new ServletHolder(wQuerySingleInvoice);
		context.addServlet(wQuerySingleInvoiceHolder,"/querySingleInvoice");

		LOGGER.info( "WebServer started on port: {}", port);

		server.start();
		// join waits for the server thread to finish, so this method does not return while the
		// server is running.
		server.join();
    }
}
