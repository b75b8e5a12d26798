/*
 * Shared program state: the connection settings, the logged-in user, the chosen congregation and
 * the session token, filled by the login sequence and read by the data access classes.
 */
package eelk.koguja.lib;

import eelk.koguja.lib.model.DomCongregation;
import eelk.koguja.lib.model.DomConnectionConfiguration;
import eelk.koguja.lib.model.DomPerson;
import eelk.koguja.lib.model.DomUser;
import eelk.koguja.lib.search.SearchMode;

import java.util.List;

public class Configuration {
	public static List<DomCongregation> congregations;
	public static DomCongregation congregation;
	public static String sessionToken;
	public static DomUser user;
	public static DomPerson profile;
	public static DomConnectionConfiguration connectionConfiguration = new DomConnectionConfiguration();
	public static Session.RunEnv env = Session.RunEnv.TEST;
	public static SearchMode searchMode = SearchMode.PERSON;

	/**
	 * Id of the chosen congregation; writes that need one fail when nobody chose it yet.
	 */
	public static int requireCongregationId() {
		if (congregation == null) {
			throw new IllegalStateException("No congregation selected");
		}
		return congregation.getId();
	}
}
