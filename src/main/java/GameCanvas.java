import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Game state lives in static fields shared by every GameCanvas instance. Only backBuffer,
 * backBufferGraphics, frameStartTime, running and retreatFlag belong to each instance.
 */
public final class GameCanvas extends Canvas implements Runnable {
    static byte[][][] animFrames;
    static byte[] animData;
    static int screenState;
    static int frameCounter;
    static boolean noSavedGame = false;
    static boolean resumeFlag;
    static boolean dialogOpened;
    static int selectedIndex = -1;
    // Message box: 0 y, 1 line count, 3 current half height, 4 target half height,
    // 5 first line of page, 6 last line of page, 7 delay before the continue arrow
    /**
     * [0] counts loading steps drawn on the world map and [1] is set once loading has finished
     * there.
     */
    static int[] bubbleState = new int[9];
    static SpriteNode[] sprites;
    static Sprite[] layers;
    static Sprite[][] animTables;
    static byte[][] frameData;
    static byte[][] frameCounts;
    static Unit[] units;
    static String loadingTip;
    static String loadingLabel;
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
    static int targetX = -1;
    static int targetY = -1;
    static int cameraUnit = 0;
    static boolean followUnit = false;
    static int currentPage = 0;
    static boolean firstRun = true;
    /**
     * Frames since the current phase or tab began. 0 marks its first frame.
     */
    static int stateTicks;
    static int transitionTime;
    static Sprite textRenderer;
    static int[] counters = {-1, -1, 1, 0, 0, 0, 0};
    static boolean openTeamView = false;
    static boolean teamViewOpen = false;
    static boolean openTeamAfterMessage = false;
    static Image backgroundImage;
    /**
     * Menu entries as string ids. Location entries are 188 + location id. historyX, menuIcons
     * and menuLabels all have length 16.
     */
    static int[] historyX = new int[16];
    static int[] menuIcons = new int[16];
    static String[] menuLabels = new String[16];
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
    static int[] scrollOffsets;
    static String playerName;
    static String playerNameBackup;
    static int difficulty;
    static short[][] routes;
    static long[] timeTable;
    static short[] requirements;
    static short[] requirementHints;
    static int appState;
    static boolean pendingAutosave;
    static boolean pendingRenewal;
    static byte[] spawnTable;
    static boolean emptyList;
    static boolean creationStarted;
    // pending scroll amount and the step applied per update
    public static int coins;
    public static int coinStep;
    public static boolean startTimedEvent;
    public static SpriteNode messagePortrait;
    public static String messageLine;
    public static boolean returnToMenu;
    public static long lastAlertTime;
    public static byte firstNoticeStage;
    public static byte secondNoticeStage;
    static boolean clearBackground;
    static boolean clearBottomStrip;
    static int clearColor;
    static Sprite[] menuImages;
    static SpriteNode cursorSprite;
    public static Sprite helpSprite;
    public static Sprite headerSprite;
    public static Sprite leftTab;
    public static Sprite fontLarge;
    public static Sprite gaugeSprite;
    public static Sprite fontSprite;
    static int transitionDir;
    static int wavePhase;
    static int waveAmplitude;
    static int waveOffset;
    static int waveStartTime;
    static int scrollX;
    static int scrollY;
    static int wipeX;
    static int wipeY;
    static int wipeDx;
    static int wipeDy;
    static int wipeStep;
    static Image fadeImage;
    static byte[] saveBuffer;
    static int levelCount;
    static short[] levelIds;
    static int currentLevel;
    static int levelExitState;
    static byte[] levelEntryCounts;
    static boolean gameActionKey;
    static int waitMode;
    static int waitTimer;
    static Unit focusObject;
    static int totalEntries;
    static short[] entryOffsets;
    static byte[] scriptData;
    static boolean[] entryLoaded;
    static int[] trackTimers;
    static byte[] entryTypes;
    static byte[] entryFlags;
    static int[] entryTargets;
    static int[] trackOffsets;
    static int[] entryEnds;
    static int[] trackDx;
    static int[] trackDy;
    static SpriteNode[] entrySprites;
    static SpriteNode[] entryAltSprites;
    static Unit[] trackUnits;
    static int entryCount;
    static int unitBase;
    static int cameraFixedX;
    static int cameraFixedY;
    static long cooldownMs;
    static int timerLevel;
    static int timerLocation;
    static boolean timerFrozen;
    // bit flags; bit 0x4 is set when a scroll step was applied
    /**
     * Ten redraw bits. 0x3ff (1023) asks for everything.
     */
    static int hudDirty;
    static int selectedOption;
    static int optionCount;
    static int[] optionLines;
    static int firstOptionLine;
    static boolean busy;
    static String[] messages;
    static Unit[] messageIcons;
    static int messageHead;
    static int messageTail;
    static int[] messageIconFrames;
    static boolean messageBoxed;
    static boolean messageCentered;
    static int messageTitle;
    static short[] lineBreaks;
    static int linesPerPage;
    static int effectFrames;
    static String toastText;
    static int toastX;
    static long toastResumeTime;
    static boolean hideOffscreenPointer;
    static short[] cursorData;
    static boolean pointerDrawn;
    private static Unit previewUnit;
    private static SpriteNode previewNode;
    static int storyStage;
    static int vibrateState;
    public static int menuChoice;
    /**
     * canvasGraphics starts as null. drawWipe draws through it without a check, so it must be
     * assigned before any wipe is drawn.
     */
    static Graphics canvasGraphics;
    private Image backBuffer = null;
    private Graphics backBufferGraphics = null;
    private long frameStartTime;
    static byte[] inputStates;
    static byte[] keyBuffer;
    static boolean hidden;
    static long frameMillis;
    private boolean running = false;
    static long frameTime;
    static long frameDelta;
    private static long timestamp;
    static long clockMillis;
    private static Image panelImage;
    private static byte panelOffset;
    private static byte panelStep;
    public static int pausedMusic;
    public boolean retreatFlag = false;
    public static boolean pendingRestart;
    static boolean advanceNow;
    static boolean keyPressed;
    static boolean isGameActionKey;
    /**
     * Scratch values, each screen using them its own way.
     */
    static int[] screenVars;
    static int targetLocation;
    private static int menuStage;
    private static int bonusPoints;
    private static int betAmount;
    static boolean levelActive;
    static boolean clearKeysOnResume;
    public static byte[] slotValues;
    public static SpriteNode miniGameNode;
    /**
     * reelStartSpeeds, gradeThresholds, gradeScores, laneKeys, rewardTable, gestureSequences and
     * hitWindows are final references set once in the static initializer. Their elements can
     * still be changed.
     */
    static final int[] reelStartSpeeds;
    static int slotStage;
    static int reelCount;
    static int reelClipX;
    static int reelClipY;
    static int reelClipWidth;
    static int reelClipHeight;
    static int reelTop;
    static int[] reelPositions;
    static int[] reelX;
    static int reelLength;
    static int symbolHeight;
    static int[] reelSpeeds;
    static int[] reelAccel;
    static int currentReel;
    static int messageX;
    static int messageY;
    static String messageText;
    static int[] reelTargets;
    static int[] reelStops;
    static boolean luckyStop;
    public static byte[][] decks;
    public static int[] levelThresholds;
    public static final int[] gradeThresholds;
    public static final int[] gradeScores;
    public static final int[] laneKeys;
    static final int[] rewardTable;
    private static byte[] priceData;
    private static byte[] dealerHand;
    public static int playerDeckIndex;
    public static int dealerDeckIndex;
    public static boolean refreshBackground;
    public static int savedCardStage;
    private static byte[] playerCards;
    private static byte[] opponentCards;
    private static byte[] boardCards;
    private static byte[] duelDeck;
    private static boolean leftFirst;
    private static Unit targetUnit;
    private static SpriteNode targetSprite;
    private static int savedTargetSequence;
    private static int hintGesture;
    private static boolean cardsHidden;
    private static long nextGestureTime;
    private static byte gestureCount;
    private static boolean hintShown;
    private static int playerPoints;
    private static int dealerPoints;
    private static int betMultiplier;
    private static int minBet;
    private static int targetPointsOrLevel;
    private static String headerText;
    private static String subHeaderText;
    private static Unit opponent;
    private static boolean createdUnit;
    private static boolean allowQuit;
    private static byte betMode;
    private static boolean atTarget;
    private static short highLimit;
    private static short lowLimit;
    private static byte menuStep;
    private static int savedTransform;
    private static int messageId;
    public static final int[] gestureSequences;
    static Sprite[] trackLayers;
    static int trackHeight;
    static int noteGap;
    static int tickStep;
    static int holdOffset;
    static int minBonus;
    static int maxBonus;
    static SpriteNode[] headSprites;
    static SpriteNode[] bodySprites;
    static SpriteNode[] tailSprites;
    static int[][] noteTimings;
    static int currentTime;
    static int nextEventTime;
    static int[] noteIndices;
    static int finishedLanes;
    static int totalBonus;
    static boolean[] hitFlags;
    static boolean[] skipFlags;
    static int[][][] noteTables;
    static int levelIndex;
    static short[] levelData;
    static int dataPos;
    static int ghostPos;
    static Sprite[] overlays;
    static SpriteNode[] effectSprites;
    static boolean[] keyHeld;
    static int songPosition;
    static boolean holdActive;
    static boolean releaseGraded;
    static final int[] hitWindows;
    static boolean demoRound;
    static int livesLeft;
    static int scoreGain;
    static int noteCount;
    static int scoreTotal;
    static int maxScore;
    static boolean introPlaying;
    static int[] savedSpriteStates;
    static boolean earlyReleaseCharged;
    static boolean resetPending;
    static int idleTicks;
    static int levelBase;
    static int fastBonus;
    static int phase;
    static boolean fastMode;
    static int lastDataPos;
    static int[] noteStates;
    static long nextSpawnTime;
    static int[] levelUnitPool;
    static SpriteNode[] shots;
    static int shotCount;
    static int[] spawnList;
    static byte[] hitMarks;
    static int currentEntities;
    static byte[] savedUnitBuffer;
    static int shotsLeft;
    static int hitCount;
    static int returnPage;
    static boolean roundOver;
    static int score;
    static int savedMode;
    static int savedAttr8;
    static int savedAttr13;
    static int forbiddenCooldown;
    static long graceDeadline;
    private static int bossTypeId;
    static int roundTimeLeft;
    static int targetEntityType;
    static boolean targetFound;
    static long trialTimeLeft;
    static int returnX;
    static int returnY;
    static int target;
    static long _px;
    static byte[] commandSequence;

    static {
        int[] labelColors = {16754176, 16777215, 0, 16725317, 16741375, 37119, 61440, 16776960};
        loadingAbort = false;
        scrollOffsets = new int[2];
        difficulty = 0;
        routes = null;
        timeTable = null;
        requirements = null;
        requirementHints = null;
        appState = 2;
        spawnTable = new byte[]{0, 2, 1, 0, 5, 1, 0, 7, 1, 0, 8, 1, 0, 9, 1, 0, 10, 1, 3, 0, 1, 3, 1, 1, 22, 8, 1, 10, 1, 1,
                10, 6, 1, 8, 1, 1, 8, 2, 1, 8, 3, 1, 9, 5, 1, 9, 6, 1, 19, 0, 1};
        creationStarted = false;
        coins = 0;
        coinStep = 0;
        startTimedEvent = false;
        messagePortrait = null;
        messageLine = null;
        returnToMenu = false;
        lastAlertTime = 0L;
        firstNoticeStage = 0;
        secondNoticeStage = 0;
        clearBackground = false;
        clearBottomStrip = false;
        menuImages = new Sprite[]{null};
        cursorSprite = null;
        fadeImage = null;
        saveBuffer = null;
        currentLevel = -1;
        levelExitState = 0;
        gameActionKey = false;
        waitTimer = -1;
        focusObject = null;
        timerLocation = -1;
        timerFrozen = false;
        // 1023 has exactly the low ten bits set.
        hudDirty = 1023;
        selectedOption = 0;
        optionCount = 0;
        optionLines = null;
        firstOptionLine = -1;
        busy = false;
        messages = new String[8];
        messageIcons = new Unit[8];
        messageHead = 0;
        messageTail = 0;
        messageIconFrames = new int[8];
        lineBreaks = new short[25];
        effectFrames = 0;
        toastText = null;
        hideOffscreenPointer = false;
        cursorData = new short[]{-1, -1, -1, -1, -1, -1, -1, 0, 0};
        pointerDrawn = false;
        previewUnit = null;
        storyStage = -1;
        vibrateState = 0;
        menuChoice = 0;
        canvasGraphics = null;
        hidden = false;
        frameTime = 0L;
        frameDelta = 0L;
        timestamp = 0L;
        clockMillis = 0L;
        panelImage = null;
        pausedMusic = -1;
        pendingRestart = false;
        screenVars = new int[21];
        targetLocation = -1;
        betAmount = 0;
        levelActive = false;
        clearKeysOnResume = false;
        slotValues = new byte[5];
        clearSlotValues();
        reelStartSpeeds = new int[]{3072, 3584, 3840};
        // Row 0 is 54 zeros. Row 1 has 4 values, row 2 has 3 and the rest have 10. Every row ends
        // in 0, but 0 also appears inside some rows, so a row's length, not a 0, marks where it
        // ends.
        decks = new byte[][]{new byte[54], {49, 22, 40, 0}, {39, 11, 0}, {10, 12, 13, 27, 3, 9, 34, 0, 46, 0},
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
        // gradeThresholds and hitWindows hold equal values in two separate arrays. Editing one
        // leaves the other unchanged.
        gradeThresholds = new int[]{100, 500, 860, 1000};
        gradeScores = new int[]{6, 2, -2, -6, -6};
        laneKeys = new int[]{3, 5, 4};
        rewardTable = new int[]{1, 2, 5, 3};
        priceData = new byte[5];
        dealerHand = new byte[5];
        playerDeckIndex = 0;
        dealerDeckIndex = 0;
        refreshBackground = false;
        savedCardStage = 0;
        playerCards = new byte[2];
        opponentCards = new byte[2];
        boardCards = new byte[5];
        savedTargetSequence = -1;
        highLimit = -1;
        lowLimit = -1;
        menuStep = -1;
        messageId = 0;
        gestureSequences = new int[]{45, 61, 64, 2};
        // Indexed by song, then list, then entry: four songs, each with three lists of different
        // lengths.
        noteTables = new int[][][]{{{5314, 10315, 17504, 19129, 22755, 26068}, {10502, 13753, 19254, 22630, 29631, 32944},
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
        levelIndex = 2;
        keyHeld = null;
        hitWindows = new int[]{100, 500, 860, 1000};
        byte[] speedSteps = {9, 6, 4, 3, -8};
        livesLeft = 2;
        introPlaying = false;
        int[] emptyPair = {-1, -1};
        phase = 0;
        fastMode = false;
        lastDataPos = 0;
        returnPage = -1;
        _px = 0L;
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
     * Same as the full overload, with readAlpha always true.
     */
    static void loadSprite(int resourceId, Sprite[] slots, int index, boolean build, boolean dropPixels, int maxPalettes, boolean hasPartRects) {
        loadSprite(resourceId, slots, index, build, dropPixels, maxPalettes, hasPartRects, true);
    }

    // Loads a sprite from a resource into the given slot, optionally building its frame images and
    // then dropping its pixel data.
    private static void loadSprite(int resourceId, Sprite[] slots, int index, boolean build, boolean dropPixels, int maxPalettes, boolean hasPartRects, boolean readAlpha) {
        // The resource bytes come from GLoftLVNI.readEntry and are handed to parseData starting at
        // offset 0.
        byte[] data = GLoftLVNI.readEntry(resourceId);
        // The slot is always replaced by a new Sprite, discarding what it held. index must lie
        // within slots, or an ArrayIndexOutOfBoundsException is thrown after the resource has
        // already been loaded.
        slots[index] = new Sprite();
        slots[index].parseData(data, 0, maxPalettes, hasPartRects, readAlpha);
        if (build) {
            slots[index].buildImages(0, 0, -1, -1, 0);
        }
        // The pixels are dropped only once the images are built, so dropPixels has no effect when
        // build is false.
        if (build && dropPixels) {
            slots[index].releasePixels();
        }
        // maxPalettes is written to the sprite only when positive. Zero or a negative value leaves
        // the field as parseData set it.
        if (maxPalettes > 0) {
            slots[index].paletteCount = maxPalettes;
        }
    }

    // Draws a black screen wipe for the given elapsed time; returns true once the wipe is complete.
    private static boolean drawWipe(int elapsed, int direction) {
        // Resetting the clip to the full 240 by 320 area stops a clip left by earlier drawing from
        // hiding part of the wipe.
        canvasGraphics.setClip(0, 0, 240, 320);
        // Colour 0 is black, and it stays set on canvasGraphics after the call returns.
        canvasGraphics.setColor(0);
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
        // This left band is direction 0's, and is drawn for every direction but 1, which shrinks
        // its own band to the right edge.
        if (direction != 1) {
            canvasGraphics.fillRect(0, 0, 240 * progress >> 8, 320);
        } else {
            // Direction 1's band shrinks as progress grows. Progress 128 gives a 120-pixel band
            // starting at x 120. Progress 256 gives width 0, so nothing is drawn.
            int width = 240 - (240 * progress >> 8);
            canvasGraphics.fillRect(240 - width, 0, width, 320);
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


    /**
     * Fills a rectangle using a vertical or horizontal linear color gradient.
     * With centerAt set, the gradient turns back at the middle of the rectangle.
     */
    private static void fillGradientRect(Graphics gfx, int x, int y, int width, int height, int startColor, int endColor, boolean centerAt, boolean horizontal) {
        // Equal colours take a single fill and skip the per-row stepping below.
        if(startColor == endColor) {
            gfx.setColor(startColor);
            gfx.fillRect(x, y, width, height);
            return;
        }

        int start, end, turn, length;
        if(horizontal) {
            start = x;
            end = x + width;
            turn = centerAt ? start + (width >> 1) : end;
            length = width;
        } else {
            start = y;
            end = y + height;
            turn = centerAt ? start + (height >> 1) : end;
            length = height;
        }

        int s_r = startColor >> 16 & 0xFF,
            s_g = startColor >> 8 & 0xFF,
            s_b = startColor & 0xFF;
        // channels are stepped in 1/128 units
        int d_r = ((endColor >> 16 & 0xFF) - s_r << 7) / length,
            d_g = ((endColor >> 8 & 0xFF) - s_g << 7) / length,
            d_b = ((endColor & 0xFF) - s_b << 7) / length;
        // Accumulators carry 7 fraction bits, so small per-row steps still add up. Example: red
        // 0x10 to 0x90 over 128 rows gives d_r = (0x80<<7)/128 = 128, exactly one colour unit per
        // row.
        int r = s_r << 7,
            gr = s_g << 7,
            b = s_b << 7;

        for(int pos = start; pos < end; pos++) {
            // Past the midpoint the deltas flip so the second half runs back toward startColor.
            // Setting turn to end makes the flip happen only once.
            if(pos > turn) {
                turn = end;
                d_r = -d_r;
                d_g = -d_g;
                d_b = -d_b;
            }

            // Alpha is forced opaque, and >>7 drops the fraction bits.
            gfx.setColor(0xFF000000 | r >> 7 << 16 | gr >> 7 << 8 | b >> 7);
            if(horizontal) gfx.fillRect(pos, y, 1, height);
            else gfx.fillRect(x, pos, width, 1);
            r += d_r;
            gr += d_g;
            b += d_b;
        }
    }

    private static void loadHeaderSprites() {
        GLoftLVNI.openResource("/1");
        headerSprite = new Sprite();
        headerSprite.parseData(GLoftLVNI.readEntry(7), 0, 3, false, false);
        leftTab = new Sprite();
        leftTab.parseData(GLoftLVNI.readEntry(5), 0, 3, false, true);
        fontLarge = new Sprite();
        fontLarge.parseData(GLoftLVNI.readEntry(6), 0, 3, false, true);
        GLoftLVNI.closeResource();
    }

    private static void updateTabs() {
        int palette=0, stripColor = 0x6868A0;
        // Palette 0 unless a clock exists: night uses 1, evening uses 2.
        if(MapRenderer.scriptFlags != null) {
        	if(MapRenderer.isNightTime()) {
            	palette=1;
            	stripColor = 0x80008;
        	} else if(MapRenderer.isDusk()){
            	palette=2;
            	stripColor = 0x684880;
        	}
        }

        headerSprite.currentPalette = palette;
        leftTab.currentPalette = palette;
        fontLarge.currentPalette = palette;

        canvasGraphics.setClip(0, 18, 240, 110);
        headerSprite.drawPartTransformed(canvasGraphics, 0, 0, 120, 18, 0, 0, 0);
        canvasGraphics.setColor(stripColor);
        canvasGraphics.fillRect(0, 101, 240, 15);
        leftTab.drawPartTransformed(canvasGraphics, 0, 0, 120, 78, 0, 0, 0);
        fontLarge.drawPartTransformed(canvasGraphics, 0, 0, 192, 83, 0, 0, 0);
        // Restores the full-screen clip for later drawing.
        canvasGraphics.setClip(0, 0, 240, 320);
    }

    public static void drawLoadingScreen(Graphics g, int progress, int total, boolean loading, boolean done) {
        // The indicator images load lazily and reload after the end of this method frees them.
        if(menuImages[0] == null) {
            GLoftLVNI.openResource("/1");
            loadSprite(3, menuImages, 0, true, true, -1, false);
            GLoftLVNI.closeResource();
            cursorSprite = new SpriteNode(menuImages[0], 0, 0, null);
        }

        if(headerSprite == null) {
            loadHeaderSprites();
        }

        updateTabs();
        g.setColor(0xFF00007D);
        g.fillRect(0, 253, 240, 31);
        g.setColor(0xFF1E40BA);
        g.drawLine(0, 252, 240, 252);
        g.drawLine(0, 284, 240, 284);
        g.setColor(0xFF2875F5);
        g.drawLine(0, 251, 240, 251);
        g.drawLine(0, 285, 240, 285);
        g.setColor(0xFFA1D0FF);
        g.drawLine(0, 250, 240, 250);
        g.drawLine(0, 286, 240, 286);
        g.setColor(0xFFFFF2F2);
        g.drawLine(0, 249, 240, 249);
        g.drawLine(0, 287, 240, 287);
        g.setColor(0xFFA1D0FF);
        g.drawLine(0, 248, 240, 248);
        g.drawLine(0, 288, 240, 288);
        g.setColor(0xFF833CFF);
        g.drawLine(0, 247, 240, 247);
        g.drawLine(0, 289, 240, 289);

        // The bottom strip is cleared once, then the flag resets.
        if(clearBottomStrip) {
            g.setColor(0);
            g.setClip(0, 300, 240, 40);
            g.fillRect(0, 300, 240, 40);
            g.setClip(0, 0, 240, 320);
            clearBottomStrip=false;
        }

        fillGradientRect(g, 0, 236, 240, 11,  0xFF0F0A22,   0xFF593CCC, false, false);
        fillGradientRect(g, 0, 290, 240, 11,  0xFF593CCC, 0xFF0F0A22, false, false);
        if(done) {
            g.setColor(0);
            g.fillRect(0, 301, 240, 14);
			// Text blinks: shown 4 of every 8 frames.
			if(frameTime%8 < 4)
				textRenderer.drawText(g, GLoftLVNI.decodeString(1149), 120, 305, 17, 0);

	        cursorSprite.renderAt(g, 120, 160, 1);
	        cursorSprite.advanceFrame();

        } else {
            // The frame scales 0..11 with progress, and total must be nonzero. Example: 6 of 12
            // gives 5.
            int frame = progress*11/total;
            cursorSprite.frameSet.drawPartTransformed(g, 0, frame, 120, 160, 0, 0, 0);
        }

        // Frees the cursor images once loading advances.
        if(loading && advanceNow){
          	menuImages[0] = null;
            cursorSprite = null;
        }
    }

    private static void drawSideBars(Graphics g) {
        // From 14 on nothing is drawn. Bars are 43 px per step and alternate sides every 31-px
        // row.
        if(bubbleState[0] >= 14) return;
        int barWidth = 43*bubbleState[0],
              rightSideX = 240-barWidth;
        int step = 31;

        boolean toggle = true;
        g.setClip(0, 0, 240, 320);

        for(int y=0; y<320; y+=step) {
            drawBanner(g, toggle ? barWidth : rightSideX, y, toggle);
            toggle = !toggle;
        }

        // The label rides with the left bar edge and disappears from 7 on.
        if(bubbleState[0] < 7)
            textRenderer.drawText(g, GLoftLVNI.decodeString(0x2C7), barWidth-130, 133, 17, 0);
    }

    private static void initWave(int direction) {
        wavePhase = GLoftLVNI.randomRange(0, 0x7f);
        waveStartTime = (int)clockMillis;
        // Direction 1 grows the wave from flat. Any other direction starts at full amplitude (56).
        waveAmplitude = direction == 1 ? 0 : 0x38;
        transitionDir = direction;
        pendingPhaseState = 0x55;
        clearBackground = false;
        hudDirty |= 0x3ff;
    }

    private static void drawWaveLines(int y, int offset) {
        canvasGraphics.setClip(0, 38, 240, 240);
        // The background repeats every 262 pixels. Each row is drawn from two copies, and rows
        // past 262-scrollY use the vertically wrapped copy.
        if((y-38) < 262-scrollY) {
            canvasGraphics.clipRect(0, y, 262-scrollX+offset, 2);
            canvasGraphics.drawImage(MapRenderer.bufferImage, -scrollX+offset, 38 - scrollY, 0x14);
            canvasGraphics.setClip(0, 38, 240, 240);
            canvasGraphics.clipRect((262-scrollX)+offset, y, scrollX+(offset << 1), 2);
            canvasGraphics.drawImage(MapRenderer.bufferImage, 262-scrollX+offset, 38 - scrollY, 0x14);
        } else {
            canvasGraphics.clipRect(0, y-1, 262-scrollX+offset, 2);
            canvasGraphics.drawImage(MapRenderer.bufferImage, -scrollX+offset, 38 + (240-scrollY) + 22, 0x14);
            canvasGraphics.setClip(0, 38, 240, 240);
            canvasGraphics.clipRect((262-scrollX)+offset, y-1, scrollX+(offset << 1), 2);
            canvasGraphics.drawImage(MapRenderer.bufferImage, 262-scrollX+offset, 38 + (240-scrollY) + 22, 0x14);
        }
    }

    /**
     * Redraws the background in two-pixel rows, each shifted by a sine-driven offset.
     */
    private static boolean updateWave() {
        try {
            for(int angle = wavePhase, i=38; i<=282; i+=2) {
                drawWaveLines(i, waveOffset);
                waveOffset = GLoftLVNI.sin(angle)*waveAmplitude>>8;
                angle = (angle+12)&0xff;
            }
        } catch (Exception e) { }

        wavePhase = (wavePhase+30)&0xff;
        // Amplitude moves linearly between 0 and 56 over 1500 ms. The transition ends once it
        // leaves that range.
        if(transitionDir == -1) waveAmplitude = (0x38-0x38*((int)clockMillis-waveStartTime)/1500);
        else waveAmplitude = 0x38*((int)clockMillis-waveStartTime)/1500;
        if(waveAmplitude > 56 || waveAmplitude < 0) {
            clearBackground = transitionDir == 1;
            return true;
        }
        return false;
    }

    private static void startWipe(int startX, int startY, int endX, int endY, int direction) {
        wipeX = startX;
        wipeY = startY;
        // The centre reaches the end point in 19 steps. Integer division truncates, so it may stop
        // short.
        wipeDx = (endX - startX)/19;
        wipeDy = (endY - startY)/19;
        wipeStep=0;
        transitionDir = direction;
        clearBackground = false;
        pendingPhaseState = 0x56;
    }

    private static boolean updateWipe() {
        int size;
        // Direction -1 grows the shape from 0 to 20, and any other direction shrinks it from 20.
        // Size 0 blacks out the whole play area. The wipe finishes on the 21st call.
        if(transitionDir == -1) size = wipeStep;
        else size = (20-wipeStep);

        if(size <= 0) {
            canvasGraphics.setColor(0x000000);
            canvasGraphics.fillRect(0, 38, 240, 240);
        } else {
            drawPolygonWipe(canvasGraphics, size*2, (size*8)&0xff, wipeX, wipeY, 0x000000);
        }

        if(wipeStep >= 20) {
            clearBackground=transitionDir == 1;
            clearColor = 0;
            return true;
        }

        wipeStep++; wipeX+=wipeDx; wipeY+=wipeDy;
        return false;
    }

    /**
     * Fills the play area around a scaled and rotated ten-point shape centred at (centerX, centerY).
     */
    private static void drawPolygonWipe(Graphics g, int scale, int angleIndex, int centerX, int centerY, int color) {
        // Ten-point star in 8.8 fixed point; scale 256 draws it at 1x.
        int shapeX[] = {0, 0x300, 0x900, 0x400, 0x500, 0, -0x500, -0x400, -0x900, -0x300};
        int shapeY[] = {-0x800, -0x200, -0x100, 0x300, 0x800, 0x400, 0x800, 0x300, -0x100, -0x200};
        int px[] = new int[11];
        int py[] = new int[11];
        int cosv = 0, sinv = 0;
        // Lookup results are treated as values scaled by 256. If a lookup throws, both stay 0 and
        // every point collapses onto the centre.
        try{
            cosv = GLoftLVNI.cos(angleIndex);
            sinv = GLoftLVNI.sin(angleIndex);
        } catch(Exception e) { }

        for(int i=0; i<10; i++) {
            int zx = (shapeX[i]*scale)>>8, zy = (shapeY[i]*scale)>>8;
            px[i] = ((zx*cosv - zy*sinv)>>8) + centerX;
            py[i] = ((zx*sinv + zy*cosv)>>8) + centerY;
        }

        // Vertex 10 repeats vertex 0, so index+1 stays in range for the last point.
        px[10] = px[0]; py[10] = py[0]; int minx = 0, miny = 0, maxx = 0, maxy = 0, extremes[] = {0, 0, 0, 0, 0};
        // Extremes are searched among outer (even) vertices only.
        for(int i=2; i<10; i+=2) {
            if(px[i]<px[minx]) minx = i;
            if(py[i]<py[miny]) miny = i;
            if(px[i]>px[maxx]) maxx = i;
            if(py[i]>py[maxy]) maxy = i;
        }

        extremes[0] = minx; extremes[1] = miny; extremes[2] = maxx; extremes[3] = maxy;
        g.setClip(0, 38, 240, 240); g.setColor(color);

        int corners[][] = {
            {minx, miny},
            {maxx, miny},
            {maxx, maxy},
            {minx, maxy},
        };
        extremes[4] = minx;

        for(int i=0; i<4; i++) {
            int next = extremes[i] + 2, cornerX = corners[i][0];
            // Next outer vertex after the extreme, wrapping past 9.
            next %= 10;
            if(next == extremes[i+1]) {
                g.fillTriangle(px[cornerX], py[corners[i][1]], px[extremes[i]], py[extremes[i]], px[extremes[i+1]], py[extremes[i+1]]);
                g.fillTriangle(px[extremes[i]+1], py[extremes[i]+1], px[extremes[i]], py[extremes[i]], px[extremes[i+1]], py[extremes[i+1]]);
            } else {
                g.fillTriangle(px[cornerX], py[corners[i][1]], px[extremes[i]], py[extremes[i]], px[next], py[next]);
                g.fillTriangle(px[extremes[i]+1], py[extremes[i]+1], px[extremes[i]], py[extremes[i]], px[next], py[next]);
                g.fillTriangle(px[cornerX], py[corners[i][1]], px[extremes[i+1]], py[extremes[i+1]], px[next], py[next]);
                g.fillTriangle(px[next+1], py[next+1], px[extremes[i+1]], py[extremes[i+1]], px[next], py[next]);
            }
        }

        // The four rectangles cover everything outside the shape's bounding box.
        g.fillRect(0, 38, px[extremes[0]]-0, 240);
        g.fillRect(px[extremes[0]], 38, px[extremes[2]]-px[extremes[0]], py[miny]-38);
        g.fillRect(px[extremes[2]], 38, 240-px[extremes[2]], 240);
        g.fillRect(px[extremes[0]], py[extremes[3]], px[extremes[2]]-px[extremes[0]], 278-py[extremes[3]]);
    }

    private static void startFade(int color, int duration) {
        // The counter is clamped to 2..255 and doubles as the frame count.
        bubbleState[0] = Math.max(Math.min(duration-5, 255), 2);
        // 76800 = 240*320, a full-screen overlay.
        int pixels[] = new int[76800];
        // Per-frame alpha is 255/(count/2). Example: duration 25 gives count 20 and alpha 25.
        int argb = color | (255/(bubbleState[0]>>1))<<24;
        for(int i=0; i<76800; i++) {
            pixels[i] = argb;
        }

        fadeImage = Image.createRGBImage(pixels, 240, 320, true);
        clearBackground = false;
        // clearColor keeps the fade colour until a wipe resets it to 0.
        clearColor = color;
        pendingPhaseState = 0x57;
    }

   private static boolean updateFade() {
        if(fadeImage != null)
            canvasGraphics.drawImage(fadeImage, 0, 0, 0x14);
        // Below 15 frames remaining the overlay is drawn twice, darkening faster.
        if(bubbleState[0] < 15 && fadeImage != null)
            canvasGraphics.drawImage(fadeImage, 0, 0, 0x14);
        if(--bubbleState[0] <= 0) {
            fadeImage = null;
            clearBackground=true;
            return true;
        }
        return false;
    }

    private static void initMenuList(int size, int selected, boolean extraRow) {
        // extraRow appends one fixed row after the regular entries. Arrays hold 16 rows, so size
        // is at most 15 here.
        if(extraRow) size++;
        lifeCounters[1] = size;
        lifeCounters[0] = selected;

        for(int i = 0; i < size; i++) {
            historyX[i] = 0x11b;
            // -1 means the row shows no icon.
            menuIcons[i] = -1;
            menuLabels[i] = null;
        }

        if(extraRow) {
            historyX[size-1] = 0x0000;
            menuIcons[size-1] = 0x0015;
        }

        // Both -1 until set. handleMenuInput(true) copies [5] into pendingPhaseState only while [4]
        // is -1.
        lifeCounters[4] = -1;
        lifeCounters[5] = -1;
    }

    private static void drawMenuList(Graphics g, boolean titleOnly, boolean anchored) {
        g.setClip(0, 0, 240, 320);
        int maxWidth = 0;
        for(int i = 0; i < lifeCounters[1]; i++) {
            if(historyX[i] < 0) continue;
            String str = GLoftLVNI.decodeString(historyX[i]);
            if(menuLabels[i] != null) {
                str += menuLabels[i];
            }

            textRenderer.measureText(str);
            if(Sprite.textWidth > maxWidth) {
                maxWidth = Sprite.textWidth;
            }
        }

        String str = null;
        if(!titleOnly) {
            str = GLoftLVNI.decodeString(lifeCounters[3]);
            textRenderer.measureText(str);
            if(Sprite.textWidth > maxWidth) {
                maxWidth = Sprite.textWidth;
            }
        }

        str = GLoftLVNI.decodeString(lifeCounters[2]);
        textRenderer.measureText(str);
        if(Sprite.textWidth > maxWidth) {
            maxWidth = Sprite.textWidth;
        }

        // Example: textHeight 12 gives 21-px rows.
        int spacing = Sprite.textHeight*7/4;
        int rowsHeight = lifeCounters[1]*spacing;
        // Height covers the two 18-px header bars, one border pixel and the rows.
        int height = 18+18+1+rowsHeight, width = maxWidth+52;
        int startX = (240-width)/2,
            startY = (320-height)/(!busy ? 2 : 3);

        switch(screenState) {
            case 5:
            case 21:
                startY += 40;
                break;
        }

        // When anchored, the box's right edge lies two pixels past marker 6 of
        // hudNodes[8].
        if(anchored) {
            SpriteNode softkeys = hudNodes[8];
            int anchor[] = softkeys.getMarkerPosition(6);

            startY = anchor[1];
            startX = anchor[0] - width + 2;
        }

        if(!titleOnly) {
            // border
            Unit.drawFramed(g, startX, startY, width, height, 0xC6E4FF, 0x6B41F2, 0x000000);
        }
        width -= 2;
        g.setColor(0x6B41F2);

        // top container
        if(titleOnly) {
           Unit.drawFramed(g, startX, startY, width+1, 18, 0xFFFFFF, 0xFFFFFF, 0x000000);
        } else {
            g.fillRect(startX+1, startY+1, width, 18);
        }

        // title
        textRenderer.drawText(g, GLoftLVNI.decodeString(lifeCounters[2]), startX+width/2, startY+1+4, 0x11, 1);

        if(titleOnly) return;

        // subtitle
        g.setColor(0x366FF2);
        g.fillRect(startX+1, startY+18, width, 18);

        textRenderer.drawText(g, GLoftLVNI.decodeString(lifeCounters[3]), startX+1+25, startY+18+4, 0x14, 0);
        g.setColor(0xC6E4FF);

        // The highlight uses the brighter colour 6 of every 8 frames.
        if((stateTicks % 8) < 6) {
            g.setColor(0x3BB7FF);
        }

        g.fillRect(startX+1, startY+18+18+lifeCounters[0]*spacing, width, spacing);

		int matched = 0;
        for(int i = 0; i < lifeCounters[1]; i++) {
            int y = startY+18+18+i*spacing;
            String label = GLoftLVNI.decodeString(historyX[i]);
            if(menuLabels[i] != null) {
                label += menuLabels[i];
            }

            int style = 1;
            if(historyX[i] == 0xc) style = 4;
            textRenderer.drawText(g, label, startX+1+25, y+1+6, 0x14, style);

            if(menuIcons[i] != -1) {
                if((frameTime % 12) < 6) {
                	animations[1].drawPartTransformed(g, menuIcons[i], 0, startX - 2, y - 5, 0, 0, 0);
            	}
            }

            if(levelTimer == 0x1f || levelTimer == 0x18) {
                if(cursorData[3] >= 0) {
                    int stop = nextStop(currentPage, cursorData[3], levelTimer == 0x1f);
                    // matched limits the 0x1de match to one row per draw.
                    if(historyX[i] == (0xbc + stop) || (historyX[i] == 0x1de && stop != currentPage && matched == 0)) {
                        matched = 1;
                        drawCursor(g, startX+10, y+0x16);
                        if(menuIcons[i] != -1) menuIcons[i] = -1;
                    }
                }
            }
        }
    }

    // The location to head for next on the way from location from to location to.
    static final int nextStop(int from, int to, boolean isCAB) {
        if(routes == null || from == to)
            return to;

        // With isCAB, a destination of 13 or 14 maps to 3 before the table is read.
        if(((to == 0xe) || (to == 0xd)) && isCAB)
            return 0x03;

        // Each short in routes[from] packs three 5-bit entries. to/3 picks the short and (to%3)*5
        // the field. Example: to=7 reads short 2, bits 5..9.
        int stop = routes[from][to/3]>>(to%3)*5 & 0x1f;
        // An all-ones field (0x1f) means no entry, so the destination itself is returned.
        if(stop==0x1f)
            return to;

        return stop;
    }

    private static void handleMenuInput(boolean pushed) {
        if(pushed){
            if(advanceNow && lifeCounters[4]==-1) pendingPhaseState = lifeCounters[5];
        }

        // Negative input state means pressed. Selection wraps at both ends.
        if(inputStates[1] < 0) {
            if(lifeCounters[0] > 0)
                lifeCounters[0]--;
            else
                lifeCounters[0] = (lifeCounters[1]-1);
        }

        if(inputStates[2] < 0) {
            if(lifeCounters[0] < (lifeCounters[1]-1)) lifeCounters[0]++;
            else lifeCounters[0] = 0;
        }
    }

    /*****************************************
     *                                       *
     *              Conversions              *
     *                                       *
     *****************************************/
    private static void writeShort(short value, byte data[], int offset) {
    	// Big-endian, high byte first.
    	data[offset] = (byte)(value >>> 8);
        data[offset+1] = (byte)(value & 0xff);
    }

    /**
     * Big-endian; the result is unsigned, 0..65535.
     */
    static int readShort(byte data[], int offset){
        return (((data[offset]&0xff)<<8) | (data[offset+1]&0xff));
    }

    static void writeInt(int value, byte data[], int offset){
        data[offset] = (byte)(value >>>24);
        data[offset+1] = (byte)(value >>>16);
        data[offset+2] = (byte)(value >>> 8);
        data[offset+3] = (byte)(value & 0xff);
    }

    /**
     * Big-endian; the top byte sets the sign of the result.
     */
    static int readInt(byte data[], int offset) {
       return (((data[offset]&0xff)<<24) | ((data[offset+1]&0xff)<<16 | ((data[offset+2]&0xff) << 8) | (data[offset+3]&0xff)));
    }

    private static void writeLong(long value, byte data[], int offset) {
        data[offset] = (byte)(value >>> 56);
        data[offset+1] = (byte)(value >>> 48);
        data[offset+2] = (byte)(value >>> 40);
        data[offset+3] = (byte)(value >>> 32);
        data[offset+4] = (byte)(value >>> 24);
        data[offset+5] = (byte)(value >>> 16);
        data[offset+6] = (byte)(value >>> 8);
        data[offset+7]=(byte)(value & 0xff);
    }


    // Save records, the level script table and the yes/no dialog.
    // Reads a big-endian 64-bit value.
    static long readLong(final byte[] data, final int offset) {
        // Big-endian: bytes 00 00 00 00 00 00 01 02 give 258. The last byte needs no long cast
        // because the masked int is never negative.
        return ((long)(data[offset + 0] & 0xFF) << 56
                | (long)(data[offset + 1] & 0xFF) << 48
                | (long)(data[offset + 2] & 0xFF) << 40
                | (long)(data[offset + 3] & 0xFF) << 32
                | (long)(data[offset + 4] & 0xFF) << 24
                | (long)(data[offset + 5] & 0xFF) << 16
                | (long)(data[offset + 6] & 0xFF) << 8
                |  (data[offset + 7] & 0xFF));
    }

    // Writes or reads the single flag byte kept in the "IGP142" record store.
    private static void saveFlagRecord(final boolean save) {
        final byte[] record = { 0 };
        try {
            // Record id 1 is taken to be the record that the first save added.
            final RecordStore store = RecordStore.openRecordStore("IGP142", true);
            if (save) {
                record[0] = (byte)(active ? 1 : 0);
                if (store.getNumRecords() == 0) {
                    store.addRecord(record, 0, 1);
                }
                else {
                    store.setRecord(1, record, 0, 1);
                }
            }
            else if (store.getNumRecords() == 0) {
                active = false;
            }
            else {
                store.getRecord(1, record, 0);
                active = (record[0] == 1);
            }
            store.closeRecordStore();
            System.gc();
        }
        catch (final Exception ignored) {}
    }

    // Saves the game into the record store, or loads it back. With rawOnly
    // the record is only copied into saveBuffer; with headerOnly only the
    // first two bytes are applied.
    private static boolean syncSaveRecord(final boolean save, final boolean rawOnly, final boolean headerOnly) {
        RecordStore store = null;
        RecordEnumeration records = null;
        boolean result;
        try {
            // One 4053-byte buffer is allocated once and reused for every save and load.
            if (saveBuffer == null) {
                saveBuffer = new byte[4053];
            }
            // The store is named "LasVegasNights0", and deleteSaveRecord removes the same name.
            store = RecordStore.openRecordStore("LasVegasNights" + 0, true);
            records = store.enumerateRecords(null, null, false);
            if (!rawOnly && save) {
                final Unit player = units[0];
                // Single-byte fields keep only the low 8 bits and read back sign-extended. For
                // example, a value of 200 loads as -56.
                saveBuffer[0] = (byte) vibrateState;
                saveBuffer[1] = (byte) difficulty;
                for (int i = 0; i < Unit.entryCount; i++) {
                    saveBuffer[2 + i] = (byte) player.stats[i];
                }
                writeInt(player.position[0], saveBuffer, 59);
                writeInt(player.position[1], saveBuffer, 63);
                writeInt(player.stats[42], saveBuffer, 67);
                saveBuffer[71] = (byte) currentPage;
                writeLong(MapRenderer.rawFlagAcc, saveBuffer, 72);
                for (int i = 0; i < 32; i++) {
                    writeShort(MapRenderer.scriptFlags[i], saveBuffer, 80 + i * 2);
                }
                for (int i = 0; i < 16; i++) {
                    saveBuffer[144 + i] = MapRenderer.config[i];
                }
                writeInt(storyStage, saveBuffer, 210);
                for (int i = 0; i < 9; i++) {
                    writeShort(cursorData[i], saveBuffer, 214 + i * 2);
                }
                writeLong(MapRenderer.getElapsedTime(), saveBuffer, 232);
                saveBuffer[240] = (byte) timerLocation;
                writeShort((short) timerLevel, saveBuffer, 241);
                writeLong(cooldownMs, saveBuffer, 243);
                saveBuffer[251] = (byte) (timerFrozen ? 1 : 0);
                saveBuffer[252] = (byte) (MapRenderer.mapFlag ? 1 : 0);
                saveBuffer[253] = Unit.difficulty;
                saveBuffer[254] = (byte) Unit.lastSlot;
                saveBuffer[255] = (byte) (Unit.flagSet ? 1 : 0);
                writeShort(Unit.flags, saveBuffer, 256);
                saveBuffer[1476] = firstNoticeStage;
                saveBuffer[258] = secondNoticeStage;
                System.arraycopy(Unit.savedAttrs, 0, saveBuffer, 259, 5);
                System.arraycopy(Unit.tmpAttrs, 0, saveBuffer, 264, 5);
                writeLong(Unit.version, saveBuffer, 160);
                for (int i = 0; i < 25; i++) {
                    saveBuffer[185 + i] = Unit.slotDone[i] ? (byte) 1 : (byte) 0;
                }
                for (int i = 0; i < 16; i++) {
                    writeLong(Unit.timeSlots[i], saveBuffer, 269 + i * 8);
                }
                for (int i = 0; i < 56; i++) {
                    writeShort((short) Unit.timers[i], saveBuffer, 397 + i * 2);
                }
                for (int i = 0; i < player.cooldowns.length; i++) {
                    saveBuffer[509 + i] = player.cooldowns[i];
                }
                for (int i = 0; i < 64; i++) {
                    if (i < MapRenderer.timestamps.length) {
                        writeLong(MapRenderer.timestamps[i], saveBuffer, 549 + i * 8);
                    }
                }
                for (int i = 0; i < 25; i++) {
                    saveBuffer[1061 + i] = (byte) Unit.slotIds[i];
                }
                for (int i = 0; i < 168; i++) {
                    saveBuffer[1086 + i] = (byte) Unit.tempTable[i];
                }
                writeInt(Unit.totalValue, saveBuffer, 1254);
                for (int i = 0; i < 200; i++) {
                    if (i < Unit.noteKey.length()) {
                        saveBuffer[1258 + i] = (byte) Unit.noteKey.charAt(i);
                    } else {
                        saveBuffer[1258 + i] = 0;
                    }
                }
                saveBuffer[1458] = (byte) Unit.noteParam;
                System.arraycopy(Unit.achievements, 0, saveBuffer, 1459, 17);
                for (int i = 0; i < 10; i++) {
                    if (i < playerName.length()) {
                        saveBuffer[1808 + i] = (byte) playerName.charAt(i);
                    } else {
                        // Names shorter than 10 characters are padded with -127. Characters are
                        // truncated to their low byte, as in Unit.noteKey above.
                        saveBuffer[1808 + i] = -127;
                    }
                }
                // Up to 25 other units, 89 bytes each.
                int saved = 0;
                for (int i = 1; i < units.length; i++) {
                    final Unit unit = units[i];
                    // Unit slots start at 1818 and take 89 bytes each, so 25 slots end at 4043,
                    // inside the 4053-byte buffer.
                    final int base = 1818 + saved * 89;
                    if (unit != null && unit.savedState != null) {
                        // More than 25 saveable units aborts with false before anything reaches
                        // the store; saveBuffer is then left partly overwritten.
                        if (saved >= 25) {
                            return false;
                        }
                        saveBuffer[base + 0] = (byte) i;
                        saveBuffer[base + 1] = unit.kind;
                        for (int j = 0; j < 56; j++) {
                            saveBuffer[base + 2 + j] = (byte) unit.stats[j];
                            if (j == 1) {
                                // The second stat is stored with 480 subtracted and wrapped to one
                                // byte, since the byte cannot hold its raw range.
                                saveBuffer[base + 2 + j] -= 480;
                            }
                        }
                        for (int j = 0; j < 21; j++) {
                            saveBuffer[base + 58 + j] = unit.state[j];
                        }
                        // Saving has a side effect: engaged units below index 28 are disengaged
                        // after their stats have been copied.
                        if (i < 28 && unit.isEngaged()) {
                            unit.clearTargets();
                        }
                        for (int j = 0; j < 10; j++) {
                            saveBuffer[base + 79 + j] = unit.savedState[j];
                        }
                        saved++;
                    }
                }
                for (; saved < 25; saved++) {
                    // Unused slots get a zero first byte. That byte is the unit index, and index 0
                    // is the player, who is never stored here, so 0 can mark an empty slot.
                    saveBuffer[1818 + saved * 89 + 0] = 0;
                }
                // Only the first record in the store is used: it is overwritten if present,
                // otherwise a new one is added.
                if (records.hasNextElement()) {
                    store.setRecord(records.nextRecordId(), saveBuffer, 0, saveBuffer.length);
                    return true;
                }
                store.addRecord(saveBuffer, 0, saveBuffer.length);
                return true;
            }
            try {
                // An empty store makes nextRecordId throw InvalidRecordIDException, which turns
                // into a false result.
                final byte[] record = store.getRecord(records.nextRecordId());
                // A record shorter than the full layout is rejected and nothing is applied.
                if (record.length < 4053) {
                    return false;
                }
                System.arraycopy(record, 0, saveBuffer, 0, record.length);
                if (headerOnly) {
                    vibrateState = saveBuffer[0];
                    difficulty = saveBuffer[1];
                    return true;
                }
                // Only the fields below are applied here. Position, stats and the other stored
                // sections stay in saveBuffer only.
                if (!rawOnly) {
                    currentPage = saveBuffer[71];
                    storyStage = readInt(saveBuffer, 210);
                    for (int i = 0; i < 9; i++) {
                        cursorData[i] = (short) readShort(saveBuffer, 214 + i * 2);
                    }
                    timerLocation = saveBuffer[240];
                    timerLevel = readShort(saveBuffer, 241);
                    cooldownMs = readLong(saveBuffer, 243);
                    timerFrozen = saveBuffer[251] == 1;
                    MapRenderer.mapFlag = saveBuffer[252] == 1;
                    Unit.difficulty = saveBuffer[253];
                    Unit.lastSlot = saveBuffer[254];
                    Unit.flagSet = saveBuffer[255] == 1;
                    Unit.flags = (short) readShort(saveBuffer, 256);
                    firstNoticeStage = saveBuffer[1476];
                    secondNoticeStage = saveBuffer[258];
                    System.arraycopy(saveBuffer, 259, Unit.savedAttrs, 0, 5);
                    System.arraycopy(saveBuffer, 264, Unit.tmpAttrs, 0, 5);
                    System.arraycopy(saveBuffer, 1459, Unit.achievements, 0, 17);
                    MapRenderer.restored = true;
                    return true;
                }
                // With rawOnly the record has only been copied into saveBuffer. A call with
                // rawOnly and save both true also lands here, so it reads instead of writing.
                result = true;
            }
            catch (final InvalidRecordIDException e) {
                records.reset();
                return false;
            }
        }
        catch (final Exception e) {
            return false;
        }
        finally {
            // The finally block runs on every return above, so the enumeration and store are
            // released even on the early false returns.
            if (records != null) {
                records.destroy();
            }
            if (store != null) {
                try {
                    store.closeRecordStore();
                }
                catch (final RecordStoreException ignored) {}
            }
            System.gc();
        }
        return result;
    }

    private static void deleteSaveRecord() {
        try {
            // Deletes the whole store, not a single record; failures such as a missing store are
            // ignored.
            RecordStore.deleteRecordStore("LasVegasNights" + 0);
        }
        catch (final Exception ignored) {}
    }

    // Draws the two-choice dialog around Unit.nameText and handles its keys.
    private static void drawOptionsMenu(final Graphics graphics) {
        if (menuChoice == 6) {
            graphics.setClip(0, 0, 240, 320);
        }
        if (screenState == 16) {
            graphics.setColor(0);
            graphics.fillRect(0, 257, 240, 22);
        }
        Unit.nameText = Unit.wrapText(Unit.nameText, 226);
        // One line is added for spacing. For a two-line text, textHeight is 42, boxHeight is 118,
        // and the box top is 38 + (122 >> 1) = 99.
        final int textHeight = (1 + layoutMessage(Unit.nameText)) * 14;
        final int boxHeight = 40 + textHeight + 36;
        int y = 38 + (240 - boxHeight >> 1);
        // y of the separator above the two choices.
        final int separatorY = 18 + y + textHeight - 2;
        Unit.drawFramed(graphics, 7, y, 226, boxHeight, 13034751, 0, 0);
        graphics.setColor(7029234);
        graphics.fillRect(8, y + 1, 224, 18);
        graphics.drawLine(23, separatorY, 217, separatorY);
        // While dialogOpened is set, the choice is forced every frame: 0 normally, 1 in screen
        // state 2.
        if (dialogOpened) {
            frameCounter = 0;
        }
        if (dialogOpened && screenState == 2) {
            frameCounter = 1;
        }
        graphics.setColor(0);
        graphics.fillRect(7, y + 1 + 18, 226, 1);
        int titleId = 717;
        int upperTextId = 334;
        int lowerTextId = 333;
        if (5 == screenState || screenState == 2) {
            titleId = 43;
            upperTextId = 20;
            lowerTextId = 19;
            if (screenState == 2) {
                upperTextId = 19;
                lowerTextId = 20;
            }
        }
        textRenderer.drawText(graphics, GLoftLVNI.decodeString(titleId), 120, y + 2 + 9 - 6, 17, 0);
        y += 27;
        if (Unit.nameText != null) {
            textRenderer.drawText(graphics, Unit.nameText, 120, y, 17, 1);
        }
        int choiceY = y + textHeight;
        graphics.setColor(3913727);
        // Choice 0 highlights the lower row, choice 1 the upper one. The highlighted row is drawn
        // with style 0.
        graphics.fillRect(8, choiceY + (1 - frameCounter) * 18, 224, 18);
        choiceY += 4;
        textRenderer.drawText(graphics, GLoftLVNI.decodeString(upperTextId), 120, choiceY, 17, 1 - frameCounter);
        choiceY += 18;
        textRenderer.drawText(graphics, GLoftLVNI.decodeString(lowerTextId), 120, choiceY, 17, frameCounter);
        // With two choices, both keys simply toggle; the modulo and the wrap to 1 give the same
        // result.
        if (inputStates[1] < 0) {
            frameCounter = (frameCounter + 1) % 2;
        }
        if (inputStates[2] < 0) {
            frameCounter--;
            if (frameCounter < 0) {
                frameCounter = 1;
            }
        }
        // In screen state 2, advancing or key 14 closes the dialog at once. In state 5, advancing
        // leaves the text in place.
        if (screenState == 2 && (advanceNow || inputStates[14] < 0)) {
            Unit.nameText = null;
            return;
        }
        if (advanceNow && 5 != screenState) {
            Unit.nameText = null;
        }
    }

    // Parses the level script table: a level count, then per level its id
    // and entry count, then the entries with their commands. Only offsets
    // are recorded; operand sizes depend on the opcode.
    static void initLevelTable(final byte[] table) {
        totalEntries = 0;
        // pos is a short, so every offset in the table must stay below 32768.
        short pos = 1;
        // levelCount and each entry count are signed bytes; values above 127 read as negative.
        levelCount = table[0];
        levelIds = new short[levelCount];
        levelEntryCounts = new byte[levelCount];
        for (int i = 0; i < levelCount; ++i) {
            levelIds[i] = readLEShort(table, pos);
            short next = (short)(pos + 2);
            pos = (short)(next + 1);
            levelEntryCounts[i] = table[next];
            totalEntries += levelEntryCounts[i];
        }
        // This array has one extra slot so that entry n always ends at entryOffsets[n + 1]; the
        // last slot holds the end of the table.
        entryOffsets = new short[totalEntries + 1];
        entryLoaded = new boolean[totalEntries];
        trackTimers = new int[totalEntries];
        entryTypes = new byte[totalEntries];
        entryFlags = new byte[totalEntries];
        entryTargets = new int[totalEntries];
        trackOffsets = new int[totalEntries];
        entryEnds = new int[totalEntries];
        trackDx = new int[totalEntries];
        trackDy = new int[totalEntries];
        entrySprites = new SpriteNode[totalEntries];
        entryAltSprites = new SpriteNode[totalEntries];
        trackUnits = new Unit[totalEntries];
        scriptData = table;
        int entry = 0;
        for (int i = 0; i < levelCount; ++i) {
            for (int levelEntry = 0; levelEntry < levelEntryCounts[i]; ++levelEntry) {
                entryOffsets[entry] = pos;
                final byte type = table[pos];
                entryTypes[entry] = type;
                entryFlags[entry] = table[pos + 1];
                short cursor = (short)(pos + 2);
                // Types 2 and 3 carry two extra bytes after type and flags; for type 2 these are
                // the actor id read in initEntry.
                if (type == 2 || type == 3) {
                    cursor += 2;
                }
                final short commandCount = readLEShort(table, cursor);
                pos = (short)(cursor + 2);
                // Each command has two leading bytes, a one-byte operand count, then the operands.
                // Each operand is a one-byte opcode plus the extra bytes this switch adds.
                for (int j = 0; j < commandCount; ++j) {
                    final short countPos = (short)(pos + 2);
                    pos = (short)(countPos + 1);
                    final byte opCount = table[countPos];
                    for (int k = 0; k < opCount; ++k) {
                        final short opPos = pos;
                        pos++;
                        // These sizes must match how each opcode's bytes are actually laid out. A
                        // wrong size shifts every later entry offset. Opcodes not listed take no
                        // extra bytes.
                        switch (table[opPos] & 0xFF) {
                            case 11:
                            case 12:
                            case 21:
                            case 23:
                            case 24:
                            case 31:
                            case 34:
                            case 38:
                            case 41:
                            case 43:
                            case 44:
                            case 103:
                            case 109:
                                pos += 4;
                                break;
                            case 13:
                            case 100:
                            case 102:
                            case 104:
                                pos += 3;
                                break;
                            case 22:
                            case 42:
                            case 101:
                            case 116:
                            case 122:
                            case 123:
                            case 131:
                            case 132:
                            case 135:
                            case 142:
                            case 148:
                                pos++;
                                break;
                            case 32:
                            case 37:
                            case 110:
                            case 111:
                            case 113:
                            case 117:
                            case 118:
                            case 119:
                            case 120:
                            case 121:
                            case 124:
                            case 126:
                            case 129:
                            case 130:
                            case 133:
                            case 136:
                            case 137:
                            case 147:
                            case 150:
                            case 151:
                                pos += 2;
                                break;
                            case 35:
                            case 36:
                                pos += 8;
                                break;
                            case 39:
                            case 105:
                            case 134:
                            case 138:
                            case 143:
                            case 144:
                                pos += 6;
                                break;
                            case 107:
                            case 146:
                                pos += 15;
                                break;
                            case 112:
                            case 125:
                            case 127:
                            case 139:
                                pos += 5;
                                break;
                            case 114:
                                pos += 9;
                                break;
                            case 115:
                                pos += 7;
                                break;
                            default:
                                break;
                        }
                    }
                }
                ++entry;
            }
        }
        entryOffsets[totalEntries] = pos;
    }

    // Load step 7: the level script table is entry 2 of the pack updateSpawns opened.
    private static void initEvents() {
        initLevelTable(GLoftLVNI.readEntry(2));
    }

    private static void initEntry(final int entry, final boolean flagged) {
        resetEntry(entry);
        entryLoaded[entry] = true;
        trackTimers[entry] = -1;
        entryTargets[entry] = -1;
        entryEnds[entry] = entryOffsets[entry + 1];
        trackDx[entry] = 0;
        trackDy[entry] = 0;
        // Skips the type and flag bytes.
        int pos = entryOffsets[entry] + 2;
        switch (entryTypes[entry]) {
            case 2: {
                final short actorId = readLEShort(scriptData, pos);
                pos += 2;
                final int slot = MapRenderer.findObject(actorId, 0, MapRenderer.objectCount - 1);
                // A normal-action slot drives the map actor's sprite directly with no unit.
                // Otherwise the unit found by type supplies the sprite through its attribute 5.
                if (MapRenderer.isNormalAction(MapRenderer.unitTable[slot][0])) {
                    trackUnits[entry] = null;
                    entrySprites[entry] = MapRenderer.actors[slot];
                    break;
                }
                final Unit unit = MapRenderer.getUnit(actorId);
                entrySprites[entry] = sprites[unit.state[5]];
                trackUnits[entry] = unit;
                break;
            }
            default:
                break;
        }
        // Skips the two-byte command count. For type 2 entries, trackOffsets then points at the
        // first command.
        pos += 2;
        trackOffsets[entry] = pos;
        // Bit 0x2 of the entry flags records the flagged argument; other bits from the table are
        // kept.
        if (flagged) {
            entryFlags[entry] |= 2;
            return;
        }
        entryFlags[entry] &= ~2;
    }

    private static void resetEntry(final int entry) {
        entryLoaded[entry] = false;
        entrySprites[entry] = null;
        entryAltSprites[entry] = null;
        trackUnits[entry] = null;
    }

    static boolean enterLevel(final int levelId) {
        // Plain entry always returns to state 0 afterwards.
        return enterLevelAt(levelId, 0);
    }

    private static boolean enterLevelAt(final int levelId, final int exitState) {
        if (levelTimer == 95) {
            Unit.setPriority(false, 109);
        }
        sprites[0].setSequence(0);
        if (MapRenderer.activeIndex != -1) {
            units[MapRenderer.activeIndex].finished = false;
        }
        clearHudBars();
        // If no level id matches, false is returned, but the sprite reset, deselection and HUD
        // clearing above have already happened.
        for (int i = 0; i < levelCount; ++i) {
            if (levelIds[i] == levelId) {
                loadLevelEntries(i);
                currentLevel = levelId;
                // levelExitState holds the state that finishLevel restores afterwards.
                levelExitState = exitState;
                return true;
            }
        }
        return false;
    }

    private static void loadLevelEntries(final int index) {
        pendingPhaseState = 16;
        effectFrames = 5;
        // A level's entries are contiguous after all earlier levels' entries. For counts {3, 2, 4}
        // and index 2, first is 5 and entries 5 to 8 are loaded.
        int first = 0;
        for (int i = 0; i < index; ++i) {
            first += levelEntryCounts[i];
        }
        unitBase = first;
        entryCount = levelEntryCounts[index];
        waitMode = 0;
        waitTimer = -1;
        focusObject = null;
        gameActionKey = true;
        for (int j = 0; j < entryCount; ++j) {
            initEntry(unitBase + j, false);
        }
    }

    private static void finishLevel() {
        // Drops the sprite and unit references held by this level's entries.
        for (int i = 0; i < entryCount; ++i) {
            resetEntry(unitBase + i);
        }
        gameActionKey = false;
        levelTimer = levelExitState;
        pendingPhaseState = levelExitState;
        Unit.refreshPending = true;
        cameraUnit = 0;
        final Unit player = units[0];
        final int[] screenPos = new int[2];
        MapRenderer.toScreenCoords(player.position[0], player.position[1], screenPos);
        // When edgeSide gives -1, the location nearest screen point (120,120) is made
        // selectedLocation only for the duration of updateCamera.
        if (MapRenderer.edgeSide(screenPos) == -1) {
            screenPos[0] = 120;
            screenPos[1] = 120;
            MapRenderer.selectedLocation = MapRenderer.findNearest(screenPos);
            updateCamera(player);
            MapRenderer.selectedLocation = -1;
        }
        if (toastText != null) {
            // A pending message is given a deadline 15000 past the current map time.
            toastResumeTime = MapRenderer.rawFlagAcc + 15000L;
        }
        clearBackground = false;
        // This must run before currentLevel is reset, because it receives the id of the level just
        // finished.
        handleCommand(11, currentLevel);
        currentLevel = -1;
        MapRenderer.activeIndex = -1;
        MapRenderer.hoverUnitId = -1;
        MapRenderer.refreshHud(canvasGraphics, true, true);
        MapRenderer.updateTriggers();
    }


	// Advances one script track by a frame. When the track's timer reaches the frame of the
	// current command block, the block's commands are run and the next block is prepared.
	// Returns true once the track has finished.
	private static boolean updateTrack(int track) {
		// An offset of -1 marks a finished track; it is set below once the read position reaches
		// entryEnds.
		if (trackOffsets[track] == -1) {
			return true;
		}
		if (entrySprites[track] != null) {
			entrySprites[track].advanceFrame();
		}
		if (entryAltSprites[track] != null) {
			entryAltSprites[track].advanceFrame();
		}
		trackTimers[track]++;
		// A block starts with a 2-byte frame number and a 1-byte command count. Each command is an
		// opcode byte followed by its operands. The track timer is never reset here, so block
		// frames are absolute track times.
		short blockFrame = readLEShort(scriptData, trackOffsets[track]);
		if (trackTimers[track] == blockFrame) {
			int pos = trackOffsets[track] + 2;
			int commandCount = scriptData[pos++] & 0xff;
			// Reused after the loop by the type-2 glide setup, which also needs a map-to-screen
			// conversion.
			int[] screenPos = { 0, 0 };
			for (int cmd = 0; cmd < commandCount; cmd++) {
				int opcode = scriptData[pos++] & 0xff;
				switch (opcode) {
				case 11:
				case 12: {
					// camera jump, to a position or to a map object
					followUnit = false;
					int jumpX = readLEShort(scriptData, pos);
					pos += 2;
					int jumpY = readLEShort(scriptData, pos);
					pos += 2;
					// A negative x is the negated id of a map object, and the object's stored
					// position replaces both coordinates. The 120 offset of opcode 12 applies only
					// to plain positions.
					if (jumpX < 0) {
						int objectIndex = MapRenderer.indexOfObject(-jumpX);
						short[] object = MapRenderer.unitTable[objectIndex];
						jumpX = object[2];
						jumpY = object[3];
					} else if (opcode == 12) {
						jumpX -= 120;
						jumpY -= 120;
					}
					// The same -10000 values are written in the per-frame camera glide below
					// before the view changes.
					MapRenderer.x = -10000;
					MapRenderer.y = -10000;
					MapRenderer.cameraX = jumpX;
					MapRenderer.cameraY = jumpY;
					cameraFixedX = jumpX;
					cameraFixedY = jumpY;
					cameraUnit = -1;
					// A camera jump cancels a pending state of 1.
					if (pendingPhaseState == 1) {
						pendingPhaseState = -1;
					}
					break;
				}
				case 13: {
					byte unitIndex = readByte(scriptData, pos++);
					cameraUnit = trackUnits[unitBase + unitIndex].state[13];
					followUnit = true;
					// Opcode 13 carries two more operand bytes that are skipped unread.
					pos += 2;
					break;
				}
				case 21: {
					short tileX = readLEShort(scriptData, pos);
					pos += 2;
					short tileY = readLEShort(scriptData, pos);
					pos += 2;
					// Tile coordinates are stored as 8.8 fixed point, so tile 3 becomes 768.
					entrySprites[track].x = tileX << 8;
					entrySprites[track].y = tileY << 8;
					if (trackUnits[track] != null) {
						MapRenderer.mapToScreen(tileX, tileY, screenPos);
						trackUnits[track].moveTo(screenPos[0], screenPos[1]);
					}
					break;
				}
				case 22: {
					int sequence = scriptData[pos++] & 0xff;
					entrySprites[track].setSequence(sequence);
					if (trackUnits[track] != null) {
						trackUnits[track].moveDone = true;
					}
					break;
				}
				case 23: {
					int bits = readLEInt(scriptData, pos);
					pos += 4;
					entrySprites[track].transform |= bits;
					break;
				}
				case 24: {
					int bits = readLEInt(scriptData, pos);
					pos += 4;
					entrySprites[track].transform &= ~bits;
					break;
				}
				// These opcodes only skip their operand bytes. The counts must match the data, or
				// every later command in the block is misread.
				case 31:
					pos += 4;
					break;
				case 32:
					pos += 2;
					break;
				case 37:
					pos += 2;
					break;
				case 38:
					pos += 2;
					pos += 2;
					break;
				case 39:
					pos += 2;
					pos += 2;
					pos += 2;
					break;
				case 100: {
					waitMode = readByte(scriptData, pos++);
					short duration = readLEShort(scriptData, pos);
					pos += 2;
					// A duration of zero or less becomes -1.
					waitTimer = duration > 0 ? (int) duration : -1;
					break;
				}
				case 101: {
					byte unitIndex = readByte(scriptData, pos++);
					focusObject = trackUnits[unitBase + unitIndex];
					break;
				}
				case 102: {
					short labelId = readLEShort(scriptData, pos);
					pos += 2;
					byte mode = readByte(scriptData, pos++);
					showTitledMessage(749, getText(labelId), null, 0);
					if (mode == 0) {
						busy = false;
					}
					break;
				}
				case 103:
				case 125: {
					short labelId = readLEShort(scriptData, pos);
					pos += 2;
					byte style = readByte(scriptData, pos++);
					int unitId = readByte(scriptData, pos++) & 0xff;
					byte extra = -1;
					if (opcode == 125) {
						extra = readByte(scriptData, pos++);
					}
					// Style 0 maps to 236, style 2 to 104, and any other style to 160.
					queueMessage(getText(labelId), style == 0 ? 236 : style == 2 ? 104 : 160,
							MapRenderer.getUnit(unitId), extra, false, false);
					break;
				}
				case 104: {
					short labelId = readLEShort(scriptData, pos);
					pos += 2;
					byte speaker = readByte(scriptData, pos++);
					showTitledMessage(748, getText(labelId), MapRenderer.getUnit(speaker), -1);
					break;
				}
				case 105: {
					short labelId = readLEShort(scriptData, pos);
					pos += 2;
					String text = getText(labelId);
					short extraLabel = readLEShort(scriptData, pos);
					pos += 2;
					if (extraLabel >= 0) {
						text = text + "\n\n" + getText(extraLabel);
					}
					Unit.showMessageEx(text, readByte(scriptData, pos++), readByte(scriptData, pos++) > 0);
					break;
				}
				case 107:
				case 146: {
					// up to three (kind, amount) rewards
					int[] rewards = { -1, -1, -1, -1, -1, -1 };
					// Each slot is 5 bytes: a kind byte and a 4-byte amount. A negative kind
					// leaves the pair at -1, but the position still advances by 5.
					for (int slot = 0; slot < 3; slot++) {
						byte kind;
						if ((kind = readByte(scriptData, pos)) >= 0) {
							int amount = readLEInt(scriptData, pos + 1);
							rewards[slot << 1] = kind;
							rewards[(slot << 1) + 1] = amount;
						}
						pos += 5;
					}
					if (opcode == 146) {
						Unit player = units[0];
						if (rewards[0] != -1) {
							// Only the first slot treats kind 42 specially, by routing it to
							// setScrollAmount instead of adjustStat.
							if (rewards[0] == 42) {
								setScrollAmount(rewards[1], true, false);
							} else {
								player.adjustStat(rewards[0], rewards[1]);
							}
						}
						if (rewards[2] != -1) {
							player.adjustStat(rewards[2], rewards[3]);
						}
						if (rewards[4] != -1) {
							player.adjustStat(rewards[4], rewards[5]);
						}
					} else {
						Unit.applyEffects(rewards[0], rewards[1], rewards[2], rewards[3], rewards[4], rewards[5]);
					}
					stateTicks = -1;
					break;
				}
				case 109: {
					short labelId = readLEShort(scriptData, pos);
					pos += 2;
					byte first = readByte(scriptData, pos++);
					byte second = readByte(scriptData, pos++);
					Unit.addMessage("!" + getText(labelId));
					Unit.showEvent(first == 255 ? -1 : (int) first, second == 255 ? -1 : (int) second);
					Unit.overlayActive = true;
					break;
				}
				case 110: {
					byte unitIndex = readByte(scriptData, pos++);
					byte targetId = readByte(scriptData, pos++);
					Unit unit = trackUnits[unitBase + unitIndex];
					unit.state[18] = targetId;
					unit.setAnim(61, 0, 0);
					unit.moveDone = false;
					trackDx[unitBase + unitIndex] = 0;
					trackDy[unitBase + unitIndex] = 0;
					break;
				}
				case 111: {
					byte unitIndex = readByte(scriptData, pos++);
					byte targetId = readByte(scriptData, pos++);
					trackUnits[unitBase + unitIndex].challengeWith(MapRenderer.getUnit(targetId));
					trackDx[unitBase + unitIndex] = 0;
					trackDy[unitBase + unitIndex] = 0;
					break;
				}
				case 112: {
					byte unitIndex = readByte(scriptData, pos++);
					Unit unit = trackUnits[unitBase + unitIndex];
					short tileX = readLEShort(scriptData, pos);
					pos += 2;
					short tileY = readLEShort(scriptData, pos);
					pos += 2;
					if (unit.target == null) {
						unit.target = new int[2];
					}
					MapRenderer.mapToScreen(tileX, tileY, unit.target);
					// Opcode 110 stores a target id in attribute 18. Here -2 is stored with
					// unit.target filled in instead.
					unit.state[18] = -2;
					unit.setAnim(61, 0, 0);
					unit.moveDone = false;
					trackDx[unitBase + unitIndex] = 0;
					trackDy[unitBase + unitIndex] = 0;
					break;
				}
				case 113: {
					Unit unit = MapRenderer.getUnit(readByte(scriptData, pos++) & 0xff);
					// Passes bit 0 of the unit's sprite transform on to the animation.
					unit.setAnim(readByte(scriptData, pos++), sprites[unit.state[5]].transform & 1, 0);
					unit.moveDone = false;
					break;
				}
				case 114: {
					// screen effects
					byte effect = readByte(scriptData, pos++);
					short arg0 = readLEShort(scriptData, pos);
					pos += 2;
					short arg1 = readLEShort(scriptData, pos);
					pos += 2;
					short arg2 = readLEShort(scriptData, pos);
					pos += 2;
					short arg3 = readLEShort(scriptData, pos);
					pos += 2;
					// The inner cases use continue, which resumes the command loop. With break
					// they would fall through into case 115, because the outer case has no break
					// of its own.
					switch (effect) {
					case 1:
						initWave(-1);
						continue;
					case 2:
						initWave(1);
						continue;
					case 3:
					case 4:
						// The two y values are offset by 38. The last argument is -1 for effect 3
						// and 1 for effect 4.
						startWipe(0 + arg0, 38 + arg1, 0 + arg2, 38 + arg3, effect == 3 ? -1 : 1);
						continue;
					case 5:
						// Packs the low bytes of three arguments as 0xRRGGBB, so 255, 128, 0 gives
						// 0xFF8000.
						startFade((arg0 & 0xff) << 16 | (arg1 & 0xff) << 8 | arg2 & 0xff, arg3);
						continue;
					case 6:
						clearBackground = false;
						continue;
					default:
						continue;
					}
				}
				case 115: {
					int objectId;
					// The value -1 is kept as is, and other bytes are read as 0..255. Because of
					// the > 0 test below, 0 also becomes -1.
					if ((objectId = readByte(scriptData, pos++)) != -1) {
						objectId &= 0xff;
					}
					byte offsetX = readByte(scriptData, pos++);
					byte offsetY = readByte(scriptData, pos++);
					byte slot4Value = readByte(scriptData, pos++);
					short labelId = readLEShort(scriptData, pos);
					pos += 2;
					setToast(labelId);
					setDestination(readByte(scriptData, pos++));
					setTarget(objectId > 0 ? objectId : -1, offsetX, offsetY, slot4Value - 1);
					break;
				}
				case 116:
					setDestination(readByte(scriptData, pos++));
					break;
				case 117:
					GLoftLVNI.playEvent(readByte(scriptData, pos++), readByte(scriptData, pos++));
					break;
				case 119: {
					byte varIndex = readByte(scriptData, pos++);
					byte value = readByte(scriptData, pos++);
					// Writing variable 27 also sets a pending hint.
					if (varIndex == 27) {
						Unit.difficulty = 7;
					}
					MapRenderer.scriptFlags[varIndex] = value;
					break;
				}
				case 120: {
					short levelId = readLEShort(scriptData, pos);
					pos += 2;
					enterLevel(levelId);
					break;
				}
				case 121: {
					short objectId = readLEShort(scriptData, pos);
					pos += 2;
					int objectIndex = MapRenderer.findObject(objectId, 0, MapRenderer.objectCount - 1);
					short[] object = MapRenderer.unitTable[objectIndex];
					object[7] &= ~1;
					break;
				}
				case 122:
					setEffect(readByte(scriptData, pos++));
					break;
				case 123:
					enterScreen(readByte(scriptData, pos++));
					break;
				case 124: {
					byte flag = readByte(scriptData, pos++);
					if (readByte(scriptData, pos++) == 0) {
						// The 1L literal keeps the shift 64-bit, so flags above 31 work.
						Unit.version &= ~(1L << flag);
						break;
					}
					Unit.version |= 1L << flag;
					break;
				}
				case 126:
					setDeckIndex(readByte(scriptData, pos++), readByte(scriptData, pos++));
					break;
				case 127: {
					byte objectIndex = readByte(scriptData, pos++);
					short objectX = readLEShort(scriptData, pos);
					pos += 2;
					short objectY = readLEShort(scriptData, pos);
					pos += 2;
					MapRenderer.placeObject(objectIndex, objectX, objectY);
					break;
				}
				case 128:
					MapRenderer.resetState();
					break;
				case 129:
					MapRenderer.updateMenu(readByte(scriptData, pos++), readByte(scriptData, pos++));
					break;
				case 130: {
					byte command = readByte(scriptData, pos++);
					byte value = readByte(scriptData, pos++);
					// As in case 114, continue leaves both switches. With break, control would
					// fall into case 131.
					prepareCommand();
					switch (command) {
					case 0:
						initShootingRound(value);
						continue;
					case 1:
						resumeShootingRound();
						continue;
					case 2:
						setupBossPhase();
						continue;
					case 3:
						startTimedRound();
						continue;
					case 4:
						startTimedTrial();
						continue;
					case 5:
						returnPage = value;
						demoRound = true;
						startLevel(1, true, 4);
						continue;
					case 6:
						returnPage = value;
						initTrackGame();
						continue;
					default:
						continue;
					}
				}
				case 131: {
					Unit unit = MapRenderer.getUnit(readByte(scriptData, pos++) & 0xff);
					sprites[unit.state[5] & 0xff].transform |= 1;
					break;
				}
				case 132: {
					Unit unit = MapRenderer.getUnit(readByte(scriptData, pos++) & 0xff);
					sprites[unit.state[5] & 0xff].transform &= ~1;
					break;
				}
				case 133: {
					byte unitIndex = readByte(scriptData, pos++);
					Unit unit = trackUnits[unitBase + unitIndex];
					byte targetId;
					if ((targetId = readByte(scriptData, pos++)) == 0) {
						unit.clearTargets();
						break;
					}
					unit.follow(MapRenderer.getUnit(targetId));
					break;
				}
				case 134: {
					// jump chosen by the popup answer
					short choice0 = readLEShort(scriptData, pos);
					pos += 2;
					short choice1 = readLEShort(scriptData, pos);
					pos += 2;
					short choice2 = readLEShort(scriptData, pos);
					pos += 2;
					short levelId;
					// Popup answers 0 and 1 pick their own level, and any other answer picks the
					// third. A level of -1 means no jump.
					switch (selectedOption) {
					case 0:
						levelId = choice0;
						break;
					case 1:
						levelId = choice1;
						break;
					default:
						levelId = choice2;
						break;
					}
					if (levelId != -1) {
						enterLevel(levelId);
					}
					break;
				}
				case 135:
					Unit.frameSelect = scriptData[pos++] & 0xff;
					break;
				case 136: {
					short objectId = readLEShort(scriptData, pos);
					pos += 2;
					int objectIndex = MapRenderer.findObject(objectId, 0, MapRenderer.objectCount - 1);
					short[] object = MapRenderer.unitTable[objectIndex];
					object[7] |= 1;
					break;
				}
				case 137:
					setSlotValue(scriptData[pos++] & 0xff, scriptData[pos++] & 0xff);
					break;
				case 138:
					pos = execUnitCommand(pos);
					break;
				case 139: {
					short levelId = readLEShort(scriptData, pos);
					pos += 2;
					short duration = readLEShort(scriptData, pos);
					pos += 2;
					int visible = scriptData[pos++] & 0xff;
					// A running timer is never replaced; only a timerLocation of -1 lets a new one
					// start.
					if (timerLocation == -1) {
						timerLocation = currentPage;
						timerLevel = levelId;
						// This equals duration * 1000, so 90 gives 90000.
						cooldownMs = duration * 60L * 1000L / 60L;
						timerFrozen = visible != 0;
					}
					break;
				}
				case 140:
					MapRenderer.inputLocked = true;
					break;
				case 141:
					MapRenderer.inputLocked = false;
					break;
				case 142:
					hideOffscreenPointer = readByte(scriptData, pos++) == 1;
					break;
				case 143: {
					// The unit id byte is read without advancing. Either execUnitCommand consumes
					// the record, or its 6 bytes are skipped.
					Unit unit = MapRenderer.getUnit(scriptData[pos] & 0xff);
					if (unit.stats[0] == 0) {
						pos = execUnitCommand(pos);
						break;
					}
					pos += 6;
					break;
				}
				case 144: {
					Unit unit = MapRenderer.getUnit(scriptData[pos] & 0xff);
					if (unit.stats[0] == 1) {
						pos = execUnitCommand(pos);
						break;
					}
					pos += 6;
					break;
				}
				case 145:
					// Sets flag bits 0 through 24.
					for (int flag = 0; flag < 25; flag++) {
						Unit.version |= 1L << flag;
					}
					break;
				case 147: {
					short labelId = readLEShort(scriptData, pos);
					pos += 2;
					showTitledMessage(750, getText(labelId), null, -1);
					break;
				}
				case 148: {
					byte mode = readByte(scriptData, pos++);
					Unit player = units[0];
					// Built only once. Each player value is written twice, so values {5, 9} give
					// {5, 5, 9, 9}.
					if (MapRenderer.priceTable == null) {
						MapRenderer.priceTable = new int[player.stats.length << 1];
						for (int i = 0; i < player.stats.length; i++) {
							MapRenderer.priceTable[i << 1] = player.stats[i];
							MapRenderer.priceTable[(i << 1) + 1] = player.stats[i];
						}
					}
					Unit.setPendingAction(mode);
					Unit.startScene(-1, -1, 7);
					Unit.overlayActive = true;
					break;
				}
				case 149:
					MapRenderer.clockRunning = false;
					break;
				case 150: {
					short addTime = readLEShort(scriptData, pos);
					pos += 2;
					// Adds addTime * 1000, so 30 adds 30000.
					MapRenderer.rawFlagAcc += addTime * 60L * 1000L / 60L;
					break;
				}
				case 151: {
					int unitId = readByte(scriptData, pos++) & 0xff;
					int value = readByte(scriptData, pos++) & 0xff;
					MapRenderer.getUnit(unitId).health = value;
					break;
				}
				case 152:
					finishLevel();
					break;
				default:
					break;
				}
			}
			// The step values are cleared after every block and are only recomputed for the next
			// block below.
			trackDx[track] = 0;
			trackDy[track] = 0;
			entryTargets[track] = trackOffsets[track];
			// Reaching the track end finishes the track and stops its unit's refresh.
			if (pos >= entryEnds[track]) {
				trackOffsets[track] = -1;
				if (trackUnits[track] != null) {
					trackUnits[track].moveDone = false;
				}
			} else {
				trackOffsets[track] = pos;
				// The number of frames left until the next block is nextFrame - elapsed, since
				// both are absolute track times.
				int elapsed = trackTimers[track];
				short nextFrame = readLEShort(scriptData, pos);
				// per-frame steps toward the next block's target
				switch (entryTypes[track]) {
				case 1: {
					// While a unit is being followed, the camera glide is only set up for an empty
					// block at time 0.
					if (cameraUnit >= 0 && (elapsed != 0 || commandCount != 0)) {
						break;
					}
					// This peeks at the next block. pos+2 is its command count, pos+3 its first
					// opcode, and pos+4 and pos+6 that opcode's x and y. The camera glides only
					// toward a camera jump command.
					if (scriptData[pos + 3] != 11 && scriptData[pos + 3] != 12 || readLEShort(scriptData, pos + 6) < 0) {
						trackDx[track] = 0;
						trackDy[track] = 0;
						break;
					}
					short jumpX;
					int destX;
					int destY;
					if ((jumpX = readLEShort(scriptData, pos + 4)) < 0) {
						int objectIndex = MapRenderer.indexOfObject(-jumpX);
						short[] object = MapRenderer.unitTable[objectIndex];
						destX = object[2] << 8;
						destY = object[3] << 8;
					} else {
						destX = jumpX << 8;
						destY = readLEShort(scriptData, pos + 6) << 8;
					}
					// In 8.8 fixed point, a destination of 25600 from 12800 over 10 frames steps
					// 1280, which is 5 pixels per frame.
					int frames = nextFrame - elapsed;
					cameraFixedX = MapRenderer.cameraX << 8;
					cameraFixedY = MapRenderer.cameraY << 8;
					if (scriptData[pos + 3] == 11) {
						trackDx[track] = (destX - cameraFixedX) / frames;
						trackDy[track] = (destY - cameraFixedY) / frames;
						break;
					}
					destX -= 120;
					destY -= 120;
					trackDx[track] = (destX - cameraFixedX) / frames;
					trackDy[track] = (destY - cameraFixedY) / frames;
					break;
				}
				case 2:
					if (scriptData[pos + 3] == 21) {
						short tileX = readLEShort(scriptData, pos + 4);
						short tileY = readLEShort(scriptData, pos + 6);
						if (trackUnits[track] == null) {
							// A track without a unit moves its sprite in fixed point. A track with
							// a unit moves it in screen coordinates from mapToScreen.
							trackDx[track] = ((tileX << 8) - entrySprites[track].x) / (nextFrame - elapsed);
							trackDy[track] = ((tileY << 8) - entrySprites[track].y) / (nextFrame - elapsed);
							break;
						}
						MapRenderer.mapToScreen(tileX, tileY, screenPos);
						trackDx[track] = (screenPos[0] - trackUnits[track].position[0]) / (nextFrame - elapsed);
						trackDy[track] = (screenPos[1] - trackUnits[track].position[1]) / (nextFrame - elapsed);
						// The unit is flagged for refresh only when it actually moves.
						if (trackDx[track] == 0 && trackDy[track] == 0) {
							break;
						}
						trackUnits[track].moveDone = true;
					}
					break;
				default:
					break;
				}
			}
		} else if ((entryFlags[track] & 1) != 0) {
			switch (entryTypes[track]) {
			case 1:
				if (trackDx[track] == 0 && trackDy[track] == 0) {
					break;
				}
				MapRenderer.x = -10000;
				MapRenderer.y = -10000;
				cameraFixedX += trackDx[track];
				cameraFixedY += trackDy[track];
				// The view takes the integer part of the fixed-point camera position.
				MapRenderer.cameraX = cameraFixedX >> 8;
				MapRenderer.cameraY = cameraFixedY >> 8;
				break;
			case 2:
				entrySprites[track].x += trackDx[track];
				entrySprites[track].y += trackDy[track];
				if (trackUnits[track] != null) {
					int newX = trackUnits[track].position[0] + trackDx[track];
					int newY = trackUnits[track].position[1] + trackDy[track];
					trackUnits[track].moveTo(newX, newY);
				}
				break;
			default:
				break;
			}
		}
		return false;
	}


    private static boolean updateTracks() {
        if (clearBackground) {
            canvasGraphics.setColor(clearColor);
            canvasGraphics.fillRect(0, 38, 240, 240);
        }
        boolean ready = true;
        for (int i = 0; i < entryCount; i++) {
            // Uses &= rather than && so every track is updated on each call.
            ready &= updateTrack(unitBase + i);
        }
        return ready;
    }

    private static void updateWait() {
        // With no wait running, the level finishes only when no message shows, the focus unit's
        // state[2] is no longer 61, and every track has finished.
        if (waitMode <= 0 && waitTimer < 0) {
            if (busy) {
                return;
            }
            if (focusObject != null) {
                if (focusObject.state[2] == 61) {
                    return;
                }
                focusObject = null;
            }
            if (updateTracks()) {
                finishLevel();
            }
            return;
        }
        // Mode 1 ends only on a confirm. Mode 2 also ends while any of the listed keys is held.
        // Either way the timer is cancelled with -1.
        if (waitMode == 1 && advanceNow || waitMode == 2 && (advanceNow || inputStates[3] > 0 || inputStates[4] > 0
                || inputStates[1] > 0 || inputStates[2] > 0 || inputStates[7] > 0
                || inputStates[8] > 0 || inputStates[9] > 0 || inputStates[10] > 0)) {
            waitMode = 0;
            waitTimer = -1;
        }
        // The post-decrement means a timer set to n ends the wait after n + 1 calls.
        if (waitTimer >= 0 && waitTimer-- == 0) {
            waitMode = 0;
        }
    }

    // A script that starts a mini-game (opcode 130) ends there: the game runs with no script in
    // charge, and its own end travels back or starts the next script.
    private static void prepareCommand() {
        endScript();
    }

    // The script waiting for an overlay that closed goes on.
    private static void resumeEvent() {
        waitMode = 0;
        waitTimer = -1;
    }

    // Reads a six byte unit command; 255 leaves a stat unchanged, state 254 removes the unit
    private static int execUnitCommand(int pos) {
        int unitId = scriptData[pos++] & 0xff;
        int newState = scriptData[pos++] & 0xff;
        int value8 = scriptData[pos++] & 0xff;
        int value9 = scriptData[pos++] & 0xff;
        int value4 = scriptData[pos++] & 0xff;
        int value5 = scriptData[pos++] & 0xff;
        Unit unit = MapRenderer.getUnit(unitId);
        if (value8 != 255) {
            unit.stats[8] = value8;
        }
        if (value9 != 255) {
            unit.stats[9] = value9;
        }
        if (value4 != 255) {
            unit.stats[4] = value4;
        }
        if (value5 != 255) {
            unit.stats[5] = value5;
        }
        // The four stats are written before the state change, even when state 254 clears the unit.
        // Returns pos advanced by exactly 6.
        if (newState == 254) {
            Unit.clearUnit(unit);
        } else {
            unit.activate(newState);
        }
        return pos;
    }

    private static byte readByte(byte[] data, int pos) {
        return data[pos];
    }

    private static short readLEShort(byte[] data, int pos) {
        // Little-endian. Values above 32767 come back negative because of the cast to short.
        return (short) (data[pos++] & 0xff | (data[pos] & 0xff) << 8);
    }

    private static int readLEInt(byte[] data, int pos) {
        // Little-endian over four bytes.
        return data[pos++] & 0xff | (data[pos++] & 0xff) << 8 | (data[pos++] & 0xff) << 16 | (data[pos] & 0xff) << 24;
    }

    private static String getText(int id) {
        if (id < 0) {
            // Negative ids map to fixed text ids, for example -3 gives 1155.
            return GLoftLVNI.decodeString(1152 - id);
        }
        return GLoftLVNI.getString(id);
    }

    private static void drawHud(Graphics graphics) {
        // With nothing dirty this returns before drawMessageBox, so the message box is only drawn
        // on frames that have some HUD bit set.
        if (hudDirty == 0) {
            return;
        }
        graphics.setClip(0, 0, 240, 320);
        if (!gameActionKey) {
            if (hudDirty == 0) {
                return;
            }
            // Dirty bits: 1 level title, 4 score and rank, 0x78 softkey bar, 2 clock.
            if ((hudDirty & 1) != 0) {
                graphics.setColor(0);
                graphics.fillRect(0, 0, 175, 38);
                textRenderer.drawText(graphics, GLoftLVNI.decodeString(188 + currentPage), 4, 4, 20, 0);
                hudDirty &= ~1;
            }
            if ((hudDirty & 4) != 0) {
                graphics.setColor(0);
                graphics.fillRect(175, 0, 65, 38);
                GLoftLVNI.insertedValue = String.valueOf(units[0].stats[42]);
                textRenderer.drawText(graphics, GLoftLVNI.decodeString(1150), 236, 4, 24, 0);
                int value = units[0].stats[42];
                int rank;
                // Rank is the index of the first threshold not below the score. For example,
                // thresholds {10, 20} and score 15 give rank 1. A score above all thresholds gives
                // levelThresholds.length.
                for (rank = 0; rank < levelThresholds.length && value > levelThresholds[rank]; rank++) {}
                int frame = animations[7].getFrameIndex(rank, 0);
                int width = animations[7].getFrameWidth(frame);
                animations[7].drawPartTransformed(graphics, rank, 0, 240 - width, 30, 0, 0, 0);
                hudDirty &= ~4;
            }
            if ((hudDirty & 0x78) != 0) {
                graphics.setClip(0, 0, 240, 320);
                graphics.setColor(0);
                graphics.fillRect(0, 279, 240, 41);
                graphics.setColor(11440380);
                graphics.fillRect(0, 278, 240, 1);
                drawSoftkeys(graphics);
                hudDirty &= ~0x78;
            }
            // On these screens the clock bit is dropped without drawing.
            if (levelTimer == 88 || levelTimer == 89 || levelTimer == 97) {
                hudDirty &= ~2;
            }
            if ((hudDirty & 2) != 0) {
                graphics.setClip(0, 0, 240, 320);
                graphics.setColor(0);
                graphics.fillRect(85, 308, 70, 13);
                // The map time is divided to whole seconds before the factor of 60, so 2500 gives
                // 120.
                String time = MapRenderer.formatTime(MapRenderer.rawFlagAcc / 1000L * 60L, true);
                textRenderer.drawText(graphics, time, 120, 308, 17, 0);
                hudDirty &= ~2;
            }
        }
        // The message box is skipped on screens 32, 72 and 74.
        if (levelTimer != 32 && levelTimer != 72 && levelTimer != 74) {
            drawMessageBox(graphics);
            return;
        }
    }

    private static void clearHudBars() {
        canvasGraphics.setColor(0);
        canvasGraphics.setClip(0, 0, 240, 320);
        // Clears the 38 pixel top bar and the 42 pixel bottom bar.
        canvasGraphics.fillRect(0, 0, 240, 38);
        canvasGraphics.fillRect(0, 278, 240, 42);
    }

    public static void drawSoftkeys(Graphics graphics) {
        SpriteNode node = hudNodes[8];
        // The sequence is restored by writing the field directly, not through setSequence.
        int savedSequence = node.sequenceId;
        node.setSequence(25);
        drawSoftkey(graphics, 4, 0, 0, 238, 300);
        drawSoftkey(graphics, 3, 255, 255, 223, 317);
        drawSoftkey(graphics, 2, 255, 255, 17, 317);
        drawSoftkey(graphics, 1, 0, 255, 2, 300);
        node.sequenceId = savedSequence;
    }

    // Draws a frame of hudNodes[8]'s sequence at (x, y), mirrored horizontally when flipX is
    // set and vertically when flipY is set.
    private static void drawSoftkey(Graphics graphics, int frame, int flipX, int flipY, int x, int y) {
        SpriteNode node = hudNodes[8];
        node.frameSet.drawPartTransformed(graphics, node.sequenceId, frame, x, y, (flipX != 0 ? 1 : 0) | (flipY != 0 ? 2 : 0), 0, 0);
    }

    // A 1x1 part of a sprite frame is one pixel in the part's red and blue.
    static void drawSinglePixel(Graphics graphics, int part, int red, int blue, int x, int y) {
        graphics.setColor(red, 0, blue);
        graphics.fillRect(x, y, 1, 1);
    }

    private static void drawSoftkeyLabels(int rightTextId, int leftTextId) {
        if (rightTextId >= 0) {
            textRenderer.drawText(canvasGraphics, GLoftLVNI.decodeString(rightTextId), 238, 300, 24, 0);
            animations[10].drawPartTransformed(canvasGraphics, 31, 0, 223, 317, 0, 0, 0);
        }
        if (leftTextId >= 0) {
            textRenderer.drawText(canvasGraphics, GLoftLVNI.decodeString(leftTextId), 2, 300, 20, 0);
            animations[10].drawPartTransformed(canvasGraphics, 31, 0, 17, 317, 0, 0, 0);
        }
    }

    public static void queueMessage(String text, int y, Unit icon, int iconFrame, boolean boxed, boolean centered) {
        // The queue is a ring of 8 slots with one always left empty, so at most 7 messages wait. A
        // message arriving when the ring is full is dropped.
        int next = messageTail == 7 ? 0 : messageTail + 1;
        if (messageHead == next) {
            return;
        }
        selectedOption = 0;
        busy = true;
        messages[messageTail] = Unit.wrapText(text, boxed ? 188 : 200);
        messageIcons[messageTail] = icon;
        messageIconFrames[messageTail] = iconFrame;
        // Only a message entering an empty queue sets the position and style. A half height of -1
        // makes drawMessageBox lay the box out again.
        if (messageTail == messageHead) {
            bubbleState[0] = y;
            bubbleState[3] = -1;
            bubbleState[7] = 30;
            messageBoxed = boxed;
            messageCentered = centered;
        }
        messageTail = next;
    }

    private static void clearMessages() {
        busy = false;
        messageTail = 0;
        messageHead = 0;
        selectedOption = 0;
        previewUnit = null;
    }

    public static void showTitledMessage(int title, String text, Unit icon, int iconFrame) {
        messageTitle = title;
        // Titled messages are always boxed at y 158.
        queueMessage(text, 158, icon, iconFrame, true, false);
    }

    private static boolean drawMessageBox(Graphics graphics) {
        if (messageTail == messageHead) {
            return true;
        }
        int textX;
        int textY;
        if (!messageBoxed) {
            textX = 38;
            textY = 8;
        } else {
            textX = 26;
            textY = 12;
        }
        if (bubbleState[3] < 0) {
            int maxLines = 0;
            for (int i = messageHead == 7 ? 0 : messageHead + 1; i != messageTail; i = i == 7 ? 0 : i + 1) {
                layoutMessage(messages[i]);
                if (linesPerPage > maxLines) {
                    maxLines = linesPerPage;
                }
            }
            // Layout runs over every queued message after the head first and over the head last,
            // because each call overwrites the shared lineBreaks, optionCount and optionLines.
            // Only the head's layout must survive for drawing. The box is sized for the tallest
            // page of any queued message.
            bubbleState[1] = layoutMessage(messages[messageHead]);
            if (linesPerPage > maxLines) {
                maxLines = linesPerPage;
            }
            // Target half height from page lines. For example, 3 lines unboxed gives (42 - 1 >> 1)
            // + 8 = 28.
            bubbleState[4] = (maxLines * 14 - 1 >> 1) + textY;
            bubbleState[5] = 0;
            bubbleState[6] = findPageEnd(messages[messageHead], bubbleState[5], Math.min(bubbleState[1], maxLines));
            bubbleState[3] = bubbleState[4];
        }
        graphics.setClip(0, 0, 240, 320);
        if (!messageBoxed) {
            graphics.setColor(16777215);
            graphics.fillRect(0, bubbleState[0] - 6 - bubbleState[3], 240, 12 + (bubbleState[3] << 1) - 1);
            graphics.setColor(3913727);
            graphics.fillRect(0, bubbleState[0] + bubbleState[3], 240, 4);
            graphics.setColor(0);
            graphics.drawLine(0, bubbleState[0] - 6 - bubbleState[3], 240, bubbleState[0] - 6 - bubbleState[3]);
            graphics.drawLine(0, bubbleState[0] - 1 - bubbleState[3], 240, bubbleState[0] - 1 - bubbleState[3]);
            graphics.drawLine(0, bubbleState[0] + bubbleState[3] - 1, 240, bubbleState[0] + bubbleState[3] - 1);
            graphics.drawLine(0, bubbleState[0] + 6 - 2 + bubbleState[3], 240, bubbleState[0] + 6 - 2 + bubbleState[3]);
        } else {
            int max = Math.max(7, 16);
            int top = bubbleState[0] - bubbleState[3] - max;
            Unit.drawFramed(graphics, 14, top, 212, (bubbleState[3] << 1) + max, 13034751, 0, 0);
            graphics.setColor(7029234);
            graphics.fillRect(15, top + 1, 210, 16);
            graphics.setColor(0);
            graphics.drawLine(14, top + 18 - 1, 226, top + 18 - 1);
            textRenderer.drawText(graphics, GLoftLVNI.decodeString(messageTitle), 120, top + 2 + 9 - 6, 17, 0);
        }
        if (messageIcons[messageHead] != null) {
            int iconX;
            int iconY;
            if (!messageBoxed) {
                iconX = 18;
                iconY = bubbleState[0] - 6 - bubbleState[3] + (12 + (bubbleState[3] << 1) - 1);
                graphics.setColor(8871679);
                graphics.fillRect(0, bubbleState[0] - 6 + 1 - bubbleState[3], 240, 4);
                graphics.fillRect(19, iconY, 0, 0);
            } else {
                iconX = 46;
                iconY = bubbleState[0] - bubbleState[3] - 0 + 1 - 12 + 8;
            }
            drawFrame(graphics, messageIcons[messageHead], messageIconFrames[messageHead], iconX + 1, iconY);
            graphics.setClip(0, 0, 240, 320);
        } else if (!messageBoxed) {
            graphics.setColor(8871679);
            graphics.fillRect(0, bubbleState[0] - 6 + 1 - bubbleState[3], 240, 4);
        }
        if (bubbleState[3] < bubbleState[4]) {
            bubbleState[3] = Math.min(bubbleState[3] + 6, bubbleState[4]);
        } else {
            if (bubbleState[7] <= 0) {
                int arrowX;
                int arrowOffset;
                if (!messageBoxed) {
                    arrowX = 229;
                    arrowOffset = -1;
                } else {
                    arrowX = 215;
                    arrowOffset = 4;
                }
                hudNodes[26].renderAt(graphics, arrowX, bubbleState[0] + bubbleState[3] - arrowOffset, 0);
                hudNodes[26].advanceFrame();
            } else {
                bubbleState[7]--;
            }
            if (messageCentered) {
                // The start index adds 1 to skip the '\n' or ';' that ended the previous line. The
                // end index is the break character of the page's last line.
                textRenderer.drawText(graphics, messages[messageHead].substring(bubbleState[5] > 0 ? lineBreaks[bubbleState[5] - 1] + 1 : 0, lineBreaks[bubbleState[6]]), 120,
                        bubbleState[0] - bubbleState[3] + textY, 17, 1);
            } else {
                textRenderer.drawText(graphics, messages[messageHead].substring(bubbleState[5] > 0 ? lineBreaks[bubbleState[5] - 1] + 1 : 0, lineBreaks[bubbleState[6]]), textX,
                        bubbleState[0] - bubbleState[3] + textY, 20, 1);
            }
            if (optionCount > 0 && firstOptionLine >= bubbleState[5] && firstOptionLine < bubbleState[6]) {
                // Each earlier option that spans several lines pushes the selected option down by
                // its extra lines.
                int line = firstOptionLine + selectedOption;
                int lineHeight = 13 + textRenderer.getLineSpacing();
                int left = textX - 6;
                for (int i = 0; i < selectedOption; i++) {
                    line += optionLines[i] - 1;
                }
                int top = bubbleState[0] - bubbleState[3] + textY + line * lineHeight;
                graphics.setColor(3913727);
                graphics.fillRect(left, top - 2 - 1, 240 - (left << 1), optionLines[selectedOption] * lineHeight);
                for (int i = 0; i < optionLines[selectedOption]; i++) {
                    String optionText = messages[messageHead].substring(line + i > 0 ? lineBreaks[line + i - 1] + 1 : 0, lineBreaks[line + i]);
                    textRenderer.drawText(graphics, optionText, 120, top + i * lineHeight, 17, 0);
                }
                // Negative key states are consumed here and reset to 0. Selection wraps at both
                // ends.
                if (inputStates[1] < 0) {
                    inputStates[1] = 0;
                    if (--selectedOption < 0) {
                        selectedOption = optionCount - 1;
                    }
                }
                if (inputStates[2] < 0) {
                    inputStates[2] = 0;
                    if (++selectedOption >= optionCount) {
                        selectedOption = 0;
                    }
                }
            }
        }
        // A confirm counts only once the delay has fallen to 27 or less, so at least 3 frames pass
        // between accepted confirms. Each accepted confirm restarts the delay at 30.
        if (bubbleState[7] <= 27 && advanceNow) {
            bubbleState[7] = 30;
            // On the last page the head message is dropped. When the queue empties, pointerDrawn
            // is set so no pointer is drawn over the closing box this frame.
            if (advanceNow && bubbleState[6] == bubbleState[1] - 1) {
                if (levelTimer != 97 && levelTimer != 101) {
                    MapRenderer.refreshHud(graphics, false, true);
                }
                messages[messageHead] = null;
                messageHead = messageHead == 7 ? 0 : messageHead + 1;
                advanceNow = false;
                if (messageHead == messageTail) {
                    busy = false;
                    pointerDrawn = true;
                    return true;
                }
                bubbleState[1] = layoutMessage(messages[messageHead]);
                bubbleState[5] = 0;
                // After this advance linesPerPage comes from the new head alone, not from the
                // maximum over the queue.
                bubbleState[6] = findPageEnd(messages[messageHead], bubbleState[5], Math.min(bubbleState[1], linesPerPage));
            } else if (bubbleState[6] < bubbleState[1] - 1) {
                // The next page starts on the line after the current last line. It holds at most
                // linesPerPage lines, or fewer at a ';'.
                int count = Math.min(bubbleState[1] - 1 - bubbleState[6], linesPerPage);
                bubbleState[5] = bubbleState[6] + 1;
                bubbleState[6] = findPageEnd(messages[messageHead], bubbleState[5], count);
            }
        }
        return false;
    }

    // Last line of the page starting at firstLine; a ';' ends a page early
    private static int findPageEnd(String text, int firstLine, int lineCount) {
        int line = firstLine;
        int lastLine = firstLine + lineCount - 1;
        // The check reads the break character that ends each line. With a lineCount of 0 the loop
        // never runs and firstLine is returned.
        for (; line < lastLine && text.charAt(lineBreaks[line]) != ';'; line++) {}
        return line;
    }

    // Records line breaks and '+' options of the text, returns the number of lines
    private static int layoutMessage(String text) {
        linesPerPage = 0;
        optionCount = 0;
        firstOptionLine = -1;
        int pageLines = 0;
        int lineCount = 0;
        int length = text.length();
        int index = -1;
        do {
            // Counts every '+' as an option. optionLines is only reallocated when there is at
            // least one, so it keeps the earlier size otherwise.
            if ((index = text.indexOf("+", index + 1)) != -1) {
                optionCount++;
            }
        } while (index != -1);
        if (optionCount > 0) {
            optionLines = new int[optionCount];
        }
        int option = -1;
        // Each '\n' and ';' is recorded as a line break, and the text length is added as the final
        // one. linesPerPage is the line count of the longest ';' page. For example, "a\nb;c" gives
        // breaks {1, 3, 5}, 3 lines and linesPerPage 2.
        for (int i = 0; i < length; i++) {
            if (text.charAt(i) == '\n') {
                lineBreaks[lineCount++] = (short) i;
                pageLines++;
                // A newline inside an option that is not followed by a new '+' makes the current
                // option one line longer.
                if (option > -1 && (i + 1 == length || text.charAt(i + 1) != '+')) {
                    optionLines[option]++;
                }
            } else if (text.charAt(i) == ';') {
                lineBreaks[lineCount++] = (short) i;
                if (pageLines >= linesPerPage) {
                    linesPerPage = pageLines + 1;
                }
                pageLines = 0;
            }
            // An option starts at a '+' at index 0 or right after the current character. When the
            // current character is '\n', lineCount has already moved to the option's line.
            if (i == 0 && text.charAt(i) == '+' || i < length - 1 && text.charAt(i + 1) == '+') {
                if (firstOptionLine == -1) {
                    firstOptionLine = lineCount;
                }
                option++;
                optionLines[option] = 1;
            }
        }
        lineBreaks[lineCount++] = (short) length;
        if (pageLines >= linesPerPage) {
            linesPerPage = pageLines + 1;
        }
        return lineCount;
    }

    public static void drawPointer(Graphics graphics, int x, int y, boolean hideMarker, int direction) {
        if (effectFrames == 0 && canShowPointer()) {
            // A downward pointer is kept at y 74 or below.
            if (direction == 105 && y < 74) {
                y = 74;
            }
            graphics.setClip(0, 38, 240, 239);
            if (!hideMarker) {
                hudNodes[21].renderAt(graphics, x, y, direction);
                hudNodes[21].advanceFrame();
            }
            int offsetX;
            int offsetY;
            if (direction == 105) {
                offsetX = 4;
                offsetY = -5;
                graphics.clipRect(x - 18, y - 50, 36, 60);
            } else if (direction == 107) {
                offsetX = 15;
                offsetY = 14;
            } else if (direction == 108) {
                offsetX = -20;
                offsetY = 14;
            } else {
                offsetX = 4;
                offsetY = 14;
            }
            hudNodes[22].renderAt(graphics, x + offsetX, y + offsetY, 0);
            hudNodes[22].advanceFrame();
            graphics.setClip(0, 0, 240, 320);
        }
        // Set even when nothing was drawn, which keeps drawOffscreenPointer from drawing a second
        // pointer this frame.
        pointerDrawn = true;
    }

    public static void drawMarker(Graphics graphics, int x, int y) {
        graphics.setClip(0, 38, 240, 240);
        hudNodes[23].renderAt(graphics, x, y, 0);
        hudNodes[23].advanceFrame();
    }

    private static void drawCursor(Graphics graphics, int x, int y) {
        hudNodes[1].renderAt(graphics, x, y, 1);
        hudNodes[1].advanceFrame();
    }

    private static void drawTargetPointer(Graphics graphics) {
        if (cursorData[1] == 2 && cursorData[2] == currentPage && cursorData[0] >= 0) {
            int[] position;
            if ((position = MapRenderer.getScreenPosition(cursorData[0])) != null && position[0] > 0 && position[0] < 240 && position[1] > 74 && position[1] < 278) {
                // Only a target of kind 2 on the current level whose position lies inside the play
                // area gets a pointer. The marker is hidden when the target is the selected unit.
                drawPointer(graphics, position[0] + cursorData[7], position[1] - 16 + cursorData[8], cursorData[0] == MapRenderer.focusedActor, 105);
            }
            return;
        }
    }

    // Points at the target, at the screen edge when it lies outside the view
    private static void drawOffscreenPointer(Graphics graphics) {
        // Screen y is world y minus cameraY plus the 38 pixel top bar.
        if (!pointerDrawn && cursorData[0] >= 0 && cursorData[2] == currentPage && canShowPointer()) {
            short worldX = cursorData[5];
            short worldY = cursorData[6];
            int direction = 105;
            int y;
            if (worldY < MapRenderer.cameraY) {
                if (hideOffscreenPointer) {
                    return;
                }
                y = 39;
                direction = 106;
            } else if (worldY > MapRenderer.cameraY + 240) {
                if (hideOffscreenPointer) {
                    return;
                }
                y = 276;
            } else {
                y = worldY - MapRenderer.cameraY + 38;
            }
            int x;
            // A target off to the left or right takes the side direction even when it is also
            // above or below.
            if (worldX < MapRenderer.cameraX) {
                if (hideOffscreenPointer) {
                    return;
                }
                x = 1;
                direction = 107;
            } else if (worldX > MapRenderer.cameraX + 240) {
                if (hideOffscreenPointer) {
                    return;
                }
                x = 238;
                direction = 108;
            } else {
                x = worldX - MapRenderer.cameraX + 0;
            }
            // Side pointers are clamped vertically to 54..262, and the others horizontally to
            // 15..225.
            if (direction != 107 && direction != 108) {
                if (x < 15) {
                    x = 15;
                } else if (x > 225) {
                    x = 225;
                }
            } else if (y < 54) {
                y = 54;
            } else if (y > 262) {
                y = 262;
            }
            drawPointer(graphics, x, y, false, direction);
            return;
        }
    }

    private static void drawMapMarkers(Graphics graphics) {
        if (MapRenderer.markerNodes == null) {
            // Marker nodes are created once, sized by markerCount at that time.
            MapRenderer.markerNodes = new SpriteNode[MapRenderer.markerCount];
            for (int i = 0; i < MapRenderer.markerCount; i++) {
                MapRenderer.markerNodes[i] = new SpriteNode(hudNodes[27]);
            }
        }
        for (int i = 0; i < MapRenderer.markerCount; i++) {
            short[] object = MapRenderer.unitTable[MapRenderer.markerIndices[i]];
            // Node positions are 8.8 fixed point.
            int x = object[2] - MapRenderer.cameraX + 0 << 8;
            int y = object[3] - MapRenderer.cameraY + 38 << 8;
            SpriteNode node = MapRenderer.markerNodes[i];
            node.x = x;
            node.y = y;
            int sequence = object[4];
            // The next sequence is used when the object's value matches event value 27.
            if (object[6] != -1 && object[6] == MapRenderer.scriptFlags[27]) {
                sequence++;
            }
            node.setSequence(sequence);
            node.render(graphics);
            node.advanceFrame();
        }
    }

    private static boolean canShowPointer() {
        // Pointers show only on screens 0 and 92 or in game mode 15, with no message open and
        // pendingPhaseState not 16.
        if (levelTimer != 0 && levelTimer != 92 && screenState != 15 || busy || pendingPhaseState == 16) {
            return false;
        }
        return true;
    }

    // The pointers' pause after an action counts only frames with no phase change pending.
    private static boolean effectTick() {
        return pendingPhaseState == -1;
    }

    // Scrolls the ticker text across the top bar, repeating every 15 seconds
    private static void drawToast(Graphics graphics) {
        if (toastText == null) {
            return;
        }
        if (levelTimer == 0 && !busy) {
            if (MapRenderer.rawFlagAcc < toastResumeTime) {
                return;
            }
            // Moves 4 pixels per frame. Once the text is fully past the left edge it pauses 15000
            // ms of map time, and bits 1 and 4 redraw the top bar it covered.
            toastX -= 4;
            if (toastX < 240) {
                graphics.setClip(0, 0, 240, 320);
                graphics.setColor(13034751);
                graphics.fillRect(0, 18, 240, 16);
                textRenderer.drawText(graphics, toastText, toastX, 22, 20, 1);
            }
            textRenderer.measureText(toastText);
            int width = Sprite.textWidth;
            if (toastX + width < 0) {
                toastResumeTime = MapRenderer.rawFlagAcc + 15000L;
                toastX = 240;
                hudDirty |= 5;
            }
            return;
        }
        // Leaving screen 0 or opening a message restarts the pause and redraws the top bar.
        resetToast();
    }

    private static void resetToast() {
        hudDirty |= 5;
        toastResumeTime = MapRenderer.rawFlagAcc + 15000L;
        toastX = 240;
    }

    private static void setToast(int textId) {
        // An id of 0 or below removes the toast.
        if (textId <= 0) {
            toastText = null;
        } else {
            toastText = getTickerText(textId);
            toastResumeTime = MapRenderer.rawFlagAcc + 15000L;
        }
        toastX = 240;
    }

    private static void clearTarget() {
        // -1 in the first seven entries means no target. The last two are pointer offsets and
        // reset to 0.
        cursorData[0] = -1;
        cursorData[1] = -1;
        cursorData[2] = -1;
        cursorData[3] = -1;
        cursorData[4] = -1;
        cursorData[5] = -1;
        cursorData[6] = -1;
        cursorData[7] = 0;
        cursorData[8] = 0;
    }


    /**
     * Slots 0 and 1 are reset to -1 first. With a negative objectId, only slot 4 changes.
     * cursorData needs at least 9 elements.
     */
    static void setTarget(final int objectId, final int offsetX, final int offsetY, final int slot4Value) {
        cursorData[0] = -1;
        cursorData[1] = -1;
        if (objectId >= 0) {
            final int slot = MapRenderer.findObject(objectId, 0, MapRenderer.objectCount - 1);
            final short[] object = MapRenderer.unitTable[slot];
            if (MapRenderer.isNormalAction(object[0])) {
                cursorData[0] = (short) slot;
                cursorData[1] = 1;
                final SpriteNode actor = MapRenderer.actors[slot];
                final int[] bounds = actor.getBounds();
                // Bounds are fixed point with 8 fraction bits, so the shift by 9 gives the pixel
                // midpoint of left and right. For example, 0x1000 and 0x3000 give 32.
                cursorData[5] = (short) (MapRenderer.cameraX + (bounds[2] + bounds[0] >> 9) + offsetX);
                cursorData[6] = (short) (MapRenderer.cameraY + (bounds[1] >> 8) + offsetY);
            } else if (MapRenderer.isSpecialAction(object[0])) {
                final Unit unit = MapRenderer.getUnit(objectId);
                cursorData[0] = (short) unit.charIndex;
                cursorData[1] = 0;
                final int[] viewPos = {0, 0};
                MapRenderer.mapToView(unit.position[0], unit.position[1], viewPos);
                cursorData[5] = (short) (viewPos[0] + offsetX);
                cursorData[6] = (short) (viewPos[1] - 66 + offsetY);
            } else {
                cursorData[0] = (short) slot;
                cursorData[1] = 2;
                cursorData[5] = (short) (object[2] + 22 + offsetX);

                cursorData[6] = (short) (object[3] - 11 - 16 + offsetY);
            }
            cursorData[7] = (short) offsetX;
            cursorData[8] = (short) offsetY;
            cursorData[2] = (short) currentPage;
            pointerDrawn = true;
        }
        cursorData[4] = (short) slot4Value;
    }

    private static void setDestination(final int location) {
        cursorData[3] = (short) location;
    }

    // Script opcode 122: holds the pointers back for the given number of frames.
    private static void setEffect(byte frames) {
        effectFrames = frames;
    }

    // returns the text between the first and last '_' wrapped in "...", or null
    private static String getTickerText(final int id) {
        String s = GLoftLVNI.getString(id);
        final int first = s.indexOf('_'), last = s.lastIndexOf('_');
        // A single underscore makes first equal last, so the result is null. For example, "a_bc_d"
        // gives "...bc...".
        if (first >= 0 && last >= 0 && last > first)
            s = "..." + s.substring(first + 1, last).replace('\n', ' ') + "...";
        else s = null;
        return s;
    }

    private static void drawFrame(final Graphics graphics, final Unit unit, int sequence, final int x, final int y) {
        if (unit != null) {
            final SpriteNode node = getSprite(unit);

            // The preview node is rebuilt only when the unit changes, so the animation frame
            // carries over between calls for the same unit.
            if (previewUnit != unit) {
                previewUnit = unit;
                previewNode = new SpriteNode(node);
            }

            previewNode.frameSet.currentPalette = unit.state[15];

            previewNode.transform = 0;
            if (sequence == -1) sequence = node.sequenceId;
            previewNode.sequenceId = sequence;

            previewNode.x = x;

            previewNode.y = y;

            // clip the sprite to its preview box
            final int[] bounds = previewNode.getBounds();
            final int spriteTop = y + (bounds[1] >> 8) + 45;
            final int boxTop = y - 50 + 45;
            // This works out to -5 - (bounds[1] >> 8). For example, a sprite top offset of -40
            // clips 35 pixels above y with a height of 29.
            final int clipHeight = 45 + (boxTop - spriteTop);
            graphics.setClip(x + (bounds[0] >> 8), y - clipHeight, 40, clipHeight - 6);

            previewNode.renderAt(graphics, x, y + 15, previewNode.sequenceId);

            previewNode.advanceFrame();
        }
    }

    private static SpriteNode getSprite(final Unit unit) {
        return sprites[unit.state[5]];
    }

    /**
     * Moves at most one step of the pending amount into value 42 per call. The clamp keeps the
     * last step from overshooting, e.g. 150 in steps of 21 goes in seven steps of 21 and then one
     * of 3.
     */
    private static void applyScroll() {
        final Unit player = units[0];
        if (coins != 0) {
            int step;
            if (coins > 0)
                step = Math.min(coinStep, coins);
            else
                step = Math.max(coinStep, coins);
            player.adjustStat(42, step);
            coins -= step;
            hudDirty |= 0x4;
        }
    }

    /**
     * Scales a raw amount into a pending scroll. With scaled set it is multiplied by 5, or with
     * tiered also set, magnitudes up to 49 by 5 and larger ones by 10. Example: 30 becomes 150,
     * then 150 * 64 / 64 stays 150. Resetting Unit.maxHealth to 64 makes each setting of it
     * apply to one call only.
     */
    public static void setScrollAmount(int amount, final boolean scaled, final boolean tiered) {
        if (scaled) {
            if (tiered) {
                if (Math.abs(amount) <= 49)
                    amount *= 5;
                else
                    amount *= 10;
            } else amount *= 5;
        }
        amount *= Unit.maxHealth;
        amount /= 64;
        Unit.maxHealth = 64;
        coins = amount;
        // The step is one seventh of the amount and keeps its sign, e.g. 150 gives 21 and -150
        // gives -21. Below 7 in magnitude the whole amount becomes a single step.
        coinStep = coins / 7;
        if (coinStep == 0) coinStep = coins;
    }

    private static void drawBlinkingPrompt() {
        canvasGraphics.setClip(0, 297, 240, 23);
        // Repaints only the prompt strip of the background to erase the last frame's text.
        canvasGraphics.drawImage(backgroundImage, 120, 160, 3);
        // Visible for 6 of every 12 frames.
        if (frameTime % 12 < 6) {
            // The first pass is drawn one pixel down and right in style 1 as a shadow under the
            // main text.
            textRenderer.drawText(canvasGraphics, GLoftLVNI.decodeString(41), 121, 305, Graphics.HCENTER | Graphics.TOP, 1);
            textRenderer.drawText(canvasGraphics, GLoftLVNI.decodeString(41), 120, 304, Graphics.HCENTER | Graphics.TOP, 0);
        }
    }

    private static void setStoryStage(final int stage) {
        storyStage = stage;
    }

    /**
     * Also clears value 42, the one the scroll steps add to.
     */
    private static void resetState() {
        setStoryStage(0);
        Unit.setGlobal(0, 0);
        units[0].stats[42] = 0;
    }

    public static void handleCommand(final int command, final int param) {
        dispatchCommand(command, param, -1);
    }

    public static void dispatchCommand(final int command, final int param, final int param2) {
        switch (command) {
            default:
                break;
            case 1:
                MapRenderer.activateObject(param, 0, false);
                break;
            case 2:
                MapRenderer.activateObject(param2, 2, false);
                break;
            case 4:
                MapRenderer.useItem(param, 0);
                break;
            case 5:
                break;
            case 6:
                MapRenderer.useItem(param, 1);
                break;
            case 7:
                MapRenderer.activateObject(param, 1, MapRenderer.hoverUnitId != -1 && MapRenderer.maxSteps > 0);
                break;
            case 0:
                MapRenderer.checkCompletion();
                // Param 22 also sets bit 0 of field 7 in object 49's row.
                if (param == 22) {

                    final int slot = MapRenderer.findObject(49, 0, MapRenderer.objectCount - 1);
                    final short[] object = MapRenderer.unitTable[slot];
                    object[7] |= 1;
                }
                break;
            case 8:
                MapRenderer.activateObject(param, 1, false);
                break;
            case 10:
                break;
        }
    }

    /**
     * Each listed page allows advancing only in specific combinations of storyStage and
     * scriptFlags[0]. Every other page returns false.
     */
    public static boolean canAdvance() {
        if (currentPage == 0) {
            if (storyStage == 3 || (storyStage == 4 && (MapRenderer.scriptFlags[0] == 0 || MapRenderer.scriptFlags[0] == 1)))
                return true;
        } else if (currentPage == 9) {
            if (storyStage == 1 && (MapRenderer.scriptFlags[0] == 5 || MapRenderer.scriptFlags[0] == 6))
                return true;
        } else if (currentPage == 11) {
            if (storyStage == 17 && MapRenderer.scriptFlags[0] == 2)
                return true;
        } else if (currentPage == 21) {
            if (storyStage == 20 && MapRenderer.scriptFlags[0] == 4)
                return true;
        } else if (currentPage == 22) {
            if (storyStage == 18 && MapRenderer.scriptFlags[0] == 3)
                return true;
        }
        return false;
    }


    // Game canvas: holds the screen state machine (loading, menus, play) and its drawing.
    // Runs one frame of the current screen: updates its state and draws it.
    private void renderState() {
        canvasGraphics.translate(0, 0);
        switch (screenState) {
            case 2:
                canvasGraphics.setClip(0, 0, 240, 320);
                canvasGraphics.setColor(0);
                canvasGraphics.fillRect(0, 0, 240, 320);
                drawOptionsMenu(canvasGraphics);
                if (Unit.nameText == null) {
                    // Choice 0 of the notice turns sound on.
                    GLoftLVNI.soundEnabled = frameCounter == 0;
                    frameCounter = 0;
                    screenState = 4;
                }
                drawSoftkeyLabels(-1, 6);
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
                        Unit.images = new Image[4];
                        Unit.fontSize = 10;
                        MapRenderer.pendingIndex = -1;
                        layers = new Sprite[2];
                        sprites = new SpriteNode[2];
                        sprites = null;
                        canvasGraphics.setColor(0);
                        canvasGraphics.fillRect(0, 0, 240, 320);
                        GLoftLVNI.openResource("/0");
                        byte[] imageData = GLoftLVNI.readEntry(0);
                        backgroundImage = Image.createImage(imageData, 0, imageData.length);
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
                        byte[] imageData = GLoftLVNI.readEntry(1);
                        backgroundImage = Image.createImage(imageData, 0, imageData.length);
                        GLoftLVNI.seekEntry(2);
                        if (GLoftLVNI.cosTable != null) {
                            GLoftLVNI.cosTable = null;
                        }
                        GLoftLVNI.cosTable = new int[256];
                        for (int idx = 0; idx < 256; idx++) {
                            GLoftLVNI.cosTable[idx] = GLoftLVNI.readInt();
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
                        Unit.faceTable = GLoftLVNI.readByteArray(1);
                        Unit.rewardTable = GLoftLVNI.readShortArray(10);
                        Unit.achievements = new byte[17];
                        animFrames = new byte[2][][];
                        animFrames[0] = GLoftLVNI.readByteMatrix(2);
                        animFrames[1] = GLoftLVNI.readByteMatrix(3);
                        animFrames[1] = GLoftLVNI.readByteMatrix(3);
                        animData = GLoftLVNI.readByteArray(4);
                        // These tables are read only while null, so a reload through this state
                        // keeps the ones already loaded.
                        if (routes == null) {
                            routes = GLoftLVNI.readShortMatrix(6);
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
                        Unit.nameText = GLoftLVNI.decodeString(5);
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
                        buildPanelImage();
                        // The panel's offset starts at minus its height.
                        panelOffset = (byte) (-panelImage.getHeight());
                        panelStep = 2;
                    }
                    frameCounter = 1;
                }
                canvasGraphics.setClip(0, 0, 240, 320);
                canvasGraphics.drawImage(backgroundImage, 240 / 2, 320 / 2, 3);
                if (GLoftLVNI.soundEnabled) {
                    drawPanel(canvasGraphics);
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
                if (Unit.nameText != null) {
                    if (resumeFlag) {
                        canvasGraphics.drawImage(backgroundImage, 240 / 2, 320 / 2, 3);
                        drawMenuList(canvasGraphics, false, false);
                    }
                    drawOptionsMenu(canvasGraphics);
                    if (pendingRestart) {
                        hideNotify();
                        showNotify();
                        pendingRestart = false;
                    }
                    System.out.println("m_game_loadingState" + frameCounter);
                    if (advanceNow) {
                        if (frameCounter == 0) {
                            Unit.nameText = null;
                            frameCounter = -1;
                            menuChoice = 0;
                        } else if (frameCounter == 1) {
                            GLoftLVNI.instance.destroyApp(true);
                        }
                    }
                    if (GLoftLVNI.soundEnabled) {
                        drawPanel(canvasGraphics);
                    }
                    return;
                }
                if (frameCounter == -1) {
                    canvasGraphics.drawImage(backgroundImage, 240 / 2, 320 / 2, 3);
                    boolean hasSave;
                    if (saveBuffer == null) {
                        hasSave = syncSaveRecord(false, true, true);
                    } else {
                        hasSave = syncSaveRecord(false, true, false);
                    }
                    noSavedGame = !hasSave;
                    // The entry count is 7 with link enabled and 6 without, minus one when there
                    // is no save. This must stay equal to the number of entries the loop below
                    // writes.
                    frameCounter = LinkConfig.linkEnabled ? 7 : 6;
                    if (!hasSave) {
                        frameCounter--;
                    }
                    if (!resumeFlag) {
                        initMenuList(frameCounter, 0, false);
                    }
                    int slot = 0;
                    // Fills the list in the order the choice remapping below expects. Entry 10 and
                    // entries 13 to 16 are always present, 11 only when there is a save, and 12
                    // only when linking is enabled. Entry 11 is written into the slot before the
                    // current one, so it comes ahead of 10. Example: a save and link on give
                    // {11,10,12,13,14,15,16}, seven entries, matching frameCounter 7.
                    for (int i = 10; i <= 16; i++) {
                        if ((hasSave && i == 11) || i >= 13 || i == 10 || i == 12 && LinkConfig.linkEnabled) {
                            if (i == 11) {
                                historyX[slot - 1] = i;
                                historyX[slot] = i - 1;
                            } else {
                                historyX[slot] = i;
                            }
                            if (i == 12 && !active) {
                                menuIcons[slot] = 26;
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
                    drawPanel(canvasGraphics);
                }
                if (advanceNow) {
                    int choice = lifeCounters[0];
                    int shift = 0;
                    // Maps the list position to a fixed choice number, whatever entries were left
                    // out. Choice 0 is entry 11, 1 is entry 10, 2 is entry 12, and 3 to 6 are
                    // entries 13 to 16. Example: with no save and no link, the list is
                    // {10,13,14,15,16}; position 1 becomes 2 here and 3 below, which is entry 13.
                    if (historyX[0] != 11 && choice >= 0) {
                        shift++;
                        choice++;
                    }
                    if (historyX[2 - shift] != 12 && choice >= 2) {
                        choice++;
                    }
                    menuChoice = choice;
                    // Which way state 6 ends depends on MapRenderer.pendingReload, which choice 0
                    // sets: play (state 7) when it is set, character creation (state 18) when it
                    // is not.
                    switch (choice) {
                        case 0:
                            GLoftLVNI.releaseAll();
                            cameraUnit = 0;
                            MapRenderer.forceReload = true;
                            MapRenderer.pendingReload = true;
                            MapRenderer.targetPending = true;
                            MapRenderer.resetRequested = true;
                            screenState = 6;
                            GLoftLVNI.unloadSound(0);
                            panelImage = null;
                            break;
                        case 1:
                            MapRenderer.resetRequested = false;
                            MapRenderer.lastEvent = -1;
                            Unit.pendingSelection = -1;
                            GLoftLVNI.releaseAll();
                            screenState = 6;
                            GLoftLVNI.unloadSound(0);
                            panelImage = null;
                            break;
                        case 2:
                            LinkConfig.setLink("", GLoftLVNI.langIndex);
                            GLoftLVNI.stopSound(0);
                            if (!active) {
                                active = true;
                                saveFlagRecord(true);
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
                            Unit.showMessage(GLoftLVNI.decodeString(42), 40);
                            drawOptionsMenu(canvasGraphics);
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
                            loadingTip = Unit.wrapText(GLoftLVNI.decodeString(GLoftLVNI.randomRange(867, 889)), 164);
                            if (loadingLabel == null) {
                                loadingLabel = GLoftLVNI.decodeString(711);
                            }
                        }
                        textRenderer.drawText(canvasGraphics, loadingTip, 240 / 2, 182, 3, 0);
                        textRenderer.drawText(canvasGraphics, loadingLabel, 240 / 2, 305, 17, 3);
                    }
                    if (frameCounter == 2) {
                        MapRenderer.imageWidth = 0;
                        sprites = new SpriteNode[64];
                        altPlayers = new SpriteNode[1];
                        units = new Unit[64];
                    }
                    if (frameCounter == 4) {
                        MapRenderer.imageWidth = 262;
                        MapRenderer.imageHeight = 262;
                    }
                    if (frameCounter == 5) {
                        storyStage = -1;
                        currentPage = -1;
                        // Not GameCanvas.resetState, which needs the lead unit and the script
                        // variables that steps 6 and 7 make.
                        MapRenderer.resetState();
                        Unit.loadTables();
                        MapRenderer.loadData();
                        MapRenderer.loadUnitRecords();
                        MapRenderer.loadIndexTable();
                        MapRenderer.loadTileData();
                        Unit.loadLookup();
                        Unit.loadRuleTables();
                        clearMessages();
                        clearTarget();
                        Unit.resetTimers();
                        for (int idx = 0; idx < Unit.slotIds.length; idx++) {
                            Unit.slotIds[idx] = 0;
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
                            loadSprite(slot, layers, idx, false, false, -1, false);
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
                            MapRenderer.setSpriteSlot(12, layer, false);
                            layer.paletteCount = 74;
                            layers[1].palettes = layers[0].palettes;
                            layers[1].paletteCount = 74;
                        }
                        GLoftLVNI.closeResource();
                        Unit.loadTemplates(false);
                        units[0] = new Unit(-1, 0, 0, false, false);
                        GLoftLVNI.closeResource();
                    }
                    if (frameCounter == 7) {
                        MapRenderer.updateSpawns(false);
                        MapRenderer.config = new byte[16];
                        byte[] flagBytes = GLoftLVNI.readEntry(6);
                        // Flags are copied from signed bytes, so each starts in -128..127.
                        MapRenderer.scriptFlags = new short[flagBytes.length];
                        for (int idx = 0; idx < MapRenderer.scriptFlags.length; idx++) {
                            MapRenderer.scriptFlags[idx] = flagBytes[idx];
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
                            syncSaveRecord(false, false, false);
                            levelTimer = 22;
                            transitionTime = 0;
                            pendingPhaseState = -1;
                        } else if (keyPressed && inputStates[13] == 0) {
                            creationStarted = false;
                            screenState = 18;
                        }
                    }
                } catch (Exception ignored) {
                }
                int end;
                // A reload runs 24 progress steps and a new game runs 9. The step count is also
                // the frame at which drawMenu's progress bar is full.
                if (MapRenderer.pendingReload) {
                    drawLoadingScreen(canvasGraphics, frameCounter, 24, screenState != 6, frameCounter == 24);
                    end = 24;
                } else {
                    drawLoadingScreen(canvasGraphics, frameCounter, 9, frameCounter == 9, frameCounter == 9);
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
                    if (timerLocation != -1) {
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
                    unit.applyTimedEvents();
                    Unit.tickDialog(false);
                }
                applyScroll();
                MapRenderer.tick();
                switch (levelTimer) {
                    case 0:
                        if (timerLocation == currentPage && cooldownMs == 0L) {
                            // The timer's sequence (timerLevel) starts once the player is at the
                            // location where the timer was set and its time has run out. Clearing
                            // timerLocation stops the countdown.
                            timerLocation = -1;
                            enterLevel(timerLevel);
                        }
                        Unit.timer += frameDelta;
                        if (!busy) {
                            handleMovementKeys();
                            Unit.tickCharacters();
                            if (advanceNow) {
                                lives = 0;
                                if (MapRenderer.activeIndex >= 0) {
                                    Unit target = units[MapRenderer.activeIndex];
                                    dispatchCommand(6, MapRenderer.activeIndex, 0);
                                    short flag;
                                    // scriptFlags[25] holds the party member index set on the team
                                    // screen (phase 29), and [24] the location it was sent to.
                                    // Touching that unit anywhere other than that location shows
                                    // hint 668 instead of interacting.
                                    if ((flag = MapRenderer.scriptFlags[25]) > 0 && target.state[6] == flag
                                            && MapRenderer.scriptFlags[24] != currentPage) {
                                        Unit.showText(668);
                                        Unit.interactionEnded = true;
                                    } else if (!gameActionKey) {
                                        // state[7] of -1 means unset. The sprite's current
                                        // frame is stored there once.
                                        if (target.state[7] == -1) {
                                            target.state[7] = (byte) sprites[target.state[5]].frameIndex;
                                        }
                                        Unit.checkEncounter(MapRenderer.activeIndex);
                                        if (!Unit.interactionEnded) {
                                            MapRenderer.drawSprites(canvasGraphics, true);
                                        }
                                    }
                                } else if (MapRenderer.focusedActor >= 0) {
                                    dispatchCommand(7, MapRenderer.focusedActor, 0);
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
                        if (handleSoftKeys()) {
                            break;
                        }
                        updateIdleAnimation();
                        if (pendingPhaseState == -1) {
                            // Modes above 6 drop any selection. Ordinary modes retarget from the
                            // player's position each frame.
                            if (Unit.bonus > 6) {
                                MapRenderer.activeIndex = -1;
                                MapRenderer.focusedActor = -1;
                            } else {
                                int hx = unit.position[0];
                                int hy = unit.position[1];
                                if (MapRenderer.handleTapOnCell(hx, hy)) {
                                    handleCommand(1, MapRenderer.lastHitUnit);
                                } else {
                                    MapRenderer.pickTarget(hx, hy);
                                }
                            }
                        }
                        // Queued messages interrupt play only after the phase's first tick and
                        // while the map is not busy.
                        if (stateTicks > 0 && !MapRenderer.busy && Unit.messages.size() > 0) {
                            pendingPhaseState = 15;
                        } else if (Unit.nameText != null) {
                            frameCounter = 0;
                            pendingPhaseState = 33;
                        }
                        if (levelTimer == 0 && pendingPhaseState == -1) {
                            // tile flag 0x1000 switches the player into mode 85
                            if ((MapRenderer.getTile(unit.position[0], unit.position[1]) & 0x1000) != 0) {
                                // Only ordinary modes (6 or below) are saved, so leaving the
                                // flagged tile restores the last ordinary mode rather than 85.
                                if (Unit.bonus <= 6) {
                                    Unit.lastEvent = Unit.bonus;
                                }
                                Unit.bonus = 85;
                            } else {
                                Unit.bonus = Unit.lastEvent;
                            }
                        }
                        if (pendingRenewal) {
                            pendingPhaseState = 98;
                            pendingRenewal = false;
                            break;
                        }
                        if (pendingAutosave && appState != 0 && stateTicks > 0 && !resumeFlag && !gameActionKey
                                && !busy) {
                            pendingPhaseState = 76;
                            pendingAutosave = false;
                        }
                        break;
                    case 2: {
                        if (stateTicks == 0) {
                            MapRenderer.refreshHud(canvasGraphics, false, true);
                        }
                        if (MapRenderer.isReady(false, false)) {
                            if (MapRenderer.getPrice() > unit.stats[42]) {
                                Unit.addMessage(GLoftLVNI.decodeString(538));
                                pendingPhaseState = 0;
                                break;
                            }
                            int actionId = MapRenderer.actionIds[cursorIndex];
                            int actionInfo = MapRenderer.getActionInfo(actionId, 5);
                            int slot = MapRenderer.getActionParam(actionInfo, -1);
                            int duration = MapRenderer.getActionParam(actionInfo, 4);
                            long lastUse = MapRenderer.timestamps[slot];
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
                                Unit.addMessage(GLoftLVNI.decodeString(1137) + remainingSecs / 60L + ":" + secsText
                                        + GLoftLVNI.decodeString(1138));
                                Unit.interactionEnded = true;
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
                                count = MapRenderer.menuTable[MapRenderer.findRecordOffset(menuPath[lives - 2],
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
                                            queueMessage(GLoftLVNI.decodeString(1131) + Unit.jobName(cursorIndex) + " "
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
                        Unit.timer = 0L;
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
                        int offset = Unit.skipRecords(MapRenderer.cellX, MapRenderer.cellY);
                        byte effect = Unit.ruleTable[offset + 8];
                        if (MapRenderer.arrivedX && MapRenderer.arrivedY) {
                            // Event record fields relative to offset: +5 animation, +6 duration,
                            // +7 signed delay, +8 effect/result, +10 effect list.
                            MapRenderer.eventDuration = Unit.ruleTable[offset + 6] & 0xff;
                            MapRenderer.eventDelay = (byte) (Unit.ruleTable[offset + 7] & 0xff);
                            // A negative delay byte means a wait instead. Example: byte 0xFD reads
                            // as -3, giving wait 3 and delay 0.
                            if (MapRenderer.eventDelay < 0) {
                                MapRenderer.eventWait = (byte) -MapRenderer.eventDelay;
                                MapRenderer.eventDelay = 0;
                            }
                            MapRenderer.eventAnim = Unit.ruleTable[offset + 5] & 0xff;
                            if (MapRenderer.eventWait == 0) {
                                node.sequenceId = -1;
                                node.setSequence(MapRenderer.eventAnim);
                            }
                            if (MapRenderer.eventBonus) {
                                Unit.grantItem(13, 1);
                                MapRenderer.eventBonus = false;
                            }
                            MapRenderer.arrivedX = false;
                            MapRenderer.arrivedY = false;
                            MapRenderer.moveStep();
                            if (effect > 0) {
                                Unit.priority = -1;
                                Unit.updatePriority(true, 76, false);
                            }
                            pendingPhaseState = 10;
                            break;
                        }
                        MapRenderer.moveStep();
                        break;
                    }
                    case 10:
                        if (MapRenderer.arrivedX && MapRenderer.arrivedY) {
                            Unit.setPriority(false, 76);
                            dispatchCommand(5, MapRenderer.activeIndex, 0);
                            effectFrames = 5;
                            pendingPhaseState = 12;
                            break;
                        }
                        MapRenderer.moveStep();
                        break;
                    case 11:
                        // The first confirm while text is scrolling jumps to its end. scrollOffset
                        // counts two steps per character, so 20 characters end at 40. A second
                        // confirm goes on to phase 12.
                        if (advanceNow) {
                            pendingPhaseState = 12;
                            if (Unit.pendingMessage != null) {
                                int limit = Unit.pendingMessage.length() << 1;
                                if (Unit.scrollOffset < limit) {
                                    Unit.scrollOffset = limit;
                                    pendingPhaseState = 11;
                                }
                            }
                            if (pendingPhaseState == 12) {
                                Unit.scrollOffset = 0;
                                Unit.pendingMessage = null;
                            }
                        }
                        break;
                    case 12: {
                        Unit.selectedAction = null;
                        Unit target = units[MapRenderer.activeIndex];
                        int offset = Unit.skipRecords(MapRenderer.cellX, MapRenderer.cellY);
                        MapRenderer.applyEventEffects(unit, Unit.ruleTable, offset + 10, false, false);
                        eventResult = Unit.ruleTable[offset + 8];
                        target.adjustStat(48, eventResult);
                        if (eventResult != 0) {
                            vibrate(1000);
                        }
                        cursorIndex = cursorCount - 1;
                        Unit.scrollOffset = 0;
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
                        Unit target = units[MapRenderer.activeIndex];
                        Unit.lastUnit = MapRenderer.activeIndex;
                        node.setSequence(0);
                        MapRenderer.resetCursor();
                        Unit.selectedAction = null;
                        hudNodes[19].sequenceId = -1;
                        target.finished = false;
                        // The order matters here. A cancelled interaction (lives 0) returns to
                        // phase 0 first. Then pending travel, team view, queued messages and
                        // Unit.keyStates are handled in that order.
                        if (lives <= 0) {
                            if (teamViewOpen) {
                                teamViewOpen = false;
                                MapRenderer.drawPanelEffect(canvasGraphics, 4);
                                break;
                            }
                            lives = 0;
                            pendingPhaseState = 0;
                            resumeFlag = true;
                            target.stopCharacter();
                            break;
                        }
                        if (MapRenderer.travelPending) {
                            enterScreen(22);
                            break;
                        }
                        Unit.checkCombo(target);
                        lives = 0;
                        if (openTeamView) {
                            target.stopCharacter();
                            returnState = levelTimer;
                            screenState = 16;
                            levelTimer = 29;
                            openTeamView = false;
                            teamViewOpen = true;
                            Unit.interactionEnded = false;
                            break;
                        }
                        if (Unit.messages.size() > 0) {
                            pendingPhaseState = 15;
                            break;
                        }
                        if (Unit.interactionEnded) {
                            target.stopCharacter();
                            pendingPhaseState = 0;
                            resumeFlag = true;
                            MapRenderer.activeIndex = -1;
                            Unit.interactionEnded = false;
                            break;
                        }
                        MapRenderer.drawPanelEffect(canvasGraphics, 4);
                        break;
                    }
                    case 15: {
                        int size = Unit.messages.size();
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
                        Unit.scrollOffset = 0;
                        Unit.pendingMessage = null;
                        if (size > 0) {
                            Unit.messages.removeElementAt(0);
                        }
                        if (openTeamAfterMessage) {
                            // A message can defer opening the team screen until it is dismissed.
                            // That screen then returns to phase 13.
                            openTeamAfterMessage = false;
                            screenState = 16;
                            levelTimer = 29;
                            returnState = 13;
                            Unit.interactionEnded = true;
                            teamViewOpen = true;
                            pendingPhaseState = -1;
                            stateTicks = 0;
                            break;
                        }
                        pendingPhaseState = 0;
                        Unit.tickGame(canvasGraphics);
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
                            } else if (levelActive) {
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
                                if (levelActive) {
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
                                clearKeyStates();
                                MapRenderer.refreshHud(canvasGraphics, true, true);
                                if (pausedMusic > -1) {
                                    GLoftLVNI.playEvent(pausedMusic, MapRenderer.musicLoops[pausedMusic]);
                                    pausedMusic = -1;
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
                        if (levelActive) {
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
                            Unit.showText(812);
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
                        clearKeyStates();
                        MapRenderer.refreshHud(canvasGraphics, true, true);
                        if (pausedMusic > -1) {
                            GLoftLVNI.playEvent(pausedMusic, MapRenderer.musicLoops[pausedMusic]);
                            pausedMusic = -1;
                        }
                        break;
                    }
                    case 35:
                        if (stateTicks == 0) {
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
                        // already on screen while syncSaveRecord runs.
                        if (stateTicks == 1) {
                            syncSaveRecord(true, false, false);
                            break;
                        }
                        if (stateTicks == 2) {
                            queueMessage(GLoftLVNI.decodeString(815), 158, null, -1, false, true);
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
                // The camera follows units[cameraUnit] except during travel (22), the event walk and
                // result phases (9 to 14) and phase 7.
                if (levelTimer != 22 && (levelTimer < 9 || levelTimer > 14) && levelTimer != 7 && cameraUnit >= 0) {
                    if (followUnit) {
                        centerOn(units[cameraUnit]);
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
                        updateCamera(units[cameraUnit]);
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
                        && levelTimer != 14 && levelTimer != 87 && (!clearBackground || !gameActionKey) && (firstTick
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
                    if (!clearBackground) {
                        MapRenderer.beginFrame();
                        MapRenderer.drawScene(canvasGraphics);
                        MapRenderer.endFrame();
                    }
                }
                switch (levelTimer) {
                    case 0:
                        // Notice stages are 0 none, 1 waiting and 2 shown. A waiting notice is
                        // shown only once the message queue is empty, and phase 106 closes it.
                        if (firstNoticeStage == 1 && Unit.messages.size() == 0) {
                            firstNoticeStage = 2;
                            showTitledMessage(749, GLoftLVNI.decodeString(1217), null, 0);
                            pendingPhaseState = 106;
                        }
                        if (secondNoticeStage == 1 && Unit.messages.size() == 0) {
                            secondNoticeStage = 2;
                            showTitledMessage(749, GLoftLVNI.decodeString(1218), null, 0);
                            pendingPhaseState = 106;
                        }
                        if (startTimedEvent && Unit.messages.size() == 0) {
                            startTimedEvent = false;
                            pendingPhaseState = 103;
                        }
                        if (levelActive) {
                            levelActive = false;
                        }
                        if (Unit.flagSet) {
                            Unit.flagSet = false;
                            if (units[0].canUseSkill()) {
                                Unit.applyEffects(38, 5, -1, -1, -1, -1);
                            }
                        }
                        if (MapRenderer.stateDirty) {
                            MapRenderer.refreshState(true);
                        }
                        // On arrival, a location different from the one stored in scriptFlags[27]
                        // can offer its event. The cost is passed through textParam, and whether
                        // the player can pay decides which text is shown.
                        if (MapRenderer.arrivalPending && Unit.messages.size() == 0) {
                            MapRenderer.arrivalPending = false;
                            if (currentPage != MapRenderer.scriptFlags[27]) {
                                MapRenderer.loadLocationEvent(currentPage);
                                if (MapRenderer.eventSlot != -1
                                        && currentPage == MapRenderer.eventLocations[MapRenderer.eventSlot]) {
                                    if (MapRenderer.eventCosts[MapRenderer.eventSlot] <= units[0].stats[42]) {
                                        GLoftLVNI.insertedValue = String.valueOf(MapRenderer.eventCosts[MapRenderer.eventSlot]);
                                        queueMessage(GLoftLVNI.decodeString(1113) + GLoftLVNI.decodeString(1150)
                                                + GLoftLVNI.decodeString(1114), 158, null, -1, false, false);
                                        selectedOption = 1;
                                    } else {
                                        GLoftLVNI.insertedValue = String.valueOf(MapRenderer.eventCosts[MapRenderer.eventSlot]);
                                        queueMessage(GLoftLVNI.decodeString(1115) + GLoftLVNI.decodeString(1150)
                                                + GLoftLVNI.decodeString(1116), 158, null, -1, false, false);
                                        selectedOption = 1;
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
                        updateWait();
                        break;
                    case 18:
                        canvasGraphics.setClip(0, 38, 240, 240);
                        MapRenderer.drawMenuPanel(canvasGraphics, frameCounter);
                        // The selection is acted on only after the panel animation in hudNodes[4]
                        // has finished.
                        if (hudNodes[4].isEnded()) {
                            if (frameCounter == 3) {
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
                        pendingPhaseState = -1;
                        canvasGraphics.setColor(-15850905);
                        canvasGraphics.fillRect(0, 0, 240, 320);
                        if (messagePortrait == null) {
                            messagePortrait = sprites[0];
                        }
                        if (messageLine == null) {
                            messageLine = (String) Unit.messages.elementAt(0);
                            // The first character of the queued string is dropped before it is
                            // wrapped to 196 pixels.
                            messageLine = messageLine.substring(1, messageLine.length());
                            messageLine = Unit.wrapText(messageLine, 196);
                        }
                        canvasGraphics.setClip(0, 38, 240, 240);
                        hudNodes[8].renderAt(canvasGraphics, 120, 160, 51);
                        hudNodes[7].renderAt(canvasGraphics, 120, 160, 0);
                        hudNodes[7].advanceFrame();
                        canvasGraphics.fillRect(120 - (hudNodes[26].getWidth() >> 1), 298, hudNodes[26].getWidth(), 22);
                        hudNodes[26].renderAt(canvasGraphics, 120, 309, 0);
                        hudNodes[26].advanceFrame();
                        messagePortrait.render(canvasGraphics);
                        messagePortrait.advanceFrame();
                        boolean anyKey = false;
                        for (int key = 0; key < inputStates.length; key++) {
                            if (inputStates[key] < 0) {
                                anyKey = true;
                                break;
                            }
                        }
                        // Any key ends the overlay, but only from the fifth tick, so a key held
                        // from before does not skip it.
                        if (anyKey && stateTicks >= 5) {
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
                        if ((Unit.version & 1L << location) == 0L) {
                            String hint;
                            if ((hint = GLoftLVNI.decodeString(539 + location)) != null) {
                                Unit.addMessage(hint);
                            } else {
                                Unit.showText(760);
                            }
                            pendingPhaseState = 0;
                            break;
                        }
                        if (requirements[location] != -1 && Unit.evaluate(requirements[location], null, false)) {
                            Unit.showText(761 + requirementHints[location]);
                            pendingPhaseState = 0;
                            break;
                        }
                        currentPage = location;
                        pendingPhaseState = 20;
                        transitionTime = 0;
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
                            transitionTime = 0;
                            break;
                        }
                        pendingPhaseState = 0;
                        break;
                    case 33:
                        if (stateTicks == 0) {
                            MapRenderer.refreshHud(canvasGraphics, false, true);
                        }
                        drawOptionsMenu(canvasGraphics);
                        if (advanceNow) {
                            if (MapRenderer.activeIndex != -1) {
                                units[MapRenderer.activeIndex].finished = false;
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
                        if (Unit.nameText == null) {
                            if (levelActive) {
                                Unit.showMessage(GLoftLVNI.decodeString(759), 200);
                            } else {
                                Unit.showMessage(GLoftLVNI.decodeString(758), 200);
                            }
                            frameCounter = 0;
                        }
                        drawOptionsMenu(canvasGraphics);
                        // frameCounter is the dialog's choice: 0 returns to the pause menu, and 1
                        // either exits at once (exit mode) or saves first through phase 83.
                        if (!advanceNow && inputStates[14] >= 0) {
                            if (inputStates[13] < 0) {
                                Unit.nameText = null;
                                pendingPhaseState = 32;
                                frameCounter = -1;
                                saveOnExit = false;
                            }
                            break;
                        }
                        Unit.nameText = null;
                        if (frameCounter == 0) {
                            pendingPhaseState = 32;
                            frameCounter = -1;
                            saveOnExit = false;
                            break;
                        }
                        if (frameCounter == 1) {
                            if (levelActive) {
                                pendingPhaseState = 82;
                                returnState = -1;
                                levelActive = false;
                                break;
                            }
                            pendingPhaseState = 83;
                        }
                        break;
                    case 75: {
                        messagePortrait = null;
                        messageLine = null;
                        sprites[0].setSequence(unit.state[16]);
                        if (Unit.messages.size() > 0) {
                            Unit.messages.removeElementAt(0);
                        }
                        unit.state[17] = 0;
                        // The follow-up phase comes from Unit.sceneMode, which is reset to 0
                        // below. A request for 15 becomes 0, and 20 starts travel directly by
                        // setting levelTimer 22.
                        pendingPhaseState = Unit.sceneMode;
                        Unit.tickGame(canvasGraphics);
                        if (pendingPhaseState != 4) {
                            if (pendingPhaseState == 15) {
                                pendingPhaseState = 0;
                            } else if (pendingPhaseState != 20) {
                                pendingPhaseState = Unit.sceneMode;
                            }
                        }
                        if (gameActionKey) {
                            resumeEvent();
                            if (pendingPhaseState != 7) {
                                pendingPhaseState = 16;
                            }
                        }
                        if (pendingPhaseState == 20) {
                            transitionTime = 0;
                            levelTimer = 22;
                            pendingPhaseState = -1;
                        } else if (pendingPhaseState != 4) {
                            MapRenderer.busy = true;
                            // Moves the map view target far outside any map before the busy
                            // blackout.
                            MapRenderer.x = -10000;
                            MapRenderer.y = -10000;
                        }
                        Unit.timer = 0L;
                        // 0x3ff sets all ten redraw bits, forcing a full redraw on the next draw
                        // pass.
                        hudDirty |= 0x3ff;
                        Unit.sceneMode = 0;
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
                            syncSaveRecord(true, false, false);
                        }
                        if (stateTicks == 2) {
                            queueMessage(GLoftLVNI.decodeString(815), 158, null, -1, false, true);
                        }
                        if (stateTicks > 2 && advanceNow) {
                            pendingPhaseState = 82;
                        }
                        break;
                    case 85:
                    case 86:
                    case 87: {
                        boolean done;
                        if (levelTimer == 85) {
                            done = updateWave();
                        } else if (levelTimer == 86) {
                            done = updateWipe();
                        } else {
                            done = updateFade();
                        }
                        if (done) {
                            canvasGraphics.setClip(0, 0, 240, 320);
                            // A script goes on in phase 16 from the next frame; stepping it here
                            // would lose a transition it asks for, as the request is cleared below.
                            if (gameActionKey) {
                                levelTimer = 16;
                            } else {
                                levelTimer = 0;
                            }
                            pendingPhaseState = -1;
                            MapRenderer.busy = false;
                            hudDirty |= 0x3ff;
                        }
                        // Returning here skips the stateTicks increment and the pendingPhaseState
                        // switch at the end of the frame. While one of these scenes runs,
                        // stateTicks does not advance and pending requests are not applied, so a
                        // finished scene sets levelTimer itself, as the lines above do.
                        return;
                    }
                    case 88:
                        clearKeysOnFirstFrame();
                        paintSlots(canvasGraphics);
                        break;
                    case 89:
                        clearKeysOnFirstFrame();
                        updateCards(canvasGraphics);
                        break;
                    case 90:
                        renderTrack(canvasGraphics);
                        break;
                    case 91:
                        renderShootingRound(canvasGraphics);
                        break;
                    case 92:
                        updateBossPhase();
                        if (MapRenderer.lastHitUnit >= 0) {
                            MapRenderer.drawPopup(canvasGraphics, null, false, true, false, null);
                        }
                        break;
                    case 93:
                        renderTimedRound(canvasGraphics);
                        break;
                    case 94:
                        updateRhythmRound(canvasGraphics);
                        break;
                    case 95:
                        renderTimerRound(canvasGraphics);
                        break;
                    case 96:
                        renderResumedShootingRound();
                        break;
                    case 97:
                        clearKeysOnFirstFrame();
                        updateCardDuel(canvasGraphics);
                        break;
                    case 98:
                        MapRenderer.loadLocationEvent(MapRenderer.scriptFlags[27]);
                        if (MapRenderer.eventSlot != -1) {
                            if (MapRenderer.eventCosts[MapRenderer.eventSlot] <= units[0].stats[42]) {
                                GLoftLVNI.insertedValue = String.valueOf(MapRenderer.eventCosts[MapRenderer.eventSlot]);
                                queueMessage(GLoftLVNI.decodeString(1117) + GLoftLVNI.decodeString(1150)
                                        + GLoftLVNI.decodeString(1118), 158, null, -1, false, true);
                            } else {
                                queueMessage(GLoftLVNI.decodeString(1119), 158, null, -1, false, false);
                                selectedOption = 1;
                            }
                            pendingPhaseState = 99;
                            break;
                        }
                        pendingPhaseState = 0;
                        break;
                    case 99:
                        // selectedOption 1 enters the target only while still at the stored
                        // location. Either way the stored location is reset to eventLocations[0].
                        if (messageTail == messageHead) {
                            if (selectedOption == 1) {
                                if (currentPage == MapRenderer.scriptFlags[27]) {
                                    enterScreen(MapRenderer.eventTargets[MapRenderer.eventSlot]);
                                } else {
                                    pendingPhaseState = 0;
                                }
                                MapRenderer.scriptFlags[27] = (short) MapRenderer.eventLocations[0];
                                break;
                            }
                            setScrollAmount(-MapRenderer.eventCosts[MapRenderer.eventSlot], false, false);
                            Unit.difficulty = 7;
                            pendingPhaseState = 0;
                        }
                        break;
                    case 102: {
                        drawMessageBox(canvasGraphics);
                        if (messageTail == messageHead) {
                            if (optionCount > 0) {
                                if (selectedOption == 0) {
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
                        unit.setAnim(13, -1, -1);
                        MapRenderer.delayTicks2 = 8000L;
                        MapRenderer.refreshHud(canvasGraphics, true, false);
                        // Starts a timed event lasting 480000 clock units, run at 80 times speed
                        // (delayTicks2 8000 against the normal 100).
                        MapRenderer.bestScoreLimit = MapRenderer.rawFlagAcc + 480000L;
                        pendingPhaseState = 104;
                        break;
                    case 104:
                        MapRenderer.refreshHud(canvasGraphics, true, false);
                        // The clock is capped at the limit where state 7 advances it, so this
                        // equality is reached exactly. Speed then returns to 100.
                        if (MapRenderer.rawFlagAcc >= MapRenderer.bestScoreLimit) {
                            MapRenderer.delayTicks2 = 100L;
                            unit.setAnim(20, -1, -1);
                            Unit.applyEffects(24, -70, 19, -25, 36, -15);
                            returnState = 0;
                        }
                        break;
                    case 105:
                        if (stateTicks == 0) {
                            unit.setAnim(20, -1, -1);
                            MapRenderer.refreshHud(canvasGraphics, true, true);
                        }
                        // When the dialog ends, selectedOption 1 enters the event target. Otherwise
                        // the cost is charged, the location is stored as handled, and the reward
                        // event is queued.
                        if (messageTail == messageHead) {
                            if (selectedOption == 1) {
                                enterScreen(MapRenderer.eventTargets[MapRenderer.eventSlot]);
                                break;
                            }
                            // The location is stored through a byte, so currentPage must lie in
                            // -128..127 to read back unchanged when compared on the next arrival.
                            MapRenderer.scriptFlags[27] = (short) (byte) currentPage;
                            setScrollAmount(-MapRenderer.eventCosts[MapRenderer.eventSlot], false, false);
                            Unit.difficulty = 7;
                            Unit.applyEffects(36, MapRenderer.eventRewards[MapRenderer.eventSlot], -1, -1, -1, -1);
                            if (secondNoticeStage == 0) {
                                secondNoticeStage = 1;
                            }
                        }
                        break;
                    case 106: {
                        if (stateTicks == 0) {
                            MapRenderer.refreshHud(canvasGraphics, true, true);
                        }
                        drawMessageBox(canvasGraphics);
                        if (messageTail == messageHead) {
                            pendingPhaseState = 0;
                        }
                        break;
                    }
                    case 107:
                        if (stateTicks < 2) {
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
                            syncSaveRecord(true, false, false);
                        }
                        if (stateTicks == 2) {
                            queueMessage(GLoftLVNI.decodeString(815), 158, null, -1, false, true);
                        }
                        if (stateTicks > 2 && advanceNow) {
                            loadingDone = true;
                            LinkConfig.setLink("", GLoftLVNI.langIndex);
                            GLoftLVNI.stopSound(0);
                            if (!active) {
                                active = true;
                                saveFlagRecord(true);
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
                        hudNodes[5].frameSet.drawPartTransformed(canvasGraphics, 3, 0, hudNodes[5].x >> 8,
                                hudNodes[5].y >> 8, 0, 0, 0);
                    }
                    // transitionTime accumulates frame time for the transition. A resume skips to
                    // the end.
                    if (!drawWipe(transitionTime, 0) && !resumeFlag) {
                        transitionTime += (int) frameDelta;
                    } else {
                        transitionTime = 0;
                        pendingPhaseState = 22;
                    }
                } else if (levelTimer == 22) {
                    if (timerLocation != -1) {
                        setDestination(timerLocation);
                    }
                    if (transitionTime == 0) {
                        MapRenderer.travelPath = null;
                        MapRenderer.travelStep = 0;
                        transitionTime = 1;
                    } else if (transitionTime == 1) {
                        MapRenderer.drawTravel(canvasGraphics, currentPage);
                    }
                } else if (levelTimer == 21) {
                    if (pendingPhaseState == -1) {
                        if (!drawWipe(transitionTime, 1) && !resumeFlag) {
                            transitionTime += (int) frameDelta;
                        } else {
                            // arrivalPending is picked up in phase 0 once the message queue is
                            // empty.
                            MapRenderer.arrivalPending = true;
                            pendingPhaseState = 0;
                            MapRenderer.refreshHud(canvasGraphics, true, true);
                            hudNodes[6].frameSet.drawPartTransformed(canvasGraphics, 4, 0, 219, 319, 0, 0, 0);
                        }
                    }
                } else if (levelTimer == 101) {
                    if (stateTicks == 0 || resumeFlag) {
                        MapRenderer.refreshHud(canvasGraphics, true, true);
                        drawHud(canvasGraphics);
                    }
                    sprites[0].setSequence(0);
                    drawMessageBox(canvasGraphics);
                    if (messageTail == messageHead) {
                        if (Unit.pendingTextId != -1) {
                            showTitledMessage(750, GLoftLVNI.decodeString(Unit.pendingTextId), null, -1);
                            Unit.pendingTextId = -1;
                            stateTicks = 0;
                        } else {
                            pendingPhaseState = 0;
                            MapRenderer.refreshHud(canvasGraphics, true, true);
                        }
                    }
                } else {
                    if (resumeFlag) {
                        hudDirty = 1023;
                    }
                    if (levelTimer == 0) {
                        drawToast(canvasGraphics);
                    }
                    drawHud(canvasGraphics);
                    drawMapMarkers(canvasGraphics);
                    drawTargetPointer(canvasGraphics);
                    drawOffscreenPointer(canvasGraphics);
                    if (effectTick() && effectFrames > 0) {
                        effectFrames--;
                    }
                    if (levelTimer == 15) {
                        if (stateTicks == 0) {
                            MapRenderer.refreshHud(canvasGraphics, false, true);
                        }
                        Unit.drawMessages(canvasGraphics);
                    }
                    if (levelTimer != 19 && !gameActionKey) {
                        int cycle = stateTicks % 10;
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
                            button.setSequence(1);
                            button.frameSet.drawPartTransformed(canvasGraphics, 1, button.frameIndex, 219, 319, 0, 0, 0);
                            buttonIcon.setSequence(5);
                            buttonIcon.frameSet.drawPartTransformed(canvasGraphics, 5, button.frameIndex, 219, 319, 0, 0, 0);
                            button.advanceFrame();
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
                            } else if (button.sequenceId == 1 || stateTicks == 0) {
                                canvasGraphics.setColor(0);
                                canvasGraphics.fillRect(199, 293, 41, 27);
                                button.setSequence(0);
                                button.frameSet.drawPartTransformed(canvasGraphics, 0, 0, 219, 319, 0, 0, 0);
                                buttonIcon.setSequence(4);
                                buttonIcon.frameSet.drawPartTransformed(canvasGraphics, 4, 0, 219, 319, 0, 0, 0);
                            }
                        }
                        // The status bar redraws on even values of stateTicks % 10, and every
                        // frame after a resume.
                        if ((cycle & 1) == 0 || resumeFlag) {
                            MapRenderer.drawStatusBar(canvasGraphics);
                        }
                        MapRenderer.resetCursor();
                        if (levelTimer != 1 && levelTimer != 89 && levelTimer != 97 || counters[0] < 0) {
                            if (cycle != 0 && levelTimer != 5 && !resumeFlag) {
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
                            if (levelTimer == 0 && messageTail == messageHead && Unit.messages.size() == 0) {
                                Unit.drawHud(canvasGraphics);
                            }
                        }
                        if (levelTimer == 11) {
                            if (Unit.hitCount > 0) {
                                Unit.drawDialog(canvasGraphics, false, 103, false);
                                Unit.drawDialog(canvasGraphics, true, 103, false);
                            } else {
                                Unit.drawDialog(canvasGraphics, false, 195, false);
                            }
                            Unit.scrollTimer = 0L;
                        } else if (MapRenderer.activeIndex != -1
                                && (levelTimer == 9 || levelTimer == 10 || levelTimer == 12 || levelTimer == 7)
                                || Unit.timer != 0L && MapRenderer.activeIndex != -1 && levelTimer != 14
                                && levelTimer != 15) {
                            if (levelTimer == 0 && hudNodes[2].sequenceId != 3 || levelTimer == 85 || levelTimer == 86
                                    || levelTimer == 88 || levelTimer == 89 || levelTimer == 97 || levelTimer == 94
                                    || levelTimer == 100 || levelTimer == 4 || levelTimer == 32 || levelTimer == 72
                                    || levelTimer == 74 || levelTimer == 35 || gameActionKey || busy) {
                                Unit.scrollTimer = 0L;
                            } else {
                                Unit.drawDialog(canvasGraphics, false, 195, levelTimer == 0);
                            }
                        }
                        if (MapRenderer.focusedActor != -1 && levelTimer == 3) {
                            canvasGraphics.setClip(0, 38, 240, 240);
                            int duration;
                            if ((duration = MapRenderer.getActionParam(
                                    MapRenderer.getActionInfo(MapRenderer.actionIds[cursorIndex], 5), 2)) > 0) {
                                Unit.drawFramed(canvasGraphics, 0, 41, 120, 21, 13092848, 16777215, 0);
                                textRenderer.drawText(canvasGraphics, MapRenderer.formatTime(duration * 60L, false), 3, 47,
                                        20, 1);
                            }
                            int price;
                            if ((price = MapRenderer.getPrice()) > 0) {
                                Unit.drawFramed(canvasGraphics, 120, 41, 120, 21, 16768667, 16777215, 0);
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
                    hudDirty |= 0x3ff;
                    drawHud(canvasGraphics);
                    mapNode.setSequence(mapNode.sequenceId);
                    mapNode.render(canvasGraphics);
                }
                // frameCounter holds this screen's sub-state. -1 is the first frame, -2 is
                // loading, 0 or more is the highlighted region, and -3 or below is a hint being
                // shown, with the region stored as -(region)-3. Example: region 4 is stored as -7,
                // and the hint branch below turns -7 back into 4.
                if (frameCounter == -1) {
                    bubbleState[0] = 0;
                    bubbleState[1] = 0;
                    frameCounter = -2;
                    if (cursorData[1] == 2) {
                        cursorData[0] = -1;
                    }
                }
                if (frameCounter == -2) {
                    // The first 7 loading steps run before the map is built. The remaining steps,
                    // up to 14, run in phase 30 over the map.
                    if (bubbleState[0] < 7) {
                        drawSideBars(canvasGraphics);
                        bubbleState[0]++;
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
                    Sprite.scratch = new int[14336];
                    // Each world map layer is loaded into animations[22] and then moved out, so
                    // that slot does not keep a reference to the map.
                    loadSprite(0, animations, 22, false, true, -1, true, false);
                    headerSprite = animations[22];
                    animations[22] = null;
                    loadSprite(1, animations, 22, false, true, -1, true, true);
                    leftTab = animations[22];
                    animations[22] = null;
                    loadSprite(2, animations, 22, false, true, -1, true, true);
                    fontLarge = animations[22];
                    animations[22] = null;
                    headerSprite.buildImages(palette, 0, -1, -1, 0);
                    leftTab.buildImages(palette, 0, -1, -1, 0);
                    fontLarge.buildImages(palette, 0, -1, -1, 0);
                    GLoftLVNI.seekEntry(4);
                    // Unit.distanceTable gives the region of each location, indexed by location
                    // id. Unit.sourceBuffer holds four neighbours per region, so 20 bytes cover 5
                    // regions. Example: region 2's right neighbour is Unit.sourceBuffer[9].
                    Unit.distanceTable = new byte[25];
                    GLoftLVNI.readBytes(Unit.distanceTable);
                    Unit.sourceBuffer = new byte[20];
                    GLoftLVNI.readBytes(Unit.sourceBuffer);
                    Unit.distanceMatrix = new byte[10];
                    GLoftLVNI.readBytes(Unit.distanceMatrix);
                    GLoftLVNI.closeResource();
                    Unit.homeRegion = cursorData[3] < 0 ? -1 : Unit.distanceTable[cursorData[3]];
                    // Starts on the region of the current location, so currentPage must be below
                    // 25.
                    frameCounter = Unit.distanceTable[currentPage];
                    levelTimer = 30;
                    mapNode.setSequence(32);
                    // screen centre (120, 160) in 8.8 fixed point
                    mapNode.x = 30720;
                    mapNode.y = 40960;
                    cursorNode.sequenceId = -1;
                } else if (frameCounter <= -3) {
                    Unit.drawMessages(canvasGraphics);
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
                        transitionTime = 0;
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
                                if ((Unit.version & 1L << location) == 0L) {
                                    Unit.showText(760);
                                    // Stores the region as -(region)-3, so the hint branch above
                                    // can restore it when the hint is dismissed.
                                    frameCounter *= -1;
                                    frameCounter -= 3;
                                } else {
                                    short required;
                                    if ((required = requirements[location]) != -1 && Unit.evaluate(required, null, false)) {
                                        Unit.messages.removeAllElements();
                                        Unit.showText(761 + requirementHints[location]);
                                        frameCounter *= -1;
                                        frameCounter -= 3;
                                    } else {
                                        int travel = Unit.distanceBetween(currentPage, frameCounter);
                                        // Travel time is charged to the game clock at 1000 units
                                        // per travel unit. Example: travel 3 adds 3000 before
                                        // the player arrives.
                                        MapRenderer.rawFlagAcc += travel * 60L * 1000L / 60L;
                                        MapRenderer.drawTime(true);
                                        enterScreen(location);
                                    }
                                }
                            }
                        }
                    } else if (levelTimer == 30) {
                        mapNode.render(canvasGraphics);
                        // bubbleState[1] changes from 0 to 1 once the preview has been freed
                        // after the last loading step.
                        if (bubbleState[1] == 0) {
                            hudDirty |= 0x3ff;
                            drawHud(canvasGraphics);
                            if (bubbleState[0] < 14) {
                                drawSideBars(canvasGraphics);
                                bubbleState[0]++;
                                return;
                            }
                            menuImages[0] = null;
                            cursorSprite = null;
                            bubbleState[1] = 1;
                        }
                        boolean left = inputStates[3] < 0;
                        boolean right = inputStates[4] < 0;
                        boolean up = inputStates[1] < 0;
                        boolean down = inputStates[2] < 0;
                        int previous;
                        int region = previous = frameCounter;
                        // each region has four neighbours: left, right, up, down
                        if (left) {
                            region = Unit.sourceBuffer[frameCounter * 4 + 0];
                        } else if (right) {
                            region = Unit.sourceBuffer[frameCounter * 4 + 1];
                        } else if (up) {
                            region = Unit.sourceBuffer[frameCounter * 4 + 2];
                        } else if (down) {
                            region = Unit.sourceBuffer[frameCounter * 4 + 3];
                        }
                        if (region != previous) {
                            cursorNode.sequenceId = -1;
                            frameCounter = region;
                        }
                        // Two passes: pass 0 counts the unlocked and visible locations of the
                        // region and sizes the list, and pass 1 writes them as 188 + location id.
                        // The code treats the last list entry (478, written right after them) as
                        // back.
                        int count = 0;
                        for (int pass = 0; pass < 2; pass++) {
                            for (int loc = 0; loc < Unit.distanceTable.length; loc++) {
                                if (Unit.distanceTable[loc] == frameCounter && (Unit.version & 1L << loc) != 0L
                                        && (Unit.keyMask & 1L << loc) != 0L) {
                                    if (pass == 1) {
                                        historyX[count] = 188 + loc;
                                        if (MapRenderer.scriptFlags[25] != -1 && loc == MapRenderer.scriptFlags[24]) {
                                            menuIcons[count] = 7;
                                        }
                                        if ((Unit.version & 1L << loc) == 0L
                                                || (Unit.keyMask & 1L << loc) == 0L) {
                                            menuIcons[count] = 25;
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
                        if ((travel = Unit.distanceBetween(currentPage, frameCounter)) > 0) {
                            Unit.drawFramed(canvasGraphics, 120, 251, 120, 21, 13092848, 16777215, 0);
                            textRenderer.drawText(canvasGraphics, MapRenderer.formatTime(travel * 60L, false), 123, 257,
                                    20, 1);
                        }
                    }
                }
                canvasGraphics.setClip(0, 0, 240, 320);
                if (cursorNode.sequenceId == -1) {
                    cursorNode.setSequence(2);
                }
                // Leaving the world map drops its layers, tables and backgroundImage, then
                // requests a collection so the next screen can load.
                if (screenState != 15) {
                    headerSprite = null;
                    leftTab = null;
                    fontLarge = null;
                    backgroundImage = null;
                    Unit.distanceTable = null;
                    Unit.sourceBuffer = null;
                    Unit.distanceMatrix = null;
                    System.gc();
                }
                stateTicks++;
                return;
            }
            case 16: {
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
                        Unit.timer = 1000L;
                        MapRenderer.activePath = null;
                        stateTicks = 0;
                        break;
                    case 26:
                        if (stateTicks == 0 || resumeFlag) {
                            panel.x = 30720;
                            panel.y = 40960;
                            panel.setSequence(13);
                            panel.render(canvasGraphics);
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
                            panel.x = 30720;
                            panel.y = 40960;
                            panel.setSequence(15);
                            panel.render(canvasGraphics);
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
                        overlay.setSequence(17);
                        overlay.x = 30720;
                        overlay.y = 40960;
                        overlay.render(canvasGraphics);
                        overlay.advanceFrame();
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
                                    if ((Unit.readStat(stat, 1) & 1) != 1) {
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
                            panel.x = 30720;
                            panel.y = 40960;
                            panel.setSequence(18);
                            panel.render(canvasGraphics);
                        }
                        SpriteNode overlay = hudNodes[10];
                        overlay.setSequence(19);
                        overlay.x = 30720;
                        overlay.y = 40960;
                        overlay.render(canvasGraphics);
                        overlay.advanceFrame();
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
                            memberIndex = Unit.slotIds[row];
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
                                        Unit.showMessage(GLoftLVNI.decodeString(777)
                                                + GLoftLVNI.decodeString(member.stats[1]) + GLoftLVNI.decodeString(776)
                                                + GLoftLVNI.decodeString(188 + screenVars[3])
                                                + GLoftLVNI.decodeString(778), 40);
                                    } else {
                                        Unit.showMessage(GLoftLVNI.decodeString(781), 40);
                                    }
                                    frameCounter = 0;
                                    break;
                                }
                                queueMessage(GLoftLVNI.decodeString(771), 160, null, -1, false, false);
                                break;
                            }
                            if (lifeCounters[1] < 0) {
                                if (historyX[lifeCounters[0]] == 124
                                        && MapRenderer.scriptFlags[27] == MapRenderer.eventLocations[0]) {
                                    drawMessageBox(canvasGraphics);
                                    if (messageTail == messageHead) {
                                        stateTicks = -1;
                                    }
                                    break;
                                }
                                drawOptionsMenu(canvasGraphics);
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
                                    enterScreen(MapRenderer.scriptFlags[24]);
                                }
                                break;
                            }
                            panel.x = 30720;
                            panel.y = 40960;
                            panel.setSequence(20);
                            int[] origin = panel.getMarkerPosition(11);
                            panel.x = origin[0] << 8;
                            int shown = 0;
                            int slot;
                            // The party list ends at the first index below 1, since units[0] is
                            // the player. Only partners with state[13] of 28 or more are
                            // listed.
                            for (slot = 0; slot < Unit.slotIds.length && Unit.slotIds[slot] >= 1; slot++) {
                                canvasGraphics.setClip(0, 0, 240, 320);
                                Unit partner = units[Unit.slotIds[slot]];
                                if (partner.state[13] >= 28) {
                                    if (screenVars[2] == shown) {
                                        panel.setSequence(21);
                                        screenVars[1] = slot;
                                    } else {
                                        panel.setSequence(22 + shown % 2);
                                    }
                                    int[] bounds = panel.getBounds();
                                    GLoftLVNI.decodeString(partner.stats[1]);
                                    screenVars[0] = slot;
                                    panel.y = (origin[1] << 8) + shown * (bounds[3] - bounds[1]);
                                    // After the first three ticks only the newly highlighted row
                                    // and the previously highlighted row (screenVars[4]) are
                                    // redrawn. screenVars[4] = -1 forces every row to redraw once.
                                    if (screenVars[0] == screenVars[1] || screenVars[0] == screenVars[4] || stateTicks <= 3
                                            || screenVars[4] == -1) {
                                        panel.render(canvasGraphics);
                                    }
                                    shown++;
                                }
                            }
                            if (screenVars[4] == -1) {
                                screenVars[4] = 0;
                            }
                            if (shown == 0) {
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
                        panel.x = 30720;
                        panel.y = 40960;
                        panel.setSequence(20);
                        panel.render(canvasGraphics);
                        if (!resumeFlag) {
                            screenVars[2] = 0;
                            lifeCounters[1] = 0;
                        }
                        int shown = 0;
                        for (int slot = 0; slot < Unit.slotIds.length && Unit.slotIds[slot] >= 1; slot++) {
                            if (units[Unit.slotIds[slot]].state[13] >= 28) {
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
                                if ((Unit.version & 0x800L) != 0L) {
                                    historyX[item++] = 123;
                                }
                                historyX[item++] = 124;
                                if (item != 0) {
                                    historyX[item] = 0;
                                    menuIcons[item] = 21;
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
                            int memberIndex = Unit.slotIds[screenVars[1]];
                            Unit member = units[memberIndex];
                            if (member.stats[51] > 0) {
                                units[0].adjustStat(45, 1);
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
                            int memberIndex = Unit.slotIds[screenVars[1]];
                            Unit member = units[memberIndex];
                            if (member.stats[46] == 2) {
                                units[0].adjustStat(47, 1);
                                member.stats[46] = 1;
                                units[0].adjustStat(45, 1);
                                member.stats[51] = 0;
                                member.stats[48] -= 50;
                            }
                            levelTimer = 29;
                            stateTicks = -1;
                            lifeCounters[1] = 0;
                            resumeFlag = true;
                            break;
                        }
                        int memberIndex = Unit.slotIds[screenVars[1]];
                        Unit member = units[memberIndex];
                        // Members recorded in scriptFlags[25] or [26] cannot be removed. They get
                        // message 819/820 and phase 79 instead of the confirm dialog of phase 78.
                        if (memberIndex != MapRenderer.scriptFlags[25] && memberIndex != MapRenderer.scriptFlags[26]) {
                            frameCounter = 0;
                            Unit.showMessage(GLoftLVNI.decodeString(818) + "{" + GLoftLVNI.decodeString(member.stats[1])
                                    + "}", 40);
                            levelTimer = 78;
                        } else {
                            Unit.addMessage(GLoftLVNI.decodeString(819) + "{" + GLoftLVNI.decodeString(member.stats[1])
                                    + "} " + GLoftLVNI.decodeString(820));
                            levelTimer = 79;
                        }
                        stateTicks = 0;
                        break;
                    }
                    case 78:
                        drawOptionsMenu(canvasGraphics);
                        if (!advanceNow && inputStates[14] >= 0) {
                            break;
                        }
                        if (frameCounter == 1) {
                            // Removes the member by shifting later party slots down by one. The
                            // loop reads slot + 1 up to 24, so Unit.slotIds needs at least 25
                            // entries.
                            units[Unit.slotIds[screenVars[1]]].savedState = null;
                            for (int slot = screenVars[1]; slot < 24; slot++) {
                                Unit.slotIds[slot] = Unit.slotIds[slot + 1];
                            }
                        }
                        Unit.nameText = null;
                        levelTimer = 29;
                        stateTicks = -1;
                        lifeCounters[1] = 0;
                        resumeFlag = true;
                        break;
                    case 79:
                        Unit.drawMessages(canvasGraphics);
                        if (advanceNow) {
                            Unit.messages.removeAllElements();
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
                    int savedX = frameNode.x;
                    int savedY = frameNode.y;
                    int savedAnim = frameNode.sequenceId;
                    frameNode.x = 30720;
                    frameNode.y = 40960;
                    MapRenderer.highlight = -1;
                    MapRenderer.drawTime(false);
                    frameNode.x = savedX;
                    frameNode.y = savedY;
                    frameNode.sequenceId = savedAnim;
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
                        hudNodes[9].setSequence(8 + (tab - 26) * 2);
                        hudNodes[9].x = 30720;
                        hudNodes[9].y = 40960;
                        hudNodes[9].frameSet.drawPartTransformed(canvasGraphics, hudNodes[9].sequenceId - 1, 0, 120, 160, 0, 0, 0);
                        hudNodes[9].render(canvasGraphics);
                        hudNodes[9].advanceFrame();
                    }
                    // Left and right cycle through tabs 26, 28 and 29, skipping 27 and wrapping.
                    // Example: 29 right gives 30, which wraps to 26; 26 right gives 27, which
                    // moves on to 28. Switching is off while flag 0x200 forces screen 27 or while
                    // a message is up.
                    if ((Unit.flags & 0x200) == 0 && levelTimer != 27 && Unit.nameText == null) {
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
                if (!creationStarted) {
                    backgroundImage = null;
                    Unit.loadTemplates(false);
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
                    player.activate(player.stats[55]);
                    player.buildImagesSimple(8 + player.stats[0] * 2, 0, true);
                    frameCounter = 0;
                    resumeFlag = true;
                    GLoftLVNI.openResource("/27");
                    GLoftLVNI.loadSound(21);
                    GLoftLVNI.closeResource();
                    GLoftLVNI.playEvent(21, -1);
                    creationStarted = true;
                }
                if (frameCounter == -1 || resumeFlag) {
                    canvasGraphics.setColor(-15268308);
                    canvasGraphics.fillRect(0, 0, 240, 320);
                    if (frameCounter == -1) {
                        frameCounter = 0;
                    }
                    screenNode.x = 30720;
                    screenNode.y = 40960;
                    prepareNode(screenNode);
                    screenNode.setSequence(33);
                    screenNode.render(canvasGraphics);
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
                if (Unit.nameText != null) {
                    drawOptionsMenu(canvasGraphics);
                    if (!advanceNow && inputStates[14] >= 0) {
                        break;
                    }
                    if (frameCounter == 0) {
                        Unit.nameText = null;
                        frameCounter = -1;
                        return;
                    }
                    Unit.nameText = null;
                    deleteSaveRecord();
                    GLoftLVNI.releaseAll();
                    GLoftLVNI.unloadSound(21);
                    // Bit n of Unit.version is location n (see the `1L << loc` tests), so 4
                    // leaves only location 2 open at the start.
                    Unit.version = 4L;
                    Unit.keyMask = 32907199L;
                    Unit.loadTemplates(true);
                    screenState = 7;
                    cooldownMs = 0L;
                    timerLevel = -1;
                    timerLocation = -1;
                    timerFrozen = false;
                    Unit.registerPlayer(player);
                    Unit.loadStats(player, Unit.tmpAttrs);
                    Unit.difficulty = 7;
                    Unit.lastSlot = player.stats[4];
                    Unit.warned = true;
                    Unit.dayCount = 0;
                    firstNoticeStage = 0;
                    secondNoticeStage = 0;
                    // A new game keeps only the player unit; all other unit slots are cleared
                    // before entering location 1.
                    for (int idx = 1; idx < units.length; idx++) {
                        units[idx] = null;
                    }
                    Unit.setNote(GLoftLVNI.decodeString(657), 2);
                    Unit.flags &= ~0x100;
                    enterScreen(1);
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
                    // The cursor starts at the first '-'. A full 10-character name puts
                    // it on the last character.
                    if ((cursor = playerName.indexOf('-')) == -1) {
                        cursor = playerName.length() - 1;
                    }
                    screenVars[2] = cursor;
                    screenVars[3] = -1;
                    screenVars[4] = -1;
                    screenVars[5] = -1;
                    playerNameBackup = null;
                    clearKeyStates();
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
                screenNode.x = 30720;
                screenNode.y = 40960;
                screenNode.sequenceId = -1;
                screenNode.setSequence(33);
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
                    partCount = 1 + animTables[gender][part].frameCount / frameCounts[gender][part];
                    screenVars[0] = partCount;
                    screenVars[1] = part;
                }
                if (frameCounter == 0) {
                    highlightAnim = 35;
                    point = screenNode.getMarkerPosition(26);
                    drawCursor(canvasGraphics, point[0], point[1]);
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
                        difficulty = player.stats[0];
                        if (difficulty == 0) {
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
                        player.activate(player.stats[55]);
                        spriteId = 8 + player.stats[0] * 2;
                        gender = (spriteId - 8) / 2;
                        playerNode.frameSet = layers[gender];
                        playerNode.frameSet.currentPalette = 10;
                        changed = true;
                    }
                } else if (frameCounter == 1) {
                    highlightAnim = 37;
                    point = screenNode.getMarkerPosition(28);
                    drawCursor(canvasGraphics, point[0], point[1]);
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
                    char[][] keypad = {{'A', 'B', 'C'}, {'D', 'E', 'F'}, {'G', 'H', 'I'}, {'J', 'K', 'L'},
                            {'M', 'N', 'O'}, {'P', 'Q', 'R', 'S'}, {'T', 'U', 'V'}, {'W', 'X', 'Y', 'Z'}, {' '}};
                    highlightAnim = 37;
                    point = screenNode.getMarkerPosition(28);
                    drawCursor(canvasGraphics, point[0], point[1]);
                    MapRenderer.refreshHud(canvasGraphics, false, true);
                    int key = -1;
                    if (screenVars[2] <= 9) {
                        if (!isGameActionKey) {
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
                            if (inputStates[6] < 0 && playerName.trim().indexOf(keypad[8][0]) == -1) {
                                key = 8;
                            }
                        }
                        if (key == -1) {
                            // With no key this frame, screenVars[4] accumulates the time since the
                            // last key. Past 1000 ms (below) the pending letter is committed
                            // and the cursor moves on.
                            screenVars[4] = (int) (screenVars[4] + frameDelta);
                        } else {
                            // Multi-tap entry. The same key again cycles its letters, wrapping
                            // after the last one. A different key first moves the cursor past a
                            // pending letter. Example: key 0 twice gives 'B'; key 5 a fifth time
                            // wraps from 'S' back to 'P'.
                            if (screenVars[5] == key) {
                                screenVars[3]++;
                                screenVars[3] %= keypad[key].length;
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
                        playerName = playerName.substring(0, screenVars[2]) + keypad[screenVars[5]][screenVars[3]]
                                + playerName.substring(screenVars[2] + 1, playerName.length());
                        if (screenVars[4] > 1000) {
                            screenVars[2]++;
                            screenVars[4] = 0;
                            screenVars[5] = -1;
                        }
                    }
                    // Blinks a '?' at the cursor while no letter is pending. The name shown this
                    // frame contains the '?', and the start of name entry restores the saved
                    // copy on the next frame, so the '?' never stays in the name.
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
                    } else if (inputStates[14] < 0 || advanceNow && isGameActionKey) {
                        // Confirm cuts the name at the blinking '?' if one is shown, otherwise at
                        // the first '-' padding, then trims it. Two characters or fewer restores
                        // the default name and returns to row 1.
                        int marker = '-';
                        if (playerName.indexOf('?') >= 0) {
                            marker = '?';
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
                        clearKeyStates();
                        nameDone = true;
                    }
                } else if (frameCounter == 3) {
                    highlightAnim = 38;
                    point = screenNode.getMarkerPosition(32);
                    drawCursor(canvasGraphics, point[0], point[1]);
                    if (advanceNow || inputStates[14] < 0) {
                        player.randomize(gender);
                        changed = true;
                    }
                } else if (frameCounter == 4) {
                    highlightAnim = 39;
                    point = screenNode.getMarkerPosition(34);
                    // Wraps stats[4] in 0..partCount+offset, with offset -2 or -6 by gender, and
                    // repeats until Unit.isAllowed accepts the value. With no key pressed the value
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
                    } while (!Unit.isAllowed(player.stats[4]));
                } else if (frameCounter == 5) {
                    highlightAnim = 39;
                    point = screenNode.getMarkerPosition(34);
                    point[1] += 21;
                    if (leftPressed) {
                        player.stats[55] = player.nextFace(false);
                    }
                    if (rightPressed) {
                        player.stats[55] = player.nextFace(true);
                    }
                    player.activate(player.stats[55]);
                    if (leftPressed || rightPressed) {
                        changed = true;
                    }
                } else if (frameCounter == 7) {
                    highlightAnim = 42;
                    point = screenNode.getMarkerPosition(34);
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
                    point = screenNode.getMarkerPosition(34);
                    point[1] += 21;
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
                    point = screenNode.getMarkerPosition(34);
                    point[1] += 42;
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
                    point = screenNode.getMarkerPosition(41);
                    drawCursor(canvasGraphics, point[0], point[1]);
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
                    screenNode.x = 30720;
                    screenNode.y = 40960;
                    prepareNode(screenNode);
                    screenNode.setSequence(33);
                    screenNode.render(canvasGraphics);
                }
                if (!nameDone) {
                    if (point != null && highlightAnim != 39 && highlightAnim != 42) {
                        canvasGraphics.setClip(0, 0, 240, 320);
                        screenNode.x = point[0] << 8;
                        screenNode.y = point[1] << 8;
                        screenNode.sequenceId = -1;
                        screenNode.setSequence(highlightAnim);
                        screenNode.render(canvasGraphics);
                        if (frameCounter == 0 || frameCounter == 2) {
                            if (frameCounter == 0) {
                                overlayNode.setSequence(36);
                            } else {
                                overlayNode.setSequence(46);
                            }
                            overlayNode.x = screenNode.x;
                            overlayNode.y = screenNode.y;
                            overlayNode.render(canvasGraphics);
                            overlayNode.advanceFrame();
                        }
                    }
                    canvasGraphics.setClip(0, 0, 240, 320);
                    if (changed) {
                        for (int set = 0; set < animTables.length; set++) {
                            for (int entry = 0; entry < animTables[set].length; entry++) {
                                if (animTables[gender][entry] != null) {
                                    animTables[gender][entry].images = null;
                                }
                            }
                        }
                        player.buildImagesSimple(spriteId, 0, true);
                    }
                    screenNode.x = 30720;
                    screenNode.y = 40960;
                    if (frameCounter >= 4 && frameCounter <= 9) {
                        screenNode.setSequence(41);
                    } else {
                        screenNode.setSequence(34);
                    }
                    screenNode.render(canvasGraphics);
                    if ((highlightAnim == 39 || highlightAnim == 42) && point != null) {
                        canvasGraphics.setClip(0, 0, 240, 320);
                        if (highlightAnim == 42) {
                            screenNode.setSequence(44);
                            screenNode.render(canvasGraphics);
                        }
                        screenNode.x = point[0] << 8;
                        screenNode.y = point[1] << 8;
                        screenNode.sequenceId = -1;
                        screenNode.setSequence(highlightAnim);
                        screenNode.render(canvasGraphics);
                        overlayNode.x = screenNode.x;
                        overlayNode.y = screenNode.y;
                        if (highlightAnim == 39) {
                            overlayNode.setSequence(40);
                        } else {
                            overlayNode.setSequence(43);
                        }
                        overlayNode.render(canvasGraphics);
                        overlayNode.advanceFrame();
                    }
                }
                // Confirm on any row except name entry and rows 1 and 3 asks to start.
                // frameCounter becomes the dialog's choice, which the dialog branch at the top of
                // this state reads: 0 goes back to editing, anything else starts the game.
                if (frameCounter != 63 && frameCounter != 1 && frameCounter != 3 && inputStates[14] < 0) {
                    if (!noSavedGame) {
                        Unit.showMessage(GLoftLVNI.decodeString(1151), 200);
                    } else {
                        Unit.showMessage(GLoftLVNI.decodeString(758), 200);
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
                    transitionTime = 0;
                    stateTicks = 0;
                    GLoftLVNI.loadStrings(27);
                    GLoftLVNI.closeResource();
                    MapRenderer.bufferImage = Image.createImage(240, 320);
                    MapRenderer.bufferGraphics = MapRenderer.bufferImage.getGraphics();
                }
                canvasGraphics.setClip(0, 0, 240, 320);
                canvasGraphics.setColor(0);
                canvasGraphics.fillRect(0, 0, 240, 320);
                // A new credits line is rendered once the previous one has scrolled its full
                // height past the top. frameCounter starts at 640 so the first frame always
                // renders line 0. stateTicks is reused to hold the line's text height.
                if (frameCounter >= 320 + stateTicks) {
                    transitionTime = 0;
                    frameCounter = 0;
                    levelTimer++;
                    // Twelve credit lines (strings 0 to 11) repeat in a loop.
                    if (levelTimer == 12) {
                        levelTimer = 0;
                    }
                    Graphics buffer = MapRenderer.bufferGraphics;
                    buffer.setColor(0);
                    buffer.fillRect(0, 0, 240, 320);
                    String line = GLoftLVNI.decodeString(levelTimer);
                    int marker;
                    // "%" in a credits line stands for the application version
                    if ((marker = line.indexOf("%")) != -1) {
                        line = line.substring(0, marker)
                                + GLoftLVNI.instance.getAppProperty("MIDlet-Version")
                                + line.substring(marker + 1);
                    }
                    textRenderer.measureText(line);
                    stateTicks = Sprite.textHeight;
                    textRenderer.drawText(buffer, line, 120, 5, 17, 0);
                }
                boolean holding = false;
                // Each line stops when its middle reaches the screen's middle (y 160).
                // transitionTime then climbs by 83 per frame until 1500, so the line holds for 19
                // frames before scrolling on at 5 pixels per frame.
                if (transitionTime < 1500 && 320 - frameCounter + stateTicks / 2 <= 160) {
                    transitionTime += 83;
                    frameCounter = 320 + (stateTicks >> 1) - 160;
                    holding = true;
                }
                drawSoftkeyLabels(13, -1);
                // The clip stops at y 294, so scrolling text never covers the bottom 26 pixels.
                canvasGraphics.setClip(0, 0, 240, 294);
                canvasGraphics.drawImage(MapRenderer.bufferImage, 0, 320 - frameCounter - 5, 20);
                if (!holding) {
                    frameCounter += 5;
                }
                if (inputStates[13] < 0) {
                    frameCounter = -1;
                    levelTimer = -1;
                    transitionTime = -1;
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
                drawSoftkeyLabels(686, 809);
                // Two pages, 658 and 659. Input 14 turns pages and wraps.
                if (inputStates[14] < 0) {
                    frameCounter++;
                    frameCounter %= pages.length;
                }
                if (inputStates[13] < 0) {
                    // Opened from the pause menu (levelTimer 32), back returns to play at phase
                    // 32, whose string table 1 is still loaded, which is why entry skips table 1
                    // in that case. Otherwise it returns to the main menu and reloads table 2.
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
                if (Unit.nameText == null) {
                    Unit.showMessage(GLoftLVNI.decodeString(42), 40);
                    frameCounter = 0;
                }
                drawOptionsMenu(canvasGraphics);
                if (advanceNow) {
                    if (frameCounter == 0) {
                        screenState = 5;
                        Unit.nameText = null;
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
                    } else if (inputStates[3] >= 0) {
                        if (inputStates[4] >= 0) {
                            if (inputStates[1] >= 0) {
                                if (inputStates[2] < 0) {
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


    // Moves the first entity according to the directional and diagonal keys.
    private static void handleMovementKeys()
    {
        SpriteNode player = sprites[0];
        Unit entity = units[0];
        int left = (inputStates[3] > 0)? 1 : 0;
        int right = (inputStates[4] > 0)? 1 : 0;
        int up = (inputStates[1] > 0)? 1 : 0;
        int down = (inputStates[2] > 0)? 1 : 0;
        // Two-key combinations and the corner keys in slots 7 to 10 are tested before single
        // directions. Only the first match moves the entity on each call.
        if(up != 0 && right != 0 || inputStates[8] > 0)
        {
            entity.moveActor(0, -721, 6, 0);
            return;
        }
        if(up != 0 && left != 0 || inputStates[7] > 0)
        {
            entity.moveActor(-721, 0, 6, 1);
            return;
        }
        if(down != 0 && right != 0 || inputStates[10] > 0)
        {
            entity.moveActor(721, 0, 4, 0);
            return;
        }
        if(down != 0 && left != 0 || inputStates[9] > 0)
        {
            entity.moveActor(0, 721, 4, 1);
            return;
        }
        if(right != 0)
        {
            entity.moveActor(512, -512, 4, 0);
            return;
        }
        if(left != 0)
        {
            entity.moveActor(-512, 512, 4, 1);
            return;
        }
        if(up != 0)
        {
            entity.moveActor(-768, -768, 7, player.transform);
            return;
        }
        if(down != 0)
            entity.moveActor(768, 768, 5, player.transform);
    }

    // Reacts to a released soft key (13 or 14) or back key (6); returns true when switching to phone
    // mode.
    private static boolean handleSoftKeys()
    {
        // The soft key in slot 13 is ignored on a frame when fire was just pressed.
        if(inputStates[13] < 0 && !advanceNow){
        		canvasGraphics.setColor(0x000000);
        		canvasGraphics.setClip(0, 0, 240, 320);
        		canvasGraphics.fillRect(0, 0, 240, 320);
              System.out.println("Phone MOde::::");
            screenState = 16;
            returnState = levelTimer;
            levelTimer = 26;
			if(GLoftLVNI.isPlaying(0, GLoftLVNI.getLastSoundId()))
			pausedMusic = GLoftLVNI.getLastSoundId();
            GLoftLVNI.releaseAll();
            Unit.flags &= ~0x100;
            stateTicks = 0;
            return true;
        }
        else
        if(inputStates[14] < 0)
        {
            returnState = levelTimer;
            levelTimer = 32;
			if(GLoftLVNI.isPlaying(0, GLoftLVNI.getLastSoundId()))
			pausedMusic = GLoftLVNI.getLastSoundId();
            GLoftLVNI.releaseAll();
            // The pause menu opens at level -2 instead of -1 on the frame right after showNotify.
            if(resumeFlag)
            {
                frameCounter = -2;
            } else
            {
            frameCounter = -1;
            }
        }
        else
        if(inputStates[6] < 0)
        {
            // '0', the menus' back key beside the right soft key, is play's back key.
            handleBackKey();
        }
        return false;
    }

    // Picks the player's idle animation once the entity has been idle for a while.
    private static void updateIdleAnimation() {
        SpriteNode player = sprites[0];
        // While the player stays in the locked area the animation is left alone. Leaving that area
        // clears the lock.
        if(MapRenderer.lockedAreaId != -1)
        {
            if(player.sequenceId == MapRenderer.lockedAreaId)
                return;
            MapRenderer.lockedAreaId = -1;
        }
        // Timing rules: below 6000 ms, or with a nonzero pose, the player gets the base animation
        // (+8 when posed, +1 when flipped). From 6000 ms up to 7000 ms it gets 3. From 7000 ms on
        // it picks at random among 3, 2 and 0.
        if(Unit.timer > 0L && player.isEnded())
        {
            boolean special = Unit.isSpecialId(player.sequenceId);
            if(Unit.bonus == 85)
            {
                player.setSequence(special ? 88 : 87);
                return;
            }
            if(Unit.bonus == 91)
            {
                player.setSequence(special ? 94 : 93);
                return;
            }
            boolean posed = Unit.bonus != 0;
            if(posed || Unit.timer < 6000L)
            {
                if(Unit.isSpecialId(player.sequenceId))
                    player.setSequence((posed ? 1 : 0) * 8 + 1);
                else	
                    player.setSequence((posed ? 1 : 0) * 8 + 0);
                return;
            }
            if(Unit.timer < 7000L && player.isEnded())
            {
                player.setSequence(3);
                return;
            }
            if(Unit.timer >= 7000L && player.isEnded())
            {
                int roll = GLoftLVNI.randomRange(0, 100);
                if(roll < 10)
                {
                    player.setSequence(3);
                    return;
                }
                if(roll < 50)
                    player.setSequence(2);
                else
                    player.setSequence(0);
            }
        }
    }

    private static void handleBackKey()
    {
        if(LinkConfig.active)
        {
            pendingPhaseState = 107;
        }
    }

    // Back to the title through the loading state, which frees the game's objects and reloads the
    // menu's; loadingDone skips the splash and the sound prompt.
    private static void returnToMainMenu() {
        loadingDone = true;
        loadingAbort = true;
        MapRenderer.releaseResources();
        screenState = 3;
        frameCounter = 0;
        levelTimer = -1;
    }

    // Makes the next setSequence start the node's sequence from its first frame.
    private static void prepareNode(SpriteNode node) {
        node.sequenceId = -1;
    }

    private static void vibrate(int milliSecs)
    {
        if( vibrateState == 1) {
            try {
                Display.getDisplay(GLoftLVNI.instance).vibrate(milliSecs);
            }
            catch (Exception e) {}
        }
    }

	GameCanvas() 
    {
        inputStates = new byte [15];
        keyBuffer = new byte[15];
        active = false;
		saveFlagRecord(false);
		screenState = 3;
		LinkConfig.init(GLoftLVNI.instance);
    }

    public final void hideNotify()
    {
        hidden = true;
        // No release event arrives while hidden, so held keys are cleared to keep them from
        // staying down.
        clearKeyStates();
        GLoftLVNI.stopAllSounds();
    }

    public final void showNotify()
    {
        if(screenState == 7 && (levelTimer == 0 || levelTimer == 1 || levelTimer == 90 || levelTimer == 91 || levelTimer == 92 || levelTimer == 93 || levelTimer == 94
                || levelTimer == 95 || levelTimer == 96 || gameActionKey && levelTimer != 19))
        {
            // Keeps the state saved before an earlier pause, so a resume never returns into the
            // pause state 32 itself.
            if(levelTimer != 32)
                returnState = levelTimer;
            frameCounter = -1;
            retreatFlag = true;
            pendingPhaseState = 32;
        }
        resumeFlag = true;
        hidden = false;
        dialogOpened = true;
        // Resetting the timestamp keeps the time spent hidden out of frameDelta and clockMillis.
        timestamp = System.currentTimeMillis();
        clearKeyStates();
        System.out.println("showNotify");
    }

    // Ends the main loop in run().
    static void exitGame()
    {
        screenState = -1;
    }

    // Entry point of game thread.
 
	public final void run()
    {
        setCommandListener(null);
		setFullScreenMode(true);
		backBuffer = Image.createImage(getWidth(), getHeight());
		backBufferGraphics = backBuffer.getGraphics();
		running = true;
       // Main game loop.
		while (screenState >= 0)
        {
		    frameStartTime = System.currentTimeMillis();
		    if(!hidden)
		    {
				repaint();
				serviceRepaints();
		    }
		    long timeDiff = System.currentTimeMillis() - frameStartTime;
			// A negative difference, which means the clock went backwards, skips the wait rather
			// than spinning until the clock catches up.
			if ((timeDiff < 1000) && (timeDiff >=0)) 
			{
				// Cap the frame rate at about 15 fps
				while ((System.currentTimeMillis() - frameStartTime) < 66)
					Thread.yield();
			}
        }
		GLoftLVNI.instance.destroyApp(true);
    }
    
    public final void paint(Graphics g)
    {
        renderFrame(g);
        if(loadingAbort)
        {
            g.setColor(0xffffff);
            g.drawString(loadingLabel, 120, 285, 17);
        }
    }

    private void renderFrame(Graphics g)
    {
		if(!running)
		    return;
	    if(hidden)
	    {
	        return;
	    }
	    frameMillis = System.currentTimeMillis();
		frameDelta = frameMillis - timestamp;
		timestamp = frameMillis;
		clockMillis += frameDelta;
		frameTime++;
			try
			{	
				// Render into the back buffer, then copy it to the screen
	            canvasGraphics= backBufferGraphics ;
				renderState();
				g.drawImage(backBuffer,0,0,0);
			 } 
			catch(Exception e) 
			{ e.printStackTrace();}
        // Key states advance only after renderState, and resumeFlag, dialogOpened and pointerDrawn
        // stay set for exactly one rendered frame.
        updateKeyStates();
        GLoftLVNI.processCommands();
        resumeFlag = false;
        dialogOpened = false;
        pointerDrawn = false;
    }

    /**
     * A key already held ignores further presses. A release not yet consumed by a frame is reset
     * to 0, so a fresh press always restarts at 1.
     */
    protected final void keyPressed(int keyCode)
    {
        int mapKey = keyOnKeyPad(keyCode); 
        if (keyBuffer[mapKey] > 0 )
         return;
        else if (keyBuffer[mapKey] < 0 ) 
        	keyBuffer[mapKey] = 0;
        if(keyBuffer[mapKey] < 126)
            keyBuffer[mapKey]++;
 
    }

    protected final void keyReleased(int keyCode)
    {
        int mapKey = keyOnKeyPad(keyCode);
        if(keyBuffer[mapKey] > 0)
        {
            keyBuffer[mapKey] *= -1;
        }
    }

    // Maps a device key code to an index of the key buffers.
    private int keyOnKeyPad (int keyCode)
    {
    	isGameActionKey = false;
      // Soft key codes are checked before the digit and game-action mappings.
      if(keyCode == -6 || keyCode == -21 || keyCode == 21)
        return 14;
      if(keyCode == -7 || keyCode == -22 || keyCode == 22)
        return 13;
      //detect the key
      else
      switch(keyCode){
      case 53:
    	  return 5;
      }

		  // A negative code with the same magnitude as a digit or symbol character maps like that
		  // character.
		  int keySymbol  = Math.abs(keyCode);

      switch(keySymbol)
      { 
      case '0':
            return 6;
      case '2':
            return 1;
      case '4':
            return 3;
      case '6':
            return 4;
      case '8':
            return 2;
          case '#':
            return 12;
      case '*':
             return 11;
      case '1':
            return 7;
      case '3':
            return 8;
      case '7':
            return 9;
      case '9':
            return 10;
      }

			try
			{	
				// getGameAction can throw for codes it does not know. Those codes, and any code
				// with no match, go to the unused slot 0.
				int gameAction = getGameAction(keyCode);
				if(gameAction == Canvas.UP)
					{
                      isGameActionKey = true;
                      return 1;
					}
				if(gameAction == Canvas.LEFT)
					{ 
                      isGameActionKey = true;
                      return 3;
					}
				 if(gameAction == Canvas.RIGHT)
					{
                      isGameActionKey = true;
                      return 4;
					}
				if(gameAction == Canvas.DOWN)
					{
                      isGameActionKey = true;
                      return 2;
					}
				 if(gameAction != Canvas.FIRE)
					{	
                      return 0;
					}
                 isGameActionKey = true;
                 return 5;
			} catch(Exception e) 
			{	
				return 0;
			}
    }

    // Copies the key buffer into the per-frame key states; released keys are cleared,
    // held keys count up, and the soft keys act as released after one frame.
    private static void updateKeyStates()
    {       
        {
            advanceNow = false;
            keyPressed = false;
            // The fire slot reads 1 on the first frame of a press, or -1 when it was pressed and
            // released within a single frame.
            if(keyBuffer[5] == 1 || keyBuffer[5] == -1)
                advanceNow = true;
            for(int i = 0; i < 15; i++)
            {
                // The copy is taken before the buffer changes, so inputStates holds this frame's
                // values.
                inputStates[i] = keyBuffer[i];
                if(keyBuffer[i] == 0)
                    continue;
                if(keyBuffer[i] < 0)
                    keyBuffer[i] = 0;
                else
                if(keyBuffer[i] < 126)
                {
                    keyPressed = true;
                    keyBuffer[i]++;
                    // Soft keys are negated right after their first counted frame. The next frame
                    // therefore reports them as released (for example -2) while they are still
                    // held, which is what handleSoftKeys tests with < 0.
                    if(i >= 13)
                        keyBuffer[i] *= -1;
                }
            }
        }
    }

    static void clearKeyStates()
    {
        advanceNow = false;
        for(int i = 0; i < 15; i++)
        {
            inputStates[i] = 0;
            // A press that no frame has read yet (1, or -1 once released) is kept for the next
            // frame; the games that clear the keys every frame would lose it otherwise.
            if (keyBuffer[i] != 1 && keyBuffer[i] != -1)
                keyBuffer[i] = 0;
        }
    }

    private static void buildPanelImage()
    {
        if(panelImage != null)
        {
            return;
        }
        String text = GLoftLVNI.decodeString(9);
        textRenderer.measureText(text);
        // The panel pads the text by 8 px on each side and draws six nested frames, each inset by
        // 1 px. For example, text 100x12 gives a 116x28 image with the text top at
        // 8+((28-8-4-12)>>1)=10.
        int width = Sprite.textWidth + 16;
        int height = Sprite.textHeight + 16;
        panelImage = Image.createImage(width, height);
        Graphics canvas = panelImage.getGraphics();
        canvas.setColor(3678400);
        canvas.fillRect(0, 0, width, height);
        canvas.setColor(35064);
        canvas.fillRect(1, 1, width - 2, height - 2);
        canvas.setColor(1632504);
        canvas.fillRect(2, 2, width - 4, height - 4);
        canvas.setColor(16316664);
        canvas.fillRect(3, 3, width - 6, height - 6);
        canvas.setColor(1632504);
        canvas.fillRect(4, 4, width - 8, height - 8);
        canvas.setColor(524296);
        canvas.fillRect(5, 5, width - 10, height - 10);
        canvas.setColor(8404931);
        canvas.fillRect(6, 6, width - 12, height - 12);
        textRenderer.drawText(canvas, text, width >> 1, 8 + ((height - 8 - 4 - Sprite.textHeight) >> 1), 17, 0);
    }

    // Slides the panel image in and out at the top right corner.
    private static void drawPanel(Graphics canvas)
    {
        if(panelImage == null || panelOffset < (byte) -panelImage.getHeight())
        {
            return;
        }
        // panelOffset is the vertical offset. It rises to the image height while the panel is
        // shown at y=0, then resets to 0 with the step negated, so the panel slides up until it is
        // fully hidden. Both values are bytes, so this only works while the image height fits in a
        // byte.
        panelOffset += panelStep;
        if(panelOffset >= panelImage.getHeight())
        {
            panelOffset = 0;
            panelStep = (byte) -panelStep;
        }
        canvas.setClip(240 - panelImage.getWidth(), 0, panelImage.getWidth(), panelImage.getHeight());
        // Redraws the background under the panel's clip so the panel's previous position is
        // erased.
        canvas.drawImage(backgroundImage, 120, 160, 3);
        if(panelOffset >= 0)
            canvas.drawImage(panelImage, 240 - panelImage.getWidth(), 0, 0);
        else
            canvas.drawImage(panelImage, 240 - panelImage.getWidth(), panelOffset, 0);
        canvas.setClip(0, 0, 240, 320);
    }


    // Moves the camera toward the chosen location, or picks the location under the player
    private static void updateCamera(Unit player) {
        int[] screen = new int[2];
        MapRenderer.toScreenCoords(player.position[0], player.position[1], screen);
        short[] location = null;
        if (levelTimer == 1) {
            int dx = targetX - MapRenderer.cameraX;
            int dy = targetY - MapRenderer.cameraY;
            int dist;
            // Within 22 pixels another step would overshoot, so the camera lands on the target and
            // the flight ends.
            if ((dist = GLoftLVNI.isqrt(dx * dx + dy * dy)) < 22) {
                MapRenderer.cameraX = targetX;
                MapRenderer.cameraY = targetY;
                // A running script goes back to state 16 without event 8. Otherwise the saved
                // state (0 when none) resumes and event 8 fires for the location. resumeState is
                // cleared in both cases.
                if (gameActionKey) {
                    pendingPhaseState = 16;
                } else {
                    if (resumeState == -1) {
                        pendingPhaseState = 0;
                    } else {
                        pendingPhaseState = resumeState;
                    }
                    handleCommand(8, targetLocation);
                }
                resumeState = -1;
                return;
            }
            // The direction is scaled to 8.8 fixed point and multiplied by 22, so the camera moves
            // about 22 pixels per frame along the line. Example: dx 30, dy 40, dist 50 gives steps
            // of 13 and 17 pixels. dist is at least 22 here, so the division never sees zero.
            int dirX = (dx << 8) / dist;
            int dirY = (dy << 8) / dist;
            int stepX = dirX * 22;
            int stepY = dirY * 22;
            MapRenderer.cameraX += stepX >> 8;
            MapRenderer.cameraY += stepY >> 8;
            return;
        }
        if (levelTimer != 22) {
            int area = MapRenderer.edgeSide(screen);
            targetLocation = -1;
            if (MapRenderer.snapped || MapRenderer.selectedLocation >= 0 || area != -1) {
                // An explicitly selected location takes priority over the nearest one.
                targetLocation = MapRenderer.selectedLocation >= 0 ? MapRenderer.selectedLocation : MapRenderer.findNearest(screen);
                // A flight starts only when the location differs from the current target. The
                // current levelTimer is kept in resumeState to resume on arrival, and no flight
                // starts while screenState is 20.
                if (targetLocation != -1 && ((location = MapRenderer.unitTable[targetLocation])[2] != targetX || location[3] != targetY)) {
                    targetX = location[2];
                    targetY = location[3];
                    if (screenState != 20) {
                        resumeState = levelTimer;
                        pendingPhaseState = 1;
                        MapRenderer.hintText = null;
                        hudDirty |= 0x10;
                        hudDirty |= 2;
                    }
                }
                if (MapRenderer.snapped) {
                    // The last camera is set to -10000 so it no longer matches the current camera.
                    // A snap then jumps straight to the location with no flight, or clears the
                    // target to -1 when there is none.
                    MapRenderer.x = -10000;
                    MapRenderer.y = -10000;
                    if (location != null) {
                        targetX = location[2];
                        targetY = location[3];
                        MapRenderer.cameraX = targetX;
                        MapRenderer.cameraY = targetY;
                    } else {
                        targetX = -1;
                        targetY = -1;
                    }
                    if (levelTimer == 0) {
                        MapRenderer.refreshHud(canvasGraphics, true, true);
                    }
                }
            }
        }
    }

    private static void centerOn(Unit player) {
        int[] screen = new int[2];
        MapRenderer.mapToView(player.position[0], player.position[1], screen);
        // 120 and 160 are half of the 240 by 320 area clipped elsewhere in this file, which puts
        // the player at the screen centre.
        MapRenderer.cameraX = screen[0] - 120;
        MapRenderer.cameraY = screen[1] - 160;
    }

    // Puts the next card of the deck in the first free slot; true while the hand has room left
    private static boolean dealCard(byte[] hand, byte[] deck) {
        for (int slot = 0; slot < hand.length; slot++) {
            // -1 marks an empty slot. A hand that is already full draws no card and returns false.
            if (hand[slot] == -1) {
                hand[slot] = nextCard(deck);
                if (slot + 1 < hand.length) {
                    return true;
                }
                return false;
            }
        }
        return false;
    }

    private static void initDeck(byte[] deck) {
        // Cards 0 to 51 fill the first 52 bytes, and the last byte is the draw index. Every deck
        // therefore needs at least 53 bytes, or the index overwrites a card.
        for (int card = 0; card < 52; card++) {
            deck[card] = (byte) card;
        }
    }

    private static void shuffle(byte[] deck) {
        // The deck is shuffled with 50 swaps between random positions. A position swapped with
        // itself leaves the deck unchanged, and the draw index is not touched.
        for (int swap = 0; swap < 50; swap++) {
            byte first = (byte) GLoftLVNI.randomRange(0, 52);
            byte second = (byte) GLoftLVNI.randomRange(0, 52);
            byte card = deck[first];
            deck[first] = deck[second];
            deck[second] = card;
        }
    }

    private static int cardRank(int card) {
        return card % 13;
    }

    private static int cardCount(byte[] hand) {
        int count = 0;
        for (int slot = 0; slot < hand.length && hand[slot] != -1; slot++) {
            count++;
        }
        return count;
    }

    // The last byte of the deck holds the index of the next card to draw
    private static byte nextCard(byte[] deck) {
        return deck[deck[deck.length - 1]++];
    }

    private static void resetDeck(byte[] deck) {
        deck[deck.length - 1] = 0;
    }

    /**
     * Target 0 sets both indices, 1 the player's and 2 the dealer's. Any other target changes
     * nothing.
     */
    private static void setDeckIndex(int index, int target) {
        switch (target) {
            case 0:
                playerDeckIndex = index;
                dealerDeckIndex = index;
                return;
            case 1:
                playerDeckIndex = index;
                return;
            case 2:
                dealerDeckIndex = index;
                break;
            default:
                break;
        }
    }

    private static void drawCardFace(int card, int x, int y) {
        // Frames 0 to 51 are the card faces indexed by card value. Frame 52 is the card back.
        animations[17].drawPartTransformed(canvasGraphics, card, 0, x, y, 0, 0, 0);
    }

    private static void drawCardBack(int x, int y) {
        animations[17].drawPartTransformed(canvasGraphics, 52, 0, x, y, 0, 0, 0);
    }

    private static void setSlotValue(int slot, int value) {
        slotValues[slot] = (byte) value;
    }

    private static int getSlotValue(int slot) {
        // -1 marks an empty slot. Any other byte reads as unsigned, so a stored 200 reads back as
        // 200, and 255 cannot be stored because it shares its byte with -1.
        if (slotValues[slot] == -1) {
            return -1;
        }
        return slotValues[slot] & 0xff;
    }

    private static void clearSlotValues() {
        // slotValues must hold at least five entries.
        for (int slot = 0; slot < 5; slot++) {
            slotValues[slot] = -1;
        }
    }

    private static void applyFirstSlot() {
        // Only slot 0 is applied, but all five slots are emptied afterwards.
        applySlot(0);
        clearSlotValues();
    }

    private static void applySecondSlot() {
        applySlot(1);
        clearSlotValues();
    }

    private static void applySlot(int slot) {
        int value;
        if ((value = getSlotValue(slot)) != -1) {
            enterLevel(value);
        }
    }

    public static void initSlots() {
        GLoftLVNI.openResource("/18");
        loadSprite(12, animations, 12, true, false, 1, true);
        GLoftLVNI.closeResource();
        miniGameNode = new SpriteNode(animations[12], 120, 160, null);
        int[] rect = new int[4];
        miniGameNode.frameSet.computeBounds(rect, 1, 1);
        // The + binds tighter than >>, so this is (x + rect[0]) >> 8. Node coordinates and frame
        // rects are in 1/256 pixel units, while the clip is in whole pixels. Reel positions,
        // speeds, stops and targets stay in 1/256 units and are shifted only when drawn.
        reelClipX = miniGameNode.x + rect[0] >> 8;
        reelClipY = miniGameNode.y + rect[1] >> 8;
        reelClipWidth = rect[2] - rect[0] >> 8;
        reelClipHeight = rect[3] - rect[1] >> 8;
        miniGameNode.frameSet.computeBounds(rect, 1, 2);
        reelTop = miniGameNode.y + rect[1] >> 8;
        symbolHeight = rect[3] - rect[1] >> 8;
        // The strip length is in pixels: one symbolHeight per frame of animation 3. It is shifted
        // by 8 wherever it meets a position.
        reelLength = miniGameNode.frameSet.getPartCount(3) * symbolHeight;
        betAmount = MapRenderer.getBet();
        // Frame 0 of animation 2 is not a reel, so reel r uses frame r + 1.
        reelCount = miniGameNode.frameSet.getPartCount(2) - 1;
        reelX = new int[reelCount];
        reelPositions = new int[reelCount];
        for (int reel = 0; reel < reelCount; reel++) {
            miniGameNode.frameSet.computeBounds(rect, 2, 1 + reel);
            reelX[reel] = miniGameNode.x + rect[0];
            reelPositions[reel] = miniGameNode.y + rect[1];
        }
        reelAccel = new int[reelCount];
        reelSpeeds = new int[reelCount];
        reelTargets = new int[reelCount];
        reelStops = new int[reelCount];
        currentReel = 0;
        pendingPhaseState = 88;
        slotStage = 0;
        miniGameNode.setSequence(0);
        miniGameNode.frameSet.computeBounds(rect, 1, 3);
        messageX = miniGameNode.x + rect[0] >> 8;
        messageY = miniGameNode.y + rect[1] >> 8;
        int messageWidth = rect[2] - rect[0] >> 8;
        int messageHeight = rect[3] - rect[1] >> 8;
        // The message anchor is the rect's centre, moved 5 pixels left and 1 pixel down.
        messageX += (messageWidth >> 1) - 5;
        messageY += (messageHeight >> 1) + 1;
        messageText = GLoftLVNI.decodeString(1101);
        bonusPoints = 0;
        GLoftLVNI.stopAllSounds();
    }

    private static void paintSlots(Graphics graphics) {
        miniGameNode.render(graphics);
        miniGameNode.advanceFrame();
        if (stateTicks == 0) {
            MapRenderer.refreshHud(graphics, false, true);
        }
        if (messageText != null) {
            textRenderer.drawText(graphics, messageText, messageX, messageY, 3, 0);
        }
        graphics.setClip(reelClipX, reelClipY, reelClipWidth, reelClipHeight);
        for (int reel = 0; reel < reelCount; reel++) {
            int x = reelX[reel] >> 8;
            int y = reelPositions[reel] >> 8;
            miniGameNode.frameSet.drawAllParts(graphics, 3, x, y, 0, 0, 0);
            // second copy of the strip so the reel wraps around
            int wrapY = y < reelClipY ? y + reelLength : y - reelLength;
            miniGameNode.frameSet.drawAllParts(graphics, 3, x, wrapY, 0, 0, 0);
            if (reelSpeeds[reel] != 0 || reelAccel[reel] != 0) {
                reelPositions[reel] += reelSpeeds[reel];
                reelSpeeds[reel] += reelAccel[reel];
                // A negative speed means the deceleration overshot. The reel is stopped with its
                // deceleration cleared, then snapped to the nearest symbol boundary.
                if (reelSpeeds[reel] < 0) {
                    reelSpeeds[reel] = 0;
                    reelAccel[reel] = 0;
                }
                if (reelSpeeds[reel] == 0) {
                    reelPositions[reel] -= reelOffset(reelPositions[reel]);
                }
                // This reads as (reelTop + symbolHeight) << 8. A reel passing one symbol below the
                // top jumps back a whole strip, so positions stay within one strip length.
                if (reelPositions[reel] >= reelTop + symbolHeight << 8) {
                    reelPositions[reel] -= reelLength << 8;
                }
                // A reel with a target is held at speed 1500 once it slows that far. It is snapped
                // onto the target when its position falls within [target, target + 1500], which is
                // one frame of travel at that speed. A target of 0 or below counts as none.
                if (reelTargets[reel] > 0 && reelSpeeds[reel] <= 1500) {
                    System.out.println(reelPositions[reel] + " : " + reelTargets[reel] + " : " + (reelTargets[reel] + 1500));
                    if (reelPositions[reel] >= reelTargets[reel] && reelPositions[reel] <= reelTargets[reel] + 1500) {
                        reelSpeeds[reel] = 0;
                        reelPositions[reel] = reelTargets[reel];
                        reelTargets[reel] = 0;
                    } else {
                        reelSpeeds[reel] = 1500;
                    }
                }
            }
        }
        graphics.setClip(0, 0, 240, 320);
        // Stage 0 waits for action to spin, and 1 waits for the start animation. Stage 2 stops one
        // reel per press, 3 waits for all reels to stop, 4 shows the result and 5 runs the
        // continue dialog.
        switch (slotStage) {
            case 0:
                if (advanceNow) {
                    luckyStop = false;
                    miniGameNode.setSequence(1);
                    for (int reel = 0; reel < reelCount; reel++) {
                        reelSpeeds[reel] = reelStartSpeeds[reel];
                    }
                    slotStage++;
                    messageText = GLoftLVNI.decodeString(1102);
                    GLoftLVNI.playEvent(30, -1);
                    return;
                }
                break;
            case 1:
                if (miniGameNode.isEnded()) {
                    miniGameNode.setSequence(2);
                    slotStage++;
                    return;
                }
                break;
            case 2:
                if (advanceNow) {
                    stopReel(currentReel);
                    currentReel++;
                    if (currentReel == reelCount) {
                        slotStage++;
                        miniGameNode.setSequence(0);
                    } else {
                        miniGameNode.setSequence(2 + currentReel);
                    }
                    GLoftLVNI.playEffect(28);
                    return;
                }
                break;
            case 3:
                // The spin sound stops once the last reel drops below speed 500, before it has
                // fully stopped.
                if (reelSpeeds[reelCount - 1] < 500) {
                    GLoftLVNI.stopSound(30);
                }
                if (reelsStopped()) {
                    evaluateSpin();
                    slotStage++;
                    return;
                }
                break;
            case 4:
                textRenderer.drawText(graphics, GLoftLVNI.decodeString(1106), 2, 300, 20, 0);
                animations[10].drawPartTransformed(graphics, 31, 0, 17, 317, 0, 0, 0);
                textRenderer.drawText(graphics, GLoftLVNI.decodeString(1107), 238, 300, 24, 0);
                animations[10].drawPartTransformed(graphics, 31, 0, 223, 317, 0, 0, 0);
                // Without coins for another bet the game ends only once no coins are pending.
                // While coins are pending it stays in this stage.
                if (units[0].stats[42] < betAmount) {
                    if (coins == 0) {
                        releaseSlots();
                        pendingPhaseState = 5;
                        if (bonusPoints > 0) {
                            Unit.applyEffects(35, bonusPoints, -1, -1, -1, -1);
                        }
                        if (MapRenderer.musicLoops[MapRenderer.currentMusic] == -1) {
                            GLoftLVNI.playEvent(MapRenderer.currentMusic, -1);
                            return;
                        }
                    }
                    break;
                }
                // Without action and with inputStates 5 and 14 allowing it, the game keeps
                // waiting, or opens the continue dialog with choice 1 preselected when
                // inputStates[13] is set. Action, or key states that do not allow waiting, start a
                // new round at once. The bottom 41 rows are blacked out to erase the softkey
                // labels.
                if (!advanceNow && inputStates[5] >= 0 && inputStates[14] == 0) {
                    if (inputStates[13] != 0) {
                        queueMessage(GLoftLVNI.decodeString(1139), 158, null, -1, false, false);
                        selectedOption = 1;
                        slotStage = 5;
                        graphics.setColor(0);
                        graphics.fillRect(0, 279, 240, 41);
                        return;
                    }
                    break;
                }
                currentReel = 0;
                messageText = GLoftLVNI.decodeString(1101);
                GLoftLVNI.stopAllSounds();
                slotStage = 0;
                miniGameNode.setSequence(0);
                graphics.setColor(0);
                graphics.fillRect(0, 279, 240, 41);
                return;
            case 5:
                {
                    drawMessageBox(graphics);
                    if (messageTail == messageHead) {
                        // Choice 0 leaves the game. Any other choice returns to stage 4, where the
                        // bet check runs again.
                        if (selectedOption == 0) {
                            releaseSlots();
                            pendingPhaseState = 5;
                            if (bonusPoints > 0) {
                                Unit.applyEffects(35, bonusPoints, -1, -1, -1, -1);
                            }
                            if (MapRenderer.musicLoops[MapRenderer.currentMusic] == -1) {
                                GLoftLVNI.playEvent(MapRenderer.currentMusic, -1);
                            }
                        } else {
                            currentReel = 0;
                            slotStage = 4;
                        }
                        clearKeyStates();
                    }
                    break;
                }
            default:
                break;
        }
    }

    // First frame of a betting game (88, 89, 97): the keys that chose the action are let go.
    private static void clearKeysOnFirstFrame() {
        if (stateTicks == 0) {
            clearKeyStates();
        }
    }

    // Runs the reel forward until it stops and stores where it will land
    private static void predictStop(int reel) {
        int position = reelPositions[reel];
        int speed = reelSpeeds[reel];
        while (speed != 0) {
            position += speed;
            if ((speed += reelAccel[reel]) < 0) {
                speed = 0;
            }
            if (speed == 0) {
                position -= reelOffset(position);
            }
            if (position >= reelTop + symbolHeight << 8) {
                position -= reelLength << 8;
            }
        }
        reelStops[reel] = position;
    }

    private static void stopReel(int reel) {
        // The look-ahead point is 5.5 frames of travel away. The deceleration is about a tenth of
        // the speed per frame, so the reel stops in roughly ten frames. The offset / 55 term
        // shifts it by how far the look-ahead point sits from a symbol boundary. predictStop then
        // simulates the exact landing.
        int ahead = reelPositions[reel] + reelSpeeds[reel] * 11 / 2;
        int offset = reelOffset(ahead);
        int correction = offset / 55;
        reelAccel[reel] = -(reelSpeeds[reel] / 10) - correction;
        predictStop(reel);
        if (reel != 0 && reelStops[reel] != reelStops[reel - 1]) {
            // The stops one symbol above and below are snapped and wrapped into the same range as
            // reelStops. This lets them be compared directly with the previous reel's stop.
            int above = reelStops[reel] - (symbolHeight << 8);
            int below = reelStops[reel] + (symbolHeight << 8);
            int aboveStop = above - reelOffset(above);
            int belowStop = below - reelOffset(below);
            if (aboveStop <= reelTop - 4 * symbolHeight << 8) {
                aboveStop += reelLength << 8;
            }
            if (belowStop >= reelTop + symbolHeight << 8) {
                belowStop -= reelLength << 8;
            }
            // a near miss may be nudged onto the previous reel's symbol, by the player's luck stat
            if (aboveStop == reelStops[reel - 1] || belowStop == reelStops[reel - 1]) {
                int chance = units[0].stats[35] / 2;
                if (GLoftLVNI.randomRange(0, 100) <= chance) {
                    // A nudge also rewrites the predicted stop, so the next reel compares against
                    // the nudged position. The first reel is never nudged.
                    reelTargets[reel] = aboveStop == reelStops[reel - 1] ? aboveStop : belowStop;
                    reelStops[reel] = reelTargets[reel];
                    luckyStop = true;
                }
            }
        }
    }

    // Distance of a reel position from the nearest symbol boundary
    private static int reelOffset(int position) {
        int offset;
        // Adding the strip length keeps the left side of % non-negative, because Java's % takes
        // the sign of the dividend. The remainder is then folded into (-h/2, h/2], where h =
        // symbolHeight << 8. Example: symbolHeight 20 gives h 5120, and a remainder of 3000
        // becomes -2120, so subtracting it moves the position forward onto the next boundary.
        if ((offset = (position + (reelLength << 8) - (reelTop << 8)) % (symbolHeight << 8)) > (symbolHeight << 8) / 2) {
            offset -= symbolHeight << 8;
        }
        return offset;
    }

    private static void evaluateSpin() {
        // A spin wins only when every reel stopped at exactly the same position. With a single
        // reel the loop is empty and every spin wins.
        int mismatch = 0;
        for (int reel = 1; reel < reelCount; reel++) {
            if (reelPositions[reel - 1] != reelPositions[reel]) {
                mismatch = 1;
                break;
            }
        }
        if (mismatch == 0) {
            // The symbol index counts whole symbols above reelTop. Example: reelTop 100, stop at
            // pixel 40 and symbolHeight 20 give (100 - 40) / 20 = 3, so rewardTable[3] applies.
            int symbol = (reelTop - (reelPositions[0] >> 8)) / symbolHeight;
            setScrollAmount(betAmount * rewardTable[symbol], false, false);
            if (luckyStop) {
                // A lucky win earns 3 bonus points, a plain win 2, and a loss costs 1. The total
                // is granted on leaving only if it is positive.
                bonusPoints += 3;
            } else {
                bonusPoints += 2;
            }
            messageText = GLoftLVNI.decodeString(1095);
            GLoftLVNI.playEffect(31);
            miniGameNode.setSequence(5);
            return;
        }
        setScrollAmount(-betAmount, false, false);
        bonusPoints--;
        messageText = GLoftLVNI.decodeString(1096);
        GLoftLVNI.playEffect(29);
        miniGameNode.setSequence(0);
    }

    private static void releaseSlots() {
        miniGameNode = null;
        reelX = null;
        reelPositions = null;
        reelAccel = null;
        reelSpeeds = null;
        animations[12] = null;
        miniGameNode = null;
        Unit.bonus = 0;
    }

    private static boolean reelsStopped() {
        for (int reel = 0; reel < reelCount; reel++) {
            if (reelSpeeds[reel] > 0) {
                return false;
            }
        }
        return true;
    }

    public static void initCards() {
        GLoftLVNI.openResource("/18");
        loadSprite(17, animations, 17, true, true, 1, true);
        loadSprite(13, animations, 13, true, false, 2, true);
        GLoftLVNI.closeResource();
        miniGameNode = new SpriteNode(animations[13], 120, 160, null);
        miniGameNode.setSequence(0);
        betAmount = MapRenderer.getBet();
        bonusPoints = 0;
        initDeck(decks[0]);
        menuStage = 0;
        pendingPhaseState = 89;
    }

    private static void updateCards(Graphics graphics) {
        switch (menuStage) {
            case 0:
                dealBlackjack();
                break;
            case 1:
                playerTurn();
                break;
            case 2:
                dealerTurn();
                break;
            case 3:
            case 4:
            case 5:
            case 6:
                // Stages 3 to 6 are the hand results and follow the same rules as slot stage 4.
                // Stage 7 keeps the result in savedCardStage to restore after the dialog, and
                // refreshBackground repaints the map and HUD it covered.
                if (units[0].stats[42] < betAmount) {
                    if (coins == 0) {
                        finishCards();
                    }
                    return;
                }
                if (!advanceNow && inputStates[5] >= 0 && inputStates[14] == 0) {
                    if (inputStates[13] != 0) {
                        queueMessage(GLoftLVNI.decodeString(1139), 158, null, -1, false, false);
                        selectedOption = 1;
                        savedCardStage = menuStage;
                        menuStage = 7;
                        refreshBackground = true;
                    }
                } else {
                    menuStage = 0;
                }
                clearKeyStates();
                break;
            case 7:
                {
                    drawMessageBox(graphics);
                    if (messageTail == messageHead) {
                        if (selectedOption == 0) {
                            finishCards();
                            return;
                        }
                        menuStage = savedCardStage;
                        refreshBackground = true;
                    }
                    break;
                }
            default:
                break;
        }
        paintCards(graphics);
    }

    private static void paintCards(Graphics graphics) {
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(0);
        graphics.fillRect(0, 38, 240, 282);
        if (refreshBackground) {
            MapRenderer.redrawBackground();
            MapRenderer.redrawHud();
            refreshBackground = false;
        }
        miniGameNode.render(graphics);
        miniGameNode.advanceFrame();
        // Pending coins count here, so the labels show while coins are still arriving.
        if ((menuStage == 3 || menuStage == 4 || menuStage == 5 || menuStage == 6) && units[0].stats[42] + coins >= betAmount) {
            textRenderer.drawText(graphics, GLoftLVNI.decodeString(1106), 2, 300, 20, 0);
            animations[10].drawPartTransformed(graphics, 31, 0, 17, 317, 0, 0, 0);
            textRenderer.drawText(graphics, GLoftLVNI.decodeString(1107), 238, 300, 24, 0);
            animations[10].drawPartTransformed(graphics, 31, 0, 223, 317, 0, 0, 0);
        }
        if (menuStage == 1) {
            textRenderer.drawText(graphics, GLoftLVNI.decodeString(1093), 2, 300, 20, 0);
            animations[10].drawPartTransformed(graphics, 31, 0, 17, 317, 0, 0, 0);
            textRenderer.drawText(graphics, GLoftLVNI.decodeString(1094), 238, 300, 24, 0);
            animations[10].drawPartTransformed(graphics, 31, 0, 223, 317, 0, 0, 0);
        }
        drawHandFirstHidden(priceData, 120, 205, 0);
        // the dealer's first card stays face down during the deal and the player's turn
        int hiddenCards = menuStage < 2 ? 1 : 0;
        drawHandFirstHidden(dealerHand, 120, 80, hiddenCards);
        switch (menuStage) {
            case 3:
                textRenderer.drawText(graphics, GLoftLVNI.decodeString(1095), 120, 165, 3, 0);
                break;
            case 4:
                textRenderer.drawText(graphics, GLoftLVNI.decodeString(1096), 120, 165, 3, 0);
                break;
            case 5:
                textRenderer.drawText(graphics, GLoftLVNI.decodeString(1099), 120, 165, 3, 0);
                break;
            case 6:
                textRenderer.drawText(graphics, GLoftLVNI.decodeString(1098), 120, 165, 3, 0);
                break;
            default:
                break;
        }
        int playerValue = handValue(priceData);
        textRenderer.drawText(graphics, GLoftLVNI.decodeString(1100) + playerValue, 120,
                195, 3, 0);
        // The dealer's total stays hidden until the dealer's turn, stage 2.
        if (menuStage >= 2) {
            int dealerValue = handValue(dealerHand);
            textRenderer.drawText(graphics, GLoftLVNI.decodeString(1103) + dealerValue,
                    120, 140, 3, 0);
        }
    }

    // Draws a hand centred on x, the first hiddenCards cards face down
    private static void drawHandFirstHidden(byte[] hand, int x, int y, int hiddenCards) {
        int card = 0;
        int count;
        for (count = 0; count < hand.length && hand[count] != -1; count++) {}
        // Cards are 28 pixels wide with 10-pixel gaps, a pitch of 38. Example: three cards span
        // 104 pixels, so the first starts at x - 52.
        int cardX = x - (count * 28 + (count - 1) * 10) / 2;
        for (; card < hiddenCards; card++) {
            drawCardBack(cardX, y);
            cardX += 38;
        }
        for (; card < count; card++) {
            drawCardFace(hand[card], cardX, y);
            cardX += 38;
        }
    }

    private static void finishCards() {
        Unit.bonus = 0;
        // Both deck indices are reset, which is harmless when they name the same deck.
        resetDeck(decks[playerDeckIndex]);
        resetDeck(decks[dealerDeckIndex]);
        animations[13] = null;
        animations[17] = null;
        miniGameNode = null;
        pendingPhaseState = 5;
        if (bonusPoints > 0) {
            Unit.applyEffects(35, bonusPoints, -1, -1, -1, -1);
        }
    }

    private static void dealBlackjack() {
        resetDeck(decks[0]);
        shuffle(decks[0]);
        // Both hands are cleared using priceData's length, so dealerHand must be at least as
        // long. The player gets two cards, then the dealer gets two.
        for (int slot = 0; slot < priceData.length; slot++) {
            priceData[slot] = -1;
            dealerHand[slot] = -1;
        }
        dealCard(priceData, decks[playerDeckIndex]);
        dealCard(priceData, decks[playerDeckIndex]);
        dealCard(dealerHand, decks[dealerDeckIndex]);
        dealCard(dealerHand, decks[dealerDeckIndex]);
        menuStage = 1;
        clearKeyStates();
    }


    private static void playerTurn() {
        int randomChance;
        if (advanceNow || inputStates[5] < 0 || inputStates[14] != 0) {
            GLoftLVNI.playEffect(24);
            if (!dealCard(priceData, decks[playerDeckIndex])) {
                menuStage = 2;
            }
            if (handValue(priceData) > 21) {
                // Bust save: a roll from 0 to 100 at or under units[0].stats[35] takes back the
                // card that busted the hand and draws again. A second bust still ends the turn.
                int bustSave = units[0].stats[35];
                randomChance = GLoftLVNI.randomRange(0, 100);
                if (randomChance <= bustSave) {
                    // drop the last card of the hand and draw a new one
                    for (int i = 0; i < priceData.length; ++i) {
                        // The hand is non-empty here because its value passed 21. Only the slot
                        // before the first -1 is newly cleared, since later hits rewrite slots
                        // that already hold -1. A full hand with no -1 loses its final slot
                        // instead.
                        if (priceData[i] == -1) {
                            priceData[i - 1] = -1;
                        } else if (i == priceData.length - 1) {
                            priceData[i] = -1;
                        }
                    }
                    if (!dealCard(priceData, decks[playerDeckIndex])) {
                        menuStage = 2;
                    }
                }
                if (handValue(priceData) > 21) {
                    menuStage = 2;
                }
            }
        } else if (inputStates[13] != 0) {
            menuStage = 2;
        }
        clearKeyStates();
    }

    /**
     * Draws at most one dealer card per call. The dealer keeps drawing until it has 17 or more and
     * is ahead of the player. A player bust or a failed deal settles at once.
     */
    private static void dealerTurn() {
        int dealerTotal = handValue(dealerHand);
        int playerTotal = handValue(priceData);
        if (playerTotal > 21 || dealerTotal >= 17 && dealerTotal > playerTotal) {
            settleRound();
        } else {
            GLoftLVNI.playEffect(24);
            if (!dealCard(dealerHand, decks[dealerDeckIndex])) {
                settleRound();
            }
        }
    }

    /**
     * Player bust is checked first, so a bust player never wins, and a bust on both sides is a
     * push. In the payout switch stage 3 is a win, 4 a loss, 5 a two-card 21 and 6 a push.
     */
    private static void settleRound() {
        int playerTotal = handValue(priceData);
        int dealerTotal = handValue(dealerHand);

        if (playerTotal > 21) {
            if (dealerTotal > 21) {
                menuStage = 6;
            } else {
                menuStage = 4;
            }
        }
        else if (playerTotal == 21 && cardCount(priceData) == 2) {
            if (dealerTotal == 21 && cardCount(dealerHand) == 2) {
                menuStage = 6;
            } else {
                menuStage = 5;
            }
        }
        else if (dealerTotal > 21) {
            menuStage = 3;
        }
        else if (playerTotal > dealerTotal) {
            menuStage = 3;
        }
        else if (playerTotal == dealerTotal) {
            if (dealerTotal == 21 && cardCount(dealerHand) == 2) {
                menuStage = 4;
            } else {
                menuStage = 6;
            }
        }
        else {
            menuStage = 4;
        }

        // The factor scales betAmount. With betAmount 100, a two-card 21 pays 200, a win 100 and a
        // loss -100.
        int payoutFactor = 0;
        switch (menuStage) {
            case 3:
                bonusPoints += 2;
                payoutFactor = 1;
                break;
            case 4:
                --bonusPoints;
                payoutFactor = -1;
                break;
            case 5:
                bonusPoints += 3;
                payoutFactor = 2;
                break;
            case 6:
                payoutFactor = 0;
        }

        setScrollAmount(betAmount * payoutFactor, false, false);
    }

    /**
     * Sums cards up to the first -1 or the end of the array, so an empty hand is 0. Aces start at
     * 11 and each one drops to 1 only while the total exceeds 21; e.g. A, A, 9 gives 31, then 21.
     */
    private static int handValue(byte[] hand) {
        int total = 0;
        int aces = 0;
        for (int i = 0; i < hand.length && hand[i] != -1;
             ++i) {
            int value;
            if ((value = cardValue(hand[i])) == 1) {
                ++aces;
                value = 11;
            }
            total += value;
        }
        // count aces as 1 instead of 11 while the hand is over 21
        for (; aces > 0; --aces) {
            if (total > 21) {
                total -= 10;
            }
        }
        return total;
    }

    /**
     * Ranks 10 to 12 score 10, e.g. rank 12 gives 9 + 1. Rank 0 scores 1, which handValue treats
     * as an ace.
     */
    private static int cardValue(int card) {
        int rank;
        if ((rank = cardRank(card)) >= 10 && rank <= 12) {
            rank = 9;
        }
        return rank + 1;
    }

    public static void initCardGame() {
        GLoftLVNI.openResource("/18");
        loadSprite(17, animations, 17, true, true, 1, true);
        loadSprite(13, animations, 13, true, false, 2, true);
        GLoftLVNI.closeResource();
        miniGameNode = new SpriteNode(animations[13], 120, 192, null);
        miniGameNode.setSequence(1);
        miniGameNode.frameSet.currentPalette = 1;
        int opponentId = getSlotValue(2);
        betMode = (byte) getSlotValue(3);
        savedTargetSequence = -1;
        createdUnit = false;
        // -1 means find the opponent from a map event of kind 158 whose field 5 is 74.
        if (opponentId == -1) {
            targetUnit = null;
            targetSprite = null;
            for (int event = MapRenderer.firstEvent; event <= MapRenderer.lastEvent; event++) {
                if (MapRenderer.unitTable[event][0] == 158 && MapRenderer.unitTable[event][5] == 74) {
                    targetUnit = MapRenderer.getUnit(MapRenderer.unitTable[event][1]);
                    targetSprite = sprites[targetUnit.state[5] & 0xff];
                    savedTargetSequence = targetSprite.sequenceId;
                    break;
                }
            }
            if (targetUnit == null) {
                // no opponent on the map: create a temporary one in a free slot
                createdUnit = true;
                int slot;
                // Takes the first empty slot from 28 upward. createdUnit makes finishRound free it
                // again.
                for (slot = 28; slot < units.length && units[slot] != null; slot++) {}
                sprites[slot] = new SpriteNode(layers[0], 0, 0, null);
                targetUnit = new Unit(-1, slot, 74, false, true);
                units[slot] = targetUnit;
                targetSprite = sprites[targetUnit.state[6]];
            }
        } else {
            targetUnit = MapRenderer.getUnit(opponentId);
            targetSprite = sprites[targetUnit.state[5] & 0xff];
            savedTargetSequence = targetSprite.sequenceId;
        }
        // Saved here and restored in finishRound, since drawOpponent changes it every frame.
        savedTransform = targetSprite.transform;
        allowQuit = betMode == -1;
        // Limits are set only for betMode 0. Other modes keep whatever highLimit and lowLimit
        // already held.
        if (betMode == 0) {
            highLimit = 600;
            lowLimit = 300;
        }
        hintGesture = getSlotValue(4);
        // -1 picks a random index into gestureSequences.
        if (hintGesture == -1) {
            hintGesture = GLoftLVNI.randomRange(0, gestureSequences.length);
        }
        targetSprite.setSequence(0);
        cardsHidden = true;
        menuStage = 0;
        pendingPhaseState = 97;
    }

    private static void updateCardDuel(Graphics graphics) {
        // Stages 5 to 7 and 10 return before drawTable.
        switch (menuStage) {
            case 0:
                initBetting();
                break;
            case 1:
                drawMessageBox(graphics);
                // Once the message is done, a dialog's choice 0 goes to stage 10 and any other
                // choice (stage 9 preselects 1) to stage 8. Otherwise a new deal starts.
                if (messageTail == messageHead) {
                    if (optionCount > 0) {
                        if (selectedOption == 0) {
                            menuStage = 10;
                        } else {
                            menuStage = 8;
                        }
                    } else {
                        menuStage = 2;
                    }
                }
                break;
            case 2:
                dealCards();
                menuStage = 3;
                break;
            case 3:
                playerChoice();
                break;
            case 4:
            default:
                break;
            case 5:
            case 6:
            case 7:
                tallyTransfer();
                return;
            case 8:
                askPlayOn();
                break;
            case 9:
                queueMessage(
                        GLoftLVNI.decodeString(1139),
                        158, null, -1, false, false);
                selectedOption = 1;
                menuStage = 1;
                break;
            case 10:
                finishRound();
                return;
            case 11:
                announceOutcome();
                drawMessageBox(graphics);
        }

        drawTable(graphics);
    }

    private static void initBetting() {
        updateLabels();
        betMultiplier = 1;
        // The last matching level id sets the multiplier. With no match it stays 1.
        for (int i = 0; i < MapRenderer.levelIds.length; ++i) {
            if (MapRenderer.levelIds[i] == currentPage) {
                betMultiplier = MapRenderer.levelBonuses[i];
            }
        }
        if (currentPage == 16) {
            targetPointsOrLevel = 1000;
            playerPoints = 1000;
            dealerPoints = 1000;
            minBet = 200;
        } else {
            // e.g. multiplier 2 starts both sides at 3000 points.
            targetPointsOrLevel = 1500 * betMultiplier;
            playerPoints = 1500 * betMultiplier;
            dealerPoints = 1500 * betMultiplier;
            minBet = 300;
        }
        opponent = null;
        for (int event = MapRenderer.firstEvent; event <= MapRenderer.lastEvent; ++event) {
            short kind;
            if (MapRenderer.unitTable[event][0] == 158
                    && ((kind = MapRenderer.unitTable[event][5]) == 4 || kind == 8 || kind == 9)) {
                opponent = MapRenderer.getUnit(MapRenderer.unitTable[event][1]);
                break;
            }
        }
        // Only betMode -1 and 1 show the opening message. The others deal straight away.
        if (betMode != -1 && betMode != 1) {
            menuStage = 2;
        } else {
            queueMessage(
                GLoftLVNI.decodeString(1108) + GLoftLVNI.decodeString(1109 + hintGesture), 158, opponent, 30,
                false, false);
            menuStage = 1;
        }
    }

    private static void dealCards() {
        cardsHidden = true;
        int index;
        for (index = 0; index < playerCards.length; ++index) {
            playerCards[index] = -1;
            opponentCards[index] = -1;
        }
        for (index = 0; index < boardCards.length; ++index) {
            boardCards[index] = -1;
        }
        // The duel's decks are decks[3] upward.
        index = GLoftLVNI.randomRange(3, decks.length);
        duelDeck = decks[index];
        resetDeck(duelDeck);
        // chance picks which hand gets the first two cards. Under lowLimit the player-first deal is
        // certain for any roll up to 100. highLimit -1, set in announceOutcome, gives 45 +
        // stats[35] / 3, e.g. 30 gives 55. Otherwise -1 means no roll from 0 up qualifies.
        int chance = -1;
        if (playerPoints < lowLimit) {
            chance = 100;
        }
        else if (highLimit == -1) {
            chance = 45 + units[0].stats[35] / 3;
        }
        if (GLoftLVNI.randomRange(0, 100) <= chance) {
            dealCard(playerCards, duelDeck);
            dealCard(playerCards, duelDeck);
            dealCard(opponentCards, duelDeck);
            dealCard(opponentCards, duelDeck);
            leftFirst = true;
        } else {
            dealCard(opponentCards, duelDeck);
            dealCard(opponentCards, duelDeck);
            dealCard(playerCards, duelDeck);
            dealCard(playerCards, duelDeck);
            leftFirst = false;
        }
        dealCard(boardCards, duelDeck);
        dealCard(boardCards, duelDeck);
        dealCard(boardCards, duelDeck);
        dealCard(boardCards, duelDeck);
        dealCard(boardCards, duelDeck);
        nextGestureTime = GLoftLVNI.randomRange(2000, 4000);
        hintShown = false;
        gestureCount = 0;
        clearKeyStates();
    }

    private static void playerChoice() {
        if (!advanceNow && inputStates[5] >= 0 && inputStates[14] == 0) {
            if (!atTarget) {
                // Key 13 goes to stage 7, a fixed loss of 50 times the multiplier, and is ignored
                // while atTarget.
                if (inputStates[13] != 0) {
                    menuStage = 7;
                }
            }
        } else {
            GLoftLVNI.playEffect(24);
            cardsHidden = false;
            // leftFirst, fixed by the deal, decides the result of confirming: stage 5 wins the bet
            // and stage 6 loses it.
            if (leftFirst) {
                menuStage = 5;
            } else {
                menuStage = 6;
            }
        }
        clearKeyStates();
    }

    private static void askPlayOn() {
        if (!advanceNow && inputStates[5] >= 0 && inputStates[14] == 0) {
            // Stage 9 shows a message and returns through stage 1 with choice 1 preselected.
            if (inputStates[13] != 0 && allowQuit) {
                menuStage = 9;
            }
        } else {
            menuStage = 2;
        }
        clearKeyStates();
    }

    /**
     * The sign of amount is the player's gain. minBet and the fixed loss are scaled by
     * betMultiplier; e.g. minBet 300 with multiplier 2 moves 600 points. A side holding less than
     * that gives up what it holds.
     */
    private static void tallyTransfer() {
        int amount = 0;
        switch (menuStage) {
            case 5:
                messageId = 1095;
                if (dealerPoints < minBet * betMultiplier) {
                    amount = dealerPoints;
                } else if (playerPoints < minBet * betMultiplier) {
                    amount = playerPoints;
                } else {
                    amount = minBet * betMultiplier;
                }
                break;
            case 6:
                messageId = 1096;
                if (playerPoints < minBet * betMultiplier) {
                    amount = -playerPoints;
                } else if (dealerPoints < minBet * betMultiplier) {
                    amount = -dealerPoints;
                } else {
                    amount = -minBet * betMultiplier;
                }
                break;
            case 7:
                messageId = 1097;
                amount = -50 * betMultiplier;
        }

        playerPoints += amount;
        dealerPoints -= amount;
        // atTarget holds only at exactly 50 points, which also hides the second prompt in
        // drawTable.
        if (playerPoints == 50) {
            atTarget = true;
        } else {
            atTarget = false;
        }
        // A bust sends betMode 0 to stage 11, whose messages announceOutcome steps through. Either
        // side below 50 times the multiplier ends the game. Otherwise stage 8 asks to play on.
        if (isBust()) {
            menuStep = 0;
            menuStage = 11;
        } else if (playerPoints < 50 * betMultiplier || dealerPoints < 50 * betMultiplier) {
            menuStage = 10;
        } else {
            menuStage = 8;
        }
    }

    private static void drawTable(Graphics graphics) {
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(0);
        graphics.fillRect(0, 38, 240, 282);
        if (targetSprite.isEnded()) {
            targetSprite.setSequence(0);
        }
        drawOpponent(graphics);
        targetSprite.advanceFrame();
        miniGameNode.render(graphics);
        miniGameNode.advanceFrame();
        // Hands exist only after the betting stages 0 and 1. While cardsHidden, the last two
        // cards of the opponent's and the board's stay hidden. The player's are always shown.
        if (menuStage != 0 && menuStage != 1) {
            drawHandLastHidden(playerCards, 120, 230, 0);
            drawHandLastHidden(opponentCards, 120, 130, cardsHidden ? 2 : 0);
            drawHandLastHidden(boardCards, 120, 180, cardsHidden ? 2 : 0);
        }
        textRenderer.drawText(graphics, headerText, 15, 40, 20, 0);
        GLoftLVNI.insertedValue = String.valueOf(dealerPoints);
        textRenderer.drawText(graphics, GLoftLVNI.decodeString(1150), 15, 55, 20, 0);
        textRenderer.drawText(graphics, subHeaderText, 15, 75, 20, 0);
        GLoftLVNI.insertedValue = String.valueOf(playerPoints);
        textRenderer.drawText(graphics, GLoftLVNI.decodeString(1150), 15, 90, 20, 0);
        switch (menuStage) {
            case 3:
                textRenderer.drawText(graphics, GLoftLVNI.decodeString(1104), 2, 300, 20, 0);
                animations[10].drawPartTransformed(graphics, 31, 0, 17, 317, 0, 0, 0);
                if (!atTarget) {
                    textRenderer.drawText(graphics, GLoftLVNI.decodeString(1105), 238, 300, 24, 0);
                    animations[10].drawPartTransformed(graphics, 31, 0, 223, 317, 0, 0, 0);
                }
                // Waits 2000 to 4000 units of frameDelta between opponent animations.
                nextGestureTime -= frameDelta;
                if (nextGestureTime < 0L) {
                    nextGestureTime = GLoftLVNI.randomRange(2000, 4000);
                    int choice;
                    // When leftFirst, the opponent's second pick is forced to hintGesture unless it
                    // already came up at random. Otherwise hintGesture is never picked, so the
                    // animation hints at the result of confirming.
                    if (leftFirst) {
                        if (gestureCount == 1 && !hintShown) {
                            choice = hintGesture;
                        } else {
                            choice = GLoftLVNI.randomRange(0, gestureSequences.length);
                        }
                        if (choice == hintGesture) {
                            hintShown = true;
                        }
                    } else {
                        choice = GLoftLVNI.randomExcluding(0, gestureSequences.length, hintGesture);
                    }
                    targetSprite.setSequence(gestureSequences[choice]);
                    ++gestureCount;
                }
                break;
            case 4:
            case 5:
            case 6:
            case 7:
            default:
                break;
            case 8:
                graphics.setColor(0);
                graphics.fillRect(0, 150, 240, 18);
                textRenderer.drawText(graphics, GLoftLVNI.decodeString(messageId), 120, 160, 3, 0);
                textRenderer.drawText(graphics, GLoftLVNI.decodeString(1106), 2, 300, 20, 0);
                animations[10].drawPartTransformed(graphics, 31, 0, 17, 317, 0, 0, 0);
                if (allowQuit) {
                    textRenderer.drawText(graphics, GLoftLVNI.decodeString(1107), 238, 300, 24, 0);
                    animations[10].drawPartTransformed(graphics, 31, 0, 223, 317, 0, 0, 0);
                }
        }
    }

    private static void drawOpponent(Graphics graphics) {
        // Sets bit 64 and clears bit 0 of transform. finishRound restores the value kept in
        // savedTransform.
        targetSprite.transform |= 64;
        targetSprite.transform &= -2;
        targetSprite.frameSet.currentPalette = targetUnit.state[15];
        targetSprite.renderAt(graphics, 120, 165, targetSprite.sequenceId);
    }

    private static void drawHandLastHidden(byte[] hand, int centerX, int y, int hiddenCount) {
        int count;
        for (count = 0; count < hand.length && hand[count] != -1; ++count) {
        }
        // Cards are 28 wide with 10 between, so the step is 38; e.g. 3 cards span 104 and start at
        // 120 - 52 = 68. The last hiddenCount cards are drawn face down.
        int x = centerX - (count * 28 + (count - 1) * 10) / 2;
        int firstHidden = count - hiddenCount;
        for (int i = 0; i < count; ++i) {
            if (i >= firstHidden) {
                drawCardBack(x, y);
            } else {
                drawCardFace(hand[i], x, y);
            }
            x += 38;
        }
    }

    private static void updateLabels() {
        headerText = GLoftLVNI.decodeString(targetUnit.stats[1]) + ": ";
        subHeaderText = playerName + ": ";
    }

    private static void finishRound() {
        animations[13] = null;
        animations[17] = null;
        miniGameNode = null;

        // Ending level with the start count counts as not won. Outside level 16 the net change is
        // passed divided by 5; e.g. 2500 from 1500 gives 200.
        boolean won = playerPoints > targetPointsOrLevel;
        Unit.setPendingAction(won ? 42 : 74);
        pendingPhaseState = 5;
        if (currentPage == 16) {
            setScrollAmount(playerPoints - targetPointsOrLevel, false, false);
        } else if (dealerPoints < 50 * betMultiplier) {
            Unit.applyEffects(42, (playerPoints - targetPointsOrLevel) / 5, 35, 10, -1, -1);
        } else {
            Unit.applyEffects(42, (playerPoints - targetPointsOrLevel) / 5, -1, -1, -1, -1);
        }

        headerText = null;
        subHeaderText = null;
        targetSprite.transform = savedTransform;
        // A unit made by initCardGame is freed. A map unit gets its sequence back.
        if (createdUnit) {
            sprites[targetUnit.state[6]] = null;
            units[targetUnit.state[6]] = null;
        } else {
            targetSprite.setSequence(savedTargetSequence);
        }
        if (!won) {
            applySecondSlot();
        } else {
            applyFirstSlot();
        }
    }

    /**
     * Only betMode 0 can bust, at or below highLimit (600 from initCardGame). announceOutcome sets
     * highLimit to -1, so this does not fire again while points stay at zero or above.
     */
    private static boolean isBust() {
        if (betMode != 0) {
            return false;
        } else {
            return playerPoints <= highLimit;
        }
    }

    private static void announceOutcome() {
        if (betMode == 0) {
            // Each step enqueues one line once the previous message is done. Step 6 repeats the
            // opening message and returns to stage 1.
            if (messageTail == messageHead) {
                switch (menuStep) {
                    case 0:
                        highLimit = -1;
                        queueMessage(GLoftLVNI.decodeString(1194), 158, units[0], 30, false, false);
                        break;
                    case 1:
                        queueMessage(
                                GLoftLVNI.decodeString(1195),
                                158, opponent, 30, false, false);
                        break;
                    case 2:
                        queueMessage(GLoftLVNI.decodeString(1196), 158, units[0], 30, false, false);
                        break;
                    case 3:
                        queueMessage(
                                GLoftLVNI.decodeString(1197),
                                158, opponent, 30, false, false);
                        break;
                    case 4:
                        queueMessage(GLoftLVNI.decodeString(1198), 158, targetUnit, 30, false, false);
                        break;
                    case 5:
                        queueMessage(GLoftLVNI.decodeString(1199), 158, units[0], 30, false, false);
                        break;
                    case 6:
                        queueMessage(
                                GLoftLVNI.decodeString(1108) + GLoftLVNI.decodeString(1109 + hintGesture), 158,
                                opponent, 30, false, false);
                        menuStage = 1;
                }

                ++menuStep;
            }
        }
    }

    static void initTrackGame() {
        trackLayers = new Sprite[2];
        GLoftLVNI.openResource("/18");
        loadSprite(15, trackLayers, 0, true, true, -1, true);
        loadSprite(16, trackLayers, 1, true, true, -1, false);
        int[] bounds = new int[4];
        trackLayers[0].computeBounds(bounds, 24, 1);
        // Subtraction binds tighter than >>, so each height is the bounds difference divided by
        // 256.
        trackHeight = bounds[3] - bounds[1] >> 8;
        trackLayers[0].computeBounds(bounds, 24, 2);
        noteGap = bounds[3] - bounds[1] >> 8;
        trackLayers[0].computeFrameQuad(bounds, 11, 0, 0, 0, 0, 0);
        tickStep = bounds[3] - bounds[1] >> 8;
        trackLayers[0].computeFrameQuad(bounds, 14, 0, 0, 0, 0, 0);
        holdOffset = bounds[3] - bounds[1] >> 8;
        trackLayers[0].computeFrameQuad(bounds, 0, 0, 0, 0, 0, 0);
        minBonus = bounds[0] >> 8;
        maxBonus = bounds[2] >> 8;
        int lane;
        headSprites = new SpriteNode[3];
        for (lane = 0; lane < 3; ++lane) {
            // Three lanes at x 28, 60 and 92.
            headSprites[lane] = new SpriteNode(trackLayers[1], 28 + lane * 32, 38 + trackHeight + 35, null);
            headSprites[lane].sequenceId = -1;
        }
        bodySprites = new SpriteNode[3];
        for (lane = 0; lane < 3; ++lane) {
            bodySprites[lane] = new SpriteNode(trackLayers[0], 28 + lane * 32, 38 + trackHeight, null);
            bodySprites[lane].setSequence(0);
        }
        tailSprites = new SpriteNode[3];
        for (lane = 0; lane < 3; ++lane) {
            tailSprites[lane] = new SpriteNode(trackLayers[0], 28 + lane * 32, 38 + trackHeight, null);
            tailSprites[lane].sequenceId = -1;
        }
        // Table 0 is used only when storyStage is 20. Random picks start at 1.
        if (storyStage == 20) {
            noteTimings = noteTables[0];
        } else {
            noteTimings = noteTables[GLoftLVNI.randomRange(1, noteTables.length)];
        }
        totalBonus = 0;
        currentTime = 0;
        // MAX_VALUE keeps any event from being due until a real time is set.
        nextEventTime = Integer.MAX_VALUE;
        noteIndices = new int[3];
        finishedLanes = 0;
        hitFlags = new boolean[3];
        skipFlags = new boolean[3];
        levelActive = true;
        roundOver = false;

        Unit.setPriority(true, 78);
        sprites[0].setSequence(27);
        GLoftLVNI.playEffect(8);
        pendingPhaseState = 90;
    }


    // -------------------------------------------------------------------------
    // Private methods
    // -------------------------------------------------------------------------

    private static void renderTrack(Graphics graphics) {
        if (roundOver) {
            pendingPhaseState = 5;
            clearLevel();
            Unit.setPriority(false, 78);
            return;
        }
        if (clearKeysOnResume) {
            clearKeysOnResume = false;
            clearKeyStates();
        }
        int index = 1;
        while (index < sprites.length) {
            if (sprites[index] != null) {
                sprites[index].advanceFrame();
            }
            index++;
        }
        for (int lane = 0; lane < 3; lane++) {
            if (inputStates[laneKeys[lane]] == 1) {
                int grade;
                // noteTimings[lane] holds (start, end) pairs, so noteIndices steps by 2. A press
                // after the lane has run out, or after the current note was already hit, scores
                // gradeScores[4], so gradeScores needs five entries.
                if (noteIndices[lane] == noteTimings[lane].length || hitFlags[lane]) {
                    grade = 4;
                } else {
                    grade = getGradeIndex(noteTimings[lane][noteIndices[lane]], currentTime);
                    // Grade 3 does not count as a hit, so a later press on the same note can still
                    // grade better.
                    if (grade != 3) {
                        hitFlags[lane] = true;
                    }
                }
                totalBonus += gradeScores[grade];
                headSprites[lane].setSequence(Math.min(grade, 2), true);
            } else if (inputStates[laneKeys[lane]] < 0) {
                if (noteIndices[lane] < noteTimings[lane].length && !skipFlags[lane]) {
                    int releaseTime = noteTimings[lane][noteIndices[lane] + 1];
                    int startTime = noteTimings[lane][noteIndices[lane]];
                    int duration = releaseTime - startTime;
                    // Releases of holds 550 or longer are judged 350 before the end. Example: a
                    // note from 1000 to 2000 is judged against 1650.
                    if (duration >= 550) {
                        releaseTime -= 350;
                    }
                    int releaseGrade = getGradeIndex(releaseTime, currentTime);
                    skipFlags[lane] = true;
                    // Short notes score their release only when graded above 1, while long ones
                    // always do; skipFlags keeps it to one release per note.
                    if (duration >= 550 || duration < 550 && releaseGrade > 1) {
                        totalBonus += gradeScores[releaseGrade];
                        headSprites[lane].setSequence(Math.min(releaseGrade, 2), true);
                    }
                }
            }
            if (noteIndices[lane] < noteTimings[lane].length) {
                int endTime = noteTimings[lane][noteIndices[lane] + 1];
                if (!skipFlags[lane]) {
                    // Until released, a note stays live for gradeThresholds[3] past its end.
                    endTime += gradeThresholds[3];
                }
                if (currentTime > endTime) {
                    if (!hitFlags[lane]) {
                        // A note that expires without a hit plays the lane's tail sequence 1.
                        tailSprites[lane].setSequence(1, true);
                    }
                    hitFlags[lane] = false;
                    skipFlags[lane] = false;
                    noteIndices[lane] += 2;
                    if (noteIndices[lane] >= noteTimings[lane].length) {
                        finishedLanes++;
                        if (finishedLanes == 3) {
                            // The level closes 3000 after the third lane runs out.
                            nextEventTime = currentTime + 3000;
                        }
                    }
                }
            }
        }
        int laneX = 28;
        for (int lane = 0; lane < 3; lane++) {
            graphics.setClip(0, 38, 240, 320);
            if (inputStates[laneKeys[lane]] > 0) {
                bodySprites[lane].advanceFrame();
                bodySprites[lane].render(graphics);
            }
            trackLayers[0].drawAllParts(graphics, 5 + lane, laneX, 38, 0, 0, 0);
            if (noteIndices[lane] < noteTimings[lane].length) {
                int note = noteIndices[lane];
                while (true) {
                    int timeToNote = noteTimings[lane][note] - currentTime;
                    // 4500 time units of lookahead span trackHeight pixels. Example: with
                    // trackHeight 200, a note 2250 ahead gives distance 100 and is drawn at y 138;
                    // notes already past are clamped to the bottom line.
                    int distance = trackHeight * timeToNote / 4500;
                    int noteY = 38 + trackHeight - Math.max(distance, 0);
                    trackLayers[0].drawAllParts(graphics, 8 + lane, laneX, noteY, 0, 0, 0);
                    int holdTime = noteTimings[lane][note + 1] - noteTimings[lane][note];
                    int holdLength = trackHeight * holdTime / 4500;
                    if (holdLength > 0) {
                        int holdBottom = noteY - noteGap;
                        // The hold body runs from holdLength above the note down to noteGap above
                        // it, clipped so it never enters the header above y 38.
                        int holdTop = 38 + trackHeight - distance + noteGap - holdLength;
                        int clipTop = Math.max(38, holdTop);
                        graphics.setClip(0, clipTop, 240, holdBottom - clipTop);
                        trackLayers[0].drawAllParts(graphics, 14 + lane, laneX, holdTop, 0, 0, 0);
                        int tickTop = Math.max(38, holdTop + holdOffset);
                        graphics.setClip(0, tickTop, 240, holdBottom - tickTop);
                        for (int tickY = tickTop; tickY < holdBottom; tickY += tickStep) {
                            trackLayers[0].drawAllParts(graphics, 11 + lane, laneX, tickY, 0, 0, 0);
                        }
                    }
                    graphics.setClip(0, 38, 240, 320);
                    // stop once the notes are off the visible track
                    if (distance > trackHeight || note + 2 >= noteTimings[lane].length) {
                        break;
                    }
                    note += 2;
                }
            }
            graphics.setClip(0, 0, 240, 320);
            drawEffect(headSprites[lane]);
            drawEffect(tailSprites[lane]);
            laneX += 32;
        }
        // The meter is clamped to minBonus..maxBonus and drawn as an offset from x 120.
        int clamped = Math.min(totalBonus, maxBonus);
        int meter = Math.max(clamped, minBonus);
        trackLayers[0].drawAllParts(graphics, 0, 120, 244, 0, 0, 0);
        trackLayers[0].drawAllParts(graphics, 1, 120 + meter, 244, 0, 0, 0);
        currentTime += (int) frameDelta;
        if (currentTime >= nextEventTime) {
            GLoftLVNI.releaseAll();
            if (meter > 100) {
                meter = 100;
            }
            if (meter < -100) {
                meter = -100;
            }
            // With the meter clamped to ±100 the reward lies in 0..1000, so meter 40 gives 700; at
            // -100 it is 0 and no message is shown.
            int reward = 500 + meter * 5;
            if (reward > 0) {
                Unit.addMessage("!" + GLoftLVNI.decodeString(1142) + reward + GLoftLVNI.decodeString(1143));
                Unit.startScene(-1, -1, 90);
                units[0].adjustStat(42, reward);
            }
            // Set after the reward, so the next call tears the level down instead of drawing it.
            roundOver = true;
        }
        if (inputStates[14] < 0) {
            returnState = levelTimer;
            levelTimer = 32;
            lifeCounters[0] = 0;
            frameCounter = -1;
            clearKeysOnResume = true;
            if (GLoftLVNI.isPlaying(0, GLoftLVNI.getLastSoundId())) {
                pausedMusic = GLoftLVNI.getLastSoundId();
            }
            GLoftLVNI.releaseAll();
        }
    }

    /**
     * Returns the first index whose threshold covers diff, capped at the last index. Example with
     * thresholds 50, 100, 150, 200: diff 120 gives 2 and diff 500 gives 3.
     */
    private static int getGradeIndex(int target, int now) {
        int diff = Math.abs(target - now);
        int index = 0;
        while (diff > gradeThresholds[index] && index < gradeThresholds.length - 1) {
            index++;
        }
        return index;
    }

    private static void drawEffect(SpriteNode effect) {
        // A sequenceId of -1 marks an idle effect. The frame is drawn before advancing, so the last
        // frame still shows once before the effect is cleared.
        if (effect.sequenceId != -1) {
            effect.render(canvasGraphics);
            effect.advanceFrame();
            if (effect.isEnded()) {
                effect.sequenceId = -1;
            }
        }
    }

    private static void clearLevel() {
        levelActive = false;
        trackLayers = null;
        headSprites = null;
        bodySprites = null;
        tailSprites = null;
        noteIndices = null;
        skipFlags = null;
        hitFlags = null;
        // A screen requested during play is entered once here, and the request is then cleared.
        if (returnPage != -1) {
            enterScreen(returnPage);
            returnPage = -1;
            return;
        }
    }

    private static void startLevel(int levelNo, boolean fresh, int tier) {
        if (fresh) {
            fastBonus = 0;
            fastMode = currentPage == 3;
            // A fresh session always starts at tier 4, whatever was passed in.
            tier = 4;
            levelActive = true;
            // The sprites' current image ids are saved here and restored when the session ends,
            // because every sprite is switched to sequence 27 for the game.
            savedSpriteStates = new int[sprites.length];
            int index = 0;
            while (index < sprites.length) {
                if (sprites[index] != null) {
                    savedSpriteStates[index] = sprites[index].sequenceId;
                    sprites[index].setSequence(27);
                }
                index++;
            }
            GLoftLVNI.playEvent(20, 1);
        }
        idleTicks = 5;
        resetPending = false;
        earlyReleaseCharged = false;
        GLoftLVNI.openResource("/25");
        short[] levelTable = GLoftLVNI.readShortArray(36);
        // Each levelTable entry owns four consecutive data sets; tier 4 selects the first and tier
        // 1 the last. Example: entry 5 at tier 3 gives 5 * 4 + 1 = 21.
        levelBase = levelTable[units[0].stats[26]] * 4 + (4 - tier);
        levelIndex = levelBase;
        levelData = GLoftLVNI.readShortArray(levelIndex);
        GLoftLVNI.closeResource();
        overlays = new Sprite[2];
        effectSprites = new SpriteNode[9];
        if (fresh) {
            livesLeft = 4;
            bubbleState[7] = 20;
            introPlaying = true;
            scoreTotal = 0;
            maxScore = 0;
        }
        scoreGain = 0;
        noteCount = levelData.length / 3;
        // One state per note, so a level may hold at most 100 triples. 2 means untouched, 1
        // pressed inside a window and 0 missed; the release position is stored here on an early
        // release.
        noteStates = new int[100];
        for (int index = 0; index < 100; index++) {
            noteStates[index] = 2;
        }
        keyHeld = new boolean[5];
        dataPos = 0;
        ghostPos = 0;
        songPosition = 0;
        phase = 0;
        GLoftLVNI.openResource("/18");
        loadSprite(14, overlays, 0, true, true, -1, true);
        loadSprite(16, overlays, 1, true, true, -1, true);
        GLoftLVNI.closeResource();
        holdActive = false;
        releaseGraded = false;
        for (int index = 0; index < 8; index++) {
            effectSprites[index] = new SpriteNode(overlays[0], 0, 0, null);
        }
        effectSprites[6] = new SpriteNode(overlays[1], 0, 0, null);
        effectSprites[2].setSequence(0);
        // Coordinates are pixels shifted left by 8: 30976 is 121, 65280 is 255 and 58368 is 228.
        effectSprites[2].x = 30976;
        effectSprites[2].y = 65280;
        effectSprites[6].x = 0;
        effectSprites[6].y = 25600;
        effectSprites[1].setSequence(27);
        effectSprites[1].x = 5120;
        effectSprites[1].y = 58368;
        pendingPhaseState = 94;
        Unit.setPriority(true, 78);
        // Restricts drawing to the play band under the 38-pixel header; exitLevel restores the
        // full 240x320 clip.
        canvasGraphics.setClip(0, 38, 240, 240);
    }

    private static void updateRhythmRound(Graphics graphics) {
        if (phase == 0) {
            if (clearKeysOnResume) {
                clearKeysOnResume = false;
                clearKeyStates();
            }
            idleTicks++;
            int anyHeld = 0;
            for (int key = 0; key < 5; key++) {
                if (keyHeld[key]) {
                    anyHeld = 1;
                }
            }
            // When no key is held and the player's animation has finished, sequence 28 plays once;
            // while resetPending is set, key presses do not override it.
            if (anyHeld == 0 && !demoRound && !resetPending && sprites[0].isEnded() && sprites[0].sequenceId != 28) {
                resetPending = true;
                sprites[0].setSequence(28);
            } else if (!demoRound) {
                resetPending = false;
            }
            if (anyHeld != 0) {
                resetPending = false;
            }
            if (introPlaying) {
                if (!drawMessageBox(graphics)) {
                    return;
                }
                introPlaying = false;
            } else {
                SpriteNode feedback = effectSprites[6];
                int pressGrade = -1;
                int releaseGrade = -1;
                // In a demo round input is ignored and every note is graded 0, but nothing is
                // scored because scoring requires !demoRound.
                if (demoRound) {
                    pressGrade = 0;
                    releaseGrade = 0;
                    sprites[0].setSequence(28);
                } else if (dataPos < levelData.length) {
                    // Key slot order used by the key field of levelData: slot 0 reads
                    // inputStates[3], 1 reads [5], 2 reads [4], 3 reads [2] and 4 reads [1].
                    int[] keys = new int[]{inputStates[3], inputStates[5], inputStates[4], inputStates[2], inputStates[1]};
                    for (int key = 0; key < 5; key++) {
                        lastDataPos = dataPos;
                        int note = dataPos / 3;
                        if (!earlyReleaseCharged && noteStates[note] == 1 && !keyHeld[key] && key == levelData[dataPos + 1]) {
                            earlyReleaseCharged = true;
                            // Releasing a pressed note early costs the share of the hold still
                            // left, as a percent of its length, kept within 0..75. Example: start
                            // 1000, end 3000, released at 2000 gives (3000 - 2000) * 100 / 2000 =
                            // 50.
                            int penalty = (levelData[dataPos + 2] - songPosition) * 100 / (levelData[dataPos + 2] - levelData[dataPos]);
                            if (penalty < 0) {
                                penalty = 0;
                            }
                            if (penalty > 75) {
                                penalty = 75;
                            }
                            scoreTotal -= penalty;
                            // From here on noteStates[note] holds the songPosition of the early
                            // release; the marker drawing below uses it to cut the drawn hold
                            // short.
                            noteStates[note] = songPosition;
                        }
                        if (idleTicks >= 5 && keys[key] > 0) {
                            idleTicks = 0;
                        }
                        if (keys[key] > 0 && !keyHeld[key]) {
                            int animation;
                            switch (key) {
                                case 0: animation = 27; break;
                                case 2: animation = 29; break;
                                case 3: animation = 27; break;
                                default: animation = 28;
                            }
                            if (!resetPending) {
                                sprites[0].setSequence(animation);
                            }
                            if (noteStates[note] == 2) {
                                holdActive = true;
                                // 42240 is pixel 165 in the 8-bit fixed-point x, and a nonzero x
                                // is what makes the feedback draw.
                                feedback.x = 42240;
                                pressGrade = 4;
                                if (dataPos + 1 <= levelData.length && key == levelData[dataPos + 1]) {
                                    // find the narrowest hit window around the note start
                                    pressGrade = 0;
                                    while (pressGrade < 4) {
                                        // hitWindows is scanned from index 0, so the grade is the
                                        // first window that contains songPosition; 4 means it fell
                                        // outside all four windows.
                                        if (levelData[dataPos] - hitWindows[pressGrade] <= songPosition && songPosition <= levelData[dataPos] + hitWindows[pressGrade]) {
                                            break;
                                        }
                                        pressGrade++;
                                    }
                                }
                                if (pressGrade > 2 || pressGrade < 0) {
                                    holdActive = false;
                                    for (int step = 0; step < noteStates.length; step++) {
                                        // This branch is only reached with noteStates[note] == 2,
                                        // so step 0 always resolves next to the current note,
                                        // marks it missed, moves dataPos to the next triple and
                                        // ends the loop at once.
                                        int next = (dataPos + step * 3 + 3) / 3;
                                        if (step == 0) {
                                            next--;
                                            dataPos += 3;
                                        }
                                        if (noteStates[next] == 2) {
                                            noteStates[next] = 0;
                                            step = noteStates.length;
                                        }
                                    }
                                } else if (noteStates[note] == 2) {
                                    noteStates[note] = 1;
                                }
                            }
                        } else if (keys[key] <= 0 && keyHeld[key] && !releaseGraded
                                && dataPos + 2 < levelData.length
                                && levelData[dataPos + 2] - levelData[dataPos] >= 2000) {
                            // Release grading applies only to holds of at least 2000 between start
                            // and end, and releaseGraded keeps it to one grade per note.
                            releaseGrade = 4;
                            // lastDataPos equals dataPos only if the press handling in this pass
                            // did not move on to the next note, so a release is graded against the
                            // note it belongs to.
                            if (lastDataPos == dataPos && dataPos + 1 <= levelData.length && key == levelData[dataPos + 1]) {
                                // find the narrowest hit window around the note end
                                releaseGrade = 0;
                                while (releaseGrade < 4) {
                                    if (levelData[dataPos + 2] - hitWindows[releaseGrade] <= songPosition && songPosition <= levelData[dataPos + 2] + hitWindows[releaseGrade]) {
                                        break;
                                    }
                                    releaseGrade++;
                                }
                            }
                            feedback.x = 42240;
                            feedback.sequenceId = -1;
                            if (releaseGrade <= 2) {
                                if (releaseGrade == 0) {
                                    feedback.setSequence(0);
                                } else {
                                    feedback.setSequence(1);
                                }
                                if (fastMode) {
                                    fastBonus += 4;
                                }
                            } else {
                                feedback.setSequence(2);
                            }
                            releaseGraded = true;
                        }
                        // Updated last so the next pass can tell a fresh press (down now, not held
                        // before) from a key that is still held.
                        keyHeld[key] = keys[key] > 0;
                    }
                }
                // A pressed note expires at its end time; an unpressed one gets 2 more units and
                // is then counted as a miss with pressGrade 4.
                if (dataPos < levelData.length && (holdActive && songPosition > levelData[dataPos + 2] || !holdActive && songPosition > levelData[dataPos + 2] + 2)) {
                    if (!holdActive) {
                        pressGrade = 4;
                        feedback.x = 28416;
                    }
                    if (!releaseGraded) {
                        releaseGrade = 4;
                    }
                    holdActive = false;
                    releaseGraded = false;
                    dataPos += 3;
                }
                // ghostPos advances at most one triple per pass, keeping 5000 ahead of the song
                // position.
                if (ghostPos < levelData.length && songPosition >= levelData[ghostPos] - 5000) {
                    ghostPos += 3;
                }
                // The combined test comes down to pressGrade >= 0 && !demoRound. Scores are 100 for
                // grade 0, 85 for grades 1 and 2, and 0 otherwise; maxScore grows by noteCount *
                // 100 per player round, so the final percentage is measured against all-perfect
                // presses.
                if ((pressGrade >= 0 || releaseGrade >= 0) && pressGrade >= 0 && !demoRound) {
                    feedback.sequenceId = -1;
                    earlyReleaseCharged = false;
                    switch (pressGrade) {
                        case 0: {
                            feedback.setSequence(0);
                            scoreGain = 100;
                            if (fastMode) {
                                fastBonus += 8;
                            }
                        } break;
                        case 1: case 2: {
                            feedback.setSequence(1);
                            scoreGain = 85;
                            if (fastMode) {
                                fastBonus += 6;
                            }
                        } break;
                        default: {
                            scoreGain = 0;
                            feedback.setSequence(2);
                        }
                    }
                    scoreTotal += scoreGain;
                }
                effectSprites[2].render(graphics);
                // offset steps by 20 per note only to derive note = offset / 20; each note is one
                // (start, key, end) triple in levelData.
                for (int offset = 0; offset < levelData.length / 3 * 20; offset += 20) {
                    int note = offset / 20;
                    int startIndex = note * 3;
                    int endIndex = 2 + 3 * note;
                    short start = levelData[startIndex];
                    short end = levelData[endIndex];
                    // A start of -1 marks an empty triple, which draws nothing.
                    if (start != -1) {
                        SpriteNode marker = effectSprites[3];
                        marker.y = 58880;
                        // During a demo round, markers at or past their start are drawn in the
                        // played style.
                        if (songPosition >= start && demoRound) {
                            if (!resetPending && songPosition <= end) {
                                switch (levelData[startIndex + 1]) {
                                    case 0: {
                                        if (idleTicks >= 5) {
                                            idleTicks = 0;
                                        }
                                    } break;
                                    case 1: {
                                        if (idleTicks >= 5) {
                                            idleTicks = 0;
                                        }
                                    } break;
                                    case 2: {
                                        if (idleTicks >= 5) {
                                            idleTicks = 0;
                                        }
                                    } break;
                                    case 3: {
                                        if (idleTicks >= 5) {
                                            idleTicks = 0;
                                        }
                                    } break;
                                    case 4: {
                                        if (idleTicks >= 5) {
                                            idleTicks = 0;
                                        }
                                    } break;
                                }
                            }
                            int duration = end - start;
                            marker.setSequence(7 + levelData[startIndex + 1]);
                            // Markers place 81 song units per pixel, while the cursor below uses
                            // 80.
                            int column = start / 81;
                            if (duration <= 1000) {
                                marker.setSequence(7 + levelData[startIndex + 1]);
                                // + binds tighter than <<, so this is (20 + column) << 8, and
                                // positions carry 8 fractional bits. Example: start 8100 gives
                                // column 100, pixel 120, x 30720.
                                marker.x = 20 + column << 8;
                                marker.render(graphics);
                            } else {
                                // Long holds draw one segment per 200 units past the first 1000;
                                // tick >> 6 turns those units into a pixel offset, so tick 400
                                // gives 6 pixels.
                                for (int tick = 0; tick < duration - 1000; tick += 200) {
                                    if (songPosition >= start + (20 + column + tick)) {
                                        marker.setSequence(17 + levelData[startIndex + 1]);
                                        marker.x = (20 + column + (tick >> 6)) << 8;
                                        marker.render(graphics);
                                    }
                                    marker.setSequence(7 + levelData[startIndex + 1]);
                                    marker.x = 20 + column << 8;
                                    marker.render(graphics);
                                }
                            }
                            marker.render(graphics);
                        } else if (songPosition < start + hitWindows[2] && noteStates[note] != 0) {
                            if (!demoRound && noteStates[note] == 2) {
                                marker.setSequence(1);
                                marker.x = 20 + (start / 81) << 8;
                                marker.render(graphics);
                            }
                        } else if (noteStates[note] == 0 || noteStates[note] == 2) {
                            marker.setSequence(2 + levelData[startIndex + 1]);
                            marker.x = 20 + (start / 81) << 8;
                            marker.render(graphics);
                        }
                        if (songPosition >= start - hitWindows[2] && (noteStates[note] == 1 || noteStates[note] > 2)) {
                            int duration = end - start;
                            int column = start / 81;
                            if (duration <= 1000) {
                                marker.setSequence(12 + levelData[startIndex + 1]);
                                marker.x = 20 + column << 8;
                                marker.render(graphics);
                            } else {
                                int holdLimit = duration - 1000;
                                // For an early-released note the drawn hold stops at the release
                                // position.
                                if (noteStates[note] > 2 && noteStates[note] - start < holdLimit) {
                                    holdLimit = noteStates[note] - start;
                                }
                                for (int tick = 0; tick < holdLimit; tick += 200) {
                                    if (songPosition >= start + (20 + column + tick)) {
                                        marker.setSequence(17 + levelData[startIndex + 1]);
                                        marker.x = (20 + column + (tick >> 6)) << 8;
                                        marker.render(graphics);
                                    }
                                    marker.setSequence(12 + levelData[startIndex + 1]);
                                    marker.x = 20 + column << 8;
                                    marker.render(graphics);
                                }
                            }
                        }
                    }
                }
                SpriteNode cursor = effectSprites[3];
                if (demoRound) {
                    cursor.setSequence(28);
                } else {
                    cursor.setSequence(29);
                }
                cursor.x = 20 + songPosition / 80 << 8;
                cursor.y = 65280;
                cursor.render(graphics);
                // Feedback is shown while its x is above 0 and hidden by zeroing x when its
                // sequence ends.
                if (feedback.x > 0 && !demoRound) {
                    feedback.render(graphics);
                    if (feedback.isEnded()) {
                        feedback.x = 0;
                    } else {
                        feedback.advanceFrame();
                    }
                }
                // The song clock runs at four times frameDelta; hitWindows, the level times and
                // the 20000 cap are all in these units.
                songPosition += (int) (frameDelta * 4L);
                for (int index = 1; index < sprites.length; index++) {
                    if (sprites[index] != null) {
                        sprites[index].advanceFrame();
                    }
                }
                // Once dataPos has passed the last triple, levelData[dataPos - 1] is the last
                // note's end time; the round ends 3000 after it, or at 20000 regardless.
                if (songPosition > 20000
                        || dataPos >= levelData.length && dataPos - 1 <= levelData.length && songPosition >= levelData[dataPos - 1] + 3000) {
                    if (!demoRound) {
                        maxScore += noteCount * 100;
                    }
                    // After a player round with lives left, a demo round plays the next tier's
                    // data with livesLeft lowered; when it ends, the same tier is loaded again
                    // with the intro for the player. The session ends after the round played at
                    // livesLeft 1.
                    if (demoRound) {
                        demoRound = false;
                        introPlaying = true;
                        levelIndex++;
                        startLevel(levelIndex, false, livesLeft);
                    } else if (livesLeft > 1) {
                        demoRound = true;
                        sprites[0].setSequence(27);
                        livesLeft--;
                        int randomLevel = GLoftLVNI.randomRange(1, 25);
                        startLevel(randomLevel, false, livesLeft);
                    } else {
                        GLoftLVNI.releaseAll();
                        int index = 0;
                        while (index < sprites.length) {
                            if (sprites[index] != null) {
                                sprites[index].setSequence(savedSpriteStates[index]);
                            }
                            index++;
                        }
                        Unit.setPriority(false, 78);
                        pendingPhaseState = 5;
                        int percent = 100 * scoreTotal / maxScore;
                        if (percent >= 80) {
                            Unit.applyEffects(26, 10, 24, 25, -1, -1);
                            applyFirstSlot();
                        } else if (percent >= 50) {
                            Unit.applyEffects(26, 8, 24, 25, -1, -1);
                            applyFirstSlot();
                        } else if (percent >= 20) {
                            Unit.applyEffects(26, 5, 24, 25, -1, -1);
                            applyFirstSlot();
                        } else {
                            Unit.applyEffects(26, -1, 24, 25, -1, -1);
                            applySecondSlot();
                        }
                        phase = 1;
                        returnState = levelTimer;
                    }
                }
                // A release of key slot 14 leaves for screen 32 and remembers the current one in
                // returnState.
                if (inputStates[14] < 0) {
                    returnState = levelTimer;
                    levelTimer = 32;
                    lifeCounters[0] = 0;
                    frameCounter = -1;
                    clearKeysOnResume = true;
                    if (GLoftLVNI.isPlaying(0, GLoftLVNI.getLastSoundId())) {
                        pausedMusic = GLoftLVNI.getLastSoundId();
                    }
                    resumeFlag = true;
                    GLoftLVNI.releaseAll();
                    return;
                }
            }
        } else if (phase == 1) {
            // Phase 1 runs once and shows the fast-mode bonus; phase 2 then tears the level down
            // on the next pass.
            if (fastBonus != 0) {
                Unit.addMessage("!" + GLoftLVNI.decodeString(1142) + fastBonus + GLoftLVNI.decodeString(1143));
                Unit.startScene(-1, -1, 94);
                units[0].adjustStat(42, fastBonus);
            }
            phase = 2;
        } else if (phase == 2) {
            exitLevel();
        }

    }

    private static void exitLevel() {
        levelActive = false;
        levelData = null;
        overlays = null;
        effectSprites = null;
        keyHeld = null;
        canvasGraphics.setClip(0, 0, 240, 320);
        if (returnPage != -1) {
            enterScreen(returnPage);
            returnPage = -1;
            return;
        }
        pendingPhaseState = 0;

    }


    static void initShootingRound(int page) {
        returnPage = page;

        // Snapshot of Unit.buffer; resetLevelState copies it back when the round ends, so
        // anything the round writes into the buffer is undone.
        savedUnitBuffer = new byte[Unit.buffer.length];
        System.arraycopy(Unit.buffer, 0, savedUnitBuffer, 0, Unit.buffer.length);

        shots = new SpriteNode[3];
        shotCount = 0;
        levelUnitPool = new int[8];
        currentEntities = 0;
        // Indices into MapRenderer.unitTable that spawnEnemy picks from at random.
        spawnList = buildSpawnList();

        // These three values of units[0] must be read before the overrides below; resetLevelState
        // writes them back.
        savedMode = units[0].stats[55];
        savedAttr8 = units[0].stats[8];
        savedAttr13 = units[0].stats[13];
        units[0].stats[8] = 184;
        units[0].stats[13] = 1;
        Unit.loadTemplates(false);
        if (units[0].stats[0] == 0) {
            units[0].activate(33);
        } else {
            units[0].activate(34);
        }
        // Runs before hitMarks exists. This works only because the new pool holds no ids, so
        // removeSlot is never reached here.
        spawnEnemy();

        hitMarks = new byte[8];

        sprites[0].setSequence(0);

        pendingPhaseState = 91;

        shotsLeft = 15;
        hitCount = 0;
        score = 0;
        forbiddenCooldown = 0;
        roundOver = false;

        levelActive = true;

        // Stays 0 until the last shot is fired, then becomes the deadline for ending the round.
        graceDeadline = 0L;
        cameraUnit = -1;
    }

    private static void renderShootingRound(Graphics g) {
        // Set on the previous frame when the round ended. Tear down, hand the score to units[0]
        // and return to the caller's page; returnPage is cleared so the page is entered only once.
        if (roundOver) {
            cameraUnit = 0;
            resetLevelState();
            pendingPhaseState = 0;
            units[0].adjustStat(42, score);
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
        if (clearKeysOnResume) {
            clearKeysOnResume = false;

            clearKeyStates();
        }

        g.setClip(0, 0, 240, 320);

        g.setColor(0);
        g.fillRect(0, 0, 240, 38);
        String scoreLine = GLoftLVNI.decodeString(1146) + " " + score;
        String text;
        if ((text = GLoftLVNI.decodeString(1147)) != null) {
            scoreLine = scoreLine + text;
        }
        textRenderer.drawText(g, GLoftLVNI.decodeString(1144) + " " + shotsLeft, 4, 4, Graphics.LEFT | Graphics.TOP, 0);
        // Hits are shown against 15, the same number as the starting shots.
        String hitsLine = GLoftLVNI.decodeString(1145) + "  " + hitCount + "/" + 15;
        textRenderer.drawText(g, hitsLine, 236, 4, Graphics.RIGHT | Graphics.TOP, 0);
        textRenderer.drawText(g, scoreLine, 120, 20, Graphics.HCENTER | Graphics.TOP, 0);

        // drop units that are dead or gone
        for (int slot = 0; slot < levelUnitPool.length; slot++) {
            int id = levelUnitPool[slot];
            if (id == 0) {
                continue;
            }
            Unit u = units[id];
            if (u.state[20] == 0) {
                removeSlot(slot);
            } else if (u.state[18] < 0) {
                removeSlot(slot);
            }
        }

        // The pool has 8 slots and spawnEnemy scans for a free one without a bound, so
        // currentEntities < 8 must hold before every call.
        if (shotsLeft > 0 && frameMillis >= nextSpawnTime && currentEntities < 8) {
            spawnEnemy();
        }

        // Sequence 25 is the firing animation started below. The shot only appears when it ends,
        // and no other input is read while it plays.
        if (player.sequenceId == 25) {

            if (player.isEnded()) {
                fireShot();
                player.setSequence(0);
            }
        } else if ((inputStates[1] > 0) || (inputStates[8] > 0) || (inputStates[4] > 0)) {
            // Keys 1, 8 and 4 share one direction; keys 3, 9 and 2 move the opposite way.
            playerUnit.moveActor(0, -721, 6, 0);
        } else if ((inputStates[3] > 0) || (inputStates[9] > 0) || (inputStates[2] > 0)) {
            playerUnit.moveActor(0, 721, 110, 1);
        } else if (advanceNow && shotCount < 3 && shotsLeft > 0) {
            player.transform &= ~1;
            player.setSequence(25);
            // Firing the last shot starts a 4000 ms grace period for the remaining enemies.
            shotsLeft--;
            if (shotsLeft == 0) {
                graceDeadline = System.currentTimeMillis() + 4000L;
            }
            GLoftLVNI.playEvent(27, 2);
        } else {
            player.transform &= ~1;
            player.setSequence(0);
        }
        int[] mapCoords = new int[2];

        for (int slot = 0; slot < shots.length; slot++) {
            SpriteNode shot = shots[slot];
            if (shot != null) {
                boolean hit = false;
                // Positions are in 1/256 pixels (read back with >> 8). With equal scale factors,
                // the 44 and 22 factors make dx twice dy.
                shot.x += (MapRenderer.isoXScale[0] * 85 * 44) >> 8;
                shot.y += (MapRenderer.isoXScale[1] * 85 * 22) >> 8;
                // A shot leaving the screen frees its slot and its count in shotCount.
                if (!shot.isOnScreen()) {
                    shots[slot] = null;
                    shotCount--;
                    continue;
                }
                for (int unitSlot = 0; unitSlot < levelUnitPool.length; unitSlot++) {
                    // 1 marks a unit already hit; it stays set until removeSlot frees the slot, so
                    // a unit scores only once.
                    if (hitMarks[unitSlot] == 1) {
                        continue;
                    }
                    int unitId = levelUnitPool[unitSlot];
                    Unit u = units[unitId];
                    if (unitId == 0) {
                        continue;
                    }
                    // Only units whose state[20] is 1 can be hit.
                    if (u.state[20] != 1) {
                        continue;
                    }
                    MapRenderer.toScreenCoords(u.position[0], u.position[1], mapCoords);
                    // The test point is the shot's x moved left by half its width and its y moved
                    // down by half its height.
                    int ax = (shot.x >> 8) - shot.getWidth() / 2;
                    int ay = (shot.y >> 8) + shot.getHeight() / 2;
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
                    if (u.stats[54] == 65) {
                        score = 0;

                        u.setAnim(20, 1, 0);
                        u.setAnimFrame(41);
                        enterLevelAt(151, 96);

                        roundOver = true;

                    } else {

                        // stats[0] of 0 scores 8 and 1 scores 5. Other values score nothing and do
                        // not count as hits.
                        if (u.stats[0] == 0) {
                            score += 8;
                            hitCount++;
                        } else if (u.stats[0] == 1) {
                            score += 5;
                            hitCount++;
                        }

                        if (sprites[u.state[5]].sequenceId == 4) {
                            u.setAnimFrame(101);
                        } else {
                            u.setAnimFrame(102);
                        }

                    }
                    GLoftLVNI.playEffect(26);
                    hitMarks[unitSlot] = 1;
                }
                // A shot that hit anything is consumed; otherwise it animates and draws.
                if (hit) {
                    shots[slot] = null;
                    shotCount--;
                } else {

                    shot.advanceFrame();
                    shot.render(g);

                }
            }
        }

        // With no shots left, the round ends when every enemy is gone or the grace deadline has
        // passed. The score message is queued only for a positive score.
        if (shotsLeft == 0) {
            if (currentEntities == 0 || System.currentTimeMillis() > graceDeadline) {
                if (score > 0) {
                    Unit.addMessage("!" + GLoftLVNI.decodeString(1142) + score + GLoftLVNI.decodeString(1143));
                    Unit.startScene(-1, -1, 91);
                }
                roundOver = true;
            }
        }

        // Pause: remember the current substate, switch to 32 with its list to be built anew and set
        // clearKeysOnResume so keys are cleared on return. This block is repeated in
        // updateBossPhase, renderTimedRound and renderTimerRound, and the copies must stay alike.
        if (inputStates[14] < 0) {
            returnState = levelTimer;
            levelTimer = 32;
            lifeCounters[0] = 0;
            frameCounter = -1;
            clearKeysOnResume = true;
            if (GLoftLVNI.isPlaying(0, GLoftLVNI.getLastSoundId())) {
                pausedMusic = GLoftLVNI.getLastSoundId();
            }
            GLoftLVNI.releaseAll();
            resumeFlag = true;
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
        if (shotsLeft == 0) {

            return;
        }
        // Frees at most one dead unit per call because of the break.
        for (int slot = 0; slot < levelUnitPool.length; slot++) {
            int id = levelUnitPool[slot];
            if (id == 0) {
                continue;
            }
            Unit u = units[id];
            if (u.state[20] == 0 || u.state[18] < 0) {
                removeSlot(slot);
                break;
            }
        }
        int i = GLoftLVNI.randomRange(0, spawnList.length);
        // keep type 65 from spawning again during the cooldown
        if (forbiddenCooldown > 0) {
            while (MapRenderer.unitTable[spawnList[i]][5] == 65) {
                i = GLoftLVNI.randomRange(0, spawnList.length);
            }
            --forbiddenCooldown;

        }
        if (MapRenderer.unitTable[spawnList[i]][5] == 65) {
            forbiddenCooldown = 5;
        }
        int slot;
        // A free slot exists because callers keep currentEntities below 8; the pool is empty when
        // initShootingRound calls this.
        for (slot = 0; levelUnitPool[slot] != 0; slot++) {
        }
        int newUnit = MapRenderer.spawnUnit(spawnList[i], false);
        Unit u = units[newUnit];
        u.buildImagesSimple(u.state[0], newUnit, true);
        levelUnitPool[slot] = newUnit;
        ++currentEntities;
        // The next spawn comes 2500 to 5000 ms later.
        nextSpawnTime = frameMillis + GLoftLVNI.randomRange(2500, 5000);
    }

    private static void fireShot() {
        SpriteNode player = sprites[0];

        int slot;
        // A null slot always exists. Firing needs shotCount < 3, and only one shot is created per
        // firing animation.
        for (slot = 0; shots[slot] != null; slot++) {
        }
        shots[slot] = new SpriteNode(animations[1], (player.x >> 8) + 41, (player.y >> 8) - 30, null);
        shots[slot].setSequence(83);
        ++shotCount;
    }

    private static void resetLevelState() {
        levelActive = false;

        // Must run before levelUnitPool and hitMarks are nulled, because removeSlot uses both.
        clearAllSlots();
        spawnList = null;
        levelUnitPool = null;
        hitMarks = null;

        units[0].activate(savedMode);
        units[0].stats[8] = savedAttr8;
        units[0].stats[13] = savedAttr13;
        // Matches loadTemplates(false) in initShootingRound.
        Unit.loadTemplates(true);
        System.arraycopy(savedUnitBuffer, 0, Unit.buffer, 0, Unit.buffer.length);
        savedUnitBuffer = null;
    }

    /**
     * Id 0 marks an empty slot, since units[0] is the player. The sprite index is read from the
     * unit before the unit entry is nulled. The slot's hit flag and the live count are reset with
     * it.
     */
    private static void removeSlot(int slot) {
        if (levelUnitPool[slot] != 0) {
            sprites[units[levelUnitPool[slot]].state[5]] = null;
            units[levelUnitPool[slot]] = null;
            levelUnitPool[slot] = 0;
            hitMarks[slot] = 0;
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
        pendingPhaseState = 0;
        if (returnPage != -1) {
            enterScreen(returnPage);
            returnPage = -1;
        }
    }

    private static void setupBossPhase() {
        // The value is used both as a stats[13] type and, in updateBossPhase, as an index into
        // units.
        bossTypeId = 2 + units[0].stats[0];
        pendingPhaseState = 92;
        levelActive = true;
        for (int i = 0; i < units.length; i++) {
            if (units[i] == null) {
                continue;
            }
            if (units[i].state[13] == 56) {
                units[i].speed = 40;
            } else if (units[i].state[13] == bossTypeId) {
                units[i].speed = 100;
            }
        }
    }

    private static void updateBossPhase() {
        if (clearKeysOnResume) {
            clearKeysOnResume = false;
            clearKeyStates();
        }

        handleMovementKeys();

        for (int i = 0; i < units.length; i++) {
            if (units[i] == null || units[i].state[13] != 56) {
                continue;
            }
            // Fires event 30 every frame, once per type-56 unit touching the player or
            // units[bossTypeId].
            boolean col = units[i].isWithin(units[0]) ||
                    units[i].isWithin(units[bossTypeId]);
            if (col) {
                enterLevel(30);
            }
        }

        Unit playerUnit = units[0];
        Unit.timer += frameDelta;

        updateIdleAnimation();
        if (MapRenderer.handleTapOnCell(playerUnit.position[0], playerUnit.position[1])) {
            handleCommand(1, MapRenderer.lastHitUnit);
            // Reset so the same tap is not handled twice.
            MapRenderer.lastHitUnit = -1;
        }

        if (inputStates[14] < 0) {
            returnState = levelTimer;
            levelTimer = 32;
            lifeCounters[0] = 0;
            frameCounter = -1;
            clearKeysOnResume = true;
            if (GLoftLVNI.isPlaying(0, GLoftLVNI.getLastSoundId())) {
                pausedMusic = GLoftLVNI.getLastSoundId();
            }
            GLoftLVNI.releaseAll();
            resumeFlag = true;
        }
    }

    private static void startTimedRound() {
        pendingPhaseState = 93;
        // 30000 ms countdown, shown in whole seconds.
        roundTimeLeft = 30000;
        targetFound = false;
        chooseTargetType();
        levelActive = true;
        sprites[0].setSequence(2);
    }

    private static void renderTimedRound(Graphics g) {
        if (clearKeysOnResume) {
            clearKeysOnResume = false;
            clearKeyStates();
        }
        // Set when the success animation finished on an earlier frame.
        if (targetFound) {
            levelActive = false;
            applyFirstSlot();
            return;
        }

        roundTimeLeft -= frameDelta;
        // Time out, but this frame is still drawn. From -1 to -999 the display still reads 0
        // because of integer division.
        if (roundTimeLeft < 0) {
            levelActive = false;
            applySecondSlot();
        }

        g.setClip(0, 0, 240, 320);

        g.setColor(0);
        g.fillRect(0, 0, 240, 38);
        textRenderer.drawText(g, GLoftLVNI.decodeString(1140) + roundTimeLeft / 1000, 120, 20, Graphics.HCENTER | Graphics.TOP, 0);
        SpriteNode player = sprites[0];
        Unit playerUnit = units[0];
        // Animation chain: 109 ends in 44 on the chosen target or in 41 elsewhere; 41 returns to
        // 2; 44 ends the round.
        if (player.sequenceId == 109) {
            GLoftLVNI.playEffect(25);
            if (player.isEnded()) {
                if (isOnTargetedEntity(playerUnit)) {
                    player.setSequence(44);
                } else {
                    player.setSequence(41);
                }
            }
        } else if (player.sequenceId == 41) {
            if (player.isEnded()) {
                player.setSequence(2);
            }
        } else if (player.sequenceId == 44) {
            if (player.isEnded()) {
                Unit.addMessage("!" + GLoftLVNI.decodeString(1141));
                Unit.startScene(-1, -1, 93);
                targetFound = true;
            }
        } else {
            handleMovementKeys();
            Unit.timer += frameDelta;

            updateIdleAnimation();
            int nearbyType = -1;
            // The arrow is drawn only on a cell holding a type-54 entry. Confirming there starts
            // 109 and sets that actor's sequence to 1.
            if ((nearbyType = findNearbyTargetType(playerUnit)) != -1) {
                MapRenderer.drawPopup(g, player, false, true, false, playerUnit);
            }

            if (nearbyType != -1 && advanceNow) {
                player.setSequence(109);
                int actor = -1;
                if ((actor = MapRenderer.findTileOfActor(playerUnit, 54)) != -1) {
                    MapRenderer.actors[actor].setSequence(1);
                }
            }
        }

        if (inputStates[14] < 0) {
            returnState = levelTimer;
            levelTimer = 32;
            lifeCounters[0] = 0;
            frameCounter = -1;
            clearKeysOnResume = true;
            if (GLoftLVNI.isPlaying(0, GLoftLVNI.getLastSoundId())) {
                pausedMusic = GLoftLVNI.getLastSoundId();
            }
            GLoftLVNI.releaseAll();
            resumeFlag = true;
        }
    }

    private static void chooseTargetType() {
        int[] candidates = new int[256];
        int count = 0;
        for (int i = 0; i < 256; i++) {
            candidates[i] = -1;
        }

        // Collects at most 256 unitTable indices whose column 0 is 54 and picks one. The result is
        // compared with findNearbyTargetType, which also returns a unitTable index.
        for (int event = MapRenderer.firstEvent; event <= MapRenderer.lastEvent; event++) {
            if (count >= 256) {
                break;
            }
            if (MapRenderer.unitTable[event][0] != 54) {
                continue;
            }
            candidates[count++] = event;
        }
        targetEntityType = candidates[GLoftLVNI.randomRange(0, count)];
    }

    private static int findNearbyTargetType(Unit unit) {
        int cell = MapRenderer.getTile(unit.position[0], unit.position[1]);
        // Low two bits of 2 mark a cell with a slot list. Bits 2..10 give the list, 4 byte slots
        // each. For tile 26, the list is 6 and the slots are 24..27.
        if (MapRenderer.scriptFlags[31] == 0 && (cell & 3) == 2) {
            int list = (cell & 0x7FC) >> 2;
            for (int slot = 0; slot < 4; slot++) {
                byte entry = MapRenderer.cellSlots[list * 4 + slot];
                if (entry == -1) {
                    continue;
                }
                // Masks the signed byte to an index 0..255; -1 marks an empty slot.
                int type = entry & 0xFF;
                if (MapRenderer.unitTable[type][0] == 54) {
                    return type;
                }
            }
        }
        return -1;
    }

    private static boolean isOnTargetedEntity(Unit unit) {
        if (findNearbyTargetType(unit) == targetEntityType) {
            return true;
        }
        return false;
    }

    private static void startTimedTrial() {
        Unit u = units[0];
        pendingPhaseState = 95;
        // 60000 ms limit. The current cell is the point the player is put back on.
        trialTimeLeft = 60000L;
        returnX = u.position[0];
        returnY = u.position[1];
        target = -1;
        levelActive = true;
        _px = 0L;
    }

    // Script opcode 130 command 1: the script hands play back to the shooting round, in phase 96.
    private static void resumeShootingRound() {
        pendingPhaseState = 96;
    }

    // Phase 96: the shooting round entered from a script (command 1, or the end of script 151 after
    // the forbidden target). With the round ended (roundOver), this frame tears it down.
    private static void renderResumedShootingRound() {
        renderShootingRound(canvasGraphics);
    }

    private static void renderTimerRound(Graphics g) {
        if (clearKeysOnResume) {
            clearKeysOnResume = false;
            clearKeyStates();
        }
        SpriteNode player = sprites[0];
        Unit playerUnit = units[0];
        int sequence = player.sequenceId;

        trialTimeLeft -= frameDelta;

        // While _px runs, the priority flag set below stays on. Once it expires, the flag and
        // Unit.bonus are reset every frame.
        if (_px > 0L) {
            _px -= frameDelta;
        } else {
            Unit.setPriority(false, 109);

            Unit.bonus = 0;

        }
        g.setClip(0, 0, 240, 320);
        g.setColor(0);
        g.fillRect(0, 0, 240, 38);
        textRenderer.drawText(g, GLoftLVNI.decodeString(1140) + trialTimeLeft / 1000L, 120, 20, Graphics.HCENTER | Graphics.TOP, 0);
        if (trialTimeLeft < 0L) {
            levelActive = false;
            enterLevel(14);
            return;
        }

        // When the touched actor's animation ends, the player returns to the last recorded cell.
        // The first time, a 5000 ms timer starts; if it is still running, 3000 ms is added.
        if (sequence == 107) {
            if (target == -1 || MapRenderer.actors[target].isEnded()) {
                playerUnit.moveTo(returnX, returnY);
                player.setSequence(0);
                if (target != -1) {
                    MapRenderer.actors[target].setSequence(0);
                }
                target = -1;
                if (_px <= 0L) {
                    _px = 5000L;
                    Unit.setPriority(true, 109);

                } else {
                    _px += 3000L;
                }
            }
        } else {
            handleMovementKeys();
            Unit.timer += frameDelta;
            updateIdleAnimation();
            int actor = -1;
            if ((actor = MapRenderer.findTileOfActor(playerUnit, 87)) != -1) {
                MapRenderer.actors[actor].setSequence(1);
                GLoftLVNI.playEffect(23);
                player.setSequence(107);
                target = actor;
            } else {
                // Only positions reached without touching a type-87 actor become the return point.
                returnX = playerUnit.position[0];
                returnY = playerUnit.position[1];
                MapRenderer.pickTarget(playerUnit.position[0], playerUnit.position[1]);
            }
            // Pausing is only checked outside the 107 animation.
            if (inputStates[14] < 0) {
                returnState = levelTimer;
                levelTimer = 32;
                lifeCounters[0] = 0;
                frameCounter = -1;
                clearKeysOnResume = true;
                if (GLoftLVNI.isPlaying(0, GLoftLVNI.getLastSoundId())) {
                    pausedMusic = GLoftLVNI.getLastSoundId();
                }
                GLoftLVNI.releaseAll();
                resumeFlag = true;
            }

        }
    }

    static boolean isCooldownActive() {
        // True only in substate 95 while the _px timer runs.
        if (levelTimer == 95 && _px > 0L) {
            return true;
        }
        return false;
    }

    // Ends the running script when play leaves it (travel, or a mini-game a script starts): its
    // entries let go of their units and sprites.
    private static void endScript() {
        for (int i = 0; i < entryCount; ++i) {
            resetEntry(unitBase + i);
        }
        gameActionKey = false;
        currentLevel = -1;
    }

    private static void enterScreen(int page) {
        if (gameActionKey) {
            endScript();
        }
        currentPage = page;
        transitionTime = 0;
        levelTimer = 22;
        saveOnExit = true;
        clearBottomStrip = true;
        pendingPhaseState = -1;
        screenState = 7;
        followUnit = false;
    }

    private static boolean updateMenu(int bundle, int step) {
        canvasGraphics.setClip(0, 0, 240, 320);
        if (step == 1) {
            if (screenState == 5) {
                canvasGraphics.drawImage(backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
            }
            // First call (step 1) builds the list. For bundle 21, labels are 21 and 22 and the
            // cells are 23, 24 and 40.
            initMenuList(2, 0, true);
            lifeCounters[2] = bundle + 0;
            lifeCounters[3] = bundle + 1;
            for (int i = 0; i < 2; i++) {
                historyX[i] = bundle + i + 2;
            }
            historyX[2] = bundle + 19;
            lifeCounters[5] = -1;
        }
        int cursorIndex = lifeCounters[0];
        if (step != 1) {
            // Acts on advanceNow, or on key 14 in substate 72. In 72, key 13 leaves the menu. A
            // true result means leave the menu.
            if (!advanceNow && (levelTimer != 72 || inputStates[14] >= 0)) {
                if (levelTimer == 72 && inputStates[13] < 0) {
                    return true;
                }
            } else {
                if (screenState == 21) {
                    canvasGraphics.drawImage(backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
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
                            panelOffset = (byte) -panelImage.getHeight();
                            // Forces panelStep to zero or below: 12 becomes -12, and -5 stays -5.
                            panelStep = (byte) (panelStep > 0 ? -panelStep : panelStep);
                            drawPanel(canvasGraphics);
                        }
                    }
                } else if (cursorIndex == 1) {
                    // Toggles between 0 and 1; turning it on vibrates for 1000.
                    vibrateState = (vibrateState + 1) % 2;
                    if (vibrateState == 1) {
                        vibrate(1000);
                    }
                } else if (cursorIndex == 2) {
                    // In substate 72, or with a single language, this entry leaves the menu
                    // instead of cycling.
                    if (levelTimer == 72 || GLoftLVNI.resourceNames.length <= 1) {
                        return true;
                    }
                    GLoftLVNI.langIndex = (GLoftLVNI.langIndex + 1)
                            % GLoftLVNI.resourceNames.length;
                } else if (cursorIndex == 3) {
                    // Loads the strings only when the language differs from the one in effect when
                    // the menu opened.
                    if (levelTimer != 72 && GLoftLVNI.startLangIndex != GLoftLVNI.langIndex) {
                        applyLanguage();
                    }
                    return true;
                }
            }
        }

        int onOff = 7; // off
        if (GLoftLVNI.soundEnabled) {
            onOff = 6; // on
        }

        menuLabels[0] = ": " + GLoftLVNI.decodeString(bundle + onOff);

        onOff = 7; // off
        if (vibrateState == 1) {
            onOff = 6; // on
        }
        menuLabels[1] = ": " + GLoftLVNI.decodeString(bundle + onOff);

        // The language value is shown only outside substates 32 and 72 and when there is more than
        // one language.
        if (levelTimer != 32 && levelTimer != 72 && GLoftLVNI.resourceNames.length > 1) {
            menuLabels[3] = ": " + GLoftLVNI.decodeString(GLoftLVNI.languageNameIds[GLoftLVNI.langIndex]);
        }

        if ((step == 1 || resumeFlag) && backgroundImage != null && screenState == 21) {
            canvasGraphics.drawImage(backgroundImage, 120, 160, Graphics.HCENTER | Graphics.VCENTER);
        }

        // Input is handled first, then the list is drawn, then the panel goes on top.
        handleMenuInput(false);
        drawMenuList(canvasGraphics, false, false);
        if (screenState == 21 && GLoftLVNI.soundEnabled) {
            drawPanel(canvasGraphics);
        }

        return false;
    }

    private static void applyLanguage() {
        // Strings for the new language are loaded before it is recorded as the starting language,
        // so the menu does not load it again until it changes.
        GLoftLVNI.loadStrings(2);
        GLoftLVNI.closeResource();
        GLoftLVNI.startLangIndex = GLoftLVNI.langIndex;
    }
}
