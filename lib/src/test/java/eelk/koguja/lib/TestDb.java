/*
 * Test fixture: builds a fresh database from the schema and the seed data on this machine's
 * PostgreSQL server, as the admin role that .ci/run creates, and logs in to it as the seeded user
 * through the program's own LoginService.
 */
package eelk.koguja.lib;

import eelk.koguja.lib.model.DomConnectionConfiguration;
import eelk.koguja.lib.service.LoginService;
import eelk.koguja.lib.service.ServiceResult;
import eelk.koguja.lib.service.SessionManager;

import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;

public final class TestDb {
	public static final String USER = "tester";
	public static final String PASSWORD = "tester";
	private static final String HOST = System.getProperty("khost", "127.0.0.1");
	private static final String PORT = System.getProperty("kport", "5432");
	private static final String ADMIN = "koguja_admin";

	/** A new database with the schema and the seed data. */
	public static DomConnectionConfiguration fresh() throws Exception {
		return create("koguja_test", "/db/schema.sql", "/test-data.sql");
	}

	/** A new database without any of the program's objects. */
	public static DomConnectionConfiguration empty() throws Exception {
		return create("koguja_empty");
	}

	/** A fresh database, logged in as the seeded user, with the user's first congregation chosen. */
	public static void login() throws Exception {
		ServiceResult<String> result = new LoginService().login(fresh(), USER, PASSWORD);
		if (result.isFailure()) {
			throw new IllegalStateException(result.getError().getMessage(), result.getError().getCause());
		}
		Configuration.congregation = new LoginService().listMyCongregations().getValue().get(0);
	}

	/** Runs SQL on the test database as the admin role. */
	public static void execute(String sql) throws Exception {
		try (Connection c = DriverManager.getConnection("jdbc:postgresql://" + HOST + ":" + PORT + "/koguja_test", ADMIN, ADMIN);
				Statement s = c.createStatement()) {
			s.execute(sql);
		}
	}

	private static DomConnectionConfiguration create(String name, String... scripts) throws Exception {
		SessionManager.instance().getCurrentSession().ifPresent(s -> SessionManager.instance().closeSession(s.getSessionId()));
		SessionManager.instance().clearCurrentSession();
		try (Connection c = DriverManager.getConnection("jdbc:postgresql://" + HOST + ":" + PORT + "/postgres", ADMIN, ADMIN);
				Statement s = c.createStatement()) {
			s.execute("DROP DATABASE IF EXISTS " + name + " WITH (FORCE)");
			s.execute("CREATE DATABASE " + name);
		}
		DomConnectionConfiguration conf = new DomConnectionConfiguration();
		conf.setHost(HOST);
		conf.setPort(PORT);
		conf.setDatabaseName(name);
		try (Connection c = DriverManager.getConnection(conf.toString(), ADMIN, ADMIN); Statement s = c.createStatement()) {
			for (String script : scripts) {
				s.execute(new String(TestDb.class.getResourceAsStream(script).readAllBytes(), StandardCharsets.UTF_8));
			}
		}
		return conf;
	}
}
