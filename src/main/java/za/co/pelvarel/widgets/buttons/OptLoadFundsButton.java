/*
 * Labels a Button created from layout XML with the Res.getRes string for key "load_funds",
 * overriding any XML text.
 */
package za.co.pelvarel.widgets.buttons;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

import za.co.pelvarel.gui.Res;

/**
 * Options Button.
 */
public class OptLoadFundsButton extends Button {

	public OptLoadFundsButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		setText(Res.getRes("load_funds"));

	}

}
