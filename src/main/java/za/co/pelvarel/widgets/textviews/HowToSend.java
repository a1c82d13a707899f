/*
 * Horizontally centred text view whose constructor sets the Res string
 * "how_would_you_like_to_send", replacing any android:text from layout XML.
 */
package za.co.pelvarel.widgets.textviews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

import za.co.pelvarel.gui.Res;

public class HowToSend extends TextView {

	public HowToSend(Context context, AttributeSet attr) {
		super(context, attr);

		this.setText(Res.getRes("how_would_you_like_to_send"));
		this.setGravity(Gravity.CENTER_HORIZONTAL);
	}

}
