import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

// Game canvas: holds the screen state machine (loading, menus, play) and its drawing.
public final class GameCanvas extends Canvas implements Runnable {
    static byte[][][] animFrames;
    static byte[] animData;
    static int screenState;
    static int frameCounter;
    static boolean isLoading = false;
    static boolean resumeFlag;
    /**
     * (no numbered line)
     */
    static boolean settingFlag;
    static int savedIndex = -1;
    /**
     * [0] counts loading steps drawn on the world map and [1] is set once loading has finished
     * there.
     */
    static int[] loadProgress = new int[9];
    static SpriteNode[] sprites;
    static Sprite[] layers;
    static Sprite[][] animTables;
    static byte[][] frameData;
    static byte[][] frameCounts;
    static Unit[] units;
    static String messageText;
    static String currentLabel;
    static SpriteNode[] altPlayers;
    static Sprite[] animations;
    static SpriteNode[] hudNodes;
    static boolean active;
    static int eventResult;
    static int eventLevel;
    static int levelTimer;
    /**
     * Next play phase, applied at the end of the frame. -1 means none.
     */
    static int pendingPhaseState;
    /**
     * Phase to return to instead of phase 0. -1 means none.
     */
    static int returnState = -1;
    static int resumeState = -1;
    static int cursorIndex;
    static int cursorCount;
    static int lives;
    /**
     * Chosen entry at each menu depth, indexed by lives. Depth stops at 3.
     */
    static int[] menuPath = {-1, -1, -1};
    static int markerIndex = -1;
    static int markerValue = -1;
    static int anim = 0;
    static boolean followUnit = false;
    static int currentPage = 0;
    static boolean firstRun = true;
    /**
     * Frames since the current phase or tab began. 0 marks its first frame.
     */
    static int stateTicks;
    static int currentScript;
    static Sprite textRenderer;
    static int[] counters = {-1, -1, 1, 0, 0, 0, 0};
    static boolean openTeamView = false;
    static boolean teamViewOpen = false;
    static boolean openTeamAfterMessage = false;
    static Image backgroundImage;
    /**
     * Menu entries as string ids. Location entries are 188 + location id.
     */
    static int[] historyX = new int[16];
    static int[] historyY = new int[16];
    static String[] historyLabel = new String[16];
    /**
     * [0] selected position, [1] entry count with the last entry as back, [2] and [3] title string
     * ids.
     */
    static int[] lifeCounters = new int[6];
    static int[] statIndices = null;
    static boolean saveOnExit;
    static boolean loadingDone;
    static boolean loadingAbort;
    static boolean cursorMoved;
    static String playerName;
    static String playerNameBackup;
    static int playerGender;
    static short[][] mapTiles;
    static long[] timeTable;
    static short[] requirements;
    static short[] requirementHints;
    static int tickCount;
    static boolean pendingEventTrigger;
    static boolean pendingRenewal;
    static byte[] saveBytes;
    static boolean emptyList;
    static boolean exitRequested;
    public static int viewX;
    public static int viewY;
    public static boolean startTimedEvent;
    public static SpriteNode messagePortrait;
    public static String messageLine;
    public static boolean returnToMenu;
    public static long lastAlertTime;
    public static byte firstNoticeStage;
    public static byte secondNoticeStage;
    static boolean hideMap;
    static int waitTime;
    static Sprite[] previewLayers;
    static SpriteNode previewNode;
    public static Sprite worldMapExtra;
    public static Sprite worldMapBase;
    public static Sprite worldMapMiddle;
    public static Sprite worldMapTop;
    static int posX;
    static int posY;
    static int posZ;
    static byte[] saveBuffer;
    static int slotNumber;
    static short[] scriptData;
    static int scriptIndex;
    static byte[] scriptBytes;
    static boolean gameActionKey;
    static byte[] eventBytes;
    static int[] eventArgs;
    static int[] eventVars;
    static long cooldownMs;
    static int bonusPoints;
    static int selectedSlot;
    static boolean bonusClaimed;
    /**
     * Ten redraw bits. 0x3ff (1023) asks for everything.
     */
    static int redrawMask;
    static int noticeResult;
    static int dialogValue;
    static int dialogExtra;
    static boolean busy;
    static int messageEnd;
    static int messagePos;
    static int[] messageOffsets;
    static boolean messageShown;
    static int menuOffset;
    static int menuScroll;
    static int effectFrames;
    static short[] mapState;
    static boolean mapReady;
    static int spriteCount;
    public static int menuChoice;
    static Graphics canvasGraphics;
    static byte[] inputStates;
    static byte[] previousInputs;
    static boolean inputLocked;
    static long frameTime;
    static long frameDelta;
    private static Image logoImage;
    private static byte logoX;
    private static byte logoY;
    public static int pendingMusic;
    public boolean retreatFlag = false;
    public static boolean pendingRestart;
    static boolean advanceNow;
    static boolean musicOn;
    static boolean touchInput;
    /**
     * Scratch values, each screen using them its own way.
     */
    static int[] screenVars;
    static boolean exitMode;
    public static byte[] keyMap;
    private static byte[] tempBuffer;
    private static byte[] tempBuffer2;

    // Runs one frame of the current screen: updates its state and draws it.
    private void renderState() {
        canvasGraphics.translate(0, 0);
        switch (screenState) {
            case 2:
                canvasGraphics.setClip(0, 0, 240, 320);
                canvasGraphics.setColor(0);
                canvasGraphics.fillRect(0, 0, 240, 320);
                drawNotice(canvasGraphics);
                if (Unit.activeMessage == null) {
                    // Choice 0 of the notice turns sound on.
                    GLoftLVNI.soundEnabled = frameCounter == 0;
                    frameCounter = 0;
                    screenState = 4;
                }
                enqueueMessage(-1, 6);
                return;
            case 3:
                // A resume restarts loading from step 0. Each case below is one step per frame, so
                // the screen can refresh between steps.
                if (resumeFlag) {
                    frameCounter = 0;
                }
                switch (frameCounter) {
                    case 0: {
                        units = null;
                        layers = null;
                        sprites = null;
                        animTables = null;
                        animations = null;
                        textRenderer = null;
                        altPlayers = null;
                        Unit.tempBytes = null;
                        Unit.cachedImages = null;
                        Unit.fontImages = new Image[4];
                        Unit.fontSize = 10;
                        MapRenderer.pendingIndex = -1;
                        layers = new Sprite[2];
                        sprites = new SpriteNode[2];
                        sprites = null;
                        canvasGraphics.setColor(0);
                        canvasGraphics.fillRect(0, 0, 240, 320);
                        GLoftLVNI.openResource("/0");
                        byte[] img_data = GLoftLVNI.readEntry(0);
                        backgroundImage = Image.createImage(img_data, 0, img_data.length);
                        // The splash is drawn only on first start, not on a reload.
                        if (!loadingDone) {
                            canvasGraphics.drawImage(backgroundImage, 240 / 2, 320 / 2, 3);
                        }
                        break;
                    }
                    case 1:
                        MapRenderer.pendingIndex = -1;
                        stateTicks = 0;
                        for (int idx = 0; idx < counters.length; idx++) {
                            counters[idx] = 0;
                        }
                        break;
                    case 2: {
                        byte[] logo_data = GLoftLVNI.readEntry(1);
                        backgroundImage = Image.createImage(logo_data, 0, logo_data.length);
                        GLoftLVNI.seekEntry(2);
                        if (GLoftLVNI.lookupTable != null) {
                            GLoftLVNI.lookupTable = null;
                        }
                        GLoftLVNI.lookupTable = new int[256];
                        for (int idx = 0; idx < 256; idx++) {
                            GLoftLVNI.lookupTable[idx] = GLoftLVNI.readInt();
                        }
                        break;
                    }
                    case 3:
                        MapRenderer.initView(true);
                        break;
                    case 4:
                        MapRenderer.clearView();
                        GLoftLVNI.loadStrings(2);
                        GLoftLVNI.closeResource();
                        GLoftLVNI.openResource("/28");
                        Unit.soundBytes = GLoftLVNI.readByteArray(1);
                        Unit.statTable = GLoftLVNI.readShortArray(10);
                        Unit.flagBytes = new byte[17];
                        animFrames = new byte[2][][];
                        animFrames[0] = GLoftLVNI.readByteMatrix(2);
                        animFrames[1] = GLoftLVNI.readByteMatrix(3);
                        animFrames[1] = GLoftLVNI.readByteMatrix(3);
                        animData = GLoftLVNI.readByteArray(4);
                        // These tables are read only while null, so a reload through this state
                        // keeps the ones already loaded.
                        if (mapTiles == null) {
                            mapTiles = GLoftLVNI.readShortMatrix(6);
                        }
                        if (timeTable == null) {
                            timeTable = GLoftLVNI.readLongArray(7);
                        }
                        if (requirements == null) {
                            requirements = GLoftLVNI.readShortArray(8);
                        }
                        if (requirementHints == null) {
                            requirementHints = GLoftLVNI.readShortArray(9);
                        }
                        GLoftLVNI.closeResource();
                        Unit.slotBytes = new byte[2];
                        break;
                    case 5:
                        GLoftLVNI.initSoundSystem();
                        GLoftLVNI.openResource("/27");
                        GLoftLVNI.preloadAll();
                        GLoftLVNI.closeResource();
                        // -1 so the increment at the end of this case leaves frameCounter at 0,
                        // which state 4 uses for its first-frame setup.
                        frameCounter = -1;
                        long startTime = System.currentTimeMillis();
                        if (!loadingDone) {
                            // keeps the splash on screen for three seconds
                            while (System.currentTimeMillis() - startTime < 3000L) {}
                        }
                        // loadingDone marks a reload after saving from play. It skips the wait and
                        // the intro notice and goes straight to the title. Both flags are cleared
                        // here.
                        if (loadingDone) {
                            screenState = 4;
                            loadingDone = false;
                            loadingAbort = false;
                            break;
                        }
                        screenState = 2;
                        Unit.activeMessage = GLoftLVNI.decodeString(5);
                        frameCounter = 0;
                        break;
                    default:
                        break;
                }
                frameCounter++;
                return;
            case 4:
                if (frameCounter == 0) {
                    GLoftLVNI.openResource("/27");
                    GLoftLVNI.loadSound(0);
                    GLoftLVNI.closeResource();
                    GLoftLVNI.playEffect(0);
                    if (GLoftLVNI.soundEnabled) {
                        loadLogo();
                        // The logo's position fields start at minus its height.
                        logoX = (byte) (-logoImage.getHeight());
                        logoY = 2;
                    }
                    frameCounter = 1;
                }
                canvasGraphics.setClip(0, 0, 240, 320);
                canvasGraphics.drawImage(backgroundImage, 240 / 2, 320 / 2, 3);
                if (GLoftLVNI.soundEnabled) {
                    drawLogo(canvasGraphics);
                }
                // Blinks the prompt: shown while frameTime % 12 is below 6. The first draw is one
                // pixel right and down of the second, so the second sits on top of it.
                if (frameTime % 12L < 6L) {
                    textRenderer.drawText(canvasGraphics, GLoftLVNI.decodeString(7), 240 / 2 - 6, 320 - 15, 17, 1);
                    textRenderer.drawText(canvasGraphics, GLoftLVNI.decodeString(7), 240 / 2 - 7, 320 - 16, 17, 0);
                }
                if (advanceNow) {
                    frameCounter = -1;
                    screenState = 5;
                    return;
                }
                break;
            case 5:
                // A resume rebuilds the menu list on this frame.
                if (resumeFlag) {
                    frameCounter = -1;
                }
                // While the quit dialog is up, frameCounter holds its choice: 0 closes it and
                // rebuilds the menu, and 1 ends the application.
                if (Unit.activeMessage != null) {
                    if (resumeFlag) {
                        canvasGraphics.drawImage(backgroundImage, 240 / 2, 320 / 2, 3);
                        drawMenuList(canvasGraphics, false, false);
                    }
                    drawNotice(canvasGraphics);
                    if (pendingRestart) {
                        hideNotify();
                        showNotify();
                        pendingRestart = false;
                    }
                    System.out.println("m_game_loadingState" + frameCounter);
                    if (advanceNow) {
                        if (frameCounter == 0) {
                            Unit.activeMessage = null;
                            frameCounter = -1;
                            menuChoice = 0;
                        } else if (frameCounter == 1) {
                            GLoftLVNI.instance.destroyApp(true);
                        }
                    }
                    if (GLoftLVNI.soundEnabled) {
                        drawLogo(canvasGraphics);
                    }
                    return;
                }
                if (frameCounter == -1) {
                    canvasGraphics.drawImage(backgroundImage, 240 / 2, 320 / 2, 3);
                    boolean res;
                    if (saveBuffer == null) {
                        res = updateStep(false, true, true);
                    } else {
                        res = updateStep(false, true, false);
                    }
                    isLoading = !res;
                    // The entry count is 7 with link enabled and 6 without, minus one when res is
                    // false. This must stay equal to the number of entries the loop below writes.
                    frameCounter = LinkConfig.linkEnabled ? 7 : 6;
                    if (!res) {
                        frameCounter--;
                    }
                    if (!resumeFlag) {
                        initMenuList(frameCounter, 0, false);
                    }
                    int slot = 0;
                    // Fills the list in the order the choice remapping below expects. Entry 10 and
                    // entries 13 to 16 are always present, 11 only when res is true, and 12 only
                    // when linking is enabled. Entry 11 is written into the slot before the
                    // current one, so it comes ahead of 10. Example: res true and link on gives
                    // {11,10,12,13,14,15,16}, seven entries, matching frameCounter 7.
                    for (int i = 10; i <= 16; i++) {
                        if ((res && i == 11) || i >= 13 || i == 10 || i == 12 && LinkConfig.linkEnabled) {
                            if (i == 11) {
                                historyX[slot - 1] = i;
                                historyX[slot] = i - 1;
                            } else {
                                historyX[slot] = i;
                            }
                            if (i == 12 && !active) {
                                historyY[slot] = 26;
                            }
                            slot++;
                        }
                    }
                    lifeCounters[2] = 17;
                    lifeCounters[3] = 18;
                    lifeCounters[5] = -1;
                    frameCounter = 0;
                }
                handleMenuInput(false);
                drawMenuList(canvasGraphics, false, false);
                if (GLoftLVNI.soundEnabled) {
                    drawLogo(canvasGraphics);
                }
                if (advanceNow) {
                    int choice = lifeCounters[0];
                    int m = 0;
                    // Maps the list position to a fixed choice number, whatever entries were left
                    // out. Choice 0 is entry 11, 1 is entry 10, 2 is entry 12, and 3 to 6 are
                    // entries 13 to 16. Example: with no save and no link, the list is
                    // {10,13,14,15,16}; position 1 becomes 2 here and 3 below, which is entry 13.
                    if (historyX[0] != 11 && choice >= 0) {
                        m++;
                        choice++;
                    }
                    if (historyX[2 - m] != 12 && choice >= 2) {
                        choice++;
                    }
                    menuChoice = choice;
                    // Which way state 6 ends depends on MapRenderer.pendingReload, which choice 0
                    // sets: play (state 7) when it is set, character creation (state 18) when it
                    // is not.
                    switch (choice) {
                        case 0:
                            GLoftLVNI.releaseAll();
                            anim = 0;
                            MapRenderer.forceReload = true;
                            MapRenderer.pendingReload = true;
                            MapRenderer.targetPending = true;
                            MapRenderer.resetRequested = true;
                            screenState = 6;
                            GLoftLVNI.unloadSound(0);
                            logoImage = null;
                            break;
                        case 1:
                            MapRenderer.resetRequested = false;
                            MapRenderer.lastEvent = -1;
                            Unit.pendingMessage = -1;
                            GLoftLVNI.releaseAll();
                            screenState = 6;
                            GLoftLVNI.unloadSound(0);
                            logoImage = null;
                            break;
                        case 2:
                            LinkConfig.setLink("", GLoftLVNI.langIndex);
                            GLoftLVNI.stopSound(0);
                            if (!active) {
                                active = true;
                                initAudio(true);
                            }
                            levelTimer = 0;
                            // levelTimer 0 makes the link screen return to this menu.
                            screenState = 25;
                            break;
                        case 3: {
                            updateMenu(21, 1);
                            screenState = 21;
                            break;
                        }
                        case 4:
                            screenState = 23;
                            frameCounter = -1;
                            break;
                        case 5:
                            screenState = 22;
                            frameCounter = -1;
                            break;
                        case 6:
                            GLoftLVNI.stopSound(0);
                            Unit.showDialog(GLoftLVNI.decodeString(42), 40);
                            drawNotice(canvasGraphics);
                            break;
                        default:
                            break;
                    }
                }
                drawBlinkingPrompt();
                return;
            case 6: {
                // Any exception in a loading step is dropped. frameCounter still advances, so the
                // step is not retried.
                try {
                    canvasGraphics.setClip(0, 0, 240, 320);
                    if (frameCounter == 0) {
                        GLoftLVNI.loadStringTable(1, MapRenderer.pendingReload ? -1 : 3);
                    }
                    if (resumeFlag || frameCounter == 0) {
                        canvasGraphics.setClip(0, 0, 240, 320);
                        canvasGraphics.setColor(0);
                        canvasGraphics.fillRect(0, 0, 240, 320);
                        if (frameCounter == 0) {
                            // One of the strings 867 to 889 is chosen at random and wrapped to 164
                            // pixels.
                            messageText = Unit.wrapText(GLoftLVNI.decodeString(GLoftLVNI.randomRange(867, 889)), 164);
                            if (currentLabel == null) {
                                currentLabel = GLoftLVNI.decodeString(711);
                            }
                        }
                        textRenderer.drawText(canvasGraphics, messageText, 240 / 2, 182, 3, 0);
                        textRenderer.drawText(canvasGraphics, currentLabel, 240 / 2, 305, 17, 3);
                    }
                    if (frameCounter == 2) {
                        MapRenderer.cameraX = 0;
                        sprites = new SpriteNode[64];
                        altPlayers = new SpriteNode[1];
                        units = new Unit[64];
                    }
                    if (frameCounter == 4) {
                        MapRenderer.cameraX = 262;
                        MapRenderer.imageHeight = 262;
                    }
                    if (frameCounter == 5) {
                        spriteCount = -1;
                        currentPage = -1;
                        resetState();
                        Unit.resetSlots();
                        MapRenderer.loadData();
                        MapRenderer.loadUnitRecords();
                        MapRenderer.loadIndexTable();
                        MapRenderer.loadTileData();
                        Unit.clearHighlights();
                        Unit.resetBonuses();
                        resetAll();
                        countCards();
                        Unit.clearCache();
                        for (int idx = 0; idx < Unit.partyIndices.length; idx++) {
                            Unit.partyIndices[idx] = 0;
                        }
                    }
                    if (frameCounter == 6) {
                        System.out.println("Character loading start = 0");
                        frameData = new byte[2][];
                        frameCounts = new byte[2][];
                        // Layer slots 8 and 10 go to indexes 0 and 1. Each layer's image is at its
                        // slot and its frame data at slot + 1.
                        for (int slot = 8; slot <= 10; slot += 2) {
                            int idx = (slot - 8) / 2;
                            loadLayer(slot + 0, layers, idx, false, false, -1, false);
                            frameData[idx] = GLoftLVNI.readEntry(slot + 1);
                            frameCounts[idx] = new byte[6];
                            // Counts how many frames carry each value, ignoring negative ones.
                            // Values must be below 6. Example: {0,0,2,-1} gives {2,0,1,0,0,0}.
                            for (int k = 0; k < frameData[idx].length; k++) {
                                byte value;
                                if ((value = frameData[idx][k]) >= 0) {
                                    frameCounts[idx][value]++;
                                }
                            }
                        }
                        Sprite layer;
                        // Runs only while layer 0 has 10 palettes. It then loads sheet 12 into a
                        // 74-slot table, and layer 1 shares the same array, so a change through
                        // one layer shows in both.
                        if ((layer = layers[0]).paletteCount == 10) {
                            layer.palettes = new int[74][];
                            MapRenderer.loadSpriteSheet(12, layer, false);
                            layer.paletteCount = 74;
                            layers[1].palettes = layers[0].palettes;
                            layers[1].paletteCount = 74;
                        }
                        GLoftLVNI.closeResource();
                        Unit.setCachedFlags(false);
                        units[0] = new Unit(-1, 0, 0, false, false);
                        GLoftLVNI.closeResource();
                    }
                    if (frameCounter == 7) {
                        MapRenderer.updateSpawns(false);
                        MapRenderer.config = new byte[16];
                        byte[] bb = GLoftLVNI.readEntry(6);
                        // Flags are copied from signed bytes, so each starts in -128..127.
                        MapRenderer.scriptFlags = new short[bb.length];
                        for (int idx = 0; idx < MapRenderer.scriptFlags.length; idx++) {
                            MapRenderer.scriptFlags[idx] = (short) bb[idx];
                        }
                        initEvents();
                        GLoftLVNI.closeResource();
                    }
                    if (frameCounter == 8) {
                        MapRenderer.resetLevelState();
                        MapRenderer.initView(true);
                    }
                    if (frameCounter == 9) {
                        if (MapRenderer.pendingReload) {
                            screenState = 7;
                            updateStep(false, false, false);
                            levelTimer = 22;
                            currentScript = 0;
                            pendingPhaseState = -1;
                        } else if (musicOn && inputStates[13] == 0) {
                            exitRequested = false;
                            screenState = 18;
                        }
                    }
                } catch (Exception ignored) {
                }
                int end;
                // A reload runs 24 progress steps and a new game runs 9. The step count is also
                // the frame at which drawMessage finishes.
                if (MapRenderer.pendingReload) {
                    drawMessage(canvasGraphics, frameCounter, 24, screenState != 6, frameCounter == 24);
                    end = 24;
                } else {
                    drawMessage(canvasGraphics, frameCounter, 9, frameCounter == 9, frameCounter == 9);
                    end = 9;
                }
                if (frameCounter < end) {
                    frameCounter++;
                    return;
                }
                break;
            }
            case 7: {
                SpriteNode node = sprites[0];
                Unit unit = units[0];
                // The game clock and cooldown only run in phases 0, 5, 16 and 104, and only when
                // nothing is busy and counters[3] is 0. Menus and dialogs stop time.
                if ((levelTimer == 0 || levelTimer == 5 || levelTimer == 16 || levelTimer == 104) && !busy
                        && counters[3] == 0) {
                    // Advances the game clock by frameDelta scaled by delayTicks2 as a percentage.
                    // Example: a 50 ms frame at 100 adds 50. At the 8000 set in phase 103 it adds
                    // 4000, so the 480000 target set there is reached after 6000 ms of frames.
                    long step = frameDelta * MapRenderer.delayTicks2 / 100L;
                    MapRenderer.rawFlagAcc += step;
                    if (selectedSlot != -1) {
                        if (cooldownMs > 0L) {
                            cooldownMs -= step;
                        }
                        if (cooldownMs < 0L) {
                            cooldownMs = 0L;
                        }
                    }
                    // Phases 5 and 104 run toward bestScoreLimit. Capping the clock there means a
                    // large frame step cannot overshoot the target time.
                    if ((levelTimer == 5 || levelTimer == 104) && MapRenderer.rawFlagAcc > MapRenderer.bestScoreLimit) {
                        MapRenderer.rawFlagAcc = MapRenderer.bestScoreLimit;
                    }
                    unit.updateState();
                    Unit.updateAll(false);
                }
                updateCooldowns();
                MapRenderer.tick();
                switch (levelTimer) {
                    case 0:
                        if (selectedSlot == currentPage && cooldownMs == 0L) {
                            // The bonus is paid once the slot's location is the current one and
                            // its cooldown has run out. Clearing selectedSlot stops the cooldown
                            // counting.
                            selectedSlot = -1;
                            awardBonus(bonusPoints);
                        }
                        Unit.idleTimer += frameDelta;
                        if (!busy) {
                            tickUnitsState();
                            Unit.updateControl();
                            if (advanceNow) {
                                lives = 0;
                                if (MapRenderer.pendingSelect >= 0) {
                                    Unit target = units[MapRenderer.pendingSelect];
                                    runActor(6, MapRenderer.pendingSelect, 0);
                                    short flag;
                                    // scriptFlags[25] holds the party member index set on the team
                                    // screen (line 2329), and [24] the location it was sent to.
                                    // Touching that unit anywhere other than that location shows
                                    // hint 668 instead of interacting.
                                    if ((flag = MapRenderer.scriptFlags[25]) > 0 && target.attributes[6] == flag
                                            && MapRenderer.scriptFlags[24] != currentPage) {
                                        Unit.showHint(668);
                                        Unit.returnRequested = true;
                                    } else if (!gameActionKey) {
                                        // attributes[7] of -1 means unset. The sprite's current
                                        // frame is stored there once.
                                        if (target.attributes[7] == -1) {
                                            target.attributes[7] = (byte) sprites[target.attributes[5]].frameIndex;
                                        }
                                        Unit.updateUnit(MapRenderer.pendingSelect);
                                        if (!Unit.returnRequested) {
                                            MapRenderer.drawSprites(canvasGraphics, true);
                                        }
                                    }
                                } else if (MapRenderer.focusedActor >= 0) {
                                    runActor(7, MapRenderer.focusedActor, 0);
                                    if (!gameActionKey) {
                                        MapRenderer.updateActorSprite(MapRenderer.focusedActor);
                                        if (MapRenderer.hintCount > 0) {
                                            MapRenderer.drawPanelEffect(canvasGraphics, 3);
                                        }
                                    }
                                } else if (MapRenderer.lastHitUnit >= 0) {
                                    handleCommand(9, currentPage);
                                    short hit;
                                    // unitTable column 5: 0 or above offers a two-entry list
                                    // (location 188 + value, then 478) in phase 24, -2 does
                                    // nothing, and any other negative value opens the world map.
                                    if ((hit = MapRenderer.unitTable[MapRenderer.lastHitUnit][5]) >= 0) {
                                        initMenuList(2, 0, true);
                                        historyX[0] = 188 + hit;
                                        historyX[1] = 478;
                                    } else if (hit != -2) {
                                        frameCounter = -1;
                                        screenState = 15;
                                        break;
                                    }
                                    if (hit >= 0) {
                                        frameCounter = 0;
                                        lifeCounters[2] = 479;
                                        lifeCounters[3] = 669;
                                        lifeCounters[5] = 23;
                                        pendingPhaseState = 24;
                                    }
                                }
                            }
                        }
                        if (handlePhoneMode()) {
                            break;
                        }
                        updatePlayerAction();
                        if (pendingPhaseState == -1) {
                            // Modes above 6 drop any selection. Ordinary modes retarget from the
                            // player's position each frame.
                            if (Unit.mode > 6) {
                                MapRenderer.pendingSelect = -1;
                                MapRenderer.focusedActor = -1;
                            } else {
                                int hx = unit.position[0];
                                int hy = unit.position[1];
                                if (MapRenderer.findNearestTarget(hx, hy)) {
                                    handleCommand(1, MapRenderer.lastHitUnit);
                                } else {
                                    MapRenderer.pickTarget(hx, hy);
                                }
                            }
                        }
                        // Queued messages interrupt play only after the phase's first tick and
                        // while the map is not busy.
                        if (stateTicks > 0 && !MapRenderer.busy && Unit.messageQueue.size() > 0) {
                            pendingPhaseState = 15;
                        } else if (Unit.activeMessage != null) {
                            frameCounter = 0;
                            pendingPhaseState = 33;
                        }
                        if (levelTimer == 0 && pendingPhaseState == -1) {
                            // tile flag 0x1000 switches the player into mode 85
                            if ((MapRenderer.getTile(unit.position[0], unit.position[1]) & 0x1000) != 0) {
                                // Only ordinary modes (6 or below) are saved, so leaving the
                                // flagged tile restores the last ordinary mode rather than 85.
                                if (Unit.mode <= 6) {
                                    Unit.savedMode = Unit.mode;
                                }
                                Unit.mode = 85;
                            } else {
                                Unit.mode = Unit.savedMode;
                            }
                        }
                        if (pendingRenewal) {
                            pendingPhaseState = 98;
                            pendingRenewal = false;
                            break;
                        }
                        if (pendingEventTrigger && tickCount != 0 && stateTicks > 0 && !resumeFlag && !gameActionKey
                                && !busy) {
                            pendingPhaseState = 76;
                            pendingEventTrigger = false;
                        }
                        break;
                    case 2: {
                        if (stateTicks == 0) {
                            MapRenderer.refreshHud(canvasGraphics, false, true);
                        }
                        if (MapRenderer.isReady(false, false)) {
                            if (MapRenderer.getPrice() > unit.stats[42]) {
                                Unit.queueMessage(GLoftLVNI.decodeString(538));
                                pendingPhaseState = 0;
                                break;
                            }
                            int actionId = MapRenderer.actionIds[cursorIndex];
                            int actionInfo = MapRenderer.getActionInfo(actionId, 5);
                            int slot = MapRenderer.getActionParam(actionInfo, -1);
                            int duration = MapRenderer.getActionParam(actionInfo, 4);
                            long lastUse = MapRenderer.lastUseTimes[slot];
                            // The `* 60 * 1000 / 60` makes one unit of duration equal 1000 clock
                            // units. Example: duration 5 gives 5000.
                            long readyAt = lastUse + duration * 60L * 1000L / 60L;
                            // The action is refused only when it has a duration, has been used
                            // before (lastUse non-zero), and at least 1000 clock units remain.
                            // Less than 1000 left counts as ready.
                            if (duration != 0 && lastUse != 0L && readyAt - MapRenderer.rawFlagAcc >= 1000L) {
                                if (actionInfo == 1 && MapRenderer.config[0] == 1) {
                                    MapRenderer.runAction(actionId, false);
                                    break;
                                }
                                // Remaining time in whole seconds, shown as minutes:seconds with
                                // the seconds padded to two digits. Example: 125000 units
                                // remaining gives 125, shown as "2:05".
                                long remainingSecs = (readyAt - MapRenderer.rawFlagAcc) / 1000L * 60L / 60L;
                                long secs = remainingSecs % 60L;
                                String pad = "";
                                if (secs < 10L) {
                                    pad = "0";
                                }
                                String secsText = pad + secs;
                                Unit.queueMessage(GLoftLVNI.decodeString(1137) + remainingSecs / 60L + ":" + secsText
                                        + GLoftLVNI.decodeString(1138));
                                Unit.returnRequested = true;
                                pendingPhaseState = 0;
                                break;
                            }
                            MapRenderer.runAction(actionId, true);
                        }
                        break;
                    }
                    case 3:
                    case 4:
                    case 14:
                        if (levelTimer == 14) {
                            // menuPath is indexed by menu depth in lives, so this submenu needs
                            // lives of at least 2.
                            int group = menuPath[lives - 2];
                            int option = menuPath[lives - 1];
                            int count;
                            if (group == 0 && (option == 0 || option == 1)) {
                                count = 4;
                            } else if (group == 1 && option == 1) {
                                count = Unit.jobCount();
                            } else {
                                count = MapRenderer.menuTable[MapRenderer.menuIndex(menuPath[lives - 2],
                                        menuPath[lives - 1]) + 5] & 0xff;
                            }
                            if (inputStates[1] < 0) {
                                cursorIndex--;
                                if (cursorIndex < 0) {
                                    cursorIndex += count;
                                }
                            } else if (inputStates[2] < 0) {
                                if (++cursorIndex >= count) {
                                    cursorIndex = 0;
                                }
                            } else if (inputStates[13] >= 0 && inputStates[6] >= 0) {
                                if (advanceNow || inputStates[14] < 0) {
                                    GLoftLVNI.playEffect(35);
                                    if (group == 0 && (option == 0 || option == 1)) {
                                        short choice = MapRenderer.choiceTable[cursorIndex];
                                        // choiceTable holds four choices followed by four 1-based
                                        // cursor targets. Example: cursor 2 applies choiceTable[2]
                                        // and moves the cursor to choiceTable[6] - 1.
                                        cursorIndex = MapRenderer.choiceTable[4 + cursorIndex] - 1;
                                        MapRenderer.applyChoice(choice);
                                    }
                                    if (group == 1 && option == 1) {
                                        // Jobs that need confirmation open a message box and go to
                                        // phase 102. The early return skips the HUD refresh below.
                                        cursorIndex = MapRenderer.jobList[cursorIndex];
                                        if (Unit.needsConfirm(cursorIndex)) {
                                            menuPath[lives] = cursorIndex;
                                            showMessageBox(GLoftLVNI.decodeString(1131) + Unit.jobName(cursorIndex) + " "
                                                    + GLoftLVNI.decodeString(227 + Unit.jobType(cursorIndex))
                                                    + GLoftLVNI.decodeString(1132), 158, null, -1, false, false);
                                            pendingPhaseState = 102;
                                            return;
                                        }
                                    }
                                    menuPath[lives] = cursorIndex;
                                    MapRenderer.drawSprites(canvasGraphics, false);
                                    canvasGraphics.setColor(0);
                                    canvasGraphics.fillRect(0, 278, 240, 42);
                                }
                            } else {
                                GLoftLVNI.playEffect(34);
                                lives--;
                                MapRenderer.drawPanelEffect(canvasGraphics, 4);
                            }
                        } else if (stateTicks >= 3) {
                            if (inputStates[3] < 0 && cursorCount >= 2) {
                                if (cursorIndex != 1) {
                                    cursorMoved = true;
                                    cursorIndex = 1;
                                }
                            } else if (inputStates[4] < 0 && cursorCount >= 3) {
                                if (cursorIndex != 2) {
                                    cursorIndex = 2;
                                    cursorMoved = true;
                                }
                            } else if (inputStates[1] < 0) {
                                if (cursorIndex != 0) {
                                    cursorIndex = 0;
                                    cursorMoved = true;
                                }
                            } else if (inputStates[2] < 0 && cursorCount >= 4) {
                                if (cursorIndex != 3) {
                                    cursorIndex = 3;
                                    cursorMoved = true;
                                }
                            } else if (!advanceNow && inputStates[14] >= 0) {
                                if (inputStates[13] < 0 || inputStates[6] < 0 || gameActionKey) {
                                    GLoftLVNI.playEffect(34);
                                    // Back from menu 3 returns straight to play. Deeper menus step
                                    // one level up through lives, and at depth 0 they go to phase
                                    // 13.
                                    if (levelTimer == 3) {
                                        levelTimer = 0;
                                        resumeFlag = true;
                                    } else if (lives <= 0) {
                                        pendingPhaseState = 13;
                                    } else {
                                        lives--;
                                        MapRenderer.drawPanelEffect(canvasGraphics, 4);
                                    }
                                }
                            } else {
                                GLoftLVNI.playEffect(35);
                                // Phase 18 reads frameCounter to know which menu it came from.
                                frameCounter = levelTimer;
                                pendingPhaseState = 18;
                            }
                        }
                        if (stateTicks == 0) {
                            MapRenderer.refreshHud(canvasGraphics, false, true);
                        }
                        Unit.idleTimer = 0L;
                        break;
                    case 5:
                        if (stateTicks == 0) {
                            MapRenderer.refreshHud(canvasGraphics, false, true);
                        }
                        MapRenderer.updateRest();
                        break;
                    case 8:
                        if (MapRenderer.isReady(false, false)) {
                            MapRenderer.drawPanelEffect(canvasGraphics, 4);
                        }
                        break;
                    case 9: {
                        int offset = Unit.eventOffset(MapRenderer.cellX, MapRenderer.cellY);
                        byte effect = Unit.eventData[offset + 8];
                        if (MapRenderer.arrivedX && MapRenderer.arrivedY) {
                            // Event record fields relative to offset: +5 animation, +6 duration,
                            // +7 signed delay, +8 effect/result, +10 effect list.
                            MapRenderer.eventDuration = Unit.eventData[offset + 6] & 0xff;
                            MapRenderer.eventDelay = (byte) (Unit.eventData[offset + 7] & 0xff);
                            // A negative delay byte means a wait instead. Example: byte 0xFD reads
                            // as -3, giving wait 3 and delay 0.
                            if (MapRenderer.eventDelay < 0) {
                                MapRenderer.eventWait = (byte) -MapRenderer.eventDelay;
                                MapRenderer.eventDelay = 0;
                            }
                            MapRenderer.eventAnim = Unit.eventData[offset + 5] & 0xff;
                            if (MapRenderer.eventWait == 0) {
                                node.currentAnim = -1;
                                node.setAnim(MapRenderer.eventAnim);
                            }
                            if (MapRenderer.eventBonus) {
                                Unit.addItem(13, 1);
                                MapRenderer.eventBonus = false;
                            }
                            MapRenderer.arrivedX = false;
                            MapRenderer.arrivedY = false;
                            MapRenderer.moveStep();
                            if (effect > 0) {
                                Unit.effectTarget = -1;
                                Unit.startEffect(true, 76, false);
                            }
                            pendingPhaseState = 10;
                            break;
                        }
                        MapRenderer.moveStep();
                        break;
                    }
                    case 10:
                        if (MapRenderer.arrivedX && MapRenderer.arrivedY) {
                            Unit.stopEffect(false, 76);
                            runActor(5, MapRenderer.pendingSelect, 0);
                            effectFrames = 5;
                            pendingPhaseState = 12;
                            break;
                        }
                        MapRenderer.moveStep();
                        break;
                    case 11:
                        // The first confirm while text is scrolling jumps to its end. scrollPos
                        // counts two steps per character, so 20 characters end at 40. A second
                        // confirm goes on to phase 12.
                        if (advanceNow) {
                            pendingPhaseState = 12;
                            if (Unit.scrollText != null) {
                                int limit = Unit.scrollText.length() << 1;
                                if (Unit.scrollPos < limit) {
                                    Unit.scrollPos = limit;
                                    pendingPhaseState = 11;
                                }
                            }
                            if (pendingPhaseState == 12) {
                                Unit.scrollPos = 0;
                                Unit.scrollText = null;
                            }
                        }
                        break;
                    case 12: {
                        Unit.selectedAction = null;
                        Unit target = units[MapRenderer.pendingSelect];
                        int offset = Unit.eventOffset(MapRenderer.cellX, MapRenderer.cellY);
                        MapRenderer.applyEventEffects(unit, Unit.eventData, offset + 10, false, false);
                        eventResult = Unit.eventData[offset + 8];
                        target.addStat(48, eventResult);
                        if (eventResult != 0) {
                            vibrate(1000);
                        }
                        cursorIndex = cursorCount - 1;
                        Unit.scrollPos = 0;
                        // On a negative result in these menu paths, item 13 is granted with chance
                        // stats[38] - 20 percent, but never below 10. Example: stats[38] of 25
                        // gives 10, and 50 gives 30. Nothing is granted while scriptFlags[31] is
                        // set.
                        if (eventResult < 0 && (menuPath[0] == 2 && menuPath[1] == 2 && eventLevel >= 2
                                || menuPath[0] == 3 && menuPath[1] == 0)) {
                            int roll = GLoftLVNI.randomRange(0, 100);
                            int chance;
                            if ((chance = units[0].stats[38] - 20) < 10) {
                                chance = 10;
                            }
                            if (MapRenderer.scriptFlags[31] == 0 && chance > 0 && roll <= chance) {
                                Unit.grantItem(13, 1);
                            }
                        }
                        if (menuPath[0] == 1 && menuPath[1] == 1) {
                            Unit.startJob(menuPath[2]);
                        }
                        pendingPhaseState = 7;
                        break;
                    }
                    case 13: {
                        Unit target = units[MapRenderer.pendingSelect];
                        Unit.lastUnit = MapRenderer.pendingSelect;
                        node.setAnim(0);
                        MapRenderer.resetCursor();
                        Unit.selectedAction = null;
                        hudNodes[19].currentAnim = -1;
                        target.selected = false;
                        // The order matters here. A cancelled interaction (lives 0) returns to
                        // phase 0 first. Then pending travel, team view, queued messages and
                        // returnRequested are handled in that order.
                        if (lives <= 0) {
                            if (teamViewOpen) {
                                teamViewOpen = false;
                                MapRenderer.drawPanelEffect(canvasGraphics, 4);
                                break;
                            }
                            lives = 0;
                            pendingPhaseState = 0;
                            resumeFlag = true;
                            target.resetPose();
                            break;
                        }
                        if (MapRenderer.travelPending) {
                            enterLocation(22);
                            break;
                        }
                        Unit.finishInteraction(target);
                        lives = 0;
                        if (openTeamView) {
                            target.resetPose();
                            returnState = levelTimer;
                            screenState = 16;
                            levelTimer = 29;
                            openTeamView = false;
                            teamViewOpen = true;
                            Unit.returnRequested = false;
                            break;
                        }
                        if (Unit.messageQueue.size() > 0) {
                            pendingPhaseState = 15;
                            break;
                        }
                        if (Unit.returnRequested) {
                            target.resetPose();
                            pendingPhaseState = 0;
                            resumeFlag = true;
                            MapRenderer.pendingSelect = -1;
                            Unit.returnRequested = false;
                            break;
                        }
                        MapRenderer.drawPanelEffect(canvasGraphics, 4);
                        break;
                    }
                    case 15: {
                        int size = Unit.messageQueue.size();
                        // For the first 4 ticks a confirm only sets frameCounter to 255. That
                        // latch makes the next check remove the message even though the key press
                        // is already past.
                        if (stateTicks < 4 && size > 0) {
                            if (advanceNow) {
                                frameCounter = 255;
                            }
                            break;
                        }
                        // The head message is removed only on confirm or after the latch. An empty
                        // queue moves on at once.
                        if (size > 0 && !advanceNow && frameCounter != 255) {
                            break;
                        }
                        frameCounter = 0;
                        Unit.scrollPos = 0;
                        Unit.scrollText = null;
                        if (size > 0) {
                            Unit.messageQueue.removeElementAt(0);
                        }
                        if (openTeamAfterMessage) {
                            // A message can defer opening the team screen until it is dismissed.
                            // That screen then returns to phase 13.
                            openTeamAfterMessage = false;
                            screenState = 16;
                            levelTimer = 29;
                            returnState = 13;
                            Unit.returnRequested = true;
                            teamViewOpen = true;
                            pendingPhaseState = -1;
                            stateTicks = 0;
                            break;
                        }
                        pendingPhaseState = 0;
                        Unit.nextMessage(canvasGraphics);
                        if (pendingPhaseState == 0) {
                            MapRenderer.refreshHud(canvasGraphics, false, true);
                        }
                        break;
                    }
                    case 24:
                        handleMenuInput(true);
                        if (pendingPhaseState >= 0) {
                            MapRenderer.refreshHud(canvasGraphics, false, true);
                        }
                        break;
                    case 32: {
                        if (frameCounter < 0) {
                            resumeFlag = true;
                            if (gameActionKey) {
                                initMenuList(0, 0, true);
                            } else if (exitMode) {
                                initMenuList(3, 0, true);
                            } else if (MapRenderer.atHome) {
                                initMenuList(5, 0, true);
                            } else {
                                initMenuList(6, 0, true);
                            }
                            if (retreatFlag) {
                                lifeCounters[0] = lifeCounters[1] - 1;
                                retreatFlag = false;
                            }
                            lifeCounters[2] = 678;
                            lifeCounters[3] = 679;
                            lifeCounters[5] = 0;
                            if (!gameActionKey) {
                                if (exitMode) {
                                    historyX[0] = 789;
                                    historyX[1] = 683;
                                    historyX[2] = 684;
                                } else if (MapRenderer.atHome) {
                                    historyX[0] = 680;
                                    historyX[1] = 789;
                                    historyX[2] = 682;
                                    historyX[3] = 683;
                                    historyX[4] = 684;
                                } else {
                                    historyX[0] = 478;
                                    historyX[1] = 680;
                                    historyX[2] = 789;
                                    historyX[3] = 682;
                                    historyX[4] = 683;
                                    historyX[5] = 684;
                                }
                            }
                            frameCounter = 0;
                            MapRenderer.refreshHud(canvasGraphics, false, true);
                        }
                        handleMenuInput(false);
                        if (!advanceNow && inputStates[14] >= 0) {
                            if (inputStates[13] < 0) {
                                resumeFlag = true;
                                levelTimer = returnState;
                                returnState = -1;
                                resetInput();
                                MapRenderer.refreshHud(canvasGraphics, true, true);
                                if (pendingMusic > -1) {
                                    GLoftLVNI.playSound(pendingMusic, MapRenderer.musicLoops[pendingMusic]);
                                    pendingMusic = -1;
                                }
                            }
                            break;
                        }
                        // Normalises the position to one choice number per item across the three
                        // list layouts: 0=478, 1=680, 2=789, 3=682, 4=683, 5=684, and 6 or more
                        // resumes play. Example: at home the list starts at 680, so position 1
                        // (789) becomes 2. In exit mode the list is {789,683,684}, so position 0
                        // becomes 2 and position 2 becomes 5. With gameActionKey the list is empty
                        // and +6 always resumes.
                        int choice = lifeCounters[0];
                        if (gameActionKey) {
                            choice += 6;
                        }
                        if (exitMode) {
                            choice = choice == 0 ? 2 : choice + 3;
                        } else if (MapRenderer.atHome) {
                            choice++;
                        }
                        if (choice == 2) {
                            updateMenu(789, 1);
                            pendingPhaseState = 72;
                            break;
                        }
                        if (choice == 1) {
                            pendingPhaseState = 35;
                            returnToMenu = true;
                            break;
                        }
                        if (choice == 0) {
                            if (MapRenderer.scriptFlags[31] == 0) {
                                frameCounter = -1;
                                screenState = 15;
                                break;
                            }
                            Unit.showHint(812);
                            pendingPhaseState = 0;
                            break;
                        }
                        if (choice == 3) {
                            screenState = 23;
                            break;
                        }
                        if (choice == 4) {
                            saveOnExit = true;
                            pendingPhaseState = 74;
                            break;
                        }
                        if (choice == 5) {
                            saveOnExit = false;
                            pendingPhaseState = 74;
                            break;
                        }
                        resumeFlag = true;
                        levelTimer = returnState;
                        returnState = -1;
                        resetInput();
                        MapRenderer.refreshHud(canvasGraphics, true, true);
                        if (pendingMusic > -1) {
                            GLoftLVNI.playSound(pendingMusic, MapRenderer.musicLoops[pendingMusic]);
                            pendingMusic = -1;
                        }
                        break;
                    }
                    case 35:
                        if (stateTicks == 0) {
                            int left = 0;
                            int top = 0;
                            canvasGraphics.setColor(16777215);
                            canvasGraphics.fillRect(0, 138, 240, 39);
                            canvasGraphics.setColor(8871679);
                            canvasGraphics.fillRect(0, 139, 240, 4);
                            canvasGraphics.setColor(3913727);
                            canvasGraphics.fillRect(0, 172, 240, 4);
                            canvasGraphics.setColor(0);
                            canvasGraphics.drawLine(0, 138, 240, 138);
                            canvasGraphics.drawLine(0, 143, 240, 143);
                            canvasGraphics.drawLine(0, 171, 240, 171);
                            canvasGraphics.drawLine(0, 176, 240, 176);
                            textRenderer.drawText(canvasGraphics, GLoftLVNI.decodeString(716), 120, 152, 17, 1);
                            MapRenderer.refreshHud(canvasGraphics, false, true);
                            break;
                        }
                        // The save step runs a frame after the banner is drawn, so the banner is
                        // already on screen while updateStep runs.
                        if (stateTicks == 1) {
                            updateStep(true, false, false);
                            break;
                        }
                        if (stateTicks == 2) {
                            showMessageBox(GLoftLVNI.decodeString(815), 158, null, -1, false, true);
                            break;
                        }
                        if (advanceNow) {
                            if (returnToMenu) {
                                returnToMenu = false;
                                pendingPhaseState = 32;
                            } else {
                                pendingPhaseState = 0;
                            }
                            resumeFlag = true;
                        }
                        break;
                    default:
                        break;
                }
                if (screenState != 7) {
                    return;
                }
                // The camera follows units[anim] except during travel (22), the event walk and
                // result phases (9 to 14) and phase 7.
                if (levelTimer != 22 && (levelTimer < 9 || levelTimer > 14) && levelTimer != 7 && anim >= 0) {
                    if (followUnit) {
                        focusUnit(units[anim]);
                        if (gameActionKey) {
                            if (levelTimer != 32 && pendingPhaseState != 32) {
                                pendingPhaseState = 16;
                            }
                        } else if (resumeState == -1) {
                            pendingPhaseState = 0;
                            resumeState = -1;
                        } else {
                            pendingPhaseState = resumeState;
                        }
                    } else {
                        centerOnUnit(units[anim]);
                    }
                }
                boolean firstTick = stateTicks == 0;
                boolean redraw = false;
                boolean overlay = levelTimer == 35 && !resumeFlag || levelTimer == 22 || levelTimer == 19
                        || levelTimer == 75;
                // The map is redrawn on every frame except in overlay phases and full-screen
                // menus. Phases 11, 15, 18, 32, 24, 89, 97, 72, 74 and 81 redraw it only on their
                // first tick.
                if (!overlay && levelTimer != 13 && levelTimer != 33 && levelTimer != 3 && levelTimer != 4
                        && levelTimer != 14 && levelTimer != 87 && (!hideMap || !gameActionKey) && (firstTick
                        || levelTimer != 11 && levelTimer != 15 && levelTimer != 18 && levelTimer != 32
                        && levelTimer != 24 && levelTimer != 89 && levelTimer != 97 && levelTimer != 72
                        && levelTimer != 74 && levelTimer != 81)) {
                    redraw = true;
                }
                if (levelTimer == 15 && pendingPhaseState == 15) {
                    redraw = true;
                }
                // After a resume the screen is cleared to black first, since the map redraw alone
                // may not cover it.
                if (redraw || resumeFlag && !overlay) {
                    if (resumeFlag) {
                        canvasGraphics.setColor(0);
                        canvasGraphics.fillRect(0, 0, 240, 320);
                    }
                    if (!hideMap) {
                        MapRenderer.beginFrame();
                        MapRenderer.drawScene(canvasGraphics);
                        MapRenderer.endFrame();
                    }
                }
                switch (levelTimer) {
                    case 0:
                        // Notice stages are 0 none, 1 waiting and 2 shown. A waiting notice is
                        // shown only once the message queue is empty, and phase 106 closes it.
                        if (firstNoticeStage == 1 && Unit.messageQueue.size() == 0) {
                            firstNoticeStage = 2;
                            showNotice(749, GLoftLVNI.decodeString(1217), null, 0);
                            pendingPhaseState = 106;
                        }
                        if (secondNoticeStage == 1 && Unit.messageQueue.size() == 0) {
                            secondNoticeStage = 2;
                            showNotice(749, GLoftLVNI.decodeString(1218), null, 0);
                            pendingPhaseState = 106;
                        }
                        if (startTimedEvent && Unit.messageQueue.size() == 0) {
                            startTimedEvent = false;
                            pendingPhaseState = 103;
                        }
                        if (exitMode) {
                            exitMode = false;
                        }
                        if (Unit.pendingCheck) {
                            Unit.pendingCheck = false;
                            if (units[0].canReceive()) {
                                Unit.addEvent(38, 5, -1, -1, -1, -1);
                            }
                        }
                        if (MapRenderer.stateDirty) {
                            MapRenderer.refreshState(true);
                        }
                        // On arrival, a location different from the one stored in scriptFlags[27]
                        // can offer its event. The cost is passed through textParam, and whether
                        // the player can pay decides which text is shown.
                        if (MapRenderer.arrivalPending && Unit.messageQueue.size() == 0) {
                            MapRenderer.arrivalPending = false;
                            if (currentPage != MapRenderer.scriptFlags[27]) {
                                MapRenderer.loadLocationEvent(currentPage);
                                if (MapRenderer.eventSlot != -1
                                        && currentPage == MapRenderer.eventLocations[MapRenderer.eventSlot]) {
                                    if (MapRenderer.eventCosts[MapRenderer.eventSlot] <= units[0].stats[42]) {
                                        GLoftLVNI.textParam = String.valueOf(MapRenderer.eventCosts[MapRenderer.eventSlot]);
                                        showMessageBox(GLoftLVNI.decodeString(1113) + GLoftLVNI.decodeString(1150)
                                                + GLoftLVNI.decodeString(1114), 158, null, -1, false, false);
                                        noticeResult = 1;
                                    } else {
                                        GLoftLVNI.textParam = String.valueOf(MapRenderer.eventCosts[MapRenderer.eventSlot]);
                                        showMessageBox(GLoftLVNI.decodeString(1115) + GLoftLVNI.decodeString(1150)
                                                + GLoftLVNI.decodeString(1116), 158, null, -1, false, false);
                                        noticeResult = 1;
                                    }
                                    pendingPhaseState = 105;
                                }
                            }
                        }
                        if (MapRenderer.lastHitUnit >= 0) {
                            MapRenderer.drawPopup(canvasGraphics, null, false, true, false, null);
                        }
                        break;
                    case 3:
                    case 4:
                        if (pendingPhaseState < 0) {
                            MapRenderer.drawMenuPanel(canvasGraphics, levelTimer);
                        }
                        break;
                    case 6:
                        if (stateTicks > 10) {
                            pendingPhaseState = 7;
                        }
                        break;
                    case 7:
                        MapRenderer.drawInfo(canvasGraphics);
                        break;
                    case 14:
                        if (pendingPhaseState < 0) {
                            MapRenderer.drawSubMenu(canvasGraphics, false);
                        }
                        break;
                    case 16:
                        drawEventScreen();
                        break;
                    case 18:
                        canvasGraphics.setClip(0, 38, 240, 240);
                        MapRenderer.drawMenuPanel(canvasGraphics, frameCounter);
                        // The selection is acted on only after the panel animation in hudNodes[4]
                        // has finished.
                        if (hudNodes[4].isFinished()) {
                            if (frameCounter == 3) {
                                int left = 0;
                                int top = 0;
                                MapRenderer.isReady(true, false);
                                break;
                            }
                            // menuPath has three entries, so depth stops growing at 3.
                            if (lives < 3) {
                                menuPath[lives++] = cursorIndex;
                                MapRenderer.drawPanelEffect(canvasGraphics, 4);
                            }
                        }
                        break;
                    case 19: {
                        canvasGraphics.setClip(0, 0, 240, 320);
                        if (stateTicks == 0) {
                            GLoftLVNI.playEffect(19);
                        }
                        int left = 0;
                        int top = 0;
                        pendingPhaseState = -1;
                        canvasGraphics.setColor(-15850905);
                        canvasGraphics.fillRect(0, 0, 240, 320);
                        if (messagePortrait == null) {
                            messagePortrait = sprites[0];
                        }
                        if (messageLine == null) {
                            messageLine = (String) Unit.messageQueue.elementAt(0);
                            // The first character of the queued string is dropped before it is
                            // wrapped to 196 pixels.
                            messageLine = messageLine.substring(1, messageLine.length());
                            messageLine = Unit.wrapText(messageLine, 196);
                        }
                        canvasGraphics.setClip(0, 38, 240, 240);
                        hudNodes[8].drawAt(canvasGraphics, 120, 160, 51);
                        hudNodes[7].drawAt(canvasGraphics, 120, 160, 0);
                        hudNodes[7].nextFrame();
                        canvasGraphics.fillRect(120 - (hudNodes[26].getWidth() >> 1), 298, hudNodes[26].getWidth(), 22);
                        hudNodes[26].drawAt(canvasGraphics, 120, 309, 0);
                        hudNodes[26].nextFrame();
                        messagePortrait.draw(canvasGraphics);
                        messagePortrait.nextFrame();
                        boolean keyPressed = false;
                        for (int key = 0; key < inputStates.length; key++) {
                            if (inputStates[key] < 0) {
                                keyPressed = true;
                                break;
                            }
                        }
                        // Any key ends the overlay, but only from the fifth tick, so a key held
                        // from before does not skip it.
                        if (keyPressed && stateTicks >= 5) {
                            pendingPhaseState = 75;
                        }
                        break;
                    }
                    case 23: {
                        int selection = lifeCounters[0];
                        int location = historyX[selection] - 188;
                        if (selection == lifeCounters[1] - 1) {
                            pendingPhaseState = 0;
                            break;
                        }
                        if (selection == lifeCounters[1] - 2) {
                            frameCounter = -1;
                            screenState = 15;
                            break;
                        }
                        if ((Unit.unlockedLocations & 1L << location) == 0L) {
                            String hint;
                            if ((hint = GLoftLVNI.decodeString(539 + location)) != null) {
                                Unit.queueMessage(hint);
                            } else {
                                Unit.showHint(760);
                            }
                            pendingPhaseState = 0;
                            break;
                        }
                        if (requirements[location] != -1 && Unit.hasItem(requirements[location], null, false)) {
                            Unit.showHint(761 + requirementHints[location]);
                            pendingPhaseState = 0;
                            break;
                        }
                        currentPage = location;
                        pendingPhaseState = 20;
                        currentScript = 0;
                        break;
                    }
                    case 24:
                    case 32:
                        if (frameCounter >= 0) {
                            if (stateTicks == 0) {
                                MapRenderer.refreshHud(canvasGraphics, false, true);
                            }
                            drawMenuList(canvasGraphics, false, false);
                        }
                        break;
                    case 25:
                        if (lifeCounters[0] == 0) {
                            currentPage = historyX[2];
                            pendingPhaseState = 20;
                            currentScript = 0;
                            break;
                        }
                        pendingPhaseState = 0;
                        break;
                    case 33:
                        if (stateTicks == 0) {
                            MapRenderer.refreshHud(canvasGraphics, false, true);
                        }
                        drawNotice(canvasGraphics);
                        if (advanceNow) {
                            if (MapRenderer.pendingSelect != -1) {
                                units[MapRenderer.pendingSelect].selected = false;
                            }
                            pendingPhaseState = 0;
                            MapRenderer.refreshHud(canvasGraphics, false, true);
                        }
                        break;
                    case 72:
                        if (advanceNow) {
                            MapRenderer.drawScene(canvasGraphics);
                        }
                        if (updateMenu(789, 2)) {
                            pendingPhaseState = 32;
                            frameCounter = -1;
                        }
                        break;
                    case 74:
                        if (Unit.activeMessage == null) {
                            if (exitMode) {
                                Unit.showDialog(GLoftLVNI.decodeString(759), 200);
                            } else {
                                Unit.showDialog(GLoftLVNI.decodeString(758), 200);
                            }
                            frameCounter = 0;
                        }
                        drawNotice(canvasGraphics);
                        // frameCounter is the dialog's choice: 0 returns to the pause menu, and 1
                        // either exits at once (exit mode) or saves first through phase 83.
                        if (!advanceNow && inputStates[14] >= 0) {
                            if (inputStates[13] < 0) {
                                Unit.activeMessage = null;
                                pendingPhaseState = 32;
                                frameCounter = -1;
                                saveOnExit = false;
                            }
                            break;
                        }
                        Unit.activeMessage = null;
                        if (frameCounter == 0) {
                            pendingPhaseState = 32;
                            frameCounter = -1;
                            saveOnExit = false;
                            break;
                        }
                        if (frameCounter == 1) {
                            if (exitMode) {
                                pendingPhaseState = 82;
                                returnState = -1;
                                exitMode = false;
                                break;
                            }
                            pendingPhaseState = 83;
                        }
                        break;
                    case 75: {
                        messagePortrait = null;
                        messageLine = null;
                        sprites[0].setAnim(unit.attributes[16]);
                        if (Unit.messageQueue.size() > 0) {
                            Unit.messageQueue.removeElementAt(0);
                        }
                        unit.attributes[17] = 0;
                        // The follow-up phase comes from Unit.nextState, which is reset to 0
                        // below. A request for 15 becomes 0, and 20 starts travel directly by
                        // setting levelTimer 22.
                        pendingPhaseState = Unit.nextState;
                        Unit.nextMessage(canvasGraphics);
                        if (pendingPhaseState != 4) {
                            if (pendingPhaseState == 15) {
                                pendingPhaseState = 0;
                            } else if (pendingPhaseState != 20) {
                                pendingPhaseState = Unit.nextState;
                            }
                        }
                        if (gameActionKey) {
                            resumeEvent();
                            if (pendingPhaseState != 7) {
                                pendingPhaseState = 16;
                            }
                        }
                        if (pendingPhaseState == 20) {
                            currentScript = 0;
                            levelTimer = 22;
                            pendingPhaseState = -1;
                        } else if (pendingPhaseState != 4) {
                            MapRenderer.busy = true;
                            // Moves the map view target far outside any map before the busy
                            // blackout.
                            MapRenderer.x = -10000;
                            MapRenderer.y = -10000;
                        }
                        Unit.idleTimer = 0L;
                        // 0x3ff sets all ten redraw bits, forcing a full redraw on the next draw
                        // pass.
                        redrawMask |= 0x3ff;
                        Unit.nextState = 0;
                        break;
                    }
                    case 76:
                        pendingPhaseState = 35;
                        break;
                    case 82: {
                        // Without saveOnExit the application ends here. Otherwise it reloads
                        // through the loading state, with loadingDone skipping the splash and
                        // wait.
                        if (!saveOnExit) {
                            System.out.println("333333");
                            GLoftLVNI.instance.destroyApp(true);
                            break;
                        }
                        loadingDone = true;
                        loadingAbort = true;
                        screenState = 3;
                        MapRenderer.travelStep = 0;
                        MapRenderer.drawTravel(canvasGraphics, currentPage);
                        MapRenderer.resetTravel();
                        MapRenderer.releaseResources();
                        frameCounter = 0;
                        levelTimer = -1;
                        break;
                    }
                    case 83:
                        if (stateTicks < 2) {
                            int left = 0;
                            int top = 0;
                            canvasGraphics.setColor(16777215);
                            canvasGraphics.fillRect(0, 138, 240, 39);
                            canvasGraphics.setColor(8871679);
                            canvasGraphics.fillRect(0, 139, 240, 4);
                            canvasGraphics.setColor(3913727);
                            canvasGraphics.fillRect(0, 172, 240, 4);
                            canvasGraphics.setColor(0);
                            canvasGraphics.drawLine(0, 138, 240, 138);
                            canvasGraphics.drawLine(0, 143, 240, 143);
                            canvasGraphics.drawLine(0, 171, 240, 171);
                            canvasGraphics.drawLine(0, 176, 240, 176);
                            textRenderer.drawText(canvasGraphics, GLoftLVNI.decodeString(716), 120, 152, 17, 1);
                            MapRenderer.refreshHud(canvasGraphics, false, true);
                        }
                        if (stateTicks == 1) {
                            updateStep(true, false, false);
                        }
                        if (stateTicks == 2) {
                            showMessageBox(GLoftLVNI.decodeString(815), 158, null, -1, false, true);
                        }
                        if (stateTicks > 2 && advanceNow) {
                            pendingPhaseState = 82;
                        }
                        break;
                    case 85:
                    case 86:
                    case 87: {
                        int result = 0;
                        boolean done;
                        if (levelTimer == 85) {
                            done = updateScene85();
                        } else if (levelTimer == 86) {
                            done = updateScene86();
                        } else {
                            done = updateScene87();
                        }
                        if (done) {
                            canvasGraphics.setClip(0, 0, 240, 320);
                            if (gameActionKey) {
                                levelTimer = 16;
                                drawEventScreen();
                            } else {
                                levelTimer = 0;
                            }
                            pendingPhaseState = -1;
                            MapRenderer.busy = false;
                            redrawMask |= 0x3ff;
                        }
                        // Returning here skips the stateTicks increment and the pendingPhaseState
                        // switch at the end of the frame. While one of these scenes runs,
                        // stateTicks does not advance and pending requests are not applied, so a
                        // finished scene sets levelTimer itself, as the lines above do.
                        return;
                    }
                    case 88:
                        updateSubScreen();
                        drawSubScreen88(canvasGraphics);
                        break;
                    case 89:
                        updateSubScreen();
                        drawSubScreen89(canvasGraphics);
                        break;
                    case 90:
                        drawSubScreen90(canvasGraphics);
                        break;
                    case 91:
                        drawSubScreen91(canvasGraphics);
                        break;
                    case 92:
                        updateSubScreen92();
                        if (MapRenderer.lastHitUnit >= 0) {
                            MapRenderer.drawPopup(canvasGraphics, null, false, true, false, null);
                        }
                        break;
                    case 93:
                        drawSubScreen93(canvasGraphics);
                        break;
                    case 94:
                        drawSubScreen94(canvasGraphics);
                        break;
                    case 95:
                        drawSubScreen95(canvasGraphics);
                        break;
                    case 96:
                        updateSubScreen96();
                        break;
                    case 97:
                        updateSubScreen();
                        drawSubScreen97(canvasGraphics);
                        break;
                    case 98:
                        MapRenderer.loadLocationEvent(MapRenderer.scriptFlags[27]);
                        if (MapRenderer.eventSlot != -1) {
                            if (MapRenderer.eventCosts[MapRenderer.eventSlot] <= units[0].stats[42]) {
                                GLoftLVNI.textParam = String.valueOf(MapRenderer.eventCosts[MapRenderer.eventSlot]);
                                showMessageBox(GLoftLVNI.decodeString(1117) + GLoftLVNI.decodeString(1150)
                                        + GLoftLVNI.decodeString(1118), 158, null, -1, false, true);
                            } else {
                                showMessageBox(GLoftLVNI.decodeString(1119), 158, null, -1, false, false);
                                noticeResult = 1;
                            }
                            pendingPhaseState = 99;
                            break;
                        }
                        pendingPhaseState = 0;
                        break;
                    case 99:
                        // noticeResult 1 enters the target only while still at the stored
                        // location. Either way the stored location is reset to eventLocations[0].
                        if (messagePos == messageEnd) {
                            if (noticeResult == 1) {
                                if (currentPage == MapRenderer.scriptFlags[27]) {
                                    enterLocation(MapRenderer.eventTargets[MapRenderer.eventSlot]);
                                } else {
                                    pendingPhaseState = 0;
                                }
                                MapRenderer.scriptFlags[27] = (short) MapRenderer.eventLocations[0];
                                break;
                            }
                            addMoney(-MapRenderer.eventCosts[MapRenderer.eventSlot], false, false);
                            Unit.hudFlash = 7;
                            pendingPhaseState = 0;
                        }
                        break;
                    case 102: {
                        drawDialogText(canvasGraphics);
                        if (messagePos == messageEnd) {
                            if (dialogValue > 0) {
                                if (noticeResult == 0) {
                                    MapRenderer.drawSprites(canvasGraphics, false);
                                } else {
                                    lives--;
                                    MapRenderer.drawPanelEffect(canvasGraphics, 4);
                                    cursorIndex = 1;
                                }
                            } else {
                                pendingPhaseState = 4;
                            }
                            cursorMoved = true;
                        }
                        break;
                    }
                    case 103:
                        unit.setAction(13, -1, -1);
                        MapRenderer.delayTicks2 = 8000L;
                        MapRenderer.refreshHud(canvasGraphics, true, false);
                        // Starts a timed event lasting 480000 clock units, run at 80 times speed
                        // (delayTicks2 8000 against the normal 100).
                        MapRenderer.bestScoreLimit = MapRenderer.rawFlagAcc + 480000L;
                        pendingPhaseState = 104;
                        break;
                    case 104:
                        MapRenderer.refreshHud(canvasGraphics, true, false);
                        // The clock is capped at the limit (line 569), so this equality is reached
                        // exactly. Speed then returns to 100.
                        if (MapRenderer.rawFlagAcc >= MapRenderer.bestScoreLimit) {
                            MapRenderer.delayTicks2 = 100L;
                            unit.setAction(20, -1, -1);
                            Unit.addEvent(24, -70, 19, -25, 36, -15);
                            returnState = 0;
                        }
                        break;
                    case 105:
                        if (stateTicks == 0) {
                            unit.setAction(20, -1, -1);
                            MapRenderer.refreshHud(canvasGraphics, true, true);
                        }
                        // When the dialog ends, noticeResult 1 enters the event target. Otherwise
                        // the cost is charged, the location is stored as handled, and the reward
                        // event is queued.
                        if (messagePos == messageEnd) {
                            if (noticeResult == 1) {
                                enterLocation(MapRenderer.eventTargets[MapRenderer.eventSlot]);
                                break;
                            }
                            // The location is stored through a byte, so currentPage must lie in
                            // -128..127 to read back unchanged when compared on the next arrival.
                            MapRenderer.scriptFlags[27] = (short) (byte) currentPage;
                            addMoney(-MapRenderer.eventCosts[MapRenderer.eventSlot], false, false);
                            Unit.hudFlash = 7;
                            Unit.addEvent(36, MapRenderer.eventRewards[MapRenderer.eventSlot], -1, -1, -1, -1);
                            if (secondNoticeStage == 0) {
                                secondNoticeStage = 1;
                            }
                        }
                        break;
                    case 106: {
                        if (stateTicks == 0) {
                            MapRenderer.refreshHud(canvasGraphics, true, true);
                        }
                        drawDialogText(canvasGraphics);
                        if (messagePos == messageEnd) {
                            pendingPhaseState = 0;
                        }
                        break;
                    }
                    case 107:
                        if (stateTicks < 2) {
                            int left = 0;
                            int top = 0;
                            canvasGraphics.setColor(16777215);
                            canvasGraphics.fillRect(0, 138, 240, 39);
                            canvasGraphics.setColor(8871679);
                            canvasGraphics.fillRect(0, 139, 240, 4);
                            canvasGraphics.setColor(3913727);
                            canvasGraphics.fillRect(0, 172, 240, 4);
                            canvasGraphics.setColor(0);
                            canvasGraphics.drawLine(0, 138, 240, 138);
                            canvasGraphics.drawLine(0, 143, 240, 143);
                            canvasGraphics.drawLine(0, 171, 240, 171);
                            canvasGraphics.drawLine(0, 176, 240, 176);
                            textRenderer.drawText(canvasGraphics, GLoftLVNI.decodeString(716), 120, 152, 17, 1);
                            MapRenderer.refreshHud(canvasGraphics, false, true);
                        }
                        if (stateTicks == 1) {
                            updateStep(true, false, false);
                        }
                        if (stateTicks == 2) {
                            showMessageBox(GLoftLVNI.decodeString(815), 158, null, -1, false, true);
                        }
                        if (stateTicks > 2 && advanceNow) {
                            loadingDone = true;
                            LinkConfig.setLink("", GLoftLVNI.langIndex);
                            GLoftLVNI.stopSound(0);
                            if (!active) {
                                active = true;
                                initAudio(true);
                            }
                            // levelTimer -1 makes the link screen return through returnToMainMenu
                            // rather than to the main menu list.
                            levelTimer = -1;
                            screenState = 25;
                            MapRenderer.travelStep = 0;
                            MapRenderer.drawTravel(canvasGraphics, currentPage);
                            MapRenderer.resetTravel();
                            MapRenderer.releaseResources();
                            frameCounter = 0;
                            levelTimer = -1;
                        }
                        break;
                    default:
                        break;
                }
                // Phases 82 and 107 set levelTimer to -1 when leaving play. The rest of this frame
                // draws nothing.
                if (levelTimer == -1) {
                    return;
                }
                // While MapRenderer.busy is set, the play area (y 38 to 278) is blacked out each
                // frame. It is cleared once no phase change is pending.
                if (MapRenderer.busy && levelTimer != 22) {
                    canvasGraphics.setClip(0, 38, 240, 240);
                    canvasGraphics.setColor(0);
                    canvasGraphics.fillRect(0, 38, 240, 240);
                    if (pendingPhaseState == -1) {
                        MapRenderer.busy = false;
                    }
                } else if (levelTimer == 20) {
                    if (stateTicks == 0) {
                        canvasGraphics.setClip(0, 0, 240, 320);
                        hudNodes[5].sprite.drawFrame(canvasGraphics, 3, 0, hudNodes[5].posX >> 8,
                                hudNodes[5].posY >> 8, 0, 0, 0);
                    }
                    // currentScript accumulates frame time for the transition. A resume skips to
                    // the end.
                    if (!updateTransition(currentScript, 0) && !resumeFlag) {
                        currentScript += (int) frameDelta;
                    } else {
                        currentScript = 0;
                        pendingPhaseState = 22;
                    }
                } else if (levelTimer == 22) {
                    if (selectedSlot != -1) {
                        markCooldownLocation(selectedSlot);
                    }
                    if (currentScript == 0) {
                        MapRenderer.travelPath = null;
                        MapRenderer.travelStep = 0;
                        currentScript = 1;
                    } else if (currentScript == 1) {
                        MapRenderer.drawTravel(canvasGraphics, currentPage);
                    }
                } else if (levelTimer == 21) {
                    if (pendingPhaseState == -1) {
                        if (!updateTransition(currentScript, 1) && !resumeFlag) {
                            currentScript += (int) frameDelta;
                        } else {
                            // arrivalPending is picked up in phase 0 (line 1232) once the message
                            // queue is empty.
                            MapRenderer.arrivalPending = true;
                            pendingPhaseState = 0;
                            MapRenderer.refreshHud(canvasGraphics, true, true);
                            hudNodes[6].sprite.drawFrame(canvasGraphics, 4, 0, 219, 319, 0, 0, 0);
                        }
                    }
                } else if (levelTimer == 101) {
                    if (stateTicks == 0 || resumeFlag) {
                        MapRenderer.refreshHud(canvasGraphics, true, true);
                        drawWorld(canvasGraphics);
                    }
                    sprites[0].setAnim(0);
                    drawDialogText(canvasGraphics);
                    if (messagePos == messageEnd) {
                        if (Unit.followUpText != -1) {
                            showNotice(750, GLoftLVNI.decodeString(Unit.followUpText), null, -1);
                            Unit.followUpText = -1;
                            stateTicks = 0;
                        } else {
                            pendingPhaseState = 0;
                            MapRenderer.refreshHud(canvasGraphics, true, true);
                        }
                    }
                } else {
                    if (resumeFlag) {
                        redrawMask = 1023;
                    }
                    if (levelTimer == 0) {
                        drawIdleHints(canvasGraphics);
                    }
                    drawWorld(canvasGraphics);
                    drawActors(canvasGraphics);
                    drawEffects(canvasGraphics);
                    drawOverlays(canvasGraphics);
                    if (effectTick() && effectFrames > 0) {
                        effectFrames--;
                    }
                    if (levelTimer == 15) {
                        if (stateTicks == 0) {
                            MapRenderer.refreshHud(canvasGraphics, false, true);
                        }
                        Unit.drawMessageBox(canvasGraphics);
                    }
                    if (levelTimer != 19 && !gameActionKey) {
                        int phase = stateTicks % 10;
                        if (resumeFlag) {
                            MapRenderer.refreshHud(canvasGraphics, true, true);
                        }
                        // Flag bit 0x100 shows the alarm button. The sound and vibration repeat at
                        // most every 5000 ms. lastAlertTime is reset to 0 when the alarm is not
                        // shown, so the next alarm sounds at once.
                        boolean alarm = (Unit.flags & 0x100) == 256;
                        canvasGraphics.setClip(0, 0, 240, 320);
                        SpriteNode button = hudNodes[5];
                        SpriteNode buttonIcon = hudNodes[6];
                        if (alarm && (levelTimer == 0 || levelTimer == 16) && stateTicks != 0 && !resumeFlag
                                && pendingPhaseState <= 0) {
                            if (System.currentTimeMillis() > lastAlertTime + 5000L) {
                                lastAlertTime = System.currentTimeMillis();
                                GLoftLVNI.playEffect(22);
                                vibrate(1000);
                            }
                            canvasGraphics.setColor(0);
                            // The button box at (199, 293) with size 41×27 fills the screen's
                            // bottom-right corner: 199 + 41 = 240 and 293 + 27 = 320.
                            canvasGraphics.fillRect(199, 293, 41, 27);
                            button.setAnim(1);
                            button.sprite.drawFrame(canvasGraphics, 1, button.frame, 219, 319, 0, 0, 0);
                            buttonIcon.setAnim(5);
                            buttonIcon.sprite.drawFrame(canvasGraphics, 5, button.frame, 219, 319, 0, 0, 0);
                            button.nextFrame();
                        } else {
                            lastAlertTime = 0L;
                            if (levelTimer != 0
                                    && (levelTimer != 1 || resumeState == 92 || resumeState == 93 || resumeState == 95)) {
                                if (levelTimer != 89 && levelTimer != 97 && levelTimer != 88 && levelTimer != 3
                                        && levelTimer != 4 && levelTimer != 18 && levelTimer != 14 && levelTimer != 32
                                        && levelTimer != 72 && levelTimer != 74) {
                                    canvasGraphics.setColor(0);
                                    canvasGraphics.fillRect(199, 293, 41, 27);
                                }
                            } else if (button.currentAnim == 1 || stateTicks == 0) {
                                canvasGraphics.setColor(0);
                                canvasGraphics.fillRect(199, 293, 41, 27);
                                button.setAnim(0);
                                button.sprite.drawFrame(canvasGraphics, 0, 0, 219, 319, 0, 0, 0);
                                buttonIcon.setAnim(4);
                                buttonIcon.sprite.drawFrame(canvasGraphics, 4, 0, 219, 319, 0, 0, 0);
                            }
                        }
                        // The status bar redraws on even values of stateTicks % 10, and every
                        // frame after a resume.
                        if ((phase & 1) == 0 || resumeFlag) {
                            MapRenderer.drawStatusBar(canvasGraphics);
                        }
                        MapRenderer.resetCursor();
                        if (levelTimer != 1 && levelTimer != 89 && levelTimer != 97 || counters[0] < 0) {
                            if (phase != 0 && levelTimer != 5 && !resumeFlag) {
                                MapRenderer.drawTime(true);
                            } else if (pendingPhaseState < 0) {
                                if (levelTimer != 5 && !resumeFlag) {
                                    if (levelTimer != 88 && levelTimer != 97 && levelTimer != 89) {
                                        MapRenderer.drawTime(stateTicks % 40 != 0);
                                    }
                                } else {
                                    MapRenderer.drawTime(false);
                                }
                            }
                            if (levelTimer == 0 && messagePos == messageEnd && Unit.messageQueue.size() == 0) {
                                Unit.drawIndicator(canvasGraphics);
                            }
                        }
                        if (levelTimer == 11) {
                            if (Unit.hitCount > 0) {
                                Unit.drawBar(canvasGraphics, false, 103, false);
                                Unit.drawBar(canvasGraphics, true, 103, false);
                            } else {
                                Unit.drawBar(canvasGraphics, false, 195, false);
                            }
                            Unit.barTimer = 0L;
                        } else if (MapRenderer.pendingSelect != -1
                                && (levelTimer == 9 || levelTimer == 10 || levelTimer == 12 || levelTimer == 7)
                                || Unit.idleTimer != 0L && MapRenderer.pendingSelect != -1 && levelTimer != 14
                                && levelTimer != 15) {
                            if (levelTimer == 0 && hudNodes[2].currentAnim != 3 || levelTimer == 85 || levelTimer == 86
                                    || levelTimer == 88 || levelTimer == 89 || levelTimer == 97 || levelTimer == 94
                                    || levelTimer == 100 || levelTimer == 4 || levelTimer == 32 || levelTimer == 72
                                    || levelTimer == 74 || levelTimer == 35 || gameActionKey || busy) {
                                Unit.barTimer = 0L;
                            } else {
                                Unit.drawBar(canvasGraphics, false, 195, levelTimer == 0);
                            }
                        }
                        if (MapRenderer.focusedActor != -1 && levelTimer == 3) {
                            canvasGraphics.setClip(0, 38, 240, 240);
                            int duration;
                            if ((duration = MapRenderer.getActionParam(
                                    MapRenderer.getActionInfo(MapRenderer.actionIds[cursorIndex], 5), 2)) > 0) {
                                Unit.drawBox(canvasGraphics, 0, 41, 120, 21, 13092848, 16777215, 0);
                                textRenderer.drawText(canvasGraphics, MapRenderer.formatTime(duration * 60L, false), 3, 47,
                                        20, 1);
                            }
                            int price;
                            if ((price = MapRenderer.getPrice()) > 0) {
                                Unit.drawBox(canvasGraphics, 120, 41, 120, 21, 16768667, 16777215, 0);
                                textRenderer.drawText(canvasGraphics, GLoftLVNI.decodeString(739) + ": "
                                        + MapRenderer.formatMoney(price) + "$", 237, 47, 24, 1);
                            }
                        }
                    }
                }
                // End-of-frame phase switch. A phase requests the next one by setting
                // pendingPhaseState, and the request only takes effect here, so code later in the
                // same frame still sees the old levelTimer. A requested 0 is replaced by a waiting
                // returnState, which is then cleared. stateTicks restarts at 0, so every phase can
                // treat stateTicks == 0 as its first frame.
                if (screenState == 7) {
                    stateTicks++;
                    if (pendingPhaseState >= 0) {
                        if (returnState != -1 && pendingPhaseState == 0 && screenState == 7) {
                            levelTimer = returnState;
                            returnState = -1;
                        } else {
                            levelTimer = pendingPhaseState;
                        }
                        pendingPhaseState = -1;
                        stateTicks = 0;
                    }
                }
                break;
            }
            case 15: {
                SpriteNode mapNode = hudNodes[8];
                SpriteNode cursorNode = hudNodes[2];
                if (resumeFlag) {
                    redrawMask |= 0x3ff;
                    drawWorld(canvasGraphics);
                    mapNode.setAnim(mapNode.currentAnim);
                    mapNode.draw(canvasGraphics);
                }
                // frameCounter holds this screen's sub-state. -1 is the first frame, -2 is
                // loading, 0 or more is the highlighted region, and -3 or below is a hint being
                // shown, with the region stored as -(region)-3. Example: region 4 is stored as -7,
                // and line 1994 turns -7 back into 4.
                if (frameCounter == -1) {
                    loadProgress[0] = 0;
                    loadProgress[1] = 0;
                    frameCounter = -2;
                    if (mapState[1] == 2) {
                        mapState[0] = -1;
                    }
                }
                if (frameCounter == -2) {
                    // The first 7 loading steps run before the map is built. The remaining steps,
                    // up to 14, run at line 2037 over the map.
                    if (loadProgress[0] < 7) {
                        drawLoadingStep(canvasGraphics);
                        loadProgress[0]++;
                        return;
                    }
                    MapRenderer.releaseResources();
                    MapRenderer.bufferImage = null;
                    MapRenderer.bufferGraphics = null;
                    // Map palette by time of day: night 2, dusk 1, dark weather 2, otherwise 0.
                    int palette = 0;
                    if (MapRenderer.isNightTime()) {
                        palette = 2;
                    } else if (MapRenderer.isDusk()) {
                        palette = 1;
                    } else if (MapRenderer.isDarkWeather()) {
                        palette = 2;
                    }
                    GLoftLVNI.openResource("/1");
                    Sprite.pixelBuffer = new int[14336];
                    // Each world map layer is loaded into animations[22] and then moved out, so
                    // that slot does not keep a reference to the map.
                    loadLayerCached(0, animations, 22, false, true, -1, true, false);
                    worldMapBase = animations[22];
                    animations[22] = null;
                    loadLayerCached(1, animations, 22, false, true, -1, true, true);
                    worldMapMiddle = animations[22];
                    animations[22] = null;
                    loadLayerCached(2, animations, 22, false, true, -1, true, true);
                    worldMapTop = animations[22];
                    animations[22] = null;
                    worldMapBase.setPalette(palette, 0, -1, -1, 0);
                    worldMapMiddle.setPalette(palette, 0, -1, -1, 0);
                    worldMapTop.setPalette(palette, 0, -1, -1, 0);
                    GLoftLVNI.seekEntry(4);
                    // mapRegions gives the region of each location, indexed by location id.
                    // mapLinks holds four neighbours per region, so 20 bytes cover 5 regions.
                    // Example: region 2's right neighbour is mapLinks[9].
                    Unit.mapRegions = new byte[25];
                    GLoftLVNI.readBytes(Unit.mapRegions);
                    Unit.mapLinks = new byte[20];
                    GLoftLVNI.readBytes(Unit.mapLinks);
                    Unit.mapExtras = new byte[10];
                    GLoftLVNI.readBytes(Unit.mapExtras);
                    GLoftLVNI.closeResource();
                    Unit.homeRegion = mapState[3] < 0 ? -1 : (int) Unit.mapRegions[mapState[3]];
                    // Starts on the region of the current location, so currentPage must be below
                    // 25.
                    frameCounter = Unit.mapRegions[currentPage];
                    levelTimer = 30;
                    mapNode.setAnim(32);
                    // screen centre (120, 160) in 8.8 fixed point
                    mapNode.posX = 30720;
                    mapNode.posY = 40960;
                    cursorNode.currentAnim = -1;
                } else if (frameCounter <= -3) {
                    Unit.drawMessageBox(canvasGraphics);
                    if (advanceNow) {
                        levelTimer = 30;
                        frameCounter = -frameCounter - 3;
                    }
                } else {
                    // The list title follows the region. Example: region 3 uses string 674.
                    lifeCounters[2] = 671 + frameCounter;
                    if (inputStates[13] < 0) {
                        screenState = 7;
                        levelTimer = 22;
                        saveOnExit = true;
                        currentScript = 0;
                    }
                    if (levelTimer == 31) {
                        handleMenuInput(false);
                        drawMenuList(canvasGraphics, false, true);
                        if (advanceNow || inputStates[14] < 0) {
                            if (lifeCounters[0] == lifeCounters[1] - 1) {
                                levelTimer = 30;
                            } else {
                                // List entries are 188 + location id, so a location must lie in
                                // 0..63 for the bit test. The last entry is back and is handled
                                // first.
                                int location = historyX[lifeCounters[0]] - 188;
                                if ((Unit.unlockedLocations & 1L << location) == 0L) {
                                    Unit.showHint(760);
                                    // Stores the region as -(region)-3, so the hint branch above
                                    // can restore it when the hint is dismissed.
                                    frameCounter *= -1;
                                    frameCounter -= 3;
                                } else {
                                    short required;
                                    if ((required = requirements[location]) != -1 && Unit.hasItem(required, null, false)) {
                                        Unit.messageQueue.removeAllElements();
                                        Unit.showHint(761 + requirementHints[location]);
                                        frameCounter *= -1;
                                        frameCounter -= 3;
                                    } else {
                                        int travel = Unit.travelTime(currentPage, frameCounter);
                                        // Travel time is charged to the game clock at 1000 units
                                        // per travel unit. Example: travelTime 3 adds 3000 before
                                        // the player arrives.
                                        MapRenderer.rawFlagAcc += travel * 60L * 1000L / 60L;
                                        MapRenderer.drawTime(true);
                                        enterLocation(location);
                                    }
                                }
                            }
                        }
                    } else if (levelTimer == 30) {
                        mapNode.draw(canvasGraphics);
                        // loadProgress[1] changes from 0 to 1 once the preview has been freed
                        // after the last loading step.
                        if (loadProgress[1] == 0) {
                            redrawMask |= 0x3ff;
                            drawWorld(canvasGraphics);
                            if (loadProgress[0] < 14) {
                                drawLoadingStep(canvasGraphics);
                                loadProgress[0]++;
                                return;
                            }
                            previewLayers[0] = null;
                            previewNode = null;
                            loadProgress[1] = 1;
                        }
                        boolean left = inputStates[3] < 0;
                        boolean right = inputStates[4] < 0;
                        boolean up = inputStates[1] < 0;
                        boolean down = inputStates[2] < 0;
                        int previous;
                        int region = previous = frameCounter;
                        // each region has four neighbours: left, right, up, down
                        if (left) {
                            region = Unit.mapLinks[frameCounter * 4 + 0];
                        } else if (right) {
                            region = Unit.mapLinks[frameCounter * 4 + 1];
                        } else if (up) {
                            region = Unit.mapLinks[frameCounter * 4 + 2];
                        } else if (down) {
                            region = Unit.mapLinks[frameCounter * 4 + 3];
                        }
                        if (region != previous) {
                            cursorNode.currentAnim = -1;
                            frameCounter = region;
                        }
                        // Two passes: pass 0 counts the unlocked and visible locations of the
                        // region and sizes the list, and pass 1 writes them as 188 + location id.
                        // The code treats the last list entry (478, written right after them) as
                        // back.
                        int count = 0;
                        for (int pass = 0; pass < 2; pass++) {
                            for (int loc = 0; loc < Unit.mapRegions.length; loc++) {
                                if (Unit.mapRegions[loc] == frameCounter && (Unit.unlockedLocations & 1L << loc) != 0L
                                        && (Unit.visibleLocations & 1L << loc) != 0L) {
                                    if (pass == 1) {
                                        historyX[count] = 188 + loc;
                                        if (MapRenderer.scriptFlags[25] != -1 && loc == MapRenderer.scriptFlags[24]) {
                                            historyY[count] = 7;
                                        }
                                        if ((Unit.unlockedLocations & 1L << loc) == 0L
                                                || (Unit.visibleLocations & 1L << loc) == 0L) {
                                            historyY[count] = 25;
                                        }
                                    }
                                    count++;
                                }
                            }
                            if (pass == 0) {
                                initMenuList(count, 0, true);
                                historyX[count] = 478;
                                count = 0;
                            }
                        }
                        lifeCounters[3] = 479;
                        lifeCounters[5] = -1;
                        // Confirm opens the location list only when no direction is pressed in the
                        // same frame.
                        if ((advanceNow || inputStates[14] < 0) && !left && !up && !right && !down) {
                            levelTimer = 31;
                        }
                        drawMenuList(canvasGraphics, true, true);
                        int travel;
                        if ((travel = Unit.travelTime(currentPage, frameCounter)) > 0) {
                            Unit.drawBox(canvasGraphics, 120, 251, 120, 21, 13092848, 16777215, 0);
                            textRenderer.drawText(canvasGraphics, MapRenderer.formatTime(travel * 60L, false), 123, 257,
                                    20, 1);
                        }
                    }
                }
                canvasGraphics.setClip(0, 0, 240, 320);
                if (cursorNode.currentAnim == -1) {
                    cursorNode.setAnim(2);
                }
                // Leaving the world map drops its layers, tables and backgroundImage, then
                // requests a collection so the next screen can load.
                if (screenState != 15) {
                    worldMapBase = null;
                    worldMapMiddle = null;
                    worldMapTop = null;
                    backgroundImage = null;
                    Unit.mapRegions = null;
                    Unit.mapLinks = null;
                    Unit.mapExtras = null;
                    System.gc();
                }
                stateTicks++;
                return;
            }
            case 16: {
                long elapsed = 0L;
                SpriteNode panel = hudNodes[8];
                switch (levelTimer) {
                    case -1:
                        screenState = 7;
                        // Leaves the team screens for the phase saved in returnState, or phase 0
                        // when none is saved.
                        levelTimer = returnState;
                        if (levelTimer == -1) {
                            levelTimer = 0;
                        }
                        MapRenderer.refreshHud(canvasGraphics, true, true);
                        Unit.idleTimer = 1000L;
                        MapRenderer.activePath = null;
                        stateTicks = 0;
                        break;
                    case 26:
                        if (stateTicks == 0 || resumeFlag) {
                            panel.posX = 30720;
                            panel.posY = 40960;
                            panel.setAnim(13);
                            panel.draw(canvasGraphics);
                        }
                        if (inputStates[13] < 0) {
                            levelTimer = -1;
                            returnState = -1;
                            if ((Unit.flags & 0x200) != 0) {
                                screenVars[2] = 0;
                                screenVars[3] = 0;
                                screenVars[4] = 0;
                                screenVars[0] = 0;
                                screenVars[1] = 0;
                                levelTimer = 27;
                                // stateTicks is set to -1 because the increment at the end of the
                                // frame brings it to 0. The next frame then runs this screen's
                                // first-frame drawing again. The same trick is used wherever this
                                // screen sets stateTicks to -1.
                                stateTicks = -1;
                                Unit.flags &= ~0x200;
                            }
                        }
                        break;
                    case 27: {
                        if (stateTicks == 0 || resumeFlag) {
                            panel.posX = 30720;
                            panel.posY = 40960;
                            panel.setAnim(15);
                            panel.draw(canvasGraphics);
                        }
                        if (screenVars[1] == 1) {
                            handleMenuInput(false);
                            drawMenuList(canvasGraphics, false, false);
                            if (advanceNow) {
                                // Grants item 11 with an amount one above the chosen position, so
                                // 1 to 3.
                                Unit.grantItem(11, 1 + lifeCounters[0]);
                                levelTimer = -1;
                            }
                            break;
                        }
                        SpriteNode overlay = hudNodes[10];
                        overlay.setAnim(17);
                        overlay.posX = 30720;
                        overlay.posY = 40960;
                        overlay.draw(canvasGraphics);
                        overlay.nextFrame();
                        // Marks the currently shown item (0 to 2) as viewed. Once screenVars[2],
                        // [3] and [4] are all 1, confirm opens the choice of units 1 to 3.
                        screenVars[2 + screenVars[0]] = 1;
                        if (advanceNow) {
                            if (screenVars[2] + screenVars[3] + screenVars[4] == 3) {
                                initMenuList(3, 0, false);
                                historyX[0] = units[1].stats[1];
                                historyX[1] = units[2].stats[1];
                                historyX[2] = units[3].stats[1];
                                lifeCounters[2] = 701;
                                lifeCounters[3] = 702;
                                lifeCounters[5] = 27;
                                screenVars[1] = 1;
                            } else {
                                // Before all three items are viewed, confirm acts as a right press
                                // so the next item is shown.
                                inputStates[4] = -1;
                            }
                        }
                        if (inputStates[3] < 0) {
                            stateTicks = -1;
                            screenVars[0]--;
                            if (screenVars[0] < 0) {
                                screenVars[0] = 2;
                            }
                        }
                        if (inputStates[4] < 0) {
                            stateTicks = -1;
                            screenVars[0]++;
                            screenVars[0] %= 3;
                        }
                        break;
                    }
                    case 28: {
                        canvasGraphics.setClip(0, 0, 240, 320);
                        boolean redrawPanel = resumeFlag;
                        if (stateTicks == 0) {
                            redrawPanel = true;
                            screenVars[0] = 0;
                        }
                        // statIndices is built once, while it is null. Pass 0 counts the stats
                        // whose flag bit 0 is clear and allocates the array; pass 1 fills it with
                        // those stat numbers.
                        if (statIndices == null) {
                            int count = 0;
                            for (int pass = 0; pass < 2; pass++) {
                                for (int stat = 0; stat < units[0].stats.length; stat++) {
                                    if ((Unit.statFlags(stat, 1) & 1) != 1) {
                                        if (pass == 1) {
                                            statIndices[count] = stat;
                                        }
                                        count++;
                                    }
                                }
                                if (pass == 0) {
                                    statIndices = new int[count];
                                    count = 0;
                                }
                            }
                        }
                        if (inputStates[1] < 0) {
                            redrawPanel = true;
                            screenVars[0] -= 2;
                            if (screenVars[0] < 0) {
                                screenVars[0] = 0;
                            }
                        }
                        if (inputStates[2] < 0) {
                            redrawPanel = true;
                            screenVars[0] += 2;
                            // Scrolls two stats at a time and stops at length - 4, leaving the
                            // last rows in view. Example: 20 listed stats allow a top index of at
                            // most 16.
                            if (screenVars[0] >= statIndices.length - 1 - 3) {
                                screenVars[0] = statIndices.length - 1 - 3;
                            }
                        }
                        if (redrawPanel) {
                            panel.posX = 30720;
                            panel.posY = 40960;
                            panel.setAnim(18);
                            panel.draw(canvasGraphics);
                        }
                        SpriteNode overlay = hudNodes[10];
                        overlay.setAnim(19);
                        overlay.posX = 30720;
                        overlay.posY = 40960;
                        overlay.draw(canvasGraphics);
                        overlay.nextFrame();
                        if (inputStates[13] >= 0 && inputStates[6] >= 0) {
                            break;
                        }
                        levelTimer = -1;
                        break;
                    }
                    case 29: {
                        Unit member = null;
                        int row = screenVars[1];
                        int memberIndex = -1;
                        if (row >= 0) {
                            memberIndex = Unit.partyIndices[row];
                        }
                        if (memberIndex >= 0) {
                            member = units[memberIndex];
                        }
                        if (stateTicks != 0 && !resumeFlag) {
                            if (lifeCounters[1] > 0) {
                                drawMenuList(canvasGraphics, false, false);
                                handleMenuInput(false);
                                if (inputStates[14] >= 0 && !advanceNow) {
                                    break;
                                }
                                if (lifeCounters[0] == lifeCounters[1] - 1) {
                                    stateTicks = -1;
                                    break;
                                }
                                boolean ask = true;
                                // Entry 123 sends to location 11, which matches the unlock bit
                                // 0x800 (1 << 11) tested when the entry was offered. Entry 124
                                // uses the location in scriptFlags[27], unless that equals
                                // eventLocations[0]; then message 771 is shown and nothing is
                                // asked.
                                if (historyX[lifeCounters[0]] == 123) {
                                    screenVars[3] = 11;
                                } else if (MapRenderer.scriptFlags[27] == MapRenderer.eventLocations[0]) {
                                    ask = false;
                                } else {
                                    screenVars[3] = MapRenderer.scriptFlags[27];
                                }
                                lifeCounters[1] = -1;
                                if (ask) {
                                    // The full question naming the member and destination is shown
                                    // only while nobody has been sent (flags 25 and 26 both 0 or
                                    // below). Otherwise message 781 is shown.
                                    if (MapRenderer.scriptFlags[25] <= 0 && MapRenderer.scriptFlags[26] <= 0) {
                                        Unit.showDialog(GLoftLVNI.decodeString(777)
                                                + GLoftLVNI.decodeString(member.stats[1]) + GLoftLVNI.decodeString(776)
                                                + GLoftLVNI.decodeString(188 + screenVars[3])
                                                + GLoftLVNI.decodeString(778), 40);
                                    } else {
                                        Unit.showDialog(GLoftLVNI.decodeString(781), 40);
                                    }
                                    frameCounter = 0;
                                    break;
                                }
                                showMessageBox(GLoftLVNI.decodeString(771), 160, null, -1, false, false);
                                break;
                            }
                            if (lifeCounters[1] < 0) {
                                if (historyX[lifeCounters[0]] == 124
                                        && MapRenderer.scriptFlags[27] == MapRenderer.eventLocations[0]) {
                                    drawDialogText(canvasGraphics);
                                    if (messagePos == messageEnd) {
                                        stateTicks = -1;
                                    }
                                    break;
                                }
                                drawNotice(canvasGraphics);
                                if (!advanceNow && inputStates[14] >= 0) {
                                    break;
                                }
                                if (frameCounter == 0) {
                                    stateTicks = -1;
                                    break;
                                }
                                // Choice 1 sends the member. Its unit index and destination are
                                // stored through a byte, so both must lie in -128..127 to read
                                // back unchanged.
                                if (frameCounter == 1) {
                                    MapRenderer.scriptFlags[26] = -1;
                                    MapRenderer.scriptFlags[25] = (short) (byte) memberIndex;
                                    MapRenderer.scriptFlags[24] = (short) (byte) screenVars[3];
                                    levelTimer = -1;
                                    returnState = 0;
                                    enterLocation(MapRenderer.scriptFlags[24]);
                                }
                                break;
                            }
                            panel.posX = 30720;
                            panel.posY = 40960;
                            panel.setAnim(20);
                            int[] origin = panel.framePoint(11);
                            panel.posX = origin[0] << 8;
                            int shown = 0;
                            int slot;
                            // The party list ends at the first index below 1, since units[0] is
                            // the player. Only partners with attributes[13] of 28 or more are
                            // listed.
                            for (slot = 0; slot < Unit.partyIndices.length && Unit.partyIndices[slot] >= 1; slot++) {
                                canvasGraphics.setClip(0, 0, 240, 320);
                                Unit partner = units[Unit.partyIndices[slot]];
                                if (partner.attributes[13] >= 28) {
                                    if (screenVars[2] == shown) {
                                        panel.setAnim(21);
                                        screenVars[1] = slot;
                                    } else {
                                        panel.setAnim(22 + shown % 2);
                                    }
                                    int[] bounds = panel.frameBounds();
                                    GLoftLVNI.decodeString(partner.stats[1]);
                                    screenVars[0] = slot;
                                    panel.posY = (origin[1] << 8) + shown * (bounds[3] - bounds[1]);
                                    // After the first three ticks only the newly highlighted row
                                    // and the previously highlighted row (screenVars[4]) are
                                    // redrawn. screenVars[4] = -1 forces every row to redraw once.
                                    if (screenVars[0] == screenVars[1] || screenVars[0] == screenVars[4] || stateTicks <= 3
                                            || screenVars[4] == -1) {
                                        panel.draw(canvasGraphics);
                                    }
                                    shown++;
                                }
                            }
                            if (screenVars[4] == -1) {
                                screenVars[4] = 0;
                            }
                            if (slot == 0) {
                                emptyList = true;
                                textRenderer.drawText(canvasGraphics, GLoftLVNI.decodeString(694), 120, 160, 3, 0);
                            } else {
                                emptyList = false;
                            }
                            if (shown > 0) {
                                if (inputStates[1] < 0) {
                                    screenVars[4] = screenVars[1];
                                    screenVars[2]--;
                                }
                                if (inputStates[2] < 0) {
                                    screenVars[4] = screenVars[1];
                                    screenVars[2]++;
                                }
                                if (screenVars[2] < 0) {
                                    screenVars[2] = shown - 1;
                                }
                                // Wraps the highlighted row in 0..shown-1. Going up from row 0
                                // sets shown-1 above, and the modulo wraps going down past the
                                // end.
                                screenVars[2] %= shown;
                                if (MapRenderer.scriptFlags[31] == 0 && (inputStates[14] < 0 || advanceNow)) {
                                    initMenuList(4 - (MapRenderer.atHome ? 1 : 0), 0, true);
                                    lifeCounters[2] = 691;
                                    lifeCounters[3] = 679;
                                    lifeCounters[5] = -1;
                                    int item = 0;
                                    if (!MapRenderer.atHome) {
                                        historyX[item++] = 816;
                                    }
                                    historyX[item++] = 114;
                                    historyX[item++] = 115;
                                    historyX[item] = 817;
                                    pendingPhaseState = 77;
                                }
                            }
                            if (inputStates[13] >= 0 && inputStates[6] >= 0) {
                                break;
                            }
                            levelTimer = -1;
                            break;
                        }
                        panel.posX = 30720;
                        panel.posY = 40960;
                        panel.setAnim(20);
                        panel.draw(canvasGraphics);
                        if (!resumeFlag) {
                            screenVars[2] = 0;
                            lifeCounters[1] = 0;
                        }
                        int shown = 0;
                        for (int slot = 0; slot < Unit.partyIndices.length && Unit.partyIndices[slot] >= 1; slot++) {
                            if (units[Unit.partyIndices[slot]].attributes[13] >= 28) {
                                shown++;
                            }
                        }
                        emptyList = shown == 0;
                        screenVars[4] = -1;
                        break;
                    }
                    case 77: {
                        drawMenuList(canvasGraphics, false, false);
                        handleMenuInput(false);
                        MapRenderer.refreshHud(canvasGraphics, false, true);
                        if (inputStates[14] >= 0 && !advanceNow) {
                            break;
                        }
                        int shift = MapRenderer.atHome ? 1 : 0;
                        if (lifeCounters[0] == lifeCounters[1] - 1) {
                            lifeCounters[1] = 0;
                            resumeFlag = true;
                            levelTimer = 29;
                            pendingPhaseState = levelTimer;
                            stateTicks = -1;
                            break;
                        }
                        // At home the first entry (816) is left out, so every later position
                        // shifts by one. Example: at home, position 0 is entry 114, so it matches
                        // the `1 - shift` case below.
                        if (lifeCounters[0] == 0 - shift) {
                            initMenuList(2, 0, true);
                            lifeCounters[2] = 816;
                            lifeCounters[3] = 669;
                            lifeCounters[5] = -1;
                            int item = 0;
                            if (MapRenderer.scriptFlags[31] == 0) {
                                if ((Unit.unlockedLocations & 0x800L) != 0L) {
                                    historyX[item++] = 123;
                                }
                                historyX[item++] = 124;
                                if (item != 0) {
                                    historyX[item] = 0;
                                    historyY[item] = 21;
                                    item++;
                                }
                            }
                            lifeCounters[1] = item;
                            resumeFlag = true;
                            levelTimer = 29;
                            stateTicks = 0;
                            break;
                        }
                        if (lifeCounters[0] == 1 - shift) {
                            int memberIndex = Unit.partyIndices[screenVars[1]];
                            Unit member = units[memberIndex];
                            if (member.stats[51] > 0) {
                                units[0].addStat(45, 1);
                                member.stats[51] = 0;
                                member.stats[48] -= 50;
                            }
                            levelTimer = 29;
                            stateTicks = -1;
                            lifeCounters[1] = 0;
                            resumeFlag = true;
                            break;
                        }
                        if (lifeCounters[0] == 2 - shift) {
                            int memberIndex = Unit.partyIndices[screenVars[1]];
                            Unit member = units[memberIndex];
                            if (member.stats[46] == 2) {
                                units[0].addStat(47, 1);
                                member.stats[46] = 1;
                                units[0].addStat(45, 1);
                                member.stats[51] = 0;
                                member.stats[48] -= 50;
                            }
                            levelTimer = 29;
                            stateTicks = -1;
                            lifeCounters[1] = 0;
                            resumeFlag = true;
                            break;
                        }
                        int memberIndex = Unit.partyIndices[screenVars[1]];
                        Unit member = units[memberIndex];
                        // Members recorded in scriptFlags[25] or [26] cannot be removed. They get
                        // message 819/820 and phase 79 instead of the confirm dialog of phase 78.
                        if (memberIndex != MapRenderer.scriptFlags[25] && memberIndex != MapRenderer.scriptFlags[26]) {
                            frameCounter = 0;
                            Unit.showDialog(GLoftLVNI.decodeString(818) + "{" + GLoftLVNI.decodeString(member.stats[1])
                                    + "}", 40);
                            levelTimer = 78;
                        } else {
                            Unit.queueMessage(GLoftLVNI.decodeString(819) + "{" + GLoftLVNI.decodeString(member.stats[1])
                                    + "} " + GLoftLVNI.decodeString(820));
                            levelTimer = 79;
                        }
                        stateTicks = 0;
                        break;
                    }
                    case 78:
                        drawNotice(canvasGraphics);
                        if (!advanceNow && inputStates[14] >= 0) {
                            break;
                        }
                        if (frameCounter == 1) {
                            // Removes the member by shifting later party slots down by one. The
                            // loop reads slot + 1 up to 24, so partyIndices needs at least 25
                            // entries.
                            units[Unit.partyIndices[screenVars[1]]].teamData = null;
                            for (int slot = screenVars[1]; slot < 24; slot++) {
                                Unit.partyIndices[slot] = Unit.partyIndices[slot + 1];
                            }
                        }
                        Unit.activeMessage = null;
                        levelTimer = 29;
                        stateTicks = -1;
                        lifeCounters[1] = 0;
                        resumeFlag = true;
                        break;
                    case 79:
                        Unit.drawMessageBox(canvasGraphics);
                        if (advanceNow) {
                            Unit.messageQueue.removeAllElements();
                            levelTimer = 29;
                            stateTicks = -1;
                            lifeCounters[1] = 0;
                            resumeFlag = true;
                        }
                        break;
                    default:
                        break;
                }
                canvasGraphics.setClip(0, 0, 240, 320);
                // hudNodes[8] is moved to the screen centre only to draw the clock, and its
                // position and animation are then restored.
                if (screenState != 7 && (stateTicks == 0 || resumeFlag)) {
                    if (levelTimer != 29 && levelTimer < 77) {
                        MapRenderer.refreshHud(canvasGraphics, true, true);
                    } else {
                        MapRenderer.refreshHud(canvasGraphics, true, levelTimer < 77 && lifeCounters[1] == 0);
                    }
                    SpriteNode frameNode = hudNodes[8];
                    int savedX = frameNode.posX;
                    int savedY = frameNode.posY;
                    int savedAnim = frameNode.currentAnim;
                    frameNode.posX = 30720;
                    frameNode.posY = 40960;
                    MapRenderer.highlight = -1;
                    MapRenderer.drawTime(false);
                    frameNode.posX = savedX;
                    frameNode.posY = savedY;
                    frameNode.currentAnim = savedAnim;
                }
                if (screenState != 7 && levelTimer >= 0 && levelTimer != 77 && levelTimer != 78 && levelTimer != 79) {
                    if (levelTimer != 27 && levelTimer > 0) {
                        int tab;
                        // Maps tab states 26, 28 and 29 to header animations 8, 10 and 12. 27 is
                        // skipped because it is not a tab. Example: 28 becomes 27, and 8 +
                        // (27-26)*2 = 10.
                        if ((tab = levelTimer) > 27) {
                            tab--;
                        }
                        hudNodes[9].setAnim(8 + (tab - 26) * 2);
                        hudNodes[9].posX = 30720;
                        hudNodes[9].posY = 40960;
                        hudNodes[9].sprite.drawFrame(canvasGraphics, hudNodes[9].currentAnim - 1, 0, 120, 160, 0, 0, 0);
                        hudNodes[9].draw(canvasGraphics);
                        hudNodes[9].nextFrame();
                    }
                    // Left and right cycle through tabs 26, 28 and 29, skipping 27 and wrapping.
                    // Example: 29 right gives 30, which wraps to 26; 26 right gives 27, which
                    // moves on to 28. Switching is off while flag 0x200 forces screen 27 or while
                    // a message is up.
                    if ((Unit.flags & 0x200) == 0 && levelTimer != 27 && Unit.activeMessage == null) {
                        if (inputStates[3] == 1) {
                            pendingPhaseState = levelTimer - 1;
                            if (pendingPhaseState == 27) {
                                pendingPhaseState--;
                            }
                            if (pendingPhaseState < 26) {
                                pendingPhaseState = 29;
                            }
                        }
                        if (inputStates[4] == 1) {
                            pendingPhaseState = levelTimer + 1;
                            if (pendingPhaseState == 27) {
                                pendingPhaseState++;
                            }
                            if (pendingPhaseState > 29) {
                                pendingPhaseState = 26;
                            }
                        }
                    }
                    if (pendingPhaseState >= 0) {
                        levelTimer = pendingPhaseState;
                        pendingPhaseState = -1;
                        stateTicks = 0;
                        return;
                    }
                    stateTicks++;
                    return;
                }
                break;
            }
            case 18: {
                Unit player = units[0];
                SpriteNode playerNode = sprites[0];
                SpriteNode screenNode = hudNodes[8];
                SpriteNode overlayNode = hudNodes[9];
                canvasGraphics.setClip(0, 0, 240, 320);
                if (!exitRequested) {
                    backgroundImage = null;
                    Unit.setCachedFlags(false);
                    player.stats[14] = 1;
                    if (player.stats[0] == 0) {
                        playerName = GLoftLVNI.decodeString(480);
                    } else {
                        playerName = GLoftLVNI.decodeString(507);
                    }
                    player.stats[3] = 1;
                    player.stats[8] = 26;
                    player.stats[9] = 26;
                    player.stats[4] = 0;
                    player.stats[5] = 37;
                    player.stats[55] = 83;
                    player.setFace(player.stats[55]);
                    player.loadSprite(8 + player.stats[0] * 2, 0, true);
                    frameCounter = 0;
                    resumeFlag = true;
                    GLoftLVNI.openResource("/27");
                    GLoftLVNI.loadSound(21);
                    GLoftLVNI.closeResource();
                    GLoftLVNI.playSound(21, -1);
                    exitRequested = true;
                }
                if (frameCounter == -1 || resumeFlag) {
                    canvasGraphics.setColor(-15268308);
                    canvasGraphics.fillRect(0, 0, 240, 320);
                    if (frameCounter == -1) {
                        frameCounter = 0;
                    }
                    screenNode.posX = 30720;
                    screenNode.posY = 40960;
                    prepareNode(screenNode);
                    screenNode.setAnim(33);
                    screenNode.draw(canvasGraphics);
                    canvasGraphics.setColor(-15268308);
                    canvasGraphics.fillRect(0, 296, 240, 24);
                    drawSoftkeys(canvasGraphics);
                }
                Unit.slotBytes[0] = 0;
                Unit.slotBytes[1] = 0;
                boolean nameDone = false;
                if (frameCounter == -1) {
                    return;
                }
                if (Unit.activeMessage != null) {
                    drawNotice(canvasGraphics);
                    if (!advanceNow && inputStates[14] >= 0) {
                        break;
                    }
                    if (frameCounter == 0) {
                        Unit.activeMessage = null;
                        frameCounter = -1;
                        return;
                    }
                    Unit.activeMessage = null;
                    resetGame();
                    GLoftLVNI.releaseAll();
                    GLoftLVNI.unloadSound(21);
                    // Bit n of unlockedLocations is location n (see the `1L << loc` tests), so 4
                    // leaves only location 2 open at the start.
                    Unit.unlockedLocations = 4L;
                    Unit.visibleLocations = 32907199L;
                    Unit.setCachedFlags(true);
                    screenState = 7;
                    cooldownMs = 0L;
                    bonusPoints = -1;
                    selectedSlot = -1;
                    bonusClaimed = false;
                    Unit.registerPlayer(player);
                    Unit.applyOutfit(player, Unit.defaultOutfit);
                    Unit.hudFlash = 7;
                    Unit.hairStyle = player.stats[4];
                    Unit.newGameFlag = true;
                    Unit.dayCount = 0;
                    firstNoticeStage = 0;
                    secondNoticeStage = 0;
                    // A new game keeps only the player unit; all other unit slots are cleared
                    // before entering location 1.
                    for (int idx = 1; idx < units.length; idx++) {
                        units[idx] = null;
                    }
                    Unit.queueTimedMessage(GLoftLVNI.decodeString(657), 2);
                    Unit.flags &= ~0x100;
                    enterLocation(1);
                    counters[2] = 1;
                    counters[3] = 0;
                    return;
                }
                int spriteId = 8 + player.stats[0] * 2;
                int gender = (spriteId - 8) / 2;
                boolean leftPressed = inputStates[3] == 1;
                boolean rightPressed = inputStates[4] == 1;
                boolean upPressed = inputStates[1] == 1;
                boolean downPressed = inputStates[2] == 1;
                if (frameCounter == 1 && (inputStates[5] < 0 || inputStates[14] < 0)) {
                    // 63 is the name entry step
                    frameCounter = 63;
                    String blank = "----------";
                    if (player.stats[0] == 1 && playerName.compareTo(GLoftLVNI.decodeString(507)) == 0) {
                        playerName = blank;
                    } else if (player.stats[0] == 0 && playerName.compareTo(GLoftLVNI.decodeString(480)) == 0) {
                        playerName = blank;
                    } else {
                        // Pads a custom name with '-' up to 10 characters. This needs the name to
                        // be at most 10 characters long.
                        playerName = playerName + blank.substring(0, blank.length() - playerName.length());
                    }
                    int cursor;
                    // The cursor starts at the first '-' (char 45). A full 10-character name puts
                    // it on the last character.
                    if ((cursor = playerName.indexOf(45)) == -1) {
                        cursor = playerName.length() - 1;
                    }
                    screenVars[2] = cursor;
                    screenVars[3] = -1;
                    screenVars[4] = -1;
                    screenVars[5] = -1;
                    playerNameBackup = null;
                    resetInput();
                } else if (frameCounter != 63) {
                    if (upPressed) {
                        frameCounter--;
                        if (frameCounter == 6) {
                            frameCounter = 5;
                        }
                        MapRenderer.refreshHud(canvasGraphics, false, true);
                        drawSoftkeys(canvasGraphics);
                    }
                    if (downPressed) {
                        frameCounter++;
                        if (frameCounter == 6) {
                            frameCounter = 7;
                        }
                        MapRenderer.refreshHud(canvasGraphics, false, true);
                        drawSoftkeys(canvasGraphics);
                    }
                    if (frameCounter < 0) {
                        frameCounter = 9;
                    }
                    if (frameCounter > 9) {
                        frameCounter = 0;
                    }
                }
                boolean changed = false;
                int highlightAnim = 0;
                int[] point = null;
                Object pending = null;
                screenNode.posX = 30720;
                screenNode.posY = 40960;
                screenNode.currentAnim = -1;
                screenNode.setAnim(33);
                int part = -1;
                int partCount = -1;
                if (frameCounter == 4 || frameCounter == 7) {
                    part = 5;
                }
                if (frameCounter == 5 || frameCounter == 8) {
                    part = 2;
                }
                if (frameCounter == 6 || frameCounter == 9) {
                    part = 4;
                }
                if (part != -1) {
                    // Number of variants for this body part: one more than the part's frame total
                    // divided by its per-variant frame count from frameCounts.
                    partCount = 1 + animTables[gender][part].frameTotal / frameCounts[gender][part];
                    screenVars[0] = partCount;
                    screenVars[1] = part;
                }
                if (frameCounter == 0) {
                    highlightAnim = 35;
                    point = screenNode.framePoint(26);
                    drawArrows(canvasGraphics, point[0], point[1]);
                    if (leftPressed || rightPressed) {
                        if (player.stats[0] == 1 && playerName.compareTo(GLoftLVNI.decodeString(507)) == 0) {
                            playerName = GLoftLVNI.decodeString(480);
                        } else if (player.stats[0] == 0 && playerName.compareTo(GLoftLVNI.decodeString(480)) == 0) {
                            playerName = GLoftLVNI.decodeString(507);
                        }
                        // Toggles between 0 and 1 and loads that gender's default look. A name
                        // still equal to one gender's default is switched to the other default
                        // above.
                        player.stats[0] = player.stats[0] + 1 & 1;
                        playerGender = player.stats[0];
                        if (playerGender == 0) {
                            player.stats[8] = 26;
                            player.stats[9] = 26;
                            player.stats[4] = 0;
                            player.stats[5] = 37;
                            player.stats[55] = 83;
                        } else {
                            player.stats[8] = 5;
                            player.stats[9] = 105;
                            player.stats[4] = 6;
                            player.stats[5] = 4;
                            player.stats[55] = 19;
                        }
                        player.stats[3] = 1;
                        player.setFace(player.stats[55]);
                        spriteId = 8 + player.stats[0] * 2;
                        gender = (spriteId - 8) / 2;
                        playerNode.sprite = layers[gender];
                        playerNode.sprite.animSpeed = 10;
                        changed = true;
                    }
                } else if (frameCounter == 1) {
                    highlightAnim = 37;
                    point = screenNode.framePoint(28);
                    drawArrows(canvasGraphics, point[0], point[1]);
                } else if (frameCounter == 63) {
                    // On the first frame of name entry the name is saved. On later frames it is
                    // restored from the copy saved last frame, which removes any blinking '?'
                    // drawn then.
                    if (playerNameBackup == null) {
                        playerNameBackup = playerName;
                    } else {
                        playerName = playerNameBackup;
                    }
                    // letters cycled by keys 1-9, as on a phone keypad
                    char[][] keys = {{'A', 'B', 'C'}, {'D', 'E', 'F'}, {'G', 'H', 'I'}, {'J', 'K', 'L'},
                            {'M', 'N', 'O'}, {'P', 'Q', 'R', 'S'}, {'T', 'U', 'V'}, {'W', 'X', 'Y', 'Z'}, {' '}};
                    highlightAnim = 37;
                    point = screenNode.framePoint(28);
                    drawArrows(canvasGraphics, point[0], point[1]);
                    MapRenderer.refreshHud(canvasGraphics, false, true);
                    int key = -1;
                    if (screenVars[2] <= 9) {
                        if (!touchInput) {
                            if (inputStates[1] < 0) {
                                key = 0;
                            }
                            if (inputStates[8] < 0) {
                                key = 1;
                            }
                            if (inputStates[3] < 0) {
                                key = 2;
                            }
                            if (advanceNow) {
                                key = 3;
                            }
                            if (inputStates[4] < 0) {
                                key = 4;
                            }
                            if (inputStates[9] < 0) {
                                key = 5;
                            }
                            if (inputStates[2] < 0) {
                                key = 6;
                            }
                            if (inputStates[10] < 0) {
                                key = 7;
                            }
                            // The space key is accepted only while the trimmed name has no space
                            // yet.
                            if (inputStates[6] < 0 && playerName.trim().indexOf(keys[8][0]) == -1) {
                                key = 8;
                            }
                        }
                        if (key == -1) {
                            // With no key this frame, screenVars[4] accumulates the time since the
                            // last key. Past 1000 ms (line 2870) the pending letter is committed
                            // and the cursor moves on.
                            screenVars[4] = (int) (screenVars[4] + frameDelta);
                        } else {
                            // Multi-tap entry. The same key again cycles its letters, wrapping
                            // after the last one. A different key first moves the cursor past a
                            // pending letter. Example: key 0 twice gives 'B'; key 5 a fifth time
                            // wraps from 'S' back to 'P'.
                            if (screenVars[5] == key) {
                                screenVars[3]++;
                                screenVars[3] %= keys[key].length;
                            } else {
                                if (screenVars[5] >= 0) {
                                    screenVars[2]++;
                                }
                                screenVars[3] = 0;
                            }
                            screenVars[5] = key;
                            screenVars[4] = 0;
                        }
                    }
                    if (screenVars[2] <= 9 && screenVars[5] >= 0) {
                        playerName = playerName.substring(0, screenVars[2]) + keys[screenVars[5]][screenVars[3]]
                                + playerName.substring(screenVars[2] + 1, playerName.length());
                        if (screenVars[4] > 1000) {
                            screenVars[2]++;
                            screenVars[4] = 0;
                            screenVars[5] = -1;
                        }
                    }
                    // Blinks a '?' at the cursor while no letter is pending. The name shown this
                    // frame contains the '?', and line 2811 restores the saved copy on the next
                    // frame, so the '?' never stays in the name.
                    if (frameTime % 4L < 2L && screenVars[5] < 0 && screenVars[2] <= 9) {
                        playerName = playerName.substring(0, screenVars[2]) + "?"
                                + playerName.substring(screenVars[2] + 1, playerName.length());
                    } else {
                        playerNameBackup = playerName;
                    }
                    // Back erases in three ways. A pending letter is reset to '-'. At position 10
                    // the last character is erased. Otherwise the cursor steps back and the two
                    // characters from there are replaced with "--".
                    if (inputStates[13] < 0) {
                        if (screenVars[5] != -1 && screenVars[2] != 10) {
                            playerName = playerName.substring(0, screenVars[2]) + "-"
                                    + playerName.substring(screenVars[2] + 1, playerName.length());
                        } else if (screenVars[2] == 10) {
                            screenVars[2]--;
                            playerName = playerName.substring(0, playerName.length() - 1) + "-";
                        } else if (screenVars[2] > 0) {
                            screenVars[2]--;
                            playerName = playerName.substring(0, screenVars[2]) + "--"
                                    + playerName.substring(screenVars[2] + 2, playerName.length());
                        }
                        screenVars[4] = 0;
                        screenVars[5] = -1;
                        playerNameBackup = playerName;
                    } else if (inputStates[14] < 0 || advanceNow && touchInput) {
                        // Confirm cuts the name at the blinking '?' if one is shown, otherwise at
                        // the first '-' padding, then trims it. Two characters or fewer restores
                        // the default name and returns to row 1.
                        int marker = 45;
                        if (playerName.indexOf(63) >= 0) {
                            marker = 63;
                        }
                        int end;
                        if ((end = playerName.indexOf(marker)) >= 0) {
                            playerName = playerName.substring(0, end);
                        }
                        playerName = playerName.trim();
                        if (playerName.length() <= 2) {
                            if (player.stats[0] == 1) {
                                playerName = GLoftLVNI.decodeString(507);
                            } else {
                                playerName = GLoftLVNI.decodeString(480);
                            }
                            frameCounter = 1;
                        } else {
                            frameCounter = 2;
                        }
                        MapRenderer.refreshHud(canvasGraphics, true, true);
                        resetInput();
                        nameDone = true;
                    }
                } else if (frameCounter == 3) {
                    highlightAnim = 38;
                    point = screenNode.framePoint(32);
                    drawArrows(canvasGraphics, point[0], point[1]);
                    if (advanceNow || inputStates[14] < 0) {
                        player.randomize(gender);
                        changed = true;
                    }
                } else if (frameCounter == 4) {
                    highlightAnim = 39;
                    point = screenNode.framePoint(34);
                    // Wraps stats[4] in 0..partCount+offset, with offset -2 or -6 by gender, and
                    // repeats until isValidStyle accepts the value. With no key pressed the value
                    // does not change, so the current value must already be valid.
                    do {
                        if (leftPressed) {
                            player.stats[4]--;
                        }
                        if (rightPressed) {
                            player.stats[4]++;
                        }
                        int offset = -2;
                        if (player.stats[0] == 0) {
                            offset = -6;
                        }
                        if (player.stats[4] < 0) {
                            player.stats[4] = partCount + offset;
                        }
                        if (player.stats[4] > partCount + offset) {
                            player.stats[4] = 0;
                        }
                        if (leftPressed || rightPressed) {
                            changed = true;
                        }
                    } while (!Unit.isValidStyle(player.stats[4]));
                } else if (frameCounter == 5) {
                    highlightAnim = 39;
                    int[] shifted = screenNode.framePoint(34);
                    point = shifted;
                    shifted[1] += 21;
                    int step = 0;
                    if (leftPressed) {
                        player.stats[55] = player.nextFace(false);
                    }
                    if (rightPressed) {
                        player.stats[55] = player.nextFace(true);
                    }
                    player.setFace(player.stats[55]);
                    if (leftPressed || rightPressed) {
                        changed = true;
                    }
                } else if (frameCounter == 7) {
                    highlightAnim = 42;
                    point = screenNode.framePoint(34);
                    int styleCount = animTables[gender][5].paletteCount;
                    if (leftPressed) {
                        player.stats[5]--;
                        // Values 33 to 36 are skipped in both directions. Example: 32 right gives
                        // 37, and 37 left gives 32.
                        if (player.stats[5] >= 33 && player.stats[5] <= 36) {
                            player.stats[5] = 32;
                        }
                    }
                    if (rightPressed) {
                        player.stats[5]++;
                        if (player.stats[5] >= 33 && player.stats[5] <= 36) {
                            player.stats[5] = 37;
                        }
                    }
                    if (player.stats[5] < 0) {
                        player.stats[5] = styleCount - 1;
                    }
                    if (player.stats[5] > styleCount - 1) {
                        player.stats[5] = 0;
                    }
                    if (leftPressed || rightPressed) {
                        changed = true;
                    }
                } else if (frameCounter == 8) {
                    highlightAnim = 42;
                    int[] shifted = screenNode.framePoint(34);
                    point = shifted;
                    shifted[1] += 21;
                    if (leftPressed) {
                        player.stats[8] -= 8;
                    }
                    if (rightPressed) {
                        player.stats[8] += 8;
                    }
                    // Steps by 8 and wraps within 0..183 (184 values). Example: 4 left gives -4,
                    // which becomes 180; 180 right gives 188, which becomes 4.
                    if (player.stats[8] < 0) {
                        player.stats[8] = 184 + player.stats[8];
                    }
                    if (player.stats[8] > 183) {
                        player.stats[8] = player.stats[8] - 183 - 1;
                    }
                    if (leftPressed || rightPressed) {
                        changed = true;
                    }
                } else if (frameCounter == 9) {
                    highlightAnim = 42;
                    int[] shifted = screenNode.framePoint(34);
                    point = shifted;
                    shifted[1] += 42;
                    if (leftPressed) {
                        player.stats[9] -= 8;
                    }
                    if (rightPressed) {
                        player.stats[9] += 8;
                    }
                    // Same wrap within 0..183 as stats[8] above.
                    if (player.stats[9] < 0) {
                        player.stats[9] = 184 + player.stats[9];
                    }
                    if (player.stats[9] > 183) {
                        player.stats[9] = player.stats[9] - 183 - 1;
                    }
                    if (leftPressed || rightPressed) {
                        changed = true;
                    }
                } else if (frameCounter == 2) {
                    highlightAnim = 45;
                    point = screenNode.framePoint(41);
                    drawArrows(canvasGraphics, point[0], point[1]);
                    if (leftPressed) {
                        player.stats[3]--;
                    }
                    if (rightPressed) {
                        player.stats[3]++;
                    }
                    // stats[3] wraps within 0..8.
                    if (player.stats[3] < 0) {
                        player.stats[3] = 8;
                    }
                    if (player.stats[3] >= 9) {
                        player.stats[3] = 0;
                    }
                    if (leftPressed || rightPressed) {
                        changed = true;
                    }
                }
                if (frameCounter != 63 && (upPressed || downPressed || changed || nameDone)) {
                    screenNode.posX = 30720;
                    screenNode.posY = 40960;
                    prepareNode(screenNode);
                    screenNode.setAnim(33);
                    screenNode.draw(canvasGraphics);
                }
                if (!nameDone) {
                    if (point != null && highlightAnim != 39 && highlightAnim != 42) {
                        canvasGraphics.setClip(0, 0, 240, 320);
                        screenNode.posX = point[0] << 8;
                        screenNode.posY = point[1] << 8;
                        screenNode.currentAnim = -1;
                        screenNode.setAnim(highlightAnim);
                        screenNode.draw(canvasGraphics);
                        if (frameCounter == 0 || frameCounter == 2) {
                            if (frameCounter == 0) {
                                overlayNode.setAnim(36);
                            } else {
                                overlayNode.setAnim(46);
                            }
                            overlayNode.posX = screenNode.posX;
                            overlayNode.posY = screenNode.posY;
                            overlayNode.draw(canvasGraphics);
                            overlayNode.nextFrame();
                        }
                    }
                    canvasGraphics.setClip(0, 0, 240, 320);
                    if (changed) {
                        for (int set = 0; set < animTables.length; set++) {
                            for (int entry = 0; entry < animTables[set].length; entry++) {
                                // (no comment)
                                if (animTables[gender][entry] != null) {
                                    animTables[gender][entry].cachedFrames = null;
                                }
                            }
                        }
                        player.loadSprite(spriteId, 0, true);
                    }
                    screenNode.posX = 30720;
                    screenNode.posY = 40960;
                    if (frameCounter >= 4 && frameCounter <= 9) {
                        screenNode.setAnim(41);
                    } else {
                        screenNode.setAnim(34);
                    }
                    screenNode.draw(canvasGraphics);
                    if ((highlightAnim == 39 || highlightAnim == 42) && point != null) {
                        canvasGraphics.setClip(0, 0, 240, 320);
                        if (highlightAnim == 42) {
                            screenNode.setAnim(44);
                            screenNode.draw(canvasGraphics);
                        }
                        screenNode.posX = point[0] << 8;
                        screenNode.posY = point[1] << 8;
                        screenNode.currentAnim = -1;
                        screenNode.setAnim(highlightAnim);
                        screenNode.draw(canvasGraphics);
                        overlayNode.posX = screenNode.posX;
                        overlayNode.posY = screenNode.posY;
                        if (highlightAnim == 39) {
                            overlayNode.setAnim(40);
                        } else {
                            overlayNode.setAnim(43);
                        }
                        overlayNode.draw(canvasGraphics);
                        overlayNode.nextFrame();
                    }
                }
                // Confirm on any row except name entry and rows 1 and 3 asks to start.
                // frameCounter becomes the dialog's choice, which line 2660 reads: 0 goes back to
                // editing, anything else starts the game.
                if (frameCounter != 63 && frameCounter != 1 && frameCounter != 3 && inputStates[14] < 0) {
                    if (!isLoading) {
                        Unit.showDialog(GLoftLVNI.decodeString(1151), 200);
                    } else {
                        Unit.showDialog(GLoftLVNI.decodeString(758), 200);
                    }
                    frameCounter = 0;
                    MapRenderer.refreshHud(canvasGraphics, false, true);
                    return;
                }
                if (frameCounter != 63 && inputStates[13] < 0) {
                    GLoftLVNI.releaseAll();
                    returnToMainMenu();
                    return;
                }
                break;
            }
            case 21:
                if (updateMenu(21, 2)) {
                    screenState = 5;
                    frameCounter = -1;
                }
                drawBlinkingPrompt();
                return;
            case 22: {
                if (frameCounter == -1) {
                    frameCounter = 640;
                    levelTimer = -1;
                    currentScript = 0;
                    stateTicks = 0;
                    GLoftLVNI.loadStrings(27);
                    GLoftLVNI.closeResource();
                    MapRenderer.bufferImage = Image.createImage(240, 320);
                    MapRenderer.bufferGraphics = MapRenderer.bufferImage.getGraphics();
                }
                canvasGraphics.setClip(0, 0, 240, 320);
                canvasGraphics.setColor(0);
                canvasGraphics.fillRect(0, 0, 240, 320);
                Object pending = null;
                // A new credits line is rendered once the previous one has scrolled its full
                // height past the top. frameCounter starts at 640 so the first frame always
                // renders line 0. stateTicks is reused to hold the line's text height.
                if (frameCounter >= 320 + stateTicks) {
                    currentScript = 0;
                    frameCounter = 0;
                    levelTimer++;
                    // Twelve credit lines (strings 0 to 11) repeat in a loop.
                    if (0 + levelTimer == 12) {
                        levelTimer = 0;
                    }
                    Graphics buffer = MapRenderer.bufferGraphics;
                    buffer.setColor(0);
                    buffer.fillRect(0, 0, 240, 320);
                    String line = GLoftLVNI.decodeString(0 + levelTimer);
                    int marker;
                    // "%" in a credits line stands for the application version
                    if ((marker = line.indexOf("%")) != -1) {
                        line = line.substring(0, marker)
                                + ((MIDlet) GLoftLVNI.instance).getAppProperty("MIDlet-Version")
                                + line.substring(marker + 1);
                    }
                    textRenderer.layoutText(line);
                    stateTicks = Sprite.textHeight;
                    textRenderer.drawText(buffer, line, 120, 5, 17, 0);
                }
                boolean holding = false;
                // Each line stops when its middle reaches the screen's middle (y 160).
                // currentScript then climbs by 83 per frame until 1500, so the line holds for 19
                // frames before scrolling on at 5 pixels per frame.
                if (currentScript < 1500 && 320 - frameCounter + stateTicks / 2 <= 160) {
                    currentScript += 83;
                    frameCounter = 320 + (stateTicks >> 1) - 160;
                    holding = true;
                }
                enqueueMessage(13, -1);
                // The clip stops at y 294, so scrolling text never covers the bottom 26 pixels.
                canvasGraphics.setClip(0, 0, 240, 294);
                canvasGraphics.drawImage(MapRenderer.bufferImage, 0, 320 - frameCounter - 5, 20);
                if (!holding) {
                    frameCounter += 5;
                }
                if (inputStates[13] < 0) {
                    frameCounter = -1;
                    levelTimer = -1;
                    currentScript = -1;
                    screenState = 5;
                    GLoftLVNI.loadStrings(2);
                    GLoftLVNI.closeResource();
                    MapRenderer.bufferImage = null;
                    MapRenderer.bufferGraphics = null;
                    return;
                }
                break;
            }
            case 23: {
                short[] pages = {658, 659};
                canvasGraphics.setColor(0);
                canvasGraphics.setClip(0, 0, 240, 320);
                canvasGraphics.fillRect(0, 0, 240, 320);
                if (frameCounter == -1) {
                    frameCounter = 0;
                    if (levelTimer != 32) {
                        GLoftLVNI.loadStrings(1);
                        GLoftLVNI.closeResource();
                    }
                }
                textRenderer.drawText(canvasGraphics, Unit.wrapText(GLoftLVNI.decodeString(pages[frameCounter]), 192),
                        120, 160, 3, 0);
                enqueueMessage(686, 809);
                // Two pages, 658 and 659. Input 14 turns pages and wraps.
                if (inputStates[14] < 0) {
                    frameCounter++;
                    frameCounter %= pages.length;
                }
                if (inputStates[13] < 0) {
                    // Opened from the pause menu (levelTimer 32), back returns to play at phase
                    // 32. Otherwise it returns to the main menu and reloads string table 2, which
                    // is why entry skips table 1 in that case.
                    if (levelTimer == 32) {
                        frameCounter = -1;
                        resumeFlag = true;
                        screenState = 7;
                        pendingPhaseState = 32;
                        levelTimer = 0;
                        return;
                    }
                    frameCounter = -1;
                    screenState = 5;
                    GLoftLVNI.loadStrings(2);
                    GLoftLVNI.closeResource();
                    return;
                }
                break;
            }
            case 24:
                if (Unit.activeMessage == null) {
                    Unit.showDialog(GLoftLVNI.decodeString(42), 40);
                    frameCounter = 0;
                }
                drawNotice(canvasGraphics);
                if (advanceNow) {
                    if (frameCounter == 0) {
                        screenState = 5;
                        Unit.activeMessage = null;
                        frameCounter = -1;
                        return;
                    }
                    System.out.println("11111112222");
                    GLoftLVNI.instance.destroyApp(true);
                    return;
                }
                break;
            case 25: {
                int key = 0;
                // Maps inputs to link key codes: confirm 25, back 26, left 23, right 24, up 21,
                // down 32, none 0.
                if (!advanceNow && inputStates[5] >= 0 && inputStates[14] >= 0) {
                    if (inputStates[13] < 0) {
                        key = 26;
                    } else if (inputStates[3] >= 0 && inputStates[3] >= 0) {
                        if (inputStates[4] >= 0 && inputStates[4] >= 0) {
                            if (inputStates[1] >= 0 && inputStates[1] >= 0) {
                                if (inputStates[2] < 0 || inputStates[2] < 0) {
                                    key = 32;
                                }
                            } else {
                                key = 21;
                            }
                        } else {
                            key = 24;
                        }
                    } else {
                        key = 23;
                    }
                } else {
                    key = 25;
                }
                if (LinkConfig.handleKey(key)) {
                    if (levelTimer == -1) {
                        returnToMainMenu();
                    } else {
                        frameCounter = -1;
                        screenState = 5;
                    }
                } else if (LinkConfig.pendingResponse != null) {
                    // -1 matches no state here, so the link screen stops drawing once a response
                    // is pending.
                    screenState = -1;
                }
                LinkConfig.paint(canvasGraphics);
                return;
            }
            default:
                break;
        }
    }
}
