import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class TrialTest
{
	// with one play, the first start shows the trial page, the second the expired page whose exit ends the app
	@Test
	public void theSecondStartOfAOnePlayTrialEnds() throws Exception
	{
		Phone.start("10: nolink\n12: 1\n");
		Phone.toTrialPage();
		Phone.go(0, Phone.FIRE);
		Phone.restart();
		Phone.toTrialPage();
		Object trial = Phone.get("RecordStore", "trialFlow");
		java.lang.reflect.Field state = trial.getClass().getDeclaredField("state");
		state.setAccessible(true);
		// On the second start of a one-play trial, trialFlow is in state 1.
		assertEquals(1, state.getInt(trial));
		Phone.press(Phone.RIGHT_SOFT);
		Thread.sleep(500);
		Object canvas = Phone.get("DCScissors", "pages");
		// The expired page's right soft key stops the canvas; running is read as a public field.
		assertFalse(canvas.getClass().getField("running").getBoolean(canvas));
	}
}
