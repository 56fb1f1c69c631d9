/**
 * Plays the city screen of the running game: closes its messages, carries and places buildings,
 * and reads its state.
 */
final class City
{
	static int intField(String name) throws Exception
	{
		// Reads a private static field through reflection; the field must be an int.
		return ((Integer) Emulator.field(CityScreen.class, name)).intValue();
	}

	static String message() throws Exception
	{
		return String.join(" ", (String[]) Emulator.field(House.class, "messageLines"));
	}

	static String hints() throws Exception
	{
		return String.join(" ", (String[]) Emulator.field(CityScreen.class, "hints_by_category"));
	}

	//runs frames until the city waits for the player, closing each message with fire; returns
	//the messages' texts
	static String close() throws Exception
	{
		StringBuffer shown = new StringBuffer();
		// At most 500 frames, so a city that never settles ends the loop instead of hanging.
		for (int a = 0; a < 500; a++)
		{
			Emulator.frames(1, 40);
			if (CityScreen.message_pending)
			{
				shown.append(message()).append('|');
				// '5' closes the message, as fire.
				Emulator.key('5');
			}
			else if (intField("leaveTimer") < 0 && intField("cursorDelay") < 0
				&& !((Boolean) Emulator.field(CityScreen.class, "house_has_landed")).booleanValue())
				break;
		}
		return shown.toString();
	}

	//the house round's building, carried by the cursor from the center along the keys
	static void carry(int type, int value, String keys) throws Exception
	{
		// The building gets rotation 2.
		CityScreen.buildHouse(type, value, 2);
		close();
		for (int a = 0; a < keys.length(); a++)
			Emulator.key(keys.charAt(a));
	}

	//the keys that move the cursor from the center to a cell (row * 5 + column)
	static String keysTo(int cell)
	{
		String keys = "";
		// The cursor starts at column 2, row 2. '6' and '4' move the column, '8' and '2' the row:
		// cell 13 is "6", cell 0 is "4422".
		for (int x = 2; x != cell % 5; x += x < cell % 5 ? 1 : -1)
			keys += x < cell % 5 ? '6' : '4';
		for (int y = 2; y != cell / 5; y += y < cell / 5 ? 1 : -1)
			keys += y < cell / 5 ? '8' : '2';
		return keys;
	}

	static String place(int type, int value, String keys) throws Exception
	{
		carry(type, value, keys);
		Emulator.key('5');
		return close();
	}
}
