package com.renvidor.navonline;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.appender.WriterAppender;
import org.apache.logging.log4j.core.layout.PatternLayout;

import com.sun.net.httpserver.HttpServer;

import stubs.NavStub;

/** Test helpers: the API stand-in on a free port, settings pointing at it and a temp H2 file, log capture. */
final class StubSupport {
	static final Path SETTINGS = Paths.get("resources", "InvoiceReceiver.properties");

	private StubSupport() {
	}

	static HttpServer startStub(int pageSize) throws Exception {
		return NavStub.start(SETTINGS.toString(), 0, pageSize);
	}

	/** The shipped settings, with the stand-in's URL, a database in dir and the given key=value overrides. */
	static Path settings(Path dir, HttpServer stub, String... overrides) throws Exception {
		Properties props = new Properties();
		try (InputStream in = Files.newInputStream(SETTINGS)) {
			props.load(in);
		}
		props.setProperty("serviceurl", "http://localhost:" + stub.getAddress().getPort() + "/");
		props.setProperty("database", "h2:" + dir.resolve("db").toAbsolutePath());
		props.setProperty("responsefolder", dir.toString());
		for (String override : overrides) {
			String[] kv = override.split("=", 2);
			props.setProperty(kv[0], kv[1]);
		}
		Path file = dir.resolve("test.properties");
		try (OutputStream out = Files.newOutputStream(file)) {
			props.store(out, null);
		}
		return file;
	}

	/** main's arguments: these settings, a lock file in dir, then the mode's own. */
	static String[] args(Path dir, Path settings, String... mode) {
		List<String> args = new ArrayList<>(List.of("-c", settings.toString(), "-k", dir.resolve("test.lock").toString()));
		args.addAll(List.of(mode));
		return args.toArray(new String[0]);
	}

	static List<Map<String, Object>> query(Path dir, String sql) throws SQLException {
		List<Map<String, Object>> rows = new ArrayList<>();
		try (Connection conn = DriverManager.getConnection("jdbc:h2:" + dir.resolve("db").toAbsolutePath(), "sa", null);
				ResultSet rs = conn.createStatement().executeQuery(sql)) {
			while (rs.next()) {
				Map<String, Object> row = new HashMap<>();
				for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
					row.put(rs.getMetaData().getColumnName(i), rs.getObject(i));
				}
				rows.add(row);
			}
		}
		return rows;
	}

	/** Captures the log messages from now on, at the levels the loggers are set to. */
	static StringWriter captureLog() {
		StringWriter out = new StringWriter();
		LoggerContext ctx = LoggerContext.getContext(false);
		WriterAppender appender = WriterAppender.newBuilder().setName("capture" + System.nanoTime()).setTarget(out)
				.setLayout(PatternLayout.newBuilder().withPattern("%m%n").build()).build();
		appender.start();
		ctx.getConfiguration().getRootLogger().addAppender(appender, Level.DEBUG, null);
		ctx.updateLoggers();
		return out;
	}
}
