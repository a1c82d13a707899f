/*
 * Collects the activation code from the phone keypad and checks it before moving on to PIN
 * creation. A failed check restarts this screen with the extra "inv" set to 1, which switches in
 * the invalid-code messages. The entered code is kept in the shared main object for later screens.
 * Cancel and Back both hide the keyboard and go to PINBlocked when the API reports a blocked PIN,
 * or to the instructions otherwise.
 */
package za.co.pelvarel.gui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TableLayout;
import android.widget.TextView;

import com.symerex.vcc.MVCClientApplication;
import com.symerex.vcc.R;

public class RegistrationActivationInput extends Activity implements View.OnClickListener{
	/**
	 * Code input field, set in onCreate and read by the OK, Cancel and Back handlers.
	 */
	EditText editbox = null;
	String input = "";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
        try{ 
        	requestWindowFeature(Window.FEATURE_NO_TITLE);
        	
        	setContentView(R.layout.a_reg_activation_input);
    		editbox = (EditText)findViewById(R.id.reg_act_activation_code_input);
    		
    		// "inv" picks the prompt. With 1, all three invalid-code lines are shown. Any other
    		// value, including a missing extra (read as 0), shows only the plain prompt in slot b.
    		switch (getIntent().getIntExtra("inv", 0)){
    			case 1: setInvalid();
    			break;
    			default:
    				TextView tv = (TextView) findViewById(R.id.invalid_slot_b);
    				tv.setText(Res.getRes("enter_act_code_here"));
    			break;
    		}
    		
    		// The keypad in the layout is hidden, and the system soft keyboard in phone mode is
    		// used instead.
    		TableLayout tl = (TableLayout)findViewById(R.id.keypad);  		
    		tl.setVisibility(View.GONE);
    		editbox.setRawInputType(InputType.TYPE_CLASS_PHONE);	
    		this.getWindow().setSoftInputMode(WindowManager.LayoutParams.
  	          SOFT_INPUT_STATE_ALWAYS_VISIBLE);
    		
    		InputMethodManager mgr = (InputMethodManager)getSystemService
    		   (Context.INPUT_METHOD_SERVICE); 
    		mgr.showSoftInput(editbox, 0); 	
    		
    		findViewById(R.id.ok_button).setOnClickListener(this);
    		findViewById(R.id.cancel_button).setOnClickListener(this);
    		
        } catch (Exception e){
        	MVCClientApplication.closeApplication();
        }
    	super.onCreate(savedInstanceState);
    }
    @Override
	protected void onStop() {
		// Finishing on stop means this screen never stays on the back stack once something covers
		// it.
		finish();
		super.onStop();
	}
    private final void setInvalid(){
    	TextView tv = (TextView) findViewById(R.id.invalid_slot_a);
		tv.setText(Res.getRes("invalid_activation_code"));
		TextView tv1 = (TextView) findViewById(R.id.invalid_slot_b);
		tv1.setText(Res.getRes("enter_the_activation_code"));
		TextView tv2 = (TextView) findViewById(R.id.invalid_slot_c);
		tv2.setText(Res.getRes("received_from_website"));
	}
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.ok_button:
				// Stored before validation, so a rejected code is still left in main.act_code.
				MVCClientApplication.main.act_code = editbox.getText().toString();
				// The code is accepted only if the API calls it valid, it differs (ignoring case)
				// from the trimmed registration code, and it is not "0". Example: with
				// registration code "1234 ", typing "1234" is rejected and the screen reloads with
				// inv=1.
				if (MVCClientApplication.vccApi.isValidActivationCode(MVCClientApplication.main.act_code)
				

					&& !MVCClientApplication.main.act_code.equalsIgnoreCase(MVCClientApplication.vccApi.getRegistrationCode().trim())
					&& !MVCClientApplication.main.act_code.equalsIgnoreCase("0")
					
					)
				{
					startActivity(new Intent(this, RegistrationCreatePIN.class));
				} 
				else {
					Intent act_intent = new Intent(this, RegistrationActivationInput.class);
					act_intent.putExtra("inv", 1);
					startActivity(act_intent);
				}
				// Both branches finish this instance, so a retry replaces it rather than stacking
				// a copy.
				finish();
			break;
			case R.id.cancel_button: 
				InputMethodManager imm = (InputMethodManager)getSystemService(
			      INPUT_METHOD_SERVICE);
				// The keyboard was forced visible in onCreate, so it is hidden explicitly before
				// leaving.
				imm.hideSoftInputFromWindow(editbox.getWindowToken(), 0);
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
		// Uses the same routing as the Cancel button, so both exits lead to the same place.
		if ((keyCode == KeyEvent.KEYCODE_BACK)) {
			InputMethodManager imm = (InputMethodManager)getSystemService(
			      INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(editbox.getWindowToken(), 0);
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
