/*
 * Tests the device features that markup starts: the photo flow through camera, name form, network
 * choice and HTTP upload, and the SMS batch. Each test has a connected client with the account neo
 * and password pw in the settings.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.Before;
import org.junit.Test;

public class DeviceTest {
    @Before
    public void start() throws Exception {
        Emulator.start();
        Emulator.connect();
        Display2.setSetting("usr", "neo");
        Display2.setSetting("pwd", "pw");
    }

    /**
     * Fills the name field of the form shown, confirms it, selects the given network index on the
     * next form and returns that form, so a test can tell a later form from it.
     */
    private static Form nameAndNetwork(String name, int network) throws Exception {
        ((TextField) ((Form) Display2.shown).get(0)).setString(name);
        Emulator.command("确定");
        Form networks = (Form) Display2.shown;
        ((ChoiceGroup) networks.get(0)).setSelectedIndex(network, true);
        return networks;
    }

    // D1: snapshot, a name that is too short asks again, network B, the upload is posted.
    @Test
    public void photoIsSent() throws Exception {
        Emulator.posted.clear();
        Emulator.receive("<photo>");
        assertEquals("拍照", ((Form) Display2.shown).getTitle());
        Emulator.command("拍照");
        ((TextField) ((Form) Display2.shown).get(0)).setString("ab");
        Emulator.command("确定");
        assertTrue(((TextField) ((Form) Display2.shown).get(0)).getLabel().startsWith("您输入的名字太短了"));
        nameAndNetwork("abcd", 1);
        Emulator.command("发送");
        Emulator.waitUntil(() -> Emulator.posted.size() == 1);
        Emulator.waitUntil(() -> Display2.shown == Display2.instance);
        byte[] body = Emulator.posted.get(0);
        // The body must begin with user, password and photo name, followed by the separators 0x1d,
        // 0x1a and a zero byte. 0x89 at byte 14 is the first byte of the PNG signature.
        assertTrue(new String(body, java.nio.charset.StandardCharsets.UTF_8).startsWith("neo\u001dpw\u001aabcd\0"));
        assertEquals(0x89, body[14] & 255);
        Emulator.waitUntil(() -> Emulator.top() instanceof MenuScreen && ((RichText) ((MenuScreen) Emulator.top()).items.elementAt(0)).formatted.indexOf("照片发送成功") > 0);
        // The line sent after the upload is "data " plus two characters per posted byte, so a
        // 100-byte body gives a 205-character line.
        assertEquals(5 + 2 * body.length, Emulator.waitSent("data ").length());
        // A later echo must still reach the server over the same socket.
        Emulator.receive("<echo>look");
        assertEquals("look", Emulator.waitSent("look"));
    }

    // 网络A, the default: the upload goes through the gateway setting and names the photo URL's host.
    @Test
    public void gatewayCarriesUpload() throws Exception {
        Emulator.posted.clear();
        // Network index 0 must post to the gateway setting, which Emulator.start points at this
        // test's HTTP server. The X-Online-Host header must name the host of the photo URL.
        Display2.setSetting("photo", "http://photos.example:8080/photo");
        Emulator.receive("<photo>");
        Emulator.command("拍照");
        nameAndNetwork("abcd", 0);
        Emulator.command("发送");
        Emulator.waitUntil(() -> Emulator.posted.size() == 1 && Display2.state == -1);
        assertEquals("/photo", Emulator.postedPath);
        assertEquals("photos.example:8080", Emulator.onlineHost);
    }

    // Going back from the camera gives the camera up.
    @Test
    public void backClosesCamera() throws Exception {
        Emulator.receive("<photo>");
        PhotoUploader uploader = (PhotoUploader) Emulator.listener();
        Emulator.command("返回");
        // Going back from the camera form must leave the MMAPI player in state CLOSED.
        assertEquals(javax.microedition.media.Player.CLOSED, uploader.player.getState());
    }

    // A send that fails offers the networks again.
    @Test
    public void failedSendOffersNetworksAgain() throws Exception {
        // With the photo URL at port 1 of localhost, the failed upload must bring a new network
        // form whose choice label starts 发送失败.
        Display2.setSetting("photo", "http://localhost:1/photo");
        Emulator.receive("<photo>");
        Emulator.command("拍照");
        Form networks = nameAndNetwork("abcd", 1);
        Emulator.command("发送");
        // networks is the form shown before sending, so a different Form instance marks the retry.
        Emulator.waitUntil(() -> Display2.shown instanceof Form && Display2.shown != networks);
        assertTrue(((ChoiceGroup) ((Form) Display2.shown).get(0)).getLabel().startsWith("发送失败"));
    }

    // D2: N messages go out, then prefix sent/N reaches the server.
    @Test
    public void smsBatchReportsCount() {
        // Two messages go out, and the prefix given in (x:...) must reach the server as "smsok
        // 2/2".
        Emulator.receive("<sms(2)(x:smsok )>10086:充值");
        assertEquals("smsok 2/2", Emulator.waitSent("smsok"));
    }
}
