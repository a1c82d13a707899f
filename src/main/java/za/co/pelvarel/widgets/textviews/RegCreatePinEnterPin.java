package za.co.pelvarel.widgets.textviews;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import za.co.pelvarel.gui.Res;

public class RegCreatePinEnterPin extends TextView {

	public RegCreatePinEnterPin(Context context, AttributeSet attr) {
		super(context, attr);
		
		this.setText(Res.getRes("enter_pin"));
		// Gravity 1 is Gravity.CENTER_HORIZONTAL, so the text is centred horizontally.
		this.setGravity(1);
	}

}
