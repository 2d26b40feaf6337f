package CyteVia;
import com.ulysseo.mad.BaseScreen;
import com.ulysseo.mad.Texts;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

// This file holds one section of the GameScreen class. The section covers item list setup,
// panel and unit card drawing, colour blending, and the command and selection logic.
// Members used here and declared elsewhere in the class:
//   public final Image createFilledImage(int, int, int, int)
//   public final Image loadEncodedImage(int, int, int)
//   public final Image getFrameImage(int, int)
//   public final void drawTiledSprite(Graphics, int, int, int, int, int, int, int, int, int)
//   public final void resize(int, int)
//   public final void loadKeyTable(int)
//   public final void loadSaveRecord()
//   final int textWidth(String)
//   public final void requestScreen(int, boolean)
//   final boolean isStateReady()
//   public final boolean handleSelection(int)
//   public final boolean canAfford(int, int, int)
//   public final void drawScriptFrame(Graphics)
//   public final void drawUnitName(Graphics, int, int, int, int)
//   public final int skipCommandArgs(int)
//   public final boolean initLoadScreen(int)
//   public final void restoreView()
//   public final void drawMessageBox(Graphics)
//   public final void selectUnits(int, int)
//   public final void clearSelection()
//   public final void drawResourceBar(Graphics)
//   final void updateUnits()
//   final void updateTileState(int, int)
//   final void renderMap(Graphics)
//   final void selectCommand()
//   final void startTask()
//   final boolean canPerform(int)
//   final void relocateUnits(int, int)
//   final void applyDamage(int, int, int, int)
//   final void regenerate(int, int)
//   final boolean setCommand(int)
//   final void handleMenuAction(int, int, int)
public final class GameScreen extends BaseScreen implements CommandListener {
    boolean started = false;
    public byte screenMode = 0;
    public int fontHeight;
    public Font font;
    public short[][] unitRecords;
    public int[][] objectRecords;
    public short[] tileFlags;
    public int[][] playerStats;
    public int nextState;
    public boolean active;
    public int screenWidth;
    public int screenHeight;
    public int frameCounter;
    public byte[] rawData;
    public int cursorY;
    public String message;
    public int spriteId;
    public int iconSheet;
    public boolean paused;
    public boolean needsRedraw;
    public int clipLeft;
    public int clipRight;
    public int actionTimer;
    public int clipBottom;
    public boolean toggled;
    public int gridCols;
    public int gridRows;
    public int[] itemIds;
    public int selectedButton;
    public int panelRecord;
    public int category;
    public byte[] assetA;
    public byte[] assetB;
    public int viewX;
    public int viewY;
    public int cursorCell;
    public int commandIndex;
    public int centerCol;
    public int altitude;
    public int lastSelected;
    public String[] itemLabels;
    public int selectionCount;
    public int buttonFocus;
    public int markerState;
    public int activeUnitType;
    public int defeatFlag;
    public int owner;
    byte[] buffer2;
    int command;
    int pendingKey;
    public int menuState;
    public int nextMenu;
    int stepCount;
    public int idleCount;
    public int lastInputCode;
    int cursorScreenX;
    int cursorScreenY;
    public int scrollOffset;
    public int timer;
    int centerX;
    int centerY;
    int hoverBottom;
    int hoverTimer;

    public final boolean populateItems(int index) {
        this.clipLeft = 0;
        this.clipRight = this.screenWidth;
        int i3;
        if (this.paused) {
            if (this.needsRedraw) {
                this.lastSelected = 0;
            }
            this.selectedButton = 0;
        }
        this.cursorY = 0;
        this.message = Texts.get(6);
        this.itemIds = new int[this.gridRows];
        // Each slot has two labels: the title at 2*slot and the subtitle at 2*slot + 1.
        this.itemLabels = new String[(this.gridRows << 1)];
        this.gridCols = 0;
        StringTable stringTable = new StringTable(this.spriteId);
        // The argument is overwritten, so the loop always starts at row 0.
        index = 0;
        while (index < this.gridRows) {
            // When needsRedraw is set, only rows for which canPerform holds get a slot. gridCols
            // ends as the number of slots filled, at most gridRows.
            if (canPerform(index) || !this.needsRedraw) {
                i3 = index;
                this.itemIds[this.gridCols] = index;
                if (this.category != 1) {
                    // Outside category 1, row 12 stands for a later item. Its string index moves
                    // by assetB[36] + assetB[40] + assetB[43], but its id moves by assetB[36]
                    // only. With 1, 1 and 0, the labels come from strings 28 and 29 and the id
                    // becomes 13.
                    if (i3 == 12) {
                        i3 = ((i3 + this.assetB[36]) + this.assetB[40]) + this.assetB[43];
                        this.itemIds[this.gridCols] = this.itemIds[this.gridCols] + this.assetB[36];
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
        // An empty item list closes the panel at once without drawing.
        if (this.gridCols == 0) {
            this.nextState = 6;
            return;
        }
        // The bottom strip is 26 pixels high starting at screenHeight - 25, so the full-screen
        // clip cuts off its last row.
        this.clipBottom = (this.screenHeight - 26) + 1;
        graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
        graphics.setColor(0);
        graphics.fillRect(0, this.clipBottom, this.screenWidth, 26);
        if (this.paused) {
            int slot = 0;
            // The 3x3 grid spans 57 pixels, three 18-pixel cells on a 19-pixel pitch. It is
            // centred horizontally and between actionTimer and clipBottom, but never placed above
            // actionTimer. On a 176-pixel screen gridX is 59.
            int gridX = (this.screenWidth - 57) >> 1;
            int gridY = ((this.clipBottom - this.actionTimer) - 57) >> 1;
            if (gridY < this.actionTimer) {
                gridY = this.actionTimer;
            }
            if (this.needsRedraw) {
                // 3x3 grid of item buttons
                graphics.setColor(4227136);
                graphics.fillRect(gridX - 1, gridY - 1, 58, 58);
                selectCommand();
                // Input is cleared after selectCommand so the same key is not handled again next
                // frame.
                this.command = 0;
                this.pendingKey = 0;
                for (int row = 0; row < 3; row++) {
                    for (int col = 0; col < 3; col++) {
                        int cellX = (col * 19) + gridX;
                        int cellY = (row * 19) + gridY;
                        if (slot == this.selectedButton) {
                            // The highlight alternates white and red with the frame parity.
                            if ((this.frameCounter & 1) == 0) {
                                graphics.setColor(16777215);
                            } else {
                                graphics.setColor(16711680);
                            }
                            graphics.fillRect(cellX - 1, cellY - 1, 20, 20);
                        }
                        if (slot < this.gridCols) {
                            int tint;
                            if (this.category == 0) {
                                // Category 0 items are greyed (tint 4) unless stat 3 exceeds stat
                                // 2 plus stat 49 and the cost can be paid.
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
                            // The slot's glyph is cut from sheet 15, with 32 glyphs of 4x7 per
                            // row. Slot 0 gives glyph 49, found at x 68, y 7.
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
                        // Accept starts the task only when affordable. Accept, cancel or an
                        // unaffordable accept all close the box, but help (button 2) keeps it
                        // open.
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
                // When unaffordable, focus moves off accept; the move shows from the next frame.
                if (canAfford) {
                    tint = 0;
                } else {
                    tint = 4;
                    if (this.selectedButton == 0) {
                        this.selectedButton = 1;
                    }
                }
                // Width leaves 22 pixels before the text, for the icon, and 4 after it. Height is
                // font height plus 13.
                int boxWidth = 26 + textWidth(this.message);
                int boxHeight = 7 + this.fontHeight + 6;
                int boxX = (this.screenWidth - boxWidth) >> 1;
                int boxY = ((this.clipBottom - this.actionTimer) >> 1) + this.actionTimer - (boxHeight >> 1);
                graphics.setColor(0);
                graphics.fillRect(boxX + 1, boxY + 1, boxWidth, boxHeight);
                graphics.setColor(7031296);
                graphics.fillRect(boxX, boxY, boxWidth, boxHeight);
                graphics.setColor(11899986);
                graphics.fillRect(boxX + 1, boxY + 1, boxWidth - 2, boxHeight - 2);
                graphics.setColor(14595245);
                // Anchor 20 is Graphics.TOP | Graphics.LEFT. The light copy one pixel down and
                // right, under the black text, gives an embossed look.
                graphics.drawString(this.message, (boxX + 18) + 5, ((boxY + 4) - 0), 20);
                graphics.setColor(0);
                graphics.drawString(this.message, (boxX + 18) + 4, ((boxY + 3) - 0), 20);
                drawTiledSprite(graphics, this.iconSheet, boxX + 3, boxY + ((boxHeight - 18) >> 1), this.lastSelected * 18, 0, 18, 18, 0, tint);
                int buttonY = boxY + boxHeight - 3 - 7;
                if ((this.frameCounter & 1) == 0) {
                    graphics.setColor(16777215);
                } else {
                    graphics.setColor(16711680);
                }
                // The three buttons are right-aligned on a 14-pixel pitch. The third sprite is
                // smaller, so its outline differs.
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
        // Here lastSelected indexes item slots, so it must be below gridCols.
        drawUnitCard(graphics, this.itemIds[this.lastSelected], this.itemLabels[this.lastSelected << 1], this.itemLabels[(this.lastSelected << 1) + 1]);
        if (!this.paused) {
            // Outside paused mode the card shows for this frame only. commandIndex records the
            // cell so updateState can notice the cursor leaving it.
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
        // A step of 0 or below yields endColor, and a step at or past totalSteps yields startColor
        // unchanged. When totalSteps is zero or negative this return always fires, so the
        // divisions below never divide by zero.
        if (step >= totalSteps) {
            return startColor;
        }
        // Channels are interpolated in 16.16 fixed point, dividing before multiplying. Example:
        // red 255 towards 222 over 5 steps at step 2 gives (33 << 16) / 5 = 432537, times 2 =
        // 865075, shifted back to 13, so red is 235.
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
        // At step 0 both layers equal the frame fill 14595245, so the text is hidden on a
        // drawFrame background. From step 5 on it is black with a white shadow.
        graphics.setColor(blendColor(16777215, 14595245, step, 5));
        graphics.drawString(text, x + 1, y + 1, 20);
        graphics.setColor(blendColor(0, 14595245, step, 5));
        graphics.drawString(text, x, y, 20);
    }

    public final void drawFrame(Graphics graphics, int x, int y, int width, int height) {
        graphics.setColor(7031296);
        // drawRect covers width + 1 pixels, hence the -1 and -3.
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
                // assetA holds three cost bytes per item, and the categories start at entries 0,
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
        // In paused mode the icon is greyed if any cost exceeds stat 5, 6 or 7.
        if (this.paused) {
            if (this.assetA[offset] > this.playerStats[0][5]
            || this.assetA[offset + 1] > this.playerStats[0][6]
            || this.assetA[offset + 2] > this.playerStats[0][7]) {
                tint = 4;
            }
        }

        //Icon
        this.drawTiledSprite(graphics, sheet, iconX, this.screenHeight - 21, index * 18, 0, 18, 18, 0, tint);

        // cost icons and amounts for the three resources
        this.drawTiledSprite(graphics, 16, 23, this.clipBottom + 14, 1 + 0, 1 + 0, 12, 9, 0, 0);
        // Cost icons sit at x 23, 51 and 79 and are cut from the sheet on a 28-pixel pitch. Each
        // amount is drawn 11 pixels to the right of its icon.
        this.drawNumber(graphics, this.assetA[offset + 0], 34, this.clipBottom + 16, 2);
        this.drawTiledSprite(graphics, 16, 51, this.clipBottom + 14, 1 + 28, 1 + 0, 12, 9, 0, 0);
        this.drawNumber(graphics, this.assetA[offset + 1], 62, this.clipBottom + 16, 2);
        this.drawTiledSprite(graphics, 16, 79, this.clipBottom + 14, 1 + 56, 1 + 0, 12, 9, 0, 0);
        this.drawNumber(graphics, this.assetA[offset + 2], 90, this.clipBottom + 16, 2);

        this.drawText(graphics, title, 21, this.clipBottom);
        this.drawText(graphics, subtitle, 21, this.clipBottom + 6);
    }

    public final void updateState() {
        // Moving the cursor off the cell the card was opened for resets clipBottom to the full
        // height. selectCell's unit branch requires that before it opens a new card.
        if (this.cursorCell != this.commandIndex) {
            this.clipBottom = this.screenHeight;
        }

        int command = this.command;
        // With no pending key, neither the movement nor the action switch below runs.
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
            // Any different key restarts the hold count.
            this.idleCount = 0;
            this.lastInputCode = this.pendingKey;
        }

        switch (command) {
            // Codes 2, 4, 8 and 10 move one axis, and 3, 5, 7 and 9 move diagonally. Codes 19, 21,
            // 23 and 25 are aliases 16 higher.
            case 2:
                this.centerCol--;
                break;
            case 3:
            case 19:
                this.centerCol--;
                this.altitude--;
                break;
            case 4:
                this.altitude--;
                break;
            case 5:
            case 21:
                this.centerCol--;
                this.altitude++;
                break;
            case 7:
            case 23:
                this.centerCol++;
                this.altitude--;
                break;
            case 8:
                this.altitude++;
                break;
            case 9:
            case 25:
                this.centerCol++;
                this.altitude++;
                break;
            case 10:
                this.centerCol++;
                break;
            default:
                break;
        }

        // This switch reads this.command, not the local copy, so a held key repeats cursor
        // movement only and never repeats an action.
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
                    this.needsRedraw = true;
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
                    this.needsRedraw = true;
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
                        // Indices below 2 share counter 66, and others use 66 + statIndex - 1. For
                        // example, building type 7 maps to 4 and counter 69, the counter
                        // tryPlaceItem raises for item 4.
                        if (statIndex < 2) {
                            playerStats[0][66]--;
                            return;
                        }
                        playerStats[0][66 + statIndex - 1]--;
                        return;
                    }

                    // Bit 30 is the flag processAction passes to addObject when placing a
                    // building. Such an object is removed and its category 1 cost refunded.
                    if ((objectRecords[0][offset + 2] & 0x40000000) != 0) {
                        int id = tileFlags[cursorCell] & 0xFF;
                        int type = objectRecords[0][(id << 2) + 3] & 0xFF;
                        removeObject(0, id);
                        refundCost(0, 1, type);
                        return;
                    }
                }

                // A selectionCount of 1 is placement mode, and the cancel key leaves it.
                if (selectionCount == 1) {
                    clearSelection();
                    selectionCount = 0;
                    return;
                }

                if (activeUnitType != -1) {
                    if (activeUnitType == 256 && owner == 0
                            && (objectRecords[0][defeatFlag + 2] & 0xFF0000) != 0) {
                        objectRecords[0][defeatFlag + 2] -= 65536;
                        return;
                    }
                    clearSelection();
                    selectionCount = 0;
                    return;
                }

                // With nothing selected, the cancel key opens menu 6 through setCommand(4), and
                // the panel bounds are reset to the whole screen.
                if (setCommand(4)) {
                    this.actionTimer = 0;
                    this.clipLeft = 0;
                    this.clipBottom = this.screenHeight;
                    this.clipRight = this.screenWidth;
                    this.menuState = 6;
                    this.nextMenu = this.menuState;
                    return;
                }
                break;
            }
            default:
                break;
        }
    }

    final void processAction() {
        // OR-ing both coordinates and masking off the low six bits accepts only 0..63 for each. A
        // negative value keeps its high bits and fails too.
        if (((centerCol | altitude) & ~0x3F) == 0 && cursorCell != -1) {
            // tile flags: bits 10-11 owner, bits 8-9 marker kind, low byte record index
            int side = (tileFlags[cursorCell] & 0xC00) >> 10;
            int marker = tileFlags[cursorCell] & 0x300;
            int id = tileFlags[cursorCell] & 0xFF;
            // A tap on one of the player's own buildings first tries to queue or offer an item.
            // Selection handling runs only if that declines.
            if (marker == 256 && side == 0 && tryPlaceItem(id)) {
                return;
            }
            switch (selectionCount) {
                case 0:
                    // Objects carrying bit 30 cannot be selected.
                    if (marker == 256 && (objectRecords[side][(id << 2) + 2] & 0x40000000) != 0) {
                        return;
                    }
                    selectCell(side, marker, id);
                    selectionCount = 6;
                    return;
                case 1:
                    // Placement needs an empty tile (marker 0) whose flag short has bit 15 clear,
                    // which is what the non-negative test checks. The selection is cleared whether
                    // or not the cost could be paid.
                    if (marker == 0 && tileFlags[cursorCell] >= 0) {
                        if (canAfford(0, 1, buttonFocus)) {
                            addObject(0, buttonFocus, centerCol, altitude, 1073741824, true);
                        }
                        clearSelection();
                        selectionCount = 0;
                        break;
                    }
                    return;
                case 6:
                    if (side == 0) {
                        // Case 6 means a selection exists. An own building tapped while own units
                        // of a nonzero type are selected replaces that selection.
                        if (owner == 0 && marker == 256 && markerState == 512 && activeUnitType != 0) {
                            clearSelection();
                            selectCell(side, marker, id);
                            return;
                        }
                        if (marker == 512) {
                            if (markerState == 512 && owner == 0) {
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
                    // With own units selected, the tap point is stored for the hover marker and
                    // the cell is written into every selected unit record.
                    if (owner == 0 && markerState == 512) {
                        centerX = viewX + cursorScreenX;
                        centerY = viewY + cursorScreenY;
                        hoverBottom = screenHeight;
                        hoverTimer = 8;
                        writeCellValue(0, centerCol, altitude);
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
        // The cell is packed with the column in the high byte and the row in the low byte, e.g.
        // column 5, row 9 gives 0x0509. processAction only passes 0..63, so both fit.
        short target = (short) ((col << 8) | row);
        int offset = 0;
        // Unit records are 8 shorts each and stat 2 is their count. Only records with bit 15 of
        // field 4 set, the mark selectCell adds, are changed.
        for (int i = 0; i < playerStats[side][2]; i++, offset = offset + 8) {
            if ((unitRecords[side][offset + 4] & 0x8000) != 0) {
                unitRecords[side][offset + 2] = target;
                // Field 1 is reset from field 0 and field 7 is zeroed. The high byte of field 3 is
                // cleared, keeping the low byte that selectCell reads as the unit type.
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
        // While own units of type 0 or 1 are selected, a building whose field 2 low byte is not
        // 255 offers nothing, and processAction goes on to normal selection.
        if ((objectRecords[0][offset + 2] & 0xFF) != 255 && activeUnitType < 2 && owner == 0) {
            return false;
        }
        // category ends as 0 for a queued unit or 2 for a confirmation item; otherwise the method
        // returns false.
        category = -1;
        int level = playerStats[0][0];
        switch (objectRecords[0][offset + 3] & 0xFF) {
            case 0:
                if (assetB[26] == 0 && level >= 1) {
                    lastSelected = 3;
                } else {
                    if (assetB[24] != 0 || level < 2) {
                        return false;
                    }
                    lastSelected = 1;
                }
                category = 2;
                break;
            case 1:
                if (assetB[28] == 0 && level >= 1) {
                    lastSelected = 5;
                } else if (assetB[32] == 0 && level >= 1) {
                    lastSelected = 9;
                } else if (assetB[42] == 0 && level >= 2) {
                    lastSelected = 19;
                } else {
                    if (assetB[41] != 0 || level < 2) {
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
                if (assetB[37] == 0 && level >= 2) {
                    lastSelected = 14;
                } else if (assetB[34] == 0 && level >= 2) {
                    lastSelected = 11;
                } else if (assetB[33] == 0 && level >= 3) {
                    lastSelected = 10;
                } else {
                    if (assetB[35] != 0 || level < 3) {
                        return false;
                    }
                    lastSelected = 12;
                }
                category = 2;
                break;
            case 5:
                if (assetB[29] != 0) {
                    return false;
                }
                lastSelected = 6;
                category = 2;
                break;
            case 6:
                if (assetB[27] == 0 && level >= 1) {
                    lastSelected = 4;
                } else if (assetB[31] == 0 && level >= 1) {
                    lastSelected = 8;
                } else if (assetB[30] == 0 && level >= 2) {
                    lastSelected = 7;
                } else if (assetB[25] == 0 && level >= 2) {
                    lastSelected = 2;
                } else if (assetB[23] == 0 && level >= 3) {
                    lastSelected = 0;
                } else {
                    if (assetB[38] != 0 || level < 3) {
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
                if (level == 1) {
                    lastSelected = 5;
                } else {
                    lastSelected = 6;
                }
                category = 0;
                break;
            case 9:
                category = 2;
                // Item 21 + level is offered only when enough of the named types exist. Level 0
                // needs one of type 10, level 1 needs two of types 5 and 6 together, and level 2
                // needs one of type 3. From level 3 on, nothing is offered.
                lastSelected = 21 + level;
                switch (level) {
                    case 0:
                        if (countType(0, 10, true) < 1) {
                            return false;
                        }
                        break;
                    case 1:
                        if (countType(0, 5, true) + countType(0, 6, true) < 2) {
                            return false;
                        }
                        break;
                    case 2:
                        if (countType(0, 3, true) < 1) {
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
                if (assetB[43] == 1) {
                    return false;
                }
                category = 2;
                if (assetB[43] == 0 && assetB[40] != 0 && level >= 3) {
                    lastSelected = 20;
                    break;
                }
                if (assetB[40] == 0 && assetB[36] != 0 && level >= 2) {
                    lastSelected = 17;
                    break;
                }
                if (assetB[36] == 0 && level >= 1) {
                    lastSelected = 13;
                    break;
                }
                return false;
            default:
                return false;
        }
        switch (category) {
            case 0:
                // When stat 3 does not exceed stat 2 plus stat 49, the tap is consumed with
                // nothing queued.
                if (playerStats[0][3] <= playerStats[0][49] + playerStats[0][2]) {
                    return true;
                }
                // With paused false, drawPanel shows only the unit card for one frame.
                if (setCommand(7)) {
                    paused = false;
                    iconSheet = 17;
                    spriteId = 73;
                    gridRows = 10;
                    needsRedraw = false;
                }
                playerStats[0][49]++;
                if (lastSelected < 2) {
                    playerStats[0][66]++;
                } else {
                    playerStats[0][66 + lastSelected - 1]++;
                }
                // This adds one unit to the queue count in bits 16-23 of field 2, which the cancel
                // key in updateState undoes.
                objectRecords[0][offset + 2] += 65536;
                break;
            case 2:
                // With bit 29 set the box is not opened, but the tap is still consumed.
                if ((objectRecords[0][offset + 2] & 0x20000000) != 0) {
                    return true;
                }
                // paused with needsRedraw false makes drawPanel show the confirmation box for
                // lastSelected. panelRecord keeps the building's record offset.
                if (setCommand(7)) {
                    iconSheet = 19;
                    spriteId = 70;
                    gridRows = 24;
                    paused = true;
                    needsRedraw = false;
                    panelRecord = offset;
                }
                // Bit 31 is the same selection mark that selectCell sets.
                objectRecords[0][offset + 2] |= 0x80000000;
                break;
            default:
                return false;
        }
        return true;
    }

    public final void selectCell(int side, int value, int cellIndex) {
        this.markerState = value;
        this.owner = side;
        switch (value) {
            case 256: {
                // Object records are 4 ints each and unit records 8 shorts. defeatFlag keeps the
                // record's offset, not its index.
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
                // A unit's card opens only when clipBottom equals the screen height, that is, when
                // no bottom panel is showing.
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
                // An unknown marker returns before selectionCount is set, but markerState and
                // owner have already changed.
                return;
        }

        this.selectionCount = 6;
    }
}
