/*
 * Plain holder for the database product, driver and search-capability facts read once per session.
 */
package eelk.koguja.lib;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
public class DbConfiguration {
	String dbProductVersion;
	String dbProductName;
	String dbDriverVersion;
	int dbDriverVersionMain;
	String dbDriverName;
	boolean personSearchV3Available;
}
