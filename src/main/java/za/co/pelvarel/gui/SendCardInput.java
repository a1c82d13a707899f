/*
 * Collects a recipient phone number with the on-screen keyboard forced open, stores it in
 * MVCClientApplication.main.num_to_send, and hands control back to the MMS or SMS send screen
 * chosen by main.send_mode. OK stores the trimmed entry, Cancel clears it, and Back leaves it
 * unchanged. Every path starts a send screen and finishes this one, and onStop also finishes it,
 * so it never stays on the back stack.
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
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TableLayout;

import com.symerex.vcc.MVCClientApplication;
import com.symerex.vcc.R;

public class SendCardInput extends Activity implements View.OnClickListener
{
	EditText et=null;
	InputMethodManager imm = null;
	String input = "";	

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {        
        super.onCreate(savedInstanceState);
        try
        {

	        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
	        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
			this.setContentView(R.layout.a_send_card_input);
	        et = (EditText)findViewById(R.id.recipient_number);
			
			imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
	        
	        TableLayout rl = (TableLayout)findViewById(R.id.keypad);
	        // The layout's own keypad table is hidden, so entry goes through the system keyboard
	        // requested below.
	        rl.setVisibility(View.GONE);
	        
	        // Sets the keyboard to the phone class, with the password variation bit, without
	        // changing how the typed text is displayed.
	        et.setRawInputType(InputType.TYPE_CLASS_PHONE | InputType.TYPE_TEXT_VARIATION_PASSWORD);
	        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        	((InputMethodManager)getSystemService(INPUT_METHOD_SERVICE)).showSoftInput(et, 0);
	        
	        findViewById(R.id.ok_button).setOnClickListener(this);
	        findViewById(R.id.cancel_button).setOnClickListener(this);
        }
        catch(Exception e)
        {
        	// Any failure while building the screen closes the whole application instead of
        	// leaving a partly built screen.
        	MVCClientApplication.closeApplication();
        }
    }	

    
	@Override
	protected void onStop() 
	{
		this.finish();
		super.onStop();
	}
	
	@Override
	public void onClick(View v) 
	{
		switch(v.getId())
		{
		case R.id.ok_button:
		{			
			// Needs at least 10 characters. The length is measured before trimming, so surrounding
			// spaces count. Shorter input shakes the field and stays on this screen.
			if(et.getText().toString().length()>=10)
			{
				imm.hideSoftInputFromWindow(et.getWindowToken(), 0);
				MVCClientApplication.main.num_to_send = et.getText().toString().trim();
				// A send_mode of 0 returns to the MMS screen and 1 returns to the SMS screen. Any
				// other value starts nothing, but this activity still finishes.
				switch(MVCClientApplication.main.send_mode )
				{
					case 0:
						startActivity(new Intent(SendCardInput.this, SendCardMMS.class));
						break;
					case 1:
						startActivity(new Intent(SendCardInput.this, SendCardSMS.class));
						break;
				}
				finish();
			}
			else
			{
				Animation shake = AnimationUtils.loadAnimation(this, R.anim.shake);
				et.startAnimation(shake);				
			}
			break;
		}
		case R.id.cancel_button:
		{
			// Cancel clears the number, so the send screen opens with an empty recipient field.
			MVCClientApplication.main.num_to_send = "";
			switch(MVCClientApplication.main.send_mode )
			{
				case 0:
					startActivity(new Intent(SendCardInput.this, SendCardMMS.class));
					break;
				case 1:
					startActivity(new Intent(SendCardInput.this, SendCardSMS.class));
					break;
			}
			finish();
			break;
		}
		}
	}
	

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) 
    {
    	boolean retBool = false;
    	
		if(keyCode == KeyEvent.KEYCODE_BACK)
		{
			// Back calls main.pause() and, unlike Cancel, keeps the current num_to_send. Returning
			// true consumes the key, so the default back handling does not also run.
			MVCClientApplication.main.pause();
			switch(MVCClientApplication.main.send_mode )
			{
				case 0:
					startActivity(new Intent(SendCardInput.this, SendCardMMS.class));
					break;
				case 1:
					startActivity(new Intent(SendCardInput.this, SendCardSMS.class));
					break;
			}
			finish();
			retBool = true;	
		}	
		else
		{		
			retBool = super.onKeyDown(keyCode, event);		
		}

		return retBool;
    }    
}
