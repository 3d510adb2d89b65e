/*
 * Draws and drives a popup list made of RichText rows that lives in Display2.mainScreen.widgets.
 * appendItems lays text out into rows. paint draws an optional title or tab strip, the leading
 * header rows and then a scrolling window of rows, and handleKey and handlePointer turn input into
 * selection, paging or commands. paint also records layout results (contentTop, visibleRows,
 * lastVisibleIndex, rowsHeight and the arrow positions) that the input handlers read later, so
 * taps and paging follow the most recent paint. A chosen row becomes text passed to
 * Display2.sendCommand or queued in Display2.messageQueue, and the menu then usually removes
 * itself from the widget list; a nested subMenu takes key input while set and is painted on top.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Implements Element, but status always reports 0, so all behavior lives in paint and the two
 * input handlers.
 */
public final class MenuScreen implements Element {
    /**
     * Modes choose the paint and input branches: MODE_HELP hides the scroll arrows, MODE_CHAT
     * ignores soft key taps, and the literal mode 8, which has no constant, selects a value table
     * with minus and plus arrows and a shared score.
     */
    public static final int MODE_TREE = 2;
    public static final int MODE_SELECTOR = 3;
    public static final int MODE_PANEL = 4;
    public static final int MODE_CHAT = 5;
    public static final int MODE_HELP = 6;
    public static final int MODE_TASK = 31;

    /**
     * Background styles chosen in paint: STATE_NONE draws the named image tou5 over the list area,
     * STATE_BACK_ONLY draws no background and no title marker, STATE_CLICKED fills and outlines
     * the area, and any other value draws the standard panel.
     */
    static final byte STATE_NONE = -3;
    static final byte STATE_BACK_ONLY = -1;
    private static final byte STATE_CLICKED = 100;

    /**
     * Read as at least four entries: 1 and 3 are the left and right labels passed to drawSoftKeys,
     * and 0 and 2 are the commands run when the matching soft key is pressed.
     */
    String[] menuEntries;
    /**
     * Y of the top of the list area; the title row or tab strip is drawn in the rowHeight band
     * just above it.
     */
    int scrollY;

    /**
     * Sum of the lineHeight of every row added by appendItems; scrolling and the arrows only apply
     * when it exceeds viewportBottom - scrollY.
     */
    int contentHeight;
    /**
     * Height drawn by the last paint, header rows included; reset at the start of each paint and
     * read by right-key paging.
     */
    private int rowsHeight;
    /**
     * Labels for the option submenu; selectEntry picks them by base-36 characters, so at most 36
     * can be reached that way.
     */
    String[] optionLabels;

    Vector items;
    /**
     * A value of 2 sets the last flag passed to drawSoftKeys.
     */
    byte buttonMode;

    int mode;
    /**
     * Prepended to the commands this menu sends or builds.
     */
    String keyPrefix = "";
    /**
     * When set, a strip with this text and an animated sprite is drawn just below viewportBottom.
     */
    String hintText;
    /**
     * Sent and cleared when left is pressed on the first page; the tab it names becomes
     * ProfileScreen.currentTab.
     */
    String backCommand;
    private String buttonLabel;

    /**
     * One of the STATE_ constants, or any other value for the default panel.
     */
    int state;
    /**
     * Counted after the visibleCount header rows, so the selected row itself is
     * items[selectedIndex + visibleCount].
     */
    int selectedIndex;
    /**
     * Absolute item index of the first scrolling row; paint never starts before visibleCount, so
     * smaller values act like visibleCount.
     */
    int topIndex;
    /**
     * Y where the list area ends; a row that would cross it is not drawn.
     */
    int viewportBottom;
    int width;
    private boolean scrolled;
    /**
     * Static, so all instances share it: it is loaded on the first paint that shows a hint and
     * drawn on later ones, and the first button label loaded stays in use.
     */
    private static AnimatedEmoticon cursorSprite;
    /**
     * Absolute index of the last row drawn; paging and the down arrow compare it with items.size()
     * - 1.
     */
    int lastVisibleIndex;
    /**
     * Only ever 2 or 0 before the increment in paint, so the reveal branch acts on every animating
     * paint.
     */
    private int animTick;
    /**
     * While set, it receives key input and is painted over this menu.
     */
    MenuScreen subMenu;
    /**
     * When 11, the 0 digit key picks the tenth entry instead of being ignored.
     */
    int selectCount;
    /**
     * Number of leading header rows that are always drawn and never scroll or get selected.
     */
    int visibleCount;
    /**
     * Set before appendItems so that new rows are marked; paint promotes one marked row in view
     * and clears the flag once none remain in view, and any key press clears it.
     */
    boolean keepMarks;
    /**
     * Scrolling rows drawn by the last non-animating paint; handlePointer tests exactly this many
     * rows.
     */
    private int visibleRows;
    int x;
    /**
     * Changes how the right soft key closes the menu and how selectEntry reads unmarked rows, as
     * server line or control-character entries.
     */
    boolean hasIcon;
    /**
     * Rows revealed so far by the row-by-row animation.
     */
    int animCount;
    /**
     * In selector and task modes, the right soft key only closes the menu, and confirming first
     * resets LogonScreen.mode and sets Display2.state to 60.
     */
    boolean backOnly;
    /**
     * Y of the first scrolling row from the last non-animating paint; a negative value makes
     * handlePointer skip row hits, and the reveal animation leaves it unchanged.
     */
    private int contentTop;
    /**
     * Menu level letter: compared with 'a', written as the next letter into the (g:) tag of built
     * submenus, and used by pickByLetter to pop the menu stack.
     */
    char level;
    /**
     * Height of the title band above scrollY.
     */
    int rowHeight;
    boolean showMascot;
    /**
     * Arrow positions from the last paint, -1000 when the arrow was not drawn, so taps there are
     * ignored.
     */
    private int upArrowY;
    private int downArrowY;
    /**
     * True while rows are revealed one per paint; any key press ends it at once.
     */
    boolean animating;
    /**
     * Largest number of visible lines seen by handleSubMenuKey; it only grows and serves as the
     * page step.
     */
    private int maxStep;
    /**
     * Title row drawn above the list; its first paint shifts scrollY down by rowHeight.
     */
    RichText focusItem;
    char alignment; // 'l' 左, 'c' 中, 'r' 右
    String backgroundImage; // 背景图片
    String nextCommand;

    /**
     * Draws a tab strip from Display2.tabKeys in place of the title text, and makes taps on the
     * strip switch tabs.
     */
    boolean hasStatusRow;
    int score; // 积分
    /**
     * Prefix of the mode 8 score line; a default is filled in on the first such paint.
     */
    String scoreLabel;

    /**
     * Starts with an empty item list and a width 20 pixels under the screen width; animTick 2
     * makes the first animating paint reveal a row at once.
     */
    public MenuScreen(int mode) {
        this.keepMarks = false;
        this.animating = false;
        this.animTick = 2;
        this.scoreLabel = null;
        this.mode = mode;
        this.focusItem = null;
        // 'm' matches none of the cases in paint, so by default the marker spans the full width
        // and the text starts at x.
        this.alignment = 'm';
        this.scrolled = false;
        this.width = Display2.screenWidth - 20;
        this.backgroundImage = null;
        this.items = new Vector();
    }

    /**
     * Draws in a fixed order, background and mascot first and the subMenu last, and stores the
     * layout values the input handlers use; it also changes state (the scroll shift, the
     * animation, the marks), so each call does more than redraw.
     */
    public final void paint(Graphics g) {
        g.setClip(0, 0, Display2.screenWidth, Display2.screenHeight);
        // 图片背景
        if (backgroundImage != null) {
            Display2.instance.drawNamedImage(g, backgroundImage, 0, 0, Display2.screenWidth, Display2.screenHeight);
        }

        // Applied once, on the first paint with a title, so the title fits above the list;
        // scrolled stops it from repeating every frame.
        if (focusItem != null && !this.scrolled) {
            scrollY += rowHeight;
            this.scrolled = true;
        }
        // 计算MM位置
        int y = viewportBottom - scrollY > 100 ? scrollY - 74 : viewportBottom - 176;
        if (y < 0) {
            y = 0;
        }

        // 绘制MM
        if (showMascot) {
            // Hours 6 to 17 use the day images and all others the night ones; the overlay image
            // shows on 3 of every 50 frames.
            if ((Display2.hour >= 6) && (Display2.hour < 18)) {
                g.drawImage(Display2.loadImage("mm1"), this.x + this.width - 136, y, Graphics.TOP | Graphics.LEFT);
                if ((Display2.frameCount % 50) < 3) {
                    g.drawImage(Display2.loadImage("mmy1"), this.x + this.width - 136 + 58, y + 42,
                            Graphics.TOP | Graphics.LEFT);
                }
            } else {
                g.drawImage(Display2.loadImage("mm2"), this.x + this.width - 136, y, Graphics.TOP | Graphics.LEFT);
                if ((Display2.frameCount % 50) < 3) {
                    g.drawImage(Display2.loadImage("mmy2"), this.x + this.width - 136 + 52, y + 39,
                            Graphics.TOP | Graphics.LEFT);
                }
            }
        }

        // 绘制选中项
        if (this.focusItem != null) {
            this.focusItem.animState = 0;
            g.setClip(0, 0, Display2.screenWidth, Display2.screenHeight);
            int markerWidth = this.width;
            int markerX = this.x;
            int textX = this.x;
            // Example for 'c' with width 200 and textWidth 80: the marker spans the full width and
            // textX = x + 60; for 'r' the marker and text both start at x + 120 and the marker is
            // 80 wide.
            switch (this.alignment) {
                case 'l': // 左
                    markerX = this.x;
                    markerWidth = this.focusItem.textWidth;
                    textX = this.x;
                    break;
                case 'c': // 中
                    markerX = this.x;
                    markerWidth = this.width;
                    textX = this.x + (this.width - this.focusItem.textWidth) / 2;
                    break;
                case 'r': // 右
                    markerX = this.x + (this.width - this.focusItem.textWidth);
                    markerWidth = this.focusItem.textWidth;
                    textX = this.x + (this.width - this.focusItem.textWidth);
                    break;
            }

            if (!this.hasStatusRow) {
                // No marker panel for STATE_BACK_ONLY and STATE_NONE, matching their lack of a
                // standard panel.
                if (this.state != STATE_BACK_ONLY && this.state != STATE_NONE) {
                    Display2.instance.drawPanel(g, markerX - 5, scrollY - this.rowHeight - 4, markerWidth + 10,
                            this.rowHeight);
                }
                // Text wider than the list is clipped to the list width and drawn from x with the
                // last drawText flag set, whatever the alignment.
                if (this.focusItem.textWidth > this.width) {
                    this.focusItem.clipWidth = this.width;
                    this.focusItem.drawText(g, 0xffffff, this.x, scrollY - this.rowHeight, true);
                } else {
                    this.focusItem.clipWidth = markerWidth;
                    this.focusItem.drawText(g, 0xffffff, textX, scrollY - this.rowHeight, false);
                }
            } else {
                // Tabs start 5 pixels left of the list, like the panels around it.
                int slotX = this.x - 5;

                String activeLabel = null;
                // activeLabel is only set when ProfileScreen.currentTab equals one of the tab keys.
                // The width measurement below relies on such a match.
                for (int idx = 0; idx < Display2.tabKeys.length; ++idx) {
                    if (Display2.tabKeys[idx].equals(ProfileScreen.currentTab)) {
                        // The first five labels show only the part after '-' when inactive. The
                        // active tab always shows its full label, so its width is measured on it.
                        activeLabel = Display2.tabLabels[idx];
                    }
                }

                int activeWidth;
                int slotWidth;
                int activeSlotWidth;
                // width + 10 is shared out in slots: a wide active label keeps its own width and
                // the remainder is split six ways, otherwise it is split seven ways. Example with
                // width 200: an active label 60 wide gives slotWidth 25 and activeSlotWidth 59, so
                // the active tab is 84 wide; one 30 wide gives 30 and 29.
                if ((activeWidth = Display2.font.stringWidth(activeLabel)) > (this.width + 10) / 6) {
                    slotWidth = ((this.width + 10) - activeWidth) / 6;
                    activeSlotWidth = this.width + 9 - slotWidth * 6;
                } else {
                    slotWidth = (this.width + 10) / 7;
                    activeSlotWidth = this.width + 9 - slotWidth * 6;
                }
                // Tab rows are the font height plus 4; the active tab is drawn 5 pixels taller,
                // extending upward.
                int rowH = Display2.fontHeight + 4;
                for (int idx = 0; idx < Display2.tabKeys.length; ++idx) {
                    String label;
                    // The first five tabs show only the text after the first '-', or the whole
                    // label when it has none.
                    if (idx < 5) {
                        label = Display2.tabLabels[idx].substring(Display2.tabLabels[idx].indexOf("-") + 1);
                    } else {
                        label = Display2.tabLabels[idx];
                    }
                    if (Display2.tabKeys[idx].equals(ProfileScreen.currentTab)) {
                        int labelWidth = Display2.font.stringWidth(Display2.tabLabels[idx]);
                        Display2.instance.drawPanel(g, slotX, scrollY - rowH - 5, slotWidth + activeSlotWidth + 1,
                                rowH + 5);
                        g.setColor(0xffffff);
                        g.setClip(slotX, scrollY - rowH - 5, slotWidth + activeSlotWidth, rowH + 5);
                        g.drawString(Display2.tabLabels[idx], slotX + (slotWidth + activeSlotWidth - labelWidth) / 2 + 2,
                                scrollY - rowH, Graphics.TOP | Graphics.LEFT);
                        slotX += slotWidth + activeSlotWidth;
                    } else {
                        int labelWidth = Display2.font.stringWidth(label);
                        Display2.instance.drawPanel(g, slotX, scrollY - rowH, slotWidth + 1, rowH);
                        g.setClip(slotX, scrollY - rowH, slotWidth, rowH);
                        g.drawString(label, slotX + (slotWidth - labelWidth) / 2, scrollY - rowH + 2,
                                Graphics.TOP | Graphics.LEFT);
                        slotX += slotWidth;
                    }
                }
            }
        }

        // 绘制列表背景
        switch (this.state) {
            // Each background covers the area from 2 pixels above scrollY down to viewportBottom.
            case STATE_CLICKED: {
                g.setClip(0, 0, Display2.screenWidth, Display2.screenHeight);
                g.setColor(5786911);
                g.fillRect(this.x - 5, scrollY - 2, this.width + 10, this.viewportBottom - scrollY + 2);
                g.setColor(0xfefa99);
                g.drawRect(this.x - 5, scrollY - 2, this.width + 10, this.viewportBottom - scrollY + 2);
                break;
            }
            case STATE_NONE: {
                Display2.instance.drawNamedImage(g, "tou5", this.x, scrollY - 2, this.width,
                        this.viewportBottom - scrollY + 2);
                break;
            }
            case STATE_BACK_ONLY:
                break;
            default: {
                Display2.instance.drawPanel(g, this.x - 5, scrollY - 2, this.width + 10,
                        this.viewportBottom - scrollY + 4);
                break;
            }
        }

        // 表头行的高度，仅在模式8中记录
        int headerHeight = 0;
        // Reset each paint; the loops below add row heights to it.
        this.rowsHeight = 0;

        // Mode 8 draws the header rows, then a window of value rows with the value at three
        // quarters of the width, then the score line.
        if (this.mode == 8) {
            g.setClip(this.x, scrollY, this.width, this.viewportBottom - scrollY);
            this.visibleRows = 0;
            int idx;
            // Header rows take the full width; their total height becomes headerHeight so the up
            // arrow sits below them.
            for (idx = 0; idx < this.visibleCount; ++idx) {
                RichText row;
                (row = (RichText) this.items.elementAt(idx)).clipWidth = this.width;
                row.drawText(g, 0, this.x, scrollY + this.rowsHeight,
                        (idx == this.selectedIndex + this.visibleCount) && (this.mode == MODE_SELECTOR || this.mode == 8)
                                && (row.textWidth > this.width / 2));
                this.rowsHeight += row.lineHeight;
            }
            headerHeight = this.rowsHeight;

            // 绘制表格行
            if (idx < this.topIndex) {
                idx = this.topIndex;
            }
            this.contentTop = scrollY + this.rowsHeight;
            // visibleRows counts only the rows drawn, as handlePointer indexes items by it.
            while (this.rowsHeight < this.viewportBottom - scrollY) {
                if (idx >= this.items.size()) {
                    break;
                }
                RichText row;
                (row = (RichText) this.items.elementAt(idx)).clipWidth = this.width;
                // Stops before a row that would cross viewportBottom, so partly visible rows are
                // not drawn.
                if (scrollY + this.rowsHeight + row.lineHeight > this.viewportBottom) {
                    break;
                }
                ++this.visibleRows;
                g.setClip(this.x, scrollY, this.width, this.viewportBottom - scrollY);
                if (idx == this.selectedIndex + this.visibleCount) {
                    g.setColor(0xa98ece);
                    g.fillRect(this.x, scrollY + this.rowsHeight, this.width, row.lineHeight);
                }
                // Row text is clipped to leave room for the value column and its two arrow icons.
                row.clipWidth = this.width * 3 / 4 - 12;
                int rowY = scrollY + this.rowsHeight;
                row.drawText(g, 0, this.x, scrollY + this.rowsHeight, idx == this.selectedIndex + this.visibleCount);
                this.rowsHeight += row.lineHeight;
                g.setColor(0x0);
                // The value is drawn twice, in black one pixel lower and to the right and then in
                // white, to give a shadow; anchor 20 is TOP | LEFT.
                g.drawString(row.rawText, this.width * 3 / 4 + 1, rowY + row.lineHeight / 2 - Display2.fontHeight / 2 + 1,
                        20);
                g.setColor(0xffffff);
                g.drawString(row.rawText, this.width * 3 / 4, rowY + row.lineHeight / 2 - Display2.fontHeight / 2, 20);

                // 绘制加减箭头
                g.setClip(0, 0, this.width, Display2.screenHeight);
                // Only highlighted rows get arrows: icon 43 when the row's counter can go down,
                // icon 44 while score has points to add; the +15 and +30 offsets are the boxes
                // handlePointer tests.
                if (row.highlight) {
                    if (row.selectedIndex > 0) {
                        Display2.instance.drawIcon(g, this.width * 3 / 4 + 15, rowY + row.lineHeight / 2 - 9, 43, false);
                    }
                    if (this.score > 0) {
                        Display2.instance.drawIcon(g, this.width * 3 / 4 + 30, rowY + row.lineHeight / 2 - 9, 44, false);
                    }
                }

                // The post-increment records this row as the last drawn and then moves to the next
                // one.
                this.lastVisibleIndex = idx++;
            }

            // 积分
            if (this.scoreLabel == null) {
                this.scoreLabel = "点数: ";
            }
            g.setColor(0x0);
            // Anchor 33 is BOTTOM | HCENTER, so the score sits centered on the bottom screen edge,
            // with the same shadow.
            g.drawString(this.scoreLabel + this.score, Display2.screenWidth / 2 + 1, Display2.screenHeight - 1, 33);
            g.setColor(0xffffff);
            g.drawString(this.scoreLabel + this.score, Display2.screenWidth / 2, Display2.screenHeight - 2, 33);
        } else {
            // 逐行显示动画
            if (this.animating) {
                // Since animTick is never negative beforehand, this runs on every paint; once
                // animCount covers all items, animating is switched off.
                if (++this.animTick >= 0) {
                    if (this.animCount < this.items.size()) {
                        if (this.rowsHeight <= this.viewportBottom - scrollY) {
                            ++this.animCount;
                        }
                    } else {
                        this.animating = false;
                    }
                    this.animTick = 0;
                }
                for (int idx = 0; idx < this.animCount; ++idx) {
                    RichText row;
                    (row = (RichText) this.items.elementAt(idx)).animState = 1;
                    row.revealWidth = 1000;
                    row.clipWidth = this.width;
                    if (this.rowsHeight + row.lineHeight > this.viewportBottom - scrollY) {
                        break;
                    }
                    row.drawText(g, 0, this.x, scrollY + this.rowsHeight,
                            (idx == this.selectedIndex + this.visibleCount) && (this.mode == MODE_SELECTOR || this.mode == 8)
                                    && (row.textWidth > this.width));
                    this.rowsHeight += row.lineHeight;
                }

                // Reported as the last item; arrows are not drawn while animating, and any key
                // ends the animation first.
                this.lastVisibleIndex = this.items.size() - 1;
            } else {
                // Header rows are drawn in white from the top of the list, then contentTop marks
                // where the scrolling rows start.
                this.contentTop = -1000;
                int idx;
                for (idx = 0; idx < this.visibleCount; ++idx) {
                    RichText row = (RichText) this.items.elementAt(idx);
                    g.setClip(this.x, scrollY, this.width, this.viewportBottom - scrollY);
                    row.drawText(g, 0xffffff, this.x, scrollY + this.rowsHeight, row.textWidth > row.clipWidth);
                    this.rowsHeight += row.lineHeight;
                }
                this.contentTop = scrollY + this.rowsHeight;
                if (idx < this.topIndex) {
                    idx = this.topIndex;
                }
                // Records whether a state-1 row has been seen in view, so at most one state-2 row
                // is promoted per paint, and none after a promoted row earlier in view.
                boolean marked = false;
                this.visibleRows = 0;
                boolean reachedEnd = false;

                // The fit check inside keeps rowsHeight within the viewport, so the loop ends
                // either at the end of items or at a row that does not fit.
                while (this.rowsHeight <= this.viewportBottom - scrollY) {
                    if (idx == this.items.size()) {
                        reachedEnd = true;
                        break;
                    }
                    // Counted before the fit check, so a row that fails it is counted once too
                    // often; the decrement after the loop removes it unless the items ran out.
                    ++this.visibleRows;
                    RichText row = (RichText) this.items.elementAt(idx);
                    // Without keepMarks, every row in view is reset to state 0.
                    if (!this.keepMarks) {
                        row.animState = 0;
                    }
                    if (row.animState == 1) {
                        marked = true;
                    }
                    if (row.animState == 2 && !marked) {
                        row.animState = 1;
                        marked = true;
                    }
                    if (scrollY + this.rowsHeight + row.lineHeight > this.viewportBottom) {
                        break;
                    }
                    g.setClip(this.x, scrollY, this.width, this.viewportBottom - scrollY);
                    // The selected row gets a filled background in selector, task and table modes.
                    if (idx == this.selectedIndex + this.visibleCount
                            && (this.mode == MODE_SELECTOR || this.mode == MODE_TASK || this.mode == 8)) {
                        g.setColor(0xa98ece);
                        g.fillRect(this.x, scrollY + this.rowsHeight, this.width, row.lineHeight);//绘制背景颜色
                    }
                    row.clipWidth = this.width;
                    row.drawText(g, 0, this.x, scrollY + this.rowsHeight,
                            idx == this.selectedIndex + this.visibleCount
                                    && (this.mode == MODE_SELECTOR || this.mode == 8)
                                    && (row.textWidth > row.clipWidth));
                    this.rowsHeight += row.lineHeight;
                    this.lastVisibleIndex = idx++;
                }
                if (!reachedEnd) {
                    --this.visibleRows;
                }

                // No marked row remains in view, so marking stops and later paints reset the
                // states.
                if (!marked) {
                    this.keepMarks = false;
                }
            }
        }

        // 绘制键盘输入提示
        if (this.hintText != null) {
            // The hint strip sits just under viewportBottom; anchor 17 is TOP | HCENTER.
            Display2.instance.drawPanel(g, this.x - 5, this.viewportBottom - 1, this.width + 10, Display2.fontHeight + 6);
            g.setColor(0xd85f7e);
            g.fillRect(this.x, this.viewportBottom + 2, this.width, Display2.fontHeight);
            g.setColor(0xffffff);
            g.drawString(this.hintText, Display2.screenWidth / 2, this.viewportBottom + 2, 17);
            // The button setting is read on every paint and defaults to 15 when absent or empty,
            // but only the first value reaches cursorSprite.
            this.buttonLabel = Display2.getSetting("button");
            if (this.buttonLabel == null || "".equals(this.buttonLabel)) {
                // 默认为15
                this.buttonLabel = "15";
            }
            // The sprite is loaded on one paint and first drawn on the next.
            if (cursorSprite == null) {
                cursorSprite = SpriteFactory.getEmoticon(this.buttonLabel);
            } else {
                cursorSprite.drawFrame(g, Display2.screenWidth - 33, this.viewportBottom + 2 + 12, 0, Display2.frameCount);
            }
        }

        // 绘制向上/向下箭头（若内容可滚动）
        this.upArrowY = -1000;
        // Both positions are reset each paint so a stale arrow cannot be tapped; arrows appear
        // only when the content is taller than the viewport, outside help mode, and not during the
        // reveal animation.
        this.downArrowY = -1000;
        if (this.contentHeight > this.viewportBottom - scrollY && this.mode != MODE_HELP) {
            // The offset cycles 0 to 3 with the frame count, so the arrows bob.
            int arrowAnim = Display2.frameCount % 4;
            if (!this.animating) {
                // The up arrow shows when rows are scrolled past the headers and is placed below
                // the header band; the down arrow shows while the last item is not yet drawn.
                if (this.topIndex > this.visibleCount) {
                    this.upArrowY = scrollY + headerHeight - arrowAnim + 3;
                    Display2.instance.drawArrow(g, this.width, this.upArrowY, 2);
                }
                if (this.lastVisibleIndex < this.items.size() - 1) {
                    this.downArrowY = this.viewportBottom - 12 + arrowAnim;
                    Display2.instance.drawArrow(g, this.width, this.downArrowY, 3);
                }
            }
        }

        if (this.menuEntries != null) {
            Display2.instance.drawSoftKeys(g, this.menuEntries[1], this.menuEntries[3], this.buttonMode == 2);
        }
        // The submenu is painted last so it sits on top.
        if (this.subMenu != null) {
            this.subMenu.paint(g);
        }
        // The static RichText flags are cleared after each paint.
        RichText.outlineOn = false;
        RichText.blinkOn = false;
    }

    /**
     * Maps a raw key code and its action to movement, paging, selection or commands, and always
     * returns -1000. Codes -6 and -7 are what handlePointer sends for left and right soft key
     * taps; actions 1, 6, 2 and 5 are handled as up, down, left and right, and action 8 confirms
     * alongside -6 where checked.
     */
    public final int handleKey(int keyCode) {
        int key;
        int row;
        RichText item;
        // The held-direction flags are kept only in mode 8, whose handleItemKey reads them.
        if (this.mode != 8) {
            Display2.leftPressed = false;
            Display2.rightPressed = false;
        }
        key = Display2.keyAction(keyCode);
        // A key press while marks or the reveal animation are showing only ends them.
        if (this.keepMarks) {
            this.keepMarks = false;
            return -1000;
        }
        if (this.animating) {
            this.animating = false;
            return -1000;
        }
        if (this.subMenu != null) {
            // The right soft key closes just the submenu.
            if (keyCode == -7) {
                this.subMenu = null;
                return -1000;
            }

            // 处理子菜单的按键
            if (keyCode == -6 || key == 8) {
                String command = this.keyPrefix;
                if (this.mode == MODE_SELECTOR) {
                    item = (RichText) this.items.elementAt(this.selectedIndex + this.visibleCount);
                    command = command + item.rawText;
                }
                item = (RichText) this.subMenu.items.elementAt(this.subMenu.selectedIndex + this.subMenu.visibleCount);
                // The expanded text is stored back into the submenu row.
                item.rawText = expandPlaceholders(item.rawText);
                command = command + item.rawText;
                Display2.sendCommand(command);
                this.subMenu = null;
                Display2.mainScreen.popupShown = false;
                Display2.mainScreen.widgets.removeElement(this);
                return -1000;
            } else {
                // Other keys move within the submenu, but back and next commands and removal come
                // from this menu.
                handleSubMenuKey(this.subMenu, key);
                return -1000;
            }
        } else if (this.mode == 8) {
            // Right soft key in mode 8: goes back up the menu stack when a level is set, then
            // sends cl and closes.
            if (keyCode == -7) {
                if (this.level > 0) {
                    pickByLetter(this, this.level);
                }
                Display2.sendCommand("cl");
                Display2.mainScreen.widgets.removeElement(this);
                Display2.mainScreen.popupShown = false;
            } else if (keyCode == -6) {
                // Sends every value row's counter; example: prefix pt and rows 2, 0, 3 give "pt
                // 2,0,3," with a trailing comma. Rows without arrows are included.
                String command = this.keyPrefix + " ";
                for (row = this.visibleCount; row < this.items.size(); ++row) {
                    item = (RichText) this.items.elementAt(row);
                    command = command + item.selectedIndex + ",";
                }
                Display2.sendCommand(command);
                Display2.mainScreen.widgets.removeElement(this);
                Display2.mainScreen.popupShown = false;
            } else {
                // Other keys act on the selected value row.
                this.handleItemKey(key, (RichText) this.items.elementAt(this.selectedIndex + this.visibleCount));
            }
        } else {
            if (this.mode == MODE_SELECTOR || this.mode == MODE_TASK) {
                if (keyCode == -7) {
                    // Back-only menus, and icon menus at level 'a' or lower, close without
                    // touching the menu stack.
                    if (this.backOnly || (this.hasIcon && this.level <= 97)) {
                        Display2.mainScreen.widgets.removeElement(this);
                    } else {
                        pickByLetter(this, this.level);
                        Display2.mainScreen.widgets.removeElement(this);
                    }
                } else if (keyCode >= 48 && keyCode <= '9') {
                    this.selectEntry((this.selectCount == 11 && keyCode == 48) ? 9 : keyCode - 0x31);
                } else if (keyCode == -6 || key == 8) {
                    if (this.backOnly) {
                        LogonScreen.mode = 0;
                        Display2.state = 60;
                    }
                    this.selectEntry(this.selectedIndex);
                } else {
                    // Other keys move and page the selection through handleSubMenuKey applied to
                    // this menu.
                    this.handleSubMenuKey(this, key);
                }
            } else {
                // 上下左右切换
                if (key == 1) {
                    // Up and down scroll one row at a time, and only when the content overflows.
                    if (this.contentHeight > this.viewportBottom - scrollY) {
                        if (this.topIndex > 0) {
                            --this.topIndex;
                        }
                    }
                } else if (key == 6) {
                    if (this.contentHeight > this.viewportBottom - scrollY) {
                        if (this.lastVisibleIndex < this.items.size() - 1) {
                            ++this.topIndex;
                        }
                    }
                } else // 向左
                if (key == 2) {
                    // Page back: walks up from the row above topIndex, adding heights until they
                    // exceed the viewport, and the new top is the last row that fit. Example:
                    // viewport 100, rows 30 high, topIndex 10: rows 9, 8 and 7 sum to 90 and row 6
                    // makes 120, so topIndex becomes 7.
                    if (this.topIndex > 0) {
                        // lastVisibleIndex serves as the walk cursor here; the next paint
                        // recomputes it.
                        this.lastVisibleIndex = this.topIndex - 1;
                        int top = 0;
                        do {
                            if (this.lastVisibleIndex < 0) {
                                return -1000;
                            }
                            if ((top += ((RichText) this.items.elementAt(this.lastVisibleIndex)).lineHeight) > this.viewportBottom
                                    - scrollY) {
                                this.topIndex = this.lastVisibleIndex + 1;
                                return -1000;
                            }
                            --this.lastVisibleIndex;
                        } while (this.lastVisibleIndex >= 0);
                        // Every row above fits, so return to the very top.
                        this.topIndex = 0;
                        return -1000;
                    }
                    // Already at the top: go to the previous tab or page through backCommand, then
                    // close.
                    if (this.backCommand != null) {
                        ProfileScreen.currentTab = this.backCommand;
                        Display2.sendCommand(this.backCommand);
                        this.backCommand = null;
                        Display2.mainScreen.widgets.removeElement(this);
                        Display2.mainScreen.popupShown = false;
                    }
                } else // 向右
                if (key == 5) {
                    // Page forward: the next page starts after the last drawn row, but is pulled
                    // back when fewer rows than rowsHeight / fontHeight remain. Example: 20 items,
                    // rowsHeight 150, fontHeight 15 and lastVisibleIndex 14 give topIndex 15,
                    // which exceeds 10 and becomes 11.
                    if (this.lastVisibleIndex < this.items.size() - 1) {
                        this.topIndex = this.lastVisibleIndex + 1;
                        if (this.topIndex > this.items.size() - (this.rowsHeight / Display2.fontHeight)) {
                            this.topIndex = this.items.size() - (this.rowsHeight / Display2.fontHeight) + 1;
                        }
                    } else if (this.nextCommand != null) {
                        // 跳转至下一页
                        ProfileScreen.currentTab = this.nextCommand;
                        Display2.sendCommand(this.nextCommand);
                        this.backCommand = null;
                        Display2.mainScreen.widgets.removeElement(this);
                        Display2.mainScreen.popupShown = false;
                    }
                } else if (this.menuEntries == null && this.mode == MODE_TREE) {
                    if (this.level > 0) {
                        pickByLetter(this, this.level);
                    }
                    Display2.mainScreen.widgets.removeElement(this);
                    Display2.mainScreen.popupShown = false;
                } else if (this.menuEntries != null) {
                    // The left soft key opens the option submenu when optionLabels exist and
                    // otherwise runs command 0; the right soft key runs command 2; each acts only
                    // when its label is set.
                    if (this.menuEntries[1] != null && keyCode == -6) {
                        if (this.optionLabels != null) {
                            this.subMenu = Display2.mainScreen.parseMenuBox(this.buildOptionString(), false);
                        } else {
                            this.runCommand(this.keyPrefix + this.menuEntries[0]);
                        }
                    } else {
                        if (this.menuEntries[3] != null && keyCode == -7) {
                            this.runCommand(this.keyPrefix + this.menuEntries[2]);
                        }
                    }
                }
            }
        }
        return -1000;
    }

    /**
     * Handles a press when pointer is non-null and otherwise a pending Display2.releasedPointer.
     * It returns pointer only after a tap on the already selected row in mode 8, and otherwise
     * null. Hit areas come from the last paint, so paint must have run first.
     */
    public final int[] handlePointer(int[] pointer) {
        if (pointer != null) {
            // 点击标签栏
            if (this.hasStatusRow) {
                // Tap boxes use their own widths; example with width 200: slotWidth is (200 + 10 -
                // 21) / 6 = 31, the active tab is skipped as 56 pixels, and each other tab
                // advances 30.
                int slotX = this.x - 5;
                int slotWidth = (this.width + 10 - 26 + 5) / 6;
                int rowH = Display2.fontHeight + 4;
                for (int idx = 0; idx < Display2.tabKeys.length; ++idx) {
                    if (Display2.tabKeys[idx].equals(ProfileScreen.currentTab)) {
                        slotX += slotWidth + 26 - 1;
                    } else {
                        if (Display2.hitTest(pointer, slotX, scrollY - rowH, slotWidth, rowH)) {
                            // A tap on another tab closes this menu and sends that tab's key
                            // prefixed with the character with code 28.
                            Display2.mainScreen.widgets.removeElement(this);
                            Display2.sendCommand("\u001c" + Display2.tabKeys[idx]);
                            ProfileScreen.currentTab = String.valueOf(Display2.tabKeys[idx]);
                            return null;
                        }
                        slotX += slotWidth - 1;
                    }
                }
            }

            // 左右软键
            if (Display2.hitLeftSoftKey(pointer) && this.mode != MODE_CHAT) {
                Display2.releasedPointer = null;
                this.handleKey(-6);
                return null;
            }
            if (Display2.hitRightSoftKey(pointer) && this.mode != MODE_CHAT) {
                Display2.releasedPointer = null;
                this.handleKey(-7);
                return null;
            }

            // 上下箭头
            if (this.upArrowY >= 0 && Display2.hitTest(pointer, Display2.screenWidth - 40, this.upArrowY - 10, 40, 28)) {
                this.handleKey(Display2.instance.getKeyCode(2));
                Display2.releasedPointer = null;
                return null;
            }
            if (this.downArrowY >= 0
                    && Display2.hitTest(pointer, Display2.screenWidth - 40, this.downArrowY - 10, 40, 38)) {
                this.handleKey(Display2.instance.getKeyCode(5));
                Display2.releasedPointer = null;
                return null;
            }

            // In tree mode any other tap is passed on as key code 53, the '5' digit.
            if (this.mode == MODE_TREE && this.subMenu == null) {
                this.handleKey(53);
                return null;
            }

            // Outside the row-list modes, before a row list has been painted, or while a submenu
            // is open, only submenu rows are hit-tested.
            if (this.mode != MODE_SELECTOR && this.mode != MODE_TASK && this.mode != 8 || this.contentTop < 0
                    || this.subMenu != null) {
                if (this.subMenu != null) {
                    // Submenu rows are stacked from its contentTop; the first tap selects a row,
                    // and a second tap on the same row confirms it.
                    int offset = 0;
                    for (int idx = 0; idx < this.subMenu.items.size(); ++idx) {
                        RichText item = (RichText) this.subMenu.items.elementAt(idx);
                        if (Display2.hitTest(pointer, 0, this.subMenu.contentTop + offset, this.subMenu.width,
                                item.lineHeight)) {
                            if (this.subMenu.selectedIndex != idx) {
                                this.subMenu.selectedIndex = idx;
                            } else {
                                this.handleKey(-6);
                            }
                            return null;
                        }
                        offset += item.lineHeight;
                    }
                }
            } else {
                int offset = 0;
                // The tapped index maps to selectedIndex through base; example: with visibleCount
                // 1 and topIndex 1, base is 1, so a tap on the third row (idx 3) sets
                // selectedIndex 2, which is item 3.
                int base = this.visibleCount == this.topIndex ? this.visibleCount : this.visibleCount - this.topIndex;
                // Only the visibleRows rows from the last paint are tested, stacked from
                // contentTop across the full screen width.
                for (int idx = this.visibleCount; idx < this.visibleCount + this.visibleRows; ++idx) {
                    RichText item = (RichText) this.items.elementAt(idx);
                    if (Display2.hitTest(pointer, 0, this.contentTop + offset, Display2.screenWidth, item.lineHeight)) {
                        if (this.selectedIndex != idx - base) {
                            this.selectedIndex = idx - base;
                            return null;
                        }
                        // A tap on the selected row confirms it, except in mode 8, where the press
                        // position is tested against the minus and plus boxes and sent as key
                        // codes 52 and 54.
                        if (this.mode != 8) {
                            this.handleKey(-6);
                            return null;
                        }
                        // 加减箭头
                        if (Display2.hitTest(Display2.pressedPointer, this.width * 3 / 4 + 15, this.contentTop + offset,
                                15, 15)) {
                            this.handleKey(52);
                        } else if (Display2.hitTest(Display2.pressedPointer, this.width * 3 / 4 + 30,
                                this.contentTop + offset, 15, 15)) {
                            this.handleKey(54);
                        }
                        return pointer;
                    }
                    offset += item.lineHeight;
                }
            }
            if (Display2.isActive(this)) {
                return null;
            }
            return null;
        }

        // 处理松开的触点
        if (Display2.releasedPointer != null) {
            if (this.mode != MODE_SELECTOR && this.mode != MODE_TASK || this.contentTop < 0 || this.subMenu != null) {
                if (this.subMenu != null) {
                    int offset = 0;
                    for (int idx = 0; idx < this.subMenu.items.size(); ++idx) {
                        RichText item = (RichText) this.subMenu.items.elementAt(idx);
                        if (Display2.hitTest(Display2.releasedPointer, 0, this.subMenu.contentTop + offset,
                                this.subMenu.width, item.lineHeight) && Display2.holdTicks > 7) {
                            this.handleKey(-6);
                            Display2.releasedPointer = null;
                            return null;
                        }
                        offset += item.lineHeight;
                    }
                } else if (this.mode == 8) {
                    int offset = 0;
                    for (int idx = this.visibleCount; idx < this.items.size(); ++idx) {
                        RichText item = (RichText) this.items.elementAt(idx);
                        if (this.selectedIndex == idx - this.visibleCount) {
                            if (Display2.hitTest(Display2.releasedPointer, this.width * 3 / 4 + 15,
                                    this.contentTop + offset, 15, 15)) {
                                this.handleKey(52);
                            }
                            if (Display2.hitTest(Display2.releasedPointer, this.width * 3 / 4 + 30,
                                    this.contentTop + offset, 15, 15)) {
                                this.handleKey(54);
                            }
                        }
                        offset += item.lineHeight;
                    }
                }
            } else {
                int offset = 0;
                for (int idx = this.visibleCount; idx < this.items.size(); ++idx) {
                    RichText item = (RichText) this.items.elementAt(idx);
                    if (Display2.hitTest(Display2.releasedPointer, 0, this.contentTop + offset, Display2.screenWidth,
                            item.lineHeight) && Display2.holdTicks > 7) {
                        this.handleKey(-6);
                        Display2.releasedPointer = null;
                        return null;
                    }
                    offset += item.lineHeight;
                }
            }
            return null;
        }
        return pointer;
    }

    /**
     * Mode 8 keys: up and down move the selection and wrap around, left and right move one point
     * between the selected row and score, and topIndex is then adjusted so the selection stays in
     * view.
     */
    private void handleItemKey(int key, RichText row) {
        if (key == 1) {
            if (this.selectedIndex > 0) {
                --this.selectedIndex;
            } else {
                // Wrap example with 5 value rows: up from 0 goes to 4, and down from 4 goes back
                // to 0.
                this.selectedIndex = this.items.size() - this.visibleCount - 1;
            }
        } else if (key == 6) {
            if (this.selectedIndex < (this.items.size() - this.visibleCount) - 1) {
                ++this.selectedIndex;
            } else {
                this.selectedIndex = 0;
            }
        } else if (key == 2 || Display2.leftPressed) {
            // Only highlighted rows change; the row counter and its shown number move together,
            // and the number is re-parsed from rawText, so rawText must hold an integer.
            if (row.highlight) {
                if (row.selectedIndex > 0) {
                    --row.selectedIndex;
                    ++this.score;
                    row.rawText = "" + (Integer.parseInt(row.rawText) - 1);
                }
            }
        } else if ((key == 5 || Display2.rightPressed)) {
            if (row.highlight) {
                if (this.score > 0) {
                    ++row.selectedIndex;
                    --this.score;
                    row.rawText = "" + (Integer.parseInt(row.rawText) + 1);
                }
            }
        }

        // Scrolls up until the selected item is no longer above topIndex.
        while (this.topIndex > this.selectedIndex + this.visibleCount) {
            --this.topIndex;
        }

        // Scrolls down by the distance lastVisibleIndex trails the selection; with
        // lastVisibleIndex 7 and the selected item at 9, topIndex grows by 2. lastVisibleIndex
        // itself updates on the next paint.
        for (int step = 0; step + this.lastVisibleIndex < this.selectedIndex + this.visibleCount; ++step) {
            ++this.topIndex;
        }
    }

    /**
     * Moves and pages the selection of menu, which is this menu or its submenu; back and next
     * commands and removal always use this menu's fields.
     */
    private void handleSubMenuKey(MenuScreen menu, int key) {
        int visibleLines;
        // The page size is the most lines ever shown at once.
        if ((visibleLines = menu.lastVisibleIndex - menu.topIndex + 1) > menu.maxStep) {
            menu.maxStep = visibleLines;
        }

        if (key == 1) {
            if (menu.selectedIndex > 0) {
                --menu.selectedIndex;
            } else {
                menu.selectedIndex = menu.items.size() - menu.visibleCount - 1;
            }
        } else if (key == 6) {
            if (menu.selectedIndex < (menu.items.size() - menu.visibleCount) - 1) {
                ++menu.selectedIndex;
            } else {
                menu.selectedIndex = 0;
            }
        } else if (key == 2) {
            // 上一页
            if (menu.topIndex > menu.visibleCount) {
                menu.topIndex -= menu.maxStep;
                menu.lastVisibleIndex -= menu.maxStep;
                menu.selectedIndex -= menu.maxStep;
                if (menu.topIndex < menu.visibleCount) {
                    menu.topIndex = menu.visibleCount;
                }
                if (menu.selectedIndex < 0) {
                    menu.selectedIndex = 0;
                }
            } else if (this.backCommand != null) {
                // Unlike handleKey, the tab recorded here is the command without its first
                // character.
                ProfileScreen.currentTab = this.backCommand.substring(1);
                Display2.sendCommand(this.backCommand);
                this.backCommand = null;
                Display2.mainScreen.widgets.removeElement(this);
            }
        } else if (key == 5) {
            // 下一页
            if (menu.lastVisibleIndex < menu.items.size() - 1) {
                menu.topIndex += menu.maxStep;
                menu.lastVisibleIndex += menu.maxStep;
                menu.selectedIndex += menu.maxStep;
                int overflow;
                if ((overflow = (menu.items.size() - 1) - menu.topIndex) < 0) {
                    menu.topIndex += overflow;
                }

                if ((overflow = ((menu.items.size() - 1) - menu.visibleCount) - menu.selectedIndex) < 0) {
                    menu.selectedIndex += overflow;
                }
            } else if (this.nextCommand != null) {
                // 跳转至下一页
                ProfileScreen.currentTab = this.nextCommand.substring(1);
                Display2.sendCommand(this.nextCommand);
                this.backCommand = null;
                Display2.mainScreen.widgets.removeElement(this);
            }
        }

        // Same visibility adjustment as in handleItemKey.
        while (menu.topIndex > menu.selectedIndex + menu.visibleCount) {
            --menu.topIndex;
        }

        for (int step = 0; step + menu.lastVisibleIndex < menu.selectedIndex + menu.visibleCount; ++step) {
            ++menu.topIndex;
        }
    }

    /**
     * Acts on the entry at index, counted after the header rows. Rows whose formatted text holds
     * the character with code 24 open options or build a submenu; other rows send their command or
     * handle server line entries. Most paths close this menu.
     */
    private void selectEntry(int index) {
        // Out-of-range indexes are ignored, which covers the -1 from the 0 digit key.
        if (index < 0 || index + this.visibleCount >= this.items.size()) {
            return;
        }
        int pos;
        int markIndex;
        RichText ri;
        this.selectedIndex = index;
        ri = (RichText) this.items.elementAt(this.selectedIndex + this.visibleCount);
        // Placeholders are expanded and stored back into the row.
        ri.rawText = expandPlaceholders(ri.rawText);

        // A marker at position 0 is not treated as one; the character after the marker picks the
        // kind of entry.
        if ((markIndex = ri.formatted.indexOf(24)) > 0) {
            // 有物品规格选择
            if (this.optionLabels != null) {
                StringBuffer buf = new StringBuffer("<menu(s)(nonum)>");
                char code;
                // Code 122 ('z') lists every option; otherwise each following character is a
                // base-36 option index, '0' to '9' as 0 to 9 and 'a' onward as 10 onward. Example:
                // characters 0, 2 and b pick options 0, 2 and 11.
                if ((code = ri.formatted.charAt(markIndex + 1)) == 122) {
                    for (pos = 0; pos < this.optionLabels.length; ++pos) {
                        buf.append('|');
                        buf.append(this.optionLabels[pos]);
                    }
                } else {
                    for (pos = markIndex + 1; pos < ri.formatted.length(); ++pos) {
                        char c;
                        // char is unsigned, so characters below '0' wrap to large values and the <
                        // 36 test drops them.
                        if ((c = ri.formatted.charAt(pos)) >= 97) {
                            c = (char) (c - 97 + 10);
                        } else {
                            c -= 48;
                        }
                        if (c >= 0 && c < 36) {
                            buf.append('|');
                            buf.append(this.optionLabels[c]);
                        }
                    }
                }

                // The option submenu stays inside this menu, which remains open.
                this.subMenu = Display2.mainScreen.parseMenuBox(buf.toString(), false);
            } else {
                // Code 115 ('s') queues a select message built from the next character, keyPrefix
                // and the row's raw text.
                if (ri.formatted.charAt(markIndex + 1) == 115) {
                    StringBuffer selectCmd = new StringBuffer("<r>select" + ri.formatted.charAt(markIndex + 2) + " ");
                    if (this.keyPrefix != null) {
                        selectCmd.append(this.keyPrefix);
                    }
                    selectCmd.append(ri.rawText);
                    Display2.messageQueue.addElement(selectCmd.toString());
                } else {
                    // 构造子菜单
                    StringBuffer buf = new StringBuffer("<menu");
                    // Level 'a' becomes (g:b) in the child, which pickByLetter later reads.
                    if (this.level >= 'a') {
                        buf.append("(g:");
                        buf.append((char) (this.level + 1));
                        buf.append(")");
                    }
                    // 增加背景图
                    if (this.backgroundImage != null) {
                        buf.append("(tou:");
                        // The first three characters of backgroundImage are dropped for the (tou:)
                        // tag.
                        buf.append(this.backgroundImage.substring(3));
                        buf.append(")");
                    }
                    buf.append(">");
                    // 增加标题
                    buf.append(ri.formatted.substring(ri.formatted.indexOf(".") + 1, markIndex));

                    // 增加键盘项
                    int escapeIndex = ri.formatted.indexOf(";", markIndex + 1);
                    if (escapeIndex < 0) {
                        escapeIndex = ri.formatted.length();
                    }
                    String label;
                    for (markIndex += 1; markIndex < escapeIndex; ++markIndex) {
                        char keyChar;
                        // Letters 'a' to 'r' each add an entry labelled by Display2.getKeyLabel or
                        // else defaultKeyLabels; a letter with neither closes the menu without
                        // queueing anything. Example: prefix k, raw text 7 and letter a add |[k7
                        // a] followed by the label.
                        if ((keyChar = ri.formatted.charAt(markIndex)) >= 97 && keyChar <= 114) {
                            if ((label = Display2.getKeyLabel("" + keyChar)) == null
                                    || label.equals("")) {
                                label = Display2.defaultKeyLabels[keyChar - 97];
                            }
                            if (label == null) {
                                // 关闭当前表格
                                Display2.mainScreen.widgets.removeElement(this);
                                return;
                            }
                            buf.append("|[");
                            if (this.keyPrefix != null) {
                                buf.append(this.keyPrefix);
                            }
                            buf.append(ri.rawText);
                            buf.append(" ");
                            buf.append(keyChar);
                            buf.append("]");
                            buf.append(label);
                        }
                    }

                    // 增加附加项
                    Display2.instance.tokenize(ri.formatted, escapeIndex + 1, ";[");
                    while ((label = Display2.instance.nextToken()) != null) {
                        int close = label.indexOf("]");
                        buf.append("|[");
                        if (this.keyPrefix != null) {
                            buf.append(this.keyPrefix);
                        }
                        buf.append(ri.rawText);
                        buf.append(" ");
                        buf.append(label.substring(1, close));
                        buf.append("]");
                        buf.append(label.substring(close + 1));
                    }
                    Display2.messageQueue.addElement(buf.toString());
                }

                // 关闭当前表格
                Display2.mainScreen.widgets.removeElement(this);
            }
        } else {
            // Icon menus: raw text starting with '1' picks a server line, text starting with the
            // characters with codes 28 or 27 is sent as is, and any other row does nothing and
            // leaves the menu open.
            if (this.hasIcon) {
                if (ri.rawText.charAt(0) == 49) {
                    Display2.selectedValue = ri.rawText.substring(1);
                    // The line codes are the comma-separated entry of LogonScreen.lineTable at
                    // this row's absolute index; a code of just '0' moves Display2 to state 133
                    // with the prefix saved, instead of queueing line commands.
                    if ((LogonScreen.lineCodes = Display2.split(LogonScreen.lineTable, ",")[this.selectedIndex
                            + this.visibleCount]).length() == 1 && LogonScreen.lineCodes.charAt(0) == 48) {
                        Display2.pendingPrefix = this.keyPrefix;
                        Display2.state = 133;
                        Display2.changeState();
                        // 关闭当前表格
                        Display2.mainScreen.widgets.removeElement(this);
                        return;
                    }

                    // The server name is the formatted text after the first '.', trimmed.
                    LogonScreen.serverName = ri.formatted.substring(ri.formatted.indexOf(".") + 1).trim();
                    LogonScreen.queueLineCommands(LogonScreen.lineCodes);
                    Display2.mainScreen.widgets.removeElement(this);
                    return;
                }

                if (ri.rawText.charAt(0) == 28 || ri.rawText.charAt(0) == 27) {
                    Display2.sendCommand(ri.rawText);
                    Display2.mainScreen.widgets.removeElement(this);
                    return;
                }
            } else {
                String expression;
                // Plain rows send keyPrefix plus their raw text when that is not empty, then
                // close.
                if ((expression = keyPrefix + ri.rawText).length() > 0) {
                    Display2.sendCommand(expression);
                }
                // 关闭当前表格
                Display2.mainScreen.widgets.removeElement(this);
                return;
            }
        }
    }

    /**
     * Builds the option submenu description, with each option label after a '|'; the left soft key
     * uses it.
     */
    private String buildOptionString() {
        StringBuffer buf = new StringBuffer("<menu(s)(nonum)>");
        for (int idx = 0; idx < this.optionLabels.length; ++idx) {
            buf.append('|');
            buf.append(this.optionLabels[idx]);
        }

        return buf.toString();
    }

    /**
     * Runs a soft key command: the single character with code 27 goes back up the menu stack
     * instead of being sent, and anything else is expanded and sent when non-empty. The menu then
     * closes, resetting popupShown in tree and panel modes.
     */
    private void runCommand(String command) {
        String cmd;
        if (command.equals("\u001b")) {
            pickByLetter(this, this.level);
        } else {
            if ((cmd = expandPlaceholders(command)).length() > 0) {
                Display2.sendCommand(cmd);
            }
        }

        // 关闭当前表格
        if (this.mode == MODE_TREE || this.mode == MODE_PANEL) {
            Display2.mainScreen.popupShown = false;
        }

        Display2.mainScreen.widgets.removeElement(this);
    }

    /**
     * Replaces everything from the first "mps" onward with each even-indexed value of
     * Display2.placeholderValues, each followed by a comma. Example: "buy mps" with values a, x,
     * b, y gives "buy a,b,". Text after "mps" is dropped, and strings without it come back
     * unchanged.
     */
    private static String expandPlaceholders(String cmd) {
        int pos;
        if ((pos = cmd.indexOf("mps")) > -1) {
            StringBuffer buf = new StringBuffer(cmd.substring(0, pos));

            for (pos = 0; pos < Display2.placeholderValues.size(); pos += 2) {
                buf.append((String) Display2.placeholderValues.elementAt(pos) + ",");
            }

            cmd = buf.toString();
        }
        return cmd;
    }

    /**
     * Pops Display2.menuStack down to the first entry that has no (g:) tag or whose tag letter is
     * below level, re-queues that entry and pushes it back, and for some levels also sends a "?"
     * command. When the stack empties, it sends "?" with the menu's keyPrefix and clears
     * Display2.menuOpen.
     */
    public static void pickByLetter(MenuScreen menu, char level) {
        String top;
        // 弹出级别不低于 level 的菜单
        for (top = null; !Display2.menuStack.empty(); top = null) {
            int mark = (top = (String) Display2.menuStack.pop()).indexOf("(g:");
            if (mark < 0 || top.charAt(mark + 3) < level) {
                break;
            }
        }
        if (top != null) {
            Display2.messageQueue.addElement(top);
            Display2.menuStack.push(top);
            // Only levels 'c', 'e' and so on up to 'w' (an even offset from 'a') send "?":
            // prefixed with keyPrefix for a menu without an icon, bare for a null menu, and not at
            // all for a menu with an icon.
            if (level > 'a' && level < 'y' && (level - 97) % 2 == 0) {
                if (menu != null && !menu.hasIcon) {
                    Display2.sendCommand(menu.keyPrefix + "?");
                } else if (menu == null) {
                    Display2.sendCommand("?");
                }
            }
        } else {
            if (menu != null) {
                Display2.sendCommand(menu.keyPrefix + "?");
            } else {
                Display2.sendCommand("?");
            }
            Display2.menuOpen = false;
        }
    }

    /**
     * Always reports 0, whatever the messages.
     */
    public final byte status(Vector messages) {
        return 0;
    }

    /**
     * Lays text out into RichText rows at most screenWidth wide, adds them to items and
     * contentHeight, and returns the height added; empty text adds nothing and returns 0.
     */
    final int appendItems(String text, char code, int screenWidth) {
        // The static RichText flags are cleared before layout starts.
        RichText.outlineOn = false;
        RichText.blinkOn = false;
        int pos = 0;
        int totalLines = 0;
        char fontCode = code;
        RichText.outlineParsed = false;
        RichText.blinkParsed = false;

        while (pos < text.length()) {
            RichText ri;
            // layoutText returns where the next row starts, so the loop relies on it moving
            // forward; the color a row ends with becomes the next row's starting code, while
            // fontCode keeps the original code.
            pos = (ri = new RichText()).layoutText(text, pos, screenWidth, code, fontCode);
            code = RichText.currentColor;
            totalLines += ri.lineHeight;
            this.contentHeight += ri.lineHeight;
            // New rows get state 2 while keepMarks is set, for paint to promote later.
            if (this.keepMarks) {
                ri.animState = 2;
            }
            this.items.addElement(ri);
        }
        return totalLines;
    }
}
