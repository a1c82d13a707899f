/*
 * Cancels vccCard_temp in three steps: the question, a loading screen while cancelVCC runs on a
 * worker thread, and the confirmation. A Handler created on the UI thread takes the worker's
 * success. main.cancel_login is shared with the worker: abort sets it to 1, so the success message
 * and the error path both skip their screens, and each of them resets it to 0 afterwards.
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

import com.melnelin.vcc.mobile.api.VCCApiException;
import com.symerex.vcc.MVCClientApplication;
import com.symerex.vcc.R;

/**
 * Asks to confirm, then cancels vccCard_temp on the server on a worker thread and confirms.
 * cancel_state records where it came from: 0 OptionsCard, 1 SelectedCard.
 */
public class CancelCard extends Activity implements OnClickListener {

	/** 0 asking, 1 cancelling, 2 cancelled. */
	byte state = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		try
		{
			//remove title bar
			requestWindowFeature(Window.FEATURE_NO_TITLE);

			setContentView(R.layout.a_cancel_card);

			findViewById(R.id.diag_ok_button).setOnClickListener(this);
			findViewById(R.id.diag_cancel_button).setOnClickListener(this);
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
		// Leaving the screen always ends it. A running cancel goes on in its thread.
		finish();
		super.onStop();
	}

	public void onClick(View v) {

		switch(v.getId())
		{
			case R.id.diag_ok_button:
				cancelCard();
				break;

			case R.id.diag_cancel_button:
				goBack();
				break;

			// Button of the loading screen, which gets this activity as its listener.
			case R.id.cancel_mid_button:
				abort();
				break;

			// OK of the confirmation layout shown once the card is cancelled.
			case R.id.ok_button:
				done();
				break;
		}
	}

	/**
	 * The card is cancelled: from the card options back home, from the history back to the
	 * history, which shows its new status.
	 */
	private void done()
	{
		switch(MVCClientApplication.main.cancel_state)
		{
			case 0:
				startActivity(new Intent(this, ClientLaunch.class));
				break;
			case 1:
				startActivity(new Intent(this, History.class));
				break;
		}
		finish();
	}

	/**
	 * Set before abortAction so the failing request starts no screen of its own.
	 */
	private void abort()
	{
		MVCClientApplication.main.cancel_login = 1;
		// goBack runs before abortAction, so the user has left this screen before the request
		// fails.
		goBack();
		MVCClientApplication.vccApi.abortAction();
	}

	/**
	 * Back to the screen that opened this one, the card left as it was.
	 */
	private void goBack()
	{
		switch(MVCClientApplication.main.cancel_state)
		{
			case 0:
				startActivity(new Intent(this, OptionsCard.class));
				break;
			case 1:
				startActivity(new Intent(this, SelectedCard.class));
				break;
		}
		finish();
	}

	/**
	 * Message 0 shows the confirmation; results are dropped once the user has cancelled.
	 */
	private void cancelCard()
	{
		state = 1;
		// Cleared so that an earlier abort does not suppress this request's result.
		MVCClientApplication.main.cancel_login = 0;
		new LoadingScreen("", Res.getRes("cancelling_vc"), this, this);

		// Created here on the UI thread, so handleMessage runs there and may change the layout.
		final Handler hRefresh = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch(MVCClientApplication.main.cancel_login)
				{
					case 0:
						switch(msg.what)
						{
							case 0:
								state = 2;
								setContentView(R.layout.a_cancel_confirm);
								// The confirmation is a new layout, so its OK button needs a
								// listener again.
								findViewById(R.id.ok_button).setOnClickListener(CancelCard.this);
								break;
						}
						break;
				}
				// Reset after every message, so one abort affects only the current request.
				MVCClientApplication.main.cancel_login = 0;
			}
		};

		new Thread(new Runnable() {
			public void run() {
				try
				{
					MVCClientApplication.vccApi.cancelVCC(MVCClientApplication.vccApi.vccCard_temp);
					hRefresh.sendEmptyMessage(0);
				}
				catch(VCCApiException e)
				{
					// Runs on the worker thread. Unless the request was aborted, it goes back and
					// opens the error screen. After an abort, the failure caused by the closed
					// exchange is ignored.
					switch(MVCClientApplication.main.cancel_login)
					{
						case 0:
							goBack();
							MVCClientApplication.vccApi.handleError();
							break;
					}
					MVCClientApplication.main.cancel_login = 0;
				}
			}
		}).start();
	}

	public boolean onKeyDown(int key_code, KeyEvent key_event) {

		if(key_code == KeyEvent.KEYCODE_BACK)
		{
			// Back is consumed: it leaves the question, aborts the request or closes the
			// confirmation like OK.
			switch(state)
			{
				case 0:
					goBack();
					break;
				case 1:
					abort();
					break;
				case 2:
					done();
					break;
			}
			return true;
		}
		return super.onKeyDown(key_code, key_event);
	}
}
