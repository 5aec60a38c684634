/*
 * Stand-in for the phone's Nokia UI API (com.nokia.mid.ui.DirectGraphics), which is part of the
 * phone's firmware and served by no registry. Only what the game calls: 16-bit 4444 ARGB pixels
 * and images turned by half a turn, drawn on the Graphics it was made for.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class DirectGraphics {
	Graphics graphics;

	DirectGraphics(Graphics g) {
		graphics = g;
	}
	// Draws width x height pixels of format 4444 (four bits each of alpha, red, green, blue).
	// They go through an RGB image, which is clipped to the screen like any other image.
	public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength, int x, int y, int width, int height, int manipulation, int format) {
		int[] argb = new int[width * height];
		for(int row = 0; row < height; row++)
			for(int col = 0; col < width; col++) {
				int p = pixels[offset + row * scanlength + col];
				int a = transparency ? (p >> 12) & 0xF : 0xF;
				argb[row * width + col] = (a * 0x11) << 24 | ((p >> 8) & 0xF) * 0x110000 | ((p >> 4) & 0xF) * 0x1100 | (p & 0xF) * 0x11;
			}
		graphics.drawImage(Image.createRGBImage(argb, width, height, true), x, y, Graphics.TOP | Graphics.LEFT);
	}
	// manipulation 0 draws the image as it is, 180 turns it by half a turn.
	public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
		if(manipulation == 180)
			graphics.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), Sprite.TRANS_ROT180, x, y, anchor);
		else
			graphics.drawImage(img, x, y, anchor);
	}
}
