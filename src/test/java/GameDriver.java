import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the game headless in MicroEmulator, as the README does, presses keys through the emulator's
 * display and reads the running game's static fields through the MIDlet's own class loader.
 */
final class GameDriver {
    static final int FIRE = '5';
    static final int UP = '2';
    static final int DOWN = '8';
    static final int LEFT = '4';
    static final int RIGHT = '6';
    static final int LEFT_SOFT = -6;
    static final int RIGHT_SOFT = -7;

    /** MicroEmulator's record stores: "memory", or "file" under user.home. */
    static String recordStores = "memory";

    /** The running game's class loader, kept after the MIDlet is destroyed. */
    private static ClassLoader loader;

    private GameDriver() {
    }

    /** Starts the MIDlet once per JVM and waits for its game canvas. */
    static synchronized void start() throws Exception {
        if (MIDletBridge.getCurrentMIDlet() == null) {
            Headless.main(new String[] {"--rms", recordStores, "--resizableDevice", "240", "320", "GLoftLVNI"});
        }
        loader = midlet().getClass().getClassLoader();
        await("the game canvas", () -> get("GLoftLVNI", "gameCanvas") != null);
    }

    static MIDlet midlet() {
        return MIDletBridge.getCurrentMIDlet();
    }

    static Class<?> gameClass(String name) throws ClassNotFoundException {
        return Class.forName(name, true, loader);
    }

    static Object get(String className, String field) throws Exception {
        Field f = gameClass(className).getDeclaredField(field);
        f.setAccessible(true);
        return f.get(null);
    }

    /** A field of one of the game's objects, such as a unit's stats. */
    static Object member(Object object, String field) throws Exception {
        Field f = object.getClass().getDeclaredField(field);
        f.setAccessible(true);
        return f.get(object);
    }

    static int intField(String className, String field) throws Exception {
        return ((Number) get(className, field)).intValue();
    }

    static void set(String className, String field, Object value) throws Exception {
        Field f = gameClass(className).getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, value);
    }

    static Object call(String className, String method, Class<?>[] types, Object... args) throws Exception {
        Method m = gameClass(className).getDeclaredMethod(method, types);
        m.setAccessible(true);
        return m.invoke(null, args);
    }

    static int screenState() throws Exception {
        return intField("GameCanvas", "screenState");
    }

    static int phase() throws Exception {
        return intField("GameCanvas", "levelTimer");
    }

    /** Presses and releases one key, holding it for two frames as a player does. */
    static void press(int keyCode) throws Exception {
        hold(keyCode, 2);
    }

    /** Holds a key for some frames, then lets it go for two. */
    static void hold(int keyCode, int frames) throws Exception {
        DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        display.keyPressed(keyCode);
        frames(frames);
        display.keyReleased(keyCode);
        frames(2);
    }

    /** Waits for the game loop to draw n frames, or to end. */
    static void frames(int n) throws Exception {
        long start = (Long) get("GameCanvas", "frameTime");
        await(n + " frames", () -> (Long) get("GameCanvas", "frameTime") >= start + n
                || midlet() == null || screenState() < 0);
    }

    /** Moves the cursor of the list on screen (main menu, pause menu) to a position and chooses it. */
    static void choose(int position) throws Exception {
        while (((int[]) get("GameCanvas", "lifeCounters"))[0] != position) {
            press(DOWN);
        }
        press(FIRE);
    }

    interface Condition {
        boolean holds() throws Exception;
    }

    /** Waits up to 20 seconds for the condition. */
    static void await(String what, Condition condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(20);
        }
    }

    /** Goes from the start to the main menu: answers the sound prompt and presses fire at the title. */
    static void toMainMenu() throws Exception {
        start();
        await("the sound prompt", () -> screenState() == 2);
        press(FIRE);
        await("the title", () -> screenState() == 4);
        Thread.sleep(300);
        press(FIRE);
        await("the main menu", () -> screenState() == 5);
    }

    /**
     * Waits for play at rest: phase 0 with no script running, two seconds on end. The intro script
     * runs first; fire goes through its messages, the right soft key leaves an action menu.
     */
    static void settledPlay() throws Exception {
        long[] since = {System.currentTimeMillis()};
        await("play at rest", () -> {
            if (screenState() != 7 || phase() != 0 || (Boolean) get("GameCanvas", "gameActionKey")) {
                since[0] = System.currentTimeMillis();
                if (screenState() == 7 && phase() != 0) {
                    press(phase() == 3 || phase() == 4 ? RIGHT_SOFT : FIRE);
                }
            }
            return System.currentTimeMillis() - since[0] > 2000;
        });
    }

    /** Opens the pause menu from play with the left soft key. */
    static void pause() throws Exception {
        press(LEFT_SOFT);
        await("the pause menu", () -> phase() == 32 && intField("GameCanvas", "frameCounter") == 0);
    }

    /** From the pause menu at home: 3 main menu, 4 quit; "yes" in the dialog, fire after the save. */
    static void leaveThroughThePauseMenu(int position) throws Exception {
        choose(position);
        await("the dialog", () -> phase() == 74);
        Thread.sleep(300);
        press(UP);
        press(FIRE);
        await("the save before leaving", () -> phase() == 83);
        Thread.sleep(800);
        press(FIRE);
    }

    /** From the main menu, a new game with the default character, to play at rest in the first place. */
    static void toPlay() throws Exception {
        if (midlet() == null || screenState() != 5) {
            toMainMenu();
        }
        press(FIRE);
        await("the end of loading", () -> screenState() == 6 && intField("GameCanvas", "frameCounter") == 9);
        press(FIRE);
        await("character creation", () -> screenState() == 18);
        Thread.sleep(500);
        press(LEFT_SOFT);
        await("the start dialog", () -> get("Unit", "nameText") != null);
        press(UP);
        press(FIRE);
        settledPlay();
    }
}
