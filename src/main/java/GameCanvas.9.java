import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
    static int currentState;
    static boolean paused;
    static Sprite[][] animTables;
    static byte[][] resourceData;
    static Player[] players;
    static String titleText;
    static Sprite[] sprites;
    static SpriteNode[] nodes;
    static boolean loaded;
    static int subState;
    static int nextState;
    static int returnState = -1;
    static int stateTimer;
    static int frameCount;
    static int lastKey;
    static int targetX = -1;
    static int targetY = -1;
    static int pageIndex = 0;
    static int hudMode;
    static Sprite font;
    static int[] counters = {-1, -1, 1, 0, 0, 0, 0};
    static boolean initialized = false;
    static Image backgroundImage;
    static int[] historyX = new int[16];
    static int[] historyY = new int[16];
    static String statusText;
    public static int pendingCoins;
    static int scrollX;
    static int scrollY;
    static int cursorX;
    static int cursorY;
    static int menuIndex;
    static int menuCount;
    static int menuOffset;
    static int timer;
    static int frameCounter;
    static boolean returnToMenu;
    static int redrawFlags;
    static int dialogChoice;
    static int dialogEndState;
    static int dialogState;
    static Graphics canvasGraphics;
    static byte[] gameFlags;
    static boolean actionPressed;
    static int targetLocation;
    private static int cardStage;
    private static int bonusPoints;
    private static int betAmount;
    public static byte[] slotValues;
    public static SpriteNode miniGameNode;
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
    static final int[] payouts;
    private static byte[] playerHand;
    private static byte[] dealerHand;
    public static int playerDeckIndex;
    public static int dealerDeckIndex;
    public static boolean refreshBackground;
    public static int savedCardStage;

    // Moves the camera toward the chosen location, or picks the location under the player
    private static void updateCamera(Player player) {
        int[] screen = new int[2];
        MapRenderer.mapToScreen(player.position[0], player.position[1], screen);
        short[] location = null;
        if (subState == 1) {
            int dx = targetX - MapRenderer.cameraX;
            int dy = targetY - MapRenderer.cameraY;
            int dist;
            // Within 22 pixels another step would overshoot, so the camera lands on the target and
            // the flight ends.
            if ((dist = GLoftLVNI.sqrt((long) (dx * dx + dy * dy))) < 22) {
                MapRenderer.cameraX = targetX;
                MapRenderer.cameraY = targetY;
                // Returning to the menu goes to state 16 without event 8. Otherwise the saved
                // state (0 when none) resumes and event 8 fires for the location. returnState is
                // cleared in both cases.
                if (returnToMenu) {
                    nextState = 16;
                } else {
                    if (returnState == -1) {
                        nextState = 0;
                    } else {
                        nextState = returnState;
                    }
                    handleEvent(8, targetLocation);
                }
                returnState = -1;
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
        if (subState != 22) {
            int area = MapRenderer.findArea(screen);
            targetLocation = -1;
            if (MapRenderer.snapped || MapRenderer.selectedLocation >= 0 || area != -1) {
                // An explicitly selected location takes priority over the nearest one.
                targetLocation = MapRenderer.selectedLocation >= 0 ? MapRenderer.selectedLocation : MapRenderer.findNearest(screen);
                // A flight starts only when the location differs from the current target. The
                // current subState is kept in returnState to resume on arrival, and no flight
                // starts while currentState is 20.
                if (targetLocation != -1 && ((location = MapRenderer.locations[targetLocation])[2] != targetX || location[3] != targetY)) {
                    targetX = location[2];
                    targetY = location[3];
                    if (currentState != 20) {
                        returnState = subState;
                        nextState = 1;
                        MapRenderer.hintText = null;
                        redrawFlags |= 0x10;
                        redrawFlags |= 2;
                    }
                }
                if (MapRenderer.snapped) {
                    // The last camera is set to -10000 so it no longer matches the current camera.
                    // A snap then jumps straight to the location with no flight, or clears the
                    // target to -1 when there is none.
                    MapRenderer.lastCameraX = -10000;
                    MapRenderer.lastCameraY = -10000;
                    if (location != null) {
                        targetX = location[2];
                        targetY = location[3];
                        MapRenderer.cameraX = targetX;
                        MapRenderer.cameraY = targetY;
                    } else {
                        targetX = -1;
                        targetY = -1;
                    }
                    if (subState == 0) {
                        MapRenderer.drawHud(canvasGraphics, true, true);
                    }
                }
            }
        }
    }

    private static void centerOn(Player player) {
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
            byte first = (byte) GLoftLVNI.random(0, 52);
            byte second = (byte) GLoftLVNI.random(0, 52);
            byte card = deck[first];
            deck[first] = deck[second];
            deck[second] = (byte) card;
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
        sprites[17].paintFrame(canvasGraphics, card, 0, x, y, 0, 0, 0);
    }

    private static void drawCardBack(int x, int y) {
        sprites[17].paintFrame(canvasGraphics, 52, 0, x, y, 0, 0, 0);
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
            applyValue(value);
        }
    }

    public static void initSlots() {
        GLoftLVNI.openPack("/18");
        loadSprite(12, sprites, 12, true, false, 1, true);
        GLoftLVNI.closePack();
        miniGameNode = new SpriteNode(sprites[12], 120, 160, null);
        int[] rect = new int[4];
        miniGameNode.animation.getFrameRect(rect, 1, 1);
        // The + binds tighter than >>, so this is (x + rect[0]) >> 8. Node coordinates and frame
        // rects are in 1/256 pixel units, while the clip is in whole pixels. Reel positions,
        // speeds, stops and targets stay in 1/256 units and are shifted only when drawn.
        reelClipX = miniGameNode.x + rect[0] >> 8;
        reelClipY = miniGameNode.y + rect[1] >> 8;
        reelClipWidth = rect[2] - rect[0] >> 8;
        reelClipHeight = rect[3] - rect[1] >> 8;
        miniGameNode.animation.getFrameRect(rect, 1, 2);
        reelTop = miniGameNode.y + rect[1] >> 8;
        symbolHeight = rect[3] - rect[1] >> 8;
        // The strip length is in pixels: one symbolHeight per frame of animation 3. It is shifted
        // by 8 wherever it meets a position.
        reelLength = miniGameNode.animation.getFrameCount(3) * symbolHeight;
        betAmount = MapRenderer.getBet();
        // Frame 0 of animation 2 is not a reel, so reel r uses frame r + 1.
        reelCount = miniGameNode.animation.getFrameCount(2) - 1;
        reelX = new int[reelCount];
        reelPositions = new int[reelCount];
        for (int reel = 0; reel < reelCount; reel++) {
            miniGameNode.animation.getFrameRect(rect, 2, 1 + reel);
            reelX[reel] = miniGameNode.x + rect[0];
            reelPositions[reel] = miniGameNode.y + rect[1];
        }
        reelAccel = new int[reelCount];
        reelSpeeds = new int[reelCount];
        reelTargets = new int[reelCount];
        reelStops = new int[reelCount];
        currentReel = 0;
        nextState = 88;
        slotStage = 0;
        miniGameNode.setAnimation(0);
        miniGameNode.animation.getFrameRect(rect, 1, 3);
        messageX = miniGameNode.x + rect[0] >> 8;
        messageY = miniGameNode.y + rect[1] >> 8;
        int messageWidth = rect[2] - rect[0] >> 8;
        int messageHeight = rect[3] - rect[1] >> 8;
        // The message anchor is the rect's centre, moved 5 pixels left and 1 pixel down.
        messageX += (messageWidth >> 1) - 5;
        messageY += (messageHeight >> 1) + 1;
        messageText = GLoftLVNI.getString(1101);
        bonusPoints = 0;
        GLoftLVNI.stopSounds();
    }

    private static void paintSlots(Graphics graphics) {
        miniGameNode.paint(graphics);
        miniGameNode.update();
        if (hudMode == 0) {
            MapRenderer.drawHud(graphics, false, true);
        }
        if (messageText != null) {
            font.drawString(graphics, messageText, messageX, messageY, 3, 0);
        }
        graphics.setClip(reelClipX, reelClipY, reelClipWidth, reelClipHeight);
        for (int reel = 0; reel < reelCount; reel++) {
            int x = reelX[reel] >> 8;
            int y = reelPositions[reel] >> 8;
            miniGameNode.animation.drawFrame(graphics, 3, x, y, 0, 0, 0);
            // second copy of the strip so the reel wraps around
            int wrapY = y < reelClipY ? y + reelLength : y - reelLength;
            miniGameNode.animation.drawFrame(graphics, 3, x, wrapY, 0, 0, 0);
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
                    System.out.println(new StringBuffer().append(reelPositions[reel]).append(" : ").append(reelTargets[reel]).append(" : ")
                            .append(reelTargets[reel] + 1500).toString());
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
                if (actionPressed) {
                    luckyStop = false;
                    miniGameNode.setAnimation(1);
                    for (int reel = 0; reel < reelCount; reel++) {
                        reelSpeeds[reel] = reelStartSpeeds[reel];
                    }
                    slotStage++;
                    messageText = GLoftLVNI.getString(1102);
                    GLoftLVNI.playMusic(30, -1);
                    return;
                }
                break;
            case 1:
                if (miniGameNode.isFinished()) {
                    miniGameNode.setAnimation(2);
                    slotStage++;
                    return;
                }
                break;
            case 2:
                if (actionPressed) {
                    stopReel(currentReel);
                    currentReel++;
                    if (currentReel == reelCount) {
                        slotStage++;
                        miniGameNode.setAnimation(0);
                    } else {
                        miniGameNode.setAnimation(2 + currentReel);
                    }
                    GLoftLVNI.playSound(28);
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
                font.drawString(graphics, GLoftLVNI.getString(1106), 2, 300, 20, 0);
                sprites[10].paintFrame(graphics, 31, 0, 17, 317, 0, 0, 0);
                font.drawString(graphics, GLoftLVNI.getString(1107), 238, 300, 24, 0);
                sprites[10].paintFrame(graphics, 31, 0, 223, 317, 0, 0, 0);
                // Without coins for another bet the game ends only once no coins are pending.
                // While coins are pending it stays in this stage.
                if (players[0].stats[42] < betAmount) {
                    if (pendingCoins == 0) {
                        releaseSlots();
                        nextState = 5;
                        if (bonusPoints > 0) {
                            Player.addReward(35, bonusPoints, -1, -1, -1, -1);
                        }
                        if (MapRenderer.musicState[MapRenderer.currentMusic] == -1) {
                            GLoftLVNI.playMusic(MapRenderer.currentMusic, -1);
                            return;
                        }
                    }
                    break;
                }
                // Without action and with gameFlags 5 and 14 allowing it, the game keeps waiting,
                // or opens the continue dialog with choice 1 preselected when gameFlags[13] is
                // set. Action, or flags that do not allow waiting, start a new round at once. The
                // bottom 41 rows are blacked out to erase the softkey labels.
                if (!actionPressed && gameFlags[5] >= 0 && gameFlags[14] == 0) {
                    if (gameFlags[13] != 0) {
                        showDialog(GLoftLVNI.getString(1139), 158, null, -1, false, false);
                        dialogChoice = 1;
                        slotStage = 5;
                        graphics.setColor(0);
                        graphics.fillRect(0, 279, 240, 41);
                        return;
                    }
                    break;
                }
                currentReel = 0;
                messageText = GLoftLVNI.getString(1101);
                GLoftLVNI.stopSounds();
                slotStage = 0;
                miniGameNode.setAnimation(0);
                graphics.setColor(0);
                graphics.fillRect(0, 279, 240, 41);
                return;
            case 5:
                {
                    updateDialog(graphics);
                    if (dialogState == dialogEndState) {
                        // Choice 0 leaves the game. Any other choice returns to stage 4, where the
                        // bet check runs again.
                        if (dialogChoice == 0) {
                            releaseSlots();
                            nextState = 5;
                            if (bonusPoints > 0) {
                                Player.addReward(35, bonusPoints, -1, -1, -1, -1);
                            }
                            if (MapRenderer.musicState[MapRenderer.currentMusic] == -1) {
                                GLoftLVNI.playMusic(MapRenderer.currentMusic, -1);
                            }
                        } else {
                            currentReel = 0;
                            slotStage = 4;
                        }
                        resetKeys();
                    }
                    break;
                }
            default:
                break;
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
                int chance = players[0].stats[35] / 2;
                if (GLoftLVNI.random(0, 100) <= chance) {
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
            // pixel 40 and symbolHeight 20 give (100 - 40) / 20 = 3, so payouts[3] applies.
            int symbol = (reelTop - (reelPositions[0] >> 8)) / symbolHeight;
            addMoney(betAmount * payouts[symbol], false, false);
            if (luckyStop) {
                // A lucky win earns 3 bonus points, a plain win 2, and a loss costs 1. The total
                // is granted on leaving only if it is positive.
                bonusPoints += 3;
            } else {
                bonusPoints += 2;
            }
            messageText = GLoftLVNI.getString(1095);
            GLoftLVNI.playSound(31);
            miniGameNode.setAnimation(5);
            return;
        }
        addMoney(-betAmount, false, false);
        bonusPoints--;
        messageText = GLoftLVNI.getString(1096);
        GLoftLVNI.playSound(29);
        miniGameNode.setAnimation(0);
    }

    private static void releaseSlots() {
        miniGameNode = null;
        reelX = null;
        reelPositions = null;
        reelAccel = null;
        reelSpeeds = null;
        sprites[13] = null;
        miniGameNode = null;
        Player.menuMode = 0;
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
        GLoftLVNI.openPack("/18");
        loadSprite(17, sprites, 17, true, true, 1, true);
        loadSprite(13, sprites, 13, true, false, 2, true);
        GLoftLVNI.closePack();
        miniGameNode = new SpriteNode(sprites[13], 120, 160, null);
        miniGameNode.setAnimation(0);
        betAmount = MapRenderer.getBet();
        bonusPoints = 0;
        initDeck(decks[0]);
        cardStage = 0;
        nextState = 89;
    }

    private static void updateCards(Graphics graphics) {
        switch (cardStage) {
            case 0:
                dealCards();
                break;
            case 1:
                updatePlayerTurn();
                break;
            case 2:
                updateDealerTurn();
                break;
            case 3:
            case 4:
            case 5:
            case 6:
                // Stages 3 to 6 are the hand results and follow the same rules as slot stage 4.
                // Stage 7 keeps the result in savedCardStage to restore after the dialog, and
                // refreshBackground repaints the map and HUD it covered.
                if (players[0].stats[42] < betAmount) {
                    if (pendingCoins == 0) {
                        finishCards();
                    }
                    return;
                }
                if (!actionPressed && gameFlags[5] >= 0 && gameFlags[14] == 0) {
                    if (gameFlags[13] != 0) {
                        showDialog(GLoftLVNI.getString(1139), 158, null, -1, false, false);
                        dialogChoice = 1;
                        savedCardStage = cardStage;
                        cardStage = 7;
                        refreshBackground = true;
                    }
                } else {
                    cardStage = 0;
                }
                resetKeys();
                break;
            case 7:
                {
                    updateDialog(graphics);
                    if (dialogState == dialogEndState) {
                        if (dialogChoice == 0) {
                            finishCards();
                            return;
                        }
                        cardStage = savedCardStage;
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
        miniGameNode.paint(graphics);
        miniGameNode.update();
        // Pending coins count here, so the labels show while coins are still arriving.
        if ((cardStage == 3 || cardStage == 4 || cardStage == 5 || cardStage == 6) && players[0].stats[42] + pendingCoins >= betAmount) {
            font.drawString(graphics, GLoftLVNI.getString(1106), 2, 300, 20, 0);
            sprites[10].paintFrame(graphics, 31, 0, 17, 317, 0, 0, 0);
            font.drawString(graphics, GLoftLVNI.getString(1107), 238, 300, 24, 0);
            sprites[10].paintFrame(graphics, 31, 0, 223, 317, 0, 0, 0);
        }
        if (cardStage == 1) {
            font.drawString(graphics, GLoftLVNI.getString(1093), 2, 300, 20, 0);
            sprites[10].paintFrame(graphics, 31, 0, 17, 317, 0, 0, 0);
            font.drawString(graphics, GLoftLVNI.getString(1094), 238, 300, 24, 0);
            sprites[10].paintFrame(graphics, 31, 0, 223, 317, 0, 0, 0);
        }
        drawHand(playerHand, 120, 205, 0);
        // the dealer's first card stays face down during the deal and the player's turn
        int hiddenCards = cardStage < 2 ? 1 : 0;
        drawHand(dealerHand, 120, 80, hiddenCards);
        switch (cardStage) {
            case 3:
                font.drawString(graphics, GLoftLVNI.getString(1095), 120, 165, 3, 0);
                break;
            case 4:
                font.drawString(graphics, GLoftLVNI.getString(1096), 120, 165, 3, 0);
                break;
            case 5:
                font.drawString(graphics, GLoftLVNI.getString(1099), 120, 165, 3, 0);
                break;
            case 6:
                font.drawString(graphics, GLoftLVNI.getString(1098), 120, 165, 3, 0);
                break;
            default:
                break;
        }
        int playerValue = handValue(playerHand);
        font.drawString(graphics, new StringBuffer().append(GLoftLVNI.getString(1100)).append(String.valueOf(playerValue)).toString(), 120,
                195, 3, 0);
        // The dealer's total stays hidden until the dealer's turn, stage 2.
        if (cardStage >= 2) {
            int dealerValue = handValue(dealerHand);
            font.drawString(graphics, new StringBuffer().append(GLoftLVNI.getString(1103)).append(String.valueOf(dealerValue)).toString(),
                    120, 140, 3, 0);
        }
    }

    // Draws a hand centred on x, the first hiddenCards cards face down
    private static void drawHand(byte[] hand, int x, int y, int hiddenCards) {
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
        Player.menuMode = 0;
        // Both deck indices are reset, which is harmless when they name the same deck.
        resetDeck(decks[playerDeckIndex]);
        resetDeck(decks[dealerDeckIndex]);
        sprites[13] = null;
        sprites[17] = null;
        miniGameNode = null;
        nextState = 5;
        if (bonusPoints > 0) {
            Player.addReward(35, bonusPoints, -1, -1, -1, -1);
        }
    }

    private static void dealCards() {
        resetDeck(decks[0]);
        shuffle(decks[0]);
        // Both hands are cleared using playerHand's length, so dealerHand must be at least as
        // long. The player gets two cards, then the dealer gets two.
        for (int slot = 0; slot < playerHand.length; slot++) {
            playerHand[slot] = -1;
            dealerHand[slot] = -1;
        }
        dealCard(playerHand, decks[playerDeckIndex]);
        dealCard(playerHand, decks[playerDeckIndex]);
        dealCard(dealerHand, decks[dealerDeckIndex]);
        dealCard(dealerHand, decks[dealerDeckIndex]);
        cardStage = 1;
        resetKeys();
    }
}
