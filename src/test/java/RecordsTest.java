import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.ServerSocket;

import org.junit.Test;

import org.microemu.MIDletBridge;

public class RecordsTest
{
	private static int[] state() throws Exception
	{
		return (int[]) Phone.get("HybridController", "state");
	}

	// waits for the records screen's page, then presses the keys
	private static void at(int page, int... keys) throws Exception
	{
		// Waits up to 200 × 50 ms, about 10 seconds, for slot 18 of the state to show the page.
		for (int i = 0; i < 200 && state()[18] != page; i++)
		{
			Thread.sleep(50);
		}
		assertEquals(((String[]) Phone.get("HybridController", "texts"))[11], page, state()[18]);
		Thread.sleep(300);
		Phone.press(keys);
	}

	// an account is made and logged into, a wrong password shows the error page, a won game's
	// rounds are reported and stand on the leader board
	@Test
	public void accountLoginReportAndBoardOnTheServer() throws Exception
	{
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// Capturing standard output lets the test read the password that the server prints.
		System.setOut(new PrintStream(printed, true));
		// Binding port 0 gets a free port from the system, and closing it lets the server bind
		// that port.
		ServerSocket free = new ServerSocket(0);
		int port = free.getLocalPort();
		free.close();
		LeaderboardServer.main(new String[] { String.valueOf(port) });
		// Key 4 sends the game's requests to the local server.
		Phone.toHub("MIDlet-Version: 1.0.0\n2: carrier\n3: on\n4: http://127.0.0.1:" + port + "/\n");
		Phone.win(42);
		Phone.go(23, Phone.DOWN, Phone.FIRE);
		at(0, Phone.DOWN, Phone.FIRE);
		at(5, Phone.LEFT_SOFT);
		at(6, Phone.FIRE);
		at(7, Phone.LEFT_SOFT);
		at(8, Phone.FIRE);
		// a text box left open over a pause gives the keys back
		MIDletBridge.getMIDletAccess().pauseApp();
		MIDletBridge.getMIDletAccess().startApp();
		Phone.waitFor(23);
		Phone.press(Phone.FIRE);
		Phone.type("anna", "OK");
		Phone.press(Phone.DOWN, Phone.FIRE);
		Phone.type("5551234", "OK");
		Phone.press(Phone.DOWN, Phone.FIRE);
		at(13, Phone.LEFT_SOFT);
		// (?s) lets .* span lines, and the greedy start keeps the last "password for anna:" line;
		// with no such line the whole output is left.
		String password = printed.toString().replaceAll("(?s).*password for anna: (\\S+).*", "$1");
		at(0, Phone.FIRE);
		at(5, Phone.LEFT_SOFT);
		at(6, Phone.DOWN, Phone.FIRE);
		at(10, Phone.LEFT_SOFT);
		at(11, Phone.DOWN, Phone.FIRE);
		// The typed password always differs from the real one, so this login is refused.
		Phone.type("0000".equals(password) ? "1111" : "0000", "OK");
		Phone.press(Phone.DOWN, Phone.FIRE);
		at(16, Phone.RIGHT_SOFT);
		at(0, Phone.FIRE);
		at(5, Phone.LEFT_SOFT);
		at(6, Phone.FIRE);
		at(10, Phone.LEFT_SOFT);
		at(11, Phone.UP, Phone.FIRE);
		Phone.type(password, "OK");
		Phone.press(Phone.DOWN, Phone.FIRE);
		at(2, Phone.FIRE);
		at(15);
		String[][][] entries = (String[][][]) Phone.get("HybridController", "entries");
		assertEquals("anna", entries[0][0][1]);
		// The rounds come back as text, "42" from win(42).
		assertEquals("42", entries[0][0][2]);
		assertTrue(printed.toString().contains("reportStats"));
		// a session the server has forgotten is forgotten here too
		String[] texts = (String[]) Phone.get("HybridController", "texts");
		// A token that the server does not know makes it answer that the player must log in again.
		texts[3] = "forgotten";
		Phone.press(Phone.RIGHT_SOFT);
		at(2, Phone.RIGHT_SOFT);
		at(0, Phone.FIRE);
		at(16);
		// After that refusal the game clears its stored token.
		assertEquals("", texts[3]);
	}
}
