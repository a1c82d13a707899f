/*
 * Shows help HTML for whichever options menu opened it and returns to that menu on OK or Back.
 * options_state picks both the page (0 normal, 1 card) and where to return. Links open in an
 * external browser, and open_web keeps onStop from finishing the screen while the browser is in
 * front until onResume clears it.
 */
package za.co.pelvarel.gui;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.symerex.vcc.MVCClientApplication;
import com.symerex.vcc.R;

public class OptionsHelp extends Activity implements OnClickListener  {

	private boolean open_web = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try
		{
			//remove title bar
			requestWindowFeature(Window.FEATURE_NO_TITLE);

			setContentView(R.layout.a_options_help);

			findViewById(R.id.options_ok_button).setOnClickListener(this);

			setWebView();
		}
		catch(Exception e)
		{
			MVCClientApplication.closeApplication();
		}
		
		super.onCreate(savedInstanceState);
	}
	
	//close this screen once it is no longer visible, unless a link was opened in the browser
	protected void onStop()
	{
		if(!open_web)
			finish();
		super.onStop();
	}
	
	protected void onResume()
	{
		// Cleared on return from the browser so that leaving later by other routes closes the
		// screen.
		open_web = false;
		super.onResume();
	}	

	public void onClick(View v) {

		switch(v.getId())
		{ 
			case R.id.options_ok_button:
				// When options_state is neither 0 nor 1, no menu is opened and the screen only
				// finishes.
				switch(MVCClientApplication.main.options_state)
				{
				//normal
				case 0:
					Intent intent = new Intent(this,OptionsNormal.class);
					this.startActivity(intent);			
					break;
				//card		
				case 1:
					Intent intent2 = new Intent(this,OptionsCard.class);
					this.startActivity(intent2);			
					break;
				}
				finish();	
			break;
		}

	}

	public boolean onKeyDown(int key_code, KeyEvent key_event) {

		boolean rc = false;
		switch(key_code) {

		case KeyEvent.KEYCODE_BACK:

			// Same routing as the OK button, and the key is always consumed.
			switch(MVCClientApplication.main.options_state)
			{
			//normal
			case 0:
				Intent intent = new Intent(this,OptionsNormal.class);
				this.startActivity(intent);			
				break;
			//card		
			case 1:
				Intent intent2 = new Intent(this,OptionsCard.class);
				this.startActivity(intent2);			
				break;
			}
			finish();
			rc = true;
			break;

		default:
			rc = super.onKeyDown(key_code, key_event);
			break;
		}
		return rc;

	}
	
	public void setWebView()
	{
		WebViewClient yourWebClient = new WebViewClient() {

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				
				//make sure we don't close the app when the web is shown
				open_web = true;
				
				if(!url.startsWith("http://") && !url.startsWith("https://"))
					url = "http://" + url;
				
				Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				startActivity(browserIntent);
				Log.d("main","url = " + url);
				return true;
			}   
		};

		WebView wv = (WebView)findViewById(R.id.webview);
		wv.setWebViewClient(yourWebClient);
		// Stays null when options_state is neither 0 nor 1.
		String html = null;
		
		switch(MVCClientApplication.main.options_state)
		{
		//normal
		case 0:
			html = Res.getHtml("options_n_help");
			break;
		//card		
		case 1:
			html = Res.getHtml("options_c_help");
			break;
		}
		
		wv.loadData(html, "text/html", "utf-8");
		// Zero alpha lets the layout background show through the page.
		wv.setBackgroundColor(0x00000000);			
	
	}	
}
