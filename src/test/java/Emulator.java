import static org.junit.Assert.assertTrue;

import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts GameMain in MicroEmulator inside the test's JVM and presses keys on what it displays.
 * Surefire forks a new JVM for each test class, so each class starts from an empty memory RMS.
 */
public class Emulator {
	public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;
	public static final int LEFT_SOFT = -6, RIGHT_SOFT = -7;

	public static GameMain game;
	static DisplayAccess display;

	/** Starts the MIDlet and waits until its main menu is shown. */
	public static GameMain startToMenu() {
		start();
		waitFor("the main menu", () -> current() == game.menuCanvas, 15000);
		return game;
	}

	public static GameMain start() {
		System.setProperty("java.awt.headless", "true");
		// A phone starts each MIDlet in a new VM, so the statics a previous start left behind go.
		MenuCanvas.world = null;
		MenuCanvas.unlockedLevels = 0;
		MenuCanvas.savedLevel = 0;
		Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "GameMain"});
		waitFor("the MIDlet", () -> MIDletBridge.getCurrentMIDlet() instanceof GameMain, 10000);
		game = (GameMain) MIDletBridge.getCurrentMIDlet();
		display = MIDletBridge.getMIDletAccess(game).getDisplayAccess();
		return game;
	}

	public static Displayable current() {
		return display.getCurrent();
	}

	/** Presses and releases a key on the displayed screen, as the phone's keypad does. */
	public static void press(int keyCode) {
		display.keyPressed(keyCode);
		display.keyReleased(keyCode);
		pause(60);
	}

	public static void press(int keyCode, int times) {
		for (int i = 0; i < times; i++)
			press(keyCode);
	}

	/** Waits for the menu strip to finish scrolling after UP or DOWN. */
	public static void pressMenu(int keyCode) {
		press(keyCode);
		waitFor("the menu scroll", () -> game.menuCanvas.inputEnabled, 3000);
	}

	/** Presses the form's Back command, as its soft key does. */
	public static void back() {
		Form form = (Form) current();
		Command back = game.backCommand;
		display.commandAction(back, form);
		pause(100);
	}

	public static void waitFor(String what, BooleanSupplier condition, long millis) {
		long end = System.currentTimeMillis() + millis;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
			pause(20);
		}
	}

	public static void pause(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}
}
