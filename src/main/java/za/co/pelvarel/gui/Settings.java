package za.co.pelvarel.gui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;

import com.symerex.vcc.MVCClientApplication;
import com.symerex.vcc.R;

/**
 * The Settings activity is the main menu screen for the options.
 */
public class Settings extends Activity implements OnClickListener {

	/**
	 * Any exception while building the menu closes the whole application, so no half-built screen
	 * is left showing.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			//get rid of the title bar
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			// requestWindowFeature only works before content is set, so it has to run ahead of
			// setContentView. In the other order it throws, and the catch closes the app.
			setContentView(R.layout.a_settings_menu);
			
			//add click listeners
			findViewById(R.id.settings_sync).setOnClickListener(this);
			findViewById(R.id.settings_change_pin).setOnClickListener(this);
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
		// This screen is finished as soon as it is hidden. Every way back to it therefore goes
		// through a new startActivity, never the back stack.
		finish();
		super.onStop();
	}

	//handle clicks for the options buttons
	public void onClick(View v) {
		switch (v.getId()) {

			//get rid of the activity and return to the appropriate options 
			//screen depending on how we got to the settings
			case R.id.options_back:
				// options_state records which options menu led here: 0 returns to OptionsNormal
				// and 1 to OptionsCard. Any other value starts nothing and the screen just closes.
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

			//launch the settings help screen
			case R.id.options_help:
				startActivity(new Intent(this, SettingsHelp.class));
				finish();
				break;

			//launch the sync screen
			case R.id.settings_sync:
				// Clear any earlier cancel first. Sync only acts on its result while cancel_login
				// is 0.
				MVCClientApplication.main.cancel_login = 0;
				startActivity(new Intent(this, Sync.class));
				finish();
				break;

			//launch the change PIN screen
			case R.id.settings_change_pin:
				MVCClientApplication.main.cancel_login = 0;
				startActivity(new Intent(this, ChangePINOld.class));
				finish();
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
		// The hardware back key takes the same route as options_back. Returning true consumes it,
		// so the default back handling does not also run.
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
