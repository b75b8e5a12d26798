/*
 * Small dialog helpers.
 */
package eelk.koguja.app.util.util;

import eelk.koguja.lib.util.Resources;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Shell;

public class GuiUtil {

	private GuiUtil() {
	}

	/**
	 * Shows the text of the full message key (e.g. "Err.X.Y") in a modal information dialog
	 * titled like the shell.
	 */
	public static void informationDialog(Shell shell, String key) {
		MessageDialog.openInformation(shell, shell != null ? shell.getText() : "", Resources.getString(key));
	}
}
