/*
 * Shows a block of markup text as a closable panel. fill parses the header and lays out the body
 * in a MenuScreen with two buttons, and load also makes this page the current page parent. Closing
 * removes the page from the main screen's widgets and hands that role back to the page that opened
 * it.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

// <page(x:COMMAND)>text: a page of text; the left soft key sends its command, either soft key closes it.
public class PageBox implements Element {
    private final PageBox parent;
    private final MenuScreen box = new MenuScreen(MenuScreen.MODE_PANEL);

    PageBox(PageBox parent) {
        this.parent = parent;
    }

    final void load(String s) {
        fill(s);
        Display2.pageParent = this;
    }

    final void fill(String s) {
        // For "<page(x:buy)>hi", end is 12, the '>' after ')', so the text is "hi". With no ")>",
        // indexOf gives -1, end becomes 0 and the first '>' is used instead.
        int end = s.indexOf(")>") + 1;
        if (end == 0) {
            end = s.indexOf('>');
        }
        int command = s.indexOf("(x:");
        // Only an "(x:" inside the header counts, so one in the body text is ignored.
        if (command >= 0 && command < end) {
            box.keyPrefix = s.substring(command + 3, s.indexOf(')', command));
        }
        box.x = 10;
        box.width = Display2.screenWidth - 20;
        box.scrollY = 10;
        box.viewportBottom = Display2.screenHeight - Display2.lineHeight - 9;
        box.appendItems(s.substring(end + 1), '0', box.width);
        box.menuEntries = MainScreen.splitButtonLabels("[]{ok}确定", "[]{del}返回");
    }

    public final int handleKey(int keyCode) {
        // -6 and -7 are the codes handlePointer sends for the left and right soft keys; the right
        // one never reaches the box.
        if (keyCode != -7) {
            box.handleKey(keyCode);
        }
        if (keyCode == -6 || keyCode == -7) {
            Display2.mainScreen.widgets.removeElement(this);
            // The parent is restored only if this page still holds the role, so closing an older
            // page leaves a newer one in place.
            if (Display2.pageParent == this) {
                Display2.pageParent = parent;
            }
        }
        return -1000;
    }

    public final int[] handlePointer(int[] point) {
        if (Display2.hitLeftSoftKey(point)) {
            handleKey(-6);
        } else if (Display2.hitRightSoftKey(point)) {
            handleKey(-7);
        }
        return null;
    }

    public final void paint(Graphics g) {
        box.paint(g);
    }

    public final byte status(Vector messages) {
        return 0;
    }
}
