/*
 * Text view whose constructor ends with the Res string "cancel_complete_a" as its text; gravity is
 * left to XML or the defaults.
 */
package za.co.pelvarel.widgets.textviews;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import za.co.pelvarel.gui.Res;

public class Vcpay extends TextView {

	public Vcpay(Context context, AttributeSet attr) {
		super(context, attr);
		
		this.setText(" ");
		this.setText(Res.getRes("cancel_complete_a"));	
	}

}
