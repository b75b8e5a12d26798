/*
 * A person's links to addresses, with their validity.
 */
package eelk.koguja.lib.dao;

import eelk.koguja.lib.Session;
import eelk.koguja.lib.model.DomPersonAddress;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.List;

/**
 * There is no get or search SQL; find takes the caller's SQL, whose rows must also carry the
 * address columns, because DomPersonAddress reads them.
 */
public class MPersonAddress extends MBaseDao<DomPersonAddress, Void, Void> {
	private static MPersonAddress theInstance = null;

	/**
	 * The placeholders are person, address, valid from and valid to, in that order; RETURNING
	 * gives the new link's id.
	 */
	private static final String SQL_CREATE = "INSERT INTO person_address(person_id, address_id, valid_from, valid_to) VALUES (?, ?, ?, ?) RETURNING id";
	/**
	 * Only the validity changes, so a link keeps its person and address once it is created.
	 */
	private static final String SQL_MODIFY = "UPDATE person_address SET valid_from = ?, valid_to = ? WHERE id = ?";
	private static final String SQL_DELETE = "DELETE FROM person_address WHERE id = ?";

	protected MPersonAddress() {
		super(SQL_CREATE, SQL_MODIFY, SQL_DELETE, null, null);
	}

	public static MPersonAddress instance() {
		if (theInstance == null) {
			theInstance = new MPersonAddress();
		}
		return theInstance;
	}

	@Override
	public int create(Connection connection, PreparedStatement s, DomPersonAddress object) throws SQLException {
		// The index is incremented before each bind, so person_id is 1 and valid_to is 4.
		int id = 0;
		id++;
		s.setInt(id, object.getPersonId());
		id++;
		// getAddressId prefers the id of the attached address when that address is stored, and
		// setObject lets a null id reach the database.
		s.setObject(id, object.getAddressId(), Types.INTEGER);
		id++;
		s.setDate(id, object.getValidFrom());
		id++;
		s.setDate(id, object.getValidTo());
		try (ResultSet rs = s.executeQuery()) {
			// RETURNING gives the one new row, and its id is written back into the link.
			rs.next();
			object.setId(rs.getInt(1));
		}
		return object.getId();
	}

	@Override
	public DomPersonAddress modify(Connection connection, PreparedStatement s, DomPersonAddress object) throws SQLException {
		int id = 0;
		id++;
		s.setDate(id, object.getValidFrom());
		id++;
		s.setDate(id, object.getValidTo());
		id++;
		// The link's own id is the third parameter, after the two dates.
		s.setInt(id, object.getId());
		s.executeUpdate();
		return object;
	}

	@Override
	public List<DomPersonAddress> find(Connection connection, PreparedStatement s, Object object, String... fields) throws SQLException {
		// The caller's SQL takes one parameter, bound as an integer.
		s.setObject(1, object, Types.INTEGER);
		try (ResultSet rs = s.executeQuery()) {
			// Each row goes through the ResultSet constructor, which also builds the link's
			// address from the same row.
			return read(rs, DomPersonAddress::new);
		}
	}

	/** Gives every link to the address the same validity; the caller commits. */
	public int modifyAll(Connection connection, int addressId, Date from, Date to) throws SQLException {
		// This runs on the caller's connection and does not commit, so the update joins the
		// caller's transaction.
		try (PreparedStatement ps = Session.prepareStatement(connection, "UPDATE person_address SET valid_from = ?, valid_to = ? WHERE address_id = ?")) {
			int id = 0;
			id++;
			ps.setDate(id, from);
			id++;
			ps.setDate(id, to);
			id++;
			ps.setInt(id, addressId);
			// The number of links changed, which is zero when the address has none.
			return ps.executeUpdate();
		}
	}
}
