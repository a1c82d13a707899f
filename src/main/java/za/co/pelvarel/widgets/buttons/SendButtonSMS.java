/*
 * Sets a Button created from layout XML to show the Res.getRes text for key "sms", replacing XML
 * text.
 */
package za.co.pelvarel.widgets.buttons;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

import za.co.pelvarel.gui.Res;

/**
 * Send Card Button.
 */
public class SendButtonSMS extends Button {

	public SendButtonSMS(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		setText(Res.getRes("sms"));

	}

}
