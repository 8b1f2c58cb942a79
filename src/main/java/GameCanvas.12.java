import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
    static int screenState;
    static boolean checkSaveOnce;
    static boolean repaintNeeded;
    static SpriteNode[] sprites;
    static byte[][] resourceData;
    static Unit[] units;
    static Sprite[] animations;
    static boolean screenDirty;
    static int subState;
    static int pendingState;
    static int lastScreen = -1;
    static int frameCounter;
    static int menuCounter;
    static int[] selectionHistory = {-1, -1, -1};
    static int selectedItem = -1;
    static int overlayState = 0;
    static boolean hasMenuFocus = false;
    static int currentPage = 0;
    static int levelTimer;
    static Sprite textRenderer;
    static Image background;
    static int[] selectCell = new int[16];
    static String[] buffer = new String[16];
    static int[] since = new int[6];
    static boolean fleeFlag;
    static String messageText;
    static short[][] animFrames;
    static long[] timers;
    static short[] frameOffsets;
    static int tickCount;
    public static int coins;
    public static int elixir;
    public static SpriteNode cursorActor;
    static boolean gameOver;
    static int viewX;
    static int viewY;
    static boolean panelActive;
    static int scrollX;
    static int scrollY;
    static int scrollMinX;
    static int scrollMinY;
    static int scrollMaxX;
    static int scrollMaxY;
    static int cameraX;
    static int cameraY;
    static int cameraTargetX;
    static int cameraTargetY;
    static int cameraSpeed;
    static int vibrateState;
    static Graphics canvasGraphics;
    static byte[] keys;
    static long currentTime;
    static long frameTime;
    private static Image logoImage;
    private static byte logoX;
    private static byte logoY;
    public static int lastSelection;
    static boolean advanceNow;
    static boolean levelActive;
    static boolean initializedBeforePause;
    static long toSpawnAnotherActor;
    static int[] levelUnitPool;
    static SpriteNode[] underConstruction;
    static int shotCount;
    static int[] entities;
    static byte[] saveStat;
    static int currentEntities;
    static byte[] used;
    static int lives;
    static int hitCount;
    static int returnPage;
    static boolean vcircle;
    static int score;
    static int savedMode;
    static int savedAttr8;
    static int savedAttr13;
    static int sqrt;
    static long bossHealth;
    private static int bossTypeId;
    static int level;
    static int targetEntityType;
    static boolean timeUp;
    static long oldCooldown;
    static int _prX;
    static int castleTarget;
    static int target;
    static long _px;

    static void initLevel(int page) {
        returnPage = page;

        // Snapshot of Unit.globalBuffer; resetLevelState copies it back when the round ends, so
        // anything the round writes into the buffer is undone.
        used = new byte[Unit.globalBuffer.length];
        System.arraycopy(Unit.globalBuffer, 0, used, 0, Unit.globalBuffer.length);

        underConstruction = new SpriteNode[3];
        shotCount = 0;
        levelUnitPool = new int[8];
        currentEntities = 0;
        // Indices into MapRenderer.unitTable that spawnEnemy picks from at random.
        entities = buildSpawnList();

        // These three values of units[0] must be read before the overrides below; resetLevelState
        // writes them back.
        savedMode = units[0].attrs[55];
        savedAttr8 = units[0].attrs[8];
        savedAttr13 = units[0].attrs[13];
        units[0].attrs[8] = 184;
        units[0].attrs[13] = 1;
        Unit.setLocked(false);
        if (units[0].attrs[0] == 0) {
            units[0].setMode(33);
        } else {
            units[0].setMode(34);
        }
        // Runs before saveStat exists. This works only because the new pool holds no ids, so
        // removeSlot is never reached here.
        spawnEnemy();

        saveStat = new byte[8];

        sprites[0].setSequence(0);

        pendingState = 91;

        lives = 15;
        hitCount = 0;
        score = 0;
        sqrt = 0;
        vcircle = false;

        levelActive = true;

        // Stays 0 until the last life is spent, then becomes the deadline for ending the round.
        bossHealth = 0L;
        overlayState = -1;
    }

    private static void renderGameplay(Graphics g) {
        // Set on the previous frame when the round ended. Tear down, hand the score to units[0]
        // and return to the caller's page; returnPage is cleared so the page is entered only once.
        if (vcircle) {
            overlayState = 0;
            resetLevelState();
            pendingState = 0;
            units[0].setModeValue(42, score);
            if (returnPage != -1) {
                enterScreen(returnPage);
                returnPage = -1;
            }
            return;
        }

        SpriteNode player = sprites[0];
        Unit playerUnit = units[0];

        // Set when the game was paused. Key states are cleared once on return so a key held in the
        // pause menu does not act here.
        if (initializedBeforePause) {
            initializedBeforePause = false;

            clearKeyStates();
        }

        g.setClip(0, 0, 240, 320);

        g.setColor(0);
        g.fillRect(0, 0, 240, 38);
        String str = GLoftLVNI.decodeString(1146) + " " + score;
        String text;
        if ((text = GLoftLVNI.decodeString(1147)) != null) {
            str = str + text;
        }
        textRenderer.drawText(g, GLoftLVNI.decodeString(1144) + " " + lives, 4, 4, Graphics.LEFT | Graphics.TOP, 0);
        // Hits are shown against 15, the same number as the starting lives.
        String s = GLoftLVNI.decodeString(1145) + "  " + hitCount + "/" + 15;
        textRenderer.drawText(g, s, 236, 4, Graphics.RIGHT | Graphics.TOP, 0);
        textRenderer.drawText(g, str, 120, 20, Graphics.HCENTER | Graphics.TOP, 0);

        // drop units that are dead or gone
        for (int slot = 0; slot < levelUnitPool.length; slot++) {
            int id = levelUnitPool[slot];
            if (id == 0) {
                continue;
            }
            Unit u = units[id];
            if (u.stats[20] == 0) {
                removeSlot(slot);
            } else if (u.stats[18] < 0) {
                removeSlot(slot);
            }
        }

        // The pool has 8 slots and spawnEnemy scans for a free one without a bound, so
        // currentEntities < 8 must hold before every call.
        if (lives > 0 && currentTime >= toSpawnAnotherActor && currentEntities < 8) {
            spawnEnemy();
        }

        // Sequence 25 is the firing animation started below. The shot only appears when it ends,
        // and no other input is read while it plays.
        if (player.imageId == 25) {

            if (player.isEnded()) {
                spawnBonus();
                player.setSequence(0);
            }
        } else if ((keys[1] > 0) || (keys[8] > 0) || (keys[4] > 0)) {
            // Keys 1, 8 and 4 share one direction; keys 3, 9 and 2 move the opposite way.
            playerUnit.moveWithSpeed(0, -721, 6, 0);
        } else if ((keys[3] > 0) || (keys[9] > 0) || (keys[2] > 0)) {
            playerUnit.moveWithSpeed(0, 721, 110, 1);
        } else if (advanceNow && shotCount < 3 && lives > 0) {
            player.transform &= ~1;
            player.setSequence(25);
            // Each shot costs a life. Spending the last one starts a 4000 ms grace period for the
            // remaining enemies.
            lives--;
            if (lives == 0) {
                bossHealth = System.currentTimeMillis() + 4000L;
            }
            GLoftLVNI.playEvent(27, 2);
        } else {
            player.transform &= ~1;
            player.setSequence(0);
        }
        int[] mapCoords = new int[2];

        for (int slot = 0; slot < underConstruction.length; slot++) {
            SpriteNode a = underConstruction[slot];
            if (a != null) {
                boolean hit = false;
                // Positions are in 1/256 pixels (read back with >> 8). With equal scale factors,
                // the 44 and 22 factors make dx twice dy.
                a.x += (MapRenderer.isoXScale[0] * 85 * 44) >> 8;
                a.y += (MapRenderer.isoXScale[1] * 85 * 22) >> 8;
                // A shot leaving the screen frees its slot and its count in shotCount.
                if (!a.isOnScreen()) {
                    underConstruction[slot] = null;
                    shotCount--;
                    continue;
                }
                for (int slot2 = 0; slot2 < levelUnitPool.length; slot2++) {
                    // 1 marks a unit already hit; it stays set until removeSlot frees the slot, so
                    // a unit scores only once.
                    if (saveStat[slot2] == 1) {
                        continue;
                    }
                    int unId = levelUnitPool[slot2];
                    Unit u = units[unId];
                    if (unId == 0) {
                        continue;
                    }
                    // Only units whose stats[20] is 1 can be hit.
                    if (u.stats[20] != 1) {
                        continue;
                    }
                    MapRenderer.convertCellCornerToScreen(u.position[0], u.position[1], mapCoords);
                    // The test point is the shot's x moved left by half its width and its y moved
                    // down by half its height.
                    int ax = (a.x >> 8) - a.getWidth() / 2;
                    int ay = (a.y >> 8) + a.getHeight() / 2;
                    // 28x28 hit box around the unit's cell corner
                    int left = mapCoords[0] + 0 - 14;
                    int right = left + 28;
                    // 38 - 54 puts the box top 16 pixels above the corner. For a corner at (100,
                    // 200) the box is x 86..114, y 184..212, bounds inclusive.
                    int top = mapCoords[1] + 38 - 54;
                    int bottom = top + 28;
                    if (ax < left || ax > right) {
                        continue;
                    }
                    if (ay < top || ay > bottom) {
                        continue;
                    }

                    // The scan continues after a hit, so one shot can hit several units in the
                    // same frame.
                    hit = true;

                    // Hitting this unit wipes the score and ends the round on the next frame.
                    if (u.attrs[54] == 65) {
                        score = 0;

                        u.setModeFull(20, 1, 0);
                        u.setPose(41);
                        playCue(151, 96);

                        vcircle = true;

                    } else {

                        // attrs[0] of 0 scores 8 and 1 scores 5. Other values score nothing and do
                        // not count as hits.
                        if (u.attrs[0] == 0) {
                            score += 8;
                            hitCount++;
                        } else if (u.attrs[0] == 1) {
                            score += 5;
                            hitCount++;
                        }

                        if (sprites[u.stats[5]].imageId == 4) {
                            u.setPose(101);
                        } else {
                            u.setPose(102);
                        }

                    }
                    GLoftLVNI.playEffect(26);
                    saveStat[slot2] = 1;
                }
                // A shot that hit anything is consumed; otherwise it animates and draws.
                if (hit) {
                    underConstruction[slot] = null;
                    shotCount--;
                } else {

                    a.advanceFrame();
                    a.render(g);

                }
            }
        }

        // With no lives left, the round ends when every enemy is gone or the grace deadline has
        // passed. The score message is queued only for a positive score.
        if (lives == 0) {
            if (currentEntities == 0 || System.currentTimeMillis() > bossHealth) {
                if (score > 0) {
                    Unit.queueMessage("!" + GLoftLVNI.decodeString(1142) + score + GLoftLVNI.decodeString(1143));
                    Unit.queueScreen(-1, -1, 91);
                }
                vcircle = true;
            }
        }

        // Pause: remember the current substate, switch to 32 and set initializedBeforePause so
        // keys are cleared on return. This block is repeated in updateGame, renderTimedRound and
        // renderTimerRound, and the copies must stay alike.
        if (keys[14] < 0) {
            lastScreen = subState;
            subState = 32;
            since[0] = 0;
            initializedBeforePause = true;
            if (GLoftLVNI.isPlaying(0, GLoftLVNI.getLastKeyCode())) {
                lastSelection = GLoftLVNI.getLastKeyCode();
            }
            GLoftLVNI.releaseAll();
            checkSaveOnce = true;
        }

    }

    // first pass counts the matching unit types, second pass fills the list
    private static int[] buildSpawnList() {
        int[] list = null;
        for (int pass = 0; pass < 2; pass++) {
            int count = 0;
            for (int i = MapRenderer.firstEnemyIndex; i <= MapRenderer.lastEnemyIndex; i++) {
                short type;
                // Types 63, 64 and 65 from column 5, over an inclusive index range. Pass 0 only
                // counts while list is null; pass 1 fills an array of exactly that size.
                if ((type = MapRenderer.unitTable[i][5]) == 64 || type == 63 || type == 65) {
                    if (list != null) {
                        list[count] = i;
                    }
                    count++;
                }
            }
            if (list == null) {
                list = new int[count];
            }
        }
        return list;
    }

    private static void spawnEnemy() {
        if (lives == 0) {

            return;
        }
        // Frees at most one dead unit per call because of the break.
        for (int slot = 0; slot < levelUnitPool.length; slot++) {
            int id = levelUnitPool[slot];
            if (id == 0) {
                continue;
            }
            Unit u = units[id];
            if (u.stats[20] == 0 || u.stats[18] < 0) {
                removeSlot(slot);
                break;
            }
        }
        int i = GLoftLVNI.randomRange(0, entities.length);
        // keep type 65 from spawning again during the cooldown
        if (sqrt > 0) {
            while (MapRenderer.unitTable[entities[i]][5] == 65) {
                i = GLoftLVNI.randomRange(0, entities.length);
            }
            --sqrt;

        }
        if (MapRenderer.unitTable[entities[i]][5] == 65) {
            sqrt = 5;
        }
        int slot;
        // A free slot exists because callers keep currentEntities below 8; the pool is empty when
        // initLevel calls this.
        for (slot = 0; levelUnitPool[slot] != 0; slot++) {
        }
        int newUnit = MapRenderer.spawnUnit(entities[i], false);
        Unit u = units[newUnit];
        u.attach(u.stats[0], newUnit, true);
        levelUnitPool[slot] = newUnit;
        ++currentEntities;
        // The next spawn comes 2500 to 5000 ms later.
        toSpawnAnotherActor = currentTime + GLoftLVNI.randomRange(2500, 5000);
    }

    private static void spawnBonus() {
        SpriteNode player = sprites[0];

        int slot;
        // A null slot always exists. Firing needs shotCount < 3, and only one shot is created per
        // firing animation.
        for (slot = 0; underConstruction[slot] != null; slot++) {
        }
        underConstruction[slot] = new SpriteNode(animations[1], (player.x >> 8) + 41, (player.y >> 8) - 30, null);
        underConstruction[slot].setSequence(83);
        ++shotCount;
    }

    private static void resetLevelState() {
        levelActive = false;

        // Must run before levelUnitPool and saveStat are nulled, because removeSlot uses both.
        clearAllSlots();
        entities = null;
        levelUnitPool = null;
        saveStat = null;

        units[0].setMode(savedMode);
        units[0].attrs[8] = savedAttr8;
        units[0].attrs[13] = savedAttr13;
        // Matches setLocked(false) in initLevel.
        Unit.setLocked(true);
        System.arraycopy(used, 0, Unit.globalBuffer, 0, Unit.globalBuffer.length);
        used = null;
    }

    /**
     * Id 0 marks an empty slot, since units[0] is the player. The sprite index is read from the
     * unit before the unit entry is nulled. The slot's hit flag and the live count are reset with
     * it.
     */
    private static void removeSlot(int slot) {
        if (levelUnitPool[slot] != 0) {
            sprites[units[levelUnitPool[slot]].stats[5]] = null;
            units[levelUnitPool[slot]] = null;
            levelUnitPool[slot] = 0;
            saveStat[slot] = 0;
            --currentEntities;
        }
    }

    private static void clearAllSlots() {
        for (int slot = 0; slot < levelUnitPool.length; slot++) {
            removeSlot(slot);
        }
    }

    /**
     * Same teardown as a finished round, but no score is handed to units[0].
     */
    private static void abortLevel() {
        resetLevelState();
        pendingState = 0;
        if (returnPage != -1) {
            enterScreen(returnPage);
            returnPage = -1;
        }
    }

    private static void setupBossPhase() {
        // The value is used both as a stats[13] type and, in updateGame, as an index into units.
        bossTypeId = 2 + units[0].attrs[0];
        pendingState = 92;
        levelActive = true;
        for (int i = 0; i < units.length; i++) {
            if (units[i] == null) {
                continue;
            }
            if (units[i].stats[13] == 56) {
                units[i].waitTime = 40;
            } else if (units[i].stats[13] == bossTypeId) {
                units[i].waitTime = 100;
            }
        }
    }

    private static void updateGame() {
        if (initializedBeforePause) {
            initializedBeforePause = false;
            clearKeyStates();
        }

        applyInput();

        for (int i = 0; i < units.length; i++) {
            if (units[i] == null || units[i].stats[13] != 56) {
                continue;
            }
            // Fires event 30 every frame, once per type-56 unit touching the player or
            // units[bossTypeId].
            boolean col = units[i].collidesWith(units[0]) ||
                    units[i].collidesWith(units[bossTypeId]);
            if (col) {
                triggerEvent(30);
            }
        }

        Unit playerUnit = units[0];
        Unit.playTime += frameTime;

        updatePlayerAction();
        if (MapRenderer.handleTapOnCell(playerUnit.position[0], playerUnit.position[1])) {
            handleCommand(1, MapRenderer.lastHitUnit);
            // Reset so the same tap is not handled twice.
            MapRenderer.lastHitUnit = -1;
        }

        if (keys[14] < 0) {
            lastScreen = subState;
            subState = 32;
            since[0] = 0;
            initializedBeforePause = true;
            if (GLoftLVNI.isPlaying(0, GLoftLVNI.getLastKeyCode())) {
                lastSelection = GLoftLVNI.getLastKeyCode();
            }
            GLoftLVNI.releaseAll();
            checkSaveOnce = true;
        }
    }

    private static void startTimedRound() {
        pendingState = 93;
        // 30000 ms countdown, shown in whole seconds.
        level = 30000;
        timeUp = false;
        chooseTargetType();
        levelActive = true;
        sprites[0].setSequence(2);
    }

    private static void renderTimedRound(Graphics g) {
        if (initializedBeforePause) {
            initializedBeforePause = false;
            clearKeyStates();
        }
        // Set when the success animation finished on an earlier frame.
        if (timeUp) {
            levelActive = false;
            releaseLeft();
            return;
        }

        level -= frameTime;
        // Time out, but this frame is still drawn. From -1 to -999 the display still reads 0
        // because of integer division.
        if (level < 0) {
            levelActive = false;
            releaseRight();
        }

        g.setClip(0, 0, 240, 320);

        g.setColor(0);
        g.fillRect(0, 0, 240, 38);
        textRenderer.drawText(g, GLoftLVNI.decodeString(1140) + level / 1000, 120, 20, Graphics.HCENTER | Graphics.TOP, 0);
        SpriteNode player = sprites[0];
        Unit playerUnit = units[0];
        // Animation chain: 109 ends in 44 on the chosen target or in 41 elsewhere; 41 returns to
        // 2; 44 ends the round.
        if (player.imageId == 109) {
            GLoftLVNI.playEffect(25);
            if (player.isEnded()) {
                if (isOnTargetedEntity(playerUnit)) {
                    player.setSequence(44);
                } else {
                    player.setSequence(41);
                }
            }
        } else if (player.imageId == 41) {
            if (player.isEnded()) {
                player.setSequence(2);
            }
        } else if (player.imageId == 44) {
            if (player.isEnded()) {
                Unit.queueMessage("!" + GLoftLVNI.decodeString(1141));
                Unit.queueScreen(-1, -1, 93);
                timeUp = true;
            }
        } else {
            applyInput();
            Unit.playTime += frameTime;

            updatePlayerAction();
            int arrow = -1;
            // The arrow is drawn only on a cell holding a type-54 entry. Confirming there starts
            // 109 and sets that actor's sequence to 1.
            if ((arrow = findNearbyTargetType(playerUnit)) != -1) {
                MapRenderer.drawSprites(g, player, false, true, false, playerUnit);
            }

            if (arrow != -1 && advanceNow) {
                player.setSequence(109);
                int a = -1;
                if ((a = MapRenderer.findTileOfActor(playerUnit, 54)) != -1) {
                    MapRenderer.actors[a].setSequence(1);
                }
            }
        }

        if (keys[14] < 0) {
            lastScreen = subState;
            subState = 32;
            since[0] = 0;
            initializedBeforePause = true;
            if (GLoftLVNI.isPlaying(0, GLoftLVNI.getLastKeyCode())) {
                lastSelection = GLoftLVNI.getLastKeyCode();
            }
            GLoftLVNI.releaseAll();
            checkSaveOnce = true;
        }
    }

    private static void chooseTargetType() {
        int[] choose = new int[256];
        int count = 0;
        for (int i = 0; i < 256; i++) {
            choose[i] = -1;
        }

        // Collects at most 256 unitTable indices whose column 0 is 54 and picks one. The result is
        // compared with findNearbyTargetType, which also returns a unitTable index.
        for (int a = MapRenderer.firstIndex; a <= MapRenderer.currentIndex; a++) {
            if (count >= 256) {
                break;
            }
            if (MapRenderer.unitTable[a][0] != 54) {
                continue;
            }
            choose[count++] = a;
        }
        targetEntityType = choose[GLoftLVNI.randomRange(0, count)];
    }

    private static int findNearbyTargetType(Unit a) {
        int spawnCell = MapRenderer.getTile(a.position[0], a.position[1]);
        // Low two bits of 2 mark a cell with a slot list. Bits 2..10 give the list, 4 byte slots
        // each. For tile 26, the list is 6 and the slots are 24..27.
        if (MapRenderer.clockParts[31] == 0 && (spawnCell & 3) == 2) {
            int o1 = (spawnCell & 0x7FC) >> 2;
            for (int a2 = 0; a2 < 4; a2++) {
                byte b = MapRenderer.cellSlots[o1 * 4 + a2];
                if (b == -1) {
                    continue;
                }
                // Masks the signed byte to an index 0..255; -1 marks an empty slot.
                int type = b & 0xFF;
                if (MapRenderer.unitTable[type][0] == 54) {
                    return type;
                }
            }
        }
        return -1;
    }

    private static boolean isOnTargetedEntity(Unit a) {
        int arrow;
        if ((arrow = findNearbyTargetType(a)) == targetEntityType) {
            return true;
        }
        return false;
    }

    private static void startTimedTrial() {
        Unit u = units[0];
        pendingState = 95;
        // 60000 ms limit. The current cell is the point the player is put back on.
        oldCooldown = 60000L;
        _prX = u.position[0];
        castleTarget = u.position[1];
        target = -1;
        levelActive = true;
        _px = 0L;
    }

    private static void renderTimerRound(Graphics g) {
        if (initializedBeforePause) {
            initializedBeforePause = false;
            clearKeyStates();
        }
        SpriteNode player = sprites[0];
        Unit playerUnit = units[0];
        int s = player.imageId;

        oldCooldown -= frameTime;

        // While _px runs, the pending flag set below stays on. Once it expires, the flag and
        // stepCount are reset every frame.
        if (_px > 0L) {
            _px -= frameTime;
        } else {
            Unit.setPending(false, 109);

            Unit.stepCount = 0;

        }
        g.setClip(0, 0, 240, 320);
        g.setColor(0);
        g.fillRect(0, 0, 240, 38);
        textRenderer.drawText(g, GLoftLVNI.decodeString(1140) + oldCooldown / 1000L, 120, 20, Graphics.HCENTER | Graphics.TOP, 0);
        if (oldCooldown < 0L) {
            levelActive = false;
            triggerEvent(14);
            return;
        }

        // When the touched actor's animation ends, the player returns to the last recorded cell.
        // The first time, a 5000 ms timer starts; if it is still running, 3000 ms is added.
        if (s == 107) {
            if (target == -1 || MapRenderer.actors[target].isEnded()) {
                playerUnit.setPosition(_prX, castleTarget);
                player.setSequence(0);
                MapRenderer.actors[target].setSequence(0);
                target = -1;
                if (_px <= 0L) {
                    _px = 5000L;
                    Unit.setPending(true, 109);

                } else {
                    _px += 3000L;
                }
            }
        } else {
            applyInput();
            Unit.playTime += frameTime;
            updatePlayerAction();
            int a = -1;
            if ((a = MapRenderer.findTileOfActor(playerUnit, 87)) != -1) {
                MapRenderer.actors[a].setSequence(1);
                GLoftLVNI.playEffect(23);
                player.setSequence(107);
                target = a;
            } else {
                // Only positions reached without touching a type-87 actor become the return point.
                _prX = playerUnit.position[0];
                castleTarget = playerUnit.position[1];
                MapRenderer.pickTarget(playerUnit.position[0], playerUnit.position[1]);
            }
            // Pausing is only checked outside the 107 animation.
            if (keys[14] < 0) {
                lastScreen = subState;
                subState = 32;
                since[0] = 0;
                initializedBeforePause = true;
                if (GLoftLVNI.isPlaying(0, GLoftLVNI.getLastKeyCode())) {
                    lastSelection = GLoftLVNI.getLastKeyCode();
                }
                GLoftLVNI.releaseAll();
                checkSaveOnce = true;
            }

        }
    }

    static boolean isCooldownActive() {
        // True only in substate 95 while the _px timer runs.
        if (subState == 95 && _px > 0L) {
            return true;
        }
        return false;
    }

    private static void enterScreen(int page) {
        if (panelActive) {
            resetPanel();
        }
        currentPage = page;
        levelTimer = 0;
        subState = 22;
        fleeFlag = true;
        gameOver = true;
        pendingState = -1;
        screenState = 7;
        hasMenuFocus = false;
    }

    private static boolean updateMenu(int bundle, int x) {
        canvasGraphics.setClip(0, 0, 240, 320);
        if (x == 1) {
            if (screenState == 5) {
                canvasGraphics.drawImage(background, 0, 0, Graphics.TOP | Graphics.LEFT);
            }
            // First call (x == 1) builds the list. For bundle 21, labels are 21 and 22 and the
            // cells are 23, 24 and 40.
            initMenuList(2, 0, true);
            since[2] = bundle + 0;
            since[3] = bundle + 1;
            for (int i = 0; i < 2; i++) {
                selectCell[i] = bundle + i + 2;
            }
            selectCell[2] = bundle + 19;
            since[5] = -1;
        }
        int cursorIndex = since[0];
        if (x != 1) {
            // Acts on advanceNow, or on key 14 in substate 72. In 72, key 13 leaves the menu. A
            // true result means leave the menu.
            if (!advanceNow && (subState != 72 || keys[14] >= 0)) {
                if (subState == 72 && keys[13] < 0) {
                    return true;
                }
            } else {
                if (screenState == 21) {
                    canvasGraphics.drawImage(background, 0, 0, Graphics.TOP | Graphics.LEFT);
                    if (GLoftLVNI.soundEnabled) {
                        drawPanel(canvasGraphics);
                    }
                }
                if (cursorIndex == 0) {
                    GLoftLVNI.soundEnabled = !GLoftLVNI.soundEnabled;
                    if (GLoftLVNI.soundEnabled) {
                        if (bundle == 21) {
                            GLoftLVNI.playEffect(0);
                        } else {
                            GLoftLVNI.playEffect(35);
                            System.out.println("PLAYING INGAME MENU SUND");
                        }
                    } else {
                        GLoftLVNI.releaseAll();
                        if (bundle == 21) {
                            logoX = (byte) -logoImage.getHeight();
                            // Forces logoY to zero or below: 12 becomes -12, and -5 stays -5.
                            logoY = (byte) (logoY > 0 ? -logoY : (int) logoY);
                            drawPanel(canvasGraphics);
                        }
                    }
                } else if (cursorIndex == 1) {
                    // Toggles between 0 and 1; turning it on vibrates for 1000.
                    vibrateState = (vibrateState + 1) % 2;
                    if (vibrateState == 1) {
                        vibrate2(1000);
                    }
                } else if (cursorIndex == 2) {
                    // In substate 72, or with a single language, this entry leaves the menu
                    // instead of cycling.
                    if (subState == 72 || GLoftLVNI.resourceNames.length <= 1) {
                        return true;
                    }
                    GLoftLVNI.langIndex = (GLoftLVNI.langIndex + 1)
                            % GLoftLVNI.resourceNames.length;
                } else if (cursorIndex == 3) {
                    // Saves only when the language differs from the one in effect when the menu
                    // opened.
                    if (subState != 72 && GLoftLVNI.startLangIndex != GLoftLVNI.langIndex) {
                        saveMenuChoice();
                    }
                    return true;
                }
            }
        }

        int soundName = 7; // off
        if (GLoftLVNI.soundEnabled) {
            soundName = 6; // on
        }

        buffer[0] = ": " + GLoftLVNI.decodeString(bundle + soundName);

        soundName = 7; // off
        if (vibrateState == 1) {
            soundName = 6; // on
        }
        buffer[1] = ": " + GLoftLVNI.decodeString(bundle + soundName);

        // The language value is shown only outside substates 32 and 72 and when there is more than
        // one language.
        if (subState != 32 && subState != 72 && GLoftLVNI.resourceNames.length > 1) {
            buffer[3] = ": " + GLoftLVNI.decodeString(GLoftLVNI.defaultSizes[GLoftLVNI.langIndex]);
        }

        if ((x == 1 || checkSaveOnce) && background != null && screenState == 21) {
            canvasGraphics.drawImage(background, 120, 160, Graphics.HCENTER | Graphics.VCENTER);
        }

        // Input is handled first, then the list is drawn, then the panel goes on top.
        handleMenuInput(false);
        drawMenuList(canvasGraphics, false, false);
        if (screenState == 21 && GLoftLVNI.soundEnabled) {
            drawPanel(canvasGraphics);
        }

        return false;
    }

    private static void saveMenuChoice() {
        // Strings for the new language are loaded before it is recorded as the starting language,
        // so the menu does not save it again until it changes.
        GLoftLVNI.loadStrings(2);
        GLoftLVNI.closeResource();
        GLoftLVNI.startLangIndex = GLoftLVNI.langIndex;
    }
}
