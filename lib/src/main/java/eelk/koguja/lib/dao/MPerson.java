/*
 * Reads and writes person records through database views, set-returning functions and stored
 * procedures. Most helpers open their own connection from Session with a
 * DefaultServiceSessionProvider, bind positional parameters by stepping a counter, map rows into
 * model objects, and log then rethrow SQL errors. The instance methods fill in the MBaseDao hooks:
 * the base class is built with the create, modify, delete, get and search SQL and hands each hook
 * a prepared statement to bind and run. Many write methods take a connection and a commit flag, so
 * a caller can group several writes in one transaction. The congregation used by writes always
 * comes from the shared Configuration.congregation.
 */
package eelk.koguja.lib.dao;

import eelk.koguja.lib.Configuration;
import eelk.koguja.lib.Session;
import eelk.koguja.lib.model.DomAddress;
import eelk.koguja.lib.model.DomAttribute;
import eelk.koguja.lib.model.DomCongregationPerson;
import eelk.koguja.lib.model.DomPerson;
import eelk.koguja.lib.model.DomPersonAddress;
import eelk.koguja.lib.model.DomPersonEventHistory;
import eelk.koguja.lib.model.DomPersonHistory;
import eelk.koguja.lib.model.DomPersonWithRelationType;
import eelk.koguja.lib.model.DomShortEvent;
import eelk.koguja.lib.model.ObjectNotFound;
import eelk.koguja.lib.search.PersonExpression;
import eelk.koguja.lib.search.PersonResult;
import eelk.koguja.lib.service.DefaultServiceSessionProvider;
import eelk.koguja.lib.util.Util;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.sql.DataSource;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Person DAO reached through instance(); the static helpers keep no state of their own and work on
 * connections they open per call.
 */
public class MPerson extends MBaseDao<DomPerson, PersonExpression, PersonResult> {
	private final static Logger logger = LogManager.getLogger(MPerson.class);

	/**
	 * Created on the first call to instance() and reused by every later call.
	 */
	private static MPerson theInstance = null;

	private DataSource dataSource;

	protected MPerson() {
		// The five SQL constants are declared further down, but they are static final Strings set
		// from literals, so they are compile-time constants and already hold their text when this
		// constructor runs.
		super(SQL_CREATE, SQL_MODIFY, SQL_DELETE, SQL_GET, SQL_SEARCH);
	}

	/**
	 * Creates the shared object lazily on the first call; every later call returns that same
	 * object.
	 */
	public static MPerson instance() {
		if (theInstance == null) {
			theInstance = new MPerson();
		}
		return theInstance;
	}

	@Override
	public void setDataSource(DataSource ds) {
		this.dataSource = ds;
	}

	/**
	 * Picks the congregation for writes: an explicit id wins, then the configured congregation's
	 * id, else null. Every caller in this class passes null, so the result always comes from
	 * Configuration.congregation.
	 */
	private static Integer resolveCongregationId(Integer explicitCongregationId) {
		if (explicitCongregationId != null) {
			return explicitCongregationId;
		}
		if (Configuration.congregation != null) {
			return Configuration.congregation.getId();
		}
		return null;
	}

	/**
	 * With all=true it searches every person using five parameters and passes the names unchanged.
	 * Otherwise it searches only persons the current congregation may access, using six
	 * parameters, and wraps each name in % wildcards, so "Mari" becomes "%Mari%" after Util.d.
	 * Returns null when Session yields no statement.
	 */
	public static List<DomPerson> listPublicPersons(String firstName, String lastName, Date date, String code, boolean all) throws SQLException {
		List<DomPerson> lst = null;
		if (!all) {
			firstName = "%" + Util.d(firstName) + "%";
			lastName = "%" + Util.d(lastName) + "%";
		}
		// The function chosen here must agree with the parameters bound below: five for the
		// all-persons function, six for the congregation one.
		String sql = "SELECT id, firstname, lastname, birthdate, deathdate, code, sex FROM "
				+ (all ? "f_search_all_persons(?, ?, ?, ?, ?)" : "f_search_cong_access_persons(?, ?, ?, ?, ?, ?)");
		try (Connection connection = Session.sconnection(new DefaultServiceSessionProvider())) {
			try (PreparedStatement ps = Session.prepareStatement(connection, sql)) {
				if (ps != null) {
					int id = 0;
					id++;
					ps.setString(id, firstName);
					id++;
					ps.setString(id, lastName);
					id++;
					ps.setDate(id, date);
					id++;
					ps.setString(id, code);
					id++;
					// The fifth parameter is always SQL NULL, whichever function is called.
					ps.setNull(id, Types.INTEGER);
					if (!all) {
						id++;
						// Only the congregation-restricted function gets this sixth parameter; -1
						// is sent when no congregation is configured.
						ps.setInt(id, Configuration.congregation != null ? Configuration.congregation.getId() : -1);
					}
					try (ResultSet rs = ps.executeQuery()) {
						// Only the listed columns are read into each DomPerson.
						lst = fromResultSet(rs, Util.createStringSet("id", "firstname", "lastname", "birthdate", "deathdate", "code", "sex"));
					}
				}
			}
		} catch (SQLException e) {
			logger.error("Failed to list public persons", e);
			throw e;
		}
		return lst;
	}

	/**
	 * Lists every person through the unrestricted function: the text filters are the % wildcard
	 * and the date is null.
	 */
	public static List<DomPerson> listPublicPersons() throws SQLException {
		return listPublicPersons("%", "%", null, "%", true);
	}

	/**
	 * Returns the persons linked to one address, with only the id and name fields filled. setInt
	 * unboxes address_id, so it must not be null.
	 */
	public static List<DomPerson> listPublicPersonsWithAddress(Integer address_id) throws SQLException {
		List<DomPerson> lst = null;
		String sql = "SELECT id, firstname, lastname FROM f_get_address_persons(?);";
		try (Connection connection = Session.sconnection(new DefaultServiceSessionProvider())) {
			try (PreparedStatement ps = Session.prepareStatement(connection, sql)) {
				if (ps != null) {
					int id = 0;
					id++;
					ps.setInt(id, address_id);
					try (ResultSet rs = ps.executeQuery()) {
						lst = fromResultSet(rs, Util.createStringSet("id", "firstname", "lastname"));
					}
				}
			}
		} catch (SQLException e) {
			logger.error("Failed to list public persons with address", e);
			throw e;
		}
		return lst;
	}

	/**
	 * Lists the congregation access rows for one person whose read_access equals the given flag,
	 * so authorized=false returns only rows without read access. No match gives an empty list.
	 */
	public static List<DomCongregationPerson> listCongregationPersons(int PersonId, boolean authorized) throws SQLException {
		List<DomCongregationPerson> lst = new ArrayList<DomCongregationPerson>();

		Set<String> cols = Util.createStringSet("congregation_id", "congregation_name", "person_id", "read_access", "write_access", "admin_access");
		// One column set drives both the SELECT list and the mapping into DomCongregationPerson,
		// so the two stay in step.
		String sql = " SELECT " + Util.setToStr(cols) + " FROM v_cong_person_access "
				+ " WHERE person_id = ? "
				+ " AND read_access = ?";
		try (Connection connection = Session.sconnection(new DefaultServiceSessionProvider())) {
			try (PreparedStatement ps = Session.prepareStatement(connection, sql)) {
				if (ps != null) {
					int id = 0;
					id++;
					ps.setObject(id, PersonId, Types.INTEGER);

					id++;
					ps.setBoolean(id, authorized);

					try (ResultSet rs = ps.executeQuery()) {
						while (rs.next()) {
							lst.add(new DomCongregationPerson(rs, cols));
						}
					}
				}
			}
		} catch (SQLException e) {
			logger.error("Failed to list congregation persons", e);
			throw e;
		}
		return lst;
	}

	/**
	 * Add several congregation access in list to a person.  A try block with catch should be used.
	 * @param list
	 * @throws SQLException -- throws on any sql exception
	 */
	public static void setCongPersonAccess(List<DomCongregationPerson> list) throws SQLException {
		String sql = "{?=call set_cong_person(?, ?, ?)}";
		// All entries reuse one callable statement, and a single commit follows the loop. An
		// exception on any entry skips that commit for every entry.
		Integer permission = null;
		try (Connection connection = Session.sconnection(new DefaultServiceSessionProvider())) {
			if (connection != null) {
				try (CallableStatement cs = Session.prepareCall(connection, sql)) {
					if (cs != null) {
						for (DomCongregationPerson object : list) {
							int id = 0;
							id++;
							cs.registerOutParameter(id, Types.INTEGER);
							id++;
							cs.setObject(id, object.getCongregationId(), Types.INTEGER);
							id++;
							cs.setObject(id, object.getPersonId(), Types.INTEGER);
							// The permission is reset for each entry, and the checks run read,
							// write, admin, so the highest flag set wins. Read and write both true
							// gives 1; admin true gives 2 whatever else is set; no flag at all
							// sends NULL.
							permission = null;
							if (object.isReadAccess()) {
								permission = 0;
							}
							if (object.isWriteAccess()) {
								permission = 1;
							}
							if (object.isAdminAccess()) {
								permission = 2;
							}
							id++;
							cs.setObject(id, permission, Types.INTEGER);
							cs.execute();
						}
						connection.commit();
					}
				}
			}
		} catch (SQLException e) {
			logger.error("Failed to update congregation access for person", e);
			throw e;
		}
	}

	/**
	 * List of events that a person was involved in.
	 */
	public static List<DomShortEvent> listEvents(int personId) throws SQLException, ObjectNotFound {
		// Each row of v_all_events for the person becomes a DomShortEvent with only the listed
		// columns; no matching rows gives an empty list.
		List<DomShortEvent> lst = new ArrayList<>();
		String sql = "SELECT id, state, type, event_date, event_date_fuzzy_end, congregation_name "
				+ "FROM v_all_events WHERE person_id = ?";
		try (Connection connection = Session.sconnection(new DefaultServiceSessionProvider())) {
			try (PreparedStatement ps = Session.prepareStatement(connection, sql)) {
				if (ps != null) {
					int id = 0;
					id++;
					ps.setObject(id, personId, Types.INTEGER);
					try (ResultSet rs = ps.executeQuery()) {
						Set<String> cols = Util.createStringSet("id", "state", "type", "event_date", "event_date_fuzzy_end", "congregation_name");
						while (rs.next()) {
							lst.add(new DomShortEvent(rs, cols));
						}
					}
				}
			}
		} catch (SQLException e) {
			logger.error("Failed to list person events", e);
			throw e;
		}
		return lst;
	}

	/**
	 * Event history of a person.
	 */
	public static List<DomPersonEventHistory> listEventHistory(int personId) throws SQLException, ObjectNotFound {
		// Maps each history row of the person into a DomPersonEventHistory. With no ORDER BY, rows
		// keep the order the view returns.
		List<DomPersonEventHistory> lst = new ArrayList<DomPersonEventHistory>();
		String sql = " SELECT event_type, time_type, event_date, target_name "
				+ " FROM v_all_person_history"
				+ " WHERE person_id = ?";
		try (Connection connection = Session.sconnection(new DefaultServiceSessionProvider())) {
			try (PreparedStatement ps = Session.prepareStatement(connection, sql)) {
				if (ps != null) {
					int id = 0;
					id++;
					ps.setObject(id, personId, Types.INTEGER);
					try (ResultSet rs = ps.executeQuery()) {
						Set<String> cols = Util.createStringSet("event_type", "time_type", "event_date", "target_name");
						while (rs.next()) {
							lst.add(new DomPersonEventHistory(rs, cols));
						}
					}
				}
			}
		} catch (SQLException e) {
			logger.error("Failed to list person event history", e);
			throw e;
		}
		return lst;
	}

	public static List<DomPersonHistory> getPersonHistory(int personId) throws SQLException {
		// Selects every column of the history view but maps only the named ones. Each row is one
		// DomPersonHistory, in the order the view returns.
		List<DomPersonHistory> result = new ArrayList<>();
		String sql = " SELECT * FROM v_my_persons_history WHERE person_id = ? ";
		try (Connection connection = Session.sconnection(new DefaultServiceSessionProvider())) {
			try (PreparedStatement ps = Session.prepareStatement(connection, sql)) {
				if (ps != null) {
					int id = 0;
					id++;
					ps.setObject(id, personId, Types.INTEGER);
					try (ResultSet rs = ps.executeQuery()) {
						Set<String> cols = Util.createStringSet(
								"id", "person_id",
								"firstname", "lastname", "code",
								"sex", "birthplace",
								"birthdate", "birthdate_fuzzy_end", "deathdate", "deathdate_fuzzy_end",
								"membercard", "profession", "e-mail", "link", "phone",
								"nationality_id", "religion_id","comment",
								"modified_comment", "modified_on", "modified_by", "deleted"
								);
						while (rs.next()) {
							result.add(new DomPersonHistory(rs, cols));
						}
					}
				}
			}
		} catch (SQLException e) {
			logger.error("Failed to load person history", e);
			throw e;
		}
		return result;
	}

	/**
	 * Consumes the result set from its current position to the end and builds one DomPerson per
	 * row from only the given fields. An empty result gives an empty list, never null.
	 */
	public static List<DomPerson> fromResultSet(final ResultSet rs, Set<String> fields) throws SQLException {
		List<DomPerson> result = new ArrayList<DomPerson>();
		while (rs.next()) {
			result.add(new DomPerson(rs, fields));
		}
		return result;
	}

	/**
	 * Delegates to MPersonAddress.find with the person id as the single bound parameter.
	 */
	public static List<DomPersonAddress> getPersonAddresses(int personId) throws SQLException {
		String sql = "SELECT * FROM v_persons_address WHERE person_id = ?";
		return MPersonAddress.instance().find(personId, sql);
	}

	/**
	 * Same query on the caller's connection, so it sees changes made earlier in the same
	 * uncommitted transaction. setPersonAddresses relies on this when it reads links after writing
	 * addresses.
	 */
	public static List<DomPersonAddress> getPersonAddresses(Connection connection, int personId) throws SQLException {
		String sql = "SELECT * FROM v_persons_address WHERE person_id = ?";
		return MPersonAddress.instance().find(connection, personId, sql);
	}

	/**
	 * Overload with no address ids to delete.
	 */
	public int setPersonAddresses(Connection connection, int personId, List<DomPersonAddress> addresses, boolean commit) throws SQLException {
		return setPersonAddresses(connection, personId, addresses, Collections.<Integer> emptyList(), commit);
	}

	/**
	 * Brings a person's address links in line with the given list in stages. It deletes explicitly
	 * removed addresses, then creates or rewrites the address records, then compares link rows
	 * with the database, and finally applies shared validity periods. Always returns 0; a failure
	 * surfaces as SQLException.
	 */
	public int setPersonAddresses(Connection connection, int personId, List<DomPersonAddress> addresses, Collection<Integer> deletedAddressIds,
			boolean commit) throws SQLException {
		// With no connection it opens one and runs the whole sync with commit=false. It then
		// commits once, so all stages land together; an exception skips the commit.
		if (connection == null) {
			try (Connection own = Session.sconnection(new DefaultServiceSessionProvider())) {
				int ret = setPersonAddresses(own, personId, addresses, deletedAddressIds, false);
				own.commit();
				return ret;
			}
		}
		// Removed ids are deleted from the address table first; deleteOrThrow turns a negative
		// result or ObjectNotFound into SQLException.
		for (Integer addressId : deletedAddressIds) {
			deleteOrThrow(MAddress.instance(), connection, addressId);
		}
		for (DomPersonAddress current : addresses) {
			DomAddress address = current.getAddress();
			// An entry without an address object skips address persistence here but can still be
			// linked in the next stage by its address id.
			if (address == null) {
				continue;
			}
			// An id of zero or less marks an address that is not stored yet, so it is created
			// rather than modified.
			if (address.getId() <= 0) {
				MAddress.instance().create(connection, address, false, true);
				continue;
			}
			// Stored addresses are rewritten only when the entry says the address changed.
			if (current.isAddressChanged()) {
				MAddress.instance().modify(connection, address, false, true);
			}
		}
		// Reads the current links on the same connection after the address writes, keyed by
		// address id. If two stored links share an address id, the later one replaces the earlier
		// in this map.
		Map<Integer, DomPersonAddress> previous = new HashMap<Integer, DomPersonAddress>();
		for (DomPersonAddress prev : getPersonAddresses(connection, personId)) {
			previous.put(prev.getAddressId(), prev);
		}
		// kept holds each address id once. Set.add returns false for a repeat, so a duplicate
		// entry in the list is processed only the first time and a null address id is skipped.
		Set<Integer> kept = new HashSet<Integer>();
		for (DomPersonAddress current : addresses) {
			Integer addressId = current.getAddressId();
			if ((addressId != null) && kept.add(addressId)) {
				current.setPersonId(personId);
				DomPersonAddress prev = previous.get(addressId);
				// With no stored link one is created. With a stored link, it is modified only when
				// the entry's validity does not apply to all and its period differs; the stored
				// row id is reused. Otherwise the link is left as it is.
				if (prev == null) {
					MPersonAddress.instance().create(connection, current, false, true);
				} else if (!current.isValidityForAll() && !current.hasEqualValidityPeriod(prev)) {
					current.setId(prev.getId());
					MPersonAddress.instance().modify(connection, current, false, true);
				}
			}
		}
		// Links stored in the database but missing from the list are deleted by link id. Example:
		// the database links addresses 5 and 7 and the list holds 7 and 9, so 9 is created, 7 is
		// kept or updated, and the link to 5 is deleted.
		for (DomPersonAddress prev : previous.values()) {
			if (!kept.contains(prev.getAddressId())) {
				deleteOrThrow(MPersonAddress.instance(), connection, prev.getId());
			}
		}
		// Runs after all creates and deletes, so modifyAll works on the final set of links for
		// that address. Entries whose validity applies to all are changed only here, never by the
		// per-link modify above.
		for (DomPersonAddress current : addresses) {
			if (current.isValidityForAll() && (current.getAddressId() != null)) {
				MPersonAddress.instance().modifyAll(connection, current.getAddressId().intValue(), current.getValidFrom(), current.getValidTo());
			}
		}
		// When the caller passes its own connection with commit=false, the caller owns the commit.
		if (commit) {
			connection.commit();
		}
		return 0;
	}

	/**
	 * Deletes one row without committing and reports failure only as SQLException, so an address
	 * sync stops at the first failed delete.
	 */
	private static void deleteOrThrow(MBaseDao<?, ?, ?> dao, Connection connection, int id) throws SQLException {
		try {
			if (dao.delete(connection, Integer.valueOf(id), false) < 0) {
				throw new SQLException(dao.getLastError());
			}
		} catch (ObjectNotFound e) {
			throw new SQLException(e.getMessage(), e);
		}
	}

	/**
	 * Passes a null connection, so the sync opens its own connection and commits once at the end.
	 */
	public int setPersonAddresses(int personId, List<DomPersonAddress> addresses) throws SQLException {
		return setPersonAddresses(null, personId, addresses, true);
	}

	/**
	 * Attributes currently attached to a person, read through MAttribute; setAttributes uses this
	 * list as the stored state.
	 */
	public static List<DomAttribute> getAttributes(int personId) throws SQLException {
		String sql = "SELECT * FROM v_person_attributes WHERE person_id = ?";
		return MAttribute.instance().find(personId, sql);
	}

	/**
	 * Returns the age as text, using each fuzzy end date as the other bound when present. The
	 * youngest possible age runs from the latest birth to the earliest death; the oldest runs from
	 * the earliest birth to the latest death. If Util.age gives 48 for the first span and 50 for
	 * the second, the result is "48-50". Without fuzzy dates both spans are the same and a single
	 * number comes back.
	 */
	public static String getAge(DomPerson person) {
		Date birth = person.getBirthDate();
		Date birthFuzzyEnd;
		if (person.getBirthDateFuzzyEnd() != null) {
			birthFuzzyEnd = person.getBirthDateFuzzyEnd();
		} else {
			birthFuzzyEnd = birth;
		}
		Date death = person.getDeathDate();
		Date deathFuzzyEnd;
		if (person.getDeathDateFuzzyEnd() != null) {
			deathFuzzyEnd = person.getDeathDateFuzzyEnd();
		} else {
			deathFuzzyEnd = death;
		}
		int youngest = Util.age(birthFuzzyEnd, death);
		int oldest = Util.age(birth, deathFuzzyEnd);
		if (youngest == oldest) {
			return "" + youngest;
		}
		return youngest + "-" + oldest;
	}

	/**
	 * Compares the wanted attributes with the stored ones, adding those not yet present and then
	 * removing stored ones no longer wanted. Matching uses DomAttribute.equals through
	 * List.contains. Returns 0 on success or when the connection is null, and -1 after a rollback
	 * if either call fails.
	 */
	public int setAttributes(Connection connection, int personId, List<DomAttribute> attributes, boolean commit) throws SQLException {
		if (connection != null) {
			// Read before any change, so both stages compare against the state at entry.
			List<DomAttribute> old = getAttributes(personId);

			//Add attributes to person
			//call add_person_attribute(<person_id>, <attribute_id>, <congregation_id>)
			String sql = "{call add_person_attribute(?, ?, ?)}";

			if ((attributes != null) && (attributes.size() > 0)) {
				try (CallableStatement cs = Session.prepareCall(connection, sql)) {
					if (cs != null) {
						int id = 0;
						id++;
						cs.setInt(id, personId);
						// Parameters 1 and 3 stay fixed for the whole loop and only parameter 2
						// changes per attribute. -1 is sent when no congregation is configured.
						cs.setInt(3, Configuration.congregation != null ? Configuration.congregation.getId() : -1);
						for (DomAttribute attr : attributes) {
							if (!old.contains(attr)) {
								cs.setInt(2, attr.getId());
								cs.execute();
							}
						}
						// With commit=true the additions are committed before removals start, so a
						// failure in the removal stage rolls back only the removals.
						if (commit) {
							connection.commit();
						}
					}
				} catch (SQLException e) {
					connection.rollback();
					logger.error("Failed to add person attributes", e);
					return -1;
				}
			}

			// Remove person attributes
			if ((old != null) && (old.size() > 0)) {
				sql = "{call remove_person_attribute(?, ?, ?)}";
				try (CallableStatement cs = Session.prepareCall(connection, sql)) {
					if (cs != null) {
						int id = 0;
						id++;
						cs.setInt(id, personId);
						cs.setInt(3, Configuration.congregation != null ? Configuration.congregation.getId() : -1);
						for (DomAttribute attr : old) {
							// A null attributes list removes every stored attribute.
							if ((attributes == null) || !attributes.contains(attr)) {
								cs.setInt(2, attr.getId());
								cs.execute();
							}
						}
						if (commit) {
							connection.commit();
						}
					}
				} catch (SQLException e) {
					connection.rollback();
					logger.error("Failed to remove person attributes", e);
					return -1;
				}
			}
		}
		return 0;
	}

	/**
	 * Runs with its own connection and commit=true. SQL errors that reach this method, including
	 * one from opening the connection or reading the stored attributes, are logged and returned as
	 * -1.
	 */
	public int setAttributes(int personId, List<DomAttribute> attributes) throws SQLException {
		try (Connection connection = Session.sconnection(new DefaultServiceSessionProvider())) {
			return setAttributes(connection, personId, attributes, true);
		} catch (SQLException e) {
			logger.error("Failed to set person attributes", e);
			return -1;
		}
	}

	/**
	 * True only when the given copy's modified_on is earlier than the stored one and modified_by
	 * differs, that is, another user saved since the copy was loaded. A null person, or a person
	 * no longer found, gives false. Both modified fields must be non-null on both objects, since
	 * before and equals are called on them.
	 */
	public static boolean isDirty(DomPerson person) throws SQLException {
		if (person == null) {
			return false;
		}
		DomPerson p = null;
		try {
			p = instance().get(person.getId());
		} catch (ObjectNotFound e) {
			return false;
		}
		return person.getModified_on().before(p.getModified_on()) && (!person.getModified_by().equals(p.getModified_by()));
	}

	/**
	 * create binds one out parameter followed by 23 inputs, so the placeholders here must keep
	 * that number and order.
	 */
	private static final String SQL_CREATE = "{?=call create_person(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)}";

	@Override
	public int create(Connection connection, PreparedStatement s, DomPerson object) throws SQLException {
		int result = 0;
		if (s != null) {
			int id = 0;
			CallableStatement cs = (CallableStatement) s;
			id++;
			cs.registerOutParameter(id, Types.INTEGER);

			Integer congId = resolveCongregationId(null);
			// A missing or negative congregation id is bound as SQL NULL, so the person is created
			// without a congregation.
			if ((congId != null) && (congId.intValue() >= 0)) {
				id++;
				cs.setInt(id, congId);
			} else {
				id++;
				cs.setNull(id, Types.INTEGER); // No congregation
			}

			id++;
			cs.setString(id, object.getFirstName());
			id++;
			cs.setString(id, object.getLastName());
			id++;
			cs.setString(id, object.getMaidenName());
			id++;
			cs.setString(id, object.getCode());

			// Nullable integer fields go through setNull, because setInt takes a primitive and
			// cannot carry null.
			if (object.getSex() != null) {
				id++;
				cs.setInt(id, object.getSex());
			} else {
				id++;
				cs.setNull(id, Types.INTEGER);
			}

			id++;
			cs.setString(id, object.getBirthPlace());
			id++;
			cs.setDate(id, object.getBirthDate());
			id++;
			cs.setDate(id, object.getBirthDateFuzzyEnd());
			id++;
			cs.setDate(id, object.getDeathDate());
			id++;
			cs.setDate(id, object.getDeathDateFuzzyEnd());
			id++;
			cs.setString(id, object.getMembercard());

			if (object.getMaritalStatus() != null) {
				id++;
				cs.setInt(id, object.getMaritalStatus());
			} else {
				id++;
				cs.setNull(id, Types.INTEGER);
			}

			id++;
			cs.setString(id, object.getProfession());
			id++;
			cs.setString(id, object.getEmail());
			id++;
			cs.setString(id, object.getLink());
			id++;
			cs.setString(id, object.getPhone());

			if (object.getNationalityId() != null) {
				id++;
				cs.setInt(id, object.getNationalityId());
			} else {
				id++;
				cs.setNull(id, Types.INTEGER);
			}

			if (object.getReligionId() !=null) {
				id++;
				cs.setInt(id, object.getReligionId());
			} else {
				id++;
				cs.setNull(id, Types.INTEGER);
			}

			id++;
			cs.setString(id, object.getComment());

			id++;
			cs.setString(id, object.getBook());
			id++;
			cs.setString(id, object.getPage());

			id++;
			cs.setString(id, object.getModifiedComment());

			cs.execute();
			// getInt returns 0 for SQL NULL, so the getObject check below decides whether the
			// result is a real id.
			result = cs.getInt(1);

			if (cs.getObject(1) != null) {
				object.setId(result);
			}
		} else {
			return -1;
		}
		return result;
	}

	/**
	 * modify binds the person id and an active-address id in addition to the create fields, so it
	 * takes two more inputs than SQL_CREATE.
	 */
	private static final String SQL_MODIFY = "{?=call modify_person(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)}";

	@Override
	public DomPerson modify(Connection connection, PreparedStatement s, DomPerson object) throws SQLException {
		if (s != null) {
			int id = 0;
			CallableStatement cs = (CallableStatement) s;
			id++;
			cs.registerOutParameter(id, Types.INTEGER);
			id++;
			cs.setInt(id, object.getId());

			id++;
			// setInt unboxes the resolved id, so a configured congregation must be present here,
			// unlike in create.
			cs.setInt(id, resolveCongregationId(null));

			id++;
			cs.setString(id, object.getFirstName());
			id++;
			cs.setString(id, object.getLastName());
			id++;
			cs.setString(id, object.getMaidenName());
			id++;
			cs.setString(id, object.getCode());

			if (object.getSex() != null) {
				id++;
				cs.setInt(id, object.getSex());
			} else {
				id++;
				cs.setNull(id, Types.INTEGER);
			}
			id++;
			cs.setString(id, object.getBirthPlace());
			id++;
			cs.setDate(id, object.getBirthDate());
			id++;
			cs.setDate(id, object.getBirthDateFuzzyEnd());
			id++;
			cs.setDate(id, object.getDeathDate());
			id++;
			cs.setDate(id, object.getDeathDateFuzzyEnd());
			id++;
			cs.setString(id, object.getMembercard());

			if (object.getMaritalStatus() != null) {
				id++;
				cs.setInt(id, object.getMaritalStatus());
			} else {
				id++;
				cs.setNull(id, Types.INTEGER);
			}

			id++;
			cs.setString(id, object.getProfession());
			id++;
			cs.setString(id, object.getEmail());
			id++;
			cs.setString(id, object.getLink());
			id++;
			cs.setString(id, object.getPhone());
			if (object.getNationalityId() != null) {
				id++;
				cs.setInt(id, object.getNationalityId());
			} else {
				id++;
				cs.setNull(id, Types.INTEGER);
			}

			if (object.getReligionId() !=null) {
				id++;
				cs.setInt(id, object.getReligionId());
			} else {
				id++;
				cs.setNull(id, Types.INTEGER);
			}

			id++;
			cs.setString(id, object.getComment());

			id++;
			cs.setString(id, object.getBook());
			id++;
			cs.setString(id, object.getPage());

			// Looks up the person's currently active address with a further query before the call.
			// Its id is bound, or NULL when none is found or the id is 0.
			DomAddress mostRecentAddress = instance().getPersonsActiveAddress(object.getId());
			if ((mostRecentAddress == null) || (mostRecentAddress.getId() == 0)) {
				id++;
				cs.setNull(id, Types.INTEGER);
			} else {
				id++;
				cs.setInt(id, mostRecentAddress.getId());
			}

			id++;
			cs.setString(id, object.getModifiedComment());

			cs.execute();
		}
		return object;
	}

	private static final String SQL_DELETE = "{call delete_person(?, ?)}";

	@Override
	public int delete(Connection connection, PreparedStatement cs, Object object) throws SQLException {
		if (cs != null) {
			int id = 0;
			int objectID = object instanceof DomPerson ? ((DomPerson) object).getId() : ((Integer) object).intValue();

			id++;
			cs.setObject(id, objectID, Types.INTEGER);

			int congId = Configuration.requireCongregationId();

			id++;
			cs.setInt(id, congId);

			cs.execute();

			return objectID;
		}
		return -1;
	}

	/**
	 * Finds the person linked to a user id, using the base get with a custom join query.
	 */
	public DomPerson getUserRelatedPerson(int relatedUserId) throws SQLException, ObjectNotFound {
		String sql = " SELECT p.* "
				+ " FROM v_my_persons p"
				+ " JOIN v_my_users u ON (p.id = u.person_id) "
				+ " WHERE u.id = ?";
		return get(relatedUserId, sql);
	}

	/**
	 * Same join, keyed by username and run directly. Only the first row is used, and no row at all
	 * throws ObjectNotFound with id 0.
	 */
	public DomPerson getUserRelatedPerson(String userName) throws SQLException, ObjectNotFound {
		String sql = " SELECT p.* "
				+ " FROM v_my_persons p"
				+ " JOIN v_my_users u ON (p.id = u.person_id) "
				+ " WHERE u.username = ?";
		DomPerson result = null;
		try (Connection connection = Session.sconnection(new DefaultServiceSessionProvider())) {
			try (PreparedStatement ps = Session.prepareStatement(connection, sql)) {
				if (ps != null) {
					int id = 0;
					id++;
					ps.setString(id, userName);
					try (ResultSet rs = ps.executeQuery()) {
						if (rs.next()) {
							result = new DomPerson(rs);
						}
					}
				}
			}
		} catch (SQLException e) {
			logger.error("Failed to load user related person by username", e);
			throw e;
		}
		if (result == null) {
			throw new ObjectNotFound(0);
		}
		return result;
	}

	/**
	 * Loads a person from f_get_person with only the listed fields filled; the parent and spouse
	 * lookups below use it.
	 */
	public DomPerson getFromAll(int personId) throws SQLException, ObjectNotFound {
		return get(personId, "SELECT * FROM f_get_person(?)", "id", "firstname", "lastname", "birthdate", "code", "sex", "marital_status");
	}

	@Override
	public DomPerson get(Connection connection, PreparedStatement ps, Object object, String... fields) throws SQLException {
		DomPerson result = null;
		if (ps != null) {
			int id = 0;
			id++;
			ps.setObject(id, object, Types.INTEGER);
			try (ResultSet rs = ps.executeQuery()) {
				if (rs.next()) {
					result = fields.length == 0 ? new DomPerson(rs) : new DomPerson(rs, Util.createStringSet(fields));
				}
			}
		}
		return result;
	}

	/**
	 * Default single-person query handed to the base class; it reads from v_my_persons.
	 */
	private static final String SQL_GET = "SELECT * FROM v_my_persons WHERE id = ?";

	/**
	 * Same single-person lookup, but against v_persons instead of v_my_persons.
	 */
	public DomPerson getProfile(Object id) throws ObjectNotFound {
		return get(id, "SELECT * FROM v_persons WHERE id = ?");
	}

	@Override
	public List<DomPerson> find(Connection connection, PreparedStatement s, Object object, String... fields) throws SQLException {
		List<DomPerson> result = null;
		if (s != null) {
			int id = 0;
			id++;
			s.setObject(id, object, Types.INTEGER);

			try (ResultSet rs = s.executeQuery()) {
				result = fromResultSet(rs, Util.createStringSet(fields));
			}
		}
		return result;
	}

	/**
	 * Calls check_person with the second argument fixed to false and returns its boolean. A NULL
	 * result reads as false through getBoolean.
	 */
	public boolean exists(int objectId) throws SQLException {
		boolean result = false;
		String sql = "{?=call check_person(?, ?)}";
		try (Connection connection = Session.sconnection(new DefaultServiceSessionProvider())) {
			try (CallableStatement cs = Session.prepareCall(connection, sql)) {
				if (cs != null) {
					int id = 0;
					id++;
					cs.registerOutParameter(id, Types.BOOLEAN);

					id++;
					cs.setInt(id, objectId);
					id++;
					cs.setBoolean(id, false);
					cs.execute();
					result = cs.getBoolean(1);
				}
			}
		} catch (SQLException e) {
			e.printStackTrace();
			throw e;
		}
		return result;
	}

	//Address

	public DomAddress getPersonsActiveAddress(int personId) throws SQLException {
		// One column set builds the select list, and the same names are passed to MAddress.get for
		// mapping. A missing address is logged and returned as null instead of thrown.
		Set<String> cols = Util.createStringSet("id", "county", "country", "city", "street", "house", "postcode", "phone", "comment");
		String sql = " SELECT " + Util.setToStr(cols)
				+ " FROM get_person_address(?)";
		try {
			return MAddress.instance().get(personId, sql, "id", "county", "country", "city", "street", "house",
					"postcode", "phone", "comment");
		} catch (ObjectNotFound e) {
			logger.error("Failed to load person's active address", e);
			return null;
		}
	}

	/**
	 * Returns the citizenship id, or null when the function returns NULL.
	 */
	public Integer getCitizenshipId(int person_id) throws ObjectNotFound, SQLException {
		return getPersonMembership("{?=call get_person_citizenship(?)}", person_id);
	}

	/**
	 * Wraps the connection overload with its own connection and commit=true. Failures inside that
	 * overload come back as -1; only errors from opening or closing the connection are rethrown.
	 */
	public Integer setCitizenship(int person_id, Integer citizenship_id) throws SQLException {
		try (Connection connection = Session.sconnection(new DefaultServiceSessionProvider())) {
			return setCitizenship(connection, person_id, citizenship_id, true);
		} catch (SQLException e) {
			logger.error("Failed to set citizenship", e);
			throw e;
		}
	}

	/**
	 * A null citizenship_id is bound as SQL NULL. Returns the function result, null when it
	 * returned NULL, 0 when the connection or statement is null, and -1 after a rollback on
	 * failure.
	 */
	public Integer setCitizenship(Connection connection, int person_id, Integer citizenship_id, boolean commit) throws SQLException {
		Integer result = 0;
		String sql = "{?=call set_person_citizenship(?, ?)}";
		if (connection != null) {
			try (CallableStatement cs = Session.prepareCall(connection, sql)) {
				if (cs != null) {
					int id = 0;
					id++;
					cs.registerOutParameter(id, Types.INTEGER);

					id++;
					cs.setInt(id, person_id);
					if (citizenship_id != null) {
						id++;
						cs.setInt(id, citizenship_id);
					} else {
						id++;
						cs.setNull(id, Types.INTEGER);
					}

					cs.execute();
					result = cs.getObject(1) == null ? null : cs.getInt(1);

					if (commit) {
						connection.commit();
					}
				}
			} catch (SQLException e) {
				connection.rollback();
				logger.error("Failed to set citizenship", e);
				return -1;
			}
		}
		return result;
	}

	/**
	 * Current congregation id of the person, or null when the function returns NULL.
	 */
	public Integer getCongregation(int person_id) throws SQLException {
		return getPersonMembership("{?=call get_person_cong(?)}", person_id);
	}

	@Override
	public int set(Connection connection, PreparedStatement s, Object object) throws SQLException {
		if (s != null) {
			CallableStatement cs = (CallableStatement) s;
			int id = 0;
			Object o[] = (Object[]) object;

			id++;
			cs.registerOutParameter(id, Types.INTEGER);

			id++;
			cs.setObject(id, o[0], Types.INTEGER);

			if (o[1] == null) {
				id++;
				cs.setNull(id, Types.INTEGER);
			} else {
				id++;
				cs.setObject(id, o[1], Types.INTEGER);
			}

			if (o[2] == null) {
				id++;
				cs.setNull(id, Types.DATE);
			} else {
				id++;
				cs.setObject(id, o[2], Types.DATE);
			}

			cs.execute();

			return cs.getObject(1) == null ? 0 : cs.getInt(1);
		}
		return -1;
	}

	public Integer setCongregation(Connection connection, int person_id, Integer cong_id, Date date, boolean commit) throws SQLException {
		String sql = "{?=call set_person_cong_w_date(?, ?, ?)}";
		// The array order must match what set reads: person, congregation, date.
		Object obj[] = new Object[] { person_id, cong_id, date };
		return set(connection, sql, obj, commit);
	}

	public Integer setCongregation(int person_id, Integer cong_id, Date date) throws SQLException {
		String sql = "{?=call set_person_cong_w_date(?, ?, ?)}";
		Object obj[] = new Object[] { person_id, cong_id, date };
		return set(sql, obj);
	}

	/**
	 * Errors are logged and rethrown.
	 */
	public void alterPersonCongregations(int oldPersonId, int newPersonId) throws SQLException {
		try (Connection connection = Session.sconnection(new DefaultServiceSessionProvider())) {
			alterPersonCongregations(connection, oldPersonId, newPersonId, true);
		} catch (SQLException e) {
			logger.error("Failed to change person congregations", e);
			throw e;
		}
	}

	/**
	 * Does nothing for a null connection. On failure it rolls back the caller's transaction and
	 * rethrows.
	 */
	public void alterPersonCongregations(Connection connection, int oldPersonId, int newPersonId, boolean commit) throws SQLException {
		String sql = "{call person_cong_change_person(?, ?)}";
		if (connection == null) {
			return;
		}
		try {
			try (CallableStatement cs = Session.prepareCall(connection, sql)) {
				if (cs != null) {
					int id = 0;
					id++;
					cs.setInt(id, oldPersonId);
					id++;
					cs.setInt(id, newPersonId);
					cs.execute();
					if (commit) {
						connection.commit();
					}
				}
			}
		} catch (SQLException e) {
			connection.rollback();
			logger.error("Failed to change person congregations", e);
			throw e;
		}
	}

	public Integer setMaritalStatus(int person_id, Integer marital_status) throws SQLException {
		// The inner call commits before the connection is closed.
		try (Connection connection = Session.sconnection(new DefaultServiceSessionProvider())) {
			return setMaritalStatus(connection, person_id, marital_status, true);
		}
	}

	/**
	 * The connection must be non-null, and errors propagate without a rollback. The result is read
	 * after the commit; NULL maps to null.
	 */
	public Integer setMaritalStatus(Connection connection, int personId, Integer maritalStatus, boolean commit) throws SQLException {
		String sql = "{?=call set_person_marital_status(?, ?)}";
		try (CallableStatement cs = Session.prepareCall(connection, sql)) {
			int id = 0;
			id++;
			cs.registerOutParameter(id, Types.INTEGER);

			id++;
			cs.setInt(id, personId);
			if (maritalStatus == null) {
				id++;
				cs.setNull(id, Types.INTEGER);
			} else {
				id++;
				cs.setInt(id, maritalStatus);
			}

			cs.execute();

			if (commit) {
				connection.commit();
			}

			return cs.getObject(1) == null ? null : cs.getInt(1);
		}
	}

	/**
	 * Takes 30 parameters: the 29 shared search values plus includeFormerMembers, as bound by
	 * setPersonSearchV3Parameters.
	 */
	private static final String SQL_SEARCH = "SELECT distinct {0}, membership_end_date FROM f_search_person_test_v3(?, ?, ?, ?, ?, ?, ?, ?, ? ,? ,?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

	@Override
	public List<PersonResult> search(Connection connection, PreparedStatement ps, PersonExpression e, String... fields) throws SQLException {
		List<PersonResult> list = null;
		if (ps != null) {
			preparePersonSearch(connection, e);
			try {
				setPersonSearchV3Parameters(ps, e);
				try (ResultSet rs = ps.executeQuery()) {
					list = PersonResult.fromResultSet(rs);
				}
			} catch (SQLException ex) {
				String msg = ex.getMessage() == null ? "" : ex.getMessage().toLowerCase();
				// Fallback for schemas where f_search_person_test_v3 still has a column/return-type
				// mismatch (e.g. expects "congregation_name" or TABLE return shape mismatch).
				// Keep search available by downgrading to f_search_person_v2.
				if (!(msg.contains("column \"congregation_name\"") ||
						msg.contains("return type mismatch") ||
						msg.contains("too few columns") ||
						msg.contains("return type mismatch in function"))) {
					throw ex;
				}
				logger.warn("f_search_person_test_v3 failed due to DB return-type mismatch, falling back to f_search_person_v2", ex);
				if (connection != null) {
					try {
						// A failed statement can leave a non-autocommit transaction unusable for
						// further statements, so it is rolled back first. Any uncommitted work
						// from the preparation call is discarded too.
						if (!connection.getAutoCommit()) {
							connection.rollback();
						}
					} catch (SQLException rollbackEx) {
						logger.error("Failed to rollback aborted transaction before person search fallback", rollbackEx);
						throw rollbackEx;
					}
				}

				// The v2 function takes only the 29 shared parameters; congregation_name is added
				// as a NULL column so the rows carry the same columns as the v3 query.
				String legacySql = "SELECT distinct " + PersonResult.baseFieldList() + ", NULL::varchar AS congregation_name " +
						" FROM f_search_person_v2(?, ?, ?, ?, ?, ?, ?, ?, ? ,? ,?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

				try (PreparedStatement ps2 = Session.prepareStatement(connection, legacySql)) {
					if (ps2 != null) {
						setPersonSearchParameters(ps2, e);
						try (ResultSet rs = ps2.executeQuery()) {
							list = PersonResult.fromResultSet(rs);
						}
					}
				} catch (SQLException ex2) {
					logger.error("Fallback legacy person search also failed", ex2);
					throw ex2;
				}
			}
		}
		return list;
	}

	/**
	 * Lists relatives of a person up to the given level, with the PersonResult columns and
	 * duplicates removed by DISTINCT.
	 */
	public List<PersonResult> findRelatives(int person_id, int level) throws SQLException {
		List<PersonResult> list = null;
		String sql = " SELECT DISTINCT " + PersonResult.fieldList() + " FROM f_search_person_relatives_v2(?, ?)";
		try (Connection connection = Session.sconnection(new DefaultServiceSessionProvider())) {
			try (PreparedStatement ps = Session.prepareStatement(connection, sql)) {
				if (ps != null) {
					int id = 0;
					id++;
					ps.setObject(id, person_id, Types.INTEGER);
					id++;
					ps.setObject(id, level, Types.INTEGER);

					try (ResultSet rs = ps.executeQuery()) {
						list = PersonResult.fromResultSet(rs);
					}
				}
			}
		} catch (SQLException e) {
			logger.error("Failed to find person relatives", e);
			throw e;
		}

		return list;
	}

	/**
	 * Shared runner for functions that take a person id and return an integer. Returns the value,
	 * null for SQL NULL, or 0 when no statement was prepared.
	 */
	private Integer getPersonMembership(String sql, int person_id) throws SQLException {
		Integer result = 0;
		try (Connection connection = Session.sconnection(new DefaultServiceSessionProvider())) {
			try (CallableStatement cs = Session.prepareCall(connection, sql)) {
				if (cs != null) {
					int id = 0;

					id++;
					cs.registerOutParameter(id, Types.INTEGER);

					id++;
					cs.setInt(id, person_id);

					cs.execute();

					result = cs.getObject(1) == null ? null : cs.getInt(1);
				}
			}
		} catch (SQLException e) {
			logger.error("Failed to load person membership", e);
			throw e;
		}
		return result;
	}

	/**
	 * Resolves the father's id with get_father_id and closes that connection, then loads the
	 * person through getFromAll. Returns null when no father is recorded.
	 */
	public DomPerson getFather(int personId) throws SQLException, ObjectNotFound {
		Integer result = 0;

		String sql = "{?=call get_father_id(?)}";
		try (Connection connection = Session.sconnection(new DefaultServiceSessionProvider())) {
			try (CallableStatement cs = Session.prepareCall(connection, sql)) {
				if (cs != null) {
					int id = 0;

					id++;
					cs.registerOutParameter(id, Types.INTEGER);

					id++;
					cs.setInt(id, personId);

					cs.execute();

					result = cs.getObject(1) == null ? null : cs.getInt(1);
				}
			}
		} catch (SQLException e) {
			logger.error("Failed to load father for person", e);
			throw e;
		}
		if (result == null) {
			return null;
		} else {
			return getFromAll(result);
		}
	}

	/**
	 * Same two steps as getFather, using get_mother_id.
	 */
	public DomPerson getMother(int personId) throws SQLException, ObjectNotFound {
		Integer result = 0;

		String sql = "{?=call get_mother_id(?)}";
		try (Connection connection = Session.sconnection(new DefaultServiceSessionProvider())) {
			try (CallableStatement cs = Session.prepareCall(connection, sql)) {
				if (cs != null) {
					int id = 0;

					id++;
					cs.registerOutParameter(id, Types.INTEGER);

					id++;
					cs.setInt(id, personId);

					cs.execute();

					result = cs.getObject(1) == null ? null : cs.getInt(1);
				}
			}
		} catch (SQLException e) {
			logger.error("Failed to load mother for person", e);
			throw e;
		}
		if (result == null) {
			return null;
		} else {
			return getFromAll(result);
		}
	}

	/**
	 * Same two steps as getFather, using get_partner_id.
	 */
	public DomPerson getSpouse(int personId) throws SQLException, ObjectNotFound {
		Integer result = 0;

		String sql = "{?=call get_partner_id(?)}";
		try (Connection connection = Session.sconnection(new DefaultServiceSessionProvider())) {
			try (CallableStatement cs = Session.prepareCall(connection, sql)) {
				if (cs != null) {
					int id = 0;

					id++;
					cs.registerOutParameter(id, Types.INTEGER);

					id++;
					cs.setInt(id, personId);

					cs.execute();

					result = cs.getObject(1) == null ? null : cs.getInt(1);
				}
			}
		} catch (SQLException e) {
			logger.error("Failed to load spouse for person", e);
			throw e;
		}
		if (result == null) {
			return null;
		} else {
			return getFromAll(result);
		}
	}

	/**
	 * Children of a person, with only the id, name and birth date fields filled.
	 */
	public List<DomPerson> getChildren(int personId) throws SQLException, ObjectNotFound {
		String sql = "SELECT * FROM get_children_persons(?)";
		return find(personId, sql, "id", "firstname", "lastname", "birthdate");
	}

	/**
	 * Every row of v_other_relatives for the person becomes one DomPersonWithRelationType built
	 * from the full row.
	 */
	public List<DomPersonWithRelationType> getOtherRelatives(int personId) throws SQLException {
		List<DomPersonWithRelationType> result = new ArrayList<DomPersonWithRelationType>();
		String sql = "SELECT * FROM v_other_relatives WHERE main_person_id = ?";
		try (Connection connection = Session.sconnection(new DefaultServiceSessionProvider())) {
			try (PreparedStatement ps = Session.prepareStatement(connection, sql)) {
				if (ps != null) {
					int id = 0;
					id++;
					ps.setInt(id, personId);
					try (ResultSet rs = ps.executeQuery()) {
						while (rs.next()) {
							result.add(new DomPersonWithRelationType(rs));
						}
					}
				}
			}
		} catch (SQLException e) {
			logger.error("Failed to load other relatives", e);
			throw e;
		}
		return result;
	}

	/**
	 * A personId of -1 is sent as SQL NULL; any other value is passed as is. Collects the first
	 * column of each returned row.
	 */
	public List<String> getDuplicatePersonsCongregations(String firstName, String lastName, Date birthDate, int personId) throws SQLException {
		List<String> lst = new ArrayList<>();
		final String sql = "select * FROM find_duplicate_persons_congregations(?, ?, ?, ?)";
		try (Connection connection = Session.sconnection(new DefaultServiceSessionProvider())) {
			try (PreparedStatement ps = Session.prepareStatement(connection, sql)) {
				if (ps != null) {
					int id = 0;
					id++;
					ps.setString(id, firstName);
					id++;
					ps.setString(id, lastName);
					id++;
					ps.setDate(id, birthDate);
					if (personId != -1) {
						id++;
						ps.setInt(id, personId);
					} else {
						id++;
						ps.setNull(id, Types.INTEGER);
					}
					try (ResultSet rs = ps.executeQuery()) {
						while (rs.next()) {
							lst.add(rs.getString(1));
						}
					}
				}
			}
		} catch (SQLException e) {
			logger.error("Failed to load duplicate person congregations", e);
			throw e;
		}
		return lst;
	}

	/**
	 * The second and third arguments are fixed in the SQL text. The function returns exactly one
	 * row, whose first column is the result.
	 */
	public boolean personCodeExists(String code) throws SQLException {
		boolean result = false;
		final String sql = "select * from check_not_person_code(?, null, false)";
		try (Connection connection = Session.sconnection(new DefaultServiceSessionProvider())) {
			try (PreparedStatement ps = Session.prepareStatement(connection, sql)) {
				if (ps != null) {
					int id = 0;
					id++;
					ps.setString(id, code);
					try (ResultSet rs = ps.executeQuery()) {
						rs.next(); // always returns one row
						result = rs.getBoolean(1);
					}
				}
			}
		} catch (SQLException e) {
			logger.error("Failed to check person code existence", e);
			throw e;
		}
		return result;
	}

	/**
	 * Binds the 29 shared search values in function order. Moving any line shifts every later
	 * index, and both the v2 query and the v3 calls depend on this order.
	 */
	private void setPersonSearchParameters(PreparedStatement ps, PersonExpression e) throws SQLException {
		int id = 0;
		id++;
		ps.setString(id, Util.metaToDb(e.lastName.getValue()));
		id++;
		ps.setString(id, Util.metaToDb(e.firstName.getValue()));
		id++;
		ps.setString(id, e.code.getValue());
		id++;
		ps.setObject(id, e.congregation.getValue(), Types.INTEGER);
		logger.info("Person search - congregation: {}", e.congregation.getValue());
		// A false flag is sent as NULL, so only true narrows the search. The value must be
		// non-null, since booleanValue unboxes it.
		if (!e.fullMemberLastYear.getValue().booleanValue()) {
			id++;
			ps.setObject(id, null, Types.BOOLEAN);
		} else {
			id++;
			ps.setObject(id, e.fullMemberLastYear.getValue(), Types.BOOLEAN);
		}
		if (!e.fullMemberThisYear.getValue().booleanValue()) {
			id++;
			ps.setObject(id, null, Types.BOOLEAN);
		} else {
			id++;
			ps.setObject(id, e.fullMemberThisYear.getValue(), Types.BOOLEAN);
		}
		id++;
		ps.setObject(id, e.ageFrom.getValue(), Types.INTEGER);
		id++;
		ps.setObject(id, e.ageTo.getValue(), Types.INTEGER);
		id++;
		ps.setObject(id, e.dayOfBirthFrom.getValue(), Types.INTEGER);
		id++;
		ps.setObject(id, e.monthOfBirthFrom.getValue(), Types.INTEGER);
		id++;
		ps.setObject(id, e.dayOfBirthTo.getValue(), Types.INTEGER);
		id++;
		ps.setObject(id, e.monthOfBirthTo.getValue(), Types.INTEGER);
		id++;
		ps.setString(id, e.city.getValue());
		id++;
		ps.setString(id, e.postcode.getValue());
		id++;
		ps.setString(id, e.comment.getValue());
		id++;
		ps.setObject(id, e.sex.getValue(), Types.INTEGER);
		id++;
		ps.setString(id, e.positiveAttributes.getValue());
		id++;
		ps.setString(id, e.negativeAttributes.getValue());
		id++;
		ps.setObject(id, e.group.getValue(), Types.INTEGER);
		id++;
		// Donation bounds are sent as REAL.
		ps.setObject(id, e.donationFrom.getValue(), Types.REAL);
		id++;
		ps.setObject(id, e.donationTo.getValue(), Types.REAL);
		id++;
		ps.setDate(id, e.donationDateFrom.getValue());
		id++;
		ps.setDate(id, e.donationDateTo.getValue());
		id++;
		// Bound without a target type, so the driver infers the SQL type from the value.
		ps.setObject(id, e.donationType.getValue());
		id++;
		ps.setDate(id, e.deathDateFrom.getValue());
		id++;
		ps.setDate(id, e.deathDateTo.getValue());
		id++;
		ps.setObject(id, e.eventType.getValue(), Types.INTEGER);
		id++;
		ps.setDate(id, e.eventDateFrom.getValue());
		id++;
		ps.setDate(id, e.eventDateTo.getValue());
	}

	private void setPersonSearchV3Parameters(PreparedStatement ps, PersonExpression e) throws SQLException {
		setPersonSearchParameters(ps, e);
		// Adds parameter 30; a null or false includeFormerMembers becomes false.
		ps.setBoolean(30, Boolean.TRUE.equals(e.includeFormerMembers.getValue()));
	}

	/**
	 * Executes the preparation function on the caller's connection with the same parameters as the
	 * search and ignores its result. Errors are logged and rethrown before the search query runs.
	 */
	private void preparePersonSearch(Connection connection, PersonExpression e) throws SQLException {
		String sql = "SELECT prepare_person_search_v3(?, ?, ?, ?, ?, ?, ?, ?, ? ,? ,?, ?, ?, ?, "
				+ "       ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

		try (PreparedStatement ps = Session.prepareStatement(connection, sql)) {
			if (ps != null) {
				setPersonSearchV3Parameters(ps, e);
				ps.execute();
			}
		} catch (SQLException ex) {
			logger.error("Failed to prepare person search", ex);
			throw ex;
		}
	}
}
