/*
 * Full-screen picker for faces arranged in cellCount groups of 3x3, with up to three groups per
 * grid row. Key and pointer events only store a key, change the selection or start a hold
 * countdown; a thread started in the constructor polls every 100 ms, applies the pending key and
 * repaints. The selection is kept as selectedRow, the group, and selectedCol, position 0 to 8
 * inside it, mirrored into inputForm.faceIndex = selectedRow * 9 + selectedCol, which paint reads.
 * Confirming calls insertFace on the form and shows its currentScreen; going back only shows that
 * screen.
 */
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Graphics;

public final class ShortcutCanvas extends FullCanvas implements Runnable {
    private int scrollOffset = 0;
    private int canvasWidth = this.getWidth();
    private int selectedRow;
    private int selectedCol;
    /**
     * Pixel step between faces inside a group; each face is drawn 18 px square.
     */
    private int cellSpacing = 19;
    /**
     * Side of one group's square; three 19 px face steps take 57 px of it.
     */
    private int cellSize = 59;
    /**
     * Number of 3x3 groups; faces at or past ChatInputForm.faceCount are skipped in every group.
     */
    private int cellCount = 6;
    private int columnCount;
    private int gridLeft;
    /**
     * True until a first digit key has picked a group; the next digit then picks the face.
     */
    boolean awaitingFirstDigit;
    private int contentHeight;
    /**
     * -1000 means no key waits; keyPressed stores a code and run consumes it.
     */
    private int pendingKey = -1000;
    /**
     * Countdown in run ticks, set by a face tap and cleared on pointer release.
     */
    private int holdTicks = 0;
    private final ChatInputForm inputForm;

    ShortcutCanvas(ChatInputForm form) {
        super();
        this.awaitingFirstDigit = true;
        // Groups per grid row are width / cellSize, at most 3; e.g. width 176 gives 2 and gridLeft
        // (176 - 118) / 2 = 29, and 6 groups then make 3 grid rows, 177 px, plus a caption line
        // and 4 px.
        this.columnCount = this.canvasWidth / this.cellSize > 3 ? 3 : this.canvasWidth / this.cellSize;
        this.gridLeft = (this.canvasWidth - this.columnCount * this.cellSize) / 2;
        this.contentHeight = ((this.cellCount - 1) / this.columnCount + 1) * this.cellSize + Display2.fontHeight + 4;
        this.inputForm = form;
        this.setFullScreenMode(true);
        (new Thread(this)).start();
    }

    @Override
    protected final void paint(Graphics g) {
        g.setFont(Display2.font);
        // Content shorter than the view is centred vertically; taller content keeps the offset run
        // scrolls to.
        if (this.contentHeight < Display2.viewHeight) {
            this.scrollOffset = (Display2.viewHeight - this.contentHeight) / 2;
        }
        g.setClip(0, 0, Display2.screenWidth, Display2.viewHeight);
        g.setColor(16777215);
        g.fillRect(0, 0, Display2.screenWidth, Display2.viewHeight);
        for (int group = 0; group < this.cellCount; ++group) {
            int left = this.gridLeft + group % this.columnCount * this.cellSize;
            int top = group / this.columnCount * this.cellSize + 2 + this.scrollOffset;
            g.setClip(0, 0, Display2.screenWidth, Display2.screenHeight);
            g.setColor(6054237);
            g.drawRect(left - 2, top - 2, this.cellSize, this.cellSize);
            for (int row = 0; row < 3; ++row) {
                for (int col = 0; col < 3; ++col) {
                    // Faces are numbered 9 per group in reading order; e.g. group 1, row 1, column
                    // 2 is face 9 + 3 + 2 = 14.
                    int face = group * 9 + row * 3 + col;
                    if (face >= ChatInputForm.faceCount) {
                        break;
                    }
                    // The first 18 faces come from the sprite set, the rest from the "face" strip image
                    if (face < 18) {
                        Display2.instance.drawIcon(g, left + col * this.cellSpacing, top + row * this.cellSpacing, face, true);
                    } else {
                        // The strip is clipped to one 18 px cell and shifted left 18 px per face
                        // past 18, e.g. 36 px for face 20.
                        g.setClip(left + col * this.cellSpacing, top + row * this.cellSpacing, 18, 18);
                        g.drawImage(Display2.loadImage("face"), left + col * this.cellSpacing - (face - 18) * 18, top + row * this.cellSpacing, 20);
                    }
                    // Once a group is chosen by digit, its other faces show the second digit that
                    // picks them, 1 to 9.
                    if (this.inputForm.faceIndex >= 0 && this.selectedRow == group && face != this.inputForm.faceIndex && !this.awaitingFirstDigit) {
                        Display2.instance.drawDigit(g, left + col * this.cellSpacing, top + row * this.cellSpacing, row * 3 + col + 1);
                    }
                    // The current face gets three nested outlines.
                    if (this.inputForm.faceIndex == face) {
                        g.setClip(0, 0, Display2.screenWidth, Display2.viewHeight);
                        g.setColor(15469541);
                        g.drawRect(left + col * this.cellSpacing, top + row * this.cellSpacing, 17, 17);
                        g.setColor(0);
                        g.drawRect(left + col * this.cellSpacing - 1, top + row * this.cellSpacing - 1, 19, 19);
                        g.drawRect(left + col * this.cellSpacing + 1, top + row * this.cellSpacing + 1, 15, 15);
                    }
                }
            }
        }
        g.setClip(0, 0, this.canvasWidth, Display2.viewHeight);
        g.setColor(0);
        // Only while the form is active with a face selected, the caption shows the two digits
        // that select it, group then position; e.g. group 1, position 4 reads 25.
        if (this.inputForm.active && this.inputForm.faceIndex >= 0) {
            g.drawString(new StringBuffer().append("当前图标快捷键是").append(this.selectedRow + 1).append(this.selectedCol + 1).toString(), 0, this.contentHeight - Display2.fontHeight - 2 + this.scrollOffset, 20);
        }
        String okLabel = "确定";
        int labelWidth = Display2.font.stringWidth(okLabel);
        // Both buttons are panels sized from the first label's width plus an icon, with text drawn
        // twice, black 1 px offset under white.
        Display2.instance.drawPanel(g, 3, Display2.viewHeight - Display2.fontHeight - 4, labelWidth + 10 + 18, Display2.fontHeight + 4);
        Display2.instance.drawIcon(g, 8, Display2.viewHeight - 19, 34, false);
        g.setColor(0);
        g.setClip(0, 0, Display2.screenWidth, Display2.viewHeight);
        g.drawString(okLabel, 27, Display2.viewHeight - Display2.fontHeight - 1 + 1, 20);
        g.setColor(16777215);
        g.drawString(okLabel, 26, Display2.viewHeight - Display2.fontHeight - 1, 20);
        String backLabel = "返回";
        Display2.instance.drawPanel(g, this.canvasWidth - labelWidth - 13 - 18, Display2.viewHeight - Display2.fontHeight - 4, labelWidth + 10 + 18, Display2.fontHeight + 4);
        Display2.instance.drawIcon(g, this.canvasWidth - 8 + 1 - labelWidth - 18, Display2.viewHeight - 19, 35, false);
        g.setColor(0);
        g.setClip(0, 0, Display2.screenWidth, Display2.viewHeight);
        g.drawString(backLabel, this.canvasWidth - labelWidth - 8 + 1, Display2.viewHeight - Display2.fontHeight - 1 + 1, 20);
        g.setColor(16777215);
        g.drawString(backLabel, this.canvasWidth - labelWidth - 8, Display2.viewHeight - Display2.fontHeight - 1, 20);
    }

    @Override
    protected final void keyPressed(int keyCode) {
        this.pendingKey = keyCode;
    }

    @Override
    protected final void pointerPressed(int px, int py) {
        int[] pt = { px, py };

        for (int group = 0; group < this.cellCount; ++group) {
            int left = this.gridLeft + group % this.columnCount * this.cellSize;
            int top = group / this.columnCount * this.cellSize + 2 + this.scrollOffset;

            for (int row = 0; row < 3; ++row) {
                for (int col = 0; col < 3; ++col) {
                    int face;
                    if ((face = group * 9 + row * 3 + col) >= ChatInputForm.faceCount) {
                        break;
                    }

                    // A first tap selects the face and starts a 10-tick hold countdown; tapping
                    // the selected face again inserts it and returns to the form's screen.
                    if (Display2.hitTest(pt, left + col * this.cellSpacing, top + row * this.cellSpacing, 18, 18)) {
                        if (this.inputForm.faceIndex != face) {
                            this.inputForm.faceIndex = face;
                            this.selectedRow = group;
                            this.selectedCol = row * 3 + col;
                            this.repaint();
                            this.holdTicks = 10;
                        } else {
                            this.inputForm.insertFace();
                            Display2.show(this.inputForm.currentScreen);
                        }

                        break;
                    }
                }
            }
        }

        // The bottom-left 60x30 area inserts the current face, the bottom-right one returns
        // without inserting.
        if (Display2.hitTest(pt, 0, Display2.viewHeight - Display2.fontHeight - 4, 60, 30)) {
            this.inputForm.insertFace();
            Display2.show(this.inputForm.currentScreen);
        } else if (Display2.hitTest(pt, Display2.screenWidth - 60, Display2.viewHeight - Display2.fontHeight - 4, 60, 30)) {
            Display2.show(this.inputForm.currentScreen);
        }
    }

    @Override
    protected final void pointerReleased(int px, int py) {
        // Release cancels the hold countdown, so only a press held until run counts down to 1
        // inserts.
        this.holdTicks = 0;
    }

    @Override
    public final void run() {
        while (true) {
            try {
                // Holding a pointer on a face inserts it once the countdown reaches 1
                if (this.holdTicks != 0) {
                    if (this.holdTicks == 1 && this.inputForm.faceIndex >= 0) {
                        this.inputForm.insertFace();
                        Display2.show(this.inputForm.currentScreen);
                    }
                    // Set to 10 by a tap, the insert fires on the tenth pass, about one second
                    // after the press.
                    --this.holdTicks;
                }

                int action = Display2.keyAction(this.pendingKey);
                // Digit keys 1-9: first digit picks the group, second picks the face inside it
                if (this.pendingKey >= 49 && this.pendingKey <= 57) {
                    if (this.awaitingFirstDigit) {
                        // Keys '1' to '9' are codes 49 to 57; the group is the digit minus one,
                        // capped at the last group, and the old position is kept so the highlight
                        // jumps into that group.
                        this.selectedRow = this.pendingKey - 49;
                        if (this.selectedRow >= this.cellCount) {
                            this.selectedRow = this.cellCount - 1;
                        }

                        this.awaitingFirstDigit = false;
                        this.inputForm.faceIndex = this.selectedRow * 9 + this.selectedCol;
                    } else {
                        // The second digit picks the position; e.g. '2' then '5' gives face 1 * 9
                        // + 4 = 13, clamped to the last face, which is inserted at once.
                        this.selectedCol = this.pendingKey - 49;
                        this.awaitingFirstDigit = true;
                        this.inputForm.faceIndex = this.selectedRow * 9 + this.selectedCol;
                        if (this.inputForm.faceIndex >= ChatInputForm.faceCount) {
                            this.inputForm.faceIndex = ChatInputForm.faceCount - 1;
                            this.selectedRow = this.cellCount - 1;
                            this.selectedCol = ChatInputForm.faceCount - this.selectedRow * 9 - 1;
                        }

                        this.inputForm.insertFace();
                        Display2.show(this.inputForm.currentScreen);
                    }

                    this.repaint();
                    this.pendingKey = -1000;
                } else {
                    // -1 means nothing selected yet; the first tick starts at face 0.
                    if (this.inputForm.faceIndex == -1) {
                        this.inputForm.faceIndex = 0;
                        this.selectedCol = 0;
                        this.selectedRow = 0;
                        this.repaint();
                    }

                    move:
                    {
                        if (action == 1) {
                            this.scrollOffset += 5;
                            if (this.scrollOffset > 0) {
                                this.scrollOffset = 0;
                            }

                            // Up is ignored in the top face row of the top grid row; otherwise it
                            // moves up three positions, and from a top face row into the group one
                            // grid row up at the same column of its bottom face row, e.g. with 2
                            // groups per row, group 3 position 1 becomes group 1 position 7.
                            if (this.selectedRow < this.columnCount && this.selectedCol < 3) {
                                break move;
                            }

                            this.selectedCol -= 3;
                            if (this.selectedCol < 0) {
                                this.selectedRow -= this.columnCount;
                                this.selectedCol += 9;
                            }
                        }

                        if (action == 6) {
                            // Down scrolls 5 px while content is taller than the view, stopping
                            // when the content's bottom reaches the view's bottom.
                            if (this.contentHeight > Display2.viewHeight) {
                                this.scrollOffset -= 5;
                            }

                            if (this.scrollOffset < Display2.viewHeight - this.contentHeight && Display2.viewHeight < this.contentHeight) {
                                this.scrollOffset = Display2.viewHeight - this.contentHeight;
                            }

                            // Moving down three positions is undone if it passes the last face;
                            // past a group's bottom face row it enters the group one grid row
                            // below at its top face row, the branches for the last grid rows
                            // choose another target, and the clamp after this block keeps the
                            // index within the faces.
                            this.selectedCol += 3;
                            if (this.selectedRow * 9 + this.selectedCol >= ChatInputForm.faceCount) {
                                this.selectedCol -= 3;
                            } else if (this.selectedCol > 8) {
                                if (this.selectedRow / this.columnCount == this.cellCount / this.columnCount) {
                                    this.selectedCol -= 3;
                                } else if (this.selectedRow / this.columnCount == this.cellCount / this.columnCount - 1) {
                                    if (this.selectedRow + this.columnCount >= this.cellCount) {
                                        this.selectedRow = this.cellCount / this.columnCount * this.columnCount;
                                        this.selectedCol = 0;
                                    } else {
                                        this.selectedRow += this.columnCount;
                                        this.selectedCol -= 9;
                                    }
                                } else {
                                    this.selectedRow += this.columnCount;
                                    this.selectedCol -= 9;
                                }
                            }
                        }

                        if (action == 2) {
                            // At a group's left edge, left goes to the neighbouring group's right
                            // end of the same face row; from the leftmost group it goes to the end
                            // of the previous face row in that grid row's last group, e.g. with 2
                            // per row, group 2 position 3 becomes group 3 position 2; position 0
                            // goes to position 8 of the previous group, staying at 0 in group 0.
                            if (this.selectedCol % 3 == 0) {
                                if (this.selectedRow % this.columnCount != 0) {
                                    --this.selectedRow;
                                    this.selectedCol += 2;
                                } else if (this.selectedCol == 0) {
                                    --this.selectedRow;
                                    if (this.selectedRow < 0) {
                                        this.selectedRow = 0;
                                    } else {
                                        this.selectedCol = 8;
                                    }
                                } else {
                                    this.selectedRow = this.selectedRow + this.columnCount - 1 >= this.cellCount ? this.cellCount - 1 : this.selectedRow + this.columnCount - 1;
                                    --this.selectedCol;
                                }
                            } else {
                                --this.selectedCol;
                            }
                        }

                        if (action == 5) {
                            // Right stops at the last face and mirrors left: from a right edge it
                            // enters the next group in the grid row, from the rightmost group it
                            // goes to the first group's next face row, and position 8 goes to
                            // position 0 of the next group.
                            if (this.selectedRow * 9 + this.selectedCol == ChatInputForm.faceCount - 1) {
                                break move;
                            }

                            if (this.selectedCol % 3 == 2) {
                                if (this.selectedRow % this.columnCount != this.columnCount - 1) {
                                    ++this.selectedRow;
                                    this.selectedCol -= 2;
                                } else if (this.selectedCol == 8) {
                                    ++this.selectedRow;
                                    if (this.selectedRow >= this.cellCount) {
                                        this.selectedRow = this.cellCount - 1;
                                    } else {
                                        this.selectedCol = 0;
                                    }
                                } else {
                                    this.selectedRow = this.selectedRow - this.columnCount + 1 < 0 ? 0 : this.selectedRow - this.columnCount + 1;
                                    ++this.selectedCol;
                                }
                            } else {
                                ++this.selectedCol;
                            }
                        }

                        this.inputForm.faceIndex = this.selectedRow * 9 + this.selectedCol;
                        // An index past the last face is pulled back to it, with the row and
                        // column reset to the last group's last position.
                        if (this.inputForm.faceIndex >= ChatInputForm.faceCount) {
                            this.inputForm.faceIndex = ChatInputForm.faceCount - 1;
                            this.selectedRow = this.cellCount - 1;
                            this.selectedCol = 8;
                        }

                        if (this.inputForm.faceIndex < 0) {
                            this.inputForm.faceIndex = 0;
                            this.repaint();
                        }

                        // -6 or action 8 inserts the face and returns to the form's screen; -7
                        // returns without inserting.
                        if (this.pendingKey == -6 || action == 8) {
                            this.inputForm.insertFace();
                            Display2.show(this.inputForm.currentScreen);
                        }

                        if (this.pendingKey == -7) {
                            Display2.show(this.inputForm.currentScreen);
                        }
                    }

                    this.repaint();
                    this.pendingKey = -1000;
                }

                this.pendingKey = -1000;
                Thread.sleep(100L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }
}
