/*
 * Lets the user pick or type a recipient, then sends the current card image and a message through
 * a messaging app. The number lives in MVCClientApplication.main.num_to_send. It is shown in the
 * field on start, replaced by the contact picker result, or edited by switching to SendCardInput,
 * which comes back here. Send builds a share intent carrying the card bitmap as a CardFileProvider
 * URI and waits for its result, after which control moves to SendCard. The open_web flag stops
 * onStop from finishing this screen while the picker or messaging app is in front, and s_card
 * holds the live instance until onDestroy.
 */
package za.co.pelvarel.gui;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.telephony.PhoneNumberFormattingTextWatcher;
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

import java.io.File;
import java.io.OutputStream;

public class SendCardMMS extends Activity implements View.OnClickListener
{
	private EditText RecipientNum;
	/**
	 * Request codes for the contact picker and the messaging app, which onActivityResult uses to
	 * tell the two returns apart.
	 */
	private static final int CONTACT_REQ = 1;
	private static final int MMS_REQ = 2;
	/**
	 * True while an activity launched from here is in front. onStop finishes this screen only when
	 * it is false, and onResume clears it on return.
	 */
	private boolean open_web = false;
	public static SendCardMMS s_card = null;

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {        
    	try
    	{
	    	// Published before any setup so other code can reach the running screen; onDestroy
	    	// clears it.
	    	s_card=this;	
	        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
	        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
	
			this.setContentView(R.layout.a_send_mms_card);
	
			findViewById(R.id.contacts).setOnClickListener(this);
			findViewById(R.id.sendc).setOnClickListener(this);
			findViewById(R.id.recipient_number).setOnClickListener(this);	
			findViewById(R.id.options_home).setOnClickListener(this);
	        findViewById(R.id.options_back).setOnClickListener(this);
			
			// Tapping the field opens SendCardInput instead of editing in place. The formatting
			// watcher reformats any text set into it as a phone number.
			RecipientNum = (EditText)findViewById(R.id.recipient_number);
			RecipientNum.addTextChangedListener(new PhoneNumberFormattingTextWatcher());
			RecipientNum.setEms(10);
			
			RecipientNum.setText(MVCClientApplication.main.num_to_send);
		} 
    	catch(Exception e) 
    	{
    		e.printStackTrace();
    		// Any setup failure is printed and closes the whole application.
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
		s_card = null;
		super.onDestroy();
	}


	/**
	 * Accepts only digits, '-' and '+'. An empty string passes because the loop never runs, and
	 * null fails. Example: "+12-345" gives true, while "012 345" gives false because of the space.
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
    	try
    	{
	        switch (reqCode) 
	        {
	        	// Any return from the messaging app, whatever its result code, moves on to
	        	// SendCard and closes this screen.
	        	case MMS_REQ:
		        	try
		        	{
		    			startActivity(new Intent(SendCardMMS.this, SendCard.class));
		    			finish();
		        	}
		        	catch(Exception e)
		        	{
		        		MVCClientApplication.closeApplication();
		        	}
	        		break;
	        		
		        case CONTACT_REQ:
		        {
		        	// Null data returns at once, which also skips super.onActivityResult.
		        	if (data!= null)
		        	{
		                switch (resultCode) 
		                {
		                case Activity.RESULT_OK:
		                	                    	
		                    switch (reqCode) 
		                    {
		                        case CONTACT_REQ:
			                    	
				                    if (data!= null)
					                    try 
					                    {
					                    	Cursor cursor = null;
					                    	String phnumber = "";
					                    	try
					                    	{
	
					                            // The picked contact URI ends in the contact id,
					                            // which filters the phone table. Only the first
					                            // matching number is used. A query failure is
					                            // swallowed and phnumber stays empty, so the finally
					                            // block still updates the field.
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
					                    	catch (Exception e1)
					                    	{
					                    	}
				                            finally
					                    	{
					                    		if (cursor != null) 
					                    		{
				                                     cursor.close();
					                    		}				                    		
				                                
						                    	EditText emailEntry = (EditText) findViewById(R.id.recipient_number);
						                    	
						                    	// The field shows the number only if it is purely
						                    	// digits, '-' or '+'; otherwise it is left blank.
						                    	// num_to_send still receives the raw number further
						                    	// down.
						                    	String tmp_n = "";
						                    	if(isOnlyNumerics(phnumber)==true)
						                    		tmp_n = phnumber;
	
			                                    StringBuffer tmps = new StringBuffer(tmp_n);
			                                    
			                                    // Inserts dashes at positions 3 and 7 of the growing
			                                    // buffer. For example, "0123456789" becomes
			                                    // "012-3456789" at i=3, then "012-345-6789" at i=7.
			                                    // Three characters or fewer get no dash, four to six
			                                    // get one, and seven or more get two.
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
						                        // A contact without a number leaves num_to_send
						                        // empty, so the 10-character check on Send rejects
						                        // it.
						                        if(phnumber.length()==0)
						                        {
						                        	Toast.makeText(this, "No num found for contact.", Toast.LENGTH_LONG).show();
						                        }
					                    	}
					                    } 
					                    catch (Exception e) 
					                    {
					                    	MVCClientApplication.closeApplication();
					                    }
		                    }
		                 break;
		
		                case Activity.RESULT_CANCELED:
		                    break;
		                }
		        	}
		        	else
		        	{
		        		return;
		        	}
		        }
		        	break;
	        }
	        super.onActivityResult(reqCode, resultCode, data);
    	}
    	catch(Exception e)
    	{
    		// Any failure not caught above closes the application.
    		MVCClientApplication.closeApplication();
    	}
	}
	
	/**
	 * Starts the messaging app with the card image attached. Each nested fallback action is used
	 * only if constructing the previous intent throws.
	 */
	private final void sendMMS() 
    {
		Intent sendIntent;
		
		try 
		{
			sendIntent = new Intent(Intent.ACTION_SEND);
		} catch (Exception e) {
			try
			{
				sendIntent = new Intent(Intent.ACTION_SENDTO);
			} catch (Exception e2) {
				try 
				{
					sendIntent = new Intent("android.intent.action.SEND_MSG");
				} catch (Exception e3) {
					sendIntent = new Intent("com.android.mms.ui.ComposeMessageActivity");
				}
			}
		}

		// Targets the platform messaging package first. If no activity there handles the intent,
		// the catch below retries with the package cleared, so any app that takes the intent can
		// handle it. "address" and "sms_body" carry the recipient and the text.
		sendIntent.setPackage("com.android.mms");
        sendIntent.putExtra("address", MVCClientApplication.main.num_to_send);
       
        // The body joins three resource strings, with the placeholder "VC.Name" replaced by the
        // card holder's name.
        String bodyStr1 = Res.getRes("send_vc_mms_a")+Res.getRes("send_vc_mms_b")+Res.getRes("send_vc_mms_c");
        
        bodyStr1 = bodyStr1.replace("VC.Name", MVCClientApplication.vccApi.vccCard_temp.cardHoldersName);	        

        sendIntent.putExtra("sms_body", bodyStr1);
        
		// buildMMSBitmap runs before the file is referenced. The attachment is the app-private
		// file vc.jpg, offered as a CardFileProvider content URI with read permission granted to
		// the receiving app.
		MVCClientApplication.main.buildMMSBitmap();
		File file = this.getFileStreamPath("vc.jpg");
		Uri url = Uri.withAppendedPath(CardFileProvider.CONTENT_URI, file.getName());

		sendIntent.putExtra(Intent.EXTRA_STREAM, url);
		sendIntent.setType("image/png");
		sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		
		try
		{
			startActivityForResult(sendIntent, MMS_REQ);
		}
		catch (ActivityNotFoundException e)
		{
			startActivityForResult(sendIntent.setPackage(null), MMS_REQ);
		}
    }
	
	/**
	 * Inserts an external media row with a title, a description and the PNG type, then writes the
	 * bitmap into it as PNG at quality 100. A null source, or any exception, deletes the inserted
	 * row and returns null; otherwise it returns the new row's URI.
	 */
	public static final Uri insertImageToMediaPrivate(ContentResolver cr, Bitmap source, String title, String description)
    {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.TITLE, title);
        values.put(MediaStore.Images.Media.DESCRIPTION, description);
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/png");

        Uri url = null;
        OutputStream imageOut = null;
        try
        {
        	url = cr.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        	
            if (source != null)
            {
            	imageOut = cr.openOutputStream(url);
                try
                {
                	source.compress(Bitmap.CompressFormat.PNG, 100, imageOut);
                }
                finally
                {
                	// Closed in finally so the stream is released even if compression throws. The
                	// outer catch then removes the half-written row.
                	imageOut.close();
                }
            }
            else
            {
            	cr.delete(url, null, null);
                url = null;
            }
        }
        catch (Exception e)
        {
            if (url != null)
            {
            	cr.delete(url, null, null);
                url = null;
            }
        }
        return url;
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	boolean retBool = false;
    	
		if(keyCode == KeyEvent.KEYCODE_BACK)
		{
			// Back pauses main, returns to SendCard and consumes the key.
			MVCClientApplication.main.pause();
			
			startActivity(new Intent(SendCardMMS.this, SendCard.class));
			finish();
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
				// Set before the length check, so even a rejected send keeps the screen alive
				// through the next onStop until onResume clears the flag.
				open_web = true;
				// Checks the stored num_to_send, not the field text, and requires at least 10
				// characters.
				if(MVCClientApplication.main.num_to_send.length()>=10)
				{
					sendMMS();
				}
				else
				{
					Animation shake = AnimationUtils.loadAnimation(this, R.anim.shake);
					RecipientNum.startAnimation(shake);					
				}
				break;
			}			
			case R.id.recipient_number:
				// Switches to the number entry screen, which returns here through send_mode.
				startActivity(new Intent(SendCardMMS.this, SendCardInput.class));
				finish();
			break;
			case R.id.contacts:
			{
				// Keeps this screen alive while the contacts app is in front, so its result can be
				// delivered here.
				open_web = true;
                Intent contactPickerIntent = new Intent(Intent.ACTION_PICK,ContactsContract.Contacts.CONTENT_URI);
                startActivityForResult(contactPickerIntent, CONTACT_REQ);
				break;
			}
		}
}
}
