/*
 * Starts the program: the main window, the database connection settings from -Dkhost, -Dkport
 * and -Dkdb (this machine by default), the login and then the person search page. Cancelling the
 * login ends the program.
 */
package eelk.koguja.app;

import eelk.koguja.app.dlg.DlgMain;
import eelk.koguja.app.seq.SeqLogin;
import eelk.koguja.app.seq.SeqResult;
import eelk.koguja.app.view.VPersonSearch;
import eelk.koguja.lib.Configuration;
import eelk.koguja.lib.Session;
import eelk.koguja.lib.model.DomConnectionConfiguration;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

public class Main {

	public static void main(String[] args) {
		Display display = new Display();
		try {
			DomConnectionConfiguration connection = new DomConnectionConfiguration();
			connection.setHost(System.getProperty("khost", connection.getHost()));
			connection.setPort(System.getProperty("kport", connection.getPort()));
			connection.setDatabaseName(System.getProperty("kdb", connection.getDatabaseName()));
			Configuration.connectionConfiguration = connection;
			if (!Session.loadDriver(connection))
				return;

			Shell shell = DlgMain.instance().getShell();
			shell.open();
			if (new SeqLogin(shell).run() != SeqResult.SeqCompleted)
				return;

			new VPersonSearch(shell, SWT.NONE).setLayoutData(new GridData(GridData.FILL_BOTH));
			shell.layout();
			while (!shell.isDisposed()) {
				if (!display.readAndDispatch())
					display.sleep();
			}
		} finally {
			display.dispose();
		}
	}
}
