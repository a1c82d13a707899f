/*
 * Collects an email address, typed or picked from contacts, and hands the large card image plus a
 * localized message to whichever mail app the user chooses. The address is stored both in
 * num_to_send and in the recipient box, and the send button will not proceed while num_to_send is
 * empty. sendEmail writes the card to a private vcard.jpg, exposes it through CardFileProvider and
 * starts a chooser with request code MMS_REQ; when that returns, onActivityResult goes back to
 * SendCard whatever the outcome.
 */
package za.co.pelvarel.gui;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.MediaStore;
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
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class SendCardEmail extends Activity implements View.OnClickListener {
	/**
	 * The most recently created instance, reachable statically so setNumber can be called on it
	 * from other classes; it is set in onCreate and never cleared.
	 */
	public static SendCardEmail s_card = null;
	private EditText RecipientNum;
	
	/**
	 * Holds the recipient email address despite its name; an empty string means no recipient yet.
	 */
	public String num_to_send = "";
	/**
	 * Request codes that tell onActivityResult whether a contact pick or the mail chooser has
	 * returned.
	 */
	private static final int CONTACT_REQ = 1;
	private static final int MMS_REQ = 2;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		try{
			s_card = this;
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
			setContentView(R.layout.a_send_mms_card);
			findViewById(R.id.contacts).setOnClickListener(this);
			findViewById(R.id.sendc).setOnClickListener(this);
			findViewById(R.id.recipient_number).setOnClickListener(this);
			findViewById(R.id.options_home).setOnClickListener(this);
			findViewById(R.id.options_back).setOnClickListener(this);
			this.RecipientNum = (EditText) findViewById(R.id.recipient_number);
			// Sizes the recipient box to about 11 characters wide.
			this.RecipientNum.setEms(11);
		}catch(Exception e){
			MVCClientApplication.closeApplication();
		}	
		super.onCreate(savedInstanceState);
	}
	
	/**
	 * Replaces the recipient in both the field and the visible box; RecipientNum must already have
	 * been set by onCreate.
	 */
	public final void setNumber(String n) {
		this.num_to_send = n;
		this.RecipientNum.setText(this.num_to_send);
	}
	
	@Override
	protected void onStop() {
		finish();
		super.onStop();
	}
	
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	    switch (requestCode) {
		    case CONTACT_REQ:
		      if (data != null && resultCode == RESULT_OK) {
		        switch (requestCode) {
			        case CONTACT_REQ:
			          Cursor cursor = null;
			          String phnumber = "";
			          try { 
			        	  Uri result = data.getData();
			        	  // The picked contact URI ends in the contact id, which selects that
			        	  // contact's email rows.
			        	  String id = result.getLastPathSegment();
			        	  cursor = getContentResolver().query(Email.CONTENT_URI, null, Email.CONTACT_ID+ "=?", new String[]{id}, null);
			        	  int numIdx = cursor.getColumnIndex(Email.DATA);
			        	  // Only the first email row is used; a contact with none leaves the
			        	  // address empty.
			        	  if (cursor.moveToFirst())
			        	  	phnumber = cursor.getString(numIdx);
			          }catch(Exception e){}
			          finally{
			        	  // Runs even when the query fails, so the box and num_to_send are always
			        	  // overwritten, with "" when no address was found, in which case the user
			        	  // is told.
			        	  if(cursor != null)
			        		  cursor.close();
			        	  EditText emailEntry = (EditText) findViewById(R.id.recipient_number);
			        	  emailEntry.setText(phnumber);
			              num_to_send = phnumber;
			              if(phnumber.length() == 0){
			            	  Toast.makeText(this, "No num found for contact.", Toast.LENGTH_LONG).show();
			              }
			          }
			          break;
		        }
		      }
		      break;
		    case MMS_REQ:
		    	// The chooser's result code is ignored; returning from it always goes back to
		    	// SendCard.
		    	startActivity(new Intent(this, SendCard.class));
		    	finish();
		    	break;
	    }
	}
	
	private final void sendEmail(){
		String state = Environment.getExternalStorageState();
		// Without mounted external storage nothing is sent; the toast text depends on whether the
		// card is still being checked, is shared over USB, or is in another state.
		if( !state.equals(Environment.MEDIA_MOUNTED)) {         
			CharSequence text = state.equals(Environment.MEDIA_CHECKING)?"Prepping SD Card":state.equals(Environment.MEDIA_SHARED)?"SD Card warning":"SD Card Warning 2";     
			Toast toast = Toast.makeText(getApplicationContext(), text, Toast.LENGTH_LONG);
		    toast.show();
		}else{
			// Only the file name is used, to build the content URI for the attachment.
			File png = getFileStreamPath("vcard.jpg");
			// creates the attachment file
			FileOutputStream out = null;
			try{
				out = openFileOutput("vcard.jpg", MODE_PRIVATE);
				// Saved as JPEG at quality 100; if writing fails the error is only logged and the
				// email is still sent.
				MVCClientApplication.main.temp_card_image_b.compress(Bitmap.CompressFormat.JPEG, 100, out);
				out.flush();
			}catch(Exception e){
				e.printStackTrace();
			}finally{
				if(out != null){
					try{
						out.close();
					} catch (IOException e) {
					}
				}
			}
			// The body is the three message parts joined, with every "VC.Name" replaced by the
			// temporary card's holder name.
			String bodyStr1 = Res.getRes("send_vc_mms_a") + Res.getRes("send_vc_mms_b") + Res.getRes("send_vc_mms_c");
			bodyStr1 = bodyStr1.replace("VC.Name", MVCClientApplication.vccApi.vccCard_temp.cardHoldersName);
			Intent i = new Intent(Intent.ACTION_SEND);
			i.putExtra(Intent.EXTRA_SUBJECT,Res.getRes("send_card"));
			i.putExtra(Intent.EXTRA_EMAIL, new String[]{num_to_send});
			i.putExtra(Intent.EXTRA_TEXT, bodyStr1);
			i.putExtra(Intent.EXTRA_STREAM, Uri.withAppendedPath(CardFileProvider.CONTENT_URI, png.getName()));
			// Grants the receiving app read access to the provider URI so that it can attach the
			// file.
			i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			i.setType("text/plain");
			startActivityForResult(Intent.createChooser(i, "Send mail"), MMS_REQ);
		}
	}
	
	/**
	 * Adds an image row to the shared MediaStore and writes source into it as PNG, returning the
	 * row's URI. A null source or any failure removes the inserted row and returns null, so no
	 * empty entry is left behind.
	 */
	public static final Uri insertImageToMediaPrivate(ContentResolver cr, Bitmap source, String title, String description) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.TITLE, title);
        values.put(MediaStore.Images.Media.DESCRIPTION, description);
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
        Uri url = null;
    
        try {
            url = cr.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            if (source != null) {
                OutputStream imageOut = cr.openOutputStream(url);
                try {
                    source.compress(Bitmap.CompressFormat.PNG, 100, imageOut);
                } finally {
                    imageOut.close();
                }
            }else {
                cr.delete(url, null, null);
                url = null;
            }
        } catch (Exception e) {
            if (url != null) {
                cr.delete(url, null, null);
                url = null;
            }
        }
        return url;
    }
	
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK){
			startActivity(new Intent(this, SendCard.class));
			finish();
			return true;
		}
	    return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()){
			case R.id.options_back:
				startActivity(new Intent(this, SendCard.class));
				finish();
				break;
			case R.id.options_home:
				startActivity(new Intent(this, ClientLaunch.class));
				finish();
				break;
			case R.id.sendc:
				// An empty recipient blocks sending and shakes the recipient box instead.
				if(this.num_to_send.length()>0){
					sendEmail();
				}else{
					Animation shake = AnimationUtils.loadAnimation(this, R.anim.shake);
					findViewById(R.id.recipient_number).startAnimation(shake);
				}
				break;
			case R.id.recipient_number:
				// Unlike the other buttons, this does not call finish here, though onStop finishes
				// the activity once the input screen covers it.
				startActivity(new Intent(this, SendCardInput.class));
				break;
			case(R.id.contacts):
			    // Opens the system contact picker; the chosen contact comes back through
			    // onActivityResult with CONTACT_REQ.
			    Intent contactPickerIntent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);    
			    startActivityForResult(contactPickerIntent, CONTACT_REQ); 
				break;
		}
	}
}
