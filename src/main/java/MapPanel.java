/*
 * Holds the tile rows and player position parsed by load, which also makes this panel the front
 * widget of mainScreen in place of the previous map. applyMapCommand edits that state in place,
 * and paint centres the view on the player at 16 pixels per tile. Map switching is shared with
 * Display2 through switchingMap and pendingMapId: a change command sets them and adds
 * MapTransition(1), and only the load whose id matches clears them and swaps
 * MapTransition.instance for a MapTransition(0).
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The map: "<mp>ID,NAME,X,Y|ROW|ROW..." draws the rows of tiles ('#' wall, '~' water, others
 * ground) with the player at X,Y. "map pos X Y" moves the player, "map tile X Y C" changes a tile
 * and "map change ID" says that map ID is coming: the transition runs until its <mp> arrives.
 */
public final class MapPanel implements Element {
    boolean showGrid;
    int mapId;
    private String name;
    private int posX;
    private int posY;
    private String[] rows;

    final void load(String data) {
        String[] parts = Display2.split(data, "|");
        String[] head = Display2.split(parts[0], ",");
        // For "7,Town,2,1|#..|~.." the head gives id 7 and position 2,1, and the two remaining
        // parts become the rows.
        mapId = Integer.parseInt(head[0]);
        name = head[1];
        posX = Integer.parseInt(head[2]);
        posY = Integer.parseInt(head[3]);
        rows = new String[parts.length - 1];
        System.arraycopy(parts, 1, rows, 0, rows.length);
        MainScreen screen = Display2.mainScreen;
        // The previous map is removed before this one is inserted, so mainScreen holds one map
        // widget.
        screen.widgets.removeElement(screen.mapPanel);
        screen.mapPanel = this;
        screen.widgets.insertElementAt(this, 0);
        // A map with any other id leaves the transition running and the switch pending.
        if (Display2.switchingMap && mapId == Display2.pendingMapId) {
            Display2.switchingMap = false;
            Display2.pendingMapId = -1;
            screen.widgets.removeElement(MapTransition.instance);
            screen.widgets.addElement(new MapTransition(0));
        }
    }

    final byte applyMapCommand(String s) {
        String[] words = Display2.split(s, " ");
        // words[0] is the leading "map"; "map tile 3 5 #" sets column 3 of row 5 to '#', with x
        // before y.
        if (words[1].equals("pos")) {
            posX = Integer.parseInt(words[2]);
            posY = Integer.parseInt(words[3]);
        } else if (words[1].equals("tile")) {
            int y = Integer.parseInt(words[3]);
            StringBuffer row = new StringBuffer(rows[y]);
            row.setCharAt(Integer.parseInt(words[2]), words[4].charAt(0));
            rows[y] = row.toString();
        } else if (words[1].equals("change")) {
            Display2.switchingMap = true;
            Display2.pendingMapId = Integer.parseInt(words[2]);
            Display2.mainScreen.widgets.addElement(new MapTransition(1));
        }
        return 1;
    }

    // OK opens the menu that <pilot>menu: named; other keys pass on.
    public final int handleKey(int keyCode) {
        // Soft key -6 or fire sends the menu command only when one was set; otherwise the key is
        // returned unchanged for the next handler.
        if ((keyCode == -6 || Display2.keyAction(keyCode) == Canvas.FIRE) && Display2.mainScreen.menuKey != null) {
            Display2.sendCommand(Display2.mainScreen.menuKey);
            return -1000;
        }
        return keyCode;
    }

    public final int[] handlePointer(int[] point) {
        return point;
    }

    public final void paint(Graphics g) {
        // Centres the player's tile: a 176 pixel wide screen with posX 2 gives left 88-32-8=48, so
        // that tile spans 80 to 96 around 88.
        int left = Display2.screenWidth / 2 - posX * 16 - 8;
        int top = Display2.screenHeight / 2 - posY * 16 - 8;
        g.setClip(0, 0, Display2.screenWidth, Display2.screenHeight);
        for (int y = 0; y < rows.length; ++y) {
            for (int x = 0; x < rows[y].length(); ++x) {
                char tile = rows[y].charAt(x);
                g.setColor(tile == '#' ? 0x806040 : tile == '~' ? 0x2040c0 : 0x306020);
                g.fillRect(left + x * 16, top + y * 16, 16, 16);
                if (showGrid) {
                    g.setColor(0x000000);
                    g.drawRect(left + x * 16, top + y * 16, 16, 16);
                }
            }
        }
        g.setColor(0xffffff);
        // The player is a 10 pixel circle inset 3 pixels within its 16 pixel tile.
        g.fillArc(left + posX * 16 + 3, top + posY * 16 + 3, 10, 10, 0, 360);
        Display2.drawText(g, 2, 2, name, 0xffffff, Graphics.TOP | Graphics.LEFT);
    }

    public final byte status(Vector messages) {
        return 0;
    }
}
