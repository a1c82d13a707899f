/*
 * Drives the card screens against the running card server: making a card from an amount and a PIN,
 * refusing bad amounts and a wrong PIN, browsing the history, the help pages, and cancelling a
 * card. The card helper logs in and generates a card through the library, then puts it in
 * vccCard_temp, where the card screens look for the current card. Cancellation is checked both on
 * the screens and in the library's history, where cardStatus moves from 0 to 1 only after the
 * server answers. Because several screens do their work on worker threads, the steps that follow a
 * server call wait with waitLoaded or waitFor before they look at anything.
 */
package za.co.pelvarel.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.melnelin.vcc.mobile.api.Errors;
import com.melnelin.vcc.mobile.api.VCCCard;
import com.symerex.vcc.MVCClientApplication;
import com.symerex.vcc.R;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.Test;

/** Create a card, the history and its card, cancel a card. */
public class CardScreensTest extends ServerAppTest {

	/** A card created by the library, as ClientLaunch leaves it. */
	private VCCCard card(int amount) throws Exception {
		// The library must be logged in before generateVCC; amount is in cents, so 1250 is shown
		// as $12.50.
		MVCClientApplication.vccApi.login(PIN);
		VCCCard card = MVCClientApplication.vccApi.generateVCC(amount, 0, "", null);
		// Storing it here lets the card screens act on it as if ClientLaunch had just made it.
		MVCClientApplication.vccApi.vccCard_temp = card;
		return card;
	}

	private static Bitmap shown(ImageView view) {
		// Throws ClassCastException if the view holds anything other than a BitmapDrawable.
		return ((BitmapDrawable) view.getDrawable()).getBitmap();
	}

	@Test
	public void createsCardFromAmountAndPinAndShowsIt() throws Exception {
		ClientLaunch home = open(ClientLaunch.class);
		type(home, R.id.client_input, "12.50");
		click(home, R.id.ok_button);
		enterPin(home, PIN);

		VCCCard card = MVCClientApplication.vccApi.vccCard_temp;
		// The typed "12.50" is kept in cents: 12.50 × 100 = 1250.
		assertEquals(1250, card.amount);
		// The history's first entry is the newest card, which is the one just made.
		assertEquals(card.vccCardNumber, MVCClientApplication.vccApi.getVCCHistory()[0].vccCardNumber);
		Bitmap image = shown((ImageView) home.findViewById(R.id.card_slot));
		// Compared by identity: the screen shows one of the launcher's two cached card bitmaps,
		// not a copy.
		assertTrue(image == main.temp_card_image_s || image == main.temp_card_image_b);

		click(home, R.id.opt_option);
		next(OptionsCard.class);
	}

	@Test
	public void refusesEmptyZeroOrOversizedAmountAndWrongPin() throws Exception {
		ClientLaunch home = open(ClientLaunch.class);
		// Each of these is refused before any PIN entry appears: empty, two forms of zero, a lone
		// dot, and an amount too large.
		for (String amount : new String[] { "", "0", "0.00", ".", "999999999" }) {
			type(home, R.id.client_input, amount);
			click(home, R.id.ok_button);
			// The amount doubles as the assertion message, so a failure names the input that got
			// through.
			assertNull(amount, home.findViewById(R.id.create_login_pin));
		}
		type(home, R.id.client_input, "5");
		click(home, R.id.ok_button);
		enterPin(home, "1111");
		// One wrong try leaves two, the message's var_count placeholder replaced by the count.
		assertEquals(Res.getRes("attempts_left").replace("var_count", "2"), text(home, R.id.reg_create_pin_enter_pin));
		// A refused login makes no card.
		assertNull(MVCClientApplication.vccApi.vccCard_temp);
		// Cancel goes back to the amount, whose options button opens the normal menu.
		click(home, R.id.cancel_button);
		click(home, R.id.opt_option);
		next(OptionsNormal.class);
	}

	@Test
	public void historyListsCardsAndOpensTheCentredOne() throws Exception {
		// Two cards, 700 then 1250 cents; the restart makes the history read the library's state
		// afresh.
		card(700);
		VCCCard card = card(1250);
		restartApp();

		click(open(TransActivity.class), R.id.trans_hist_but);
		enterPin(next(HistoryEnterPin.class), PIN);
		History history = next(History.class);
		assertEquals(2, history.vccCards.length);
		// Newest first.
		assertTrue(history.items[0], history.items[0].contains("$12.50"));
		assertTrue(history.items[1], history.items[1].contains("$7.00"));

		// A tap in the middle of the picker, as HistoryDraw lays it out, opens the centred card.
		history.hist_draw.drawState(null);
		int height = main.screen_height;
		// Follows the picker's layout by screen height: under 400 a fixed offset, 400 to 499 the
		// small card image's height plus 10, otherwise the big card's height plus 55; y is then
		// the middle of the picker image below that.
		int pick = height < 400 ? 133 : height < 500 && height >= 400
				? Res.getImage("card_s").getHeight() + 10 : Res.getImage("card").getHeight() + 55;
		float y = pick + main.picker_image.getHeight() / 2f;
		// All events share one timestamp; only their actions and positions matter here.
		long now = SystemClock.uptimeMillis();
		// A drag of more moves than the picker keeps is no swipe and changes nothing.
		history.hist_draw.onTouch(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, y, 0));
		// 600 moves alternating between y and y + 1, so the finger ends where it started.
		for (int i = 0; i < 600; i++) {
			history.hist_draw.onTouch(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 100, y + i % 2, 0));
		}
		history.hist_draw.onTouch(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 100, y, 0));
		// The view takes touches after it lost the focus.
		HistoryView view = (HistoryView) ((ViewGroup) ((ViewGroup) history.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
		// Focus is lost before the tap, so this checks touches are still taken afterwards.
		view.onWindowFocusChanged(false);
		view.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, y, 0));
		view.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 100, y, 0));
		SelectedCard selected = next(SelectedCard.class);
		// The centred card is the newest one, the 1250 card, and tapping it makes it the current
		// card.
		assertEquals(card.vccCardNumber, MVCClientApplication.vccApi.vccCard_temp.vccCardNumber);
		assertNotNull(shown((ImageView) selected.findViewById(R.id.card_slot)));

		// Turned sideways it shows the card alone, and Back returns to it.
		selected.onConfigurationChanged(selected.getResources().getConfiguration());
		CreateDisplayCardLong wide = next(CreateDisplayCardLong.class);
		// The wide screen always shows the big bitmap, by identity.
		assertTrue(shown((ImageView) wide.findViewById(R.id.card_slot)) == main.temp_card_image_b);
		wide.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		next(SelectedCard.class);
	}

	@Test
	public void helpPagesAndActivitiesLink() throws Exception {
		TransActivity menu = open(TransActivity.class);
		click(menu, R.id.options_help);
		ActsHelp help = next(ActsHelp.class);
		assertEquals(Res.getHtml("acts_help"), page(help, R.id.webview));
		click(help, R.id.ok_button);
		click(next(TransActivity.class), R.id.trans_act);
		// The activities button starts a view intent whose data is the act_url string; nextIntent
		// idles the main looper first.
		assertEquals(Res.getRes("act_url"), nextIntent().getDataString());

		// The history's help returns to the history.
		MVCClientApplication.vccApi.login(PIN);
		click(open(History.class), R.id.options_help);
		click(next(HistoryHelp.class), R.id.ok_button);
		next(History.class);
	}

	@Test
	public void cancelsCardOnServerFromCardOptions() throws Exception {
		VCCCard card = card(1250);

		click(open(OptionsCard.class), R.id.options_cancel_card);
		CancelCard cancel = next(CancelCard.class);
		// No leaves the card as it was.
		click(cancel, R.id.diag_cancel_button);
		next(OptionsCard.class);
		// Status 0 is the card as made; saying No leaves the library's record untouched.
		assertEquals(0, MVCClientApplication.vccApi.getVCCHistory()[0].cardStatus);

		cancel = open(CancelCard.class);
		click(cancel, R.id.diag_ok_button);
		// waitLoaded returns once the loading spinner view is gone or the screen has closed.
		waitLoaded(cancel);
		// The confirm button is gone once the server's answer is shown.
		assertNull(cancel.findViewById(R.id.diag_ok_button));
		// The server's answer marks the card cancelled on the device.
		assertEquals(1, MVCClientApplication.vccApi.getVCCHistory()[0].cardStatus);
		assertEquals(card.vccCardNumber, MVCClientApplication.vccApi.getVCCHistory()[0].vccCardNumber);
		click(cancel, R.id.ok_button);
		// OK after a cancellation returns to the home screen.
		next(ClientLaunch.class);
	}

	@Test
	public void cancelFromHistoryReturnsToHistoryWithNewStatus() throws Exception {
		card(1250);
		click(open(SelectedCard.class), R.id.cancel_c);
		CancelCard cancel = next(CancelCard.class);
		click(cancel, R.id.diag_ok_button);
		waitLoaded(cancel);
		click(cancel, R.id.ok_button);

		History history = next(History.class);
		// Started from SelectedCard, the cancel returns to History, whose first entry now has
		// status 1.
		assertEquals(1, history.card_status_items[0]);
		assertTrue(history.items[0].contains("$12.50"));
	}

	@Test
	public void cancelWithoutServerShowsErrorAndKeepsCard() throws Exception {
		card(1250);
		// Stopped before the request, so the cancellation cannot reach the server.
		server.stop();
		CancelCard cancel = open(CancelCard.class);
		click(cancel, R.id.diag_ok_button);
		waitLoaded(cancel);
		waitFor(() -> main.error_code != 0);
		// Back to the card options, the error shown over them.
		assertEquals(new HashSet<String>(Arrays.asList(OptionsCard.class.getName(), ErrorScreen.class.getName())),
				new HashSet<String>(Arrays.asList(nextStarted(), nextStarted())));
		assertEquals(Errors.COMMS_ERROR, main.error_code);
		// The error screen shows its label followed by the numeric error code.
		assertEquals(Res.getRes("error_code") + " 2", text(open(ErrorScreen.class), R.id.error_code));
		// A failed request leaves the card's status at 0.
		assertEquals(0, MVCClientApplication.vccApi.getVCCHistory()[0].cardStatus);
	}
}
