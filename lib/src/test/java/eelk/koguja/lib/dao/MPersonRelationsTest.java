/*
 * Tests how MPerson links a person to other records, on a newly built seeded database. These are
 * citizenship, membership moves, marital status, congregation access rights, relatives, events,
 * and the history kept of a person's changes. Helpers turn access rows and history lines into
 * sorted strings, so that whole lists can be compared in one assertion. Several tests check that a
 * failing call leaves the data as it was: a move to an unknown congregation, a transfer to an
 * unknown person and an access list with a bad entry.
 */
package eelk.koguja.lib.dao;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import eelk.koguja.lib.Session;
import eelk.koguja.lib.TestDb;
import eelk.koguja.lib.model.DomCongregationPerson;
import eelk.koguja.lib.model.DomPerson;
import eelk.koguja.lib.model.DomPersonHistory;
import eelk.koguja.lib.model.DomShortEvent;
import eelk.koguja.lib.service.DefaultServiceSessionProvider;

import java.sql.Connection;
import java.sql.Date;
import java.sql.SQLException;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class MPersonRelationsTest {
	private final MPerson dao = MPerson.instance();

	@BeforeEach
	void login() throws Exception {
		TestDb.login();
	}

	/**
	 * One access row for a congregation and a person, with its three flags.
	 */
	private static DomCongregationPerson access(int congregation, int person, boolean read, boolean write, boolean admin) {
		DomCongregationPerson a = new DomCongregationPerson();
		a.setCongregationId(congregation);
		a.setPersonId(person);
		a.setReadAccess(read);
		a.setWriteAccess(write);
		a.setAdminAccess(admin);
		return a;
	}

	/** "congregation:r/w/a" for each access row of the person with that read flag, sorted. */
	private static List<String> accessOf(int person, boolean authorized) throws Exception {
		// For example, a Metsa row with read and write gives "Metsa:rw", and a row with no flags
		// gives "Metsa:".
		return MPerson.listCongregationPersons(person, authorized).stream()
				.map(a -> a.getCongregationName() + ":" + (a.isReadAccess() ? "r" : "") + (a.isWriteAccess() ? "w" : "")
						+ (a.isAdminAccess() ? "a" : ""))
				.sorted().collect(Collectors.toList());
	}

	/** "type time date target" for each line of the person's event history, sorted. */
	private static List<String> history(int person) throws Exception {
		// For example, "membership start 2005-08-01 Metsa".
		return MPerson.listEventHistory(person).stream()
				.map(h -> h.getEventType() + " " + h.getTimeType() + " " + h.getEventDate() + " " + h.getTargetName()).sorted()
				.collect(Collectors.toList());
	}

	// job 8: membership and status

	@Test
	void citizenshipIsSetInBothFormsAndRead() throws Exception {
		// The two-argument form stores 5 and returns 1.
		assertEquals(1, dao.setCitizenship(1, 5));
		assertEquals(5, dao.getCitizenshipId(1));
		// This form takes a connection from the current session's pool. The try block closes it,
		// since the caller owns it.
		try (Connection c = Session.sconnection(new DefaultServiceSessionProvider())) {
			assertEquals(1, dao.setCitizenship(c, 1, null, true));
		}
		assertNull(dao.getCitizenshipId(1));
	}

	@Test
	void aMoveOnADateEndsTheMembershipBeforeIt() throws Exception {
		assertEquals(1, dao.getCongregation(3));
		// Moving person 3 from Metsa (1) to Järve (2) ends the Metsa membership on the move date
		// and starts Järve on the same day.
		assertEquals(2, dao.setCongregation(3, 2, Date.valueOf("2024-01-01")));
		assertEquals(2, dao.getCongregation(3));
		assertEquals(List.of("membership end 2024-01-01 Metsa", "membership start 2005-08-01 Metsa",
				"membership start 2024-01-01 Järve"), history(3).stream().filter(h -> h.startsWith("membership")).collect(Collectors.toList()));
		// A null congregation only ends the membership, so none remains.
		dao.setCongregation(3, null, Date.valueOf("2024-02-01"));
		assertNull(dao.getCongregation(3));
	}

	@Test
	void aMoveToAnUnknownCongregationFailsAndKeepsTheMembership() throws Exception {
		assertThrows(SQLException.class, () -> dao.setCongregation(3, 99, Date.valueOf("2024-01-01")));
		assertEquals(1, dao.getCongregation(3));
		// Only the seeded lines remain, so nothing of the failed move was written.
		assertEquals(List.of("Confirmation event 2021-06-06 Metsa", "membership start 2005-08-01 Metsa"), history(3));
	}

	@Test
	void congregationsPassToAnotherPerson() throws Exception {
		// A new person, inserted through the admin role, as the target of the transfer.
		TestDb.execute("INSERT INTO person(id, firstname, lastname) VALUES (50, 'Ants', 'Mets')");
		dao.alterPersonCongregations(6, 50);
		// Person 6's congregation 3 moves to person 50, and person 6 keeps none.
		assertEquals(3, dao.getCongregation(50));
		assertNull(dao.getCongregation(6));
		// a failure reaches the caller and changes nothing
		assertThrows(SQLException.class, () -> dao.alterPersonCongregations(50, 99));
		assertEquals(3, dao.getCongregation(50));
	}

	@Test
	void maritalStatusIsSetAndCleared() throws Exception {
		assertEquals(1, dao.setMaritalStatus(3, 2));
		// The stored value is read back through getFromAll. Null clears it.
		assertEquals(2, dao.getFromAll(3).getMaritalStatus());
		dao.setMaritalStatus(3, null);
		assertNull(dao.getFromAll(3).getMaritalStatus());
	}

	// job 9: congregation access

	@Test
	void accessIsListedByItsReadFlag() throws Exception {
		// Person 1 has read access in both congregations and no row without it. Person 3 has one
		// Metsa row with no flags at all.
		assertEquals(List.of("Järve:r", "Metsa:rwa"), accessOf(1, true));
		assertEquals(List.of(), accessOf(1, false));
		assertEquals(List.of("Metsa:"), accessOf(3, false));
	}

	@Test
	void accessIsGrantedChangedAndRemoved() throws Exception {
		// The list grants person 3 read in Metsa and person 2 every flag there, and clears person
		// 1's flags in Järve (2), so that row drops out of person 1's read list.
		MPerson.setCongPersonAccess(List.of(access(1, 3, true, false, false), access(1, 2, true, true, true),
				access(2, 1, false, false, false)));
		assertEquals(List.of("Metsa:r"), accessOf(3, true));
		assertEquals(List.of("Metsa:rwa"), accessOf(2, true));
		assertEquals(List.of("Metsa:rwa"), accessOf(1, true));
	}

	@Test
	void oneFailedEntryCommitsNoneOfTheList() throws Exception {
		assertThrows(SQLException.class,
				() -> MPerson.setCongPersonAccess(List.of(access(1, 3, true, false, false), access(99, 3, true, false, false))));
		// Person 3's Metsa row still has no flags, so the valid first entry was not kept either.
		assertEquals(List.of("Metsa:"), accessOf(3, false));
	}

	// job 10: relatives

	@Test
	void parentsSpouseChildrenAndOtherRelatives() throws Exception {
		// In the seed, Jaan (3) is the child of Toomas (1) and Mari (2), who are spouses, and Liis
		// is Toomas's cousin.
		assertEquals("Toomas", dao.getFather(3).getFirstName());
		assertEquals("Mari", dao.getMother(3).getFirstName());
		assertEquals("Mari", dao.getSpouse(1).getFirstName());
		assertEquals("Toomas", dao.getSpouse(2).getFirstName());
		assertEquals(List.of("Jaan"), dao.getChildren(2).stream().map(DomPerson::getFirstName).collect(Collectors.toList()));
		assertEquals(List.of("Liis cousin"),
				dao.getOtherRelatives(1).stream().map(r -> r.getFirstName() + " " + r.getRelationType()).collect(Collectors.toList()));
	}

	@Test
	void missingRelativesAreNull() throws Exception {
		// A missing relative comes back as null, not as an exception.
		assertNull(dao.getSpouse(3));
		assertNull(dao.getFather(1));
		assertNull(dao.getMother(4));
	}

	// job 11: events and history

	@Test
	void eventsAndEventHistoryOfAPerson() throws Exception {
		List<DomShortEvent> events = MPerson.listEvents(1);
		assertEquals(1, events.size());
		// Fields joined as "type state date congregation".
		assertEquals("Wedding done 1995-08-19 Metsa", events.get(0).getType() + " " + events.get(0).getState() + " "
				+ events.get(0).getEventDate() + " " + events.get(0).getCongregationName());
		assertEquals(List.of("Wedding event 1995-08-19 Metsa", "membership start 2000-01-01 Metsa"), history(1));
		// Person 5 moved from Metsa to Järve on 2023-06-30: the end and the new start fall on the
		// same day.
		assertEquals(List.of("membership end 2023-06-30 Metsa", "membership start 2010-01-01 Metsa",
				"membership start 2023-06-30 Järve"), history(5));
	}

	@Test
	void aModifiedPersonKeepsItsEarlierVersion() throws Exception {
		// No history exists before the first modify. The modify stores the earlier version, with
		// first name Jaan, while the record itself shows Juhan.
		assertEquals(List.of(), MPerson.getPersonHistory(3));
		DomPerson p = dao.get(3);
		p.setFirstName("Juhan");
		dao.modify(null, p, true, true);
		List<DomPersonHistory> h = MPerson.getPersonHistory(3);
		assertEquals(1, h.size());
		assertEquals(3, h.get(0).getPersonId());
		assertEquals("Jaan", h.get(0).getFirstName());
		assertEquals("Juhan", dao.get(3).getFirstName());
	}
}
