import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

public class MapTest {
    @Before
    public void start() throws Exception {
        Emulator.start();
        Emulator.connect();
    }

    private static boolean shows(int colour, Image image) {
        int[] rgb = new int[image.getWidth() * image.getHeight()];
        image.getRGB(rgb, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
        for (int pixel : rgb) {
            if ((pixel & 0xffffff) == colour) {
                return true;
            }
        }
        return false;
    }

    // P1: the map shows, its commands change it, * toggles the grid, the pilot menu and delete.
    @Test
    public void mapShowsAndChanges() {
        Emulator.receive("<mp>1080,林间,1,1|#####|#...#|#####");
        MapPanel map = Display2.mainScreen.mapPanel;
        assertSame(map, Emulator.top());
        Emulator.receive("map tile 2 1 ~");
        assertTrue(shows(0x2040c0, Emulator.screen()));
        Emulator.key('*');
        assertTrue(map.showGrid);
        Emulator.receive("<pilot>menu:mapmenu");
        Emulator.action(Emulator.FIRE);
        assertEquals("mapmenu", Emulator.waitSent("mapmenu"));
        Emulator.receive("<pilot>delete");
        assertEquals(null, Display2.mainScreen.mapPanel);
        assertTrue(Display2.mainScreen.widgets.isEmpty());
    }

    // Without a map, * cycles the star modes as the setting says.
    @Test
    public void starCyclesModes() {
        Display2.currentScreen = new ProfileScreen();
        Display2.setSetting("setStarKey", "3");
        Display2.starMode = 0;
        Emulator.key('*');
        Emulator.key('*');
        assertEquals(2, Display2.starMode);
        Emulator.key('*');
        assertEquals(0, Display2.starMode);
    }

    // P2: a map change runs the transition to the loading screen, with a tip, until the new map
    // comes; then it fades in, also after a palette variant was drawn.
    @Test
    public void mapChangeRunsTransition() {
        Emulator.receive("<pmg>走{.53B}了");
        Display2.mainScreen.widgets.removeAllElements();
        Emulator.receive("<note>路上小心");
        Emulator.receive("<mp>1080,林间,1,1|###");
        Emulator.receive("map change 1090");
        assertTrue(Display2.switchingMap);
        Emulator.waitUntil(() -> Emulator.top() instanceof MapTransition && ((MapTransition) Emulator.top()).mode == 100);
        Emulator.receive("<mp>1090,山顶,0,0|...");
        assertFalse(Display2.switchingMap);
        assertEquals(-1, Display2.pendingMapId);
        assertEquals(0, ((MapTransition) Emulator.top()).mode);
        Emulator.waitUntil(() -> Emulator.top() == Display2.mainScreen.mapPanel);
    }

    // After 200 ticks without the new map the loading screen gives up.
    @Test
    public void loadingGivesUp() {
        Emulator.receive("<mp>1080,林间,1,1|###");
        Emulator.receive("map change 1090");
        Emulator.waitUntil(() -> Emulator.top() instanceof MapTransition && ((MapTransition) Emulator.top()).mode == 100);
        MapTransition loading = (MapTransition) Emulator.top();
        Image screen = Image.createImage(Display2.screenWidth, Display2.screenHeight);
        for (int i = 0; i < 201; ++i) {
            loading.paint(screen.getGraphics());
        }
        assertFalse(Display2.switchingMap);
        assertTrue(Display2.messageQueue.contains("<smg>切换地图未成功，请再次尝试。") || Display2.mainScreen.currentScroll != null);
    }

    // The loading screen picks a loaded map's code; a last digit names its sub-map letter.
    @Test
    public void loadingPicksLoadedMap() throws Exception {
        AnimatedEmoticon sprite = SpriteFactory.getEmoticon("14");
        SpriteFactory.entries.removeAllElements();
        SpriteFactory.entries.addElement("112");
        SpriteFactory.entries.addElement(sprite);
        java.lang.reflect.Field code = MapTransition.class.getDeclaredField("mapCode");
        code.setAccessible(true);
        assertEquals("112c", code.get(new MapTransition(100)));
        SpriteFactory.entries.removeAllElements();
        String fallback = (String) code.get(new MapTransition(100));
        assertTrue(fallback.equals("53") || fallback.equals("54"));
    }

    // P3: role icons on the logon screen, the cursor sprite of a prompt and an animation in text.
    @Test
    public void spritesShow() {
        Emulator.receive("<r>create");
        Emulator.frames(2);
        assertTrue(SpriteFactory.entries.contains("54") && SpriteFactory.entries.contains("60"));
        Emulator.receive("<pmg>继续");
        Emulator.frames(3);
        assertTrue(SpriteFactory.entries.contains("15"));
        RichText text = new RichText();
        text.layoutText("走{.53}", 0, 1000, '0', '0');
        assertEquals(Display2.fontWidth + SpriteFactory.getEmoticon("53").frameWidth, text.textWidth);
        Image line = Image.createImage(100, 40);
        text.drawText(line.getGraphics(), 0xffffff, 0, 0, false);
        assertTrue(shows(0xff0000, line));
    }

    // A name ending in a letter is a recoloured variant that still decodes.
    @Test
    public void paletteVariantDecodes() {
        AnimatedEmoticon variant = SpriteFactory.getEmoticon("53B");
        assertNotNull(variant);
        Image frame = Image.createImage(40, 40);
        variant.drawFrame(frame.getGraphics(), 12, 36, 0, 0);
        assertTrue(shows(ProfileScreen.upperPalettes[2][0], frame));
        assertFalse(shows(0xff0000, frame));
    }
}
