/*
 * Clears level 0 to unlock level 1 and quits to the menu. It then opens level select, checks that
 * only rows 0 and 1 are drawn and that the cursor wraps between them, and starts level 1 from that
 * list.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LevelSelectTest {

	/** Counts the dark (label) pixels in the 20-px band of level-select row n. */
	static int labelPixels(MenuCanvas menu, int n) {
		int dark = 0;
		// Reads a 40 by 16 box from x 68 at y 11 + 20n (row 1 starts at y 31); a pixel counts as
		// dark when all three channels are under 128.
		for (int p : Emulator.pixels(menu::paint, 68, 11 + 20 * n, 40, 16))
			if ((p >> 16 & 0xff) < 128 && (p >> 8 & 0xff) < 128 && (p & 0xff) < 128)
				dark++;
		return dark;
	}

	@Test
	public void onlyUnlockedLevelsAreListedAndTheChosenOneStarts() {
		GameScreen w = Emulator.newGame();
		Emulator.follow(LevelRouteTest.ROUTES[0]);
		Emulator.beatBoss();
		Emulator.press(Emulator.RIGHT);
		Emulator.press(Emulator.FIRE);
		Emulator.settle();
		Emulator.quitToMenu();
		MenuCanvas menu = Emulator.game.menuCanvas;

		// Five DOWNs from entry 0 reach entry 5, which opens level select once a level is
		// unlocked.
		Emulator.pressMenu(Emulator.DOWN, 5);
		Emulator.press(Emulator.FIRE);
		assertTrue(menu.levelSelect);
		assertEquals(1, MenuCanvas.unlockedLevels);
		assertTrue(labelPixels(menu, 1) > 0);
		assertEquals(0, labelPixels(menu, 2));
		// With one unlocked level, the cursor has two rows: DOWN from 0 gives 1, another DOWN
		// wraps to 0, and UP wraps back to 1.
		Emulator.press(Emulator.DOWN);
		assertEquals(1, menu.cursor);
		Emulator.press(Emulator.DOWN);
		assertEquals(0, menu.cursor);
		Emulator.press(Emulator.UP);
		assertEquals(1, menu.cursor);
		Emulator.press(Emulator.RIGHT_SOFT);
		assertFalse(menu.levelSelect);

		// FIRE reopens the list, DOWN picks row 1, and FIRE starts level 1 through SplashCanvas
		// stage 3 at level 1's start (0, 16).
		Emulator.press(Emulator.FIRE);
		Emulator.press(Emulator.DOWN);
		Emulator.press(Emulator.FIRE);
		assertEquals(3, ((SplashCanvas) Emulator.current()).stage);
		Emulator.waitFor("level 1", () -> Emulator.current() == MenuCanvas.world, 10000);
		assertEquals(1, w.stage);
		assertEquals(0, w.playerX);
		assertEquals(16, w.playerY);
	}
}
