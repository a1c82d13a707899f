/*
 * Covers the app before activation: which screen the launcher opens in each device state,
 * activation through the registration screens, the first balance check, and the error screen when
 * the server cannot be reached. It runs its own card server, not ServerAppTest's, so the app
 * starts without being activated. The host and port go into the shared preferences before the
 * launcher starts, because the launcher reads them then. enterCodeAndPin walks the code, PIN and
 * confirmation screens in order; after that the tests wait for the worker threads before they
 * check the library's state or the started screens.
 */
package za.co.pelvarel.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.view.KeyEvent;

import cardserver.CardServer;

import com.melnelin.vcc.mobile.api.Errors;
import com.symerex.vcc.MVCClientApplication;
import com.symerex.vcc.R;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/**
 * The screen the app starts on, activation through the registration screens
 * against the stand-in card server, and the error screen when it fails.
 */
public class RegistrationActivationTest extends AppTest {
	/**
	 * Started per test and stopped after it; tests may stop it early to make the connection fail.
	 */
	CardServer server;

	@Before
	@Override
	public void startApp() {
		try {
			// The port is read back with getPort rather than fixed here.
			server = new CardServer(0);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
		// The balance is in cents: 10005 is shown later as $100.05.
		server.openAccount(1, "Cheque", 10005);
		// Written before super.startApp so the launcher's first start reads them; commit writes
		// synchronously.
		RuntimeEnvironment.getApplication().getSharedPreferences("myvcpaypref", Context.MODE_PRIVATE).edit()
				.putString("host", "127.0.0.1").putInt("port", server.getPort()).commit();
		super.startApp();
	}

	@After
	public void stopServer() {
		server.stop();
	}

	@Test
	public void startOpensTheScreenOfTheDeviceState() throws Exception {
		assertEquals(RegistrationLaunch.class.getName(), first.getComponent().getClassName());

		// Activated through the library directly, then restarted so the launcher sees the new
		// state.
		MVCClientApplication.vccApi.activateAPI("2580", server.register(main.regCode, "J SMITH", 1));
		restart();
		assertEquals(ClientLaunch.class.getName(), first.getComponent().getClassName());

		// Three wrong logins are enough for the restarted app to open on PINBlocked.
		for (int i = 0; i < 3; i++) {
			assertFalse(MVCClientApplication.vccApi.login("1111"));
		}
		restart();
		assertEquals(PINBlocked.class.getName(), first.getComponent().getClassName());
	}

	/** Activation code, new PIN, its confirmation, then InitialCheckBalance over the server. */
	private RegistrationConfirmPIN enterCodeAndPin(String code, String pin) {
		RegistrationActivationInput input = open(RegistrationActivationInput.class);
		ServerAppTest.type(input, R.id.reg_act_activation_code_input, code);
		click(input, R.id.ok_button);
		RegistrationCreatePIN create = next(RegistrationCreatePIN.class);
		ServerAppTest.type(create, R.id.reg_act_activation_code_input, pin);
		click(create, R.id.ok_button);
		// The create screen keeps the new PIN in the launcher before the confirm screen checks it.
		assertEquals(pin, main.pin);
		RegistrationConfirmPIN confirm = next(RegistrationConfirmPIN.class);
		ServerAppTest.type(confirm, R.id.reg_act_activation_code_input, pin);
		click(confirm, R.id.ok_button);
		return confirm;
	}

	@Test
	public void activatesThroughRegistrationScreensAndShowsBalance() throws Exception {
		final RegistrationConfirmPIN confirm = enterCodeAndPin(server.register(main.regCode, "J SMITH", 1), "2580");
		// Activation runs on a worker thread; the confirm screen finishes once it is done.
		ServerAppTest.waitFor(() -> confirm.isFinishing());
		assertTrue(MVCClientApplication.vccApi.isActivated());

		final InitialCheckBalance balance = next(InitialCheckBalance.class);
		// The balance view only appears once the server has answered.
		ServerAppTest.waitFor(() -> balance.findViewById(R.id.amount_balance) != null);
		assertEquals("$100.05", text(balance, R.id.amount_balance));
		click(balance, R.id.ok_button);
		next(ClientLaunch.class);
	}

	@Test
	public void balanceCheckLeavesOnBackAndOnRefusedLogin() throws Exception {
		MVCClientApplication.vccApi.activateAPI("2580", server.register(main.regCode, "J SMITH", 1));
		main.pin = "2580";
		// With the PIN set and options_state 1, leaving the check is expected to open OptionsCard.
		main.options_state = 1;
		// Back during the check (the server holds its answer) cancels it and opens the card options alone.
		synchronized (server) {
			open(InitialCheckBalance.class).onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		}
		// cancel_login returns to 0 once the cancelled check has wound up.
		ServerAppTest.waitFor(() -> main.cancel_login == 0);
		assertEquals(OptionsCard.class.getName(), ServerAppTest.nextStarted());
		// OptionsCard is the only screen started.
		assertNull(ServerAppTest.nextIntent());

		// A refused login leaves for ClientLaunch with the error shown.
		main.pin = "1111";
		final InitialCheckBalance refused = open(InitialCheckBalance.class);
		ServerAppTest.waitFor(() -> refused.isFinishing());
		assertEquals(new HashSet<String>(Arrays.asList(ClientLaunch.class.getName(), ErrorScreen.class.getName())),
				new HashSet<String>(Arrays.asList(ServerAppTest.nextStarted(), ServerAppTest.nextStarted())));
		assertEquals(Errors.WRONG_PIN_REMAINING, main.error_code);
	}

	@Test
	public void refusesBadActivationCodeAndShortOrMismatchedPin() {
		RegistrationActivationInput input = open(RegistrationActivationInput.class);
		// 1234 fails the Luhn check (1230 would pass).
		ServerAppTest.type(input, R.id.reg_act_activation_code_input, "1234");
		click(input, R.id.ok_button);
		input = next(RegistrationActivationInput.class);
		assertEquals(Res.getRes("invalid_activation_code"), text(input, R.id.invalid_slot_a));

		RegistrationCreatePIN create = open(RegistrationCreatePIN.class);
		ServerAppTest.type(create, R.id.reg_act_activation_code_input, "123");
		click(create, R.id.ok_button);
		// Three digits are refused as too short.
		assertEquals(Res.getRes("pin_too_short"), text(create, R.id.reg_create_pin_dig_total));

		ServerAppTest.type(create, R.id.reg_act_activation_code_input, "1234");
		click(create, R.id.ok_button);
		RegistrationConfirmPIN confirm = next(RegistrationConfirmPIN.class);
		ServerAppTest.type(confirm, R.id.reg_act_activation_code_input, "4321");
		click(confirm, R.id.ok_button);
		// A mismatched confirmation returns to PIN creation with its message.
		create = next(RegistrationCreatePIN.class);
		assertEquals(Res.getRes("pin_do_not_match"), text(create, R.id.reg_create_pin_dig_total));
		assertFalse(MVCClientApplication.vccApi.isActivated());
	}

	@Test
	public void activationWithoutServerShowsErrorScreen() throws Exception {
		String code = server.register(main.regCode, "J SMITH", 1);
		// The code is registered first, so it is valid and only the connection fails.
		server.stop();
		enterCodeAndPin(code, "2580");
		ServerAppTest.waitFor(() -> main.error_code != 0);
		assertEquals(new HashSet<String>(Arrays.asList(RegistrationActivationInput.class.getName(), ErrorScreen.class.getName())),
				new HashSet<String>(Arrays.asList(ServerAppTest.nextStarted(), ServerAppTest.nextStarted())));
		assertEquals(Errors.COMMS_ERROR, main.error_code);
		Activity error = open(ErrorScreen.class);
		// The shown text ends with the numeric code.
		assertTrue(text(error, R.id.error_code).endsWith("" + Errors.COMMS_ERROR));
		assertFalse(MVCClientApplication.vccApi.isActivated());
	}
}
