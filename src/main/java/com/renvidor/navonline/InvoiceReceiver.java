/*
 * Command-line entry point that configures access to the remote invoice service, takes an
 * exclusive lock file, and then runs one mode: a web server with scheduled Quartz jobs, a taxpayer
 * lookup, an exchange-token test, a specific-invoice lookup, a replay of past periods, or a
 * one-shot scheduled query. init must run before applock. It parses the command line first, then
 * the properties file, where a non-empty property replaces the command-line value of the same
 * setting, and finally opens the DatabaseHandler when a database location is known. The query
 * methods all pass the same shared settings (service URL, interface id, key and software data,
 * proxy, timeouts) to NavRestHandler. Replay mode splits a time window into chunks, pages through
 * digest results for each chunk, and inserts unseen invoices through the DatabaseHandler. Every
 * normal path ends by closing the database and releasing the lock file.
 */
package com.renvidor.navonline;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.FileLock;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.SQLException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;
import java.util.Properties;
import java.util.TimeZone;

import javax.net.ssl.SSLContext;
import javax.xml.bind.DatatypeConverter;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactoryConfigurationError;
import javax.xml.xpath.XPathExpressionException;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.quartz.CronScheduleBuilder;
import org.quartz.JobBuilder;
import org.quartz.JobDetail;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.SimpleScheduleBuilder;
import org.quartz.Trigger;
import org.quartz.TriggerBuilder;
import org.quartz.impl.StdSchedulerFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.SAXException;

/**
 * InvoiceReceiver. Command line options.
 */
public class InvoiceReceiver {
	
	
	/** True.*/
	final private static String C_TRUE="TRUE";
	
	/** False. */
	final private static String C_FALSE="FALSE";
	 
	/** Logger object. */
	private final static Logger LOGGER = LoggerFactory.getLogger(InvoiceReceiver.class);
 
	/** Filelock used.*/
	File lockFile = null;

	/** Actual version stub. */
	private static final String VERSION_STUB = "InvoiceReceiver 2020-2026. V3.1.1";
	
	/** Command line option: message.*/
	private static final String C_MESSAGE = "message";
	
	/** Command line option: lockfile.*/
	private static final String C_LOCKFILE = "lockfile";
	
	/** Command line option: help. */
	private static final String C_HELP = "help";
	 
	/** Command line option: version. */
	private static final String C_VERSION = "version";
	
	/** Command line option: configuration properties file. */
	private static final String C_CONFIG = "config";
	
	/** Command line option: NAV service URL. */
	private static final String C_SERVICEURL = "serviceurl";
	
	/** Command line option: disable property file load. */
	private static final String C_DISABLEPROP = "disablepropertiesfile";
		
	/** Command line option: taxNumber. NAV: queryTaxpayer. */
	private static final String C_TAXNUMBER = "taxNumber";
	
	/**Command line option: HTTP - proxy configuration */
	private static final String C_HTTPUSEPROXY="httpuseproxy";
	/**
	 * Proxy keys serve both as long command-line option names and as property-file keys;
	 * getProxyProperties reads the protocol, host, port and user keys only when httpuseproxy
	 * resolves to TRUE.
	 */
	private static final String C_HTTPUSEPROXYUSER="httpuseproxyuser";
	private static final String C_HTTPPROXYPROTOCOL="httpproxyprotocol";
	private static final String C_HTTPPROXYHOST="httpproxyhost";
	private static final String C_HTTPPROXYPORT="httpproxyport";
	private static final String C_HTTPPROXYUSER="httpproxyuser";
	private static final String C_HTTPPROXYPASSSWORD="httpproxypassword";
	
	
	/** Help header. */
	private static final String C_HELP_HEADER = 
				"CommandLine: java [debug_options] -jar invoicereceiver.jar [cmdline_options]\n";
	
	/** Help footer. */
	private static final String C_HELP_FOOTER  = 
				 "\nDebug options:\n -Dlog4j.configurationFile=./resources/log4j2.xml   - Set log4j2 config xml path\n"
				+"Certificate options: -Djavax.net.ssl.trustStore=./resources/cacerts.jks    - Override system certstore\n\n";;
				
	/** Error message string name.*/
	public final static String C_ERR_MESSAGE = "message";

	/** Error code string name.*/
	public final static String C_ERR_CODE = "errorCode";
	
	public final static String C_ERR_FUNCCODE = "funcCode";
			
	/** Everything OK return message.*/
	public final static String C_RETCODE_OK = "OK";
	
	/** Command line option: H2 Database location. */
	private static final String C_H2DATABASE = "database";
	
	/** Command line option: H2 Database user. */
	private static final String C_H2DBUSER = "dbuser";
	
	/** Command line option: H2 Database password. */
	private static final String C_H2DBPASWD = "dbpwd";
	
	/** Command line option: H2 No auto create for Request table.*/
	private static final String C_H2DBDONTCREATE = "dbtabledontcreate";

	
	/** Command line option: perform finwarded invoice querz. */
	private static final String C_H2AUTOQUERY = "dbautoquery";
	
	/**
	 * This key is read only from the properties file by getDBProperties and is not registered as a
	 * command-line option; the parsed integer goes to the DatabaseHandler constructor.
	 */
	private static final String C_DBCHARSETENCODING="dbcharsetencoding";
	
	
	
	/** Command line option: token request (only). */
	private static final String C_TOKENTEST = "tokentest";
	 
	/** Command line option: webserver mode (only). */
	private static final String C_WEBSERVER = "webservermode";
	
	/** Command line option: webserver port. */
	public static final String C_WEBSERVERPORT = "webserverport";
	
	/** Command line option: Single query mode. */
	private static final String C_SINGLEQUERY = "singlequerymode";
	
	/** Command line option: Query specific Invoice. */
	private static final String C_SPECINVOICEQUERY = "specificinvoicemode";
		
	/** Command line option: Spec invoice no.*/
	private static final String C_SPECINVOICEQUERYINVOICENO= "specificinvoiceno";
	
	/** Command line option: Spec invoice supplier tax no.*/
	private static final String C_SPECINVOICEQUERYTAXNO = "specificinvoicetaxno";
	
	/** Command line: replay days back mode */
	private static final String C_REPLAYDAYSBACK = "replaydaysback";
	
	/** Command line: replay period in seconds */
	private static final String C_REPLAYPERIOD = "replayperiod";
	
	/** Command line: replay end date (optional, default: now) */
	private static final String C_REPLAYDATEEND = "replaydateend";
	
	/** Default replay period: 3600 seconds (1 hour) */
	private static final int C_DEFAULT_REPLAY_PERIOD = 3600;
	
	/** Command line option: lock timeout (secs).*/
	private static final String C_LOCKTIMEOUT = "locktimeout";

	/** Command line option: Epoch start. */
	private static final String C_EPOCHSTARTDATE="2019-12-31T23:00:00.000Z";
	
	/** Default querz step 10 days in seconds.*/
	private static final Integer C_DEFAULTQUEYRSTEP = 10*24*3600;
	
	
	/** SingleQueryMode: QueryEpoch.*/
	private static final String C_QUERYEPOCH ="queryepoch";
	
	/** SingleQueryMode: QueryStep. */
	private static final String C_QUERYSTEP = "querystep";
	
	/** SingleQueryMode: QueryOffset. */
	private static final String C_QUERYOFFSET = "queryoffset";
	
	/** SingleQueryMode: QueryShedule - Quartz library. */
	private static final String C_QUERYSCHEDULE = "queryschedule";
	
	/** Direction of iterface.*/
	private static final String C_DIRECTION = "direction";

	/** Disable sheduled invoice query. */
	private static final String C_DISABLEINVOICEQUERY="disableinvoicequery";

	/** Disable sheduled invoice details query. */
	private static final String C_DISABLEINVOICEDETAILS="disableinvoicedetails";
	
	/** JDE Number multiplicator. */
	private static final String C_JDENUMBERMULTIPLICATOR = "jdenumbermultiplicator";
	
	/** Property file path. */
	private String propertiesPath = "./resources/InvoiceReceiver.properties";
	
	/** Load properties file. */
	private boolean loadProperties = true;
	
	/** Property file content as properties. */
	Properties props;
	
	/** Application lock file path. */
	private String pathLockFile = "./resources/InvoiceReceiver.lock";

	/** Responsefolder properties. */
	private String responsefolder = "./output/";
	
	/** Appliocation filelock object.*/
	private FileLock appLock;

	/** Applicatio filelock stream.*/
	private FileOutputStream appLockStream = null;
	
	/** Command line options.*/
	private Options options;
	
	/** Service URL. */
	private String serviceUrl = "https://api-test.onlineszamla.nav.gov.hu/";
	
	/** InterfaceId. Default: QI, read from the properties file. */
	private String interfaceid = "QI";
	
	/** User key data.*/
	private UserKeyData userkeydata;
	
	/** Software data.*/
	private SoftwareData softwaredata;
	
	/** NAV Exchange token. */
	private NavExchangeToken navexchagetoken;
	
	/** Proxy configuration. */
	private ProxyConfig proxyConfig=null;
 
	/** H2 database String (JDBC uri). */
	private String h2database = null;
	
	/** H2 Database handler. */ 
	private DatabaseHandler dbhandler = null;
	
	/** H2 user. Default: sa */
	private String h2user = "sa";

	/** H2 password: default: null */
	private String h2passwd = null;
	
	/** H2 Dontceck if reqeuest table exists.*/
	private boolean h2dontcreate = false;
	
	/** H2 Autoquery forwarded invoices.*/
	private boolean h2autoquery = true;
	
	/** Application token test mode only. */
	private boolean testonly = false;
	
	/** TaxNumber query mode. */
	private boolean taxnumberonly = false;
	
	/** Taxnumber to query. */
	private String taxnumbertoquery = null;	
	
	/** Webserveronly mode. */
	private boolean webserveronly = false;
	
	/** Webserver port.*/
	private Integer webserverport = 8099;
	
	/** Single query mode. */
	private boolean singleQueryMode = false;
	
	/** NAV Specific invoice query mode. */
	private boolean specInvoiceMode = false;
	
	/** Specific invoice number to query.*/
	private String specInvoiceInvNo = "";
	
	/** Specific invoice supplier tax no. */
	private String specInvoiceTaxNo = ""; 
	
	/** Replay mode: query invoices from past */
	private boolean replayMode = false;
	
	/** Replay mode: days back to query */
	private int replayDaysBack = 0;
	
	/** Replay mode: period in seconds */
	private int replayPeriod = C_DEFAULT_REPLAY_PERIOD;
	
	/** Replay mode: end date (optional) */
	private Long replayDateEnd = null;
	

	
	/** Don't move on technical exception flag. Only logged here. */
	private boolean dontMoveTechnicalException = false;
	
	/** Lock timeout. */
	private Integer locktimeout = -1;
	
	/** Execution start time.*/
	private Long startTime = System.currentTimeMillis();
	
	/** Quartz Scheduler. */
	private Scheduler scheduler=null;
	
	
	/** QueySchedule: QueryStartDate. Seconds since Epoch from Configurtion file.*/
	private Long queryEpoch = 0L;
	
	/** How many seconds to query.*/
	private Integer queryStep = 0;
	
	/** An offset from present. */
	private Integer queryOffset = 0;
	
	/** Query scheduler CRON string format.*/
	private String querySchedule = "";
	
	/** Direction of interface.*/
	private String direction = "INBOUND";
	
	/** Disable query. */
	private boolean disableInvoiceQuery = false;
	
	/** Disable query of invoipce details */
	private boolean disableInvoiceDetails = false;
	
	/** JDENumber multiplicator. */
	private float jdenumbermultiplicator = 100.0f;
	
	/** DB Charset encoding. */
	private int dbcharsetencoding = 0;
	
	/** Timeout for outgoing NAV requests: msec */
	private int timeOutConnection = 30000;
	
	/** Timeout for outgoing NAV reponses: msec */
	private int timeOutSocket = 90000;
	
	/** F55IR001.UPMJ interface update feature. */
	private boolean featureUMPJ = false;
	
	/** VAT divider bug fix value, passed to the database handler. */
	private double vatDividerBugFix = 0;
	
	/**
	 * Initialize quartz scheduler object.
	 * @throws SchedulerException
	 */
	public void initScheduler() throws SchedulerException {
		// Must be called before scheduler.start in main; until then getScheduler returns null.
		scheduler = StdSchedulerFactory.getDefaultScheduler();
	}
	/**
	 * Get scheduler object.
	 * @return getScheduler. Quartz scheduler object.
	 */
	public Scheduler getScheduler() {
		// Only the web server and single-query modes call initScheduler, so in every other mode
		// this stays null.
		return scheduler;
	}
	/**
	 * Get start time.
	 * @return getStartTime: Start time tick count 
	 */
	public Long getStartTime() {
		// Wall-clock milliseconds captured when this instance was constructed, not when init ran.
		return startTime;
	}
	
	
	/**
	 * Return version string.
	 * @return String version 
	 */
	public String getVersion() {
		return VERSION_STUB;
	}
	/**
	 * Get response folder, the folder the web server's /files/ serves.
	 * @return String responsefolder
	 */
	public String getResponsefolder() {
		return responsefolder;
	}
	/**
	 * Get database handler.
	 * @return DatabaseHandler: Database handler object
	 */
	public DatabaseHandler getDbHandler() {
		// Null unless a database location came from -db or the database property, because init
		// builds the handler only in that case.
		return dbhandler;
	}
	/**
	 * Get query epoch.
	 * @return Long Epoch value, seconds since 1970
	 */
	public Long getQueryEpoch() {
		// Seconds since 1970, derived in getProperties from the queryepoch property; stays 0 when
		// the properties file is not loaded.
		return queryEpoch;
	}
	/**
	 * Get query step in seconds.
	 * @return Integer
	 */
	public Integer getQueryStep() {
		// Defaults to ten days (10*24*3600 = 864000 seconds) when the querystep property is
		// missing or empty, and stays 0 if the properties file is not loaded.
		return queryStep;
	}
	/**
	 * Get query offset into present.
	 * @return Integer queryOffset
	 */
	public Integer getQueryOffset() {
		// Seconds behind the present; replayQuery also subtracts it from its default end time.
		return queryOffset;
	}
	/**
	 * Get query shedule.
	 * @return String:querySchedule
	 */
	public String getQuerySchedule() {
		return querySchedule;
	}
	/**
	 * Get interface direction.
	 * @return String direction
	 */
	public String getDirection() {
		return direction;
	}
	/**
	 * Get get JDENumberMultiplicator. Used in invoice insert.
	 * @return float. jdenumbermultiplicator 
	 */
	public float getJdenumbermultiplicator() {
		// Defaults to 100 and is handed to insertNewInvoice by queryTimeRange for every newly
		// stored invoice.
		return jdenumbermultiplicator;
	}
	/**
	 * Get timeout connection.
	 * @return int: Connection timeout in milliseconds 
	 */
	public int getTimeoutConnection() {
		// Defaults to 30000 ms; the timeoutconnection property overrides it.
		return timeOutConnection;
	}
	/**
	 * Get timeout socket.
	 * @return int: Timeout for socket in milliseconds
	 */
	public int getTimeoutSocket() {
		// Defaults to 90000 ms; the timeoutsocket property overrides it.
		return timeOutSocket;
	}
	/**
	 * Get the F55IR001.UPMJ update feature: On new invoice set the UPMJ to the sytems Julian date.
	 * @return boolean. True if activated
	 */
	public boolean getFeatureUPMJ() {
		// Comes from the featureUPMJ property compared case-insensitively with true;
		// queryTimeRange writes the UPMJ value only when this is on.
		return featureUMPJ;
	}
	
	/**
	 * Parse property. If property not found or empty, get default value.
	 * @param props Propertis object
	 * @param key Property key
	 * @param defvalue Default value
	 * @return Property vaulse as string. Default if not found.
	 */
	private String getPropertyDefault(Properties props, String key, String defvalue) {
		// Empty values count as missing, so a line like webserverport= keeps the caller's default
		// (8099 or the -P value) instead of feeding an empty string to parseInt.
		String tmpString;
		tmpString = props.getProperty(key);
		if (tmpString != null && tmpString.length() > 0) defvalue = tmpString;
		return defvalue;
	}
	

	/**
	 * Initialize with command line parameters.
	 * @param args Commmand line parameters
	 * @throws ParseException Parse exception
	 * @throws IOException In case of IO exception
	 * @throws InvoiceReceiverException Invalid proxy protocol.
	 */
	public void init(String[] args) throws ParseException, IOException, InvoiceReceiverException, SQLException {
		
		/* Force TLSv1_2 */
		LOGGER.debug("Forcing https.protocols=TLSv1.2");
		// Set before any connection is opened, so clients that honour the https.protocols system
		// property use TLS 1.2.
		System.setProperty("https.protocols", "TLSv1.2");

		/* Set TLSv1.2 as default SSL context */
		try {
		    // Null arguments to init select the JDK's default key managers, trust managers and
		    // random source; a failure here is only logged and start-up continues with the
		    // previous default context.
		    SSLContext ctx = SSLContext.getInstance("TLSv1.2");
		    ctx.init(null, null, null);
		    SSLContext.setDefault(ctx);
		} catch (Exception e) {
			LOGGER.error("ERROR: {}",e.getMessage());
		}

		// Each option has a short and a long name; hasOption and getOptionValue below look them up
		// by the long-name constants.
		options = new Options();
		options.addOption("v", C_VERSION, false, "Version info");
		options.addOption("h", C_HELP, false, "Command line help");
		options.addOption("c", C_CONFIG, true, "Properties file location (Default: ./resources/InvoiceReceiver.properties)");
		options.addOption("k", C_LOCKFILE, true, "Lockfile location (Default ./resources/InvoiceReceiver.lock)");
		options.addOption("kt", C_LOCKTIMEOUT, true, "Lockfile timeout (Default: none)");
		options.addOption("u", C_SERVICEURL, true, "Service URL (Default: https://api-test.onlineszamla.nav.gov.hu/");
		options.addOption("d", C_DISABLEPROP, false, "Disable load of InvoiceReceiver.properties");

		// Proxy options only collect values here; initGetSimpleParametersProxy validates them and
		// builds the ProxyConfig.
		options.addOption("p", C_HTTPUSEPROXY, false, "Use http proxy");
		options.addOption("pt", C_HTTPPROXYPROTOCOL, true, "Proxy protocol. Default: http Possible: http, https");
		options.addOption("ph", C_HTTPPROXYHOST, true, "Proxy host. Default: localhost");
		options.addOption("pp", C_HTTPPROXYPORT, true, "Proxy port. Default: 3128");
		options.addOption("x", C_HTTPUSEPROXYUSER, false, "Use http with proxy user (requires -p also)");
		options.addOption("xu", C_HTTPPROXYUSER, true, "Proxy user");
		options.addOption("xp", C_HTTPPROXYPASSSWORD, true, "Proxy user password");

		options.addOption("db", C_H2DATABASE, true, "Database JDBC location. Default: empty. Possible 'h2:filename'");
		options.addOption("dbu", C_H2DBUSER, true, "Database user. Default: sa");
		options.addOption("dbpw", C_H2DBPASWD, true, "Database password. Default: ''");
		options.addOption("dbdc", C_H2DBDONTCREATE, false, "DB disbale automatic [REQUESTS] table creation. True if specified. Defaults: false");
		
		
		// Mode switches; when several are given, main picks one in the order webserver, taxNumber,
		// token test, specific invoice, replay, single query.
		options.addOption("t", C_TOKENTEST, false, "Test mode. Get NAV Exchange token.");
		options.addOption("T", C_TAXNUMBER, true, "Query taxNumber from NAV.");
		options.addOption("W", C_WEBSERVER, false, "Activate webserver mode.");
		options.addOption("P",C_WEBSERVERPORT, true, "Specify port for webserver.");
		options.addOption("S", C_SINGLEQUERY, false, "Single InvoiceReceiver query mode.");
		options.addOption("I", C_SPECINVOICEQUERY,false, "Query specific invoice mode.");
		options.addOption("IN", C_SPECINVOICEQUERYINVOICENO, true, "Query specific invoice mode: invoice No");
		options.addOption("IT", C_SPECINVOICEQUERYTAXNO, true, "Query specific invoice mode: tax No");
		// -RP and -RE are read only when -RB is also given.
		options.addOption("RB", C_REPLAYDAYSBACK, true, "Replay mode: days back to query");
		options.addOption("RP", C_REPLAYPERIOD, true, "Replay mode: period in seconds (default: 3600)");
		options.addOption("RE", C_REPLAYDATEEND, true, "Replay mode: end date (default: now, format: yyyy-MM-ddTHH:mm:ss)");

 
		
		
		// create the parser
	    CommandLineParser parser = new DefaultParser();
	    // An unknown option or a missing option argument makes parse throw ParseException, which
	    // leaves init before any properties are read.
	    CommandLine line = parser.parse( options, args );
	    // Command-line values must be applied first because getProperties uses them as defaults,
	    // and a non-empty property with the same key then replaces them.
	    initGetSimpleParameters(line);
	    // Must run before getProperties, which dereferences the proxyConfig built here.
	    initGetSimpleParametersProxy(line);
	    
		// Reads the file at propertiesPath, which -c may have changed, unless -d was given.
		getProperties();
		
		// Created in every mode; in this class only the token test mode in main uses it.
		navexchagetoken = new NavExchangeToken();
		
		// The vatDividerBugFix and dbcharsetencoding values read by getProperties are passed in
		// here, so the handler must be built after the properties are loaded.
		if(h2database!=null) {
			dbhandler = new DatabaseHandler(h2database, h2user, h2passwd, h2dontcreate, dbcharsetencoding, vatDividerBugFix);
		}
 	}
	
	/**
	 * Get properties values.
	 * @throws IOException Property parse error
	 */
	private void getProperties() throws IOException {
		// With -d nothing below runs: props stays null and every setting keeps its field default
		// or command-line value.
		if(loadProperties) {
				props = new Properties();
				// A missing file makes FileInputStream throw; that exception leaves init and stops
				// start-up, as do errors inside the try block below.
				try (InputStream propinput = new FileInputStream(propertiesPath)) {
					props.load(propinput);
				}
			
			// Any exception from here on is logged and rethrown, so one bad entry stops start-up
			// instead of leaving the settings after it at their defaults.
			try {
				getFolderProperties();
				// UserKeyData and SoftwareData read their own keys from the same Properties
				// object.
				userkeydata = new UserKeyData(props);
				softwaredata = new SoftwareData(props);
				// Only the first two characters are kept; a missing or one-character interfaceid
				// throws here.
				interfaceid = props.getProperty("interfaceid").substring(0,2);
				serviceUrl = getPropertyDefault(props, C_SERVICEURL, serviceUrl);
				LOGGER.info("Don't move on technical exception: {}", dontMoveTechnicalException ? "true" : "false");
				// A non-empty webserverport property replaces a port given with -P.
				webserverport = Integer.parseInt(getPropertyDefault(props,C_WEBSERVERPORT, Integer.toString(webserverport)));
				getDBProperties(props);
				getProxyProperties(props, proxyConfig);
				
				/* Parse queryepcho to Long.*/
				String epochString = getPropertyDefault(props, C_QUERYEPOCH, C_EPOCHSTARTDATE);
				// The trailing Z in the default text makes it a UTC instant; dividing the
				// milliseconds by 1000 stores whole seconds since 1970 and drops any fraction.
				Calendar epochCalendar = DatatypeConverter.parseDateTime(epochString);
				Date epochDate = epochCalendar.getTime();
				queryEpoch = epochDate.getTime()/1000L;
				// A non-numeric querystep throws NumberFormatException, which the catch logs and
				// rethrows.
				queryStep = Integer.parseInt(getPropertyDefault(props, C_QUERYSTEP,Integer.toString(C_DEFAULTQUEYRSTEP)));
				queryOffset = Integer.parseInt(getPropertyDefault(props, C_QUERYOFFSET,"0"));
				// Without a queryschedule property, both scheduled jobs run every ten seconds.
				querySchedule = getPropertyDefault(props, C_QUERYSCHEDULE,"*/10 * * * * ?");
				direction = getPropertyDefault(props, C_DIRECTION, direction);
				// Both disable flags default to true when their property is absent, so scheduled
				// invoice and detail queries run only if the file sets them to something other
				// than true.
				disableInvoiceQuery=getPropertyDefault(props, C_DISABLEINVOICEQUERY, "true").equalsIgnoreCase("true");;
				disableInvoiceDetails=getPropertyDefault(props, C_DISABLEINVOICEDETAILS, "true").equalsIgnoreCase("true");
				// Float.parseFloat accepts decimal text such as 100 or 1000.0; the value scales
				// numbers when invoices are inserted.
				jdenumbermultiplicator=Float.parseFloat(getPropertyDefault(props, C_JDENUMBERMULTIPLICATOR, "100"));
				LOGGER.info("QueryScheduleParameters: Epoc:={}, Step:={}, Offset:={}, Schedule={}",queryEpoch, queryStep, queryOffset, querySchedule);
				LOGGER.info("InterfaceDirection := {}",direction);
				LOGGER.info("DisableInvoiceQuery := {}, DisableInvoiceDetails := {}", disableInvoiceQuery, disableInvoiceDetails);
				LOGGER.info("JDENumberMultiplicator:= {}", jdenumbermultiplicator);
				// Both timeouts are in milliseconds and are used by every outgoing request built
				// from the fields of this instance.
				timeOutConnection=Integer.parseInt(getPropertyDefault(props,"timeoutconnection", String.valueOf(timeOutConnection)));								
				timeOutSocket=Integer.parseInt(getPropertyDefault(props,"timeoutsocket", String.valueOf(timeOutSocket)));
				LOGGER.info("timeOutConnection: {} msec, timeoutSocket: {} msec", timeOutConnection, timeOutSocket);				
				// Any value other than true, in any case, leaves the feature off.
				featureUMPJ = getPropertyDefault(props, "featureUPMJ", "false").equalsIgnoreCase("true");
				if(featureUMPJ) LOGGER.info("Feature F55IR001.UPMJ update activated.");
				// Parsed as a double with default 0 and later passed unchanged to the
				// DatabaseHandler constructor in init.
				vatDividerBugFix = Double.parseDouble(getPropertyDefault(props, "vatDividerBugFix","0"));
				LOGGER.info("vatDividerBugFix: {}", vatDividerBugFix);
			} catch (Exception e) {
				// Logs the exception class and message; the exception then leaves init.
				LOGGER.error("ERROR: Parsing property file: {}, {}: {}",propertiesPath, e.getClass(), e.getMessage());
				throw e;
			}
		} 
	}
	/**
	 * Load resource folder property values.
	 * 
	 */
	private void getFolderProperties() {
		// Keeps ./output/ unless the responsefolder property is non-empty.
		responsefolder = getPropertyDefault(props, "responsefolder", responsefolder);
	}

	/**
	 * Get H2 database properties.
	 * @param props
	 */
	private void getDBProperties(Properties props) {
		/* Attempt to get the database properties */
		h2database = getPropertyDefault(props, C_H2DATABASE, h2database);
		// The current field values, possibly from -dbu and -dbpw, act as defaults, so the file
		// wins only when it supplies a non-empty value.
		h2user = getPropertyDefault(props, C_H2DBUSER, h2user);
		h2passwd = getPropertyDefault(props, C_H2DBPASWD, h2passwd);
		
		// Booleans go through the TRUE and FALSE strings so an absent key keeps the current value;
		// any property text other than true, in any case, gives false.
		h2dontcreate= getPropertyDefault(props, C_H2DBDONTCREATE, (h2dontcreate) ? C_TRUE : C_FALSE).equalsIgnoreCase(C_TRUE);
		h2autoquery = getPropertyDefault(props, C_H2AUTOQUERY, (h2autoquery) ? C_TRUE : C_FALSE).equalsIgnoreCase(C_TRUE);		
		
		// Non-numeric text makes parseInt throw. The caller's catch logs it, the handler is built
		// with encoding 0, and the proxy and query settings after this call are never read.
		dbcharsetencoding =Integer.parseInt(getPropertyDefault(props,C_DBCHARSETENCODING, "0"));
	}

	/**
	 * Get proxyconfiguration values.
	 * @param props Properties object
	 * @param proxyConfig Proxy configuration object
	 */
	private void getProxyProperties(Properties props, ProxyConfig proxyConfig) {
		String tmpString = "";
		
		/* Attempt to get the proxy properties */
		tmpString = getPropertyDefault(props, C_HTTPUSEPROXY, proxyConfig.getHttpuseproxyString());
		// Only a resolved value of TRUE, in any case, enters this block; otherwise the ProxyConfig
		// built from the command line is kept as it is.
		if( tmpString.toUpperCase().compareTo(C_TRUE) == 0 ) {
			proxyConfig.setHttpuseproxy(true);
			proxyConfig.setHttpproxyprotocol(getPropertyDefault( props, C_HTTPPROXYPROTOCOL, proxyConfig.getHttpproxyprotocol()));
			proxyConfig.setHttpproxyhost(getPropertyDefault(props, C_HTTPPROXYHOST, proxyConfig.getHttpproxyhost()));
			proxyConfig.setHttpproxyport(getPropertyDefault(props, C_HTTPPROXYPORT, proxyConfig.getHttpproxyport()));
			// Proxy user credentials are read only when the proxy itself is enabled in this block.
			tmpString = getPropertyDefault(props, C_HTTPUSEPROXYUSER, proxyConfig.getHttpuseproxyuserString());
			if( tmpString.toUpperCase().compareTo(C_TRUE) == 0 ) {
				proxyConfig.setHttpuseproxyuser(true);
				proxyConfig.setHttpproxyuser(getPropertyDefault(props, C_HTTPPROXYUSER, proxyConfig.getHttpproxyuser()));
				proxyConfig.setHttpproxypassword(getPropertyDefault(props, C_HTTPPROXYPASSSWORD, proxyConfig.getHttpproxypassword()));
			}
			proxyConfig.logProxyConfig();
		}
	}
 
	/**
	 * Refuses to run while the lock file exists, unless it is stale. The file is then opened and
	 * locked with tryLock, which returns null instead of waiting when another process holds the
	 * lock, and the constructor's IllegalStateException ends the run before any mode starts.
	 */
	public void applock() throws IOException{
		/* Check and lock application */
		lockFile= new File(pathLockFile);
		if(lockFile.exists()) {
	    	    long lockmodified = lockFile.lastModified();
		    long now = System.currentTimeMillis();
		    // A lock is stale only when -kt gave a positive timeout and the file is older than
		    // that. For example, with -kt 600 a file last modified 700 seconds ago is ignored and
		    // touched, while the default -1 makes any existing lock fatal.
		    if(!(locktimeout>0 && lockmodified+(locktimeout*1000)<now)) {
			    String msg = "ERROR: LockFile exisits - cannot run: "+pathLockFile;
			    LOGGER.error(msg);
			    throw new IllegalStateException(msg);
		    } else {
			    LOGGER.info("Lock timeout is greater than expected - IGNORING OLD LOCK, touching lockfile!");
			    // Touching sets the modified time to now, so the file no longer looks stale to
			    // another instance while this one runs.
			    if (!lockFile.setLastModified(now)) {
			    	String msg = "ERROR: LockFile exisits - unable to touch: "+pathLockFile;
		    	    LOGGER.error(msg);
			    throw new IllegalStateException(msg);
			    }
		    }
		}
		// FileOutputStream creates or truncates the file; the stream stays open in appLockStream
		// because closing its channel would release the lock.
		appLockStream = new FileOutputStream(lockFile);
		appLock=appLockStream.getChannel().tryLock();
		if(appLock==null) {
			throw new IllegalStateException("ERROR: Unable to obtain filelock: "+pathLockFile);
		}
		LOGGER.debug("Application run is locked with filelock: {}", pathLockFile);
	}
	/**
	 * Release application lock.
	 * @throws IOException
	 */
	public void applockRelease() throws IOException {
		// Assumes applock succeeded, since appLock and appLockStream are set only there. The lock
		// is released and the stream closed first, so the file is no longer held open when it is
		// deleted.
		appLock.release();
		appLockStream.flush();
		appLockStream.close();
		if(!lockFile.setWritable(true)) {
			LOGGER.warn("AppFileLock is not writable!");
		}
		// deleteIfExists returns false if the file vanished in between; that case is reported as
		// an error only when exists returned true just before.
		if(lockFile.exists() && !Files.deleteIfExists(Paths.get(lockFile.getAbsolutePath()))) {
			LOGGER.error("Unable to delete lock file!");
		}
	}
	/**
	 * Checks command line for simple arguments, starting the application.
	 * @param line Command line
	 */
	public void initGetSimpleParameters(CommandLine line) {
		// -v exits with status 0 without printing anything here; main has already logged the
		// version line before calling init.
		if(line.hasOption(C_VERSION)) {
			System.exit(0);
		}
 
	    // Help prints usage with the header and footer and exits with status 0 before any lock is
	    // taken or properties are read.
	    if( line.hasOption( C_HELP ) ) {
	    	HelpFormatter formatter = new HelpFormatter();
	    	formatter.printHelp( "InvoiceReceiver", C_HELP_HEADER, options, C_HELP_FOOTER);
	    	System.exit(0);
	    } else {
	    	LOGGER.info("use -h or --help for usage");
	    }
	    
	    if(line.hasOption(C_CONFIG)){	
	    	propertiesPath = line.getOptionValue(C_CONFIG);
	    	LOGGER.info("PropertiesPath: {}", propertiesPath);
	    }
	    
	    if(line.hasOption(C_DISABLEPROP)){
	    	loadProperties = false;
	    }
		if(line.hasOption(C_SERVICEURL)){
			serviceUrl = line.getOptionValue(C_SERVICEURL);
			LOGGER.info("ServiceURL: {}", serviceUrl);
		}
		if(line.hasOption(C_LOCKFILE)){	
			pathLockFile = line.getOptionValue(C_LOCKFILE);
	    	LOGGER.info("LockFilePath: {}", pathLockFile);
	    }
		// Non-numeric -kt text throws NumberFormatException out of init.
		if(line.hasOption(C_LOCKTIMEOUT)){	
			locktimeout = Integer.parseInt(line.getOptionValue(C_LOCKTIMEOUT));
	    	LOGGER.info("LockFile Timeout (secs): {}", locktimeout);
	    }
		if(line.hasOption(C_H2DATABASE)) {
			h2database = line.getOptionValue(C_H2DATABASE);
			LOGGER.info("H2Database location: {}", h2database);
		}
		if(line.hasOption(C_H2DBUSER)) {
			h2user = line.getOptionValue(C_H2DBUSER);
			LOGGER.info("H2User: {}", h2user);
		}
		// The password value is stored but never written to the log.
		if(line.hasOption(C_H2DBPASWD)) {
			h2passwd = line.getOptionValue(C_H2DBPASWD);
			LOGGER.info("H2Database password: <suppressed>");
		}
		if(line.hasOption(C_H2DBDONTCREATE)) {
			h2dontcreate = true;
			LOGGER.info("H2DontCreate: {}", h2dontcreate);
		}
		
		if(line.hasOption(C_H2AUTOQUERY)) {
			h2autoquery = line.getOptionValue(C_H2AUTOQUERY).equalsIgnoreCase(C_TRUE);
			LOGGER.info("H2AutoQuery: {}",h2autoquery);
		}

    
		if(line.hasOption(C_TOKENTEST)){	
	    	testonly = true;
	    	LOGGER.info("Token test mode selected.");    	
	    }

		// The value after -T is the tax number that main later prints the lookup result for.
		if(line.hasOption(C_TAXNUMBER)){
			taxnumberonly = true;
			taxnumbertoquery = line.getOptionValue(C_TAXNUMBER);
	    	LOGGER.info("Taxnumber Query mode selected.");    	
	    } 
		
		if(line.hasOption(C_WEBSERVER)){	
	    	webserveronly = true;
	    	LOGGER.info("Webserver mode selected.");    	
	    }
		
		// Non-numeric -P text throws out of init; a non-empty webserverport property read later
		// replaces this value.
		if(line.hasOption(C_WEBSERVERPORT)){	
	    	webserverport = Integer.parseInt(line.getOptionValue(C_WEBSERVERPORT));
	    	LOGGER.info("Webserver port configured: {}", webserverport);    	
	    }
		
		if(line.hasOption(C_SINGLEQUERY)) {
			singleQueryMode = true;
			LOGGER.info("Single InvoiceReceiver Query mode selected");
		}
		
		// The -IN and -IT values are read only together with -I; a missing one is an empty string,
		// and when both are empty an error is logged, but the mode still runs.
		if(line.hasOption(C_SPECINVOICEQUERY)) {
			specInvoiceMode	= true;
			specInvoiceInvNo= line.getOptionValue(C_SPECINVOICEQUERYINVOICENO, "");
			specInvoiceTaxNo= line.getOptionValue(C_SPECINVOICEQUERYTAXNO, "");
			if(specInvoiceInvNo.isEmpty() && specInvoiceTaxNo.isEmpty()) {
				LOGGER.error("Specific invoice query mode selected, but neither invoice number nor tax mumber provided!");
			}
			LOGGER.info("Spec Invoice Query mode: InvoiceNo:={}, TaxNo:={}", specInvoiceInvNo, specInvoiceTaxNo);
		}

		/* Replay mode: query invoices from past days */
		if(line.hasOption(C_REPLAYDAYSBACK)) {
			// Replay mode is selected by -RB alone; -RP then defaults to 3600 seconds and -RE to
			// the current time minus queryOffset.
			replayMode = true;
			replayDaysBack = Integer.parseInt(line.getOptionValue(C_REPLAYDAYSBACK));
			
			if(line.hasOption(C_REPLAYPERIOD)) {
				replayPeriod = Integer.parseInt(line.getOptionValue(C_REPLAYPERIOD));
			}
			
			if(line.hasOption(C_REPLAYDATEEND)) {
				// The end date is parsed as xsd:dateTime and stored as whole seconds since 1970,
				// the unit replayQuery and queryTimeRange use.
				Calendar cal = DatatypeConverter.parseDateTime(line.getOptionValue(C_REPLAYDATEEND));
				replayDateEnd = cal.getTime().getTime() / 1000L;
			}
			
			LOGGER.info("Replay mode: {} days back, {}s periods, end: {}", 
				replayDaysBack, replayPeriod, replayDateEnd != null ? new Date(replayDateEnd * 1000L) : "now");
		}


		
	}
	/**
	 * Initialize command line parameters for HTTP proxy.
	 * @param line Command line.
	 * @throws InvoiceReceiverException Invalid proxy protocol.
	 */
	public void initGetSimpleParametersProxy(CommandLine line) throws InvoiceReceiverException {
		// Defaults are protocol http, host localhost, port 3128, empty user and null password; a
		// new ProxyConfig is built even when no proxy option is given, so proxyConfig is set once
		// this method returns.
		boolean httpuseproxy = false;
		boolean httpuseproxyuser = false;
		String httpproxyprotocol = "http";
		String httpproxyhost = "localhost";
		String httpproxyport = "3128";
		String httpproxyuser = "";
		String httpproxypassword = null;
		
		
		if(line.hasOption( C_HTTPUSEPROXY ) ) {
			httpuseproxy = true;
			LOGGER.info("Enabling http proxy");
		} 
		// -x also turns the proxy on, so -p is not needed with it.
		if(line.hasOption(C_HTTPUSEPROXYUSER)) {
			httpuseproxyuser = true;
			httpuseproxy = true;
			LOGGER.info("Enabling http proxy user authentication");
		}
		if(line.hasOption(C_HTTPPROXYPROTOCOL)) {
			httpproxyprotocol = line.getOptionValue(C_HTTPPROXYPROTOCOL,httpproxyprotocol);
			// The check is case-sensitive, so HTTP is rejected; the exception leaves init and
			// stops start-up.
			if(!(httpproxyprotocol.equals("http")||httpproxyprotocol.equals("https"))) {
				throw new InvoiceReceiverException("Invalid proxy protocol: "+httpproxyprotocol);
			}
		}
		if(line.hasOption(C_HTTPPROXYHOST)) {
			httpproxyhost = line.getOptionValue(C_HTTPPROXYHOST, httpproxyhost);
		}
		if(line.hasOption(C_HTTPPROXYPORT)) {
			httpproxyport = line.getOptionValue(C_HTTPPROXYPORT,httpproxyport);
		} 
		if(line.hasOption(C_HTTPPROXYUSER)) {
			httpproxyuser = line.getOptionValue(C_HTTPPROXYUSER, httpproxyuser);
		}
	    if(line.hasOption(C_HTTPPROXYPASSSWORD)){	
			httpproxypassword = line.getOptionValue(C_HTTPPROXYPASSSWORD,httpproxypassword);
		}
		proxyConfig = new ProxyConfig(httpuseproxy, httpuseproxyuser, httpproxyprotocol, httpproxyhost, httpproxyport, httpproxyuser, httpproxypassword);
	}
	/**
	 * Helper method to convert a file to String.
	 * @param filename Filename of input file
	 * @return String File contents as string
	 * @throws IOException
	 */
	public static String fileToString(String filename) throws IOException {
		// readLine drops line terminators, so lines are joined with no separator: a file holding a
		// and b on two lines yields ab. Read errors are logged and whatever was read so far is
		// returned, so a missing file gives an empty string instead of an exception.
		StringBuilder builder = new StringBuilder();
		try (BufferedReader reader = new BufferedReader(new FileReader(filename))) {

	        String line;
	        while ((line = reader.readLine()) != null) {
	            builder.append(line);
	        }
        } catch (Exception e) {
        	LOGGER.error("ERROR: Reading file: {}",e.getMessage());
        }
        return builder.toString();
	}
	/**
	 * Query taxnumber of company. 
	 * @param paramTaxNumber Tax number to query
	 * @param timeOutConnection Connection timeout msecs
	 * @param timeOutSocket Socket timeout msecs
	 * @return JSONObject Object containing taxpayer data
	 * @throws XPathExpressionException
	 * @throws ParserConfigurationException
	 * @throws TransformerFactoryConfigurationError
	 * @throws TransformerException
	 * @throws IOException
	 * @throws SAXException
	 * @throws InvoiceReceiverException
	 */
	public JSONObject queryTaxNumber(String paramTaxNumber, int timeOutConnection, int timeOutSocket) 
			throws XPathExpressionException, ParserConfigurationException, TransformerFactoryConfigurationError, TransformerException, IOException, SAXException, InvoiceReceiverException {
		
		// Uses the timeouts passed in rather than the fields; the result is the taxPayerData entry
		// of the returned map, null when that entry is absent.
		Map<String,Object> retMap=NavRestHandler.queryTaxpayer(serviceUrl, interfaceid, userkeydata, softwaredata, proxyConfig, paramTaxNumber, timeOutConnection, timeOutSocket);
		return (JSONObject) retMap.get("taxPayerData");
	}
	
	/**
	 * 
	 * @param paramMode
	 * @param paramPage
	 * @param paramDirection Direction. INBOUND or OUTBOUND
	 * @param paramDateFrom
	 * @param paramDateTo
	 * @param paramDateTimeFrom
	 * @param paramDateTimeTo
	 * @param paramOriginalInvoiceNumber
	 * @param paramSupplierTaxNumber
	 * @return JSONObject Object containging the query result
	 * @throws XPathExpressionException
	 * @throws ParserConfigurationException
	 * @throws TransformerFactoryConfigurationError
	 * @throws TransformerException
	 * @throws IOException
	 * @throws SAXException
	 * @throws InvoiceReceiverException
	 */
	public JSONObject queryInvoiceDigest(String paramMode, int paramPage, String paramDirection,
		String paramDateFrom, String paramDateTo, String paramDateTimeFrom,
							  String paramDateTimeTo, String paramOriginalInvoiceNumber, String paramSupplierTaxNumber) 
			throws XPathExpressionException, ParserConfigurationException, TransformerFactoryConfigurationError, TransformerException, IOException, SAXException, InvoiceReceiverException {
		
		// Connection settings and both timeouts come from fields set in init; the caller controls
		// paging through paramPage, and the whole result map is wrapped into a JSONObject that
		// queryTimeRange reads as navResp and invoiceList.
		Map<String,Object> retMap=NavRestHandler.queryInvoiceDigest(
				serviceUrl, interfaceid, userkeydata, softwaredata, proxyConfig, paramMode, paramPage, paramDirection, paramDateFrom, paramDateTo,
				paramDateTimeFrom, paramDateTimeTo, paramOriginalInvoiceNumber, paramSupplierTaxNumber,
				timeOutConnection, timeOutSocket);
		return new JSONObject(retMap);
	}
	
	/**
	 * Query invoice details method
	 * @param invoiceId
	 * @param direction Direction. INBOUND or OUTBOUND
	 * @param batchIndex
	 * @param supplierTaxNo
	 * @param timeOutConnection Connection timeout for NAV requests
	 * @param timeOutSocket Socket timeout for NAV responses
	 * @return JSONObject with query response data
	 * @throws XPathExpressionException
	 * @throws ParserConfigurationException
	 * @throws TransformerFactoryConfigurationError
	 * @throws TransformerException
	 * @throws IOException
	 * @throws SAXException
	 */
	public JSONObject querySingleInvoice(String invoiceId, String direction, Integer batchIndex, String supplierTaxNo, int timeOutConnection, int timeOutSocket)
			throws XPathExpressionException, ParserConfigurationException, TransformerFactoryConfigurationError, TransformerException, IOException, SAXException {
			
		// Builds the request from the same shared fields as the other queries, but takes the
		// timeouts from the arguments.
		Map<String,Object> retMap=NavRestHandler.querySingleInvoice(
				serviceUrl, interfaceid, userkeydata, softwaredata, proxyConfig, invoiceId, direction, batchIndex, supplierTaxNo, timeOutConnection, timeOutSocket);
		return new JSONObject(retMap);
	}

	/**
	 * Method for querySpecInvoiceNo
	 * @param inVoiceNo
	 * @param supplierTaxNo
	 * @throws XPathExpressionException
	 * @throws ParserConfigurationException
	 * @throws TransformerFactoryConfigurationError
	 * @throws TransformerException
	 * @throws IOException
	 * @throws SAXException
	 */
	public void querySpecInvoiceNo(String inVoiceNo, String supplierTaxNo) throws XPathExpressionException, ParserConfigurationException, TransformerFactoryConfigurationError, TransformerException, IOException, SAXException {
		
		// Always queries the INBOUND direction with batch index 0; the result is only logged at
		// debug level, so nothing is stored.
		JSONObject invoiceDetail = querySingleInvoice(inVoiceNo, "INBOUND",0,supplierTaxNo, this.getTimeoutConnection(), this.getTimeoutSocket());
		LOGGER.debug("InvoiceDetail: {}",invoiceDetail);
	}
	
	/**
	 * Main method to start the application
	 * @param args Command line args
	 * @throws TransformerFactoryConfigurationError
	 * @throws Exception
	 */
	public static void main(String[] args) throws TransformerFactoryConfigurationError, Exception {
		
		LOGGER.info(VERSION_STUB);
		// init must finish before applock so that a lock path given with -k is used; help and
		// version exit inside init before the lock is touched.
		final InvoiceReceiver app = new InvoiceReceiver();
		app.init(args);
		app.applock();
		
		if(app.webserveronly) {
			LOGGER.info("WebServerMode starting...");
 
			// The hook stops the scheduler if one exists, waits 200 ms and then releases the lock,
			// so the lock file is removed when the JVM is stopped from outside in web server mode.
			Runtime.getRuntime().addShutdownHook(new Thread(){
				public void run() { 
		            try {
		            	/* Shut down objects */
		            	if(app.scheduler!=null)app.scheduler.shutdown();
		                Thread.sleep(200);  
		                app.applockRelease();
		                System.out.println("Application terminates.");
		            } catch (InterruptedException e) {
		                Thread.currentThread().interrupt(); 
		                System.err.println("Unable to interrupt thread");
		            } catch (IOException e) {
						System.err.println("Unable to release lock!");
					} catch (SchedulerException e) {
						System.err.println("Unable stop sceduler lock!");
					} 
		        }
		    });
			// The scheduler is started before any job is added; Quartz runs jobs scheduled after
			// start as their triggers fire.
			app.initScheduler();
			app.scheduler.start();
			if(!app.disableInvoiceQuery) {
				// Both jobs receive this instance under the key app in their JobDataMap and fire
				// on the same cron expression from querySchedule; each is added only when its
				// disable flag is false.
				JobDetail invoiceReceiverJob = JobBuilder.newJob(InvoiceReceiverJob.class)
		                .withIdentity("invoiceReceiverJob", "InvoiceReceiverGroup1").build();
				invoiceReceiverJob.getJobDataMap().put("app", app);
				Trigger trigger = TriggerBuilder
		                  .newTrigger()
		                  .withIdentity("invoiceReceiverJobTrigger", "InvoiceReceiverGroup1")
		                  .withSchedule(CronScheduleBuilder.cronSchedule(app.querySchedule))
		                  .build();
			
				app.scheduler.scheduleJob(invoiceReceiverJob, trigger);
			}
			
			if(!app.disableInvoiceDetails) {
				JobDetail invoiceDetailQueryJob = JobBuilder.newJob(InvoiceDetailQueryJob.class)
		                .withIdentity("invoiceDetailyQueryJob", "InvoiceReceiverGroup1").build();
				invoiceDetailQueryJob.getJobDataMap().put("app", app);
				
				Trigger trigger2 = TriggerBuilder
		                  .newTrigger()
		                  .withIdentity("invoiceQueryDetailJobTrigger", "InvoiceReceiverGroup1")
		                  .withSchedule(CronScheduleBuilder.cronSchedule(app.querySchedule))
		                  .build();
				app.scheduler.scheduleJob(invoiceDetailQueryJob, trigger2);
			}
			
			 // The server receives the resolved port (-P, the property, or 8099) and this
			 // instance; startServer blocks while the server runs, and the shutdown hook above
			 // releases the lock.
			 WebServer server = new WebServer();
			 server.startServer(app.webserverport, app);
		
		} else try {
			// Every other mode closes the database connection, if one was opened, and deletes the
			// lock file however it ends, so a failed run does not block the next start.
			if(app.taxnumberonly) {
				LOGGER.info("Acquire taxNumber: {}",app.taxnumbertoquery);
				// The taxpayer data is printed as JSON text on standard output.
				System.out.println(app.queryTaxNumber(app.taxnumbertoquery, app.getTimeoutConnection(), app.getTimeoutSocket()));
			} else if(app.testonly) {
				LOGGER.info("Acquire NAV exchange token...");
				try {
					// Failures are only logged at warn level with the root cause message, and the run
					// then ends normally through the shared cleanup.
					String token = app.navexchagetoken.getExchangeToken(app.serviceUrl, app.interfaceid, app.userkeydata, app.softwaredata, true, app.proxyConfig, app.getTimeoutConnection(), app.getTimeoutSocket());
					LOGGER.info("NAV Exchangetoken succesfully acquired: {}",token);
				} catch (Exception e) {
					LOGGER.warn("ERROR: Getting NAV exchangetoken: {}",ExceptionUtils.getRootCauseMessage(e));
				}
			} else if(app.specInvoiceMode) {
				LOGGER.info("Acquire Spec Invoice Query mode...");
				app.querySpecInvoiceNo(app.specInvoiceInvNo, app.specInvoiceTaxNo);
			} else if(app.replayMode) {
				LOGGER.info("Replay mode started");
				try {
					// Replay uses the direction from configuration, INBOUND unless the direction
					// property says otherwise.
					app.replayQuery(app.replayDaysBack, app.replayPeriod, app.replayDateEnd, app.getDirection());
					LOGGER.info("Replay mode completed");
				} catch (Exception e) {
					LOGGER.error("Replay mode failed: {}", e.getMessage());
					throw e;
				}
			} else if (app.singleQueryMode) {
				LOGGER.info("SingleInvoceQuery starts");
				// In this mode both jobs run only when invoice query is enabled, because the details
				// job sits inside the same check.
				if(!app.disableInvoiceQuery) {
					app.initScheduler();
					app.scheduler.start();
					if(!app.disableInvoiceQuery) {
						JobDetail invoiceReceiverJob = JobBuilder.newJob(InvoiceReceiverJob.class)
					                .withIdentity("invoiceReceiverJob", "InvoiceReceiverGroup1").build();
						invoiceReceiverJob.getJobDataMap().put("app", app);
						// startNow with repeat count 1 and a very long interval makes the job fire
						// once at once; the scheduler is shut down below long before a second firing
						// is due.
						Trigger trigger = TriggerBuilder
					                  .newTrigger()
					                  .withIdentity("invoiceReceiverJobTrigger", "InvoiceReceiverGroup1")
					                  .startNow()
					                  .withSchedule(SimpleScheduleBuilder
					                		  .simpleSchedule()
					                		  .withIntervalInSeconds(99999999)
					                		  .withRepeatCount(1))
					                  .build();
						app.scheduler.scheduleJob(invoiceReceiverJob, trigger);
						// The 5-second pause gives Quartz time to start the job before polling.
						// Checking getCurrentlyExecutingJobs every second then waits until the job
						// finishes, so the details job starts only after the invoice query has ended.
						Thread.sleep(5000);
						while(!app.scheduler.getCurrentlyExecutingJobs().isEmpty()) Thread.sleep(1000);
					}
				
					if(!app.disableInvoiceDetails) {
						JobDetail invoiceDetailQueryJob = JobBuilder.newJob(InvoiceDetailQueryJob.class)
				                .withIdentity("invoiceDetailyQueryJob", "InvoiceReceiverGroup1").build();
						invoiceDetailQueryJob.getJobDataMap().put("app", app);
					
						Trigger trigger2 = TriggerBuilder
				                  .newTrigger()
				                  .withIdentity("invoiceQueryDetailJobTrigger", "InvoiceReceiverGroup1")
				                  .withSchedule(SimpleScheduleBuilder
				                		  .simpleSchedule()
				                		  .withIntervalInSeconds(99999999)
				                		  .withRepeatCount(1))
				                  .build();
						// No startNow is set here, and TriggerBuilder then uses the current time as
						// the start, so this job also fires at once.
						app.scheduler.scheduleJob(invoiceDetailQueryJob, trigger2);
						Thread.sleep(5000);
						while(!app.scheduler.getCurrentlyExecutingJobs().isEmpty()) Thread.sleep(1000);
					}
					// The loops above have already waited for the running jobs, so shutting down here
					// does not cut a job short.
					app.scheduler.shutdown();
				}
			}
		} finally {
			/* Shut down objects */
			if(app.dbhandler!=null)app.dbhandler.connClose();
			app.applockRelease();
		}
		LOGGER.info("Application terminates.");
	}

	/**
	 * Replay query: query invoices from a past period divided into smaller chunks
	 * @param daysBack Number of days back to query
	 * @param periodSeconds Length of each query period in seconds
	 * @param dateEnd End date for the query (optional, defaults to now)
	 * @param direction Direction: INBOUND or OUTBOUND
	 * @throws Exception
	 */
	public void replayQuery(int daysBack, int periodSeconds, Long dateEnd, String direction) throws Exception {
		// With no -RE value the window ends queryOffset seconds before now; all values here are
		// seconds since 1970.
		long endTime = dateEnd != null ? dateEnd : System.currentTimeMillis() / 1000L - queryOffset;
		// For example, 2 days back gives a window of 2*24*3600 = 172800 seconds.
		long startTime = endTime - (daysBack * 24 * 3600L);

		// For example, 1 day with 7000-second periods gives 86400/7000 = 12.34, rounded up to 13
		// intervals; this number is used only for progress logging.
		int totalIntervals = (int) Math.ceil((double) (endTime - startTime) / periodSeconds);
		int completedIntervals = 0;
		int totalNewInvoices = 0;

		LOGGER.info("Replay query: {} to {}, {} intervals",
			new Date(startTime * 1000L),
			new Date(endTime * 1000L),
			totalIntervals);

		// Math.min clips the last chunk: in that example the 13th chunk starts 84000 seconds into
		// the window and covers only 2400 seconds. A daysBack of 0 gives an empty window and no
		// requests.
		for (long currentStart = startTime; currentStart < endTime; currentStart += periodSeconds) {
			long currentEnd = Math.min(currentStart + periodSeconds, endTime);

			// Each chunk is independent: an exception is logged and the loop moves on, so
			// completedIntervals counts only successful chunks and the final log can show fewer
			// than totalIntervals.
			try {
				int[] results = queryTimeRange(currentStart, currentEnd, direction);
				int parsedInvoices = results[0];
				int newInvoices = results[1];
				totalNewInvoices += newInvoices;
				completedIntervals++;

				if (newInvoices > 0 || parsedInvoices > 0) {
					LOGGER.info("Replay progress: {}/{} intervals completed ({} processed, {} new in this interval, {} total new)",
						completedIntervals, totalIntervals, parsedInvoices, newInvoices, totalNewInvoices);
				} else {
					LOGGER.info("Replay progress: {}/{} intervals completed ({} processed, {} new in this interval, {} total new)",
						completedIntervals, totalIntervals, parsedInvoices, newInvoices, totalNewInvoices);
				}
			} catch (Exception e) {
				LOGGER.error("Error in replay interval {} to {}: {}",
					new Date(currentStart * 1000L),
					new Date(currentEnd * 1000L),
					e.getMessage());
				// Continue with next interval instead of failing entire replay
			}
		}

		LOGGER.info("Replay completed: {} new invoices found in {} intervals", totalNewInvoices, completedIntervals);
	}

	/**
	 * Query a specific time range
	 * @param startTime Start time in seconds since epoch
	 * @param endTime End time in seconds since epoch
	 * @param direction Direction: INBOUND or OUTBOUND
	 * @return int[] array: [total invoices parsed, new invoices found]
	 * @throws Exception
	 */
	private int[] queryTimeRange(Long startTime, Long endTime, String direction) throws Exception {
		// Query by insert date
		String paramMode = "insDate";
		// Pages start at 1; the do-while below always sends at least one request per chunk.
		Integer paramPage = 1;
		String paramDateFrom = null;
		String paramDateTo = null;
		String paramOriginalInvoiceNumber = null;
		String paramSupplierTaxNumber = null;

		// Use DateTimeFrom and DateTimeTo for INSERT_DATE mode with millisecond precision
		TimeZone tz = TimeZone.getTimeZone("UTC");
		// A new formatter per call, set to UTC with a literal Z, formats the instants in UTC
		// whatever the JVM time zone is.
		DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"); // Quoted Z to force literal
		df.setTimeZone(tz);

		// With chunk boundaries at second 3600, one chunk ends at 3600.000 and the next starts at
		// 3600.001, so an invoice stamped exactly on the boundary falls into one chunk only.
		String paramDateTimeFrom = df.format(new Date((startTime * 1000L)+1)); // add a millisec. to avoid overlap
		String paramDateTimeTo = df.format(new Date(endTime * 1000L));

		LOGGER.debug("QueryTimeRange From:={}, To:={}", paramDateTimeFrom, paramDateTimeTo);
		int parsedInvoices = 0;
		int newInvoices = 0;
		int availablePage = 0;
		
		// Each round fetches one page, and the availablePage value of the latest response decides
		// whether the next page is requested.
		do {
			JSONObject digestResult = queryInvoiceDigest(
				paramMode, paramPage, direction,
				paramDateFrom, paramDateTo,
				paramDateTimeFrom, paramDateTimeTo,
				paramOriginalInvoiceNumber, paramSupplierTaxNumber);
		
		JSONObject navResp = digestResult.getJSONObject("navResp");
		// A response without availablePage aborts this chunk with InvoiceReceiverException, which
		// replayQuery logs before moving to the next chunk.
		if (!navResp.has("availablePage"))
			throw new InvoiceReceiverException("Unable to find availablePage at NAV Response!");
		
		// availablePage arrives as a string; if it is 0 or 1, the loop stops after the first page.
		availablePage = Integer.parseInt(navResp.getString("availablePage"));
		navResp.getString("requestId");
		
		JSONArray invoiceList = digestResult.getJSONArray("invoiceList");
		
		// parsedInvoices and newInvoices add up across all pages of the chunk, not per page.
		for (int i = 0; i < invoiceList.length(); i++) {
			JSONObject invoice = invoiceList.getJSONObject(i);
			String invoiceNumber = invoice.getString("invoiceNumber");
			String supplierTaxNumber = invoice.getString("supplierTaxNumber");
			LOGGER.debug("Found invoicenumber / taxno: {} / {}", invoiceNumber, supplierTaxNumber);
			
			// An invoice counts as known when getInvoiceTaxNoBase returns a positive value for the
			// pair of invoice number and supplier tax number; known invoices are skipped but still
			// counted as parsed.
			if (getDbHandler().getInvoiceTaxNoBase(invoiceNumber, supplierTaxNumber) > 0L) {
				LOGGER.debug("Invoicenumber already found: {} / {}", invoiceNumber, supplierTaxNumber);
			} else {
				// The id of the new row drives updateF55IR001SetNulls and the optional UPMJ
				// update, so both must run after the insert.
				long id = getDbHandler().insertNewInvoice(invoice, getJdenumbermultiplicator(), this);
				getDbHandler().updateF55IR001SetNulls(id);
				LOGGER.info("Invoicenumber registered: {} / {}", invoiceNumber, supplierTaxNumber);
				newInvoices++;
				
				/* FeatureUPMJ */
				if(getFeatureUPMJ()) {
					// The value is (year - 1900) * 1000 + day of year, taken from the local date;
					// for example, year offset 124 and day 32 give 124032.
					LocalDate now = LocalDate.now();
					int upmjYear = now.getYear()-1900;
					int upmjDate = now.getDayOfYear();
					String upmj = String.valueOf(upmjYear * 1000 + upmjDate);
					getDbHandler().updateF55IR001UPMJ(id, upmj);
				}
			}
			parsedInvoices++;
		}
		// The page counter advances only after every invoice on the current page has been handled.
		paramPage++;
		} while (paramPage <= availablePage);
		
		// One query record per chunk stores the start second, the chunk length in seconds, the
		// parsed count over all pages, a REPLAY- request id from the current milliseconds, the
		// offset, the taxnumber property and the direction. It is written only after every page
		// has succeeded.
		getDbHandler().insertNewInvoiceQuery(
			startTime,
			(int)(endTime - startTime),
			parsedInvoices,
			"REPLAY-" + System.currentTimeMillis(), // requestId for replay
			queryOffset,
			props.getProperty("taxnumber"),
			direction);
		
		// Index 0 holds the invoices seen on all pages and index 1 the newly inserted ones;
		// replayQuery reads them in this order.
		return new int[]{parsedInvoices, newInvoices};
	}
}
