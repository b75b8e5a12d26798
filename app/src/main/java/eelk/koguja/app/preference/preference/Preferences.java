/*
 * The program's preference store: a JFace PreferenceStore on the file named by the system
 * property kprefs, by default .koguja.prefs in the user's home directory.
 */
package eelk.koguja.app.preference.preference;

import java.io.IOException;
import java.nio.file.Paths;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.jface.preference.PreferenceStore;

public class Preferences {
	private static final Logger logger = LogManager.getLogger(Preferences.class);

	private static PreferenceStore store;

	private Preferences() {
	}

	/**
	 * Loaded from the file on the first call; a missing file gives an empty store.
	 */
	public static PreferenceStore getStore() {
		if (store == null) {
			store = new PreferenceStore(System.getProperty("kprefs",
					Paths.get(System.getProperty("user.home"), ".koguja.prefs").toString()));
			try {
				store.load();
			} catch (IOException e) {
				logger.debug("No preferences loaded: " + e.getMessage());
			}
		}
		return store;
	}

	public static void save() {
		try {
			getStore().save();
		} catch (IOException e) {
			logger.error("Preferences not saved", e);
		}
	}
}
