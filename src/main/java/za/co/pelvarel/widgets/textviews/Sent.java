package za.co.pelvarel.widgets.textviews;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import za.co.pelvarel.gui.Res;

public class Sent extends TextView {

	public Sent(Context context, AttributeSet attr) {
		super(context, attr);
		
		this.setText(Res.getRes("send_confirm"));
		// Gravity 1 is Gravity.CENTER_HORIZONTAL, so the text is centred horizontally.
		this.setGravity(1);

	}

}
