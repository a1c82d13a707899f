package za.co.pelvarel.gui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

import com.melnelin.vcc.mobile.api.VCCApiException;
import com.symerex.vcc.MVCClientApplication;
import com.symerex.vcc.R;

/**
 * Logs in with the stored PIN and fetches the balance on a worker thread, then shows it.
 * load_funds_init records whether funds must be loaded before purchases.
 */
public class InitialCheckBalance extends Activity implements OnClickListener {
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{ 
		try
		{
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			
			//---- Downloading Data Screen -----*/
			new LoadingScreen(Res.getRes("vc_account"), Res.getRes("balance_check_in_prog"), this, this);
			
			/*----- handler for performing actions on the UI thread ----- */
			final Handler hRefresh = new Handler() {
				@Override 
				public void handleMessage(Message msg) {
					switch(msg.what) 
					{ 
						case 0:
						{
							setUp();
						}
						break;
					}
				}
			};
			
			/*----- Create thread ----- */
			new Thread(new Runnable() 
			{
				public void run() 
				{
					try
					{
						// Call the back end to check balance
						if( MVCClientApplication.vccApi.login(MVCClientApplication.main.pin) == true )
						{	
							// A false result sets load_funds_init to 1. setUp then shows the
							// load-funds prompt and OK opens LoadFunds; a true result sets 0, and
							// OK goes to ClientLaunch.
							if( MVCClientApplication.vccApi.getBalance() == true )
							{	
								MVCClientApplication.main.load_funds_init = 0;
							}
							else
							{
								MVCClientApplication.main.load_funds_init = 1;
							}
								
							hRefresh.sendEmptyMessage(0);
						}
						else
							// A refused login takes the error path below with the library's error.
							throw new VCCApiException(MVCClientApplication.vccApi, MVCClientApplication.vccApi.getError());
					}
					catch(VCCApiException e)
					{
                		// On an API error, goes back to ClientLaunch and lets the API report the
                		// error, unless the check was cancelled: the cancel has already left.
                		if(MVCClientApplication.main.cancel_login == 0)
                		{
                			startActivity(new Intent(InitialCheckBalance.this, ClientLaunch.class));
                			MVCClientApplication.vccApi.handleError();
                		}
                		MVCClientApplication.main.cancel_login = 0;
                		finish();
					}
				}
			}).start();
		}
		catch(Exception e)
		{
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
		// This screen is not kept once hidden; returning starts a new check.
		finish();
		super.onStop();
	}
	
	/*****************************/
	/* setUp					 */
	/*****************************/
	private void setUp()
	{
		// cancel_login is 1 once cancel_mid_button was pressed during the check, so the result is
		// not shown. Only case 0 builds the screen; the flag is cleared either way.
		switch(MVCClientApplication.main.cancel_login)
		{
			case 0:
			{
				setContentView(R.layout.a_check_bal);
		
				EditText et = (EditText) findViewById(R.id.amount_balance);
				et.setText(MVCClientApplication.main.cur_balance);
				
				switch(MVCClientApplication.main.load_funds_init)
				{
					case 1:
						TextView tv = (TextView) findViewById(R.id.please_load_a);
						tv.setText(Res.getRes("you_must_load_funds"));
						
						TextView tv1 = (TextView) findViewById(R.id.please_load_b);
						tv1.setText(Res.getRes("before_making_purchases"));
						
						break;
				}
				
				
				findViewById(R.id.ok_button).setOnClickListener(this);
			}
		}		
		MVCClientApplication.main.cancel_login = 0;
	}
	
	/*****************************/
	/* onClick					 */
	/*****************************/
	public void onClick(View arg0)
	{
		switch(arg0.getId())
		{
			case R.id.ok_button:
				switch(MVCClientApplication.main.load_funds_init)
				{
					case 1:
						startActivity(new Intent(this, LoadFunds.class));
						break;
					default:
						startActivity(new Intent(this, ClientLaunch.class));
				}
				finish();
				break;
			case R.id.cancel_mid_button:
				// Set before abortAction so a result arriving afterwards is ignored by setUp.
				MVCClientApplication.main.cancel_login = 1;
				
				switch(MVCClientApplication.main.options_state)
				{
					case 0:
						startActivity(new Intent(this, OptionsNormal.class));
						break;
					case 1:
						startActivity(new Intent(this, OptionsCard.class));
						break;
				}
				
				MVCClientApplication.vccApi.abortAction();
				
				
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
			// Back is always consumed and does nothing while a cancel is pending. During the check it
			// cancels it as cancel_mid_button does; after it, it leaves for OptionsNormal.
			switch(MVCClientApplication.main.cancel_login)
			{
				case 0:
					View cancelButton = findViewById(R.id.cancel_mid_button);
					if(cancelButton != null)
					{
						cancelButton.performClick();
						break;
					}
					startActivity(new Intent(this, OptionsNormal.class));
					
					finish();
					break;
			}
			return true;
		}
		
		return super.onKeyDown(keyCode, event);
	}
}
