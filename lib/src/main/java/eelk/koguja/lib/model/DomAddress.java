/*
 * An address; an id of zero or less marks one that is not stored yet.
 */
package eelk.koguja.lib.model;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Set;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@NoArgsConstructor
public class DomAddress {
	private int id;
	private String county;
	private String country;
	private String city;
	private String street;
	private String house;
	private String postcode;
	private String phone;
	private String comment;

	/**
	 * Only the columns in fields are read; others stay null and the id stays 0, so an address read
	 * without its id counts as not stored in DomPersonAddress.getAddressId.
	 */
	public DomAddress(ResultSet rs, Set<String> fields) throws SQLException {
		Columns c = new Columns(rs, fields);
		id = c.id("id");
		county = c.str("county");
		country = c.str("country");
		city = c.str("city");
		street = c.str("street");
		house = c.str("house");
		postcode = c.str("postcode");
		phone = c.str("phone");
		comment = c.str("comment");
	}
}
