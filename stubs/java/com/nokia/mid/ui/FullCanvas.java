// Stand-in for Nokia's com.nokia.mid.ui.FullCanvas: a Canvas that covers the whole screen.
package com.nokia.mid.ui;

public abstract class FullCanvas extends javax.microedition.lcdui.Canvas {
	protected FullCanvas() {
		setFullScreenMode(true);
	}
}
