/*
 * Button for layout XML whose only constructor sets its label from Res.getRes using the key
 * "cancel".
 */
package za.co.pelvarel.widgets.buttons;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

import za.co.pelvarel.gui.Res;

/**
 * Cancel Button.
 */
public class CancelButton extends Button {

	public CancelButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		setText(Res.getRes("cancel"));

	}

}
