/*
 * Shows a full-screen splash image centred on a black background, then hands control back to the
 * midlet after a delay. The constructor builds the image by transforming the midlet's xBbt bytes
 * with three digits taken from key, then starts a thread and makes this canvas current. That
 * thread sleeps for a time parsed from the second decoded string and then calls the midlet's
 * xConst and xCont in that order. A failed decode, a null image at paint time, or any exception in
 * the thread ends the midlet through notifyDestroyed.
 */
package rz2.kamesh.kth;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas2 extends Canvas implements Runnable {

	private int centerX;
	private int centerY;
	private TreasureHuntSmall midlet;

	// Obfuscated strings ...
	private String key = encodedStrings[0];

	/** Full screen Splash Image */
	private Image splashImage;

	/**
	 * Filled once when the class loads, so it is ready before the instance field key reads entry
	 * 0. Entry 0 supplies the digits decodeImage uses, and entry 1 is parsed as the sleep time in
	 * milliseconds in run.
	 */
	private static final String[] encodedStrings = {
			xorDecode(decodeChars("")),
			xorDecode(decodeChars("")) };

	/** Creates the splash screen canvas */
	public GameCanvas2(TreasureHuntSmall aMidlet) {

		setFullScreenMode(true);
		midlet = aMidlet;
		centerX = getWidth() / 2;
		centerY = getHeight() / 2;
		// Must follow the midlet assignment, because decodeImage reads midlet.xBbt.
		splashImage = decodeImage();
		new Thread(this).start();
		Display.getDisplay(midlet).setCurrent(this);
	}

	protected void paint(Graphics g) {

		g.setColor(0);
		g.fillRect(0, 0, getWidth(), getHeight());
		if (splashImage != null) {
			g.drawImage(splashImage, centerX, centerY,
					Graphics.HCENTER | Graphics.VCENTER);
		} else
			exitGame();

	}

	private Image decodeImage() {
		Image tempImage = null;
		try {

			byte[] data = midlet.xBbt;
			byte[] xBytes = new byte[data.length];
			for (int i = 0; i < xBytes.length; i++) {
				// Each byte is bitwise inverted and key digit 1 is subtracted. Where i mod digit 0
				// equals digit 2, one is added. With digits 5, 2, 1, byte 0x10 becomes ~0x10 - 2 =
				// 0xED, and indices 1, 6, 11 and so on get one more. A non-digit key character or
				// a zero digit 0 throws, and the catch ends the midlet.
				xBytes[i] = (byte) (~data[i] - toDigit(key.charAt(1)));
				if (i % toDigit(key.charAt(0)) == toDigit(key.charAt(2))) {
					xBytes[i] = (byte) (xBytes[i] + 1);
				}
			}
			tempImage = Image.createImage(xBytes, 0, xBytes.length);
		} catch (Exception e) {
			exitGame();
		}
		return tempImage;
	}

	private int toDigit(char k) {
		return Integer.parseInt(String.valueOf(k));
	}

	private void exitGame() {
		midlet.notifyDestroyed();
	}

	public void run() {
		try {
			Thread.sleep(Long.parseLong(encodedStrings[1]));
			midlet.xConst();
			midlet.xCont();
		} catch (Exception e) {
			exitGame();
		}
	}

	/* Obfuscation Util Methods */

	private static char[] decodeChars(String id) {

		char[] en = id.toCharArray();

		if (en.length < 2) {
			en[0] = (char) (en[0] ^ 0x0021);
		}
		return en;
	}

	private static String xorDecode(char[] id) {
		char[] de = id;
		int l;
		// XORs each character in place with a mask that cycles every five positions: 0x7e, 0x3a,
		// 0x5c, 0x6a, 0x21, then back to 0x7e.
		for (int i = 0; (l = de.length) > i; i++) {
			final char[] cs = de;
			final int c = i;
			cs[c] = (char) (cs[c] ^ _cv(i % 5));
		}
		return new String(de);
	}

	private static int _cv(int no) {
		int bitMask;
		switch (no) {

		case 0:
			bitMask = 0x007e;
			break;
		case 1:
			bitMask = 0x003a;
			break;
		case 2:
			bitMask = 0x005c;
			break;
		case 3:
			bitMask = 0x006a;
			break;
		default:
			bitMask = 0x0021;
			break;
		}
		return bitMask;
	}

}
