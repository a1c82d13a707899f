/*
 * Launcher activity that boots the client. On create and on restart it hides the window bars,
 * loads saved preferences and resources, and scales the background to the screen. It then builds
 * the VCCApi from the stored host and port and opens the main, PIN-blocked or registration screen
 * according to the account state. Any failure closes the activity. Other screens reach its public
 * state through the static main reference, and it forwards VCCEventHandler calls to vccApi.
 */
package com.symerex.vcc;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.melnelin.vcc.mobile.api.VCCApiException;
import com.melnelin.vcc.mobile.api.VCCEventHandler;

import java.io.FileOutputStream;

import za.co.pelvarel.backend.Preferences;
import za.co.pelvarel.backend.VCCApi;
import za.co.pelvarel.gui.ClientLaunch;
import za.co.pelvarel.gui.ErrorScreen;
import za.co.pelvarel.gui.History;
import za.co.pelvarel.gui.PINBlocked;
import za.co.pelvarel.gui.RegistrationLaunch;
import za.co.pelvarel.gui.Res;
import za.co.pelvarel.util.XMLData;

public class MVCClientApplication extends Activity implements VCCEventHandler {

	/**
	 * Set at the start of startApplication and null until then; closeApplication reaches the
	 * activity through it.
	 */
	public static MVCClientApplication main = null;
	public Preferences pref = null;
	public XMLData xml_data = null;
	public static ClientLaunch client = null;
	public static History hist = null;
	/**
	 * Rebuilt on every start and restart; getVersion and handle dereference it, so they need
	 * startApplication to have succeeded.
	 */
	public static VCCApi vccApi = null;
	public byte cancel_login = 0;
	public Bitmap background_image;
	public Bitmap picker_image;
	/**
	 * Default text shown until real values are loaded.
	 */
	public String act_code = "", pin = "", old_pin = "", loading_a = "...",
			loading_b = "...", cur_balance = "$0.00", regCode = "",
			tel_number = "0", sent_bal = "$0.00", num_to_send = "";
	public int balance = 0, balance_threshold = 20, screen_height, screen_width,
			error_code = 0, item_index = 0, load_funds_screen = 0;
	public byte load_funds_init = 0, view_card_orientation = 0,
			options_state = 0, send_state = 0, cancel_state = 0, send_mode = 0, reg_help_from = 0,
			sms_state = 0;

	public Bitmap temp_card_image_b, temp_card_image_s;

	public byte sms_sent = 0;
	public byte cancel_card = 0;

	public byte screen_choice = 0;
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {

		// Runs before super.onCreate so that requestWindowFeature comes before any content is set,
		// as Android requires.
		startApplication();
		super.onCreate(savedInstanceState);
	} // public void onCreate(Bundle savedInstanceState)

	/**
	 * Writes temp_card_image_b as a quality-100 JPEG into the private file vc.jpg. The bitmap must
	 * already be set, and any failure is only printed.
	 */
	public void buildMMSBitmap() {
		try {
			FileOutputStream fos = this.openFileOutput("vc.jpg",
					Context.MODE_PRIVATE);
			temp_card_image_b.compress(Bitmap.CompressFormat.JPEG, 100, fos);
			fos.close();
		} // try
		catch (Exception ex) {
			ex.printStackTrace();
		} // catch (Exception ex)

	} // public void buildMMSBitmap()

	public static void closeApplication() {

		// Finishes whichever activity main last pointed to.
		main.finish();
		System.gc();
	} // public static void closeApplication()

	@Override
	protected void onRestart() {

		// Reruns the whole startup, so preferences and VCCApi are rebuilt and a screen opens again
		// each time the activity returns.
		startApplication();
		super.onRestart();
	} // protected void onRestart()

	/**
	 * Blocks the calling thread for 100 ms.
	 */
	public void pause() {

		try {
			Thread.sleep(100);
		}// try
		catch (InterruptedException ex) {
			ex.printStackTrace();
		} // catch (InterruptedException ex)

	} // pause()

	private void startApplication() {

		try { // Program startup

			/****************************************************
			 * 
			 * Start application
			 * 
			 ***************************************************/
			main = this;

			try { // Remove all bars
				requestWindowFeature(Window.FEATURE_NO_TITLE);
				getWindow().setFlags(
						WindowManager.LayoutParams.FLAG_FULLSCREEN,
						WindowManager.LayoutParams.FLAG_FULLSCREEN);
			} // try
			catch (Exception ex) {
				// Ignore error
			} // catch (Exception ex)

			/****************************************************
			 * 
			 * Load all existing saved preferences
			 * 
			 ***************************************************/

			pref = new Preferences();
			// Writes the version only when isUpdated reports true, and always before readData.
			if (pref.isUpdated())
				pref.writeVersion();
			pref.readData();

			/****************************************************
			 * 
			 * Check all resources available
			 * 
			 ***************************************************/

			Res.checkResInit();

			/****************************************************
			 * 
			 * Load all pre-defined xml data
			 * 
			 ***************************************************/

			Res.getRes("set_up_xml");

			/****************************************************
			 * 
			 * Setup screen dimensions
			 * 
			 ***************************************************/
			DisplayMetrics metrics = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(metrics);
			screen_width = metrics.widthPixels;
			screen_height = metrics.heightPixels;

			/****************************************************
			 * 
			 * Setup image sizes
			 * 
			 ***************************************************/
			background_image = Res.getImage("bg");
			// Scales to the display size read just above, so the metrics must be fetched first.
			background_image = Bitmap.createScaledBitmap(background_image,
					screen_width, screen_height, true); // Make bg screen sized
			if (screen_height < 400) {
				picker_image = BitmapFactory.decodeResource(getResources(),
						R.drawable.picker);

			}// if (screen_height < 400)
			else {
				picker_image = BitmapFactory.decodeResource(getResources(),
						R.drawable.picker);
			} // else
			/*****************************************************
			 * 
			 * Check and activate VCC
			 * 
			 ***************************************************/
			try {

				vccApi = new VCCApi("Android03", pref.host, pref.port, 20000, this,this  );

				regCode = vccApi.getRegistrationCode();
				TelephonyManager telMgr = (TelephonyManager) this
						.getSystemService(TELEPHONY_SERVICE);
				// getLine1Number may return null, which replaces the "0" default.
				tel_number = telMgr.getLine1Number();

				System.gc();

				// If you are activated skip registration
				if (vccApi.isActivated()) {
					startActivity(new Intent(this, ClientLaunch.class));
				} else if (vccApi.isPinBlocked()) {
					startActivity(new Intent(this, PINBlocked.class));
				} // else if (vccApi.isPinBlocked())
				else {
					startActivity(new Intent(this, RegistrationLaunch.class));
				} // else

			} // try
			catch (VCCApiException e) {
				e.printStackTrace();
				// A VCCApi failure closes the activity instead of opening any screen.
				closeApplication();

			} // catch (VCCApiException e)

		} // try
		catch (Exception ex) { // Error starting program, close properly

			ex.printStackTrace();
			closeApplication();
		} // catch (Exception ex)

	} // private void startApplication()

	public Context getContext() {
		return this;
	}

	public void openErrorScreen() {
		startActivity(new Intent(this, ErrorScreen.class));
	}

	public void openPinBlocked() {
		startActivity(new Intent(this, PINBlocked.class));
		// client must already refer to a ClientLaunch, or this throws NullPointerException after
		// the new screen has started.
		client.closeMe();
	}

	/**
	 * Inflates without a parent, so layout parameters on the root tag are not applied.
	 */
	public View getView(int resource) {

		return MVCClientApplication.this.getLayoutInflater().inflate(resource,
				null);
	} // public View getView(int resource)

	@Override
	public int getVersion(int i) {
		return vccApi.getVersion(i);
	}

	@Override
	public void handle(int code, Object eventData) {
		 // Passes every event straight to vccApi.
		 vccApi.handle(code,eventData);	
	}

	/**
	 * Uses the application context, so every caller gets the same private store, myvcpaypref.
	 */
	public SharedPreferences getRecordFile() {

		return MVCClientApplication.this.getApplicationContext()
				.getSharedPreferences("myvcpaypref", Context.MODE_PRIVATE);
	}

}
