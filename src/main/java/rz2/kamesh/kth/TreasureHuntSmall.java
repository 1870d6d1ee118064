package rz2.kamesh.kth;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet that starts the game: it builds the TreasureHuntCanvas once and makes it current.
 */
public class TreasureHuntSmall extends MIDlet {

	/** Splash data read by GameCanvas2; left unset here. */
	byte[] xBbt;

	/**
	 * Null until the first startApp builds it; later calls reuse this instance.
	 */
	private TreasureHuntCanvas canvas;

	/** Builds the game canvas. */
	public void xConst() {
		canvas = new TreasureHuntCanvas(this);
	}

	/** Shows the game canvas. */
	public void xCont() {
		Display.getDisplay(this).setCurrent(canvas);
	}

	public void vibra(int ms) {
		// In MIDP, 0 stops any running vibration and a negative value throws
		// IllegalArgumentException.
		Display.getDisplay(this).vibrate(ms);
	}

	protected void startApp() {
		// startApp runs again after pauseApp: keep the canvas that is already there
		if (canvas == null) {
			xConst();
		}
		xCont();
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) {
	}
}
