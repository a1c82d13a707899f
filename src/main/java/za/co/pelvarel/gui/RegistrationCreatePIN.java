/*
 * Lets the user choose a new PIN of 4 to 8 digits. Once it is valid, the PIN is stored in main.pin
 * and the flow moves on to RegistrationConfirmPIN. The confirm step can reopen this screen with
 * the extra "inv": 1 shows the too-short message and 2 the mismatch message, each with a shake on
 * the input. Invalid entries typed here are flagged in place without restarting the screen. Cancel
 * and Back go to PINBlocked or the instructions, depending on whether the API reports the PIN as
 * blocked.
 */
package za.co.pelvarel.gui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TableLayout;
import android.widget.TextView;

import com.symerex.vcc.MVCClientApplication;
import com.symerex.vcc.R;

import za.co.pelvarel.util.Utilities;

public class RegistrationCreatePIN extends Activity implements View.OnClickListener{
	EditText et = null;
	String input = "";
	/**
	 * Trimmed text from the last OK press; it is empty on a new instance.
	 */
	String real_input = "";
	@Override
	public void onCreate(Bundle savedInstanceState) {
        try{ 
        	requestWindowFeature(Window.FEATURE_NO_TITLE);
        	this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    		
        	setContentView(R.layout.a_reg_create_pin);
        	Animation shake = AnimationUtils.loadAnimation(this, R.anim.shake);
        	
        	et = (EditText)findViewById(R.id.reg_act_activation_code_input);
        	
        	switch (getIntent().getIntExtra("inv", 0)){
    			case 1: 
    				et.startAnimation(shake);
    				// onCreate always runs on a new instance, where real_input is still empty.
    				// This test therefore holds, and inv=1 shows the too-short message.
    				if (real_input.length() < 4){
    					real_input = "";
    					TextView tv = (TextView) findViewById(R.id.reg_create_pin_header);
    					tv.setTextColor(Color.RED);
    					tv.setText(Res.getRes("invalid_pin"));
        				
    					TextView tv1 = (TextView) findViewById(R.id.reg_create_pin_dig_total);
        				tv1.setText(Res.getRes("pin_too_short"));
        				tv1.setTextColor(Color.RED);
    				}
    			break;
    			case 2:
    				et.startAnimation(shake);
    				real_input = "";
    				TextView tv = (TextView) findViewById(R.id.reg_create_pin_header);
    				tv.setTextColor(Color.RED);
    				tv.setText(Res.getRes("invalid_pin"));
    				TextView tv1 = (TextView) findViewById(R.id.reg_create_pin_dig_total);
    				tv1.setText(Res.getRes("pin_do_not_match"));
    				tv1.setTextColor(Color.RED);
    				break;
    		}
    		
    		TableLayout tl = (TableLayout)findViewById(R.id.keypad);  		
    		tl.setVisibility(View.GONE);
    		// Phone keypad with the password variation, so the PIN is masked as typed.
    		et.setRawInputType(InputType.TYPE_CLASS_PHONE | InputType.TYPE_TEXT_VARIATION_PASSWORD);	
    		this.getWindow().setSoftInputMode(WindowManager.LayoutParams.
  	          SOFT_INPUT_STATE_ALWAYS_VISIBLE);
    		InputMethodManager mgr = (InputMethodManager)getSystemService
    		   (Context.INPUT_METHOD_SERVICE); 
    		mgr.showSoftInput(et, 0);
    		findViewById(R.id.ok_button).setOnClickListener(this);
    		findViewById(R.id.cancel_button).setOnClickListener(this);
        } catch (Resources.NotFoundException e){
        	MVCClientApplication.closeApplication();
        }
    	super.onCreate(savedInstanceState);
    }
    @Override
	protected void onStop() {
		finish();
		super.onStop();
	}
	public void onClick(View v) {
		switch (v.getId()) {	
			case R.id.ok_button:
				real_input = et.getText().toString().trim();
				// Example: "1234" and "12345678" pass. "123" and "123456789" fail on length, and
				// "12a4" fails the digit check.
				if (real_input.length() >= 4 
					&& real_input.length() <= 8
					&& Utilities.isDigitsOnly(real_input)){
					startActivity(new Intent(this, RegistrationConfirmPIN.class));
					// RegistrationConfirmPIN compares its input against this value.
					MVCClientApplication.main.pin = real_input;
					finish();
				} else {
					Animation shake = AnimationUtils.loadAnimation(this, R.anim.shake);
					et.startAnimation(shake);
					// Input of 9 or more characters, or containing non-digits, only shakes the
					// field. The red messages appear only for input shorter than 4.
					if (real_input.length() < 4){
						real_input = "";
						TextView tv = (TextView) findViewById(R.id.reg_create_pin_header);
						tv.setTextColor(Color.RED);
						tv.setText(Res.getRes("invalid_pin"));
        				
						TextView tv1 = (TextView) findViewById(R.id.reg_create_pin_dig_total);
        				tv1.setText(Res.getRes("pin_too_short"));
        				tv1.setTextColor(Color.RED);
					}
				}
			break;
			case R.id.cancel_button: 
				// A blocked PIN routes Cancel and Back to PINBlocked instead of the instructions.
				if (MVCClientApplication.vccApi.isPinBlocked()){
					startActivity(new Intent(this, PINBlocked.class));
				} else {
					startActivity(new Intent(this, RegistrationInstructions.class));
				}
				finish();
			break;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if ((keyCode == KeyEvent.KEYCODE_BACK)) {
			if (MVCClientApplication.vccApi.isPinBlocked()){
				startActivity(new Intent(this, PINBlocked.class));
			} else {
				startActivity(new Intent(this, RegistrationInstructions.class));
			}
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	
}
