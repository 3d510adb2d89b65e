import java.util.Vector;

// Loads the animated sprites by name and keeps each one once loaded.
public final class SpriteFactory {
    // name, sprite, name, sprite, ...
    static Vector entries = new Vector();
    int width;
    int height;
    int frame;

    /**
     * A name ending in a letter after a digit is a palette variant of the sprite without that
     * letter: "53B" is sprite "53" recoloured.
     */
    static AnimatedEmoticon getEmoticon(String name) {
        for (int i = 0; i < entries.size(); i += 2) {
            if (name.equals(entries.elementAt(i))) {
                return (AnimatedEmoticon) entries.elementAt(i + 1);
            }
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
        AnimatedEmoticon sprite = new AnimatedEmoticon(data, name);
        entries.addElement(name);
        entries.addElement(sprite);
        return sprite;
    }
}
