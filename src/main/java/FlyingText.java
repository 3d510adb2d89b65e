/*
 * Animates a text label or icon over successive frames and reports when it is done. When arcIndex
 * is non-negative, each call moves it by the next (dx, dy) pair of arcTable, negating dx unless
 * movingRight and subtracting dy, and finishes after the last pair; otherwise frame counts down
 * once every period frames, and with positive easing x and y close 1/frame of the gap to targetX
 * and targetY per step. measureWidth must run before text is drawn, since the clip uses textWidth.
 */
import javax.microedition.lcdui.Graphics;

public final class FlyingText {
    String text;
    int textWidth;
    int x;
    int y;
    int targetX;
    int targetY;
    int frame;
    int easing;
    private int period;
    String iconName;
    byte iconIndex;
    byte arcIndex;
    boolean movingRight;
    // Per-frame (dx, dy) steps for each arc path
    private static byte[][] arcTable = new byte[][]{{3, 9, 3, -9, 3, 6, 3, -6, 3, 3, 3, -3, 3, 1, 3, -1, 3, -2, 3, -3}, {3, 12, 3, 9, 3, 6, 3, 3, 3, 0, 3, -3, 3, -6, 3, -9, 3, -12, 3, -15}, {6, 6, 5, 4, 3, 4, 3, 1, 3, 0, 3, -1, 2, -3, 2, -4, 1, -6, 1, -8}, {2, 3, 2, -3, 2, 2, 2, -2, 2, 1, 2, -1, 2, 0, 2, 0}};

    public FlyingText() {
        this.easing = 0;
        this.period = 1;
        this.arcIndex = -1;
    }

    public final boolean animate(Graphics g, int frameNum) {
        if (this.arcIndex >= 0) {
            if (this.movingRight) {
                this.x = this.x + arcTable[this.arcIndex][this.frame << 1];
            } else {
                this.x = this.x - arcTable[this.arcIndex][this.frame << 1];
            }

            this.y = this.y - arcTable[this.arcIndex][(this.frame << 1) + 1];
            ++this.frame;
        }

        if (this.iconName != null) {
            Display2.instance.drawIcon(g, this.x, this.y, this.iconName, this.iconIndex, -1);
        } else {
            g.setClip(this.x, this.y, this.textWidth, 30);
            g.setColor(0);
            g.drawString(this.text, this.x + 1, this.y + 1, 20);
            g.setColor(16777215);
            g.drawString(this.text, this.x, this.y, 20);
        }

        if (this.arcIndex >= 0) {
            return this.frame << 1 >= arcTable[this.arcIndex].length;
        } else {
            if (frameNum % this.period == 0) {
                if (this.easing > 0) {
                    int xDiff = Math.abs(this.targetX - this.x);
                    int yDiff = Math.abs(this.targetY - this.y);
                    // When frame exceeds both remaining distances it is cut to the larger, so each
                    // step moves at least 1 px on the longer axis; e.g. frame 10 with distances 4
                    // and 2 becomes 4.
                    if (this.frame > xDiff && this.frame > yDiff) {
                        this.frame = xDiff > yDiff ? xDiff : yDiff;
                    }

                    if (this.frame > 0) {
                        this.x += (this.targetX - this.x) / this.frame;
                        this.y += (this.targetY - this.y) / this.frame;
                    }
                }

                --this.frame;
            }

            return this.frame <= 0;
        }
    }

    public final int measureWidth() {
        if (this.iconName != null) {
            // Icon width is estimated at 7 px per character of iconName.
            this.textWidth = 7 * this.iconName.length();
        } else {
            this.textWidth = Display2.font.stringWidth(this.text);
        }

        return this.textWidth;
    }
}
