import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs the game in a headless MicroEmulator inside the test JVM (one a JVM), with its loop stopped
 * so that the tests play it frame by frame.
 */
final class Emulator
{
	static GameMIDlet game;

	static GameMIDlet start(String jad) throws Exception
	{
		// One emulator serves the whole JVM: later calls return the first game and ignore their
		// jad.
		if (game == null)
		{
			// The system class loader makes the MIDlet's classes the test's own, so tests can read
			// the game's static fields directly.
			Headless.main(new String[]{"--appclassloader", "system", "GameMIDlet", "--propertiesjad", jad});
			// Waits up to 100 × 50 ms = 5 s for the MIDlet; if none appears, game stays null and
			// pauseApp throws.
			for (int a = 0; a < 100 && (game = (GameMIDlet) MIDletBridge.getCurrentMIDlet()) == null; a++)
				Thread.sleep(50);
			game.pauseApp();
		}
		return game;
	}

	//a private static field of a game class
	static Object field(Class owner, String name) throws Exception
	{
		java.lang.reflect.Field field = owner.getDeclaredField(name);
		field.setAccessible(true);
		return field.get(null);
	}

	//the content of a saved record
	static byte[] record(String name) throws Exception
	{
		// With false, a store that does not exist throws instead of being created.
		RecordStore store = RecordStore.openRecordStore(name, false);
		byte[] data = store.getRecord(1);
		store.closeRecordStore();
		return data;
	}

	//BACK until the main menu shows
	static void toMenu()
	{
		for (int a = 0; a < 5 && game.view.page != MenuView.MENU; a++)
			command(Command.BACK);
	}

	static void frames(int count, int delta)
	{
		for (int a = 0; a < count; a++)
			game.tick(delta);
	}

	static void key(int key)
	{
		game.canvas.keyPressed(key);
		// One 40 ms frame after each key or command lets the game act on it before the test looks.
		game.tick(40);
	}

	//presses the key of a game action: Canvas.UP, DOWN, LEFT, RIGHT or FIRE
	static void action(int action)
	{
		key(game.canvas.getKeyCode(action));
	}

	static void command(int type)
	{
		game.ui.commandAction(new Command("", type, 1), game.canvas);
		game.tick(40);
	}

	//types into the text box on screen and confirms it
	static void enter(String text) throws InterruptedException
	{
		Displayable box = null;
		// Waits up to 100 × 20 ms = 2 s; with no text box shown, the cast or setString throws.
		for (int a = 0; a < 100 && !((box = Display.getDisplay(game).getCurrent()) instanceof TextBox); a++)
			Thread.sleep(20);
		((TextBox) box).setString(text);
		game.ui.commandAction(new Command("", Command.OK, 1), box);
		game.tick(40);
	}
}
