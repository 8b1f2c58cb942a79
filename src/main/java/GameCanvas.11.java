import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable {

    // -------------------------------------------------------------------------
    // Static fields
    // -------------------------------------------------------------------------

    static boolean resumeFlag;
    static boolean paused;
    static int[] bubbleState = new int[9];
    static SpriteNode[] sprites;
    static Sprite[][] animTables;
    static Unit[] players;
    static boolean active;
    static int lastLevel;
    static int state;
    static int lastScreen = -1;
    static int mode = -1;
    static int currentPage = 0;
    static int levelTimer;
    static String[] menuLabels = new String[16];
    static int[] lifeCounters = new int[6];
    static int credits;
    static int pendingScore;
    static int bonusPoints;
    static int offsetX;
    static int offsetY;
    static Graphics canvasGraphics;
    static byte[] keyStates;
    static long frameDelta;
    public static int lastSelection;
    static boolean levelActive;
    static boolean needsInit;
    public static final int[] gradeThresholds;
    public static final int[] gradeScores;
    public static final int[] laneKeys;
    static Sprite[] tileSheets;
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
    static int levelIndex;
    static short[] levelData;
    static int dataPos;
    static int ghostPos;
    static Sprite[] overlays;
    static SpriteNode[] effectSprites;
    static boolean[] keyHeld;
    static int songPosition;
    static boolean holdActive;
    static boolean missPending;
    static final int[] hitWindows;
    static boolean failing;
    static int livesLeft;
    static int scoreGain;
    static int noteCount;
    static int scoreTotal;
    static int maxScore;
    static boolean introPlaying;
    static int[] savedSpriteStates;
    static boolean comboPending;
    static boolean resetPending;
    static int idleTicks;
    static int levelBase;
    static int bonusPoints2;
    static int phase;
    static boolean fastMode;
    static int lastDataPos;
    static int[] noteStates;
    static int menuItem;
    static boolean isLevelEnded;

    // -------------------------------------------------------------------------
    // Private methods
    // -------------------------------------------------------------------------

    private static void renderTrack(Graphics graphics) {
        if (isLevelEnded) {
            state = 5;
            clearLevel();
            Unit.setLayerVisible(false, 78);
            return;
        }
        if (needsInit) {
            needsInit = false;
            clearKeyStates();
        }
        int count = 0;
        int offset = 0;
        int index = 1;
        while (index < sprites.length) {
            if (sprites[index] != null) {
                sprites[index].advanceFrame();
            }
            index++;
        }
        for (int lane = 0; lane < 3; lane++) {
            if (keyStates[laneKeys[lane]] == 1) {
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
                headSprites[lane].playSequence(Math.min(0 + grade, 2), true);
            } else if (keyStates[laneKeys[lane]] < 0) {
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
                        headSprites[lane].playSequence(Math.min(0 + releaseGrade, 2), true);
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
                        tailSprites[lane].playSequence(1, true);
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
            if (keyStates[laneKeys[lane]] > 0) {
                bodySprites[lane].advanceFrame();
                bodySprites[lane].render(graphics);
            }
            tileSheets[0].drawAllParts(graphics, 5 + lane, laneX, 38, 0, 0, 0);
            if (noteIndices[lane] < noteTimings[lane].length) {
                int note = noteIndices[lane];
                while (true) {
                    int timeToNote = noteTimings[lane][note] - currentTime;
                    // 4500 time units of lookahead span trackHeight pixels. Example: with
                    // trackHeight 200, a note 2250 ahead gives distance 100 and is drawn at y 138;
                    // notes already past are clamped to the bottom line.
                    int distance = trackHeight * timeToNote / 4500;
                    int noteY = 38 + trackHeight - Math.max(distance, 0);
                    tileSheets[0].drawAllParts(graphics, 8 + lane, laneX, noteY, 0, 0, 0);
                    int holdTime = noteTimings[lane][note + 1] - noteTimings[lane][note];
                    int holdLength = trackHeight * holdTime / 4500;
                    if (holdLength > 0) {
                        int holdBottom = noteY - noteGap;
                        // The hold body runs from holdLength above the note down to noteGap above
                        // it, clipped so it never enters the header above y 38.
                        int holdTop = 38 + trackHeight - distance + noteGap - holdLength;
                        int clipTop = Math.max(38, holdTop);
                        graphics.setClip(0, clipTop, 240, holdBottom - clipTop);
                        tileSheets[0].drawAllParts(graphics, 14 + lane, laneX, holdTop, 0, 0, 0);
                        int tickTop = Math.max(38, holdTop + holdOffset);
                        graphics.setClip(0, tickTop, 240, holdBottom - tickTop);
                        for (int tickY = tickTop; tickY < holdBottom; tickY += tickStep) {
                            tileSheets[0].drawAllParts(graphics, 11 + lane, laneX, tickY, 0, 0, 0);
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
        tileSheets[0].drawAllParts(graphics, 0, 120, 244, 0, 0, 0);
        tileSheets[0].drawAllParts(graphics, 1, 120 + meter, 244, 0, 0, 0);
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
                Unit.setMessage(new StringBuffer().append("!").append(GLoftLVNI.decodeString(1142)).append(reward).append(GLoftLVNI.decodeString(1143))
                        .toString());
                Unit.openMessage(-1, -1, 90);
                players[0].addStat(42, reward);
            }
            // Set after the reward, so the next call tears the level down instead of drawing it.
            isLevelEnded = true;
        }
        if (keyStates[14] < 0) {
            lastScreen = lastLevel;
            lastLevel = 32;
            lifeCounters[0] = 0;
            needsInit = true;
            if (GLoftLVNI.isPlaying(0, GLoftLVNI.getLastKeyCode())) {
                lastSelection = GLoftLVNI.getLastKeyCode();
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
        // An imageId of -1 marks an idle effect. The frame is drawn before advancing, so the last
        // frame still shows once before the effect is cleared.
        if (effect.imageId != -1) {
            effect.render(canvasGraphics);
            effect.advanceFrame();
            if (effect.isEnded()) {
                effect.imageId = -1;
            }
        }
    }

    private static void clearLevel() {
        levelActive = false;
        tileSheets = null;
        headSprites = null;
        bodySprites = null;
        tailSprites = null;
        noteIndices = null;
        skipFlags = null;
        hitFlags = null;
        // A screen requested during play is entered once here, and the request is then cleared.
        if (menuItem != -1) {
            enterScreen(menuItem);
            menuItem = -1;
            return;
        }
    }

    private static void startLevel(int levelNo, boolean fresh, int tier) {
        if (fresh) {
            bonusPoints2 = 0;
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
                    savedSpriteStates[index] = sprites[index].imageId;
                    sprites[index].setSequence(27);
                }
                index++;
            }
            GLoftLVNI.playEvent(20, 1);
        }
        idleTicks = 5;
        resetPending = false;
        comboPending = false;
        GLoftLVNI.openResource("/25");
        short[] levelTable = GLoftLVNI.readShortArray(36);
        // Each levelTable entry owns four consecutive data sets; tier 4 selects the first and tier
        // 1 the last. Example: entry 5 at tier 3 gives 5 * 4 + 1 = 21.
        levelBase = levelTable[players[0].stats[26]] * 4 + (4 - tier);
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
        loadLayer(14, overlays, 0, true, true, -1, true);
        loadLayer(16, overlays, 1, true, true, -1, true);
        GLoftLVNI.closeResource();
        holdActive = false;
        missPending = false;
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
        state = 94;
        Unit.setLayerVisible(true, 78);
        // Restricts drawing to the play band under the 38-pixel header; exitLevel restores the
        // full 240x320 clip.
        canvasGraphics.setClip(0, 38, 240, 240);
    }

    private static void updateGame(Graphics graphics) {
        if (phase == 0) {
            if (needsInit) {
                needsInit = false;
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
            if (anyHeld == 0 && !failing && !resetPending && sprites[0].isEnded() && sprites[0].imageId != 28) {
                resetPending = true;
                sprites[0].setSequence(28);
            } else if (!failing) {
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
                int pressCount = 0;
                SpriteNode feedback = effectSprites[6];
                int pressGrade = -1;
                int releaseGrade = -1;
                // In a failing round input is ignored and every note is graded 0, but nothing is
                // scored because scoring requires !failing.
                if (failing) {
                    pressGrade = 0;
                    releaseGrade = 0;
                    sprites[0].setSequence(28);
                } else if (dataPos < levelData.length) {
                    // Key slot order used by the key field of levelData: slot 0 reads
                    // keyStates[3], 1 reads [5], 2 reads [4], 3 reads [2] and 4 reads [1].
                    int[] keys = new int[]{keyStates[3], keyStates[5], keyStates[4], keyStates[2], keyStates[1]};
                    for (int key = 0; key < 5; key++) {
                        lastDataPos = dataPos;
                        int note = dataPos / 3;
                        if (!comboPending && noteStates[note] == 1 && !keyHeld[key] && key == levelData[dataPos + 1]) {
                            comboPending = true;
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
                                case 0 -> animation = 27;
                                case 2 -> animation = 29;
                                case 3 -> animation = 27;
                                default -> animation = 28;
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
                        } else if (keys[key] <= 0 && keyHeld[key] && !missPending
                                && dataPos + 2 < levelData.length
                                && levelData[dataPos + 2] - levelData[dataPos] >= 2000) {
                            // Release grading applies only to holds of at least 2000 between start
                            // and end, and missPending keeps it to one grade per note.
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
                            feedback.imageId = -1;
                            if (releaseGrade <= 2) {
                                if (releaseGrade == 0) {
                                    feedback.setSequence(0);
                                } else {
                                    feedback.setSequence(1);
                                }
                                if (fastMode) {
                                    bonusPoints2 += 4;
                                }
                            } else {
                                feedback.setSequence(2);
                            }
                            missPending = true;
                        }
                        // Updated last so the next pass can tell a fresh press (down now, not held
                        // before) from a key that is still held.
                        keyHeld[key] = keys[key] > 0;
                    }
                }
                // A pressed note expires at its end time; an unpressed one gets 2 more units and
                // is then counted as a miss with pressGrade 4.
                if (dataPos < levelData.length && (holdActive && songPosition > levelData[dataPos + 2] || !holdActive && songPosition > levelData[dataPos + 2] + 2)) {
                    int skipped = 0;
                    if (!holdActive) {
                        pressGrade = 4;
                        feedback.x = 28416;
                    }
                    if (!missPending) {
                        releaseGrade = 4;
                    }
                    holdActive = false;
                    missPending = false;
                    dataPos += 3;
                }
                // ghostPos advances at most one triple per pass, keeping 5000 ahead of the song
                // position.
                if (ghostPos < levelData.length && songPosition >= levelData[ghostPos] - 5000) {
                    ghostPos += 3;
                }
                // The combined test comes down to pressGrade >= 0 && !failing. Scores are 100 for
                // grade 0, 85 for grades 1 and 2, and 0 otherwise; maxScore grows by noteCount *
                // 100 per player round, so the final percentage is measured against all-perfect
                // presses.
                if ((pressGrade >= 0 || releaseGrade >= 0) && pressGrade >= 0 && !failing) {
                    feedback.imageId = -1;
                    comboPending = false;
                    switch (pressGrade) {
                        case 0 -> {
                            feedback.setSequence(0);
                            scoreGain = 100;
                            if (fastMode) {
                                bonusPoints2 += 8;
                            }
                        }
                        case 1, 2 -> {
                            feedback.setSequence(1);
                            scoreGain = 85;
                            if (fastMode) {
                                bonusPoints2 += 6;
                            }
                        }
                        default -> {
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
                        // During a failing round, markers at or past their start are drawn in the
                        // played style.
                        if (songPosition >= start && failing) {
                            if (!resetPending && songPosition <= end) {
                                switch (levelData[startIndex + 1]) {
                                    case 0 -> {
                                        if (idleTicks >= 5) {
                                            idleTicks = 0;
                                        }
                                    }
                                    case 1 -> {
                                        if (idleTicks >= 5) {
                                            idleTicks = 0;
                                        }
                                    }
                                    case 2 -> {
                                        if (idleTicks >= 5) {
                                            idleTicks = 0;
                                        }
                                    }
                                    case 3 -> {
                                        if (idleTicks >= 5) {
                                            idleTicks = 0;
                                        }
                                    }
                                    case 4 -> {
                                        if (idleTicks >= 5) {
                                            idleTicks = 0;
                                        }
                                    }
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
                            if (!failing && noteStates[note] == 2) {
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
                if (failing) {
                    cursor.setSequence(28);
                } else {
                    cursor.setSequence(29);
                }
                cursor.x = 20 + songPosition / 80 << 8;
                cursor.y = 65280;
                cursor.render(graphics);
                // Feedback is shown while its x is above 0 and hidden by zeroing x when its
                // sequence ends.
                if (feedback.x > 0 && !failing) {
                    feedback.render(graphics);
                    if (feedback.isEnded()) {
                        feedback.x = 0;
                    } else {
                        feedback.advanceFrame();
                    }
                }
                // The song clock runs at four times frameDelta; hitWindows, the level times and
                // the 20000 cap are all in these units.
                songPosition += (int) ((frameDelta & ~0L) * 4L);
                for (int index = 1; index < sprites.length; index++) {
                    if (sprites[index] != null) {
                        sprites[index].advanceFrame();
                    }
                }
                // Once dataPos has passed the last triple, levelData[dataPos - 1] is the last
                // note's end time; the round ends 3000 after it, or at 20000 regardless.
                if (songPosition > 20000
                        || dataPos >= levelData.length && dataPos - 1 <= levelData.length && songPosition >= levelData[dataPos - 1] + 3000) {
                    if (!failing) {
                        maxScore += noteCount * 100;
                    }
                    // After a player round with lives left, a failing round plays the next tier's
                    // data with livesLeft lowered; when it ends, the same tier is loaded again
                    // with the intro for the player. The session ends after the round played at
                    // livesLeft 1.
                    if (failing) {
                        failing = false;
                        introPlaying = true;
                        levelIndex++;
                        startLevel(levelIndex, false, livesLeft);
                    } else if (livesLeft > 1) {
                        failing = true;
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
                        Unit.setLayerVisible(false, 78);
                        state = 5;
                        int percent = 100 * scoreTotal / maxScore;
                        if (percent >= 80) {
                            Unit.showPopup(26, 10, 24, 25, -1, -1);
                            releaseLeft();
                        } else if (percent >= 50) {
                            Unit.showPopup(26, 8, 24, 25, -1, -1);
                            releaseLeft();
                        } else if (percent >= 20) {
                            Unit.showPopup(26, 5, 24, 25, -1, -1);
                            releaseLeft();
                        } else {
                            Unit.showPopup(26, -1, 24, 25, -1, -1);
                            releaseRight();
                        }
                        phase = 1;
                        lastScreen = lastLevel;
                    }
                }
                // A release of key slot 14 leaves for screen 32 and remembers the current one in
                // lastScreen.
                if (keyStates[14] < 0) {
                    lastScreen = lastLevel;
                    lastLevel = 32;
                    lifeCounters[0] = 0;
                    needsInit = true;
                    if (GLoftLVNI.isPlaying(0, GLoftLVNI.getLastKeyCode())) {
                        lastSelection = GLoftLVNI.getLastKeyCode();
                    }
                    resumeFlag = true;
                    GLoftLVNI.releaseAll();
                    return;
                }
            }
        } else if (phase == 1) {
            // Phase 1 runs once and shows the fast-mode bonus; phase 2 then tears the level down
            // on the next pass.
            if (bonusPoints2 != 0) {
                Unit.setMessage(new StringBuffer().append("!").append(GLoftLVNI.decodeString(1142)).append(bonusPoints2).append(GLoftLVNI.decodeString(1143))
                        .toString());
                Unit.openMessage(-1, -1, 94);
                players[0].addStat(42, bonusPoints2);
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
        if (menuItem != -1) {
            enterScreen(menuItem);
            menuItem = -1;
            return;
        }
        state = 0;

    }
}
