package CyteVia;
import com.ulysseo.mad.BaseCanvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class GameScreen extends BaseCanvas implements CommandListener {
    public boolean active;
    int cursorScreenX;
    int cursorScreenY;
    public int viewX;
    public int viewY;
    public int cursorCell;
    public int pendingCell;
    public boolean paused;
    public byte[] assetB;
    public int animTimer;
    public int frameCounter;
    public int[] itemIds;
    public byte[] frameMap;
    public byte[] spriteOffsets;
    public byte[] iconData;
    public int[][] playerStats;
    public int defeatFlag;
    public int activeUnitType;
    public int commandIndex;
    public int screenHeight;
    public int fontHeight;
    public int buildingLimit;
    public Font font;
    public int buttonFocus;
    public int category;
    public int selectedIndex;
    public int lastSelected;
    public int selectionCount;
    public String message;
    int command;
    int centerX;
    int centerY;
    int hoverTimer;
    int hoverBottom;
    public short[][] unitRecords;
    public byte[] buffer;
    public short[] tileFlags;
    public int[][] objectRecords;
    public short[][] buildingStates;
    public int gridCols;


    final void drawUnit(Graphics g, int screenX, int screenY, int cell) {
        int info;
        // Object records are 4 ints each, so the 8-bit index is scaled by 4. Bits 10-11 of the
        // tile give the owner, 0..3.
        int objId = ((info = this.tileFlags[cell]) & 0xff) << 2;
        int player = (info & 0xc00) >> 10;
        int flags = this.objectRecords[player][objId + 2];
        int moveInfo = this.objectRecords[player][objId + 3];
        int baseIdx = this.playerStats[player][0];
        int frame;
        if (moveInfo >= 12) {
            frame = 56 + (this.assetB[34 + 2] + this.assetB[34 + 6] + this.assetB[34 + 9]);
        } else {
            int dir = moveInfo & 0xff;
            frame = 33 + this.frameMap[baseIdx + (dir << 2)];
        }
        // Flag 0x40000000 shows frame 32. Once the low 16 bits reach 255 or more, the whole word
        // is reset to 255, which drops every high flag including this one.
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
        // 0x10000000 is a one-frame request to draw on layer 3. It is cleared here, so it lasts
        // only a single draw.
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
            // This is the isometric projection of the tile delta. For example, dx = 1, dy = 0
            // gives (26, 12), and dx = 0, dy = 1 gives (-26, 12).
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
            // With bits 16-23 zero, the bar shows the low byte in green over red. Otherwise it
            // shows bits 8-15, with bits 16-23 printed as a number unless 0x20000000 is set, in
            // which case the bar is magenta and no number is drawn.
            if ((flags & 16711680) == 0) {
                int total = hpCur + 1;
                g.setColor(65280);
                // (value + 1) >> 3 maps 0..255 onto the 32-px bar. For example, 255 gives 32 and
                // 127 gives 16.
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
        // Sides other than 0 on a tile with bit 0x4000 are not drawn unless their state is 1.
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
                        dirSign = -FixedMath.abs(FixedMath.sin((dirIdx & 7) << 7) >> 14);
                        break;
                }
                break;
            case 2:
                slashKind = 2;
                dirSign = -FixedMath.abs(FixedMath.sin((dirIdx & 7) << 7) >> 14);
                break;
            case 4:
                slashKind = 1;
                dirSign = -FixedMath.abs(FixedMath.sin((dirIdx & 7) << 7) >> 14);
                break;
        }
        // Per-facing x/y offset pairs sit at buffer[80 + facing * 2]. dirVec is left pointing at
        // y, so x is read below as dirVec - 1.
        int dirVec = 80 + ((this.unitRecords[side][off + 6] & 0xff) << 1);
        int phase = 0;
        if (dirSign != 0) {
            // The frame alternates between 0 and 1 only while there is an offset to animate.
            phase = this.frameCounter & 1;
        }
        int ox = dirSign * this.buffer[dirVec++];
        int oy = dirSign * this.buffer[dirVec];
        int dirParity = 0;
        if ((this.unitRecords[side][off + 4] & 0x4000) != 0) {
            dirParity = 2;
        }
        if ((this.unitRecords[side][off + 4] & 0x2000) != 0) {
            phase += 2;
        }
        // 0x1000 is a one-frame request for layer 3. It is cleared here after use.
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
                // With phase 0 the unit is drawn under the slash, otherwise over it.
                if (phase == 0) {
                    drawUnitFrame(g, type, baseX + ox, baseY + oy, phase, dirParity, graphicsY);
                }
                int strikeDir = (dirIdx + 2) & 7;
                // Of the 8 directions, only those with (dirIdx + 2) & 7 below 4 get a slash
                // sprite.
                if (strikeDir < 4) {
                    drawSlash(g, slashKind, (baseX - (12 * this.buffer[dirVec - 1])) - 8, (baseY - (12 * this.buffer[dirVec])) - 8, strikeDir, dirParity);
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
                // Fields +5 and +0 are packed as x << 8 | y. The delta is projected the same way
                // as in drawUnit.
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
        // State 0 shows no icon, states 1 and 4 use icon rows 16 and 32, and all other states use
        // row 0. A shown icon shifts the health bar 9 px right.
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
            // (hp >> 4) + 1 maps 0..255 onto the 16-px bar. For example, 255 gives 16 and 127
            // gives 8.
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
        // Returns true only when the unit moved one tile this call.
        if (pos == dest) {
            return false;
        }
        short prevTile = this.unitRecords[cell][off + 1];
        int y0 = pos & 255;
        int x0 = pos >>> 8;
        // The tile grid is 64 wide and indexed x + (y << 6). The low 12 bits are the occupant
        // (record index and side), which travel with the unit.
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
        // Either the next tile is occupied or the step would return to the tile just left. Either
        // way the Bresenham error is reset so the next attempt starts a fresh line.
        if (occ2 != 0 || dest2 == prevTile) {
            this.unitRecords[cell][off + 3] = (short) (this.unitRecords[cell][off + 3] & 255);
            // The blocked tile is the destination itself, so the unit stays put. Position is
            // briefly set to the destination so updateFacing turns the unit towards it. The high
            // byte of +6 is then cleared, and dest is set back to the old position so the next
            // call sees pos == dest and returns false.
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
                int dirIdx = this.buffer[rp++];
                int tmpX = x0 + this.buffer[dirIdx];
                int tmpY = y0 + this.buffer[dirIdx + 1];
                // The candidate passes only if both coordinates are in 0..63 (a negative value
                // also fails the -64 mask), its occupant bits are zero, and it is not the tile
                // just left.
                if (((tmpX | tmpY) & -64) == 0 && (this.tileFlags[tmpX + (tmpY << 6)] & 4095) == 0 && (tmpX << 8 | tmpY) != prevTile) {
                    x0 = tmpX;
                    y0 = tmpY;
                    this.unitRecords[cell][off + 3] = (short) (this.unitRecords[cell][off + 3] & 255);
                    break;
                }
                i++;
            }
            // No free neighbour was found, so dest is set to the current position and the unit
            // stops.
            if (i == 7) {
                this.unitRecords[cell][off + 2] = this.unitRecords[cell][off + 0];
                return false;
            }
        }
        x0 &= 63;
        y0 &= 63;
        // Only the low 12 occupant bits move with the unit. Bits 12-15 stay with each tile.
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
        // Each byte of the delta (previous tile minus current tile) wraps to 8 bits. For example,
        // previous x - 1 with the same y gives 0xFF00 = 65280, and previous y - 1 gives 255. Any
        // other delta, including 0, leaves dir at 0 and the bits unchanged.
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
                // The diagonal cases change only one of 0x2000/0x4000 and keep the other from the
                // previous facing.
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
        // The high byte 0x0F is what drawSelectedUnit reads as the movement offset for states 0
        // and 3. stepUnit clears it when the unit reaches its destination.
        this.unitRecords[p][off + 6] = (short) (dir | 3840);
    }

    final void faceUnit(int p, int off, int gridX, int gridY) {
        int curX = (this.unitRecords[p][off + 0] & 65280) >>> 8;
        int curY = this.unitRecords[p][off + 0] & 255;
        // Scaling both axes by the same factor keeps every sign unchanged, so only the signs of
        // diag and depth decide the flags. A zero result leaves the matching bit as it was.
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
                navIdx = this.selectedIndex - 1;
                isNav = true;
                break;
            case 23:
                navIdx = this.selectedIndex + 1;
                isNav = true;
                break;
            // Steps of 3 move one row in a grid three columns wide.
            case 19:
                navIdx = this.selectedIndex - 3;
                isNav = true;
                break;
            case 25:
                navIdx = this.selectedIndex + 3;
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

        // Masking to a byte turns a step past 0 (-1) into 255, and the default 1000 into 232.
        // Neither passes the gridCols check, so the selection stays.
        int clamped = navIdx & 255;

        if (clamped == this.selectedIndex) {
            doAt = true;
        } else if (clamped < this.gridCols) {
            this.selectedIndex = clamped;
        }

        // Moving the cursor only changes selectedIndex and never starts a task.
        if (isNav) {
            return;
        }

        this.lastSelected = this.selectedIndex;

        if (doAt) {
            startTask();
            setCommand(8);
            this.commandIndex = this.cursorCell;
        }
    }

    final void startTask() {
        switch (this.category) {
            case 0: {
                // Units already queued (index 49, raised by findUnitIndex) count against the limit
                // at index 3.
                int used = this.playerStats[0][2] + this.playerStats[0][49];
                if (used >= this.playerStats[0][3]) {
                } else if (canAfford(0, 0, this.itemIds[this.lastSelected])) {
                    findUnitIndex(0, this.itemIds[this.lastSelected]);
                }
                break;
            }
            case 1: {
                int bt = this.itemIds[this.lastSelected];
                // Values above 12 are clamped to 12 for buttonFocus, while canAfford still gets
                // the unclamped id.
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
                    // pendingCell is used directly as a record offset. Setting bits 16-23 to 1 and
                    // clearing bits 8-15 makes drawUnit show a magenta bar starting empty.
                    this.objectRecords[0][this.pendingCell + 2] |= 0x20000000;
                    this.objectRecords[0][this.pendingCell + 2] |= 0x10000;
                    this.objectRecords[0][this.pendingCell + 2] = this.objectRecords[0][this.pendingCell + 2] & ~0xff00;
                    deductCost(0, 2, this.itemIds[this.lastSelected]);
                }
                break;
        }
    }

    final boolean canPerform(int action) {
        // Every action is allowed whenever paused is false. The availability checks below apply
        // only while paused.
        if (!this.paused) {
            return true;
        }
        boolean available;
        switch (this.category) {
            case 0:
                // Availability bytes in assetB start at 0 for category 0, 10 for category 1 and 23
                // for category 2.
                available = this.assetB[action] != 0;
                if (!available) {
                    return false;
                }
                if (action == 9 && this.playerStats[0][74] + this.playerStats[0][65] > 0) {
                    available = false;
                }
                return available;
            case 1:
                available = this.assetB[10 + action] != 0;
                if (!available) {
                    return false;
                }
                switch (action) {
                    case 1:
                        // These limits count every building of the type, including ones flagged
                        // 0x40000000.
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
                available = this.assetB[23 + action] != 0;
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
        // Only the first record of the matching type is considered. If it carries 0x40000000, the
        // result is -1 even when another building of that type exists.
        for (int i = 0; i < this.playerStats[player][4]; i++) {
            if ((this.objectRecords[player][base + 3] & 255) == type) {
                if ((this.objectRecords[player][base + 2] & 1073741824) != 0) {
                    return -1;
                }
                // Adds 1 to bits 16-23, the queue count drawUnit prints next to the bar. Bits
                // above would be reached if the count passed 255.
                this.objectRecords[player][base + 2] += 65536;
                this.playerStats[player][49]++;
                int unitRank = task - 1;
                // Task 0 and task 1 share counter 66.
                if (unitRank < 0) unitRank = 0;
                this.playerStats[player][66 + unitRank]++;
                // Returns a record offset (index * 4), not a record index.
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
                // With onlyAvailable, records flagged 0x40000000 are skipped.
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
}
