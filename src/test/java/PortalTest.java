/*
 * Beats level 0's boss to open the portal, buys a life there for 10 coins, then leaves for level
 * 1. It checks the unlock count and the level saved to the store.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PortalTest {

	@Test
	public void aBeatenBossOpensThePortalWhichSellsLivesAndLeadsOnToTheNextLevel() {
		GameScreen w = Emulator.newGame();
		Emulator.follow(LevelRouteTest.ROUTES[0]);
		Emulator.beatBoss();
		int lives = w.lives;

		// With fewer than 10 coins FIRE buys nothing; with 12 coins it buys one life and leaves 2
		// coins, and energy is expected to be 2 as well.
		Emulator.press(Emulator.FIRE);
		assertEquals("no life under 10 coins", lives, w.lives);
		w.coins = 12;
		Emulator.press(Emulator.FIRE);
		assertEquals(lives + 1, w.lives);
		assertEquals(2, w.coins);
		assertEquals(2, w.energy);

		Emulator.press(Emulator.RIGHT);
		Emulator.press(Emulator.FIRE);
		Emulator.settle();
		assertEquals(1, w.stage);
		assertEquals(0, w.playerX);
		assertEquals(16, w.playerY);
		assertEquals(1, MenuCanvas.unlockedLevels);

		SaveStore saves = new SaveStore(null);
		assertTrue(saves.hasProgressStore());
		assertTrue(saves.hasScoresStore());
		// Reading the level store sets savedLevel to the level just reached, 1.
		saves.loadLevel();
		assertEquals(1, MenuCanvas.savedLevel);
	}
}
