import org.junit.Test;

import org.microemu.MIDletBridge;

public class PauseTest
{
	// when the phone pauses a trial game, it comes back on the trial's page
	@Test
	public void aPausedTrialComesBackOnTheTrialPage() throws Exception
	{
		Phone.start("10: nolink\n");
		Phone.toTrialPage();
		Phone.go(0, Phone.FIRE);
		// After pause and resume the trial's page, screen 26, must show again.
		MIDletBridge.getMIDletAccess().pauseApp();
		MIDletBridge.getMIDletAccess().startApp();
		Phone.waitFor(26);
	}
}
