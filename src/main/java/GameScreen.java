/*
 * Runs a group of game screens on one shared set of static state: a tile-column board, a face-part
 * editor, a grid reveal, a timed pass game, a result summary and a gallery. The host prepares a
 * screen with startScreen, loads its assets one stage at a time through loadStep, then calls
 * update and paint once per tick and passes key events to onKey; onRelease and releaseTables free
 * the assets again. The field mode picks the branch that update, paint and refreshCommands take,
 * while onKey picks its branch from Settings.activeScreen. At most one dialog Page exists at a
 * time; while it is up it takes the commands, and onKey ignores screen keys. Every screen reports
 * its outcome to the host by setting screenState, which update returns.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen {
	/**
	 * Returned by every update call. Handlers set it to 1 through 5 when a screen asks to leave or
	 * move on, and nothing in this class resets it.
	 */
	public static int screenState;

	private static GameSprite digitSprite;

	/**
	 * Grows without limit; drawBoard tests it modulo 1000 so the warning text blinks on for 500 ms
	 * and off for 500 ms.
	 */
	private static int blinkTimer;

	private static int marqueeTimer = 0;

	public static GameSprite[] menuSprites;

	private static GameSprite backdropSprite;

	private static GameSprite[] panelSprites;

	private static String[] levelNames;

	private static Page[] levelViews;

	private static GameSprite lockedSprite;

	public static int idleTicks;

	public static int spinDelay;

	public static int bonusScore = 0;

	public static int hitCount = 0;

	public static int cellCount = 0;

	public static int currentLevel;

	private static int waveTime;

	public static int screenWidth;

	public static int screenHeight;

	/**
	 * Assigned at the end of startScreen. update, paint and refreshCommands switch on it, so a
	 * screen's state must be prepared before this changes.
	 */
	public static int mode;

	/**
	 * Zero means no dialog. showDialogFull sets it to 1 and update counts it up to 1000; onKey
	 * hands keys to the dialog only at exactly 1000, so a new dialog drops key presses for about
	 * its first second.
	 */
	private static int dialogTimer;

	private static int flashTimer;

	/**
	 * 256 steps per full turn with an amplitude near 1024, filled by init and read through sineAt.
	 */
	private static short[] sineTable = new short[256];

	private static GameSprite[] noteSprites;

	private static GameSprite[] orbSprites;

	/**
	 * Layout entries whose y coordinate sets the row of each of the four orbs in drawBackground.
	 */
	private static final int[] orbRows = {1, 4, 3, 2};

	// pairs of (sprite index, layout entry)
	private static final int[] layerLayout = {5, 0, 3, 5, 4, 6, 2, 7, 6, 8, 7, 11, 1, 9, 0, 10, 8, 12};

	/**
	 * One row per value of SlotGame.updateTier() and one column per pair in layerLayout. A value
	 * of 0 or more fixes the frame of that layer; -1 lets it animate.
	 */
	private static final int[][] stageFrames;

	/**
	 * Row picked by SlotGame.getRank(); paletteColor cycles through the row, whose lengths are 5,
	 * 1 and 4.
	 */
	private static final int[][] themeColors;

	private static final int[] symbolIds;

	private static GameSprite[] symbolSprites;

	private static GameSprite[] gaugeSprites;

	public static int score;

	private static int markIndex;

	private static int resultIndex;

	private static int fadeTimer;

	private static int themeIndex;

	private static String[] resultLabels;

	private static String[] infoLabels;

	public static int[] infoValues;

	private static int maxLabelWidth;

	private static int laneTimer;

	private static int passTimer;

	private static int levelTime;

	/**
	 * Timed game step: 0 shows the intro dialog, 6 the chance dialog, 2 scrolls, 3 judges a pass,
	 * 4 runs out after the last mark, 5 shows the summary.
	 */
	private static int phase;

	public static int bonusTimer;

	private static boolean[] reachedFlags;

	private static int scrollSpeed;

	/**
	 * Starts at -5000 in startScreen and grows with scrollSpeed; marks, the gauge and the sway all
	 * read it.
	 */
	private static int scrollOffset;

	/**
	 * Five marks 3000 units apart; laneX maps 3000 units to one screen width.
	 */
	private static final int[] markPositions;

	/**
	 * Paired by index with rewardValues and resultLabels. The last limit is large enough to catch
	 * any distance, so a grade is always found.
	 */
	private static final int[] rewardLimits;

	private static final int[] rewardValues;

	private static int sideMargin;

	private static int centerX;

	private static int horizonOffset;

	private static int horizonY;

	private static int horizonTop;

	private static int horizonBottom;

	private static int laneTop;

	private static int laneLeft;

	private static int laneRight;

	private static int colorNear;

	private static int colorFar;

	private static byte[] spriteData;

	private static Page panel;

	private static int stepState;

	private static int beatTime;

	private static int beatGoal;

	/**
	 * Number of cells uncovered by the latest scatterHits; drawBeat shows it until beatTime
	 * reaches beatLimit.
	 */
	private static int hiddenCount;

	private static int beatLimit;

	/**
	 * One flag per grid cell, true while the cell is still covered. 2048 exceeds the largest grid,
	 * 22 by 37 cells, which is 814.
	 */
	public static boolean[] hitFlags;

	/**
	 * Cells uncovered during the current grid visit; drawBeat keeps them covered for the first
	 * 1000 ms of beatTime, and onKey clears them all on leaving.
	 */
	public static boolean[] clearedFlags;

	public static GameSprite[] resultSprites;

	/**
	 * Seeded from the clock, so each run of the program gets a different tile and chance sequence.
	 */
	private static int randomSeed;

	private static Page dialog;

	private static int dialogStep;

	private static GameSprite[] pickerArrows;

	private static final int[] tileIds;

	/**
	 * Board step: 0 waits for a pull, 1 holds a tile, 2 and 3 show the credit or rounds dialog, 6
	 * plays the out-of-moves animation before leaving.
	 */
	private static int boardState;

	/**
	 * Set to 500 after a pull or a match and counts down to 0; set to -500 after a push and counts
	 * up to 0. Keys and the match scan wait until it is 0.
	 */
	private static int moveTimer;

	private static int matchStart;

	private static int matchEnd;

	/**
	 * Tile taken from the bottom of the cursor column by a pull; a push puts it back at row 0.
	 */
	private static int heldTile;

	public static int matchedCount;

	private static int dropTimer;

	private static int minRun;

	private static int tileKinds;

	private static int matchCount;

	private static int runCleared;

	private static boolean bonusMessage;

	private static int bonusMessageTime;

	private static int glowTimerA;

	private static int glowTimerB;

	public static int levelIndex;

	private static String[][] messageLines;

	private static GameSprite[] tileSprites;

	private static GameSprite cursorSprite;

	private static GameSprite selectorSprite;

	private static GameSprite counterSprite;

	private static int cursorColumn;

	private static int movesLeft;

	private static boolean movesGained;

	/**
	 * Row-major, boardRows by boardCols, with row 0 at the bottom of the screen. Each value
	 * indexes tileSprites.
	 */
	private static int[] board;

	private static int boardCols;

	private static int boardRowsConfig;

	private static int boardRows;

	private static int boardRowOffset;

	private static final int[] partLabelIds;

	public static final int[] partSpriteIds;

	private static GameSprite hintSprite;

	private static GameSprite[] pickSprites;

	private static String[] wordLabels;

	/**
	 * After startScreen(31) this is the very array SlotGame.playerParts, so every edit changes the
	 * player's parts directly.
	 */
	private static int[] selectedIndices;

	/**
	 * Copy of the parts taken when the editor opens; updateCost counts how many slots differ from
	 * it.
	 */
	private static int[] savedIndices;

	private static int selectedSlot;

	private static int upgradeCost;

	private static int slideOffset;

	private static int maxWordWidth;

	private static int entryIndex;

	private static int prevEntryIndex;

	private static int transitionTimer;

	private static boolean detailShown;

	private static boolean summaryPending;

	static {
		stageFrames = new int[][]{{1, 1, 0, 0, 1, 1, -1, 0, 1}, {1, 1, 0, 1, 1, 2, -1, 0, 1}, {1, 1, 0, 2, 1, 2, -1, 1, 1},
				{1, 1, 1, 2, 1, 2, -1, 1, 1}, {1, 1, 1, 3, 1, 3, -1, 1, 1}, {1, 1, 1, 3, 2, 3, -1, 1, 1},
				{1, 1, 1, 4, 2, 4, -1, 1, 1}, {1, 1, 1, 5, 3, 5, -1, 1, 1}, {0, 0, 2, 5, 3, 6, -1, 1, 1},
				{0, 0, 2, 5, 3, 6, -1, 1, 1}, {0, 0, 3, 6, 4, 6, -1, 1, 1}, {0, 0, 3, 6, 4, 7, -1, 1, 1},
				{0, 0, 3, 7, 5, 7, -1, 1, 1}, {0, 0, 4, 8, 7, 7, -1, 1, 1}, {0, 0, 4, 8, 7, 8, -1, 1, 1},
				{0, 0, 4, 8, 6, 8, -1, 1, 1}, {0, 0, 4, 8, 6, 9, -1, 1, 1}, {0, 0, 4, 8, 7, 9, -1, 1, 1}};
		themeColors = new int[][]{{2194793, 517460, 1928049, 57087, 9827540}, {7085717},
				{16744192, 16776960, 16777215, 16776960}};
		symbolIds = new int[]{65704};
		infoValues = new int[6];
		maxLabelWidth = 0;
		markPositions = new int[]{3000, 6000, 9000, 12000, 15000};
		rewardLimits = new int[]{50, 100, 150, 200, 250, 999999};
		rewardValues = new int[]{100, 70, 50, 30, 15, 0};
		hitFlags = new boolean[2048];
		clearedFlags = new boolean[2048];
		randomSeed = (int) System.currentTimeMillis();
		tileIds = new int[]{65620, 65630, 65591, 131104, 65727, 65668};
		messageLines = new String[2][];
		boardCols = 8;
		boardRowsConfig = 5;
		partLabelIds = new int[]{146, 144, 142, 145, 147, 143};
		partSpriteIds = new int[]{65648, 65691, 65645, 131076, 65599, 131139};
		upgradeCost = 0;
	}

	/**
	 * Tolerates a null array and null entries. The array reference itself stays in place, so
	 * callers null their field afterwards.
	 */
	private static final void disposeAll(GameSprite[] s) {
		if (s != null) {
			for (int i = 0; i < s.length; i++) {
				disposeSprite(s[i]);
			}
		}
	}

	private static final void disposeSprite(GameSprite s) {
		if (s != null) {
			s.dispose();
		}
	}

	public static final GameSprite newSprite(int resID) {
		// The loader takes a list of resource ids, so the single id is wrapped in a one-element
		// array.
		return new GameSprite(GameSprite.loadSprite(new int[]{
			resID
		}), true);
	}

	// The layout data starts with a table of offsets; each entry holds x at +1 and y at +3.
	private static int getSpriteCoord(int i) {
		int j = i << 1;
		// Entry i's table slot holds a two-byte big-endian offset at byte 2*i; the (short) cast
		// keeps coordinates signed, so a layer may sit left of or above the scene origin.
		int k = spriteData[j++] << 8 | spriteData[j] & 255;
		return (short) (spriteData[++k] << 8 | spriteData[++k] & 255);
	}

	private static int getSpriteCoord2(int i) {
		int j = i << 1;
		int k = spriteData[j++] << 8 | spriteData[j] & 255;
		// Same table lookup, reading the two bytes after the x pair.
		return (short) (spriteData[k + 3] << 8 | spriteData[k + 4] & 255);
	}

	private static final void drawPanel(Graphics g) {
		panel.paint(g);
	}

	/**
	 * Draws a 128 by 128 scene centered on the screen and shifted down by yOff. Each pair in
	 * layerLayout places one layer sprite at its layout entry, with a frame taken from
	 * stageFrames. Layer 4 also gets two scrolling water bands clipped to its box, and layer 5 is
	 * followed by the drifting orbs. For example, a 176 by 208 screen puts the scene origin at
	 * (24, 40).
	 */
	public static final void drawBackground(Graphics g, int yOff) {
		g.setClip(0, 0, screenWidth, screenHeight);
		for (int i = 0; i < layerLayout.length >> 1; i++) {
			final int x = getSpriteCoord(layerLayout[(i << 1) + 1]) + (screenWidth - 128 >> 1);
			final int y = getSpriteCoord2(layerLayout[(i << 1) + 1]) + (screenHeight - 128 >> 1) + yOff;
			final int m = layerLayout[(i << 1) + 0];
			int t;
			// Other negative values draw nothing; the table only holds -1, which advances the
			// animation by 10 ms for each call.
			if ((t = stageFrames[SlotGame.updateTier()][i]) >= 0) {
				noteSprites[m].setFrame(t);
				noteSprites[m].draw(g, x, y);
			} else if (t == -1) {
				noteSprites[m].advance(10);
				noteSprites[m].draw(g, x, y);
			}
			// Layer 4 at frames 0 and 1, and when it animates, gets the water. The four values
			// after the frame header, at offset+2 to offset+5, are read as the clip box relative
			// to the sprite position.
			if (m == 4 && t < 2) {
				int tmp = noteSprites[m].offset;
				final short[] spriteRaw = noteSprites[m].getData();
				tmp++;
				noteSprites[m].setFrame(t);
				tmp++;
				final short clipX = spriteRaw[tmp++];
				final short clipY = spriteRaw[tmp++];
				final short clipW = spriteRaw[tmp++];
				final short clipH = spriteRaw[tmp];
				final int boxX = x + clipX;
				final int boxY = y + clipY;
				g.setClip(boxX, boxY, clipW, clipH);
				// Frame 1 scrolls at half speed and fills the box; frame 0 uses half and third
				// heights with a one-pixel highlight line. With slot 128 the first band travels
				// 12000 * 128 / 1000 = 1536 px, six whole 256-px cycles in each 12 s, so the wrap
				// shows no jump; slot 64 gives 768, three cycles.
				int slot = 128;
				if (t == 1) {
					slot = 64;
				}
				final int sx = boxX - 128 + waveTime * slot / 1000 % 256;
				int waveH;
				if (t == 1) {
					waveH = clipH;
				} else {
					waveH = clipH >> 1;
				}
				final int sy = boxY + clipH - waveH;
				g.setColor(4732726);
				g.fillRect(sx, sy, clipW, waveH);
				if (t == 0) {
					g.setColor(10057075);
					g.fillRect(sx, sy - 1, clipW, 1);
				}
				// Moves the other way at two thirds of the speed: 12000 * 256 / 3 / 1000 = 1024
				// px, four whole cycles, so this band also lines up at the wrap.
				final int sx2 = boxX + 128 - waveTime * (slot << 1) / 3 / 1000 % 256;
				int waveH2;
				if (t == 1) {
					waveH2 = clipH;
				} else {
					waveH2 = clipH / 3;
				}
				final int sy2 = boxY + clipH - waveH2;
				g.setColor(4732726);
				g.fillRect(sx2, sy2, clipW, waveH2);
				if (t == 0) {
					g.setColor(10057075);
					g.fillRect(sx2, sy2 - 1, clipW, 1);
				}
				g.setClip(0, 0, screenWidth, screenHeight);
			}
			final long now = System.currentTimeMillis();
			if (m == 5) {
				for (int i2 = 0; i2 < orbSprites.length; i2++) {
					// Orb i2 crosses the 128-px scene in 15000 - 2000 * i2 ms, from 15 s for orb 0
					// down to 9 s for orb 3; the i2 * 2000 term staggers their start points.
					final int travel = (int) ((i2 * 2000 + now) % (15000 - i2 * 2000)) * 128 / (15000 - i2 * 2000);
					final int sx = (screenWidth - 128 >> 1) + travel;
					final int sy = getSpriteCoord2(orbRows[i2]) + (screenHeight - 128 >> 1) + yOff;
					orbSprites[i2].draw(g, sx, sy);
				}
			}
		}
	}

	/**
	 * Fixes an 80-px-tall, 128-px-wide viewing window for the timed game. For a 176 by 208 screen:
	 * horizonOffset = -900/208 = -4, horizonY = 64 - 4 = 60, horizonTop 100, horizonBottom 140,
	 * laneTop 60, lanes from x 24 to 152.
	 */
	private static final void computeLayout() {
		sideMargin = screenWidth - 128 >> 1;
		centerX = screenWidth >> 1;
		horizonOffset = -900 / screenHeight;
		horizonY = (screenHeight - 80 >> 1) + horizonOffset;
		horizonTop = horizonY + 40;
		horizonBottom = horizonTop + 40;
		laneTop = horizonTop - 40;
		laneLeft = screenWidth - 128 >> 1;
		laneRight = laneLeft + 128;
	}

	private static final void drawPlayfield(Graphics g) {
		g.setColor(2338757);
		g.fillRect(0, 0, screenWidth, screenHeight);
		drawHud(g);
		// In mode 37 infoLabels holds a title and two labels, and drawResults shows infoValues 0
		// and 1 under them.
		drawResults(g, screenHeight / 10, levelTime, infoLabels, infoValues);
	}

	private static int sineAt(int index) {
		// Masking wraps any index, negative ones included; -1 reads entry 255.
		return sineTable[index & 255];
	}

	private static final int shiftDown(int i) {
		return i >> 4;
	}

	private static final int scaleInverse(int i) {
		// Shrinks with distance below the horizon: 0 gives 170, 13 gives 32. This makes the lane
		// stripes bunch up toward the top.
		return 512 / (i + 3);
	}

	private static final int paletteColor(int val) {
		// The mask keeps negative inputs non-negative before the modulo, so the index stays within
		// the row.
		final int[] colors = themeColors[SlotGame.getRank()];
		return colors[(val >> 2 & 65535) % colors.length];
	}

	/**
	 * Moves each channel of c1 toward c2 by frac/256, then adds delta and clamps to 0..255. For
	 * example, channels 0 and 200 with frac 128 and delta -30 give 100 - 30 = 70.
	 */
	private static final int evaluateColor(int c1, int c2, int frac, int delta) {
		final int r1 = c1 >> 16;
		final int g1 = (c1 & 65280) >> 8;
		final int b1 = c1 & 255;
		return (Math.max(0, Math.min(255, r1 + (((c2 >> 16) - r1) * frac >> 8) + delta)) << 16)
				+ (Math.max(0, Math.min(255, g1 + ((((c2 & 65280) >> 8) - g1) * frac >> 8) + delta)) << 8)
				+ Math.max(0, Math.min(255, b1 + (((c2 & 255) - b1) * frac >> 8) + delta));
	}

	/**
	 * Animates a paged summary from the elapsed time. The title shows at once; from 1000 ms a new
	 * page starts every 4000 ms, each with two labels and counted-up values, and each page slides
	 * in from the right during its first second. For example, time 6500 gives page 2 at t = 1500,
	 * with no slide and values at half their final size.
	 */
	private static final void drawResults(final Graphics g, final int top, final int time, final String[] strLabels, final int[] values) {
		int y = top;
		int line = -1;
		if (time >= 1000) {
			line = 1 + (time - 1000) / 4000;
		}
		int t = (time - 1000) % 4000;
		// Pages stop at 3, or at 1 in mode 37; setting t to 4000 shows the last page fully counted
		// and in place.
		if (line > 3) {
			t = 4000;
			line = 3;
		}
		if (mode == 37 && line > 1) {
			t = 4000;
			line = 1;
		}
		final BorderedFont font = DCScissors.font;
		final int left = Math.max(0, screenWidth - maxLabelWidth >> 1);
		final int h = font.getHeight();
		final int slide = Math.max(0, 1000 - t) * screenWidth / 1000;
		final int titleX = Math.max(0, screenWidth - font.measureWidth(strLabels[0]) >> 1);
		drawMarquee(g, font, strLabels[0], titleX + slide, y, screenWidth, false);
		if (line != -1) {
			final int digitH = digitSprite.getHeight();
			final int labelY = y + h;
			drawMarquee(g, font, strLabels[line], left + slide, labelY, screenWidth, false);
			final int valueY = labelY + (h + 1);
			// Values count up linearly over the first 3000 ms of the page. In mode 32 the third
			// page's first value is shown as an amount.
			final int value = values[line - 1] * Math.min(3000, t) / 3000;
			if (mode == 32 && line == 3) {
				drawAmount(g, value, (screenWidth >> 1) + slide, valueY + 3, true);
			} else {
				drawDigits(g, value, (screenWidth >> 1) + slide, valueY + 3, 1, true);
			}
			final int secondY = valueY + (digitH + 1);
			int step = 3;
			if (mode == 37) {
				step = 1;
			}
			// In mode 32 the second label of page n sits 3 entries later; mode 37 has only 3
			// labels, so the step there is 1.
			drawMarquee(g, font, strLabels[line + step], left + slide, secondY, screenWidth, false);
			drawAmount(g, values[line - 1 + step] * Math.min(3000, t) / 3000, (screenWidth >> 1) + slide, secondY + (h + 1) + 3, true);
		}
	}

	private static int laneX(int i) {
		// Mark i sits at screen center when scrollOffset equals its position, and adjacent marks
		// lie one screen width apart; scrollOffset 3000 puts mark 0 at center and mark 1 one
		// screen width to its right.
		return (screenWidth >> 1) + (markPositions[i] - scrollOffset) * screenWidth / 3000;
	}

	/**
	 * Draws the timed game: a shaded backdrop, a glow symbol, a curving striped lane and the
	 * player's face inside the 80-px window, masked with black, then the pass gauge and, in phase
	 * 5, the closing transition. The scene is skipped once phase 5 passes 4100 ms, when the
	 * sliding summary panel already covers the screen (it reaches the left edge at 3800 ms).
	 */
	private static final void drawGame(Graphics g) {
		if (phase != 5 || levelTime < 4100) {
			int pulse = 0;
			// The sine of the scroll position bends the lane and shifts the face and symbol
			// sideways; after shiftDown the shift is at most about 54 px.
			final int sway = sineAt(-scrollOffset * 128 / 4500) * 43 >> 10;
			if (phase == 3) {
				pulse = 64 - Math.min(passTimer * 128 / 1000, 128);
			}
			// During a pass the backdrop flashes bright and returns over 1000 ms. levelTime only
			// advances in phases 4 and 5, so the darkening to -64 happens at the end of the run.
			final int fade = pulse - Math.min(64, levelTime * 64 / 1000);
			final int cx = centerX + shiftDown(-20 * sway);
			if (themeIndex == 0) {
				colorNear = 7643056;
				colorFar = 2241595;
			} else if (themeIndex == 1) {
				colorNear = 677702;
				colorFar = 203542;
			} else {
				colorNear = 16732789;
				colorFar = 8785445;
			}
			// Columns 4 px wide get brighter the nearer they are to the swaying center, capped at
			// full blend.
			for (int x = laneLeft; x < laneRight; x += 4) {
				int shade;
				if ((shade = 4000 / (1 + (Math.abs(cx - (x * 47662 >> 16)) >> 1))) > 256) {
					shade = 256;
				}
				g.setColor(evaluateColor(colorFar, colorNear, shade, fade));
				g.fillRect(x, horizonTop - 40, 4, 40);
				g.setColor(evaluateColor(colorFar, colorNear, shade, fade - 30));
				g.fillRect(x, horizonTop, 4, 40);
			}
			final int halo = Math.min(themeIndex, symbolSprites[0].getFrameCount() - 1);
			symbolSprites[0].setFrame(halo);
			symbolSprites[0].draw(g, centerX + shiftDown(sway * -20), horizonTop);
			symbolSprites[0].setFrame(0);
			// One line per row below the horizon, widening from 12 px toward 48 px; the palette
			// index falls with laneTimer, so stripes scroll toward the viewer while the added
			// white fades out down the rows.
			for (int y = horizonTop; y < horizonBottom; y++) {
				final int width = 12 + 36 * (y - horizonTop) / (horizonBottom - horizonTop);
				final int lanePosX = centerX + shiftDown(sway * (-20 + (y - horizonTop) * 40 / (horizonBottom - horizonTop))) - (width >> 1);
				final int addVal = Math.max(0, 255 - (y - horizonTop) * 6);
				final int color = paletteColor(scaleInverse(y - horizonTop) - (laneTimer >> 6));
				g.setColor(Math.min(255, (color >> 16) + addVal),
						Math.min(255, ((color & 65280) >> 8) + addVal), Math.min(255, (color & 255) + addVal));
				g.fillRect(lanePosX, y, width, 1);
			}
			final int span = horizonBottom - laneTop;
			final int gap = span - (backdropSprite.getHeight() + hintSprite.getHeight());
			final int faceY = (screenHeight >> 1) + (Math.abs(gap) >> 1) + (span >> 3) + horizonOffset;
			drawFace(g, SlotGame.playerParts, centerX + shiftDown(sway * 20), faceY);
			if (phase == 3 && passTimer < 250) {
				g.setColor(16777215);
				g.fillRect(0, 0, screenWidth, screenHeight);
			}
			if (fadeTimer < 500 && phase == 2) {
				DCScissors.font.drawText(g, resultLabels[resultIndex], screenWidth >> 1, (screenHeight >> 1) + horizonOffset - fadeTimer * 20 / 500, 17);
			}
			// Masks everything outside the window black and blacks out its four corner pixels.
			g.setColor(0);
			g.fillRect(0, horizonY, sideMargin, 80);
			g.fillRect(screenWidth - sideMargin, horizonY, sideMargin, 80);
			g.fillRect(0, 0, screenWidth, horizonY);
			g.fillRect(0, horizonY + 80, screenWidth, screenHeight - (horizonY + 80));
			g.fillRect(sideMargin, horizonY, 1, 1);
			g.fillRect(screenWidth - sideMargin - 1, horizonY, 1, 1);
			g.fillRect(sideMargin, horizonY + 80 - 1, 1, 1);
			g.fillRect(screenWidth - sideMargin - 1, horizonY + 80 - 1, 1, 1);
		}
		if (phase == 2 || phase == 3) {
			// The gauge line starts well below the window and rises until p reaches 0 at
			// scrollOffset 1000, the same point from which onKey accepts a pass. With a screen 208
			// px high, p starts at 6000 * 128 / 1000 = 768.
			final int gaugeY = horizonY + 80 + gaugeSprites[0].getHeight() * 3 / 4;
			final int p = Math.max(0, (1000 - scrollOffset) * (screenHeight - 80) / 1000);
			g.setColor(8355711);
			g.fillRect(0, gaugeY + p, screenWidth, 1);
			gaugeSprites[0].draw(g, screenWidth >> 1, gaugeY + p);
			if (p == 0 && markIndex < 5) {
				// The mark sprite shows its last frame when scrollOffset is exactly on the current
				// mark and one frame less for every 50 units of distance.
				gaugeSprites[1].setFrame(Math.max(0, gaugeSprites[1].getFrameCount() - 1 - Math.abs(markPositions[markIndex] - scrollOffset) / 50));
				for (int j = 0; j < 5; j++) {
					gaugeSprites[1].draw(g, laneX(j), gaugeY);
				}
			}
		}
		int t2;
		// Between 100 and 300 ms after the summary starts the screen flashes white; after that the
		// panel slides in from the right over 2500 ms, and the results start at 700 ms.
		if (phase == 5 && (t2 = levelTime - 1000) > 100) {
			if (t2 < 300) {
				g.setColor(16777215);
				g.fillRect(0, 0, screenWidth, screenHeight);
				return;
			}
			final int left = Math.max(0, screenWidth - screenWidth * (t2 - 300) / 2500);
			final int band = screenHeight >> 2;
			g.setColor(1189164);
			g.fillRect(left, 0, screenWidth, screenHeight);
			Page.drawBand(g, left, 0, screenWidth, band, 2180434);
			Page.drawBand(g, left, screenHeight - band, screenWidth, band, 1189164);
			int t3;
			if ((t3 = t2 - 700) > 0) {
				drawResults(g, screenHeight - DCScissors.font.getHeight() * 5 >> 1, t3, infoLabels, infoValues);
			}
		}
	}

	/**
	 * Draws the top bar: credits padded to a five-digit width so the next icon keeps its place,
	 * points with cents only while below 10000, and rounds left plus bonusScore at the right edge,
	 * where a two-digit width is reserved.
	 */
	public static final void drawHud(Graphics g) {
		final int offY = -menuSprites[2].getAnchorY() + (menuSprites[2].getHeight() >> 1) - 1;
		menuSprites[0].draw(g, 2, 0);
		drawDigits(g, SlotGame.credits, 2 + menuSprites[0].getWidth() + 1, offY, 1, true);
		final int bankX = 2 + (menuSprites[0].getWidth() + textWidth(SlotGame.credits, 5) + 4);
		menuSprites[1].draw(g, bankX, 0);
		drawAmount(g, SlotGame.points, bankX + menuSprites[1].getWidth() + 1, offY, SlotGame.points < 10000);
		final int px = screenWidth - textWidth(0, 2) - menuSprites[2].getWidth() - 3;
		menuSprites[2].draw(g, px, 0);
		// In mode 33 the rounds count blinks, shown while idleTicks modulo 1000 is below 500.
		if (mode != 33 || mode == 33 && idleTicks % 1000 < 500) {
			drawDigits(g, SlotGame.getRoundsLeft() + bonusScore, screenWidth - textWidth(0, 2) - 3, offY, 1, true);
		}
	}

	private static int digitCount(int n) {
		// Zero counts as one digit; a negative n counts as none, so textWidth falls back to
		// minDigits.
		if (n == 0) {
			return 1;
		}
		int cnt = 0;
		while (n > 0) {
			n /= 10;
			cnt++;
		}
		return cnt;
	}

	/**
	 * Forward: each row drops one place, the bottom tile is overwritten and a random tile fills
	 * the top row, so callers that keep the bottom tile must read it first. Backwards: each row
	 * rises one place, the top tile is lost and heldTile fills row 0.
	 */
	private static final void shiftColumn(int col, boolean backwards) {
		if (!backwards) {
			for (int i = 1; i < boardRows; i++) {
				board[(i - 1) * boardCols + col] = board[i * boardCols + col];
			}
			board[(boardRows - 1) * boardCols + col] = nextRandom(tileKinds);
			return;
		}
		for (int i = boardRows - 2; i >= 0; i--) {
			board[(i + 1) * boardCols + col] = board[i * boardCols + col];
		}
		board[col] = heldTile;
	}

	/**
	 * Advances the shared timers, then the current screen's logic by dt milliseconds, and returns
	 * screenState for the host to act on.
	 */
	public static final int update(final int dt) {
		if (dialogTimer != 0) {
			dialogTimer = Math.min(dialogTimer + dt, 1000);
		}
		flashTimer = Math.min(flashTimer + dt, 500);
		blinkTimer += dt;
		// the water bands repeat every 12 s
		waveTime = (waveTime + dt) % 12000;
		marqueeTimer += dt;
		switch (mode) {
			case -394:
			case 29:
				updatePlaying(dt);
				break;
			case -393:
			case 31: {
				// The editor sets this to -300 or 300 when the slot changes; it eases back to 0 by
				// dt, so drawEditor slides the labels over 300 ms.
				if (slideOffset < 0) {
					slideOffset += dt;
					if (slideOffset > 0) {
						slideOffset = 0;
					}
				}
				if (slideOffset > 0) {
					slideOffset -= dt;
					if (slideOffset < 0) {
						slideOffset = 0;
					}
				}
				int[] dres;
				// A result whose first value is 0 closes the dialog; the screen's own commands
				// come back only after clearDialog, because refreshCommands hands the command bar
				// to any open dialog.
				if (dialog != null && (dres = dialog.update(dt)) != null && dres[0] == 0) {
					clearDialog();
					refreshCommands();
					if (dialogStep == 2) {
						dialogStep = 0;
						screenState = 2;
					}
				}
				break;
			}
			case -391:
				transitionTimer -= dt;
				if (transitionTimer < 0) {
					transitionTimer = 0;
				}
				break;
			case 30:
				updateBeat(dt);
				break;
			case 32:
				updateTimer(dt);
				break;
			case 33:
				idleTicks += dt;
				// Each 100 ms, unless screenState is already 1 or 2, advances progress by one and
				// reports state 5.
				if (screenState != 2 && screenState != 1 && idleTicks >= 100) {
					idleTicks = 0;
					SlotGame.advanceProgress(1);
					screenState = 5;
				}
				break;
			case 34:
			case 35:
			case 36:
				updateRun(dt);
				break;
			case 37:
				levelTime += dt;
				break;
			case 38:
				transitionTimer -= dt;
				if (transitionTimer < 0) {
					transitionTimer = 0;
				}
				if (detailShown) {
					levelViews[entryIndex].update(dt);
				}
				break;
			default:
				break;
		}
		return screenState;
	}

	private static final void updateRun(final int dt) {
		int[] dres;
		if ((dres = panel.update(dt)) != null && dres[0] == 0) {
			screenState = 2;
			SlotGame.bonusActive = true;
		}
	}

	/**
	 * Ticks the board. While a warning dialog is up, only that dialog runs. Otherwise the timers
	 * advance and, once moveTimer is back at 0, the bottom row is scanned for a run; a found run
	 * is removed and counted, and if there is none the end checks decide whether play goes on.
	 */
	private static final void updatePlaying(final int dt) {
		if (dialog != null && (boardState == 2 || boardState == 3 || boardState == 4 || boardState == 5)) {
			int[] dres;
			if ((dres = dialog.update(dt)) != null && dres[0] == 0) {
				screenState = 2;
				clearDialog();
				return;
			}
		} else {
			// Out of moves: lets the selector animation finish while the last held tile keeps
			// dropping, then reports state 2.
			if (boardState == 6) {
				if (!selectorSprite.isFinished()) {
					dropTimer = Math.min(500, dropTimer + dt);
					selectorSprite.advance(dt);
					return;
				}
				screenState = 2;
				return;
			}
			// The slide timer only runs after the selector animation ends, so a match's effect
			// plays out before the next scan.
			if (selectorSprite.isFinished()) {
				if (moveTimer > 0) {
					moveTimer = Math.max(moveTimer - dt, 0);
				} else if (moveTimer < 0) {
					moveTimer = Math.min(moveTimer + dt, 0);
				}
			}
			dropTimer = Math.min(500, dropTimer + dt);
			bonusMessageTime += dt;
			selectorSprite.advance(dt);
			if (glowTimerA >= 0) {
				glowTimerA -= dt;
			}
			if (glowTimerB >= 0) {
				glowTimerB -= dt;
			}
			int count = 1;
			if (moveTimer == 0) {
				int col = 0;
				// look for a run of equal tiles in the bottom row
				while (col < boardCols) {
					final int tile = board[col];
					count = 1;
					int end = col + 1;
					while (end < boardCols && board[end] == tile) {
						end++;
						count++;
					}
					// A run shorter than minRun moves the scan one column on; the first run found
					// from the left is taken.
					if (count < minRun) {
						col++;
						continue;
					}
					matchStart = col;
					matchEnd = end;
					// Columns matchStart to matchEnd - 1 lift and fade. glowTimerA gets 250 ms per
					// removed tile, so a run of 3 gives 750 and a larger glow.
					moveTimer = 500;
					final int before = matchedCount;
					matchedCount += matchEnd - matchStart;
					glowTimerA = 250 * (matchedCount - before);
					runCleared += matchEnd - matchStart;
					selectorSprite.play(0, 1, false);
					matchCount++;
					bonusMessage = false;
					// tierTable row levelIndex holds the bet at [1], minimum run at [2], matches
					// per extra move at [3], starting moves at [4] and tile kinds at [5]. Every
					// bonusEvery-th match of one move grants a move and shows the bonus message.
					final int bonusEvery = SlotGame.tierTable[levelIndex][3];
					if (matchCount % bonusEvery == 0) {
						movesLeft++;
						movesGained = true;
						glowTimerB = 250;
						SlotGame.advanceProgress(-1);
						bonusMessage = true;
						bonusMessageTime = 0;
					}
					// Dropping each matched column brings the next row's tiles into the bottom
					// row, where the next scan can chain another match.
					for (int c = matchStart; c < matchEnd; c++) {
						shiftColumn(c, false);
					}
					break;
				}
				// count stays below minRun only when no run was found. The checks run in order:
				// rounds near the floor end the board first, then running out of moves, then too
				// few credits for another bet.
				if (count < minRun) {
					if (SlotGame.getRoundsLeft() <= SlotGame.getRoundsFloor() + 2) {
						showDialog(97, null);
						boardState = 3;
						return;
					}
					if (movesLeft <= 0) {
						if (boardState == 1) {
							selectorSprite.play(0, 1, false);
						}
						boardState = 6;
						return;
					}
					if (SlotGame.credits < SlotGame.tierTable[levelIndex][1]) {
						showDialog(96, null);
						boardState = 2;
						return;
					}
				}
				return;
			}
		}
	}

	/**
	 * Ticks the grid reveal: hides the uncovered-cell count after beatLimit ms and switches
	 * stepState from 0 to -1 at beatGoal.
	 */
	private static final void updateBeat(final int dt) {
		if (dialog != null) {
			int[] dres;
			if ((dres = dialog.update(dt)) != null && dres[0] == 0) {
				clearDialog();
				refreshCommands();
				return;
			}
		} else {
			beatTime += dt;
			if (beatTime >= beatLimit && hiddenCount > 0) {
				hiddenCount = 0;
			}
			switch (stepState) {
				case 0:
					if (beatTime >= beatGoal) {
						stepState = -1;
					}
					break;
				default:
					break;
			}
		}
	}

	/**
	 * Puts the timed game into its summary phase and marks the summary as still running, so fire
	 * first skips it before leaving.
	 */
	private static final void endRound() {
		SlotGame.endRound(false);
		phase = 5;
		summaryPending = true;
		refreshCommands();
	}

	private static final void showIntro() {
		showDialog(155, null);
		phase = 0;
	}

	// linear congruential generator; returns a value in [0, n)
	public static final int nextRandom(int n) {
		randomSeed = -1644122275 * randomSeed - 1644122275;
		// Scales the low 16 bits into [0, n): low bits 32768 with n = 10 give 10 * 32768 >>> 16 =
		// 5.
		return n * (randomSeed & 0xffff) >>> 16;
	}

	/**
	 * Reads the screen size, builds the sine table and covers every cell of the grid for the
	 * current rank; the grid size changes with the rank, so this must run after the rank is known.
	 */
	public static final void init() {
		screenWidth = RecordStore.getWidth();
		screenHeight = RecordStore.getHeight();
		int sin = 0;
		int cos = 1024;
		int i;
		// first quarter of the sine wave by incremental rotation, the rest by symmetry
		for (i = 0; i < 64; i++) {
			sineTable[i] = (short) sin;
			// Rotating by 25/1024 radians per step covers roughly a quarter turn in 64 steps;
			// updating sin with the already updated cos keeps the amplitude from drifting outward.
			cos -= sin * 25 >> 10;
			sin += cos * 25 >> 10;
		}
		for (; i < 256; i++) {
			// Entries 64 to 127 mirror the first quarter (64 copies 63, 127 copies 0); the second
			// half is the first half negated.
			if (i < 128) {
				sineTable[i] = sineTable[63 - (i - 64)];
			} else {
				sineTable[i] = (short) -sineTable[i - 128];
			}
		}
		for (int j = 0; j < columnCount() * rowCount(); j++) {
			hitFlags[j] = true;
			clearedFlags[j] = false;
		}
	}

	/**
	 * Loads each asset group only while its field is null, so repeated calls cost nothing. Group 4
	 * loads again after releaseTables clears spriteData.
	 */
	public static final void loadAssets(int group) {
		switch (group) {
			case 1:
				if (menuSprites == null) {
					menuSprites = new GameSprite[]{newSprite(131116), newSprite(65601), newSprite(65574)};
					return;
				}
				break;
			case 2:
				if (pickerArrows == null) {
					pickerArrows = new GameSprite[]{newSprite(65743), newSprite(131123), newSprite(65733), newSprite(65753)};
					return;
				}
				break;
			case 3:
				if (digitSprite == null) {
					digitSprite = newSprite(65720);
					return;
				}
				break;
			case 4:
				if (spriteData == null) {
					spriteData = RecordStore.loadData(131143);
					noteSprites = new GameSprite[]{newSprite(65610), newSprite(65607), newSprite(65628), newSprite(131088), newSprite(65589),
							newSprite(131114), newSprite(65570), newSprite(131099), newSprite(131124)};
					orbSprites = new GameSprite[]{newSprite(131121), newSprite(131141), newSprite(65659), newSprite(131111)};
				}
				break;
			default:
				break;
		}
	}

	// draws an amount as whole units, optionally followed by two decimal digits
	private static final void drawAmount(Graphics g, int amount, int x, int y, boolean withCents) {
		int px = x;
		// The amount is counted in hundredths: 12345 draws 123, frame 10, then 45 padded to two
		// digits, then frame 11.
		final int whole = amount * 100 / 10000;
		drawDigits(g, whole, px, y, 1, true);
		px += textWidth(whole, 1) + 2;
		if (withCents) {
			digitSprite.setFrame(10);
			digitSprite.draw(g, px, y);
			px += 2;
			drawDigits(g, amount % 100, px, y, 2, true);
			px += textWidth(amount % 100, 2) + 2;
		}
		digitSprite.setFrame(11);
		digitSprite.draw(g, px, y);
	}

	/**
	 * Draws digits from the least significant one leftward, 4 px apart, until minDigits are used
	 * up and the value is 0. With rightAlign, x is first moved to the last digit's place; 305 at x
	 * = 10 draws 5 at 21, 0 at 17 and 3 at 13. The sign is dropped.
	 */
	private static final void drawDigits(Graphics g, int n, int x, int y, int minDigits, boolean rightAlign) {
		int value = Math.abs(n);
		if (rightAlign) {
			x += textWidth(value, minDigits);
			x -= 2;
		}
		while (true) {
			final int remaining = minDigits;
			minDigits = remaining - 1;
			if (remaining <= 0 && value == 0) {
				return;
			}
			digitSprite.setFrame(value % 10);
			digitSprite.draw(g, x, y);
			x -= 4;
			value /= 10;
		}
	}

	private static final int textWidth(int n, int minDigits) {
		// Four pixels per digit plus one: 305 with minDigits 1 gives 13, and 0 with minDigits 2
		// gives 9.
		return Math.max(digitCount(n), minDigits) * 4 + 1;
	}

	public static final void clearScreen(Graphics g) {
		g.setColor(2338757);
		g.fillRect(0, 0, screenWidth, screenHeight);
	}

	/**
	 * Draws the board rows upward from baseY with a one-pixel gap per cell, then the selector
	 * effect, the bonus message or run size, the held tile, the cursor, the match and move
	 * counters, the warning text, the top bar and the counter glows.
	 */
	private static final void drawBoard(Graphics g) {
		final int cellW = tileSprites[0].getWidth() + 1;
		final int cellH = tileSprites[0].getHeight() + 1;
		final int top = -menuSprites[2].getAnchorY() + menuSprites[2].getHeight();
		final int left = (screenWidth >> 1) - (cellW * (boardCols - 1) >> 1);
		final int baseY = boardRows * cellH - (cellH >> 1) + top;
		// The clip starts half a cell above the second-highest row, so anything drawn above that
		// line is hidden; the separator below sits half a cell above the bottom row.
		g.setClip(0, baseY - (boardRows - 2) * cellH - (cellH >> 1), screenWidth, screenHeight);
		final int lineW = boardCols * cellW;
		g.setColor(0);
		g.fillRect((screenWidth >> 1) - (lineW >> 1), baseY - (cellH >> 1) - 1, lineW, 1);
		int y = baseY;
		for (int row = 0; row < boardRows; row++) {
			int x = left;
			for (int col = 0; col < boardCols; col++) {
				int lift = 0;
				if (col >= matchStart && col < matchEnd) {
					// The board has already shifted, so moving columns start one cell away and
					// ease back quadratically: moveTimer 500 gives -cellH, 250 gives -cellH/4, and
					// a negative timer starts them one cell lower.
					lift = -cellH * moveTimer * moveTimer / 250000;
					if (moveTimer < 0) {
						lift = -lift;
					}
				}
				tileSprites[board[row * boardCols + col]].draw(g, x, y + lift);
				x += cellW;
			}
			y -= cellH;
		}
		g.setClip(0, 0, screenWidth, screenHeight);
		if (moveTimer > 0) {
			if (!selectorSprite.isFinished()) {
				for (int col = 0; col < boardCols; col++) {
					if (col >= matchStart && col < matchEnd) {
						selectorSprite.draw(g, left + col * cellW, baseY);
					}
				}
			}
			if (bonusMessage && bonusMessageTime < 500) {
				final int cx = screenWidth >> 1;
				int textY = baseY - cellH - bonusMessageTime * cellH / 500;
				for (int i = 0; i < messageLines[1].length; i++) {
					DCScissors.font.drawText(g, messageLines[1][i], cx, textY, 17);
					textY += DCScissors.font.getHeight();
				}
			} else if (runCleared >= 1) {
				drawDigits(g, runCleared, left + matchStart * cellW + (matchEnd - matchStart) * (cellW >> 1), baseY - cellH + moveTimer * cellH / 500, 1, false);
			}
		}
		if ((boardState == 1 || boardState == 6) && dropTimer >= 0) {
			final int hx = left + cursorColumn * cellW;
			// The held tile, or in state 6 the selector, sinks from the bottom row by one cell
			// over the 500 ms of dropTimer.
			final int hy = baseY + cellH * dropTimer / 500;
			if (boardState == 1) {
				tileSprites[heldTile].draw(g, hx, hy);
			} else if (boardState == 6) {
				selectorSprite.draw(g, hx, hy);
			}
		}
		if (boardState == 1 || boardState == 0 || boardState == 6) {
			cursorSprite.setFrame(0);
			if (moveTimer > 0) {
				cursorSprite.setFrame(1);
			}
			cursorSprite.draw(g, left + cellW * cursorColumn, baseY + boardRowOffset);
		}
		counterSprite.setFrame(0);
		final int counterX = counterSprite.getWidth();
		final int counterY = top + counterSprite.getHeight();
		counterSprite.draw(g, counterX, counterY);
		final int matchIconX = counterX;
		final int matchIconY = counterY;
		final int matchTextX = counterX + counterSprite.getWidth();
		drawDigits(g, matchedCount, matchTextX + digitSprite.getWidth(), counterY, 1, false);
		final int movesX = matchTextX + 5 * digitSprite.getWidth();
		counterSprite.setFrame(1);
		counterSprite.draw(g, movesX, counterY);
		final int movesIconX = movesX;
		final int movesIconY = counterY;
		final int movesTextX = movesX + counterSprite.getWidth();
		drawDigits(g, movesLeft, movesTextX + (digitSprite.getWidth() >> 1), counterY, 1, false);
		// Warns while idle on the last move or when rounds are within 3 of the floor, blinking
		// every half second.
		if (moveTimer == 0 && (movesLeft == 1 || SlotGame.getRoundsLeft() <= SlotGame.getRoundsFloor() + 3) && blinkTimer % 1000 < 500) {
			for (int i = 0; i < messageLines[0].length; i++) {
				DCScissors.font.drawText(g, messageLines[0][i], screenWidth >> 1,
						counterY + (DCScissors.font.getHeight() >> 1) + i * DCScissors.font.getHeight(), 17);
			}
		}
		drawHud(g);
		if (glowTimerA > 0) {
			// Rectangles every 2 px with brightness rising outward, skipped once glow reaches 0.
			// Size 8 draws r 8 with glow 80 and r 6 with glow 40; k 4 and k 6 draw nothing.
			final int size = glowTimerA * counterSprite.getWidth() / 250 >> 1;
			for (int k = 0; k < size; k += 2) {
				final int glow = Math.max((size - k * 2) * 10, 0);
				g.setColor(Math.min(35 + glow, 255), Math.min(175 + glow, 255), Math.min(197 + glow, 255));
				int r;
				if ((r = Math.max(size - k, 0)) > 0 && glow > 0) {
					g.drawRect(matchIconX - r, matchIconY - r, r << 1, r << 1);
				}
			}
		}
		if (glowTimerB > 0) {
			if (movesGained) {
				final int size = glowTimerB * counterSprite.getWidth() / 250;
				for (int k = 0; k < size; k += 2) {
					final int glow = Math.max((size - (k << 1)) * 10, 0);
					g.setColor(Math.min(35 + glow, 255), Math.min(175 + glow, 255), Math.min(197 + glow, 255));
					int r;
					if ((r = Math.max(size - k, 0)) > 0 && glow > 0) {
						g.drawRect(movesIconX - r, movesIconY - r, 2 * r, 2 * r);
					}
				}
			} else {
				// A spent move (movesGained false) grows the rings from 0 to the icon width over
				// 250 ms instead of shrinking them.
				final int size = counterSprite.getWidth() - glowTimerB * counterSprite.getWidth() / 250;
				for (int k = 0; k < size; k += 2) {
					final int glow = Math.max((size - (k << 1)) * 10, 0);
					g.setColor(Math.min(35 + glow, 255), Math.min(175 + glow, 255), Math.min(197 + glow, 255));
					int r;
					if ((r = Math.max(size - k, 0)) > 0 && glow > 0) {
						g.drawRect(movesIconX - r, movesIconY - r, r << 1, r << 1);
					}
				}
			}
		}
	}

	/**
	 * Layers the face in a fixed order with part 0 on top; each parts entry is a frame index into
	 * the matching pickSprites sprite.
	 */
	private static final void drawFace(Graphics g, int[] parts, int x, int y) {
		backdropSprite.draw(g, x, y);
		hintSprite.draw(g, x, y);
		pickSprites[2].setFrame(parts[2]);
		pickSprites[2].draw(g, x, y);
		pickSprites[1].setFrame(parts[1]);
		pickSprites[1].draw(g, x, y);
		pickSprites[3].setFrame(parts[3]);
		pickSprites[3].draw(g, x, y);
		pickSprites[4].setFrame(parts[4]);
		pickSprites[4].draw(g, x, y);
		pickSprites[5].setFrame(parts[5]);
		pickSprites[5].draw(g, x, y);
		pickSprites[0].setFrame(parts[0]);
		pickSprites[0].draw(g, x, y);
	}

	/**
	 * Draws the preview face inside the box read from resultSprites[0] at offset+2 to offset+5
	 * relative to screen center, covers the grid cells still hidden, then draws the frame sprite
	 * and the count of newly uncovered cells.
	 */
	private static final void drawBeat(Graphics g) {
		g.setClip(0, 0, screenWidth, screenHeight);
		clearScreen(g);
		int pos = resultSprites[0].offset;
		final short[] data = resultSprites[0].getData();
		pos++;
		pos++;
		final int boxX = (screenWidth >> 1) + data[pos];
		final int boxY = (screenHeight >> 1) + data[pos + 1];
		final short boxW = data[pos + 2];
		final short boxH = data[pos + 3];
		g.setClip(boxX, boxY, boxW, boxH);
		g.setColor(8420986);
		g.fillRect(0, 0, screenWidth, screenHeight);
		drawFace(g, SlotGame.previewParts, screenWidth >> 1, screenHeight >> 1);
		int y = boxY;
		int cell = 0;
		for (int row = 0; row < rowCount(); row++) {
			int x = boxX;
			if (cellRemainderX() != 0) {
				x += cellRemainderX() >> 1;
			}
			for (int col = 0; col < columnCount(); col++) {
				// Reduces to: covered, or uncovered in this visit and beatTime still below 1000,
				// so new cells open only after one second.
				if (hitFlags[cell] || (!clearedFlags[cell] || beatTime < 1000) && clearedFlags[cell]) {
					g.setColor(13815498);
					g.fillRect(x, y, cellWidth(), cellHeight());
				}
				x += cellWidth();
				cell++;
			}
			y += cellHeight();
		}
		// Leftover pixels are covered: the bottom remainder in one strip, the side remainder split
		// with the smaller half on the left. A box 100 px wide with 9 columns has cells 11 px
		// wide, 0 px covered on the left and 1 px on the right.
		if (cellRemainderY() != 0) {
			g.setColor(13815498);
			g.fillRect(boxX, y, boxW, cellRemainderY());
		}
		if (cellRemainderX() != 0) {
			g.setColor(13815498);
			g.fillRect(boxX, boxY, cellRemainderX() >> 1, boxH);
			final int rest = cellRemainderX() - (cellRemainderX() >> 1);
			g.fillRect(boxX + boxW - rest, boxY, rest, boxH);
		}
		g.setClip(0, 0, screenWidth, screenHeight);
		resultSprites[0].draw(g, screenWidth >> 1, screenHeight >> 1);
		if (hiddenCount > 0) {
			final int tx = (screenWidth >> 1) + (resultSprites[0].getWidth() >> 1) - 5;
			final int ty = (screenHeight >> 1) - (resultSprites[0].getHeight() >> 1);
			DCScissors.font.drawText(g, String.valueOf(hiddenCount), tx, ty, 24);
		}
	}

	// draws a single line of text, scrolling it back and forth when it is wider than the given width
	private static void drawMarquee(Graphics g, BorderedFont font, String text, int x, int y, int width, boolean clipToWidth) {
		final int clipX = g.getClipX();
		final int clipY = g.getClipY();
		final int clipWidth = g.getClipWidth();
		final int clipHeight = g.getClipHeight();
		final int overflow = font.measureWidth(text) - width;
		int shift = 0;
		if (overflow > 0) {
			// Text too wide scrolls back and forth at 4 px per second. With overflow 10 and
			// marqueeTimer 3000, scroll is 12, an odd pass, so the shift is 10 - 2 = 8.
			final int scroll = marqueeTimer * 4 / 1000;
			if (scroll / overflow % 2 == 0) {
				shift = scroll % overflow;
			} else {
				shift = overflow - scroll % overflow;
			}
		}
		if (clipToWidth) {
			g.setClip(x, y, width, font.getHeight());
		} else {
			g.setClip(0, y, screenWidth, font.getHeight());
		}
		font.drawText(g, text, x - shift, y, 20);
		g.setClip(clipX, clipY, clipWidth, clipHeight);
	}

	/**
	 * Draws the current face, the selected part's name with its neighbours above and below in a
	 * clip as wide as the widest name, and four arrows around it.
	 */
	private static final void drawEditor(Graphics g) {
		clearScreen(g);
		drawFace(g, selectedIndices, screenWidth >> 1, screenHeight >> 1);
		final int arrowW = pickerArrows[0].getWidth();
		final int arrowH = pickerArrows[3].getHeight();
		final int lineH = DCScissors.font.getHeight();
		final int baseY = screenHeight - RecordStore.getBarHeight() - arrowH * 3 / 2;
		final int cx = screenWidth >> 1;
		// slideOffset of ±300 moves the names one full line, so they slide into place as update
		// brings it back to 0.
		final int slide = DCScissors.font.getHeight() * slideOffset / 300;
		final int textY = baseY - lineH;
		g.setClip(cx - (maxWordWidth >> 1), textY - (lineH << 1), maxWordWidth, lineH * 3);
		DCScissors.font.drawText(g, wordLabels[selectedSlot], cx, textY + slide, 33);
		final int arrowDx = (maxWordWidth >> 1) + arrowW;
		if (selectedSlot - 1 >= 0) {
			DCScissors.font.drawText(g, wordLabels[selectedSlot - 1], cx, textY + slide - lineH, 33);
		}
		if (selectedSlot + 1 < wordLabels.length) {
			DCScissors.font.drawText(g, wordLabels[selectedSlot + 1], cx, textY + slide + lineH, 33);
		}
		final int arrowDy = lineH * 3 / 2 + (arrowH >> 1) + 2;
		g.setClip(0, 0, screenWidth, screenHeight);
		final int arrowY = textY - (lineH >> 1);
		pickerArrows[0].draw(g, cx - arrowDx, arrowY);
		pickerArrows[1].draw(g, cx + arrowDx, arrowY);
		pickerArrows[2].draw(g, cx, arrowY - arrowDy);
		pickerArrows[3].draw(g, cx, arrowY + arrowDy);
	}

	/**
	 * Paints the screen chosen by mode; a dialog, when present and relevant to the step, is
	 * painted last on top.
	 */
	public static final void paint(Graphics g) {
		switch (mode) {
			case -394:
			case 29:
				clearScreen(g);
				drawBoard(g);
				if (dialog != null && (boardState == 2 || boardState == 3 || boardState == 4 || boardState == 5)) {
					dialog.paint(g);
					return;
				}
				break;
			case -393:
			case 31:
				drawEditor(g);
				if (dialog != null) {
					dialog.paint(g);
					return;
				}
				break;
			case -392:
			case -390:
				return;
			case -391:
				return;
			case -389:
				return;
			case 30:
				drawBeat(g);
				if (dialog != null) {
					dialog.paint(g);
					return;
				}
				break;
			case 32:
				drawGame(g);
				if (dialog != null && (phase == 0 || phase == 6 || phase == 7)) {
					dialog.paint(g);
					return;
				}
				break;
			case 33:
				drawBackground(g, 0);
				drawHud(g);
				return;
			case 34:
			case 35:
			case 36:
				drawPanel(g);
				return;
			case 37:
				drawPlayfield(g);
				return;
			case 38:
				drawGallery(g);
				break;
			default:
				break;
		}
	}

	/**
	 * Shows the selected gallery entry's face, or the locked sprite if its count is 0, sliding
	 * against the previous entry for 500 ms, framed by banded bars and a scrolling title; the
	 * detail page is painted over it when open.
	 */
	private static final void drawGallery(Graphics g) {
		final int faceY = screenHeight * 12 / 18;
		g.setColor(2338757);
		g.fillRect(0, 0, screenWidth, screenHeight);
		final int faceX = screenWidth * 11 / 16;
		int currentOff = screenWidth * transitionTimer / 500;
		int previousOff = screenWidth - currentOff;
		// Forward moves, a larger index or a wrap from the last entry to 0, send the old entry out
		// to the left and bring the new one in from the right; backward moves mirror this. At
		// transitionTimer 500 the new entry sits one screen width to the side, at 0 it is in
		// place.
		if (entryIndex >= prevEntryIndex && (entryIndex != SlotGame.upgradeTable.length - 1 || prevEntryIndex != 0)
				|| entryIndex == 0 && prevEntryIndex == SlotGame.upgradeTable.length - 1) {
			previousOff = -previousOff;
		} else {
			currentOff = -currentOff;
		}
		if (SlotGame.entryCounts[entryIndex] > 0) {
			// upgradeTable column 4 holds a one-based hint frame for the entry.
			hintSprite.setFrame(SlotGame.upgradeTable[entryIndex][4] - 1);
			drawFace(g, SlotGame.entryFaces[entryIndex], faceX + currentOff, faceY);
		} else {
			lockedSprite.draw(g, faceX + currentOff, faceY);
		}
		if (SlotGame.entryCounts[prevEntryIndex] > 0) {
			hintSprite.setFrame(SlotGame.upgradeTable[prevEntryIndex][4] - 1);
			drawFace(g, SlotGame.entryFaces[prevEntryIndex], faceX + previousOff, faceY);
		} else {
			lockedSprite.draw(g, faceX + previousOff, faceY);
		}
		// Bar heights are percentages of screen height with a one-pixel minimum, so tiny screens
		// still show every band.
		final int topBand = Math.max(1, screenHeight * 10 / 100);
		final int topStripe = Math.max(1, screenHeight * 4 / 100);
		final int bottomLine = Math.max(1, screenHeight * 1 / 100);
		final int bottomStripe = Math.max(1, screenHeight * 2 / 100);
		final int bottomBand = Math.max(1, screenHeight * 8 / 100);
		final int bottomBandY = screenHeight - bottomBand;
		g.setColor(11126218);
		g.fillRect(0, 0, screenWidth, topBand);
		g.fillRect(0, bottomBandY, screenWidth, bottomBand);
		final int topStripeY = topBand;
		final int bottomStripeY = bottomBandY - bottomStripe;
		g.setColor(14151666);
		g.fillRect(0, topStripeY, screenWidth, topStripe);
		g.fillRect(0, bottomStripeY, screenWidth, bottomStripe);
		int topLineY = topStripeY + topStripe;
		int bottomLineY = bottomStripeY - bottomLine;
		g.setColor(16645629);
		g.fillRect(0, topLineY, screenWidth, 1);
		g.fillRect(0, bottomLineY, screenWidth, bottomLine);
		topLineY++;
		bottomLineY--;
		g.setColor(11976383);
		g.fillRect(0, topLineY, screenWidth, 1);
		g.fillRect(0, bottomLineY, screenWidth, 1);
		final int arrowX = panelSprites[0].getWidth() * 3 >> 1;
		final int margin = panelSprites[0].getWidth() << 1;
		final int barMid = topBand >> 1;
		final int titleH = DCScissors.titleFont.getHeight();
		panelSprites[0].draw(g, arrowX, topBand >> 1);
		panelSprites[1].draw(g, screenWidth - arrowX, barMid);
		final int titleX = Math.max(margin, screenWidth - DCScissors.titleFont.measureWidth(levelNames[entryIndex]) >> 1);
		final int titleY = Math.max(1, barMid - (titleH >> 1));
		final int titleW = screenWidth - (margin << 1);
		drawMarquee(g, DCScissors.titleFont, levelNames[entryIndex], titleX, titleY, titleW, true);
		if (detailShown) {
			levelViews[entryIndex].paint(g);
		}
	}

	/**
	 * Maps key 53 to fire, 52 to left, 54 to right, 50 to up and 56 to down for type 0 events;
	 * type 3 events add soft key 0 as fire and soft key 2 as back, and also carry the command
	 * codes the screens test.
	 */
	public static final void onKey(int keyCode, int type) {
		final int key = RecordStore.mapKey(keyCode);
		boolean fire = type == 0 && key == 53;
		final boolean left = type == 0 && key == 52;
		final boolean right = type == 0 && key == 54;
		final boolean up = type == 0 && key == 50;
		final boolean down = type == 0 && key == 56;
		boolean back = false;
		if (type == 3) {
			final int softKey = RecordStore.getSoftKey(keyCode);
			fire |= softKey == 0;
			back = softKey == 2;
		}
		// While a dialog exists screen keys are dropped, and the dialog itself gets them only once
		// its timer has reached 1000.
		if (dialogTimer != 0) {
			if (dialogTimer == 1000 && dialog != null) {
				dialog.handleKey(keyCode, type);
				return;
			}
		} else {
			switch (Settings.activeScreen) {
				case -394:
				case 29:
					if (back) {
						screenState = 1;
					} else if (moveTimer == 0) {
						if (boardState == 0) {
							if ((down || fire) && moveTimer == 0) {
								// Pull: the bottom tile of the cursor column is saved before the
								// forward shift overwrites it.
								heldTile = board[cursorColumn];
								shiftColumn(cursorColumn, false);
								matchStart = cursorColumn;
								matchEnd = matchStart + 1;
								moveTimer = 500;
								boardState = 1;
								dropTimer = 0;
								matchCount = 0;
								runCleared = 0;
								movesLeft--;
								movesGained = false;
								glowTimerB = 250;
								final int bet = SlotGame.tierTable[levelIndex][1];
								SlotGame.lifetimeBets += bet;
								SlotGame.advanceProgress(1);
								// The bet counts toward lifetime bets in both board modes, but
								// credits are taken only when the active screen is 29.
								if (Settings.activeScreen == 29) {
									SlotGame.addCredits(-bet, 9);
								}
							}
						} else if (boardState == 1 && (up || fire) && moveTimer == 0) {
							// Push: the held tile goes back in at the bottom, and the negative
							// timer makes the column rise into place; it also costs a move and a
							// bet.
							matchStart = cursorColumn;
							matchEnd = matchStart + 1;
							shiftColumn(cursorColumn, true);
							moveTimer = -500;
							boardState = 0;
							matchCount = 0;
							runCleared = 0;
							movesLeft--;
							movesGained = false;
							glowTimerB = 250;
							final int bet = SlotGame.tierTable[levelIndex][1];
							SlotGame.lifetimeBets += bet;
							SlotGame.advanceProgress(1);
							if (Settings.activeScreen == 29) {
								SlotGame.addCredits(-bet, 9);
							}
						}
					}
					// Adding boardCols - 1 and then taking the modulo moves left with wrap, so
					// column 0 goes to 7. The cursor stays put while tiles move.
					if (left && moveTimer == 0) {
						cursorColumn += boardCols - 1;
						flashTimer = 0;
					} else if (right && moveTimer == 0) {
						cursorColumn++;
						flashTimer = 0;
					}
					cursorColumn %= boardCols;
					return;
				case -393:
				case 31:
					// Steps the frame back, skipping frames not unlocked for this slot; the index
					// grows rather than wrapping and is reduced modulo the frame count afterwards.
					// A locked slot blocks changes in both directions.
					if (left && !SlotGame.lockedParts[selectedSlot]) {
						do {
							selectedIndices[selectedSlot] += pickSprites[selectedSlot].getFrameCount() - 1;
						} while (!SlotGame.unlocked[selectedSlot][selectedIndices[selectedSlot] % pickSprites[selectedSlot].getFrameCount()]);
						flashTimer = 0;
					} else if (!right && !fire || SlotGame.lockedParts[selectedSlot]) {
						if (up) {
							selectedSlot += partSpriteIds.length - 1;
							flashTimer = 0;
							slideOffset = -300;
						} else if (down) {
							selectedSlot++;
							flashTimer = 0;
							slideOffset = 300;
						} else if (type == 3) {
							// These are the codes refreshCommands registers for the editor: 35
							// moves to state 4, 10 pays any upgrade cost and moves to state 2.
							if (keyCode == 35) {
								screenState = 4;
							} else if (keyCode == 10) {
								if (upgradeCost != 0) {
									SlotGame.spend(upgradeCost);
								}
								screenState = 2;
							}
						}
					} else {
						do {
							selectedIndices[selectedSlot]++;
						} while (!SlotGame.unlocked[selectedSlot][selectedIndices[selectedSlot] % pickSprites[selectedSlot].getFrameCount()]);
						flashTimer = 0;
					}
					selectedSlot %= partSpriteIds.length;
					selectedIndices[selectedSlot] %= pickSprites[selectedSlot].getFrameCount();
					updateCost();
					return;
				case -391:
					return;
				case -390:
					return;
				case -389:
					return;
				case 30:
					if (type != 3 && !fire) {
						break;
					}
					// Both exits reset the uncovered cells and the count, so the next visit starts
					// with only covered cells.
					if (keyCode == 35) {
						for (int i = 0; i < clearedFlags.length; i++) {
							clearedFlags[i] = false;
						}
						hiddenCount = 0;
						screenState = 3;
						return;
					}
					if (keyCode != 10 && !fire) {
						break;
					}
					for (int i = 0; i < clearedFlags.length; i++) {
						clearedFlags[i] = false;
					}
					hiddenCount = 0;
					screenState = 2;
					return;
				case 32:
					if (fire) {
						// A pass counts once per mark and only after the gauge has risen fully, at
						// scrollOffset above 1000.
						if (phase == 2 && markIndex <= markPositions.length - 1 && !reachedFlags[markIndex] && scrollOffset > 1000) {
							reachedFlags[markIndex] = true;
							phase = 3;
							return;
						}
						// The first fire jumps the summary to its end time; the next one clears
						// the player's parts and leaves.
						if (phase == 5) {
							if (summaryPending) {
								levelTime = 12000;
								summaryPending = false;
								refreshCommands();
								return;
							}
							resetProgress();
							screenState = 2;
							return;
						}
					}
					break;
				case 33:
				case 44:
					if (type != 3 && !fire) {
						break;
					}
					if (keyCode != 10 && !fire) {
						if (keyCode == 9) {
							screenState = 1;
							return;
						}
						break;
					}
					screenState = 2;
					return;
				case 34:
				case 35:
				case 36:
					if (panel != null) {
						panel.handleKey(keyCode, type);
						return;
					}
					break;
				case 37:
					if (type == 3 && keyCode == 1 || fire) {
						// At levelTime 4000 the single summary page is fully counted and in place,
						// so the first press finishes it and the second records the new starting
						// totals and leaves.
						if (levelTime < 4000) {
							levelTime = 4000;
							return;
						}
						SlotGame.startingCredits = SlotGame.credits;
						SlotGame.startingPoints = SlotGame.points;
						screenState = 2;
						return;
					}
					break;
				case 38:
					// The open detail page receives every key as well; 38 opens it, 1 closes it
					// and 37 leaves, matching the commands registered for this mode.
					if (detailShown) {
						levelViews[entryIndex].handleKey(keyCode, type);
					}
					if (left) {
						prevEntryIndex = entryIndex;
						entryIndex += SlotGame.upgradeTable.length - 1;
						transitionTimer = 500;
						detailShown = false;
						refreshCommands();
					} else if (right) {
						prevEntryIndex = entryIndex;
						entryIndex++;
						transitionTimer = 500;
						detailShown = false;
						refreshCommands();
					} else if (type == 3 || fire) {
						if (!detailShown && (keyCode == 38 || fire)) {
							levelViews[entryIndex].activate();
							detailShown = true;
						} else if (detailShown && (keyCode == 1 || fire)) {
							detailShown = false;
							refreshCommands();
						} else if (keyCode == 37) {
							screenState = 2;
						}
					}
					entryIndex %= SlotGame.upgradeTable.length;
					break;
				default:
					break;
			}
		}
	}

	/**
	 * Ticks the timed game: finds the next mark and its distance, runs the step for the current
	 * phase, then applies the result of the intro or chance dialog.
	 */
	private static final void updateTimer(final int dt) {
		markIndex = 0;
		int k;
		// A mark counts as passed once scrollOffset is 1500 past it: at 4600, mark 0 at 3000 is
		// passed, so markIndex is 1 and the distance is 1400.
		for (k = 0; k < 5 && markPositions[k] + 1500 <= scrollOffset; k++) {
		}
		markIndex = k;
		int distance = 0;
		if (markIndex < 5) {
			distance = Math.abs(markPositions[markIndex] - scrollOffset);
		}
		switch (phase) {
			case 0:
				// showDialog returns at once while a dialog timer runs, so calling this every tick
				// opens only one intro dialog.
				showIntro();
				break;
			case 2:
				laneTimer += dt;
				// Speed is in hundredths of a unit per ms: 130 with dt 50 moves 65 units.
				scrollOffset += scrollSpeed * dt / 100;
				fadeTimer += dt;
				bonusTimer -= dt;
				if (markIndex >= 5) {
					phase = 4;
				}
				break;
			case 3:
				passTimer += dt;
				if (passTimer >= 1000) {
					int i;
					// The grade is the first limit the distance does not exceed: 120 gives 2,
					// adding 50 points and 40 - 16 = 24 speed. Grades 0 and 1 also start a 2000 ms
					// bonus timer; the last grade adds nothing.
					for (i = 0; i < rewardLimits.length && distance > rewardLimits[i]; i++) {
					}
					resultIndex = i;
					bonusTimer = 0;
					if (i < 2) {
						bonusTimer = 2000;
					}
					scrollSpeed += 40 - (i << 3);
					score += rewardValues[i];
					fadeTimer = 0;
					passTimer = 0;
					phase = 2;
				}
				break;
			case 4:
				scrollOffset += scrollSpeed * dt / 100;
				levelTime += dt;
				laneTimer += dt;
				if (levelTime >= 1000) {
					endRound();
					refreshCommands();
				}
				break;
			case 5:
				levelTime += dt;
				if (summaryPending && levelTime >= 12000) {
					summaryPending = false;
					refreshCommands();
				}
				break;
			case 6:
				if (dialog == null) {
					// A roll of 0 to 99 above upgradeTable column 5 skips the offer, so a value of
					// 30 offers it on 31 of 100 rolls. The offer adds a share of 10 to 90 percent
					// of column 0 to the pending reward, for example 200 at 40 gives 80.
					if (nextRandom(100) > SlotGame.upgradeTable[currentLevel][5]) {
						phase = 2;
						refreshCommands();
						break;
					}
					SlotGame.hits = (nextRandom(9) + 1) * 10;
					SlotGame.pendingReward += SlotGame.upgradeTable[currentLevel][0] * SlotGame.hits / 100;
					showDialog(172, new String[]{
						RecordStore.getText(SlotGame.upgradeTable[currentLevel][1]), String.valueOf(SlotGame.hits)
					});
				}
				break;
			default:
				break;
		}
		int[] m;
		// In the chance dialog command 2 continues the run and command 7 ends the round early and
		// leaves.
		if (dialog != null && (phase == 0 || phase == 7 || phase == 6) && (m = dialog.update(dt)) != null && m[0] == 0) {
			if (phase == 0) {
				phase = 6;
			} else if (phase == 6) {
				if (m[1] == 2) {
					phase = 2;
				} else if (m[1] == 7) {
					SlotGame.endRound(true);
					resetProgress();
					screenState = 2;
				}
			}
			clearDialog();
			refreshCommands();
		}
	}

	/**
	 * Resets every player part to frame 0 and the editor to the first slot.
	 */
	private static final void resetProgress() {
		for (int i = 0; i < SlotGame.playerParts.length; i++) {
			SlotGame.playerParts[i] = 0;
		}
		selectedSlot = 0;
	}

	private static void computeMaxWidth() {
		maxLabelWidth = 0;
		// Starts at 1 because entry 0 is the title, which drawResults centers on its own.
		for (int i = 1; i < infoLabels.length; i++) {
			int w;
			if ((w = DCScissors.font.measureWidth(infoLabels[i])) > maxLabelWidth) {
				maxLabelWidth = w;
			}
		}
	}

	/**
	 * Resets the state of the screen being entered, using old, the screen being left, to decide
	 * what to keep, then switches mode and restores the commands unless a dialog took them.
	 */
	public static final void startScreen(int old, int screenMode) {
		clearDialog();
		switch (screenMode) {
			case -394:
			case 29:
				boardState = 0;
				movesLeft = SlotGame.tierTable[levelIndex][4];
				minRun = SlotGame.tierTable[levelIndex][2];
				matchedCount = 0;
				break;
			case 30:
				// only a look from the editor keeps its changes still to pay for
				if (old != 31) {
					savedIndices = null;
				}
				beatTime = 0;
				beatLimit = 1000;
				stepState = 0;
				beatGoal = 1000;
				// Coming from the board, the tier is marked done and one cell opens per matched
				// tile; coming from screens 10, 12 or 31 the grid is only viewed and the match
				// count is dropped.
				if (old != 12 && old != 31 && old != 10) {
					SlotGame.tierDone[levelIndex] = true;
					scatterHits(matchedCount);
					break;
				}
				matchedCount = 0;
				break;
			case 31:
				selectedIndices = SlotGame.playerParts;
				// Returning from the preview keeps the earlier copy, so parts changed before the
				// look are still charged.
				if (old == 30 && savedIndices != null) {
					break;
				}
				savedIndices = new int[selectedIndices.length];
				for (int i = 0; i < selectedIndices.length; i++) {
					savedIndices[i] = selectedIndices[i];
				}
				upgradeCost = 0;
				break;
			case 32:
				clearDialog();
				bonusTimer = 0;
				levelTime = 0;
				laneTimer = 0;
				passTimer = 0;
				markIndex = 0;
				fadeTimer = 500;
				score = 0;
				themeIndex = SlotGame.getRank();
				// The run starts 5000 units before the gauge appears and 8000 before the first
				// mark.
				scrollOffset = -5000;
				scrollSpeed = 130;
				hintSprite.setFrame(SlotGame.upgradeTable[currentLevel][4] - 1);
				Settings.savedSelections[15] = 0;
				phase = 0;
				reachedFlags = new boolean[rewardLimits.length];
				for (int i = 0; i < reachedFlags.length; i++) {
					reachedFlags[i] = false;
				}
				computeLayout();
				computeMaxWidth();
				break;
			case 33:
				idleTicks = 0;
				break;
			case 37:
				levelTime = 0;
				infoValues[0] = SlotGame.credits - SlotGame.startingCredits;
				infoValues[1] = SlotGame.points - SlotGame.startingPoints;
				computeMaxWidth();
				break;
			case 38:
				entryIndex = 0;
				detailShown = false;
				break;
			default:
				break;
		}
		mode = screenMode;
		if (dialog == null) {
			refreshCommands();
		}
	}

	// reduces the visible rows until the board fits the screen height
	private static void fitBoard() {
		final int cellH = tileSprites[0].getHeight() + 1;
		boardRows = boardRowsConfig;
		boardRowOffset = cellH + cursorSprite.getAnchorY();
		final int top = -menuSprites[2].getAnchorY() + menuSprites[2].getHeight();
		// If the board plus the cursor below it is taller than the screen, the cursor is tucked to
		// two thirds of a cell and rows are dropped until it fits, keeping at least one.
		if (boardRows * cellH - (cellH >> 1) + top + boardRowOffset + (cursorSprite.getHeight() - cursorSprite.getAnchorY()) > screenHeight) {
			boardRowOffset = (cellH << 1) / 3 + cursorSprite.getAnchorY();
			while (boardRows > 1) {
				final int fitted = boardRows * cellH - (cellH >> 1) + top + boardRowOffset + (cursorSprite.getHeight() - cursorSprite.getAnchorY());
				if (screenHeight > fitted) {
					return;
				}
				boardRows--;
			}
		}
	}

	/**
	 * Loads one stage of a screen's assets per call, so the host can spread loading over frames;
	 * stages must run in order, for example the board needs its sprites and fitBoard before the
	 * board array is filled at stage 6.
	 */
	public static final void loadStep(final int scene, final int state) {
		switch (scene) {
			case -394:
			case 29:
				if (state == 1) {
					tileKinds = SlotGame.tierTable[levelIndex][5];
					tileSprites = new GameSprite[tileKinds];
					for (int i = 0; i < tileKinds; i++) {
						tileSprites[i] = newSprite(tileIds[i]);
					}
				}
				if (state == 2) {
					cursorSprite = newSprite(65664);
					counterSprite = newSprite(65707);
					selectorSprite = newSprite(65721);
					selectorSprite.play(0, 1, false);
				}
				if (state == 4) {
					fitBoard();
				}
				if (state == 6) {
					if (board == null) {
						board = new int[boardRows * boardCols];
					}
					for (int i = 0; i < boardRows; i++) {
						for (int j = 0; j < boardCols; j++) {
							board[i * boardCols + j] = nextRandom(tileKinds);
							// The bottom row starts with no two equal neighbours, so a new board
							// opens with no run of two or more to clear.
							if (i == 0 && j > 0 && board[j] == board[j - 1]) {
								while (board[j] == board[j - 1]) {
									board[j] = nextRandom(tileKinds);
								}
							}
						}
					}
				}
				if (state == 7) {
					messageLines[0] = Page.wrapText(RecordStore.getText(94), DCScissors.font, screenWidth);
					messageLines[1] = Page.wrapText(RecordStore.getText(95), DCScissors.font, screenWidth);
				}
				break;
			case -393:
			case 30:
			case 31:
				loadScreenSprites(state);
				if (state == 9) {
					resultSprites = new GameSprite[]{
						newSprite(65735)
					};
				}
				break;
			case -391:
				loadScreenSprites(state);
				break;
			case 32:
				loadScreenSprites(state);
				if (state == 6) {
					symbolSprites = new GameSprite[symbolIds.length];
					for (int i = 0; i < symbolSprites.length; i++) {
						symbolSprites[i] = newSprite(symbolIds[i]);
					}
				}
				if (state == 7) {
					gaugeSprites = new GameSprite[]{
						newSprite(65560), newSprite(65562)
					};
				}
				if (state == 8) {
					infoLabels = new String[]{
						RecordStore.getText(152), RecordStore.getText(153), RecordStore.getText(154), RecordStore.getText(151), RecordStore.getText(162), RecordStore.getText(164), RecordStore.getText(165)
					};
					resultLabels = new String[]{
						RecordStore.getText(156), RecordStore.getText(157), RecordStore.getText(158), RecordStore.getText(159), RecordStore.getText(160), RecordStore.getText(161)
					};
				}
				break;
			case 34:
			case 35:
			case 36:
				if (state == 5) {
					String prompt;
					if (scene == 34) {
						prompt = RecordStore.getText(26);
					} else if (scene == 35) {
						prompt = RecordStore.getText(27);
					} else {
						prompt = RecordStore.getText(28);
					}
					// The prompt page has one command and is pushed onto the shared page stack,
					// where updateRun polls it.
					panel = AppHost.getInstance().newPage();
					panel.setup(1, 1, 1);
					panel.setStyle(3);
					panel.addCommand(1, 0);
					panel.setCellImages(0, 1, prompt, (Image[]) null, -1);
					DCScissors.pages.push(0, panel);
				}
				break;
			case 37:
				if (state == 5) {
					infoLabels = new String[]{
						RecordStore.getText(149), RecordStore.getText(150), RecordStore.getText(151)
					};
				}
				break;
			case 38:
				loadScreenSprites(state);
				if (state == 3) {
					panelSprites = new GameSprite[2];
					panelSprites[0] = newSprite(65657);
					panelSprites[1] = newSprite(65725);
				}
				if (state == 4) {
					levelNames = new String[SlotGame.upgradeTable.length];
					for (int i = 0; i < levelNames.length; i++) {
						levelNames[i] = RecordStore.getText(SlotGame.upgradeTable[i][1]);
					}
				}
				if (state == 6) {
					final String usedPrefix = RecordStore.getText(98);
					final String unlockText = RecordStore.getText(133);
					levelViews = new Page[SlotGame.upgradeTable.length];
					for (int i = 0; i < levelViews.length; i++) {
						levelViews[i] = new Page();
						levelViews[i].setup(1, 3, 1);
						levelViews[i].setStyle(4);
						levelViews[i].addCommand(1, 1);
						// Entries in use show a speed label from speedTable, the use count and a
						// description; unused ones show only the unlock text.
						final int count = SlotGame.entryCounts[i];
						if (count > 0) {
							final String countText = RecordStore.format(usedPrefix, new String[]{
								String.valueOf(count)
							});
							levelViews[i].setCellImages(0, 1, RecordStore.getText(SlotGame.speedTable[SlotGame.upgradeTable[i][2] - 1]), (Image[]) null, -1);
							levelViews[i].setCell(1, 1, countText, (GameSprite) null, -1);
							levelViews[i].setCellImages(2, 1, RecordStore.getText(SlotGame.upgradeTable[i][6]), (Image[]) null, -1);
						} else {
							levelViews[i].setCellImages(0, 1, unlockText, (Image[]) null, -1);
							levelViews[i].clearRow(1);
							levelViews[i].clearRow(2);
						}
						DCScissors.pages.push(0, levelViews[i]);
					}
				}
				if (state == 7) {
					lockedSprite = newSprite(65553);
				}
				break;
			default:
				break;
		}
		AppHost.getInstance().refresh();
	}

	public static final void onRelease(int scene, int state) {
		switch (scene) {
			case -394:
			case 29:
				disposeAll(tileSprites);
				disposeSprite(cursorSprite);
				disposeSprite(counterSprite);
				disposeSprite(selectorSprite);
				tileSprites = null;
				cursorSprite = null;
				counterSprite = null;
				selectorSprite = null;
				return;
			case -393:
			case 30:
			case 31:
				// Moving between screens 30, 31 and -393 keeps the shared face sprites; leaving to
				// any other screen frees them.
				if (state != 30 && state != 31 && state != -393) {
					releaseBoardSprites();
					disposeAll(resultSprites);
					resultSprites = null;
					return;
				}
				break;
			case -391:
				return;
			case -389:
				return;
			case 32:
				releaseBoardSprites();
				disposeAll(symbolSprites);
				symbolSprites = null;
				disposeAll(gaugeSprites);
				gaugeSprites = null;
				return;
			case 34:
			case 35:
			case 36:
				panel = null;
				return;
			case 37:
				infoLabels = null;
				return;
			case 38:
				releaseBoardSprites();
				disposeAll(panelSprites);
				disposeSprite(lockedSprite);
				levelNames = null;
				levelViews = null;
				break;
			default:
				break;
		}
	}

	/**
	 * Clearing spriteData lets loadAssets(4) load the scene data and its sprites again.
	 */
	public static final void releaseTables() {
		spriteData = null;
		disposeAll(noteSprites);
		disposeAll(orbSprites);
		noteSprites = null;
		orbSprites = null;
	}

	private static final void releaseBoardSprites() {
		disposeSprite(backdropSprite);
		disposeSprite(hintSprite);
		disposeAll(pickSprites);
		backdropSprite = null;
		hintSprite = null;
		pickSprites = null;
	}

	/**
	 * Stages 1 to 4 shared by the editor, grid, timed game and gallery: backdrop, hint, one sprite
	 * per face part, then the part names with the widest measured for the editor clip.
	 */
	private static final void loadScreenSprites(int state) {
		if (state == 1) {
			backdropSprite = newSprite(65670);
		}
		if (state == 2) {
			hintSprite = newSprite(65749);
		}
		if (state == 3) {
			pickSprites = new GameSprite[partSpriteIds.length];
			for (int i = 0; i < pickSprites.length; i++) {
				pickSprites[i] = newSprite(partSpriteIds[i]);
			}
		}
		if (state == 4) {
			wordLabels = new String[partLabelIds.length];
			maxWordWidth = 0;
			for (int i = 0; i < wordLabels.length; i++) {
				wordLabels[i] = RecordStore.getText(partLabelIds[i]);
				int w;
				if ((w = DCScissors.font.measureWidth(wordLabels[i])) > maxWordWidth) {
					maxWordWidth = w;
				}
			}
		}
	}

	private static final void clearDialog() {
		dialogTimer = 0;
		dialog = null;
	}

	private static void showDialog(int msgId, String[] params) {
		showDialogFull(-1, msgId, params);
	}

	/**
	 * Opens a one-row dialog, with an image column when resId is given, and a header sprite; it
	 * returns without change while another dialog is timing in.
	 */
	private static void showDialogFull(final int resId, final int id, String[] params) {
		if (dialogTimer != 0) {
			return;
		}
		dialogTimer = Math.max(1, dialogTimer);
		dialog = new Page();
		int columns;
		if (resId != -1) {
			columns = 2;
		} else {
			columns = 1;
		}
		dialog.setup(1, columns, 3);
		dialog.setStyle(4);
		String text = RecordStore.getText(id);
		if (params != null) {
			text = RecordStore.format(text, params);
		}
		if (resId != -1) {
			dialog.setCell(0, 1, null, newSprite(resId), -1);
			dialog.setCell(1, 1, text, (GameSprite) null, -1);
		} else {
			dialog.setCell(0, 1, text, (GameSprite) null, -1);
		}
		// The chance dialog offers two commands whose codes updateTimer tests; other dialogs get
		// the single command 1.
		if (mode == 32 && phase == 6) {
			dialog.addCommand(2, 0);
			dialog.addCommand(7, 1);
		} else {
			dialog.addCommand(1, 0);
		}
		dialog.setHeader(null, newSprite(65612), 1);
		DCScissors.pages.push(0, dialog);
		dialog.activate();
		AppHost.getInstance().refresh();
	}

	/**
	 * Rebuilds the command bar for the current mode; an open dialog or panel registers its own
	 * commands instead.
	 */
	public static final void refreshCommands() {
		RecordStore.clearCommands();
		if (dialog != null) {
			dialog.activate();
			return;
		}
		switch (mode) {
			case -394:
			case 29:
				RecordStore.addCommand(9, 3);
				return;
			case -393:
			case 33:
				RecordStore.addCommand(10, 1);
				RecordStore.addCommand(9, 3);
				return;
			case -391:
				return;
			case -390:
				return;
			case -389:
				return;
			case 30:
				RecordStore.addCommand(10, 1);
				RecordStore.addCommand(35, 3);
				return;
			case 31:
				RecordStore.addCommand(10, 1);
				RecordStore.addCommand(35, 3);
				return;
			case 32:
				if (phase == 2) {
					RecordStore.addCommand(39, 1);
					return;
				}
				if (phase == 5 && summaryPending) {
					RecordStore.addCommand(14, 1);
					return;
				}
				RecordStore.addCommand(1, 1);
				return;
			case 34:
			case 35:
			case 36:
				panel.activate();
				return;
			case 37:
				RecordStore.addCommand(1, 1);
				return;
			case 38:
				RecordStore.addCommand(38, 0);
				RecordStore.addCommand(37, 0);
				break;
			default:
				break;
		}
	}

	// moves up to numHits random still-covered cells into the cleared set
	public static final void scatterHits(final int numHits) {
		final int numCells = columnCount() * rowCount();
		final Vector movable = new Vector(numCells);
		int available = 0;
		for (int i = 0; i < numCells; i++) {
			if (hitFlags[i]) {
				available++;
				movable.addElement(new Integer(i));
			}
		}
		int count;
		// When fewer cells are covered than requested, only those are opened: 5 hits with 3
		// covered cells opens 3.
		hiddenCount = count = Math.min(numHits, available);
		for (int i = 0; i < count; i++) {
			// Drawing an index and removing it from the list picks distinct cells with equal
			// chance.
			final int index = nextRandom(movable.size());
			final int cell = ((Integer) movable.elementAt(index)).intValue();
			movable.removeElementAt(index);
			clearedFlags[cell] = true;
			hitFlags[cell] = false;
		}
	}

	/**
	 * Column count by rank; any rank other than 0, 1 or 2 gives 0, as rowCount does.
	 */
	public static int columnCount() {
		int n;
		switch (SlotGame.getRank()) {
			case 0:
				n = 9;
				break;
			case 1:
				n = 16;
				break;
			case 2:
				n = 22;
				break;
			default:
				n = 0;
				break;
		}
		return n;
	}

	public static int rowCount() {
		int n;
		switch (SlotGame.getRank()) {
			case 0:
				n = 12;
				break;
			case 1:
				n = 22;
				break;
			case 2:
				n = 37;
				break;
			default:
				n = 0;
				break;
		}
		return n;
	}

	private static int cellWidth() {
		// Cell sizes divide the box evenly; cellRemainderX and cellRemainderY give the pixels left
		// over, which drawBeat covers.
		return boardWidth() / columnCount();
	}

	private static int cellHeight() {
		return boardHeight() / rowCount();
	}

	private static int cellRemainderX() {
		return boardWidth() % columnCount();
	}

	private static int cellRemainderY() {
		return boardHeight() % rowCount();
	}

	private static int boardWidth() {
		// Reads the box width from the grid sprite's frame data at offset+4, the same value
		// drawBeat uses as the box width.
		return resultSprites[0].getData()[resultSprites[0].offset + 4];
	}

	private static int boardHeight() {
		return resultSprites[0].getData()[resultSprites[0].offset + 5];
	}

	/**
	 * Charges by the number of changed parts: the rank's minimum for one change, rising in fifths
	 * to its maximum for six. With a minimum of 100 and a maximum of 600, three changes cost 100 +
	 * 500 * 2 / 5 = 300; none costs 0.
	 */
	private static void updateCost() {
		int changed = 0;
		for (int i = 0; i < selectedIndices.length; i++) {
			if (selectedIndices[i] != savedIndices[i]) {
				changed++;
			}
		}
		if (changed > 0) {
			final int tier = SlotGame.getRank();
			final int minCost = SlotGame.costTable[tier][0];
			final int maxCost = SlotGame.costTable[tier][1];
			upgradeCost = minCost + ((maxCost - minCost) * (changed - 1)) / 5;
			return;
		}
		upgradeCost = 0;
	}
}
