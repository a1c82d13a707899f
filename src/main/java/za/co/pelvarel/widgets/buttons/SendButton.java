/*
 * Labels a layout-inflated Button with the Res.getRes text for key "send_card", the same key
 * OptSendButton uses.
 */
package za.co.pelvarel.widgets.buttons;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

import za.co.pelvarel.gui.Res;

/**
 * Send Card Button.
 */
public class SendButton extends Button {

	public SendButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		setText(Res.getRes("send_card"));

	}

}
