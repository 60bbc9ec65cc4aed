import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * The static platform helper: texts, app properties, saved records, screen size,
 * keys and soft-key commands, sounds. Not javax.microedition.rms.RecordStore.
 */
public final class RecordStore
{

	// command id -> string id of its label
	private static final int[] commandLabels = { 14, 15, 16, -1, -1, 17, 18, 19, -1, 29, 30, 31, 32, -1, 33, -1, -1, -1, -1, -1, -1, -1, -1, -1, 134, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, 17, -1, 17, 136, 137 };

	// command id -> its kind: 0 goes ahead like fire, 1 another choice, 2 goes back
	private static final int[] commandTypes = { 0, 0, 0, 1, 1, 2, 2, 2, 1, 2, 1, 2, 1, 1, 0, 1, 1, 1, 1, 1, 1, 1, 1, 1, 0, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 2, 1, 2, 0, 0 };

	private static String[] texts;

	private static Hashtable records = new Hashtable();

	private static Hashtable labelOverrides = new Hashtable();

	// the commands on the left and right soft keys, -1 for none
	public static final int[] softKeys = { -1, -1 };

	private static int volume = 3;

	private static Player music;

	// the last sound effect, closed when the next one starts
	private static Player sound;

	private static HybridController hybridController;

	private static TrialFlow trialFlow;

	public static String getText(int id)
	{
		if (texts == null)
		{
			// String ids must lie below 256.
			texts = new String[256];
			String data = "";
			try
			{
				// Any failure to read leaves the table empty, so every id answers null.
				data = new String(loadData("/text.txt"), "UTF-8");
			}
			catch (Exception e)
			{
			}
			int start = 0;
			while (start < data.length())
			{
				int end = data.indexOf('\n', start);
				if (end == -1)
				{
					end = data.length();
				}
				String line = data.substring(start, end).trim();
				int eq = line.indexOf('=');
				// Lines need a key before '='; lines starting with # are skipped. Trimming also
				// drops a '\r' before the newline.
				if (eq > 0 && !line.startsWith("#"))
				{
					texts[Integer.parseInt(line.substring(0, eq).trim())] = line.substring(eq + 1).trim();
				}
				start = end + 1;
			}
		}
		return texts[id];
	}

	// fills {0}, {1}, ... with the arguments
	public static String format(String text, String[] args)
	{
		if (args == null)
		{
			return text;
		}
		for (int i = 0; i < args.length; i++)
		{
			String key = "{" + i + "}";
			int at;
			while ((at = text.indexOf(key)) != -1)
			{
				// Every occurrence is replaced, argument by argument in order.
				text = text.substring(0, at) + args[i] + text.substring(at + key.length());
			}
		}
		return text;
	}

	// app property N of the jad or the manifest, null when it is not set
	public static String readParam(int n)
	{
		return AppHost.getInstance().getAppProperty(String.valueOf(n));
	}

	public static int getPresetValue()
	{
		// Property 7 must be set to a number.
		return Integer.parseInt(readParam(7));
	}

	public static byte[] loadRecord(String name)
	{
		// A record kept for commit is answered before the stored one.
		byte[] data = (byte[]) records.get(name);
		if (data != null)
		{
			return data;
		}
		try
		{
			javax.microedition.rms.RecordStore store = javax.microedition.rms.RecordStore.openRecordStore(name, false);
			try
			{
				// Each store holds a single record, number 1.
				data = store.getRecord(1);
			}
			finally
			{
				store.closeRecordStore();
			}
		}
		catch (Exception e)
		{
		}
		return data;
	}

	// saves at once (mode 0) or keeps the record until commit (mode 1); null deletes it
	public static void saveRecord(String name, byte[] data, int mode)
	{
		if (data == null)
		{
			records.remove(name);
			try
			{
				// Deleting also drops a copy waiting for commit.
				javax.microedition.rms.RecordStore.deleteRecordStore(name);
			}
			catch (Exception e)
			{
			}
		}
		else if (mode == 1)
		{
			records.put(name, data);
		}
		else
		{
			write(name, data);
		}
	}

	private static void write(String name, byte[] data)
	{
		try
		{
			javax.microedition.rms.RecordStore store = javax.microedition.rms.RecordStore.openRecordStore(name, true);
			try
			{
				// The first record added to a new store gets id 1; later saves replace it.
				if (store.getNumRecords() == 0)
				{
					store.addRecord(data, 0, data.length);
				}
				else
				{
					store.setRecord(1, data, 0, data.length);
				}
			}
			finally
			{
				store.closeRecordStore();
			}
		}
		catch (Exception e)
		{
		}
	}

	// writes the records kept until now; with forget they are dropped from memory too
	public static void commit(boolean forget)
	{
		for (java.util.Enumeration names = records.keys(); names.hasMoreElements();)
		{
			String name = (String) names.nextElement();
			write(name, (byte[]) records.get(name));
		}
		if (forget)
		{
			// Without forget the records stay kept and are written again by the next commit.
			records.clear();
		}
	}

	public static int getWidth()
	{
		return DCScissors.pages.getWidth();
	}

	public static int getHeight()
	{
		return DCScissors.pages.getHeight();
	}

	public static int getBarHeight()
	{
		return DCScissors.font.getHeight() + 2;
	}

	public static void flushRepaint()
	{
		DCScissors.pages.repaint();
		DCScissors.pages.serviceRepaints();
	}

	public static Image loadImage(int id)
	{
		return GameSprite.createImage(id, 0, 1);
	}

	public static void drawImage(Graphics g, Image image, int x, int y, int anchor)
	{
		if (image != null)
		{
			g.drawImage(image, x, y, anchor);
		}
	}

	public static byte[] loadData(int id)
	{
		return loadData("/data/" + id + ".bin");
	}

	public static byte[] loadData(String name)
	{
		try
		{
			InputStream in = RecordStore.class.getResourceAsStream(name);
			java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int n;
			while ((n = in.read(buffer)) > 0)
			{
				out.write(buffer, 0, n);
			}
			in.close();
			return out.toByteArray();
		}
		catch (Exception e)
		{
			return null;
		}
	}

	// a key code as the digit key it stands for: 50 up, 52 left, 53 fire, 54 right, 56 down
	public static int mapKey(int keyCode)
	{
		// Digits, '*' and '#' pass through as their character codes; other keys go by game action.
		if ((keyCode >= 48 && keyCode <= 57) || keyCode == 35 || keyCode == 42)
		{
			return keyCode;
		}
		return keyToAction(keyCode);
	}

	// the game action of a key as its digit code, 0 for none
	public static int keyToAction(int keyCode)
	{
		int action = 0;
		try
		{
			action = DCScissors.pages.getGameAction(keyCode);
		}
		catch (Exception e)
		{
		}
		switch (action)
		{
		case Canvas.UP:
			return 50;
		case Canvas.LEFT:
			return 52;
		case Canvas.FIRE:
			return 53;
		case Canvas.RIGHT:
			return 54;
		case Canvas.DOWN:
			return 56;
		}
		return 0;
	}

	public static int getSoftKey(int command)
	{
		// Unknown commands count as kind 1.
		return command >= 0 && command < commandTypes.length ? commandTypes[command] : 1;
	}

	public static String getCommandLabel(int command)
	{
		String label = (String) labelOverrides.get(new Integer(command));
		if (label == null && command >= 0 && command < commandLabels.length && commandLabels[command] != -1)
		{
			label = getText(commandLabels[command]);
		}
		return label;
	}

	// gives a command another label (a string id) while a screen shows it
	public static void setSoftKey(int command, int labelId, Image image, int slot)
	{
		// The label stays until releaseResources clears all of them.
		labelOverrides.put(new Integer(command), getText(labelId));
	}

	public static void clearCommands()
	{
		softKeys[0] = -1;
		softKeys[1] = -1;
	}

	// place 3 is the right soft key, others the left; a taken key leaves the other one
	public static void addCommand(int command, int place)
	{
		int slot = place == 3 ? 1 : 0;
		// If the wanted key is taken the command goes to the other one, replacing whatever is
		// there.
		if (softKeys[slot] != -1)
		{
			slot = 1 - slot;
		}
		softKeys[slot] = command;
	}

	public static void releaseResources()
	{
		labelOverrides.clear();
		System.gc();
	}

	// the phone's own screens take over while a form is shown; true brings the game back
	public static void setBusy(boolean gameShown)
	{
		if (gameShown)
		{
			AppHost.setDisplay(DCScissors.pages);
		}
	}

	// the phone may ask before it sends: no music over its question
	public static void prepareSend()
	{
		stopMusic();
	}

	public static int getVolume()
	{
		return volume;
	}

	public static void setVolume(int value)
	{
		volume = value;
	}

	// volume 0..5 as the player's level
	public static void applyVolume(int value)
	{
		if (music != null)
		{
			VolumeControl control = (VolumeControl) music.getControl("VolumeControl");
			if (control != null)
			{
				// 0..5 times 20 gives 0..100, the level range of VolumeControl.
				control.setLevel(value * 20);
			}
		}
	}

	private static Player createPlayer(int id, int loops)
	{
		try
		{
			Player player = Manager.createPlayer(RecordStore.class.getResourceAsStream("/snd/" + id + ".wav"), "audio/x-wav");
			player.realize();
			player.setLoopCount(loops);
			return player;
		}
		catch (Exception e)
		{
			return null;
		}
	}

	public static void playSound(int id, int loops)
	{
		// Volume 0 plays no effects; music still starts, at level 0.
		if (volume > 0)
		{
			try
			{
				if (sound != null)
				{
					// Only one effect plays at a time.
					sound.close();
				}
				sound = createPlayer(id, loops);
				sound.start();
			}
			catch (Exception e)
			{
			}
		}
	}

	public static void playMusic(int id, int loops)
	{
		// Only one music player at a time.
		stopMusic();
		music = createPlayer(id, loops);
		applyVolume(volume);
		try
		{
			music.start();
		}
		catch (Exception e)
		{
		}
	}

	public static void stopMusic()
	{
		if (music != null)
		{
			music.close();
			music = null;
		}
	}

	public static HybridController getHybridController()
	{
		if (hybridController == null)
		{
			hybridController = new HybridController();
		}
		return hybridController;
	}

	public static TrialFlow getTrialFlow()
	{
		if (trialFlow == null)
		{
			trialFlow = new TrialFlow();
		}
		return trialFlow;
	}
}
