/*
 * Checks that each options menu button starts the screen it is meant to, and that the load funds
 * screen shows its buttons, its option pages and its help. leadsTo opens a fresh copy of the menu
 * for every button, clicks it and opens the screen it started through next, so each click is
 * checked against exactly one started intent. The help screen is checked last for each menu,
 * because the page it shows depends on which menu was opened before it. No server runs here, so
 * CheckBalance is only checked to be started and is never opened.
 */
package za.co.pelvarel.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.symerex.vcc.R;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** The options menus lead to the screens they name; the load funds pages. */
public class OptionsMenusTest extends AppTest {

	/**
	 * Clicks each button of a fresh menu and opens the screen it starts; CheckBalance, which asks
	 * the server at once, is only checked to be started.
	 */
	private void leadsTo(Class<? extends Activity> menu, Object... buttonsAndScreens) {
		// CheckBalance is only checked to be started and never built, since this test class has no
		// server for it.
		click(open(menu), R.id.options_check_bal);
		assertEquals(CheckBalance.class.getName(),
				shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
		// The arguments alternate between a button id and a screen class; an odd count throws
		// ArrayIndexOutOfBoundsException, and a wrong type throws ClassCastException.
		for (int i = 0; i < buttonsAndScreens.length; i += 2) {
			// A fresh menu for each button, so the only screen started is the one this click
			// started.
			click(open(menu), (Integer) buttonsAndScreens[i]);
			next((Class<? extends Activity>) buttonsAndScreens[i + 1]);
		}
	}

	@Test
	public void normalMenuLeadsToItsScreens() {
		leadsTo(OptionsNormal.class,
				R.id.options_load_funds, LoadFunds.class,
				R.id.options_last_trans, TransActivity.class,
				R.id.options_settings, Settings.class,
				R.id.options_about, About.class,
				R.id.options_help, OptionsHelp.class,
				R.id.options_home, ClientLaunch.class);
		// OptionsHelp chooses its page from the menu opened before it; here that was the normal
		// menu.
		assertEquals(Res.getHtml("options_n_help"), page(open(OptionsHelp.class), R.id.webview));
	}

	@Test
	public void cardMenuLeadsToItsScreens() {
		leadsTo(OptionsCard.class,
				R.id.options_send_card, SendCard.class,
				R.id.options_cancel_card, CancelCard.class,
				R.id.options_load_funds, LoadFunds.class,
				R.id.options_last_trans, TransActivity.class,
				R.id.options_settings, Settings.class,
				R.id.options_about, About.class,
				R.id.options_back, ClientLaunch.class,
				R.id.options_help, OptionsHelp.class);
		// The help screen knows it came from the card menu.
		assertEquals(Res.getHtml("options_c_help"), page(open(OptionsHelp.class), R.id.webview));
	}

	@Test
	public void loadFundsShowsOneButtonPerOptionAndItsPages() {
		LoadFunds funds = open(LoadFunds.class);
		assertEquals(Res.getRes("load_funds_b1"), text(funds, R.id.load_funds_button_1));
		assertEquals(Res.getRes("load_funds_b2"), text(funds, R.id.load_funds_button_2));
		// Options 3 to 5 are "tba": no button.
		assertNull(funds.findViewById(R.id.load_funds_button_3));

		click(funds, R.id.load_funds_button_2);
		LoadFundsSub sub = next(LoadFundsSub.class);
		// Option 2's page is the dyn_2 HTML.
		assertEquals(Res.getHtml("dyn_2"), page(sub, R.id.webview));

		click(open(LoadFunds.class), R.id.options_help);
		assertEquals(Res.getHtml("load_funds_help"), page(next(LoadFundsHelp.class), R.id.webview));
	}
}
