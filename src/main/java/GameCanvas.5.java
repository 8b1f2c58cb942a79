import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable {
    static byte[] resourceBytes;
    static int gameMode;
    static boolean initialized = false;
    static boolean active;
    // Message box: 0 y, 1 line count, 3 current half height, 4 target half height,
    // 5 first line of page, 6 last line of page, 7 delay before the continue arrow
    static int[] bubbleState = new int[9];
    static SpriteNode[] nodes;
    static Sprite[] layers;
    static Sprite[][] animTables;
    static byte[][] frameCounts;
    static Unit[] units;
    static String pendingScript;
    static SpriteNode[] effectNodes;
    static Sprite[] uiSprites;
    static SpriteNode[] uiNodes;
    static boolean dirty;
    static int screenState;
    static int subState;
    static int actionFrame = -1;
    static int frameCounter;
    static int frameSpeed;
    static int counter;
    static int pendingState = -1;
    static int lastScreen = -1;
    static int lastLevel = 0;
    static int currentLevel = 0;
    static Sprite textRenderer;
    static boolean loading = false;
    public static byte rawFlag;
    static boolean clearBackground;
    static int backgroundColor;
    static boolean hudHidden;
    static int waitMode;
    static int waitTimer;
    static Unit focusObject;
    static byte[] scriptData;
    static int resourceCount;
    static int resourceStart;
    static int hudDirty;
    static int selectedOption;
    static int optionCount;
    static int[] optionLines;
    static int firstOptionLine;
    static boolean messageActive;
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
    static int pointerMode;
    static String toastText;
    static int toastX;
    static long toastResumeTime;
    static boolean hideOffscreenPointer;
    static short[] targetData;
    static boolean pointerDrawn;
    private static Unit lastSpeaker;
    static Graphics canvasGraphics;
    static byte[] keyStates;
    static boolean confirmRequested;
    public static int[] levelThresholds;

    private static boolean areResourcesReady() {
        if (clearBackground) {
            canvasGraphics.setColor(backgroundColor);
            canvasGraphics.fillRect(0, 38, 240, 240);
        }
        boolean ready = true;
        for (int i = 0; i < resourceCount; i++) {
            // Uses &= rather than && so every resource's check runs on each call.
            ready &= isResourceReady(resourceStart + i);
        }
        return ready;
    }

    private static void updateWait() {
        // With no wait running, loading finishes only when no message shows, the focus unit's
        // fields[2] is no longer 61, and every resource reports ready.
        if (waitMode <= 0 && waitTimer < 0) {
            if (messageActive) {
                return;
            }
            if (focusObject != null) {
                if (focusObject.fields[2] == 61) {
                    return;
                }
                focusObject = null;
            }
            if (areResourcesReady()) {
                finishLoading();
            }
            return;
        }
        // Mode 1 ends only on a confirm. Mode 2 also ends while any of the listed keys is held.
        // Either way the timer is cancelled with -1.
        if (waitMode == 1 && confirmRequested || waitMode == 2 && (confirmRequested || keyStates[3] > 0 || keyStates[4] > 0
                || keyStates[1] > 0 || keyStates[2] > 0 || keyStates[7] > 0
                || keyStates[8] > 0 || keyStates[9] > 0 || keyStates[10] > 0)) {
            waitMode = 0;
            waitTimer = -1;
        }
        // The post-decrement means a timer set to n ends the wait after n + 1 calls.
        if (waitTimer >= 0 && waitTimer-- == 0) {
            waitMode = 0;
        }
    }

    // Reads a six byte unit command; 255 leaves a stat unchanged, state 254 removes the unit
    private static int execUnitCommand(int pos) {
        int unitId = scriptData[pos++] & 0xff;
        int newState = scriptData[pos++] & 0xff;
        int value8 = scriptData[pos++] & 0xff;
        int value9 = scriptData[pos++] & 0xff;
        int value4 = scriptData[pos++] & 0xff;
        int value5 = scriptData[pos++] & 0xff;
        Unit unit = GameWorld.getUnit(unitId);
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
            unit.setState(newState);
        }
        return pos;
    }

    private static byte readByte(byte[] data, int pos) {
        return (byte) (data[pos] & 0xff);
    }

    private static short readShort(byte[] data, int pos) {
        // Little-endian. Values above 32767 come back negative because of the cast to short.
        return (short) (data[pos++] & 0xff | (data[pos] & 0xff) << 8);
    }

    private static int readInt(byte[] data, int pos) {
        // Little-endian over four bytes.
        return data[pos++] & 0xff | (data[pos++] & 0xff) << 8 | (data[pos++] & 0xff) << 16 | (data[pos] & 0xff) << 24;
    }

    private static String getText(int id) {
        if (id < 0) {
            // Negative ids map to fixed text ids, for example -3 gives 1155.
            return GLoftLVNI.getText(1152 - id);
        }
        return GLoftLVNI.getDynamicText(id);
    }

    private static void drawHud(Graphics graphics) {
        // With nothing dirty this returns before drawMessageBox, so the message box is only drawn
        // on frames that have some HUD bit set.
        if (hudDirty == 0) {
            return;
        }
        graphics.setClip(0, 0, 240, 320);
        if (!hudHidden) {
            if (hudDirty == 0) {
                return;
            }
            // Dirty bits: 1 level title, 4 score and rank, 0x78 softkey bar, 2 clock.
            if ((hudDirty & 1) != 0) {
                graphics.setColor(0);
                graphics.fillRect(0, 0, 175, 38);
                textRenderer.drawString(graphics, GLoftLVNI.getText(188 + currentLevel), 4, 4, 20, 0);
                hudDirty &= ~1;
            }
            if ((hudDirty & 4) != 0) {
                graphics.setColor(0);
                graphics.fillRect(175, 0, 65, 38);
                GLoftLVNI.textParam = String.valueOf(units[0].stats[42]);
                textRenderer.drawString(graphics, GLoftLVNI.getText(1150), 236, 4, 24, 0);
                int count = 0;
                int value = units[0].stats[42];
                int rank;
                // Rank is the index of the first threshold not below the score. For example,
                // thresholds {10, 20} and score 15 give rank 1. A score above all thresholds gives
                // levelThresholds.length.
                for (rank = 0; rank < levelThresholds.length && value > levelThresholds[rank]; rank++) {}
                int frame = uiSprites[7].getFrameIndex(rank, 0);
                int width = uiSprites[7].getFrameWidth(frame);
                uiSprites[7].drawFrame(graphics, rank, 0, 240 - width, 30, 0, 0, 0);
                hudDirty &= ~4;
            }
            if ((hudDirty & 0x78) != 0) {
                graphics.setClip(0, 0, 240, 320);
                graphics.setColor(0);
                graphics.fillRect(0, 279, 240, 41);
                graphics.setColor(11440380);
                graphics.fillRect(0, 278, 240, 1);
                int[] offsets = {0, 0, 0};
                Object label = null;
                drawSoftkeys(graphics);
                hudDirty &= ~0x78;
            }
            // On these screens the clock bit is dropped without drawing.
            if (screenState == 88 || screenState == 89 || screenState == 97) {
                hudDirty &= ~2;
            }
            if ((hudDirty & 2) != 0) {
                graphics.setClip(0, 0, 240, 320);
                graphics.setColor(0);
                graphics.fillRect(85, 308, 70, 13);
                // gameTime is divided to whole seconds before the factor of 60, so 2500 gives 120.
                String time = GameWorld.formatTime(GameWorld.gameTime / 1000L * 60L, true);
                textRenderer.drawString(graphics, time, 120, 308, 17, 0);
                hudDirty &= ~2;
            }
        }
        // The message box is skipped on screens 32, 72 and 74.
        if (screenState != 32 && screenState != 72 && screenState != 74) {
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
        SpriteNode node = uiNodes[8];
        // The sequence is restored by writing the field directly, not through setSequence.
        int savedSequence = node.sequence;
        node.setSequence(25);
        drawSoftkey(graphics, 4, 0, 0, 238, 300);
        drawSoftkey(graphics, 3, 255, 255, 223, 317);
        drawSoftkey(graphics, 2, 255, 255, 17, 317);
        drawSoftkey(graphics, 1, 0, 255, 2, 300);
        node.sequence = savedSequence;
    }

    private static void drawSoftkeyLabels(int rightTextId, int leftTextId) {
        if (rightTextId >= 0) {
            textRenderer.drawString(canvasGraphics, GLoftLVNI.getText(rightTextId), 238, 300, 24, 0);
            uiSprites[10].drawFrame(canvasGraphics, 31, 0, 223, 317, 0, 0, 0);
        }
        if (leftTextId >= 0) {
            textRenderer.drawString(canvasGraphics, GLoftLVNI.getText(leftTextId), 2, 300, 20, 0);
            uiSprites[10].drawFrame(canvasGraphics, 31, 0, 17, 317, 0, 0, 0);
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
        messageActive = true;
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
        messageActive = false;
        messageTail = 0;
        messageHead = 0;
        selectedOption = 0;
        lastSpeaker = null;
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
            if (messageBoxed) {
                Unit.flags &= ~0x100;
            }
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
            Unit.drawPanel(graphics, 14, top, 212, (bubbleState[3] << 1) + max, 13034751, 0, 0);
            graphics.setColor(7029234);
            graphics.fillRect(15, top + 1, 210, 16);
            graphics.setColor(0);
            graphics.drawLine(14, top + 18 - 1, 226, top + 18 - 1);
            textRenderer.drawString(graphics, GLoftLVNI.getText(messageTitle), 120, top + 2 + 9 - 6, 17, 0);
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
            drawPortrait(graphics, messageIcons[messageHead], messageIconFrames[messageHead], iconX + 1, iconY);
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
                uiNodes[26].renderAt(graphics, arrowX, bubbleState[0] + bubbleState[3] - arrowOffset, 0);
                uiNodes[26].advanceFrame();
            } else {
                bubbleState[7]--;
            }
            if (messageCentered) {
                // The start index adds 1 to skip the '\n' or ';' that ended the previous line. The
                // end index is the break character of the page's last line.
                textRenderer.drawString(graphics, messages[messageHead].substring(bubbleState[5] > 0 ? lineBreaks[bubbleState[5] - 1] + 1 : 0, lineBreaks[bubbleState[6]]), 120,
                        bubbleState[0] - bubbleState[3] + textY, 17, 1);
            } else {
                textRenderer.drawString(graphics, messages[messageHead].substring(bubbleState[5] > 0 ? lineBreaks[bubbleState[5] - 1] + 1 : 0, lineBreaks[bubbleState[6]]), textX,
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
                    textRenderer.drawString(graphics, optionText, 120, top + i * lineHeight, 17, 0);
                }
                // Negative key states are consumed here and reset to 0. Selection wraps at both
                // ends.
                if (keyStates[1] < 0) {
                    keyStates[1] = 0;
                    if (--selectedOption < 0) {
                        selectedOption = optionCount - 1;
                    }
                }
                if (keyStates[2] < 0) {
                    keyStates[2] = 0;
                    if (++selectedOption >= optionCount) {
                        selectedOption = 0;
                    }
                }
            }
        }
        // A confirm counts only once the delay has fallen to 27 or less, so at least 3 frames pass
        // between accepted confirms. Each accepted confirm restarts the delay at 30.
        if (bubbleState[7] <= 27 && confirmRequested) {
            bubbleState[7] = 30;
            // On the last page the head message is dropped. When the queue empties, pointerDrawn
            // is set so no pointer is drawn over the closing box this frame.
            if (confirmRequested && bubbleState[6] == bubbleState[1] - 1) {
                if (screenState != 97 && screenState != 101) {
                    GameWorld.drawScene(graphics, false, true);
                }
                messages[messageHead] = null;
                messageHead = messageHead == 7 ? 0 : messageHead + 1;
                confirmRequested = false;
                if (messageHead == messageTail) {
                    messageActive = false;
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
                if (option > -1 && text.charAt(i + 1) != '+') {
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
        if (pointerMode == 0 && canShowPointer()) {
            // A downward pointer is kept at y 74 or below.
            if (direction == 105 && y < 74) {
                y = 74;
            }
            graphics.setClip(0, 38, 240, 239);
            if (!hideMarker) {
                uiNodes[21].renderAt(graphics, x, y, direction);
                uiNodes[21].advanceFrame();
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
            uiNodes[22].renderAt(graphics, x + offsetX, y + offsetY, 0);
            uiNodes[22].advanceFrame();
            graphics.setClip(0, 0, 240, 320);
        }
        // Set even when nothing was drawn, which keeps drawOffscreenPointer from drawing a second
        // pointer this frame.
        pointerDrawn = true;
    }

    public static void drawMarker(Graphics graphics, int x, int y) {
        graphics.setClip(0, 38, 240, 240);
        uiNodes[23].renderAt(graphics, x, y, 0);
        uiNodes[23].advanceFrame();
    }

    private static void drawCursor(Graphics graphics, int x, int y) {
        uiNodes[1].renderAt(graphics, x, y, 1);
        uiNodes[1].advanceFrame();
    }

    private static void drawTargetPointer(Graphics graphics) {
        if (targetData[1] == 2 && targetData[2] == currentLevel && targetData[0] >= 0) {
            int[] position;
            if ((position = GameWorld.getScreenPosition(targetData[0])) != null && position[0] > 0 && position[0] < 240 && position[1] > 74 && position[1] < 278) {
                // Only a target of kind 2 on the current level whose position lies inside the play
                // area gets a pointer. The marker is hidden when the target is the selected unit.
                drawPointer(graphics, position[0] + targetData[7], position[1] - 16 + targetData[8], targetData[0] == GameWorld.selectedUnit, 105);
            }
            return;
        }
    }

    // Points at the target, at the screen edge when it lies outside the view
    private static void drawOffscreenPointer(Graphics graphics) {
        // Screen y is world y minus cameraY plus the 38 pixel top bar.
        if (!pointerDrawn && targetData[0] >= 0 && targetData[2] == currentLevel && canShowPointer()) {
            short targetX = targetData[5];
            short targetY = targetData[6];
            int direction = 105;
            int y;
            if (targetY < GameWorld.cameraY) {
                if (hideOffscreenPointer) {
                    return;
                }
                y = 39;
                direction = 106;
            } else if (targetY > GameWorld.cameraY + 240) {
                if (hideOffscreenPointer) {
                    return;
                }
                y = 276;
            } else {
                y = targetY - GameWorld.cameraY + 38;
            }
            int x;
            // A target off to the left or right takes the side direction even when it is also
            // above or below.
            if (targetX < GameWorld.cameraX) {
                if (hideOffscreenPointer) {
                    return;
                }
                x = 1;
                direction = 107;
            } else if (targetX > GameWorld.cameraX + 240) {
                if (hideOffscreenPointer) {
                    return;
                }
                x = 238;
                direction = 108;
            } else {
                x = targetX - GameWorld.cameraX + 0;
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
        int[] offsets = {0, 0};
        if (GameWorld.markerNodes == null) {
            // Marker nodes are created once, sized by markerCount at that time.
            GameWorld.markerNodes = new SpriteNode[GameWorld.markerCount];
            for (int i = 0; i < GameWorld.markerCount; i++) {
                GameWorld.markerNodes[i] = new SpriteNode(uiNodes[27]);
            }
        }
        for (int i = 0; i < GameWorld.markerCount; i++) {
            short[] object = GameWorld.mapObjects[GameWorld.markerIndices[i]];
            // Node positions are 8.8 fixed point.
            int x = object[2] - GameWorld.cameraX + 0 << 8;
            int y = object[3] - GameWorld.cameraY + 38 << 8;
            SpriteNode node = GameWorld.markerNodes[i];
            node.x = x;
            node.y = y;
            int sequence = object[4];
            // The next sequence is used when the object's value matches event value 27.
            if (object[6] != -1 && object[6] == GameWorld.eventValues[27]) {
                sequence++;
            }
            node.setSequence(sequence);
            node.render(graphics);
            node.advanceFrame();
        }
    }

    private static boolean canShowPointer() {
        // Pointers show only on screens 0 and 92 or in game mode 15, with no message open and
        // subState not 16.
        if (screenState != 0 && screenState != 92 && gameMode != 15 || messageActive || subState == 16) {
            return false;
        }
        return true;
    }

    // Scrolls the ticker text across the top bar, repeating every 15 seconds
    private static void drawToast(Graphics graphics) {
        if (toastText == null) {
            return;
        }
        if (screenState == 0 && !messageActive) {
            if (GameWorld.gameTime < toastResumeTime) {
                return;
            }
            // Moves 4 pixels per frame. Once the text is fully past the left edge it pauses 15000
            // ms of gameTime, and bits 1 and 4 redraw the top bar it covered.
            toastX -= 4;
            if (toastX < 240) {
                graphics.setClip(0, 0, 240, 320);
                graphics.setColor(13034751);
                graphics.fillRect(0, 18, 240, 16);
                textRenderer.drawString(graphics, toastText, toastX, 22, 20, 1);
            }
            textRenderer.measureString(toastText);
            int width = Sprite.textWidth;
            if (toastX + width < 0) {
                toastResumeTime = GameWorld.gameTime + 15000L;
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
        toastResumeTime = GameWorld.gameTime + 15000L;
        toastX = 240;
    }

    private static void setToast(int textId) {
        // An id of 0 or below removes the toast.
        if (textId <= 0) {
            toastText = null;
        } else {
            toastText = getScriptString(textId);
            toastResumeTime = GameWorld.gameTime + 15000L;
        }
        toastX = 240;
    }

    private static void clearTarget() {
        // -1 in the first seven entries means no target. The last two are pointer offsets and
        // reset to 0.
        targetData[0] = -1;
        targetData[1] = -1;
        targetData[2] = -1;
        targetData[3] = -1;
        targetData[4] = -1;
        targetData[5] = -1;
        targetData[6] = -1;
        targetData[7] = 0;
        targetData[8] = 0;
    }
}
