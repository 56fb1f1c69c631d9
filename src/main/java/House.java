import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Shared parts of the game screens: the font, the building prices, the message box, the text
 * wrapping, the loading screen and the random numbers.
 */
public final class House
{
	//price of the ready-made building of each slot reward, one per building type
	public static final int[] buildingPrices = {50, 100, 200, 300};

	/**
	 * The one loading screen, painted by GameMIDlet while a city loads and updated through
	 * setLoadingProgress.
	 */
	public static final House loadingScreen = new House();

	private static final Random randomizer = new Random();
	private static TextFont font;

	private static String[] messageLines;
	private static String[] messageOptions;
	private static Image messageIcon;
	//first shown line of the message
	private static int messageScroll;
	private static int selectedOption;

	//loading progress in percent
	private int progress;

	public static final TextFont getFont()
	{
		if (font == null)
			font = new TextFont();
		return font;
	}

	//0 to n - 1
	public static final int random(int n)
	{
		// >>> 1 clears the sign bit, so the remainder is never negative. n must be above 0.
		return (randomizer.nextInt() >>> 1) % n;
	}

	public final void reset()
	{
		progress = 0;
	}

	//shows the progress at once; false would stop the loading
	public static final boolean setLoadingProgress(int percent)
	{
		loadingScreen.progress = percent;
		GameMIDlet.repaintNow();
		return true;
	}

	public final void paint(Graphics g)
	{
		// 20-pixel margin on each side of the bar.
		int width = GameMIDlet.screenWidth - 40;
		int y = GameMIDlet.screenHeight / 2;
		g.setColor(-1);
		g.fillRect(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
		g.setColor(-8556946);
		g.drawRect(20, y, width, 6);
		// Progress runs from 0 to 100; a 200-pixel bar at 50 fills 100 pixels.
		g.fillRect(20, y, width * progress / 100, 6);
	}

	/**
	 * Splits a text into lines that fit the width. The two characters backslash and n also break
	 * a line.
	 */
	public static final String[] wrapText(String text, TextFont font, int width)
	{
		Vector lines = new Vector();
		int start = 0;
		while (true)
		{
			// The two characters backslash and n, not a newline character.
			int end = text.indexOf("\\n", start);
			String paragraph = text.substring(start, end < 0 ? text.length() : end);
			String line = "";
			int word_start = 0;
			// <= also takes the last word after the final space, which may be empty. word_start
			// then passes the length and the loop ends.
			while (word_start <= paragraph.length())
			{
				int word_end = paragraph.indexOf(' ', word_start);
				if (word_end < 0)
					word_end = paragraph.length();
				String word = paragraph.substring(word_start, word_end);
				String joined = line.length() == 0 ? word : line + " " + word;
				// A word is never cut: a word wider than the width gets a line of its own.
				if (line.length() > 0 && font.stringWidth(joined) > width)
				{
					lines.addElement(line);
					line = word;
				}
				else
					line = joined;
				word_start = word_end + 1;
			}
			// Each paragraph adds at least one line, so an empty text gives one empty line.
			lines.addElement(line);
			if (end < 0)
				break;
			// Skips both characters of the break.
			start = end + 2;
		}
		String[] result = new String[lines.size()];
		lines.copyInto(result);
		return result;
	}

	public static final void showMessage(String text, String[] options, Image icon)
	{
		messageLines = wrapText(text, getFont(), GameMIDlet.screenWidth - 24);
		messageOptions = options;
		messageIcon = icon;
		messageScroll = 0;
		selectedOption = 0;
	}

	//number of message lines the box shows at once
	private static int visibleLines()
	{
		// 40 pixels go to the border and margins, and each option takes one line. With many
		// options the result can drop to 0 or below.
		int lines = (GameMIDlet.screenHeight - 40) / getFont().getHeight();
		if (messageOptions != null)
			lines -= messageOptions.length;
		return lines;
	}

	/**
	 * Up (-1) scrolls the message back or moves to the option above, down (1) scrolls it on, moves
	 * to the option below, or ends a message without options at its last line; fire (0) ends it.
	 * Returns whether the message is done.
	 */
	public static final boolean handleMessageKey(int key)
	{
		// Measured before the key acts, so one press either scrolls or changes the option, never
		// both.
		boolean at_end = messageScroll + visibleLines() >= messageLines.length;
		if (key == 0)
			return true;
		if (key < 0)
		{
			// Up changes the option only while the end of the text shows; otherwise it scrolls
			// back.
			if (messageOptions != null && at_end && selectedOption > 0)
				selectedOption--;
			else if (messageScroll > 0)
				messageScroll--;
		}
		else if (!at_end)
			messageScroll++;
		else if (messageOptions == null)
			return true;
		else if (selectedOption < messageOptions.length - 1)
			selectedOption++;
		return false;
	}

	public static final int getSelectedOption()
	{
		return selectedOption;
	}

	public static final void paintMessage(Graphics g)
	{
		TextFont font = getFont();
		int line_height = font.getHeight();
		int lines = Math.min(visibleLines(), messageLines.length - messageScroll);
		int option_count = messageOptions == null ? 0 : messageOptions.length;
		// 4 pixels of padding above and below: 3 lines and 2 options in a 12-pixel font give 68.
		int height = (lines + option_count) * line_height + 8;
		int y = (GameMIDlet.screenHeight - height) / 2;
		int x = 8;
		int width = GameMIDlet.screenWidth - 16;
		g.setColor(-14730657);
		g.fillRect(x, y, width, height);
		g.setColor(-1);
		g.fillRect(x + 1, y + 1, width - 2, height - 2);
		if (messageIcon != null)
			g.drawImage(messageIcon, x + width - 2, y + 2, Graphics.TOP | Graphics.RIGHT);
		g.setColor(-16777216);
		int text_y = y + 4;
		for (int a = 0; a < lines; a++)
		{
			// Anchor 20 is Graphics.TOP | Graphics.LEFT.
			font.drawString(g, messageLines[messageScroll + a], x + 4, text_y, 20);
			text_y += line_height;
		}
		//more text below
		if (messageScroll + lines < messageLines.length)
			g.fillTriangle(x + width - 10, y + height - 8, x + width - 4, y + height - 8, x + width - 7, y + height - 4);
		for (int a = 0; a < option_count; a++)
		{
			g.setColor(a == selectedOption ? -2024952 : -16777216);
			font.drawString(g, (a == selectedOption ? "> " : "  ") + messageOptions[a], x + 4, text_y, 20);
			text_y += line_height;
		}
	}
}
