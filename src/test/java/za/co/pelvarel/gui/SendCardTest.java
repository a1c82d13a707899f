/*
 * Makes a $12.50 card on the home screen against the card server, then sends it from SendCard by
 * SMS, MMS or e-mail. SMS goes through the platform SmsManager, backed here by a proxy SMS
 * service, and an SMS_SENT broadcast with a result code stands for the radio's report, which leads
 * to SentConfirm. Contacts come from a content provider that gives one row for any query. MMS and
 * e-mail are checked by the intents they start: the recipient, the text, and a content URI to the
 * card image that the receiving app is allowed to read and that decodes to the big card bitmap's
 * size.
 */
package za.co.pelvarel.gui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Binder;
import android.os.Environment;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.telephony.SmsManager;
import android.view.View;
import android.widget.ImageView;

import com.android.internal.telephony.ISms;
import com.melnelin.vcc.mobile.api.VCCCard;
import com.symerex.vcc.MVCClientApplication;
import com.symerex.vcc.R;

import java.lang.reflect.Proxy;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowServiceManager;

/**
 * A card made on the home screen against the stand-in server is sent by SMS, MMS or e-mail
 * from SendCard.
 */
public class SendCardTest extends ServerAppTest {
	/**
	 * NUMBER has the same digits as the phone number the Contacts provider returns, so a picked
	 * contact and a typed number can both be compared with it.
	 */
	static final String NUMBER = "0821234567", MAIL = "jane@example.com";

	private SendCard send;
	private VCCCard card;

	/** The phone's contacts, with one e-mail address and one phone number, written with spaces. */
	public static class Contacts extends ContentProvider {
		public boolean onCreate() { return true; }
		public Cursor query(Uri uri, String[] columns, String where, String[] args, String order) {
			MatrixCursor cursor = new MatrixCursor(new String[] {Email.DATA});
			cursor.addRow(new Object[] {uri.equals(Phone.CONTENT_URI) ? "(082) 123 4567" : MAIL});
			return cursor;
		}
		public String getType(Uri uri) { return null; }
		public Uri insert(Uri uri, ContentValues values) { return null; }
		public int delete(Uri uri, String where, String[] args) { return 0; }
		public int update(Uri uri, ContentValues values, String where, String[] args) { return 0; }
	}

	@Before
	public void makeCard() throws Exception {
		restartApp();
		ClientLaunch home = open(ClientLaunch.class, first);
		type(home, R.id.client_input, "12.50");
		click(home, R.id.ok_button);
		enterPin(home, PIN);
		card = MVCClientApplication.vccApi.vccCard_temp;
		click(home, R.id.opt_option);
		click(next(OptionsCard.class), R.id.options_send_card);
		send = next(SendCard.class);
		// SendCard shows the launcher's small card bitmap itself, not a copy.
		assertSame(main.temp_card_image_s, ((BitmapDrawable) ((ImageView) send.findViewById(R.id.card_slot)).getDrawable()).getBitmap());
	}

	/** From an SMS or MMS screen, through the number input and back. */
	private <T extends Activity> T withNumber(Class<T> screen) {
		// Tapping the number field opens SendCardInput, whose OK returns to the same kind of
		// screen with the number, which is then sent.
		click(next(screen), R.id.recipient_number);
		SendCardInput input = next(SendCardInput.class);
		type(input, R.id.recipient_number, NUMBER);
		click(input, R.id.ok_button);
		T withNumber = next(screen);
		click(withNumber, R.id.sendc);
		return withNumber;
	}

	/** The phone's SMS service, nothing sent yet: SIM 1, no IMS (divideMessage asks it). */
	private void smsService() {
		shadowOf(SmsManager.getDefault()).clearLastSentTextMessageParams();
		// int methods answer 1, boolean methods false, and everything else null, except asBinder,
		// which answers a new Binder.
		ISms service = (ISms) Proxy.newProxyInstance(ISms.class.getClassLoader(), new Class<?>[] {ISms.class},
				(proxy, method, args) -> method.getName().equals("asBinder") ? new Binder()
						: method.getReturnType() == int.class ? (Object) 1 : method.getReturnType() == boolean.class ? (Object) false : null);
		// Registered under "isms", the name the SMS manager looks up.
		ShadowServiceManager.addBinderService("isms", ISms.class, service);
	}

	/** Sends the card by SMS through the phone's SMS service. */
	private void sendSms() {
		smsService();
		click(send, R.id.sms_but);
		withNumber(SendCardSMS.class);
	}

	/** Picks the contact from the phone's contacts on the screen. */
	private void pickContact(Activity screen) {
		// Registered under the contacts authority so the screen's contact queries reach the
		// provider above.
		Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
		click(screen, R.id.contacts);
		Intent pick = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		// Answers the screen's pick intent as if the user had chosen contact 7.
		shadowOf(screen).receiveResult(pick, Activity.RESULT_OK,
				new Intent().setData(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, "7")));
	}

	/** The card image as the receiving app reads it: through the content URI it is granted. */
	private void assertCardImage(Intent sent) throws Exception {
		Uri uri = sent.getParcelableExtra(Intent.EXTRA_STREAM);
		assertEquals("content", uri.getScheme());
		// Without the read grant the receiving app could not open the content URI.
		assertTrue((sent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
		Bitmap image = BitmapFactory.decodeStream(RuntimeEnvironment.getApplication().getContentResolver().openInputStream(uri));
		// The attachment is the big card bitmap, checked by its width and height after decoding.
		assertEquals(main.temp_card_image_b.getWidth(), image.getWidth());
		assertEquals(main.temp_card_image_b.getHeight(), image.getHeight());
	}

	/** The radio reports the message sent, or not, and the app confirms it. */
	private SentConfirm report(int result) {
		// The result code stands for the radio's report; idling the main looper lets the receiver
		// run and start SentConfirm.
		RuntimeEnvironment.getApplication().sendOrderedBroadcast(new Intent("SMS_SENT"), null, null, null, result, null, null);
		shadowOf(Looper.getMainLooper()).idle();
		return next(SentConfirm.class);
	}

	@Test
	public void sendsBySmsAndConfirms() {
		sendSms();
		ShadowSmsManager.TextSmsParams sms = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
		// Only the digits are compared, since the address may keep separators.
		assertEquals(NUMBER, sms.getDestinationAddress().replaceAll("\\D", ""));
		assertTrue(sms.getText(), sms.getText().contains(card.vccCardNumber) && sms.getText().contains("J SMITH"));

		SentConfirm sent = report(Activity.RESULT_OK);
		assertEquals("$12.50", text(sent, R.id.amount_sent));
		// The number is shown in dashed groups: 0821234567 becomes 082-123-4567.
		assertEquals("082-123-4567", text(sent, R.id.linec));
	}

	@Test
	public void failedSmsIsReported() {
		sendSms();
		SentConfirm sent = report(SmsManager.RESULT_ERROR_GENERIC_FAILURE);
		assertEquals(Res.getRes("send_failed"), text(sent, R.id.linec));
		// On failure the amount is hidden and the line shows the failure text.
		assertEquals(View.GONE, sent.findViewById(R.id.amount_sent).getVisibility());
	}

	@Test
	public void sendsBySmsToAContact() {
		smsService();
		click(send, R.id.sms_but);
		SendCardSMS screen = next(SendCardSMS.class);
		pickContact(screen);
		// No number is typed: the one picked from contacts, "(082) 123 4567", is sent, and its
		// digits match NUMBER.
		click(screen, R.id.sendc);
		ShadowSmsManager.TextSmsParams sms = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
		assertEquals(NUMBER, sms.getDestinationAddress().replaceAll("\\D", ""));
	}

	/** On a phone whose messaging app is not the stock one. */
	@Test
	public void sendsByMmsWithTheCardImage() throws Exception {
		// One activity that takes ACTION_SEND of image/png; with checkActivities on, starting an
		// intent nothing resolves throws.
		ComponentName messages = new ComponentName("org.example.messages", "org.example.messages.Compose");
		IntentFilter filter = new IntentFilter(Intent.ACTION_SEND, "image/png");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		shadowOf(main.getPackageManager()).addActivityIfNotPresent(messages);
		shadowOf(main.getPackageManager()).addIntentFilterForActivity(messages, filter);
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		click(send, R.id.mms_but);
		withNumber(SendCardMMS.class);
		Intent mms = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(NUMBER, mms.getStringExtra("address"));
		assertTrue(mms.getStringExtra("sms_body").contains("J SMITH"));
		assertCardImage(mms);
	}

	@Test
	public void sendsByMailToAContact() throws Exception {
		// Storage is reported mounted before the mail screen opens.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		click(send, R.id.email_but);
		SendCardEmail mail = next(SendCardEmail.class);
		pickContact(mail);
		assertEquals(MAIL, text(mail, R.id.recipient_number));

		click(mail, R.id.sendc);
		Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		// The e-mail intent is wrapped in a chooser, under EXTRA_INTENT.
		Intent sent = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertArrayEquals(new String[] {MAIL}, sent.getStringArrayExtra(Intent.EXTRA_EMAIL));
		assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT).contains("J SMITH"));
		assertCardImage(sent);
	}
}
