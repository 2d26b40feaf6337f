package CyteVia;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends com.ulysseo.mad.BaseCanvas implements CommandListener
{
    public int buttonFocus;
    boolean dirty = false;
    /**
     * 8.8 fixed point scale for player 1's gathering; 256 means 1.0.
     */
    public int budget = 256;
    public short cachedPosType3;
    // 8 shorts per unit
    public short[][] unitRecords;
    // 4 ints per building
    public int[][] objectRecords;
    // 4 shorts per tower slot
    public short[][] buildingStates;
    // 64 x 64 map, indexed by x + (y << 6)
    public short[] tileFlags;
    public int[][] playerStats;
    public int baseValue;
    public int nextState;
    public boolean active;
    public int currentScreen;
    public int frameCounter;
    public byte[] buffer2;
    public boolean paused;
    public boolean changed;
    public String[] itemLabels;
    public int nextMenu;
    public Image[] images;
    byte[] buffer;
    public int cursorIndex;
    public int scrollOffset;
    public int mode = 0;

    /**
     * Turns a tap on a tile into an order for the unit whose record starts at unitIndex, a
     * multiple of 8. Bits 0x300 of the tile pick the branch, 0xc00 give the owner, and the low
     * byte gives the record number.
     */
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
                        // Only unit types 0 and 1 act on their own buildings; other types leave
                        // with cmd 0.
                        if (state != 0 && state != 1)
                            break;
                        // Low nibble 3 means the unit arrives with a load. The load is credited
                        // and the order ends as 0.
                        if ((unitRecords[playerID][unitIndex + 7] & 0xf) == 3)
                        {
                            cmd = 0;
                            // Player 1's gains are scaled by budget in 8.8 fixed point. With
                            // budget 384, a rate of 10 yields 10*384>>8 = 15. Player 0 always uses
                            // 256, which leaves gains unscaled.
                            int scale = 256;
                            if (playerID == 1)
                                scale = budget;
                            switch (unitRecords[playerID][unitIndex + 7] & 0xf0)
                            {
                                // Resource nibbles 16, 32 and 48 credit stats 5, 6 and 7 from
                                // rates 50, 52 and 51 respectively.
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
                            // Adds 1 at a scale of 256; any budget below 256 adds nothing.
                            playerStats[playerID][90] += scale >> 8;
                            changed = true;
                            if (playerID == 0)
                            {
                                unitRecords[playerID][unitIndex + 2] = unitRecords[playerID][unitIndex + 5];
                                unitRecords[playerID][unitIndex + 3] &= 0xff;
                                break;
                            }
                            short callback = unitRecords[playerID][unitIndex + 5];
                            // +5 holds a packed position (x << 8 | y), while tileFlags is indexed
                            // by x + (y << 6). For x=5, y=3 the packed value is 0x0503 and the map
                            // index is 197.
                            int tileid = (callback >>> 8) + ((callback & 0xff) << 6);
                            int race = getDominantPlayer(playerID);
                            if (race == (tileFlags[tileid] & 0x303))
                            {
                                unitRecords[playerID][unitIndex + 2] = unitRecords[playerID][unitIndex + 5];
                                unitRecords[playerID][unitIndex + 3] &= 0xff;
                                break;
                            }
                            findNearestTile(unitRecords[playerID][unitIndex + 0], race);
                            break;
                        }
                        int idx = (tileFlags[position] & 0xff) << 2;
                        // cmd 4 is given only while the building's life byte is below 255, the cap
                        // at which regenerate ends the order.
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
                    // Bit 31 of building word +2 is the same flag that applyDamage and regenerate
                    // set whenever they change its life.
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
                    // The enemy unit is turned to fight back: its target becomes the attacker's
                    // tile and its order nibble is set to 1.
                    unitRecords[id][idx + 5] = (short) (px << 8 | py);
                    unitRecords[id][idx + 7] &= 0xfff0;
                    unitRecords[id][idx + 7] |= 1;
                    // The opposite facing of 8 directions: the attacker's facing plus 4, modulo 8.
                    // Facing 6 gives 2.
                    unitRecords[id][idx + 6] = (short) ((unitRecords[playerID][unitIndex + 6] & 0xff) + 4 & 7);
                    faceUnit(id, idx, px, py);
                    break;
                }
            // resource tile
            case 768:
                // Resource kind 0 offers nothing, and only types 0 and 1 may gather. The test
                // reads the whole short, so any bit above the low byte also refuses the order.
                if ((tileFlags[position] & 3) == 0 || unitRecords[playerID][unitIndex + 3] > 1)
                    break;
                // Order nibble 2, with the resource kind placed in bits 4-5. These are the same
                // 16/32/48 values read on delivery, so kind 2 gives 0x6622.
                cmd = 0x6602 | (tileFlags[position] & 3) << 4;
                unitRecords[playerID][unitIndex + 5] = (short) (tileX << 8 | tileY);
                unitRecords[playerID][unitIndex + 3] &= 0xff;
                break;
            default:
                break;
        }
        // cmd is always written here, so every path that leaves cmd at 0 also clears the unit's
        // previous order and its resource nibble.
        unitRecords[playerID][unitIndex + 7] = (short) cmd;
    }

    /**
     * Picks a delivery point for a unit at a packed position. Stat 8 is the main one; -1 means
     * none, and then the position itself is returned. Distances are compared squared.
     */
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
                // A value of 0 counts as empty, so a point at tile (0,0) is never chosen. Ties go
                // to stat 9.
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
                // Stats 10 and 11 win on equal distance, so the last of several equally near
                // points is returned.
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

    /**
     * Converts every unit of fromType to toType for both players, keeping the high byte of +3. It
     * also moves the per-type stats at 57+slot and 66+slot. Slots are type-1 clamped at 0, so
     * types 0 and 1 share slot 0.
     */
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

    /**
     * Draws one horizontal strip of the slash image, 20 pixels wide. Steps 0-3 use rows 0-1, 2-15,
     * 16-33 and 34-37. Type 2 uses image 7, types 3 and 4 use image 8, and all others use image 6.
     */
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
                drawImageRegion(g, image, x, y, 0, 0, 20, 2, flags, 0);
                return;
            case 1:
                drawImageRegion(g, image, x, y, 0, 2, 20, 14, flags, 0);
                return;
            case 2:
                drawImageRegion(g, image, x, y, 0, 16, 20, 18, flags, 0);
                return;
            case 3:
                drawImageRegion(g, image, x, y, 0, 34, 20, 4, flags, 0);
                return;
            default:
                System.out.println("->> bad step in render slash");
                return;
        }
    }

    /**
     * Each call handles one unit and one building of player 0, picked by frameCounter modulo their
     * counts. On frame 10 with 3 buildings, record 1 at offset 4 is used.
     */
    void updateUnits2()
    {
        // only player 0 is processed here
        if (playerStats[0][2] > 0)
        {
            clearNeighbors(0, frameCounter % playerStats[0][2]);
        }
        if (playerStats[0][4] > 0)
        {
            int gx = (frameCounter % playerStats[0][4]) << 2;
            int packed = objectRecords[0][gx + 0];
            int y = packed & 0xff;
            int x = packed >>> 8;
            int prodtype = objectRecords[0][gx + 3] & 0xff;
            // Buildings with bit 30 of +2 set are skipped; type 12 marks radius 6, all others
            // radius 3.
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

    /**
     * Damage is the attacker's stat 13+type times 16, divided by the target's stat 33+group for
     * buildings or 23+type for units. Those divisors must be nonzero. With 3<<4 = 48 against 4, 12
     * life is removed.
     */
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
                        // Life stays in the low byte, and a surviving building also gets bits 31
                        // and 28 set.
                        objectRecords[targetplayer][idx + 2] |= remaining | 0x80000000 | 0x10000000;
                    }
                    else
                    {
                        removeObject(targetplayer, tileFlags[tileOrd] & 0xff);
                        // A kill clears the attacker's order so it does not keep attacking the
                        // removed target.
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
                        // The hit unit is sent toward its attacker's tile.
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

    /**
     * Adds one life point with probability one half per call. When a roll would pass 255, the
     * order is cleared and life stays at 255.
     */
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
     * Tries at most one unit per player per call. It starts at a frameCounter-chosen record and
     * stops at the first match or after every unit was looked at once. A match is not fighting,
     * has a zero high byte at +6, and is type 2 or above. For player 0 it must also stand at its
     * destination (+0 equal to +2).
     */
    void assignIdleUnits()
    {
        for (int playerID = 0; playerID < 2; playerID++)
        {
            boolean assigned = false;
            int init = frameCounter;
            int soldiers;
            if ((soldiers = playerStats[playerID][2]) != 0)
            {
                int index = 0;
                do
                {
                    if (index >= soldiers)
                        break;
                    index++;
                    // Parses as (init % soldiers) << 3, the record offset of the next unit to try.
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

    /**
     * Returns true at the first enemy unit in range in record order, not the nearest. Range is a
     * squared distance: 9 (3 tiles) or 16 (4 tiles) by type. Other types get 0 and fight only
     * adjacent units.
     */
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
            // d <= 1 covers the same tile and the four orthogonal neighbours, not diagonals (d =
            // 2). Both sides fight in place, but an enemy already fighting keeps its target.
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
                    // Types 4 and 8 shoot from where they stand and draw the enemy toward them
                    // without changing its order. Other types walk to the enemy.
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

    /**
     * Draws one step of an arcing shot. The low nibble of p is the step, 0-15; the point moves
     * dx*step/256 along the line and is lifted by the sine term. The segment runs from the
     * previous step's point to this one, so step 0 draws nothing.
     */
    void drawPathSegment(Graphics g, int x0, int y0, int x1, int y1, int p, int xcolor)
    {
        int step = p & 0xf;
        int dx = (x1 - x0) * 20;
        int dy = (y1 - y0) * 20;
        int l_x = (dx * step >> 8) + x0;
        int l_y = (dy * step - (FixedMath.sin((step << 6) + 64) >> 4) >> 8) + y0;
        if (--step < 0)
            step = 0;
        int e_x = (dx * step >> 8) + x0;
        int e_y = (dy * step - (FixedMath.sin((step << 6) + 64) >> 4) >> 8) + y0;
        if (l_x == e_x && l_y == e_y)
            return;
        switch (xcolor)
        {
            case 0:
                // 0xFFFF00, yellow, with a 3x3 dot centred on the head.
                g.setColor(16776960);
                g.drawLine(l_x, l_y, e_x, e_y);
                l_x--;
                l_y--;
                g.fillRect(l_x, l_y, 3, 3);
                return;
            case 1:
                // 0xFFFFFF, white, line only.
                g.setColor(255 * 256 * 256 + 255 * 256 + 255);
                g.drawLine(l_x, l_y, e_x, e_y);
                return;
            default:
                // 0xC0C0C0, grey, with a 3x3 dot on the head.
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
     * player, one free slot is searched circularly from a frameCounter-based start. It gets the
     * first enemy unit within squared range stat 12.
     */
    void assignTargets()
    {
        for (int playerID = 0; playerID < 2; playerID++)
        {
            int bd;
            if ((bd = playerStats[playerID][48]) != 0)
            {
                int initstate = frameCounter % bd << 2;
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
                // k reaches 0 only when every slot was busy.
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
                            // The target's position is mirrored into bits 8-23 of building word
                            // +3. advanceTasks clears the same bits when it frees the slot.
                            objectRecords[playerID][v + 3] |= (buildingStates[playerID][initstate + 2] & 0xffff) << 8;
                            // Ends the scan after the first unit in range.
                            range = 1000;
                        }
                        range++;
                        m += 8;
                    }
                }
            }
        }
    }

    /**
     * Each slot with a target shoots once per 16 calls. The timer counts 1..15 and wraps to 0 on
     * the 16th call, which is when damage lands.
     */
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
                        // Damage lands only if the target tile still holds something of the other
                        // player. Otherwise the slot is freed and the building's target bits are
                        // cleared.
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
                                    // A unit that is not already fighting is sent toward the
                                    // tower.
                                    if ((unitRecords[player][value + 7] & 0xff) != 1)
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

    /**
     * Commands 7 and 8 are refused while a state change is pending or when baseValue is 1. Any
     * other command replaces nextState. Returns whether the command was accepted.
     */
    boolean setCommand(int command)
    {
        if (this.nextState != this.baseValue)
        {
            if (command == 8 || command == 7)
                return false;
        }
        if (command == 7 || command == 8)
        {
            if (this.baseValue == 1)
                return false;
        }

        this.nextState = command;

        return true;
    }

    /**
     * Finds an enemy building within the unit's squared sight range, using the same table as
     * tryEngage. A building on the unit's own tile (d = 0) is skipped. Type 12 is taken at once;
     * otherwise the nearest wins, the first on ties. Types outside the table never find one.
     */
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
                // Types 4 and 8 attack from where they stand; the others only head to the
                // building.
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
}
