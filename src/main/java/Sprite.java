/*
 * Loads a packed binary sprite resource into parallel arrays (frame sizes, part records, composed
 * frames, animation records, palettes and 4-bit pixel data) and renders it. Frames are either
 * turned into cached RGB images per palette by buildImages or decoded on demand into the static
 * scratch buffer. Part records place frames inside composed frames with mirror, rotate and double
 * flags, and frameInfo records chain composed frames into animation sequences. The same data
 * doubles as a bitmap font: charIndex maps characters to composed frames, and measureText and
 * drawText walk a small markup through the static textWidth, textHeight, textStart and textEnd.
 * parseData must run before any other call, and decodePixels reads pixelData and palettes, so
 * after releasePixels or releasePalettes only images already built can be drawn.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class Sprite {

    /**
     * Number of image frames in the header; it sizes widths, heights and partRects, and
     * pixelOffsets holds one entry more.
     */
    int frameCount;

    /**
     * Per-frame sizes as unsigned bytes; a width of 0 marks a frame drawn from partRects instead
     * of pixels.
     */
    byte[] widths;
    byte[] heights;
    /**
     * Per composed frame: how many part records it has and the record index of its first part in
     * partData.
     */
    byte[] partCounts;
    short[] partOffsets;
    /**
     * Four bytes per composed frame: signed x offset, signed y offset, width and height, as read
     * by computeFrameQuad.
     */
    byte[] frameData;
    /**
     * Part records of 4 bytes (5 when isExtended): frame id, signed x, signed y, then flags; the
     * extended form puts a palette index at byte 3 and the flags at byte 4.
     */
    byte[] partData;
    /**
     * Per animation sequence: its frame count and the index of its first 5-byte record in
     * frameInfo.
     */
    byte[] sequenceFrameCounts;
    short[] frameIndices;
    byte[] frameInfo;
    /**
     * ARGB colour tables indexed [palette][colour]; when maxPalettes is given the array can be
     * longer than paletteCount, and its unfilled slots stay null, which decodePixels treats as
     * nothing to draw.
     */
    int[][] palettes;
    int paletteCount;
    /**
     * Chooses both the colour table used by decodePixels and the image slot read by drawFrame;
     * buildImages, drawLinkedFrame and drawText change it temporarily and restore it.
     */
    public int currentPalette;

    /**
     * decodePixels fills pixels only when this equals 0x1600.
     */
    short pixelFormat;
    byte[] pixelData;
    /**
     * Start offset of each frame in pixelData plus a final end offset; stored as short and read
     * with & 0xFFFF, so offsets reach 65535.
     */
    short[] pixelOffsets;

    /**
     * Six bytes per frame whose width was negative in the data: bytes 2, 1 and 0 are passed to
     * setColor as red, green and blue, byte 3 enables the fill, bytes 4 and 5 are its width and
     * height.
     */
    byte[] partRects;
    /**
     * Set from bit 14 of the header flags; it selects 5-byte part records and makes buildImages
     * fill every palette slot.
     */
    boolean isExtended;
    /**
     * Index of the part drawAllParts is drawing, passed on to GameCanvas.drawSinglePixel for 1x1
     * rectangles.
     */
    int currentPart;

    /**
     * Decode buffer shared by every sprite; decodePixels returns this array, so each result is
     * overwritten by the next decode and must be used at once. A frame's width times height must
     * fit in it, and four times that when doubling.
     */
    static int[] scratch = new int[8192];
    /**
     * Per frame, bit p set when an extended part record uses the frame with palette p; null means
     * every palette.
     */
    short[] frameMask = null;
    /**
     * When true, buildImages skips frames that already have an image and drawFrame decodes
     * directly when none exists; when false, buildImages rebuilds, drawFrame goes through
     * drawLinkedFrame and decodePixels applies the mirror bits itself.
     */
    boolean imageCacheEnabled = true;
    /**
     * Cached images indexed [palette slot][frame].
     */
    Image[][] images;

    /**
     * Per palette and frame id, a sprite, frame and palette to draw instead; static, so shared by
     * all instances, with the outer length taken from the paletteCount of the first sprite that
     * calls setLinkedSprite.
     */
    static Sprite[][] linkedSprites = null;
    static byte[][] linkedFrames = null;
    static byte[][] linkedPalettes = null;
    /**
     * When true, drawing through a link copies colours from this sprite's palette into the linked
     * one.
     */
    boolean paletteLinked = true;

    /**
     * Pixel size of the text last measured by measureText.
     */
    static int textWidth;
    static int textHeight;

    /**
     * Maps a character code 0..255 to the composed-frame index of its glyph.
     */
    byte[] charIndex;

    /**
     * Extra pixels added to the fixed line height of 13.
     */
    private int lineSpacing = 0;
    /**
     * When 0 or more, measureText and drawText process only this index range; -1 means the whole
     * string. Static, so the range applies to every sprite.
     */
    static int textStart = -1;
    static int textEnd = -1;
    private int scrollLimit;

    /**
     * Parses with readAlpha true, so colour 0 of 15-bit palettes becomes fully transparent.
     */
    final void load(byte[] data, int offset, int maxPalettes, boolean hasPartRects) {
        parseData(data, offset, maxPalettes, hasPartRects, true);
    }

    /**
     * Reads the sections in a fixed order: header flags, frame sizes, part records, composed
     * frames, animation records, sequences, and then palettes and pixels only when frameCount is
     * above 0. Every multi-byte value is little-endian. Any exception, such as from data shorter
     * than its counts claim, is swallowed and leaves the fields filled so far.
     */
    final void parseData(byte[] data, int offset, int maxPalettes, boolean hasPartRects, boolean readAlpha) {
        try {
            // The two bytes before the 32-bit flags are skipped.
            int pos = offset + 2;
            // Example: bytes 00 40 00 00 give 0x4000 = 16384, which sets isExtended.
            int flags = (data[pos] & 0xFF) + ((data[++pos] & 0xFF) << 8) + ((data[++pos] & 0xFF) << 16) + ((data[++pos] & 0xFF) << 24);
            pos++;
            if ((flags & 16384) != 0) {
                isExtended = true;
            } else {
                isExtended = false;
            }
            this.frameCount = (data[pos] & 0xFF) + ((data[pos + 1] & 0xFF) << 8);
            pos += 2;
            if (this.frameCount > 0) {
                this.widths = new byte[this.frameCount];
                this.heights = new byte[this.frameCount];
                if (hasPartRects) {
                    this.partRects = new byte[this.frameCount * 6];
                }
                for (int i = 0; i < this.frameCount; i++) {
                    this.widths[i] = data[pos++];
                    if (this.widths[i] < 0) {
                        // a negative width marks a 6-byte filled rectangle instead of an image
                        if (hasPartRects) {
                            System.arraycopy(data, pos, this.partRects, i * 6, 6);
                        }
                        pos += 6;
                        this.widths[i] = 0;
                        this.heights[i] = 0;
                    } else {
                        this.heights[i] = data[pos++];
                    }
                }
            }
            // The count is in records, so 10 records take 50 bytes in the extended layout and 40
            // otherwise.
            int partDataSize = (data[pos] & 0xFF) + ((data[pos + 1] & 0xFF) << 8);
            pos += 2;
            if (partDataSize > 0) {
                if (isExtended) {
                    this.partData = new byte[partDataSize * 5];
                } else {
                    this.partData = new byte[partDataSize << 2];
                }
                System.arraycopy(data, pos, this.partData, 0, this.partData.length);
                pos += this.partData.length;
            }
            int frameDataCount = (data[pos] & 0xFF) + ((data[pos + 1] & 0xFF) << 8);
            pos += 2;
            if (frameDataCount > 0) {
                this.partCounts = new byte[frameDataCount];
                this.partOffsets = new short[frameDataCount];
                // Each entry is 4 bytes: part count, a skipped byte, then the 16-bit first-part
                // index.
                for (int i = 0; i < frameDataCount; i++) {
                    this.partCounts[i] = data[pos++];
                    pos++;
                    this.partOffsets[i] = (short) ((data[pos] & 0xFF) + ((data[pos + 1] & 0xFF) << 8));
                    pos += 2;
                }
                // After the entries comes a second block of 4 bytes per composed frame, the
                // offsets and size read by computeFrameQuad.
                int frameDataSize = frameDataCount << 2;
                this.frameData = new byte[frameDataSize];
                for (int i = 0; i < frameDataSize; i++) {
                    this.frameData[i] = data[pos++];
                }
            }
            int frameInfoCount = (data[pos] & 0xFF) + ((data[pos + 1] & 0xFF) << 8);
            pos += 2;
            if (frameInfoCount > 0) {
                this.frameInfo = new byte[frameInfoCount * 5];
                System.arraycopy(data, pos, this.frameInfo, 0, this.frameInfo.length);
                pos += this.frameInfo.length;
            }
            int sequenceCount = (data[pos] & 0xFF) + ((data[pos + 1] & 0xFF) << 8);
            pos += 2;
            if (sequenceCount > 0) {
                this.sequenceFrameCounts = new byte[sequenceCount];
                this.frameIndices = new short[sequenceCount];
                // Same 4-byte layout as the composed-frame entries: count, skipped byte, 16-bit
                // start.
                for (int i = 0; i < sequenceCount; i++) {
                    this.sequenceFrameCounts[i] = data[pos++];
                    pos++;
                    this.frameIndices[i] = (short) ((data[pos] & 0xFF) + ((data[pos + 1] & 0xFF) << 8));
                    pos += 2;
                }
            }
            if (this.frameCount > 0) {
                int paletteFormat = (data[pos] & 0xFF) + ((data[pos + 1] & 0xFF) << 8);
                pos += 2;
                this.paletteCount = data[pos++] & 0xFF;
                int colorCount = data[pos++] & 0xFF;
                // A colour count byte of 0 stands for 256, since one byte holds at most 255.
                if (colorCount == 0) {
                    colorCount = 256;
                }
                if (maxPalettes == -1) {
                    this.palettes = new int[this.paletteCount][];
                } else {
                    this.palettes = new int[maxPalettes][];
                }
                for (int i = 0; i < this.paletteCount; i++) {
                    this.palettes[i] = new int[colorCount];
                    // Colour 0 is forced to 0, fully transparent, and its two stored bytes are
                    // skipped; the other colours keep their 16-bit value, sign-extended through
                    // the short cast.
                    if (paletteFormat == 17476) {
                        this.palettes[i][0] = 0;
                        pos += 2;
                        for (int j = 1; j < colorCount; j++) {
                            this.palettes[i][j] = (short) ((data[pos] & 0xFF) + ((data[pos + 1] & 0xFF) << 8));
                            pos += 2;
                        }
                    } else if (paletteFormat == 21781) {
                        // 15-bit RGB colours expanded to opaque ARGB
                        int startColor = 0;
                        // With readAlpha the first colour is made transparent and its stored value
                        // skipped; without it the first colour is expanded like the rest.
                        if (readAlpha) {
                            this.palettes[i][0] = 0;
                            pos += 2;
                            startColor = 1;
                        }
                        for (int j = startColor; j < colorCount; j++) {
                            int color = (data[pos] & 0xFF) + ((data[pos + 1] & 0xFF) << 8);
                            pos += 2;
                            // Each 5-bit field moves to the top of its 8-bit channel; example
                            // 0x7FFF gives 0xF80000 | 0xF800 | 0xF8 with alpha, that is
                            // 0xFFF8F8F8.
                            this.palettes[i][j] = 0xFF000000
                                    | (color & 31744) << 9
                                    | (color & 992) << 6
                                    | (color & 31) << 3;
                        }
                    }
                }
                this.pixelFormat = (short) ((data[pos] & 0xFF) + ((data[pos + 1] & 0xFF) << 8));
                pos += 2;
                // Two passes over the pixel blocks, each a 16-bit size followed by that many
                // bytes: the first sums sizes and records offsets so one array can be allocated,
                // the second copies the bytes in.
                this.pixelOffsets = new short[this.frameCount + 1];
                int totalPixelSize = 0;
                int scanPos = pos;
                for (int i = 0; i < this.frameCount; i++) {
                    int frameSize = (data[scanPos] & 0xFF) + ((data[scanPos + 1] & 0xFF) << 8);
                    scanPos += 2;
                    this.pixelOffsets[i] = (short) totalPixelSize;
                    scanPos += frameSize;
                    totalPixelSize += frameSize;
                }
                // Closing offset, so a frame's byte count is the next offset minus its own.
                this.pixelOffsets[this.frameCount] = (short) totalPixelSize;
                this.pixelData = new byte[totalPixelSize];
                for (int i = 0; i < this.frameCount; i++) {
                    int frameSize = (data[pos] & 0xFF) + ((data[pos + 1] & 0xFF) << 8);
                    pos += 2;
                    System.arraycopy(data, pos, this.pixelData, this.pixelOffsets[i] & 0xFFFF, frameSize);
                    pos += frameSize;
                }
            }

        } catch (Exception e) {
        }
    }

    /**
     * Builds images for frames frameStart..frameEnd, with -1 meaning the last frame. With
     * sharePalette 0 or more, slot paletteIndex just takes the image references of that slot for
     * the range. Otherwise the non-extended layout decodes with palette startPalette into slot
     * paletteIndex, while the extended layout ignores startPalette and builds every palette into
     * its own slot, skipping frame and palette pairs absent from frameMask. currentPalette is
     * restored afterwards.
     */
    final void buildImages(int startPalette, int frameStart, int frameEnd, int sharePalette, int paletteIndex) {
        if (this.frameCount == 0) {
            return;
        }
        if (frameEnd == -1) {
            frameEnd = this.frameCount - 1;
        }
        if (scratch == null) {
            scratch = new int[8192];
        }
        if (this.images == null) {
            // The outer array is sized by paletteCount, so every palette slot index must be below
            // it.
            this.images = new Image[this.paletteCount][];
        }
        if (this.isExtended && partData != null) {
            if (this.frameMask == null) {
                // one bit per palette that a frame is used with
                this.frameMask = new short[this.frameCount];
                // Computed once per sprite from the extended 5-byte part records: byte 0 is the
                // frame, byte 3 the palette.
                for (int i = 0; i < partData.length; i += 5) {
                    int fIdx = partData[i] & 0xFF;
                    byte palIdx = partData[i + 3];
                    this.frameMask[fIdx] |= 1 << palIdx;
                }
            }
        }
        if (!this.isExtended && this.images[paletteIndex] == null) {
            this.images[paletteIndex] = new Image[this.frameCount];
        }
        if (sharePalette >= 0) {
            for (int i = frameStart; i <= frameEnd; i++) {
                this.images[paletteIndex][i] = this.images[sharePalette][i];
            }
        } else {
            int endPalette;
            if (this.isExtended) {
                startPalette = 0;
                endPalette = this.paletteCount;
            } else {
                endPalette = startPalette + 1;
            }
            int savedPalette = this.currentPalette;
            for (int pal = startPalette; pal < endPalette; pal++) {
                // The extended layout fills the slot of each palette, as drawFrame reads them.
                int slot = this.isExtended ? pal : paletteIndex;
                if (this.isExtended && this.images[slot] == null) {
                    this.images[slot] = new Image[this.frameCount];
                }
                if (this.isExtended) {
                    this.currentPalette = pal;
                } else {
                    this.currentPalette = startPalette;
                }
                for (int f = frameStart; f <= frameEnd; f++) {
                    // A frame is decoded only if its mask allows this palette, and, while the
                    // cache is enabled, only if it has no image yet.
                    if ((this.frameMask == null || ((this.frameMask[f] >> pal) & 1) != 0)
                            && (!this.imageCacheEnabled || this.images[slot][f] == null)) {
                        int fw = this.widths[f] & 0xFF;
                        int fh = this.heights[f] & 0xFF;
                        // Rectangle frames have size 0 and get no image; drawFrame paints them
                        // from partRects.
                        if (fw > 0 && fh > 0) {
                            // Flags 0, so the image is built unmirrored and at normal size;
                            // drawFrame applies transforms when drawing it.
                            int[] pixels = decodePixels(f, 0);
                            if (pixels != null) {
                                // Passing true keeps the alpha channel, so transparent palette
                                // entries stay transparent.
                                this.images[slot][f] = Image.createRGBImage(pixels, fw, fh, true);
                            }
                        }
                    }
                }
            }
            this.currentPalette = savedPalette;
        }
    }

    /**
     * Records that frameId, drawn with palette paletteIdx, is taken from linkedFrame of sprite in
     * palette linkedPalette. Passing this sprite clears the entry instead. Each palette row is
     * allocated on first use with 150 entries, so frameId must be below 150.
     */
    final void setLinkedSprite(int frameId, int paletteIdx, Sprite sprite, int linkedFrame, int linkedPalette) {
        if (linkedSprites == null) {
            linkedSprites = new Sprite[this.paletteCount][];
            linkedFrames = new byte[this.paletteCount][];
            linkedPalettes = new byte[this.paletteCount][];
        }
        if (linkedSprites[paletteIdx] == null) {
            // Up to 150 frame ids per palette. Frame and palette are stored as bytes and read back
            // with & 0xFF, so both range 0..255.
            linkedSprites[paletteIdx] = new Sprite[150];
            linkedFrames[paletteIdx] = new byte[150];
            linkedPalettes[paletteIdx] = new byte[150];
        }
        if (sprite == this) {
            linkedSprites[paletteIdx][frameId] = null;
            linkedFrames[paletteIdx][frameId] = 0;
            linkedPalettes[paletteIdx][frameId] = 0;
            return;
        }
        linkedSprites[paletteIdx][frameId] = sprite;
        linkedFrames[paletteIdx][frameId] = (byte) linkedFrame;
        linkedPalettes[paletteIdx][frameId] = (byte) linkedPalette;
    }

    /**
     * Drops one palette's link table; the next setLinkedSprite for that palette allocates it
     * again.
     */
    static final void clearLinkedSprite(int paletteIdx) {
        if (linkedSprites != null) {
            linkedSprites[paletteIdx] = null;
            linkedFrames[paletteIdx] = null;
            linkedPalettes[paletteIdx] = null;
        }
    }

    /**
     * Clears every row but keeps the outer arrays, so their length stays at the paletteCount they
     * were first made with.
     */
    static final void clearAllLinkedSprites() {
        if (linkedSprites != null) {
            for (int i = 0; i < linkedSprites.length; i++) {
                linkedSprites[i] = null;
                linkedFrames[i] = null;
                linkedPalettes[i] = null;
            }
        }
    }

    // flags: bit 0 mirrors horizontally, bit 1 vertically, bit 2 rotates by 90 degrees, bit 6 doubles the size
    final void drawFrame(Graphics g, int frameId, int baseX, int baseY, int flags) {
        // Frames of width 0 are painted from partRects; others use the cached image of
        // currentPalette, or are decoded when there is none. Bit 64 takes effect only on the
        // decode path, so cached images are drawn at their own size.
        int width = this.widths[frameId] & 0xFF;
        int height = this.heights[frameId] & 0xFF;
        if (width <= 0) {
            if (this.partRects != null) {
                int rectIdx = frameId * 6;
                int fillW = this.partRects[rectIdx + 4] & 0xFF;
                int fillH = this.partRects[rectIdx + 5] & 0xFF;
                // A 1x1 rectangle is handed to GameCanvas.drawSinglePixel with the current part
                // index and two of its colour bytes.
                if (fillW == 1 && fillH == 1) {
                    GameCanvas.drawSinglePixel(g, this.currentPart, this.partRects[rectIdx + 2] & 0xFF,
                            this.partRects[rectIdx + 0] & 0xFF, baseX, baseY);
                } else if (this.partRects[rectIdx + 3] != 0) {
                    g.setColor(this.partRects[rectIdx + 2] & 0xFF,
                            this.partRects[rectIdx + 1] & 0xFF,
                            this.partRects[rectIdx + 0] & 0xFF);
                    g.fillRect(baseX, baseY, fillW, fillH);
                }
            }
            return;
        }
        Image img = null;
        if (this.images != null && this.images[this.currentPalette] != null) {
            img = this.images[this.currentPalette][frameId];
        }
        if (img != null) {
            int imgW = img.getWidth();
            int imgH = img.getHeight();
            // Flag bits map to the MIDP Sprite transform constants: bit 0 alone gives 2 (mirror),
            // bit 1 alone gives 1 (mirror with 180 rotation, a vertical flip), bits 0 and 1 give 3
            // (180 rotation), and bit 2 alone gives 5 (90 rotation). Anchor 0 means top left.
            if ((flags & 1) != 0) {
                if ((flags & 2) != 0) {
                    if ((flags & 4) != 0) {
                        g.drawRegion(img, 0, 0, imgW, imgH, 6, baseX, baseY, 0);
                    } else {
                        g.drawRegion(img, 0, 0, imgW, imgH, 3, baseX, baseY, 0);
                    }
                } else if ((flags & 4) != 0) {
                    g.drawRegion(img, 0, 0, imgW, imgH, 7, baseX, baseY, 0);
                } else {
                    g.drawRegion(img, 0, 0, imgW, imgH, 2, baseX, baseY, 0);
                }
            } else if ((flags & 2) != 0) {
                if ((flags & 4) != 0) {
                    g.drawRegion(img, 0, 0, imgW, imgH, 4, baseX, baseY, 0);
                } else {
                    g.drawRegion(img, 0, 0, imgW, imgH, 1, baseX, baseY, 0);
                }
            } else if ((flags & 4) != 0) {
                g.drawRegion(img, 0, 0, imgW, imgH, 5, baseX, baseY, 0);
            } else {
                g.drawRegion(img, 0, 0, imgW, imgH, 0, baseX, baseY, 0);
            }
        } else {
            // With the cache disabled, drawing goes through the link tables, and decodePixels
            // applies the mirror bits.
            if (!this.imageCacheEnabled) {
                drawLinkedFrame(g, frameId, baseX, baseY, flags);
                return;
            }
            // The mirror bits are not applied here, since decodePixels flips only when the cache
            // is disabled; only bit 64 changes the result.
            int[] pixels = decodePixels(frameId, flags);
            if (pixels == null) {
                return;
            }
            if ((flags & 64) != 0) {
                width <<= 1;
                height <<= 1;
            }
            // The scan length equals the possibly doubled width because decodePixels packs rows
            // without padding.
            g.drawRGB(pixels, 0, width, baseX, baseY, width, height, true);
        }
    }

    /**
     * If the link tables hold an entry for currentPalette and frameId, the linked sprite's frame
     * is decoded in the linked palette and its size is used; otherwise this sprite's own frame is
     * decoded. The target's currentPalette is switched only for the decode and then restored.
     */
    private void drawLinkedFrame(Graphics g, int frameId, int baseX, int baseY, int flags) {
        int width = this.widths[frameId] & 0xFF;
        int height = this.heights[frameId] & 0xFF;
        int[] pixels;
        if (linkedSprites != null && linkedSprites[this.currentPalette] != null
                && linkedSprites[this.currentPalette][frameId] != null) {
            int savedPal = linkedSprites[this.currentPalette][frameId].currentPalette;
            Sprite target = linkedSprites[this.currentPalette][frameId];
            int linkedPalette = linkedPalettes[this.currentPalette][frameId] & 0xFF;
            int linkedFrame = linkedFrames[this.currentPalette][frameId] & 0xFF;
            target.currentPalette = linkedPalette;
            if (target.paletteLinked) {
                // copy colours 4..6 of this palette into colours 1..3 of the linked one
                int i = 3;
                while (i > 0) {
                    // This writes into the target's palette permanently, so later draws of that
                    // sprite with that palette also show the copied colours.
                    target.palettes[target.currentPalette][i] = this.palettes[this.currentPalette][i + 3];
                    i--;
                }
            }
            // The result lives in the shared scratch buffer and is drawn at once, before any other
            // decode can overwrite it.
            pixels = target.decodePixels(linkedFrame, flags);
            target.currentPalette = savedPal;
            width = target.widths[linkedFrame] & 0xFF;
            height = target.heights[linkedFrame] & 0xFF;
        } else {
            pixels = decodePixels(frameId, flags);
        }
        if (pixels == null) {
            return;
        }
        if ((flags & 64) != 0) {
            width <<= 1;
            height <<= 1;
        }
        g.drawRGB(pixels, 0, width, baseX, baseY, width, height, true);
    }

    /**
     * Returns scratch filled row by row with ARGB values, width per row, or null when the current
     * palette slot is empty. Mirroring is applied only while the cache is disabled, and bit 64
     * doubles the result in place to twice the width and height.
     */
    private int[] decodePixels(int frameId, int flags) {
        int width = this.widths[frameId] & 0xFF;
        int height = this.heights[frameId] & 0xFF;
        int[] buf = scratch;
        int[] pal = this.palettes[this.currentPalette];
        if (pal == null) {
            return null;
        }
        byte[] data = this.pixelData;
        int readPos = this.pixelOffsets[frameId] & 0xFFFF;
        int outIdx = 0;
        int totalPixels = width * height;
        if (this.pixelFormat == 0x1600) {
            // two 4-bit palette indices per byte
            while (outIdx < totalPixels) {
                buf[outIdx++] = pal[(data[readPos] >> 4) & 0xF];
                buf[outIdx++] = pal[data[readPos] & 0xF];
                readPos++;
            }
        }
        if (!this.imageCacheEnabled) {
            if ((flags & 1) != 0) {
                // Columns col and mirrorCol are swapped in every row, moving inward until they
                // meet.
                int mirrorCol = width - 1;
                int col = 0;
                // Example width 5: columns 0 and 4, then 1 and 3, are swapped, and column 2 stays.
                while (col < mirrorCol) {
                    int row = 0;
                    while (row < totalPixels) {
                        int temp = buf[row + col];
                        buf[row + col] = buf[row + mirrorCol];
                        buf[row + mirrorCol] = temp;
                        row += width;
                    }
                    col++;
                    mirrorCol--;
                }
            }
            if ((flags & 2) != 0) {
                // Rows are swapped from the top and bottom inward. mirrorRow is the start offset
                // of the lower row.
                int mirrorRow = (height - 1) * width;
                int row = 0;
                while (row < mirrorRow) {
                    int col = 0;
                    while (col < width) {
                        int temp = buf[row + col];
                        buf[row + col] = buf[mirrorRow + col];
                        buf[mirrorRow + col] = temp;
                        col++;
                    }
                    row += width;
                    mirrorRow -= width;
                }
            }
        }
        // Working backwards keeps the undoubled source, which sits at the start of the buffer,
        // from being overwritten before it is read. Example width 2, height 1: writePos starts at
        // 7, the row becomes p1 p1 at 6..7 and p0 p0 at 4..5, and the arraycopy duplicates 4..7
        // into 0..3.
        if ((flags & 64) != 0) {
            // scale up twice in place, working backwards from the last pixel
            int writePos = (width << 1) * (height << 1) - 1;
            int row = height - 1;
            while (row >= 0) {
                int col = width - 1;
                while (col >= 0) {
                    buf[writePos] = buf[row * width + col];
                    buf[writePos - 1] = buf[writePos];
                    writePos -= 2;
                    col--;
                }
                // writePos now points at the start of the doubled row, which is copied into the
                // output row above it.
                writePos++;
                System.arraycopy(buf, writePos, buf, writePos - (width << 1), width << 1);
                writePos--;
                row--;
                writePos -= width << 1;
            }
        }
        return buf;
    }

    /**
     * Drops every cached image; the next buildImages reallocates the slots, and until then
     * drawFrame decodes each frame.
     */
    final void clearImages() {
        this.images = null;
    }

    /**
     * Byte 1 of the frame-th record of the sequence, 0..255; the index is not checked against
     * sequenceFrameCounts.
     */
    final int getFrameDuration(int sequence, int frame) {
        return frameInfo[(this.frameIndices[sequence] + frame) * 5 + 1] & 0xFF;
    }

    final int getPartCount(int frameId) {
        return this.partCounts[frameId] & 0xFF;
    }

    /**
     * Byte 2 of the composed frame's 4-byte frameData entry.
     */
    final int getFrameWidth(int frameId) {
        return this.frameData[(frameId << 2) + 2] & 0xFF;
    }

    final int getPartX(int frameIdx, int partIdx) {
        // Addition binds tighter than the shift, so this is (first part + partIdx) * 4; these part
        // getters index 4-byte records. The result is a signed byte.
        int idx = this.partOffsets[frameIdx] + partIdx << 2;
        return partData[idx + 1];
    }

    final int getPartY(int frameIdx, int partIdx) {
        int idx = this.partOffsets[frameIdx] + partIdx << 2;
        return partData[idx + 2];
    }

    /**
     * For an image frame this is its width; for a rectangle frame it is byte 4 of its partRects
     * entry.
     */
    private int getPartWidth(int frameIdx, int partIdx) {
        int idx = this.partOffsets[frameIdx] + partIdx << 2;
        int frameId = partData[idx] & 0xFF;
        int w;
        if (this.widths[frameId] > 0) {
            w = this.widths[frameId] & 0xFF;
        } else {
            w = this.partRects[frameId * 6 + 4] & 0xFF;
        }
        return w;
    }

    private int getPartHeight(int frameIdx, int partIdx) {
        int idx = this.partOffsets[frameIdx] + partIdx << 2;
        int frameId = partData[idx] & 0xFF;
        int h;
        if (this.widths[frameId] > 0) {
            h = this.heights[frameId] & 0xFF;
        } else {
            h = this.partRects[frameId * 6 + 5] & 0xFF;
        }
        return h;
    }

    /**
     * Byte 0 of the animation record, the composed frame to show.
     */
    final int getFrameIndex(int sequence, int frame) {
        int idx = (this.frameIndices[sequence] + frame) * 5;
        return frameInfo[idx] & 0xFF;
    }

    /**
     * Fills rect with the box of the animation frame's composed frame in fixed point with 8
     * fractional bits. The record's offsets are added to the offsets when mirrored and subtracted
     * otherwise, and its transform bits are XORed into flags before computeFrameQuad runs.
     */
    final void computePartQuad(int[] rect, int sequence, int frame, int baseX, int baseY, int flags, int offsetX, int offsetY) {
        // frameInfo records are 5 bytes: frame id, duration, signed x, signed y, and transform
        // bits in the low nibble of byte 4.
        int idx = (this.frameIndices[sequence] + frame) * 5;
        int frameId = frameInfo[idx] & 0xFF;
        if ((flags & 1) != 0) {
            offsetX = offsetX + frameInfo[idx + 2];
        } else {
            offsetX = offsetX - frameInfo[idx + 2];
        }
        if ((flags & 2) != 0) {
            offsetY = offsetY + frameInfo[idx + 3];
        } else {
            offsetY = offsetY - frameInfo[idx + 3];
        }
        computeFrameQuad(rect, frameId, baseX, baseY,
                flags ^ (frameInfo[idx + 4] & 0xF), offsetX, offsetY);
    }

    /**
     * baseX and baseY are expected in fixed point already; only offsets and sizes are shifted by
     * 8. Example ox -4, w 16, offsets 0: unmirrored, offsetX becomes 4 and rect[0] = baseX - 1024;
     * mirrored, offsetX becomes 12 and rect[0] = baseX - 3072; rect[2] is 4096 past rect[0] either
     * way.
     */
    final void computeFrameQuad(int[] rect, int frameId, int baseX, int baseY,
            int flags, int offsetX, int offsetY) {
        int idx = frameId << 2;
        byte ox = this.frameData[idx++];
        byte oy = this.frameData[idx++];
        int w = this.frameData[idx++] & 0xFF;
        int h = this.frameData[idx] & 0xFF;
        if ((flags & 1) != 0) {
            offsetX = offsetX + (ox + w);
        } else {
            offsetX = offsetX - ox;
        }
        if ((flags & 2) != 0) {
            offsetY = offsetY + (oy + h);
        } else {
            offsetY = offsetY - oy;
        }
        rect[0] = baseX - (offsetX << 8);
        rect[1] = baseY - (offsetY << 8);
        rect[2] = rect[0] + (w << 8);
        rect[3] = rect[1] + (h << 8);
    }

    /**
     * The part's box relative to its composed frame's origin, in the same 8-bit fixed point.
     */
    final void computeBounds(int[] rect, int frameIdx, int partIdx) {
        rect[0] = getPartX(frameIdx, partIdx) << 8;
        rect[1] = getPartY(frameIdx, partIdx) << 8;
        rect[2] = rect[0] + (getPartWidth(frameIdx, partIdx) << 8);
        rect[3] = rect[1] + (getPartHeight(frameIdx, partIdx) << 8);
    }

    /**
     * Only the frame size is shifted into fixed point; the base stays as passed.
     */
    final void computeRect(int[] rect, int frameId, int baseX, int baseY) {
        rect[0] = baseX;
        rect[1] = baseY;
        rect[2] = baseX + ((this.widths[frameId] & 0xFF) << 8);
        rect[3] = baseY + ((this.heights[frameId] & 0xFF) << 8);
    }

    // adds the offset of the n-th part without an image (skipCount = n) to offsets
    final int[] getPartOffsets(int sequence, int frame, int[] offsets, int flags, int skipCount) {
        // offsets is changed in place by the animation record's offset before the parts are
        // searched, so it stays changed even when null is returned because fewer than skipCount +
        // 1 parts have a zero-size frame.
        int idx = (this.frameIndices[sequence] + frame) * 5;
        int frameId = frameInfo[idx] & 0xFF;
        if ((flags & 1) != 0) {
            offsets[0] = offsets[0] - frameInfo[idx + 2];
        } else {
            offsets[0] = offsets[0] + frameInfo[idx + 2];
        }
        if ((flags & 2) != 0) {
            offsets[1] = offsets[1] - frameInfo[idx + 3];
        } else {
            offsets[1] = offsets[1] + frameInfo[idx + 3];
        }
        int partCount = this.partCounts[frameId] & 0xFF;
        int i = 0;
        while (i < partCount) {
            int partPos = this.partOffsets[frameId] + i << 2;
            int partFlags = partData[partPos + 3] & 0xFF;
            int partId = partData[partPos] & 0xFF;
            // Bits 6 and 7 of the part flags extend the frame id to 10 bits: id 5 with flags 0x40
            // gives 5 | 256 = 261.
            int rectIdx = partId | (partFlags & 192) << 2;
            int w = this.widths[rectIdx] & 0xFF;
            int h = this.heights[rectIdx] & 0xFF;
            if (w <= 0 || h <= 0) {
                if (skipCount != 0) {
                    skipCount--;
                } else {
                    if ((flags & 1) != 0) {
                        offsets[0] = offsets[0] - partData[partPos + 1];
                    } else {
                        offsets[0] = offsets[0] + partData[partPos + 1];
                    }
                    if ((flags & 2) != 0) {
                        offsets[1] = offsets[1] - partData[partPos + 2];
                    } else {
                        offsets[1] = offsets[1] + partData[partPos + 2];
                    }
                    return offsets;
                }
            }
            i++;
        }
        return null;
    }

    final void drawPartTransformed(Graphics g, int sequence, int frame, int baseX, int baseY,
            int flags, int drawX, int drawY) {
        // The animation offset is folded into drawX and drawY, the composed frame is drawn with
        // its base shifted by them, and the record's transform bits are XORed into flags.
        int idx = (this.frameIndices[sequence] + frame) * 5;
        int frameId = frameInfo[idx] & 0xFF;
        if ((flags & 1) != 0) {
            drawX = drawX + frameInfo[idx + 2];
        } else {
            drawX = drawX - frameInfo[idx + 2];
        }
        if ((flags & 2) != 0) {
            drawY = drawY + frameInfo[idx + 3];
        } else {
            drawY = drawY - frameInfo[idx + 3];
        }
        drawAllParts(g, frameId, baseX - drawX, baseY - drawY,
                flags ^ (frameInfo[idx + 4] & 0xF), drawX, drawY);
    }

    final void drawAllParts(Graphics g, int frameId, int baseX, int baseY, int flags, int originX, int originY) {
        // Parts draw in record order, so later parts cover earlier ones; currentPart is set first
        // because the single-pixel path of drawFrame reads it.
        int partCount = this.partCounts[frameId] & 0xFF;
        for (int i = 0; i < partCount; i++) {
            this.currentPart = i;
            drawPart(g, frameId, i, baseX, baseY, flags, originX, originY);
        }
    }

    private void drawPart(Graphics g, int frameId, int partIdx, int baseX, int baseY,
            int flags, int originX, int originY) {
        int idx;
        if (this.isExtended) {
            // Extended records are 5 bytes with flags at byte 4; the others are 4 bytes with flags
            // at byte 3.
            idx = (this.partOffsets[frameId] + partIdx) * 5;
        } else {
            idx = this.partOffsets[frameId] + partIdx << 2;
        }
        int partFlags = partData[idx + (this.isExtended ? 4 : 3)] & 0xFF;
        int srcId = partData[idx] & 0xFF;
        int rectIdx = srcId | (partFlags & 192) << 2;
        int scale = 0;
        // Bit 64 doubles the part offsets with a shift of 1, matching the doubled pixels drawn by
        // drawFrame.
        if ((flags & 64) != 0) {
            scale = 1;
        }
        int drawX;
        if ((flags & 1) != 0) {
            drawX = baseX - (partData[idx + 1] << scale);
        } else {
            drawX = baseX + (partData[idx + 1] << scale);
        }
        int drawY;
        if ((flags & 2) != 0) {
            drawY = baseY - (partData[idx + 2] << scale);
        } else {
            drawY = baseY + (partData[idx + 2] << scale);
        }
        // bit 4 marks a part that is itself a composed frame
        if ((partFlags & 16) != 0) {
            // The nested frame is drawn at the part's position with the part's transform XORed in;
            // the data alone bounds the depth of this recursion.
            drawAllParts(g, rectIdx, drawX, drawY, flags ^ (partFlags & 15), originX, originY);
            return;
        }
        // A mirrored image is moved left or up by its own size so it lands on the mirrored side of
        // the anchor. Example: part x 10, width 8, bit 0 set: drawX is base - 18 and it covers
        // base - 18 to base - 10.
        if ((flags & 1) != 0) {
            drawX -= this.widths[rectIdx] & 0xFF;
        }
        if ((flags & 2) != 0) {
            drawY -= this.heights[rectIdx] & 0xFF;
        }
        drawFrame(g, rectIdx, drawX, drawY, flags ^ (partFlags & 15));
    }

    /**
     * Only images already built can be drawn afterwards, since decoding reads these arrays.
     */
    final void releasePixels() {
        this.pixelData = null;
        this.pixelOffsets = null;
        System.gc();
    }

    /**
     * Each colour table and the array itself are dropped, so decodePixels can no longer be used.
     */
    final void releasePalettes() {
        if (this.palettes != null) {
            for (int i = 0; i < this.palettes.length; i++) {
                if (this.palettes[i] != null) {
                    this.palettes[i] = null;
                }
            }
            this.palettes = null;
        }
        System.gc();
    }

    final int getLineSpacing() {
        return this.lineSpacing;
    }

    final void setLineSpacing(int spacing) {
        this.lineSpacing = spacing;
    }

    /**
     * Sets textWidth to the widest line and textHeight to the total height. A glyph advances by
     * its frame width, its first part's x, the global spacing partData[1], and 1 more while bold;
     * '^' toggles bold, '=' and '_' add nothing. '\n' starts a line lineSpacing + 13 lower and ';'
     * adds 13 more.
     */
    final void measureText(String text) {
        if (text == null) {
            return;
        }
        textWidth = 0;
        // One line of text is 13 pixels high.
        textHeight = 13;
        int lineW = 0;
        int startPos = textStart >= 0 ? textStart : 0;
        int endPos = textEnd >= 0 ? textEnd : text.length();
        int boldFlag = 0;
        for (int i = startPos; i < endPos; i++) {
            char c = text.charAt(i);
            if (c == '^') {
                boldFlag = (boldFlag == 0) ? 1 : 0;
                continue;
            }
            if (c == '=' || c == '_') {
                continue;
            }
            if (c == '\n' || c == ';') {
                if (lineW > textWidth) {
                    textWidth = lineW;
                }
                lineW = 0;
                textHeight = textHeight + (this.lineSpacing + 13);
                if (c == ';') {
                    textHeight += 13;
                }
            } else if (c > ' ') {
                // Codes above 255 use the entry for code 0, because charIndex covers only 0..255.
                if (c > 255) {
                    c = 0;
                }
                int charIdx = this.charIndex[c] & 0xFF;
                int glyphFrame = this.partData[this.partOffsets[charIdx] << 2] & 0xFF;
                lineW += (this.widths[glyphFrame] & 0xFF)
                        + this.partData[(this.partOffsets[charIdx] << 2) + 1]
                        + this.partData[1]
                        + ((boldFlag != 0) ? 1 : 0);
            } else if (c == ' ') {
                // A space advances by the width of frame 0 plus spacing.
                lineW += (this.widths[0] & 0xFF)
                        + this.partData[1]
                        + ((boldFlag != 0) ? 1 : 0);
            } else if (c == '\t') {
                // A tab is eight spaces: with width 4, spacing 1 and not bold, (4 + 1) * 8 = 40.
                lineW += ((this.widths[0] & 0xFF)
                        + this.partData[1]
                        + ((boldFlag != 0) ? 1 : 0)) << 3;
            } else if (c == '\002') {
                // the next character is a raw glyph index
                i++;
                // Past the escape, the raw value indexes the composed frames directly, bypassing
                // charIndex.
                int charIdx = text.charAt(i);
                int glyphFrame = this.partData[this.partOffsets[charIdx] << 2] & 0xFF;
                lineW += (this.widths[glyphFrame] & 0xFF)
                        + this.partData[(this.partOffsets[charIdx] << 2) + 1]
                        + this.partData[1]
                        + ((boldFlag != 0) ? 1 : 0);
                continue;
            }
        }
        if (lineW > textWidth) {
            textWidth = lineW;
        }
        // Removes the spacing after the last glyph. Example "AB" with widths 6 and 7, glyph x 0
        // and spacing 1: 7 + 8 = 15, minus 1 gives 14.
        if (textWidth > 0) {
            textWidth -= this.partData[1];
        }
    }

    // markup: '^' toggles bold, '=' toggles jitter, '+' centres the following lines at x = 120,
    // '<' and a digit select the palette, ';' ends a line with an extra gap
    final void drawText(Graphics g, String text, int baseX, int baseY, int flags, int palette) {
        // Flag bit 0 centres each line on the cursor, bit 3 right-aligns to baseX, bit 5 puts the
        // text above baseY and bit 1 centres it vertically; bits 1, 3 and 5 together are 42, so
        // measureText runs only when one of them is set. Glyphs are drawn by drawAllParts with no
        // transform.
        if (text == null) {
            return;
        }
        this.currentPalette = palette;
        // Moves the text up by the y offset of the first part record.
        baseY -= this.partData[2];
        int boldFlag = 0;
        int centerFlag = 0;
        int jitterFlag = 0;
        int centerAll = 0;
        if ((flags & 42) != 0) {
            measureText(text);
            if ((flags & 8) != 0) {
                baseX -= textWidth;
            }
            if ((flags & 32) != 0) {
                baseY -= textHeight;
            } else if ((flags & 2) != 0) {
                baseY -= textHeight >> 1;
            }
        }
        int cursorX = baseX;
        int cursorY = baseY;
        int savedPal = this.currentPalette;
        int startPos = textStart >= 0 ? textStart : 0;
        int endPos = textEnd >= 0 ? textEnd : text.length();
        for (int i = startPos; i < endPos; i++) {
            // At the start of each line under bit 0, the text up to the next '\n' or ';',
            // whichever comes first, is measured and the cursor moves left by half its width.
            if (centerFlag == 0 && (flags & 1) != 0) {
                centerFlag = 1;
                int newlinePos = text.indexOf('\n', i);
                int semicolonPos = text.indexOf(';', i);
                int nextBreak;
                if (semicolonPos != -1 && (newlinePos == -1 || semicolonPos < newlinePos)) {
                    nextBreak = semicolonPos;
                } else {
                    nextBreak = newlinePos;
                }
                if (nextBreak != -1) {
                    measureText(text.substring(i, nextBreak));
                } else {
                    measureText(text.substring(i, text.length()));
                }
                cursorX -= (textWidth >> 1);
            }
            char c = text.charAt(i);
            if (c == '^') {
                boldFlag = (boldFlag == 0) ? 1 : 0;
                continue;
            }
            if (c == '=') {
                jitterFlag = (jitterFlag == 0) ? 1 : 0;
                continue;
            }
            if (c == '_') {
                continue;
            }
            if (c == '\n' || c == ';') {
                centerFlag = 0;
                // After a '+', every following line restarts at x = 120 with centring kept on.
                if (centerAll != 0) {
                    cursorX = 120;
                    flags |= 1;
                } else {
                    cursorX = baseX;
                }
                cursorY += this.lineSpacing + 13;
                if (c == ';') {
                    cursorY += 13;
                }
            } else if (c == '+') {
                centerFlag = 0;
                centerAll = 1;
                cursorX = 120;
                flags |= 1;
            } else if (c == '<') {
                // '<' and a digit pick the palette by the digit's value, so "<3" selects palette
                // 3; both characters are consumed.
                this.currentPalette = text.charAt(i + 1) - '0';
                i++;
            } else {
                if (c > ' ') {
                    if (c > 255) {
                        c = 0;
                    }
                    int charIdx = this.charIndex[c] & 0xFF;
                    int glyphFrame = this.partData[this.partOffsets[charIdx] << 2] & 0xFF;
                    int offX;
                    int offY;
                    if (jitterFlag != 0) {
                        // While jitter is on, each glyph gets a random offset in -1..1 on both
                        // axes.
                        offX = GLoftLVNI.randomRange(-1, 1);
                        offY = GLoftLVNI.randomRange(-1, 1);
                    } else {
                        offY = 0;
                        offX = 0;
                    }
                    drawAllParts(g, charIdx, cursorX + offX, cursorY + offY, 0, 0, 0);
                    if (boldFlag != 0) {
                        // Bold draws the glyph a second time one pixel to the right.
                        drawAllParts(g, charIdx, cursorX + 1 + offX, cursorY + offY, 0, 0, 0);
                    }
                    cursorX += (this.widths[glyphFrame] & 0xFF)
                            + this.partData[(this.partOffsets[charIdx] << 2) + 1]
                            + this.partData[1]
                            + ((boldFlag != 0) ? 1 : 0);
                } else if (c == ' ') {
                    cursorX += (this.widths[0] & 0xFF)
                            + this.partData[1]
                            + ((boldFlag != 0) ? 1 : 0);
                } else if (c == '\t') {
                    cursorX += ((this.widths[0] & 0xFF)
                            + this.partData[1]
                            + ((boldFlag != 0) ? 1 : 0)) << 3;
                } else {
                    // Codes 0 and 1 select palettes 1 and 3 and draw nothing.
                    if (c == '\0') {
                        this.currentPalette = 1;
                        continue;
                    }
                    if (c == '\001') {
                        this.currentPalette = 3;
                        continue;
                    }
                    if (c == '\002') {
                        // the next character is a raw glyph index
                        i++;
                        int charIdx = text.charAt(i);
                        int glyphFrame = this.partData[this.partOffsets[charIdx] << 2] & 0xFF;
                        int offX;
                        int offY;
                        if (jitterFlag != 0) {
                            offX = GLoftLVNI.randomRange(-1, 1);
                            offY = GLoftLVNI.randomRange(-1, 1);
                        } else {
                            offY = 0;
                            offX = 0;
                        }
                        drawAllParts(g, charIdx, cursorX + offX, cursorY + offY, 0, 0, 0);
                        if (boldFlag != 0) {
                            drawAllParts(g, charIdx, cursorX + 1 + offX, cursorY + offY, 0, 0, 0);
                        }
                        cursorX += (this.widths[glyphFrame] & 0xFF)
                                + this.partData[(this.partOffsets[charIdx] << 2) + 1]
                                + this.partData[1]
                                + ((boldFlag != 0) ? 1 : 0);
                    }
                }
            }
        }
        // Palette changes made by markup end with the call; the palette passed in is restored.
        this.currentPalette = savedPal;
    }

    /**
     * Sets the clip and derives the scroll range from Unit.lineCount and the row height, which is
     * the text renderer's line spacing plus textHeight from the last measureText. Example: clipH
     * 100 and row height 20 show 5 rows; 12 lines leave 7 hidden, so itemH 10 gives scrollBottom
     * 70 and scrollTop -140. When every line fits, scrollBottom is 1.
     */
    final boolean drawInClip(Graphics g, int x, int y, int clipW, int clipH, int itemH, int scroll) {
        g.setClip(x, y, clipW, clipH);
        int elemCount = Unit.lineCount;
        int totalH = GameCanvas.textRenderer.getLineSpacing() + textHeight;
        int visibleItems = clipH / totalH;
        int scrollTop;
        int scrollBottom;
        elemCount -= visibleItems;
        if (elemCount <= 0) {
            scrollTop = 0;
            scrollBottom = 1;
        } else {
            scrollBottom = elemCount * itemH;
            scrollTop = elemCount * -totalH;
        }
        setScrollLimit(0, scrollTop, scrollBottom, scroll);
        // True when scroll lies in 0..scrollBottom. The clip stays set after return.
        if (scroll <= scrollBottom && scroll >= 0) {
            return true;
        }
        return false;
    }

    private void setScrollLimit(int minScroll, int scrollTop, int scrollBottom, int scroll) {
        // The limit is the smaller of scrollBottom and scroll, clamped at 0. Example: 120 and 150
        // give 120.
        this.scrollLimit = (scrollBottom > scroll) ? scroll : scrollBottom;
        this.scrollLimit = (this.scrollLimit >= 0) ? this.scrollLimit : 0;
    }
}
