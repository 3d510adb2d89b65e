/*
 * Shows a full-screen box with a title and a list of prizes. It removes itself from
 * mainScreen.widgets when a soft key or fire is pressed or a soft-key area is tapped, and it
 * swallows every key.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

// <lucky>: a title and its prizes over a background; either soft key closes it.
public final class LuckyBox implements Element {
    String backgroundImage;
    RichText title;
    Vector items = new Vector();

    public final int handleKey(int keyCode) {
        if (keyCode == -6 || keyCode == -7 || Display2.keyAction(keyCode) == Canvas.FIRE) {
            Display2.mainScreen.widgets.removeElement(this);
        }
        // -1000 is returned for every key, whether or not the box closed.
        return -1000;
    }

    public final int[] handlePointer(int[] point) {
        if (Display2.hitLeftSoftKey(point) || Display2.hitRightSoftKey(point)) {
            // A tap on either soft-key area is turned into key -7 so it closes the same way.
            handleKey(-7);
        }
        return null;
    }

    public final void paint(Graphics g) {
        if (backgroundImage != null) {
            Display2.instance.drawNamedImage(g, backgroundImage, 0, 0, Display2.screenWidth, Display2.screenHeight);
        }
        title.drawText(g, 0xffffff, 10, 10, false);
        // Prizes stack below the title, each moving y down by its own line height; the panel
        // leaves 30 pixels at the bottom for the soft keys.
        int y = 15 + title.lineHeight;
        Display2.instance.drawPanel(g, 5, y, Display2.screenWidth - 10, Display2.screenHeight - y - 30);
        for (int i = 0; i < items.size(); ++i) {
            RichText prize = (RichText) items.elementAt(i);
            prize.drawText(g, 0xffffff, 10, y + 2, false);
            y += prize.lineHeight;
        }
        Display2.instance.drawSoftKeys(g, "确定", "返回", false);
    }

    public final byte status(Vector messages) {
        return 0;
    }
}
