/*
 * Tests how MPerson keeps a person's address links, their addresses and their attributes. Each
 * test logs in to a newly built seeded database, so one test's changes never reach the next. Each
 * test hands over a person's whole list of links or attributes and reads it back. The checks are
 * that entries left out are dropped, kept links take their edits in place, and new addresses get
 * ids. A failing entry must leave the earlier state whole, including anything the same call had
 * already created.
 */
package eelk.koguja.lib.dao;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import eelk.koguja.lib.TestDb;
import eelk.koguja.lib.model.DomAddress;
import eelk.koguja.lib.model.DomAttribute;
import eelk.koguja.lib.model.DomPersonAddress;
import eelk.koguja.lib.model.ObjectNotFound;

import java.sql.Date;
import java.sql.SQLException;
import java.time.LocalDate;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class MPersonAddressTest {

	@BeforeEach
	void login() throws Exception {
		TestDb.login();
	}

	/**
	 * An unsaved link to a new address, valid from today. Its address id is unset, and after
	 * saving the test reads the assigned id from this same object.
	 */
	private static DomPersonAddress newAddress(String street) {
		DomAddress a = new DomAddress();
		a.setCity("Tartu");
		a.setStreet(street);
		DomPersonAddress pa = new DomPersonAddress();
		pa.setAddress(a);
		pa.setValidFrom(Date.valueOf(LocalDate.now()));
		return pa;
	}

	/** The person's links by address id. */
	private static Map<Integer, DomPersonAddress> links(int personId) throws Exception {
		// Collectors.toMap throws IllegalStateException on a repeated address id, so a person
		// linked twice to one address fails here.
		return MPerson.getPersonAddresses(personId).stream().collect(Collectors.toMap(DomPersonAddress::getAddressId, pa -> pa));
	}

	private static List<Integer> attributeIds(int personId) throws Exception {
		return MPerson.getAttributes(personId).stream().map(DomAttribute::getId).sorted().collect(Collectors.toList());
	}

	@Test
	void addressesFollowTheList() throws Exception {
		assertEquals("Kase", MPerson.instance().getPersonsActiveAddress(1).getStreet());
		assertNull(MPerson.instance().getPersonsActiveAddress(4));
		// Toomas lives at A (1) and lived at B (3); the list keeps B, changed, and adds C
		DomPersonAddress b = links(1).get(3);
		b.setValidTo(Date.valueOf("2011-12-31"));
		b.getAddress().setStreet("Uus");
		b.setAddressChanged(true);
		DomPersonAddress c = newAddress("Pargi");
		// The list replaces person 1's links: A (address 1) is left out and its link goes, B is
		// kept with its edits, and C is new.
		MPerson.instance().setPersonAddresses(1, List.of(b, c));
		int cId = c.getAddressId();
		assertTrue(cId > 100);
		Map<Integer, DomPersonAddress> links = links(1);
		assertEquals(List.of(3, cId), links.keySet().stream().sorted().collect(Collectors.toList()));
		// The link id stays 5, so B's link was updated in place rather than recreated.
		assertEquals(5, links.get(3).getId());
		assertEquals(Date.valueOf("2011-12-31"), links.get(3).getValidTo());
		assertEquals("Uus", links.get(3).getAddress().getStreet());
		// B now ends in 2011 and C is valid from today, so C is the active address.
		assertEquals("Pargi", MPerson.instance().getPersonsActiveAddress(1).getStreet());
		// A itself stays for the others living there
		assertEquals(2, MPerson.listPublicPersonsWithAddress(1).size());
	}

	@Test
	void aValidityForAllReachesEveryoneAtTheAddress() throws Exception {
		DomPersonAddress a = links(2).get(1);
		// With validityForAll set, the new start date is expected on persons 3 and 1 too, who
		// share address 1 with person 2.
		a.setValidityForAll(true);
		a.setValidFrom(Date.valueOf("2012-02-02"));
		MPerson.instance().setPersonAddresses(2, List.of(a));
		assertEquals(Date.valueOf("2012-02-02"), links(3).get(1).getValidFrom());
		assertEquals(Date.valueOf("2012-02-02"), links(1).get(1).getValidFrom());
	}

	@Test
	void aFailedLinkLeavesNothingBehind() throws Exception {
		DomPersonAddress c = newAddress("Pargi");
		DomPersonAddress missing = new DomPersonAddress();
		missing.setAddressId(999);
		assertThrows(SQLException.class, () -> MPerson.instance().setPersonAddresses(1, List.of(c, missing)));
		// Person 1 keeps links 1 and 3, and address C, created earlier in the same failed call, no
		// longer exists: the whole call was undone.
		assertEquals(List.of(1, 3), links(1).keySet().stream().sorted().collect(Collectors.toList()));
		assertThrows(ObjectNotFound.class, () -> MAddress.instance().get(c.getAddressId()));
	}

	@Test
	void attributesAreAddedAndRemoved() throws Exception {
		assertEquals(List.of(1, 3), attributeIds(1));
		// 0 means success. Attribute 3 is dropped, 2 is added and 1 stays.
		assertEquals(0, MPerson.instance().setAttributes(1, List.of(new DomAttribute(1, "Choir"), new DomAttribute(2, "Volunteer"))));
		assertEquals(List.of(1, 2), attributeIds(1));
		// A null list clears every attribute.
		assertEquals(0, MPerson.instance().setAttributes(1, null));
		assertEquals(List.of(), attributeIds(1));
	}

	@Test
	void aFailedAttributeUndoesTheWholeChange() throws Exception {
		List<DomAttribute> wanted = List.of(new DomAttribute(2, "Volunteer"), new DomAttribute(99, "None"));
		// An unknown attribute 99 gives -1 rather than an exception. The set stays {1, 3}, so
		// adding 2 was undone as well.
		assertEquals(-1, MPerson.instance().setAttributes(1, wanted));
		assertEquals(List.of(1, 3), attributeIds(1));
	}
}
