/*
 * Asks for the user's PIN before the history screen opens. The soft keyboard is forced up over a
 * hidden keypad, and OK checks the entry locally and then with the back end on a worker thread. A
 * Handler brings the result back to the UI thread: a match stores the PIN in the shared main state
 * and opens History, a refusal redraws the screen with the remaining tries, and zero tries opens
 * PINBlocked. The shared cancel_login flag lets a cancel during the check discard the pending
 * result.
 */
package za.co.pelvarel.gui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TableLayout;
import android.widget.TextView;

import com.melnelin.vcc.mobile.api.VCCApiException;
import com.symerex.vcc.MVCClientApplication;
import com.symerex.vcc.R;

import za.co.pelvarel.util.Utilities;
import za.co.pelvarel.widgets.textviews.RegCreatePinEnterPin;

public class HistoryEnterPin extends Activity implements OnClickListener {
	EditText et = null;
	InputMethodManager input_man = null;
	String input = "";
	/**
	 * Trimmed entry from the last OK press; the worker thread reads it and, on a successful login,
	 * it becomes the session PIN.
	 */
	String real_input = "";
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{ 
		try
		{
			// requestWindowFeature has to run before setContentView, so it leads the setup.
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			
			setContentView(R.layout.a_create_enter_pin);
			
			
			et = (EditText) findViewById(R.id.create_login_pin); 
			
			input_man = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
			// The layout's own keypad is hidden and the system keyboard is used instead, shown
			// straight away below.
			TableLayout num_pad = (TableLayout) this.findViewById(R.id.keypad);
			num_pad.setVisibility(View.GONE);
			et.setRawInputType(InputType.TYPE_CLASS_PHONE | InputType.TYPE_TEXT_VARIATION_PASSWORD);
			this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
			
			InputMethodManager imm = (InputMethodManager) this.getSystemService(INPUT_METHOD_SERVICE);
			imm.showSoftInput(et, 0);
			
			findViewById(R.id.ok_button).setOnClickListener(this);
			findViewById(R.id.cancel_button).setOnClickListener(this);
		}
		catch(Exception e)
		{
			// Any setup failure closes the whole application instead of leaving a half-built
			// screen.
			MVCClientApplication.closeApplication();
		}
		
		super.onCreate(savedInstanceState);
	}
	
	/*****************************/
	/* onStop			 		 */
	/*****************************/
	@Override
	protected void onStop()
	{		
		// Finishing on every stop means this screen never survives being covered or backgrounded,
		// so returning needs a new start and a new PIN entry.
		finish();
		super.onStop();
	}
	
	/*****************************/
	/* onClick					 */
	/*****************************/
	public void onClick(View arg0)
	{
		switch(arg0.getId())
		{
			case R.id.ok_button:
				real_input = et.getText().toString().trim();
				// Only 4 to 8 digits after trimming pass: " 1234 " passes as "1234", while "123"
				// or "12a4" just shake the field and send nothing.
				if((real_input.length() < 4) || (real_input.length() > 8)|| (Utilities.isDigitsOnly(real_input) == false) )
				{
					Animation shake = AnimationUtils.loadAnimation(this, R.anim.shake);
					et.startAnimation(shake);
				}
				else
				{
					
					// The keyboard is hidden before the loading screen takes over the window.
					input_man.hideSoftInputFromWindow(et.getWindowToken(), 0);

					
					//------------ Loading Screen ------*/
					new LoadingScreen("", Res.getRes("checking_pin"), this, this);
					
					/*----- handler for performing actions on the UI thread ----- */
					final Handler hRefresh = new Handler() {
						@Override 
						public void handleMessage(Message msg) {
							// A cancel_login of 1 means cancel_mid_button was pressed while the
							// check ran, so the result is dropped; each branch resets the flag to
							// 0 for the next check.
							switch(MVCClientApplication.main.cancel_login)
							{
								case 0:
									switch(msg.what) 
									{ 
										case 0:
										{
											startActivity(new Intent(HistoryEnterPin.this, History.class));
											finish();
											
											MVCClientApplication.main.cancel_login = 0;
										}
									break;
										
										case 1:
										{	
											setIvalid();
											
											MVCClientApplication.main.cancel_login = 0;
										}
										break;
										default:
											MVCClientApplication.main.cancel_login = 0;
									}
								break;
								default:
									MVCClientApplication.main.cancel_login = 0;
							}
						}
					};
					
					/*----- Create thread ----- */
					new Thread(new Runnable() 
					{
						@Override
						public void run() 
						{
							try
							{
								// Check the PIN with the back end
								if( MVCClientApplication.vccApi.login(real_input) == true )
								{	
									// Later screens log in with main.pin, as InitialCheckBalance
									// does, so it is stored only after the back end accepts it.
									MVCClientApplication.main.pin = real_input;
									
									hRefresh.sendEmptyMessage(0);
								}
								else
								{
									hRefresh.sendEmptyMessage(1);
								}
							}
							catch(VCCApiException e)
							{
								// Runs on the worker thread: options_state 0 returns to
								// OptionsNormal and 1 to OptionsCard, while any other value starts
								// nothing but still reports the error and finishes.
								switch(MVCClientApplication.main.options_state)
								{
									case 0:
										startActivity(new Intent(HistoryEnterPin.this, OptionsNormal.class));
										break;
									case 1:
										startActivity(new Intent(HistoryEnterPin.this, OptionsCard.class));
										break;
								}
								
								MVCClientApplication.vccApi.handleError();
								finish();
							}
						}
					}).start();
						
				}
				break;
			// Flags the cancel before aborting so the Handler discards whatever result the login
			// thread still posts.
			case R.id.cancel_mid_button:
				MVCClientApplication.main.cancel_login = 1;
				startActivity(new Intent(this, TransActivity.class));
				MVCClientApplication.vccApi.abortAction();
				finish();
				break;
			case R.id.cancel_button:
				input_man.hideSoftInputFromWindow(et.getWindowToken(), 0);
				
				startActivity(new Intent(this, TransActivity.class));
				
				finish();
				break;
		}
	}
	/*****************************/
	/* setIvalid			 	 */
	/*****************************/
	private void setIvalid() 
	{
		// Zero remaining tries sends the user to PINBlocked instead of letting them try again.
		if(MVCClientApplication.vccApi.getRemainingPinTries()==0)
		{
			startActivity(new Intent(this, PINBlocked.class));
			finish();
		}
		else
		{
			input = "";
			real_input = "";
			// setContentView builds a fresh view tree, so et, input_man and both button listeners
			// must be bound again or the new views would not respond.
			setContentView(R.layout.a_create_enter_pin); 
			
			et = (EditText) findViewById(R.id.create_login_pin); 
			
			et.setRawInputType(InputType.TYPE_CLASS_PHONE | InputType.TYPE_TEXT_VARIATION_PASSWORD);
			et.setFocusable(true);
            et.requestFocus();
			
            this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
            InputMethodManager imm = (InputMethodManager) this.getSystemService(INPUT_METHOD_SERVICE);
			imm.showSoftInput(et, 0);
			
			TextView tv = (TextView) findViewById(R.id.reg_create_pin_header);
			tv.setText(Res.getRes("invalid_pin"));
			tv.setTextColor(Color.RED);
			tv.setTextSize(24);
			
			RegCreatePinEnterPin tv2 = (RegCreatePinEnterPin) findViewById(R.id.reg_create_pin_enter_pin);
			String remain = Res.getRes("attempts_left");
			// The count replaces the var_count placeholder, so with 2 tries left the message
			// carries "2" where the placeholder stood.
			remain = remain.replace("var_count", "" + MVCClientApplication.vccApi.getRemainingPinTries() );
			tv2.setText(remain);
			tv2.setTextColor(Color.RED);
			tv2.setTextSize(18);
			
			
			
			input_man = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
			TableLayout num_pad = (TableLayout) this.findViewById(R.id.keypad);
			num_pad.setVisibility(View.GONE);
			et.setRawInputType(InputType.TYPE_CLASS_PHONE | InputType.TYPE_TEXT_VARIATION_PASSWORD);
			this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
			
			((InputMethodManager) this.getSystemService(INPUT_METHOD_SERVICE)).showSoftInput(et, 0);
			
			findViewById(R.id.ok_button).setOnClickListener(this);
			findViewById(R.id.cancel_button).setOnClickListener(this);
		}
	}
	
	/*****************************/
	/* onKeyDown				 */
	/*****************************/
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Back leaves for TransActivity, as cancel_button does, and is consumed so the default
		// back handling does not also run.
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			startActivity(new Intent(this, TransActivity.class));
			
			input_man.hideSoftInputFromWindow(et.getWindowToken(), 0);
			
			finish();
			return true;
		}
		
		return super.onKeyDown(keyCode, event);
	}

}
