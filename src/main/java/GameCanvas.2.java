import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
    static int pendingState,
        screenState,
        lastLevel,
        lastScreen=-1,
        frameCounter2,
        ammo,
        redrawFlags,
        currentPage = 0;

    static boolean paused,
        wasPressed,
        clearBackground,
        gameOver,
        loading,
        advanceNow;

    static short[] cursorData;

    static int bubbleState[] = new int[9];

    static byte animData[],
        inputStates[];

    static short mapTiles[][];

    static Image fadeImage;
    static Graphics canvasGraphics;

    static Sprite
        animations[],
        menuImages[],
        textRenderer;

    public static Sprite
        headerSprite,
        leftTab,
        fontLarge;

    static SpriteNode
        animations2[],
        cursorSprite;

    static long frameTime,
        clockMillis;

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
        int sty=0, col = 0x6868A0;
        // Palette 0 unless a clock exists: night uses 1, evening uses 2.
        if(MapRenderer.clockParts != null) {
        	if(MapRenderer.isNight()) {
            	sty=1;
            	col = 0x80008;
        	} else if(MapRenderer.isEvening()){
            	sty=2;
            	col = 0x684880;
        	}
        }

        headerSprite.currentPalette = sty;
        leftTab.currentPalette = sty;
        fontLarge.currentPalette = sty;

        canvasGraphics.setClip(0, 18, 240, 110);
        headerSprite.drawPartTransformed(canvasGraphics, 0, 0, 120, 18, 0, 0, 0);
        canvasGraphics.setColor(col);
        canvasGraphics.fillRect(0, 101, 240, 15);
        leftTab.drawPartTransformed(canvasGraphics, 0, 0, 120, 78, 0, 0, 0);
        fontLarge.drawPartTransformed(canvasGraphics, 0, 0, 192, 83, 0, 0, 0);
        // Restores the full-screen clip for later drawing.
        canvasGraphics.setClip(0, 0, 240, 320);
    }

    public static void drawMenu(Graphics g, int scSpeed, int maxSpeed, boolean loading, boolean percent) {
        // Menu images load lazily and reload after line 197 frees them.
        if(menuImages[0] == null) {
            GLoftLVNI.openResource("/1");
            loadLayer(3, menuImages, 0, true, true, -1, false);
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
        if(gameOver) {
            g.setColor(0);
            g.setClip(0, 300, 240, 40);
            g.fillRect(0, 300, 240, 40);
            gameOver=false;
        }

        fillGradientRect(g, 0, 236, 240, 11,  0xFF0F0A22,   0xFF593CCC, false, false);
        fillGradientRect(g, 0, 290, 240, 11,  0xFF593CCC, 0xFF0F0A22, false, false);
        if(percent) {
            g.setColor(0);
            g.fillRect(0, 301, 240, 14);
			// Text blinks: shown 4 of every 8 frames.
			if(frameTime%8 < 4)
				textRenderer.drawText(g, GLoftLVNI.decodeString(1149), 120, 305, 17, 0);

	        cursorSprite.renderAt(g, 120, 160, 1);
	        cursorSprite.advanceFrame();

        } else {
            // Bar height scales 0..11 with progress, and maxSpeed must be nonzero. Example: 6 of
            // 12 gives 5.
            int height = scSpeed*11/maxSpeed;
            cursorSprite.frameSet.drawPartTransformed(g, 0, height, 120, 160, 0, 0, 0);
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
            drawBars(g, toggle ? barWidth : rightSideX, y, toggle);
            toggle = !toggle;
        }

        // The label rides with the left bar edge and disappears from 7 on.
        if(bubbleState[0] < 7)
            textRenderer.drawText(g, GLoftLVNI.decodeString(0x2C7), barWidth-130, 133, 17, 0);
    }

    static int transitionDir,
        wavePhase,
        waveAmplitude,
        waveOffset,
        waveStartTime,
        scrollX,
        scrollY,
        wipeX,
        wipeY,
        wipeDx,
        wipeDy,
        wipeStep;

    private static void initWave(int direction) {
        wavePhase = GLoftLVNI.randomRange(0, 0x7f);
        waveStartTime = (int)clockMillis;
        // Direction 1 grows the wave from flat. Any other direction starts at full amplitude (56).
        waveAmplitude = direction == 1 ? 0 : 0x38;
        transitionDir = direction;
        pendingState = 0x55;
        clearBackground = false;
        redrawFlags |= 0x3ff;
    }

    private static void drawWaveLines(int y, int offset) {
        canvasGraphics.setClip(0, 38, 240, 240);
        // The background repeats every 262 pixels. Each row is drawn from two copies, and rows
        // past 262-scrollY use the vertically wrapped copy.
        if((y-38) < 262-scrollY) {
            canvasGraphics.clipRect(0, y, 262-scrollX+offset, 2);
            canvasGraphics.drawImage(MapRenderer.backgroundImage, -scrollX+offset, 38 - scrollY, 0x14);
            canvasGraphics.setClip(0, 38, 240, 240);
            canvasGraphics.clipRect((262-scrollX)+offset, y, scrollX+(offset << 1), 2);
            canvasGraphics.drawImage(MapRenderer.backgroundImage, 262-scrollX+offset, 38 - scrollY, 0x14);
        } else {
            canvasGraphics.clipRect(0, y-1, 262-scrollX+offset, 2);
            canvasGraphics.drawImage(MapRenderer.backgroundImage, -scrollX+offset, 38 + (240-scrollY) + 22, 0x14);
            canvasGraphics.setClip(0, 38, 240, 240);
            canvasGraphics.clipRect((262-scrollX)+offset, y-1, scrollX+(offset << 1), 2);
            canvasGraphics.drawImage(MapRenderer.backgroundImage, 262-scrollX+offset, 38 + (240-scrollY) + 22, 0x14);
        }
    }

    /**
     * Redraws the background in two-pixel rows, each shifted by a sine-driven offset.
     */
    private static boolean updateWave() {
        try {
            for(int temp = wavePhase, i=38; i<=282; i+=2) {
                drawWaveLines(i, waveOffset);
                waveOffset = GLoftLVNI.lookupShifted(temp)*waveAmplitude>>8;
                temp = (temp+12)&0xff;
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
        pendingState = 0x56;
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
            ammo = 0;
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
        int wx[] = {0, 0x300, 0x900, 0x400, 0x500, 0, -0x500, -0x400, -0x900, -0x300};
        int wy[] = {-0x800, -0x200, -0x100, 0x300, 0x800, 0x400, 0x800, 0x300, -0x100, -0x200};
        int pt[] = new int[11];
        int py[] = new int[11];
        int cosv = 0, sinv = 0;
        // Lookup results are treated as values scaled by 256. If a lookup throws, both stay 0 and
        // every point collapses onto the centre.
        try{
            cosv = GLoftLVNI.lookup(angleIndex);
            sinv = GLoftLVNI.lookupShifted(angleIndex);
        } catch(Exception e) { }

        for(int i=0; i<10; i++) {
            int zx = (wx[i]*scale)>>8, zy = (wy[i]*scale)>>8;
            pt[i] = ((zx*cosv - zy*sinv)>>8) + centerX;
            py[i] = ((zx*sinv + zy*cosv)>>8) + centerY;
        }

        // Vertex 10 repeats vertex 0, so index+1 stays in range for the last point.
        pt[10] = pt[0]; py[10] = py[0]; int minx = 0, miny = 0, maxx = 0, maxy = 0, minxpoly[] = {0, 0, 0, 0, 0};
        // Extremes are searched among outer (even) vertices only.
        for(int i=2; i<10; i+=2) {
            if(pt[i]<pt[minx]) minx = i;
            if(py[i]<py[miny]) miny = i;
            if(pt[i]>pt[maxx]) maxx = i;
            if(py[i]>py[maxy]) maxy = i;
        }

        minxpoly[0] = minx; minxpoly[1] = miny; minxpoly[2] = maxx; minxpoly[3] = maxy;
        g.setClip(0, 38, 240, 240); g.setColor(color);

        int overlapo[][] = {
            {minx, miny},
            {maxx, miny},
            {maxx, maxy},
            {minx, maxy},
        };
        minxpoly[4] = minx;

        for(int i=0; i<4; i++) {
            int overlap = minxpoly[i] + 2, v1 = overlapo[i][0];
            // Next outer vertex after the extreme, wrapping past 9.
            overlap %= 10;
            if(overlap == minxpoly[i+1]) {
                g.fillTriangle(pt[v1], py[overlapo[i][1]], pt[minxpoly[i]], py[minxpoly[i]], pt[minxpoly[i+1]], py[minxpoly[i+1]]);
                g.fillTriangle(pt[minxpoly[i]+1], py[minxpoly[i]+1], pt[minxpoly[i]], py[minxpoly[i]], pt[minxpoly[i+1]], py[minxpoly[i+1]]);
            } else {
                g.fillTriangle(pt[v1], py[overlapo[i][1]], pt[minxpoly[i]], py[minxpoly[i]], pt[overlap], py[overlap]);
                g.fillTriangle(pt[minxpoly[i]+1], py[minxpoly[i]+1], pt[minxpoly[i]], py[minxpoly[i]], pt[overlap], py[overlap]);
                g.fillTriangle(pt[v1], py[overlapo[i][1]], pt[minxpoly[i+1]], py[minxpoly[i+1]], pt[overlap], py[overlap]);
                g.fillTriangle(pt[overlap+1], py[overlap+1], pt[minxpoly[i+1]], py[minxpoly[i+1]], pt[overlap], py[overlap]);
            }
        }

        // The four rectangles cover everything outside the shape's bounding box.
        g.fillRect(0, 38, pt[minxpoly[0]]-0, 240);
        g.fillRect(pt[minxpoly[0]], 38, pt[minxpoly[2]]-pt[minxpoly[0]], py[miny]-38);
        g.fillRect(pt[minxpoly[2]], 38, 240-pt[minxpoly[2]], 240);
        g.fillRect(pt[minxpoly[0]], py[minxpoly[3]], pt[minxpoly[2]]-pt[minxpoly[0]], 278-py[minxpoly[3]]);
    }

    private static void startFade(int color, int timeMultiple) {
        // The counter is clamped to 2..255 and doubles as the frame count.
        bubbleState[0] = Math.max(Math.min(timeMultiple-5, 255), 2);
        // 76800 = 240*320, a full-screen overlay.
        int pix[] = new int[76800];
        // Per-frame alpha is 255/(count/2). Example: timeMultiple 25 gives count 20 and alpha 25.
        int argb = color | (255/(bubbleState[0]>>1))<<24;
        for(int i=0; i<76800; i++) {
            pix[i] = argb;
        }

        fadeImage = Image.createRGBImage(pix, 240, 320, true);
        clearBackground = false;
        // ammo keeps the fade colour until a wipe resets it to 0.
        ammo = color;
        pendingState = 0x57;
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

    static int historyX[] = new int[16];
    static int historyY[] = new int[16];
    static String menuLabels[] = new String[16];
    static int lifeCounters[] = new int[6];

    private static void initMenuList(int size, int defaultMessage, boolean keyMessage) {
        // keyMessage appends one fixed row after the regular entries. Arrays hold 16 rows, so size
        // is at most 15 here.
        if(keyMessage) size++;
        lifeCounters[1] = size;
        lifeCounters[0] = defaultMessage;

        for(int i = 0; i < size; i++) {
            historyX[i] = 0x11b;
            // -1 means the row shows no icon.
            historyY[i] = -1;
            menuLabels[i] = null;
        }

        if(keyMessage) {
            historyX[size-1] = 0x0000;
            historyY[size-1] = 0x0015;
        }

        // Both -1 until set. pushed input changes pendingState only while [4] is -1.
        lifeCounters[4] = -1;
        lifeCounters[5] = -1;
    }

    private static void drawMenuList(Graphics g, boolean isHeader, boolean push) {
        g.setClip(0, 0, 240, 320);
        int maxw = 0;
        for(int i = 0; i < lifeCounters[1]; i++) {
            if(historyX[i] < 0) continue;
            String str = GLoftLVNI.decodeString(historyX[i]);
            if(menuLabels[i] != null) {
                str += menuLabels[i];
            }

            textRenderer.measureText(str);
            if(Sprite.textWidth > maxw) {
                maxw = Sprite.textWidth;
            }
        }

        String str = null;
        if(!isHeader) {
            str = GLoftLVNI.decodeString(lifeCounters[3]);
            textRenderer.measureText(str);
            if(Sprite.textWidth > maxw) {
                maxw = Sprite.textWidth;
            }
        }

        str = GLoftLVNI.decodeString(lifeCounters[2]);
        textRenderer.measureText(str);
        if(Sprite.textWidth > maxw) {
            maxw = Sprite.textWidth;
        }

        // Example: textHeight 12 gives 21-px rows.
        int spacing = Sprite.textHeight*7/4;
        int hh = lifeCounters[1]*spacing;
        // Height covers the two 18-px header bars, one border pixel and the rows.
        int height = 18+18+1+hh, width = maxw+52;
        int startX = (240-width)/2,
            startY = (320-height)/(!loading ? 2 : 3);

        switch(screenState) {
            case 5:
            case 21:
                startY += 40;
                break;
        }

        // When pushed, the box's right edge anchors two pixels past the hit point of
        // animations2[8].
        if(push) {
            SpriteNode a2 = animations2[8];
            int off[] = a2.hitTest(6);

            startY = off[1];
            startX = off[0] - width + 2;
        }

        if(!isHeader) {
            // border
            Widgets.drawUnitBox(g, startX, startY, width, height, 0xC6E4FF, 0x6B41F2, 0x000000);
        }
        width -= 2;
        g.setColor(0x6B41F2);

        // top container
        if(isHeader) {
           Widgets.drawUnitBox(g, startX, startY, width+1, 18, 0xFFFFFF, 0xFFFFFF, 0x000000);
        } else {
            g.fillRect(startX+1, startY+1, width, 18);
        }

        // title
        textRenderer.drawText(g, GLoftLVNI.decodeString(lifeCounters[2]), startX+width/2, startY+1+4, 0x11, 1);

        if(isHeader) return;

        // subtitle
        g.setColor(0x366FF2);
        g.fillRect(startX+1, startY+18, width, 18);

        textRenderer.drawText(g, GLoftLVNI.decodeString(lifeCounters[3]), startX+1+25, startY+18+4, 0x14, 0);
        g.setColor(0xC6E4FF);

        // The highlight uses the brighter colour 6 of every 8 frames.
        if((frameCounter2 % 8) < 6) {
            g.setColor(0x3BB7FF);
        }

        g.fillRect(startX+1, startY+18+18+lifeCounters[0]*spacing, width, spacing);

		int synth = 0;
        for(int i = 0; i < lifeCounters[1]; i++) {
            int y = startY+18+18+i*spacing;
            String str2 = GLoftLVNI.decodeString(historyX[i]);
            if(menuLabels[i] != null) {
                str2 += menuLabels[i];
            }

            int col = 1;
            if(historyX[i] == 0xc) col = 4;
            textRenderer.drawText(g, str2, startX+1+25, y+1+6, 0x14, col);

            if(historyY[i] != -1) {
                if((frameTime % 12) < 6) {
                	animations[1].drawPartTransformed(g, historyY[i], 0, startX - 2, y - 5, 0, 0, 0);
            	}
            }

            if(lastLevel == 0x1f || lastLevel == 0x18) {
                if(cursorData[3] >= 0) {
                    int synthLevel = resolveLevel(currentPage, cursorData[3], lastLevel == 0x1f);
                    // synth limits the 0x1de match to one row per draw.
                    if(historyX[i] == (0xbc + synthLevel) || (historyX[i] == 0x1de && synthLevel != currentPage && synth == 0)) {
                        synth = 1;
                        drawIcon(g, startX+10, y+0x16);
                        if(historyY[i] != -1) historyY[i] = -1;
                    }
                }
            }
        }
    }

    static final int resolveLevel(int x, int y, boolean isCAB) {
        if(mapTiles == null || x == y)
            return y;

        int f, v;
        // With isCAB, y of 13 or 14 maps to 3 before the table is read.
        if(((y == 0xe) || (y == 0xd)) && isCAB)
            return 0x03;

        // Each short in mapTiles[x] packs three 5-bit entries. y/3 picks the short and (y%3)*5 the
        // field. Example: y=7 reads short 2, bits 5..9.
        f=(v=mapTiles[x][f=y/3])>>(y%3)*5;
        // An all-ones field (0x1f) means no entry, so y is returned unchanged.
        if((v=(f&0x1f))==0x1f)
            return y;

        return v;
    }

    private static void handleMenuInput(boolean pushed) {
        if(pushed){
            if(advanceNow && lifeCounters[4]==-1) pendingState = lifeCounters[5];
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
    private static void writeShort(short info, byte ref[], int offset) {
    	// Big-endian, high byte first.
    	ref[offset] = (byte)(info >>> 8);
        ref[offset+1] = (byte)(info & 0xff);
    }

    /**
     * Big-endian; the result is unsigned, 0..65535.
     */
    static int readShort(byte ref[], int offset){
        return (((ref[offset]&0xff)<<8) | (ref[offset+1]&0xff));
    }

    static void writeInt(int info, byte ref[], int offset){
        ref[offset] = (byte)(info >>>24);
        ref[offset+1] = (byte)(info >>>16);
        ref[offset+2] = (byte)(info >>> 8);
        ref[offset+3] = (byte)(info & 0xff);
    }

    /**
     * Big-endian; the top byte sets the sign of the result.
     */
    static int readInt(byte ref[], int offset) {
       return (((ref[offset]&0xff)<<24) | ((ref[offset+1]&0xff)<<16 | ((ref[offset+2]&0xff) << 8) | (ref[offset+3]&0xff)));
    }

    private static void writeLong(long info, byte ref[], int offset) {
        ref[offset] = (byte)(info >>> 56);
        ref[offset+1] = (byte)(info >>> 48);
        ref[offset+2] = (byte)(info >>> 40);
        ref[offset+3] = (byte)(info >>> 32);
        ref[offset+4] = (byte)(info >>> 24);
        ref[offset+5] = (byte)(info >>> 16);
        ref[offset+6] = (byte)(info >>> 8);
        ref[offset+7]=(byte)(info & 0xff);
    }
}
