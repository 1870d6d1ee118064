package rz2.kamesh.kth;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Test harness: runs the real MIDlet in MicroEmulator headless, in this JVM. */
final class Game {

	/**
	 * The negative codes are the soft and navigation keys. KEY0 is the character '0', which is 48.
	 */
	static final int FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SOFT_RIGHT = -7, KEY0 = '0';

	private static Game current;

	final TreasureHuntSmall midlet;
	final TreasureHuntCanvas canvas;

	private Game() {
		// Every launch runs in this JVM, so the previous canvas's loop is stopped through its
		// running flag before a new MIDlet starts.
		if (current != null) {
			current.set("running", Boolean.FALSE);
		}
		current = this;
		// "memory" gives every launch empty record stores. The system class loader lets the game's
		// classes be cast and reflected on here.
		Headless.main(new String[] { "--appclassloader", "system", "--rms", "memory",
				"rz2.kamesh.kth.TreasureHuntSmall" });
		midlet = (TreasureHuntSmall) MIDletBridge.getCurrentMIDlet();
		// Waits at most 100 × 50 ms = 5 s for the MIDlet to make its canvas current.
		for (int i = 0; i < 100 && display().getCurrent() == null; i++) {
			sleep(50);
		}
		canvas = (TreasureHuntCanvas) display().getCurrent();
	}

	/** Starts the MIDlet, with new record stores, in its splash. */
	static Game launch() {
		return new Game();
	}

	/** Starts the MIDlet and waits for the splash to end in the main menu. */
	static Game start() {
		Game g = launch();
		g.waitFor("gameState", 1);
		sleep(300); // the menu ignores keys for 200 ms after it opens
		return g;
	}

	static DisplayAccess display() {
		return MIDletBridge.getMIDletAccess().getDisplayAccess();
	}

	/** Presses and releases a key, then lets the game loop see it. */
	void key(int code) {
		// One key takes about 400 ms: 100 held, 100 after release, then 200 more.
		hold(code, 100);
		sleep(200);
	}

	/** Holds a key down for the given time. */
	void hold(int code, long ms) {
		display().keyPressed(code);
		sleep(ms);
		display().keyReleased(code);
		sleep(100);
	}

	/** The texts that the game draws in its next frames. */
	List<String> screen() {
		Screen s = new Screen();
		// The recorder replaces the canvas's Graphics field for 250 ms and is then swapped back.
		// Only frames drawn in that window are captured.
		Graphics old = (Graphics) get("game");
		set("game", s);
		sleep(250);
		set("game", old);
		// The game's thread may still be drawing into the recorder.
		synchronized (s.texts) {
			return new ArrayList<String>(s.texts);
		}
	}

	/** Whether the next frames draw this text, which may be wrapped over several lines. */
	boolean shows(String text) {
		StringBuilder all = new StringBuilder();
		for (String s : screen()) {
			all.append(s);
		}
		// The strings are joined, so text wrapped over lines still matches. Repeated strings count
		// once.
		return all.toString().contains(text);
	}

	/** Records the strings drawn on it and draws nothing. */
	static final class Screen extends Graphics {
		final List<String> texts = new ArrayList<String>();

		public void drawString(String s, int x, int y, int anchor) {
			synchronized (texts) {
				// Keeps the first-drawn order, so callers can compare positions with indexOf.
				if (!texts.contains(s)) {
					texts.add(s);
				}
			}
		}

		public void drawImage(Image img, int x, int y, int anchor) {
		}

		public void drawRegion(Image img, int xs, int ys, int w, int h, int t, int x, int y, int a) {
		}

		public void fillRect(int x, int y, int w, int h) {
		}

		public void setClip(int x, int y, int w, int h) {
		}

		public void setColor(int rgb) {
		}

		public void setFont(Font font) {
		}
	}

	Player2 player() {
		return (Player2) get("player");
	}

	/** The player's position in world pixels. */
	int x() {
		// The sprite holds screen coordinates. With cameraX 0, as at the map's left edge, world x
		// and sprite x agree.
		return player().getX() - (Integer) get("cameraX");
	}

	int y() {
		return player().getY() - (Integer) get("cameraY");
	}

	/** Puts the player at a world position, standing; again after the camera has followed. */
	void place(int x, int y) {
		for (int i = 0; i < 2; i++) {
			player().setPosition(x + (Integer) get("cameraX"), y + (Integer) get("cameraY"));
			player().resetToIdle();
			sleep(150);
		}
	}

	/** Starts a new game from the main menu and waits until play runs. */
	static Game play() {
		Game g = start();
		g.choose("START");
		g.waitFor("gameState", 9);
		return g;
	}

	/** Moves the menu selection to the entry with this text and fires it. */
	void choose(String item) {
		// Gives up after 8 moves and fires whatever is selected, so a wrong entry name cannot loop
		// forever.
		for (int i = 0; i < 8 && !item.equals(((String[]) get("menuItems"))[(Integer) get("menuIndex")]); i++) {
			key(DOWN);
		}
		key(FIRE);
	}

	void waitFor(String field, Object value) {
		// Polls every 50 ms for up to 15 s. equals compares boxed values, so an int field needs an
		// Integer here.
		long end = System.currentTimeMillis() + 15000;
		while (!value.equals(get(field)) && System.currentTimeMillis() < end) {
			sleep(50);
		}
		if (!value.equals(get(field))) {
			throw new AssertionError(field + " is " + get(field) + ", not " + value);
		}
	}

	/** Calls a method of the canvas. */
	Object call(String name, Object... args) {
		try {
			// Takes the first declared method with this name and argument count. Overloads of the
			// same arity are not told apart.
			for (java.lang.reflect.Method m : TreasureHuntCanvas.class.getDeclaredMethods()) {
				if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
					m.setAccessible(true);
					return m.invoke(canvas, args);
				}
			}
			throw new NoSuchMethodException(name);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	Object get(String name) {
		return get(canvas, name);
	}

	void set(String name, Object value) {
		set(canvas, name, value);
	}

	static Object get(Object target, String name) {
		try {
			return field(target, name).get(target);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	static void set(Object target, String name, Object value) {
		try {
			field(target, name).set(target, value);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	private static Field field(Object target, String name) throws NoSuchFieldException {
		// Walks up the superclasses so inherited fields are found. At Object the
		// NoSuchFieldException is rethrown.
		for (Class c = target.getClass();; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f;
			} catch (NoSuchFieldException e) {
				if (c.getSuperclass() == null) {
					throw e;
				}
			}
		}
	}

	/** Reads one record of a record store of the running suite. */
	static byte[] record(String store, int id) throws Exception {
		// With create true, an absent store is made empty, and getRecord on it then throws
		// InvalidRecordIDException.
		RecordStore rs = RecordStore.openRecordStore(store, true);
		try {
			return rs.getRecord(id);
		} finally {
			rs.closeRecordStore();
		}
	}

	/** Writes one 14-byte record of KTHScoresDB: the name, then the score as 24-bit little-endian. */
	static void putScore(int id, String name, int score) throws Exception {
		byte[] r = new byte[14];
		// The name must give at least 6 bytes, or arraycopy throws. Bytes 9 to 13 stay 0. For
		// example, 70000 is stored as 0x70, 0x11, 0x01.
		System.arraycopy(name.getBytes(), 0, r, 0, 6);
		r[6] = (byte) score;
		r[7] = (byte) (score >> 8);
		r[8] = (byte) (score >> 16);
		RecordStore rs = RecordStore.openRecordStore("KTHScoresDB", true);
		try {
			// setRecord throws InvalidRecordIDException unless the game has already created this
			// record id.
			rs.setRecord(id, r, 0, r.length);
		} finally {
			rs.closeRecordStore();
		}
	}

	static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}
}
