/*
 * Checks the main menu and its screens in the running game: menu wrap and the exit prompt, options
 * saved to record 1 of KTHDB and read back by a new canvas, the language switch, help scrolling,
 * about, the high-score list and text wrapping. The settings byte holds the volume level 0 to 3 in
 * its low two bits and 4 for vibration on, and a level comes back as level times 33.
 */
package rz2.kamesh.kth;

import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.List;

import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class MenuTest {

	/**
	 * The first audio player is the one whose state the tests treat as the music.
	 */
	private static int musicState(Game g) {
		return ((Player[]) g.get("audioPlayers"))[0].getState();
	}

	@Test
	public void splashEndsInMainMenuWithMusic() {
		Game g = Game.start();
		assertTrue(g.screen().containsAll(Arrays.asList("START", "OPTIONS", "HIGHSCORES", "HELP", "ABOUT", "EXIT")));
		assertEquals(Player.STARTED, musicState(g));
	}

	@Test
	public void menuWrapsAndExitAsksFirst() {
		Game g = Game.start();
		// With six entries, UP from 0 wraps to 5 and DOWN from 5 wraps to 0.
		g.key(Game.UP);
		assertEquals(5, g.get("menuIndex"));
		g.key(Game.DOWN);
		assertEquals(0, g.get("menuIndex"));
		g.key(Game.DOWN);
		assertEquals(1, g.get("menuIndex"));

		g.choose("EXIT");
		assertTrue(g.screen().contains("ARE YOU SURE ?"));
		g.choose("NO");
		assertTrue(g.screen().contains("START"));

		g.choose("EXIT");
		g.choose("YES");
		// YES stops the loop and the music, and destroys the MIDlet, so it has no context left.
		assertEquals(false, g.get("running"));
		assertTrue(musicState(g) != Player.STARTED);
		assertNull(MIDletBridge.getMIDletContext(g.midlet));
	}

	@Test
	public void optionsAreSavedAppliedAndReadBack() throws Exception {
		Game g = Game.start();
		g.choose("OPTIONS");
		g.choose("SOUNDS");
		assertEquals(2, g.get("menuIndex")); // the current level, MEDIUM, is selected
		g.choose("OFF");
		// OFF is level 0; vibration is still on, so the byte is 0 | 4.
		assertEquals(4, Game.record("KTHDB", 1)[0]);
		assertTrue(musicState(g) != Player.STARTED);
		g.choose("SOUNDS");
		g.choose("HIGH");
		assertEquals(3 | 4, Game.record("KTHDB", 1)[0]);
		g.key(Game.DOWN); // navigating restarts the music
		assertEquals(Player.STARTED, musicState(g));
		g.choose("VIBRATIONS");
		g.choose("OFF");
		// Turning vibration off clears bit 4, leaving level 3.
		assertEquals(3, Game.record("KTHDB", 1)[0]);
		// Each save rewrites the single record instead of adding one.
		assertEquals(1, RecordStore.openRecordStore("KTHDB", true).getNumRecords());

		// The English title is kept so the simplified one can be checked as a new image whose
		// top-left pixel matches /title_s.png.
		Image englishTitle = (Image) g.get("titleImage");
		g.choose("LANGUAGE");
		g.choose("SIMPLIFIED");
		List<String> screen = g.screen();
		assertTrue(screen.toString(), screen.containsAll(Arrays.asList("声音", "振动", "回")));
		int[] title = new int[1], expected = new int[1];
		((Image) g.get("titleImage")).getRGB(title, 0, 1, 0, 0, 1, 1);
		Image.createImage("/title_s.png").getRGB(expected, 0, 1, 0, 0, 1, 1);
		assertEquals(expected[0], title[0]);
		assertNotSame(englishTitle, g.get("titleImage"));
		// The back entry is now chosen by its simplified text.
		g.choose("回");
		assertTrue(g.screen().contains("开始"));

		// A second canvas loads the saved byte: level 3 reads back as 99, not 100.
		Object reloaded = new TreasureHuntCanvas(g.midlet);
		assertEquals(99, Game.get(reloaded, "volume"));
		assertEquals(false, Game.get(reloaded, "vibrationOn"));
		// Clears the extra canvas's running flag, as Game does for the previous canvas before each
		// launch.
		Game.set(reloaded, "running", false);
	}

	@Test
	public void helpScrollsWithinItsTextAndAboutReturns() {
		Game g = Game.start();
		g.choose("HELP");
		assertEquals(8, g.get("gameState"));
		int lines = (Integer) g.get("lineCount");
		assertTrue(lines > 8);
		assertTrue(g.screen().contains("CONTROLS: "));
		g.key(Game.UP);
		assertEquals(0, g.get("scrollLine"));
		g.key(Game.DOWN);
		assertEquals(1, g.get("scrollLine"));
		g.hold(Game.DOWN, 250 * lines);
		assertEquals(lines - (Integer) g.get("linesPerPage"), g.get("scrollLine"));
		g.key(Game.UP);
		assertEquals(lines - (Integer) g.get("linesPerPage") - 1, g.get("scrollLine"));
		g.key(Game.SOFT_RIGHT);
		assertEquals(1, g.get("gameState"));
		assertTrue(g.screen().contains("START"));

		g.choose("ABOUT");
		assertEquals(7, g.get("gameState"));
		assertTrue(g.screen().contains("ALL RIGHTS "));
		g.key(Game.SOFT_RIGHT);
		assertEquals(1, g.get("gameState"));
	}

	@Test
	public void highScoresShowBestFirstAndHideZeros() throws Exception {
		Game g = Game.start();
		Game.putScore(1, "ANNA  ", 70000);
		Game.putScore(2, "BEN   ", 300);
		Game.putScore(3, "CARL  ", 25);
		g.choose("HIGHSCORES");
		List<String> screen = g.screen();
		assertTrue(screen.toString(), screen.indexOf("ANNA  ") >= 0);
		assertTrue(screen.indexOf("ANNA  ") < screen.indexOf("BEN   "));
		assertTrue(screen.indexOf("BEN   ") < screen.indexOf("CARL  "));
		assertTrue(screen.containsAll(Arrays.asList("70000", "300", "25")));
		assertFalse(screen.contains("0"));
		g.key(Game.SOFT_RIGHT);
		assertEquals(1, g.get("gameState"));
	}

	/**
	 * wrapText returns the number of lines it placed in wrappedLines.
	 */
	private static List<String> wrap(Game g, String text, int width) {
		int n = (Integer) g.call("wrapText", text, width, 0);
		return Arrays.asList((String[]) g.get("wrappedLines")).subList(0, n);
	}

	@Test
	public void wrapTextBreaksAtTildePunctuationAndCutsLongWords() {
		Game g = Game.launch();
		assertEquals(Arrays.asList("ONE", "TWO"), wrap(g, "ONE~TWO", 108));
		assertEquals(Arrays.asList("ONE", "TWO"), wrap(g, "ONE~~TWO", 108));
		assertEquals(Arrays.asList("GO NORTH,", "THEN EAST"), wrap(g, "GO NORTH,THEN EAST", 108));
		assertEquals(Arrays.asList("ABCDEFGHIJ", "KLMNO"), wrap(g, "ABCDEFGHIJKLMNO", 108));
	}

	@Test
	public void settingsByteRoundTripsEveryVolumeLevel() throws Exception {
		Game g = Game.launch();
		int[] levels = { 0, 33, 66, 100 };
		for (int i = 0; i < levels.length; i++) {
			g.set("volume", levels[i]);
			g.set("vibrationOn", i % 2 == 0);
			g.call("saveSettings");
			assertEquals(i | (i % 2 == 0 ? 4 : 0), Game.record("KTHDB", 1)[0]);
			Object reloaded = new TreasureHuntCanvas(g.midlet);
			Game.set(reloaded, "running", false);
			assertEquals(i * 33, Game.get(reloaded, "volume"));
			assertEquals(i % 2 == 0, Game.get(reloaded, "vibrationOn"));
		}
	}
}
