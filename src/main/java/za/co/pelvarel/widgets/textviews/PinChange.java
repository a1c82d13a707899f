/*
 * Shows Res "pin_changed_complete"; unlike most sibling labels, it leaves gravity as the XML or
 * the default sets it.
 */
package za.co.pelvarel.widgets.textviews;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import za.co.pelvarel.gui.Res;

public class PinChange extends TextView {

	public PinChange(Context context, AttributeSet attr) {
		super(context, attr);

		this.setText(Res.getRes("pin_changed_complete"));
	}

}
