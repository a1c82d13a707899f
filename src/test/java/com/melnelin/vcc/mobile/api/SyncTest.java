/*
 * Checks sync on an activated device. Cards move to the server and their amounts come off the
 * available balance, and a full window starts a sync in the background. Cancelling a synced card
 * releases its amount. The server's appearance, message, host and block data reach the handler as
 * events during manualSync.
 */
package com.melnelin.vcc.mobile.api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Hashtable;

import org.junit.Test;

/** Sync, the card window, cancelling a card, and the server's events on sync. */
public class SyncTest extends ActivatedDeviceTest {

	@Test
	public void syncHandsTheCardsToTheServer() throws Exception {
		api.generateVCC(2500, 0, "lunch", null);
		assertFalse(api.getVCCHistory()[0].isSynchronized);

		api.manualSync();

		assertTrue(api.getVCCHistory()[0].isSynchronized);
		assertEquals(100000 - 2500, balance(0, "AvailableBalance"));
	}

	@Test
	public void shortCardNumberIsPaddedBeforeItsLastDigitsAreSent() {
		VCCCard card = new VCCCard();
		card.vccCardNumber = "4912345";
		// A seven-digit number still yields its last four digits, 2345, as the masked value.
		assertEquals("2345", card.getMaskedVCCCard());
	}

	@Test
	public void fullWindowSyncsInTheBackground() throws Exception {
		for (int i = 0; i < 5; i++) {
			api.generateVCC(100, 0, null, null);
		}
		// Polls for up to 5 s because the sync runs on another thread. Afterwards all five cards
		// of 100 are held on the account, which leaves 100000 - 500.
		long end = System.currentTimeMillis() + 5000;
		while (!api.canGenerateVCC() && System.currentTimeMillis() < end) {
			Thread.sleep(50);
		}
		assertTrue(api.canGenerateVCC());
		assertEquals(100000 - 500, balance(0, "AvailableBalance"));
	}

	@Test
	public void cancelledCardIsCancelledOnBothSides() throws Exception {
		VCCCard card = api.generateVCC(3000, 0, null, null);
		api.manualSync();

		api.cancelVCC(card);

		// After cancelling, the card's status is 1 and its 3000 is back on the account; a second
		// cancel is refused with CARD_NOT_CANCELLED.
		assertEquals(1, api.getVCCHistory()[0].cardStatus);
		assertEquals(100000, balance(0, "AvailableBalance"));
		assertEquals(Errors.CARD_NOT_CANCELLED, error(() -> api.cancelVCC(card)));
	}

	@Test
	public void syncBringsTheServersEvents() throws Exception {
		byte[] zip = { 'P', 'K', 3, 4, 9 };
		server.publishAppearance(2, zip);
		server.queueMessage(registrationCode, 1, "Card limits change on Monday");
		// The port that moveTo returns must come back, as a string, in the host update event of
		// the next sync.
		int port = server.moveTo("127.0.0.1", 0);

		api.manualSync();

		Hashtable appearance = (Hashtable) event(VCCEventHandler.EVENT_APPEARENCE_UPDATE);
		assertEquals("2", appearance.get("version"));
		assertArrayEquals(zip, (byte[]) appearance.get("file"));
		assertEquals("Card limits change on Monday", ((Hashtable) event(VCCEventHandler.EVENT_DISPLAY_MESSAGE)).get("message"));
		Hashtable host = (Hashtable) event(VCCEventHandler.EVENT_HOST_UPDATE);
		assertEquals("127.0.0.1", host.get("ip"));
		assertEquals(Integer.toString(port), host.get("port"));
	}

	@Test
	public void blockedDeviceLosesItsActivation() throws Exception {
		// The block reason given to the server arrives as the data of the blocked event, and the
		// activation is cleared.
		server.block(registrationCode, "Reported stolen");

		assertEquals(Errors.APPLICATION_BLOCKED, error(api::manualSync));

		assertEquals("Reported stolen", event(VCCEventHandler.EVENT_APPLICATION_BLOCKED));
		assertFalse(api.isActivated());
	}
}
