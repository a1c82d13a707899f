/*
 * Lets the user choose how to send the current card, by MMS, SMS or email, and shows the card
 * image sized to the screen height. Back navigation, from the key or the on-screen button, follows
 * the shared send_state: 0 returns to OptionsCard and 1 to SelectedCard. MMS and SMS also record
 * send_mode as 0 or 1 and clear the shared num_to_send before their screen opens; email sets
 * neither. Every path finishes this activity, as does onStop.
 */
package za.co.pelvarel.gui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import com.symerex.vcc.MVCClientApplication;
import com.symerex.vcc.R;

public class SendCard extends Activity implements View.OnClickListener {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		try{
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			// Keeps the soft keyboard hidden when the screen opens.
			this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
			setContentView(R.layout.a_send_card);
			ImageView cardImage = (ImageView) findViewById(R.id.card_slot);
			if(MVCClientApplication.main.screen_height < 500){
				cardImage.setImageBitmap(MVCClientApplication.main.temp_card_image_s);
			}else{
				cardImage.setImageBitmap(MVCClientApplication.main.temp_card_image_b);
			}
			findViewById(R.id.mms_but).setOnClickListener(this);
			findViewById(R.id.sms_but).setOnClickListener(this);
			findViewById(R.id.email_but).setOnClickListener(this);
			findViewById(R.id.options_home).setOnClickListener(this);
			findViewById(R.id.options_back).setOnClickListener(this);
		}catch(Exception e){
			MVCClientApplication.closeApplication();
		}
		super.onCreate(savedInstanceState);
	}
	
	@Override
	protected void onStop() {
		finish();
		super.onStop();
	}
	
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK){
			MVCClientApplication.main.pause();
			// A send_state other than 0 or 1 opens no screen, but this activity still finishes.
			switch(MVCClientApplication.main.send_state){
				case(0):
					startActivity(new Intent(this, OptionsCard.class));
					break;
				case(1):
					startActivity(new Intent(this, SelectedCard.class));
					break;
			}
			finish();
			return true;
		}
	    return super.onKeyDown(keyCode, event);
	}
	
	public void onClick(View v) {
		switch (v.getId()){
			case(R.id.options_back):
				switch(MVCClientApplication.main.send_state){
					case(0):
						startActivity(new Intent(this, OptionsCard.class));
						break;
					case(1):
						startActivity(new Intent(this, SelectedCard.class));
						break;
				}
				finish();
				break;
			case(R.id.options_home):
				startActivity(new Intent(this, ClientLaunch.class));
				finish();
				break;
			case(R.id.mms_but):
				MVCClientApplication.main.send_mode  = 0;
				// The shared recipient is reset before each MMS or SMS screen opens, so a number
				// from an earlier send is not carried over.
				MVCClientApplication.main.num_to_send = "";
				startActivity(new Intent(this, SendCardMMS.class));
				finish();
				break;
			case(R.id.sms_but):
				MVCClientApplication.main.send_mode = 1;
				MVCClientApplication.main.num_to_send = "";
				startActivity(new Intent(this, SendCardSMS.class));
				finish();
				break;
			case(R.id.email_but):
				startActivity(new Intent(this, SendCardEmail.class));
				finish();
				break;
			default:
				break;
		}
	}

}
