/*
 * Connection settings of the database; its text is the JDBC URL. The defaults point at this
 * machine.
 */
package eelk.koguja.lib.model;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class DomConnectionConfiguration {
	private String databaseUser;
	private String host = "127.0.0.1";
	private String port = "5432";
	private String databaseName = "koguja";
	private boolean hasSsl;
	private String driver = "org.postgresql.Driver";

	public boolean getHasSsl() {
		return hasSsl;
	}

	@Override
	public String toString() {
		return "jdbc:postgresql://" + host + ":" + port + "/" + databaseName + (hasSsl ? "?ssl=true" : "");
	}
}
