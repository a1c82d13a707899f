/*
 * Sets the label of a layout-inflated Button to the Res.getRes string for key "change_pin",
 * overriding XML text.
 */
package za.co.pelvarel.widgets.buttons;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

import za.co.pelvarel.gui.Res;

/**
 * Change Button.
 */
public class ChangeButton extends Button {

	public ChangeButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		setText(Res.getRes("change_pin"));

	}

}
