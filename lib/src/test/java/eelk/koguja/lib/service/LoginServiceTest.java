/*
 * Tests login and the session it opens: the resolved user, the congregations it may read, a wrong
 * password, and whether person search v3 is reported for a database with and without the search
 * functions.
 */
package eelk.koguja.lib.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import eelk.koguja.lib.TestDb;
import eelk.koguja.lib.model.DomCongregation;
import eelk.koguja.lib.model.DomUser;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class LoginServiceTest {

	@Test
	void rightPasswordOpensASessionWithTheUserAndTheCongregationsItMayRead() throws Exception {
		LoginService service = new LoginService();
		// The name is passed with a leading space and a capital letter, yet the user read back
		// below is "tester".
		ServiceResult<String> result = service.login(TestDb.fresh(), " Tester", TestDb.PASSWORD);
		assertTrue(result.isSuccess());
		DomUser user = service.getCurrentUser().getValue();
		assertEquals("tester", user.getUsername());
		assertEquals(1, user.getPersonId());
		List<String> names = service.listMyCongregations().getValue().stream().map(DomCongregation::getName).collect(Collectors.toList());
		// The expected order is Metsa before Järve, so the listing's order matters here.
		assertEquals(List.of("Metsa", "Järve"), names);
		// The login result's value is the session token used to look up that session's
		// configuration.
		assertTrue(new SessionService().getConnectionConfiguration(result.getValue()).getValue().isPersonSearchV3Available());
		// 999 is not among the readable congregations listed above, so asking for it fails.
		assertTrue(service.getCongregation(999).isFailure());
	}

	@Test
	void wrongPasswordFails() throws Exception {
		assertTrue(new LoginService().login(TestDb.fresh(), TestDb.USER, "wrong").isFailure());
	}

	@Test
	void searchV3IsUnavailableWithoutTheSearchFunctions() throws Exception {
		TestDb.fresh();
		// This session is opened directly on the empty database, so the test closes it itself at
		// the end.
		ServiceResult<String> token = new ConnectionService().openSession(TestDb.empty(), TestDb.USER, TestDb.PASSWORD);
		assertFalse(new SessionService().getConnectionConfiguration(token.getValue()).getValue().isPersonSearchV3Available());
		SessionManager.instance().closeSession(token.getValue());
	}
}
