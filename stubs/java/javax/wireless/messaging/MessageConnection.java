// Stand-in for WMA's MessageConnection (JSR 120): only the members the client calls.
package javax.wireless.messaging;

import java.io.IOException;

public interface MessageConnection extends javax.microedition.io.Connection {
	Message newMessage(String type);
	void send(Message m) throws IOException;
}
