import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class PageTest
{
	// texts break at the two characters \n and at the width; the focus skips empty and text
	// rows and wraps around; a row that is not available can not be chosen
	@Test
	public void wrappingFocusAndChoosing() throws Exception
	{
		Phone.start("");
		Phone.waitFor(21);
		// The text holds a literal backslash and n, which breaks the line; the width one pixel
		// short of "one two" breaks it at the space.
		assertArrayEquals(new String[] { "one", "two", "three" }, Page.wrapText("one two\\nthree", DCScissors.font, DCScissors.font.measureWidth("one two") - 1));
		Page page = new Page();
		page.setup(0, 4, 0);
		page.setCellImages(0, 0, "a", null, 10);
		page.setCellImages(2, 0, "c", null, 30);
		page.setCellImages(3, 1, "text", null, -1);
		page.activate();
		// Down skips row 1, which has no image, and row 3, a text row.
		page.handleKey(Phone.DOWN, 0);
		assertEquals(2, page.selectedIndex);
		page.handleKey(Phone.DOWN, 0);
		assertEquals(0, page.selectedIndex);
		page.handleKey(Phone.UP, 0);
		page.setItemState(2, 1);
		page.handleKey(Phone.FIRE, 0);
		// Row 2 in state 1 can not be chosen, so fire gives null.
		assertNull(page.update(0));
		page.handleKey(Phone.UP, 0);
		page.handleKey(0, 3);
		assertArrayEquals(new int[] { 1, 10 }, page.update(0));
	}
}
