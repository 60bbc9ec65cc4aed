/*
 * Enforces a trial limit by launch count and by play time, and shows pages that explain it. The
 * constructor counts each launch in a one-byte record "pc". Once the count passes maxPc, state
 * selects the expired page. handleKey chooses which page to show, and updatePage activates it and
 * turns its decision into 4 (resume, with the play timer armed) or 3 (quit the app, optionally
 * after opening url). addElapsed adds up armed time and switches to the expired page once Tmax is
 * passed. When parameter 10 is absent, every method does nothing and updatePage returns 2.
 */
import javax.microedition.lcdui.Graphics;

public final class TrialFlow implements Runnable
{

	private Page[] pages;

	private Page currentPage;

	private int state;

	private String url;

	private int t;

	private int Tmax;

	private boolean reset;

	private int pc;

	private int maxPc;

	private boolean lA;

	private boolean ndaKnown;

	public TrialFlow()
	{
		state = 0;
		url = RecordStore.readParam(10);
		ndaKnown = (url != null);
		lA = !"nolink".equals(url);
		String timeParam = null;
		if ((timeParam = RecordStore.readParam(11)) != null)
		{
			// The parameter is in seconds and Tmax is in milliseconds; 0 means no time limit.
			Tmax = Integer.parseInt(timeParam) * 1000;
		}
		String countParam = null;
		if ((countParam = RecordStore.readParam(12)) != null)
		{
			maxPc = Integer.parseInt(countParam);
			if (maxPc != 0)
			{
				byte[] bytes;
				if ((bytes = RecordStore.loadRecord("pc")) != null)
				{
					pc = bytes[0];
				}
				else
				{
					bytes = new byte[1];
				}
				// The stored count rises by one on each construction. For example, a stored 3 with
				// maxPc 3 gives pc 4, which selects the expired page.
				pc++;
				bytes[0] = (byte) pc;
				RecordStore.saveRecord("pc", bytes, 1);
				if (pc > maxPc)
				{
					state = 1;
				}
			}
		}
	}

	public final boolean handleKey(int key)
	{
		if (!ndaKnown)
		{
			return false;
		}

		// Returns true only for the two keys it handles. Key 2 picks the info or expired page from
		// the launch count; key 4 picks page 2 and disarms the timer.
		if (key == 2)
		{
			RecordStore.commit(false);
			if (pc > maxPc)
			{
				state = 1;
			}
			else
			{
				state = 0;
			}
			return true;
		}
		else if (key == 4)
		{
			reset = false;
			state = 2;
			return true;
		}
		else
		{
			return false;
		}
	}

	public final int updatePage(int key)
	{
		if (!ndaKnown)
		{
			return 2;
		}

		int result = 0;
		boolean exit = false;
		if (pages == null)
		{
			buildPages();
		}

		if ((currentPage == null) || (currentPage != pages[state]))
		{
			currentPage = pages[state];
			currentPage.activate();
		}
		else
		{
			int[] decision;
			if ((decision = currentPage.update(key)) != null)
			{
				// Decisions 1 and 5 resume play with the timer armed; decisions 24 and 6 quit the
				// application.
				if (decision[1] == 1)
				{
					reset = true;
					result = 4;
				}
				else if (decision[1] == 24)
				{
					AppHost.openLink(url);
					exit = true;
					result = 3;
				}
				else if (decision[1] == 5)
				{
					reset = true;
					result = 4;
				}
				else if (decision[1] == 6)
				{
					exit = true;
					result = 3;
				}
			}
		}

		// Pages are dropped after any result, so the next showing rebuilds their texts from the
		// current count.
		if (result != 0)
		{
			state = 0;
			RecordStore.releaseResources();
			currentPage = null;
			pages = null;
		}

		if (exit)
		{
			try
			{
				AppHost.getInstance().destroyApp(false);
			}
			catch (Exception e)
			{}
		}

		return result;
	}

	public final void paint(Graphics g)
	{
		if (!ndaKnown)
		{
			return;
		}

		if (currentPage != null)
		{
			currentPage.paint(g, 0, 0);
		}
	}

	public final void pointerEvent(int x, int y)
	{
		if (!ndaKnown)
		{
			return;
		}

		if (currentPage != null)
		{
			currentPage.handleKey(x, y);
		}
	}

	private void buildPages()
	{
		String S = RecordStore.getText(191);
		String L;
		if (maxPc > 0)
		{
			String[] args = new String[1];
			// Launches remaining including this one. For example, maxPc 5 and pc 2 give "4".
			args[0] = "" + (maxPc - pc + 1);
			String C = RecordStore.format(RecordStore.getText(194), args);
			S = S + "\\n" + C;
			if (pc > maxPc)
			{
				L = RecordStore.getText(193);
			}
			else
			{
				L = RecordStore.getText(192);
			}
		}
		else
		{
			L = RecordStore.getText(192);
		}

		String A;
		String B;
		if (lA)
		{
			RecordStore.setSoftKey(24, 189, null, 0);
			A = L + "\\n" + RecordStore.getText(195);
			B = RecordStore.getText(197);
		}
		else
		{
			A = L + "\\n" + RecordStore.getText(196);
			B = RecordStore.getText(196);
		}

		pages = new Page[3];

		// info page
		pages[0] = AppHost.getInstance().newPage();
		pages[0].setup(1, 2, 0);
		pages[0].setHeaderImage(RecordStore.getText(190), null, 0);
		pages[0].setCellImages(1, 1, S, null, 0);
		pages[0].addCommand(1, 0);
		pages[0].layout(RecordStore.getWidth(), RecordStore.getHeight());

		// shown when the trial has run out
		pages[1] = AppHost.getInstance().newPage();
		pages[1].setup(1, 2, 0);
		pages[1].setHeaderImage(RecordStore.getText(190), null, 0);
		pages[1].setCellImages(1, 1, A, null, 0);
		if (lA)
		{
			pages[1].addCommand(24, 0);
		}
		pages[1].addCommand(6, 1);
		pages[1].layout(RecordStore.getWidth(), RecordStore.getHeight());

		pages[2] = AppHost.getInstance().newPage();
		pages[2].setup(1, 2, 0);
		pages[2].setHeaderImage(RecordStore.getText(190), null, 0);
		pages[2].setCellImages(1, 1, B, null, 0);
		if (lA)
		{
			pages[2].addCommand(24, 0);
		}
		// Once launches are used up, page 2 offers quitting instead of resuming.
		if (pc > maxPc)
		{
			pages[2].addCommand(6, 1);
		}
		else
		{
			pages[2].addCommand(5, 1);
		}
		pages[2].layout(RecordStore.getWidth(), RecordStore.getHeight());
	}

	public final void run()
	{
	}

	public final void addElapsed(int dt)
	{
		if (!reset || (Tmax == 0))
		{
			return;
		}
		// t only ever grows, so time adds up over every armed period.
		t += dt;
		if (t > Tmax)
		{
			state = 1;
			reset = false;
			// Besides picking the expired page, this asks the host to show screen 5.
			AppHost.getInstance().showScreen(5);
		}
	}

	public final String getTitle()
	{
		// With parameter 10 absent there is no title.
		if (!ndaKnown)
		{
			return null;
		}
		else
		{
			return RecordStore.getText(20);
		}
	}

}
