/*
 * Builds the load-funds menu from up to five configurable button labels, choosing the layout that
 * has room for exactly as many buttons as there are labels set to something other than "tba". Each
 * label button saves its view id in the shared main state and opens LoadFundsSub, which reads that
 * id to know which option was chosen. The back, home and help buttons leave for the options
 * screen, ClientLaunch or LoadFundsHelp. Every exit finishes this activity, and onStop finishes it
 * too.
 */
package za.co.pelvarel.gui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;

import com.symerex.vcc.MVCClientApplication;
import com.symerex.vcc.R;

public class LoadFunds extends Activity implements OnClickListener 
{
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{ 
		try
		{
			// Clears the flag InitialCheckBalance sets to 1 when its balance check returns false,
			// which is what sends the user here.
			MVCClientApplication.main.load_funds_init = 0;
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			int button_total = 0;
			
			// A label counts only if its text is not the literal "tba"; for example, with b1, b2
			// and b4 set, button_total is 3.
			if( Res.getRes("load_funds_b1").equals("tba") == false)
				button_total++;
			if( Res.getRes("load_funds_b2").equals("tba") == false)
				button_total++;
			if( Res.getRes("load_funds_b3").equals("tba") == false)
				button_total++;
			if( Res.getRes("load_funds_b4").equals("tba") == false)
				button_total++;
			if( Res.getRes("load_funds_b5").equals("tba") == false)
				button_total++;
			
			// Labels are read from b1 up to b{button_total} in order, whichever keys were counted;
			// in the example above, the layout with three buttons shows b1, b2 and b3. A total of
			// 0 matches no case and sets no layout.
			switch(button_total)
			{
				case 1:
				{
					setContentView(R.layout.a_load_funds_1);
					Button button = (Button) findViewById(R.id.load_funds_button_1);
					button.setText(Res.getRes("load_funds_b1"));
					button.setOnClickListener(this);
				}
				break;
				case 2:
				{
					setContentView(R.layout.a_load_funds_2);
					Button button = (Button) findViewById(R.id.load_funds_button_1);
					button.setText(Res.getRes("load_funds_b1"));
					button.setOnClickListener(this);
					
					Button button1 = (Button) findViewById(R.id.load_funds_button_2);
					button1.setText(Res.getRes("load_funds_b2"));
					button1.setOnClickListener(this);
				}
				break;
				case 3:
				{
					setContentView(R.layout.a_load_funds_3);
					Button button = (Button) findViewById(R.id.load_funds_button_1);
					button.setText(Res.getRes("load_funds_b1"));
					button.setOnClickListener(this);
					
					Button button1 = (Button) findViewById(R.id.load_funds_button_2);
					button1.setText(Res.getRes("load_funds_b2"));
					button1.setOnClickListener(this);
					
					Button button2 = (Button) findViewById(R.id.load_funds_button_3);
					button2.setText(Res.getRes("load_funds_b3"));
					button2.setOnClickListener(this);
				}
				break;
				case 4:
				{
					setContentView(R.layout.a_load_funds_4);
					Button button = (Button) findViewById(R.id.load_funds_button_1);
					button.setText(Res.getRes("load_funds_b1"));
					button.setOnClickListener(this);
					
					Button button1 = (Button) findViewById(R.id.load_funds_button_2);
					button1.setText(Res.getRes("load_funds_b2"));
					button1.setOnClickListener(this);
					
					Button button2 = (Button) findViewById(R.id.load_funds_button_3);
					button2.setText(Res.getRes("load_funds_b3"));
					button2.setOnClickListener(this);
					
					Button button3 = (Button) findViewById(R.id.load_funds_button_4);
					button3.setText(Res.getRes("load_funds_b4"));
					button3.setOnClickListener(this);
				}
				break;
				case 5:
				{
					setContentView(R.layout.a_load_funds_5);
					Button button = (Button) findViewById(R.id.load_funds_button_1);
					button.setText(Res.getRes("load_funds_b1"));
					button.setOnClickListener(this);
					
					Button button1 = (Button) findViewById(R.id.load_funds_button_2);
					button1.setText(Res.getRes("load_funds_b2"));
					button1.setOnClickListener(this);
					
					Button button2 = (Button) findViewById(R.id.load_funds_button_3);
					button2.setText(Res.getRes("load_funds_b3"));
					button2.setOnClickListener(this);
					
					Button button3 = (Button) findViewById(R.id.load_funds_button_4);
					button3.setText(Res.getRes("load_funds_b4"));
					button3.setOnClickListener(this);
					
					Button button4 = (Button) findViewById(R.id.load_funds_button_5);
					button4.setText(Res.getRes("load_funds_b5"));
					button4.setOnClickListener(this);
				}
				break;
			}
			
			// These lookups need a layout set above; if none was set, the calls throw and the
			// catch closes the application.
			findViewById(R.id.options_back).setOnClickListener(this);
			findViewById(R.id.options_home).setOnClickListener(this);
			findViewById(R.id.options_help).setOnClickListener(this);
		}
		catch(Exception e)
		{
			MVCClientApplication.closeApplication();
		}
		
		// Any failure above, including a missing view, closes the whole application instead of
		// showing a partial menu.
		super.onCreate(savedInstanceState);
	}
	
	/*****************************/
	/* onStop			 		 */
	/*****************************/
	@Override
	protected void onStop()
	{
		// Finishing on every stop means the menu is rebuilt from the resources each time it is
		// opened.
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
			case R.id.options_back:
				// options_state picks the options screen to return to: 0 for OptionsNormal and 1
				// for OptionsCard, while other values start nothing and only finish.
				switch(MVCClientApplication.main.options_state)
				{
					case 0:
						startActivity(new Intent(this, OptionsNormal.class));
						break;
					case 1:
						startActivity(new Intent(this, OptionsCard.class));
						break;
				}
				
				finish();
				break;
			case R.id.options_home:
				startActivity(new Intent(this, ClientLaunch.class));
				finish();
				break;
			case R.id.options_help:
				startActivity(new Intent(this, LoadFundsHelp.class));
				finish();
				break;
			case R.id.load_funds_button_1:
			case R.id.load_funds_button_2:
			case R.id.load_funds_button_3:
			case R.id.load_funds_button_4:
			// The view id itself is the selector, kept in main.load_funds_screen instead of an
			// Intent extra, so LoadFundsSub must compare it against these same five ids.
			case R.id.load_funds_button_5:
				// send variable over to load fund sub screens
				MVCClientApplication.main.load_funds_screen = arg0.getId();
				
				startActivity(new Intent(this, LoadFundsSub.class));
				
				finish();
				break;
		}
	}
	
	/*****************************/
	/* onKeyDown				 */
	/*****************************/
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			// Back follows the same rule as options_back and is consumed, so the default back
			// handling does not also run.
			switch(MVCClientApplication.main.options_state)
			{
				case 0:
					startActivity(new Intent(this, OptionsNormal.class));
					break;
				case 1:
					startActivity(new Intent(this, OptionsCard.class));
					break;
			}
			
			finish();
			return true;
		}
		
		return super.onKeyDown(keyCode, event);
	}
}
