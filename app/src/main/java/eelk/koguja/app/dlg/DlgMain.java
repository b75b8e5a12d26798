/*
 * The main window: a bar with a congregation button and a user button above the content area.
 * The buttons show the logged in congregation and user from Configuration when update() is called.
 */
package eelk.koguja.app.dlg;

import eelk.koguja.lib.Configuration;
import eelk.koguja.lib.util.Resources;

import java.util.function.Supplier;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

public class DlgMain {

	private static DlgMain instance;

	private final Shell shell;
	private final InfoButton congButton;
	private final InfoButton userButton;

	private DlgMain() {
		shell = new Shell(Display.getDefault());
		shell.setText(Resources.getString("DlgMain.title"));
		shell.setLayout(new GridLayout(1, false));
		shell.setSize(1280, 860);
		Composite bar = new Composite(shell, SWT.NONE);
		bar.setLayout(new GridLayout(2, false));
		congButton = new InfoButton(bar, () -> Configuration.congregation != null ? Configuration.congregation.getName()
				: Resources.getString("DlgMain.noCongregation"));
		userButton = new InfoButton(bar, () -> Configuration.user != null ? Configuration.user.getUsername()
				: Resources.getString("DlgMain.noUser"));
	}

	public static DlgMain instance() {
		if (instance == null)
			instance = new DlgMain();
		return instance;
	}

	public Shell getShell() {
		return shell;
	}

	public InfoButton getCongButton() {
		return congButton;
	}

	public InfoButton getUserButton() {
		return userButton;
	}

	/**
	 * A push button whose text comes from a supplier each time update() is called.
	 */
	public static class InfoButton {
		private final Button button;
		private final Supplier<String> text;

		InfoButton(Composite parent, Supplier<String> text) {
			this.button = new Button(parent, SWT.PUSH);
			this.text = text;
			update();
		}

		public void update() {
			button.setText(String.valueOf(text.get()));
			button.getParent().layout();
		}
	}
}
