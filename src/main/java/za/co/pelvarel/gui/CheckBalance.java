/*
 * Asks for the balance on a worker thread behind a loading screen, then shows it through a Handler
 * made on the main thread, so setUp touches views there. The worker stores in main.load_funds_init
 * whether the balance is low. setUp and the OK button read that value to add the load prompt and
 * to choose between LoadFunds and the options menu. main.cancel_login is shared with the cancel
 * button and Back: while it is 1 a late result or error is dropped, and each outcome sets it back
 * to 0.
 */
package za.co.pelvarel.gui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

import com.melnelin.vcc.mobile.api.Errors;
import com.melnelin.vcc.mobile.api.VCCApiException;
import com.symerex.vcc.MVCClientApplication;
import com.symerex.vcc.R;

/**
 * Fetches the balance on a worker thread and shows it. When the session is over the PIN is asked
 * for in OptionsCheckBalPIN, which opens this screen again after a good login.
 */
public class CheckBalance extends Activity implements OnClickListener {

	@Override
	public void onCreate(Bundle savedInstanceState) {

		try
		{
			//remove title bar
			requestWindowFeature(Window.FEATURE_NO_TITLE);

			new LoadingScreen(Res.getRes("vc_account"), Res.getRes("balance_check_in_prog"), this, this);

			// Built here on the main thread, so handleMessage runs there even though the worker
			// thread sends the message.
			final Handler hRefresh = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					switch(msg.what)
					{
						case 0:
							// Only shown if the user has not cancelled meanwhile.
							switch(MVCClientApplication.main.cancel_login)
							{
								case 0:
									setUp();
									break;
							}
							// Cleared on both paths, so the next request on any screen starts with
							// no cancel pending.
							MVCClientApplication.main.cancel_login = 0;
							break;
					}
				}
			};

			new Thread(new Runnable() {
				public void run() {
					try
					{
						// false means the balance is low: the load-funds prompt is shown.
						if(MVCClientApplication.vccApi.getBalance())
							MVCClientApplication.main.load_funds_init = 0;
						else
							MVCClientApplication.main.load_funds_init = 1;

						hRefresh.sendEmptyMessage(0);
					}
					catch(VCCApiException e)
					{
						// After a cancel the cancel path has already left this screen.
						switch(MVCClientApplication.main.cancel_login)
						{
							case 0:
								if(MVCClientApplication.vccApi.getError() == Errors.NOT_LOGGED_IN)
								{
									startActivity(new Intent(CheckBalance.this, OptionsCheckBalPIN.class));
								}
								else
								{
									// The options menu is started before handleError, so the error
									// screen, which only closes itself, leaves the user on the
									// options menu.
									openOptions();
									MVCClientApplication.vccApi.handleError();
								}
								finish();
								break;
						}
						MVCClientApplication.main.cancel_login = 0;
					}
				}
			}).start();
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

	private void setUp()
	{
		setContentView(R.layout.a_check_bal);

		EditText et = (EditText)findViewById(R.id.amount_balance);
		// The text is shown as the shared state holds it; this screen does no formatting.
		et.setText(MVCClientApplication.main.cur_balance);

		// With load_funds_init 1, as when getBalance returned false, two lines ask for funds
		// before purchases; any other value leaves the layout's own text.
		switch(MVCClientApplication.main.load_funds_init)
		{
			case 1:
				TextView tv = (TextView)findViewById(R.id.please_load_a);
				tv.setText(Res.getRes("you_must_load_funds"));

				TextView tv1 = (TextView)findViewById(R.id.please_load_b);
				tv1.setText(Res.getRes("before_making_purchases"));
				break;
		}

		findViewById(R.id.ok_button).setOnClickListener(this);
	}

	/**
	 * The options menu that led here, by options_state: 0 normal, 1 card.
	 */
	private void openOptions()
	{
		switch(MVCClientApplication.main.options_state)
		{
			case 0:
				startActivity(new Intent(this, OptionsNormal.class));
				break;
			case 1:
				startActivity(new Intent(this, OptionsCard.class));
				break;
		}
	}

	public void onClick(View v) {

		switch(v.getId())
		{
			case R.id.ok_button:
				// A low balance leads to LoadFunds, as after the first balance check.
				switch(MVCClientApplication.main.load_funds_init)
				{
					case 1:
						startActivity(new Intent(this, LoadFunds.class));
						break;
					default:
						openOptions();
						break;
				}
				finish();
				break;

			case R.id.cancel_mid_button:
				// Set before abortAction so the failing request starts no screen of its own.
				MVCClientApplication.main.cancel_login = 1;
				// The options menu is opened here because the aborted request's error path does
				// nothing while cancel_login is 1.
				openOptions();
				MVCClientApplication.vccApi.abortAction();
				finish();
				break;
		}
	}

	public boolean onKeyDown(int key_code, KeyEvent key_event) {

		if(key_code == KeyEvent.KEYCODE_BACK)
		{
			// Back is consumed; it leaves unless a cancel is pending.
			switch(MVCClientApplication.main.cancel_login)
			{
				case 0:
					openOptions();
					finish();
					break;
			}
			// Back is always reported as handled, so the system never closes this screen by
			// itself.
			return true;
		}
		return super.onKeyDown(key_code, key_event);
	}
}
