/*
 * Checks the two ways a death ends: losing a life and restarting the level at its start, or on the
 * last life, returning to the menu with the game loop stopped.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class DeathTest {

	@Test
	public void aDeathTileCostsALifeAndTheLevelRestartsAtItsStart() {
		GameScreen w = Emulator.newGame();
		Emulator.follow("x48 r22");
		Emulator.press(Emulator.LEFT);
		// Presses LEFT at most 8 times, 200 ms apart, and stops as soon as the player is dead so
		// no key is sent after the death.
		for (int i = 0; i < 8 && !w.dead; i++) {
			Emulator.press(Emulator.LEFT);
			Emulator.pause(200);
		}
		Emulator.waitFor("the death", () -> w.dead, 3000);
		Emulator.waitFor("the respawn", () -> !w.dead, 6000);
		Emulator.settle();
		// A new game has 3 lives, so one death leaves 2, with health back at 5 and the player at
		// level 0's start (0, 448).
		assertEquals(2, w.lives);
		assertEquals(5, w.health);
		assertEquals(0, w.playerX);
		assertEquals(448, w.playerY);
	}

	@Test
	public void aLongFallOnTheLastLifeReturnsToTheMenu() {
		GameScreen w = Emulator.newGame();
		Emulator.follow("x48 r22 x96 r17 x88");
		// With lives forced to 1, this fall is the last life, so lives reach 0 and the menu is
		// shown again in its first-run state.
		w.lives = 1;
		for (int i = 0; i < 8 && !w.dead; i++) {
			Emulator.press(Emulator.LEFT);
			Emulator.pause(200);
		}
		Emulator.waitFor("the death", () -> w.dead, 3000);
		Emulator.waitFor("the menu", () -> Emulator.current() == Emulator.game.menuCanvas, 6000);
		assertEquals(0, w.lives);
		assertFalse(w.running);
		assertTrue(Emulator.game.menuCanvas.firstRun);
		Emulator.pressMenu(Emulator.DOWN);
		assertEquals(1, Emulator.game.menuCanvas.menuIndex);
		assertSame(Emulator.game.menuCanvas, Emulator.current());
	}
}
