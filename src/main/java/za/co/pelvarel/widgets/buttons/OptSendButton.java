/*
 * Sets a layout-inflated Button's text to the Res.getRes string for key "send_card", after super
 * reads the attributes.
 */
package za.co.pelvarel.widgets.buttons;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

import za.co.pelvarel.gui.Res;

/**
 * Options Button.
 */
public class OptSendButton extends Button {

	public OptSendButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		setText(Res.getRes("send_card"));

	}

}
