/*
 * Labels a Button inflated from layout XML with the Res.getRes string for key "transactions". The
 * label is set after super runs.
 */
package za.co.pelvarel.widgets.buttons;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

import za.co.pelvarel.gui.Res;

/**
 * Activities Button.
 */
public class ActBut02 extends Button {

	public ActBut02(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		setText(Res.getRes("transactions"));

	}

}
