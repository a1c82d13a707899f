/*
 * Image view for layout XML that, once constructed, displays the bitmap Res returns under the key
 * "card".
 */
package za.co.pelvarel.widgets.imageviews;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import za.co.pelvarel.gui.Res;

public class CardImage extends ImageView{

	public CardImage(Context context, AttributeSet attr) {
		super(context, attr);
		
		this.setImageBitmap(Res.getImage("card"));
		
	}	
}
