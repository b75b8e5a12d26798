/*
 * The login sequence with preset credentials against a fresh test database: Configuration is
 * filled, the main window's buttons show the congregation and the user, the preference is stored;
 * a congregation named by kkogid is chosen by its id.
 */
package eelk.koguja.app.seq;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import eelk.koguja.app.dlg.DlgMain;
import eelk.koguja.lib.Configuration;
import eelk.koguja.lib.TestDb;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SeqLoginTest {
	// the preference store is read once per run, so all tests share one file
	@TempDir
	static Path dir;

	@BeforeAll
	static void presetCredentials() {
		System.setProperty("kprefs", dir.resolve("koguja.prefs").toString());
		System.setProperty("kuser", TestDb.USER);
		System.setProperty("kpass", TestDb.PASSWORD);
	}

	@Test
	void presetLoginFillsConfigurationAndMainWindow() throws Exception {
		assertEquals(SeqResult.SeqCompleted, login());

		assertNotNull(Configuration.sessionToken);
		assertEquals(TestDb.USER, Configuration.user.getUsername());
		Composite bar = (Composite) DlgMain.instance().getShell().getChildren()[0];
		List<String> buttons = Arrays.stream(bar.getChildren()).map(c -> ((Button) c).getText()).toList();
		assertEquals(List.of(Configuration.congregation.getName(), TestDb.USER), buttons);
		assertTrue(Files.readString(dir.resolve("koguja.prefs")).contains(SeqLogin.LOGIN_CONGREGATION + "="));
	}

	@Test
	void congregationParameterIsAnIdNotAListIndex() throws Exception {
		// the user's congregations are 1 and 2
		System.setProperty("kkogid", "2");
		try {
			assertEquals(SeqResult.SeqCompleted, login());
		} finally {
			System.clearProperty("kkogid");
		}
		assertEquals(2, Configuration.congregation.getId());
	}

	private static SeqResult login() throws Exception {
		Configuration.connectionConfiguration = TestDb.fresh();
		Display display = Display.getDefault();
		Shell main = DlgMain.instance().getShell();
		// a failed login would wait in a dialog: close stray dialogs so the test fails instead
		Runnable closer = new Runnable() {
			@Override
			public void run() {
				Arrays.stream(display.getShells()).filter(s -> s != main).forEach(Shell::close);
				display.timerExec(20000, this);
			}
		};
		display.timerExec(20000, closer);
		SeqResult result = new SeqLogin(main).run();
		display.timerExec(-1, closer);
		return result;
	}
}
