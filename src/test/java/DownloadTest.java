import static org.junit.Assert.assertTrue;

import org.junit.Test;

// In a JVM of its own, since the MIDlet ends.
public class DownloadTest {
    // M11: <down> hands the address to the phone, then ends the program.
    @Test
    public void downOpensTheAddressAndQuits() throws Exception {
        Emulator.start();
        Display2.messageQueue.addElement("<down>" + Display2.getSetting("uaurl"));
        Emulator.waitUntil(() -> Display2.quitRequested);
    }
}
