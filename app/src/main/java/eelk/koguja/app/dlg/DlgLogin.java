/*
 * Login dialog with a user name and a password field. open() returns 0 for OK and 1 for cancel;
 * the typed values stay readable after the dialog has closed.
 */
package eelk.koguja.app.dlg;

import eelk.koguja.lib.util.Resources;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class DlgLogin extends Dialog {

	/**
	 * Extra result code read and reset by SeqLogin; this dialog leaves it at 0.
	 */
	public int dialogCode;

	private Text txtUser;
	private Text txtPassword;
	private String userName;
	private String password;

	public DlgLogin(Shell parent) {
		super(parent);
	}

	@Override
	protected void configureShell(Shell shell) {
		super.configureShell(shell);
		shell.setText(Resources.getString("DlgLogin.title"));
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite area = (Composite) super.createDialogArea(parent);
		((GridLayout) area.getLayout()).numColumns = 2;
		txtUser = createField(area, "DlgLogin.lblUser", SWT.BORDER);
		txtPassword = createField(area, "DlgLogin.lblPassword", SWT.BORDER | SWT.PASSWORD);
		// a retry after a failed login keeps the user name typed before
		if (userName != null)
			txtUser.setText(userName);
		return area;
	}

	private static Text createField(Composite parent, String labelKey, int style) {
		new Label(parent, SWT.NONE).setText(Resources.getString(labelKey));
		Text text = new Text(parent, style);
		GridData data = new GridData(SWT.FILL, SWT.CENTER, true, false);
		data.widthHint = 200;
		text.setLayoutData(data);
		return text;
	}

	@Override
	protected void okPressed() {
		userName = txtUser.getText();
		password = txtPassword.getText();
		super.okPressed();
	}

	public String getUserName() {
		return userName;
	}

	public String getPassword() {
		return password;
	}
}
