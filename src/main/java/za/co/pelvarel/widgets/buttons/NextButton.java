/*
 * Button for layout inflation that takes its label from Res.getRes with key "next" after super
 * applies the attributes.
 */
package za.co.pelvarel.widgets.buttons;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

import za.co.pelvarel.gui.Res;

/**
 * Next Button.
 */
public class NextButton extends Button {

	public NextButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		setText(Res.getRes("next"));

	}

}
