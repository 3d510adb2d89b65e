import java.util.Vector;

import javax.microedition.lcdui.Graphics;

// The screen after login: the game's widgets are drawn over it by MainScreen.
public final class ProfileScreen implements Element {
    static String currentTab = Display2.tabKeys[0];
    static int pendingCount;
    static int pisaValue;
    // Row 0 holds the sprite colours that a variant replaces; row N is variant letter N.
    static int[][] upperPalettes = { { 0xff0000 }, { 0x2040ff }, { 0x20c020 }, { 0xffc020 } };
    static int[][] lowerPalettes = { { 0xff0000 }, { 0x802080 }, { 0x808080 }, { 0xffffff } };

    static void reset() {
        currentTab = Display2.tabKeys[0];
        pendingCount = 0;
    }

    public final int handleKey(int keyCode) {
        return keyCode;
    }

    public final int[] handlePointer(int[] point) {
        return point;
    }

    public final void paint(Graphics g) {
        Display2.instance.drawNamedImage(g, "tou3", 0, 0, Display2.screenWidth, Display2.screenHeight);
    }

    // Takes the <r> and <a> messages addressed to the current screen.
    public final byte status(Vector messages) {
        for (int i = messages.size() - 1; i >= 0; --i) {
            Object message = messages.elementAt(i);
            if (message instanceof String && (((String) message).startsWith("<r>") || ((String) message).startsWith("<a>"))) {
                messages.removeElementAt(i);
            }
        }
        return 0;
    }

    // The PNG chunk at offset (its type first, its 4-byte length just before it): type and data.
    static byte[] extractPalette(byte[] data, int offset) {
        int length = (data[offset - 4] & 255) << 24 | (data[offset - 3] & 255) << 16 | (data[offset - 2] & 255) << 8 | data[offset - 1] & 255;
        byte[] chunk = new byte[4 + length];
        System.arraycopy(data, offset, chunk, 0, chunk.length);
        return chunk;
    }

    // Puts the chunk back and writes its CRC after it.
    static void writePalette(byte[] chunk, byte[] data, int length, int offset) {
        System.arraycopy(chunk, 0, data, offset, length);
        int crc = -1;
        for (int i = 0; i < length; ++i) {
            crc ^= chunk[i] & 255;
            for (int bit = 0; bit < 8; ++bit) {
                crc = (crc >>> 1) ^ (0xedb88320 & -(crc & 1));
            }
        }
        crc = ~crc;
        for (int i = 0; i < 4; ++i) {
            data[offset + length + i] = (byte) (crc >>> (24 - 8 * i));
        }
    }
}
