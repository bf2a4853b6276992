/*
 * Plays one game from level 0 through level 5, following each level's route to its door. Each door
 * leads to the arena (stage 6) with the level noted as lastStage, and the sign on the way adds one
 * life. After the last level the game returns to the menu through an ending splash.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LevelRouteTest {
	/** One way from each level's start to its door, meeting its sign on the way. */
	static final String[] ROUTES = {
		"x48 r22 x96 r17 x88 x144 r10 x192 r4 d+",
		"x64 r11 x16 r18 x8 x128 r24 x448 r29 d+",
		"x272 r4 x264 x272 r13 x464 r20 x480 r29 d+",
		"x48 r22 x128 r14 x312 x240 r4 d+",
		"x64 r14 x104 x128 r8 x48 r3 d-",
		"x64 r22 x8 x128 r13 x48 r4 d-",
	};

	@Test
	public void everyLevelLeadsThroughItsDoorAndTheArenaToTheNext() {
		GameScreen w = Emulator.newGame();
		for (int level = 0; level < 6; level++) {
			assertEquals(level, w.stage);
			int lives = w.lives;
			Emulator.follow(ROUTES[level]);
			assertEquals("the door of level " + level, 6, w.stage);
			assertEquals(level, w.lastStage);
			assertEquals("the sign of level " + level, lives + 1, w.lives);
			// For levels 0 to 4, the boss is beaten, RIGHT then FIRE leaves through the portal,
			// and the unlock count rises to level + 1.
			if (level < 5) {
				Emulator.beatBoss();
				Emulator.press(Emulator.RIGHT);
				Emulator.press(Emulator.FIRE);
				Emulator.settle();
				assertEquals(level + 1, MenuCanvas.unlockedLevels);
			} else {
				Emulator.settle();
				// After the last level, the boss's hp is zeroed directly, which leads to
				// SplashCanvas stage 1 and then the main menu instead of the portal.
				w.bossHp = 0;
			}
		}
		Emulator.waitFor("the way back to the menu", () -> Emulator.current() instanceof SplashCanvas, 3000);
		assertEquals(1, ((SplashCanvas) Emulator.current()).stage);
		Emulator.waitFor("the menu", () -> Emulator.current() == Emulator.game.menuCanvas, 10000);
		// The menu comes back in its first-run state at entry 0, and the strip still scrolls.
		assertTrue(Emulator.game.menuCanvas.firstRun);
		assertEquals(0, Emulator.game.menuCanvas.menuIndex);
		Emulator.pressMenu(Emulator.DOWN);
		assertEquals(1, Emulator.game.menuCanvas.menuIndex);
	}
}
