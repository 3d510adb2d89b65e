/*
 * Turns text commands from a message queue into screen state and overlay widgets, and paints the
 * in-game overlay: chat bubbles, a sliding ticker line, a title with an optional countdown, an
 * unread-IM icon and a wait indicator. status walks a queue and hands each string to
 * processCommand, which branches on the string's prefix. Many branches build a MenuScreen,
 * LuckyBox, CellMenu, PageBox or similar Element and push it onto widgets. The last widget in that
 * stack receives keys and pointer events, and paint draws only the top two. Most commands start
 * with a "<tag(option)(option)>" header followed by a body, and findMessageEnd locates the end of
 * that header. Shared state lives in static fields of Display2, such as state, busy, messageQueue,
 * settings and stored values.
 */
import java.io.IOException;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Item;
import javax.microedition.media.Manager;
import javax.microedition.media.control.VideoControl;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * Implements Element, so handleKey returns -1000 for a consumed key, and handlePointer returns
 * null once a widget has taken the event.
 */
public final class MainScreen implements Element {
    
    /**
     * True while the bottom chat-bubble band has lines to show. handleChannelMessage sets it, and
     * paint clears it once the buffer is empty.
     */
    private boolean bubbleActive;
    
    /**
     * Set by addPromptBox after it pushes a prompt. While it stays true, later "<pmg" prompts
     * return 0 and so remain queued. The "<ua>finish" branch resets it when the user is not logged
     * in.
     */
    boolean popupShown;
    /**
     * Page cycle driven by the '#' key. 0 is the plain game view, 1 shows channelMenu as a widget,
     * and 2 opens the IM account view.
     */
    byte pageMode;
    
    /**
     * Holds the three comma-separated tokens from "<autoConn>", or null when that message is
     * shorter than 12 characters.
     */
    String[] autoConnect;
    /**
     * Seconds shown after the title. paint decreases it once every ten frames while it is
     * positive.
     */
    int countdown;
    ChannelPage channelMenu;
    /**
     * Lines for the bottom bubble band. Its count field is the y coordinate where the band starts,
     * so screenHeight means the band is empty.
     */
    private ChatBuffer bubbles;
    /**
     * A single MenuScreen reused by every "<qmsg" message, so new text is appended to the existing
     * box rather than replacing it.
     */
    private MenuScreen messageBox;
    ImAccount imAccount;
    SellPage sellDialog;
    /**
     * Frame counter for the bubble band. The first oldest line is dropped at 30 frames. After that
     * the counter is set back to 31 once it passes 39, so one line is dropped every nine frames.
     */
    private int bubbleTimer;
    /**
     * Stack of overlay Elements. Only the last element gets input, and paint draws only the last
     * two.
     */
    Vector widgets;
    /**
     * Pending ticker lines waiting to be shown. addScrollLine caps this queue at ten.
     */
    Vector scrollLines;
    /**
     * The ticker line now on screen, or null when no line is showing.
     */
    RichText currentScroll;
    /**
     * Despite its name, this is the vertical position of the ticker band. It starts at minus the
     * line height and slides down to zero.
     */
    private int scrollX;
    /**
     * Phase counter for the ticker. Values 0 to 12 count the hold frames, -1 means the text is
     * scrolling sideways, and -10 down to -20 counts the final hold before the line is dropped.
     */
    private int scrollY;
    /**
     * Horizontal offset of the ticker text. It moves 8 pixels left per frame while the text is
     * wider than the screen.
     */
    private int scrollPhase;
    /**
     * Set once "<log_suc" arrives. The unread-IM icon and the '#' shortcut into IM both require
     * it.
     */
    boolean loggedIn;
    /**
     * Frames left on the wait indicator, ten per displayed second. -1 hides the indicator.
     */
    private int waitCountdown;
    /**
     * RGB colour of the title, taken from a "0x" suffix in "<title". 16777215 is 0xFFFFFF, which
     * is white.
     */
    private int titleColor;
    /**
     * When this panel is non-null, '*' toggles its grid and "map " commands go to it. The
     * "<pilot>delete" command clears it.
     */
    MapPanel mapPanel;
    String menuKey;
    String title;

    /**
     * The starting values give a hidden wait indicator, no auto-connect data, a white title
     * colour, and an IM account cleared before first use.
     */
    public MainScreen() {
        this.autoConnect = null;
        this.waitCountdown = -1;
        this.widgets = new Vector();
        this.channelMenu = new ChannelPage();
        this.bubbles = new ChatBuffer();
        this.messageBox = new MenuScreen(7);
        this.scrollLines = new Vector();
        (this.imAccount = new ImAccount()).clear();
        this.titleColor = 16777215;
    }
    
    /**
     * Handles '*' (42) and '#' (35) here and forwards any other key to the topmost widget. It
     * returns -1000 when the key was consumed. Otherwise it returns the key, possibly as remapped
     * by the widget.
     */
    public final int handleKey(int key) {
        // With a map panel open, '*' toggles the grid. Otherwise it cycles Display2.starMode,
        // except on LogonScreen, where the key is returned unconsumed and never reaches the
        // widgets.
        if (key == 42) {
            if (this.mapPanel != null) {
                this.mapPanel.showGrid = !this.mapPanel.showGrid;
                return -1000;
            }
            if (!(Display2.currentScreen instanceof LogonScreen)) {
                // The setStarKey setting, stored by "<setStarKey>", gives the number of star
                // modes. With the default of 2, starMode flips between 0 and 2 and skips 1. With 3
                // it steps 0, 1, 2 and back to 0.
                int modeCount = 2;
                final String setting;
                if ((setting = Display2.getSetting("setStarKey")) != null) {
                    modeCount = Integer.parseInt(setting);
                }
                if (modeCount == 2) {
                    if (Display2.starMode > 0) {
                        Display2.starMode = 0;
                    }
                    else {
                        Display2.starMode = 2;
                    }
                }
                else if (++Display2.starMode >= modeCount) {
                    Display2.starMode = 0;
                }
                return -1000;
            }
        }
        else {
            if (key == 35) {
                // While Display2.inputLocked is set, '#' is still consumed but changes nothing.
                if (!Display2.inputLocked) {
                    // Unread IM messages take priority: from the plain view with an idle IM state,
                    // '#' opens the IM view and queues a "look" command for the current IM name
                    // onto Display2.messageQueue.
                    if (this.imAccount.unreadCount > 0 && this.loggedIn && this.pageMode == 0 && this.imAccount.imState == 0) {
                        this.imAccount.imOpen = true;
                        this.imAccount.clear();
                        Display2.messageQueue.addElement(new StringBuffer().append("<imAcc ").append(this.imAccount.imName).append(" look").toString());
                    }
                    else if (this.imAccount.imState == 2) {
                        this.pageMode = 0;
                        this.imAccount.imState = 0;
                        this.imAccount.close();
                        this.imAccount.imOpen = false;
                    }
                    else {
                        // Cycles pageMode 0, 1, 2, 0. Leaving page 1 removes the channel page
                        // widget, and leaving page 2 closes the IM view.
                        this.pageMode++;
                        if (this.pageMode > 2) {
                            this.pageMode = 0;
                        }
                        if (this.pageMode != 1) {
                            this.widgets.removeElement(this.channelMenu);
                        }
                        if (this.pageMode != 2) {
                            this.imAccount.close();
                        }
                        // Entering page 1 selects the newest id in the current tab and scrolls so
                        // the newest lines fill the list.
                        if (this.pageMode == 1) {
                            this.channelMenu.selectedIds[ChannelPage.selectedTab] = this.channelMenu.maxIds[ChannelPage.selectedTab] - 1;
                            if (ChannelPage.selectedTab == 0) {
                                this.channelMenu.lastVisible = this.channelMenu.allLines.size();
                            }
                            else {
                                this.channelMenu.lastVisible = this.channelMenu.channelLines[ChannelPage.selectedTab].size();
                            }
                            // The number of visible rows is the list height divided by the line
                            // height, with a floor of 20. For example, screenHeight 208, listTop
                            // 28 and lineHeight 16 give (208-20-28)/20 = 8 rows, so 30 lines
                            // produce offset 22. A negative result is clamped to 0 just below.
                            this.channelMenu.scrollOffsets[ChannelPage.selectedTab] = this.channelMenu.lastVisible - (Display2.screenHeight - 20 - this.channelMenu.listTop) / ((Display2.lineHeight < 20) ? 20 : Display2.lineHeight);
                            this.widgets.addElement(this.channelMenu);
                            if (this.channelMenu.scrollOffsets[ChannelPage.selectedTab] < 0) {
                                this.channelMenu.scrollOffsets[ChannelPage.selectedTab] = 0;
                            }
                            if (this.channelMenu.scrollStart < 0) {
                                this.channelMenu.scrollStart = 0;
                            }
                            // Bubbles are cleared because the channel page now lists the same
                            // messages.
                            this.bubbles.messages.removeAllElements();
                        }
                        if (this.pageMode == 2) {
                            this.imAccount.open();
                        }
                        this.imAccount.imOpen = false;
                    }
                }
                return -1000;
            }
            // Any other key goes to the topmost widget. A -1000 from that widget is passed on as
            // consumed, and any other value replaces key.
            if (this.widgets.size() > 0) {
                if ((key = ((Element)this.widgets.lastElement()).handleKey(key)) == -1000) {
                    return -1000;
                }
            }
        }
        return key;
    }
    
    /**
     * Pointer events arrive as an int array. A null result tells the caller a widget has taken the
     * event.
     */
    public final int[] handlePointer(final int[] array) {
        // On page 1, a hit on the area that Display2.hitTest checks with these bounds is turned
        // into key code 55, the '7' key.
        if (array != null && this.pageMode == 1 && Display2.hitTest(array, 0, Display2.screenHeight + 30, 40, 30)) {
            this.handleKey(55);
        }
        if (this.widgets.size() > 0) {
            ((Element)this.widgets.lastElement()).handlePointer(array);
            return null;
        }
        return array;
    }
    
    /**
     * Draws in a fixed order so later layers cover earlier ones: bubble band, the top two widgets,
     * ticker, then title and IM icon (only when no widget is open), and finally the wait
     * indicator.
     */
    public final void paint(final Graphics graphics) {
        if (this.bubbleActive && this.bubbles.messages.size() > 0) {
            // Drops the oldest bubble line on the timed frames. It then recomputes the band top
            // from the first three lines, so the band never shows more than three. For example,
            // three lines of 16 pixels on a 208-pixel screen put the band top at 160.
            if (this.bubbleTimer == 30 || this.bubbleTimer > 39) {
                if (this.bubbleTimer > 39) {
                    this.bubbleTimer = 31;
                }
                this.bubbles.messages.removeElementAt(0);
                int lineHeight = 0;
                for (int i = 0; i < ((this.bubbles.messages.size() > 3) ? 3 : this.bubbles.messages.size()); ++i) {
                    lineHeight += ((RichText)this.bubbles.messages.elementAt(i)).lineHeight;
                }
                this.bubbles.count = Display2.screenHeight - lineHeight;
            }
            if (this.bubbles.messages.size() == 0) {
                this.bubbleTimer = 0;
                this.bubbleActive = false;
            }
            else {
                final ChatBuffer chatBuffer = this.bubbles;
                // Fills the band background with the "tou5" image from the band top to the bottom
                // of the screen.
                Display2.instance.drawNamedImage(graphics, "tou5", 0, chatBuffer.count, Display2.screenWidth, Display2.screenHeight - chatBuffer.count);
                int offset = 0;
                int i = 0;
                graphics.setClip(0, 0, Display2.screenWidth, Display2.screenHeight);
                // Each step advances by the height of the line just drawn and stops once the band
                // height is filled or the lines run out.
                for (; offset < Display2.screenHeight - chatBuffer.count && i < chatBuffer.messages.size(); ++i, offset += chatBuffer.currentLine.lineHeight) {
                    chatBuffer.currentLine = (RichText)chatBuffer.messages.elementAt(i);
                    chatBuffer.currentLine.drawText(graphics, 0, 0, chatBuffer.count + offset, false);
                }
            }
            ++this.bubbleTimer;
        }
        if (this.widgets.size() > 0) {
            int size = this.widgets.size();
            for (int i = 0; i < this.widgets.size(); ++i) {
                // Only the topmost two widgets are painted. If painting a widget removes it from
                // the stack, i is stepped back so the widget that shifted into its slot is still
                // painted in this frame.
                if (i >= this.widgets.size() - 2) {
                    ((Element)this.widgets.elementAt(i)).paint(graphics);
                    if (size > this.widgets.size()) {
                        --i;
                        size = this.widgets.size();
                    }
                }
            }
        }
        // When no ticker line is showing, the next queued line starts above the screen at minus
        // its own height, with the text at offset 0.
        if (this.scrollLines.size() > 0 && this.currentScroll == null) {
            this.currentScroll = (RichText) this.scrollLines.elementAt(0);
            this.scrollLines.removeElementAt(0);
            this.scrollY = 0;
            this.scrollX = -this.currentScroll.lineHeight;
            this.scrollPhase = 0;
        }
        if (this.currentScroll != null) {
            // The band slides down 2 pixels per frame until it reaches y = 0. scrollY then counts
            // up, and after 13 held frames it switches to -1 to start the sideways scroll.
            if (this.scrollX < 0) {
                this.scrollX += 2;
            }
            else if (this.scrollY >= 0 && ++this.scrollY > 12) {
                this.scrollY = -1;
            }
            // A line that already fits the screen jumps straight to -20 and is dropped in this
            // same frame. A wider line moves 8 pixels left per frame. For example, width 300 on a
            // 176-pixel screen takes 16 steps to reach offset -128.
            if (this.scrollY == -1) {
                if (this.scrollPhase + this.currentScroll.textWidth > Display2.screenWidth) {
                    this.scrollPhase -= 8;
                }
                else {
                    this.scrollY = -20;
                }
            }
            Display2.instance.drawNamedImage(graphics, "tou5", 0, this.scrollX, Display2.screenWidth, this.currentScroll.lineHeight);
            // The text is drawn in white at the horizontal offset scrollPhase, on the band's
            // current y.
            this.currentScroll.drawText(graphics, 16777215, this.scrollPhase, this.scrollX, false);
            // In the final phase, scrollY counts down one per frame from -10. The line is cleared
            // once it passes -20, which gives about 11 held frames after a long line finishes
            // scrolling.
            if (this.scrollY <= -10) {
                if (--this.scrollY < -20) {
                    this.currentScroll = null;
                }
            }
            else if (this.scrollY < 0 && this.scrollPhase + this.currentScroll.textWidth <= Display2.screenWidth) {
                this.scrollY = -10;
            }
        }
        if (this.widgets.size() == 0) {
            // The title sits just below the ticker band when one is showing. Each text is drawn
            // twice, first in black offset by one pixel as a shadow, then in its colour. Anchor 20
            // is Graphics.TOP | Graphics.LEFT.
            final int top = (this.currentScroll != null) ? this.currentScroll.lineHeight : 0;
            if (this.title != null) {
                if (this.countdown > 0) {
                    Display2.drawText(graphics, 1, top + 1, new StringBuffer().append(this.title).append("   倒计时：").append(this.countdown).append("秒").toString(), 0, 20);
                    Display2.drawText(graphics, 0, top, new StringBuffer().append(this.title).append("   倒计时：").append(this.countdown).append("秒").toString(), this.titleColor, 20);
                    // The countdown drops one second every ten frames, which assumes paint runs
                    // about ten times a second.
                    if (Display2.frameCount % 10 == 0) {
                        --this.countdown;
                    }
                }
                else {
                    Display2.drawText(graphics, 1, top + 1, this.title, 0, 20);
                    Display2.drawText(graphics, 0, top, this.title, this.titleColor, 20);
                }
            }
            graphics.setClip(0, 0, Display2.screenWidth, Display2.screenHeight);
            if (this.imAccount.unreadCount > 0 && this.loggedIn) {
                // The unread-IM icon blinks by alternating between icons 23 and 42 every four
                // frames.
                if (Display2.frameCount % 8 > 3) {
                    Display2.instance.drawIcon(graphics, Display2.screenWidth - 20, top, 23, false);
                }
                else {
                    Display2.instance.drawIcon(graphics, Display2.screenWidth - 20, top, 42, false);
                }
            }
        }
        if (this.waitCountdown >= 0) {
            // The indicator swings over a 60-frame cycle. Frames 0 to 30 move it right from
            // screenWidth-124 to screenWidth-64, and frames 31 to 59 move it back left to
            // screenWidth-122. bounce adds a vertical wobble from -3 to 2 pixels.
            final int iconX = (Display2.frameCount % 60 - 30 > 0) ? (Display2.screenWidth - 64 - ((Display2.frameCount % 60 - 30) << 1)) : (Display2.screenWidth - 64 - 60 + (Display2.frameCount % 60 << 1));
            final int bounce = Display2.frameCount % 6 - 3;
            graphics.setClip(0, 0, Display2.screenWidth, Display2.screenHeight);
            graphics.drawImage(Display2.loadImage("deplugin"), iconX, bounce + 30, 20);
            final int seconds;
            final int minutes;
            // waitCountdown is in frames, so dividing by 10 gives seconds. For example, 925 gives
            // 92 seconds, drawn as minutes "1" and seconds "32". The minutes label appears only
            // when it is above zero.
            if ((minutes = (seconds = this.waitCountdown / 10) / 60) > 0) {
                Display2.instance.drawLabel(graphics, iconX - 1, bounce + 70, new StringBuffer().append("").append(minutes).toString(), 2, 2);
            }
            Display2.instance.drawLabel(graphics, iconX + 31, bounce + 70, new StringBuffer().append("").append(seconds % 60).toString(), 2, 2);
            --this.waitCountdown;
        }
    }
    
    /**
     * Processes a command queue in place. Array entries are skipped and stay queued. A result of 0
     * also leaves the message queued for a later pass, for example a "<pmg" while a prompt is
     * open. A non-zero result removes the message and re-examines the same index. A negative
     * result stops the pass and is returned to the caller.
     */
    public final byte status(Vector vector) {
        int i = 0;
        while (i < vector.size()) {
            final Object message = vector.elementAt(i);
            byte result = 0;
            if (!message.getClass().isArray()) {
                result = this.processCommand((String)message);
            }
            if (result != 0) {
                // processCommand may have changed the vector, so the size check guards the
                // removal.
                if (vector.size() > i) {
                    vector.removeElementAt(i);
                }
                if (result < 0) {
                    return result;
                }
                continue;
            }
            ++i;
        }
        return 0;
    }
    
    /**
     * Dispatches one command by its prefix. It returns 1 when the command is handled and should be
     * removed, 0 to keep it queued, and -1 to remove it and stop the current pass. The order of
     * the checks matters where one prefix begins another, such as "<clrp" before "<clr".
     */
    public final byte processCommand(final String s) {
        // Clears the RichText parse flags so styling parsed for an earlier command does not leak
        // into this one.
        RichText.outlineParsed = false;
        RichText.blinkParsed = false;
        if (s.startsWith("chl")) {
            // A command such as "chl31" enables channel 3, "chl32" disables it, and any other
            // state digit leaves it unchanged. In every case the summary is stored, sent and
            // saved. Only the single digits 0 to 9 can be addressed.
            final int channel = s.charAt(3) - 48;
            final int state;
            if ((state = s.charAt(4) - 48) == 1) {
                Display2.channelEnabled[channel] = true;
            }
            else if (state == 2) {
                Display2.channelEnabled[channel] = false;
            }
            Display2.putStored("channelSet", Display2.channelSummary());
            Display2.sendCommand("\u001cchannelSet");
            Display2.saveChannels();
            return 1;
        }
        if (s.startsWith("fmode")) {
            // Works the same way as "chl" but for modeEnabled. For example, "fmode21" enables mode
            // 2.
            final int mode = s.charAt(5) - 48;
            final int state;
            if ((state = s.charAt(6) - 48) == 1) {
                Display2.modeEnabled[mode] = true;
            }
            else if (state == 2) {
                Display2.modeEnabled[mode] = false;
            }
            Display2.putStored("fModeSet", Display2.modeSummary());
            Display2.sendCommand("\u001cfModeSet");
            Display2.saveModes();
            return 1;
        }
        // "<r>" and "<a>" messages return 0, so this screen leaves them in the queue.
        if (s.startsWith("<r>")) {
            return 0;
        }
        if (s.startsWith("<a>")) {
            return 0;
        }
        if (s.startsWith("map ")) {
            // Map commands are dropped when no map panel is open. Otherwise the panel's own result
            // is returned.
            if (this.mapPanel == null) {
                return 1;
            }
            return this.mapPanel.applyMapCommand(s);
        }
        else {
            if (s.startsWith("<msg")) {
                return this.handleChannelMessage(s);
            }
            if (s.startsWith("<cnt>")) {
                Display2.state = -1;
                Display2.busy = false;
                return 1;
            }
            if (s.startsWith("<pmg")) {
                // Prompts wait in the queue while input is locked or ProfileScreen still has
                // pending items. Once shown, they reset Display2.state and busy.
                if (Display2.inputLocked || ProfileScreen.pendingCount > 0) {
                    return 0;
                }
                Display2.state = -1;
                Display2.busy = false;
                return this.addPromptBox(s);
            }
            else {
                if (s.startsWith("<qmsg")) {
                    Display2.state = -1;
                    this.parseMenuBoxText(this.messageBox, s, true);
                    return 1;
                }
                if (s.startsWith("<lucky")) {
                    Display2.state = -1;
                    final LuckyBox luckyBox = new LuckyBox();
                    // Header options are scanned by jumping past each ')'. When no further ')'
                    // exists, indexOf returns -1 and i becomes 0, which ends the loop.
                    final int messageEnd = findMessageEnd(s);
                    for (int i = 6; i > 0 && i < messageEnd; i = s.indexOf(")", i) + 1) {
                        if (s.startsWith("(tou:", i)) {
                            luckyBox.backgroundImage = s.substring(i + 5, s.indexOf(")", i));
                            // Only the values 3, 5 and 7 are accepted for the background, becoming
                            // "tou3", "tou5" or "tou7". Any other value leaves no background.
                            if (!"3".equals(luckyBox.backgroundImage) && !"5".equals(luckyBox.backgroundImage) && !"7".equals(luckyBox.backgroundImage)) {
                                luckyBox.backgroundImage = null;
                            }
                            else {
                                luckyBox.backgroundImage = new StringBuffer().append("tou").append(luckyBox.backgroundImage).toString();
                            }
                        }
                    }
                    int textEnd;
                    if ((textEnd = s.indexOf(29)) == -1) {
                        textEnd = messageEnd + 1;
                    }
                    luckyBox.title = new RichText();
                    luckyBox.title.layoutText(s.substring(messageEnd + 1, textEnd), 0, 1000, '0', '0');
                    Display2.instance.tokenize(s, textEnd + 1, "|");
                    String token;
                    while ((token = Display2.instance.nextToken()) != null) {
                        final RichText prize = new RichText();
                        prize.layoutText(token, 0, 1000, '0', '0');
                        if (prize.lineHeight < 30) {
                            prize.lineHeight = 30;
                        }
                        luckyBox.items.addElement(prize);
                    }
                    this.widgets.addElement(luckyBox);
                    return 1;
                }
                if (s.startsWith("<menu")) {
                    Display2.state = -1;
                    Display2.busy = false;
                    this.parseMenuBox(s, true);
                    return 1;
                }
                if (s.startsWith("<mission")) {
                    // Any "(menu:...)" option is parsed as a menu box but not pushed onto widgets.
                    // The box itself is not kept here, so only what that call writes into Display2
                    // and LogonScreen remains.
                    final MissionEntry element = new MissionEntry();
                    element.parse(s);
                    final int index;
                    if ((index = s.indexOf("(menu:")) > 0) {
                        this.parseMenuBox(s.substring(index + 6, s.indexOf(")", index)), false);
                    }
                    this.widgets.addElement(element);
                    return 1;
                }
                if (s.startsWith("<addp")) {
                    this.addPopup(s);
                    return 1;
                }
                if (s.startsWith("<sell")) {
                    // A "(tou:...)" option directly after "<sell" becomes the dialog target,
                    // including its closing ')'. Otherwise the target is empty. This branch does
                    // not push the dialog onto widgets.
                    this.sellDialog = new SellPage();
                    if (s.startsWith("(tou:", 5)) {
                        this.sellDialog.target = s.substring(5, s.indexOf(")", 5) + 1);
                    }
                    else {
                        this.sellDialog.target = "";
                    }
                    this.sellDialog.setData(s);
                    return 1;
                }
                if (s.startsWith("<pop")) {
                    // The sixth character of the message picks a menu entry by letter.
                    MenuScreen.pickByLetter((MenuScreen)null, s.charAt(5));
                    return 1;
                }
                if (s.startsWith("<input")) {
                    Display2.state = -1;
                    new ChatInputForm().buildForm(s);
                    return 1;
                }
                if (s.startsWith("<smg")) {
                    // The line is shown in the ticker in colour '1' and is also logged to the
                    // channel page.
                    this.addScrollLine(s, '1', true);
                    return 1;
                }
                if (s.startsWith("<pilot>")) {
                    if (s.startsWith("delete", 7)) {
                        this.widgets.removeElement(this.mapPanel);
                        this.mapPanel = null;
                    }
                    else if (s.startsWith("menu:", 7)) {
                        // Stores everything after "<pilot>menu:" (12 characters) as the menu key.
                        this.menuKey = s.substring(12);
                    }
                    return 1;
                }
                if (s.startsWith("<title")) {
                    // An optional hex colour can follow "0x" in the title. For example,
                    // "<title>Boss0xFF0000" gives title "Boss" in red. A "0x" at position 0 of the
                    // title is not treated as a colour.
                    this.title = s.substring(s.indexOf(">") + 1);
                    int colorIndex;
                    if ((colorIndex = this.title.indexOf("0x")) > 0) {
                        this.titleColor = Integer.parseInt(this.title.substring(colorIndex + 2), 16);
                        this.title = this.title.substring(0, colorIndex);
                    }
                    else {
                        this.titleColor = 16777215;
                    }
                    return 1;
                }
                if (s.startsWith("<countdown>")) {
                    this.countdown = Integer.parseInt(s.substring(11));
                    return 1;
                }
                if (s.startsWith("<table(cells:")) {
                    final CellMenu table;
                    // The table is pushed onto widgets only when it parses successfully. The
                    // message is consumed either way.
                    if ((table = new CellMenu()).parse(s)) {
                        this.widgets.addElement(table);
                    }
                    return 1;
                }
                if (s.startsWith("<note>")) {
                    Display2.instance.loadingTips.removeAllElements();
                    if (s.length() >= 8) {
                        Display2.instance.tokenize(s, 6, "\u001d");
                        String note;
                        while ((note = Display2.instance.nextToken()) != null) {
                            Display2.instance.loadingTips.addElement(note);
                        }
                        Display2.instance.loadingTips.trimToSize();
                    }
                    return 1;
                }
                if (s.startsWith("<cid")) {
                    // The id is everything after the first five characters. Its hash is the plain
                    // sum of its character codes, so "ab" gives 97 + 98 = 195.
                    Display2.clientId = s.substring(5);
                    Display2.clientHash = 0;
                    for (int i = 0; i < Display2.clientId.length(); ++i) {
                        Display2.clientHash += Display2.clientId.charAt(i);
                    }
                    return 1;
                }
                if (s.startsWith("<login")) {
                    // The text after '>' up to an optional '|' is the city id, and anything after
                    // the '|' becomes loginExtra. For example, "<login>12|x" gives city "12" and
                    // extra "x".
                    final int cityStart = s.indexOf('>') + 1;
                    int extraStart = 0;
                    int separator;
                    if ((separator = s.indexOf('|', cityStart)) > 0) {
                        extraStart = separator + 1;
                        Display2.cityId = s.substring(cityStart, separator);
                    }
                    else {
                        Display2.cityId = s.substring(cityStart);
                    }
                    if (this.widgets.size() > 0) {
                        this.widgets.removeAllElements();
                        MapTransition.transitionActive = false;
                    }
                    // Clears widgets and page state and resets the game. It returns -1 because the
                    // rest of the current queue belongs to the old session.
                    this.pageMode = 0;
                    this.imAccount.imState = 0;
                    Display2.loginFlag = false;
                    Display2.loginExtra = ((extraStart > 0) ? s.substring(extraStart) : null);
                    Display2.state = 133;
                    Display2.resetGame();
                    return -1;
                }
                if (s.startsWith("<cover")) {
                    // Drops the cached image and title and calls the garbage collector before
                    // building LogonScreen, which frees memory on small devices.
                    Display2.cachedImage = null;
                    this.title = null;
                    System.gc();
                    Display2.currentScreen = new LogonScreen();
                    return 1;
                }
                if (s.startsWith("<quitgame")) {
                    Display2.quitRequested = true;
                    return 1;
                }
                if (s.startsWith("<ua>finish")) {
                    // Always queues a finish notice. When the user is not yet logged in, it also
                    // closes any overlay and resets the prompt flag. A suffix of "_0" queues a
                    // success prompt and records ua_finish. It returns -1 to end the pass.
                    Display2.messageQueue.addElement("<r>finish_getua");
                    if (!this.loggedIn) {
                        this.widgets.removeAllElements();
                        this.popupShown = false;
                        Display2.state = -1;
                    }
                    if (s.endsWith("_0")) {
                        Display2.messageQueue.addElement("<pmg>联网测试成功");
                        Display2.setSetting("ua_finish", "yes");
                    }
                    return -1;
                }
                if (s.startsWith("<jump>timeout")) {
                    return 1;
                }
                if (s.startsWith("<photo")) {
                    Display2.state = -1;
                    final PhotoUploader photoUploader = new PhotoUploader();
                    try {
                        // Opens the device camera through MMAPI and shows its video item in a form
                        // with two commands that report to photoUploader. Any exception on this
                        // path closes the player, returns to the game display and queues a failure
                        // prompt.
                        photoUploader.player = Manager.createPlayer("capture://video");
                        photoUploader.player.realize();
                        photoUploader.videoControl = (VideoControl)photoUploader.player.getControl("VideoControl");
                        if (photoUploader.videoControl != null) {
                            photoUploader.form = new Form("拍照");
                            final Item item = (Item)photoUploader.videoControl.initDisplayMode(0, null);
                            item.setLayout(Item.LAYOUT_CENTER);
                            photoUploader.form.append(item);
                            photoUploader.form.addCommand(new Command("拍照", Command.OK, 1));
                            photoUploader.form.addCommand(new Command("返回", Command.BACK, 1));
                            photoUploader.form.setCommandListener(photoUploader);
                            Display2.show(photoUploader.form);
                            photoUploader.player.start();
                        }
                        photoUploader.videoControl.setVisible(true);
                    }
                    catch (Exception ex) {
                        if (photoUploader.player != null) {
                            photoUploader.player.close();
                        }
                        Display2.show(Display2.instance);
                        Display2.messageQueue.addElement("<pmg>调用照像功能失败");
                    }
                    photoUploader.state = 0;
                    return 1;
                }
                if (s.startsWith("<clrp")) {
                    // This check must come before the "<clr" branch, because "<clrp" also starts
                    // with "<clr".
                    Display2.variables.remove(s.substring(6));
                    return 1;
                }
                if (s.startsWith("<clr")) {
                    this.imAccount.imState = 0;
                    this.pageMode = 0;
                    return 1;
                }
                if (s.startsWith("<cach")) {
                    final int colon;
                    if ((colon = s.indexOf(':', 7)) > 0) {
                        final String key = s.substring(7, colon);
                        final String value = s.substring(colon + 1);
                        if ('e' == s.charAt(5)) {
                            Display2.setSetting(key, value);
                        }
                        else {
                            Display2.putStored(key, value);
                        }
                    }
                    else {
                        Display2.sendCommand(new StringBuffer().append("\u001c").append(s.substring(7)).toString());
                    }
                    return 1;
                }
                if (s.startsWith("<log_suc")) {
                    // Switches to ProfileScreen unless it is already showing. It copies stored
                    // credentials into the settings, saves line, server and city, and returns -1
                    // to end the pass.
                    this.loggedIn = true;
                    if (!(Display2.currentScreen instanceof ProfileScreen)) {
                        Display2.currentScreen = null;
                        Display2.currentScreen = new ProfileScreen();
                    }
                    if (Display2.getStored("usr") != null && Display2.getStored("pwd") != null) {
                        Display2.setSetting("usr", Display2.getStored("usr"));
                        Display2.setSetting("pwd", Display2.getStored("pwd"));
                    }
                    Display2.setSetting("line", new StringBuffer().append("").append(LogonScreen.line).toString());
                    Display2.setSetting("server", LogonScreen.serverName);
                    Display2.setSetting("cityID", Display2.cityId);
                    Display2.saveSettings();
                    System.gc();
                    if ("105".equals(Display2.getSetting("servertype"))) {
                        Display2.messageQueue.addElement("<pmg>这是10.5！");
                    }
                    else if ("81".equals(Display2.getSetting("servertype"))) {
                        Display2.messageQueue.addElement("<pmg>这是81！！！！");
                    }
                    // When the last id differs from the saved lastID, or is null, the server is
                    // asked to update the menu. The new id is then recorded as lastID.
                    if (Display2.lastId == null || !Display2.lastId.equals(Display2.getSetting("lastID"))) {
                        Display2.sendCommand("update menu");
                    }
                    Display2.setSetting("lastID", Display2.lastId);
                    return -1;
                }
                if (s.startsWith("<newproxy")) {
                    Display2.setSetting("newproxy", s);
                    return 1;
                }
                if (s.startsWith("<newacc")) {
                    // The user name runs from index 8 up to the first ':', and the password is the
                    // rest. For example, "<newacc>bob:pw" stores "bob" and "pw" both as settings
                    // and as stored values.
                    final int colon = s.indexOf(":");
                    final String user = s.substring(8, colon);
                    final String password = s.substring(colon + 1);
                    Display2.setSetting("usr", user);
                    Display2.setSetting("pwd", password);
                    Display2.putStored("usr", user);
                    Display2.putStored("pwd", password);
                    Display2.saveSettings();
                    return 1;
                }
                if (s.startsWith("<setv>")) {
                    if (s.length() > 6) {
                        Display2.setSetting("ver", s.substring(6));
                    }
                    Display2.saveSettings();
                    return 1;
                }
                if (s.startsWith("<down>")) {
                    Display2.cachedImage = null;
                    try {
                        // Asks the platform to open the URL after "<down>". A
                        // ConnectionNotFoundException is only printed, and quitRequested is set
                        // either way.
                        Display2.midlet.platformRequest(s.substring(6));
                    }
                    catch (ConnectionNotFoundException ex) {
                        ex.printStackTrace();
                    }
                    Display2.quitRequested = true;
                    return 1;
                }
                if (s.startsWith("<netstop")) {
                    Display2.show(Display2.instance);
                    Display2.cachedImage = null;
                    Display2.state = -1;
                    return 1;
                }
                if (s.startsWith("<sms(")) {
                    // The SMS work runs on a new MessageThread rather than inside this call.
                    new MessageThread(s).start();
                    return 1;
                }
                if (s.startsWith("<echo>")) {
                    Display2.sendCommand(s.substring(6));
                    return 1;
                }
                if (s.startsWith("<pisa>")) {
                    try {
                        // A malformed number is ignored, and the pisa value and its setting stay
                        // unchanged.
                        ProfileScreen.pisaValue = Integer.parseInt(s.substring(6));
                        Display2.setSetting("pisa", new StringBuffer().append(ProfileScreen.pisaValue).append("").toString());
                    }
                    catch (NumberFormatException ex) {}
                    return 1;
                }
                if (s.startsWith("<rule")) {
                    // A '0' after "<rule" also drops the cached image and the title and calls the
                    // garbage collector before showing LogonScreen.
                    if (s.charAt(5) == '0') {
                        Display2.cachedImage = null;
                        this.title = null;
                        System.gc();
                        Display2.currentScreen = new LogonScreen();
                    }
                    else {
                        Display2.currentScreen = new LogonScreen();
                    }
                    return 1;
                }
                if (s.startsWith("<setting")) {
                    // Digits 0 to 3 select connection type 0 to 3 and queue a confirmation naming
                    // it. Digit 4 only queues a help prompt. In both cases the current connection
                    // type is saved. Any other character is ignored.
                    if (s.charAt(8) >= '0' && s.charAt(8) < '5') {
                        final int choice = s.charAt(8) - 48;
                        final String[] networkNames = { "网络A", "网络B", "高速1", "高速2", "设置说明" };
                        if (choice == 4) {
                            Display2.messageQueue.addElement("<pmg>高速1：最常用最快的网络连接方式，推荐所有手机用户使用。\u001a高速2：仅nokia6020类的机型可以选用\u001a网络A：较为适合北京地区使用的慢速网络\u001a网络B：较为适合广东江浙等地用户使用的慢速网络\u001a推荐尝试顺序 高速1>网络A>网络B>高速2，模拟器用户建议选用网络B连接。");
                        }
                        else {
                            Display2.connectionType = choice;
                            Display2.messageQueue.addElement(new StringBuffer().append("<pmg(x:\u001b)>你选择了").append(networkNames[Display2.connectionType]).append("，如果此连接无法进入游戏，请再尝试其他连接方式。").toString());
                        }
                        Display2.setSetting("setting", new StringBuffer().append("").append(Display2.connectionType).toString());
                        Display2.saveSettings();
                    }
                    return 1;
                }
                if (s.startsWith("<im")) {
                    return this.imAccount.handleIm(s);
                }
                // Sell subcommands carry no '<'. They all act on the dialog built by "<sell", held
                // in sellDialog.
                if (s.startsWith("sell")) {
                    final SellPage sellPage = this.sellDialog;
                    // "sellsure" sends the built result to the server and drops the dialog.
                    if (s.startsWith("sellsure")) {
                        Display2.sendCommand(sellPage.result);
                        Display2.mainScreen.sellDialog = null;
                        return 1;
                    }
                    if (s.startsWith("sellback")) {
                        if (!Display2.mainScreen.widgets.contains(sellPage.itemList)) {
                            Display2.mainScreen.widgets.addElement(sellPage.itemList);
                        }
                        return 1;
                    }
                    if (s.startsWith("sells ")) {
                        // "sells ?" closes the item list and drops the dialog.
                        if (s.equals("sells ?")) {
                            Display2.mainScreen.widgets.removeElement(sellPage.itemList);
                            Display2.mainScreen.sellDialog = null;
                            return 1;
                        }
                        // In "sells 3 a", the item index is the number between "sells " and the
                        // last space, and the final character is the action. 'a' sets the count to
                        // -1, 'n' asks for a number, 'x' sets 0, and 'o' builds the result.
                        final char action = s.charAt(s.length() - 1);
                        final int itemIndex = Integer.parseInt(s.substring(6, s.lastIndexOf(' ')));
                        if (action == 'a') {
                            // Both the 'a' and the 'n' actions refuse once 40 items are selected.
                            // They re-show the item list and queue a prompt instead.
                            if (sellPage.selectedTotal >= 40) {
                                if (!Display2.mainScreen.widgets.contains(sellPage.itemList)) {
                                    Display2.mainScreen.widgets.addElement(sellPage.itemList);
                                }
                                Display2.messageQueue.addElement("<pmg>一次不能选择40种以上的物品。");
                                return 1;
                            }
                            sellPage.setItemCount(itemIndex, -1);
                        }
                        else if (action == 'n') {
                            if (sellPage.selectedTotal >= 40) {
                                if (!Display2.mainScreen.widgets.contains(sellPage.itemList)) {
                                    Display2.mainScreen.widgets.addElement(sellPage.itemList);
                                }
                                Display2.messageQueue.addElement("<pmg>一次不能选择40种以上的物品。");
                                return 1;
                            }
                            // Queues a numeric input prompt whose x: option carries the text
                            // "selln N ", where N is the item index.
                            Display2.messageQueue.addElement(new StringBuffer().append("<input(num)(x:\u001bselln ").append(itemIndex).append(" )>请输入数量：").toString());
                        }
                        else if (action == 'x') {
                            sellPage.setItemCount(itemIndex, 0);
                        }
                        else if (action == 'o') {
                            sellPage.buildResult();
                        }
                        return 1;
                    }
                    if (s.startsWith("selln ")) {
                        // "selln 3 12" sets item 3 to 12. When nothing follows the last space, as
                        // in "selln 3 ", the amount is 0.
                        final int lastSpace = s.lastIndexOf(' ');
                        final int itemIndex = Integer.parseInt(s.substring(6, lastSpace));
                        int amount = 0;
                        if (lastSpace < s.length() - 1) {
                            amount = Integer.parseInt(s.substring(lastSpace + 1));
                        }
                        sellPage.setItemCount(itemIndex, amount);
                        return 1;
                    }
                    // Any other command starting with "sell" is swallowed.
                    if (s.startsWith("sell")) {
                        return 1;
                    }
                    return 0;
                }
                if (s.startsWith("<setStarKey>")) {
                    // Stores the number of star-key modes that handleKey reads.
                    Display2.setSetting("setStarKey", s.substring(12));
                    Display2.saveSettings();
                    return 1;
                }
                if (s.startsWith("<getua>")) {
                    String url = null;
                    // The digit at index 7 is the request mode. A URL starting at index 9 is used
                    // only when the message is longer than 10 characters. Otherwise fetchClientUa
                    // builds the URL.
                    if (s.length() > 10) {
                        url = s.substring(9);
                    }
                    fetchClientUa(s.charAt(7) - '0', url);
                    return 1;
                }
                if (s.startsWith("<wapcz>")) {
                    final Vector<String> vector = new Vector<String>();
                    Display2.instance.tokenize(s, 7, "|");
                    String nextToken;
                    boolean first;
                    String url;
                    // Splits the URLs on '|'. Only the first URL gets the saved user name appended
                    // as tdusrname. Display2.state is then set to 60 and the list goes to an
                    // HttpTask tagged "cz".
                    for (first = true; (nextToken = Display2.instance.nextToken()) != null; vector.addElement(url), first = false) {
                        url = nextToken;
                        if (first) {
                            url = new StringBuffer().append(nextToken).append("&tdusrname=").append(Display2.getSetting("usr")).toString();
                        }
                    }
                    Display2.state = 60;
                    new HttpTask(vector, "cz", 0, 0L);
                    return 1;
                }
                if (s.startsWith("<mp>")) {
                    // Creates and loads a new panel. This branch does not store it in mapPanel.
                    new MapPanel().load(s.substring(4));
                    return 1;
                }
                if (s.startsWith("<wg>")) {
                    if (s.length() > 4) {
                        // "<wg>90" shows a 90-second wait, which is 900 frames at ten per second.
                        // A bare "<wg>" hides the indicator.
                        this.waitCountdown = Integer.parseInt(s.substring(4)) * 10;
                    }
                    else {
                        this.waitCountdown = -1;
                    }
                    return 1;
                }
                if (s.startsWith("<channel>")) {
                    this.channelMenu.setData(s.substring(9));
                    return 1;
                }
                if (s.startsWith("<autoConn>")) {
                    // A message shorter than 12 characters clears the data. Otherwise three tokens
                    // are read after "<autoConn>", and missing tokens come back as null.
                    if (s.length() < 12) {
                        this.autoConnect = null;
                    }
                    else {
                        this.autoConnect = new String[3];
                        Display2.instance.tokenize(s, 10, ",");
                        for (int i = 0; i < 3; ++i) {
                            this.autoConnect[i] = Display2.instance.nextToken();
                        }
                    }
                    return 1;
                }
                if (s.startsWith("<page")) {
                    final PageBox pageBox;
                    (pageBox = new PageBox(Display2.pageParent)).load(s);
                    this.widgets.addElement(pageBox);
                    return 1;
                }
                if (s.startsWith("<id4login>")) {
                    Display2.loginExtra = s.substring(10);
                    return 1;
                }
                // Unrecognised commands are consumed without effect.
                return 1;
            }
        }
    }
    
    /**
     * Requests the client UA from the given URL. Without one, it uses the uaurl setting plus
     * "?ver=" and the version, falling back to "?ver=0" when the version string is 30 characters
     * or longer. The requested mode is kept only for the "gongwang" server type, other types use
     * mode 0, and the timeout is 60000 ms.
     */
    public static void fetchClientUa(final int mode, final String s) {
        final Vector<String> vector = new Vector<String>();
        if (s != null) {
            vector.addElement(s);
        }
        else {
            final String setting = Display2.getSetting("uaurl");
            final String versionString;
            if ((versionString = Display2.getVersion(null)).length() < 30) {
                vector.addElement(new StringBuffer().append(setting).append("?ver=").append(versionString).toString());
            }
            else {
                vector.addElement(new StringBuffer().append(setting).append("?ver=0").toString());
            }
        }
        if ("gongwang".equals(Display2.getSetting("servertype"))) {
            new HttpTask(vector, "CLIENTUA", mode, 60000L);
        }
        else {
            new HttpTask(vector, "CLIENTUA", 0, 60000L);
        }
    }
    
    /**
     * Routes one channel message. The body after the header goes to the channel page, and also to
     * the bubble band when the target tab is enabled and the IM view is not open. The band top is
     * recomputed before returning 1.
     */
    public final byte handleChannelMessage(final String s) {
        final String substring = s.substring(findMessageEnd(s) + 1);
        final int imIndex;
        // An "(im:" option counts only when it appears before the first '>', that is, inside the
        // header and not in the body text.
        if ((imIndex = s.indexOf("(im:")) > 0 && imIndex < s.indexOf(">")) {
            this.imAccount.parseLine(s, true);
        }
        else if (this.imAccount.imState > 0 && this.pageMode > 0) {
            this.addScrollLine(s, '9', false);
        }
        final ChannelPage channelMenu = this.channelMenu;
        int selectedTabIndex = 0;
        // The "(chnl:...)" name is matched against channelInfos to find the tab index. An unknown
        // name, or no name at all, falls back to tab 0.
        if (s.indexOf("(chnl:") != -1 && channelMenu.channelInfos != null) {
            final String channelName = s.substring(s.indexOf("chnl:") + 5, s.indexOf(")", s.indexOf("chnl:")));
            for (int i = 0; i < channelMenu.channelInfos.length; ++i) {
                if (channelName.equals(channelMenu.channelInfos[i])) {
                    selectedTabIndex = i;
                    break;
                }
            }
        }
        String senderId = null;
        String senderName = null;
        if (this.channelMenu.channelInfos != null) {
            if (s.indexOf("(id:") != -1) {
                senderId = s.substring(s.indexOf("id:") + 3, s.indexOf(")", s.indexOf("id:")));
            }
            if (s.indexOf("(name:") != -1) {
                senderName = s.substring(s.indexOf("name:") + 5, s.indexOf(")", s.indexOf("name:")));
            }
            // Bubbles are added only outside the IM view, and only when that tab is enabled.
            if (this.imAccount.imState <= 0 || this.pageMode <= 0) {
                if (Display2.channelEnabled != null && Display2.channelEnabled[selectedTabIndex]) {
                    final ChatBuffer chatBuffer = this.bubbles;
                    RichText.outlineOn = false;
                    RichText.blinkOn = false;
                    int position = 0;
                    RichText.outlineParsed = false;
                    RichText.blinkParsed = false;
                    char color = '9';
                    // split the message into screen-wide lines, carrying the colour over
                    while (position < substring.length()) {
                        final RichText line = new RichText();
                        // layoutText returns the position where the next line should begin.
                        // RichText.currentColor holds the colour active at the end of the line, so
                        // a wrapped line continues in the same colour.
                        position = line.layoutText(substring, position, Display2.screenWidth, color, '9');
                        color = RichText.currentColor;
                        chatBuffer.messages.addElement(line);
                    }
                    // The first line after an idle period starts the band at the screen bottom.
                    // The calculation below then moves the band top up for the new lines.
                    if (!this.bubbleActive) {
                        this.bubbles.count = Display2.screenHeight;
                        this.bubbleActive = true;
                    }
                }
            }
        }
        this.channelMenu.addMessage(substring, '9', selectedTabIndex, senderId, senderName);
        int lineHeight = 0;
        // The band top is the screen height minus the heights of at most the first three lines.
        // For example, lines of 16 and 18 pixels on a 208-pixel screen give 174.
        for (int i = 0; i < ((this.bubbles.messages.size() > 3) ? 3 : this.bubbles.messages.size()); ++i) {
            lineHeight += ((RichText)this.bubbles.messages.elementAt(i)).lineHeight;
        }
        this.bubbles.count = Display2.screenHeight - lineHeight;
        return 1;
    }
    
    /**
     * Builds a type-8 MenuScreen with an optional heading, text and a list of command entries. It
     * pushes the menu onto widgets with OK and back buttons and returns 1.
     */
    private byte addPopup(final String s) {
        final MenuScreen menuScreen = new MenuScreen(8);
        int messageEnd = findMessageEnd(s);
        // Reads the header options x, b, g, t, p and tou. Any "(c:" option is passed over.
        for (int i = 5; i > 0 && i < messageEnd; i = s.indexOf(")", i) + 1) {
            if (!s.startsWith("(c:", i)) {
                if (s.startsWith("(x:", i)) {
                    menuScreen.keyPrefix = s.substring(i + 3, s.indexOf(')', i));
                }
                else if (s.startsWith("(b:", i)) {
                    menuScreen.scoreLabel = s.substring(i + 3, s.indexOf(')', i));
                }
                else if (s.startsWith("(g:", i)) {
                    menuScreen.level = s.charAt(i + 3);
                }
                else if (s.startsWith("(t:", i)) {
                    menuScreen.alignment = s.charAt(i + 3);
                }
                else if (s.startsWith("(p:", i)) {
                    menuScreen.score = Integer.parseInt(s.substring(i + 3, s.indexOf(')', i)));
                }
                else if (s.startsWith("(tou:", i)) {
                    menuScreen.backgroundImage = s.substring(i + 5, s.indexOf(")", i));
                    if ("3".equals(menuScreen.backgroundImage) || "5".equals(menuScreen.backgroundImage) || "7".equals(menuScreen.backgroundImage)) {
                        menuScreen.backgroundImage = new StringBuffer().append("tou").append(menuScreen.backgroundImage).toString();
                    }
                    else {
                        menuScreen.backgroundImage = null;
                    }
                }
            }
        }
        // With no "(g:" option, the level stays '\0' and the menu stack is cleared. "X" sets the
        // level to 0 without clearing it, and any other letter binds the key through
        // Display2.bindKey.
        if (menuScreen.level == '\0') {
            Display2.menuStack.removeAllElements();
        }
        else if (menuScreen.level == 'X') {
            menuScreen.level = 0;
        }
        else {
            Display2.bindKey(s, menuScreen.level);
        }
        menuScreen.x = 10;
        menuScreen.width = Display2.screenWidth - (menuScreen.x << 1);
        final int textEnd;
        if ((textEnd = s.indexOf(29, messageEnd)) > -1) {
            menuScreen.focusItem = new RichText();
            menuScreen.focusItem.layoutText(s.substring(messageEnd + 1, textEnd), 0, 10000, '0', '0');
            menuScreen.rowHeight = menuScreen.focusItem.lineHeight + 5;
            menuScreen.contentHeight += menuScreen.rowHeight;
            messageEnd = textEnd;
        }
        else {
            menuScreen.buttonMode = 1;
        }
        int listStart;
        if ((listStart = s.indexOf("\u001e")) >= 0) {
            final String substring;
            menuScreen.contentHeight += menuScreen.appendItems(substring = s.substring(messageEnd + 1, listStart), '0', menuScreen.width);
        }
        else {
            listStart = messageEnd;
        }
        String token = null;
        Display2.instance.tokenize(s, listStart + 2, "|[");
        // Records the index of the first entry, so the plain-text items above it count as heading
        // rows.
        menuScreen.visibleCount = menuScreen.items.size();
        menuScreen.topIndex = menuScreen.visibleCount;
        while ((token = Display2.instance.nextToken()) != null) {
            final RichText richText = new RichText();
            final int index = token.indexOf("]");
            // The characters between the token's first character and ']' become rawText, and the
            // rest of the token is the label.
            richText.rawText = token.substring(1, index);
            String label;
            if ((label = token.substring(index + 1)).charAt(label.length() - 1) == '\u001f') {
                label = label.substring(0, label.length() - 1);
                richText.highlight = false;
            }
            else {
                richText.highlight = true;
            }
            richText.selectedIndex = 0;
            int detailStart;
            // Text after a '$' is laid out into its own type-40 MenuScreen as a detail box, 14
            // pixels narrower than the screen. The label keeps only the part before the '$'.
            if ((detailStart = label.indexOf("$")) != -1) {
                final String detail = label.substring(detailStart + 1);
                label = label.substring(0, detailStart);
                (richText.backdrop = new MenuScreen(40)).width = Display2.screenWidth - 14;
                richText.backdrop.contentHeight += richText.backdrop.appendItems(detail, '0', richText.backdrop.width);
                richText.backdrop.state = 0;
                richText.backdrop.x = 7;
            }
            else {
                richText.backdrop = null;
            }
            richText.layoutText(label, 0, 1000, '0', '0');
            if (richText.lineHeight < 20) {
                richText.lineHeight = 20;
            }
            menuScreen.contentHeight += richText.lineHeight;
            menuScreen.items.addElement(richText);
        }
        menuScreen.selectedIndex = 0;
        // The box starts 10 pixels down. Its bottom is kept between 60 and screenHeight-25. For
        // example, content of 200 on a 208-pixel screen gives 210, which is clamped to 183.
        menuScreen.scrollY = 10;
        menuScreen.viewportBottom = menuScreen.scrollY + menuScreen.contentHeight;
        if (menuScreen.viewportBottom < 60) {
            menuScreen.viewportBottom = 60;
        }
        if (menuScreen.viewportBottom > Display2.screenHeight - 25) {
            menuScreen.viewportBottom = Display2.screenHeight - 25;
        }
        menuScreen.menuEntries = splitButtonLabels("[]{ok}确定", "[cl]{del}返回");
        this.widgets.addElement(menuScreen);
        return 1;
    }
    
    /**
     * Appends a "<qmsg" body to the given message box and pushes the box onto widgets when it is
     * not there yet. The boolean parameter is not read.
     */
    public final void parseMenuBoxText(final MenuScreen menuScreen, final String s, final boolean b) {
        final int messageEnd = findMessageEnd(s);
        for (int i = 5; i > 0 && i < messageEnd; i = s.indexOf(41, i) + 1) {
            if (s.startsWith("(c:", i)) {
                final String substring = s.substring(i + 3, s.indexOf(')', i));
                final Vector<String> vector = new Vector<String>();
                Display2.instance.tokenize(substring, 0, "|[");
                String token;
                while ((token = Display2.instance.nextToken()) != null) {
                    vector.addElement(token);
                }
                if (vector.size() > 0) {
                    menuScreen.optionLabels = new String[vector.size()];
                    vector.copyInto(menuScreen.optionLabels);
                }
            }
            else if (s.startsWith("(x:", i)) {
                menuScreen.keyPrefix = s.substring(i + 3, s.indexOf(')', i));
            }
            else if (s.startsWith("(clr)", i)) {
                // "(clr)" empties the box, resets its scroll and buttons, and returns the screen
                // to page 0 with an idle IM state.
                menuScreen.items.removeAllElements();
                menuScreen.contentHeight = 0;
                menuScreen.scrollY = 0;
                menuScreen.viewportBottom = 0;
                menuScreen.optionLabels = null;
                menuScreen.menuEntries = null;
                menuScreen.subMenu = null;
                menuScreen.topIndex = 0;
                menuScreen.lastVisibleIndex = 0;
                this.imAccount.imState = 0;
                this.pageMode = 0;
            }
            else if (s.startsWith("(im:", i)) {
                this.imAccount.parseLine(s, true);
            }
        }
        // size is the item count before appending, used below to tell whether the user was viewing
        // the last line.
        final int size = menuScreen.items.size();
        menuScreen.contentHeight += menuScreen.appendItems(s.substring(messageEnd + 1), '9', Display2.screenWidth - 10);
        menuScreen.viewportBottom = Display2.screenHeight - 26;
        if (menuScreen.optionLabels != null) {
            // Exactly two option labels, each written as "[command]label", become the left and
            // right buttons. Entries 0 and 2 are the commands and entries 1 and 3 are the labels.
            // Any other count gives fixed menu and back labels.
            if (menuScreen.optionLabels.length == 2) {
                menuScreen.menuEntries = new String[4];
                final int index;
                menuScreen.menuEntries[0] = menuScreen.optionLabels[0].substring(1, index = menuScreen.optionLabels[0].indexOf(']'));
                menuScreen.menuEntries[1] = menuScreen.optionLabels[0].substring(index + 1);
                final int index2;
                menuScreen.menuEntries[2] = menuScreen.optionLabels[1].substring(1, index2 = menuScreen.optionLabels[1].indexOf(']'));
                menuScreen.menuEntries[3] = menuScreen.optionLabels[1].substring(index2 + 1);
                menuScreen.optionLabels = null;
            }
            else {
                menuScreen.menuEntries = new String[4];
                menuScreen.menuEntries[0] = "";
                menuScreen.menuEntries[1] = "菜单";
                menuScreen.menuEntries[2] = "";
                menuScreen.menuEntries[3] = "返回";
            }
        }
        menuScreen.x = 5;
        menuScreen.width = Display2.screenWidth - 10;
        // keep the scroll position unless the last line was shown
        if (menuScreen.lastVisibleIndex > 0 && menuScreen.lastVisibleIndex != size - 1) {
            return;
        }
        // Snaps to the newest line. Starting at the last item, topIndex steps back while the
        // remaining space stays above one line height. For example, 180 pixels with 20-pixel lines
        // and lineHeight 16 steps back eight times.
        menuScreen.lastVisibleIndex = menuScreen.items.size() - 1;
        menuScreen.topIndex = menuScreen.lastVisibleIndex;
        int space = menuScreen.viewportBottom - menuScreen.scrollY;
        menuScreen.backgroundImage = "tou7";
        while (menuScreen.topIndex > 0 && (space -= ((RichText)menuScreen.items.elementAt(menuScreen.topIndex)).lineHeight) > Display2.lineHeight) {
            --menuScreen.topIndex;
        }
        if (!this.widgets.contains(menuScreen)) {
            this.widgets.addElement(menuScreen);
        }
    }
    
    /**
     * Builds a prompt box, or returns 0 while another prompt is open so this one waits in the
     * queue. It lays the box out as a panel or as a centred or bottom-anchored dialog, pushes it
     * onto widgets and sets popupShown.
     */
    public final byte addPromptBox(final String s) {
        if (this.popupShown) {
            return 0;
        }
        final MenuScreen menuScreen = new MenuScreen(MenuScreen.MODE_TREE);
        int messageEnd = findMessageEnd(s);
        boolean mascotFlag = false;
        for (int i = 4; i > 0 && i < messageEnd; i = s.indexOf(41, i) + 1) {
            if (s.startsWith("(c:", i)) {
                final String substring = s.substring(i + 3, s.indexOf(')', i));
                int separator;
                // The button option splits at '|'. When the character after the first '|' is not
                // '[', the split moves to the next '|', so "(c:[ok]A|B|[cl]C)" gives "[ok]A|B" and
                // "[cl]C". With no '|' there is only a left button.
                if ((separator = substring.indexOf(124)) > 0) {
                    if (separator < substring.length() - 1 && substring.charAt(separator + 1) != '[') {
                        separator = substring.indexOf(124, separator + 1);
                    }
                    menuScreen.menuEntries = splitButtonLabels(substring.substring(0, separator), substring.substring(separator + 1));
                }
                else {
                    menuScreen.menuEntries = splitButtonLabels(substring, "");
                }
            }
            else if (s.startsWith("(i)", i)) {
                // "(i)" switches to panel mode, which later uses text colour '9' and a default
                // continue button.
                menuScreen.mode = MenuScreen.MODE_PANEL;
                menuScreen.state = 0;
                menuScreen.buttonMode = 0;
            }
            else if (s.startsWith("(mm)", i)) {
                menuScreen.showMascot = true;
                mascotFlag = true;
            }
            else if (s.startsWith("(x:", i)) {
                menuScreen.keyPrefix = s.substring(i + 3, s.indexOf(')', i));
            }
            else if (s.startsWith("(g:", i)) {
                menuScreen.level = s.charAt(i + 3);
            }
            else if (s.startsWith("(im:", i)) {
                this.imAccount.parseLine(s, true);
            }
            else if (s.startsWith("(_)", i)) {
                // "(_)" sets only the layout flag that stops centring. "(mm)" also shows the
                // mascot.
                mascotFlag = true;
            }
            else if (s.startsWith("(t:", i)) {
                menuScreen.alignment = s.charAt(i + 3);
            }
            else if (s.startsWith("(a)", i)) {
                menuScreen.keepMarks = true;
            }
            else if (s.startsWith("(w)", i)) {
                menuScreen.animating = true;
                menuScreen.animCount = 0;
            }
            else if (s.startsWith("(tou:", i)) {
                menuScreen.backgroundImage = s.substring(i + 5, s.indexOf(")", i));
                if ("3".equals(menuScreen.backgroundImage) || "5".equals(menuScreen.backgroundImage) || "7".equals(menuScreen.backgroundImage)) {
                    menuScreen.backgroundImage = new StringBuffer().append("tou").append(menuScreen.backgroundImage).toString();
                }
                else {
                    menuScreen.backgroundImage = null;
                }
            }
            else if (s.startsWith("(u)", i)) {
                menuScreen.hasStatusRow = true;
            }
            else if (s.startsWith("(l:", i)) {
                menuScreen.backCommand = s.substring(i + 3, s.indexOf(')', i));
            }
            else if (s.startsWith("(r:", i)) {
                menuScreen.nextCommand = s.substring(i + 3, s.indexOf(')', i));
            }
            else if (s.startsWith("(cc:", i)) {
                final String substring2 = s.substring(i + 4, s.indexOf(')', i));
                final Vector<String> vector = new Vector<String>();
                Display2.instance.tokenize(substring2, 0, "|[");
                String token;
                while ((token = Display2.instance.nextToken()) != null) {
                    vector.addElement(token);
                }
                if (vector.size() > 0) {
                    menuScreen.optionLabels = new String[vector.size()];
                    vector.copyInto(menuScreen.optionLabels);
                }
                // "(cc:...)" stores option labels and replaces the buttons with fixed operate and
                // back buttons.
                menuScreen.menuEntries = splitButtonLabels("[]{ok}操作", "[cl]{del}返回");
            }
        }
        final char textColor = (menuScreen.mode == MenuScreen.MODE_PANEL) ? '9' : '0';
        if (menuScreen.level == '\0') {
            Display2.menuStack.removeAllElements();
        }
        else if (menuScreen.level == 'X') {
            menuScreen.level = 0;
        }
        else {
            Display2.bindKey(s, menuScreen.level);
        }
        menuScreen.x = 8;
        menuScreen.width = Display2.screenWidth - (menuScreen.x << 1);
        final int textEnd;
        if ((textEnd = s.indexOf(29, messageEnd)) > -1) {
            menuScreen.focusItem = new RichText();
            menuScreen.focusItem.layoutText(s.substring(messageEnd + 1, textEnd), 0, 10000, '0', '0');
            menuScreen.rowHeight = menuScreen.focusItem.lineHeight + 5;
            menuScreen.contentHeight += menuScreen.rowHeight;
            // The heading and the body text are also logged to channel tab 0, so prompts stay
            // readable on the channel page.
            this.channelMenu.addMessage(s.substring(messageEnd + 1, textEnd), '9', 0, null, null);
            messageEnd = textEnd;
        }
        else {
            menuScreen.focusItem = null;
            menuScreen.buttonMode = 1;
        }
        final String text = s.substring(messageEnd + 1);
        menuScreen.contentHeight += menuScreen.appendItems(text, textColor, menuScreen.width);
        this.channelMenu.addMessage(text, '9', 0, null, null);
        // The box bottom is kept one line height plus 9 pixels above the screen bottom.
        menuScreen.viewportBottom = Display2.screenHeight - Display2.lineHeight - 9;
        if (menuScreen.mode == MenuScreen.MODE_PANEL) {
            menuScreen.scrollY = 8;
            if (menuScreen.menuEntries == null) {
                menuScreen.menuEntries = splitButtonLabels("[\u001b]继续", null);
            }
        }
        else {
            // A box taller than three lines is anchored to its bottom. A shorter box reserves
            // three lines, plus the heading row when there is one.
            if (menuScreen.contentHeight > Display2.lineHeight * 3) {
                menuScreen.scrollY = menuScreen.viewportBottom - menuScreen.contentHeight;
            }
            else {
                menuScreen.scrollY = menuScreen.viewportBottom - Display2.lineHeight * 3;
                if (menuScreen.focusItem != null) {
                    menuScreen.scrollY -= menuScreen.rowHeight;
                }
            }
            // freeSpace is what remains of the screen, less 30 pixels, after the box. When there
            // are no buttons, a "press 5" hint takes one more line.
            int freeSpace = Display2.screenHeight - 30 - (menuScreen.viewportBottom - menuScreen.scrollY);
            if (menuScreen.menuEntries == null) {
                menuScreen.hintText = "按 5 键继续";
                freeSpace -= Display2.lineHeight;
            }
            // Without a mascot flag, the box moves up by half the free space, which centres it.
            // For example, screenHeight 208, lineHeight 16, content 40 and no heading give bottom
            // 183, top 135 and free space 130, so the box moves to 70 to 118.
            if (!mascotFlag && freeSpace > 0) {
                menuScreen.scrollY -= freeSpace / 2;
                menuScreen.viewportBottom -= freeSpace / 2;
            }
            // With a mascot and a hint, the bottom is kept two lines plus 5 pixels above the
            // screen bottom.
            if (mascotFlag && menuScreen.hintText != null && menuScreen.viewportBottom > Display2.screenHeight - 2 * Display2.lineHeight - 5) {
                menuScreen.scrollY -= menuScreen.viewportBottom - (Display2.screenHeight - 2 * Display2.lineHeight - 5);
                menuScreen.viewportBottom = Display2.screenHeight - 2 * Display2.lineHeight - 5;
            }
            int minHeight = 3 * Display2.lineHeight;
            if (menuScreen.focusItem != null) {
                minHeight += menuScreen.focusItem.lineHeight;
            }
            if (menuScreen.menuEntries == null) {
                minHeight += Display2.lineHeight;
            }
            // The height finally used is at least three lines, plus the heading and hint lines
            // when present. Otherwise it is the content height. In the earlier example, 48 is not
            // below 48, so the top becomes 118 - 40 = 78. The top never goes above 10.
            if (menuScreen.viewportBottom - menuScreen.scrollY < minHeight) {
                menuScreen.scrollY = menuScreen.viewportBottom - minHeight;
            }
            else {
                menuScreen.scrollY = menuScreen.viewportBottom - menuScreen.contentHeight;
            }
            if (menuScreen.scrollY < 10) {
                menuScreen.scrollY = 10;
            }
        }
        this.popupShown = true;
        this.widgets.addElement(menuScreen);
        return 1;
    }
    
    /**
     * Builds a selector MenuScreen from a "<menu" message with an optional heading, text and
     * numbered entries. It sizes and places the box and pushes it onto widgets only when
     * addToScreen is true, returning the box in every case.
     */
    public final MenuScreen parseMenuBox(final String s, final boolean addToScreen) {
        final MenuScreen menuScreen = new MenuScreen(MenuScreen.MODE_SELECTOR);
        final int messageEnd = findMessageEnd(s);
        boolean noNumbers = false;
        boolean randomOrder = false;
        for (int i = 5; i > 0 && i < messageEnd; i = s.indexOf(")", i) + 1) {
            if (s.startsWith("(c:", i)) {
                final String substring = s.substring(i + 3, s.indexOf(')', i));
                final Vector<String> vector = new Vector<String>();
                Display2.instance.tokenize(substring, 0, "|[");
                String token;
                while ((token = Display2.instance.nextToken()) != null) {
                    vector.addElement(token);
                }
                if (vector.size() > 0) {
                    menuScreen.optionLabels = new String[vector.size()];
                    vector.copyInto(menuScreen.optionLabels);
                }
            }
            else if (s.startsWith("(x:", i)) {
                menuScreen.keyPrefix = s.substring(i + 3, s.indexOf(')', i));
            }
            else if (s.startsWith("(sel:", i)) {
                menuScreen.selectedIndex = Integer.parseInt(s.substring(i + 5, s.indexOf(")", i)));
            }
            else if (s.startsWith("(g:", i)) {
                menuScreen.level = s.charAt(i + 3);
            }
            else if (s.startsWith("(s)", i)) {
                // "(s)" switches to task mode. Width starts at 0 and grows to the widest entry,
                // and the box is later anchored to the screen bottom.
                menuScreen.mode = MenuScreen.MODE_TASK;
                menuScreen.width = 0;
                menuScreen.x = 7;
                menuScreen.buttonMode = 1;
                menuScreen.state = 0;
            }
            else if (s.startsWith("(b)", i)) {
                // "(b)" draws text in colour '9' and replaces the back button with one that sends
                // an ESC-prefixed back command.
                menuScreen.backOnly = true;
                menuScreen.state = 0;
            }
            else if (s.startsWith("(c)", i)) {
                menuScreen.hasIcon = true;
                menuScreen.state = 0;
            }
            else if (s.startsWith("(nonum)", i)) {
                noNumbers = true;
            }
            else if (s.startsWith("(ran)", i)) {
                randomOrder = true;
            }
            else if (s.startsWith("(bg)", i)) {
                // "(bg)" sets state -1, so the final state check does not switch buttonMode back
                // to 1.
                menuScreen.state = -1;
                menuScreen.buttonMode = 0;
            }
            else if (s.startsWith("(mm)", i)) {
                menuScreen.showMascot = true;
            }
            else if (s.startsWith("(u)", i)) {
                menuScreen.hasStatusRow = true;
            }
            else if (s.startsWith("(t:", i)) {
                menuScreen.alignment = s.charAt(i + 3);
            }
            else if (s.startsWith("(tou:", i)) {
                menuScreen.backgroundImage = s.substring(i + 5, s.indexOf(")", i));
                if (!"3".equals(menuScreen.backgroundImage) && !"5".equals(menuScreen.backgroundImage) && !"7".equals(menuScreen.backgroundImage)) {
                    menuScreen.backgroundImage = null;
                }
                else {
                    menuScreen.backgroundImage = new StringBuffer().append("tou").append(menuScreen.backgroundImage).toString();
                }
            }
            else if (s.startsWith("(l:", i)) {
                menuScreen.backCommand = s.substring(i + 3, s.indexOf(')', i));
            }
            else if (s.startsWith("(r:", i)) {
                menuScreen.nextCommand = s.substring(i + 3, s.indexOf(')', i));
            }
            else if (s.startsWith("(line:", i)) {
                // "(line:...)" stores a line table on LogonScreen, a side effect that applies even
                // when the box is not shown.
                LogonScreen.lineTable = s.substring(i + 6, s.indexOf(')', i));
            }
        }
        if (menuScreen.level == '\0') {
            // The menu stack is cleared only when the box is actually pushed.
            if (addToScreen) {
                Display2.menuStack.removeAllElements();
            }
        }
        else if (menuScreen.level == 'X') {
            menuScreen.level = '\0';
        }
        else {
            Display2.bindKey(s, menuScreen.level);
        }
        final char textColor = menuScreen.backOnly ? '9' : '0';
        menuScreen.x = 10;
        int listStart = messageEnd + 1;
        if (!s.startsWith("|[", messageEnd + 1)) {
            listStart = s.indexOf("|[", listStart);
            menuScreen.width = Display2.screenWidth - (menuScreen.x << 1);
            int textEnd;
            if ((textEnd = s.indexOf(29)) == -1) {
                textEnd = listStart;
            }
            menuScreen.focusItem = new RichText();
            menuScreen.focusItem.layoutText(s.substring(messageEnd + 1, textEnd), 0, 1000, '0', '0');
            if (menuScreen.focusItem.lineHeight < 20) {
                menuScreen.focusItem.lineHeight = 20;
            }
            menuScreen.rowHeight = menuScreen.focusItem.lineHeight + 5;
            menuScreen.contentHeight += menuScreen.rowHeight;
            if (textEnd != listStart) {
                menuScreen.contentHeight += menuScreen.appendItems(s.substring(textEnd + 1, listStart), textColor, menuScreen.width);
            }
            // Records the index of the first entry, so the numbering and the random swap skip the
            // heading items.
            menuScreen.visibleCount = menuScreen.items.size();
            menuScreen.topIndex = menuScreen.visibleCount;
        }
        Display2.instance.tokenize(s, listStart + 1, "|[");
        menuScreen.selectCount = 1;
        String token;
        while ((token = Display2.instance.nextToken()) != null) {
            final RichText richText = new RichText();
            final int close = token.indexOf("]");
            richText.rawText = token.substring(1, close);
            String label = token.substring(close + 1);
            // Entries are numbered 1., 2. and so on to match the keypad, unless "(nonum)" or
            // "(ran)" is set. A list of ten entries runs 1 to 9 and then 0, while a list of twelve
            // runs 1 to 12.
            if (!noNumbers && !randomOrder) {
                // a tenth entry that is also the last one is numbered 0
                if (Display2.instance.tokenSource.indexOf(Display2.instance.tokenDelimiter, Display2.instance.tokenPos - 1) == -1 && menuScreen.selectCount == 10) {
                    label = new StringBuffer().append("0.").append(label).toString();
                }
                else {
                    label = new StringBuffer().append(menuScreen.selectCount).append(".").append(label).toString();
                }
                menuScreen.selectCount++;
            }
            richText.layoutText(label, 0, 1000, textColor, textColor);
            if (richText.lineHeight < 20) {
                richText.lineHeight = 20;
            }
            menuScreen.contentHeight += richText.lineHeight;
            menuScreen.items.addElement(richText);
            // The box widens to its widest entry. It is capped below at screen width minus twice
            // x.
            if (menuScreen.width < richText.textWidth) {
                menuScreen.width = richText.textWidth;
            }
        }
        // Non-task boxes are at least 80 pixels tall.
        if (menuScreen.contentHeight < 80 && menuScreen.mode != MenuScreen.MODE_TASK) {
            menuScreen.contentHeight = 80;
        }
        if (randomOrder) {
            // swap a randomly chosen entry into the first place
            final int picked = Display2.frameCount % (menuScreen.items.size() - menuScreen.visibleCount) + menuScreen.visibleCount;
            final Object element = menuScreen.items.elementAt(picked);
            menuScreen.items.setElementAt(menuScreen.items.elementAt(menuScreen.visibleCount), picked);
            menuScreen.items.setElementAt(element, menuScreen.visibleCount);
        }
        if (menuScreen.width > Display2.screenWidth - (menuScreen.x << 1)) {
            menuScreen.width = Display2.screenWidth - (menuScreen.x << 1);
        }
        // Without a mascot, the box hangs from y = 10, with its bottom kept between 60 and one
        // line height plus 9 above the screen bottom. With a mascot, the box sits on
        // screenHeight-50 and grows upward, but its top never goes above 10.
        if (!menuScreen.showMascot) {
            menuScreen.scrollY = 10;
            menuScreen.viewportBottom = menuScreen.scrollY + menuScreen.contentHeight;
            if (menuScreen.viewportBottom < 60) {
                menuScreen.viewportBottom = 60;
            }
            if (menuScreen.viewportBottom > Display2.screenHeight - Display2.lineHeight - 9) {
                menuScreen.viewportBottom = Display2.screenHeight - Display2.lineHeight - 9;
            }
        }
        else {
            menuScreen.viewportBottom = Display2.screenHeight - 50;
            menuScreen.scrollY = menuScreen.viewportBottom - menuScreen.contentHeight;
            if (menuScreen.scrollY < 10) {
                menuScreen.scrollY = 10;
            }
        }
        menuScreen.menuEntries = splitButtonLabels("[]{ok}确定", "[]{del}返回");
        // When option labels exist, the confirm label is replaced so the left button opens the
        // option list.
        if (menuScreen.optionLabels != null) {
            menuScreen.menuEntries[1] = "操作";
        }
        if (menuScreen.backOnly) {
            menuScreen.menuEntries = splitButtonLabels("[]{ok}确定", "[\u001bback]{del}返回");
        }
        if (menuScreen.state == 0) {
            menuScreen.buttonMode = 1;
        }
        if (menuScreen.mode == MenuScreen.MODE_TASK) {
            menuScreen.viewportBottom = Display2.screenHeight - Display2.lineHeight - 9;
            menuScreen.x = 8;
            menuScreen.scrollY = menuScreen.viewportBottom - menuScreen.contentHeight;
        }
        if (addToScreen) {
            this.widgets.addElement(menuScreen);
        }
        return menuScreen;
    }
    
    /**
     * Lays out the body after '>' with a width of 100000 so it stays on one line for the ticker.
     * When the last argument is true, the text is also logged to channel tab 0. The queue keeps
     * only the ten newest lines.
     */
    private void addScrollLine(final String s, final char c, final boolean b) {
        final RichText richText = new RichText();
        final String substring = s.substring(s.indexOf(">") + 1);
        richText.layoutText(substring, 0, 100000, c, c);
        if (b) {
            this.channelMenu.addMessage(substring, '9', 0, null, null);
        }
        richText.scrollOffset = Display2.screenWidth;
        this.scrollLines.addElement(richText);
        if (this.scrollLines.size() > 10) {
            this.scrollLines.removeElementAt(0);
        }
    }
    
    /**
     * Each spec has the form "[command]{icon}label" or "[command]label". The left spec fills slots
     * 0 and 1 and the right spec fills 2 and 3. An icon name found in Display2.iconNames sets
     * buttonIndexA or buttonIndexB, and no braces sets it to -1.
     */
    public static String[] splitButtonLabels(final String s, final String s2) {
        final String[] array = new String[4];
        int index;
        // A null spec, or one whose ']' is missing or at position 0, leaves both of its slots null
        // and its button index unchanged. "[]{ok}label" still works because ']' is at position 1.
        if (s != null && (index = s.indexOf(']')) > 0 && index < s.length()) {
            array[0] = s.substring(1, index);
            String substring;
            int index2;
            if ((index2 = (substring = s.substring(index + 1)).indexOf(125)) > 0) {
                Display2.buttonIndexA = indexInNames(substring.substring(1, index2));
                array[1] = substring.substring(index2 + 1);
            }
            else {
                Display2.buttonIndexA = -1;
                array[1] = substring;
            }
        }
        if (s2 != null && (index = s2.indexOf(']')) > 0 && index < s2.length()) {
            array[2] = s2.substring(1, index);
            String substring2;
            int index3;
            if ((index3 = (substring2 = s2.substring(index + 1)).indexOf(125)) > 0) {
                Display2.buttonIndexB = indexInNames(substring2.substring(1, index3));
                array[3] = substring2.substring(index3 + 1);
            }
            else {
                Display2.buttonIndexB = -1;
                array[3] = substring2;
            }
        }
        return array;
    }
    
    /**
     * Splits at the first '|'. Without one, the right button gets an empty spec, which leaves its
     * slots null.
     */
    public static String[] splitButtonPair(final String s) {
        final int index;
        if ((index = s.indexOf(124)) > 0) {
            return splitButtonLabels(s.substring(0, index), s.substring(index + 1));
        }
        return splitButtonLabels(s, "");
    }
    
    /**
     * Returns the position of s in Display2.iconNames, or -1 when s is not listed.
     */
    private static int indexInNames(final String s) {
        for (int i = 0; i < Display2.iconNames.length; ++i) {
            if (s.equals(Display2.iconNames[i])) {
                return i;
            }
        }
        return -1;
    }
    
    /**
     * "<sms(x:pfx)(3)>number:text" sends the text three times to that number and then reports "pfx
     * sent/3" to the server. Without an x option, the prefix is "sms10 ". Any other parenthesised
     * option is read as the count.
     */
    static void sendSmsBatch(final String s) {
        String replyPrefix = "sms10 ";
        int count = 1;
        final int index = s.indexOf('>');
        for (int i = 4; i >= 0 && i < index; i = s.indexOf(41, i) + 1) {
            if (s.startsWith("(x:", i)) {
                replyPrefix = s.substring(i + 3, s.indexOf(')', i));
            }
            else if (s.startsWith("(", i)) {
                count = Integer.parseInt(s.substring(i + 1, s.indexOf(')', i)));
            }
        }
        // The number runs from after '>' up to the next ':', and everything after that colon is
        // the message text.
        final int colon = s.indexOf(':', index);
        final String number = s.substring(index + 1, colon);
        final String text = s.substring(colon + 1);
        int sent = 0;
        for (int j = 0; j < count; ++j) {
            MessageConnection messageConnection = null;
            try {
                final TextMessage textMessage;
                (textMessage = (TextMessage)(messageConnection = (MessageConnection)Connector.open(new StringBuffer().append("sms://").append(number).toString())).newMessage("text")).setPayloadText(text);
                messageConnection.send(textMessage);
                messageConnection.close();
                ++sent;
            }
            catch (SecurityException ex) {
                Display2.messageQueue.addElement("<pmg>请注意，您选择了不发送短信，部分手机在退出游戏之前，无法再次用短信换取金币。重新进入游戏之后可正常换取。");
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
            finally {
                if (messageConnection != null) {
                    try {
                        messageConnection.close();
                    }
                    catch (IOException ex) {}
                }
            }
        }
        Display2.sendCommand(new StringBuffer().append(replyPrefix).append(sent).append("/").append(count).toString());
    }
    
    /**
     * Returns the index of the '>' that closes the header. When a '<' occurs before the first '>',
     * the header holds a nested tag, so the next '>' is used. For example, in "<pmg(x:<a>)>hi" it
     * returns 11, and the body is "hi".
     */
    private static int findMessageEnd(final String s) {
        final int index = s.indexOf('>');
        int index2;
        if ((index2 = s.indexOf('<', 1)) >= 0 && index2 <= index) {
            if ((index2 = s.indexOf('>', index + 1)) > index) {
                return index2;
            }
            return index;
        }
        else {
            return index;
        }
    }
}
