import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {

    static boolean active;

    static SpriteNode[] sprites;
    static byte[][] frameData;

    static Unit[] units;

    static String messageText;

    static boolean paused;

    static int levelTimer;

    static int currentPage = 0;

    static int screenWidth;
    static int screenHeight;

    static BitmapFont textRenderer;

    static Image backgroundImage;

    // pending scroll amount and the step applied per update
    public static int coins;
    public static int keys;

    // bit flags; bit 0x4 is set when a scroll step was applied
    static int cursorY;

    static short[] cursorData;
    static boolean cursorDirty;

    private static Unit cachedObject;
    private static SpriteNode itemView;

    static int screenState2;

    static Graphics canvasGraphics;

    static long frameTime;

    /**
     * Slots 0 and 1 are reset to -1 first. With a negative i, only slot 4 changes. cursorData
     * needs at least 9 elements.
     */
    static void setCursor(final int i, final int j, final int k, final int l) {
        GameCanvas.cursorData[0] = -1;
        GameCanvas.cursorData[1] = -1;
        if (i >= 0) {
            final int n = MapRenderer.findTileIndex(i, 0, MapRenderer.entryTotal - 1);
            final short[] data = MapRenderer.unitTable[n];
            if (MapRenderer.isNormalAction(data[0])) {
                GameCanvas.cursorData[0] = (short) n;
                GameCanvas.cursorData[1] = 1;
                final SpriteNode act = MapRenderer.actors[n];
                final int[] mb = act.getBounds();
                // Bounds are fixed point with 8 fraction bits, so the shift by 9 gives the pixel
                // midpoint of left and right. For example, 0x1000 and 0x3000 give 32.
                GameCanvas.cursorData[5] = (short) (MapRenderer.cameraX2 + (mb[2] + mb[0] >> 9) + j);
                GameCanvas.cursorData[6] = (short) (MapRenderer.cameraY + (mb[1] >> 8) + k);
            } else if (MapRenderer.isSpecialAction(data[0])) {
                final Unit u = MapRenderer.findActorByType(i);
                GameCanvas.cursorData[0] = (short) u.spriteIndex;
                GameCanvas.cursorData[1] = 0;
                final int[] perspPos = {0, 0};
                MapRenderer.isoToScreen(u.position[0], u.position[1], perspPos);
                GameCanvas.cursorData[5] = (short) (perspPos[0] + j);
                GameCanvas.cursorData[6] = (short) (perspPos[1] - 66 + k);
            } else {
                GameCanvas.cursorData[0] = (short) n;
                GameCanvas.cursorData[1] = 2;
                GameCanvas.cursorData[5] = (short) (data[2] + 22 + j);

                GameCanvas.cursorData[6] = (short) (data[3] - 11 - 16 + k);
            }
            GameCanvas.cursorData[7] = (short) j;
            GameCanvas.cursorData[8] = (short) k;
            GameCanvas.cursorData[2] = (short) GameCanvas.currentPage;
            GameCanvas.cursorDirty = true;
        }
        GameCanvas.cursorData[4] = (short) l;
    }

    private static void setPhase(final int i) {
        GameCanvas.cursorData[3] = (short) i;
    }

    // returns the text between the first and last '_' wrapped in "...", or null
    private static String getLabel2(final int i) {
        String s = GLoftLVNI.getString(i);
        final int first = s.indexOf('_'), last = s.lastIndexOf('_');
        // A single underscore makes first equal last, so the result is null. For example, "a_bc_d"
        // gives "...bc...".
        if (first >= 0 && last >= 0 && last > first)
            s = "..." + s.substring(first + 1, last).replace('\n', ' ') + "...";
        else s = null;
        return s;
    }

    private static void drawFrame(final Graphics graphics, final Unit unit, int ani, final int x, final int y) {
        if (unit != null) {
            final SpriteNode lc = getSprite(unit);

            // The preview node is rebuilt only when the unit changes, so the animation frame
            // carries over between calls for the same unit.
            if (GameCanvas.cachedObject != unit) {
                GameCanvas.cachedObject = unit;
                GameCanvas.itemView = new SpriteNode(lc);
            }

            GameCanvas.itemView.frameSet.currentPalette = unit.stats[15];

            GameCanvas.itemView.transform = 0;
            if (ani == -1) ani = lc.imageId;
            GameCanvas.itemView.imageId = ani;

            GameCanvas.itemView.x = x;

            GameCanvas.itemView.y = y;

            // clip the sprite to its preview box
            final int[] bounds = itemView.getBounds();
            final int spriteTop = y + (bounds[1] >> 8) + 45;
            final int boxTop = y - 50 + 45;
            final int unusedOffset = 0;
            // This works out to -5 - (bounds[1] >> 8). For example, a sprite top offset of -40
            // clips 35 pixels above y with a height of 29.
            final int clipHeight = 45 + (boxTop - spriteTop);
            graphics.setClip(x + (bounds[0] >> 8), y - clipHeight, 40, clipHeight - 6);

            GameCanvas.itemView.renderAt(graphics, x, y + 15, GameCanvas.itemView.imageId);

            GameCanvas.itemView.advanceFrame();
        }
    }

    private static SpriteNode getSprite(final Unit unit2) {
        return GameCanvas.sprites[unit2.stats[5]];
    }

    /**
     * Moves at most one step of the pending amount into value 42 per call. The clamp keeps the
     * last step from overshooting, e.g. 150 in steps of 21 goes in seven steps of 21 and then one
     * of 3.
     */
    private static void applyScroll() {
        final Unit auLord = GameCanvas.units[0];
        if (GameCanvas.coins != 0) {
            int d2;
            if (GameCanvas.coins > 0)
                d2 = Math.min(GameCanvas.keys, GameCanvas.coins);
            else
                d2 = Math.max(GameCanvas.keys, GameCanvas.coins);
            auLord.addValue(42, d2);
            GameCanvas.coins -= d2;
            cursorY |= 0x4;
        }
    }

    /**
     * Scales a raw amount into a pending scroll. With inv and left set, magnitudes up to 49 are
     * multiplied by 5 and larger ones by 10. Example: 30 becomes 150, then 150 * 64 / 64 stays
     * 150. Resetting moveFactor to 64 makes each moveFactor setting apply to one call only.
     */
    public static void setScrollAmount(int eva, final boolean inv, final boolean left) {
        if (inv) {
            if (left) {
                final int d;
                if ((d = Math.abs(eva)) <= 49)
                    eva *= 5;
                else
                    eva *= 10;
            } else eva *= 5;
        }
        eva *= Unit.moveFactor;
        eva /= 64;
        Unit.moveFactor = 64;
        GameCanvas.coins = eva;
        // The step is one seventh of the amount and keeps its sign, e.g. 150 gives 21 and -150
        // gives -21. Below 7 in magnitude the whole amount becomes a single step.
        GameCanvas.keys = GameCanvas.coins / 7;
        if (GameCanvas.keys == 0) GameCanvas.keys = GameCanvas.coins;
    }

    private static void drawBlinkingPrompt() {
        canvasGraphics.setClip(0, 297, 240, 23);
        // Repaints only the prompt strip of the background to erase the last frame's text.
        canvasGraphics.drawImage(GameCanvas.backgroundImage, 120, 160, 3);
        // Visible for 6 of every 12 frames.
        if (frameTime % 12 < 6) {
            // The first pass is drawn one pixel down and right in style 1 as a shadow under the
            // main text.
            GameCanvas.textRenderer.drawText(GameCanvas.canvasGraphics, GLoftLVNI.decodeString(41), 121, 305, Graphics.HCENTER | Graphics.TOP, 1);
            GameCanvas.textRenderer.drawText(GameCanvas.canvasGraphics, GLoftLVNI.decodeString(41), 120, 304, Graphics.HCENTER | Graphics.TOP, 0);
        }
    }

    private static void setScreenState(final int i) {
        GameCanvas.screenState2 = i;
    }

    /**
     * Also clears value 42, the one the scroll steps add to.
     */
    private static void resetState() {
        setScreenState(0);
        Unit.setStatus(0, 0);
        units[0].values[42] = 0;
    }

    public static void handleCommand(final int command, final int param) {
        dispatchCommand(command, param, -1);
    }

    public static void dispatchCommand(final int command, final int param, final int p2) {
        switch (command) {
            default:
                break;
            case 1:
                MapRenderer.activateObject(param, 0, false);
                break;
            case 2:
                MapRenderer.activateObject(p2, 2, false);
                break;
            case 4:
                MapRenderer.useItem(param, 0);
                break;
            case 5:
                break;
            case 6:
                MapRenderer.useItem(param, 1);
                break;
            case 7:
                MapRenderer.activateObject(param, 1, MapRenderer.hoverUnitId != -1 && MapRenderer.maxSteps > 0);
                break;
            case 0:
                MapRenderer.checkCompletion();
                // Param 22 also sets bit 0 of field 7 in tile 49's row.
                if (param == 22) {

                    final int szDx = MapRenderer.findTileIndex(49, 0, MapRenderer.entryTotal - 1);
                    final short[] s = MapRenderer.unitTable[szDx];
                    s[7] |= 1;
                }
                break;
            case 8:
                MapRenderer.activateObject(param, 1, false);
                break;
            case 10:
                break;
        }
    }

    /**
     * Each listed page allows advancing only in specific screen-state and clock combinations.
     * Every other page returns false.
     */
    public static boolean canAdvance() {
        if (GameCanvas.currentPage == 0) {
            if (GameCanvas.screenState2 == 3 || (GameCanvas.screenState2 == 4 && (MapRenderer.clockParts[0] == 0 || MapRenderer.clockParts[0] == 1)))
                return true;
        } else if (GameCanvas.currentPage == 9) {
            if (GameCanvas.screenState2 == 1 && (MapRenderer.clockParts[0] == 5 || MapRenderer.clockParts[0] == 6))
                return true;
        } else if (GameCanvas.currentPage == 11) {
            if (GameCanvas.screenState2 == 17 && MapRenderer.clockParts[0] == 2)
                return true;
        } else if (GameCanvas.currentPage == 21) {
            if (GameCanvas.screenState2 == 20 && MapRenderer.clockParts[0] == 4)
                return true;
        } else if (GameCanvas.currentPage == 22) {
            if (GameCanvas.screenState2 == 18 && MapRenderer.clockParts[0] == 3)
                return true;
        }
        return false;
    }
}
