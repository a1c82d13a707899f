/*
 * Labels a layout-inflated Button with the Res.getRes string for key "no", overriding XML text.
 */
package za.co.pelvarel.widgets.buttons;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

import za.co.pelvarel.gui.Res;

public class NoButton extends Button {

	public NoButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		setText(Res.getRes("no"));

	}

}
