import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class LinksNoneTest
{
	// with every link left out, the links screen goes back to the menu, which still takes keys
	@Test
	public void noLinksGoBackToTheMenu() throws Exception
	{
		Phone.start("5: none\n");
		Phone.toMainMenu();
		Phone.press(Phone.UP, Phone.UP, Phone.FIRE);
		Phone.waitFor(0);
		assertEquals(0, ((String[]) Phone.get("LinkMenu", "labels")).length);
		// Reaching screen 3 shows the menu still takes keys after the empty link list.
		Phone.go(3, Phone.UP, Phone.FIRE);
	}
}
