import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.TextField;
import javax.microedition.lcdui.TextBox;

/**
 * Shows the screens of ScreenText: a list (its choice in GameStorage.selected), a text page or a
 * text box, with their commands, and keeps which page of the game is on: 1 the city, 2 the main
 * menu, 3 the leaderboard.
 */
public final class MenuView
{
	public static final int CITY = 1, MENU = 2, LEADERBOARD = 3;
	//constraints of the text box for each input mode: name, password, new password
	private static final int[] INPUT_MODES = {TextField.ANY, TextField.PASSWORD, TextField.ANY};

	private final GameMIDlet midlet;
	private final CommandManager ui;
	int page;
	//0 list, 1 text page, 3 text box
	private int kind;
	private int count;
	Command[] shown = new Command[0];
	//chosen item of each page
	private final int[] top = new int[4];

	MenuView(GameMIDlet midlet, CommandManager ui)
	{
		this.midlet = midlet;
		this.ui = ui;
	}

	public final void show(int new_kind, int new_count, Command[] commands)
	{
		// The previous screen's commands leave the canvas first, so they never pile up.
		for (int a = 0; a < shown.length; a++)
			ui.remove(shown[a]);
		shown = commands;
		kind = new_kind;
		count = new_count;
		if (kind == 3)
		{
			// For a text box, count is the input mode, not an item count. The box takes up to 32
			// characters and starts with text 0.
			TextBox box = new TextBox(ScreenText.title, GameStorage.getText(0), 32, INPUT_MODES[count]);
			for (int a = 0; a < commands.length; a++)
				box.addCommand(commands[a]);
			box.setCommandListener(ui);
			midlet.show(box);
		}
		else
			for (int a = 0; a < commands.length; a++)
				ui.add(commands[a]);
	}

	//a tap on a list item chooses it
	public final void handlePointer(int x, int y)
	{
		int line = House.getFont().getHeight();
		int item = (y - line - 4) / (line + 2);
		// y is checked on its own because the division rounds toward zero, which would turn a tap
		// just above the list into item 0. An x of -1 means no tap.
		if (kind == 0 && x >= 0 && y >= line + 4 && item < count)
			GameStorage.selected = item;
	}

	public final void onKey(int key, int action)
	{
		int by = action == Canvas.UP ? -1 : action == Canvas.DOWN ? 1 : 0;
		if (kind == 1)
			ScreenText.scroll(by);
		else if (kind == 0)
			GameStorage.selected = Math.max(0, Math.min(GameStorage.selected + by, count - 1));
		if (action == Canvas.FIRE && page == MENU)
			midlet.choose(GameStorage.selected);
	}

	public final void onCommand(Command c)
	{
		if (c.getCommandType() == Command.OK && page == MENU)
			midlet.choose(GameStorage.selected);
	}

	//the item chosen when the page shows again
	public final void setTop(int on_page, int item)
	{
		top[on_page] = item;
	}

	public final void setPage(int new_page)
	{
		page = new_page;
		if (page != MENU)
			return;
		ScreenText.setTitle(3, null, Resources.text(0), 0, 0, 0, -1, -1, GameStorage.bgColor);
		ScreenText.setItem(0, null, Resources.text(1), 0);
		ScreenText.setItem(1, null, Resources.text(2), 0);
		ScreenText.setItem(2, null, Resources.text(136), 0);
		show(0, 3, new Command[]{new Command(Resources.text(4), Command.OK, 1)});
		// Clamped to the last of the three items.
		GameStorage.selected = Math.min(top[MENU], 2);
	}
}
