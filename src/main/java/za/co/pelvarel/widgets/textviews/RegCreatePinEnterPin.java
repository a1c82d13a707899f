/*
 * Text view labelled with the Res string "enter_pin" and centred horizontally, overriding the text
 * and gravity from its layout XML.
 */
package za.co.pelvarel.widgets.textviews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

import za.co.pelvarel.gui.Res;

public class RegCreatePinEnterPin extends TextView {

	public RegCreatePinEnterPin(Context context, AttributeSet attr) {
		super(context, attr);
		
		this.setText(Res.getRes("enter_pin"));
		this.setGravity(Gravity.CENTER_HORIZONTAL);
	}

}
