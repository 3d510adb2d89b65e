/*
 * Parses a markup string into a grid of RichText cells, paints it with a movable selection, and
 * turns key presses or taps into commands. parse must run first and return true: it reads the
 * "(name:...)" options before the first '>', then an optional header and the rows, which are
 * tokenized on "/" and their cells on "|". handleKey moves selectedIndex, a row-major index,
 * through the grid with wraparound; on confirm or cancel it sends actionPrefix plus the cell's
 * bracketed action text, or plus "?", through Display2.sendCommand and then removes the menu from
 * the main screen's widget list. paint scrolls toward the selection a step per frame and stores
 * headerHeight, which handlePointer then uses to hit-test cells.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class CellMenu implements Element {
    private int rowCount, columnCount;
    /**
     * Indexed [row][column]; a slot stays null when its token is empty or missing, and every
     * reader in this class skips null slots.
     */
    private RichText[][] cells;
    /**
     * Pixel width of each column; their sum is totalWidth and a partial sum is columnOffset.
     */
    private int[] columnWidths;
    /**
     * 'r' right-aligns and 'c' centres cell text inside its column; any other value leaves text at
     * the column's left edge.
     */
    private char alignment;
    /**
     * Starts at the font height and grows in parse to the tallest cell line height.
     */
    private int rowHeight;
    /**
     * When set, the whole row is highlighted and confirm sends the first action found in the
     * selected row.
     */
    private boolean rowMode;
    private boolean showGridLines;
    private RichText header;
    /**
     * Horizontal pixel offset of the grid; parse centres a narrow grid with it and paint moves it
     * in 16 px steps to keep the selection on screen.
     */
    private int scrollX;
    /**
     * Vertical pixel offset, kept at or below 0 by paint; negative means rows are scrolled up off
     * the top.
     */
    private int scrollY;
    private String[] softKeys;
    private String actionPrefix = "";
    /**
     * Row-major cell index: row = selectedIndex / columnCount, column = selectedIndex %
     * columnCount; e.g. with 3 columns, index 7 is row 2, column 1.
     */
    private int selectedIndex;
    /**
     * -1, the default, makes paint draw the full-screen background image first.
     */
    private int backgroundId = -1;
    private int totalWidth;
    private boolean noFocusHighlight;
    /**
     * Keeps key navigation out of row 0, and paint's upward scroll treats row 0 as part of the top
     * margin.
     */
    private boolean skipFirst;
    /**
     * Set by paint from the header's line height and read by handlePointer, so taps line up with
     * cells only after a first paint.
     */
    private int headerHeight;

    public CellMenu() {
        this.rowHeight = Display2.fontHeight;
        this.alignment = 'l';
        this.noFocusHighlight = false;
        this.skipFirst = false;
        this.showGridLines = true;
    }

    /**
     * Returns false when no "(cells:R*C)" option gave a positive size; otherwise fills the grid
     * and returns true.
     */
    public final boolean parse(String s) {
        int markup = s.indexOf('>');
        // Options are scanned from index 6 up to the first '>', each step jumping just past the
        // next ')'; when no ')' remains indexOf returns -1, i becomes 0 and the loop ends.
        for (int i = 6; i > 0 && i < markup; i = s.indexOf(")", i) + 1) {
            if (s.startsWith("(c:", i)) {
                // (c:left|right) gives the two soft key labels, split at '|' (char 124); char 41
                // is ')'.
                String softkey = s.substring(i + 3, s.indexOf(41, i));
                int divider = softkey.indexOf(124);
                this.softKeys = MainScreen.splitButtonLabels(softkey.substring(0, divider), softkey.substring(divider + 1));
            } else if (s.startsWith("(cells:", i)) {
                // (cells:R*C) sets the size, '*' being char 42; e.g. "(cells:3*2)" gives 3 rows of
                // 2 columns, each column 2 * cellUnit wide. A zero or negative part zeroes both
                // counts so parse returns false below.
                String size = s.substring(i + 7, s.indexOf(")", i));
                int sep = size.indexOf(42);
                this.rowCount = Integer.parseInt(size.substring(0, sep));
                this.columnCount = Integer.parseInt(size.substring(sep + 1));
                if (this.rowCount <= 0 || this.columnCount <= 0) {
                    this.rowCount = 0;
                    this.columnCount = 0;
                }
                this.cells = new RichText[this.rowCount][this.columnCount];
                this.columnWidths = new int[this.columnCount];
                for (int col = 0; col < this.columnWidths.length; ++col) {
                    this.columnWidths[col] = Display2.cellUnit << 1;
                }
            } else if (s.startsWith("(x:", i)) {
                // (x:...) sets the prefix put in front of every command this menu sends.
                this.actionPrefix = s.substring(i + 3, s.indexOf(41, i));
            } else if (s.startsWith("(sel:", i)) {
                // The index is clamped to the grid as parsed so far, so (cells:...) must come
                // before (sel:...) to matter; with no grid yet the upper bound is -1 and the index
                // ends at 0.
                this.selectedIndex = Integer.parseInt(s.substring(i + 5, s.indexOf(")", i)));
                if (this.selectedIndex > this.rowCount * this.columnCount - 1) {
                    this.selectedIndex = this.rowCount * this.columnCount - 1;
                }
                if (this.selectedIndex < 0) {
                    this.selectedIndex = 0;
                }
            } else if (s.startsWith("(align:", i)) {
                // Only the character right after the colon is kept.
                this.alignment = s.charAt(i + 7);
            } else if (s.startsWith("(spl:", i)) {
                String split = s.substring(i + 5, s.indexOf(")", i));
                int sep = split.indexOf(42);
                // (spl:col*w) sets column col to cellUnit * w / 2 pixels, e.g. w 3 with cellUnit
                // 16 gives 24; an index outside the grid, or no grid yet, is ignored.
                int colIndex = Integer.parseInt(split.substring(0, sep));
                int width = Integer.parseInt(split.substring(sep + 1));
                if (this.columnWidths != null && colIndex >= 0 && colIndex < this.columnWidths.length) {
                    this.columnWidths[colIndex] = Display2.cellUnit * width / 2;
                }
            } else if (s.startsWith("(row)", i)) {
                this.rowMode = true;
            } else if (s.startsWith("(noFocus)", i)) {
                this.noFocusHighlight = true;
            } else if (s.startsWith("(noFirst)", i)) {
                this.skipFirst = true;
                // Only an initial index of 0 is pushed into row 1, using the column count known at
                // this point.
                if (this.selectedIndex == 0) {
                    this.selectedIndex = this.selectedIndex + this.columnCount;
                }
            } else if (s.startsWith("(noline)", i)) {
                this.showGridLines = false;
            } else if (s.startsWith("(bg)", i)) {
                this.backgroundId = -1;
            }
        }
        if (this.columnCount == 0 || this.rowCount == 0) {
            return false;
        }
        this.totalWidth = 0;
        int i;
        for (i = 0; i < this.columnWidths.length; ++i) {
            this.totalWidth += this.columnWidths[i];
        }
        // A grid narrower than the screen is centred, e.g. screen 176 and total 120 gives scrollX
        // 88 - 60 = 28; a wider grid keeps scrollX 0 and relies on paint's scrolling.
        if (this.totalWidth < Display2.screenWidth) {
            this.scrollX = Display2.screenWidth / 2 - this.totalWidth / 2;
        }
        // i marks where row parsing begins: right after '>' when there is no header, else at the
        // '|' ending the header.
        i = markup + 1;
        // Text before the first "|" after the markup is a header, unless the body starts with "|["
        if (!s.startsWith("|[", markup + 1)) {
            i = s.indexOf("|", i);
            this.header = new RichText();
            RichText.outlineParsed = false;
            RichText.blinkParsed = false;
            String headerText = s.substring(markup + 1, i);
            this.header.layoutText(headerText, 0, 1000, '9', '9');
        }
        // The body from i is tokenized with "/" as delimiter, each token taken as one row's text;
        // tokens beyond rowCount are ignored below.
        Display2.instance.tokenize(s, i, "/");
        Vector rowTexts = new Vector();
        String currentToken;
        while ((currentToken = Display2.instance.nextToken()) != null) {
            rowTexts.addElement(currentToken);
        }
        i = 0;
        int j = 0;
        RichText.outlineParsed = false;
        RichText.blinkParsed = false;
        for (i = 0; i < this.rowCount && i < rowTexts.size(); ++i) {
            String rowStr = (String) rowTexts.elementAt(i);
            if (rowStr.length() > 0) {
                j = 0;
                // Cells are tokenized on "|" from offset 1, so the first character of the row
                // string is skipped.
                Display2.instance.tokenize(rowStr, 1, "|");
                while ((currentToken = Display2.instance.nextToken()) != null) {
                    // An empty token leaves its slot null but still advances j, keeping later
                    // cells in their columns.
                    if (currentToken.length() > 0) {
                        RichText cell = new RichText();
                        // A leading "[...]" holds the action text sent when the cell is chosen
                        if (currentToken.charAt(0) == 91) {
                            int bracket = currentToken.indexOf(93);
                            cell.rawText = currentToken.substring(1, bracket);
                            currentToken = currentToken.substring(bracket + 1);
                        }
                        cell.layoutText(currentToken, 0, 1000, '9', '9');
                        this.cells[i][j] = cell;
                        if (this.rowHeight < cell.lineHeight) {
                            this.rowHeight = cell.lineHeight;
                        }
                    }
                    // Tokens past columnCount are dropped.
                    if (++j < this.columnCount) {
                        continue;
                    }
                    break;
                }
            }
        }
        if (this.softKeys == null) {
            // Without a (c:...) option these default labels are used.
            this.softKeys = MainScreen.splitButtonLabels("[]{ok}\u786e\u5b9a", "[]{del}\u8fd4\u56de");
        }
        return true;
    }

    /**
     * Returns -1000 on every path; the effect is the change to selectedIndex or the command sent.
     * Actions 1 and 6 move a row up or down, 2 and 5 a cell back or forward, each wrapping around
     * the grid.
     */
    public final int handleKey(int keyCode) {
        int action = Display2.keyAction(keyCode);
        if (action == 1) {
            if (this.selectedIndex >= this.columnCount) {
                this.selectedIndex = this.selectedIndex - this.columnCount;
            } else {
                // From row 0 it wraps to the same column of the last row; e.g. 3 rows of 2, index
                // 1 becomes 2 * 2 + 1 = 5.
                this.selectedIndex = this.columnCount * (this.rowCount - 1) + this.selectedIndex;
            }
            // With skipFirst, landing in row 0 jumps to the same column of the last row instead.
            if (this.skipFirst && this.selectedIndex < this.columnCount) {
                this.selectedIndex = this.columnCount * (this.rowCount - 1) + this.selectedIndex;
            }
        } else if (action == 6) {
            if (this.selectedIndex < this.columnCount * (this.rowCount - 1)) {
                this.selectedIndex = this.selectedIndex + this.columnCount;
            } else {
                // From the last row the modulo wraps to the same column of row 0, which skipFirst
                // then pushes to row 1.
                this.selectedIndex = this.selectedIndex % this.columnCount;
            }
            if (this.skipFirst && this.selectedIndex < this.columnCount) {
                this.selectedIndex = this.columnCount + this.selectedIndex;
            }
        } else if (action == 2) {
            --this.selectedIndex;
            if (this.selectedIndex < 0) {
                // Stepping back from index 0 wraps to the last cell; because steps run row-major,
                // leaving column 0 goes to the end of the previous row.
                this.selectedIndex = this.columnCount * this.rowCount - 1;
            }
            if (this.skipFirst && this.selectedIndex < this.columnCount) {
                this.selectedIndex = this.columnCount * (this.rowCount - 1) + this.selectedIndex;
            }
        } else if (action == 5) {
            ++this.selectedIndex;
            if (this.selectedIndex > this.columnCount * this.rowCount - 1) {
                this.selectedIndex = 0;
            }
            if (this.skipFirst && this.selectedIndex < this.columnCount) {
                this.selectedIndex = this.columnCount + this.selectedIndex;
            }
        } else if (keyCode == -7) {
            // -7, which handlePointer sends for the right soft key, reports cancel as actionPrefix
            // + "?" and closes the menu.
            Display2.sendCommand(new StringBuffer().append(this.actionPrefix).append("?").toString());
            Display2.mainScreen.widgets.removeElement(this);
        } else if (action == 8 || keyCode == -6) {
            // In row mode the first cell of the row holding bracketed action text supplies the
            // command; a row with none leaves the menu open.
            if (this.rowMode) {
                int row = this.selectedIndex / this.columnCount;
                for (int col = 0; col < this.cells[row].length; ++col) {
                    if (this.cells[row][col] != null && this.cells[row][col].rawText != null) {
                        Display2.sendCommand(new StringBuffer().append(this.actionPrefix).append(this.cells[row][col].rawText).toString());
                        Display2.mainScreen.widgets.removeElement(this);
                        return -1000;
                    }
                }
            } else if (this.cells[this.selectedIndex / this.columnCount][this.selectedIndex % this.columnCount] != null && this.cells[this.selectedIndex / this.columnCount][this.selectedIndex % this.columnCount].rawText != null) {
                Display2.sendCommand(new StringBuffer().append(this.actionPrefix).append(this.cells[this.selectedIndex / this.columnCount][this.selectedIndex % this.columnCount].rawText).toString());
                Display2.mainScreen.widgets.removeElement(this);
            }
        }
        return -1000;
    }

    /**
     * Maps a tap to key handling and returns null on every path. Soft key areas act as -6 and -7,
     * a 20 px square at the top right as the key for action 1 and one near the bottom right as
     * action 6.
     */
    public final int[] handlePointer(int[] pt) {
        if (pt == null) {
            return null;
        }
        if (Display2.hitLeftSoftKey(pt)) {
            Display2.focusedWidget = null;
            this.handleKey(-6);
            return null;
        }
        if (Display2.hitRightSoftKey(pt)) {
            Display2.focusedWidget = null;
            this.handleKey(-7);
            return null;
        }
        if (Display2.hitTest(pt, Display2.screenWidth - 20, 0, 20, 20)) {
            this.handleKey(Display2.instance.getKeyCode(1));
            Display2.focusedWidget = null;
            return null;
        }
        if (Display2.hitTest(pt, Display2.screenWidth - 20, Display2.screenHeight - 30, 20, 20)) {
            this.handleKey(Display2.instance.getKeyCode(6));
            Display2.focusedWidget = null;
            return null;
        }
        // Cells are hit-tested where paint draws them, but each target is only as wide as the
        // cell's text, not its column, and rowHeight tall.
        int yPos = this.headerHeight;
        int colX = 0;
        int row = 0;
        do {
            if (row >= this.rowCount) {
                return null;
            }
            for (int col = 0; col < this.columnCount; ++col) {
                if (this.cells[row][col] == null) continue;
                colX = this.scrollX + this.columnOffset(col);
                if (this.alignment == 'r') {
                    colX += this.columnWidths[col] - this.cells[row][col].textWidth;
                } else if (this.alignment == 'c') {
                    colX += this.columnWidths[col] / 2 - this.cells[row][col].textWidth / 2;
                }
                if (Display2.hitTest(pt, colX, this.scrollY + yPos, this.cells[row][col].textWidth, this.rowHeight)) {
                    // A first tap on a cell selects it; a tap on the already selected cell
                    // confirms it through handleKey(-6).
                    if (this.selectedIndex != row * this.columnCount + col) {
                        this.selectedIndex = row * this.columnCount + col;
                        return null;
                    }
                    this.handleKey(-6);
                    return null;
                }
            }
            yPos += this.rowHeight;
            ++row;
        } while (true);
    }

    @Override
    public final byte status(Vector messages) {
        return 0;
    }

    /**
     * Sum of the widths of the columns before col; col == columnCount gives totalWidth, which
     * paint uses for the right grid line.
     */
    private int columnOffset(int col) {
        int offset = 0;
        for (int c = 0; c < col; ++c) {
            offset += this.columnWidths[c];
        }
        return offset;
    }

    /**
     * Each call also moves scrollX and scrollY by at most 16 px toward the selection, so scrolling
     * plays out over successive repaints.
     */
    public final void paint(Graphics g) {
        int row;
        int col;
        int x;
        int y;
        if (this.backgroundId == -1) {
            Display2.instance.drawNamedImage(g, "tou7", 0, 0, Display2.screenWidth, Display2.screenHeight);
        }
        col = 0;
        row = 0;
        this.headerHeight = this.header == null ? 0 : this.header.lineHeight;
        // x and y are the selected cell's top-left on screen before this frame's scroll step.
        x = this.scrollX + this.columnOffset(this.selectedIndex % this.columnCount);
        y = this.scrollY + this.rowHeight * (this.selectedIndex / this.columnCount) + this.headerHeight;
        // Left of the screen scrolls right 16 px, never past 0; past the right edge scrolls left
        // 16 px.
        if (x < 0) {
            this.scrollX = this.scrollX + 16;
            if (this.scrollX > 0) {
                this.scrollX = 0;
            }
        } else if (x + this.columnWidths[this.selectedIndex % this.columnCount] > Display2.screenWidth) {
            this.scrollX = this.scrollX - 16;
        }
        // A selected row at or above the header, plus row 0 under skipFirst, scrolls the grid down
        // 16 px capped at 0; a row bottom past screenHeight - 22 scrolls it up.
        if (y <= (this.header == null ? 0 : this.header.lineHeight) + (this.skipFirst ? this.rowHeight : 0)) {
            this.scrollY = this.scrollY + 16;
            if (this.scrollY > 0) {
                this.scrollY = 0;
            }
        }
        if (y + this.rowHeight > Display2.screenHeight - 22) {
            this.scrollY = this.scrollY - 16;
        }
        if (this.header != null && this.scrollY >= -this.headerHeight) {
            this.header.drawText(g, 57, this.scrollX, this.scrollY, false);
        }
        int yPos = this.headerHeight;
        int colX = 0;
        int visibleRows = 0;
        // Counts rows that fit above the 22 px bottom strip: e.g. scrollY 0, no header, rowHeight
        // 20, screen 208 stops at 200 > 186 and keeps 9, then it is capped at rowCount.
        while (visibleRows <= this.rowCount) {
            if (this.scrollY + this.headerHeight + this.rowHeight * visibleRows > Display2.screenHeight - 22) {
                --visibleRows;
                break;
            }
            ++visibleRows;
        }
        if (visibleRows > this.rowCount) {
            visibleRows = this.rowCount;
        }
        if (!this.noFocusHighlight) {
            colX = this.scrollX + this.columnOffset(this.selectedIndex % this.columnCount);
            yPos = this.scrollY + this.rowHeight * (this.selectedIndex / this.columnCount) + this.headerHeight;
            // The highlight is drawn only when the selected row's top lies above the bottom of the
            // visible rows.
            if (yPos < this.scrollY + this.headerHeight + this.rowHeight * visibleRows) {
                g.setClip(0, 0, Display2.screenWidth, Display2.screenHeight);
                g.setColor(2196636);
                if (this.rowMode) {
                    g.fillRect(this.scrollX, yPos, this.totalWidth, this.rowHeight);
                } else {
                    g.fillRect(colX, yPos, this.columnWidths[this.selectedIndex % this.columnCount], this.rowHeight);
                }
            }
        }
        if (this.showGridLines) {
            g.setClip(0, 0, Display2.screenWidth, Display2.screenHeight);
            g.setColor(16777215);
            yPos = this.scrollY + this.headerHeight;
            // Lines are drawn for the visible rows only, which also limit the cell loop below
            int line = 0;
            while (line <= visibleRows) {
                g.drawLine(this.scrollX, yPos + this.rowHeight * line, this.scrollX + this.totalWidth, yPos + this.rowHeight * line);
                ++line;
            }
            line = 0;
            while (line <= this.columnCount) {
                g.drawLine(this.scrollX + this.columnOffset(line), yPos, this.scrollX + this.columnOffset(line), yPos + this.rowHeight * visibleRows);
                ++line;
            }
        }
        // When the loop breaks, row is left at the last drawn row, which decides the down arrow
        // below.
        yPos = this.headerHeight;
        for (row = 0; row < this.cells.length; ++row) {
            for (col = 0; col < this.cells[row].length; ++col) {
                if (this.cells[row][col] == null) continue;
                colX = this.scrollX + this.columnOffset(col);
                if (this.alignment == 'r') {
                    colX += this.columnWidths[col] - this.cells[row][col].textWidth;
                } else if (this.alignment == 'c') {
                    colX += this.columnWidths[col] / 2 - this.cells[row][col].textWidth / 2;
                }
                this.cells[row][col].drawText(g, 57, colX, this.scrollY + yPos, false);
            }
            yPos += this.rowHeight;
            if (this.header == null) {
                if (yPos >= this.rowHeight * visibleRows) break;
            } else if (yPos >= this.rowHeight * visibleRows + this.header.lineHeight) {
                break;
            }
        }
        if (this.scrollY < 0) {
            // The up arrow bobs by frameCount % 4 while rows are scrolled above the top.
            Display2.instance.drawArrow(g, Display2.screenWidth - 10, Display2.frameCount % 4, 2);
        }
        // A down arrow shows when the cell loop broke before the final row.
        if (row < this.cells.length - 1) {
            Display2.instance.drawArrow(g, Display2.screenWidth - 10, Display2.screenHeight - 30 - Display2.frameCount % 4, 3);
        }
        if (this.softKeys != null) {
            // Entries 1 and 3 of the array from splitButtonLabels are passed as the two labels.
            Display2.instance.drawSoftKeys(g, this.softKeys[1], this.softKeys[3], false);
        }
    }
}
