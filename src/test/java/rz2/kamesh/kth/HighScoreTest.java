/*
 * Drives the real game through Game to check the high-score table in the KTHScoresDB record store.
 * It covers name entry after a death whose score makes the table, a restart when the score falls
 * below it, the rank order that saveHighScore keeps, and multi-tap typing. Records are read back
 * through entry as a name and a score.
 */
package rz2.kamesh.kth;

import static org.junit.Assert.*;

import javax.microedition.lcdui.game.Sprite;

import org.junit.Test;

public class HighScoreTest {

	/**
	 * CLEAR is the key code that, as the last test shows, removes the last letter.
	 */
	private static final int NEXT = Game.SOFT_RIGHT, CLEAR = -8;

	/**
	 * Each key is pressed and released at once, 60 ms apart, so repeats of one key count as
	 * further taps on the same letter; the last 100 ms lets the game loop see the final key.
	 */
	private static void type(Game g, int... keys) {
		for (int k : keys) {
			Game.display().keyPressed(k);
			Game.display().keyReleased(k);
			Game.sleep(60);
		}
		Game.sleep(100);
	}

	private static String name(Game g) {
		return new String((char[]) g.get("playerName"));
	}

	/**
	 * Record ids start at 1, and each name is six bytes, as in "NAME3 " for i = 3.
	 */
	private static void putScores(int... scores) throws Exception {
		for (int i = 0; i < scores.length; i++) {
			Game.putScore(i + 1, "NAME" + i + " ", scores[i]);
		}
	}

	/**
	 * Only bytes 6 and 7 are read, which is enough for the scores used here: 450 is stored as
	 * 0xC2, 0x01, giving 194 + 256 = 450.
	 */
	private static String entry(int id) throws Exception {
		byte[] r = Game.record("KTHScoresDB", id);
		return new String(r, 0, 6) + ((r[6] & 0xFF) | (r[7] & 0xFF) << 8);
	}

	/** Walks into the flame left of the start and dismisses the death popup. */
	private static void die(Game g) {
		g.place(200, 12);
		g.hold(Game.LEFT, 600);
		g.waitFor("gameState", 5);
		g.key(Game.FIRE);
	}

	@Test
	public void deathWithATableScoreEntersAndSavesAName() throws Exception {
		Game g = Game.play();
		die(g); // with the 25 points of the spark at the start
		// State 6 is name entry, since 25 beats the empty table.
		assertEquals(6, g.get("gameState"));
		assertTrue(g.shows("ENTER YOUR NAME"));
		// Multi-tap: 5,5 gives K, 4,4,4 gives I, and 6 gives M; each change of key moves to the
		// next letter.
		type(g, '5', '5', '4', '4', '4', '6');
		assertEquals("KIM   ", name(g));
		type(g, NEXT);
		// After NEXT the table is stored and shown with the new row first.
		g.waitFor("gameState", 2);
		assertEquals("KIM   25", entry(1));
		assertTrue(g.screen().containsAll(java.util.Arrays.asList("KIM   ", "25")));
	}

	@Test
	public void deathBelowTheTableStartsANewGame() throws Exception {
		Game g = Game.start();
		putScores(500, 400, 300, 200, 100);
		g.choose("HIGHSCORES"); // the game reads the table it shows
		g.key(Game.SOFT_RIGHT);
		g.choose("START");
		g.waitFor("gameState", 9);
		g.place(325, 495); // the key that opens door 10
		g.key(Game.FIRE);
		Sprite[] sprites = (Sprite[]) g.get("sprites");
		assertEquals(0, sprites[10].getFrame());
		// At 25 points the score is below the table's lowest, 100, so the game restarts without
		// name entry: score, position, door 10 and sprite 4 are reset, and the table is left as it
		// was.
		die(g);
		g.waitFor("gameState", 9);
		assertEquals(25, g.get("score")); // 0, and the spark at the start again
		assertEquals(212, g.x());
		assertEquals(12, g.y());
		sprites = (Sprite[]) g.get("sprites");
		assertEquals(1, sprites[10].getFrame());
		assertTrue(sprites[4].isVisible());
		assertEquals("NAME4 100", entry(5));
	}

	/**
	 * Sets the score and name directly and calls saveHighScore by reflection, with no play needed.
	 */
	private static void save(Game g, int score) {
		g.set("score", score);
		g.set("playerName", "NEW   ".toCharArray());
		g.call("saveHighScore");
	}

	@Test
	public void saveHighScoreInsertsInRankOrder() throws Exception {
		Game g = Game.launch();
		putScores(500, 400, 300, 200, 100);
		save(g, 450);
		assertEquals("NAME0 500", entry(1));
		assertEquals("NEW   450", entry(2));
		assertEquals("NAME1 400", entry(3));
		assertEquals("NAME3 200", entry(5));

		putScores(500, 400, 300, 200, 100);
		save(g, 600);
		assertEquals("NEW   600", entry(1));
		assertEquals("NAME0 500", entry(2));
		assertEquals("NAME3 200", entry(5));

		putScores(500, 400, 300, 200, 100);
		save(g, 150);
		assertEquals("NAME3 200", entry(4));
		assertEquals("NEW   150", entry(5));

		// Against a table whose lowest is now 150, neither 50 nor 0 is stored.
		save(g, 50);
		save(g, 0);
		assertEquals("NEW   150", entry(5));
	}

	@Test
	public void multiTapCyclesLettersThenTheDigitAndClearRemoves() {
		Game g = Game.launch();
		g.set("playerName", "      ".toCharArray());
		g.set("nameEntryActive", true);
		// Key 2 cycles A, B, C, then the digit 2, then wraps back to A.
		type(g, '2', '2', '2');
		assertEquals("C     ", name(g));
		type(g, '2');
		assertEquals("2     ", name(g));
		type(g, '2');
		assertEquals("A     ", name(g));
		type(g, '7', '7', '7', '7'); // another key moves on
		assertEquals("AS    ", name(g));
		type(g, '7');
		assertEquals("A7    ", name(g));
		type(g, '8', '8', '8');
		assertEquals("A7V   ", name(g));
		type(g, '8');
		assertEquals("A78   ", name(g));
		Game.sleep(2100); // the window's end moves on too
		type(g, '8');
		assertEquals("A78T  ", name(g));
		// Two CLEARs remove T and then 8.
		type(g, CLEAR, CLEAR);
		assertEquals("A7    ", name(g));
		type(g, '9', '9', '9', '9');
		assertEquals("A7Z   ", name(g));

		// With every letter cleared, NEXT leaves name entry open.
		type(g, CLEAR, CLEAR, CLEAR, NEXT);
		assertEquals(true, g.get("nameEntryActive")); // NEXT needs a letter
	}
}
