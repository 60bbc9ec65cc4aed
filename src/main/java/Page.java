/*
 * Page keeps one set of parallel per-row arrays, sized by setup and filled by the row setters. Its
 * owner calls activate when the page is shown, passes keys to handleKey, collects at most one
 * answer per frame from update, and calls paint. Painting first measures every row with drawRow in
 * no-draw mode to keep the focused row in view, then draws the rows clipped below the header.
 * Child pages are drawn inline as boxed rows. Fields are edited on the phone's TextBox, and
 * commandAction brings the game canvas back through RecordStore.setBusy.
 */
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/**
 * One widget for menus, forms, text pages and dialogs: a header, rows of items and two
 * soft-key commands. In texts the two characters \n break a line.
 */
public final class Page implements CommandListener
{

	/**
	 * Row types kept in type[]. Type 1 is a plain text row, which never takes the focus and has no
	 * constant of its own.
	 */
	private static final int EMPTY = -1;

	private static final int ITEM = 0;

	private static final int OPTION = 2;

	private static final int FIELD = 3;

	private static final int CHILD = 4;

	// 0 a menu with a focus, 1 a text page
	public int kind;

	// set by setStyle: 4, 5 and 10 are boxes in the middle of the screen
	public int layoutType;

	/**
	 * The focused row. select and the up and down keys only move it to rows that isSelectable
	 * accepts.
	 */
	public int selectedIndex;

	/**
	 * When set on a page used as a child row, choosing that row in the parent does nothing and its
	 * border is drawn grey.
	 */
	public boolean locked;

	public boolean[] flags;

	// time in ms during which keys are not taken
	public int delay;

	/**
	 * Bits from setup: bit 0 centres every row's text, bit 1 centres the block of rows vertically
	 * when they fit.
	 */
	private int align;

	private int[] type;

	private String[] text;

	private Image[][] images;

	private GameSprite[] sprite;

	/**
	 * What a chosen row answers as {1, value}. Option and child rows store their own row index
	 * here.
	 */
	private int[] value;

	/**
	 * State 1 greys the highlight and blocks choosing and changing the row.
	 */
	private int[] state;

	private Page[] child;

	private String[] label;

	/**
	 * Current value of an option row, kept between optionMin and optionMax by the left and right
	 * keys.
	 */
	private int[] option;

	private int[] optionMin;

	private int[] optionMax;

	/**
	 * When not null, the option value minus optionMin indexes these labels instead of showing the
	 * number.
	 */
	private String[][] choices;

	private int[] fieldKind;

	private int[] fieldMax;

	private String headerText;

	private GameSprite headerSprite;

	private Image headerImage;

	private int headerAlign;

	/**
	 * Command ids for the left and right soft keys, -1 for none. setup resets them.
	 */
	private int[] commands = { -1, -1 };

	private int x;

	private int y;

	private int width;

	private int height;

	private int marginH;

	private int marginV;

	/**
	 * Pixel offset of the rows. handleKey moves it on text pages, and paint clamps it to the
	 * content.
	 */
	private int scroll;

	private BorderedFont titleFont = DCScissors.titleFont;

	private BorderedFont textFont = DCScissors.font;

	private BorderedFont itemFont = DCScissors.menuFont;

	/**
	 * The pending answer. update hands it out once and then clears it.
	 */
	private int[] result;

	private int editedRow;

	private TextBox textBox;

	private Command okCommand;

	public Page()
	{
		// Until setup is called again, this is a text page with one empty row.
		setup(1, 1, 0);
	}

	// mode 0 menu, 1 text page; flags bit 0 centres the texts, bit 1 centres the rows
	public final void setup(int mode, int rows, int flags)
	{
		// All row arrays are replaced, so earlier rows are lost. Style, bounds, margins, fonts,
		// delay and locked are kept.
		kind = mode;
		align = flags;
		type = new int[rows];
		text = new String[rows];
		images = new Image[rows][];
		sprite = new GameSprite[rows];
		value = new int[rows];
		state = new int[rows];
		child = new Page[rows];
		label = new String[rows];
		option = new int[rows];
		optionMin = new int[rows];
		optionMax = new int[rows];
		choices = new String[rows][];
		fieldKind = new int[rows];
		fieldMax = new int[rows];
		this.flags = new boolean[rows];
		// Every row starts EMPTY, so it takes no height and no focus until it is set.
		for (int i = 0; i < rows; i++)
		{
			type[i] = EMPTY;
		}
		headerText = null;
		headerSprite = null;
		headerImage = null;
		commands[0] = -1;
		commands[1] = -1;
		selectedIndex = 0;
		scroll = 0;
		result = null;
	}

	public final void setStyle(int style)
	{
		layoutType = style;
	}

	public final void setHeader(String title, GameSprite icon, int alignment)
	{
		headerText = title;
		headerSprite = icon;
		headerImage = null;
		headerAlign = alignment;
	}

	public final void setHeaderImage(String title, Image image, int alignment)
	{
		headerText = title;
		headerSprite = null;
		headerImage = image;
		headerAlign = alignment;
	}

	private void set(int row, int rowType, String rowText, Image[] rowImages, GameSprite rowSprite, int rowValue)
	{
		type[row] = rowType;
		text[row] = rowText;
		images[row] = rowImages;
		sprite[row] = rowSprite;
		value[row] = rowValue;
		// Reusing a row clears its availability and any child page left from before.
		state[row] = 0;
		child[row] = null;
	}

	// kind 0 is an item that can be chosen, 1 a text; value is what choosing it answers
	public final void setCellImages(int row, int rowKind, String rowText, Image[] rowImages, int rowValue)
	{
		set(row, rowKind, rowText, rowImages, null, rowValue);
	}

	public final void setCell(int row, int rowKind, String rowText, GameSprite icon, int rowValue)
	{
		set(row, rowKind, rowText, null, icon, rowValue);
	}

	// kind 0 plain text, 2 a phone number, 3 a password
	public final void setField(int row, int kind, String fieldText, String fieldLabel, Image[] rowImages, int maxLength, int rowValue)
	{
		set(row, FIELD, fieldText, rowImages, null, rowValue);
		label[row] = fieldLabel;
		fieldKind[row] = kind;
		fieldMax[row] = maxLength;
	}

	public final String getFieldText(int row)
	{
		return text[row];
	}

	public final void clearRow(int row)
	{
		set(row, EMPTY, null, null, null, 0);
	}

	public final void setChild(int row, Page page)
	{
		set(row, CHILD, null, null, null, row);
		// The row's value is its index, so choosing it answers {1, row}.
		child[row] = page;
	}

	public final void addChoice(int row, String rowLabel, GameSprite icon, String[] options, GameSprite optionIcon, int selected)
	{
		// The range 0 to length-1 lets the option value index the labels directly.
		setSlider(row, rowLabel, null, icon, selected, 0, options.length - 1);
		choices[row] = options;
	}

	public final void addChoiceImages(int row, String rowLabel, Image[] rowImages, String[] options, Image[] optionImages, int selected)
	{
		setSlider(row, rowLabel, rowImages, null, selected, 0, options.length - 1);
		choices[row] = options;
	}

	public final void addSlider(int row, String rowLabel, GameSprite icon, int current, int min, int max)
	{
		setSlider(row, rowLabel, null, icon, current, min, max);
	}

	public final void addSliderImages(int row, String rowLabel, Image[] rowImages, int current, int min, int max)
	{
		setSlider(row, rowLabel, rowImages, null, current, min, max);
	}

	private void setSlider(int row, String rowLabel, Image[] rowImages, GameSprite icon, int current, int min, int max)
	{
		set(row, OPTION, rowLabel, rowImages, icon, row);
		option[row] = current;
		optionMin[row] = min;
		optionMax[row] = max;
		choices[row] = null;
	}

	public final void addPair(int row, int rowKind, String pairLabel, String pairText, GameSprite icon, int style, int rowValue)
	{
		// For example, label "Name" and text "Ann" give the single text "Name: Ann".
		setCell(row, rowKind, pairLabel + ": " + pairText, icon, rowValue);
	}

	public final void addPairImages(int row, int rowKind, String pairLabel, String pairText, Image[] rowImages, int style, int rowValue)
	{
		setCellImages(row, rowKind, pairLabel + ": " + pairText, rowImages, rowValue);
	}

	public final int getItemState(int row)
	{
		return state[row];
	}

	// state 1 shows the item as not available: it can not be chosen
	public final void setItemState(int row, int itemState)
	{
		state[row] = itemState;
	}

	public final int getOptionValue(int row)
	{
		return option[row];
	}

	public final void setOptionValue(int row, int current)
	{
		option[row] = current;
	}

	// slot 0 is the left soft key, 1 the right one
	public final void addCommand(int command, int slot)
	{
		commands[slot] = command;
	}

	public final void setFonts(BorderedFont title, BorderedFont texts, BorderedFont items)
	{
		if (title != null)
		{
			titleFont = title;
		}
		if (texts != null)
		{
			textFont = texts;
		}
		if (items != null)
		{
			itemFont = items;
		}
	}

	public final void setMargins(int horizontal, int vertical)
	{
		marginH = horizontal;
		marginV = vertical;
	}

	public final void setBounds(int left, int top, int w, int h)
	{
		x = left;
		y = top;
		width = w;
		height = h;
	}

	public final void layout(int w, int h)
	{
		setBounds(0, 0, w, h);
	}

	private boolean isSelectable(int row)
	{
		// Only menus have selectable rows, and only rows in range that are neither empty nor plain
		// text.
		return kind == 0 && row >= 0 && row < type.length && type[row] != EMPTY && type[row] != 1;
	}

	// focuses the row, or the next one that can take the focus
	public final void select(int row)
	{
		// Scans forward with wrap-around. With rows {text, item} and row 0, the scan gives row 1.
		// If no row qualifies, the focus stays at the row, or at 0 when the row is negative.
		for (int i = 0; i < type.length; i++)
		{
			int candidate = (Math.max(row, 0) + i) % type.length;
			if (isSelectable(candidate))
			{
				selectedIndex = candidate;
				return;
			}
		}
		selectedIndex = Math.max(row, 0);
	}

	// makes the page's commands the soft keys and puts the focus on a row that takes it
	public final void activate()
	{
		// The left command goes to place 0 and the right one to place 3, which
		// RecordStore.addCommand maps to the right soft key.
		RecordStore.clearCommands();
		for (int slot = 0; slot < 2; slot++)
		{
			if (commands[slot] != -1)
			{
				RecordStore.addCommand(commands[slot], slot == 0 ? 0 : 3);
			}
		}
		select(selectedIndex);
		// Drops any answer left over from before the page was shown.
		result = null;
	}

	// {0, command} for a soft command, {1, value} for a chosen item, else null
	public final int[] update(int dt)
	{
		// delay counts down only here, so keys stay blocked until updates worth delay ms have
		// passed.
		delay -= dt;
		int[] answer = result;
		result = null;
		return answer;
	}

	// type 0 a key code, type 3 a soft command
	public final void handleKey(int code, int keyType)
	{
		// Keys are ignored while the delay runs or while the text box of a field is on screen.
		if (delay > 0 || textBox != null && textBox.isShown())
		{
			return;
		}
		if (keyType == 3)
		{
			// Soft command 0 acts as choosing the focused row when there is one. Any other command
			// answers {0, command}.
			if (code == 0 && isSelectable(selectedIndex))
			{
				choose(selectedIndex);
			}
			else
			{
				result = new int[] { 0, code };
			}
			return;
		}
		int key = RecordStore.mapKey(code);
		int lineHeight = textFont.getHeight();
		if (key == 50 || key == 56)
		{
			int step = key == 50 ? -1 : 1;
			if (kind == 0)
			{
				for (int i = 1; i <= type.length; i++)
				{
					// Adding type.length*i keeps the value non-negative. With 5 rows, focus 0 and
					// up, i=1 gives (0-1+5)%5=4. After a full circle without a match the focus is
					// unchanged.
					int candidate = (selectedIndex + step * i + type.length * i) % type.length;
					if (isSelectable(candidate))
					{
						selectedIndex = candidate;
						break;
					}
				}
			}
			else
			{
				// Text pages scroll by one line of textFont. The upper limit is applied in paint.
				scroll = Math.max(0, scroll + step * lineHeight);
			}
		}
		else if ((key == 52 || key == 54) && isSelectable(selectedIndex) && type[selectedIndex] == OPTION && state[selectedIndex] != 1)
		{
			int row = selectedIndex;
			// key - 53 is -1 for 52 (left) and +1 for 54 (right). With min 0, max 3 and value 3,
			// right gives 4, which is clamped back to 3.
			option[row] = Math.max(optionMin[row], Math.min(optionMax[row], option[row] + key - 53));
			// The answer is sent even when the clamp left the value unchanged.
			result = new int[] { 1, value[row] };
		}
		else if (key == 53)
		{
			if (isSelectable(selectedIndex))
			{
				choose(selectedIndex);
			}
			else if (commands[0] != -1)
			{
				// With no row to choose, fire acts as the left soft command.
				result = new int[] { 0, commands[0] };
			}
		}
	}

	private void choose(int row)
	{
		// Option rows are changed with left and right, never chosen. Unavailable rows and locked
		// children are ignored.
		if (state[row] == 1 || (child[row] != null && child[row].locked) || type[row] == OPTION)
		{
			return;
		}
		if (type[row] == FIELD)
		{
			editField(row);
			return;
		}
		result = new int[] { 1, value[row] };
	}

	// a field is filled in on the phone's own text screen
	private void editField(int row)
	{
		int constraints = TextField.ANY;
		if (fieldKind[row] == 2)
		{
			constraints = TextField.PHONENUMBER;
		}
		else if (fieldKind[row] == 3)
		{
			constraints = TextField.PASSWORD;
		}
		editedRow = row;
		// The capacity is at least the current text's length, so the existing text always fits in
		// the box.
		textBox = new TextBox(label[row], text[row], Math.max(fieldMax[row], text[row].length()), constraints);
		okCommand = new Command(RecordStore.getText(15), Command.OK, 0);
		textBox.addCommand(okCommand);
		textBox.addCommand(new Command(RecordStore.getText(17), Command.BACK, 0));
		textBox.setCommandListener(this);
		AppHost.setDisplay(textBox);
	}

	public final void commandAction(Command command, Displayable displayable)
	{
		if (command == okCommand)
		{
			// Only OK copies the edited text back. Back leaves the row unchanged.
			text[editedRow] = textBox.getString();
		}
		// Clearing textBox lets handleKey take keys again, and setBusy(true) shows the game
		// canvas.
		textBox = null;
		RecordStore.setBusy(true);
	}

	public final void paint(Graphics g)
	{
		paint(g, 0, 0);
	}

	public final void paint(Graphics g, int dx, int dy)
	{
		int left = x + dx;
		int top = y + dy;
		// Styles 4, 5 and 10 add a white frame.
		boolean box = layoutType == 4 || layoutType == 5 || layoutType == 10;
		g.setClip(left, top, width, height);
		g.setColor(0x1b4f72);
		g.fillRect(left, top, width, height);
		if (box)
		{
			g.setColor(0xffffff);
			g.drawRect(left, top, width - 1, height - 1);
		}
		// Inner width leaves 2 pixels of border on each side plus the horizontal margin.
		int inner = width - 4 - 2 * marginH;
		int areaTop = top + 2 + marginV + drawHeader(g, left + 2 + marginH, top + 2 + marginV, inner, true);
		// The rows stop above the soft-key bar even when the page is taller.
		int areaBottom = Math.min(top + height, RecordStore.getHeight() - RecordStore.getBarHeight()) - 2;
		int areaHeight = Math.max(0, areaBottom - areaTop);
		int contentHeight = 0;
		// A measuring pass. With draw false, drawRow only returns heights.
		for (int i = 0; i < type.length; i++)
		{
			int rowHeight = drawRow(g, i, 0, 0, inner, false);
			if (kind == 0 && i == selectedIndex && isSelectable(i))
			{
				scroll = Math.min(scroll, contentHeight);
				// Keeps the focused row inside the area. With its top at 60, height 20 and area
				// 50, scroll ends between 30 and 60.
				scroll = Math.max(scroll, contentHeight + rowHeight - areaHeight);
			}
			contentHeight += rowHeight;
		}
		// Clamps so no space is left below the last row. Content shorter than the area gives 0.
		scroll = Math.max(0, Math.min(scroll, contentHeight - areaHeight));
		int rowsTop = areaTop;
		// Align bit 1 centres the rows vertically, but only when they all fit.
		if ((align & 2) != 0 && contentHeight < areaHeight)
		{
			rowsTop += (areaHeight - contentHeight) >> 1;
		}
		// The rows are clipped below the header, so scrolled rows never cover it.
		g.setClip(left, areaTop, width, areaHeight);
		drawRows(g, left + 2 + marginH, rowsTop - scroll, inner, true);
		// Restores a full-screen clip for whatever the caller paints next.
		g.setClip(0, 0, RecordStore.getWidth(), RecordStore.getHeight());
	}

	/**
	 * Returns the header height plus a 2-pixel gap, or 0 when there is no icon and no title. With
	 * draw false it only measures.
	 */
	private int drawHeader(Graphics g, int left, int top, int w, boolean draw)
	{
		int iconWidth = 0;
		int iconHeight = 0;
		if (headerSprite != null)
		{
			iconWidth = headerSprite.getWidth();
			iconHeight = headerSprite.getHeight();
		}
		else if (headerImage != null)
		{
			iconWidth = headerImage.getWidth();
			iconHeight = headerImage.getHeight();
		}
		int textWidth = headerText == null ? 0 : titleFont.measureWidth(headerText);
		int h = Math.max(iconHeight, headerText == null ? 0 : titleFont.getHeight());
		if (h == 0 || !draw)
		{
			return h == 0 ? 0 : h + 2;
		}
		int start = left;
		if (headerAlign != 0)
		{
			// A non-zero alignment centres the icon and title together.
			start = left + Math.max(0, (w - iconWidth - textWidth) >> 1);
		}
		drawIcon(g, headerSprite, headerImage, start, top + ((h - iconHeight) >> 1));
		if (headerText != null)
		{
			titleFont.drawText(g, headerText, start + iconWidth + (iconWidth > 0 ? 2 : 0), top + ((h - titleFont.getHeight()) >> 1), Graphics.TOP | Graphics.LEFT);
		}
		return h + 2;
	}

	private static void drawIcon(Graphics g, GameSprite icon, Image image, int left, int top)
	{
		if (icon != null)
		{
			// Subtracts the frame's box offsets so the sprite's box lands with its top-left at
			// left, top.
			icon.draw(g, left - icon.getData()[icon.offset + 2], top - icon.getAnchorY());
		}
		else if (image != null)
		{
			g.drawImage(image, left, top, Graphics.TOP | Graphics.LEFT);
		}
	}

	private int drawRows(Graphics g, int left, int top, int w, boolean draw)
	{
		int total = 0;
		for (int i = 0; i < type.length; i++)
		{
			total += drawRow(g, i, left, top + total, w, draw);
		}
		return total;
	}

	// draws one row, or only measures it; answers its height
	private int drawRow(Graphics g, int row, int left, int top, int w, boolean draw)
	{
		if (type[row] == EMPTY)
		{
			return 0;
		}
		// The row is measured first so the highlight covers its whole height. It is grey when the
		// row is unavailable.
		if (draw && kind == 0 && row == selectedIndex && isSelectable(row))
		{
			g.setColor(state[row] == 1 ? 0x555555 : 0x3498db);
			g.fillRect(left - 2, top, w + 4, drawRow(g, row, left, top, w, false));
		}
		if (type[row] == CHILD)
		{
			// A child's header and rows are drawn inset by 2 pixels. The extra 3 pixels cover the
			// border.
			int h = child[row].drawHeader(g, left + 2, top + 1, w - 4, draw);
			h += child[row].drawRows(g, left + 2, top + 1 + h, w - 4, draw);
			if (draw)
			{
				g.setColor(child[row].locked ? 0x555555 : 0xffffff);
				g.drawRect(left, top, w - 1, h + 1);
			}
			return h + 3;
		}
		BorderedFont font = type[row] == 1 ? textFont : itemFont;
		// Only the first image of a row is drawn.
		Image image = images[row] == null ? null : images[row][0];
		int iconWidth = sprite[row] != null ? sprite[row].getWidth() : image != null ? image.getWidth() : 0;
		int iconHeight = sprite[row] != null ? sprite[row].getHeight() : image != null ? image.getHeight() : 0;
		String shown = text[row];
		if (type[row] == FIELD)
		{
			if (fieldKind[row] == 3)
			{
				// Passwords show one asterisk per character.
				shown = "";
				for (int i = 0; i < text[row].length(); i++)
				{
					shown += "*";
				}
			}
			// The label goes on its own line through the two-character break, with the value in
			// brackets below.
			shown = label[row] + ":\\n[" + shown + "]";
		}
		else if (type[row] == OPTION)
		{
			int current = option[row];
			// With labels, the value is offset by optionMin to index them.
			shown = text[row] + ": < " + (choices[row] != null ? choices[row][current - optionMin[row]] : String.valueOf(current)) + " >";
		}
		// The text wraps in the width left after the icon and its 2-pixel gap.
		String[] lines = shown == null ? new String[0] : wrapText(shown, font, w - iconWidth - (iconWidth > 0 ? 2 : 0));
		int textHeight = lines.length * font.getHeight();
		int h = Math.max(iconHeight, textHeight) + 2;
		if (draw)
		{
			// Items and options are always centred horizontally. Text and field rows are centred
			// only with align bit 0.
			boolean centred = (align & 1) != 0 || type[row] == ITEM || type[row] == OPTION;
			int blockWidth = iconWidth;
			for (int i = 0; i < lines.length; i++)
			{
				blockWidth = Math.max(blockWidth, iconWidth + (iconWidth > 0 ? 2 : 0) + font.measureWidth(lines[i]));
			}
			int start = centred ? left + Math.max(0, (w - blockWidth) >> 1) : left;
			drawIcon(g, sprite[row], image, start, top + 1 + ((h - 2 - iconHeight) >> 1));
			int textLeft = start + iconWidth + (iconWidth > 0 ? 2 : 0);
			int textTop = top + 1 + ((h - 2 - textHeight) >> 1);
			for (int i = 0; i < lines.length; i++)
			{
				font.drawText(g, lines[i], textLeft, textTop + i * font.getHeight(), Graphics.TOP | Graphics.LEFT);
			}
		}
		return h;
	}

	// splits a text into lines no wider than width; the two characters \n break a line
	public static String[] wrapText(String text, BorderedFont font, int width)
	{
		// Each paragraph between two-character breaks is wrapped greedily at spaces. A word wider
		// than the width is not split and stands on its own line.
		Vector lines = new Vector();
		int start = 0;
		// Using <= gives one line per paragraph. An empty text or a trailing break yields an empty
		// line.
		while (start <= text.length())
		{
			int end = text.indexOf("\\n", start);
			if (end == -1)
			{
				end = text.length();
			}
			String paragraph = text.substring(start, end);
			String line = "";
			int at = 0;
			while (at < paragraph.length())
			{
				int space = paragraph.indexOf(' ', at);
				String word = space == -1 ? paragraph.substring(at) : paragraph.substring(at, space + 1);
				at += word.length();
				// A line that is still empty always takes the next word, so the loop always
				// advances.
				if (line.length() > 0 && font.measureWidth((line + word).trim()) > width)
				{
					lines.addElement(line.trim());
					line = "";
				}
				line += word;
			}
			lines.addElement(line.trim());
			// Skips the two break characters. At the end of the text this passes the length and
			// ends the loop.
			start = end + 2;
		}
		String[] result = new String[lines.size()];
		lines.copyInto(result);
		return result;
	}

	/**
	 * Draws a filled band with a 1-pixel white top edge and a 1-pixel black bottom edge.
	 */
	public static void drawBand(Graphics g, int x, int y, int w, int h, int colour)
	{
		g.setColor(colour);
		g.fillRect(x, y, w, h);
		g.setColor(0xffffff);
		g.fillRect(x, y, w, 1);
		g.setColor(0);
		g.fillRect(x, y + h - 1, w, 1);
	}
}
