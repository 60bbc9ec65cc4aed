import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import org.junit.Test;

public class WinTest
{
	// at 10000 points the game is won: its rounds go to the local records and a new game starts
	@Test
	public void aWonGameIsRecordedAndStartsOver() throws Exception
	{
		Phone.toHub("3: on\n");
		Phone.win(42);
		// Points go back to 0 as the new game starts.
		assertEquals(0, SlotGame.points);
		Phone.go(23, Phone.DOWN, Phone.FIRE);
		DataInputStream records = new DataInputStream(new ByteArrayInputStream(RecordStore.loadRecord("hs1045")));
		// 12 bytes and two strings come before the rounds, and the next int is Integer.MAX_VALUE.
		records.skipBytes(12);
		records.readUTF();
		records.readUTF();
		assertEquals(42, records.readInt());
		assertEquals(Integer.MAX_VALUE, records.readInt());
		Phone.press(Phone.FIRE);
		Thread.sleep(300);
		assertEquals(14, ((int[]) Phone.get("HybridController", "state"))[18]);
	}
}
