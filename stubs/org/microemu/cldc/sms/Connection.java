// A stand-in for a phone's SMS service, for MicroEmulator 2.0.4 (whose own sms:// connection opens to null).
// MicroEmulator's ConnectorImpl opens "sms://..." by loading org.microemu.cldc.sms.Connection with
// Class.forName and calling ConnectionImplementation.openConnection(name, mode, timeouts).
// Nothing is delivered: send() appends "to <number>: <text>" as one line to the file named by the
// system property sms.outbox (default sms-outbox.txt in the working directory); a line break in the
// text is written as the two characters \n. Only sending text messages is supported.
package org.microemu.cldc.sms;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Date;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.TextMessage;

import org.microemu.microedition.io.ConnectionImplementation;

public class Connection implements MessageConnection, ConnectionImplementation {

	private String address;
	private boolean closed;

	public javax.microedition.io.Connection openConnection(String name, int mode, boolean timeouts) throws IOException {
		if (!name.startsWith("sms://")) throw new IllegalArgumentException("not an sms address: " + name);
		address = name;
		return this;
	}

	public Message newMessage(String type) {
		return newMessage(type, address);
	}

	public Message newMessage(String type, String address) {
		if (!TEXT_MESSAGE.equals(type)) throw new IllegalArgumentException("only text messages: " + type);
		Text message = new Text();
		message.setAddress(address);
		return message;
	}

	public void send(Message message) throws IOException {
		if (closed) throw new IOException("connection closed");
		if (!(message instanceof TextMessage)) throw new IllegalArgumentException("only text messages");
		String to = message.getAddress();
		if (to == null || !to.startsWith("sms://")) throw new IOException("no sms address: " + to);
		// sms://<number>[:<port>]
		String number = to.substring(6);
		if (number.indexOf(':') >= 0) number = number.substring(0, number.indexOf(':'));
		String digits = number.startsWith("+") ? number.substring(1) : number;
		if (digits.length() == 0) throw new IOException("not a phone number: " + number);
		for (int i = 0; i < digits.length(); i++) {
			if (digits.charAt(i) < '0' || digits.charAt(i) > '9') throw new IOException("not a phone number: " + number);
		}
		String text = ((TextMessage) message).getPayloadText();
		text = (text == null) ? "" : text.replace("\r", "").replace("\n", "\\n");
		synchronized (Connection.class) {
			Writer out = new OutputStreamWriter(new FileOutputStream(System.getProperty("sms.outbox", "sms-outbox.txt"), true), "UTF-8");
			try {
				out.write("to " + number + ": " + text + "\n");
			} finally {
				out.close();
			}
		}
	}

	public int numberOfSegments(Message message) {
		return 1;
	}

	public Message receive() throws IOException {
		throw new IOException("the SMS stand-in does not receive messages");
	}

	public void setMessageListener(MessageListener listener) throws IOException {
		throw new IOException("the SMS stand-in does not receive messages");
	}

	public void close() {
		closed = true;
	}

	// a text message to be sent
	static final class Text implements TextMessage {

		private String address;
		private String text;

		public String getAddress() {
			return address;
		}

		public void setAddress(String address) {
			this.address = address;
		}

		public Date getTimestamp() {
			return null;
		}

		public String getPayloadText() {
			return text;
		}

		public void setPayloadText(String text) {
			this.text = text;
		}
	}
}
