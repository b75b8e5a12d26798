/*
 * Checks MPerson.getAge on unsaved persons without logging in: exact dates give one age, and a
 * fuzzy birth range gives low-high.
 */
package eelk.koguja.lib.dao;

import static org.junit.jupiter.api.Assertions.assertEquals;

import eelk.koguja.lib.model.DomPerson;

import java.sql.Date;

import org.junit.jupiter.api.Test;

class MPersonAgeTest {

	@Test
	void exactDatesGiveOneAgeAndFuzzyDatesARange() {
		DomPerson p = new DomPerson();
		p.setBirthDate(Date.valueOf("1970-05-01"));
		p.setDeathDate(Date.valueOf("2020-04-30"));
		assertEquals("49", MPerson.getAge(p));
		p.setBirthDate(Date.valueOf("1970-01-01"));
		p.setBirthDateFuzzyEnd(Date.valueOf("1971-12-31"));
		p.setDeathDate(Date.valueOf("2020-06-01"));
		// 1971-12-31 to 2020-06-01 gives 48, and 1970-01-01 to the same day gives 50.
		assertEquals("48-50", MPerson.getAge(p));
	}
}
