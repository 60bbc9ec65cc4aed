import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ActivityTest
{
	// late in the day the board can not be chosen; on a new day it can again
	@Test
	public void activitiesCloseWhenTheDayRunsShort() throws Exception
	{
		Phone.toHub("");
		// Leaves only two rounds above the floor, too few for the board.
		SlotGame.roundCount = SlotGame.timeLimits[0] - SlotGame.getRoundsFloor() - 2;
		Phone.go(12, Phone.FIRE);
		assertEquals(1, Settings.currentMenu.getItemState(0));
		Phone.press(Phone.FIRE);
		Thread.sleep(300);
		assertEquals(12, Phone.screen());
		Phone.go(15, Phone.RIGHT_SOFT);
		// Ending the round starts a new day, so the board can be chosen again.
		SlotGame.endRound(true);
		Thread.sleep(500);
		Phone.go(12, Phone.FIRE);
		Phone.go(11, Phone.FIRE);
	}
}
