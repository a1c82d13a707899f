/*
 * Runs on a device activated with account 1001. It checks linking and removing a second account,
 * the error when no accounts are linked, and the event that answers a raw message.
 */
package com.melnelin.vcc.mobile.api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.Hashtable;

import org.bouncycastle.util.Arrays;

import org.junit.Test;

/** Linked accounts and raw messages. */
public class AccountsTest extends ActivatedDeviceTest {

	@Test
	public void linkWithTheRecordedCodeAndDeregisterChangeTheAccounts() throws Exception {
		String code = api.getLinkAccRegCode();
		server.recordLinkCode(2002, code);
		// A freshly requested code is not the one the server recorded, so the link returns 1 and
		// the count stays at 1.
		assertEquals(1, api.linkAccount("2002", api.getLinkAccRegCode()));
		assertEquals(1, api.countLinkedAccounts());
		assertEquals(0, api.linkAccount("2002", code));
		assertEquals(2, api.countLinkedAccounts());
		// Three slots, with null wherever no account is linked.
		assertArrayEquals(new String[] { "Cheque", "Savings", null }, api.getAccounts());
		assertEquals(5000, balance(1, "AvailableBalance"));

		assertEquals(0, api.deRegister((short) 2002, (short) 1));
		assertEquals(1, api.countLinkedAccounts());
		assertArrayEquals(new String[] { "Cheque", null, null }, api.getAccounts());
	}

	@Test
	public void withoutLinkedAccountsThereAreNone() throws Exception {
		// Account 2002 was never linked, so removing it returns 1; removing 1001 leaves no
		// accounts.
		assertEquals(1, api.deRegister((short) 2002, (short) 0));
		assertEquals(0, api.deRegister((short) 1001, (short) 0));

		assertEquals(Errors.NO_LINKED_ACCOUNTS, error(api::getAccounts));
	}

	@Test
	public void rawMessageAnswerComesAsAnEvent() throws Exception {
		api.sendRawMessage(152, new byte[] { 7, 8 });
		api.sendRawMessage(152, "TOPUP 0825550000".getBytes());

		Hashtable answer = (Hashtable) event(VCCEventHandler.EVENT_PROCESS_TAG);
		assertEquals("408", answer.get("tag"));
		// The expected value is the bytes 0, 0, 0, 2 followed by the text of the second message.
		assertArrayEquals(Arrays.concatenate(new byte[] { 0, 0, 0, 2 }, "TOPUP 0825550000".getBytes()), (byte[]) answer.get("value"));
	}
}
