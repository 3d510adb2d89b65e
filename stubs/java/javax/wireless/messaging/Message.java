// Stand-in for WMA's Message (JSR 120).
package javax.wireless.messaging;

public interface Message {
}
