import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class EventTest
{
	// with no money left, passing time raises the bankrupt message, then the reset page
	@Test
	public void bankruptLeadsThroughItsMessageToTheReset() throws Exception
	{
		Phone.toHub("");
		Phone.go(12, Phone.FIRE);
		// Credits are zeroed only after the hub is shown.
		SlotGame.credits = 0;
		Phone.go(16, Phone.UP, Phone.FIRE);
		assertEquals(4, SlotGame.stateCode);
		Phone.go(19, Phone.FIRE);
		Phone.go(0, Phone.FIRE);
		// The reset page starts over with 10000 credits.
		assertEquals(10000, SlotGame.credits);
	}
}
