import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * The game: reads the settings from the JAD, then runs the main menu, the city and the
 * leaderboard on one canvas, one frame every few milliseconds. The input of the canvas is queued
 * and handed to the page on screen, one event a frame.
 */
public final class GameMIDlet extends MIDlet implements Runnable
{
	public static int screenWidth;
	public static int screenHeight;
	//one row a board: its title text, then the text of each column
	private static final int[][] ROWS = {{176, 177}};
	/**
	 * Index of the leaderboard in the main menu; choose and the leaderboard's setMenuItem both
	 * rely on it.
	 */
	private static final int LEADERBOARD_ITEM = 2;

	private static GameMIDlet instance;
	private Display display;
	GameCanvas canvas;
	CommandManager ui;
	MenuView view;
	GameScreen leaderboard;
	private Command back;
	private volatile Thread loop;
	private final Vector events = new Vector();
	private boolean loading;

	final class GameCanvas extends Canvas
	{
		protected void paint(Graphics g)
		{
			GameMIDlet.this.paint(g);
		}

		protected void keyPressed(int key)
		{
			post(new Integer(key));
		}

		protected void pointerPressed(int x, int y)
		{
			post(new int[]{x, y});
		}
	}

	protected void startApp()
	{
		// startApp runs again after every pause. The setup happens only once, and each call only
		// starts a new loop thread.
		if (canvas == null)
		{
			instance = this;
			String host = getAppProperty("Leaderboard-Server");
			if (host != null)
				GameStorage.serverHost = host;
			GameStorage.networkLeaderboard = "true".equals(getAppProperty("Leaderboard-Network"));
			// The city reports stats only when the network leaderboard runs.
			GameStorage.reportsStats = GameStorage.networkLeaderboard;

			display = Display.getDisplay(this);
			canvas = new GameCanvas();
			// Read once at start; all painting and the text wrapping use these two values.
			screenWidth = canvas.getWidth();
			screenHeight = canvas.getHeight();
			ui = new CommandManager(this, canvas);
			view = new MenuView(this, ui);
			back = new Command(Resources.text(7), Command.BACK, 1);
			leaderboard = new LeaderBoardMidlet();
			leaderboard.init(this, view, ui);
			leaderboard.setMenuItem(LEADERBOARD_ITEM);
			CityScreen.loadHints();
			view.setPage(MenuView.MENU);
			display.setCurrent(canvas);
		}
		loop = new Thread(this);
		loop.start();
	}

	//stops the game loop
	protected void pauseApp()
	{
		Thread running = loop;
		// Clearing loop first makes run's while condition fail. The join then waits for the
		// current frame to end. A join from the loop thread itself would never return, so that
		// case is skipped.
		loop = null;
		try
		{
			if (running != null && running != Thread.currentThread())
				running.join();
		}
		catch (InterruptedException e)
		{
		}
	}

	protected void destroyApp(boolean unconditional)
	{
		pauseApp();
	}

	public void run()
	{
		Thread me = Thread.currentThread();
		long last = System.currentTimeMillis();
		while (loop == me)
		{
			long now = System.currentTimeMillis();
			// Frame time is capped at 100 ms, so a long stall cannot jump the game ahead; a 2000
			// ms gap counts as 100.
			tick((int) Math.min(now - last, 100));
			last = now;
			canvas.repaint();
			try
			{
				Thread.sleep(30);
			}
			catch (InterruptedException e)
			{
			}
		}
	}

	void post(Object event)
	{
		// Called from the display thread while the game thread takes events. Vector's methods are
		// synchronized.
		events.addElement(event);
	}

	void show(Displayable displayable)
	{
		display.setCurrent(displayable);
	}

	//draws the screen now, while the game thread is busy
	static void repaintNow()
	{
		instance.canvas.repaint();
		instance.canvas.serviceRepaints();
	}

	//one frame: the next queued input, then the page's update
	void tick(int delta)
	{
		Object event = null;
		// Only one event is taken per frame. The rest wait in order for later frames.
		if (!events.isEmpty())
		{
			event = events.firstElement();
			events.removeElementAt(0);
		}
		int page = view.page;

		if (event instanceof Integer)
		{
			int key = ((Integer) event).intValue();
			int action = 0;
			// getGameAction throws for a key code that is not valid. The action then stays 0.
			try
			{
				action = canvas.getGameAction(key);
			}
			catch (IllegalArgumentException e)
			{
			}
			if (page == MenuView.CITY)
				CityScreen.onKeyPressed(key, action);
			else if (page == MenuView.LEADERBOARD)
				leaderboard.onKey(key, action);
			else
				view.onKey(key, action);
		}
		else if (event instanceof Command)
		{
			Command c = (Command) event;
			if (page == MenuView.CITY)
			{
				if (c.getCommandType() == Command.BACK)
					leaveCity(false);
			}
			else if (page == MenuView.LEADERBOARD)
				leaderboard.onCommand(c);
			else
				view.onCommand(c);
		}

		// A frame without a tap still passes -1, -1, which the screens take as no touch.
		int[] pointer = event instanceof int[] ? (int[]) event : new int[]{-1, -1};
		// Read again because the event may have switched the page, for example by leaving the city
		// or choosing an item.
		page = view.page;
		if (page == MenuView.CITY)
		{
			CityScreen.update(delta, delta);
			if (CityScreen.consumeStatsDirty())
				leaderboard.submitScore(-1, new int[]{CityScreen.getLastPayment()}, GameStorage.name);
			// The reward is checked first, so leaving wins over starting another house round.
			if (CityScreen.consumeRewardReady())
				leaveCity(true);
			else if (CityScreen.isReady())
				HouseRound.play(CityScreen.getSelectedSlotId());
		}
		else if (page == MenuView.LEADERBOARD)
		{
			leaderboard.handlePointer(pointer[0], pointer[1]);
			leaderboard.flushPending();
		}
		else
			view.handlePointer(pointer[0], pointer[1]);
	}

	//the main menu's items: 0 new city, 1 build city, 2 leaderboard
	void choose(int item)
	{
		view.setTop(MenuView.MENU, item);
		if (item == LEADERBOARD_ITEM)
		{
			GameStorage.setFlag(12, 1);
			view.setPage(MenuView.LEADERBOARD);
			leaderboard.onEnter();
			return;
		}

		// Item 0 starts a fresh city, so the save is cleared before anything loads.
		if (item == 0)
			CityScreen.clearSave();
		CityScreen.setSelectedOption(item);
		view.show(1, 0, new Command[]{back});
		// While loading is set, paint shows the progress bar. loadImages runs on this thread and
		// draws it through repaintNow.
		loading = true;
		view.setPage(MenuView.CITY);
		boolean loaded = CityScreen.loadImages();
		loading = false;
		// If the images fail to load, the menu comes back.
		if (loaded)
			CityScreen.resetGame();
		else
			view.setPage(MenuView.MENU);
	}

	/**
	 * Back to the main menu. A city where a building landed sends its cash to board 0, and the
	 * local leaderboard then shows the result; report enters the leaderboard to send the stats.
	 */
	private void leaveCity(boolean report)
	{
		boolean arrived = CityScreen.consumeArrived();
		if (arrived)
			leaderboard.submitScore(0, new int[]{CityScreen.getCash()}, GameStorage.name);
		// && binds tighter than ||: the leaderboard opens on report, or when a building landed and
		// the board is local.
		if (report || arrived && !GameStorage.networkLeaderboard)
		{
			view.setPage(MenuView.LEADERBOARD);
			leaderboard.onEnter();
		}
		else
			view.setPage(MenuView.MENU);
		// Images are released only after the page has left the city.
		CityScreen.releaseImages();
	}

	private void paint(Graphics g)
	{
		if (view.page == MenuView.CITY)
		{
			if (loading)
				House.loadingScreen.paint(g);
			else
				CityScreen.paint(g, true);
		}
		else if (view.page == MenuView.LEADERBOARD)
			leaderboard.paint(g, true);
		else
			ScreenText.paint(g);
	}

	public final int[][] getRows()
	{
		return ROWS;
	}

	//a score as the boards show it
	public final String formatScore(int board, int column, int value)
	{
		// Board and column are ignored: every value reads as dollars, so 250 shows as $250.
		return "$" + value;
	}
}
