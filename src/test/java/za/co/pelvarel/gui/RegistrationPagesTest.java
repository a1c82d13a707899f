/*
 * Checks the registration pages, which are HTML filled in with the phone number, the library's
 * registration code and, on the help page, the library's version. assertFilled requires each value
 * and rejects any var placeholder left in the page. The first test follows the launcher's first
 * screen through the instructions and help pages to the activation code input. The second test
 * clears the line number and checks the help page still fills in without leaving a placeholder or
 * the text "null".
 */
package za.co.pelvarel.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.symerex.vcc.MVCClientApplication;
import com.symerex.vcc.R;

import org.junit.Test;

/** The registration pages, filled with the phone number, registration code and library version. */
public class RegistrationPagesTest extends AppTest {

	/**
	 * withVersion is only asked for the help page; the instructions show no version.
	 */
	private void assertFilled(String html, boolean withVersion) {
		assertTrue(html, html.contains(PHONE));
		assertTrue(html, html.contains(MVCClientApplication.vccApi.getRegistrationCode()));
		if (withVersion)
			assertTrue(html, html.contains(MVCClientApplication.vccApi.returnVersion()));
		// Any var placeholder followed by a digit that is left means a value was not filled in.
		assertFalse(html, html.matches("(?s).*var\\d.*"));
	}

	@Test
	public void instructionsAndHelpShowPhoneCodeAndVersion() {
		assertEquals(RegistrationLaunch.class.getName(), first.getComponent().getClassName());
		RegistrationLaunch launch = open(RegistrationLaunch.class, first);
		assertEquals("Next", text(launch, R.id.reg_act_but_lang_a));
		click(launch, R.id.reg_act_but_lang_a);

		RegistrationInstructions instructions = next(RegistrationInstructions.class);
		assertFilled(page(instructions, R.id.webview), false);
		click(instructions, R.id.opt_help);

		RegistrationHelp help = next(RegistrationHelp.class);
		assertFilled(page(help, R.id.webview), true);
		click(help, R.id.reg_help_ok_button);
		instructions = next(RegistrationInstructions.class);

		click(instructions, R.id.reg_act_activation_code_input);
		RegistrationActivationInput input = next(RegistrationActivationInput.class);
		assertEquals("Enter the activation code here", text(input, R.id.invalid_slot_b));
	}

	@Test
	public void phoneWithoutNumberLeavesItOut() {
		// Cleared after the start; the help page opened next reads the number afresh.
		shadowOf((TelephonyManager) main.getSystemService(Context.TELEPHONY_SERVICE)).setLine1Number(null);
		String html = page(open(RegistrationHelp.class), R.id.webview);
		assertTrue(html, html.contains(MVCClientApplication.vccApi.getRegistrationCode()));
		// The missing number leaves neither its placeholder nor the word "null" in the page.
		assertFalse(html, html.contains("var1") || html.contains("null"));
	}
}
