package za.co.pelvarel.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Typeface;

import za.co.pelvarel.gui.Res;

/**
 * Provides CreditCard image.
 */
public class CreditCard {

	/**
	 * Draws CreditCard with specified info onto the supplied card. This
	 * method returns the bitmap image.
	 */
	public static Bitmap getCreditCardBig(Bitmap card_image,
			final String cardNum,
			final String name,
			final int month,
			final int year,
			final int cvvNum,
			final Context context) {

		// Drawing goes onto a new ARGB_8888 bitmap of the same size, so card_image itself is only
		// read, never drawn on.
		Bitmap bitmap = Bitmap.createBitmap(card_image.getWidth(), card_image.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(bitmap);

		// Draw Card Image
		c.drawBitmap(card_image, 0, 0, null);

		// Set Paint
		Paint paint = new Paint();
		paint.setColor(Color.WHITE);
		// Text sizes and x positions are fixed pixels; only the y offsets follow the image height.
		paint.setTextSize(20);
		paint.setAntiAlias(true);

		// Draw Common Titles
		c.drawText(Res.getRes("card_good"), 40, c.getHeight() / 2 + 40, paint);
		c.drawText(Res.getRes("card_thru"), 40, c.getHeight() / 2 + 60, paint);
		c.drawText(Res.getRes("card_cvc2"), 220, c.getHeight() / 2 + 50, paint);

		// Set Bold
		paint.setTypeface(Typeface.DEFAULT_BOLD);

		// Draw Card Details
		if (
				(name != null) &&
				(month > 0) &&
				(year > 0) &&
				(cvvNum > 0) &&
				(cardNum != null)) {

			// Details appear only when every field is set. A zero or negative month, year or CVV
			// hides all of them and leaves just the titles.
			paint.setTextSize(34);
			paint.setTypeface(Typeface.DEFAULT_BOLD);
			paint.setTextAlign(Align.CENTER);
			// Centred on the horizontal midline, with its baseline at half the image height.
			c.drawText(getSpaceInsertedCardNumber(cardNum), c.getWidth() / 2, c.getHeight() / 2, paint);

			// Draw Card Details
			final String monthYear =
				getCorrectMonth(String.valueOf(month))
				+ "/" + String.valueOf(year);

			paint.setTextSize(20);
			paint.setTypeface(Typeface.MONOSPACE);
			// The month is zero-padded but the year is not: month 3 and year 27 give "03/27".
			c.drawText(monthYear, 130, c.getHeight() / 2 + 50, paint);
			// cvvNum is an int, so leading zeros are lost; getCorrectCVV restores three digits,
			// e.g. 7 gives "007".
			c.drawText(getCorrectCVV(String.valueOf(cvvNum)), 295, c.getHeight() / 2 + 50, paint);

			// Name
			paint.setTextAlign(Align.LEFT);
			// Needs the LEFT alignment set just above; with CENTER still active from the card
			// number, x=40 would be the text's midpoint.
			c.drawText(name, 40, c.getHeight() - 26, paint);

		}
		System.gc();
		return bitmap;
	}

	/**
	 * Draws CreditCard with specified info onto the supplied card. This
	 * method returns the bitmap image.
	 */
	public static Bitmap getCreditCardMedium(Bitmap card_image,
			final String cardNum,
			final String name,
			final int month,
			final int year,
			final int cvvNum,
			final Context context) {

		// Same steps as getCreditCardBig, with smaller text and tighter offsets.
		Bitmap bitmap = Bitmap.createBitmap(card_image.getWidth(), card_image.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(bitmap);

		// Draw Card Image
		c.drawBitmap(card_image, 0, 0, null);

		// Set Paint
		Paint paint = new Paint();
		paint.setColor(Color.WHITE);
		paint.setTextSize(16);
		paint.setAntiAlias(true);

		// Draw Common Titles
		c.drawText(Res.getRes("card_good"), 18, c.getHeight() / 2 + 25, paint);
		c.drawText(Res.getRes("card_thru"), 25, c.getHeight() / 2 + 40, paint);
		c.drawText(Res.getRes("card_cvc2"), 172, c.getHeight() / 2 + 31, paint);

		// Set Bold
		paint.setTypeface(Typeface.DEFAULT_BOLD);

		// Draw Card Details
		if (
				(name != null) &&
				(month > 0) &&
				(year > 0) &&
				(cvvNum > 0) &&
				(cardNum != null)) {

			// Card Number
			paint.setTextSize(22);
			paint.setTypeface(Typeface.DEFAULT_BOLD);
			paint.setTextAlign(Align.CENTER);
			c.drawText(getSpaceInsertedCardNumber(cardNum), c.getWidth() / 2, (c.getHeight() / 2) - 5, paint);

			// Draw Card Details
			final String monthYear =
				getCorrectMonth(String.valueOf(month))
				+ "/" + String.valueOf(year);

			paint.setTextSize(18);
			paint.setTypeface(Typeface.MONOSPACE);
			// The second call replaces MONOSPACE, so these values render in default bold.
			paint.setTypeface(Typeface.DEFAULT_BOLD);
			c.drawText(monthYear, 90, c.getHeight() / 2 + 31, paint);
			c.drawText(getCorrectCVV(String.valueOf(cvvNum)), 234, c.getHeight() / 2 + 31, paint);

			// Name
			paint.setTextSize(16);
			paint.setTextAlign(Align.LEFT);
			c.drawText(name, 20, c.getHeight() - 14, paint);

		}
		System.gc();
		return bitmap;
	}
	
	/**
	 * Draws CreditCard with specified info onto the supplied card. This
	 * method returns the bitmap image.
	 */
	public static Bitmap getCreditCardSmall(Bitmap card_image,
			final String cardNum,
			final String name,
			final int month,
			final int year,
			final int cvvNum,
			final Context context) {
		
		// Layout, sizes and offsets here match getCreditCardMedium exactly.
		Bitmap bitmap = Bitmap.createBitmap(card_image.getWidth(), card_image.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(bitmap);

		// Draw Card Image
		c.drawBitmap(card_image, 0, 0, null);

		// Set Paint
		Paint paint = new Paint();
		paint.setColor(Color.WHITE);
		paint.setTextSize(16);
		paint.setAntiAlias(true);

		// Draw Common Titles
		c.drawText(Res.getRes("card_good"), 18, c.getHeight() / 2 + 25, paint);
		c.drawText(Res.getRes("card_thru"), 25, c.getHeight() / 2 + 40, paint);
		c.drawText(Res.getRes("card_cvc2"), 172, c.getHeight() / 2 + 31, paint);

		// Set Bold
		paint.setTypeface(Typeface.DEFAULT_BOLD);

		// Draw Card Details
		if (
				(name != null) &&
				(month > 0) && 
				(year > 0) &&			
				(cvvNum > 0) &&
				(cardNum != null)) {
			
			// Card Number
			paint.setTextSize(22);
			paint.setTypeface(Typeface.DEFAULT_BOLD);
			paint.setTextAlign(Align.CENTER);
			c.drawText(getSpaceInsertedCardNumber(cardNum), c.getWidth() / 2, (c.getHeight() / 2) - 5, paint);

			// Draw Card Details
			final String monthYear = 
				getCorrectMonth(String.valueOf(month))
				+ "/" + String.valueOf(year);

			paint.setTextSize(18);
			paint.setTypeface(Typeface.MONOSPACE);
			paint.setTypeface(Typeface.DEFAULT_BOLD);
			c.drawText(monthYear, 90, c.getHeight() / 2 + 31, paint);
			c.drawText(getCorrectCVV(String.valueOf(cvvNum)), 234, c.getHeight() / 2 + 31, paint);

			// Name
			paint.setTextSize(16);
			paint.setTextAlign(Align.LEFT);
			c.drawText(name, 20, c.getHeight() - 14, paint);

		}
		System.gc();
		return bitmap;
	}	

	/**
	 * Parses the supplied card number (in String format) and inserts spaces
	 * after every 4 digits returns the result. Falls back to a zeroed number
	 * if the supplied one is null or too short.
	 * @param cardNumber card number in String format.
	 */
	public static String getSpaceInsertedCardNumber(final String cardNumber) {

		// Returned unchanged when cardNumber is null or shorter than 16 characters, because
		// substring then throws.
		String retStr = "0000   0000   0000   0000";

		try {

			final String space = "   ";
			// Only the first 16 characters are used: "1234567890123456" becomes "1234   5678
			// 9012   3456", with three spaces per gap.
			retStr = cardNumber.substring(0,4) + space +
				cardNumber.substring(4,8) + space +
				cardNumber.substring(8,12) + space +
				cardNumber.substring(12,16);

		} catch (Exception ex) {
			// ignore
		}

		return retStr;
	}

	/**
	 * The cvv number should be converted to String format with at least 3
	 * digits. This method will add a "0" or 2 "0" if the supplied cvv is
	 * single or double digit. returns the new String.
	 * @param cvvStr a cvv number in String format.
	 */
	public static String getCorrectCVV(final String cvvStr) {

		String retStr = null;

		// A null input gives null rather than padded text.
		if (cvvStr != null) {

			final int length = cvvStr.length();

			// Pads to three characters: "7" gives "007" and "42" gives "042". Empty or longer
			// strings pass through unchanged.
			if (length == 1) {

				retStr = "00" + cvvStr;
				
			} else if (length == 2) {

				retStr = "0" + cvvStr;
				
			} else {

				retStr = cvvStr;
				
			}
		}

		return retStr;
	}

	/**
	 * Single digit months should be displayed with preceeding "0". E.g.
	 * "01" instead of "1". Returns the correct 2 digit String format.
	 */
	public static String getCorrectMonth(final String month) {

		String retStr = null;

		// A null month gives null.
		if (month != null) {

			// Only single-character input is padded, so "3" becomes "03"; "12" and empty strings
			// pass through.
			if (month.length() == 1) {

				retStr = "0" + month;

			} else {

				retStr = month;

			}
		}

		return retStr;
	}

}
