/*
 * Runs payment calls on a device activated with accounts 1001 and 2002. Outcomes are read from the
 * returned tables, from balance enquiries and from the EVENT_PROCESS_TAG events the handler
 * records. Index 0 is the account opened with 100000 and index 1 the one opened with 5000.
 */
package com.melnelin.vcc.mobile.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Hashtable;

import org.junit.Before;
import org.junit.Test;

/** Money transfer, bill payment and prepayment, balance and account transfer. */
public class PaymentsTest extends ServerTest {
	@Before
	public void activateDevice() throws Exception {
		activate(1001, 2002);
	}

	@Test
	public void moneyTransferTakesTheServersCard() throws Exception {
		// Status "0" means success. The message shows the number without its leading zero. The
		// returned card is already synchronized and is first in history type 1.
		Hashtable result = api.moneyTransfer(4000, 0, "rent", "1234", "0825550199", (short) 0);

		assertEquals("0", result.get("Status"));
		assertEquals("Sent to 825550199", result.get("Msg"));
		VCCCard card = (VCCCard) result.get("Card");
		assertTrue(card.vccCardNumber.startsWith("491234"));
		assertTrue(card.isSynchronized);
		assertEquals(card.vccCardNumber, api.getVCCHistory((byte) 1)[0].vccCardNumber);
		assertEquals(100000 - 4000, balance(0, "AvailableBalance"));
	}

	@Test
	public void moneyTransferBeyondTheBalanceGivesNoCard() throws Exception {
		// 200000 against a balance of 100000 gives status "2" and no card. The entry kept in
		// history stays unsynchronized.
		Hashtable result = api.moneyTransfer(200000, 0, null, null, "0825550199", (short) 1);

		assertEquals("2", result.get("Status"));
		assertNull(result.get("Card"));
		assertFalse(api.getVCCHistory((byte) 1)[0].isSynchronized);
	}

	@Test
	public void billAndPrepaymentPayFromTheAccount() throws Exception {
		api.billPayment(1500, 0, "WATER", "March");
		// value() takes the last EVENT_PROCESS_TAG event, whose bytes are a status byte followed
		// by the remaining balance as a long.
		DataInputStream bill = value("115");
		assertEquals(0, bill.readByte());
		assertEquals(100000 - 1500, bill.readLong());

		api.prePayment((short) 1, (short) 2, "AIRTIME", 500, 0, "1234", null);
		DataInputStream voucher = value("111");
		assertEquals(0, voucher.readByte());
		// The balance falls by both payments, 1500 + 500 = 2000, and the voucher text follows the
		// balance.
		assertEquals(100000 - 2000, voucher.readLong());
		assertTrue(new String(voucher.readAllBytes()).startsWith("AIRTIME-"));

		api.login(PIN);
		assertEquals(100000 - 2000, balance(0, "CurrentBalance"));
	}

	@Test
	public void paymentsNeedALogin() throws Exception {
		VCCApi restarted = newApi(5000);
		assertEquals(Errors.NOT_LOGGED_IN, error(() -> restarted.billPayment(1500, 0, "WATER", null)));
		assertEquals(Errors.NOT_LOGGED_IN, error(() -> restarted.prePayment((short) 1, (short) 2, "AIRTIME", 500, 0, "1234", null)));

		assertTrue(restarted.login(PIN));
		// A restarted instance has nothing in history types 2 and 3, and the available balance is
		// still the full 100000.
		assertEquals(0, restarted.getVCCHistory((byte) 2).length + restarted.getVCCHistory((byte) 3).length);
		assertEquals(100000, balance(0, "AvailableBalance"));
	}

	@Test
	public void transferMovesMoneyBetweenLinkedAccounts() throws Exception {
		// Index 1 rises from 5000 to 15000 and index 0 falls from 100000 to 90000, so the first
		// argument names the destination and the second the originator.
		Hashtable moved = api.transferAmount((byte) 1, (byte) 0, 10000);

		assertEquals("0", moved.get("Status"));
		assertEquals("15000", moved.get("DestinationCurrentBalance"));
		assertEquals("90000", moved.get("OriginatorAvailableBalance"));
		assertEquals(15000, balance(1, "CurrentBalance"));
	}

	/** The value of the last EVENT_PROCESS_TAG, which must carry this tag. */
	private DataInputStream value(String tag) {
		// Expects the event data to be a Hashtable holding a "tag" string and a "value" byte
		// array.
		Hashtable event = (Hashtable) event(VCCEventHandler.EVENT_PROCESS_TAG);
		assertEquals(tag, event.get("tag"));
		return new DataInputStream(new ByteArrayInputStream((byte[]) event.get("value")));
	}
}
