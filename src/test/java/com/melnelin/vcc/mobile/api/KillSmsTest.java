/*
 * Feeds validateSms one kill message from the server and several built locally with killSms. A
 * genuine message clears the activation, the store files and the session PIN. One MACed under
 * another key or carrying an older timestamp leaves everything in place and reports SUCCESS.
 * Malformed input reports INVALID_DATA_RECEIVED.
 */
package com.melnelin.vcc.mobile.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.melnelin.vcc.mobile.api.crypto.CryptoHelper;
import org.bouncycastle.util.Arrays;
import org.bouncycastle.util.encoders.Base64;
import org.junit.Test;

/** A kill SMS under the device's SMS keys wipes the system; any other is ignored. */
public class KillSmsTest extends ActivatedDeviceTest {

	/** A forged one: 'K', a filler byte and these 14 digits, encrypted and MACed under these keys. */
	private static String killSms(VCCApi api, long timestamp, byte[] macKey) {
		// The plaintext is "K0" plus the timestamp zero-padded to 14 digits, 16 bytes in all. Only
		// the first 16 encrypted bytes are kept, so the message is one block followed by its
		// checksum.
		byte[] plain = ("K0" + String.format("%014d", timestamp)).getBytes();
		byte[] encrypted = Arrays.copyOf(api.crypto.encrypt(plain, api.syncState.smsKey), 16);
		return Base64.toBase64String(Arrays.concatenate(encrypted, CryptoHelper.checksum(encrypted, macKey)));
	}

	@Test
	public void validKillSmsWipesTheSystem() throws Exception {
		VCCApi api = loggedIn();
		api.validateSms(server.killSms(registrationCode));

		assertEquals(Errors.SUCCESS, api.getError());
		assertFalse(api.isActivated());
		assertFalse(store(1).exists() || store(2).exists() || store(3).exists());
		assertNull(api.session.pin);
		assertNull(api.session.pinKey);
		assertFalse(newApi().isActivated());
	}

	@Test
	public void forgedOrStaleSmsIsIgnored() throws Exception {
		VCCApi api = loggedIn();
		// Right timestamp, but MACed under a fresh 24-byte array instead of the device's MAC key;
		// the message must be ignored.
		api.validateSms(killSms(api, api.syncState.timestamp, new byte[24]));
		assertEquals(Errors.SUCCESS, api.getError());
		// Correct MAC key, but a timestamp one below the stored one, so the message counts as
		// stale.
		api.validateSms(killSms(api, api.syncState.timestamp - 1, api.syncState.macKey));
		assertEquals(Errors.SUCCESS, api.getError());
		// Input that cannot be a message sets INVALID_DATA_RECEIVED instead of being ignored, and
		// the device stays activated.
		api.validateSms("c2hvcnQ=");
		assertEquals(Errors.INVALID_DATA_RECEIVED, api.getError());

		assertTrue(api.isActivated());
		assertTrue(loggedIn().isActivated());
	}
}
