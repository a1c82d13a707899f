package za.co.pelvarel.gui;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;

import com.symerex.vcc.MVCClientApplication;
import com.symerex.vcc.R;

/**
 * The TransActivity activity is the menu for transaction history and the activities web page
 */
public class TransActivity extends Activity implements OnClickListener {

	/**
	 * This is set when the activities page opens in the external browser, so onStop keeps this
	 * menu alive. onResume clears it.
	 */
	private boolean open_web = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		try {
			//get rid of the title bar
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			//set the layout
			setContentView(R.layout.activity_menu);
			
			//add click listeners
			findViewById(R.id.trans_hist_but).setOnClickListener(this);
			findViewById(R.id.trans_act).setOnClickListener(this);
			findViewById(R.id.options_back).setOnClickListener(this);
			findViewById(R.id.options_home).setOnClickListener(this);
			findViewById(R.id.options_help).setOnClickListener(this);
		} catch (Exception e) {
			//if this happens the application quits
			MVCClientApplication.closeApplication();
		}
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onStop() {
		if (!open_web)
			finish();
		super.onStop();
	}
	
	@Override
	protected void onResume() {
		open_web = false;
		super.onResume();
	}

	//handle clicks for the options buttons
	public void onClick(View v) {
		switch (v.getId()) {

		//return to the appropriate options screen
			case R.id.options_back:
				// options_state 0 returns to OptionsNormal and 1 to OptionsCard. Any other value
				// starts nothing and this menu just closes.
				switch (MVCClientApplication.main.options_state) {
					case 0:
						startActivity(new Intent(this, OptionsNormal.class));
						break;
					case 1:
						startActivity(new Intent(this, OptionsCard.class));
						break;
				}
				finish();
				break;

			//get rid of the activity and return to the activitylaunch screen
			case R.id.options_home:
				startActivity(new Intent(this, ClientLaunch.class));
				finish();
				break;

			//launch the activities help screen
			case R.id.options_help:
				startActivity(new Intent(this, ActsHelp.class));
				finish();
				break;
			case R.id.trans_hist_but:
				// The history flow starts from a cleared cancel flag and item_index 0.
				MVCClientApplication.main.cancel_login = 0;
				MVCClientApplication.main.item_index = 0;
				startActivity(new Intent(this, HistoryEnterPin.class));
				finish();
				break;
			case R.id.trans_act:
			// Set the flag before startActivity, because the browser covering this menu triggers
			// onStop. The user comes back here from the browser.
			open_web = true;
				String url = Res.getRes("act_url");

				if (!(url.startsWith("http://") || url.startsWith("https://"))) {
					url = "http://" + url;
				}

				Intent launchBrowser = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				startActivity(launchBrowser);

				break;

		}
	}

	public void close() {
		finish();
	}

	/**
	 * Handles the hardware back button.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The hardware back key mirrors options_back and is consumed, so the default handling does
		// not also finish the screen.
		boolean ret = false;
		switch (keyCode) {
			case KeyEvent.KEYCODE_BACK:
				switch (MVCClientApplication.main.options_state){
					case 0:
						startActivity(new Intent(this, OptionsNormal.class));
						break;
					case 1:
						startActivity(new Intent(this, OptionsCard.class));
						break;
				}

				finish();
				ret = true;
				break;
			default:
				ret = super.onKeyDown(keyCode, event);
				break;
		}
		return ret;
	}

}
