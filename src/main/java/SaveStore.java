import java.io.ByteArrayOutputStream;

import javax.microedition.rms.RecordStore;

/** One record in a record store: read byte by byte after size(), written by openWrite, writeByte and close. */
final class SaveStore
{
	String name;
	RecordStore store;
	byte[] data = new byte[0];
	int position;
	ByteArrayOutputStream out;

	SaveStore (String name)
	{
		this.name = name;
	}

	/** Opens the store and readies its record for reading; returns its length, 0 when there is none. */
	final int size ()
	{
		data = new byte[0];
		position = 0;
		try
		{
			store = RecordStore.openRecordStore(name, true);
			if (store.getNumRecords() > 0)
				data = store.getRecord(1);
		}
		catch (Exception ex)
		{
		}
		return data.length;
	}

	final byte readByte ()
	{
		return data[position++];
	}

	final void openWrite ()
	{
		out = new ByteArrayOutputStream();
		try
		{
			store = RecordStore.openRecordStore(name, true);
		}
		catch (Exception ex)
		{
		}
	}

	final void writeByte (byte b)
	{
		out.write(b);
	}

	/** After writing, stores the record (adds it or replaces it); then closes the store. */
	final void close ()
	{
		try
		{
			if (out != null)
			{
				byte[] bytes = out.toByteArray();
				out = null;
				if (store.getNumRecords() > 0)
					store.setRecord(1, bytes, 0, bytes.length);
				else
					store.addRecord(bytes, 0, bytes.length);
			}
			store.closeRecordStore();
		}
		catch (Exception ex)
		{
		}
	}
}
