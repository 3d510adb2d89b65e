/*
 * Feeds session-level markup to the running client through Emulator.receive and checks each effect
 * in Display2's static state or in the lines the client sends. The single test is one ordered
 * sequence, and later steps depend on earlier ones. For example, the network-stop step first shows
 * a Form and sets state to 50, so that the return to Display2.instance and -1 can only come from
 * the markup.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Form;

import org.junit.Before;
import org.junit.Test;

public class SessionTest {
    @Before
    public void start() throws Exception {
        Emulator.start();
    }

    // M11: log in again with the city, back to the cover, the rules, a stopped network, a web fetch, <cnt>.
    @Test
    public void sessionMarkup() throws Exception {
        Emulator.connect();
        Emulator.receive("<login>c01x|again");
        String login = Emulator.waitSent("login ");
        // Passing the sent line as the message makes a failure print what was actually sent.
        assertTrue(login, login.contains(" c01x ") && login.contains(" again "));
        Element before = Display2.currentScreen;
        Emulator.receive("<cover");
        assertNotSame(before, Display2.currentScreen);
        assertTrue(Display2.currentScreen instanceof LogonScreen);
        before = Display2.currentScreen;
        Emulator.receive("<rule1");
        assertNotSame(before, Display2.currentScreen);
        Display2.show(new Form("x"));
        Display2.state = 50;
        Emulator.receive("<netstop");
        assertEquals(Display2.instance, Display2.shown);
        assertEquals(-1, Display2.state);
        // The web answer is set before <wapcz>, so the fetch is answered with cache markup, and
        // the wait below sees its stored value.
        Emulator.webAnswer = "<cache:wap:fetched";
        Emulator.receive("<wapcz>" + Display2.getSetting("uaurl"));
        Emulator.waitUntil(() -> "fetched".equals(Display2.getSetting("wap")));
        // State is set again so that the -1 checked next can only come from <cnt>.
        Display2.state = 50;
        Emulator.receive("<cnt>");
        assertEquals(-1, Display2.state);
    }
}
