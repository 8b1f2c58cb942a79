import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/*
 * The current place: its map, objects, NPCs and camera, the game clock, the script variables and
 * flags, the actions of map objects and the interaction menus of units, travel between places and
 * the map, HUD and panel drawing. Static members only.
 *
 * DATA LAYOUT (all multi-byte values little-endian; "matrix" = GLoftLVNI.readShortMatrix, "raw" =
 * GLoftLVNI.readEntry, i.e. the entry payload after its type byte)
 *
 * Sprites are parsed with maxPalettes -1, part rectangles and alpha (Sprite.parseData(d, 0, -1,
 * true, true)); animations[] and actor sprites get cached images for palette 0, the font and the
 * tile sheet none.
 *
 * Pack /0 (open at boot step 3; initView reads entries 3-29 once; 30 entries):
 *   3  raw     font glyph index: 256 bytes, char code -> font frame (Sprite.charIndex)
 *   4  sprite  text font (GameCanvas.textRenderer), >= 5 palettes
 *   5  raw     28 bytes: animations[] slot whose sprite hudNodes[i] uses (255 = no node)
 *   6+k sprite animations[k], k = 0..23; an entry with no payload leaves the slot empty
 *
 * Pack /11 (left open by Unit.loadTables in load step 5; the step-5 loaders read from it and leave
 * it open for step 6; 21 entries):
 *   6  raw     Unit.ruleTable, the interaction events: u8 G, G x u16 group offset; a group is
 *              u8 record count, then its records: 10-byte header [0-1] u16 condition rule
 *              (0xFFFF always), [2] partner animation (255 none), [3-4] unused, [5] player sprite
 *              sequence, [6] duration in frames, [7] i8 delay in frames (negative: frames before
 *              the player's sequence starts), [8] i8 change of the partner's stat 48, [9] bit 0
 *              grants item 13, bit 1 sends the player to place 22 afterwards; then the effects
 *              on the player: u8 n, n x (u8 stat, i8 change), the first 3 previewed in phase 7.
 *   13 matrix  global tables, one row each: 0 choiceTable (8: 4 choices, 4 one-based cursor
 *              targets), 1 slotTable, 2 levelIds, 3 levelBonuses, 4 eventLocations ([0] = none),
 *              5 eventCosts, 6 eventTargets, 7 eventRewards, 8 musicLoops (loop count per sound
 *              id: a place's music, and the sound the pause menu resumes, any of 0..39; the
 *              slot machine reads musicLoops[currentMusic], so its places need a music id)
 *   14 matrix  actions, one row per action id: 0 label string, 1 price, 2 bet, 3 phase started
 *              (0 none, 88 slots, 89 cards, 90 tables, 97 card game), 4 player sprite sequence
 *              (-1 none), 5 cooldown group, 6 stat A (-1 none), 7 change A, 8 stat B, 9 change B
 *   15 matrix  cooldown groups, one row each: 0 timestamps slot (0..63), 1 label string,
 *              2 unused, 3 time cost in minutes, 4 unused, 5 cooldown in minutes
 *              (getActionParam(group, f) reads column f + 1)
 *   16 raw     menuTable: u8 G groups, G x u16 group record offset, u8 T templates,
 *              T x u16 option counts of template t (nibble g = options of group g, 0..4).
 *              Records are 8 bytes: 0 kind, 1-2 u16 label string, 3 icon (255 none),
 *              4 event group in Unit.ruleTable, 5 submenu entry count (0 none),
 *              6-7 u16 first submenu label string (entry i uses label + i; also the labels
 *              of the four choices of group 0 options 0 and 1).
 *              A group record (its [5] is its option count) is followed by its option records.
 *   17 matrix  action lists, one row per list: the action ids an object offers (at most 4)
 *   18 matrix  object table, rows sorted by id [1], at most 255 rows (cells list rows by byte),
 *              at least 10 columns (columns left out read as -1):
 *              0 type, 1 id (scripts name units by a byte: ids of spawns they use <= 255),
 *              2-3 world pixel x,y (top-left of the cell's 44x22 box),
 *              4 marker sequence (-1 none), 5 link, 6 value shown against variable 27 (-1 none),
 *              7 flags (bit 0 = removed), 8 actor sprite entry in /2 (-1 none),
 *              9 first path node id (type 158) (-1 none; node ids are kept in a byte, so
 *              <= 127), 10 action list (type 3) or start animation (type 158), 11-13 level
 *              script run on trigger 0 (stepped on), 1 (used, talked to, arrived at) and 2
 *              (action done) (-1 none), 14 presence rule (-1 always).
 *              Types: 0 sprite, 1 exit ([5] destination place, -1 world map, -2 none),
 *              2 camera anchor ([2],[3] camera position, [5] caption string), 3 action spot,
 *              5 arrival point ([5] place coming from, -1 any), 54 target spot, 87 touch sprite,
 *              158 NPC spawn ([5] unit template), 168 path node ([5] next node id, -3 end,
 *              -2 leave the map).
 *   19 raw     indexTable: u8 T, T x u16 template record offset, u8 S, S x u8 stat index
 *              (index 0 unused); template record: u8 length L of its generators, u8 gender,
 *              L bytes of generators (Unit.applyTemplate: one per listed stat, a header whose low
 *              bits are 0 literal, 1 range lo..hi, 2 pick one of header >> 2 values; values are
 *              signed bytes), u8 n (1..8), n kind values (a stat index of the lead).
 *   20 raw     tileData: 1 byte, then 5 bytes per unit animation a (Unit.setAnim; a is read
 *              from a signed byte, so 0..127): [0] sprite sequence (sequences 4..7 walk the
 *              path nodes, as animation 61 must), [1] shift << 3 | kind, [2-3] unused,
 *              [4] thought icon, animations[1] sequence (255 none).
 *
 * Pack /2 (opened by updateSpawns in load step 7 and by travel):
 *   0  matrix  places, one row per place: 0 first object row, 1 last object row, 2 first and
 *              3 last NPC row (spawn kinds of the shooting game), 4 music id (-1 none),
 *              5 home (1), 6 arrival object row (-1 = map centre)
 *   1  sprite  tile sheet: frame f is drawn with its origin at the top corner of a cell;
 *              palettes 0 day, 1 dusk, 2 night (or fewer)
 *   2  raw     level script table (GameCanvas.initEvents -> initLevelTable)
 *   3-5        unused (type byte only)
 *   6  raw     32 signed bytes: initial script variables (read by GameCanvas)
 *   7+p raw    map of place p: u8 W, u8 H, W*H x u16 cell code, W*H x u8 tile frame (255 none),
 *              u8 L, L x 4 u8 object rows of cell list i (255 empty). Cell code: bits 0-1 kind
 *              (1 wall, 2 has list), bits 2-10 list index, 0x800 occupied (kept 0),
 *              0x1000 special zone, 0x2000 player only.
 *   other      actor sprites named by object column 8, drawn with their origin at the object's
 *              [2],[3] (idle sequence 0, used 1).
 *
 * Isometric projection: map position (x, y) in 8.8 cells -> world pixel
 * ((x - y) * 22 >> 8) + H * 22, (x + y) * 11 >> 8. Camera: screen = world - camera (+38 in y).
 * Object sprites (actors) keep play-area positions relative to the camera, like the units'
 * toScreenCoords, and are drawn through a parent node 38 px down; beginFrame moves them with
 * the camera, so script tracks can drive them in the same coordinates.
 *
 * Note: moveActor(Unit, ...) stays here although Unit has an instance moveActor: Unit.moveToward
 * has already moved the unit, and Unit.moveActor would move it again; this one only picks the
 * walk sequence and facing.
 */
final class MapRenderer {

    // Camera (world pixels of the top-left of the 240x240 play area) and the buffer cache.
    static int cameraX;
    static int cameraY;
    static int imageWidth;
    static int imageHeight;
    static int x = -10000;
    static int y = -10000;
    static boolean snapped;
    static int selectedLocation = -1;
    static String hintText;
    static Image bufferImage;
    static Graphics bufferGraphics;
    static final int[] isoXScale = {181, 181};
    static final int[] isoYScale = {-181, 181};

    // Map of the current place.
    static int levelWidth;
    static long[] cellKeys;
    static short[] tileFlags;
    static byte[] cellSlots;
    static byte[] tileData;

    // Objects and units.
    static short[][] unitTable;
    static int objectCount;
    static int firstEvent;
    static int lastEvent = -1;
    static int firstEnemyIndex;
    static int lastEnemyIndex = -1;
    static SpriteNode[] actors;
    static int activeIndex = -1;
    static int nearestIndex = -1;
    static int focusedActor = -1;
    static int lastHitUnit = -1;
    static int hoverUnitId = -1;
    static int movingObject = -1;
    static int maxSteps;
    static int hintCount;
    static int[] actionIds = new int[4];
    static boolean autoFollow;
    static int[] tempPos;
    static int pendingCount;
    static int markerCount;
    static int[] markerIndices;
    static SpriteNode[] markerNodes;
    static int lockedAreaId = -1;
    static byte[] indexTable;

    // Script state.
    static short[] scriptFlags;
    static byte[] config;
    static boolean stateDirty;
    static int cellX;
    static int cellY;
    static boolean arrivedX;
    static boolean arrivedY;
    static int eventDuration;
    static byte eventDelay;
    static byte eventWait;
    static int eventAnim;
    static boolean eventBonus;
    static byte[] menuTable;

    // Clock.
    static long rawFlagAcc;
    static long bestScoreLimit;
    static long delayTicks2 = 100;
    static int lastMinute = -1;
    static boolean clockRunning = true;
    static long[] timestamps = new long[64];

    // Actions, prices and tables.
    static int[] priceTable;
    static String[] shopLabels = new String[3];
    static int[] levelIds;
    static int[] levelBonuses;
    static int[] jobList;
    static short[] choiceTable;
    static short[] slotTable;

    // Travel and places.
    static int travelStep;
    static Object travelPath;
    static Object activePath;
    static boolean travelPending;
    static boolean arrivalPending;
    static boolean atHome;
    static int eventSlot = -1;
    static int[] eventLocations;
    static int[] eventCosts;
    static int[] eventTargets;
    static int[] eventRewards;
    static boolean mapFlag;
    static int currentMusic;
    static int[] musicLoops;

    // Drawing and session flags.
    static int highlight = -1;
    static int pendingIndex = -1;
    static boolean forceReload;
    static boolean pendingReload;
    static boolean targetPending;
    static boolean resetRequested;
    static boolean restored;
    static boolean inputLocked;
    static boolean busy;
    static Vector messageQueue = new Vector();

    // Private state.
    private static final int DAY = 1440000;
    private static final int TRAVEL_STEPS = 4;
    private static short[][] places;
    private static short[][] actions;
    private static short[][] groups;
    private static short[][] actionLists;
    private static boolean[] actionEnabled;
    private static boolean[] present;
    private static int levelHeight;
    private static int originX;
    private static int camMinX;
    private static int camMaxX;
    private static int camMinY;
    private static int camMaxY;
    private static byte[] tileFrames;
    private static Sprite tileSheet;
    private static Sprite[] actorSprites;
    private static int loadedPlace = -1;
    private static int lastPlace = -1;
    private static int actorCamX;
    private static int actorCamY;
    private static int drawnPalette;
    private static SpriteNode viewNode;
    private static int standingOn = -1;
    private static int menuCounts;
    private static int forcedRecord = -1;
    private static int eventStage;
    private static int eventTicks;
    private static int[] eventSpot;
    private static boolean actionNormal;
    private static long frozenClock;
    private static long playTime;
    private static boolean inLoadTables;
    private static boolean interacting;

    private MapRenderer() {
    }

    /*****************************************
     *          Coordinates and camera       *
     *****************************************/

    /** Map 8.8 position -> world pixels. */
    static void mapToView(int mapX, int mapY, int[] out) {
        out[0] = ((mapX - mapY) * 22 >> 8) + originX;
        out[1] = (mapX + mapY) * 11 >> 8;
    }

    /** Map 8.8 position -> play-area pixels relative to the camera (callers add 38 to y). */
    static void toScreenCoords(int mapX, int mapY, int[] out) {
        mapToView(mapX, mapY, out);
        out[0] -= cameraX;
        out[1] -= cameraY;
    }

    /** Inverse of toScreenCoords: script play-area pixels -> map 8.8 position. */
    static void mapToScreen(int px, int py, int[] out) {
        worldToMap(px + cameraX, py + cameraY, out);
    }

    private static void worldToMap(int wx, int wy, int[] out) {
        int a = wx - originX;
        out[0] = (a * 128 + wy * 256) / 22;
        out[1] = (wy * 256 - a * 128) / 22;
    }

    /** Map position of the centre of an object's cell. */
    static void toIsoCoords(int objectIndex, int[] out) {
        short[] row = unitTable[objectIndex];
        worldToMap(row[2] + 22, row[3] + 11, out);
    }

    static boolean intersectsClip(int l1, int t1, int r1, int b1, int l2, int t2, int r2, int b2) {
        return l1 < r2 && r1 > l2 && t1 < b2 && b1 > t2;
    }

    static void normalize(int[] v) {
        int len = GLoftLVNI.isqrt((long) v[0] * v[0] + (long) v[1] * v[1]);
        if (len > 0) {
            v[0] = (v[0] << 8) / len;
            v[1] = (v[1] << 8) / len;
        }
    }

    /** Distance between two cells, in 1/16 cell. */
    static int distance(int x1, int y1, int x2, int y2) {
        long dx = x2 - x1;
        long dy = y2 - y1;
        return GLoftLVNI.isqrt((dx * dx + dy * dy) << 8);
    }

    /** Side (0 left, 1 right, 2 top, 3 bottom) by which a play-area point leaves the view, -1 inside. */
    static int lookupCell(int[] screenPt) {
        if (screenPt[0] < 0) {
            return 0;
        }
        if (screenPt[0] >= 240) {
            return 1;
        }
        if (screenPt[1] < 0) {
            return 2;
        }
        if (screenPt[1] >= 240) {
            return 3;
        }
        return -1;
    }

    /** Edge strip (side as lookupCell) holding the point where the view can still move on, -1 none. */
    static int edgeSide(int[] screenPt) {
        int px = screenPt[0];
        int py = screenPt[1];
        if (px < 24 && cameraX > camMinX) {
            return 0;
        }
        if (px >= 216 && cameraX < camMaxX) {
            return 1;
        }
        if (py < 24 && cameraY > camMinY) {
            return 2;
        }
        if (py >= 216 && cameraY < camMaxY) {
            return 3;
        }
        return -1;
    }

    /** Camera anchor (type 2) whose view centre is nearest to a play-area point, -1 none. */
    static int findNearest(int[] screenPt) {
        int wx = screenPt[0] + cameraX;
        int wy = screenPt[1] + cameraY;
        int best = -1;
        long bestDist = Long.MAX_VALUE;
        for (int i = firstEvent; i <= lastEvent; i++) {
            short[] row = unitTable[i];
            if (row[0] != 2 || !isPresent(i)) {
                continue;
            }
            long dx = row[2] + 120 - wx;
            long dy = row[3] + 120 - wy;
            long d = dx * dx + dy * dy;
            if (d < bestDist) {
                bestDist = d;
                best = i;
            }
        }
        return best;
    }

    /*****************************************
     *             Cells and walls           *
     *****************************************/

    private static int cellAt(int mapX, int mapY) {
        if (tileFlags == null || mapX < 0 || mapY < 0) {
            return -1;
        }
        int cx = mapX >> 8;
        int cy = mapY >> 8;
        if (cx >= levelWidth || cy >= levelHeight) {
            return -1;
        }
        return cx + cy * levelWidth;
    }

    /** Cell code under a map position; outside the map counts as a wall (1). */
    static int getTile(int mapX, int mapY) {
        int cell = cellAt(mapX, mapY);
        if (cell < 0) {
            return 1;
        }
        return tileFlags[cell] & 0xFFFF;
    }

    static boolean isBlocked(int mapX, int mapY, int halfSize) {
        return (getTile(mapX - halfSize, mapY - halfSize) & 3) == 1
                || (getTile(mapX + halfSize, mapY - halfSize) & 3) == 1
                || (getTile(mapX - halfSize, mapY + halfSize) & 3) == 1
                || (getTile(mapX + halfSize, mapY + halfSize) & 3) == 1;
    }

    static boolean isBlockedAt(int tileCode, int mapX, int mapY, int ownerId, boolean isPlayer) {
        if ((tileCode & 3) == 1) {
            return true;
        }
        if (!isPlayer && (tileCode & 0x2000) != 0) {
            return true;
        }
        int cell = cellAt(mapX, mapY);
        if (cell < 0) {
            return true;
        }
        return (tileCode & 0x800) != 0 && (cellKeys[cell] & ~(1L << (ownerId & 0xff))) != 0;
    }

    /** Object of the given type in the object list of the unit's cell, -1 none. */
    static int findTileOfActor(Unit u, int objectType) {
        int code = getTile(u.position[0], u.position[1]);
        if ((code & 3) != 2 || cellSlots == null) {
            return -1;
        }
        int list = (code & 0x7FC) >> 2;
        for (int k = 0; k < 4; k++) {
            int idx = list * 4 + k;
            if (idx >= cellSlots.length || cellSlots[idx] == -1) {
                continue;
            }
            int obj = cellSlots[idx] & 0xff;
            if (unitTable[obj][0] == objectType && isPresent(obj)) {
                return obj;
            }
        }
        return -1;
    }

    /** True on the frame the player steps onto an exit; its row stays in lastHitUnit meanwhile. */
    static boolean handleTapOnCell(int mapX, int mapY) {
        int cell = cellAt(mapX, mapY);
        int hit = -1;
        for (int i = firstEvent; i <= lastEvent && cell >= 0; i++) {
            short[] row = unitTable[i];
            if (row[0] == 1 && isPresent(i)) {
                int[] pos = new int[2];
                toIsoCoords(i, pos);
                if (cellAt(pos[0], pos[1]) == cell) {
                    hit = i;
                    break;
                }
            }
        }
        if (hit == -1) {
            standingOn = -1;
            lastHitUnit = -1;
            return false;
        }
        lastHitUnit = hit;
        if (standingOn == hit) {
            return false;
        }
        standingOn = hit;
        return true;
    }

    /** After a unit stops, moves it off a cell another unit stands on. */
    static void resolveCollisions(int ownerId) {
        Unit u = unitOf(ownerId);
        if (u == null || u.position == null || cellKeys == null) {
            return;
        }
        int cell = cellAt(u.position[0], u.position[1]);
        long bit = 1L << ownerId;
        if (cell < 0 || (cellKeys[cell] & ~bit) == 0) {
            return;
        }
        int cx = u.position[0] >> 8;
        int cy = u.position[1] >> 8;
        for (int r = 1; r <= 2; r++) {
            for (int dy = -r; dy <= r; dy++) {
                for (int dx = -r; dx <= r; dx++) {
                    int nx = ((cx + dx) << 8) + 128;
                    int ny = ((cy + dy) << 8) + 128;
                    int c = cellAt(nx, ny);
                    if (c >= 0 && (tileFlags[c] & 3) != 1 && (cellKeys[c] & ~bit) == 0) {
                        u.moveTo(nx, ny);
                        return;
                    }
                }
            }
        }
    }

    /*****************************************
     *            Objects and units          *
     *****************************************/

    /** Binary search of the object table by id between rows lo and hi; -1 when missing. */
    static int findObject(int id, int lo, int hi) {
        while (lo <= hi) {
            int mid = (lo + hi) >>> 1;
            int key = unitTable[mid][1];
            if (key == id) {
                return mid;
            }
            if (key < id) {
                lo = mid + 1;
            } else {
                hi = mid - 1;
            }
        }
        return -1;
    }

    static int indexOfObject(int id) {
        return findObject(id, 0, objectCount - 1);
    }

    /** Path node id -> object row: the row of that type and id in the place, else any row with the id. */
    static int setNibble(int objectType, int nodeId) {
        for (int i = firstEvent; i <= lastEvent; i++) {
            if (unitTable[i][0] == objectType && unitTable[i][1] == nodeId) {
                return i;
            }
        }
        return findObject(nodeId, 0, objectCount - 1);
    }

    /** Object types drawn as plain sprites (actors[i]). */
    static boolean isNormalAction(int objectType) {
        return objectType == 0 || objectType == 3 || objectType == 54 || objectType == 87;
    }

    /** Object types that stand for a unit. */
    static boolean isSpecialAction(int objectType) {
        return objectType == 158;
    }

    private static boolean isPresent(int i) {
        return present != null && i >= firstEvent && i <= lastEvent && present[i - firstEvent];
    }

    private static int column(short[] row, int col) {
        return col < row.length ? row[col] : -1;
    }

    private static Unit unitOf(int index) {
        Unit[] units = GameCanvas.units;
        if (units == null || index < 0 || index >= units.length) {
            return null;
        }
        return units[index];
    }

    /** The unit spawned for an object id; spawned on demand when its row exists but it does not. */
    static Unit getUnit(int actorId) {
        Unit[] units = GameCanvas.units;
        for (int k = 1; k < units.length; k++) {
            if (units[k] != null && units[k].state != null && units[k].charIndex == actorId) {
                return units[k];
            }
        }
        int row = findObject(actorId, 0, objectCount - 1);
        if (row < 0 || !isSpecialAction(unitTable[row][0])) {
            return null;
        }
        int slot = spawnUnit(row, false);
        if (slot < 0) {
            return null;
        }
        Unit u = units[slot];
        u.buildImagesSimple(u.state[0], slot, true);
        return u;
    }

    /** Party slot holding a unit of this template, -1 none. */
    static int unitIndexOrNone(int templateId) {
        for (int k = 0; k < Unit.slotIds.length; k++) {
            Unit u = unitOf(Unit.slotIds[k]);
            if (Unit.slotIds[k] >= 1 && u != null && u.state != null && u.state[13] == templateId) {
                return k;
            }
        }
        return -1;
    }

    /**
     * Creates the unit of a spawn row (template in column 5) and returns its slot in
     * GameCanvas.units, -1 when full. Story templates 1..27 use the slot of their number; others
     * the first free slot from 28. With restored the unit keeps a blank state for a save loader.
     */
    static int spawnUnit(int objectIndex, boolean restored) {
        short[] row = unitTable[objectIndex];
        int template = row[5];
        Unit[] units = GameCanvas.units;
        int slot = -1;
        if (template >= 1 && template < 28 && units[template] == null) {
            slot = template;
        } else {
            for (int k = 28; k < units.length; k++) {
                if (units[k] == null) {
                    slot = k;
                    break;
                }
            }
        }
        if (slot < 0) {
            return -1;
        }
        Unit u = new Unit(-1, slot, template, restored, false);
        units[slot] = u;
        u.charIndex = row[1];
        if (restored) {
            return slot;
        }
        u.state[14] = (byte) objectIndex;
        int[] pos = new int[2];
        toIsoCoords(objectIndex, pos);
        u.moveTo(pos[0], pos[1]);
        if (column(row, 9) >= 0) {
            u.setAnim(61, -1, -1);
        } else {
            u.setAnim(Math.max(column(row, 10), 0), -1, -1);
            u.state[18] = -3;
        }
        return slot;
    }

    /** Moves a map object and its sprite to a world position. */
    static void placeObject(int objectIndex, int worldX, int worldY) {
        short[] row = unitTable[objectIndex];
        row[2] = (short) worldX;
        row[3] = (short) worldY;
        if (actors != null && actors[objectIndex] != null) {
            actors[objectIndex].x = (worldX - cameraX) << 8;
            actors[objectIndex].y = (worldY - cameraY) << 8;
        }
    }

    /** Puts a unit on a path object. */
    static void placeMarker(int objectIndex, Unit u) {
        int[] pos = new int[2];
        toIsoCoords(objectIndex, pos);
        u.moveTo(pos[0], pos[1]);
    }

    /** Free map position one cell beside another unit, on the requested side; null if none. */
    static int[] findNearestTarget(Unit other, boolean rightSide) {
        int s = rightSide ? 256 : -256;
        int[][] tries = {{s, 0}, {-s, 0}, {0, s}, {0, -s}};
        int owner = other.state[6] & 0xff;
        for (int k = 0; k < tries.length; k++) {
            int px = other.position[0] + tries[k][0];
            int py = other.position[1] + tries[k][1];
            int code = getTile(px, py);
            if ((code & 3) != 1 && !isBlockedAt(code, px, py, owner, true)) {
                return new int[] {px, py};
            }
        }
        return null;
    }

    /** Turns who toward another unit: at once, or as the facing restored after its animation. */
    static void alignActor(Unit who, Unit toward, boolean now) {
        int[] a = new int[2];
        int[] b = new int[2];
        mapToView(who.position[0], who.position[1], a);
        mapToView(toward.position[0], toward.position[1], b);
        int t = b[0] < a[0] ? 1 : 0;
        if (now) {
            GameCanvas.sprites[who.state[5] & 0xff].transform = t;
        } else {
            who.state[7] = (byte) t;
        }
    }

    static void cancelAllMoves() {
        Unit[] units = GameCanvas.units;
        for (int k = 1; k < units.length; k++) {
            if (units[k] != null && units[k].state != null && (units[k].followTarget != null || units[k].target != null)) {
                units[k].clearTargets();
                units[k].state[18] = -3;
            }
        }
        autoFollow = false;
    }

    /**
     * Walk animation of a unit moved by moveToward: backAnim when heading up the screen, frontAnim
     * when heading down, mirrored when heading left. The unit itself has moved already.
     */
    static void moveActor(Unit u, int dirX, int dirY, int backAnim, int frontAnim) {
        SpriteNode node = GameCanvas.sprites[u.state[5] & 0xff];
        int sx = dirX - dirY;
        int sy = dirX + dirY;
        node.setSequence(sy < 0 ? backAnim : frontAnim);
        node.transform = sx < 0 ? 1 : 0;
        u.lastMove[0] = dirX;
        u.lastMove[1] = dirY;
        normalize(u.lastMove);
        u.velocity[0] = (dirX * isoXScale[0] + dirY * isoYScale[0]) >> 8;
        u.velocity[1] = (dirX * isoXScale[1] + dirY * isoYScale[1]) >> 8;
        normalize(u.velocity);
    }

    /** Each frame: the unit and object the player can interact with, and the unit shown thinking. */
    static void pickTarget(int mapX, int mapY) {
        if (inputLocked) {
            activeIndex = -1;
            focusedActor = -1;
            nearestIndex = -1;
            return;
        }
        Unit[] units = GameCanvas.units;
        int bestUnit = -1;
        long bestUnitDist = 384L * 384L;
        int thinking = -1;
        long thinkDist = 768L * 768L;
        for (int k = 1; k < units.length; k++) {
            Unit u = units[k];
            if (u == null || u.state == null || u.position == null || u.position[0] == -255 || u.state[20] != 1) {
                continue;
            }
            long dx = u.position[0] - mapX;
            long dy = u.position[1] - mapY;
            long d = dx * dx + dy * dy;
            if (d < bestUnitDist) {
                bestUnitDist = d;
                bestUnit = k;
            }
            if (d < thinkDist) {
                thinkDist = d;
                thinking = u.state[6] & 0xff;
            }
        }
        int bestObject = -1;
        long bestObjectDist = 384L * 384L;
        int[] pos = new int[2];
        for (int i = firstEvent; i <= lastEvent && bestUnit == -1; i++) {
            if (unitTable[i][0] != 3 || !isPresent(i)) {
                continue;
            }
            toIsoCoords(i, pos);
            long dx = pos[0] - mapX;
            long dy = pos[1] - mapY;
            long d = dx * dx + dy * dy;
            if (d < bestObjectDist) {
                bestObjectDist = d;
                bestObject = i;
            }
        }
        activeIndex = bestUnit;
        focusedActor = bestObject;
        nearestIndex = thinking;
    }

    private static boolean isTracked(SpriteNode node) {
        if (!GameCanvas.gameActionKey || GameCanvas.entrySprites == null) {
            return false;
        }
        for (int i = 0; i < GameCanvas.entryCount; i++) {
            int e = GameCanvas.unitBase + i;
            if (e < GameCanvas.entrySprites.length && GameCanvas.entrySprites[e] == node) {
                return true;
            }
        }
        return false;
    }

    /*****************************************
     *          Unit drawing helpers         *
     *****************************************/

    /** Marks the interaction partner at its feet while an interaction runs. */
    static void drawFigure(Graphics g, Unit u) {
        int phase = GameCanvas.levelTimer;
        if (activeIndex < 0 || u.state[6] != activeIndex || (phase != 4 && phase != 14 && phase != 9 && phase != 10)) {
            return;
        }
        SpriteNode node = GameCanvas.sprites[u.state[5] & 0xff];
        GameCanvas.drawMarker(g, node.x >> 8, node.y >> 8);
    }

    /** Puts the shared thought bubble node beside the unit's head, on the side it faces. */
    static void setCursorSide(SpriteNode unitNode, boolean facingRight) {
        SpriteNode bubble = GameCanvas.hudNodes[19];
        bubble.x = unitNode.x + ((facingRight ? 16 : -16) << 8);
        bubble.y = unitNode.y - (66 << 8);
        bubble.transform = facingRight ? 0 : 1;
    }

    /**
     * Marker over a unit (front), blinking when highlighted, or an arrow over a unit or, with no
     * node, over the exit the player stands on.
     */
    static void drawPopup(Graphics g, SpriteNode node, boolean front, boolean arrow, boolean highlight, Unit u) {
        int px;
        int py;
        if (node != null) {
            int[] b = node.getBounds();
            px = node.x >> 8;
            py = b[1] >> 8;
        } else {
            int[] pos = lastHitUnit >= 0 ? getScreenPosition(lastHitUnit) : null;
            if (pos == null) {
                return;
            }
            px = pos[0];
            py = pos[1] - 16;
        }
        g.setClip(0, 38, 240, 240);
        if (arrow) {
            SpriteNode pointer = GameCanvas.hudNodes[21];
            pointer.renderAt(g, px, py, 105);
            pointer.advanceFrame();
        }
        if (front && (!highlight || GameCanvas.frameTime % 8L < 6L)) {
            GameCanvas.drawMarker(g, px, py - 4);
        }
    }

    /** After an action ends: the used object's sprite goes back to idle and the player lock ends. */
    static void refreshSprites() {
        if (actors != null && hoverUnitId >= 0 && hoverUnitId < actors.length && actors[hoverUnitId] != null) {
            actors[hoverUnitId].setSequence(0);
        }
        lockedAreaId = -1;
        hoverUnitId = -1;
    }

    /** Offset of a template's part in indexTable: 0 header, 1 stat generators, -1 value list. */
    static int findEntryOffset(int templateIndex, int part) {
        int pos = 1 + templateIndex * 2;
        int off = (indexTable[pos] & 0xff) | (indexTable[pos + 1] & 0xff) << 8;
        if (part == 0) {
            return off;
        }
        if (part == 1) {
            return off + 2;
        }
        return off + 2 + (indexTable[off] & 0xff);
    }

    /** Copies the palettes of the sprite in entry `entry` of the open pack into s. */
    static void setSpriteSlot(int entry, Sprite s, boolean flag) {
        byte[] data = GLoftLVNI.readEntry(entry);
        if (data == null || data.length == 0) {
            return;
        }
        Sprite sheet = new Sprite();
        sheet.parseData(data, 0, -1, false, !flag);
        if (sheet.palettes == null) {
            return;
        }
        int count = sheet.paletteCount;
        if (s.palettes == null || s.palettes.length < count) {
            int[][] grown = new int[count][];
            if (s.palettes != null) {
                System.arraycopy(s.palettes, 0, grown, 0, s.palettes.length);
            }
            s.palettes = grown;
        }
        for (int i = 0; i < count; i++) {
            s.palettes[i] = sheet.palettes[i];
        }
        if (s.paletteCount < count) {
            s.paletteCount = count;
        }
    }

    /** Option counts of the interaction menu for a unit template (one nibble per group). */
    static void decodeNibbleTable(int templateId) {
        int g = menuTable[0] & 0xff;
        int pos = 1 + g * 2;
        int t = menuTable[pos] & 0xff;
        if (templateId < 0 || templateId >= t) {
            menuCounts = 0;
            for (int k = 0; k < g && k < 4; k++) {
                menuCounts |= Math.min(menuTable[findRecordOffset(k, -1) + 5] & 0xff, 4) << (k * 4);
            }
            return;
        }
        pos += 1 + templateId * 2;
        menuCounts = (menuTable[pos] & 0xff) | (menuTable[pos + 1] & 0xff) << 8;
    }

    /** Reopens the interaction menu of units[activeIndex] after a message. */
    static void drawScreen(Graphics g, boolean full) {
        if (activeIndex < 0 || !interacting) {
            return;
        }
        if (full) {
            refreshHud(g, true, true);
        }
        drawPanelEffect(g, 4);
    }

    /** Stat 38 sets the player's walking speed. */
    static void updateRetreat(boolean flag) {
        Unit lead = unitOf(0);
        if (lead == null || lead.stats == null) {
            return;
        }
        int v = Math.max(0, Math.min(100, lead.stats[38]));
        lead.speed = 40 + v * 40 / 100;
        if (flag) {
            GameCanvas.hudDirty |= 4;
        }
    }

    /*****************************************
     *         Scripts, triggers, events     *
     *****************************************/

    /** Recomputes which objects are present; NPC changes are left to refreshState. */
    static void loadTables() {
        if (inLoadTables || lastEvent < 0 || unitTable == null) {
            return;
        }
        inLoadTables = true;
        int count = lastEvent - firstEvent + 1;
        if (present == null || present.length != count) {
            present = new boolean[count];
        }
        int markers = 0;
        for (int i = firstEvent; i <= lastEvent; i++) {
            short[] row = unitTable[i];
            int rule = column(row, 14);
            boolean now = (row[7] & 1) == 0 && (rule < 0 || Unit.lookupTable == null || Unit.evaluate(rule, null, false));
            if (now != present[i - firstEvent] && row[0] == 158) {
                stateDirty = true;
            }
            present[i - firstEvent] = now;
            if (now && row[4] >= 0) {
                markers++;
            }
        }
        if (markerIndices == null || markers != markerCount) {
            markerNodes = null;
        }
        markerIndices = new int[markers];
        markerCount = 0;
        for (int i = firstEvent; i <= lastEvent; i++) {
            if (present[i - firstEvent] && unitTable[i][4] >= 0) {
                markerIndices[markerCount++] = i;
            }
        }
        inLoadTables = false;
    }

    /** Opens the world pack (its entry 6 holds the first script variables) and reads the places. */
    static void updateSpawns(boolean flag) {
        GLoftLVNI.openResource("/2");
        places = GLoftLVNI.readShortMatrix(0);
        if (flag) {
            refreshState(true);
        }
    }

    /** Spawns present NPCs that are missing and removes those whose spawn row went away. */
    static void refreshState(boolean flag) {
        stateDirty = false;
        if (lastEvent < 0) {
            return;
        }
        loadTables();
        Unit[] units = GameCanvas.units;
        for (int i = firstEvent; i <= lastEvent; i++) {
            short[] row = unitTable[i];
            if (row[0] != 158) {
                continue;
            }
            Unit u = null;
            int k;
            for (k = 1; k < units.length; k++) {
                if (units[k] != null && units[k].state != null && units[k].charIndex == row[1]) {
                    u = units[k];
                    break;
                }
            }
            boolean here = isPresent(i);
            if (u == null) {
                if (here) {
                    int slot = spawnUnit(i, false);
                    if (slot >= 0) {
                        units[slot].buildImagesSimple(units[slot].state[0], slot, true);
                    }
                }
            } else if (!here && u.savedState == null) {
                if (activeIndex == k) {
                    activeIndex = -1;
                }
                u.moveTo(-255, -255);
                Unit.clearUnit(u);
            } else if (here && u.position[0] == -255 && u.isReady()) {
                if (u.savedState != null && (u.savedState[1] & 0xff) == i && flag) {
                    u.loadState();
                    int px = u.position[0];
                    int py = u.position[1];
                    u.position[0] = -255;
                    u.position[1] = -255;
                    u.moveTo(px, py);
                } else {
                    u.state[14] = (byte) i;
                    placeMarker(i, u);
                }
            }
        }
        // A party member sent to this place waits at the arrival point.
        Unit sent = scriptFlags[25] > 0 ? unitOf(scriptFlags[25]) : null;
        if (sent != null && sent.position != null && sent.position[0] == -255 && scriptFlags[24] == loadedPlace) {
            int[] pos = arrivalPoint(-1);
            sent.moveTo(pos[0] + 256, pos[1]);
            resolveCollisions(sent.state[6] & 0xff);
        }
    }

    /** Fires the level script of an object for trigger 0 (stepped on), 1 (used) or 2 (action done). */
    static void activateObject(int objectIndex, int trigger, boolean flag) {
        if (flag) {
            return;
        }
        short[] row = unitTable[objectIndex];
        if (trigger == 1 && row[0] == 2) {
            hintText = row[5] > 0 ? GLoftLVNI.decodeString(row[5]) : null;
        }
        int script = column(row, 11 + trigger);
        if (script >= 0) {
            GameCanvas.enterLevel(script);
        }
    }

    /** Trigger of a unit: its spawn row's script, 0 touched (mode 0) or 1 talked to (mode 1). */
    static void useItem(int id, int mode) {
        Unit u = unitOf(id);
        if (u == null || u.state == null) {
            return;
        }
        int row = findObject(u.charIndex, 0, objectCount - 1);
        if (row >= 0 && unitTable[row][0] == 158) {
            activateObject(row, mode == 1 ? 1 : 0, false);
        }
    }

    static void checkCompletion() {
        loadTables();
        if (GameCanvas.cursorData[0] >= 0 && GameCanvas.cursorData[1] == 2 && !isPresent(GameCanvas.cursorData[0])) {
            GameCanvas.cursorData[0] = -1;
        }
    }

    /** After a scene: presence and NPCs follow the variables the scene changed. */
    static void updateTriggers() {
        loadTables();
        if (stateDirty) {
            refreshState(false);
        }
        markerNodes = null;
    }

    /** Enables (b != 0) or disables action a in the action menus. */
    static void updateMenu(int a, int b) {
        actionEnabled[a] = b != 0;
    }

    /** Puts every sprite of the place back on its object, idle. */
    static void resetState() {
        if (actors == null) {
            return;
        }
        for (int i = firstEvent; i <= lastEvent; i++) {
            if (actors[i] != null) {
                actors[i].x = (unitTable[i][2] - cameraX) << 8;
                actors[i].y = (unitTable[i][3] - cameraY) << 8;
                actors[i].setSequence(0);
            }
        }
        actorCamX = cameraX;
        actorCamY = cameraY;
    }

    /**
     * Runs (skipOnly: skips) an effect list u8 n, n x (u8 stat, i8 change) of an event record and
     * returns the position after it. The lead gets a previewed change (shown in phase 7) unless
     * flag is set; other units are changed at once.
     */
    static int applyEventEffects(Unit target, byte[] data, int pos, boolean skipOnly, boolean flag) {
        int n = data[pos] & 0xff;
        int end = pos + 1 + n * 2;
        if (skipOnly || target == null) {
            return end;
        }
        int[] fx = {-1, 0, -1, 0, -1, 0};
        for (int k = 0; k < n; k++) {
            int stat = data[pos + 1 + k * 2] & 0xff;
            int change = data[pos + 2 + k * 2];
            if (flag || target != GameCanvas.units[0] || k >= 3) {
                target.adjustStat(stat, change);
            } else {
                fx[k * 2] = stat;
                fx[k * 2 + 1] = change;
            }
        }
        if (fx[0] != -1) {
            Unit.applyEffects(fx[0], fx[1], fx[2], fx[3], fx[4], fx[5]);
        }
        return end;
    }

    /** Offset in menuTable of a group record (option -1) or of one of its options. */
    static int findRecordOffset(int group, int option) {
        int pos = 1 + group * 2;
        int off = (menuTable[pos] & 0xff) | (menuTable[pos + 1] & 0xff) << 8;
        return off + (option + 1) * 8;
    }

    /** Record of the event group chosen for a unit: the first whose condition holds, else the last. */
    private static int pickRecord(int group, Unit target) {
        int pos = Unit.readU16(group) + 1;
        int count = Unit.ruleTable[pos - 1] & 0xff;
        for (int k = 0; k < count; k++) {
            int rule = (Unit.ruleTable[pos] & 0xff) | (Unit.ruleTable[pos + 1] & 0xff) << 8;
            if (rule == 0xFFFF || Unit.evaluate(rule, target, false)) {
                return k;
            }
            pos = applyEventEffects(null, Unit.ruleTable, pos + 10, true, false);
        }
        return Math.max(count - 1, 0);
    }

    /** One frame of the event: walking beside the partner (phase 9), then its timing (phase 10). */
    static void moveStep() {
        Unit lead = GameCanvas.units[0];
        Unit partner = unitOf(activeIndex);
        if (eventStage == 0) {
            boolean done = eventSpot == null || lead.moveToward(eventSpot);
            if (eventSpot != null) {
                arrivedX = Math.abs(eventSpot[0] - lead.position[0]) <= 32;
                arrivedY = Math.abs(eventSpot[1] - lead.position[1]) <= 32;
            }
            if (done || --maxSteps <= 0) {
                arrivedX = true;
                arrivedY = true;
                eventStage = 1;
                eventTicks = 0;
                alignActor(lead, partner, true);
                alignActor(partner, lead, true);
                GameCanvas.sprites[0].setSequence(0);
            }
            return;
        }
        if (eventWait > 0 && --eventWait == 0) {
            GameCanvas.sprites[0].sequenceId = -1;
            GameCanvas.sprites[0].setSequence(eventAnim);
        }
        lockedAreaId = eventAnim;
        if (eventTicks == 0 && partner != null) {
            int offset = Unit.skipRecords(cellX, cellY);
            int anim = Unit.ruleTable[offset + 2] & 0xff;
            if (anim != 255) {
                partner.setAnim(anim, -1, -1);
            }
        }
        eventTicks++;
        if (eventTicks >= eventDelay + eventDuration) {
            arrivedX = true;
            arrivedY = true;
            lockedAreaId = -1;
        }
    }

    /**
     * Walks the player to the focused object (start: begins it and enters phase 2) or, per frame,
     * toward the spot set by drawSprites; true on arrival. flag places the player at once.
     */
    static boolean isReady(boolean start, boolean flag) {
        Unit lead = GameCanvas.units[0];
        if (start) {
            int[] spot = new int[2];
            if (focusedActor >= 0) {
                toIsoCoords(focusedActor, spot);
            } else {
                spot[0] = lead.position[0];
                spot[1] = lead.position[1];
            }
            activePath = spot;
            hoverUnitId = focusedActor;
            maxSteps = 150;
            GameCanvas.pendingPhaseState = 2;
            return false;
        }
        int[] spot = (int[]) activePath;
        if (spot == null) {
            return true;
        }
        if (flag) {
            lead.moveTo(spot[0], spot[1]);
        }
        if (flag || lead.moveToward(spot) || --maxSteps <= 0) {
            activePath = null;
            maxSteps = 0;
            GameCanvas.sprites[0].setSequence(0);
            Unit partner = unitOf(activeIndex);
            if (GameCanvas.levelTimer == 8 && partner != null) {
                alignActor(lead, partner, true);
                alignActor(partner, lead, true);
            }
            return true;
        }
        return false;
    }

    /*****************************************
     *          Interaction and menus        *
     *****************************************/

    /**
     * Next interaction step: top starts walking to the selected unit (phase 8); otherwise the event
     * of the chosen menu path starts (phase 9).
     */
    static void drawSprites(Graphics g, boolean top) {
        Unit lead = GameCanvas.units[0];
        Unit partner = unitOf(activeIndex);
        if (partner == null) {
            GameCanvas.pendingPhaseState = 0;
            return;
        }
        if (top) {
            int[] spot = findNearestTarget(partner, lead.position[0] > partner.position[0]);
            activePath = spot;
            maxSteps = 150;
            interacting = true;
            GameCanvas.lives = 0;
            GameCanvas.pendingPhaseState = 8;
            return;
        }
        int[] path = GameCanvas.menuPath;
        int rec = findRecordOffset(path[0], path[1]);
        cellX = menuTable[rec + 4] & 0xff;
        if (forcedRecord >= 0) {
            cellY = forcedRecord;
        } else if ((menuTable[rec + 5] & 0xff) > 0) {
            cellY = path[2];
        } else {
            cellY = pickRecord(cellX, partner);
        }
        forcedRecord = -1;
        GameCanvas.eventLevel = cellY;
        int offset = Unit.skipRecords(cellX, cellY);
        eventBonus = (Unit.ruleTable[offset + 9] & 1) != 0;
        travelPending = (Unit.ruleTable[offset + 9] & 2) != 0;
        // Flag 4: a person of a contact template (28 and above) joins the contacts, shown at once.
        if ((Unit.ruleTable[offset + 9] & 4) != 0 && partner.state[13] >= 28 && Unit.addToSlot(partner) == 1) {
            GameCanvas.openTeamView = true;
        }
        eventWait = 0;
        eventDelay = 0;
        eventSpot = findNearestTarget(partner, lead.position[0] > partner.position[0]);
        eventStage = 0;
        arrivedX = false;
        arrivedY = false;
        maxSteps = 150;
        GameCanvas.pendingPhaseState = 9;
    }

    private static void openPanel(int phase) {
        GameCanvas.cursorIndex = 0;
        GameCanvas.hudNodes[4].setSequence(0, true);
        GameCanvas.pendingPhaseState = phase;
    }

    /**
     * (g, 3) opens the action menu of the focused object; (g, 4) the interaction menu of the
     * selected unit at depth GameCanvas.lives: groups, options, then a submenu or the event.
     */
    static void drawPanelEffect(Graphics g, int menuPhase) {
        if (menuPhase == 3) {
            GameCanvas.cursorCount = hintCount;
            GameCanvas.lives = 0;
            openPanel(3);
            return;
        }
        Unit partner = unitOf(activeIndex);
        if (partner == null) {
            GameCanvas.pendingPhaseState = 0;
            return;
        }
        decodeNibbleTable(partner.state[13]);
        interacting = true;
        int lives = GameCanvas.lives;
        int[] path = GameCanvas.menuPath;
        if (lives <= 0) {
            GameCanvas.lives = 0;
            int n = 0;
            while (n < 4 && ((menuCounts >> (n * 4)) & 15) > 0) {
                n++;
            }
            GameCanvas.cursorCount = n;
            openPanel(4);
            return;
        }
        if (lives == 1) {
            GameCanvas.cursorCount = Math.min((menuCounts >> (path[0] * 4)) & 15, 4);
            openPanel(4);
            return;
        }
        int group = path[0];
        int option = path[1];
        int rec = findRecordOffset(group, option);
        if (group == 0 && (option == 0 || option == 1) || group == 1 && option == 1
                || (menuTable[rec + 5] & 0xff) > 0) {
            GameCanvas.lives = 2;
            openPanel(14);
            return;
        }
        GameCanvas.lives = 2;
        drawSprites(g, false);
    }

    private static final int[] CROSS_X = {120, 44, 196, 120};
    private static final int[] CROSS_Y = {92, 158, 158, 224};

    private static int entryLabel(int menuPhase, int i) {
        if (menuPhase == 3) {
            return actions[actionIds[i]][0];
        }
        if (GameCanvas.lives <= 0) {
            return (menuTable[findRecordOffset(i, -1) + 1] & 0xff) | (menuTable[findRecordOffset(i, -1) + 2] & 0xff) << 8;
        }
        int rec = findRecordOffset(GameCanvas.menuPath[0], i);
        return (menuTable[rec + 1] & 0xff) | (menuTable[rec + 2] & 0xff) << 8;
    }

    /** The cross-shaped menu of phases 3 and 4 (up, left, right, down), or its closing in phase 18. */
    static void drawMenuPanel(Graphics g, int menuPhase) {
        SpriteNode panel = GameCanvas.hudNodes[4];
        if (GameCanvas.levelTimer == 18 && panel.sequenceId != 1) {
            panel.setSequence(1);
        }
        g.setClip(0, 38, 240, 240);
        panel.renderAt(g, 120, 158, panel.sequenceId);
        panel.advanceFrame();
        if (GameCanvas.levelTimer == 18) {
            return;
        }
        for (int i = 0; i < GameCanvas.cursorCount && i < 4; i++) {
            int palette = i == GameCanvas.cursorIndex ? 3 : 1;
            GameCanvas.textRenderer.drawText(g, GLoftLVNI.decodeString(entryLabel(menuPhase, i)), CROSS_X[i], CROSS_Y[i], 3, palette);
        }
    }

    /** The list of phase 14: choices, jobs or the submenu of the chosen option. */
    static void drawSubMenu(Graphics g, boolean flag) {
        int[] path = GameCanvas.menuPath;
        int group = path[0];
        int option = path[1];
        boolean jobs = group == 1 && option == 1;
        int rec = findRecordOffset(group, option);
        int count;
        if (group == 0 && (option == 0 || option == 1)) {
            count = 4;
        } else if (jobs) {
            count = Unit.jobCount();
        } else {
            count = menuTable[rec + 5] & 0xff;
        }
        int label = (menuTable[rec + 6] & 0xff) | (menuTable[rec + 7] & 0xff) << 8;
        int h = 18;
        int top = 158 - count * h / 2;
        Unit.drawFramed(g, 30, top - 6, 180, count * h + 12, 0xC6E4FF, 0x6B41F2, 0);
        for (int i = 0; i < count; i++) {
            int rowY = top + i * h;
            if (i == GameCanvas.cursorIndex) {
                g.setColor(flag ? 0x6B41F2 : 0x3BB7FF);
                g.fillRect(31, rowY, 178, h);
            }
            String text = jobs ? Unit.jobName(jobList[i]) : GLoftLVNI.decodeString(label + i);
            GameCanvas.textRenderer.drawText(g, text, 120, rowY + 3, 17, 1);
        }
    }

    /**
     * Phase 7: the previewed stat changes (priceTable, shopLabels). Confirm applies them and goes
     * on to the script (16), the interaction (13) or play (0).
     */
    static void drawInfo(Graphics g) {
        int lines = 0;
        for (int k = 0; k < shopLabels.length; k++) {
            if (shopLabels[k] != null) {
                lines++;
            }
        }
        if (lines > 0) {
            int top = 118;
            Unit.drawFramed(g, 20, top, 200, 20 + lines * 18, 0xFFFFFF, 0x6B41F2, 0);
            int row = 0;
            for (int k = 0; k < shopLabels.length; k++) {
                String label = shopLabels[k];
                if (label == null) {
                    continue;
                }
                int sep = label.indexOf('#');
                int stat = Integer.parseInt(label.substring(sep + 1));
                String text = label.substring(0, sep) + " " + priceTable[stat << 1] + " > " + priceTable[(stat << 1) + 1];
                GameCanvas.textRenderer.drawText(g, text, 120, top + 10 + row * 18, 17, 1);
                row++;
            }
        }
        boolean done = GameCanvas.stateTicks > 4 && (GameCanvas.advanceNow || lines == 0 && GameCanvas.stateTicks > 15);
        if (!done) {
            return;
        }
        Unit lead = GameCanvas.units[0];
        if (priceTable != null) {
            for (int k = 0; k < lead.stats.length && (k << 1) + 1 < priceTable.length; k++) {
                int change = priceTable[(k << 1) + 1] - priceTable[k << 1];
                if (change != 0) {
                    lead.adjustStat(k, change);
                }
                priceTable[k << 1] = lead.stats[k];
                priceTable[(k << 1) + 1] = lead.stats[k];
            }
        }
        for (int k = 0; k < shopLabels.length; k++) {
            shopLabels[k] = null;
        }
        if (GameCanvas.gameActionKey) {
            GameCanvas.pendingPhaseState = 16;
        } else if (activeIndex >= 0 && GameCanvas.lives > 0) {
            GameCanvas.pendingPhaseState = 13;
        } else {
            GameCanvas.pendingPhaseState = 0;
        }
    }

    /** Clears the per-frame pointer state of the HUD. */
    static void resetCursor() {
        GameCanvas.pointerDrawn = false;
        if (GameCanvas.levelTimer != 0 && GameCanvas.levelTimer != 3) {
            nearestIndex = -1;
        }
    }

    /** Action menu of a map object: its enabled actions and its use animation. */
    static void updateActorSprite(int objectIndex) {
        hintCount = 0;
        short[] row = unitTable[objectIndex];
        int list = column(row, 10);
        if (list >= 0 && list < actionLists.length && actionLists[list] != null) {
            short[] ids = actionLists[list];
            for (int k = 0; k < ids.length && hintCount < 4; k++) {
                if (actionEnabled[ids[k]]) {
                    actionIds[hintCount++] = ids[k];
                }
            }
        }
        if (hintCount > 0 && actors != null && actors[objectIndex] != null) {
            actors[objectIndex].setSequence(1);
        }
    }

    /** Selects the variant of the event (its record) that the next drawSprites(g, false) runs. */
    static void applyChoice(int choice) {
        forcedRecord = choice;
    }

    /*****************************************
     *             Actions, money            *
     *****************************************/

    static int getActionInfo(int actionId, int field) {
        return column(actions[actionId], field);
    }

    static int getActionParam(int group, int field) {
        return column(groups[group], field + 1);
    }

    /** Price of the highlighted action of the focused object. */
    static int getPrice() {
        if (focusedActor < 0 || GameCanvas.cursorIndex < 0 || GameCanvas.cursorIndex >= hintCount) {
            return 0;
        }
        // A betting game needs its stake at hand as well.
        short[] a = actions[actionIds[GameCanvas.cursorIndex]];
        return Math.max(a[1], column(a, 2));
    }

    /** Stake of the mini-game the running action started; otherwise 100 times the place's bonus. */
    static int getBet() {
        if (movingObject >= 0) {
            return column(actions[movingObject], 2);
        }
        int bonus = 1;
        for (int i = 0; levelIds != null && i < levelIds.length; i++) {
            if (levelIds[i] == GameCanvas.currentPage) {
                bonus = levelBonuses[i];
            }
        }
        return 100 * bonus;
    }

    static String formatMoney(int amount) {
        return String.valueOf(amount);
    }

    /**
     * Runs an action of the focused object: pays, then starts its mini-game or lets the clock run
     * its time cost in phase 5. normal false (refused by the cooldown but allowed) skips its stat
     * changes.
     */
    static void runAction(int actionId, boolean normal) {
        short[] a = actions[actionId];
        movingObject = actionId;
        hoverUnitId = focusedActor;
        actionNormal = normal;
        int price = a[1];
        if (price > 0) {
            GameCanvas.setScrollAmount(-price, false, false);
        }
        bestScoreLimit = rawFlagAcc + getActionParam(a[5], 2) * 60L * 1000L / 60L;
        int start = column(a, 3);
        if (start == 88) {
            GameCanvas.initSlots();
            return;
        }
        if (start == 89) {
            GameCanvas.initCards();
            return;
        }
        if (start == 90) {
            GameCanvas.initTrackGame();
            return;
        }
        if (start == 97) {
            GameCanvas.initCardGame();
            return;
        }
        int anim = column(a, 4);
        if (anim >= 0) {
            GameCanvas.sprites[0].setSequence(anim);
            lockedAreaId = anim;
        }
        GameCanvas.pendingPhaseState = 5;
    }

    /** Phase 5: once the clock reaches the action's end, the action finishes and shows its result. */
    static void updateRest() {
        int id = movingObject;
        if (id >= 0 && rawFlagAcc < bestScoreLimit) {
            return;
        }
        boolean effects = id >= 0 && actionNormal;
        Unit.nextTurn();
        if (!effects) {
            return;
        }
        short[] a = actions[id];
        int statA = column(a, 6);
        int statB = column(a, 8);
        if (statA < 0 && statB < 0) {
            return;
        }
        if (GameCanvas.gameActionKey) {
            if (statA >= 0) {
                GameCanvas.units[0].adjustStat(statA, a[7]);
            }
            if (statB >= 0) {
                GameCanvas.units[0].adjustStat(statB, a[9]);
            }
            return;
        }
        Unit.applyEffects(statA, statA >= 0 ? a[7] : -1, statB, statB >= 0 ? a[9] : -1, -1, -1);
    }

    /*****************************************
     *                 Clock                 *
     *****************************************/

    private static int hourOfDay() {
        return (int) (rawFlagAcc % DAY / 60000L);
    }

    static boolean isNightTime() {
        int h = hourOfDay();
        return h >= 21 || h < 6;
    }

    static boolean isDusk() {
        int h = hourOfDay();
        return h >= 18 && h < 21;
    }

    /** Dark weather: the time of day lies in one of the [start, end) pairs of GameCanvas.timeTable. */
    static boolean isDarkWeather() {
        long[] t = GameCanvas.timeTable;
        if (t == null) {
            return false;
        }
        long now = rawFlagAcc % DAY;
        for (int i = 0; i + 1 < t.length; i += 2) {
            if (now >= t[i] && now < t[i + 1]) {
                return true;
            }
        }
        return false;
    }

    static long getElapsedTime() {
        return playTime;
    }

    /** Game seconds as "HH:MM" time of day, or as a "H:MM" duration. */
    static String formatTime(long seconds, boolean clockStyle) {
        long minutes = seconds / 60L;
        long hours = minutes / 60L;
        if (clockStyle) {
            hours %= 24L;
        }
        long mins = minutes % 60L;
        String h = String.valueOf(hours);
        if (clockStyle && hours < 10L) {
            h = "0" + h;
        }
        return h + ":" + (mins < 10L ? "0" : "") + mins;
    }

    /** The HUD clock in the bottom bar; onlyIfChanged skips it while the minute is the same. */
    static void drawTime(boolean onlyIfChanged) {
        int minute = (int) (rawFlagAcc / 1000L);
        if (onlyIfChanged && minute == lastMinute) {
            return;
        }
        lastMinute = minute;
        Graphics g = GameCanvas.canvasGraphics;
        g.setClip(0, 0, 240, 320);
        g.setColor(0);
        g.fillRect(85, 308, 70, 13);
        GameCanvas.textRenderer.drawText(g, formatTime(rawFlagAcc / 1000L * 60L, true), 120, 308, 17, 0);
    }

    /*****************************************
     *        Messages and status bar        *
     *****************************************/

    /** Queues a status line at position slot (0 = shown first). */
    static void addMessage(String text, int slot) {
        if (text == null) {
            return;
        }
        messageQueue.insertElementAt(text, Math.max(0, Math.min(slot, messageQueue.size())));
    }

    static void removeFirstMessage() {
        if (messageQueue.size() > 0) {
            messageQueue.removeElementAt(0);
        }
    }

    /** Second row of the top bar: the first status line, else the caption of the view. */
    static void drawStatusBar(Graphics g) {
        if (GameCanvas.toastText != null && rawFlagAcc >= GameCanvas.toastResumeTime) {
            return;
        }
        String text = messageQueue.size() > 0 ? (String) messageQueue.elementAt(0) : hintText;
        g.setClip(0, 18, 170, 18);
        g.setColor(0);
        g.fillRect(0, 18, 170, 18);
        if (text != null) {
            GameCanvas.textRenderer.drawText(g, text, 4, 22, 20, 1);
        }
        g.setClip(0, 0, 240, 320);
    }

    /*****************************************
     *             Map drawing               *
     *****************************************/

    /** Object screen position {x, y} (pointer spot above its cell), null when not on the map. */
    static int[] getScreenPosition(int objectIndex) {
        if (!isPresent(objectIndex)) {
            return null;
        }
        short[] row = unitTable[objectIndex];
        return new int[] {row[2] + 22 - cameraX, row[3] - 11 - cameraY + 38};
    }

    private static int mapPalette() {
        if (tileSheet == null) {
            return 0;
        }
        int p = 0;
        if (isNightTime() || isDarkWeather()) {
            p = 2;
        } else if (isDusk()) {
            p = 1;
        }
        return Math.min(p, tileSheet.paletteCount - 1);
    }

    /** Keeps the camera on the place, follows it with the sprites and picks the map palette. */
    static void beginFrame() {
        if (lastEvent < 0) {
            return;
        }
        if (!GameCanvas.gameActionKey) {
            cameraX = Math.max(camMinX, Math.min(camMaxX, cameraX));
            cameraY = Math.max(camMinY, Math.min(camMaxY, cameraY));
        }
        int dx = cameraX - actorCamX;
        int dy = cameraY - actorCamY;
        if ((dx != 0 || dy != 0) && actors != null) {
            for (int i = firstEvent; i <= lastEvent; i++) {
                if (actors[i] != null) {
                    actors[i].x -= dx << 8;
                    actors[i].y -= dy << 8;
                }
            }
        }
        actorCamX = cameraX;
        actorCamY = cameraY;
        int p = mapPalette();
        if (p != drawnPalette) {
            drawnPalette = p;
            x = -10000;
        }
        GameCanvas.scrollX = mod(cameraX, 262);
        GameCanvas.scrollY = mod(cameraY, 262);
    }

    private static int mod(int v, int m) {
        int r = v % m;
        return r < 0 ? r + m : r;
    }

    /** Draws the cells meeting a world rectangle into the wrap-around buffer. */
    private static void renderArea(int wx, int wy, int w, int h) {
        if (w <= 0 || h <= 0) {
            return;
        }
        int bx = mod(wx, 262);
        int by = mod(wy, 262);
        // The rectangle is split where it wraps, each part drawn with its own offset.
        int w1 = Math.min(w, 262 - bx);
        int h1 = Math.min(h, 262 - by);
        renderPart(wx, wy, w1, h1, bx, by);
        if (w1 < w) {
            renderPart(wx + w1, wy, w - w1, h1, 0, by);
        }
        if (h1 < h) {
            renderPart(wx, wy + h1, w1, h - h1, bx, 0);
            if (w1 < w) {
                renderPart(wx + w1, wy + h1, w - w1, h - h1, 0, 0);
            }
        }
    }

    private static void renderPart(int wx, int wy, int w, int h, int bx, int by) {
        Graphics g = bufferGraphics;
        g.setClip(bx, by, w, h);
        g.setColor(0);
        g.fillRect(bx, by, w, h);
        if (tileFrames == null || tileSheet == null) {
            return;
        }
        int offX = bx - wx;
        int offY = by - wy;
        tileSheet.currentPalette = drawnPalette;
        for (int s = 0; s <= levelWidth + levelHeight - 2; s++) {
            for (int cx = Math.max(0, s - levelHeight + 1); cx <= s && cx < levelWidth; cx++) {
                int cy = s - cx;
                int frame = tileFrames[cx + cy * levelWidth] & 0xff;
                if (frame == 255) {
                    continue;
                }
                int tx = (cx - cy) * 22 + originX;
                int ty = (cx + cy) * 11;
                // Tall tiles may reach 96 px above their top corner.
                if (tx + 22 <= wx || tx - 22 >= wx + w || ty + 22 <= wy || ty - 96 >= wy + h) {
                    continue;
                }
                tileSheet.drawAllParts(g, frame, tx + offX, ty + offY, 0, 0, 0);
            }
        }
    }

    /** The map for this frame: buffer (redrawing what the camera exposed), then sprites and units. */
    static void drawScene(Graphics g) {
        paintScene(g, true);
    }

    private static void paintScene(Graphics g, boolean advance) {
        g.setClip(0, 38, 240, 240);
        if (lastEvent < 0) {
            g.setColor(0);
            g.fillRect(0, 38, 240, 240);
            return;
        }
        if (bufferImage == null || bufferImage.getWidth() != 262) {
            imageWidth = 262;
            imageHeight = 262;
            bufferImage = Image.createImage(imageWidth, imageHeight);
            bufferGraphics = bufferImage.getGraphics();
            x = -10000;
        }
        int dx = cameraX - x;
        int dy = cameraY - y;
        if (x == -10000 || y == -10000 || Math.abs(dx) >= 240 || Math.abs(dy) >= 240) {
            renderArea(cameraX, cameraY, 240, 240);
        } else {
            if (dx > 0) {
                renderArea(x + 240, cameraY, dx, 240);
            } else if (dx < 0) {
                renderArea(cameraX, cameraY, -dx, 240);
            }
            if (dy > 0) {
                renderArea(cameraX, y + 240, 240, dy);
            } else if (dy < 0) {
                renderArea(cameraX, cameraY, 240, -dy);
            }
        }
        x = cameraX;
        y = cameraY;
        int sx = mod(cameraX, 262);
        int sy = mod(cameraY, 262);
        g.setClip(0, 38, 240, 240);
        g.drawImage(bufferImage, -sx, 38 - sy, 20);
        g.drawImage(bufferImage, 262 - sx, 38 - sy, 20);
        g.drawImage(bufferImage, -sx, 300 - sy, 20);
        g.drawImage(bufferImage, 262 - sx, 300 - sy, 20);
        paintSprites(g, advance);
    }

    /** Sprites of objects and units, back to front by their feet; advance moves their animations on. */
    private static void paintSprites(Graphics g, boolean advance) {
        Unit[] units = GameCanvas.units;
        int actorCount = actors == null ? 0 : lastEvent - firstEvent + 1;
        int total = units.length + actorCount;
        int[] order = new int[total];
        int[] depth = new int[total];
        int n = 0;
        int[] pos = new int[2];
        for (int k = 0; k < units.length; k++) {
            Unit u = units[k];
            if (u == null || u.state == null || u.position == null || u.position[0] == -255
                    || GameCanvas.sprites[u.state[5] & 0xff] == null) {
                continue;
            }
            toScreenCoords(u.position[0], u.position[1], pos);
            n = insert(order, depth, n, k, pos[1]);
        }
        for (int i = 0; i < actorCount; i++) {
            int obj = firstEvent + i;
            if (actors[obj] != null && isPresent(obj)) {
                n = insert(order, depth, n, -1 - obj, (actors[obj].y >> 8) + 11);
            }
        }
        for (int j = 0; j < n; j++) {
            g.setClip(0, 38, 240, 240);
            if (order[j] >= 0) {
                Unit u = units[order[j]];
                u.paint(g, false);
                SpriteNode node = GameCanvas.sprites[u.state[5] & 0xff];
                if (advance && !isTracked(node)) {
                    node.advanceFrame();
                }
            } else {
                SpriteNode node = actors[-1 - order[j]];
                node.render(g);
                if (advance && !isTracked(node)) {
                    node.advanceFrame();
                }
            }
        }
        for (int j = 0; j < n; j++) {
            if (order[j] >= 0) {
                units[order[j]].paint(g, true);
            }
        }
        g.setClip(0, 0, 240, 320);
    }

    private static int insert(int[] order, int[] depth, int n, int item, int d) {
        int j = n;
        while (j > 0 && depth[j - 1] > d) {
            order[j] = order[j - 1];
            depth[j] = depth[j - 1];
            j--;
        }
        order[j] = item;
        depth[j] = d;
        return n + 1;
    }

    static void endFrame() {
        if (snapped && GameCanvas.levelTimer != 22) {
            snapped = false;
        }
    }

    /**
     * HUD after an overlay: full redraws the map area too and marks the whole top bar; withBars
     * also the bottom bar (soft keys and clock).
     */
    static void refreshHud(Graphics g, boolean full, boolean withBars) {
        int bits = 1 | 4;
        if (withBars) {
            bits |= 0x78 | 2;
        }
        if (full) {
            bits |= 0x3ff & ~(withBars ? 0 : 0x78 | 2);
            x = -10000;
            if (GameCanvas.screenState == 7 && lastEvent >= 0 && g != null) {
                beginFrame();
                paintScene(g, false);
            }
        }
        GameCanvas.hudDirty |= bits;
    }

    /** Map behind the card table: the next drawScene draws all of it. */
    static void redrawBackground() {
        x = -10000;
        y = -10000;
        if (lastEvent >= 0 && GameCanvas.canvasGraphics != null) {
            paintScene(GameCanvas.canvasGraphics, false);
        }
    }

    static void redrawHud() {
        GameCanvas.hudDirty |= 0x3ff;
    }

    /*****************************************
     *          Travel and arrival           *
     *****************************************/

    /** Event offered at a place: eventSlot, -1 none ([0] of the tables is the none value). */
    static void loadLocationEvent(int location) {
        eventSlot = -1;
        for (int i = 1; eventLocations != null && i < eventLocations.length; i++) {
            if (eventLocations[i] == location) {
                eventSlot = i;
                return;
            }
        }
    }

    private static int[] arrivalPoint(int from) {
        int[] pos = new int[2];
        int fallback = -1;
        for (int i = firstEvent; i <= lastEvent; i++) {
            short[] row = unitTable[i];
            if (row[0] != 5 || !isPresent(i)) {
                continue;
            }
            if (row[5] == from) {
                toIsoCoords(i, pos);
                return pos;
            }
            if (row[5] == -1 && fallback < 0) {
                fallback = i;
            }
        }
        if (fallback < 0 && places != null && loadedPlace >= 0) {
            fallback = places[loadedPlace][6];
        }
        if (fallback >= 0) {
            toIsoCoords(fallback, pos);
        } else {
            pos[0] = levelWidth << 7;
            pos[1] = levelHeight << 7;
        }
        return pos;
    }

    /** Leaves the place: recruited units keep their state off the map, the others go. */
    private static void leavePlace() {
        Unit[] units = GameCanvas.units;
        for (int k = 1; k < units.length; k++) {
            Unit u = units[k];
            if (u == null || u.state == null) {
                continue;
            }
            if (u.savedState != null) {
                if (u.position[0] != -255) {
                    u.saveState();
                    u.moveTo(-255, -255);
                }
            } else {
                u.moveTo(-255, -255);
                Unit.clearUnit(u);
            }
        }
        activeIndex = -1;
        focusedActor = -1;
        nearestIndex = -1;
        lastHitUnit = -1;
        standingOn = -1;
        autoFollow = false;
        travelPending = false;
        interacting = false;
        markerCount = 0;
        markerNodes = null;
        if (loadedPlace >= 0) {
            lastPlace = loadedPlace;
        }
        GLoftLVNI.stopAllSounds();
    }

    private static void loadPlace(int location) {
        GLoftLVNI.openResource("/2");
        if (places == null) {
            places = GLoftLVNI.readShortMatrix(0);
        }
        if (tileSheet == null) {
            tileSheet = new Sprite();
            tileSheet.parseData(GLoftLVNI.readEntry(1), 0, -1, true, true);
        }
        byte[] map = GLoftLVNI.readEntry(7 + location);
        travelPath = map;
        short[] place = places[location];
        firstEvent = place[0];
        lastEvent = place[1];
        firstEnemyIndex = place[2];
        lastEnemyIndex = place[3];
        currentMusic = place[4];
        atHome = place[5] == 1;
        loadedPlace = location;
        // Sprites of the place's objects, one Sprite per pack entry.
        actors = new SpriteNode[objectCount];
        actorSprites = new Sprite[16];
        int[] entries = new int[16];
        int used = 0;
        for (int i = firstEvent; i <= lastEvent; i++) {
            int entry = column(unitTable[i], 8);
            if (entry < 0 || !isNormalAction(unitTable[i][0])) {
                continue;
            }
            int s;
            for (s = 0; s < used && entries[s] != entry; s++) {
            }
            if (s == used) {
                if (used == entries.length) {
                    int[] e2 = new int[used * 2];
                    Sprite[] s2 = new Sprite[used * 2];
                    System.arraycopy(entries, 0, e2, 0, used);
                    System.arraycopy(actorSprites, 0, s2, 0, used);
                    entries = e2;
                    actorSprites = s2;
                }
                entries[used] = entry;
                actorSprites[used] = new Sprite();
                actorSprites[used].parseData(GLoftLVNI.readEntry(entry), 0, -1, true, true);
                actorSprites[used].buildImages(0, 0, -1, -1, 0);
                used++;
            }
            if (viewNode == null) {
                viewNode = new SpriteNode();
                viewNode.y = 38 << 8;
            }
            actors[i] = new SpriteNode(actorSprites[s], unitTable[i][2] - cameraX, unitTable[i][3] - cameraY, viewNode);
            actors[i].setSequence(0);
        }
        GLoftLVNI.closeResource();
    }

    private static void buildCells(byte[] map) {
        levelWidth = map[0] & 0xff;
        levelHeight = map[1] & 0xff;
        int cells = levelWidth * levelHeight;
        tileFlags = new short[cells];
        cellKeys = new long[cells];
        tileFrames = new byte[cells];
        int pos = 2;
        for (int c = 0; c < cells; c++, pos += 2) {
            tileFlags[c] = (short) (((map[pos] & 0xff) | (map[pos + 1] & 0xff) << 8) & ~0x800);
        }
        System.arraycopy(map, pos, tileFrames, 0, cells);
        pos += cells;
        int lists = map[pos++] & 0xff;
        cellSlots = new byte[lists * 4];
        System.arraycopy(map, pos, cellSlots, 0, lists * 4);
        originX = levelHeight * 22;
        int mapW = (levelWidth + levelHeight) * 22;
        int mapH = (levelWidth + levelHeight) * 11;
        camMinX = mapW < 240 ? (mapW - 240) / 2 : 0;
        camMaxX = mapW < 240 ? camMinX : mapW - 240;
        camMinY = mapH < 240 ? (mapH - 240) / 2 : 0;
        camMaxY = mapH < 240 ? camMinY : mapH - 240;
    }

    /**
     * One step of loading a place per call, drawing the progress: 0 leave the old place, 1 read
     * the new one, 2 build its cells, objects and NPCs, 3 put the player in and start phase 21.
     */
    static void drawTravel(Graphics g, int location) {
        switch (travelStep) {
            case 0:
                pendingIndex = location;
                leavePlace();
                break;
            case 1:
                if (restored) {
                    applySave();
                }
                loadPlace(location);
                break;
            case 2: {
                buildCells((byte[]) travelPath);
                travelPath = null;
                present = null;
                markerNodes = null;
                Unit[] units = GameCanvas.units;
                for (int k = 0; k < units.length; k++) {
                    if (units[k] != null && units[k].position != null && units[k].position[0] != -255) {
                        int px = units[k].position[0];
                        int py = units[k].position[1];
                        units[k].position[0] = -255;
                        units[k].position[1] = -255;
                        units[k].moveTo(px, py);
                    }
                }
                loadTables();
                refreshState(true);
                break;
            }
            default: {
                arrive(location);
                break;
            }
        }
        g.setClip(0, 38, 240, 240);
        g.setColor(0);
        g.fillRect(0, 38, 240, 240);
        g.setColor(0x6B41F2);
        g.fillRect(60, 156, 120 * Math.min(travelStep + 1, TRAVEL_STEPS) / TRAVEL_STEPS, 4);
        g.setClip(0, 0, 240, 320);
        travelStep++;
    }

    private static void arrive(int location) {
        Unit lead = GameCanvas.units[0];
        int[] pos;
        if (forceReload && mapFlag && GameCanvas.saveBuffer != null) {
            pos = new int[] {GameCanvas.readInt(GameCanvas.saveBuffer, 59), GameCanvas.readInt(GameCanvas.saveBuffer, 63)};
        } else if (location == lastPlace && lead.position[0] != -255 && cellAt(lead.position[0], lead.position[1]) >= 0) {
            pos = new int[] {lead.position[0], lead.position[1]};
        } else {
            pos = arrivalPoint(lastPlace);
        }
        lead.moveTo(pos[0], pos[1]);
        resolveCollisions(0);
        GameCanvas.sprites[0].setSequence(0);
        int[] view = new int[2];
        mapToView(lead.position[0], lead.position[1], view);
        cameraX = view[0] - 120;
        cameraY = view[1] - 160;
        actorCamX = cameraX;
        actorCamY = cameraY;
        resetState();
        beginFrame();
        x = -10000;
        y = -10000;
        snapped = true;
        short[] cd = GameCanvas.cursorData;
        if (targetPending && cd[0] >= 0 && cd[2] == location) {
            // A continued game: the objective pointer follows the restored place.
            int id = cd[1] == 0 ? cd[0] : cd[0] < objectCount ? unitTable[cd[0]][1] : -1;
            if (id >= 0) {
                GameCanvas.setTarget(id, cd[7], cd[8], cd[4]);
            }
        }
        lastPlace = location;
        mapFlag = true;
        forceReload = false;
        pendingReload = false;
        targetPending = false;
        pendingIndex = -1;
        hintText = null;
        if (currentMusic >= 0 && musicLoops != null && currentMusic < musicLoops.length) {
            GLoftLVNI.playEvent(currentMusic, musicLoops[currentMusic]);
        }
        GameCanvas.hudDirty |= 0x3ff;
        GameCanvas.transitionTime = 0;
        GameCanvas.pendingPhaseState = 21;
    }

    static void resetTravel() {
        travelStep = 0;
        travelPath = null;
        pendingIndex = -1;
    }

    /** Frees the place's images and sprites; the next travel loads them again. */
    static void releaseResources() {
        bufferImage = null;
        bufferGraphics = null;
        tileSheet = null;
        actorSprites = null;
        actors = null;
        markerNodes = null;
        markerCount = 0;
        travelPath = null;
        loadedPlace = -1;
        lastEvent = -1;
        present = null;
        x = -10000;
        y = -10000;
        System.gc();
    }

    /*****************************************
     *           Loading and saving          *
     *****************************************/

    private static int[] toInts(short[] row) {
        int[] out = new int[row == null ? 0 : row.length];
        for (int i = 0; i < out.length; i++) {
            out[i] = row[i];
        }
        return out;
    }

    /** Global tables, actions, cooldown groups, menus and action lists (/11 entries 13-17). */
    static void loadData() {
        GLoftLVNI.openResource("/11");
        short[][] t = GLoftLVNI.readShortMatrix(13);
        choiceTable = t[0];
        slotTable = t[1];
        levelIds = toInts(t[2]);
        levelBonuses = toInts(t[3]);
        eventLocations = toInts(t[4]);
        eventCosts = toInts(t[5]);
        eventTargets = toInts(t[6]);
        eventRewards = toInts(t[7]);
        musicLoops = toInts(t[8]);
        actions = GLoftLVNI.readShortMatrix(14);
        groups = GLoftLVNI.readShortMatrix(15);
        menuTable = GLoftLVNI.readEntry(16);
        actionLists = GLoftLVNI.readShortMatrix(17);
        actionEnabled = new boolean[actions.length];
        for (int i = 0; i < actionEnabled.length; i++) {
            actionEnabled[i] = true;
        }
    }

    /** The object table (/11 entry 18). */
    static void loadUnitRecords() {
        GLoftLVNI.openResource("/11");
        unitTable = GLoftLVNI.readShortMatrix(18);
        objectCount = unitTable.length;
    }

    static void loadIndexTable() {
        GLoftLVNI.openResource("/11");
        indexTable = GLoftLVNI.readEntry(19);
    }

    /** Unit animation table; /11 stays open for load step 6. */
    static void loadTileData() {
        GLoftLVNI.openResource("/11");
        tileData = GLoftLVNI.readEntry(20);
    }

    /** State of a new or continued game before it enters play (load step 8). */
    static void resetLevelState() {
        lastEvent = -1;
        loadedPlace = -1;
        lastPlace = -1;
        present = null;
        activeIndex = -1;
        nearestIndex = -1;
        focusedActor = -1;
        lastHitUnit = -1;
        hoverUnitId = -1;
        movingObject = -1;
        selectedLocation = -1;
        eventSlot = -1;
        lockedAreaId = -1;
        standingOn = -1;
        forcedRecord = -1;
        hintCount = 0;
        maxSteps = 0;
        busy = false;
        inputLocked = false;
        clockRunning = true;
        travelPending = false;
        arrivalPending = false;
        stateDirty = false;
        autoFollow = false;
        delayTicks2 = 100;
        bestScoreLimit = 0;
        activePath = null;
        messageQueue.removeAllElements();
        timestamps = new long[64];
        tempPos = new int[] {-1, -1};
        playTime = 0;
        if (!resetRequested) {
            mapFlag = false;
        }
        for (int i = 0; actionEnabled != null && i < actionEnabled.length; i++) {
            actionEnabled[i] = true;
        }
        resetTravel();
    }

    /**
     * The UI sprites, font and HUD nodes (from /0 the first time); flag makes new HUD nodes. Also
     * puts the view back to a full redraw.
     */
    static void initView(boolean flag) {
        if (GameCanvas.textRenderer == null || GameCanvas.animations == null) {
            GLoftLVNI.openResource("/0");
            byte[] glyphs = GLoftLVNI.readEntry(3);
            Sprite font = new Sprite();
            font.parseData(GLoftLVNI.readEntry(4), 0, -1, true, true);
            font.charIndex = glyphs;
            GameCanvas.textRenderer = font;
            nodeSlots = GLoftLVNI.readEntry(5);
            GameCanvas.animations = new Sprite[24];
            for (int k = 0; k < 24; k++) {
                byte[] data = GLoftLVNI.readEntry(6 + k);
                if (data != null && data.length > 0) {
                    GameCanvas.animations[k] = new Sprite();
                    GameCanvas.animations[k].parseData(data, 0, -1, true, true);
                    GameCanvas.animations[k].buildImages(0, 0, -1, -1, 0);
                }
            }
            flag = true;
        }
        if (flag || GameCanvas.hudNodes == null) {
            GameCanvas.hudNodes = new SpriteNode[28];
            for (int i = 0; i < 28; i++) {
                int slot = nodeSlots != null && i < nodeSlots.length ? nodeSlots[i] & 0xff : 255;
                if (slot != 255 && GameCanvas.animations[slot] != null) {
                    GameCanvas.hudNodes[i] = new SpriteNode(GameCanvas.animations[slot], 0, 0, null);
                }
            }
            if (GameCanvas.hudNodes[19] != null) {
                GameCanvas.hudNodes[19].sequenceId = -1;
            }
        }
        x = -10000;
        y = -10000;
        snapped = true;
    }

    private static byte[] nodeSlots;

    /** Boot step 4: no place is shown any more (leaves no pack open). */
    static void clearView() {
        lastEvent = -1;
        loadedPlace = -1;
        actors = null;
        markerNodes = null;
        markerCount = 0;
        cameraX = 0;
        cameraY = 0;
        x = -10000;
        y = -10000;
        hintText = null;
        busy = false;
    }

    /**
     * A continued game: the clock, variables, flags, play time and cooldown stamps of the save
     * record, and the player and unit sections that nothing else applies.
     */
    private static void applySave() {
        byte[] b = GameCanvas.saveBuffer;
        restored = false;
        if (b == null) {
            return;
        }
        rawFlagAcc = GameCanvas.readLong(b, 72);
        for (int i = 0; i < 32 && i < scriptFlags.length; i++) {
            scriptFlags[i] = (short) GameCanvas.readShort(b, 80 + i * 2);
        }
        for (int i = 0; i < 16; i++) {
            config[i] = b[144 + i];
        }
        playTime = GameCanvas.readLong(b, 232);
        mapFlag = b[252] == 1;
        for (int i = 0; i < 64; i++) {
            timestamps[i] = GameCanvas.readLong(b, 549 + i * 8);
        }
        lastMinute = -1;
        Unit lead = GameCanvas.units[0];
        for (int i = 0; i < Unit.entryCount && i < 56; i++) {
            if (i == 1) {
                continue;
            }
            lead.stats[i] = i >= 43 && i <= 47 ? b[2 + i] & 0xff : b[2 + i];
        }
        lead.stats[42] = GameCanvas.readInt(b, 67);
        Unit.version = GameCanvas.readLong(b, 160);
        for (int i = 0; i < 25; i++) {
            Unit.slotDone[i] = b[185 + i] == 1;
            Unit.slotIds[i] = b[1061 + i];
        }
        for (int i = 0; i < 16; i++) {
            Unit.timeSlots[i] = GameCanvas.readLong(b, 269 + i * 8);
        }
        for (int i = 0; i < 56; i++) {
            Unit.timers[i] = (short) GameCanvas.readShort(b, 397 + i * 2);
        }
        for (int i = 0; i < lead.cooldowns.length; i++) {
            lead.cooldowns[i] = b[509 + i];
        }
        for (int i = 0; i < 168; i++) {
            Unit.tempTable[i] = b[1086 + i];
        }
        Unit.totalValue = GameCanvas.readInt(b, 1254);
        StringBuffer note = new StringBuffer();
        for (int i = 0; i < 200 && b[1258 + i] != 0; i++) {
            note.append((char) (b[1258 + i] & 0xff));
        }
        Unit.noteKey = note.toString();
        Unit.noteParam = b[1458];
        StringBuffer name = new StringBuffer();
        for (int i = 0; i < 10 && b[1808 + i] != -127; i++) {
            name.append((char) (b[1808 + i] & 0xff));
        }
        GameCanvas.playerName = name.toString();
        Unit.registerPlayer(lead);
        Unit.loadStats(lead, Unit.tmpAttrs);
        restoreUnits(b);
    }

    /** Units of the save record (25 slots of 89 bytes from 1818), kept off the map until placed. */
    private static void restoreUnits(byte[] b) {
        Unit[] units = GameCanvas.units;
        for (int s = 0; s < 25; s++) {
            int base = 1818 + s * 89;
            int idx = b[base] & 0xff;
            if (idx == 0 || idx >= units.length) {
                continue;
            }
            if (units[idx] != null) {
                Unit.clearUnit(units[idx]);
            }
            Unit u = new Unit(-1, idx, 0, true, false);
            units[idx] = u;
            u.kind = b[base + 1];
            for (int j = 0; j < 56 && j < u.stats.length; j++) {
                u.stats[j] = j == 1 ? b[base + 2 + j] + 480 : b[base + 2 + j];
            }
            for (int j = 0; j < 21; j++) {
                u.state[j] = b[base + 58 + j];
            }
            u.savedState = new byte[10];
            System.arraycopy(b, base + 79, u.savedState, 0, 10);
            for (int k = 0; k < GameCanvas.sprites.length; k++) {
                if (GameCanvas.sprites[k] == null) {
                    u.state[5] = (byte) k;
                    int layer = Math.max(0, Math.min(1, ((u.state[0] & 0xff) - 8) / 2));
                    GameCanvas.sprites[k] = new SpriteNode(GameCanvas.layers[layer], 0, 0, null);
                    break;
                }
            }
            u.charIndex = findSpawnId(u.state[14] & 0xff);
            u.buildImagesSimple(u.state[0], idx, true);
            u.position[0] = -255;
            u.position[1] = -255;
        }
    }

    private static int findSpawnId(int row) {
        return row < objectCount ? unitTable[row][1] : -1;
    }

    /** Per-frame work of play: clock freeze, day count, play time and the units' walks. */
    static void tick() {
        if (!clockRunning) {
            if (GameCanvas.gameActionKey) {
                rawFlagAcc = frozenClock;
            } else {
                clockRunning = true;
            }
        }
        frozenClock = rawFlagAcc;
        int day = (int) (rawFlagAcc / DAY) & 0xff;
        // A new day saves the game and asks the rent of the stored location again.
        if (day == ((pendingCount + 1) & 0xff)) {
            GameCanvas.pendingAutosave = true;
            GameCanvas.pendingRenewal = scriptFlags[27] != eventLocations[0];
        }
        pendingCount = day;
        playTime += GameCanvas.frameDelta;
        int phase = GameCanvas.levelTimer;
        if (phase == 0) {
            interacting = false;
        }
        // Outside actions and the sleep the action end follows the clock, so phase 5 never
        // turns it back.
        if (movingObject == -1 && phase != 103 && phase != 104 && bestScoreLimit < rawFlagAcc) {
            bestScoreLimit = rawFlagAcc;
        }
        if (lastEvent < 0) {
            return;
        }
        Unit[] units = GameCanvas.units;
        for (int k = 0; k < units.length; k++) {
            Unit u = units[k];
            if (u == null || u.state == null || u.position == null || u.position[0] == -255) {
                continue;
            }
            if (k == 0 && !(GameCanvas.gameActionKey && u.state[18] != -1 && u.state[18] != -3)) {
                continue;
            }
            int sprite = u.state[11] & 0xff;
            if (u.state[18] == -3 && u.followTarget == null && sprite >= 4 && sprite <= 7) {
                continue;
            }
            u.updateMovement();
        }
        if (tempPos != null && tempPos[0] != -1) {
            resolveCollisions(0);
            tempPos[0] = -1;
            tempPos[1] = -1;
        }
    }
}
