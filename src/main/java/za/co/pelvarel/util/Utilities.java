package za.co.pelvarel.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Utilities used throughout the system.
 */
public class Utilities {
	
	/**
	 * Converts the supplied inputStream into String format and returns the
	 * String.
	 */
	public static String convertToStr(InputStream inputStream) {
		
	    ByteArrayOutputStream outputStream = new ByteArrayOutputStream();

	    byte[] buf = new byte[1024];
	    int len;

	    try {
			// Reads 1024-byte chunks until end of stream; on success this method closes
			// inputStream.
			while ((len = inputStream.read(buf)) != -1) {
			    outputStream.write(buf, 0, len);
			}
			
		    outputStream.close();
		    inputStream.close();

		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
		
		// Bytes are decoded with the platform default charset.
		return outputStream.toString();
	}
	
	/**
	 * Returns true if every character of the supplied string is a digit.
	 */
	public static boolean isDigitsOnly(String str) {
		
		// Starts false, so an empty string returns false; a null str throws.
		boolean digitsOnly = false;
		
		for (int x = 0; x < str.length(); x++) {
			char c = str.charAt(x);
			
			if (Character.isDigit(c)) {
				digitsOnly = true;
			} else {
				digitsOnly = false;
				x = str.length() + 1;	// exit for loop
			}
		}
		
		return digitsOnly;
	}
	
}
