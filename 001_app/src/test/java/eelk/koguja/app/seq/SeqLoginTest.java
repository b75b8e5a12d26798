/*
 * The login sequence with preset credentials against a fresh test database: Configuration is
 * filled, the main window's buttons show the congregation and the user, the preference is stored.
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
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SeqLoginTest {

	@Test
	void presetLoginFillsConfigurationAndMainWindow(@TempDir Path dir) throws Exception {
		Path prefs = dir.resolve("koguja.prefs");
		System.setProperty("kprefs", prefs.toString());
		System.setProperty("kuser", TestDb.USER);
		System.setProperty("kpass", TestDb.PASSWORD);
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

		assertEquals(SeqResult.SeqCompleted, result);

		assertNotNull(Configuration.sessionToken);
		assertEquals(TestDb.USER, Configuration.user.getUsername());
		Composite bar = (Composite) DlgMain.instance().getShell().getChildren()[0];
		List<String> buttons = Arrays.stream(bar.getChildren()).map(c -> ((Button) c).getText()).toList();
		assertEquals(List.of(Configuration.congregation.getName(), TestDb.USER), buttons);
		assertTrue(Files.readString(prefs).contains(SeqLogin.LOGIN_CONGREGATION + "="));
	}
}
