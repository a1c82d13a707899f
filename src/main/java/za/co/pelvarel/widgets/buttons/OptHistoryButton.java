/*
 * Gives a layout-inflated Button the Res.getRes label for key "activities". It is set after super,
 * so it replaces XML text.
 */
package za.co.pelvarel.widgets.buttons;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

import za.co.pelvarel.gui.Res;

/**
 * Options Button.
 */
public class OptHistoryButton extends Button {

	public OptHistoryButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		setText(Res.getRes("activities"));

	}

}
