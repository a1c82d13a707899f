/*
 * Gives a Button created from layout XML the Res.getRes label for key "ok", replacing XML text.
 */
package za.co.pelvarel.widgets.buttons;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

import za.co.pelvarel.gui.Res;

/**
 * Ok Button.
 */
public class OkButton extends Button {

	public OkButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		setText(Res.getRes("ok"));

	}

}
