package com.valralor.mobitrip.commons.db;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.UUID;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.SingleConnectionDataSource;

/**
 * A new, uniquely named PostgreSQL database holding the schema of mobitrip-schema.sql; close() drops it.
 * The server is reached through the system properties mobitrip.pg.url, mobitrip.pg.user and mobitrip.pg.password,
 * else the environment variables MOBITRIP_PG_URL, MOBITRIP_PG_USER and MOBITRIP_PG_PASSWORD, else
 * jdbc:postgresql://127.0.0.1:5432/postgres as postgres/postgres.
 */
public class FreshDatabase {

	private static final String URL = setting("mobitrip.pg.url", "jdbc:postgresql://127.0.0.1:5432/postgres");
	private static final String USER = setting("mobitrip.pg.user", "postgres");
	private static final String PASSWORD = setting("mobitrip.pg.password", "postgres");

	/**
	 * The UUID's 32 hex digits keep the name a plain identifier and unique to each instance.
	 */
	private final String name = "mobitrip_test_" + UUID.randomUUID().toString().replace("-", "");
	public final SingleConnectionDataSource dataSource;

	public FreshDatabase() throws Exception {
		// The database is created through the URL's own database. The data source then swaps in
		// the new name and keeps any query, so …/postgres?ssl=true becomes
		// …/mobitrip_test_…?ssl=true. With suppressClose set to true, its single connection stays
		// open until destroy().
		admin("create database " + name);
		// the same server and parameters, the new database in place of the URL's one
		dataSource = new SingleConnectionDataSource(URL.replaceFirst("/[^/?]*(\\?.*)?$", "/" + name + "$1"),
				USER, PASSWORD, true);
		// getResourceAsStream gives null if the schema file is not on the classpath.
		InputStream in = getClass().getResourceAsStream("/mobitrip-schema.sql");
		try {
			run(new String(in.readAllBytes(), StandardCharsets.UTF_8));
		} finally {
			in.close();
		}
	}

	/** Runs one or more SQL statements. */
	public void run(String sql) {
		new JdbcTemplate(dataSource).execute(sql);
	}

	public void close() throws Exception {
		// The connection is released first. "with (force)" ends any other sessions still on the
		// database.
		dataSource.destroy();
		admin("drop database if exists " + name + " with (force)");
	}

	/**
	 * This runs on the URL's database, because PostgreSQL cannot create or drop the database a
	 * session is connected to.
	 */
	private static void admin(String sql) throws Exception {
		Connection c = DriverManager.getConnection(URL, USER, PASSWORD);
		try {
			c.createStatement().execute(sql);
		} finally {
			c.close();
		}
	}

	private static String setting(String property, String byDefault) {
		// mobitrip.pg.url becomes MOBITRIP_PG_URL. The system property wins over the environment
		// variable.
		String env = System.getenv(property.toUpperCase().replace('.', '_'));
		return System.getProperty(property, env != null ? env : byDefault);
	}
}
