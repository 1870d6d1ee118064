/*
 * Checks the pause menu that SOFT_RIGHT, or hiding the canvas, opens during play: the music stops,
 * its options save the settings byte, RESUME returns to play where it was, and MAIN MENU asks
 * before giving up the game.
 */
package rz2.kamesh.kth;

import static org.junit.Assert.*;

import java.util.Arrays;

import javax.microedition.media.Player;

import org.junit.Test;

public class PauseTest {

	private static boolean musicPlays(Game g) {
		return ((Player[]) g.get("audioPlayers"))[0].getState() == Player.STARTED;
	}

	@Test
	public void pauseMenuActsAndResumesWherePlayWas() throws Exception {
		Game g = Game.play();
		g.hold(Game.RIGHT, 500);
		Game.sleep(500);
		// The position is read once the player has stopped, so it must match exactly after RESUME.
		int x = g.x(), y = g.y();
		g.key(Game.SOFT_RIGHT);
		assertEquals(1, g.get("gameState"));
		assertFalse(musicPlays(g));
		assertTrue(g.screen().containsAll(Arrays.asList("GAME PAUSED", "RESUME", "SOUNDS", "VIBRATIONS", "LANGUAGE", "MAIN MENU")));

		g.choose("SOUNDS");
		g.choose("LOW");
		assertEquals(1 | 4, Game.record("KTHDB", 1)[0]);
		g.choose("VIBRATIONS");
		g.choose("OFF");
		assertEquals(1, Game.record("KTHDB", 1)[0]);
		g.choose("LANGUAGE");
		g.choose("ENGLISH");
		assertTrue(g.screen().contains("GAME PAUSED"));
		// After the language change the pause menu, menu state 1, stays open.
		assertEquals(1, g.get("menuState"));

		g.choose("RESUME");
		assertEquals(9, g.get("gameState"));
		assertEquals(x, g.x());
		assertEquals(y, g.y());

		// hiding the canvas during play opens the same menu
		g.call("hideNotify");
		assertEquals(1, g.get("gameState"));
		assertTrue(g.screen().containsAll(Arrays.asList("GAME PAUSED", "RESUME", "MAIN MENU")));
	}

	@Test
	public void mainMenuFromPauseWarnsFirst() {
		Game g = Game.play();
		g.key(Game.SOFT_RIGHT);
		g.choose("MAIN MENU");
		assertTrue(g.screen().containsAll(Arrays.asList("YOU WILL LOSE YOUR", "CURRENT PROGRESS..", "NO", "YES")));
		g.choose("NO");
		assertTrue(g.screen().contains("GAME PAUSED"));
		g.choose("MAIN MENU");
		g.choose("YES");
		assertEquals(1, g.get("gameState"));
		// Going back to the main menu also clears the paused flag.
		assertEquals(false, g.get("paused"));
		assertTrue(g.screen().containsAll(Arrays.asList("START", "EXIT")));
		assertFalse(g.screen().contains("GAME PAUSED"));
	}
}
