/*
 * Sends the card's details as plain-text SMS to MVCClientApplication.main.num_to_send, then shows
 * the outcome in SentConfirm. The recipient is picked from contacts or edited through
 * SendCardInput, as on the MMS screen. Send sets main.sms_sent to 1 and main.sms_state to 2,
 * splits the text into parts and sends each part with a broadcast PendingIntent. The receiver
 * registered in onCreate records success (0) or failure (1) in sms_state and calls gogoGadgetConf,
 * which opens the confirmation once. Back is ignored unless sms_state is 0, and open_web stops
 * onStop from finishing the screen while another activity is in front.
 */
package za.co.pelvarel.gui;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.telephony.SmsManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.Toast;

import com.symerex.vcc.MVCClientApplication;
import com.symerex.vcc.R;

import java.util.List;

public class SendCardSMS extends Activity implements View.OnClickListener
{
	private EditText RecipientNum;
	private static final int CONTACT_REQ = 1;
	private boolean open_web = false;
	/**
	 * Action shared by the sent PendingIntent and the receiver's IntentFilter; they must match for
	 * sent reports to arrive.
	 */
	private String SENT = "SMS_SENT";
	private PendingIntent sentPI;
	private BroadcastReceiver sentReceiver;
	String bodyStr1,str_number;
	public static SendCardSMS s_card = null;

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {        
    	try
    	{
	    	s_card = this;	    	
	        // Reset on entry so Back works again and an earlier failure is not shown as the
	        // current state.
	        MVCClientApplication.main.sms_state = 0;
	        
	        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
	        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
	
			this.setContentView(R.layout.a_send_mms_card);
	
			findViewById(R.id.contacts).setOnClickListener(this);
			findViewById(R.id.sendc).setOnClickListener(this);
			findViewById(R.id.recipient_number).setOnClickListener(this);	
			findViewById(R.id.options_home).setOnClickListener(this);
	        findViewById(R.id.options_back).setOnClickListener(this);
			
			RecipientNum = (EditText)findViewById(R.id.recipient_number);
			RecipientNum.addTextChangedListener(new PhoneNumberFormattingTextWatcher());
			RecipientNum.setEms(10);
			
			RecipientNum.setText(MVCClientApplication.main.num_to_send);
			
			// One PendingIntent, with request code 0, is reused for every message part, so the
			// receiver runs once for each part sent.
			sentPI = PendingIntent.getBroadcast(this, 0,new Intent(SENT), 0);
	
	        //---when the SMS has been sent---
	        this.registerReceiver(sentReceiver = new BroadcastReceiver()
	        {
	            @Override
	            public void onReceive(Context arg0, Intent arg1) 
	            {
	                // getResultCode holds the SmsManager outcome for the part. RESULT_OK records
	                // success and any other code records failure.
	                switch (getResultCode())
	                {
	                    case RESULT_OK:
	                    	MVCClientApplication.main.sms_state = 0;
	                    	gogoGadgetConf();                		
	                        break;
	                    default:
	                    	MVCClientApplication.main.sms_state = 1;
	                    	gogoGadgetConf();                		
	                        break;
	                }                
	            }
	        }, new IntentFilter(SENT));
		} 
    	catch(Exception e) 
    	{
    		MVCClientApplication.closeApplication();
		}
		super.onCreate(savedInstanceState);
    }


    @Override
	protected void onStop() 
	{
		if(open_web==false)
		{
			this.finish();
		}
		super.onStop();
	}


	@Override
    protected void onResume() 
	{
		open_web = false;
		super.onResume();
	}


	@Override
	protected void onDestroy() 
	{
		// Guarded because setup can fail before the receiver is registered.
		if(sentReceiver != null)
			unregisterReceiver(sentReceiver);
		s_card = null;
		super.onDestroy();
	}

	
	/**
	 * Opens SentConfirm only while sms_sent is 1, then resets it to 0. For a multi-part message,
	 * only the first report opens the confirmation; later reports only update sms_state.
	 */
	private void gogoGadgetConf()
	{
		switch(MVCClientApplication.main.sms_sent)
		{
			case 1:
			{				
				startActivity(new Intent(this, SentConfirm.class));
				finish();
				MVCClientApplication.main.sms_sent = 0;
				break;
			}
		}
	}
	
	
	/**
	 * Returns true only for digits, '-' and '+'. An empty string passes and null fails; "012 345"
	 * fails because of the space.
	 */
	private boolean isOnlyNumerics(String str)
	{	
        if (str == null)
        {
            return false;
        }
        for (int i = 0; i < str.length(); i++) 
        {
            char c = str.charAt(i);
            if (Character.isDigit(c) || c == '-' || c =='+')
            {
            	
            }
            else
            {
            	return false;
            }
        }
        return true;
	}
	
	
	@Override
    protected void onActivityResult(int reqCode, int resultCode, Intent data) 
	{
    	super.onActivityResult(reqCode, resultCode, data);
	
        switch (reqCode) 
        {
	        case CONTACT_REQ:
	        {
	        	if (data!= null)
	        	{
	                switch (resultCode) 
	                {
	                case Activity.RESULT_OK:
	                	                    	
	                    switch (reqCode) 
	                    {
	                        case CONTACT_REQ:
		                    	
			                    if (data!= null)
				                    {
				                    	Cursor cursor = null;
				                    	String phnumber = "";
				                    	try
				                    	{

				                            // Looks up phone rows by the contact id at the end of
				                            // the picked URI and keeps the first number. Any
				                            // failure is swallowed, and the finally block still
				                            // updates the field with whatever was found.
				                            Uri result = data.getData();

				                            /* get the contact id from the Uri */
				                            String id = result.getLastPathSegment();

				                            /* query for the contact's phone numbers */
				                            cursor = getContentResolver()
				                                    .query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
				                                            null,
				                                            ContactsContract.CommonDataKinds.Phone.CONTACT_ID
				                                                    + "=?",
				                                                    new String[] { id },
				                                                    null);

				                            int numIdx = cursor  
				                                    .getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);

			                            /* let's just get the first number */
			                            if (cursor.moveToFirst()) 
			                            {
			                                phnumber = cursor.getString(numIdx);
			                                
			                            }
				                    	}
				                    	catch (Exception e)
				                    	{
				                    	}
			                            finally
				                    	{
				                    		if (cursor != null) 
				                    		{
			                                     cursor.close();
				                    		}				                    		
			                                
					                    	EditText emailEntry = (EditText) findViewById(R.id.recipient_number);
					                    	
					                    	String tmp_n = "";
					                    	// The field gets the number only if it passes
					                    	// isOnlyNumerics. num_to_send below always receives
					                    	// the raw number.
					                    	if(isOnlyNumerics(phnumber)==true)
					                    		tmp_n = phnumber;

		                                    StringBuffer tmps = new StringBuffer(tmp_n);
		                                    
		                                    // Inserts dashes at indexes 3 and 7 as the buffer
		                                    // grows, so "0123456789" becomes "012-345-6789".
		                                    // Numbers of six characters or fewer get at most one
		                                    // dash.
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
		                                    
					                    	emailEntry.setText(tmps.toString());

					                    	MVCClientApplication.main.num_to_send = phnumber;
					                        if(phnumber.length()==0)
					                        {
					                        	Toast.makeText(this, "No num found for contact.", Toast.LENGTH_LONG).show();
					                        }
				                    	}
				                    }
	                    }
	                 break;
	
	                case Activity.RESULT_CANCELED:
	                    break;
	                }
	        	}
	        }
	        	break;
		}
	}
    
    
	/**
	 * Setting sms_state to 2 first blocks the Back key until the receiver or the caller's catch
	 * reports an outcome.
	 */
	private final void sendSMS() throws Exception
    {		
		MVCClientApplication.main.sms_state = 2;
		
    	new LoadingScreen("", Res.getRes("send_sms_e"), this,null);
    	
        bodyStr1 = Res.getRes("send_sms_a");

        // sent_bal is the formatted card amount, truncated to int first, and SentConfirm shows it
        // on success.
        MVCClientApplication.main.sent_bal = MVCClientApplication.vccApi.format((int)MVCClientApplication.vccApi.vccCard_temp.amount);
        
        bodyStr1 = bodyStr1.replace("VC.Name", MVCClientApplication.vccApi.vccCard_temp.cardHoldersName);
        
        str_number = MVCClientApplication.main.num_to_send;
        
        // Left-pads the CVV with zeros to three digits, so 7 becomes "007" and 42 becomes "042".
        // Values with three or more digits pass unchanged.
        String tempStr = ""+MVCClientApplication.vccApi.vccCard_temp.cvv;
        
        if(tempStr.length()==1)
        	tempStr = "00"+tempStr;        
        else if(tempStr.length()==2)
        	tempStr = "0"+tempStr;        
        // The message is the name line, then lines for the card number, the expiry as month/year
        // and the padded CVV, each preceded by its label string.
        bodyStr1 = bodyStr1+"\n"+Res.getRes("send_sms_b")+MVCClientApplication.vccApi.vccCard_temp.vccCardNumber+"\n"+Res.getRes("send_sms_c")+MVCClientApplication.vccApi.vccCard_temp.expMonth+"/"+MVCClientApplication.vccApi.vccCard_temp.expYear+"\n"+Res.getRes("send_sms_d")+tempStr;
        if (str_number != null) 
        {
            SmsManager sms = SmsManager.getDefault();
            
            // divideMessage splits text too long for one SMS into parts, and each part is sent on
            // its own. A null number sends nothing.
            List<String> messages = sms.divideMessage(bodyStr1);
            for (String message : messages) 
            {
            	sms.sendTextMessage(str_number, null, message, sentPI, null);
            }
        }
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) 
    {
    	boolean retBool = false;
    	
    	if(keyCode == KeyEvent.KEYCODE_BACK)
    	{
			// Only state 0 leaves the screen. In states 1 and 2 the key is still consumed and
			// nothing happens.
			switch(MVCClientApplication.main.sms_state)
			{
				case 0:
				{		
					MVCClientApplication.main.pause();
					
					startActivity(new Intent(SendCardSMS.this, SendCard.class));
					finish();
					break;	
				}
			}
			retBool = true;	
    	}
    	else
    	{
    		retBool = super.onKeyDown(keyCode, event);
    	}
    	
    	return retBool;
    }
    
	@Override
	public void onClick(View v) 
	{
		switch (v.getId()) 
		{
			case R.id.options_home:
				startActivity(new Intent(this,ClientLaunch.class));
				finish();				
			break;
			case R.id.options_back:
				startActivity(new Intent(this,SendCard.class));
				finish();
			break;		
			case R.id.sendc:
			{
				open_web = true;
				// Armed before sending so that the first sent report, or the catch below, opens
				// the confirmation.
				MVCClientApplication.main.sms_sent = 1;
				if(MVCClientApplication.main.num_to_send.length()>=10)
				{
					try
					{
						sendSMS();
					}
					catch(Exception e)
					{
						// A send that throws is reported as a failure through the same path as a
						// failed sent report.
						MVCClientApplication.main.sms_state = 1;
						gogoGadgetConf();
					}
				}
				else
				{
					Animation shake = AnimationUtils.loadAnimation(this, R.anim.shake);
					RecipientNum.startAnimation(shake);					
				}
				break;
			}
			case R.id.recipient_number:
				startActivity(new Intent(SendCardSMS.this, SendCardInput.class));
				finish();
			break;
			case R.id.contacts:
			{
				// Keeps this screen alive while the contacts app is in front.
				open_web = true;
                Intent contactPickerIntent = new Intent(Intent.ACTION_PICK,ContactsContract.Contacts.CONTENT_URI);
                startActivityForResult(contactPickerIntent, CONTACT_REQ);
				break;
			}
		}
}
}
