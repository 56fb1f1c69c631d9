/*
 * Drives the city screen through one game started once for the whole class, so each test begins
 * from the static state the earlier ones left and enters the city anew. Moves use the cursor keys
 * as City.keysTo maps them: '6' and '4' change the column, '8' and '2' the row. Assertions read
 * private fields by reflection and compare hints and messages with the loaded texts.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Arrays;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;

import org.junit.BeforeClass;
import org.junit.Test;

public class CityTest
{
	private static GameMIDlet game;

	@BeforeClass
	public static void start() throws Exception
	{
		game = Emulator.start("city.jad");
	}

	//from the main menu: 0 new city, 1 build city
	private static void enter(int item)
	{
		Emulator.toMenu();
		Emulator.frames(1, 40);
		// Two ups reach item 0 from any of the three menu items, since the list clamps the choice
		// at 0; one down then picks item 1.
		Emulator.action(Canvas.UP);
		Emulator.action(Canvas.UP);
		if (item == 1)
			Emulator.action(Canvas.DOWN);
		Emulator.action(Canvas.FIRE);
	}

	private static void newCity() throws Exception
	{
		enter(0);
		City.close();
	}

	@Test
	public void enteringLoadsThenShowsTheFirstVisitMessagesInTurn() throws Exception
	{
		enter(0);
		Object loading = House.loadingScreen;
		java.lang.reflect.Field progress = House.class.getDeclaredField("progress");
		progress.setAccessible(true);
		// choose loads the images before it returns, so the loading screen is expected to be at
		// 100.
		assertEquals(100, progress.getInt(loading));
		assertTrue(CityScreen.message_pending);
		assertEquals(Resources.getString(36), City.message());
		Emulator.key('5');
		Emulator.frames(1, 40);
		assertEquals(Resources.getString(37), City.message());
		//down at the end of a message closes it too
		Emulator.key('8');
		Emulator.frames(1, 40);
		assertEquals(Resources.getString(38), City.message());
	}

	@Test
	public void aLockedTypeShowsItsPriceAndAnOpenOneGoesThroughTheHouseRound() throws Exception
	{
		newCity();
		// A slot that is still locked must show its price in the hint and must not start a round.
		Emulator.key('8');
		assertEquals(Resources.format(63, new String[]{"250"}), City.hints());
		Emulator.key('5');
		Emulator.frames(1, 600);
		assertEquals(0, City.intField("mode"));

		Emulator.key('2');
		Emulator.key('5');
		Emulator.frames(1, 600);
		assertEquals(1, City.intField("mode"));
		assertEquals(1, City.intField("buildingType"));
		int value = City.intField("pendingValue");
		// Slot 1 goes through HouseRound with value 0 * 100 + random(100), so 0 to 99.
		assertTrue(value >= 0 && value < 100);
	}

	@Test
	public void placingChangesTheCashOnCellsThatTheNeighboursAllow() throws Exception
	{
		newCity();
		City.carry(1, 40, "");
		Emulator.key('5');
		assertEquals(Resources.format(67, new String[]{"40"}), City.hints());
		City.close();
		assertEquals(40, CityScreen.getCash());

		//replacing takes the old building's value off first
		City.carry(1, 10, "");
		Emulator.key('5');
		// Replacing the 40 with 10 reports the difference of 30, and the cash drops to 10.
		assertEquals(Resources.format(69, new String[]{"30"}), City.hints());
		City.close();
		assertEquals(10, CityScreen.getCash());

		//a shop needs a house next to it
		City.carry(2, 150, "4422");
		assertEquals(Resources.getString(66), City.hints());
		Emulator.key('5');
		Emulator.frames(1, 3100);
		// "4422" moves to column 0, row 0, where no house is a neighbour, so the shop is refused
		// and the cash stays 10.
		assertEquals(10, CityScreen.getCash());
		for (int a = 0; a < 3; a++)
			Emulator.key("668".charAt(a));
		assertEquals(Resources.getString(65), City.hints());
		Emulator.key('5');
		City.close();
		// After "668" the shop sits at column 2, row 1, next to the centre house, and adds 150: 10
		// + 150 = 160.
		assertEquals(160, CityScreen.getCash());
		//a road runs between the rows 1 and 2 at column 2
		int[] roads = (int[]) Emulator.field(CityScreen.class, "roads");
		assertEquals(2, roads[8 + 2]);
		assertEquals(3, roads[8 + 3]);

		//left of column 0 is the dump: the building is dropped, the cash stays
		City.carry(1, 70, "444");
		assertEquals(Resources.getString(64), City.hints());
		Emulator.key('5');
		City.close();
		assertEquals(160, CityScreen.getCash());
	}

	@Test
	public void aCellsLevelNeedsNeighboursOfEveryLowerType() throws Exception
	{
		newCity();
		City.place(1, 10, "");
		City.place(2, 100, "6");
		City.place(1, 10, "662");
		// The three buildings stand at cells 12, 13 and 9, each indexed row * 5 + column.
		int[] levels = (int[]) Emulator.field(CityScreen.class, "cityLevels");
		//next to a house and a shop
		assertEquals(2, levels[1 * 5 + 3]);
		//next to a house only, next to a shop only
		assertEquals(1, levels[1 * 5 + 2]);
		// Cell 8 touches the shop at 13 and the house at 9, so it gets 2. Cell 7 touches only the
		// house at 12, so it gets 1, and cell 18 touches only the shop, so it gets 0.
		assertEquals(0, levels[3 * 5 + 3]);
	}

	@Test
	public void stagesShowTheirMessagesAndUnlockTypesSlotsAndRanks() throws Exception
	{
		newCity();
		String shown = City.place(1, 99, "");
		assertTrue(shown.contains(Resources.format(41, new String[]{"75"})));
		assertTrue(shown.contains(Resources.getString(45)));

		// Each place at the centre replaces the last building, so the cash equals the new value,
		// and 249/250 and 1399/1400 straddle the thresholds.
		shown = City.place(1, 249, "");
		assertTrue(shown.contains(Resources.getString(42)));
		assertEquals(0, City.intField("unlockedBuildings"));
		shown = City.place(1, 250, "");
		assertTrue(shown.contains(Resources.getString(47)));
		assertEquals(1, City.intField("unlockedBuildings"));

		shown = City.place(1, 1399, "");
		assertTrue(shown.contains(Resources.getString(49)));
		assertTrue(shown.contains(Resources.format(44, new String[]{Resources.getString(72), Resources.getString(73)})));
		assertEquals(-1, City.intField("last_available_slot"));
		shown = City.place(1, 1400, "");
		assertTrue(shown.contains(Resources.format(51, new String[]{Resources.getString(87)})));
		assertEquals(0, City.intField("last_available_slot"));
	}

	@Test
	public void aFullCityShowsItsRank() throws Exception
	{
		newCity();
		String shown = "";
		for (int cell = 0; cell < 25; cell++)
		{
			// keysTo starts from the centre, which each place leaves the cursor at, and fills the
			// 25 cells one by one with houses worth 3.
			shown = City.place(1, 3, City.keysTo(cell));
		}
		assertTrue(shown.contains(Resources.format(53, new String[]{Resources.getString(71)})));
	}

	@Test
	public void theCityComesBackAfterARestartAndNewCityEmptiesIt() throws Exception
	{
		newCity();
		City.place(1, 30, "44");
		City.place(1, 20, "66");
		int[] grid = (int[]) Emulator.field(CityScreen.class, "cityGrid");
		int[] built = (int[]) grid.clone();
		Emulator.command(Command.BACK);
		//what a restart forgets
		Arrays.fill(grid, 0);
		// Clears what lives only in memory, so the checks below must find the city in its save.
		Arrays.fill((boolean[]) Emulator.field(CityScreen.class, "messagesShown"), false);

		enter(1);
		Emulator.frames(2, 40);
		assertEquals(50, CityScreen.getCash());
		assertArrayEquals(built, grid);
		assertFalse(CityScreen.message_pending);

		enter(0);
		assertEquals(0, CityScreen.getCash());
		// A new city zeroes the whole 75-entry grid and shows the welcome again.
		assertArrayEquals(new int[75], grid);
		assertEquals(Resources.getString(36), City.message());
	}

	@Test
	public void theSaveHoldsEachCellThenTheMessagesRead() throws Exception
	{
		newCity();
		City.place(1, 300, "66222");
		byte[] saved = Emulator.record("citymode");
		// 25 cells of 6 bytes each (a type byte, an int value and a rotation byte), then 46 bytes
		// of messages and the rest.
		assertEquals(25 * 6 + 46, saved.length);
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(saved));
		// Skipping four cells reads cell 4, row 0, column 4, and carry always builds with rotation
		// 2.
		in.skipBytes(4 * 6);
		assertEquals(1, in.readByte());
		assertEquals(300, in.readInt());
		assertEquals(2, in.readByte());
		// Skips the 20 remaining cells, which brings the reader to the messages read.
		in.skipBytes(20 * 6);
		//the welcome was read
		assertTrue(in.readBoolean());
	}

	@Test
	public void theCheatUnlocksEverythingAndSavesNothing() throws Exception
	{
		newCity();
		City.place(1, 30, "");
		byte[] saved = Emulator.record("citymode");
		java.lang.reflect.Field cheat = CityScreen.class.getDeclaredField("cheatActivated");
		cheat.setAccessible(true);
		try
		{
			for (int a = 0; a < 9; a++)
				Emulator.key("626428826".charAt(a));
			assertTrue(CityScreen.isCheatActivated());
			assertEquals(3, City.intField("unlockedBuildings"));
			assertEquals(3, City.intField("last_available_slot"));

			//slot 1 gives the slot reward's ready-made house
			City.close();
			for (int a = 0; a < 4; a++)
				Emulator.key('2');
			assertEquals(Resources.format(62, new String[]{Resources.getString(87), "" + House.buildingPrices[0]}), City.hints());
			Emulator.key('5');
			Emulator.frames(1, 600);
			assertEquals(1, City.intField("buildingType"));
			// Slot id 5 is the reward's ready-made building of type 5 - 4 = 1, priced
			// buildingPrices[5 - 5].
			assertEquals(House.buildingPrices[0], City.intField("pendingValue"));
			City.close();
			Emulator.key('4');
			Emulator.key('5');
			City.close();
			assertEquals(30 + House.buildingPrices[0], CityScreen.getCash());
			// Placing under the cheat raises the cash but leaves the stored record unchanged.
			assertArrayEquals(saved, Emulator.record("citymode"));
		}
		finally
		{
			// The flag is static and shared by the later tests, so it is reset even when an
			// assertion fails.
			cheat.setBoolean(null, false);
		}
	}
}
