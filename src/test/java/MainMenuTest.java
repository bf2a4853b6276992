/*
 * Checks the main menu of a fresh MIDlet. The intro comes first, then the seven-entry strip that
 * wraps both ways. The help and about forms return through Back, and exit shows a thanks screen
 * before the MIDlet is destroyed. Entries that need a save do nothing in a fresh store.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Form;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class MainMenuTest {

	@Test
	public void startShowsTheIntroThenTheMenu() {
		// Uses start rather than startToMenu so the intro, SplashCanvas stage 2, can be seen
		// before the menu appears.
		GameMain game = Emulator.start();
		Emulator.waitFor("the intro", () -> Emulator.current() instanceof SplashCanvas, 5000);
		assertEquals(2, ((SplashCanvas) Emulator.current()).stage);
		Emulator.waitFor("the main menu", () -> Emulator.current() == game.menuCanvas, 15000);
		assertEquals(0, game.menuCanvas.menuIndex);
		assertTrue(game.menuCanvas.firstRun);
	}

	@Test
	public void upAndDownScrollTheStripAndWrap() {
		GameMain game = Emulator.startToMenu();
		// UP from entry 0 wraps to entry 6, the last one, and the strip's scroll offset is back to
		// 0 once the scroll ends.
		Emulator.pressMenu(Emulator.UP);
		assertEquals(6, game.menuCanvas.menuIndex);
		assertEquals(0, game.menuCanvas.scrollOffset);
		Emulator.pressMenu(Emulator.DOWN);
		assertEquals(0, game.menuCanvas.menuIndex);
		Emulator.pressMenu(Emulator.DOWN);
		assertEquals(1, game.menuCanvas.menuIndex);
	}

	@Test
	public void helpAndAboutOpenTheirFormAndBackReturnsToTheMenu() {
		GameMain game = Emulator.startToMenu();
		// Entries 2 and 3 open the help and about forms, whose titles are checked in Chinese.
		Emulator.pressMenu(Emulator.DOWN, 2);
		Emulator.press(Emulator.FIRE);
		assertEquals("帮助", ((Form) Emulator.current()).getTitle());
		Emulator.back();
		assertSame(game.menuCanvas, Emulator.current());

		Emulator.pressMenu(Emulator.DOWN);
		Emulator.press(Emulator.FIRE);
		assertEquals("关于", ((Form) Emulator.current()).getTitle());
		Emulator.back();
		assertSame(game.menuCanvas, Emulator.current());
	}

	@Test
	public void exitThanksThenDestroysTheMidlet() {
		GameMain game = Emulator.startToMenu();
		// UP from entry 0 reaches entry 6, which shows the thanks screen (stage 8); the MIDlet is
		// still current after 3 s and is destroyed only after at least 30 frames.
		Emulator.pressMenu(Emulator.UP);
		Emulator.press(Emulator.FIRE);
		SplashCanvas thanks = (SplashCanvas) Emulator.current();
		assertEquals(8, thanks.stage);
		Emulator.pause(3000);
		assertSame(game, MIDletBridge.getCurrentMIDlet());
		Emulator.waitFor("the MIDlet to be destroyed", () -> MIDletBridge.getCurrentMIDlet() != game, 5000);
		assertTrue(thanks.frame >= 30);
	}

	@Test
	public void continueScoresAndLevelSelectOpenNothingWithoutASave() {
		GameMain game = Emulator.startToMenu();
		// Presses FIRE on entry 1 (continue), entry 4 (scores) and entry 5 (level select), reached
		// by one, three more and one more DOWN; without a save, each leaves the menu showing at
		// index 5.
		Emulator.pressMenu(Emulator.DOWN);
		Emulator.press(Emulator.FIRE);
		Emulator.pressMenu(Emulator.DOWN, 3);
		Emulator.press(Emulator.FIRE);
		Emulator.pressMenu(Emulator.DOWN);
		Emulator.press(Emulator.FIRE);
		assertSame(game.menuCanvas, Emulator.current());
		assertFalse(game.menuCanvas.levelSelect);
		assertTrue(game.menuCanvas.menuActive);
		assertEquals(5, game.menuCanvas.menuIndex);
		Emulator.pressMenu(Emulator.DOWN);
		assertEquals(6, game.menuCanvas.menuIndex);
		// The test expects the menu to have a ticker set after these refused entries.
		assertNotSame(null, game.menuCanvas.ticker);
	}
}
