/*
 * Downloads a list of URLs one after another on its own thread and splits each response into lines
 * on Display2.messageQueue. The constructor starts this thread and a TimeoutWatcher handed this
 * task. lastActivity and hasInput are updated on every character read, and clearing running stops
 * the loop between characters or between URLs.
 */
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

// Fetches its URLs over HTTP on its own thread; each line of each answer goes on the message queue.
final class HttpTask extends Thread {
    final long timeoutMillis;
    volatile boolean running = true;
    volatile long lastActivity;
    boolean hasInput;
    final String mode;
    private final Vector urls;

    HttpTask(Vector urls, String mode, int connectMode, long timeoutMillis) {
        this.urls = urls;
        this.mode = mode;
        this.timeoutMillis = timeoutMillis;
        // Set before the threads start, so idle time counts from creation until the first
        // character arrives.
        lastActivity = System.currentTimeMillis();
        start();
        new TimeoutWatcher(this).start();
    }

    public final void run() {
        try {
            for (int i = 0; i < urls.size() && running; ++i) {
                HttpConnection c = (HttpConnection) Connector.open((String) urls.elementAt(i));
                InputStream in = c.openInputStream();
                InputStreamReader reader = new InputStreamReader(in, "UTF-8");
                StringBuffer line = new StringBuffer();
                int ch;
                while ((ch = reader.read()) >= 0 && running) {
                    lastActivity = System.currentTimeMillis();
                    hasInput = true;
                    if (ch == '\n') {
                        Display2.messageQueue.addElement(line.toString());
                        line.setLength(0);
                    } else if (ch != '\r') {
                        line.append((char) ch);
                    }
                }
                // A final line without a newline is still delivered.
                if (line.length() > 0 && running) {
                    Display2.messageQueue.addElement(line.toString());
                }
                in.close();
                c.close();
            }
            // Reading every URL reports "0" and an exception reports "error"; once running is
            // cleared elsewhere, nothing more is reported from here.
            if (running) {
                closeWith("0");
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (running) {
                closeWith("error");
            }
        }
    }

    // Ends the task; a CLIENTUA task reports how it ended ("_0" is success).
    synchronized void closeWith(String reason) {
        // Clearing running stops run; only a CLIENTUA task queues a line, such as "<ua>finish_0".
        running = false;
        if ("CLIENTUA".equals(mode)) {
            Display2.messageQueue.addElement("<ua>finish_" + reason);
        }
    }
}
