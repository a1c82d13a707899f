/*
 * Blocks the PIN through the library with wrong logins, then restarts the app and follows the PIN
 * blocked page it opens on. The page is checked for the phone number and the registration code,
 * and for any placeholder left unfilled. Its help and the activation code entry's cancel both lead
 * back to it. A new registration on the server then gives an activation code that is accepted, and
 * that leads on to creating a PIN.
 */
package za.co.pelvarel.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.symerex.vcc.MVCClientApplication;
import com.symerex.vcc.R;

import org.junit.Test;

/** A PIN blocked by wrong tries; the app opens on the PIN blocked page, which leads back to activation. */
public class PinBlockedTest extends ServerAppTest {

	@Test
	public void blockedPinPageLeadsBackToActivation() throws Exception {
		// At most five wrong logins, stopping as soon as the library reports the PIN blocked.
		for (int tries = 0; tries < 5 && !MVCClientApplication.vccApi.isPinBlocked(); tries++)
			assertFalse(MVCClientApplication.vccApi.login("9999"));
		assertTrue(MVCClientApplication.vccApi.isPinBlocked());

		// Only a fresh start reads the blocked state, so the launcher now opens PINBlocked.
		restart();
		assertEquals(PINBlocked.class.getName(), first.getComponent().getClassName());
		PINBlocked blocked = open(PINBlocked.class, first);
		String html = page(blocked, R.id.webviewer);
		// (?s) lets . match line breaks, so the regex finds a var placeholder followed by a digit
		// anywhere in the page.
		assertTrue(html, html.contains(PHONE) && html.contains(main.regCode) && !html.matches("(?s).*var\\d.*"));

		// Its help, and the activation code entry's cancel, return to it.
		click(blocked, R.id.opt_help);
		click(next(RegistrationHelp.class), R.id.reg_help_ok_button);
		// On this page the button to enter an activation code uses the input's id.
		click(next(PINBlocked.class), R.id.reg_act_activation_code_input);
		click(next(RegistrationActivationInput.class), R.id.cancel_button);

		// Registered again on the web site, the new activation code is taken.
		click(next(PINBlocked.class), R.id.reg_act_activation_code_input);
		RegistrationActivationInput input = next(RegistrationActivationInput.class);
		// The server returns a new code for the same registration code, and the app accepts it.
		type(input, R.id.reg_act_activation_code_input, server.register(main.regCode, "J SMITH", 1));
		click(input, R.id.ok_button);
		next(RegistrationCreatePIN.class);
	}
}
