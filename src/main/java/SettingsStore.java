/*
 * Stores integer settings as "<label/value>" entries in one text string, kept as record 1 of the
 * "record" store. init opens or creates the store (seeding it with "NULL"), then loads that
 * record, reading "NULL" as empty text. readInt and writeInt change only the in-memory text; save
 * writes it back, and close closes the store and clears the singleton.
 */
import javax.microedition.rms.RecordStore;

public final class SettingsStore 
{
	private static SettingsStore instance;

	private RecordStore store;
	private String text = "NULL";
	
	public static void init()
	{
		if(instance == null)
		{
			instance = new SettingsStore();
			try
			{
				// Opening without create fails if the store is absent; the catch then creates it
				// and adds the first record, which gets ID 1.
				instance.store = RecordStore.openRecordStore("record", false);
			}
			catch(Exception e) 
			{
				try
				{
					instance.store = RecordStore.openRecordStore("record", true);
					byte[] b = instance.text.getBytes(System.getProperty("microedition.encoding"));
					instance.store.addRecord(b, 0, b.length);
				}
				catch(Exception e1) 
				{
					e1.printStackTrace();
					return;
				}
			}
			try
			{
				instance.text = new String(instance.store.getRecord(1), System.getProperty("microedition.encoding"));
				instance.text = instance.text.equals("NULL")?"":instance.text;
			}
			catch(Exception e) 
			{
				e.printStackTrace();
			}
		}
	}
	
	public static SettingsStore getInstance()
	{
		return instance;
	}
	
	public static void close()
	{
		if(instance != null)
		{
			try
			{
				instance.store.closeRecordStore();
			}
			catch(Exception e) 
			{
				e.printStackTrace();
			}
			instance = null;
		}
	}
	
	public final int readInt(String label, int defaultVal)
	{
		String val = defaultVal + "";
		
		String source =  text;
		String prefix = "<"+label+"/";
		
		String stored = "NULL";
		
		int begin = source.indexOf(prefix);
		if(begin != -1)
		{
			int end = source.indexOf(">", begin + prefix.length());
			// A label found without a closing '>' counts as missing; e.g. "<vol/7>" for label
			// "vol" yields 7.
			stored = ((end == -1)?"NULL":source.substring(begin + prefix.length(), end));
		}
		
		val = (stored.equals("NULL"))?val:stored;
		
		return Integer.parseInt(val);
	}
	
	public final void writeInt(String label, int val)
	{
		String value = val + "";
		
		if(text.indexOf("<" + label + "/") == -1)
		{
			text += "<" + label + "/" + value + ">";
		}
		else
		{
			String head = text.substring(0, text.indexOf("<" + label + "/"));
			head += "<" + label + "/";
			
			String tail = text.substring(text.indexOf("<" + label + "/"));
			// Keeps the text from the first '>' after the label on, so only the old value is
			// replaced.
			tail = tail.substring(tail.indexOf(">"));
			
			text = head + value + tail;
		}
	}
	
	public final void save()
	{
		try
		{
			byte[] b = text.getBytes(System.getProperty("microedition.encoding"));
			System.out.println(text);
			store.setRecord(1, b, 0, b.length);
		}
		catch(Exception e) 
		{
			e.printStackTrace();
		}
	}
}
