import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;

/**
 * The commands of the game canvas. While it is not active (a request runs) only CANCEL commands
 * reach the game. A command from the text box keeps the box's text as GameStorage text 0 and
 * brings the canvas back.
 */
public final class CommandManager implements CommandListener
{
	private final GameMIDlet midlet;
	private final Canvas canvas;
	private boolean active = true;

	CommandManager(GameMIDlet midlet, Canvas canvas)
	{
		this.midlet = midlet;
		this.canvas = canvas;
		canvas.setCommandListener(this);
	}

	public final void add(Command c)
	{
		canvas.addCommand(c);
	}

	public final void remove(Command c)
	{
		canvas.removeCommand(c);
	}

	public final void setActive(boolean is_active)
	{
		active = is_active;
		if (!is_active)
			ScreenText.setMode(1);
	}

	public final void commandAction(Command c, Displayable d)
	{
		// While inactive only CANCEL gets through, so a running request can still be cancelled
		// while every other command is dropped.
		if (!active && c.getCommandType() != Command.CANCEL)
			return;
		if (d instanceof TextBox)
		{
			// The text is stored before the command is queued, so the handler that later reads
			// text 0 sees the box's new content.
			GameStorage.setText(0, ((TextBox) d).getString());
			midlet.show(canvas);
		}
		midlet.post(c);
	}
}
