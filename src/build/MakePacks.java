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
 * Writes the game's resource packs (/0, /1, /3, /11, /12, /13, /14, /18, /25, /27, /28) with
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
        write(out, "3", pack3());
        write(out, "11", pack11());
        write(out, "12", bodyPartBank(0));
        write(out, "13", bodyPartBank(1));
        write(out, "14", pack14());
        write(out, "18", pack18());
        write(out, "25", pack25());
        write(out, "27", pack27());
        write(out, "28", pack28());
        // MapRenderer's own packs (map, objects, actions, UI sprites, font, scripts) go here.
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

    static int[] fill(int n, int v) {
        int[] a = new int[n];
        Arrays.fill(a, v);
        return a;
    }

    // ---------------------------------------------------------------------------------------
    // Sprites (Sprite.parseData): the plainest valid layout, blank pixels

    static final class Spr {
        final List<int[]> modules = new ArrayList<>(); // {w, h} image, or {-1, w, h} invisible rectangle
        final List<int[]> parts = new ArrayList<>();   // {module, x, y}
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
            for (int i = 0; i < moduleXY.length; i += 3) parts.add(new int[] {moduleXY[i], moduleXY[i + 1], moduleXY[i + 2]});
            return frames.size() - 1;
        }

        /** An animation showing the given frames, one animation frame each, duration 0 (held, so
         *  SpriteNode.isEnded is true on its last frame at once). */
        int anim(int... frameIds) {
            anims.add(new int[] {aframes.size(), frameIds.length});
            for (int f : frameIds) aframes.add(new int[] {f, 0});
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
                o.u8(p[0]).u8(p[1]).u8(p[2]).u8(0);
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

    /** /0: boot screen 3 of GameCanvas (splash, menu background, trig table). MapRenderer.initView
     *  runs while /0 is open: its entries, if any, go after entry 2. */
    static List<byte[]> pack0() throws IOException {
        List<byte[]> e = new ArrayList<>();
        e.add(raw(png(240, 320))); // 0 splash (Image.createImage)
        e.add(raw(png(240, 320))); // 1 title/menu background
        Out cos = new Out();       // 2 GLoftLVNI.lookupTable: 256 x round(256 cos(2 pi i / 256))
        for (int i = 0; i < 256; i++) cos.i32((int) Math.round(256 * StrictMath.cos(2 * Math.PI * i / 256)));
        e.add(raw(cos.toBytes()));
        return e;
    }

    static final int LOCATIONS = 25, REGIONS = 5;

    /** /1: world map (GameCanvas screen 15), loading indicator (drawMenu), header sprites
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
        t1[1150] = "1:1150 >"; // money format: '>' is replaced by the amount (GLoftLVNI.userName)
        String[] t2 = new String[44];  // 2: boot and main menu, ids up to 43
        String[] t3 = new String[256]; // 3: script text (getString); '_' marks the ticker part (getLabel2)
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
        byte[] six = new byte[32];                 // 6 Unit.ruleTable: count 0; load step 7 may read it
        six[25] = -1; six[26] = -1;                //   as the 32 script variables: [25], [26] none sent
        e.add(raw(six));
        e.add(raw(new byte[] {0}));                // 7 Unit.tipTable: count 0 (also an empty level-script
                                                   //   table, u8 level count 0, if load step 7 reads it)
        for (int g = 0; g < 2; g++) {
            Spr s = new Spr().palettes(10, 16);    // 8, 10 body of gender 0, 1: exactly 10 palettes
            int[] parts = new int[BODY_MODULES * 3];
            for (int m = 0; m < BODY_MODULES; m++) parts[m * 3] = s.module(1, 1);
            int f = s.frame(-8, -32, 16, 32, parts);
            e.add(s.anims(256, f).bytes());        //   sequences 0..255 (tileData bytes)
            e.add(raw(new byte[] {0, 1, 2, 3, 4, 5, -1})); // 9, 11 kind of each body module
        }
        e.add(paletteSheet(10, 16));               // 12 palettes 0..9 of the bodies (MapRenderer.setSpriteSlot)
        // MapRenderer: e.add(...) for entries 13 and up.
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

    /** Unit.lookupTable: u16 K, K x u16 offset, records u16 id, u8 flags, u16 result, conditions.
     *  Rule 0 is always true, rules 1..255 always false (ids 2-10 are asked by Unit: none of them
     *  blocks anything when false). One condition each: kind 0 on source 2 (always 0) in lo..hi. */
    static byte[] rules() {
        Out o = new Out().u16(RULES);
        int record = 9;
        for (int i = 0; i < RULES; i++) o.u16(2 + 2 * RULES + record * i);
        for (int i = 0; i < RULES; i++) {
            boolean always = i == 0;
            o.u16(i).u8(0).u16(0xFFFF).u8(0).u8(2).u8(always ? 0 : 1).u8(0);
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
        e.add(laneSheet());                     // 15 initTables (three-lane game)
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

    /** Three-lane game (initTables, renderTrack): frame 0 box = meter range -100..100, frame 11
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
        int[] faces = new int[FACES * 4];          // 1 Unit.frameData: per face stat 6, stat 7, stat 12
        for (int i = 0; i < FACES; i++) {          //   (body-part variants), flags 7 = enabled, both genders
            faces[i * 4] = i % 4; faces[i * 4 + 1] = i % 3; faces[i * 4 + 2] = i % 4; faces[i * 4 + 3] = 7;
        }
        e.add(byteArray(faces));
        e.add(byteMatrix(new int[0][]));           // 2 animFrames[0]: no reader yet
        e.add(byteMatrix(new int[0][]));           // 3 animFrames[1]: no reader yet
        e.add(byteArray());                        // 4 animData: no reader yet
        e.add(byteArray());                        // 5 not read
        int[][] routes = new int[LOCATIONS][];     // 6 mapTiles: 3 x 5-bit per short, 0x1F = go straight there
        for (int i = 0; i < LOCATIONS; i++) routes[i] = fill((LOCATIONS + 2) / 3, 0x7FFF);
        e.add(shortMatrix(routes));
        e.add(longArray());                        // 7 timeTable: no reader yet
        e.add(shortArray(fill(LOCATIONS, -1)));    // 8 requirements: none
        e.add(shortArray(fill(LOCATIONS, 0)));     // 9 requirement hints: 761 + 0
        int[] rewards = new int[17 * 3];           // 10 Unit.rewardTable: (stat, amount, -) per achievement
        for (int i = 0; i < 17; i++) rewards[i * 3] = -1; // no reward
        e.add(shortArray(rewards));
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
