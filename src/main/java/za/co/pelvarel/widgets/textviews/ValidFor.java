/*
 * Text view that shows Res "only_valid_exact_amount_shown", horizontally centred; both settings
 * are made after super applies the XML attributes.
 */
package za.co.pelvarel.widgets.textviews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

import za.co.pelvarel.gui.Res;

public class ValidFor extends TextView {

	public ValidFor(Context context, AttributeSet attr) {
		super(context, attr);	
		
		this.setText(Res.getRes("only_valid_exact_amount_shown"));
		this.setGravity(Gravity.CENTER_HORIZONTAL);
		
	}

}
