/*
 * Shows the registration instructions, built from an HTML template with the line number and
 * registration code filled in. Its buttons lead to activation-code entry, back to the launch
 * screen, or to help. Before opening help it records 1 in main.reg_help_from, so help returns
 * here. Back also goes to the launch screen. Links open in an external browser, and open_web keeps
 * this screen from finishing while the browser is in front.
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

public class RegistrationInstructions extends Activity implements View.OnClickListener{
	
	/**
	 * Set by a link tap and cleared in onResume; onStop finishes the screen only while it is
	 * false.
	 */
	private boolean open_web = false;
	/** Called when the activity is first created. */
	@Override
	
	public void onCreate(Bundle savedInstanceState) {
        try { 
        	requestWindowFeature(Window.FEATURE_NO_TITLE); 
        	this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    		
        	setContentView(R.layout.a_reg_instruct);
        	findViewById(R.id.opt_back).setOnClickListener(this);
        	findViewById(R.id.opt_help).setOnClickListener(this);
    		findViewById(R.id.reg_act_activation_code_input).setOnClickListener(this);
    		setWebView();
          
        } catch (Exception e){
        	MVCClientApplication.closeApplication();
        }
    	super.onCreate(savedInstanceState);
    }
    
    @Override
	protected void onStop() {
		// When the stop was not caused by a link, the screen finishes; every button and Back start
		// the next screen before leaving.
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
			case R.id.reg_act_activation_code_input:
				startActivity(new Intent(this, RegistrationActivationInput.class));
				finish();
				break;
			case R.id.opt_back:
				startActivity(new Intent(this, RegistrationLaunch.class));
				finish();
				break;	
			case R.id.opt_help:
				MVCClientApplication.main.reg_help_from = 1;
				startActivity(new Intent(this, RegistrationHelp.class));
				finish();
				break;
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if ((keyCode == KeyEvent.KEYCODE_BACK)) {
			// Back behaves like the opt_back button, so both return to the launch screen.
			startActivity(new Intent(this, RegistrationLaunch.class));
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	/**
     * sets the webview
     */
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
                    return true;
            }
        };
    	WebView wv = (WebView) findViewById(R.id.webview);	
    	wv.setWebViewClient(yourWebClient);
    	String html = Res.getHtml("reg_instruct");
		String regCode = MVCClientApplication.vccApi.getRegistrationCode();
    	TelephonyManager telMgr = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
    	String mdn = telMgr.getLine1Number();
    	// A null line number empties the var1 placeholder. var2 is left as written when there is
    	// no registration code.
    	if (mdn != null){
    		html = html.replaceAll("var1", mdn);
    	} else {
    		html = html.replaceAll("var1", "");
    	}
    	if (regCode != null){
    		html = html.replaceAll("var2", regCode);
    	}
    	wv.loadData(html, "text/html", "utf-8"); 
    	// transparent background
    	wv.setBackgroundColor(0);
    }
}
