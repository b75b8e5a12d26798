/*
 * A person's record, filled from a whole row or from the named columns of a row.
 */
package eelk.koguja.lib.model;

import eelk.koguja.lib.util.Util;

import java.sql.Date;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Set;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@NoArgsConstructor
public class DomPerson {
	private int id;
	private String firstName;
	private String lastName;
	private String maidenName;
	private String code;
	/**
	 * The numeric codes sex, maritalStatus, nationalityId and religionId are Integer, so NULL in
	 * the row stays null.
	 */
	private Integer sex;
	private String birthPlace;
	private Date birthDate;
	private Date birthDateFuzzyEnd;
	private Date deathDate;
	private Date deathDateFuzzyEnd;
	private String membercard;
	private Integer maritalStatus;
	private String profession;
	private String email;
	private String link;
	private String phone;
	private Integer nationalityId;
	private Integer religionId;
	private String comment;
	private String book;
	private String page;
	private String modifiedComment;
	/**
	 * These fields keep the column names, so Lombok's accessors are getModified_on and
	 * getModified_by.
	 */
	private Timestamp modified_on;
	private String modified_by;

	/**
	 * Takes every column that the result set has, from Util.columns, and reads them through the
	 * named-fields constructor.
	 */
	public DomPerson(ResultSet rs) throws SQLException {
		this(rs, Util.columns(rs));
	}

	/**
	 * Each field reads its column only when the name is in fields; otherwise it stays null, or 0
	 * for id.
	 */
	public DomPerson(ResultSet rs, Set<String> fields) throws SQLException {
		Columns c = new Columns(rs, fields);
		id = c.id("id");
		firstName = c.str("firstname");
		lastName = c.str("lastname");
		maidenName = c.str("maidenname");
		code = c.str("code");
		sex = c.integer("sex");
		birthPlace = c.str("birthplace");
		birthDate = c.date("birthdate");
		birthDateFuzzyEnd = c.date("birthdate_fuzzy_end");
		deathDate = c.date("deathdate");
		deathDateFuzzyEnd = c.date("deathdate_fuzzy_end");
		membercard = c.str("membercard");
		maritalStatus = c.integer("marital_status");
		profession = c.str("profession");
		// The column name is spelled with a hyphen, unlike the other column names.
		email = c.str("e-mail");
		link = c.str("link");
		phone = c.str("phone");
		nationalityId = c.integer("nationality_id");
		religionId = c.integer("religion_id");
		comment = c.str("comment");
		book = c.str("book");
		page = c.str("page");
		modifiedComment = c.str("modified_comment");
		modified_on = c.timestamp("modified_on");
		modified_by = c.str("modified_by");
	}
}
