package CyteVia;
import com.ulysseo.mad.BaseScreen;
import com.ulysseo.mad.Resources;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

// Per-player unit and object bookkeeping, tile flags, resource costs, map loading
// and the per-frame unit update.
public final class GameScreen extends BaseScreen implements CommandListener {
  boolean initialized;
  public Font font;
  public short cachedPosType1;
  /**
   * Per player, 8 shorts per unit: 0 cell, 2 destination, 3 type, 4 a byte counter plus selection
   * bit 0x8000, 5 target cell, 7 state (low nibble), kind (bits 4-7) and timer (high byte). Cells
   * pack as column << 8 | row.
   */
  public short[][] unitRecords;
  /**
   * Per player, 4 ints per object: 0 cell, 1 type, 2 flags (bit 31 selected), 3 type in the low
   * byte. For a building, bits 24-31 of word 3 hold its offset into buildingStates.
   */
  public int[][] objectRecords;
  public short[][] buildingStates;
  /**
   * One short per cell of the 64x64 map, indexed column + (row << 6). The low byte holds the
   * record index and bits 10-11 the owner. 0x100 marks an object and 0x200 a unit; both together
   * mark a resource, with its kind in bits 0-1 and its amount in bits 2-6.
   */
  public short[] tileFlags;
  public int[][] playerStats;
  public boolean active;
  public int cameraX;
  public int actionArg;
  public int screenWidth;
  public int screenHeight;
  public boolean animating = true;
  public int frameCounter;
  public int mapWidth = 64;
  public int mapHeight = 64;
  public byte[] buffer;
  public int lastFocus;
  public boolean paused;
  public boolean needsRedraw;
  public int actionTimer;
  public boolean changed;
  public byte[] encyclopediaData;
  public byte[] in;
  public int viewX;
  public int viewY;
  public int targetX;
  public int rallyPoints;
  public int cursorCell;
  public int centerCol;
  public int altitude;
  public int halfWidth;
  public int halfHeight;
  public int selectionCount;
  public int markerState;
  public int activeUnitType;
  public int defeatFlag;
  public int alarmLevel;
  public int dispatchMode;
  byte[] memory;
  byte[] buffer2;
  public int nextMenu;
  static int palettePrimary = 12;
  static int maxUnits = 45;
  public int threshold;
  public int[] bufferA;
  
  public final void selectUnits(int level, int unitType) {
    GameScreen c = this;
    c.markerState = 512;
    c.activeUnitType = unitType;
    c.defeatFlag = -1;
    c.alarmLevel = level;
    int offset = 0;
    int count = playerStats[c.alarmLevel][2];

    // -1 selects every unit of type 2 and up, and 0 or 1 selects idle (state 0) units of types 0
    // and 1. Any other value selects that exact type. Earlier selection bits stay set.
    if (unitType == -1) {
      for(int u = 0; u < count; u++) {
        if((unitRecords[c.alarmLevel][offset + 3] & 0xff) >= 2) {
          unitRecords[c.alarmLevel][offset + 4] |= 0x8000;
        }
        
        offset += 8;
      }

    } else if(unitType < 2) {
      for(int u = 0; u < count; u++) {
        if(((unitRecords[c.alarmLevel][offset + 3] & 0xff) < 2) && (unitRecords[c.alarmLevel][offset + 7] & 0x0F) == 0) {
          unitRecords[c.alarmLevel][offset + 4] |= 0x8000;
        }
        
        offset += 8;
      }
      
    } else {
      for(int u = 0; u < count; u++) {
          if((unitRecords[c.alarmLevel][offset + 3] & 0xff) == c.activeUnitType) {
              unitRecords[c.alarmLevel][offset + 4] |= 0x8000;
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
    GameScreen c = this;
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
    
    // Cost entries are 3 bytes, for stats 5, 6 and 7. Category 0 starts at entry 0, 1 at entry 10
    // and 2 at entry 26; any other category reads from 0. Example: category 1, type 12 gives
    // offset (10 + 12) * 3 = 66.
    int cd = (base + type) * 3;
    
    c.playerStats[send][5] -= c.encyclopediaData[cd++];
    c.playerStats[send][6] -= c.encyclopediaData[cd++];
    c.playerStats[send][7] -= c.encyclopediaData[cd];
  
    // Stats stop at zero here, while refundCost adds back without any upper limit.
    if(c.playerStats[send][5] < 0) c.playerStats[send][5] = 0;

    if(c.playerStats[send][6] < 0) c.playerStats[send][6] = 0;

    if(c.playerStats[send][7] < 0) c.playerStats[send][7] = 0;
    
    c.changed = true;
  }

  public final void refundCost(int send, int cost, int type) {
    GameScreen c = this;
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
    
    c.playerStats[send][5] += c.encyclopediaData[cd++];
    c.playerStats[send][6] += c.encyclopediaData[cd++];
    c.playerStats[send][7] += c.encyclopediaData[cd];
    
    c.changed = true;
  }

  public final boolean canAfford(int send, int cost, int type) {
    GameScreen c = this;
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
    
    if(c.playerStats[send][5] < c.encyclopediaData[cd++]) return false;
    if(c.playerStats[send][6] < c.encyclopediaData[cd++]) return false;
    if(c.playerStats[send][7] < c.encyclopediaData[cd]) return false;
    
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

    actionTimer = 12;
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
      
      value |= memory[off];
      
      off++;
      num--;
    }
    
    return value;
  }

  public final void writeBytes(int off, int num, int value) {
    while(num > 0) {
      memory[off] = (byte) (value & 0xff);
	    	 
	    value >>= 8;
	 	     
	    off++;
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
      maxUnits = i;
      palettePrimary = j;
    } else {
      active = true;
    }

    for(int slot = 0; slot < 4; ++slot)
      bufferA[slot] = 0;

    playerStats[0][0] = data[2] & 0xff;

    playerStats[0][5] = data[3] & 0xff;
    playerStats[0][6] = data[4] & 0xff;
    playerStats[0][7] = data[5] & 0xff;
    playerStats[1][5] = data[6] & 0xff;
    playerStats[1][6] = data[7] & 0xff;
    playerStats[1][7] = data[8] & 0xff;

    // This is reset before the entries so that a map object of type 9 can set it.
    playerStats[0][8] = -1;
    playerStats[1][8] = -1;

    changed = true;

    centerCol = data[9] & 0xff;
    altitude = data[10] & 0xff;

    updateView();

    // The header reads as follows. Bytes 0-1 reseed nextRandom; if both are zero, the old state is
    // kept and active is set. Byte 2 is stat 0, bytes 3-8 are three stats per player and bytes
    // 9-10 the view position. Bytes 11-12 are the entry count, low byte first, so 0x2C, 0x01 gives
    // 300.
    int count = ((data[12] & 0xff) << 8) | (data[11] & 0xff);
    int pos = 13;

    for(int entry = 0; entry < count; ++entry) {
      int player;
      int x;
      int y;

      // Tag 1 (object) takes 5 more bytes, tag 2 (unit) takes 4 and tag 3 (tile: kind, column,
      // row, amount 31) takes 3. Any other tag consumes only itself. Nothing placed here is
      // charged.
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
    // down. Example: centerCol 10, altitude 4 and halfWidth 60 give (6 << 4) - 60 = 36.
    targetX = (centerCol - altitude << 4) - halfWidth;
    rallyPoints = (centerCol + altitude << 3) - (halfHeight >> 1) + 8;
    // move the view two thirds of the way towards the target
    viewX = ((targetX << 1) + viewX + 1) / 3;
    viewY = ((rallyPoints << 1) + viewY + 1) / 3;
    // Addition binds before the mask, so this is (centerCol + altitude * 64) & 4095. A cell whose
    // low 12 bits are exactly 0x300 yields no cursor (-1).
    cursorCell = centerCol + (altitude << 6) & 4095;

    if((cursorCell & -4096) != 0) {
      cursorCell = -1;
    } else {
      if((tileFlags[cursorCell] & 0xfff) == 768) {
        cursorCell = -1;
      }
    }
  }

  public final void setTileType(int type, int x, int y, int amount) {
    GameScreen c = this;
    
    c.tileFlags[x + (y << 6) & 4095] &= -4096;
    
    // Amount is a 5-bit field. The low byte of type is ORed in as is, so only kinds 0-3 leave the
    // amount bits intact.
    if(amount > 31) amount = 31;
    
    c.tileFlags[x + (y << 6) & 4095] |= 0x300 | type & 0xff | (amount << 2);
  }

  public final boolean addUnit(int send, int unitType, int x, int y, boolean cost) {
    GameScreen c = this;
    int h = x & 0x3f;
    int v = y & 0x3f;
    int cell = h + (v << 6);
    
    // the cell must be free
    if((c.tileFlags[cell] & 0xfff) != 0) return false;
    
    if(cost) c.deductCost(send, 0, unitType);
    
    c.addCommand(send, 2, unitType);
    
    int index;
    
    // This limit of 26 units is checked after the cost and command above are applied.
    if((index = c.playerStats[send][2]) >= 26) return false;
    
    // mark the cell as holding this unit and store its owner
    c.tileFlags[cell] |= 0x200 | index | send << 10 & 0xc00;
    
    int base = index << 3;
    
    short pos;
    
    pos = (short)((h << 8) | v);
    
    c.unitRecords[send][base + 0] = pos;
    c.unitRecords[send][base + 2] = pos;
    c.unitRecords[send][base + 1] = pos;
    
    c.unitRecords[send][base + 3] = (short)unitType;
    
    c.unitRecords[send][base + 4] = 0xFF;
    
    c.unitRecords[send][base + 6] = 0;
    c.unitRecords[send][base + 7] = 0;
    // a new unit of player 0 joins the current selection when it matches it
    if((c.activeUnitType == unitType || c.activeUnitType == -1) && c.alarmLevel == 0) {
      // This mirrors selectUnits: a select-all (-1) takes only types 2 and up, while types 0 and 1
      // join only a selection of their own type.
      if( (c.defeatFlag == -1 && send == 0) &&
          (c.activeUnitType != -1 || unitType >= 2)) {
        c.unitRecords[send][base + 4] |= 0x8000;
      }
    }
    if(send == 0) {
      c.clearNeighbors(0, c.playerStats[send][2]);
    }
    c.playerStats[send][55] += c.playerStats[send][23 + unitType] + c.playerStats[send][13 + unitType];
    c.playerStats[send][2]++;
    c.playerStats[send][86]++;
    // Types 0 and 1 share the counter at 57; any type t from 1 up counts at 56 + t.
    unitType--;
    if(unitType < 0) unitType = 0;
    c.playerStats[send][57 + unitType]++;
    return true;
  }

  public final int addObject(int send, int objectType, int x, int y, int flags, boolean cost) {
    GameScreen c = this;
    int ind;
    
    // At most 22 objects per player. The return value is the record offset (index * 4), not the
    // index, or -1 when full.
    if((ind = c.playerStats[send][4]) >= 22) return -1;

    c.playerStats[send][88]++;
    c.addCommand(send, 3, objectType);
    
    int h = x & 0x3f;
    int v = y & 0x3f;

    // mark the cell as holding this object and store its owner
    c.tileFlags[h + (v << 6)] |= 0x100 | send << 10 & 0xc00 | ind & 0xff;
    ind <<= 2;
    
    if(send == 0 && (flags & 0x40000000) == 0) {
      c.markCircle(h, v, 3);
    }
    
    switch(objectType) {
      case 0:
        c.playerStats[send][9] = h << 8 | v;
        break;

      case 9:
        c.playerStats[send][8] = h << 8 | v;
        
        if((flags & 0x40000000) == 0) c.playerStats[send][3] += 5;
        
        break;

      case 11:
        if((flags & 0x40000000) == 0) c.playerStats[send][3] += 5;
        break;

      case 12:
        if((flags & 0x40000000) == 0) {
          int slot = c.playerStats[send][48] << 2;
          
          c.buildingStates[send][slot + 0] = (short) ind;
          c.buildingStates[send][slot + 1] = 1000;
          c.buildingStates[send][slot + 2] = (short) ((h << 8) + v);
          c.buildingStates[send][slot + 3] = 0;
          
          objectType |= slot << 24;
          
          c.playerStats[send][48]++;
        }
        break;
    }

    c.objectRecords[send][ind + 0] = (h << 8) + v;
    c.objectRecords[send][ind + 1] = objectType;
    c.objectRecords[send][ind + 2] = flags;
    c.objectRecords[send][ind + 3] = objectType;

    objectType &= 0xff;
    c.playerStats[send][4]++;

    if(cost) {
      int extra = 0;
      
      // A building's cost entry moves up by the sum of in[36], in[40] and in[43]. Example: a sum
      // of 2 reads entry 24, at offset 72.
      if(objectType == 12) extra = c.in[36] + c.in[40] + c.in[43];

      c.deductCost(send, 1, objectType + extra);
    }
    
    if(objectType != 1 && objectType != 11 && objectType != 12 && send == 0) {
      c.in[10 + objectType] = 0;
    }
    
    return ind;
  }

  public final void removeObject(int send, int objIndex) {
    GameScreen c = this;
    int lastIndex = c.playerStats[send][4] - 1;
    
    c.playerStats[send][89]++;
    objIndex <<= 2;
    
    int last = lastIndex << 2;
    
    int px = (c.objectRecords[send][objIndex + 0] >>> 8 & 0x3f) + ((c.objectRecords[send][objIndex + 0] & 0x3f) << 6);
    c.tileFlags[px] = 0;
    int type = c.objectRecords[send][objIndex + 3] & 0xff;
    
    if(send == 0) c.in[10 + type] = 1;
    
    c.addCommand(send, 1, type);

    int pos;
    switch(type) {
      case 0:
        c.playerStats[send][9] = -1;
        break;
        
      case 1:
        pos = c.objectRecords[send][objIndex + 0];
        
        if(pos == c.playerStats[send][10]) {
          c.playerStats[send][10] = -1;
        } else if(pos == c.playerStats[send][11]) {
          c.playerStats[send][11] = -1;
        }
        
        break;

      case 9:
        if(send != 0) {
          if(cameraX != 32 || actionArg == 0) {
            handleMenuAction(0, 104, 0);
          }
        } else {
          handleMenuAction(0, 104, 1);
        }
        break;

      case 11:
        if((c.objectRecords[send][objIndex + 2] & 0x40000000) == 0) {
            c.playerStats[send][3] -= 5;
        }
        
        c.changed = true;
        
        break;

      case 12:
        // Buildings flagged 0x40000000 never took a buildingStates slot.
        if((c.objectRecords[send][objIndex + 2] & 0x40000000) != 0) break;
        
        int count = c.playerStats[send][48];
        
        int from;
        
        int idx = c.objectRecords[send][objIndex + 3] >>> 24 & 0xff;
        
        from = (count - 1) << 2;
        
        // move the last building state into the freed slot and relink its object
        if(from != idx) {
          for(int k = 0; k < 4; k++) {
            c.buildingStates[send][idx + k] = c.buildingStates[send][from + k];
          }
          
          from = c.buildingStates[send][from + 0];
          int tile = c.buildingStates[send][idx + 2] & 0xffff;
          c.objectRecords[send][from + 3] = (idx << 24) | (tile << 8) | 0xc;
        }
        
        c.playerStats[send][48]--;
    }

    // move the last object into the freed slot
    if(objIndex != last) {
      int from = c.objectRecords[send][last];
      last++;
      
      int cell = (from >>> 8 & 0x3f) + ((from & 0x3f) << 6);
      c.tileFlags[cell] &= ~0xff;
      c.tileFlags[cell] |= objIndex >> 2;
      
      c.objectRecords[send][objIndex] = from;
      objIndex++;
      c.objectRecords[send][objIndex] = c.objectRecords[send][last];
      objIndex++;
      last++;
      c.objectRecords[send][objIndex] = c.objectRecords[send][last];
      objIndex++;
      last++;
      c.objectRecords[send][objIndex] = c.objectRecords[send][last];
    } else {
      c.objectRecords[send][objIndex++] = 0;
      c.objectRecords[send][objIndex++] = 0;
      c.objectRecords[send][objIndex++] = 0;
      c.objectRecords[send][objIndex] = 0;
    }
    
    c.playerStats[send][4]--;
  }

  public final void removeUnit(int send, int unitIndex) {
    GameScreen c = this;
    if(send == 0) c.markNeighbors(0, unitIndex);
    
    // The count drops first, so last is the offset of the final record, which then fills the freed
    // slot.
    c.playerStats[send][2]--;
    
    int last = c.playerStats[send][2] << 3;
    
    unitIndex <<= 3;
    
    if(send == 0 && last == 0 && c.playerStats[0][4] == 0) c.handleMenuAction(0, 104, 1);
    
    int px = (c.unitRecords[send][unitIndex + 0] >>> 8 & 0x3f) + ((c.unitRecords[send][unitIndex + 0] & 0x3f) << 6);
    c.tileFlags[px] = 0x4000;
    
    int type = c.unitRecords[send][unitIndex + 3] & 0xff;
    c.addCommand(send, 0, type);
    
    c.playerStats[send][55] -= c.playerStats[send][23 + type] + c.playerStats[send][13 + type];
    type--;
    
    if(type < 0) type = 0;
    
    c.playerStats[send][57 + type]--;
    
    // move the last unit into the freed slot
    if(unitIndex < last) {
      int px2 = (c.unitRecords[send][last + 0] >>> 8 & 0x3f) + ((c.unitRecords[send][last + 0] & 0x3f) << 6);
      c.tileFlags[px2] &= -256;
      c.tileFlags[px2] |= unitIndex >> 3;
      
      for(int k = 0; k < 8; ++k) {
        c.unitRecords[send][unitIndex++] = c.unitRecords[send][last++];
      }
    }
    
    c.playerStats[send][87]++;
    
    if(send == 0) c.changed = true;
  }

  public final void markNeighbors(int send, int unitIndex) {
    GameScreen c = this;
    unitIndex <<= 3;
    
    int start = (c.unitRecords[send][unitIndex + 0] >>> 8) + ((c.unitRecords[send][unitIndex + 0] & 0xff) << 6) - 65 & 0xFFF;
    
    int h;
    int v;

    for(v = 0; v < 3; v++) {
      for(h = 0; h < 3; h++) {
        if((c.tileFlags[start] & 0x1000) == 0)
	    		c.tileFlags[start] = (short)((c.tileFlags[start] & 0x3FFF) | 0x4000);
        
        start = (start + 1) & 0xFFF;
      }
      
      // After three steps, start is 3 past the row's first cell, and +61 reaches the first cell of
      // the next row. All indices wrap within 4096 cells.
      start = (start + 61) & 0xFFF;
    }
  }

  final void clearNeighbors(int send, int unitIndex) {
    GameScreen c = this;
    unitIndex <<= 3;
    
    int center;
    center = ((c.unitRecords[send][unitIndex + 0] >>> 8) + ((c.unitRecords[send][unitIndex + 0] & 0xff) << 6));
    
    c.tileFlags[center - 65 & 4095] &= 16383;
    c.tileFlags[center - 64 & 4095] &= 16383;
    c.tileFlags[center - 63 & 4095] &= 16383;
    c.tileFlags[center - 1 & 4095] &= 16383;
    c.tileFlags[center & 4095] &= 16383;
    c.tileFlags[center + 1 & 4095] &= 16383;
    c.tileFlags[center + 63 & 4095] &= 16383;
    c.tileFlags[center + 64 & 4095] &= 16383;
    c.tileFlags[center + 65 & 4095] &= 16383;
  }

  static final int nextRandom() {
    palettePrimary += maxUnits;
    palettePrimary += (maxUnits & 255) >> 2;
    maxUnits ^= palettePrimary;
    maxUnits += (palettePrimary & 255) >> 1;
    return palettePrimary & 255;
  }

  final void updateUnits() {
    GameScreen c = this;
    // Non-zero on 8 of every 16 frames, which paces the idle increment of word 4.
    int minPopulation = c.frameCounter & 8;
    
    for(int player = 0; player < 2; player++) {
      int unitIndex = 0;

      int k;

      for(int u = 0; u < c.playerStats[player][2]; unitIndex += 8) {
        switch(c.unitRecords[player][unitIndex + 7] & 0xf) {
          case 0:
            // Idle units standing on their destination raise the low byte of word 4 up to 255.
            // State 0 then falls through to the tile update of state 3.
            if(minPopulation != 0
                && c.unitRecords[player][unitIndex + 0] == c.unitRecords[player][unitIndex + 2]) {
              if((c.unitRecords[player][unitIndex + 4] & 0xff) < 255) {
                c.unitRecords[player][unitIndex + 4]++;
              }
            }
          case 3:
            c.updateTileState(player, unitIndex);
            break;

          case 1:
            // Attack: bits 8-14 of word 7 count frames in steps of 256. Types 4 and 8 strike at
            // 3840 (every 15 frames), others at 2048 (every 8).
            int timerBits = c.unitRecords[player][unitIndex + 7] & 0x7f00;
            int timer = timerBits + 256;

            k = c.unitRecords[player][unitIndex + 5] & 0xff;

            int targetCol;

            int targetCell = (targetCol = c.unitRecords[player][unitIndex + 5] >>> 8) + (k << 6);
            int owner;

            // Only an occupied cell owned by the other player is attacked. Otherwise word 7 is
            // zeroed, which returns the unit to state 0 without its kind bits.
            if((owner = (c.tileFlags[targetCell] & 3072) >> 10) != player && (c.tileFlags[targetCell] & 0xFFF) != 0) {
              byte unitType = (byte)(c.unitRecords[player][unitIndex + 3] & 0xff);

              switch(unitType) {
                case 4:
                case 8:
                  if(timer >= 3840) {
                    timer = 0;

                    c.applyDamage(player, unitIndex, targetCell, owner);
                  }
                  break;

                default:
                  if(timer >= 2048) {
                    timer = 0;

                    c.applyDamage(player, unitIndex, targetCell, owner);
                  }
              }

              c.unitRecords[player][unitIndex + 7] &= 255;
              c.unitRecords[player][unitIndex + 7] |= (short)timer;
            } else {
              c.unitRecords[player][unitIndex + 7] = 0;
            }
            break;

          case 2:
            // Gathering: the high byte of word 7 counts down once per frame. At zero the unit
            // switches to state 3, heading for nearestTarget, and keeps its resource kind in bits
            // 4-7.
            int countdown = c.unitRecords[player][unitIndex + 7] >>> 8;

            if(--countdown == 0) {
              // DEST
              c.unitRecords[player][unitIndex + 2] = (short)c.
              nearestTarget(player, c.unitRecords[player][unitIndex + 0], c.unitRecords[player][unitIndex + 7]);

              // STATE_FLAGS
              c.unitRecords[player][unitIndex + 7] &= 240;
              c.unitRecords[player][unitIndex + 7] |= 3;

              int target = c.unitRecords[player][unitIndex + 5];

              int cell = target >>> 8 | (target & 255) << 6;
              // The amount sits in tile bits 2-6. Example: a field of 5 becomes 4 and is written
              // back as 4 << 2 = 16.
              int amount = (c.tileFlags[cell] & 124) >> 2;
              amount--;

              if(amount == 0 || (c.tileFlags[cell] & 768) != 768) {
                // resource used up: clear the cell and pick a neighbouring one of the same kind
                c.tileFlags[cell] &= 0xf000;
                for(k = 0; k < 8; ++k) {
                  int nextX = c.unitRecords[player][unitIndex + 5] >>> 8;
                  int nextY = c.unitRecords[player][unitIndex + 5] & 0xff;

                  // buffer holds eight dx,dy pairs. The first in-range neighbour of the same kind
                  // becomes the target; if none matches, word 5 keeps the emptied cell.
                  nextX += c.buffer[(k << 1)];
                  nextY += c.buffer[(k << 1) + 1];

                  if(((nextX | nextY) & -64) == 0) {
                    // only cells holding a resource
                    if((c.tileFlags[nextX + (nextY << 6)] & 768) != 768) continue;

                    // of the kind this unit is gathering
                    if(((c.unitRecords[player][unitIndex + 7] & 240) >> 4) != (c.tileFlags[nextX + (nextY << 6)] & 3)) continue;

                    c.unitRecords[player][unitIndex + 5] = (short)(nextX << 8 | nextY);
                    break;
                  }
                }
              } else {
                // 65411 is 0xFF83, which clears bits 2-6 for the new amount; bit 7 then marks the
                // cell as gathered from.
                c.tileFlags[cell] &= 65411;

                c.tileFlags[cell] |= amount << 2;

                c.tileFlags[cell] |= 128;
              }
            } else {
              c.unitRecords[player][unitIndex + 7] &= 255;
              c.unitRecords[player][unitIndex + 7] |= (countdown << 8);
            }
            break;

          case 4:
            int regenBits = c.unitRecords[player][unitIndex + 7] & 0x7f00;
            int regenTimer = regenBits + 256;
            
            c.regenerate(player, unitIndex);
            c.unitRecords[player][unitIndex + 7] &= 255;
            c.unitRecords[player][unitIndex + 7] |= (short)regenTimer;
            break;
        }

        ++u;
      }
    }
  }
}
