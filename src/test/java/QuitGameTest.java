import static org.junit.Assert.assertTrue;

import org.junit.Test;

// In a JVM of its own, since the MIDlet ends.
public class QuitGameTest {
    // M11: <quitgame ends the program.
    @Test
    public void quitGameEnds() throws Exception {
        Emulator.start();
        Display2.messageQueue.addElement("<quitgame");
        Emulator.waitUntil(() -> Display2.quitRequested);
    }
}
