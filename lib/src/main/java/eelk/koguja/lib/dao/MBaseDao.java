/*
 * Base of the data access classes. It holds the create, modify, delete, get and search SQL; each
 * public call opens its own connection from the current session when none is given, prepares the
 * SQL (as a call when it starts with "{"), hands the statement to the subclass's hook, commits when
 * asked, and keeps the message of an SQL error for getLastError.
 */
package eelk.koguja.lib.dao;

import eelk.koguja.lib.Session;
import eelk.koguja.lib.model.ObjectNotFound;
import eelk.koguja.lib.service.DefaultServiceSessionProvider;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

import javax.sql.DataSource;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public abstract class MBaseDao<T, E, R> {
	private static final Logger logger = LogManager.getLogger(MBaseDao.class);

	/** Reads one row into an object. */
	public interface Row<X> {
		X read(ResultSet rs) throws SQLException;
	}

	/** Works with a prepared statement on a connection. */
	private interface Hook<X> {
		X run(Connection connection, PreparedStatement s) throws SQLException;
	}

	private final String sqlCreate;
	private final String sqlModify;
	private final String sqlDelete;
	private final String sqlGet;
	private final String sqlSearch;
	private String lastError;

	protected MBaseDao(String sqlCreate, String sqlModify, String sqlDelete, String sqlGet, String sqlSearch) {
		this.sqlCreate = sqlCreate;
		this.sqlModify = sqlModify;
		this.sqlDelete = sqlDelete;
		this.sqlGet = sqlGet;
		this.sqlSearch = sqlSearch;
	}

	// Hooks: each binds the statement it is given and runs it.

	public int create(Connection connection, PreparedStatement s, T object) throws SQLException {
		throw new SQLFeatureNotSupportedException("create");
	}

	public T modify(Connection connection, PreparedStatement s, T object) throws SQLException {
		throw new SQLFeatureNotSupportedException("modify");
	}

	/** Deletes the row whose id is bound as the only parameter. */
	public int delete(Connection connection, PreparedStatement s, Object object) throws SQLException {
		s.setObject(1, object, Types.INTEGER);
		s.execute();
		return ((Integer) object).intValue();
	}

	public T get(Connection connection, PreparedStatement s, Object object, String... fields) throws SQLException {
		throw new SQLFeatureNotSupportedException("get");
	}

	public List<T> find(Connection connection, PreparedStatement s, Object object, String... fields) throws SQLException {
		throw new SQLFeatureNotSupportedException("find");
	}

	public List<R> search(Connection connection, PreparedStatement s, E expression, String... fields) throws SQLException {
		throw new SQLFeatureNotSupportedException("search");
	}

	public int set(Connection connection, PreparedStatement s, Object object) throws SQLException {
		throw new SQLFeatureNotSupportedException("set");
	}

	public void setDataSource(DataSource ds) {
	}

	// Public calls

	public T get(Object id) throws SQLException, ObjectNotFound {
		return get(id, sqlGet);
	}

	/**
	 * The row with that id, from the given SQL, with only the named fields (all without names). An
	 * SQL error is kept and thrown unchecked.
	 */
	public T get(Object id, String sql, String... fields) throws ObjectNotFound {
		T result;
		try {
			result = run(null, sql, false, true, null, (c, s) -> get(c, s, id, fields));
		} catch (SQLException e) {
			throw new IllegalStateException(e.getMessage(), e);
		}
		if (result == null) {
			throw new ObjectNotFound(id instanceof Integer ? (Integer) id : 0);
		}
		return result;
	}

	public List<T> find(Object id, String sql, String... fields) throws SQLException {
		return run(null, sql, false, true, null, (c, s) -> find(c, s, id, fields));
	}

	/** Reads on the caller's connection, so it sees the caller's uncommitted work. */
	public List<T> find(Connection connection, Object id, String sql) throws SQLException {
		return run(connection, sql, false, true, null, (c, s) -> find(c, s, id));
	}

	/** The new id, or -1 when it failed and rethrow is false. */
	public int create(Connection connection, T object, boolean commit, boolean rethrow) throws SQLException {
		return run(connection, sqlCreate, commit, rethrow, -1, (c, s) -> create(c, s, object));
	}

	/** The object, or null when it failed and rethrow is false. */
	public T modify(Connection connection, T object, boolean commit, boolean rethrow) throws SQLException {
		return run(connection, sqlModify, commit, rethrow, null, (c, s) -> modify(c, s, object));
	}

	/** The deleted id, or -1 when it failed (see getLastError). */
	public int delete(Connection connection, Object id, boolean commit) throws SQLException, ObjectNotFound {
		return run(connection, sqlDelete, commit, false, -1, (c, s) -> delete(c, s, id));
	}

	public Integer set(Connection connection, String sql, Object object, boolean commit) throws SQLException {
		return run(connection, sql, commit, true, null, (c, s) -> set(c, s, object));
	}

	public Integer set(String sql, Object object) throws SQLException {
		return set(null, sql, object, true);
	}

	/** Runs the search SQL with its {0} replaced by the fields, joined by commas. */
	public List<R> search(E expression, String... fields) throws SQLException {
		String sql = sqlSearch.replace("{0}", String.join(", ", fields));
		return run(null, sql, false, true, null, (c, s) -> search(c, s, expression, fields));
	}

	public String getLastError() {
		return lastError;
	}

	/** Every row of the SQL, read by row, with the parameters bound in order. */
	public static <X> List<X> query(String sql, Row<X> row, Object... params) throws SQLException {
		List<X> result = new ArrayList<X>();
		try (Connection connection = connection(); PreparedStatement ps = Session.prepareStatement(connection, sql)) {
			if (ps != null) {
				for (int id = 1; id <= params.length; id++) {
					ps.setObject(id, params[id - 1]);
				}
				try (ResultSet rs = ps.executeQuery()) {
					result = read(rs, row);
				}
			}
		}
		return result;
	}

	/** Every row of the result, read by row. */
	static <X> List<X> read(ResultSet rs, Row<X> row) throws SQLException {
		List<X> result = new ArrayList<X>();
		while (rs.next()) {
			result.add(row.read(rs));
		}
		return result;
	}

	static Connection connection() {
		return Session.sconnection(new DefaultServiceSessionProvider());
	}

	/**
	 * Prepares the SQL on the given connection, or on an own one that is committed and closed at the
	 * end, and runs the hook; without a connection the answer is failed. An SQL error is kept and
	 * logged, then thrown or answered with failed.
	 */
	private <X> X run(Connection connection, String sql, boolean commit, boolean rethrow, X failed, Hook<X> hook) throws SQLException {
		try (Connection own = connection == null ? connection() : null) {
			Connection c = connection != null ? connection : own;
			try (PreparedStatement s = sql.trim().startsWith("{") ? Session.prepareCall(c, sql) : Session.prepareStatement(c, sql)) {
				if (s == null) {
					return failed;
				}
				X result = hook.run(c, s);
				if (commit || own != null) {
					c.commit();
				}
				return result;
			} catch (SQLException e) {
				lastError = e.getMessage();
				logger.error("Failed to run " + sql, e);
				if (rethrow) {
					throw e;
				}
				return failed;
			}
		}
	}
}
