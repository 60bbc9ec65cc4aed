import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LinksTest
{
	// left and right cycle the link pages, a "nolink" page tells there is no link, a link opens
	@Test
	public void linkPagesCycleAndALinkOpens() throws Exception
	{
		Phone.start("2: carrier\n5: http://127.0.0.1/one!.!nolink!.!http://127.0.0.1/three\n");
		Phone.toMainMenu();
		Phone.go(25, Phone.UP, Phone.UP, Phone.FIRE);
		Phone.press(Phone.LEFT);
		// Left from the first of the three pages wraps to the last one, index 2.
		assertEquals(2, Phone.get("LinkMenu", "pageIndex"));
		Phone.press(Phone.LEFT, Phone.FIRE);
		Thread.sleep(300);
		// Fire on the "nolink" page gives -2 while its message shows, and no link opens.
		assertEquals(-2, Phone.get("LinkMenu", "pageIndex"));
		Phone.press(Phone.FIRE);
		Thread.sleep(300);
		assertEquals(1, Phone.get("LinkMenu", "pageIndex"));
		Phone.press(Phone.RIGHT, Phone.FIRE);
		Phone.waitFor(0);
		// The opened address is the configured one followed by "&aid=".
		assertTrue(((String) Phone.get("LinkMenu", "address")).startsWith("http://127.0.0.1/three&aid="));
	}
}
