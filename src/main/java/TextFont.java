/*
 * Wraps one small plain system font, so widths from stringWidth match what drawString draws.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The font of the game's texts.
 */
public final class TextFont
{
	private final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

	public final int getHeight()
	{
		return font.getHeight();
	}

	public final int stringWidth(String s)
	{
		return font.stringWidth(s);
	}

	public final void drawString(Graphics g, String s, int x, int y, int anchor)
	{
		// Set on every call, since the Graphics may carry another font.
		g.setFont(font);
		g.drawString(s, x, y, anchor);
	}
}
