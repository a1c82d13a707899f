/*
 * Serves the app's own files read-only to other apps through content URIs. The last path segment
 * names a file in the app's files folder, and only files directly in that folder are opened.
 * getType guesses the type from the file name, and the table operations do nothing.
 */
package za.co.pelvarel.gui;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URLConnection;

/**
 * Hands the app's private files (the card images sent by MMS and e-mail) to the app that sends them:
 * read only, by name, from the app's files folder, through the content URI granted with the intent.
 * Not exported.
 */
public class CardFileProvider extends ContentProvider {
	/**
	 * The authority the intents' URIs are built on.
	 */
	public static final Uri CONTENT_URI = Uri.parse("content://com.symerex.vcc.files");

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		try {
			// Both paths are made canonical before they are compared, so a name such as "../x"
			// resolves outside the folder. Its parent then differs and it is refused.
			File dir = getContext().getFilesDir().getCanonicalFile();
			File file = new File(dir, uri.getLastPathSegment()).getCanonicalFile();
			// Only a file whose parent is the files folder itself is opened; subfolders are
			// refused as well.
			if (dir.equals(file.getParentFile()))
				return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
		} catch (IOException e) {
		}
		// Every refusal, and every IOException while resolving the paths, ends as
		// FileNotFoundException.
		throw new FileNotFoundException(uri.toString());
	}

	@Override
	public String getType(Uri uri) {
		// Guessed from the file's extension; null when the extension is unknown.
		return URLConnection.guessContentTypeFromName(uri.getLastPathSegment());
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		// No rows are offered; files are reached through openFile alone.
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}
}
