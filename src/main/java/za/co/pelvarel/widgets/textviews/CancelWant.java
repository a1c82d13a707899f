/*
 * Horizontally centred text view whose constructor loads the Res string "cancel_this_vc",
 * overriding any text declared in layout XML.
 */
package za.co.pelvarel.widgets.textviews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

import za.co.pelvarel.gui.Res;

public class CancelWant extends TextView {

	public CancelWant(Context context, AttributeSet attr) {
		super(context, attr);

		this.setText(Res.getRes("cancel_this_vc"));
		this.setGravity(Gravity.CENTER_HORIZONTAL);
		
	}

}
