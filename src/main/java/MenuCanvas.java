/*
 * Runs the title menu. The constructor loads the images and schedules an AnimationTask every 5 ms.
 * keyPressed updates menuIndex, scrollOffset and the level-select cursor, and paint draws the
 * three-row strip or the level list from them. Confirm opens help, about or ranking through
 * GameMain, consults a short-lived SaveStore for load, scores and level select, or hands off to a
 * SplashCanvas via startLevel. Level starts other than exit cancel the task and lock input. The
 * static fields are read and written directly by SaveStore.
 */
import com.nokia.mid.ui.FullCanvas;

import java.util.Timer;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Main menu canvas: a seven-entry menu strip plus a level-select overlay. Key input is handled
 * only while both inputEnabled and menuActive are true.
 */
public class MenuCanvas extends FullCanvas {

	public int screenWidth = 176, screenHeight = 208;
	public int menuIndex = 0;

	/**
	 * Static so SaveStore.loadLevel can set them; unlockedLevels bounds the level-select cursor
	 * and how many labels paint draws.
	 */
	public static int unlockedLevels, savedLevel;
	public int selectedLevel = 0;

	public GameMain game;
	/**
	 * Static so SaveStore can pack and unpack its fields; this class never assigns it.
	 */
	public static GameScreen world;

	public Image[] menuImages;
	public Image background;
	public AnimationTask ticker;
	public boolean ready = false;
	public Thread levelThread;
	public SplashCanvas loader;
	public Timer timer;

	public int scrollOffset = 0;

	public int cursor = 0;
	public boolean scrolling = false;
	public boolean busy = false;
	public boolean inputEnabled = true;
	public boolean firstRun = true;

	public boolean menuActive = true;

	public boolean levelSelect = false;

	/**
	 * Six scores: five plus the extra slot at index 5, all sorted together by the top-scores
	 * entry.
	 */
	public static int[] levelScores;

	public MenuCanvas(GameMain main) {
		timer = new Timer();
		startTimer();
		game = main;
		loadImages();
		levelScores = new int[6];
	}

	public void startTimer() {
		// The null check stops a second task from being scheduled. Level starts cancel the task
		// and null ticker, so a later call schedules a fresh one.
		if (ticker == null) {
			ticker = new AnimationTask(this);
			timer.schedule(ticker, 0, 5);
		}
	}

	public void loadImages() {
		try {
			// Clearing both first makes every call reload all eight images; a failed load is
			// swallowed and can leave later entries null.
			background = null;
			menuImages = null;
			if (background == null)
				background = Image.createImage("/fm.png");
			if (menuImages == null) {
				menuImages = new Image[7];
				for (int i = 0; i < 7; ++i)
					menuImages[i] = Image.createImage("/menu" + String.valueOf(i) + ".png");
			}
		} catch (Exception e) {
		}
	}

	public void startLevel(int index) {
		// The menu images are dropped before the SplashCanvas thread starts; the menu passes 0, 4,
		// 3 or 8 depending on the branch.
		background = null;
		menuImages = null;
		if (loader != null)
			loader = null;
		loader = new SplashCanvas(index, game);
		levelThread = new Thread(loader);
		levelThread.start();
		game.show(loader);
	}

	public void keyPressed(int keyCode) {
		// Navigation uses the mapped game action, but confirm and -7 are compared as raw codes
		// below, so they are reached whatever the action.
		int action = getGameAction(keyCode);

		if (inputEnabled) {
			if (menuActive) {
				switch (action) {
				case Canvas.UP:
					if (!levelSelect) {
						// A 19 px offset is one row of the strip in paint. menuIndex wraps, so UP
						// from 0 gives 6, and nothing in this method turns input back on.
						scrollOffset = 19;
						inputEnabled = false;
						scrolling = true;
						if (menuIndex > 0)
							--menuIndex;
						else
							menuIndex = 6;
					} else {
						// The cursor wraps over 0..unlockedLevels; with unlockedLevels 2, UP from
						// 0 gives 2 and DOWN from 2 gives 0.
						if (cursor > 0)
							--cursor;
						else
							cursor = unlockedLevels;
						repaint();
					}
					break;
				case Canvas.DOWN:
					// DOWN only resets scrollOffset and the flags; menuIndex is not changed in this
					// method.
					if (!levelSelect) {
						scrollOffset = 0;
						inputEnabled = false;
						scrolling = false;
					} else {
						if (cursor < unlockedLevels)
							++cursor;
						else
							cursor = 0;
						repaint();
					}
					break;
				}

				// Confirm is checked by raw key code, separately from the game action above.
				if (keyCode == -6 || keyCode == -5 || keyCode == Canvas.KEY_NUM5) {
					
					if (!levelSelect) {
						switch (menuIndex) {
						case 0:
							startLevel(0);
							// Input and the menu are switched off and the task is cancelled, so no
							// further key reaches this menu after the hand-off.
							inputEnabled = false;
							menuActive = false;
							if (ticker != null) {
								this.ticker.cancel();
								ticker = null;
							}
							break;
						case 1:// load
							// game.saveStore exists only for this press and is cleared whatever
							// the result; load starts only if the progress store holds a record.
							game.saveStore = new SaveStore(this);
							if (game.saveStore.hasProgressStore()) {
								startLevel(4);
								inputEnabled = false;
								menuActive = false;
								if (ticker != null) {
									this.ticker.cancel();
									ticker = null;
								}
							}
							game.saveStore = null;
							break;
						case 2:// help
							game.showHelp();
							break;
						case 3:// about
							game.showAbout();
							break;
						case 4:// top scores
							game.saveStore = new SaveStore(this);
							if (game.saveStore.hasScoresStore()) {

								game.saveStore.loadScoresIfPresent();

									// sort scores in descending order
									for (int i = 0; i < 5; ++i) {
										// Five passes of adjacent swaps over indices 0..5 order
										// all six scores before they are written back, e.g.
										// {3,9,1,0,0,7} becomes {9,7,3,1,0,0}.
										for (int j = 0; j < 5; ++j) {
											if (levelScores[j] < levelScores[j + 1]) {
												int swap = levelScores[j];
												levelScores[j] = levelScores[j + 1];
												levelScores[j + 1] = swap;
											}
										}
									}
									game.saveStore.saveScoresWithExtra(); 
								

								game.showRanking();
							}
							game.saveStore = null;
							break;
						case 5:// level select
							game.saveStore = new SaveStore(this);
							if (game.saveStore.hasLevelStore()) {
								levelSelect = true;
								cursor = 0;
								game.saveStore.loadLevel();
							}
							game.saveStore = null;
							repaint();
							break;
						case 6:// exit
							startLevel(8);
							break;
						}
					} else {
						switch (cursor) {
						case 0:
							// Each case checks the cursor against unlockedLevels and records it in
							// selectedLevel before startLevel(3); a cursor above 5 matches no
							// case.
							if (unlockedLevels >= 0) {
								selectedLevel = 0;
								startLevel(3);
								inputEnabled = false;
								menuActive = false;
								if (ticker != null) {
									this.ticker.cancel();
									ticker = null;
								}
								levelSelect = false;
							}
							break;
						case 1:
							if (unlockedLevels >= 1) {
								selectedLevel = 1;
								startLevel(3);
								inputEnabled = false;
								menuActive = false;
								if (ticker != null) {
									this.ticker.cancel();
									ticker = null;
								}
								levelSelect = false;
							}
							break;
						case 2:
							if (unlockedLevels >= 2) {
								selectedLevel = 2;
								startLevel(3);
								inputEnabled = false;
								menuActive = false;
							if (ticker != null) {
									this.ticker.cancel();
									ticker = null;
								}
								levelSelect = false;
							}
							break;
						case 3:
							if (unlockedLevels >= 3) {
								selectedLevel = 3;
								startLevel(3);
								inputEnabled = false;
								menuActive = false;
								if (ticker != null) {
									this.ticker.cancel();
									ticker = null;
								}
								levelSelect = false;
							}
							break;
						case 4:
							if (unlockedLevels >= 4) {
								selectedLevel = 4;
								startLevel(3);
								inputEnabled = false;
								menuActive = false;
								if (ticker != null) {
									this.ticker.cancel();
									ticker = null;
								}
								levelSelect = false;
							}
							break;
						case 5:
							if (unlockedLevels >= 5) {
								selectedLevel = 5;
								startLevel(3);
								inputEnabled = false;
								menuActive = false;
								if (ticker != null) {
									this.ticker.cancel();
									ticker = null;
								}
								levelSelect = false;
							}
							break;
						}
						repaint();
					}
				}

				if (keyCode == -7) {
					levelSelect = false;
					repaint();
				}
			}
		}
	}

	/**
	 * The clip is a 91x19 window at y 177, so one row shows and its neighbours appear while scrollOffset
	 * is non-zero. (menuIndex + 6) % 7 is the previous entry, e.g. 0 gives 6.
	 */
	public void paint(Graphics g) {
		g.setColor(0, 0, 0);
		g.fillRect(0, 0, screenWidth, screenHeight);
		g.drawImage(background, 0, 0, 0);
		g.setClip(34, 177, 91, 19);
		g.drawImage(menuImages[((menuIndex + 6) % 7)], 45, 158 - scrollOffset, 0);
		g.drawImage(menuImages[menuIndex % 7], 45, 177 - scrollOffset, 0); // selected
		g.drawImage(menuImages[((menuIndex + 1) % 7)], 45, 196 - scrollOffset, 0);
		g.setClip(0, 0, screenWidth, screenHeight);
		g.setColor(255, 0, 0);
		g.drawString("V1.0", 10, 75, 0);
		
		// The white fill covers the whole 176x208 screen, hiding the strip; label i sits at y = 10
		// + 20 * i.
		if(levelSelect){
			g.setColor(255,255,255);
			g.fillRect(0,0,176,208);
			g.setColor(0, 0, 0);
			if(unlockedLevels >= 0){
			g.drawString("第一关",screenWidth/2,10,Graphics.HCENTER | Graphics.TOP);
			}
			if(unlockedLevels >= 1){
			g.drawString("第二关",screenWidth/2,30,Graphics.HCENTER | Graphics.TOP);
			}
			if(unlockedLevels >= 2){
			g.drawString("第三关",screenWidth/2,50,Graphics.HCENTER | Graphics.TOP);
			}
			if(unlockedLevels >= 3){
			g.drawString("第四关",screenWidth/2,70,Graphics.HCENTER | Graphics.TOP);
			}
			if(unlockedLevels >= 4){
			g.drawString("第五关",screenWidth/2,90,Graphics.HCENTER | Graphics.TOP);
			}
			if(unlockedLevels >= 5){
			g.drawString("第六关",screenWidth/2,110,Graphics.HCENTER | Graphics.TOP);
			}
			g.drawString("请按右软键返回",screenWidth/2,130,Graphics.HCENTER | Graphics.TOP);
			g.setColor(255,0,0);
			// The 18 px box starts 2 px above its label, so cursor 2 gives y 48 around the label
			// at 50.
			g.drawRect(screenWidth/2-20,8+cursor*20,40,18);
			}

		System.gc();
	}
}
