import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Set;

import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

public class RichTextTest {
    @Before
    public void start() throws Exception {
        Emulator.start();
        RichText.outlineOn = RichText.blinkOn = RichText.outlineParsed = RichText.blinkParsed = false;
    }

    private static Set<Integer> colours(RichText text) {
        Image image = Image.createImage(Display2.screenWidth, 40);
        text.drawText(image.getGraphics(), 0xffffff, 0, 0, false);
        int[] rgb = new int[Display2.screenWidth * 40];
        image.getRGB(rgb, 0, Display2.screenWidth, 0, 0, Display2.screenWidth, 40);
        Set<Integer> seen = new HashSet<>();
        for (int pixel : rgb) {
            seen.add(pixel & 0xffffff);
        }
        return seen;
    }

    // Text is drawn smoothed: a colour shows as pixels in which its channel leads.
    private static boolean has(Set<Integer> seen, int shift) {
        return seen.stream().anyMatch(c -> {
            int lead = c >> shift & 255;
            return lead > (c >> ((shift + 8) % 24) & 255) + 60 && lead > (c >> ((shift + 16) % 24) & 255) + 60;
        });
    }

    // P4: colour codes, icons by name and outlined text are drawn on the canvas.
    @Test
    public void drawsColoursIconsAndOutline() {
        RichText text = new RichText();
        text.layoutText("\u001b1红字{ok}\u00143边", 0, 1000, '0', '0');
        assertTrue(text.textWidth > 18);
        Set<Integer> seen = colours(text);
        assertTrue(has(seen, 16));
        assertTrue(has(seen, 8));
        int[] icon = new int[1];
        Display2.loadImage("icons").getRGB(icon, 0, 1, 34 * 16 + 8, 8, 1, 1);
        assertTrue(seen.contains(icon[0] & 0xffffff));
    }

    // P4: blinking text changes colour with the frame count.
    @Test
    public void blinkAlternatesColours() {
        RichText text = new RichText();
        text.layoutText("\u001613闪", 0, 1000, '0', '0');
        Set<Integer> seen = new HashSet<>();
        for (int i = 0; i < 8; ++i) {
            seen.addAll(colours(text));
            Emulator.frames(1);
        }
        assertTrue(has(seen, 16));
        assertTrue(has(seen, 8));
    }

    // A line longer than the wrap width stops where the width runs out; the rest starts the next line.
    @Test
    public void wrapsAtTheWidth() {
        RichText line = new RichText();
        String text = "一二三四五六七八九十";
        int end = line.layoutText(text, 0, Display2.fontWidth * 4, '0', '0');
        assertEquals(4, end);
        assertEquals(Display2.fontWidth * 4, line.textWidth);
    }
}
