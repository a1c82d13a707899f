/*
 * Displays the Res string "sync_complete" centred horizontally, overriding whatever text and
 * gravity the layout XML declared.
 */
package za.co.pelvarel.widgets.textviews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

import za.co.pelvarel.gui.Res;

public class SyncComp extends TextView {

	public SyncComp(Context context, AttributeSet attr) {
		super(context, attr);

		this.setText(Res.getRes("sync_complete"));
		this.setGravity(Gravity.CENTER_HORIZONTAL);
		
	}

}
