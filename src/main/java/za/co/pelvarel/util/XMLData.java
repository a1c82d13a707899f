package za.co.pelvarel.util;

import java.util.ArrayList;

/**
 * The strings read from values/strings.xml: getName() holds the values and getCategory() their
 * keys, at the same index.
 */
public class XMLData {
	private ArrayList<String> name = new ArrayList<String>();
	private ArrayList<String> category = new ArrayList<String>();

	public ArrayList<String> getName() {
		return name;
	}

	public ArrayList<String> getCategory() {
		return category;
	}
}
