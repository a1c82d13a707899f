/*
 * Shows the big card image from shared state alone on the screen while the phone is held sideways.
 * Any configuration change, or Back, returns to SelectedCard through back(). onStop finishes the
 * screen, so it never stays in the back stack.
 */
package za.co.pelvarel.gui;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Window;
import android.widget.ImageView;

import com.symerex.vcc.MVCClientApplication;
import com.symerex.vcc.R;

/**
 * SelectedCard's card at full size, shown while the phone is held sideways. Turning it back or
 * Back returns to SelectedCard.
 */
public class CreateDisplayCardLong extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		try{
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			setContentView(R.layout.credit_card);
			ImageView cardImage = (ImageView) findViewById(R.id.card_slot);
			// temp_card_image_b must already be set; this screen builds no image of its own.
			cardImage.setImageBitmap(MVCClientApplication.main.temp_card_image_b);
			System.gc();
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

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// Any configuration change goes back, not only turning the phone upright.
		back();
		super.onConfigurationChanged(newConfig);
	}

	private void back() {
		startActivity(new Intent(this, SelectedCard.class));
		finish();
		System.gc();
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK){
			back();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
