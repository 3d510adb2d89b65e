/*
 * Loads a strip of equal-width cells from a byte record and draws one cell at a time with MIDP
 * Graphics. The constructor reads the cell size, the per-frame offsets into a cell sequence and
 * the embedded image. Before decoding the image, it may recolor the palette according to the
 * name's final letter. drawFrame, drawScrolling and drawForState pick a cell from a frame's
 * sequence by tick, while drawIcon addresses cells directly by index. Each draw shows a single
 * cell, either by clipping and shifting the whole strip or by drawing one mirrored region.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class AnimatedEmoticon {
    String imageName;
    private byte frameCount;
    int frameWidth;
    /**
     * Start positions into frameSequence, frameCount+1 entries; frame i uses the entries from
     * offsets[i] up to but not including offsets[i+1].
     */
    private byte[] frameOffsets;
    private int frameColumns;
    int frameHeight;
    /**
     * Cell numbers for all frames back to back; 255 draws nothing, and a value of 128 or more
     * means cell value minus 128, mirrored.
     */
    private byte[] frameSequence;
    private Image image = null;
    /**
     * Raw sequence value chosen by the last drawFrame call that reached a sequence, taken before
     * the mirror adjustment.
     */
    int lastFrame;

    public AnimatedEmoticon(byte[] data, String name) {
        this.imageName = name;
        this.frameWidth = data[2] & 255;
        this.frameHeight = data[3] & 255;
        this.frameCount = data[6];
        this.frameOffsets = new byte[this.frameCount + 1];
        System.arraycopy(data, 7, this.frameOffsets, 0, this.frameCount + 1);
        // This is the same byte as frameOffsets[frameCount], so it matches the sequence array
        // length; the image bytes begin right after the sequence.
        byte sequenceLength = data[7 + this.frameCount];
        this.frameSequence = new byte[this.frameOffsets[this.frameCount]];
        System.arraycopy(data, 8 + this.frameCount, this.frameSequence, 0, sequenceLength);
        char suffix;
        // A trailing letter in the name selects a palette variant
        if ((suffix = name.charAt(name.length() - 1)) >= 65) {
            byte[] palette;
            if (suffix >= 65 && suffix <= 90) {
                // For example, a name ending in 'C' gives level 3 and selects row 3 of the table;
                // row 0 holds the colors to match, and lowercase letters work the same way with
                // lowerPalettes.
                int level = suffix - 65 + 1;
                palette = ProfileScreen.extractPalette(data, 8 + this.frameCount + sequenceLength + 37);
                recolor(level, palette, ProfileScreen.upperPalettes);
                // The recolored palette must be written back before createImage below, because the
                // image is decoded from these same bytes.
                ProfileScreen.writePalette(palette, data, palette.length, 8 + this.frameCount + sequenceLength + 37);
            } else if (suffix >= 97 && suffix <= 122) {
                int level = suffix - 97 + 1;
                palette = ProfileScreen.extractPalette(data, 8 + this.frameCount + sequenceLength + 37);
                recolor(level, palette, ProfileScreen.lowerPalettes);
                ProfileScreen.writePalette(palette, data, palette.length, 8 + this.frameCount + sequenceLength + 37);
            }
        }

        this.image = Image.createImage(data, 8 + this.frameCount + sequenceLength, data.length - (8 + this.frameCount + sequenceLength));
        // Number of cells in the strip; drawIcon allows twice this many indices because each cell
        // also has a mirrored index.
        this.frameColumns = this.image.getWidth() / this.frameWidth;
    }

    /**
     * Walks RGB triples after the first four bytes; a color found in table[0] at some column
     * becomes table[level][column], and colors not found, or levels with no row, stay unchanged.
     */
    private static void recolor(int level, byte[] data, int[][] table) {
        int column = 0;

        int pos;
        for (pos = 4; pos < data.length; pos += 3) {
            int color = (255 & data[pos]) << 16 | (255 & data[pos + 1]) << 8 | 255 & data[pos + 2];

            for (column = 0; column < table[0].length; ++column) {
                if (color == table[0][column]) {
                    if (table.length > level) {
                        data[pos] = (byte) (table[level][column] >> 16 & 255);
                        data[pos + 1] = (byte) (table[level][column] >> 8 & 255);
                        data[pos + 2] = (byte) (table[level][column] & 255);
                    }
                    break;
                }
            }
        }

    }

    public final void drawFrame(Graphics graphics, int x, int y, int frame, int tick) {
        try {
            // Clips to one cell whose horizontal center is x+8 and whose bottom edge is y, so only
            // that cell of the strip shows.
            graphics.setClip(x + 8 - this.frameWidth / 2, y - this.frameHeight, this.frameWidth, this.frameHeight);
            // Frame numbers past the loaded frames fall back: 10 draws frame 4, 11 draws frame 6,
            // and any other number draws nothing.
            if (frame >= this.frameCount) {
                if (frame == 10) {
                    this.drawFrame(graphics, x, y, 4, tick);
                    return;
                }
                if (frame == 11) {
                    this.drawFrame(graphics, x, y, 6, tick);
                }
                return;
            }

            if (this.frameOffsets[frame + 1] - this.frameOffsets[frame] == 0) {
                return;
            }

            // The tick cycles through the frame's slice; for example, offsets 3 and 6 with tick 7
            // pick sequence index 3 + 7 % 3 = 4.
            int cell = this.frameSequence[this.frameOffsets[frame] + tick % (this.frameOffsets[frame + 1] - this.frameOffsets[frame])] & 255;
            this.lastFrame = cell;
            if (cell < 255) {
                // Cells from 128 upward are drawn mirrored
                if (cell >= 128) {
                    cell -= 128;
                    int left = x + (8 - this.frameWidth / 2);
                    // Transform 2 is Sprite.TRANS_MIRROR, so just this cell's region is flipped
                    // horizontally; anchor 20 is TOP|LEFT.
                    graphics.drawRegion(this.image, this.frameWidth * cell, 0, this.frameWidth, this.frameHeight, 2, left, y - this.frameHeight, 20);
                } else {
                    // Shifting the whole strip left by cell widths places the wanted cell inside
                    // the clip.
                    graphics.drawImage(this.image, x + (8 - this.frameWidth / 2 - this.frameWidth * cell), y - this.frameHeight, 20);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Restoring the full-screen clip in finally keeps the cell clip from affecting later
            // drawing, even after an exception.
            graphics.setClip(0, 0, Display2.screenWidth, Display2.screenHeight);
        }
    }

    /**
     * Draws frame 0's current cell with its left edge at x, clipped to the horizontal window from
     * offsetX to offsetX+width.
     */
    public final void drawScrolling(Graphics graphics, int x, int y, int frame, int tick, int offsetX, int width) {
        int left = x;
        int clipWidth = this.frameWidth;
        int clipX = left;
        if (left <= offsetX) {
            // Cell partly left of the window: x 5, offsetX 10 and frameWidth 16 keep 11 pixels
            // starting at 10.
            clipWidth = left + this.frameWidth - offsetX;
            if (clipWidth < 0) {
                clipWidth = 0;
            }

            clipX = offsetX;
        }

        // Cell past the right edge: offsetX 0, width 100, x 90 and frameWidth 16 leave a clip 10
        // pixels wide.
        if (left > offsetX + width - this.frameWidth) {
            clipWidth = offsetX + width - left;
        }

        graphics.setClip(clipX, y - this.frameHeight, clipWidth, this.frameHeight);
        int cell = this.frameSequence[0] & 255;
        if (0 < this.frameCount) {
            if (this.frameOffsets[1] - this.frameOffsets[0] == 0) {
                return;
            }

            cell = this.frameSequence[this.frameOffsets[0] + tick % (this.frameOffsets[1] - this.frameOffsets[0])] & 255;
        }

        // Anchor 36 is BOTTOM|LEFT, so y is the bottom edge; cells from 128 upward are mirrored.
        if (cell >= 128 && cell < 255) {
            graphics.drawRegion(this.image, this.frameWidth * (cell - 128), 0, this.frameWidth, this.frameHeight, 2, left, y, 36);
        } else if (cell < 255) {
            left += -this.frameWidth * cell;
            graphics.drawImage(this.image, left, y, 36);
        }

    }

    public final void drawForState(Graphics graphics, SpriteFactory state, int x, int y, int tick) {
        // A zero width marks a state not yet sized, so it takes this strip's cell size once.
        if (state.width == 0) {
            state.width = this.frameWidth;
            state.height = this.frameHeight;
        }

        this.drawFrame(graphics, x, y, state.frame, tick);
    }

    /**
     * An even index draws cell index/2, and an odd index draws mirrored cell (index-1)/2; anchor 6
     * is VCENTER|LEFT.
     */
    public final void drawIcon(Graphics graphics, int x, int y, int index, boolean flag) {
        graphics.setClip(x, y - this.frameHeight / 2, this.frameWidth, this.frameHeight);
        // Names "53" and "54" show indices 24 and up only when flag is set; otherwise those
        // indices go to the strip named with an "a" prefix.
        if (index < this.frameColumns << 1 && ((!"53".equals(this.imageName) && !"54".equals(this.imageName)) || index < 24 || flag)) {
            if (index % 2 == 1) {
                graphics.drawRegion(this.image, this.frameWidth * ((index - 1) / 2), 0, this.frameWidth, this.frameHeight, 2, x, y, 6);
            } else {
                graphics.drawImage(this.image, x - this.frameWidth * (index / 2), y, 6);
            }
        } else if (!"53".equals(this.imageName) && !"54".equals(this.imageName) && this.imageName.indexOf("53") != 0 && this.imageName.indexOf("54") != 0) {
            SpriteFactory.getEmoticon("14").drawIcon(graphics, x, y, 0, false);
            Display2.messageQueue.addElement("<msg>ch name " + this.imageName + " index " + index);
        } else {
            AnimatedEmoticon extra;
            // For example, name "53", index 30 and flag false make strip "a53" draw index 6, which
            // is cell 3 unmirrored.
            if ((extra = SpriteFactory.getEmoticon("a" + this.imageName)) != null && extra.frameColumns << 1 > index - 24) {
                extra.drawIcon(graphics, x, y, index - 24, false);
            }
        }

        graphics.setClip(0, 0, Display2.screenWidth, Display2.screenHeight);
    }
}
