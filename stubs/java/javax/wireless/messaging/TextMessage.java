// Stand-in for WMA's TextMessage (JSR 120): only the members the client calls.
package javax.wireless.messaging;

public interface TextMessage extends Message {
	void setPayloadText(String text);
}
