/*
 * Player character driven by one updateState call per frame, which takes key states. The state
 * field selects the behaviour: 0 idle, 1 running or jumping, 2 on a ladder, 4 falling, 5 dying, 6
 * jetpack flight and 7 pushing. Solid blocks and ladders are fixed rectangles in level
 * coordinates, shifted by level.cameraX and cameraY on every test. The fields jumping, jumpStep,
 * stepIndex, fallSpeed and ladderIndex carry motion from one frame to the next. updateState
 * refreshes ladderIndex before acting, and the helpers it calls read that value.
 */
package rz2.kamesh.kth;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Sprite;

public final class Player2 extends Sprite {
	private TreasureHuntCanvas level;
	// CHARACTER
	int fuel; // jetpack fuel, spent one a frame in flight
	int state; // current action state
	boolean facingRight; // true if facing right ..
	/**
	 * While set, each walkAlong call lifts the player by the next entry of jumpOffsets.
	 */
	private boolean jumping;
	/**
	 * Index of the overlapping ladder, or -1 when there is none. It is refreshed at the start of
	 * updateState and by climb and grabLadder.
	 */
	private int ladderIndex;
	private int jumpStep = 0;
	/**
	 * Rise per jump frame, 33 pixels over five frames, indexed by jumpStep.
	 */
	private int[] jumpOffsets = { 12, 9, 6, 4, 2 };
	private int stepIndex = 0;
	/**
	 * Horizontal step size indexed by stepIndex. Running raises stepIndex to at most 7, so speed
	 * ramps 2, 3, 4, 5, 6, 6, 6.
	 */
	private int[] walkOffsets = { 0, 2, 3, 4, 5, 6, 6, 6 };
	/**
	 * Grows by 2 on each falling frame, so a fall moves 2, 4, 6 and so on pixels.
	 */
	private int fallSpeed = 0;

	// O B S T A C L E S
	private int frameWidth;
	private int frameHeight;
	/**
	 * Together with blockY, blockWidth and blockHeight, this gives one solid rectangle per index
	 * in level coordinates. The four arrays are read in parallel, so they must keep the same
	 * length.
	 */
	private int[] blockX = { 396, 516, 528, 510, 504, 240, 12, 198, 216, 336, 552, 204,
			348, 228, 324, 240, 312, 180, 192, 564, 558, 108, 174, 168, 0, 12, 408, 396,
			420, 516, 504, 432, 144, 174, 168, 204, 312, 306, 300, 384, 192, 18, 330,
			378, 408, 456, 120, 96, 108, 114, 168, 204, 192, 228, 216, 306, 300, 12, 90,
			288, 156, 270, 276, 24, 54, 48, 72, 108, 132, 150, 330, 48, 72, 120, 150,
			558, 180, 174, 198, 288, 402, 120, 192, 330, 306, 360, 528, 522, 384, 396,
			204, 192, 198, 18, 378, 408, 540, 12, 174, 558, 204, 378, 372, 408, 24, 558,
			174, 12, 198, 402, 12, 396, 558, 120, 156, 198, 408, 192, 540, 258, 402,
			216, 204, 12, 174, 192, 300, 294, 432, 120, 168, 204, 192, 288, 360, 558,
			396, 12, 378 };
	private int[] blockY = { 557, 533, 533, 533, 533, 677, 665, 665, 665, 665, 665, 665,
			665, 629, 629, 629, 629, 521, 617, 0, 617, 617, 593, 617, 0, 605, 605, 605,
			605, 605, 605, 593, 569, 545, 569, 569, 377, 545, 569, 557, 545, 545, 533,
			533, 533, 533, 521, 473, 497, 521, 521, 521, 521, 521, 521, 485, 521, 509,
			497, 485, 473, 413, 480, 473, 437, 473, 473, 473, 437, 473, 473, 437, 437,
			437, 437, 425, 41, 425, 413, 413, 401, 389, 377, 377, 377, 377, 341, 365, 0,
			353, 353, 317, 353, 353, 341, 341, 341, 317, 317, 281, 281, 149, 281, 281,
			269, 245, 233, 233, 233, 221, 221, 197, 197, 185, 185, 185, 173, 161, 161,
			137, 113, 101, 101, 77, 65, 65, 41, 65, 65, 41, 41, 41, 41, 41, 41, 0, 0, 0,
			0 };
	private int[] blockWidth = { 108, 12, 12, 6, 6, 84, 168, 6, 12, 12, 6, 12, 204, 12,
			12, 12, 12, 12, 6, 12, 6, 60, 6, 6, 12, 6, 12, 12, 12, 36, 12, 72, 24, 6, 6,
			96, 18, 6, 6, 12, 6, 42, 48, 6, 24, 24, 48, 12, 6, 6, 12, 12, 12, 72, 12, 6,
			6, 6, 6, 12, 114, 18, 12, 24, 18, 6, 24, 24, 18, 6, 228, 6, 12, 12, 6, 6,
			12, 6, 72, 12, 120, 48, 6, 30, 6, 12, 12, 6, 12, 6, 84, 6, 6, 54, 6, 120,
			12, 6, 6, 6, 168, 6, 6, 150, 150, 6, 6, 6, 180, 150, 108, 6, 6, 36, 12, 180,
			132, 6, 18, 114, 138, 42, 12, 6, 6, 6, 60, 6, 72, 48, 12, 84, 12, 12, 12, 6,
			6, 6, 6 };
	private int[] blockHeight = { 1, 7, 13, 19, 25, 7, 19, 13, 13, 13, 13, 7, 7, 55, 55,
			7, 7, 163, 61, 684, 61, 7, 37, 13, 684, 31, 7, 13, 13, 7, 13, 25, 7, 37, 13,
			7, 205, 37, 13, 61, 19, 7, 19, 85, 7, 7, 7, 61, 37, 13, 13, 7, 13, 7, 13,
			49, 13, 55, 37, 1, 7, 67, 6, 7, 49, 13, 13, 13, 49, 13, 7, 7, 7, 7, 7, 103,
			385, 1, 7, 7, 7, 7, 49, 43, 31, 7, 67, 43, 414, 61, 7, 49, 13, 7, 31, 7, 7,
			151, 67, 55, 7, 145, 13, 7, 7, 19, 55, 31, 7, 7, 1, 79, 19, 37, 7, 7, 7,
			115, 25, 7, 7, 43, 7, 103, 115, 31, 49, 25, 7, 7, 13, 7, 13, 13, 7, 186,
			168, 36, 36 };
	/**
	 * Parallel ladder tables. Ladder width is not stored and is taken as 32 in
	 * findLadderCollision.
	 */
	private int[] ladderX = { 21, 21, 147, 147, 201, 201, 201, 216, 232, 264, 279, 351, 351,
			405, 405, 531, 531, 531 };
	private int[] ladderY = { 264, 432, 180, 384, 96, 276, 564, 348, 516, 180, 408, 36, 372,
			168, 276, 216, 336, 528 };
	private int[] ladderHeight = { 65, 89, 65, 29, 65, 53, 77, 41, 29, 77, 89, 125, 77, 29, 101,
			41, 113, 113 };

	public static int[] idleFrames = { 0, 0, 0, 0, 0, 1, 1, 1, 1, 1, 0, 0, 0,
			1, 1, 1 };
	private static int[] hitFrames = { 14, 14, 13, 13, 14, 14, 13, 13 };
	private static int[] burnFrames = { 13, 13, 14, 14, 13, 13, 14, 14 };
	private static int[] walkFrames = { 2, 3, 4, 3 };
	private static int[] ladderFrames = { 10, 11 };
	private static int[] flyFrames = { 12 };
	private static int[] fallFrames = { 5 };
	private static int[] jumpFrames = { 15, 16, 17 };
	public static int[] pushFrames = { 6, 7, 8, 9, 6, 7, 8, 9 };

	public Player2(Image image, int frameWidth, int frameHeight,
			TreasureHuntCanvas level) {

		super(image, frameWidth, frameHeight);

		this.level = level;

		this.frameWidth = frameWidth;
		this.frameHeight = frameHeight;

		// Affects only Sprite's own collision tests. findBlockCollision, findLadderCollision and
		// overlaps use the full frame bounds instead.
		defineCollisionRectangle(4, 0, 10, frameHeight);

		facingRight = true;

		state = 0;
		setFrameSequence(idleFrames);

	}

	/**
	 * Returns the highest-index block whose screen rectangle overlaps the player's frame, or -1.
	 * The comparisons are strict, so a block whose top equals the player's bottom does not count,
	 * which is why callers probe one pixel further.
	 */
	private int findBlockCollision() {
		final int playerLeft = getX();
		final int playerTop = getY();
		final int playerRight = playerLeft + frameWidth;
		final int playerBottom = playerTop + frameHeight;

		for (int i = blockX.length - 1; i >= 0; i--) {
			final int blockLeft = blockX[i] + level.cameraX;
			final int blockTop = blockY[i] + level.cameraY;
			final int blockRight = blockLeft + blockWidth[i];
			final int blockBottom = blockTop + blockHeight[i];

			if ((blockLeft < playerRight) && (blockTop < playerBottom)
					&& (blockRight > playerLeft) && (blockBottom > playerTop))
				return i;
		}
		return -1;
	}

	private int findLadderCollision() {

		final int playerLeft = getX();
		final int playerTop = getY();
		final int playerRight = playerLeft + frameWidth;
		final int playerBottom = playerTop + frameHeight;

		int i;
		for (i = ladderX.length - 1; i >= 0; i--) {

			final int ladderLeft = ladderX[i] + level.cameraX;
			final int ladderTop = ladderY[i] + level.cameraY;
			final int ladderRight = ladderLeft + 32;
			final int ladderBottom = ladderTop + ladderHeight[i];

			if ((ladderLeft < playerRight) && (ladderTop < playerBottom)
					&& (ladderRight > playerLeft) && (ladderBottom > playerTop))
				break;
		}
		// When nothing overlaps, the loop runs out with i at -1, which serves as the no-ladder
		// result.
		return i;
	}

	/**
	 * Called after facingRight has been set to the new direction. It shifts the sprite one frame
	 * width, then steps it back a pixel at a time until no block overlaps.
	 */
	private void turnAround() {
		// aligns stuff to walk in different direction
		if (facingRight) {
			setTransform(Sprite.TRANS_NONE);
			move(-frameWidth, 0);
			while (findBlockCollision() >= 0) {
				move(1, 0);
			}

		} else {
			setTransform(Sprite.TRANS_MIRROR);
			move(frameWidth, 0);
			while (findBlockCollision() >= 0) {
				move(-1, 0);
			}
		}

	}

	public final void resetToIdle() {
		if (!facingRight) {
			setTransform(Sprite.TRANS_NONE);
			facingRight = true;
		}
		state = 0;
		setFrameSequence(idleFrames);
	}

	/**
	 * In flight, this stops the jetpack and starts a fall from zero speed. Otherwise flight starts
	 * only in mid-jump with fuel left, and x is clamped to 0 if it is off the left edge.
	 */
	public final void toggleJetpack() {
		if (state == 6) { // flying already: stop
			fallSpeed = 0;
			state = 4;
			setFrameSequence(fallFrames);
		} else if (jumping && fuel > 0) {
			state = 6;
			jumping = false;
			jumpStep = 0;
			stepIndex = 0;
			setFrameSequence(flyFrames);

			final int playerLeft = getX();

			if (playerLeft < 0) {
				setPosition(0, getY());
			}

		}
	}

	public final void playDeath(int animation) {
		// burnt (0) or hit
		state = 5;
		if (animation == 0) {
			setFrameSequence(burnFrames);
		} else {
			setFrameSequence(hitFrames);
		}
	}

	/**
	 * UP is tested first, so UP with LEFT gives 4, UP with RIGHT gives 5, and UP alone gives 2.
	 * LEFT beats RIGHT, giving 0 when both are held. RIGHT gives 1, DOWN gives 3, and no tested
	 * key gives -1.
	 */
	private static int classifyInput(int keyStates) {
		if ((keyStates & GameCanvas.UP_PRESSED) != 0) {
			if ((keyStates & GameCanvas.LEFT_PRESSED) != 0)
				return 4;
			if ((keyStates & GameCanvas.RIGHT_PRESSED) != 0)
				return 5;
			return 2;
		}
		if ((keyStates & GameCanvas.LEFT_PRESSED) != 0)
			return 0;
		if ((keyStates & GameCanvas.RIGHT_PRESSED) != 0)
			return 1;
		if ((keyStates & GameCanvas.DOWN_PRESSED) != 0)
			return 3;
		return -1;
	}

	// various climbing activities as ladder
	private void climb(boolean up) {
		// Moves 5 pixels, then checks for a ladder. Climbing past the top undoes the move and goes
		// idle, while climbing off the bottom keeps the move and starts falling.
		if (up) {
			move(0, -5);
			ladderIndex = findLadderCollision();
			if (ladderIndex < 0) {
				move(0, 5);
				// TOP END reached
				state = 0;
				setFrameSequence(idleFrames);
			}
		} else {
			move(0, 5);
			ladderIndex = findLadderCollision();
			if (ladderIndex < 0) {
				// Bottom end reached , me free fall
				fallSpeed = 0;
				state = 4;
				setFrameSequence(fallFrames);
			}
		}
		nextFrame();
	}

	/**
	 * Takes one horizontal step, undone if it hits a block, then handles the vertical part of the
	 * frame: a jump rise, standing on ground or a ladder, or else a switch to falling.
	 */
	private void walkAlong(boolean walkRight) {
		if (walkRight != facingRight) {
			facingRight = walkRight;
			stepIndex = 0;
			turnAround();
		}
		// collision with obstacle checking
		if (walkRight) {
			move(walkOffsets[stepIndex], 0);
			if (findBlockCollision() >= 0) {
				move(-walkOffsets[stepIndex], 0);
			}
		} else {
			move(-walkOffsets[stepIndex], 0);
			if (findBlockCollision() >= 0) {
				move(walkOffsets[stepIndex], 0);
			}
		}
		if (jumping) {
			if (jumpStep < 5) {
				int i;
				move(0, -jumpOffsets[jumpStep]);
				// Hitting a ceiling places the player just under that block and starts a fall from
				// zero speed.
				if ((i = findBlockCollision()) >= 0) {
					setPosition(getX(), blockY[i] + blockHeight[i]
							+ level.cameraY);
					jumping = false;
					jumpStep = 0;
					fallSpeed = 0;
					state = 4;
					setFrameSequence(fallFrames);
					return;
				}
				if (ladderIndex >= 0) {
					grabLadder(false);
					return;
				}
				jumpStep++;
				return;
			} else if (ladderIndex >= 0) {
				return;
			}
			jumping = false;
			jumpStep = 0;
		} else {
			// if a block is under the player, stand on it; otherwise probe
			// one pixel down for ground
			int i;
			// An overlapping block lifts the player so its feet rest on that block's top.
			if ((i = findBlockCollision()) >= 0) {
				setPosition(getX(), blockY[i] + level.cameraY - frameHeight);
				return;
			} else {
				// Probes one pixel down. Strict overlap means a player resting exactly on a block
				// does not collide until moved down.
				move(0, 1);
				if (findBlockCollision() >= 0) {
					move(0, -1);
					return;
				} else if (ladderIndex >= 0) {
					move(0, -1);
					return;
				}
			}
		}

		// Nothing supports the player, so falling starts.
		fallSpeed = 0;
		state = 4;
		setFrameSequence(fallFrames);
	}

	/**
	 * With climbUp, it first checks 5 pixels higher and goes idle if no ladder is there, so
	 * walking onto the top of a ladder does not grab it. Otherwise x snaps to 3 pixels inside the
	 * ladder from ladderIndex, which callers ensure is at least 0.
	 */
	private void grabLadder(boolean climbUp) {
		if (climbUp) {
			move(0, -5);
			ladderIndex = findLadderCollision();
			if (ladderIndex < 0) {
				move(0, 5);
				// Top end of Ladder is reached
				state = 0;
				setFrameSequence(idleFrames);
				return;
			} else {
				move(0, 5);
			}
		}
		jumping = false;
		state = 2;
		setFrameSequence(ladderFrames);
		setPosition(ladderX[ladderIndex] + level.cameraX + 3, getY());
	}

	public final void updateState(int input) {

		// Refreshed first, because the ladder checks in every state and the helpers read it.
		ladderIndex = findLadderCollision();
		switch (state) {
		case 0:
			switch (classifyInput(input)) {
			case 1: // RIGHT
				if (!facingRight) {
					facingRight = true;
					stepIndex = 0;
					turnAround();
				}
				state = 1;
				setFrameSequence(walkFrames);
				break;
			case 0: // LEFT
				if (facingRight) {
					facingRight = false;
					stepIndex = 0;
					turnAround();
				}
				state = 1;// RUN
				setFrameSequence(walkFrames);
				break;
			case 5: // UP+RIGHT
			case 4: // UP+LEFT
			case 2: // UP
				// A ladder takes priority over jumping.
				if (ladderIndex >= 0) {
					grabLadder(true);
					return;
				} else if (!jumping) {
					if (classifyInput(input) == 4) { // UP+LEFT
						if (facingRight) {
							facingRight = false;
							// Starting stepIndex at 2 gives the jump an initial sideways speed of
							// 3 pixels.
							stepIndex = 2;
							turnAround();
						}
					} else if (classifyInput(input) == 5) { // UP+RIGHT
						if (!facingRight) {
							facingRight = true;
							stepIndex = 2;
							turnAround();
						}
					}
					state = 1;// RUN
					jumping = true;
					setFrameSequence(jumpFrames);
				}
				return;
			case 3: // DOWN
				if (ladderIndex >= 0) { // Walking above the ladder ..
					grabLadder(false);
					return;
				}
				// else do nothing
				return;
			case -1:
				nextFrame();
				break;
			}
			return;
		case 1: // RUNNING < -- >
			switch (classifyInput(input)) {
			// Falls through to the LEFT case after starting the jump, and case 5 does the same
			// into RIGHT.
			case 4: // UP+LEFT
				if (!jumping) {
					jumping = true;
					setFrameSequence(jumpFrames);
				}
			case 0: // LEFT
				if (jumping) {
					// In the air, speed decays toward stepIndex 3. From 7, steps go 6, 6, 5, 4 and
					// then stay at 4. The jump keeps the current facing whatever key is held.
					if (stepIndex > 3)
						stepIndex--;
					walkAlong(facingRight);
				} else {
					// On the ground, each held frame raises speed by one step, up to stepIndex 7.
					stepIndex++;
					if (stepIndex > 7)
						stepIndex = 7;
					walkAlong(false);
					nextFrame();
				}
				return;
			case 5: // UP+RIGHT
				if (!jumping) {
					jumping = true;
					setFrameSequence(jumpFrames);
				}
			case 1: // RIGHT
				if (jumping) {
					if (stepIndex > 3)
						stepIndex--;
					walkAlong(facingRight);
					return;
				}
				stepIndex++;
				if (stepIndex > 7)
					stepIndex = 7;
				walkAlong(true);
				nextFrame();
				return;
			case 2: // UP
				if (!jumping) {
					jumping = true;
					setFrameSequence(jumpFrames);
				} else {
					if (stepIndex > 3)
						stepIndex--;
					walkAlong(facingRight);
				}
				return;
			case 3: // DOWN
				if (ladderIndex >= 0) { // Walking above the ladder ..
					grabLadder(false);
					return;
				}
				// else do nothing
				return;
			case -1:
				// Without input, the run slows one step per frame and goes idle at stepIndex 0,
				// unless a jump is still in progress.
				if (stepIndex > 0) {
					stepIndex--;
					walkAlong(facingRight);
					nextFrame();
				} else {
					if (jumping) {
						walkAlong(facingRight);

					} else {
						state = 0;
						setFrameSequence(idleFrames);
					}

				}
				return;
			}
			return;
		case 2: // CLIMBING
			switch (classifyInput(input)) {
			case 0: // LEFT
			case 4: // UP+LEFT
				// Steps off the ladder by a frame width plus 3. If a block is in the way, it tries
				// half a frame higher, and if that is also blocked it undoes the whole move.
				if (getX() > frameWidth) {
					move(-frameWidth - 3, 0);
					if (findBlockCollision() >= 0) {
						move(0, -frameHeight / 2);
						if (findBlockCollision() >= 0) {

							move(frameWidth + 3, frameHeight / 2);
							return;
						}
						stepIndex = 2;
						if (facingRight) {
							facingRight = false;
							turnAround();
						}
						setFrameSequence(walkFrames);
						state = 1;// RUN
						return;
					}

					stepIndex = 2;
					if (facingRight) {
						facingRight = false;
						turnAround();
					}
					setFrameSequence(walkFrames);
					state = 1;// RUN
				}
				return;
			case 5: // UP+RIGHT
			case 1: // RIGHT
				// The right-hand step is a fixed 24 pixels, allowed only while x plus two frame
				// widths is below 128.
				if (getX() + 2 * frameWidth < 128) {

					move(24, 0);
					if (findBlockCollision() >= 0) {
						move(0, -frameHeight / 2);
						if (findBlockCollision() >= 0) {

							move(-24, frameHeight / 2);
							return;
						}
						stepIndex = 2;
						if (!facingRight) {
							facingRight = true;
							turnAround();
						}
						setFrameSequence(walkFrames);
						state = 1;// RUN
						return;
					}
					stepIndex = 2;
					if (!facingRight) {
						facingRight = true;
						turnAround();
					}
					setFrameSequence(walkFrames);
					state = 1;// RUN
				}
				return;
			case 2: // UP
				climb(true);
				return;
			case 3: // DOWN
				climb(false);
				return;
			}
			return;
		case 4: // FALLING
			if (ladderIndex >= 0) { // Walking above the ladder ..
				grabLadder(false);
				return;
			}
			// Each falling frame adds 2 to the speed, drifts sideways by the remaining step
			// (dropped on hitting a wall), then drops.
			fallSpeed += 2;
			if (stepIndex > 0) {
				move(facingRight ? walkOffsets[stepIndex]
						: -walkOffsets[stepIndex], 0);
				if (findBlockCollision() >= 0) {
					move(
							facingRight ? -walkOffsets[stepIndex]
									: walkOffsets[stepIndex], 0);
					stepIndex = 0;
				}
			}
			move(0, fallSpeed);
			// Check Floor Collision
			int i;
			// Landing overlaps a block, so the player is lifted onto its top and all motion resets
			// to idle.
			if ((i = findBlockCollision()) >= 0) {
				setPosition(getX(), blockY[i] + level.cameraY - frameHeight);
				fallSpeed = 0;
				stepIndex = 0;
				state = 0;
				setFrameSequence(idleFrames);
			}
			return;
		case 6: // JET FLYING
			switch (classifyInput(input)) {
			case 0: // LEFT
				if (facingRight) {
					facingRight = false;
					turnAround();
				}
				move(-8, 0);
				// Jet moves are 8 pixels per frame, and hitting a block pushes the player back
				// flush against the block's edge.
				if ((i = findBlockCollision()) >= 0) {
					setPosition(blockX[i] + blockWidth[i] + level.cameraX,
							getY());
				}
				break;
			case 1: // RIGHT
				if (!facingRight) {
					facingRight = true;
					turnAround();
				}
				move(8, 0);
				if ((i = findBlockCollision()) >= 0) {
					setPosition(blockX[i] + level.cameraX - frameWidth, getY());
				}

				break;
			case 2: // UP
				move(0, -8);
				// ceiling COLLISION CHECK
				if ((i = findBlockCollision()) >= 0) {
					setPosition(getX(), blockY[i] + level.cameraY
							+ blockHeight[i]);
				} else if (getY() < 0) {
					setPosition(getX(), 0);
				}
				break;
			case 3: // DOWN
				move(0, 8);
				// Check Floor Collision
				if ((i = findBlockCollision()) >= 0) {
					setPosition(getX(),
							blockY[i] + level.cameraY - frameHeight);
				}
				break;
			}

			nextFrame();
			// One unit per flight frame. The frame that takes fuel below 0 clamps it to 0 and,
			// since state is 6, toggleJetpack turns flight into a fall. Fuel 3 therefore gives
			// four frames of flight.
			fuel--;
			if (fuel < 0) {
				fuel = 0;
				toggleJetpack();
			}
			return;
		case 5: // DYING
			nextFrame();
			// getFrame is the index in the eight-entry sequence, so it wraps to 0 on the eighth
			// call. Frame index 5 is then held and level.gameState is set to 5.
			if (getFrame() == 0) {
				setFrame(5);
				level.gameState = 5;
			}
			return;
		case 7: // PUSHING
			switch (classifyInput(input)) {
			// The opposite key cancels pushing, goes idle and steps 3 pixels away. The same key
			// calls level.pushBoxes in that direction.
			case 1: // RIGHT
				if (!facingRight) {
					facingRight = true;
					stepIndex = 0;
					state = 0;
					setFrameSequence(idleFrames);
					turnAround();
					move(3, 0);
				} else
					level.pushBoxes(true);
				return;
			case 0: // LEFT
				if (facingRight) {
					facingRight = false;
					stepIndex = 0;
					state = 0;
					setFrameSequence(idleFrames);
					turnAround();
					move(-3, 0);
				} else
					level.pushBoxes(false);
				return;
			}
			return;
		}

	}

	/**
	 * Strict overlap test between the full frame and the given screen rectangle, so shared edges
	 * do not count.
	 */
	public final boolean overlaps(int left, int top, int right, int bottom) {

		final int playerLeft = getX();
		final int playerRight = getX() + frameWidth;
		final int playerTop = getY();
		final int playerBottom = getY() + frameHeight;
		if ((playerLeft < right) && (playerTop < bottom)
				&& (playerRight > left) && (playerBottom > top))
			return true;
		return false;
	}

}
