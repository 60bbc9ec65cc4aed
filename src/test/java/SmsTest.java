/*
 * Sends the recommendation through the phone's text form twice, first with an empty number and
 * then with a typed one, and checks the outbox file.
 */
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class SmsTest
{
	// the typed number gets the recommendation; an empty number shows its page and the form again
	@Test
	public void aTypedNumberGetsTheRecommendation() throws Exception
	{
		File outbox = File.createTempFile("outbox", ".txt");
		// The file is deleted so the outbox starts empty; the final check compares the whole file
		// with one line, so the empty number must have sent nothing.
		outbox.delete();
		System.setProperty("sms.outbox", outbox.getPath());
		Phone.start("6: on\n");
		Phone.toMainMenu();
		Phone.go(24, Phone.UP, Phone.UP, Phone.FIRE);
		Thread.sleep(300);
		Phone.press(Phone.FIRE);
		Phone.type("", RecordStore.getText(237));
		Phone.waitFor(24);
		Phone.press(Phone.FIRE);
		Phone.type("5551234", RecordStore.getText(237));
		Phone.waitFor(24);
		assertEquals("to 5551234: " + RecordStore.getText(179), new String(Files.readAllBytes(outbox.toPath())).trim());
		Phone.go(0, Phone.FIRE);
	}
}
