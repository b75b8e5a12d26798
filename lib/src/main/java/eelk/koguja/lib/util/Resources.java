/*
 * The program's texts, from one message bundle. Error, message and general texts are the keys
 * under "Err.", "Msg." and "Gen."; a missing key reads as !key!.
 */
package eelk.koguja.lib.util;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class Resources {
	private static final ResourceBundle bundle = ResourceBundle.getBundle("eelk.koguja.lib.messages");

	public static String getString(String key) {
		try {
			return bundle.getString(key);
		} catch (MissingResourceException e) {
			return "!" + key + "!";
		}
	}

	public static String getErrString(String key) {
		return getString("Err." + key);
	}

	public static String getMsgString(String key) {
		return getString("Msg." + key);
	}

	public static String getGenString(String key) {
		return getString("Gen." + key);
	}
}
