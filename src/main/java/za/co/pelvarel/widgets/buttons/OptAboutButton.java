/*
 * Sets a layout-inflated Button's label to the Res.getRes string for key "about", after super
 * applies the attributes.
 */
package za.co.pelvarel.widgets.buttons;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

import za.co.pelvarel.gui.Res;

/**
 * Options Button.
 */
public class OptAboutButton extends Button {

	public OptAboutButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		setText(Res.getRes("about"));

	}

}
