package CyteVia;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class GameScreen
    extends com.ulysseo.mad.GameCanvas
    implements CommandListener
{

    boolean initialized = false;

    public Font font;
    public short[][] unitRecords;    // 8 shorts per unit
    /**
     * Word 0 holds x << 8 | y, word 2 the timer, progress and queue bits, and word 3 the class in
     * its low byte.
     */
    public int[][] objectRecords;    // 4 ints per object
    public short[][] buildingStates; // 4 shorts per entry
    /**
     * Indexed as x + (y << 6); every write here masks the index with 4095.
     */
    public short[] tileFlags;        // 64x64 map cells
    public int[][] playerStats;
    public boolean active;
    public int screenWidth;
    public int screenHeight;
    public boolean animating = true;

    public int frameCounter;
    public byte[] neighborOffsets;   // x/y offset pairs used when searching for a free cell
    public int cursorY;
    public String message;
    public String hintBottom;
    public boolean enabled;
    public boolean changed;
    public byte[] buffer;

    public int viewX;
    public int viewY;
    public int cursorCell;
    public int cursorSize;
    public int cursorHeight;

    public int selectionCount;
    public int dispatchMode;
    public int selectedItem;
    public byte[] iconData;
    public int nextMenu;
    int cursorScreenX;
    int cursorScreenY;
    public int menuState;
    int hoverTimer;

    /**
     * Advances one unit record: drains its status timer if one is running,
     * otherwise moves the unit one step toward its target.
     */
    final void updateTileState(int player, int cell) {
        int status;
        if (((status = unitRecords[(int)player][cell + 6]) & 0xf00) != 0) {
            // The drain amount depends on the unit class
            int drain;
            // Classes outside 0..9 return here, so their timer is never drained.
            switch (unitRecords[(int)player][cell + 3] & 255) {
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

            // Only bits 8-11 take the drain, and the low byte is carried over unchanged. For
            // example, status 0x305 with drain 512 becomes 0x105. Bits 12-15 are dropped.
            unitRecords[(int)player][cell + 6] = (short)((status - drain & 3840) | status & 255);

            // Subtracting more than the timer holds borrows out of bits 8-11 and leaves a larger
            // value: 0x105 minus 0x200 masks to 0xF05. A result above the old status means the
            // timer ran out, so only the low byte is kept.
            if (status < unitRecords[(int)player][cell + 6]) {
                unitRecords[(int)player][cell + 6] &= 255;
            }
        } else if (unitRecords[player][cell] != unitRecords[player][cell + 2]) {
            // Choose movement
            int cell2;
            // Words 0 and 2 of the record differ, so a step is attempted. Here cell is the record
            // offset and cell >> 3 the unit index. Only player 0's step is bracketed by
            // markNeighbors and clearNeighbors.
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

            // Runs whether or not stepUnit succeeded, so the marks never outlive this call.
            clearNeighbors(0, cell2);
        }


    }

    /** Marks the cells of a filled circle around (cx, cy) on the map. */
    final void markCircle(int cx, int cy, int radius) {
        int x = 0;
        int y = radius;
        // The decision term picks, per step of x, whether y shrinks. The loop walks one octant,
        // and each pass mirrors it into four spans.
        int decision = 3 - (2 * radius);

        while (y >= x) {
            // Spans run from cx - x to cx + x - 1. With x = 0 this pair draws nothing, and radius
            // 0 marks no cell at all.
            for (int inner = 0; inner < x * 2; inner++) {
                // The & 4095 on the index wraps instead of throwing. A span past the right edge
                // continues on the next row, and rows above 0 or below 63 wrap to the other end.
                tileFlags[(cx - x + inner + ((cy + y) << 6)) & 4095] &= 4095;
                tileFlags[(cx - x + inner + ((cy + y) << 6)) & 4095] |= 4096;
                tileFlags[(cx - x + inner + ((cy - y) << 6)) & 4095] &= 4095;
                tileFlags[(cx - x + inner + ((cy - y) << 6)) & 4095] |= 4096;
            }

            for (int inner = 0; inner < y * 2; inner++) {
                // Masking with 8191 and then setting 4096 gives the same result as the 4095 form:
                // low 12 bits kept, bit 12 set, bits 13-15 cleared.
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

        // Rows are filled from the bottom up. A height or width of 0 or less changes nothing.
        while (height-- > 0) {
            // Shift binds looser than +, so this is (y + height) * 64, the start of that row.
            int row = y + height << 6;

            for (int inner = width; inner-- > 0;) {
                // The index is (inner + x + row) & 4095; x 3, row 2, inner 1 gives 4 + 128 = 132.
                // Bits are only ORed in, never cleared, and fill is cut to 16 bits.
                tileFlags[inner + (x + row) & 4095] |= f;
            }
        }

    }

    /** Resets the upper bits of every cell of a rectangle of the map to 0x1000. */
    final void clearTileFlags(int x, int y, int width, int height) {
        while (height-- > 0) {
            int row = y + height << 6;

            for (int inner = width; inner-- > 0;) {
                // Keeps the low 12 bits and sets the upper nibble to 1, the same per-cell result
                // as markCircle.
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

                // With bit 30 set, the low 16 bits count up by 8 per call. From 0 the 32nd call
                // reaches 256 and completes.
                if ((state & 1073741824) != 0) {
                    state += 8;
                    int classIdx = this.objectRecords[player][offset + 3] & 255;

                    if ((state & 65535) >= 255) {
                        // Storing 255 clears bit 30 together with all queue and progress bits, so
                        // later calls take the other branch.
                        this.objectRecords[player][offset + 2] = 255;

                        if (player == 0) {
                            this.cursorY = 20;
                            StringTable table = new StringTable(75);
                            int idx;

                            if ((idx = this.objectRecords[player][offset + 3] & 255) == 12) {
                                // buffer[36], [40] and [43] are the flags of class 12 upgrades 13,
                                // 17 and 20 (buffer[23 + unlocked]). The text index is therefore
                                // 12 plus the number of those upgrades done.
                                idx = idx + this.buffer[36] + this.buffer[40] + this.buffer[43];
                            }

                            this.hintBottom = table.get(idx);
                            this.message = table.get(16);

                            // Only the first finished object of this class for player 0 triggers
                            // the menu action, and only while animating.
                            if (this.animating && this.countUnits(0, classIdx, true) == 1) {
                                this.handleMenuAction(0, 76, classIdx);
                            }
                        }

                        switch (classIdx) {
                            case 1:
                                // The first class 1 object fills stat slot 10 and leaves at once.
                                // The second fills slot 11. Later ones change neither slot.
                                // buffer[11] is cleared only from the second one on.
                                if (this.playerStats[player][10] == -1) {
                                    this.playerStats[player][10] = this.objectRecords[player][offset];
                                    break;
                                }

                                if (this.playerStats[player][11] == -1) {
                                    this.playerStats[player][11] = this.objectRecords[player][offset];
                                }

                                if (player == 0) {
                                    this.buffer[10 + classIdx] = 0;
                                }
                                break;

                            case 5:
                                // Stat 56 is the production rate used for queued units, raised by
                                // half with rounding down: 100 becomes 150, but 1 stays 1.
                                this.playerStats[player][56] += this.playerStats[player][56] >> 1;
                                break;

                            case 2:
                                if (player == 0) {
                                    this.buffer[7] = 1;
                                }
                                break;

                            case 3:
                                if (player == 0) {
                                    this.buffer[9] = 1;
                                }
                                break;

                            case 12: {
                                // Stats 45 and 46 are raised by class 12 research, so later
                                // completions add more.
                                this.playerStats[player][55] += this.playerStats[player][45] + this.playerStats[player][46];
                                // Each class 12 object takes the next 4-short slot of
                                // buildingStates, and the slot's offset is kept in the top byte of
                                // record word 3. Offsets of 256 or more would not survive the
                                // shift.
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
                                    this.buffer[6] = 1;
                                }
                                break;

                            case 11:
                                if (player == 0) {
                                    this.buffer[0] = 1;
                                    this.changed = true;
                                }

                                this.playerStats[player][3] += 5;
                                break;

                            case 10:
                                if (player == 0) {
                                    this.buffer[2] = 1;
                                }
                                break;

                            case 7:
                                if (player == 0) {
                                    this.buffer[4] = 1;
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

                    // Bits 16-23 hold the queue count, one unit per 65536.
                    if ((queued = state & 16711680) != 0) {
                        // Bit 29 selects research. Progress in bits 8-15 advances by 2048 per call
                        // and finishes when it would reach 65280. From 0 that is the 32nd call,
                        // since 32 x 2048 = 65536.
                        if ((state & 536870912) != 0) {
                            if ((state & 0xff00) + 2048 >= 65280) {
                                // Research by any other player also ends below, but without
                                // effect; only player 0's buffer and stats change.
                                if (player == 0) {
                                    int unlocked = -1;
                                    // Each branch grants the first upgrade u whose flag buffer[23
                                    // + u] is still 0, so every upgrade is granted once and the
                                    // chain moves on. Once all flags of a class are set, research
                                    // ends with no grant and no message.
                                    switch (this.objectRecords[0][offset + 3] & 255) {
                                        case 0:
                                            if (this.buffer[26] == 0) {
                                                unlocked = 3;
                                                this.playerStats[0][50] += 5;
                                                break;
                                            }

                                            if (this.buffer[24] == 0) {
                                                unlocked = 1;
                                                this.playerStats[0][50] += 5;
                                            }
                                            break;
                                        case 1:
                                            if (this.buffer[28] == 0) {
                                                unlocked = 5;
                                                this.playerStats[0][52] += 3;
                                                break;
                                            }

                                            if (this.buffer[32] == 0) {
                                                unlocked = 9;
                                                this.playerStats[0][51] += 3;
                                                break;
                                            }

                                            if (this.buffer[42] == 0) {
                                                unlocked = 19;
                                                this.playerStats[0][52] += 3;
                                                break;
                                            }

                                            if (this.buffer[41] == 0) {
                                                unlocked = 18;
                                                this.playerStats[0][51] += 3;
                                            }
                                            break;
                                        case 4:
                                            if (this.buffer[37] == 0) {
                                                unlocked = 14;

                                                for (int stat = 0; stat < 13; ++stat) {
                                                    this.playerStats[0][33 + stat]++;
                                                }
                                                break;
                                            }

                                            if (this.buffer[34] == 0) {
                                                unlocked = 11;
                                                this.playerStats[0][42]++;
                                                this.playerStats[0][45]++;
                                                break;
                                            }

                                            if (this.buffer[33] == 0) {
                                                unlocked = 10;

                                                for (int stat = 0; stat < 13; ++stat) {
                                                    this.playerStats[0][33 + stat]++;
                                                }
                                                break;
                                            }

                                            if (this.buffer[35] == 0) {
                                                unlocked = 12;
                                                this.playerStats[0][42]++;
                                                this.playerStats[0][45]++;
                                            }
                                            break;
                                        case 5:
                                            // This branch has no flag test, so each completion
                                            // sets buffer[29] again and raises the rate by half
                                            // again.
                                            unlocked = 6;
                                            this.playerStats[0][56] += this.playerStats[0][56] >> 1;
                                            break;
                                        case 6:
                                            if (this.buffer[27] == 0) {
                                                unlocked = 4;

                                                for (int stat = 0; stat < 9; ++stat) {
                                                    this.playerStats[0][13 + stat]++;
                                                }
                                                break;
                                            }

                                            if (this.buffer[31] == 0) {
                                                unlocked = 8;

                                                for (int stat = 0; stat < 9; ++stat) {
                                                    this.playerStats[0][23 + stat]++;
                                                }
                                                break;
                                            }

                                            if (this.buffer[30] == 0) {
                                                unlocked = 7;

                                                for (int stat = 0; stat < 9; ++stat) {
                                                    this.playerStats[0][13 + stat]++;
                                                }
                                                break;
                                            }

                                            if (this.buffer[25] == 0) {
                                                unlocked = 2;

                                                for (int stat = 0; stat < 9; ++stat) {
                                                    this.playerStats[0][23 + stat]++;
                                                }
                                                break;
                                            }

                                            if (this.buffer[23] == 0) {
                                                unlocked = 0;

                                                for (int stat = 0; stat < 9; ++stat) {
                                                    this.playerStats[0][13 + stat]++;
                                                }
                                                break;
                                            }

                                            if (this.buffer[38] == 0) {
                                                unlocked = 15;
                                                this.buffer[8] = 1;

                                                for (int stat = 0; stat < 9; ++stat) {
                                                    this.playerStats[0][23 + stat]++;
                                                }
                                            }
                                            break;
                                        case 9:
                                            // Stat 0 counts these completions. Only the first and
                                            // second change buffer flags, but every one sets
                                            // changed and calls handleMenuAction with the count
                                            // minus one.
                                            this.playerStats[0][0]++;
                                            switch (this.playerStats[0][0]) {
                                                case 1:
                                                    this.buffer[15] = 1;
                                                    this.buffer[16] = 1;
                                                    this.buffer[17] = 1;
                                                    this.buffer[18] = 1;
                                                    this.buffer[2] = 0;
                                                    this.buffer[3] = 1;
                                                    this.relocateUnits(2, 3);
                                                    break;
                                                case 2:
                                                    this.buffer[12] = 1;
                                                    this.buffer[14] = 1;
                                                    this.buffer[13] = 1;
                                                    this.buffer[5] = 0;
                                                    this.buffer[6] = 1;
                                                    this.relocateUnits(5, 6);
                                                    break;
                                                default:
                                                    break;
                                            }
                                            this.changed = true;
                                            this.handleMenuAction(0, 68, this.playerStats[0][0] - 1);
                                            break;
                                        case 12:
                                            if (this.buffer[36] == 0) {
                                                unlocked = 13;
                                                // These values replace rather than add, and stat 12
                                                // is set for both players.
                                                this.playerStats[0][47] = 0;
                                                this.playerStats[0][46] = 2;
                                                this.playerStats[0][45] = 15;
                                                this.playerStats[0][12] = 25;
                                                this.playerStats[1][12] = 25;
                                                break;
                                            }

                                            if (this.buffer[40] == 0) {
                                                unlocked = 17;
                                                this.playerStats[0][47] = 3;
                                                this.playerStats[0][46] = 3;
                                                this.playerStats[0][45] = 20;
                                                this.playerStats[0][12] = 36;
                                                this.playerStats[1][12] = 36;
                                                break;
                                            }

                                            if (this.buffer[43] == 0) {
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
                                        this.buffer[23 + unlocked] = 1;
                                        this.cursorY = 20;
                                        StringTable bldgTable = new StringTable(74);
                                        this.hintBottom = bldgTable.get(24);
                                        this.message = bldgTable.get(unlocked);
                                    }

                                    this.setCommand(8);
                                }

                                // Keeping only the low byte clears the research bit, progress and
                                // queue count together.
                                this.objectRecords[player][offset + 2] &= 255;
                            } else {
                                this.objectRecords[player][offset + 2] += 2048;
                            }
                        } else {
                            // Production grows the progress in bits 8-15 by stat 56 per call. With
                            // rate 1024 a unit is due on the 64th call from 0, since 64 x 1024 =
                            // 65536 >= 65280.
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
                                        // of frameCounter.
                                        if ((this.frameCounter & 1) != 0) {
                                            unitType = 0;
                                        }
                                        break;
                                    default:
                                        break;
                                }

                                // When the unit can't be afforded, the word is left as is and this
                                // check repeats every call, so the queue waits at full progress.
                                if (this.canAfford(player, 0, unitType)) {
                                    // Word 0 packs the position as x << 8 | y.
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
                                        // neighborOffsets, restarting at pair 1. The loop ends
                                        // only on a cell whose low 12 bits are 0 and whose
                                        // coordinates both lie in 0..63. The & 4095 keeps the read
                                        // in range while a candidate lies outside the map.
                                        if (++step > 8) {
                                            ++ring;
                                            step = 0;
                                            direction = 1;
                                        }

                                        int pair = (direction << 1) + 0;
                                        spawnX = baseX + this.neighborOffsets[pair] * ring;
                                        spawnY = baseY + this.neighborOffsets[pair + 1] * ring;
                                        direction = (direction + 1) % 7;
                                        if (tries++ >= 35) {
                                        }
                                    }

                                    // One queued unit is 65536, so a queue of 3 (0x30000) leaves
                                    // 0x20000.
                                    int remaining = queued - 65536;
                                    if (player == 0) {
                                        this.cursorY = 20;
                                        // The message is set before the add is attempted, so it
                                        // shows even if the add fails.
                                        StringTable table = new StringTable(72);
                                        this.hintBottom = table.get(unitType);
                                        this.message = table.get(10);
                                    }

                                    if (this.countUnitsAddUnit(player, unitType, spawnX, spawnY, true)) {
                                        this.playerStats[player][49]--;
                                        // Types 0 and 1 both count against stat 66.
                                        if (--unitType < 0) {
                                            unitType = 0;
                                        }

                                        this.playerStats[player][66 + unitType]--;
                                        if (remaining == 0) {
                                            // 0xFF0000FF clears progress and queue, keeping the
                                            // low byte and the top byte.
                                            this.objectRecords[player][offset + 2] &= -16776961;
                                        } else {
                                            this.objectRecords[player][offset + 2] &= -16776961;
                                            this.objectRecords[player][offset + 2] |= remaining;
                                        }
                                    } else {
                                        // If the unit can't be added, the rest of the queue is
                                        // dropped rather than retried.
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
            // iconData[type] holds the frame count, and each frame's two bytes start at type * 8 +
            // 10 + frame * 2. Type 1, frame 2 reads bytes 22 and 23. The image is 22 + type.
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
            // The font sheet holds 32 glyphs per row, each 4 by 7 pixels. 'A' (65) is column 1,
            // row 2, at source 4, 14. The advance of 5 leaves a 1-pixel gap.
            this.drawTiledSprite(graphics, 15, x, y, (ch & 31) << 2, (ch >> 5) * 7, 4, 7, 0, 0);
            x += 5;
        }

    }

    /** Draws the isometric map in two passes: ground tiles first, then objects and the cursor outline. */
    final void renderMap(Graphics graphics) {
        // Red outline normally, green when exactly one item is selected.
        int color = 16711680;
        if (this.selectionCount == 1) {
            color = 65280;
        }

        graphics.setColor(0);
        graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
        int rows = this.cursorHeight;
        // View coordinates become map units, 32 per tile. For example, viewX 40 and viewY 20 give
        // mapU 80 and mapV 0, so tile (2, 0) with fineX -16 and fineY 8.
        int mapU = this.viewX + (this.viewY << 1);
        int mapV = (this.viewY << 1) - this.viewX;
        int fineX = -(mapU & 31) + (mapV & 31);
        int fineY = (mapU & 31) + (mapV & 31) >> 1;
        int startX = fineX - 32;
        int screenY = -5 - fineY;
        int tileX = mapU >> 5;
        int tileY = mapV >> 5;
        int stagger = 64;
        int firstX = startX;
        int firstY = screenY;
        int firstTileX = tileX;
        int firstTileY = tileY;
        // Starting off-screen keeps the outline out of view when its cell isn't drawn this frame.
        this.cursorScreenX = -64;
        this.cursorScreenY = -64;

        while (rows-- > 0) {
            int screenX = startX - stagger;
            int cols = this.cursorSize;

            while (cols-- > 0) {
                // Cells outside 0..63 on either axis, negatives included, fail this test and draw
                // sprite 0.
                if (((tileX | tileY) & -64) == 0) {
                    int cell;
                    if ((cell = tileX + (tileY << 6)) == this.cursorCell) {
                        this.cursorScreenX = screenX;
                        this.cursorScreenY = screenY;
                    }

                    // A cell whose low 12 bits are exactly 768 draws like an off-map cell.
                    // Otherwise only upper nibbles 0, 1 and 4 draw ground.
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

                // One column to the right is +1 x and -1 y in tiles, and 64 pixels on screen.
                screenX += 64;
                ++tileX;
                --tileY;
            }

            // Rows are half-tile steps 16 px apart. After a row drawn at offset 0 the start moves
            // one tile in y, otherwise one tile in x, and the 32 px offset alternates.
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

        // The top half of the outline lies under everything drawn in the second pass. The bottom
        // half is drawn after the object in the cursor cell. With exactly one selection it is
        // hidden on cells whose bit 15 is set. Each edge is drawn twice, 1 px apart, for a 2 px
        // line.
        if (this.cursorCell >= 0 && (this.selectionCount != 1 || this.tileFlags[this.cursorCell] >= 0)) {
            graphics.setColor(color);
            graphics.drawLine(this.cursorScreenX - 32, this.cursorScreenY, this.cursorScreenX, this.cursorScreenY - 16);
            graphics.drawLine(this.cursorScreenX + 32, this.cursorScreenY, this.cursorScreenX, this.cursorScreenY - 16);
            ++this.cursorScreenX;
            graphics.drawLine(this.cursorScreenX - 32, this.cursorScreenY, this.cursorScreenX, this.cursorScreenY - 16);
            graphics.drawLine(this.cursorScreenX + 32, this.cursorScreenY, this.cursorScreenX, this.cursorScreenY - 16);
            --this.cursorScreenX;
        }

        // Rings are drawn between the passes, so objects cover them.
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

                    // Positive means bit 15 clear and nonzero. Bits 8-9 choose how the object is
                    // drawn, and kind 768 draws only when the low 2 bits pick a sprite.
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
                                // With bit 15 set, bits 10-11 give the owner and the low byte the
                                // unit index, whose 8-short record starts at unit << 3.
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
        // The sprite index is the low 2 bits, 1 to 3 when called from renderMap.
        this.drawSprite(graphics, 0 + (this.tileFlags[cell] & 3), x, y, 0);
        if ((this.tileFlags[cell] & 128) != 0) {
            x -= 8;
            y -= 4;
            // The gray frame drawn next covers all of this black one except its right column and
            // bottom row, leaving a shadow.
            graphics.setColor(0);
            graphics.fillRect(x, y, 18, 4);
            graphics.setColor(14474460);
            graphics.fillRect(x - 1, y - 1, 18, 4);
            // Bits 2-6 (0..31) map to 0..16 filled pixels, rounding up: 31 gives 16, 1 gives 1, 0
            // gives 0.
            int filled = ((this.tileFlags[cell] & 124) >> 2) + 1 >> 1;
            graphics.setColor(65280);
            graphics.fillRect(x, y, filled, 2);
            graphics.setColor(16711680);
            graphics.fillRect(x + filled, y, 16 - filled, 2);
        }

    }
}
