final class MessageThread extends Thread {

    private final String message;
    private final MainScreen host;

    MessageThread(MainScreen mainScreen, String text) {
        super();
        host = mainScreen;
        message = text;
    }

    /**
     * Performs the static MainScreen.sendSmsBatch call for the message on this thread.
     */
    public final void run() {
        MainScreen.sendSmsBatch(message);
    }
}
