/*
 * Two helpers: one appends a Luhn check digit to a digit string, the other reads a URL's content
 * fully into memory through HttpConnection. fetch reports every failure as null instead of
 * throwing.
 */
package com.melnelin.vcc.mobile.api;

import app.http.HttpConnection;
import app.net.io.Connection;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;

/**
 * Check digits for codes and card numbers, and content downloads for the server's messages.
 */
public final class ResponseFetcher {

    /** Appends the Luhn check digit, so that VCCApi.isValidActivationCode accepts the result. */
    public static String withCheckDigit(String digits) {
        int sum = 0;
        // Counting from the rightmost digit, the first digit is doubled, because the appended
        // check digit takes the undoubled place. For example, with "12" the 2 doubled is 4, plus 1
        // gives 5, and (10 - 5) % 10 = 5, so the result is "125".
        boolean doubled = true;

        for (int i = digits.length() - 1; i >= 0; i--) {
            // digits must hold only '0' to '9'; other characters are not checked.
            int n = digits.charAt(i) - '0';

            if (doubled) {
                n *= 2;

                if (n > 9) {
                    n -= 9;
                }
            }

            sum += n;
            doubled = !doubled;
        }

        // The outer % 10 makes a sum that is already a multiple of ten give 0, not 10.
        return digits + ((10 - sum % 10) % 10);
    }

    /** Downloads the content at url with an HTTP GET; null when the request or the read fails. */
    public static byte[] fetch(String url, VCCApi api) {
        try {
            Connection connection = new HttpConnection(url);

            try {
                // Any status but 200 gives null before anything is read.
                if (connection.getStatusCode() != 200) {
                    return null;
                }

                DataInputStream in = connection.getContentStream();
                ByteArrayOutputStream content = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];

                // Reads in 4096-byte chunks until end of stream, so the content length is not
                // needed.
                for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
                    content.write(buffer, 0, n);
                }

                in.close();
                return content.toByteArray();
            } finally {
                // Closes the connection on every path, the early return included. An exception
                // from the connection, the read or the close ends as null.
                connection.close();
            }
        } catch (Exception e) {
            return null;
        }
    }
}
