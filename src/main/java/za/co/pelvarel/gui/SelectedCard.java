/*
 * Shows the card the user picked, using the small image when the screen is under 500 pixels high
 * and the big one otherwise, and routes its buttons to home, history, sending or cancelling.
 * Before opening the send or cancel screen it sets the shared send_state or cancel_state to 1;
 * SendCard reads send_state to come back here on back. The activity finishes on every exit and in
 * onStop, so it does not linger in the back stack.
 */
package za.co.pelvarel.gui;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;

import com.symerex.vcc.MVCClientApplication;
import com.symerex.vcc.R;

public class SelectedCard extends Activity implements View.OnClickListener {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		try{
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			setContentView(R.layout.a_selected_card);
			ImageView cardImage = (ImageView) findViewById(R.id.card_slot);
			if(MVCClientApplication.main.screen_height < 500){
				cardImage.setImageBitmap(MVCClientApplication.main.temp_card_image_s);
			}else{
				cardImage.setImageBitmap(MVCClientApplication.main.temp_card_image_b);
			}
			findViewById(R.id.options_home).setOnClickListener(this);
			findViewById(R.id.options_back).setOnClickListener(this);
			findViewById(R.id.cancel_c).setOnClickListener(this);
			findViewById(R.id.sendc).setOnClickListener(this);	
			System.gc();
		}catch(Exception e){
			// Any failure while building the screen closes the whole application.
			MVCClientApplication.closeApplication();
		}
	 	super.onCreate(savedInstanceState);
	}
	
	@Override
	protected void onStop() {
		finish();
		super.onStop();
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// A rotation or other configuration change replaces this screen with CreateDisplayCardLong
		// instead of recreating it.
		startActivity(new Intent(this, CreateDisplayCardLong.class));
		finish();
		System.gc();
		super.onConfigurationChanged(newConfig);
	}

	public void onClick(View v) {
		switch (v.getId()){
			case(R.id.options_home):
				startActivity(new Intent(this, ClientLaunch.class));
				finish();
				break;
			case(R.id.options_back):
				startActivity(new Intent(this, History.class));
				System.gc();
				finish();
				break;
			case(R.id.sendc):
				MVCClientApplication.main.send_state = 1;
				startActivity(new Intent(this, SendCard.class));
				finish();
				break;
			case(R.id.cancel_c):
				MVCClientApplication.main.cancel_state = 1;
				startActivity(new Intent(this, CancelCard.class));
				finish();
				break;
		}
	}
	
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK){
			// Back calls the application's pause before returning to History.
			MVCClientApplication.main.pause();
			startActivity(new Intent(this, History.class));
			finish();
			return true;
		}
	    return super.onKeyDown(keyCode, event);
	}
}
