import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ShooterTest {

	@Test
	public void aShotPushesThePlayerBackCostsOneHealthAndReturns() {
		GameScreen w = Emulator.newGame();
		Emulator.follow("x48 r22 x144");
		Chaser shooter = w.shooters[0];
		assertEquals(30, shooter.delay);
		// Each shot flies left or right at random, about 7 s a shot, so a hit can take several shots.
		Emulator.waitFor("a shot to hit", () -> w.health < 5, 60000);
		assertEquals(4, w.health);
		assertTrue("pushed 24 px ahead of the shot", w.playerX >= 104 && w.playerX <= 136);
		assertEquals(1, shooter.mode);
		Emulator.waitFor("the shot to return", () -> !shooter.active, 3000);
		assertEquals(12 * 16 + 8, shooter.shotX);
		assertFalse(w.dead);
	}
}
