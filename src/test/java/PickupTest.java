/*
 * Checks that a pickup scores only once when walked over twice, and that level 0's sign adds a
 * life only once.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class PickupTest {

	@Test
	public void pickupsScoreOnceAndTheSignGivesOneLifeOnce() {
		GameScreen w = Emulator.newGame();
		Emulator.walkTo(48);
		// Walking to x 48 collects pickups worth 2 points; walking away and back adds nothing.
		assertEquals(2, w.score);
		Emulator.walkTo(0);
		Emulator.walkTo(48);
		assertEquals(2, w.score);

		Emulator.follow("r22 x96 r17 x88");
		assertEquals(4, w.lives);
		Emulator.walkTo(120);
		Emulator.walkTo(88);
		assertEquals(4, w.lives);
	}
}
