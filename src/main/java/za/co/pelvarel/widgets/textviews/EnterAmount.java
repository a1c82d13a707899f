/*
 * Text view fixed at construction to the Res string "enter_exact_amount", horizontally centred
 * regardless of the gravity given in layout XML.
 */
package za.co.pelvarel.widgets.textviews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

import za.co.pelvarel.gui.Res;

public class EnterAmount extends TextView {

	public EnterAmount(Context context, AttributeSet attr) {
		super(context, attr);
		
		this.setText(Res.getRes("enter_exact_amount"));
		this.setGravity(Gravity.CENTER_HORIZONTAL);

	}

}
