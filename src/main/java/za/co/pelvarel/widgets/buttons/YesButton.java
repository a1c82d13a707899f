/*
 * Labels a layout-inflated Button with the Res.getRes string for key "yes", overriding
 * XML-supplied text.
 */
package za.co.pelvarel.widgets.buttons;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

import za.co.pelvarel.gui.Res;

public class YesButton extends Button {

	public YesButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		setText(Res.getRes("yes"));

	}

}
