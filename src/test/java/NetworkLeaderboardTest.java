/*
 * Plays the network leaderboard through menu picks, commands and frames against a leaderboard
 * server run as a separate java process, checking titles, lines and the record store. The class
 * starts that process and writes a JAD pointing the game at it; each test starts on the main menu
 * once no request thread runs. Requests run on their own threads, so helpers poll with until and
 * busy, stepping frames between sleeps. Some tests freeze the process with SIGSTOP, stop it,
 * restart it or swap in an in-process HttpServer, then put a server back on the same port.
 */
import static org.junit.Assert.*;

import java.io.*;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;

import org.junit.*;

import com.sun.net.httpserver.HttpServer;

/**
 * The network leaderboard (GameStorage.networkLeaderboard on) against
 * stubs/LeaderboardServer.java, played through keys, commands and frames.
 */
public class NetworkLeaderboardTest
{
	/**
	 * The password each test account is created and logged in with.
	 */
	private static final String PW = "secret";
	private static GameMIDlet game;
	/**
	 * Set by startServer; restarts reuse the port because the JAD holds it.
	 */
	private static Process server;
	private static int port;

	@BeforeClass
	public static void start() throws Exception
	{
		// Port 0 lets the server pick a free port, read back from its first output line.
		startServer(0);
		File jad = File.createTempFile("network", ".jad");
		jad.deleteOnExit();
		try (PrintWriter w = new PrintWriter(jad))
		{
			w.println("MIDlet-Version: 1.0.0");
			w.println("Leaderboard-Network: true");
			w.println("Leaderboard-Server: http://127.0.0.1:" + port + "/");
		}
		// Emulator.start boots only when no game runs yet in this JVM, so this JAD takes effect
		// only if this class starts the game first.
		game = Emulator.start(jad.getPath());
	}

	//every test starts on the main menu, with no request running
	@Before
	public void mainMenu() throws Exception
	{
		// Up to 200 waits of 25 ms for a request left by the previous test, so its late reply does
		// not change the next test's screen.
		for (int a = 0; a < 200 && busy(); a++)
			Thread.sleep(25);
		Emulator.toMenu();
		assertEquals(MenuView.MENU, game.view.page);
	}

	@Test
	public void menuViewsRankingsAndAbout() throws Exception
	{
		noSession();
		assertArrayEquals(new String[]{text(137), text(139), text(140)}, ScreenText.items);
		pick(0);
		expect(176);
		assertEquals("1.  $" + game.leaderboard.getScores(0, 0)[0], ScreenText.lines[0].trim());
		// The last line pairs text 156 with the unreported total that getScores(-1, 0) holds.
		assertEquals(text(156) + ": " + game.leaderboard.getScores(-1, 0)[0], ScreenText.lines[ScreenText.lines.length - 1]);
		press(Command.BACK);
		pick(2);
		expect(140);
		assertEquals(flat(Resources.format(141, new String[]{text(0)})), shown());
	}

	@Test
	public void updateWithoutSessionCreatesAnAccount() throws Exception
	{
		noSession();
		createAccount("create");
		// Creating an account does not log in: after OK the menu still has three items.
		assertEquals(flat(Resources.format(151, new String[]{"create"})), shown());
		press(Command.OK);
		assertEquals(3, ScreenText.items.length);
	}

	@Test
	public void logInReportsFetchesAndStoresTheSession() throws Exception
	{
		account("login");
		press(Command.BACK);
		// With a session the menu gains a fourth item, text 142 with the account name in
		// parentheses.
		assertArrayEquals(new String[]{text(137), text(139), text(142) + " (login)", text(140)}, ScreenText.items);
	}

	@Test
	public void boardPagesShowTheServerTables() throws Exception
	{
		// The games and points the record held before login, which the login reported.
		int[] sent = account("boards");
		pick(0);
		expect(176);
		assertEquals(text(165), game.view.shown[0].getLabel());
		// The phone's best, reported at login, appears on the server board under this account's
		// name; OK then steps to the text 163 and account pages.
		assertTrue(shown(), shown().contains("boards: $" + game.leaderboard.getScores(0, 0)[0]));
		press(Command.OK);
		expect(163);
		assertTrue(shown(), shown().contains("boards: $" + sent[1]));
		press(Command.OK);
		expect(164);
		assertAccount("boards", sent[0], sent[1]);
		press(Command.BACK);
		assertArrayEquals(new String[]{text(176), text(163), text(164)}, ScreenText.items);
	}

	@Test
	public void cityResultsReachTheServer() throws Exception
	{
		account("city");
		press(Command.BACK);
		press(Command.BACK);
		pick(0);
		assertEquals(MenuView.CITY, game.view.page);
		int played = 0, paid = 0;
		//a building worth under 2 pays 0: build again
		do
		{
			paid += build();
			played++;
		}
		while (paid == 0 && played < 5);
		// Points wait on the phone in getScores(-1, 0) until the next Update reports them.
		assertTrue(paid > 0);
		assertEquals(paid, game.leaderboard.getScores(-1, 0)[0]);
		press(Command.BACK);
		assertEquals(MenuView.MENU, game.view.page);
		int cash = CityScreen.getCash();
		int[][] top = {game.leaderboard.getScores(0, 0), game.leaderboard.getScores(0, 1), game.leaderboard.getScores(0, 2)};
		// Leaving the city stored its cash in the local top three, at whichever place it ranks.
		assertTrue(cash == top[0][0] || cash == top[1][0] || cash == top[2][0]);
		openLeaderboard();
		pick(1);
		awaitBoards();
		pick(2);
		expect(164);
		// The fresh account holds only this report, so its totals equal what was played here.
		assertAccount("city", played, paid);
		press(Command.BACK);
		pick(0);
		expect(176);
		//the phone's best is what it reports
		assertTrue(shown(), shown().contains("city: $" + top[0][0]));
	}

	@Test
	public void aFullCityOffersToReportAndYesReportsAtOnce() throws Exception
	{
		account("full");
		press(Command.BACK);
		press(Command.BACK);
		//the offer comes in a city entered with Build city
		pick(1);
		String shown = "";
		// Fills cells 0 to 24 in order with a type 1 building of value 50, appending each screen
		// text, until the full city leaves the city page.
		for (int cell = 0; cell < 25 && game.view.page == MenuView.CITY; cell++)
		{
			shown += City.place(1, 50, City.keysTo(cell));
		}
		assertTrue(shown.endsWith(text(97) + "|"));
		assertEquals(MenuView.LEADERBOARD, game.view.page);
		awaitBoards();
		// The full city reported without an Update, so nothing is left unreported once the boards
		// arrive.
		assertEquals(0, game.leaderboard.getScores(-1, 0)[0]);
		pick(2);
		expect(164);
		// Each building pays 200 * 50 / 60 / 4 in integer steps: 10000 / 60 = 166, 166 / 4 = 41,
		// so 25 buildings give 25 games and 1025 points.
		assertAccount("full", 25, 25 * (200 * 50 / 60 / 4));
	}

	@Test
	public void logOutForgetsTheSession() throws Exception
	{
		account("logout");
		press(Command.BACK);
		pick(2);
		expect(161);
		assertEquals(text(162), shown());
		press(Command.OK);
		assertLoggedOut("logout");
	}

	@Test
	public void errorsShowTheErrorScreenAndTheGameGoesOn() throws Exception
	{
		noSession();
		createAccount("errors");
		press(Command.OK);
		// The server refuses with code 3 and a message, which the error page shows after text 146
		// and a blank line.
		logIn("errors", "wrong");
		await(145);
		assertEquals(flat(text(146) + "\\n\\nWrong name or password"), shown());
		press(Command.BACK);
		logIn("errors", PW);
		awaitBoards();
		press(Command.BACK);

		//Process.pid() is not in the release 8 API the build compiles against
		long pid = (Long) Process.class.getMethod("pid").invoke(server);
		// The frozen process leaves the request hanging, so the waiting screen, text 143, stays up
		// until SIGCONT.
		signal("-STOP", pid);
		try
		{
			pick(1);
			until(() -> text(143).equals(ScreenText.title));
			assertEquals(text(143), ScreenText.title);
			press(Command.CANCEL);
			assertEquals(text(137), ScreenText.items[0]);
		}
		finally
		{
			signal("-CONT", pid);
		}
		// The cancelled request now gets its reply, and the menu, text 136, must still show.
		await(136);
		assertEquals(text(137), ScreenText.items[0]);
		//an Update started while the cancelled one still waits gets its own reply alone
		signal("-STOP", pid);
		try
		{
			pick(1);
			until(() -> text(143).equals(ScreenText.title));
			press(Command.CANCEL);
			pick(1);
		}
		finally
		{
			signal("-CONT", pid);
		}
		awaitBoards();
		press(Command.BACK);

		// With no process on the port the request cannot connect, so the error page has no server
		// message.
		stopServer();
		try
		{
			pick(1);
			await(145);
			assertEquals(text(146), shown());
			press(Command.BACK);
			assertEquals(text(137), ScreenText.items[0]);
		}
		finally
		{
			startServer(port);
		}
	}

	@Test
	public void anUnknownSessionIsDroppedAndUpdateAsksForAnAccount() throws Exception
	{
		account("expired");
		press(Command.BACK);
		//the stand-in keeps its sessions in memory: a new one knows none
		stopServer();
		startServer(port);
		pick(1);
		// The new process knows no session, so Update fails with code 100; the game then drops the
		// key but keeps the name.
		await(145);
		press(Command.BACK);
		assertLoggedOut("expired");
		pick(1);
		expect(152);
		assertEquals(text(153), shown());
	}

	@Test
	public void oversizedBoardReplyShowsTheErrorScreen() throws Exception
	{
		noSession();
		stopServer();
		// A one-element array so the handler lambda can count replies.
		int[] replies = {0};
		HttpServer fake = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		// Answers every endpoint on the same port with code 0 without reading the request body;
		// login gets a key.
		fake.createContext("/services/hybrid/", ex -> {
			ByteArrayOutputStream bo = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bo);
			String path = ex.getRequestURI().getPath();
			out.writeInt(0);
			if (path.endsWith("login"))
				out.writeUTF("key");
			if (path.endsWith("getLeaderBoard"))
			{
				out.writeUTF("");
				for (int a = 0; a < 4; a++)
					out.writeInt(1);
				//first one block of 7 rows, 3 columns (the client buffers 6 rows), then no block
				if (replies[0]++ == 0)
				{
					out.writeBoolean(true);
					// Header in writeBlock order: 7 rows, 3 columns, 1 player, own position 1,
					// then 7 × 3 = 21 cells.
					for (int value : new int[]{7, 3, 1, 1})
						out.writeInt(value);
					for (int a = 0; a < 21; a++)
						out.writeUTF("1");
				}
				out.writeBoolean(false);
			}
			ex.sendResponseHeaders(200, bo.size());
			ex.getResponseBody().write(bo.toByteArray());
			ex.close();
		});
		fake.start();
		try
		{
			logIn("bounds", PW);
			await(145);
			assertEquals(text(146), shown());
			press(Command.BACK);
			//nothing of the rejected block is kept: the next reply's board page opens
			pick(1);
			awaitBoards();
			pick(0);
			expect(176);
		}
		finally
		{
			fake.stop(0);
			startServer(port);
		}
	}

	@Test
	public void recordHoldsTotalsAccountSessionAndBoards() throws Exception
	{
		account("layout");
		DataInputStream r = record();
		// Record layout: an int skipped here, the games and points totals (games 0 after the login
		// reported them), the name, the session key, then four scores of board 0.
		r.readInt();
		assertEquals(0, r.readInt());
		assertEquals(game.leaderboard.getScores(-1, 0)[0], r.readInt());
		assertEquals("layout", r.readUTF());
		assertNotEquals("", r.readUTF());
		for (int a = 0; a < 4; a++)
			assertEquals(game.leaderboard.getScores(0, a)[0], r.readInt());
		assertEquals(0, r.available());
	}

	//one building of the type chosen, through the house round, on the middle cell: its payment
	private static int build() throws Exception
	{
		City.close();
		Emulator.key('5');
		Emulator.frames(1, 600);
		City.close();
		Emulator.key('5');
		City.close();
		// A building worth under 2 gives 0 here, which cityResultsReachTheServer retries.
		return CityScreen.getLastPayment();
	}

	private static void openLeaderboard()
	{
		pick(2);
		assertEquals(text(137), ScreenText.items[0]);
	}

	//the leaderboard menu without a stored session
	private static void noSession()
	{
		openLeaderboard();
		// Four items mean a session is stored: item 2 logs out and OK confirms.
		if (ScreenText.items.length == 4)
		{
			pick(2);
			press(Command.OK);
		}
		assertEquals(3, ScreenText.items.length);
	}

	//from the menu without a session: Update, Create account, name, password; ends on the message
	private static void createAccount(String name) throws Exception
	{
		pick(1);
		expect(152);
		assertEquals(text(153), shown());
		press(Command.OK);
		pick(0);
		expect(152);
		assertEquals(text(171), shown());
		press(Command.OK);
		expect(148);
		Emulator.enter(name);
		expect(170);
		Emulator.enter(PW);
		// Waits past the request thread for the server's result page.
		await(152);
	}

	//from the menu without a session: Update, Log in, name, password; the request runs
	private static void logIn(String name, String password) throws Exception
	{
		pick(1);
		expect(152);
		press(Command.OK);
		pick(1);
		expect(152);
		assertEquals(text(159), shown());
		press(Command.OK);
		expect(147);
		Emulator.enter(name);
		expect(149);
		// Returns while the login request runs; callers await its result.
		Emulator.enter(password);
	}

	//a new account, logged in: ends on the board list; the games and points its login reported
	private static int[] account(String name) throws Exception
	{
		noSession();
		createAccount(name);
		press(Command.OK);
		DataInputStream r = record();
		r.readInt();
		int[] sent = {r.readInt(), r.readInt()};
		logIn(name, PW);
		awaitBoards();
		return sent;
	}

	//the menu offers no Log out, and the record keeps the name with an empty session key
	private static void assertLoggedOut(String name) throws Exception
	{
		assertEquals(3, ScreenText.items.length);
		DataInputStream r = record();
		// 12 bytes are the three ints ahead of the name.
		r.skipBytes(12);
		assertEquals(name, r.readUTF());
		assertEquals("", r.readUTF());
	}

	private static void assertAccount(String name, int played, int points)
	{
		// Name, games and points, each after its label text, in any order on the page.
		assertTrue(Arrays.asList(ScreenText.lines).containsAll(Arrays.asList(text(167) + ": " + name,
			text(0) + " " + text(157) + ": " + played, text(158) + ": " + points)));
	}

	//a command, then the frame that shows its screen
	private static void press(int type)
	{
		Emulator.command(type);
		Emulator.frames(1, 40);
	}

	private static void pick(int item)
	{
		// A frame first so selected reflects the current menu, then at most 8 steps toward the
		// item before FIRE.
		Emulator.frames(1, 40);
		for (int a = 0; a < 8 && GameStorage.selected != item; a++)
			Emulator.action(GameStorage.selected < item ? Canvas.DOWN : Canvas.UP);
		Emulator.action(Canvas.FIRE);
	}

	private static void expect(int title)
	{
		Emulator.frames(1, 40);
		assertEquals(text(title), ScreenText.title);
	}

	//until no request runs and the screen shows
	private static void await(int title) throws InterruptedException
	{
		await(() -> text(title).equals(ScreenText.title));
		assertEquals(text(title), ScreenText.title);
	}

	private static void awaitBoards() throws InterruptedException
	{
		await(() -> ScreenText.items.length == 3 && text(163).equals(ScreenText.items[1]));
		assertArrayEquals(new String[]{text(176), text(163), text(164)}, ScreenText.items);
	}

	private static void await(BooleanSupplier shows) throws InterruptedException
	{
		until(() -> !busy() && shows.getAsBoolean());
		assertFalse(busy());
	}

	private static void until(BooleanSupplier done) throws InterruptedException
	{
		// At most 80 rounds of 25 ms and one frame; on timeout it returns quietly and the caller's
		// assert reports the failure.
		for (int a = 0; a < 80 && !done.getAsBoolean(); a++)
		{
			Thread.sleep(25);
			Emulator.frames(1, 40);
		}
	}

	//a request thread is in LeaderBoardMidlet.run (its commands only count once it returns)
	private static boolean busy()
	{
		// A cancelled request still counts as busy until its thread leaves run.
		for (StackTraceElement[] stack : Thread.getAllStackTraces().values())
			for (StackTraceElement e : stack)
				if (e.getClassName().equals("LeaderBoardMidlet") && e.getMethodName().equals("run"))
					return true;
		return false;
	}

	private static DataInputStream record() throws Exception
	{
		return new DataInputStream(new ByteArrayInputStream(Emulator.record("ml")));
	}

	private static String text(int id)
	{
		return Resources.text(id);
	}

	//a text as the screen's lines joined by spaces
	private static String flat(String text)
	{
		// "\\n" here is a backslash and n, not a newline: A\n\nB becomes "A  B", the same as lines
		// A, "" and B joined by shown.
		return text.replace("\\n", " ");
	}

	private static String shown()
	{
		return String.join(" ", ScreenText.lines);
	}

	private static void signal(String signal, long pid) throws Exception
	{
		// Waits for kill to finish, so the signal is sent before the test goes on.
		new ProcessBuilder("kill", signal, "" + pid).inheritIO().start().waitFor();
	}

	private static void startServer(int at) throws IOException
	{
		server = new ProcessBuilder("java", "stubs/LeaderboardServer.java", "" + at).redirectErrorStream(true).start();
		String line = new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
		// Any other first line, or none, throws here.
		port = Integer.parseInt(line.substring("listening on ".length()));
	}

	@AfterClass
	public static void stopServer() throws InterruptedException
	{
		server.destroy();
		// The process has ended before a restart binds the same port.
		server.waitFor();
	}
}
