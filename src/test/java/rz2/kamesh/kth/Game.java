package rz2.kamesh.kth;

import java.lang.reflect.Field;

import javax.microedition.rms.RecordStore;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Test harness: runs the real MIDlet in MicroEmulator headless, in this JVM. */
final class Game {

	static final int FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SOFT_RIGHT = -7;

	final TreasureHuntSmall midlet;
	final TreasureHuntCanvas canvas;

	private Game() {
		Headless.main(new String[] { "--appclassloader", "system", "--rms", "memory",
				"rz2.kamesh.kth.TreasureHuntSmall" });
		midlet = (TreasureHuntSmall) MIDletBridge.getCurrentMIDlet();
		for (int i = 0; i < 100 && display().getCurrent() == null; i++) {
			sleep(50);
		}
		canvas = (TreasureHuntCanvas) display().getCurrent();
	}

	/** Starts the MIDlet and waits for the splash to end in the main menu. */
	static Game start() {
		Game g = new Game();
		g.waitFor("gameState", 1);
		return g;
	}

	static DisplayAccess display() {
		return MIDletBridge.getMIDletAccess().getDisplayAccess();
	}

	/** Presses and releases a key, then lets the game loop see it. */
	void key(int code) {
		display().keyPressed(code);
		sleep(100);
		display().keyReleased(code);
		sleep(300);
	}

	/** Holds a key down for the given time. */
	void hold(int code, long ms) {
		display().keyPressed(code);
		sleep(ms);
		display().keyReleased(code);
		sleep(100);
	}

	/** Moves the menu selection to the entry with this text and fires it. */
	void choose(String item) {
		for (int i = 0; i < 8 && !item.equals(((String[]) get("menuItems"))[(Integer) get("menuIndex")]); i++) {
			key(DOWN);
		}
		key(FIRE);
	}

	void waitFor(String field, Object value) {
		long end = System.currentTimeMillis() + 15000;
		while (!value.equals(get(field)) && System.currentTimeMillis() < end) {
			sleep(50);
		}
		if (!value.equals(get(field))) {
			throw new AssertionError(field + " is " + get(field) + ", not " + value);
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
		RecordStore rs = RecordStore.openRecordStore(store, true);
		try {
			return rs.getRecord(id);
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
