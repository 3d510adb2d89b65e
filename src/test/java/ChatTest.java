/*
 * Drives the chat features through Emulator: channel switches and channel messages, the channel
 * log and its paging, and instant messages. The setup announces two channels, 世界 with code w and
 * 门派 with code m, so channel index 1 is m.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

public class ChatTest {
    private ChannelPage channels;

    @Before
    public void start() throws Exception {
        Emulator.start();
        channels = Display2.mainScreen.channelMenu;
        Emulator.receive("<channel>世界,w|门派,m");
    }

    /**
     * Compares one pixel of the painted screen, at x 1 and two rows above the bottom, with pixel
     * (1, 1) of the named image, to tell whether that image is drawn at the foot.
     */
    private static boolean footShows(String image) {
        Image screen = Emulator.screen();
        int[] expected = new int[1];
        Display2.loadImage(image).getRGB(expected, 0, 1, 1, 1, 1, 1);
        int[] actual = new int[1];
        screen.getRGB(actual, 0, 1, 1, Display2.screenHeight - 2, 1, 1);
        return actual[0] == expected[0];
    }

    // C1: a switched-on channel shows its messages at the foot; # opens the channel page, where OK
    // on a line offers whisper, add friend and view items.
    @Test
    public void channelMessagesAndPage() {
        // After "chl11", channel 1 must be enabled, the panel on top must mention 频道设置, and the
        // stored channelSet must contain 门派:开.
        Emulator.receive("chl11");
        assertTrue(Display2.channelEnabled[1]);
        assertTrue(((MenuScreen) Emulator.top()).focusItem.formatted.indexOf("频道设置") > 0);
        assertTrue(Display2.getStored("channelSet").indexOf("门派:开") > 0);
        Display2.mainScreen.widgets.removeAllElements();
        Emulator.Gate gate = new Emulator.Gate();
        // waits == 1 means the frame loop is held inside status. The message is queued while it is
        // held; one release lets exactly one frame through, and that frame ends held again at
        // waits == 2.
        Display2.currentScreen = gate;
        Emulator.waitUntil(() -> gate.waits == 1);
        Display2.messageQueue.addElement("<msg(chnl:m)(id:7)(name:阿红)>大家好");
        gate.frames.release();
        // one frame: the message is handled and painted once
        Emulator.waitUntil(() -> gate.waits == 2);
        assertEquals(1, channels.channelLines[1].size());
        assertTrue(footShows("tou5"));
        // The real screen goes back first, then the last release frees the held frame, so the key
        // presses below run on a loop that is no longer held.
        Display2.currentScreen = gate.screen;
        gate.frames.release();
        Emulator.key('#');
        assertSame(channels, Emulator.top());
        // FIRE on the selected line opens a menu whose first item offers a whisper to 阿红, the
        // sender of that line.
        Emulator.action(Emulator.FIRE);
        Emulator.frames(2);
        assertTrue(((RichText) ((MenuScreen) Emulator.top()).items.elementAt(0)).formatted.indexOf("发悄悄话给阿红") > 0);
        Display2.mainScreen.widgets.removeElement(Emulator.top());
        // With that menu gone, '0' must switch the channel page to tab 1, and the right soft key
        // (-7) must then close it.
        Emulator.key('0');
        assertEquals(1, ChannelPage.selectedTab);
        Emulator.key(-7);
        assertTrue(!Display2.mainScreen.widgets.contains(channels));
    }

    // A message on a channel that is off goes only to the log.
    @Test
    public void channelOffLogsOnly() {
        // Channel w was never switched on here, so the line must land in allLines while nothing
        // shows at the foot.
        Emulator.receive("<msg(chnl:w)(id:7)(name:阿红)>安静");
        assertEquals(1, channels.allLines.size());
        assertTrue(!footShows("tou5"));
    }

    // The channel log keeps its last 200 lines.
    @Test
    public void logKeepsTwoHundredLines() {
        // 205 lines into a log capped at 200 must drop the oldest five. All of them are on channel
        // m, so that channel's list must also stop at 200.
        for (int i = 0; i < 205; ++i) {
            Display2.messageQueue.addElement("<msg(chnl:m)(id:" + i + ")(name:n)>第" + i + "条");
        }
        // An empty queue shows the frame loop has taken every message.
        Emulator.waitUntil(() -> Display2.messageQueue.isEmpty());
        assertEquals(200, channels.allLines.size());
        assertEquals(200, channels.channelLines[1].size());
    }

    // Moving the selection above the shown lines scrolls the page with it.
    @Test
    public void selectionStaysOnScreen() {
        for (int i = 0; i < 40; ++i) {
            Display2.messageQueue.addElement("<msg(chnl:m)(id:" + i + ")(name:n)>第" + i + "条");
        }
        Emulator.waitUntil(() -> Display2.messageQueue.isEmpty());
        Emulator.key('#');
        Emulator.frames(2);
        int top = channels.scrollOffsets[0];
        // Thirty UP presses among 40 lines go above the shown lines, so scrollOffsets[0] must fall
        // and the selection must stay between it and lastVisible.
        for (int i = 0; i < 30; ++i) {
            Emulator.action(Emulator.UP);
        }
        assertTrue(channels.scrollOffsets[0] < top);
        assertTrue(channels.selectedIds[0] >= channels.scrollOffsets[0] && channels.selectedIds[0] <= channels.lastVisible);
    }

    // C2: an instant message waits with the blinking icon; # shows it, # again closes it.
    @Test
    public void instantMessages() {
        // loggedIn is set directly instead of going through a login.
        Display2.mainScreen.loggedIn = true;
        Emulator.receive("<im(im:小红)>在吗");
        ImAccount im = Display2.mainScreen.imAccount;
        assertEquals(1, im.unreadCount);
        assertEquals("小红", im.imName);
        // The first # reads the message: the unread count drops to 0, imState becomes 2 and a page
        // with the text is on top. The second # returns imState to 0 and leaves no widget.
        Emulator.key('#');
        assertEquals(0, im.unreadCount);
        assertEquals(2, im.imState);
        MenuScreen page = (MenuScreen) Emulator.top();
        assertTrue(((RichText) page.items.elementAt(0)).formatted.indexOf("在吗") > 0);
        Emulator.key('#');
        assertEquals(0, im.imState);
        assertTrue(Display2.mainScreen.widgets.isEmpty());
    }
}
