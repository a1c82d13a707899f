/*
 * Asks for the PIN through the soft keyboard before a sync, checks it away from the UI thread, and
 * moves the user on from the result. The OK button checks the entry locally, shows a loading
 * screen and starts a thread that calls vccApi.login; that thread reports to a Handler with 0 for
 * accepted and 1 for rejected. The shared flag MVCClientApplication.main.cancel_login gates what
 * the Handler and the back key do: they act only when it is 0, and the Handler resets it to 0
 * afterwards. An accepted PIN is stored in main.pin and Sync is started again; a rejected one
 * redraws this screen with the remaining tries, or opens PINBlocked when none remain.
 */
package za.co.pelvarel.gui;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TableLayout;
import android.widget.TextView;

import com.melnelin.vcc.mobile.api.VCCApiException;
import com.symerex.vcc.MVCClientApplication;
import com.symerex.vcc.R;

import za.co.pelvarel.util.Utilities;
import za.co.pelvarel.widgets.textviews.RegCreatePinEnterPin;

public class SyncEnterPIN extends Activity implements OnClickListener {
	/**
	 * et is the PIN field; setIvalid re-inflates the layout and looks it up again, so it must be
	 * fetched anew after each setContentView.
	 */
	EditText et = null;
	InputMethodManager imm = null;
	String input = "";
	/**
	 * real_input holds the trimmed entry; the login thread reads it and saves it as main.pin on
	 * success.
	 */
	String real_input = "";

	@Override
	public void onCreate(Bundle savedInstanceState) {

		try {
			//get rid of the title bar
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			//keep the keyboard hidden while the layout is set up
			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

			//set the layout for the activity
			setContentView(R.layout.a_create_enter_pin);
			et = (EditText) findViewById(R.id.create_login_pin);
			imm = (InputMethodManager) getSystemService(Service.INPUT_METHOD_SERVICE);

			//set the PIN layout to invisible
			TableLayout tl = (TableLayout) findViewById(R.id.keypad);
			// The on-screen keypad is hidden, so entry goes through the system keyboard with
			// phone-style input and password masking.
			tl.setVisibility(View.GONE);
			et.setRawInputType(InputType.TYPE_CLASS_PHONE | InputType.TYPE_TEXT_VARIATION_PASSWORD);
			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
			// This local shadows the field; the field set above is the one later used to hide the
			// keyboard.
			InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			imm.showSoftInput(et, 0);

			//add click listeners
			findViewById(R.id.ok_button).setOnClickListener(this);
			findViewById(R.id.cancel_button).setOnClickListener(this);

		} catch (Exception e) {
			//if this happens the application quits
			MVCClientApplication.closeApplication();
		}
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onStop() {
		// Finishing on stop keeps this screen off the back stack; each way out starts its next
		// activity explicitly.
		finish();
		super.onStop();
	}

	//handle all button pushes
	public void onClick(View v) {
		switch (v.getId()) {

		//ok button
		case R.id.ok_button:
			real_input = et.getText().toString().trim();
			imm.hideSoftInputFromWindow(et.getWindowToken(), 0);
			// Only 4 to 8 digits pass; for example "123" or "12a4" shakes the field and no login
			// is tried.
			if ((real_input.length() < 4) || (real_input.length() > 8) || (Utilities.isDigitsOnly(real_input) == false)) {
				Animation shake = AnimationUtils.loadAnimation(this, R.anim.shake);
				et.startAnimation(shake);
			} else {
				new LoadingScreen("", Res.getRes("checking_pin"), this, this);
				final Handler hRefresh = new Handler() {
					@Override
					public void handleMessage(Message msg) {
						// A nonzero cancel_login means the user cancelled while the login ran, so
						// the result is dropped, though the flag is still reset to 0 at the end.
						switch (MVCClientApplication.main.cancel_login) {
						case 0:
							switch (msg.what) {
							//PIN accepted
							case 0:

								startActivity(new Intent(SyncEnterPIN.this, Sync.class));
								finish();
								MVCClientApplication.main.cancel_login = 0;
								break;
							//PIN rejected
							case 1:

								setIvalid();
								MVCClientApplication.main.cancel_login = 0;
								break;
							default:
								MVCClientApplication.main.cancel_login = 0;
								break;
							}
							break;
						}
						MVCClientApplication.main.cancel_login = 0;
					}
				};

				new Thread(new Runnable() {
					public void run() {

						try {

							// The login runs off the UI thread; its result goes back through
							// hRefresh so the screen changes on the thread that created the
							// Handler.
							if (MVCClientApplication.vccApi.login(real_input)) {
								MVCClientApplication.main.pin = real_input;
								hRefresh.sendEmptyMessage(0);
							} else {
								hRefresh.sendEmptyMessage(1);
							}

						} catch (VCCApiException e) {
							// On an API error the user is sent to Settings and vccApi.handleError
							// deals with the error.
							startActivity(new Intent(SyncEnterPIN.this, Settings.class));
							MVCClientApplication.vccApi.handleError();
							finish();

						}

					};
				}).start();
			}
			break;

		case R.id.cancel_mid_button:
			// Setting 1 makes the Handler ignore a login result that arrives after this cancel.
			MVCClientApplication.main.cancel_login = 1;
			imm.hideSoftInputFromWindow(et.getWindowToken(), 0);
			startActivity(new Intent(this, Settings.class));
			switch (MVCClientApplication.main.cancel_login) {
			case 1:
				break;
			default:
				MVCClientApplication.vccApi.abortAction();
				break;
			}
			finish();
			break;

		//cancel button
		case R.id.cancel_button:
			MVCClientApplication.main.cancel_login = 0;
			imm.hideSoftInputFromWindow(et.getWindowToken(), 0);
			startActivity(new Intent(this, Settings.class));
			finish();
			break;
		}

	}

	private void setIvalid() {

		// When no tries remain the PIN is blocked and PINBlocked replaces this screen.
		if (MVCClientApplication.vccApi.getRemainingPinTries() == 0) {
			startActivity(new Intent(this, PINBlocked.class));
			finish();
		} else {
			input = "";
			real_input = "";
			setContentView(R.layout.a_create_enter_pin);
			et = (EditText) findViewById(R.id.create_login_pin);
			et.setRawInputType(InputType.TYPE_CLASS_PHONE | InputType.TYPE_TEXT_VARIATION_PASSWORD);

			et.setFocusable(true);
			et.requestFocus();
			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
			((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).showSoftInput(et, 0);

			TextView tv = (TextView) findViewById(R.id.reg_create_pin_header);
			tv.setText(Res.getRes("invalid_pin"));
			tv.setTextColor(Color.RED);
			tv.setTextSize(24);

			RegCreatePinEnterPin tv2 = (RegCreatePinEnterPin) findViewById(R.id.reg_create_pin_enter_pin);
			String remain = Res.getRes("attempts_left");
			// The "var_count" placeholder in the attempts_left text is replaced by the count, so 2
			// remaining tries puts "2" in its place.
			remain = remain.replace("var_count", MVCClientApplication.vccApi.getRemainingPinTries() + "");
			tv2.setText(remain);
			tv2.setTextColor(Color.RED);
			tv2.setTextSize(18);

			imm = (InputMethodManager) getSystemService(Service.INPUT_METHOD_SERVICE);

			//set the PIN layout to invisible
			TableLayout tl = (TableLayout) findViewById(R.id.keypad);
			tl.setVisibility(View.GONE);
			et.setRawInputType(InputType.TYPE_CLASS_PHONE | InputType.TYPE_TEXT_VARIATION_PASSWORD);
			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
			InputMethodManager imm2 = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			imm2.showSoftInput(et, 0);

			//add click listeners
			findViewById(R.id.ok_button).setOnClickListener(this);
			findViewById(R.id.cancel_button).setOnClickListener(this);

		}
	}

	/**
	 * Handles the hardware back button.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret = false;
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// Back navigates only when cancel_login is 0, but the method returns true in every
			// case, so the key is consumed even while a cancel is pending.
			switch (MVCClientApplication.main.cancel_login) {
			case 0:
				MVCClientApplication.main.cancel_login = 0;
				imm.hideSoftInputFromWindow(et.getWindowToken(), 0);
				startActivity(new Intent(this, Settings.class));
				finish();
				break;
			}
			ret = true;
			break;
		default:
			ret = super.onKeyDown(keyCode, event);
			break;
		}
		return ret;
	}

}
