/*
 * Turns the given activity into a loading screen by replacing its content view with the loading
 * layout. It sets the title and message text and either wires the cancel button to the caller's
 * listener or hides it. It then starts the card frame animation by posting itself to the image
 * view, so run() is called later on the UI thread.
 */
package za.co.pelvarel.gui;

import android.app.Activity;
import android.graphics.drawable.AnimationDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.TextView;

import com.symerex.vcc.R;

public class LoadingScreen implements Runnable{

	/**
	 * Frame animation taken from the image view in the constructor and started in run().
	 */
	AnimationDrawable mAnimation;

	public LoadingScreen(String title, String text, Activity activity, OnClickListener cancelListener)
	{
		activity.setContentView(R.layout.loading_screen);

		TextView tv = (TextView)activity.findViewById(R.id.loading_text_a);
		tv.setText(title);
		tv.setGravity(Gravity.CENTER_HORIZONTAL);
		tv = (TextView)activity.findViewById(R.id.loading_text_b);
		tv.setText(text);
		tv.setGravity(Gravity.CENTER_HORIZONTAL);
		
		// With no listener the button is set to GONE, so it takes no space and the activity cannot
		// receive its click.
		if(cancelListener != null)
			activity.findViewById(R.id.cancel_mid_button).setOnClickListener(cancelListener);	
		else
			activity.findViewById(R.id.cancel_mid_button).setVisibility(View.GONE);
		
		ImageView imageAnim = (ImageView) activity .findViewById(R.id.img_view_spin_card);
		imageAnim.setImageDrawable(activity.getResources().getDrawable(R.drawable.anim_set_load_card));
		// The drawable is read back from the view and cast, so R.drawable.anim_set_load_card has
		// to be an animation-list resource or this cast throws.
		mAnimation = (AnimationDrawable) imageAnim.getDrawable();
		imageAnim.setImageDrawable(mAnimation);
		// Posting delays the start until the view's message queue runs it, after the new layout is
		// attached; starting an AnimationDrawable before its view is attached may not animate.
		imageAnim.post(this);

		new Thread() {
		}.start();		
	}

	public void run() {
		mAnimation.start();
	}	
}
