/*
 * Runs the login sequence. It takes credentials from system properties or a login dialog, then
 * runs a progress operation that opens a session, checks the search schema and loads the user's
 * congregations. It then picks a congregation and fills the shared Configuration with the
 * congregations, the chosen congregation, the session token, the user and an optional profile. The
 * loop retries after every failure and falls back to the dialog once preset credentials fail or
 * return no congregations. The nested runnable writes sessionToken into the outer instance, so
 * exec reads it only after Operation.run returns.
 */
package eelk.koguja.app.seq;

import eelk.koguja.app.dlg.DlgLogin;
import eelk.koguja.app.dlg.DlgMain;
import eelk.koguja.app.preference.preference.Preferences;
import eelk.koguja.app.util.util.Operation;
import eelk.koguja.app.util.util.SwtExceptionHandler;
import eelk.koguja.lib.Configuration;
import eelk.koguja.lib.DbConfiguration;
import eelk.koguja.lib.model.DomCongregation;
import eelk.koguja.lib.model.DomConnectionConfiguration;
import eelk.koguja.lib.model.DomPerson;
import eelk.koguja.lib.model.DomUser;
import eelk.koguja.lib.service.LoginService;
import eelk.koguja.lib.service.ServiceResult;
import eelk.koguja.lib.service.SessionContext;
import eelk.koguja.lib.service.SessionManager;
import eelk.koguja.lib.service.SessionService;
import eelk.koguja.lib.util.Resources;

import java.sql.SQLException;
import java.util.List;
import java.util.Properties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Shell;

public class SeqLogin extends Sequence {
    
	public static final String LOGIN_CONGREGATION = "login.congregation";
	public static final Logger logger = LogManager.getLogger(SeqLogin.class);
    /**
     * One static LoginService is shared by every instance and by the nested runnable, so all calls
     * go through the same service object.
     */
    private static final LoginService loginService = new LoginService();
    
    /**
     * LoadCongsProgress.run sets this on a successful login and clears it when the schema check
     * fails; exec copies it into Configuration and passes it to the session service.
     */
    private String sessionToken;
	/**
	 * Created on the first exec and reused on later runs of the same sequence.
	 */
	private DlgLogin dlgLogin;

	public SeqLogin(Shell parent) {
		super(parent);
	}
	
	@Override
	protected SeqResult exec() {
		if (dlgLogin == null)
			dlgLogin = new DlgLogin(modalParent);

		// see if there is a preset user in -D parameter
		Properties systemProps = System.getProperties();
		// These come from -D options and each may be absent.
		String user = systemProps.getProperty("kuser");
		String pass = systemProps.getProperty("kpass");
		String congr = systemProps.getProperty("kkogid");
		
		boolean hasCred = false;
		// Preset credentials count only when both user and password are non-null and non-empty; a
		// user without a password still gets the dialog.
		if (user != null && ! "".equals(user) &&  pass != null && !  "".equals(pass)) {
			logger.debug("found creds from parameters.");
			hasCred = true;
		}
		
		// arbeiten solange, bis erfolgreich oder Abbruch
		int dlgCode = Window.OK;
		LoadCongsProgress loadCongsProgress;
		while (true) {
			// A fresh runnable for each attempt keeps the result, error message and congregation
			// list of an earlier try out of the next one.
			loadCongsProgress = new LoadCongsProgress();
			if (hasCred) {
				loadCongsProgress.setUserName(user);
				loadCongsProgress.setPassword(pass);
			} else {
				// Any non-zero return from open counts as cancellation and ends the sequence.
				dlgCode = dlgLogin.open();
				if (dlgCode != Window.OK)
					return SeqResult.SeqCancelled;
				// A dialogCode of 22 ends the sequence as completed without logging in; it is
				// reset first so the next open starts from 0.
				if (dlgLogin.dialogCode == 22) {
					dlgLogin.dialogCode = 0;
					return SeqResult.SeqCompleted;
				}
				loadCongsProgress.setUserName(dlgLogin.getUserName());
				loadCongsProgress.setPassword(dlgLogin.getPassword());
			}

			// Runs the login work under a progress monitor; its outcome is read afterwards from
			// the runnable's fields.
			Operation.run(parent, false, loadCongsProgress);
			
			SeqResult runRes = loadCongsProgress.getResult();
			if (runRes != SeqResult.SeqCompleted) {
				String errorMessage = loadCongsProgress.getErrorMessage();
			    MessageDialog.openError(modalParent.getShell(), "Login failed",
			    		((errorMessage != null) && (! errorMessage.isEmpty())) ? errorMessage : Resources.getErrString("LogIn.Failed"));
				// After a failure the dialog is always shown next, so failing preset credentials
				// are not retried forever.
				hasCred = false;
				continue;
			}

			// The loop is left only with a non-empty list, so congs.get(0) below always has an
			// element.
			if (loadCongsProgress.getCongs().size() > 0) 
				break;
			// preset credentials without congregations: ask the user instead of retrying them
			hasCred = false;
		}
		
		List<DomCongregation> congs = loadCongsProgress.getCongs();
		
		// bekommen wir die letzte gültige ParametergemeindeID?
		
		int congId = 130;
		// A non-numeric kkogid makes parseInt throw NumberFormatException, which is not caught in
		// this method.
		if ((congr != null) && ! congr.isEmpty())
			congId = Integer.parseInt(congr);
		
		// A stored preference takes precedence for lastCongId; without one it equals congId.
		int lastCongId = Preferences.getStore().contains(LOGIN_CONGREGATION) ? Preferences.getStore().getInt(LOGIN_CONGREGATION) : congId;
			
		// verfügen wir aber immer noch nicht über die ID der zuletzt bearbeiteten Gemeinde, 
	    // nehmen wir halt die erste, auf die wir Zugriff haben.

		try {
			// wir ermitteln die Daten der der soeben frisch eingeloggten Gemeinde und der Mitgliedes (selber)
			DomCongregation cong = null;
			// congId and lastCongId are looked up among the user's congregations before being
			// passed to getCongregation. For example, with no kkogid and no preference, a user without
			// congregation 130 gets the first entry without a service call.
			ServiceResult<DomCongregation> congResult;
			// let uns doch sehen, ob jetzt "genau diese" Kogu-ID als Gemeinde vorgemerkt ist.
			if (isUserCongregation(congs, congId))
				congResult = loginService.getCongregation(congId);
			else if (isUserCongregation(congs, lastCongId))
				congResult = loginService.getCongregation(lastCongId);
			else {
				// at least, select first from list
				cong = congs.get(0);
				// Wraps the already loaded entry so the single failure check below covers all
				// three branches.
				congResult = ServiceResult.success(cong);
			}

			// Service failures become SQLException so the one catch below reports them and returns
			// SeqFailed.
			if (congResult.isFailure())
				throw new SQLException(congResult.getError().getMessage(), congResult.getError().getCause());
			cong = congResult.getValue();

			// wir loggen uns jetzt eigentlich in die Gemeinde ein.
			Configuration.congregations = congs;
			// Global state is written here, so a failure in a later call leaves the congregations,
			// congregation and token already set.
			Configuration.congregation = cong;
			Configuration.sessionToken = sessionToken;

			ServiceResult<DomUser> userResult = loginService.getCurrentUser();
			if (userResult.isFailure())
				throw new SQLException(userResult.getError().getMessage(), userResult.getError().getCause());
			Configuration.user = userResult.getValue();

			SessionService sessionService = new SessionService();
			// Binds the chosen congregation to the session identified by the token.
			sessionService.setCongregation(sessionToken, Configuration.congregation);

			// Users without a person id get no profile lookup, and Configuration.profile is left
			// as it was.
			if (Configuration.user.getPersonId() != null) {
				ServiceResult<DomPerson> profileResult = loginService.getProfile(Configuration.user.getPersonId());
				if (profileResult.isFailure())
					throw new SQLException(profileResult.getError().getMessage(), profileResult.getError().getCause());
				Configuration.profile = profileResult.getValue();
			}
			// Refreshes the main window's congregation and user buttons to show the new values.
			DlgMain.instance().getCongButton().update();
			DlgMain.instance().getUserButton().update();

			// Persists the chosen congregation's id under LOGIN_CONGREGATION, so the next login
			// reads it as lastCongId.
			Preferences.getStore().setValue(LOGIN_CONGREGATION, cong.getId());
			Preferences.save();

		} catch (SQLException ex) {
			// Logs the exception and shows it with the generic login-failed text.
			SwtExceptionHandler.instance().Ex(ex, logger, Resources.getErrString("LogIn.Failed"));
			return SeqResult.SeqFailed;
		}
		if (dlgCode != Window.OK) {
			return SeqResult.SeqCancelled;
		}

		DomCongregation selectedCongregation = Configuration.congregation;
		// When Configuration holds no congregation, the one kept in the session context is used
		// instead, for the log line only.
		if (selectedCongregation == null) {
			selectedCongregation = SessionManager.instance().getSession(sessionToken)
			    .map(SessionContext::getCongregation)
			    .orElse(null);
		}
		String selectedCongName = (selectedCongregation != null) ? selectedCongregation.getName() : "(none)";
		logger.info("Selected Congregation: " + selectedCongName);
		return SeqResult.SeqCompleted;
	}

	private static boolean isUserCongregation(List<DomCongregation> congs, int congId) {
		return congs.stream().anyMatch(c -> (c != null) && (c.getId() == congId));
	}


	/**
	 * Does the login work: it logs in, requires person search V3 support from the database, loads
	 * the congregations and updates isFullyQualified. Errors are recorded in result and
	 * errorMessage instead of being thrown. It writes both the outer sessionToken and
	 * Configuration.sessionToken.
	 */
	private class LoadCongsProgress implements IRunnableWithProgress {
		
		private String userName;
		private String password;
		private List<DomCongregation> congs;

		private SeqResult result;
		private String errorMessage;

		public void setUserName(String value) {
			userName = value;
		}

		public void setPassword(String value) {
			password = value;
		}

		public List<DomCongregation> getCongs() {
			return congs;
		}

		public SeqResult getResult() {
			return result;
		}

		public String getErrorMessage() {
			return errorMessage;
		}

		@Override
		public void run(IProgressMonitor p) {

			try {
				// step 1: データベースに接続します。
				p.beginTask(Resources.getMsgString("LogIn.LogIn"), 2);
				p.subTask(Resources.getMsgString("LogIn.CreateSession"));
				DomConnectionConfiguration conn = Configuration.connectionConfiguration;
				// A successful login returns the session token as its value.
				ServiceResult<String> loginResult = loginService.login(conn, userName, password);
				if (loginResult.isFailure())
					throw new SQLException(loginResult.getError().getMessage(), loginResult.getError().getCause());
				sessionToken = loginResult.getValue();
				Configuration.sessionToken = sessionToken;

				ServiceResult<DbConfiguration> dbConfigResult = new SessionService().getConnectionConfiguration(sessionToken);
				if (dbConfigResult.isFailure())
					throw new SQLException(dbConfigResult.getError().getMessage(), dbConfigResult.getError().getCause());
				DbConfiguration dbConfig = dbConfigResult.getValue();
				// A session without V3 person search is closed and cleared, and its token is
				// nulled in both places, before the attempt fails. Errors while closing are only
				// logged, so the user sees the capability error.
				if (! dbConfig.isPersonSearchV3Available()) {
					try {
						SessionManager.instance().closeSession(sessionToken);
						SessionManager.instance().clearCurrentSession();
					} catch (Exception closeEx) {
						logger.warn("Failed to close incompatible session after schema capability check", closeEx);
					}
					sessionToken = null;
					Configuration.sessionToken = null;
					throw new SQLException(Resources.getErrString("LogIn.UnsupportedSearchSchema"));
				}
				p.worked(1);

				// step 2: get congregations for this user
				p.subTask(Resources.getMsgString("LoadingCongregations"));
				ServiceResult<List<DomCongregation>> userCongregations = loginService.listMyCongregations();
				if (userCongregations.isFailure())
					throw new SQLException(userCongregations.getError().getMessage(), userCongregations.getError().getCause());
				// A null or empty list still counts as completed here; exec's loop then asks for
				// credentials again.
				congs = userCongregations.getValue();
				logger.debug("Loaded {} congregations for user={}", congs == null ? 0 : congs.size(), userName);
				if (congs == null || congs.isEmpty()) {
					logger.warn("Login succeeded but no congregations returned. User={}", userName);
				}
				p.worked(1);

				// step 3: update isFullyQualified
				p.subTask(Resources.getMsgString("UpdateIsFullyQualified"));
				// A failure here fails the whole attempt even though the session is already open
				// and the congregations are loaded.
				ServiceResult<Void> updateResult = loginService.updateIsFullyQualified();
				if (updateResult.isFailure())
					throw new SQLException(updateResult.getError().getMessage(), updateResult.getError().getCause());
				p.worked(1);

				p.done();

				result = SeqResult.SeqCompleted;
			} catch (SQLException e) {
				p.done();
				// A null or empty exception message falls back to the connection error text, which
				// exec shows in its error dialog.
				errorMessage = (e.getMessage() != null)  && (! e.getMessage().isEmpty()) ? e.getMessage() : Resources.getErrString("LogIn.EstablishDBConnection");
				result = SeqResult.SeqFailed;
			}
		}
	}
}
