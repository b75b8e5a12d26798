/*
 * Tests MPerson's person records on a newly built seeded database, logged in as the seeded user
 * with the first congregation chosen. Tests create a person and read, modify and delete it. They
 * check which persons the user may see and when a copy is stale. They also cover lookups by
 * personal code, by name and birth date, and by congregation, and the public lists. Some tests
 * switch Configuration.congregation or write through the admin role with TestDb.execute to build a
 * case.
 */
package eelk.koguja.lib.dao;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import eelk.koguja.lib.Configuration;
import eelk.koguja.lib.TestDb;
import eelk.koguja.lib.model.DomCongregation;
import eelk.koguja.lib.model.DomPerson;
import eelk.koguja.lib.model.ObjectNotFound;

import java.sql.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class MPersonRecordTest {

	@BeforeEach
	void login() throws Exception {
		TestDb.login();
	}

	/**
	 * Creates Rein Saar with a fixed code and birth date. Callers read the new id from this same
	 * object after create.
	 */
	private static DomPerson create(String firstName) throws Exception {
		DomPerson p = new DomPerson();
		p.setFirstName(firstName);
		p.setLastName("Saar");
		p.setCode("36001010099");
		p.setBirthDate(Date.valueOf("1960-01-01"));
		MPerson.instance().create(null, p, true, true);
		return p;
	}

	/**
	 * A congregation known only by its id, which is enough for Configuration.congregation to
	 * change what the public lists return.
	 */
	private static DomCongregation congregation(int id) {
		DomCongregation c = new DomCongregation();
		c.setId(id);
		return c;
	}

	private static List<String> names(List<DomPerson> persons) {
		// "first last" strings, sorted, so comparisons don't depend on query order.
		return persons.stream().map(p -> p.getFirstName() + " " + p.getLastName()).sorted().collect(Collectors.toList());
	}

	@Test
	void aPersonIsCreatedReadModifiedAndDeleted() throws Exception {
		MPerson dao = MPerson.instance();
		int id = create("Rein").getId();
		assertTrue(id > 100);
		DomPerson p = dao.get(id);
		assertEquals("Rein", p.getFirstName());
		assertEquals("36001010099", dao.getProfile(id).getCode());
		assertEquals(Date.valueOf("1960-01-01"), dao.getFromAll(id).getBirthDate());
		p.setFirstName("Reinu");
		dao.modify(null, p, true, true);
		assertEquals("Reinu", dao.get(id).getFirstName());
		assertTrue(dao.exists(id));
		// delete returns the deleted id. Afterwards the id, the personal code and the profile are
		// no longer found.
		assertEquals(id, dao.delete(null, id, true));
		assertFalse(dao.exists(id));
		assertFalse(dao.personCodeExists("36001010099"));
		assertThrows(ObjectNotFound.class, () -> dao.getProfile(id));
	}

	@Test
	void deletingLeavesOnlyTheChosenCongregation() throws Exception {
		int id = create("Rein").getId();
		// A second membership, in congregation 2, written through the admin role. Deleting in the
		// chosen congregation keeps the person and leaves only Järve.
		TestDb.execute("INSERT INTO membership(person_id, congregation_id, start_date) VALUES (" + id + ", 2, '2020-01-01')");
		MPerson.instance().delete(null, id, true);
		assertTrue(MPerson.instance().exists(id));
		assertEquals(List.of("Järve"), MPerson.instance().getDuplicatePersonsCongregations("Rein", "Saar", Date.valueOf("1960-01-01"), -1));
	}

	@Test
	void theUsersPersonIsFoundAndOthersOnlyWithAccess() throws Exception {
		MPerson dao = MPerson.instance();
		assertEquals("Toomas", dao.getUserRelatedPerson(1).getFirstName());
		assertEquals("Toomas", dao.getUserRelatedPerson("tester").getFirstName());
		assertThrows(ObjectNotFound.class, () -> dao.getUserRelatedPerson("nobody"));
		assertThrows(ObjectNotFound.class, () -> dao.get(999));
		// Ants belongs to Mäe, where the user has no access
		assertThrows(ObjectNotFound.class, () -> dao.get(6));
		// getProfile still returns Ants, although get refuses him for lack of access.
		assertEquals("Ants", dao.getProfile(6).getFirstName());
	}

	@Test
	void onlyAnotherUsersLaterSaveMakesACopyDirty() throws Exception {
		int id = create("Rein").getId();
		DomPerson copy = MPerson.instance().get(id);
		assertFalse(MPerson.isDirty(copy));
		// A save through the DAO by the same user leaves the copy clean.
		MPerson.instance().modify(null, MPerson.instance().get(id), true, true);
		assertFalse(MPerson.isDirty(copy));
		// An update through the admin role, another user, makes the copy dirty. A null copy is
		// never dirty.
		TestDb.execute("UPDATE person SET comment = 'x' WHERE id = " + id);
		assertTrue(MPerson.isDirty(copy));
		assertFalse(MPerson.isDirty(null));
	}

	@Test
	void codesAndDuplicatesCountOnlyLivingRecordsAndMemberships() throws Exception {
		MPerson dao = MPerson.instance();
		assertTrue(dao.personCodeExists("37005120001"));
		assertFalse(dao.personCodeExists("37005120009"));
		assertFalse(dao.exists(999));
		Date born = Date.valueOf("1970-05-12");
		assertEquals(List.of("Metsa"), dao.getDuplicatePersonsCongregations("Toomas", "Tamm", born, -1));
		// Passing 1, Toomas's own id, empties the list, while -1 leaves no one out.
		assertEquals(List.of(), dao.getDuplicatePersonsCongregations("Toomas", "Tamm", born, 1));
		// Liis left Metsa for Järve
		assertEquals(List.of("Järve"), dao.getDuplicatePersonsCongregations("Liis", "Kask", Date.valueOf("1980-12-24"), -1));
	}

	@Test
	void publicListsFollowTheCongregationAccessAndTheAddress() throws Exception {
		// The seeded data holds seven public persons in the chosen congregation.
		assertEquals(7, MPerson.listPublicPersons().size());
		// parts of names match; Liis Kask left Metsa
		assertEquals(List.of("Jaan Tamm", "Mari Tamm", "Toomas Tamm"), names(MPerson.listPublicPersons("", "a", null, null, false)));
		Configuration.congregation = congregation(2);
		// With Järve (2) chosen, only its members are listed.
		assertEquals(List.of("Liis Kask", "Peeter Kask"), names(MPerson.listPublicPersons(null, null, null, null, false)));
		Configuration.congregation = congregation(3);
		assertEquals(List.of(), MPerson.listPublicPersons(null, "Mets", null, null, false));
		// The list by address still returns the residents of address 1 while congregation 3 is
		// chosen.
		assertEquals(List.of("Jaan Tamm", "Mari Tamm", "Toomas Tamm"), names(MPerson.listPublicPersonsWithAddress(1)));
		assertEquals(List.of("Liis Kask"), names(MPerson.listPublicPersonsWithAddress(2)));
	}
}
