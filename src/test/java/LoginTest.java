import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.Before;
import org.junit.Test;

public class LoginTest {
    @Before
    public void start() throws Exception {
        Emulator.start();
    }

    private static void logon() throws Exception {
        Emulator.action(Emulator.DOWN);
        Emulator.action(Emulator.FIRE);
        Emulator.waitUntil(() -> Display2.shown instanceof Form);
        Form form = (Form) Display2.shown;
        ((TextField) form.get(0)).setString("player");
        ((TextField) form.get(1)).setString("secret");
        Emulator.command("确定");
    }

    // L3: account form, UA fetch, server list, login line, <log_suc and the saved settings.
    @Test
    public void logsInThroughTheServerList() throws Exception {
        logon();
        Emulator.waitUntil(() -> Emulator.top() instanceof MenuScreen && ((MenuScreen) Emulator.top()).hasIcon);
        assertTrue(Display2.mainScreen.popupShown);
        Emulator.action(Emulator.DOWN);
        Emulator.action(Emulator.FIRE);
        String login = Emulator.waitSent("login ");
        assertTrue(login, login.contains(" b02x "));
        Emulator.serverSends("<log_suc");
        Emulator.waitUntil(() -> Display2.currentScreen instanceof ProfileScreen);
        assertEquals("b02x", Display2.getSetting("cityID"));
        assertEquals(String.valueOf(LogonScreen.line), Display2.getSetting("line"));
    }

    // L4: "setted" offers the last server, selectLine changes the line, updateLine fetches the UA again, back resets.
    @Test
    public void otherLoginPaths() throws Exception {
        Display2.setSetting("", "secret");
        Display2.setSetting("cityID", "a01x");
        Display2.setSetting("server", "一区");
        Display2.setSetting("line", "2");
        Emulator.receive("setted");
        assertTrue(((MenuScreen) Emulator.top()).backOnly);
        Emulator.action(Emulator.FIRE);
        assertTrue(Emulator.waitSent("login ").contains(" a01x 2 "));
        Emulator.sent.clear();
        Emulator.receive("selectLine3");
        assertTrue(Emulator.waitSent("login ").contains(" a013 3 "));
        Display2.setSetting("ua_finish", null);
        Emulator.receive("updateLine");
        Emulator.waitUntil(() -> "yes".equals(Display2.getSetting("ua_finish")));
        LogonScreen.mode = 80;
        Emulator.receive("back");
        assertEquals(0, LogonScreen.mode);
    }

    // L4: with a city set, <r>finish_getua finds its server in the list, or in the area under the list that holds it;
    // with no line codes for it, it logs in.
    @Test
    public void knownCityLogsInDirectly() throws Exception {
        Display2.cityId = "b02c";
        Emulator.receive("<cache:borough:<menu(c)(line:5,)>选择服务器|[1a01x]一区|[1b02x]二区");
        Emulator.receive("<r>finish_getua");
        assertTrue(Emulator.waitSent("login ").contains(" b02c "));
        Emulator.sent.clear();
        Display2.cityId = "s01b";
        Display2.setSetting("borough", "xnorth]ysouth]");
        Display2.setSetting("north", "<menu(c)(line:,9)>北方");
        Display2.setSetting("south", "<menu(c)(line:,8)>南方|[1s01x]南区");
        Emulator.receive("<r>finish_getua");
        assertTrue(Emulator.waitSent("login ").contains(" s01b "));
        assertEquals(",8", LogonScreen.lineTable);
    }

    // L4: a UA fetch that gets no answer in time ends as "noinput", without the success prompt.
    @Test
    public void uaFetchTimesOut() {
        java.util.Vector<String> urls = new java.util.Vector<>();
        urls.addElement(Display2.getSetting("uaurl").replace("/ua", "/hang"));
        Display2.setSetting("ua_finish", null);
        // the frame loop waits, so that the message stays queued until it is checked
        Emulator.Gate gate = new Emulator.Gate();
        Display2.currentScreen = gate;
        HttpTask task = new HttpTask(urls, "CLIENTUA", 0, 300);
        Emulator.waitUntil(() -> !task.running && Display2.messageQueue.size() > 0);
        assertTrue(Display2.messageQueue.contains("<ua>finish_noinput"));
        Display2.currentScreen = gate.screen;
        gate.frames.release();
        Emulator.frames(3);
        assertEquals(null, Display2.getSetting("ua_finish"));
    }

    // L5: the role list moves and chooses; a new role is picked and named; <r>cnt ends the wait.
    @Test
    public void rolesListAndCreate() throws Exception {
        Emulator.connect();
        Emulator.receive("<r>charset|[xx53:甲|[yy54:乙");
        assertEquals(80, LogonScreen.mode);
        Emulator.action(Emulator.RIGHT);
        Emulator.action(Emulator.FIRE);
        assertEquals("[yy54:乙", Display2.getSetting("lastID"));
        Emulator.receive("<r>create");
        assertEquals(60, LogonScreen.mode);
        Emulator.action(Emulator.RIGHT);
        Emulator.action(Emulator.FIRE);
        Emulator.receive("<name阿三");
        assertEquals("<create>53:阿三", Emulator.waitSent("<create>"));
        Display2.state = 50;
        Emulator.receive("<r>cnt");
        assertEquals(-1, Display2.state);
    }

    // L5: a role, and a new role's figure, is chosen by tapping it twice.
    @Test
    public void rolesChosenByTap() throws Exception {
        Emulator.connect();
        Display2.setSetting("lastID", null);
        Emulator.receive("<r>charset|[xx53:甲|[yy54:乙");
        // the second of three slots (the third makes a new role)
        Emulator.tap(120, 100);
        Emulator.tap(120, 100);
        assertEquals("[yy54:乙", Display2.getSetting("lastID"));
        Emulator.receive("<r>create");
        Emulator.tap(160, 100);
        Emulator.tap(160, 100);
        Emulator.receive("<name阿三");
        assertEquals("<create>53:阿三", Emulator.waitSent("<create>"));
    }
}
