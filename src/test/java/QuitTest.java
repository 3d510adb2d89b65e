import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

// In a JVM of its own: after the MIDlet ends, the emulator does not paint any more.
public class QuitTest {
    // L2: entry 4 ends the MIDlet's frame loop.
    @Test
    public void lastEntryQuits() throws Exception {
        Emulator.start();
        Emulator.tap(200, 215 + 4 * 20);
        Display2.instance.pointerPressed(200, 215 + 4 * 20);
        Emulator.sleep(500);
        int frame = Display2.frameCount;
        Emulator.sleep(300);
        assertTrue(Display2.quitRequested);
        assertEquals(frame, Display2.frameCount);
    }
}
