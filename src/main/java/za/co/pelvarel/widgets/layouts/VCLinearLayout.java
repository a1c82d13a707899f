/*
 * Linear layout that, on construction, takes the Res image "bg", stretches it to
 * MVCClientApplication.main's screen_width by screen_height, and uses it as background.
 */
package za.co.pelvarel.widgets.layouts;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.symerex.vcc.MVCClientApplication;

import za.co.pelvarel.gui.Res;

public class VCLinearLayout extends LinearLayout {

	public VCLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);

		Bitmap tmp = Res.getImage("bg");
	    // The axes scale independently, so a 480x800 image on a 720x1280 screen scales 1.5 across
	    // and 1.6 down.
	    tmp = Bitmap.createScaledBitmap(tmp, MVCClientApplication.main.screen_width ,MVCClientApplication.main.screen_height , true);		
		this.setBackgroundDrawable(new BitmapDrawable(tmp));		
	}

}
