/*
 * Labels a Button built from layout XML with the Res.getRes string for key "last_trans", replacing
 * any XML text attribute.
 */
package za.co.pelvarel.widgets.buttons;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

import za.co.pelvarel.gui.Res;

/**
 * Activities Button.
 */
public class ActBut01 extends Button {

	public ActBut01(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		setText(Res.getRes("last_trans"));

	}

}
