/*
 * Checks that the booted game opens on the main menu with three items and the first chosen, that
 * DOWN chooses the second, and that FIRE there opens the city page.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class GameStartTest
{
	@Test
	public void startsAtTheMainMenuAndAKeyMovesTheChoice() throws Exception
	{
		GameMIDlet game = Emulator.start("city.jad");
		assertEquals(MenuView.MENU, game.view.page);
		assertArrayEquals(new String[]{"New city", "Build city", "Leaderboard"}, ScreenText.items);
		assertEquals(0, GameStorage.selected);
		Emulator.action(Canvas.DOWN);
		assertEquals(1, GameStorage.selected);
		Emulator.action(Canvas.FIRE);
		assertEquals(MenuView.CITY, game.view.page);
	}
}
