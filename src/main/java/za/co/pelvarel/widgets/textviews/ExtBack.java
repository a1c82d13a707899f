/*
 * Label showing Res "back", centred horizontally; setting gravity here replaces the whole gravity,
 * so any vertical gravity from XML is lost.
 */
package za.co.pelvarel.widgets.textviews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

import za.co.pelvarel.gui.Res;

public class ExtBack extends TextView {

	public ExtBack(Context context, AttributeSet attr) {
		super(context, attr);
		
		this.setText(Res.getRes("back"));
		this.setGravity(Gravity.CENTER_HORIZONTAL);

	}

}
