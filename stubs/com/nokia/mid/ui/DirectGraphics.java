// Stand-in for the Nokia UI API's DirectGraphics, which no registry serves, written over MIDP 2.0.
// Only the members the game calls are here.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class DirectGraphics {
	public static final int FLIP_HORIZONTAL = 0x2000;

	private final Graphics g;

	DirectGraphics(Graphics g) {
		this.g = g;
	}

	// Draws the whole image at (x, y) with the anchor, mirrored when the flip bit is set. The anchor
	// is turned into a top-left corner here: MicroEmulator's drawRegion puts a RIGHT anchor one
	// pixel off.
	public void drawImage(Image image, int x, int y, int anchor, int manipulation) {
		int width = image.getWidth();
		int height = image.getHeight();
		x -= (anchor & Graphics.RIGHT) != 0 ? width : (anchor & Graphics.HCENTER) != 0 ? width / 2 : 0;
		y -= (anchor & Graphics.BOTTOM) != 0 ? height : (anchor & Graphics.VCENTER) != 0 ? height / 2 : 0;
		// Other manipulation bits, such as Nokia's rotations, are ignored here.
		int transform = (manipulation & FLIP_HORIZONTAL) != 0 ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE;
		g.drawRegion(image, 0, 0, width, height, transform, x, y, Graphics.TOP | Graphics.LEFT);
	}
}
