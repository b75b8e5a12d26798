/*
 * Attributes: those of a person, and all by id for the names a search summary shows.
 */
package eelk.koguja.lib.dao;

import eelk.koguja.lib.model.DomAttribute;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.List;

/**
 * Attributes have no create, modify, delete or get SQL of their own; find runs whatever SQL the
 * caller passes.
 */
public class MAttribute extends MBaseDao<DomAttribute, Void, Void> {
	private static MAttribute theInstance = null;

	/**
	 * Builds an attribute from the id and name columns; both the cache and find use it.
	 */
	private static final MBaseDao.Row<DomAttribute> ROW = rs -> new DomAttribute(rs.getInt("id"), rs.getString("name"));

	/**
	 * Holds every attribute by id, and an unknown id makes it read the whole table again.
	 */
	private final Cache<DomAttribute> cache = new Cache<DomAttribute>("SELECT id, name FROM attribute", ROW, DomAttribute::getId);

	protected MAttribute() {
		super(null, null, null, null, null);
	}

	public static MAttribute instance() {
		if (theInstance == null) {
			theInstance = new MAttribute();
		}
		return theInstance;
	}

	/**
	 * Null when the id is still missing after that reread or the read fails.
	 */
	public DomAttribute getCashed(int id) {
		return cache.get(id);
	}

	@Override
	public List<DomAttribute> find(Connection connection, PreparedStatement s, Object object, String... fields) throws SQLException {
		// The caller's SQL takes one parameter, bound as an integer.
		s.setObject(1, object, Types.INTEGER);
		try (ResultSet rs = s.executeQuery()) {
			return read(rs, ROW);
		}
	}
}
