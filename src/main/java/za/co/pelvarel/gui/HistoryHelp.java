/*
 * Shows the history help page as HTML in a WebView and returns to History on OK or Back. Links in
 * the page open in the external browser, and the open_web flag keeps this activity alive while the
 * browser covers it, since otherwise every stop finishes it.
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

public class HistoryHelp extends Activity implements OnClickListener {
	/**
	 * Set when a link hands off to the browser and cleared in onResume, so only that stop keeps
	 * the activity.
	 */
	private boolean open_web = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{ 
		try
		{
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			
			setContentView(R.layout.a_history_help);
			findViewById(R.id.ok_button).setOnClickListener(this);
			
			setWebView();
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
		// Any stop not caused by opening a link finishes the screen.
		if(open_web == false)
			finish();
		super.onStop();
	}
	
	/*****************************/
	/* onResume			 		 */
	/*****************************/
	@Override
	protected void onResume() 
	{
		open_web = false;
		super.onResume();
	}
	
	/*****************************/
	/* onClick					 */
	/*****************************/
	public void onClick(View arg0)
	{
		switch(arg0.getId())
		{
			case R.id.ok_button:
				startActivity(new Intent(this, History.class));
				finish();
				break;
		}
	}
	
	/*****************************/
	/* onKeyDown				 */
	/*****************************/
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			startActivity(new Intent(this, History.class));
			
			finish();
			return true;
		}
		
		return super.onKeyDown(keyCode, event);
	}
	
	/*****************************/
	/* setWebView			 	 */
	/*****************************/
	public void setWebView()
	{
		WebViewClient yourWebClient = new WebViewClient() {

			// Open clicked links in the external browser
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Set before startActivity so the coming onStop sees it and does not finish this
				// screen.
				open_web = true;
				if( !url.startsWith("http://") && !url.startsWith("https://"))
			          url = "http://"+url;

				Intent browserIntent;

				browserIntent = new Intent( Intent.ACTION_VIEW , Uri.parse( url ));

				startActivity(browserIntent);
				Log.d("main","url = " + url);
				    return true;
			}

						        };

						 
	    WebView wv = (WebView) findViewById(R.id.webview);
	    wv.setWebViewClient(yourWebClient);
	    String str = Res.getHtml("history_help");
	    
	    wv.loadData(str, "text/html", "utf-8");
	    // 0x00000000 is fully transparent ARGB, letting the layout's background show behind the
	    // page.
	    wv.setBackgroundColor(0x00000000);
	}
}
