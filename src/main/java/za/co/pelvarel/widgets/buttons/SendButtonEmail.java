/*
 * Gives a Button inflated from layout XML the Res.getRes label for key "email", overriding any XML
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
public class SendButtonEmail extends Button {

	public SendButtonEmail(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		setText(Res.getRes("email"));

	}

}
