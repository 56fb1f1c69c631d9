import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

/**
 * Shared game state: the settings, the choices of the screens, and the saved records. A record is
 * one RMS record store holding one record; it is read whole with openInput, or written with
 * openOutput and stored when close or save ends it.
 */
public final class GameStorage
{
	//settings, read from the JAD before the leaderboard loads
	//true runs the network leaderboard
	public static boolean networkLeaderboard;
	//the city reports its per-building payments to the network leaderboard's running total
	public static boolean reportsStats;
	public static String serverHost = "";

	//choice of the list on screen
	public static int selected;
	public static String name;
	public static String bgColor = "DCE6F0";
	public static int userId;
	public static int sessionId;

	/**
	 * Indices 0 to 15; any other index throws.
	 */
	private static final int[] flags = new int[16];
	/**
	 * There is a single text slot, so only index 0 is valid.
	 */
	private static final String[] texts = {""};

	private static String recordName;
	private static ByteArrayOutputStream output;

	public static final int getFlag(int index)
	{
		return flags[index];
	}

	public static final void setFlag(int index, int value)
	{
		flags[index] = value;
	}

	public static final String getText(int index)
	{
		return texts[index];
	}

	public static final void setText(int index, String text)
	{
		texts[index] = text;
	}

	//the record's content, or null when there is none
	public static final DataInputStream openInput(String record)
	{
		try
		{
			// false: a missing store throws and ends in null instead of being created.
			RecordStore store = RecordStore.openRecordStore(record, false);
			try
			{
				if (store.getNumRecords() == 0)
					return null;
				// Record ids start at 1, and each store holds just this one record.
				return new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
			}
			finally
			{
				// Runs on every path, including the early null return and a failed read.
				store.closeRecordStore();
			}
		}
		catch (Exception e)
		{
			return null;
		}
	}

	//the new content of the record, stored when the record is closed
	public static final DataOutputStream openOutput(String record)
	{
		// Only one record is written at a time. A second openOutput before save replaces the
		// first, and what was written to it is dropped.
		recordName = record;
		output = new ByteArrayOutputStream();
		return new DataOutputStream(output);
	}

	public static final void close()
	{
		save();
	}

	//ends the open record, storing what was written to it
	public static final void save()
	{
		// The fields are cleared before writing, so a second save, or a close without openOutput,
		// does nothing.
		String record = recordName;
		ByteArrayOutputStream written = output;
		recordName = null;
		output = null;
		if (written == null)
			return;

		try
		{
			byte[] data = written.toByteArray();
			// true creates the store on the first save; later saves overwrite record 1.
			RecordStore store = RecordStore.openRecordStore(record, true);
			if (store.getNumRecords() == 0)
				store.addRecord(data, 0, data.length);
			else
				store.setRecord(1, data, 0, data.length);
			store.closeRecordStore();
		}
		catch (Exception e)
		{
		}
	}
}
