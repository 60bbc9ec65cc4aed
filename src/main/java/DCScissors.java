/*
 * Runs the game on its own thread, started by the MIDlet: run sets up the game state and Settings,
 * runs loader 0, enters screen 21, then repeats frame, repaint and a sleep that aims at one frame
 * each 50 ms. Each frame builds queued menus, drains the key queue into Settings and the current
 * menu, and then follows events. An event becomes a target through TRANSITIONS, and go walks each
 * target through Settings' screen-change calls and the BRANCHES table. Menus are built lazily from
 * MENUS and cached per screen. The key queue is shared with the phone's event thread under a lock
 * on keys.
 */
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The game canvas and its main loop. It runs the screens through Settings: each frame it
 * hands on the keys, ticks the current screen, carries out the transition the screen asks
 * for and paints it. Menus are built from the table below through Settings' callbacks.
 */
public final class DCScissors extends Canvas implements Runnable
{

	public static BorderedFont font;

	public static BorderedFont menuFont;

	public static BorderedFont titleFont;

	// the game canvas itself: pages pushed here get the screens' layout
	public static DCScissors pages;

	/**
	 * Negative so that go can tell it apart from screens, from the commands at 100 and above, and
	 * from -1.
	 */
	private static final int LOAD_GAME = -5;

	// per menu screen: title, style, left command and its action, right command and its
	// action, then a text and an action per row. A text 0 leaves the row out, a negative
	// one is the volume slider. Actions: a screen, 100 + a command for Settings.onCommand,
	// LOAD_GAME, or -1 for none (Settings answers itself)
	private static final int[][] MENUS = new int[20][];

	static
	{
		// Its length of 22 gives (22-6)/2 = 8 rows; for example, row 1 has text 106 and the action
		// LOAD_GAME.
		MENUS[0] = new int[] { 105, 0, 0, -1, -1, -1, 20, 40, 106, LOAD_GAME, 107, 19, 108, 23, 109, 3, 23, 25, 25, 24, 110, 2 };
		MENUS[2] = new int[] { 110, 0, 0, -1, 5, 0, 111, 112, 111, 28 };
		MENUS[3] = new int[] { 109, 0, 0, -1, 5, 0, 0, -1, -114, 132, 0, -1, 0, -1, 119, 110, 120, 111 };
		MENUS[10] = new int[] { 115, 0, 0, -1, 1, 101, 116, 101, 0, -1, -114, 134, 0, -1, 117, 0 };
		MENUS[11] = new int[] { 121, 4, 0, -1, 5, 12 };
		MENUS[12] = new int[] { 122, 0, 0, -1, 5, 15, 123, 11, 124, 31, 125, 30, 126, 17, 127, 33 };
		MENUS[15] = new int[] { 128, 0, 0, -1, 9, 10, 129, 12, 130, 38 };
		MENUS[16] = new int[] { 0, 0, 1, -1, -1, -1 };
		MENUS[17] = new int[] { 131, 4, 0, -1, 5, 12 };
		MENUS[19] = new int[] { 0, 0, 1, 0, 5, 0 };
	}

	// the screen, the event it answers, the target; screen -1 for any screen
	private static final int[] TRANSITIONS = { 21, -2, 22, 22, -2, 40, 23, -3, 0, 24, -3, 0, 25, -3, 0, 26, -2, 0, 27, -2, 0, 28, -2, 112, 29, -2, 30, 29, 17, 12, 30, -2, 31, 30, 48, 12, 31, -2, 12, 31, 47, 30, 32, -2, 41, 33, -2, 12, 33, 17, 12, 33, 64, 42, 34, -2, 35, 35, -2, 36, 36, -2, 15, 37, -2, 15, 38, -2, 15, 10, -4, 15, 11, 49, 29, 16, 61, 43, 17, 56, 32, -1, 5, 27, -1, 39, 39, -1, 68, 0 };

	// the branches 39..48: where to go when Settings.isCommandEnabled answers true, false
	private static final int[][] BRANCHES = { { 28, 40 }, { 26, 0 }, { 16, 12 }, { 16, 33 }, { 17, 47 }, null, { 34, 15 }, null, { 37, 48 }, { 19, 41 } };

	public Settings settings;

	// the trial whose time runs while the game runs, null without one
	private TrialFlow trial;

	public volatile boolean running = true;

	/**
	 * -1 means no event; it is written by AppHost.showScreen from another thread.
	 */
	public volatile int pendingEvent = -1;

	/**
	 * -1 until the first go.
	 */
	int screen = -1;

	/**
	 * While true, paint only clears the screen to black.
	 */
	private volatile boolean loading = true;

	private Page[] menus = new Page[MENUS.length];

	private boolean[] queued = new boolean[MENUS.length];

	/**
	 * At most 16 keys wait; keyPressed drops any beyond that.
	 */
	private int[] keys = new int[16];

	private int keyCount;

	public DCScissors()
	{
		pages = this;
		setFullScreenMode(true);
		try
		{
			// If the fonts throw IOException, they stay null.
			font = new BorderedFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL), 0xffffff, 0);
			menuFont = new BorderedFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL), 0xffffff, 0);
			titleFont = new BorderedFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM), 0xffcc00, 0);
		}
		catch (IOException e)
		{
		}
	}

	public final void run()
	{
		GameScreen.init();
		SlotGame.allocateArrays();
		SlotGame.loadState();
		// Settings must exist before runLoader and go, since both call it.
		settings = new Settings(this);
		if (RecordStore.readParam(10) != null)
		{
			trial = RecordStore.getTrialFlow();
		}
		runLoader(0);
		go(21);
		long last = System.currentTimeMillis();
		while (running)
		{
			long now = System.currentTimeMillis();
			int dt = (int) (now - last);
			last = now;
			frame(dt);
			// destroyApp clears running, so the loop ends after this pass.
			if (AppHost.getInstance().pendingAction)
			{
				AppHost.getInstance().destroyApp(true);
			}
			repaint();
			serviceRepaints();
			try
			{
				// A frame that took 20 ms sleeps 30 ms; one that took 60 ms still sleeps 5 ms.
				Thread.sleep(Math.max(5, 50 - (System.currentTimeMillis() - now)));
			}
			catch (InterruptedException e)
			{
			}
		}
	}

	private void frame(int dt)
	{
		for (int id = 0; id < queued.length; id++)
		{
			if (queued[id])
			{
				queued[id] = false;
				sendCommand(id);
			}
		}
		while (keyCount > 0)
		{
			int code;
			synchronized (keys)
			{
				code = keys[0];
				// The shift is done under the same lock as keyPressed, so a key that arrives
				// mid-shift is not lost.
				System.arraycopy(keys, 1, keys, 0, --keyCount);
			}
			int type = 0;
			// The soft keys -6 and -7 are mapped to the command in softKeys slot 0 or 1, with type
			// 3; an empty slot (-1) discards the key.
			if (code == -6 || code == -7)
			{
				code = RecordStore.softKeys[code == -6 ? 0 : 1];
				type = 3;
				if (code == -1)
				{
					continue;
				}
			}
			// Settings sees each key before the menu does.
			settings.onInput(screen, code, type);
			Page menu = menuOf(screen);
			if (menu != null)
			{
				menu.handleKey(code, type);
			}
		}
		if (pendingEvent != -1)
		{
			int event = pendingEvent;
			// Cleared before go, so an event posted during go waits for the next frame.
			pendingEvent = -1;
			go(transition(event));
		}
		int event = settings.tick(screen, dt);
		if (event != -1)
		{
			go(transition(event));
		}
		Page menu = menuOf(screen);
		int[] answer;
		if (menu != null && (answer = menu.update(dt)) != null)
		{
			int[] def = MENUS[screen];
			// A chosen row goes to its action. For example, MENUS[2] with row 1 selected gives 8 <
			// 10, so the target is def[9] = 28.
			if (answer[0] == 1 && 6 + 2 * menu.selectedIndex < def.length)
			{
				go(def[7 + 2 * menu.selectedIndex]);
			}
			else if (answer[0] == 0)
			{
				// A command goes to the action of whichever of the left and right commands it
				// matches, otherwise nowhere.
				go(answer[1] == def[2] ? def[3] : answer[1] == def[4] ? def[5] : -1);
			}
		}
		if (trial != null)
		{
			trial.addElapsed(dt);
		}
	}

	private int transition(int event)
	{
		for (int i = 0; i < TRANSITIONS.length; i += 3)
		{
			if ((TRANSITIONS[i] == screen || TRANSITIONS[i] == -1) && TRANSITIONS[i + 1] == event)
			{
				return TRANSITIONS[i + 2];
			}
		}
		// No match gives -1, which go treats as nothing to do.
		return -1;
	}

	private void runLoader(int loader)
	{
		settings.onSetup(loader, 0);
		// The step count comes from getTransition, and onAction is called once per step.
		int steps = settings.getTransition(loader);
		for (int step = 0; step < steps; step++)
		{
			settings.onAction(loader, step);
		}
	}

	// goes to a screen or a branch, or carries out a command
	private void go(int target)
	{
		// Loops so that a branch can lead on to another target within the same call.
		while (target != -1)
		{
			if (target == LOAD_GAME)
			{
				loading = true;
				runLoader(2);
				// After loader 2 runs, the chain continues at 45, which is a branch.
				target = 45;
			}
			if (target >= 100)
			{
				settings.onCommand(target - 100);
				// A command ends the chain and leaves the screen unchanged.
				return;
			}
			int old = screen;
			loading = true;
			settings.onRelease(old, target);
			int steps = settings.getActionSound(target);
			for (int step = 0; step < steps; step++)
			{
				settings.onExit(target, step);
			}
			Page menu = menuOf(target);
			if (menu == null)
			{
				RecordStore.clearCommands();
			}
			// Set before changeScreen, so Settings already sees the new screen.
			screen = target;
			settings.changeScreen(old, target, menu);
			if (menu != null)
			{
				// Every row is reset to state 0 before event 2 and activate.
				for (int row = 0; row < menu.flags.length; row++)
				{
					menu.setItemState(row, 0);
				}
				settings.handleMenuEvent(target, menu, 2);
				menu.activate();
			}
			loading = false;
			// Targets 39..48 are branches, yet they are still made current first. For example, 39
			// leads to 28 if isCommandEnabled(39) is true, and to 40 otherwise.
			target = target >= 39 && target <= 48 ? BRANCHES[target - 39][settings.isCommandEnabled(target) ? 0 : 1] : -1;
		}
	}

	private Page menuOf(int id)
	{
		// Any screen without a MENUS entry has no menu.
		if (id < 0 || id >= MENUS.length || MENUS[id] == null)
		{
			return null;
		}
		if (menus[id] == null)
		{
			sendCommand(id);
		}
		return menus[id];
	}

	// builds the menu of a screen
	public final void sendCommand(int id)
	{
		int[] def = id < MENUS.length ? MENUS[id] : null;
		if (def == null)
		{
			return;
		}
		// A rebuild reuses the cached Page.
		if (menus[id] == null)
		{
			menus[id] = new Page();
		}
		Page page = menus[id];
		// MENUS[11] has length 6, so it has no rows and only its commands.
		int rows = (def.length - 6) / 2;
		settings.showMenu(id, page, settings.isSelectable(id) ? 0 : 1, rows, 1);
		// A title of 0, as in MENUS[16], leaves the title out.
		if (def[0] > 0)
		{
			settings.setTitle(page, RecordStore.getText(def[0]), null, 1);
		}
		for (int row = 0; row < rows; row++)
		{
			int text = def[6 + 2 * row];
			if (text < 0)
			{
				// The slider runs from 0 to 5 and starts at the current volume.
				settings.addSlider(id, page, row, RecordStore.getText(-text), null, RecordStore.getVolume(), 0, 5);
			}
			else if (text > 0)
			{
				settings.addItem(id, page, row, 0, RecordStore.getText(text), null, def[7 + 2 * row]);
			}
		}
		// A command slot of -1 adds nothing.
		if (def[2] != -1)
		{
			page.addCommand(def[2], 0);
		}
		if (def[4] != -1)
		{
			page.addCommand(def[4], 1);
		}
		settings.addRow(page, def[1]);
		settings.layoutEntry(id, page, 2, 2);
		settings.handleMenuEvent(id, page, 1);
		settings.layoutPage(id, page);
	}

	// builds the menu of a screen at the next frame
	public final void queueCommand(int id)
	{
		// The build is left to the loop thread, which does it at the start of the next frame.
		queued[id] = true;
	}

	public final void push(int key, Page page)
	{
		settings.layoutPage(key, page);
	}

	protected final void keyPressed(int keyCode)
	{
		// This runs on the phone's event thread, so the queue is locked here.
		synchronized (keys)
		{
			if (keyCount < keys.length)
			{
				keys[keyCount++] = keyCode;
			}
		}
	}

	protected final void paint(Graphics g)
	{
		g.setColor(0);
		g.fillRect(0, 0, getWidth(), getHeight());
		if (loading)
		{
			return;
		}
		Page menu = menuOf(screen);
		if (menu != null)
		{
			// Style 4, as in MENUS[11] and MENUS[17], draws the game screen and its HUD under the
			// menu.
			if (MENUS[screen][1] == 4)
			{
				GameScreen.clearScreen(g);
				GameScreen.drawHud(g);
			}
			settings.paintMenu(screen, g, menu);
		}
		else
		{
			settings.paint(screen, g);
		}
		// The clip is widened again so that the soft key bar can be drawn over the whole width.
		g.setClip(0, 0, getWidth(), getHeight());
		if (RecordStore.softKeys[0] != -1 || RecordStore.softKeys[1] != -1)
		{
			int top = getHeight() - RecordStore.getBarHeight();
			g.setColor(0);
			g.fillRect(0, top, getWidth(), RecordStore.getBarHeight());
			for (int slot = 0; slot < 2; slot++)
			{
				String label = RecordStore.getCommandLabel(RecordStore.softKeys[slot]);
				if (label != null)
				{
					// The left label is aligned 2 pixels from the left edge, the right label 2
					// pixels from the right edge.
					font.drawText(g, label, slot == 0 ? 2 : getWidth() - 2, top + 1, Graphics.TOP | (slot == 0 ? Graphics.LEFT : Graphics.RIGHT));
				}
			}
		}
	}

	// darkens the screen; alpha in percent
	public static void drawFade(Graphics g, int alpha)
	{
		int[] row = new int[RecordStore.getWidth()];
		for (int i = 0; i < row.length; i++)
		{
			// Alpha 50 gives 50*255/100 = 127, so each pixel is 0x7F000000, which is black at that
			// opacity; the one row is reused for every line.
			row[i] = (alpha * 255 / 100) << 24;
		}
		for (int y = 0; y < RecordStore.getHeight(); y++)
		{
			g.drawRGB(row, 0, row.length, 0, y, row.length, 1, true);
		}
	}
}
