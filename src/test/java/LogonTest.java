/*
 * Checks the logon canvas through painted pixels, keys and taps: its background and entry rows,
 * moving and running the entries, and the account form that hands back to the canvas.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

import org.junit.Before;
import org.junit.Test;

public class LogonTest {
    @Before
    public void start() throws Exception {
        Emulator.start();
    }

    /**
     * Paints a fresh frame and returns one pixel's RGB without alpha, so it can be compared with
     * image pixels.
     */
    private static int pixel(int x, int y) {
        Image screen = Emulator.screen();
        int[] rgb = new int[1];
        screen.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xffffff;
    }

    // L1: the cover screen draws its background and the five-entry selection.
    @Test
    public void coverScreenShows() {
        assertTrue(Display2.currentScreen instanceof LogonScreen);
        assertEquals(Display2.instance, Display2.shown);
        Emulator.frames(10);
        int[] background = new int[1];
        Display2.loadImage("cover0").getRGB(background, 0, 1, 2, 300, 1, 1);
        assertEquals(background[0] & 0xffffff, pixel(2, 300));
        // Both samples sit at x 180 with y = 124 + 17k + 8, for k = 1 and k = 3, and they must
        // differ.
        assertNotEquals(pixel(180, 124 + 17 + 8), pixel(180, 124 + 17 * 3 + 8));
    }

    // L2: keys and taps move the selection; the entries without hidden strings run.
    @Test
    public void selectionMovesAndEntriesRun() {
        Emulator.frames(10);
        int row1 = pixel(180, 124 + 17 + 8);
        Emulator.action(Emulator.DOWN);
        // DOWN must change the sample at k = 1, UP must restore it, and RIGHT then LEFT must leave
        // it as it was.
        assertNotEquals(row1, pixel(180, 124 + 17 + 8));
        Emulator.action(Emulator.UP);
        assertEquals(row1, pixel(180, 124 + 17 + 8));
        Emulator.action(Emulator.RIGHT);
        Emulator.action(Emulator.LEFT);
        assertEquals(row1, pixel(180, 124 + 17 + 8));
        for (int entry : new int[] { 0, 2, 3 }) {
            // Entries sit 20 pixels apart from y 215. Each is tapped twice, and after three more
            // frames the canvas must still be a LogonScreen.
            Emulator.tap(200, 215 + entry * 20);
            Emulator.tap(200, 215 + entry * 20);
            Emulator.frames(3);
            assertTrue(Display2.currentScreen instanceof LogonScreen);
        }
    }

    // L3 up to the form: entry 1 opens the two-field account form; OK goes back to the canvas.
    @Test
    public void accountFormReturnsToCanvas() throws Exception {
        Emulator.action(Emulator.DOWN);
        Emulator.action(Emulator.FIRE);
        Emulator.waitUntil(() -> Display2.shown instanceof Form);
        Form form = (Form) Display2.shown;
        assertEquals(2, form.size());
        ((TextField) form.get(0)).setString("player");
        ((TextField) form.get(1)).setString("secret");
        Emulator.command("确定");
        assertEquals(Display2.instance, Display2.shown);
        // Emulator.webAnswer, the default GET answer, starts with a cache entry named borough, so
        // this waits for the fetch that follows OK.
        Emulator.waitUntil(() -> Display2.getSetting("borough") != null);
    }
}
