import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

// Save records, the level script table and the yes/no dialog.
public final class GameCanvas extends Canvas implements Runnable
{
    static int screenState;
    static int dialogChoice;
    static boolean optionFlag;
    static boolean dialogOpened;
    static AnimatedSprite[] sprites;
    static byte[][] frameData;
    static Unit[] units;
    static String messageText;
    static boolean igpFlag;
    static int currentState;
    static int pendingState;
    static int selectedIndex = -1;
    static int frameCount;
    static int tickCount;
    static int animTick = 0;
    static int menuOption = 0;
    static BitmapFont font;
    static String playerName;
    static String inputText;
    static int difficulty;
    public static byte primaryOption;
    public static byte secondaryOption;
    static boolean eventPending;
    static byte[] saveBuffer;
    static int levelCount;
    static short[] levelIds;
    static int currentLevel;
    static int pendingSubIndex;
    static byte[] levelEntryCounts;
    static boolean scriptActive;
    static int cursorIndex;
    static int lastUnit;
    static Unit focusObject;
    static int totalEntries;
    static short[] entryOffsets;
    static byte[] codeBytes;
    static boolean[] entryLoaded;
    static int[] entryIds;
    static byte[] entryTypes;
    static byte[] entryFlags;
    static int[] entryTargets;
    static int[] entryDataPos;
    static int[] entryEnds;
    static int[] entryTimers;
    static int[] entryCounters;
    static AnimatedSprite[] entrySprites;
    static AnimatedSprite[] entryAltSprites;
    static Unit[] entryUnits;
    static int entryCount;
    static int firstEntry;
    static long packedTimer;
    static int hudXp;
    static int promoTimer;
    static boolean timerFrozen;
    static int fadeCounter;
    static String pendingMessage;
    static long messageDeadline;
    static short[] statValues;
    static int bonusPoints;
    static int credits;
    public static int displayMode;
    static Graphics canvasGraphics;
    static byte[] inputStates;
    static boolean advanceNow;

    // Reads a big-endian 64-bit value.
    static long readLong(final byte[] array, final int n) {
        // Big-endian: bytes 00 00 00 00 00 00 01 02 give 258. The last byte needs no long cast
        // because the masked int is never negative.
        return ((long)(array[n + 0] & 0xFF) << 56
                | (long)(array[n + 1] & 0xFF) << 48
                | (long)(array[n + 2] & 0xFF) << 40
                | (long)(array[n + 3] & 0xFF) << 32
                | (long)(array[n + 4] & 0xFF) << 24
                | (long)(array[n + 5] & 0xFF) << 16
                | (long)(array[n + 6] & 0xFF) << 8
                |  (array[n + 7] & 0xFF));
    }

    // Writes or reads the single flag byte kept in the "IGP142" record store.
    private static void saveFlagRecord(final boolean save) {
        final byte[] array = { 0 };
        try {
            // Record id 1 is taken to be the record that the first save added.
            final RecordStore open = RecordStore.openRecordStore("IGP142", true);
            if (save) {
                array[0] = (byte)(igpFlag ? 1 : 0);
                if (open.getNumRecords() == 0) {
                    open.addRecord(array, 0, 1);
                }
                else {
                    open.setRecord(1, array, 0, 1);
                }
            }
            else if (open.getNumRecords() == 0) {
                igpFlag = false;
            }
            else {
                open.getRecord(1, array, 0);
                igpFlag = (array[0] == 1);
            }
            open.closeRecordStore();
            System.gc();
        }
        catch (final Exception ex) {}
    }

    // Saves the game into the record store, or loads it back. With rawOnly
    // the record is only copied into saveBuffer; with headerOnly only the
    // first two bytes are applied.
    private static boolean syncSaveRecord(final boolean save, final boolean rawOnly, final boolean headerOnly) {
        RecordStore open = null;
        RecordEnumeration enumerateRecords = null;
        boolean result;
        try {
            // One 4053-byte buffer is allocated once and reused for every save and load.
            if (saveBuffer == null) {
                saveBuffer = new byte[4053];
            }
            // The store is named "LasVegasNights0", and deleteSaveRecord removes the same name.
            open = RecordStore.openRecordStore(new StringBuffer().append("LasVegasNights").append(0).toString(), true);
            enumerateRecords = open.enumerateRecords(null, null, false);
            if (!rawOnly && save) {
                final Unit player = units[0];
                // Single-byte fields keep only the low 8 bits and read back sign-extended. For
                // example, credits of 200 load as -56.
                saveBuffer[0] = (byte) credits;
                saveBuffer[1] = (byte) difficulty;
                for (int i = 0; i < Unit.statCount; i++) {
                    saveBuffer[2 + i] = (byte) player.stats[i];
                }
                writeInt(player.pos[0], saveBuffer, 59);
                writeInt(player.pos[1], saveBuffer, 63);
                writeInt(player.stats[42], saveBuffer, 67);
                saveBuffer[71] = (byte) menuOption;
                writeLong(MapRenderer.currentTime, saveBuffer, 72);
                for (int i = 0; i < 32; i++) {
                    writeShort(MapRenderer.tileStates[i], saveBuffer, 80 + i * 2);
                }
                for (int i = 0; i < 16; i++) {
                    saveBuffer[144 + i] = MapRenderer.zoneFlags[i];
                }
                writeInt(bonusPoints, saveBuffer, 210);
                for (int i = 0; i < 9; i++) {
                    writeShort(statValues[i], saveBuffer, 214 + i * 2);
                }
                writeLong(MapRenderer.getElapsedTime(), saveBuffer, 232);
                saveBuffer[240] = (byte) promoTimer;
                writeShort((short) hudXp, saveBuffer, 241);
                writeLong(packedTimer, saveBuffer, 243);
                saveBuffer[251] = (byte) (timerFrozen ? 1 : 0);
                saveBuffer[252] = (byte) (MapRenderer.mapFlag ? 1 : 0);
                saveBuffer[253] = Unit.progressLevel;
                saveBuffer[254] = (byte) Unit.progressStep;
                saveBuffer[255] = (byte) (Unit.progressFlag ? 1 : 0);
                writeShort(Unit.progressScore, saveBuffer, 256);
                saveBuffer[257] = primaryOption;
                saveBuffer[258] = secondaryOption;
                System.arraycopy(Unit.slotValues, 0, saveBuffer, 259, 5);
                System.arraycopy(Unit.slotStates, 0, saveBuffer, 264, 5);
                writeLong(Unit.unlockMask, saveBuffer, 160);
                for (int i = 0; i < 25; i++) {
                    saveBuffer[185 + i] = Unit.unlocked[i] ? (byte) 1 : (byte) 0;
                }
                for (int i = 0; i < 16; i++) {
                    writeLong(Unit.records[i], saveBuffer, 269 + i * 8);
                }
                for (int i = 0; i < 56; i++) {
                    writeShort((short) (int) Unit.tallies[i], saveBuffer, 397 + i * 2);
                }
                for (int i = 0; i < player.inventory.length; i++) {
                    saveBuffer[509 + i] = player.inventory[i];
                }
                for (int i = 0; i < 64; i++) {
                    if (i < MapRenderer.timestamps.length) {
                        writeLong(MapRenderer.timestamps[i], saveBuffer, 549 + i * 8);
                    }
                }
                for (int i = 0; i < 25; i++) {
                    saveBuffer[1061 + i] = (byte) Unit.questStages[i];
                }
                for (int i = 0; i < 168; i++) {
                    saveBuffer[1086 + i] = (byte) Unit.eventFlags[i];
                }
                writeInt(Unit.totalValue, saveBuffer, 1254);
                for (int i = 0; i < 200; i++) {
                    if (i < Unit.historyText.length()) {
                        saveBuffer[1258 + i] = (byte) Unit.historyText.charAt(i);
                    } else {
                        saveBuffer[1258 + i] = 0;
                    }
                }
                saveBuffer[1458] = (byte) Unit.rank;
                System.arraycopy(Unit.settings, 0, saveBuffer, 1459, 17);
                for (int i = 0; i < 10; i++) {
                    if (i < playerName.length()) {
                        saveBuffer[1808 + i] = (byte) playerName.charAt(i);
                    } else {
                        // Names shorter than 10 characters are padded with -127. Characters are
                        // truncated to their low byte, as in the history text above.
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
                    if (unit != null && unit.dialogFlags != null) {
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
                            saveBuffer[base + 58 + j] = unit.attributes[j];
                        }
                        // Saving has a side effect: engaged units below index 28 are disengaged
                        // after their stats have been copied.
                        if (i < 28 && unit.isEngaged()) {
                            unit.disengage();
                        }
                        for (int j = 0; j < 10; j++) {
                            saveBuffer[base + 79 + j] = unit.dialogFlags[j];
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
                if (enumerateRecords.hasNextElement()) {
                    open.setRecord(enumerateRecords.nextRecordId(), saveBuffer, 0, saveBuffer.length);
                    return true;
                }
                open.addRecord(saveBuffer, 0, saveBuffer.length);
                return true;
            }
            try {
                // An empty store makes nextRecordId throw InvalidRecordIDException, which turns
                // into a false result.
                final byte[] record = open.getRecord(enumerateRecords.nextRecordId());
                // A record shorter than the full layout is rejected and nothing is applied.
                if (record.length < 4053) {
                    return false;
                }
                System.arraycopy(record, 0, saveBuffer, 0, record.length);
                if (headerOnly) {
                    credits = saveBuffer[0];
                    difficulty = saveBuffer[1];
                    return true;
                }
                // Only the fields below are applied here. Position, stats and the other stored
                // sections stay in saveBuffer only.
                if (!rawOnly) {
                    menuOption = saveBuffer[71];
                    bonusPoints = readInt(saveBuffer, 210);
                    for (int i = 0; i < 9; i++) {
                        statValues[i] = (short) readWord(saveBuffer, 214 + i * 2);
                    }
                    promoTimer = saveBuffer[240];
                    hudXp = readWord(saveBuffer, 241);
                    packedTimer = readLong(saveBuffer, 243);
                    timerFrozen = saveBuffer[251] == 1;
                    MapRenderer.mapFlag = saveBuffer[252] == 1;
                    Unit.progressLevel = saveBuffer[253];
                    Unit.progressStep = saveBuffer[254];
                    Unit.progressFlag = saveBuffer[255] == 1;
                    Unit.progressScore = (short) readWord(saveBuffer, 256);
                    primaryOption = saveBuffer[257];
                    secondaryOption = saveBuffer[258];
                    System.arraycopy(saveBuffer, 259, Unit.slotValues, 0, 5);
                    System.arraycopy(saveBuffer, 264, Unit.slotStates, 0, 5);
                    System.arraycopy(saveBuffer, 1459, Unit.settings, 0, 17);
                    MapRenderer.restored = true;
                    return true;
                }
                // With rawOnly the record has only been copied into saveBuffer. A call with
                // rawOnly and save both true also lands here, so it reads instead of writing.
                result = true;
            }
            catch (final InvalidRecordIDException ex) {
                enumerateRecords.reset();
                return false;
            }
        }
        catch (final Exception ex2) {
            return false;
        }
        finally {
            // The finally block runs on every return above, so the enumeration and store are
            // released even on the early false returns.
            if (enumerateRecords != null) {
                enumerateRecords.destroy();
            }
            if (open != null) {
                try {
                    open.closeRecordStore();
                }
                catch (final RecordStoreException ex3) {}
            }
            System.gc();
        }
        return result;
    }

    private static void deleteSaveRecord() {
        try {
            // Deletes the whole store, not a single record; failures such as a missing store are
            // ignored.
            RecordStore.deleteRecordStore(new StringBuffer().append("LasVegasNights").append(0).toString());
        }
        catch (final Exception ex) {}
    }

    // Draws the two-choice dialog around Unit.labelText and handles its keys.
    private static void drawOptionsMenu(final Graphics graphics) {
        if (displayMode == 6) {
            graphics.setClip(0, 0, 240, 320);
        }
        if (screenState == 16) {
            graphics.setColor(0);
            graphics.fillRect(0, 257, 240, 22);
        }
        Unit.labelText = Unit.wrapText(Unit.labelText, 226);
        // One line is added for spacing. For a two-line text, textHeight is 42, boxHeight is 118,
        // and the box top is 38 + (122 >> 1) = 99.
        final int textHeight = (1 + countLines(Unit.labelText)) * 14;
        final int boxHeight = 40 + textHeight + 36;
        int i = 38 + (240 - boxHeight >> 1);
        // y of the separator above the two choices.
        final int n3 = 18 + i + textHeight - 2;
        Unit.drawBox(graphics, 7, i, 226, boxHeight, 13034751, 0, 0);
        graphics.setColor(7029234);
        graphics.fillRect(8, i + 1, 224, 18);
        graphics.drawLine(23, n3, 217, n3);
        // While dialogOpened is set, the choice is forced every frame: 0 normally, 1 in screen
        // state 2.
        if (dialogOpened) {
            dialogChoice = 0;
        }
        if (dialogOpened && screenState == 2) {
            dialogChoice = 1;
        }
        graphics.setColor(0);
        graphics.fillRect(7, i + 1 + 18, 226, 1);
        int n4 = 717;
        int n5 = 334;
        int n6 = 333;
        if (5 == screenState || screenState == 2) {
            n4 = 43;
            n5 = 20;
            n6 = 19;
            if (screenState == 2) {
                n5 = 19;
                n6 = 20;
            }
        }
        font.drawText(graphics, GLoftLVNI.decodeString(n4), 120, i + 2 + 9 - 6, 17, 0);
        i += 27;
        if (Unit.labelText != null) {
            font.drawText(graphics, Unit.labelText, 120, i, 17, 1);
        }
        int n2 = i + textHeight;
        graphics.setColor(3913727);
        // Choice 0 highlights the lower row, choice 1 the upper one. The highlighted row is drawn
        // with style 0.
        graphics.fillRect(8, n2 + (1 - dialogChoice) * 18, 224, 18);
        n2 += 4;
        font.drawText(graphics, GLoftLVNI.decodeString(n5), 120, n2, 17, 1 - dialogChoice);
        n2 += 18;
        font.drawText(graphics, GLoftLVNI.decodeString(n6), 120, n2, 17, dialogChoice);
        // With two choices, both keys simply toggle; the modulo and the wrap to 1 give the same
        // result.
        if (inputStates[1] < 0) {
            dialogChoice = (dialogChoice + 1) % 2;
        }
        if (inputStates[2] < 0) {
            dialogChoice--;
            if (dialogChoice < 0) {
                dialogChoice = 1;
            }
        }
        // In screen state 2, advancing or key 14 closes the dialog at once. In state 5, advancing
        // leaves the text in place.
        if (screenState == 2 && (advanceNow || inputStates[14] < 0)) {
            Unit.labelText = null;
            return;
        }
        if (advanceNow && 5 != screenState) {
            Unit.labelText = null;
        }
    }

    // Parses the level script table: a level count, then per level its id
    // and entry count, then the entries with their commands. Only offsets
    // are recorded; operand sizes depend on the opcode.
    static void initLevelTable(final byte[] array) {
        totalEntries = 0;
        // pos is a short, so every offset in the table must stay below 32768.
        short pos = 1;
        // levelCount and each entry count are signed bytes; values above 127 read as negative.
        levelCount = array[0];
        levelIds = new short[levelCount];
        levelEntryCounts = new byte[levelCount];
        for (int i = 0; i < levelCount; ++i) {
            levelIds[i] = readShort(array, pos);
            short next = (short)(pos + 2);
            final byte[] counts = levelEntryCounts;
            pos = (short)(next + 1);
            counts[i] = array[next];
            totalEntries += levelEntryCounts[i];
        }
        // This array has one extra slot so that entry n always ends at entryOffsets[n + 1]; the
        // last slot holds the end of the table.
        entryOffsets = new short[totalEntries + 1];
        entryLoaded = new boolean[totalEntries];
        entryIds = new int[totalEntries];
        entryTypes = new byte[totalEntries];
        entryFlags = new byte[totalEntries];
        entryTargets = new int[totalEntries];
        entryDataPos = new int[totalEntries];
        entryEnds = new int[totalEntries];
        entryTimers = new int[totalEntries];
        entryCounters = new int[totalEntries];
        entrySprites = new AnimatedSprite[totalEntries];
        entryAltSprites = new AnimatedSprite[totalEntries];
        entryUnits = new Unit[totalEntries];
        codeBytes = array;
        int entry = 0;
        for (int i = 0; i < levelCount; ++i) {
            for (int n3 = 0; n3 < levelEntryCounts[i]; ++n3) {
                entryOffsets[entry] = pos;
                final byte type = array[pos];
                entryTypes[entry] = type;
                entryFlags[entry] = array[pos + 1];
                short cursor = (short)(pos + 2);
                // Types 2 and 3 carry two extra bytes after type and flags; for type 2 these are
                // the actor id read in initEntry.
                if (type == 2 || type == 3) {
                    cursor += 2;
                }
                final short commandCount = readShort(array, cursor);
                pos = (short)(cursor + 2);
                // Each command has two leading bytes, a one-byte operand count, then the operands.
                // Each operand is a one-byte opcode plus the extra bytes this switch adds.
                for (int j = 0; j < commandCount; ++j) {
                    final short countPos = (short)(pos + 2);
                    pos = (short)(countPos + 1);
                    final byte opCount = array[countPos];
                    for (int k = 0; k < opCount; ++k) {
                        final short opPos = pos;
                        pos++;
                        // These sizes must match how each opcode's bytes are actually laid out. A
                        // wrong size shifts every later entry offset. Opcodes not listed take no
                        // extra bytes.
                        switch (array[opPos] & 0xFF) {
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

    private static void initEntry(final int n, final boolean flagged) {
        resetEntry(n);
        entryLoaded[n] = true;
        entryIds[n] = -1;
        entryTargets[n] = -1;
        entryEnds[n] = entryOffsets[n + 1];
        entryTimers[n] = 0;
        entryCounters[n] = 0;
        // Skips the type and flag bytes.
        int pos = entryOffsets[n] + 2;
        switch (entryTypes[n]) {
            case 2: {
                final short actorId = readShort(codeBytes, pos);
                pos += 2;
                final int slot = MapRenderer.findIndex(actorId, 0, MapRenderer.entryCount - 1);
                // A normal-action slot drives the map actor's sprite directly with no unit.
                // Otherwise the unit found by type supplies the sprite through its attribute 5.
                if (MapRenderer.isNormalAction(MapRenderer.unitTable[slot][0])) {
                    entryUnits[n] = null;
                    entrySprites[n] = MapRenderer.actors[slot];
                    break;
                }
                final Unit unit = MapRenderer.findActorByType(actorId);
                entrySprites[n] = sprites[unit.attributes[5]];
                entryUnits[n] = unit;
                break;
            }
            default:
                break;
        }
        // Skips the two-byte command count. For type 2 entries, entryDataPos then points at the
        // first command.
        pos += 2;
        entryDataPos[n] = pos;
        // Bit 2 of the entry flags records the flagged argument; other bits from the table are
        // kept.
        if (flagged) {
            entryFlags[n] |= 2;
            return;
        }
        entryFlags[n] &= ~2;
    }

    private static void resetEntry(final int n) {
        entryLoaded[n] = false;
        entrySprites[n] = null;
        entryAltSprites[n] = null;
        entryUnits[n] = null;
    }

    static boolean enterLevel(final int n) {
        // Plain entry always returns to state 0 afterwards.
        return enterLevelAt(n, 0);
    }

    private static boolean enterLevelAt(final int pendingLevel, final int returnState) {
        if (currentState == 95) {
            Unit.setState(false, 109);
        }
        sprites[0].setSequence(0);
        if (MapRenderer.activeIndex != -1) {
            units[MapRenderer.activeIndex].selected = false;
        }
        clearHudArea();
        // If no level id matches, false is returned, but the sprite reset, deselection and HUD
        // clearing above have already happened.
        for (int i = 0; i < levelCount; ++i) {
            if (levelIds[i] == pendingLevel) {
                loadLevelEntries(i);
                currentLevel = pendingLevel;
                // pendingSubIndex holds the state that finishLevel restores afterwards.
                pendingSubIndex = returnState;
                return true;
            }
        }
        return false;
    }

    private static void loadLevelEntries(final int n) {
        pendingState = 16;
        fadeCounter = 5;
        // A level's entries are contiguous after all earlier levels' entries. For counts {3, 2, 4}
        // and n = 2, first is 5 and entries 5 to 8 are loaded.
        int first = 0;
        for (int i = 0; i < n; ++i) {
            first += levelEntryCounts[i];
        }
        firstEntry = first;
        entryCount = levelEntryCounts[n];
        cursorIndex = 0;
        lastUnit = -1;
        focusObject = null;
        scriptActive = true;
        for (int j = 0; j < entryCount; ++j) {
            initEntry(firstEntry + j, false);
        }
    }

    private static void finishLevel() {
        // Drops the sprite and unit references held by this level's entries.
        for (int i = 0; i < entryCount; ++i) {
            resetEntry(firstEntry + i);
        }
        scriptActive = false;
        currentState = pendingSubIndex;
        pendingState = pendingSubIndex;
        Unit.refreshPending = true;
        animTick = 0;
        final Unit player = units[0];
        final int[] array = new int[2];
        MapRenderer.toScreenCoords(player.pos[0], player.pos[1], array);
        // When edgeSide gives -1, the target nearest screen point (120,120) is made lastSelected
        // only for the duration of clearLevelState.
        if (MapRenderer.edgeSide(array) == -1) {
            array[0] = 120;
            array[1] = 120;
            MapRenderer.lastSelected = MapRenderer.findNearestTarget(array);
            clearLevelState(player);
            MapRenderer.lastSelected = -1;
        }
        if (pendingMessage != null) {
            // A pending message is given a deadline 15000 past the current map time.
            messageDeadline = MapRenderer.currentTime + 15000L;
        }
        eventPending = false;
        // This must run before currentLevel is reset, because it receives the id of the level just
        // finished.
        handleCommand(11, currentLevel);
        currentLevel = -1;
        MapRenderer.activeIndex = -1;
        MapRenderer.hoverUnitId = -1;
        MapRenderer.drawStatusBar(canvasGraphics, true, true);
        MapRenderer.updateTriggers();
    }
}
