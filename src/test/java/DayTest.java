import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class DayTest
{
	// a day from the hub: board, reveal, editor, customer, runway, message, results
	@Test
	public void aDayRunsThroughBoardRevealEditorAndRunway() throws Exception
	{
		Phone.start("");
		Phone.toMainMenu();
		Phone.go(34, Phone.FIRE);
		Phone.go(35, Phone.FIRE);
		Phone.go(36, Phone.FIRE);
		Phone.go(15, Phone.FIRE);
		Phone.go(12, Phone.FIRE);
		Phone.go(11, Phone.FIRE);
		Phone.go(29, Phone.FIRE);
		// Fire is pressed until the screen leaves 29, at most 30 times.
		for (int i = 0; i < 30 && Phone.screen() == 29; i++)
		{
			Phone.press(Phone.FIRE);
			Thread.sleep(1100);
		}
		Phone.waitFor(30);
		// The first tier asks for at least its bet times its round count.
		assertTrue(SlotGame.lifetimeBets >= SlotGame.tierTable[0][4] * SlotGame.tierTable[0][1]);
		// Credits start at 10000, so the credits left equal 10000 less all bets.
		assertEquals(10000 - SlotGame.lifetimeBets, SlotGame.credits);
		assertTrue(SlotGame.tierDone[0]);
		Phone.go(31, Phone.FIRE);
		int rounds = SlotGame.roundCount;
		// two parts changed at the first tier cost the minimum
		Phone.press(Phone.RIGHT, Phone.DOWN, Phone.RIGHT);
		Phone.go(12, Phone.LEFT_SOFT);
		assertEquals(rounds + SlotGame.costTable[0][0], SlotGame.roundCount);
		// what was paid for is not charged again after a look at the style
		Phone.go(30, Phone.DOWN, Phone.DOWN, Phone.FIRE);
		Phone.go(31, Phone.FIRE);
		Phone.go(12, Phone.LEFT_SOFT);
		assertEquals(rounds + SlotGame.costTable[0][0], SlotGame.roundCount);
		Phone.go(17, Phone.DOWN, Phone.FIRE);
		Phone.go(32, Phone.FIRE);
		for (int i = 0; i < 24 && Phone.screen() == 32; i++)
		{
			Phone.press(Phone.FIRE);
			Thread.sleep(1000);
		}
		Phone.waitFor(16);
		assertEquals(6, SlotGame.stateCode);
		// A new day starts with the full round limit of the rank.
		assertEquals(SlotGame.timeLimits[SlotGame.getRank()], SlotGame.getRoundsLeft());
		Phone.go(37, Phone.FIRE);
		Phone.press(Phone.FIRE);
		Phone.go(15, Phone.FIRE);
		assertEquals(SlotGame.credits, SlotGame.startingCredits);
	}
}
