/*
 * Checks that a new game shows the story intro and then level 0 with the player at (0, 448), 3
 * lives, score 0, 5 health and a full red health bar.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class NewGameTest {

	@Test
	public void newGameRunsTheStoryIntroThenLevelZeroAtItsStart() {
		GameScreen w = Emulator.newGame();
		assertSame(w, Emulator.current());
		assertFalse(Emulator.game.menuCanvas.firstRun);
		assertEquals(0, w.stage);
		assertEquals(0, w.playerX);
		assertEquals(448, w.playerY);
		assertEquals(3, w.lives);
		assertEquals(0, w.score);
		assertEquals(5, w.health);

		// One pixel at (150, 178) sits inside the health bar and is red while health is full.
		int[] pixel = Emulator.pixels(w::paint, 150, 178, 1, 1);
		assertEquals("the full health bar", 0xff0000, pixel[0] & 0xffffff);
	}
}
