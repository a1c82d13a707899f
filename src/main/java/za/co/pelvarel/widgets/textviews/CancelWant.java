package za.co.pelvarel.widgets.textviews;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import za.co.pelvarel.gui.Res;

public class CancelWant extends TextView {

	public CancelWant(Context context, AttributeSet attr) {
		super(context, attr);

		this.setText(Res.getRes("cancel_this_vc"));
		// Gravity 1 is Gravity.CENTER_HORIZONTAL, so the text is centred horizontally.
		this.setGravity(1);
		
	}

}
