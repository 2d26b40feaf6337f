/*
 * Runs a two-player real-time strategy game on a MIDP canvas, with player 1 driven by built-in
 * rules, together with its menus, text panels, statistics and saved progress. On each frame
 * paintGame asks isStateReady to finish the setup of nextState, lets paintState call the drawer of
 * currentState, runs the simulation steps in a fixed order for the map states, and calls
 * leaveState once a drawer has asked for another state through setCommand or nextState. Menus are
 * interpreted from the byte script in scriptData. Each level runs its own condition and action
 * script from levelData, fed by the events that addCommand records during the frame. The map is
 * the 64 by 64 short array tileFlags, which packs the kind, owner and record index of each cell
 * and points into unitRecords, objectRecords and buildingStates, while playerStats holds
 * per-player counters, stocks and rates. Progress, options and best scores live in saveData and
 * are read and written as record 1 of the record store named Rms.
 */
package CyteVia;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import com.ulysseo.mad.Draw;
import com.ulysseo.mad.Resources;
import com.ulysseo.mad.Screen;

/**
 * The fields are shared between the state setups, the drawers and the simulation steps, so a value
 * is often set in one state and read in another.
 */
public final class GameScreen extends Screen implements CommandListener {
	/**
	 * MIDlet that created the screen; it supplies the version property and is told to quit by menu
	 * command 4.
	 */
	public CyteVia_2 game;
	/**
	 * frameCount at which refreshHints last played its alert sound, so the sound repeats at most
	 * once every 50 frames.
	 */
	public int lastHintTick;
	/**
	 * When set, paintGame draws the left soft key arrow at the bottom left; rightSoftKeyVisible
	 * does the same at the bottom right.
	 */
	boolean leftSoftKeyVisible = false;
	boolean rightSoftKeyVisible = false;
	/**
	 * Best mission scores, one per mission level, read from save offset 33 onward in initGame;
	 * handleMenuAction raises them and writes them back.
	 */
	public int bestScores[];
	public String textLines[];
	/**
	 * Difficulty chosen by menu option B, 0 to 2. setState takes the stocks and computer
	 * parameters from it, and finishLevel adds a third starting unit below 2.
	 */
	public byte difficulty = 0;
	public int fontHeight;
	public int fontBaseline;
	public Font font;
	/**
	 * Scale in 8.8 fixed point that applyTileOrder applies to player 1's deliveries: 256 leaves
	 * them unchanged and 512 doubles them.
	 */
	public int gainScale = 256;
	/**
	 * woodCell, goldCell and stoneCell cache the packed cell (x << 8 | y) of the last resource of
	 * kind 1, 2 and 3 found by findNearestTile; -1, as setState leaves them, means none.
	 */
	public short woodCell;
	public short goldCell;
	public short stoneCell;
	/**
	 * Per player 26 units of 8 shorts: 0 position (x << 8 | y), 1 previous position, 2
	 * destination, 3 type plus step error in the high byte, 4 health in the low byte with flags
	 * 0x8000 selected, 0x4000 mirrored, 0x2000 back view and 0x1000 hit flash, 5 target cell, 6
	 * facing plus step cooldown in bits 8 to 11, 7 task in the low nibble, resource kind in bits 4
	 * and 5, and a timer in the high byte.
	 */
	public short[][] unitRecords;
	/**
	 * Per player 22 objects of 4 ints: 0 position, 1 and 3 the class, with bits 8 to 23 of word 3
	 * holding a tower's target and bits 24 to 31 its slot offset, and 2 the state: health in the
	 * low byte, progress in bits 8 to 15, queue count in bits 16 to 23, then 0x10000000 hit flash,
	 * 0x20000000 research, 0x40000000 under construction and 0x80000000 selected.
	 */
	public int[][] objectRecords;
	/**
	 * Per player five tower slots of four shorts, laid out as described at assignTargets.
	 * playerStats[p][48] counts the used slots, and each tower keeps its slot offset in bits 24 to
	 * 31 of word 3.
	 */
	public short[][] buildingStates;
	/**
	 * The 64 by 64 map, indexed x + (y << 6). The low byte is a record index, bits 8 and 9 the
	 * kind (0x100 object, 0x200 unit, 0x300 resource or blocked), bits 10 and 11 the owner, 0x1000
	 * building sight, 0x4000 seen and 0x8000 covered. Resource cells keep their kind in the low
	 * two bits, the amount in bits 2 to 6 and a bar flag in 0x80.
	 */
	public short[] tileFlags;
	/**
	 * Per-player stats: 0 level, 2 units, 3 population limit, 4 objects, 5 to 7 stocks, 8 base
	 * position, 9 to 11 drop sites, 12 tower range, 13 + type attack, 23 + type unit defence, 33 +
	 * class object defence, 46 tower damage, 48 tower slots, 49 queued units, 50 to 52 gains, 53
	 * and 54 the enemy scan, 55 strength, 56 training rate, 57 + slot unit counts, 66 + slot
	 * queues, 75 + slot quotas, 86 to 89 units and objects added and removed, 90 deliveries.
	 */
	public int[][] playerStats;
	/**
	 * State shown now, or 0 while a setup is still running; nextState is the state asked for, and
	 * stateTimer counts the frames its setup has returned false.
	 */
	public int currentState;
	public int nextState;
	public int stateTimer;
	/**
	 * When true, finishLevel places the two start bases and their units at the generator's start
	 * positions; a map preset with a zero seed also sets it.
	 */
	public boolean active;
	/**
	 * Level chosen by menu options G and I; setState takes the script, texts and map preset from
	 * it.
	 */
	public int levelIndex;
	/**
	 * Resource index of the level map, or 0 when the map is only generated.
	 */
	public int mapPreset;
	/**
	 * View offset in pixels, eased toward targetX and targetY by updateView; in state 1 it holds
	 * the minimap coordinates of the cursor cell instead.
	 */
	public int viewX;
	public int viewY;
	public int numericValues[];
	public int screenWidth;
	public int screenHeight;
	/**
	 * Option stored as 0 in the low nibble of save byte 29 while on. While on, the first completed
	 * object of each class opens its help text from resource 76.
	 */
	public boolean animating = true;
	/**
	 * Mission and campaign progress, saved in byte 28 with the campaign in the high nibble and the
	 * mission in the low one; openMenu offers only the levels they unlock.
	 */
	public int missionProgress;
	public int campaignProgress;
	/**
	 * Frames painted since start; drives blinking and the round-robin choices of the simulation
	 * steps.
	 */
	public int frameCount;
	/**
	 * Map size in cells. The arrays are indexed with shifts of 6, so these must stay 64.
	 */
	public int mapWidth = 64;
	public int mapHeight = 64;
	/**
	 * Object class that player 1's computer places next, or -1 when its current build group is
	 * complete.
	 */
	public int pendingBuilding;
	/**
	 * Object or unit id behind each grid slot, filled by populateItems.
	 */
	public int itemIds[];
	public byte bufferB[];
	/**
	 * Frames left to show message and hintBottom at the bottom of the screen; paintGame counts it
	 * down and clears both at 0.
	 */
	public int messageTimer;
	public String message;
	public String hintBottom;
	/**
	 * String table read by layoutText, set by handleMenuAction from its action argument.
	 */
	public int textResource;
	/**
	 * In state 1, the number of minimap rows already drawn; at mapHeight the minimap is complete.
	 */
	public int cursorX;
	/**
	 * Set when stocks or counts shown in the resource bar change; drawGame then passes through
	 * state 8 so the bar is redrawn.
	 */
	public boolean changed;
	public boolean initialized;
	/**
	 * Clip rectangle that paintGame applies to the next state drawer. States and menu items move
	 * it, and clipTop 12 keeps the map below the resource bar.
	 */
	public int clipLeft;
	public int clipRight;
	public int clipTop;
	public int clipBottom;
	public boolean selectionActive;
	/**
	 * Pixel position the view eases toward, derived from centerCol and centerRow by updateView.
	 */
	public int targetX;
	public int targetY;
	/**
	 * Events of the current frame as triples of player, key and value. Script condition 5 reads
	 * them, and runScript empties the list at its end.
	 */
	public int commandQueue[];
	public int commandQueueCount;
	public int lastEventTime;
	/**
	 * Map index of the cell under the cursor, or -1 when it is off the map or a plain blocked
	 * cell.
	 */
	public int cursorCell;
	public byte targetScript[];
	public byte spriteFrames[];
	public int iconSheetOffset;
	/**
	 * Plan chosen by updateGame for player 1: 0 none, 1 defend, 2 attack; it is reset to 0 once
	 * units are dispatched.
	 */
	public int dispatchMode;
	public int selectedUnitType;
	/**
	 * Consecutive frames the same key has been seen; from 5 on, movement keys repeat.
	 */
	public int idleCount;
	/**
	 * Object class being placed while selectionCount is 1.
	 */
	public int buttonFocus;
	/**
	 * Record offset of the single selected object or unit, or -1 when a group of units is
	 * selected.
	 */
	public int defeatFlag;
	public int activeTileX;
	public int activeTileY;
	/**
	 * Strings of the current state: menu labels, text lines, help lines or grid labels. The leave
	 * methods clear them.
	 */
	public String itemLabels[];
	public int hoverTileX;
	public int hoverTileY;
	/**
	 * Frames left for drawSelectionRings; an order or a placement sets it to 8.
	 */
	public int hoverTimer;
	public int highlightedKey;
	/**
	 * cursorCell when the unit card was last shown; once the cursor leaves that cell, updateState
	 * restores the full map height.
	 */
	public int commandIndex;
	public int lineCount;
	public int enemyCount;
	public int rallyBuildingId;
	public int cursorScreenX;
	public int cursorScreenY;
	/**
	 * Columns and rows of isometric tiles drawn by renderMap, derived from the screen size; they
	 * also size the minimap cursor.
	 */
	public int cursorSize;
	public int cursorHeight;
	/**
	 * Player whose records hold the current selection.
	 */
	public int alarmLevel;
	public int maxLineWidth;
	public int attackWave;
	public int textHeight;
	public int positionX;
	public int lastStatsUpdate;
	public int centerGridX;
	/**
	 * Frames since the current menu screen or text state began; it drives staggered fades and
	 * delays input.
	 */
	public int animFrame;
	/**
	 * Graphics of the image most recently created by createFilledImage; drawScene draws the
	 * minimap cells through it.
	 */
	public Graphics canvasGraphics;
	/**
	 * Per unit type sprite data: the frame height at [type] and, from type * 8 + 10, pairs of x
	 * offset and width for each frame.
	 */
	public byte[] iconData;
	/**
	 * Anchor pairs per sprite index: the x and y subtracted from the drawing position.
	 */
	public byte[] spriteOffsets;
	/**
	 * Cache of decoded images by slot. getFrameImage fills it lazily and clearImageCache empties
	 * it.
	 */
	public Image[] images;
	/**
	 * Table that gives a building's sprite frame from the player's level and the object class.
	 */
	public byte[] frameMap;
	/**
	 * Copy of save record 1: byte 28 progress, 29 options, 30 and 31 the free game seed, 32 read
	 * by menu command 11, and from 33 four bytes per mission best score.
	 */
	byte[] saveData;
	/**
	 * When set, paintGame clears the screen, resets the vertical clip and moves states 4 and 7 on
	 * before drawing.
	 */
	boolean needsRedraw = false;
	/**
	 * keyTable holds pairs of raw code and game key loaded by loadKeyTable; keyCount is the number
	 * of pairs.
	 */
	int keyCount;
	byte keyTable[];
	int mappedValue;
	/**
	 * Game key of the latest press, which the state drawers consume each frame; pendingKey keeps
	 * it until the key is released.
	 */
	int command;
	int pendingKey;
	public String versionText;
	/**
	 * Once set, paintGame returns at once.
	 */
	boolean disposed;
	/**
	 * Menu script: screens one after another, each a six-byte header (back screen, highlighted
	 * item, item count, label count, two target scroll bytes) followed by its items.
	 */
	public byte[] scriptData;
	/**
	 * Menu screen shown now. nextScreen is the screen to record as the back target of the next
	 * screen, or -1 to leave that target unchanged.
	 */
	public int currentScreen;
	public int nextScreen;
	/**
	 * Screen that updateScreen switches to.
	 */
	public int selectedItemIndex;
	/**
	 * Offset of the current screen's header in scriptData.
	 */
	public int scriptBase;
	public int commandCount;
	public int highlightedIndex;
	/**
	 * Eased menu scroll, following the target scroll bytes 4 and 5 of the screen header.
	 */
	public int scrollX;
	public int scrollY;
	/**
	 * Generator that exists only from startLevel until finishLevel.
	 */
	MapGenerator mapGenerator;
	public int screenCenterX;
	/**
	 * Record offset of the object whose research is offered in the confirmation box.
	 */
	int pendingCell;
	int activeBuildings;
	int idleUnits;
	/**
	 * Calls since player 1 last queued a unit; at least aiInterval must pass before the next try.
	 */
	int aiTimer;
	public int aiInterval;
	public int severity;
	/**
	 * Seed of nextRandom and of the map generator; after a free game handleMenuAction writes it
	 * into save bytes 30 and 31.
	 */
	static int randomLow = 12;
	static int randomHigh = 45;
	int selectedCursor;
	/**
	 * Set by handleMenuAction; 1 selects title string 3 instead of 5 in layoutText.
	 */
	int menuIndex;
	/**
	 * When false, player 1 neither builds, trains, gets income nor dispatches units, although its
	 * workers still gather.
	 */
	public boolean computerActive = true;
	public int reserved;
	public int score = 0;
	public int clock;
	public int displayedScore;
	/**
	 * Calls since player 1's last income; incomeInterval of them must pass.
	 */
	public int incomeTimer;
	public int incomeInterval;
	/**
	 * Grid slot shown on the unit card, or the research item chosen by tryPlaceItem.
	 */
	public int lastSelected;
	/**
	 * Kind of item in the panel: 0 trains units, 1 places objects, 2 starts research. It picks the
	 * cost base and the range of availability flags.
	 */
	public int category;
	/**
	 * 0 with nothing selected, 1 while an object is being placed, 6 with a selection.
	 */
	public int selectionCount;
	public int unitCount;
	/**
	 * Build plan of player 1 as pairs of object class and wanted count; -1 ends a group and -2
	 * ends the plan.
	 */
	public byte[] buildOrder = {11, 2, 10, 1, 12, 2, -1, 11, 3, 12, 5, 6, 1, 7, 1, 5, 1, 10, 1, -1, 11, 5, 12, 5, 8, 1, 7, 1,
			10, 1, 2, 1, -1, 11, 5, 8, 1, 12, 5, 7, 1, 3, 1, 2, 1, 10, 1, 10, 1, -2};
	int health;
	/**
	 * Offset of the current group in buildOrder.
	 */
	int buildOrderIndex;
	/**
	 * Map row under the cursor; centerCol is the column. Keys move both and updateView follows
	 * them.
	 */
	int centerRow;
	public byte[] buildingIds;
	/**
	 * Four counters raised once per script pass, reset by script action 3 and compared in tens by
	 * condition 2.
	 */
	public int passCounters[];
	public short tileFlag;
	/**
	 * 0 for a free game, 16 for campaign levels, 32 for missions; it picks the levels, the
	 * progress and the scoring.
	 */
	public int gameMode;
	public int[] valueTable;
	public byte[] byteTable;
	public boolean pendingFlag;
	public boolean optionFlag;
	public byte[] byteData;
	public int counter;
	public int centerCol;
	/**
	 * Half-screen offsets from setCanvasSize that center the cursor cell in the view.
	 */
	public int halfWidth;
	public int halfHeight;
	public int tickCount;
	public int hudState;
	byte[] buffer2;
	int savedViewX;
	int savedViewY;
	int savedCenterCol;
	int savedCenterRow;
	public int scrollValue;
	public int stepCount;
	public int missionTexts;
	public boolean enabled = true;
	/**
	 * Direction table: eight dx, dy pairs at 0 to 15, per facing a list of byte offsets of
	 * alternative pairs at 16 + facing * 8, and per facing an x, y pair at 80 + facing * 2.
	 */
	public byte[] directions;
	/**
	 * Three cost bytes per item, read at 3 * (base + type) with bases 0, 10 and 26 for the three
	 * categories.
	 */
	public byte[] costs;
	/**
	 * Player 0 flags read by canPerform: 0 to 9 trainable units, 10 + class buildable objects, 23
	 * + item research done.
	 */
	public byte[] availability;
	/**
	 * Entry of textResource that layoutText shows, also the outcome passed to handleMenuAction.
	 */
	public int textEntry;
	/**
	 * State the text panel returns to.
	 */
	public int restoreTicks;
	/**
	 * Pixel scroll of the text panel, clamped to 0..textScrollMax by drawScrollArrows.
	 */
	public int textScroll;
	public int textScrollMax;
	/**
	 * Tile kind of the selection (256 object, 512 unit, 768 resource), or -1 when cleared.
	 */
	public int markerState;
	/**
	 * Class or unit type of the selection; -1 for every combat unit or none.
	 */
	public int activeUnitType;
	public String nextString;
	/**
	 * Key seen on the previous frame, used to detect a held key.
	 */
	public int lastInputCode;
	/**
	 * Calls between player 1's build attempts. threshold is the strength it needs to attack, and
	 * defenceRange the squared distance at which it defends.
	 */
	public int buildInterval;
	public int buildTimer = 0;
	public int threshold;
	public int defenceRange;
	/**
	 * Level script of condition and action blocks; a disabled block has a negated first byte.
	 */
	public byte[] levelData;
	boolean started = false;
	public byte screenMode = 0;
	public byte[] rawData;
	/**
	 * String table of the grid labels, two strings per item.
	 */
	public int spriteId;
	/**
	 * Sprite sheet of the grid icons, 18 pixels per icon.
	 */
	public int iconSheet;
	/**
	 * While set, the panel shows a grid or a confirmation box and waits for keys; otherwise it
	 * shows only the unit card for one frame.
	 */
	public boolean paused;
	/**
	 * Selects the grid instead of the confirmation box, and limits the grid to what canPerform
	 * allows.
	 */
	public boolean itemGridShown;
	public boolean toggled;
	/**
	 * Items listed in the grid; gridRows is the number of candidate items.
	 */
	public int gridCols;
	public int gridRows;
	/**
	 * Highlighted grid slot or box button.
	 */
	public int selectedButton;
	public int scrollOffset;
	public int timer;
	/**
	 * Map pixel center of the selection rings; hoverBottom is their current size.
	 */
	int centerX;
	int centerY;
	int hoverBottom;
	public int lastFocus;
	public int selectedItem;
	boolean dirty = false;
	public int cursorIndex;
	boolean busy = false;
	public int[][] unitTable;
	public short[][] unitPaths;
	public byte[] mapBytes;
	public int tick;
	public int lastKey;
	public int menuCount;
	public Graphics offscreenGraphics;
	public byte[] spriteData;
	public int textWidth;
	/**
	 * Builds the version string from the MIDlet-Version property and initializes Resources before
	 * anything is loaded; initGame sets up the game itself later.
	 */
	GameScreen(CyteVia_2 game) {
		super(game, 141, 0);
		versionText = new StringBuffer().append("V").append(game.getAppProperty("MIDlet-Version")).toString();
		Resources.init(0);
		this.game = game;
	}

	/**
	 * Loads the sprite tables and starts an empty image cache.
	 */
	public final void loadSprites() {
		// References are dropped first, so the old arrays can be collected before the new ones are
		// loaded.
		iconData = null;
		spriteOffsets = null;
		images = null;
		frameMap = null;
		iconData = Resources.load(108);
		spriteOffsets = Resources.load(106);
		// 105 slots, the cache slots getFrameImage and createFilledImage use.
		images = new Image[105];
		frameMap = Resources.load(107);
	}
	
	/**
	 * Empties every cached image and the minimap graphics and asks for collection. getFrameImage
	 * brings images back lazily, while createFilledImage makes the minimap again blank.
	 */
	public final void clearImageCache() {
		for (int i = 0; i < 105; i++)
			images[i] = null;
		canvasGraphics = null;
		System.gc();
	}
	
	/**
	 * Returns the cached image of slot idx, or creates a width by height image filled with
	 * fillColor.
	 */
	public final Image createFilledImage(int idx, int width, int height, int fillColor) {
		if (images[idx] != null)
			return images[idx];
		
		// Creating the image can fail for lack of memory; the cache is then freed and null
		// returned, so callers must check.
		try
		{
			images[idx] = Image.createImage(width, height);
		}
		catch (Exception ex)
		{
			clearImageCache();
			System.gc();
			return null;
		}
		// Only a newly created image updates canvasGraphics; a cached one keeps the graphics set
		// when it was created.
		canvasGraphics = images[idx].getGraphics();
		
		canvasGraphics.setColor(fillColor);
		canvasGraphics.fillRect(0, 0, width, height);
		
		return images[idx];
	}
	
	/**
	 * Decodes resource resIdx with GameUtils.decodeImage; the two scale arguments are passed
	 * through unchanged.
	 */
	public final Image loadEncodedImage(int resIdx, int scaleX, int scaleY) {
		byte imgData[] = Resources.load(resIdx);
		return GameUtils.decodeImage(imgData, scaleX, scaleY);		
	}
	
	/**
	 * Returns the decoded image for sprite idx, loading and caching it on first use.
	 */
	public final Image getFrameImage(int idx, int outerFacing) {
		// The resource is always 8 + the requested index; only the cache slot depends on the
		// facing.
		int resourceIdx = idx;
		
		// Facing-dependent frames are cached in separate slots
		if (idx <= 3)
		{
			// Indices 0 to 3 take slots 97 to 100 for facing 2 and indices 17 to 19 slots 101 to
			// 103; from 22 on, the slot moves by 38 per facing, so index 22 with facing 1 uses
			// slot 60.
			if (outerFacing == 2)
				idx += 97;
		}
		else if (idx >= 17 && idx <= 19)
			idx = idx - 17 + 101;

		else if (idx >= 22)
			idx += (outerFacing & 3) * 38;
		
		// A load failure frees the cache and leaves the slot empty, so null is returned and the
		// caller skips drawing.
		if (images[idx] == null)
			try
			{	
				// The facing is passed as the decoder's third argument, so each facing yields its
				// own decoded variant.
				images[idx] = loadEncodedImage(8 + resourceIdx, 0, outerFacing);
			}
			catch (Exception ex)
			{
				clearImageCache();
				System.gc();
			}
		return images[idx];
	}
	
	/**
	 * Facing 3 draws nothing; objects and units use it to blink for one frame after a hit.
	 */
	public final void drawSprite(Graphics g, int idx, int x, int y, int facing) {
		int cfFs1;
		
		if (facing == 3)
			return;
		
		// The anchor pair of sprite idx sits at idx * 2 and idx * 2 + 1 in spriteOffsets.
		cfFs1 = idx << 1;
		x -= spriteOffsets[cfFs1++];
		y -= spriteOffsets[cfFs1 = cfFs1];
		
		Image image;
		if ((image = getFrameImage(idx, facing)) != null)
			g.drawImage(image, x, y, 0);
	}
	
	/**
	 * Draws the clipW by clipH region at clipX, clipY of sprite idx, anchored like drawSprite; a
	 * non-zero space mirrors it horizontally.
	 */
	public final void drawTiledSprite(Graphics g, int idx, int x, int y, int clipX, int clipY, int clipW, int clipH, int space, int facing) {
		int initialY;
		int initialX;
		int clipW2;
		
		initialY = idx << 1;
		x -= spriteOffsets[initialY++];
		y -= spriteOffsets[initialY = initialY];
		
		Image canvas;
		if ((canvas = getFrameImage(idx, facing)) == null)
			return;
		
		// With space 0 the region is drawn in one call.
		if (space == 0)
		{
			Draw.drawRegion(g, canvas, clipX, clipY, clipW, clipH, space, x, y, 0);
			return;
		}
		clipW2 = clipW;
		
		// Mirrored: copy one column at a time from right to left
		for (initialX = 0; initialX < clipW2; initialX++)
			Draw.drawRegion(g, canvas, clipX + clipW - 1 - initialX, clipY, 1, clipH, 0, x + initialX, y, 0);
	}
	
	/**
	 * Derives the map view sizes from the screen: 176 by 208 gives cursorSize 5, cursorHeight 18,
	 * halfWidth 76 and halfHeight 128.
	 */
	public final void setCanvasSize(int width, int height) {
		screenWidth = width;
		screenHeight = height;
		cursorSize = (screenWidth >> 6) + 3;
		cursorHeight = (screenHeight >> 4) + 5;
		halfWidth = (screenWidth >> 1) + 64 >> 1;
		halfHeight = screenHeight + 48 >> 1;
	}

	/**
	 * Soft commands go through the key table by their command type, like raw key codes.
	 */
	public final void commandAction(Command command, Displayable displayable) {
		mapKey(command.getCommandType(), 0);
	}

	/**
	 * Prepares the tables, the save data and the sprites, and queues the menu as the first state.
	 */
	public final int initGame() {
		int i;
		
		System.gc();
		
		GameUtils.init();
		
		mappedValue = 0;
		
		loadKeyTable(135);
		saveData = null;
		saveData = new byte[314];
		loadSaveRecord();
		loadSprites();
		
		int[][] playerStats = new int[2][91];
		
        this.playerStats = playerStats;
        this.unitRecords = new short[2][208];
        this.objectRecords = new int[2][88];
        this.buildingStates = new short[2][20];
        this.tileFlags = new short[4096];
        setCanvasSize(canvas.getWidth(), canvas.getHeight());
		font = Font.getDefaultFont();
		fontHeight = 14;
		fontBaseline = 0;
		scriptData = Resources.load(123);
		nextState = 4;
		currentScreen = 2;
		frameCount = 0;
		bestScores = new int[7];
		numericValues = new int[7];
		passCounters = new int[4];
		loadSaveRecord();
		i = readBytes(28, 1);
		campaignProgress = i >> 4;
		missionProgress = i & 0xf;
		for (i = 0; i < 7; i++)
			bestScores[i] = saveData[2 + i];
		
		if ((saveData[29] & 0xf) == 0)
			animating = true;
		else animating = false;
		
		
		if ((saveData[29] & 0xf0) == 0)
			GameUtils.soundEnabled = true;
		else GameUtils.soundEnabled = false;
		
		// These reads overwrite the byte values set above with 4 byte values at offsets 33, 37,
		// and so on up to 57, after the progress, options and map seed at 28 to 32.
		for (i = 0; i < 7; i++)
			bestScores[i] = readBytes(33 + (i << 2), 4);
		
		return -1;
	}
	
	public final void start()
	{
		canvas.startTimer(80, 1);
	}
	
	// Translates a raw key code into a game key through the loaded key table
	public final void mapKey(int code, int modifier) {
		int keyCode = code;
		mappedValue = 0;
		for (int i = 0; i < keyCount; i++)
			if (keyCode == keyTable[i << 1])
			{
				mappedValue = keyTable[(i << 1) + 1];
				break;
			}
		
		command = pendingKey = mappedValue;
	}
	
	public final void clearKeyMapping(int code, int modifier) {
		command = pendingKey = mappedValue = 0;
	}
	
	public final void resize(int width, int height) {
		setCanvasSize(width, height);
	}
	
	public final void loadKeyTable(int index) {
		keyTable = Resources.load(index);
		keyCount = keyTable.length >> 1;
	}
		
	public final void loadSaveRecord() {
		try
		{
			RecordStore rs;
			if ((rs = RecordStore.openRecordStore("Rms", true)).getNumRecords() == 0)
				rs.addRecord(saveData, 0, saveData.length);
			else
				saveData = rs.getRecord(1);
			rs.closeRecordStore();
			return;
		}
		catch (RecordStoreException recordStoreException)
		{
			return;
		}
	}
	
	public final void storeSaveRecord() {
		try
		{
			RecordStore rs;
			if ((rs = RecordStore.openRecordStore("Rms", true)).getNumRecords() == 0)
				rs.addRecord(saveData, 0, saveData.length);
			else
				rs.setRecord(1, saveData, 0, saveData.length);
			rs.closeRecordStore();
			return;
		}
		catch (RecordStoreException recordStoreException)
		{
			return;
		}
	}
	
	final int textWidth(String str)
	{
		if (str == null)
			return 0;
		return font.stringWidth(str);
	}
	
	public final void refreshHints()
	{
		if (frameCount - lastHintTick >= 50)
		{
			playSound(3, false);
			lastHintTick = frameCount;
		}
	
		messageTimer = 20;
		message = null;
		hintBottom  = null;
		StringTable hints = new StringTable(105);
		message  = hints.get(1);
		hintBottom = hints.get(0);
	}
	
	public final void playSound(int index, boolean flag)
	{
		if (!GameUtils.playSound(index, flag))
		{
			clearImageCache();			
		}
	}
	
	public final void paintGame(Graphics g) {
		 if (disposed)
			 
			 return;
		 
		 frameCount++;

		 if (needsRedraw)
		 {
			 g.setColor(0);
			 g.fillRect(0, 0, screenWidth, screenHeight);
			 
			 if (currentState == 7)
				 nextState = 6;
			if (currentState == 4)
			{
				nextState = 4;
				currentState = 9;
				playSound(136, true);
			}
			 clipTop = 0;
			 clipBottom = screenHeight;
			 
			 needsRedraw = false;
		 }
		 int i = 0;
		 
		 g.setFont(font);
		 
		 g.setClip(clipLeft, clipTop, clipRight - clipLeft, clipBottom - clipTop);
		 
		 if (isStateReady())
		 {
			 paintState(g);
			 
			 g.setClip(0, 0, screenWidth, screenHeight);
			 
			 if (leftSoftKeyVisible)
				 
				 drawTiledSprite(g, 21, 4, screenHeight - 6, 14, 0, 7, 6, 0, 0);

			 if (rightSoftKeyVisible)
			 {
				 drawTiledSprite(g, 21, screenWidth - 10, screenHeight - 6, 21, 0, 7, 6, 0, 0);
			 }
			 
			 if (messageTimer > 0)
			 {
				 if (message != null)
				 {
					 g.setColor(0);
					 g.drawString(message, clipLeft + 2, clipBottom - (fontHeight - fontBaseline), 20);
					 g.setColor(16777215);
					 g.drawString(message, clipLeft + 1, clipBottom - (fontHeight - fontBaseline + 1), 20);
				 }
				 if (hintBottom  != null)
				 {
					 g.setColor(0);
					 g.drawString(hintBottom , clipLeft + 2, clipBottom - ((fontHeight << 1) - fontBaseline), 20);
					 g.setColor(16777215);
					 g.drawString(hintBottom , clipLeft + 1, clipBottom - ((fontHeight << 1) - fontBaseline + 1), 20);
				 }
				 messageTimer--;
				 if (messageTimer == 0)
				 {
					 message = null;
					 hintBottom  = null;
				 }
			 }
			 switch (currentState)
			 {
			 case 2:
			 case 4:
			 case 5:
			 case 9:
			 case 10:
			 case 11:
			 case 12:
			 case 13:
			 case 14:
				 break;
			 case 7:
				 runScript();
				 break;
			 default:
				 updateUnits();
				 updateSight();
				 assignIdleUnits();
				 assignTargets();
				 advanceTasks();
				 updateGame();
				 updateEntities();
				 runScript();
				 break;
			 }
			 leaveState();
		 }
		 if (Runtime.getRuntime().freeMemory() < 9000L)
		 {
			 clearImageCache();
			 System.gc();
		 }
	}
	
	// Runs the setup of the requested state until it reports being ready
	final boolean isStateReady() {
		boolean success = nextState == currentState;
		if (success) {
			return true;
		}
		switch (nextState) {
		case 1:
			success = initView(stateTimer);
			break;
		case 2:
			success = open(stateTimer);
			break;
		case 4:
			success = openMenu(stateTimer);
			break;
		case 5:
			success = setState(stateTimer);
			break;
		case 6:
			success = activate(stateTimer);
			break;
		case 7:
			success = populateItems(stateTimer);
			break;
		case 8:
			success = resetLayout(stateTimer);
			break;
		case 9:
			success = isEnabled(stateTimer);
			break;
		case 10:
			success = initHelpText(stateTimer);
			break;
		case 11:
			success = startLevel(stateTimer);
			break;
		case 12:
			success = initStatistics(stateTimer);
			break;
		default:
			break;
		}
		if (success) {
			currentState = nextState;
			stateTimer = 0;
			return true;
		}
		currentState = 0;
		stateTimer++;
		return false;
	}

	final void paintState(Graphics g) {
		if (currentState == 0)
			return;
		switch (currentState) {
		case 1:
			drawScene(g);
			return;
		case 2:
			drawTextPanel(g);
			return;
		case 4:
			drawScriptFrame(g);
			return;
		case 5:
			drawMenu(g);
			return;
		case 6:
			drawGame(g);
			return;
		case 7:
			drawPanel(g);
			return;
		case 8:
			renderScreen(g);
			return;
		case 9:
			updateScreen(g);
			return;
		case 10:
			drawTextList(g);
			return;
		case 11:
			drawLoadingBar(g);
			return;
		case 12:
			drawStatistics(g);
			break;
		default:
			break;
		}
	}
	
	final void leaveState() {
		if (currentState == nextState)
			return;
		
		switch (currentState)
		{
		case 1:
			restoreView();
			return;
		case 2:
			showText();
			return;
		case 4:
			closeMenu();
			return;
		case 5:
			return;
		case 6:
			return;
		case 7:
			clearItems();
			return;
		case 8:
			return;
		case 9:
			return;
		case 10:
			closeHelpText();
			return;
		case 11:
			finishLevel();
			return;
		case 12:
			closeStatistics();
			break;
		default:
			break;
		}
	}
	
	public final boolean openMenu(int stateTicks) {
		clipLeft = 0;
		clipRight = screenWidth;
		clipTop = 0;
		clipBottom = screenHeight;
		messageTimer = 0;
		initScript();
		if (stateTicks != 0)
			return true;
		if (nextScreen >= 0)
			scriptData[scriptBase + 0] = (byte) nextScreen;
		switch (currentScreen)
		{
		case 3:
			playSound(136, true);
			break;
		case 7:
			int xr,clxr;
			xr = getCommandOffset(4) + 9;
			clxr = 0;
			if (animating) clxr = 1;
			scriptData[xr + 2] = (byte) clxr;

			xr = getCommandOffset(5) + 9;
			clxr = 1;
			if (GameUtils.soundEnabled) clxr = 0;
			scriptData[xr + 2] = (byte) clxr;
			break;
		case 8:
			
			xr = getCommandOffset(5) + 9;
			scriptData[xr + 2] = (byte) nextScreen;
			break;
		case 11:
			xr = getCommandOffset(4) + 9;
			scriptData[xr + 1] = (byte) (campaignProgress + 1);
			scriptData[xr + 2] = (byte) campaignProgress;
			break;
		case 12:
			xr = getCommandOffset(3) + 9;
			scriptData[xr + 1] = (byte) (missionProgress + 1);
			scriptData[xr + 2] = (byte) missionProgress;
			break;
		default:
			break;
		}
		return false;
	}

	public final void closeMenu()
	{
		clearArray(itemLabels);
		clipLeft = 0;
		clipRight = screenWidth;
		clipTop = 0;
		clipBottom = screenHeight;
	}
	
	// Lays out and draws the items of the current menu script
	public final void drawScriptFrame(Graphics g) {
		int selectedOffset = scriptBase + 6;
		int newScrollX = scrollX + scriptData[scriptBase + 4] >> 1;
		int newScrollY = scrollY + scriptData[scriptBase + 5] >> 1;
		scrollX = newScrollX;
		scrollY = newScrollY;
		int offset = scriptBase + 6;
		int itemX = 0;
		int itemY = 0;
		for (int item = 0; item < commandCount; item++)
		{
			if (item == highlightedIndex)
				selectedOffset = offset;
			byte flags;
			if (((flags = scriptData[offset + 0]) & 0x20) == 0)
			{
				offset = skipCommand(offset);
			}
			else
			{
				itemDone: {
					if ((flags & 0x40) != 0)
					{
						byte anchor;
						if (((anchor = scriptData[offset + 1]) & 0x7f) != 127)
						{
							int anchorOffset = getCommandOffset(anchor & 0x7f);
							itemX = scriptData[anchorOffset + 4];
							itemY = scriptData[anchorOffset + 5];
						}
						int width = scriptData[offset + 6] & 0xff;
						int height = scriptData[offset + 7] & 0xff;
						byte angleOrDx = scriptData[offset + 2];
						int distanceOrDy = scriptData[offset + 3] & 0xff;
						if ((anchor & 0x80) != 0)
						{
							itemX += angleOrDx;
							itemY += distanceOrDy;
						}
						else
						{
							itemX += distanceOrDy * GameUtils.dirX(angleOrDx << 3) >> 16;
							itemY += distanceOrDy * GameUtils.dirY(angleOrDx << 3) >> 16;
						}
						int drawX = itemX + (screenWidth >> 1);
						int drawY = (screenHeight >> 1) - itemY;
						if ((flags & 4) == 0)
						{
							drawX -= newScrollX;
							drawY += newScrollY;
						}
						byte align;
						if (((align = scriptData[offset + 8]) & 0x10) == 0)
						{
							if ((align & 0x20) == 0)
								drawX -= width >> 1;
							else
								drawX -= width;
						}
						if ((align & 0x40) == 0)
						{
							if ((align & ~0x7f) == 0)
								drawY -= height >> 1;
							else
								drawY -= height;
						}
						// Scroll so that the highlighted item stays inside the clip area
						if (item == highlightedIndex)
						{
							if (drawX < clipLeft)
								scriptData[scriptBase + 4] -= clipLeft - drawX;
							if (drawY < clipTop)
								scriptData[scriptBase + 5] += clipTop - drawY;
							if (drawX + width > clipRight)
								scriptData[scriptBase + 4] += drawX + width - clipRight;
							if (drawY + height > clipBottom)
								scriptData[scriptBase + 5] -= drawY + height - clipBottom;
						}
						if ((flags & 0x10) != 0)
						{
							if (drawX < 0)
							{
								itemX -= drawX;
								drawX = 0;
							}
							if (drawY < 0)
							{
								itemY += drawY;
								drawY = 0;
							}
							if (drawX + width > screenWidth)
							{
								itemX -= drawX + width - screenWidth;
								drawX = screenWidth - width;
							}
							if (drawY + height > screenHeight)
							{
								itemY += drawY + height - screenHeight;
								drawY = screenHeight - height;
							}
						}
						scriptData[offset + 4] = (byte) itemX;
						scriptData[offset + 5] = (byte) itemY;
						switch (align & 0xf)
						{
						case 0:
							drawMenuLabel(g, drawX, drawY, offset, item);
							break;
						case 2:
							drawMenuButton(g, drawX, drawY, offset, item);
							break;
						case 3:
							drawSprite(g, 10 + scriptData[offset + 9], drawX, drawY, 0);
							break;
						case 6:
							{
								int index = 0;
								drawFrame(g, 0, 0, screenWidth, screenHeight);
								break;
							}
						case 7:
							g.setColor(scriptData[offset + 9] & 0xff, scriptData[offset + 9 + 1] & 0xff, scriptData[offset + 9 + 2] & 0xff);
							g.fillRect(0, 0, screenWidth, screenHeight);
							break;
						default:
							break;
						}
					}
					else
					{
						switch (scriptData[offset + 8])
						{
						case 4:
							break;
						case 5:
							if (command != 38 && command != 22 && command != 6)
								break itemDone;
							executeCommand(offset, 0);
							break itemDone;
						case 10:
							// Sets the clip rectangle in percent of the screen size
							clipLeft = screenWidth * scriptData[offset + 9] / 100;
							clipTop = screenHeight * scriptData[offset + 9 + 1] / 100;
							clipRight = screenWidth * scriptData[offset + 9 + 2] / 100;
							clipBottom = screenHeight * scriptData[offset + 9 + 3] / 100;
							g.setClip(clipLeft, clipTop, clipRight - clipLeft, clipBottom - clipTop);
							break;
						default:
							break itemDone;
						}
						if (animFrame > scriptData[offset + 9])
							executeCommand(offset, 0);
					}
				}
				offset = skipCommand(offset);
			}
		}
		handleMenuInput(selectedOffset);
		if (pendingKey == 22)
			pendingKey = 0;
		command = 0;
		animFrame++;
	}

	public final void handleMenuInput(int selectedOffset) {
		if (animFrame < 10)
			return;
		scriptData[scriptBase + 1] = (byte) highlightedIndex;
		switch (command)
		{
		case 3:
		case 19:
			{
				// Move to the previous selectable item
				int index = highlightedIndex;
				int itemOffset;
				do {
					if (--index < 0)
						return;
					itemOffset = getCommandOffset(index);
				} while ((scriptData[itemOffset] & ~0x7f) == 0);
				highlightedIndex = index;
				return;
			}
		case 5:
		case 21:
			switch (scriptData[selectedOffset + 8])
			{
			case 2:
				{
					// Previous option value, wrapping around
					byte value;
					if ((value = scriptData[selectedOffset + 9 + 2]) > 0)
						scriptData[selectedOffset + 9 + 2] = (byte) (value - 1 & 0xff);
					else
						scriptData[selectedOffset + 9 + 2] = (byte) (scriptData[selectedOffset + 9 + 1] - 1);
					executeCommand(selectedOffset, 0);
					break;
				}
			default:
				break;
			}
			return;
		case 6:
		case 22:
		case 38:
			nextScreen = currentScreen;
			executeCommand(selectedOffset, 1);
			return;
		case 7:
		case 23:
			switch (scriptData[selectedOffset + 8])
			{
			case 2:
				{
					// Next option value, wrapping around
					byte value = scriptData[selectedOffset + 9 + 2];
					if (value < scriptData[selectedOffset + 9 + 1] - 1)
						scriptData[selectedOffset + 9 + 2] = (byte) (value + 1 & 0xff);
					else
						scriptData[selectedOffset + 9 + 2] = 0;
					executeCommand(selectedOffset, 0);
					break;
				}
			default:
				break;
			}
			return;
		case 9:
		case 25:
			{
				// Move to the next selectable item
				int index = highlightedIndex;
				int itemOffset;
				do {
					index++;
					if (index >= commandCount)
						return;
					itemOffset = getCommandOffset(index);
				} while ((scriptData[itemOffset] & ~0x7f) == 0);
				highlightedIndex = index;
				break;
			}
		case 47:
			if (currentScreen >= 2 && currentScreen <= 5)
				return;
			if (setCommand(9))
			{
				runAutoCommands();
				nextScreen = -1;
				if (currentScreen == 0)
				{
					selectedItemIndex = 0;
					scriptData[scriptBase + 1] = (byte) (scriptData[scriptBase + 2] - 1);
					return;
				}
				selectedItemIndex = scriptData[scriptBase + 0];
				return;
			}
			break;
		default:
			break;
		}
	}


    public final void drawMenuLabel(Graphics graphics, int x, int y, int offset, int item) {
        int fade = animFrame - item;
        int label = scriptData[offset + 9] & 0xff;
        y += fontBaseline;

        if (scriptData[offset + 0] == 104) {
            graphics.setColor(blendColor(16777215, 14595245, fade, 10));
            graphics.drawString(itemLabels[label], x + 1, y + 1, 20);
            graphics.setColor(blendColor(16711680, 14595245, fade, 10));
            graphics.drawString(itemLabels[label], x, y, 20);

            return;
        }

        int color = 0, shadow = 16777215;

        if ((scriptData[offset + 0] & 128) != 0) {
            if (item == highlightedIndex) {
                color = 16711680;
                shadow = 16777215;
            }
        } else if ((fade >>= 2) > 4) {
            fade = 4;
        }

        graphics.setColor(blendColor(shadow, 14595245, fade, 10));
        graphics.drawString(itemLabels[label], x + 1, y + 1, 20);
        graphics.setColor(blendColor(color, 14595245, fade, 10));
        graphics.drawString(itemLabels[label], x, y, 20);
    }

    public final void drawMenuButton(Graphics graphics, int x, int y, int offset, int item) {
        // Dessine un bouton de menu avec son libellé centré.
        // Le bouton sélectionné a un cadre animé, les boutons inactifs un fond gris.
        int nameIndex = (scriptData[offset + 9] & 0xff) + (scriptData[offset + 9 + 2] & 0xff); // Libellé de l'option courante
        int width = scriptData[offset + 6]; // Largeur en pixels
        int remaining = animFrame - item; // Animation fade
        int bg = 0, text = 16777215, cold = 14595245;

        if (item == highlightedIndex) {
            // --- Fond de l'objet sélectionné ---
            graphics.setColor(blendColor((GameUtils.sin(animFrame << 7) >> 9) + 128 << 16, cold, remaining, 10));
            graphics.fillRect(x, y, width, fontHeight + 6);
            graphics.setColor(blendColor(16777215, cold, remaining, 10));
            graphics.fillRect(x + 1, y + 1, width - 2, fontHeight + 4);
            graphics.setColor(14595245);
            graphics.fillRect(x + 2, y + 2, width - 4, fontHeight + 2);

            if (scriptData[offset + 9 + 1] > 1) {
                // --- Flèches animées pour sélection multiple ---
                int swing = GameUtils.sin(frameCount << 8) >> 14;
                // Arrows appear only after the item has faded in for more than 6 frames; swing
                // moves them in and out with frameCount.
                if (remaining > 6) {
                    drawTiledSprite(graphics, 21, x - swing - 8, y + (fontHeight >> 1), 28, 0, 7, 6, 0, 0);
                    drawTiledSprite(graphics, 21, x + width + swing + 4, y + (fontHeight >> 1), 35, 0, 7, 6, 0, 0);
                }
            }
        } else if ((scriptData[offset + 0] & 0x80) != 0) {
            // --- Fond pour objet actif non sélectionné ---
            graphics.setColor(blendColor(13684944, cold, remaining, 10));
            graphics.fillRect(x + 1, y + 1, width - 2, fontHeight + 4);
            graphics.setColor(blendColor(14595245, cold, remaining, 10));
            graphics.fillRect(x + 2, y + 2, width - 4, fontHeight + 2);
        } else
            // --- Fond pour objet inactif ---
            cold = 8421504;

        // --- Libellé de l'objet ---
        int x3 = x + (width - textWidth(itemLabels[nameIndex]) >> 1);
        int y3 = y + fontBaseline;
        graphics.setColor(blendColor(text, cold, remaining, 10));
        graphics.drawString(itemLabels[nameIndex], x3 + 1, y3 + 4, 20);
        graphics.setColor(blendColor(bg, cold, remaining, 10));
        graphics.drawString(itemLabels[nameIndex], x3, y3 + 3, 20);
    }

    public final int getCommandOffset(int commandIndex) {
        int offset = scriptBase + 6;
        for (int l = 0; l < commandIndex; l++)
            offset = skipCommand(offset);

        return offset;
    }

    public final int skipCommandArgs(int offset) {
        int argCount = scriptData[offset + 2];
        offset += 6;
        for (int l = 0; l < argCount; l++)
            offset = skipCommand(offset);

        return offset;
    }

    public final int skipCommand(int offset) {
        int cmdFlags = scriptData[offset + 8];
        offset = skipHeader(offset);
        offset = skipOperand(offset);
        if (cmdFlags == 2)
            offset = skipOperand(offset);
        return offset;
    }

    public final int skipOperand(int offset) {
        switch (scriptData[offset++]) {
            case 2:
            case 3:
            case 6:
            case 7:
                offset++;
                break;

            case 5:
                offset += 2;
                break;
        }
        return offset;
    }

    public final int skipHeader(int offset) {
        offset += 8;
        switch (scriptData[offset++] & 0xf) {
            case 0:
            case 4:
                offset++;
                break;

            case 2:
            case 7:
                offset += 3;
                break;

            case 3:
            case 6:
            case 8:
            case 9:
                offset += 2;
                break;

            case 10:
                offset += 4;
                break;
        }
        return offset;
    }

    // Charge les libellés de l'écran courant et calcule la taille de chaque élément
    public final void initScript() {
        scriptBase = 0;
        for (int i = 0; i < currentScreen; i++)
            scriptBase = skipCommandArgs(scriptBase);

        int labelCount = scriptData[scriptBase + 3] & 0xff;
        highlightedIndex = scriptData[scriptBase + 1];

        StringTable sl = new StringTable(currentScreen + 89);
        itemLabels = new String[labelCount];
        for (int label = 0; label < labelCount; label++) {
            itemLabels[label] = sl.get(label);
        }

        commandCount = scriptData[scriptBase + 2] & 0xff;
        int offset = scriptBase + 6;
        int widest = 0;
        for (int cmd = 0; cmd < commandCount; cmd++) {
            int type = scriptData[offset + 8] & 0xf;

            switch (type) {
                case 2:
                    widest = 0;

                    for (int option = 0; option < scriptData[offset + 9 + 1]; option++) {
                        int width = textWidth(itemLabels[scriptData[offset + 9] + option]);
                        if (width > widest)
                            widest = width;
                    }

                    // An option list is as wide as its widest label plus 8. Sizes are kept in
                    // single bytes, and drawMenuButton reads byte 6 without masking, so widths must
                    // stay below 128.
                    scriptData[offset + 6] = (byte) (widest + 8 & 0xff);
                    scriptData[offset + 7] = (byte) (fontHeight + 4);
                    scriptData[offset + 3] = (byte) (fontHeight + 8);
                    scriptData[skipCommand(offset) + 3] = (byte) (fontHeight + 8);
                    break;

                case 0:
                    if (scriptData[offset + 3] == 10)
                        scriptData[offset + 3] = (byte) fontHeight;
                    scriptData[offset + 6] = (byte) (textWidth(itemLabels[scriptData[offset + 9]]) + 1);
                    scriptData[offset + 7] = (byte) fontHeight;
                    break;

                case 3:
                case 6:
                case 8:
                case 9:
                    Image image;
                    if ((image = getFrameImage(10 + scriptData[offset + 9], 0)) != null) {
                        scriptData[offset + 6] = (byte) (image.getWidth() & 0xff);
                        scriptData[offset + 7] = (byte) (image.getHeight() & 0xff);
                    }
                    break;
            }

            offset = skipCommand(offset);
        }
    }

    public final void runAutoCommands() {
        for (int i = 0; i < commandCount; i++) {
            int k = getCommandOffset(i);
            if ((scriptData[k + 0] & 0x20) != 0 && scriptData[k + 8] == 2)
                executeCommand(k, 0);
        }
    }

    public final void executeCommand(int i, int k) {
        int l = skipHeader(i);
        if (scriptData[i + 8] == 2 && k > 0)
            l = skipOperand(l);

        switch (scriptData[l++]) {
            case 2:
                if (setCommand(9)) {
                    runAutoCommands();
                    this.selectedItemIndex = scriptData[l];
                    this.nextScreen = currentScreen;
                }
                return;

            case 3:
                byte argC = scriptData[i + 9 + 2];
                switch (scriptData[l]) {

                    case 65:
                    { // 'A'
                        gameMode = 0;
                        int jx = getCommandOffset(4);
                        jx = skipHeader(jx);
                        jx = skipOperand(jx);
                        switch (argC) {
                            case 0:
                                scriptData[jx] = 2;
                                scriptData[jx + 1] = 11;
                                break;
                            case 1:
                                scriptData[jx] = 2;
                                scriptData[jx + 1] = 12;
                                break;
                            case 2:
                                scriptData[jx] = 2;
                                scriptData[jx + 1] = 10;
                                break;
                            default:
                                break;
                        }
                    }
                    break;

                    case 66:
                    { // 'B'
                        gameMode = 0;
                        switch (argC) {
                            case 0:
                                difficulty = 0;
                                break;
                            case 1:
                                difficulty = 1;
                                break;
                            case 2:
                                difficulty = 2;
                                break;
                        }
                    }
                    break;

                    case 72:
                    { // 'H'
                        loadSaveRecord();
                        saveData[29] &= 0xf0;
                        if (argC == 0) {
                            saveData[29] |= 0x1;
                            animating = false;
                        } else {
                            animating = true;
                        }

                        storeSaveRecord();
                    }
                    break;

                    case 67:
                    { // 'C'
                        this.loadSaveRecord();
                        // Keeps the low nibble written by the 'H' action; option 1 (off) sets bit 4,
                        // which initGame reads as sound off.
                        saveData[29] &= 0xf;
                        if (argC == 0) {
                            GameUtils.soundEnabled = true;
                            this.playSound(136, true);
                        } else {
                            saveData[29] |= 0x10;
                            GameUtils.stopSound();
                            GameUtils.soundEnabled = false;
                        }

                        this.storeSaveRecord();
                    }
                    break;

                    case 71:
                    { // 'G'
                        this.gameMode = 0x10;
                        this.levelIndex = argC;
                    }
                    break;

                    case 73:
                    { // 'I'
                        this.gameMode = 0x20;
                        this.levelIndex = argC;
                    }
                    break;

                    case 74: // 'J'
                        break;
                }
                return;

            case 5:
                byte target = scriptData[l++];
                byte flags = scriptData[l];
                int offset = getCommandOffset(target);
                // Overwrites the flags byte of the command at index target. Bit 7 of that byte
                // switches it between the active and inactive drawing styles.
                scriptData[offset + 0] = (byte) (flags & 0xff);
                return;

            case 6:
                clipTop = 0;
                clipBottom = screenHeight;
                handleMenuAction(0, 88, scriptData[l]);
                nextScreen = -1;
                return;

            case 8:
                clipTop = 0;
                clipBottom = screenHeight;
                // numericValues and bestScores must both hold at least 7 entries.
                for (int i1 = 0; i1 < 7; i1++)
                    numericValues[i1] = bestScores[i1];

                handleMenuAction(0, 88, 3);
                nextScreen = 0;
                return;

            case 4:
                game.quit();
                return;

            case 7:
                if (setCommand(scriptData[l])) {
                    runAutoCommands();
                }
                return;

            case 11:
                clipTop = 0;
                clipBottom = screenHeight;
                loadSaveRecord();
                if (saveData[32] == 0) {
                    handleMenuAction(0, 88, 2);
                }
                else {
                    setCommand(14);
                }
                nextScreen = 0;
                return;
        }
    }

    public final boolean isEnabled(int i) {
        return true;
    }

    public final void updateScreen(Graphics graphics) {
        if (this.nextScreen != -1)
            this.nextScreen = this.currentScreen;

        if (this.selectedItemIndex != this.currentScreen) {
            this.currentScreen = this.selectedItemIndex;
            // Resetting animFrame restarts the staggered fade-in of the new screen's items.
            // Screens 2 to 4 hide both soft keys; every other screen shows them.
            this.animFrame = this.scrollX = this.scrollY = 0;
            if (currentScreen == 2 || currentScreen == 3 || currentScreen == 4) {
                this.leftSoftKeyVisible = false;
                this.rightSoftKeyVisible = false;
            } else {
                leftSoftKeyVisible = true;
                rightSoftKeyVisible = true;
            }
        }

        this.setCommand(4);
    }



    public final boolean initStatistics(int i) {
        leftSoftKeyVisible = true;
        rightSoftKeyVisible = false;
        clipTop = 0;
        clipLeft = 0;
        clipBottom = screenHeight;
        clipRight = screenWidth;
        itemLabels = new String[6];

        int l = 0;

        StringTable sl = new StringTable(103);
        for (int j = 0; j < 6; j++) {
            itemLabels[j] = sl.get(l++);
        }

        return true;
    }

    public final void closeStatistics() {
        clearArray(this.itemLabels);
    }

    public final void drawStatistics(Graphics graphics) {

            drawFrame(graphics, 0, 0, screenWidth, screenHeight);
            drawGlowText(graphics, itemLabels[5], screenWidth - textWidth(itemLabels[5]) >> 1, 9, animFrame);
            byte left = 12;
            int top = 17;
            int width = clipRight - clipLeft - 24;

            int y;
            if ((y = (screenHeight >> 1) - 40) < top)
                y = top;

            drawGlowText(graphics, itemLabels[1], left, y, animFrame);
            y += fontHeight + 3;

            int sum;
            // Each group of bars shares one scale, the sum of both players' totals; each player's
            // partial count is drawn over their total. For example, totals of 30 and 10 with width
            // 200 give bars of 150 and 50 pixels. A zero sum skips the bars, avoiding a division
            // by zero, but still moves down 10 pixels so the layout holds.
            if ((sum = playerStats[0][86] + playerStats[1][86]) > 0) {
                int bar = playerStats[0][86] * width / sum;
                graphics.setColor(1065087);
                graphics.fillRect(left, y, bar, 3);
                bar = playerStats[0][2] * width / sum;
                graphics.setColor(2130175);
                graphics.fillRect(left, y, bar, 3);
                y += 3;
                bar = playerStats[1][86] * width / sum;
                graphics.setColor(8329232);
                graphics.fillRect(left, y, bar, 3);
                bar = playerStats[1][2] * width / sum;
                graphics.setColor(16724000);
                graphics.fillRect(left, y, bar, 3);
                y += 7;
            } else {
                y += 10;
            }
            drawGlowText(graphics, itemLabels[2], left, y, animFrame + 1);
            y += fontHeight + 3;

            if ((sum = playerStats[0][88] + playerStats[1][88]) > 0) {
                int bar = playerStats[0][88] * width / sum;
                graphics.setColor(1065087);
                graphics.fillRect(left, y, bar, 3);
                bar = playerStats[0][4] * width / sum;
                graphics.setColor(2130175);
                graphics.fillRect(left, y, bar, 3);
                y += 3;
                bar = playerStats[1][88] * width / sum;
                graphics.setColor(8329232);
                graphics.fillRect(left, y, bar, 3);
                bar = playerStats[1][4] * width / sum;
                graphics.setColor(16724000);
                graphics.fillRect(left, y, bar, 3);
                y += 7;
            } else {
                y += 10;
            }
            drawGlowText(graphics, itemLabels[0], left, y, animFrame + 1);
            y += fontHeight + 3;

            if ((sum = playerStats[0][90] + playerStats[1][90]) > 0) {
                int bar = playerStats[0][90] * width / sum;
                graphics.setColor(2130175);
                graphics.fillRect(left, y, bar, 3);
                y += 3;
                bar = playerStats[1][90] * width / sum;
                graphics.setColor(16724000);
                graphics.fillRect(left, y, bar, 3);
            }

            if (pendingKey == 22 || pendingKey == 6 || pendingKey == 38) {
                setCommand(4);
            }

            if (pendingKey == 22) {
                pendingKey = 0;
            }

            command = 0;
            pendingKey = command;
            animFrame++;
        }


    public final boolean initHelpText(int i) {
        leftSoftKeyVisible = true;
        rightSoftKeyVisible = false;
        clipLeft = 0;
        clipRight = screenWidth;
        clipTop = 0;
        clipBottom = screenHeight;
        int k = 0;
        StringTable sl = new StringTable(71);
        itemLabels = new String[160];

        do
            itemLabels[k] = sl.get(k);
        while (itemLabels[k++] != null);
        animFrame = 0;
        return true;
    }

    public final void closeHelpText() {
        clearArray(this.itemLabels);
        nextScreen = -1;
    }

    public final void drawTextList(Graphics graphics) {

            int i = 0;
            int j = screenHeight / 14;
            int k = animFrame / 14 - j;
            int i1 = -(animFrame % 14);
            int j1 = k + j + 1;
            graphics.setColor(0);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            if (k > 0 && itemLabels[k] == null) {
                setCommand(4);
                return;
            }
            for (int k1 = k; k1 < j1; k1++) {
                if (k1 >= 0 && itemLabels[k1] != null) {
                    int l1 = screenWidth - this.textWidth(itemLabels[k1]) >> 1;
                    if ((i = this.blendColor(6316128, 0, screenHeight - i1 - 14, screenHeight >> 2)) > 0) {
                        graphics.setColor(i);
                        graphics.drawString(itemLabels[k1], l1, i1 + 1, 20);
                    }
                    if ((i = this.blendColor(16777215, 0, screenHeight - i1 - 14, screenHeight >> 2)) > 0) {
                        graphics.setColor(i);
                        graphics.drawString(itemLabels[k1], l1, i1, 20);
                    }
                }
                i1 += 14;
            }

            animFrame++;
            if (command == 38 || command == 22 || command == 6 || command == 47) {
                setCommand(4);
            }
            // The key is consumed, so the menu that opens does not take it too.
            command = 0;


    }

    public final boolean startLevel(int i) {
        leftSoftKeyVisible = false;
        rightSoftKeyVisible = false;
        clipLeft = 0;
        clipRight = screenWidth;
        clipTop = 0;
        clipBottom = screenHeight;
        mapGenerator = new MapGenerator();
        if (gameMode == 0) {
            loadSaveRecord();
            // Bytes 30 and 31 hold randomHigh in the high byte and randomLow in the low byte.
            mapGenerator.settings = readBytes(30, 2);
            // When both bytes are 0 the value falls back to 8224, which gives 32 for both
            // randomHigh and randomLow.
            if (mapGenerator.settings == 0) {
                mapGenerator.settings = 8224;
            }
            randomHigh = mapGenerator.settings >>> 8 & 0xFF;
            randomLow = mapGenerator.settings & 0xFF;
        }
        if (mapPreset != 0) {
            byte preset[] = Resources.load(mapPreset);
            active = false;
            int j = preset[0] & 0xFF;
            int k = preset[1] & 0xFF;
            if ((j | k) != 0) {
                randomHigh = j;
                randomLow = k;
            } else {
                active = true;
            }
        }
        mapGenerator.setup(9, 20, tileFlags, active);
        animFrame = 0;
        message = Resources.getString(2);
        mapGenerator.run();
        return true;
    }

    public final void finishLevel() {
        if (active) {
            tileFlags[1 + mapGenerator.startPositions[0] + ((1 + mapGenerator.startPositions[1]) << 6)] = 0;
            tileFlags[mapGenerator.startPositions[0] - 1 + ((1 + mapGenerator.startPositions[1]) << 6)] = 0;
            tileFlags[1 + mapGenerator.startPositions[0] + (mapGenerator.startPositions[1] << 6)] = 0;
            addObject(0, 9, mapGenerator.startPositions[0], mapGenerator.startPositions[1], 255, false);
            addUnit(0, 0, 1 + mapGenerator.startPositions[0], 1 + mapGenerator.startPositions[1], false);
            addUnit(0, 0, mapGenerator.startPositions[0] - 1, 1 + mapGenerator.startPositions[1], false);

            if (difficulty < 2) {
                addUnit(0, 5, 1 + mapGenerator.startPositions[0], mapGenerator.startPositions[1], false);
            }
            centerCol = mapGenerator.startPositions[0];
            centerRow = mapGenerator.startPositions[1];
            cursorCell = centerCol + (centerRow << 6);

            tileFlags[1 + mapGenerator.startPositions[2] + ((1 + mapGenerator.startPositions[3]) << 6)] = -32768;
            tileFlags[mapGenerator.startPositions[2] - 1 + ((1 + mapGenerator.startPositions[3]) << 6)] = -32768;

            addObject(1, 9, mapGenerator.startPositions[2], mapGenerator.startPositions[3], 255, false);
            addUnit(1, 0, 1 + mapGenerator.startPositions[2], 1 + mapGenerator.startPositions[3], false);
            addUnit(1, 0, mapGenerator.startPositions[2] - 1, 1 + mapGenerator.startPositions[3], false);
        }
        if (mapPreset != 0) {
            loadMap(mapPreset);
        }
        mapGenerator.release();
        mapGenerator = null;
        message = null;
        GameUtils.stopSound();
    }

    public final void drawLoadingBar(Graphics graphics) {
            int i = 0;
            int j = (screenHeight >> 1) - 10;
            graphics.setClip(0, 0, screenWidth, screenHeight);
            this.drawFrame(graphics, 0, 0, screenWidth, screenHeight);
            graphics.setColor(7039826);
            graphics.drawString(message, 14, j + 1, 20);
            graphics.setColor(16777215);
            graphics.drawString(message, 13, j, 20);
            j += fontHeight + 3;
            graphics.setColor(7039826);
            graphics.fillRect(11, j + 2, screenWidth - 21, 10);
            graphics.setColor(0);
            graphics.fillRect(10, j + 1, screenWidth - 21, 10);
            graphics.setColor(16777215);
            graphics.fillRect(8, j, screenWidth - 21, 9);
            int k = screenWidth - 23;
            int i1 = mapGenerator.progress * k >> 8;
            int j1 = 128;
            int k1 = 7;
            j++;
            for (i = 0; i < 4; i++) {
                graphics.setColor(j1 << 16 | j1 << 8);
                graphics.fillRect(9, j, i1, k1);
                graphics.setColor(j1 << 16);
                graphics.fillRect(9 + i1, j, k - i1, k1);
                k1 -= 2;
                j1 += 40;
                j++;
            }

            if (mapGenerator.finished) {
                setCommand(6);
            }

            animFrame++;

    }
    public final boolean initView(int i) {
        savedViewX = viewX;
        savedViewY = viewY;
        savedCenterCol = centerCol;
        savedCenterRow = centerRow;
        clipLeft = 8;
        clipRight = screenWidth - 8;
        clipTop = 8;
        clipBottom = screenHeight - 8;

            clipLeft = 0;
            clipRight = screenWidth;
            clipTop = 0;
            clipBottom = screenHeight;
            createFilledImage(20, 240, 120, 3702387);
            cursorX = 0;
            int j = targetX + halfWidth;
            int k = (targetY <<1) + halfHeight;
            int i1 = j + k >> 5;
            int j1 = k - j >> 5;
            viewX = i1 - j1 <<1 ;
            viewY = i1 + j1 ;
            messageTimer = 0;
            pendingKey = 0;

        return true;
    }

    public final void restoreView() {
        viewX = savedViewX;
        viewY = savedViewY;
        centerCol = savedCenterCol;
        centerRow = savedCenterRow;
    }

	public final void drawScene(Graphics g)
	{
		g.setClip(0,0,screenWidth,screenHeight);
		g.setColor(0x387E73);
		g.fillRect(0,0,screenWidth,screenHeight);
		int halfWidth  = screenWidth >> 1;
		int halfHeight = screenHeight >> 1;
		Image image;
		if ((image = createFilledImage(20, 240, 120, 0x387E73)) == null)
			return;
		if (cursorX<mapHeight)
		{
			// build the minimap progressively, four rows per frame
			for (int y=0; y<4 && cursorX<mapHeight; y++) 
			{
				for (int x=0; x<mapWidth; ++x) //for each column
					drawTile(canvasGraphics,x,cursorX);
				cursorX++;
			}
		}else
		{
			for (int m=0; m < 2; m++)
			{
				int unitIndex=0, unitCount=playerStats[m][2];
				for (int i=0; i<unitCount; i++,unitIndex+=8)	//for each unit
				{
					short from = unitRecords[m][unitIndex+0];
					int x0 = from >>> 8;
					int y0 = from & 0xff;
					short to = unitRecords[m][unitIndex+1];
					int x1 = to >>> 8;
					int y1 = to & 0xff;
					int state = unitRecords[m][unitIndex+6] & 0xf0;
					// redraw moving units, plus one unit per frame in turn
					if (((x1 != x0 || y1 != y0) && state == 0 || i == frameCount % unitCount) && (tileFlags[x0 + (y0<<6)]&0x8000)==0)
					{
						drawTile(canvasGraphics,x1,y1);
						drawTile(canvasGraphics,x0,y0);
					}
				}
				int index;
				if ((index=playerStats[m][4])!=0)
				{
					if (index>1) index = frameCount%(index-1) << 2;
					int pos;
					int x = (pos = objectRecords[m][index+0]) >>> 8;
					drawTile(canvasGraphics,x,pos&0xff);
				}
			}
		}
		int a = halfWidth - viewX - 120;
		int b = halfHeight - viewY;
		g.setClip(clipLeft,clipTop,clipRight-clipLeft,clipBottom-clipTop);
		Draw.drawRegion(g,image,0,0,240,120,0,a,b,0);
		g.setColor(0xffffff);
		// pulse of the cursor corners: 0,1,2,1
		if((frameCount&3)>=2)
			animFrame = 4-(frameCount&3);
		else
			animFrame = frameCount&3;

		int half = (cursorSize>>1)+animFrame;
		int z = (cursorHeight>>2)+animFrame;
		a = cursorSize/3+1;

		int al = halfWidth-half;
		int at = halfHeight-z;
		int ar = halfWidth+half;
		int ab = halfHeight+z;
		g.drawLine(ar,ab,ar-a,ab);
		g.drawLine(ar,ab,ar,ab-a);

		g.drawLine(al,at,al+a,at);
		g.drawLine(al,at,al,at+a);

		g.drawLine(ar,at,ar-a,at);
		g.drawLine(ar,at,ar,at+a);

		g.drawLine(al,ab,al+a,ab);
		g.drawLine(al,ab,al,ab-a);

		if (cursorX<10) return;
		int szDlgButton=command;
		// The key is consumed here, as in every other state, so it does not act again in the game.
		command=0;
		if (pendingKey==0) return;
		if (pendingKey==lastInputCode)
		{
			idleCount++;
			if (idleCount>=5)
				szDlgButton= pendingKey; // key held long enough
		}else{
			idleCount=0;
			lastInputCode = pendingKey;
		}
		// map the key to a direction: high nibble x, low nibble y (0xf = -1, 1 = +1)
		switch(szDlgButton)
		{
			case 1:
			case 6:
			case 22:
			case 38:
				savedViewX=viewX;
				savedViewY=viewY;
				savedCenterCol=centerCol;
				savedCenterRow=centerRow;
			case 47: clipTop=0; clipBottom=screenHeight; nextState=8; updateView(); break;
			case 2: szDlgButton=0xff; break;
			case 3:
			case 19: szDlgButton=0x0f; break;
			case 4: szDlgButton=0x1f; break;
			case 5:
			case 21: szDlgButton=0xf0; break;
			case 7:
			case 23: szDlgButton=0x10; break;
			case 8: szDlgButton=0xf1; break;
			case 9:
			case 25: szDlgButton=0x01; break;
			case 10: szDlgButton=0x11; break;
			default: szDlgButton=0; break;
		}
		if ((szDlgButton&0xf0)==240)
		{
			if (viewX>-119)
			{
				viewX-=4;
				// Under drawTile's projection, 4 pixels right is one column up and one row down,
				// and 2 pixels down is one up in both, so centerCol and centerRow keep matching the
				// view offset.
				centerCol--;
				centerRow++;
			}
		}else if ((szDlgButton&0xf0)==16 && viewX<119)
		{
			viewX+=4;
			centerCol++;
			centerRow--;
		}
		if ((szDlgButton&0xf)==15)
		{
			if (viewY>0)
			{
				viewY-=2;
				centerCol--;
				centerRow--;
			}
		}else if ((szDlgButton&0xf)==1 && viewY<119)
		{
			viewY+=2;
			centerCol++;
			centerRow++;
		}
	}

	public final void drawTile(Graphics g,int x,int y)
	{
		int colorA=0,colorB=0,colorC=0,colorD=0,colorE=0;
		short tile = tileFlags[x + (y<<6) & 0xfff];
		g.setClip(0,0,240,120);
		int a = x+x;
		int b = y+y;
		int z = a-b + 120;
		b = b+a >> 1;
		int d = (tile&0xc00) >> 10;
		if (tile>=0)
		{
			switch(tile&0x300)
			{
				case 0x000:
					if ((tile&0x4000)!=0)
						colorE=colorD=colorC=colorB=colorA=0x80FF80;
					else
						colorE=colorD=colorC=colorB=colorA=0x206000;
					break;
				case 0x100:
					switch(d){
					case 0:
						colorA=colorB=colorC=colorD=colorE=0x80;
						g.setColor(0x80);
						g.fillRect(z+1,b,1,1); //right dot
						g.setColor(0x80);
						g.fillRect(z-1,b,1,1); //left dot
						break;
					case 1:
						colorA=colorB=colorC=colorD=colorE=0xF00000;
						break;
					default: break;
					}
					break;
				case 0x200:
					if(cursorX<mapHeight) return; // only once the minimap is complete
					colorD=colorC=colorE=0x206000;
					switch(d){
					case 0:
						colorA = 0xF0F0F0;
						colorB = 0x80;
						break;
					case 1:
						colorA = 0xF0F0F0;
						colorB = 0xF00000;
						break;
					default: break;
					}
					break;
				case 0x300:
					switch(tile&3)
					{
					case 0:
						colorA=colorB=colorC=colorD=colorE=0x0000FF;
						break;
					case 1:
						g.setColor(0x208000);
						g.fillRect(z,b-2,1,1);
						g.setColor(0x80B000);
						g.fillRect(z,b-1,1,1);
						g.setColor(0x208000);
						g.fillRect(z+1,b,1,1); //right dot
						g.setColor(0x208000);
						g.fillRect(z-1,b,1,1); //left dot
						colorA = 0x40A000;
						colorB = 0x804000;
						colorC = 0x208000;
						colorD = 0x804000;
						colorE = 0x804000;
						break;
					case 2:
						colorA = 0xF0F000;
						colorB = 0x808000;
						colorC = 0xC0C080;
						colorD = 0xF0F000;
						colorE = 0x808000;
						break;
					case 3:
						colorA = 0x808080;
						colorB = 0xA0A080;
						colorC = 0xA0A080;
						colorD = 0x808080;
						colorE = 0xA0A0FF;
						break;
					default: break;
					}
					break;
				default: break;
			}
		}
		else if ((tile&0xfff)==0x300)
			colorA=colorB=colorC=colorD=colorE=0x387E73;
		g.setColor(colorA);
		g.fillRect(z,b,1,1); 	//draw top dot
		g.setColor(colorB);
		g.fillRect(z,b+1,1,1); 	//draw center dot
		g.setColor(colorC);
		g.fillRect(z-1,b+1,1,1); //draw left dot
		g.setColor(colorD);
		g.fillRect(z+1,b+1,1,1); //draw right dot
		g.setColor(colorE);
		g.fillRect(z,b+2,1,1); 	//draw bottom dot
	}

	public final boolean open(int direction) 
	{
		clipLeft = 8;
		clipRight = screenWidth - 16;
		if (direction == 0)
			restoreTicks = currentState; 
		layoutText(textEntry);
		animFrame=0;
		leftSoftKeyVisible = true;
		rightSoftKeyVisible = false;
		return true;
	}

	// splits a text resource into lines that fit between clipLeft and clipRight;
	// '@' followed by a code inserts a value, a line break or a picture
	final void layoutText(int resourceId){
		StringTable store = new StringTable(textResource);
		String str = store.getString(resourceId);
		int strEnd = str.length() - 1;
	
		itemLabels=new String[32];
		int titleId = 5;
		if (menuIndex == 1)
			titleId = 3;
		itemLabels[0] = Resources.getString(titleId);
	
		lineCount=1;
		int sPos = 0;
		int startPos = 0;
		int wordCount = 0;
		textHeight=0;
		maxLineWidth=0;
		while (sPos < strEnd) 
		{
			int wordStart = sPos;
			for (; sPos < strEnd; sPos++) 
			{
				char ch = str.charAt(sPos);
				if (ch == '@' || ch == ' ') 
				{
					++ wordCount;
					break;
				}
			}
			if (str.charAt(sPos ++) == '@')
			{
				int res=0;
				// Codes '1'..'7' insert numericValues[0..6], 'B'..'G' textLines[0..5], 'V'
				// nextString and 'A' a picture; any other code ends the line. '@C' gives
				// textLines[1].
				switch (str.charAt(sPos ++))
				{
					case '1': res=-1; break;
					case '2': res=-2;
						break;
					case '3': res=-3;
						break;
					case '4': res=-4;
						break;
					case '5': res=-5;
						break;
					case '6': res=-6;
						break;
					case '7': res=-7;
						break;
					case 'A': res=16;
						break;
					case 'B': res=-8;
						break;
					case 'C': res=-9;
						break;
					case 'D': res=-10;
						break;
					case 'E': res=-11;
						break;
					case 'F': res=-12;
						break;
					case 'G': res=-13;
						break;
					case 'V': res=-1000;
						break;
					default: break;
				}
	
				int width;
				if (res < 0) 
				{
					if (res == -1000) 
					{
						itemLabels[lineCount] = nextString;
					}else
					{
						int index = -res;
						if (index > 7) 				// B..G
							itemLabels[lineCount] = "" + textLines[index-8];
						else 						// 1..7
							itemLabels[lineCount] = ""+numericValues[index - 1];
					}
					width=textWidth(itemLabels[lineCount++]);
					textHeight += fontHeight + fontBaseline + 2;
				}
				else if (res == 0) // line break
				{
					itemLabels[lineCount] = str.substring(startPos, sPos-2);
					width=textWidth(itemLabels[lineCount++]);
					textHeight += fontHeight + fontBaseline + 2;
				}
				else // 'A': picture
				{
					itemLabels[lineCount ++] = null;
					width=64;
					textHeight += 32 + fontBaseline + 2;
				}
				startPos = sPos;
				wordCount=0;
				if (maxLineWidth < width)
					maxLineWidth = width;
				continue;
			}
			if (font.substringWidth(str,startPos,sPos-startPos) >= (clipRight-clipLeft))
			{
				if (wordCount < 2)
				{
					startPos = sPos;
					wordCount = 0;
					continue;
				}
				itemLabels[lineCount] = str.substring(startPos, wordStart); 
				int width=textWidth(itemLabels[lineCount++]);
				textHeight += fontHeight + fontBaseline + 2;
				startPos = wordStart;
				sPos = wordStart;
				wordCount = 0;
				if (maxLineWidth < width)
					maxLineWidth = width;
				if (sPos >= strEnd) break;
				continue;
			}
			if (sPos >= strEnd)
			{
				itemLabels[lineCount] = str.substring(startPos, strEnd+1);
				int width=textWidth(itemLabels[lineCount++]);
				textHeight += fontHeight + fontBaseline + 2;
				if (maxLineWidth < width)
					maxLineWidth = width;
				break;
			}
		}
		textScroll=0;
		textScrollMax=textHeight-(clipBottom-clipTop)+24+fontHeight;
	}

	public final void showText() {
		clearArray(itemLabels);
		leftSoftKeyVisible = true;
		rightSoftKeyVisible = true;
		clipLeft=0;
		clipRight=screenWidth;
	}

	public final void drawTextPanel(Graphics g)
	{
		int x = (screenWidth - maxLineWidth >> 1) - 8;
		int y = (clipBottom - clipTop - textHeight >> 1) + clipTop - 8;
		int w = maxLineWidth + 16;
		int h = textHeight + 24;
		int bottom = y + h - 8;
		if (x < 0)
			x = 0;
		if (w > screenWidth)
			w = screenWidth;
		if (y < clipTop)
			y = clipTop;
		if (h > clipBottom - clipTop)
			h = clipBottom - clipTop;
		drawFrame(g, x, y, w, h);
		x += 2;
		y += 6;
		w -= 4;
		h -= 12;
		g.setClip(x, y, w, h);
		y += 2;
		int lineY = y - textScroll;
		for (int line = 1; line < lineCount; line++)
		{
			if (itemLabels[line] == null)
			{
				// red arrow picture
				int centerX = screenWidth >> 1;
				int left = centerX - 32;
				int right = left + 64;
				int midY = lineY + 16;
				int endY = lineY + 32;
				g.setColor(0xFF0000);
				g.drawLine(left, midY, centerX, lineY);
				g.drawLine(right, midY, centerX, lineY);
				g.drawLine(left, midY, centerX, endY);
				g.drawLine(right, midY, centerX, endY);
				left++;
				g.drawLine(left, midY, centerX, lineY);
				g.drawLine(right, midY, centerX, lineY);
				g.drawLine(left, midY, centerX, endY);
				g.drawLine(right, midY, centerX, endY);
				lineY = endY;
			}
			else
			{
				int lineX = screenWidth - textWidth(itemLabels[line]) >> 1;
				drawGlowText(g, itemLabels[line], lineX, lineY, animFrame - line);
				lineY += fontHeight + fontBaseline + 2;
			}
		}
		g.setClip(0, 0, screenWidth, screenHeight);
		int titleWidth = textWidth(itemLabels[0]) + 12;
		int titleX = x + (w - (titleWidth >> 1));
		int titleHeight = fontHeight << 1;
		int titleY = bottom - 3;
		if (titleX > clipRight - titleWidth)
			titleX = clipRight - titleWidth;
		if (titleY > clipBottom - titleHeight)
			titleY = clipBottom - titleHeight;
		drawFrame(g, titleX, titleY, titleWidth, titleHeight);
		titleX += 6;
		int textY = titleY + (3 + fontBaseline);
		int shade = (GameUtils.sin((animFrame << 6) + 512) >> 10) + 128;
		g.setColor(0xFFFFFF);
		g.drawString(itemLabels[0], titleX + 1, textY + 1, Graphics.TOP | Graphics.LEFT);
		g.setColor((shade << 16 | shade << 8) & 0xffff00);
		g.drawString(itemLabels[0], titleX, textY, Graphics.TOP | Graphics.LEFT);
		// keys are ignored while the text fades in
		if (animFrame++ > 10)
		{
			switch (pendingKey)
			{
				case 3:
				case 19:
					textScroll -= 4;
					break;
				case 6:
				case 22:
				case 38:
				case 47:
					nextState = restoreTicks;
					break;
				case 9:
				case 25:
					textScroll += 4;
					break;
				default:
					break;
			}
		}
		pendingKey = 0;
		command = 0;
		drawScrollArrows(g, screenWidth - 6 >> 1, textY);
	}

	public final void drawScrollArrows(Graphics g, int x, int y)
	{
		// The lower clamp comes second, so textScroll ends at 0 rather than below it when
		// textScrollMax is negative.
		if (textScroll > textScrollMax)
			textScroll = textScrollMax;
		if (textScroll < 0)
			textScroll = 0;
		// blink
		if ((frameCount & 1) == 0)
			return;
		if (textScrollMax > 0)
		{
			if (textScroll > 0)
				drawTiledSprite(g, 21, x, clipTop + 2, 0, 0, 7, 6, 0, 0);
			if (textScroll < textScrollMax)
				drawTiledSprite(g, 21, x, clipBottom - 8, 7, 0, 7, 6, 0, 0);
		}
	}

	public final boolean activate(int direction) 
	{
		clipLeft=0;
		clipRight=screenWidth;
		nextScreen=-1;
		if(clipTop==0)
			changed=true;
		leftSoftKeyVisible = true;
		rightSoftKeyVisible = true;
		return true;
	}

	public final void drawGame(Graphics g) 
	{
		if (changed)
			setCommand(8);
		updateState();
		if (pendingKey==22)
			pendingKey=0;
		command=0;
		updateView();
		renderMap(g);
	}

	public final boolean setState(int state){
		clipLeft=0;
		clipRight=screenWidth;
		clipTop = 0;
		clipBottom=screenHeight;
		switch(state)
		{
			case 0:
				commandQueueCount=0;
				commandQueue=null;
				commandQueue=new int[48];
				for (int i=0;i<105;i++) 
					images[i]=null;
				System.gc();
				markerState=0;
				activeUnitType=0;
				defeatFlag=0;
				alarmLevel=0;
				selectionCount=0;
				woodCell=-1;
				stoneCell=-1;
				goldCell=-1;
				incomeTimer=0;
				buildTimer=0;
				clearArray(itemLabels);
				passCounters[0]=0;
				passCounters[1]=0;
				passCounters[2]=0;
				passCounters[3]=0;
				costs=null;
				availability=null;
				levelData=null;
				directions=null;
				return false;
			case 1: {
				costs = Resources.load(128);
				availability = Resources.load(133);
				directions = Resources.load(129);

				dispatchMode = 0;
				for (int i=0; i<4096; i++)
					tileFlags[i] = -32768;

				for (int i=0; i<2;i++)
				{
					byte[] data = Resources.load(127);
					for (int j=0; j<90; j++) playerStats[i][j]= data[j];
					playerStats[i][56]<<=8;
					playerStats[i][54]=0x00ffffff;
					playerStats[i][12]=16;
				}

				gainScale=256;
				threshold = 0;
				aiTimer=0;
				incomeTimer=0;
				dispatchMode=0;
				// Difficulty presets apply to a free game and the campaign; the missions keep the
				// defaults above or their level settings below.
				if (gameMode != 32) {
					computerActive = true;
					switch (difficulty) {
						case 0:
							playerStats[0][5] = 200;
							playerStats[0][6] = 100;
							playerStats[0][7] = 100;
							playerStats[1][5] = 50;
							playerStats[1][6] = 15;
							playerStats[1][7] = 15;
							gainScale = 512;
							buildInterval = 250;
							threshold = 50;
							aiInterval = 20;
							defenceRange = 49;
							incomeInterval = Integer.MAX_VALUE;
							break;
						case 1:
							playerStats[0][5] = 200;
							playerStats[0][6] = 100;
							playerStats[0][7] = 100;
							playerStats[1][5] = 50;
							playerStats[1][6] = 50;
							playerStats[1][7] = 50;
							gainScale = 786;
							buildInterval = 150;
							threshold = 60;
							aiInterval = 20;
							defenceRange = 36;
							incomeInterval = 2500;
							break;
						case 2:
							playerStats[0][5] = 200;
							playerStats[0][6] = 100;
							playerStats[0][7] = 100;
							playerStats[1][5] = 20;
							playerStats[1][6] = 20;
							playerStats[1][7] = 20;
							gainScale = 2048;
							buildInterval = 100;
							threshold = 100;
							aiInterval = 1;
							defenceRange = 25;
							incomeInterval = 1000;
							break;
						default:
							break;
					}
				}
				int script=134;
				mapPreset= 0;
				switch (gameMode) {
					case 16:
						switch (levelIndex) {
							case 0:
								script = 130;
								missionTexts = 84;
								mapPreset = 124;
								break;
							case 1:
								script = 131;
								missionTexts = 85;
								mapPreset = 125;
								break;
							case 2:
								script = 132;
								missionTexts = 86;
								mapPreset = 126;
								break;
							default:
								break;
						}
						break;
					case 32:
						computerActive = false;
						switch (levelIndex) {
							case 0:
								script = 116;
								missionTexts = 77;
								mapPreset = 109;
								break;
							case 1:
								script = 117;
								missionTexts = 78;
								mapPreset = 110;
								break;
							case 2:
								script = 118;
								missionTexts = 79;
								mapPreset = 111;
								break;
							case 3:
								script = 119;
								missionTexts = 80;
								mapPreset = 112;
								break;
							case 4:
								script = 120;
								missionTexts = 81;
								mapPreset = 113;
								computerActive = true;
								buildInterval = 100;
								gainScale = 256;
								buildInterval = 200;
								threshold = 30;
								aiInterval = 200;
								defenceRange = 49;
								incomeInterval = 1000;
								break;
							case 5:
								script = 121;
								missionTexts = 82;
								mapPreset = 114;
								threshold = -1000;
								break;
							case 6:
								script = 122;
								missionTexts = 83;
								mapPreset = 115;
								break;
							default:
								break;
						}
						break;
					default:
						active = true;
						changed = true;
						break;
				}
				// For gameMode 32, only levelIndex 4 turns computerActive back on, so the other
				// levels skip pickNextBuilding.
				if (computerActive) {
					buildOrderIndex = 0;
					pickNextBuilding();
				}
				// When no levelIndex matches, script stays 134.
				levelData = Resources.load(script);
				break;
			}
			default: break;
		}
		return true;
	}

	public final void drawMenu(Graphics g)
	{
		// Only these two levels load their map preset (124 or 126) before command 6.
		if (gameMode == 16&&(levelIndex==0||levelIndex==2)) {
			loadMap(mapPreset);
			setCommand(6);
		}else{
			setCommand(11);
		}
	}

    public final boolean populateItems(int index) {
        this.clipLeft = 0;
        this.clipRight = this.screenWidth;
        int i3;
        if (this.paused) {
            if (this.itemGridShown) {
                this.lastSelected = 0;
            }
            this.selectedButton = 0;
        }
        this.messageTimer = 0;
        this.message = Resources.getString(6);
        this.itemIds = new int[this.gridRows];
        this.itemLabels = new String[(this.gridRows << 1)];
        this.gridCols = 0;
        StringTable stringTable = new StringTable(this.spriteId);
        index = 0;
        while (index < this.gridRows) {
            if (canPerform(index) || !this.itemGridShown) {
                i3 = index;
                this.itemIds[this.gridCols] = index;
                if (this.category != 1) {
                    // Outside category 1, row 12 stands for a later item. Its string index moves by
                    // availability[36] + availability[40] + availability[43], but its id moves by
                    // availability[36] only. With 1, 1 and 0, the labels come from strings 28 and
                    // 29 and the id becomes 13.
                    if (i3 == 12) {
                        i3 = ((i3 + this.availability[36]) + this.availability[40]) + this.availability[43];
                        this.itemIds[this.gridCols] = this.itemIds[this.gridCols] + this.availability[36];
                    }
                }
                this.itemLabels[this.gridCols << 1] = stringTable.getString(i3 << 1);
                this.itemLabels[(this.gridCols << 1) + 1] = stringTable.getString((i3 << 1) + 1);
                this.gridCols++;
            }
            index++;
        }
        return true;
    }

    public final void clearItems() {
        this.itemIds = null;
        this.message = null;
        clearArray(this.itemLabels);
    }

    public final void drawPanel(Graphics graphics) {
        if (this.gridCols == 0) {
            this.nextState = 6;
            return;
        }
        this.clipBottom = (this.screenHeight - 26) + 1;
        graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
        graphics.setColor(0);
        graphics.fillRect(0, this.clipBottom, this.screenWidth, 26);
        if (this.paused) {
            int slot = 0;
            // The 3x3 grid spans 57 pixels, three 18-pixel cells on a 19-pixel pitch. It is
            // centred horizontally and between clipTop and clipBottom, but never placed above
            // clipTop. On a 176-pixel screen gridX is 59.
            int gridX = (this.screenWidth - 57) >> 1;
            int gridY = (((this.clipBottom - this.clipTop) - 57) >> 1) + this.clipTop;
            if (gridY < this.clipTop) {
                gridY = this.clipTop;
            }
            if (this.itemGridShown) {
                // 3x3 grid of item buttons
                graphics.setColor(4227136);
                graphics.fillRect(gridX - 1, gridY - 1, 58, 58);
                selectCommand();
                this.command = 0;
                this.pendingKey = 0;
                for (int row = 0; row < 3; row++) {
                    for (int col = 0; col < 3; col++) {
                        int cellX = (col * 19) + gridX;
                        int cellY = (row * 19) + gridY;
                        if (slot == this.selectedButton) {
                            if ((this.frameCount & 1) == 0) {
                                graphics.setColor(16777215);
                            } else {
                                graphics.setColor(16711680);
                            }
                            graphics.fillRect(cellX - 1, cellY - 1, 20, 20);
                        }
                        if (slot < this.gridCols) {
                            int tint;
                            if (this.category == 0) {
                                if (this.playerStats[0][3] > (this.playerStats[0][49] + this.playerStats[0][2])) {
                                    if (canAfford(0, this.category, this.itemIds[slot])) {
                                        tint = 0;
                                    } else {
                                        tint = 4;
                                    }
                                } else {
                                    tint = 4;
                                }
                            } else if (canAfford(0, this.category, this.itemIds[slot])) {
                                tint = 0;
                            } else {
                                tint = 4;
                            }
                            drawTiledSprite(graphics, this.iconSheet, cellX, cellY, this.itemIds[slot] * 18, 0, 18, 18, 0, tint);
                            graphics.setColor(0);
                            graphics.fillRect((cellX + 18) - 5, (cellY + 18) - 7, 4, 6);
                            int glyph = slot + 49;
                            drawTiledSprite(graphics, 15, (cellX + 18) - 4, (cellY + 18) - 8, (glyph & 31) << 2, (glyph >> 5) * 7, 4, 7, 0, tint);
                        } else {
                            graphics.fillRect(cellX, cellY, 18, 18);
                        }
                        slot++;
                    }
                }
            } else {
                // confirmation box with accept, cancel and help buttons
                boolean canAfford = canAfford(0, 2, this.lastSelected);
                switch (this.command) {
                    case 5:
                    case 21:
                        if (this.selectedButton > 0) {
                            this.selectedButton--;
                        }
                        break;
                    case 6:
                    case 22:
                    case 38:
                        if (this.selectedButton == 2) {
                            handleMenuAction(0, 87, this.lastSelected);
                            break;
                        }
                        if (canAfford && this.selectedButton == 0) {
                            startTask();
                        }
                        this.nextState = 6;
                        break;
                    case 7:
                    case 23:
                        if (this.selectedButton < 2) {
                            this.selectedButton++;
                        }
                        break;
                    case 47:
                        this.selectedButton = 1;
                        this.nextState = 6;
                        break;
                    default:
                        break;
                }
                this.command = 0;
                this.pendingKey = 0;
                int tint;
                if (canAfford) {
                    tint = 0;
                } else {
                    tint = 4;
                    if (this.selectedButton == 0) {
                        this.selectedButton = 1;
                    }
                }
                int boxWidth = 26 + textWidth(this.message);
                int boxHeight = 7 + this.fontHeight + 6;
                int boxX = (this.screenWidth - boxWidth) >> 1;
                int boxY = ((this.clipBottom - this.clipTop) >> 1) + this.clipTop - (boxHeight >> 1);
                graphics.setColor(0);
                graphics.fillRect(boxX + 1, boxY + 1, boxWidth, boxHeight);
                graphics.setColor(7031296);
                graphics.fillRect(boxX, boxY, boxWidth, boxHeight);
                graphics.setColor(11899986);
                graphics.fillRect(boxX + 1, boxY + 1, boxWidth - 2, boxHeight - 2);
                graphics.setColor(14595245);
                graphics.drawString(this.message, (boxX + 18) + 5, ((boxY + 4) - 0), 20);
                graphics.setColor(0);
                graphics.drawString(this.message, (boxX + 18) + 4, ((boxY + 3) - 0), 20);
                drawTiledSprite(graphics, this.iconSheet, boxX + 3, boxY + ((boxHeight - 18) >> 1), this.lastSelected * 18, 0, 18, 18, 0, tint);
                int buttonY = boxY + boxHeight - 3 - 7;
                if ((this.frameCount & 1) == 0) {
                    graphics.setColor(16777215);
                } else {
                    graphics.setColor(16711680);
                }
                int buttonX = boxX + boxWidth - 10 - 10 - 5 - 20;
                if (this.selectedButton == 0) {
                    graphics.drawRect(buttonX - 2, buttonY - 2, 13, 9);
                }
                drawTiledSprite(graphics, this.iconSheet, buttonX, buttonY, 432, 0, 10, 7, 0, 0);
                buttonX += 14;
                if (this.selectedButton == 1) {
                    graphics.drawRect(buttonX - 2, buttonY - 2, 13, 9);
                }
                drawTiledSprite(graphics, this.iconSheet, buttonX, buttonY, 432, 7, 10, 7, 0, 0);
                buttonX += 14;
                if (this.selectedButton == 2) {
                    graphics.drawRect(buttonX - 2, buttonY - 2, 8, 10);
                }
                drawTiledSprite(graphics, this.iconSheet, buttonX, buttonY, 442, 0, 5, 8, 0, 0);
            }
        }
        drawUnitCard(graphics, this.itemIds[this.lastSelected], this.itemLabels[this.lastSelected << 1], this.itemLabels[(this.lastSelected << 1) + 1]);
        if (!this.paused) {
            this.commandIndex = this.cursorCell;
            this.nextState = 6;
        }
    }

    public final boolean resetLayout(int index) {
        this.clipLeft = 0;
        this.clipRight = this.screenWidth;
        return true;
    }

    public final void renderScreen(Graphics graphics) {
        drawResourceBar(graphics);
        this.nextState = 6;
    }

    public final int blendColor(int startColor, int endColor, int step, int totalSteps) {
        int startRed = (startColor >> 16) & 255;
        int startGreen = (startColor >> 8) & 255;
        int startBlue = startColor & 255;
        int endRed = (endColor >> 16) & 255;
        int endGreen = (endColor >> 8) & 255;
        int endBlue = endColor & 255;
        if (step < 0) {
            step = 0;
        }
        if (step >= totalSteps) {
            return startColor;
        }
        int red = ((startRed - endRed) << 16) / totalSteps * step;
        red = (red >> 16) + endRed;
        int green = ((startGreen - endGreen) << 16) / totalSteps * step;
        green = (green >> 16) + endGreen;
        int blue = ((startBlue - endBlue) << 16) / totalSteps * step;
        blue = (blue >> 16) + endBlue;
        if (red < 0) {
            red = 0;
        } else if (red > 255) {
            red = 255;
        }
        if (green < 0) {
            green = 0;
        } else if (green > 255) {
            green = 255;
        }
        if (blue < 0) {
            blue = 0;
        } else if (blue > 255) {
            blue = 255;
        }
        return (red << 16) | (green << 8) | blue;
    }

    public final void drawGlowText(Graphics graphics, String text, int x, int y, int step) {
        graphics.setColor(blendColor(16777215, 14595245, step, 5));
        graphics.drawString(text, x + 1, y + 1, 20);
        graphics.setColor(blendColor(0, 14595245, step, 5));
        graphics.drawString(text, x, y, 20);
    }

    public final void drawFrame(Graphics graphics, int x, int y, int width, int height) {
        graphics.setColor(7031296);
        graphics.drawRect(x, y, width - 1, height - 1);
        graphics.setColor(11899986);
        graphics.drawRect(x + 1, y + 1, width - 3, height - 3);
        graphics.setColor(14595245);
        graphics.fillRect(x + 2, y + 2, width - 4, height - 4);
    }

    public final void drawUnitCard(Graphics graphics, int index, String title, String subtitle) {
        int iconX = 0;
        if (this.screenWidth > 128) {
            iconX += 2;
        }

        int costIndex = 0;
        int sheet = 17;
        switch (this.category) {
            case 0:
                // costs holds three cost bytes per item, and the categories start at entries 0,
                // 10 and 26. Category 2 item 3 reads bytes 87 to 89. Java bytes are signed, so
                // costs read as -128..127.
                costIndex = index + 0;
                sheet = 17;
                break;
            case 1:
                costIndex = index + 10;
                sheet = 18;
                break;
            case 2:
                costIndex = index + 26;
                sheet = 19;
                break;
            default:
                break;
        }

        int offset = 3 * costIndex;
        int tint = 0;
        if (this.paused) {
            if (this.costs[offset] > this.playerStats[0][5]
            || this.costs[offset + 1] > this.playerStats[0][6]
            || this.costs[offset + 2] > this.playerStats[0][7]) {
                tint = 4;
            }
        }

        //Icon
        this.drawTiledSprite(graphics, sheet, iconX, this.screenHeight - 21, index * 18, 0, 18, 18, 0, tint);

        // cost icons and amounts for the three resources
        this.drawTiledSprite(graphics, 16, 23, this.clipBottom + 14, 1 + 0, 1 + 0, 12, 9, 0, 0);
        this.drawNumber(graphics, this.costs[offset + 0], 34, this.clipBottom + 16, 2);
        this.drawTiledSprite(graphics, 16, 51, this.clipBottom + 14, 1 + 28, 1 + 0, 12, 9, 0, 0);
        this.drawNumber(graphics, this.costs[offset + 1], 62, this.clipBottom + 16, 2);
        this.drawTiledSprite(graphics, 16, 79, this.clipBottom + 14, 1 + 56, 1 + 0, 12, 9, 0, 0);
        this.drawNumber(graphics, this.costs[offset + 2], 90, this.clipBottom + 16, 2);

        this.drawText(graphics, title, 21, this.clipBottom);
        this.drawText(graphics, subtitle, 21, this.clipBottom + 6);
    }

    public final void updateState() {
        if (this.cursorCell != this.commandIndex) {
            this.clipBottom = this.screenHeight;
        }

        int command = this.command;
        if (this.pendingKey == 0) {
            return;
        }

        // a key held for five updates repeats as a movement command
        if (this.pendingKey == this.lastInputCode) {
            this.idleCount++;
            if (idleCount >= 5) {
                command = this.pendingKey;
            }
        } else {
            this.idleCount = 0;
            this.lastInputCode = this.pendingKey;
        }

        switch (command) {
            case 2:
                this.centerCol--;
                break;
            case 3:
            case 19:
                this.centerCol--;
                this.centerRow--;
                break;
            case 4:
                this.centerRow--;
                break;
            case 5:
            case 21:
                this.centerCol--;
                this.centerRow++;
                break;
            case 7:
            case 23:
                this.centerCol++;
                this.centerRow--;
                break;
            case 8:
                this.centerRow++;
                break;
            case 9:
            case 25:
                this.centerCol++;
                this.centerRow++;
                break;
            case 10:
                this.centerCol++;
                break;
            default:
                break;
        }

        switch (this.command) {
            case 1:
                setCommand(1);
                return;
            case 6:
            case 22:
            case 38:
                processAction();
                return;
            case 11:
                if (setCommand(7)) {
                    this.category = 0;
                    this.iconSheet = 17;
                    this.spriteId = 73;
                    this.gridRows = 10;
                    this.paused = true;
                    this.itemGridShown = true;
                    return;
                }
                break;
            case 12:
                if (setCommand(7)) {
                    this.category = 1;
                    this.iconSheet = 18;
                    this.spriteId = 69;
                    this.gridRows = 13;
                    this.paused = true;
                    this.itemGridShown = true;
                }
                break;
            case 47: {
                if ((tileFlags[cursorCell] & 0x300) == 256
                        && ((tileFlags[cursorCell] & 0xC00) >> 10) == 0) {
                    int offset = (tileFlags[cursorCell] & 0xFF) << 2;
                    if ((objectRecords[0][offset + 2] & 0xFF0000) != 0) {
                        // cancel one queued unit
                        playerStats[0][49]--;
                        objectRecords[0][offset + 2] -= 65536;
                        objectRecords[0][offset + 2] &= 0xDFFFFFFF;
                        if ((objectRecords[0][offset + 2] & 0xFF0000) == 0) {
                            objectRecords[0][offset + 2] &= ~0xFF00;
                        }

                        int level = playerStats[0][0];

                        int statIndex = 1;
                        switch ((objectRecords[0][offset + 3]) & 0xFF) {
                            case 2:
                                statIndex = 7;
                                break;
                            case 3:
                                statIndex = 9;
                                break;
                            case 6:
                                statIndex = 8;
                                break;
                            case 7:
                                statIndex = 4;
                                break;
                            case 8:
                                if (level >= 2) {
                                    statIndex = 6;
                                    break;
                                }
                                statIndex = 5;
                                break;
                            case 10:
                                if (level == 0) {
                                    statIndex = 2;
                                    break;
                                }
                                statIndex = 3;
                                break;
                            default:
                                break;
                        }
                        if (statIndex < 2) {
                            playerStats[0][66]--;
                            return;
                        }
                        playerStats[0][66 + statIndex - 1]--;
                        return;
                    }

                    if ((objectRecords[0][offset + 2] & 0x40000000) != 0) {
                        int id = tileFlags[cursorCell] & 0xFF;
                        int type = objectRecords[0][(id << 2) + 3] & 0xFF;
                        removeObject(0, id);
                        refundCost(0, 1, type);
                        return;
                    }
                }

                if (selectionCount == 1) {
                    clearSelection();
                    selectionCount = 0;
                    return;
                }

                if (activeUnitType != -1) {
                    if (activeUnitType == 256 && alarmLevel == 0
                            && (objectRecords[0][defeatFlag + 2] & 0xFF0000) != 0) {
                        objectRecords[0][defeatFlag + 2] -= 65536;
                        return;
                    }
                    clearSelection();
                    selectionCount = 0;
                    return;
                }

                if (setCommand(4)) {
                    this.clipTop = 0;
                    this.clipLeft = 0;
                    this.clipBottom = this.screenHeight;
                    this.clipRight = this.screenWidth;
                    this.currentScreen = 6;
                    this.nextScreen = this.currentScreen;
                    return;
                }
                break;
            }
            default:
                break;
        }
    }

    final void processAction() {
        if (((centerCol | centerRow) & ~0x3F) == 0 && cursorCell != -1) {
            // tile flags: bits 10-11 owner, bits 8-9 marker kind, low byte record index
            int side = (tileFlags[cursorCell] & 0xC00) >> 10;
            int marker = tileFlags[cursorCell] & 0x300;
            int id = tileFlags[cursorCell] & 0xFF;
            if (marker == 256 && side == 0 && tryPlaceItem(id)) {
                return;
            }
            switch (selectionCount) {
                case 0:
                    if (marker == 256 && (objectRecords[side][(id << 2) + 2] & 0x40000000) != 0) {
                        return;
                    }
                    selectCell(side, marker, id);
                    selectionCount = 6;
                    return;
                case 1:
                    if (marker == 0 && tileFlags[cursorCell] >= 0) {
                        if (canAfford(0, 1, buttonFocus)) {
                            addObject(0, buttonFocus, centerCol, centerRow, 1073741824, true);
                        }
                        clearSelection();
                        selectionCount = 0;
                        break;
                    }
                    return;
                case 6:
                    if (side == 0) {
                        if (alarmLevel == 0 && marker == 256 && markerState == 512 && activeUnitType != 0) {
                            clearSelection();
                            selectCell(side, marker, id);
                            return;
                        }
                        if (marker == 512) {
                            if (markerState == 512 && alarmLevel == 0) {
                                int unitType = unitRecords[0][(id << 3) + 3] & 0xFF;
                                if (activeUnitType != -1 && activeUnitType == unitType) {
                                    if (defeatFlag == -1) {
                                        selectUnits(0, -1);
                                        return;
                                    }
                                    if (defeatFlag == id << 3) {
                                        selectUnits(0, unitType);
                                        return;
                                    }
                                }
                            }
                            clearSelection();
                            selectCell(side, marker, id);
                            return;
                        }
                    }
                    if (alarmLevel == 0 && markerState == 512) {
                        centerX = viewX + cursorScreenX;
                        centerY = viewY + cursorScreenY;
                        hoverBottom = screenHeight;
                        hoverTimer = 8;
                        writeCellValue(0, centerCol, centerRow);
                        if (activeUnitType < 2 && marker == 768 && (tileFlags[cursorCell] & 0xF000) == 0) {
                            clearSelection();
                            selectionCount = 0;
                            return;
                        }
                        break;
                    }
                    clearSelection();
                    selectCell(side, marker, id);
                    return;
                default:
                    break;
            }
            return;
        }
    }

    final void writeCellValue(int side, int col, int row) {
        short target = (short) ((col << 8) | row);
        int offset = 0;
        for (int i = 0; i < playerStats[side][2]; i++, offset = offset + 8) {
            if ((unitRecords[side][offset + 4] & 0x8000) != 0) {
                unitRecords[side][offset + 2] = target;
                unitRecords[side][offset + 1] = unitRecords[side][offset + 0];
                unitRecords[side][offset + 7] = 0;
                unitRecords[side][offset + 3] &= 0xFF;
            }
        }
    }

    // Picks what the player's building offers from its type and the player's level.
    public final boolean tryPlaceItem(int index) {
        int offset = index << 2;
        if ((objectRecords[0][offset + 2] & 0x40000000) != 0) {
            return false;
        }
        if ((objectRecords[0][offset + 2] & 0xFF) != 255 && activeUnitType < 2 && alarmLevel == 0) {
            return false;
        }
        category = -1;
        int level = playerStats[0][0];
        switch (objectRecords[0][offset + 3] & 0xFF) {
            case 0:
                if (availability[26] == 0 && level >= 1) {
                    lastSelected = 3;
                } else {
                    if (availability[24] != 0 || level < 2) {
                        return false;
                    }
                    lastSelected = 1;
                }
                category = 2;
                break;
            case 1:
                if (availability[28] == 0 && level >= 1) {
                    lastSelected = 5;
                } else if (availability[32] == 0 && level >= 1) {
                    lastSelected = 9;
                } else if (availability[42] == 0 && level >= 2) {
                    lastSelected = 19;
                } else {
                    if (availability[41] != 0 || level < 2) {
                        return false;
                    }
                    lastSelected = 18;
                }
                category = 2;
                break;
            case 2:
                lastSelected = 7;
                category = 0;
                break;
            case 3:
                if (playerStats[0][74] + playerStats[0][65] > 0) {
                    return false;
                }
                lastSelected = 9;
                category = 0;
                break;
            case 4:
                if (availability[37] == 0 && level >= 2) {
                    lastSelected = 14;
                } else if (availability[34] == 0 && level >= 2) {
                    lastSelected = 11;
                } else if (availability[33] == 0 && level >= 3) {
                    lastSelected = 10;
                } else {
                    if (availability[35] != 0 || level < 3) {
                        return false;
                    }
                    lastSelected = 12;
                }
                category = 2;
                break;
            case 5:
                if (availability[29] != 0) {
                    return false;
                }
                lastSelected = 6;
                category = 2;
                break;
            case 6:
                if (availability[27] == 0 && level >= 1) {
                    lastSelected = 4;
                } else if (availability[31] == 0 && level >= 1) {
                    lastSelected = 8;
                } else if (availability[30] == 0 && level >= 2) {
                    lastSelected = 7;
                } else if (availability[25] == 0 && level >= 2) {
                    lastSelected = 2;
                } else if (availability[23] == 0 && level >= 3) {
                    lastSelected = 0;
                } else {
                    if (availability[38] != 0 || level < 3) {
                        if (level < 3) {
                            return false;
                        }
                        lastSelected = 8;
                        category = 0;
                        break;
                    }
                    lastSelected = 15;
                }
                category = 2;
                break;
            case 7:
                lastSelected = 4;
                category = 0;
                break;
            case 8:
                if (level < 2) {
                    lastSelected = 5;
                } else {
                    lastSelected = 6;
                }
                category = 0;
                break;
            case 9:
                category = 2;
                lastSelected = 21 + level;
                switch (level) {
                    case 0:
                        if (countUnits(0, 10, true) < 1) {
                            return false;
                        }
                        break;
                    case 1:
                        if (countUnits(0, 5, true) + countUnits(0, 6, true) < 2) {
                            return false;
                        }
                        break;
                    case 2:
                        if (countUnits(0, 3, true) < 1) {
                            return false;
                        }
                        break;
                    default:
                        return false;
                }
                break;
            case 10:
                if (level == 0) {
                    lastSelected = 2;
                } else {
                    lastSelected = 3;
                }
                category = 0;
                break;
            case 11:
                lastSelected = 0;
                category = 0;
                break;
            case 12:
                if (availability[43] == 1) {
                    return false;
                }
                category = 2;
                if (availability[43] == 0 && availability[40] != 0 && level >= 3) {
                    lastSelected = 20;
                    break;
                }
                if (availability[40] == 0 && availability[36] != 0 && level >= 2) {
                    lastSelected = 17;
                    break;
                }
                if (availability[36] == 0 && level >= 1) {
                    lastSelected = 13;
                    break;
                }
                return false;
            default:
                return false;
        }
        switch (category) {
            case 0:
                if (playerStats[0][3] <= playerStats[0][49] + playerStats[0][2]) {
                    return true;
                }
                if (setCommand(7)) {
                    paused = false;
                    iconSheet = 17;
                    spriteId = 73;
                    gridRows = 10;
                    itemGridShown = false;
                }
                playerStats[0][49]++;
                if (lastSelected < 2) {
                    playerStats[0][66]++;
                } else {
                    playerStats[0][66 + lastSelected - 1]++;
                }
                objectRecords[0][offset + 2] += 65536;
                break;
            case 2:
                if ((objectRecords[0][offset + 2] & 0x20000000) != 0) {
                    return true;
                }
                if (setCommand(7)) {
                    iconSheet = 19;
                    spriteId = 70;
                    gridRows = 24;
                    paused = true;
                    itemGridShown = false;
                    pendingCell = offset;
                }
                objectRecords[0][offset + 2] |= 0x80000000;
                break;
            default:
                return false;
        }
        return true;
    }

    public final void selectCell(int side, int value, int cellIndex) {
        this.markerState = value;
        this.alarmLevel = side;
        switch (value) {
            case 256: {
                int offset = cellIndex << 2;
                objectRecords[side][offset + 2] |= 0x80000000;
                this.defeatFlag = offset;
                this.activeUnitType = objectRecords[side][offset + 3] & 0xFF;
                if (setCommand(7)) {
                    this.category = 1;
                    this.iconSheet = 18;
                    this.spriteId = 69;
                    this.paused = false;
                    this.gridRows = 13;
                    this.lastSelected = this.activeUnitType;
                }
                break;
            }
            case 512: {
                int offset = cellIndex << 3;
                unitRecords[side][offset + 4] |= 0x8000;
                this.defeatFlag = offset;
                this.activeUnitType = unitRecords[side][offset + 3] & 0xFF;
                if (this.clipBottom == this.screenHeight && setCommand(7)) {
                    this.category = 0;
                    this.iconSheet = 17;
                    this.spriteId = 73;
                    this.paused = false;
                    this.gridRows = 10;
                    this.lastSelected = this.activeUnitType;
                }
                break;
            }
            case 768:
                tileFlags[cellIndex] |= 0x80;
                break;
            default:
                return;
        }

        this.selectionCount = 6;
    }

  public final void selectUnits(int level, int unitType) {
    this.markerState = 512;
    this.activeUnitType = unitType;
    this.defeatFlag = -1;
    this.alarmLevel = level;
    int offset = 0;
    int count = playerStats[this.alarmLevel][2];

    if (unitType == -1) {
      for(int u = 0; u < count; u++) {
        if((unitRecords[this.alarmLevel][offset + 3] & 0xff) >= 2) {
          unitRecords[this.alarmLevel][offset + 4] |= 0x8000;
        }
        
        offset += 8;
      }

    } else if(unitType < 2) {
      for(int u = 0; u < count; u++) {
        if(((unitRecords[this.alarmLevel][offset + 3] & 0xff) < 2) && (unitRecords[this.alarmLevel][offset + 7] & 0x0F) == 0) {
          unitRecords[this.alarmLevel][offset + 4] |= 0x8000;
        }
        
        offset += 8;
      }
      
    } else {
      for(int u = 0; u < count; u++) {
          if((unitRecords[this.alarmLevel][offset + 3] & 0xff) == this.activeUnitType) {
              unitRecords[this.alarmLevel][offset + 4] |= 0x8000;
          }
        
        offset += 8;
      } 
    }
  }

  public final void clearSelection() {
      if(markerState == -1) return;
    
      int offset = 0;
      
      for(int u = 0; u < playerStats[alarmLevel][2]; u++) {
          unitRecords[alarmLevel][offset + 4] &= 0x7FFF;
          offset += 8;
      }
      
      int objOffset = 0;
      
      for(int w = 0; w < playerStats[alarmLevel][4]; w++) {
          objectRecords[alarmLevel][objOffset + 2] &= 0x7FFFFFFF;
          objOffset += 4;
      }
    
      selectionCount = 0;
      markerState = -1;
      activeUnitType = -1;
  }

  public final void deductCost(int send, int cost, int type) {
    int base = 0;
    
    switch(cost) {
      case 0:
        base = 0;
        break;
      
      case 1:
        base = 10;
        break;
      
      case 2:
        base = 26;
        break;
    }
    
    int cd = (base + type) * 3;
    
    this.playerStats[send][5] -= this.costs[cd++];
    this.playerStats[send][6] -= this.costs[cd++];
    this.playerStats[send][7] -= this.costs[cd];
  
    if(this.playerStats[send][5] < 0) this.playerStats[send][5] = 0;

    if(this.playerStats[send][6] < 0) this.playerStats[send][6] = 0;

    if(this.playerStats[send][7] < 0) this.playerStats[send][7] = 0;
    
    this.changed = true;
  }

  public final void refundCost(int send, int cost, int type) {
    int base = 0;
    
    switch(cost) {
      case 0:
        base = 0;
        break;
      
      case 1:
        base = 10;
        break;
      
      case 2:
        base = 26;
        break;
    }
    
    int cd = (base + type) * 3;
    
    this.playerStats[send][5] += this.costs[cd++];
    this.playerStats[send][6] += this.costs[cd++];
    this.playerStats[send][7] += this.costs[cd];
    
    this.changed = true;
  }

  public final boolean canAfford(int send, int cost, int type) {
    int base = 0;
    
    switch(cost) {
      case 0:
        base = 0;
        break;
      
      case 1:
        base = 10;
        break;
      
      case 2:
        base = 26;
        break;
    }
    
    int cd = (base + type) * 3;
    
    if(this.playerStats[send][5] < this.costs[cd++]) return false;
    if(this.playerStats[send][6] < this.costs[cd++]) return false;
    if(this.playerStats[send][7] < this.costs[cd]) return false;
    
    return true;
  }

  public final void drawResourceBar(Graphics g) {
    g.setClip(0, 0, screenWidth, screenHeight);
    
    int left = (screenWidth - 124) >> 1;

    g.setColor(0);
    
    if(left > 0)
      g.fillRect(0, 0, screenWidth, 12);
    else
      g.fillRect(0, 11, screenWidth, 1);

    drawTiledSprite(g, 16, left, 0, 0, 0, 124, 11, 0, 0);

    drawNumber(g, playerStats[0][5], left + 11, 2, 3);
    drawNumber(g, playerStats[0][6], left + 11 + 28, 2, 3);
    drawNumber(g, playerStats[0][7], left + 11 + (28 * 2), 2, 3);
    drawNumber(g, playerStats[0][2], left + 99, 2, 2);
    drawNumber(g, playerStats[0][3], left + 113, 2, 2);

    clipTop = 12;
    changed = false;
  }

  public final void drawNumber(Graphics g, int value, int x, int y, int digits) {
    int digit;
    int divisor = 1;
    
    for(digit = 0; digit < digits - 1; ++digit)
      divisor *= 10;
    
    // clamp to the largest value that fits in the given number of digits
    if(value >= divisor * 10)
      value = divisor * 10 - 1;
    else if(value < 0)
      value = 0;
    
    while(digits > 0) {
        digit = value / divisor;
        
        drawTiledSprite(g, 16, x, y, (digit << 2) + 124, 0, 4, 8, 0, 0);
        
        x += 5;
        value -= digit * divisor;
        --digits;
        divisor /= 10;
    }
  }

  public static final void clearArray(Object[] objects) {
    if(objects == null) return;
    
    for(int idx = 0; idx < objects.length; idx++)
      objects[idx] = null;
  }  

  public final int readBytes(int off, int num) {
    int value = 0;
    
    int pad = 0;
    
    while(num > 0) {
      value <<= 8;
      
      value |= saveData[off] & 0xff;
      
      off++;
      num--;
    }
    
    return value;
  }

  public final void writeBytes(int off, int num, int value) {
    // High byte first, as readBytes reads them: the low byte goes last.
    while(num > 0) {
      saveData[off + num - 1] = (byte) (value & 0xff);
	    	 
	    value >>= 8;
	 	     
	    num--;
    }
  }

  public final void loadMap(int mid) {
    setTileFlags(0, 0, 64, 64, -32768);

    byte[] data = Resources.load(mid);

    mapWidth = 64;
    mapHeight = 64;

    int i = data[0] & 0xff;
    int j = data[1] & 0xff;

    if((i | j) != 0) {
      randomHigh = i;
      randomLow = j;
    } else {
      active = true;
    }

    for(int slot = 0; slot < 4; ++slot)
      passCounters[slot] = 0;

    playerStats[0][0] = data[2] & 0xff;

    playerStats[0][5] = data[3] & 0xff;
    playerStats[0][6] = data[4] & 0xff;
    playerStats[0][7] = data[5] & 0xff;
    playerStats[1][5] = data[6] & 0xff;
    playerStats[1][6] = data[7] & 0xff;
    playerStats[1][7] = data[8] & 0xff;

    playerStats[0][8] = -1;
    playerStats[1][8] = -1;

    changed = true;

    centerCol = data[9] & 0xff;
    centerRow = data[10] & 0xff;

    updateView();

    int count = ((data[12] & 0xff) << 8) | (data[11] & 0xff);
    int pos = 13;

    for(int entry = 0; entry < count; ++entry) {
      int player;
      int x;
      int y;

      switch(data[pos++]) {
        case 1:
          int objectType = data[pos++] & 0xff;
          player = data[pos++] & 0xff;
          x = data[pos++] & 0xff;
          y = data[pos++] & 0xff;
          int flags = data[pos++] & 0xff;
          addObject(player, objectType, x, y, flags, false);
          break;

        case 2:
          int unitType = data[pos++] & 0xff;
          player = data[pos++] & 0xff;
          x = data[pos++] & 0xff;
          y = data[pos++] & 0xff;
          addUnit(player, unitType, x, y, false);
          
          break;

        case 3:
          setTileType(0x300 | data[pos++], data[pos++] & 0xff, data[pos++] & 0xff, 31);
      }
    }

    setTileFlags(64, 0, 0, 64, 0x300);
    setTileFlags(0, 64, 64, 0, 0x300);
    clearTileFlags(64, 0, 0, 64);
    clearTileFlags(0, 64, 64, 0);
  }

  public final void updateView() {
    // Each step of column - row moves 16 pixels across, and each step of column + row moves 8
    // down. Example: centerCol 10, centerRow 4 and halfWidth 60 give (6 << 4) - 60 = 36.
    targetX = (centerCol - centerRow << 4) - halfWidth;
    targetY = (centerCol + centerRow << 3) - (halfHeight >> 1) + 8;
    // move the view two thirds of the way towards the target
    viewX = ((targetX << 1) + viewX + 1) / 3;
    viewY = ((targetY << 1) + viewY + 1) / 3;
    // Addition binds before the mask, so this is (centerCol + centerRow * 64) & 4095. A cell whose
    // low 12 bits are exactly 0x300 yields no cursor (-1).
    cursorCell = centerCol + (centerRow << 6) & 4095;

    if((cursorCell & -4096) != 0) {
      cursorCell = -1;
    } else {
      if((tileFlags[cursorCell] & 0xfff) == 768) {
        cursorCell = -1;
      }
    }
  }

  public final void setTileType(int type, int x, int y, int amount) {
    
    this.tileFlags[x + (y << 6) & 4095] &= -4096;
    
    if(amount > 31) amount = 31;
    
    this.tileFlags[x + (y << 6) & 4095] |= 0x300 | type & 0xff | (amount << 2);
  }

  public final boolean addUnit(int send, int unitType, int x, int y, boolean cost) {
    int h = x & 0x3f;
    int v = y & 0x3f;
    int cell = h + (v << 6);
    
    // the cell must be free
    if((this.tileFlags[cell] & 0xfff) != 0) return false;
    
    int index;
    
    // The limit of 26 units is checked before the cost and command below are applied.
    if((index = this.playerStats[send][2]) >= 26) return false;
    
    if(cost) this.deductCost(send, 0, unitType);
    
    this.addCommand(send, 2, unitType);
    
    // mark the cell as holding this unit and store its owner
    this.tileFlags[cell] |= 0x200 | index | send << 10 & 0xc00;
    
    int base = index << 3;
    
    short pos;
    
    pos = (short)((h << 8) | v);
    
    this.unitRecords[send][base + 0] = pos;
    this.unitRecords[send][base + 2] = pos;
    this.unitRecords[send][base + 1] = pos;
    
    this.unitRecords[send][base + 3] = (short)unitType;
    
    this.unitRecords[send][base + 4] = 0xFF;
    
    this.unitRecords[send][base + 6] = 0;
    this.unitRecords[send][base + 7] = 0;
    // a new unit of player 0 joins the current selection when it matches it
    if((this.activeUnitType == unitType || this.activeUnitType == -1) && this.alarmLevel == 0) {
      if( (this.defeatFlag == -1 && send == 0) &&
          (this.activeUnitType != -1 || unitType >= 2)) {
        this.unitRecords[send][base + 4] |= 0x8000;
      }
    }
    if(send == 0) {
      this.clearNeighbors(0, this.playerStats[send][2]);
    }
    this.playerStats[send][55] += this.playerStats[send][23 + unitType] + this.playerStats[send][13 + unitType];
    this.playerStats[send][2]++;
    this.playerStats[send][86]++;
    unitType--;
    if(unitType < 0) unitType = 0;
    this.playerStats[send][57 + unitType]++;
    return true;
  }

  public final int addObject(int send, int objectType, int x, int y, int flags, boolean cost) {
    int ind;
    
    if((ind = this.playerStats[send][4]) >= 22) return -1;

    this.playerStats[send][88]++;
    this.addCommand(send, 3, objectType);
    
    int h = x & 0x3f;
    int v = y & 0x3f;

    // mark the cell as holding this object and store its owner
    this.tileFlags[h + (v << 6)] |= 0x100 | send << 10 & 0xc00 | ind & 0xff;
    ind <<= 2;
    
    if(send == 0 && (flags & 0x40000000) == 0) {
      this.markCircle(h, v, 3);
    }
    
    switch(objectType) {
      case 0:
        this.playerStats[send][9] = h << 8 | v;
        break;

      case 9:
        this.playerStats[send][8] = h << 8 | v;
        
        if((flags & 0x40000000) == 0) this.playerStats[send][3] += 5;
        
        break;

      case 11:
        if((flags & 0x40000000) == 0) this.playerStats[send][3] += 5;
        break;

      case 12:
        if((flags & 0x40000000) == 0) {
          int slot = this.playerStats[send][48] << 2;
          
          this.buildingStates[send][slot + 0] = (short) ind;
          this.buildingStates[send][slot + 1] = 1000;
          this.buildingStates[send][slot + 2] = (short) ((h << 8) + v);
          this.buildingStates[send][slot + 3] = 0;
          
          objectType |= slot << 24;
          
          this.playerStats[send][48]++;
        }
        break;
    }

    this.objectRecords[send][ind + 0] = (h << 8) + v;
    this.objectRecords[send][ind + 1] = objectType;
    this.objectRecords[send][ind + 2] = flags;
    this.objectRecords[send][ind + 3] = objectType;

    objectType &= 0xff;
    this.playerStats[send][4]++;

    if(cost) {
      int extra = 0;
      
      if(objectType == 12) extra = this.availability[36] + this.availability[40] + this.availability[43];

      this.deductCost(send, 1, objectType + extra);
    }
    
    if(objectType != 1 && objectType != 11 && objectType != 12 && send == 0) {
      this.availability[10 + objectType] = 0;
    }
    
    return ind;
  }

  public final void removeObject(int send, int objIndex) {
    int lastIndex = this.playerStats[send][4] - 1;
    
    this.playerStats[send][89]++;
    objIndex <<= 2;
    
    int last = lastIndex << 2;
    
    int px = (this.objectRecords[send][objIndex + 0] >>> 8 & 0x3f) + ((this.objectRecords[send][objIndex + 0] & 0x3f) << 6);
    this.tileFlags[px] = 0;
    int type = this.objectRecords[send][objIndex + 3] & 0xff;
    
    if(send == 0) this.availability[10 + type] = 1;
    
    this.addCommand(send, 1, type);

    int pos;
    switch(type) {
      case 0:
        this.playerStats[send][9] = -1;
        break;
        
      case 1:
        pos = this.objectRecords[send][objIndex + 0];
        
        if(pos == this.playerStats[send][10]) {
          this.playerStats[send][10] = -1;
        } else if(pos == this.playerStats[send][11]) {
          this.playerStats[send][11] = -1;
        }
        
        break;

      case 9:
        if(send != 0) {
          if(gameMode != 32 || levelIndex == 0) {
            handleMenuAction(0, 104, 0);
          }
        } else {
          handleMenuAction(0, 104, 1);
        }
        break;

      case 11:
        if((this.objectRecords[send][objIndex + 2] & 0x40000000) == 0) {
            this.playerStats[send][3] -= 5;
        }
        
        this.changed = true;
        
        break;

      case 12:
        if((this.objectRecords[send][objIndex + 2] & 0x40000000) != 0) break;
        
        int count = this.playerStats[send][48];
        
        int from;
        
        int idx = this.objectRecords[send][objIndex + 3] >>> 24 & 0xff;
        
        from = (count - 1) << 2;
        
        // move the last building state into the freed slot and relink its object
        if(from != idx) {
          for(int k = 0; k < 4; k++) {
            this.buildingStates[send][idx + k] = this.buildingStates[send][from + k];
          }
          
          from = this.buildingStates[send][from + 0];
          int tile = this.buildingStates[send][idx + 2] & 0xffff;
          this.objectRecords[send][from + 3] = (idx << 24) | (tile << 8) | 0xc;
        }
        
        this.playerStats[send][48]--;
    }

    // move the last object into the freed slot
    if(objIndex != last) {
      // a tower with a building state takes its new offset along
      if((this.objectRecords[send][last + 3] & 0xff) == 12 && (this.objectRecords[send][last + 2] & 0x40000000) == 0)
        this.buildingStates[send][this.objectRecords[send][last + 3] >>> 24] = (short) objIndex;
      int from = this.objectRecords[send][last];
      last++;
      
      int cell = (from >>> 8 & 0x3f) + ((from & 0x3f) << 6);
      this.tileFlags[cell] &= ~0xff;
      this.tileFlags[cell] |= objIndex >> 2;
      
      this.objectRecords[send][objIndex] = from;
      objIndex++;
      this.objectRecords[send][objIndex] = this.objectRecords[send][last];
      objIndex++;
      last++;
      this.objectRecords[send][objIndex] = this.objectRecords[send][last];
      objIndex++;
      last++;
      this.objectRecords[send][objIndex] = this.objectRecords[send][last];
    } else {
      this.objectRecords[send][objIndex++] = 0;
      this.objectRecords[send][objIndex++] = 0;
      this.objectRecords[send][objIndex++] = 0;
      this.objectRecords[send][objIndex] = 0;
    }
    
    this.playerStats[send][4]--;
  }

  public final void removeUnit(int send, int unitIndex) {
    if(send == 0) this.markNeighbors(0, unitIndex);
    
    this.playerStats[send][2]--;
    
    int last = this.playerStats[send][2] << 3;
    
    unitIndex <<= 3;
    
    if(send == 0 && last == 0 && this.playerStats[0][4] == 0) this.handleMenuAction(0, 104, 1);
    
    int px = (this.unitRecords[send][unitIndex + 0] >>> 8 & 0x3f) + ((this.unitRecords[send][unitIndex + 0] & 0x3f) << 6);
    this.tileFlags[px] = 0x4000;
    
    int type = this.unitRecords[send][unitIndex + 3] & 0xff;
    this.addCommand(send, 0, type);
    
    this.playerStats[send][55] -= this.playerStats[send][23 + type] + this.playerStats[send][13 + type];
    type--;
    
    if(type < 0) type = 0;
    
    this.playerStats[send][57 + type]--;
    
    // move the last unit into the freed slot
    if(unitIndex < last) {
      int px2 = (this.unitRecords[send][last + 0] >>> 8 & 0x3f) + ((this.unitRecords[send][last + 0] & 0x3f) << 6);
      this.tileFlags[px2] &= -256;
      this.tileFlags[px2] |= unitIndex >> 3;
      
      for(int k = 0; k < 8; ++k) {
        this.unitRecords[send][unitIndex++] = this.unitRecords[send][last++];
      }
    }
    
    this.playerStats[send][87]++;
    
    if(send == 0) this.changed = true;
  }

  public final void markNeighbors(int send, int unitIndex) {
    unitIndex <<= 3;
    
    int start = (this.unitRecords[send][unitIndex + 0] >>> 8) + ((this.unitRecords[send][unitIndex + 0] & 0xff) << 6) - 65 & 0xFFF;
    
    int h;
    int v;

    for(v = 0; v < 3; v++) {
      for(h = 0; h < 3; h++) {
        if((this.tileFlags[start] & 0x1000) == 0)
	    		this.tileFlags[start] = (short)((this.tileFlags[start] & 0x3FFF) | 0x4000);
        
        start = (start + 1) & 0xFFF;
      }
      
      start = (start + 61) & 0xFFF;
    }
  }

  final void clearNeighbors(int send, int unitIndex) {
    unitIndex <<= 3;
    
    int center;
    center = ((this.unitRecords[send][unitIndex + 0] >>> 8) + ((this.unitRecords[send][unitIndex + 0] & 0xff) << 6));
    
    this.tileFlags[center - 65 & 4095] &= 16383;
    this.tileFlags[center - 64 & 4095] &= 16383;
    this.tileFlags[center - 63 & 4095] &= 16383;
    this.tileFlags[center - 1 & 4095] &= 16383;
    this.tileFlags[center & 4095] &= 16383;
    this.tileFlags[center + 1 & 4095] &= 16383;
    this.tileFlags[center + 63 & 4095] &= 16383;
    this.tileFlags[center + 64 & 4095] &= 16383;
    this.tileFlags[center + 65 & 4095] &= 16383;
  }

  static final int nextRandom() {
    randomLow += randomHigh;
    randomLow += (randomHigh & 255) >> 2;
    randomHigh ^= randomLow;
    randomHigh += (randomLow & 255) >> 1;
    return randomLow & 255;
  }

  final void updateUnits() {
    int minPopulation = this.frameCount & 8;
    
    for(int player = 0; player < 2; player++) {
      int unitIndex = 0;

      int k;

      for(int u = 0; u < this.playerStats[player][2]; unitIndex += 8) {
        switch(this.unitRecords[player][unitIndex + 7] & 0xf) {
          case 0:
            if(minPopulation != 0
                && this.unitRecords[player][unitIndex + 0] == this.unitRecords[player][unitIndex + 2]) {
              if((this.unitRecords[player][unitIndex + 4] & 0xff) < 255) {
                this.unitRecords[player][unitIndex + 4]++;
              }
            }
          case 3:
            this.updateTileState(player, unitIndex);
            break;

          case 1:
            int timerBits = this.unitRecords[player][unitIndex + 7] & 0x7f00;
            int timer = timerBits + 256;

            k = this.unitRecords[player][unitIndex + 5] & 0xff;

            int targetCol;

            int targetCell = (targetCol = this.unitRecords[player][unitIndex + 5] >>> 8) + (k << 6);
            int owner;

            if((owner = (this.tileFlags[targetCell] & 3072) >> 10) != player && (this.tileFlags[targetCell] & 0xFFF) != 0) {
              byte unitType = (byte)(this.unitRecords[player][unitIndex + 3] & 0xff);

              switch(unitType) {
                case 4:
                case 8:
                  if(timer >= 3840) {
                    timer = 0;

                    this.applyDamage(player, unitIndex, targetCell, owner);
                  }
                  break;

                default:
                  if(timer >= 2048) {
                    timer = 0;

                    this.applyDamage(player, unitIndex, targetCell, owner);
                  }
              }

              this.unitRecords[player][unitIndex + 7] &= 255;
              this.unitRecords[player][unitIndex + 7] |= (short)timer;
            } else {
              this.unitRecords[player][unitIndex + 7] = 0;
            }
            break;

          case 2:
            int countdown = this.unitRecords[player][unitIndex + 7] >>> 8;

            if(--countdown == 0) {
              // DEST
              this.unitRecords[player][unitIndex + 2] = (short)this.
              nearestTarget(player, this.unitRecords[player][unitIndex + 0], this.unitRecords[player][unitIndex + 7]);

              // STATE_FLAGS
              this.unitRecords[player][unitIndex + 7] &= 240;
              this.unitRecords[player][unitIndex + 7] |= 3;

              int target = this.unitRecords[player][unitIndex + 5];

              int cell = target >>> 8 | (target & 255) << 6;
              int amount = (this.tileFlags[cell] & 124) >> 2;
              amount--;

              if(amount == 0 || (this.tileFlags[cell] & 768) != 768) {
                // resource used up: clear the cell and pick a neighbouring one of the same kind
                this.tileFlags[cell] &= 0xf000;
                for(k = 0; k < 8; ++k) {
                  int nextX = this.unitRecords[player][unitIndex + 5] >>> 8;
                  int nextY = this.unitRecords[player][unitIndex + 5] & 0xff;

                  // directions holds eight dx,dy pairs. The first in-range neighbour of the same
                  // kind becomes the target; if none matches, word 5 keeps the emptied cell.
                  nextX += this.directions[(k << 1)];
                  nextY += this.directions[(k << 1) + 1];

                  if(((nextX | nextY) & -64) == 0) {
                    // only cells holding a resource
                    if((this.tileFlags[nextX + (nextY << 6)] & 768) != 768) continue;

                    // of the kind this unit is gathering
                    if(((this.unitRecords[player][unitIndex + 7] & 240) >> 4) != (this.tileFlags[nextX + (nextY << 6)] & 3)) continue;

                    this.unitRecords[player][unitIndex + 5] = (short)(nextX << 8 | nextY);
                    break;
                  }
                }
              } else {
                this.tileFlags[cell] &= 65411;

                this.tileFlags[cell] |= amount << 2;

                this.tileFlags[cell] |= 128;
              }
            } else {
              this.unitRecords[player][unitIndex + 7] &= 255;
              this.unitRecords[player][unitIndex + 7] |= (countdown << 8);
            }
            break;

          case 4:
            int regenBits = this.unitRecords[player][unitIndex + 7] & 0x7f00;
            int regenTimer = regenBits + 256;
            
            this.regenerate(player, unitIndex);
            this.unitRecords[player][unitIndex + 7] &= 255;
            this.unitRecords[player][unitIndex + 7] |= (short)regenTimer;
            break;
        }

        ++u;
      }
    }
  }

    /**
     * Advances one unit record: drains its status timer if one is running,
     * otherwise moves the unit one step toward its target.
     */
    final void updateTileState(int player, int cell) {
        int status;
        if (((status = unitRecords[player][cell + 6]) & 0xf00) != 0) {
            // The drain amount depends on the unit class
            int drain;
            switch (unitRecords[player][cell + 3] & 255) {
                case 0:
                case 1:
                    drain = 512;
                    break;
                case 2:
                    drain = 768;
                    break;
                case 3:
                case 5:
                case 6:
                    drain = 1024;
                    break;
                case 4:
                    drain = 768;
                    break;
                case 7:
                case 8:
                    drain = 256;
                    break;
                case 9:
                    drain = 1536;
                    break;
                default:
                    return;
            }

            unitRecords[player][cell + 6] = (short)((status - drain & 3840) | status & 255);

            if (status < unitRecords[player][cell + 6]) {
                unitRecords[player][cell + 6] &= 255;
            }
        } else if (unitRecords[player][cell] != unitRecords[player][cell + 2]) {
            // Choose movement
            int cell2;
            if (player != 0) {
                if (stepUnit(player, cell >> 3)) {
                    updateFacing(player, cell >> 3);
                }
                return;
            }

            markNeighbors(0, cell2 = cell >> 3);
            if (stepUnit(0, cell2)) {
                updateFacing(0, cell2);
            }

            clearNeighbors(0, cell2);
        }


    }

    /** Marks the cells of a filled circle around (cx, cy) on the map. */
    final void markCircle(int cx, int cy, int radius) {
        int x = 0;
        int y = radius;
        int decision = 3 - (2 * radius);

        while (y >= x) {
            for (int inner = 0; inner < x * 2; inner++) {
                tileFlags[(cx - x + inner + ((cy + y) << 6)) & 4095] &= 4095;
                tileFlags[(cx - x + inner + ((cy + y) << 6)) & 4095] |= 4096;
                tileFlags[(cx - x + inner + ((cy - y) << 6)) & 4095] &= 4095;
                tileFlags[(cx - x + inner + ((cy - y) << 6)) & 4095] |= 4096;
            }

            for (int inner = 0; inner < y * 2; inner++) {
                tileFlags[(cx - y + inner + ((cy + x) << 6)) & 4095] &= 8191;
                tileFlags[(cx - y + inner + ((cy + x) << 6)) & 4095] |= 4096;
                tileFlags[(cx - y + inner + ((cy - x) << 6)) & 4095] &= 8191;
                tileFlags[(cx - y + inner + ((cy - x) << 6)) & 4095] |= 4096;
            }

            if (decision < 0) {
                decision += (x << 1) + 3;
            } else {
                decision += ((x - y) << 1) + 10;
                y--;
            }
            x++;
        }

    }

    /** Sets the given bits on every cell of a rectangle of the map. */
    final void setTileFlags(int x, int y, int width, int height, int fill) {
        short f = (short)fill;

        while (height-- > 0) {
            int row = y + height << 6;

            for (int inner = width; inner-- > 0;) {
                tileFlags[inner + (x + row) & 4095] |= f;
            }
        }

    }

    /** Resets the upper bits of every cell of a rectangle of the map to 0x1000. */
    final void clearTileFlags(int x, int y, int width, int height) {
        while (height-- > 0) {
            int row = y + height << 6;

            for (int inner = width; inner-- > 0;) {
                tileFlags[inner + (x + row) & 4095] &= 4095;
                tileFlags[inner + (x + row) & 4095] |= 4096;
            }
        }

    }

    /** Advances the timers kept in the state word of each object of both players. */
    final void updateEntities() {
        int player = 0;

        while (player < 2) {
            int offset = 0;
            int slot = 0;

            while (slot < this.playerStats[player][4]) {
                int state = this.objectRecords[player][offset + 2];

                if ((state & 1073741824) != 0) {
                    state += 8;
                    int classIdx = this.objectRecords[player][offset + 3] & 255;

                    if ((state & 65535) >= 255) {
                        this.objectRecords[player][offset + 2] = 255;

                        if (player == 0) {
                            this.messageTimer = 20;
                            StringTable table = new StringTable(75);
                            int idx;

                            if ((idx = this.objectRecords[player][offset + 3] & 255) == 12) {
                                // availability[36], [40] and [43] are the flags of class 12
                                // upgrades 13, 17 and 20 (availability[23 + unlocked]). The text
                                // index is therefore 12 plus the number of those upgrades done.
                                idx = idx + this.availability[36] + this.availability[40] + this.availability[43];
                            }

                            this.hintBottom = table.get(idx);
                            this.message = table.get(16);

                            if (this.animating && this.countUnits(0, classIdx, true) == 1) {
                                this.handleMenuAction(0, 76, classIdx);
                            }
                        }

                        switch (classIdx) {
                            case 1:
                                // The first class 1 object fills stat slot 10 and leaves at once.
                                // The second fills slot 11. Later ones change neither slot.
                                // availability[11] is cleared only from the second one on.
                                if (this.playerStats[player][10] == -1) {
                                    this.playerStats[player][10] = this.objectRecords[player][offset];
                                    break;
                                }

                                if (this.playerStats[player][11] == -1) {
                                    this.playerStats[player][11] = this.objectRecords[player][offset];
                                }

                                if (player == 0) {
                                    this.availability[10 + classIdx] = 0;
                                }
                                break;

                            case 5:
                                this.playerStats[player][56] += this.playerStats[player][56] >> 1;
                                break;

                            case 2:
                                if (player == 0) {
                                    this.availability[7] = 1;
                                }
                                break;

                            case 3:
                                if (player == 0) {
                                    this.availability[9] = 1;
                                }
                                break;

                            case 12: {
                                this.playerStats[player][55] += this.playerStats[player][45] + this.playerStats[player][46];
                                int entry = this.playerStats[player][48] << 2;
                                this.buildingStates[player][entry] = (short)offset;
                                this.buildingStates[player][entry + 1] = 1000;
                                this.buildingStates[player][entry + 3] = 0;
                                this.playerStats[player][48]++;
                                this.objectRecords[player][offset + 3] &= 16777215;
                                this.objectRecords[player][offset + 3] |= entry << 24;
                                break;
                            }

                            case 9:
                                this.playerStats[player][3] += 5;
                                if (player == 0) {
                                    this.changed = true;
                                }
                                break;

                            case 8:
                                if (player == 0) {
                                    this.availability[6] = 1;
                                }
                                break;

                            case 11:
                                if (player == 0) {
                                    this.availability[0] = 1;
                                    this.changed = true;
                                }

                                this.playerStats[player][3] += 5;
                                break;

                            case 10:
                                if (player == 0) {
                                    this.availability[2] = 1;
                                }
                                break;

                            case 7:
                                if (player == 0) {
                                    this.availability[4] = 1;
                                }
                                break;

                            default:
                                break;
                        }
                    } else {
                        this.objectRecords[player][offset + 2] += 8;
                    }
                } else {
                    int queued;

                    if ((queued = state & 16711680) != 0) {
                        if ((state & 536870912) != 0) {
                            if ((state & 0xff00) + 2048 >= 65280) {
                                // Research by any other player also ends below, but without
                                // effect; only player 0's availability and stats change.
                                if (player == 0) {
                                    int unlocked = -1;
                                    // Each branch grants the first upgrade u whose flag
                                    // availability[23 + u] is still 0, so every upgrade is granted
                                    // once and the chain moves on. Once all flags of a class are
                                    // set, research ends with no grant and no message.
                                    switch (this.objectRecords[0][offset + 3] & 255) {
                                        case 0:
                                            if (this.availability[26] == 0) {
                                                unlocked = 3;
                                                this.playerStats[0][50] += 5;
                                                break;
                                            }

                                            if (this.availability[24] == 0) {
                                                unlocked = 1;
                                                this.playerStats[0][50] += 5;
                                            }
                                            break;
                                        case 1:
                                            if (this.availability[28] == 0) {
                                                unlocked = 5;
                                                this.playerStats[0][52] += 3;
                                                break;
                                            }

                                            if (this.availability[32] == 0) {
                                                unlocked = 9;
                                                this.playerStats[0][51] += 3;
                                                break;
                                            }

                                            if (this.availability[42] == 0) {
                                                unlocked = 19;
                                                this.playerStats[0][52] += 3;
                                                break;
                                            }

                                            if (this.availability[41] == 0) {
                                                unlocked = 18;
                                                this.playerStats[0][51] += 3;
                                            }
                                            break;
                                        case 4:
                                            if (this.availability[37] == 0) {
                                                unlocked = 14;

                                                for (int stat = 0; stat < 13; ++stat) {
                                                    this.playerStats[0][33 + stat]++;
                                                }
                                                break;
                                            }

                                            if (this.availability[34] == 0) {
                                                unlocked = 11;
                                                this.playerStats[0][42]++;
                                                this.playerStats[0][45]++;
                                                break;
                                            }

                                            if (this.availability[33] == 0) {
                                                unlocked = 10;

                                                for (int stat = 0; stat < 13; ++stat) {
                                                    this.playerStats[0][33 + stat]++;
                                                }
                                                break;
                                            }

                                            if (this.availability[35] == 0) {
                                                unlocked = 12;
                                                this.playerStats[0][42]++;
                                                this.playerStats[0][45]++;
                                            }
                                            break;
                                        case 5:
                                            // This branch has no flag test, so each completion sets
                                            // availability[29] again and raises the rate by half
                                            // again.
                                            unlocked = 6;
                                            this.playerStats[0][56] += this.playerStats[0][56] >> 1;
                                            break;
                                        case 6:
                                            if (this.availability[27] == 0) {
                                                unlocked = 4;

                                                for (int stat = 0; stat < 9; ++stat) {
                                                    this.playerStats[0][13 + stat]++;
                                                }
                                                break;
                                            }

                                            if (this.availability[31] == 0) {
                                                unlocked = 8;

                                                for (int stat = 0; stat < 9; ++stat) {
                                                    this.playerStats[0][23 + stat]++;
                                                }
                                                break;
                                            }

                                            if (this.availability[30] == 0) {
                                                unlocked = 7;

                                                for (int stat = 0; stat < 9; ++stat) {
                                                    this.playerStats[0][13 + stat]++;
                                                }
                                                break;
                                            }

                                            if (this.availability[25] == 0) {
                                                unlocked = 2;

                                                for (int stat = 0; stat < 9; ++stat) {
                                                    this.playerStats[0][23 + stat]++;
                                                }
                                                break;
                                            }

                                            if (this.availability[23] == 0) {
                                                unlocked = 0;

                                                for (int stat = 0; stat < 9; ++stat) {
                                                    this.playerStats[0][13 + stat]++;
                                                }
                                                break;
                                            }

                                            if (this.availability[38] == 0) {
                                                unlocked = 15;
                                                this.availability[8] = 1;

                                                for (int stat = 0; stat < 9; ++stat) {
                                                    this.playerStats[0][23 + stat]++;
                                                }
                                            }
                                            break;
                                        case 9:
                                            // Stat 0 counts these completions. Only the first and
                                            // second change availability flags, but every one sets
                                            // changed and calls handleMenuAction with the count
                                            // minus one.
                                            this.playerStats[0][0]++;
                                            switch (this.playerStats[0][0]) {
                                                case 1:
                                                    this.availability[15] = 1;
                                                    this.availability[16] = 1;
                                                    this.availability[17] = 1;
                                                    this.availability[18] = 1;
                                                    this.availability[2] = 0;
                                                    this.availability[3] = 1;
                                                    this.upgradeUnitType(2, 3);
                                                    break;
                                                case 2:
                                                    this.availability[12] = 1;
                                                    this.availability[14] = 1;
                                                    this.availability[13] = 1;
                                                    this.availability[5] = 0;
                                                    this.availability[6] = 1;
                                                    this.upgradeUnitType(5, 6);
                                                    break;
                                                default:
                                                    break;
                                            }
                                            this.changed = true;
                                            this.handleMenuAction(0, 68, this.playerStats[0][0] - 1);
                                            break;
                                        case 12:
                                            if (this.availability[36] == 0) {
                                                unlocked = 13;
                                                this.playerStats[0][47] = 0;
                                                this.playerStats[0][46] = 2;
                                                this.playerStats[0][45] = 15;
                                                this.playerStats[0][12] = 25;
                                                this.playerStats[1][12] = 25;
                                                break;
                                            }

                                            if (this.availability[40] == 0) {
                                                unlocked = 17;
                                                this.playerStats[0][47] = 3;
                                                this.playerStats[0][46] = 3;
                                                this.playerStats[0][45] = 20;
                                                this.playerStats[0][12] = 36;
                                                this.playerStats[1][12] = 36;
                                                break;
                                            }

                                            if (this.availability[43] == 0) {
                                                unlocked = 20;
                                                this.playerStats[0][47] = 2;
                                                this.playerStats[0][46] = 4;
                                                this.playerStats[0][45] = 25;
                                                this.playerStats[0][12] = 36;
                                                this.playerStats[1][12] = 36;
                                            }
                                            break;
                                        default:
                                            break;
                                    }

                                    if (unlocked >= 0) {
                                        this.availability[23 + unlocked] = 1;
                                        this.messageTimer = 20;
                                        StringTable bldgTable = new StringTable(74);
                                        this.hintBottom = bldgTable.get(24);
                                        this.message = bldgTable.get(unlocked);
                                    }

                                    this.setCommand(8);
                                }

                                this.objectRecords[player][offset + 2] &= 255;
                            } else {
                                this.objectRecords[player][offset + 2] += 2048;
                            }
                        } else {
                            int rate = this.playerStats[player][56];

                            if ((state & 0xff00) + rate < 65280) {
                                this.objectRecords[player][offset + 2] += rate;
                            } else {
                                int unitType = 0;
                                switch (this.objectRecords[player][offset + 3] & 255) {
                                    case 2:
                                        unitType = 7;
                                        break;
                                    case 3:
                                        unitType = 9;
                                        break;
                                    case 6:
                                        unitType = 8;
                                        break;
                                    case 7:
                                        unitType = 4;
                                        break;
                                    case 8:
                                        if (this.playerStats[0][0] >= 2) {
                                            unitType = 6;
                                        } else {
                                            unitType = 5;
                                        }
                                        break;
                                    case 10:
                                        if (this.playerStats[0][0] == 0) {
                                            unitType = 2;
                                        } else {
                                            unitType = 3;
                                        }
                                        break;
                                    case 11:
                                        unitType = 1;
                                        // Class 11 alternates between types 0 and 1 by the parity
                                        // of frameCount.
                                        if ((this.frameCount & 1) != 0) {
                                            unitType = 0;
                                        }
                                        break;
                                    default:
                                        break;
                                }

                                if (this.canAfford(player, 0, unitType)) {
                                    int baseX = this.objectRecords[player][offset] >>> 8;
                                    int baseY = this.objectRecords[player][offset] & 255;
                                    int spawnX = baseX + 1;
                                    int spawnY = baseY + 1;
                                    int step = 0;
                                    int direction = 1;
                                    int tries = 0;
                                    int ring = 1;

                                    // Search outward from the building for a free cell inside the map
                                    while ((this.tileFlags[spawnX + (spawnY << 6) & 4095] & 4095) != 0 || ((spawnX | spawnY) & -64) != 0) {
                                        // After 9 steps at one distance the multiplier ring grows,
                                        // and direction cycles through pairs 0..6 of
                                        // directions, restarting at pair 1. The loop ends
                                        // on a cell whose low 12 bits are 0 and whose
                                        // coordinates both lie in 0..63, or after 36 tries on the
                                        // building's own cell, where the add fails. The & 4095
                                        // keeps the read in range while a candidate lies outside
                                        // the map.
                                        if (++step > 8) {
                                            ++ring;
                                            step = 0;
                                            direction = 1;
                                        }

                                        int pair = (direction << 1) + 0;
                                        spawnX = baseX + this.directions[pair] * ring;
                                        spawnY = baseY + this.directions[pair + 1] * ring;
                                        direction = (direction + 1) % 7;
                                        if (tries++ >= 35) {
                                            spawnX = baseX;
                                            spawnY = baseY;
                                            break;
                                        }
                                    }

                                    int remaining = queued - 65536;
                                    if (player == 0) {
                                        this.messageTimer = 20;
                                        StringTable table = new StringTable(72);
                                        this.hintBottom = table.get(unitType);
                                        this.message = table.get(10);
                                    }

                                    if (this.addUnit(player, unitType, spawnX, spawnY, true)) {
                                        this.playerStats[player][49]--;
                                        if (--unitType < 0) {
                                            unitType = 0;
                                        }

                                        this.playerStats[player][66 + unitType]--;
                                        if (remaining == 0) {
                                            this.objectRecords[player][offset + 2] &= -16776961;
                                        } else {
                                            this.objectRecords[player][offset + 2] &= -16776961;
                                            this.objectRecords[player][offset + 2] |= remaining;
                                        }
                                    } else {
                                        // If the unit can't be added, the rest of the queue is
                                        // dropped rather than retried, and so are its counts.
                                        this.playerStats[player][49] -= queued >> 16;
                                        this.playerStats[player][66 + (unitType < 2 ? 0 : unitType - 1)] -= queued >> 16;
                                        this.objectRecords[player][offset + 2] &= -16776961;
                                        this.objectRecords[player][offset + 2] &= -16711681;
                                    }

                                    if (player == 0) {
                                        this.setCommand(8);
                                    }
                                }
                            }
                        }
                    }
                }

                ++slot;
                offset += 4;
            }

            ++player;
        }

    }

    /** Draws one frame of an object's sprite; nothing is drawn in mode 3. */
    final void drawUnitFrame(Graphics graphics, int type, int x, int y, int frame, int flags, int mode) {
        if (mode != 3) {
            byte frameCount = this.iconData[type];
            int idx = (type << 3) + (10 + (frame << 1));
            this.drawTiledSprite(graphics, 22 + type, x, y, this.iconData[idx++], 0, this.iconData[idx], frameCount, flags, mode);
        }
    }

    /** Draws a string with the bitmap font, 5 pixels per character. */
    final void drawText(Graphics graphics, String text, int x, int y) {
        int length = text.length();
        char[] chars = text.toCharArray();

        for (int pos = 0; pos < length; ++pos) {
            char ch = chars[pos];
            this.drawTiledSprite(graphics, 15, x, y, (ch & 31) << 2, (ch >> 5) * 7, 4, 7, 0, 0);
            x += 5;
        }

    }

    /** Draws the isometric map in two passes: ground tiles first, then objects and the cursor outline. */
    final void renderMap(Graphics graphics) {
        int color = 16711680;
        if (this.selectionCount == 1) {
            color = 65280;
        }

        graphics.setColor(0);
        graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
        int rows = this.cursorHeight;
        int mapU = this.viewX + (this.viewY << 1);
        int mapV = (this.viewY << 1) - this.viewX;
        int fineX = -(mapU & 31) + (mapV & 31);
        int fineY = (mapU & 31) + (mapV & 31) >> 1;
        int startX = fineX - 32;
        int screenY = -5 - fineY;
        int tileX = mapU >> 5;
        int tileY = mapV >> 5;
        int stagger = 32;
        int firstX = startX;
        int firstY = screenY;
        int firstTileX = tileX;
        int firstTileY = tileY;
        this.cursorScreenX = -64;
        this.cursorScreenY = -64;

        while (rows-- > 0) {
            int screenX = startX - stagger;
            int cols = this.cursorSize;

            while (cols-- > 0) {
                if (((tileX | tileY) & -64) == 0) {
                    int cell;
                    if ((cell = tileX + (tileY << 6)) == this.cursorCell) {
                        this.cursorScreenX = screenX;
                        this.cursorScreenY = screenY;
                    }

                    if ((this.tileFlags[cell] & 4095) == 768) {
                        this.drawSprite(graphics, 0, screenX, screenY, 0);
                    } else {
                        switch (this.tileFlags[cell] & 0xf000) {
                            case 0:
                            case 4096:
                            case 16384:
                                this.drawSprite(graphics, 4, screenX, screenY, 0);
                                break;
                            default:
                                break;
                        }
                    }
                } else {
                    this.drawSprite(graphics, 0, screenX, screenY, 0);
                }

                screenX += 64;
                ++tileX;
                --tileY;
            }

            if (stagger == 0) {
                stagger ^= 32;
                tileX -= this.cursorSize;
                tileY += this.cursorSize + 1;
            } else {
                stagger = 0;
                tileX -= this.cursorSize - 1;
                tileY += this.cursorSize;
            }

            screenY += 16;
        }

        if (this.cursorCell >= 0 && (this.selectionCount != 1 || this.tileFlags[this.cursorCell] >= 0)) {
            graphics.setColor(color);
            graphics.drawLine(this.cursorScreenX - 32, this.cursorScreenY, this.cursorScreenX, this.cursorScreenY - 16);
            graphics.drawLine(this.cursorScreenX + 32, this.cursorScreenY, this.cursorScreenX, this.cursorScreenY - 16);
            ++this.cursorScreenX;
            graphics.drawLine(this.cursorScreenX - 32, this.cursorScreenY, this.cursorScreenX, this.cursorScreenY - 16);
            graphics.drawLine(this.cursorScreenX + 32, this.cursorScreenY, this.cursorScreenX, this.cursorScreenY - 16);
            --this.cursorScreenX;
        }

        if (this.hoverTimer > 0) {
            this.drawSelectionRings(graphics);
        }

        int rowY = firstY;
        int objTileX = firstTileX;
        int objTileY = firstTileY;
        int objStagger = 32;
        int objRows = this.cursorHeight;

        while (objRows-- > 0) {
            int screenX = firstX - objStagger;
            int cols = this.cursorSize;

            while (cols-- > 0) {
                if (((objTileX | objTileY) & -64) == 0) {
                    int cell = objTileX + (objTileY << 6);
                    short flags;
                    int kind = (flags = this.tileFlags[cell]) & 768;

                    if (flags > 0) {
                        switch (kind) {
                            case 256:
                                this.drawUnit(graphics, screenX, rowY, cell);
                                break;
                            case 512:
                                this.drawSelectedUnit(graphics, screenX, rowY, cell);
                                break;
                            case 768:
                                if ((this.tileFlags[cell] & 3) != 0) {
                                    this.drawTileWithBar(graphics, screenX, rowY, cell);
                                }
                                break;
                            default:
                                break;
                        }
                    } else {
                        switch (kind) {
                            case 512: {
                                int owner = (flags & 3072) >> 10;
                                int unit = flags & 255;
                                if ((this.unitRecords[owner][(unit << 3) + 7] & 255) == 1) {
                                    this.clearNeighbors(owner, unit);
                                    this.drawSelectedUnit(graphics, screenX, rowY, cell);
                                }
                                break;
                            }
                            default:
                                break;
                        }
                    }

                    if (cell == this.cursorCell && (this.selectionCount != 1 || this.tileFlags[this.cursorCell] >= 0)) {
                        graphics.setColor(color);
                        graphics.drawLine(this.cursorScreenX - 32, this.cursorScreenY, this.cursorScreenX, this.cursorScreenY + 16);
                        graphics.drawLine(this.cursorScreenX + 32, this.cursorScreenY, this.cursorScreenX, this.cursorScreenY + 16);
                        ++this.cursorScreenX;
                        graphics.drawLine(this.cursorScreenX - 32, this.cursorScreenY, this.cursorScreenX, this.cursorScreenY + 16);
                        graphics.drawLine(this.cursorScreenX + 32, this.cursorScreenY, this.cursorScreenX, this.cursorScreenY + 16);
                        --this.cursorScreenX;
                    }
                }

                screenX += 64;
                ++objTileX;
                --objTileY;
            }

            if (objStagger == 0) {
                objStagger ^= 32;
                objTileX -= this.cursorSize;
                objTileY += this.cursorSize + 1;
            } else {
                objStagger = 0;
                objTileX -= this.cursorSize - 1;
                objTileY += this.cursorSize;
            }

            rowY += 16;
        }

    }

    /** Draws a map object and, when its cell is flagged, a progress bar above it. */
    final void drawTileWithBar(Graphics graphics, int x, int y, int cell) {
        this.drawSprite(graphics, 0 + (this.tileFlags[cell] & 3), x, y, 0);
        if ((this.tileFlags[cell] & 128) != 0) {
            x -= 8;
            y -= 4;
            graphics.setColor(0);
            graphics.fillRect(x, y, 18, 4);
            graphics.setColor(14474460);
            graphics.fillRect(x - 1, y - 1, 18, 4);
            int filled = ((this.tileFlags[cell] & 124) >> 2) + 1 >> 1;
            graphics.setColor(65280);
            graphics.fillRect(x, y, filled, 2);
            graphics.setColor(16711680);
            graphics.fillRect(x + filled, y, 16 - filled, 2);
        }

    }

    final void drawUnit(Graphics g, int screenX, int screenY, int cell) {
        int info;
        int objId = ((info = this.tileFlags[cell]) & 0xff) << 2;
        int player = (info & 0xc00) >> 10;
        int flags = this.objectRecords[player][objId + 2];
        int moveInfo = this.objectRecords[player][objId + 3];
        int baseIdx = this.playerStats[player][0];
        int frame;
        if (moveInfo >= 12) {
            frame = 56 + (this.availability[34 + 2] + this.availability[34 + 6] + this.availability[34 + 9]);
        } else {
            int dir = moveInfo & 0xff;
            frame = 33 + this.frameMap[baseIdx + (dir << 2)];
        }
        if ((flags & 0x40000000) != 0) {
            frame = 32;
            int hp = flags & 0xffff;
            if (hp >= 255) {
                this.objectRecords[player][objId + 2] = 255;
            } else {
                this.objectRecords[player][objId + 2] = flags & ~255 | hp & 255;
            }
        }
        int layer = player;
        if ((flags & 0x10000000) != 0) {
            this.objectRecords[player][objId + 2] &= ~0x10000000;
            layer = 3;
        }
        if ((moveInfo & ~0xff) != 0) {
            int pathIdx = moveInfo >>> 24;
            short targetTile = this.buildingStates[player][pathIdx + 2];
            int targetX = targetTile >>> 8;
            int targetY = targetTile & 0xff;
            int curX = this.objectRecords[player][objId + 0] >>> 8;
            int curY = this.objectRecords[player][objId + 0] & 0xff;
            int pixelLeftX = ((targetX - curX) - (targetY - curY)) * 26;
            int pixelLeftY = ((targetX - curX) + (targetY - curY)) * 12;
            int lineHeight = this.playerStats[player][47];
            // Draw the path line behind the sprite when it points upwards
            if (pixelLeftY < -10) {
                drawPathSegment(g, screenX, screenY - 32, screenX + pixelLeftX, screenY + pixelLeftY, this.buildingStates[player][pathIdx + 3], lineHeight);
                drawSprite(g, frame, screenX, screenY, layer);
            } else {
                drawSprite(g, frame, screenX, screenY, layer);
                drawPathSegment(g, screenX, screenY - 32, screenX + pixelLeftX, screenY + pixelLeftY, this.buildingStates[player][pathIdx + 3], lineHeight);
            }
        } else {
            drawSprite(g, frame, screenX, screenY, layer);
        }

        // Health or progress bar above the object
        if ((flags & 0xffff0000) != 0 || (flags & 0x80000000) != 0) {
            int b = 34;
            int b2 = 4;
            int hbx = screenX - 16;
            int hby = screenY - this.spriteOffsets[(frame << 1) + 1] - b2 - 1;
            g.setColor(0);
            g.fillRect(hbx, hby, b, b2);
            g.setColor(14474460);
            g.fillRect(hbx - 1, hby - 1, b, b2);

            int hpMax = flags >> 16 & 255;
            int stamina = flags >> 8 & 255;
            int hpCur = flags & 255;
            int ratio;
            if ((flags & 16711680) == 0) {
                int total = hpCur + 1;
                g.setColor(65280);
                ratio = total >> 3;
            } else {
                int total = stamina + 1;
                if ((flags & 536870912) == 0) {
                    String str = "" + hpMax;
                    g.drawString(str, hbx - textWidth(str) - 4, hby - (this.fontHeight >> 1), 20);
                    g.setColor(255);
                } else {
                    g.setColor(16711935);
                }
                ratio = total >> 3;
            }
            g.fillRect(hbx, hby, ratio, 2);
            if ((flags & 16711680) == 0) {
                g.setColor(16711680);
            } else {
                g.setColor(8421631);
            }
            g.fillRect(hbx + ratio, hby, 32 - ratio, 2);
        }
    }


    final void drawSelectedUnit(Graphics g, int baseX, int baseY, int cell) {
        int graphicsY;
        int cellInfo;
        int off = ((cellInfo = this.tileFlags[cell]) & 0xff) << 3;
        int side = (cellInfo & 0xc00) >> 10;
        int type = this.unitRecords[side][off + 3] & 0xff;
        int stateBits = this.unitRecords[side][off + 7] & 0xf;
        graphicsY = side;
        if (side != 0 && (cellInfo & 0x4000) != 0 && stateBits != 1) {
            return;
        }
        int slashKind = 0;
        int dirSign = 0;
        int dirIdx = (this.unitRecords[side][off + 7] >>> 8) & 0xff;
        switch (stateBits) {
            case 0:
            case 3:
                dirSign = (this.unitRecords[side][off + 6] & 0xff00) >> 8;
                break;
            case 1:
                switch (type) {
                    case 4:
                    case 8:
                        slashKind = 3;
                        break;
                    default:
                        slashKind = 4;
                        dirSign = -GameUtils.abs(GameUtils.sin((dirIdx & 7) << 7) >> 14);
                        break;
                }
                break;
            case 2:
                slashKind = 2;
                dirSign = -GameUtils.abs(GameUtils.sin((dirIdx & 7) << 7) >> 14);
                break;
            case 4:
                slashKind = 1;
                dirSign = -GameUtils.abs(GameUtils.sin((dirIdx & 7) << 7) >> 14);
                break;
        }
        // Per-facing x/y offset pairs sit at directions[80 + facing * 2]. dirVec is left pointing
        // at y, so x is read below as dirVec - 1.
        int dirVec = 80 + ((this.unitRecords[side][off + 6] & 0xff) << 1);
        int phase = 0;
        if (dirSign != 0) {
            phase = this.frameCount & 1;
        }
        int ox = dirSign * this.directions[dirVec++];
        int oy = dirSign * this.directions[dirVec];
        int dirParity = 0;
        if ((this.unitRecords[side][off + 4] & 0x4000) != 0) {
            dirParity = 2;
        }
        if ((this.unitRecords[side][off + 4] & 0x2000) != 0) {
            phase += 2;
        }
        if ((this.unitRecords[side][off + 4] & 0x1000) != 0) {
            graphicsY = 3;
            this.unitRecords[side][off + 4] = (short) (this.unitRecords[side][off + 4] & ~0x1000);
        }
        switch (slashKind) {
            case 0:
                drawUnitFrame(g, type, baseX + ox, baseY + oy, phase, dirParity, graphicsY);
                break;
            case 2:
            case 1:
            case 4:
                if (phase == 0) {
                    drawUnitFrame(g, type, baseX + ox, baseY + oy, phase, dirParity, graphicsY);
                }
                int strikeDir = (dirIdx + 2) & 7;
                if (strikeDir < 4) {
                    renderSlash(g, slashKind, (baseX - (12 * this.directions[dirVec - 1])) - 8, (baseY - (12 * this.directions[dirVec])) - 8, strikeDir, dirParity);
                }
                if (phase != 0) {
                    drawUnitFrame(g, type, baseX + ox, baseY + oy, phase, dirParity, graphicsY);
                    break;
                }
                break;
            case 3:
                if (phase == 0) {
                    drawUnitFrame(g, type, baseX + ox, baseY + oy, phase, dirParity, graphicsY);
                }
                int deltaX = (this.unitRecords[side][off + 5] >>> 8) - (this.unitRecords[side][off + 0] >>> 8);
                int deltaY = (this.unitRecords[side][off + 5] & 0xff) - (this.unitRecords[side][off + 0] & 0xff);
                int pixelDeltaX = (deltaX - deltaY) * 26;
                int pixelDeltaY = (deltaX + deltaY) * 12;
                if (type == 4) {
                    drawPathSegment(g, baseX, baseY - 4, baseX + pixelDeltaX, baseY + pixelDeltaY, dirIdx, 1);
                } else {
                    drawPathSegment(g, baseX, baseY - 4, baseX + pixelDeltaX, baseY + pixelDeltaY, dirIdx, 0);
                }
                if (phase != 0) {
                    drawUnitFrame(g, type, baseX + ox, baseY + oy, phase, dirParity, graphicsY);
                    break;
                }
                break;
        }
        int info = this.unitRecords[side][off + 4];
        int anchorX = baseX + ox;
        int anchorY = baseY + (oy - 5) - ((this.iconData[type] >> 1) + 5);
        int iconIdx = 0;
        switch (this.unitRecords[side][off + 7] & 0xf) {
            case 0:
                iconIdx = -1;
                break;
            case 1:
                iconIdx = 16;
                break;
            case 4:
                iconIdx = 32;
                break;
        }
        if (iconIdx >= 0) {
            int iconX = anchorX - (9 + 11);
            drawTiledSprite(g, 9, iconX, anchorY - 9, 0, iconIdx, 16, 16, 0, 0);
            anchorX += 9;
        }
        int hp = info & 0xff;
        if (hp < 255 || (info & 0x8000) != 0) {
            anchorX -= 9;
            int barColor;
            if ((info & 0x8000) != 0) {
                g.setColor(0);
                g.fillRect(anchorX, anchorY, 18, 4);
                g.setColor(this.defeatFlag == -1 ? 0 : 16777215);
                g.fillRect(anchorX - 1, anchorY - 1, 18, 4);
                barColor = this.activeUnitType == -1 ? 8703 : 65280;
            } else {
                g.setColor(0);
                g.fillRect(anchorX - 1, anchorY - 1, 18, 4);
                barColor = 65280;
            }
            int fillPx = (hp >> 4) + 1;
            g.setColor(barColor);
            g.fillRect(anchorX, anchorY, fillPx, 2);
            g.setColor(16711680);
            g.fillRect(anchorX + fillPx, anchorY, 16 - fillPx, 2);
        }
    }


    final boolean stepUnit(int cell, int ptrIdx) {
        int off = ptrIdx << 3;
        short pos = this.unitRecords[cell][off + 0];
        short dest = this.unitRecords[cell][off + 2];
        if (pos == dest) {
            return false;
        }
        short prevTile = this.unitRecords[cell][off + 1];
        int y0 = pos & 255;
        int x0 = pos >>> 8;
        short seg = (short) (this.tileFlags[x0 + (y0 << 6)] & 4095);
        int sx = x0;
        int sy = y0;
        int ty = dest & 255;
        int tx = dest >>> 8;
        int adx = tx - x0;
        int dx = 1;
        if (adx == 0) {
            dx = 0;
        } else if (adx < 0) {
            dx = -1;
            adx = -adx;
        }
        int ady = ty - y0;
        int dy = 1;
        if (ady == 0) {
            dy = 0;
        } else if (ady < 0) {
            dy = -1;
            ady = -ady;
        }
        // Bresenham step towards the destination, error term kept in the high byte
        int acc2 = this.unitRecords[cell][off + 3] >> 8;
        if (adx > ady) {
            acc2 += ady;
            if (acc2 << 1 >= adx) {
                y0 += dy;
                acc2 -= adx;
            }
            x0 += dx;
        } else {
            acc2 += adx;
            if (acc2 << 1 >= ady) {
                x0 += dx;
                acc2 -= ady;
            }
            y0 += dy;
        }
        if ((x0 & 255) > 63) {
            sx = x0;
        }
        if ((y0 & 255) > 63) {
            sy = y0;
        }
        this.unitRecords[cell][off + 3] = (short) (this.unitRecords[cell][off + 3] & 255);
        this.unitRecords[cell][off + 3] = (short) (this.unitRecords[cell][off + 3] | ((short) acc2 << 8));
        int dest2 = (x0 << 8) + y0;
        int occ2 = this.tileFlags[x0 + (y0 << 6)] & 4095;
        if (occ2 != 0 || dest2 == prevTile) {
            this.unitRecords[cell][off + 3] = (short) (this.unitRecords[cell][off + 3] & 255);
            if (dest2 == this.unitRecords[cell][off + 2]) {
                short oldPos = this.unitRecords[cell][off + 0];
                this.unitRecords[cell][off + 1] = oldPos;
                this.unitRecords[cell][off + 0] = (short) dest2;
                updateFacing(cell, off >> 3);
                this.unitRecords[cell][off + 6] = (short) (this.unitRecords[cell][off + 6] & 255);
                this.unitRecords[cell][off + 2] = oldPos;
                this.unitRecords[cell][off + 0] = oldPos;
                applyTileOrder(cell, off, x0, y0);
                return false;
            }
            // Blocked: try the alternative directions listed for the current facing
            int rp = 16 + ((this.unitRecords[cell][off + 6] & 255) << 3);
            x0 = sx;
            y0 = sy;
            int i = 0;
            while (i < 7) {
                int dirIdx = this.directions[rp++];
                int tmpX = x0 + this.directions[dirIdx];
                int tmpY = y0 + this.directions[dirIdx + 1];
                if (((tmpX | tmpY) & -64) == 0 && (this.tileFlags[tmpX + (tmpY << 6)] & 4095) == 0 && (tmpX << 8 | tmpY) != prevTile) {
                    x0 = tmpX;
                    y0 = tmpY;
                    this.unitRecords[cell][off + 3] = (short) (this.unitRecords[cell][off + 3] & 255);
                    break;
                }
                i++;
            }
            if (i == 7) {
                this.unitRecords[cell][off + 2] = this.unitRecords[cell][off + 0];
                return false;
            }
        }
        x0 &= 63;
        y0 &= 63;
        this.tileFlags[sx + (sy << 6)] = (short) (this.tileFlags[sx + (sy << 6)] & -4096);
        this.tileFlags[x0 + (y0 << 6)] = (short) (this.tileFlags[x0 + (y0 << 6)] & -4096 | seg);
        this.unitRecords[cell][off + 1] = this.unitRecords[cell][off + 0];
        this.unitRecords[cell][off + 0] = (short) (x0 << 8 | y0);
        return true;
    }


    final void updateFacing(int p, int u) {
        int off = u << 3;
        int curX = (this.unitRecords[p][off + 0] & 65280) >>> 8;
        int curY = this.unitRecords[p][off + 0] & 255;
        int delta = (((this.unitRecords[p][off + 1] & 65280) >>> 8) - curX << 8) & 65280 | ((this.unitRecords[p][off + 1] & 255) - curY) & 255;
        int dir = 0;
        switch (delta) {
            case 256:
                dir = 0;
                this.unitRecords[p][off + 4] = (short) (this.unitRecords[p][off + 4] | 0x2000);
                this.unitRecords[p][off + 4] = (short) (this.unitRecords[p][off + 4] & ~0x4000);
                break;
            case 65281:
                dir = 3;
                this.unitRecords[p][off + 4] = (short) (this.unitRecords[p][off + 4] | 0x4000);
                break;
            case 65280:
                dir = 4;
                this.unitRecords[p][off + 4] = (short) (this.unitRecords[p][off + 4] & ~0x2000);
                this.unitRecords[p][off + 4] = (short) (this.unitRecords[p][off + 4] | 0x4000);
                break;
            case 255:
                dir = 6;
                this.unitRecords[p][off + 4] = (short) (this.unitRecords[p][off + 4] & ~0x2000);
                this.unitRecords[p][off + 4] = (short) (this.unitRecords[p][off + 4] & ~0x4000);
                break;
            case 257:
                dir = 1;
                this.unitRecords[p][off + 4] = (short) (this.unitRecords[p][off + 4] | 0x2000);
                break;
            case 65535:
                dir = 5;
                this.unitRecords[p][off + 4] = (short) (this.unitRecords[p][off + 4] & ~0x2000);
                break;
            case 511:
                dir = 7;
                this.unitRecords[p][off + 4] = (short) (this.unitRecords[p][off + 4] & ~0x4000);
                break;
            case 1:
                dir = 2;
                this.unitRecords[p][off + 4] = (short) (this.unitRecords[p][off + 4] | 0x2000);
                this.unitRecords[p][off + 4] = (short) (this.unitRecords[p][off + 4] | 0x4000);
                break;
        }
        this.unitRecords[p][off + 6] = (short) (dir | 3840);
    }

    final void faceUnit(int p, int off, int gridX, int gridY) {
        int curX = (this.unitRecords[p][off + 0] & 65280) >>> 8;
        int curY = this.unitRecords[p][off + 0] & 255;
        int dist_v = (gridX - curX) * 181;
        int dist_h = (gridY - curY) * 181;
        int diag = dist_v - dist_h;
        int depth = dist_h + dist_v;
        if (diag > 0) {
            this.unitRecords[p][off + 4] = (short) (this.unitRecords[p][off + 4] | 0x4000);
        } else if (diag < 0) {
            this.unitRecords[p][off + 4] = (short) (this.unitRecords[p][off + 4] & ~0x4000);
        }
        if (depth < 0) {
            this.unitRecords[p][off + 4] = (short) (this.unitRecords[p][off + 4] | 0x2000);
        } else if (depth > 0) {
            this.unitRecords[p][off + 4] = (short) (this.unitRecords[p][off + 4] & ~0x2000);
        }
    }


    final void selectCommand() {
        boolean doAt = false;
        boolean isNav = false;
        int navIdx = 1000;

        switch (this.command) {
            case 21:
                navIdx = this.selectedButton - 1;
                isNav = true;
                break;
            case 23:
                navIdx = this.selectedButton + 1;
                isNav = true;
                break;
            case 19:
                navIdx = this.selectedButton - 3;
                isNav = true;
                break;
            case 25:
                navIdx = this.selectedButton + 3;
                isNav = true;
                break;
            case 22:
            case 38:
                doAt = true;
                break;
            case 47:
                setCommand(6);
                this.commandIndex = this.cursorCell;
                return;
            case 2:
                navIdx = 0;
                break;
            case 3:
                navIdx = 1;
                break;
            case 4:
                navIdx = 2;
                break;
            case 5:
                navIdx = 3;
                break;
            case 6:
                navIdx = 4;
                break;
            case 7:
                navIdx = 5;
                break;
            case 8:
                navIdx = 6;
                break;
            case 9:
                navIdx = 7;
                break;
            case 10:
                navIdx = 8;
                break;
        }

        int clamped = navIdx & 255;

        if (clamped == this.selectedButton) {
            doAt = true;
        } else if (clamped < this.gridCols) {
            this.selectedButton = clamped;
        }

        if (isNav) {
            return;
        }

        this.lastSelected = this.selectedButton;

        if (doAt) {
            startTask();
            setCommand(8);
            this.commandIndex = this.cursorCell;
        }
    }

    final void startTask() {
        switch (this.category) {
            case 0: {
                int used = this.playerStats[0][2] + this.playerStats[0][49];
                if (used >= this.playerStats[0][3]) {
                } else if (canAfford(0, 0, this.itemIds[this.lastSelected])) {
                    findUnitIndex(0, this.itemIds[this.lastSelected]);
                }
                break;
            }
            case 1: {
                int bt = this.itemIds[this.lastSelected];
                if (bt > 12) {
                    bt = 12;
                }
                if (canAfford(0, 1, this.itemIds[this.lastSelected])) {
                    this.selectionCount = 1;
                    this.buttonFocus = bt;
                    this.centerX = this.viewX + this.cursorScreenX;
                    this.centerY = this.viewY + this.cursorScreenY;
                    this.hoverBottom = this.screenHeight;
                    this.hoverTimer = 8;
                }
                break;
            }
            case 2:
                if (canAfford(0, 2, this.itemIds[this.lastSelected])) {
                    this.objectRecords[0][this.pendingCell + 2] |= 0x20000000;
                    this.objectRecords[0][this.pendingCell + 2] |= 0x10000;
                    this.objectRecords[0][this.pendingCell + 2] = this.objectRecords[0][this.pendingCell + 2] & ~0xff00;
                    deductCost(0, 2, this.itemIds[this.lastSelected]);
                }
                break;
        }
    }

    final boolean canPerform(int action) {
        if (!this.paused) {
            return true;
        }
        boolean available;
        switch (this.category) {
            case 0:
                // Availability bytes start at 0 for category 0, 10 for category 1 and 23
                // for category 2.
                available = this.availability[action] != 0;
                if (!available) {
                    return false;
                }
                if (action == 9 && this.playerStats[0][74] + this.playerStats[0][65] > 0) {
                    available = false;
                }
                return available;
            case 1:
                available = this.availability[10 + action] != 0;
                if (!available) {
                    return false;
                }
                switch (action) {
                    case 1:
                        if (countUnits(0, 1, false) >= 2) return false;
                        return true;
                    case 11:
                        if (countUnits(0, 11, false) >= 4) return false;
                        return true;
                    case 12:
                        if (countUnits(0, 12, false) >= 5) return false;
                        return true;
                }

                return true;
            case 2:
                available = this.availability[23 + action] != 0;
                break;
            default:

                return true;
        }
        return available;
    }

    final int findUnitIndex(int player, int task) {
        int type = 0;
        switch (task) {
            case 0:
                type = 11;
                break;
            case 7:
                type = 2;
                break;
            case 9:
                type = 3;
                break;
            case 4:
                type = 7;
                break;
            case 5:
            case 6:
                type = 8;
                break;
            case 8:
                type = 6;
                break;
            case 2:
            case 3:
                type = 10;
                break;
        }

        int base = 0;
        for (int i = 0; i < this.playerStats[player][4]; i++) {
            if ((this.objectRecords[player][base + 3] & 255) == type) {
                if ((this.objectRecords[player][base + 2] & 1073741824) != 0) {
                    return -1;
                }
                this.objectRecords[player][base + 2] += 65536;
                this.playerStats[player][49]++;
                int unitRank = task - 1;
                if (unitRank < 0) unitRank = 0;
                this.playerStats[player][66 + unitRank]++;
                return base;
            }
            base += 4;
        }
        return -1;
    }

    final int countUnits(int player, int type, boolean onlyAvailable) {
        int count = 0;
        int base = 0;
        int total = this.playerStats[player][4];
        for (int i = 0; i < total; i++) {
            if ((this.objectRecords[player][base + 3] & 255) == type) {
                if (onlyAvailable) {
                    if ((this.objectRecords[player][base + 2] & 1073741824) == 0) {
                        count++;
                    }
                } else {
                    count++;
                }
            }
            base += 4;
        }
        return count;
    }

    void applyTileOrder(int playerID, int unitIndex, int tileX, int tileY)
    {
        int cmd = 0;
        int position = tileX + (tileY << 6);
        switch (tileFlags[position] & 0x300)
        {
            // building tile
            case 256:
                {
                    int id = (tileFlags[position] & 0xc00) >> 10;
                    if (id == playerID)
                    {
                        int state = unitRecords[playerID][unitIndex + 3] & 0xff;
                        if (state != 0 && state != 1)
                            break;
                        if ((unitRecords[playerID][unitIndex + 7] & 0xf) == 3)
                        {
                            cmd = 0;
                            // Player 1's gains are scaled by gainScale in 8.8 fixed point. With
                            // gainScale 384, a rate of 10 yields 10*384>>8 = 15. Player 0 always
                            // uses 256, which leaves gains unscaled.
                            int scale = 256;
                            if (playerID == 1)
                                scale = gainScale;
                            switch (unitRecords[playerID][unitIndex + 7] & 0xf0)
                            {
                                case 16:
                                    playerStats[playerID][5] += playerStats[playerID][50] * scale >> 8;
                                    break;
                                case 32:
                                    playerStats[playerID][6] += playerStats[playerID][52] * scale >> 8;
                                    break;
                                case 48:
                                    playerStats[playerID][7] += playerStats[playerID][51] * scale >> 8;
                                    break;
                                default:
                                    break;
                            }
                            // Adds 1 at a scale of 256; any gainScale below 256 adds nothing.
                            playerStats[playerID][90] += scale >> 8;
                            changed = true;
                            if (playerID == 0)
                            {
                                unitRecords[playerID][unitIndex + 2] = unitRecords[playerID][unitIndex + 5];
                                unitRecords[playerID][unitIndex + 3] &= 0xff;
                                break;
                            }
                            short callback = unitRecords[playerID][unitIndex + 5];
                            int tileid = (callback >>> 8) + ((callback & 0xff) << 6);
                            int resource = scarcestResource(playerID);
                            if (resource == (tileFlags[tileid] & 0x303))
                            {
                                unitRecords[playerID][unitIndex + 2] = unitRecords[playerID][unitIndex + 5];
                                unitRecords[playerID][unitIndex + 3] &= 0xff;
                                break;
                            }
                            findNearestTile(unitRecords[playerID][unitIndex + 0], resource);
                            break;
                        }
                        int idx = (tileFlags[position] & 0xff) << 2;
                        if ((objectRecords[playerID][idx + 2] & 0xff) < 255)
                        {
                            cmd = 4;
                            unitRecords[playerID][unitIndex + 5] = (short) (tileX << 8 | tileY);
                        }
                        break;
                    }
                    cmd = 1;
                    int idx = (tileFlags[position] & 0xff) << 2;
                    unitRecords[playerID][unitIndex + 5] = (short) (tileX << 8 | tileY);
                    objectRecords[id][idx + 2] |= 0x80000000;
                    break;
                }
            // unit tile
            case 512:
                {
                    int id = (tileFlags[position] & 0xc00) >> 10;
                    if (id == playerID)
                    {
                        cmd = 0;
                        break;
                    }
                    cmd = 1;
                    int idx = (tileFlags[position] & 0xff) << 3;
                    unitRecords[playerID][unitIndex + 5] = (short) (tileX << 8 | tileY);
                    int px = unitRecords[playerID][unitIndex + 0] >>> 8;
                    int py = unitRecords[playerID][unitIndex + 0] & 0xff;
                    unitRecords[id][idx + 5] = (short) (px << 8 | py);
                    unitRecords[id][idx + 7] &= 0xfff0;
                    unitRecords[id][idx + 7] |= 1;
                    unitRecords[id][idx + 6] = (short) ((unitRecords[playerID][unitIndex + 6] & 0xff) + 4 & 7);
                    faceUnit(id, idx, px, py);
                    break;
                }
            // resource tile
            case 768:
                if ((tileFlags[position] & 3) == 0 || unitRecords[playerID][unitIndex + 3] > 1)
                    break;
                cmd = 0x6602 | (tileFlags[position] & 3) << 4;
                unitRecords[playerID][unitIndex + 5] = (short) (tileX << 8 | tileY);
                unitRecords[playerID][unitIndex + 3] &= 0xff;
                break;
            default:
                break;
        }
        unitRecords[playerID][unitIndex + 7] = (short) cmd;
    }

    int nearestTarget(int playerID, int position, int action)
    {
        int target;
        if ((target = playerStats[playerID][8]) == -1)
            return position;
        switch (action & 0xf0)
        {
            case 16:
            {
                int wide;
                if ((wide = playerStats[playerID][9]) > 0)
                {
                    int position_x = position >>> 8;
                    int position_y = position & 0xff;
                    int dx1 = (target >>> 8) - position_x;
                    int dy1 = (target & 0xff) - position_y;
                    int r = dx1 * dx1 + dy1 * dy1;
                    int x = (wide >>> 8) - position_x;
                    int y = (wide & 0xff) - position_y;
                    if (x * x + y * y <= r)
                        return wide;
                }
                return target;
            }
            case 32:
            case 48:
            {
                int sol = target;
                int position_x = position >>> 8;
                int position_y = position & 0xff;
                int s11 = (target >>> 8) - position_x;
                int s12 = (target & 0xff) - position_y;
                int distance = s11 * s11 + s12 * s12;
                for (int k = 0; k < 2; k++)
                {
                    int candidate;
                    if ((candidate = playerStats[playerID][10 + k]) > 0)
                    {
                        int s21 = (candidate >>> 8) - position_x;
                        int s22 = (candidate & 0xff) - position_y;
                        int dist = s21 * s21 + s22 * s22;
                        if (dist <= distance)
                        {
                            distance = dist;
                            sol = candidate;
                        }
                    }
                }
                return sol;
            }
            default:
                return position;
        }
    }

    void upgradeUnitType(int fromType, int toType)
    {
        int toSlot = toType - 1;
        int fromSlot = fromType - 1;
        if (toSlot < 0)
            toSlot = 0;
        if (fromSlot < 0)
            fromSlot = 0;
        for (int playerID = 0; playerID < 2; playerID++)
        {
            int index = 0;
            int units = playerStats[playerID][2];
            for (int k = 0; k < units; k++)
            {
                if ((unitRecords[playerID][index + 3] & 0xff) == fromType)
                {
                    unitRecords[playerID][index + 3] &= 0xff00;
                    unitRecords[playerID][index + 3] |= toType;
                }
                index += 8;
            }
            playerStats[playerID][57 + toSlot] = playerStats[playerID][57 + fromSlot];
            playerStats[playerID][57 + fromSlot] = 0;
            playerStats[playerID][66 + toSlot] = playerStats[playerID][66 + fromSlot];
            playerStats[playerID][66 + fromSlot] = 0;
        }
    }

    void renderSlash(Graphics g, int type, int x, int y, int step, int flags)
    {
        int image = 6;
        switch (type)
        {
            case 2:
                image = 7;
                break;
            case 3:
            case 4:
                image = 8;
                break;
            default:
                break;
        }
        switch (step)
        {
            case 0:
                drawTiledSprite(g, image, x, y, 0, 0, 20, 2, flags, 0);
                return;
            case 1:
                drawTiledSprite(g, image, x, y, 0, 2, 20, 14, flags, 0);
                return;
            case 2:
                drawTiledSprite(g, image, x, y, 0, 16, 20, 18, flags, 0);
                return;
            case 3:
                drawTiledSprite(g, image, x, y, 0, 34, 20, 4, flags, 0);
                return;
            default:
                System.out.println("->> bad step in render slash");
                return;
        }
    }

    /**
     * Each call handles one unit and one building of player 0, picked by frameCount modulo their
     * counts. On frame 10 with 3 buildings, record 1 at offset 4 is used.
     */
    void updateSight()
    {
        // only player 0 is processed here
        if (playerStats[0][2] > 0)
        {
            clearNeighbors(0, frameCount % playerStats[0][2]);
        }
        if (playerStats[0][4] > 0)
        {
            int gx = (frameCount % playerStats[0][4]) << 2;
            int packed = objectRecords[0][gx + 0];
            int y = packed & 0xff;
            int x = packed >>> 8;
            int prodtype = objectRecords[0][gx + 3] & 0xff;
            if ((objectRecords[0][gx + 2] & 0x40000000) == 0)
            {
                if (prodtype == 12)
                {
                    markCircle(x, y, 6);
                    return;
                }
                markCircle(x, y, 3);
            }
        }
    }

    void applyDamage(int player, int index, int tileOrd, int targetplayer)
    {
        int baseUnitPower = unitRecords[player][index + 3] & 0xff;
        switch (tileFlags[tileOrd] & 0x300)
        {
            case 256:
                {
                    int idx = (tileFlags[tileOrd] & 0xff) << 2;
                    int sol = objectRecords[targetplayer][idx + 2] & 0xff;
                    int group = objectRecords[targetplayer][idx + 3] & 0xff;
                    int dmg = playerStats[player][13 + baseUnitPower] << 4;
                    int remaining = sol - dmg / playerStats[targetplayer][33 + group];
                    if (remaining > 0)
                    {
                        objectRecords[targetplayer][idx + 2] &= ~0xff;
                        objectRecords[targetplayer][idx + 2] |= remaining | 0x80000000 | 0x10000000;
                    }
                    else
                    {
                        removeObject(targetplayer, tileFlags[tileOrd] & 0xff);
                        unitRecords[player][index + 7] = 0;
                    }
                    if (targetplayer == 0)
                    {
                        refreshHints();
                        return;
                    }
                    break;
                }
            case 512:
                {
                    int units = (tileFlags[tileOrd] & 0xff) << 3;
                    int lifepoints = unitRecords[targetplayer][units + 4] & 0xff;
                    int baseType = unitRecords[targetplayer][units + 3] & 0xff;
                    int dmg = playerStats[player][13 + baseUnitPower] << 4;
                    int remaining = lifepoints - dmg / playerStats[targetplayer][23 + baseType];
                    if (remaining > 0)
                    {
                        unitRecords[targetplayer][units + 4] &= 0xff00;
                        unitRecords[targetplayer][units + 4] |= remaining | 0x1000;
                        unitRecords[targetplayer][units + 2] = unitRecords[player][index + 0];
                        return;
                    }
                    removeUnit(targetplayer, tileFlags[tileOrd] & 0xff);
                    unitRecords[player][index + 7] = 0;
                    break;
                }
            default:
                break;
        }
    }

    void regenerate(int playerID, int unitIndex)
    {
        int position = (unitRecords[playerID][unitIndex + 5] >>> 8)
                + ((unitRecords[playerID][unitIndex + 5] & 0xff) << 6);
        int index = (tileFlags[position] & 0xff) << 2;
        int life = objectRecords[playerID][index + 2] & 0xff;
        if ((nextRandom() & 1) == 0)
            life++;
        if (life <= 255)
        {
            objectRecords[playerID][index + 2] &= ~0xff;
            objectRecords[playerID][index + 2] |= life | 0x80000000;
            return;
        }
        unitRecords[playerID][unitIndex + 7] = 0;
    }

    /**
     * Tries at most one unit per player per call. It starts at a frameCount-chosen record and
     * stops at the first match or after every unit was looked at once. A match is not fighting,
     * has a zero high byte at +6, and is type 2 or above. For player 0 it must also stand at its
     * destination (+0 equal to +2).
     */
    void assignIdleUnits()
    {
        for (int playerID = 0; playerID < 2; playerID++)
        {
            boolean assigned = false;
            int init = frameCount;
            int soldiers;
            if ((soldiers = playerStats[playerID][2]) != 0)
            {
                int index = 0;
                do
                {
                    if (index >= soldiers)
                        break;
                    index++;
                    int k = init++ % soldiers << 3;
                    if ((unitRecords[playerID][k + 7] & 0xf) != 1
                            && (unitRecords[playerID][k + 6] & 0xff00) == 0
                            && (unitRecords[playerID][k + 3] & 0xff) >= 2
                            && (playerID != 0 || unitRecords[playerID][k + 0] == unitRecords[playerID][k + 2]))
                    {
                        if (!tryEngage(playerID, k))
                            seekTarget(playerID, k);
                        assigned = true;
                    }
                } while (!assigned);
            }
        }
    }

    boolean tryEngage(int playerID, int index)
    {
        int proinf = unitRecords[playerID][index + 3] & 0xff;
        short coords = unitRecords[playerID][index + 0];
        int fx = coords >>> 8;
        int fy = coords & 0xff;
        int dist = 0;
        switch (proinf)
        {
            case 2:
                dist = 9;
                break;
            case 3:
                dist = 9;
                break;
            case 4:
                dist = 16;
                break;
            case 5:
                dist = 16;
                break;
            case 6:
                dist = 9;
                break;
            case 7:
                dist = 9;
                break;
            case 8:
                dist = 16;
                break;
            case 9:
                dist = 16;
                break;
            default:
                break;
        }

        int p1 = playerID ^ 1;
        int m = 0;
        int units = playerStats[p1][2];
        int range = 0;
        while (range < units)
        {
            short enemypos = unitRecords[p1][m + 0];
            int ux = (enemypos >>> 8) - fx;
            int uy = (enemypos & 0xff) - fy;
            int d = ux * ux + uy * uy;
            if (d <= 1)
            {
                unitRecords[playerID][index + 7] &= 0xfff0;
                unitRecords[playerID][index + 7] |= 1;
                unitRecords[playerID][index + 5] = unitRecords[p1][m + 0];
                unitRecords[playerID][index + 2] = unitRecords[playerID][index + 0];
                faceUnit(playerID, index, unitRecords[p1][m + 0] >>> 8, unitRecords[p1][m + 0] & 0xff);
                if ((unitRecords[p1][m + 7] & 0xf) == 1)
                    return true;
                unitRecords[p1][m + 7] &= 0xfff0;
                unitRecords[p1][m + 7] |= 1;
                unitRecords[p1][m + 5] = unitRecords[playerID][index + 0];
                unitRecords[p1][m + 2] = unitRecords[p1][m + 0];
                faceUnit(p1, m, fx, fy);
                return true;
            }
            if (d <= dist)
            {
                switch (proinf)
                {
                    case 4:
                    case 8:
                        unitRecords[playerID][index + 7] &= 0xfff0;
                        unitRecords[playerID][index + 7] |= 1;
                        unitRecords[playerID][index + 5] = unitRecords[p1][m + 0];
                        unitRecords[playerID][index + 2] = unitRecords[playerID][index + 0];
                        faceUnit(playerID, index, unitRecords[p1][m + 0] >>> 8, unitRecords[p1][m + 0] & 0xff);
                        if ((unitRecords[p1][m + 7] & 0xf) == 1)
                            return true;
                        unitRecords[p1][m + 2] = unitRecords[playerID][index + 0];
                        faceUnit(p1, m, fx, fy);
                        return true;
                    default:
                        unitRecords[playerID][index + 2] = unitRecords[p1][m + 0];
                        return true;
                }
            }
            range++;
            m += 8;
        }
        return false;
    }

    void drawPathSegment(Graphics g, int x0, int y0, int x1, int y1, int p, int xcolor)
    {
        int step = p & 0xf;
        int dx = (x1 - x0) * 20;
        int dy = (y1 - y0) * 20;
        int l_x = (dx * step >> 8) + x0;
        int l_y = (dy * step - (GameUtils.sin((step << 6) + 64) >> 4) >> 8) + y0;
        if (--step < 0)
            step = 0;
        int e_x = (dx * step >> 8) + x0;
        int e_y = (dy * step - (GameUtils.sin((step << 6) + 64) >> 4) >> 8) + y0;
        if (l_x == e_x && l_y == e_y)
            return;
        switch (xcolor)
        {
            case 0:
                g.setColor(16776960);
                g.drawLine(l_x, l_y, e_x, e_y);
                l_x--;
                l_y--;
                g.fillRect(l_x, l_y, 3, 3);
                return;
            case 1:
                g.setColor(255 * 256 * 256 + 255 * 256 + 255);
                g.drawLine(l_x, l_y, e_x, e_y);
                return;
            default:
                g.setColor(12632256);
                g.drawLine(l_x, l_y, e_x, e_y);
                l_x--;
                l_y--;
                g.fillRect(l_x, l_y, 3, 3);
                return;
        }
    }

    /**
     * Tower slot layout: +0 is the building's record offset, +1 is the target unit's record offset
     * or 1000 for none, +2 is the target's packed position, and +3 is the shot timer. Per call and
     * player, one free slot is searched circularly from a frameCount-based start. It gets the
     * first enemy unit within squared range stat 12.
     */
    void assignTargets()
    {
        for (int playerID = 0; playerID < 2; playerID++)
        {
            int bd;
            if ((bd = playerStats[playerID][48]) != 0)
            {
                int initstate = frameCount % bd << 2;
                int k = bd;
                int mdl = bd << 2;
                // look for a slot without a target (1000)
                while (buildingStates[playerID][initstate + 1] != 1000)
                {
                    initstate += 4;
                    if (initstate >= mdl)
                        initstate = 0;
                    if (--k <= 0)
                        break;
                }
                if (k > 0)
                {
                    int dist = playerStats[playerID][12];
                    short v = buildingStates[playerID][initstate + 0];
                    int packed = objectRecords[playerID][v + 0];
                    int x = packed >>> 8 & 0x3f;
                    int y = packed & 0x3f;
                    int player2 = playerID ^ 1;
                    int m = 0;
                    int units = playerStats[player2][2];
                    int range = 0;
                    while (range < units)
                    {
                        short enemypos = unitRecords[player2][m + 0];
                        int dx = (enemypos >>> 8 & 0x3f) - x;
                        int dy = (enemypos & 0x3f) - y;
                        if (dx * dx + dy * dy <= dist)
                        {
                            buildingStates[playerID][initstate + 3] = 0;
                            buildingStates[playerID][initstate + 1] = (short) m;
                            buildingStates[playerID][initstate + 2] = unitRecords[player2][m + 0];
                            objectRecords[playerID][v + 3] &= ~0xffff00;
                            objectRecords[playerID][v + 3] |= (buildingStates[playerID][initstate + 2] & 0xffff) << 8;
                            range = 1000;
                        }
                        range++;
                        m += 8;
                    }
                }
            }
        }
    }

    void advanceTasks()
    {
        for (int i = 0; i < 2; i++)
        {
            int indexstate = 0;
            int termination = playerStats[i][48];
            for (int k = 0; k < termination; k++)
            {
                short value;
                if ((value = buildingStates[i][indexstate + 1]) != 1000)
                {
                    int timer = buildingStates[i][indexstate + 3] + 1;
                    buildingStates[i][indexstate + 3] = (short) (timer & 0xf);
                    if (timer >= 16)
                    {
                        short lr = buildingStates[i][indexstate + 2];
                        int position = (lr >>> 8 & 0x3f) + ((lr & 0x3f) << 6);
                        int player;
                        if ((player = (tileFlags[position] & 0xc00) >> 10) != i && (tileFlags[position] & 0xfff) != 0)
                        {
                            if ((tileFlags[position] & 0x300) == 512)
                            {
                                int sol;
                                if ((sol = (unitRecords[player][value + 4] & 0xff)
                                        - (playerStats[i][46] << 4) / playerStats[player][23 + (unitRecords[player][value + 3] & 0xff)]) <= 0)
                                {
                                    removeUnit(player, tileFlags[position] & 0xff);
                                    buildingStates[i][indexstate + 1] = 1000;
                                    objectRecords[i][buildingStates[i][indexstate + 0] + 3] &= ~0xffff00;
                                }
                                else
                                {
                                    unitRecords[player][value + 4] &= 0xff00;
                                    unitRecords[player][value + 4] |= sol | 0x1000;
                                    if ((unitRecords[player][value + 7] & 0xf) != 1)
                                        unitRecords[player][value + 2] = (short) objectRecords[i][buildingStates[i][indexstate + 0] + 0];
                                }
                            }
                            else
                            {
                                buildingStates[i][indexstate + 1] = 1000;
                                objectRecords[i][buildingStates[i][indexstate + 0] + 3] &= ~0xffff00;
                            }
                        }
                        else
                        {
                            buildingStates[i][indexstate + 1] = 1000;
                            objectRecords[i][buildingStates[i][indexstate + 0] + 3] &= ~0xffff00;
                        }
                    }
                }
                indexstate += 4;
            }
        }
    }

    boolean setCommand(int command)
    {
        if (this.nextState != this.currentState)
        {
            if (command == 8 || command == 7)
                return false;
        }
        if (command == 7 || command == 8)
        {
            if (this.currentState == 1)
                return false;
        }

        this.nextState = command;

        return true;
    }

    void seekTarget(int playerID, int index)
    {
        short fastcall = unitRecords[playerID][index + 0];
        int fx = fastcall >>> 8 & 0x3f;
        int fy = fastcall & 0x3f;
        int proinf = unitRecords[playerID][index + 3] & 0xff;
        int dist = 0;
        switch (proinf)
        {
            case 2:
                dist = 9;
                break;
            case 3:
                dist = 9;
                break;
            case 4:
                dist = 16;
                break;
            case 5:
                dist = 16;
                break;
            case 6:
                dist = 9;
                break;
            case 7:
                dist = 9;
                break;
            case 8:
                dist = 16;
                break;
            case 9:
                dist = 16;
                break;
            default:
                break;
        }
        int closestdist = Integer.MAX_VALUE;
        int packed = -1;
        int i = playerID ^ 1;
        int localindex = 0;
        int bls = playerStats[i][4];

        int range = 0;
        while (range < bls)
        {
            int vl = objectRecords[i][localindex + 0];
            int x = vl >>> 8 & 0x3f;
            int yl = vl & 0x3f;

            int dx = x - fx;
            int dy = yl - fy;

            int d = dx * dx + dy * dy;
            if (d > 0 && d <= dist)
            {
                int type = objectRecords[i][localindex + 3] & 0xff;
                if (type == 12)
                {
                    packed = localindex;
                    break;
                }
                if (d < closestdist)
                {
                    closestdist = d;
                    packed = localindex;
                }
            }
            range++;
            localindex += 4;
        }
        if (packed >= 0)
        {
            switch (proinf)
            {
                case 4:
                case 8:
                    unitRecords[playerID][index + 7] &= 0xfff0;
                    unitRecords[playerID][index + 7] |= 1;
                    unitRecords[playerID][index + 5] = (short) objectRecords[i][packed + 0];
                    faceUnit(playerID, index, objectRecords[i][packed + 0] >>> 8, objectRecords[i][packed + 0] & 0xff);
                    unitRecords[playerID][index + 2] = unitRecords[playerID][index + 0];
                    return;
                default:
                    unitRecords[playerID][index + 2] = (short) objectRecords[i][packed + 0];
                    break;
            }
        }
    }

    /**
     * Met à jour l'état de l'IA (Joueur 1).
     * Gère les priorités, la surveillance des cibles, et la production de ressources.
     */
    final void updateGame() {
        int enemyCount = playerStats[0][2];
        if (enemyCount != 0) {
            int scan = playerStats[1][54];
            int ownStrength = playerStats[1][55];
            int enemyStrength = playerStats[0][55];
            int scanIndex = (scan & 2130706432) >> 24;
            int bestDist = scan & 16777215;
            if (scanIndex >= enemyCount) {
                dispatchMode = 0;
                // Attack (mode 2) when the enemy is weaker than 1.25 times our strength and ours
                // has reached threshold. For example, own 40 allows an enemy up to 49. Otherwise
                // defend (mode 1) if the closest enemy's squared distance is within defenceRange.
                if (enemyStrength < ownStrength + (ownStrength >> 2) && ownStrength >= threshold) {
                    dispatchMode = 2;
                }
                else if (bestDist <= defenceRange) {
                    dispatchMode = 1;
                }
                playerStats[1][54] = 16777215;
            }
            else {
                // Une unité du joueur 0 examinée par appel : on garde la plus proche de la base
                int base = playerStats[1][8];
                if (base >= 0) {
                    int baseX = base >>> 8;
                    int baseY = base & 255;
                    short pos = unitRecords[0][(scanIndex << 3) + 0];
                    int dx = baseX - (pos >>> 8);
                    int dy = baseY - (pos & 255);
                    int dist = dx * dx + dy * dy;
                    if (dist < bestDist) {
                        bestDist = dist;
                        playerStats[1][53] = unitRecords[0][(scanIndex << 3) + 0];
                    }
                    scanIndex++;
                    playerStats[1][54] = bestDist & 16777215 | scanIndex << 24;
                }
            }
        }
        if (computerActive) {
            // Post-increment makes this fire once every incomeInterval + 1 calls, adding stat 57 to
            // each of the stocks 5 to 7.
            if (incomeTimer++ >= incomeInterval) {
                playerStats[1][5] += playerStats[1][57];
                playerStats[1][6] += playerStats[1][57];
                playerStats[1][7] += playerStats[1][57];
                incomeTimer = 0;
            }
            // buildTimer resets only when tryPlaceBuilding returns true, which it does unless the
            // pending building is unaffordable, so an unaffordable build is retried on every call.
            if (buildTimer++ >= buildInterval) {
                pickNextBuilding();
                if (tryPlaceBuilding()) {
                    buildTimer = 0;
                }
            }
            // The timer resets only when a command is actually queued, so a refused attempt is
            // retried on every later call. The type tried is frameCount % 10, from 0 to 9.
            if (aiTimer++ >= aiInterval && tryQueueCommand(frameCount % 10)) {
                aiTimer = 0;
            }
        }
        // Les unités inactives repartent vers la ressource la plus utile au joueur 1
        int unitSlot = 0;
        int unitCount;
        if ((unitCount = playerStats[1][2]) == 0) return;
        do {
            if (( unitRecords[1][unitSlot+3] & 0xFF ) < 2
                && ( unitRecords[1][unitSlot+7] & 0xFF ) == 0
                && ( unitRecords[1][unitSlot+2] == unitRecords[1][unitSlot] ||
                     unitRecords[1][unitSlot+1] == unitRecords[1][unitSlot] ) )
                unitRecords[1][unitSlot+2]
                = findNearestTile( unitRecords[1][unitSlot], scarcestResource(1) );
            unitSlot += 8;
        } while ( --unitCount > 0 );
        if (!computerActive) return;
        // Envoi des unités du joueur 1 d'état >= 2 vers le joueur 0 ou vers l'ennemi repéré près de la base
        int sent = playerStats[1][2];
        int firstGroup = 0;
        int total = playerStats[1][2];
        short attackTarget = -1;
        short defenseTarget = -1;
        switch (dispatchMode) {
            case 1:
                if (playerStats[1][8] != -1) {
                    // Jitters the target by 0 or 1 in y and by -2 to +1 in x, both taken from
                    // frameCount. For example, x 16, y 32 with frameCount 5 gives x 15, y 33.
                    attackTarget = (short) (playerStats[0][8] + (frameCount & 1) + ((frameCount & 3) - 2 << 8));
                    defenseTarget = (short) playerStats[1][53];
                    sent >>= 3;
                    firstGroup = total - sent;
                }
                break;
            case 2:
                if (playerStats[0][8] != -1) {
                    attackTarget = (short) (playerStats[0][8] + (frameCount & 1) + ((frameCount & 3) - 2 << 8));
                    sent >>= 2;
                    firstGroup = total - sent;
                }
                break;
            default:
                break;
        }
        if (dispatchMode != 0) {
            unitSlot = 0;
            if (attackTarget >= 0) {
                int n = 0;
                while (n < firstGroup) {
                    if ((unitRecords[1][unitSlot+3] & 0xFF) >= 2
                        && (unitRecords[1][unitSlot+7] & 0xF) != 1)
                        unitRecords[1][unitSlot+2] = attackTarget;
                    n++;
                    unitSlot += 8;
                }
            }
            if (defenseTarget >= 0) {
                int n = firstGroup;
                while (n < total) {
                    if ((unitRecords[1][unitSlot+3] & 0xFF) >= 2
                        && (unitRecords[1][unitSlot+7] & 0xF) != 1)
                        unitRecords[1][unitSlot+2] = defenseTarget;
                    n++;
                    unitSlot += 8;
                }
            }
            dispatchMode = 0;
        }
    }

    /**
     * Tente de placer un bâtiment selon les besoins et les ressources.
     *
     * @return true si l'action a été traitée (même si aucun placement n'a eu lieu).
     */
    final boolean tryPlaceBuilding() {
        // Returns true when nothing is pending and when there is no base (stat 8 is -1), so the
        // caller's counter restarts. Only an unaffordable building returns false.
        if (pendingBuilding == -1) {
            return true;
        }
        if (!canAfford(1, 1, pendingBuilding)) {
            return false;
        }
        int tile = playerStats[1][8];
        if (tile == -1) {
            return true;
        }
        tile = findNearbyFreeTile(tile);
        addObject(1, pendingBuilding, tile >>> 8, tile & 255, 1073741824, false);
        return true;
    }

    /**
     * Sélectionne la prochaine unité à construire depuis la liste (1D) de priorités.
     * Met à jour pendingBuilding : -1 si rien à construire.
     */
    final void pickNextBuilding() {
        int cursor = buildOrderIndex;
        while (buildOrder[cursor] >= 0) {
            if (countUnits(1, buildOrder[cursor], false) < buildOrder[cursor + 1]) {
                pendingBuilding = buildOrder[cursor];
                return;
            }
            cursor += 2;
        }
        // Fin du groupe courant (-1) : le groupe suivant sera lu au prochain appel
        if (buildOrder[cursor] == -1) {
            buildOrderIndex = cursor + 1;
        }
        pendingBuilding = -1;
    }

    /**
     * Trouve une tuile vide à proximité d'une cible.
     * Parcourt des carrés de plus en plus grands (pas de 2) autour de la cible.
     *
     * @param startIdx Cible (x,y).
     * @return Coordonnée (x,y) libre la plus proche, ou la cible si aucune.
     */
    final int findNearbyFreeTile(int startIdx)
    {
        int originalIdx, dx, dy, low, high, ring, baseX;
        originalIdx = startIdx;
        ring = 0;
        low = -2;
        high = 2;
        baseX = startIdx >>> 8;
        startIdx &= 255;
        do {
            for (dx = low; dx <= high; dx += 2)
                for (dy = low; dy <= high; dy += 2) {
                    int x = baseX + dx;
                    int y = startIdx + dy;
                    if ((x | y) < 0 || x >= mapWidth || y >= mapHeight) continue;
                    int idx = x + (y << 6);
                    if ((tileFlags[idx] & 0x300) == 0
                        && (tileFlags[idx] & 0xFFF) == 0)
                        return x << 8 | y;
                }
            low--;
            high++;
        } while (ring++ < 10);
        return originalIdx;
    }

    /**
     * Cherche en spirale, à partir de la position donnée, la tuile de ressource
     * la plus proche du type demandé. La tuile trouvée est mémorisée par type.
     *
     * @param position Position courante (x,y).
     * @param resourceCode Code de ressource (type dans les 2 bits bas).
     * @return Position (x,y) de la tuile trouvée, ou la position de départ si rien.
     */
    final short findNearestTile(final int position, final int resourceCode)
    {
        int type = resourceCode & 3;
        int steps = 0;
        int direction = 0;
        int stepInSide = 0;
        int sidesDone = 0;
        int sideLength = 2;
        int gx = position >>> 8 & 63;
        int gy = position & 63;
        short cached = 0;
        switch (type) {
        case 1: cached = woodCell; break;
        case 2: cached = goldCell; break;
        case 3: cached = stoneCell; break;
        default: break;
        }
        // La dernière tuile trouvée pour ce type est réutilisée tant que sa case n'est pas vide
        if (cached >= 0) {
            gx = cached >>> 8 & 63;
            gy = cached & 63;
            if ((tileFlags[gx + (gy << 6)] & 0x7fff) != 0)
                return cached;
        }
        do {
            if (((gx | gy) & ~63) == 0) {
                int cell = gx | gy << 6;
                if ((tileFlags[cell] & 0x300) == 768
                    && (tileFlags[cell] & 3) == type)
                {
                    short found = (short) (gx << 8 | gy);
                    switch (type) {
                    case 1:
                        woodCell = found;
                        break;

                    case 2:
                        goldCell = found;
                        break;

                    case 3:
                        stoneCell = found;
                        break;

                    default:
                        break;
                    }
                    return found;
                }
            }

            switch (direction) {
                case 0: gx++; break;
                case 1: gy++; break;
                case 2: gx--; break;
                case 3: gy--; break;
                default: break;
            }
            if (++stepInSide == sideLength) {
                stepInSide = 0;
                sidesDone++;
                direction = direction + 1 & 3;
                if (sidesDone == 2) {
                    sidesDone = 0;
                    sideLength++;
                }
            }
        } while (steps++ < 65536);
        return (short) position;
    }

    /**
     * Choisit la ressource qui manque au joueur i : 769 si la ressource 5 est
     * sous le tiers du total, 771 si c'est la ressource 7, sinon 770.
     *
     * @param i Index du joueur (0 ou 1).
     * @return Code de ressource {769, 770, 771}.
     */
    final int scarcestResource(int i)
    {
        int first = playerStats[i][5];
        int last = playerStats[i][7];
        int total = first + last + playerStats[i][6];
        if (((first << 16) / total) < 21845) return 769;
        if (((last << 16) / total) < 21845) return 771;
        return 770;
    }

    /**
     * Tente de lancer la production d'une unité.
     * Refuse si la population (unités + file) atteint la limite ou 26, si les
     * ressources manquent ou si le quota du type est atteint.
     * Certains types sont remplacés selon playerStats[0][0].
     *
     * @param type Type d'unité demandé.
     * @return true si la production a été lancée, false sinon.
     */
    final boolean tryQueueCommand(int type)
    {
        int population = playerStats[1][2] + playerStats[1][49];
        if (population >= playerStats[1][3]) return false;
        if (population >= 26) return false;
        if (!canAfford(1, 0, type)) return false;

        int level = playerStats[0][0];
        if (level != 0 && type == 2) type = 3;
        if (level == 0 && type == 3) type = 2;
        if (level < 2 && type == 6) type = 5;
        if (level >= 2 && type == 5) type = 6;
        if (type == 8 && countUnits(1, 3, true) == 0) return false;
        int slot = (type - 1 < 0) ? 0 : type - 1;
        if (playerStats[1][57 + slot] + playerStats[1][66 + slot]
            >= playerStats[1][75 + slot])
            return false;
        findUnitIndex( 1, type );
        return true;
    }

    /**
     * Traite une action de menu.
     * L'action 104 termine la partie : progression et meilleur score sont mis à jour puis sauvegardés.
     *
     * @param index Index de menu.
     * @param action Code d'action.
     * @param outcome 0 si la progression doit avancer.
     */
    final void handleMenuAction(int index, int action, int outcome)
    {
        if (!setCommand( 2 )) return;
        menuIndex = index;
        textResource = action;
        this.textEntry = outcome;
        switch (textResource) {
            case 104:
                clipTop = 0;
                clipLeft = 0;
                clipBottom = screenHeight;
                clipRight = screenWidth;
                playSound(137 + outcome, false);
                loadSaveRecord();
                switch (gameMode) {
                    case 0:
                        // Writes randomHigh into byte 30 and randomLow into byte 31, where
                        // startLevel reads them: 45 << 8 | 12 = 11532.
                        writeBytes( 30, 2, randomHigh << 8 | randomLow );
                        currentState = 12;
                        currentScreen = 1;
                        break;

                    case 16:
                        if (outcome == 0) {
                            if (campaignProgress == levelIndex) {
                                if (campaignProgress < 2) {
                                    campaignProgress++;
                                    currentScreen = 11;
                                }
                                else {
                                    this.textEntry = 2;
                                    currentScreen = 1;
                                }
                            }
                        }
                        currentState = 4;
                        break;

                    case 32:
                        if (missionProgress < 6) {
                            if (outcome == 0) {
                                // missionProgress only grows, to one past the finished level.
                                if (missionProgress < levelIndex + 1)
                                    missionProgress = levelIndex + 1;
                            }
                            int score = playerStats[0][90] * 3 + playerStats[1][87] * 124;
                            score += playerStats[0][86] * 421;
                            score -= playerStats[0][87] * 9;
                            score -= playerStats[1][86] * 12;
                            score -= playerStats[1][90];
                            // Only a better score is stored, in 4 bytes at offset 33 + 4 *
                            // levelIndex. For example, levelIndex 3 writes offsets 45 to 48.
                            if (bestScores[levelIndex] < score) {
                                bestScores[levelIndex] = score;
                                writeBytes(33 + (levelIndex << 2), 4, score);
                                storeSaveRecord();
                            }
                            currentScreen = 12;
                        }
                        else {
                            currentScreen = 1;
                        }
                        currentState = 12;
                        break;

                    default:
                        break;
                }
                if (outcome != 0) return;
                // The progress byte packs campaignProgress in the high nibble and missionProgress
                // in the low one, so both must stay below 16. For example, 2 and 5 give 0x25.
                writeBytes( 28, 1, campaignProgress << 4 | missionProgress );
                storeSaveRecord();
                return;

            default:
                break;
        }
    }

    /**
     * Dessine deux losanges concentriques autour du point (centerX, centerY),
     * dont la taille diminue à chaque appel.
     *
     * @param graphics Le Graphics de la surface écran.
     */
    final void drawSelectionRings(Graphics graphics)
    {
        int cx = centerX - viewX;
        int cy = centerY - viewY;
        int color = 16777215;
        int colorStep = 8323199;
        int size = hoverBottom;
        int j = 0;
        while (j < 2) {
            int rightX = cx + size;
            int rightY = cy;
            int bottomX = cx;
            int bottomY = cy + (size >> 1);
            int leftX = cx - size;
            int leftY = cy;
            int topX = cx;
            int topY = cy - (size >> 1);
            graphics.setColor(color -= colorStep);
            graphics.drawLine(rightX, rightY, bottomX, bottomY);
            graphics.drawLine(bottomX, bottomY, leftX, leftY);
            graphics.drawLine(leftX, leftY, topX, topY);
            graphics.drawLine(topX, topY, rightX, rightY);
            size = size + 31 >> 1;
            ++j;
        }
        hoverBottom = hoverBottom + 32 >> 1;
        --hoverTimer;
    }

    /**
     * Exécute une passe du script du niveau : les blocs actifs dont la condition
     * est vraie exécutent leurs actions, les blocs désactivés (octet négatif) sont sautés.
     * Incrémente ensuite les quatre compteurs et vide la file des événements.
     */
    public final void runScript()
    {
        int ptr = 0;
        while (levelData[ptr] != 127) {
            int blockStart = ptr;
            if (levelData[ptr] < 0) {
                ptr = skipInstruction(ptr);
                continue;
            }
            int result = evaluateCondition(ptr);
            if (result >= 0) {
                ptr = executeScript(result, blockStart);
                continue;
            }
            ptr = findEndOfBlock(-result);
        }
        for (int i = 0; i < 4; i++) {
            passCounters[i]++;
        }
        commandQueueCount = 0;
    }

    /**
     * Évalue la condition qui commence à ptr.
     *
     * @param ptr Position actuelle.
     * @return Position qui suit la condition si elle est vraie, son opposé sinon.
     */
    public final int evaluateCondition(int ptr)
    {
        switch (levelData[ptr++]) {
            case 1:
                {
                    // Unité dans une zone rectangulaire (résultat inversé si negate == 1)
                    int negate = levelData[ptr++] & 0xFF;
                    int player = levelData[ptr++] & 0xFF;
                    int unit = levelData[ptr++] & 0xFF;
                    int areaX = levelData[ptr++] & 0xFF;
                    int areaY = levelData[ptr++] & 0xFF;
                    int areaW = levelData[ptr++] & 0xFF;
                    int areaH = levelData[ptr++] & 0xFF;
                    if (negate == 1) ptr = -ptr;
                    int slot = unit << 3;
                    if ((unitRecords[player][slot+6] & 65280) != 0) return -ptr;
                    short pos = unitRecords[player][slot+0];
                    int x = pos >>> 8;
                    int y = pos & 255;
                    if (x < areaX) return -ptr;
                    if (y < areaY) return -ptr;
                    if (x >= areaX + areaW) return -ptr;
                    if (y >= areaY + areaH) return -ptr;
                    return ptr;
                }

            case 2:
                {
                    byte counter = levelData[ptr++];
                    if (( levelData[ptr++] & 255) * 10 <= passCounters[counter]) return ptr;
                    break;
                }

            case 3:
                if (levelData[ptr++] == currentState) return ptr;
                break;

            case 4:
                {
                    int negate = levelData[ptr++] & 0xFF;
                    int alarm = levelData[ptr++] & 0xFF;
                    int marker = (levelData[ptr++] & 0xFF) << 8;
                    byte unitType = levelData[ptr++];
                    byte defeat = levelData[ptr++];
                    if (negate == 1) ptr = -ptr;
                    if (alarmLevel != alarm) return -ptr;
                    if (defeatFlag != defeat) return -ptr;
                    if (markerState != marker) return -ptr;
                    if (unitType != -1 && activeUnitType != unitType) return -ptr;
                    return ptr;
                }

            case 5:
                {
                    int group = levelData[ptr++] & 0xFF;
                    int key = levelData[ptr++] & 0xFF;
                    byte expected = levelData[ptr++];
                    int value = findCommandValue(group, key);
                    if (value < 0) return -ptr;
                    if (expected != -1 && value != expected) {
                        if (expected == 0 && value < 2) return ptr;
                        return -ptr;
                    }
                    return ptr;
                }

            case 6:
                {
                    int index = levelData[ptr++] & 0xFF;
                    int expected = levelData[ptr++] & 0xFF;
                    // The operand is read unsigned while availability is signed, so only operands 0
                    // to 127 can match.
                    if (availability[index] == expected) return ptr;
                    break;
                }

            case 7:
                {
                    int player = levelData[ptr++] & 0xFF;
                    int stat = levelData[ptr++] & 0xFF;
                    int comparison = levelData[ptr++] & 0xFF;
                    int value = levelData[ptr++] & 0xFF;
                    switch (comparison) {
                        case 0:
                            if (playerStats[player][stat] == value) return ptr;
                            return -ptr;

                        case 1:
                            if (playerStats[player][stat] > value) return ptr;
                            return -ptr;

                        case 2:
                            if (playerStats[player][stat] < value) return ptr;
                            return -ptr;

                        default: return -ptr;
                    }
                }

            default: break;
        }
        return -ptr;
    }

    /**
     * Exécute les actions d'un bloc de script.
     *
     * @param ptr Position de la première action.
     * @param blockStart Début du bloc courant (cible par défaut de l'action 2).
     * @return Position qui suit le marqueur de fin 126.
     */
    public final int executeScript(int ptr, int blockStart)
    {
        while (true) {
            switch (levelData[ptr++]) {
                case 0:
                    {
                        int index = levelData[ptr++] & 0xFF;
                        int outcome = levelData[ptr++] & 0xFF;
                        // Action 0 passes missionTexts as the text resource, so it ends the game
                        // only when missionTexts is 104.
                        handleMenuAction(index, missionTexts, outcome);
                        continue;
                    }

                case 1:
                    {
                        // Réactive le bloc indiqué
                        int block = skipInstructions(levelData[ptr++] & 0xFF);
                        if (levelData[block] < 0)
                            { levelData[block] = (byte)-levelData[block]; }
                        continue;
                    }

                case 2:
                    {
                        // Désactive le bloc indiqué, ou le bloc courant si l'indice est négatif
                        byte target = levelData[ptr++];
                        int block = blockStart;
                        if (target >= 0) {
                            block = skipInstructions(target);
                        }
                        if (levelData[block] > 0)
                            { levelData[block] = (byte)-levelData[block]; }
                        continue;
                    }

                case 3:
                    {
                        byte counter = levelData[ptr++];
                        passCounters[counter] = 0;
                        continue;
                    }

                case 4:
                    ptr++;
                    handleMenuAction(0, 104, 0);
                    continue;

                case 5:
                    ptr++;
                    handleMenuAction(0, 104, 1);
                    continue;

                case 6:
                    addUnit(levelData[ptr++] & 0xFF, levelData[ptr++] & 0xFF, levelData[ptr++] & 0xFF, levelData[ptr++] & 0xFF, false);
                    continue;

                case 7:
                    {
                        int player = levelData[ptr] & 0xFF;
                        ptr++;
                        byte selector = levelData[ptr];
                        ptr++;
                        int targetX = levelData[ptr] & 0xFF;
                        ptr++;
                        int targetY = levelData[ptr] & 0xFF;
                        ptr++;
                        int slot = 0;
                        // -1 retargets every unit with state below 2, and any other negative -s
                        // retargets units whose state is exactly s. 0 and up name one unit.
                        if (selector == -1) {
                            int n = 0;
                            while (n < playerStats[player][2]) {
                                if ((unitRecords[player][slot+3] & 0xFF) < 2) {
                                    unitRecords[player][slot+2] = (short)((targetX << 8 | targetY) & 65535);
                                }
                                n++;
                                slot += 8;
                            }
                            continue;
                        }
                        if (selector < 0) {
                            int state = -selector;
                            int n = 0;
                            while (n < playerStats[player][2]) {
                                if ((unitRecords[player][slot+3] & 0xFF) == state) {
                                    unitRecords[player][slot+2] = (short)((targetX << 8 | targetY) & 65535);
                                }
                                n++;
                                slot += 8;
                            }
                            continue;
                        }
                        unitRecords[player][(selector << 3) + 2] = (short)((targetX << 8 | targetY) & 65535);
                        continue;
                    }

                case 8:
                    {
                        byte player = levelData[ptr++];
                        int stat = levelData[ptr++] & 0xFF;
                        byte value = levelData[ptr++];
                        // Les statistiques 5 à 7 sont les stocks de ressources
                        if (stat >= 5 && stat <= 7) changed = true;
                        if (player == -1) {
                            for (int p = 0; p < 2; p++) playerStats[p][stat] = value;
                            continue;
                        }
                        playerStats[player][stat] = value;
                        continue;
                    }

                case 9:
                    {
                        int index = levelData[ptr++] & 0xFF;
                        int value = levelData[ptr++] & 0xFF;
                        availability[index] = (byte)value;
                        continue;
                    }

                case 126:
                    return ptr;

                default:
                    continue;
            }
        }
    }

    /**
     * Renvoie la position du bloc numéro n du script.
     *
     * @param n Numéro du bloc (0 pour le premier).
     * @return Position du début du bloc n.
     */
    public final int skipInstructions(int n)
    {
        int ptr = 0;
        for (; n > 0; n--) {
            ptr = skipInstruction(ptr);
        }
        return ptr;
    }

    /**
     * Saute un bloc entier (condition et actions), qu'il soit actif ou non.
     *
     * @param ptr Position actuelle.
     * @return Position du bloc suivant.
     */
    public final int skipInstruction(int ptr)
    {
        int opcode = levelData[ptr++];
        switch (opcode < 0 ? -opcode : opcode) {
            case 1: ptr += 7; break;
            case 2: ptr += 1 + 1; break;
            case 3: ptr++; break;
            case 4: ptr += 5; break;
            case 5: ptr += 3; break;
            case 6: ptr += 2; break;
            case 7: ptr += 1 + 3; break;
            default: break;
        }
        return findEndOfBlock(ptr);
    }

    /**
     * Saute les actions jusqu'au marqueur de fin 126.
     *
     * @param ptr Position actuelle.
     * @return Position qui suit le marqueur.
     */
    public final int findEndOfBlock(int ptr)
    {
        while (true) {
            switch (levelData[ptr++]) {
                case 6: case 7:               ptr += 1 + 1 + 2;  break;       // 4 bytes
                case 1: case 2:
                case 3: case 4: case 5:       ptr++;             break;
                case      0: case    9:       ptr += 1 + 1;      break;
                case      8:                  ptr += 1 + 1 + 1;  break;
                case    126:                  return               ptr;
                default:                                          break;
            }
        }
    }

    /**
     * Enregistre un événement (groupe, clé, valeur) ; 15 au plus par passe de script.
     *
     * @param group Groupe de l'événement.
     * @param key Clé de l'événement.
     * @param value Valeur associée.
     */
    final void addCommand(int group, int key, int value)
    {
        if (commandQueueCount >= 15) return;
        int slot = commandQueueCount * 3;
        commandQueue[slot++] = group;
        commandQueue[slot++] = key;
        commandQueue[slot] = value;
        commandQueueCount++;
    }

    /**
     * Cherche la valeur d'un événement enregistré.
     *
     * @param group Groupe (ou négatif pour tout groupe).
     * @param key Clé attendue.
     * @return La valeur associée, ou −1 si absent.
     */
    final int findCommandValue(int group, int key)
    {
        for (int n = 0; n < commandQueueCount; n++) {
            int slot = n * 3;
            if ((group < 0 || commandQueue[slot] == group) && commandQueue[slot + 1] == key) {
                return commandQueue[slot + 2];
            }
        }
        return -1;
    }
}
