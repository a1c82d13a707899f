/*
 * Labels a Button inflated from layout XML with the Res.getRes text for key "cancel_card",
 * overriding XML text.
 */
package za.co.pelvarel.widgets.buttons;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

import za.co.pelvarel.gui.Res;

/**
 * Options Button.
 */
public class OptCancelButton extends Button {

	public OptCancelButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		setText(Res.getRes("cancel_card"));

	}

}
