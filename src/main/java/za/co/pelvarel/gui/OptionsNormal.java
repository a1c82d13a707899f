/*
 * Normal options menu: a smaller set of the card menu's buttons, without send card and cancel
 * card. Every click sets the shared options_state to 0, so help and PIN screens opened from here
 * return to this menu. Each button opens its screen or ClientLaunch and finishes this one. onStop
 * also finishes the menu whenever it is hidden.
 */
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

public class OptionsNormal extends Activity implements OnClickListener  {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// onCreate is called on the superclass both here and again at the end of this method.
		super.onCreate(savedInstanceState);
		
		try
		{
			//remove title bar
			requestWindowFeature(Window.FEATURE_NO_TITLE);

			setContentView(R.layout.a_options_menu_n);
		
			findViewById(R.id.options_check_bal).setOnClickListener(this);
			findViewById(R.id.options_load_funds).setOnClickListener(this);
			findViewById(R.id.options_last_trans).setOnClickListener(this);
			findViewById(R.id.options_settings).setOnClickListener(this);
			findViewById(R.id.options_about).setOnClickListener(this);
			findViewById(R.id.options_back).setOnClickListener(this);
			findViewById(R.id.options_home).setOnClickListener(this);
			findViewById(R.id.options_help).setOnClickListener(this);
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

	
	public void onClick(View v) {

		// Set for every button before the switch, which is why OptionsHelp and OptionsCheckBalPIN
		// route back to this menu.
		MVCClientApplication.main.options_state = 0;
		
		switch(v.getId())
		{ 
			case R.id.options_back:
				
				
				// Back and Home both open ClientLaunch and differ only by button.
				Intent intent_options = new Intent(this,ClientLaunch.class);
				this.startActivity(intent_options);				
				finish();
			break;
		
			case R.id.options_home:
				
				Intent intent_options2 = new Intent(this,ClientLaunch.class);
				this.startActivity(intent_options2);
				
				finish();
			break;
			
			case R.id.options_help:
				Intent intent_options3 = new Intent(this,OptionsHelp.class);
				startActivity(intent_options3);
				finish();
				break;
					
			case R.id.options_check_bal:
				// Cleared so a cancel left over from an earlier PIN check does not make the next
				// check drop its result.
				MVCClientApplication.main.cancel_login = 0;
				Intent intent_options6 = new Intent(this,CheckBalance.class);
				startActivity(intent_options6);
				finish();
			break;
			
			case R.id.options_load_funds:
				Intent intent_options7 = new Intent(this,LoadFunds.class);
				startActivity(intent_options7);
				finish();
			break;
			
			case R.id.options_last_trans:
				Intent intent_options8 = new Intent(this,TransActivity.class);
				startActivity(intent_options8);
				finish();
			break;
			
			case R.id.options_settings:
				// Settings also starts with cancel_login cleared.
				MVCClientApplication.main.cancel_login = 0;
				Intent intent_options9 = new Intent(this,Settings.class);
				startActivity(intent_options9);
				finish();
			break;
			
			case R.id.options_about:
				Intent intent_options10 = new Intent(this,About.class);
				startActivity(intent_options10);
				finish();
			break;
		}		

	}

	/**
	 * The Back key opens ClientLaunch and is consumed; it does not touch options_state, which
	 * stays at whatever it was before.
	 */
	public boolean onKeyDown(int key_code, KeyEvent key_event) {

		boolean rc = false;
		switch(key_code) {

		case KeyEvent.KEYCODE_BACK:
			
			Intent intent = new Intent(this,ClientLaunch.class);
			this.startActivity(intent);			
			
			finish();
			rc = true;
			break;

		default:
			rc = super.onKeyDown(key_code, key_event);
			break;
		}
		return rc;

	}

}
