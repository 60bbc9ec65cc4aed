import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CheatTest
{
	// the code 773827 on the main menu unlocks the cheats; a wrong digit does not
	@Test
	public void theCheatCodeOnTheMainMenuUnlocksTheCheats() throws Exception
	{
		Phone.start("");
		Phone.toMainMenu();
		// This code differs from 773827 in the fifth digit only.
		Phone.press('7', '7', '3', '8', '1', '7');
		assertFalse(Settings.cheatUnlocked);
		// The right code works straight after a wrong one.
		Phone.press('7', '7', '3', '8', '2', '7');
		assertTrue(Settings.cheatUnlocked);
	}
}
