/*
 * Loads all texts on the first request into a 256-slot table indexed by id and keeps it for the
 * rest of the run; format fills placeholders in a loaded text, and getImage loads one PNG per
 * call.
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

/**
 * The game's texts and images by id. The texts are the lines "id=text" of /texts.txt (UTF-8);
 * the images are /images/{id}.png.
 */
public final class Resources
{
	private static String[] strings;

	public static final String getString(int id)
	{
		// The first call reads the whole file, and later calls only index the table; an id with no
		// line reads as null.
		if (strings == null)
			strings = load();
		return strings[id];
	}

	public static final String text(int id)
	{
		return getString(id);
	}

	//the text with {0}, {1}... replaced by the arguments
	public static final String format(int id, String[] args)
	{
		StringBuffer sb = new StringBuffer(getString(id));
		for (int a = 0; a < args.length; a++)
		{
			String key = "{" + a + "}";
			// Only the first occurrence of each placeholder is replaced: with args {"250"}, "costs
			// {0}" becomes "costs 250".
			int at = sb.toString().indexOf(key);
			if (at >= 0)
			{
				sb.delete(at, at + key.length());
				sb.insert(at, args[a]);
			}
		}
		return sb.toString();
	}

	//id -1 is no image
	public static final Image getImage(int id) throws java.io.IOException
	{
		if (id == -1)
			return null;
		return Image.createImage("/images/" + id + ".png");
	}

	private static String[] load()
	{
		String[] table = new String[256];
		try
		{
			InputStream in = Resources.class.getResourceAsStream("/texts.txt");
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			for (int read; (read = in.read(buffer)) > 0; )
				bytes.write(buffer, 0, read);
			in.close();
			String all = new String(bytes.toByteArray(), "UTF-8");
			int start = 0;
			while (start < all.length())
			{
				int end = all.indexOf('\n', start);
				if (end < 0)
					end = all.length();
				String line = all.substring(start, end);
				int equals = line.indexOf('=');
				// A line without '=', or starting with it, is skipped; a non-numeric or
				// out-of-range id throws, and the catch stops reading there, keeping the ids
				// already stored.
				if (equals > 0)
					table[Integer.parseInt(line.substring(0, equals).trim())] = line.substring(equals + 1);
				start = end + 1;
			}
		}
		catch (Exception e)
		{
		}
		return table;
	}
}
