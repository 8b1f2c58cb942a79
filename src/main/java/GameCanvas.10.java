import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable {
    static byte[] rawData;
    static boolean statusFlag;
    static SpriteNode[] sprites;
    static Sprite[] actorAnimations;
    static Sprite[][] animationSets;
    static Unit[] units;
    static String currentText;
    static Sprite[] animations;
    static SpriteNode[] extraNodes;
    static boolean modeFlag;
    static int gameState;
    static int screenMode = 0;
    static int currentLevel = 0;
    static boolean defaultOn = true;
    static int stepCount;
    static Sprite textRenderer;
    static int[] paramTable = new int[16];
    static int[] auxValues = new int[6];
    static boolean optionFlag;
    static String dialogText;
    public static String infoText;
    static int firstValue;
    static int secondValue;
    static int thirdValue;
    static int fourthValue;
    static int fifthValue;
    static int sixthValue;
    static int seventhValue;
    static int eighthValue;
    static int ninthValue;
    static int tenthValue;
    static int eleventhValue;
    static int twelfthValue;
    static int thirteenthValue;
    static int branchVar;
    static int gridY;
    static int focusIndex;
    static int cursorX2;
    static int anim;
    static byte[] inputStates;
    static long frameDelta;
    static boolean exitRequested;
    private static int menuStage;
    private static int coinsEarned;
    private static int goalScore;
    static boolean levelActive;
    public static SpriteNode animator;
    public static byte[][] pageBuffers;
    private static byte[] priceData;
    private static byte[] bottomBuffer;
    public static int leftPage;
    public static int rightPage;
    private static byte[] topBuffer;
    private static byte[] midBuffer;
    private static byte[] lowBuffer;
    private static byte[] selectedPage;
    private static boolean leftFirst;
    private static Unit targetUnit;
    private static SpriteNode targetSprite;
    private static int savedSpriteA;
    private static int trackIndex;
    private static boolean clickReady;
    private static long nextSoundTime;
    private static byte soundCount;
    private static boolean allChosen;
    private static int playerPoints;
    private static int dealerPoints;
    private static int betMultiplier;
    private static int minBet;
    private static int targetPointsOrLevel;
    private static String headerText;
    private static String subHeaderText;
    private static Unit opponent;
    private static boolean createdUnit;
    private static boolean allowDouble;
    private static byte betMode;
    private static boolean atTarget;
    private static short highLimit;
    private static short lowLimit;
    private static byte menuStep;
    private static int savedFlags;
    private static int messageId;
    public static final int[] trackIds;
    static Sprite[] menuLayers;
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
    static boolean isLevelEnded;

    private static void resolveRound() {
        int randomChance;
        if (exitRequested || inputStates[5] < 0 || inputStates[14] != 0) {
            GLoftLVNI.playEffect(24);
            if (!dealCard(priceData, pageBuffers[leftPage])) {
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
                    if (!dealCard(priceData, pageBuffers[leftPage])) {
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
        int dealerTotal = handValue(bottomBuffer);
        int playerTotal = handValue(priceData);
        if (playerTotal > 21 || dealerTotal >= 17 && dealerTotal > playerTotal) {
            settleRound();
        } else {
            GLoftLVNI.playEffect(24);
            if (!dealCard(bottomBuffer, pageBuffers[rightPage])) {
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
        int dealerTotal = handValue(bottomBuffer);

        if (playerTotal > 21) {
            if (dealerTotal > 21) {
                menuStage = 6;
            } else {
                menuStage = 4;
            }
        }
        else if (playerTotal == 21 && cardCount(priceData) == 2) {
            if (dealerTotal == 21 && cardCount(bottomBuffer) == 2) {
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
            if (dealerTotal == 21 && cardCount(bottomBuffer) == 2) {
                menuStage = 4;
            } else {
                menuStage = 6;
            }
        }
        else {
            menuStage = 4;
        }

        // The factor scales goalScore. With goalScore 100, a two-card 21 pays 200, a win 100 and a
        // loss -100.
        int payoutFactor = 0;
        switch (menuStage) {
            case 3:
                coinsEarned += 2;
                payoutFactor = 1;
                break;
            case 4:
                --coinsEarned;
                payoutFactor = -1;
                break;
            case 5:
                coinsEarned += 3;
                payoutFactor = 2;
                break;
            case 6:
                payoutFactor = 0;
        }

        setScrollAmount(goalScore * payoutFactor, false, false);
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
        if ((rank = rankOf(card)) >= 10 && rank <= 12) {
            rank = 9;
        }
        return rank + 1;
    }

    public static void initCardGame() {
        GLoftLVNI.openResource("/18");
        loadLayer(17, animations, 17, true, true, 1, true);
        loadLayer(13, animations, 13, true, false, 2, true);
        GLoftLVNI.closeResource();
        animator = new SpriteNode(animations[13], 120, 192, null);
        animator.setSequence(1);
        animator.frameSet.currentPalette = 1;
        int opponentId = readParam(2);
        betMode = (byte) readParam(3);
        savedSpriteA = -1;
        createdUnit = false;
        // -1 means find the opponent from a map event of kind 158 whose field 5 is 74.
        if (opponentId == -1) {
            targetUnit = null;
            targetSprite = null;
            for (int event = MapRenderer.firstEvent; event <= MapRenderer.lastEvent; event++) {
                if (MapRenderer.events[event][0] == 158 && MapRenderer.events[event][5] == 74) {
                    targetUnit = MapRenderer.findActorByType(MapRenderer.events[event][1]);
                    targetSprite = sprites[targetUnit.attrs[5] & 0xff];
                    savedSpriteA = targetSprite.imageId;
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
                sprites[slot] = new SpriteNode(actorAnimations[0], 0, 0, null);
                targetUnit = new Unit(-1, slot, 74, false, true);
                units[slot] = targetUnit;
                targetSprite = sprites[targetUnit.attrs[6]];
            }
        } else {
            targetUnit = MapRenderer.findActorByType(opponentId);
            targetSprite = sprites[targetUnit.attrs[5] & 0xff];
            savedSpriteA = targetSprite.imageId;
        }
        // Saved here and restored in finishRound, since drawDealerCard changes it every frame.
        savedFlags = targetSprite.transform;
        allowDouble = betMode == -1;
        // Limits are set only for betMode 0. Other modes keep whatever highLimit and lowLimit
        // already held.
        if (betMode == 0) {
            highLimit = 600;
            lowLimit = 300;
        }
        trackIndex = readParam(4);
        // -1 picks a random index into trackIds.
        if (trackIndex == -1) {
            trackIndex = GLoftLVNI.randomRange(0, trackIds.length);
        }
        targetSprite.setSequence(0);
        clickReady = true;
        menuStage = 0;
        gameState = 97;
    }

    private static void updateAndDraw(Graphics graphics) {
        // Stages 5 to 7 and 10 return before drawTable.
        switch (menuStage) {
            case 0:
                initBetting();
                break;
            case 1:
                drawMessageBox(graphics);
                // Once cursorX2 reaches focusIndex, gridY above 0 goes to stage 10, or to stage 8
                // after stage 9 has set branchVar. Otherwise a new deal starts.
                if (cursorX2 == focusIndex) {
                    if (gridY > 0) {
                        if (branchVar == 0) {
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
                checkDouble();
                break;
            case 9:
                enqueueMessage(
                        GLoftLVNI.decodeString(1139),
                        158, null, -1, false, false);
                branchVar = 1;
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
            if (MapRenderer.levelIds[i] == currentLevel) {
                betMultiplier = MapRenderer.levelBonuses[i];
            }
        }
        if (currentLevel == 16) {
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
            if (MapRenderer.events[event][0] == 158
                    && ((kind = MapRenderer.events[event][5]) == 4 || kind == 8 || kind == 9)) {
                opponent = MapRenderer.findActorByType(MapRenderer.events[event][1]);
                break;
            }
        }
        // Only betModes -1 and 1 show the opening message. The others deal straight away.
        if (betMode != -1 && betMode != 1) {
            menuStage = 2;
        } else {
            enqueueMessage(
                GLoftLVNI.decodeString(1108) + GLoftLVNI.decodeString(1109 + trackIndex), 158, opponent, 30,
                false, false);
            menuStage = 1;
        }
    }

    private static void dealCards() {
        clickReady = true;
        int index;
        for (index = 0; index < topBuffer.length; ++index) {
            topBuffer[index] = -1;
            midBuffer[index] = -1;
        }
        for (index = 0; index < lowBuffer.length; ++index) {
            lowBuffer[index] = -1;
        }
        // Decks are taken from pageBuffers index 3 upward.
        index = GLoftLVNI.randomRange(3, pageBuffers.length);
        selectedPage = pageBuffers[index];
        resetDeck(selectedPage);
        // chance picks which hand gets the first two cards. Under lowLimit the top-first deal is
        // certain for any roll up to 100. highLimit -1, set in announceOutcome, gives 45 +
        // stats[35] / 3, e.g. 30 gives 55. Otherwise -1 means no roll from 0 up qualifies.
        int chance = -1;
        if (playerPoints < lowLimit) {
            chance = 100;
        }
        else if (highLimit == -1) {
            chance = 45 + units[0].stats[35] / 3;
        }
        int roll;
        if ((roll = GLoftLVNI.randomRange(0, 100)) <= chance) {
            dealCard(topBuffer, selectedPage);
            dealCard(topBuffer, selectedPage);
            dealCard(midBuffer, selectedPage);
            dealCard(midBuffer, selectedPage);
            leftFirst = true;
        } else {
            dealCard(midBuffer, selectedPage);
            dealCard(midBuffer, selectedPage);
            dealCard(topBuffer, selectedPage);
            dealCard(topBuffer, selectedPage);
            leftFirst = false;
        }
        dealCard(lowBuffer, selectedPage);
        dealCard(lowBuffer, selectedPage);
        dealCard(lowBuffer, selectedPage);
        dealCard(lowBuffer, selectedPage);
        dealCard(lowBuffer, selectedPage);
        nextSoundTime = GLoftLVNI.randomRange(2000, 4000);
        allChosen = false;
        soundCount = 0;
        clearKeyStates();
    }

    private static void playerChoice() {
        if (!exitRequested && inputStates[5] >= 0 && inputStates[14] == 0) {
            if (!atTarget) {
                // Key 13 goes to stage 7, a fixed loss of 50 times the multiplier, and is ignored
                // while atTarget.
                if (inputStates[13] != 0) {
                    menuStage = 7;
                }
            }
        } else {
            GLoftLVNI.playEffect(24);
            clickReady = false;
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

    private static void checkDouble() {
        if (!exitRequested && inputStates[5] >= 0 && inputStates[14] == 0) {
            // Stage 9 shows a message and returns through stage 1 with branchVar 1.
            if (inputStates[13] != 0 && allowDouble) {
                menuStage = 9;
            }
        } else {
            menuStage = 2;
        }
        clearKeyStates();
    }

    /**
     * The sign of amount is the player's gain. It is scaled by betMultiplier afterwards; e.g.
     * minBet 300 with multiplier 2 moves 600 points.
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
                    amount = minBet;
                }
                break;
            case 6:
                messageId = 1096;
                if (playerPoints < minBet * betMultiplier) {
                    amount = -playerPoints;
                } else if (dealerPoints < minBet * betMultiplier) {
                    amount = -dealerPoints;
                } else {
                    amount = -minBet;
                }
                break;
            case 7:
                messageId = 1097;
                amount = -50;
        }

        amount *= betMultiplier;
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
        drawDealerCard(graphics);
        targetSprite.advanceFrame();
        animator.render(graphics);
        animator.advanceFrame();
        // Hands exist only after the betting stages 0 and 1. While clickReady, the last two cards
        // of the mid and low hands stay hidden. The top hand is always shown.
        if (menuStage != 0 && menuStage != 1) {
            drawHand(topBuffer, 120, 230, 0);
            drawHand(midBuffer, 120, 130, clickReady ? 2 : 0);
            drawHand(lowBuffer, 120, 180, clickReady ? 2 : 0);
        }
        textRenderer.drawText(graphics, headerText, 15, 40, 20, 0);
        GLoftLVNI.userName = String.valueOf(dealerPoints);
        textRenderer.drawText(graphics, GLoftLVNI.decodeString(1150), 15, 55, 20, 0);
        textRenderer.drawText(graphics, subHeaderText, 15, 75, 20, 0);
        GLoftLVNI.userName = String.valueOf(playerPoints);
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
                nextSoundTime -= frameDelta;
                if (nextSoundTime < 0L) {
                    nextSoundTime = GLoftLVNI.randomRange(2000, 4000);
                    int choice;
                    // When leftFirst, the opponent's second pick is forced to trackIndex unless it
                    // already came up at random. Otherwise trackIndex is never picked, so the
                    // animation hints at the result of confirming.
                    if (leftFirst) {
                        if (soundCount == 1 && !allChosen) {
                            choice = trackIndex;
                        } else {
                            choice = GLoftLVNI.randomRange(0, trackIds.length);
                        }
                        if (choice == trackIndex) {
                            allChosen = true;
                        }
                    } else {
                        choice = GLoftLVNI.randomExcluding(0, trackIds.length, trackIndex);
                    }
                    targetSprite.setSequence(trackIds[choice]);
                    ++soundCount;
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
                if (allowDouble) {
                    textRenderer.drawText(graphics, GLoftLVNI.decodeString(1107), 238, 300, 24, 0);
                    animations[10].drawPartTransformed(graphics, 31, 0, 223, 317, 0, 0, 0);
                }
        }
    }

    private static void drawDealerCard(Graphics graphics) {
        // Sets bit 64 and clears bit 0 of transform. finishRound restores the value kept in
        // savedFlags.
        targetSprite.transform |= 64;
        targetSprite.transform &= -2;
        targetSprite.frameSet.currentPalette = targetUnit.attrs[15];
        targetSprite.renderAt(graphics, 120, 165, targetSprite.imageId);
    }

    private static void drawHand(byte[] hand, int centerX, int y, int hiddenCount) {
        int count;
        for (count = 0; count < hand.length && hand[count] != -1; ++count) {
        }
        // Cards are 28 wide with 10 between, so the step is 38; e.g. 3 cards span 104 and start at
        // 120 - 52 = 68. The last hiddenCount cards are drawn as highlights instead of faces.
        int x = centerX - (count * 28 + (count - 1) * 10) / 2;
        int firstHidden = count - hiddenCount;
        for (int i = 0; i < count; ++i) {
            if (i >= firstHidden) {
                drawHighlight(x, y);
            } else {
                drawMarker(hand[i], x, y);
            }
            x += 38;
        }
    }

    private static void updateLabels() {
        headerText = GLoftLVNI.decodeString(targetUnit.stats[1]) + ": ";
        subHeaderText = dialogText + ": ";
    }

    private static void finishRound() {
        animations[13] = null;
        animations[17] = null;
        animator = null;

        // Ending level with the start count counts as not won. Outside level 16 the net change is
        // passed divided by 5; e.g. 2500 from 1500 gives 200.
        boolean won = playerPoints > targetPointsOrLevel;
        Unit.setFace(won ? 42 : 74);
        gameState = 5;
        if (currentLevel == 16) {
            setScrollAmount(playerPoints - targetPointsOrLevel, false, false);
        } else if (dealerPoints < 50 * betMultiplier) {
            Unit.setPose(42, (playerPoints - targetPointsOrLevel) / 5, 35, 10, -1, -1);
        } else {
            Unit.setPose(42, (playerPoints - targetPointsOrLevel) / 5, -1, -1, -1, -1);
        }

        headerText = null;
        subHeaderText = null;
        targetSprite.transform = savedFlags;
        // A unit made by initCardGame is freed. A map unit gets its sequence back.
        if (createdUnit) {
            sprites[targetUnit.attrs[6]] = null;
            units[targetUnit.attrs[6]] = null;
        } else {
            targetSprite.setSequence(savedSpriteA);
        }
        if (!won) {
            returnToMap();
        } else {
            openShop();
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
            // Each step enqueues one line once cursorX2 reaches focusIndex. Step 6 repeats the
            // opening message and returns to stage 1.
            if (cursorX2 == focusIndex) {
                switch (menuStep) {
                    case 0:
                        highLimit = -1;
                        enqueueMessage(GLoftLVNI.decodeString(1194), 158, units[0], 30, false, false);
                        break;
                    case 1:
                        enqueueMessage(
                                GLoftLVNI.decodeString(1195),
                                158, opponent, 30, false, false);
                        break;
                    case 2:
                        enqueueMessage(GLoftLVNI.decodeString(1196), 158, units[0], 30, false, false);
                        break;
                    case 3:
                        enqueueMessage(
                                GLoftLVNI.decodeString(1197),
                                158, opponent, 30, false, false);
                        break;
                    case 4:
                        enqueueMessage(GLoftLVNI.decodeString(1198), 158, targetUnit, 30, false, false);
                        break;
                    case 5:
                        enqueueMessage(GLoftLVNI.decodeString(1199), 158, units[0], 30, false, false);
                        break;
                    case 6:
                        enqueueMessage(
                                GLoftLVNI.decodeString(1108) + GLoftLVNI.decodeString(1109 + trackIndex), 158,
                                opponent, 30, false, false);
                        menuStage = 1;
                }

                ++menuStep;
            }
        }
    }

    static void initTables() {
        menuLayers = new Sprite[2];
        GLoftLVNI.openResource("/18");
        loadLayer(15, menuLayers, 0, true, true, -1, true);
        loadLayer(16, menuLayers, 1, true, true, -1, false);
        int[] bounds = new int[4];
        menuLayers[0].computeBounds(bounds, 24, 1);
        // Subtraction binds tighter than >>, so each height is the bounds difference divided by
        // 256.
        trackHeight = bounds[3] - bounds[1] >> 8;
        menuLayers[0].computeBounds(bounds, 24, 2);
        noteGap = bounds[3] - bounds[1] >> 8;
        menuLayers[0].computeFrameQuad(bounds, 11, 0, 0, 0, 0, 0);
        tickStep = bounds[3] - bounds[1] >> 8;
        menuLayers[0].computeFrameQuad(bounds, 14, 0, 0, 0, 0, 0);
        holdOffset = bounds[3] - bounds[1] >> 8;
        menuLayers[0].computeFrameQuad(bounds, 0, 0, 0, 0, 0, 0);
        minBonus = bounds[0] >> 8;
        maxBonus = bounds[2] >> 8;
        int lane;
        headSprites = new SpriteNode[3];
        for (lane = 0; lane < 3; ++lane) {
            // Three lanes at x 28, 60 and 92.
            headSprites[lane] = new SpriteNode(menuLayers[1], 28 + lane * 32, 38 + trackHeight + 35, null);
            headSprites[lane].imageId = -1;
        }
        bodySprites = new SpriteNode[3];
        for (lane = 0; lane < 3; ++lane) {
            bodySprites[lane] = new SpriteNode(menuLayers[0], 28 + lane * 32, 38 + trackHeight, null);
            bodySprites[lane].setSequence(0);
        }
        tailSprites = new SpriteNode[3];
        for (lane = 0; lane < 3; ++lane) {
            tailSprites[lane] = new SpriteNode(menuLayers[0], 28 + lane * 32, 38 + trackHeight, null);
            tailSprites[lane].imageId = -1;
        }
        // Table 0 is used only when anim is 20. Random picks start at 1.
        if (anim == 20) {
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
        isLevelEnded = false;

        Unit.setPoseFlag(true, 78);
        sprites[0].setSequence(27);
        GLoftLVNI.playEffect(8);
        gameState = 90;
    }
}
