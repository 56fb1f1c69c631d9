/*
 * Runs a city-building screen: a 5x5 map where the player picks a building type from a side panel,
 * then moves a held building over the cells and drops it either onto a cell or onto a discard spot
 * left of the map. All state is static. loadHints must run first because it allocates cityGrid,
 * cityLevels, messagesShown and roads; then loadImages runs, then resetGame or buildHouse, before
 * update and paint are called each frame. onKeyPressed only latches direction and fire flags, and
 * update consumes them once per frame, advances every timer, queues at most one message through
 * House, commits a dropped building after its 3000-unit landing animation and recomputes stage,
 * unlocks and allowed cell levels. Cash is the sum of the stored building values: it is rebuilt
 * from the "citymode" record on load, and saveState persists that record together with the
 * shown-message flags.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Has only static members, so there is a single city per running program and every method works on
 * the same shared fields.
 */
public final class CityScreen
{
	//sky gradient: start red, green, blue, then the change of each component down to the ground
	private static final int[] SKY_GRADIENT = {187, 210, 225, -70, -47, -31};
	/**
	 * The first color fills the 11-pixel top bar and the other four are drawn as one-pixel lines
	 * under it, in array order. These colors and the others are ARGB ints, and setColor(int) uses
	 * only the low 24 bits.
	 */
	private static final int[] TOP_BAR_COLORS = {-2024952, -16777216, -16777216, -1, -14730657};
	//light colors of the four building types, then their dark colors
	private static final int[] BUILDING_COLORS = {-12357161, -2024952, -15618292, -2449664, -16044658, -8122095, -16491520, -11520000};
	/**
	 * Indexed by unlockedBuildings (0 to 3) when painting a cell's frame that is not highlighted.
	 */
	private static final int[] CELL_FRAME_COLORS = {-5522494, -5522494, -5522494, -5522494};
	/**
	 * Indexed by unlockedBuildings for a cell's outer square and inner fill; all four entries are
	 * equal, so the index changes nothing here.
	 */
	private static final int[] CELL_COLORS = {-2956054, -2956054, -2956054, -2956054};
	//pulsing highlight of the cells: first colors, then the colors they fade to
	private static final int[] HIGHLIGHT_COLORS = {-16755552, -6290944, -16738304, -7120384, -12793601, -38586, -13107401, -983296};

	//city map: building type, value and rotation of each of the 25 cells
	private static int[] cityGrid = null;
	//highest building type allowed on each cell
	private static int[] cityLevels;

	/**
	 * Direction and fire flags set by onKeyPressed and cleared by clearKeys, so each key press
	 * acts for one update only.
	 */
	private static boolean up;
	private static boolean down;
	private static boolean left;
	private static boolean right;
	private static boolean applySelect;

	/**
	 * The images are loaded by loadImages and set to null by releaseImages; paint dereferences
	 * them, so it needs them loaded.
	 */
	private static Image borderImage;
	private static Image iconsImage;
	private static Image digitBoxesImage;
	private static Image dockImage;
	/**
	 * Entries 0 to 3 are building strips with four rotation frames side by side; entry 4 is a
	 * strip of five frames used for the cursor marker and the slot markers.
	 */
	private static Image[] buildingImages;
	/**
	 * The crash and dump strips each hold six animation frames side by side.
	 */
	private static Image crashImage;
	private static Image dumpImage;
	private static Image smallDigitsImage;
	private static Image cashDigitsImage;
	private static Image lossDigitsImage;
	/**
	 * Indexed by rank minus one when a rank message is shown.
	 */
	private static Image[] rankImages;

	/**
	 * Set false by resetGame and buildHouse, and true again only when the slot-opening timer runs
	 * out; callers poll it through isReady().
	 */
	public static boolean isReady = true;
	/**
	 * Row chosen in the building type panel, kept between 0 and 3 by the up and down handling.
	 */
	private static int selected_slot;
	//0: choosing a building type, 1: placing a building on the map
	private static int mode;
	public static int cash;
	/**
	 * Index into STAGE_THRESHOLDS from 0 to 20, set by updateStage to the highest threshold
	 * reached.
	 */
	private static int stage;
	//minimum cash needed to reach the corresponding stage
	private static final int[] STAGE_THRESHOLDS = {
		0, 75, 150, 250, 400,
		600, 800, 1000, 1400, 1800,
		2200, 3000, 4000, 5000, 6500,
		8000, 9500, 11500, 14000, 17000,
		19000
		};
	/**
	 * Column 0 to 4 of the held building, or -1 while it sits on the discard spot.
	 */
	private static int cursorX;
	/**
	 * Row 0 to 4; it is forced to 4 when the cursor moves to the discard spot, so coming back
	 * enters the bottom-left cell.
	 */
	private static int cursorY;
	/**
	 * Building type of the held building, counted from 1; image and color arrays are indexed with
	 * buildingType - 1.
	 */
	private static int buildingType;
	private static int pendingValue;
	/**
	 * Rotation frame of the held building, used to pick one of the four frames of its image strip.
	 */
	private static int pendingRotation;
	/**
	 * Counts down from 150 after each cursor step; paint offsets the held building by moveDx and
	 * moveDy scaled by moveTimer / 150, so it glides from the old cell to the new one.
	 */
	private static int moveTimer;
	private static int moveDx;
	private static int moveDy;
	/**
	 * True from the fire press in placement mode until the landing sequence finishes in update.
	 */
	private static boolean house_has_landed;
	/**
	 * Starts at 3000 on a drop; paint derives the drop, crash and dump frames from it and update
	 * commits the building once it goes below zero.
	 */
	private static int placeTimer;
	//display or not the building under the cursor
	private static boolean showTargetBuilding;
	private static TextFont font;
	/**
	 * Twelve wrapped texts: 0 to 3 teach each building type, 4 to 7 describe the slot rewards and
	 * 8 to 11 give the cash needed to unlock each type.
	 */
	private static String[][] hints_by_set;
	private static String[] hintsCanBuild;
	private static String[] hintsCannotBuild;
	private static String[] hintsDiscard;
	private static String[] hintsResult;
	//minimum stage to unlock each building type
	private static final int[] BUILDING_STAGES = {0, 3, 6, 10};
	//minimum stage to unlock each slot reward
	private static final int[] SLOT_STAGES = {8, 12, 14, 16};
	/**
	 * Highest building type index (0 to 3) unlocked at the current stage.
	 */
	private static int unlockedBuildings;
	/**
	 * Highest slot reward index unlocked, or -1 while none is unlocked.
	 */
	private static int last_available_slot;
	//minimum stage to reach each rank
	private static final int[] RANK_STAGES = {0, 1, 4, 7, 9, 11, 13, 15, 18, 20};
	/**
	 * Index 0 to 9 into RANK_STAGES and rankNames.
	 */
	private static int rank;
	private static String[] rankNames;
	private static String[] districtMessages;
	private static String[] slotNames;
	/**
	 * While true, update routes input to the open message and paint draws it. Each message check
	 * in update requires it to be false, so at most one message opens per frame.
	 */
	static boolean message_pending;
	/**
	 * Persisted flags with one per message: 0 to 4 for intro texts, 4 + stage for stage texts, 23
	 * + rank for rank texts, 33 to 38 for unlock texts, 39 to 42 for slot rewards and 43 to 45 for
	 * the ending texts.
	 */
	private static boolean[] messagesShown;
	private static int digitsTimer;
	/**
	 * Alternates between 1 and 2 each frame while digits are blinking, and selects the frame of
	 * the blinking digit boxes.
	 */
	private static int digitFrame;
	/**
	 * Number of rightmost cash digits still animating; it drops by one every 300 units of
	 * digitsTimer.
	 */
	private static int changed_digits;
	/**
	 * Set to the cash digit strip on a gain and to the loss strip on a loss.
	 */
	private static Image changedDigitsImage;
	/**
	 * Wraps at 500; the selected slot is drawn darker during the first 250 of each cycle.
	 */
	private static int blinkTimer;
	/**
	 * Chooses between the crash timing used for replacing a building and the one used for an empty
	 * cell.
	 */
	private static boolean replacingBuilding;
	/**
	 * Once set, it unlocks everything, skips the level checks, rolls random values for new
	 * buildings and stops saveState from writing; resetGame does not clear it.
	 */
	private static boolean cheatActivated = false;
	/**
	 * Digit sequence that onKeyPressed matches key by key.
	 */
	private static final char[] CHEAT_CODE = "626428826".toCharArray();
	private static int cheatIndex;
	/**
	 * Difference between the old and the new cash, shrunk to zero over the landing animation, so
	 * the progress bar climbs gradually instead of jumping.
	 */
	private static int cashAnimOffset;
	private static int previousCash;
	/**
	 * Wraps at 800 and drives the triangle-shaped pulse of the cell highlight in paint.
	 */
	private static int highlightTimer;
	private static boolean cityFull;
	/**
	 * Highest level of any cell; a slot above it cannot be chosen without the cheat, since no cell
	 * could take that type.
	 */
	private static int maxLevel;
	private static boolean buildingArrived;
	private static boolean helpAsked;
	private static boolean rewardReady;
	private static boolean statsDirty;
	private static int lastPayment;
	private static int tutorial_step;
	/**
	 * Option value set from outside; the help message in update needs it to be 1.
	 */
	private static int selected_option;
	/**
	 * Wraps at 68; paint turns it into a traffic shift of 0 to 5 pixels.
	 */
	private static int roadAnimOffset;
	//first and last cell of each vertical road, then of each horizontal road
	private static int[] roads;
	//max hints text lines to show on screen
	private static int visibleHintLines;
	/**
	 * Hint array shown now; it is compared with the previous one by reference to restart
	 * scrolling.
	 */
	private static String[] hints_by_category;
	private static int current_hints_scroll_index;
	private static int hintsScrollTimer;
	//time to wait before interpreting the player's interaction with the cursor
	private static int cursorDelay;
	private static int cursorBobTimer;
	/**
	 * -1 while idle, and 500 after a building type is confirmed; on expiry isReady becomes true.
	 */
	private static int openTimer;
	/**
	 * Set to 1500 after a landing; while it runs, the dock slides out and then the type panel
	 * slides back in.
	 */
	private static int leaveTimer;
	/**
	 * Cleared right after the building is stored, so the next frame, with placeTimer still
	 * negative, runs the finishing branch instead of storing again.
	 */
	private static boolean house_can_be_built = true;

	/**
	 * Must run before resetGame, buildHouse, update or paint, because it allocates the arrays they
	 * index and caches the font.
	 */
	public static final void loadHints()
	{
		font = House.getFont();
		// Integer division: a 9-pixel font gives 19 / 9 = 2 lines, and a font taller than 19
		// pixels gives 0.
		visibleHintLines = 19 / font.getHeight();

		// Three ints per cell (type, value, rotation) for 25 cells, so cell (x, y) starts at (y *
		// 5 + x) * 3.
		cityGrid = new int[75];
		cityLevels = new int[25];
		showTargetBuilding = true;
		messagesShown = new boolean[46];
		roads = new int[16];

		slotNames = new String[]{Resources.getString(83), Resources.getString(84), Resources.getString(85), Resources.getString(86),
			Resources.getString(87), Resources.getString(88), Resources.getString(89), Resources.getString(90)};

		hints_by_set = new String[12][];
		// Leaves a margin of 6 pixels on each side, matching the x of 6 used to draw the hints.
		int hints_width = GameMIDlet.screenWidth - 12;

		String[] to_teach = {
			Resources.getString(99),
			Resources.getString(100),
			Resources.getString(101),
			Resources.getString(102)
		};

		for (int a = 0; a < 4; a++)
		{
			// Builds three entries for each type a: its teaching text, its slot description and
			// its unlock cost, taken from STAGE_THRESHOLDS at the type's unlock stage.
			hints_by_set[a] = House.wrapText(to_teach[a], font, hints_width);
			//description of a slot
			hints_by_set[4 + a] = House.wrapText(Resources.format(62, new String[]{slotNames[4 + a], "" + House.buildingPrices[a]}), font, hints_width);
			//cash needed to unlock a building type
			hints_by_set[8 + a] = House.wrapText(Resources.format(63, new String[]{"" + STAGE_THRESHOLDS[BUILDING_STAGES[a]]}), font, hints_width);
		}

		hintsCanBuild = House.wrapText(Resources.getString(65), font, hints_width);
		hintsCannotBuild = House.wrapText(Resources.getString(66), font, hints_width);
		hintsDiscard = House.wrapText(Resources.getString(64), font, hints_width);
	}

	//executed on game launch
	public static final void resetGame()
	{
		// Blocks the caller until the player confirms a building type and the opening timer
		// finishes.
		isReady = false;
		mode = 0;
		cursorX = 2;
		cursorY = 2;
		cash = 0;
		changed_digits = 0;
		cheatIndex = 0;
		last_available_slot = -1;
		message_pending = false;
		moveTimer = 0;
		house_has_landed = false;
		digitsTimer = 0;
		cashAnimOffset = 0;
		buildingArrived = false;
		statsDirty = false;
		helpAsked = false;
		rewardReady = false;
		cash = 0;
		openTimer = -1;
		leaveTimer = -1;
		// Rebuilds cityGrid, cash and the message flags from storage; any exception is swallowed,
		// so a missing record leaves the arrays as they were and cash at 0.
		loadState();
		//compute the stage corresponding to the given city development
		updateStage();
		//refresh the allowed levels
		recalcLevels();

		// Resets the panel to the first slot after updateStage may have auto-selected a newly
		// unlocked type.
		selected_slot = 0;
		// The tutorial counter only matters when statistics are reported, so it is reset only in
		// that case.
		if (GameStorage.reportsStats)
			tutorial_step = 0;

		// The first intro message opens once, and its flag stays set after it is saved.
		if (!messagesShown[0])
		{
			House.showMessage(Resources.getString(36), null, null);
			messagesShown[0] = true;
			message_pending = true;
		}
	}

	//destroys every building and forgets the shown messages
	public static final void clearSave()
	{
		// Clears type, value and rotation of all 25 cells.
		for (int a = 0; a < cityGrid.length; a++)
			cityGrid[a] = 0;

		for (int a = 0; a < messagesShown.length; a++)
			messagesShown[a] = false;

		cash = 0;
		stage = 0;

		// Writes the empty city over the record; nothing is written while the cheat is active.
		saveState();
	}

	/**
	 * Loads every image in steps; whenever House.setLoadingProgress returns false, loading stops
	 * and false is returned, and any exception also returns false.
	 */
	public static final boolean loadImages()
	{
		try
		{
			// Resets the loading screen before progress is reported from 1 up to 100.
			House.loadingScreen.reset();
			if (!House.setLoadingProgress(1))
				return false;
			borderImage = Resources.getImage(29);
			if (!House.setLoadingProgress(10))
				return false;
			iconsImage = Resources.getImage(30);
			if (!House.setLoadingProgress(15))
				return false;
			digitBoxesImage = Resources.getImage(31);
			if (!House.setLoadingProgress(20))
				return false;
			dockImage = Resources.getImage(32);
			//buildings
			buildingImages = new Image[5];
			// The four building strips and the five-frame marker strip fill indexes 0 to 4.
			buildingImages[0] = Resources.getImage(33);
			if (!House.setLoadingProgress(25))
				return false;
			buildingImages[1] = Resources.getImage(34);
			buildingImages[2] = Resources.getImage(35);
			buildingImages[3] = Resources.getImage(36);
			if (!House.setLoadingProgress(30))
				return false;
			buildingImages[4] = Resources.getImage(37);
			//crash
			crashImage = Resources.getImage(38);
			if (!House.setLoadingProgress(40))
				return false;
			dumpImage = Resources.getImage(39);
			//digits
			smallDigitsImage = Resources.getImage(23);
			cashDigitsImage = Resources.getImage(24);
			if (!House.setLoadingProgress(50))
				return false;
			lossDigitsImage = Resources.getImage(25);
			//ranks
			rankImages = new Image[9];
			// Nine rank pictures, one for each rank from 1 to 9.
			rankImages[0] = Resources.getImage(-1);
			if (!House.setLoadingProgress(60))
				return false;
			rankImages[1] = Resources.getImage(-1);
			rankImages[2] = Resources.getImage(-1);
			if (!House.setLoadingProgress(70))
				return false;
			rankImages[3] = Resources.getImage(-1);
			rankImages[4] = Resources.getImage(-1);
			if (!House.setLoadingProgress(80))
				return false;
			rankImages[5] = Resources.getImage(-1);
			rankImages[6] = Resources.getImage(-1);
			if (!House.setLoadingProgress(90))
				return false;
			rankImages[7] = Resources.getImage(-1);
			rankImages[8] = Resources.getImage(-1);
			if (!House.setLoadingProgress(100))
				return false;

			//rank description
			rankNames = new String[]{"-", Resources.getString(71), Resources.getString(72), Resources.getString(73), Resources.getString(74),
				Resources.getString(75), Resources.getString(76), Resources.getString(77), Resources.getString(78), Resources.getString(79)};

			//building type unlock messages
			districtMessages = new String[]{Resources.getString(47), Resources.getString(49), Resources.getString(50)};
			// Reached only after every step finished, so true means every image and text of this
			// method is set.
			return true;
		}
		catch(Exception e)
		{
			return false;
		}
	}

	//executed once on house entrance depending on player choice
	public static final void buildHouse(int building_id, int resource_amount, int rotation)
	{
		// Switches to placement mode with a new building held at the center cell; isReady stays
		// false until a building type is confirmed again after the landing.
		isReady = false;
		mode = 1;
		buildingType = building_id;
		pendingValue = resource_amount;
		pendingRotation = rotation;
		//we start with the cursor at the center
		cursorX = 2;
		cursorY = 2;
		// paint lifts the held building by 12 * cursorDelay / 700 pixels up and right: 12 at 700,
		// 6 at 350 and 0 at the end of the slide.
		cursorDelay = 700;
		cursorBobTimer = 0;

		// Lets the next landing store its building once.
		house_can_be_built = true;

		// With the cheat on and a value of 0, the value and rotation are rolled instead.
		if (cheatActivated && resource_amount == 0)
			rollPendingValue();

		if (!messagesShown[3])
		{
			House.showMessage(Resources.getString(39), null, null);
			messagesShown[3] = true;
			message_pending = true;
		}

		// A stage-specific hint shown when a building arrives at stage 5.
		if (!messagesShown[38] && stage == 5)
		{
			House.showMessage(Resources.getString(46), null, null);
			messagesShown[38] = true;
			message_pending = true;
		}
	}

	/**
	 * Returns 5 to 8 when the selected slot holds an unlocked reward and 1 to 4 otherwise. With
	 * last_available_slot = 1, slot 1 gives 6 and slot 2 gives 3.
	 */
	public static final int getSelectedSlotId()
	{
		// Re-enables the display of the building under the cursor, which a drop had turned off.
		showTargetBuilding = true;

		if (last_available_slot >= selected_slot)
			return selected_slot + 5;
		else
			return selected_slot + 1;
	}

	//converts keyboard key or game action into a very simple four way joypad
	private static final int UP = 0, DOWN = 1, LEFT = 2, RIGHT = 3, FIRE = 5;

	//screen animation & input handling
	public static final void onKeyPressed(int key, int game_action)
	{
		// Keypad digits 2, 4, 5, 6 and 8 map to actions, so typing the cheat sequence also sets
		// movement flags.
		int action = keyToAction(key, game_action);

		if (action == UP)
			up = true;
		else if (action == DOWN)
			down = true;
		else if (action == LEFT)
			left = true;
		else if (action == RIGHT)
			right = true;
		else if (action == FIRE)
			applySelect = true;

		//handle cheat mode
		int digit = key - '0';
		// cheatIndex is advanced only when the key is a digit equal to the expected one; any other
		// key, including a wrong digit, restarts matching from the first digit.
		if (digit >= 0 && digit <= 9 && digit == CHEAT_CODE[cheatIndex++] - '0')
		{
			// A full match turns the cheat on, resets matching and recomputes the stage at once,
			// so every type and slot unlocks.
			if (cheatIndex == CHEAT_CODE.length)
			{
				cheatActivated = true;
				cheatIndex = 0;

				updateStage();
				return;
			}
		}
		else
			cheatIndex = 0;
	}

	/**
	 * Keypad digits win over game actions, and a game action is checked only when the key is none
	 * of those digits; -1 means no action.
	 */
	private static int keyToAction(int key, int game_action)
	{
		int action = -1;

		//keypad
		if (key == '2')
			action = UP;
		else if (key == '8')
			action = DOWN;
		else if (key == '4')
			action = LEFT;
		else if (key == '6')
			action = RIGHT;
		else if (key == '5')
			action = FIRE;

		//game actions
		else if (game_action == Canvas.UP)
			action = UP;
		else if (game_action == Canvas.DOWN)
			action = DOWN;
		else if (game_action == Canvas.LEFT)
			action = LEFT;
		else if (game_action == Canvas.RIGHT)
			action = RIGHT;
		else if (game_action == Canvas.FIRE)
			action = FIRE;

		return action;
	}

	private static void clearKeys()
	{
		up = false;
		down = false;
		left = false;
		right = false;
		applySelect = false;
	}

	/**
	 * Polled by the caller to learn that the player confirmed a building type.
	 */
	public static final boolean isReady()
	{
		return isReady;
	}

	/**
	 * Advances all timers by delta, consumes the latched input once, and selects the hint page;
	 * hints_delta drives only the hint scrolling.
	 */
	public static final void update(int delta, int hints_delta)
	{
		// Stops decreasing once below zero, so an idle timer stays slightly negative.
		if (moveTimer >= 0)
			moveTimer -= delta;

		//blinking of the changing cash digits
		if (digitsTimer >= 0)
		{
			// While digits change, each one blinks for 300 units in turn; after the last one, the
			// 1199 tail makes the whole number flash in paint.
			digitsTimer -= delta;

			if (changed_digits > 0)
			{
				// 0 or 2 becomes 1 and 1 becomes 2, so the frame alternates between 1 and 2.
				digitFrame = digitFrame % 2 + 1;

				if (digitsTimer < 0)
				{
					changed_digits--;

					if (changed_digits > 0)
						digitsTimer = 300;
					else
						digitsTimer = 1199;
				}
			}
		}
		// delta >> 4 divides by 16: delta 50 adds 3, and the value wraps at 68.
		roadAnimOffset += delta >> 4;
		roadAnimOffset %= 68;

		// The slot blink runs only while the type panel is shown.
		if (mode == 0)
		{
			blinkTimer += delta;
			blinkTimer %= 500;
		}
		highlightTimer += delta;
		highlightTimer %= 800;

		//message handling
		if (!message_pending && !messagesShown[1])
		{
			// Intro messages come first, in index order, each only while no other message is open.
			House.showMessage(Resources.getString(37), null, null);
			messagesShown[1] = true;
			message_pending = true;
		}
		// Each check needs message_pending to be false, so a message due later in this list waits
		// until the open one is closed.
		if (!message_pending && !messagesShown[2])
		{
			House.showMessage(Resources.getString(38), null, null);
			messagesShown[2] = true;
			message_pending = true;
		}
		// Stage 1 uses flag 5, which is 4 + stage, the same slot as the rule below uses for higher
		// stages.
		if (!message_pending && !messagesShown[5] && stage == 1)
		{
			House.showMessage(Resources.format(41, new String[]{"" + STAGE_THRESHOLDS[stage]}), null, null);
			messagesShown[5] = true;
			message_pending = true;
		}
		// Stages 2 to 19 use flags 6 to 23. Stages 5, 17 and 19 have their own text, and every
		// other stage uses the general text with its threshold filled in.
		if (!message_pending && !messagesShown[4 + stage] && stage > 1 && stage < 20)
		{
			int intro_text_id;

			switch (stage)
			{
				case 5:
					intro_text_id = 58;
				break;

				case 17:
					intro_text_id = 59;
				break;

				case 19:
					intro_text_id = 60;
				break;

				default:
					intro_text_id = 43;
				break;
			}

			House.showMessage(Resources.format(intro_text_id, new String[]{"" + STAGE_THRESHOLDS[stage]}), null, null);
			messagesShown[4 + stage] = true;
			message_pending = true;
		}
		// The final stage has its own message under flag 43.
		if (!message_pending && !messagesShown[43] && stage == 20)
		{
			House.showMessage(Resources.getString(52), null, null);
			messagesShown[43] = true;
			message_pending = true;
		}
		// Rank 1 uses flag 24 and the first rank picture.
		if (!message_pending && !messagesShown[24] && rank == 1)
		{
			House.showMessage(Resources.getString(45), null, rankImages[0]);
			messagesShown[24] = true;
			message_pending = true;
		}
		// Ranks 2 to 9 use flags 25 to 32 and show the previous and the new rank name.
		if (!message_pending && !messagesShown[23 + rank] && rank > 1)
		{
			House.showMessage(Resources.format(44, new String[]{rankNames[rank - 1], rankNames[rank]}), null, rankImages[rank - 1]);
			messagesShown[23 + rank] = true;
			message_pending = true;
		}
		// Flag 33 is the stage 2 hint; unlock texts start at 34 because unlockedBuildings is at
		// least 1 there.
		if (!message_pending && !messagesShown[33] && stage == 2)
		{
			House.showMessage(Resources.getString(42), null, null);
			messagesShown[33] = true;
			message_pending = true;
		}
		// Waits while a building is landing, so the animation is not interrupted by a modal.
		if (!message_pending && !messagesShown[33 + unlockedBuildings] && unlockedBuildings > 0
		 && !house_has_landed)
		{
			House.showMessage(districtMessages[unlockedBuildings - 1], null, null);
			messagesShown[33 + unlockedBuildings] = true;
			message_pending = true;
		}
		// Shown right after the first unlock message, flag 34, has been shown.
		if (!message_pending && !messagesShown[37] && messagesShown[34])
		{
			House.showMessage(Resources.getString(48), null, null);
			messagesShown[37] = true;
			message_pending = true;
		}
		// Slot rewards 0 to 3 use flags 39 to 42 and the slot names from index 4 up.
		if (!message_pending && !messagesShown[39 + last_available_slot] && last_available_slot >= 0
		 && !house_has_landed)
		{
			House.showMessage(Resources.format(51, new String[]{slotNames[4 + last_available_slot]}), null, null);
			messagesShown[39 + last_available_slot] = true;
			message_pending = true;
		}
		// Flag 44 opens once the city is full, and flag 45 follows once 44 has been shown.
		if (!message_pending && !messagesShown[44] && cityFull)
		{
			House.showMessage(Resources.format(53, new String[]{rankNames[rank]}), null, null);
			messagesShown[44] = true;
			message_pending = true;
		}
		if (!message_pending && !messagesShown[45] && messagesShown[44])
		{
			House.showMessage(Resources.format(54, new String[]{"" + STAGE_THRESHOLDS[20]}), null, null);
			messagesShown[45] = true;
			message_pending = true;
		}

		//little help message
		if (GameStorage.reportsStats && !message_pending && cityFull && tutorial_step >= 6 && selected_option == 1)
		{
			// Offers two options. Resetting tutorial_step to 0 means six further arrivals, or the
			// city newly becoming full, are needed before it asks again.
			House.showMessage(Resources.getString(97), new String[]{Resources.getString(9), Resources.getString(10)}, null);
			tutorial_step = 0;
			helpAsked = true;
			message_pending = true;
		}

		//opening of the selected slot
		if (openTimer >= 0)
		{
			// On expiry the caller is released and the keys are cleared, so the confirming press
			// does not carry over.
			openTimer -= delta;

			if (openTimer < 0)
			{
				isReady = true;
				clearKeys();
			}
		}

		// In placement mode, the slide-in runs first and the bobbing starts after it, wrapping
		// every 2000.
		if (mode == 1)
		{
			if (cursorDelay >= 0)
				cursorDelay -= delta;
			else
			{
				cursorBobTimer += delta;
				cursorBobTimer %= 2000;
			}
		}

		// Mode returns to 0 once 750 of the 1500 have passed, so the dock slides out in the first
		// half and the type panel slides in during the second.
		if (leaveTimer >= 0)
		{
			leaveTimer -= delta;

			if (mode == 1 && leaveTimer < 750)
				mode = 0;
		}

		// The landing sequence pauses while a message is open.
		if (house_has_landed && !message_pending)
		{
			placeTimer -= delta;

			// For a cell drop, the offset shrinks linearly: previousCash 100, cash 160 and
			// placeTimer 1500 give -60 * 1500 / 3000 = -30, so the bar shows 130.
			if (cursorX >= 0)
			{
				cashAnimOffset = 0;
				if (placeTimer > 0)
					cashAnimOffset = (previousCash - cash) * placeTimer / 3000;
			}

			//store the building once the animation is over
			if (placeTimer < 0 && house_can_be_built && cursorX >= 0)
			{
				// Cell (x 2, y 3) occupies indexes 51 to 53 of cityGrid.
				cityGrid[(cursorY * 5 + cursorX) * 3 + 0] = buildingType;
				cityGrid[(cursorY * 5 + cursorX) * 3 + 1] = pendingValue;
				cityGrid[(cursorY * 5 + cursorX) * 3 + 2] = pendingRotation;

				// The grid is saved before updateStage, so the record holds the new building even
				// when the stage changes.
				saveState();

				//apply the grid changes
				updateStage();

				// A discard (cursorX < 0) skips the store branch and goes directly to the
				// finishing branch below.
				house_can_be_built = false;
			}
			else if (placeTimer < 0)
			{
				if (cursorX >= 0)
				{
					// Only a cell drop counts as an arrival for the caller and for the tutorial
					// counter.
					buildingArrived = true;

					if (GameStorage.reportsStats)
						tutorial_step++;

					//refresh the allowed levels
					recalcLevels();
				}

				if (!messagesShown[4])
				{
					House.showMessage(Resources.getString(40), null, null);
					messagesShown[4] = true;
					message_pending = true;
				}

				if (GameStorage.reportsStats)
				{
					// Integer steps in order: with pendingValue 150, buildingType 2 and a price of
					// 100, 6 * 100 / 5 = 120, then 200 * 150 / 120 = 250, then 250 * 2 / 4 = 125.
					lastPayment = 200 * pendingValue / (6 * House.buildingPrices[buildingType - 1] / 5) * buildingType / 4;
					statsDirty = true;
				}

				// Ends the landing and starts the 1500-unit slide back to the type panel.
				house_has_landed = false;
				leaveTimer = 1500;
				house_can_be_built = true;
			}
		}

		//handle possible interaction with a displayed message
		if (message_pending)
		{
			// Up passes -1 to the message; down and fire close it only when House.handleMessageKey
			// returns true, and the flag that was shown is saved then.
			if (up)
				House.handleMessageKey(-1);
			else if (down)
			{
				if (House.handleMessageKey(1))
				{
					message_pending = false;
					saveState();
				}
			}
			else if (applySelect && House.handleMessageKey(0))
			{
				message_pending = false;

				saveState();

				// Closing the help question with option 0 raises rewardReady for the caller.
				if (GameStorage.reportsStats && helpAsked)
				{
					helpAsked = false;

					//confirmed help
					if (House.getSelectedOption() == 0)
						rewardReady = true;
				}
			}
		}
		//building type selection
		else if (mode == 0)
		{
			// Selection is locked while the panel opens or slides.
			if (openTimer < 0 && leaveTimer < 0)
			{
				if (up)
				{
					if (selected_slot > 0)
						selected_slot--;
				}
				else if (down)
				{
					if (selected_slot < 3)
						selected_slot++;
				}
				else if (applySelect && (selected_slot <= unlockedBuildings && selected_slot <= maxLevel || cheatActivated))
				{
					openTimer = 500;
				}
			}
		}
		//building placement
		else if (cursorDelay < 0 && !house_has_landed && leaveTimer < 0)
		{
			if (up)
			{
				// Up is ignored on the discard spot, which has no row above it.
				if (cursorX >= 0 && cursorY > 0)
				{
					cursorY--;
					moveDx = 0;
					// 17 is the cell pitch; the drawn offset starts one cell back and shrinks to
					// zero over 150.
					moveDy = 17;
					moveTimer = 150;
				}
			}
			else if (down)
			{
				if (cursorY < 4)
				{
					cursorY++;
					moveDx = 0;
					moveDy = -17;
					moveTimer = 150;
				}
			}
			else if (left)
			{
				if (cursorX > 0)
				{
					cursorX--;
					moveDx = 17;
					moveDy = 0;
					moveTimer = 150;
				}
				//leave the map towards the discard place
				else if (cursorX == 0)
				{
					// Offset from the discard spot back to the left cell: dx is 27, and from row 2
					// dy is 15 + 34 - 81 = -32.
					moveDx = 5 + cursorX * 17 + 22;
					moveDy = 15 + cursorY * 17 - 81;
					cursorX--;
					cursorY = 4;
					moveTimer = 150;
				}
			}
			else if (right)
			{
				//come back from the discard place
				if (cursorX < 0)
				{
					cursorX++;
					// After the increment cursorX is 0 and cursorY is 4, so dx is -27 and dy is 81
					// - 83 = -2, the step from the discard spot to the bottom-left cell.
					moveDx = -22 - (5 + cursorX * 17);
					moveDy = 81 - (15 + cursorY * 17);
					moveTimer = 150;
				}
				else if (cursorX < 4)
				{
					cursorX++;
					moveDx = -17;
					moveDy = 0;
					moveTimer = 150;
				}
			}
			else if (applySelect && (cursorX < 0 || cityLevels[cursorY * 5 + cursorX] >= buildingType - 1 || cheatActivated))
			{
				house_has_landed = true;
				showTargetBuilding = false;
				// The 3000 units split into 750-unit phases that paint uses for the drop, crash
				// and dump frames.
				placeTimer = 3000;

				if (cursorX >= 0)
				{
					// The value of the building on the cell, 0 if empty, is swapped for the new
					// one: cash 500, old 80 and new 150 give 570 and an offset of -70.
					previousCash = cash;
					cash -= cityGrid[(cursorY * 5 + cursorX) * 3 + 1];
					cash += pendingValue;
					cashAnimOffset = previousCash - cash;
					changedDigitsImage = cashDigitsImage;

					// The result text reports the gain, the loss or no change.
					int hints_width = GameMIDlet.screenWidth - 12;
					if (cash > previousCash)
					{
						hintsResult = House.wrapText(Resources.format(67, new String[]{"" + (cash - previousCash)}), font, hints_width);
					}
					else if (cash < previousCash)
					{
						hintsResult = House.wrapText(Resources.format(69, new String[]{"" + (previousCash - cash)}), font, hints_width);
						changedDigitsImage = lossDigitsImage;
					}
					else
						hintsResult = House.wrapText(Resources.getString(68), font, hints_width);

					//number of cash digits that changed
					changed_digits = 0;
					// The digits are counted from the right; for example 995 to 1005 changes the
					// thousands and gives 4.
					if (cash / 10000 != previousCash / 10000)
						changed_digits = 5;
					else if (cash / 1000 != previousCash / 1000)
						changed_digits = 4;
					else if (cash / 100 != previousCash / 100)
						changed_digits = 3;
					else if (cash / 10 != previousCash / 10)
						changed_digits = 2;
					else if (cash != previousCash)
						changed_digits = 1;
					// Starts the per-digit blinking from the rightmost changed digit.
					if (changed_digits > 0)
						digitsTimer = 300;

					// The old type is cleared now, so paint stops drawing it under the falling
					// building; the store at the end of the landing overwrites all three fields.
					replacingBuilding = cityGrid[(cursorY * 5 + cursorX) * 3 + 0] != 0;
					cityGrid[(cursorY * 5 + cursorX) * 3 + 0] = 0;
				}
			}
		}

		// Input is consumed here whether or not it was used.
		clearKeys();

		String[] last_hints_by_category = hints_by_category;

		//select the hints list
		if (mode == 0)
		{
			// In the type panel, a reward slot shows its description first, then an unlocked type
			// shows its teaching text, and otherwise the unlock cost is shown.
			if (selected_slot <= last_available_slot)
				hints_by_category = hints_by_set[4 + selected_slot];
			else if (selected_slot <= unlockedBuildings)
				hints_by_category = hints_by_set[selected_slot];
			else
				hints_by_category = hints_by_set[8 + selected_slot];
		}
		else if (cursorX < 0)
			hints_by_category = hintsDiscard;
		else if (!house_has_landed && leaveTimer < 0)
		{
			// Over a cell, the hint tells whether the held type may be built there; during a
			// landing or the slide back the result text is shown.
			if (cityLevels[cursorY * 5 + cursorX] < buildingType - 1)
				hints_by_category = hintsCannotBuild;
			else
				hints_by_category = hintsCanBuild;
		}
		else
			hints_by_category = hintsResult;

		hintsScrollTimer -= hints_delta;

		//restart the scrolling if new hints are set
		if (!hints_by_category.equals(last_hints_by_category))
		{
			// Arrays compare by reference, so only switching to another array restarts the scroll.
			hintsScrollTimer = 2000;
			current_hints_scroll_index = 0;
		}

		//make the hints text scroll on the screen if needed (more than one screen long)
		if (hintsScrollTimer < 0 && hints_by_category.length > visibleHintLines)
		{
			// Pages by visibleHintLines: with 5 lines and 2 visible, the index goes 0, 2, 4, then
			// back to 0.
			hintsScrollTimer = 2000;
			current_hints_scroll_index += visibleHintLines;

			//reset scrolling index at the end
			if (current_hints_scroll_index >= hints_by_category.length)
				current_hints_scroll_index = 0;
		}
	}

	/**
	 * Draws back to front: sky, top bar, cash, value boxes, hint panel, map, traffic, buildings,
	 * held building, type panel and the open message.
	 */
	public static final void paint(Graphics g, boolean has_focus)
	{
		//painting the background sky
		int sky_bottom = GameMIDlet.screenHeight - 22;
		// Each row interpolates from the start color by the change values; with a height of 208
		// the sky ends at 186, and row 99 gets red 187 - 70 * 86 / 173 = 153.
		for (int y = 13; y <= sky_bottom; y++)
		{
			g.setColor(SKY_GRADIENT[0] + SKY_GRADIENT[3] * (y - 13) / (sky_bottom - 13),
						SKY_GRADIENT[1] + SKY_GRADIENT[4] * (y - 13) / (sky_bottom - 13),
						SKY_GRADIENT[2] + SKY_GRADIENT[5] * (y - 13) / (sky_bottom - 13));
			g.drawLine(0, y, GameMIDlet.screenWidth, y);
		}

		//top bar
		int bar_y = 0;
		for (int a = 0; a < 5; a++)
		{
			g.setColor(TOP_BAR_COLORS[a]);
			if (a == 0)
			{
				g.fillRect(3, bar_y, GameMIDlet.screenWidth - 6, 11);
				bar_y += 11;
			}
			else
			{
				g.drawLine(3, bar_y, GameMIDlet.screenWidth - 3, bar_y);
				bar_y++;
			}
		}

		//progress towards the next stage
		int progress_width = GameMIDlet.screenWidth - 6;
		// The bar fills between the current and the next threshold: stage 2 (150 to 250) with cash
		// 200 and a width of 170 gives 50 * 170 / 100 = 85; at the last stage it spans the full
		// width.
		if (stage < STAGE_THRESHOLDS.length - 1)
		{
			int stage_start = STAGE_THRESHOLDS[stage];
			int stage_end = STAGE_THRESHOLDS[stage + 1];
			progress_width = (cash + cashAnimOffset - stage_start) * progress_width / (stage_end - stage_start);
		}
		g.setColor(-8681315);
		g.drawLine(3, 12, 3 + progress_width, 12);
		// Clipped 3-pixel strips of borderImage form the left and right edges; the right edge
		// shows columns 3 to 5 of the image.
		g.setClip(0, 0, 3, borderImage.getHeight());
		g.drawImage(borderImage, 0, 0, 20);
		g.setClip(GameMIDlet.screenWidth - 3, 0, 3, borderImage.getHeight());
		g.drawImage(borderImage, GameMIDlet.screenWidth - 3 - 3, 0, 20);
		g.setClip(3, 1, 9, iconsImage.getHeight());
		g.drawImage(iconsImage, 3, 1, 20);
		g.setClip(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);

		// ':' minus '0' is 10, so this draws frame 10 of the strip just left of the cash digits
		// while the digits timer runs.
		if (digitsTimer >= 0)
			drawNumber(g, changedDigitsImage, ":", 18, 2, 5, 0, 0, 0);

		//cash digit boxes
		for (int a = 0; a < 6; a++)
		{
			int frame;
			if (a == 5)
				frame = 3;
			else if (5 - a <= changed_digits)
				frame = digitFrame;
			else
				frame = 0;
			g.setClip(19 + a * 8, 0, 8, 11);
			g.drawImage(digitBoxesImage, 19 + (a - frame) * 8, 0, 20);
		}
		Image digits_image = cashDigitsImage;
		// Once every digit has finished, the whole number alternates strips every 200 during the
		// tail.
		if (changed_digits == 0 && digitsTimer >= 0 && digitsTimer % 400 < 200)
			digits_image = changedDigitsImage;
		// Padded to 5 digits; first_digit skips the changed_digits rightmost digits, so those
		// positions show only their animated boxes.
		drawNumber(g, digits_image, "" + cash, 58, 2, 5, 8, 5, changed_digits);

		//value boxes of the new and the replaced building
		int outer_color = -15987959;
		int inner_color = -15922164;
		int icon_offset = -9;
		int target_building = 0;
		// The building under the cursor feeds the right box; the discard spot leaves it at 0.
		if (cursorX >= 0 && showTargetBuilding)
			target_building = cityGrid[(cursorY * 5 + cursorX) * 3 + 0];
		if (mode == 0 || leaveTimer >= 0)
		{
			outer_color = -4194281;
			inner_color = -2024952;
			icon_offset -= 7;
		}
		// The left box is for the held building and the right one for the building it would
		// replace.
		int box_x = GameMIDlet.screenWidth - 60;
		g.setClip(box_x, 1, 7, iconsImage.getHeight());
		g.drawImage(iconsImage, box_x + icon_offset, 1, 20);
		g.setClip(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
		box_x += 9;
		g.setColor(outer_color);
		g.fillRect(box_x, 1, 24, 9);
		g.setColor(inner_color);
		g.fillRect(box_x + 1, 2, 22, 7);
		// An empty target cell keeps the right box in the idle colors.
		if (target_building == 0)
		{
			outer_color = -4194281;
			inner_color = -2024952;
		}
		g.setColor(outer_color);
		g.fillRect(box_x + 24, 1, 24, 9);
		g.setColor(inner_color);
		g.fillRect(box_x + 24 + 1, 2, 22, 7);
		if (mode == 1 && leaveTimer < 0)
		{
			// The dark color fills 7 rows and the light one the top 6, leaving a one-pixel dark
			// line at the bottom.
			g.setColor(BUILDING_COLORS[4 + buildingType - 1]);
			g.fillRect(box_x + 1, 2, 4, 7);
			g.setColor(BUILDING_COLORS[buildingType - 1]);
			g.fillRect(box_x + 1, 2, 4, 6);
			// Small digits padded to 4 and right-aligned at the box's right edge.
			drawNumber(g, smallDigitsImage, "" + pendingValue, box_x + 22, 2, 5, 4, 1, 0);
			if (target_building > 0)
			{
				g.setColor(BUILDING_COLORS[4 + target_building - 1]);
				g.fillRect(box_x + 24 + 1, 2, 4, 7);
				g.setColor(BUILDING_COLORS[target_building - 1]);
				g.fillRect(box_x + 24 + 1, 2, 4, 6);
				int target_value = cityGrid[(cursorY * 5 + cursorX) * 3 + 1];
				drawNumber(g, smallDigitsImage, "" + target_value, box_x + 22 + 24, 2, 5, 4, 1, 0);
			}
		}

		//hints panel
		int panel_y = GameMIDlet.screenHeight - 23;
		g.setColor(-14730657);
		g.drawLine(3, panel_y, GameMIDlet.screenWidth - 3, panel_y);
		g.setColor(-12683842);
		g.drawLine(3, panel_y + 1, GameMIDlet.screenWidth - 3, panel_y + 1);
		g.setColor(-1);
		g.fillRect(3, panel_y + 2, GameMIDlet.screenWidth - 6, 21);
		g.setClip(0, panel_y, 3, borderImage.getHeight());
		g.drawImage(borderImage, -6, panel_y, 20);
		g.setClip(GameMIDlet.screenWidth - 3, panel_y, 3, borderImage.getHeight());
		g.drawImage(borderImage, GameMIDlet.screenWidth - 12, panel_y, 20);
		g.setClip(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
		int text_y = panel_y + 3;
		g.setColor(-2024952);
		// Only the lines of the current page are drawn, stopping at the end of the array.
		for (int a = current_hints_scroll_index; a < current_hints_scroll_index + visibleHintLines && a < hints_by_category.length; a++)
		{
			font.drawString(g, hints_by_category[a], 6, text_y, 20);
			text_y += font.getHeight();
		}

		//progress of the panel sliding out and back
		int leave_progress = 0;
		// leaveTimer 1500 down to 0 gives progress 0 up to 750 and back to 0; leaveTimer 1200
		// gives 750 - 450 = 300.
		if (leaveTimer >= 0)
		{
			int fold = leaveTimer - 750;
			if (fold > 0)
				fold = -fold;
			leave_progress = fold + 750;
		}

		// Centers the 88-pixel map to the right of 26 reserved pixels: a width of 176 gives (62 >>
		// 1) + 26 = 57. >> binds more loosely than + and -.
		int grid_x = (GameMIDlet.screenWidth - 19 - 7 - 88 >> 1) + 19 + 7;
		int grid_y = 15 + (GameMIDlet.screenHeight - 15 - 23 - 88 + 1 >> 1);
		// At full progress the dock moves to x = -2 * its width, fully off screen.
		if (mode == 1)
		{
			int slide = 0;
			if (leaveTimer >= 0)
				slide = -(grid_x - 27 + (dockImage.getWidth() << 1)) * leave_progress / 750;
			g.drawImage(dockImage, grid_x - 27 + slide, grid_y + 65, 20);
		}

		//city map
		g.setColor(-1);
		g.fillRect(grid_x, grid_y, 88, 88);
		g.setColor(-985094);
		g.fillRect(grid_x + 1, grid_y + 1, 86, 86);
		// The pulse color follows the selected slot in the panel and the held type while placing.
		int level = selected_slot;
		if (mode == 1)
			level = buildingType - 1;
		int red_from = HIGHLIGHT_COLORS[level] >> 16 & 0xff;
		int green_from = HIGHLIGHT_COLORS[level] >> 8 & 0xff;
		int blue_from = HIGHLIGHT_COLORS[level] & 0xff;
		int red_to = HIGHLIGHT_COLORS[level + 4] >> 16 & 0xff;
		int green_to = HIGHLIGHT_COLORS[level + 4] >> 8 & 0xff;
		int blue_to = HIGHLIGHT_COLORS[level + 4] & 0xff;
		// A triangle wave: pulse_level rises from 0 to 400 and falls back over each 800.
		int pulse = highlightTimer - 400;
		if (pulse > 0)
			pulse = -pulse;
		int pulse_level = pulse + 400;
		// + binds before << and << before |, so each channel is interpolated first and then
		// packed.
		int highlight = red_from + (red_to - red_from) * pulse_level / 400 << 16 | green_from + (green_to - green_from) * pulse_level / 400 << 8
				| blue_from + (blue_to - blue_from) * pulse_level / 400;
		for (int row = 0; row < 5; row++)
		{
			for (int col = 0; col < 5; col++)
			{
				int border = CELL_COLORS[unlockedBuildings];
				int frame = CELL_FRAME_COLORS[unlockedBuildings];
				//highlight the cells where the building can be placed
				if (cityLevels[row * 5 + col] >= level && !house_has_landed && leaveTimer < 0 && selected_slot <= unlockedBuildings && (cursorDelay < 0 || mode != 1))
				{
					border = highlight;
					frame = highlight;
				}
				g.setColor(border);
				// 5 cells at a 17-pixel pitch plus the 3-pixel margin fill the 88-pixel map.
				g.fillRect(grid_x + 3 + col * 17, grid_y + 3 + row * 17, 14, 14);
				g.setColor(frame);
				g.fillRect(grid_x + 3 + 1 + col * 17, grid_y + 3 + 1 + row * 17, 12, 12);
				g.setColor(CELL_COLORS[unlockedBuildings]);
				g.fillRect(grid_x + 3 + 2 + col * 17, grid_y + 3 + 2 + row * 17, 10, 10);
			}
		}

		//streets between the cells
		g.setStrokeStyle(Graphics.DOTTED);
		g.setColor(-985094);
		for (int a = 0; a < 4; a++)
		{
			// Each street runs in the middle of the 3-pixel gap right of a cell.
			int line_x = grid_x + 3 + 14 + 1 + a * 17;
			g.drawLine(line_x, grid_y + 3 + 1, line_x, grid_y + 88 - 3 - 2);
		}
		for (int a = 0; a < 4; a++)
		{
			int line_y = grid_y + 3 + 14 + 1 + a * 17;
			g.drawLine(grid_x + 3 + 1, line_y, grid_x + 88 - 3 - 2, line_y);
		}
		g.setStrokeStyle(Graphics.SOLID);

		//moving traffic on the roads between built cells
		g.setColor(-4861485);
		// 22 * roadAnimOffset >> 8 stays between 0 and 5, just under the dash spacing of 6.
		int road_shift = 22 * roadAnimOffset >> 8;
		for (int a = 0; a < 4; a++)
		{
			// Two lanes run in opposite directions, one pixel on each side of the street. For -1
			// entries, end_y falls above start_y, so neither loop draws.
			int start_y = grid_y + 3 + roads[a * 2 + 0] * 17;
			int end_y = grid_y + 3 + roads[a * 2 + 1] * 17 - 3 - 1;
			int road_x = grid_x + 3 + 14 + 1 + a * 17;
			for (int y = start_y + road_shift; y < end_y; y += 6)
				g.drawLine(road_x - 1, y, road_x - 1, y + 1);
			for (int y = end_y - road_shift; y > start_y; y -= 6)
				g.drawLine(road_x + 1, y, road_x + 1, y + 1);
		}
		for (int a = 0; a < 4; a++)
		{
			int start_x = grid_x + 3 + roads[8 + a * 2 + 0] * 17;
			int end_x = grid_x + 3 + roads[8 + a * 2 + 1] * 17 - 3 - 1;
			int road_y = grid_y + 3 + 14 + 1 + a * 17;
			for (int x = start_x + road_shift; x < end_x; x += 6)
				g.drawLine(x, road_y + 1, x + 1, road_y + 1);
			for (int x = end_x - road_shift; x > start_x; x -= 6)
				g.drawLine(x, road_y - 1, x + 1, road_y - 1);
		}

		//buildings
		for (int a = 0; a < 25; a++)
		{
			// Rotation selects one of four frames in the type's strip.
			int type = cityGrid[a * 3 + 0];
			int rotation = cityGrid[a * 3 + 2];
			if (type != 0)
			{
				int building_x = grid_x + 5 + a % 5 * 17;
				// Buildings stand on the bottom edge of their cell and extend upward.
				int building_y = grid_y + 15 + a / 5 * 17 - buildingImages[type - 1].getHeight();
				g.setClip(building_x, building_y, buildingImages[type - 1].getWidth() / 4, buildingImages[type - 1].getHeight());
				g.drawImage(buildingImages[type - 1], building_x - rotation * (buildingImages[type - 1].getWidth() / 4), building_y, 20);
			}
		}
		g.setClip(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);

		//building held by the cursor
		if (mode == 1 && leaveTimer < 0)
		{
			int cursor_x;
			int cursor_y;
			if (cursorX >= 0)
			{
				cursor_x = grid_x + 5 + cursorX * 17;
				cursor_y = grid_y + 15 + cursorY * 17;
			}
			else
			{
				// The discard spot sits left of the map over the dock.
				cursor_x = grid_x - 27 + 5;
				cursor_y = grid_y + 65 + 16;
			}
			if (house_has_landed)
			{
				// During the first 750 of a landing, the cell drop moves down-left from 5 pixels
				// up-right of the cell to the cell itself.
				int anim = placeTimer - 2250;
				if (anim > 0 && cursorX >= 0)
				{
					cursor_x += 5 * anim / 750;
					cursor_y += -5 * anim / 750;
				}
				if (cursorX >= 0)
				{
					int frame;
					// Replacing plays crash frames 0 to 5 during the drop; an empty cell plays
					// frames 2 to 5 in the next 750 units after it.
					if (replacingBuilding)
						frame = 5 - 6 * anim / 750;
					else
					{
						anim = placeTimer - 1500;
						frame = 5 - 4 * anim / 750;
					}
					if (anim >= 0 && anim < 750)
					{
						g.setClip(cursor_x - 6, cursor_y - 16, crashImage.getWidth() / 6, crashImage.getHeight());
						g.drawImage(crashImage, cursor_x - 6 - frame * (crashImage.getWidth() / 6), cursor_y - 16, 20);
					}
				}
				else if (anim >= 0 && anim < 750)
				{
					// A discard plays dump frames 0 to 5 during the first 750.
					int frame = 5 - 6 * anim / 750;
					g.setClip(cursor_x - 7, cursor_y - 18, dumpImage.getWidth() / 6, dumpImage.getHeight());
					g.drawImage(dumpImage, cursor_x - 7 - frame * (dumpImage.getWidth() / 6), cursor_y - 18, 20);
				}
			}
			else
			{
				// The idle offset adds the slide-in and then the bob; 2 * 1000 / 1001 is 1, so the
				// bob moves the building by at most one pixel.
				cursor_x += 5;
				cursor_y -= 5;
				if (cursorDelay >= 0)
				{
					cursor_x += 12 * cursorDelay / 700;
					cursor_y += -12 * cursorDelay / 700;
				}
				else
				{
					int bob = cursorBobTimer - 1000;
					if (bob > 0)
						bob = -bob;
					int bob_level = bob + 1000;
					cursor_x += -2 * bob_level / 1001;
					cursor_y += 2 * bob_level / 1001;
				}
				if (moveTimer > 0)
				{
					cursor_x += moveDx * moveTimer / 150;
					cursor_y += moveDy * moveTimer / 150;
				}
				if (cursorDelay < 0)
				{
					// Frame 4 of the marker strip marks the cursor once the slide-in is over.
					g.setClip(cursor_x - 2, cursor_y - 21, buildingImages[4].getWidth() / 5, buildingImages[4].getHeight());
					g.drawImage(buildingImages[4], cursor_x - 2 - (buildingImages[4].getWidth() / 5 << 2), cursor_y - 21, 20);
				}
			}
			// After a discard has landed, the held building is no longer drawn, so only the dump
			// animation shows.
			if (!house_has_landed || cursorX >= 0)
			{
				int building_y = cursor_y - buildingImages[buildingType - 1].getHeight();
				g.setClip(cursor_x, building_y, buildingImages[buildingType - 1].getWidth() / 4, buildingImages[buildingType - 1].getHeight());
				g.drawImage(buildingImages[buildingType - 1], cursor_x - pendingRotation * (buildingImages[buildingType - 1].getWidth() / 4), building_y, 20);
			}
			g.setClip(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
		}

		//the building type panel sits left of the map
		grid_x -= 26;
		grid_y += 2;
		if (mode == 0)
		{
			if (leaveTimer >= 0)
				grid_x += -(grid_x + 38) * leave_progress / 750;
			g.setColor(-8556946);
			g.fillRect(grid_x, grid_y, 19, 67);
			g.setColor(-1);
			g.fillRect(grid_x + 1, grid_y + 1, 17, 65);
			for (int slot = 0; slot < 4; slot++)
			{
				int slot_x = grid_x + 2;
				// Slots are 15-pixel squares on a 16-pixel pitch.
				int slot_y = grid_y + 2 + slot * 16;
				g.setColor(-2956054);
				if (slot == selected_slot && blinkTimer < 250)
					g.setColor(-4996921);
				g.fillRect(slot_x, slot_y, 15, 15);
				// Unlocked reward slots show an icon at their left edge.
				if (slot <= last_available_slot)
				{
					g.setClip(slot_x - 6, slot_y + 7, 7, iconsImage.getHeight());
					g.drawImage(iconsImage, slot_x - 6 - 9 - 14, slot_y + 7, 20);
				}
				if (slot <= unlockedBuildings)
				{
					slot_x += 2;
					slot_y += 13;
					if (slot == selected_slot)
					{
						// The marker and building sit 2 pixels up and right, except during the
						// first 250 of the opening timer, which makes the slot look pressed.
						if (openTimer < 250)
						{
							slot_x += 2;
							slot_y -= 2;
						}
						g.setClip(slot_x - 2, slot_y - 21, buildingImages[4].getWidth() / 5, buildingImages[4].getHeight());
						g.drawImage(buildingImages[4], slot_x - 2 - slot * (buildingImages[4].getWidth() / 5), slot_y - 21, 20);
					}
					int building_y = slot_y - buildingImages[slot].getHeight();
					g.setClip(slot_x, building_y, buildingImages[slot].getWidth() / 4, buildingImages[slot].getHeight());
					g.drawImage(buildingImages[slot], slot_x - 3 * (buildingImages[slot].getWidth() / 4), building_y, 20);
				}
				g.setClip(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
			}
		}

		//messages
		if (message_pending)
			House.paintMessage(g);
	}

	//draws a number right aligned at x, one image frame per digit
	private static void drawNumber(Graphics g, Image image, String string, int x, int y, int digit_width, int char_space, int min_digits, int first_digit)
	{
		// Right-aligns the digits at x, each char_space pixels apart, padding with 0 up to
		// min_digits: "123" padded to 5 digits at x 58 draws 3, 2, 1, 0, 0 at clip x 53, 45, 37,
		// 29 and 21.
		char[] digits = string.toCharArray();
		int width = digit_width;
		int height = image.getHeight();

		int length = digits.length;
		if (min_digits > length)
			length = min_digits;

		// Starting from the rightmost character, first_digit characters are skipped along with
		// their positions.
		int char_index = digits.length - 1 - first_digit;

		for (int a = first_digit; a < length; a++)
		{
			int digit = 0;

			if (char_index >= 0)
				digit = digits[char_index] - '0';

			g.setClip(x - a * char_space - width, y, width, height);
			// The strip is shifted left by digit * width, so the clip shows that digit's frame.
			g.drawImage(image, x - a * char_space - width - digit * width, y, 20);
			char_index--;
		}

		g.setClip(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
	}

	private static void updateStage()
	{
		// Thresholds ascend and the last one met wins: cash 420 gives stage 4. When cash is below
		// 0, no threshold is met and the stage keeps its old value.
		for (int a = 0; a < STAGE_THRESHOLDS.length; a++)
			if (cash + cashAnimOffset >= STAGE_THRESHOLDS[a])
				stage = a;

		int previous_unlocked = unlockedBuildings;
		// Type 0 is unlocked at stage 0, so unlockedBuildings is recomputed, downward too; when no
		// slot stage is met, last_available_slot keeps its old value.
		for (int a = 0; a < BUILDING_STAGES.length; a++)
		{
			if (stage >= BUILDING_STAGES[a] || cheatActivated)
				unlockedBuildings = a;

			if (stage >= SLOT_STAGES[a] || cheatActivated)
				last_available_slot = a;
		}

		//auto-select a newly unlocked building type
		if (previous_unlocked != unlockedBuildings)
			selected_slot = unlockedBuildings;

		// Stage 8 gives rank 3, since 7 is at most 8 and the next rank stage, 9, is above it.
		for (int a = 0; a < RANK_STAGES.length; a++)
			if (stage >= RANK_STAGES[a])
				rank = a;
	}

	/**
	 * Gives each cell a level from its four neighbors: 1 with a type 1 neighbor, 2 with types 1
	 * and 2, 3 with types 1, 2 and 3. A cell with left type 2 and top type 1 gets level 2, and
	 * type 4 neighbors are ignored. It also sets cityFull and the traffic spans.
	 */
	private static void recalcLevels()
	{
		int[] neighboringBuildings = new int[4];
		//set to true if a building of the corresponding type is a direct neighbor
		boolean[] found_types = new boolean[3];
		maxLevel = 0;
		boolean was_full = cityFull;
		cityFull = true;

		for (int a = 0; a < 5; a++)
		{
			for (int b = 0; b < 5; b++)
			{
				for (int c = 0; c < neighboringBuildings.length; c++)
					neighboringBuildings[c] = 0;
				for (int c = 0; c < found_types.length; c++)
					found_types[c] = false;

				//left building
				if (b - 1 >= 0)
					neighboringBuildings[0] = cityGrid[(a * 5 + (b - 1)) * 3 + 0];
				//right building
				if (b + 1 < 5)
					neighboringBuildings[1] = cityGrid[(a * 5 + (b + 1)) * 3 + 0];
				//up building
				if (a - 1 >= 0)
					neighboringBuildings[2] = cityGrid[((a - 1) * 5 + b) * 3 + 0];
				//down building
				if (a + 1 < 5)
					neighboringBuildings[3] = cityGrid[((a + 1) * 5 + b) * 3 + 0];

				for (int c = 0; c < neighboringBuildings.length; c++)
					if (neighboringBuildings[c] > 0 && neighboringBuildings[c] < 4)
						found_types[neighboringBuildings[c] - 1] = true;

				int level_index = 0;
				if (found_types[0] && found_types[1] && found_types[2])
					level_index = 3;
				else if (found_types[0] && found_types[1])
					level_index = 2;
				else if (found_types[0])
					level_index = 1;

				cityLevels[a * 5 + b] = level_index;

				if (level_index > maxLevel)
					maxLevel = level_index;

				//is the city saturated ?
				if (cityGrid[(a * 5 + b) * 3 + 0] == 0)
					cityFull = false;
			}
		}

		//the city just became full, so another help message may be shown
		if (!was_full && cityFull)
			tutorial_step = 6;

		//vertical roads between two neighboring columns of buildings
		for (int a = 0; a < 4; a++)
		{
			// Gap a lies between columns a and a+1: rows where both sides are built extend the
			// span, so pairs in rows 1 and 3 give 1 to 4, across the unpaired row 2.
			int road_start = -1;
			int road_end = -1;
			for (int b = 0; b < 5; b++)
			{
				int building = cityGrid[(b * 5 + a) * 3 + 0];
				int neighbor = cityGrid[(b * 5 + a + 1) * 3 + 0];

				if (building > 0 && neighbor > 0)
				{
					if (road_start < 0)
						road_start = b;
					road_end = b + 1;
				}
			}

			roads[a * 2 + 0] = road_start;
			roads[a * 2 + 1] = road_end;
		}

		//do the same, horizontally
		for (int a = 0; a < 4; a++)
		{
			// Gap a lies between rows a and a+1, scanned across the columns.
			int road_start = -1;
			int road_end = -1;
			for (int b = 0; b < 5; b++)
			{
				int building = cityGrid[(a * 5 + b) * 3 + 0];
				int neighbor = cityGrid[((a + 1) * 5 + b) * 3 + 0];

				if (building > 0 && neighbor > 0)
				{
					if (road_start < 0)
						road_start = b;
					road_end = b + 1;
				}
			}

			roads[8 + a * 2 + 0] = road_start;
			roads[8 + a * 2 + 1] = road_end;
		}
	}

	public static final boolean isCheatActivated()
	{
		return cheatActivated;
	}

	/**
	 * The value starts at (buildingType - 1) * 100 plus House.random(buildingType * 100); type 3
	 * gives 200 plus House.random(300).
	 */
	private static void rollPendingValue()
	{
		//randomly pick the rotation and the value according to building type
		pendingRotation = House.random(3);
		pendingValue = (buildingType - 1) * 100 + House.random(buildingType * 100);
	}

	/**
	 * Reads and clears, so each arrival is reported once.
	 */
	public static final boolean consumeArrived()
	{
		boolean arrived = buildingArrived;

		buildingArrived = false;

		return arrived;
	}

	public static final int getCash()
	{
		return cash;
	}

	/**
	 * Reads and clears, so each landing's payment is reported once.
	 */
	public static final boolean consumeStatsDirty()
	{
		boolean was_dirty = statsDirty;

		statsDirty = false;

		return was_dirty;
	}

	public static final int getLastPayment()
	{
		return lastPayment;
	}

	/**
	 * Reads and clears, so an accepted help offer is reported once.
	 */
	public static final boolean consumeRewardReady()
	{
		boolean reward_ready = rewardReady;

		rewardReady = false;

		return reward_ready;
	}

	public static final void setSelectedOption(int selectedOption)
	{
		selected_option = selectedOption;
	}

	/**
	 * Also drops rankNames and districtMessages, which loadImages built, so loadImages must run
	 * again before paint or any rank or unlock message.
	 */
	public static final void releaseImages()
	{
		borderImage = null;
		iconsImage = null;
		digitBoxesImage = null;
		dockImage = null;
		buildingImages = null;
		crashImage = null;
		dumpImage = null;
		smallDigitsImage = null;
		cashDigitsImage = null;
		lossDigitsImage = null;
		rankImages = null;
		rankNames = null;
		districtMessages = null;
		System.gc();
	}

	/**
	 * Per cell it reads a byte type, an int value and a byte rotation, then 46 flags; the order
	 * must match saveState. Values are added to cash, so callers reset cash first.
	 */
	private static void loadState()
	{
		try
		{
			DataInputStream dataInputStream = GameStorage.openInput("citymode");
			//reading city grid state
			for (int a = 0; a < 25; a++)
			{
				cityGrid[a * 3 + 0] = dataInputStream.readByte();
				cityGrid[a * 3 + 1] = dataInputStream.readInt();
				cityGrid[a * 3 + 2] = dataInputStream.readByte();

				cash += cityGrid[a * 3 + 1];
			}

			for (int a = 0; a < messagesShown.length; a++)
				messagesShown[a] = dataInputStream.readBoolean();

			GameStorage.close();
		}
		catch(Exception e)
		{
		}
	}

	/**
	 * Does nothing while the cheat is on, so progress made with it is never stored. writeByte
	 * keeps only the low 8 bits of type and rotation.
	 */
	private static void saveState()
	{
		if (cheatActivated)
			return;

		try
		{
			DataOutputStream dos = GameStorage.openOutput("citymode");

			//writing city grid state
			for (int a = 0; a < 25; a++)
			{
				dos.writeByte(cityGrid[a * 3 + 0]);
				dos.writeInt(cityGrid[a * 3 + 1]);
				dos.writeByte(cityGrid[a * 3 + 2]);
			}

			//writing messages displayed
			for (int a = 0; a < messagesShown.length; a++)
				dos.writeBoolean(messagesShown[a]);

			GameStorage.close();
		}
		catch(Exception e)
		{
		}
	}
}
