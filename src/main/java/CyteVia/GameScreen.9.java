package CyteVia;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen
    extends com.ulysseo.mad.GameCanvas implements CommandListener {

    boolean busy = false;
    public int[] cityLevels;
    public Font font;
    public short cachedPosType1;
    public short cachedPosType3;
    public short cachedPosType2;
    public short[][] unitRecords;
    public int[][] unitTable;
    public short[][] unitPaths;
    public short[] tileFlags;
    public int[][] playerStats;
    public int baseValue;
    public int cameraX;
    public int actionArg;
    public int actionCode;
    public int iconOffset;
    public int screenWidth;
    public int screenHeight;
    public int musicLevel;
    public int sfxLevel;
    public int frameCounter;
    public int mapWidth = 64;
    public int mapHeight = 64;
    public int commandCount2;
    public int[] commandQueue;
    public byte[] mapBytes;
    public String message;
    public int tick;
    public boolean dirty;
    public int clipLeft;
    public int clipRight;
    public int actionTimer;
    public int clipBottom;
    public boolean changed;
    public int selectedIndex;
    public byte[] assetB;
    public int viewX;
    public int viewY;
    public int menuIndex;
    public int energy;
    public int lastKey;
    public int scrollOffset;
    public int menuCount;
    public int markerState;
    public int activeUnitType;
    public int defeatFlag;
    public int alarmLevel;
    public int dispatchMode;
    public Graphics offscreenGraphics;
    public byte[] spriteData;
    public Image[] images;
    public byte[] saveData;
    public int currentScreen;
    public int stepCount;
    public int textWidth;
    static int palettePrimary = 12;
    static int maxUnits = 45;
    public boolean audioReady = true;
    public int menuDepth;
    public int mode = 0;
    public int hoverIndex;
    public int pendingUnitId;
    public int threshold;
    public int buildingLimit;
    public int aiTimer;
    public int aiInterval;
    public int animTimer;
    public int animInterval;
    int centerX;
    int centerY;
    int hoverBottom;
    int hoverTimer;
    public byte[] levelData;
    public int[] bufferA;

    // =========================================================================
    // Logique IA / Auto-Jeu
    // =========================================================================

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
            // playerStats[1][54] packs the scan cursor in bits 24 to 30 (mask 0x7F000000) and the
            // best squared distance so far in the low 24 bits.
            int scanIndex = (scan & 2130706432) >> 24;
            int bestDist = scan & 16777215;
            if (scanIndex >= enemyCount) {
                dispatchMode = 0;
                // Attack (mode 2) when the enemy is weaker than 1.25 times our strength and ours
                // has reached threshold. For example, own 40 allows an enemy up to 49. Otherwise
                // defend (mode 1) if the closest enemy's squared distance is within buildingLimit.
                if (enemyStrength < ownStrength + (ownStrength >> 2) && ownStrength >= threshold) {
                    dispatchMode = 2;
                }
                else if (bestDist <= buildingLimit) {
                    dispatchMode = 1;
                }
                // Resets for the next sweep with cursor 0 and best distance 0xFFFFFF, so the first
                // unit examined always becomes the closest.
                playerStats[1][54] = 16777215;
            }
            else {
                // Une unité du joueur 0 examinée par appel : on garde la plus proche de la base
                int base = playerStats[1][8];
                if (base >= 0) {
                    int baseX = base >>> 8;
                    int baseY = base & 255;
                    scanIndex++;
                    // Unit records are 8 shorts each, and field 0 is the position packed as x << 8
                    // | y.
                    short pos = unitRecords[0][(scanIndex << 3) + 0];
                    int dx = baseX - (pos >>> 8);
                    int dy = baseY - (pos & 255);
                    int dist = dx * dx + dy * dy;
                    if (dist < bestDist) {
                        bestDist = dist;
                        playerStats[1][53] = unitRecords[0][(scanIndex << 3) + 0];
                    }
                    playerStats[1][54] = bestDist & 16777215 | scanIndex << 24;
                }
            }
        }
        if (audioReady) {
            // Post-increment makes this fire once every animInterval + 1 calls, adding stat 57 to
            // each of the stocks 5 to 7.
            if (animTimer++ >= animInterval) {
                playerStats[1][5] += playerStats[1][57];
                playerStats[1][6] += playerStats[1][57];
                playerStats[1][7] += playerStats[1][57];
                animTimer = 0;
            }
            // mode resets only when tryPlaceBuilding returns true, which it does unless the
            // pending unit is unaffordable, so an unaffordable build is retried on every call.
            if (mode++ >= menuDepth) {
                pickNextUnit();
                if (tryPlaceBuilding()) {
                    mode = 0;
                }
            }
            // The timer resets only when a command is actually queued, so a refused attempt is
            // retried on every later call. The type tried is frameCounter % 10, from 0 to 9.
            if (aiTimer++ >= aiInterval && tryQueueCommand(frameCounter % 10)) {
                aiTimer = 0;
            }
        }
        // Les unités inactives repartent vers la ressource la plus utile au joueur 1
        int unitSlot = 0;
        int unitCount;
        // The do-while below needs at least one unit, hence the early return.
        if ((unitCount = playerStats[1][2]) == 0) return;
        do {
            // A unit is idle when its state (field 3 low byte) is below 2, its field 7 low byte is
            // 0, and its target (field 2) or field 1 equals its position. It is then sent to the
            // resource player 1 lacks most.
            if (( unitRecords[1][unitSlot+3] & 0xFF ) < 2
                && ( unitRecords[1][unitSlot+7] & 0xFF ) == 0
                && ( unitRecords[1][unitSlot+2] == unitRecords[1][unitSlot] ||
                     unitRecords[1][unitSlot+1] == unitRecords[1][unitSlot] ) )
                unitRecords[1][unitSlot+2]
                = findNearestTile( unitRecords[1][unitSlot], getDominantPlayer(1) );
            unitSlot += 8;
        } while ( --unitCount > 0 );
        if (!audioReady) return;
        // Envoi des unités du joueur 1 d'état >= 2 vers le joueur 0 ou vers l'ennemi repéré près de la base
        int sent = unitCount;
        int firstGroup = 0;
        int total = playerStats[1][2];
        short attackTarget = -1;
        short defenseTarget = -1;
        switch (dispatchMode) {
            case 1:
                if (playerStats[1][8] != -1) {
                    // Jitters the target by 0 or 1 in y and by -2 to +1 in x, both taken from
                    // frameCounter. For example, x 16, y 32 with frameCounter 5 gives x 15, y 33.
                    attackTarget = (short) (playerStats[0][8] + (frameCounter & 1) + ((frameCounter & 3) - 2 << 8));
                    defenseTarget = (short) playerStats[1][53];
                    sent >>= 3;
                    firstGroup = total - sent;
                }
                break;
            case 2:
                if (playerStats[0][8] != -1) {
                    attackTarget = (short) (playerStats[0][8] + (frameCounter & 1) + ((frameCounter & 3) - 2 << 8));
                    sent >>= 2;
                    firstGroup = total - sent;
                }
                break;
            default:
                break;
        }
        if (dispatchMode != 0) {
            unitSlot = 0;
            // attackTarget stays -1 when no target was set, which skips this loop.
            if (attackTarget >= 0) {
                int n = 0;
                while (n < firstGroup) {
                    // Only units with state 2 or higher are sent; those whose field 7 low nibble
                    // is 1 are left alone.
                    if ((unitRecords[1][unitSlot+3] & 0xFF) >= 2
                        && (unitRecords[1][unitSlot+7] & 0xF) != 1)
                        unitRecords[1][unitSlot+2] = attackTarget;
                    n++;
                    unitSlot += 8;
                }
            }
            if (defenseTarget >= 0) {
                int n = firstGroup;
                while (n < sent) {
                    if ((unitRecords[1][unitSlot+3] & 0xFF) >= 2
                        && (unitRecords[1][unitSlot+7] & 0xF) != 1)
                        unitRecords[1][unitSlot+2] = defenseTarget;
                    n++;
                    unitSlot += 8;
                }
            }
            // Orders are issued once, and the next completed sweep decides again.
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
        // caller's counter restarts. Only an unaffordable unit returns false.
        if (pendingUnitId == -1) {
            return true;
        }
        if (!canAfford(1, 1, pendingUnitId)) {
            return false;
        }
        int tile = playerStats[1][8];
        if (tile == -1) {
            return true;
        }
        tile = findNearbyFreeTile(tile);
        addObject(1, pendingUnitId, tile >>> 8, tile & 255, 1073741824, false);
        return true;
    }

    /**
     * Sélectionne la prochaine unité à construire depuis la liste (1D) de priorités.
     * Met à jour pendingUnitId : -1 si rien à construire.
     */
    final void pickNextUnit() {
        int cursor = hoverIndex;
        // The script holds (type, quota) pairs ended by a negative entry, and the first type below
        // its quota is chosen.
        while (commandScript[cursor] >= 0) {
            if (countUnits(1, commandScript[cursor], false) < commandScript[cursor + 1]) {
                pendingUnitId = commandScript[cursor];
                return;
            }
            cursor += 2;
        }
        // Fin du groupe courant (-1) : le groupe suivant sera lu au prochain appel
        if (commandScript[cursor] == -1) {
            hoverIndex = cursor + 1;
        }
        pendingUnitId = -1;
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
            // A step of 2 with bounds widening by one per ring alternates parity. Ring 0 tries
            // offsets -2, 0, 2; ring 1 tries -3, -1, 1, 3. Inner tiles of the same parity are
            // checked again.
            for (dx = low; dx <= high; dx += 2)
                for (dy = low; dy <= high; dy += 2) {
                    int x = baseX + dx;
                    int y = startIdx + dy;
                    // (x | y) < 0 catches a negative coordinate on either axis in one test.
                    if ((x | y) < 0 || x >= mapWidth || y >= mapHeight) continue;
                    // The row stride is 64 (y << 6), matching mapWidth 64.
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
        // Masking keeps both coordinates in 0..63.
        int gx = position >>> 8 & 63;
        int gy = position & 63;
        short cached = 0;
        switch (type) {
        case 1: cached = cachedPosType1; break;
        case 2: cached = cachedPosType2; break;
        case 3: cached = cachedPosType3; break;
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
            // One mask test rejects coordinates outside 0..63 on either axis, negatives included,
            // since they have high bits set.
            if (((gx | gy) & ~63) == 0) {
                int cell = gx | gy << 6;
                // A resource tile has both bits of 0x300 set, and its resource type is in the low
                // two bits.
                if ((tileFlags[cell] & 0x300) == 768
                    && (tileFlags[cell] & 3) == type)
                {
                    short found = (short) (gx << 8 | gy);
                    switch (type) {
                    case 1:
                        cachedPosType1 = found;
                        break;

                    case 2:
                        cachedPosType2 = found;
                        break;

                    case 3:
                        cachedPosType3 = found;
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
            // Side lengths run 2, 2, 3, 3, 4, 4 and so on while turning +x, +y, -x, -y, so the
            // walk spirals outward.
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
        // Reached only after 65537 steps without a match, and returns the start position
        // unchanged.
        return (short) position;
    }

    /**
     * Choisit la ressource qui manque au joueur i : 769 si la ressource 5 est
     * sous le tiers du total, 771 si c'est la ressource 7, sinon 770.
     *
     * @param i Index du joueur (0 ou 1).
     * @return Code de ressource {769, 770, 771}.
     */
    final int getDominantPlayer(int i)
    {
        int first = playerStats[i][5];
        int last = playerStats[i][7];
        int total = first + last + playerStats[i][6];
        // (stock << 16) / total below 21845 (65536 / 3) means the stock is under a third of the
        // total. For example, stocks 100, 200, 300 give 6553600 / 600 = 10922, so 769 is returned.
        // The division throws ArithmeticException when all three stocks are zero, and a stock of
        // 32768 or more overflows the shift.
        if (((first << 16) / total) < 21845) return 769;
        if (((last << 16) / total) < 21845) return 771;
        // Each code has 0x300 set and resource type 1, 2 or 3 in the low bits, the same layout
        // findNearestTile matches against tile flags.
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
        // Affordability is checked for the requested type, before the substitutions below change
        // it.
        if (!canAfford(1, 0, type)) return false;

        int level = playerStats[0][0];
        if (level != 0 && type == 2) type = 3;
        if (level == 0 && type == 3) type = 2;
        if (level < 2 && type == 6) type = 5;
        if (level >= 2 && type == 5) type = 6;
        if (type == 8 && countUnits(1, 3, true) == 0) return false;
        // Types 0 and 1 share slot 0. Types up to 9 map to slots 0 to 8 in the nine-entry stat
        // ranges starting at 57, 66 and 75.
        int slot = (type - 1 < 0) ? 0 : type - 1;
        // Refused when stats 57+slot and 66+slot together reach the cap held in 75+slot.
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
        // Nothing changes if setCommand(2) refuses.
        if (!setCommand( 2 )) return;
        menuIndex = index;
        actionCode = action;
        this.energy = outcome;
        switch (actionCode) {
            case 104:
                actionTimer = 0;
                clipLeft = 0;
                clipBottom = screenHeight;
                clipRight = screenWidth;
                requestScreen(137 + outcome, false);
                loadSaveRecord();
                switch (cameraX) {
                    case 0:
                        // Writes 12 << 8 | 45 = 3117 into the 2 bytes at offset 30.
                        writeBytes( 30, 2, palettePrimary << 8 | maxUnits );
                        baseValue = 12;
                        currentScreen = 1;
                        break;

                    case 16:
                        if (outcome == 0) {
                            if (sfxLevel == actionArg) {
                                if (sfxLevel < 2) {
                                    sfxLevel++;
                                    currentScreen = 11;
                                }
                                else {
                                    this.energy = 2;
                                    currentScreen = 1;
                                }
                            }
                        }
                        baseValue = 4;
                        break;

                    case 32:
                        if (musicLevel < 6) {
                            if (outcome == 0) {
                                // musicLevel only grows, to one past the finished level.
                                if (musicLevel < actionArg + 1)
                                    musicLevel = actionArg + 1;
                            }
                            int score = playerStats[0][90] * 3 + playerStats[1][87] * 124;
                            score += playerStats[0][86] * 421;
                            score -= playerStats[0][87] * 9;
                            score -= playerStats[1][86] * 12;
                            score -= playerStats[1][90];
                            // Only a better score is stored, in 4 bytes at offset 2 + 4 *
                            // actionArg. For example, actionArg 3 writes offsets 14 to 17.
                            if (cityLevels[actionArg] < score) {
                                cityLevels[actionArg] = score;
                                writeBytes(2 + (actionArg << 2), 4, score);
                                storeSaveRecord();
                            }
                            currentScreen = 12;
                        }
                        else {
                            currentScreen = 1;
                        }
                        baseValue = 12;
                        break;

                    default:
                        break;
                }
                // A non-zero outcome skips saving progress, though a best score may already have
                // been stored above.
                if (outcome != 0) return;
                // The progress byte packs sfxLevel in the high nibble and musicLevel in the low
                // one, so both must stay below 16. For example, 2 and 5 give 0x25.
                writeBytes( 28, 1, sfxLevel << 4 | musicLevel );
                storeSaveRecord();
                return;

            default:
                break;
        }
    }

    // =========================================================================
    // ▣  API VISUELLE (DESSIN)
    // =========================================================================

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
            // Each diamond is half as tall as it is wide.
            int bottomY = cy + (size >> 1);
            int leftX = cx - size;
            int leftY = cy;
            int topX = cx;
            int topY = cy - (size >> 1);
            // The colour drops by 0x7F007F per ring, giving 0x80FF80 first, then 0x01FF01.
            graphics.setColor(color -= colorStep);
            graphics.drawLine(rightX, rightY, bottomX, bottomY);
            graphics.drawLine(bottomX, bottomY, leftX, leftY);
            graphics.drawLine(leftX, leftY, topX, topY);
            graphics.drawLine(topX, topY, rightX, rightY);
            // (size + 31) >> 1 halves the gap to 31, so the inner diamond is smaller. For example,
            // 100 gives 65.
            size = size + 31 >> 1;
            ++j;
        }
        // Each call brings hoverBottom halfway to 32, for example 100, 66, 49, 40, so the rings
        // shrink toward a fixed size.
        hoverBottom = hoverBottom + 32 >> 1;
        --hoverTimer;
    }


    // =========================================================================
    // ▣  INTERPRÉTEUR DE SCRIPTS
    // =========================================================================

    /**
     * Exécute une passe du script du niveau : les blocs actifs dont la condition
     * est vraie exécutent leurs actions, les blocs désactivés (octet négatif) sont sautés.
     * Incrémente ensuite les quatre compteurs et vide la file des événements.
     */
    public final void runScript()
    {
        int ptr = 0;
        // The script is a run of blocks ended by 127. Each block is a condition opcode with its
        // operands, then actions closed by 126, and a negated condition opcode marks a disabled
        // block. No bounds are checked, so a missing 126 or 127 reads past the array.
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
            // When the condition is false, the actions are skipped starting right after the
            // condition's operands.
            ptr = findEndOfBlock(-result);
        }
        for (int i = 0; i < 4; i++) {
            // Four pass counters, tested by condition 2 and cleared by action 3.
            bufferA[i]++;
        }
        // Events last one pass: those added before it are seen by condition 5, then dropped.
        commandCount2 = 0;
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
                    // With negate set, ptr is stored negated, so every "return -ptr" below yields
                    // a positive (true) result and "return ptr" a negative one. This inverts the
                    // test without a second code path.
                    if (negate == 1) ptr = -ptr;
                    int slot = unit << 3;
                    // A unit whose field 6 high byte is non-zero counts as outside every area.
                    if ((unitRecords[player][slot+6] & 65280) != 0) return -ptr;
                    short pos = unitRecords[player][slot+0];
                    int x = pos >>> 8;
                    int y = pos & 255;
                    if (x < areaX) return -ptr;
                    if (y < areaY) return -ptr;
                    // The area is half-open, so x runs from areaX to areaX + areaW - 1.
                    if (x >= areaX + areaW) return -ptr;
                    if (y >= areaY + areaH) return -ptr;
                    return ptr;
                }

            case 2:
                {
                    byte counter = levelData[ptr++];
                    // True once the counter reaches ten times the operand. For example, operand 3
                    // needs 30 passes.
                    if (( levelData[ptr++] & 255) * 10 <= bufferA[counter]) return ptr;
                    break;
                }

            case 3:
                if (levelData[ptr++] == baseValue) return ptr;
                break;

            case 4:
                {
                    int negate = levelData[ptr++] & 0xFF;
                    int alarm = levelData[ptr++] & 0xFF;
                    // The marker operand is compared after shifting it into the high byte.
                    int marker = (levelData[ptr++] & 0xFF) << 8;
                    byte unitType = levelData[ptr++];
                    byte defeat = levelData[ptr++];
                    // Same inversion as condition 1: negating ptr flips every return that follows.
                    if (negate == 1) ptr = -ptr;
                    if (alarmLevel != alarm) return -ptr;
                    if (defeatFlag != defeat) return -ptr;
                    if (markerState != marker) return -ptr;
                    // unitType -1 matches any active unit type.
                    if (unitType != -1 && activeUnitType != unitType) return -ptr;
                    return ptr;
                }

            case 5:
                {
                    int group = levelData[ptr++] & 0xFF;
                    int key = levelData[ptr++] & 0xFF;
                    byte expected = levelData[ptr++];
                    int value = findCommandValue(group, key);
                    // An absent event, or a negative value, fails.
                    if (value < 0) return -ptr;
                    if (expected != -1 && value != expected) {
                        // Expected -1 accepts any value, and expected 0 also accepts 1.
                        if (expected == 0 && value < 2) return ptr;
                        return -ptr;
                    }
                    return ptr;
                }

            case 6:
                {
                    int index = levelData[ptr++] & 0xFF;
                    int expected = levelData[ptr++] & 0xFF;
                    // The operand is read unsigned while assetB is signed, so only operands 0 to
                    // 127 can match.
                    if (assetB[index] == expected) return ptr;
                    break;
                }

            case 7:
                {
                    int player = levelData[ptr++] & 0xFF;
                    int stat = levelData[ptr++] & 0xFF;
                    int comparison = levelData[ptr++] & 0xFF;
                    int value = levelData[ptr++] & 0xFF;
                    // Comparison 0 is ==, 1 is > and 2 is <; any other fails.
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
        // Unknown opcodes fail after consuming only their own byte.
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
                        // Action 0 passes iconOffset as the action code, so it ends the game only
                        // when iconOffset is 104.
                        handleMenuAction(index, iconOffset, outcome);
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
                        // blockStart is the current block's condition byte. Disabling it takes
                        // effect on the next pass; the rest of this block still runs.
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
                        bufferA[counter] = 0;
                        continue;
                    }

                case 4:
                    // The operand byte is ignored. Action 4 ends with outcome 0 and action 5 with
                    // outcome 1.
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
                        // retargets units whose state is exactly s.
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
                        updateTileState(player, ptr << 3);
                        continue;
                    }

                case 8:
                    {
                        byte player = levelData[ptr++];
                        int stat = levelData[ptr++] & 0xFF;
                        // value is a signed byte, so stats can only be set within -128..127.
                        byte value = levelData[ptr++];
                        // Les statistiques 5 à 7 sont les stocks de ressources
                        if (stat >= 5 && stat <= 7) changed = true;
                        // Player -1 writes the stat for both players.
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
                        assetB[index] = (byte)value;
                        continue;
                    }

                case 126:
                    return ptr;

                default:
                    // Unknown action opcodes consume only their own byte, matching findEndOfBlock.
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
        // n must be below the number of blocks, since the 127 end marker is not checked.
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
        // Disabled blocks keep the opcode negated, so its absolute value selects the operand
        // length.
        switch (opcode < 0 ? -opcode : opcode) {
            case 1: ptr += 7; break;
            case 2: ptr += 1 + 1; break;
            case 3: ptr++; break;
            case 4: ptr += 5; break;
            case 5: case 6: ptr += 3; break;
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
                // Operand lengths mirror executeScript; if they differ, later opcodes are misread.
                case 6: case 7:               ptr += 1 + 1 + 2;  break;       // 4 bytes
                case 1: case 2:
                case 3: case 4: case 5:       ptr++;             break;
                case      0: case    9:       ptr += 1 + 1;      break;
                case      8:                  ptr += 1 + 1 + 1;  break;
                // A 126 operand byte is skipped as an operand and does not end the block.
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
        // Holds 15 triples, so commandQueue needs 45 entries, and any further events in the pass
        // are dropped.
        if (commandCount2 >= 15) return;
        int slot = commandCount2 * 3;
        commandQueue[slot++] = group;
        commandQueue[slot++] = key;
        commandQueue[slot] = value;
        commandCount2++;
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
        for (int n = 0; n < commandCount2; n++) {
            int slot = n * 3;
            // The first match wins, and a negative group matches any group.
            if ((group < 0 || commandQueue[slot] == group) && commandQueue[slot + 1] == key) {
                return commandQueue[slot + 2];
            }
        }
        return -1;
    }
}
