/*
 * Resolves the app's images, localized HTML pages and localized strings, preferring a resource
 * directory on external storage and falling back to the bundled assets when that directory is
 * absent or a file in it cannot be read. The directory is filled by unzipRes, which downloads a
 * zip, extracts it there and deletes the whole directory if anything fails, so a half-written set
 * does not stay behind. checkRes gates every lookup on the directory existing, and getLoc picks
 * the locale folder. Parsed strings are cached in the application's xml_data, which checkResInit
 * clears when the directory has gone.
 */
package za.co.pelvarel.gui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import com.symerex.vcc.MVCClientApplication;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Enumeration;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.xml.parsers.FactoryConfigurationError;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

import za.co.pelvarel.util.Utilities;
import za.co.pelvarel.util.XMLHandler;

public class Res {
	/**
	 * Holds the bitmap of the most recent getImage call; it is shared by all callers and reset to
	 * null at the start of each call.
	 */
	private static Bitmap temp = null;
	
	/**
	 * When the resource directory is missing, clears the cached strings so the next getRes
	 * reparses, resets the stored appearance version to 0 and saves the preferences. Any exception
	 * here deletes the resource directory instead.
	 */
	public static void checkResInit(){
		try{
			File file = new File(Environment.getExternalStorageDirectory() + "/Android/data/com.symerex.vcc");
			if(!file.exists()){
				MVCClientApplication.main.xml_data = null;
				MVCClientApplication.main.pref.appearance_version = 0;
				MVCClientApplication.main.pref.writeData();
			}
		}catch(Exception e){
			Res.delReso();
		}
	}
	
	/**
	 * Reports whether the resource directory exists; an exception while checking counts as absent,
	 * which sends every lookup to the assets.
	 */
	private static boolean checkRes(){
		boolean ret = false;
		try{
			File file = new File(Environment.getExternalStorageDirectory() + "/Android/data/com.symerex.vcc");
			ret = file.exists();
		}catch(Exception e){
		}
		return ret;
	}
	
	/**
	 * Recursively removes the whole resource directory; failures are only logged.
	 */
	public static void delReso(){
		try{
			File dir = new File(Environment.getExternalStorageDirectory() + "/Android/data/com.symerex.vcc");		
			deleteDirectory(dir);
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Deletes files, recursing into subdirectories first, then the directory itself; the return
	 * value is only the result of that last delete, so it is false when the path never existed or
	 * something inside could not be removed.
	 */
	public static boolean deleteDirectory(File path) {
		if( path.exists() ) {
			File[] files = path.listFiles();
			for(int i=0; i<files.length; i++) {
				if(files[i].isDirectory()) {
					deleteDirectory(files[i]);
				}
				else {
					files[i].delete();
				}
			}
		}
		return( path.delete() );
	}
	
	/**
	 * Loads "<image>.png", first from the resource directory and then from the assets, returning
	 * null when neither can be read.
	 */
	public static Bitmap getImage(String image){
		temp = null;
		try{
			if(checkRes()){
				// decodeFile returns null when the file is missing or cannot be decoded, and that
				// null is what triggers the asset fallback below.
				temp = BitmapFactory.decodeFile((Environment.getExternalStorageDirectory() + "/Android/data/com.symerex.vcc/") + image + ".png");
				if(temp == null){
					temp = BitmapFactory.decodeStream(MVCClientApplication.main.getAssets().open(image + ".png"));
				}
			}else{
				temp = BitmapFactory.decodeStream(MVCClientApplication.main.getAssets().open(image + ".png"));
			}
		}catch(IOException e){
			// An asset that cannot be opened ends as a null result rather than an exception.
			temp = null;
		}
		return temp;
	}

	// all Spanish locales share the es_US resources
	private static String getLoc(){
		// Example: a default locale of "es_MX" or "es_ES" yields "es_US", while "en_GB" is
		// returned unchanged; the result becomes the suffix of the html- and values- folder names.
		return (Locale.getDefault().toString().trim().charAt(0)=='e' && Locale.getDefault().toString().trim().charAt(1)=='s')?"es_US":Locale.getDefault().toString().trim();
	}
	
	/**
	 * Returns the text of "<str>.html", trying the locale folder before the plain html folder, for
	 * example html-es_US/help.html and then html/help.html. Any failure on the first path,
	 * including while reading the stream, restarts the search in the assets; the literal "html not
	 * found" is returned only when neither asset exists.
	 */
	public static String getHtml(String str){
		String  get_str = "";
		InputStream source = null;
		try{
			if(checkRes()){
				try{
					// A missing localized file throws FileNotFoundException, which moves the
					// search on to the unlocalized folder.
					source = new FileInputStream(Environment.getExternalStorageDirectory() + "/Android/data/com.symerex.vcc/html-" + Res.getLoc() + "/" + str +".html");
				}catch(Exception e){
					source = new FileInputStream(Environment.getExternalStorageDirectory() + "/Android/data/com.symerex.vcc/html/" + str +".html");
				}
			}else{
					try{
						source = MVCClientApplication.main.getAssets().open("html-" + Res.getLoc() + "/" + str +".html");
					}catch(Exception e){
						source = MVCClientApplication.main.getAssets().open("html/" + str +".html");						
					}
			}
			get_str = Utilities.convertToStr(source);
		}catch(Exception e){
			try{
				source = MVCClientApplication.main.getAssets().open("html-" + Res.getLoc() + "/" + str +".html");
			}catch(Exception excp){
				try{
					source = MVCClientApplication.main.getAssets().open("html/" + str +".html");
				}catch(IOException exc){
					return "html not found";
				}
			}
			get_str = Utilities.convertToStr(source);
		}
		return get_str;
	}
	
	
	/**
	 * Looks up the string whose key equals str in strings.xml, choosing the file in the same
	 * locale-then-default order as getHtml, and returns "" when no key matches.
	 */
	public static String getRes(String str){
		InputStream source = null;
		String string_ret = "";
		try{
			if(checkRes()){
				try{
					source = new FileInputStream(Environment.getExternalStorageDirectory() + "/Android/data/com.symerex.vcc/values-" + Res.getLoc() + "/strings.xml");
				}catch(Exception e){
					source = new FileInputStream(Environment.getExternalStorageDirectory() + "/Android/data/com.symerex.vcc/values/strings.xml");
				}
			}else{
					try{
						source = MVCClientApplication.main.getAssets().open("values-" + Res.getLoc() + "/strings.xml");
					}catch(Exception exc){
						source = MVCClientApplication.main.getAssets().open("values/strings.xml");
					}
			}
			// Parsing happens only while xml_data is null, so the first successful call fixes the
			// string table for all later calls until it is cleared. The handler's result is not
			// read here, so the lookup below depends on xml_data having been set by then.
			if(MVCClientApplication.main.xml_data == null){
				SAXParserFactory spf = SAXParserFactory.newInstance();
				SAXParser sp = spf.newSAXParser();
				XMLReader xr = sp.getXMLReader();
				XMLHandler xMLHandler = new XMLHandler();
				xr.setContentHandler(xMLHandler);
				xr.parse(new InputSource(source));
			}
			source.close();
			// Keys and values are parallel lists scanned linearly; the first matching key wins.
			for(int i = 0; i < MVCClientApplication.main.xml_data.getValues().size(); i++){
				if(MVCClientApplication.main.xml_data.getKeys().get(i).equals(str)){
					string_ret = MVCClientApplication.main.xml_data.getValues().get(i);
					break;
				}
			}				
		}catch(Exception exc){
			// Fallback path: reparses strings.xml from the assets regardless of the cache,
			// ignoring parser errors, then repeats the same scan.
			try{
				source = MVCClientApplication.main.getAssets().open("values-" + Res.getLoc() + "/strings.xml");
			}catch(Exception excp){
				try{
					source = MVCClientApplication.main.getAssets().open("values/strings.xml");
				}catch(IOException ioe){
				}
			}
			try{
				SAXParserFactory spf = SAXParserFactory.newInstance();
				SAXParser sp = spf.newSAXParser();
				XMLReader xr = sp.getXMLReader();
				XMLHandler xMLHandler = new XMLHandler();
				xr.setContentHandler(xMLHandler);
				xr.parse(new InputSource(source));
			}catch(FactoryConfigurationError fce){
			}catch(ParserConfigurationException pce){
			}catch(SAXException saxe){
			}catch(IOException ioe){
			}
			for(int i = 0; i < MVCClientApplication.main.xml_data.getValues().size(); i++){
				if(MVCClientApplication.main.xml_data.getKeys().get(i).equals(str)){
					string_ret = MVCClientApplication.main.xml_data.getValues().get(i);
					break;
				}
			}
		}
		return string_ret;
	}

	/**
	 * Makes sure the resource directory exists, recreating it when it is already present.
	 */
	public static void createDefDir() {
		File resDir = new File(Environment.getExternalStorageDirectory() + "/Android/data/com.symerex.vcc");
    	if (!resDir.exists()) {
    		resDir.mkdirs();
	    }else{
	    	resDir.delete();
	    	resDir.mkdirs();
	    }
	}

	/**
	 * Downloads the zip at appearance_url into tmp/resource.zip inside the resource directory,
	 * extracts every entry relative to that directory, then removes the zip and the tmp folder.
	 */
	public static void unzipRes(String appearance_url) {
		try{
			URL u = new URL(appearance_url);
			InputStream myInput = u.openStream();
			File tmpDir = new File(Environment.getExternalStorageDirectory() + "/Android/data/com.symerex.vcc/tmp");
			if (!tmpDir.exists()) {
				tmpDir.mkdirs();
			}
			File zipTmp = new File(Environment.getExternalStorageDirectory() + "/Android/data/com.symerex.vcc/tmp/resource.zip");
			OutputStream myOutput = new FileOutputStream(zipTmp);
			byte[] buffer = new byte[1024];
			int length;
		    while ((length = myInput.read(buffer))>0) {
		    	myOutput.write(buffer, 0, length);
		    }
		    myOutput.flush();
		    myOutput.close();
		    myInput.close();
		
			// The zip is written out in full and closed before it is opened, because ZipFile reads
			// a finished file.
			ZipFile zipfile = new ZipFile(zipTmp);
			Enumeration<ZipEntry> e = (Enumeration<ZipEntry>) zipfile.entries();
			while(e.hasMoreElements()){
				 ZipEntry entry = e.nextElement();
	             unzipEntry(zipfile, entry, Environment.getExternalStorageDirectory() + "/Android/data/com.symerex.vcc/");
			}
			zipfile.close();
			zipTmp.delete();
			File tmpDirFile = new File(Environment.getExternalStorageDirectory() + "/Android/data/com.symerex.vcc/tmp");
			tmpDirFile.delete();
		}catch(Exception e){
			// Any failure, including an entry rejected by entryFile, deletes the whole resource
			// directory so later lookups fall back to the assets.
			Res.delReso();
		}
	}

	/**
	 * Does the same download and extraction as unzipRes, but the zip goes to the app's private
	 * files as res.zip and entries are extracted relative to "/". Errors are only logged, and
	 * nothing is removed on failure.
	 */
	public static void unzipResTest(String appearance_url) {
		try{
			URL u = new URL(appearance_url);
			InputStream myInput = u.openStream();
			FileOutputStream myOutput = MVCClientApplication.main.openFileOutput("res.zip", Context.MODE_WORLD_READABLE);
			byte[] buffer = new byte[1024];
			int length;
		    while ((length = myInput.read(buffer))>0) {
		    	myOutput.write(buffer, 0, length);
		    }
		    myOutput.flush();
		    myOutput.close();
		    myInput.close();
		
			ZipFile zipfile = new ZipFile(MVCClientApplication.main.getFileStreamPath("res.zip"));
			Enumeration<ZipEntry> e = (Enumeration<ZipEntry>) zipfile.entries();
			while(e.hasMoreElements()){
				ZipEntry entry = e.nextElement();
	            unzipEntry(zipfile, entry, "/");
			}
			MVCClientApplication.main.deleteFile("res.zip");
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Writes one zip entry below outputDir: directory entries only create the directory, while
	 * file entries create any missing parent and stream the data across.
	 */
	private static void unzipEntry(ZipFile zipfile, ZipEntry entry, String outputDir) throws IOException, InterruptedException {
		if (entry.isDirectory()) {
			createDir(entryFile(outputDir, entry));
			return;
		}
		File outputFile = entryFile(outputDir, entry);
		if (!outputFile.getParentFile().exists()) {
			createDir(outputFile.getParentFile());
		}
		BufferedInputStream inputStream = new BufferedInputStream(zipfile.getInputStream(entry));
		BufferedOutputStream outputStream = new BufferedOutputStream(new FileOutputStream(outputFile));
		try{
			copy(inputStream, outputStream);
		} finally {
			// Closing the output first flushes its buffered bytes before the input is released;
			// both streams close even when copy throws.
			outputStream.close();
			inputStream.close();
		}
	}

	/**
	 * Resolves an entry name against outputDir and refuses names whose canonical path leaves it.
	 * Example: with outputDir ".../com.symerex.vcc/", the name "../x" resolves to ".../data/x",
	 * which lacks the ".../com.symerex.vcc/" prefix, so an IOException is thrown.
	 */
	private static File entryFile(String outputDir, ZipEntry entry) throws IOException {
		File file = new File(outputDir, entry.getName());
		String base = new File(outputDir).getCanonicalPath();
		String path = file.getCanonicalPath();
		// Appending the separator stops a sibling such as ".../com.symerex.vccX" from passing the
		// prefix test.
		String prefix = base.endsWith(File.separator) ? base : base + File.separator;
		if (!path.equals(base) && !path.startsWith(prefix)) {
			throw new IOException("Entry is outside of the target dir: " + entry.getName());
		}
		return file;
	}

	private static void createDir(File dir) {
		// mkdirs returns false when the directory already exists, so isDirectory separates that
		// case from a real failure.
		if(!dir.mkdirs() && !dir.isDirectory()) throw new RuntimeException("Can not create dir " + dir);
	}
	
	/**
	 * Copies in 4096-byte chunks until end of stream and returns the number of bytes copied. The
	 * interrupt flag is checked after every chunk, and a set flag aborts the copy with
	 * InterruptedException.
	 */
	public static int copy(InputStream input, OutputStream output) throws InterruptedException, IOException
	{
	    byte[] buffer = new byte[DEFAULT_BUFFER_SIZE];
	    int count = 0;
	    int n = 0;
	    while (-1 != (n = input.read(buffer))) {
	      output.write(buffer, 0, n);
	      count += n;
	      if (Thread.interrupted()) {
	        throw new InterruptedException();
	      }
	    }
	    return count;
	}
	/**
	 * Static initialization runs before any call to copy, so declaring this after the method has
	 * no effect on it.
	 */
	private static int DEFAULT_BUFFER_SIZE = 4096;
}
