/*
 * Objects of a small table kept by id, read again when an id is not known yet.
 */
package eelk.koguja.lib.dao;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

class Cache<X> {
	private static final Logger logger = LogManager.getLogger(Cache.class);

	private final String sql;
	private final MBaseDao.Row<X> row;
	private final Function<X, Integer> idOf;
	private Map<Integer, X> objects = new HashMap<Integer, X>();

	Cache(String sql, MBaseDao.Row<X> row, Function<X, Integer> idOf) {
		this.sql = sql;
		this.row = row;
		this.idOf = idOf;
	}

	/** The object with that id, or null when there is none or it cannot be read. */
	synchronized X get(Integer id) {
		if (id != null && !objects.containsKey(id)) {
			try {
				Map<Integer, X> read = new HashMap<Integer, X>();
				for (X object : MBaseDao.query(sql, row)) {
					read.put(idOf.apply(object), object);
				}
				objects = read;
			} catch (SQLException | RuntimeException e) {
				logger.error("Failed to read " + sql, e);
			}
		}
		return id == null ? null : objects.get(id);
	}
}
