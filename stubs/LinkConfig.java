/*
 * Stand-in for the maker's promotion-link library, which is not to be had here.
 * It keeps only the members the game calls: the link entry is offered, its screen draws a plain
 * page, back and confirm close it, and no link is ever opened (pendingResponse and platformUrl
 * stay null).
 */

import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public final class LinkConfig {

    /** The main menu shows the link entry while this is set. */
    public static boolean linkEnabled = true;

    /** The back key of play hands on to the link screen while this is set: as the menu's entry,
     *  the link is offered. */
    public static boolean active = true;

    /** Set when the player chose to follow the link; the stand-in never does. */
    public static Object pendingResponse;

    /** Opened by GLoftLVNI.destroyApp when set; the stand-in never sets it. */
    public static String platformUrl;

    private LinkConfig() {
    }

    /** The stand-in reads no configuration. */
    public static void init(MIDlet m) {
    }

    /** The stand-in's page is the same for every language. */
    public static void setLink(String extraParameter, int langIndex) {
    }

    /** Draws the plain link page. */
    public static void paint(Graphics g) {
        g.setClip(0, 0, 240, 320);
        g.setColor(0x000000);
        g.fillRect(0, 0, 240, 320);
        g.setColor(0xFFFFFF);
        g.drawString("Link", 120, 150, Graphics.TOP | Graphics.HCENTER);
    }

    /** Keys: 25 confirm, 26 back; returns true when the screen is done. */
    public static boolean handleKey(int key) {
        return key == 25 || key == 26;
    }
}
