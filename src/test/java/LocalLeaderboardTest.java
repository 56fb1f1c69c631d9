/*
 * Tests the on-phone top three through the menus, one-building cities and direct submitScore
 * calls, checking screen text and the stored record. All tests share one booted game and record
 * store, so each builds its scores above the current best from getScores(0, 0) and leaves the game
 * on the main menu.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.Arrays;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;

import org.junit.BeforeClass;
import org.junit.Test;

public class LocalLeaderboardTest
{
	private static GameMIDlet game;
	private static byte[] firstRecord;

	@BeforeClass
	public static void start() throws Exception
	{
		game = Emulator.start("city.jad");
		// Read before any test here submits a score, so the first-run layout can be checked
		// whatever order the tests run in.
		firstRecord = Emulator.record("ml");
	}

	//a new city where one building of this value lands, then BACK
	private static void playCity(int value) throws Exception
	{
		Emulator.toMenu();
		// Two UPs cover the distance from Leaderboard, index 2, to New city, index 0.
		Emulator.action(Canvas.UP);
		Emulator.action(Canvas.UP);
		Emulator.action(Canvas.FIRE);
		City.close();
		City.place(1, value, "");
		Emulator.command(Command.BACK);
	}

	private static String page()
	{
		return Arrays.asList(ScreenText.lines).toString();
	}

	@Test
	public void leavingACityShowsItsPlaceInTheTopThree() throws Exception
	{
		// best + 90 beats the current first place, so the page shows text 184 with "1", then the
		// new top entry: a best of 10 gives "1.  $100".
		int best = game.leaderboard.getScores(0, 0)[0];
		playCity(best + 90);
		assertEquals(MenuView.LEADERBOARD, game.view.page);
		assertEquals(Resources.getString(176), ScreenText.title);
		assertEquals(Resources.format(184, new String[]{"1"}), ScreenText.lines[0]);
		assertEquals("1.  $" + (best + 90), ScreenText.lines[1]);
		Emulator.command(Command.BACK);
		assertEquals(MenuView.MENU, game.view.page);
	}

	@Test
	public void theMenusLeaderboardShowsTheRankingsInOrder() throws Exception
	{
		int best = game.leaderboard.getScores(0, 0)[0];
		// best + 50 takes first place, then best + 80 takes it, leaving best + 50 second and the
		// old best third.
		playCity(best + 50);
		playCity(best + 80);
		Emulator.toMenu();
		Emulator.action(Canvas.DOWN);
		Emulator.action(Canvas.DOWN);
		Emulator.action(Canvas.FIRE);
		assertEquals("[1.  $" + (best + 80) + ", 2.  $" + (best + 50) + ", 3.  $" + best + "]", page());
		Emulator.command(Command.BACK);
		assertEquals(MenuView.MENU, game.view.page);
		// BACK keeps the menu choice on Leaderboard, index 2.
		assertEquals(2, GameStorage.selected);
	}

	@Test
	public void aScoreEntersOnlyAboveThirdPlaceAndShiftsTheOthersDown() throws Exception
	{
		game.leaderboard.submitScore(0, new int[]{100000}, null);
		game.leaderboard.submitScore(0, new int[]{90000}, null);
		game.leaderboard.submitScore(0, new int[]{80000}, null);
		// A second 80000 only ties third place, so it does not enter and submitScore returns 4,
		// one past the three places.
		assertEquals(4, game.leaderboard.submitScore(0, new int[]{80000}, null));
		Emulator.frames(1, 40);
		game.view.setPage(MenuView.LEADERBOARD);
		Emulator.frames(1, 40);
		assertEquals(Resources.format(185, new String[]{"3"}), ScreenText.lines[0]);

		// 95000 lies between 100000 and 90000, so it enters at place 2 and 80000 drops out.
		assertEquals(2, game.leaderboard.submitScore(0, new int[]{95000}, null));
		assertEquals(100000, game.leaderboard.getScores(0, 0)[0]);
		assertEquals(95000, game.leaderboard.getScores(0, 1)[0]);
		assertEquals(90000, game.leaderboard.getScores(0, 2)[0]);
		Emulator.toMenu();
	}

	@Test
	public void theTopThreeIsMadeOnTheFirstRunAndKeptAcrossARestart() throws Exception
	{
		// A header string, then three entries of a string and a zero score, in DataOutputStream
		// form.
		ByteArrayOutputStream expected = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(expected);
		out.writeUTF("ACMEPLAY");
		for (int a = 0; a < 3; a++)
		{
			out.writeUTF("ACMEPLAY");
			out.writeInt(0);
		}
		assertArrayEquals(expected.toByteArray(), firstRecord);

		playCity(game.leaderboard.getScores(0, 0)[0] + 1);
		int[][] top = {game.leaderboard.getScores(0, 0), game.leaderboard.getScores(0, 1), game.leaderboard.getScores(0, 2)};
		// A fresh instance initialised with the running game's view and UI must give the same top
		// three.
		GameScreen restarted = new LeaderBoardMidlet();
		restarted.init(game, game.view, game.ui);
		for (int a = 0; a < 3; a++)
			assertArrayEquals(top[a], restarted.getScores(0, a));
		Emulator.toMenu();
	}
}
