/*
 * Button for layout inflation whose only constructor labels it with the Res.getRes string for key
 * "synchronize".
 */
package za.co.pelvarel.widgets.buttons;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

import za.co.pelvarel.gui.Res;

/**
 * Synchronize Button.
 */
public class SyncButton extends Button {

	public SyncButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		setText(Res.getRes("synchronize"));

	}

}
