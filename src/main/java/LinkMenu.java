/*
 * Runs a paged menu of outbound links built from a "!.!"-separated parameter, with one extra page
 * for a failed link and one for an entry that has no address. buildMenu must run first: it parses
 * the parameter into labels and urls and builds one link page per entry that is not "none". The
 * host then polls update, paint and pointerEvent. pointerEvent moves pageIndex between link pages,
 * and update activates the requested page and acts on its decision. Any non-zero result from
 * update releases every page and image, so buildMenu must be called again before the menu is
 * reused.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class LinkMenu implements Runnable
{

	private static Page currentPage;

	private static Page[] pages;

	private static String address;

	/**
	 * Index of the page now active: zero or more for a link page, -1 for exitPage, -2 for
	 * noInternetPage. paint and the decision handling read this field, not pageIndex.
	 */
	private static int shownIndex;

	/**
	 * Page requested by pointerEvent, run or update; it becomes the shown page only on the next
	 * call to update.
	 */
	private static int pageIndex;

	/**
	 * Link page to go back to once the no-internet page is dismissed.
	 */
	private static int returnIndex;

	/**
	 * Running sum of the values passed to update; paint uses it to animate the side arrows.
	 */
	public static int dt;

	private static String[] urls;

	/**
	 * Every parsed entry, "none" included, so its positions match the per-entry arrays given to
	 * buildMenu.
	 */
	private static String[] labels;

	private static Page exitPage;

	private static Page noInternetPage;

	private static Image particleLeft;

	private static Image particleRight;

	public LinkMenu()
	{}

	/**
	 * Returns 0 while the menu stays open, 1 after a link was opened, and 2 when the user leaves.
	 */
	public static int update(int key)
	{
		AppHost.tick();

		int result = 0;
		dt += key;

		// With no usable links, the menu closes at once. This also covers a missing parameter,
		// because parseUrls leaves urls empty in that case.
		if (urls.length == 0)
		{
			return 2;
		}

		Page requestedPage = null;

		if (pageIndex >= 0)
		{
			requestedPage = pages[pageIndex];
		}
		else if (pageIndex == -1)
		{
			requestedPage = exitPage;
		}
		else if (pageIndex == -2)
		{
			requestedPage = noInternetPage;
		}
		// A page is activated on one call and its decision is read only on later calls, so a newly
		// requested page never acts on the key that selected it.
		if ((currentPage == null) || (currentPage != requestedPage))
		{
			shownIndex = pageIndex;
			currentPage = requestedPage;
			currentPage.activate();
		}
		else
		{
			int[] decision;
			if ((decision = currentPage.update(key)) != null)
			{
				if (shownIndex < 0)
				{
					if (shownIndex == -2)
					{
						pageIndex = returnIndex;
					}
					else
					{
						result = 2;
					}
				}
				else
				{
					if (decision[1] == 5)
					{
						result = 2;
					}
					else
					{
						// shownIndex can index urls directly because both pages and urls are
						// packed in the same order, skipping "none" entries.
						address = urls[shownIndex];
						if (address == null)
						{
							// An empty entry was stored as a null url; its page then shows
							// noInternetPage and returns here afterwards.
							returnIndex = shownIndex;
							pageIndex = -2;
						}
						else
						{
							if (AppHost.openLink(address))
							{
								result = 1;
							}
							else
							{
								pageIndex = -1;
							}
						}
					}
				}
			}
		}

		// Ending clears both indexes and drops all pages and images, so the next use starts from
		// the first link page.
		if (result != 0)
		{
			shownIndex = 0;
			pageIndex = 0;
			RecordStore.releaseResources();
			currentPage = null;
			pages = null;
			exitPage = null;
			noInternetPage = null;
			particleLeft = null;
			particleRight = null;
		}

		return result;
	}

	public static void paint(Graphics g)
	{
		if (shownIndex < 0)
		{
			if (shownIndex == -1)
			{
				exitPage.paint(g, 0, 0);
			}
			if (shownIndex == -2)
			{
				noInternetPage.paint(g, 0, 0);
			}
			return;
		}
		if (currentPage != null)
		{
			// The page is shifted right by the arrow width plus 5, matching the room that delta
			// reserves in buildMenu.
			currentPage.paint(g, particleRight.getWidth() + 5, 0);

			if ((shownIndex >= -1) && (urls.length > 1))
			{
				// The arrows slide inward by 0 to 4 pixels. For example, dt = 360 gives offset 3,
				// which draws the left arrow at x = 2.
				int offset = (dt / 120) % 5;
				RecordStore.drawImage(g, particleLeft, 5 - offset, RecordStore.getHeight() / 2, 6);
				RecordStore.drawImage(g, particleRight, RecordStore.getWidth() - 5 + offset, RecordStore.getHeight() / 2, 10);
			}
		}
	}

	public static void pointerEvent(int x, int y)
	{
		if (currentPage != null)
		{
			if (pages != null)
			{
				int action = 0;
				// Only events with y equal to 0 are mapped to an action; any other event just goes
				// to the page.
				if (y == 0)
				{
					action = RecordStore.keyToAction(x);
				}
				if (shownIndex >= 0)
				{
					if (action == 52)
					{
						// Stepping wraps around: with 3 pages, going back from 0 lands on 2, and
						// going forward from 2 lands on 0.
						pageIndex--;
						if (pageIndex < 0)
						{
							pageIndex = pages.length - 1;
						}
					}
					else if (action == 54)
					{
						pageIndex++;
						if (pageIndex > pages.length - 1)
						{
							pageIndex = 0;
						}
					}
				}
			}
			currentPage.handleKey(x, y);
		}
	}

	public final void run()
	{
		// Opens the address that update last stored, and shows the exit page if the host refuses
		// it.
		if (!AppHost.openLink(address))
		{
			pageIndex = -1;
		}

	}

	// entries are separated by "!.!"; a "none" entry marks an unused slot
	private static String[] parseUrls()
	{
		// none until the parameter names a link
		labels = urls = new String[0];
		String urlString = null;
		if ((urlString = RecordStore.readParam(5)) == null)
		{
			return new String[]{"none"};
		}

		int t = 0;
		int fullCount = 0;
		for (int i = 0; i < urlString.length();)
		{
			fullCount++;
			// For "a!.!none!.!b" this loop counts fullCount = 3 and t = 2, because a "none" entry
			// jumps straight past its separator.
			if (!(urlString.startsWith("none!.!", i) || urlString.substring(i).equals("none")))
			{
				t++;
			}
			else
			{
				i += ("none".length() + "!.!".length());
				continue;
			}
			int start;
			if ((start = urlString.indexOf("!.!", i)) == -1)
			{
				break;
			}
			i = start + "!.!".length();
		}

		if (t == 0)
		{
			return new String[0];
		}

		labels = new String[fullCount];
		int start = 0;
		int end = 0;
		for (int i = 0; i < fullCount; i++)
		{
			end = urlString.indexOf("!.!", start);
			if (end == -1)
			{
				end = urlString.length();
			}
			if (start < end)
			{
				labels[i] = urlString.substring(start, end);
			}
			else
			{
				// An empty entry, such as two separators in a row, becomes "nolink", which is
				// later stored as a null url.
				labels[i] = "nolink";
			}
			start = end + "!.!".length();
		}

		urls = new String[t];
		for (int i = 0, c = 0; i < fullCount; i++, c++)
		{
			if (!"none".equals(labels[i]))
			{
				if ("nolink".equals(labels[i]))
				{
					urls[c] = null;
				}
				else
				{
					urls[c] = labels[i] + "&aid=" + "YOUR_APP_ID" + "&clk=" + 0 + "&car=" + RecordStore.readParam(2) + "&lng=" + RecordStore.getText(187);
				}
			}
			else
			{
				// c is stepped back so that "none" entries leave no gap in urls.
				c--;
			}
		}

		return urls;
	}

	public static void buildMenu(String[] itemNames, Image[] icons, String[] textItems, Image[] textOnlyItems)
	{
		particleLeft = RecordStore.loadImage(65537);
		particleRight = RecordStore.loadImage(65538);
		RecordStore.setSoftKey(24, 189, null, 0);
		// The width taken away from each link page for the two arrows plus a 5-pixel margin on
		// each side.
		int delta = particleLeft.getWidth() + particleRight.getWidth() + 10;
		boolean textOnly;
		pages = new Page[parseUrls().length];
		for (int i = 0, c = 0; i < labels.length; i++)
		{
			textOnly = false;
			if (!"none".equals(labels[i]))
			{
				Image icon = null;
				// The optional arrays are indexed by entry position i, while pages is filled with
				// c, which skips "none" entries.
				if ((icons != null) && (icons[i] != null))
				{
					icon = icons[i];
				}

				String itemName = null;
				if ((itemNames != null) && (itemNames[i] != null))
				{
					itemName = itemNames[i];
				}
				Image textOnlyItem = null;
				if ((textOnlyItems != null) && (textOnlyItems[i] != null))
				{
					textOnly = true;
					textOnlyItem = textOnlyItems[i];
				}

				String textItem = null;
				if ((textItems != null) && (textItems[i] != null))
				{
					textItem = textItems[i];
				}

				Page page = AppHost.getInstance().newPage();
				page.setup(1, 2, textOnly ? 1 : 0);
				page.setHeaderImage(itemName, icon, 0);
				if (textOnlyItem != null)
				{
					page.setCellImages(0, 1, null, new Image[]{textOnlyItem}, 0);
					page.setCellImages(1, 1, textItem, null, 0);
				}
				else
				{
					page.setCellImages(0, 1, textItem, null, 0);
				}
				page.addCommand(24, 0);
				// Command 5 matches the decision value that update treats as leaving the menu.
				page.addCommand(5, 1);
				page.layout(RecordStore.getWidth() - delta, RecordStore.getHeight());
				pages[c++] = page;
			}
		}

		// The two pages for a missing address and a failed link take the full screen, since paint
		// draws them at 0,0 with no arrows.
		noInternetPage = AppHost.getInstance().newPage();
		noInternetPage.setup(1, 1, 0);
		noInternetPage.setHeaderImage(RecordStore.getText(23), null, 0);
		noInternetPage.setCellImages(0, 1, RecordStore.getText(188), null, 0);
		noInternetPage.addCommand(1, 0);
		noInternetPage.layout(RecordStore.getWidth(), RecordStore.getHeight());

		exitPage = AppHost.getInstance().newPage();
		exitPage.setup(1, 1, 0);
		exitPage.setHeaderImage(RecordStore.getText(23), null, 0);
		exitPage.setCellImages(0, 1, RecordStore.getText(186), null, 0);
		exitPage.addCommand(1, 0);
		exitPage.layout(RecordStore.getWidth(), RecordStore.getHeight());
	}
}
