/*
 * Opens the pause menu with the left soft key and closes it with the right soft key. It then uses
 * each row in turn: row 0 saves, rows 1 and 2 open help and about, and row 3 quits to the menu and
 * stops the game loop.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Form;

import org.junit.Test;

public class PauseMenuTest {

	@Test
	public void theRowsSaveOpenHelpAndAboutAndQuitToTheMenu() {
		GameScreen w = Emulator.newGame();
		Emulator.press(Emulator.LEFT_SOFT);
		assertTrue(w.pauseMenuOpen);
		Emulator.press(Emulator.RIGHT_SOFT);
		assertFalse(w.pauseMenuOpen);

		Emulator.press(Emulator.LEFT_SOFT);
		// FIRE on row 0 saves and closes the menu; afterwards the progress, scores and level
		// stores all exist.
		Emulator.press(Emulator.FIRE);
		assertFalse(w.pauseMenuOpen);
		SaveStore saves = new SaveStore(null);
		assertTrue(saves.hasProgressStore());
		assertTrue(saves.hasScoresStore());
		assertTrue(saves.hasLevelStore());

		Emulator.press(Emulator.LEFT_SOFT);
		Emulator.press(Emulator.DOWN);
		Emulator.press(Emulator.FIRE);
		assertEquals("帮助", ((Form) Emulator.current()).getTitle());
		Emulator.back();
		assertSame(w, Emulator.current());
		// After Back the pause menu keeps its row, so one more DOWN reaches row 2, about.
		Emulator.press(Emulator.DOWN);
		Emulator.press(Emulator.FIRE);
		assertEquals("关于", ((Form) Emulator.current()).getTitle());
		Emulator.back();
		assertSame(w, Emulator.current());

		// Row 3 quits, leaving the menu in its first-run state with the game loop stopped.
		Emulator.press(Emulator.DOWN);
		Emulator.press(Emulator.FIRE);
		assertSame(Emulator.game.menuCanvas, Emulator.current());
		assertTrue(Emulator.game.menuCanvas.firstRun);
		assertFalse(w.running);
		Emulator.pressMenu(Emulator.DOWN);
		assertEquals(1, Emulator.game.menuCanvas.menuIndex);
	}
}
