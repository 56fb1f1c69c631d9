import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;

/**
 * A screen that GameMIDlet runs on its canvas: it is given the input and updated every frame
 * (handlePointer, with -1, -1 when nothing was touched, then flushPending).
 */
public interface GameScreen
{
	void init(GameMIDlet game, MenuView menuView, CommandManager commandManager);

	/**
	 * GameMIDlet passes row 0 for a city's cash and row -1 for a single building's payment.
	 */
	int submitScore(int row, int[] aScores, String name);

	/**
	 * -1, -1 means nothing was touched this frame.
	 */
	void handlePointer(int x, int y);

	void flushPending();

	void paint(Graphics g, boolean full);

	void onCommand(Command c);

	void onEnter();

	void onKey(int keyCode, int action);

	int[] getScores(int row, int level);

	void setMenuItem(int item);
}
