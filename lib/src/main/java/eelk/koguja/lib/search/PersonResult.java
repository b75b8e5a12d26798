/*
 * Holds one row of a person search as display strings, filled either from domain objects or from a
 * JDBC row whose columns follow baseFieldList or fieldList. Age is never read from a column: both
 * constructors derive it with MPerson.getAge from birth and death dates. fromResultSet turns a
 * whole ResultSet into a list.
 */
package eelk.koguja.lib.search;

import eelk.koguja.lib.dao.MPerson;
import eelk.koguja.lib.model.DomAddress;
import eelk.koguja.lib.model.DomPerson;
import eelk.koguja.lib.util.Util;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

public class PersonResult extends Result {
	
	// Person
	public String lastName;
	public String firstName;

	// Address
	public String street;
	public String house;
	public String postCode;
	public String city;
	public String county;
	public String birthDate;
	public String age;
	public String congregationName;
	public String membershipEndDate;

	public PersonResult() {
		super();
	}

	/**
	 * A null address leaves every address field null; birthDate is the date's toString, or null
	 * when the person has no birth date.
	 */
	public PersonResult(DomPerson person, DomAddress address) {
		super();
		setId(person.getId());
		lastName = person.getLastName();
		firstName = person.getFirstName();
		age = MPerson.getAge(person);
		birthDate = person.getBirthDate() != null ? person.getBirthDate().toString() : null;
		if (address == null) {
			street = null;
			house = null;
			postCode = null;
			city = null;
			county = null;
		} else {
			street = address.getStreet();
			house = address.getHouse();
			postCode = address.getPostcode();
			city = address.getCity();
			county = address.getCounty();
		}
	}
	
	/**
	 * Field order must match the ResultSet order below.
	 */
	public static String  baseFieldList() {
		return "id, lastname, firstname, street, house, postcode, city, county, birthdate, birthdate_fuzzy_end, deathdate, deathdate_fuzzy_end";
	}

	public static String fieldList() {
		return baseFieldList() + ", congregation_name";
	}

	/**
	 * Reads columns 1 to 12 by position, so the query must select baseFieldList first and in that
	 * order. Column 9 feeds both the birthDate text and the age.
	 */
	public PersonResult(ResultSet rs) throws SQLException {
		super(rs);
		setId(rs.getInt(1));
		lastName = rs.getString(2);
		firstName = rs.getString(3);
		street = rs.getString(4);
		house = rs.getString(5);
		postCode = rs.getString(6);
		city = rs.getString(7);
		county = rs.getString(8);
		birthDate = Util.dateToStr(rs.getDate(9));

		// This temporary person only carries the birth and death dates, with their fuzzy ends,
		// into MPerson.getAge.
		DomPerson tempPerson = new DomPerson();
		tempPerson.setBirthDate(rs.getDate(9));
		tempPerson.setBirthDateFuzzyEnd(rs.getDate(10));
		tempPerson.setDeathDate(rs.getDate(11));
		tempPerson.setDeathDateFuzzyEnd(rs.getDate(12));
		age = MPerson.getAge(tempPerson);
		// Optional columns are read by name; when the query did not select one, the SQLException
		// is caught and the field stays null. membership_end_date is in neither field list, so a
		// caller's query must add it.
		try {
			congregationName = rs.getString("congregation_name");
		} catch (SQLException ignored) {
			// column is optional in the query
		}
		try {
			java.sql.Date endDate = rs.getDate("membership_end_date");
			membershipEndDate = endDate != null ? Util.dateToStr(endDate) : null;
		} catch (SQLException ignored) {
			// column is optional in the query
		}
	}

	/**
	 * Reads from the cursor's current position to the end; an empty result gives an empty list,
	 * and an SQLException on any row stops the read and nothing is returned.
	 */
	public static List<PersonResult> fromResultSet(ResultSet rs) throws SQLException {
		var list = new java.util.ArrayList<PersonResult>();
		while (rs.next()) {
			list.add(new PersonResult(rs));
		}
		return list;
	}

}
