// Stand-in for MMAPI's VideoControl (JSR 135): only the members the client calls.
package javax.microedition.media.control;

import javax.microedition.media.MediaException;

public interface VideoControl extends javax.microedition.media.Control {
	Object initDisplayMode(int mode, Object arg);
	void setVisible(boolean visible);
	byte[] getSnapshot(String type) throws MediaException;
}
