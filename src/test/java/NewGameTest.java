import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

import javax.microedition.lcdui.Image;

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

		Image screen = Image.createImage(176, 208);
		w.paint(screen.getGraphics());
		int[] pixel = new int[1];
		screen.getRGB(pixel, 0, 1, 150, 178, 1, 1);
		assertEquals("the full health bar", 0xff0000, pixel[0] & 0xffffff);
	}
}
