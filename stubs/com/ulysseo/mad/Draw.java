/*
 * Stand-in for the maker's framework class com.ulysseo.mad.Draw, which is not available.
 * Written from its callers in CyteVia.GameScreen.
 */
package com.ulysseo.mad;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Draw {
	/**
	 * Draws the part of image at srcX, srcY of width by height with its top left corner at x, y.
	 * The callers pass transform 0 and anchor 0 (top left); they mirror by columns themselves.
	 */
	public static void drawRegion(Graphics g, Image image, int srcX, int srcY, int width, int height,
			int transform, int x, int y, int anchor) {
		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipWidth = g.getClipWidth();
		int clipHeight = g.getClipHeight();
		g.clipRect(x, y, width, height);
		g.drawImage(image, x - srcX, y - srcY, Graphics.TOP | Graphics.LEFT);
		g.setClip(clipX, clipY, clipWidth, clipHeight);
	}
}
