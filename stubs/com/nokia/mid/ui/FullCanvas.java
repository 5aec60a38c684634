/*
 * Stand-in for the phone's Nokia UI API (com.nokia.mid.ui.FullCanvas), which is part of the
 * phone's firmware and served by no registry. Only what the game calls.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {
	// Full-screen mode: the whole screen is the canvas and the soft keys reach keyPressed.
	protected FullCanvas() {
		setFullScreenMode(true);
	}
}
