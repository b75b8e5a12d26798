/*
 * Reports an exception: logs it and, on a thread that has a display, shows it in an error dialog.
 */
package eelk.koguja.app.util.util;

import org.apache.logging.log4j.Logger;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Display;

public class SwtExceptionHandler {

	private static SwtExceptionHandler instance;

	private SwtExceptionHandler() {
	}

	public static SwtExceptionHandler instance() {
		if (instance == null)
			instance = new SwtExceptionHandler();
		return instance;
	}

	/**
	 * msg is the dialog's title and log text; without it the exception's class name is used. The
	 * dialog text is the exception's message.
	 */
	public void Ex(Exception ex, Logger logger, String msg) {
		String title = msg != null ? msg : ex.getClass().getSimpleName();
		logger.error(title, ex);
		Display display = Display.getCurrent();
		if (display != null)
			MessageDialog.openError(display.getActiveShell(), title, ex.getMessage() != null ? ex.getMessage() : ex.toString());
	}
}
