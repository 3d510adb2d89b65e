import java.util.Vector;

// Loads the animated sprites by name and keeps each one once loaded.
public final class SpriteFactory {
    // name, sprite, name, sprite, ...: the sprites named by a number, which MapTransition reads as the loaded maps
    static Vector entries = new Vector();
    // name, sprite, ...: the sprites of other names, such as the palette variants
    private static Vector others = new Vector();
    int width;
    int height;
    int frame;

    /**
     * A name ending in a letter after a digit is a palette variant of the sprite without that
     * letter: "53B" is sprite "53" recoloured.
     */
    static AnimatedEmoticon getEmoticon(String name) {
        AnimatedEmoticon sprite = find(entries, name);
        if (sprite == null) {
            sprite = find(others, name);
        }
        if (sprite != null) {
            return sprite;
        }
        String file = name;
        int last = name.length() - 1;
        if (last > 0 && name.charAt(last) >= 'A' && name.charAt(last - 1) <= '9') {
            file = name.substring(0, last);
        }
        byte[] data = Display2.readResource("/sprites/" + file);
        if (data.length == 0) {
            return null;
        }
        sprite = new AnimatedEmoticon(data, name);
        Vector cache = entries;
        try {
            Integer.parseInt(name);
        } catch (NumberFormatException e) {
            cache = others;
        }
        cache.addElement(name);
        cache.addElement(sprite);
        return sprite;
    }

    private static AnimatedEmoticon find(Vector cache, String name) {
        for (int i = 0; i < cache.size(); i += 2) {
            if (name.equals(cache.elementAt(i))) {
                return (AnimatedEmoticon) cache.elementAt(i + 1);
            }
        }
        return null;
    }
}
