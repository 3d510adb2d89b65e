import java.util.Vector;

// Instant messages: the lines received from other players and the page that shows them.
public final class ImAccount {
    String imName;
    // 0 = not shown, 2 = the page is shown
    int imState;
    boolean imOpen;
    int unreadCount;
    private Vector lines = new Vector();
    private MenuScreen page;

    void clear() {
        unreadCount = 0;
    }

    void open() {
        close();
        imState = 2;
        page = new MenuScreen(MenuScreen.MODE_CHAT);
        page.x = 5;
        page.width = Display2.screenWidth - 10;
        page.scrollY = 5;
        page.viewportBottom = Display2.screenHeight - 26;
        page.backgroundImage = "tou7";
        for (int i = 0; i < lines.size(); ++i) {
            page.appendItems((String) lines.elementAt(i), '9', page.width);
        }
        Display2.mainScreen.widgets.addElement(page);
    }

    void close() {
        if (page != null) {
            Display2.mainScreen.widgets.removeElement(page);
            page = null;
        }
    }

    // <im(im:NAME)>text is a message from NAME; <imAcc NAME look> shows them.
    byte handleIm(String s) {
        if (s.startsWith("<imAcc ")) {
            open();
        } else {
            parseLine(s, true);
        }
        return 1;
    }

    // Keeps the text of a line carrying (im:NAME); unread counts it as waiting.
    void parseLine(String s, boolean unread) {
        int start = s.indexOf("(im:");
        if (start < 0) {
            return;
        }
        imName = s.substring(start + 4, s.indexOf(')', start));
        lines.addElement(imName + "：" + s.substring(s.indexOf('>', start) + 1));
        if (unread && !imOpen) {
            ++unreadCount;
        }
    }
}
