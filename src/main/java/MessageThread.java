/**
 * Runs MainScreen.sendSmsBatch with the stored message on a separate thread.
 */
final class MessageThread extends Thread {

    private final String message;

    MessageThread(String text) {
        super();
        message = text;
    }

    public final void run() {
        MainScreen.sendSmsBatch(message);
    }
}
