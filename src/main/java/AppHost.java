import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: starts the game canvas and its loop, pauses and saves with the phone.
 */
public final class AppHost extends MIDlet
{

	private static AppHost instance;

	// set when the player chose to leave: the loop ends the app
	public boolean pendingAction;

	private DCScissors canvas;

	public AppHost()
	{
		instance = this;
	}

	public static AppHost getInstance()
	{
		return instance;
	}

	protected final void startApp()
	{
		if (canvas == null)
		{
			canvas = new DCScissors();
			new Thread(canvas).start();
		}
		setDisplay(canvas);
	}

	protected final void pauseApp()
	{
		if (canvas.settings != null)
		{
			canvas.settings.requestPause();
		}
	}

	public final void destroyApp(boolean unconditional)
	{
		canvas.running = false;
		if (canvas.settings != null)
		{
			canvas.settings.saveProgress();
			SlotGame.saveState();
		}
		RecordStore.commit(true);
		RecordStore.stopMusic();
		notifyDestroyed();
	}

	public final Page newPage()
	{
		return new Page();
	}

	// the score tables of the records: a name each
	public final String[][] getTables()
	{
		return new String[][] { { RecordStore.getText(118) } };
	}

	// a score is the number of rounds a won game took
	public final String formatValue(int value)
	{
		return String.valueOf(value);
	}

	// carries out a transition of the current screen, as if the screen had asked for it
	public final void showScreen(int event)
	{
		canvas.pendingEvent = event;
	}

	public final void refresh()
	{
		RecordStore.flushRepaint();
	}

	// lets the network and the phone's own threads run between frames
	public static void tick()
	{
		Thread.yield();
	}

	public static void setDisplay(Displayable displayable)
	{
		Display.getDisplay(instance).setCurrent(displayable);
	}

	// false when the phone refuses to open the link
	public static boolean openLink(String url)
	{
		try
		{
			instance.platformRequest(url);
			return true;
		}
		catch (Exception e)
		{
			return false;
		}
	}
}
