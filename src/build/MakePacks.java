import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import javax.imageio.ImageIO;

/**
 * Writes the game's resource packs (/0, /1, /2, /3, /11, /12, /13, /14, /18, /25, /27, /28) with
 * placeholder content: blank art, placeholder strings that name their table and id, silent sounds,
 * and tables sized and valued for the readers in src/main/java. Same input, same bytes.
 *
 * Run: java src/build/MakePacks.java OUTPUT_DIR   (the build runs it in generate-resources)
 *
 * Pack: int32 LE entry count, int32 LE end offset of each entry, then the entries; every entry
 * starts with a type byte (GLoftLVNI.openResource/seekEntry). Each pack method names the code
 * that reads it; the layouts follow those readers.
 */
public class MakePacks {

    public static void main(String[] args) throws IOException {
        System.setProperty("java.awt.headless", "true");
        Path out = Path.of(args.length > 0 ? args[0] : "target/classes");
        Files.createDirectories(out);
        write(out, "0", pack0());
        write(out, "1", pack1());
        write(out, "2", pack2());
        write(out, "3", pack3());
        write(out, "11", pack11());
        write(out, "12", bodyPartBank(0));
        write(out, "13", bodyPartBank(1));
        write(out, "14", pack14());
        write(out, "18", pack18());
        write(out, "25", pack25());
        write(out, "27", pack27());
        write(out, "28", pack28());
    }

    // ---------------------------------------------------------------------------------------
    // Container and typed arrays

    static final int TYPE = 0; // type byte of every non-sound entry (only sounds look at it)

    static void write(Path dir, String name, List<byte[]> entries) throws IOException {
        Out header = new Out().i32(entries.size());
        Out data = new Out();
        for (byte[] e : entries) {
            if (e.length < 1) throw new IllegalStateException("entry without type byte in /" + name);
            data.bytes(e);
            header.i32(data.size());
        }
        Files.write(dir.resolve(name), header.bytes(data.toBytes()).toBytes());
    }

    /** An entry: type byte, then the payload the readers see (readEntry, seekEntry). */
    static byte[] raw(byte[] payload) {
        return new Out().u8(TYPE).bytes(payload).toBytes();
    }

    /** readByteArray: pad, int32 n, n bytes. */
    static byte[] byteArray(int... v) {
        Out o = new Out().u8(TYPE).u8(0).i32(v.length);
        for (int x : v) o.u8(x);
        return o.toBytes();
    }

    /** readShortArray: pad, int32 n, n u16 LE. */
    static byte[] shortArray(int... v) {
        Out o = new Out().u8(TYPE).u8(0).i32(v.length);
        for (int x : v) o.u16(x);
        return o.toBytes();
    }

    /** readLongArray: pad, int32 n, n int64 LE. */
    static byte[] longArray(long... v) {
        Out o = new Out().u8(TYPE).u8(0).i32(v.length);
        for (long x : v) o.i32((int) x).i32((int) (x >>> 32));
        return o.toBytes();
    }

    /** readByteMatrix: pad, int32 rows, rows x (int32 n, n bytes). */
    static byte[] byteMatrix(int[][] rows) {
        Out o = new Out().u8(TYPE).u8(0).i32(rows.length);
        for (int[] r : rows) { o.i32(r.length); for (int x : r) o.u8(x); }
        return o.toBytes();
    }

    /** readShortMatrix: pad, int32 rows, rows x (int32 n, n u16 LE). */
    static byte[] shortMatrix(int[][] rows) {
        Out o = new Out().u8(TYPE).u8(0).i32(rows.length);
        for (int[] r : rows) { o.i32(r.length); for (int x : r) o.u16(x); }
        return o.toBytes();
    }

    static byte[] fill8(int n, int v) {
        byte[] a = new byte[n];
        Arrays.fill(a, (byte) v);
        return a;
    }

    static int[] fill(int n, int v) {
        int[] a = new int[n];
        Arrays.fill(a, v);
        return a;
    }

    // ---------------------------------------------------------------------------------------
    // Sprites (Sprite.parseData): the plainest valid layout, blank pixels

    static final class Spr {
        final List<int[]> modules = new ArrayList<>(); // {w, h} image, or {-1, w, h} invisible rectangle
        final List<int[]> parts = new ArrayList<>();   // {module, x, y, flags}
        final List<int[]> frames = new ArrayList<>();  // {firstPart, partCount, ox, oy, w, h}
        final List<int[]> aframes = new ArrayList<>(); // {frame, duration}
        final List<int[]> anims = new ArrayList<>();   // {firstAframe, count}
        int palettes = 1;
        int colours = 16;

        Spr palettes(int n, int colours) { this.palettes = n; this.colours = colours; return this; }

        int module(int w, int h) { modules.add(new int[] {w, h}); return modules.size() - 1; }

        /** A module drawn as a rectangle with the fill flag off: it draws nothing but has a size
         *  for part boxes (computeBounds); needs hasPartRects at load. */
        int rect(int w, int h) { modules.add(new int[] {-1, w, h}); return modules.size() - 1; }

        /** A frame with a box and parts given as (module, x, y) triples. */
        int frame(int ox, int oy, int w, int h, int... moduleXY) {
            frames.add(new int[] {parts.size(), moduleXY.length / 3, ox, oy, w, h});
            for (int i = 0; i < moduleXY.length; i += 3) parts.add(new int[] {moduleXY[i], moduleXY[i + 1], moduleXY[i + 2], 0});
            return frames.size() - 1;
        }

        /** A frame with one part naming id with part flag 16: drawing it draws frame id, while
         *  text measuring reads the width of module id. */
        int frameDrawing(int ox, int oy, int w, int h, int id, int x, int y) {
            frames.add(new int[] {parts.size(), 1, ox, oy, w, h});
            parts.add(new int[] {id, x, y, 16});
            return frames.size() - 1;
        }

        /** An animation showing the given frames, one animation frame each, duration 0 (held, so
         *  SpriteNode.isEnded is true on its last frame at once). */
        int anim(int... frameIds) {
            anims.add(new int[] {aframes.size(), frameIds.length});
            for (int f : frameIds) aframes.add(new int[] {f, 0});
            return anims.size() - 1;
        }

        /** An animation played once: each frame shown for one tick, then held on the last
         *  (durations 1, ..., 1, 0), so it ends after frameIds.length - 1 advances. */
        int animTimed(int... frameIds) {
            anims.add(new int[] {aframes.size(), frameIds.length});
            for (int i = 0; i < frameIds.length; i++) aframes.add(new int[] {frameIds[i], i < frameIds.length - 1 ? 1 : 0});
            return anims.size() - 1;
        }

        /** n animations, each showing frame f. */
        Spr anims(int n, int f) { for (int i = 0; i < n; i++) anim(f); return this; }

        byte[] bytes() {
            Out o = new Out().u8(0).u8(0).i32(0); // two ignored bytes, flags (4-byte parts)
            o.u16(modules.size());
            for (int[] m : modules) {
                if (m[0] < 0) o.u8(0xFF).u8(0).u8(0).u8(0).u8(0).u8(m[1]).u8(m[2]); // B G R fill w h
                else o.u8(m[0]).u8(m[1]);
            }
            o.u16(parts.size());
            for (int[] p : parts) {
                if (p[0] > 255) throw new IllegalStateException("module id above 255");
                o.u8(p[0]).u8(p[1]).u8(p[2]).u8(p[3]);
            }
            o.u16(frames.size());
            for (int[] f : frames) o.u8(f[1]).u8(0).u16(f[0]);
            for (int[] f : frames) o.u8(f[2]).u8(f[3]).u8(f[4]).u8(f[5]);
            o.u16(aframes.size());
            for (int[] a : aframes) o.u8(a[0]).u8(a[1]).u8(0).u8(0).u8(0);
            o.u16(anims.size());
            for (int[] a : anims) o.u8(a[1]).u8(0).u16(a[0]);
            if (!modules.isEmpty()) {
                // 0x4444 palettes, every colour 0 = transparent; 4-bit pixels, all index 0
                o.u16(0x4444).u8(palettes).u8(colours & 0xFF);
                for (int i = 0; i < palettes * colours; i++) o.u16(0);
                o.u16(0x1600);
                for (int[] m : modules) {
                    int size = m[0] < 0 ? 0 : (m[0] * m[1] + 1) / 2;
                    o.u16(size).bytes(new byte[size]);
                }
            }
            return raw(o.toBytes());
        }
    }

    /** One 1x1 module, one frame, n animations showing it, the given palette count. */
    static byte[] plainSprite(int anims, int palettes) {
        Spr s = new Spr().palettes(palettes, 16);
        int m = s.module(1, 1);
        int f = s.frame(0, 0, 1, 1, m, 0, 0);
        return s.anims(anims, f).bytes();
    }

    /** A sprite that only carries palettes (one 1x1 module, no frames). */
    static byte[] paletteSheet(int palettes, int colours) {
        Spr s = new Spr().palettes(palettes, colours);
        s.module(1, 1);
        return s.bytes();
    }

    // ---------------------------------------------------------------------------------------
    // PNG, WAV

    static byte[] png(int w, int h) throws IOException {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB); // all black
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        ImageIO.write(img, "png", b);
        return b.toByteArray();
    }

    /** Type byte 1 (audio/x-wav in GLoftLVNI.mimeTypes), then a silent 8-bit mono 8 kHz WAV. */
    static byte[] silentWav() {
        int n = 800; // 0.1 s
        Out o = new Out().u8(1);
        o.ascii("RIFF").i32(36 + n).ascii("WAVE");
        o.ascii("fmt ").i32(16).u16(1).u16(1).i32(8000).i32(8000).u16(1).u16(8);
        o.ascii("data").i32(n);
        for (int i = 0; i < n; i++) o.u8(0x80);
        return o.toBytes();
    }

    // ---------------------------------------------------------------------------------------
    // Strings (GLoftLVNI.loadStringTable / decodeString)

    /** Entry of n strings; string i is "TABLE:i" unless shaped. */
    static byte[] strings(int table, int n, String[] shaped) {
        Out text = new Out();
        Out o = new Out().u8(TYPE).i32(n);
        for (int i = 0; i < n; i++) {
            String s = i < shaped.length && shaped[i] != null ? shaped[i] : table + ":" + i;
            text.ascii(s);
            o.i32(text.size());
        }
        return o.bytes(text.toBytes()).toBytes();
    }

    /** Placeholder of a message that offers two '+' choices ('|' becomes a line break). */
    static String withOptions(int table, int id) {
        String t = table + ":" + id;
        return t + "|+" + t + " 0|+" + t + " 1";
    }

    // ---------------------------------------------------------------------------------------
    // Packs

    /** /0: boot screen 3 of GameCanvas (splash, menu background, trig table), then the font, HUD
     *  node table and UI sprites that MapRenderer.initView reads (entries 3-29). */
    static List<byte[]> pack0() throws IOException {
        List<byte[]> e = new ArrayList<>();
        e.add(raw(png(240, 320))); // 0 splash (Image.createImage)
        e.add(raw(png(240, 320))); // 1 title/menu background
        Out cos = new Out();       // 2 GLoftLVNI.cosTable: 256 x round(256 cos(2 pi i / 256))
        for (int i = 0; i < 256; i++) cos.i32((int) Math.round(256 * StrictMath.cos(2 * Math.PI * i / 256)));
        e.add(raw(cos.toBytes()));
        e.add(raw(fill8(256, 1))); // 3 Sprite.charIndex: every character is glyph frame 1
        e.add(font());             // 4 GameCanvas.textRenderer
        e.add(raw(new byte[28]));  // 5 hudNodes[i] -> animations[] slot: all use slot 0
        // 6+k animations[k]: the UI sheet in the slots the code draws from (0 the HUD nodes, 1
        // icons, 7 rank badge, 10 softkey arrow); the others stay empty (12, 13, 17 and 22 are
        // loaded from /18 and /1 when used)
        byte[] sheet = uiSheet();
        for (int k = 0; k < 24; k++) e.add(k == 0 || k == 1 || k == 7 || k == 10 ? sheet : raw(new byte[0]));
        return e;
    }

    /** Text font (Sprite.measureText/drawText), palettes 0..9 (drawText palettes, '<digit>'
     *  markup). Every character is glyph frame 1, whose one part names module 0 (5 x 9: glyph
     *  width, also the space width) with part flag 16, so it is drawn as composite frame 0: an
     *  unfilled rectangle at x 1 (part 0: letter spacing 1, baseline 0). No glyph pixels reach
     *  Graphics.drawRGB, which MicroEmulator does not clip (text partly off screen, such as the
     *  sliding world-map loading label, would throw). */
    static byte[] font() {
        Spr s = new Spr().palettes(10, 16);
        int glyph = s.module(5, 9), blank = s.rect(5, 9);
        s.frame(0, 0, 5, 9, blank, 1, 0);              // 0 blank glyph; part 0: spacing 1, baseline 0
        s.frameDrawing(0, 0, 5, 9, glyph, 1, 0);       // 1 every character: measures module 0, draws frame 0
        s.anim(1);
        return s.bytes();
    }

    static final int UI_ANIMS = 128, UI_AFRAMES = 5, UI_MARKERS = 48;

    /** The UI sheet: animations 0..127 (the highest the code shows is hudNodes[21] anim 108), each
     *  with aframes 0..4 (hudNodes[8] anim 25 draws 1..4) that advance each frame and hold on the
     *  last (duration 1, 1, 1, 1, 0: isEnded after four frames). All show one frame: a blank
     *  16x16 module and 48 zero-size marker parts (getMarkerPosition(n) up to 41 in character creation). */
    static byte[] uiSheet() {
        Spr s = new Spr();
        int blank = s.module(16, 16), marker = s.rect(0, 0);
        int[] parts = new int[(1 + UI_MARKERS) * 3];
        parts[0] = blank; parts[1] = -8; parts[2] = -8;
        for (int i = 0; i < UI_MARKERS; i++) {
            parts[3 + i * 3] = marker;
            parts[4 + i * 3] = -96 + (i % 8) * 24; // markers on an 8 x 6 grid around the origin
            parts[5 + i * 3] = -72 + (i / 8) * 24;
        }
        int f = s.frame(-8, -8, 16, 16, parts);
        for (int a = 0; a < UI_ANIMS; a++) s.animTimed(fill(UI_AFRAMES, f));
        return s.bytes();
    }

    static final int LOCATIONS = 25, REGIONS = 5;

    /** /1: world map (GameCanvas screen 15), loading indicator (drawLoadingScreen), header sprites
     *  (loadHeaderSprites). */
    static List<byte[]> pack1() {
        List<byte[]> e = new ArrayList<>();
        // 0-2 world-map layers: palette 0 day, 1 dusk, 2 night or dark weather
        for (int i = 0; i < 3; i++) e.add(plainSprite(1, 3));
        // 3 loading indicator: anim 0 drawn at aframe 0..11 by progress, anim 1 when done
        Spr s = new Spr();
        int f = s.frame(0, 0, 1, 1, s.module(1, 1), 0, 0);
        s.anim(fill(12, f));
        s.anim(f);
        e.add(s.bytes());
        // 4 regions: 25 location -> region bytes, 5 x (left, right, up, down) neighbour regions,
        // 10 travel times (minutes) between regions, lower triangle at max*(max-1)/2+min
        Out r = new Out();
        for (int loc = 0; loc < LOCATIONS; loc++) r.u8(loc / REGIONS); // locations 5r..5r+4 in region r
        for (int reg = 0; reg < REGIONS; reg++) // regions in a row: left/right step along it
            r.u8(Math.max(reg - 1, 0)).u8(Math.min(reg + 1, REGIONS - 1)).u8(reg).u8(reg);
        for (int max = 1; max < REGIONS; max++)
            for (int min = 0; min < max; min++) r.u8(20 * (max - min));
        e.add(raw(r.toBytes()));
        // 5-7 header sprites (left tab, clock tab, header): palette 0 day, 1 night, 2 evening
        for (int i = 5; i <= 7; i++) e.add(plainSprite(1, 3));
        return e;
    }

    /** /3: string tables (GLoftLVNI.loadStringTable). Entry 0 holds the counts of entries 1..27. */
    static List<byte[]> pack3() {
        String[] t1 = new String[1400]; // 1: game text; literal ids up to 1245, 1152-id for script ids
        for (int id : new int[] {1114, 1116, 1118, 1132, 1139}) t1[id] = withOptions(1, id); // yes/no choices
        t1[1150] = "1:1150 >"; // money format: '>' is replaced by the amount (GLoftLVNI.insertedValue)
        t1[539 + P_CLOSED] = ""; // no hint of its own: the closed place's exit shows hint 760
        String[] t2 = new String[44];  // 2: boot and main menu, ids up to 43
        String[] t3 = new String[256]; // 3: script text (getString); '_' marks the ticker part (getTickerText)
        for (int i = 0; i < t3.length; i++) t3[i] = "_3:" + i + "_";
        String[] t27 = new String[14]; // 27: credits lines 0-11, softkey 13
        t27[0] = "27:0 %"; // '%' is replaced by MIDlet-Version
        int[] counts = new int[28];
        counts[1] = t1.length; counts[2] = t2.length; counts[3] = t3.length; counts[27] = t27.length;
        List<byte[]> e = new ArrayList<>();
        Out c = new Out().u8(TYPE);
        for (int k = 1; k <= 27; k++) c.i32(counts[k]);
        e.add(c.toBytes());
        e.add(strings(1, t1.length, t1));
        e.add(strings(2, t2.length, t2));
        e.add(strings(3, t3.length, t3));
        for (int k = 4; k <= 26; k++) e.add(strings(k, 0, new String[0])); // never loaded
        e.add(strings(27, t27.length, t27));
        return e;
    }

    static final int STATS = 56;
    static final int BODY_MODULES = 7; // kinds 0..5 and one with its own pixels
    static final int VARIANTS = 16;    // variants of body-part kinds 0..4 (stats 6, 7, 10, 12 and the face table)
    static final int HAIR_STYLES = 26; // kind 5 (stat 4): gender 0 uses 0..21, gender 1 0..25
    static final int HAIR_COLOURS = 40; // stat 5, default 37
    static final int PART_COLOURS = 255; // palettes of kinds 0..4 (stats 8, 9: 0..189; templates up to 254)
    static final int FACES = 84;       // /28 entry 1, default faces 83 and 19

    /** /11: stat table (Unit.loadTables), rules (Unit.loadLookup, loadRuleTables) and the body
     *  templates of loading step 6 of GameCanvas screen 6. MapRenderer appends its entries (13 and
     *  up) at the end of this list. */
    static List<byte[]> pack11() {
        List<byte[]> e = new ArrayList<>();
        e.add(raw(statTable()));                   // 0 stats
        for (int i = 1; i <= 3; i++) e.add(raw(new byte[0])); // 1-3 not read
        e.add(raw(jobs()));                        // 4 Unit.jobTable (loadRuleTables)
        e.add(raw(rules()));                       // 5 Unit.lookupTable (evaluate)
        e.add(raw(events()));                      // 6 Unit.ruleTable: the interaction events
        e.add(raw(new byte[] {0}));                // 7 Unit.tipTable: count 0
        for (int g = 0; g < 2; g++) {
            Spr s = new Spr().palettes(10, 16);    // 8, 10 body of gender 0, 1: exactly 10 palettes
            int[] parts = new int[BODY_MODULES * 3];
            for (int m = 0; m < BODY_MODULES; m++) parts[m * 3] = s.module(1, 1);
            int f = s.frame(0, 0, 1, 1, parts);    //   box = the 1x1 modules at the origin: a
                                                   //   body is drawn (Unit.paintInternal) only
                                                   //   when that pixel is on screen, so its
                                                   //   uncached pixels (Graphics.drawRGB, not
                                                   //   clipped by MicroEmulator) stay on screen
            e.add(s.anims(256, f).bytes());        //   sequences 0..255 (tileData bytes)
            e.add(raw(new byte[] {0, 1, 2, 3, 4, 5, -1})); // 9, 11 kind of each body module
        }
        e.add(paletteSheet(10, 16));               // 12 palettes 0..9 of the bodies (MapRenderer.setSpriteSlot)
        e.add(shortMatrix(globalTables()));        // 13 MapRenderer.loadData: global tables
        e.add(shortMatrix(ACTIONS));               // 14 actions
        e.add(shortMatrix(COOLDOWNS));             // 15 cooldown groups
        e.add(raw(menuTable()));                   // 16 menuTable
        e.add(shortMatrix(ACTION_LISTS));          // 17 action lists
        e.add(shortMatrix(world().rows()));        // 18 object table (loadUnitRecords)
        e.add(raw(indexTable()));                  // 19 unit templates (loadIndexTable)
        e.add(raw(unitAnims()));                   // 20 tileData (loadTileData)
        return e;
    }

    /** Unit.tableData: i8 N, then per stat u16 name, u8 flags, i8 min, i8 max, u8 initial, u8 R,
     *  R x (u16 result, i8 low, i8 high). */
    static byte[] statTable() {
        int[] min = fill(STATS, 0), max = fill(STATS, 100), init = fill(STATS, 0), hidden = fill(STATS, 1);
        for (int s : new int[] {17, 18, 19, 20, 21, 23, 24, 25, 26, 32, 33, 34, 35, 36, 38, 40}) hidden[s] = 0;
        max[0] = 1;                                   // gender
        max[3] = 8;                                   // skin palette
        max[4] = HAIR_STYLES - 1; max[5] = HAIR_COLOURS - 1;
        for (int s : new int[] {6, 7, 10, 12}) { min[s] = -1; max[s] = VARIANTS - 1; } // body-part variants
        max[14] = 1;
        for (int s : new int[] {1, 8, 9, 11, 13, 49, 50, 51, 52, 53, 54}) { min[s] = -128; max[s] = 127; }
        init[19] = 80;                                // falls over time
        min[27] = -1; max[27] = 16;                   // achievement of a person
        max[42] = 127;                                // money: initial 10000 and max 25000000 set by Unit
        for (int s = 43; s <= 47; s++) max[s] = 255;  // counters (read unsigned)
        min[48] = -100;                               // relationship
        max[55] = FACES - 1;                          // face (/28 entry 1)
        Out o = new Out().u8(STATS);
        for (int s = 0; s < STATS; s++) {
            o.u16(280 + s).u8(hidden[s]).u8(min[s]).u8(max[s]).u8(init[s]);
            if (s == 48) { // six ranges, results 342..347 in order; 0 falls in the second (drawStats)
                int[][] ranges = {{-100, -1}, {0, 9}, {10, 29}, {30, 49}, {50, 79}, {80, 100}};
                o.u8(ranges.length);
                for (int k = 0; k < ranges.length; k++) o.u16(342 + k).u8(ranges[k][0]).u8(ranges[k][1]);
            } else {
                o.u8(0);
            }
        }
        return o.toBytes();
    }

    static final int JOBS = 4, JOB_VARIABLE = 28;

    /** Unit.jobTable, 5 bytes a job: u16 name string id, u8 type (string 227 + type), u8 1 when
     *  taking it asks to confirm (message 1131..1132), u8 script variable that records the job
     *  taken as job + 1. Every job is listed; half of them ask first. */
    static byte[] jobs() {
        Out o = new Out();
        for (int j = 0; j < JOBS; j++) o.u16(213 + j).u8(j).u8(j % 2 == 0 ? 1 : 0).u8(JOB_VARIABLE);
        return o.toBytes();
    }

    static final int RULES = 256;
    static final int RULE_NEVER = 1, RULE_INTRO = 20; // RULE_INTRO: script variable 10 is 0
    static final int RULE_UNREAD = 21;                // player's stat 26 below 10 (read raises it)
    static final int VAR_INTRO = 10;                  // script variable the intro sets

    /** Unit.lookupTable: u16 K, K x u16 offset, records u16 id, u8 flags, u16 result, conditions.
     *  Rule 0 is always true, the others always false (ids 2-10 are asked by Unit: none of them
     *  blocks anything when false), except RULE_INTRO (object presence) and RULE_UNREAD (a place's
     *  requirement). One condition each, kind 0 (code, lo, hi): on source 2 (always 0), on script
     *  variable v (code v << 3 | 7), or on the player's stat s (code s << 2 | 1). */
    static byte[] rules() {
        Out o = new Out().u16(RULES);
        int record = 9;
        for (int i = 0; i < RULES; i++) o.u16(2 + 2 * RULES + record * i);
        for (int i = 0; i < RULES; i++) {
            o.u16(i).u8(0).u16(0xFFFF).u8(0);
            if (i == RULE_INTRO) o.u8(VAR_INTRO << 3 | 7).u8(0).u8(0);
            else if (i == RULE_UNREAD) o.u8(26 << 2 | 1).u8(0).u8(9);
            else o.u8(2).u8(i == 0 ? 0 : 1).u8(0);
        }
        return o.toBytes();
    }

    /** /12, /13: body-part banks of gender 0, 1 (Unit.loadTemplates): only modules and palettes
     *  are kept. The module of a variant v of kind k is v (one module of each kind per body). */
    static List<byte[]> bodyPartBank(int gender) {
        List<byte[]> e = new ArrayList<>();
        for (int kind = 0; kind < 6; kind++) {
            Spr s = kind == 5 ? new Spr().palettes(HAIR_COLOURS, 4) : new Spr().palettes(PART_COLOURS, 4);
            int n = kind == 5 ? HAIR_STYLES : VARIANTS;
            for (int i = 0; i < n; i++) s.module(1, 1);
            e.add(s.bytes());
        }
        return e;
    }

    /** /14: shared palettes, read (MapRenderer.setSpriteSlot 0, 1) only when /12 entry 0 has one
     *  palette, which it has not; written as the palette sheets that path would want. */
    static List<byte[]> pack14() {
        return List.of(paletteSheet(PART_COLOURS, 4), paletteSheet(HAIR_COLOURS, 4));
    }

    /** /18: mini-game sprites. Entries 0-11 are not read by the code yet. */
    static List<byte[]> pack18() {
        List<byte[]> e = new ArrayList<>();
        for (int i = 0; i < 12; i++) e.add(plainSprite(1, 1));
        e.add(slotMachine());                   // 12 initSlots
        e.add(plainSprite(2, 2));               // 13 card table: anims 0, 1; palette 1 is drawn
        e.add(plainSprite(30, 1));              // 14 five-key game markers: anims 0..29
        e.add(laneSheet());                     // 15 initTrackGame (three-lane game)
        e.add(plainSprite(3, 1));               // 16 hit feedback: anims 0..2
        e.add(plainSprite(53, 1));              // 17 cards: anims 0..51 faces, 52 back
        return e;
    }

    /** Slot machine (initSlots, paintSlots): frame 1 parts 1-3 are the reel window, one symbol and
     *  the message box; frame 2 parts 1-3 the three reels; frame 3 the strip of four symbols
     *  (GameCanvas.rewardTable has four payouts); anims 0-5. Node at (120, 160). */
    static byte[] slotMachine() {
        Spr s = new Spr();
        int dot = s.module(1, 1), window = s.rect(120, 40), symbol = s.rect(40, 40), message = s.rect(120, 20);
        int f0 = s.frame(0, 0, 1, 1, dot, 0, 0);
        s.frame(-60, -40, 120, 70, dot, 0, 0, window, -60, -40, symbol, -60, -40, message, -60, 10);
        s.frame(-60, -40, 120, 40, dot, 0, 0, symbol, -60, -40, symbol, -20, -40, symbol, 20, -40);
        s.frame(0, 0, 40, 160, symbol, 0, 0, symbol, 0, 40, symbol, 0, 80, symbol, 0, 120);
        return s.anims(6, f0).bytes();
    }

    /** Three-lane game (initTrackGame, renderTrack): frame 0 box = meter range -100..100, frame 11
     *  box height = tick step, frame 14 box height = hold offset, frame 24 parts 1 and 2 = track
     *  height 200 and note gap 10; frames 0-24 exist; anims 0, 1. */
    static byte[] laneSheet() {
        Spr s = new Spr();
        int dot = s.module(1, 1), track = s.rect(16, 200), gap = s.rect(16, 10);
        for (int f = 0; f < 24; f++) {
            if (f == 0) s.frame(-100, 0, 200, 8);
            else if (f == 11 || f == 12 || f == 13) s.frame(0, 0, 16, 8);
            else if (f == 14 || f == 15 || f == 16) s.frame(0, 0, 16, 4);
            else s.frame(0, 0, 16, 8);
        }
        s.frame(0, 0, 16, 200, dot, 0, 0, track, 0, 0, gap, 0, 0);
        return s.anims(2, 2).bytes();
    }

    static final int LEVEL_STEPS = 101; // stat 26 runs 0..100

    /** /25: five-key game (startLevel): entries 0-35 = 9 levels x 4 tiers of (start, key, end)
     *  triples; entry 36 maps stat 26 to a level 0..8. */
    static List<byte[]> pack25() {
        List<byte[]> e = new ArrayList<>();
        for (int set = 0; set < 36; set++) {
            int level = set / 4, notes = 8;
            int[] v = new int[notes * 3];
            for (int i = 0; i < notes; i++) {
                int start = 2000 + 1500 * i;
                v[i * 3] = start;
                v[i * 3 + 1] = (i + level) % 5;                     // key 0..4
                v[i * 3 + 2] = start + (i == notes - 1 ? 2000 : 300); // last one held
            }
            e.add(shortArray(v));
        }
        int[] table = new int[LEVEL_STEPS];
        for (int i = 0; i < LEVEL_STEPS; i++) table[i] = Math.min(8, i / 12);
        e.add(shortArray(table));
        return e;
    }

    /** /27: sounds 0..39 (GLoftLVNI.preloadAll, loadSound). */
    static List<byte[]> pack27() {
        List<byte[]> e = new ArrayList<>();
        for (int i = 0; i < 40; i++) e.add(silentWav());
        return e;
    }

    /** /28: tables of boot step 4 (GameCanvas screen 3). */
    static List<byte[]> pack28() {
        List<byte[]> e = new ArrayList<>();
        e.add(byteArray());                        // 0 not read
        int[] faces = new int[FACES * 4];          // 1 Unit.faceTable: per face stat 6, stat 7, stat 12
        for (int i = 0; i < FACES; i++) {          //   (body-part variants), flags 7 = enabled, both genders
            faces[i * 4] = i % 4; faces[i * 4 + 1] = i % 3; faces[i * 4 + 2] = i % 4; faces[i * 4 + 3] = 7;
        }
        e.add(byteArray(faces));
        e.add(byteMatrix(new int[0][]));           // 2 animFrames[0]: no reader yet
        e.add(byteMatrix(new int[0][]));           // 3 animFrames[1]: no reader yet
        e.add(byteArray());                        // 4 animData: no reader yet
        e.add(byteArray());                        // 5 not read
        int[][] routes = new int[LOCATIONS][];     // 6 routes: 3 x 5-bit per short, 0x1F = go straight there
        for (int i = 0; i < LOCATIONS; i++) routes[i] = fill((LOCATIONS + 2) / 3, 0x7FFF);
        e.add(shortMatrix(routes));
        e.add(longArray());                        // 7 timeTable: no reader yet
        int[] requirements = fill(LOCATIONS, -1);  // 8 requirements: a rule that refuses travel
        requirements[P_REQUIRED] = RULE_UNREAD;    //   while true; none but one place
        e.add(shortArray(requirements));
        e.add(shortArray(fill(LOCATIONS, 0)));     // 9 requirement hints: 761 + 0
        int[] rewards = new int[17 * 3];           // 10 Unit.rewardTable: (stat, amount, -) per achievement
        for (int i = 0; i < 17; i++) rewards[i * 3] = -1; // no reward
        e.add(shortArray(rewards));
        return e;
    }

    // ---------------------------------------------------------------------------------------
    // The world: MapRenderer's tables (/11 entries 6, 13-20) and the world pack /2
    //
    // Places 0..24 (the locations of /1 entry 4) share one 10 x 8 map walled round. Each has an
    // arrival point (4,3), an exit to the world map (1,1), exits to the next place (8,1) and the
    // one before (1,6), and by default a person (a contact template 28..47, interaction menu) and
    // an action spot (eat or read), and three camera anchors (type 2: the camera flies to the one
    // nearest the player when the player nears a screen edge).
    //   1  home (home flag): bed (rest); the parent (template 1); the intro trigger on the arrival
    //      cell, there while variable 10 is 0: script 1 walks the parent along two path nodes,
    //      says a line, sets variable 10 and flag 3, opens every place but 0 and ends in play;
    //      the cell (6,5) switches the player into mode 85 (tile flag 0x1000)
    //   2  square (open at the start): gym (workout: price, time, cooldown, stats; done: script
    //      11) and food; person 5 offers a timed bonus (script 9 -> 10); a contact
    //   3  stage: person 11 starts the five-key game (script 7); dance floor (three-lane game)
    //   4  range: person 6 starts the shooting game (script 2) with targets 63, 64, 65 walking a
    //      path (present only when spawned by the game); hitting 65 runs script 151
    //   5  casino (and 16): tables (slots, blackjack, card duel); duel opponent 74, dealer 4 (9)
    //   6  park: person 7 starts the chase (script 4); runners 2 and 3, chasers 56 (script 30 when
    //      caught), the gate (script 31); person 1 and a picky person 48 (status line, phone pick)
    //   7  mall: person 8 starts the search (script 5) among three type-54 objects (found: 20,
    //      time out: 21)
    //   8  yard: person 13 starts the obstacle trial (script 6) among two type-87 objects (14)
    //   9  library: person 10 (no script), person 12 starts the three-lane game (script 8), the
    //      screen (script 15: transitions, announcement, reward)
    //   12 offers an arrival event (cost 300, or be sent to 13); "go out" events lead to 22.
    //   17 travel there is refused (hint 761) while the player's stat 26 is below 10
    //   18 person 49 finds the player's stat 38 too low (status line, tip, alarm bit 0x100)
    //   24 person 32 runs script 12: a dialog (phase 33), and place 0 opens
    //   0  closed by the intro (its exits show hint 760) until script 12 opens it
    // Every person's menu (menuTable) offers talk choices, a gift, help, the job list, going out,
    // an activity submenu and farewell, each an event of /11 entry 6.

    static final int MAP_W = 10, MAP_H = 8;
    static final int ACTOR = 7 + LOCATIONS; // /2 entry of the one actor sprite
    static final int T_SPAWN = 158, T_NODE = 168;

    // Level scripts (ids)
    static final int S_INTRO = 1, S_SHOOT = 2, S_CHASE = 4, S_SEARCH = 5, S_TRIAL = 6,
            S_FIVE_KEY = 7, S_LANES = 8, S_OFFER = 9, S_BONUS = 10, S_DONE = 11, S_TRIAL_END = 14,
            S_SHOW = 15, S_FOUND = 20, S_MISSED = 21, S_CAUGHT = 30, S_ESCAPED = 31, S_FORBIDDEN = 151,
            S_OPEN = 12;

    // The place the intro leaves closed (script 12 opens it), the place with a requirement
    static final int P_CLOSED = 0, P_REQUIRED = 17;
    static final int ZONE_X = 6, ZONE_Y = 5; // home's cell with tile flag 0x1000 (mode 85)

    /** An object table row (columns 0-14, layout at the top of MapRenderer) and its map cell. */
    static final class Obj {
        final int[] c = fill(15, -1);
        final int cx, cy;

        Obj(int type, int id, int cx, int cy) {
            this.cx = cx;
            this.cy = cy;
            c[0] = type;
            c[1] = id;
            c[7] = 0;
            if (cx >= 0) { // top-left of the cell's 44 x 22 box
                c[2] = (cx - cy) * 22 + MAP_H * 22 - 22;
                c[3] = (cx + cy) * 11;
            }
        }

        Obj set(int col, int v) { c[col] = v; return this; }
        int id() { return c[1]; }
    }

    static World world;

    static World world() {
        if (world == null) world = new World();
        return world;
    }

    /** Places, their objects (rows sorted by id = row, each place a block of rows) and the
     *  object ids the scripts name. */
    static final class World {
        final List<Obj> objs = new ArrayList<>();
        final int[][] places = new int[LOCATIONS][];
        int parent, parentNode, starterChase, starterOffer, screen; // named by the scripts

        World() {
            for (int p = 0; p < LOCATIONS; p++) {
                int first = objs.size(), music = -1, home = 0, enemyFirst = 0, enemyLast = -1;
                int arrival = objs.size();
                add(5, 4, 3);
                add(1, 1, 1).set(4, 0);                               // world map
                add(1, 8, 1).set(4, 0).set(5, (p + 1) % LOCATIONS);
                add(1, 1, 6).set(4, 0).set(5, (p + LOCATIONS - 1) % LOCATIONS);
                for (int cameraX : new int[] {0, 78, 156}) add(2, -1, -1).set(2, cameraX).set(3, -21);
                switch (p) {
                    case 1: {
                        home = 1;
                        music = 2;
                        add(1, 4, 3).set(5, -2).set(11, S_INTRO).set(14, RULE_INTRO);
                        Obj b = add(T_NODE, 4, 2).set(5, -3);
                        Obj a = add(T_NODE, 5, 2);
                        a.set(5, b.id());
                        parentNode = a.id();
                        parent = person(6, 3, 1).id();
                        spot(3, 5, L_BED);
                        add(0, 7, 5).set(8, ACTOR);                   // a plain sprite
                        break;
                    }
                    case 2:
                        spot(4, 5, L_GYM).set(13, S_DONE);
                        starterOffer = person(6, 3, 5).set(12, S_OFFER).id();
                        person(6, 5, 28);
                        break;
                    case 3:
                        person(6, 3, 11).set(12, S_FIVE_KEY);
                        spot(4, 5, L_DANCE);
                        break;
                    case 4: {
                        person(6, 5, 6).set(12, S_SHOOT);
                        Obj b = add(T_NODE, 2, 2).set(5, -2);         // leave the map
                        Obj a = add(T_NODE, 5, 2).set(5, b.id());
                        enemyFirst = objs.size();
                        for (int k = 0; k < 3; k++) person(8, 2 + k, 63 + k).set(9, a.id()).set(14, RULE_NEVER);
                        enemyLast = objs.size() - 1;
                        break;
                    }
                    case 5:
                    case 16:
                        music = 3;
                        spot(4, 5, L_TABLES);
                        person(6, 3, 74);                              // card duel opponent
                        person(6, 5, p == 5 ? 4 : 9);                  // dealer
                        break;
                    case 6:
                        starterChase = person(6, 3, 7).set(12, S_CHASE).id();
                        person(3, 5, 2);
                        person(5, 5, 3);
                        person(7, 5, 56);
                        person(2, 2, 56);
                        person(3, 1, 1);
                        person(6, 1, 48);
                        add(1, 8, 6).set(5, -2).set(11, S_ESCAPED);     // the gate
                        break;
                    case 7:
                        person(4, 5, 8).set(12, S_SEARCH);
                        for (int[] xy : new int[][] {{3, 2}, {6, 2}, {6, 5}}) add(54, xy[0], xy[1]).set(8, ACTOR);
                        break;
                    case 8:
                        person(6, 5, 13).set(12, S_TRIAL);
                        for (int[] xy : new int[][] {{5, 2}, {5, 4}}) add(87, xy[0], xy[1]).set(8, ACTOR);
                        break;
                    case 9:
                        person(6, 3, 10);
                        person(6, 5, 12).set(12, S_LANES);
                        screen = add(3, 2, 4).set(8, ACTOR).set(12, S_SHOW).id();
                        spot(4, 5, L_READ);
                        break;
                    case 18:
                        person(6, 3, 49);                              // finds stat 38 too low
                        spot(4, 5, L_READ);
                        break;
                    case 24:
                        person(6, 3, 32).set(12, S_OPEN);
                        spot(4, 5, L_READ);
                        break;
                    default:
                        person(6, 3, 28 + p % 20);
                        spot(4, 5, p % 2 == 0 ? L_READ : L_FOOD);
                        break;
                }
                places[p] = new int[] {first, objs.size() - 1, enemyFirst, enemyLast, music, home, arrival};
            }
            if (objs.size() > 255) throw new IllegalStateException("more than 255 objects");
            for (Obj o : objs) // Unit.state[18] keeps path node ids in a byte
                if (o.c[0] == T_NODE && o.id() > 127) throw new IllegalStateException("path node id above 127");
        }

        Obj add(int type, int cx, int cy) {
            Obj o = new Obj(type, objs.size(), cx, cy);
            objs.add(o);
            return o;
        }

        Obj person(int cx, int cy, int template) { return add(T_SPAWN, cx, cy).set(5, template); }

        Obj spot(int cx, int cy, int list) { return add(3, cx, cy).set(8, ACTOR).set(10, list); }

        int[][] rows() {
            int[][] r = new int[objs.size()][];
            for (int i = 0; i < r.length; i++) r[i] = objs.get(i).c;
            return r;
        }

        /** Map of place p: codes (1 wall round the edge, 2 | list << 2 where objects stand), tile
         *  frames (1 wall, 0 floor), cell lists of object rows. */
        byte[] map(int p) {
            int cells = MAP_W * MAP_H;
            int[] code = new int[cells];
            byte[] frame = new byte[cells];
            for (int y = 0; y < MAP_H; y++)
                for (int x = 0; x < MAP_W; x++) {
                    boolean wall = x == 0 || y == 0 || x == MAP_W - 1 || y == MAP_H - 1;
                    code[x + y * MAP_W] = wall ? 1 : 0;
                    frame[x + y * MAP_W] = (byte) (wall ? 1 : 0);
                }
            if (p == 1) code[ZONE_X + ZONE_Y * MAP_W] |= 0x1000;
            List<int[]> lists = new ArrayList<>();
            for (int row = places[p][0]; row <= places[p][1]; row++) {
                Obj o = objs.get(row);
                if (o.cx < 0) continue;
                int cell = o.cx + o.cy * MAP_W;
                if ((code[cell] & 3) != 2) {
                    code[cell] = 2 | lists.size() << 2;
                    lists.add(fill(4, 255));
                }
                int[] list = lists.get(code[cell] >> 2);
                int k = 0;
                while (list[k] != 255) k++; // more than 4 objects on a cell throws here
                list[k] = row;
            }
            Out o = new Out().u8(MAP_W).u8(MAP_H);
            for (int c : code) o.u16(c);
            o.bytes(frame).u8(lists.size());
            for (int[] l : lists) for (int v : l) o.u8(v);
            return o.toBytes();
        }
    }

    // Action lists (/11 entry 17) and actions (entry 14): label, price, bet, phase, player
    // sequence, cooldown group, stat A, change A, stat B, change B. Stat 24 at 55 and 100 brings
    // the notices and the timed event; stat 26 picks the five-key level.
    static final int L_BED = 0, L_GYM = 1, L_TABLES = 2, L_DANCE = 3, L_FOOD = 4, L_READ = 5;
    static final int[][] ACTION_LISTS = {{0}, {1, 6}, {2, 3, 4}, {5}, {6}, {7}};
    static final int[][] ACTIONS = {
        {1320, 0, 0, 0, 13, 0, 19, 20, 24, -30},  // 0 rest
        {1321, 50, 0, 0, 27, 1, 20, 5, 24, 30},   // 1 workout
        {1322, 0, 100, 88, -1, 2, -1, 0, -1, 0},  // 2 slot machine
        {1323, 0, 100, 89, -1, 2, -1, 0, -1, 0},  // 3 blackjack
        {1324, 0, 100, 97, -1, 2, -1, 0, -1, 0},  // 4 card duel
        {1325, 0, 0, 90, -1, 3, -1, 0, -1, 0},    // 5 three-lane game
        {1326, 20, 0, 0, 41, 4, 19, 15, 21, 5},   // 6 eat
        {1327, 0, 0, 0, 2, 5, 26, 10, 32, 1},     // 7 read
    };
    // Cooldown groups (entry 15): timestamps slot, label, -, time in minutes, -, cooldown.
    static final int[][] COOLDOWNS = {
        {0, 1330, 0, 5, 0, 0}, {1, 1331, 0, 5, 0, 30}, {2, 1332, 0, 1, 0, 0},
        {3, 1333, 0, 1, 0, 0}, {4, 1334, 0, 3, 0, 10}, {5, 1335, 0, 3, 0, 0},
    };

    /** /11 entry 13: choiceTable, slotTable, levelIds, levelBonuses, eventLocations ([0] none),
     *  eventCosts, eventTargets, eventRewards, musicLoops (per sound id). */
    static int[][] globalTables() {
        return new int[][] {
            {0, 1, 2, 3, 1, 2, 3, 4}, {12}, {5, 16}, {2, 1},
            {-1, 12}, {0, 300}, {0, 13}, {0, 5}, fill(40, -1),
        };
    }

    // Interaction events (Unit.ruleTable): event groups of records {condition, partner anim,
    // player sequence, duration, delay, partner stat-48 change, flags, (stat, change)...}.
    static final int E_CHAT = 0, E_CHOICE = 1, E_JOB = 2, E_GIFT = 3, E_OUT = 4, E_ACTIVITY = 5,
            E_FAREWELL = 6, E_WAIT = 7;
    static final int[][][] EVENTS = {
        {{0xFFFF, 255, 2, 8, 0, 3, 4, 33, 2, 32, 1}},  // a contact person becomes a contact
        {{0xFFFF, 255, 2, 8, 0, 2, 0, 33, 2}, {0xFFFF, 255, 2, 8, 0, 1, 0, 33, 1},
         {0xFFFF, 255, 2, 8, 0, -1, 0, 33, -1}, {0xFFFF, 255, 2, 8, 0, -3, 0, 33, -2}},
        {{0xFFFF, 255, 27, 8, 0, 0, 0, 40, 1}},
        {{0xFFFF, 255, 2, 8, 0, 5, 1, 35, 1}},   // grants item 13
        {{0xFFFF, 255, 2, 8, 0, 4, 2, 21, 3}},   // then travel to place 22
        {{0xFFFF, 255, 2, 8, 0, 1, 0, 32, 1}, {0xFFFF, 255, 2, 8, 0, 2, 0, 32, 2},
         {0xFFFF, 255, 2, 8, 0, -2, 0, 32, -1}},
        {{0xFFFF, 255, 2, 8, 0, -5, 0}},
        {{0xFFFF, 20, 2, 6, -3, 1, 0, 32, 1}},  // waits 3 frames before the player's sequence
    };

    static byte[] events() {
        Out head = new Out().u8(EVENTS.length), body = new Out();
        int base = 1 + 2 * EVENTS.length;
        for (int[][] group : EVENTS) {
            head.u16(base + body.size());
            body.u8(group.length);
            for (int[] r : group) {
                body.u16(r[0]).u8(r[1]).u8(0).u8(0).u8(r[2]).u8(r[3]).u8(r[4]).u8(r[5]).u8(r[6]);
                body.u8((r.length - 7) / 2);
                for (int k = 7; k < r.length; k++) body.u8(r[k]);
            }
        }
        return head.bytes(body.toBytes()).toBytes();
    }

    /** menuTable: groups of options {event group, submenu entries, first submenu label[, kind]};
     *  labels are strings 1300 and up in order. Group 0 options 0 and 1 list the four choices,
     *  group 1 option 1 the jobs, group 2 option 2 a submenu of three. Kinds are 0 but group 0's
     *  100 and its talk's 112: that talk raises the partner's stat 51 (Unit.applyRules), which a
     *  contact's stat action spends. No per-template counts. */
    static byte[] menuTable() {
        int[] kinds = {100, 0, 0, 0};
        int[][][] groups = {
            {{E_CHOICE, 0, 1340}, {E_CHOICE, 0, 1344}, {E_CHAT, 0, 0, 112}, {E_GIFT, 0, 0}},
            {{E_WAIT, 0, 0}, {E_JOB, 0, 0}},
            {{E_OUT, 0, 0}, {E_CHAT, 0, 0}, {E_ACTIVITY, 3, 1348}},
            {{E_FAREWELL, 0, 0}},
        };
        Out head = new Out().u8(groups.length), body = new Out();
        int base = 2 + 2 * groups.length, label = 1300;
        for (int g = 0; g < groups.length; g++) {
            head.u16(base + body.size());
            body.u8(kinds[g]).u16(label++).u8(255).u8(255).u8(groups[g].length).u16(0);
            for (int[] op : groups[g])
                body.u8(op.length > 3 ? op[3] : 0).u16(label++).u8(255).u8(op[0]).u8(op[1]).u16(op[2]);
        }
        return head.u8(0).bytes(body.toBytes()).toBytes();
    }

    /** indexTable: templates 0..74 (story 1..27, contacts 28 and up, 56 chasers, 63-65 targets,
     *  74 duel opponent), each pointing at one of four records; generated stats 3, 4, 5, 55
     *  (look), 8, 9, 13 (colours), 28, 29 (status limits). Records: gender, generators (mode 0
     *  literal, 1 range), kinds (the lead's stat compared with stat 29: 18 for the picky one,
     *  template 48, and 38 for template 49). */
    static byte[] indexTable() {
        int[] stats = {0, 3, 4, 5, 55, 8, 9, 13, 28, 29};
        int[][] records = { // gender, hair style max, stat 29, kind
            {0, 21, 0, 17}, {1, 25, 0, 17}, {0, 21, 10, 18}, {0, 21, 10, 38},
        };
        int templates = 75;
        Out body = new Out();
        int base = 1 + 2 * templates + 1 + stats.length;
        int[] offsets = new int[records.length];
        for (int r = 0; r < records.length; r++) {
            offsets[r] = base + body.size();
            Out g = new Out();
            g.u8(1).u8(0).u8(8);                   // 3 skin
            g.u8(1).u8(0).u8(records[r][1]);       // 4 hair style
            g.u8(1).u8(0).u8(32);                  // 5 hair colour
            g.u8(1).u8(0).u8(FACES - 1);           // 55 face
            g.u8(1).u8(0).u8(120);                 // 8, 9, 13 colours
            g.u8(1).u8(0).u8(120);
            g.u8(1).u8(0).u8(100);
            g.u8(0).u8(0);                         // 28
            g.u8(0).u8(records[r][2]);             // 29
            byte[] gen = g.toBytes();
            body.u8(gen.length).u8(records[r][0]).bytes(gen).u8(1).u8(records[r][3]);
        }
        Out o = new Out().u8(templates);
        for (int t = 0; t < templates; t++) o.u16(offsets[t == 48 ? 2 : t == 49 ? 3 : t % 2]);
        o.u8(stats.length);
        for (int s : stats) o.u8(s);
        return o.bytes(body.toBytes()).toBytes();
    }

    /** tileData: 1 byte, then per unit animation 0..255: sprite sequence (the animation's own
     *  number; 61, walking a path, plays walk sequence 4; 4..7 are kept for walking), shift and
     *  kind 0, two unused bytes, icon 255 (none). */
    static byte[] unitAnims() {
        Out o = new Out().u8(0);
        for (int a = 0; a < 256; a++) o.u8(a == 61 ? 4 : a >= 4 && a <= 7 ? 0 : a).u8(0).u8(0).u8(0).u8(255);
        return o.toBytes();
    }

    // ---------------------------------------------------------------------------------------
    // Level scripts (GameCanvas.initLevelTable / updateTrack)

    /** Operand bytes after each opcode (initLevelTable); opcodes not listed take none. */
    static int operandBytes(int op) {
        switch (op) {
            case 11: case 12: case 21: case 23: case 24: case 31: case 34: case 38: case 41: case 43:
            case 44: case 103: case 109: return 4;
            case 13: case 100: case 102: case 104: return 3;
            case 22: case 42: case 101: case 116: case 122: case 123: case 131: case 132: case 135:
            case 142: case 148: return 1;
            case 32: case 37: case 110: case 111: case 113: case 117: case 118: case 119: case 120:
            case 121: case 124: case 126: case 129: case 130: case 133: case 136: case 137: case 147:
            case 150: case 151: return 2;
            case 35: case 36: return 8;
            case 39: case 105: case 134: case 138: case 143: case 144: return 6;
            case 107: case 146: return 15;
            case 112: case 125: case 127: case 139: return 5;
            case 114: return 9;
            case 115: return 7;
            default: return 0;
        }
    }

    /** One command: opcode, then operand bytes (u16 operands given as two bytes by cmd16). */
    static byte[] cmd(int op, int... operands) {
        if (operands.length != operandBytes(op)) throw new IllegalStateException("opcode " + op + " size");
        Out o = new Out().u8(op);
        for (int v : operands) o.u8(v);
        return o.toBytes();
    }

    static int lo(int v) { return v & 0xFF; }
    static int hi(int v) { return v >> 8 & 0xFF; }

    static byte[] message(int label, int speakerId) { return cmd(103, lo(label), hi(label), 0, speakerId); }
    static byte[] notice(int label) { return cmd(102, lo(label), hi(label), 1); }
    static byte[] setVar(int v, int value) { return cmd(119, v, value); }
    static byte[] miniGame(int command, int value) { return cmd(130, command, value); }

    /** Reward (opcode 146): up to three (stat, amount) pairs; stat 42 first goes to the money. */
    static byte[] reward(int stat, int amount) {
        Out o = new Out().u8(146).u8(stat).i32(amount);
        for (int k = 0; k < 2; k++) o.u8(0xFF).i32(0);
        return o.toBytes();
    }

    /** An entry: type (0 plain, 2 actor), flags, actor id (type 2), blocks of (frame, commands). */
    static final class Track {
        final int type, actor;
        final List<byte[]> blocks = new ArrayList<>();

        Track(int type, int actor) { this.type = type; this.actor = actor; }

        Track at(int frame, byte[]... cmds) {
            Out o = new Out().u16(frame).u8(cmds.length);
            for (byte[] c : cmds) o.bytes(c);
            blocks.add(o.toBytes());
            return this;
        }

        byte[] bytes() {
            Out o = new Out().u8(type).u8(0);
            if (type == 2) o.u16(actor);
            o.u16(blocks.size());
            for (byte[] b : blocks) o.bytes(b);
            return o.toBytes();
        }
    }

    static Track plain() { return new Track(0, -1); }

    /** /2 entry 2: u8 level count, per level u16 id and u8 entry count, then every entry. Message
     *  labels are script strings (/3 entry 3) numbered like their script. */
    static byte[] levelScripts() {
        World w = world();
        Object[][] levels = {
            {S_INTRO, new Track(2, w.parent)
                .at(0, cmd(110, 0, w.parentNode), cmd(101, 0))             // walk, wait for it
                .at(1, message(S_INTRO, w.parent), setVar(VAR_INTRO, 1),
                    cmd(124, 3, 1), cmd(145), cmd(124, P_CLOSED, 0))},     // flag 3, open all but one
            {S_SHOOT, plain().at(0, miniGame(0, 4))},                      // phase 91, back to 4
            {S_CHASE, plain().at(0, message(S_CHASE, w.starterChase)).at(1, miniGame(2, 0))}, // 92
            {S_SEARCH, plain().at(0, cmd(137, 0, S_FOUND), cmd(137, 1, S_MISSED), miniGame(3, 0))},
            {S_TRIAL, plain().at(0, miniGame(4, 0))},                      // phase 95
            {S_FIVE_KEY, plain().at(0, miniGame(5, 3))},                   // phase 94, back to 3
            {S_LANES, plain().at(0, miniGame(6, 9))},                      // phase 90, back to 9
            {S_OFFER, plain().at(0, cmd(139, lo(S_BONUS), 0, 20, 0, 1), message(S_OFFER, w.starterOffer))},
            {S_BONUS, plain().at(0, notice(S_BONUS), reward(42, 500))},
            {S_DONE, plain().at(0, notice(S_DONE), reward(32, 1))},
            {S_OPEN, plain().at(0, cmd(105, lo(S_OPEN), hi(S_OPEN), 255, 255, 0, 0), // dialog (33)
                cmd(124, P_CLOSED, 1))},                                   // opens place 0
            {S_TRIAL_END, plain().at(0, notice(S_TRIAL_END))},
            {S_SHOW, new Track(2, w.screen)
                .at(0, cmd(22, 1), cmd(114, 1, 0, 0, 0, 0, 0, 0, 0, 0))     // wave (85)
                .at(1, cmd(114, 3, 0, 0, 0, 0, 240, 0, 240, 0))            // wipe (86)
                .at(2, cmd(114, 5, 0, 0, 0, 0, 0, 0, 10, 0))               // fade (87)
                .at(3, cmd(109, S_SHOW, 0, 255, 255))                      // announcement (19)
                .at(4, cmd(22, 0), reward(42, 100))},
            {S_FOUND, plain().at(0, notice(S_FOUND), reward(42, 300))},
            {S_MISSED, plain().at(0, notice(S_MISSED))},
            {S_CAUGHT, plain().at(0, notice(S_CAUGHT))},
            {S_ESCAPED, plain().at(0, notice(S_ESCAPED))},
            {S_FORBIDDEN, plain().at(0, notice(S_FORBIDDEN))},
        };
        Out head = new Out().u8(levels.length), body = new Out();
        for (Object[] level : levels) {
            head.u16((Integer) level[0]).u8(level.length - 1);
            for (int k = 1; k < level.length; k++) body.bytes(((Track) level[k]).bytes());
        }
        byte[] table = head.bytes(body.toBytes()).toBytes();
        if (table.length >= 32768) throw new IllegalStateException("level scripts above short offsets");
        return table;
    }

    /** /2: the world (MapRenderer.updateSpawns, loadPlace; GameCanvas load step 7). */
    static List<byte[]> pack2() {
        World w = world();
        List<byte[]> e = new ArrayList<>();
        e.add(shortMatrix(w.places));              // 0 places
        Spr tiles = new Spr().palettes(3, 16);     // 1 tile sheet: frames 0 floor, 1 wall, each an
        tiles.module(1, 1);                        //   unfilled 44 x 22 rectangle (blank, and no
        int cell = tiles.rect(44, 22);             //   pixels for drawRGB, which the tile sheet
        tiles.frame(-22, 0, 44, 22, cell, -22, 0); //   would use uncached); palettes 0 day, 1 dusk,
        tiles.frame(-22, 0, 44, 22, cell, -22, 0); //   2 night
        tiles.anim(0);
        e.add(tiles.bytes());
        e.add(raw(levelScripts()));                // 2 level scripts
        for (int i = 3; i <= 5; i++) e.add(raw(new byte[0])); // 3-5 unused
        byte[] vars = new byte[32];                // 6 script variables: [24] place and [25], [26]
        vars[24] = vars[25] = vars[26] = vars[27] = -1; // party members sent (none), [27] the
        e.add(raw(vars));                          //   handled event place (eventLocations[0])
        for (int p = 0; p < LOCATIONS; p++) e.add(raw(w.map(p))); // 7+p maps
        Spr actor = new Spr();                     // ACTOR: anims 0 idle, 1 used (types 54, 87 wait
        int f = actor.frame(-8, -16, 16, 16, actor.module(1, 1), 0, 0); // for its end), 2, 3
        for (int a = 0; a < 4; a++) actor.animTimed(f, f, f);
        e.add(actor.bytes());
        return e;
    }

    // ---------------------------------------------------------------------------------------

    /** Little-endian byte writer. */
    static final class Out {
        private final ByteArrayOutputStream b = new ByteArrayOutputStream();
        Out u8(int v) { b.write(v); return this; }
        Out u16(int v) { return u8(v).u8(v >> 8); }
        Out i32(int v) { return u16(v).u16(v >> 16); }
        Out bytes(byte[] v) { b.writeBytes(v); return this; }
        Out ascii(String s) { return bytes(s.getBytes(StandardCharsets.US_ASCII)); }
        int size() { return b.size(); }
        byte[] toBytes() { return b.toByteArray(); }
    }
}
