/*
 * A person's link to an address, valid from and to a date. The address id is the linked
 * address's own id once that address is stored.
 */
package eelk.koguja.lib.model;

import eelk.koguja.lib.util.Util;

import java.sql.Date;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Objects;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@NoArgsConstructor
public class DomPersonAddress {
	private int id;
	private int personId;
	private Integer addressId;
	private DomAddress address;
	private boolean addressChanged;
	private boolean validityForAll;
	private Date validFrom;
	private Date validTo;

	/** A row of v_persons_address: the link and its address. */
	public DomPersonAddress(ResultSet rs) throws SQLException {
		id = rs.getInt("id");
		personId = rs.getInt("person_id");
		addressId = rs.getInt("address_id");
		validFrom = rs.getDate("valid_from");
		validTo = rs.getDate("valid_to");
		address = new DomAddress(rs, Util.columns(rs));
		address.setId(addressId);
	}

	public Integer getAddressId() {
		return address != null && address.getId() > 0 ? Integer.valueOf(address.getId()) : addressId;
	}

	public boolean hasEqualValidityPeriod(DomPersonAddress other) {
		return Objects.equals(validFrom, other.validFrom) && Objects.equals(validTo, other.validTo);
	}
}
