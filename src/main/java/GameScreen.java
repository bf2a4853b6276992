/*
 * Runs a play session of a side-scrolling platform game on a full-screen canvas that is both the
 * display and the body of its own game thread. setupGame and loadLevel fill per-stage tables and
 * rebuild the tile, walker, platform, shooter and pickup arrays from text resources made of digits
 * and asterisks. run() then advances everything once per pass, about every 100 ms plus update
 * time, and repaints. Key handlers only set flags, cursors and requests (walking, jumping,
 * attackFlags, menu state); the next pass of run() consumes them through walkStep, updateJump,
 * updateClimb and its attack branches, and paint draws from the same fields. Levels 0 to 5 end at
 * a door into stage 6, a boss arena: beating the boss opens a portal dialog that continues to the
 * next level, or after level 5 returns to the menu canvas, and quitting or losing the last life
 * likewise stops the loop, releases the images and hands the display back.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Implementing Runnable lets this same object serve as the screen and as the game thread's body,
 * so the loop and paint share every field below without copying. FullCanvas gives paint the whole
 * display, which is why drawing goes to y 208 while the play view is only 176 tall.
 */
public class GameScreen extends FullCanvas implements Runnable {

    /**
     * Owner that supplies the menu canvas, the display switch and the save store slot. setupGame,
     * loadLevel and both exit paths reach through it, so it must be set (by the constructor)
     * before any of them run.
     */
    public GameMain main;
    /**
     * Condition of the run() loop. Clearing it lets the current pass finish, after which the
     * thread leaves the loop and ends.
     */
    public boolean running;
    /**
     * Play view size in pixels, 176 by 176, set by the constructor. The canvas is painted 208
     * high, so the bottom 32 px strip holds the HUD or the balance gauge.
     */
    public int viewWidth;
    public int viewHeight;
    Graphics graphics;
    /**
     * Map size per stage in 16 px tiles, indexed by stage 0 to 6. On the 11 by 11 arena the
     * horizontal scroll limits work out to 0, so walking and jumping there never move the camera
     * sideways.
     */
    public int[] mapWidths;
    public int[] mapHeights;
    /**
     * Handle for the level file currently being read; each read method closes its stream and then
     * clears this field.
     */
    InputStream stream;
    /**
     * Player frames are 16 by 32 cells: paint shifts the sheet left by shakeX to pick the column
     * and up by animFrame * 32 to pick the row.
     */
    public Image playerImage;
    /**
     * Tile sheet made of one 16 px cell per tile kind; paint shifts it left by kind * 16 inside a
     * 16 by 16 clip to show a tile.
     */
    public Image spriteSheet;
    /**
     * Strip of 9 px border pieces used to frame the portal and pause dialogs; paint picks a piece
     * by shifting the strip left in 9 px steps.
     */
    public Image backgroundTile;
    /**
     * Backdrop for the current stage, loaded by loadBackground during each loading overlay.
     */
    public Image backImage;
    public int[] stageIds;
    /**
     * Player spawn per stage in world pixels. setupGame, loadLevel and changeStage read it
     * together with the camera and exit tables, so every per-stage table needs seven entries.
     */
    public int[] startXs;
    public int[] startYs;
    /**
     * Camera start per stage. Level 0, for example, spawns at y 448 under a camera at 352, which
     * puts the player 96 px down the 176 px view.
     */
    public int[] cameraStartXs;
    public int[] cameraStartYs;
    /**
     * Door per stage in world pixels. walkStep treats a 32 by 32 box 8 px below exitY as the
     * trigger; stage 6 has no door, so its entry is neither drawn nor tested.
     */
    public int[] exitXs;
    public int[] exitYs;
    int[] stageFlags;
    /**
     * Top-left of the view in world pixels; every draw subtracts it. Rightward scrolling compares
     * it with (map tiles - 11) * 16, which is 352 on a 33-tile map.
     */
    public int cameraX;
    public int cameraY;
    /**
     * Current map: 0 to 5 are levels and 6 is the boss arena. Every per-stage table, and every
     * read method's array size, is indexed by this field.
     */
    public int stage;
    /**
     * Level that led into the arena. It sets the boss's full hp, 50 + lastStage * 10, and the
     * portal continues from lastStage + 1.
     */
    public int lastStage;
    public int playerX;
    public int playerY;
    public int exitX;
    public int exitY;
    /**
     * Corpse position, set only on the frame dead first turns true. It is usually playerY + 16, so
     * the 16 px tall corpse lies where the player's lower half stood.
     */
    public int deathX;
    public int deathY;
    /**
     * Two-frame step counter shared by walkStep and updateClimb; -1 is written just before it is
     * advanced, which returns it to 0.
     */
    public int stepToggle;
    /**
     * Direction: 0 means left and 3 means right. Walking, jump drift, dashes and the gauge slide
     * act only on these two values, and updateDeath reuses the field as the ghost's swing
     * direction.
     */
    public int facing;
    /**
     * Row of playerImage to show, 0 for the left-facing row and 1 for the right-facing row,
     * changed only when the player turns.
     */
    public int animFrame;
    /**
     * Climb request for updateClimb: 1 moves down, 2 moves up, and 0 does nothing.
     */
    public int moveDir;
    /**
     * Column offset into playerImage. run() flips it between 0 and 16 every frame, giving the
     * player a two-frame animation.
     */
    public int shakeX;
    /**
     * Apex of the current jump, 48 px above the take-off height; descending ends when playerY is
     * back 48 px below it.
     */
    public int jumpTopY;
    public int walkPhase;
    /**
     * Hit points from 0 to 5. The HUD column shows 6 px per point, and reaching 0 makes run()
     * start the death sequence.
     */
    public int health;
    /**
     * Number of tile records per stage. It sizes the enemies array and bounds every tile scan, so
     * it must equal the record count of that stage's sp file.
     */
    public int[] monsterCounts;
    /**
     * Where the ghost starts after death; paint draws it at ghostX + fallSpeed, ghostY +
     * fallOffset.
     */
    public int ghostX;
    public int ghostY;
    /**
     * fallSpeed and fallOffset are scratch values shared by several effects: the ghost's drift
     * while dead, random flash positions written by paint while stunned, the up or down phase of
     * the spin, and the bob of attack 6. Each effect zeroes them when it starts or ends.
     */
    public int fallSpeed;
    public int fallOffset;
    /**
     * Lives left. A death with more than one life respawns the player; the last one ends the
     * session. The sign and the portal trade each add one.
     */
    public int lives;
    public int[] lockedSkills;
    /**
     * Frame counter of the attack in progress. Each attack branch in run() ends its attack at its
     * own limit and resets this to 0.
     */
    public int animTimer;
    /**
     * Frames shown on the loading overlay; it counts to 11 after a level load or a respawn.
     */
    public int loadingTimer;
    /**
     * Next slot of lockedSkills to play, 0 to 5. It resets to 0 on a level change, a skill lock, a
     * respawn and whenever a walker finishes dying.
     */
    public int comboIndex;
    /**
     * Hits chained in a row. nextCombo adds one only while hitFlag is still set from an earlier
     * hit, and at 4 the next confirm plays the finisher instead of a skill.
     */
    public int comboStep;
    /**
     * Frames since hitFlag was set. hitFlag clears on the 11th frame, which is the window for
     * chaining the next attack into the combo.
     */
    public int hitTimer;
    /**
     * Skill menu page: 0 is the row of bottom buttons, 1 the skill list, 2 the six slots, and 3 a
     * skill description.
     */
    public int menuState;
    public int menuCursor;
    /**
     * Skill chosen in the list and waiting to be placed. It is 6 until a pick is made, so placing
     * before picking writes an empty slot.
     */
    public int pendingSkill;
    public int[] skillSlots;
    /**
     * Number of marks drawn per chain of the locked-skill display, 0 to 4. keyPressed ignores
     * every key unless it is 4, so input waits while an unlock counts it down.
     */
    public int skillCount;
    /**
     * Record counts per stage for walkers (dr files), platforms (pf), shooters (hs) and pickups
     * (jb). Each sizes its array and bounds its loops, so each must match its file.
     */
    public int[] creatureCounts;
    public int[] platformCounts;
    public int[] shooterCounts;
    public int[] pickupCounts;
    /**
     * Where the bubble image is drawn after attack 1 lands: the struck walker's position, or 8 px
     * right of the boss's left edge.
     */
    public int bubbleX;
    public int bubbleY;
    /**
     * Frame count of whichever hit state is active (bubbleOn, bubbleAlt, spinning or slamming);
     * each of them resets it when it ends.
     */
    public int bubbleTimer;
    /**
     * Number shown by showDamage. It is also the amount every caller subtracts from the target's
     * hp right afterward, so showDamage must be called first.
     */
    public int damageValue;
    public int damageX;
    public int damageY;
    public int damageCount;
    /**
     * Blink counter for a dying walker. Every walker passing through its dying phase advances this
     * same counter.
     */
    public int corpseTimer;
    /**
     * Collected tokens. They are spent 10 at a time in the portal (one life) or with key 3 (a
     * heal), and energy follows them, capped at 10.
     */
    public int coins;
    public int tokenCount;
    /**
     * Energy bar value from 0 to 10, drawn 9 px per point. Key 3 works only when it is exactly 10.
     */
    public int energy;
    /**
     * Frames of the key 3 heal; the heal lasts 6 frames and adds one health on each.
     */
    public int redFlashTimer;
    /**
     * One bonus sign per stage. Touching it gives a life once per level; loadLevel shows it again,
     * while a respawn does not.
     */
    public int[] signXs;
    public int[] signYs;
    public int groundY;
    /**
     * Balance gauge position from 0 to 99 while gaugeActive. It drifts 3 per frame away from 49
     * and each left or right press moves it 6.
     */
    public int gauge;
    public int frame;
    /**
     * Boss top-left in arena pixels; most hit tests treat the boss body as 32 by 32 from here.
     */
    public int bossX;
    public int bossY;
    /**
     * Direction for wanderBoss: 0 left, 1 up, 2 down, 3 right. chaseBoss uses only 1 (left) and 2
     * (right).
     */
    public int bossMoveDir;
    /**
     * Boss behavior selector from randomInt(100), 1 to 100: 1 to 70 wander, 81 to 85 floor charge,
     * 86 to 90 heal, 91 to 95 flame sweep, 96 to 100 falling flames; any other value rerolls on
     * the next frame.
     */
    public int bossRoll;
    /**
     * Frames spent in the current boss behavior; each behavior resets it to 0 when it ends or is
     * interrupted by a hit.
     */
    public int bossTimer;
    /**
     * Frames of the finisher effect; stunned ends on the 16th frame.
     */
    public int flashTimer;
    /**
     * Boss resource. It starts at 5, grows by one whenever the boss touches a token, and a full
     * heal costs 5.
     */
    public int gems;
    /**
     * Boss hit points. Full value is 50 + lastStage * 10, which is also the width in pixels of the
     * boss bar at the top of the HUD.
     */
    public int bossHp;
    /**
     * Boss blink counter. paint draws the boss only on even values, so counting it up during a
     * wind-up makes the boss flicker as a warning.
     */
    public int pulseTimer;
    /**
     * Distance the flame sweep has moved away from the boss, 4 px per frame.
     */
    public int sweepX;
    public int score;
    /**
     * Invincibility frames, up to 20. paint draws the player only on even values, so the player
     * blinks while invincible.
     */
    public int blinkTimer;
    /**
     * Two volleys of five falling flames. X values are tile columns drawn at x * 16, Y values are
     * pixels, and a Y of -16 marks an idle flame above the screen.
     */
    public int[] spikeX1s;
    public int[] spikeY1s;
    public int[] spikeX2s;
    public int[] spikeY2s;
    /**
     * spikeRow and spikeRow2 choose which flame of volley 1 and volley 2 falls first; the others
     * follow in cyclic order.
     */
    public int spikeRow;
    public int spikeRow2;
    /**
     * Movement requests set by key handlers and consumed by run(), which advances at most one of
     * walking, jumping and climbing per frame.
     */
    public boolean walking;
    public boolean jumping;
    public boolean descending;
    public boolean rising;
    /**
     * onLadder records that the last up or down press matched a ladder tile; climbing stays true
     * for the two frames of one climb step.
     */
    public boolean onLadder;
    public boolean climbing;
    /**
     * True during free fall. While it is set, run() does not update groundY, so the fall distance
     * keeps growing.
     */
    public boolean falling;
    /**
     * Set once health reaches 0, the player drops past the map, or a kill tile is touched. run()
     * then replaces all live player handling with the death animation.
     */
    public boolean dead;
    /**
     * One flag per attack animation, 0 to 6: an empty slot (value 6) plays flag 0, and skills 0 to
     * 5 play flags 1 to 6. Any set flag blocks keys, so only one attack starts at a time.
     */
    public boolean[] attackFlags;
    /**
     * Set by any hit on a walker or the boss and cleared 11 frames later; nextCombo grows
     * comboStep only while it is set.
     */
    public boolean hitFlag;
    /**
     * Finisher in progress. Walkers stop moving, the screen shows the flash effect, and after 16
     * frames run() clears it and resets the combo.
     */
    public boolean stunned;
    public boolean inMenu;
    public boolean invincible;
    public boolean skillsSet;
    /**
     * skillBarOpen shows the locked-skill marks; skillCancel makes run() count skillCount down to
     * 0 and then empty both skill arrays.
     */
    public boolean skillBarOpen;
    public boolean skillCancel;
    /**
     * Two hit states on walkers and the boss. bubbleOn comes from attack 1 and draws a bubble;
     * bubbleAlt comes from attacks 0, 2 and 6 and the end of a spin, and sets a walker's
     * bodyHeight to 0. Each lasts 21 frames, and starting one ends the other.
     */
    public boolean bubbleOn;
    public boolean bubbleAlt;
    /**
     * Spin that lifts held walkers and the boss; attack 3 starts it, and only on a target already
     * in bubbleOn or bubbleAlt.
     */
    public boolean spinning;
    /**
     * Slam lift started by attack 4 on a walker not in bubbleAlt, or on the boss.
     */
    public boolean slamming;
    public boolean damageShown;
    /**
     * Heal effect from key 3; it turns the screen red and adds health for 6 frames.
     */
    public boolean redFlash;
    /**
     * Loading overlays: levelStart follows loadLevel and stageStart follows a respawn. Keys are
     * ignored while either is set.
     */
    public boolean levelStart;
    public boolean stageStart;
    /**
     * Dialog shown after a boss defeat, offering a life for 10 coins or the next level. Gravity
     * and walker movement stop while it is open.
     */
    public boolean inPortal;
    public boolean signVisible;
    /**
     * False while paused with key 7; run() then only repaints, and the direction keys are ignored.
     */
    public boolean unpaused;
    public boolean gaugeActive;
    /**
     * Suppresses the gauge on kind 1 tiles. It is set at every jump start, by a fall of 8 px or
     * more, and when the gauge runs out, and cleared by landing on any other tile kind.
     */
    public boolean recovering;
    public boolean onPlatform;
    /**
     * Gates all boss behavior and contact damage in run(). Attacks that hit the boss clear it, and
     * the end of the resulting hit state sets it again.
     */
    public boolean bossVisible;
    /**
     * True once a floor charge has picked its direction; it is cleared when the charge ends or the
     * boss is hit.
     */
    public boolean bossWaiting;
    /**
     * True once wandering has picked its first direction.
     */
    public boolean bossTimerSet;
    public boolean bossCharging;
    public boolean bossLaser;
    public boolean bossRage;
    public boolean bossSpread;
    public boolean spikesActive;
    public boolean signDone;
    public boolean pauseMenuOpen;
    /**
     * Set when the session ends. paint then draws only the wait text, so images released by
     * clearImages are not used.
     */
    public boolean leaving;
    public boolean idle;
    public boolean laserRight;
    /**
     * Limits each dash (attacks 0, 1 and 2) to one damage, however many frames it overlaps
     * targets; it clears when the dash ends.
     */
    public boolean hitCooldown;
    /**
     * Text shown in the bottom text box while not null; a later confirm or the right soft key
     * clears it.
     */
    public String message;
    public Font menuFont;
    public Font textFont;
    public Font pauseFont;
    /**
     * Map tiles read from the sp file, each with a column, a row and a kind. Drawing and every
     * collision scan walk this whole array each frame.
     */
    public Enemy[] enemies;
    public Walker[] walkers;
    public Patroller[] platforms;
    public Chaser[] shooters;
    public Anchor[] pickups;
    /**
     * Dropped tokens, or null before the first drop. The array is replaced as a whole on each
     * walker defeat and each boss spawn, and holds tokenCount entries.
     */
    public Token[] tokens;
    public Image shitiImage;
    public Image ylImage;
    public Image skill4Image;
    public Image szImage;
    public Image[] jntbImages;
    public Image slImage;
    public Image[] monsterImages;
    public Image xyImage;
    public Image xy1Image;
    public Image pqImage;
    public Image smspImage;
    public Image doorImage;
    public Image smqsImage;
    public Image pfImage;
    public Image hdImage;
    public Image gsImage;
    public Image gs1Image;
    public Image jbImage;
    public Image skill2Image;
    public Image skill5Image;
    public Image skill6Image;
    public Image ljjnImage;
    public Image skill3Image;
    public Image bossImage;
    public Image uiImage;
    public Image ui1Image;
    public Image fireImage;
    public Image[] cdpicImages;
    /**
     * Thread running run(), and also the object whose monitor run() holds for its whole life. It
     * is set to null when the session ends.
     */
    public Thread gameThread;
    public Random random;

    /**
     * Returns a value from 1 to i inclusive: the remainder of nextInt() by i lies in
     * -(i-1)..(i-1), its absolute value in 0..i-1, plus one. Callers subtract 1 for a 0-based
     * pick, so randomInt(4) - 1 gives a direction from 0 to 3, and randomInt(1) is always 1. i
     * must be positive; 0 throws ArithmeticException.
     */
    public int randomInt(int i) {
        return Math.abs(random.nextInt() % i) + 1;
    }

    /**
     * Starts a session: fills the per-stage tables, resets every counter and flag, optionally
     * restores saved data, reads the chosen stage's files and starts the game thread.
     * selectedLevel 2 restores saved progress and scores, 3 starts at the level picked on the menu
     * canvas, and any other value starts at level 0. Images are not loaded here; loadImages does
     * that.
     */
    public void setupGame(int selectedLevel) {
        running = true;
        // The seventh entry of each table is the arena. On a 33-tile map the right scroll limit is
        // (33 - 11) * 16 = 352.
        mapWidths = (new int[]{
                33, 33, 33, 33, 33, 33, 11
        });
        mapHeights = (new int[]{
                33, 33, 33, 33, 33, 33, 11
        });
        // The read methods allocate exactly the number of slots given in these count tables. A
        // file with more records overruns its array, and one with fewer leaves null slots that the
        // per-frame loops dereference.
        monsterCounts = (new int[]{
                158, 161, 199, 186, 182, 186, 26
        });
        creatureCounts = (new int[]{
                11, 10, 14, 12, 9, 15, 1
        });
        platformCounts = (new int[]{
                6, 8, 8, 24, 14, 10, 1
        });
        shooterCounts = (new int[]{
                1, 3, 4, 1, 3, 1, 1
        });
        pickupCounts = (new int[]{
                20, 18, 21, 22, 18, 27, 1
        });
        startXs = (new int[]{
                0, 0, 0, 0, 0, 0, 64
        });
        // Spawn heights put the 32 px body on a tile row: 448 + 32 = 480, the top of row 30, which
        // is the row run() tests under the feet (448 / 16 + 2).
        startYs = (new int[]{
                448, 16, 176, 448, 320, 464, 128
        });
        cameraStartXs = (new int[]{
                0, 0, 0, 0, 0, 0, 0
        });
        // Level 1 spawns at y 16 under a camera at 0, the top of its map; most other levels start
        // near the bottom.
        cameraStartYs = (new int[]{
                352, 0, 64, 352, 224, 368, 0
        });
        exitXs = (new int[]{
                208, 496, 496, 272, 0, 0, 480
        });
        exitYs = (new int[]{
                16, 448, 448, 16, 0, 16, 480
        });
        // The arena's sign is placed at 600, 600, outside the 176 px wide arena.
        signXs = (new int[]{
                96, 0, 272, 320, 96, 0, 600
        });
        signYs = (new int[]{
                256, 272, 32, 208, 208, 336, 600
        });
        stageFlags = (new int[]{
                0, 0, 0, 0, 0, 0
        });
        stage = 0;
        lastStage = 0;
        stepToggle = 0;
        // The player starts facing right, with animFrame 1 as the matching sprite row.
        facing = 3;
        animFrame = 1;
        moveDir = 0;
        shakeX = 0;
        walkPhase = 0;
        jumpTopY = 0;
        health = 5;
        deathX = 0;
        deathY = 0;
        ghostX = 0;
        ghostY = 0;
        fallOffset = 0;
        fallSpeed = 0;
        lives = 3;
        lockedSkills = (new int[]{
                6, 6, 6, 6, 6, 6
        });
        // 6 marks an empty slot. skillSlots holds the picks still being edited, and lockedSkills
        // holds the locked set that nextCombo reads.
        skillSlots = (new int[]{
                6, 6, 6, 6, 6, 6
        });
        animTimer = 0;
        loadingTimer = 0;
        comboIndex = 0;
        comboStep = 0;
        hitTimer = 0;
        menuState = 0;
        menuCursor = 0;
        pendingSkill = 6;
        // Must start at 4, since keyPressed ignores every key while it is anything else.
        skillCount = 4;
        bubbleX = 0;
        bubbleY = 0;
        bubbleTimer = 0;
        damageValue = 0;
        damageX = 0;
        damageY = 0;
        damageCount = 0;
        corpseTimer = 0;
        coins = 0;
        tokenCount = 0;
        energy = 0;
        redFlashTimer = 0;
        // Centre of the gauge; run() reseeds it to 48 or 51 whenever a gauge starts.
        gauge = 48;
        frame = 0;
        blinkTimer = 0;
        bossX = 64;
        bossY = 64;
        bossMoveDir = 0;
        bossRoll = 0;
        bossTimer = 0;
        flashTimer = 0;
        // Five gems allow the boss one heal from the start.
        gems = 5;
        // lastStage is 0 here, so this gives 50; loadLevel recomputes it when the arena is
        // entered.
        bossHp = 50 + lastStage * 10;
        pulseTimer = 0;
        sweepX = 0;
        spikeRow = 0;
        spikeRow2 = 0;
        score = 0;
        spikeX1s = (new int[]{
                0, 0, 0, 0, 0
        });
        spikeY1s = (new int[]{
                -16, -16, -16, -16, -16
        });
        spikeX2s = (new int[]{
                0, 0, 0, 0, 0
        });
        spikeY2s = (new int[]{
                -16, -16, -16, -16, -16
        });
        groundY = playerY;
        walking = false;
        jumping = false;
        descending = false;
        rising = false;
        onLadder = false;
        climbing = false;
        falling = false;
        dead = false;
        attackFlags = (new boolean[]{
                false, false, false, false, false, false, false
        });
        hitFlag = false;
        stunned = false;
        idle = false;
        inMenu = false;
        skillsSet = false;
        skillBarOpen = false;
        skillCancel = false;
        bubbleOn = false;
        spinning = false;
        slamming = false;
        damageShown = false;
        redFlash = false;
        levelStart = false;
        stageStart = false;
        inPortal = false;
        signVisible = true;
        // The session starts unpaused; key 7 toggles this.
        unpaused = true;
        gaugeActive = false;
        recovering = false;
        onPlatform = false;
        invincible = false;
        bossWaiting = false;
        bossTimerSet = false;
        bossCharging = false;
        bossRage = false;
        bossSpread = false;
        spikesActive = false;
        signDone = false;
        pauseMenuOpen = false;
        leaving = false;
        bossVisible = false;
        laserRight = false;
        hitCooldown = false;
        // Tells the menu canvas a session is running; the quit and game-over paths set it back to
        // true.
        main.menuCanvas.firstRun = false;
        message = null;
        // Fonts are built once per session: textFont for the text box and portal dialog, menuFont
        // for the pause rows, pauseFont for the paused label.
        textFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        menuFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
        pauseFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_LARGE);
        // Created before the thread starts, because run() and paint call randomInt from the first
        // frame.
        random = new Random();
        // The SaveStore reference is cleared right after use, as in every other save and load in
        // this class.
        if (selectedLevel == 2) {
            main.saveStore = new SaveStore(main.menuCanvas);
            main.saveStore.loadProgress();
            main.saveStore.loadScores();
            main.saveStore = null;
        }
        // A menu-picked level replaces stage before any table is indexed, so the positions and
        // files below follow it.
        if (selectedLevel == 3)
            stage = main.menuCanvas.selectedLevel;
        // Spawn, camera and door come from the tables at the final stage value.
        cameraX = cameraStartXs[stage];
        cameraY = cameraStartYs[stage];
        playerX = startXs[stage];
        playerY = startYs[stage];
        exitX = exitXs[stage];
        exitY = exitYs[stage];
        groundY = playerY;
        // Each stage has five files named by prefix and stage number, for example /sp3.txt,
        // /dr3.txt, /pf3.txt, /hs3.txt and /jb3.txt for level 3. The read methods size their
        // arrays from stage, which is already final here.
        stream = getClass().getResourceAsStream("/sp" + intToString(stage) + ".txt");
        readEnemies(stream);
        stream = getClass().getResourceAsStream("/dr" + intToString(stage) + ".txt");
        readCreatures(stream);
        stream = getClass().getResourceAsStream("/pf" + intToString(stage) + ".txt");
        readPlatforms(stream);
        stream = getClass().getResourceAsStream("/hs" + intToString(stage) + ".txt");
        readShooters(stream);
        stream = getClass().getResourceAsStream("/jb" + intToString(stage) + ".txt");
        readPickups(stream);
        // There are no tokens until a walker is defeated or the boss spawns one.
        tokens = null;
        // The thread starts last, so its first pass sees fully built arrays and tables.
        gameThread = new Thread(this);
        gameThread.start();
    }

    /**
     * Respawn after a lost life. Only walkers are reloaded, from the dr file; tiles, platforms,
     * shooters and pickups keep their current state, and signDone is left alone so a sign's bonus
     * life is not given twice. When stageStart finishes, run() grants invincibility.
     */
    public void changeStage(int nextStage) {
        // Raises the loading overlay for 11 frames, which also blocks keys and hides the boss.
        stageStart = true;
        cameraX = cameraStartXs[nextStage];
        cameraY = cameraStartYs[nextStage];
        playerX = startXs[nextStage];
        playerY = startYs[nextStage];
        exitX = exitXs[nextStage];
        exitY = exitYs[nextStage];
        groundY = playerY;
        // readCreatures sizes its array from the stage field, not from nextStage, so callers pass
        // the current stage.
        stream = getClass().getResourceAsStream("/dr" + intToString(nextStage) + ".txt");
        readCreatures(stream);
        // Full health and a cleared death state; fallSpeed and fallOffset held the ghost's drift
        // during the death and must be zeroed.
        health = 5;
        dead = false;
        fallSpeed = 0;
        fallOffset = 0;
        recovering = false;
        // The combo restarts from the first locked slot.
        comboIndex = 0;
        // In the arena the boss goes back to its start position with every pattern off. It stays
        // hidden until walkStep, updateJump or the end of a hit state sets bossVisible again.
        if (stage == 6) {
            bossVisible = false;
            bossX = 64;
            bossY = 64;
            bossTimer = 0;
            bossRoll = 0;
            bossCharging = false;
            bossLaser = false;
            bossSpread = false;
        }
    }

    /**
     * Drops every image reference so the heap can reclaim them before the menu canvas loads its
     * own. paint must not draw the game after this, which is why every caller sets leaving first.
     */
    public void clearImages() {
        playerImage = null;
        spriteSheet = null;
        backgroundTile = null;
        shitiImage = null;
        ylImage = null;
        skill4Image = null;
        skill2Image = null;
        skill3Image = null;
        skill5Image = null;
        skill6Image = null;
        ljjnImage = null;
        szImage = null;
        jntbImages = null;
        slImage = null;
        monsterImages = null;
        xyImage = null;
        xy1Image = null;
        pqImage = null;
        smspImage = null;
        doorImage = null;
        smqsImage = null;
        pfImage = null;
        hdImage = null;
        gsImage = null;
        gs1Image = null;
        jbImage = null;
        ui1Image = null;
        uiImage = null;
        bossImage = null;
        fireImage = null;
        cdpicImages = null;
        backImage = null;
    }

    /**
     * Loads every image the game draws. The fields are nulled first, so each null check below
     * passes and each call reloads everything. An exception stops loading at that image and is
     * swallowed, leaving it and every image after it null. backImage is not loaded here but by
     * loadBackground.
     */
    public void loadImages() {
        try {
            playerImage = null;
            spriteSheet = null;
            backgroundTile = null;
            shitiImage = null;
            ylImage = null;
            skill4Image = null;
            skill2Image = null;
            skill3Image = null;
            skill5Image = null;
            skill6Image = null;
            ljjnImage = null;
            jntbImages = null;
            slImage = null;
            monsterImages = null;
            xyImage = null;
            xy1Image = null;
            pqImage = null;
            smspImage = null;
            doorImage = null;
            smqsImage = null;
            pfImage = null;
            hdImage = null;
            gsImage = null;
            gs1Image = null;
            bossImage = null;
            jbImage = null;
            szImage = null;
            ui1Image = null;
            uiImage = null;
            fireImage = null;
            cdpicImages = null;
            if (playerImage == null)
                playerImage = Image.createImage("/player.png");
            if (spriteSheet == null)
                spriteSheet = Image.createImage("/sp1.png");
            if (backgroundTile == null)
                backgroundTile = Image.createImage("/bg1.png");
            if (shitiImage == null)
                shitiImage = Image.createImage("/shiti.png");
            if (ylImage == null)
                ylImage = Image.createImage("/yl.png");
            if (skill4Image == null)
                skill4Image = Image.createImage("/jn4.png");
            if (skill2Image == null)
                skill2Image = Image.createImage("/jn2.png");
            if (skill3Image == null)
                skill3Image = Image.createImage("/jn3.png");
            if (skill5Image == null)
                skill5Image = Image.createImage("/jn5.png");
            if (skill6Image == null)
                skill6Image = Image.createImage("/jn6.png");
            if (ljjnImage == null)
                ljjnImage = Image.createImage("/ljjn.png");
            if (szImage == null)
                szImage = Image.createImage("/sz.png");
            // Six skill icons, /jntb0.png to /jntb5.png, indexed by skill number; the menu draws
            // jntbImages[skill] in each slot and in the list.
            if (jntbImages == null) {
                jntbImages = new Image[6];
                for (int i = 0; i < 6; i++)
                    jntbImages[i] = Image.createImage("/jntb" + intToString(i) + ".png");
            }
            if (slImage == null)
                slImage = Image.createImage("/sl.png");
            // Six walker sheets, indexed by each walker's frame value in paint.
            if (monsterImages == null) {
                monsterImages = new Image[6];
                for (int i = 0; i < 6; i++)
                    monsterImages[i] = Image.createImage("/monster" + intToString(i) + ".png");
            }
            // Four images for the skill menu's bottom buttons.
            if (cdpicImages == null) {
                cdpicImages = new Image[4];
                for (int i = 0; i < 4; i++)
                    cdpicImages[i] = Image.createImage("/cdpic" + intToString(i) + ".png");
            }
            if (xyImage == null)
                xyImage = Image.createImage("/xy.png");
            if (xy1Image == null)
                xy1Image = Image.createImage("/xy1.png");
            if (pqImage == null)
                pqImage = Image.createImage("/pq.png");
            if (smspImage == null)
                smspImage = Image.createImage("/smsp.png");
            if (doorImage == null)
                doorImage = Image.createImage("/door.png");
            if (smqsImage == null)
                smqsImage = Image.createImage("/smqs.png");
            if (pfImage == null)
                pfImage = Image.createImage("/pf.png");
            if (hdImage == null)
                hdImage = Image.createImage("/hd.png");
            if (gsImage == null)
                gsImage = Image.createImage("/gs.png");
            if (gs1Image == null)
                gs1Image = Image.createImage("/gs1.png");
            if (jbImage == null)
                jbImage = Image.createImage("/jb.png");
            if (ui1Image == null)
                ui1Image = Image.createImage("/ui1.png");
            if (uiImage == null)
                uiImage = Image.createImage("/ui.png");
            if (bossImage == null)
                bossImage = Image.createImage("/boss.png");
            if (fireImage == null)
                fireImage = Image.createImage("/fire.png");
        } catch (Exception e) {
        }
    }

    /**
     * Any index other than 0 to 6 leaves backImage null. run() calls this on the third frame of a
     * loading overlay, so the swap happens while the screen is covered; a failed load is swallowed
     * and also leaves it null.
     */
    public void loadBackground(int i) {
        try {
            backImage = null;
            if (backImage == null) {
                if (i == 0 || i == 1 || i == 6)
                    backImage = Image.createImage("/back0.png");
                else
                if (i == 2 || i == 4)
                    backImage = Image.createImage("/back1.png");
                else
                if (i == 3 || i == 5)
                    backImage = Image.createImage("/back2.png");
            }
        } catch (Exception e) {
        }
    }

    /**
     * Only the four directions repeat, and only between steps: while walking is set a repeat is
     * dropped, so holding a key cannot queue extra walk requests. Each accepted repeat goes
     * through keyPressed and its full guard.
     */
    public void keyRepeated(int pressedKey) {
        int action = getGameAction(pressedKey);
        if ((action == Canvas.UP || action == Canvas.DOWN || action == Canvas.LEFT || action == Canvas.RIGHT) && !walking)
            keyPressed(pressedKey);
    }

    /**
     * Single entry for key input. Nothing is handled while the player moves, attacks, is stunned,
     * dead, healing, loading or leaving, or while the skill marks animate, which keeps every
     * action to one at a time. Inside that, the direction keys work only when unpaused, and the
     * remaining keys dispatch by key code with the first matching branch winning.
     */
    public void keyPressed(int pressedKey) {
        if (!leaving && skillCount == 4 && !walking && !jumping && !climbing && !falling && !dead && !attackFlags[4] && !attackFlags[1] && !attackFlags[2] && !attackFlags[3] && !attackFlags[5] && !attackFlags[6] && !attackFlags[0] && !stunned && !slamming && !redFlash && !levelStart && !stageStart) {
            // Each direction handler decides for itself whether the press moves the player, a menu
            // cursor, the gauge or the portal choice.
            switch (getGameAction(pressedKey)) {
                case Canvas.UP:
                    if (unpaused)
                        pressUp();
                    break;
                case Canvas.LEFT:
                    if (unpaused)
                        pressLeft();
                    break;
                case Canvas.RIGHT:
                    if (unpaused)
                        pressRight();
                    break;
                case Canvas.DOWN:
                    if (unpaused)
                        pressDown();
                    break;
                default:
                    break;
            }
            // -7, -6 and -5 are the FullCanvas soft keys KEY_SOFTKEY2, KEY_SOFTKEY1 and KEY_SOFTKEY3.
            if (pressedKey == Canvas.KEY_NUM9 && unpaused && !gaugeActive && !pauseMenuOpen) {
                // Key 9 opens the skill menu with the cursor on the first bottom button, unless
                // the portal dialog is up; the boss is hidden while the menu is open.
                if (!inMenu && !inPortal) {
                    inMenu = true;
                    bossVisible = false;
                    menuState = 0;
                    menuCursor = 0;
                }
            } else
            if (pressedKey == -7 && unpaused) {
                // The right soft key backs out. From a description page it returns to the bottom
                // buttons; otherwise it closes the skill menu, drops unlocked slot picks and any
                // message, and shows the boss again in the arena. It also closes the pause menu.
                if (inMenu) {
                    if (menuState != 3) {
                        inMenu = false;
                        if (stage == 6)
                            bossVisible = true;
                        menuState = 0;
                        menuCursor = 0;
                        for (int j = 0; j < 6; j++)
                            skillSlots[j] = 6;

                        if (message != null)
                            message = null;
                    } else {
                        menuState = 0;
                        menuCursor = 0;
                    }
                }
                if (pauseMenuOpen) {
                    pauseMenuOpen = false;
                    if (stage == 6)
                        bossVisible = true;
                }
            } else
            if ((pressedKey == Canvas.KEY_NUM5 || pressedKey == -5) && unpaused && !gaugeActive) {
                // Key 5 or the centre soft key confirms. It is ignored while the gauge runs, so no
                // attack starts during it.
                confirmSelection();
            } else
            if (pressedKey == Canvas.KEY_NUM3 && unpaused && !gaugeActive && !pauseMenuOpen) {
                // Key 3 spends 10 coins on a heal when energy is full. energy is then recomputed
                // from the coins left, capped at 10: with 23 coins it stays 10 after paying, and
                // with 13 it drops to 3.
                if (!inMenu && !inPortal && energy == 10) {
                    redFlash = true;
                    if (coins - 10 >= 10)
                        energy = 10;
                    else
                        energy = coins - 10;
                    coins -= 10;
                }
            } else
            if (pressedKey == Canvas.KEY_NUM7) {
                // Key 7 toggles pause, but only from the same idle state the outer guard checks
                // and never over the pause menu.
                if (!pauseMenuOpen && skillCount == 4 && !walking && !jumping && !climbing && !falling && !dead && !attackFlags[4] && !attackFlags[1] && !attackFlags[2] && !attackFlags[3] && !attackFlags[5] && !attackFlags[6] && !attackFlags[0] && !stunned && !slamming && !redFlash && !levelStart && !stageStart)
                    unpaused = !unpaused;
            } else
            if (pressedKey == -6 && unpaused && !inMenu && !inPortal && skillCount == 4 && !walking && !jumping && !climbing && !falling && !dead && !attackFlags[4] && !attackFlags[1] && !attackFlags[2] && !attackFlags[3] && !attackFlags[5] && !attackFlags[6] && !attackFlags[0] && !stunned && !slamming && !redFlash && !levelStart && !stageStart) {
                // The left soft key opens the pause menu when idle and no other menu is up; the
                // boss is hidden behind it.
                pauseMenuOpen = true;
                bossVisible = false;
            }
        }
    }

    /**
     * Up has three roles checked in order: outside menus it climbs when a ladder is within reach
     * and otherwise starts a jump; in the skill menu it moves the cursor; and the final block
     * moves the pause menu cursor. The portal dialog ignores it.
     */
    public void pressUp() {
        if (!inMenu && !inPortal && !pauseMenuOpen) {
            for (int i = 0; i < monsterCounts[stage]; i++) {
                // Climbing checks a kind 6 tile within 8 px horizontally. Up looks at the row of
                // the player's lower half (playerY/16 + 1), and down at the row under the feet
                // (+2). The loop resets onLadder and moveDir on every miss and breaks on a match, so
                // afterwards they report whether any tile matched. With no enemies they keep their
                // old values.
                if (playerX >= enemies[i].column * 16 - 8 && playerX <= enemies[i].column * 16 + 8 && playerY / 16 + 1 == enemies[i].row && enemies[i].kind == 6) {
                    moveDir = 2;
                    onLadder = true;
                    climbing = true;
                    break;
                }
                onLadder = false;
                moveDir = 0;
            }

            // A jump starts only when no ladder matched and no jump is running. recovering is set
            // so a kind 1 tile met during this jump does not start the gauge.
            if (!onLadder && !jumping) {
                recovering = true;
                moveDir = 0;
                jumping = true;
                rising = true;
                // A jump rises 48 px at 6 px per frame (8 frames) and falls back the same way.
                // updateJump stops on exact equality, so this height must stay a multiple of 6.
                jumpTopY = playerY - 48;
            }
        } else
        if (inMenu && message == null && !pauseMenuOpen) {
            // From the bottom buttons, up enters the skill list at its first row.
            if (menuState == 0) {
                menuState = 1;
                menuCursor = 0;
            } else
            if (menuState == 1) {
                // The list, slot and description pages each have six rows, so the cursor wraps
                // from 0 to 5.
                if (menuCursor == 0)
                    menuCursor = 5;
                else
                    menuCursor--;
            } else
            if (menuState == 2) {
                if (menuCursor == 0)
                    menuCursor = 5;
                else
                    menuCursor--;
            } else
            if (menuState == 3) {
                if (menuCursor == 0)
                    menuCursor = 5;
                else
                    menuCursor--;
            }
        }
        // The pause menu has four rows, and the cursor wraps from 0 to 3.
        if (pauseMenuOpen) {
            if (menuCursor > 0)
                menuCursor--;
            else
                menuCursor = 3;
        }
    }

    /**
     * Down only climbs, starting from a ladder tile in the row under the feet; it never starts a
     * jump. In the skill list and slot pages it moves down and, past the sixth row, returns to the
     * bottom buttons; on a description page it wraps to the top.
     */
    public void pressDown() {
        if (!inMenu && !inPortal && !pauseMenuOpen) {
            for (int i = 0; i < monsterCounts[stage]; i++) {
                if (playerX >= enemies[i].column * 16 - 8 && playerX <= enemies[i].column * 16 + 8 && playerY / 16 + 2 == enemies[i].row && enemies[i].kind == 6) {
                    moveDir = 1;
                    onLadder = true;
                    climbing = true;
                    break;
                }
                onLadder = false;
                moveDir = 0;
            }
        } else
        if (inMenu && message == null && !pauseMenuOpen) {
            if (menuState == 1) {
                // Cursor 5 is the last row, so the next press leaves the page.
                if (menuCursor > 4) {
                    menuState = 0;
                    menuCursor = 0;
                } else {
                    menuCursor++;
                }
            } else
            if (menuState == 2) {
                if (menuCursor > 4) {
                    menuState = 0;
                    menuCursor = 0;
                } else {
                    menuCursor++;
                }
            } else
            if (menuState == 3) {
                if (menuCursor > 4)
                    menuCursor = 0;
                else
                    menuCursor++;
            }
        }
        if (pauseMenuOpen) {
            if (menuCursor == 3)
                menuCursor = 0;
            else
                menuCursor++;
        }
    }

    /**
     * While the gauge runs, left lowers it by 6 against a drift of 3 per frame, so one press per
     * frame outpaces the drift. In the portal dialog both left and right only toggle the choice
     * between 0 and 1.
     */
    public void pressLeft() {
        // Outside menus, a first press turns the player and a second press in the same direction
        // starts a walk step. While the gauge is up, left and right push it by 6
        // instead.
        if (!inMenu && !inPortal && !gaugeActive && !pauseMenuOpen) {
            // Turning costs one press and selects sprite row 0, the left-facing row.
            if (facing != 0) {
                facing = 0;
                animFrame = 0;
            } else {
                walking = true;
                onLadder = false;
            }
        } else
        if (inMenu && message == null && !pauseMenuOpen) {
            // The bottom buttons wrap over four entries. In the skill list, left moves to the slot
            // page while keeping the cursor row, so a pick lands in that row's slot unless the
            // cursor moves.
            if (menuState == 0) {
                if (menuCursor == 0)
                    menuCursor = 3;
                else
                    menuCursor--;
            } else
            if (menuState == 1)
                menuState = 2;
        } else
        if (gaugeActive && !pauseMenuOpen)
            gauge -= 6;
        if (inPortal && !pauseMenuOpen) {
            if (menuCursor == 1)
                menuCursor--;
            else
                menuCursor = 1;
        }
    }

    /**
     * Mirror of pressLeft: turns right (row 1) or walks, moves the menu cursors the other way,
     * returns from the slot page to the skill list, and raises the gauge by 6.
     */
    public void pressRight() {
        if (!inMenu && !inPortal && !gaugeActive && !pauseMenuOpen) {
            if (facing != 3) {
                facing = 3;
                animFrame = 1;
            } else {
                walking = true;
                onLadder = false;
            }
        } else
        if (inMenu && message == null && !pauseMenuOpen) {
            if (menuState == 0) {
                if (menuCursor == 3)
                    menuCursor = 0;
                else
                    menuCursor++;
            } else
            if (menuState == 2)
                menuState = 1;
        } else
        if (gaugeActive && !pauseMenuOpen)
            gauge += 6;
        if (inPortal && !pauseMenuOpen) {
            if (menuCursor == 0)
                menuCursor++;
            else
                menuCursor = 0;
        }
    }

    /**
     * Confirm acts on whichever context is up: during play it attacks, in the skill menu it picks,
     * places, locks or unlocks skills, in the portal it trades or continues, and in the pause menu
     * it saves, shows help or about, or quits. The portal and pause blocks are separate ifs that
     * run after the first chain, not instead of it.
     */
    public void confirmSelection() {
        if (!inMenu && !inPortal && !pauseMenuOpen) {
            // At comboStep 4 a confirm never plays a skill: while the last hit is still recent it
            // plays the finisher, and otherwise the chain restarts at 0.
            if (comboStep == 4) {
                if (hitFlag) {
                    // stunned runs the finisher effect for 16 frames and freezes walker movement;
                    // run() resets comboStep when it ends.
                    stunned = true;
                    for (int j = 0; j < creatureCounts[stage]; j++) {
                        // The finisher subtracts 40 hp from every walker not yet defeated whose
                        // corner lies inside the visible 176x208 area.
                        if (collides(cameraX, cameraY, 176, 208, walkers[j].x, walkers[j].y, 16, 16) && !walkers[j].defeated)
                            walkers[j].hp -= 40;
                    }

                    // In the arena the boss takes the same 40, and every finisher adds 5 to score.
                    if (stage == 6)
                        bossHp -= 40;
                    score += 5;
                } else {
                    comboStep = 0;
                }
            } else
            if (!onLadder && !walking && !jumping)
                nextCombo();
        } else
        if (inMenu && !pauseMenuOpen) {
            if (menuState == 0) {
                if (menuCursor == 0) {
                    // Locking needs all six slots filled and the first slot holding skill 0, 1 or
                    // 2. The set is then copied into lockedSkills. Otherwise the first confirm
                    // shows the message and the next one clears it.
                    if (skillSlots[0] != 6 && skillSlots[1] != 6 && skillSlots[2] != 6 && skillSlots[3] != 6 && skillSlots[4] != 6 && skillSlots[5] != 6 && (skillSlots[0] == 0 || skillSlots[0] == 1 || skillSlots[0] == 2)) {
                        for (int i = 0; i < 6; i++)
                            lockedSkills[i] = skillSlots[i];

                        skillsSet = true;
                        skillBarOpen = true;
                        skillCount = 4;
                        comboIndex = 0;
                    } else
                    if (message == null)
                        message = "\u6280\u80fd\u6846\u5168\u90e8\u6dfb\u6ee1\u540e\u4e14\u7b2c\u4e00\u4e2a\u6280\u80fd\u5fc5\u987b\u4e3a\u8f85\u52a9\u6280\u80fd\u624d\u53ef\u9501\u5b9a\uff01\uff01";
                    else
                    if (message != null)
                        message = null;
                } else
                if (menuCursor == 1) {
                    // Unlocking only starts the countdown; run() empties both skill arrays once
                    // skillCount reaches 0.
                    if (skillsSet)
                        skillCancel = true;
                } else
                if (menuCursor == 2) {
                    // The description page opens on the first skill.
                    menuState = 3;
                    menuCursor = 0;
                } else
                if (menuCursor == 3) {
                    // Closing through the bottom button also discards unlocked picks, but leaves
                    // the boss hidden until the player walks or jumps.
                    inMenu = false;
                    menuState = 0;
                    menuCursor = 0;
                    bossVisible = false;
                    for (int k = 0; k < 6; k++)
                        skillSlots[k] = 6;

                }
            } else
            if (menuState == 1) {
                // Picking is disabled once skills are locked; otherwise the chosen list row
                // becomes pendingSkill, so skill numbers equal rows 0 to 5.
                if (!skillsSet) {
                    if (menuCursor == 0)
                        pendingSkill = 0;
                    else
                    if (menuCursor == 1)
                        pendingSkill = 1;
                    else
                    if (menuCursor == 2)
                        pendingSkill = 2;
                    else
                    if (menuCursor == 3)
                        pendingSkill = 3;
                    else
                    if (menuCursor == 4)
                        pendingSkill = 4;
                    else
                    if (menuCursor == 5)
                        pendingSkill = 5;
                }
            } else
            if (menuState == 2 && !skillsSet)
                skillSlots[menuCursor] = pendingSkill;
        }
        // Trading needs 10 coins and gives one life; energy then follows the coins left, capped at
        // 10.
        if (inPortal && !pauseMenuOpen) {
            if (menuCursor == 0) {
                if (coins >= 10) {
                    coins -= 10;
                    if (coins < 10)
                        energy = coins;
                    else
                        energy = 10;
                    lives++;
                }
            } else
            if (menuCursor == 1) {
                menuCursor = 0;
                inPortal = false;
                stage = lastStage;
                stage++;
                MenuCanvas.unlockedLevels++;
                loadLevel(stage);
            }
        }
        // Pause menu rows: 0 saves, 1 calls main.showHelp(), 2 calls main.showAbout(), and 3
        // quits to the menu.
        if (pauseMenuOpen && menuCursor == 0) {
            main.saveStore = new SaveStore(main.menuCanvas);
            main.saveStore.saveProgress();
            main.saveStore.saveScores();
            // The save uses the same calls as loadLevel's autosave; the level itself is saved only
            // outside the arena.
            if (stage != 6)
                main.saveStore.saveLevel();
            main.saveStore = null;
            pauseMenuOpen = false;
        } else
        if (pauseMenuOpen && menuCursor == 1)
            main.showHelp();
        else
        if (pauseMenuOpen && menuCursor == 2)
            main.showAbout();
        else
        if (pauseMenuOpen && menuCursor == 3) {
            // Quitting sets leaving first so paint shows only the wait text, then clears running
            // so the thread exits after its current pass. Images are released, and the menu canvas
            // reloads its own and takes the display.
            pauseMenuOpen = false;
            leaving = true;
            playerX = 0;
            playerY = 0;
            cameraX = 0;
            cameraY = 0;
            if (gameThread != null) {
                running = false;
                gameThread = null;
            }
            clearImages();
            main.menuCanvas.firstRun = true;
            main.menuCanvas.loadImages();
            main.menuCanvas.startTimer();
            main.show(main.menuCanvas);
            main.menuCanvas.menuIndex = 0;
            main.menuCanvas.inputEnabled = true;
            main.menuCanvas.ready = false;
            main.menuCanvas.menuActive = true;
        }
    }

    /**
     * Plays the attack stored in the next locked slot and moves on, wrapping after six. Each skill
     * only sets its attack flag; run() animates it and applies damage. comboStep grows only while
     * hitFlag is still set from an earlier hit and otherwise restarts at 0, and an empty slot
     * plays the plain dash without touching comboStep. comboIndex advances even when a skill
     * refuses to start, so that slot is passed over this round.
     */
    public void nextCombo() {
        // comboIndex reaches 6 after the sixth slot; wrapping here, before the read, keeps the
        // lockedSkills index in range.
        if (comboIndex == 6)
            comboIndex = 0;
        switch (lockedSkills[comboIndex]) {
            default:
                break;

            case 0:
                // Skills 0 and 1 do not start over dashes 1 and 2 or over the slam (flag 4).
                if (!attackFlags[1] && !attackFlags[4] && !attackFlags[2]) {
                    attackFlags[1] = true;
                    if (hitFlag)
                        comboStep++;
                    else
                        comboStep = 0;
                }
                break;

            case 1:
                if (!attackFlags[1] && !attackFlags[4] && !attackFlags[2]) {
                    attackFlags[2] = true;
                    if (hitFlag)
                        comboStep++;
                    else
                        comboStep = 0;
                }
                break;

            case 2:
                attackFlags[3] = true;
                if (hitFlag)
                    comboStep++;
                else
                    comboStep = 0;
                break;

            // Skill 3 starts the slam unless a dash on flag 1 or 2 is running.
            case 3:
                if (!attackFlags[1] && !attackFlags[2]) {
                    attackFlags[4] = true;
                    if (hitFlag)
                        comboStep++;
                    else
                        comboStep = 0;
                }
                break;

            case 4:
                attackFlags[5] = true;
                if (hitFlag)
                    comboStep++;
                else
                    comboStep = 0;
                break;

            case 5:
                attackFlags[6] = true;
                if (hitFlag)
                    comboStep++;
                else
                    comboStep = 0;
                break;

            // An empty slot plays the plain dash, flag 0, which deals 3 damage like the other
            // dashes but does not count toward comboStep.
            case 6:
                attackFlags[0] = true;
                break;
        }
        comboIndex++;
    }

    /**
     * Reports overlap when any corner of the second box lies strictly inside the first. Every
     * comparison is strict, so boxes that only touch, or whose edges line up exactly, report none,
     * and so does a second box that fully encloses the first. Example: first 0,0,16,32 and second
     * 10,20,16,16 put corner 10,20 inside, so true; two identical 16 by 16 boxes give false.
     * Argument order therefore matters.
     */
    public boolean collides(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
        if ((x2 > x1 && x2 < x1 + w1) && y2 > y1 && y2 < y1 + h1)
            return true;
        if (x2 + w2 > x1 && x2 + w2 < x1 + w1 && y2 > y1 && y2 < y1 + h1)
            return true;
        if (x2 < x1 + w1 && x2 > x1 && y2 + h2 > y1 && y2 + h2 < y1 + h1)
            return true;
        return x2 + w2 > x1 && x2 + w2 < x1 + w1 && y2 + h2 > y1 && y2 + h2 < y1 + h1;
    }

    /**
     * Advances one walk frame of 4 px in the facing direction. On the second frame (stepToggle 1)
     * it first pushes the player out of any wall tile of kind 3 or 5 and ends the step. The camera
     * scrolls with the player inside 48 px of the view edge, and touching the door in levels 0 to
     * 5 enters the boss arena.
     */
    public void walkStep() {
        // In the arena, moving shows the boss again unless a hit state is holding it.
        if (stage == 6 && !bubbleOn && !bubbleAlt && !spinning)
            bossVisible = true;
        switch (facing) {
            case 0:
                if (stepToggle == 1) {
                    for (int i = 0; i < monsterCounts[stage]; i++) {
                        // The wall test runs only on the ground; falling, riding a platform or
                        // climbing skips it.
                        if (collides(playerX, playerY, 16, 32, enemies[i].column * 16, enemies[i].row * 16, 16, 16) && (enemies[i].kind == 3 || enemies[i].kind == 5) && !falling && !onPlatform && !onLadder && !climbing) {
                            // A wall met going left puts the player 24 px right of the tile's left
                            // edge, 8 px clear of its right side: a wall in column 5 (x 80 to 96)
                            // gives playerX 104.
                            playerX = enemies[i].column * 16 + 24;
                            break;
                        }
                    }

                    walking = false;
                    stepToggle = -1;
                }
                // Java keeps the sign in %, so -1 % 2 + 1 is 0. The counter goes 0, 1, then back
                // to 0, which gives exactly two frames of 4 px (8 px per key press) before the
                // step ends and walking is cleared.
                stepToggle = stepToggle % 2 + 1;
                // The map's left edge is 0; at 0 the step is cancelled rather than going negative.
                if (playerX <= 0)
                    playerX = 0;
                else
                    playerX -= 4;
                // Scroll left with the step while the player is 48 px or less from the view's left
                // edge.
                if (cameraX > 0 && playerX - cameraX <= 48)
                    cameraX -= 4;
                // The trigger is 32 by 32 and 8 px lower than the drawn door. lastStage keeps the
                // level so the portal can continue from it, and stage must be 6 before loadLevel
                // reads the arena files.
                if (collides(playerX, playerY, 16, 32, exitX, exitY + 8, 32, 32) && stage != 6) {
                    lastStage = stage;
                    stage = 6;
                    comboIndex = 0;
                    loadLevel(stage);
                }
                break;

            case 3:
                if (stepToggle == 1) {
                    for (int j = 0; j < monsterCounts[stage]; j++) {
                        if (collides(playerX, playerY, 16, 32, enemies[j].column * 16, enemies[j].row * 16, 16, 16) && (enemies[j].kind == 3 || enemies[j].kind == 5) && !falling && !onPlatform && !onLadder && !climbing) {
                            // A wall met going right puts the player's right side 4 px short of
                            // the tile: column 5 (x 80) gives playerX 60, a body from 60 to 76.
                            playerX = enemies[j].column * 16 - 20;
                            break;
                        }
                    }

                    walking = false;
                    stepToggle = -1;
                }
                stepToggle = stepToggle % 2 + 1;
                // The right clamp is the view's right edge, cameraX + 176 - 16, not the map's
                // edge.
                if (playerX >= cameraX + viewWidth - 16)
                    playerX = cameraX + viewWidth - 16;
                else
                    playerX += 4;
                // Rightward scrolling stops at (map tiles - 11) * 16, which is 352 on a 33-tile
                // map.
                if (cameraX < (mapWidths[stage] - viewWidth / 16) * 16 && playerX - cameraX > 48)
                    cameraX += 4;
                if (collides(playerX, playerY, 16, 32, exitX, exitY + 8, 32, 32) && stage != 6) {
                    lastStage = stage;
                    stage = 6;
                    comboIndex = 0;
                    loadLevel(stage);
                }
                break;

            default:
                break;
        }
    }

    /**
     * Moves one jump frame. Rising lifts the player 6 px and drifts 3 px toward facing until
     * playerY reaches jumpTopY; descending first checks tiles and platforms under the feet, then
     * drops 6 px with the same drift until back at the take-off height. Landing on a tile or
     * platform clears jumping and snaps the player onto it, and the camera moves 3 px sideways
     * each frame along with the drift.
     */
    public void updateJump() {
        if (stage == 6 && !bubbleOn && !bubbleAlt && !spinning)
            bossVisible = true;
        walkPhase = walkPhase % 3 + 1;
        if (rising) {
            playerY -= 6;
            // The cameraY > 6 test keeps a 6 px scroll from taking the camera above 0.
            if (cameraY > 6 && playerY - cameraY <= 64)
                cameraY -= 6;
            if (facing == 0) {
                if (playerX <= 0) {
                    playerX = 0;
                } else {
                    playerX -= 3;
                }
                // The camera follows the drift whatever the player's screen position, clamped to 0
                // on the left.
                if (cameraX <= 0)
                    cameraX = 0;
                else
                    cameraX -= 3;
            } else
            if (facing == 3) {
                if (playerX >= cameraX + viewWidth - 16) {
                    playerX = cameraX + viewWidth - 16;
                } else {
                    playerX += 3;
                }
                // map tiles * 16 - 176 is the right scroll limit, 352 on a 33-tile map.
                if (cameraX >= mapWidths[stage] * 16 - viewWidth)
                    cameraX = mapWidths[stage] * 16 - viewWidth;
                else
                    cameraX += 3;
            }
            if (playerY - jumpTopY == 0) {
                rising = false;
                descending = true;
            }
        } else
        if (descending) {
            for (int k = 0; k < monsterCounts[stage]; k++) {
                // Only tiles in the row directly under the feet and within 8 px horizontally
                // count. For playerY 96 that row is 96 / 16 + 2 = 8, whose top at y 128 is the
                // player's feet.
                if (playerX < enemies[k].column * 16 - 8 || playerX > enemies[k].column * 16 + 8 || playerY / 16 + 2 != enemies[k].row)
                    continue;
                switch (enemies[k].kind) {
                    // Kind 0 kills. The corpse and ghost are placed at the player's lower half,
                    // only on the frame dead first turns true.
                    case 0:
                        if (!dead) {
                            deathX = playerX;
                            deathY = playerY + 16;
                            ghostX = playerX;
                            ghostY = playerY + 16;
                            descending = false;
                            jumping = false;
                            recovering = false;
                        }
                        dead = true;
                        break;

                    // Kind 1 starts the balance gauge and stands the player on the tile, unless
                    // recovering is set, which pressUp does at every jump start.
                    case 1:
                        if (!recovering) {
                            walking = false;
                            if (!gaugeActive)
                                gauge = 48;
                            gaugeActive = true;
                            falling = false;
                            // row * 16 - 32 stands the 32 px body on the tile, and the camera
                            // moves to keep the player 64 px below the view top.
                            playerY = enemies[k].row * 16 - 32;
                            if (playerY >= 64)
                                cameraY = playerY - 64;
                        }
                        break;

                    // Every other kind is ground: the jump and any gauge end and the player stands
                    // on the tile.
                    default:
                        gaugeActive = false;
                        descending = false;
                        jumping = false;
                        recovering = false;
                        falling = false;
                        playerY = enemies[k].row * 16 - 32;
                        if (playerY >= 64)
                            cameraY = playerY - 64;
                        break;
                }
            }

            // A platform can only catch the player within 8 px of its pixelX.
            for (int l = 0; l < platformCounts[stage]; l++) {
                if (playerX < platforms[l].pixelX - 8 || playerX > platforms[l].pixelX + 8)
                    continue;
                // Landings match five fixed offsets above the platform's pixelY, and only on a
                // frame where playerY lands exactly on one. The player is then placed 38 px above
                // it and onPlatform stops gravity.
                if (playerY == platforms[l].pixelY - 26 || playerY == platforms[l].pixelY - 42 || playerY == platforms[l].pixelY - 52 || playerY == platforms[l].pixelY - 46 || playerY == platforms[l].pixelY - 36) {
                    // run() reads hit on each pass to decide whether onPlatform stays set.
                    platforms[l].hit = true;
                    onPlatform = true;
                    gaugeActive = false;
                    descending = false;
                    jumping = false;
                    recovering = false;
                    falling = false;
                    playerY = platforms[l].pixelY - 38;
                    if (playerY >= 64)
                        cameraY = playerY - 64;
                    break;
                }
            }

            // The 6 px fall and drift still apply on the frame a landing was found, after the
            // snap.
            playerY += 6;
            // Scroll down while the player is 64 px or more below the view top, up to the map's
            // bottom limit.
            if (cameraY < (mapHeights[stage] - viewHeight / 16) * 16 && playerY - cameraY >= 64)
                cameraY += 6;
            if (facing == 0) {
                if (playerX <= 0) {
                    playerX = 0;
                } else {
                    playerX -= 3;
                }
                if (cameraX <= 0)
                    cameraX = 0;
                else
                    cameraX -= 3;
            } else
            if (facing == 3) {
                if (playerX >= cameraX + viewWidth - 16) {
                    playerX = cameraX + viewWidth - 16;
                } else {
                    playerX += 3;
                }
                if (cameraX >= mapWidths[stage] * 16 - viewWidth)
                    cameraX = mapWidths[stage] * 16 - viewWidth;
                else
                    cameraX += 3;
            }
            // Back at take-off height the jump ends without a landing; if nothing is underfoot,
            // free fall in run() takes over on the next pass.
            if (playerY - jumpTopY == 48) {
                descending = false;
                jumping = false;
                walkPhase = 0;
            }
        }
    }

    /**
     * One frame of the death animation: cancels movement, holds health at 0 and raises the ghost 2
     * px per frame. fallSpeed swings between 0 and 16 with facing as its direction, so a ghost
     * starting at 0 drifts out 16 px and back. run() ends the death once fallOffset drops below
     * -64, which takes 33 frames (-66).
     */
    public void updateDeath() {
        falling = false;
        walking = false;
        jumping = false;
        onLadder = false;
        health = 0;
        fallOffset -= 2;
        if (fallSpeed == 16)
            facing = 3;
        else
        if (fallSpeed == 0)
            facing = 0;
        if (facing == 3)
            fallSpeed--;
        else
        if (facing == 0)
            fallSpeed++;
    }

    /**
     * One climb frame of 8 px; two frames make one 16 px tile per press, ended by the same
     * stepToggle pattern walkStep uses. Going up stops at 0, and the camera follows while the
     * player is within 64 px of the view top.
     */
    public void updateClimb() {
        switch (moveDir) {
            case 1:
                if (stepToggle == 1) {
                    climbing = false;
                    stepToggle = -1;
                }
                stepToggle = stepToggle % 2 + 1;
                // Going down stops at cameraY + 176 - 32, which keeps the whole 32 px body in
                // view.
                if (playerY >= cameraY + viewHeight - 32)
                    playerY = cameraY + viewHeight - 32;
                else
                    playerY += 8;
                if (cameraY < (mapHeights[stage] - viewHeight / 16) * 16 && playerY - cameraY >= 64)
                    cameraY += 8;
                break;

            case 2:
                if (stepToggle == 1) {
                    climbing = false;
                    stepToggle = -1;
                }
                stepToggle = stepToggle % 2 + 1;
                if (playerY <= 0)
                    playerY = 0;
                else
                    playerY -= 8;
                if (cameraY > 0 && playerY - cameraY <= 64)
                    cameraY -= 8;
                break;

            default:
                break;
        }
    }

    /**
     * Starts the floating number at x, y in world pixels and stores damage in damageValue. Every
     * caller then subtracts damageValue from its target's hp, so this call must come first. run()
     * lifts the number 4 px per frame.
     */
    public void showDamage(int damage, int x, int y) {
        damageShown = true;
        damageValue = damage;
        damageX = x;
        damageY = y;
    }

    /**
     * Full level load for the arena and for the next level: sets spawn, camera, door, sign and
     * boss hp, rebuilds every actor array from the level's files, and autosaves. The read methods
     * size their arrays by stage rather than by level, so callers set stage to level first.
     * levelStart shows the loading overlay and blocks input meanwhile.
     */
    public void loadLevel(int level) {
        levelStart = true;
        // Boss full hp depends on the level that led here: after level 3 it is 50 + 3 * 10 = 80.
        bossHp = 50 + lastStage * 10;
        playerX = startXs[level];
        playerY = startYs[level];
        cameraX = cameraStartXs[level];
        cameraY = cameraStartYs[level];
        exitX = exitXs[level];
        exitY = exitYs[level];
        groundY = playerY;
        // The sign and its bonus life return with every new level.
        signVisible = true;
        signDone = false;
        stream = getClass().getResourceAsStream("/sp" + intToString(level) + ".txt");
        readEnemies(stream);
        stream = getClass().getResourceAsStream("/dr" + intToString(level) + ".txt");
        readCreatures(stream);
        stream = getClass().getResourceAsStream("/pf" + intToString(level) + ".txt");
        readPlatforms(stream);
        stream = getClass().getResourceAsStream("/hs" + intToString(level) + ".txt");
        readShooters(stream);
        stream = getClass().getResourceAsStream("/jb" + intToString(level) + ".txt");
        readPickups(stream);
        // Each level change autosaves progress and scores; the level itself is saved only for
        // stages 0 to 5.
        main.saveStore = new SaveStore(main.menuCanvas);
        main.saveStore.saveProgress();
        main.saveStore.saveScores();
        if (stage != 6)
            main.saveStore.saveLevel();
        main.saveStore = null;
    }

    // Level files hold decimal records, each terminated by '*'.
    public void readEnemies(InputStream s) {
        // Digits accumulate into val until a '*' closes a record; val then splits by powers of ten
        // into three fields. For the record 10305* val is 10305, giving 1, 3 and 5. Any byte other
        // than '*' is added as a digit, so the file may hold only digits and asterisks.
        int count = 0;
        int val = 0;
        enemies = null;
        // Sized from stage, so stage must already name the level being read.
        enemies = new Enemy[monsterCounts[stage]];
        try {
            int n;
            while ((n = s.read()) != -1)
                switch (n) {
                    case '*':
                        enemies[count++] = new Enemy(val / 10000, val % 10000 / 100, val % 100);
                        val = 0;
                        break;

                    default:
                        val = 10 * val + n - '0';
                        break;
                }
            s.close();
        } catch (IOException e) {
        }
        stream = null;
    }

    /**
     * Same format as readEnemies, with this screen passed to each walker along with the three
     * fields: 20814* splits into 2, 8 and 14.
     */
    public void readCreatures(InputStream s) {
        int count = 0;
        int val = 0;
        walkers = null;
        walkers = new Walker[creatureCounts[stage]];
        try {
            int n;
            while ((n = s.read()) != -1)
                switch (n) {
                    case '*':
                        walkers[count++] = new Walker(this, val / 10000, val % 10000 / 100, val % 100);
                        val = 0;
                        break;

                    default:
                        val = 10 * val + n - '0';
                        break;
                }
            s.close();
        } catch (IOException e) {
        }
        stream = null;
    }

    /**
     * Platform records carry four fields: the digits above ten thousand, two digits, then one and
     * one. For 120431 that is 12, 4, 3 and 1.
     */
    public void readPlatforms(InputStream s) {
        int count = 0;
        int val = 0;
        platforms = null;
        platforms = new Patroller[platformCounts[stage]];
        try {
            int n;
            while ((n = s.read()) != -1)
                switch (n) {
                    case '*':
                        platforms[count++] = new Patroller(this, val / 10000, val % 10000 / 100, val % 100 / 10, val % 10);
                        val = 0;
                        break;

                    default:
                        val = 10 * val + n - '0';
                        break;
                }
            s.close();
        } catch (IOException e) {
        }
        stream = null;
    }

    /**
     * Shooter records split at different places: val / 1000, then two digits, then one. 2153 gives
     * 2, 15 and 3.
     */
    public void readShooters(InputStream s) {
        int count = 0;
        int val = 0;
        shooters = null;
        shooters = new Chaser[shooterCounts[stage]];
        try {
            int n;
            while ((n = s.read()) != -1)
                switch (n) {
                    case '*':
                        shooters[count++] = new Chaser(this, val / 1000, val % 1000 / 10, val % 10);
                        val = 0;
                        break;

                    default:
                        val = 10 * val + n - '0';
                        break;
                }
            s.close();
        } catch (IOException e) {
        }
        stream = null;
    }

    /**
     * Pickup records have two fields, the hundreds and above, then the last two digits: 1207 gives
     * 12 and 7.
     */
    public void readPickups(InputStream s) {
        int count = 0;
        int val = 0;
        pickups = null;
        pickups = new Anchor[pickupCounts[stage]];
        try {
            int n;
            while ((n = s.read()) != -1)
                switch (n) {
                    case '*':
                        pickups[count++] = new Anchor(this, val / 100, val % 100);
                        val = 0;
                        break;

                    default:
                        val = 10 * val + n - '0';
                        break;
                }
            s.close();
        } catch (IOException e) {
        }
        stream = null;
    }


    /**
     * Used to build resource names such as /sp3.txt and /monster2.png.
     */
    public String intToString(int n) {
        return String.valueOf(n);
    }

    /**
     * Draws a bordered box at the bottom and splits txt into lines of spacing characters, 15 px
     * apart. The loop runs length / spacing + 1 times and the last pass takes the remainder: 30
     * characters at spacing 14 give lines of 14, 14 and 2, while 28 characters give 14, 14 and an
     * empty third line. About three lines fit in the 42 px box.
     */
    public void drawTextBox(Graphics g, String txt, int spacing) {
        g.setFont(textFont);
        g.setColor(159, 131, 71);
        g.fillRect(3, 163, 170, 42);
        g.setColor(255, 255, 255);
        g.drawRect(3, 163, 169, 41);
        for (int i = 0; i < txt.length() / spacing + 1; i++)
            if (i == txt.length() / spacing)
                g.drawString(txt.substring(i * spacing), 5, 165 + i * 15, 0);
            else
                g.drawString(txt.substring(i * spacing, i * spacing + spacing), 5, 165 + i * 15, 0);
    }

    /**
     * Only wires the owner and the view size. setupGame must run before the canvas is shown or
     * keys arrive, since paint and keyPressed read the tables and arrays it creates.
     */
    public GameScreen(GameMain m) {
        main = m;
        viewWidth = 176;
        viewHeight = 176;
    }

    /**
     * Draws one frame in layers: backdrop, door, tiles, platforms, shooters, pickups, walkers, the
     * boss and its attacks, tokens, sign, hit effects, player, damage text, then the bottom HUD or
     * gauge, then whichever overlay is up, the text box, pause label, pause menu and loading
     * screen. Most sprites are cut from sheets by a clip rectangle with the sheet shifted so the
     * wanted cell lands inside it. While leaving only a wait text is drawn.
     */
    public void paint(Graphics g) {
        g.setColor(0, 0, 0);
        g.fillRect(0, 0, 176, 208);
        if (!leaving) {
            // Eleven 16 px backdrop strips cover the 176 px width; they do not scroll with the
            // camera.
            for (int j1 = 0; j1 < 11; j1++)
                g.drawImage(backImage, j1 * 16, 0, 0);

            if (stage != 6)
                g.drawImage(doorImage, exitXs[stage] - cameraX, exitYs[stage] - cameraY, 0);
            // Every tile is drawn each frame, visible or not. The clip limits each to its 16 by 16
            // cell, and shifting the sheet left by kind * 16 brings that kind's cell under it, so
            // kind 3 draws the sheet 48 px left.
            for (int k1 = 0; k1 < monsterCounts[stage]; k1++) {
                g.setClip((enemies[k1].column * 16) - cameraX, (enemies[k1].row * 16) - cameraY, 16, 16);
                g.drawImage(spriteSheet, (enemies[k1].column * 16) - cameraX - (enemies[k1].kind * 16), (enemies[k1].row * 16) - cameraY, 0);
            }

            for (int l1 = 0; l1 < platformCounts[stage]; l1++)
                if (stage != 6) {
                    g.setClip(platforms[l1].pixelX - cameraX, platforms[l1].pixelY - cameraY, 16, 16);
                    // The platform's width value picks its 16 px frame, so a width of 2 shifts
                    // pfImage 32 px left.
                    g.drawImage(pfImage, platforms[l1].pixelX - cameraX - platforms[l1].width * 16, platforms[l1].pixelY - cameraY, 0);
                }

            for (int i2 = 0; i2 < shooterCounts[stage]; i2++) {
                if (stage != 6) {
                    // Each shooter draws a 32 by 32 body and a 16 by 16 shot whose image
                    // alternates between even and odd steps.
                    g.setClip(shooters[i2].column * 16 - cameraX, shooters[i2].row * 16 - cameraY, 32, 32);
                    g.drawImage(hdImage, shooters[i2].column * 16 - cameraX, shooters[i2].row * 16 - cameraY, 0);
                    g.setClip(shooters[i2].shotX - cameraX, shooters[i2].shotY - cameraY, 16, 16);
                    if (shooters[i2].steps % 2 == 0)
                        g.drawImage(gs1Image, shooters[i2].shotX - cameraX, shooters[i2].shotY - cameraY, 0);
                    else
                        g.drawImage(gsImage, shooters[i2].shotX - cameraX, shooters[i2].shotY - cameraY, 0);
                }
            }

            if (pickups != null)
                for (int j2 = 0; j2 < pickupCounts[stage]; j2++) {
                    if (stage != 6 && pickups[j2] != null) {
                        g.setClip(pickups[j2].pixelX - cameraX, pickups[j2].pixelY - cameraY, 16, 16);
                        g.drawImage(jbImage, pickups[j2].pixelX - cameraX, pickups[j2].pixelY - cameraY, 0);
                    }
                }

            // During the finisher the screen goes black with 15 random 32 px flashes. Their
            // positions are written into fallSpeed and fallOffset with randomInt(144), so those
            // fields hold 1 to 144 here, and run() zeroes them when the effect ends. flashTimer's
            // parity picks the frame.
            if (stunned) {
                g.setClip(0, 0, 176, 208);
                g.setColor(0, 0, 0);
                g.fillRect(0, 0, 176, 208);
                g.setClip(10, 30, 16, 16);
                g.drawImage(szImage, -54, 30, 0);
                for (int k2 = 0; k2 < 15; k2++) {
                    fallSpeed = randomInt(144);
                    fallOffset = randomInt(144);
                    if (flashTimer % 2 == 0) {
                        g.setClip(fallSpeed, fallOffset, 32, 32);
                        g.drawImage(ljjnImage, fallSpeed, fallOffset, 0);
                    } else {
                        g.setClip(fallSpeed, fallOffset, 32, 32);
                        g.drawImage(ljjnImage, fallSpeed - 32, fallOffset, 0);
                    }
                }

                g.setClip(0, 0, 176, 208);
            }
            for (int l2 = 0; l2 < creatureCounts[stage]; l2++) {
                // A walker is hidden while the spin holds it, being drawn as pqImage further down,
                // and on the blink frames of its death; once dying ends dead stays true, so it is
                // never drawn again. No walker is drawn in the arena.
                if ((!spinning || !walkers[l2].wasHit) && (!walkers[l2].defeated || !walkers[l2].dead) && stage != 6) {
                    g.setClip(walkers[l2].x - cameraX, walkers[l2].y - cameraY, 16, 16);
                    // monsterImages[frame] picks the sheet; dir shifts it 16 px per step sideways,
                    // and bodyHeight shifts it up, so a bodyHeight of 16 shows the sheet's second
                    // row.
                    g.drawImage(monsterImages[walkers[l2].frame], (walkers[l2].x - cameraX) - walkers[l2].dir * 16, (walkers[l2].y - cameraY) - walkers[l2].bodyHeight, 0);
                }
            }

            if (stage == 6) {
                // The boss shows only on even pulseTimer, so wind-ups that count pulseTimer make
                // it flash; during a spin it is drawn as pqImage instead.
                if (pulseTimer % 2 == 0 && !spinning) {
                    g.setClip(bossX - cameraX, bossY - cameraY, 32, 32);
                    if (bossTimer % 2 == 0)
                        g.drawImage(bossImage, bossX - cameraX, bossY - cameraY, 0);
                    else
                        g.drawImage(bossImage, bossX - cameraX - 32, bossY - cameraY, 0);
                }
                // Heal charge: a black disk over the boss with 20 random blue lines redrawn every
                // frame.
                if (bossCharging) {
                    g.setClip(0, 0, 176, 208);
                    g.setColor(0, 0, 0);
                    g.fillArc(bossX - cameraX, bossY - cameraY, 32, 32, 0, 360);
                    g.setColor(77, 77, 255);
                    for (int i3 = 0; i3 < 20; i3++)
                        g.drawLine(randomInt(16) + bossX + 16 - cameraX, randomInt(16) + bossY + 16 - cameraY, randomInt(16) + bossX - cameraX, randomInt(16) + bossY - cameraY);

                } else
                if (bossLaser) {
                    // Flames appear after a 5-frame wind-up as three 16 px cells, starting at the
                    // boss's right edge or 16 px left of its left edge and moved outward by
                    // sweepX. On odd bossTimer frames the image is shifted 16 px inside the same
                    // clip, which animates two frames.
                    if (bossTimer > 5) {
                        if (laserRight) {
                            if (bossTimer % 2 == 0) {
                                for (int j3 = 0; j3 < 3; j3++) {
                                    g.setClip((bossX + 32 + j3 * 16 + sweepX) - cameraX, bossY + 16 - cameraY, 16, 16);
                                    g.drawImage(fireImage, (bossX + 32 + j3 * 16 + sweepX) - cameraX, bossY + 16 - cameraY, 0);
                                }

                            } else {
                                for (int k3 = 0; k3 < 3; k3++) {
                                    g.setClip((bossX + 32 + k3 * 16 + sweepX) - cameraX, bossY + 16 - cameraY, 16, 16);
                                    g.drawImage(fireImage, (bossX + 32 - 16 + k3 * 16 + sweepX) - cameraX, bossY + 16 - cameraY, 0);
                                }

                            }
                        } else if (bossTimer % 2 == 0) {
                            for (int l3 = 0; l3 < 3; l3++) {
                                g.setClip((bossX - 16 - l3 * 16 - sweepX) - cameraX, bossY + 16 - cameraY, 16, 16);
                                g.drawImage(fireImage, (bossX - 16 - l3 * 16 - sweepX) - cameraX, bossY + 16 - cameraY, 0);
                            }

                        } else {
                            for (int i4 = 0; i4 < 3; i4++) {
                                g.setClip((bossX - 16 - i4 * 16 - sweepX) - cameraX, bossY + 16 - cameraY, 16, 16);
                                g.drawImage(fireImage, (bossX - 16 - 16 - i4 * 16 - sweepX) - cameraX, bossY + 16 - cameraY, 0);
                            }

                        }
                    }
                } else if (bossSpread && bossTimer > 5) {
                    // Each flame whose y is 0 or more is drawn at column * 16, and the camera is
                    // not subtracted from these positions.
                    for (int j4 = 0; j4 < 5; j4++) {
                        if (spikeY1s[j4] >= 0) {
                            if (bossTimer % 2 == 0) {
                                g.setClip(spikeX1s[j4] * 16, spikeY1s[j4], 16, 16);
                                g.drawImage(fireImage, spikeX1s[j4] * 16, spikeY1s[j4], 0);
                            } else {
                                g.setClip(spikeX1s[j4] * 16, spikeY1s[j4], 16, 16);
                                g.drawImage(fireImage, spikeX1s[j4] * 16 - 16, spikeY1s[j4], 0);
                            }
                        }
                        if (spikeY2s[j4] >= 0) {
                            if (bossTimer % 2 == 0) {
                                g.setClip(spikeX2s[j4] * 16, spikeY2s[j4], 16, 16);
                                g.drawImage(fireImage, spikeX2s[j4] * 16, spikeY2s[j4], 0);
                            } else {
                                g.setClip(spikeX2s[j4] * 16, spikeY2s[j4], 16, 16);
                                g.drawImage(fireImage, spikeX2s[j4] * 16 - 16, spikeY2s[j4], 0);
                            }
                        }
                    }
                }

            }
            // Only non-null tokens are drawn; collected and expired ones are set to null in the
            // array.
            if (tokens != null)
                for (int k4 = 0; k4 < tokenCount; k4++)
                    if (tokens[k4] != null) {
                        g.setClip(tokens[k4].posX - cameraX, tokens[k4].posY - cameraY, 8, 16);
                        g.drawImage(smspImage, tokens[k4].posX - cameraX, tokens[k4].posY - cameraY, 0);
                    }

            // The sign shows until it is collected in this level.
            if (signVisible && !signDone) {
                g.setClip(signXs[stage] - cameraX, signYs[stage] - cameraY, 32, 32);
                g.drawImage(smqsImage, signXs[stage] - cameraX, signYs[stage] - cameraY, 0);
            }
            // Bubble over the walker struck by attack 1, with two frames chosen by bubbleTimer's
            // parity.
            if (bubbleOn) {
                g.setClip(bubbleX - cameraX, bubbleY - cameraY, 16, 8);
                if (bubbleTimer % 2 == 0)
                    g.drawImage(xyImage, bubbleX - cameraX, bubbleY - cameraY, 0);
                else
                    g.drawImage(xy1Image, bubbleX - cameraX, bubbleY - cameraY, 0);
            }
            // The spin draws held walkers and the boss as a 16 by 16 pqImage whose frame swaps
            // every frame.
            if (spinning) {
                for (int l4 = 0; l4 < creatureCounts[stage]; l4++)
                    if (walkers[l4].wasHit && !walkers[l4].defeated) {
                        g.setClip(walkers[l4].x - cameraX, walkers[l4].y - cameraY, 16, 16);
                        if (bubbleTimer % 2 == 0)
                            g.drawImage(pqImage, walkers[l4].x - cameraX, walkers[l4].y - cameraY, 0);
                        else
                            g.drawImage(pqImage, (walkers[l4].x - cameraX) - 16, walkers[l4].y - cameraY, 0);
                    }

                if (stage == 6) {
                    g.setClip(bossX - cameraX, bossY - cameraY, 16, 16);
                    if (bubbleTimer % 2 == 0)
                        g.drawImage(pqImage, bossX - cameraX, bossY - cameraY, 0);
                    else
                        g.drawImage(pqImage, (bossX - cameraX) - 16, bossY - cameraY, 0);
                }
            }
            if (!dead) {
                // An attack sprite replaces the player while flag 4, 0, 2, 3, 5 or 6 is set,
                // checked in that order. Flag 1 is not listed, so attack 1 shows the normal player
                // sprite, and flags 0 and 2 share skill2Image.
                if (attackFlags[4] || attackFlags[3] || attackFlags[5] || attackFlags[6] || attackFlags[0] || attackFlags[2]) {
                    if (attackFlags[4]) {
                        g.setClip(playerX - cameraX, playerY - cameraY, 16, 32);
                        g.drawImage(skill4Image, playerX - cameraX, playerY - cameraY, 0);
                    } else
                    if (attackFlags[0]) {
                        g.setClip(playerX - cameraX, (playerY - cameraY) + 8, 32, 16);
                        g.drawImage(skill2Image, playerX - cameraX, (playerY - cameraY) + 8, 0);
                    } else
                    if (attackFlags[2]) {
                        g.setClip(playerX - cameraX, (playerY - cameraY) + 8, 32, 16);
                        g.drawImage(skill2Image, playerX - cameraX, (playerY - cameraY) + 8, 0);
                    } else
                    if (attackFlags[3]) {
                        g.setClip(playerX - cameraX, playerY - cameraY, 16, 32);
                        g.drawImage(skill3Image, playerX - cameraX, playerY - cameraY, 0);
                    } else
                    if (attackFlags[5]) {
                        // Attack 5 alternates two 16 by 16 cells every frame, one 8 px above the
                        // player and one 8 px out on the facing side.
                        if (facing == 0) {
                            if (animTimer % 2 == 0) {
                                g.setClip(playerX - cameraX, (playerY - cameraY) - 8, 16, 16);
                                g.drawImage(skill5Image, (playerX - cameraX) - 16, (playerY - cameraY) - 8, 0);
                            } else {
                                g.setClip((playerX - cameraX) - 8, playerY - cameraY, 16, 16);
                                g.drawImage(skill5Image, (playerX - cameraX) - 8, playerY - cameraY, 0);
                            }
                        } else
                        if (facing == 3) {
                            if (animTimer % 2 == 0) {
                                g.setClip(playerX - cameraX, (playerY - cameraY) - 8, 16, 16);
                                g.drawImage(skill5Image, (playerX - cameraX) - 16, (playerY - cameraY) - 8, 0);
                            } else {
                                g.setClip((playerX - cameraX) + 8, playerY - cameraY, 16, 16);
                                g.drawImage(skill5Image, ((playerX - cameraX) - 32) + 8, playerY - cameraY, 0);
                            }
                        }
                    } else if (attackFlags[6]) {
                        // The attack 6 sprite bobs by fallOffset, which run() keeps at 0 or -8.
                        g.setClip(playerX - cameraX, (playerY - cameraY) + fallOffset, 32, 32);
                        g.drawImage(skill6Image, playerX - cameraX, (playerY - cameraY) + fallOffset, 0);
                    }
                } else if (blinkTimer % 2 == 0) {
                    g.setClip(playerX - cameraX, playerY - cameraY, 16, 32);
                    g.drawImage(playerImage, (playerX - cameraX) - shakeX, (playerY - cameraY) - animFrame * 32, 0);
                }
            } else {
                // Dead: the corpse stays put while the ghost drifts from ghostX, ghostY by
                // fallSpeed across and fallOffset upward.
                g.setClip(deathX - cameraX, deathY - cameraY, 32, 16);
                g.drawImage(shitiImage, deathX - cameraX, deathY - cameraY, 0);
                g.setClip((ghostX + fallSpeed) - cameraX, (ghostY + fallOffset) - cameraY, 16, 32);
                g.drawImage(ylImage, (ghostX + fallSpeed) - cameraX, (ghostY + fallOffset) - cameraY, 0);
            }
            g.setClip(0, 0, viewWidth, 208);
            if (redFlash) {
                g.setColor(255, 0, 0);
                g.fillRect(0, 0, 176, 208);
                g.setColor(0, 0, 0);
                g.fillArc((playerX - cameraX) + 8 + 32, (playerY - cameraY) - 24, 16, 16, 0, 360);
                g.setColor(77, 77, 255);
                for (int i5 = 0; i5 < 10; i5++) {
                    g.drawLine(randomInt(16) + (playerX - cameraX) + 8 + 32, randomInt(16) + (playerY - cameraY) - 24, 8 + (playerX - cameraX) + 8 + 32, 8 + (playerY - cameraY) - 24);
                }
            }
            g.setColor(255, 0, 0);
            // The damage number is drawn at one spot once per walker still alive; with attack 5 or
            // 6 running it is drawn damageCount times, 5 px apart.
            if (damageShown) {
                for (int j5 = 0; j5 < creatureCounts[stage]; j5++)
                    if (attackFlags[5] && !walkers[j5].defeated) {
                        for (int i6 = 0; i6 < damageCount; i6++)
                            g.drawString(String.valueOf(damageValue), damageX - cameraX, (damageY - cameraY) - i6 * 5, 0);

                    } else if (attackFlags[6] && !walkers[j5].defeated) {
                        for (int j6 = 0; j6 < damageCount; j6++)
                            g.drawString(String.valueOf(damageValue), damageX - cameraX, (damageY - cameraY) - j6 * 5, 0);

                    } else if (!walkers[j5].defeated)
                        g.drawString(String.valueOf(damageValue), damageX - cameraX, damageY - cameraY, 0);

            }
            // The gauge marker sits at 38 + gauge on a line from 38 to 138, so gauge 0 to 100 maps
            // onto it, and the green line at 87 is gauge 49, where the drift stops. The strip
            // turns red when gauge is 10 or less, or 90 or more.
            if (gaugeActive) {
                if (gauge > 10 && gauge < 90)
                    g.setColor(255, 175, 77);
                else
                    g.setColor(255, 0, 0);
                g.fillRect(0, 176, 176, 32);
                g.setColor(50, 50, 50);
                for (int j7 = 0; j7 < 4; j7++)
                    g.drawLine(38, 190 + j7, 138, 190 + j7);

                g.setColor(50, 50, 200);
                g.drawString("0", 26, 185, 0);
                g.drawString("100", 140, 185, 0);
                g.setColor(255, 50, 50);
                g.drawLine(38 + gauge, 182, 38 + gauge, 199);
                g.drawLine(39 + gauge, 182, 39 + gauge, 199);
                g.setColor(50, 100, 50);
                g.drawLine(87, 182, 87, 199);
            } else {
                // HUD: a four-layer energy bar and a health column. Each layer starts 18 px
                // further right and all end at 10 + energy * 9, so energy 5 fills 10 to 55 with
                // darker bands from 28 and from 46. Full energy, 10, fills 90 px of the 91 px box.
                g.setColor(255, 255, 255);
                g.fillRect(10, 185, 91, 15);
                if (energy > 0 && energy <= 10) {
                    g.setColor(255, 90, 0);
                    g.fillRect(10, 185, energy * 9, 15);
                }
                if (energy >= 2 && energy <= 10) {
                    g.setColor(225, 60, 2);
                    g.fillRect(28, 185, energy * 9 - 18, 15);
                }
                if (energy >= 4 && energy <= 10) {
                    g.setColor(195, 30, 40);
                    g.fillRect(46, 185, energy * 9 - 36, 15);
                }
                if (energy >= 6 && energy <= 10) {
                    g.setColor(165, 0, 0);
                    g.fillRect(64, 185, energy * 9 - 54, 15);
                }
                g.setColor(0, 0, 0);
                g.fillRect(139, 177, 30, 30);
                g.setColor(255, 0, 0);
                // Health fills upward from y 207 in 6 px steps; 5 points fill all 30 px of the
                // box.
                g.fillRect(139, 207 - 6 * health, 30, 6 * health);
                g.drawImage(uiImage, 0, 176, 0);
                g.drawImage(ui1Image, 10, 185, 0);
            }
            // The skill menu covers the play area: six skill icons in the right column, six slots
            // alternating between two left columns, and four buttons along the bottom.
            if (inMenu) {
                g.setColor(255, 255, 0);
                g.fillRect(0, 0, viewWidth, 208);
                for (int k7 = 0; k7 < 6; k7++) {
                    g.setColor(200, 150, 0);
                    g.fillRect(130, 8 + k7 * 30, 24, 24);
                    g.drawImage(jntbImages[k7], 131, 9 + k7 * 30, 0);
                    g.setColor(0, 0, 0);
                    if (k7 % 2 == 0)
                        g.fillRect(30, 8 + k7 * 30, 24, 24);
                    else
                        g.fillRect(80, 8 + k7 * 30, 24, 24);
                }

                g.setColor(0, 0, 0);
                g.drawLine(0, 184, viewWidth, 184);
                for (int l7 = 0; l7 < 4; l7++) {
                    g.drawRect(10 + l7 * 40, 186, 30, 20);
                    g.drawImage(cdpicImages[l7], 10 + l7 * 40, 186, 0);
                }

                // Red cursor: a bottom button in state 0, a list icon in state 1, or a slot in
                // state 2, with even slots at x 30 and odd slots at x 80.
                g.setColor(255, 0, 0);
                if (menuState == 0)
                    g.drawRect(10 + menuCursor * 40, 186, 30, 20);
                else
                if (menuState == 1)
                    g.drawRect(130, 8 + menuCursor * 30, 24, 24);
                else
                if (menuState == 2) {
                    if (menuCursor % 2 == 0)
                        g.drawRect(30, 8 + menuCursor * 30, 24, 24);
                    else
                        g.drawRect(80, 8 + menuCursor * 30, 24, 24);
                }
                // Slots show the picks being edited until the set is locked, then the locked set.
                if (!skillsSet) {
                    for (int i8 = 0; i8 < 6; i8++)
                        if (skillSlots[i8] != 6) {
                            if (i8 % 2 == 0)
                                g.drawImage(jntbImages[skillSlots[i8]], 31, 9 + i8 * 30, 0);
                            else
                                g.drawImage(jntbImages[skillSlots[i8]], 81, 9 + i8 * 30, 0);
                        }

                }
                if (skillsSet) {
                    for (int j8 = 0; j8 < 6; j8++)
                        if (lockedSkills[j8] != 6) {
                            if (j8 % 2 == 0)
                                g.drawImage(jntbImages[lockedSkills[j8]], 31, 9 + j8 * 30, 0);
                            else
                                g.drawImage(jntbImages[lockedSkills[j8]], 81, 9 + j8 * 30, 0);
                        }

                    // Five diagonal chains of skillCount marks each, 6 px apart; they shrink one
                    // step per frame as skillCount counts down during an unlock.
                    if (skillBarOpen) {
                        for (int k8 = 0; k8 < skillCount; k8++) {
                            g.setClip(54 + k8 * 6, 20 + k8 * 6, 12, 12);
                            g.drawImage(slImage, 54 + k8 * 6, 20 + k8 * 6, 0);
                        }

                        for (int l8 = 0; l8 < skillCount; l8++) {
                            g.setClip(54 + l8 * 6, 80 + l8 * 6, 12, 12);
                            g.drawImage(slImage, 54 + l8 * 6, 80 + l8 * 6, 0);
                        }

                        for (int i9 = 0; i9 < skillCount; i9++) {
                            g.setClip(54 + i9 * 6, 140 + i9 * 6, 12, 12);
                            g.drawImage(slImage, 54 + i9 * 6, 140 + i9 * 6, 0);
                        }

                        for (int j9 = 0; j9 < skillCount; j9++) {
                            g.setClip(68 - j9 * 6, 50 + j9 * 6, 12, 12);
                            g.drawImage(slImage, (68 - j9 * 6) - 12, 50 + j9 * 6, 0);
                        }

                        for (int k9 = 0; k9 < skillCount; k9++) {
                            g.setClip(68 - k9 * 6, 110 + k9 * 6, 12, 12);
                            g.drawImage(slImage, (68 - k9 * 6) - 12, 110 + k9 * 6, 0);
                        }

                    }
                }
                // Description page: covers the left area and shows the text for the skill under
                // the cursor, rows 0 to 5 matching skill numbers.
                if (menuState == 3) {
                    g.setClip(0, 0, 176, 208);
                    g.setColor(255, 255, 0);
                    g.fillRect(0, 0, 120, 182);
                    g.setColor(255, 0, 0);
                    g.drawRect(130, 8 + menuCursor * 30, 24, 24);
                    g.setColor(0, 0, 0);
                    if (menuCursor == 0) {
                        g.drawString("\u51b2\u523a\uff1a", 10, 10, 0);
                        g.drawString("\u8f85\u52a9\u6280\u80fd\uff0c\u6b64\u6280\u80fd", 30, 30, 0);
                        g.drawString("\u53ef\u4ee5\u5c06\u602a\u7269\u51fb\u6655\u4e24", 30, 50, 0);
                        g.drawString("\u79d2\uff0c\u65f6\u95f4\u4e0d\u7d2f\u52a0\u3002", 30, 70, 0);
                    } else
                    if (menuCursor == 1) {
                        g.drawString("\u65cb\u98ce\u817f\uff1a", 10, 10, 0);
                        g.drawString("\u8f85\u52a9\u6280\u80fd\uff0c\u6b64\u6280\u80fd", 30, 30, 0);
                        g.drawString("\u53ef\u4ee5\u5c06\u602a\u7269\u6253\u5012\u4e24", 30, 50, 0);
                        g.drawString("\u79d2\uff0c\u65f6\u95f4\u4e0d\u7d2f\u52a0\u3002", 30, 70, 0);
                    } else
                    if (menuCursor == 2) {
                        g.drawString("\u5927\u529b\u58eb\uff1a", 10, 10, 0);
                        g.drawString("\u8f85\u52a9\u6280\u80fd\uff0c\u602a\u7269\u5fc5", 30, 30, 0);
                        g.drawString("\u987b\u5904\u4e8e\u5012\u5730\u72b6\u6001\u624d", 30, 50, 0);
                        g.drawString("\u80fd\u89e6\u53d1\u6548\u679c\uff0c\u89e6\u53d1", 30, 70, 0);
                        g.drawString("\u540e\u602a\u7269\u5012\u5730\u4e24\u79d2\u3002", 30, 90, 0);
                    } else
                    if (menuCursor == 3) {
                        g.drawString("\u9f99\u5377\u98ce\uff1a", 10, 10, 0);
                        g.drawString("\u4e3b\u89d2\u53d8\u6210\u9f99\u5377\u98ce\u5c06", 30, 30, 0);
                        g.drawString("\u602a\u7269\u5377\u5411\u7a7a\u4e2d\u3002", 30, 50, 0);
                    } else
                    if (menuCursor == 4) {
                        g.drawString("\u6376\u51fb\uff1a", 10, 10, 0);
                        g.drawString("\u4e3b\u89d2\u53d8\u6210\u9524\u5b50\u653b\u51fb", 30, 30, 0);
                        g.drawString("\u602a\u7269\u3002", 30, 50, 0);
                    } else
                    if (menuCursor == 5) {
                        g.drawString("\u5343\u65a4\u538b\u9876\uff1a", 10, 10, 0);
                        g.drawString("\u602a\u7269\u5fc5\u987b\u5012\u5730\u72b6\u6001", 30, 30, 0);
                        g.drawString("\uff0c\u4e3b\u89d2\u53d8\u6210\u94c1\u7403\u653b", 30, 50, 0);
                        g.drawString("\u51fb\u602a\u7269\u3002", 30, 70, 0);
                    }
                }
            } else
            if (inPortal) {
                // Portal dialog: a 120 by 80 box from 27, 47 with the life and coin counts and two
                // choices whose cursor moves 39 px between them.
                g.setFont(textFont);
                g.setColor(255, 175, 77);
                g.fillRect(viewWidth / 2 - 60 - 1, viewHeight / 2 - 40 - 1, 120, 80);
                g.setColor(0, 0, 0);
                g.drawString("\u751f\u547d", viewWidth / 2 - 60 + 10, viewHeight / 2 - 40 + 5, 0);
                g.drawString("\u7075\u9b42\u788e\u7247", viewWidth / 2 - 60 + 10, viewHeight / 2 - 40 + 25, 0);
                g.drawString("x", viewWidth / 2 - 60 + 70, viewHeight / 2 - 40 + 7, 0);
                g.drawString("x", viewWidth / 2 - 60 + 70, viewHeight / 2 - 40 + 27, 0);
                g.drawString(String.valueOf(lives), viewWidth / 2 - 60 + 95, viewHeight / 2 - 40 + 7, 0);
                g.drawString(String.valueOf(coins), viewWidth / 2 - 60 + 95, viewHeight / 2 - 40 + 27, 0);
                g.drawString("\u5151\u6362", viewWidth / 2 - 60 + 15, viewHeight / 2 - 40 + 60, 0);
                g.drawString("\u4e0b\u4e00\u5173", viewWidth / 2 - 60 + 50, viewHeight / 2 - 40 + 60, 0);
                g.setColor(255, 0, 0);
                g.drawRect((viewWidth / 2 - 60 + 8) + menuCursor * 39, viewHeight / 2 - 40 + 58, 40, 16);
                // The border uses 9 by 9 pieces of backgroundTile picked by shifting it 9 px per
                // piece: 0 top left, 9 bottom right, 18 bottom left, 27 top right, 36 top and
                // bottom edges, 45 side edges.
                g.setClip(viewWidth / 2 - 60 - 4, viewHeight / 2 - 40 - 4, 9, 9);
                g.drawImage(backgroundTile, viewWidth / 2 - 60 - 4, viewHeight / 2 - 40 - 4, 0);
                g.setClip((viewWidth / 2 - 60 - 5) + 118, viewHeight / 2 - 40 - 4, 9, 9);
                g.drawImage(backgroundTile, ((viewWidth / 2 - 60 - 5) + 118) - 27, viewHeight / 2 - 40 - 4, 0);
                g.setClip(viewWidth / 2 - 60 - 4, (viewHeight / 2 - 40 - 7) + 80, 9, 9);
                g.drawImage(backgroundTile, (viewWidth / 2 - 60 - 4) - 18, (viewHeight / 2 - 40 - 7) + 80, 0);
                g.setClip((viewWidth / 2 - 60 - 5) + 118, (viewHeight / 2 - 40 - 7) + 80, 9, 9);
                g.drawImage(backgroundTile, ((viewWidth / 2 - 60 - 5) + 118) - 9, (viewHeight / 2 - 40 - 7) + 80, 0);
                for (int l9 = 0; l9 < 13; l9++) {
                    g.setClip((viewWidth / 2 - 60 + 5) + l9 * 9, viewHeight / 2 - 40 - 4, 9, 9);
                    g.drawImage(backgroundTile, ((viewWidth / 2 - 60 + 5) + l9 * 9) - 36, viewHeight / 2 - 40 - 4, 0);
                    g.setClip((viewWidth / 2 - 60 + 5) + l9 * 9, (viewHeight / 2 - 40 - 1) + 80, 9, 9);
                    g.drawImage(backgroundTile, ((viewWidth / 2 - 60 + 5) + l9 * 9) - 36, (viewHeight / 2 - 40 - 1) + 80, 0);
                }

                for (int i10 = 0; i10 < 8; i10++) {
                    g.setClip(viewWidth / 2 - 60 - 4, (viewHeight / 2 - 40 + 3) + i10 * 9, 9, 9);
                    g.drawImage(backgroundTile, (viewWidth / 2 - 60 - 4) - 45, (viewHeight / 2 - 40 + 3) + i10 * 9, 0);
                    g.setClip((viewWidth / 2 - 60 + 1) + 118, (viewHeight / 2 - 40 + 3) + i10 * 9, 9, 9);
                    g.drawImage(backgroundTile, ((viewWidth / 2 - 60 + 1) + 118) - 45, (viewHeight / 2 - 40 + 3) + i10 * 9, 0);
                }

            } else {
                // Top HUD when no menu is open: a life icon cut from playerImage, the life count,
                // the score, and a combo icon while a chain is live.
                g.setClip(10, 10, 15, 16);
                g.drawImage(playerImage, -7, -34, 0);
                g.setClip(0, 0, viewWidth, 208);
                g.setColor(255, 255, 0);
                g.drawString("\u00d7", 30, 12, 0);
                g.drawString(String.valueOf(lives), 40, 12, 0);
                g.drawString(String.valueOf(score), 150, 12, 0);
                // The combo icon shows only while hitTimer counts, within 11 frames of the last
                // hit, and its frame is comboStep - 1.
                if (comboStep > 0 && !stunned && hitTimer != 0) {
                    g.setClip(10, 30, 16, 16);
                    g.drawImage(szImage, 10 - (comboStep * 16 - 16), 30, 0);
                }
                g.setClip(0, 0, 176, 208);
                // Boss bar: bossHp pixels of red inside an outline 51 + 10 * lastStage wide, one
                // more than full hp, so a full bar fills it.
                if (stage == 6) {
                    g.setColor(255, 0, 0);
                    g.fillRect(55, 5, bossHp, 4);
                    g.setColor(50, 50, 50);
                    if (lastStage == 0)
                        g.drawRect(54, 4, 51, 5);
                    else
                    if (lastStage == 1)
                        g.drawRect(54, 4, 61, 5);
                    else
                    if (lastStage == 2)
                        g.drawRect(54, 4, 71, 5);
                    else
                    if (lastStage == 3)
                        g.drawRect(54, 4, 81, 5);
                    else
                    if (lastStage == 4)
                        g.drawRect(54, 4, 91, 5);
                    else
                    if (lastStage == 5)
                        g.drawRect(54, 4, 101, 5);
                }
            }
            // Messages wrap every 14 characters.
            if (message != null)
                drawTextBox(g, message, 14);
            if (!unpaused) {
                g.setFont(pauseFont);
                g.setColor(0, 255, 0);
                g.drawString("\u6682\u505c", viewWidth / 2, 88, Graphics.HCENTER | Graphics.TOP);
            }
            if (lives == 0) {
                g.setColor(0, 0, 0);
                g.fillRect(0, 0, 176, 208);
            }
            // Pause menu: a 66 by 66 box with four 16 px rows and the same 9 px border pieces as
            // the portal dialog, seven per edge.
            if (pauseMenuOpen) {
                g.setColor(255, 175, 77);
                g.fillRect(viewWidth / 2 - 30 - 1, viewHeight / 2 - 24 - 1, 66, 66);
                g.setColor(0, 0, 0);
                g.drawRect(viewWidth / 2 - 30, viewHeight / 2 - 24 + 16 * menuCursor, 62, 16);
                g.setFont(menuFont);
                g.drawString("\u4fdd\u5b58\u6e38\u620f", viewWidth / 2, viewHeight / 2 - 24 + 1, Graphics.HCENTER | Graphics.TOP);
                g.drawString("\u5e2e\u52a9 ", viewWidth / 2, viewHeight / 2 - 24 + 1 + 16, Graphics.HCENTER | Graphics.TOP);
                g.drawString("\u5173\u4e8e ", viewWidth / 2, viewHeight / 2 - 24 + 1 + 32, Graphics.HCENTER | Graphics.TOP);
                g.drawString("\u9000\u51fa\u6e38\u620f", viewWidth / 2, viewHeight / 2 - 24 + 1 + 48, Graphics.HCENTER | Graphics.TOP);
                g.setClip(viewWidth / 2 - 30 - 4, viewHeight / 2 - 24 - 4, 9, 9);
                g.drawImage(backgroundTile, viewWidth / 2 - 30 - 4, viewHeight / 2 - 24 - 4, 0);
                g.setClip((viewWidth / 2 - 30 - 5) + 64, viewHeight / 2 - 24 - 4, 9, 9);
                g.drawImage(backgroundTile, ((viewWidth / 2 - 30 - 5) + 64) - 27, viewHeight / 2 - 24 - 4, 0);
                g.setClip(viewWidth / 2 - 30 - 4, (viewHeight / 2 - 24 - 7) + 66, 9, 9);
                g.drawImage(backgroundTile, (viewWidth / 2 - 30 - 4) - 18, (viewHeight / 2 - 24 - 7) + 66, 0);
                g.setClip((viewWidth / 2 - 30 - 5) + 64, (viewHeight / 2 - 24 - 7) + 66, 9, 9);
                g.drawImage(backgroundTile, ((viewWidth / 2 - 30 - 5) + 64) - 9, (viewHeight / 2 - 24 - 7) + 66, 0);
                for (int j10 = 0; j10 < 7; j10++) {
                    g.setClip((viewWidth / 2 - 30 + 5) + j10 * 9, viewHeight / 2 - 24 - 4, 9, 9);
                    g.drawImage(backgroundTile, ((viewWidth / 2 - 30 + 5) + j10 * 9) - 36, viewHeight / 2 - 24 - 4, 0);
                    g.setClip((viewWidth / 2 - 30 + 5) + j10 * 9, (viewHeight / 2 - 24 - 1) + 66, 9, 9);
                    g.drawImage(backgroundTile, ((viewWidth / 2 - 30 + 5) + j10 * 9) - 36, (viewHeight / 2 - 24 - 1) + 66, 0);
                    g.setClip(viewWidth / 2 - 30 - 4, (viewHeight / 2 - 24 + 3) + j10 * 9, 9, 9);
                    g.drawImage(backgroundTile, (viewWidth / 2 - 30 - 4) - 45, (viewHeight / 2 - 24 + 3) + j10 * 9, 0);
                    g.setClip((viewWidth / 2 - 30 + 1) + 64, (viewHeight / 2 - 24 + 3) + j10 * 9, 9, 9);
                    g.drawImage(backgroundTile, ((viewWidth / 2 - 30 + 1) + 64) - 45, (viewHeight / 2 - 24 + 3) + j10 * 9, 0);
                }

                g.setClip(0, 0, 176, 208);
            }
        } else {
            // While leaving, only this wait text is drawn.
            g.setColor(255, 255, 255);
            g.drawString("\u8bf7\u7b49\u5f85", viewWidth / 2, viewHeight / 2, Graphics.HCENTER | Graphics.TOP);
        }
        // The loading overlay covers everything, with the frame count shown under the label.
        if (levelStart || stageStart) {
            g.setColor(0, 0, 0);
            g.fillRect(0, 0, 176, 208);
            g.setColor(255, 255, 255);
            g.drawString("\u8f7d\u5165\u4e2d...", viewWidth / 2, viewHeight / 2, Graphics.HCENTER | Graphics.TOP);
            g.drawString(String.valueOf(loadingTimer), viewWidth / 2, viewHeight / 2 + 20, Graphics.HCENTER | Graphics.TOP);
        }
        // Requests garbage collection after every frame.
        System.gc();
    }

    /**
     * Moves the boss 4 px per frame in bossMoveDir and rerolls a direction from 0 to 3 whenever
     * the moving coordinate lands on a grid line: multiples of 48 for x, 32 for y. Bounds are x 0
     * to 144 and y 32 to 128. From x 64 moving left the boss stops at 48 and rerolls; every
     * clamped edge is itself a grid line, so the boss rerolls there each frame until it picks a
     * way out.
     */
    public void wanderBoss() {
        if (bossMoveDir == 0) {
            if (bossX > 0)
                bossX -= 4;
            else
                bossX = 0;
            if (bossX % 48 == 0)
                bossMoveDir = randomInt(4) - 1;
        } else
        if (bossMoveDir == 3) {
            if (bossX < viewWidth - 32)
                bossX += 4;
            else
                bossX = viewWidth - 32;
            if (bossX % 48 == 0)
                bossMoveDir = randomInt(4) - 1;
        } else
        if (bossMoveDir == 1) {
            if (bossY > 32)
                bossY -= 4;
            else
                bossY = 32;
            if (bossY % 32 == 0)
                bossMoveDir = randomInt(4) - 1;
        } else
        if (bossMoveDir == 2) {
            if (bossY < viewHeight - 48)
                bossY += 4;
            else
                bossY = viewHeight - 48;
            if (bossY % 32 == 0)
                bossMoveDir = randomInt(4) - 1;
        }
    }

    /**
     * Floor charge: pins the boss to y 128 and moves it 16 px per frame, 1 leftward and 2
     * rightward. At a wall it rerolls 1 or 2, so it either reverses or waits there another frame.
     * Contact is tested with the player's right edge (moving left) or left edge (moving right)
     * against bossX to bossX + 16; a hit costs one health, grants invincibility and ends every
     * attack and hit state.
     */
    public void chaseBoss() {
        bossY = viewHeight - 48;
        if (bossMoveDir == 1) {
            if (bossX > 0)
                bossX -= 16;
            else {
                bossX = 0;
                bossMoveDir = randomInt(2);
            }
            if (playerX + 16 >= bossX && playerX + 16 <= bossX + 16 && playerY >= bossY && playerY <= bossY + 16 && !invincible) {
                if (health > 0)
                    health--;
                invincible = true;
                for (int i = 0; i < 7; i++)
                    attackFlags[i] = false;

                animTimer = 0;
                bubbleTimer = 0;
                slamming = false;
                spinning = false;
                fallSpeed = 0;
                fallOffset = 0;
                return;
            }
        } else
        if (bossMoveDir == 2) {
            if (bossX < viewWidth - 32)
                bossX += 16;
            else {
                bossX = viewWidth - 32;
                bossMoveDir = randomInt(2);
            }
            if (playerX <= bossX + 16 && playerX >= bossX && playerY >= bossY && playerY <= bossY + 16 && !invincible) {
                if (health > 0)
                    health--;
                invincible = true;
                for (int j = 0; j < 7; j++)
                    attackFlags[j] = false;

                animTimer = 0;
                bubbleTimer = 0;
                slamming = false;
                spinning = false;
                fallSpeed = 0;
                fallOffset = 0;
                return;
            }
        }
    }

    /**
     * Game loop. Each pass, when unpaused, runs either the death branch or the live branch
     * (gravity and tile checks, one movement step, the active attack, timers and pickups), then
     * updates walkers, platforms and shooters, checks for death, runs the boss in stage 6,
     * repaints and sleeps 100 ms. Every frame-count limit in this class is therefore in steps of
     * about a tenth of a second.
     */
    public void run() {
        synchronized (gameThread) {
            while (running) {
                try {
                    if (unpaused) {
                        if (dead) {
                            // The death animation waits while a loading overlay is up.
                            if (!levelStart && !stageStart)
                                updateDeath();
                            // Once the ghost has risen past 64 px the death resolves: with more
                            // than one life, one is spent and the player respawns in the same
                            // stage; the last life ends the session.
                            if (fallOffset < -64) {
                                if (lives > 1) {
                                    lives--;
                                    changeStage(stage);
                                } else {
                                    // Game over follows the same order as quitting from the pause
                                    // menu: set leaving, stop the loop, release images, then hand
                                    // the display to the menu canvas.
                                    lives--;
                                    leaving = true;
                                    clearImages();
                                    if (gameThread != null) {
                                        running = false;
                                        gameThread = null;
                                    }
                                    main.menuCanvas.firstRun = true;
                                    main.menuCanvas.loadImages();
                                    main.menuCanvas.startTimer();
                                    main.menuCanvas.menuIndex = 0;
                                    main.show(main.menuCanvas);
                                    main.menuCanvas.inputEnabled = true;
                                    main.menuCanvas.ready = false;
                                    main.menuCanvas.menuActive = true;
                                }
                            }
                        } else {
                            // Free fall applies while not jumping, climbing, on a platform or in the
                            // portal. The player drops 4 px per frame and checks the tile under
                            // the feet. groundY stays at the last resting height, so landing after
                            // a fall of 64 px (4 tiles) or more kills.
                            if (!jumping && !onLadder && !onPlatform && !inPortal) {
                                falling = true;
                                playerY += 4;
                                // Scroll down 4 px while the player is 64 px or more below the
                                // view top, up to (33 - 11) * 16 = 352 on a 33-tile map.
                                if (cameraY < (mapHeights[stage] - viewHeight / 16) * 16 && playerY - cameraY >= 64)
                                    cameraY += 4;
                                for (int i = 0; i < monsterCounts[stage]; i++) {
                                    if (playerX < enemies[i].column * 16 - 8 || playerX > enemies[i].column * 16 + 8 || playerY / 16 + 2 != enemies[i].row)
                                        continue;
                                    // Tile kinds under the feet: 0 and 8 kill, 1 starts the gauge,
                                    // and every other kind, ladders included, is ground to land
                                    // on.
                                    switch (enemies[i].kind) {
                                        case 0:
                                            if (!dead) {
                                                deathX = playerX;
                                                deathY = playerY + 16;
                                                ghostX = playerX;
                                                ghostY = playerY + 16;
                                            }
                                            dead = true;
                                            break;

                                        case 1:
                                            // A fall of 8 px or more onto a kind 1 tile sets
                                            // recovering, which skips the gauge and lets the
                                            // player keep falling.
                                            if (playerY - groundY >= 8)
                                                recovering = true;
                                            if (!recovering) {
                                                walking = false;
                                                if (!gaugeActive) {
                                                    // The gauge starts one step off centre toward the
                                                    // facing side, 48 for left and 51 for right, so the
                                                    // drift runs that way: from 51 it reaches 99 after
                                                    // 16 frames without input.
                                                    if (facing == 0)
                                                        gauge = 48;
                                                    else
                                                        gauge = 51;
                                                }
                                                gaugeActive = true;
                                                if (playerY - groundY >= 64) {
                                                    if (!dead) {
                                                        deathX = playerX;
                                                        deathY = playerY + 16;
                                                        ghostX = playerX;
                                                        ghostY = playerY + 16;
                                                    }
                                                    dead = true;
                                                }
                                                falling = false;
                                                playerY = enemies[i].row * 16 - 32;
                                                // Only low on the map does landing move the camera,
                                                // to 96 px above the player.
                                                if (playerY >= 448)
                                                    cameraY = playerY - 96;
                                            }
                                            break;

                                        case 8:
                                            if (!dead) {
                                                deathX = playerX;
                                                deathY = playerY + 16;
                                                ghostX = playerX;
                                                ghostY = playerY + 16;
                                            }
                                            dead = true;
                                            break;

                                        default:
                                            // Landing within 8 px of the tile's centre ends an
                                            // active gauge.
                                            if (facing == 3 && playerX > enemies[i].column * 16 - 8 && playerX < enemies[i].column * 16 + 8)
                                                gaugeActive = false;
                                            else
                                            if (facing == 0 && playerX > enemies[i].column * 16 - 8 && playerX < enemies[i].column * 16 + 8)
                                                gaugeActive = false;
                                            if (playerY - groundY >= 64) {
                                                if (!dead) {
                                                    deathX = playerX;
                                                    deathY = playerY + 16;
                                                    ghostX = playerX;
                                                    ghostY = playerY + 16;
                                                }
                                                dead = true;
                                            }
                                            falling = false;
                                            playerY = enemies[i].row * 16 - 32;
                                            if (playerY >= 448)
                                                cameraY = playerY - 96;
                                            recovering = false;
                                            break;
                                    }
                                }

                            }
                            if (!falling)
                                groundY = playerY;
                            // At most one movement handler runs per frame, and none during the
                            // slam attack.
                            if (walking && !onLadder && !attackFlags[4] && !jumping)
                                walkStep();
                            else
                            if (jumping && !onLadder && !attackFlags[4] && !walking)
                                updateJump();
                            else
                            if (onLadder && climbing && !attackFlags[4] && !walking)
                                updateClimb();
                            // Finisher: after 16 frames it clears the scratch fields paint filled
                            // and restarts the combo.
                            if (stunned) {
                                if (stage == 6)
                                    bossVisible = false;
                                flashTimer++;
                                if (flashTimer > 15) {
                                    stunned = false;
                                    fallSpeed = 0;
                                    fallOffset = 0;
                                    comboStep = 0;
                                    flashTimer = 0;
                                    if (stage == 6)
                                        bossVisible = true;
                                }
                            }
                            // Attack 0, the plain dash: 6 frames of 8 px in the facing direction,
                            // 48 px in all. Each walker it overlaps is held with bodyHeight 0 in
                            // the bubbleAlt state, but hitCooldown lets only the first contact of
                            // the dash deal 3. A boss hit stops every boss pattern and hides the
                            // boss until bubbleAlt times out.
                            if (attackFlags[0]) {
                                if (!dead) {
                                    animTimer++;
                                    if (animTimer > 5) {
                                        animTimer = 0;
                                        attackFlags[0] = false;
                                        hitCooldown = false;
                                    }
                                    if (facing == 0) {
                                        if (playerX <= 0)
                                            playerX = 0;
                                        else
                                            playerX -= 8;
                                        // The dash scroll margin is 64 px, wider than walking's
                                        // 48.
                                        if (cameraX > 0 && playerX - cameraX <= 64)
                                            cameraX -= 8;
                                        for (int i1 = 0; i1 < creatureCounts[stage]; i1++) {
                                            if (collides(playerX, playerY, 16, 32, walkers[i1].x, walkers[i1].y, 16, 16) && !spinning && !walkers[i1].defeated) {
                                                if (bubbleOn) {
                                                    bubbleTimer = 0;
                                                    bubbleOn = false;
                                                }
                                                if (!hitCooldown) {
                                                    showDamage(3, walkers[i1].x, walkers[i1].y - 16);
                                                    walkers[i1].hp -= damageValue;
                                                    hitCooldown = true;
                                                }
                                                bubbleAlt = true;
                                                hitFlag = true;
                                                walkers[i1].bodyHeight = 0;
                                                walkers[i1].dir = 0;
                                                walkers[i1].wasHit = true;
                                            }
                                        }

                                    }
                                    if (facing == 3) {
                                        if (playerX >= cameraX + viewWidth - 16)
                                            playerX = cameraX + viewWidth - 16;
                                        else
                                            playerX += 8;
                                        if (cameraX < (mapWidths[stage] - viewWidth / 16) * 16 && playerX - cameraX > 64)
                                            cameraX += 8;
                                        for (int j1 = 0; j1 < creatureCounts[stage]; j1++) {
                                            if (collides(playerX, playerY, 16, 32, walkers[j1].x, walkers[j1].y, 16, 16) && !spinning && !walkers[j1].defeated) {
                                                if (bubbleOn) {
                                                    bubbleTimer = 0;
                                                    bubbleOn = false;
                                                }
                                                if (!hitCooldown) {
                                                    showDamage(3, walkers[j1].x, walkers[j1].y - 16);
                                                    walkers[j1].hp -= damageValue;
                                                    hitCooldown = true;
                                                }
                                                bubbleAlt = true;
                                                hitFlag = true;
                                                walkers[j1].bodyHeight = 0;
                                                walkers[j1].dir = 0;
                                                walkers[j1].wasHit = true;
                                            }
                                        }

                                    }
                                    // On a boss hit every boss pattern is stopped, all flames
                                    // return to idle at y -16, and the boss is hidden.
                                    if (stage == 6 && collides(bossX, bossY, 32, 32, playerX, playerY, 16, 16) && !spinning) {
                                        if (bubbleOn) {
                                            bubbleTimer = 0;
                                            bubbleOn = false;
                                        }
                                        if (!hitCooldown) {
                                            showDamage(3, bossX, bossY - 16);
                                            bossHp -= damageValue;
                                            hitCooldown = true;
                                        }
                                        bossTimer = 0;
                                        bossTimerSet = false;
                                        bossLaser = false;
                                        sweepX = 0;
                                        bossSpread = false;
                                        spikesActive = false;
                                        for (int k1 = 0; k1 < 5; k1++) {
                                            spikeX1s[k1] = 0;
                                            spikeY1s[k1] = -16;
                                            spikeX2s[k1] = 0;
                                            spikeY2s[k1] = -16;
                                        }

                                        bossVisible = false;
                                        bubbleAlt = true;
                                        hitFlag = true;
                                        pulseTimer = 0;
                                        bossWaiting = false;
                                        bossCharging = false;
                                    }
                                }
                            } else
                            if (attackFlags[4]) {
                                // Attack 4, the slam: 12 frames of shaking 4 px each way, net
                                // zero. A walker touched while not in bubbleAlt is held and the
                                // slam lift starts; the boss is caught by a taller box reaching 32
                                // px above the player, unless it is winding up a charge or
                                // healing.
                                animTimer++;
                                if (animTimer % 2 == 1)
                                    playerX += 4;
                                else
                                    playerX -= 4;
                                if (animTimer > 11) {
                                    attackFlags[4] = false;
                                    animTimer = 0;
                                }
                                for (int l1 = 0; l1 < creatureCounts[stage]; l1++)
                                    if (collides(playerX, playerY, 16, 32, walkers[l1].x, walkers[l1].y, 16, 16) && !bubbleAlt && !spinning && !walkers[l1].defeated) {
                                        if (bubbleOn) {
                                            bubbleTimer = 0;
                                            bubbleOn = false;
                                        }
                                        slamming = true;
                                        hitFlag = true;
                                        walkers[l1].bodyHeight = 0;
                                        walkers[l1].dir = 0;
                                        walkers[l1].wasHit = true;
                                    }

                                if (stage == 6 && collides(bossX, bossY, 36, 36, playerX, playerY - 32, 16, 64) && !bubbleAlt && !spinning && !bossWaiting && !bossCharging) {
                                    if (bubbleOn) {
                                        bubbleTimer = 0;
                                        bubbleOn = false;
                                    }
                                    bossTimer = 0;
                                    bossTimerSet = false;
                                    bossLaser = false;
                                    sweepX = 0;
                                    bossSpread = false;
                                    spikesActive = false;
                                    for (int i2 = 0; i2 < 5; i2++) {
                                        spikeX1s[i2] = 0;
                                        spikeY1s[i2] = -16;
                                        spikeX2s[i2] = 0;
                                        spikeY2s[i2] = -16;
                                    }

                                    bossVisible = false;
                                    slamming = true;
                                    pulseTimer = 0;
                                    bossWaiting = false;
                                    bossCharging = false;
                                }
                            } else
                            if (attackFlags[1]) {
                                // Attack 1: the same 6-frame dash, but a struck walker enters the
                                // bubbleOn state with the bubble over it, replacing bubbleAlt and
                                // restoring bodyHeight 16 first.
                                if (!dead) {
                                    animTimer++;
                                    if (animTimer > 5) {
                                        animTimer = 0;
                                        attackFlags[1] = false;
                                        hitCooldown = false;
                                    }
                                    if (facing == 0) {
                                        if (playerX <= 0)
                                            playerX = 0;
                                        else
                                            playerX -= 8;
                                        if (cameraX > 0 && playerX - cameraX <= 64)
                                            cameraX -= 8;
                                        for (int j2 = 0; j2 < creatureCounts[stage]; j2++) {
                                            if (collides(playerX, playerY, 16, 32, walkers[j2].x, walkers[j2].y, 16, 16) && !spinning && !walkers[j2].defeated) {
                                                if (bubbleAlt) {
                                                    bubbleTimer = 0;
                                                    bubbleAlt = false;
                                                    walkers[j2].bodyHeight = 16;
                                                }
                                                bubbleOn = true;
                                                hitFlag = true;
                                                walkers[j2].wasHit = true;
                                                bubbleX = walkers[j2].x;
                                                bubbleY = walkers[j2].y;
                                                if (!hitCooldown) {
                                                    showDamage(3, walkers[j2].x, walkers[j2].y - 16);
                                                    walkers[j2].hp -= damageValue;
                                                    hitCooldown = true;
                                                }
                                            }
                                        }

                                    }
                                    if (facing == 3) {
                                        if (playerX >= cameraX + viewWidth - 16)
                                            playerX = cameraX + viewWidth - 16;
                                        else
                                            playerX += 8;
                                        if (cameraX < (mapWidths[stage] - viewWidth / 16) * 16 && playerX - cameraX > 64)
                                            cameraX += 8;
                                        for (int k2 = 0; k2 < creatureCounts[stage]; k2++) {
                                            if (collides(playerX, playerY, 16, 32, walkers[k2].x, walkers[k2].y, 16, 16) && !spinning && !walkers[k2].defeated) {
                                                if (bubbleAlt) {
                                                    bubbleTimer = 0;
                                                    bubbleAlt = false;
                                                    walkers[k2].bodyHeight = 16;
                                                }
                                                bubbleOn = true;
                                                hitFlag = true;
                                                walkers[k2].wasHit = true;
                                                bubbleX = walkers[k2].x;
                                                bubbleY = walkers[k2].y;
                                                if (!hitCooldown) {
                                                    showDamage(3, walkers[k2].x, walkers[k2].y - 16);
                                                    walkers[k2].hp -= damageValue;
                                                    hitCooldown = true;
                                                }
                                            }
                                        }

                                    }
                                    if (stage == 6 && collides(bossX, bossY, 32, 32, playerX, playerY, 16, 24) && !bubbleAlt && !spinning) {
                                        if (bubbleAlt) {
                                            bubbleTimer = 0;
                                            bubbleAlt = false;
                                        }
                                        if (!hitCooldown) {
                                            showDamage(3, bossX, bossY - 16);
                                            bossHp -= damageValue;
                                            hitCooldown = true;
                                        }
                                        bubbleX = bossX + 8;
                                        bubbleY = bossY;
                                        bossTimer = 0;
                                        bossTimerSet = false;
                                        bossLaser = false;
                                        sweepX = 0;
                                        bossSpread = false;
                                        spikesActive = false;
                                        for (int l2 = 0; l2 < 5; l2++) {
                                            spikeX1s[l2] = 0;
                                            spikeY1s[l2] = -16;
                                            spikeX2s[l2] = 0;
                                            spikeY2s[l2] = -16;
                                        }

                                        bossVisible = false;
                                        bubbleOn = true;
                                        hitFlag = true;
                                        pulseTimer = 0;
                                        bossWaiting = false;
                                        bossCharging = false;
                                    }
                                }
                            } else
                            if (attackFlags[2]) {
                                // Attack 2: the same dash and bubbleAlt result as attack 0.
                                if (!dead) {
                                    animTimer++;
                                    if (animTimer > 5) {
                                        animTimer = 0;
                                        attackFlags[2] = false;
                                        hitCooldown = false;
                                    }
                                    if (facing == 0) {
                                        if (playerX <= 0)
                                            playerX = 0;
                                        else
                                            playerX -= 8;
                                        if (cameraX > 0 && playerX - cameraX <= 64)
                                            cameraX -= 8;
                                        for (int i3 = 0; i3 < creatureCounts[stage]; i3++) {
                                            if (collides(playerX, playerY, 16, 32, walkers[i3].x, walkers[i3].y, 16, 16) && !spinning && !walkers[i3].defeated) {
                                                if (bubbleOn) {
                                                    bubbleTimer = 0;
                                                    bubbleOn = false;
                                                }
                                                bubbleAlt = true;
                                                hitFlag = true;
                                                walkers[i3].bodyHeight = 0;
                                                walkers[i3].dir = 0;
                                                walkers[i3].wasHit = true;
                                                if (!hitCooldown) {
                                                    showDamage(3, walkers[i3].x, walkers[i3].y - 16);
                                                    walkers[i3].hp -= damageValue;
                                                    hitCooldown = true;
                                                }
                                            }
                                        }

                                    }
                                    if (facing == 3) {
                                        if (playerX >= cameraX + viewWidth - 16)
                                            playerX = cameraX + viewWidth - 16;
                                        else
                                            playerX += 8;
                                        if (cameraX < (mapWidths[stage] - viewWidth / 16) * 16 && playerX - cameraX > 64)
                                            cameraX += 8;
                                        for (int j3 = 0; j3 < creatureCounts[stage]; j3++) {
                                            if (collides(playerX, playerY, 16, 32, walkers[j3].x, walkers[j3].y, 16, 16) && !spinning && !walkers[j3].defeated) {
                                                if (bubbleOn) {
                                                    bubbleTimer = 0;
                                                    bubbleOn = false;
                                                }
                                                bubbleAlt = true;
                                                hitFlag = true;
                                                walkers[j3].bodyHeight = 0;
                                                walkers[j3].dir = 0;
                                                walkers[j3].wasHit = true;
                                                if (!hitCooldown) {
                                                    showDamage(3, walkers[j3].x, walkers[j3].y - 16);
                                                    walkers[j3].hp -= damageValue;
                                                    hitCooldown = true;
                                                }
                                            }
                                        }

                                    }
                                    if (stage == 6 && collides(bossX, bossY, 32, 32, playerX, playerY, 16, 16) && !spinning) {
                                        if (bubbleOn) {
                                            bubbleTimer = 0;
                                            bubbleOn = false;
                                        }
                                        if (!hitCooldown) {
                                            showDamage(3, bossX, bossY - 16);
                                            bossHp -= damageValue;
                                            hitCooldown = true;
                                        }
                                        bossTimer = 0;
                                        bossTimerSet = false;
                                        bossLaser = false;
                                        sweepX = 0;
                                        bossSpread = false;
                                        spikesActive = false;
                                        for (int k3 = 0; k3 < 5; k3++) {
                                            spikeX1s[k3] = 0;
                                            spikeY1s[k3] = -16;
                                            spikeX2s[k3] = 0;
                                            spikeY2s[k3] = -16;
                                        }

                                        bossVisible = false;
                                        bubbleAlt = true;
                                        hitFlag = true;
                                        pulseTimer = 0;
                                        bossWaiting = false;
                                        bossCharging = false;
                                    }
                                }
                            } else
                            if (attackFlags[3]) {
                                // Attack 3 runs 11 frames and only affects targets already in
                                // bubbleOn or bubbleAlt; those switch to spinning with fallOffset
                                // 0, the rising phase.
                                animTimer++;
                                if (animTimer > 10) {
                                    attackFlags[3] = false;
                                    animTimer = 0;
                                }
                                for (int l3 = 0; l3 < creatureCounts[stage]; l3++)
                                    if (collides(playerX, playerY, 16, 32, walkers[l3].x, walkers[l3].y, 16, 16) && !walkers[l3].defeated && (bubbleOn || bubbleAlt)) {
                                        bubbleOn = false;
                                        bubbleTimer = 0;
                                        bubbleAlt = false;
                                        spinning = true;
                                        walkers[l3].wasHit = true;
                                        fallOffset = 0;
                                    }

                                if (stage == 6 && collides(bossX, bossY, 32, 32, playerX, playerY, 16, 16) && (bubbleOn || bubbleAlt) && !bossWaiting && !bossCharging) {
                                    if (bubbleOn || bubbleAlt) {
                                        bubbleTimer = 0;
                                        bubbleOn = false;
                                        bubbleAlt = false;
                                        spinning = true;
                                        fallOffset = 0;
                                    }
                                    bossTimer = 0;
                                    bossTimerSet = false;
                                    bossLaser = false;
                                    sweepX = 0;
                                    bossSpread = false;
                                    spikesActive = false;
                                    for (int i4 = 0; i4 < 5; i4++) {
                                        spikeX1s[i4] = 0;
                                        spikeY1s[i4] = -16;
                                        spikeX2s[i4] = 0;
                                        spikeY2s[i4] = -16;
                                    }

                                    bossVisible = false;
                                    pulseTimer = 0;
                                    bossWaiting = false;
                                    bossCharging = false;
                                }
                            } else
                            if (attackFlags[5]) {
                                // Attack 5 lasts 7 frames. Frames 1 to 6 hold walkers in a 32 by
                                // 32 box on the facing side, starting 16 px behind the player when
                                // facing left; on frame 7 every held walker is released and those
                                // still in the box take 5. In the arena the boss is hit by a 40 by
                                // 32 box and reappears with a new behavior.
                                animTimer++;
                                if (animTimer > 6) {
                                    for (int j4 = 0; j4 < creatureCounts[stage]; j4++)
                                        if (walkers[j4].wasHit && !walkers[j4].defeated) {
                                            walkers[j4].wasHit = false;
                                            walkers[j4].bodyHeight = 16;
                                            bubbleOn = false;
                                            bubbleAlt = false;
                                            bubbleTimer = 0;
                                            if (facing == 0) {
                                                if (collides(playerX - 16, playerY, 32, 32, walkers[j4].x, walkers[j4].y, 16, 16) && !spinning && !walkers[j4].defeated) {
                                                    showDamage(5, walkers[j4].x, walkers[j4].y - 16);
                                                    walkers[j4].hp -= damageValue;
                                                    hitFlag = true;
                                                }
                                            } else
                                            if (facing == 3 && collides(playerX, playerY, 32, 32, walkers[j4].x, walkers[j4].y, 16, 16) && !spinning) {
                                                showDamage(5, walkers[j4].x, walkers[j4].y - 16);
                                                walkers[j4].hp -= damageValue;
                                                hitFlag = true;
                                            }
                                        }

                                    if (stage == 6) {
                                        bubbleOn = false;
                                        bubbleAlt = false;
                                        if (collides(bossX, bossY, 40, 32, playerX, playerY, 32, 16) && !spinning) {
                                            showDamage(5, bossX, bossY - 16);
                                            bossHp -= damageValue;
                                            hitFlag = true;
                                        }
                                        bubbleTimer = 0;
                                        bossVisible = true;
                                        bossRoll = randomInt(100);
                                    }
                                    attackFlags[5] = false;
                                    animTimer = 0;
                                } else {
                                    for (int k4 = 0; k4 < creatureCounts[stage]; k4++)
                                        if (facing == 0) {
                                            if (collides(playerX - 16, playerY, 32, 32, walkers[k4].x, walkers[k4].y, 16, 16) && !spinning && !walkers[k4].defeated) {
                                                if (bubbleOn || bubbleAlt) {
                                                    bubbleOn = false;
                                                    bubbleAlt = false;
                                                    bubbleTimer = 0;
                                                }
                                                walkers[k4].wasHit = true;
                                                walkers[k4].dir = 1;
                                                walkers[k4].bodyHeight = 0;
                                            }
                                        } else
                                        if (facing == 3 && collides(playerX, playerY, 32, 32, walkers[k4].x, walkers[k4].y, 16, 16) && !spinning) {
                                            if (bubbleOn || bubbleAlt) {
                                                bubbleOn = false;
                                                bubbleAlt = false;
                                                bubbleTimer = 0;
                                            }
                                            walkers[k4].wasHit = true;
                                            walkers[k4].dir = 1;
                                            walkers[k4].bodyHeight = 0;
                                        }

                                    if (stage == 6 && collides(bossX, bossY, 40, 32, playerX, playerY, 32, 16) && !spinning && !bossWaiting && !bossCharging) {
                                        if (bubbleOn || bubbleAlt) {
                                            bubbleTimer = 0;
                                            bubbleOn = false;
                                            bubbleAlt = false;
                                        }
                                        bossTimer = 0;
                                        bossTimerSet = false;
                                        bossLaser = false;
                                        sweepX = 0;
                                        bossSpread = false;
                                        spikesActive = false;
                                        for (int l4 = 0; l4 < 5; l4++) {
                                            spikeX1s[l4] = 0;
                                            spikeY1s[l4] = -16;
                                            spikeX2s[l4] = 0;
                                            spikeY2s[l4] = -16;
                                        }

                                        bossVisible = false;
                                        pulseTimer = 0;
                                        bossWaiting = false;
                                        bossCharging = false;
                                    }
                                }
                            } else
                            if (attackFlags[6]) {
                                // Attack 6 lasts 16 frames, and every third frame fallOffset
                                // swings between 0 and -8 to bob the sprite. It only holds walkers
                                // already in bubbleAlt, and on the last frame each held walker
                                // still overlapping takes 10.
                                animTimer++;
                                if (animTimer % 3 == 2) {
                                    if (fallOffset >= 0)
                                        fallOffset -= 8;
                                    else
                                        fallOffset += 8;
                                }
                                if (animTimer > 15) {
                                    for (int i5 = 0; i5 < creatureCounts[stage]; i5++)
                                        if (walkers[i5].wasHit && !walkers[i5].defeated) {
                                            bubbleOn = false;
                                            bubbleAlt = false;
                                            bubbleTimer = 0;
                                            walkers[i5].bodyHeight = 16;
                                            bubbleAlt = true;
                                            walkers[i5].bodyHeight = 0;
                                            walkers[i5].dir = 0;
                                            if (collides(playerX, playerY, 16, 32, walkers[i5].x, walkers[i5].y, 16, 16) && !spinning && bubbleAlt && !walkers[i5].defeated) {
                                                showDamage(10, walkers[i5].x, walkers[i5].y - 16);
                                                walkers[i5].hp -= damageValue;
                                                hitFlag = true;
                                            }
                                        }

                                    if (stage == 6) {
                                        bubbleOn = false;
                                        bubbleAlt = false;
                                        bubbleTimer = 0;
                                        bubbleAlt = true;
                                        if (collides(bossX, bossY, 32, 32, playerX, playerY, 32, 16) && !spinning && bubbleAlt) {
                                            showDamage(10, bossX, bossY - 16);
                                            bossHp -= damageValue;
                                            hitFlag = true;
                                        }
                                    }
                                    attackFlags[6] = false;
                                    animTimer = 0;
                                    fallOffset = 0;
                                } else {
                                    for (int j5 = 0; j5 < creatureCounts[stage]; j5++)
                                        if (collides(playerX, playerY, 16, 32, walkers[j5].x, walkers[j5].y, 16, 16) && !spinning && bubbleAlt && !walkers[j5].defeated) {
                                            if (bubbleAlt)
                                                bubbleTimer = 0;
                                            walkers[j5].wasHit = true;
                                            walkers[j5].dir = 1;
                                            walkers[j5].bodyHeight = 0;
                                        }

                                    if (stage == 6 && collides(bossX, bossY, 32, 32, playerX, playerY, 32, 16) && !spinning && bubbleAlt && !bossWaiting && !bossCharging) {
                                        if (bubbleAlt)
                                            bubbleTimer = 0;
                                        bossTimer = 0;
                                        bossTimerSet = false;
                                        bossLaser = false;
                                        sweepX = 0;
                                        bossSpread = false;
                                        spikesActive = false;
                                        for (int k5 = 0; k5 < 5; k5++) {
                                            spikeX1s[k5] = 0;
                                            spikeY1s[k5] = -16;
                                            spikeX2s[k5] = 0;
                                            spikeY2s[k5] = -16;
                                        }

                                        bossVisible = false;
                                        pulseTimer = 0;
                                        bossWaiting = false;
                                        bossCharging = false;
                                    }
                                }
                            }
                            // Heal: 6 frames, each adding one health up to 5.
                            if (redFlash) {
                                redFlashTimer++;
                                if (redFlashTimer > 5) {
                                    redFlashTimer = 0;
                                    redFlash = false;
                                }
                                if (health < 5)
                                    health++;
                            }
                            // bubbleOn and bubbleAlt each last 21 frames; at the end walkers still
                            // alive are released and the boss returns with a new behavior. Only
                            // one hit state advances per frame, in the order bubbleOn, bubbleAlt,
                            // spinning, slamming.
                            if (bubbleOn) {
                                bubbleTimer++;
                                if (bubbleTimer > 20) {
                                    bubbleTimer = 0;
                                    bubbleOn = false;
                                    for (int l5 = 0; l5 < creatureCounts[stage]; l5++)
                                        if (!walkers[l5].defeated)
                                            walkers[l5].wasHit = false;

                                    if (stage == 6) {
                                        bossVisible = true;
                                        bossRoll = randomInt(100);
                                    }
                                }
                            } else
                            if (bubbleAlt) {
                                bubbleTimer++;
                                if (bubbleTimer > 20) {
                                    bubbleTimer = 0;
                                    bubbleAlt = false;
                                    for (int i6 = 0; i6 < creatureCounts[stage]; i6++)
                                        if (!walkers[i6].defeated) {
                                            walkers[i6].wasHit = false;
                                            walkers[i6].bodyHeight = 16;
                                        }

                                    if (stage == 6) {
                                        bossVisible = true;
                                        bossRoll = randomInt(100);
                                    }
                                }
                            } else
                            if (spinning) {
                                // Spin: for frames 1 to 19 held walkers rise 6 px per frame until
                                // 48 px above the player, then fall, with fallOffset as the
                                // direction (0 up, 1 down). A walker starting at playerY + 16
                                // needs 11 frames (66 px) to get there, then falls for 8. On frame
                                // 20 each held walker drops to playerY + 16, takes 8 and enters
                                // bubbleAlt.
                                bubbleTimer++;
                                if (bubbleTimer < 20) {
                                    for (int j6 = 0; j6 < creatureCounts[stage]; j6++)
                                        if (!walkers[j6].defeated) {
                                            if (fallOffset == 0 && walkers[j6].wasHit)
                                                walkers[j6].y -= 6;
                                            else
                                            if (fallOffset == 1 && walkers[j6].wasHit)
                                                walkers[j6].y += 6;
                                            if (playerY - walkers[j6].y >= 48 && walkers[j6].wasHit)
                                                fallOffset = 1;
                                        }

                                    if (stage == 6) {
                                        if (fallOffset == 0)
                                            bossY -= 6;
                                        else
                                        if (fallOffset == 1)
                                            bossY += 6;
                                        if (playerY - bossY >= 48)
                                            fallOffset = 1;
                                    }
                                } else {
                                    for (int k6 = 0; k6 < creatureCounts[stage]; k6++)
                                        if (walkers[k6].wasHit && !walkers[k6].defeated) {
                                            fallSpeed = 0;
                                            fallOffset = 0;
                                            walkers[k6].y = playerY + 16;
                                            spinning = false;
                                            bubbleTimer = 0;
                                            showDamage(8, walkers[k6].x, walkers[k6].y - 16);
                                            walkers[k6].hp -= damageValue;
                                            bubbleAlt = true;
                                            walkers[k6].bodyHeight = 0;
                                            walkers[k6].dir = 0;
                                        }

                                    if (stage == 6) {
                                        fallSpeed = 0;
                                        fallOffset = 0;
                                        bossY = playerY;
                                        spinning = false;
                                        bubbleTimer = 0;
                                        showDamage(8, bossX, bossY - 16);
                                        bossHp -= damageValue;
                                        bubbleAlt = true;
                                    }
                                }
                            } else
                            if (slamming) {
                                // Slam lift: in the arena the boss rises 4 px per frame locked to
                                // the player's x and takes 3 once 64 px above. Walkers rise 4 px
                                // per frame for 9 frames, then fall 4 px per frame toward a spot
                                // 48 px out on the facing side and take 3 on reaching playerY + 8.
                                bubbleTimer++;
                                if (stage == 6) {
                                    bossY -= 4;
                                    if (bossX != playerX)
                                        bossX = playerX;
                                    if (bossY <= playerY - 64) {
                                        showDamage(3, bossX, bossY + 64);
                                        bossHp -= damageValue;
                                        bubbleTimer = 0;
                                        slamming = false;
                                        bossVisible = true;
                                        bossRoll = randomInt(100);
                                    }
                                }
                                if (bubbleTimer < 10) {
                                    for (int l6 = 0; l6 < creatureCounts[stage]; l6++)
                                        if (walkers[l6].wasHit && !walkers[l6].defeated) {
                                            walkers[l6].y -= 4;
                                            if (walkers[l6].x != playerX)
                                                walkers[l6].x = playerX;
                                        }

                                } else {
                                    for (int i7 = 0; i7 < creatureCounts[stage]; i7++)
                                        if (walkers[i7].wasHit && !walkers[i7].defeated && stage != 6) {
                                            walkers[i7].y += 4;
                                            if (facing == 0) {
                                                if (walkers[i7].x > playerX - 48)
                                                    walkers[i7].x -= 4;
                                                else
                                                    walkers[i7].x = playerX - 48;
                                            } else
                                            if (walkers[i7].x < playerX + 48)
                                                walkers[i7].x += 4;
                                            else
                                                walkers[i7].x = playerX + 48;
                                            if (walkers[i7].y >= playerY + 8) {
                                                walkers[i7].y = playerY + 8;
                                                walkers[i7].bodyHeight = 16;
                                                walkers[i7].wasHit = false;
                                                showDamage(3, walkers[i7].x, walkers[i7].y - 16);
                                                walkers[i7].hp -= damageValue;
                                                bubbleTimer = 0;
                                                slamming = false;
                                            }
                                        }

                                }
                            }
                            // hitFlag lasts 11 frames, the window in which the next attack extends
                            // comboStep.
                            if (hitFlag) {
                                hitTimer++;
                                if (hitTimer > 10) {
                                    hitFlag = false;
                                    hitTimer = 0;
                                }
                            }
                            // An unlock counts skillCount down one per frame; at 0 both skill
                            // arrays are emptied and skillCount returns to 4, which lets keys
                            // through again.
                            if (skillBarOpen) {
                                if (skillCount != 4 && !skillCancel)
                                    skillCount++;
                                if (skillCancel)
                                    skillCount--;
                                if (skillCount == 0 && skillCancel) {
                                    for (int j7 = 0; j7 < 6; j7++) {
                                        lockedSkills[j7] = 6;
                                        skillSlots[j7] = 6;
                                    }
                                    skillBarOpen = false;
                                    skillsSet = false;
                                    skillCancel = false;
                                    skillCount = 4;
                                }
                            }
                            // Invincibility lasts 20 frames.
                            if (invincible) {
                                blinkTimer++;
                                if (blinkTimer >= 20) {
                                    blinkTimer = 0;
                                    invincible = false;
                                }
                            }
                            // The number rises 4 px per frame and hides once it is more than 50 px
                            // above the player. The hide test runs only while at least one walker
                            // is not yet defeated.
                            if (damageShown) {
                                damageY -= 4;
                                for (int k7 = 0; k7 < creatureCounts[stage]; k7++) {
                                    if (damageY < playerY - 50 && !walkers[k7].defeated) {
                                        damageShown = false;
                                        damageCount = 0;
                                    }
                                }
                            }
                            // Loading overlays last 11 frames; the backdrop swaps on the third,
                            // hidden by the overlay.
                            if (levelStart) {
                                bossVisible = false;
                                loadingTimer++;
                                if (loadingTimer == 3)
                                    loadBackground(stage);
                                if (loadingTimer > 10) {
                                    levelStart = false;
                                    loadingTimer = 0;
                                }
                            }
                            if (stageStart) {
                                bossVisible = false;
                                loadingTimer++;
                                if (loadingTimer == 3)
                                    loadBackground(stage);
                                if (loadingTimer > 10) {
                                    stageStart = false;
                                    loadingTimer = 0;
                                    invincible = true;
                                }
                            }
                            // Tokens bounce 8 px up and down for 40 frames, then vanish. Touching
                            // one gives a coin and one energy up to 10; in the arena the boss can
                            // take a token instead, adding a gem.
                            if (tokens != null) {
                                for (int l7 = 0; l7 < tokenCount; l7++) {
                                    if (tokens[l7] != null) {
                                        if (tokens[l7].age < 40) {
                                            tokens[l7].age++;
                                            if (tokens[l7].age % 2 == 0)
                                                tokens[l7].posY -= 8;
                                            else
                                            if (tokens[l7].age % 2 != 0)
                                                tokens[l7].posY += 8;
                                            if (collides(playerX, playerY, 16, 32, tokens[l7].posX, tokens[l7].posY, 16, 16)) {
                                                tokens[l7] = null;
                                                if (coins >= 10)
                                                    energy = 10;
                                                else
                                                    energy++;
                                                coins++;
                                            }
                                            if (stage == 6 && tokens[l7] != null && collides(bossX, bossY, 32, 32, tokens[l7].posX, tokens[l7].posY, 16, 16)) {
                                                tokens[l7] = null;
                                                gems++;
                                            }
                                        } else {
                                            tokens[l7].age = 0;
                                            tokens[l7] = null;
                                        }
                                    }
                                }
                            }
                            // Each pickup touched is removed and adds one to score.
                            if (pickups != null) {
                                for (int i8 = 0; i8 < pickupCounts[stage]; i8++) {
                                    if (pickups[i8] != null && collides(playerX, playerY, 16, 32, pickups[i8].pixelX, pickups[i8].pixelY, 16, 16)) {
                                        pickups[i8] = null;
                                        score++;
                                    }
                                }
                            }
                            // The sign pays one life per level; signDone keeps it from paying
                            // again.
                            if (signVisible && !signDone && collides(playerX, playerY, 16, 32, signXs[stage], signYs[stage], 16, 16)) {
                                lives++;
                                signVisible = false;
                                signDone = true;
                            }
                            // The gauge drifts 3 per frame away from 49 and stands still at
                            // exactly 49, slides the player 2 px per frame toward facing, and ends
                            // at 0 or 99 with recovering set, so the player then keeps falling
                            // past the kind 1 tile.
                            if (gaugeActive) {
                                if (gauge < 49)
                                    gauge -= 3;
                                else
                                if (gauge > 49)
                                    gauge += 3;
                                if (facing == 3) {
                                    playerX += 2;
                                    if (cameraX < (mapWidths[stage] - viewWidth / 16) * 16 && playerX - cameraX > 48)
                                        cameraX += 2;
                                } else
                                if (facing == 0) {
                                    playerX -= 2;
                                    if (cameraX > 0 && playerX - cameraX <= 48)
                                        cameraX -= 2;
                                }
                                if (gauge <= 0 || gauge >= 99) {
                                    recovering = true;
                                    gaugeActive = false;
                                }
                            }
                            if (frame < 3)
                                frame++;
                            else
                                frame = 0;
                            // shakeX alternates 0, 16, 0, 16, selecting the player's animation
                            // column.
                            shakeX = shakeX + 16 > 16 ? 0 : shakeX + 16;
                        }
                        // Walkers, platforms, shooters and the boss keep updating during the death
                        // animation; only the player branch above is skipped.
                        for (int j8 = 0; j8 < creatureCounts[stage]; j8++) {
                            if (stage != 6) {
                                // Walkers move only when not held by an attack and not defeated,
                                // and with no portal dialog or finisher running.
                                if (!walkers[j8].wasHit && !walkers[j8].defeated && !inPortal && !stunned)
                                    walkers[j8].update();
                                // A walker whose hp drops to 0 or below becomes defeated and dying.
                                // It blinks for 11 frames, then drops 1..3 tokens 8 px apart.
                                if (walkers[j8].hp <= 0 && !walkers[j8].defeated) {
                                    walkers[j8].defeated = true;
                                    walkers[j8].dying = true;
                                }
                                if (walkers[j8].dying) {
                                    corpseTimer++;
                                    if (corpseTimer % 2 == 0)
                                        walkers[j8].dead = true;
                                    else
                                        walkers[j8].dead = false;
                                    if (corpseTimer > 10) {
                                        comboIndex = 0;
                                        corpseTimer = 0;
                                        bubbleTimer = 0;
                                        bubbleOn = false;
                                        walkers[j8].dead = true;
                                        walkers[j8].dying = false;
                                        // One to three tokens appear 8 px apart at the walker; the
                                        // new array replaces any tokens still out.
                                        tokenCount = randomInt(3);
                                        tokens = new Token[tokenCount];
                                        for (int k8 = 0; k8 < tokenCount; k8++)
                                            tokens[k8] = new Token(this, walkers[j8].x + k8 * 8, walkers[j8].y);
                                        score++;
                                    }
                                }
                            }
                        }
                        // The arena tables hold one platform and one shooter, but they are never
                        // updated or drawn there.
                        for (int l8 = 0; l8 < platformCounts[stage]; l8++) {
                            if (stage != 6)
                                platforms[l8].update();
                        }
                        // onPlatform ends true if any platform reports a hit; otherwise the last one
                        // checked leaves it false.
                        for (int i9 = 0; i9 < platformCounts[stage]; i9++) {
                            if (stage != 6) {
                                if (platforms[i9].hit) {
                                    onPlatform = true;
                                    break;
                                }
                                onPlatform = false;
                            }
                        }
                        for (int j9 = 0; j9 < shooterCounts[stage]; j9++) {
                            if (stage != 6) {
                                // An idle shooter counts its timer up to its delay. During the
                                // last 10 frames it shakes shotX by 4 px each frame, a net zero
                                // over two frames, then becomes active with mode 1 or 2.
                                if (!shooters[j9].active) {
                                    shooters[j9].timer++;
                                    if (shooters[j9].timer > shooters[j9].delay - 10) {
                                        if (shooters[j9].timer % 2 == 0)
                                            shooters[j9].shotX += 4;
                                        else
                                            shooters[j9].shotX -= 4;
                                    }
                                    if (shooters[j9].timer > shooters[j9].delay) {
                                        shooters[j9].timer = 0;
                                        shooters[j9].mode = randomInt(2);
                                        shooters[j9].active = true;
                                    }
                                } else
                                if (shooters[j9].active && !inPortal)
                                    shooters[j9].update();
                            }
                        }
                        // Reaching 0 health starts the death once, closes the skill menu and
                        // clears combo and finisher state.
                        if (health <= 0) {
                            health = 0;
                            if (!dead) {
                                deathX = playerX;
                                deathY = playerY + 16;
                                ghostX = playerX;
                                ghostY = playerY + 16;
                            }
                            dead = true;
                            comboStep = 0;
                            stunned = false;
                            hitTimer = 0;
                            damageShown = false;
                            recovering = false;
                            inMenu = false;
                            menuState = 0;
                            menuCursor = 0;
                        }
                        // Dropping past the map bottom, 528 px on a 33-tile map, also kills; here
                        // the corpse is placed at the player's top.
                        if (playerY > mapHeights[stage] * 16) {
                            if (!dead) {
                                deathX = playerX;
                                deathY = playerY;
                                ghostX = playerX;
                                ghostY = playerY - 16;
                            }
                            dead = true;
                            inMenu = false;
                            recovering = false;
                            menuState = 0;
                            menuCursor = 0;
                        }
                        if (stage == 6) {
                            if (bossHp <= 0 && !stunned) {
                                // Beating the boss after level 5 ends the run through
                                // main.menuCanvas.startLevel(1). leaving is set first so paint stops
                                // using the images that are released here.
                                if (lastStage == 5) {
                                    leaving = true;
                                    bossVisible = false;
                                    if (gameThread != null) {
                                        running = false;
                                        gameThread = null;
                                    }
                                    clearImages();
                                    main.menuCanvas.startLevel(1);
                                    main.menuCanvas.firstRun = true;
                                    main.menuCanvas.menuIndex = 0;
                                    main.menuCanvas.inputEnabled = true;
                                } else {
                                    // Otherwise the boss is reset and the portal dialog opens;
                                    // gravity and walker movement stop until an option is chosen.
                                    bossVisible = false;
                                    bossX = 64;
                                    bossY = 64;
                                    bossTimer = 0;
                                    bossRoll = 0;
                                    pulseTimer = 0;
                                    bossCharging = false;
                                    bossLaser = false;
                                    bossSpread = false;
                                    inPortal = true;
                                    comboIndex = 0;
                                }
                            }
                            if (bossVisible) {
                                // Contact costs one health unless the player is invincible or
                                // healing, or the boss is in a hit state.
                                if (collides(bossX, bossY, 32, 32, playerX, playerY, 16, 24) && !invincible && !redFlash && !bubbleOn && !bubbleAlt) {
                                    if (health > 0)
                                        health--;
                                    invincible = true;
                                }
                                // On frame 30 of each behavior one token appears at a random spot,
                                // x 1 to 170 and y 1 to 128.
                                if (bossTimer == 30) {
                                    tokenCount = randomInt(1);
                                    tokens = new Token[tokenCount];
                                    for (int k9 = 0; k9 < tokenCount; k9++) {
                                        if (tokens[k9] == null)
                                            tokens[k9] = new Token(this, randomInt(170), randomInt(128));
                                    }
                                }
                                bossTimer++;
                                // Wandering lasts up to 101 frames and picks its first direction
                                // on entry.
                                if (bossRoll >= 1 && bossRoll <= 70) {
                                    if (!bossTimerSet) {
                                        bossMoveDir = randomInt(4) - 1;
                                        bossTimerSet = true;
                                    } else {
                                        wanderBoss();
                                    }
                                    if (bossTimer > 100) {
                                        bossTimer = 0;
                                        bossTimerSet = false;
                                        bossRoll = randomInt(100);
                                    }
                                } else
                                if (bossRoll >= 81 && bossRoll <= 85) {
                                    // Floor charge: 5 frames of flicker as a warning, then
                                    // chaseBoss each frame until bossTimer passes 30.
                                    if (!bossWaiting) {
                                        bossMoveDir = randomInt(2);
                                        bossWaiting = true;
                                    } else
                                    if (bossTimer > 5)
                                        chaseBoss();
                                    if (bossTimer > 5)
                                        pulseTimer = 0;
                                    else
                                        pulseTimer++;
                                    if (bossTimer > 30) {
                                        bossTimer = 0;
                                        bossWaiting = false;
                                        bossRoll = randomInt(100);
                                    }
                                } else
                                if (bossRoll >= 86 && bossRoll <= 90) {
                                    // Heal needs 5 gems and missing hp: it charges for 10 frames,
                                    // then restores full hp for 5 gems. Otherwise it rerolls at
                                    // once.
                                    if (gems >= 5 && bossHp < 50 + lastStage * 10) {
                                        if (!bossCharging)
                                            bossCharging = true;
                                        if (bossTimer > 10) {
                                            bossHp = 50 + lastStage * 10;
                                            gems -= 5;
                                            bossTimer = 0;
                                            bossCharging = false;
                                            bossRoll = randomInt(100);
                                        }
                                    } else {
                                        bossRoll = randomInt(100);
                                    }
                                } else
                                if (bossRoll >= 91 && bossRoll <= 95) {
                                    // Flame sweep aimed at the side the player is on when it
                                    // starts. From the sixth frame the flames move out 4 px per
                                    // frame and hurt when the player's centre height lies in the
                                    // flame row; the sweep ends once bossTimer passes 25.
                                    if (!bossLaser) {
                                        bossLaser = true;
                                        if (playerX > bossX)
                                            laserRight = true;
                                        else
                                            laserRight = false;
                                    }
                                    if (bossTimer > 5) {
                                        pulseTimer = 0;
                                        sweepX += 4;
                                        // The flames hit where paint draws them: 48 px, sweepX
                                        // past the boss's right edge (bossX + 32) or left edge.
                                        int flameX = laserRight ? bossX + 32 + sweepX : bossX - 48 - sweepX;
                                        if (playerX >= flameX && playerX <= flameX + 48 && playerY + 16 >= bossY + 16 && playerY + 16 <= bossY + 32 && !invincible && !redFlash) {
                                            if (health > 0)
                                                health--;
                                            invincible = true;
                                        }
                                    } else {
                                        pulseTimer++;
                                    }
                                    if (bossTimer > 25) {
                                        bossLaser = false;
                                        bossTimer = 0;
                                        sweepX = 0;
                                        pulseTimer = 0;
                                        bossRoll = randomInt(100);
                                    }
                                } else
                                if (bossRoll >= 96 && bossRoll <= 100) {
                                    // Falling flames: after 5 frames, volleys of five flames drop
                                    // 4 px per frame in a staggered cascade. The second volley is
                                    // laid out when the first's last flame reaches 80 px and falls
                                    // once it is past 80; the pattern ends when bossTimer passes
                                    // 160.
                                    if (!bossSpread)
                                        bossSpread = true;
                                    if (bossTimer > 5) {
                                        pulseTimer = 0;
                                        // A new volley starts once the first row is idle or the last row has dropped off screen.
                                        if (spikeY1s[0] == -16 || spikeY1s[(spikeRow + 4) % 5] >= 160) {
                                            // Columns c, c + 2, ..., c + 8 with c from 0 to 2, so
                                            // the volley fits the 11 columns with one-column gaps.
                                            spikeX1s[0] = randomInt(3) - 1;
                                            spikeX1s[1] = spikeX1s[0] + 2;
                                            spikeX1s[2] = spikeX1s[0] + 4;
                                            spikeX1s[3] = spikeX1s[0] + 6;
                                            spikeX1s[4] = spikeX1s[0] + 8;
                                            // spikeRow from 0 to 4 picks the flame that falls
                                            // first; each next one in cyclic order starts once the
                                            // one before has dropped 16 px, so spikeRow 2 starts
                                            // flame 2, then 3, 4, 0 and 1.
                                            spikeRow = randomInt(5) - 1;
                                            for (int l9 = 0; l9 < 5; l9++)
                                                spikeY1s[l9] = 0;
                                        }
                                        spikeY1s[spikeRow % 5] += 4;
                                        if (spikeY1s[spikeRow % 5] >= 16)
                                            spikeY1s[(spikeRow + 1) % 5] += 4;
                                        if (spikeY1s[(spikeRow + 1) % 5] >= 16)
                                            spikeY1s[(spikeRow + 2) % 5] += 4;
                                        if (spikeY1s[(spikeRow + 2) % 5] >= 16)
                                            spikeY1s[(spikeRow + 3) % 5] += 4;
                                        if (spikeY1s[(spikeRow + 3) % 5] >= 16)
                                            spikeY1s[(spikeRow + 4) % 5] += 4;
                                        if (spikeY1s[(spikeRow + 4) % 5] == 80) {
                                            spikeX2s[0] = randomInt(3) - 1;
                                            spikeX2s[1] = spikeX2s[0] + 2;
                                            spikeX2s[2] = spikeX2s[0] + 4;
                                            spikeX2s[3] = spikeX2s[0] + 6;
                                            spikeX2s[4] = spikeX2s[0] + 8;
                                            spikeRow2 = randomInt(5) - 1;
                                            for (int i10 = 0; i10 < 5; i10++)
                                                spikeY2s[i10] = 0;
                                        }
                                        if (spikeY1s[(spikeRow + 4) % 5] > 80)
                                            spikesActive = true;
                                        if (spikesActive) {
                                            spikeY2s[spikeRow2 % 5] += 4;
                                            if (spikeY2s[spikeRow2 % 5] >= 16)
                                                spikeY2s[(spikeRow2 + 1) % 5] += 4;
                                            if (spikeY2s[(spikeRow2 + 1) % 5] >= 16)
                                                spikeY2s[(spikeRow2 + 2) % 5] += 4;
                                            if (spikeY2s[(spikeRow2 + 2) % 5] >= 16)
                                                spikeY2s[(spikeRow2 + 3) % 5] += 4;
                                            if (spikeY2s[(spikeRow2 + 3) % 5] >= 16)
                                                spikeY2s[(spikeRow2 + 4) % 5] += 4;
                                        }
                                        for (int j10 = 0; j10 < 5; j10++) {
                                            // A flame's hit box is 12 by 16, 4 px in from its
                                            // cell's left; idle flames at y -16 sit above the
                                            // screen.
                                            if ((collides(playerX, playerY, 16, 32, spikeX1s[j10] * 16 + 4, spikeY1s[j10], 12, 16)
                                                    || collides(playerX, playerY, 16, 32, spikeX2s[j10] * 16 + 4, spikeY2s[j10], 12, 16)) && !invincible && !redFlash
                                                    && health > 0) {
                                                health--;
                                                invincible = true;
                                            }
                                        }
                                    } else {
                                        pulseTimer++;
                                    }
                                    if (bossTimer > 160) {
                                        bossTimer = 0;
                                        bossSpread = false;
                                        spikesActive = false;
                                        pulseTimer = 0;
                                        for (int k10 = 0; k10 < 5; k10++) {
                                            spikeX1s[k10] = 0;
                                            spikeY1s[k10] = -16;
                                            spikeX2s[k10] = 0;
                                            spikeY2s[k10] = -16;
                                        }
                                        bossRoll = randomInt(100);
                                    }
                                } else {
                                    // Rolls 71 to 80 have no behavior and are replaced by a new
                                    // roll.
                                    bossRoll = randomInt(100);
                                }
                            }
                        }
                    }
                    // serviceRepaints waits until the queued paint has run, so each drawn frame
                    // reflects the finished update.
                    repaint();
                    serviceRepaints();
                    // About ten passes per second plus update time. An exception in a pass is
                    // caught below, which skips the rest of that pass, including this sleep.
                    Thread.sleep(100L);
                } catch (Exception e) {
                }
            }
        }
    }
}
