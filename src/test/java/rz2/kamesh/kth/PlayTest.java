package rz2.kamesh.kth;

import static org.junit.Assert.*;

import javax.microedition.lcdui.game.Sprite;

import org.junit.Test;

public class PlayTest {

	private static final int FLOOR_3 = 41; // top of the floor the player starts on

	@Test
	public void playerSettlesWalksAndStopsAtAWall() {
		Game g = Game.play();
		assertEquals(212, g.x());
		// Standing y is the floor top minus 29, the height of the player above the feet. The same
		// rule gives 185 − 29 and 665 − 29 below.
		assertEquals(FLOOR_3 - 29, g.y());
		g.hold(Game.RIGHT, 300);
		assertEquals(FLOOR_3 - 29, g.y());
		int x = g.x();
		g.hold(Game.RIGHT, 4000);
		// the wall at x 378 stops the walk; the camera keeps the player at x 79 on screen
		int stopped = g.x();
		g.hold(Game.RIGHT, 500);
		assertEquals(stopped, g.x());
		// The right edge, x + 18, must stop at the wall or at most 7 pixels short of it.
		assertTrue(g.x() + 18 <= 378 && g.x() + 18 > 378 - 7);
		assertTrue(g.x() > x);
		assertEquals(79, g.player().getX());
		assertEquals(FLOOR_3 - 29, g.y());

		// at the map's left edge the camera stops and the player walks on to the wall
		g.place(60, 240);
		g.hold(Game.LEFT, 1500);
		assertEquals(0, g.get("cameraX"));
		// Stopped against the left wall, somewhere between x 18 and 23.
		assertTrue(g.x() >= 18 && g.x() < 24);
		assertEquals(g.x(), g.player().getX());
	}

	@Test
	public void jumpRisesAndLandsOnTheFloor() {
		Game g = Game.play();
		g.hold(Game.RIGHT, 200);
		int top = g.y();
		g.display().keyPressed(Game.UP);
		for (int i = 0; i < 12; i++) {
			Game.sleep(40);
			top = Math.min(top, g.y());
		}
		g.display().keyReleased(Game.UP);
		Game.sleep(1000);
		assertTrue(top < FLOOR_3 - 29 - 20);
		assertEquals(FLOOR_3 - 29, g.y());
		// In these tests, state 0 is standing, 2 climbing, 4 falling, 5 dead and 6 flying.
		assertEquals(0, g.player().state);
	}

	@Test
	public void ladderIsClimbedDownAndUp() {
		Game g = Game.play();
		g.hold(Game.RIGHT, 4000); // to the wall, above the ladder in columns 30-31
		g.key(Game.DOWN);
		assertEquals(2, g.player().state);
		// DOWN above the ladder snaps the player to the ladder's x, 354.
		assertEquals(354, g.x());
		g.hold(Game.DOWN, 3500);
		// through the floor at y 137, the bottom end drops the player onto the floor at y 185
		assertEquals(185 - 29, g.y());
		assertEquals(0, g.player().state);
		g.hold(Game.UP, 3000);
		// the top end returns to standing at the floor the climb began on
		assertEquals(0, g.player().state);
		// The climb ends up to 5 pixels above standing height.
		assertTrue(g.y() <= FLOOR_3 - 29 && g.y() > FLOOR_3 - 29 - 5);
		g.hold(Game.LEFT, 1000); // off the ladder and on along the floor
		assertEquals(FLOOR_3 - 29, g.y());
		assertTrue(g.x() < 330);
	}

	@Test
	public void sparkAddsTwentyFive() {
		Game g = Game.play();
		assertEquals(25, g.get("score")); // the spark at the start
		g.place(240, FLOOR_3 - 29);
		g.hold(Game.RIGHT, 300); // into the spark at x 252
		assertEquals(50, g.get("score"));
	}

	@Test
	public void keyOpensItsDoor() {
		Game g = Game.play();
		Sprite door = ((Sprite[]) g.get("sprites"))[10];
		assertEquals(1, door.getFrame());
		g.place(325, 495); // on the key at (330, 502)
		assertEquals(5, g.get("gameState"));
		assertTrue(g.shows("YOU FOUND THE KEY.."));
		assertEquals(0, door.getFrame());
		g.key(Game.FIRE);
		assertEquals(9, g.get("gameState"));
	}

	/** Pushes box 13 off its ledge; it falls, explodes and is removed. */
	private static void pushBoxOffItsLedge(Game g) {
		Sprite box = ((Sprite[]) g.get("sprites"))[13];
		g.place(446, 36); // on the ledge, right of the box at x 431
		g.hold(Game.LEFT, 600);
		Game.sleep(1000); // the box falls and explodes below y 70
		assertTrue(((boolean[]) g.get("boxOpened"))[0]);
		// 40 is the width of the explosion frames, not of the box.
		assertEquals(40, box.getWidth()); // the explosion's frames
		Game.sleep(1500);
		assertFalse(box.isVisible());
	}

	@Test
	public void boxPushedOffItsLedgeExplodesInEveryGameAndTreasureShowsItsMessage() {
		Game g = Game.play();
		pushBoxOffItsLedge(g);

		((MovingSprite[]) g.get("enemies"))[6].setVisible(false); // as when the explosion hits it
		g.place(455, 84); // under the ledge, at the treasure
		assertEquals(5, g.get("gameState"));
		assertTrue(g.shows("YOU FOUND THE TREASURE"));
		g.key(Game.FIRE);
		assertEquals(9, g.get("gameState"));

		g.key(Game.SOFT_RIGHT); // a new game, through the pause menu and the main menu
		g.choose("MAIN MENU");
		g.choose("YES");
		Game.sleep(300);
		g.choose("START");
		g.waitFor("gameState", 9);
		pushBoxOffItsLedge(g);
	}

	@Test
	public void flameKillsAndOpensTheGameOverPopup() {
		Game g = Game.play();
		g.hold(Game.LEFT, 1500); // into the flame at (176, 26)
		assertEquals(5, g.player().state);
		g.waitFor("gameState", 5);
		assertTrue(g.shows("YOU ARE FRIED"));
		g.key(Game.FIRE);
		assertEquals(6, g.get("gameState")); // a score of 25 beats the empty table
	}

	@Test
	public void landingPutsTheFeetOnTheBlockTop() {
		Game g = Game.play();
		g.place(340, 560);
		g.player().state = 4; // falling down the shaft in columns 28-29
		Game.sleep(1500);
		assertEquals(665 - 29, g.y());
		assertEquals(0, g.player().state);
	}

	@Test
	public void closedDoorPushesBackAndOpenDoorLetsThrough() {
		Game g = Game.play();
		g.place(112, 240);
		g.hold(Game.LEFT, 400);
		assertEquals(5, g.get("gameState"));
		assertTrue(g.shows("YOU NEED A KEY TO OPEN THIS DOOR"));
		assertTrue(g.x() > 105);
		g.key(Game.FIRE);

		((Sprite[]) g.get("sprites"))[10].setFrame(0);
		g.place(112, 240);
		g.hold(Game.LEFT, 1500);
		assertEquals(9, g.get("gameState"));
		// Only the open frame lets the walk pass the door, to below x 90.
		assertTrue(g.x() < 90);
	}

	/** Starts jet flight from standing with the given fuel and holds UP to the ceiling. */
	private static void flyUp(Game g, int fuel) {
		g.set("jetpackFound", true);
		// Fuel is set directly on the player, bypassing any pickup.
		g.player().fuel = fuel;
		// Flight starts from standing only while UP is held as 0 is pressed.
		g.display().keyPressed(Game.UP);
		Game.sleep(150);
		g.key(Game.KEY0);
		Game.sleep(300);
		g.display().keyReleased(Game.UP);
		assertEquals(6, g.player().state);
	}

	@Test
	public void flightAlongTheCeilingPassesTheFlameToFuel7() {
		Game g = Game.play();
		g.place(188, 444); // on the floor left of the flame at (210, 457)
		flyUp(g, 200); // to the ceiling at y 426
		assertEquals(426, g.y());
		g.hold(Game.RIGHT, 1000);
		assertEquals(5, g.get("gameState"));
		assertFalse(((Sprite[]) g.get("sprites"))[7].isVisible());
		assertEquals(3, g.get("messageIndex")); // fuel 7, not the flame
	}

	@Test
	public void flightRightInDoor11sRoomThenUpEntersTheTreasureRoom() {
		Game g = Game.play();
		g.place(505, 144); // in door 11's room, right of the door
		flyUp(g, 200); // to the ceiling at y 120
		g.hold(Game.RIGHT, 600);
		assertEquals(540, g.x()); // under the gap, against the edge's solid half
		g.hold(Game.UP, 500);
		assertTrue(g.y() + 29 <= 113); // above the treasure room's floor
		g.hold(Game.LEFT, 300);
		assertTrue(g.x() < 540);
		assertEquals(6, g.player().state);
	}

	@Test
	public void jetpackNeedsThePackAndFuel() {
		Game g = Game.play();
		g.key(Game.KEY0);
		assertEquals(5, g.get("gameState"));
		assertTrue(g.shows("YOU NEED JETPACK FOR FLYING"));
		g.key(Game.FIRE);

		g.set("jetpackFound", true);
		g.key(Game.KEY0);
		assertEquals(5, g.get("gameState"));
		assertTrue(g.shows("YOU NEED JETPACK FUEL FOR FLYING"));
		g.key(Game.FIRE);

		flyUp(g, 30);
		int fuel = g.player().fuel;
		Game.sleep(500);
		// Fuel drains while flying, and at 0 the flight ends, so the state is no longer 6.
		assertTrue(g.player().fuel < fuel);
		Game.sleep(2500);
		assertEquals(0, g.player().fuel);
		assertTrue(g.player().state != 6);
	}
}
