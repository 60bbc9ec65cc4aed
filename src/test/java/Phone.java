import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.classloader.MIDletClassLoaderConfig;

/**
 * Test helper: starts the game on MicroEmulator's own device, as its Headless runner does,
 * and plays it with the phone's keys.
 */
final class Phone
{
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

	// properties: the lines of a jad, e.g. "3: on\n6: on\n"; the game runs on the test's classes
	static void start(String properties) throws Exception
	{
		// With the system class loader the game runs on the test's own classes, so a test can set
		// fields such as SlotGame.credits directly until restart().
		Headless.main(new String[] { "--usesystemclassloader", "AppHost", "--propertiesjad", jad(properties) });
	}

	// leaves the game as the phone does, then starts it again in classes of its own on the same phone
	static void restart() throws Exception
	{
		MIDletBridge.getMIDletAccess().destroyApp(true);
		Common phone = (Common) MIDletBridge.getMicroEmulator();
		Field loading = Common.class.getDeclaredField("mIDletClassLoaderConfig");
		loading.setAccessible(true);
		((MIDletClassLoaderConfig) loading.get(phone)).setDelegationType("relaxed");
		phone.initMIDlet(true);
	}

	private static String jad(String properties) throws Exception
	{
		// The jad holds only the given lines and is deleted when the JVM exits.
		File jad = File.createTempFile("dcscissors", ".jad");
		jad.deleteOnExit();
		FileWriter writer = new FileWriter(jad);
		writer.write(properties);
		writer.close();
		return jad.getPath();
	}

	// a static field of the running game, from the classes that run it
	static Object get(String className, String field) throws Exception
	{
		// Loading through the running MIDlet's class loader reaches the copy of the class that the
		// game uses, also after restart().
		Field found = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader().loadClass(className).getDeclaredField(field);
		found.setAccessible(true);
		return found.get(null);
	}

	static int screen() throws Exception
	{
		Object canvas = get("DCScissors", "pages");
		if (canvas == null)
		{
			// -1 while no canvas exists yet, so it matches no screen the tests wait for.
			return -1;
		}
		Field screen = canvas.getClass().getDeclaredField("screen");
		screen.setAccessible(true);
		return screen.getInt(canvas);
	}

	static DisplayAccess display()
	{
		return MIDletBridge.getMIDletAccess().getDisplayAccess();
	}

	// waits until the game shows the screen and takes keys again
	static void waitFor(int screen) throws Exception
	{
		// Each wait gives up after 40 seconds, polling every 20 ms.
		long end = System.currentTimeMillis() + 40000;
		// The canvas must also be the current displayable, because keys sent while a text box or
		// form is current do not reach the game.
		while (screen() != screen || display().getCurrent() != get("DCScissors", "pages"))
		{
			if (System.currentTimeMillis() > end)
			{
				throw new AssertionError("screen " + screen + " not shown, still on " + screen());
			}
			Thread.sleep(20);
		}
		Thread.sleep(600);
	}

	static void press(int... keys) throws Exception
	{
		for (int key : keys)
		{
			display().keyPressed(key);
			display().keyReleased(key);
			Thread.sleep(150);
		}
	}

	// presses the keys, then waits for the screen they lead to
	static void go(int screen, int... keys) throws Exception
	{
		press(keys);
		waitFor(screen);
	}

	// from the start to the main menu, skipping the splash and the intro
	static void toMainMenu() throws Exception
	{
		waitFor(21);
		go(22, FIRE);
		go(0, FIRE);
	}

	// types into the phone's own text box, or the text field of its form, and chooses a command
	static void type(String text, String command) throws Exception
	{
		long end = System.currentTimeMillis() + 5000;
		// Waits up to 5 seconds for a TextBox or Form to become current.
		while (!(display().getCurrent() instanceof TextBox || display().getCurrent() instanceof Form))
		{
			if (System.currentTimeMillis() > end)
			{
				throw new AssertionError("no text to type into");
			}
			Thread.sleep(20);
		}
		Displayable current = display().getCurrent();
		if (current instanceof TextBox)
		{
			((TextBox) current).setString(text);
		}
		else
		{
			((TextField) ((Form) current).get(0)).setString(text);
		}
		command(command);
		Thread.sleep(300);
	}

	// from the start past the splash and the intro to the trial's page
	static void toTrialPage() throws Exception
	{
		waitFor(21);
		go(22, FIRE);
		go(26, FIRE);
	}

	// from the start into the salon, the first game's prompts taken as seen
	static void toHub(String properties) throws Exception
	{
		start(properties);
		toMainMenu();
		SlotGame.bonusActive = true;
		go(15, FIRE);
	}

	// reaches 10000 points after the given rounds and leaves the gallery, where the win counts
	static void win(int rounds) throws Exception
	{
		// 10000 points is the winning total, and roundCount is what the records then show, e.g. 42
		// for win(42).
		SlotGame.points = 10000;
		SlotGame.roundCount = rounds;
		go(38, DOWN, FIRE);
		go(0, RIGHT_SOFT);
	}

	// chooses a command of the phone's own screen (a form or a text box) by its label
	static void command(String label) throws Exception
	{
		Displayable current = display().getCurrent();
		Method commands = Displayable.class.getDeclaredMethod("getCommands");
		commands.setAccessible(true);
		Vector list = (Vector) commands.invoke(current);
		for (int i = 0; i < list.size(); i++)
		{
			Command command = (Command) list.elementAt(i);
			// Labels are compared exactly, so the case must match too.
			if (command.getLabel().equals(label))
			{
				display().commandAction(command, current);
				return;
			}
		}
		// A label that matches no command fails the test instead of doing nothing.
		throw new AssertionError("no command " + label);
	}
}
