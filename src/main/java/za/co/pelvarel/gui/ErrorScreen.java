/*
 * Shows the code kept in main.error_code beneath a general error message. Nothing is opened from
 * here: OK, Back and onStop only finish the screen, which uncovers whatever the failing screen
 * started before it.
 */
package za.co.pelvarel.gui;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.TextView;

import com.symerex.vcc.MVCClientApplication;
import com.symerex.vcc.R;

/**
 * Shows the error recorded in main.error_code. The screen that failed has already opened the
 * screen to return to, so OK and Back only close this one.
 */
public class ErrorScreen extends Activity implements OnClickListener {

	@Override
	public void onCreate(Bundle savedInstanceState) {

		try
		{
			//remove title bar
			requestWindowFeature(Window.FEATURE_NO_TITLE);

			setContentView(R.layout.error_screen);

			TextView tv = (TextView)findViewById(R.id.err_t);
			tv.setText(Res.getRes("error_occurred"));

			tv = (TextView)findViewById(R.id.error_code);
			// The label and the code are joined with a space, so a code of 12 shows as the label,
			// a space and 12.
			tv.setText(Res.getRes("error_code") + " " + MVCClientApplication.main.error_code);

			findViewById(R.id.ok_button).setOnClickListener(this);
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
		// Finishing on stop keeps an old error from appearing again when the app returns.
		finish();
		super.onStop();
	}

	public void onClick(View v) {

		switch(v.getId())
		{
			case R.id.ok_button:
				finish();
				break;
		}
	}

	public boolean onKeyDown(int key_code, KeyEvent key_event) {

		if(key_code == KeyEvent.KEYCODE_BACK)
		{
			finish();
			return true;
		}
		return super.onKeyDown(key_code, key_event);
	}
}
