import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A sprite with frames and a simple frame animation. The art is missing: each sprite
 * is a blank placeholder described in /sprites.txt and drawn as a plain box.
 * Data: [0] frame count, [1] sprite id, [2] 1 for an outline only, then six per frame:
 * duration, label character, box x, y, w, h (x, y relative to the drawing point).
 */
public final class GameSprite
{

	/**
	 * The placeholder table, read once and kept for all sprites.
	 */
	private static String table;

	public int offset;

	private short[] data;

	private int frame;

	private int time;

	private int loops;

	private boolean keepLast;

	private boolean finished;

	public GameSprite(short[] data, boolean looping)
	{
		this.data = data;
		// Only a positive count ever runs out in advance, so -1 plays for ever.
		loops = looping ? -1 : 1;
		setFrame(0);
	}

	// the sprite data of the first id from the placeholder table
	public static short[] loadSprite(int[] ids)
	{
		if (table == null)
		{
			// Both ends get a newline so every line, the first and last too, is found by "\n<id> "
			// and ends at a '\n'.
			table = "\n" + new String(RecordStore.loadData("/sprites.txt")) + "\n";
		}
		// Defaults for an id not in the table: 16 by 16, one frame, centred, filled, no labels.
		String[] words = { "", "16", "16", "1", "c", "f", "" };
		// The space after the id keeps id 1 from matching a line that starts "12 ".
		int at = table.indexOf("\n" + ids[0] + " ");
		if (at != -1)
		{
			// The added space lets the last word end at a space too. Words past the seventh are
			// ignored, and missing ones keep their defaults.
			String line = table.substring(at + 1, table.indexOf('\n', at + 1)).trim() + " ";
			for (int i = 0, start = 0; i < words.length && start < line.length(); i++)
			{
				int end = line.indexOf(' ', start);
				words[i] = line.substring(start, end);
				start = end + 1;
			}
		}
		int w = Integer.parseInt(words[1]);
		int h = Integer.parseInt(words[2]);
		int frames = Integer.parseInt(words[3]);
		boolean centred = words[4].equals("c");
		// Three header shorts, then six per frame. For example, 2 frames take 3 + 12 = 15 shorts.
		short[] data = new short[3 + 6 * frames];
		data[0] = (short) frames;
		data[1] = (short) ids[0];
		data[2] = (short) (words[5].equals("o") ? 1 : 0);
		for (int i = 0; i < frames; i++)
		{
			int record = 3 + 6 * i;
			data[record] = 100;
			// Frame i takes character i of the label word. Frames past its end get 0, which draws
			// no label.
			data[record + 1] = (short) (i < words[6].length() ? words[6].charAt(i) : 0);
			// A centred box starts half its size before the drawing point. For example, w 16 gives
			// x -8, and w 15 gives -7.
			data[record + 2] = (short) (centred ? -(w >> 1) : 0);
			data[record + 3] = (short) (centred ? -(h >> 1) : 0);
			data[record + 4] = (short) w;
			data[record + 5] = (short) h;
		}
		return data;
	}

	public final short[] getData()
	{
		return data;
	}

	public final void setFrame(int index)
	{
		frame = index;
		offset = 3 + 6 * index;
	}

	public final int getFrameCount()
	{
		return data[0];
	}

	public final int getWidth()
	{
		return data[offset + 4];
	}

	public final int getHeight()
	{
		return data[offset + 5];
	}

	public final int getAnchorY()
	{
		return data[offset + 3];
	}

	// plays the frames from the given one, loops times (-1 for ever)
	public final void play(int firstFrame, int loops, boolean keepLast)
	{
		this.loops = loops;
		this.keepLast = keepLast;
		finished = false;
		time = 0;
		setFrame(firstFrame);
	}

	public final boolean isFinished()
	{
		return finished;
	}

	public final void advance(int dt)
	{
		if (finished)
		{
			return;
		}
		time += dt;
		// A loop rather than an if, so a large dt can step over several frames. The remainder
		// carries into the next frame.
		while (time >= data[offset])
		{
			time -= data[offset];
			if (frame + 1 < getFrameCount())
			{
				setFrame(frame + 1);
			}
			else if (loops > 0 && --loops == 0)
			{
				finished = true;
				// keepLast holds the last frame once finished; otherwise it rewinds to the first.
				if (!keepLast)
				{
					setFrame(0);
				}
				return;
			}
			else
			{
				setFrame(0);
			}
		}
	}

	public final void draw(Graphics g, int x, int y)
	{
		paintBox(g, x + data[offset + 2], y + data[offset + 3], data[offset + 4], data[offset + 5]);
	}

	private void paintBox(Graphics g, int x, int y, int w, int h)
	{
		// Each channel stays between 0x80 and 0xbf, so fills are mid grey tones that differ by
		// sprite id and frame.
		int color = 0x808080 ^ ((data[1] * 40503 + frame * 9973) & 0x3f3f3f);
		if (data[2] == 0)
		{
			g.setColor(color);
			g.fillRect(x, y, w, h);
		}
		// The outline is half the fill's brightness. The w - 1, h - 1 makes it cover exactly w by
		// h pixels.
		g.setColor((color >> 1) & 0x7f7f7f);
		g.drawRect(x, y, w - 1, h - 1);
		char label = (char) data[offset + 1];
		if (label != 0)
		{
			g.setColor(0);
			g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
			g.drawChar(label, x + (w >> 1), y + h, Graphics.BOTTOM | Graphics.HCENTER);
		}
	}

	public final void dispose()
	{
		// After this no getter or draw call may be made.
		data = null;
	}

	// an image of one frame, scaled by the given factor
	public static Image createImage(int id, int frame, int scale)
	{
		GameSprite sprite = new GameSprite(loadSprite(new int[] { id }), false);
		sprite.setFrame(frame);
		int w = sprite.getWidth() * scale;
		int h = sprite.getHeight() * scale;
		Image image = Image.createImage(w, h);
		// The box fills the whole image whatever the frame's x and y. Its colour follows the frame
		// set above.
		sprite.paintBox(image.getGraphics(), 0, 0, w, h);
		return image;
	}
}
