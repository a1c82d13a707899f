/*
 * Gives a layout-inflated Button the Res.getRes text for key "activate", replacing any text the
 * XML attributes supplied.
 */
package za.co.pelvarel.widgets.buttons;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

import za.co.pelvarel.gui.Res;

/**
 * Activate Button.
 */
public class ActivateButton extends Button {

	public ActivateButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		setText(Res.getRes("activate"));

	}

}
