/*
 * Two lists filled in step, so values.get(i) is the string whose key is keys.get(i); a repeated
 * key appears twice.
 */
package za.co.pelvarel.util;

import java.util.ArrayList;

/**
 * The strings read from values/strings.xml: getValues() holds the values and getKeys() their
 * keys, at the same index.
 */
public class XMLData {
	private ArrayList<String> values = new ArrayList<String>();
	private ArrayList<String> keys = new ArrayList<String>();

	public ArrayList<String> getValues() {
		return values;
	}

	public ArrayList<String> getKeys() {
		return keys;
	}
}
