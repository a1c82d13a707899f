/*
 * Asks for the PIN, checks it with the server and opens CheckBalance if it is accepted. OK checks
 * that the input has 4 to 8 digits, swaps the screen for a LoadingScreen and calls vccApi.login on
 * a worker thread. The result goes back to a Handler on the UI thread: 0 opens CheckBalance, 1
 * redraws the PIN form with the number of tries left. The shared cancel_login flag is set to 1 by
 * the loading screen's cancel button, and while it is set the handler ignores a result that
 * arrives late. options_state chooses whether cancel, Back and errors return to the normal or the
 * card options menu.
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

public class OptionsCheckBalPIN extends Activity implements OnClickListener  {

	/**
	 * Rebound in setIvalid, because that method rebuilds the layout and the old view is replaced.
	 */
	EditText et = null;
	InputMethodManager input_man = null;
	/**
	 * real_input holds the trimmed PIN and is read by the worker thread and stored as main.pin on
	 * success.
	 */
	String input = "", real_input = "";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {

		try
		{
			// Cleared on entry so a cancel from an earlier check does not make the handler drop
			// this screen's result.
			MVCClientApplication.main.cancel_login = 0;

			//remove title bar
			requestWindowFeature(Window.FEATURE_NO_TITLE);

			setContentView(R.layout.a_create_enter_pin);

			et = (EditText)findViewById(R.id.create_login_pin);
			input_man = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);

			
			TableLayout table_layout = (TableLayout)findViewById(R.id.keypad);
			// The on-screen keypad in the layout is hidden; the system soft keyboard is used
			// instead.
			table_layout.setVisibility(View.GONE);

			// Phone input class with the password variation gives a numeric keyboard with masked
			// characters.
			et.setRawInputType(InputType.TYPE_CLASS_PHONE | InputType.TYPE_TEXT_VARIATION_PASSWORD);
			
			// focus the login field and pop up the screen keyboard.
			this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
			InputMethodManager imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);		
			imm.showSoftInput(et, 0);

			findViewById(R.id.ok_button).setOnClickListener(this);
			findViewById(R.id.cancel_button).setOnClickListener(this);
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

		switch(v.getId())
		{ 
			case R.id.ok_button:
		
				// Example: " 12345 " trims to "12345", which has 5 digits and is checked; "123" or
				// "12a4" fail and the field shakes instead.
				real_input = et.getText().toString().trim();
				if((real_input.length() >= 4)&&(real_input.length() <= 8)&&(Utilities.isDigitsOnly(real_input)))
				{
					
					input_man.hideSoftInputFromWindow(et.getWindowToken(), 0);

					// The loading layout replaces this activity's content, and this activity is
					// passed as the cancel listener, so the loading screen's cancel button arrives
					// below as the cancel_mid_button case.
					new LoadingScreen("", Res.getRes("checking_pin"),this,this);		
					
					// Made on the UI thread, so handleMessage runs there even though the worker
					// thread sends the messages.
					final Handler hRefresh= new Handler() {
			            @Override
			            public void handleMessage( Message msg ) {
				        	 
				        	  // Any value other than 0 means the check was cancelled while it ran,
				        	  // so the result is dropped; every branch sets the flag back to 0.
				        	  switch(MVCClientApplication.main.cancel_login)
				        	  {
				        	  case 0:
				        		  
					        	  switch(msg.what)
					        	  {
					        	  case 0:
			            				Intent intent = new Intent(OptionsCheckBalPIN.this,CheckBalance.class);
			            				startActivity(intent);
				            			finish();
			            				MVCClientApplication.main.cancel_login = 0;
					        		  break;
					        	  case 1:
					        		  setIvalid();
					        		  MVCClientApplication.main.cancel_login = 0;
					        		  break;
					        	  default:
					        		  MVCClientApplication.main.cancel_login = 0;
					        		  break;
					        	  }
				        		  break;
				        	 default:
			        		  MVCClientApplication.main.cancel_login = 0;
			        		  break;				        		  
				        	  }
			            }
			        };

					new Thread(new Runnable() {
						   public void run() {
						     try 
						     {
						          // The network call runs off the UI thread; the PIN is stored
						          // before message 0 is sent, so CheckBalance can read it.
						          if(MVCClientApplication.vccApi.login(real_input))
						          {
						        	  MVCClientApplication.main.pin = real_input;
						        	  hRefresh.sendEmptyMessage( 0 );
						          }
						          else
						        	  hRefresh.sendEmptyMessage( 1 );

						     } catch (VCCApiException expection ) {
				      				
								// On an API error the worker thread itself opens the options menu
								// for options_state, lets the API handle the error and finishes
								// this screen; with any other options_state no menu is opened.
								switch(MVCClientApplication.main.options_state)
								{
								case 0:
									startActivity(new Intent(OptionsCheckBalPIN.this,OptionsNormal.class));
									break;
								case 1:
									startActivity(new Intent(OptionsCheckBalPIN.this,OptionsCard.class));
									break;
								}
						    	  
				      			MVCClientApplication.vccApi.handleError();
				      			finish();					     	 
								
						     }
						   }
						}).start();	
				}
				else
				{
					Animation shake = AnimationUtils.loadAnimation(this, R.anim.shake);
					et.startAnimation(shake);
				}		
				break;
				
			// This button exists only in the loading layout; setting cancel_login to 1 makes the
			// handler ignore the pending login result, and abortAction asks the API to stop it.
			case R.id.cancel_mid_button:
				MVCClientApplication.main.cancel_login = 1;

				switch(MVCClientApplication.main.options_state)
				{
				case 0:
					startActivity(new Intent(OptionsCheckBalPIN.this,OptionsNormal.class));
					break;
				case 1:
					startActivity(new Intent(OptionsCheckBalPIN.this,OptionsCard.class));
					break;
				}	
				MVCClientApplication.vccApi.abortAction();
				finish();
				break;
	
			case R.id.cancel_button:
				
				// Cancel on the PIN form closes the keyboard and returns to the options menu for
				// the current options_state.
				MVCClientApplication.main.cancel_login = 0;

				input_man.hideSoftInputFromWindow(et.getWindowToken(), 0);

				switch(MVCClientApplication.main.options_state)
				{
				case 0:
					startActivity(new Intent(OptionsCheckBalPIN.this,OptionsNormal.class));
					break;
				case 1:
					startActivity(new Intent(OptionsCheckBalPIN.this,OptionsCard.class));
					break;
				}									
				finish();
				
				break;
		}

	}
	
	/**
	 * With no tries left, goes to PINBlocked. Otherwise rebuilds the PIN form, because the loading
	 * screen replaced it, and finds the field again, sets up the keyboard and marks the header
	 * with the invalid-PIN message. The click listeners are set again because the new layout has
	 * new button views.
	 */
	private void setIvalid()
	{
		if(MVCClientApplication.vccApi.getRemainingPinTries() == 0)
		{
			startActivity(new Intent(OptionsCheckBalPIN.this,PINBlocked.class));
			finish();
		}
		else
		{
			setContentView(R.layout.a_create_enter_pin);

			et = (EditText)findViewById(R.id.create_login_pin);
			et.setRawInputType(InputType.TYPE_CLASS_PHONE | InputType.TYPE_TEXT_VARIATION_PASSWORD);
			et.setFocusable(true);
			et.requestFocus();
			
			this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
			InputMethodManager imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);		
			imm.showSoftInput(et, 0);
			
			input_man = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
			// Cleared so the next OK reads only what is typed into the new field.
			input = "";
			real_input = "";
		
			TextView tv = (TextView)findViewById(R.id.reg_create_pin_header);
			tv.setText(Res.getRes("invalid_pin"));
			tv.setTextColor(Color.RED);
			tv.setTextSize(24);
			
			RegCreatePinEnterPin tv2 = (RegCreatePinEnterPin)findViewById(R.id.reg_create_pin_enter_pin);
			String remain = Res.getRes("attempts_left");
			// The placeholder var_count in the text is replaced by the tries left, e.g. 2 puts "2"
			// where var_count was.
			remain = remain.replace("var_count",""+MVCClientApplication.vccApi.getRemainingPinTries());
			tv2.setText(remain);
			tv2.setTextColor(Color.RED);
			tv2.setTextSize(18);

			TableLayout table_layout = (TableLayout)findViewById(R.id.keypad);
			table_layout.setVisibility(View.GONE);

			et.setRawInputType(InputType.TYPE_CLASS_PHONE | InputType.TYPE_TEXT_VARIATION_PASSWORD);
			
			// focus the login field and pop up the screen keyboard.
			this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
			imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);		
			imm.showSoftInput(et, 0);

			findViewById(R.id.ok_button).setOnClickListener(this);
			findViewById(R.id.cancel_button).setOnClickListener(this);
		}
	}	
	
	public boolean onKeyDown(int key_code, KeyEvent key_event) {

		boolean rc = false;
		switch(key_code) {

		case KeyEvent.KEYCODE_BACK:

			// When cancel_login is not 0 the key is only consumed and nothing else happens.
			switch(MVCClientApplication.main.cancel_login)
			{
			case 0:
				// While the PIN is being checked, Back cancels the check as the loading screen's
				// cancel button does.
				View cancelButton = findViewById(R.id.cancel_mid_button);
				// The loading screen is showing, so Back cancels the running check through the
				// same handler as its cancel button.
				if(cancelButton != null)
				{
					cancelButton.performClick();
					break;
				}
				// Otherwise the PIN form is showing, and Back acts like its cancel button.
				input_man.hideSoftInputFromWindow(et.getWindowToken(), 0);

				switch(MVCClientApplication.main.options_state)
				{
				case 0:
					startActivity(new Intent(OptionsCheckBalPIN.this,OptionsNormal.class));
					break;
				case 1:
					startActivity(new Intent(OptionsCheckBalPIN.this,OptionsCard.class));
					break;
				}									
				finish();
			break; 
			}
			
			rc = true;
			break;

		default:
			rc = super.onKeyDown(key_code, key_event);
			break;
		}
		return rc;

	}	

}
