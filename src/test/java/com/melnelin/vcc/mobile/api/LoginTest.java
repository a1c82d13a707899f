/*
 * Exercises login, PIN counting and blocking, PIN change, session expiry and activation-code
 * checks on an activated device. newApi() restarts the library to check what persists. The
 * damaged-store test alters the files behind store(n) and expects DATA_CORRUPT at the next login.
 */
package com.melnelin.vcc.mobile.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.RandomAccessFile;
import java.nio.file.Files;
import org.junit.Test;

/** Login and PIN, with the activation code rules the PIN rests on. */
public class LoginTest extends ActivatedDeviceTest {

	@Test
	public void wrongPinsAreCountedThenBlockThePin() throws Exception {
		// Each failed login takes one of three tries, so one wrong PIN leaves two and a right one
		// restores three. Three wrong PINs in a row block the PIN, after which even the right PIN
		// fails with APPLICATION_NOT_ACTIVATED.
		VCCApi api = newApi();
		assertFalse(api.login("0000"));
		assertEquals(Errors.WRONG_PIN_REMAINING, api.getError());
		assertEquals(2, api.getRemainingPinTries());
		assertTrue(api.login(PIN));
		assertEquals(3, api.getRemainingPinTries());

		assertFalse(api.login("1111"));
		assertFalse(api.login("2222"));
		assertFalse(api.login("3333"));
		assertEquals(Errors.WRONG_PIN_BLOCKED, api.getError());
		assertTrue(api.isPinBlocked());
		assertEquals(Errors.APPLICATION_NOT_ACTIVATED, error(() -> api.login(PIN)));

		// The block is written to storage, so a fresh instance also sees the PIN blocked and the
		// device inactive.
		VCCApi restarted = newApi();
		assertTrue(restarted.isPinBlocked());
		assertFalse(restarted.isActivated());
	}

	@Test
	public void damagedStoresAreReportedAsCorrupt() throws Exception {
		// Inverting the single byte at offset 40 of store 3 must be caught at login as
		// DATA_CORRUPT.
		RandomAccessFile file = new RandomAccessFile(store(3), "rw");
		file.seek(40);
		int b = file.read();
		file.seek(40);
		file.write(b ^ 0xFF);
		file.close();
		assertEquals(Errors.DATA_CORRUPT, error(() -> newApi().login(PIN)));

		Files.write(store(2).toPath(), new byte[] {1, 2, 3});
		assertEquals(Errors.DATA_CORRUPT, error(() -> newApi().login(PIN)));
	}

	@Test
	public void changedPinOpensTheStoresAfterARestart() throws Exception {
		VCCApi api = loggedIn();
		assertEquals(Errors.INVALID_PIN, error(() -> api.changePin("9999", "5678")));
		// With the right current PIN, a three-digit new PIN is refused as too short.
		assertEquals(Errors.PIN_TOO_SHORT, error(() -> api.changePin(PIN, "567")));
		api.changePin(PIN, "5678");

		assertFalse(newApi().login(PIN));
		assertTrue(newApi().login("5678"));
	}

	@Test
	public void sessionExpiresAndNeedsALogin() throws Exception {
		assertEquals(Errors.NOT_LOGGED_IN, error(() -> newApi().canGenerateVCC()));

		VCCApi api = loggedIn();
		// With a 50 ms limit, sleeping 120 ms leaves the session expired. Calls then fail with
		// NOT_LOGGED_IN until a new login starts the clock again.
		api.setMaxLoginTime(50);
		Thread.sleep(120);
		assertTrue(api.loginExpired());
		assertEquals(Errors.NOT_LOGGED_IN, error(() -> api.getVCCHistory()));
		assertTrue(api.login(PIN));
		assertFalse(api.loginExpired());
		assertTrue(api.canGenerateVCC());
	}

	@Test
	public void activationNeedsALuhnCodeAndAPinOfFour() throws Exception {
		VCCApi api = newApi();
		// 12345674 has a Luhn sum of 30 and passes. Changing its last digit breaks the sum, and a
		// non-digit fails outright.
		assertTrue(api.isValidActivationCode("12345674"));
		assertFalse(api.isValidActivationCode("12345675"));
		assertFalse(api.isValidActivationCode("1234a"));
		assertEquals(Errors.ALREADY_ACTIVATED, error(() -> api.activateAPI(PIN, "12345674")));

		// trashSystem clears the activation, so activateAPI reaches its PIN and code checks
		// instead of stopping at ALREADY_ACTIVATED.
		api.trashSystem();
		assertEquals(Errors.PIN_TOO_SHORT, error(() -> api.activateAPI("123", "12345674")));
		assertEquals(Errors.INVALID_ACTIVATION_CODE, error(() -> api.activateAPI(PIN, "12345675")));
	}
}
