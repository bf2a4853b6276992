/*
 * Plays a new game along level 0's route into the arena, where the stage is 6 and the boss starts
 * with 50 hp. It then moves the boss and sets its fields by hand to force each event. The events
 * are a token turning into gems, a hit shown on the hp bar, and a flame sweep that burns the
 * player.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ArenaTest {

	@Test
	public void theDoorLeadsToTheBossWhoseHpBarDropsWithHitsAndWhoTurnsTokensIntoGems() {
		GameScreen w = Emulator.newGame();
		Emulator.follow(LevelRouteTest.ROUTES[0]);
		assertEquals(6, w.stage);
		assertEquals(0, w.lastStage);
		assertEquals(128, w.playerY);
		assertEquals(50, w.bossHp);
		Emulator.settle();

		// A token placed 8 px inside the boss's corner should become gems, raising them to 6,
		// while coins stay at 0.
		w.tokens = new Token[] {new Token(w, w.bossX + 8, w.bossY + 8)};
		w.tokenCount = 1;
		Emulator.waitFor("a gem", () -> w.gems == 6, 2000);
		assertEquals(0, w.coins);

		Emulator.press(Emulator.RIGHT);
		Emulator.settle();
		assertTrue(w.bossVisible);
		Emulator.waitFor("a pattern", () -> w.bossRoll != 0, 3000);

		// Moves the boss 24 px ahead of the player at floor height 128 so a single FIRE reaches
		// it, taking hp from 50 to 47.
		w.bossX = w.playerX + 24;
		w.bossY = 128;
		Emulator.press(Emulator.FIRE);
		Emulator.waitFor("the hit", () -> w.bossHp == 47, 2000);
		// Samples two pixels of the bar row at x 101 and 102; at 47 of 50 hp, red is expected to
		// end between them.
		int[] bar = Emulator.pixels(w::paint, 55 + 46, 6, 2, 1);
		assertEquals(0xff0000, bar[0] & 0xffffff);
		assertNotEquals(0xff0000, bar[1] & 0xffffff);
	}

	@Test
	public void theFlameSweepBurnsThePlayerWhereItsFlamesAreDrawnBesideTheBoss() {
		GameScreen w = Emulator.newGame();
		Emulator.follow(LevelRouteTest.ROUTES[0]);
		Emulator.walkTo(140);
		// Setting the boss fields only while the frame thread sleeps lets the next frame read all
		// four together.
		Emulator.waitFor("the frame's sleep", () -> !w.invincible && Emulator.sleeping(w.gameThread), 3000);
		int health = w.health;
		w.bossX = 96;
		w.bossY = 128;
		w.bossTimer = 0;
		w.bossLaser = false;
		// With the boss at x 96 and the player near x 140, this roll is expected to start a sweep
		// that costs one health with the flames on the right.
		w.bossRoll = 91;
		Emulator.waitFor("the flames", () -> w.health == health - 1, 3000);
		assertTrue(w.laserRight);
	}
}
