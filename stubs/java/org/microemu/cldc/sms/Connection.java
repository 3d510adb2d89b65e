// Stand-in SMS sender for MicroEmulator: Connector.open("sms://NUMBER") loads this class;
// send prints "SMS to NUMBER: TEXT" on standard output.
package org.microemu.cldc.sms;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;
import org.microemu.microedition.io.ConnectionImplementation;

public class Connection implements ConnectionImplementation, MessageConnection {
	String number;

	public javax.microedition.io.Connection openConnection(String name, int mode, boolean timeouts) {
		Connection c = new Connection();
		c.number = name.substring(name.indexOf("//") + 2);
		return c;
	}

	/**
	 * The type is ignored and a text message always comes back, whereas WMA gives a binary message
	 * for the binary type.
	 */
	public Message newMessage(String type) {
		return new Text();
	}

	public void send(Message m) {
		System.out.println("SMS to " + number + ": " + ((Text) m).text);
	}

	public void close() {
	}

	static class Text implements TextMessage {
		String text = "";

		public void setPayloadText(String t) {
			text = t;
		}
	}
}
