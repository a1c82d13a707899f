/*
 * The home screen collects a card amount in cents and a 4 to 8 digit PIN on one activity by
 * swapping layouts. The byte state tells onClick and Back which layout is showing. createCard logs
 * in and generates the card on a worker thread, stores the card and both card images in shared
 * state, and a main-thread Handler then shows the card, the PIN entry again with the tries left,
 * or the amount entry. The shared cancel_login flag, set by the cancel button or Back while the
 * request runs, makes that Handler drop the result; the Handler then clears the flag.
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
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TextView;

import com.melnelin.vcc.mobile.api.VCCApiException;
import com.melnelin.vcc.mobile.api.VCCCard;
import com.symerex.vcc.MVCClientApplication;
import com.symerex.vcc.R;

import za.co.pelvarel.util.CreditCard;
import za.co.pelvarel.util.Utilities;
import za.co.pelvarel.widgets.textviews.RegCreatePinEnterPin;

/**
 * The home screen. It takes the amount of a new card, then the PIN, creates the card on a worker
 * thread and shows it. state: 0 amount, 1 PIN, 2 creating, 3 card shown.
 */
public class ClientLaunch extends Activity implements OnClickListener {

	/**
	 * The input of the layout now shown: setHome and setPin point it at their own field, and
	 * setCard leaves it as it was.
	 */
	EditText et = null;
	InputMethodManager input_man = null;
	/**
	 * The PIN as typed; createCard reads it from the worker thread, and it becomes main.pin after
	 * a good login.
	 */
	String real_input = "";
	/**
	 * Amount in cents from the amount entry; only values above 0 lead on to the PIN.
	 */
	int amount = 0;
	byte state = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		try
		{
			// Kept in shared state so PINBlocked can reach closeMe.
			MVCClientApplication.client = this;
			// A cancel left over from an earlier request would otherwise make the first result
			// here be dropped.
			MVCClientApplication.main.cancel_login = 0;

			//remove title bar
			requestWindowFeature(Window.FEATURE_NO_TITLE);

			input_man = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
			setHome();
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
	 * Closes the home screen; PINBlocked calls it so the blocked app has no screen behind it.
	 */
	public void closeMe()
	{
		finish();
		System.gc();
	}

	/**
	 * The amount entry with the options button.
	 */
	private void setHome()
	{
		state = 0;
		setContentView(R.layout.a_client_launch);

		et = (EditText)findViewById(R.id.client_input);
		// Digits and a decimal point, so "12.50" can be typed; the parse below still checks the
		// text.
		et.setRawInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);

		findViewById(R.id.ok_button).setOnClickListener(this);
		findViewById(R.id.opt_option).setOnClickListener(this);
	}

	/**
	 * The PIN entry of the other PIN screens, with the on-screen keypad hidden.
	 */
	private void setPin()
	{
		state = 1;
		setContentView(R.layout.a_create_enter_pin);

		et = (EditText)findViewById(R.id.create_login_pin);
		TableLayout table_layout = (TableLayout)findViewById(R.id.keypad);
		// Hidden here, so the PIN is typed on the system keyboard that is forced up below.
		table_layout.setVisibility(View.GONE);
		et.setRawInputType(InputType.TYPE_CLASS_PHONE | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		et.setFocusable(true);
		et.requestFocus();

		// focus the login field and pop up the screen keyboard.
		this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
		input_man.showSoftInput(et, 0);

		findViewById(R.id.ok_button).setOnClickListener(this);
		findViewById(R.id.cancel_button).setOnClickListener(this);
	}

	/**
	 * Shows the card that was just created; the options button opens the card's options.
	 */
	private void setCard()
	{
		state = 3;
		setContentView(R.layout.a_create_display_card);

		ImageView card_image = (ImageView)findViewById(R.id.card_slot);
		// Below 500 pixels of height the small image is used, as createCard has made both; for
		// example 480 takes temp_card_image_s and 800 takes the big one.
		if(MVCClientApplication.main.screen_height < 500)
			card_image.setImageBitmap(MVCClientApplication.main.temp_card_image_s);
		else
			card_image.setImageBitmap(MVCClientApplication.main.temp_card_image_b);

		findViewById(R.id.opt_option).setOnClickListener(this);
	}

	public void onClick(View v) {

		switch(v.getId())
		{
			case R.id.ok_button:
				switch(state)
				{
					case 0:
						// The amount is in the currency's main unit and the card takes cents:
						// "12.50" gives 1250. An empty, zero or unreadable amount, or one whose cents
						// don't fit an int, only shakes the field.
						try
						{
							// More cases traced: "0.004" gives 0.4, which rounds to 0; "-5" gives
							// -500; "NaN" rounds to 0; "30000000" gives 3000000000, which is over
							// the int range, so 0. All of these shake the field.
							long cents = Math.round(Double.parseDouble(et.getText().toString().trim()) * 100);
							amount = cents > Integer.MAX_VALUE ? 0 : (int)cents;
						}
						catch(NumberFormatException e)
						{
							amount = 0;
						}
						if(amount > 0)
						{
							input_man.hideSoftInputFromWindow(et.getWindowToken(), 0);
							setPin();
						}
						else
						{
							Animation shake = AnimationUtils.loadAnimation(this, R.anim.shake);
							et.startAnimation(shake);
						}
						break;
					case 1:
						real_input = et.getText().toString().trim();
						// For example "123" or "12a4" shakes the field, while "1234" or "12345678"
						// goes on; surrounding spaces are trimmed first.
						if((real_input.length() >= 4)&&(real_input.length() <= 8)&&(Utilities.isDigitsOnly(real_input)))
						{
							input_man.hideSoftInputFromWindow(et.getWindowToken(), 0);
							createCard();
						}
						else
						{
							Animation shake = AnimationUtils.loadAnimation(this, R.anim.shake);
							et.startAnimation(shake);
						}
						break;
				}
				break;

			case R.id.opt_option:
				switch(state)
				{
					case 3:
						startActivity(new Intent(this, OptionsCard.class));
						break;
					default:
						startActivity(new Intent(this, OptionsNormal.class));
						break;
				}
				// Either way this screen closes, and onCreate runs again when it is opened later.
				finish();
				break;

			case R.id.cancel_button:
				input_man.hideSoftInputFromWindow(et.getWindowToken(), 0);
				// The new layout comes with an empty amount field, so the amount is typed again.
				setHome();
				break;

			case R.id.cancel_mid_button:
				// Marks the pending request as cancelled so the handler drops its result, then
				// asks the API to stop it.
				MVCClientApplication.main.cancel_login = 1;
				MVCClientApplication.vccApi.abortAction();
				setHome();
				break;
		}
	}

	/**
	 * Logs in with the PIN and creates the card on a worker thread. Message 0 shows the card, 1 is
	 * a rejected PIN and 2 an API error; the result is dropped while cancel_login is nonzero.
	 */
	private void createCard()
	{
		// Set first, so that Back during the request takes the aborting branch.
		state = 2;
		new LoadingScreen("", Res.getRes("generating_vc"), this, this);

		final Handler hRefresh = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch(MVCClientApplication.main.cancel_login)
				{
					case 0:
						switch(msg.what)
						{
							case 0:
								setCard();
								break;
							case 1:
								setIvalid();
								break;
							case 2:
								setHome();
								break;
						}
						break;
				}
				// Cleared after every message, dropped or not, so the next request starts with no
				// cancel pending.
				MVCClientApplication.main.cancel_login = 0;
			}
		};

		new Thread(new Runnable() {
			public void run() {
				try
				{
					if(MVCClientApplication.vccApi.login(real_input))
					{
						MVCClientApplication.main.pin = real_input;

						VCCCard card = MVCClientApplication.vccApi.generateVCC(amount, 0, "", null);
						// The card and both images are stored before message 0 is sent, so setCard
						// finds them when the handler runs.
						MVCClientApplication.vccApi.vccCard_temp = card;
						MVCClientApplication.main.temp_card_image_b = CreditCard.getCreditCardBig(Res.getImage("card"),
								card.vccCardNumber, card.cardHoldersName, card.expMonth, card.expYear, card.cvv, ClientLaunch.this);
						MVCClientApplication.main.temp_card_image_s = CreditCard.getCreditCardSmall(Res.getImage("card_s"),
								card.vccCardNumber, card.cardHoldersName, card.expMonth, card.expYear, card.cvv, ClientLaunch.this);

						hRefresh.sendEmptyMessage(0);
					}
					else
						hRefresh.sendEmptyMessage(1);
				}
				catch(VCCApiException e)
				{
					// After a cancel the error is the abort itself and is not reported; the
					// message still clears cancel_login.
					boolean report = (MVCClientApplication.main.cancel_login == 0);
					hRefresh.sendEmptyMessage(2);
					if(report)
						MVCClientApplication.vccApi.handleError();
				}
			}
		}).start();
	}

	/**
	 * A rejected PIN: with no tries left PINBlocked opens, otherwise the PIN entry comes back with
	 * the tries left.
	 */
	private void setIvalid()
	{
		// The API gives the tries left after the failed login; at 0 the app blocks.
		if(MVCClientApplication.vccApi.getRemainingPinTries() == 0)
		{
			startActivity(new Intent(this, PINBlocked.class));
			finish();
		}
		else
		{
			// setPin comes first because it sets the layout whose header and line are changed
			// below.
			setPin();
			real_input = "";

			TextView tv = (TextView)findViewById(R.id.reg_create_pin_header);
			tv.setText(Res.getRes("invalid_pin"));
			tv.setTextColor(Color.RED);
			tv.setTextSize(24);

			RegCreatePinEnterPin tv2 = (RegCreatePinEnterPin)findViewById(R.id.reg_create_pin_enter_pin);
			String remain = Res.getRes("attempts_left");
			// The count replaces the var_count placeholder, so with two tries left the number 2
			// appears where var_count was.
			remain = remain.replace("var_count", ""+MVCClientApplication.vccApi.getRemainingPinTries());
			tv2.setText(remain);
			tv2.setTextColor(Color.RED);
			tv2.setTextSize(18);
		}
	}

	public boolean onKeyDown(int key_code, KeyEvent key_event) {

		boolean rc = false;
		switch(key_code) {

		case KeyEvent.KEYCODE_BACK:

			// Back leaves the app from the amount entry, aborts a pending request and otherwise
			// returns to the amount entry.
			switch(state)
			{
				case 0:
					MVCClientApplication.closeApplication();
					finish();
					break;
				case 2:
					MVCClientApplication.main.cancel_login = 1;
					MVCClientApplication.vccApi.abortAction();
					setHome();
					break;
				default:
					// States 1 and 3 hide the keyboard through the field last set by setHome or
					// setPin, then show the amount entry.
					input_man.hideSoftInputFromWindow(et.getWindowToken(), 0);
					setHome();
					break;
			}
			rc = true;
			break;

		default:
			rc = super.onKeyDown(key_code, key_event);
			break;
		}
		return rc;
	}
}
