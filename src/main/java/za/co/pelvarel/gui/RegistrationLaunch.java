/*
 * Entry screen of registration, offering the instructions or help. It publishes itself through the
 * static reg_launch so that a later screen can close it. Back finishes it and closes the whole
 * application.
 */
package za.co.pelvarel.gui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;

import com.symerex.vcc.MVCClientApplication;
import com.symerex.vcc.R;

public class RegistrationLaunch extends Activity implements View.OnClickListener{
	/**
	 * Holds the most recently created instance, set in onCreate. RegistrationConfirmPIN uses it to
	 * close this screen after activation; nothing here ever clears it.
	 */
	public static RegistrationLaunch reg_launch = null;
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
        try{ 
        	reg_launch = this;
        	requestWindowFeature(Window.FEATURE_NO_TITLE);
        	setContentView(R.layout.a_reg_launch);
        	findViewById(R.id.reg_act_but_lang_a).setOnClickListener(this);
    		findViewById(R.id.reg_act_but_help_a).setOnClickListener(this);
        } catch (Exception e){
        	MVCClientApplication.closeApplication();
        }
    	super.onCreate(savedInstanceState);
    }

   @Override
	protected void onStop() {
		// Finishing on stop means leaving for any other screen removes this one.
		finish();
		super.onStop();
	}
	public void onClick(View v) {
		switch (v.getId()) {	
			case R.id.reg_act_but_lang_a:
					startActivity(new Intent(this, RegistrationInstructions.class));
					finish();
			break;	
			case R.id.reg_act_but_help_a:
				// 0 tells help to return to this screen when it closes.
				MVCClientApplication.main.reg_help_from = 0;
				startActivity(new Intent(this, RegistrationHelp.class));
				finish();
			break;
		}
	}


	/**
	 * Lets other screens finish this activity through reg_launch.
	 */
	public void close(){
		finish();
	}


	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if ((keyCode == KeyEvent.KEYCODE_BACK)) {
			finish();
			MVCClientApplication.closeApplication();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	
}
