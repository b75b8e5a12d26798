/*
 * Runs a long task under a progress dialog, or directly with a null monitor when there is no
 * shell. Failures of the task go to SwtExceptionHandler.
 */
package eelk.koguja.app.util.util;

import java.lang.reflect.InvocationTargetException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.swt.widgets.Shell;

public class Operation {
	private static final Logger logger = LogManager.getLogger(Operation.class);

	private Operation() {
	}

	/**
	 * fork runs the task in a separate thread while the dialog is shown.
	 */
	public static void run(Shell shell, boolean fork, IRunnableWithProgress runnable) {
		try {
			if (shell == null)
				runnable.run(new NullProgressMonitor());
			else
				new ProgressMonitorDialog(shell).run(fork, false, runnable);
		} catch (InvocationTargetException e) {
			SwtExceptionHandler.instance().Ex(e.getCause() instanceof Exception ? (Exception) e.getCause() : e, logger, null);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			SwtExceptionHandler.instance().Ex(e, logger, null);
		}
	}
}
