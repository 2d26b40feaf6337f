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

public final class GameScreen extends Screen implements CommandListener {
	public CyteVia_2 game;
	public int lastHintTick;
	boolean leftSoftKeyVisible = false;
	boolean rightSoftKeyVisible = false;
	public int cityLevels[];
	public String textLines[];
	public byte difficulty = 0;
	public int fontHeight;
	public int fontBaseline;
	public Font font;
	public int bufferSize = 256;
	public short positionType1;
	public short positionType2;
	public short positionType3;
	public short[][] unitRecords;
	public int[][] objectRecords;
	public short[][] buildingStates;
	public short[] tileFlags;
	public int[][] playerStats;
	public int currentState;
	public int nextState;
	public int stateTimer;
	public boolean active;
	public int actionArg;
	public int actionTimer;
	public int iconFrame;
	public int viewX;
	public int viewY;
	public int levelValues[];
	public int screenWidth;
	public int screenHeight;
	public boolean animating = true;
	public int musicLevel;
	public int sfxLevel;
	public int frameCount;
	public int mapWidth = 64;
	public int mapHeight = 64;
	public int pendingUnitId;
	public int itemIds[];
	public byte bufferB[];
	public int messageTimer;
	public String message;
	public String hintBottom;
	public int actionCode;
	public int cursorX;
	public boolean changed;
	public boolean initialized;
	public int clipLeft;
	public int clipRight;
	public int clipTop;
	public int clipBottom;
	public boolean selectionActive;
	public int targetX;
	public int targetY;
	public int commandQueue[];
	public int commandQueueCount;
	public int lastEventTime;
	public int cursorCell;
	public byte targetScript[];
	public byte spriteFrames[];
	public int cursorY;
	public int iconSheetOffset;
	public int dispatchMode;
	public int selectedUnitType;
	public int idleCount;
	public int buttonFocus;
	public int defeatFlag;
	public int activeTileX;
	public int activeTileY;
	public String menuLabels[];
	public int hoverTileX;
	public int hoverTileY;
	public int hoverTimer;
	public int highlightedKey;
	public int commandIndex;
	public int attackTimer;
	public int enemyCount;
	public int rallyBuildingId;
	public int cursorScreenX;
	public int cursorScreenY;
	public int cursorWidth;
	public int cursorHeight;
	public int alarmLevel;
	public int maxLineWidth;
	public int attackWave;
	public int buildQueue;
	public int positionX;
	public int lastStatsUpdate;
	public int centerGridX;
	public int animFrame;
	public Graphics canvasGraphics;
	public byte[] iconData;
	public byte[] spriteOffsets;
	public Image[] images;
	public byte[] frameMap;
	byte[] saveData;
	boolean needsRedraw = false;
	int keyCount;
	byte keyTable[];
	int mappedValue;
	int command;
	int pendingKey;
	public String versionText;
	boolean disposed;
	public byte[] scriptData;
	public int currentScreen;
	public int nextScreen;
	public int selectedItemIndex;
	public int scriptBase;
	public int commandCount;
	public int highlightedIndex;
	public int scrollX;
	public int scrollY;
	GameData gameData;
	public int screenCenterX;
	int pendingCell;
	int activeBuildings;
	int idleUnits;
	int aiTimer;
	public int aiInterval;
	public int severity;
	static int palettePrimary = 12;
	static int maxUnits = 45;
	int selectedCursor;
	int menuIndex;
	public boolean audioReady = true;
	public int reserved;
	public int score = 0;
	public int clock;
	public int displayedScore;
	public int animTimer;
	public int animInterval;
	public int lastSelected;
	public int category;
	public int selectionCount;
	public int unitCount;
	public byte[] sequenceData = {11, 2, 10, 1, 12, 2, -1, 11, 3, 12, 5, 6, 1, 7, 1, 5, 1, 10, 1, -1, 11, 5, 12, 5, 8, 1, 7, 1,
			10, 1, 2, 1, -1, 11, 5, 8, 1, 12, 5, 7, 1, 3, 1, 2, 1, 10, 1, 10, 1, -2};
	int health;
	int hoverIndex;
	int rallyPoints;
	int altitude;
	public byte[] buildingIds;
	public int bufferA[];

	GameScreen(CyteVia_2 game) {
		super(game, 141, 0);
		versionText = new StringBuffer().append("V").append(game.getAppProperty("MIDlet-Version")).toString();
		Resources.init(0);
		this.game = game;
	}

	public final void loadSprites() {
		iconData = null;
		spriteOffsets = null;
		images = null;
		frameMap = null;
		iconData = Resources.load(108);
		spriteOffsets = Resources.load(106);
		images = new Image[105];
		frameMap = Resources.load(107);
	}
	
	public final void clearImageCache() {
		for (int i = 0; i < 105; i++)
			images[i] = null;
		canvasGraphics = null;
		System.gc();
	}
	
	public final Image createFilledImage(int idx, int width, int height, int fillColor) {
		// A cached image is returned as it is, whatever size and colour are asked for now.
		if (images[idx] != null)
			return images[idx];
		
		try
		{
			images[idx] = Image.createImage(width, height);
		}
		catch (Exception ex)
		{
			// A creation failure empties the whole cache and returns null.
			clearImageCache();
			System.gc();
			return null;
		}
		canvasGraphics = images[idx].getGraphics();
		
		canvasGraphics.setColor(fillColor);
		canvasGraphics.fillRect(0, 0, width, height);
		
		return images[idx];
	}
	
	public final Image loadEncodedImage(int resIdx, int scaleX, int scaleY) {
		byte imgData[] = Resources.load(resIdx);
		return GameUtils.decodeImage(imgData, scaleX, scaleY);		
	}
	
	public final Image getFrameImage(int idx, int outerFacing) {
		int resourceIdx = idx;
		
		// Facing-dependent frames are cached in separate slots
		if (idx <= 3)
		{
			if (outerFacing == 2)
				idx += 97;
		}
		else if (idx >= 17 && idx <= 19)
			idx = idx - 17 + 101;

		else if (idx >= 22)
			idx += (outerFacing & 3) * 38;
		
		if (images[idx] == null)
			try
			{	
				// The resource is always 8 plus the original index; only the cache slot depends on
				// facing.
				images[idx] = loadEncodedImage(8 + resourceIdx, 0, outerFacing);
			}
			catch (Exception ex)
			{
				// A failed load drops every cached image and null is returned, which drawSprite
				// and drawTiledSprite treat as nothing to draw.
				clearImageCache();
				System.gc();
			}
		return images[idx];
	}
	
	public final void drawSprite(Graphics g, int idx, int x, int y, int facing) {
		int cfFs1;
		
		// Facing 3 draws nothing.
		if (facing == 3)
			return;
		
		cfFs1 = idx << 1;
		// spriteOffsets holds two bytes per sprite, the x anchor then the y anchor. Sprite 5 reads
		// bytes 10 and 11, which are subtracted so the anchor lands on x, y.
		x -= spriteOffsets[cfFs1++];
		y -= spriteOffsets[cfFs1 = cfFs1];
		
		Image image;
		if ((image = getFrameImage(idx, facing)) != null)
			g.drawImage(image, x, y, 0);
	}
	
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
	
	public final void setCanvasSize(int width, int height) {
		screenWidth = width;
		screenHeight = height;
		// Additions bind before the shifts: a 176 by 208 screen gives a cursor of 5 by 18 at 76,
		// 128.
		cursorWidth = (screenWidth >> 6) + 3;
		cursorHeight = (screenHeight >> 4) + 5;
		cursorScreenX = (screenWidth >> 1) + 64 >> 1;
		cursorScreenY = screenHeight + 48 >> 1;
	}

	public final void commandAction(Command command, Displayable displayable) {
		mapKey(command.getCommandType(), 0);
	}

	public final int initGame() {
		int i;
		
		System.gc();
		
		GameUtils.init();
		
		mappedValue = 0;
		
		loadKeyTable(135);
		saveData = null;
		// On a first run this zeroed buffer is written as record 1; otherwise it is replaced by
		// the stored record.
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
		cityLevels = new int[7];
		levelValues = new int[7];
		bufferA = new int[4];
		loadSaveRecord();
		i = readBytes(28, 1);
		// The value at 28 packs the sfx level in the high nibble and music in the low one: 0x35
		// gives sfx 3 and music 5.
		sfxLevel = i >> 4;
		musicLevel = i & 0xf;
		for (i = 0; i < 7; i++)
			cityLevels[i] = saveData[2 + i];
		
		// A zero nibble means on, so a fresh record starts with animation and sound enabled.
		if ((saveData[29] & 0xf) == 0)
			animating = true;
		else animating = false;
		
		
		if ((saveData[29] & 0xf0) == 0)
			GameUtils.soundEnabled = true;
		else GameUtils.soundEnabled = false;
		
		// These reads overwrite the byte values set above with 4 byte values at offsets 2, 6, and
		// so on up to 26.
		for (i = 0; i < 7; i++)
			cityLevels[i] = readBytes(2 + (i << 2), 4);
		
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
		// The key table holds pairs of raw code then mapped value. The first match wins, no match
		// maps to 0, and codes are compared against signed bytes.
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
			// Record store errors are ignored and leave saveData as it was.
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
		// The hint sound plays at most once every 50 frames; the text stays for 20 frames.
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
		// When playback reports failure, the image cache is dropped.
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
				// Forcing currentState to 9 while nextState stays 4 makes isStateReady run the
				// openMenu setup again on this same frame.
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
		 
		 // The clip is set before painting and reset to full screen afterwards, so the soft key
		 // icons are not cut off.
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
					 // Each line is drawn black one pixel right and down, then white, as a shadow.
					 // Anchor 20 is TOP and LEFT, and the second line sits one font height higher.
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
			 // These states skip the simulation; state 7 only runs the script.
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
				 updateUnitOrders();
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
		 // Below 9000 free bytes the image cache is dropped; getFrameImage reloads frames when
		 // they are next needed.
		 if (Runtime.getRuntime().freeMemory() < 9000L)
		 {
			 clearImageCache();
			 System.gc();
		 }
	}
	
	// Runs the setup of the requested state until it reports being ready
	final boolean isStateReady() {
		// Each frame the setup for nextState is called, with stateTimer counting the failed
		// attempts. Until it returns true, currentState is 0 and nothing is painted or simulated.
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
			success = initLoadScreen(stateTimer);
			break;
		// A request with no case here never succeeds, so currentState stays 0. A request for 0
		// succeeds one frame later through the equality check above.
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
			drawMessageBox(g);
			return;
		case 4:
			drawScriptFrame(g);
			return;
		case 5:
			drawMenu(g);
			return;
		case 6:
			paint(g);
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
			drawResources(g);
			break;
		default:
			break;
		}
	}
	
	final void leaveState() {
		// Teardown runs for the state being left, and only when another state has been requested.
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
			closeMessages();
			return;
		case 11:
			finishLevel();
			return;
		case 12:
			showMessages();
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
		// Setup takes two calls. The first writes the script values below and reports not ready;
		// the second returns true before reaching those writes.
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
			// Option values sit 9 bytes past the command: +1 holds the number of values and +2 the
			// current one. Here, animation on stores 1 and sound on stores 0.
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
			// The value count is one past the stored level, so the current level is the highest
			// choice. For example, level 3 offers 0 to 3.
			scriptData[xr + 1] = (byte) (sfxLevel + 1);
			scriptData[xr + 2] = (byte) sfxLevel;
			break;
		case 12:
			xr = getCommandOffset(3) + 9;
			scriptData[xr + 1] = (byte) (musicLevel + 1);
			scriptData[xr + 2] = (byte) musicLevel;
			break;
		default:
			break;
		}
		return false;
	}

	public final void closeMenu()
	{
		clearArray(menuLabels);
		clipLeft = 0;
		clipRight = screenWidth;
		clipTop = 0;
		clipBottom = screenHeight;
	}
	
	// Lays out and draws the items of the current menu script
	public final void drawScriptFrame(Graphics g) {
		int selectedOffset = scriptBase + 6;
		// The shift binds after the addition, so this is the average of the current scroll and the
		// target byte. The scroll moves halfway each frame and, with a positive target, settles
		// one short: 0 toward 20 gives 10, 15, 17, 18, 19.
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
			// Items without bit 0x20 are skipped, but item still advances for them, so
			// highlightedIndex counts them too.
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
						// A low anchor value of 127 means no anchor, so the position continues
						// from the previous positioned item.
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
							// For polar placement the angle byte is scaled by 8 for the direction
							// lookup and the product is shifted down by 16. A direction component
							// of 65536 therefore moves the full distance.
							itemX += distanceOrDy * GameUtils.dirX(angleOrDx << 3) >> 16;
							itemY += distanceOrDy * GameUtils.dirY(angleOrDx << 3) >> 16;
						}
						int drawX = itemX + (screenWidth >> 1);
						// Item y grows upward from the screen centre while screen y grows
						// downward, hence the subtraction.
						int drawY = (screenHeight >> 1) - itemY;
						if ((flags & 4) == 0)
						{
							drawX -= newScrollX;
							drawY += newScrollY;
						}
						byte align;
						// Bit 0x10 puts the left edge at drawX, 0x20 the right edge, and neither
						// bit centres the item; a width of 40 moves it 20 left. Bits 0x40 and 0x80
						// do the same vertically for top and bottom.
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
						// Flag 0x10 pins the item inside the screen and feeds the correction back
						// into itemX and itemY, so the stored position matches what is drawn.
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
								itemX += drawX - screenWidth;
								drawX = screenWidth - width;
							}
							if (drawY + height > screenHeight)
							{
								itemY -= drawY - screenHeight;
								drawY = screenHeight - height;
							}
						}
						// The final position is kept for items that anchor to this one. It is cut
						// to a byte, so only -128 to 127 survive.
						scriptData[offset + 4] = (byte) itemX;
						scriptData[offset + 5] = (byte) itemY;
						switch (align & 0xf)
						{
						case 0:
							drawTextItem(g, drawX, drawY, offset, item);
							break;
						case 2:
							drawOptionItem(g, drawX, drawY, offset, item);
							break;
						case 3:
							drawSprite(g, 10 + scriptData[offset + 9], drawX, drawY, 0);
							break;
						case 6:
							{
								int index = 0;
								drawBackdrop(g, 0, 0, screenWidth, screenHeight);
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
						// Items without bit 0x40 are not drawn. Type 5 runs on a confirm key;
						// types 4 and 10 run their command on every frame once animFrame passes
						// the delay byte.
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
		// The command is consumed once per frame, so a key press acts only once.
		handleMenuInput(selectedOffset);
		if (pendingKey == 22)
			pendingKey = 0;
		command = 0;
		animFrame++;
	}

	public final void handleMenuInput(int selectedOffset) {
		// Input is ignored for the first 10 frames of a menu.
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
				int unused = 0;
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
					// Values run from 0 to count minus 1 and wrap: with 3 values, 0 steps left to
					// 2 and 2 steps right to 0.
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
				int unused = 0;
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
			// Screens 2 to 5 ignore this key.
			if (currentScreen >= 2 && currentScreen <= 5)
				return;
			if (checkCondition(9))
			{
				commitMenu();
				nextScreen = -1;
				if (currentScreen == 0)
				{
					selectedItemIndex = 0;
					// On screen 0 the highlight goes to one less than the byte at script offset 2.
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

}
