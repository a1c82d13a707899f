/*
 * Shows the blocked-PIN screen. On creation it first shuts down the shared client. It then fills a
 * WebView from an HTML template with the phone number and, when one exists, the registration code.
 * From here the user can go to activation-code entry or to help, and Back closes the whole
 * application. Any failure while building the screen also closes the application.
 */
package za.co.pelvarel.gui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;

import com.symerex.vcc.MVCClientApplication;
import com.symerex.vcc.R;

public class PINBlocked extends Activity implements View.OnClickListener{
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
        // Errors from shutting down the client are ignored, so the screen is still built even if
        // closeMe throws.
        try{
        	MVCClientApplication.client.closeMe();
    	} catch (Exception e) {

    	}
        try {
        	requestWindowFeature(Window.FEATURE_NO_TITLE);
			this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
	        setContentView(R.layout.pin_blocked);
	        setWebView();
        } catch (Exception e){
        	MVCClientApplication.closeApplication();
        }
        super.onCreate(savedInstanceState);
    }
	public void onClick(View v) {
		switch (v.getId()) {	
			case R.id.reg_act_activation_code_input:
				startActivity(new Intent(this, RegistrationActivationInput.class));
				finish();
				break;	
			case R.id.opt_help:
				// Tells RegistrationHelp to return to PINBlocked when it is closed.
				MVCClientApplication.main.reg_help_from = 2;
				startActivity(new Intent(this, RegistrationHelp.class));
				finish();
				break;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if ((keyCode == KeyEvent.KEYCODE_BACK)) {
			MVCClientApplication.closeApplication();
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	/**
     * sets the webview
     */
	public void setWebView(){
		WebView wv = (WebView) findViewById(R.id.webviewer);
    	String html = Res.getHtml("pin_blocked");
    	// Every var1 placeholder becomes the phone number. var2 is replaced only when a
    	// registration code exists; otherwise it stays in the page as written.
    	html = html.replaceAll("var1", MVCClientApplication.main.tel_number);
    	if (MVCClientApplication.main.regCode != null){
    		html = html.replaceAll("var2", MVCClientApplication.main.regCode);
    	}        	
    	wv.loadData(html, "text/html", "utf-8"); 
    	// transparent background
    	wv.setBackgroundColor(0);
    	// Listeners are attached after the page loads. An exception earlier in this method reaches
    	// onCreate's catch, which closes the application instead.
    	findViewById(R.id.opt_help).setOnClickListener(this);
		findViewById(R.id.reg_act_activation_code_input).setOnClickListener(this);
    }
}
