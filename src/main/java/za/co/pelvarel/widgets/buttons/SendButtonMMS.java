/*
 * Labels a layout-inflated Button with the Res.getRes string for key "mms", set after super
 * applies the attributes.
 */
package za.co.pelvarel.widgets.buttons;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

import za.co.pelvarel.gui.Res;

/**
 * Send Card Button.
 */
public class SendButtonMMS extends Button {

	public SendButtonMMS(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		setText(Res.getRes("mms"));

	}

}
