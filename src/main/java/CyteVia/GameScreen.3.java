package CyteVia;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import com.ulysseo.mad.BaseCanvas;
import com.ulysseo.mad.GraphicsUtil;
import com.ulysseo.mad.Resources;

public final class GameScreen extends BaseCanvas implements CommandListener 
{
	boolean initialized = false;
	boolean inMenu = false;
	public String[] userOptions;
	public byte difficulty = 0;
	public int fontHeight;
	public int fontBaseline;
	public Font font;
	public int budget = 256;
	public short cachedPosType1;
	public short cachedPosType2;
	public short cachedPosType3;
	public short[][] unitRecords;
	public int[][] objectRecords;
	public short[] tileFlags; 				// 64x64 map tiles
	public int[][] playerStats;
	public int baseValue;
	public int nextState;
	public boolean active;
	public int cursorX;						// minimap rows drawn so far
	public int cameraX;
	public int actionArg;
	public int actionCode;
	public int iconOffset;
	public int[] numericValues;
	public int screenWidth;
	public int screenHeight;
	public boolean enabled = true;
	public int frameCounter;
	public int mapWidth = 64;
	public int mapHeight = 64;
	public int commandCount;
	public int[] commandQueue;
	public byte[] buffer;
	public int clipLeft;
	public int clipRight;
	public int clipTop;
	public int clipBottom;
	public boolean changed;
	public byte[] assetA;
	public byte[] assetB;
	public int viewX;
	public int viewY;
	public int centerCol;
	public int altitude;
	public String[] itemLabels;				// [0] is the title, the rest are text lines (null = arrow picture)
	public int menuIndex;
	public int energy;
	public int restoreTicks;
	public int attackTimer;					// number of entries in itemLabels
	public int buildQueue;					// total height of the text lines
	public int maxLineWidth;
	public int itemOffset;					// text scroll position
	public int simpleWidth;					// largest text scroll position
	public int cursorSize;
	public int cursorHeight;
	public int selectionCount;
	public int markerState;
	public int activeUnitType;
	public int defeatFlag;
	public int alarmLevel;
	public int dispatchMode;
	public int animFrame;
	public Graphics canvasGraphics;
	public Image[] images;
	int command;
	int pendingKey;
	public String nextString;
	public int nextMenu;
	public int iconFrame;
	int lastAction;
	int actionStep;
	int actionCount;
	int actionTimer;
	public int idleCount;
	public int lastInputCode;
	public boolean audioReady = true;
	public int menuDepth;
	public int mode = 0;
	public int hoverIndex;
	public int threshold;
	public int buildingLimit;
	public int animTimer;
	public int aiInterval;
	public int aiTimer;
	public int animInterval;
	public byte[] levelData;
	public int[] bufferA;

	public final void drawScene(Graphics g)
	{
		g.setClip(0,0,screenWidth,screenHeight);
		g.setColor(0x387E73);
		g.fillRect(0,0,screenWidth,screenHeight);
		int halfWidth  = screenWidth >> 1;
		int halfHeight = screenHeight >> 1;
		Image image;
		if ((image = loadImage(20, 240, 120, 0x387E73)) == null)
			return;
		// At four rows per frame the 64-row minimap takes 16 frames; drawTile skips kind 0x200
		// until it is complete.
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
					// Positions pack x in the high byte and y in the low byte.
					int x0 = from >>> 8;
					int y0 = from & 0xff;
					short to = unitRecords[m][unitIndex+1];
					int x1 = to >>> 8;
					int y1 = to & 0xff;
					int state = unitRecords[m][unitIndex+6] & 0xf0;
					// redraw moving units, plus one unit per frame in turn
					if (((x1 != x0 || y1 != y0) && state == 0 || i == frameCounter % unitCount) && (tileFlags[x0 + (y0<<6)]&0x8000)==0)
					{
						drawTile(canvasGraphics,x1,y1);
						drawTile(canvasGraphics,x0,y0);
					}
				}
				int index;
				if ((index=playerStats[m][4])!=0)
				{
					// Object records are 4 ints long; with index 5 this cycles through offsets 0,
					// 4, 8 and 12, one object per frame.
					if (index>1) index = frameCounter%(index-1) << 2;
					int pos;
					int x = (pos = objectRecords[m][index+0]) >>> 8;
					drawTile(canvasGraphics,x,pos&0xff);
				}
			}
		}
		// Centres the 240-pixel minimap on screen, shifted by the view; with a 240-wide screen and
		// viewX 0 the image starts at x 0.
		int a = halfWidth - viewX - 120;
		int b = halfHeight - viewY;
		g.setClip(clipLeft,clipTop,clipRight-clipLeft,clipBottom-clipTop);
		GraphicsUtil.drawRegion(g,image,0,0,240,120,0,a,b,0);
		g.setColor(0xffffff);
		// pulse of the cursor corners: 0,1,2,1
		if((frameCounter&3)>=2)
			animFrame = 4-(frameCounter&3);
		else
			animFrame = frameCounter&3;

		int half = (cursorSize>>1)+animFrame;
		int z = (cursorHeight>>2)+animFrame;
		// Corner arm length; cursorSize 12 gives 5 pixels.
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

		// Scrolling input waits until at least 10 minimap rows are drawn.
		if (cursorX<10) return;
		int szDlgButton=command;
		if (pendingKey==0) return;
		// A key that stays pending for 5 consecutive frames replaces the one-shot command, so
		// holding a direction keeps scrolling.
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
			// These cases save the view and then fall through into case 47.
			case 1:
			case 6:
			case 22:
			case 38:
				lastAction=viewX;
				actionStep=viewY;
				actionCount=centerCol;
				actionTimer=altitude;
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
			// viewX moves in steps of 4 and stops once it is past -119 or 119, so from 0 it
			// reaches exactly -120 or 120; viewY moves in steps of 2 within 0..120.
			if (viewX>-119)
			{
				viewX-=4;
				// Under drawTile's projection, 4 pixels right is one column up and one row down,
				// and 2 pixels down is one up in both, so centerCol and altitude keep matching the
				// view offset.
				centerCol--;
				altitude++;
			}
		}else if ((szDlgButton&0xf0)==16 && viewX<119)
		{
			viewX+=4;
			centerCol++;
			altitude--;
		}
		if ((szDlgButton&0xf)==15)
		{
			if (viewY>0)
			{
				viewY-=2;
				centerCol--;
				altitude--;
			}
		}else if ((szDlgButton&0xf)==1 && viewY<119)
		{
			viewY+=2;
			centerCol++;
			altitude++;
		}
	}

	public final void drawTile(Graphics g,int x,int y)
	{
		int colorA=0,colorB=0,colorC=0,colorD=0,colorE=0;
		// Tiles are stored row by row, 64 per row; the & 0xfff wraps any out-of-range coordinate
		// into 0..4095 instead of throwing.
		short tile = tileFlags[x + (y<<6) & 0xfff];
		g.setClip(0,0,240,120);
		// Isometric projection into the 240x120 minimap: screen x = 2x - 2y + 120, screen y = x +
		// y, so tile (10,5) lands at (130,15).
		int a = x+x;
		int b = y+y;
		int z = a-b + 120;
		b = b+a >> 1;
		// Bits 10 and 11 pick the colour variant; bits 8 and 9 pick the kind below.
		int d = (tile&0xc00) >> 10;
		// A negative tile has bit 15 set; it stays black unless its low 12 bits are 0x300.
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
		// Only direction 0 records the state to return to when the text is confirmed.
		if (direction == 0)
			restoreTicks = baseValue; 
		layoutText(energy);
		animFrame=0;
		initialized = true;
		inMenu = false;
		return true;
	}

	// splits a text resource into lines that fit between clipLeft and clipRight;
	// '@' followed by a code inserts a value, a line break or a picture
	final void layoutText(int resourceId){
		StringTable store = new StringTable(actionCode);
		String str = store.getString(resourceId);
		// strEnd is the last index; the scan stops before it and the final segment picks it up
		// through strEnd+1. An empty string adds no lines.
		int strEnd = str.length() - 1;
	
		// Room for the title and at most 31 lines.
		itemLabels=new String[32];
		int titleId = 5;
		if (menuIndex == 1)
			titleId = 3;
		itemLabels[0] = Resources.getString(titleId);
	
		attackTimer=1;
		int sPos = 0;
		int startPos = 0;
		int wordCount = 0;
		buildQueue=0;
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
				// Codes '1'..'7' insert numericValues[0..6], 'B'..'G' userOptions[0..5], 'V'
				// nextString and 'A' a picture; any other code ends the line. '@C' gives
				// userOptions[1].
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
						itemLabels[attackTimer] = nextString;
					}else
					{
						int index = -res;
						if (index > 7) 				// B..G
							itemLabels[attackTimer] = "" + userOptions[index-8];
						else 						// 1..7
							itemLabels[attackTimer] = ""+numericValues[index - 1];
					}
					width=textWidth(itemLabels[attackTimer++]);
					buildQueue += fontHeight + fontBaseline + 2;
				}
				else if (res == 0) // line break
				{
					// Minus 2 drops the '@' and its code from the line.
					itemLabels[attackTimer] = str.substring(startPos, sPos-2);
					width=textWidth(itemLabels[attackTimer++]);
					buildQueue += fontHeight + fontBaseline + 2;
				}
				else // 'A': picture
				{
					itemLabels[attackTimer ++] = null;
					width=64;
					buildQueue += 32 + fontBaseline + 2;
				}
				startPos = sPos;
				wordCount=0;
				if (maxLineWidth < width)
					maxLineWidth = width;
				continue;
			}
			// When the text since startPos reaches the panel width, the line is cut before the
			// word that overflowed and the scan restarts there; with fewer than two words the line
			// restarts after the current word instead.
			if (font.substringWidth(str,startPos,sPos-startPos) >= (clipRight-clipLeft))
			{
				if (wordCount < 2)
				{
					startPos = sPos;
					wordCount = 0;
					continue;
				}
				itemLabels[attackTimer] = str.substring(startPos, wordStart); 
				int width=textWidth(itemLabels[attackTimer++]);
				buildQueue += fontHeight + fontBaseline + 2;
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
				itemLabels[attackTimer] = str.substring(startPos, strEnd+1);
				int width=textWidth(itemLabels[attackTimer++]);
				buildQueue += fontHeight + fontBaseline + 2;
				if (maxLineWidth < width)
					maxLineWidth = width;
				break;
			}
		}
		itemOffset=0;
		// Largest scroll offset, negative when the text fits; 200 pixels of text in a 160-pixel
		// area with fontHeight 12 gives 200 - 160 + 24 + 12 = 76.
		simpleWidth=buildQueue-(clipBottom-clipTop)+24+fontHeight;
	}

	public final void showText() {
		clearArray(itemLabels);
		initialized = true;
		inMenu = true;
		clipLeft=0;
		clipRight=screenWidth;
	}

	public final void drawTextPanel(Graphics g)
	{
		int x = (screenWidth - maxLineWidth >> 1) - 8;
		int y = (clipBottom - clipTop - buildQueue >> 1) + clipTop - 8;
		int w = maxLineWidth + 16;
		int h = buildQueue + 24;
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
		int lineY = y - itemOffset;
		for (int line = 1; line < attackTimer; line++)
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
				x = screenWidth - textWidth(itemLabels[line]) >> 1;
				// Each line lags one frame behind the line above it in its animation.
				drawAnimatedText(g, itemLabels[line], x, lineY, animFrame - line);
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
		int shade = (Trig.sin((animFrame << 6) + 512) >> 10) + 128;
		g.setColor(0xFFFFFF);
		g.drawString(itemLabels[0], titleX + 1, textY + 1, Graphics.TOP | Graphics.LEFT);
		g.setColor((shade << 16 | shade << 4) & 0xffff00);
		g.drawString(itemLabels[0], titleX, textY, Graphics.TOP | Graphics.LEFT);
		// keys are ignored while the text fades in
		if (animFrame++ > 10)
		{
			switch (pendingKey)
			{
				case 3:
				case 19:
					itemOffset -= 4;
					break;
				case 6:
				case 22:
				case 38:
				case 47:
					// Confirm keys switch to the state that open stored in restoreTicks.
					nextState = restoreTicks;
					break;
				case 9:
				case 25:
					itemOffset += 4;
					break;
				default:
					break;
			}
		}
		// The key is consumed even while it is ignored, so a press during the fade is lost.
		pendingKey = 0;
		command = 0;
		drawScrollArrows(g, screenWidth - 6 >> 1, textY);
	}

	public final void drawScrollArrows(Graphics g, int x, int y)
	{
		// The lower clamp comes second, so itemOffset ends at 0 rather than below it when
		// simpleWidth is negative.
		if (itemOffset > simpleWidth)
			itemOffset = simpleWidth;
		if (itemOffset < 0)
			itemOffset = 0;
		// blink
		if ((frameCounter & 1) == 0)
			return;
		if (simpleWidth > 0)
		{
			if (itemOffset > 0)
				drawImageRegion(g, 21, x, clipTop + 2, 0, 0, 7, 6, 0, 0);
			if (itemOffset < simpleWidth)
				drawImageRegion(g, 21, x, clipBottom - 8, 7, 0, 7, 6, 0, 0);
		}
	}

	public final boolean activate(int direction) 
	{
		clipLeft=0;
		clipRight=screenWidth;
		nextMenu=-1;
		// A clip starting at the top marks the state changed, which makes drawGame issue command
		// 8.
		if(clipTop==0)
			changed=true;
		initialized = true;
		inMenu = true;
		return true;
	}

	public final void drawGame(Graphics g) 
	{
		if (changed)
			setCommand(8);
		updateLogic();
		if (pendingKey==22)
			pendingKey=0;
		command=0;
		updateView();
		drawHud(g);
	}

	public final boolean setState(int state){
		clipLeft=0;
		clipRight=screenWidth;
		clipTop = 0;
		clipBottom=screenHeight;
		switch(state)
		{
			case 0:
				commandCount=0;
				commandQueue=null;
				commandQueue=new int[48];
				// Releases 105 images, so images must have at least 105 entries.
				for (int i=0;i<105;i++) 
					images[i]=null;
				System.gc();
				markerState=0;
				activeUnitType=0;
				defeatFlag=0;
				alarmLevel=0;
				selectionCount=0;
				cachedPosType1=-1;
				cachedPosType3=-1;
				cachedPosType2=-1;
				animTimer=0;
				mode=0;
				clearArray(itemLabels);
				bufferA[0]=0;
				bufferA[1]=0;
				bufferA[2]=0;
				bufferA[3]=0;
				assetA=null;
				assetB=null;
				levelData=null;
				buffer=null;
				return false;
			case 1: {
				assetA = Resources.loadBytes(128);
				assetB = Resources.loadBytes(133);
				buffer = Resources.loadBytes(129);

				dispatchMode = 0;
				// 64x64 tiles, all set to 0x8000, so they start out skipped by the unit redraw and
				// drawn black.
				for (int i=0; i<4096; i++)
					tileFlags[i] = -32768;

				for (int i=0; i<2;i++)
				{
					byte[] data = Resources.loadBytes(127);
					// Bytes are sign-extended, so stored values above 127 read as negative.
					for (int j=0; j<90; j++) playerStats[i][j]= data[j];
					playerStats[i][56]<<=8;
					playerStats[i][54]=0x00ffffff;
					playerStats[i][12]=16;
				}

				budget=256;
				threshold = 0;
				aiTimer=0;
				animTimer=0;
				dispatchMode=0;
				// Difficulty presets apply only when cameraX is 0; other values keep the defaults
				// above or the level settings below.
				if (cameraX == 0) {
					audioReady = true;
					switch (difficulty) {
						case 0:
							playerStats[0][5] = 200;
							playerStats[0][6] = 100;
							playerStats[0][7] = 100;
							playerStats[1][5] = 50;
							playerStats[1][6] = 15;
							playerStats[1][7] = 15;
							budget = 512;
							menuDepth = 250;
							threshold = 50;
							aiInterval = 20;
							buildingLimit = 49;
							animInterval = Integer.MAX_VALUE;
							break;
						case 1:
							playerStats[0][5] = 200;
							playerStats[0][6] = 100;
							playerStats[0][7] = 100;
							playerStats[1][5] = 50;
							playerStats[1][6] = 50;
							playerStats[1][7] = 50;
							budget = 786;
							menuDepth = 150;
							threshold = 60;
							aiInterval = 20;
							buildingLimit = 36;
							animInterval = 2500;
							break;
						case 2:
							playerStats[0][5] = 200;
							playerStats[0][6] = 100;
							playerStats[0][7] = 100;
							playerStats[1][5] = 20;
							playerStats[1][6] = 20;
							playerStats[1][7] = 20;
							budget = 2048;
							menuDepth = 100;
							threshold = 100;
							aiInterval = 1;
							buildingLimit = 25;
							animInterval = 1000;
							break;
						default:
							break;
					}
				}
				int basePath=134;
				iconFrame= 0;
				switch (cameraX) {
					case 16:
						switch (actionArg) {
							case 0:
								basePath = 130;
								iconOffset = 84;
								iconFrame = 124;
								break;
							case 1:
								basePath = 131;
								iconOffset = 85;
								iconFrame = 125;
								break;
							case 2:
								basePath = 132;
								iconOffset = 86;
								iconFrame = 126;
								break;
							default:
								break;
						}
						break;
					case 32:
						audioReady = false;
						switch (actionArg) {
							case 0:
								basePath = 116;
								iconOffset = 77;
								iconFrame = 109;
								break;
							case 1:
								basePath = 117;
								iconOffset = 78;
								iconFrame = 110;
								break;
							case 2:
								basePath = 118;
								iconOffset = 79;
								iconFrame = 111;
								break;
							case 3:
								basePath = 119;
								iconOffset = 80;
								iconFrame = 112;
								break;
							case 4:
								basePath = 120;
								iconOffset = 81;
								iconFrame = 113;
								audioReady = true;
								menuDepth = 100;
								budget = 256;
								menuDepth = 200;
								threshold = 30;
								aiInterval = 200;
								buildingLimit = 49;
								animInterval = 1000;
								break;
							case 5:
								basePath = 121;
								iconOffset = 82;
								iconFrame = 114;
								threshold = -1000;
								break;
							case 6:
								basePath = 122;
								iconOffset = 83;
								iconFrame = 115;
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
				// For cameraX 32, only actionArg 4 turns audioReady back on, so the other levels
				// skip pickNextUnit.
				if (audioReady) {
					hoverIndex = 0;
					pickNextUnit();
				}
				// When no actionArg matches, basePath stays 134.
				levelData = Resources.loadBytes(basePath);
				break;
			}
			default: break;
		}
		return true;
	}

	public final void drawMenu(Graphics g)
	{
		// Only these two levels load map iconFrame (124 or 126) before command 6.
		if (cameraX == 16&&(actionArg==0||actionArg==2)) {
			loadMap(iconFrame);
			setCommand(6);
		}else{
			setCommand(11);
		}
	}
}
