/*
 * Runs the whole client on one canvas. A thread started by the constructor ticks about ten times a
 * second. Each tick it drains the key codes and the pointer press that the platform callbacks
 * recorded, passing each through mainScreen and then currentScreen. It then lets both screens
 * consume messageQueue and repaints. Server lines reach that queue from a reader thread opened by
 * startLogin, and outgoing commands go through sendCommand, which may instead queue a local
 * message or a stored page. Settings come from a bundled resource overlaid by a record store, and
 * are written back as key=value lines.
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;
import java.util.Stack;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import com.nokia.mid.ui.FullCanvas;

// The engine: the one canvas, its frame loop, the shared state, the drawing helpers and the
// connection to the game server.
public final class Display2 extends FullCanvas implements Runnable {
    /**
     * Set by the constructor; static helpers such as keyAction call getGameAction through it, so
     * it must exist before they run.
     */
    static Display2 instance;
    static MIDlet midlet;
    private static Display host;
    static Displayable shown;
    static Element currentScreen;
    static MainScreen mainScreen;
    /**
     * Filled by the server reader thread, by HttpTask and by sendCommand's local messages; the
     * frame loop hands it to the screens through status.
     */
    static Vector messageQueue = new Vector();
    /**
     * Markup of (g:) menus, kept ordered by level by bindKey; resetGame empties it.
     */
    static Stack menuStack = new Stack();
    static int frameCount;
    // ticks left to wait for the server, -1 = not waiting
    static int state = -1;
    static boolean quitRequested;
    static boolean busy;
    static boolean inputLocked;

    static int screenWidth;
    static int screenHeight;
    static int viewHeight;
    static Font font;
    static int fontHeight;
    static int fontWidth;
    static int lineHeight;
    /**
     * Starts equal to the width of one wide glyph of the medium system font.
     */
    static int cellUnit;
    /**
     * Refreshed every frame from the calendar, in the range 0 to 23.
     */
    static int hour;

    // pointer: the point held down, the point let go this frame, and for how many frames it is held
    static int[] pressedPointer;
    static int[] releasedPointer;
    static int holdTicks;
    /**
     * A press not yet handed to the screens; run takes and clears it, so each press reaches them
     * in one frame only, while pressedPointer stays set until release.
     */
    private static int[] newPress;
    /**
     * Key codes queued by the platform callbacks and drained in arrival order by run.
     */
    private static Vector keys = new Vector();
    static boolean leftPressed;
    static boolean rightPressed;
    static Object focusedWidget;

    static String cityId;
    static String clientId;
    static int clientHash;
    static String loginExtra;
    static boolean loginFlag;
    static String lastId;
    static int connectionType = 2;
    static int starMode;
    /**
     * Cells of the icons sheet drawn on the soft keys; -1 draws nothing because drawCell skips
     * negative indexes.
     */
    static int buttonIndexA = -1;
    static int buttonIndexB = -1;
    static boolean[] channelEnabled;
    static boolean[] modeEnabled = new boolean[4];
    static Image cachedImage;
    static String inputText;
    static int cursorIndex;
    static String pendingInput;
    static String pendingPrefix;
    static String selectedValue;
    static Vector placeholderValues = new Vector();
    static boolean switchingMap;
    static int pendingMapId = -1;
    static PageBox pageParent;
    static boolean menuOpen;

    /**
     * Cache for loadImage, keyed by the bare name; a failed load is not stored, so it is tried
     * again on the next call.
     */
    static Hashtable images = new Hashtable();
    /**
     * Pages that sendCommand serves locally for commands starting with character 28.
     */
    static Hashtable variables = new Hashtable();
    private static Hashtable settings = new Hashtable();
    private static Random randomSource = new Random();
    private static StreamConnection connection;
    private static OutputStream out;

    static String[] faceNames = { ":-D", ":-)", ":-(", ":-P", ":-O", ";-)", ":'(", ":-@", ":-$", ":-*", ":-|", ":-S", "8-)", "(y)", "(n)", "(h)", "(f)", "(z)" };
    static String[] iconNames = new String[48];
    static String[] smallIconNames = { "s0", "s1", "s2", "s3", "s4", "s5", "s6", "s7" };
    static String[] partNames = { "p0", "p1", "p2", "p3", "p4", "p5", "p6", "p7" };
    static String[] tabKeys = { "tab0", "tab1", "tab2", "tab3", "tab4", "tab5" };
    static String[] tabLabels = { "状态-状", "物品-物", "技能-技", "任务-任", "好友-友", "系统" };
    static String[] defaultKeyLabels = { "查看", "使用", "装备", "卸下", "丢弃", "出售", "交易", "赠送", "修理", "强化", "镶嵌", "拆分", "合成", "学习", "遗忘", "接受", "放弃", "完成" };

    Vector loadingTips = new Vector();
    String tokenSource;
    String tokenDelimiter;
    int tokenPos;

    static {
        // The first 18 names are the face strings and the rest are "i" plus the index, so
        // iconNames[20] is "i20"; entries 34 to 36 are then replaced.
        for (int i = 0; i < iconNames.length; ++i) {
            iconNames[i] = i < faceNames.length ? faceNames[i] : "i" + i;
        }
        iconNames[34] = "ok";
        iconNames[35] = "del";
        iconNames[36] = "info";
    }

    /**
     * Metrics and the font are set before the screens are built and settings are loaded before
     * them, and the frame thread starts last, so run finds currentScreen and mainScreen set.
     */
    Display2(MIDlet m, Display d) {
        instance = this;
        midlet = m;
        host = d;
        shown = this;
        screenWidth = getWidth();
        screenHeight = getHeight();
        viewHeight = screenHeight;
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        fontHeight = font.getHeight();
        fontWidth = font.charWidth('国');
        lineHeight = fontHeight + 2;
        cellUnit = fontWidth;
        loadSettings();
        mainScreen = new MainScreen();
        currentScreen = new LogonScreen();
        new Thread(this).start();
    }

    public void run() {
        while (!quitRequested) {
            long start = System.currentTimeMillis();
            ++frameCount;
            try {
                hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
                // Only positive counts are lowered, so -1 keeps meaning not waiting.
                if (state > 0) {
                    --state;
                }
                while (keys.size() > 0) {
                    int key = ((Integer) keys.elementAt(0)).intValue();
                    keys.removeElementAt(0);
                    // mainScreen sees each key first, and what it returns is what currentScreen
                    // receives.
                    currentScreen.handleKey(mainScreen.handleKey(key));
                }
                // Taken and cleared in one step so a press is delivered once; handlePointer still
                // runs every frame, with null when nothing new was pressed.
                int[] press = newPress;
                newPress = null;
                if (pressedPointer != null) {
                    // Counts frames while the pointer is held; pointerPressed resets it to 0.
                    ++holdTicks;
                }
                currentScreen.handlePointer(mainScreen.handlePointer(press));
                // Cleared after the handlers ran, so a release is visible for exactly one frame.
                releasedPointer = null;
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
            try {
                // currentScreen handles the queue first; mainScreen gets its turn only when that
                // result is not negative.
                if (currentScreen.status(messageQueue) >= 0) {
                    mainScreen.status(messageQueue);
                }
            } catch (RuntimeException e) {
                // a message that cannot be handled is dropped, so that the ones after it still are
                e.printStackTrace();
                if (messageQueue.size() > 0) {
                    messageQueue.removeElementAt(0);
                }
            }
            repaint();
            serviceRepaints();
            // Pads each frame to 100 ms with a floor of 10 ms: a 30 ms frame sleeps 70 ms, a 95 ms
            // frame sleeps 10 ms.
            long rest = 100 - (System.currentTimeMillis() - start);
            try {
                Thread.sleep(rest > 10 ? rest : 10);
            } catch (InterruptedException e) {
            }
        }
        // Reached only after quitRequested is set; the loop finishes its current frame first.
        midlet.notifyDestroyed();
    }

    /**
     * Clears the screen to black, then draws currentScreen beneath mainScreen so the latter ends
     * on top.
     */
    protected void paint(Graphics g) {
        g.setFont(font);
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        currentScreen.paint(g);
        mainScreen.paint(g);
    }

    /**
     * The left and right flags follow the last pressed key and stay set until any key is released;
     * the code itself is queued for the frame thread.
     */
    protected void keyPressed(int keyCode) {
        int action = keyAction(keyCode);
        leftPressed = action == LEFT;
        rightPressed = action == RIGHT;
        keys.addElement(new Integer(keyCode));
    }

    /**
     * Repeats are queued like presses but leave the left and right flags alone.
     */
    protected void keyRepeated(int keyCode) {
        keys.addElement(new Integer(keyCode));
    }

    protected void keyReleased(int keyCode) {
        leftPressed = false;
        rightPressed = false;
    }

    /**
     * The same array goes to both fields: newPress is consumed by the next frame, pressedPointer
     * stays until release.
     */
    protected void pointerPressed(int x, int y) {
        newPress = pressedPointer = new int[] { x, y };
        holdTicks = 0;
    }

    protected void pointerReleased(int x, int y) {
        releasedPointer = new int[] { x, y };
        pressedPointer = null;
    }

    // The game action of a key; the digits 2, 4, 5, 6 and 8 act as the arrows and fire.
    static int keyAction(int keyCode) {
        int action = 0;
        try {
            // Key codes the platform rejects count as no action instead of throwing.
            action = instance.getGameAction(keyCode);
        } catch (IllegalArgumentException e) {
        }
        if (action == 0 && keyCode >= '2' && keyCode <= '8') {
            // Used only when the platform gave no action: '4' is index 2, so LEFT; '3' is index 1,
            // so it stays 0, as do '5'…'7' odd entries other than those listed.
            action = new int[] { UP, 0, LEFT, FIRE, RIGHT, 0, DOWN }[keyCode - '2'];
        }
        return action;
    }

    static boolean hitTest(int[] p, int x, int y, int w, int h) {
        // Half-open rectangle: with x 0 and w 60 the columns 0 to 59 hit; a null point never hits.
        return p != null && p[0] >= x && p[0] < x + w && p[1] >= y && p[1] < y + h;
    }

    static boolean hitLeftSoftKey(int[] p) {
        // A 60 by 30 area in the lower left corner; hitRightSoftKey mirrors it at the right edge.
        return hitTest(p, 0, screenHeight - 30, 60, 30);
    }

    static boolean hitRightSoftKey(int[] p) {
        return hitTest(p, screenWidth - 60, screenHeight - 30, 60, 30);
    }

    static boolean isActive(Object element) {
        return focusedWidget == element;
    }

    static void show(Displayable d) {
        shown = d;
        host.setCurrent(d);
    }

    // ---- messages and the server ----

    static void sendCommand(String s) {
        // Empty commands are dropped, which also keeps charAt(0) below from throwing.
        if (s.length() == 0) {
            return;
        }
        // Character 27: the rest is queued as if the server had sent it, and nothing goes out.
        if (s.charAt(0) == 27) {
            messageQueue.addElement(s.substring(1));
        } else if (s.charAt(0) == 28) {
            String page = getStored(s.substring(1));
            if (page != null) {
                messageQueue.addElement(page);
            } else {
                sendLine(s.substring(1));
            }
        } else {
            sendLine(s);
        }
    }

    /**
     * Synchronized so lines from different threads do not interleave; does nothing while there is
     * no connection, and adds the newline terminator itself.
     */
    private static synchronized void sendLine(String s) {
        if (out == null) {
            return;
        }
        try {
            out.write((s + "\n").getBytes("UTF-8"));
            out.flush();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Raw bytes go to the server as one line, "data " and two hex digits a byte, so that the lines after them stay lines.
    static void sendData(byte[] data) {
        StringBuffer line = new StringBuffer("data ");
        for (int i = 0; i < data.length; ++i) {
            // Setting bit 256 forces three hex digits, so dropping the first keeps two with a
            // leading zero: byte 5 gives "105" then "05", byte -1 gives "1ff" then "ff".
            line.append(Integer.toHexString(data[i] & 255 | 256).substring(1));
        }
        sendLine(line.toString());
    }

    static void startLogin() {
        // Any previous connection is closed first, so at most one socket is held.
        closeConnection();
        try {
            final StreamConnection c = (StreamConnection) Connector.open("socket://" + getSetting("gameserver"));
            connection = c;
            out = c.openOutputStream();
            new Thread() {
                public void run() {
                    try {
                        // The reader uses the connection captured in c, so closing it on a later
                        // login ends this reader rather than reading the new one; carriage returns
                        // are dropped and lines end at newline.
                        InputStreamReader in = new InputStreamReader(c.openInputStream(), "UTF-8");
                        StringBuffer line = new StringBuffer();
                        int ch;
                        while ((ch = in.read()) >= 0) {
                            if (ch == '\n') {
                                messageQueue.addElement(line.toString());
                                line.setLength(0);
                            } else if (ch != '\r') {
                                line.append((char) ch);
                            }
                        }
                    } catch (Exception e) {
                    }
                }
            }.start();
            // Starts the server wait before the login line goes out.
            state = 60;
            // Fields are joined by single spaces in this order: user, password, city, line,
            // gender, extra, client id; a null field is written as "null" by string concatenation.
            sendLine("login " + getSetting("usr") + " " + getSetting("pwd") + " " + cityId + " " + LogonScreen.line + " " + LogonScreen.gender + " " + loginExtra + " " + clientId);
        } catch (Exception e) {
            e.printStackTrace();
            // On failure the wait is cancelled and an error line is queued for the screens just
            // like a server message.
            state = -1;
            messageQueue.addElement("<pmg>无法连接服务器");
        }
    }

    /**
     * Close errors are ignored; clearing out makes sendLine a no-op until the next login.
     */
    private static void closeConnection() {
        try {
            if (connection != null) {
                connection.close();
            }
        } catch (Exception e) {
        }
        connection = null;
        out = null;
    }

    // <login>: leave the game and log in again with the city just set
    static void resetGame() {
        // The popup flag and kept menus are reset before reconnecting, so the new session starts
        // without stale menus.
        mainScreen.popupShown = false;
        menuStack.removeAllElements();
        startLogin();
    }

    // A server line chosen from the list that needs no line choice: log in there.
    static void changeState() {
        cityId = selectedValue;
        startLogin();
    }

    // ---- settings and stored pages ----

    private static void loadSettings() {
        // The bundled file is read first and record 1 second, so stored values replace bundled
        // ones with the same key.
        readLines(readResource("/settings.txt"));
        try {
            RecordStore rs = RecordStore.openRecordStore("settings", true);
            if (rs.getNumRecords() > 0) {
                readLines(rs.getRecord(1));
            }
            rs.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void readLines(byte[] data) {
        try {
            // Lines without '=' or starting with it are skipped; values are trimmed but keys are
            // not, so "ver= 2 \r" gives key "ver" and value "2".
            String[] lines = split(new String(data, "UTF-8"), "\n");
            for (int i = 0; i < lines.length; ++i) {
                int eq = lines[i].indexOf('=');
                if (eq > 0) {
                    settings.put(lines[i].substring(0, eq), lines[i].substring(eq + 1).trim());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    static String getSetting(String key) {
        return (String) settings.get(key);
    }

    static void setSetting(String key, String value) {
        // A null value removes the key, so saveSettings never writes it.
        if (value == null) {
            settings.remove(key);
        } else {
            settings.put(key, value);
        }
    }

    static void saveSettings() {
        // Every setting is written, bundled ones included, as one record; newlines in values
        // become spaces so each entry stays one line for readLines.
        StringBuffer buf = new StringBuffer();
        for (Enumeration e = settings.keys(); e.hasMoreElements();) {
            String key = (String) e.nextElement();
            buf.append(key).append('=').append(((String) settings.get(key)).replace('\n', ' ')).append('\n');
        }
        try {
            byte[] data = buf.toString().getBytes("UTF-8");
            RecordStore rs = RecordStore.openRecordStore("settings", true);
            if (rs.getNumRecords() > 0) {
                rs.setRecord(1, data, 0, data.length);
            } else {
                rs.addRecord(data, 0, data.length);
            }
            rs.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    static void saveSetting(String key, String value) {
        setSetting(key, value);
        saveSettings();
    }

    static String getStored(String key) {
        return (String) variables.get(key);
    }

    static void putStored(String key, String value) {
        variables.put(key, value);
    }

    // The label a server set for the key letter of a marked menu entry.
    static String getKeyLabel(String key) {
        return getSetting("key" + key);
    }

    static String getVersion(String name) {
        return getSetting("ver");
    }

    // A (g:) menu takes the place of the kept menus of its level and deeper, so that pickByLetter can go back to it.
    static void bindKey(String markup, char level) {
        while (!menuStack.empty()) {
            String kept = (String) menuStack.peek();
            // The level is the character after "(g:" in a kept menu; entries at the new level or
            // deeper are popped, so with levels 1 and 2 kept, binding level 2 pops the 2 and keeps
            // the 1.
            if (kept.charAt(kept.indexOf("(g:") + 3) < level) {
                break;
            }
            menuStack.pop();
        }
        menuStack.push(markup);
    }

    static String channelSummary() {
        String[] names = mainScreen.channelMenu.channelNames;
        // Each entry's command starts with character 27, so choosing it is queued locally by
        // sendCommand: channel 0 on gives "chl02", off gives "chl01".
        StringBuffer buf = new StringBuffer("<menu(nonum)>频道设置");
        for (int i = 0; names != null && i < names.length; ++i) {
            // A null flag array counts every channel as off.
            boolean on = channelEnabled != null && channelEnabled[i];
            buf.append("|[\u001bchl").append(i).append(on ? '2' : '1').append(']').append(names[i]).append(on ? ":开" : ":关");
        }
        return buf.toString();
    }

    static void saveChannels() {
        saveSetting("channels", flagString(channelEnabled));
    }

    static String modeSummary() {
        // Same form as channelSummary, with "fmode", the index and '2' or '1' for each of the four
        // mode flags.
        StringBuffer buf = new StringBuffer("<menu(nonum)>模式设置");
        for (int i = 0; i < modeEnabled.length; ++i) {
            buf.append("|[\u001bfmode").append(i).append(modeEnabled[i] ? '2' : '1').append("]模式").append(i).append(modeEnabled[i] ? ":开" : ":关");
        }
        return buf.toString();
    }

    static void saveModes() {
        saveSetting("fmode", flagString(modeEnabled));
    }

    private static String flagString(boolean[] flags) {
        // One '1' or '0' per flag, so {true, false, true} gives "101"; a null array gives an empty
        // string.
        StringBuffer buf = new StringBuffer();
        for (int i = 0; flags != null && i < flags.length; ++i) {
            buf.append(flags[i] ? '1' : '0');
        }
        return buf.toString();
    }

    // ---- resources ----

    static byte[] readResource(String name) {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        try {
            InputStream in = Display2.class.getResourceAsStream(name);
            int b;
            // A missing resource yields an empty array because the loop never starts; on a read
            // error the bytes read so far are returned.
            while (in != null && (b = in.read()) >= 0) {
                buf.write(b);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return buf.toByteArray();
    }

    // The help resource stays as it is: nothing here decodes it.
    static void decodeBytes(byte[] data, byte key) {
    }

    static Image loadImage(String name) {
        Image image = (Image) images.get(name);
        if (image == null) {
            try {
                // Names map to "/images/NAME.png"; on failure null is returned and nothing is
                // cached.
                image = Image.createImage("/images/" + name + ".png");
                images.put(name, image);
            } catch (Exception e) {
            }
        }
        return image;
    }

    // ---- tokenizer and helpers ----

    void tokenize(String source, int start, String delimiter) {
        tokenSource = source;
        tokenPos = start;
        tokenDelimiter = delimiter;
    }

    // Returns the text up to the next delimiter; the next token starts after its first character.
    String nextToken() {
        if (tokenSource == null || tokenPos >= tokenSource.length()) {
            return null;
        }
        // With source "a,,b" and delimiter ",", successive calls give "a", "", "b", then null once
        // tokenPos passes the end.
        int end = tokenSource.indexOf(tokenDelimiter, tokenPos);
        if (end < 0) {
            end = tokenSource.length();
        }
        String token = tokenSource.substring(tokenPos, end);
        tokenPos = end + 1;
        return token;
    }

    static String[] split(String s, String delimiter) {
        // Always returns at least one element: split("a|b|", "|") gives "a", "b" and "", and an
        // empty string gives one empty element; the delimiter must not be empty.
        Vector parts = new Vector();
        int from = 0;
        int end;
        while ((end = s.indexOf(delimiter, from)) >= 0) {
            parts.addElement(s.substring(from, end));
            from = end + delimiter.length();
        }
        parts.addElement(s.substring(from));
        String[] result = new String[parts.size()];
        parts.copyInto(result);
        return result;
    }

    // A number from min up to, not including, max.
    static int random(int min, int max) {
        // For random(3, 7) the remainder of nextInt by 4 lies in -3..3, its absolute value in
        // 0..3, so the result is 3 to 6; when max is not above min, min is returned.
        return max > min ? min + Math.abs(randomSource.nextInt() % (max - min)) : min;
    }

    // ---- drawing ----

    void drawPanel(Graphics g, int x, int y, int w, int h) {
        // Resets the clip first, then fills brown and draws a pale border inside the w by h area.
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(0x583d1f);
        g.fillRect(x, y, w, h);
        g.setColor(0xfefa99);
        g.drawRect(x, y, w - 1, h - 1);
    }

    void drawNamedImage(Graphics g, String name, int x, int y, int w, int h) {
        Image image = loadImage(name);
        if (image == null) {
            return;
        }
        g.setClip(x, y, w, h);
        // Tiles the image over the area, clipped to it; the clip returns to the full screen
        // afterwards, and a missing image draws nothing.
        for (int top = y; top < y + h; top += image.getHeight()) {
            for (int left = x; left < x + w; left += image.getWidth()) {
                g.drawImage(image, left, top, Graphics.TOP | Graphics.LEFT);
            }
        }
        g.setClip(0, 0, screenWidth, screenHeight);
    }

    private void drawCell(Graphics g, String sheet, int x, int y, int index, int w, int h) {
        Image image = loadImage(sheet);
        // The sheet is a horizontal strip of w-wide cells; index 3 with w 16 draws the image at
        // x-48 so its columns 48 to 63 show. Negative or out-of-strip indexes draw nothing.
        if (image != null && index >= 0 && index * w < image.getWidth()) {
            g.setClip(x, y, w, h);
            g.drawImage(image, x - index * w, y, Graphics.TOP | Graphics.LEFT);
        }
        g.setClip(0, 0, screenWidth, screenHeight);
    }

    void drawIcon(Graphics g, int x, int y, int index, boolean flag) {
        drawCell(g, "icons", x, y, index, 16, 16);
    }

    // A cell of a sprite named by the caller (FlyingText).
    void drawIcon(Graphics g, int x, int y, String name, byte index, int tick) {
        AnimatedEmoticon sprite = SpriteFactory.getEmoticon(name);
        if (sprite != null) {
            sprite.drawIcon(g, x, y, index, false);
        }
    }

    void drawSmallIcon(Graphics g, int x, int y, int index) {
        drawCell(g, "icons", x, y, index, 10, 10);
    }

    void drawPart(Graphics g, int x, int y, int index, int clipX, int clipWidth) {
        drawCell(g, "icons", x, y, index, 20, 20);
    }

    void drawDigit(Graphics g, int x, int y, int digit) {
        // Digit cells are 7 by 9 pixels in the "digits" sheet, indexed by the digit value.
        drawCell(g, "digits", x, y, digit, 7, 9);
    }

    // A number in digit cells, each cell followed by gap pixels.
    void drawLabel(Graphics g, int x, int y, String text, int gap, int scale) {
        for (int i = 0; i < text.length(); ++i) {
            // Each character picks the cell of its digit value; "42" with gap 1 draws cells at x
            // and x+8.
            drawDigit(g, x + i * (7 + gap), y, text.charAt(i) - '0');
        }
    }

    // dir: 0 the mark beside a left/right choice, 2 up, 3 down
    void drawArrow(Graphics g, int x, int y, int dir) {
        drawCell(g, "arrows", x, y, dir, 8, 8);
    }

    void drawSoftKeys(Graphics g, String left, String right, boolean pressed) {
        // Each panel is fontHeight+4 high and the text width plus 26 wide, holding a 16 pixel icon
        // at +3 and the label at +21; a null label leaves that side empty.
        int h = fontHeight + 4;
        if (left != null) {
            drawPanel(g, 0, screenHeight - h, font.stringWidth(left) + 26, h);
            drawIcon(g, 3, screenHeight - h + 2, buttonIndexA, false);
            drawText(g, 21, screenHeight - h + 2, left, 0xffffff, Graphics.TOP | Graphics.LEFT);
        }
        if (right != null) {
            int w = font.stringWidth(right) + 26;
            drawPanel(g, screenWidth - w, screenHeight - h, w, h);
            drawIcon(g, screenWidth - w + 3, screenHeight - h + 2, buttonIndexB, false);
            drawText(g, screenWidth - w + 21, screenHeight - h + 2, right, 0xffffff, Graphics.TOP | Graphics.LEFT);
        }
    }

    static void drawText(Graphics g, int x, int y, String s, int color, int anchor) {
        // A black copy one pixel down and right is drawn first as a shadow, then the text in its
        // colour.
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(0);
        g.drawString(s, x + 1, y + 1, anchor);
        g.setColor(color);
        g.drawString(s, x, y, anchor);
    }

    // Draws the animation of a {.name} in rich text and returns its width.
    static int drawAnimation(Graphics g, int x, int y, String name, int clipX, int clipWidth, boolean visible, int width) {
        AnimatedEmoticon sprite = SpriteFactory.getEmoticon(name);
        if (sprite == null) {
            // An unknown sprite still reserves the caller's width, or 32 pixels when none is
            // given.
            return width > 0 ? width : 32;
        }
        if (visible) {
            // The sprite is drawn 24 pixels below y and advances with frameCount, one step per
            // frame.
            sprite.drawScrolling(g, x, y + 24, 0, frameCount, clipX, clipWidth);
            g.setClip(0, 0, screenWidth, screenHeight);
        }
        return width > 0 ? width : sprite.frameWidth;
    }
}
