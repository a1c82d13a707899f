/*
 * Shows registration help as HTML in a WebView, with the device's line number, the registration
 * code and the API version filled in. The OK button and Back both close it and return to the
 * screen recorded in main.reg_help_from. Links tapped in the page open in an external browser.
 * While the browser is in front, open_web keeps this screen from finishing, and onResume clears
 * the flag when the user comes back.
 */
package za.co.pelvarel.gui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.symerex.vcc.MVCClientApplication;
import com.symerex.vcc.R;

public class RegistrationHelp extends Activity implements View.OnClickListener{
	private WebView wv = null;
	/**
	 * True from a link tap until the next onResume; while it is true, onStop does not finish the
	 * screen.
	 */
	private boolean open_web = false;
	/** Called when the activity is first created. */
	@Override
	
    public void onCreate(Bundle savedInstanceState) {
        try { 
        	requestWindowFeature(Window.FEATURE_NO_TITLE); 
        	getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
        	WindowManager.LayoutParams.FLAG_FULLSCREEN);
        	setContentView(R.layout.a_reg_help);
			findViewById(R.id.reg_help_ok_button).setOnClickListener(this);
			setWebView();
        } catch (Exception e){
        	MVCClientApplication.closeApplication();
        }
    	super.onCreate(savedInstanceState);
    }
    @Override
	protected void onStop() {
		// Without this check, opening a link would stop and finish the help screen, leaving
		// nothing to come back to.
		if (!open_web){
			finish();
		}
		super.onStop();
	}
    @Override
	protected void onResume() {
		open_web = false;
		super.onResume();
	}
	public void onClick(View v) {
		switch (v.getId()) {	
			case R.id.reg_help_ok_button:
				close();
			break;
		}
	}
	private void close(){
		// 0 goes to launch, 1 to instructions, and 2 to PINBlocked. Any other value just finishes, with
		// nothing started behind it.
		switch (MVCClientApplication.main.reg_help_from) {
			case 0:
				startActivity(new Intent(this, RegistrationLaunch.class));
				break;
			case 1:		
				startActivity(new Intent(this, RegistrationInstructions.class));
				break;
			case 2:		
				// Pin Blocked
				startActivity(new Intent(this, PINBlocked.class));
				break;
		}
        
		finish();
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if ((keyCode == KeyEvent.KEYCODE_BACK)) {
			close();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	public void setWebView(){
    	WebViewClient yourWebClient = new WebViewClient() { 
            // open links in the external browser
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) { 
                    open_web = true;

                    if (!url.startsWith("http://") && !url.startsWith("https://"))
                    	url = "http://" + url;
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(browserIntent); 
                    Log.d("main","url = " + url);
                    // Returning true stops the WebView from loading the link itself.
                    return true;
            }
        };
    	wv = (WebView) findViewById(R.id.webview);	
    	wv.setWebViewClient(yourWebClient);
    	String html = Res.getHtml("reg_help");
    	String regCode = MVCClientApplication.vccApi.getRegistrationCode();
    	TelephonyManager telMgr = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
    	// getLine1Number can return null when the number is not known; the placeholder is then
    	// emptied rather than left in the page.
    	String mdn = telMgr.getLine1Number();
    	if (mdn != null){
    		html = html.replaceAll("var1", mdn);
    	} else {
    		html = html.replaceAll("var1", "");
    	}
    	
    	// Without a registration code, every var2 placeholder stays in the page as written.
    	if (regCode != null){
    		html = html.replaceAll("var2", regCode);
    	}
    	
    	String version = MVCClientApplication.vccApi.returnVersion();
    	// Every var3 placeholder becomes the version string reported by the API.
    	html = html.replaceAll("var3", version);
    	wv.loadData(html, "text/html", "utf-8"); 
    	// transparent background
    	wv.setBackgroundColor(0);
    }
}
