/*
 * Addresses: created, rewritten, deleted and read by id or by a caller's query.
 */
package eelk.koguja.lib.dao;

import eelk.koguja.lib.model.DomAddress;
import eelk.koguja.lib.util.Util;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

/**
 * Addresses use the base's create, modify, delete and get SQL but have no search, so the two other
 * type arguments are Void.
 */
public class MAddress extends MBaseDao<DomAddress, Void, Void> {
	/**
	 * Made on the first call to instance() and shared after that.
	 */
	private static MAddress theInstance = null;

	/**
	 * RETURNING id makes the insert give a result set, which is why create runs executeQuery and
	 * reads column 1; the placeholders follow bind's order.
	 */
	private static final String SQL_CREATE = "INSERT INTO address(county, country, city, street, house, postcode, phone, comment) VALUES (?, ?, ?, ?, ?, ?, ?, ?) RETURNING id";
	/**
	 * The eight fields come first in bind's order, and the ninth placeholder, the id, takes the
	 * index that bind returns.
	 */
	private static final String SQL_MODIFY = "UPDATE address SET county = ?, country = ?, city = ?, street = ?, house = ?, postcode = ?, phone = ?, comment = ? WHERE id = ?";
	private static final String SQL_DELETE = "DELETE FROM address WHERE id = ?";
	private static final String SQL_GET = "SELECT * FROM address WHERE id = ?";

	protected MAddress() {
		super(SQL_CREATE, SQL_MODIFY, SQL_DELETE, SQL_GET, null);
	}

	public static MAddress instance() {
		if (theInstance == null) {
			theInstance = new MAddress();
		}
		return theInstance;
	}

	/** Binds the eight address fields from index 1 and gives the next index. */
	private static int bind(PreparedStatement s, DomAddress object) throws SQLException {
		// Each field is bound after its increment, so county goes to 1 and comment to 8.
		int id = 0;
		id++;
		s.setString(id, object.getCounty());
		id++;
		s.setString(id, object.getCountry());
		id++;
		s.setString(id, object.getCity());
		id++;
		s.setString(id, object.getStreet());
		id++;
		s.setString(id, object.getHouse());
		id++;
		s.setString(id, object.getPostcode());
		id++;
		s.setString(id, object.getPhone());
		id++;
		s.setString(id, object.getComment());
		id++;
		// Gives 9, which is the WHERE id slot in SQL_MODIFY; create ignores it because its SQL has
		// only eight placeholders.
		return id;
	}

	/** Stores the new address and gives it its id. */
	@Override
	public int create(Connection connection, PreparedStatement s, DomAddress object) throws SQLException {
		bind(s, object);
		try (ResultSet rs = s.executeQuery()) {
			// RETURNING gives one row with the new id, which is written back into the caller's
			// object.
			rs.next();
			object.setId(rs.getInt(1));
		}
		return object.getId();
	}

	@Override
	public DomAddress modify(Connection connection, PreparedStatement s, DomAddress object) throws SQLException {
		// The id goes at index 9, after the eight fields.
		s.setInt(bind(s, object), object.getId());
		s.executeUpdate();
		return object;
	}

	@Override
	public DomAddress get(Connection connection, PreparedStatement s, Object object, String... fields) throws SQLException {
		s.setObject(1, object, Types.INTEGER);
		try (ResultSet rs = s.executeQuery()) {
			// When there is no row the base get turns this null into ObjectNotFound.
			if (!rs.next()) {
				return null;
			}
			// With no field names every column of the row is read, otherwise only the named ones;
			// columns left out stay null and the id stays 0.
			return new DomAddress(rs, fields.length == 0 ? Util.columns(rs) : Util.createStringSet(fields));
		}
	}
}
