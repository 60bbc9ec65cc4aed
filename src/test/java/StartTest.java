import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest
{
	// splash, intro, then the main menu shows the items that the params switch on
	@Test
	public void startShowsTheMainMenuWithTheItemsOfTheParams() throws Exception
	{
		Phone.start("3: on\n6: on\n");
		Phone.toMainMenu();
		// Row 1 is selected first; rows whose params are off are skipped, as the list below shows.
		assertEquals(1, Settings.currentMenu.selectedIndex);
		int[] rows = new int[4];
		for (int i = 0; i < rows.length; i++)
		{
			Phone.press(Phone.DOWN);
			rows[i] = Settings.currentMenu.selectedIndex;
		}
		// records 3, options 4, recommend 6, exit 7: no trial, reset or links
		assertEquals("[3, 4, 6, 7]", java.util.Arrays.toString(rows));
		Phone.go(3, Phone.UP, Phone.UP, Phone.FIRE);
		// Text 109 is the options screen's title.
		assertEquals("Options", RecordStore.getText(109));
	}
}
