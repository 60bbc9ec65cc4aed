import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class RestartTest
{
	// the volume and the game are there again when the game starts the next time
	@Test
	public void volumeAndGameAreKeptAcrossARestart() throws Exception
	{
		Phone.start("");
		Phone.toMainMenu();
		Phone.go(3, Phone.DOWN, Phone.DOWN, Phone.FIRE);
		// Two presses of right from 3 give 5, the top of the range.
		Phone.press(Phone.RIGHT, Phone.RIGHT);
		Phone.go(0, Phone.RIGHT_SOFT);
		SlotGame.bonusActive = true;
		Phone.go(15, Phone.UP, Phone.UP, Phone.FIRE);
		SlotGame.credits = 7777;
		// After restart the values are read through Phone.get, because the game runs on new
		// classes.
		Phone.restart();
		Phone.waitFor(21);
		assertEquals(5, Phone.get("RecordStore", "volume"));
		assertEquals(7777, Phone.get("SlotGame", "credits"));
		assertEquals(Boolean.TRUE, Phone.get("SlotGame", "bonusActive"));
	}
}
