/*
 * Button for layout inflation whose only constructor labels it with the Res.getRes string for key
 * "check_balance".
 */
package za.co.pelvarel.widgets.buttons;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

import za.co.pelvarel.gui.Res;

/**
 * Options Button.
 */
public class OptCheckBalanceButton extends Button {

	public OptCheckBalanceButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		setText(Res.getRes("check_balance"));

	}

}
