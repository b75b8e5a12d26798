/*
 * Tests person search and relative lookup through MPerson against the test database, with a login
 * before every test. Two helpers are shared: one builds an expression with a congregation and a
 * donation start date, and the other runs the search and reduces the rows to sorted "first last"
 * names, so that assertions on names do not depend on row order. Assertions on single fields
 * instead read the first row in the order the search returns it.
 */
package eelk.koguja.lib.dao;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import eelk.koguja.lib.TestDb;
import eelk.koguja.lib.search.PersonExpression;
import eelk.koguja.lib.search.PersonResult;
import eelk.koguja.lib.service.LoginService;

import java.sql.Date;
import java.time.LocalDate;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class MPersonSearchTest {

	@BeforeEach
	void login() throws Exception {
		// The login must come first because the qualification flag is refreshed for the session it
		// opens.
		TestDb.login();
		new LoginService().updateIsFullyQualified();
	}

	/** The expression a new search form gives: all congregations, donations from January 1. */
	private static PersonExpression expression(int congregation) {
		PersonExpression e = new PersonExpression();
		e.congregation.setValue(congregation);
		// The date follows the year the test runs in, so a run on any day of a year searches from
		// January 1 of that year.
		e.donationDateFrom.setValue(Date.valueOf(LocalDate.now().withDayOfYear(1)));
		return e;
	}

	private static List<String> names(PersonExpression e) throws Exception {
		return MPerson.instance().search(e, PersonResult.fieldList()).stream().map(r -> r.firstName + " " + r.lastName).sorted()
				.collect(Collectors.toList());
	}

	@Test
	void severalCriteriaNarrowTheSearch() throws Exception {
		PersonExpression e = expression(1);
		// The trailing asterisk makes this a prefix match, so both Tamm rows match.
		e.lastName.setValue("Ta*");
		e.sex.setValue(0);
		List<PersonResult> rows = MPerson.instance().search(e, PersonResult.fieldList());
		assertEquals(List.of("Jaan Tamm", "Toomas Tamm"), names(e));
		// This reads the unsorted result, so it relies on the search's own row order.
		assertEquals("Metsa", rows.get(0).congregationName);
		assertEquals("Kase", rows.get(0).street);
		// Adding an age floor and the semicolon-ended attribute lists (1 required, 2 excluded)
		// leaves only one of the two Tamm rows.
		e.ageFrom.setValue(30);
		e.positiveAttributes.setValue("1;");
		e.negativeAttributes.setValue("2;");
		assertEquals(List.of("Toomas Tamm"), names(e));
	}

	@Test
	void formerMembersAndFullMembersFollowTheirFlags() throws Exception {
		PersonExpression e = expression(1);
		e.lastName.setValue("Kask");
		// Kask is found only once former members are included, as the next steps show.
		assertEquals(List.of(), names(e));
		e.includeFormerMembers.setValue(true);
		List<PersonResult> rows = MPerson.instance().search(e, PersonResult.fieldList());
		assertEquals("Liis", rows.get(0).firstName);
		// The end date comes back as a formatted dd.MM.yyyy string, not as a date object.
		assertEquals("30.06.2023", rows.get(0).membershipEndDate);
		// A fresh expression clears the last name and former-member flag set above.
		e = expression(1);
		e.fullMemberThisYear.setValue(true);
		assertEquals(List.of("Mari Tamm", "Toomas Tamm"), names(e));
		e.donationFrom.setValue(60f);
		assertEquals(List.of("Toomas Tamm"), names(e));
		// The person is still found by code when the congregation is 0.
		e = expression(0);
		e.code.setValue("39009090006");
		assertEquals(List.of("Ants Mets"), names(e));
	}

	@Test
	void aMismatchedV3FunctionFallsBackToV2() throws Exception {
		// the same parameters, but rows without the congregation name
		TestDb.execute("DO $$DECLARE a text := pg_get_function_identity_arguments('f_search_person_test_v3'::regproc); BEGIN "
				+ "EXECUTE 'DROP FUNCTION f_search_person_test_v3(' || a || ')'; EXECUTE 'CREATE FUNCTION f_search_person_test_v3(' || a "
				+ "|| ') RETURNS TABLE(id int, lastname text, firstname text, street text, house text, postcode text, city text, county text, "
				+ "birthdate date, birthdate_fuzzy_end date, deathdate date, deathdate_fuzzy_end date) LANGUAGE plpgsql AS ''BEGIN END'''; END$$");
		PersonExpression e = expression(1);
		e.firstName.setValue("Mari");
		List<PersonResult> rows = MPerson.instance().search(e, PersonResult.fieldList());
		assertEquals("Tamm", rows.get(0).lastName);
		// A null congregation name shows that the rows came through the fallback search.
		assertNull(rows.get(0).congregationName);
	}

	@Test
	void relativesAreFoundUpToTheLevel() throws Exception {
		List<String> names = MPerson.instance().findRelatives(3, 1).stream().map(r -> r.firstName).sorted().collect(Collectors.toList());
		assertEquals(List.of("Mari", "Toomas"), names);
	}
}
