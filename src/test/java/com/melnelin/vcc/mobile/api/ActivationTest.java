/*
 * Activates a device against the card server that ServerTest starts and checks two things:
 * activation survives a new VCCApi built over the same stores, and a refused code changes nothing.
 * Both tests use the api and registration code that ServerTest's @Before prepares.
 */
package com.melnelin.vcc.mobile.api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Activation against the server, and what it leaves in the stores. */
public class ActivationTest extends ServerTest {
	@Test
	public void activationSurvivesARestart() throws Exception {
		assertTrue(api.isValidActivationCode(registrationCode));
		activate(1001);
		assertTrue(api.isActivated());

		// A second instance has to read the code, the activation state and the PIN-protected data
		// back from storage. Only the 1001 account was registered, so the first of the three
		// account slots is filled and the other two are null.
		VCCApi restarted = newApi(5000);
		assertEquals(registrationCode, restarted.getRegistrationCode());
		assertTrue(restarted.isActivated());
		assertTrue(restarted.login(PIN));
		assertArrayEquals(new String[] { "Cheque", null, null }, restarted.getAccounts());
	}

	@Test
	public void refusedCodeLeavesTheDeviceInactive() throws Exception {
		String code = server.register(registrationCode, "J SMITH", 1001);
		// Builds a different code that still has the right format: seven digits whose first digit
		// differs from the issued code's, with ResponseFetcher's check digit appended. It passes
		// the format check but is not the code the server handed out.
		String other = ResponseFetcher.withCheckDigit(code.startsWith("1") ? "2000000" : "1000000");

		assertEquals(Errors.INVALID_ACTIVATION_CODE, error(() -> api.activateAPI(PIN, other)));
		assertFalse(api.isActivated());

		api.activateAPI(PIN, code);
		assertTrue(api.isActivated());
	}
}
