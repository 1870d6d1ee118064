package rz2.kamesh.kth;

import static org.junit.Assert.*;

import java.util.Arrays;

import javax.microedition.media.Player;

import org.junit.Test;

public class MenuTest {

	@Test
	public void splashEndsInMainMenuWithMusic() {
		Game g = Game.start();
		assertEquals(Arrays.asList("START", "OPTIONS", "HIGHSCORES", "HELP", "ABOUT", "EXIT"),
				Arrays.asList((String[]) g.get("menuItems")));
		assertEquals(Player.STARTED, ((Player[]) g.get("audioPlayers"))[0].getState());
	}
}
