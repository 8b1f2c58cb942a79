import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Game state lives in static fields shared by every GameCanvas instance. Only bufferImage,
 * bufferGraphics, lastPaintTime, running and isHidden belong to each instance.
 */
public final class GameCanvas extends Canvas implements Runnable {
    static byte[][][] animationData;
    static byte[] resourceBuffer;
    static int currentState;
    static int nextState;
    static boolean confirmRequested = false;
    static boolean isPaused;
    static boolean soundEnabled;
    static int selectedIndex = -1;
    static int[] menuValues = new int[9];
    static SpriteNode[] backgroundNodes;
    static Sprite[] sprites;
    static Sprite[][] spriteGroups;
    static byte[][] levelData;
    static byte[][] textData;
    static Unit[] units;
    static String titleText;
    static String subtitleText;
    static SpriteNode[] effectNodes;
    static Sprite[] uiSprites;
    static SpriteNode[] hudNodes;
    static boolean loading;
    static int loadStep;
    static int loadTotal;
    static int frameCounter;
    static int tickCount;
    static int lastKey = -1;
    static int pendingKey = -1;
    static int keyState;
    static int keyPressed;
    static int keyReleased;
    static int[] slotIndices = {-1, -1, -1};
    static int menuCursor = -1;
    static int previousMenu = -1;
    static int menuScroll = 0;
    static boolean menuChanged = false;
    static int menuTimer = 0;
    static boolean firstRun = true;
    static int cursorX;
    static int cursorY;
    static Sprite focusSprite;
    static int[] counters = {-1, -1, 1, 0, 0, 0, 0};
    static boolean transitionActive = false;
    static boolean transitionDone = false;
    static boolean repaintAll = false;
    static Image backgroundImage;
    /**
     * messageIds, messageTimers and messages all have length 16.
     */
    static int[] messageIds = new int[16];
    static int[] messageTimers = new int[16];
    static String[] messages = new String[16];
    static int[] playerStats = new int[6];
    static int[] savedStats = null;
    static boolean saveLoaded;
    static boolean saveDirty;
    static boolean demoMode;
    static boolean inGame;
    static int[] scrollOffsets;
    static String playerName;
    static String songTitle;
    static int songIndex;
    static short[][] noteTracks;
    static long[] noteTimes;
    static short[] noteTypes;
    static short[] noteLanes;
    static int appState;
    static boolean songStarted;
    static boolean songFinished;
    static byte[] spawnTable;
    static boolean vibrationEnabled;
    static boolean musicEnabled;
    public static int leftPage;
    public static int rightPage;
    public static boolean wideLayout;
    public static SpriteNode textRenderer;
    public static String statusText;
    public static boolean statusVisible;
    public static long statusTime;
    public static byte difficulty;
    public static byte gameMode;
    static boolean replayMode;
    static boolean practiceMode;
    static int comboCount;
    static Sprite[] cursorSprites;
    static SpriteNode popupNode;
    public static Sprite helpSprite;
    public static Sprite arrowSprite;
    public static Sprite noteSprite;
    public static Sprite hitSprite;
    public static Sprite gaugeSprite;
    public static Sprite fontSprite;
    static int hitX;
    static int hitY;
    static int animFrame;
    static int animTimer;
    static int gridY;
    static int gridX;
    static int lastLine;
    static int shapeRowStart;
    static int shapeRowEnd;
    static int lineGap;
    static int cursorLine;
    static int visibleLines;
    static Image splashImage;
    static byte[] fontWidths;
    static int fontHeight;
    static short[] codeOffsets;
    static int scriptPosition;
    static int scriptWait;
    static byte[] scriptData;
    static boolean scriptRunning;
    static int scriptCommand;
    static int scriptTarget;
    static Unit activeUnit;
    static int unitCount;
    static short[] mapTiles;
    static byte[] mapFlags;
    static boolean[] tileVisible;
    static int[] unitX;
    static byte[] unitDirs;
    static byte[] unitStates;
    static int[] unitY;
    static int[] unitTargetX;
    static int[] unitTargetY;
    static int[] unitSpeeds;
    static int[] unitTimers;
    static SpriteNode[] mapNodes;
    static SpriteNode[] objectNodes;
    static Unit[] npcUnits;
    static int mapWidth;
    static int mapHeight;
    static int cameraX;
    static int cameraY;
    static long lastFrameTime;
    static int frameDelay;
    static int pendingScreen;
    static boolean screenChanged;
    static int unlockMask;
    static int unlockedSongs;
    static int newUnlocks;
    static int[] highScores;
    static int selectedSong;
    static boolean emptyList;
    static String[] menuLabels;
    static Unit[] menuUnits;
    static int menuItemCount;
    static int menuFirstItem;
    static int[] menuItemIds;
    static boolean menuWrap;
    static boolean menuLocked;
    static int scrollY;
    static short[] textOffsets;
    static int textLength;
    static int textPosition;
    static String dialogText;
    static int dialogTimer;
    static long dialogStartTime;
    static boolean dialogActive;
    static short[] softKeys;
    static boolean softKeysChanged;
    private static Unit talkingUnit;
    private static SpriteNode portraitNode;
    static int portraitIndex;
    static int portraitMood;
    public static int score;
    /**
     * screenGraphics starts as null. drawWipe draws through it without a check, so it must be
     * assigned before any wipe is drawn.
     */
    static Graphics screenGraphics;
    private Image bufferImage = null;
    private Graphics bufferGraphics = null;
    private long lastPaintTime;
    static byte[] soundData;
    static byte[] musicData;
    static boolean musicPlaying;
    static long musicStartTime;
    private boolean running = false;
    static long pauseTime;
    static long pausedDuration;
    private static long lastTickTime;
    static long songTime;
    private static Image loadingImage;
    private static byte loadingPhase;
    private static byte loadingSubPhase;
    public static int currentSound;
    public boolean isHidden = false;
    public static boolean interrupted;
    static boolean showFps;
    static boolean keyRepeat;
    static boolean touchEnabled;
    static int[] judgeCounts;
    static int lastJudge;
    private static int judgeTimer;
    private static int judgeX;
    private static int judgeY;
    static boolean autoPlay;
    static boolean perfectRun;
    public static byte[] gradeCounts;
    public static SpriteNode gradeNode;
    /**
     * frameTable, gradeThresholds, bounceOffsets, rankColumns, rewardTable, dialogOffsets and
     * judgeWindows are final references set once in the static initializer. Their elements can
     * still be changed.
     */
    static final int[] frameTable;
    static int maxCombo;
    static int currentCombo;
    static int totalNotes;
    static int hitNotes;
    static int missedNotes;
    static int lifeGauge;
    static int feverGauge;
    static int[] laneX;
    static int[] laneY;
    static int laneCount;
    static int laneWidth;
    static int[] laneFlash;
    static int[] lanePress;
    static int noteSpeed;
    static int noteOffset;
    static int trackLength;
    static String resultText;
    static int[] resultScores;
    static int[] resultRanks;
    static boolean newRecord;
    public static byte[][] songOrders;
    public static int[] levelThresholds;
    public static final int[] gradeThresholds;
    public static final int[] bounceOffsets;
    public static final int[] rankColumns;
    static final int[] rewardTable;
    private static byte[] currentRanks;
    private static byte[] bestRanks;
    public static int bonusPoints;
    public static int bonusLevel;
    public static boolean bonusUnlocked;
    public static int bonusTimer;
    private static byte[] playerChoice;
    private static byte[] cpuChoice;
    private static byte[] stageResults;
    private static byte[] stageFlags;
    private static boolean battleActive;
    private static Unit opponentUnit;
    private static SpriteNode opponentNode;
    private static int opponentIndex;
    private static int opponentScore;
    private static boolean battleWon;
    private static long battleStartTime;
    private static byte battleRound;
    private static boolean roundOver;
    private static int roundTimer;
    private static int roundScore;
    private static int roundBonus;
    private static int roundCombo;
    private static int roundMisses;
    private static String winnerName;
    private static String loserName;
    private static Unit winnerUnit;
    private static boolean resultShown;
    private static boolean resultSkipped;
    private static byte resultPage;
    private static boolean resultAnimDone;
    private static short selectedCostume;
    private static short selectedStage;
    private static byte selectedMode;
    private static int costumeScroll;
    private static int stageScroll;
    public static final int[] dialogOffsets;
    static Sprite[] danceSprites;
    static int danceX;
    static int danceY;
    static int danceFrame;
    static int danceTimer;
    static int danceMove;
    static int danceStep;
    static SpriteNode[] danceNodes;
    static SpriteNode[] crowdNodes;
    static SpriteNode[] stageNodes;
    static int[][] crowdPositions;
    static int crowdCount;
    static int crowdTimer;
    static int[] crowdStates;
    static int spotlightX;
    static int spotlightY;
    static boolean[] laneHeld;
    static boolean[] laneHit;
    static int[][][] songNoteTimes;
    static int trackCount;
    static short[] noteIndices;
    static int nextNote;
    static int noteCount;
    static Sprite[] effectSprites;
    static SpriteNode[] hitEffects;
    static boolean[] effectActive;
    static int effectCount;
    static boolean shakeEnabled;
    static boolean flashEnabled;
    static final int[] judgeWindows;
    static boolean busy;
    static int speedLevel;
    static int speedTimer;
    static int tutorialStep;
    static int tutorialTimer;
    static int tutorialPage;
    static boolean tutorialDone;
    static int[] tutorialFlags;
    static boolean optionsOpen;
    static boolean optionsChanged;
    static int optionIndex;
    static int volume;
    static int brightness;
    static int languageIndex;
    static boolean confirmExit;
    static int exitTimer;
    static int[] scoreDigits;
    static long scoreTime;
    static int[] displayScore;
    static SpriteNode[] digitNodes;
    static int digitCount;
    static int[] digitWidths;
    static byte[] recordData;
    static int recordSize;
    static byte[] settingsData;
    static int settingsSize;
    static int saveSlot;
    static int loadSlot;
    static boolean saveFailed;
    static int popupX;
    static int popupY;
    static int popupWidth;
    static int popupHeight;
    static int popupTimer;
    static long popupStartTime;
    private static int popupStyle;
    static int blinkTimer;
    static int blinkState;
    static boolean blinkVisible;
    static long idleTime;
    static int idleFrame;
    static int idleX;
    static int idleY;
    static long lastInputTime;
    static byte[] commandSequence;

    static {
        int[] labelColors = {16754176, 16777215, 0, 16725317, 16741375, 37119, 61440, 16776960};
        demoMode = false;
        scrollOffsets = new int[2];
        songIndex = 0;
        noteTracks = (short[][]) null;
        noteTimes = null;
        noteTypes = null;
        noteLanes = null;
        appState = 2;
        spawnTable = new byte[]{0, 2, 1, 0, 5, 1, 0, 7, 1, 0, 8, 1, 0, 9, 1, 0, 10, 1, 3, 0, 1, 3, 1, 1, 22, 8, 1, 10, 1, 1,
                10, 6, 1, 8, 1, 1, 8, 2, 1, 8, 3, 1, 9, 5, 1, 9, 6, 1, 19, 0, 1};
        musicEnabled = false;
        leftPage = 0;
        rightPage = 0;
        wideLayout = false;
        textRenderer = null;
        statusText = null;
        statusVisible = false;
        statusTime = 0L;
        difficulty = 0;
        gameMode = 0;
        replayMode = false;
        practiceMode = false;
        cursorSprites = new Sprite[]{null};
        popupNode = null;
        splashImage = null;
        fontWidths = null;
        scriptPosition = -1;
        scriptWait = 0;
        scriptRunning = false;
        scriptTarget = -1;
        activeUnit = null;
        pendingScreen = -1;
        screenChanged = false;
        // 1023 has exactly the low ten bits set.
        unlockMask = 1023;
        unlockedSongs = 0;
        newUnlocks = 0;
        highScores = null;
        selectedSong = -1;
        emptyList = false;
        menuLabels = new String[8];
        menuUnits = new Unit[8];
        menuItemCount = 0;
        menuFirstItem = 0;
        menuItemIds = new int[8];
        textOffsets = new short[25];
        textPosition = 0;
        dialogText = null;
        dialogActive = false;
        softKeys = new short[]{-1, -1, -1, -1, -1, -1, -1, 0, 0};
        softKeysChanged = false;
        talkingUnit = null;
        portraitIndex = -1;
        portraitMood = 0;
        score = 0;
        screenGraphics = null;
        musicPlaying = false;
        pauseTime = 0L;
        pausedDuration = 0L;
        lastTickTime = 0L;
        songTime = 0L;
        loadingImage = null;
        currentSound = -1;
        interrupted = false;
        judgeCounts = new int[21];
        lastJudge = -1;
        judgeY = 0;
        autoPlay = false;
        perfectRun = false;
        gradeCounts = new byte[5];
        frameTable = new int[]{3072, 3584, 3840};
        // Row 0 is 54 zeros. Row 1 has 4 values, row 2 has 3 and the rest have 10. Every row ends
        // in 0, but 0 also appears inside some rows, so a row's length, not a 0, marks where it
        // ends.
        songOrders = new byte[][]{new byte[54], {49, 22, 40, 0}, {39, 11, 0}, {10, 12, 13, 27, 3, 9, 34, 0, 46, 0},
                {49, 51, 29, 18, 26, 22, 36, 15, 7, 0}, {0, 1, 2, 47, 19, 14, 33, 32, 12, 0},
                {6, 0, 48, 40, 32, 26, 9, 7, 19, 0}, {11, 25, 38, 1, 24, 51, 46, 49, 20, 0},
                {37, 26, 11, 8, 32, 5, 17, 19, 13, 0}, {46, 7, 1, 49, 27, 20, 21, 10, 33, 0},
                {13, 39, 35, 27, 29, 8, 42, 40, 5, 0}, {12, 49, 31, 41, 4, 0, 7, 5, 32, 0},
                {35, 34, 18, 29, 31, 7, 6, 16, 43, 0}, {36, 10, 23, 8, 4, 49, 29, 15, 46, 0},
                {0, 1, 35, 46, 11, 31, 6, 2, 8, 0}, {2, 29, 19, 23, 28, 42, 33, 32, 24, 0},
                {17, 43, 1, 29, 4, 18, 6, 44, 12, 0}, {13, 15, 37, 50, 14, 39, 48, 10, 6, 0},
                {31, 5, 48, 4, 9, 18, 35, 14, 44, 0}, {36, 0, 51, 10, 33, 32, 14, 49, 34, 0},
                {0, 13, 14, 25, 38, 44, 35, 12, 26, 0}, {10, 26, 21, 13, 36, 12, 8, 7, 27, 0},
                {46, 16, 47, 26, 33, 7, 20, 8, 22, 0}};
        levelThresholds = new int[]{0, 1000, 10000};
        // gradeThresholds and judgeWindows hold equal values in two separate arrays. Editing one
        // leaves the other unchanged.
        gradeThresholds = new int[]{100, 500, 860, 1000};
        bounceOffsets = new int[]{6, 2, -2, -6, -6};
        rankColumns = new int[]{3, 5, 4};
        rewardTable = new int[]{1, 2, 5, 3};
        currentRanks = new byte[5];
        bestRanks = new byte[5];
        bonusPoints = 0;
        bonusLevel = 0;
        bonusUnlocked = false;
        bonusTimer = 0;
        playerChoice = new byte[2];
        cpuChoice = new byte[2];
        stageResults = new byte[5];
        opponentIndex = -1;
        selectedCostume = -1;
        selectedStage = -1;
        selectedMode = -1;
        stageScroll = 0;
        dialogOffsets = new int[]{45, 61, 64, 2};
        // Indexed by song, then list, then entry: four songs, each with three lists of different
        // lengths.
        songNoteTimes = new int[][][]{{{5314, 10315, 17504, 19129, 22755, 26068}, {10502, 13753, 19254, 22630, 29631, 32944},
                {14003, 17379, 26193, 29444}},
                {{6000, 8000, 14000, 16000, 35000, 35150, 36500, 36650, 38000, 38150, 42001, 45000},
                {8000, 10000, 16000, 18000, 26000, 30000, 35500, 35650, 37000, 37150, 38500, 38650, 41001, 42000},
                {10000, 12000, 18000, 20000, 22000, 26000, 30000, 34000, 36000, 36150, 37500, 37150, 39000, 39150,
                40000, 41000}},
                {{6313, 8000, 8063, 8213, 15937, 16087, 16750, 17625, 19375, 19525, 20250, 21125, 26375, 26525, 27187,
                28062, 33312, 33462, 34187, 35562},
                {9000, 9150, 9813, 12125, 18500, 18650, 22062, 22212, 22875, 24562, 28937, 29087, 29812, 31562, 35874,
                36024}, {12438, 12588, 13250, 15062, 25500, 25650, 32374, 32524}},
                {{15000, 16000, 17000, 17150, 26000, 26150, 27000, 27150, 28000, 32000},
                {3000, 3150, 4000, 4150, 5000, 5150, 9000, 9150, 10000, 10150, 11000, 11150, 18000, 19000, 20000, 20150,
                25000, 25150, 32001, 36000},
                {6000, 6150, 7000, 7150, 8000, 8150, 12000, 12150, 13000, 13150, 14000, 14150, 21000, 22000, 23000,
                23150, 24000, 24150, 36001, 40000}}};
        trackCount = 2;
        effectActive = null;
        judgeWindows = new int[]{100, 500, 860, 1000};
        byte[] speedSteps = {9, 6, 4, 3, -8};
        speedLevel = 2;
        tutorialDone = false;
        int[] emptyPair = {-1, -1};
        languageIndex = 0;
        confirmExit = false;
        exitTimer = 0;
        loadSlot = -1;
        lastInputTime = 0L;
        commandSequence = new byte[]{67, 10, 16, 66, 47, 70, 2, 0, 69, -56, 19, 66, 47, -56, 2, 70};
        int[] songEventTable = {41, 10, 71, 13, 64, 71, 80, 98, 130, 148, 160, 194, 201, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1,
                43, 10, 128, 9, 13, 64, 80, 85, 97, 101, 128, 136, 137, 146, 160, 192, 194, 195, 200, 201, -1, -1, -1,
                45, 10, 97, 9, 13, 64, 80, 97, 101, 136, 137, 146, 160, 192, 194, 195, 200, 201, -1, -1, -1, -1, -1, 47,
                10, 1, 1, 10, 12, 13, 64, 70, 71, 80, 82, 85, 98, 101, 132, 200, -1, -1, -1, -1, -1, -1, 49, 10, 86, 10,
                70, 81, 85, 86, 98, 101, 128, 136, 137, 147, 163, 194, 196, 197, 200, 201, -1, -1, -1, 51, 10, 13, 13,
                64, 80, 97, 101, 137, 146, 192, 194, 196, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, 53, 10, 13, 13, 64,
                80, 97, 131, 136, 146, 160, 192, 194, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, 55, 10, 9, 9, 13, 64, 81,
                96, 101, 131, 136, 137, 146, 160, 192, 194, 196, 201, -1, -1, -1, -1, -1, 57, 10, 13, 13, 8, 64, 81, 98,
                101, 136, 137, 147, 160, 192, 194, 196, 201, -1, -1, -1, -1, -1, -1, 61, 10, 13, 4, 13, 64, 71, 81, 97,
                101, 135, 136, 137, 145, 146, 193, 194, 196, 197, 201, -1, -1, -1, 65, 10, 199, 12, 13, 64, 80, 97, 136,
                137, 146, 160, 192, 194, 196, 199, 201, -1, -1, -1, -1, -1, -1, 67, 10, 10, 10, 4, 13, 64, 71, 81, 82,
                97, 147, 160, 192, 194, 196, 200, -1, -1, -1, -1, -1, -1, 69, 10, 200, 1, 10, 64, 81, 82, 85, 98, 128,
                136, 137, 146, 160, 194, 196, 197, 200, 201, -1, -1, -1};
        int[] stageEventTable = {2, 0, 0, 13, 70, 80, 82, 86, 97, 100, 101, 136, 144, 145, 148, 162, 163, 192, 196, -1, -1, -1, 6,
                6, 5, 6, 10, 64, 70, 71, 80, 82, 98, 101, 148, 194, 201, -1, -1, -1, -1, -1, -1, -1, 9, 81, 6, 9, 13,
                81, 97, 100, 101, 148, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, 14, 100, 13, 98, 100, 148, 194,
                197, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, 16, 66, 5, 9, 13, 66, 72, 80, 83, 97, 100,
                101, 136, 144, 148, 160, 192, 194, 197, -1, -1, -1, 19, 66, 5, 9, 13, 66, 72, 80, 83, 97, 100, 101, 136,
                144, 148, 160, 192, 194, 197, -1, -1, -1, 29, 132, 4, 13, 64, 81, 101, 132, 134, 136, 137, 148, 162,
                194, 196, 197, -1, -1, -1, -1, -1, -1, 30, 81, 4, 13, 64, 81, 101, 132, 134, 136, 137, 148, 162, 194,
                196, 197, -1, -1, -1, -1, -1, -1, 32, 136, 4, 9, 13, 64, 80, 97, 100, 136, 148, 160, 194, 198, 201, -1,
                -1, -1, -1, -1, -1, -1, 33, 101, 1, 13, 12, 12, 80, 97, 100, 101, 135, 136, 148, 162, 194, -1, -1, -1,
                -1, -1, -1, -1};
    }

    /**
     * Same as the full overload, with keepData always true.
     */
    static void loadSprite(int resourceId, Sprite[] slots, int index, boolean reset, boolean cache, int variant, boolean flipped) {
        loadSprite(resourceId, slots, index, reset, cache, variant, flipped, true);
    }

    // Loads a sprite from a resource into the given slot, optionally resetting and caching its frames.
    private static void loadSprite(int resourceId, Sprite[] slots, int index, boolean reset, boolean cache, int variant, boolean flipped, boolean keepData) {
        // The resource bytes come from GLoftLVNI.loadResource and are handed to load starting at
        // offset 0.
        byte[] data = GLoftLVNI.loadResource(resourceId);
        // The slot is always replaced by a new Sprite, discarding what it held. index must lie
        // within slots, or an ArrayIndexOutOfBoundsException is thrown after the resource has
        // already been loaded.
        slots[index] = new Sprite();
        slots[index].load(data, 0, variant, flipped, keepData);
        if (reset) {
            slots[index].setAnimation(0, 0, -1, -1, 0);
        }
        // Frames are prepared only together with the animation reset, so cache has no effect when
        // reset is false.
        if (reset && cache) {
            slots[index].prepareFrames();
        }
        // variant is written to the sprite only when positive. Zero or a negative value leaves the
        // field as it is after load.
        if (variant > 0) {
            slots[index].variant = variant;
        }
    }

    // Draws a black screen wipe for the given elapsed time; returns true once the wipe is complete.
    private static boolean drawWipe(int elapsed, int direction) {
        // Resetting the clip to the full 240 by 320 area stops a clip left by earlier drawing from
        // hiding part of the wipe.
        screenGraphics.setClip(0, 0, 240, 320);
        // Colour 0 is black, and it stays set on screenGraphics after the call returns.
        screenGraphics.setColor(0);
        // Clamping caps progress at 256, so no band grows past the 240-pixel width. It also means
        // every call after the limit keeps returning true.
        if (elapsed > 500) {
            elapsed = 500;
        }
        // progress is elapsed as a fraction of 500 in steps of 1/256. For example, elapsed 250
        // gives progress 128, and 240 * 128 >> 8 covers 120 pixels. The multiplication binds
        // before the shift. A negative elapsed gives a negative width, which fillRect draws as
        // nothing.
        int progress = (elapsed << 8) / 500;
        // This left band is filled for every direction value. A direction other than 0 or 1 draws
        // only this band.
        screenGraphics.fillRect(0, 0, 240 * progress >> 8, 320);
        if (direction == 0) {
            screenGraphics.fillRect(0, 0, 240 * progress >> 8, 320);
        } else if (direction == 1) {
            // This band shrinks as progress grows. Progress 128 gives a 120-pixel band starting at
            // x 120. Progress 256 gives width 0, so nothing is drawn.
            int width = 240 - (240 * progress >> 8);
            screenGraphics.fillRect(240 - width, 0, width, 320);
        }
        // Returns true from the first call whose elapsed reaches 500, and on every later call.
        if (elapsed >= 500) {
            return true;
        }
        return false;
    }

    // Draws a striped banner, extending left of x when alignRight is set, otherwise right of x.
    private static void drawBanner(Graphics graphics, int x, int y, boolean alignRight) {
        // Both branches draw the same 260 by 31 shape: a 12-pixel stripe at y, a 9-pixel stripe at
        // y + 12 and a 10-pixel stripe at y + 21. With alignRight the banner spans x - 260 up to x
        // - 1.
        if (alignRight) {
            // The middle stripe is drawn first in its own colour. The next setColor then serves
            // both outer stripes, so moving a fillRect across a setColor changes its colour.
            graphics.setColor(13631743);
            graphics.fillRect(x - 260, y + 12, 260, 9);
            graphics.setColor(7274711);
            graphics.fillRect(x - 260, y, 260, 12);
            graphics.fillRect(x - 260, y + 12 + 9, 260, 10);
            // The early return stops the left-extending branch from also drawing to the right of
            // x.
            return;
        }
        // The caller's Graphics is left with the outer-stripe colour set.
        graphics.setColor(3577855);
        graphics.fillRect(x, y + 12, 260, 9);
        graphics.setColor(7941372);
        graphics.fillRect(x, y, 260, 12);
        graphics.fillRect(x, y + 12 + 9, 260, 10);
    }
}
