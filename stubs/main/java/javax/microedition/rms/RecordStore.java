// Stand-in for the MIDP record store (javax.microedition.rms.RecordStore), which Android does not have.
package javax.microedition.rms;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.TreeMap;

/**
 * Only the members the card library's EncryptedStore calls. A store is one file named by the
 * store's path; records are numbered from 1. Every call reads or rewrites the file, so stores opened
 * twice under one name see the same records.
 */
public final class RecordStore {

	/** Folders in which stores were opened or created; listRecordStores lists their files. */
	private static final Set<File> folders = new LinkedHashSet<File>();

	private final File file;

	private RecordStore(File file) {

		this.file = file;
	}

	/** Returns the names (paths) of the stores in the folders used so far, or null if there are none. */
	public static synchronized String[] listRecordStores() {

		ArrayList<String> names = new ArrayList<String>();

		for (File folder : folders) {

			File[] files = folder.listFiles();

			if (files != null) {

				for (File f : files) {

					if (f.isFile()) {
						names.add(f.getPath());
					}
				}
			}
		}

		return names.isEmpty() ? null : names.toArray(new String[names.size()]);
	}

	/**
	 * createIfNecessary is ignored here, and a missing store file is always created, whereas MIDP
	 * throws RecordStoreNotFoundException when it is false.
	 */
	public static synchronized RecordStore openRecordStore(String name, boolean createIfNecessary) throws IOException {

		RecordStore store = new RecordStore(new File(name));

		if (!store.file.exists()) {
			store.write(1, new TreeMap<Integer, byte[]>());
		}

		folders.add(store.file.getAbsoluteFile().getParentFile());
		return store;
	}

	public static synchronized void deleteRecordStore(String name) throws IOException {

		if (!new File(name).delete()) {
			throw new IOException("record store not found: " + name);
		}
	}

	/** Adds a record and returns its id. */
	public int addRecord(byte[] data, int offset, int numBytes) throws IOException {

		synchronized (RecordStore.class) {

			TreeMap<Integer, byte[]> records = new TreeMap<Integer, byte[]>();
			int id = read(records);
			records.put(id, copy(data, offset, numBytes));
			write(id + 1, records);
			return id;
		}
	}

	public void setRecord(int recordId, byte[] data, int offset, int numBytes) throws IOException {

		synchronized (RecordStore.class) {

			TreeMap<Integer, byte[]> records = new TreeMap<Integer, byte[]>();
			int nextId = read(records);

			if (!records.containsKey(recordId)) {
				throw new IOException("invalid record id " + recordId);
			}

			records.put(recordId, copy(data, offset, numBytes));
			write(nextId, records);
		}
	}

	/**
	 * A missing id throws IOException here, whereas MIDP throws InvalidRecordIDException.
	 */
	public byte[] getRecord(int recordId) throws IOException {

		synchronized (RecordStore.class) {

			TreeMap<Integer, byte[]> records = new TreeMap<Integer, byte[]>();
			read(records);
			byte[] data = records.get(recordId);

			if (data == null) {
				throw new IOException("invalid record id " + recordId);
			}

			return data;
		}
	}

	/** The id the next added record gets: 1 for a new store. */
	public int getNextRecordID() throws IOException {

		synchronized (RecordStore.class) {
			return read(new TreeMap<Integer, byte[]>());
		}
	}

	/**
	 * Empty here, whereas in MIDP this closes the store, which is shut only after as many closes
	 * as opens, and a call on a store that is not open throws RecordStoreNotOpenException.
	 */
	public void closeRecordStore() {
	}

	private static byte[] copy(byte[] data, int offset, int numBytes) {

		byte[] record = new byte[numBytes];
		System.arraycopy(data, offset, record, 0, numBytes);
		return record;
	}

	/** File layout: next id, record count, then each record as id, length, bytes. */
	private int read(TreeMap<Integer, byte[]> records) throws IOException {

		DataInputStream in = new DataInputStream(new FileInputStream(this.file));

		try {

			int nextId = in.readInt();
			int count = in.readInt();

			for (int i = 0; i < count; i++) {

				int id = in.readInt();
				int length = in.readInt();

				if (length < 0 || length > in.available()) {
					throw new IOException("damaged record store " + this.file);
				}

				byte[] data = new byte[length];
				in.readFully(data);
				records.put(id, data);
			}

			return nextId;

		} finally {
			in.close();
		}
	}

	private void write(int nextId, TreeMap<Integer, byte[]> records) throws IOException {

		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(buffer);
		out.writeInt(nextId);
		out.writeInt(records.size());

		for (Integer id : records.keySet()) {

			byte[] data = records.get(id);
			out.writeInt(id);
			out.writeInt(data.length);
			out.write(data);
		}

		FileOutputStream file = new FileOutputStream(this.file);

		try {
			file.write(buffer.toByteArray());
		} finally {
			file.close();
		}
	}
}
