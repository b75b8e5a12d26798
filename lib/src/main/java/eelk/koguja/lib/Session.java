/*
 * Builds pooled JDBC data sources from connection settings, probes the database once for metadata
 * and search-function availability, and hands out connections and prepared statements. A caller
 * first runs a createSession overload, which fills the instance pool and DbConfiguration.
 * getConnection and getDataSource then look for a pool on this instance, then on the current
 * SessionManager context, then in the static field. The static statement helpers share
 * lastStatement and read Configuration.env, while close resets static Configuration fields.
 */
package eelk.koguja.lib;

import eelk.koguja.lib.model.DomConnectionConfiguration;
import eelk.koguja.lib.search.SearchMode;
import eelk.koguja.lib.service.DefaultServiceSessionProvider;
import eelk.koguja.lib.service.ServiceSessionProvider;
import eelk.koguja.lib.service.SessionContext;
import eelk.koguja.lib.service.SessionManager;
import eelk.koguja.lib.util.Resources;
import eelk.koguja.lib.util.iExceptionHandler;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Optional;
import java.util.Properties;

import org.apache.commons.dbcp2.BasicDataSource;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class Session {
	private static final Logger logger = LogManager.getLogger(Session.class);
	/**
	 * Legacy static session; closeCurrent and sconnection still consult it after the
	 * SessionManager context.
	 */
	@Deprecated
    private static Session current;

    /**
     * Statement most recently created by prepareStatement or prepareCall, shared by all callers
     * and overwritten by each call.
     */
    private static java.sql.Statement lastStatement;

    /**
     * Pool owned by this instance, set by createSession and closed by close; checked before any
     * shared pool.
     */
    private BasicDataSource instanceDataSource = null;
    /**
     * Static fallback pool, used only when neither this instance nor the current context has one.
     */
    private static BasicDataSource dataSource;
    /** Session-scoped database configuration snapshot. */
    private DbConfiguration dbConfiguration = null;

    public Session() {
    }

    /** Creates a datasource from connection details and password. */
    public static BasicDataSource createDataSource(DomConnectionConfiguration connectionConfiguration, String password) {
        // The URL is the connection configuration's toString; the pool keeps 5 to 10 idle
        // connections, at most 25 in total, and validates each one before handing it out.
        BasicDataSource dataSource1 = new BasicDataSource();
        dataSource1.setUrl(connectionConfiguration.toString());
        // A null or empty user leaves the username unset, so the URL or driver decides the login.
        if (connectionConfiguration.getDatabaseUser() != null && !connectionConfiguration.getDatabaseUser().isEmpty()) {
            dataSource1.setUsername(connectionConfiguration.getDatabaseUser());
        }
        dataSource1.setPassword(password);
        dataSource1.setMinIdle(5);
        dataSource1.setMaxIdle(10);
        dataSource1.setMaxTotal(25);
        dataSource1.setTestOnBorrow(true);
        // Autocommit is enabled only when import.autocommit is "true"
        String autocommit = System.getProperty("import.autocommit");
        // Any other value, or no property, starts pooled connections with autocommit off, so
        // callers must commit themselves.
        dataSource1.setDefaultAutoCommit(autocommit != null && autocommit.equals("true"));
        logger.info("Created datasource with URL: " + dataSource1.getUrl());
        return dataSource1;
    }

    /** Reads database metadata from the datasource. */
    public static DbConfiguration createDbConfiguration(BasicDataSource dataSource) throws SQLException {
        DbConfiguration dbConfiguration = new DbConfiguration();
        try (Connection connection = dataSource.getConnection()) {
            DatabaseMetaData dm = connection.getMetaData();
            dbConfiguration.setDbProductVersion(dm.getDatabaseProductVersion());
            dbConfiguration.setDbProductName(dm.getDatabaseProductName());
            dbConfiguration.setDbDriverVersion(dm.getDriverVersion());
            // Keeps the leading digits before the first dot, e.g. driver version 42.6.0 becomes
            // 42; a string without that shape stays whole and parseInt throws
            // NumberFormatException.
            dbConfiguration.setDbDriverVersionMain(Integer.parseInt(dbConfiguration.getDbDriverVersion().replaceFirst("^(\\d+)\\..*", "$1")));
            dbConfiguration.setDbDriverName(dm.getDriverName());
            dbConfiguration.setPersonSearchV3Available(hasPersonSearchV3Schema(connection));
        }
        return dbConfiguration;
    }

    private static boolean hasPersonSearchV3Schema(Connection connection) {
        // All four functions must exist in the public schema; the && stops probing at the first
        // missing one.
        return hasPublicFunction(connection, "prepare_person_search_v3")
                && hasPublicFunction(connection, "f_search_person_test_v3")
                && hasPublicFunction(connection, "f_search_person_v2")
                && hasPublicFunction(connection, "f_search_person_relatives_v2");
    }

    private static boolean hasPublicFunction(Connection connection, String functionName) {
        String sql = "SELECT COUNT(*) FROM pg_catalog.pg_proc p JOIN pg_catalog.pg_namespace n ON n.oid = p.pronamespace "
                + "WHERE n.nspname = ? AND p.proname = ?";
        try (PreparedStatement ps = connection.prepareStatement(sql)) {
            ps.setString(1, "public");
            ps.setString(2, functionName);
            try (ResultSet rs = ps.executeQuery()) {
                // COUNT(*) always yields one row, so this is true when at least one function of
                // that name exists.
                return rs.next() && rs.getInt(1) > 0;
            }
        } catch (SQLException e) {
            logger.warn("Failed to probe function {} while detecting DB capabilities", functionName, e);
            return false;
        }
    }

    /** Deprecated; always returns null. */
    @Deprecated
    public static Configuration configuration() {
        return null;
    }

    /** Returns database metadata snapshot for this session. */
    public DbConfiguration getDbConfiguration() {
        return dbConfiguration;
    }

    /**
     * Creates the datasource and database configuration for this Session
     * instance and applies the run environment from the properties.
     */
    public Session createSession(DomConnectionConfiguration connectionConfiguration, Properties prop) throws SQLException {
        String connectionString = connectionConfiguration.toString();
        logger.info("Connection string: [" + connectionString + "]");

        // The password comes only from the password property; a missing one passes null to the
        // pool.
        instanceDataSource = createDataSource(connectionConfiguration, prop.getProperty("password"));
        // Opens one pooled connection for metadata; an SQLException here aborts creation with the
        // pool already assigned.
        dbConfiguration = createDbConfiguration(instanceDataSource);

        // Log the client encoding of the connection
        try (Connection connection = instanceDataSource.getConnection();
             Statement stmt = connection.createStatement();
                ResultSet rs = stmt.executeQuery("SHOW client_encoding")) {
            if (rs.next()) {
                logger.debug("Connection client encoding: " + rs.getObject(1));
            }
        } catch (SQLException e) {
            e.printStackTrace();
			throw e;
        }

        String runEnv = prop.getProperty("koguja.env");
        // Only the exact value prod changes the environment; anything else leaves
        // Configuration.env as it was.
        if (runEnv != null && runEnv.equals("prod")) {
            Configuration.env = RunEnv.PROD;
        }
        return this;
    }

    public Session createSession(DomConnectionConfiguration domConnectionConfiguration, String username, String password) throws SQLException {
        Properties props = new Properties();
        // A non-empty username overwrites the user on the caller's own configuration object.
        if (username != null && !"".equals(username)) {
            domConnectionConfiguration.setDatabaseUser(username);
        }
        props.put("password", password);
        return createSession(domConnectionConfiguration, props);
    }

    /**
     * Each non-empty argument that differs from the stored value is written into the configuration
     * before delegating; null or empty arguments keep the stored value.
     */
    public Session createSession(DomConnectionConfiguration domConnectionConfiguration, String username, String password, String host, String port, String db, String ssl) throws SQLException {
        Properties props = new Properties();
        if (username != null && !"".equals(username) && !username.equals(domConnectionConfiguration.getDatabaseUser())) {
            domConnectionConfiguration.setDatabaseUser(username);
        }
        props.put("password", password);

        if (host != null && !"".equals(host) && !host.equals(domConnectionConfiguration.getHost())) {
            domConnectionConfiguration.setHost(host);
        }

        if (port != null && !"".equals(port) && !port.equals(domConnectionConfiguration.getPort())) {
            domConnectionConfiguration.setPort(port);
        }

        if (db != null && !"".equals(db) && !db.equals(domConnectionConfiguration.getDatabaseName())) {
            domConnectionConfiguration.setDatabaseName(db);
        }

        // The stored flag is rendered as true or false for comparison; only no or false disable
        // SSL, any other text such as yes enables it.
        if (ssl != null && !"".equals(ssl) && !ssl.equals(domConnectionConfiguration.getHasSsl() ? "true" : "false")) {
            domConnectionConfiguration.setHasSsl(!("no".equals(ssl) || "false".equals(ssl)));
        }

        return createSession(domConnectionConfiguration, props);
    }

    public void closeCurrent() throws SQLException {
        // Clears the SessionManager's current context first, then the legacy static session.
        Optional<SessionContext> currentContext = SessionManager.instance().getCurrentSession();
        if (currentContext.isPresent()) {
            String token = currentContext.get().getSessionId();
            SessionManager.instance().closeSession(token);
            SessionManager.instance().clearCurrentSession();
        }

        if (current != null) {
            current.close();
            current = null;
        }
    }

    @Deprecated
    public static Session current() {
        return null;
    }

    public static Connection sconnection() {
        return sconnection(new DefaultServiceSessionProvider());
    }

    public static Connection sconnection(ServiceSessionProvider sessionProvider) {
        if (sessionProvider == null) {
            return null;
        }
        Optional<SessionContext> currentContext = sessionProvider.getSessionContext();
        // The provider's context wins over the legacy session; with neither, or a null provider,
        // the result is null.
        if (currentContext.isPresent()) {
            return currentContext.get().getConnection();
        }
        if (current != null) {
            return current.getConnection();
        }
        return null;
    }

    public BasicDataSource getDataSource() {
        // Same lookup order as getConnection, but a context without a pool is skipped and no pool
        // at all throws.
        if (instanceDataSource != null) {
            return instanceDataSource;
        }

        Optional<SessionContext> currentContext = SessionManager.instance().getCurrentSession();
        if (currentContext.isPresent() && currentContext.get().getDataSource() != null) {
            return currentContext.get().getDataSource();
        }

        if (dataSource != null) {
            return dataSource;
        }

        throw new IllegalStateException("No datasource available for current session");
    }

    public static void rollback(Connection connection) {
        // No-op for null; rollback failures go to the exception handler instead of propagating.
        if (connection == null) {
            return;
        }
        try {
            connection.rollback();
        } catch (SQLException e) {
            iExceptionHandler.handleException(e, logger, null, Resources.getErrString("Rollback"));
        }
    }

	public static PreparedStatement prepareStatement(Connection connection, String sql) throws SQLException {
		if (connection == null) {
			return null;
		}

		// SQL is logged only in TEST or DEBUG, whose ids exceed PROD's.
		if (Configuration.env.id > RunEnv.PROD.id) {
			logger.debug("prepareStatement: "+sql);
		}
        PreparedStatement statement = connection.prepareStatement(sql);
		// The JDBC query timeout is in seconds.
		statement.setQueryTimeout(596);
		lastStatement = statement;
		return statement;
    }

    public static CallableStatement prepareCall(Connection connection, String sql) throws SQLException {
        if (connection == null) {
            return null;
        }

        if (Configuration.env.getId() > RunEnv.PROD.getId()) {
            logger.debug("prepareCall: " + sql);
        }

        // Same logging rule and timeout as prepareStatement, and it also replaces lastStatement.
        CallableStatement statement = connection.prepareCall(sql);
		statement.setQueryTimeout(596);
		lastStatement = statement;
		return statement;
    }

    public static java.sql.Statement getLastStatement() {
        return lastStatement;
    }

    public static boolean loadDriver(DomConnectionConfiguration connectionConfiguration) {
        String driver = connectionConfiguration.getDriver();
        // A missing class name becomes an empty string, which Class.forName cannot load, so the
        // handler reports it and false is returned.
        if (driver == null) {
            driver = "";
        }

        try {
            // Register driver from Java
            logger.info("Register db driver: " + driver);
            Class.forName(driver);
            return true;
        } catch (ClassNotFoundException e) {
            iExceptionHandler.handleException(e, logger, null, Resources.getErrString("JDBC.Load"), driver);
        }

        return false;
    }

	public Connection getConnection() {
		BasicDataSource ds = instanceDataSource;
		if (ds == null) {
			Optional<SessionContext> currentContext = SessionManager.instance().getCurrentSession();
			if (currentContext.isPresent()) {
				ds = currentContext.get().getDataSource();
			}
		}
		if (ds == null) {
			ds = dataSource;
		}
		if (ds == null) {
			throw new IllegalStateException("Session datasource has not been initialized");
		}

		SQLException lastError = null;
		// Up to three attempts with 100 ms sleeps after the first two failures, so a total failure
		// waits about 200 ms plus pool time.
		for (int attempt = 1; attempt <= 3; attempt++) {
			try {
				return ds.getConnection();
			} catch (SQLException e) {
				lastError = e;
				if (attempt == 3) {
					break;
				}
				try {
					Thread.sleep(100L);
				} catch (InterruptedException ie) {
					// Restores the interrupt flag so callers up the stack still see it.
					Thread.currentThread().interrupt();
					throw new IllegalStateException("Interrupted while retrying datasource connection", ie);
				}
			}
		}
		logger.error("Failed to obtain database connection after retries", lastError);
		// The last SQLException is kept as the cause of the unchecked exception.
		throw new IllegalStateException("Failed to obtain database connection", lastError);
	}

	public void close() throws SQLException {
		try {
            // Configuration is reset even when closing the pool fails; that failure reaches the
            // caller.
            if (instanceDataSource != null) {
                instanceDataSource.close();
            }
		} finally {
			Configuration.user = null;
			Configuration.profile = null;
			Configuration.searchMode = SearchMode.PERSON;
		}
	}



	/**
	 * Ids order environments from PROD at 0 to DEBUG at 2, and statement logging compares them
	 * numerically.
	 */
	public static enum RunEnv {
        PROD(0, "prod"), TEST(1, "test"), DEBUG(2, "debug");

        private int id;
		private String name;

        private RunEnv(int id, String name) {
            this.id = id;
			this.name = name;
        }

        public int getId() {
            return id;
        }

		public String getName() {
			return name;
		}
	}
}
