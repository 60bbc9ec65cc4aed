/*
 * Routes screen callbacks for a game by numeric screen id: the caller passes the id to tick,
 * paint, onInput, changeScreen and the menu-building methods, and each switch sends it to
 * GameScreen, to an optional add-on screen (records, hints, bonus, shop) or to this class's own
 * timed text and image screens. Input handlers mostly set pending flags, which tick reads on the
 * next frame and turns into a command id for the caller, with -1 when nothing happened. Static
 * fields hold the current menu, the active screen id, a remembered selection per screen and the
 * cheat state, so they are shared by all instances. Best score and volume, and a five-entry
 * high-score table when there is no records add-on, are written as ints with DataOutputStream into
 * named records.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Settings
{

	private DCScissors app;

	/**
	 * Remembered selected index per screen id, written when a menu of kind 0 or 101 is left and
	 * restored when one is entered; 100 slots, indexed by screen id.
	 */
	public static int[] savedSelections = new int[100];

	private Image background;

	/**
	 * Milliseconds left on screen 21; set to 3000 on entry, reduced by tick, and tick returns -2
	 * once it drops below zero.
	 */
	private int countdown;

	private String[] lines;

	/**
	 * Same countdown for screen 22, starting at 5000.
	 */
	private int secondCountdown;

	/**
	 * Menu of the active screen; tick reads its selectedIndex when it consumes a pending select.
	 */
	public static Page currentMenu;

	public static int activeScreen;

	private boolean drawOverlay;

	/**
	 * Id of the track last started, or -1 for none; updateMusic only calls the player when the
	 * wanted id differs from this.
	 */
	private static int currentSound = -1;

	/**
	 * Set by onInput on screens -356, -336, 11 and 17, consumed by tick on 11 and 17, and cleared
	 * on every screen change.
	 */
	public static boolean pendingSelect;

	private static boolean pendingCancel;

	private static boolean pendingConfirm;

	/**
	 * Milliseconds during which onInput ignores all input; set to 500 by most screen changes and
	 * reduced by every tick, so it can go negative, which counts as unlocked.
	 */
	private static int inputLock;

	private int bestScore = -1;

	private static boolean soundOn;

	/**
	 * Sequence compared against the low four bits of the last six action-0 key values on screen 0.
	 */
	private static final int[] cheatCode = new int[] { 7, 7, 3, 8, 2, 7 };

	public static boolean cheatUnlocked;

	/**
	 * Ring buffer of recent entries, the same length as cheatCode; written at cheatIndex modulo
	 * that length.
	 */
	private static int[] cheatInput = new int[cheatCode.length];

	private static int cheatIndex;

	private Page tutorialMenu;

	/**
	 * Milliseconds the tutorial overlay stays drawn over screen 0 after the code matches; set to
	 * 5000 and counted down in tick.
	 */
	private int hintTimer;

	/**
	 * Add-on presence flags, each set once in the constructor from whether RecordStore.readParam
	 * returns non-null for its parameter.
	 */
	private boolean hasRecords;

	private boolean hasHints;

	private boolean hasBonus;

	private boolean hasShop;

	/**
	 * True when the shop's title is non-null; addItem then shows that title as item 0 on screen 0.
	 */
	private boolean shopHasItems;

	private HybridController recordsScreen;

	private TrialFlow shopScreen;

	/**
	 * Top five scores in descending order, used only when there is no records add-on.
	 */
	private int[] highScores = new int[5];

	/**
	 * Menu of screen 3 or 10, stored by handleMenuEvent; onCommand 32 and 34 read the volume
	 * option from it, so one of those menus must have been shown first.
	 */
	private Page activeMenu;

	private boolean pendingPause;

	/**
	 * Result of shopScreen.handleKey(2) when screen 40 is entered; it alone enables command 40.
	 */
	private boolean shopResult;

	private BorderedFont textRenderer;

	/**
	 * One child page per tier, created on the first buildResultMenu and dropped when screen 11 is
	 * released.
	 */
	private Page[] resultMenus;

	private Page[] scoreMenus;

	private Page[] bonusMenus;

	/**
	 * Shared by all instances and loaded once by loadIcons; the fourth slot stays null.
	 */
	private static Image[] iconImages;

	private boolean pendingBack;

	/**
	 * Set when event 4 sends command 10; from then on getTransition returns 0 for state 0 and
	 * onAction stops forwarding state-0 events, until onSetup clears it.
	 */
	private boolean resultShown;

	/**
	 * The add-on flags are read first because later steps depend on them: scores are loaded only
	 * without the records add-on, and loadProgress runs last so the saved volume is applied after
	 * setup.
	 */
	public Settings(DCScissors app)
	{
		this.app = app;
		hasRecords = RecordStore.readParam(3) != null;
		hasHints = RecordStore.readParam(6) != null;
		hasBonus = RecordStore.readParam(5) != null;
		hasShop = RecordStore.readParam(10) != null;
		if (hasRecords)
		{
			recordsScreen = RecordStore.getHybridController();
		}
		if (hasShop)
		{
			shopScreen = RecordStore.getTrialFlow();
			shopHasItems = shopScreen.getTitle() != null;
		}
		if (hasHints)
		{
			SmsScreen.setMessage(RecordStore.getText(179));
		}
		try
		{
			// If the font wrapper throws IOException, textRenderer stays null and handleMenuEvent
			// later passes that null to the menu.
			textRenderer = new BorderedFont(Font.getFont(0, 0, 8), 0, -1);
		}
		catch (IOException ex)
		{
		}
		if (!hasRecords)
		{
			loadScores();
		}
		// currentSound is static, so it is reset here so that the first updateMusic of this
		// instance always starts or stops the player.
		currentSound = -1;
		loadProgress();
	}

	/**
	 * Puts score at the first slot it strictly beats, shifts the lower entries down and drops the
	 * last one. Example: {50,40,30,20,10} with 35 stops at i=2, j moves 30 to slot 3 and 20 to
	 * slot 4, giving {50,40,35,30,20}. A tie does not displace an entry, and a score that beats no
	 * entry changes nothing and saves nothing.
	 */
	private void insertScore(int score)
	{
		for (int i = 0; i < 5; i++)
		{
			if (score > highScores[i])
			{
				for (int j = 4; j >= i + 1; j--)
				{
					highScores[j] = highScores[j - 1];
				}
				highScores[i] = score;
				if (!hasRecords)
				{
					saveScores();
				}
				return;
			}
		}
	}

	/**
	 * Builds a one-cell page holding text 174, drawn over screen 0 by paintMenu while hintTimer
	 * runs, and sizes it through layoutPage with key 0.
	 */
	private void buildTutorialMenu()
	{
		tutorialMenu = new Page();
		tutorialMenu.setup(1, 1, 3);
		tutorialMenu.setCellImages(0, 1, RecordStore.getText(174),(Image[])null, -1);
		tutorialMenu.setStyle(1);
		layoutPage(0, tutorialMenu);
	}

	/**
	 * Runs once per frame for the screen id key; it returns a command id for the caller, or -1
	 * when nothing happened this frame.
	 */
	public final int tick(int key, int elapsed)
	{
		// Counts down on every frame whatever the screen, so the 500 ms input lock set by
		// changeScreen runs out here.
		inputLock -= elapsed;
		// A pause asked for by requestPause is returned once, before any screen is handled.
		if (hasShop && pendingPause)
		{
			pendingPause = false;
			return 39;
		}
		switch (key)
		{
		case -394:
		case -393:
		case -392:
		case -391:
		case -390:
		case -389:
		case 29:
		case 30:
		case 31:
		case 32:
		case 33:
		case 34:
		case 37:
		case 38:
			// Game screens map GameScreen.update results to commands: 1 to 17, 3 to 48, 4 to 47, 5
			// to 64, and 2 to the end-of-game path below; screenState is cleared after each
			// update.
			int result = GameScreen.update(elapsed);
			GameScreen.screenState = 0;
			if (result == 1)
			{
				return 17;
			}
			if (result == 2)
			{
				// With the cheat unlocked the state is not marked dirty and no round count is
				// submitted; otherwise the round count is submitted or inserted only once points
				// reach 10000.
				if (!cheatUnlocked)
				{
					SlotGame.dirty = true;
					if (SlotGame.points >= 10000)
					{
						int rounds = SlotGame.roundCount;
						if (hasRecords)
						{
							recordsScreen.onResult(0, new int[] { rounds }, null);
						}
						else
						{
							insertScore(rounds);
						}
					}
				}
				// Reaching 10000 points resets the saved game and returns 68 whether or not the
				// cheat is unlocked; otherwise result 2 returns -2.
				if (SlotGame.points >= 10000)
				{
					resetGame();
					return 68;
				}
				return -2;
			}
			if (result == 3)
			{
				return 48;
			}
			if (result == 4)
			{
				return 47;
			}
			if (result == 5)
			{
				return 64;
			}
			break;
		case 10:
			if (pendingBack)
			{
				pendingBack = false;
				return -4;
			}
			break;
		case 11:
			if (pendingSelect)
			{
				pendingSelect = false;
				// A pending select on a tier that is already done is consumed without leaving the
				// screen.
				if (!SlotGame.tierDone[currentMenu.selectedIndex])
				{
					GameScreen.levelIndex = currentMenu.selectedIndex;
					return 49;
				}
			}
			break;
		case 16:
			if (pendingCancel || pendingConfirm)
			{
				pendingCancel = false;
				pendingConfirm = false;
				return 61;
			}
			break;
		case 17:
			if (pendingSelect)
			{
				pendingSelect = false;
				GameScreen.currentLevel = currentMenu.selectedIndex;
				// The selected index becomes the current level before SlotGame.selectEntry reads
				// it.
				SlotGame.selectEntry(GameScreen.currentLevel);
				return 56;
			}
			break;
		case 21:
			// Example: 3000 ms at 60 ms per frame reaches 0 after 50 frames, which is not below
			// zero, so the 51st frame returns -2.
			countdown -= elapsed;
			if (countdown < 0)
			{
				return -2;
			}
			break;
		case 22:
			secondCountdown -= elapsed;
			if (secondCountdown < 0)
			{
				return -2;
			}
			break;
		case 23:
			// The records, hints and bonus screens return -3 as soon as their own update reports a
			// non-zero value.
			if (hasRecords && recordsScreen.tick(elapsed) != 0)
			{
				return -3;
			}
			break;
		case 24:
			if (hasHints && SmsScreen.update(elapsed) != 0)
			{
				return -3;
			}
			break;
		case 25:
			if (hasBonus && LinkMenu.update(elapsed) != 0)
			{
				return -3;
			}
			break;
		case 26:
		case 27:
			if (hasShop && shopScreen.updatePage(elapsed) != 0)
			{
				return -2;
			}
			break;
		case 28:
			if (hasShop)
			{
				// Unlike screens 26 and 27, which leave on any non-zero result, screen 28 leaves
				// only when the shop update returns 4.
				if (shopScreen.updatePage(elapsed) == 4)
				{
					return -2;
				}
			}
			break;
		case 35:
		case 36:
			// Screens 35 and 36 run the game update but leave only on result 2, returning -2.
			result = GameScreen.update(elapsed);
			GameScreen.screenState = 0;
			if (result == 2)
			{
				return -2;
			}
			break;
		}
		// The hint countdown runs only for frames that fall through to here; frames that return a
		// command earlier skip it.
		if (hintTimer > 0)
		{
			hintTimer -= elapsed;
		}
		return -1;
	}

	/**
	 * Draws the screen for id key, then the fade overlay on top when drawOverlay is set.
	 */
	public final void paint(int key, Graphics graphics)
	{
		switch (key)
		{
		case -394:
		case -393:
		case -392:
		case -391:
		case -390:
		case -389:
		case 29:
		case 30:
		case 31:
		case 32:
		case 33:
		case 34:
		case 35:
		case 36:
		case 37:
		case 38:
			GameScreen.paint(graphics);
			break;
		case 21:
			graphics.setColor(16777215);
			graphics.fillRect(0, 0, RecordStore.getWidth(), RecordStore.getHeight());
			// The splash image is drawn at the screen midpoint over a filled background.
			RecordStore.drawImage(graphics, background, RecordStore.getWidth() >> 1, RecordStore.getHeight() >> 1, 3);
			break;
		case 22:
			graphics.setColor(16777215);
			graphics.fillRect(0, 0, RecordStore.getWidth(), RecordStore.getHeight());
			// Wrapped lines are centred horizontally and stacked downward from the vertical
			// centre, one font height apart.
			for (int i = 0; i < lines.length; i++)
			{
				DCScissors.menuFont.drawText(graphics, lines[i], RecordStore.getWidth() >> 1, (RecordStore.getHeight() >> 1) + i * DCScissors.menuFont.getHeight(), 33);
			}
			break;
		case 23:
			if (hasRecords)
			{
				recordsScreen.paint(graphics);
			}
			break;
		case 24:
			if (hasHints)
			{
				SmsScreen.paint(graphics);
			}
			break;
		case 25:
			if (hasBonus)
			{
				int width = RecordStore.getWidth();
				int height = RecordStore.getHeight();
				graphics.setClip(0, 0, width, height);
				graphics.setColor(2338757);
				graphics.fillRect(0, 0, width, height);
				LinkMenu.paint(graphics);
			}
			break;
		case 26:
		case 27:
			if (hasShop)
			{
				graphics.setColor(16777215);
				graphics.fillRect(0, 0, RecordStore.getWidth(), RecordStore.getHeight());
				shopScreen.paint(graphics);
			}
			break;
		case 28:
			if (hasShop)
			{
				shopScreen.paint(graphics);
			}
			break;
		}
		// drawOverlay is set only around the forced repaint made when screen 23 is entered, so the
		// fade shows in that single repaint.
		if (drawOverlay)
		{
			DCScissors.drawFade(graphics, 50);
		}
	}

	/**
	 * Switches from screen oldId to newId: it saves the old selection before currentMenu is
	 * replaced, forwards the id, runs per-screen setup, updates music, installs and restores the
	 * new menu, sets the input lock and clears pending input so a press made on the old screen
	 * cannot act on the new one.
	 */
	public final void changeScreen(int oldId, int newId, Page newMenu)
	{
		if (currentMenu != null && (currentMenu.kind == 0 || currentMenu.kind == 101))
		{
			savedSelections[oldId] = currentMenu.selectedIndex;
		}
		// Ids 0, 10, 15 and 12 are not forwarded through sendCommand.
		if (!isConfirmKey(newId))
		{
			app.sendCommand(newId);
		}
		switch (newId)
		{
		case -394:
		case -393:
		case -391:
		case -390:
		case -389:
		case 29:
		case 30:
		case 31:
		case 32:
		case 33:
		case 34:
		case 35:
		case 36:
		case 37:
		case 38:
			GameScreen.startScreen(oldId, newId);
			break;
		case 0:
			// Entering screen 0 from 3 saves progress only, entering from 10 or 15 also saves game
			// state, and entering from any other screen saves nothing.
			if (oldId == 3)
			{
				saveProgress();
				break;
			}
			if (oldId != 10 && oldId != 15)
			{
				break;
			}
			SlotGame.saveState();
			saveProgress();
			break;
		case 15:
			// Game state is saved only when marked dirty, and accrued credit goes to the records
			// add-on only while the cheat is not unlocked.
			if (SlotGame.dirty)
			{
				SlotGame.saveState();
			}
			if (hasRecords && !cheatUnlocked)
			{
				int accrued = SlotGame.takeAccrued();
				recordsScreen.onResult(-1, new int[] { accrued }, null);
			}
			if (oldId != 12 && oldId != -334)
			{
				break;
			}
			// Coming from 12 or -334, the new menu gets a delay of 1000.
			newMenu.delay = 1000;
			break;
		case 21:
			countdown = 3000;
			break;
		case 22:
			secondCountdown = 5000;
			break;
		case 23:
			if (hasRecords)
			{
				// The overlay flag is raised only for one synchronous repaint, so the fade is on
				// screen before the records screen receives soft key 0.
				drawOverlay = true;
				RecordStore.flushRepaint();
				drawOverlay = false;
				recordsScreen.onSoftKey(0);
			}
			break;
		case 24:
			if (hasHints)
			{
				SmsScreen.setMessage(RecordStore.getText(179));
			}
			break;
		case 28:
			if (hasShop)
			{
				shopScreen.handleKey(4);
			}
			break;
		case 40:
			if (hasShop)
			{
				shopResult = shopScreen.handleKey(2);
			}
			break;
		}
		updateMusic(newId);
		currentMenu = newMenu;
		if (currentMenu != null && (currentMenu.kind == 0 || currentMenu.kind == 101))
		{
			// The new menu starts on the index saved the last time this screen id was left.
			currentMenu.select(savedSelections[newId]);
			currentMenu.activate();
		}
		// Screen -356 always starts on its first item, overriding the saved selection.
		if(newId == -356)
		{
			newMenu.select(0);
		}
		// The 500 ms lock is set for every change except 30 to 31, 31 to 30 and any change to or
		// from 33. Example: 29 to 31 locks input, 30 to 31 does not.
		if(newId != 30 || oldId != 31)
		{
			if(oldId != 30 || newId != 31)
			{
				if(oldId != 33)
					if(newId != 33)
						inputLock = 500;
			}
		}
		pendingSelect = false;
		pendingCancel = false;
		pendingConfirm = false;
		activeScreen = newId;
	}

	/**
	 * Event 3 builds the tutorial overlay; event 4 sends command 10 and marks the result as shown.
	 */
	private void handleEvent(int event)
	{
		if(event == 3)
		{
			buildTutorialMenu();
		}
		if(event == 4)
		{
			app.sendCommand(10);
			resultShown = true;
		}
	}

	public final void onInput(int key, int value, int action)
	{
		// All input is dropped while the lock from the last screen change is still running.
		if (inputLock > 0) {
			return;
		}
		int newId = RecordStore.mapKey(value);
		switch (key)
		{
		case -394:
		case -393:
		case -391:
		case -390:
		case -389:
		case 29:
		case 30:
		case 31:
		case 32:
		case 33:
		case 34:
		case 35:
		case 36:
		case 37:
		case 38:
		case 44:
			GameScreen.onKey(value, action);
			return;
		case -382:
		case -381:
		case -372:
		case -355:
		case 16:
			// Action 3 with value 2, 1, 18 or 40, or action 0 whose mapped key is 53, sets cancel;
			// action 3 with 7, 36 or 11 sets confirm. tick treats both the same and returns 61.
			if (action == 3 && 
				(value == 2 || value == 1 || 
				value == 18 || value == 40)
				|| action == 0 && newId == 53)
			{
				pendingCancel = true;
				return;
			}else if(action == 3 && (value == 7 || value == 36 || value == 11)){
				pendingConfirm = true;
				return;
			}
			break;
		case -356:
		case -336:
		case 11:
		case 17:
			if (action == 3 && (value == 0 || value == 1)|| action == 0 && newId == 53){
				// On screen 11 the highlighted tier page must not be locked, and on -356 the
				// highlighted item's state must not be 1, before a select is recorded.
				if (key != 11 || !resultMenus[currentMenu.selectedIndex].locked)
				{
					if (key != -356 || currentMenu.getItemState(currentMenu.selectedIndex) != 1)
					{
						pendingSelect = true;
						return;
					}
				}
			}
			break;
		case 0:
			if (action == 0)
			{
				// keep the last inputs in a ring buffer and compare them with the code
				cheatInput[cheatIndex % cheatCode.length] = value & 15;
				int mismatch = 0;
				for (int i = 0; i < cheatCode.length && mismatch == 0; i++)
				{
					if (cheatInput[(cheatIndex + i + 1) % cheatCode.length] != cheatCode[i])
					{
						mismatch = 1;
					}
				}
				if (mismatch == 0)
				{
					cheatUnlocked = true;
					hintTimer = 5000;
				}
				cheatIndex++;
				return;
			}
			break;
		case 7:
			return;
		case 15:
			// Adjustments on screen 15 work only after the code has matched and only for action 0;
			// each listed value calls its own SlotGame or GameScreen change.
			if (cheatUnlocked && action == 0)
			{
				if (value == 49)
				{
					SlotGame.addCredits(3000, 1);
					return;
				}
				if (value == 50)
				{
					SlotGame.addCredits(-1000, 8);
					return;
				}
				if (value == 51)
				{
					SlotGame.addPoints(100);
					return;
				}
				if (value == 48)
				{
					GameScreen.scatterHits(100);
					return;
				}
				if (value == 42)
				{
					for (int i = 0; i < SlotGame.entryFaces.length; i++)
					{
						// Value 42 increments column 2 of every row of entryFaces.
						SlotGame.entryFaces[i][2]++;
					}
				}
			}
			break;
		case 19:
			if (action == 3 && (value == 0 || value == 1)|| action == 0 && newId == 53)
			{
				resetGame();
			}
			break;
		case 21:
			if (action == 0 && (newId == 53))
			{
				// Zeroing the countdown skips the screen: the next tick with positive elapsed time
				// drops it below zero and leaves.
				countdown = 0;
				return;
			}
			break;
		case 22:
			if (action == 0 && (newId == 53))
			{
				secondCountdown = 0;
				return;
			}
			break;
		case 23:
			if (hasRecords)
			{
				recordsScreen.keyPressed(value, action);
				return;
			}
			break;
		case 24:
			if (hasHints)
			{
				SmsScreen.pointerEvent(value, action);
				return;
			}
			break;
		case 25:
			if (hasBonus)
			{
				LinkMenu.pointerEvent(value, action);
				return;
			}
			break;
		case 26:
		case 27:
			if (hasShop)
			{
				shopScreen.pointerEvent(value, action);
				return;
			}
			break;
		case 28:
			if (hasShop)
			{
				shopScreen.pointerEvent(value, action);
				return;
			}
			break;
		}
	}

	/**
	 * Any command not listed, and every listed one from -411 to -395 and 39, is disabled; the rest
	 * depend on shop or game state.
	 */
	public final boolean isCommandEnabled(int command)
	{
		switch (command)
		{
		case -411:
			return false;
		case -410:
			return false;
		case -409:
			return false;
		case -408:
			return false;
		case -407:
			return false;
		case -406:
			return false;
		case -405:
			return false;
		case -404:
			return false;
		case -403:
			return false;
		case -402:
			return false;
		case -401:
			return false;
		case -400:
			return false;
		case -399:
			return false;
		case -398:
			return false;
		case -397:
			return false;
		case -396:
			return false;
		case -395:
			return false;
		case 39:
			return false;
		case 40:
			if (hasShop && shopResult)
			{
				return true;
			}
			return false;
		case 41:
		case 42:
		case 44:
		case 46:
			if (SlotGame.evaluateState() != -1)
			{
				return true;
			}
			return false;
		case 43:
			if (SlotGame.stateCode == 0)
			{
				return true;
			}
			return false;
		case 45:
			if (!SlotGame.bonusActive)
			{
				return true;
			}
			return false;
		case 47:
			if (SlotGame.stateCode == 6)
			{
				return true;
			}
			return false;
		case 48:
			if (SlotGame.stateCode == 4)
			{
				return true;
			}
			return false;
		}
		return false;
	}

	/**
	 * The tutorial page is drawn over screen 0's menu only while hintTimer is positive.
	 */
	public final void paintMenu(int key, Graphics graphics, Page menu)
	{
		menu.paint(graphics);
		if (key == 0 && tutorialMenu != null && hintTimer > 0)
		{
			tutorialMenu.paint(graphics);
		}
	}

	public final void onCommand(int command)
	{
		switch (command)
		{
		case 1:
			pendingBack = true;
			return;
		case 10:
			setSound(true);
			return;
		case 11:
			setSound(false);
			return;
		case 12:
			AppHost.getInstance().pendingAction = true;
			return;
		case 18:
		case 22:
			return;
		case 21:
			return;
		case 32:
		case 34:
			// The selected option's value is used as the volume; 0 turns sound off, and a nonzero
			// value plays a short sound as a preview.
			int index = activeMenu.selectedIndex;
			int sound = activeMenu.getOptionValue(index);
			soundOn = sound != 0;
			RecordStore.setVolume(sound);
			RecordStore.applyVolume(sound);
			if (soundOn)
			{
				RecordStore.playSound(65542, 1);
			}
			break;
		case 41:
			return;
		case 66:
			resetGame();
			return;
		}
	}

	public final String localize(String text)
	{
		return text;
	}

	/**
	 * Event 1 on screen 6 assigns textRenderer to the menu; event 2 on screens 3 and 10 stores the
	 * menu and loads the current volume into its option (index 1 on 3, index 2 on 10).
	 */
	public final void handleMenuEvent(int key, Page menu, int event)
	{
		if (event == 1)
		{
			switch (key)
			{
			case 6:
				menu.setFonts(null, textRenderer, textRenderer);
				break;
			}
		}
		if (event == 2)
		{
			switch (key)
			{
			case 3:
				activeMenu = menu;
				menu.setOptionValue(1, RecordStore.getVolume());
				break;
			case 10:
				activeMenu = menu;
				menu.setOptionValue(2, RecordStore.getVolume());
				break;
			}
			// Runs for every event 2 but only changes anything for key 12.
			buildBonusHeader(key, menu);
		}
	}

	public final int getTransition(int state)
	{
		switch (state)
		{
		case 0:
			if (!resultShown)
			{
				return 5;
			}
			return 0;
		case 2:
			return 10;
		}
		return 0;
	}

	public final void onAction(int state, int value)
	{
		switch (state)
		{
		case 0:
			if (!resultShown)
			{
				handleEvent(value);
				return;
			}
			break;
		case 2:
			// Each value is passed to GameScreen.loadAssets; value 7 then queues command 10, and
			// value 8 queues 15 followed by 12.
			GameScreen.loadAssets(value);
			if (value == 7)
			{
				app.queueCommand(10);
			}
			if (value == 8)
			{
				app.queueCommand(15);
				app.queueCommand(12);
			}
			break;
		}
	}

	public final void onSetup(int state, int value)
	{
		switch (state)
		{
		case 0:
			if (value != 1)
			{
				tutorialMenu = null;
				resultShown = false;
				return;
			}
			break;
		case 2:
			// Any value but 3 releases the game tables and sends commands 15 then 12.
			if (value != 3)
			{
				GameScreen.releaseTables();
				app.sendCommand(15);
				app.sendCommand(12);
			}
			break;
		}
	}

	public final int getActionSound(int command)
	{
		switch (command)
		{
		case -394:
		case -391:
		case -390:
		case -389:
		case 29:
		case 32:
		case 34:
		case 35:
		case 36:
		case 37:
		case 38:
			return 10;
		case -393:
		case 30:
		case 31:
			// Screens -393, 30 and 31 return 10 only while the result sprites are not loaded.
			if (GameScreen.resultSprites == null)
			{
				return 10;
			}
			return 0;
		case 21:
		case 22:
		case 25:
			return 3;
		}
		return 0;
	}

	/**
	 * Value 1 loads the resources for screens 21, 22 and 25; onRelease drops the ones for 21 and
	 * 22.
	 */
	public final void onExit(int state, int value)
	{
		switch (state)
		{
		case -394:
		case -393:
		case -391:
		case -390:
		case -389:
		case 29:
		case 30:
		case 31:
		case 32:
		case 34:
		case 35:
		case 36:
		case 37:
		case 38:
			GameScreen.loadStep(state, value);
			break;
		case 21:
			if (value == 1)
			{
				background = GameSprite.createImage(65731, 0, 1);
				return;
			}
			break;
		case 22:
			if (value == 1)
			{
				// Text 105 is wrapped to the screen width with the menu font for paint to stack.
				lines = Page.wrapText(RecordStore.getText(105), DCScissors.menuFont, RecordStore.getWidth());
				return;
			}
			break;
		case 25:
			if (hasBonus && value == 1)
			{
				loadIcons();
				return;
			}
			break;
		}
	}

	public final void onRelease(int key, int value)
	{
		switch (key)
		{
		case -394:
		case -393:
		case -391:
		case -390:
		case -389:
		case 29:
		case 30:
		case 31:
		case 32:
		case 34:
		case 35:
		case 36:
		case 37:
		case 38:
			GameScreen.onRelease(key, value);
			return;
		case -335:
			return;
		case -334:
			return;
		case 11:
			resultMenus = null;
			break;
		case 17:
			bonusMenus = null;
			return;
		case 21:
			background = null;
			return;
		case 22:
			lines = null;
			return;
		}
	}

	/**
	 * Turning sound on when the volume is 0 raises it to 3 so it can be heard; turning it off sets
	 * it to 0. Music is then re-chosen for the active screen.
	 */
	private static void setSound(boolean on)
	{
		soundOn = on;
		if (on)
		{
			if (RecordStore.getVolume() == 0)
			{
				RecordStore.applyVolume(3);
				RecordStore.setVolume(3);
			}
		}
		else
		{
			RecordStore.applyVolume(0);
			RecordStore.setVolume(0);
		}
		updateMusic(activeScreen);
	}

	/**
	 * With sound off every screen maps to -1, which stops the music; with sound on, listed screens
	 * get silence or a set track and all others default to 65543. The player is called only on a
	 * change, so going from 34 to 35, which share a track, does not restart it.
	 */
	public static void updateMusic(int command)
	{
		int sound = -1;
		if (soundOn)
		{
			switch (command)
			{
			case -395:
			case 3:
			case 6:
			case 7:
			case 9:
			case 10:
			case 18:
			case 21:
			case 22:
			case 23:
			case 24:
			case 25:
			case 26:
			case 27:
			case 28:
			case 45:
				sound = -1;
				break;
			case -394:
			case 29:
				sound = 65544;
				break;
			case 32:
				sound = 65545;
				break;
			case 34:
			case 35:
			case 36:
				sound = 65543;
				break;
			default:
				sound = 65543;
				break;
			}
		}
		if (sound != currentSound)
		{
			if (sound == -1)
			{
				RecordStore.stopMusic();
			}
			else
			{
				RecordStore.playMusic(sound, -1);
			}
			currentSound = sound;
		}
	}

	public final void saveProgress()
	{
		// Writes 8 bytes, bestScore then volume, in the order loadProgress reads them; an
		// IOException drops the save without notice.
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		try
		{
			out.writeInt(bestScore);
			out.writeInt(RecordStore.getVolume());
			out.close();
			RecordStore.saveRecord("scisett", bytes.toByteArray(), 1);
			return;
		}
		catch (IOException ex)
		{
			return;
		}
	}

	private void loadProgress()
	{
		// A preset parameter gives the starting best score, which a saved record then overrides.
		if (RecordStore.readParam(7) != null)
		{
			bestScore = RecordStore.getPresetValue();
		}
		byte[] data;
		if ((data = RecordStore.loadRecord("scisett")) != null)
		{
			ByteArrayInputStream bytes;
			DataInputStream in;
			int volume;
			try
			{
				bytes = new ByteArrayInputStream(data);
				in = new DataInputStream(bytes);
				// A short record throws EOFException, an IOException, after bestScore may already
				// have been read, leaving the volume unchanged.
				bestScore = in.readInt();
				RecordStore.setVolume(volume = in.readInt());
				RecordStore.applyVolume(volume);
				in.close();
				return;
			}
			catch (IOException ex)
			{
				return;
			}
		}
	}

	private void saveScores()
	{
		// Scores are never written while the cheat is unlocked; the record is five ints, 20 bytes,
		// highest first.
		if (!cheatUnlocked)
		{
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			try
			{
				for (int i = 0; i < 5; i++)
				{
					out.writeInt(highScores[i]);
				}
				out.close();
				RecordStore.saveRecord("sciscore", bytes.toByteArray(), 0);
				return;
			}
			catch (IOException ex)
			{
				return;
			}
		}
	}

	private void loadScores()
	{
		byte[] data;
		if ((data = RecordStore.loadRecord("sciscore")) != null)
		{
			ByteArrayInputStream bytes;
			DataInputStream in;
			try
			{
				bytes = new ByteArrayInputStream(data);
				in = new DataInputStream(bytes);
				// If the record is short, entries read before the failure are kept and the rest
				// keep their old values.
				for (int i = 0; i < 5; i++)
				{
					highScores[i] = in.readInt();
				}
				return;
			}
			catch (IOException ex)
			{
				return;
			}
		}
	}

	/**
	 * True for 0, 10, 15 and 12, the ids changeScreen does not forward through sendCommand.
	 */
	private static boolean isConfirmKey(int key)
	{
		if (key != 0 && key != 10 && key != 15 && key != 12)
		{
			return false;
		}
		return true;
	}

	/**
	 * Only marks a pause when the shop add-on exists; tick returns 39 for it on its next call.
	 */
	public final void requestPause()
	{
		if (hasShop)
		{
			pendingPause = true;
		}
	}

	/**
	 * Layout types 4, 5 and 10 get the inset box in layoutPage; every other type is full-screen
	 * unless the key is in its list.
	 */
	private static boolean isSettled(Page menu)
	{
		if (menu.layoutType != 4 && menu.layoutType != 5 && menu.layoutType != 10)
		{
			return false;
		}
		return true;
	}

	/**
	 * Returns false for pairs that must be hidden; callers pass the screen key first and the item
	 * group second. Example: without hints, item 6 of screen 0 is hidden; with records or shop,
	 * item 2 of screen 0 is hidden; screen 2 shows item 1 only with the shop and item 0 only
	 * without it.
	 */
	private boolean isVisible(int group, int index)
	{
		if (!((group == 3 && index == 2) || 
				(group == 10 && index == 3) || 
				(group == 3 && index == 3) || 
				(!hasHints && group == 0 && index == 6) || 
				(!hasBonus && group == 0 && index == 5) || 
				(!hasRecords && group == 0 && index == 3) || 
				((hasRecords || hasShop) && group == 0 && index == 2) || 
				(group == 3 && index == 0) || 
				(group == 10 && index == 1) || 
				((!hasShop || !shopHasItems) && group == 0 && index == 0) || 
				(!hasShop && group == 2 && index == 1) || 
				(hasShop && group == 2 && index == 0) || 
				(group == 2 && index == 2))) 
		{
			return true;
		}
		return false;
	}

	public final void showMenu(int key, Page menu, int mode, int count, int flags)
	{
		layoutMenu(key, menu, mode, count, flags);
	}

	/**
	 * For screens 11, 17, 16 and 19 the item count is replaced before setup, from the tier and
	 * upgrade table lengths or fixed at 2 and 1, so the menu matches the data rather than the
	 * passed count.
	 */
	private void layoutMenu(int key, Page menu, int mode, int count, int flags)
	{
		if(key == 11)
		{
			count = SlotGame.tierTable.length;
		}else if(key == 17)
		{
			count = SlotGame.upgradeTable.length;
		}else if(key == 16)
		{
			count = 2;
		}else if(key == 19)
		{
			count = 1;
		}
		menu.setup(mode, count, flags);
		if(key == 11)
		{
			buildResultMenu(menu);
		}else if(key == 15)
		{
			// Every flag of screen 15's menu is cleared.
			for (int i = 0; i < menu.flags.length; i++)
			{
				menu.flags[i] = false;
			}
		}else if(key == 16)
		{
			buildHeader(menu);
		}else if(key == 19)
		{
			menu.setHeader(RecordStore.getText(167), GameScreen.newSprite(65612), 0);
			menu.setCellImages(0, 1, RecordStore.getText(100), (Image[])null, -1);
		}else if(key == 17)
		{
			buildRecordMenu(menu, key);
		}
	}

	/**
	 * Disables items as the rounds left near the floor. Example: with a floor of 3, 5 rounds left
	 * disables item 0 and 4 rounds left disables items 0, 1 and 2.
	 */
	private static void buildBonusHeader(int key, Page menu)
	{
		if (key == 12)
		{
			if (SlotGame.getRoundsLeft() <= SlotGame.getRoundsFloor() + 2)
			{
				menu.setItemState(0, 1);
			}
			if (SlotGame.getRoundsLeft() <= SlotGame.getRoundsFloor() + 1)
			{
				menu.setItemState(1, 1);
				menu.setItemState(2, 1);
			}
		}
	}

	/**
	 * Each tier row shows one of three states: tiers past tierIndex show text 93 and are locked,
	 * done tiers show text 92 and are locked, and the rest show their cost. onInput reads the
	 * locked flag to refuse a select.
	 */
	private void buildResultMenu(Page menu)
	{
		String prefix = RecordStore.getText(79);
		if(resultMenus == null)
		{
			resultMenus = new Page[SlotGame.tierTable.length];
			for (int i = 0; i < resultMenus.length; i++)
			{
				String name = RecordStore.getText(SlotGame.tierTable[i][0]);
				// Tiers after index 3 get text 79 as a prefix on their name.
				if(i > 3)
				{
					name = prefix + " " + name;
				}
				resultMenus[i] = new Page();
				resultMenus[i].setup(1, 3, 1);
				resultMenus[i].setMargins(5, 1);
				resultMenus[i].setStyle(4);
				resultMenus[i].setHeader(name, (GameSprite)null, 1);
			}
		}
		for (int i = 0; i < resultMenus.length; i++)
		{
			int count = SlotGame.tierTable[i][4];
			// Example: a count of 3 at a unit price of 50 gives the cells "-$150" and "-3".
			int cost = count * SlotGame.tierTable[i][1];
			if(i > SlotGame.tierIndex)
			{
				resultMenus[i].setCellImages(0, 1, RecordStore.getText(93), (Image[])null, -1);
				resultMenus[i].locked = true;
				resultMenus[i].clearRow(1);
			}else if(SlotGame.tierDone[i])
			{
				resultMenus[i].setCellImages(0, 1, RecordStore.getText(92), (Image[])null, -1);
				resultMenus[i].locked = true;
				resultMenus[i].clearRow(1);
			}else
			{
				resultMenus[i].locked = false;
				resultMenus[i].setMargins(0, 0);
				resultMenus[i].setCell(0, 1, "-$" + cost, GameScreen.newSprite(131116), -1);
				resultMenus[i].setCell(1, 1, "-" + count, GameScreen.newSprite(65574), -1);
			}
		}
		for (int i = 0; i < resultMenus.length; i++)
		{
			menu.setChild(i, resultMenus[i]);
		}
	}

	/**
	 * For a stateCode inside eventTextIds, the text comes from that table with the first event
	 * argument; states 14, 3 and 4, 19 and 18 then replace the header or arguments. State 19 puts
	 * the text in row 0 and an upgrade icon in row 1; all others put text in row 1.
	 */
	private static void buildHeader(Page menu)
	{
		String text = null;
		String[] args = null;
		if (SlotGame.stateCode < SlotGame.eventTextIds.length)
		{
			text = RecordStore.getText(SlotGame.eventTextIds[SlotGame.stateCode]);
			args = new String[] { String.valueOf(SlotGame.eventArgs[0]) };
		}
		menu.clearRow(0);
		if (SlotGame.stateCode == 14)
		{
			text = RecordStore.getText(SlotGame.eventTextId);
			menu.setHeader(null, GameScreen.newSprite(SlotGame.eventSpriteId), 1);
		}
		else if (SlotGame.stateCode == 3 || SlotGame.stateCode == 4)
		{
			menu.setHeader(RecordStore.getText(171), GameScreen.newSprite(65612), 0);
		}
		else if (SlotGame.stateCode == 19)
		{
			menu.setHeader(null, GameScreen.newSprite(65612), 1);
			args = new String[] { RecordStore.getText(SlotGame.upgradeTable[SlotGame.eventArgs[0]][1]) };
		}
		else if (SlotGame.stateCode == 18)
		{
			menu.setHeader(null, GameScreen.newSprite(65612), 1);
			args = new String[] { RecordStore.getText(SlotGame.tierTable[SlotGame.eventArgs[0]][0]) };
		}
		else
		{
			menu.setHeader(null, GameScreen.newSprite(65612), 1);
		}
		if (text != null)
		{
			text = RecordStore.format(text, args);
		}
		if (SlotGame.stateCode == 19)
		{
			menu.setCellImages(0, 1, text, (Image[])null, -1);
			menu.setCell(1, 1, null, GameScreen.newSprite(SlotGame.upgradeTable[SlotGame.eventArgs[0]][3]), -1);
		}
		else if (text != null)
		{
			menu.setCellImages(1, 1, text, (Image[])null, -1);
		}
	}

	/**
	 * Key 17 starts from bonusMenus and any other key from scoreMenus, with fresh pages when that
	 * array is null. Entries with a count of 0 have their row cleared instead of getting a child.
	 */
	private void buildRecordMenu(Page menu, int key)
	{
		Page[] rows = scoreMenus;
		if (key == 17)
		{
			rows = bonusMenus;
		}
		if (rows == null)
		{
			rows = new Page[SlotGame.entryCounts.length];
			for (int i = 0; i < rows.length; i++)
			{
				rows[i] = new Page();
				rows[i].setup(1, 3, 1);
				rows[i].setMargins(0, 0);
				rows[i].setStyle(4);
			}
		}
		String countFormat = RecordStore.getText(98);
		for (int i = 0; i < rows.length; i++)
		{
			if (SlotGame.entryCounts[i] > 0)
			{
				String name = RecordStore.getText(SlotGame.upgradeTable[i][1]);
				GameSprite icon = GameScreen.newSprite(SlotGame.upgradeTable[i][3]);
				rows[i].setHeader(name, icon, 0);
				String countText = RecordStore.format(countFormat, new String[] { String.valueOf(SlotGame.entryCounts[i]) });
				// speedTable is indexed by column 2 of the upgrade row minus one, so that column
				// counts from 1.
				String speedText = RecordStore.getText(SlotGame.speedTable[SlotGame.upgradeTable[i][2] - 1]);
				rows[i].setCell(0, 1, countText, GameScreen.newSprite(131116), -1);
				rows[i].setCell(1, 1, speedText, (GameSprite)null, -1);
				rows[i].setCell(2, 1, RecordStore.getText(SlotGame.upgradeTable[i][6]), (GameSprite)null, -1);
				menu.setChild(i, rows[i]);
			}
			else
			{
				menu.clearRow(i);
			}
		}
	}

	/**
	 * The text is shown only when no icon is given.
	 */
	public final void setTitle(Page menu, String text, GameSprite icon, int align)
	{
		menu.setHeader(icon == null ? text : null, icon, align);
	}

	public final void setTitleImage(Page menu, String text, Image image, int align)
	{
		menu.setHeaderImage(image == null ? text : null, image, align);
	}

	public final void layoutEntry(int key, Page menu, int horizontal, int vertical)
	{
		if (key == 16)
		{
			// Screen 16 in state 5 uses fixed margins and ignores the passed values.
			if (SlotGame.stateCode == 5)
			{
				menu.setMargins(2, 0);
				menu.setMargins(7, 1);
				return;
			}
			menu.setMargins(horizontal, vertical);
		}
		else
		{
			menu.setMargins(horizontal, vertical);
		}
	}

	public final void addItem(int key, Page menu, int group, int index, String text, GameSprite icon, int flags)
	{
		if (isVisible(key, group))
		{
			if (key == 0 && group == 0 && hasShop && shopHasItems)
			{
				text = shopScreen.getTitle();
			}
			// Icons are dropped on screens 0, 3, 1 and 10, so those menus show text only.
			if (key == 0 || key == 3 || key == 1 || key == 10)
			{
				icon = null;
			}
			menu.setCell(group, index, text, icon, flags);
		}
	}

	public final void addItemImages(int key, Page menu, int group, int index, String text, Image[] images, int flags)
	{
		if (isVisible(key, group))
		{
			if (key == 0 && group == 0 && hasShop && shopHasItems)
			{
				text = shopScreen.getTitle();
			}
			// A label holding a backslash followed by n is shown as a single space.
			if (text != null && text.equals("\\n"))
			{
				text = " ";
			}
			menu.setCellImages(group, index, text, images, flags);
		}
	}

	public final void addChoice(int key, Page menu, int group, String label, GameSprite icon, String[] options, GameSprite optionIcon, int flags)
	{
		if (isVisible(key, group))
		{
			menu.addChoice(group, label, icon, options, optionIcon, flags);
		}
	}

	public final void addChoiceImages(int key, Page menu, int group, String label, Image[] images, String[] options, Image[] optionImages, int flags)
	{
		if (isVisible(key, group))
		{
			menu.addChoiceImages(group, label, images, options, optionImages, flags);
		}
	}

	public final void addSlider(int key, Page menu, int group, String label, GameSprite icon, int value, int min, int max)
	{
		if (isVisible(key, group))
		{
			menu.addSlider(group, label, icon, value, min, max);
		}
	}

	public final void addSliderImages(int key, Page menu, int group, String label, Image[] images, int value, int min, int max)
	{
		if (isVisible(key, group))
		{
			menu.addSliderImages(group, label, images, value, min, max);
		}
	}

	public final void addPair(Page menu, int group, int index, String label, String text, GameSprite icon, int style, int flags)
	{
		menu.addPair(group, index, label, text, icon, style, flags);
	}

	public final void addPairImages(Page menu, int group, int index, String label, String text, Image[] images, int style, int flags)
	{
		menu.addPairImages(group, index, label, text, images, style, flags);
	}

	public final void addRow(Page menu, int style)
	{
		menu.setStyle(style);
	}

	/**
	 * Unsettled layouts fill the screen unless the key is in the list. Otherwise the box takes 7/8
	 * of the width and 9/11 of the height above the bar, centred horizontally. Example: 240x320
	 * with a 40 bar gives 210x229 at left 15; the top is one and a half times the height of menu
	 * sprite 2 minus its anchor.
	 */
	public final void layoutPage(int key, Page menu)
	{
		if ( !isSettled(menu) && 
			 key != 11 && 
			 key != -336 && 
			 key != 17 && 
			 key != -335 && 
			 key != -355 && 
			 key != -389 && 
			 key != -388 )
		{
			menu.setBounds(0, 0, RecordStore.getWidth(), RecordStore.getHeight());
		}
		else
		{
			int width = RecordStore.getWidth();
			int height = RecordStore.getHeight() - RecordStore.getBarHeight();
			int menuWidth = width * 7 / 8;
			int menuHeight = height * 9 / 11;
			int left = width - menuWidth >> 1;
			menu.setBounds(left, (-GameScreen.menuSprites[2].getAnchorY() + GameScreen.menuSprites[2].getHeight()) * 3 / 2, menuWidth, menuHeight);
		}
	}

	public final boolean isSelectable(int key)
	{
		if (key == 16)
		{
			return false;
		}
		return true;
	}

	/**
	 * The texts are fetched on every call, but the images are loaded only once.
	 */
	private static final void loadIcons()
	{
		String[] titles = { RecordStore.getText(180), RecordStore.getText(181), RecordStore.getText(182), RecordStore.getText(23) };
		String[] descriptions = { RecordStore.getText(183), RecordStore.getText(184), RecordStore.getText(185), RecordStore.getText(24) };
		if(iconImages == null)
		{
			iconImages = new Image[] { RecordStore.loadImage(65539), RecordStore.loadImage(65540), RecordStore.loadImage(65541), null };
		}
		LinkMenu.buildMenu(titles, null, descriptions, iconImages);
	}

	private static void resetGame()
	{
		// Writes null data to the record, then resets the game state and saves the fresh state.
		RecordStore.saveRecord("scilogics", null, 0);
		SlotGame.resetState();
		SlotGame.saveState();
	}

}
