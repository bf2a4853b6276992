/*
 * Saves through the pause menu and quits to the main menu. It then checks that Continue restores
 * the saved fields and that Top scores lists the five best saved scores, highest first.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

import org.junit.Test;

public class SavedGameTest {

	/** Saves from the pause menu, then quits to the main menu through its last row. */
	static void saveAndQuit() {
		Emulator.press(Emulator.LEFT_SOFT);
		Emulator.press(Emulator.FIRE);
		Emulator.quitToMenu();
	}

	/** Opens Top scores from entry 0 of the main menu. */
	static Form topScores() {
		// From entry 0, three UPs wrap through 6 and 5 to entry 4, Top scores.
		Emulator.pressMenu(Emulator.UP, 3);
		Emulator.press(Emulator.FIRE);
		return (Form) Emulator.current();
	}

	@Test
	public void continueRestoresTheSavedGame() {
		GameScreen w = Emulator.newGame();
		Emulator.walkTo(48);
		w.coins = 7;
		w.energy = 7;
		w.health = 3;
		// Coins, energy, health and a locked skill order are set by hand before saving, so the
		// values Continue restores can be told apart from a new game's.
		w.lockedSkills = new int[] {1, 0, 2, 3, 4, 5};
		w.skillsSet = true;
		w.skillBarOpen = true;
		saveAndQuit();

		Emulator.pressMenu(Emulator.DOWN);
		Emulator.press(Emulator.FIRE);
		// Continue runs through SplashCanvas stage 4 before the saved game shows.
		assertEquals(4, ((SplashCanvas) Emulator.current()).stage);
		Emulator.waitFor("the saved game", () -> Emulator.current() == MenuCanvas.world, 10000);
		assertEquals(0, w.stage);
		assertEquals(7, w.coins);
		assertEquals(7, w.energy);
		assertEquals(3, w.health);
		assertEquals(2, w.score);
		assertEquals(3, w.lives);
		assertTrue(w.skillsSet);
		assertArrayEquals(new int[] {1, 0, 2, 3, 4, 5}, w.lockedSkills);
	}

	@Test
	public void topScoresListTheBestSavedScoresHighestFirst() {
		GameScreen w = Emulator.newGame();
		w.score = 4;
		saveAndQuit();
		assertEquals("4", ((StringItem) topScores().get(0)).getText());
		Emulator.back();

		// Back leaves the menu on entry 4, so three DOWNs pass 5 and 6 and wrap to entry 0, New
		// game.
		Emulator.pressMenu(Emulator.DOWN, 3);
		Emulator.press(Emulator.FIRE);
		Emulator.waitFor("a new game", () -> Emulator.current() == MenuCanvas.world, 20000);
		Emulator.settle();
		w.score = 9;
		saveAndQuit();
		Form ranking = topScores();
		assertEquals("查看排行榜", ranking.getTitle());
		String[] rows = new String[5];
		for (int i = 0; i < 5; i++)
			rows[i] = ((StringItem) ranking.get(2 * i)).getText();
		assertArrayEquals(new String[] {"9", "4", "0", "0", "0"}, rows);
		Emulator.back();
		assertSame(Emulator.game.menuCanvas, Emulator.current());
	}
}
