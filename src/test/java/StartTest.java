/*
 * Boots the game through GameDriver and checks the main menu's six entries. It then reads one pack
 * entry twice, once straight and once through a stream that returns at most 7 bytes per read, and
 * expects the same bytes both times.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest {
    /** Boot, sound prompt, title, main menu: new game, link, options, help, about, exit. */
    @Test
    public void startReachesTheMainMenu() throws Exception {
        GameDriver.toMainMenu();
        int[] entries = (int[]) GameDriver.get("GameCanvas", "historyX");
        int count = ((int[]) GameDriver.get("GameCanvas", "lifeCounters"))[1];
        assertEquals(6, count);
        assertArrayEquals(new int[] {10, 12, 13, 14, 15, 16}, Arrays.copyOf(entries, count));
    }

    /** A pack entry reads the same through a stream that hands out a few bytes a read, as a jar's does. */
    @Test
    public void thePacksReadAlikeThroughShortReads() throws Exception {
        // Runs alone or after the first test: it boots only when the MIDlet is missing or not on
        // the main menu (screenState 5).
        if (GameDriver.midlet() == null || GameDriver.screenState() != 5) {
            GameDriver.toMainMenu();
        }
        Thread.sleep(500);
        byte[] whole = readLastSound(false);
        assertArrayEquals(whole, readLastSound(true));
    }

    private static byte[] readLastSound(boolean shortReads) throws Exception {
        GameDriver.call("GLoftLVNI", "openResource", new Class<?>[] {String.class}, "/27");
        if (shortReads) {
            InputStream stream = (InputStream) GameDriver.get("GLoftLVNI", "resourceStream");
            GameDriver.set("GLoftLVNI", "resourceStream", new FilterInputStream(stream) {
                @Override
                public int read(byte[] b, int off, int len) throws IOException {
                    // Capping each read at 7 bytes means the entry matches the straight read only
                    // if readEntry keeps reading until it has all its bytes.
                    return super.read(b, off, Math.min(len, 7));
                }
            });
        }
        byte[] entry = (byte[]) GameDriver.call("GLoftLVNI", "readEntry", new Class<?>[] {int.class}, 39);
        // Closed after each read so that the second call can open the resource afresh.
        GameDriver.call("GLoftLVNI", "closeResource", new Class<?>[0]);
        return entry;
    }
}
