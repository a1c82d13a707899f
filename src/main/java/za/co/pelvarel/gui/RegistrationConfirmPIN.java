/*
 * Asks for the new PIN a second time. When it matches main.pin, the API is activated on a
 * background thread with that PIN and the stored activation code. During activation load_state is
 * 1 and a loading screen is shown, and Back aborts the action instead of returning to PIN
 * creation. Success opens the initial balance check and closes the launch screen through its
 * static reference, while an API error returns to activation-code entry. A mismatch or bad length
 * goes back to RegistrationCreatePIN with an "inv" code naming the failure.
 */
package za.co.pelvarel.gui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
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

import com.melnelin.vcc.mobile.api.Errors;
import com.melnelin.vcc.mobile.api.VCCApiException;
import com.symerex.vcc.MVCClientApplication;
import com.symerex.vcc.R;

import za.co.pelvarel.util.Utilities;

public class RegistrationConfirmPIN extends Activity implements View.OnClickListener{
	EditText et = null;
	/**
	 * 0 while waiting for input and 1 once activation has started. onKeyDown reads it to choose
	 * between closeMe and cancel.
	 */
	private int load_state = 0;
	String input = "";
	String real_input = "";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
        try{ 
        	requestWindowFeature(Window.FEATURE_NO_TITLE);
        	this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        	setContentView(R.layout.a_confirm_pin);
        	// Only inv=1 is handled here; it shows the mismatch message in large red text. Any
        	// other value keeps the layout's default text.
        	switch (getIntent().getIntExtra("inv", 0)){
    			case 1: 
    				TextView tv = (TextView) findViewById(R.id.reg_create_pin_header);
    				tv.setText(Res.getRes("invalid_pin"));
    				TextView tv1 = (TextView) findViewById(R.id.reg_create_pin_dig_total);
    				tv1.setText(Res.getRes("pin_do_not_match"));
    				tv1.setTextColor(Color.RED);
    				tv1.setTextSize(24);
    			break;
    		}
        	et = (EditText)findViewById(R.id.reg_act_activation_code_input);
    		TableLayout tl = (TableLayout)findViewById(R.id.keypad);  		
    		tl.setVisibility(View.GONE);
    		// Phone keypad combined with the password variation, so the digits are masked as
    		// typed.
    		et.setRawInputType(InputType.TYPE_CLASS_PHONE | InputType.TYPE_TEXT_VARIATION_PASSWORD);	
    		this.getWindow().setSoftInputMode(WindowManager.LayoutParams.
  	          SOFT_INPUT_STATE_ALWAYS_VISIBLE);
    		InputMethodManager mgr = (InputMethodManager)getSystemService
    		   (Context.INPUT_METHOD_SERVICE); 
    		mgr.showSoftInput(et, 0);
    		findViewById(R.id.ok_button).setOnClickListener(this);
    		findViewById(R.id.cancel_button).setOnClickListener(this);
    		load();
        } catch (Exception e){
        	MVCClientApplication.closeApplication();
        }
    	super.onCreate(savedInstanceState);
    }
    @Override
	protected void onStop() {
		finish();
		super.onStop();
	}
    private void load(){
    	real_input = "";
    }
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.ok_button :
				InputMethodManager imm = (InputMethodManager)getSystemService(
				      INPUT_METHOD_SERVICE);
				real_input = et.getText().toString().trim();
				// All four checks must pass: 4 to 8 characters after trimming, equal to main.pin,
				// and digits only. Example: with main.pin "12345", the input " 12345 " passes once
				// trimmed.
				if (real_input.length() >= 4 
					&& real_input.length() <= 8
					&& MVCClientApplication.main.pin.equals(real_input)
					&& Utilities.isDigitsOnly(real_input)){
					
					// Set before the thread starts, so a Back press during activation goes to
					// cancel.
					load_state = 1;
					imm.hideSoftInputFromWindow(et.getWindowToken(), 0);
					new LoadingScreen("",
					Res.getRes("activating"), this,this);
					new Thread(new Runnable() {
						public void run() {
							try {
								// Runs on this worker thread. If it throws VCCApiException, the
								// API's stored error code decides where to go next.
								MVCClientApplication.vccApi.activateAPI(real_input,MVCClientApplication.main.act_code);
								startActivity(new Intent(RegistrationConfirmPIN.this, InitialCheckBalance.class));
								try{
									// Any failure here is ignored so that activation still ends by
									// finishing this screen.
									RegistrationLaunch.reg_launch.close();
								}catch (Exception e){
									
								}
								finish();
							} catch (VCCApiException e) {
								switch(MVCClientApplication.vccApi.getError()){
									// activation code rejected: ask for it again
									case Errors.INVALID_ACTIVATION_CODE :
										Intent act_intent = new Intent(RegistrationConfirmPIN.this, RegistrationActivationInput.class);
										act_intent.putExtra("inv", 1);
										startActivity(act_intent);
										finish();
									break;
								default:
									// Other errors reopen activation-code entry without the
									// invalid flag and let the API handle the error.
									startActivity(new Intent(RegistrationConfirmPIN.this, RegistrationActivationInput.class));
									MVCClientApplication.vccApi.handleError();
									finish();
									break;
								}
							}
						}
					}).start();
				}else {
					// The extra tells the create screen which error to show. Example: with
					// main.pin "1234", input "12" gives inv=1 (too short) and "5678" gives inv=2
					// (mismatch). This screen is not finished here; onStop finishes it once the
					// new screen covers it.
					Intent act_intent = new Intent(this, RegistrationCreatePIN.class);
					if (!MVCClientApplication.main.pin.equals(real_input) && real_input.length()>=4){
						act_intent.putExtra("inv", 2);
					} else if (real_input.length()<4){
						act_intent.putExtra("inv", 1);
					}
					startActivity(act_intent);
					
				}
			break;
			case R.id.cancel_mid_button:
				cancel();
			break;			
			case R.id.cancel_button :
				closeMe();
			break;
			
		}
	}
	public void closeMe(){
		startActivity(new Intent(this, RegistrationCreatePIN.class));
		finish();
		System.gc();
	}
	private void cancel()
	{
		// Returns to activation-code entry, resets load_state and asks the API to abort the
		// activation in progress.
		startActivity(new Intent(this, RegistrationActivationInput.class));
		this.load_state = 0;
		MVCClientApplication.vccApi.abortAction();
		finish();
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if ((keyCode == KeyEvent.KEYCODE_BACK)) {
			// Back is always consumed, whichever state is active.
			switch(load_state){
				case 0:
					this.closeMe();
					break;
				case 1:
					cancel();
					break;
			}
			
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
