import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

public class MenuTest
{
	// the hub's menu command opens the in-game menu: resume goes back, main menu saves the game
	@Test
	public void inGameMenuResumesAndLeavesWithTheGameSaved() throws Exception
	{
		Phone.toHub("");
		Phone.go(10, Phone.RIGHT_SOFT);
		Phone.press(Phone.DOWN, Phone.LEFT);
		// Left on the menu's second row lowers the volume from 3 to 2.
		assertEquals(2, RecordStore.getVolume());
		Phone.go(15, Phone.RIGHT_SOFT);
		Phone.go(10, Phone.RIGHT_SOFT);
		Phone.go(0, Phone.DOWN, Phone.FIRE);
		// Leaving to the main menu writes the game to "scilogics".
		assertNotNull(RecordStore.loadRecord("scilogics"));
	}
}
