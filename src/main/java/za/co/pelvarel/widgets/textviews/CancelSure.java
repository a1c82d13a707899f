/*
 * Text view that, once the XML attributes are applied, replaces its text with Res
 * "are_you_sure_you_want_to" and centres it horizontally.
 */
package za.co.pelvarel.widgets.textviews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

import za.co.pelvarel.gui.Res;

public class CancelSure extends TextView {

	public CancelSure(Context context, AttributeSet attr) {
		super(context, attr);

		this.setText(Res.getRes("are_you_sure_you_want_to"));
		this.setGravity(Gravity.CENTER_HORIZONTAL);
		
	}

}
