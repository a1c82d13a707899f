/*
 * Shows the outcome of an SMS send, based on MVCClientApplication.main.sms_state. State 0 fills
 * four lines with the amount from main.sent_bal and the grouped recipient number. State 1 blanks
 * them, hides the amount field and shows the failure text. OK and Back both return to SendCard.
 */
package za.co.pelvarel.gui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

import com.symerex.vcc.MVCClientApplication;
import com.symerex.vcc.R;

public class SentConfirm extends Activity implements View.OnClickListener
{

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {        
        super.onCreate(savedInstanceState);
        try
        {
	        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
			this.setContentView(R.layout.sent_confirm);
			
			EditText et = (EditText)findViewById(R.id.amount_sent);
			
			try
			{
				switch(MVCClientApplication.main.sms_state)
				{
					case 0:
					{
						TextView tv = (TextView)findViewById(R.id.linea);
						tv.setText(Res.getRes("a_vc_of"));
						
				        et.setText(MVCClientApplication.main.sent_bal);
				        
				        tv = (TextView)findViewById(R.id.lineb);
				        tv.setText(Res.getRes("was_sent_to"));
				        
						tv = (TextView)findViewById(R.id.linec);
						
						// Dashes are stripped first so regrouping never doubles them. Both
						// "012-345-6789" and "0123456789" come out as "012-345-6789".
						String tmp_n = MVCClientApplication.main.num_to_send.replace("-", "");
	                    StringBuffer tmps = new StringBuffer(tmp_n);
	                    
	                    for(int i = 0; i < tmps.length(); i ++)
	                    {
	                    	switch (i)
		                    {
			                    	case 3:
				                    {
				                        tmps.insert(i  ,"-");
				                        break;
				                    }
			                    	case 7:
				                    {
				                        tmps.insert(i  ,"-");
				                        break;
				                    }
		                    }
	                    }
				        tv.setText(tmps.toString().trim());
				        
				        tv = (TextView)findViewById(R.id.lined);
				        tv.setText(Res.getRes("via_sms"));
				        break;
					}
					case 1:
					{
			        	TextView tv = (TextView)findViewById(R.id.linea);
						tv.setText("");
						
						// On failure the amount field is hidden, not just emptied, so only the
						// failure line stays visible.
						et.setVisibility(View.GONE);
						
						tv = (TextView)findViewById(R.id.lineb);
						tv.setText("");
						
						tv = (TextView)findViewById(R.id.linec);
						tv.setText(Res.getRes("send_failed"));
						
						tv = (TextView)findViewById(R.id.lined);
						tv.setText("");
						
						break;
					}
				}
			}
			catch(Exception e)
			{
				// A failure while filling the texts is only printed. The OK button is still wired
				// below, so the user can leave.
				e.printStackTrace();
			}
			findViewById(R.id.ok_button).setOnClickListener(this);
        }
        catch(Exception e)
        {
        	// Failure outside the text filling, such as loading the layout, closes the
        	// application.
        	MVCClientApplication.closeApplication();
        }
		super.onCreate(savedInstanceState);
    }

	@Override
	public void onClick(View v) 
	{
		switch(v.getId())
		{
		case R.id.ok_button:
		{			
			startActivity(new Intent(this, SendCard.class));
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
			// Back pauses main before returning to SendCard; the OK button returns without
			// pausing.
			MVCClientApplication.main.pause();
			
			startActivity(new Intent(SentConfirm.this, SendCard.class));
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
