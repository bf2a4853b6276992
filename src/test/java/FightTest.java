/*
 * Walks up to a walker with 10 hp and dashes at it until it is beaten. It then collects its 1 to 3
 * tokens and checks that they add coins and energy.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class FightTest {

	@Test
	public void dashesBeatAWalkerWhoseTokensBecomeCoinsAndEnergy() {
		GameScreen w = Emulator.newGame();
		Emulator.follow("x48 r22 x96 r17 x200");
		Walker walker = w.walkers[5];
		assertEquals(10, walker.hp);
		// Coins and energy are set to 9 only after the walker's first touch, so the later checks
		// count from a known base.
		Emulator.waitFor("the walker's touch", () -> w.health < 5, 15000);
		w.coins = 9;
		w.energy = 9;
		int score = w.score;

		Emulator.waitFor("the walker to be beaten", () -> {
			boolean right = walker.x > w.playerX;
			// Gap between the two sprites' edges: for a walker at x 240 and the player at 200, it
			// is 240 - 200 - 16 = 24, under 32, so a dash is sent.
			int gap = right ? walker.x - w.playerX - 16 : w.playerX - walker.x - 16;
			if (Emulator.ready(w) && gap < 32) {
				// Facing 3 is right (MovingTest shows RIGHT gives 3), so the player turns only
				// when facing away from the walker.
				if (right != (w.facing == 3))
					Emulator.press(right ? Emulator.RIGHT : Emulator.LEFT);
				Emulator.press(Emulator.FIRE);
			}
			// Hp starts at 10 and falls by 3 a dash, through 10, 7, 4, 1 and -2; each of these
			// plus 30 leaves 1 mod 3.
			assertEquals("3 damage a dash", 1, (walker.hp + 30) % 3);
			return walker.defeated;
		}, 30000);
		assertTrue(walker.hp <= 0);
		Emulator.waitFor("the tokens", () -> w.tokens != null && w.score == score + 1, 3000);
		int tokens = w.tokenCount;
		assertTrue(tokens >= 1 && tokens <= 3);

		Emulator.waitFor("the tokens to be collected", () -> {
			for (int i = 0; i < tokens; i++) {
				Token token = w.tokens[i];
				if (token != null && Emulator.ready(w))
					Emulator.press(token.posX > w.playerX ? Emulator.RIGHT : Emulator.LEFT);
			}
			return w.coins > 9;
		}, 5000);
		// Energy rises by exactly 1, while coins rise by at least 1 and by no more than one per
		// token.
		assertEquals(10, w.energy);
		assertTrue(w.coins >= 10 && w.coins <= 9 + tokens);
	}
}
