/*
 * Drives the balance, sync, change-PIN, help and about screens through ServerAppTest's helpers,
 * with MVCClientApplication.vccApi talking to the card server. Flows that need a PIN follow a
 * fixed sequence: the screen that was opened finishes, a PIN screen follows, and the screen
 * reopens and loads. Some tests set up state through vccApi directly and then call restartApp
 * before using the screens.
 */
package za.co.pelvarel.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application.ActivityLifecycleCallbacks;
import android.view.KeyEvent;

import com.symerex.vcc.MVCClientApplication;
import com.symerex.vcc.R;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/** Check balance, settings (sync, change PIN), about. */
public class AccountScreensTest extends ServerAppTest {

	@Test
	public void checkBalanceAsksForPinThenShowsServerBalance() throws Exception {
		restartApp();
		click(open(OptionsNormal.class), R.id.options_check_bal);
		final CheckBalance first = next(CheckBalance.class);
		// Not logged in: the PIN is asked for first.
		waitFor(() -> first.isFinishing());
		enterPin(next(OptionsCheckBalPIN.class), PIN);

		CheckBalance balance = next(CheckBalance.class);
		waitLoaded(balance);
		// The 100000 on the server shows as $100.00, and please_load_b stays empty when funds are
		// sufficient.
		assertEquals("$100.00", text(balance, R.id.amount_balance));
		assertEquals("", text(balance, R.id.please_load_b));
		click(balance, R.id.ok_button);
		next(OptionsNormal.class);
	}

	@Test
	public void backDuringPinCheckCancelsIt() throws Exception {
		// main.pin is cleared so that the wait below sees it set only by this login.
		main.pin = "";
		OptionsCheckBalPIN pin = open(OptionsCheckBalPIN.class);
		type(pin, R.id.create_login_pin, PIN);
		click(pin, R.id.ok_button);
		// Back is pressed while the login is still running. The wait then lasts until main.pin
		// holds the entered PIN and cancel_login is 0 again.
		pin.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// The login's result, when it comes, opens no balance.
		waitFor(() -> PIN.equals(main.pin) && main.cancel_login == 0);
		// Back leads to OptionsNormal, and no further activity is started after it.
		assertEquals(OptionsNormal.class.getName(), nextStarted());
		assertNull(nextIntent());
	}

	@Test
	public void lowBalanceShowsLoadFundsPrompt() throws Exception {
		// A synced card holds its amount on the account, leaving 10 cents.
		MVCClientApplication.vccApi.login(PIN);
		// With so little left, please_load_a shows the load-funds text and OK leads to LoadFunds
		// instead of back to the menu.
		MVCClientApplication.vccApi.generateVCC(9990, 0, "", null);
		MVCClientApplication.vccApi.manualSync();

		CheckBalance balance = open(CheckBalance.class);
		waitLoaded(balance);
		assertEquals("$0.10", text(balance, R.id.amount_balance));
		assertEquals(Res.getRes("you_must_load_funds"), text(balance, R.id.please_load_a));
		click(balance, R.id.ok_button);
		next(LoadFunds.class);
	}

	@Test
	public void wrongPinShowsTriesLeftUntilBlocked() throws Exception {
		OptionsCheckBalPIN pin = open(OptionsCheckBalPIN.class);
		enterPin(pin, "1111");
		// Each wrong PIN puts the tries left into attempts_left in place of var_count, first 2 and
		// then 1. The third wrong PIN blocks it and opens PINBlocked.
		assertEquals(Res.getRes("attempts_left").replace("var_count", "2"), text(pin, R.id.reg_create_pin_enter_pin));
		enterPin(pin, "1111");
		assertEquals(Res.getRes("attempts_left").replace("var_count", "1"), text(pin, R.id.reg_create_pin_enter_pin));
		enterPin(pin, "1111");
		next(PINBlocked.class);
		assertTrue(MVCClientApplication.vccApi.isPinBlocked());
	}

	@Test
	public void syncAsksForPinAndSendsCardsToServer() throws Exception {
		MVCClientApplication.vccApi.login(PIN);
		MVCClientApplication.vccApi.generateVCC(2500, 0, "", null);
		restartApp();

		click(open(Settings.class), R.id.settings_sync);
		final Sync first = next(Sync.class);
		waitFor(() -> first.isFinishing());
		enterPin(next(SyncEnterPIN.class), PIN);
		Sync sync = next(Sync.class);
		waitLoaded(sync);
		assertTrue(MVCClientApplication.vccApi.getVCCHistory()[0].isSynchronized);
		// The server now holds the card's amount.
		MVCClientApplication.vccApi.getBalance();
		assertEquals(7500, main.balance);
		click(sync, R.id.ok_button);
		next(Settings.class);
	}

	@Test
	public void changesPin() throws Exception {
		click(open(Settings.class), R.id.settings_change_pin);
		ChangePINOld change = next(ChangePINOld.class);
		// ChangePINOld asks for the current PIN and then the new one twice. Once the two entries
		// match, the PIN field is gone and OK returns to Settings.
		enterPin(change, PIN);
		enterPin(change, "97531");
		enterPin(change, "97531");
		assertNull(change.findViewById(R.id.create_login_pin));
		click(change, R.id.ok_button);
		next(Settings.class);

		restartApp();
		// After a restart, the new five-digit PIN opens the stores.
		assertTrue(MVCClientApplication.vccApi.login("97531"));
	}

	@Test
	public void changePinRules() throws Exception {
		ChangePINOld change = open(ChangePINOld.class);
		// A wrong current PIN counts like any other.
		enterPin(change, "1111");
		assertEquals(Res.getRes("attempts_left").replace("var_count", "2"), text(change, R.id.reg_create_pin_enter_pin));
		enterPin(change, PIN);

		// A three-digit PIN and a mismatched confirmation each show their own message, and the
		// screen stays open.
		enterPin(change, "123");
		assertEquals(Res.getRes("pin_too_short"), text(change, R.id.reg_create_pin_enter_pin));
		enterPin(change, "97531");
		enterPin(change, "97532");
		assertEquals(Res.getRes("pin_do_not_match"), text(change, R.id.reg_create_pin_enter_pin));
		// Back at the new PIN: the old one still holds.
		enterPin(change, "97531");
		assertNotNull(change.findViewById(R.id.create_login_pin));
		click(change, R.id.cancel_button);
		next(Settings.class);
		restartApp();
		// Cancel leaves the old PIN in force, so the new one fails after the restart.
		assertFalse(MVCClientApplication.vccApi.login("97531"));
	}

	@Test
	public void settingsHelpShowsItsPageAndReturnsToSettings() {
		// The platform sees it resumed, not stopped.
		final List<String> seen = new ArrayList<String>();
		// A dynamic proxy implements every lifecycle callback and logs the method name with the
		// class of its first argument, the activity.
		main.getApplication().registerActivityLifecycleCallbacks((ActivityLifecycleCallbacks) Proxy.newProxyInstance(
				ActivityLifecycleCallbacks.class.getClassLoader(), new Class<?>[] { ActivityLifecycleCallbacks.class },
				(proxy, method, args) -> { seen.add(method.getName() + " " + args[0].getClass().getSimpleName()); return null; }));
		SettingsHelp help = open(SettingsHelp.class);
		assertTrue(seen.toString(), seen.contains("onActivityResumed SettingsHelp") && !seen.contains("onActivityStopped SettingsHelp"));
		// The WebView has to show the settings_help HTML resource.
		assertEquals(Res.getHtml("settings_help"), page(help, R.id.webview));
		click(help, R.id.settings_ok_button);
		next(Settings.class);
	}

	@Test
	public void aboutShowsVersionAndReturnsToMenu() {
		click(open(OptionsCard.class), R.id.options_about);
		About about = next(About.class);
		String page = page(about, R.id.webview);
		// The About page must contain the API's version string, with no var3 placeholder left in
		// it.
		assertTrue(page, page.contains(MVCClientApplication.vccApi.returnVersion()) && !page.contains("var3"));
		click(about, R.id.about_ok_button);
		next(OptionsCard.class);
	}
}
