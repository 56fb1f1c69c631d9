import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The content of a menu or leaderboard screen: a title, then a list of items (the one in
 * GameStorage.selected is marked) or a page of text, whose lines break at the two characters
 * backslash and n. The game thread sets it while the display thread paints it, one at a time.
 */
public final class ScreenText
{
	static String title;
	private static Image titleIcon;
	private static Image leftIcon;
	private static Image rightIcon;
	private static int titleColor;
	private static int textColor;
	private static int titleAnchor;
	private static int background = 0xFFFFFF;

	static String[] items = new String[0];
	private static Image[] itemIcons = new Image[0];
	private static int[] itemColors = new int[0];

	static String[] lines = new String[0];
	//first shown line of the text
	private static int scroll;
	//1 while the screen waits for a request
	private static int mode;

	//a list screen of count items
	public static final synchronized void setTitle(int count, Image icon, String text, int title_color, int text_color, int anchor,
		int left_icon, int right_icon, String bg_color)
	{
		title = text;
		titleIcon = icon;
		titleColor = title_color;
		textColor = text_color;
		titleAnchor = anchor;
		leftIcon = image(left_icon);
		rightIcon = image(right_icon);
		// bg_color is hex RGB without a prefix, such as "DCE6F0". Null or empty gives white; any
		// other non-hex text throws.
		background = bg_color == null || bg_color.length() == 0 ? 0xFFFFFF : Integer.parseInt(bg_color, 16);
		// The arrays are rebuilt at the new size, so setItem must follow with indices below count.
		// Until then the items are null and paint skips them.
		items = new String[count];
		itemIcons = new Image[count];
		itemColors = new int[count];
		// A list screen drops any text from the previous screen.
		lines = new String[0];
		scroll = 0;
	}

	//a text screen
	public static final void setTitle(Image icon, String text, int title_color, int text_color, int anchor,
		int left_icon, int right_icon, String bg_color)
	{
		setTitle(0, icon, text, title_color, text_color, anchor, left_icon, right_icon, bg_color);
	}

	public static final synchronized void setItem(int index, Image icon, String text, int color)
	{
		items[index] = text;
		itemIcons[index] = icon;
		itemColors[index] = color;
	}

	public static final synchronized void setText(String text)
	{
		lines = House.wrapText(text, House.getFont(), GameMIDlet.screenWidth - 8);
		scroll = 0;
	}

	public static final void setMode(int new_mode)
	{
		mode = new_mode;
	}

	//moves the text by some lines, within the text
	static synchronized void scroll(int by)
	{
		// At least the last line stays on screen. With no lines, the max gives 0.
		scroll = Math.max(0, Math.min(scroll + by, lines.length - 1));
	}

	private static Image image(int id)
	{
		try
		{
			return Resources.getImage(id);
		}
		catch (Exception e)
		{
			return null;
		}
	}

	/**
	 * Synchronized with the setters, so the arrays it walks are never swapped while it paints.
	 */
	public static final synchronized void paint(Graphics g)
	{
		TextFont font = House.getFont();
		int line_height = font.getHeight();
		int width = GameMIDlet.screenWidth;
		// The clip is reset so the whole screen is redrawn, whatever the previous paint left.
		g.setClip(0, 0, width, GameMIDlet.screenHeight);
		g.setColor(background);
		g.fillRect(0, 0, width, GameMIDlet.screenHeight);

		//title bar
		int x = 4;
		if (leftIcon != null)
		{
			g.drawImage(leftIcon, 2, 2, 20);
			x += leftIcon.getWidth();
		}
		if (titleIcon != null)
		{
			g.drawImage(titleIcon, x, 2, 20);
			x += titleIcon.getWidth() + 2;
		}
		if (rightIcon != null)
			g.drawImage(rightIcon, width - 2, 2, Graphics.TOP | Graphics.RIGHT);
		g.setColor(titleColor);
		if (title != null)
			font.drawString(g, title, x, 2, titleAnchor == 0 ? 20 : titleAnchor);
		// While mode is 1, a small square blinks at the right: shown for the first 500 ms of each
		// second.
		if (mode == 1 && System.currentTimeMillis() % 1000 < 500)
			g.fillRect(width - 8, 4, 4, 4);
		// The title bar is line + 4 high; MenuView.handlePointer uses the same offset.
		int y = line_height + 4;
		g.drawLine(0, y - 1, width, y - 1);

		for (int a = 0; a < items.length; a++)
		{
			if (a == GameStorage.selected)
			{
				g.setColor(-4996921);
				g.fillRect(0, y, width, line_height + 2);
			}
			int item_x = 4;
			if (itemIcons[a] != null)
			{
				g.drawImage(itemIcons[a], item_x, y + 1, 20);
				item_x += itemIcons[a].getWidth() + 2;
			}
			g.setColor(itemColors[a]);
			if (items[a] != null)
				font.drawString(g, items[a], item_x, y + 1, 20);
			y += line_height + 2;
		}

		g.setColor(textColor);
		// Lines stop at the bottom of the screen.
		for (int a = scroll; a < lines.length && y < GameMIDlet.screenHeight; a++)
		{
			font.drawString(g, lines[a], 4, y, 20);
			y += line_height;
		}
	}
}
