import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

import org.junit.Before;
import org.junit.Test;

public class MarkupTest {
    @Before
    public void start() throws Exception {
        Emulator.start();
        Emulator.connect();
    }

    private static MenuScreen menu() {
        return (MenuScreen) Emulator.top();
    }

    // A menu of n entries: commands e1, e2, ...; labels 项1, 项2, ...
    private static String numberedMenu(int n) {
        StringBuffer markup = new StringBuffer("<menu>菜单");
        for (int i = 1; i <= n; ++i) {
            markup.append("|[e").append(i).append("]项").append(i);
        }
        return markup.toString();
    }

    // M1: a prompt's soft keys send their commands; a second prompt waits for the first to close.
    @Test
    public void promptSoftKeysAndQueue() {
        Emulator.receive("<pmg(c:[go]{ok}好|[no]{del}不)(mm)>你好");
        assertTrue(menu().showMascot);
        assertEquals("好", menu().menuEntries[1]);
        Emulator.receive("<pmg>第二个");
        assertTrue(Display2.messageQueue.contains("<pmg>第二个"));
        Emulator.key(-6);
        assertEquals("go", Emulator.waitSent("go"));
        Emulator.frames(2);
        assertEquals("按 5 键继续", menu().hintText);
        Emulator.key('5');
        assertFalse(Display2.mainScreen.popupShown);
        assertTrue(Display2.mainScreen.widgets.isEmpty());
    }

    // M2: numbered entries; a digit key picks one and its command goes to the server.
    @Test
    public void menuDigitSendsCommand() {
        Emulator.receive("<menu(x:buy )>商店|[7]剑|[8]盾");
        assertTrue(((RichText) menu().items.elementAt(1)).formatted.indexOf("2.盾") > 0);
        Emulator.key('2');
        assertEquals("buy 8", Emulator.waitSent("buy"));
        assertTrue(Display2.mainScreen.widgets.isEmpty());
    }

    // A tenth entry that is also the last is numbered 0, and the 0 key picks it.
    @Test
    public void tenthLastEntryIsZero() {
        Emulator.receive(numberedMenu(10));
        assertTrue(((RichText) menu().items.lastElement()).formatted.indexOf("0.项10") > 0);
        Emulator.key('0');
        assertEquals("e10", Emulator.waitSent("e"));
    }

    // (g:) keeps a menu on the stack and <pop unwinds to it and asks the server again.
    @Test
    public void levelsUnwindWithPop() {
        Emulator.receive("<menu(g:a)>上层|[u]甲");
        Emulator.receive("<menu(g:b)>下层|[d]乙");
        assertEquals(2, Display2.menuStack.size());
        Display2.mainScreen.widgets.removeAllElements();
        Emulator.receive("<pop(b)");
        assertEquals(1, Display2.mainScreen.widgets.size());
        assertEquals("上层", menu().focusItem.formatted.substring(3, 5));
        assertEquals(1, Display2.menuStack.size());
    }

    // A marked entry builds its sub-menu from the key labels; OK sends prefix, entry and key.
    @Test
    public void markedEntryBuildsSubMenu() {
        Emulator.receive("<menu(x:use )>背包|[9]药\u0018ab");
        Emulator.action(Emulator.FIRE);
        assertEquals(Display2.defaultKeyLabels[1], ((RichText) menu().items.elementAt(1)).formatted.substring(5, 7));
        Emulator.key('2');
        assertEquals("use 9 b", Emulator.waitSent("use"));
    }

    // (u) shows the tab row; a tab's page comes from the stored pages.
    @Test
    public void tabPagesComeFromStore() {
        Display2.putStored(Display2.tabKeys[1], "<menu(u)>物品页|[i]物品");
        Emulator.receive("<menu(u)>状态页|[s]状态");
        assertTrue(menu().hasStatusRow);
        MenuScreen tabs = menu();
        Emulator.tap(tabs.x - 5 + (tabs.width - 11) / 6 + 27, tabs.scrollY - 5);
        Emulator.frames(3);
        assertEquals(Display2.tabKeys[1], ProfileScreen.currentTab);
        assertTrue(menu().focusItem.formatted.indexOf("物品页") > 0);
    }

    // Before any tab is chosen the first is active, and the last tab lies on the screen.
    @Test
    public void lastTabOnScreen() {
        Emulator.receive("<menu(u)(x:stat )>状态页|[a]力量|[b]敏捷");
        MenuScreen tabs = menu();
        Emulator.screen();
        int slot = (tabs.width - 11) / 6;
        int last = tabs.x - 5 + slot + 25 + (Display2.tabKeys.length - 2) * (slot - 1) + slot / 2;
        assertTrue(last < Display2.screenWidth);
        Emulator.tap(last, tabs.scrollY - 5);
        assertEquals(Display2.tabKeys[Display2.tabKeys.length - 1], ProfileScreen.currentTab);
    }

    // The mark below a long list points down.
    @Test
    public void longListMarkPointsDown() {
        Emulator.receive(numberedMenu(30));
        Image screen = Emulator.screen();
        int[] rgb = new int[8 * 12];
        screen.getRGB(rgb, 0, 8, menu().width, menu().viewportBottom - 12, 8, 12);
        int first = -1, last = 0;
        for (int y = 0; y < 12; ++y) {
            int row = 0;
            for (int x = 0; x < 8; ++x) {
                row += (rgb[y * 8 + x] & 0xffffff) == 0xffffff ? 1 : 0;
            }
            if (row > 0) {
                first = first < 0 ? row : first;
                last = row;
            }
        }
        assertTrue(first > last);
    }

    // M3: message box, scrolling notice, title with colour, countdown and the wait mark.
    @Test
    public void messagesTitleCountdownAndWait() {
        Emulator.receive("<qmsg>系统消息");
        assertEquals("tou7", menu().backgroundImage);
        Emulator.key(-7);
        Display2.mainScreen.widgets.removeAllElements();
        Emulator.receive("<smg>公告");
        assertNotNull(Display2.mainScreen.currentScroll);
        Emulator.receive("<title>副本0xff0000");
        assertEquals("副本", Display2.mainScreen.title);
        // every tenth frame counts down: start where the next three frames don't
        Emulator.waitUntil(() -> Display2.frameCount % 10 == 1);
        Emulator.receive("<countdown>30");
        assertEquals(30, Display2.mainScreen.countdown);
        Emulator.receive("<wg>3");
        Image screen = Emulator.screen();
        int[] mark = new int[1];
        Display2.loadImage("deplugin").getRGB(mark, 0, 1, 32, 20, 1, 1);
        int[] rgb = new int[Display2.screenWidth * 120];
        screen.getRGB(rgb, 0, Display2.screenWidth, 0, 0, Display2.screenWidth, 120);
        boolean found = false;
        for (int pixel : rgb) {
            found |= pixel == mark[0];
        }
        assertTrue(found);
    }

    // M4: left/right move points between the pool and a row; a tap below the rows changes nothing; OK sends them.
    @Test
    public void pointAllocation() {
        Emulator.receive("<addp(x:add)(p:2)>|[5]力量|[3]敏捷");
        Emulator.action(Emulator.RIGHT);
        Emulator.action(Emulator.RIGHT);
        Emulator.action(Emulator.RIGHT);
        Emulator.action(Emulator.LEFT);
        Emulator.action(Emulator.DOWN);
        Emulator.action(Emulator.RIGHT);
        assertEquals(0, menu().score);
        // the press as the frame loop hands it on, below the last row
        Display2.mainScreen.handlePointer(new int[] { 60, 55 });
        Emulator.key(-6);
        assertEquals("add 1,1,", Emulator.waitSent("add"));
    }

    // M5: a two-field form with preset text sends both fields after its prefix.
    @Test
    public void inputFormSendsFields() throws Exception {
        Emulator.receive("<input2(x:mail )>收件人\u001d小明\u001e内容\u001fFooter");
        Form form = (Form) Display2.shown;
        assertEquals("小明", ((TextField) form.get(0)).getString());
        ((TextField) form.get(1)).setString("你好");
        Emulator.command("确定");
        assertEquals("mail 小明\u001e你好", Emulator.waitSent("mail"));
        assertSame(Display2.instance, Display2.shown);
    }

    // A non-digit in a numeric form rebuilds the form; an empty chatfb sends nothing.
    @Test
    public void numericAndEmptyChatRules() throws Exception {
        Emulator.receive("<input(num)(x:amt )>数量");
        Form first = (Form) Display2.shown;
        ((TextField) first.get(0)).setConstraints(TextField.ANY);
        ((TextField) first.get(0)).setString("1a");
        Emulator.command("确定");
        assertTrue(Display2.shown instanceof Form && Display2.shown != first);
        ((TextField) ((Form) Display2.shown).get(0)).setString("12");
        Emulator.command("确定");
        assertEquals("amt 12", Emulator.waitSent("amt"));
        // a size before a numbered option, and digits in two fields joined by the separator
        Emulator.receive("<input2(8)(num-1)(x:pay )>数量\u001e单价");
        Form pair = (Form) Display2.shown;
        assertEquals(8, ((TextField) pair.get(0)).getMaxSize());
        ((TextField) pair.get(0)).setString("3");
        ((TextField) pair.get(1)).setString("45");
        Emulator.command("确定");
        assertEquals("pay 3\u001e45", Emulator.waitSent("pay"));
        Emulator.receive("<input(x:chatfb 1 小明 )>说什么");
        Emulator.command("确定");
        Emulator.receive("<echo>end");
        assertEquals("end", Emulator.waitSent("end"));
        assertFalse(Emulator.sent.stream().anyMatch(s -> s.startsWith("chatfb")));
    }

    // M6: in the emoticon picker two digits choose group and face, which goes into the text.
    @Test
    public void emoticonPickerInsertsFace() throws Exception {
        Emulator.receive("<input(@)(x:say )>说话");
        Form form = (Form) Display2.shown;
        Emulator.command("表情");
        ShortcutCanvas picker = (ShortcutCanvas) Display2.shown;
        picker.keyPressed('1');
        Emulator.sleep(300);
        picker.keyPressed('2');
        Emulator.waitUntil(() -> Display2.shown == form);
        Emulator.command("确定");
        assertEquals("say {" + Display2.faceNames[1] + "}", Emulator.waitSent("say"));
    }

    // M7: a table moves between cells and sends prefix and the chosen cell's action.
    @Test
    public void tableSendsCell() {
        Emulator.receive("<table(cells:2*2)(x:pick )>地图|[a]甲|[b]乙/|[c]丙|[d]丁");
        assertTrue(Emulator.top() instanceof CellMenu);
        Emulator.action(Emulator.DOWN);
        Emulator.action(Emulator.RIGHT);
        Emulator.action(Emulator.FIRE);
        assertEquals("pick d", Emulator.waitSent("pick"));
        Emulator.receive("<table(cells:1*2)(x:look )>|[a]甲|[b]乙");
        Emulator.key(-7);
        assertEquals("look ?", Emulator.waitSent("look"));
    }

    // M8: sell all of one item, confirm, and the whole order is sent.
    @Test
    public void sellSendsTheOrder() {
        Emulator.receive("<sell>|[11]苹果|[12]梨");
        Emulator.action(Emulator.FIRE);
        Emulator.action(Emulator.FIRE);
        Emulator.receive("sells 12 x");
        Emulator.receive("sells 11 o");
        assertTrue(menu().items.toString() != null && Display2.mainScreen.popupShown);
        Emulator.key(-6);
        assertEquals("sell 11,-1", Emulator.waitSent("sell"));
    }

    // At most 40 kinds can be chosen at once.
    @Test
    public void sellLimitsKinds() {
        StringBuffer markup = new StringBuffer("<sell>");
        for (int i = 1; i <= 41; ++i) {
            markup.append("|[").append(i).append("]物").append(i);
        }
        Emulator.receive(markup.toString());
        for (int i = 1; i <= 41; ++i) {
            Display2.messageQueue.addElement("sells " + i + " a");
        }
        Emulator.frames(3);
        assertEquals(40, Display2.mainScreen.sellDialog.selectedTotal);
        assertTrue(((RichText) menu().items.elementAt(0)).formatted.indexOf("40") > 0);
    }

    // M9: the lucky box, a mission and a page show their text and close on a soft key.
    @Test
    public void luckyMissionAndPage() {
        Emulator.receive("<lucky(tou:3)>幸运\u001d金币|银币");
        LuckyBox lucky = (LuckyBox) Emulator.top();
        assertEquals("tou3", lucky.backgroundImage);
        assertEquals(2, lucky.items.size());
        Emulator.key(-7);
        assertTrue(Display2.mainScreen.widgets.isEmpty());
        Emulator.receive("<mission(menu:<menu>任务|[t]接)>找到宝箱");
        assertTrue(Emulator.top() instanceof MissionEntry);
        Emulator.key(-7);
        Emulator.receive("<page(x:next)>第一页");
        PageBox page = (PageBox) Emulator.top();
        assertSame(page, Display2.pageParent);
        Emulator.key(-6);
        assertEquals("next", Emulator.waitSent("next"));
        assertTrue(Display2.mainScreen.widgets.isEmpty());
        Emulator.receive("<page(x:book 3)>第二页：结束");
        Emulator.key(-7);
        assertTrue(Display2.mainScreen.widgets.isEmpty());
        Emulator.receive("<echo>end");
        Emulator.waitSent("end");
        assertFalse(Emulator.sent.contains("book 3"));
    }

    // M10: values the server stores and the pages kept for this run.
    @Test
    public void storedValues() {
        Emulator.receive("<cache:color:123");
        assertEquals("123", Display2.getSetting("color"));
        Emulator.receive("<cachp:help:<menu>帮助|[h]看");
        Emulator.receive("<cachp:help");
        assertTrue(menu().focusItem.formatted.indexOf("帮助") > 0);
        Emulator.receive("<clrp:help");
        assertEquals(null, Display2.getStored("help"));
        Emulator.receive("<newacc>neo:pw");
        assertEquals("neo", Display2.getSetting("usr"));
        Emulator.receive("<setv>2.0");
        assertEquals("2.0", Display2.getSetting("ver"));
        Emulator.receive("<newproxy:x");
        assertEquals("<newproxy:x", Display2.getSetting("newproxy"));
        Emulator.receive("<setStarKey>3");
        assertEquals("3", Display2.getSetting("setStarKey"));
        Emulator.receive("<pisa>7");
        assertEquals(7, ProfileScreen.pisaValue);
        Emulator.receive("<id4login>abc");
        assertEquals("abc", Display2.loginExtra);
        Emulator.receive("<autoConn>a,b,c");
        assertEquals("c", Display2.mainScreen.autoConnect[2]);
        Emulator.receive("<note>提示一\u001d提示二");
        assertEquals(2, Display2.instance.loadingTips.size());
        Emulator.receive("<cid>k7");
        assertEquals("k7", Display2.clientId);
        Display2.mainScreen.widgets.removeAllElements();
        Emulator.receive("<setting1");
        assertEquals(1, Display2.connectionType);
        Emulator.receive("fmode21");
        assertTrue(Display2.modeEnabled[2]);
        Emulator.receive("<echo>hello");
        assertEquals("hello", Emulator.waitSent("hello"));
    }
}
