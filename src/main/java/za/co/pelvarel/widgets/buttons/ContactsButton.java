/*
 * Labels a Button created from layout XML with the Res.getRes text for key "contacts", applied
 * after super.
 */
package za.co.pelvarel.widgets.buttons;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

import za.co.pelvarel.gui.Res;

/**
 * Contacts Button.
 */
public class ContactsButton extends Button {

	public ContactsButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		setText(Res.getRes("contacts"));

	}

}
