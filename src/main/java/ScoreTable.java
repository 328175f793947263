import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

final public class ScoreTable {

	/** RecordStore name */
	private String storeName=null;

	/** Entries, best first */
	private String[] names=null;
	private int[] times=null;
	private int entries=0;

	/** Changed since the last save flag */
	private boolean modified=false;

	/** Class constructor: loads the table, empty when there is none */
	public ScoreTable(String recordStoreName, int capacity) {
		storeName=recordStoreName;
		names=new String[capacity];
		times=new int[capacity];

		try {
			RecordStore database=RecordStore.openRecordStore(storeName, false);
			DataInputStream input=new DataInputStream(new ByteArrayInputStream(database.getRecord(1)));
			int stored=input.readInt();

			while (entries<stored && entries<capacity) {
				names[entries]=input.readUTF();
				times[entries]=input.readInt();
				entries++;
			}

			database.closeRecordStore();
		} catch (Exception e) {}
	}

	/** Returns the number of entries */
	final public int count() {
		return entries;
	}

	/** Returns the name at a 1-based place */
	final public String name(int i) {
		return names[i-1];
	}

	/** Returns the time in seconds at a 1-based place */
	final public int time(int i) {
		return times[i-1];
	}

	/** Returns the 1-based place of a time, 0 when it does not make the table */
	final public int rankFor(int seconds) {
		int rank=1;

		while (rank<=entries && times[rank-1]<=seconds) {
			rank++;
		}

		return rank>names.length? 0 : rank;
	}

	/** Inserts an entry in order, keeping at most capacity entries */
	final public void add(String name, int seconds) {
		int rank=rankFor(seconds);

		if (rank==0) {
			return;
		}

	// make room below the new place
		if (entries<names.length) {
			entries++;
		}

		for (int i=entries-1; i>=rank; i--) {
			names[i]=names[i-1];
			times[i]=times[i-1];
		}

		names[rank-1]=name;
		times[rank-1]=seconds;
	}

	/** Marks the table as changed */
	final public void setModified(boolean modified) {
		this.modified=modified;
	}

	/** Writes the table to its RecordStore when changed or forced */
	final public void save(boolean force) {
		if (!modified && !force) {
			return;
		}

		try {
			ByteArrayOutputStream byteStream=new ByteArrayOutputStream();
			DataOutputStream output=new DataOutputStream(byteStream);

			output.writeInt(entries);
			for (int i=0; i<entries; i++) {
				output.writeUTF(names[i]);
				output.writeInt(times[i]);
			}

			byte[] data=byteStream.toByteArray();

			try {
				RecordStore.deleteRecordStore(storeName);
			} catch (Exception e) {}

			RecordStore database=RecordStore.openRecordStore(storeName, true);
			database.addRecord(data, 0, data.length);
			database.closeRecordStore();

			modified=false;
		} catch (Exception e) {}
	}
}
