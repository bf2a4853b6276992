import static org.junit.Assert.assertTrue;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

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

	/** Starts a new game from the menu and waits until level 0 is shown and takes keys. */
	public static GameScreen newGame() {
		startToMenu();
		press(FIRE);
		waitFor("the story intro", () -> current() instanceof SplashCanvas && ((SplashCanvas) current()).stage == 0, 3000);
		waitFor("level 0", () -> current() == MenuCanvas.world, 20000);
		settle();
		return MenuCanvas.world;
	}

	/** Waits until the player stands still and the game takes keys again. */
	public static void settle() {
		GameScreen w = MenuCanvas.world;
		waitFor("the player to settle", () -> {
			int y = w.playerY;
			if (!ready(w) || w.falling)
				return false;
			pause(120);
			return ready(w) && !w.falling && w.playerY == y;
		}, 5000);
	}

	static boolean ready(GameScreen w) {
		for (int i = 0; i < 7; i++)
			if (w.attackFlags[i])
				return false;
		return !w.walking && !w.jumping && !w.climbing && !w.levelStart && !w.stageStart && !w.stunned
				&& !w.slamming && !w.redFlash && !w.dead && w.skillCount == 4;
	}

	/** Walks (turning first where needed) until the player is within 4 px of x. */
	public static void walkTo(int x) {
		GameScreen w = MenuCanvas.world;
		for (int tries = 0; Math.abs(w.playerX - x) >= 4; tries++) {
			assertTrue("could not walk to " + x + ", stuck at " + w.playerX, tries < 80);
			press(w.playerX < x ? RIGHT : LEFT);
			settle();
		}
	}

	/** Climbs the ladder under or above the player until it stands on the given tile row. */
	public static void climbTo(int row) {
		GameScreen w = MenuCanvas.world;
		for (int tries = 0; w.playerY != row * 16 - 32; tries++) {
			assertTrue("could not climb to row " + row + ", stuck at " + w.playerY, tries < 40);
			press(w.playerY > row * 16 - 32 ? UP : DOWN);
			settle();
		}
	}

	/** Follows a route of steps: xN walks to x = N, rN climbs to tile row N, d+ and d- walk into the door. */
	public static void follow(String route) {
		GameScreen w = MenuCanvas.world;
		for (String step : route.split(" ")) {
			if (step.charAt(0) == 'x')
				walkTo(Integer.parseInt(step.substring(1)));
			else if (step.charAt(0) == 'r')
				climbTo(Integer.parseInt(step.substring(1)));
			else
				for (int i = 0; i < 8 && w.stage != 6; i++) {
					press(step.charAt(1) == '+' ? RIGHT : LEFT);
					settle();
				}
		}
	}

	/** Ends the arena's fight as if the boss were beaten, and waits for the portal it opens. */
	public static void beatBoss() {
		GameScreen w = MenuCanvas.world;
		settle();
		w.bossHp = 0;
		waitFor("the portal", () -> w.inPortal, 3000);
	}

	/** Paints a screen off screen, as the display would, and reads the pixels of one rectangle. */
	public static int[] pixels(Consumer<Graphics> screen, int x, int y, int width, int height) {
		Image image = Image.createImage(176, 208);
		screen.accept(image.getGraphics());
		int[] rgb = new int[width * height];
		image.getRGB(rgb, 0, width, x, y, width, height);
		return rgb;
	}

	public static Displayable current() {
		return display.getCurrent();
	}

	/**
	 * Presses and releases a key on the displayed screen, and waits until the screen has taken it.
	 * On a game screen the key waits for its frame's sleep, as GameScreen drops keys mid-frame.
	 */
	public static void press(int keyCode) {
		Thread frames = current() instanceof GameScreen ? ((GameScreen) current()).gameThread : null;
		if (frames != null)
			waitFor("the frame's sleep", () -> sleeping(frames), 3000);
		display.keyPressed(keyCode);
		display.keyReleased(keyCode);
		handled();
	}

	/** Waits until the events queued so far have been handled. */
	static void handled() {
		CountDownLatch done = new CountDownLatch(1);
		display.getDisplay().callSerially(done::countDown);
		try {
			assertTrue("the screen took no events", done.await(3, TimeUnit.SECONDS));
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
		pause(20);
	}

	static boolean sleeping(Thread thread) {
		StackTraceElement[] stack = thread.getStackTrace();
		return stack.length == 0 || stack[0].getClassName().equals("java.lang.Thread") && stack[0].getMethodName().equals("sleep");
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

	public static void pressMenu(int keyCode, int times) {
		for (int i = 0; i < times; i++)
			pressMenu(keyCode);
	}

	/** Quits a game to the main menu through the pause menu's last row. */
	public static void quitToMenu() {
		press(LEFT_SOFT);
		press(UP);
		press(FIRE);
		waitFor("the menu", () -> current() == game.menuCanvas, 3000);
	}

	/** Presses the form's Back command, as its soft key does. */
	public static void back() {
		Form form = (Form) current();
		Command back = game.backCommand;
		display.commandAction(back, form);
		handled();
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
