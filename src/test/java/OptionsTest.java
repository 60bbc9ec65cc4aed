/*
 * Opens the options from the main menu, moves the volume with the phone's keys while checking
 * RecordStore, then reads the saved settings record back once the options are left.
 */
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import org.junit.Test;

public class OptionsTest
{
	// the volume slider moves within 0..5, sound on brings it back, leaving the options saves it
	@Test
	public void optionsChangeTheSoundAndTheVolume() throws Exception
	{
		Phone.start("");
		Phone.toMainMenu();
		Phone.go(3, Phone.DOWN, Phone.DOWN, Phone.FIRE);
		assertEquals(1, Settings.currentMenu.selectedIndex);
		Phone.press(Phone.RIGHT);
		assertEquals(4, RecordStore.getVolume());
		// From 4, four presses reach 0; the fifth checks that the volume stays at 0 rather than
		// going below.
		Phone.press(Phone.LEFT, Phone.LEFT, Phone.LEFT, Phone.LEFT, Phone.LEFT);
		assertEquals(0, RecordStore.getVolume());
		Phone.press(Phone.DOWN, Phone.FIRE);
		assertEquals(3, RecordStore.getVolume());
		Phone.go(0, Phone.RIGHT_SOFT);
		DataInputStream saved = new DataInputStream(new ByteArrayInputStream(RecordStore.loadRecord("scisett")));
		saved.readInt();
		assertEquals(3, saved.readInt());
	}
}
