package CyteVia;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Écran de jeu : menus décrits par script, écran de statistiques,
 * texte défilant et génération de la carte.
 */
public final class GameScreen extends com.ulysseo.mad.CharacterPanel implements CommandListener {

    public CyteVia_2 game;
    boolean initialized = false;
    boolean inMenu = false;
    public int[] cityLevels;
    public byte difficulty = 0;
    public int fontHeight;
    public int fontBaseline;
    public Font font;
    public short tileFlag;
    public short[] tileFlags;
    public int[][] playerStats;
    public boolean active;
    public int cursorX;
    public int gameMode;
    public int actionArg;
    public int[] numericValues;
    public int screenWidth;
    public int screenHeight;
    public boolean animating = true;
    public int frameCounter;
    public int[] valueTable;
    public byte[] byteTable;
    public int cursorY;
    public String message;
    public boolean pendingFlag;
    public int clipLeft;
    public int clipRight;
    public int clipTop;
    public int clipBottom;
    public boolean optionFlag;
    public byte[] byteData;
    public int viewX;
    public int viewY;
    public int targetX;
    public int targetY;
    public int cursorCell;
    public int counter;
    public int centerCol;
    public int centerRow;
    public String[] itemLabels;
    public int halfWidth;
    public int halfHeight;
    public int tickCount;
    public int hudState;
    public int animFrame;
    /**
     * Settings bytes: 29 holds two option nibbles, 30 and 31 the map settings read by startLevel,
     * and 32 is tested by script opcode 11.
     */
    byte[] memory;
    byte[] buffer2;
    int command;
    int pendingKey;
    public byte[] scriptData;
    public int currentScreen;
    public int nextMenu;
    public int requestedScreen;
    public int scriptBase;
    public int commandCount;
    public int highlightedIndex;
    public int animTick;
    public int animFrame2;
    MapGenerator mapGenerator;
    public int mapPreset;
    int savedViewX;
    int savedViewY;
    int savedCenterCol;
    int savedCenterRow;
    public int scrollValue;
    /**
     * These are static, so the values set by startLevel are shared by every instance.
     */
    static int palettePrimary = 12;
    static int maxUnits = 45;
    public int stepCount;

    public final void drawUnitName(Graphics graphics, int x, int y, int i, int i1) {
        // Each item's fade lags animFrame by its index, so items appear one after another.
        int l1 = animFrame - i1;
        int l = scriptData[i + 9] & 0xff;
        y += fontBaseline;

        // A record whose flags byte is exactly 104 uses its own colors and the unreduced fade.
        if (scriptData[i + 0] == 104) {
            // The shadow, one pixel down and right, is drawn first so the main text lands on top.
            // Anchor 20 is TOP | LEFT.
            graphics.setColor(blendColor(16777215, 14595245, l1, 10));
            graphics.drawString(itemLabels[l], x + 1, y + 1, 20);
            graphics.setColor(blendColor(16711680, 14595245, l1, 10));
            graphics.drawString(itemLabels[l], x, y, 20);

            return;
        }

        int b12 = 0, b13 = 16777215;

        if ((scriptData[i + 0] & 128) != 0) {
            if (i1 == highlightedIndex) {
                b12 = 16711680;
                b13 = 16777215;
            }
        } else if ((l1 >>= 2) > 4) {
            l1 = 4;
        }

        graphics.setColor(blendColor(b13, 14595245, l1, 10));
        graphics.drawString(itemLabels[l], x + 1, y + 1, 20);
        graphics.setColor(blendColor(b12, 14595245, l1, 10));
        graphics.drawString(itemLabels[l], x, y, 20);
    }

    public final void drawCostPanel(Graphics graphics, int x, int y, int itemIndex, int index) {
        // Dessine un bouton de menu avec son libellé centré.
        // Le bouton sélectionné a un cadre animé, les boutons inactifs un fond gris.
        int nameIndex = (scriptData[itemIndex + 9] & 0xff) + (scriptData[itemIndex + 9 + 2] & 0xff); // Libellé de l'option courante
        int col3 = scriptData[itemIndex + 6]; // Largeur en pixels
        int remaining = animFrame - index; // Animation fade
        int bg = 0, text = 16777215, cold = 14595245;

        if (index == highlightedIndex) {
            // --- Fond de l'objet sélectionné ---
            graphics.setColor(blendColor((Platform.sin(animFrame << 7) >> 9) + 128 << 16, cold, remaining, 10));
            // Three nested rectangles, each 1 pixel further in, form the frame, which is
            // fontHeight + 6 high.
            graphics.fillRect(x, y, col3, fontHeight + 6);
            graphics.setColor(blendColor(16777215, cold, remaining, 10));
            graphics.fillRect(x + 1, y + 1, col3 - 2, fontHeight + 4);
            graphics.setColor(14595245);
            graphics.fillRect(x + 2, y + 2, col3 - 4, fontHeight + 2);

            if (scriptData[itemIndex + 9 + 1] > 1) {
                // --- Flèches animées pour sélection multiple ---
                int l4 = Platform.sin(frameCounter << 8) >> 14;
                // Arrows appear only after the item has faded in for more than 6 frames; l4 swings
                // them in and out with frameCounter.
                if (remaining > 6) {
                    drawTiledSprite(graphics, 21, x - l4 - 8, y + (fontHeight >> 1), 28, 0, 7, 6, 0, 0);
                    drawTiledSprite(graphics, 21, x + col3 + l4 + 4, y + (fontHeight >> 1), 35, 0, 7, 6, 0, 0);
                }
            }
        } else if ((scriptData[itemIndex + 0] & 0x80) != 0) {
            // --- Fond pour objet actif non sélectionné ---
            graphics.setColor(blendColor(13684944, cold, remaining, 10));
            graphics.fillRect(x + 1, y + 1, col3 - 2, fontHeight + 4);
            graphics.setColor(blendColor(14595245, cold, remaining, 10));
            graphics.fillRect(x + 2, y + 2, col3 - 4, fontHeight + 2);
        } else
            // --- Fond pour objet inactif ---
            cold = 8421504;

        // --- Libellé de l'objet ---
        int x3 = x + (col3 - textWidth(itemLabels[nameIndex]) >> 1);
        int y3 = y + fontBaseline;
        graphics.setColor(blendColor(text, cold, remaining, 10));
        graphics.drawString(itemLabels[nameIndex], x3 + 1, y3 + 4, 20);
        graphics.setColor(blendColor(bg, cold, remaining, 10));
        graphics.drawString(itemLabels[nameIndex], x3, y3 + 3, 20);
    }

    /**
     * Commands lie back to back after the 6-byte screen header, so this walks from the first one.
     * commandIndex must be below commandCount, or the walk runs into the next screen.
     */
    public final int getCommandOffset(int commandIndex) {
        int offset = scriptBase + 6;
        for (int l = 0; l < commandIndex; l++)
            offset = skipCommand(offset);

        return offset;
    }

    /**
     * Skips a whole screen: a 6-byte screen header, whose byte 2 gives the command count, followed
     * by those commands.
     */
    public final int skipCommandArgs(int offset) {
        int argCount = scriptData[offset + 2];
        offset += 6;
        for (int l = 0; l < argCount; l++)
            offset = skipCommand(offset);

        return offset;
    }

    /**
     * A command is its header plus one operand. Only a type byte equal to exactly 2 adds a second
     * operand, which executeCommand picks when k > 0.
     */
    public final int skipCommand(int offset) {
        int cmdFlags = scriptData[offset + 8];
        offset = skipHeader(offset);
        offset = skipOperand(offset);
        if (cmdFlags == 2)
            offset = skipOperand(offset);
        return offset;
    }

    /**
     * An operand is an opcode byte plus its arguments: 1 argument byte for opcodes 2, 3, 6 and 7,
     * 2 for opcode 5, none otherwise. executeCommand reads the same layout, so the two must change
     * together.
     */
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

    /**
     * A command record is 8 fixed bytes, then a type byte whose low nibble sets the payload size.
     * Types 0 and 4 take 1 byte, types 2 and 7 take 3, types 3, 6, 8 and 9 take 2, type 10 takes
     * 4, and any other type takes none. For example, a type 2 record at offset 100 returns 112,
     * where its first operand starts.
     */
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

        int state = scriptData[scriptBase + 3] & 0xff;
        highlightedIndex = scriptData[scriptBase + 1];

        StringTable sl = new StringTable(currentScreen + 89);
        itemLabels = new String[state];
        for (int i1 = 0; i1 < state; i1++) {
            itemLabels[i1] = sl.get(i1);
        }

        commandCount = scriptData[scriptBase + 2] & 0xff;
        int l1 = scriptBase + 6;
        int i2 = 0;
        for (int cmd = 0; cmd < commandCount; cmd++) {
            int i3 = scriptData[l1 + 8] & 0xf;

            switch (i3) {
                case 2: // '\002'
                    i2 = 0;

                    for (int k2 = 0; k2 < scriptData[l1 + 9 + 1]; k2++) {
                        int k1 = textWidth(itemLabels[scriptData[l1 + 9] + k2]);
                        if (k1 > i2)
                            i2 = k1;
                    }

                    // An option list is as wide as its widest label plus 8. Sizes are kept in
                    // single bytes, and drawCostPanel reads byte 6 without masking, so widths must
                    // stay below 128.
                    scriptData[l1 + 6] = (byte) (i2 + 8 & 0xff);
                    scriptData[l1 + 7] = (byte) (fontHeight + 4);
                    scriptData[l1 + 3] = (byte) (fontHeight + 8);
                    // The following command gets the same spacing in its byte 3, so a type 2
                    // command must not be the last one of a screen.
                    scriptData[skipCommand(l1) + 3] = (byte) (fontHeight + 8);
                    break;

                case 0: // '\0'
                    // Byte 3 is replaced only when it holds 10; any other value is kept as
                    // written.
                    if (scriptData[l1 + 3] == 10)
                        scriptData[l1 + 3] = (byte) fontHeight;
                    scriptData[l1 + 6] = (byte) (textWidth(itemLabels[scriptData[l1 + 9]]) + 1);
                    scriptData[l1 + 7] = (byte) fontHeight;
                    break;

                case 3: // '\003'
                case 6: // '\006'
                case 8: // '\b'
                case 9: // '\t'
                    Image image;
                    // With no frame image, bytes 6 and 7 keep their stored sizes.
                    if ((image = getFrameImage(10 + scriptData[l1 + 9], 0)) != null) {
                        scriptData[l1 + 6] = (byte) (image.getWidth() & 0xff);
                        scriptData[l1 + 7] = (byte) (image.getHeight() & 0xff);
                    }
                    break;
            }

            l1 = skipCommand(l1);
        }
    }

    /**
     * Runs the first operand of every command that has bit 5 set and a type byte of 2, so those
     * commands apply their current option without a key press.
     */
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
            case 2: // '\002'
                // runAutoCommands runs while currentScreen is still the screen being left, so that
                // screen's auto commands fire on exit. The switch to requestedScreen happens in
                // updateScreen.
                if (setCommand(9)) {
                    runAutoCommands();
                    this.requestedScreen = scriptData[l];
                    this.nextMenu = currentScreen;
                }
                return;

            case 3: // '\003'
                // Byte 11 is the chosen option of a multi-option command; the letter actions below
                // branch on it.
                byte argC = scriptData[i + 9 + 2];
                switch (scriptData[l]) {

                    case 65:
                    { // 'A'
                        gameMode = 0;
                        // Rewrites the operand of command 4 on this screen into a screen jump
                        // (opcode 2), with a target that depends on the option. Command 4 must
                        // already carry an operand with an argument byte, or the write spills into
                        // the next record.
                        int jx = getCommandOffset(4);
                        jx = skipHeader(jx);
                        jx = skipOperand(jx);
                        switch (argC) {
                            case 0: // '\0'
                                scriptData[jx] = 2;
                                scriptData[jx + 1] = 11;
                                break;
                            case 1: // '\001'
                                scriptData[jx] = 2;
                                scriptData[jx + 1] = 12;
                                break;
                            case 2: // '\002'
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
                            case 0: // '\0'
                                difficulty = 0;
                                break;
                            case 1: // '\001'
                                difficulty = 1;
                                break;
                            case 2: // '\002'
                                difficulty = 2;
                                break;
                        }
                    }
                    break;

                    case 72:
                    { // 'H'
                        loadSettings();
                        // Byte 29 holds two settings in separate nibbles: this action owns the low
                        // nibble and the 'C' action the high one. Loading before masking keeps the
                        // other nibble intact when saving.
                        memory[29] &= 0xf0;
                        if (argC == 0) {
                            memory[29] |= 0x1;
                            animating = false;
                        } else {
                            animating = true;
                        }

                        saveSettings();
                    }
                    break;

                    case 67:
                    { // 'C'
                        this.loadSettings();
                        // Keeps the low nibble written by the 'H' action; option 0 sets bit 4.
                        memory[29] &= 0xf;
                        if (argC == 0) {
                            memory[29] |= 0x10;
                            Platform.soundEnabled = true;
                            this.playSound(136, true);
                        } else {
                            Platform.stopSound();
                            Platform.soundEnabled = false;
                        }

                        this.saveSettings();
                    }
                    break;

                    case 71:
                    { // 'G'
                        this.gameMode = 0x10;
                        this.actionArg = argC;
                    }
                    break;

                    case 73:
                    { // 'I'
                        this.gameMode = 0x20;
                        this.actionArg = argC;
                    }
                    break;

                    case 74: // 'J'
                        break;
                }
                return;

            case 5: // '\005'
                byte byte0 = scriptData[l++];
                byte byte2 = scriptData[l];
                int j1 = getCommandOffset(byte0);
                // Overwrites the flags byte of the command at index byte0. Bit 7 of that byte
                // switches it between the active and inactive drawing styles.
                scriptData[j1 + 0] = (byte) (byte2 & 0xff);
                return;

            case 6: // '\006'
                clipTop = 0;
                clipBottom = screenHeight;
                handleMenuAction(0, 88, scriptData[l]);
                // A value of -1 is sticky: updateScreen overwrites nextMenu only while it is not
                // -1.
                nextMenu = -1;
                return;

            case 8: // '\b'
                clipTop = 0;
                clipBottom = screenHeight;
                // numericValues and cityLevels must both hold at least 7 entries.
                for (int i1 = 0; i1 < 7; i1++)
                    numericValues[i1] = cityLevels[i1];

                handleMenuAction(0, 88, 3);
                nextMenu = 0;
                return;

            case 4: // '\004'
                game.quit();
                return;

            case 7: // '\007'
                if (setCommand(scriptData[l])) {
                    runAutoCommands();
                }
                return;

            case 11: // '\013'
                clipTop = 0;
                clipBottom = screenHeight;
                loadSettings();
                if (memory[32] == 0) {
                    handleMenuAction(0, 88, 2);
                }
                else {
                    setCommand(14);
                }
                nextMenu = 0;
                return;
        }
    }

    public final boolean isEnabled(int i) {
        return true;
    }

    public final void updateScreen(Graphics graphics) {
        if (this.nextMenu != -1)
            this.nextMenu = this.currentScreen;

        if (this.requestedScreen != this.currentScreen) {
            this.currentScreen = this.requestedScreen;
            // Resetting animFrame restarts the staggered fade-in of the new screen's items.
            // Screens 2 to 4 leave initialized false; every other screen sets initialized and
            // inMenu.
            this.animFrame = this.animTick = this.animFrame2 = 0;
            if (currentScreen == 2 || currentScreen == 3 || currentScreen == 4) {
                this.initialized = false;
                this.inMenu = false;
            } else {
                initialized = true;
                inMenu = true;
            }
        }

        this.setCommand(4);
    }



    public final boolean initLoadScreen(int i) {
        initialized = true;
        inMenu = false;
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

    public final void showMessages() {
        clearArray(this.itemLabels);
    }

    public final void drawResources(Graphics graphics) {

            drawFrame(graphics, 0, 0, screenWidth, screenHeight);
            drawGlowText(graphics, itemLabels[5], screenWidth - textWidth(itemLabels[5]) >> 1, 9, animFrame);
            byte byte0 = 12;
            int i = 17;
            // The bars span the clip width minus a 12-pixel margin on each side.
            int j = clipRight - clipLeft - 24;

            int i1;
            // The first label sits 40 pixels above mid-screen, but never higher than y = 17.
            if ((i1 = (screenHeight >> 1) - 40) < i)
                i1 = i;

            drawGlowText(graphics, itemLabels[1], byte0, i1, animFrame);
            i1 += fontHeight + 3;

            int l;
            // Each group of bars shares one scale, the sum of both players' totals; each player's
            // partial count is drawn over their total. For example, totals of 30 and 10 with j =
            // 200 give bars of 150 and 50 pixels. A zero sum skips the bars, avoiding a division
            // by zero, but still moves down 10 pixels so the layout holds.
            if ((l = playerStats[0][86] + playerStats[1][86]) > 0) {
                int j1 = playerStats[0][86] * j / l;
                graphics.setColor(1065087);
                graphics.fillRect(byte0, i1, j1, 3);
                j1 = playerStats[0][2] * j / l;
                graphics.setColor(2130175);
                graphics.fillRect(byte0, i1, j1, 3);
                i1 += 3;
                j1 = playerStats[1][86] * j / l;
                graphics.setColor(8329232);
                graphics.fillRect(byte0, i1, j1, 3);
                j1 = playerStats[1][2] * j / l;
                graphics.setColor(16724000);
                graphics.fillRect(byte0, i1, j1, 3);
                i1 += 7;
            } else {
                i1 += 10;
            }
            drawGlowText(graphics, itemLabels[2], byte0, i1, animFrame + 1);
            i1 += fontHeight + 3;

            if ((l = playerStats[0][88] + playerStats[1][88]) > 0) {
                int k1 = playerStats[0][88] * j / l;
                graphics.setColor(1065087);
                graphics.fillRect(byte0, i1, k1, 3);
                k1 = playerStats[0][4] * j / l;
                graphics.setColor(2130175);
                graphics.fillRect(byte0, i1, k1, 3);
                i1 += 3;
                k1 = playerStats[1][88] * j / l;
                graphics.setColor(8329232);
                graphics.fillRect(byte0, i1, k1, 3);
                k1 = playerStats[1][4] * j / l;
                graphics.setColor(16724000);
                graphics.fillRect(byte0, i1, k1, 3);
                i1 += 7;
            } else {
                i1 += 10;
            }
            drawGlowText(graphics, itemLabels[0], byte0, i1, animFrame + 1);
            i1 += fontHeight + 3;

            if ((l = playerStats[0][90] + playerStats[1][90]) > 0) {
                int l1 = playerStats[0][90] * j / l;
                graphics.setColor(2130175);
                graphics.fillRect(byte0, i1, l1, 3);
                i1 += 3;
                l1 = playerStats[1][90] * j / l;
                graphics.setColor(16724000);
                graphics.fillRect(byte0, i1, l1, 3);
            }

            if (pendingKey == 22 || pendingKey == 6 || pendingKey == 38) {
                setCommand(4);
            }

            if (pendingKey == 22) {
                pendingKey = 0;
            }

            // Both key fields are cleared every frame, so one press acts only once.
            command = 0;
            pendingKey = command;
            animFrame++;
        }


    public final boolean initHelpText(int i) {
        initialized = true;
        inMenu = false;
        clipLeft = 0;
        clipRight = screenWidth;
        clipTop = 0;
        clipBottom = screenHeight;
        int k = 0;
        StringTable sl = new StringTable(71);
        itemLabels = new String[160];

        // The table must return null within 160 entries. That null ends this loop and marks the
        // end of the text for drawTextList.
        do
            itemLabels[k] = sl.get(k);
        while (itemLabels[k++] != null);
        animFrame = 0;
        return true;
    }

    public final void closeMessages() {
        clearArray(this.itemLabels);
        nextMenu = -1;
    }

    public final void drawTextList(Graphics graphics) {

            int i = 0;
            // Text scrolls up one pixel per frame in 14-pixel lines. k starts j lines before line
            // 0, so the text enters from the bottom, and j1 adds one partly visible line. With
            // screenHeight 208, line 0 first appears at y = 196.
            int j = screenHeight / 14;
            int k = animFrame / 14 - j;
            int i1 = -(animFrame % 14);
            int j1 = k + j + 1;
            graphics.setColor(0);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            // Once the first visible line is the null terminator, every line has scrolled off and
            // the screen closes.
            if (k > 0 && itemLabels[k] == null) {
                setCommand(4);
                return;
            }
            for (int k1 = k; k1 < j1; k1++) {
                if (k1 >= 0 && itemLabels[k1] != null) {
                    int l1 = screenWidth - this.textWidth(itemLabels[k1]) >> 1;
                    // Lines are skipped while their blended color is 0; the blend depends on the
                    // line's distance from the bottom, scaled by a quarter of the screen height.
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


    }

    public final boolean startLevel(int i) {
        initialized = false;
        inMenu = false;
        clipLeft = 0;
        clipRight = screenWidth;
        clipTop = 0;
        clipBottom = screenHeight;
        mapGenerator = new MapGenerator();
        if (gameMode == 0) {
            loadSettings();
            // Bytes 30 and 31 hold maxUnits in the high byte and palettePrimary in the low byte.
            mapGenerator.settings = readBytes(30, 2);
            // When both bytes are 0 the value falls back to 8224, which gives 32 for both maxUnits
            // and palettePrimary.
            if (mapGenerator.settings == 0) {
                mapGenerator.settings = 8224;
            }
            maxUnits = (byte) (mapGenerator.settings >>> 8) & 0xFF;
            palettePrimary = (byte) (mapGenerator.settings & 0xFF);
        }
        // A preset's first two bytes override both values. If both are zero, active is set and
        // finishLevel places the start positions. Without a preset, active keeps its previous
        // value.
        if (mapPreset != 0) {
            byte abyte1[] = com.ulysseo.mad.Resources.loadBytes(mapPreset);
            active = false;
            int j = abyte1[0] & 0xFF;
            int k = abyte1[1] & 0xFF;
            if ((j | k) != 0) {
                maxUnits = j;
                palettePrimary = k;
            } else {
                active = true;
            }
        }
        mapGenerator.setup(9, 20, tileFlags, active);
        animFrame = 0;
        // message must be set before generation runs, since drawLoadingBar draws it.
        message = com.ulysseo.mad.Resources.loadString(2);
        mapGenerator.run();
        return true;
    }

    public final void finishLevel() {
        if (active) {
            // Cells are indexed as col + (row << 6), 64 per row, so column 5, row 3 is cell 197.
            // Player 0's start cells are set to 0, player 1's to -32768, which has only the sign
            // bit set.
            tileFlags[1 + mapGenerator.startPositions[0] + ((1 + mapGenerator.startPositions[1]) << 6)] = 0;
            tileFlags[mapGenerator.startPositions[0] - 1 + ((1 + mapGenerator.startPositions[1]) << 6)] = 0;
            tileFlags[1 + mapGenerator.startPositions[0] + (mapGenerator.startPositions[1] << 6)] = 0;
            addObject(0, 9, mapGenerator.startPositions[0], mapGenerator.startPositions[1], 255, false);
            addUnit(0, 0, 1 + mapGenerator.startPositions[0], 1 + mapGenerator.startPositions[1], false);
            addUnit(0, 0, mapGenerator.startPositions[0] - 1, 1 + mapGenerator.startPositions[1], false);

            // Only player 0 gets the extra unit, and only at difficulty 0 or 1.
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
        // The preset is applied after the start placement, so its changes win.
        if (mapPreset != 0) {
            applyMapPreset(mapPreset);
        }
        // The generator and message are dropped here, so drawLoadingBar must not run after this
        // call.
        mapGenerator.release();
        mapGenerator = null;
        message = null;
        Platform.stopSound();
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
            // progress runs on a 0..256 scale: with screenWidth 176, k = 153, and progress 128
            // fills 76 pixels.
            int i1 = mapGenerator.progress * k >> 8;
            int j1 = 128;
            int k1 = 7;
            j++;
            // Four stripes, each 1 pixel lower, 2 pixels shorter and 40 brighter (128, 168, 208,
            // 248), so the color channel stays within 255.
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
        // The current view is saved so restoreView can return to it.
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
            createImage(20, 240, 120, 3702387);
            cursorX = 0;
            // With targetX 100, targetY 50, halfWidth 88 and halfHeight 104: j = 188, k = 204, i1
            // = 12 and j1 = 0, giving viewX 24 and viewY 12. Shifts bind looser than + and -, so
            // i1 - j1 << 1 means (i1 - j1) << 1.
            int j = targetX + halfWidth;
            int k = (targetY <<1) + halfHeight;
            int i1 = j + k >> 5;
            int j1 = k - j >> 5;
            viewX = i1 - j1 <<1 ;
            viewY = i1 + j1 ;
            cursorY = 0;
            pendingKey = 0;

        return true;
    }

    public final void restoreView() {
        viewX = savedViewX;
        viewY = savedViewY;
        centerCol = savedCenterCol;
        centerRow = savedCenterRow;
    }
}
