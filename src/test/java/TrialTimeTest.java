import org.junit.Test;

public class TrialTimeTest
{
	// the trial's seconds run out while playing: the expired page shows
	@Test
	public void theTrialTimeRunsOut() throws Exception
	{
		Phone.start("10: http://127.0.0.1/buy\n11: 1\n");
		Phone.toTrialPage();
		Phone.go(0, Phone.FIRE);
		// With "11: 1" the trial time runs out while playing, so screen 27 follows.
		Phone.waitFor(27);
	}
}
