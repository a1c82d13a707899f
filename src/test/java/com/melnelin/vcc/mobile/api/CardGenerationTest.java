/*
 * Generates cards on an activated device. The tests check the card format, that a slot can be
 * regenerated from the stored keys, that bad requests are refused, the limit on unsynced cards,
 * and how the history is trimmed. Results are read back through a further loggedIn() instance, so
 * what was written to the stores is checked and not only what is in memory.
 */
package com.melnelin.vcc.mobile.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Card generation, the unsynced window and the history. */
public class CardGenerationTest extends ActivatedDeviceTest {

	@Test
	public void generatedCardFollowsTheStoredKeysAndStaysInHistory() throws Exception {
		VCCCard card = loggedIn().generateVCC(2500, 0, "lunch", PIN);

		// A card number is 16 digits beginning 491234 and must also pass the passesLuhn check
		// below.
		assertTrue(card.vccCardNumber.matches("491234\\d{10}"));
		assertTrue(passesLuhn(card.vccCardNumber));
		assertTrue(card.expMonth >= 1 && card.expMonth <= 12);
		int year = java.util.Calendar.getInstance().get(java.util.Calendar.YEAR) % 100;
		// the earliest expiry (month 1 of the base year) is after the day the card is made
		assertTrue(card.expYear > year && card.expYear <= year + 10);
		assertTrue(card.cvv >= 0 && card.cvv <= 999);

		VCCApi restarted = loggedIn();
		VCCCard[] history = restarted.getVCCHistory();
		assertEquals(1, history.length);
		assertEquals(card.vccCardNumber, history[0].vccCardNumber);
		assertEquals("lunch", history[0].reference);

		// the same slot under the stored keys gives the same card again
		restarted.syncState.issuedCount = card.getSlotId();
		VCCCard again = new CardGenerator(restarted).generateCard(0, 2500, PIN);
		assertEquals(card.vccCardNumber, again.vccCardNumber);
		assertEquals(card.expMonth, again.expMonth);
		assertEquals(card.expYear, again.expYear);
		assertEquals(card.cvv, again.cvv);
	}

	@Test
	public void invalidRequestsAreRefused() throws Exception {
		VCCApi api = loggedIn();
		assertEquals(Errors.INVALID_AMOUNT, error(() -> api.generateVCC(-1, 0, null, null)));
		assertEquals(Errors.INVALID_ACCOUNT_ID, error(() -> api.generateVCC(100, 4, null, null)));
		// A PIN must be digits only, so "12a4" is refused; the nine-digit PIN on the next line is
		// refused as well.
		assertEquals(Errors.INVALID_PIN, error(() -> api.generateVCC(100, 0, null, "12a4")));
		assertEquals(Errors.INVALID_PIN, error(() -> api.generateVCC(100, 0, null, "123456789")));
	}

	@Test
	public void fullWindowNeedsASync() throws Exception {
		VCCApi api = loggedIn();
		// With the API pointed at a closed port no sync can succeed. Five cards fill the unsynced
		// window, and a sixth request has to reach the server, so it ends in COMMS_ERROR.
		api.setIpAndPort("127.0.0.1", closedPort());
		for (int i = 0; i < 5; i++) {
			api.generateVCC(100, 0, null, null);
		}
		assertFalse(api.canGenerateVCC());
		assertEquals(Errors.COMMS_ERROR, error(() -> api.generateVCC(100, 0, null, null)));

		// Once the real port is restored, the next generateVCC gets through the sync it needs, and
		// the window opens again.
		api.setIpAndPort("127.0.0.1", server.getPort());
		api.generateVCC(100, 0, null, null);
		assertTrue(api.canGenerateVCC());
	}

	@Test
	public void historyKeepsTheLastCardsOfItsSize() throws Exception {
		VCCApi api = loggedIn();
		// Sizes below five are refused with INVALID_TRANSATION_HISTORY_SIZE.
		assertEquals(Errors.INVALID_TRANSATION_HISTORY_SIZE, error(() -> api.setVCCHistorySize(4)));
		api.setVCCHistorySize(5);
		VCCCard last = null;
		for (int i = 0; i < 7; i++) {
			last = api.generateVCC(100 + i, 0, null, null);
			// A manual sync after the fourth card empties the window, so all seven cards can be
			// made without hitting the limit of five.
			if (i == 3) api.manualSync();
		}

		VCCCard[] history = loggedIn().getVCCHistory();
		assertEquals(5, history.length);
		assertEquals(last.vccCardNumber, history[0].vccCardNumber);
		// History is newest first. history[0] is the seventh card and history[4] the third, whose
		// amount was 100 + 2 = 102.
		assertEquals(102, history[4].amount);
	}

	/**
	 * Luhn check from the rightmost digit: every second digit is doubled and the two digits of the
	 * result are added. For example, 7 doubles to 14 and adds 1 + 4 = 5. The number passes when
	 * the total is a multiple of ten.
	 */
	private static boolean passesLuhn(String number) {
		int sum = 0;
		for (int i = 0; i < number.length(); i++) {
			int n = number.charAt(number.length() - 1 - i) - '0';
			sum += i % 2 == 0 ? n : n * 2 % 10 + n * 2 / 10;
		}
		return sum % 10 == 0;
	}
}
