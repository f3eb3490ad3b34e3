/*
 * Stores and tracks invoice query data in a JDBC database that is either H2 or Oracle, chosen by
 * the class name of the live connection. The constructor opens a single shared connection, and
 * every method reuses it. When allowed, the constructor also creates the H2 schema or checks that
 * the Oracle schema exists. Query runs are logged per tax number in invoicequeries, so the next
 * run can resume from the last end time. Invoice headers are inserted with status HEAD. Workers
 * then claim them with a timed UUID lock (status QUERY), and the detail step fills in VAT lines,
 * invoice lines and flags (status DETAIL). A few methods also update rows of F55IR001, keyed by
 * ivukid.
 */
package com.renvidor.navonline;

import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DatabaseHandler {

    /**
     * First letter of the outbound direction, compared case-insensitively in
     * _adjustTaxNoWithDirection; outbound tax numbers get this letter plus an underscore as a prefix.
     */
    private final static String C_OUTBOUND = "O";
    /**
     * Class-name prefix of the Oracle connection; it selects the Oracle variants of the SQL
     * throughout the class.
     */
    private final static String C_ORACLE_JDBC = "oracle.jdbc";

    private final static Logger LOGGER = LoggerFactory.getLogger(DatabaseHandler.class);

    /**
     * Lock window in seconds. An invoice in status QUERY whose detailQueryTs is older than now
     * minus this value may be picked and locked again.
     */
    private final static int C_INVOICEQUERYDELAY = 60;

    private final static String C_INVOICEQUERYPCS = "40";

    
    // local usage
    private double vatDividerBugFix = 0.0;
    
    // internals
    private String dbpath = null;
    /**
     * The single shared connection. It is opened by setDbpath/connOpen and used by every query
     * method without a null check, except the two insert methods.
     */
    private Connection conn = null;
    private String dbuser = null;
    private String dbpassword = null;
    /**
     * Selects how the raw INVOICENUMBER bytes are decoded in getInvoiceById: 1 UTF-8, 2 UTF-16BE,
     * 3 UTF-16LE, 4 ISO-8859-1, 5 US-ASCII; 0 or any other value uses the platform default
     * charset.
     */
    private int dbCharsetEncoding = 0;
    
        
    private final static String C_TABLENAME_INVOICEQUERIES = "INVOICEQUERIES";
    
    /**
     * The table name is compared exactly as stored in all_tables, so the bound name must be upper
     * case.
     */
    private final static String C_QUERYTABLEEXISTS_ORA = "SELECT 1 from all_tables WHERE table_name=?";
    
    // H2 table definitions
    private final static String C_TBL_INVOICEQUERIES_H2 = "CREATE TABLE IF NOT EXISTS invoicequeries ( id bigint auto_increment primary key, "
            + "starttime_ts bigint, starttime nvarchar(50), querystep bigint,endtime_ts bigint, "
            + "endtime nvarchar(50), querytime_ts bigint, querytime nvarchar(50), newinvoices int default 0, "
            + "requestId nvarchar(50), taxno nvarchar(20))";   
    /**
     * Supports finding recent queries by start time and tax number.
     */
    private final static String C_TBL_IQ_I1_H2 = "CREATE INDEX IF NOT EXISTS REQINV_I1 ON invoicequeries (starttime_ts desc, taxno)";
    /**
     * Supports the lookup by requestId that insertNewInvoiceQuery uses to recover the inserted id.
     */
    private final static String C_TBL_IQ_I2_H2 = "CREATE INDEX IF NOT EXISTS REQINV_I2 ON invoicequeries (requestId desc, id)";
    
    private final static String C_TBL_INVOICES_H2 = "CREATE TABLE IF NOT EXISTS invoices ( "
            + "id bigint auto_increment default on null primary key, "
            + "direction nvarchar(10), "
            + "invoiceNumber nchar(50), "
            + "originalInvoiceNumber nvarchar(50), "
            + "invoiceOperation nvarchar(20), "
            + "invoiceCategory nvarchar(20), "
            + "invoiceIssueDate date, "
            + "supplierTaxNumber nvarchar(15), "
            + "supplierName nvarchar(512), "
            + "customerTaxNumber nvarchar(15), "
            + "customerGroupTaxNumber nvarchar(15), "
            + "customerName nvarchar(512), "
            + "paymentMethod nvarchar(20), "
            + "paymentDate date, "
            + "invoiceAppearance nvarchar(20), "
            + "source nvarchar(8), "
            + "invoiceDeliveryDate date, "
            + "currency nvarchar(3), "
            + "invoiceNetAmount decimal(29,9), "
            + "invoiceNetAmountHUF decimal(29,9), "
            + "invoiceVatAmount decimal(29,9), "
            + "invoiceVatAmountHUF decimal(29,9), "
            + "transactionId nchar(60), "
            + "index smallint, "
            + "insDate nvarchar(50), "
            + "queryStatus nvarchar(10), "
            + "cashAccountingIndicator char(1), "
            + "individualExemption char(1), "
            + "invoiceLockStatus char(1), "
            + "smallBusinessIndicator char(1), "
            + "exchangeRate decimal(29,9), "
            + "detailQueryUUID char(36), "
            + "detailQueryTS bigint)";   
    
    /**
     * Serves the duplicate check by invoice number and supplier tax number in getInvoice.
     */
    private final static String C_TBL_INVS_I1_H2 = "CREATE INDEX IF NOT EXISTS INVS_I1 ON invoices (invoiceNumber, supplierTaxNumber, id);";
    private final static String C_TBL_INVS_I2_H2 = "CREATE INDEX IF NOT EXISTS INVS_I2 ON invoices (insDate, id);";
    private final static String C_TBL_INVS_I3_H2 = "CREATE INDEX IF NOT EXISTS INVS_I3 ON invoices (queryStatus, id);";
    
    private final static String C_TBL_INVOICES_VAT_H2 = "CREATE TABLE IF NOT EXISTS invoicevat "
            + "(id bigint auto_increment primary key, "
            + "invoiceid bigint, "
            + "vatlineid smallint, "
            + "vattype nvarchar(10), "
            + "vatpct decimal(15,3), "
            + "vatRateNetAmount decimal(29,9), "
            + "vatRateVatAmount decimal(29,9), "
            + "vatRateGrossAmount decimal(29,9) "            
            + ")";  
    private final static String C_TBL_INVS_VAT_I1_H2 = "CREATE INDEX IF NOT EXISTS INVS_VAT_I1 ON invoicevat (invoiceid, vatlineid, id);";

    private final static String C_TBL_INVOICELINES_H2 = "CREATE TABLE IF NOT EXISTS invoicelines "
            + "(pid bigint, "
            + "lineNumber int, "
            + "lineDescription nvarchar(200), "
            + "quantity decimal(29,9), "
            + "unitOfMeasure nvarchar(40), "
            + "unitPrice decimal(29,9), "
            + "lineNetAmount decimal(29,9), "
            + "lineNetAmountHUF decimal(29,9), "
            + "lineVatAmount decimal(29,9), "
            + "lineVatAmountHUF decimal(29,9), "
            + "lineGrossAmount decimal(29,9), "
            + "lineGrossAmountHUF decimal(29,9), "
            + "advanceIndicator boolean, "
            + "vatPercentage nvarchar(10))";

    /**
     * The interface table the F55IR001 updates write to, keyed by ivukid.
     */
    private final static String C_TBL_F55IR001_H2 = "CREATE TABLE IF NOT EXISTS F55IR001 "
            + "(ivukid bigint primary key, "
            + "IV55DMDID bigint, "
            + "IVXREFID nchar(10), "
            + "IVBCGC nchar(10), "
            + "IVICBI bigint, "
            + "IVYCRR decimal(15,3), "
            + "IVODSEQTM bigint, "
            + "IVGS3A nchar(10), "
            + "IVUSER nchar(10), "
            + "IVPID nchar(10), "
            + "IVUPMJ int, "
            + "IVUPMT int)";

    
    
    /**
     * Ten placeholders, bound in column order by insertNewInvoiceQuery.
     */
    private final static String C_INS_INVOICEQUERIES = "INSERT INTO invoicequeries "
            + "(starttime_ts, starttime, querystep, endtime_ts, "
            + "endtime, querytime_ts, querytime, newinvoices, requestId, taxno) "
            + "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
            
    
    /**
     * H2 form: takes the row with the latest end time for the tax number.
     */
    private final static String C_GET_LASTQUERY = "SELECT TOP 1 endtime_ts, id, newinvoices "
            + " FROM invoicequeries "
            + " WHERE taxno = ? "
            + " ORDER BY endtime_ts desc";
    /**
     * Oracle form: takes the row with the highest id for the tax number rather than the latest end
     * time.
     */
    private final static String C_GET_LASTQUERY_ORA = "SELECT endtime_ts, id, newinvoices\n"
            + "  FROM invoicequeries  \n"
            + "  WHERE id IN (SELECT MAX(id) "
            + " FROM invoicequeries WHERE taxno=? )";
    private final static String C_UPD_INVOICEQUERIES = "UPDATE invoicequeries SET  newinvoices=? WHERE id = ?";    
    
    private final static String C_GET_INVOICE = "SELECT id FROM invoices WHERE invoiceNumber=? AND supplierTaxNumber=?";
    
    private final static String C_GET_INVOICE_TAXNOBASE = "SELECT id FROM invoices WHERE invoiceNumber=? AND supplierTaxNumber LIKE ?";
    
    /**
     * Twenty-five placeholders are bound by insertNewInvoice. The id is NULL so the database
     * assigns it (on H2 the id column is declared DEFAULT ON NULL for that). The trailing literals
     * give every new row status HEAD, zero flags and exchange rate, no lock UUID and a lock
     * timestamp of 0, which is always older than the lock window.
     */
    private final static String C_INS_INVOICE = "INSERT INTO invoices (id, direction, invoiceNumber, originalInvoiceNumber, invoiceOperation, invoiceCategory,"
                + " invoiceIssueDate, supplierTaxNumber, supplierName, customerTaxNumber, customerGroupTaxNumber, customerName, paymentMethod, paymentDate,"
                + " invoiceAppearance, \"SOURCE\", invoiceDeliveryDate, currency, invoiceNetAmount, invoiceNetAmountHUF, invoiceVatAmount, invoiceVatAmountHUF,"
                + " transactionId, \"INDEX\", insDate, queryStatus, cashAccountingIndicator, individualExemption, invoiceLockStatus, smallBusinessIndicator,"
                + " exchangeRate, detailQueryUUID, detailQueryTS) "
                + " VALUES (NULL, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, 'HEAD', '0', '0', '0', '0', 0, NULL, 0)";
    
    
    /**
     * Reads back the generated id after an invoicequeries insert, because the insert does not
     * request generated keys.
     */
    private final static String C_GET_ID_FROM_REQID = "SELECT id FROM invoicequeries WHERE requestid = ?";
    /**
     * Reads back the generated invoice id by transactionId after insertNewInvoice.
     */
    private final static String C_GET_ID_FROM_IVOICEID = "SELECT id FROM invoices WHERE transactionid = ?";
    
    /**
     * H2 picks at most 40 ids in id order for inbound invoices. It matches invoices not yet
     * claimed, or whose claim has expired, where the customer or group tax number starts with the
     * given prefix.
     */
    private final static String C_GET_INVOICEIDS_FOR_DETAIL_IN = "SELECT TOP 40 id FROM invoices WHERE (querystatus='HEAD' OR (querystatus='QUERY' and detailQueryTs < ? )) AND (customerTaxNumber LIKE ? OR customerGroupTaxNumber LIKE ?) "
                            +"  ORDER BY id  ";
    /**
     * Oracle equivalent that caps the result with rownum; it has no ORDER BY, so the order of the
     * 40 ids is not fixed.
     */
    private final static String C_GET_INVOICEIDS_FOR_DETAIL_IN_ORA = "SELECT id FROM invoices WHERE (querystatus='HEAD' OR (querystatus='QUERY' and detailQueryTs < ? )) "
                            + " AND (customerTaxNumber LIKE ? OR customerGroupTaxNumber LIKE ?)"
                            + " AND rownum <= 40";
    /**
     * Outbound variant for H2: matches on the supplier tax number prefix instead of the customer
     * numbers.
     */
    private final static String C_GET_INVOICEIDS_FOR_DETAIL_OUT = "SELECT TOP 40 id FROM invoices WHERE (querystatus='HEAD' OR (querystatus='QUERY' and detailQueryTs < ? )) AND supplierTaxNumber LIKE ? "
                            +"  ORDER BY id  ";
    private final static String C_GET_INVOICEIDS_FOR_DETAIL_OUT_ORA = "SELECT id FROM invoices WHERE (querystatus='HEAD' OR (querystatus='QUERY' and detailQueryTs < ? )) "
                            + " AND supplierTaxNumber LIKE ? "
                            + " AND rownum <= 40";
    

    /**
     * Writes the ivupmj value of one F55IR001 row identified by ivukid.
     */
    private final static String C_UPD_F55IR001_UMPJ = "UPDATE F55IR001 SET ivupmj=? WHERE ivukid=?";
    
    /**
     * Resets the listed F55IR001 columns to 0 or a single space and sets IVUSER and IVPID to 'IR'
     * for one ivukid.
     */
    private final static String C_UPD_F55IR001_SETNULLS = "UPDATE F55IR001 SET "
           + " IV55DMDID=0, "
           + " IVXREFID=' ', "
           + " IVBCGC=' ', "
           + " IVICBI=0, "
           + " IVYCRR=0, "
           + " IVODSEQTM=0, "
           + " IVGS3A=' ', "
           + " IVUSER='IR', "
           + " IVPID='IR', "
           + " IVUPMJ=0, "
           + " IVUPMT=0 "
           + "WHERE ivukid=?";

    /**
     * DatabaseHandler.
     * 
     * @param dbpath
     * @param dbuser
     * @param dbpassword
     * @param h2dontcreate
     * @param dbCharsetEncoding
     * @param pVatDividerBugFix
     * @throws SQLException
     */
    public DatabaseHandler(String dbpath, String dbuser, String dbpassword, 
            boolean h2dontcreate, int dbCharsetEncoding, double pVatDividerBugFix) throws SQLException {
        // Password and user must be set before setDbpath, because setDbpath immediately opens the
        // connection with them.
        this.setDbpassword(dbpassword);
        this.setDbuser(dbuser);
        this.setDbpath(dbpath);
        // Schema creation or checking needs the connection that setDbpath just opened; with
        // h2dontcreate true the schema is used as found. If it fails, the connection is closed.
        if (!h2dontcreate) {
            try {
                this.initCheckStructure();
            } catch (SQLException e) {
                this.connClose();
                throw e;
            }
        }        
        this.dbCharsetEncoding = dbCharsetEncoding;
        this.vatDividerBugFix = pVatDividerBugFix;
    }

    /**
     * getDbpath.
     * 
     * @return the dbpath
     */
    public String getDbpath() {
        return dbpath;
    }

    /**
     * getDbuser.
     * 
     * @return the dbuser
     */
    public String getDbuser() {
        return dbuser;
    }

    /**
     * setDbuser.
     * 
     * @param dbuser the dbuser to set
     */
    public void setDbuser(String dbuser) {
        this.dbuser = dbuser;
    }

    /**
     * setDbpath.
     * 
     * @param dbpath String the dbpath to set
     * @throws java.sql.SQLException
     */
    public void setDbpath(String dbpath) throws SQLException {
        this.dbpath = dbpath;
        // 1. Close existing connection 
        this.connClose();
        // 2. Open new connection
        this.conn = this.connOpen();
    }

    /**
     * getDbpassword.
     * 
     * @return the dbpassword
     */
    public String getDbpassword() {
        return dbpassword;
    }

    /**
     * setDbpassword.
     * 
     * @param dbpassword the dbpassword to set
     */
    public void setDbpassword(String dbpassword) {
        this.dbpassword = dbpassword;
    }        
    
    /**
     * connOpen.
     * 
     * @return Connection
     * @throws java.sql.SQLException
     */
    public Connection connOpen() throws SQLException {
        // The stored path is prefixed with "jdbc:", so dbpath must omit it; for example
        // "h2:./data/nav" becomes "jdbc:h2:./data/nav". The field is assigned here as well as by
        // the caller.
        this.conn = DriverManager.getConnection("jdbc:" + this.dbpath, this.getDbuser(), this.getDbpassword());
        LOGGER.info("DB connected: {}",this.dbpath);
        return this.conn;
    }
    
    /**
     * connClose.
     * 
     * @throws java.sql.SQLException
     */
    public void connClose() throws SQLException {
        // Safe to call with no open connection. If close throws, the exception propagates and the
        // field keeps the old connection.
        if (this.conn != null) {
            this.conn.close();
        }
        this.conn = null;
    }
    
    /**
     * initCheckStructure.
     * 
     * @throws SQLException 
     */
    public void initCheckStructure() throws SQLException {                
        ResultSet rs = null;
        
        // The driver is recognised from the connection implementation class name. Any driver other
        // than H2 or Oracle gets no creation or check.
        String driverName = this.conn.getClass().getName();        
        
        if (driverName.startsWith("org.h2")) {
            
            // Every statement uses IF NOT EXISTS, so running this on an existing H2 database
            // leaves tables and data unchanged.
            try ( final Statement stmt = this.conn.createStatement() ) {
                // Create tables if not exists
                stmt.execute(C_TBL_INVOICEQUERIES_H2);
                stmt.execute(C_TBL_IQ_I1_H2);
                stmt.execute(C_TBL_IQ_I2_H2);
                stmt.execute(C_TBL_INVOICES_H2);
                stmt.execute(C_TBL_INVS_I1_H2);
                stmt.execute(C_TBL_INVS_I2_H2);
                stmt.execute(C_TBL_INVS_I3_H2);
                stmt.execute(C_TBL_INVOICES_VAT_H2);
                stmt.execute(C_TBL_INVS_VAT_I1_H2);
                stmt.execute(C_TBL_INVOICELINES_H2);
                stmt.execute(C_TBL_F55IR001_H2);
            }

            LOGGER.info("Database structure initialized");

        } else if (driverName.startsWith(C_ORACLE_JDBC)) {

            // Check main table - if not exist stop!
            try ( final PreparedStatement sqlGet = this.conn.prepareStatement(C_QUERYTABLEEXISTS_ORA) ) {
                // Oracle tables are never created here. Only invoicequeries is looked up, and a
                // missing table aborts construction with an SQLException.
                int j = 1;
                sqlGet.setString(j++, C_TABLENAME_INVOICEQUERIES);
                rs = sqlGet.executeQuery();
                Boolean foundTable = rs.next();
                LOGGER.info("FoundTable '{}' := {}", C_TABLENAME_INVOICEQUERIES, foundTable);
                if (Boolean.FALSE.equals(foundTable)) {
                    throw new SQLException("Please initialize Oracle DB Structure manually before program execution!");
                }
            } finally {
                if (rs != null) {
                    rs.close();
                }
            }
        }                
    }
        
    public long insertNewInvoiceQuery(Long starttimeTs, Integer querystep, Integer parsedInvoices,
            String requestId, Integer queryOffset, String taxno, String direction) throws SQLException {
        return insertNewInvoiceQuery(starttimeTs, querystep, parsedInvoices, requestId, queryOffset, taxno, direction, null);
    }

    public long insertNewInvoiceQuery(Long starttimeTs, Integer querystep, Integer parsedInvoices,
            String requestId, Integer queryOffset, String taxno, String direction, Long actualEndtimeTs) throws SQLException {
        // Stays -1 only on paths that throw, so a normal return is always an id that was read
        // back.
        long id = -1L;
        ResultSet generatedKeys = null;
        // O_ flag
        taxno = this._adjustTaxNoWithDirection(taxno, direction);

        // The tax number has already been prefixed for outbound queries, so inbound and outbound
        // runs for the same taxpayer are logged under different keys.
        if (this.conn != null) {
            try ( final PreparedStatement sqlIns = this.conn.prepareStatement(C_INS_INVOICEQUERIES);
                    final PreparedStatement sqlGetId = this.conn.prepareStatement(C_GET_ID_FROM_REQID) ) {
                DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
                DateFormat timeFormat = new SimpleDateFormat("HH:mm:ss.SSS");
                
                Long unixTime;
                Long endtimeTs;
                // With no explicit end time, the window ends querystep seconds after the start,
                // but never later than now minus queryOffset. Example: start 1000, step 3600,
                // current time 3000 s, offset 300 gives a cap of 2700, so the end is 2700 instead
                // of 4600.
                if (actualEndtimeTs != null) {
                    endtimeTs = actualEndtimeTs;
                } else {
                    unixTime = System.currentTimeMillis() / 1000L - queryOffset;
                    endtimeTs = starttimeTs + querystep;
                    if (endtimeTs > unixTime) {
                        endtimeTs = unixTime;
                    }
                }
                // starttime and endtime are Unix seconds, multiplied by 1000 for Date, but
                // querytime_ts is stored below in milliseconds. The text forms use the JVM default
                // time zone.
                Date querydate = new Date();
                Date startdate = new Date(starttimeTs * 1000L);
                Date enddate = new Date(endtimeTs * 1000L);
                int j = 1;

                sqlIns.setLong(j++, starttimeTs);               
                sqlIns.setString(j++, dateFormat.format(startdate) + " " + timeFormat.format(startdate));                
                sqlIns.setInt(j++, querystep);                
                sqlIns.setLong(j++, endtimeTs);                
                sqlIns.setString(j++, dateFormat.format(enddate) + " " + timeFormat.format(enddate));                
                sqlIns.setLong(j++, querydate.getTime());                
                sqlIns.setString(j++, dateFormat.format(querydate) + " " + timeFormat.format(querydate));                
                sqlIns.setInt(j++, parsedInvoices);                
                sqlIns.setString(j++, requestId);                                
                sqlIns.setString(j++, taxno);                
                
                sqlIns.executeUpdate();
                
                // Get inserted PKID
                sqlGetId.setString(1, requestId);
                // The id is found by requestId, so requestId should be unique; if several rows
                // share it, the first row the database returns is used.
                generatedKeys = sqlGetId.executeQuery();
                
                if (generatedKeys.next()) {
                    id = generatedKeys.getLong(1);
                } else {
                    throw new SQLException("Unable to get last insert key id!");
                }
            } finally {
                if (generatedKeys != null) {
                    generatedKeys.close();
                }
            }
        } else {
            throw new SQLException("DB connection is not open!");
        }
        return id;
    }
    
    /**
     * Example: direction "OUTBOUND" and tax number "12345678" give "O_12345678"; any direction
     * not starting with "O" returns the tax number unchanged. A null direction throws
     * NullPointerException.
     */
    private String _adjustTaxNoWithDirection(String taxno, String direction) {
        if (direction.regionMatches(true, 0, C_OUTBOUND, 0, 1)) {
            taxno = C_OUTBOUND + "_" + taxno;
        }
        return taxno;
    }
        
    /**
     * updateInvoiceResuestByPkidByQueryStatus.
     * 
     * @param pkid
     * @param noOfInvoices
     * @throws SQLException 
     */
    public void updateInvoiceResuestByPkidByQueryStatus(Long pkid, Integer noOfInvoices) throws SQLException {
        // Stores the number of invoices found for a query run, by the id returned from
        // insertNewInvoiceQuery.
        PreparedStatement sqlUpd = null;        
        try {
            sqlUpd = this.conn.prepareStatement(C_UPD_INVOICEQUERIES);            
            sqlUpd.setInt(1, noOfInvoices);
            sqlUpd.setLong(2, pkid);
            sqlUpd.executeUpdate();
        } finally {
            if ( sqlUpd != null) {
                sqlUpd.close();
            }            
        }
    }
    
    /**
     * Returns {endtime_ts as Long, id as Long, newinvoices as Integer}. All three are zero when no
     * run exists for the tax number, so callers can tell a first run by the zero end time.
     */
    public Object[] getLastOperation(String taxno, String direction) throws SQLException, InvoiceReceiverException {
        ResultSet rs = null;
        Long timestartTs = 0L;
        Long pkid = 0L;
        Integer newinvoices = 0;
        
        // O_ flag
        taxno = this._adjustTaxNoWithDirection(taxno, direction);
        
        // The SQL is chosen by driver because TOP is H2 syntax and Oracle needs the MAX(id)
        // subquery.
        String driverName = this.conn.getClass().getName();
        String sql = C_GET_LASTQUERY;
        if (driverName.startsWith(C_ORACLE_JDBC)) {
            sql = C_GET_LASTQUERY_ORA;
        }

        try ( final PreparedStatement sqlGet = this.conn.prepareStatement(sql) ) {
            int j = 1;
            sqlGet.setString(j++, taxno);
            rs = sqlGet.executeQuery();
            // Each query yields at most one row; the loop simply keeps the last row read.
            while (rs.next()) {
                timestartTs = rs.getLong(1);
                pkid = rs.getLong(2);
                newinvoices = rs.getInt(3);
            }
        } catch (Exception e) {
            throw new InvoiceReceiverException(e.getMessage());
        } finally {
            if (rs != null) {
                rs.close();
            }
        }
        return new Object[] { timestartTs, pkid, newinvoices };
    }
    
    /**
     * getInvoice.
     * 
     * @param invoiceNumber
     * @param supplierTaxNumber
     * @return
     * @throws SQLException
     * @throws InvoiceReceiverException 
     */
    public Long getInvoice(String invoiceNumber, String supplierTaxNumber) throws SQLException, InvoiceReceiverException {
        ResultSet rs = null;
        // Zero means no matching invoice. If several rows match, the id of the last row read is
        // returned.
        Long pkid = 0L;        

        LOGGER.debug("Searching dupplicates for: {} {}", invoiceNumber, supplierTaxNumber);

        // Exact match on invoice number and full supplier tax number; insertNewInvoice callers can
        // use it to skip invoices already stored.
        try ( final PreparedStatement sqlGet = this.conn.prepareStatement(C_GET_INVOICE) ) {            
            sqlGet.setString(1, invoiceNumber);
            sqlGet.setString(2, supplierTaxNumber);
            rs = sqlGet.executeQuery();
            while (rs.next()) {
                pkid = rs.getLong(1);
            }
            // The result set is closed here and again in finally; closing an already closed JDBC
            // ResultSet has no effect.
            rs.close();
        } catch (Exception e) {
            throw new InvoiceReceiverException(e.getMessage());
        } finally {
            if (rs != null) {
                rs.close();
            }
        }
        return pkid;
    }
    
    /**
     * getInvoiceTaxNoBase.
     * 
     * @param invoiceNumber
     * @param supplierTaxNumber
     * @return
     * @throws SQLException
     * @throws InvoiceReceiverException 
     */
    public Long getInvoiceTaxNoBase(String invoiceNumber, String supplierTaxNumber) throws SQLException, InvoiceReceiverException {
        ResultSet rs = null;
        Long pkid = 0L;
        String supplierTaxNoSearchStr = "";
        // Only the first 8 characters of the tax number are matched, as a LIKE prefix. For example
        // "12345678-2-41" becomes "12345678%". A number shorter than 8 characters leaves the
        // pattern empty.
        if (supplierTaxNumber.length() >= 8) {
            supplierTaxNoSearchStr = supplierTaxNumber.substring(0, 8).concat("%");
        }
        
        try ( final PreparedStatement sqlGet = this.conn.prepareStatement(C_GET_INVOICE_TAXNOBASE) ) {
            // The invoice number is right-padded with spaces to at least 50 characters before
            // comparison, unlike getInvoice, which binds it unpadded.
            sqlGet.setString(1, String.format("%1$-50s", invoiceNumber));
            sqlGet.setString(2, supplierTaxNoSearchStr);
            rs = sqlGet.executeQuery();
            while (rs.next()) {
                pkid = rs.getLong(1);
            }
            rs.close();
        } catch (Exception e) {
            throw new InvoiceReceiverException(e.getMessage());
        } finally {
            if (rs != null) {
                rs.close();
            }
        }
        return pkid;
    }    
    
    public Map<String, Object> getInvoiceById(Long id) throws SQLException, InvoiceReceiverException {
        ResultSet rs = null;
        // Keys are column names as reported by the driver's metadata, and values are the driver's
        // objects; the map is empty when the id does not exist.
        HashMap<String, Object> retMap = new HashMap<>();
        
        try ( final PreparedStatement sqlGet = this.conn.prepareStatement("SELECT * FROM invoices WHERE id=?") ) {            
            sqlGet.setLong(1, id);
            rs = sqlGet.executeQuery();
            while (rs.next()) {
               ResultSetMetaData rsmd =  rs.getMetaData();
               int colCount = rsmd.getColumnCount();   
               for (int i = 1; i <= colCount; i=i+1) {
                   if (rsmd.getColumnName(i).equalsIgnoreCase("INVOICENUMBER")) {
                        // Handle character set
                        byte[] data = rs.getBytes(i);
                        // INVOICENUMBER is read as raw bytes and decoded with the charset chosen
                        // by dbCharsetEncoding instead of the driver's own string conversion; the
                        // default decoding is kept for values outside 1 to 5.
                        String value = new String(data);
                        switch (this.dbCharsetEncoding) {
                            case 0: value = new String(data);break; // default      
                            case 1: value = new String(data, StandardCharsets.UTF_8);break;
                            case 2: value = new String(data, StandardCharsets.UTF_16BE);break;
                            case 3: value = new String(data, StandardCharsets.UTF_16LE);break;
                            case 4: value = new String(data, StandardCharsets.ISO_8859_1);break;                        
                            case 5: value = new String(data, StandardCharsets.US_ASCII);break;
                        }
                        retMap.put("INVOICENUMBER",value);
                   } else {
                        retMap.put(rsmd.getColumnName(i), rs.getObject(i));   
                   }
               }
            }
        } catch (Exception e) {
            throw new InvoiceReceiverException(e.getMessage());
        } finally {
            if (rs != null) {
                rs.close();
            }
        }
        return retMap;
    }
    
    public List<Long> getInvoiceIdsForDetailQuery(Boolean inDirection, String queryVatNumber) throws SQLException, InvoiceReceiverException {
        ResultSet rs = null;
        ArrayList<Long> retArr = new ArrayList<>();
        
        String statementString;
        // Inbound matching uses the customer and group tax numbers, outbound the supplier tax
        // number; each has its own H2 and Oracle SQL.
        if (Boolean.TRUE.equals(inDirection)) {
            statementString = (this.conn.getClass().getName().startsWith(C_ORACLE_JDBC)) ? C_GET_INVOICEIDS_FOR_DETAIL_IN_ORA : C_GET_INVOICEIDS_FOR_DETAIL_IN;
        } else {
            statementString = (this.conn.getClass().getName().startsWith(C_ORACLE_JDBC)) ? C_GET_INVOICEIDS_FOR_DETAIL_OUT_ORA : C_GET_INVOICEIDS_FOR_DETAIL_OUT;            
        }

        try ( final PreparedStatement sqlGet = this.conn.prepareStatement(statementString) ) {
            int j = 1;
            // The first parameter is the lock cutoff: invoices in QUERY whose lock is at least 60
            // seconds old are treated as free again. Example: at 10000 s the cutoff is 9940, so a
            // lock stamped 9930 is returned and one stamped 9950 is not.
            sqlGet.setLong(j++, (System.currentTimeMillis() / 1000L) - C_INVOICEQUERYDELAY );
            if (Boolean.TRUE.equals(inDirection)) {
                // The VAT number is used as a prefix, so the same value is bound for both the
                // customer and the group column.
                sqlGet.setString(j++, queryVatNumber + "%");
                sqlGet.setString(j++, queryVatNumber + "%");
            } else {
                sqlGet.setString(j++, queryVatNumber + "%");
            }
            rs = sqlGet.executeQuery();
            while (rs.next()) {
                retArr.add(rs.getLong(1));
            }
        } catch (Exception e) {
            throw new InvoiceReceiverException(e.getMessage());
        } finally {
            if (rs != null) {
                rs.close();
            }
        }
        return retArr;
    }    
    
    /**
     * Claims one invoice for the detail query. The UPDATE only succeeds when the current lock is
     * older than the window or absent, and the SELECT then confirms that this caller's UUID was
     * written.
     */
    public boolean lockInvoiceForDetailQuery(Long id, String paramUUID) throws SQLException {
        boolean success = false;
        ResultSet rs = null;
                
        // The expiry test and the write happen in one statement. Of two workers racing on the same
        // row, the second sees the fresh detailQueryTs and changes nothing.
        try ( final PreparedStatement lockStmt = this.conn.prepareStatement("UPDATE invoices SET querystatus='QUERY', "
                + " detailQueryUUID=?, detailQueryTs=?  "
                + " WHERE id=? AND (detailQueryTs<? OR detailQueryTs is null)") ) {
            
            // Timestamps are Unix seconds, matching the cutoff used in
            // getInvoiceIdsForDetailQuery.
            Long unixTime = (System.currentTimeMillis() / 1000L);
            Long unixTimeDelta = unixTime - C_INVOICEQUERYDELAY;
            LOGGER.debug("InvoiceLock: SET {} {} WHERE {} {}", paramUUID, unixTime, id, unixTimeDelta);
            
            lockStmt.setString(1, paramUUID);
            lockStmt.setLong(2, unixTime);
            lockStmt.setLong(3, id);
            lockStmt.setLong(4, unixTimeDelta);
            
            lockStmt.execute();
        }
        try ( final PreparedStatement queryLock = this.conn.prepareStatement("SELECT 1 FROM invoices WHERE id=? AND querystatus='QUERY' AND detailQueryUUID=?") ) {            
            queryLock.setLong(1, id);
            queryLock.setString(2, paramUUID);
            rs = queryLock.executeQuery();
            // True only if the row now carries status QUERY and this UUID. A lost race, an unknown
            // id or a still-valid foreign lock all return false.
            if (rs.next()) {
                if (rs.getInt(1)>0) {
                    success = true;
                }
            }
        } finally {
            if (rs != null) {
                rs.close();
            }
        }
        return success;
    }

    
    /**
     * getLeftString
     * @param st
     * @param length
     * @return 
     */
    public static String getLeftString(String st, int length) {
        // Keeps the first length characters. For example "ABCDEF" with length 4 gives "ABCD";
        // strings no longer than length are returned as is, and a null string throws.
        int stringlength = st.length();
        if (length >= stringlength) {
            return st;
        } else {
             return st.substring(0, length);
        }
    }
    
    /**
     * insertNewInvoice.
     * 
     * @param invoiceData JSONObject
     * @param jdeNumberMultiplicator float
     * @param app InvoiceReceiver
     * @return long
     * @throws SQLException 
     */
    public long insertNewInvoice(JSONObject invoiceData, float jdeNumberMultiplicator, InvoiceReceiver app) throws SQLException {
        // Stays -1 only on paths that throw, so a normal return is the id read back through the
        // transactionId.
        long id = -1L;
        ResultSet generatedKeys = null;

        if (this.conn != null) {
            try ( final PreparedStatement sqlIns = this.conn.prepareStatement(C_INS_INVOICE);
                    final PreparedStatement sqlGetId = this.conn.prepareStatement(C_GET_ID_FROM_IVOICEID) ) {

                int j = 1;
                
                String direction = (!invoiceData.has("direction")) ? "" : invoiceData.getString("direction");
                String customerTaxNumber = (!invoiceData.has("customerTaxNumber")) ? "" : invoiceData.getString("customerTaxNumber");
                String customerGroupMemberTaxNumber = (!invoiceData.has("customerGroupMemberTaxNumber")) ? "" : invoiceData.getString("customerGroupMemberTaxNumber");
                // An inbound invoice with neither customer nor group tax number gets the taxnumber
                // property of the application, so it still matches the customer prefix in
                // getInvoiceIdsForDetailQuery.
                if (customerTaxNumber.isEmpty() && customerGroupMemberTaxNumber.isEmpty() && direction.equalsIgnoreCase("INBOUND")) {
                    customerTaxNumber = app.props.getProperty("taxnumber");
                }                
                String transactionId = (!invoiceData.has("transactionId")) ? "" : invoiceData.getString("transactionId");                

                // Parameters must follow the column order of C_INS_INVOICE. Missing JSON keys
                // become empty strings, missing optional dates NULL, and date values are bound as
                // strings for the database to convert.
                sqlIns.setString(j++, direction);
                sqlIns.setString(j++, (!invoiceData.has("invoiceNumber")) ? "" : invoiceData.getString("invoiceNumber"));
                sqlIns.setString(j++, (!invoiceData.has("originalInvoiceNumber")) ? "" : invoiceData.getString("originalInvoiceNumber"));
                sqlIns.setString(j++, (!invoiceData.has("invoiceOperation")) ? "" : invoiceData.getString("invoiceOperation"));
                sqlIns.setString(j++, (!invoiceData.has("invoiceCategory")) ? "" : invoiceData.getString("invoiceCategory"));
                sqlIns.setString(j++, (!invoiceData.has("invoiceIssueDate")) ? "" : invoiceData.getString("invoiceIssueDate"));
                sqlIns.setString(j++, (!invoiceData.has("supplierTaxNumber")) ? "" : invoiceData.getString("supplierTaxNumber"));
                // supplierName: at most 100 characters
                sqlIns.setString(j++, (!invoiceData.has("supplierName")) ? "" : getLeftString(invoiceData.getString("supplierName"),100));
                sqlIns.setString(j++, customerTaxNumber);
                sqlIns.setString(j++, customerGroupMemberTaxNumber);
                // customerName: at most 100 characters
                sqlIns.setString(j++, (!invoiceData.has("customerName")) ? "" : getLeftString(invoiceData.getString("customerName"),100));
                sqlIns.setString(j++, (!invoiceData.has("paymentMethod")) ? "" : invoiceData.getString("paymentMethod"));
                sqlIns.setString(j++, (!invoiceData.has("paymentDate")) ? null : invoiceData.getString("paymentDate"));
                sqlIns.setString(j++, (!invoiceData.has("invoiceAppearance")) ? "" : invoiceData.getString("invoiceAppearance"));
                sqlIns.setString(j++, (!invoiceData.has("source")) ? "" : invoiceData.getString("source"));
                sqlIns.setString(j++, (!invoiceData.has("invoiceDeliveryDate")) ? null : invoiceData.getString("invoiceDeliveryDate"));
                sqlIns.setString(j++, (!invoiceData.has("currency")) ? "" : invoiceData.getString("currency"));                

                // === Note: NUMBERS!          
                sqlIns.setDouble(j++, (!invoiceData.has("invoiceNetAmount")) ? 0 : Double.parseDouble(invoiceData.getString("invoiceNetAmount")) * jdeNumberMultiplicator);
                // Amounts arrive as JSON strings and are scaled by jdeNumberMultiplicator. For
                // example "1250.5" with multiplicator 100 is stored as 125050.0, and a missing key
                // stores 0.
                sqlIns.setDouble(j++, (!invoiceData.has("invoiceNetAmountHUF")) ? 0 : Double.parseDouble(invoiceData.getString("invoiceNetAmountHUF")) * jdeNumberMultiplicator);
                
                // The VAT amount gets a second factor, vatDividerBugFix, applied only when it is
                // nonzero. For example "270" × 100 × 0.5 is 13500.0. The HUF VAT amount below does
                // not get this factor.
                Double invoiceVatAmount = 0.0;
                if (invoiceData.has("invoiceVatAmount")) {
                    invoiceVatAmount = Double.parseDouble(invoiceData.getString("invoiceVatAmount")) * jdeNumberMultiplicator;
                    if (this.vatDividerBugFix != 0) {
                        invoiceVatAmount = invoiceVatAmount * this.vatDividerBugFix;
                    }
                }
                sqlIns.setDouble(j++, invoiceVatAmount);
                
                sqlIns.setDouble(j++, (!invoiceData.has("invoiceVatAmountHUF")) ? 0 : Double.parseDouble(invoiceData.getString("invoiceVatAmountHUF")) * jdeNumberMultiplicator);
                
                sqlIns.setString(j++, transactionId);
                // The index is parsed as an integer, so a non-numeric value throws
                // NumberFormatException, and it is bound as a double.
                sqlIns.setDouble(j++, (!invoiceData.has("index")) ? 0 : Integer.parseInt(invoiceData.getString("index")));
                sqlIns.setString(j++, (!invoiceData.has("insDate")) ? "" : invoiceData.getString("insDate"));
                
                sqlIns.executeUpdate();

                // Get inserted PKID                
                sqlGetId.setString(1, String.format("%1$-60s",transactionId));
                
                // The lookup pads transactionId with spaces to at least 60 characters, so finding
                // the new row depends on how the column stores the value. Duplicate transaction
                // ids give the first row returned.
                generatedKeys = sqlGetId.executeQuery();
                if (generatedKeys.next()) {
                    id = generatedKeys.getLong(1);
                } else {
                    throw new SQLException("Unable to get last invoice insert key id!");
                }
            } finally {
                if (generatedKeys != null) {
                    generatedKeys.close();
                }
            }
        } else {
            throw new SQLException("DB connection is not open!");
        }
        return id;
    }

    /**
     * updateInvoiceDetails
     * @param id
     * @param individualExemption
     * @param cashAccountingIndicator
     * @param smallBusinessIndicator
     * @param exchangeRate
     * @param jdeNumberMultiplicator
     * @param supplierTaxNumberFull 
     * @param customerTaxNumberFull 
     * @param customerGroupTaxNumberFull 
     * @throws SQLException
     */
    public void updateInvoiceDetails(Long id, boolean individualExemption, boolean cashAccountingIndicator, boolean smallBusinessIndicator, float exchangeRate, float jdeNumberMultiplicator,
            String supplierTaxNumberFull, String customerTaxNumberFull, String customerGroupTaxNumberFull) throws SQLException {
        // Sets status DETAIL, which removes the invoice from getInvoiceIdsForDetailQuery for good.
        // It also replaces the tax numbers with the full forms returned by the detail query.
        try ( final PreparedStatement stmt = this.conn.prepareStatement("UPDATE invoices SET queryStatus='DETAIL', "
                + "individualExemption=?, cashAccountingIndicator=?, "
                + "smallBusinessIndicator=?, exchangeRate=?, "
                + "supplierTaxNumber=?, customerTaxNumber=?, customerGroupTaxNumber=?"
                + " WHERE id=?") ) {
            // Booleans are stored as the characters "1" and "0", matching the '0' defaults written
            // by insertNewInvoice.
            stmt.setString(1, (individualExemption ? "1" : "0"));
            stmt.setString(2, (cashAccountingIndicator ? "1" : "0"));
            stmt.setString(3, (smallBusinessIndicator ? "1" : "0"));
            // The exchange rate is scaled by the same multiplicator as the amounts. For example
            // 385.5 × 100 gives 38550.0, computed and bound as a float.
            stmt.setFloat(4, exchangeRate * jdeNumberMultiplicator);
            stmt.setString(5, supplierTaxNumberFull);
            stmt.setString(6, customerTaxNumberFull);
            stmt.setString(7, customerGroupTaxNumberFull);
            stmt.setLong(8, id);
            stmt.execute();
        }
    }

    public void deleteInvoiceVatLines(Long invoiceId) throws SQLException {
        // Removes every VAT line of the invoice so a repeated detail query can insert them again
        // without duplicates.
        try ( final PreparedStatement stmt = this.conn.prepareStatement("DELETE FROM invoicevat WHERE invoiceid=?") ) {
            stmt.setLong(1, invoiceId);
            stmt.execute();
        }
    }

    /**
     * insertInvoiceVatLine
     * @param invoiceId
     * @param vatlineid
     * @param vattype
     * @param vatpct
     * @param vatRateNetAmount
     * @param vatRateVatAmount
     * @param vatRateGrossAmount
     * @throws SQLException 
     */
    public void insertInvoiceVatLine(Long invoiceId, Integer vatlineid, String vattype, float vatpct, double vatRateNetAmount, double vatRateVatAmount, double vatRateGrossAmount) throws SQLException {
        try ( final PreparedStatement stmt = this.conn.prepareStatement(
                "INSERT INTO invoicevat (invoiceId, vatlineid, vattype, vatpct, vatRateNetAmount, vatRateVatAmount, vatRateGrossAmount) VALUES (?, ?, ?, ?, ?, ?, ?)") ) {
            stmt.setLong(1, invoiceId);
            stmt.setInt(2, vatlineid);
            // vattype: at most 10 characters
            stmt.setString(3, vattype.length() <= 10 ? vattype : vattype.substring(0, 10));
            stmt.setFloat(4, vatpct);
            stmt.setDouble(5, vatRateNetAmount);
            stmt.setDouble(6, vatRateVatAmount);
            stmt.setDouble(7, vatRateGrossAmount);
            stmt.executeUpdate();
        }
    }

    public void insertInvoiceLine(Long invoiceId, int invoiceLineId, String lineDescription, double quantity, 
            String unitOfMeasure, double unitPrice, double lineNetAmount, double lineNetAmountHUF, 
            double lineVatAmount, double lineVatAmountHUF, double lineGrossAmount, double lineGrossAmountHUF,
            boolean advanceIndicator, String vatPercentage) throws SQLException {
        // Writes into invoicelines; pid holds the invoice id that deleteInvoiceLines uses.
        try ( final PreparedStatement stmt = this.conn.prepareStatement(
                "INSERT INTO invoicelines ("
                + "  pid, "
                + "  lineNumber, "
                + "  lineDescription, "
                + "  quantity, "
                + "  unitOfMeasure, "
                + "  unitPrice, "
                + "  lineNetAmount, "
                + "  lineNetAmountHUF, "
                + " lineVatAmount, "
                + "  lineVatAmountHUF, "
                + "  lineGrossAmount, "
                + "  lineGrossAmountHUF, "
                + " advanceIndicator, "
                + "  vatPercentage"
                + ") VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)") ) {
            stmt.setLong(1, invoiceId);
            stmt.setInt(2, invoiceLineId + 1);    
            // Description, unit of measure and VAT percentage are cut to their first 200, 40 and
            // 10 characters before insert.
            stmt.setString(3, (lineDescription.length()<=200)? lineDescription : lineDescription.substring(0, 200));            
            stmt.setDouble(4, quantity);
            stmt.setString(5, (unitOfMeasure.length() <= 40)? unitOfMeasure : unitOfMeasure.substring(0, 40));    
            stmt.setDouble(6, unitPrice);
            stmt.setDouble(7, lineNetAmount);
            stmt.setDouble(8, lineNetAmountHUF);
            stmt.setDouble(9, lineVatAmount);
            stmt.setDouble(10, lineVatAmountHUF);
            stmt.setDouble(11, lineGrossAmount);
            stmt.setDouble(12, lineGrossAmountHUF);
            stmt.setBoolean(13, advanceIndicator);
            stmt.setString(14, vatPercentage.length() <= 10 ? vatPercentage : vatPercentage.substring(0, 10));    
            stmt.executeUpdate();
        }
    }

    public void deleteInvoiceLines(Long id) throws SQLException {
        // Deletes all lines of an invoice by pid, so lines can be rewritten without duplicates.
        try ( final PreparedStatement stmt = this.conn.prepareStatement("DELETE FROM invoicelines WHERE pid=?") ) {
            stmt.setLong(1, id);
            stmt.execute();
        }
    }
    
    /**
     * updateF55IR001UPMJ
     * @param id
     * @param upmj
     * @throws SQLException 
     */
    public void updateF55IR001UPMJ(Long id, String upmj) throws SQLException {
        PreparedStatement sqlUpd = null;
        try {            
            sqlUpd = this.conn.prepareStatement(C_UPD_F55IR001_UMPJ);            
            sqlUpd.setString(1, upmj);
            // The id is bound as a string because the statement compares it with ivukid as text.
            sqlUpd.setString(2, id.toString());
            sqlUpd.executeUpdate();
        } finally {
            if ( sqlUpd != null) {
                sqlUpd.close();
            }            
        }
    }    
    
    /**
     * updateF55IR001SetNulls
     * @param id
     * @throws SQLException 
     */
    public void updateF55IR001SetNulls(Long id) throws SQLException {
        PreparedStatement sqlUpd = null;
        try {
            sqlUpd = this.conn.prepareStatement(C_UPD_F55IR001_SETNULLS);            
            // Same string binding of the id as in updateF55IR001UPMJ; rows with any other ivukid
            // are left untouched.
            sqlUpd.setString(1, id.toString());                        
            sqlUpd.executeUpdate();
        } finally {
            if ( sqlUpd != null) {
                sqlUpd.close();
            }            
        }
    }
    
}
