import java.util.Vector;

import javax.microedition.lcdui.Graphics;

// A part of the screen: it takes keys and the pointer, draws itself and handles queued messages.
public interface Element {
	int handleKey(int keyCode);

	int[] handlePointer(int[] point);

	void paint(Graphics g);

	byte status(Vector messages);
}
