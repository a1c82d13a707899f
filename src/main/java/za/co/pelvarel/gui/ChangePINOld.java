/*
 * Runs the PIN change as a small state machine over one reused PIN-entry layout. setPin redraws
 * the entry for a state, and onClick checks the input and moves on. checkPin logs in on a worker
 * thread and reports back through a Handler, and changePin applies the change. main.cancel_login
 * is shared with the worker: once the loading screen's cancel sets it, the pending login's result
 * or error is dropped. main.old_pin carries the checked PIN from the login to the change.
 */
package za.co.pelvarel.gui;

import android.app.Activity;
import android.content.Context;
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

/**
 * Changes the PIN: the current PIN is checked with a login on a worker thread (a wrong one counts
 * like any other), then the new PIN is asked for twice and set with changePin.
 * state: 0 current PIN, 1 new PIN, 2 new PIN again, 3 checking, 4 changed.
 */
public class ChangePINOld extends Activity implements OnClickListener {

	/**
	 * The PIN field of the layout shown at the moment; setPin replaces it each time.
	 */
	EditText et = null;
	InputMethodManager input_man = null;
	/**
	 * real_input is the last entered text. new_pin holds the first entry of the new PIN until the
	 * second entry matches it.
	 */
	String real_input = "", new_pin = "";
	byte state = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		try
		{
			// Cleared on entry, so an abort left from another screen does not drop this screen's
			// login result.
			MVCClientApplication.main.cancel_login = 0;

			//remove title bar
			requestWindowFeature(Window.FEATURE_NO_TITLE);

			input_man = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
			setPin((byte)0);
		}
		catch(Exception e)
		{
			MVCClientApplication.closeApplication();
		}

		super.onCreate(savedInstanceState);
	}

	//close this screen once it is no longer visible
	protected void onStop()
	{
		finish();
		super.onStop();
	}

	/**
	 * The PIN entry for the given state, its prompt saying which PIN is asked for.
	 */
	private void setPin(byte pin_state)
	{
		state = pin_state;
		// Cleared on every redraw, because setContentView creates a new empty field.
		real_input = "";
		setContentView(R.layout.a_create_enter_pin);

		et = (EditText)findViewById(R.id.create_login_pin);
		TableLayout table_layout = (TableLayout)findViewById(R.id.keypad);
		// The layout's own keypad is hidden; the system keyboard types digits into a password
		// field instead.
		table_layout.setVisibility(View.GONE);
		et.setRawInputType(InputType.TYPE_CLASS_PHONE | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		et.setFocusable(true);
		et.requestFocus();

		// focus the login field and pop up the screen keyboard.
		this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
		input_man.showSoftInput(et, 0);

		((TextView)findViewById(R.id.reg_create_pin_header)).setText(Res.getRes("change_pin"));
		// State 0 keeps the layout's own prompt. States 3 and 4 never pass through here.
		switch(state)
		{
			case 1:
				((TextView)findViewById(R.id.reg_create_pin_enter_pin)).setText(Res.getRes("enter_new_pin"));
				break;
			case 2:
				((TextView)findViewById(R.id.reg_create_pin_enter_pin)).setText(Res.getRes("create_confirm_pin"));
				break;
		}

		findViewById(R.id.ok_button).setOnClickListener(this);
		findViewById(R.id.cancel_button).setOnClickListener(this);
	}

	/**
	 * Shows a message in red under the header on the PIN entry.
	 */
	private void setMessage(String header, String text)
	{
		// Writes into the views of the current layout, so it must be called after setPin, not
		// before.
		TextView tv = (TextView)findViewById(R.id.reg_create_pin_header);
		tv.setText(header);
		tv.setTextColor(Color.RED);
		tv.setTextSize(24);

		tv = (TextView)findViewById(R.id.reg_create_pin_enter_pin);
		tv.setText(text);
		tv.setTextColor(Color.RED);
		tv.setTextSize(18);
	}

	public void onClick(View v) {

		switch(v.getId())
		{
			case R.id.ok_button:
				// In state 4, OK on the confirmation only leaves.
				if(state == 4)
				{
					close();
					break;
				}
				real_input = et.getText().toString().trim();
				// A PIN is 4 to 8 digits. A new PIN that is too short says so, as on the
				// registration screens; anything else that does not fit only shakes the field.
				if((real_input.length() < 4) || (real_input.length() > 8) || (Utilities.isDigitsOnly(real_input) == false))
				{
					Animation shake = AnimationUtils.loadAnimation(this, R.anim.shake);
					et.startAnimation(shake);
					// For example, "12" in state 1 shakes and says the PIN is too short, while
					// "123456789" or "12a4" only shakes.
					if((state == 1) && (real_input.length() < 4))
						setMessage(Res.getRes("invalid_pin"), Res.getRes("pin_too_short"));
					break;
				}
				// Past this point the input is 4 to 8 digits.
				input_man.hideSoftInputFromWindow(et.getWindowToken(), 0);
				switch(state)
				{
					case 0:
						checkPin();
						break;
					case 1:
						// The first entry is kept and the same PIN is asked for again.
						new_pin = real_input;
						setPin((byte)2);
						break;
					case 2:
						if(real_input.equals(new_pin))
						{
							changePin();
						}
						else
						{
							// A mismatch starts the new PIN again.
							setPin((byte)1);
							setMessage(Res.getRes("invalid_pin"), Res.getRes("pin_do_not_match"));
						}
						break;
				}
				break;

			case R.id.cancel_button:
				input_man.hideSoftInputFromWindow(et.getWindowToken(), 0);
				close();
				break;

			case R.id.cancel_mid_button:
				// Marks the pending login as cancelled so the handler drops its result.
				MVCClientApplication.main.cancel_login = 1;
				MVCClientApplication.vccApi.abortAction();
				// close does not wait for the aborted login; the flag set above makes its result
				// be ignored.
				close();
				break;
		}
	}

	/**
	 * Logs in with the current PIN. Message 0 asks for the new PIN, 1 is a rejected PIN.
	 */
	private void checkPin()
	{
		state = 3;
		new LoadingScreen("", Res.getRes("checking_pin"), this, this);

		// Created on the UI thread, so setPin and setIvalid run there.
		final Handler hRefresh = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch(MVCClientApplication.main.cancel_login)
				{
					case 0:
						switch(msg.what)
						{
							case 0:
								setPin((byte)1);
								break;
							case 1:
								setIvalid();
								break;
						}
						break;
				}
				// Reset after every message, so an abort affects only one login.
				MVCClientApplication.main.cancel_login = 0;
			}
		};

		new Thread(new Runnable() {
			public void run() {
				try
				{
					// login returns false for a wrong PIN and throws on other failures. Only an
					// accepted PIN is kept in main.old_pin for changePin.
					if(MVCClientApplication.vccApi.login(real_input))
					{
						MVCClientApplication.main.old_pin = real_input;
						hRefresh.sendEmptyMessage(0);
					}
					else
						hRefresh.sendEmptyMessage(1);
				}
				catch(VCCApiException e)
				{
					// Runs on the worker thread. Unless aborted, it goes to Settings and opens the
					// error screen.
					switch(MVCClientApplication.main.cancel_login)
					{
						case 0:
							close();
							MVCClientApplication.vccApi.handleError();
							break;
					}
					MVCClientApplication.main.cancel_login = 0;
				}
			}
		}).start();
	}

	/**
	 * Sets the new PIN; the change is local to the device.
	 */
	private void changePin()
	{
		try
		{
			// Runs on the UI thread. main.pin changes only if changePin did not throw.
			MVCClientApplication.vccApi.changePin(MVCClientApplication.main.old_pin, new_pin);
			MVCClientApplication.main.pin = new_pin;

			state = 4;
			setContentView(R.layout.a_change_confirm);
			findViewById(R.id.ok_button).setOnClickListener(this);
		}
		catch(VCCApiException e)
		{
			close();
			MVCClientApplication.vccApi.handleError();
		}
	}

	/**
	 * A rejected PIN: with no tries left PINBlocked opens, otherwise the entry comes back with
	 * the tries left.
	 */
	private void setIvalid()
	{
		// Read after the failed login has counted. For example, with one try left before it, the
		// count is now 0 and PINBlocked opens.
		if(MVCClientApplication.vccApi.getRemainingPinTries() == 0)
		{
			startActivity(new Intent(this, PINBlocked.class));
			finish();
		}
		else
		{
			setPin((byte)0);
			String remain = Res.getRes("attempts_left");
			// var_count in the text is replaced by the remaining count.
			remain = remain.replace("var_count", ""+MVCClientApplication.vccApi.getRemainingPinTries());
			setMessage(Res.getRes("invalid_pin"), remain);
		}
	}

	private void close()
	{
		// Every way out of this screen goes to Settings.
		startActivity(new Intent(this, Settings.class));
		finish();
	}

	public boolean onKeyDown(int key_code, KeyEvent key_event) {

		if(key_code == KeyEvent.KEYCODE_BACK)
		{
			// Back is consumed; it leaves unless a cancel is pending.
			switch(MVCClientApplication.main.cancel_login)
			{
				case 0:
					input_man.hideSoftInputFromWindow(et.getWindowToken(), 0);
					close();
					break;
			}
			return true;
		}
		return super.onKeyDown(key_code, key_event);
	}
}
