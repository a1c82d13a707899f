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

import com.melnelin.vcc.mobile.api.Errors;
import com.melnelin.vcc.mobile.api.VCCApiException;
import com.symerex.vcc.MVCClientApplication;
import com.symerex.vcc.R;

/**
 * The Sync activity gives the option of syncing data to the remote server 
 */
public class Sync extends Activity implements OnClickListener {

	@Override
	public void onCreate(Bundle savedInstanceState) {

		try {
			//get rid of the title bar
			requestWindowFeature(Window.FEATURE_NO_TITLE);

			// The loading screen stays up until manualSync finishes. The real layout is only set
			// in setUp after a successful sync.
			new LoadingScreen("", Res.getRes("sync_in_prog"), this, this);
			final Handler hRefresh = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					switch (msg.what) {
					case 0:
						// Only build the result screen if the user has not cancelled. Either way
						// the flag goes back to 0 for the next action.
						switch (MVCClientApplication.main.cancel_login) {
						case 0:
							setUp();
							break;
						}
						MVCClientApplication.main.cancel_login = 0;
						break;
					}
				}
			};
			// manualSync blocks, so it runs off the main thread. Success is passed to hRefresh so
			// setUp touches views on the UI thread.
			new Thread(new Runnable() {
				public void run() {
					try {
						MVCClientApplication.vccApi.manualSync();
						hRefresh.sendEmptyMessage(0);
					} catch (VCCApiException e) {
						// When cancel_login is not 0 a failure does nothing, because the cancel
						// path has already started Settings and finished this screen.
						switch (MVCClientApplication.main.cancel_login) {
						case 0:

							switch (MVCClientApplication.vccApi.getError()) {
							// USER_ABORTED returns to Settings without calling handleError.
							// NOT_LOGGED_IN asks for the PIN in SyncEnterPIN, which starts Sync
							// again after a good login.
							case Errors.USER_ABORTED:
								startActivity(new Intent(Sync.this, Settings.class));
								break;
							case Errors.NOT_LOGGED_IN:
								startActivity(new Intent(Sync.this, SyncEnterPIN.class));
								break;
							default:
								startActivity(new Intent(Sync.this, Settings.class));

								MVCClientApplication.vccApi.handleError();
								break;
							}
							finish();
							MVCClientApplication.main.cancel_login = 0;
							break;
						}
					}
				};
			}).start();
		} catch (Exception e) {
			//if this happens the application quits
			MVCClientApplication.closeApplication();
		}
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onStop() {
		finish();
		super.onStop();
	}

	private void setUp() {
		setContentView(R.layout.a_sync);

		//add click listeners
		findViewById(R.id.ok_button).setOnClickListener(this);

	}

	//handle clicks for the options buttons
	public void onClick(View v) {
		switch (v.getId()) {

		case R.id.ok_button:
			startActivity(new Intent(this, Settings.class));
			finish();

			break;

		case R.id.cancel_mid_button:
			// Set the flag before abortAction so the failing sync thread sees the cancel and
			// starts no screen of its own.
			MVCClientApplication.main.cancel_login = 1;
			startActivity(new Intent(this, Settings.class));
			MVCClientApplication.vccApi.abortAction();
			finish();
			break;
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
			// While a cancel is pending the back key is swallowed without leaving. It is consumed
			// in every case.
			switch (MVCClientApplication.main.cancel_login) {
			case 0:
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
