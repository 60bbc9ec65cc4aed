/*
 * Sends the stored message text as an SMS to a number the user types. A state value drives the
 * flow, and pages are indexed by that state. State 0 is the intro page. In state 1 a native Form
 * for number entry is shown, and commandAction moves to 2 (send) or -1 (cancel). In state 2 the
 * message is sent over a message connection, giving 3 (sent), 4 (failed) or 5 (empty number).
 * setMessage must be called before the form is built, because the form shows messageText. update
 * returns 1 after a send, 2 on cancel or failure, and 0 otherwise; any of the non-zero results
 * clears all state through reset.
 */
import javax.microedition.io.Connector;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextField;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public final class SmsScreen implements CommandListener, Runnable
{

	private static Page[] pages;

	private static Page currentPage;

	private static String number;

	private static String messageText;

	private static String dstring;

	private static int state = 0;

	private static Form form;

	private static TextField textField;

	private static Command okCommand;

	private static Command backCommand;

	private static SmsScreen instance;

	private static MessageConnection conn;

	public SmsScreen()
	{}

	public static void setMessage(String message)
	{
		messageText = message;
	}

	public static int update(int key)
	{
		AppHost.tick();

		int result = 0;
		// Cancel from the form ends the flow without showing a page.
		if (state == -1)
		{
			reset();
			return 2;
		}

		if (pages == null)
		{
			initPages();
		}

		if ((currentPage == null) || (currentPage != pages[state]))
		{
			if (state == 1)
			{
				// the number entry form is set up only once, when leaving the page
				if (currentPage != null)
				{
					// Clearing currentPage makes later polls in state 1 do nothing until
					// commandAction changes the state.
					currentPage = null;
					RecordStore.releaseResources();
					RecordStore.setBusy(false);
					textField = new TextField(RecordStore.getText(232), "", 15, TextField.PHONENUMBER);
					form = new Form(RecordStore.getText(25));
					form.append(textField);
					form.append(messageText);
					okCommand = new Command(RecordStore.getText(237), Command.SCREEN, 0);
					form.addCommand(okCommand);
					backCommand = new Command(RecordStore.getText(13), Command.BACK, 0);
					form.addCommand(backCommand);
					if (instance == null)
					{
						instance = new SmsScreen();
					}
					form.setCommandListener(instance);
					AppHost.setDisplay(form);
				}
			}
			else
			{
				// In state 2 this first activates the sending page, so it is shown for one poll
				// before the blocking send on the next call.
				currentPage = pages[state];
				currentPage.activate();
			}
		}
		else
		{
			if (state == 2)
			{
				try
				{
					number = textField.getString();
					if ((number != null) && (!number.equals("")))
					{
						RecordStore.prepareSend();
						conn = (MessageConnection) Connector.open("sms://" + number);
						TextMessage txtmsg = (TextMessage) conn.newMessage(MessageConnection.TEXT_MESSAGE);
						txtmsg.setAddress("sms://" + number);
						txtmsg.setPayloadText(messageText);
						conn.send(txtmsg);
						state = 3;
					}
					else
					{
						state = 5;
					}
				}
				catch (Exception e)
				{
					state = 4;
				}
				finally
				{
					try
					{
						// When the number was empty no connection was opened, and the resulting
						// exception is absorbed here.
						conn.close();
						conn = null;
					}
					catch (Exception ee)
					{}
				}
			}
			else
			{
				int[] decision;
				if ((decision = currentPage.update(key)) != null)
				{
					if (state == 0)
					{
						if (decision[1] == 5)
						{
							result = 2;
						}
						else
						{
							state = 1;
						}
					}

					if (state == 3)
					{
						result = 1;
					}

					if (state == 4)
					{
						result = 2;
					}

					// An empty number goes back to state 1. Because currentPage is still set, the
					// next poll builds a fresh form.
					if (state == 5)
					{
						state = 1;
					}
				}
			}
		}

		if (result != 0)
		{
			reset();
		}
		return result;
	}

	private static void initPages()
	{
		String text = null;
		int left;
		int right;
		if (dstring == null)
		{
			dstring = RecordStore.getText(231);
		}

		// One page per state. Page 1 has no text or commands because the form stands in for it.
		pages = new Page[6];

		for (int i = 0; i < 6; i++)
		{
			text = null;
			left = -1;
			right = -1;
			if (i == 0)
			{
				text = dstring;
				left = 1;
				// The intro page's right command is the value 5, which update treats as leaving.
				right = 5;
			}

			if (i == 2)
			{
				text = RecordStore.getText(233);
			}
			if (i == 3)
			{
				text = RecordStore.getText(234);
				left = 1;
			}
			if (i == 4)
			{
				text = RecordStore.getText(236);
				left = 1;
			}
			if (i == 5)
			{
				text = RecordStore.getText(235);
				left = 1;
			}

			pages[i] = AppHost.getInstance().newPage();
			pages[i].setup(1, 1, 0);
			pages[i].setHeaderImage(RecordStore.getText(25), null, 0);
			pages[i].setCellImages(0, 1, text, null, 0);
			pages[i].layout(RecordStore.getWidth(), RecordStore.getHeight());

			if (left != -1)
			{
				pages[i].addCommand(left, 0);
			}
			if (right != -1)
			{
				pages[i].addCommand(right, 1);
			}
		}
	}

	public static void paint(Graphics g)
	{
		if (currentPage != null)
		{
			currentPage.paint(g, 0, 0);
		}
	}

	public static void pointerEvent(int x, int y)
	{
		if (currentPage != null)
		{
			currentPage.handleKey(x, y);
		}
	}

	private static void reset()
	{
		RecordStore.releaseResources();
		state = 0;
		pages = null;
		currentPage = null;
		messageText = null;
		dstring = null;
		okCommand = null;
		backCommand = null;
		form = null;
		textField = null;
		instance = null;
	}

	public final void commandAction(Command c, Displayable s)
	{
		// Only presses made while the form is showing change the state. The busy flag is set until
		// a page takes over again.
		if (state == 1)
		{
			if (c == okCommand)
			{
				state = 2;
			}
			else
			{
				state = -1;
			}
			RecordStore.setBusy(true);
		}
	}

	public final void run()
	{}
}
