/*
 * Runs the in-game screen of a side-scroller built on a 12-pixel tile grid. Each update call steps
 * hero physics, enemies, bosses, moving platforms and particles, and paint draws the scrolled
 * world, HUD, story pages, level-clear tally and pause menu from the same fields. update first
 * branches on the paused, story, game-over, transforming, level-end and death states. In normal
 * play updateHero turns keys into speed, moveHero resolves tile collisions, and scrollX/scrollY
 * move the camera, redraw one strip of the wraparound levelBuffer and spawn map objects that come
 * into range. startLevel rebuilds all level state, and the hero-sheet swaps and next-level loads
 * run on separate threads that report back through heroSheetLoading and levelStarted.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends BaseCanvas {
	/**
	 * Scratch text shared by every text-drawing path; drawText, drawTextWithIcons and
	 * drawMessageBox read it, so each caller clears and refills it just before drawing.
	 */
	private StringBuffer textBuffer = new StringBuffer();
	private StringBuffer[] menuItems = new StringBuffer[4];
	private StringBuffer[] hudLabels = new StringBuffer[5];
	private BitmapFont smallFont;
	private BitmapFont smallShadowFont;
	private TileMap tileMap = new TileMap();
	private boolean paused;
	private long pauseStartTime;
	private long pausedTotal;
	private int menuIndex;
	private boolean inSubMenu;
	/**
	 * Line limit for the pause submenu text. drawMenu recomputes it after drawing, so
	 * handleMenuInput always clamps scrolling with the value from the last paint.
	 */
	private int scrollMax;
	/**
	 * Shared scroll position: in story mode it counts text lines, and in the pause submenu it
	 * counts pixels in steps of 12.
	 */
	private int menuScroll = 0;
	private boolean inMenu;
	/**
	 * stageType picks a row of stageBase/stageSteps, and stageBase[stageType] + stageStep indexes
	 * stageColors and storyPages. For stageType 1 and stageStep 2 the index is 2 + 2 = 4, and the
	 * story ends when stageStep reaches stageSteps[1] = 4.
	 */
	private byte stageType;
	private byte stageStep;
	private byte[] stageBase = { 0, 2, 6 };
	private byte[] stageSteps = { 2, 4, 3 };
	private byte[] stageColors = { 2, 0, 0, 1, 2, 1, 1, 2, 0, 0, 0 };
	private StringBuffer[] storyPages = new StringBuffer[5];
	/**
	 * Horizontal slide-in offset for the story-mode hero. It starts at introOffsets[stageType] and
	 * drops by 4 per update; -1 marks the moment to switch the hero to a standing action, and -2
	 * marks that this has been done.
	 */
	private byte introOffset;
	private byte[] introOffsets = { 80, 0, 0 };
	/**
	 * Hero position in pixels with heroY at the top of the 35-pixel-tall box; the prev* copies
	 * hold the values from before this update so moves can be undone on collision.
	 */
	private short heroX = 0;
	private short heroY = 0;
	private short prevHeroX = 0;
	private short prevHeroY = 0;
	private byte heroSpeed = 0;
	private byte hitboxTopInset = 6;
	/**
	 * Vertical speed with positive meaning upward, since moveHero does heroY -= heroVelY. The
	 * three-value history (heroVelY, prevVelY, prevPrevVelY) counts as standing still only when
	 * all three are zero.
	 */
	private byte heroVelY = 0;
	private byte prevVelY = 0;
	private byte prevPrevVelY = 0;
	private boolean heroDead;
	private byte deathPhase;
	private long deathTime;
	private boolean restartPending;
	/**
	 * Level timer in nowTime units, starting at 3267. paint shows timeRemaining / 33 + 1 seconds,
	 * so a fresh level shows 3267 / 33 + 1 = 100, and the time used is (3267 - timeRemaining) /
	 * 33.
	 */
	private long timeRemaining;
	private long blinkTime;
	private boolean blinkOn;
	private int timeSeconds;
	private short itemTotal;
	private short enemyTotal;
	private short itemsGot;
	private short enemiesKilled;
	private short coinsAtStart;
	private boolean levelEnd;
	private int tallyLeft;
	private int secondsUsed;
	private long levelEndTime;
	/**
	 * Phase of the level-clear sequence run by update while levelEnd is set: 0 waits and starts
	 * loading, 1 counts the time bonus, 2 and 3 wait for confirmation, 4 and 5 handle the coin
	 * offer.
	 */
	private byte clearState;
	private byte rowGap = 2;
	private boolean levelStarted;
	private boolean gameOverState;
	private long gameOverTime;
	private byte heroState = 0;
	private Animator heroAnimator = new Animator();
	private ResourceFile heroSheet;
	private Animator effectAnimator = new Animator();
	private ResourceFile effectSheet;
	private byte effectOffset = 36;
	private byte bannerOffset = 45;
	private boolean effectActive;
	private short effectX;
	private short effectY;
	private byte maxFallSpeed = 5;
	private byte jumpSpeed = 10;
	private boolean landed;
	/**
	 * Ticks during which landed stays true after walking off a ledge or leaving a spring, so a
	 * jump is still accepted briefly in the air.
	 */
	private byte jumpGrace;
	private short heroWidth = 20;
	private short heroHeight = 35;
	/**
	 * Pixels cut from the hero box while crouching: 13 when crouching, else 0. moveHero,
	 * overlapsRect and the hit checks all apply it.
	 */
	private short crouchOffset = 0;
	private boolean crouching = false;
	/**
	 * Time at which a transformation started. reloadHeroSheet keeps heroSheetLoading set until
	 * transitionDelay units have passed since then, so the transform animation always shows for at
	 * least that long.
	 */
	private long transitionTime;
	private byte transitionDelay = 33;
	private boolean heroSheetLoading;
	private byte transformStep;
	private boolean transforming;
	private byte invulnerableTime;
	private byte invulnerableTimeMax = 30;
	private Animator transformAnimator = new Animator();
	private ResourceFile transformSheet;
	/**
	 * Firing phase: 1 while the fire key is held in large mode, and 2 for the first update after
	 * release, which returns heroState 8/9 to the jumping states 4/5.
	 */
	private byte fireState;
	private long lastFireTime;
	private boolean bossLevel;
	private boolean bossDefeated;
	/**
	 * Value for the bar drawn on level 20. The bar width is (areaWidth / 2 - 2) * bossHealth /
	 * 100, so the bar grows as the boss loses health and is full once the boss is dying.
	 */
	private byte bossHealth;
	/**
	 * Boss slots, four rows of 15 ints: [0] 1-based enemyTypes row (0 = free), [1],[2] map cell,
	 * [3],[4] pixel x and bottom y, [5] health (-100 dying, -101 falling), [6] direction (1 = +x,
	 * 3 = -x, 2 = +y, 0 = -y), [7] fire mode, [8] initial state, [9] fall speed, [10] step size,
	 * [11] fire countdown or hop counter, [12] hit cooldown, [13] diagonal or phase flag, [14]
	 * reload time.
	 */
	private int[][] enemyStates = new int[4][15];
	/**
	 * Boss type table indexed by kind - 1. The code reads [0] as the animation-name prefix minus
	 * one, [1] as the starting direction, [3] as full health, [4] and [5] as width and height, [6]
	 * as stomp score, [7] as 0 for types that turn at floor gaps, [8] and [9] as initial fire mode
	 * and state, and [11] as 1 for types that can be stomped.
	 */
	private  static final short[][] enemyTypes = {
			{ 0, 1, 1, 200, 18, 12, 5000, 1, 1, 0, 1, 1 },
			{ 0, 1, 1, 100, 21, 21, 1000, 1, 1, 0, 1, 1 },
			{ 2, 1, 1, 50, 18, 21, 500, 0, 2, 0, 1, 1 },
			{ 1, 1, 1, 50, 18, 21, 500, 0, 2, 0, 1, 1 },
			{ 0, 1, 2, 100, 18, 18, 500, 0, 0, 0, 1, 1 } };
	/**
	 * Enemy projectiles: [0] 1-based kind (0 = free), [1] owner slot, [3],[4] pixel position, [5]
	 * x step, [6] current y step, [7] largest y step. startLevel reallocates this pool with 24
	 * rows.
	 */
	private short[][] enemyBullets = new short[12][8];
	/**
	 * Per-kind projectile tables. enemyBulletSpeeds and enemyBulletOffsets are indexed by the kind
	 * itself, bulletSprites by kind - 1, and fireRanges by an enemy's fire mode.
	 */
	private byte[] enemyBulletSpeeds = { 1, 1, 0, 0, 0, 1 };
	private byte[] fireRanges = { 7, 15, 7, 22, 22 };
	private byte[] bulletSprites = { 6, 13, 12, 18, 19 };
	private byte[] enemyBulletOffsets = { 0, 0, 6, 6, 7, 0 };
	/**
	 * Floating score numbers: [0] value shown (0 = free), [1],[2] world position, [3] ticks left.
	 * y drops by 1 each update, so the text rises for 30 updates.
	 */
	private int[][] hitEffects = new int[10][4];
	/**
	 * Particle pool of 30 groups of 30 particles with 10 ints each: [0] bulletTypes row (0 =
	 * free), [1],[2] position in 16.16 fixed point, [3],[4] velocity with [4] positive upward,
	 * [5]..[7] RGB, [8] life in updates, [9] diameter in pixels.
	 */
	private int[][][] bullets = new int[30][30][10]; 
	/**
	 * Particle recipes indexed by type. [0]/[1] and [2]/[3] are the max/min x and y velocities in
	 * 16.16, [4]/[5] the per-update velocity ratio, [6] gravity, [7] tile collision flag, [8]
	 * enemy damage flag, [9]/[10] life max/min, [11]..[16] RGB bases and random spans, [17] green
	 * when red comes out as -1, [18]/[19] size min/max, [20] particle count. Type 1 starts at
	 * 294912..327680, which is 4.5 to 5 pixels per update, and keeps 40/41 of its speed each
	 * update.
	 */
	private int[][] bulletTypes = { { 327680, 294912, 262144, 196608, 40, 41,
			13107, 1, 1, 40, 15, 244, 10, 244, 10, 150, 100, 0, 4, 5, 5 },
			{ 327680, 294912, 229376, 196608, 40, 41, 13107, 1, 1, 40, 15, 244,
					10, 244, 10, 150, 100, 0, 4, 5, 5 },
			{ -327680, -294912, 229376, 196608, 40, 41, 13107, 1, 1, 40, 15,
					244, 10, 244, 10, 150, 100, 0, 4, 5, 5 },
			{ 131072, -131072, 262144, 65536, 40, 41, 13107, 1, 0, 60, 10, 102,
					57, 71, 21, 15, 25, 0, 4, 6, 30 },
			{ 131072, -131072, 131072, -131072, 20, 21, 0, 0, 0, 20, 10, 2, 50,
					200, 50, 50, 5, 0, 4, 6, 30 },
			{ 262144, -262144, 262144, -262144, 20, 21, 0, 0, 0, 40, 10, 200,
					50, 20, 50, 25, 1, 0, 4, 6, 30 },
			{ 262144, -262144, 262144, -262144, 20, 21, 0, 0, 0, 40, 10, 200,
					50, 200, 50, 25, 1, 0, 4, 6, 30 },
			{ 65536, -65536, 65536, -65536, 20, 21, 0, 0, 0, 15, 5, 190, 10,
					160, 30, 25, 5, 0, 2, 4, 10 },
			{ 65536, -65536, 65536, -65536, 20, 21, 0, 0, 0, 15, 5, 190, 20,
					110, 40, 10, 20, 0, 2, 4, 10 },
			{ 65536, -65536, 65536, -65536, 20, 21, 0, 0, 0, 15, 5, 200, 50,
					110, 50, 110, 50, 0, 2, 4, 10 } };
	private short levelCols;
	private short levelRows;
	private int tileCode = 0;
	private int srcX = 0;
	private int srcY = 0;
	private int dstX = 0;
	private int dstY = 0;
	private int bgIndex = 0;
	private int bgSrcX = 0;
	private int bgSrcY = 0;
	private int remX;
	private int remY;
	private int firstW;
	private int secondW;
	private int firstH;
	private int secondH;
	private short scrollMarginX;
	private short scrollMarginY;
	/**
	 * Two tile sheets laid out 8 tiles of 12 pixels per row: [0] holds foreground and object
	 * tiles, [1] background tiles. Tile n is cut at (n % 8 * 12, n / 8 * 12), so tile 59 comes
	 * from (36, 84).
	 */
	private Image[] tileImages = new Image[2];
	/**
	 * Power-up slot: [0],[1] world x and bottom y, [2] 1 while present, [3] the sprite frame,
	 * which paint also uses as a small draw offset.
	 */
	private int[] powerUp = { 0, 0, 1, 0 };
	private byte springCount;
	/**
	 * Falling platforms: [0] 1-based springTypes row, [1],[2] map cell, [3],[4] pixel position,
	 * [5] 1 once the hero has landed and it is falling, [6] fall speed in quarter pixels.
	 */
	private short [][] springs;
	/**
	 * Rows hold a style (1 adds 3 to the drawn frame) and a width in tiles.
	 */
	private static final byte[][] springTypes = { { 0, 4 }, { 0, 3 }, { 1, 4 }, { 1, 3 } };
	private byte platformCount;
	/**
	 * Moving platforms: [0] 1-based platformTypes row, [1],[2] map cell, [3],[4] pixel x and top
	 * y, [5] direction (0 = up, 1 = right, 2 = down, 3 = left).
	 */
	private short[][] platforms; 
	/**
	 * Rows hold style, starting direction, speed in pixels per update and width in tiles; row n -
	 * 1 belongs to map code 36 + n - 1.
	 */
	private static final  byte[][] platformTypes = { 
			{ 0, 0, 1, 4, 0 }, { 0, 1, 1, 4, 0 }, { 0, 2, 1, 4, 0 }, { 0, 3, 1, 4, 0 }, 
			{ 0, 0, 2, 4, 0 }, { 0, 1, 2, 4, 0 }, { 0, 2, 2, 4, 0 }, { 0, 3, 2, 4, 0 }, 
			{ 0, 0, 1, 3, 0 }, { 0, 1, 1, 3, 0 }, { 0, 2, 1, 3, 0 }, { 0, 3, 1, 3, 0 }, 
			{ 0, 0, 2, 3, 0 }, { 0, 1, 2, 3, 0 }, { 0, 2, 2, 3, 0 }, { 0, 3, 2, 3, 0 }, 
			{ 1, 0, 1, 4, 0 }, { 1, 1, 1, 4, 0 }, { 1, 2, 1, 4, 0 }, { 1, 3, 1, 4, 0 }, 
			{ 1, 0, 1, 3, 0 }, { 1, 1, 1, 3, 0 }, { 1, 2, 1, 3, 0 }, { 1, 3, 1, 3, 0 } };
	private  byte enemyCount;
	/**
	 * Enemy slots: [0] 1-based enemyDefs row, [1],[2] map cell, [3],[4] pixel x and bottom y, [5]
	 * health (-100 dying, -101 falling), [6] direction, [7] fire mode, [8] 0 active, 1 dormant, 2
	 * waking, [9] fall speed.
	 */
	private short[][] enemies;
	/**
	 * Enemy type table indexed by kind - 1. The code reads [0] as animation prefix minus one, [1]
	 * as 1 for horizontal walkers (otherwise vertical), [2] speed, [3] health, [4] width, [5]
	 * height, [6] score, [7] as 0 for types that turn at floor gaps, [8] and [9] as initial fire
	 * mode and state, and [11] as 1 for stompable types.
	 */
	private static final short[][] enemyDefs = { 
			{ 0, 1, 1, 50, 18, 22, 50, 0, 0, 0, 1, 1 },
			{ 1, 2, 1, 50, 18, 11, 100, 1, 0, 0, 1, 1 }, 
			{ 1, 1, 1, 50, 18, 11, 200, 1, 2, 0, 1, 1 },
			{ 0, 1, 1, 50, 18, 22, 50, 0, 0, 1, 1, 1 }, 
			{ 2, 1, 1, 50, 18, 22, 100, 0, 0, 0, 1, 1 },
			{ 3, 2, 2, 50, 12, 10, 100, 1, 0, 0, 1, 0 }, 
			{ 3, 1, 2, 50, 12, 11, 100, 1, 0, 0, 1, 0 },
			{ 4, 1, 2, 50, 12, 11, 100, 0, 0, 0, 1, 0 }, 
			{ 0, 1, 1, 50, 18, 22, 100, 0, 3, 0, 1, 1 },
			{ 1, 1, 1, 50, 18, 11, 100, 1, 0, 0, 1, 1 },
			{ 5, 2, 1, 50, 18, 11, 100, 1, 0, 0, 1, 1 },
			{ 5, 1, 1, 50, 18, 11, 200, 1, 2, 0, 1, 1 },
			{ 5, 1, 1, 50, 18, 11, 100, 1, 0, 0, 1, 1 } };
	private Animator[] enemyAnimators;
	private ResourceFile enemySheet;
	/**
	 * Switch flags set when the hero touches map codes 88..103; hazard slot i moves only while
	 * triggerBlockOn[i] is true.
	 */
	private boolean[] triggerBlockOn;
	private short[][] triggerBlocks;
	/**
	 * Switch-driven moving blocks, using the same field layout as platforms and indexed by map
	 * code - 104.
	 */
	private short [][] hazards;  
	private static final byte[][] hazardTypes = { { 0, 0, 1, 3, 0 },
			{ 0, 1, 1, 3, 0 }, { 0, 2, 1, 3, 0 }, { 0, 3, 1, 3, 0 },
			{ 1, 0, 1, 3, 0 }, { 1, 1, 1, 3, 0 }, { 1, 2, 1, 3, 0 },
			{ 1, 3, 1, 3, 0 } };
	/**
	 * Ring buffer of pre-rendered tiles, one tile wider and taller than the screen rounded up to
	 * 12. Scrolling redraws only the strip that enters, at a slot that wraps at the buffer edge.
	 */
	private Image levelBuffer;
	private Graphics levelGraphics;
	private int bufferW;
	private int bufferH;
	private int score;
	private int levelStartScore;
	/**
	 * Number of enemies stomped since last touching ground; each stomp scores the enemy's value
	 * times (stompCombo + 1).
	 */
	private int stompCombo;
	/**
	 * Score per pickup, indexed by item code - 74.
	 */
	private static final int[] pickupScores = { 50, 100, 200, 1000, 0, 2000 };
	private boolean perfectBonus;
	/**
	 * Camera position in world pixels. bufferOffsetX/Y give the ring-buffer pixel that holds the
	 * camera's top-left tile.
	 */
	private int cameraX;
	private int bufferOffsetX;
	private int cameraY;
	private int bufferOffsetY;
	private int viewTilesW;
	private int viewTilesH;
	private boolean heroBlink;
	private long heroBlinkTime;
	private byte stageImageId;
	private boolean confirmChoice;

	/**
	 * Sizes the object pools: 10 falling platforms, 10 moving platforms, 14 enemies with one
	 * Animator slot each, 16 switches and 8 hazards. startLevel reallocates the same pools for
	 * every level.
	 */
	public GameScreen() {
		byte[] offsets = { 1, 1, 1, 0, 1, 1, 0, 0, 1, 0, 0, 0, -1, 0, 0, -1, -1, 0, -1, -1, -1, -1, -1, -1, 0, -1,
				-1, 0, 0, -1, 0, 0, 0, 1, 0, 0, 1, 1, 0, 1, 1, 1 };
		byte[] zeros = { 0, 0, 0 };
		springCount = 10;
		springs = new short[springCount][7];
		platformCount = 10;
		platforms = new short[platformCount][7];
		enemyCount = 14;
		enemies = new short[enemyCount][10];
		enemyAnimators = new Animator[enemyCount];
		triggerBlockOn = new boolean[16];
		triggerBlocks = new short[16][5];
		hazards = new short[8][7];
		heroBlink = false;
		stageImageId = 0;
	}

	public final void loadAssets() {
		try {
			splashImage = Image.createImage("/cs.png");
			drawSplash();
			splashImage = null;
			canvasWidth = canvas.getWidth();
			canvasHeight = canvas.getHeight();
			originX = 0;
			originY = 0;
			areaWidth = canvasWidth;
			areaHeight = canvasHeight;
			GameMain.score = 7;
			GameMain.drawCount = 0;
			Util.collectGarbage();
			// Rounds the screen size up to whole tiles and adds one spare tile. A 176-pixel-wide
			// screen gives 168, then 180, then 192, so viewTilesW is 16.
			bufferW = canvasWidth - canvasWidth % 12;
			if (bufferW < canvasWidth) {
				bufferW += 12;
			}
			bufferW +=  12;
			int heightSrc = canvasHeight;
			bufferH = heightSrc - heightSrc % 12;
			if (bufferH < heightSrc) {
				bufferH += 12;
			}
			bufferH +=  12;
			// The buffer is filled black once so that areas never drawn are dark.
			levelBuffer = Image.createImage(bufferW, bufferH);
			levelGraphics = levelBuffer.getGraphics();
			levelGraphics.setColor(0);
			levelGraphics.fillRect(0, 0, levelBuffer.getWidth(), levelBuffer.getHeight());
			viewTilesW = levelBuffer.getWidth() / 12;
			viewTilesH = levelBuffer.getHeight() / 12;
			// The hero sheet matches the current size mode; reloadHeroSheet and startLevel later
			// swap it.
			if (largeMode) {
				heroSheet = new ResourceFile("/sc.csa2", true);
			} else {
				heroSheet = new ResourceFile("/c.csa2", true);
			}
			heroAnimator.setSheet(heroSheet);
			heroAnimator.setAction(1);
			Util.collectGarbage();
			transformSheet = new ResourceFile("/ct.csa2", true);
			transformAnimator.setSheet(transformSheet);
			transformAnimator.setAction(1);
			Util.collectGarbage();
			spriteSheet = new ScriptFile("/m.csp", true);
			Util.collectGarbage();
			font = new BitmapFont("9", 16777215);
			shadowFont = new BitmapFont("9", 0);
			smallFont = new BitmapFont("8", 16777215);
			smallShadowFont = new BitmapFont("8", 0);
			// Menu, HUD and story texts come from the "m" resource by part number; paint and
			// drawMenu index these arrays.
			scratchText = readPart("h", 1);
			menuItems = readPartLines("m", 3);
			hudLabels = readPartLines("m", 8);
			storyPages = readPartLines("m", 10);
			Cheat.setHints(readPartLines("m", 7));
		} catch (Exception ex) {
		}
		// Any exception above silently stops loading at that step, leaving later fields unset.
		System.gc();
		Thread.yield();
		System.gc();
	}

	/**
	 * Releases every level sheet; heroSheet, transformSheet and enemySheet must be non-null, so
	 * startLevel has to have loaded a level before this call.
	 */
	public final void releaseAssets() {
		tileImages = null;
		heroSheet.release();
		heroSheet = null;
		transformSheet.release();
		transformSheet = null;
		levelBuffer = null;
		levelGraphics = null;
		enemySheet.release();
		enemySheet = null;
		enemyAnimators = null;
		heroAnimator = null;
		transformAnimator = null;
		spriteSheet = null;
		smallFont = null;
		smallShadowFont = null;
		hudLabels = null;
		menuItems = null;
		System.gc();
		Thread.yield();
		System.gc();
	}

	/**
	 * Restores the saved score, marks boss levels, then builds the level through startLevel and
	 * counts its pickups with resetLevelState. This runs before any update of the level.
	 */
	public final void resumeGame() {
		font.prepare();
		score = savedScore;
		for (int i = 0; i < bossLevels.length; i++) {
			if (level == bossLevels[i]) {
				bossLevel = true;
			}
		}
		Util.collectGarbage();
		startLevel(false);
		resetLevelState();
		Util.collectGarbage();
		// Scroll margins are the distance from the screen edges at which the camera starts to
		// follow. With areaWidth 176, scrollMarginX = 88 - 10 - 1 = 77, and with areaHeight 208,
		// scrollMarginY = 104 - 35 - 1 = 68.
		scrollMarginX = (short) (areaWidth / 2 - heroWidth / 2 - 1);
		scrollMarginY = (short) (areaHeight / 2 - heroHeight - 1);
		if (largeMode) {
			jumpSpeed = 12;
		} else {
			jumpSpeed = 10;
		}
		Util.collectGarbage();
		// Consumes key state that is still pending so that the key pressed to enter the level does
		// not act in its first update.
		pollKeys();
		canvas.lastKeyCode = 0;
		canvas.keyLatched = false;
		canvas.pointerHeld = false;
	}

	/**
	 * Moves the camera horizontally and keeps levelBuffer in step. When the camera crosses a tile
	 * boundary, the ring offset moves by 12 and the new edge column is drawn into the slot it
	 * uncovers.
	 */
	private void scrollX(int delta) {
		int oldCol = cameraX / 12;
		cameraX += delta;
		if (cameraX < 0) {
			cameraX = 0;
		}
		// Clamps so the buffer never runs past the last column. With 100 columns and bufferW 192,
		// cameraX stops at 1200 - 192 + 11 = 1019, and (1019 + 192) / 12 = 100 passes the test.
		if ((cameraX + bufferW) / 12 > levelCols) {
			cameraX = levelCols * 12 - bufferW;
			cameraX += 11;
		}
		int newCol;
		int colDelta;
		// A colDelta of 1 adds 12 to bufferOffsetX, which wraps to 0 at bufferW; moving left from
		// 0 wraps to bufferW - 12.
		if ((colDelta = (newCol = cameraX / 12) - oldCol) != 0) {
			bufferOffsetX += colDelta * 12;
			if (bufferOffsetX < 0) {
				bufferOffsetX = bufferW - 12;
			} else if (bufferOffsetX >= bufferW) {
				bufferOffsetX = 0;
			}
			if (colDelta > 0) {
				int rightCol = (cameraX + bufferW - 12) / 12;
				int bufCol;
				if ((bufCol = bufferOffsetX + bufferW - 12) >= bufferW) {
					bufCol -= bufferW;
				}
				drawColumn(bufCol, rightCol);
				int rowStart = cameraY / 12;
				// Scans a band 4 to 7 columns beyond the new edge and 8 rows above and below the
				// view, skipping the map border, so objects are created before they become
				// visible. A layer-1 byte below 0 gives tileCode < -1 and marks an object; for
				// example byte -126 gives -127, whose low seven bits are 1, an enemy of kind 1.
				for (int r = 4; r < 8; r++) {
					for (int c = 0; c < viewTilesH + 16; c++) {
						if (rowStart + c - 8 > 1
								&& rowStart + c - 8 < levelRows - 1
								&& rightCol + r > 1
								&& rightCol + r < levelCols - 1) {
							tileCode = tileMap.layers[1][rowStart + c - 8][rightCol
									+ r] - 1;
							if (tileCode < -1) {
								spawnObject(tileCode, rightCol + r, rowStart + c
										- 8);
							}
						}
					}
				}
			} else {
				int leftCol = cameraX / 12;
				drawColumn(bufferOffsetX, leftCol);
				int rowStart = cameraY / 12;
				for (int r = 4; r < 8; r++) {
					for (int c = 0; c < viewTilesH + 16; c++) {
						if (rowStart + c - 8 > 1
								&& rowStart + c - 8 < levelRows - 1
								&& leftCol - r > 1
								&& leftCol - r < levelCols - 1) {
							tileCode = tileMap.layers[1][rowStart + c - 8][leftCol
									- r] - 1;
							if (tileCode < -1) {
								spawnObject(tileCode, leftCol - r, rowStart + c
										- 8);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Vertical twin of scrollX: moves cameraY, wraps bufferOffsetY, draws the new edge row and
	 * scans 8 rows past it for objects to spawn.
	 */
	private void scrollY(int delta) {
		int oldRow = cameraY / 12;
		cameraY += delta;
		if (cameraY < 0) {
			cameraY = 0;
		}
		if ((cameraY + bufferH) / 12 > levelRows) {
			cameraY = levelRows * 12 - bufferH;
			cameraY += 11;
		}
		int newRow;
		int rowDelta;
		if ((rowDelta = (newRow = cameraY / 12) - oldRow) != 0) {
			bufferOffsetY += rowDelta * 12;
			if (bufferOffsetY < 0) {
				bufferOffsetY = bufferH - 12;
			} else if (bufferOffsetY >= bufferH) {
				bufferOffsetY = 0;
			}
			if (rowDelta > 0) {
				int bottomRow = (cameraY + bufferH - 12) / 12;
				int bufRow;
				if ((bufRow = bufferOffsetY + bufferH - 12) >= bufferH) {
					bufRow -= bufferH;
				}
				drawRow(bufRow, bottomRow);
				int colStart = cameraX / 12;
				for (int c = 0; c < viewTilesW + 16; c++) {
					for (int r = 0; r < 8; r++) {
						if (bottomRow + r > 1
								&& bottomRow + r < levelRows - 1
								&& colStart + c - 8 > 1
								&& colStart + c - 8 < levelCols - 1) {
							tileCode = tileMap.layers[1][bottomRow + r][colStart + c
									- 8] - 1;
							if (tileCode < -1) {
								spawnObject(tileCode, colStart + c - 8, bottomRow
										+ r);
							}
						}
					}
				}
			} else {
				int topRow = cameraY / 12;
				drawRow(bufferOffsetY, topRow);
				// After an upward jump of more than one tile, the row below the top is drawn as
				// well; an exception from that extra row is ignored.
				if (delta < -12) {
					try {
						drawRow(bufferOffsetY + 12, topRow + 1);
					} catch (Exception ex) {
					}
				}
				int colStart = cameraX / 12;
				for (int c = 0; c < viewTilesW + 16; c++) {
					for (int r = 0; r < 8; r++) {
						if (topRow - r > 1
								&& topRow - r < levelRows - 1
								&& colStart + c - 8 > 1
								&& colStart + c - 8 < levelCols - 1) {
							tileCode = tileMap.layers[1][topRow - r][colStart + c
									- 8] - 1;
							if (tileCode < -1) {
								spawnObject(tileCode, colStart + c - 8, topRow - r);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * One game step; the order of branches below decides which state wins when several flags are
	 * set.
	 */
	public final void update() {
		// Key masks are tested by value; select is either mask 256 or mask 65536.
		boolean upPressed = isKeyPressed(2);
		boolean downPressed = isKeyPressed(64);
		boolean selectPressed = isKeyPressed(256) || isKeyPressed(65536);
		// While paused, only the pause menu reacts to keys; the world is frozen.
		if (paused) {
			handleMenuInput(selectPressed);
			return;
		}
		// Mask 131072 opens the pause menu, except during level end, game over, transformation or
		// death.
		if (isKeyPressed(131072) && !levelEnd && !gameOverState && !transforming
				&& !heroDead) {
			pause();
		}
		// Story-page mode: held keys scroll the text, and the hero slides in by 4 pixels per
		// update before select is accepted.
		if (inMenu && !levelEnd) {
			if (isKeyHeld(2)) {
				menuScroll--;
			} else if (isKeyHeld(64)) {
				menuScroll++;
			}
			if (introOffset > 0 && stageStep > 0) {
				introOffset -= 4;
				if (introOffset <= 0) {
					introOffset = -1;
				}
				return;
			}
			if (introOffset == -1 && stageStep > 0) {
				heroAnimator.setAction(1);
				introOffset = -2;
				return;
			}
			// Select turns the page. On the first page of the opening story it also starts the
			// partner and hero walking animations.
			if (selectPressed) {
				if (introOffset > 0 && stageStep == 0) {
					enemyAnimators[0].play("1r");
					heroAnimator.setAction(3);
				}
				stageStep++;
				menuScroll = 0;
				font.prepare();
				// After the last page, level 21 ends the game; any other level shows the loading
				// message first, because startLevel blocks while it loads.
				if (stageStep == stageSteps[stageType]) {
					if (level == 21) {
						showEnding = true;
						mainScreen.returnToMenu(0);
						return;
					}
					textBuffer.setLength(0);
					textBuffer.append(menuTexts[16]);
					drawMessageBox(canvas.graphics);
					canvas.flushGraphics();
					startLevel(false);
					resetLevelState();
				}
			}
			return;
		}
		// Particles and floating scores keep moving in every later state, including game over and
		// level end.
		updateBulletHits();
		updateHitEffects();
		// Game over returns to the main menu once 99 nowTime units have passed.
		if (gameOverState) {
			if (gameOverTime < nowTime - 99L) {
				mainScreen.returnToMenu(0);
			}
			return;
		}
		// Transformation runs in three steps. Step 0 waits for the first animation and picks the
		// next action by size. Step 1 waits for the loader thread to clear heroSheetLoading. Step
		// 2 waits for the last animation, then flips largeMode and jumpSpeed and grants
		// invulnerableTimeMax updates of invulnerability.
		if (transforming) {
			transformAnimator.update();
			switch (transformStep) {
			case 0:
				if (transformAnimator.isFinished()) {
					if (!largeMode) {
						transformAnimator.setAction(2);
					} else {
						transformAnimator.setAction(4);
					}
					transformStep = 1;
					return;
				}
				break;
			case 1:
				if (!heroSheetLoading) {
					if (!largeMode) {
						transformAnimator.setSpeed(3);
					} else {
						transformAnimator.setSpeed(5);
					}
					transformStep = 2;
					return;
				}
				break;
			case 2:
				if (transformAnimator.isFinished()) {
					if (largeMode) {
						jumpSpeed = 10;
						largeMode = false;
						transforming = false;
					} else {
						jumpSpeed = 12;
						largeMode = true;
						transforming = false;
					}
					invulnerableTime = invulnerableTimeMax;
				}
				break;
			default:
				break;
			}
			return;
		}
		if (invulnerableTime > 0) {
			invulnerableTime--;
		}
		// Level-clear sequence. moveHero or updateBosses has already incremented level, so the
		// next level is the one being loaded.
		if (levelEnd) {
			switch (clearState) {
			case 0:
				// After 33 units: award 5000 when every counted enemy pickup and item was taken,
				// then load the next level on a new thread. levelStarted is cleared first so phase
				// 1 can see when the load ends.
				if (levelEndTime < nowTime - 33L) {
					clearState = 1;
					levelStarted = false;
					bossLevel = false;
					for (int i = 0; i < bossLevels.length; i++) {
						if (level == bossLevels[i]) {
							bossLevel = true;
						}
					}
					if (enemyTotal == enemiesKilled && itemTotal == itemsGot) {
						score += 5000;
						perfectBonus = true;
					}
					if (level != 21) {
						new Thread() {
							private final GameScreen screen;

							{
								screen = GameScreen.this;
							}

							public final void run() {
								screen.startLevel(false);
							}
						}.start();
						return;
					}
				}
				break;
			// Converts each remaining second into 50 points, one per update; 40 seconds left gives
			// 40 updates and 2000 points. The phase ends only when the count is done and the new
			// level has loaded, or on level 21.
			case 1:
				tallyLeft--;
				if (tallyLeft >= 0) {
					score += 50;
				}
				if (tallyLeft < 0) {
					tallyLeft = 0;
				}
				if (tallyLeft <= 0 && levelStarted || tallyLeft <= 0
						&& level == 21) {
					clearState = 2;
					tallyLeft = 0;
					blinkOn = false;
					blinkTime = nowTime;
					return;
				}
				break;
			// Waits for select while the prompt blinks every 10 units, then records the level's
			// scores.
			case 2:
				if (blinkTime < nowTime - 10L) {
					blinkOn = !blinkOn;
					blinkTime = nowTime;
				}
				if (selectPressed) {
					recordLevelScore();
					if (level == 21) {
						backupState();
						saveRecords();
						levelEnd = false;
						startLevel(false);
						return;
					}
					// When the new level number is 3, 6, 9, 12, 15 or 18, progress is backed up
					// and saved and phase 3 shows a checkpoint message first; other levels go
					// straight to the coin checks.
					if (level != 3 && level != 6 && level != 9 && level != 12
							&& level != 15 && level != 18) {
						// A first coin earned during this level gets its own notice (phase 4); any
						// coin leads to the offer in phase 5; with no coin, resetLevelState clears
						// levelEnd and play continues in the loaded level.
						if (coinsAtStart < 1 && coins >= 1) {
							clearState = 4;
							return;
						}
						if (coins >= 1) {
							clearState = 5;
							return;
						}
						resetLevelState();
						return;
					}
					backupState();
					saveRecords();
					clearState = 3;
					return;
				}
				break;
			case 3:
				if (blinkTime < nowTime - 10L) {
					blinkOn = !blinkOn;
					blinkTime = nowTime;
				}
				if (selectPressed) {
					if (coinsAtStart < 1 && coins >= 1) {
						clearState = 4;
						return;
					}
					if (coins >= 1) {
						clearState = 5;
						return;
					}
					resetLevelState();
					return;
				}
				break;
			case 4:
				if (blinkTime < nowTime - 10L) {
					blinkOn = !blinkOn;
					blinkTime = nowTime;
				}
				if (selectPressed) {
					confirmChoice = false;
					clearState = 5;
					return;
				}
				break;
			// Yes/no choice: the key in upPressed selects yes and downPressed selects no. Yes
			// spends one coin and passes lastLevel to mainScreen; mask 131072, or select on no,
			// continues into the next level.
			case 5:
				if (upPressed) {
					confirmChoice = true;
				} else if (downPressed) {
					confirmChoice = false;
				}
				if (selectPressed && confirmChoice) {
					lastLevel = level;
					levelSelected = true;
					coins--;
					mainScreen.enter();
				}
				if (!isKeyPressed(131072)
						&& (!selectPressed || confirmChoice)) {
					break;
				}
				resetLevelState();
				break;
			default:
				break;
			}
			return;
		}
		// With all bosses beaten, only their fall-off runs until updateBosses ends the level.
		if (bossDefeated) {
			updateBosses();
			return;
		}
		// The timer drops by one per update; below zero the hero dies. Under 330 units (10 shown
		// seconds) the HUD time blinks every 5 units.
		timeRemaining -= 1L;
		if (timeRemaining < 0L && !heroDead) {
			hurtHero(true);
		}
		if (timeRemaining < 330L) {
			if (blinkTime < nowTime - 5L) {
				blinkOn = !blinkOn;
				blinkTime = nowTime;
			}
		} else {
			blinkOn = false;
		}
		// Death sequence: once the death action finishes, or 20 units pass, the hero switches to
		// action 11 with an upward speed of 9. It then falls with the usual gravity until its top
		// is below the screen, when the level restarts at the cost of a life.
		if (heroDead) {
			heroAnimator.update();
			if (heroAnimator.isFinished() || deathTime < nowTime - 20L && deathPhase != 1) {
				heroAnimator.setAction(11);
				heroVelY = 9;
				deathPhase = 1;
			}
			if (deathPhase != 1) {
				return;
			}
			heroY -= heroVelY;
			if (heroVelY > -maxFallSpeed) {
				heroVelY--;
			}
			if (heroY - cameraY > areaHeight) {
				startLevel(true);
				resetLevelState();
			}
			return;
		}
		if (heroBlinkTime < nowTime - 5L) {
			heroBlinkTime = nowTime;
			heroBlink = !heroBlink;
		}
		// Touching the power-up makes a small hero transform, reloading the large sheet on a
		// separate thread; a hero already large gets 2000 points instead.
		if (powerUp[2] == 1) {
			int powerUpX = powerUp[0];
			int powerUpY = powerUp[1];
			if (overlapsRect(powerUpX, powerUpY, spriteSheet.getWidth(0),
					spriteSheet.getHeight(0))) {
				powerUp[2] = 0;
				if (!largeMode) {
					heroSheetLoading = true;
					transforming = true;
					transformStep = 0;
					transitionTime = nowTime;
					invulnerableTime = invulnerableTimeMax;
					if (!largeMode) {
						transformAnimator.setSpeed(0);
					} else {
						transformAnimator.setSpeed(1);
					}
					new Thread() {
						private final GameScreen screen;
							
						{
							screen = GameScreen.this;
						}

						public final void run() {
							GameScreen.reloadHeroSheetOf(screen);
						}
					}.start();
				} else {
					score += 2000;
					spawnHitEffect(2000, powerUpX, powerUpY);
				}
			}
		}
		if (transforming) {
			return;
		}
		heroAnimator.update();
		if (bossLevel) {
			updateBosses();
		} else {
			updateEnemies();
		}
		updateEnemyBullets();
		// Shifts the velocity history; three zero speeds in a row count as standing and set
		// landed.
		prevHeroX = heroX;
		prevHeroY = heroY;
		prevPrevVelY = prevVelY;
		prevVelY = heroVelY;
		if (heroVelY == 0 && prevVelY == 0 && prevPrevVelY == 0 && !landed) {
			landed = true;
		}
		// landed from a ledge or spring expires after jumpGrace updates.
		if (landed && this.jumpGrace != 0) {
			this.jumpGrace--;
			if (this.jumpGrace == 0) {
				landed = false;
			}
		}
		// Platforms move first so landOnPlatform can carry the hero before keys and collisions are
		// applied for this update.
		updateSprites();
		if (heroSheet != null) {
			updateHero();
		}
		// false means the hero died or reached the exit, so the camera must not move this update.
		if (!moveHero()) {
			return;
		}
		// Vertical scrolling follows only when the hero moves toward an edge and is inside the
		// margin band on that side.
		if (heroY - cameraY + heroHeight > areaHeight - scrollMarginY - 0 && heroY - prevHeroY > 0) {
			scrollY(heroY - prevHeroY);
		} else if (heroY - cameraY < scrollMarginY && heroY - prevHeroY < 0) {
			scrollY(heroY - prevHeroY);
		}
		// The camera first follows by the hero's own move, then adds 2 pixels per update while the
		// hero is still inside the margin, so it catches up over a few updates.
		if (heroX < prevHeroX) {
			if (heroX - cameraX - heroWidth < scrollMarginX) {
				scrollX(heroX - prevHeroX);
			}
			if (heroX - cameraX - heroWidth < scrollMarginX) {
				scrollX(-2);
				return;
			}
		} else if (heroX > prevHeroX) {
			if (heroX - cameraX + heroWidth * 2 > areaWidth - scrollMarginX
					&& heroX - prevHeroX > 0) {
				scrollX(heroX - prevHeroX);
			}
			if (heroX - cameraX + heroWidth * 2 > areaWidth - scrollMarginX
					&& heroX - prevHeroX > 0) {
				scrollX(2);
			}
		}
	}

	/**
	 * Runs on its own thread during a transformation. It loads the sheet for the opposite size
	 * because largeMode flips only at the end of update's transform step 2.
	 */
	private void reloadHeroSheet() {
		try {
			heroSheet.release();
			heroSheet = null;
			System.gc();
			Thread.yield();
			System.gc();
			if (largeMode) {
				heroSheet = new ResourceFile("/c.csa2", true);
			} else {
				heroSheet = new ResourceFile("/sc.csa2", true);
			}
			heroAnimator.setSheet(heroSheet);
			heroAnimator.setAction(1);
		} catch (Exception ex) {
		}
		// Keeps heroSheetLoading set until transitionDelay units after the transform began, so
		// step 1 in update cannot finish early even when loading is fast.
		while (transitionTime > nowTime - transitionDelay) {
			try {
				Thread.sleep(10L);
			} catch (Exception ex) {
			}
		}
		heroSheetLoading = false;
	}

	/**
	 * Steps every occupied enemy slot: waking dormant enemies, despawning those 96 pixels beyond
	 * the buffer, running death falls, checking hero contact, moving, firing once and turning at
	 * walls or gaps.
	 */
	private void updateEnemies() {
		for (int i = 0; i < enemies.length; i++) {
			if (enemies[i][0] != 0) {
				enemyAnimators[i].update();
				// A dormant enemy wakes when the hero's box comes within 80 pixels horizontally:
				// it throws a type 3 particle burst and plays its "Active" animation once, then
				// state 2 waits for that animation to finish.
				if (enemies[i][8] == 1) {
					if (heroX + heroWidth > enemies[i][3] - 80
							&& heroX < enemies[i][3] + 80) {
						enemies[i][8] = 2;
						spawnBullet(enemies[i][3]
								+ enemyDefs[enemies[i][0] - 1][4] / 2, enemies[i][4], 3, 0, 0);
						enemyAnimators[i].playOnce(new StringBuffer()
								.append(enemyDefs[enemies[i][0] - 1][0] + 1).append("Active").toString());
					}
				} else if (enemies[i][8] == 2) {
					if (enemyAnimators[i].isFinished()) {
						enemies[i][8] = 0;
						enemies[i][6] = 1;
						if (enemyDefs[enemies[i][0] - 1][1] == 1) {
							enemyAnimators[i].play(new StringBuffer()
									.append(enemyDefs[enemies[i][0] - 1][0] + 1).append("l").toString());
						} else {
							enemyAnimators[i].play(new StringBuffer()
									.append(enemyDefs[enemies[i][0] - 1][0] + 1).append("d").toString());
						}
					}
				} else if (enemies[i][3] < cameraX - 96) {
					removeEnemy(i);
				} else if (enemies[i][3] > cameraX + bufferW + 96) {
					removeEnemy(i);
				} else if (enemies[i][4] >= cameraY - 96
						&& enemies[i][4] <= (levelRows + 1) * 12) {
					if (enemies[i][4] > cameraY + bufferH + 96) {
						removeEnemy(i);
					} else if (enemies[i][5] == -100) {
						if (enemyAnimators[i].isFinished()) {
							enemyAnimators[i].play(new StringBuffer()
									.append(enemyDefs[enemies[i][0] - 1][0] + 1).append("Dead").toString());
							enemies[i][5] = -101;
							enemies[i][9] = -5;
						}
					} else if (enemies[i][5] == -101) {
						// Falling (-101): the speed grows by 1 each update from -5, so the body
						// first rises 4, 3, 2 and 1 pixels, then drops faster and faster until
						// despawned below the view.
						enemies[i][9]++;
						enemies[i][4] += enemies[i][9];
					} else if (!checkEnemyHit(i)) {
						if (enemyDefs[enemies[i][0] - 1][1] == 1) {
							if (enemies[i][6] == 0) {
								enemies[i][3] += enemyDefs[enemies[i][0] - 1][2];
							} else {
								enemies[i][3] -= enemyDefs[enemies[i][0] - 1][2];
							}
						} else if (enemies[i][6] == 0) {
							enemies[i][4] += enemyDefs[enemies[i][0] - 1][2];
						} else {
							enemies[i][4] -= enemyDefs[enemies[i][0] - 1][2];
						}
						// Fire modes trigger once and reset [7] to 0. Mode 1 fires when the hero
						// is more than 15 pixels ahead in the facing direction, mode 2 when the
						// hero is within 7 pixels either side, and mode 3 fires with x step ±2
						// once the hero is 22 pixels ahead.
						if (enemies[i][7] == 1) {
							if (enemies[i][6] == 0) {
								if (heroX > enemies[i][3]
										+ fireRanges[enemies[i][7]]) {
									enemies[i][7] = 0;
									spawnEnemyBullet(i, enemyDefs[enemies[i][0] - 1][2], 0);
								}
							} else if (heroX < enemies[i][3]
									- fireRanges[enemies[i][7]]) {
								enemies[i][7] = 0;
								spawnEnemyBullet(i, 0, 0);
							}
						} else if (enemies[i][7] == 2) {
							if (heroX > enemies[i][3]
									- fireRanges[enemies[i][7]]
									&& heroX < enemies[i][3]
											+ fireRanges[enemies[i][7]]) {
								enemies[i][7] = 0;
								spawnEnemyBullet(i, 0, 1);
							}
						} else if (enemies[i][7] == 3) {
							if (enemies[i][6] == 0) {
								if (heroX > enemies[i][3]
										+ fireRanges[enemies[i][7]]) {
									enemies[i][7] = 0;
									spawnEnemyBullet(i, 2, 2);
								}
							} else if (heroX < enemies[i][3]
									- fireRanges[enemies[i][7]]) {
								enemies[i][7] = 0;
								spawnEnemyBullet(i, -2, 3);
							}
						}
						int unusedA = 0;
						int unusedB = 0;
						int wallRow;
						int floorRow;
						// Wall and floor probes: vertical movers test their own row, walkers test
						// 8 pixels above and below their bottom edge, at the front column ((x - 5)
						// / 12 when moving left, (x + width) / 12 when moving right).
						if (enemyDefs[enemies[i][0] - 1][1] == 2) {
							wallRow = enemies[i][4] / 12;
							floorRow = enemies[i][4] / 12;
						} else {
							wallRow = (enemies[i][4] - 8) / 12;
							floorRow = (enemies[i][4] + 8) / 12;
						}
						int colLeft = (enemies[i][3] - 5) / 12;
						int colRight = (enemies[i][3] + enemyDefs[enemies[i][0] - 1][4]) / 12;
						// Turns around on layer-1 values 2..62 or -1, or on an empty floor cell
						// when the type does not walk off edges ([7] == 0), and plays the matching
						// walk animation.
						if (enemies[i][6] == 0) {
							if ((tileMap.layers[1][wallRow][colRight] > 1 && tileMap.layers[1][wallRow][colRight] < 63)
									|| tileMap.layers[1][wallRow][colRight] == -1
									|| ((tileMap.layers[1][floorRow][colRight] == 0 || tileMap.layers[1][floorRow][colRight] == 0) && enemyDefs[enemies[i][0] - 1][7] == 0)) {
								enemies[i][6] = 1;
								if (enemyDefs[enemies[i][0] - 1][1] == 1) {
									enemyAnimators[i].play(new StringBuffer()
											.append(enemyDefs[enemies[i][0] - 1][0] + 1).append("l").toString());
								} else {
									enemyAnimators[i].play(new StringBuffer()
											.append(enemyDefs[enemies[i][0] - 1][0] + 1).append("d").toString());
								}
							}
						} else if ((tileMap.layers[1][wallRow][colLeft] > 1 && tileMap.layers[1][wallRow][colLeft] < 63)
								|| tileMap.layers[1][wallRow][colLeft] == -1
								|| (tileMap.layers[1][floorRow][colLeft] == 0 && enemyDefs[enemies[i][0] - 1][7] == 0)) {
							enemies[i][6] = 0;
							if (enemyDefs[enemies[i][0] - 1][1] == 1) {
								enemyAnimators[i].play(new StringBuffer()
										.append(enemyDefs[enemies[i][0] - 1][0] + 1).append("r").toString());
							} else {
								enemyAnimators[i].play(new StringBuffer()
										.append(enemyDefs[enemies[i][0] - 1][0] + 1).append("u").toString());
							}
						}
					}
				} else {
					removeEnemy(i);
				}
			}
		}
	}

	/**
	 * Places a boss in the first free slot unless one already started from the same cell; it is
	 * only accepted while levelStarted is false, during startLevel's initial scan.
	 */
	private void spawnBoss(int col, int row, int kind) {
		if (levelStarted) {
			return;
		}
		int found = 0;
		byte freeSlot = -1;
		for (int i = 0; i < enemyStates.length; i++) {
			if (freeSlot == -1 && enemyStates[i][0] == 0) {
				freeSlot = (byte) i;
			}
			if (enemyStates[i][1] == col && enemyStates[i][2] == row) {
				found = 1;
			}
		}
		if (freeSlot != -1 && found == 0) {
			enemyStates[freeSlot][0] = kind;
			enemyStates[freeSlot][1] = col;
			enemyStates[freeSlot][2] = row;
			enemyStates[freeSlot][3] = col * 12;
			// Kind 5 is lifted 28 pixels; every other kind stands on the bottom of its cell.
			if (kind == 5) {
				enemyStates[freeSlot][4] = (row + 1) * 12 - 28;
			} else {
				enemyStates[freeSlot][4] = (row + 1) * 12;
			}
			enemyStates[freeSlot][5] = enemyTypes[enemyStates[freeSlot][0] - 1][3];
			enemyStates[freeSlot][6] = enemyTypes[enemyStates[freeSlot][0] - 1][1];
			enemyStates[freeSlot][7] = enemyTypes[enemyStates[freeSlot][0] - 1][8];
			enemyStates[freeSlot][8] = enemyTypes[enemyStates[freeSlot][0] - 1][9];
			enemyStates[freeSlot][9] = 0;
			enemyStates[freeSlot][10] = 2;
			enemyStates[freeSlot][11] = 0;
			enemyStates[freeSlot][12] = 0;
			enemyStates[freeSlot][13] = 0;
			// Reload time between shots: 55 for kind 1, 15 for kinds 3 and 4, 60 for the rest.
			if (kind == 1) {
				enemyStates[freeSlot][14] = 55;
			} else if (kind != 4 && kind != 3) {
				enemyStates[freeSlot][14] = 60;
			} else {
				enemyStates[freeSlot][14] = 15;
			}
			enemyAnimators[freeSlot].play(new StringBuffer()
					.append(enemyTypes[enemyStates[freeSlot][0] - 1][0] + 1).append("r").toString());
		}
	}

	/**
	 * Steps every boss slot: the death fall, contact with the hero, kind-specific movement, firing
	 * and turning. The last boss falling out of view ends the level like reaching the exit.
	 */
	private void updateBosses() {
		for (int i = 0; i < enemyStates.length; i++) {
			if (enemyStates[i][0] != 0) {
				enemyAnimators[i].update();
				// Dying bosses fill the bar; when this was the only live slot, bossDefeated makes
				// update run nothing but this fall.
				if (enemyStates[i][5] == -100) {
					bossHealth = 100;
					if (enemyAnimators[i].isFinished()) {
						enemyAnimators[i].play(new StringBuffer()
								.append(enemyTypes[enemyStates[i][0] - 1][0] + 1).append("Dead").toString());
						enemyStates[i][5] = -101;
						enemyStates[i][9] = -2;
						int allGone = 1;
						for (int j = 0; j < enemyStates.length; j++) {
							if (j != i && enemyStates[j][0] != 0) {
								allGone = 0;
							}
						}
						if (allGone != 0) {
							bossDefeated = true;
						}
					}
				} else if (enemyStates[i][5] == -101) {
					// Falling bosses speed up to 5 pixels per update. Below the view, the last one
					// ends the level; otherwise its slot is freed and normal updates resume.
					bossHealth = 100;
					if (enemyStates[i][9] < 5) {
						enemyStates[i][9]++;
					}
					enemyStates[i][4] += enemyStates[i][9];
					if (enemyStates[i][4] > cameraY + bufferH + 96) {
						int allGone = 1;
						for (int j = 0; j < enemyStates.length; j++) {
							if (enemyStates[j][0] != 0 && j != i) {
								allGone = 0;
							}
						}
						if (allGone != 0) {
							secondsUsed = (int) (3267L - timeRemaining) / 33;
							level++;
							if (level > 21) {
								level = 0;
							}
							levelEnd = true;
							tallyLeft = timeSeconds;
							levelEndTime = nowTime;
						} else {
							enemyStates[i][0] = 0;
							bossDefeated = false;
						}
					}
				} else {
					// After a contact, checkBossHit is skipped for 60 updates so one touch counts
					// only once.
					if (enemyStates[i][12] > 0) {
						enemyStates[i][12]--;
					}
					if (enemyStates[i][12] <= 0 && checkBossHit(i)) {
						enemyStates[i][12] = 60;
					} else {
						int kind;
						switch (kind = enemyStates[i][0] - 1) {
						case 0:
						case 1:
							// Kinds 1 and 2 move one step along their direction; with [13] set,
							// each direction also moves diagonally, for example direction 1 goes
							// +x and -y.
							if (enemyStates[i][13] == 1) {
								if (enemyStates[i][6] == 1) {
									enemyStates[i][4] -= enemyStates[i][10];
									enemyStates[i][3] += enemyStates[i][10];
								} else if (enemyStates[i][6] == 3) {
									enemyStates[i][4] += enemyStates[i][10];
									enemyStates[i][3] -= enemyStates[i][10];
								} else if (enemyStates[i][6] == 2) {
									enemyStates[i][4] += enemyStates[i][10];
									enemyStates[i][3] += enemyStates[i][10];
								} else if (enemyStates[i][6] == 0) {
									enemyStates[i][4] -= enemyStates[i][10];
									enemyStates[i][3] -= enemyStates[i][10];
								}
							} else if (enemyStates[i][6] == 1) {
								enemyStates[i][3] += enemyStates[i][10];
							} else if (enemyStates[i][6] == 3) {
								enemyStates[i][3] -= enemyStates[i][10];
							} else if (enemyStates[i][6] == 2) {
								enemyStates[i][4] += enemyStates[i][10];
							} else if (enemyStates[i][6] == 0) {
								enemyStates[i][4] -= enemyStates[i][10];
							}
							// Kind 1 speeds up as it loses health: below full it fires every 40,
							// at half health every 30 with diagonal moves, at a third with step 3.
							// With 200 health that is below 200, at 100 and at 66.
							if (kind == 0) {
								if (enemyStates[i][5] < enemyTypes[enemyStates[i][0] - 1][3]) {
									enemyStates[i][10] = 2;
									enemyStates[i][14] = 40;
									if (enemyStates[i][5] <= enemyTypes[enemyStates[i][0] - 1][3] / 2) {
										enemyStates[i][14] = 30;
										enemyStates[i][13] = 1;
									}
									if (enemyStates[i][5] <= enemyTypes[enemyStates[i][0] - 1][3] / 3) {
										enemyStates[i][10] = 3;
									}
								}
								// Each stomp takes 50 health, so 200 goes to 150, 100 and 50, and
								// the bar shows 25, 50 and 75.
								if (enemyStates[i][5] == 150) {
									bossHealth = 25;
								} else if (enemyStates[i][5] == 100) {
									bossHealth = 50;
								} else if (enemyStates[i][5] == 50) {
									bossHealth = 75;
								}
							}
							if (enemyStates[i][11] > 0) {
								enemyStates[i][11]--;
								break;
							}
							// Fire mode 1: kind 2 fires bullet kind 5 with x step -3 and plays
							// "1Fire", then mode 2 waits; other kinds fire kind 1 straight down
							// and wait [14] updates.
							if (enemyStates[i][7] == 1) {
								if (kind == 1) {
									if (enemyStates[i][6] == 1) {
										spawnEnemyBullet(i, -3, 5);
									} else {
										spawnEnemyBullet(i, -3, 5);
									}
									enemyAnimators[i].playOnce("1Fire");
									enemyStates[i][7] = 2;
									break;
								}
								if (enemyStates[i][6] == 0) {
									enemyStates[i][11] = enemyStates[i][14];
									spawnEnemyBullet(i, 0, 1);
									break;
								}
								enemyStates[i][11] = enemyStates[i][14];
								spawnEnemyBullet(i, 0, 1);
								break;
							}
							// Mode 2 returns to mode 1 when the fire animation ends, or 10 updates
							// after the countdown reaches zero.
							if (enemyStates[i][7] == 2) {
								enemyStates[i][11]--;
								if (!enemyAnimators[i].isFinished() && enemyStates[i][11] >= -10) {
									break;
								}
								enemyAnimators[i].play("1r");
								enemyStates[i][7] = 1;
								enemyStates[i][11] = enemyStates[i][14];
							}
							break;
						// Kinds 3 and 4 move the same way without diagonals and fire only in mode
						// 2 while moving in one direction: kind 3 fires right when heading -x,
						// kind 4 fires left when heading +x.
						case 2:
						case 3:
							if (enemyStates[i][6] == 1) {
								enemyStates[i][3] += enemyStates[i][10];
							} else if (enemyStates[i][6] == 3) {
								enemyStates[i][3] -= enemyStates[i][10];
							} else if (enemyStates[i][6] == 2) {
								enemyStates[i][4] += enemyStates[i][10];
							} else if (enemyStates[i][6] == 0) {
								enemyStates[i][4] -= enemyStates[i][10];
							}
							if (enemyStates[i][11] > 0) {
								enemyStates[i][11]--;
								break;
							}
							if (enemyStates[i][7] == 2) {
								if (kind == 2 && enemyStates[i][6] == 3) {
									enemyStates[i][11] = enemyStates[i][14];
									spawnEnemyBullet(i, 4, 4);
									break;
								}
								if (kind == 3 && enemyStates[i][6] == 1) {
									enemyStates[i][11] = enemyStates[i][14];
									spawnEnemyBullet(i, -4, 4);
								}
							}
							break;
						// Kind 5 hops: [11] counts down to -7 and y moves by -[11] each update.
						// From 8 the steps are 7, 6, ... -7, rising 28 pixels and landing where it
						// started.
						case 4: {
							if (enemyStates[i][11] > -7) {
								enemyStates[i][11]--;
								if (enemyStates[i][6] == 1) {
									enemyStates[i][3] += 2;
								} else if (enemyStates[i][6] == 3) {
									enemyStates[i][3] -= 2;
								}
								enemyStates[i][4] -= enemyStates[i][11];
								break;
							}
							// The first hop after the phase flag is set switches to the
							// "1rl"/"1rr" animations once, marked by -8.
							if (enemyStates[i][11] == -7 && enemyStates[i][13] == 1) {
								enemyStates[i][11] = -8;
								if (enemyStates[i][6] == 1) {
									enemyAnimators[i].play("1rl");
								} else if (enemyStates[i][6] == 3) {
									enemyAnimators[i].play("1rr");
								}
							} else if (enemyStates[i][6] == 1) {
								enemyStates[i][3] += enemyStates[i][10];
							} else if (enemyStates[i][6] == 3) {
								enemyStates[i][3] -= enemyStates[i][10];
							}
							// Below full health this kind walks at 4 and uses the phase flag; at
							// half health it walks at 6.
							if (enemyStates[i][5] < enemyTypes[enemyStates[i][0] - 1][3]) {
								enemyStates[i][10] = 4;
								enemyStates[i][13] = 1;
								if (enemyStates[i][5] <= enemyTypes[enemyStates[i][0] - 1][3] / 2) {
									enemyStates[i][10] = 6;
								}
							}
							// A -1 tile ahead reverses the walk and starts a new hop.
							int rowBoss = (enemyStates[i][4] - 8) / 12;
							int colBoss = (enemyStates[i][3] + enemyTypes[enemyStates[i][0] - 1][4]) / 12;
							if (rowBoss < levelRows && colBoss < levelCols) {
								if (enemyStates[i][6] == 1) {
									if (tileMap.layers[1][rowBoss][colBoss] == -1) {
										enemyStates[i][11] = 8;
										enemyStates[i][6] = 3;
										enemyAnimators[i].play(new StringBuffer()
												.append(enemyTypes[enemyStates[i][0] - 1][0] + 1).append("l").toString());
									}
									break;
								}
								if (enemyStates[i][6] == 3 && tileMap.layers[1][rowBoss][colBoss] == -1) {
									enemyStates[i][11] = 8;
									enemyStates[i][6] = 1;
									enemyAnimators[i].play(new StringBuffer()
											.append(enemyTypes[enemyStates[i][0] - 1][0] + 1).append("r").toString());
								}
								break;
							}
							// Outside the map the probe is skipped and the generic turning below
							// is not run for this boss.
							continue;
						}
						default:
							break;
						}
						// Turning for kinds 1 to 4 on walls, -1 tiles or gaps. Normally the
						// direction reverses (0 with 2, 1 with 3); with [13] set it rotates 0, 3,
						// 2, 1.
						if (kind != 4) {
							int rowA = 0;
							int rowB = 0;
							int rowTop = (enemyStates[i][4] - 8) / 12;
							int rowBot = (enemyStates[i][4] + 8) / 12;
							int colF = (enemyStates[i][3] + enemyTypes[enemyStates[i][0] - 1][4]) / 12;
							if (enemyStates[i][6] == 0) {
								if ((tileMap.layers[1][rowTop][colF] > 1 && tileMap.layers[1][rowTop][colF] < 63)
										|| tileMap.layers[1][rowTop][colF] == -1
										|| ((tileMap.layers[1][rowBot][colF] == 0 || tileMap.layers[1][rowBot][colF] == 0) && enemyTypes[enemyStates[i][0] - 1][7] == 0)) {
									if (enemyStates[i][13] == 1) {
										enemyStates[i][6] = 3;
									} else {
										enemyStates[i][6] = 2;
									}
									enemyAnimators[i].play(new StringBuffer()
											.append(enemyTypes[enemyStates[i][0] - 1][0] + 1).append("l").toString());
								}
							} else if (enemyStates[i][6] == 2) {
								if ((tileMap.layers[1][rowTop][colF] > 1 && tileMap.layers[1][rowTop][colF] < 63)
										|| tileMap.layers[1][rowTop][colF] == -1
										|| ((tileMap.layers[1][rowBot][colF] == 0 || tileMap.layers[1][rowBot][colF] == 0) && enemyTypes[enemyStates[i][0] - 1][7] == 0)) {
									if (enemyStates[i][13] == 1) {
										enemyStates[i][6] = 1;
									} else {
										enemyStates[i][6] = 0;
									}
									enemyAnimators[i].play(new StringBuffer()
											.append(enemyTypes[enemyStates[i][0] - 1][0] + 1).append("r").toString());
								}
							} else if (enemyStates[i][6] == 1) {
								if ((tileMap.layers[1][rowTop][colF] > 1 && tileMap.layers[1][rowTop][colF] < 63)
										|| tileMap.layers[1][rowTop][colF] == -1
										|| ((tileMap.layers[1][rowBot][colF] == 0 || tileMap.layers[1][rowBot][colF] == 0) && enemyTypes[enemyStates[i][0] - 1][7] == 0)) {
									if (enemyStates[i][13] == 1) {
										enemyStates[i][6] = 0;
									} else {
										enemyStates[i][6] = 3;
									}
									enemyAnimators[i].play(new StringBuffer()
											.append(enemyTypes[enemyStates[i][0] - 1][0] + 1).append("l").toString());
								}
							} else if (enemyStates[i][6] == 3
									&& ((tileMap.layers[1][rowTop][colF] > 1 && tileMap.layers[1][rowTop][colF] < 63)
											|| tileMap.layers[1][rowTop][colF] == -1 || ((tileMap.layers[1][rowBot][colF] == 0 || tileMap.layers[1][rowBot][colF] == 0) && enemyTypes[enemyStates[i][0] - 1][7] == 0))) {
								if (enemyStates[i][13] == 1) {
									enemyStates[i][6] = 2;
								} else {
									enemyStates[i][6] = 1;
								}
								enemyAnimators[i].play(new StringBuffer()
										.append(enemyTypes[enemyStates[i][0] - 1][0] + 1).append("r").toString());
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Moves platforms, switch blocks and falling platforms, carries the hero on whichever one he
	 * stands on, and frees those far off screen.
	 */
	private void updateSprites() {
		for (int i = 0; i < platforms.length; i++) {
			if (platforms[i][0] != 0) {
				if (platforms[i][3] < cameraX - 96) {
					removePlatform(i);
				} else if (platforms[i][3] > cameraX + bufferW + 96) {
					removePlatform(i);
				} else {
					short oldX = platforms[i][3];
					if (platforms[i][5] == 0) {
						platforms[i][4] -= platformTypes[platforms[i][0] - 1][2];
					} else if (platforms[i][5] == 2) {
						platforms[i][4] += platformTypes[platforms[i][0] - 1][2];
					} else if (platforms[i][5] == 1) {
						platforms[i][3] += platformTypes[platforms[i][0] - 1][2];
					} else if (platforms[i][5] == 3) {
						platforms[i][3] -= platformTypes[platforms[i][0] - 1][2];
					}
					// The x change is passed back so the hero rides with the platform.
					landOnPlatform(i, oldX - platforms[i][3]);
					int rowP = platforms[i][4] / 12;
					int rowPBottom = (platforms[i][4] + 12 - 1) / 12;
					int rowPTop = (platforms[i][4] - 1) / 12;
					int colPLeft = (platforms[i][3] + 1) / 12;
					int colPRight = (platforms[i][3] + 12 - 1) / 12;
					short tileP = 0;
					if (platforms[i][5] == 0) {
						tileP = tileMap.layers[1][rowP][colPLeft];
					} else if (platforms[i][5] == 2) {
						tileP = tileMap.layers[1][rowPBottom][colPLeft];
					} else if (platforms[i][5] == 1) {
						tileP = tileMap.layers[1][rowPTop][colPRight];
					} else if (platforms[i][5] == 3) {
						tileP = tileMap.layers[1][rowPTop][colPLeft];
					}
					// direction tiles 32..36 turn the platform around
					short tileCodeP;
					if ((tileCodeP = (short) (tileP & 0x7f)) >= 32
							&& tileCodeP <= 36) {
						// Map codes 33..36 become directions 0..3; code 32 gives -1, which no
						// branch moves, so the platform stops.
						platforms[i][5] = (short) (tileCodeP - 32 - 1);
					}
				}
			}
		}
		// Switch blocks move only once their switch is on; when off they still hold the hero.
		for (int i = 0; i < hazards.length; i++) {
			if (hazards[i][3] >= cameraX - 96
					&& hazards[i][3] <= cameraX + bufferW + 96) {
				if (hazards[i][0] != 0 && triggerBlockOn[i]) {
					short oldH = hazards[i][3];
					if (hazards[i][5] == 0) {
						hazards[i][4] -= hazardTypes[hazards[i][0] - 1][2];
					} else if (hazards[i][5] == 2) {
						hazards[i][4] += hazardTypes[hazards[i][0] - 1][2];
					} else if (hazards[i][5] == 1) {
						hazards[i][3] += hazardTypes[hazards[i][0] - 1][2];
					} else if (hazards[i][5] == 3) {
						hazards[i][3] -= hazardTypes[hazards[i][0] - 1][2];
					}
					landOnBlock(i, oldH - hazards[i][3]);
					int rowH = hazards[i][4] / 12;
					int rowHBottom = (hazards[i][4] + 12 - 1) / 12;
					int rowHTop = (hazards[i][4] - 1) / 12;
					int colHLeft = (hazards[i][3] + 1) / 12;
					int colHRight = (hazards[i][3] + 12 - 1) / 12;
					short tileH = 0;
					if (hazards[i][5] == 0) {
						tileH = tileMap.layers[1][rowH][colHLeft];
					} else if (hazards[i][5] == 2) {
						tileH = tileMap.layers[1][rowHBottom][colHLeft];
					} else if (hazards[i][5] == 1) {
						tileH = tileMap.layers[1][rowHTop][colHRight];
					} else if (hazards[i][5] == 3) {
						tileH = tileMap.layers[1][rowHTop][colHLeft];
					}
					short tileCodeH;
					if ((tileCodeH = (short) (tileH & 0x7f)) >= 32
							&& tileCodeH <= 36) {
						hazards[i][5] = (short) (tileCodeH - 32 - 1);
					}
				} else if (hazards[i][0] != 0) {
					landOnBlock(i, 0);
				}
			}
		}
		// Falling platforms: they hold still until landed on, then fall with the speed growing by
		// a quarter pixel per update up to maxFallSpeed, 5 pixels.
		for (int i = 0; i < springs.length; i++) {
			if (springs[i][0] != 0) {
				if (springs[i][3] < cameraX - 96) {
					removeSpring(i);
				} else if (springs[i][3] > cameraX + bufferW + 96) {
					removeSpring(i);
				} else if (springs[i][4] > cameraY + bufferH + 96) {
					removeSpring(i);
				} else if (springs[i][4] < cameraY - 96) {
					removeSpring(i);
				} else {
					short oldS = springs[i][3];
					if (springs[i][5] == 1) {
						if (springs[i][6] < maxFallSpeed * 4) {
							springs[i][6]++;
						}
						springs[i][4] += springs[i][6] / 4;
					}
					if (landOnSpring(i, oldS - springs[i][3])) {
						springs[i][5] = 1;
					}
				}
			}
		}
	}

	/**
	 * Applies damage. A large hero shrinks through a transformation and survives (true); a small
	 * hero, or any forced death from the timer or falling out, dies (false).
	 */
	private boolean hurtHero(boolean force) {
		if (restartPending) {
			return true;
		}
		if (largeMode && !force) {
			heroSheetLoading = true;
			transforming = true;
			transformStep = 0;
			transitionTime = nowTime;
			invulnerableTime = invulnerableTimeMax;
			if (!largeMode) {
				transformAnimator.setSpeed(0);
			} else {
				transformAnimator.setSpeed(1);
			}
			new Thread() {
				private final GameScreen screen;

				{
					screen = GameScreen.this;
				}

				public final void run() {
					GameScreen.reloadHeroSheetOf(screen);
				}
			}.start();
			return true;
		}
		// Death freezes the time used for the tally and stats; timeRemaining 2000 gives (3267 -
		// 2000) / 33 = 38 seconds.
		deathTime = nowTime;
		heroAnimator.setSpeed(10);
		heroDead = true;
		secondsUsed = (int) (3267L - timeRemaining) / 33;
		return false;
	}

	/**
	 * Clearing the cell as well lets the same map object spawn again when scanned.
	 */
	private void removeEnemy(int i) {
		enemies[i][0] = 0;
		enemies[i][1] = 0;
		enemies[i][2] = 0;
	}

	private void removePlatform(int i) {
		platforms[i][0] = 0;
		platforms[i][1] = 0;
		platforms[i][2] = 0;
	}

	private void removeSpring(int i) {
		springs[i][0] = 0;
		springs[i][1] = 0;
		springs[i][2] = 0;
	}

	private void removeEnemyBullet(int i) {
		enemyBullets[i][0] = 0;
	}

	/**
	 * Turns keys into heroState, heroSpeed, jumps, crouching, firing and animation. Odd heroState
	 * values go with key 32 and positive speed, even values with key 4 and negative speed.
	 */
	private void updateHero() {
		// Holding mask 256 while large and standing fires a particle stream every 2 nowTime units:
		// type 1 from heroX + 23 when facing +x, type 2 from heroX + 2 when facing -x, plus part
		// of the hero's own speed.
		if (isKeyHeld(256) && !crouching && largeMode) {
			fireState = 1;
			if (heroState != 0 && heroState != 2 && heroState != 4 && heroState != 6 && heroState != 8) {
				if (heroState == 1 || heroState == 3 || heroState == 5 || heroState == 7 || heroState == 9) {
					if (heroState != 9) {
						heroAnimator.setSpeed(12);
						heroState = 9;
					} else if (heroAnimator.isFinished()) {
						heroAnimator.setSpeed(14);
					}
					if (lastFireTime < nowTime - 1L) {
						spawnBullet(heroX + 23, heroY + heroHeight - 10, 1, heroSpeed, heroVelY / 2);
						lastFireTime = nowTime;
					}
				}
			} else {
				if (heroState != 8) {
					heroAnimator.setSpeed(13);
					heroState = 8;
				} else if (heroAnimator.isFinished()) {
					heroAnimator.setSpeed(15);
				}
				if (lastFireTime < nowTime - 1L) {
					spawnBullet(heroX + 2, heroY + heroHeight - 10, 2, heroSpeed, heroVelY / 2);
					lastFireTime = nowTime;
				}
			}
		} else if (fireState == 1) {
			// On release, firing states 8 and 9 fall back to the jump states 4 and 5.
			if (heroState == 8) {
				heroState = 4;
			} else if (heroState == 9) {
				heroState = 5;
			}
			fireState = 2;
		}
		// Mask 2 stands up from a crouch only if neither head cell holds a value 1..52.
		if (isKeyPressed(2)) {
			if (crouching) {
				int colL = heroX / 12;
				int colR = (heroX + heroWidth) / 12;
				int rowH = heroY / 12;
				byte tileL = tileMap.layers[1][rowH][colL];
				byte tileR = tileMap.layers[1][rowH][colR];
				if ((tileL < 1 || tileL > 52) && (tileR < 1 || tileR > 52)) {
					crouching = false;
					crouchOffset = 0;
					if (heroState != 0 && heroState != 2 && heroState != 4 && heroState != 6
							|| heroVelY != 0 || prevPrevVelY == 1) {
						if ((heroState == 1 || heroState == 3
								|| heroState == 5 || heroState == 7)
								&& heroVelY == 0 && prevPrevVelY != 1) {
							heroState = 7;
							heroAnimator.setAction(1);
						}
					} else {
						heroState = 6;
						heroAnimator.setAction(0);
					}
				}
			} else if (heroVelY == 0 && prevVelY == 0 && prevPrevVelY == 0
					|| landed) {
				// Otherwise a jump starts when standing still for three updates or during the
				// landed grace.
				landed = false;
				jumpGrace = 0;
				heroVelY = jumpSpeed;
				if (heroState != 1 && heroState != 3) {
					if (heroState == 0 || heroState == 2) {
						heroAnimator.setAction(4);
						heroState = 4;
					}
				} else {
					heroAnimator.setAction(5);
					heroState = 5;
				}
			}
		}
		// Key 32 accelerates toward +x: 1 pixel per update up to 3 while crouching, or straight to
		// 4 standing.
		if (isKeyHeld(32) && fireState != 1) {
			if (crouching) {
				if (heroState != 1 && heroVelY == 0 && prevPrevVelY != 1) {
					heroState = 1;
					heroAnimator.setAction(8);
				}
				heroSpeed++;
				if (heroSpeed > 3) {
					heroSpeed = 3;
				}
			} else {
				if (heroState != 1 && heroVelY == 0 && prevPrevVelY != 1) {
					heroState = 1;
					heroAnimator.setAction(3);
				}
				heroSpeed += 4;
				if (heroSpeed > 4) {
					heroSpeed = 4;
				}
			}
		} else if (isKeyHeld(4) && fireState != 1) {
			// Key 4 is the mirror case toward -x.
			if (crouching) {
				if (heroState != 0 && heroVelY == 0 && prevPrevVelY != 1) {
					heroState = 0;
					heroAnimator.setAction(9);
				}
				heroSpeed--;
				if (heroSpeed < -3) {
					heroSpeed = -3;
				}
			} else {
				if (heroState != 0 && heroVelY == 0 && prevPrevVelY != 1) {
					heroState = 0;
					heroAnimator.setAction(2);
				}
				heroSpeed -= 4;
				if (heroSpeed < -4) {
					heroSpeed = -4;
				}
			}
		} else if (isKeyPressed(64) && fireState != 1) {
			// Mask 64 crouches, taking 13 pixels off the top of the hitbox.
			crouching = true;
			crouchOffset = 13;
			if (heroState != 0 && heroState != 2 && heroState != 4
					|| heroVelY != 0 || prevPrevVelY == 1) {
				if ((heroState == 1 || heroState == 3 || heroState == 5)
						&& heroVelY == 0 && prevPrevVelY != 1) {
					heroState = 7;
					heroAnimator.setAction(6);
				}
			} else {
				heroState = 6;
				heroAnimator.setAction(7);
			}
		} else {
			// With no direction key the speed moves back toward 0 by 1 per update.
			if (heroSpeed < 0) {
				heroSpeed++;
			} else if (heroSpeed > 0) {
				heroSpeed--;
			}
			if (heroState != 0 && heroState != 4 && heroState != 6
					|| heroVelY != 0 || prevPrevVelY == 1) {
				if ((heroState == 1 || heroState == 5 || heroState == 7)
						&& heroVelY == 0 && prevPrevVelY != 1) {
					heroState = 3;
					if (crouching) {
						heroAnimator.setAction(6);
					} else {
						heroAnimator.setAction(1);
					}
				}
			} else {
				heroState = 2;
				if (crouching) {
					heroAnimator.setAction(7);
				} else {
					heroAnimator.setAction(0);
				}
			}
		}
		heroX += heroSpeed;
	}

	/**
	 * Resolves the hero against layer 1 after updateHero moved him: side walls, pickups and
	 * triggers, the exit, floors, ceilings and gravity. Cell values here are layer value - 1:
	 * 1..52 block sides and heads, 1..63 can be stood on.
	 */
	private boolean moveHero() {
		if (heroX < 0) {
			heroX = 0;
		}
		if (heroX + heroWidth > (levelCols - 1) * 12) {
			heroX = prevHeroX;
		}
		// Feet reaching the last map row kill the hero; with 20 rows that is any feet position
		// past 228.
		if (heroY + heroHeight + 12 > levelRows * 12) {
			hurtHero(true);
			return false;
		}
		int colL = heroX / 12;
		int colR = (heroX + heroWidth) / 12;
		int rowB = (heroY + heroHeight - 2) / 12;
		int rowT = (heroY + crouchOffset + 2) / 12;
		// A side move is undone when the leading column hits a wall at head or foot height.
		if (prevHeroX != heroX) {
			int bottomLeft = tileMap.layers[1][rowB][colL] - 1;
			int bottomRight = tileMap.layers[1][rowB][colR] - 1;
			int topLeft = tileMap.layers[1][rowT][colL] - 1;
			int topRight = tileMap.layers[1][rowT][colR] - 1;
			if (prevHeroX < heroX) {
				if ((bottomRight >= 1 && bottomRight <= 52) || (topRight >= 1 && topRight <= 52)) {
					heroX = prevHeroX;
				}
			} else if (prevHeroX > heroX && ((bottomLeft >= 1 && bottomLeft <= 52) || (topLeft >= 1 && topLeft <= 52))) {
				heroX = prevHeroX;
			}
		}
		// Scans the 3 by 3 cells from the hero's top-left for pickups 74..79, the exit 80 and
		// switch codes 88..103.
		int colScan = (heroX + 2) / 12;
		int rowScan;
		for (int r = rowScan = (heroY + crouchOffset + 2) / 12; r < 3
				+ rowScan; r++) {
			for (int c = colScan; c < 3 + colScan; c++) {
				int tileV;
				if ((tileV = tileMap.layers[1][r][c] - 1) >= 74 && tileV <= 79) {
					collectItem(tileV, r, c);
				}
				// The exit ends the level here: level moves on (wrapping to 0 after 21), and the
				// shown seconds become the tally.
				if (tileV == 80) {
					secondsUsed = (int) (3267L - timeRemaining) / 33;
					level++;
					if (level > 21) {
						level = 0;
					}
					levelEnd = true;
					tallyLeft = timeSeconds;
					levelEndTime = nowTime;
					return false;
				}
				if (tileV < -1) {
					tileV &= 0x7f;
				}
				if (tileV >= 88 && tileV <= 103) {
					triggerBlockOn[tileV - 88] = true;
				}
			}
		}
		// Feet on a floor or rising: a blocked head stops the move, standing clears stompCombo,
		// and rising slows by 1. In the air, gravity adds 1 downward per update up to
		// maxFallSpeed.
		int footCol = heroX / 12;
		int footColR = (heroX + heroWidth) / 12;
		int footRow = (heroY + heroHeight) / 12;
		int tileFL = tileMap.layers[1][footRow][footCol] - 1;
		int tileFR = tileMap.layers[1][footRow][footColR] - 1;
		int tileHL = tileMap.layers[1][rowT][footCol] - 1;
		int tileHR = tileMap.layers[1][rowT][footColR] - 1;
		if (tileFL >= 1 && tileFL <= 63 || tileFR >= 1 && tileFR <= 63
				|| heroVelY > 0) {
			if (tileHL >= 1 && tileHL <= 52 || tileHR >= 1 && tileHR <= 52) {
				heroY = prevHeroY;
				heroVelY = 0;
			} else if (heroVelY <= 0) {
				stompCombo = 0;
				heroVelY = 0;
			} else if (heroVelY > -maxFallSpeed) {
				heroVelY--;
			}
		} else {
			// Walking off a ledge opens 8 updates of jump grace.
			if (heroVelY == 0 && prevVelY != 1) {
				jumpGrace = 8;
			}
			if (heroVelY > -maxFallSpeed) {
				heroVelY--;
			}
		}
		// On the first update of a jump, an extra 5 pixels (small) or 2 (large) lift the hero
		// clear of the floor.
		if (heroVelY == jumpSpeed - 1) {
			if (largeMode) {
				heroY -= 2;
			} else {
				heroY -= 5;
			}
		}
		heroY -= heroVelY;
		if (prevVelY != 1 && heroVelY == 0) {
			// snap the feet onto the tile grid
			int feetIntoTile;
			// Feet 245 give 245 % 12 = 5 and move up to 240; feet 250 give 10 and move down 2 to
			// 252.
			if ((feetIntoTile = (heroY + heroHeight) % 12) != 0 && feetIntoTile < 6) {
				heroY -= feetIntoTile;
			} else if (feetIntoTile != 0) {
				heroY += 12 - feetIntoTile;
			}
		}
		// The top of the map acts as a ceiling.
		if (heroY < 0) {
			heroY = prevHeroY;
			heroVelY = 0;
		}
		return true;
	}

	/**
	 * Contact test with enemy slot i; true means the enemy was handled this update and must not
	 * move.
	 */
	private boolean checkEnemyHit(int i) {
		short ex = enemies[i][3];
		short ey = enemies[i][4];
		short ew = enemyDefs[enemies[i][0] - 1][4];
		short eh = enemyDefs[enemies[i][0] - 1][5];
		if (overlapsRect(ex, ey, ew, eh)) {
			// The hero is hurt when moving up or falling at most 1 pixel per update, with his
			// mid-height at or below the enemy's top, and not invulnerable; an unstompable type
			// hurts on any contact. When the hero survives by shrinking, the enemy also loses 50.
			if (heroVelY >= -1 && heroY + (heroHeight - crouchOffset) / 2 >= ey - eh
					&& invulnerableTime <= 0 || enemyDefs[enemies[i][0] - 1][11] != 1) {
				if (hurtHero(false)) {
					enemies[i][5] -= 50;
					if (enemies[i][5] <= 0 && enemies[i][5] != -100 && enemies[i][5] != -101) {
						enemies[i][5] = -100;
						if (enemies[i][6] == 0) {
							enemyAnimators[i].playOnce(new StringBuffer()
									.append(enemyDefs[enemies[i][0] - 1][0] + 1).append("Diel").toString());
						} else {
							enemyAnimators[i].playOnce(new StringBuffer()
									.append(enemyDefs[enemies[i][0] - 1][0] + 1).append("Dier").toString());
						}
					}
				}
				return true;
			}
			// Stomp: a 50-point enemy with stompCombo 2 scores 150. The hero bounces with speed 9
			// and returns to his previous y so he does not sink into the enemy.
			score += enemyDefs[enemies[i][0] - 1][6] * (stompCombo + 1);
			spawnHitEffect(enemyDefs[enemies[i][0] - 1][6]
					* (stompCombo + 1), heroX + 5, heroY + heroHeight / 2);
			enemies[i][5] -= 50;
			if (enemies[i][5] <= 0 && enemies[i][5] != -100 && enemies[i][5] != -101) {
				enemies[i][5] = -100;
				if (enemies[i][6] == 0) {
					enemyAnimators[i].playOnce(new StringBuffer()
							.append(enemyDefs[enemies[i][0] - 1][0] + 1).append("Diel").toString());
				} else {
					enemyAnimators[i].playOnce(new StringBuffer()
							.append(enemyDefs[enemies[i][0] - 1][0] + 1).append("Dier").toString());
				}
			}
			stompCombo++;
			heroVelY = 9;
			heroY = prevHeroY;
			return true;
		}
		return false;
	}

	/**
	 * Boss version of checkEnemyHit, except that any downward motion counts as a stomp.
	 */
	private boolean checkBossHit(int i) {
		int bx = enemyStates[i][3];
		int by = enemyStates[i][4];
		short bw = enemyTypes[enemyStates[i][0] - 1][4];
		short bh = enemyTypes[enemyStates[i][0] - 1][5];
		if (overlapsRect(bx, by, bw, bh)) {
			if (heroVelY >= 0 && heroY + (heroHeight - crouchOffset) / 2 >= by - bh
					&& invulnerableTime <= 0 || enemyTypes[enemyStates[i][0] - 1][11] != 1) {
				if (hurtHero(false)) {
					enemyStates[i][5] -= 50;
					if (enemyStates[i][5] <= 0 && enemyStates[i][5] != -100 && enemyStates[i][5] != -101) {
						enemyStates[i][5] = -100;
						if (enemyStates[i][6] == 0) {
							enemyAnimators[i].playOnce(new StringBuffer()
									.append(enemyTypes[enemyStates[i][0] - 1][0] + 1).append("Diel").toString());
						} else {
							enemyAnimators[i].playOnce(new StringBuffer()
									.append(enemyTypes[enemyStates[i][0] - 1][0] + 1).append("Dier").toString());
						}
					}
				}
				return true;
			}
			score += enemyTypes[enemyStates[i][0] - 1][6] * (stompCombo + 1);
			spawnHitEffect(enemyTypes[enemyStates[i][0] - 1][6]
					* (stompCombo + 1), heroX + 5, heroY + heroHeight / 2);
			enemyStates[i][5] -= 50;
			if (enemyStates[i][5] <= 0 && enemyStates[i][5] != -100 && enemyStates[i][5] != -101) {
				enemyStates[i][5] = -100;
				if (enemyStates[i][6] == 0) {
					enemyAnimators[i].playOnce(new StringBuffer()
							.append(enemyTypes[enemyStates[i][0] - 1][0] + 1).append("Diel").toString());
				} else {
					enemyAnimators[i].playOnce(new StringBuffer()
							.append(enemyTypes[enemyStates[i][0] - 1][0] + 1).append("Dier").toString());
				}
			}
			stompCombo++;
			heroVelY = 9;
			heroY = prevHeroY;
			return true;
		}
		return false;
	}

	/**
	 * Strict overlap of the hero box with a box whose bottom is y and top is y - h. A standing
	 * hero at heroY 100 spans 106..135 vertically, so an enemy spanning 118..140 overlaps.
	 */
	private boolean overlapsRect(int x, int y, int w, int h) {
		if (heroY + heroHeight - crouchOffset > y - h
				&& heroY + crouchOffset + hitboxTopInset < y && heroX + heroWidth > x
				&& heroX < x + w) {
			return true;
		}
		return false;
	}

	/**
	 * Tests projectile i against the hero; a hit throws an impact burst, frees the slot and
	 * damages the hero.
	 */
	private boolean checkEnemyBulletHit(int i) {
		if (enemyBullets[i][0] == 0) {
			return false;
		}
		int bx = enemyBullets[i][3];
		int by = enemyBullets[i][4];
		int bw = spriteSheet.getWidth(bulletSprites[enemyBullets[i][0] - 1]);
		int bh = spriteSheet.getHeight(bulletSprites[enemyBullets[i][0] - 1]);
		// Kind 1 is tested by its second sprite, frame 8, placed after frame 7's width and height.
		if (enemyBullets[i][0] == 1) {
			bx = enemyBullets[i][3] + spriteSheet.getWidth(7);
			by = enemyBullets[i][4] + spriteSheet.getHeight(7);
			bw = spriteSheet.getWidth(8);
			bh = spriteSheet.getHeight(8);
		}
		if (overlapsRect(bx, by, bw, bh)) {
			if (enemyBullets[i][0] == 1) {
				spawnBullet(enemyBullets[i][3] + spriteSheet.getWidth(7)
						+ spriteSheet.getWidth(8) / 2, enemyBullets[i][4]
						+ spriteSheet.getHeight(7) + spriteSheet.getHeight(8)
						- 3, 3, 0, 0);
			} else if (enemyBullets[i][0] == 2 || enemyBullets[i][0] == 3) {
				spawnBullet(enemyBullets[i][3], enemyBullets[i][4], 4, 0, 0);
			}
			removeEnemyBullet(i);
			hurtHero(false);
			return true;
		}
		return false;
	}

	/**
	 * Lands the hero on moving platform i when either hero edge is strictly inside its width, he
	 * is not rising and his feet are within the top 6 pixels. It snaps his feet to the top, zeroes
	 * the speed history so he counts as standing, and shifts him by the platform's x move.
	 */
	private boolean landOnPlatform(int i, int shift) {
		short px = platforms[i][3];
		short py = platforms[i][4];
		int pw = platformTypes[platforms[i][0] - 1][3] * 12;
		if ((heroX + heroWidth > px && heroX + heroWidth < px + pw || heroX > px
				&& heroX < px + pw)
				&& heroVelY <= 0
				&& heroY + heroHeight >= py
				&& heroY + heroHeight <= py + 6) {
			heroVelY = 0;
			prevVelY = 0;
			prevPrevVelY = 0;
			heroY = (short) (py - heroHeight);
			heroX -= shift;
			stompCombo = 0;
			return true;
		}
		return false;
	}

	/**
	 * Same landing test for a falling platform; it also grants 16 updates of jump grace, because
	 * the platform drops away under the hero.
	 */
	private boolean landOnSpring(int i, int shift) {
		short sx = springs[i][3];
		short sy = springs[i][4];
		int sw = springTypes[springs[i][0] - 1][1] * 12;
		if ((heroX + heroWidth > sx && heroX + heroWidth < sx + sw || heroX > sx
				&& heroX < sx + sw)
				&& heroVelY <= 0
				&& heroY + heroHeight >= sy
				&& heroY + heroHeight <= sy + 6) {
			heroVelY = 0;
			prevVelY = 0;
			prevPrevVelY = 0;
			heroY = (short) (sy - heroHeight);
			heroX -= shift;
			landed = true;
			jumpGrace = 16;
			stompCombo = 0;
			return true;
		}
		return false;
	}

	/**
	 * Same landing test for switch block i.
	 */
	private boolean landOnBlock(int i, int shift) {
		short bx = hazards[i][3];
		short by = hazards[i][4];
		int bw = hazardTypes[hazards[i][0] - 1][3] * 12;
		if ((heroX + heroWidth > bx && heroX + heroWidth < bx + bw || heroX > bx
				&& heroX < bx + bw)
				&& heroVelY <= 0
				&& heroY + heroHeight >= by
				&& heroY + heroHeight <= by + 6) {
			heroVelY = 0;
			prevVelY = 0;
			prevPrevVelY = 0;
			heroY = (short) (by - heroHeight);
			heroX -= shift;
			stompCombo = 0;
			return true;
		}
		return false;
	}

	/**
	 * Takes pickup item at a cell, redraws that cell's background into levelBuffer and scores
	 * pickupScores[item - 74]. resetLevelState counts raw values one higher, so raw 75..77 match
	 * items 74..76 here.
	 */
	private void collectItem(int item, int row, int col) {
		tileMap.layers[1][row][col] = 0;
		drawTile(col, row, false, 0);
		score += pickupScores[item - 74];
		switch (item) {
		// Items 74..76 count toward enemiesKilled with bursts 7, 8 and 9; 77 counts as itemsGot;
		// 78 adds a life up to 10.
		case 74:
			enemiesKilled++;
			spawnBullet(col * 12 + 8, row * 12 + 8, 7, 0, 0);
			return;
		case 75:
			enemiesKilled++;
			spawnBullet(col * 12 + 8, row * 12 + 8, 8, 0, 0);
			return;
		case 76:
			enemiesKilled++;
			spawnBullet(col * 12 + 8, row * 12 + 8, 9, 0, 0);
			return;
		case 77:
			itemsGot++;
			spawnBullet(col * 12 + 8, row * 12 + 8, 6, 0, 0);
			return;
		case 78:
			lives++;
			if (lives > 10) {
				lives = 10;
			}
			spawnBullet(col * 12 + 8, row * 12 + 8, 6, 0, 0);
			return;
		// Item 79 makes the hero large at once, without the transformation.
		case 79:
			jumpSpeed = 12;
			spawnBullet(col * 12 + 8, row * 12 + 8, 6, 0, 0);
			largeMode = true;
			break;
		default:
			break;
		}
	}

	/**
	 * Fires a projectile of the given kind from the owner's top plus enemyBulletOffsets[kind];
	 * when all slots are taken, nothing is fired.
	 */
	private void spawnEnemyBullet(int i, int dx, int kind) {
		byte freeSlot = -1;
		for (int j = 0; j < enemyBullets.length; j++) {
			if (freeSlot == -1 && enemyBullets[j][0] == 0) {
				freeSlot = (byte) j;
			}
		}
		if (freeSlot != -1) {
			if (bossLevel) {
				enemyBullets[freeSlot][0] = (short) kind;
				enemyBullets[freeSlot][1] = (short) i;
				enemyBullets[freeSlot][3] = (short) enemyStates[i][3];
				enemyBullets[freeSlot][4] = (short) (enemyStates[i][4]
						- enemyTypes[enemyStates[i][0] - 1][5] + enemyBulletOffsets[kind]);
				enemyBullets[freeSlot][5] = (short) dx;
				enemyBullets[freeSlot][6] = 0;
				enemyBullets[freeSlot][7] = enemyBulletSpeeds[kind];
				return;
			}
			enemyBullets[freeSlot][0] = (short) kind;
			enemyBullets[freeSlot][1] = (short) i;
			enemyBullets[freeSlot][3] = enemies[i][3];
			enemyBullets[freeSlot][4] = (short) (enemies[i][4]
					- enemyDefs[enemies[i][0] - 1][5] + enemyBulletOffsets[kind]);
			enemyBullets[freeSlot][5] = (short) dx;
			enemyBullets[freeSlot][6] = 0;
			enemyBullets[freeSlot][7] = enemyBulletSpeeds[kind];
		}
	}

	/**
	 * Moves enemy projectiles, frees those 96 pixels outside the buffer, and handles tile impacts
	 * and hero hits.
	 */
	private void updateEnemyBullets() {
		for (int i = 0; i < enemyBullets.length; i++) {
			if (enemyBullets[i][0] != 0) {
				if (enemyBullets[i][3] < cameraX - 96) {
					removeEnemyBullet(i);
				} else if (enemyBullets[i][3] > cameraX + bufferW + 96) {
					removeEnemyBullet(i);
				} else if (enemyBullets[i][4] < cameraY - 96) {
					removeEnemyBullet(i);
				} else if (enemyBullets[i][4] > cameraY + bufferH + 96) {
					removeEnemyBullet(i);
				} else {
					enemyBullets[i][3] += enemyBullets[i][5];
					enemyBullets[i][4] += enemyBullets[i][6];
					// The y step grows by 1 per update up to [7], so kinds with speed 1 arc
					// downward.
					if (enemyBullets[i][6] < enemyBullets[i][7]) {
						enemyBullets[i][6]++;
					}
					int bcol = (enemyBullets[i][3] + spriteSheet
							.getWidth(bulletSprites[enemyBullets[i][0] - 1]) / 2) / 12;
					int brow = (enemyBullets[i][4] + spriteSheet
							.getHeight(bulletSprites[enemyBullets[i][0] - 1])) / 12;
					if (bcol < levelCols && brow < levelRows && bcol >= 0
							&& brow >= 0) {
						byte tileB;
						// On a tile value 1..63 a projectile is removed, with burst 3 for kind 1
						// and burst 4 for kinds 2, 3 and 5.
						if ((tileB = (byte) (tileMap.layers[1][brow][bcol] - 1)) >= 1
								&& tileB <= 63) {
							if (enemyBullets[i][0] == 1) {
								spawnBullet(enemyBullets[i][3]
										+ spriteSheet.getWidth(7)
										+ spriteSheet.getWidth(8) / 2,
										enemyBullets[i][4]
												+ spriteSheet.getHeight(7)
												+ spriteSheet.getHeight(8) - 3, 3, 0, 0);
							} else if (enemyBullets[i][0] != 2
									&& enemyBullets[i][0] != 3) {
								if (enemyBullets[i][0] == 5) {
									spawnBullet(enemyBullets[i][3], enemyBullets[i][4],
											4, 0, 0);
								}
							} else {
								spawnBullet(enemyBullets[i][3], enemyBullets[i][4],
										4, 0, 0);
							}
							removeEnemyBullet(i);
						}
						// Runs even after a tile impact; removeEnemyBullet zeroed [0], so
						// checkEnemyBulletHit then returns false.
						checkEnemyBulletHit(i);
					}
				}
			}
		}
	}

	private void spawnObject(int code, int col, int row) {
		// the low seven bits of a map code select the object category
		int kind = code & 0x7f;
		// Categories by map code: 1..14 enemies, 15..19 bosses, 36..59 moving platforms, 60..63
		// falling platforms, 88..103 switches, 104..117 switch blocks.
		int category = -1;
		if (kind >= 1 && kind <= 14) {
			category = 1;
		} else if (kind >= 36 && kind <= 59) {
			category = 0;
		} else if (kind >= 88 && kind <= 103) {
			category = 2;
		} else if (kind >= 104 && kind <= 117) {
			category = 3;
		} else if (kind >= 60 && kind <= 63) {
			category = 4;
		} else if (kind >= 15 && kind <= 19) {
			category = 5;
		}
		byte freeSlot = -1;
		switch (category) {
		case 0: {
			// Pooled kinds take the first free slot, but skip spawning when any slot already came
			// from this cell, so repeated scans do not duplicate.
			int found = 0;
			for (int i = 0; i < platforms.length; i++) {
				if (freeSlot == -1 && platforms[i][0] == 0) {
					freeSlot = (byte) i;
				}
				if (platforms[i][1] == col && platforms[i][2] == row) {
					found = 1;
				}
			}
			if (freeSlot != -1 && found == 0) {
				platforms[freeSlot][0] = (short) (kind - 36 + 1);
				platforms[freeSlot][1] = (short) col;
				platforms[freeSlot][2] = (short) row;
				platforms[freeSlot][3] = (short) (col * 12);
				platforms[freeSlot][4] = (short) ((row + 1) * 12);
				platforms[freeSlot][5] = platformTypes[platforms[freeSlot][0] - 1][1];
				return;
			}
			break;
		}
		case 1: {
			int found = 0;
			// The loop stops one short of the array, so map enemies never use the last enemy slot.
			for (int i = 0; i < enemies.length - 1; i++) {
				if (freeSlot == -1 && enemies[i][0] == 0) {
					freeSlot = (byte) i;
				}
				if (enemies[i][1] == col && enemies[i][2] == row) {
					found = 1;
				}
			}
			if (freeSlot != -1 && found == 0) {
				enemies[freeSlot][0] = (short) kind;
				enemies[freeSlot][1] = (short) col;
				enemies[freeSlot][2] = (short) row;
				enemies[freeSlot][3] = (short) (col * 12);
				enemies[freeSlot][4] = (short) ((row + 1) * 12);
				enemies[freeSlot][5] = enemyDefs[enemies[freeSlot][0] - 1][3];
				enemies[freeSlot][6] = 0;
				enemies[freeSlot][7] = enemyDefs[enemies[freeSlot][0] - 1][8];
				enemies[freeSlot][8] = enemyDefs[enemies[freeSlot][0] - 1][9];
				enemies[freeSlot][9] = 0;
				enemyAnimators[freeSlot].play(new StringBuffer()
						.append(enemyDefs[enemies[freeSlot][0] - 1][0] + 1).append("r").toString());
				return;
			}
			break;
		}
		case 2: {
			int found = 0;
			for (int i = 0; i < triggerBlocks.length; i++) {
				if (triggerBlocks[i][1] == col && triggerBlocks[i][2] == row) {
					found = 1;
				}
			}
			byte slot;
			// Switches and blocks use a fixed slot, code - 88 or code - 104, instead of a
			// free-slot search.
			if ((slot = (byte) (kind - 88)) != -1 && found == 0) {
				triggerBlockOn[slot] = false;
				triggerBlocks[slot][0] = (short) (kind - 88 + 1);
				triggerBlocks[slot][1] = (short) col;
				triggerBlocks[slot][2] = (short) row;
				triggerBlocks[slot][3] = (short) ((col - 1) * 12);
				triggerBlocks[slot][4] = (short) (row * 12);
				return;
			}
			break;
		}
		case 3: {
			int found = 0;
			for (int i = 0; i < hazards.length; i++) {
				if (hazards[i][1] == col && hazards[i][2] == row) {
					found = 1;
				}
			}
			byte slot;
			if ((slot = (byte) (kind - 104)) != -1 && found == 0) {
				hazards[slot][0] = (short) (kind - 104 + 1);
				hazards[slot][1] = (short) col;
				hazards[slot][2] = (short) row;
				hazards[slot][3] = (short) (col * 12);
				hazards[slot][4] = (short) (row * 12);
				hazards[slot][5] = hazardTypes[hazards[slot][0] - 1][1];
				return;
			}
			break;
		}
		case 4: {
			int found = 0;
			for (int i = 0; i < springs.length; i++) {
				if (freeSlot == -1 && springs[i][0] == 0) {
					freeSlot = (byte) i;
				}
				if (springs[i][1] == col && springs[i][2] == row) {
					found = 1;
				}
			}
			if (freeSlot != -1 && found == 0) {
				springs[freeSlot][0] = (short) (kind - 60 + 1);
				springs[freeSlot][1] = (short) col;
				springs[freeSlot][2] = (short) row;
				springs[freeSlot][3] = (short) (col * 12);
				springs[freeSlot][4] = (short) (row * 12);
				springs[freeSlot][5] = 0;
				springs[freeSlot][6] = 0;
				return;
			}
			break;
		}
		case 5:
			spawnBoss(col, row, kind - 15 + 1);
			break;
		default:
			break;
		}
	}

	/**
	 * Fills one particle group with type's count of particles at pixel (x, y), each with random
	 * velocity, color, life and size from bulletTypes, plus speedX and speedY in whole pixels.
	 */
	private void spawnBullet(int x, int y, int type, int speedX, int speedY) {
		byte freeBullet = -1;
		byte maxCount = 30;
		if (bulletTypes[type][20] < 30) {
			maxCount = (byte) bulletTypes[type][20];
		}
		// Picks the first group among 0..28 whose first count particles are all free.
		for (int i = 0; i < 29; i++) {
			if (freeBullet == -1) {
				int free = 1;
				for (int j = 0; j < maxCount; j++) {
					if (bullets[i][j][0] != 0) {
						free = 0;
					}
				}
				if (free != 0) {
					freeBullet = (byte) i;
				}
			}
		}
		if (freeBullet != -1) {
			// Random values are base plus nextRandom of the span, so type 1 lives 15 plus
			// nextRandom(25) updates.
			for (int j = 0; j < maxCount; j++) {
				bullets[freeBullet][j][0] = type;
				bullets[freeBullet][j][1] = x << 16;
				bullets[freeBullet][j][2] = y << 16;
				bullets[freeBullet][j][3] = bulletTypes[type][1]
						+ nextRandom(bulletTypes[type][0]
								- bulletTypes[type][1]);
				bullets[freeBullet][j][4] = bulletTypes[type][3]
						+ nextRandom(bulletTypes[type][2]
								- bulletTypes[type][3]);
				bullets[freeBullet][j][3] += speedX << 16;
				bullets[freeBullet][j][4] += speedY << 16;
				bullets[freeBullet][j][5] = bulletTypes[type][11]
						+ nextRandom(bulletTypes[type][12]);
				if (bullets[freeBullet][j][5] == -1) {
					bullets[freeBullet][j][6] = bulletTypes[type][17];
				} else {
					bullets[freeBullet][j][6] = bulletTypes[type][13]
							+ nextRandom(bulletTypes[type][14]);
					bullets[freeBullet][j][7] = bulletTypes[type][15]
							+ nextRandom(bulletTypes[type][16]);
				}
				bullets[freeBullet][j][8] = bulletTypes[type][10]
						+ nextRandom(bulletTypes[type][9]
								- bulletTypes[type][10]);
				bullets[freeBullet][j][9] = bulletTypes[type][18]
						+ nextRandom(bulletTypes[type][19]
								- bulletTypes[type][18]);
			}
		}
	}

	/**
	 * Moves every particle, applies drag and gravity, keeps colliding types out of walls, and lets
	 * damaging types hurt enemies.
	 */
	private void updateBulletHits() {
		for (int i = 0; i < bullets.length; i++) {
			for (int j = 0; j < 30; j++) {
				if (bullets[i][j][0] != 0) {
					int oldX = bullets[i][j][1];
					int oldY = bullets[i][j][2];
					// A particle is freed when its life runs out; it still moves once more in this
					// update.
					bullets[i][j][8]--;
					if (bullets[i][j][8] <= 0) {
						bullets[i][j][0] = 0;
					}
					bullets[i][j][1] += bullets[i][j][3];
					bullets[i][j][2] -= bullets[i][j][4];
					// Velocity is scaled by [4]/[5] each update; 40/41 keeps about 97.6 percent.
					// Gravity [6] = 13107 then takes about 0.2 pixels per update off the upward
					// speed.
					if (bulletTypes[bullets[i][j][0]][5] != 0) {
						bullets[i][j][3] = bullets[i][j][3]
								* bulletTypes[bullets[i][j][0]][4]
								/ bulletTypes[bullets[i][j][0]][5];
						bullets[i][j][4] = bullets[i][j][4]
								* bulletTypes[bullets[i][j][0]][4]
								/ bulletTypes[bullets[i][j][0]][5];
					}
					bullets[i][j][4] -= bulletTypes[bullets[i][j][0]][6];
					// A particle whose centre enters a tile value 1..63 goes back to its previous
					// position.
					if (bulletTypes[bullets[i][j][0]][7] == 1) {
						int colB = ((bullets[i][j][1] >> 16) + bullets[i][j][9] / 2) / 12;
						int rowB = ((bullets[i][j][2] >> 16) + bullets[i][j][9] / 2) / 12;
						if (colB >= levelCols || rowB >= levelRows || colB < 0
								|| rowB < 0) {
							continue;
						}
						byte tileB;
						if ((tileB = (byte) (tileMap.layers[1][rowB][colB] - 1)) >= 1
								&& tileB <= 63) {
							bullets[i][j][1] = oldX;
							bullets[i][j][2] = oldY;
						}
					}
					// Damaging particles hit only awake, living enemies; each hit frees the
					// particle and takes 2 health, and a kill scores the enemy's value once.
					if (bulletTypes[bullets[i][j][0]][8] == 1) {
						int bx = bullets[i][j][1] >> 16;
						int by = bullets[i][j][2] >> 16;
						int bsize = bullets[i][j][9];
						for (int k = 0; k < enemies.length - 1; k++) {
							if (enemies[k][0] != 0 && enemies[k][8] != 1
									&& enemies[k][8] != 2 && enemies[k][5] > 0) {
								short ex = enemies[k][3];
								short ey = enemies[k][4];
								short ew = enemyDefs[enemies[k][0] - 1][4];
								if (by + bsize > ey - enemyDefs[enemies[k][0] - 1][5]
										&& by < ey && bx + bsize > ex
										&& bx < ex + ew) {
									bullets[i][j][0] = 0;
									enemies[k][5] -= 2;
									if (enemies[k][5] <= 0 && enemies[k][5] != -100 && enemies[k][5] != -101) {
										score += enemyDefs[enemies[k][0] - 1][6];
										spawnHitEffect(
												enemyDefs[enemies[k][0] - 1][6],
												heroX + 5, heroY + heroHeight
														/ 2);
										enemies[k][5] = -100;
										if (enemies[k][6] == 0) {
											enemyAnimators[k]
													.playOnce(new StringBuffer()
															.append(enemyDefs[enemies[k][0] - 1][0] + 1)
															.append("Diel").toString());
										} else {
											enemyAnimators[k]
													.playOnce(new StringBuffer()
															.append(enemyDefs[enemies[k][0] - 1][0] + 1)
															.append("Dier").toString());
										}
									}
								}
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Draws each live particle as a filled circle of diameter [9] in its own color, relative to
	 * the camera.
	 */
	private void drawBullets(Graphics graphics) {
		for (int i = 0; i < bullets.length; i++) {
			for (int j = 0; j < 30; j++) {
				if (bullets[i][j][0] != 0) {
					graphics.setColor(bullets[i][j][5], bullets[i][j][6],
							bullets[i][j][7]);
					graphics.fillArc(originX + (bullets[i][j][1] >> 16)
							- cameraX, originY + (bullets[i][j][2] >> 16)
							- cameraY, bullets[i][j][9], bullets[i][j][9], 0,
							360);
				}
			}
		}
	}

	/**
	 * Counts down each floating score; it disappears after 30 updates while rising 1 pixel per
	 * update.
	 */
	private void updateHitEffects() {
		for (int i = 0; i < hitEffects.length; i++) {
			if (hitEffects[i][0] > 0) {
				if (hitEffects[i][3] > 0) {
					hitEffects[i][3]--;
				}
				if (hitEffects[i][3] <= 0) {
					hitEffects[i][0] = 0;
				}
				hitEffects[i][2]--;
			}
		}
	}

	/**
	 * Shows value at (x, y) for 30 updates; when all 10 slots are busy, slot 0 is overwritten.
	 */
	private void spawnHitEffect(int value, int x, int y) {
		byte freeSlot = -1;
		for (int i = 0; i < hitEffects.length; i++) {
			if (freeSlot == -1 && hitEffects[i][0] == 0) {
				freeSlot = (byte) i;
			}
		}
		if (freeSlot == -1) {
			freeSlot = 0;
		}
		hitEffects[freeSlot][0] = value;
		hitEffects[freeSlot][1] = x;
		hitEffects[freeSlot][2] = y;
		hitEffects[freeSlot][3] = 30;
	}

	private void drawHitEffects(Graphics graphics) {
		for (int i = 0; i < hitEffects.length; i++) {
			if (hitEffects[i][0] > 0) {
				textBuffer.setLength(0);
				textBuffer.append(hitEffects[i][0]);
				drawText(graphics, originX + hitEffects[i][1] - cameraX,
						originY + hitEffects[i][2] - cameraY, 0, smallFont);
			}
		}
	}

	/**
	 * Redraws one map cell into levelBuffer if it lies in the buffered view: background from layer
	 * 0, plus an optional overlay tile from sheet 0.
	 */
	private void drawTile(int col, int row, boolean withOverlay, int overlay) {
		int tileIdx = tileMap.layers[0][row][col] - 1;
		int camCol = cameraX / 12;
		int camRow = cameraY / 12;
		int dc = col - camCol;
		int dr = row - camRow;
		if (dc < 0 || dr < 0 || dc >= viewTilesW || dr >= viewTilesH) {
			return;
		}
		// The cell's offset from the camera tile plus the ring offset gives its buffer slot,
		// wrapped once at the buffer size.
		int px = dc * 12;
		int py = dr * 12;
		if (bufferOffsetX > 0) {
			px += bufferOffsetX;
		}
		if (px >= levelBuffer.getWidth()) {
			px -= levelBuffer.getWidth();
		}
		if (bufferOffsetY > 0) {
			py += bufferOffsetY;
		}
		if (py >= levelBuffer.getHeight()) {
			py -= levelBuffer.getHeight();
		}
		int sx = tileIdx % 8 * 12;
		int sy = tileIdx / 8 * 12;
		drawRegion(levelGraphics, tileImages[1], sx, sy, 12, 12, px, py, 0);
		if (withOverlay) {
			int ox = overlay % 8 * 12;
			int oy = overlay / 8 * 12;
			// Overlay 0 or less draws nothing.
			if (overlay < 1 || ox < 0 || oy < 0) {
				return;
			}
			drawRegion(levelGraphics, tileImages[0], ox, oy, 12, 12, px, py, 0);
		}
	}

	/**
	 * Starts the per-level counters for the clear tally: the score at the start and the totals of
	 * counted pickups and items in the map.
	 */
	private void resetLevelState() {
		levelStartScore = score;
		clearState = 0;
		levelEnd = false;
		perfectBonus = false;
		enemyTotal = 0;
		itemTotal = 0;
		enemiesKilled = 0;
		itemsGot = 0;
		tallyLeft = 0;
		int countTiles = 0;  
		for (int r = 0; r < levelRows; r++) {
			for (int c = 0; c < levelCols; c++) {
				byte tile;
				if ((tile = tileMap.layers[1][r][c]) >= 74 && tile <= 80) {
					switch (tile) {
					case 75:
						enemyTotal++;
						break;
					case 76:
						enemyTotal++;
						break;
					case 77:
						enemyTotal++;
						break;
					case 78:
						itemTotal++;
						break;
					default:
						break;
					}
				}
			}
		}
	}

	/**
	 * Draws textBuffer centred in a framed panel. The first draw fills font.lineCount, which sizes
	 * the frame, and the text is drawn again over the filled panel.
	 */
	private void drawMessageBox(Graphics graphics) {
		int adv = 0;
		font.prepare();
		font.draw(graphics, textBuffer, originX + areaWidth / 2,
				originY + areaHeight / 2, areaWidth - areaWidth / 6 - 3, 0,
				false, true);
		int wrappedLines = font.lineCount;
		font.prepare();
		graphics.setColor(16435227);
		graphics.drawRect(originX + areaWidth / 12, originY + areaHeight / 2
				- 5 * wrappedLines, areaWidth - areaWidth / 6, font.lineHeight
				* wrappedLines + 10);
		graphics.drawRect(originX + areaWidth / 12, originY + areaHeight / 2
				- 5 * wrappedLines, areaWidth - areaWidth / 6 - 1, font.lineHeight
				* wrappedLines + 9);
		graphics.setColor(colorPanel);
		graphics.fillRect(originX + areaWidth / 12 + 1, originY + areaHeight
				/ 2 - 5 * wrappedLines + 1,
				areaWidth - areaWidth / 6 - 2, font.lineHeight * wrappedLines + 8);
		font.draw(graphics, textBuffer, originX+ areaWidth / 2, originY + areaHeight / 2
				- (wrappedLines - 1) * (font.lineHeight / 2), areaWidth
				- areaWidth / 6 - 3, 0, true, true);
	}

	/**
	 * Loads a level, or sets up the story pages when level is 0, 20 or 21 and no story has just
	 * run. restart means the hero died: a life is lost, and game over follows when none remain.
	 */
	public final void startLevel(boolean restart) {
		if (level != 0 && level != 20 && level != 21 || inMenu || restart) {
			inMenu = false;
			if (level == 21) {
				levelStarted = true;
				return;
			}
			// After a death the hero returns to small size with the small sheet, and the effect
			// sheet is released.
			if (restart) {
				lives--;
				playSeconds += secondsUsed;
				if (lives <= 0) {
					restoreBackup();
					largeMode = false;
					lives = 3;
					saveRecords();
					gameOverState = true;
					gameOverTime = nowTime;
					return;
				}
				textBuffer.setLength(0);
				textBuffer.append(menuTexts[16]);
				drawMessageBox(canvas.graphics);
				canvas.flushGraphics();
				jumpSpeed = 10;
				largeMode = false;
				try {
					heroSheet.release();
					heroSheet = null;
					System.gc();
					Thread.yield();
					System.gc();
					heroSheet = new ResourceFile("/c.csa2", true);
					heroAnimator.setSheet(heroSheet);
					heroAnimator.setAction(1);
				} catch (Exception ex) {
				}
				effectActive = false;
				try {
					if (effectSheet != null) {
						effectSheet.release();
						effectSheet = null;
					}
					System.gc();
					Thread.yield();
					System.gc();
				} catch (Exception ex) {
				}
			}
			// Tile sheets are chosen by tierKinds[level]. Boss levels load a "b" enemy sheet by
			// tierLevels[level], the rest an "ai" sheet, and every enemy Animator is recreated on
			// the new sheet.
			stageImageId = tierKinds[level];
			heroDead = false;
			deathPhase = 0;
			blinkOn = false;
			try {
				System.gc();
				Thread.yield();
				System.gc();
				tileImages[0] = Image.createImage(new StringBuffer()
						.append("/").append(stageImageId + 1).append(".png").toString());
				tileImages[1] = Image.createImage(new StringBuffer()
						.append("/b").append(stageImageId + 1).append(".png").toString());
				if (bossLevel) {
					if (tierLevels[level] == 0) {
						effectSheet = new ResourceFile("/cc.csa2", true);
						effectAnimator.setSheet(effectSheet);
						effectAnimator.play("cswing");
						effectActive = true;
					}
					enemySheet = new ResourceFile(new StringBuffer().append("/b")
							.append(tierLevels[level]).append(".csa2").toString(), true);
					for (int i = 0; i < enemyAnimators.length; i++) {
						enemyAnimators[i] = null;
						System.gc();
						Thread.yield();
						System.gc();
						enemyAnimators[i] = new Animator();
						enemyAnimators[i].setSheet(enemySheet);
					}
				} else {
					enemySheet = new ResourceFile(new StringBuffer().append("/ai")
							.append(stageImageId + 1).append(".csa2").toString(), true);
					for (int i = 0; i < enemyAnimators.length; i++) {
						enemyAnimators[i] = null;
						System.gc();
						Thread.yield();
						System.gc();
						enemyAnimators[i] = new Animator();
						enemyAnimators[i].setSheet(enemySheet);
					}
				}
				System.gc();
				Thread.yield();
				System.gc();
			} catch (Exception ex) {
			}
			// An exception during the map load leaves the new empty TileMap in place.
			try {
				tileMap = null;
				tileMap = new TileMap();
				tileMap.load(new StringBuffer().append("/").append(level).append(".ctm").toString());
				System.gc();
				Thread.yield();
				System.gc();
			} catch (Exception ex) {
			}
			levelCols = tileMap.columns;
			levelRows = tileMap.rows;
			cameraX = 0;
			cameraY = 0;
			bufferOffsetX = 0;
			bufferOffsetY = 0;
			heroX = 0;
			heroY = 0;
			heroSpeed = 0;
			heroVelY = 0;
			prevVelY = 0;
			prevPrevVelY = 0;
			prevHeroX = 0;
			prevHeroY = 0;
			heroState = 5;
			powerUp[2] = 0;
			// All object pools are reallocated empty so nothing carries over from the last level.
			platforms = new short[platformCount][7];
			springs = new short[springCount][7];
			enemies = new short[enemyCount][10];
			triggerBlockOn = new boolean[16];
			triggerBlocks = new short[16][8];
			hazards = new short[8][7];
			bullets = new int[30][30][10];
			enemyBullets = new short[24][8];
			enemyStates = new int[4][15];
			// Marker values in layer 1: -127 is the hero start (feet on that cell's bottom), raw
			// 80 places the power-up, -2 places the effect sprite. The first two are cleared from
			// the map.
			for (int r = 0; r < levelRows; r++) {
				for (int c = 0; c < levelCols; c++) {
					byte tile;
					if ((tile = tileMap.layers[1][r][c]) == -127) {
						heroX = (short) (c * 12);
						heroY = (short) ((r + 1) * 12 - heroHeight);
						tileMap.layers[1][r][c] = 0;
					} else if (tile >= 74 && tile <= 80) {
						switch (tile) {
						case 80:
							powerUp[0] = c * 12;
							powerUp[1] = (r + 1) * 12;
							powerUp[2] = 1;
							tileMap.layers[1][r][c] = 0;
							break;
						default:
							break;
						}
					} else if (tile == -2) {
						effectX = (short) (c * 12);
						effectY = (short) (r * 12 - 4);
					}
				}
			}
			// Scrolls down one pixel at a time to center the hero vertically, so the ring buffer
			// stays consistent; heroY 300 with bufferH 228 takes 186 steps.
			try {
				for (int i = 0; i < heroY - bufferH / 2; i++) {
					scrollY(1);
				}
			} catch (Exception ex) {
			}
			// Fills every buffer column from the map at the current camera row.
			for (int i = 0; i < bufferW / 12; i++) {
				try {
					drawColumn(i * 12, i);
				} catch (Exception ex) {
				}
			}
			// With levelStarted false, spawnBoss accepts bosses. Boss levels spawn every map
			// object now, other levels only the first viewTilesW + 4 columns, and scrolling adds
			// the rest.
			levelStarted = false;
			if (bossLevel) {
				System.out.println("bossLevel");
				for (int c = 0; c < levelCols - 1; c++) {
					for (int r = 0; r < levelRows - 1; r++) {
						try {
							byte tile;
							if ((tile = tileMap.layers[1][r][c]) < -1) {
								spawnObject(tile - 1, c, r);
							}
						} catch (Exception ex) {
						}
					}
				}
			} else {
				for (int c = 0; c < viewTilesW + 4; c++) {
					for (int r = 0; r < viewTilesH; r++) {
						try {
							byte tile;
							if ((tile = tileMap.layers[1][r][c]) < -1) {
								spawnObject(tile - 1, c, r);
							}
						} catch (Exception ex) {
						}
					}
				}
			}
			timeRemaining = 3267L;
			levelStarted = true;
			bossDefeated = false;
			bossHealth = 0;
			coinsAtStart = coins;
			return;
		}
		// Story mode: the hero and the partner sprite on sheet b0 walk in on a tiled floor, and
		// the effect sprite plays "c" on level 21, else "cswing".
		cameraX = 0;
		cameraY = 0;
		inMenu = true;
		if (level == 0) {
			stageType = 0;
		} else if (level == 21) {
			stageType = 2;
		} else {
			stageType = 1;
		}
		stageStep = 0;
		introOffset = introOffsets[stageType];
		heroX = 12;
		heroY = (short) (areaHeight - 12 - heroHeight);
		font.prepare();
		try {
			enemySheet = new ResourceFile("/b0.csa2", true);
			for (int i = 0; i < enemyAnimators.length; i++) {
				enemyAnimators[i] = null;
				System.gc();
				Thread.yield();
				System.gc();
				enemyAnimators[i] = new Animator();
				enemyAnimators[i].setSheet(enemySheet);
				enemyAnimators[i].play("1l");
			}
			System.gc();
			Thread.yield();
			System.gc();
			effectSheet = new ResourceFile("/cc.csa2", true);
			effectAnimator.setSheet(effectSheet);
			if (level == 21) {
				effectAnimator.play("c");
			} else {
				effectAnimator.play("cswing");
			}
			System.gc();
			Thread.yield();
			System.gc();
			if (level != 21) {
				stageImageId = tierKinds[level];
				tileImages[0] = Image.createImage(new StringBuffer().append(
						"/").append(stageImageId + 1).append(".png")
						.toString());
				tileImages[1] = Image.createImage(new StringBuffer().append(
						"/b").append(stageImageId + 1).append(".png")
						.toString());
			}
			heroAnimator.setAction(1);
		} catch (Exception ex) {
		}
		levelStarted = true;
	}

	/**
	 * Stores the cleared level's results under level - 1, because level was already advanced, and
	 * updates the overall completion percentage.
	 */
	private void recordLevelScore() {
		savedScore = score;
		coins += itemsGot;
		if (coins > 99) {
			coins = 99;
		}
		levelUnlocked[level] = true;
		if (score - levelStartScore > bestScores[level - 1]) {
			bestScores[level - 1] = score - levelStartScore;
		}
		if (itemsGot > bestItems[level - 1]) {
			bestItems[level - 1] = (byte) itemsGot;
		}
		if (enemiesKilled > bestKills[level - 1]) {
			bestKills[level - 1] = enemiesKilled;
		}
		if (bestTimes[level - 1] == 0 || secondsUsed < bestTimes[level - 1]) {
			bestTimes[level - 1] = (byte) secondsUsed;
		}
		enemyTotals[level - 1] = enemyTotal;
		itemTotals[level - 1] = (byte) itemTotal;
		int percentA = 0;
		// Completion is half the kills percentage plus half the items percentage, kept at 99
		// unless both are 100; 3 of 4 and 2 of 2 give 37 + 50 = 87.
		int killsPct = enemyTotal == 0 ? 100 : bestKills[level - 1] * 100 / enemyTotal;
		int itemsPct = itemTotal == 0 ? 100 : bestItems[level - 1] * 100 / itemTotal;
		int combined;
		if ((combined = killsPct / 2 + itemsPct / 2) >= 100
				&& (killsPct != 100 || itemsPct != 100)) {
			combined = 99;
		}
		if (combined > levelPercents[level - 1]) {
			levelPercents[level - 1] = (byte) combined;
		}
		// The overall figure is the average over all levels, again capped at 99 until every level
		// is at 100.
		int sumPct = 0;
		int allDone = 1;
		for (int i = 0; i < levelPercents.length; i++) {
			sumPct += levelPercents[i];
			if (levelPercents[i] != 100) {
				allDone = 0;
			}
		}
		int avgPct;
		if ((avgPct = sumPct / levelPercents.length) >= 100 && allDone == 0) {
			avgPct = 99;
		} else if (avgPct > 100) {
			avgPct = 100;
		}
		completionPercent = (byte) avgPct;
		playSeconds += secondsUsed;
	}

	/**
	 * Centres the splash image with anchor 3, horizontal and vertical centre in MIDP Graphics.
	 */
	private static void drawSplash() {
		canvas.graphics.setColor(colorBase);
		canvas.graphics.fillRect(0, 0, canvasWidth, canvasHeight);
		canvas.graphics.drawImage(splashImage, originX + areaWidth / 2, originY + areaHeight / 2, 3);
	}

	/**
	 * Draws the current frame: the loading bar, story pages, clear tally, game over box or the
	 * world with its objects and HUD, checked in that order.
	 */
	public final void paint(Graphics graphics) {
		if (loaded < total && loaded > 0) {
			drawProgressBar(graphics, loaded * 100 / total);
			return;
		}
		graphics.setClip(originX, originY, areaWidth, areaHeight);
		// Story mode draws a plain floor of tiles: tile 2 on the bottom row, tile 1 above it and
		// background tile 3 elsewhere.
		if (inMenu && !paused && !levelEnd) {
			for (int r = 0; r < viewTilesH; r++) {
				for (int c = 0; c < viewTilesW; c++) {
					if (r >= viewTilesH - 1) {
						tileCode = 2;
					} else if (r == viewTilesH - 2) {
						tileCode = 1;
					} else {
						tileCode = 0;
					}
					int padY;
					// Shifts the grid up so the floor sits on the bottom edge; areaHeight 208
					// leaves 4, so rows move up 8 pixels.
					if ((padY = 12 - areaHeight % 12) == 12) {
						padY = 0;
					}
					if (tileCode == 0) {
						srcX = 36;
						srcY = 0;
						drawRegion(graphics, tileImages[1], srcX, srcY, 12, 12, c * 12, r * 12 - padY, 0);
					} else {
						srcX = tileCode % 8 * 12;
						srcY = tileCode / 8 * 12;
						drawRegion(graphics, tileImages[0], srcX, srcY, 12, 12, c * 12, r * 12 - padY, 0);
					}
				}
			}
			int menuX = originX + areaWidth / 8;
			int menuY = originY + areaHeight / 8;
			int menuW = areaWidth - areaWidth / 4;
			int lineH = font.lineHeight;
			int rowsVis = areaHeight / 2 / font.lineHeight;
			if (level == 20) {
				try {
					effectAnimator.update();
					effectAnimator.draw(graphics, originX + heroX + 20 + heroWidth, menuY + lineH * rowsVis + 2 - bannerOffset);
				} catch (Exception ex) {
				}
			}
			// stageColors chooses the panel color and which sprite, 15, 16 or 17, is drawn below
			// the panel.
			if (stageColors[stageBase[stageType] + stageStep] == 0) {
				graphics.setColor(16773261);
				graphics.fillRect(menuX - 5, menuY - 7, menuW + 10, lineH * rowsVis + 10);
				graphics.setColor(0);
				graphics.drawRect(menuX - 6, menuY - 8, menuW + 11, lineH * rowsVis + 11);
				spriteSheet.draw(graphics, 15, menuX + 30, menuY + lineH * rowsVis + 2);
			} else if (stageColors[stageBase[stageType] + stageStep] == 1) {
				graphics.setColor(16777215);
				graphics.fillRect(menuX - 5, menuY - 7, menuW + 10, lineH * rowsVis + 10);
				graphics.setColor(0);
				graphics.drawRect(menuX - 6, menuY - 8, menuW + 11, lineH * rowsVis + 11);
				spriteSheet.draw(graphics, 16, menuX + 40, menuY + lineH * rowsVis + 2);
			} else {
				graphics.setColor(15817771);
				graphics.fillRect(menuX - 5, menuY - 7, menuW + 10, lineH * rowsVis + 10);
				graphics.setColor(0);
				graphics.drawRect(menuX - 6, menuY - 8, menuW + 11, lineH * rowsVis + 11);
				spriteSheet.draw(graphics, 17, menuX + menuW - 20, menuY + lineH * rowsVis + 2);
			}
			graphics.setColor(colorPanel);
			graphics.fillRect(menuX, menuY - 2, menuW, lineH * rowsVis);
			graphics.setColor(16777215);
			// Arrows show when more text lies above or below; menuScroll is clamped here between 0
			// and lineCount - rowsVis + 3.
			if (menuScroll > 0) {
				graphics.drawLine(menuX + menuW / 2, menuY, menuX + menuW / 2 + 3, menuY + 3);
				graphics.drawLine(menuX + menuW / 2, menuY, menuX + menuW / 2 - 3, menuY + 3);
			} else {
				menuScroll = 0;
			}
			if (menuScroll < font.lineCount - rowsVis + 3) {
				graphics.drawLine(menuX + menuW / 2, menuY + lineH * rowsVis - 4, menuX + menuW / 2 + 3, menuY + lineH * rowsVis - 4 - 3);
				graphics.drawLine(menuX + menuW / 2, menuY + lineH * rowsVis - 4, menuX + menuW / 2 - 3, menuY + lineH * rowsVis - 4 - 3);
			} else {
				menuScroll = (byte) (font.lineCount - rowsVis + 3);
			}
			textBuffer.setLength(0);
			textBuffer.append(storyPages[stageBase[stageType] + stageStep]);
			font.draw(graphics, textBuffer, menuX + 1, originY + (menuY + 4) - menuScroll * font.lineHeight + font.lineHeight,
					menuW - 2, menuScroll, rowsVis - 3);
			// The partner sprite enters from the right edge, mirrored to the hero, by the distance
			// the hero has already slid.
			heroAnimator.update();
			heroAnimator.draw(graphics,
					originX + heroX - cameraX - introOffset,
					originY + heroY - cameraY + heroHeight);
			enemyAnimators[0].update();
			enemyAnimators[0].draw(graphics, areaWidth - 12 - heroX - 20
					+ (introOffsets[stageType] - introOffset), heroY + 35);
			if (level == 21) {
				effectAnimator.update();
				effectAnimator.draw(graphics, originX + heroX + 15 + heroWidth, heroY + effectOffset);
			}
			textBuffer.setLength(0);
			textBuffer.append(menuTexts[3]);
			font.draw(graphics, textBuffer, originX + 5, originY + areaHeight - 3 - font.lineHeight, 0);
			textBuffer.setLength(0);
			textBuffer.append(menuTexts[5]);
			font.draw(graphics, textBuffer,
					originX + areaWidth - 5 - font.width(textBuffer),
					originY + areaHeight - 3 - font.lineHeight, 0);
			return;
		}
		// Tally box, 107 pixels wide. The title shows the boss label when level - 1 is a boss
		// level, else the tier label and number.
		if (levelEnd) {
			int boxH = font.lineHeight * 7 + rowGap * 9 + 10;
			int boxY = originY + areaHeight / 2 - boxH / 2;
			int boxX = originX + areaWidth / 2 - 54;
			int innerPad = 0;
			graphics.setColor(colorPanel);
			graphics.drawRect(boxX, boxY, 106, boxH - 1);
			graphics.setColor(16435227);
			graphics.fillRect(boxX + 1, boxY + 1, 105, boxH - 2);
			graphics.setColor(colorPanel);
			graphics.fillRect(boxX + 4, boxY + 4, 99, boxH - 8);
			int titleY = boxY + 4 + rowGap;
			textBuffer.setLength(0);
			int foundBoss = 0;
			int bossIdx = 0;
			for (int i = 0; i < bossLevels.length; i++) {
				if (level - 1 == bossLevels[i]) {
					foundBoss = 1;
					bossIdx = i;
				}
			}
			if (foundBoss != 0) {
				textBuffer.append(labels[bossIdx + 3]);
			} else {
				textBuffer.append(labels[tierKinds[level - 1]]).append(
						tierLevels[level - 1]);
			}
			// Text is outlined by drawing the shadow font one pixel off on four sides before the
			// main font.
			shadowFont.draw(graphics, textBuffer, originX + areaWidth / 2 + 1, titleY, 1);
			shadowFont.draw(graphics, textBuffer, originX + areaWidth / 2 - 1, titleY, 1);
			shadowFont.draw(graphics, textBuffer, originX + areaWidth / 2, titleY - 1, 1);
			shadowFont.draw(graphics, textBuffer, originX + areaWidth / 2, titleY + 1, 1);
			font.draw(graphics, textBuffer, originX + areaWidth / 2, titleY, 1);
			int lineAfter = titleY + (font.lineHeight + rowGap);
			graphics.setColor(16435227);
			graphics.drawLine(boxX + 10, lineAfter, boxX + 107 - 10, lineAfter);
			int rowY = lineAfter + (2 + rowGap);
			int endY;
			// Phase 3 shows the checkpoint text, phase 4 the coin notice, phase 5 the yes/no
			// choice with the chosen row highlighted, and the other phases the tally.
			if (clearState == 3) {
				int checkpointY = rowY + (font.lineHeight + rowGap) * 2;
				textBuffer.setLength(0);
				textBuffer.append(hudLabels[5]);
				shadowFont.draw(graphics, textBuffer, originX + areaWidth / 2 + 1, checkpointY, 1);
				shadowFont.draw(graphics, textBuffer, originX + areaWidth / 2 - 1, checkpointY, 1);
				shadowFont.draw(graphics, textBuffer, originX + areaWidth / 2, checkpointY + 1, 1);
				shadowFont.draw(graphics, textBuffer, originX + areaWidth / 2, checkpointY - 1, 1);
				font.draw(graphics, textBuffer, originX + areaWidth / 2, checkpointY, 1);
				endY = checkpointY + (font.lineHeight + rowGap) * 3;
			} else if (clearState == 4) {
				textBuffer.setLength(0);
				textBuffer.append(hudLabels[7]);
				drawTextWithIcons(graphics, originX + areaWidth / 2, rowY, font, 11, '*');
				endY = rowY + (font.lineHeight + rowGap) * 5;
			} else if (clearState == 5) {
				textBuffer.setLength(0);
				textBuffer.append(hudLabels[8]);
				drawTextWithIcons(graphics, originX + areaWidth / 2, rowY, font, 11, '*');
				int rowConfirm = rowY + (font.lineHeight + rowGap) * 4;
				if (confirmChoice) {
					graphics.setColor(colorBar);
					graphics.fillRect(boxX + 10, rowConfirm - 2, 87, font.lineHeight + rowGap);
				}
				textBuffer.setLength(0);
				textBuffer.append(hudLabels[9]);
				shadowFont.draw(graphics, textBuffer, originX + areaWidth / 2 + 1, rowConfirm, 1);
				shadowFont.draw(graphics, textBuffer, originX + areaWidth / 2 - 1, rowConfirm, 1);
				shadowFont.draw(graphics, textBuffer, originX + areaWidth / 2, rowConfirm + 1, 1);
				shadowFont.draw(graphics, textBuffer, originX + areaWidth / 2, rowConfirm - 1, 1);
				font.draw(graphics, textBuffer, originX + areaWidth / 2, rowConfirm, 1);
				endY = rowConfirm + (font.lineHeight + rowGap);
				if (!confirmChoice) {
					graphics.setColor(colorBar);
					graphics.fillRect(boxX + 10, endY - 2, 87, font.lineHeight + rowGap);
				}
				textBuffer.setLength(0);
				textBuffer.append(hudLabels[10]);
				shadowFont.draw(graphics, textBuffer, originX + areaWidth / 2 + 1, endY, 1);
				shadowFont.draw(graphics, textBuffer, originX + areaWidth / 2 - 1, endY, 1);
				shadowFont.draw(graphics, textBuffer, originX + areaWidth / 2, endY + 1, 1);
				shadowFont.draw(graphics, textBuffer, originX + areaWidth / 2, endY - 1, 1);
				font.draw(graphics, textBuffer, originX + areaWidth / 2, endY, 1);
			} else {
				// Tally rows: counted pickups, items, time bonus left, score and the perfect bonus
				// line.
				textBuffer.setLength(0);
				textBuffer.append(new StringBuffer().append(enemiesKilled).append("/")
						.append(enemyTotal).toString());
				int killsW = (spriteSheet.getWidth(14) + 5 + font
						.width(textBuffer)) / 2;
				int killsH = (spriteSheet.getHeight(14) - font.lineHeight) / 2;
				spriteSheet.draw(graphics, 14, originX + areaWidth / 2 - killsW
						- 2, rowY - killsH - 2);
				shadowFont.draw(graphics, textBuffer, originX + areaWidth / 2 - killsW + 12 + 6,
						rowY, 0);
				shadowFont.draw(graphics, textBuffer, originX + areaWidth / 2 - killsW + 12 + 4,
						rowY, 0);
				shadowFont.draw(graphics, textBuffer, originX + areaWidth / 2 - killsW + 12 + 5,
						rowY + 1, 0);
				shadowFont.draw(graphics, textBuffer, originX + areaWidth / 2 - killsW + 12 + 5,
						rowY - 1, 0);
				font.draw(graphics, textBuffer, originX + areaWidth / 2 - killsW + 12 + 5,
						rowY, 0);
				int rowItems = rowY + (font.lineHeight + rowGap);
				textBuffer.setLength(0);
				textBuffer.append(new StringBuffer().append(itemsGot).append("/").append(itemTotal).toString());
				int itemsW = (spriteSheet.getWidth(11) + 5 + font
						.width(textBuffer)) / 2;
				int itemsH = (spriteSheet.getWidth(11) - font.lineHeight) / 2;
				spriteSheet.draw(graphics, 11, originX + areaWidth / 2
						- itemsW, rowItems + itemsH - 2);
				shadowFont.draw(graphics, textBuffer, originX + areaWidth / 2 - itemsW + 12 + 6,
						rowItems, 0);
				shadowFont.draw(graphics, textBuffer, originX + areaWidth / 2 - itemsW + 12 + 4,
						rowItems, 0);
				shadowFont.draw(graphics, textBuffer, originX + areaWidth / 2 - itemsW + 12 + 5,
						rowItems + 1, 0);
				shadowFont.draw(graphics, textBuffer, originX + areaWidth / 2 - itemsW + 12 + 5,
						rowItems - 1, 0);
				font.draw(graphics, textBuffer, originX + areaWidth / 2 - itemsW + 12 + 5,
						rowItems, 0);
				int rowTally = rowItems + (font.lineHeight + rowGap);
				textBuffer.setLength(0);
				textBuffer.append(hudLabels[2]).append(tallyLeft);
				shadowFont.draw(graphics, textBuffer, originX + areaWidth / 2 + 1, rowTally, 1);
				shadowFont.draw(graphics, textBuffer, originX + areaWidth / 2 - 1, rowTally, 1);
				shadowFont.draw(graphics, textBuffer, originX + areaWidth / 2, rowTally + 1, 1);
				shadowFont.draw(graphics, textBuffer, originX + areaWidth / 2, rowTally - 1, 1);
				font.draw(graphics, textBuffer, originX + areaWidth / 2, rowTally, 1);
				int rowScore = rowTally + (font.lineHeight + rowGap);
				textBuffer.setLength(0);
				textBuffer.append(hudLabels[0]).append(score);
				shadowFont.draw(graphics, textBuffer, originX + areaWidth / 2 + 1, rowScore, 1);
				shadowFont.draw(graphics, textBuffer, originX + areaWidth / 2 - 1, rowScore, 1);
				shadowFont.draw(graphics, textBuffer, originX + areaWidth / 2, rowScore + 1, 1);
				shadowFont.draw(graphics, textBuffer, originX + areaWidth / 2, rowScore - 1, 1);
				font.draw(graphics, textBuffer, originX + areaWidth / 2, rowScore, 1);
				int rowBonus = rowScore + (font.lineHeight + rowGap);
				if (perfectBonus) {
					textBuffer.setLength(0);
					textBuffer.append(hudLabels[6]).append(" - 5000");
					shadowFont.draw(graphics, textBuffer, originX + areaWidth / 2 + 1, rowBonus, 1);
					shadowFont.draw(graphics, textBuffer, originX + areaWidth / 2 - 1, rowBonus, 1);
					shadowFont.draw(graphics, textBuffer, originX + areaWidth / 2, rowBonus + 1, 1);
					shadowFont.draw(graphics, textBuffer, originX + areaWidth / 2, rowBonus - 1, 1);
					font.draw(graphics, textBuffer, originX + areaWidth / 2, rowBonus, 1);
				}
				endY = rowBonus + (font.lineHeight + rowGap);
			}
			// The continue prompt blinks from phase 2 on, except in the yes/no choice.
			if (clearState >= 2 && !blinkOn && clearState != 5) {
				textBuffer.setLength(0);
				textBuffer.append(hudLabels[3]);
				shadowFont.draw(graphics, textBuffer, originX + areaWidth / 2 + 1, endY, 1);
				shadowFont.draw(graphics, textBuffer, originX + areaWidth / 2 - 1, endY, 1);
				shadowFont.draw(graphics, textBuffer, originX + areaWidth / 2, endY + 1, 1);
				shadowFont.draw(graphics, textBuffer, originX + areaWidth / 2, endY - 1, 1);
				font.draw(graphics, textBuffer, originX + areaWidth / 2, endY, 1);
			}
			return;
		}
		// Game over shows one framed label centred on screen.
		if (gameOverState) {
			textBuffer.setLength(0);
			textBuffer.append(hudLabels[4]);
			graphics.setColor(16777215);
			graphics.drawRect(originX + areaWidth / 2 - font.width(textBuffer) / 2 - 5, originY + areaHeight / 2 - font.lineHeight / 2 - 4, font.width(textBuffer) + 9, font.lineHeight + 7);
			graphics.setColor(10116004);
			graphics.fillRect(originX + areaWidth / 2 - font.width(textBuffer) / 2 - 4, originY + areaHeight / 2 - font.lineHeight / 2 - 3, font.width(textBuffer) + 8, font.lineHeight + 6);
			shadowFont.draw(graphics, textBuffer, originX + areaWidth/ 2 + 1, originY + areaHeight / 2 - font.lineHeight / 2, 1);
			shadowFont.draw(graphics, textBuffer, originX + areaWidth / 2 - 1, originY + areaHeight / 2 - font.lineHeight / 2, 1);
			shadowFont.draw(graphics, textBuffer, originX + areaWidth / 2, originY + areaHeight / 2 - font.lineHeight / 2 + 1, 1);
			shadowFont.draw(graphics, textBuffer, originX + areaWidth / 2, originY + areaHeight / 2 - font.lineHeight / 2 - 1, 1);
			font.draw(graphics, textBuffer, originX + areaWidth / 2, originY + areaHeight / 2 - font.lineHeight / 2, 1);
			return;
		}
		// An exception while drawing the tiles abandons the rest of the frame.
		try {
			drawScrolledTiles(graphics);
		} catch (Exception ex) {
			return;
		}
		if (effectActive) {
			effectAnimator.update();
			effectAnimator.draw(graphics, effectX - cameraX, effectY - cameraY);
		}
		// The power-up is centred on its tile with its bottom at powerUp[1].
		if (powerUp[2] == 1) {
			spriteSheet.draw(graphics, powerUp[3], originX
					+ powerUp[0] - cameraX
					- (spriteSheet.getWidth(0) / 2 - 6) - powerUp[3], originY
					+ powerUp[1] - cameraY - spriteSheet.getHeight(0)
					- powerUp[3]);
		}
		// Objects are drawn from tiles 58..60 (+3 for style 1): 60 for the left end, 59 for the
		// middle and 58 for the right end, so width 4 gives 60, 59, 59, 58.
		for (int i = 0; i < platforms.length; i++) {
			if (platforms[i][0] != 0) {
				byte pw = platformTypes[platforms[i][0] - 1][3];
				for (int k = 0; k < pw; k++) {
					int frame = 59;
					if (k == 0) {
						frame = 60;
					} else if (k == pw - 1) {
						frame = 58;
					}
					if (platformTypes[platforms[i][0] - 1][0] == 1) {
						frame += 3;
					}
					int fx = frame % 8 * 12;
					int fy = frame / 8 * 12;
					drawRegion(graphics, tileImages[0], fx, fy, 12, 12,
							originX + platforms[i][3] - cameraX + 12 * k,
							originY + platforms[i][4] - cameraY, 0);
				}
			}
		}
		for (int i = 0; i < springs.length; i++) {
			if (springs[i][0] != 0) {
				byte sw = springTypes[springs[i][0] - 1][1];
				for (int k = 0; k < sw; k++) {
					int frame = 59;
					if (k == 0) {
						frame = 60;
					} else if (k == sw - 1) {
						frame = 58;
					}
					if (springTypes[springs[i][0] - 1][0] == 1) {
						frame += 3;
					}
					int fx = frame % 8 * 12;
					int fy = frame / 8 * 12;
					drawRegion(graphics, tileImages[0], fx, fy, 12, 12,
							originX + springs[i][3] - cameraX + 12 * k,
							originY + springs[i][4] - cameraY, 0);
				}
			}
		}
		for (int i = 0; i < hazards.length; i++) {
			if (hazards[i][0] != 0) {
				byte hw = hazardTypes[hazards[i][0] - 1][3];
				for (int k = 0; k < hw; k++) {
					int frame = 59;
					if (k == 0) {
						frame = 60;
					} else if (k == hw - 1) {
						frame = 58;
					}
					if (hazardTypes[hazards[i][0] - 1][0] == 1) {
						frame += 3;
					}
					int fx = frame % 8 * 12;
					int fy = frame / 8 * 12;
					drawRegion(graphics, tileImages[0], fx, fy, 12, 12,
							originX + hazards[i][3] - cameraX + 12 * k,
							originY + hazards[i][4] - cameraY, 0);
				}
			}
		}
		// Switches are drawn from frame 72 when off and 73 when on; triggerBlocks[i][3] holds (col
		// - 1) * 12, so adding 12 puts them on their own cell.
		for (int i = 0; i < triggerBlockOn.length; i++) {
			if (triggerBlocks[i][3] != 0) {
				int pad = 0;
				int frame;
				if (!triggerBlockOn[i]) {
					frame = 72;
				} else {
					frame = 73;
				}
				int fx = frame % 8 * 12;
				int fy = frame / 8 * 12;
				drawRegion(graphics, tileImages[0], fx, fy, 12, 12, originX
						+ triggerBlocks[i][3] - cameraX + 12, originY
						+ triggerBlocks[i][4] - cameraY, 0);
			}
		}
		for (int i = 0; i < enemyBullets.length; i++) {
			if (enemyBullets[i][0] != 0) {
				spriteSheet.draw(graphics, bulletSprites[enemyBullets[i][0] - 1],
						originX + enemyBullets[i][3] - cameraX, originY
								+ enemyBullets[i][4] - cameraY);
			}
		}
		// Enemies still dormant ([8] == 1) stay hidden.
		if (bossLevel) {
			for (int i = 0; i < enemyStates.length; i++) {
				if (enemyStates[i][0] != 0 && enemyStates[i][8] != 1) {
					enemyAnimators[i].draw(graphics, originX + enemyStates[i][3] - cameraX,
							originY + enemyStates[i][4] - cameraY);
				}
			}
		} else {
			for (int i = 0; i < enemies.length; i++) {
				if (enemies[i][0] != 0 && enemies[i][8] != 1) {
					enemyAnimators[i].draw(graphics, originX + enemies[i][3] - cameraX,
							originY + enemies[i][4] - cameraY);
				}
			}
		}
		drawHero(graphics);
		drawBullets(graphics);
		drawHitEffects(graphics);
		// Level 20 shows the boss label and bar under the score.
		if (level == 20) {
			textBuffer.setLength(0);
			textBuffer.append(labels[3]);
			drawText(graphics, originX + areaWidth / 2, originY + font.lineHeight
					+ 6, 1, font);
			graphics.setColor(0);
			graphics.fillRect(originX + areaWidth / 4, originY + font.lineHeight
					* 2 + 6, areaWidth / 2, 7);
			graphics.setColor(14483456);
			graphics.fillRect(originX + areaWidth / 4 + 1, originY + font.lineHeight
					* 2 + 7, areaWidth / 2 - 2, 5);
			int barW = (areaWidth / 2 - 2) * bossHealth / 100;
			if (bossHealth > 50) {
				graphics.setColor(65280);
			} else {
				graphics.setColor(16776960);
			}
			graphics.fillRect(originX + areaWidth / 4 + 1, originY + font.lineHeight
					* 2 + 7, barW, 5);
		}
		textBuffer.setLength(0);
		textBuffer.append(hudLabels[0]).append(score);
		drawText(graphics, originX + 5, originY + 3, 0, font);
		textBuffer.setLength(0);
		// The HUD shows lives - 1, never below 0.
		int livesShown;
		if ((livesShown = lives - 1) < 0) {
			livesShown = 0;
		}
		textBuffer.append(hudLabels[1]).append(livesShown);
		drawText(graphics, originX + areaWidth - 5 - font.width(textBuffer),
				originY + 3, 0, font);
		spriteSheet.draw(graphics, 9,
				originX + areaWidth - 5 - font.width(textBuffer) - 2
						- spriteSheet.getWidth(9), originY + 2);
		if (paused) {
			if (!inSubMenu) {
				textBuffer.setLength(0);
				textBuffer.append(menuTexts[0]);
				font.draw(graphics, textBuffer,
						originX + 5, originY + areaHeight - 3 - font.lineHeight,
						0);
			} else {
				textBuffer.setLength(0);
				textBuffer.append(menuTexts[2]);
				font.draw(graphics, textBuffer,
						originX + areaWidth - 5 - font.width(textBuffer),
						originY + areaHeight - 3 - font.lineHeight, 0);
			}
		} else {
			// paint updates timeSeconds, which phase 1 of the level end uses as the bonus count;
			// it is hidden on blink updates.
			if (!blinkOn) {
				textBuffer.setLength(0);
				if (!heroDead && !levelEnd && !paused) {
					timeSeconds = (short) (timeRemaining / 33L + 1L);
				}
				if (timeSeconds < 0) {
					timeSeconds = 0;
				}
				textBuffer.append(hudLabels[2]).append(timeSeconds);
				drawText(graphics, originX + 5, originY + areaHeight - 3 - font.lineHeight,
						0, font);
			}
			textBuffer.setLength(0);
			textBuffer.append(hudLabels[1]).append(itemsGot);
			drawText(graphics, originX + areaWidth / 2 + 5, originY + areaHeight
					- 3 - font.lineHeight, 0, font);
			spriteSheet.draw(graphics, 11, originX + originX + areaWidth / 2 - 2
					- spriteSheet.getWidth(11) + 5, originY + areaHeight
					- 5 - font.lineHeight);
			textBuffer.setLength(0);
			textBuffer.append(menuTexts[5]);
			drawText(graphics, originX + areaWidth - 5 - font.width(textBuffer),
					originY + areaHeight - 3 - font.lineHeight, 0, font);
		}
		if (paused) {
			drawMenu(graphics);
		}
	}

	/**
	 * Draws textBuffer with the given font and alignment.
	 */
	private void drawText(Graphics graphics, int x, int y, int align, BitmapFont font) {
		font.draw(graphics, textBuffer, x, y, align);
	}

	/**
	 * Draws textBuffer wrapped to areaWidth - 30, with each marker character replaced by sprite
	 * iconFrame.
	 */
	private void drawTextWithIcons(Graphics graphics, int x, int y, BitmapFont font, int iconFrame, char marker) {
		int pad = 0;
		int width = areaWidth - 30;
		font.drawFancy(graphics, textBuffer, x, y, width, 1, true, true, 0, 0,
				true, spriteSheet, iconFrame, marker);
	}

	/**
	 * Fills ring column bufX from map column col. Rows from bufferOffsetY to the buffer bottom
	 * take map rows from the camera row on, and the rest wrap to the top; with bufferH 228 and
	 * offset 60 that is 14 rows, then 5 at the top.
	 */
	private void drawColumn(int bufX, int col) {
		int rowStart = cameraY / 12;
		int rows = (levelBuffer.getHeight() - bufferOffsetY) / 12;
		for (int r = 0; r < rows; r++) {
			tileCode = tileMap.layers[1][rowStart][col] - 1;
			srcX = 0;
			srcY = 0;
			if (tileCode >= 1) {
				srcX = tileCode % 8 * 12;
				srcY = tileCode / 8 * 12;
			}
			dstY = r * 12 + bufferOffsetY;
			bgIndex = tileMap.layers[0][rowStart][col] - 1;
			bgSrcX = bgIndex % 8 * 12;
			bgSrcY = bgIndex / 8 * 12;
			drawRegion(levelGraphics, tileImages[1], bgSrcX, bgSrcY, 12, 12,
					bufX, dstY, 0);
			if (tileCode >= 1) {
				drawRegion(levelGraphics, tileImages[0], srcX, srcY,
						12, 12, bufX, dstY, 0);
			}
			rowStart++;
		}
		int rowsLeft = viewTilesH - rows;
		for (int r = 0; r < rowsLeft; r++) {
			tileCode = tileMap.layers[1][rowStart][col] - 1;
			srcX = 0;
			srcY = 0;
			if (tileCode >= 1) {
				srcX = tileCode % 8 * 12;
				srcY = tileCode / 8 * 12;
			}
			dstY = r * 12;
			bgIndex = tileMap.layers[0][rowStart][col] - 1;
			bgSrcX = bgIndex % 8 * 12;
			bgSrcY = bgIndex / 8 * 12;
			drawRegion(levelGraphics, tileImages[1], bgSrcX, bgSrcY, 12, 12,
					bufX, dstY, 0);
			if (tileCode >= 1) {
				drawRegion(levelGraphics, tileImages[0], srcX, srcY,
						12, 12, bufX, dstY, 0);
			}
			rowStart++;
		}
	}

	/**
	 * Row twin of drawColumn, filling ring row bufY from map row row and wrapping at the right
	 * edge.
	 */
	private void drawRow(int bufY, int row) {
		int colStart = cameraX / 12;
		int cols = (levelBuffer.getWidth() - bufferOffsetX) / 12;
		for (int c = 0; c < cols; c++) {
			tileCode = tileMap.layers[1][row][colStart] - 1;
			srcX = 0;
			srcY = 0;
			if (tileCode >= 1) {
				srcX = tileCode % 8 * 12;
				srcY = tileCode / 8 * 12;
			}
			dstX = c * 12 + bufferOffsetX;
			bgIndex = tileMap.layers[0][row][colStart] - 1;
			bgSrcX = bgIndex % 8 * 12;
			bgSrcY = bgIndex / 8 * 12;
			drawRegion(levelGraphics, tileImages[1], bgSrcX, bgSrcY, 12, 12,
					dstX, bufY, 0);
			if (tileCode >= 1) {
				drawRegion(levelGraphics, tileImages[0], srcX, srcY,
						12, 12, dstX, bufY, 0);
			}
			colStart++;
		}
		int colsLeft = viewTilesW - cols;
		for (int c = 0; c < colsLeft; c++) {
			tileCode = tileMap.layers[1][row][colStart] - 1;
			srcX = 0;
			srcY = 0;
			if (tileCode >= 1) {
				srcX = tileCode % 8 * 12;
				srcY = tileCode / 8 * 12;
			}
			dstX = c * 12;
			bgIndex = tileMap.layers[0][row][colStart] - 1;
			bgSrcX = bgIndex % 8 * 12;
			bgSrcY = bgIndex / 8 * 12;
			drawRegion(levelGraphics, tileImages[1], bgSrcX, bgSrcY, 12, 12,
					dstX, bufY, 0);
			if (tileCode >= 1) {
				drawRegion(levelGraphics, tileImages[0], srcX, srcY,
						12, 12, dstX, bufY, 0);
			}
			colStart++;
		}
	}

	/**
	 * With bufferW 192 and bufferOffsetX 48, the first piece is 144 pixels from x 48 drawn at
	 * -remX, the second 48 pixels from x 0 drawn 144 further right; the vertical split works the
	 * same.
	 */
	private void drawScrolledTiles(Graphics graphics) {
		// the level buffer wraps around; draw it in up to four pieces
		remX = cameraX % 12;
		remY = cameraY % 12;
		firstW = levelBuffer.getWidth() - bufferOffsetX;
		firstH = levelBuffer.getHeight() - bufferOffsetY;
		drawRegion(graphics, levelBuffer, bufferOffsetX, bufferOffsetY, firstW,
				firstH, -remX, -remY, 0);
		secondW = levelBuffer.getWidth() - firstW;
		if (secondW > 0) {
			drawRegion(graphics, levelBuffer, 0, bufferOffsetY, secondW,
					firstH, -remX + firstW, -remY, 0);
		}
		secondH = levelBuffer.getHeight() - firstH;
		if (secondH > 0) {
			drawRegion(graphics, levelBuffer, bufferOffsetX, 0, firstW,
					secondH, -remX, -remY + firstH, 0);
		}
		if (secondH > 0 && secondW > 0) {
			drawRegion(graphics, levelBuffer, 0, 0, secondW, secondH, -remX
					+ firstW, -remY + firstH, 0);
		}
	}

	/**
	 * Draws the hero anchored at his feet, using the transform animation while transforming.
	 */
	private void drawHero(Graphics graphics) {
		if (transforming) {
			transformAnimator.draw(graphics, originX + heroX - cameraX, originY + heroY - cameraY + heroHeight);
			return;
		}
		heroAnimator.draw(graphics, originX + heroX - cameraX, originY + heroY - cameraY + heroHeight);
	}

	/**
	 * Draws the pause menu, 100 pixels wide, with a title row plus one row per item (lineHeight +
	 * 4 each), or the scrolling help text when inSubMenu is set.
	 */
	private void drawMenu(Graphics graphics) {
		int firstRow = 0;
		int itemCount;
		if (inSubMenu) {
			itemCount = 6;
		} else {
			itemCount = menuItems.length;
		}
		int rowH = font.lineHeight + 2 + 2;
		int menuLeft = (canvasWidth - 100) / 2;
		int menuCenter = canvasWidth / 2;
		int menuTop = areaHeight / 2 - rowH * (itemCount + 1) / 2;
		graphics.setColor(16777215);
		graphics.drawRect(menuLeft - 1, menuTop - 1, 101, rowH * (itemCount + 1) + 1);
		graphics.setColor(colorPanel);
		graphics.fillRect(menuLeft, menuTop, 100, rowH);
		graphics.setColor(16777215);
		graphics.drawLine(menuLeft, menuTop + rowH, menuLeft + 100, menuTop + rowH);
		graphics.setColor(colorPanel);
		graphics.fillRect(menuLeft, menuTop + rowH + 1, 100, rowH * itemCount - 1);
		int titleY = menuTop + 4;
		textBuffer.setLength(0);
		if (inSubMenu) {
			textBuffer.append(menuTexts[8]);
		} else {
			textBuffer.append(menuTexts[9]);
		}
		shadowFont.draw(graphics, textBuffer, menuCenter + 1, titleY - 2, 1);
		shadowFont.draw(graphics, textBuffer, menuCenter - 1, titleY - 2, 1);
		shadowFont.draw(graphics, textBuffer, menuCenter, titleY - 1, 1);
		shadowFont.draw(graphics, textBuffer, menuCenter, titleY - 3, 1);
		font.draw(graphics, textBuffer, menuCenter, titleY - 2, 1);
		int nextY = titleY + (rowH - 2);
		if (inSubMenu) {
			graphics.setColor(colorBar);
			graphics.fillRect(menuLeft, nextY - 1, 100, rowH * itemCount - 1);
			graphics.setColor(colorPanel);
			graphics.fillRect(menuLeft, nextY + 5, 100, rowH * itemCount - 1 - 12);
			graphics.setColor(0);
			if (menuScroll != 0) {
				graphics.drawLine(menuLeft + 50, nextY, menuLeft + 50 + 3, nextY + 3);
				graphics.drawLine(menuLeft + 50, nextY, menuLeft + 50 - 3, nextY + 3);
			}
			if (menuScroll != scrollMax * font.lineHeight) {
				graphics.drawLine(menuLeft + 50, nextY + rowH * itemCount - 4, menuLeft + 50 + 3, nextY + rowH * itemCount - 4 - 3);
				graphics.drawLine(menuLeft + 50, nextY + rowH * itemCount - 4, menuLeft + 50 - 3, nextY + rowH * itemCount - 4 - 3);
			}
			textBuffer.setLength(0);
			textBuffer.append(scratchText);
			font.draw(graphics, textBuffer, menuLeft + 1, originY + (nextY + 4) - menuScroll + font.lineHeight, 98,
					menuScroll / font.lineHeight, itemCount);
			// With lineHeight 10, rowH is 14 and 6 rows give (84 - 17) / 10 = 6 visible lines, so
			// scrollMax is lineCount - 6.
			scrollMax = font.lineCount - (rowH * itemCount - 1 - 16) / font.lineHeight;
			font.prepare();
			return;
		}
		for (int i = 0; i < itemCount; i++) {
			if (menuIndex == i) {
				graphics.setColor(colorBar);
				graphics.fillRect(menuLeft + 2, nextY, 96, rowH - 4);
			}
			int rowTop = nextY + 2;
			if (i == 1) {
				textBuffer.setLength(0);
				textBuffer.append(new StringBuffer().append(menuItems[1])
						.append(": ").toString());
				textBuffer.append(sound.statusText());
			} else {
				textBuffer.setLength(0);
				textBuffer.append(menuItems[i]);
			}
			shadowFont.draw(graphics, textBuffer, menuCenter + 1, rowTop - 2, 1);
			shadowFont.draw(graphics, textBuffer, menuCenter - 1, rowTop - 2, 1);
			shadowFont.draw(graphics, textBuffer, menuCenter, rowTop - 1, 1);
			shadowFont.draw(graphics, textBuffer, menuCenter, rowTop - 3, 1);
			font.draw(graphics, textBuffer, menuCenter, rowTop - 2, 1);
			nextY = rowTop + (rowH - 2);
		}
	}

	/**
	 * Handles pause menu keys: mask 131072 leaves the help text, select acts on the chosen item,
	 * and up/down move the cursor with wraparound or scroll the help text by 12 pixels.
	 */
	private void handleMenuInput(boolean select) {
		int resume = 0;
		if (isKeyHeld(131072) && inSubMenu) {
			inSubMenu = false;
		} else if (!isKeyHeld(2) && !isKeyHeld(64)) {
			if (menuIndex == 1) {
				// Item 1 toggles sound mode between 0 and 3 and plays a sound.
				if (isKeyPressed(4) || isKeyPressed(32) || isKeyPressed(65536) || select) {
					if (sound.mode == 0) {
						sound.mode = 3;
					} else {
						sound.mode = 0;
						sound.apply(true);
					}
					sound.play(0, -1);
				}
			} else if (menuIndex == 2) {
				if (!inSubMenu && (select || isKeyPressed(65536))) {
					menuScroll = 0;
					inSubMenu = true;
				}
			} else if (select || isKeyPressed(65536)) {
				// Item 0 resumes; item 3 saves records and returns to the main menu.
				if (menuIndex == 0) {
					resume = 1;
				} else if (menuIndex == 3) {
					sound.apply(true);
					saveRecords();
					mainScreen.returnToMenu(30);
				}
			}
		} else if (inSubMenu) {
			if (isKeyHeld(2)) {
				if (menuScroll > 0) {
					menuScroll -= 12;
				}
			} else if (isKeyHeld(64)
					&& menuScroll < scrollMax * font.lineHeight) {
				menuScroll += 12;
			}
		} else if (isKeyPressed(2)) {
			menuIndex--;
			if (menuIndex < 0) {
				menuIndex = menuItems.length - 1;
			}
		} else if (isKeyPressed(64)) {
			menuIndex++;
			if (menuIndex > menuItems.length - 1) {
				menuIndex = 0;
			}
		}
		// Time spent paused is added to pausedTotal when play resumes.
		if (resume != 0) {
			pausedTotal += nowTime - pauseStartTime;
			paused = false;
			sound.play(0, -1);
		}
	}

	/**
	 * Opens the pause menu at item 0; it does nothing when already paused or when the level has
	 * ended.
	 */
	public final void pause() {
		if (!paused && !levelEnd) {
			paused = true;
			pauseStartTime = nowTime;
			menuIndex = 0;
			sound.apply(true);
		}
	}

	/**
	 * Static entry point used by the loader threads to call the private reloadHeroSheet.
	 */
	public static void reloadHeroSheetOf(GameScreen screen) {
		screen.reloadHeroSheet();
	}
}
