/*
 * Sprite that moves back and forth along one axis by speed pixels on each paint, between a start
 * value and start plus range, with the other coordinate held fixed. When horizontal is true, the
 * moving value is the y coordinate. Otherwise it is x, and the image is mirrored on the way back.
 */
package rz2.kamesh.kth;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class MovingSprite extends Sprite {
	private int position;
	private int maxPosition;
	private int range;
	private int speed;
	private boolean horizontal;
	private int fixedCoord;
	private boolean forward;

	public MovingSprite(boolean isHorizontal, int fixed, int start, int range,
			int speed, Image image, int frameWidth, int frameHeight) {

		super(image, frameWidth, frameHeight);

		this.horizontal = isHorizontal;
		this.fixedCoord = fixed;
		this.position = start;
		this.range = range;
		this.speed = speed;

		forward = true;
		maxPosition = start + range;
	}

	public final void paintAnimated(Graphics g, int displayOffsetX,
			int displayOffsetY) {
		if (forward) {
			if (!horizontal)
				setTransform(Sprite.TRANS_NONE);
			position += speed;
		} else {
			if (!horizontal)
				setTransform(Sprite.TRANS_MIRROR);
			position -= speed;
		}

		// Reverses once position reaches maxPosition and turns forward again at or below the
		// start. With start 10, range 20 and speed 5, it goes 15, 20, 25, 30, then back 25 down to
		// 10, then forward again.
		if (position < maxPosition) {
			if (position <= maxPosition - range) {
				forward = true;
			}
		} else {
			forward = false;
		}

		if (horizontal)
			setPosition(fixedCoord + displayOffsetX, position
					+ displayOffsetY);
		else
			setPosition(position + displayOffsetX, fixedCoord
					+ displayOffsetY);

		nextFrame();

		paint(g);
	}
}
