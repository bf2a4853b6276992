/*
 * Drives the emulator to check that pressing THREE at nine energy does nothing, while ten energy
 * spends ten coins, flashes red and, after the flash, lifts health from two to five.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SoulBurstTest {
	static final int THREE = 51;

	@Test
	public void aFullEnergyBarHealsForTenCoinsAndLessDoesNothing() {
		GameScreen w = Emulator.newGame();
		w.coins = 12;
		w.energy = 9;
		w.health = 2;
		Emulator.press(THREE);
		assertFalse(w.redFlash);
		assertEquals(12, w.coins);

		w.energy = 10;
		Emulator.press(THREE);
		assertTrue(w.redFlash);
		assertEquals(2, w.coins);
		assertEquals(2, w.energy);
		Emulator.waitFor("the heal flash to end", () -> !w.redFlash, 2000);
		assertEquals(5, w.health);
	}
}
