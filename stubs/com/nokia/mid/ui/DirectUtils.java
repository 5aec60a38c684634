/*
 * Stand-in for the phone's Nokia UI API (com.nokia.mid.ui.DirectUtils), which is part of the
 * phone's firmware and served by no registry. Only what the game calls.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

public class DirectUtils {
	public static DirectGraphics getDirectGraphics(Graphics g) {
		return new DirectGraphics(g);
	}
}
