/*
 * Key 7 pauses and unpauses the game. While paused, the paused word shows in bright green and a
 * walker stands still; after unpausing, the word goes and the walker moves again.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PauseTest {
	/**
	 * 55 is the key code of the 7 key, its ASCII digit.
	 */
	static final int SEVEN = 55;

	static int greenPixels(GameScreen w) {
		int n = 0;
		// Counts pixels in the full-width band from y 85 to 114 whose green is over 200 while red
		// and blue are under 60.
		for (int p : Emulator.pixels(w::paint, 0, 85, 176, 30))
			if ((p >> 8 & 0xff) > 200 && (p >> 16 & 0xff) < 60 && (p & 0xff) < 60)
				n++;
		return n;
	}

	@Test
	public void sevenTogglesPauseAndThePausedWordShows() {
		GameScreen w = Emulator.newGame();
		assertEquals(0, greenPixels(w));
		Emulator.press(SEVEN);
		assertFalse(w.unpaused);
		assertTrue(greenPixels(w) > 0);
		Walker walker = w.walkers[0];
		int x = walker.x;
		Emulator.pause(500);
		assertEquals(x, walker.x);

		Emulator.press(SEVEN);
		assertTrue(w.unpaused);
		assertEquals(0, greenPixels(w));
		Emulator.pause(500);
		assertNotEquals(x, walker.x);
	}
}
