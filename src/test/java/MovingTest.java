/*
 * Checks movement on level 0. It covers turning before stepping, 8 px steps and jumps, climbing
 * with the camera following, walls and a carrying platform, and the balance gauge that ends on its
 * own and drops the player into a pit without a death.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MovingTest {

	@Test
	public void leftAndRightTurnThenStepUpJumpsOrClimbsAndTheCameraFollows() {
		GameScreen w = Emulator.newGame();
		// At the start the player faces left. LEFT only turns, and the first RIGHT only turns to
		// facing 3; the second RIGHT steps 8 px, to x 8.
		Emulator.press(Emulator.LEFT);
		Emulator.settle();
		assertEquals(0, w.facing);
		assertEquals(0, w.playerX);
		Emulator.press(Emulator.RIGHT);
		Emulator.settle();
		assertEquals(3, w.facing);
		assertEquals(0, w.playerX);
		Emulator.press(Emulator.RIGHT);
		Emulator.settle();
		assertEquals(8, w.playerX);

		// LEFT steps back to x 0, and UP starts a jump that peaks 48 px above the floor at 448 and
		// lands back on it.
		Emulator.press(Emulator.LEFT);
		Emulator.press(Emulator.UP);
		assertTrue(w.jumping);
		Emulator.waitFor("the top of the jump", () -> w.playerY == 448 - 48, 2000);
		Emulator.settle();
		assertEquals(448, w.playerY);
		assertEquals(0, w.playerX);

		Emulator.walkTo(48);
		int cameraY = w.cameraY;
		// Climbing to row 22 puts playerY at 22 * 16 - 32 = 320 and moves the camera up; one DOWN
		// then steps to 336.
		Emulator.climbTo(22);
		assertTrue(w.cameraY < cameraY);
		Emulator.press(Emulator.DOWN);
		Emulator.settle();
		assertEquals(320 + 16, w.playerY);
	}

	@Test
	public void wallsStopTheWalkAndPlatformsCarryThePlayer() {
		GameScreen w = Emulator.newGame();
		// Fourteen RIGHT presses stop at a wall at x 80 or less; UP then jumps over it to x beyond
		// 96.
		for (int i = 0; i < 14; i++) {
			Emulator.press(Emulator.RIGHT);
			Emulator.settle();
		}
		assertTrue(w.playerX <= 80);
		Emulator.press(Emulator.UP);
		Emulator.settle();
		assertTrue(w.playerX > 96);

		Patroller platform = w.platforms[0];
		Emulator.walkTo(160);
		assertTrue(w.cameraX > 0);
		Emulator.waitFor("the platform", () -> platform.hit, 8000);
		// Once the platform has the player on it, the player's x over 500 ms must change by
		// exactly as much as the platform's pixelX.
		int x = w.playerX, px = platform.pixelX;
		Emulator.pause(500);
		assertNotEquals(x, w.playerX);
		assertEquals(platform.pixelX - px, w.playerX - x);
	}

	@Test
	public void theBalanceGaugeTakesLeftAndRightAndEndsByItself() {
		GameScreen w = Emulator.newGame();
		Emulator.walkTo(72);
		Emulator.press(Emulator.UP);
		Emulator.settle();
		Emulator.waitFor("the gauge", () -> {
			// Keeps pressing RIGHT whenever the player is ready and not falling, until the gauge
			// starts.
			if (!w.gaugeActive && Emulator.ready(w) && !w.falling)
				Emulator.press(Emulator.RIGHT);
			return w.gaugeActive;
		}, 15000);
		int gauge = w.gauge;
		Emulator.press(Emulator.RIGHT);
		assertTrue(w.gauge > gauge);
		gauge = w.gauge;
		Emulator.press(Emulator.LEFT);
		assertTrue(w.gauge < gauge);

		Emulator.waitFor("the gauge to end", () -> !w.gaugeActive, 5000);
		// The gauge ends at one of its limits, 0 or below or 99 or above, and the player then
		// falls to y 480 without dying.
		assertTrue(w.gauge <= 0 || w.gauge >= 99);
		Emulator.waitFor("the fall into the pit", () -> w.playerY == 480, 3000);
		assertFalse(w.dead);
	}
}
